/*
 * Checks the annotation dictionary, how annotation values compare and are indexed, a table of
 * query annotations each against a molecule it should accept and one it should reject, and
 * transforms against the SMILES they should produce. Annotations are attached with the annotate
 * helper shared with PersistentReactionRuleTest and fetched back from the annotated object's
 * properties.
 */
package com.talleto.annotation;

import static com.talleto.rge.reactions.persistence.PersistentReactionRuleTest.annotate;
import static com.talleto.rge.reactions.persistence.PersistentReactionRuleTest.mol;
import static org.junit.Assert.assertEquals;

import com.talleto.craft.CraftCommons;
import com.talleto.interfaces.IQueryAnnotationImplementation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/** Each query annotation accepts and rejects, each transform changes a molecule, as its name says. */
public class AnnotationsTest {

	/** "a2" is atom 2, "b0" bond 0, "m" the molecule. */
	private static IChemObject target(IAtomContainer m, String t) {
		// The digits after the first letter give the index, as in "a12" for atom 12; a bare "m"
		// yields 0, which is then unused.
		int i = t.length() > 1 ? Integer.parseInt(t.substring(1)) : 0;
		// Any prefix other than a or b selects the whole molecule.
		return t.startsWith("a") ? m.getAtom(i) : t.startsWith("b") ? m.getBond(i) : m;
	}

	/**
	 * annotate stores the values under the "rge:annotation:" key, and the Annotation is read back
	 * from that property.
	 */
	private static Annotation annotation(IChemObject o, String key, Object... values) {
		return (Annotation) annotate(o, key, values).getProperty(
				AnnotationFactory.getInstance().getAnnotationKey("rge:annotation:" + key));
	}

	@Test
	public void dictionaryHasOneKeyPerImplementationAndRebuildsLast() {
		Set<String> implementations = new HashSet<String>();
		AnnotationKey last = null;
		// Distinct implementation class names are counted, so several keys sharing one class count
		// once.
		for (AnnotationKey k : Collections.list(AnnotationFactory.getInstance().allAnnotationKeys())) {
			implementations.add(k.instantiate().getClass().getSimpleName());
			// Strict > keeps the first key met when two transforms share the top priority.
			if (AnnotationKey.TRANSFORM_GROUP.equals(k.getAnnotationGroup()) && (null == last || k.getPriority() > last.getPriority()))
				last = k;
		}
		assertEquals(27, implementations.size());
		assertEquals("RebuildConjugatedSystemsAnnotation", last.instantiate().getClass().getSimpleName());
	}

	@Test
	public void valuesCompareByValueAndGoToAnyIndex() {
		// "Aa" and "BB" have the same String hash code
		Annotation a = new Annotation();
		a.addValue(new AnnotationValue("Aa"));
		// contains compares values, so "BB" is not found even though its hash code equals that of
		// "Aa".
		assertEquals(false, a.contains(new AnnotationValue("BB")));
		// Index 1 is set while the annotation holds only index 0; the test expects the value to be
		// stored there.
		a.setValue(new AnnotationValue("BB"), 1);
		assertEquals("BB", a.getValue(1).stringValue());
	}

	// key, values, molecule accepted, molecule rejected, target
	private static final Object[][] QUERIES = {
		{ "query:atom:aromaticAtom", new Object[] { true }, "c1ccccc1", "C1=CCCCC1", "a0" },
		{ "query:atom:aliphaticAtom", new Object[] { true }, "CC", "c1ccccc1", "a0" },
		{ "query:atom:ringAtom", new Object[] { true }, "C1CC1", "CCC", "a0" },
		{ "query:atom:atomConnectivity", new Object[] { 4 }, "CC", "C=C", "a0" },
		{ "query:atom:atomValency", new Object[] { 3 }, "CN", "CO", "a1" },
		{ "query:atom:atomFormalCharge", new Object[] { -1 }, "C[O-]", "CO", "a1" },
		{ "query:atom:ringMembership", new Object[] { 2 }, "c1ccc2ccccc2c1", "c1ccccc1", "a3" },
		{ "query:atom:atomList", new Object[] { "N", "#8H1" }, "CO", "COC", "a1" },
		{ "query:atom:excludeAtomList", new Object[] { "O", "N+" }, "CS", "C[N+](C)(C)C", "a1" },
		{ "query:bond:aliphaticBond", new Object[] { true }, "CC", "c1ccccc1", "b0" },
		{ "query:bond:aromaticBond", new Object[] { true }, "c1ccccc1", "C=C", "b0" },
		{ "query:bond:ringBond", new Object[] { true }, "C1CC1", "CC", "b0" },
		{ "query:bond:bondList", new Object[] { "D", "A" }, "C=C", "CC", "b0" },
		{ "query:bond:bondList", new Object[] { "A" }, "c1ccccc1", "C=C", "b0" },
	};

