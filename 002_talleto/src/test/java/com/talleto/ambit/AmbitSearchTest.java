/*
 * Tests the fingerprint search workers and AmbitUtilities.findExactMatches against a live
 * database. fillTables runs the schema script once, empties the tables and stores each SMILES as
 * compressed CML with a 1024-bit fingerprint split into sixteen long columns. Each test then runs
 * a worker through init, fetchPage and dispose and compares the ids of the hits.
 */
package com.talleto.ambit;

import static org.junit.Assert.assertEquals;

import com.talleto.rge.reactions.persistence.PersistentMolecule;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.CMLWriter;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Ambit searches against the craft database on MariaDB: applies ambit-schema.sql and stores
 * toluene, phenol, ethanol and benzene (ids 1..4) as compressed CML with their fingerprints.
 */
public class AmbitSearchTest {

    /**
     * Array position plus one is the database id: toluene 1, phenol 2, ethanol 3, benzene 4.
     */
    private static final String[] SMILES = { "Cc1ccccc1", "Oc1ccccc1", "CCO", "c1ccccc1" };
    private static Connection connection;

    @BeforeClass
    public static void fillTables() throws Exception {
        connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/craft", "craft", "craft");
        Statement st = connection.createStatement();
        String schema = new String(AmbitSearchTest.class.getResourceAsStream("ambit-schema.sql").readAllBytes(), "UTF-8");
        // Comment lines starting with -- are removed before splitting on semicolons, so the script
        // must not hold a semicolon inside a statement; blank pieces are skipped.
        for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
            if (!sql.trim().isEmpty())
                st.execute(sql);
        // Emptying the tables frees ids 1 to 4 on each run; substance goes last because structure
        // rows carry its id.
        for (String table : new String[] { "fp1024", "structure", "substance" })
            st.execute("delete from " + table);
        PreparedStatement substance = connection.prepareStatement("insert into substance (idsubstance) values (?)");
        // compress() packs the CML on the database side.
        PreparedStatement structure = connection.prepareStatement("insert into structure (idstructure, structure, idsubstance) values (?, compress(?), ?)");
        // Eighteen columns: the id, sixteen 64-bit words of the fingerprint and its count of set
        // bits.
        PreparedStatement fp1024 = connection.prepareStatement("insert into fp1024 values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        for (int id = 1; id <= SMILES.length; id++) {
            IAtomContainer mol = parse(SMILES[id - 1]);
            ByteArrayOutputStream cml = new ByteArrayOutputStream();
            CMLWriter writer = new CMLWriter(cml);
            writer.write(mol);
            writer.close();
            // fingerprint of the structure as match() normalises it: aromaticity, explicit hydrogens
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
            Aromaticity.cdkLegacy().apply(mol);
            CDKHydrogenAdder.getInstance(mol.getBuilder()).addImplicitHydrogens(mol);
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(mol);
            BitSet bits = new Fingerprinter(1024).getBitFingerprint(mol).asBitSet();
            // toLongArray drops trailing zero words, so the array is padded to 16: if bit 700 is
            // the highest set, it has 11 words and words 11 to 15 become 0.
            long[] words = Arrays.copyOf(bits.toLongArray(), 16);
            substance.setInt(1, id);
            substance.executeUpdate();
            structure.setInt(1, id);
            structure.setString(2, cml.toString("UTF-8"));
            structure.setInt(3, id);
            structure.executeUpdate();
            fp1024.setInt(1, id);
            // Word i fills parameter i + 2, after the id in parameter 1.
            for (int i = 0; i < 16; i++)
                fp1024.setLong(i + 2, words[i]);
            // Parameter 18 stores the number of set bits.
            fp1024.setInt(18, bits.cardinality());
            fp1024.executeUpdate();
        }
    }

    @AfterClass
    public static void close() throws Exception {
        connection.close();
    }

