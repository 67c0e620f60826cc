package com.talleto.rge;

import com.talleto.craft.CraftCommons;
import com.talleto.craft.dialogs.DBLoginDialog;
import com.talleto.craft.plugins.ICraftPlugin;
import com.talleto.craft.plugins.IStructurePreprocessor;
import com.talleto.interfaces.IEntity;
import com.talleto.interfaces.IReactorListener;
import com.talleto.properties.HashCode;
import com.talleto.rge.reactions.ReactionLikelihoodComparator;
import com.talleto.rge.reactions.persistence.PersistentDegradationPathway;
import com.talleto.rge.reactions.persistence.PersistentDegradationPathwayStep;
import com.talleto.rge.reactions.persistence.PersistentProduct;
import com.talleto.rge.reactions.persistence.PersistentReactionRule;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.AtomContainerSet;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectListener;
import org.openscience.cdk.interfaces.IAtomContainerSet;

/**
 * Represents the reactor capable of using the set of the reaction rules on the set of molecules
 * and simulate degradation pathways based on these rules and molecules.
 */
public class Reactor {

	private Logger log = Logger.getLogger(Reactor.class);
	private boolean stop = false;
	private boolean finished = false;
	private List<IAtomContainer>chemicals;
	private List<ICraftPlugin> preprocessors;
	private Collection<PersistentReactionRule>unsortedRules;
	private boolean autoComplete = false;
	private boolean preprocessProducts = true;
	private double minLLH;
	private int maxDepth = 1;
	private final Set<String>ignorables = new TreeSet<String>();
	private final Set<String>allProducts = new TreeSet<String>();
	private IReactorListener listener;
	private EntityManager entityManager;
	private Query productLookUp;
	private long serial;
	
	public Reactor(List<IAtomContainer>chemicals,
				   List<ICraftPlugin>preprocessors,
				   Collection<PersistentReactionRule>unsortedRules,
				   int depth,
				   double minLLH,
				   boolean autoComplete,
				   boolean preprocessProducts) {
		
		this.chemicals = chemicals;
		this.preprocessors = preprocessors;
		this.unsortedRules = unsortedRules;
		this.autoComplete = autoComplete;
		this.preprocessProducts = preprocessProducts;
		// Depth is capped at 5, so a request for 8 runs 5 levels. Zero or a negative value is
		// kept, and applyRules then applies no depth limit.
		this.maxDepth = (depth <= 5 ? depth : 5);
		this.minLLH = minLLH;
		entityManager = DBLoginDialog.initEntityManager();
		// This query is prepared once and reused by persist for every product lookup.
		productLookUp = entityManager.createNamedQuery("PersistentProduct.FIND_BY_HASHCODE");
		serial = 0;
	}
		
	/**
	 * Creates a reactor that takes over the settings and state of the given
	 * reactor and processes only the given molecule.
	 * 
	 * @param reactor the reactor to copy the settings from
	 * @param molecule the molecule to process
	 */
	public Reactor(Reactor reactor, IAtomContainer molecule) {
		
		this(new Vector<IAtomContainer>(), 
			 reactor.preprocessors,
			 reactor.unsortedRules,
			 reactor.maxDepth,
			 reactor.minLLH,
			 reactor.autoComplete,
			 reactor.preprocessProducts);
		
		listener = reactor.listener;
		entityManager = DBLoginDialog.initEntityManager();
		productLookUp = entityManager.createNamedQuery("PersistentProduct.FIND_BY_HASHCODE");
		allProducts.addAll(reactor.allProducts);
		ignorables.addAll(reactor.ignorables);
		chemicals.clear();
		chemicals.add(molecule);
		// The new reactor starts from the source's current serial, and the source's counter moves
		// on by one. A source at 7 gives the copy 7 and keeps 8 itself.
		serial = reactor.serial++;
	}
	
	/**
	 * Returns true if the reactor is in auto-complete mode.
	 */
	public final boolean getAutoComplete(){ return autoComplete; }
	
	/**
	 * Returns the maximal recursion depth for this Reactor.
	 */
	public final int getMaxDepth(){ return maxDepth; }

	/**
	 * Returns the minimal acceptable likelihood as it has been set at the time
	 * of the instantiation of this Reactor.
	 */
	public double getMinLLH() { return minLLH; }
	
	public final boolean getPreprocessIntermediates() {
		return preprocessProducts;
	}
	
