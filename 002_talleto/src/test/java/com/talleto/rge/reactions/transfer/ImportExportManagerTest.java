/*
 * Runs an end-to-end export and import of the knowledge base against the database opened by
 * DBLoginDialog. The test empties the craft tables and persists one linked set of a likelihood
 * model, conditions, a reference, an ignorable molecule, a reaction, its type and a rule. It then
 * exports with ImportExportManager.dumpDatabase, empties the tables again, and imports with
 * ImportExportManager.main. A daemon thread answers the Swing dialogs in the meantime: it picks
 * the export file in the chooser and records any message. The test then checks the entity counts,
 * the set of molecule hashes and every link of the rule and the reaction.
 */
package com.talleto.rge.reactions.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talleto.craft.dialogs.DBLoginDialog;
import com.talleto.rge.reactions.persistence.*;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openscience.cdk.AtomContainerSet;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.smiles.SmilesParser;

/** Fills the knowledge base, exports it through the file chooser, empties it and imports it back. */
public class ImportExportManagerTest {

	/**
	 * The JUnit rule creates a fresh folder for each test and deletes it afterwards, so the export
	 * file never outlives the run.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Deletes every row of the craft_* tables (the id counters stay). */
	public static void emptyDatabase(EntityManager em) {
		em.getTransaction().begin();
		// Foreign key checks are switched off so that rows can be deleted table by table in any
		// order; they are switched on again before the commit.
		em.createNativeQuery("set foreign_key_checks=0").executeUpdate();
		// The query lists tables of the current schema (database()) whose names start with
		// "craft", leaving out craft_id.
		for (Object table : em.createNativeQuery("select table_name from information_schema.tables"
				+ " where table_schema=database() and table_name like 'craft%' and table_name<>'craft_id'").getResultList())
			em.createNativeQuery("delete from " + table).executeUpdate();
		em.createNativeQuery("set foreign_key_checks=1").executeUpdate();
		em.getTransaction().commit();
		// Clearing detaches every managed entity, so later queries on this EntityManager do not
		// return objects from before the delete.
		em.clear();
	}

