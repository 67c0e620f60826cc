/*
 * Drives three dialogs without showing them: the SD-file preview, the typed-SMILES molecule editor
 * and the database login. Each test sets the dialog's widgets directly, either through
 * package-visible fields or by a depth-first search of the content pane. It then reads the result
 * back through the dialog's getters. The login test also points user.home at a temporary folder,
 * so the saved craft.ini lands there.
 */
package com.talleto.craft.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JList;
import javax.swing.JTextArea;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import com.talleto.craft.controls.StructureListModel;

public class DialogsTest {

    @SuppressWarnings("unchecked")
    private static <T> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return (T) child;
            } else if (child instanceof Container) {
                T t = find((Container) child, type);
                if (null != t) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void previewGivesChosenMolecules() throws Exception {
        // Three records are written in order, and the preview is expected to title them Molecule
        // 0001 to 0003 by their position in the file.
        File sdf = File.createTempFile("preview", ".sdf");
        sdf.deleteOnExit();
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        SDFWriter w = new SDFWriter(new FileWriter(sdf));
        for (String s : new String[] {"CCO", "c1ccccc1", "CC(=O)O"}) {
            w.write(sp.parseSmiles(s));
        }
        w.close();

        PreviewInputFileDialog d = new PreviewInputFileDialog(null, sdf);
        d.pack();
        find(d.getContentPane(), JList.class).setSelectedIndices(new int[] {0, 2});
        StructureListModel chosen = d.getSelectedMolecules();
        assertEquals(2, chosen.size());
        // Indices 0 and 2 pick ethanol and acetic acid; the third record, CC(=O)O, counts four
        // atoms because the parsed SMILES keeps its hydrogens implicit.
        assertEquals(4, chosen.getMolecule("Molecule 0003").getAtomCount());
        d.dispose();

        File bad = File.createTempFile("preview", ".sdf");
        bad.deleteOnExit();
        Files.write(bad.toPath(), "not a structure".getBytes());
        try {
            new PreviewInputFileDialog(null, bad);
            // Reached only if the constructor accepted the plain text; a file with no readable
            // structure must throw IllegalArgumentException.
            assertTrue("unreadable file accepted", false);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void editorReturnsTypedMoleculesSaturatedOnRequest() {
        MoleculeEditorDialog d = new MoleculeEditorDialog(null);
        JTextArea text = find(d.getContentPane(), JTextArea.class);
        // The area's third ancestor already has a width, so the dialog is laid out by its
        // constructor without a call to pack.
        assertTrue(text.getParent().getParent().getParent().getWidth() > 0);
        // The blank line gives no molecule, so two structures come back.
        text.setText("CCO\n\nc1ccccc1\n");
        IAtomContainerSet set = d.getMoleculeSet();
        assertEquals(2, set.getAtomContainerCount());
        assertEquals(3, set.getAtomContainer(0).getAtomCount());
        d.jcbAutoSaturate.setSelected(true);
        set = d.getMoleculeSet();
        // Saturation adds explicit hydrogens: ethanol 2 C + 1 O + 6 H = 9 atoms, benzene 6 C + 6 H
        // = 12.
        assertEquals(9, set.getAtomContainer(0).getAtomCount());
        assertEquals(12, set.getAtomContainer(1).getAtomCount());
        // No OK was pressed, so the dialog still counts as cancelled.
        assertTrue(d.isCancelled());
        d.dispose();
    }

    @Test
    public void loginConnectSetsPropertiesAndSavesIni() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        home.deleteOnExit();
        // Redirecting user.home makes the dialog write craft.ini into the temporary folder, where
        // the test reads it back.
        System.setProperty("user.home", home.getPath());
        DBLoginDialog d = new DBLoginDialog(null, true);
        d.jtxtHost.setText("dbhost");
        d.jtxtPort.setText("3307");
        d.jtxtUser.setText("craft");
        d.jpwdPassword.setText("secret");
        d.jtxtSchema.setText("craftdb");
        d.jcbSaveCredentials.setSelected(true);
        d.jbtnConnect.doClick();
        assertFalse(d.isCancelled());
        assertEquals("jdbc:mysql://dbhost:3307/craftdb", DBLoginDialog.getDbUrl());
        assertEquals("craft", DBLoginDialog.getDbUserName());
        assertEquals("secret", DBLoginDialog.getDbPassword());

        File ini = new File(home, "craft.ini");
        ini.deleteOnExit();
        Properties p = new Properties();
        p.load(new FileReader(ini));
        assertEquals("jdbc:mysql://dbhost:3307/craftdb", p.getProperty(DBLoginDialog.DB_URL));
        assertEquals("dbhost", p.getProperty(DBLoginDialog.DB_HOST));
        // The stored password property must not hold the plain text that was typed in.
        assertFalse(p.getProperty(DBLoginDialog.DB_PASSWORD).contains("secret"));
        d.dispose();
    }
}
