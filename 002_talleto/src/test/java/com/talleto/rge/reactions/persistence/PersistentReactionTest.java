/*
 * Checks how PersistentReaction carries a CDK IReaction. One test stores a reaction through JPA in
 * an emptied database and reads it back through a new EntityManager. The other works in memory and
 * covers stoichiometric multipliers, serialization, pack and expand, and a type holding two new
 * reactions. Molecules are compared as sorted lists of unique SMILES, so container order and atom
 * numbering do not affect the checks.
 */
package com.talleto.rge.reactions.persistence;

import static org.junit.Assert.assertEquals;

import com.talleto.craft.dialogs.DBLoginDialog;
import com.talleto.rge.reactions.transfer.ImportExportManagerTest;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.Test;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;

public class PersistentReactionTest {

	/**
	 * SmiFlavor.Unique gives canonical SMILES, so the same molecule always yields the same string;
	 * sorting removes any dependence on container order.
	 */
	private static List<String> smiles(Iterable<IAtomContainer> molecules) throws Exception {
		List<String> smiles = new ArrayList<String>();
		for (IAtomContainer m : molecules)
			smiles.add(new SmilesGenerator(SmiFlavor.Unique).create(m));
		Collections.sort(smiles);
		return smiles;
	}

	/**
	 * Expected molecules go through the same parse and canonicalization as the read ones, so both
	 * lists use one SMILES form.
	 */
	private static List<String> smiles(String... input) throws Exception {
		List<IAtomContainer> molecules = new ArrayList<IAtomContainer>();
		for (String s : input)
			molecules.add(new SmilesParser(DefaultChemObjectBuilder.getInstance()).parseSmiles(s));
		return smiles(molecules);
	}

	@Test
	public void storedReactionReadsBackWithItsReactantsAgentsAndProducts() throws Exception {
		EntityManager em = DBLoginDialog.initEntityManager();
		// The database is emptied first, so only this test's rows exist when the reaction is found
		// again.
		ImportExportManagerTest.emptyDatabase(em);
		SmilesParser sp = new SmilesParser(DefaultChemObjectBuilder.getInstance());
		IReaction cdkReaction = DefaultChemObjectBuilder.getInstance().newReaction();
		// one container with two fragments gives two reactant components
		cdkReaction.addReactant(sp.parseSmiles("CCOC(C)=O.O"));
		cdkReaction.addAgent(sp.parseSmiles("OS(O)(=O)=O"));
		cdkReaction.addProduct(sp.parseSmiles("CC(O)=O"));
		cdkReaction.addProduct(sp.parseSmiles("CCO"));

		PersistentReaction reaction = new PersistentReaction();
		reaction.setCDKReaction(cdkReaction);
		em.getTransaction().begin();
		// Persisting goes in this order within one transaction: the component molecules, then the
		// reaction, then the components that link the two.
		for (PersistentReactionComponent c : reaction.getReactionComponents())
			em.persist(c.getMolecule());
		em.persist(reaction);
		for (PersistentReactionComponent c : reaction.getReactionComponents())
			em.persist(c);
		em.getTransaction().commit();
		em.close();

		// A new EntityManager has an empty persistence context, so find reads the reaction from
		// the database rather than returning the object persisted above.
		em = DBLoginDialog.initEntityManager();
		IReaction read = em.find(PersistentReaction.class, reaction.getId()).getCDKReaction();
		// The two-fragment reactant container must come back as two separate reactants.
		assertEquals(smiles("CCOC(C)=O", "O"), smiles(read.getReactants().atomContainers()));
		assertEquals(smiles("OS(O)(=O)=O"), smiles(read.getAgents().atomContainers()));
		assertEquals(smiles("CC(O)=O", "CCO"), smiles(read.getProducts().atomContainers()));
	}

	@Test
	public void newReactionKeepsCoefficientsPacksAndSerializes() throws Exception {
		SmilesParser sp = new SmilesParser(DefaultChemObjectBuilder.getInstance());
		IReaction combustion = DefaultChemObjectBuilder.getInstance().newReaction();
		combustion.addReactant(sp.parseSmiles("C"));
		combustion.addReactant(sp.parseSmiles("O=O"), 2.0);
		combustion.addProduct(sp.parseSmiles("O=C=O"));
		combustion.addProduct(sp.parseSmiles("O"), 2.0);
		PersistentReaction reaction = new PersistentReaction(7L);
		reaction.setCDKReaction(combustion);
		IReaction read = reaction.getCDKReaction();
		// Reactants and products added without a coefficient read back with the multiplier 1.0.
		assertEquals("1.0 2.0 1.0 2.0", read.getReactants().getMultiplier(0) + " " + read.getReactants().getMultiplier(1) + " "
				+ read.getProducts().getMultiplier(0) + " " + read.getProducts().getMultiplier(1));
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(reaction);
		// one without type or components packs; two new ones are two reactions
		assertEquals(Long.valueOf(8L), new PersistentReaction().expand(new PersistentReaction(8L).pack()).id);
		PersistentReactionType type = new PersistentReactionType();
		// Two reactions without ids must both stay in the type, giving a size of 2.
		type.addReaction(new PersistentReaction());
		type.addReaction(new PersistentReaction());
		assertEquals(2, type.getReactions().size());
	}
}