	/** Answers the program's dialogs as a user would: approves the file in a chooser, confirms messages. */
	private static Thread answerDialogs(final File file, final List<String> messages) {
		Thread t = new Thread() {
			public void run() {
				// A dialog enters this set on first sight, before its content is checked, so each
				// dialog window is handled at most once, even if it was empty then.
				Set<Window> answered = new HashSet<Window>();
				while (!isInterrupted()) {
					for (Window w : Window.getWindows()) {
						if (!(w instanceof JDialog) || !w.isShowing() || !answered.add(w)
								|| ((JDialog) w).getContentPane().getComponentCount() == 0)
							continue;
						// Only the first component of the content pane decides how the dialog is
						// answered.
						final Component c = ((JDialog) w).getContentPane().getComponent(0);
						if (c instanceof JOptionPane)
							messages.add(String.valueOf(((JOptionPane) c).getMessage()));
						// The chooser and option pane are changed on the event dispatch thread,
						// because Swing components are not meant to be used from other threads.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (c instanceof JFileChooser) {
									((JFileChooser) c).setSelectedFile(file);
									((JFileChooser) c).approveSelection();
								} else if (c instanceof JOptionPane) {
									((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
								}
							}
						});
					}
					try {
						// The thread polls every 200 ms; an interrupt during the sleep ends it,
						// and one between sleeps is seen by the loop condition.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// As a daemon the thread cannot keep the JVM alive if it is never interrupted.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/**
	 * Ignorable molecules are stored with the prefix "ignorable ", so their hashes stay apart from
	 * those of ordinary molecules in the set.
	 */
	private static Set<String> hashes(EntityManager em) {
		Set<String> hashes = new HashSet<String>();
		for (Object m : em.createNamedQuery(PersistentMolecule.LOAD_ALL).getResultList())
			hashes.add(((PersistentMolecule) m).getHashCode());
		for (Object m : em.createNamedQuery("PersistentIgnorableMolecule.LOAD_ALL").getResultList())
			hashes.add("ignorable " + ((PersistentIgnorableMolecule) m).getHashCode());
		return hashes;
	}

	/**
	 * The whole round trip must finish within 300000 ms, that is five minutes.
	 */
	@Test(timeout = 300000)
	public void knowledgeBaseSurvivesExportAndImport() throws Exception {
		EntityManager em = DBLoginDialog.initEntityManager();
		emptyDatabase(em);
		SmilesParser sp = new SmilesParser(DefaultChemObjectBuilder.getInstance());

		PersistentLikelihoodModel model = new PersistentLikelihoodModel();
		PersistentLikelihoodCategory category = new PersistentLikelihoodCategory();
		category.setName("likely");
		category.setValue("2");
		category.setLlhModel(model);
		model.addCategory(category);
		PersistentReactionBioticCondition biotic = new PersistentReactionBioticCondition();
		biotic.setName("aerobic bacteria");
		PersistentReactionOxygenCondition oxygen = new PersistentReactionOxygenCondition();
		oxygen.setName("aerobic");
		PersistentReactionCompartment compartment = new PersistentReactionCompartment();
		compartment.setName("soil");
		PersistentReactionSpecies species = new PersistentReactionSpecies();
		species.setName("rat");
		PersistentLiteratureReference reference = new PersistentLiteratureReference();
		reference.setReference("J. Esters 1, 1");
		// A null publication year is stored on purpose; the reference read back after import must
		// still have null.
		reference.setYearPub(null);

		PersistentReaction reaction = new PersistentReaction();
		IReaction cdkReaction = DefaultChemObjectBuilder.getInstance().newReaction();
		cdkReaction.addReactant(sp.parseSmiles("CCOC(C)=O"));
		// The product container holds two fragments, acid and ethanol, which the counts below
		// expect as two components.
		cdkReaction.addProduct(sp.parseSmiles("CC(=O)O.CCO"));
		reaction.setCDKReaction(cdkReaction);
		reaction.addLitReference(reference);

		PersistentReactionType type = new PersistentReactionType();
		type.setName("ester hydrolysis");
		IAtomContainerSet structure = new AtomContainerSet();
		// CC(=O)OC has five heavy atoms, the count checked on the imported type's reaction centre.
		structure.addAtomContainer(sp.parseSmiles("CC(=O)OC"));
		type.setStructure(structure);
		// The type-reaction and type-rule links are set from both sides.
		type.addReaction(reaction);
		reaction.addReactionType(type);

		PersistentReactionRule rule = new PersistentReactionRule();
		rule.setReactionType(type);
		type.addReactionRule(rule);
		rule.setLikelihoodModel(model);
		rule.setLikelihoodCategory(category);
		rule.addBioticCondition(biotic);
		rule.addOxygenCondition(oxygen);
		rule.addCompartment(compartment);
		rule.addSpecies(species);

		PersistentIgnorableMolecule ignorable = new PersistentIgnorableMolecule();
		ignorable.setName("water");
		ignorable.setMolecule(sp.parseSmiles("O"));

		em.getTransaction().begin();
		// The independent entities are persisted first, then the molecules, the reaction and its
		// components, and last the type and the rule that refer to them.
		for (Object o : Arrays.asList(model, category, biotic, oxygen, compartment, species, reference, ignorable))
			em.persist(o);
		for (PersistentReactionComponent c : reaction.getReactionComponents())
			em.persist(c.getMolecule());
		em.persist(reaction);
		for (PersistentReactionComponent c : reaction.getReactionComponents())
			em.persist(c);
		em.persist(type);
		em.persist(rule);
		em.getTransaction().commit();
		em.clear();
		Set<String> hashes = hashes(em);
		// Four hashes are expected: ester, acid and ethanol, plus the prefixed water of the
		// ignorable molecule; the set's text is the failure message.
		assertEquals(hashes.toString(), 4, hashes.size());

		File jex = new File(folder.getRoot(), "knowledge.jex");
		List<String> messages = new Vector<String>();
		// The helper thread starts before the export, so it is already polling when the file
		// chooser opens and can answer it with jex.
		Thread user = answerDialogs(jex, messages);
		assertTrue(ImportExportManager.dumpDatabase(null));
		emptyDatabase(em);
		// The named COUNT queries return a Long, hence 0L.
		assertEquals(0L, em.createNamedQuery(PersistentReactionRule.COUNT).getSingleResult());

		ImportExportManager.main(new String[] { jex.getPath() });
		user.interrupt();
		// An empty list means no JOptionPane appeared during export or import.
		assertEquals("[]", messages.toString());

		// A new EntityManager makes the counts and loads below come from what the import wrote to
		// the database.
		em = DBLoginDialog.initEntityManager();
		String[] counted = { "PersistentReactionType", "PersistentReactionRule", "PersistentReaction", "PersistentLikelihoodModel",
				"PersistentLikelihoodCategory", "PersistentReactionBioticCondition", "PersistentReactionOxygenCondition",
				"PersistentReactionCompartment", "PersistentReactionSpecies", "PersistentIgnorableMolecule", "PersistentLiteratureReference" };
		// Each entity has a named query "<Entity>.COUNT", and each must report exactly one row, so
		// the import must not duplicate anything.
		for (String entity : counted)
			assertEquals(entity, 1L, em.createNamedQuery(entity + ".COUNT").getSingleResult());
		// Three molecules and three components are expected: one reactant and the two product
		// fragments.
		assertEquals(3L, em.createNamedQuery(PersistentMolecule.COUNT).getSingleResult());
		assertEquals(3L, em.createNamedQuery("PersistentReactionComponent.COUNT").getSingleResult());
		assertEquals(hashes, hashes(em));

		// getSingleResult throws if there is not exactly one rule.
		rule = (PersistentReactionRule) em.createNamedQuery(PersistentReactionRule.LOAD_ALL).getSingleResult();
		type = rule.getReactionType();
		assertEquals("ester hydrolysis", type.getName());
		assertEquals(1, type.getReactionRules().size());
		assertEquals(5, type.getReactionCenterSubstructure().getAtomCount());
		assertEquals("likely", rule.getLikelihoodCategory().getName());
		// The category's model must be the rule's own model, so the link between them is rebuilt
		// on import.
		assertEquals(rule.getLikelihoodModel(), rule.getLikelihoodCategory().getLlhModel());
		assertEquals(1, rule.getLikelihoodModel().getCategories().size());
		assertEquals("aerobic bacteria", rule.getBioticConditions().iterator().next().getName());
		assertEquals("aerobic", rule.getOxygenConditions().iterator().next().getName());
		assertEquals("soil", rule.getCompartments().iterator().next().getName());
		assertEquals("rat", rule.getSpecies().iterator().next().getName());

		reaction = type.getReactions().iterator().next();
		assertEquals(type, reaction.getReactionTypes().iterator().next());
		assertNull(reaction.getLitReferences().iterator().next().getYearPub());
		assertEquals(3, reaction.getReactionComponents().size());
		// Every component must point back to this reaction, and its molecule hash must be one of
		// those taken before the export.
		for (PersistentReactionComponent c : reaction.getReactionComponents()) {
			assertEquals(reaction, c.getReaction());
			assertTrue(hashes.contains(c.getMolecule().getHashCode()));
		}
	}
}
