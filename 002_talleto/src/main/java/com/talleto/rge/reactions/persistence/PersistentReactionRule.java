/*
 * Persists a reaction rule as a JPA entity and uses it on molecules: it checks whether the rule's
 * reaction centre matches a molecule or any of its resonance structures, and it generates product
 * molecules. The reaction centre, the exceptions and the fragments come from the linked reaction
 * type. apply() clones the input once for each centre mapping, copies the centre's annotations
 * onto the clone, adds the fragments, runs the sorted transformation annotations, then splits the
 * result and de-duplicates products by hash. pack() and expand() write and read an XML form in
 * which related entities appear only as ids; expand() returns those ids for the caller to resolve.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationFactory;
import com.talleto.annotation.AnnotationKey;
import com.talleto.craft.CraftCommons;
import com.talleto.interfaces.IAnnotationImplementation;
import com.talleto.interfaces.IExportableImportable;
import com.talleto.interfaces.ITrafoAnnotationImplementation;
import com.talleto.properties.HashCode;
import com.talleto.rge.reactions.AbstractRuleCondition;
import com.talleto.rge.reactions.NamedEntity;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectListener;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.mcss.RMap;
import org.openscience.cdk.reaction.ReactionSpecification;
import org.openscience.cdk.tools.IDCreator;
import org.xml.sax.SAXException;

/**
 * Mapped to table craft_rxn_rule; the four named queries below use the same names as the public
 * String constants, so callers pass the constants to JPA's createNamedQuery.
 */
@Entity
@Table(name="craft_rxn_rule")
@NamedQueries(
	{
		@NamedQuery(
			name="PersistentReactionRule.FIND_BY_ID",
			query="select r from PersistentReactionRule r where r.id=:id"
		),
		@NamedQuery(
			name="PersistentReactionRule.LOAD_ALL", 
			query="select r from PersistentReactionRule r"
		),
		@NamedQuery(
			name="PersistentReactionRule.COUNT", 
			query="select count(r) from PersistentReactionRule r"
		),
		@NamedQuery(
			name=PersistentReactionRule.LOAD_FOR_MODEL_AND_CATEGORY, 
			query="select r from PersistentReactionRule r where r.likelihoodModel=:likelihoodModel and r.likelihoodCategory=:likelihoodCategory"
		)
	}
)
public class PersistentReactionRule extends NamedEntity implements Serializable {
	private static final long serialVersionUID = 4333080261374002689L;

	// FIND_BY_ID needs the parameter id bound; LOAD_FOR_MODEL_AND_CATEGORY needs likelihoodModel
	// and likelihoodCategory bound, and both are matched by equality.
	public static final String FIND_BY_ID = "PersistentReactionRule.FIND_BY_ID";
	public static final String LOAD_ALL = "PersistentReactionRule.LOAD_ALL";
	public static final String COUNT = "PersistentReactionRule.COUNT";
	public static final String LOAD_FOR_MODEL_AND_CATEGORY = 
		"PersistentReactionRule.LOAD_FOR_MODEL_AND_CATEGORY";

	@Transient
	private static final AnnotationFactory af = AnnotationFactory.getInstance();
	
	// Key of the annotation that marks a reaction-type fragment as a substructure exception;
	// apply() skips any fragment carrying it.
	@Transient
	private final static AnnotationKey ssExceptionKey = 
		PersistentReactionRule.af.getAnnotationKey(
			"rge:annotation:info:molecule:exception");
	
	// Key of the annotation that marks a fragment as a full-structure exception; like the key
	// above, it excludes the fragment from the products.
	@Transient
	private final static AnnotationKey fsExceptionKey =
		PersistentReactionRule.af.getAnnotationKey(
			"rge:annotation:info:molecule:fullstructure-exception");
	
	// Transient for both Java serialization and JPA, so the logger is never stored with the rule.
	@Transient
	private transient Logger log = Logger.getLogger(PersistentReactionRule.class);
	
	// Ids come from the craft_id table, in the row keyed by entity name; allocationSize 1 takes
	// one id per insert, and the first id is 1.
	@TableGenerator(
		allocationSize=1, 
		initialValue=1,
		name="craft_id",
		pkColumnName="entity_name", 
		table="craft_id",
		valueColumnName="last_id"
	)
	@GeneratedValue(generator="craft_id", strategy=GenerationType.TABLE)
	@Id
	@Column(name="id", nullable=false, unique=true)
	private Long id;
	