	public List<PersistentDegradationPathway>start() {
		
		Date timeOfCompletion;
		Date started;
		finished = false;
		stop = false;
		
		started = new Date();
		logInfoMessage( "Started on " + started.toString() );
		
		preprocessMolecules();
		List<PersistentDegradationPathway>pathways = new Vector<PersistentDegradationPathway>();
		
		int moleculeCount = 1;
		int reactionCount = 0;
		// Cleared once per run, so a product expanded for one input molecule is not expanded again
		// for a later one.
		allProducts.clear();
		
		for( IAtomContainer molecule : chemicals ) {
			
			if( stop )
				break;
			
			logInfoMessage( "Processing molecule " + moleculeCount + ( null != molecule.getID() ? " <" + molecule.getID() + ">" : "" ) );
			
			PersistentDegradationPathway pathway = null;
			ignorables.clear();
			// Ignorable hash codes are reloaded for every input molecule and also marked as seen
			// in allProducts, so rules are never applied to those molecules.
			ignorables.addAll( entityManager.createNamedQuery( "PersistentIgnorableMolecule.LOAD_HASH_CODES" ).getResultList() );
			// Detaches everything loaded so far, which keeps the persistence context from growing
			// across input molecules.
			entityManager.clear();
			allProducts.addAll( ignorables );
			
			try {
				
				// Each input molecule starts at likelihood 1.0, with a new pathway and depth 0.
				pathway = applyRules( molecule, 1.0d, null, 0 );
				
			} catch ( CDKException e ) {
				
				log.error( "Could not generate products for a molecule, skipped", e );
			}
			
			// The pathway is null only when applyRules threw. Such molecules add no pathway and no
			// reaction count.
			if( null != pathway ) {
				
				persist( pathway );
				reactionCount += pathway.getSteps().size();
				pathways.add( pathway );		
			}
			
			moleculeCount++;
		}
				
		timeOfCompletion = new Date();
		logInfoMessage( "Reaction generation completed, " + timeOfCompletion.toString() );
		logInfoMessage( "Generated " + reactionCount + " reaction(s)" );
		finished = true;
		
		if( null != listener )
			listener.completed();
		
		return pathways;
	}
	
	public boolean isFinished() { return finished; }
	
	public void setListener( IReactorListener listener ) {
		
		this.listener = listener;
	}
	
	public void shouldStop( boolean state ) {
	
		stop = state;
	}
	
	private void logInfoMessage( String infoMessage ) {
		
		if( null != listener )
			listener.info( infoMessage );
		
		log.debug( infoMessage );
	}
	
	private void logVerboseMessage( String message ) {
		
		if( null != listener )
			listener.verbose( message );
		
		log.debug( message );
	}
	
	private void preprocessMolecules() {
		
		/* 
		 * While preprocessing molecules we may receive from plugins multiple molecules
		 * and each of these molecules should be added to the chemicals list. For this
		 * we create a temporary list of molecules. Once we're done with one molecule
		 * we add its preprocessed derivatives to that list. After all molecules from
		 * the 'chemicals' list are preprocessed, we re-initialize the 'chemicals'
		 * with 'preprocessedMolecules'. 
		 */
		List<IAtomContainer>preprocessedMolecules = new Vector<IAtomContainer>();
		
		for( IAtomContainer molecule : chemicals ) {
			
			if( stop )
				break;
			
			IAtomContainerSet moleculeSet = preprocessMolecule( molecule );
				
			Iterator<IAtomContainer>atomContainers = moleculeSet.atomContainers().iterator();
			
			while( atomContainers.hasNext() && !stop ) {
				
				IAtomContainer preprocessedMolecule = atomContainers.next();
				// Detaching the set's listener and turning notification off keeps later edits to
				// the molecule from reaching the temporary set.
				preprocessedMolecule.removeListener( (IChemObjectListener)moleculeSet );
				preprocessedMolecule.setNotification( false );
				preprocessedMolecules.add( preprocessedMolecule );
			}
		}
		
		// If stop was set part way through, chemicals keeps only the molecules preprocessed before
		// that point.
		chemicals.clear();	
		chemicals.addAll( preprocessedMolecules );
	}
	
