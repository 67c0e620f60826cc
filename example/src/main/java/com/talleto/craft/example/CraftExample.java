/*
 * Runs one degradation prediction end to end with Swing dialogs. It logs in to the database unless
 * the saved configuration exists, then loads every reaction rule and lets the user tick them in a
 * tree grouped by reaction type. After the user picks molecules from the input file in a preview,
 * it hands those molecules, every preprocessor plug-in the loader lists, the ticked rules and the
 * depth to the Reactor. The returned pathways become one reaction per step in an RD file and a
 * table of products. Cancelling a dialog or any exception ends the process with exit code 1, and a
 * full run ends with 0.
 */
package com.talleto.craft.example;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.swing.JOptionPane;

import org.openscience.cdk.AtomContainerSet;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IReactionSet;

import com.talleto.craft.CraftRDFWriter;
import com.talleto.craft.controls.StructureListModel;
import com.talleto.craft.controls.StructureTablePanel;
import com.talleto.craft.controls.treeselector.TreeSelector;
import com.talleto.craft.dialogs.DBLoginDialog;
import com.talleto.craft.dialogs.PreviewInputFileDialog;
import com.talleto.craft.introspection.PluginDescription;
import com.talleto.craft.introspection.PluginLoader;
import com.talleto.craft.plugins.ICraftPlugin;
import com.talleto.craft.plugins.IStructurePreprocessor;
import com.talleto.interfaces.IReactorListener;
import com.talleto.rge.Reactor;
import com.talleto.rge.reactions.persistence.PersistentDegradationPathway;
import com.talleto.rge.reactions.persistence.PersistentDegradationPathwayStep;
import com.talleto.rge.reactions.persistence.PersistentReactionRule;

/**
 * One caller of the CRAFT library: logs in, lets the user tick reaction rules, reads the input
 * molecules, runs the Reactor and shows and writes the pathways.
 * <p>
 * Usage: CraftExample input-file [depth] [output.rdf]
 */
public class CraftExample {

	public static void main(String[] args) {
		try {
			run(args);
		} catch (Exception e) {
			// nothing ends the event thread after an error, so the program ends here
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void run(String[] args) throws Exception {
		// args[0] is required; without it the index error reaches main and exits with 1, and a
		// non-numeric depth fails the same way. The depth defaults to 2 and the output file to
		// pathways.rdf.
		File input = new File(args[0]);
		int depth = args.length > 1 ? Integer.parseInt(args[1]) : 2;
		File output = new File(args.length > 2 ? args[2] : "pathways.rdf");

		// 1. log in, or take the saved login of ~/craft.ini
		if (!new File(DBLoginDialog.CRAFT_CONFIG).exists()) {
			DBLoginDialog login = new DBLoginDialog(null, true);
			login.setVisible(true);
			if (login.isCancelled()) {
				System.exit(1);
			}
		}
		EntityManager entityManager = DBLoginDialog.initEntityManager();

		// 2. the rules, grouped by reaction type, ticked by the user
		List<PersistentReactionRule> rules = entityManager.createNamedQuery(PersistentReactionRule.LOAD_ALL).getResultList();
		TreeSelector selector = new TreeSelector("Reaction rules");
		Set<String> types = new HashSet<String>();
		// Each type name becomes a group node, with the name as its own id, the first time it is
		// seen, before any rule is added beneath it; addNode refuses a parent id that is not yet
		// in the tree.
		for (PersistentReactionRule rule : rules) {
			String type = rule.getReactionType().getName();
			if (types.add(type)) {
				selector.addNode(type, type, null, false);
			}
			selector.addNode(rule.getName(), rule.getId(), type, false);
		}
		selector.update();
		// Any answer other than OK, including closing the dialog, ends the run with 1.
		if (JOptionPane.showConfirmDialog(null, selector, "Tick the rules to apply",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			System.exit(1);
		}
		// Matching by rule id keeps the order of the query result, and any group ids, which are
		// type names, match no rule.
		Collection<Comparable> ticked = selector.getSelected();
		List<PersistentReactionRule> chosenRules = new ArrayList<PersistentReactionRule>();
		for (PersistentReactionRule rule : rules) {
			if (ticked.contains(rule.getId())) {
				chosenRules.add(rule);
			}
		}

		// 3. the input molecules, chosen in the preview
		PreviewInputFileDialog preview = new PreviewInputFileDialog(null, input);
		preview.setVisible(true);
		if (preview.isCancelled()) {
			System.exit(1);
		}
		StructureListModel selected = preview.getSelectedMolecules();
		List<IAtomContainer> chemicals = new ArrayList<IAtomContainer>();
		// Molecules are passed on in the order of the selected titles.
		for (String title : selected.getTitles()) {
			chemicals.add(selected.getMolecule(title));
		}

		// 4. the Reactor, with the preprocessor plugins found in ., ./ext, ./lib and ./plugin
		List<ICraftPlugin> plugins = new ArrayList<ICraftPlugin>();
		// Every preprocessor listed is loaded and passed to the Reactor, without asking the user.
		for (PluginDescription description : PluginLoader.getInstance().listPlugins(IStructurePreprocessor.class)) {
			plugins.add(PluginLoader.getInstance().getPlugin(description));
		}
		Reactor reactor = new Reactor(chemicals, plugins, chosenRules, depth, Double.NaN, false, true);
		// Info lines are printed as they are and verbose lines are indented by two spaces, so
		// progress shows on the console while the Reactor runs.
		reactor.setListener(new IReactorListener() {
			public void info(String entry) {
				System.out.println(entry);
			}

			public void verbose(String entry) {
				System.out.println("  " + entry);
			}

			public void completed() {
				System.out.println("Completed");
			}
		});
		List<PersistentDegradationPathway> pathways = reactor.start();

		// 5. the products of all pathways, and 6. one reaction per step in an RD file
		IAtomContainerSet products = new AtomContainerSet();
		IReactionSet reactions = DefaultChemObjectBuilder.getInstance().newInstance(IReactionSet.class);
		for (PersistentDegradationPathway pathway : pathways) {
			System.out.println(pathway.getName() + ": " + pathway.getSteps().size() + " step(s)");
			for (PersistentDegradationPathwayStep step : pathway.getSteps()) {
				products.addAtomContainer(step.getProduct().getMolecule());
				// Each step becomes a reaction from its parent molecule to its product, tagged
				// with the pathway and rule names as properties.
				IReaction reaction = DefaultChemObjectBuilder.getInstance().newInstance(IReaction.class);
				reaction.addReactant(step.getParent().getMolecule());
				reaction.addProduct(step.getProduct().getMolecule());
				reaction.setProperty("pathway", pathway.getName());
				reaction.setProperty("rule", step.getRule().getName());
				reactions.addReaction(reaction);
			}
		}
		// The output file is overwritten, and the count printed equals the number of steps across
		// all pathways.
		CraftRDFWriter writer = new CraftRDFWriter(new FileOutputStream(output));
		writer.write(reactions);
		writer.close();
		System.out.println("Wrote " + reactions.getReactionCount() + " reaction(s) to " + output);

		// The product table is shown modally; the explicit exit after it ends the program, since
		// the Swing event thread would otherwise keep the JVM running.
		JOptionPane.showMessageDialog(null, new StructureTablePanel(products), "Products", JOptionPane.PLAIN_MESSAGE);
		System.exit(0);
	}
}