	// Supplies the reaction-centre query, the exception lists and the fragments; isApplicableTo(),
	// getMatchesCount(), apply() and pack() all dereference it without a null check.
	@ManyToOne
	@JoinColumn(name="rxn_type_id")
	private PersistentReactionType reactionType;
		
	// Only the entity ids of these four condition collections are exported by pack(), each as one
	// element.
	@ManyToMany
	@JoinTable(
		name="craft_rule_compartment",
		joinColumns={@JoinColumn(name="rule_id", referencedColumnName="id")},
		inverseJoinColumns={@JoinColumn(name="comp_id", referencedColumnName="id")}
	)
	private Collection<PersistentReactionCompartment> compartments;
	
	@ManyToMany
	@JoinTable(
		name="craft_rule_species",
		joinColumns={@JoinColumn(name="rule_id", referencedColumnName="id")},
		inverseJoinColumns={@JoinColumn(name="species_id", referencedColumnName="id")}
	)
	private Collection<PersistentReactionSpecies> species;
	
	@ManyToMany
	@JoinTable(
		name="craft_rule_oxygen",
		joinColumns={@JoinColumn(name="rule_id", referencedColumnName="id")},
		inverseJoinColumns={@JoinColumn(name="condition_id", referencedColumnName="id")}
	)
	private Collection<PersistentReactionOxygenCondition> oxygenConditions;
	
	@ManyToMany
	@JoinTable(
		name="craft_rule_biotic",
		joinColumns={@JoinColumn(name="rule_id", referencedColumnName="id")},
		inverseJoinColumns={@JoinColumn(name="condition_id", referencedColumnName="id")}
	)
	private Collection<PersistentReactionBioticCondition> bioticConditions;
	
	// pack() and getEstimatedLikelihood() need both the model and the category to be set.
	@OneToOne
	@JoinColumn(name="llh_model_id")
	private PersistentLikelihoodModel likelihoodModel;
	
	@OneToOne
	@JoinColumn(name="llh_category_id")
	private PersistentLikelihoodCategory likelihoodCategory;
	
	@Column(name="spec_ref", nullable=false)
	private String specRef = "rge:reactionRule";
	
	@Column(name="impl_title", nullable=false)
	private String name = "<New reaction rule>";

	@Column(name="comment", length=1024)
	private String comment = "";
	
	// Passed with the vendor string into every ReactionSpecification this class builds.
	@Transient
	private final static String IMPL_ID = "$Revision: 1195 $";

	@Transient
	private final static String IMPL_VENDOR = 
		"Molecular Networks GmbH - www.molecular-networks.com";
	
	@Transient
	private Collection<Integer> qsarModels;
	
	// Built only by the full constructor and by expand(); with the other constructors it stays
	// null until expand() runs.
	@Transient
	private ReactionSpecification spec;
	
	// No-argument constructor for JPA; the collections stay null until a lazy getter or an add
	// method creates them.
	public PersistentReactionRule() {}
		
	// Starts with four empty condition collections but does not build the ReactionSpecification.
	public PersistentReactionRule(Long id) {
		this.id = id;
		this.compartments = new Vector<PersistentReactionCompartment>();
		this.species = new Vector<PersistentReactionSpecies>();
		this.oxygenConditions = new Vector<PersistentReactionOxygenCondition>();
		this.bioticConditions = new Vector<PersistentReactionBioticCondition>();
		this.likelihoodCategory = null;
		this.likelihoodModel = null;
	}
	
	// The given collections are stored as passed, so later changes by the caller show up in the
	// rule; the comment keeps its empty default.
	public PersistentReactionRule(
		Long id, 
		PersistentReactionType reactionType,
		Collection<PersistentReactionCompartment> compartments,
		Collection<PersistentReactionSpecies> species,
		Collection<PersistentReactionOxygenCondition> oxygenConditions,
		Collection<PersistentReactionBioticCondition> bioticConditions,
		PersistentLikelihoodModel likelihoodModel, 
		PersistentLikelihoodCategory likelihoodCategory,
		String specRef, String name,
		String qsarModelDesc
	) {
		super();
		this.id = id;
		this.reactionType = reactionType;
		this.compartments = compartments;
		this.species = species;
		this.oxygenConditions = oxygenConditions;
		this.bioticConditions = bioticConditions;
		this.likelihoodModel = likelihoodModel;
		this.likelihoodCategory = likelihoodCategory;
		this.specRef = specRef;
		this.name = name;
		this.qsarModels = new ArrayList<Integer>();
		this.spec = new ReactionSpecification(specRef, name, IMPL_ID, 
			IMPL_VENDOR);
	}

	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public PersistentReactionType getReactionType() {
		return reactionType;
	}
	