	@Test
	public void queriesAcceptAndReject() throws Exception {
		IBond template = mol("C#C").getBond(0);
		for (Object[] q : QUERIES) {
			// bondList also accepts the order of the bond it annotates: a triple bond here
			IChemObject annotated = ((String) q[0]).endsWith("bondList") ? template : mol("C").getAtom(0);
			// Each query is attached to an object from a separate molecule, then matched against
			// atoms or bonds of the test molecules.
			IQueryAnnotationImplementation query = (IQueryAnnotationImplementation) annotation(annotated,
					(String) q[0], (Object[]) q[1]);
			// i = 2 is the accepted molecule, expecting true; i = 3 the rejected one, expecting
			// false.
			for (int i = 2; i <= 3; i++) {
				IAtomContainer m = mol((String) q[i]);
				CraftCommons.getInstance().computeQueryProperties(m);
				// Example: ringMembership 2 with target a3 looks at the fourth atom of
				// naphthalene, shared by both rings, and of benzene, which lies in one.
				assertEquals(q[0] + " on " + q[i], i == 2, query.match(target(m, (String) q[4])));
			}
		}
	}

	// key, value, molecule, target, result
	private static final Object[][] TRANSFORMS = {
		{ "transform:bond:breakBond", true, "CCO", "b1", "[CH2]C.[OH]" },
		{ "transform:bond:replaceBond", "D", "CCO", "b1", "C[CH2]=[OH]" },
		{ "transform:atom:deleteAtom", true, "CCCl", "a2", "[CH2]C" },
		{ "transform:atom:deleteFragment", true, "CC.O", "a0", "O" },
		{ "transform:atom:changeAtomCharge", -1, "CCO", "a2", "CC[OH-]" },
		{ "transform:molecule:rebuildConjugatedSystems", true, "CN(=O)=O", "m", "C[N+](=O)[O-]" },
	};

	private static String smiles(IAtomContainer m) throws Exception {
		// Unique SMILES makes equal molecules give equal strings whatever their atom order.
		return new SmilesGenerator(SmiFlavor.Unique).create(m);
	}

	@Test
	public void transformsChangeTheMolecule() throws Exception {
		for (Object[] t : TRANSFORMS) {
			IAtomContainer m = mol((String) t[2]);
			ITrafoAnnotationImplementation trafo = (ITrafoAnnotationImplementation) annotation(target(m, (String) t[3]),
					(String) t[0], t[1]);
			// The expected SMILES is parsed and regenerated too, so both sides are in the same
			// canonical form.
			assertEquals((String) t[0], smiles(mol((String) t[4])), smiles(trafo.transform(m)));
		}
		// makeBond joins the atoms that share a map number
		IAtomContainer m = mol("CC.O");
		// Atom 1 carries map number 1 and the oxygen, atom 2, carries 1 and 2; makeBond on the
		// oxygen with S should join it to atom 1 by a single bond.
		annotate(m.getAtom(1), "info:atom:mapAtom", 1);
		annotate(m.getAtom(2), "info:atom:mapAtom", 1, 2);
		ITrafoAnnotationImplementation trafo = (ITrafoAnnotationImplementation) annotation(m.getAtom(2),
				"transform:atom:makeBond", "S");
		assertEquals(smiles(mol("C[CH3][OH2]")), smiles(trafo.transform(m)));
		// breakConjugatedSystem takes the bond and its atoms out of the aromatic system
		m = mol("c1ccccc1");
		trafo = (ITrafoAnnotationImplementation) annotation(m.getBond(0), "transform:bond:breakConjugatedSystem", true);
		trafo.transform(m);
		// Bond 1 shares atom 1 with the broken bond yet stays aromatic.
		assertEquals("false false true", m.getBond(0).isAromatic() + " " + m.getAtom(1).isAromatic() + " "
				+ m.getBond(1).isAromatic());
	}
}
