/*
 * Base for database structure searches that run in two stages. A prescreen statement, built by a
 * subclass in prepare, returns a page of substance ids. refine then loads every stored structure
 * of each substance, parses its CML and keeps those that the subclass's match accepts. Callers
 * construct the worker, call init so that prescreenStructure exists, call fetchPage for each page
 * and finish with dispose, after which fetchPage throws. Subclasses use the shared fingerprinter
 * and hydrogen adder to prepare the query molecule and its fingerprint.
 */
package com.talleto.ambit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.openscience.cdk.ChemFile;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.Fingerprinter;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemModel;
import org.openscience.cdk.interfaces.IChemSequence;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.io.CMLReader;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.tools.CDKHydrogenAdder;

public abstract class DbFingerprintSearchWorker {
	
	private Logger log = Logger.getLogger(DbFingerprintSearchWorker.class);
	/**
	 * The 1024-bit length matches the sixteen 64-bit words that the substructure prescreen
	 * compares.
	 */
	protected final Fingerprinter fingerprinter = new Fingerprinter(1024);
	protected final CDKHydrogenAdder hydrogenAdder = CDKHydrogenAdder.getInstance(DefaultChemObjectBuilder.getInstance());
	protected IAtomContainer queryMolecule;
	protected PreparedStatement fetchStructure;
	protected PreparedStatement prescreenStructure;
	protected Connection databaseConnection; 
	protected int firstRecord;
	protected int pageSize;
	
	/** 
	 * 
	 * @param connection database connection
	 * @param queryMolecule query molecule
	 * @param firstRecord first record
	 * @param pageSize page size
	 * @throws SQLException 
	 */
	protected DbFingerprintSearchWorker(Connection connection, IAtomContainer queryMolecule, int firstRecord, int pageSize) throws SQLException {
		this.databaseConnection = connection;
		// Prepared once here and reused by refine for every prescreened substance; it returns one
		// substance's decompressed structures ordered by type_structure.
		this.fetchStructure = connection.prepareStatement("select idstructure, uncompress(structure) from structure where structure.idsubstance=? order by type_structure");
		try { 
        	// Working on a clone keeps init's atom typing and hydrogen changes away from the
        	// caller's molecule.
        	this.queryMolecule = queryMolecule.clone();
        } catch (Exception e) {
        	throw new RuntimeException("Could not clone search target", e);
        }        
        this.firstRecord = firstRecord;
        this.pageSize = pageSize;
	}
	
	public abstract void init();
	
	/** Cleaning up, closing all database statements */
    public final void dispose() {       
        try {                	
        	this.prescreenStructure.close();
        } catch (Exception x) {
        	log.warn("Could not close pre-screening statement, ignored", x);
        }                        
        try {                	
        	this.fetchStructure.close();
        } catch (Exception x) {
        	log.warn("Could not close fetch statement, ignored", x);
        } 
        this.prescreenStructure = null;        
        this.fetchStructure = null;
	}
    
    /**
     * 
     * @return total number of structures
     */
    public int countDBRecords() {
	    try (Statement st = this.databaseConnection.createStatement()) {
	    	ResultSet rs = st.executeQuery("select count(*) from structure");
	    	// Counts rows of the structure table, not substances. A result of -1 means either an
	    	// empty result or a failed query.
	    	return rs.next() ? rs.getInt(1) : -1; 
	    } catch (SQLException x) {
	    	log.error("Could not count database records", x);
	    }
	    return -1;		
	}
    
    /**
     *  
     * @param pageIndex page index (zero-based)
     * @return structure set that matched the criteria
     */
    public Collection<AmbitStructureEntity> fetchPage(int pageIndex) {
    	if (this.prescreenStructure == null) throw new IllegalStateException("Screening is not initialized");
    	
    	// These values fill the prescreen's two limit placeholders: with pageSize 20, page 3 asks
    	// for 20 substances starting at offset 60.
    	int start = pageIndex * this.pageSize;
    	Collection<AmbitStructureEntity> chemObjectSelection = new Vector<AmbitStructureEntity>();
    	
    	try {    		
    		
    		this.prescreenStructure.setInt(1, start);
    		this.prescreenStructure.setInt(2, this.pageSize);
        	
        	ResultSet rs = prescreenStructure.executeQuery();
			chemObjectSelection = refine(rs);								
						
			
		} catch (Exception x) {
			// Failures are only logged. The caller gets the empty collection created above, and
			// its paging continues.
			log.error("Could not fetch next page of results", x);
		}
        
    	return chemObjectSelection;
    }
    