	public void setReactionType(PersistentReactionType reactionType) {
		this.reactionType = reactionType;
	}
	
	// Creates an empty Vector on first use so the result is never null; the live field is
	// returned, so adding to it changes the rule.
	public Collection<PersistentReactionCompartment> getCompartments() {
		if(null == this.compartments) 
			this.compartments = new Vector<PersistentReactionCompartment>();
		return this.compartments;
	}
	
	public void addCompartment(PersistentReactionCompartment compartment) {
		if(null == this.compartments) 
			this.compartments = new Vector<PersistentReactionCompartment>();
		this.compartments.add(compartment);
	}
	
	// Accepts null, which the next getter or add call replaces with an empty Vector.
	public void setCompartments(
		Collection<PersistentReactionCompartment> compartments
	) {
		this.compartments = compartments;
	}
	
	public Collection<PersistentReactionSpecies> getSpecies() {
		if(null == this.species) 
			this.species = new Vector<PersistentReactionSpecies>();
		return this.species;
	}
	
	public void setSpecies(Collection<PersistentReactionSpecies> species) {
		this.species = species;
	}
	
	public void addSpecies(PersistentReactionSpecies species) {
		if(null == this.species) 
			this.species = new Vector<PersistentReactionSpecies>();
		this.species.add(species);
	}
	
	public Collection<PersistentReactionOxygenCondition> getOxygenConditions() {
		if(null == this.oxygenConditions) 
			this.oxygenConditions = 
				new Vector<PersistentReactionOxygenCondition>();
		return this.oxygenConditions;
	}
	
	public void setOxygenConditions(
		Collection<PersistentReactionOxygenCondition> oxygenConditions
	) {
		this.oxygenConditions = oxygenConditions;
	}
	
	public void addOxygenCondition(
		PersistentReactionOxygenCondition condition
	) {
		if(null == this.oxygenConditions) 
			this.oxygenConditions = 
				new Vector<PersistentReactionOxygenCondition>();
		this.oxygenConditions.add(condition);
	}
	
	public Collection<PersistentReactionBioticCondition> getBioticConditions() {
		if(null == this.bioticConditions) 
			this.bioticConditions = 
				new Vector<PersistentReactionBioticCondition>();
		return this.bioticConditions;
	}
	
	public void setBioticConditions(
		Collection<PersistentReactionBioticCondition> bioticConditions
	) {
		this.bioticConditions = bioticConditions;
	}
	
	public void addBioticCondition(
		PersistentReactionBioticCondition condition
	) {
		if(null == this.bioticConditions) 
			this.bioticConditions = 
				new Vector<PersistentReactionBioticCondition>();
		this.bioticConditions.add(condition);
	}
	
	public PersistentLikelihoodModel getLikelihoodModel() {
		return likelihoodModel;
	}

	public void setLikelihoodModel(PersistentLikelihoodModel likelihoodModel) {
		this.likelihoodModel = likelihoodModel;
	}

	public PersistentLikelihoodCategory getLikelihoodCategory() {
		return likelihoodCategory;
	}

	public void setLikelihoodCategory(
		PersistentLikelihoodCategory likelihoodCategory
	) {
		this.likelihoodCategory = likelihoodCategory;
	}

	public String getSpecRef() {
		return specRef;
	}
	
