/*
 * Writes two reactions with properties through CraftRDFWriter into a temporary RD file and checks
 * the text layout. It then reads the file back with CraftCommons.loadFile.
 */
package com.talleto.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IReactionSet;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

public class CraftRDFWriterTest {

    @Test
    public void writesTwoReactionsWithProperties() throws Exception {
        SmilesParser sp = new SmilesParser(SilentChemObjectBuilder.getInstance());
        IReactionSet set = SilentChemObjectBuilder.getInstance().newInstance(IReactionSet.class);
        IReaction r1 = sp.parseReactionSmiles("CCO>>CC=O");
        r1.setProperty("name", "oxidation");
        // This property holds a molecule, which is expected in the file as an embedded $MFMT block
        // rather than as plain text.
        r1.setProperty("product", sp.parseSmiles("CC(=O)O"));
        IReaction r2 = sp.parseReactionSmiles("CC(=O)OC>>CC(=O)O.CO");
        r2.setProperty("name", "hydrolysis");
        set.addReaction(r1);
        set.addReaction(r2);

        File f = File.createTempFile("craft", ".rd");
        f.deleteOnExit();
        CraftRDFWriter w = new CraftRDFWriter(new FileOutputStream(f));
        w.write(set);
        w.close();

        String text = new String(Files.readAllBytes(f.toPath()));
        assertTrue(text.startsWith("$RDFILE 1\n$DATM "));
        // The number of split pieces minus one counts the $RFMT headers that are directly followed
        // by $RXN. The limit -1 keeps trailing empty pieces, so a match at the very end still
        // counts.
        assertEquals(2, text.split("\\$RFMT\n\\$RXN", -1).length - 1);
        assertTrue(text.contains("$DTYPE name\n$DATUM oxidation\n"));
        assertTrue(text.contains("$DTYPE name\n$DATUM hydrolysis\n"));
        assertTrue(text.contains("$DTYPE product\n$DATUM $MFMT\n"));
        // No blank line may come before a $ record.
        assertFalse(text.contains("\n\n$"));

        // the molecules of both reactions are read back
        IAtomContainerSet mols = CraftCommons.getInstance().loadFile(null, f);
        // loadFile splits the file on $RFMT lines and cuts each block at its first $DTYPE, so the
        // molecule under the product property is dropped. The reactants and products remain: 2
        // from the first reaction and 3 from the second give 5.
        assertEquals(5, mols.getAtomContainerCount());
    }
}