    private static IAtomContainer parse(String smiles) throws Exception {
        return new SmilesParser(DefaultChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }

    /**
     * Runs one worker over the first page of hits; every test expects four records, so rows a test
     * adds have to be removed again.
     */
    private static List<Integer> search(DbFingerprintSearchWorker worker) {
        worker.init();
        assertEquals(SMILES.length, worker.countDBRecords());
        List<Integer> ids = new ArrayList<Integer>();
        for (AmbitStructureEntity hit : worker.fetchPage(0))
            ids.add(hit.getId());
        worker.dispose();
        return ids;
    }

    @Test
    public void substructureSearchFindsEveryStructureContainingTheQuery() throws Exception {
        // The benzene ring is in toluene, phenol and benzene; a carbon bonded to oxygen is in
        // phenol and ethanol.
        assertEquals(Arrays.asList(1, 2, 4), search(new DbSubstructureSearchWorker(connection, parse("c1ccccc1"), 0, 10)));
        assertEquals(Arrays.asList(2, 3), search(new DbSubstructureSearchWorker(connection, parse("CO"), 0, 10)));
    }

    @Test
    public void exactSearchFindsOnlyItsOwnStructure() throws Exception {
        // Toluene and phenol contain the ring too, but an exact search accepts only benzene
        // itself.
        assertEquals(Arrays.asList(4), search(new DbExactStructureSearchWorker(connection, parse("c1ccccc1"), 0, 10)));
    }

    @Test
    public void queryMatchingNothingFindsNothing() throws Exception {
        // No stored molecule has nitrogen, and none is exactly propane.
        assertEquals(Arrays.asList(), search(new DbSubstructureSearchWorker(connection, parse("CN"), 0, 10)));
        assertEquals(Arrays.asList(), search(new DbExactStructureSearchWorker(connection, parse("CCC"), 0, 10)));
    }

    @Test
    public void substanceWithoutStoredStructureIsSkipped() throws Exception {
        // substance 5 passes every prescreen, but its structure row holds nothing
        Statement st = connection.createStatement();
        st.execute("insert into substance (idsubstance) values (5)");
        st.execute("insert into structure (idstructure, structure, idsubstance) values (5, null, 5)");
        // Every word is -1, all 64 bits set, and the count is 1024, so this fingerprint passes any
        // screen.
        st.execute("insert into fp1024 values (5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1024)");
        try {
            // search() is not used here, as it asserts exactly four records.
            DbFingerprintSearchWorker worker = new DbSubstructureSearchWorker(connection, parse("c1ccccc1"), 0, 10);
            worker.init();
            List<Integer> ids = new ArrayList<Integer>();
            for (AmbitStructureEntity hit : worker.fetchPage(0))
                ids.add(hit.getId());
            worker.dispose();
            assertEquals(Arrays.asList(1, 2, 4), ids);
        } finally {
            // The rows of substance 5 are deleted even if the test fails, so the other tests see
            // four records again.
            for (String table : new String[] { "fp1024", "structure", "substance" })
                st.execute("delete from " + table + " where " + (table.equals("structure") ? "idstructure" : "idsubstance") + "=5");
        }
    }

    @Test
    public void findExactMatchesLinksTheHitPastPagesWithoutHits() throws Exception {
        // page size 1: toluene and phenol pass the prescreen ahead of benzene and fail the match
        PersistentMolecule benzene = new PersistentMolecule();
        benzene.setMolecule(parse("c1ccccc1"));
        // Benzene, id 4, is reached only on the third page, so the test fails if paging stops at
        // the first page without a hit.
        AmbitUtilities.findExactMatches(connection, benzene, 1);
        Collection<AmbitStructureEntity> hits = benzene.getAmbitStructures();
        assertEquals(1, hits.size());
        AmbitStructureEntity hit = hits.iterator().next();
        assertEquals(Integer.valueOf(4), hit.getId());
        // Substance and structure ids are equal because fillTables inserts both with the same id.
        assertEquals(4, hit.getSubstanceId());
    }
}
