/*
 * Runs the PrireTia command line on phenol mol files in separate JVMs and checks its exit codes
 * and output files. A run must give PNG and JPEG files that ImageIO can read. A file without
 * coordinates must give a drawing wider than half the picture. Missing arguments, or an
 * unsupported extension, must give exit code 1 and no file.
 */
package jp.co.prireTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/** main calls System.exit, so each case runs PrireTia in a child JVM. */
public class PrireTiaTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Starts the running JVM's java binary with the test class path and PrireTia as main class,
     * shares the console through inheritIO, and returns the child's exit code once it ends.
     */
    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), PrireTia.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).inheritIO().start().waitFor();
    }

    private File molFile() throws Exception {
        return molFile(true);
    }

    /**
     * With coordinates false the diagram generator is skipped, and the file gets its own name so
     * both variants can sit in one temporary folder.
     */
    private File molFile(boolean coordinates) throws Exception {
        IAtomContainer mol = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles("c1ccccc1O");
        if (coordinates) {
            new StructureDiagramGenerator().generateCoordinates(mol);
        }
        File file = tmp.newFile(coordinates ? "phenol.mol" : "phenol-0.mol");
        try (MDLV2000Writer writer = new MDLV2000Writer(new FileWriter(file))) {
            writer.write(mol);
        }
        return file;
    }

    @Test
    public void molFileGivesPngAndJpg() throws Exception {
        File mol = molFile();
        for (String name : new String[] {"phenol.png", "phenol.jpg"}) {
            File out = new File(tmp.getRoot(), name);
            assertEquals(0, run(mol.getPath(), out.getPath()));
            // ImageIO.read returns null when no reader recognises the file, so this checks the
            // image format as well as the file's existence.
            assertNotNull(ImageIO.read(out));
        }
    }

    /** A mol file without coordinates is laid out: the drawing spreads over the picture. */
    @Test
    public void molFileWithoutCoordinatesIsLaidOut() throws Exception {
        File out = new File(tmp.getRoot(), "phenol.png");
        assertEquals(0, run(molFile(false).getPath(), out.getPath()));
        BufferedImage image = ImageIO.read(out);
        // left starts past the last column and right before the first, so each non-white pixel
        // narrows the range; masking with 0xffffff ignores the alpha byte.
        int left = image.getWidth(), right = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        // For a picture 500 pixels wide the drawing must span more than 250 columns; an all-white
        // picture leaves right - left negative and fails.
        assertTrue(right - left > image.getWidth() / 2);
    }

    @Test
    public void missingArgumentsExitOne() throws Exception {
        assertEquals(1, run());
    }

    @Test
    public void unsupportedExtensionExitsOneAndWritesNothing() throws Exception {
        File out = new File(tmp.getRoot(), "phenol.bmp");
        assertEquals(1, run(molFile().getPath(), out.getPath()));
        // An unsupported format must leave no partial output file behind.
        assertFalse(out.exists());
    }
}