	public void setSpecRef(String specRef) {
		this.specRef = specRef;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getImplId() {
		return IMPL_ID;
	}

	public String getImplVendor() {
		return IMPL_VENDOR;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	// Tests the input molecule first, then each resonance structure, and returns at the first
	// structure where the reaction centre matches. For example, if the input does not match but
	// its first resonance structure does and no exception hits, the result is APPLICABLE. A
	// full-structure hash hit gives EXCEPTION_MATCH; a substructure exception returns
	// EXCEPTION_MATCH at once.
	public final Rule isApplicableTo(IAtomContainer mol) {
		IAtomContainer m;
		Rule ret = Rule.SUBSTRUCTURE_DOES_NOT_MATCH;
		// The property may be absent (null); the list is appended after the molecule itself, so
		// the input is always tested first.
		List<IAtomContainer> rsl = mol.getProperty(
			"CRAFT.ResonanceStructuresList"
		);
		
		// Generate a vector of molecule structures to check for substructures.
		List<IAtomContainer> lk = new Vector<IAtomContainer>();
		lk.add(mol);
		if(null != rsl) {
			lk.addAll(rsl);
		}

		// Loop over all structures to see if the reaction rule is applicable
		for(IAtomContainer ml : lk) {
			// Matching runs on the pre-processed copy, not on the raw structure.
			m = CraftCommons.getInstance().preProcessMolecule(ml);
			try {
				ret = new UniversalIsomorphismTester().isSubgraph(m,
						this.reactionType.getReactionCenterSubstructure())
						? Rule.APPLICABLE : Rule.SUBSTRUCTURE_DOES_NOT_MATCH;
				
				/*
				 * If the reaction rule is applicable, let's check if it matches
				 * any of the exceptional cases. If it does, Rule.EXCEPTION_MATCH
				 * is returned instead.
				 */
				if(ret == Rule.APPLICABLE) {
					
					// Check if any of the full-structure exceptions apply
					String hc = HashCode.calculateForMolecule(m, false);
					// With no hash, the full-structure exceptions are skipped and only the
					// substructure exceptions can still give EXCEPTION_MATCH.
					if(null != hc) {
						for(String exceptionHc : 
							this.reactionType.getFullStructureExceptions()
						) {
							if(hc.equals(exceptionHc)) {
								ret = Rule.EXCEPTION_MATCH;
								break;
							}
						}
					}
					
					// Check if any of the substructure exceptions apply
					for(IQueryAtomContainer exRS : 
						this.reactionType.getSubstructureExceptions()
					) {
						if(new UniversalIsomorphismTester().isSubgraph(m, exRS)) {
							return Rule.EXCEPTION_MATCH;
						}
					}	
					
					// No substructure exception applies. Hence we can directly return.
					return ret;
				}				
			} catch (CDKException e) {
				// The error only skips this structure. If it is thrown after the centre matched,
				// ret may keep APPLICABLE or EXCEPTION_MATCH; a later structure overwrites it,
				// otherwise it is returned below.
				this.log.error("Unable to do substructure matching", e);
			}
		}
		// Reached only when no structure returned early, which is normally
		// SUBSTRUCTURE_DOES_NOT_MATCH.
		return ret;
	}

	/**
	 * Gets the number of substructure matches for this rule inside a molecule.
	 * 
	 * @param mol
	 * The molecule
	 * @return
	 * The number of matches
	 */
	public final int getMatchesCount(IAtomContainer mol) {
		// Unlike isApplicableTo(), counts only on the molecule as given: no pre-processing, no
		// resonance structures and no exception check. Each subgraph map is one match, and an
		// error counts as zero.
		int ret = 0;
		try {
			ret = new UniversalIsomorphismTester().getSubgraphMaps(mol,
					this.reactionType.getReactionCenterSubstructure()).size();
		} catch (CDKException e) {
			this.log.error("Could not count number of substructure matches", e);
		}
		return ret;
	}
	
	// May be null; see the field.
	public ReactionSpecification getReactionSpecification() {
		return this.spec;
	}
	
	/**
	 * Applies this rule for the given molecule.
	 * 
	 * @param m
	 * The molecule to which we want to apply the rule
	 * @param productHashes
	 * A set of product hashes associated with the set of pre-existing products.
	 */
	public List<PersistentProduct> apply(IAtomContainer m, 
		Set<String> productHashes) throws CDKException
	{
		// Products from every structure and every mapping collect here, in the order they were
		// found.
		List<PersistentProduct> ret = new Vector<PersistentProduct>();
		Set<String> hashes = new HashSet<String>();

		// Add existing products that should not be generated by the current rule.
		if(null != productHashes && productHashes.size() > 0) {
			hashes.addAll(productHashes);
		}
		
		// Get all resonance structures
		List<IAtomContainer> rsl = m.getProperty(
			"CRAFT.ResonanceStructuresList"
		);
		
		// Collect the molecule and its resonance structures
		List<IAtomContainer> lk = new Vector<IAtomContainer>();
		lk.add(m);
		if(null != rsl) {
			lk.addAll(rsl);
		}
		
		// Loop over all these instances
		for(IAtomContainer ml : lk) {
			// Query properties are computed on the raw structure before it is matched against the
			// centre.
			CraftCommons.getInstance().computeQueryProperties(ml);
			// Both hash variants of each educt structure are recorded, so a product identical to
			// the input or to one of its resonance structures is dropped in storeProduct().
			hashes.add(HashCode.calculateForMolecule(ml, true));
			hashes.add(HashCode.calculateForMolecule(ml, false));
					
			try {
				// Each structure uses its own copy of the reaction centre: the reaction type builds
				// a new one on every call (CDK's query atoms cannot be cloned).
				IQueryAtomContainer rxnCentre = 
					this.reactionType.getReactionCenterSubstructure();
				// Each inner list is one way the centre maps onto the structure; two mappings
				// yield two independent product sets.
				List<List<RMap>> maps = new UniversalIsomorphismTester().getSubgraphMaps(ml, rxnCentre);
				
				if(null != maps && maps.size() != 0) {
					IAtomContainer nm = null;
					List<PersistentProduct> out = new Vector<PersistentProduct>();	
					List<ITrafoAnnotationImplementation> taList = null;
					if(this.log.isDebugEnabled()) {
						this.log.debug("Applying reaction rule " + this.name);
					}

					// Try all parallel paths
					for(List<RMap> rmaps : maps) {
						// A fresh clone for each mapping keeps the edits of one mapping out of the
						// next.
						nm = ml.clone();
						nm.setID(rxnCentre.getID());
						// Gives every object of the clone a unique id before annotations are bound
						// to its atoms and bonds.
						IDCreator.setIDPolicy(IDCreator.OBJECT_UNIQUE_POLICY);
						IDCreator.createIDs(nm);

						// Copy the properties of all matched bonds from the reaction rule
						taList = new Vector<ITrafoAnnotationImplementation>();
						// A reaction centre without bonds is matched atom by atom: its RMaps then
						// hold atom indices, and there are no bonds to copy.
						boolean atomMaps = 0 == rxnCentre.getBondCount();
						// Copies each centre bond's properties to the matched product bond.
						// Annotation values become new annotations bound to the product bond with
						// the same values, transformation annotations are queued, and any other
						// value is copied as is. The cast below requires annotation values to be
						// stored under AnnotationKey keys.
						for(RMap rmap : atomMaps ? new Vector<RMap>() : rmaps) {
							IBond nmBond1 = nm.getBond(rmap.getId1());
							IBond rxnBond2 = rxnCentre.getBond(rmap.getId2());
							Map<Object, Object> rxnProps = 
								rxnBond2.getProperties();
							if(null != rxnProps) {
								for(Iterator<Object> e = rxnProps.keySet().iterator(); 
									e.hasNext();) 
								{
									Object key = e.next();
									Object v = rxnProps.get(key);
									if(v instanceof IAnnotationImplementation) {
										AnnotationKey ak = (AnnotationKey)key;
										Annotation instance = ak.instantiate();
										instance.setAnnotatedObject(nmBond1);
										instance.setValues(
											((IAnnotationImplementation)v).getAnnotation().getValues()
										);
										nmBond1.setProperty(ak, instance);
										if(instance instanceof ITrafoAnnotationImplementation) {
											taList.add((ITrafoAnnotationImplementation)instance);															
										}
									} else {
										nmBond1.setProperty(key, v);
									}
								}
							}
						}
						
						// With bonds, atom pairs are derived from the bond mapping; the atom
						// properties are then copied the same way as the bond properties.
						List<RMap> amaps = atomMaps ? rmaps :
							UniversalIsomorphismTester.makeAtomsMapOfBondsMap(
								rmaps, nm, rxnCentre
							);
						if(null != amaps && amaps.size() > 0) {
							for(RMap rmap : amaps) {
								IAtom nmAtm1 = nm.getAtom(rmap.getId1());
								IAtom rxnAtm1 = rxnCentre.getAtom(rmap.getId2());
								Map<Object,Object> rxnProps = 
									rxnAtm1.getProperties();
								if(null != rxnProps) {
									for(Iterator<Object> e = rxnProps.keySet().iterator(); 
										e.hasNext();) 
									{
										Object key = e.next();
										Object v = rxnProps.get(key);
										if(v instanceof IAnnotationImplementation) {
											AnnotationKey pak = (AnnotationKey)key;
											Annotation instance = pak.instantiate();
											instance.setAnnotatedObject(nmAtm1);
											instance.setValues(
												((IAnnotationImplementation)v).getAnnotation().getValues()
											);
											nmAtm1.setProperty(pak, instance);
											if(instance instanceof ITrafoAnnotationImplementation) {
												taList.add((ITrafoAnnotationImplementation)instance);
											}
										} 
										else {
											nmAtm1.setProperty(key, v);
										}
									}
								}
							}
						}
						
						// Loop over all properties of the reaction center
						Map<Object,Object> rxnProps = rxnCentre.getProperties();
						if(null != rxnProps) {
							for(Iterator<Object> e = rxnProps.keySet().iterator(); e.hasNext();) {
								Object pk = e.next();
								Object v = rxnProps.get(pk);
								if(v instanceof IAnnotationImplementation) 
								{
									AnnotationKey apk = (AnnotationKey)pk;
									Annotation instance = apk.instantiate();
									instance.setAnnotatedObject(nm);
									instance.setValues(
										((IAnnotationImplementation)v).getAnnotation().getValues()
									);
									nm.setProperty(apk, instance);
									if(instance instanceof ITrafoAnnotationImplementation) {
										taList.add((ITrafoAnnotationImplementation)instance);
									}
								}
								else {
									nm.setProperty(pk, v);
								}
							}
						}
						
						// Loop over the fragments of the reaction type
						for(IAtomContainer p : this.reactionType.getFragments()) {								
							// If neither a substructure nor a full-structure exception applies, we sum up all fragments
							if(null == p.getProperty(PersistentReactionRule.ssExceptionKey)
								&& null == p.getProperty(PersistentReactionRule.fsExceptionKey)
							) {
								IAtomContainer mClone = p.clone();
								
								// Loop over all fragment atoms and get their properties
								for(Iterator<IAtom> ai = mClone.atoms().iterator(); ai.hasNext();) {
									Map<Object,Object> atmProps = null;
									IAtom a = ai.next();
									atmProps = a.getProperties();
									if(null != atmProps && atmProps.size() > 0) {
										for(Object k : atmProps.keySet()) {
											Object v = atmProps.get(k);
											if(v instanceof ITrafoAnnotationImplementation) {
												AnnotationKey ak = (AnnotationKey)k;
												Annotation instance = ak.instantiate();
												instance.setAnnotatedObject(a);
												instance.setValues(((IAnnotationImplementation)v).getAnnotation().getValues());
												taList.add((ITrafoAnnotationImplementation)instance);
											}
										}
									}
								}
								
								// Loop over all fragment bonds and get their properties
								for(Iterator<IBond> bi = mClone.bonds().iterator(); bi.hasNext();) {
									Map<Object,Object> bondProps = null;
									IBond b = bi.next();
									bondProps = b.getProperties();
									if(null != bondProps && bondProps.size() > 0) {
										for(Object k : bondProps.keySet()) {
											Object v = bondProps.get(k);
											if(v instanceof ITrafoAnnotationImplementation) {
												AnnotationKey ak = (AnnotationKey)k;
												Annotation instance = ak.instantiate();
												instance.setAnnotatedObject(b);
												instance.setValues(((IAnnotationImplementation)v).getAnnotation().getValues());
												taList.add((ITrafoAnnotationImplementation)instance);
											}
										}
									}
								}
								nm.add(mClone);
							}
						}
						
						// Finally sort and apply all annotation transformations
						Collections.sort(taList);
						for(ITrafoAnnotationImplementation a : taList) {
							// A transform may return a different container, so nm is reassigned
							// each time.
							nm = a.transform(nm);
						}
						
						// Once all changes are done, we can split all this into pieces.
						IAtomContainerSet ms = ConnectivityChecker.partitionIntoMolecules(nm);
						if(ms.getAtomContainerCount() > 1) {
							for(Iterator<IAtomContainer> mi = ms.atomContainers().iterator(); mi.hasNext();) {
								this.storeProduct(out, hashes, mi.next(), ms);
							}
						} 
						else {
							this.storeProduct(out, hashes, nm, null);
						}
					}
					// Added only after every mapping of this structure succeeded.
					ret.addAll(out);
				}	
			} catch (CDKException e) {
				// A CDK or clone failure ends the whole call with a RuntimeException; products
				// found so far are discarded.
				this.log.error("Reaction error: ", e);
				throw new RuntimeException("Reaction failed [" + this.name + "]", e);
			} catch (CloneNotSupportedException e) {
				this.log.error("Could not clone the candidate compound", e);
				throw new RuntimeException("Unable to clone the candidate compound", e);
			}
		}
		
		if(this.log.isDebugEnabled()) {
			this.log.debug("Returning " + ret.size() + " products");
		}
		return ret;
	}
	
	// The model scales its value for the rule's category and the molecule; both must be set.
	public double getEstimatedLikelihood(IAtomContainer mol) {
		return this.likelihoodModel.getScaledValue(this.likelihoodCategory, mol);
	}

	// Post-processes one product and keeps it only if the result and its hash are non-null and the
	// hash is not already in hashes. The hash is then added, so the same product reached through
	// another mapping or resonance structure is stored once. Properties are stripped before
	// storing, and a partition set passed in is removed as a listener from the product.
	private void storeProduct(
		List<PersistentProduct> products, Set<String> hashes, IAtomContainer prod,
		IAtomContainerSet ms
	) throws CDKException {

		// Post-process molecule 
		IAtomContainer pm = CraftCommons.getInstance().postProcessMolecule(prod);
		if(null != pm) {
			String hc = HashCode.calculateForMolecule(pm, true);
			if((null != hc) && !hashes.contains(hc)) {
				PersistentProduct product = new PersistentProduct();
				CraftCommons.getInstance().stripAllProperties(pm);
				if(null != ms) {
					pm.removeListener((IChemObjectListener)ms);
				}
				product.setMolecule(pm);
				product.setHashCode(hc);
				products.add(product);
				hashes.add(hc);
			}
		}
	}

	// ----------------------------------------------------------------------
	// IExportableImportable methods
	// ----------------------------------------------------------------------
	@Override
	public String pack() {
		// The three checks give a named message instead of a plain null dereference further down;
		// the id must also be set, because it is written with toString().
		if(null == this.getReactionType()) { 
			throw new NullPointerException(
				"Reaction rule [" + this.getName() + 
				"] does not implement any reaction type!"
			);
		} else if(null == this.getLikelihoodModel()) {
			throw new NullPointerException(
				"Reaction rule [" + this.getName() + 
				"] has no likelihood model assigned!"
			);
		} else if(null == this.getLikelihoodCategory()) {
			throw new NullPointerException(
				"Reaction rule [" + this.getName() + 
				"] has no likelihood category assigned!"
			);
		}
		
		// Root element named by this class's alias, with id and name as attributes. The children
		// are comment, spec-ref, then one element per related entity id: type, model, category,
		// biotic, oxygen, compartments and species. expand() reads this layout back.
		Element root = new Element(
			ImportExportManager.getAlias(this.getClass())
		);
		root.addAttribute(new Attribute("id", this.id.toString()));
		root.addAttribute(new Attribute("name", this.name));
		
		Element elmn = new Element("comment");
		elmn.appendChild(this.comment);
		root.appendChild(elmn);
		
		elmn = new Element("spec-ref");
		elmn.appendChild(this.specRef);
		root.appendChild(elmn);
		
		elmn = new Element(
			ImportExportManager.getAlias(PersistentReactionType.class)
		);
		elmn.appendChild(this.reactionType.getId().toString());
		root.appendChild(elmn);

		elmn = new Element(
			ImportExportManager.getAlias(PersistentLikelihoodModel.class)
		);
		elmn.appendChild(this.likelihoodModel.getId().toString());
		root.appendChild(elmn);

		elmn = new Element(
			ImportExportManager.getAlias(PersistentLikelihoodCategory.class)
		);
		elmn.appendChild(this.likelihoodCategory.getId().toString());
		root.appendChild(elmn);

		// Read through the lazy getters, so a condition kind the rule never had packs as none.
		this.packConditions(root, this.getBioticConditions(), 
			ImportExportManager.getAlias(PersistentReactionBioticCondition.class));

		this.packConditions(root, this.getOxygenConditions(), 
			ImportExportManager.getAlias(PersistentReactionOxygenCondition.class));

		this.packConditions(root, this.getCompartments(), 
			ImportExportManager.getAlias(PersistentReactionCompartment.class));
		
		this.packConditions(root, this.getSpecies(), 
			ImportExportManager.getAlias(PersistentReactionSpecies.class));
		
		return new Document(root).toXML();
	}
	
	// Writes one element named alias for each condition, holding only its id; an empty collection
	// writes nothing.
	private void packConditions(
		Element root, 
		Collection<? extends AbstractRuleCondition> conds, 
		String alias) 
	{
		Element e;
		for(AbstractRuleCondition ao : conds) {
			e = new Element(alias);
			e.appendChild(ao.getId().toString());
			root.appendChild(e);
		}
	}

	// Creates a parser that does not resolve external entities; the other entities of this package
	// read their packed data with it too
	static Builder createParser() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// With both features off, the parser does not load external general or parameter
			// entities.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return new Builder(factory.newSAXParser().getXMLReader());
		}
		catch(ParserConfigurationException e) {
			// The checked setup exceptions are turned into RuntimeException so callers need not
			// handle them.
			throw new RuntimeException("Unable to create XML parser", e);
		}
		catch(SAXException e) {
			throw new RuntimeException("Unable to create XML parser", e);
		}
	}

