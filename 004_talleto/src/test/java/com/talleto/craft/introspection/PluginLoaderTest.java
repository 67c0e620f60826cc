/*
 * Compiles a small preprocessor plug-in at test time with the system Java compiler. It packs the
 * plug-in into ./plugin/demo-plugin.jar beside a class whose superclass cannot be loaded. The test
 * then checks that PluginLoader lists the plug-in under its own interface and under the wider
 * plug-in interface, builds it from its class name and runs its process method. It also checks
 * that the Unload button of the control panel, which DemoPlugin does not define itself, fires the
 * remove action. buildPluginJar has to run first, since the jar is created in the working folder
 * the loader searches.
 */
package com.talleto.craft.introspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JButton;
import javax.tools.ToolProvider;

import org.junit.Test;

import com.talleto.craft.plugins.CraftPlugin;
import com.talleto.craft.plugins.ICraftPlugin;
import com.talleto.craft.plugins.IStructurePreprocessor;

public class PluginLoaderTest {

    /**
     * The plug-in's process returns a set holding the same molecule twice, so its result can be
     * told apart from the single input.
     */
    private static final String SOURCE = "package demo;\n"
            + "import org.openscience.cdk.interfaces.*;\n"
            + "public class DemoPlugin extends com.talleto.craft.plugins.CraftPlugin\n"
            + "        implements com.talleto.craft.plugins.IStructurePreprocessor {\n"
            + "  public String getName() { return \"Demo\"; }\n"
            + "  public String getDescription() { return \"demo plug-in\"; }\n"
            + "  public void setConfiguration(String c) { }\n"
            + "  public String getConfiguration() { return \"\"; }\n"
            + "  public void cancel() { }\n"
            + "  public IAtomContainerSet process(IAtomContainer m) {\n"
            + "    IAtomContainerSet s = m.getBuilder().newInstance(IAtomContainerSet.class);\n"
            + "    s.addAtomContainer(m); s.addAtomContainer(m); return s;\n"
            + "  }\n"
            + "}\n";

    /** A plug-in class whose superclass is left out of the jar. */
    private static final String BROKEN = "package demo;\n"
            + "public class BrokenPlugin extends Missing { }\n"
            + "class Missing { }\n";

    /** Compiles the plug-ins and packs them, without demo.Missing, into ./plugin/demo-plugin.jar. */
    private static void buildPluginJar() throws Exception {
        File src = Files.createTempDirectory("plugin").toFile();
        File java = new File(src, "demo/DemoPlugin.java");
        java.getParentFile().mkdirs();
        Files.write(java.toPath(), SOURCE.getBytes());
        File broken = new File(src, "demo/BrokenPlugin.java");
        Files.write(broken.toPath(), BROKEN.getBytes());
        // The class path adds the code-source locations of CraftPlugin and of CDK's IAtomContainer
        // to the test class path, so both the plug-in base types and the CDK interfaces resolve;
        // run returns 0 when compilation succeeds.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                System.getProperty("java.class.path") + File.pathSeparator + CraftPlugin.class.getProtectionDomain()
                        .getCodeSource().getLocation().getPath() + File.pathSeparator
                        + org.openscience.cdk.interfaces.IAtomContainer.class.getProtectionDomain().getCodeSource()
                                .getLocation().getPath(),
                "-d", src.getPath(), java.getPath(), broken.getPath());
        assertEquals(0, rc);
        File dir = new File("plugin");
        dir.mkdirs();
        File jar = new File(dir, "demo-plugin.jar");
        // deleteOnExit deletes in the reverse order of registration, so the jar goes first and the
        // then empty folder can be removed after it.
        dir.deleteOnExit();
        jar.deleteOnExit();
        // Only the two class files are packed; demo/Missing.class stays out, so BrokenPlugin
        // cannot be defined when the loader tries it.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("demo/DemoPlugin.class"));
            out.write(Files.readAllBytes(new File(src, "demo/DemoPlugin.class").toPath()));
            out.closeEntry();
            out.putNextEntry(new JarEntry("demo/BrokenPlugin.class"));
            out.write(Files.readAllBytes(new File(src, "demo/BrokenPlugin.class").toPath()));
            out.closeEntry();
        }
    }

    @Test
    public void findsAndLoadsPluginFromJar() throws Exception {
        buildPluginJar();
        Collection<PluginDescription> found = PluginLoader.getInstance().listPlugins(IStructurePreprocessor.class);
        // DemoPlugin must still be listed even though BrokenPlugin in the same jar fails; contains
        // depends on PluginDescription equality for a description built with a null second
        // argument.
        assertTrue(found.contains(new PluginDescription("demo.DemoPlugin", null)));
        // a plug-in of a sub-interface is a plug-in too
        assertTrue(PluginLoader.getInstance().listPlugins(ICraftPlugin.class)
                .contains(new PluginDescription("demo.DemoPlugin", null)));

        ICraftPlugin plugin = PluginLoader.getInstance().getPlugin(new PluginDescription("demo.DemoPlugin", null));
        assertEquals("Demo", plugin.getName());
        org.openscience.cdk.interfaces.IAtomContainer m = org.openscience.cdk.silent.SilentChemObjectBuilder
                .getInstance().newAtomContainer();
        // The empty molecule comes back twice, so the set holds 2 containers.
        assertEquals(2, ((IStructurePreprocessor) plugin).process(m).getAtomContainerCount());

        // the control panel's Unload button sends the remove action
        final String[] command = new String[1];
        // The first JButton found depth-first in the control panel is taken to be Unload.
        JButton unload = findButton(plugin.getControlPanel());
        plugin.addActionListener(e -> command[0] = e.getActionCommand());
        unload.doClick();
        assertEquals(CraftPlugin.REMOVE_ACTION, command[0]);
    }

    /**
     * Same depth-first search as in the dialog tests, fixed to JButton; it returns null when the
     * container holds none.
     */
    private static JButton findButton(java.awt.Container c) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof JButton) {
                return (JButton) child;
            } else if (child instanceof java.awt.Container) {
                JButton b = findButton((java.awt.Container) child);
                if (null != b) {
                    return b;
                }
            }
        }
        return null;
    }
}