	private IAtomContainerSet preprocessMolecule( IAtomContainer molecule ) {
		
		/* 
		 * While preprocessing molecules we may receive multiple molecules
		 * from a single plugin. For this we create a temporary
		 * MoleculeSet to hold all molecules received from plugins and then
		 * return this molecule set to the caller. 
		 */
		IAtomContainerSet moleculeSet = new AtomContainerSet();
		moleculeSet.setNotification( false );
		IAtomContainer preprocessedMolecule = CraftCommons.getInstance().preProcessMolecule( molecule );
		// The normalized input is always the first molecule in the set, and its hash code seeds
		// the duplicate check. If hashing it fails, a plugin result identical to the input is
		// still kept.
		moleculeSet.addAtomContainer( preprocessedMolecule );
		Vector<String>hashCodes = new Vector<String>();
		
		try { 
			hashCodes.add( HashCode.calculateForMolecule( preprocessedMolecule, true ) );
		} catch ( CDKException e ) {
			log.warn( "Could not compute the hash code for molecule, ignored", e );
		}
		
		for( ICraftPlugin plugin : preprocessors ) {
			
			if( stop ) 
				break;
			
			if( plugin instanceof IStructurePreprocessor ) {
				
				try {
					
					this.logInfoMessage( "Invoking " + plugin.getName() );
					IAtomContainerSet pluginReturn = ((IStructurePreprocessor)plugin).process( preprocessedMolecule );
					Iterator<IAtomContainer>atomContainers = pluginReturn.atomContainers().iterator();
					
					while( atomContainers.hasNext() ) {
						/*
						 * Normalize each molecule returned by the plugin before
						 * computing its hash code; only molecules with a new
						 * hash code are kept.
						 */
						IAtomContainer normalMolecule = CraftCommons.getInstance().preProcessMolecule( atomContainers.next() );
						// A CDKException here abandons the rest of this plugin's results, which is
						// handled by the catch below.
						String hashCode = HashCode.calculateForMolecule( normalMolecule, true );	
						
						if( !hashCodes.contains( hashCode ) ) {
							
							moleculeSet.addAtomContainer( normalMolecule );
							normalMolecule.removeListener( (IChemObjectListener)moleculeSet );
							hashCodes.add( hashCode );
						}
					}
					
					// The count covers the whole set so far, including the input and the results
					// of earlier plugins.
					this.logInfoMessage( plugin.getName() + " returned "
										+ moleculeSet.getAtomContainerCount()
										+ " molecule(s)" );
				} catch ( CDKException e ) {
										 
					log.error( "Could not preprocess molecule, ignored", e );
				}
			}
		}
		
		return moleculeSet;
	}
	
