/*
 * Finds stored structures that contain the query molecule. prepare turns the query's 1024-bit
 * fingerprint into sixteen signed 64-bit literals. It builds SQL that sums bit_count of each
 * literal ANDed with the matching fp column of fp1024, and returns only substances whose overlap
 * equals the query's bit count, one page per pair of limit placeholders. match then confirms each
 * candidate with a subgraph test, because the fingerprint screen can pass structures that do not
 * contain the query.
 */
package com.talleto.ambit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.BitSet;

import org.apache.log4j.Logger;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * 
 * Database substructure search worker.
 * Fingerprint based approach
 *
 */
public class DbSubstructureSearchWorker extends DbFingerprintSearchWorker {
    
    private Logger log = Logger.getLogger(DbSubstructureSearchWorker.class);
    
    /**     
     * @param connection database connection
     * @param queryMolecule query molecule
     * @param firstRecord first record
     * @param pageSize page size
     * @throws SQLException 
     */
    public DbSubstructureSearchWorker(Connection connection, IAtomContainer queryMolecule, int firstRecord, int pageSize) throws SQLException {
        super(connection, queryMolecule, firstRecord, pageSize);        
    }
    
    /* (non-Javadoc)
     * @see com.talleto.ambit.DbFingerprintSearchWorker#init()
     */
    @Override
    public void init() {
        try { 
            // Unlike the exact worker, init adds no hydrogens to the query, so its fingerprint and
            // the subgraph test use only the hydrogens the query already has.
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(queryMolecule); Aromaticity.cdkLegacy().apply(queryMolecule);            
            prescreenStructure = prepare(databaseConnection, firstRecord, pageSize, Double.NaN, true, false);
            
        } catch (Exception e) {
            throw new RuntimeException("Could not initiliaze substructure search", e);
        }
    }
    
    /* (non-Javadoc)
     * @see com.talleto.ambit.DbFingerprintSearchWorker#match(org.openscience.cdk.interfaces.IAtomContainer)
     */
    @Override
    protected boolean match(IAtomContainer sourceStructure) {
        
        try {            
            IAtomContainer molecule = sourceStructure.clone();            
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule); Aromaticity.cdkLegacy().apply(molecule);
            hydrogenAdder.addImplicitHydrogens(molecule); AtomContainerManipulator.convertImplicitToExplicitHydrogens(molecule);
            // Tests whether the query is a subgraph of the hydrogen-complete stored structure.
            // Failures are logged and count as no match.
            return new UniversalIsomorphismTester().isSubgraph(molecule, queryMolecule);
        } catch (Exception e) {
            log.warn("Unable to perform substructure matching, ignored", e);
            return false;
        } 
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.talleto.ambit.DbFingerprintSearchWorker#prepare(java
     * .sql.Connection, int, int, double, boolean, boolean)
     */
    @Override
    protected PreparedStatement prepare(Connection connection, int firstRecord,
            int pageSize, double threshold, boolean hydrogensIgnored,
            boolean structureExact) throws SQLException {

        // Checked before the fingerprint is computed, because an empty query would have
        // cardinality 0 and make every substance a candidate.
        if (queryMolecule == null || queryMolecule.getAtomCount() <= 0)
            throw new RuntimeException("Empty or null query");

        PreparedStatement prepared = null;

        BitSet queryFingerprint;

        try {
            queryFingerprint = fingerprinter.getBitFingerprint(queryMolecule).asBitSet();
        } catch (Exception e) {
            throw new RuntimeException("Unable to compute fingerprint", e);
        }

        // For a 1024-bit set, bitSetToArray yields 16 words, and fp[i] goes into the bit_count
        // term for column fp(i+1).
        long fp[] = bitSetToArray(queryFingerprint);

        String value[] = new String[16];

        for (int i = 0; i < 16; i++)
            value[i] = Long.toString(fp[i]);

        StringBuffer buf = new StringBuffer();

        buf.append("select L.idsubstance from ");

        buf.append("(select fp1024.idsubstance,");
        for (int i = 0; i < 16; i++) {
            if (i > 0)
                buf.append("+");
            // Example: if the query's only set bit is index 0, value[0] is 1 and the first term
            // reads bit_count(1 & fp1), while every other term is 0. cbits then equals the
            // cardinality of 1 only for substances that have that bit.
            buf.append("bit_count(").append(value[i]).append(" & fp").append(
                    Integer.toString(i + 1).trim()).append(") ");
        }

        // keep only substances whose fingerprint shares all bits set in the query fingerprint
        buf
                .append(" as cbits, bc from fp1024) as L, substance ")
                .append("where L.cbits=").append(queryFingerprint.cardinality())
                .append(" and L.idsubstance=substance.idsubstance ")
                .append("limit ?, ? ");

        // The statement leaves its two limit placeholders unbound; fetchPage binds the offset and
        // row count for each page.
        prepared = connection.prepareStatement(buf.toString());

        return prepared;

    }
}
