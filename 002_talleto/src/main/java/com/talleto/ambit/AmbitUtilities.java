package com.talleto.ambit;

import com.talleto.rge.reactions.GenericMolecule;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Utility methods for Ambit integration, currently only structure search methods are implemented
 *
 */
public abstract class AmbitUtilities {
	
	/**
	 * Adds every exact match of the source molecule found in the database to the source, fetching
	 * pageSize hits per page. If the worker cannot be created, it returns with the source
	 * unchanged.
	 */
	public static void findExactMatches(Connection connection, GenericMolecule source, int pageSize) {
	
		Logger log = Logger.getLogger(AmbitUtilities.class);
		
		DbExactStructureSearchWorker searchWorker = null;
		try {
			searchWorker = new DbExactStructureSearchWorker(connection, source.getMolecule(), 0, pageSize);
		} catch (SQLException e) {

			log.error("Could not create exact match worker", e);
			return;
		}
		
		searchWorker.init();
		int totalRecords = searchWorker.countDBRecords();
		Collection<AmbitStructureEntity> structureSet = null;
		// Pages run until page*pageSize reaches the record count, so a count of -1 from a failed
		// query runs no page. A page without hits goes on to the next, as its prescreen hits may
		// all have failed the exact match.
		for (int page = 0; (page * pageSize) < totalRecords; page++) {
			log.debug("Checking page " + page + " for exact match");
			structureSet = searchWorker.fetchPage(page);
			log.debug("Fetched " + structureSet.size() + " hits");
			
			for(AmbitStructureEntity ambitStructure: structureSet) {					
				source.addAmbitStructure(ambitStructure);
			}
		}
		
		searchWorker.dispose();
		
	}

}
