package com.talleto.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talleto.metis.db.MoleculeValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.openscience.cdk.ReactionSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IReactionSet;

public class CraftRDFReaderTest {

    private static IReactionSet read(File file) throws Exception {
        return (IReactionSet) new CraftRDFReader(new FileReader(file)).read(new ReactionSet());
    }

    /** Read in one call, each data field stays on its own reaction; a repeated field keeps both values. */
    @Test
    public void fieldsStayOnTheirReaction() throws Exception {
        IReactionSet set = read(new File("src/test/resources/two-steps.rdf"));
        assertEquals(2, set.getReactionCount());
        IReaction r1 = set.getReaction(0), r2 = set.getReaction(1);
        assertEquals("R1", r1.getProperty("MDL_REGISTRY"));
        assertEquals("85", r1.getProperty("YIELD"));
        assertTrue(r1.getProperty("RXN:SOLVENT") instanceof MoleculeValue);
        assertEquals(1, r1.getAgents().getAtomContainerCount());
        assertEquals(CraftRDFReader.SOLVENT, r1.getAgents().getAtomContainer(0).getProperty(CraftRDFReader.COMPONENT_ROLE));
        assertEquals("72.5", r2.getProperty("YIELD"));
        assertEquals(Arrays.asList("Ref A", "Ref B"), r2.getProperty("RXN:REFERENCE"));
        assertEquals(0, r2.getAgents().getAtomContainerCount());
    }

    /** An RD file written by CraftRDFWriter, blank lines and all, reads back whole. */
    @Test
    public void readsWhatTheWriterWrote() throws Exception {
        File file = File.createTempFile("metis-", ".rdf");
        file.deleteOnExit();
        CraftRDFWriter writer = new CraftRDFWriter(new FileOutputStream(file));
        writer.write(read(new File("src/test/resources/two-steps.rdf")));
        writer.close();
        IReactionSet set = read(file);
        assertEquals(2, set.getReactionCount());
        assertEquals("Ethanol oxidation", set.getReaction(0).getProperty("RXN:NAME"));
        assertEquals("72.5", set.getReaction(1).getProperty("YIELD"));
        assertEquals(4, set.getReaction(1).getProducts().getAtomContainer(0).getAtomCount());
    }

    /** Input that arrives in pieces, as from a pipe, is read to its end: the second step comes in a second piece. */
    @Test
    public void readsInputThatArrivesInPieces() throws Exception {
        String rd = new String(Files.readAllBytes(new File("src/test/resources/two-steps.rdf").toPath()));
        int second = rd.lastIndexOf("$RFMT");
        IReactionSet set = (IReactionSet) new CraftRDFReader(new SequenceInputStream(new ByteArrayInputStream(rd.substring(0, second).getBytes()),
                new ByteArrayInputStream(rd.substring(second).getBytes()))).read(new ReactionSet());
        assertEquals(2, set.getReactionCount());
        assertEquals("72.5", set.getReaction(1).getProperty("YIELD"));
    }

    /** A value line ending in + goes on in the next line without a line break; other lines keep theirs. */
    @Test
    public void continuedValueLinesAreJoined() throws Exception {
        String rd = new String(Files.readAllBytes(new File("src/test/resources/two-steps.rdf").toPath()));
        rd = rd.replace("$DATUM Ethanol oxidation", "$DATUM Ethanol oxidation with a long +\nname that goes on\nand a second line");
        IReactionSet set = (IReactionSet) new CraftRDFReader(new StringReader(rd)).read(new ReactionSet());
        assertEquals("Ethanol oxidation with a long name that goes on" + System.getProperty("line.separator") + "and a second line",
                set.getReaction(0).getProperty("RXN:NAME"));
    }
}
