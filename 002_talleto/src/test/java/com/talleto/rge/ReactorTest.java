/*
 * Runs the Reactor on ethyl 3-chloropropanoate with a hydrolysis rule and a dehalogenation rule
 * built by PersistentReactionRuleTest helpers. It reads the stored pathway back through a new
 * EntityManager and compares its steps as strings of parent hash, product hash, rule name and
 * depth.
 */
package com.talleto.rge;

import static com.talleto.rge.reactions.persistence.PersistentReactionRuleTest.*;
import static org.junit.Assert.assertEquals;

import com.talleto.craft.dialogs.DBLoginDialog;
import com.talleto.craft.plugins.ICraftPlugin;
import com.talleto.interfaces.IReactorListener;
import com.talleto.properties.HashCode;
import com.talleto.rge.reactions.persistence.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;

/** Degradation pathways of ethyl 3-chloropropanoate under ester hydrolysis and dehalogenation. */
public class ReactorTest {

	/**
	 * Hashes with hydrogens added, the same call whose result the stored hash codes are compared
	 * against.
	 */
	private static String hash(String smiles) throws Exception {
		return HashCode.calculateForMolecule(mol(smiles), true);
	}

	private static String step(String parent, String product, String rule, long depth) throws Exception {
		return hash(parent) + " " + hash(product) + " " + rule + " " + depth;
	}

	/** Runs the reactor at depth 2 and gives the stored steps as "parent product rule depth". */
	private static Set<String> run(double minLLH, final List<String> messages) throws Exception {
		// new rules, model and pathway each run; products already stored are reused by hash
		EntityManager em = DBLoginDialog.initEntityManager();
		PersistentLikelihoodModel model = ranks();
		List<PersistentReactionRule> rules = Arrays.asList(rule("Dehalogenation", dehalogenation(), model, 2),
				rule("Hydrolysis", esterHydrolysis(), model, 3));
		// The model, its categories and each rule's reaction type are persisted ahead of the rules
		// that refer to them, in one transaction.
		em.getTransaction().begin();
		em.persist(model);
		for (PersistentLikelihoodCategory c : model.getCategories())
			em.persist(c);
		for (PersistentReactionRule r : rules) {
			em.persist(r.getReactionType());
			em.persist(r);
		}
		em.getTransaction().commit();

		List<IAtomContainer> chemicals = new Vector<IAtomContainer>();
		chemicals.add(mol("CCOC(=O)CCCl"));
		// Depth 2 limits the tree to two levels of steps.
		Reactor reactor = new Reactor(chemicals, new ArrayList<ICraftPlugin>(), rules, 2, minLLH, false, true);
		reactor.setListener(new IReactorListener() {
			public void info(String entry) { messages.add("info"); }
			public void verbose(String entry) { messages.add("verbose"); }
			public void completed() { messages.add("completed"); }
		});
		List<PersistentDegradationPathway> pathways = reactor.start();
		// One starting chemical should yield one pathway.
		assertEquals(1, pathways.size());

		// A fresh EntityManager reads the pathway from the database, not from objects the reactor
		// still holds.
		em = DBLoginDialog.initEntityManager();
		PersistentDegradationPathway stored = em.find(PersistentDegradationPathway.class, pathways.get(0).getId());
		assertEquals(hash("CCOC(=O)CCCl"), stored.getParent().getHashCode());
		Set<String> steps = new HashSet<String>();
		for (PersistentDegradationPathwayStep s : stored.getSteps())
			steps.add(s.getParent().getHashCode() + " " + s.getProduct().getHashCode() + " " + s.getRule().getName()
					+ " " + s.getDepth());
		em.close();
		return steps;
	}

	@Test
	public void depthTwoPathwayIsStored() throws Exception {
		List<String> messages = new ArrayList<String>();
		Set<String> expected = new HashSet<String>(Arrays.asList(
				step("CCOC(=O)CCCl", "OC(=O)CCCl", "Hydrolysis", 1),
				step("CCOC(=O)CCCl", "CCO", "Hydrolysis", 1),
				step("CCOC(=O)CCCl", "CCOC(=O)CC", "Dehalogenation", 1),
				step("OC(=O)CCCl", "OC(=O)CC", "Dehalogenation", 2),
				// ethyl propanoate's products were seen before: stored, not expanded
				step("CCOC(=O)CC", "OC(=O)CC", "Hydrolysis", 2),
				step("CCOC(=O)CC", "CCO", "Hydrolysis", 2)));
		// With NaN as the minimum likelihood, all six steps are expected, so nothing is pruned.
		assertEquals(expected, run(Double.NaN, messages));
		// The listener must have received info and verbose messages, and completed must come last.
		assertEquals("completed", messages.get(messages.size() - 1));
		assertEquals(true, messages.contains("info") && messages.contains("verbose"));
	}

	@Test
	public void reactorForOneMoleculeLeavesTheSourceItsMolecules() throws Exception {
		List<IAtomContainer> chemicals = new Vector<IAtomContainer>();
		IAtomContainer ester = mol("CCOC(=O)CCCl");
		chemicals.add(ester);
		Reactor reactor = new Reactor(chemicals, new ArrayList<ICraftPlugin>(), new ArrayList<PersistentReactionRule>(), 2,
				Double.NaN, false, true);
		// Only the constructor's side effect is checked: the source's chemical list still holds
		// just the ester.
		new Reactor(reactor, mol("CCO"));
		assertEquals(Arrays.asList(ester), chemicals);
	}

	@Test
	public void minimumLikelihoodPrunesTheTree() throws Exception {
		// hydrolysis 5/6, dehalogenation 1/2: 0.6 keeps hydrolysis at the first level only
		Set<String> expected = new HashSet<String>(Arrays.asList(
				step("CCOC(=O)CCCl", "OC(=O)CCCl", "Hydrolysis", 1),
				step("CCOC(=O)CCCl", "CCO", "Hydrolysis", 1)));
		// Dehalogenation, at 1/2, is below 0.6, so its step and everything under it are gone.
		assertEquals(expected, run(0.6, new ArrayList<String>()));
	}
}