	/**
	 * The recursive method to apply the set rules to molecules and it's derivatives. This 
	 * operation will continue until one of the following stop conditions are met:
	 * <ul>
	 * <li>no more molecules could be generated</li>
	 * <li>the maximal recursion depth is higher than 0 and is reached 
	 * while iterating</li>
	 * <li>user requested to stop the reaction process while it was running</li>
	 * </ul>
	 * 
	 * @param molecule to apply rules to
	 * @param parentLLH the overall likelihood of the parent molecule
	 * @param pathway the pathway to extend, or null to start a new one
	 * @param depth the current recursion depth
	 * @throws CDKException
	 */
	private PersistentDegradationPathway applyRules( IAtomContainer molecule,
											 		 double parentLLH,
											 		 PersistentDegradationPathway pathway,
											 		 long depth )
	throws CDKException {
		
		PersistentDegradationPathway returnPathway = null == pathway 
														? new PersistentDegradationPathway()
														: pathway;
																								
		// The check runs before the increment. With maxDepth 3, calls entered at depth 0, 1 and 2
		// record steps at depths 1, 2 and 3, and a call entered at depth 3 returns at once.
		if( ( maxDepth > 0 ) && ( depth >= maxDepth ) ) {
			
			this.logVerboseMessage( "Maximal recursion depths reached, returning" );
			return returnPathway;
		}
		
		depth ++;
		
		// This is a local copy, so hash codes added for products at this level are passed to the
		// rules here but never reach this.ignorables.
		Set<String>ignorables = new TreeSet<String>();
		ignorables.addAll( this.ignorables );
		List<PersistentProduct>products = null;
		int previousProductCount;
		int newProductCount = 0;
		
		entityManager.getTransaction().begin();
		
		if( null == pathway ) {
				
			returnPathway.setTimestamp( new Date() );
			returnPathway.setComment( "Simulation performed on " + returnPathway.getTimestamp().toString() );
			// The name is built from getId(), so it is set only after persist and then merged.
			entityManager.persist( returnPathway );
			returnPathway.setName( "Degradation pathway " + returnPathway.getId() );
			entityManager.merge( returnPathway );
		} else {
			
			entityManager.merge( returnPathway );
		}
		
		entityManager.getTransaction().commit();

		this.logVerboseMessage( "Entering level " + depth );
		List<PersistentReactionRule>sortedRules = sortRules( molecule );
		
		// The full rule pass repeats until a pass ends with the same product count as the one
		// before. previousProductCount holds the size of the last rule's product list from the
		// earlier pass.
		while( !stop ) {
		
			previousProductCount = ( null != products ) ? products.size() : 0; 
		
			for( PersistentReactionRule rule : sortedRules ) {
			
				if( stop )
					break;
				
				/*
				 * An intermediate product might not match this rule,
				 * in which case the rule is skipped.
				 */
				PersistentReactionRule.Rule applicability = rule.isApplicableTo( molecule );
				
				if( applicability != PersistentReactionRule.Rule.APPLICABLE ) {
					
					log.debug( "Not applicable: rule " + rule.getName()
							+ ( ( applicability == PersistentReactionRule.Rule.SUBSTRUCTURE_DOES_NOT_MATCH ) 
									? " reaction type does not match" : " structure exception match" ) );
					continue;
				}
				
				// sortRules clears the persistence context, so the rules in sortedRules are
				// detached. Each one is looked up again here before it is used or linked to a
				// step.
				PersistentReactionRule aRule = entityManager.find( PersistentReactionRule.class, rule.getId() );
			
				double overallLLH;
				
				// A NaN minLLH turns likelihood pruning off, and overallLLH is then never
				// computed. For example, a parent at 0.5 and a rule estimate of 0.4 give 0.2,
				// which is skipped when minLLH is 0.3.
				if( !Double.isNaN( minLLH )
					&& ( ( overallLLH = parentLLH * aRule.getEstimatedLikelihood( molecule ) ) < minLLH ) ) {
					
					this.logVerboseMessage( "Skipped rule " + aRule.getName() + " <" + aRule.getReactionType().getName() + ">: "
							+ "products will have too low likelihood: " + String.format( "%4.2f", overallLLH ) );
					continue;
				}

				logInfoMessage( "Applying " + aRule.getName() + " <" + aRule.getReactionType().getName() + ">" );
	
				products = aRule.apply( molecule, ignorables );
				
				PersistentProduct parentProduct = new PersistentProduct();
				parentProduct.setMolecule( molecule );
				parentProduct.setHashCode( HashCode.calculateForMolecule( molecule, true ) );
				// Parent products are stored once per hash code. A molecule that was seen before
				// maps to its stored product.
				parentProduct = (PersistentProduct)persist( parentProduct );
			
				if( null == returnPathway.getParent() ) {
					
					/* 
					 * If this is the very first iteration for the pathway
					 * then we set the parent of the pathway to the 
					 * current parent product.
					 */
					returnPathway.setParent( parentProduct );
					parentProduct.setOverallLLH( parentLLH );
					entityManager.merge( returnPathway );
				}
				
				// Continue rather than break, because the check at the top of the loop ends the
				// pass.
				if( stop )
					continue;
				
				/* 
				 * Auto-complete feature: when the rule matches the molecule more
				 * than once, the same rule is applied again to each of the
				 * products until no new products appear.
				 */
				if( autoComplete
							&& ( aRule.getMatchesCount( molecule ) > 1 ) ) {
				
					logInfoMessage( "Auto-completing " + aRule.getName() );
					newProductCount = 0;
					List<PersistentProduct>auxiliary = new Vector<PersistentProduct>();
					
					// Each pass applies the same rule to every current product. The loop ends once
					// a pass adds nothing new to products, judged by PersistentProduct equality.
					while( !stop ) {
						
						newProductCount = products.size();
						
						for( PersistentProduct product : products ) {
							
							if( stop)
								break;
							
							AtomContainer m = product.getMolecule();
							
							if( preprocessProducts ) {
								/* Re-process each newly generated molecule */
								Iterator<IAtomContainer>atomContainers = preprocessMolecule( m ).atomContainers().iterator();
															
								while( atomContainers.hasNext() && !stop ) {
									
									auxiliary.addAll( aRule.apply( atomContainers.next(), ignorables ) );
								}
							}
							else
								auxiliary.addAll( aRule.apply( CraftCommons.getInstance().preProcessMolecule( m ), 
															  ignorables ) );
						}
						
						for( PersistentProduct p : auxiliary )
							if( !products.contains( p ) )
								products.add( p );
						
						if( stop
								|| (	auxiliary.size() <= 0
										|| products.size() == newProductCount ) )
							break;
					}
				}
				
				if( stop )
					continue;
				
				if( products.size() == 0 )
					logVerboseMessage( "No new products generated" );
				else
					logInfoMessage( "Generated " + products.size() + " new product(s)" );
															
				for( PersistentProduct product : products ) {
					
					product = (PersistentProduct)persist( product );
					// Likelihood multiplies down the pathway: a parent at 0.8 and a rule estimate
					// of 0.5 give 0.4. That 0.4 becomes the parentLLH of the recursive call for
					// this product.
					product.setOverallLLH( parentLLH * aRule.getEstimatedLikelihood( product.getMolecule() ) );
					
					PersistentDegradationPathwayStep step = new PersistentDegradationPathwayStep();
					step.setPathway( returnPathway );
					step.setParent( parentProduct );
					step.setDepth( depth );
					step.setProduct( product );
					step.setRule( aRule );
					step.setLikelihood( aRule.getEstimatedLikelihood( product.getMolecule() ) );
					// The serial runs across all recursion levels, so steps are numbered in the
					// order they are created.
					step.setSerialNumber( serial++ );
					returnPathway.addStep( step );
					
					/*
					 * Add hash code of each product to ignorables to avoid
					 * generating the same product twice
					 */
					ignorables.add( product.getHashCode() );
					
					step = (PersistentDegradationPathwayStep)persist( step );
				
					/* 
					 * Apply rules to the product unless it was previously seen.
					 */
					if( !allProducts.contains( product.getHashCode() ) ) {
						
						allProducts.add( product.getHashCode() );
						
						if( preprocessProducts ) {
							/* Re-process each newly generated molecule */
							Iterator<IAtomContainer>atomContainers = preprocessMolecule( product.getMolecule() ).atomContainers().iterator();
														
							while( atomContainers.hasNext() && !stop ) {
								
								// The same pathway object is passed down and handed back, so
								// deeper steps are added to this pathway.
								returnPathway = applyRules( atomContainers.next(), product.getOverallLLH(), returnPathway, depth );
							}
						} else
							returnPathway = applyRules( CraftCommons.getInstance().preProcessMolecule( product.getMolecule() ), product.getOverallLLH(), returnPathway, depth );
					} else {
						
						this.logVerboseMessage( "Product has been already processed" );
					}
				}
			}
			
			// The loop also ends when the last rule in the pass produced nothing, even if earlier
			// rules did.
			if( null == products || products.size() == 0 || previousProductCount == products.size() ) {
				
				logInfoMessage( "No more new products could be generated" );
				break;
			}
		}

		this.logVerboseMessage( "Leaving level " + depth );
		depth --;
		// Detaches entities loaded at this level before returning to the caller.
		entityManager.clear();

		return returnPathway;
	}
	
