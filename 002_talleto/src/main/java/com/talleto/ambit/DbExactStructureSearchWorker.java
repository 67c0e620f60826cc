/*
 * Narrows its parent's fingerprint prescreen to structures identical to the query. init gives the
 * query atom types, aromaticity and explicit hydrogens before the prescreen statement is built, so
 * the fingerprint is taken from that hydrogen-complete form. match brings each stored structure to
 * the same form and then runs a full isomorphism test.
 */
package com.talleto.ambit;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class DbExactStructureSearchWorker extends
		DbSubstructureSearchWorker {

	private Logger log = Logger.getLogger(DbExactStructureSearchWorker.class);
	/**
	 * 
	 * @param connection database connection
	 * @param queryMolecule query molecule
	 * @param firstRecord first record
	 * @param pageSize page size
	 * @throws SQLException 
	 */
	public DbExactStructureSearchWorker(Connection connection, IAtomContainer queryMolecule, int firstRecord, int pageSize) throws SQLException {
		super(connection, queryMolecule, firstRecord, pageSize);
	} 
	
	/* (non-Javadoc)
	 * @see com.talleto.ambit.DbSubstructureSearchWorker#init()
	 */
	@Override
	public void init() {
		 try { 
	        	
	        	// init must run before fetchPage, which throws while the prescreen statement is
	        	// unset.
	        	AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(queryMolecule); Aromaticity.cdkLegacy().apply(queryMolecule);
				hydrogenAdder.addImplicitHydrogens(queryMolecule); AtomContainerManipulator.convertImplicitToExplicitHydrogens(queryMolecule);
				prescreenStructure = prepare(databaseConnection, firstRecord, pageSize, Double.NaN, true, false);	        	
	     } 
		 catch (Exception e) {
	        	throw new RuntimeException("Could not initiliaze substructure search", e);
	     }
	}

	@Override
	protected boolean match(IAtomContainer sourceStructure) {		
		try {			
			// The clone keeps atom typing and added hydrogens off the parsed structure. Any
			// failure counts as no match, so one bad record does not stop the page.
			IAtomContainer molecule = sourceStructure.clone();			
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(molecule); Aromaticity.cdkLegacy().apply(molecule);
			hydrogenAdder.addImplicitHydrogens(molecule); AtomContainerManipulator.convertImplicitToExplicitHydrogens(molecule);
			return new UniversalIsomorphismTester().isIsomorph(molecule, queryMolecule);
		} catch (Exception e) {
			log.warn("Unable to perform exact structure matching, ignored", e);
			return false;
		} 
		
	}
}