	// Fills a new rule (one whose id is still null) from pack() output. The exported id is
	// returned rather than assigned, so the entity gets a fresh id on persist. Every aliased child
	// is collected as an id to be resolved by class; for example, two biotic-condition elements
	// holding 4 and 7 map that class to [4, 7].
	@Override
	public UnresolvedReferences expand(String xml) {
		if(null != this.getId()) {
			throw new IllegalStateException(
				"Can only apply expand() to a new instnace"
			);
		}
		
		Elements subs;
		Element tmp;
		UnresolvedReferences returnValue = new UnresolvedReferences();
		returnValue.references = 
			new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();
		
		Builder parser = createParser();
		try {
			Document doc = parser.build(new StringReader(xml));
			Element root = doc.getRootElement();
			// Only the local name is compared, so a namespace prefix on the root does not matter.
			if(!root.getLocalName().equals(ImportExportManager.getAlias(this.getClass()))) {
				throw new RuntimeException("Invalid document root: [" + root.toString() + "]");
			}
			
			// Get the id of the rule
			returnValue.id = Long.valueOf(root.getAttributeValue("id"));
			
			// Get the name of the rule
			this.setName(root.getAttributeValue("name"));

			subs = root.getChildElements();
			for(int x = 0; x < subs.size(); x++) {
				tmp = subs.get(x);
				String key = tmp.getLocalName();
				if(key.equals("comment")) { 
					this.setComment(tmp.getValue()); 
				}
				else if(key.equals("spec-ref")) { 
					this.setSpecRef(tmp.getValue()); 
				} else if(ImportExportManager.getClass(key) != null) {
					this.expandReferences(returnValue.references, key, Long.valueOf(tmp.getValue()));
				} 
				else {
					throw new RuntimeException("Invalid element [" + key + "]");
				}
			}
		}
		catch(ParsingException e) {
			this.log.error("Parsing exception", e);
			throw new RuntimeException("Unable to parse document", e);
		}
		catch (IOException e) {
			this.log.error("IO error reading document", e);
			throw new RuntimeException("Unable to read document", e);
		}
		// Rebuilt after parsing so the specification carries the imported specRef and name.
		this.spec = new ReactionSpecification(
			this.specRef, 
			this.name, 
			IMPL_ID, 
			IMPL_VENDOR
		);
		return returnValue;
	}

	// Appends the id to the list for the alias's class, creating the list on first use; duplicate
	// ids are kept. An unknown alias throws.
	private void expandReferences(
		Map<Class<? extends IExportableImportable>, Collection<Long>> refs, 
		String alias, 
		Long id
	) {
		Class<? extends IExportableImportable> cls = ImportExportManager.getClass(alias);
		if(null != cls) {
			Collection<Long> colId = refs.get(cls);
			if(null == colId) {
				colId = new Vector<Long>();
				refs.put(cls, colId);
			}
			colId.add(id);
			return;
		}
		throw new RuntimeException("Could not look up alias [" + alias + "]");
	}

	// Result of isApplicableTo(): the centre matches, it does not match in any structure, or it
	// matches but an exception applies.
	public enum Rule {
		APPLICABLE,
		SUBSTRUCTURE_DOES_NOT_MATCH,
		EXCEPTION_MATCH
	}
}