    protected Set<AmbitStructureEntity> refine(ResultSet rs) 
                                                throws IOException, 
                                                       SQLException, 
                                                       ClassNotFoundException, 
                                                       CDKException 
                                                {		
		// A TreeSet ordered by structure id, so a structure reached twice within one page is kept
		// once.
		Set<AmbitStructureEntity> structureSet = new TreeSet<AmbitStructureEntity>();
				
		// One reader serves every row; setReader points it at each new CML document in turn.
		CMLReader reader = new CMLReader();
		while(rs.next()) {
			
			// Column 1 of the prescreen holds the substance id, which selects all of that
			// substance's stored structures.
			int idSubstance = rs.getInt(1);
			fetchStructure.setInt(1, idSubstance);
			ResultSet rsStrucs = fetchStructure.executeQuery();
			 
			
			while (rsStrucs.next()) {
				// Column 2 is the decompressed CML, null when none is stored or it fails to
				// decompress. Null and blank entries are skipped below.
				Clob clob = rsStrucs.getClob(2);
				String cml = null == clob ? null : clob.getSubString(1, (int) clob.length()).trim();
				int idStructure = rsStrucs.getInt(1);
				
				  
				if ((null != cml) && (!"".equals(cml))) {
					
					reader.setReader(new ByteArrayInputStream(cml.getBytes("UTF-8")));					
					IChemFile cmlFile = reader.read(new ChemFile());
					// Only the first molecule of the first model of the first sequence is tested;
					// any other molecules in the document are ignored.
					IChemSequence oSequence = cmlFile.getChemSequence(0);
					if (null != oSequence) {
						IChemModel oModel = oSequence.getChemModel(0);
						if (null != oModel) {
							IAtomContainerSet oSet = oModel.getMoleculeSet();						
							if (null != oSet) {
								IAtomContainer oTarget = oSet.getAtomContainer(0);
								oSet = null;	
								if (oTarget != null) {
									if (match(oTarget)) {										
										AmbitStructureEntity entity = new AmbitStructureEntity();
										entity.setId(idStructure);
										entity.setSubstanceId(idSubstance);
										entity.setCml(cml);
										structureSet.add(entity);
										
									}									
								}
								oTarget = null;
							}
							oSet = null;
						}
						oModel = null;
					}
					oSequence = null;							
					cmlFile = null;					
				} 
				
			}
			
		}
		
		return structureSet;
	}
   
    /**
     * Decides whether a parsed stored structure is a hit. It receives the parsed molecule itself,
     * so the shown implementations clone it before changing it.
     */
    protected abstract boolean match(IAtomContainer sourceStructure);
    
    protected abstract PreparedStatement prepare(Connection connection, 
			                                     int firstRecord, 
			                                     int pageSize, 
			                                     double threshold, 
			                                     boolean hydrogensIgnored, 
			                                     boolean structureExact) throws SQLException;
    
	
    /**
     * Packs the bit set into longs, taking bit n of word i from index i*64+n: index 0 set gives
     * fp[0]=1, and index 65 set gives fp[1]=2. The array length is size()/64, so bits past the
     * last full 64-bit word are dropped.
     */
    protected long[] bitSetToArray(BitSet bitset) {
		int scale = 64;
		long[] fp = new long[bitset.size() / scale];
		for (int i = 0, l = fp.length; i < l; i++) {
			long bits = 0;
			for (int n = scale - 1; n >= 0; n--) {
				bits <<= 1;
				if (bitset.get(i * scale + n))
					bits |= 1;
			}
			fp[i] = bits;
		}
		return fp;
	}
}
