/*
 * Tests the App command line end to end: each test writes a small SDF into a temporary folder,
 * runs App.main on it with an output folder, and checks the PNG files written there, their names
 * and their pixel size.
 */
package com.belreno.sdf2image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class AppTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so the fixed names in.sdf and
     * out never clash between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes an SDF with laid-out molecules; a null title leaves the molecule untitled. */
    private File sdf(String... smilesAndTitles) throws Exception {
        File file = tmp.newFile("in.sdf");
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        try (SDFWriter writer = new SDFWriter(new FileWriter(file))) {
            // Arguments come in SMILES and title pairs, so an odd count fails on the missing
            // title.
            for (int i = 0; i < smilesAndTitles.length; i += 2) {
                IAtomContainer mol = sp.parseSmiles(smilesAndTitles[i]);
                // Lays out 2D coordinates so each written record carries a depiction that can be
                // drawn.
                new StructureDiagramGenerator().generateCoordinates(mol);
                if (smilesAndTitles[i + 1] != null) {
                    mol.setProperty(CDKConstants.TITLE, smilesAndTitles[i + 1]);
                }
                writer.write(mol);
            }
        }
        // The try block has closed the writer by here, so the file is complete when App reads it.
        return file;
    }

    @Test
    public void namesImagesByTitleOrCounter() throws Exception {
        // Untitled ethanol and acetic acid should take the counter names and benzene its title;
        // the count of three rules out any other file.
        File in = sdf("CCO", null, "c1ccccc1", "benzene", "CC(=O)O", null);
        File out = new File(tmp.getRoot(), "out");
        // out does not exist yet, so App is also expected to create it.
        App.main(new String[] {"-dir", out.getPath(), in.getPath()});
        assertTrue(new File(out, "benzene.png").isFile());
        assertTrue(new File(out, "molecule-1.png").isFile());
        assertTrue(new File(out, "molecule-2.png").isFile());
        assertEquals(3, out.list().length);
    }

    @Test
    public void widthAndHeightSetTheImageSize() throws Exception {
        File in = sdf("CCO", "ethanol");
        File out = new File(tmp.getRoot(), "out");
        // The PNG is read back to check that 120 by 80 gives exactly that width and height.
        App.main(new String[] {"-width", "120", "-height", "80", "-f", "-dir", out.getPath(), in.getPath()});
        BufferedImage image = ImageIO.read(new File(out, "ethanol.png"));
        assertEquals(120, image.getWidth());
        assertEquals(80, image.getHeight());
    }

    @Test
    public void titleWithParentPathStaysInsideOutputFolder() throws Exception {
        // A title of ../escaped would resolve to escaped.png in the temporary root; the test
        // expects the counter name instead.
        File in = sdf("CCO", "../escaped");
        File out = new File(tmp.getRoot(), "out");
        App.main(new String[] {"-dir", out.getPath(), in.getPath()});
        assertFalse(new File(tmp.getRoot(), "escaped.png").exists());
        assertTrue(new File(out, "molecule-1.png").isFile());
    }
}