	/**
	 * Products are matched by hash code and other entities by id. Any lookup exception, including
	 * no row, counts as not found and leads to a persist. When a stored row exists, that instance
	 * is returned in place of the argument, and the argument's own field values are not merged.
	 */
	private IEntity persist( IEntity entity ) {
	
		if( !entityManager.getTransaction().isActive() )
			entityManager.getTransaction().begin();
		
		IEntity e = null;
		
		try {
			
			if( entity instanceof PersistentProduct )
				e = (IEntity)productLookUp.setParameter( "hashCode", ( (PersistentProduct)entity ).getHashCode() )
				   						  .getSingleResult();
			else
				e = entityManager.find( entity.getClass(), entity.getId() );
		} catch( Exception exception ) { 
			
			log.debug( "Entity not found, saving [" + entity.getClass().getSimpleName()
							+ " <" + ( ( null != entity ) ? entity.getId() : "empty" ) + ">]" ); 
		}
		
		try {
			
			if( null != e ) {
				
				entity = e;	
				entityManager.merge( entity );
			} else
				entityManager.persist( entity );
				
			// Each call commits its own transaction. On failure it rolls back and still returns
			// the entity.
			entityManager.getTransaction().commit();
		} catch( Exception exception ) {
			
			log.error( "Error trying to store the entity "
					+ entity.getClass().getSimpleName()
					+ "<" + ((null != entity) ? entity.getId() : "null" )
					+ ">", exception );

			try {
				entityManager.getTransaction().rollback();
			} catch( Exception ex ) {
				log.error( "Rollback error", ex );
			}
		}
		
		return entity;
	}
	
	private List<PersistentReactionRule>sortRules( IAtomContainer molecule ) {
		
		List<PersistentReactionRule>rules = new Vector<PersistentReactionRule>();
		
		for( PersistentReactionRule r : unsortedRules )
			rules.add( entityManager.find( PersistentReactionRule.class, r.getId() ) );
		
		Collections.sort( rules, new ReactionLikelihoodComparator( molecule ) );
		entityManager.clear();

		return rules;
	}
}
