/*
 * Builds reaction types from SMILES molecules carrying annotations, passes their structure through
 * CML, wraps them in rules with a small likelihood model, and checks what the rules decide and
 * produce. Each type is written by one PersistentReactionType and read back by a fresh one through
 * getCml and setCml, so every rule works on a structure rebuilt from CML. Products and expected
 * molecules are compared as sets of molecule hash codes, which makes the checks independent of
 * product order. The likelihood tests check both ranked categories and measured values. The last
 * test checks packing, sorting, Java serialization, and condition equality on rules that are not
 * stored.
 */
package com.talleto.rge.reactions.persistence;

import static org.junit.Assert.assertEquals;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationFactory;
import com.talleto.annotation.AnnotationValue;
import com.talleto.properties.HashCode;
import com.talleto.rge.reactions.ReactionLikelihoodComparator;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.openscience.cdk.AtomContainerSet;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.smiles.SmilesParser;

/** Rules built from annotated reaction types, stored and read back as RGE-convention CML. */
public class PersistentReactionRuleTest {

	/**
	 * Makes a new parser on each call; invalid SMILES surface as the parser's exception through
	 * the declared throws clause.
	 */
	public static IAtomContainer mol(String smiles) throws Exception {
		return new SmilesParser(DefaultChemObjectBuilder.getInstance()).parseSmiles(smiles);
	}

	/** Puts the annotation "rge:annotation:" + key with the given values on the object. */
	public static <T extends IChemObject> T annotate(T o, String key, Object... values) {
		// The key is looked up in the factory's registry by its full prefixed name, and a fresh
		// annotation is made from it.
		Annotation a = AnnotationFactory.getInstance().getAnnotationKey("rge:annotation:" + key).instantiate();
		a.setAnnotatedObject(o);
		// Each value is converted by its runtime type: Boolean and Integer have their own
		// AnnotationValue constructors, and anything else is cast to String, so other types fail
		// with a ClassCastException.
		for (Object v : values)
			a.addValue(v instanceof Boolean ? new AnnotationValue((Boolean) v)
					: v instanceof Integer ? new AnnotationValue((Integer) v) : new AnnotationValue((String) v));
		// The annotation is stored as a property of the object under the annotation's own key,
		// which is where readers of the structure look it up.
		o.setProperty(a.getKey(), a);
		return o;
	}

	/** A reaction type whose structure went through CML; the centre is the first molecule. */
	public static PersistentReactionType type(String name, IAtomContainer... centreAndFragments) throws Exception {
		// The order of the set keeps the argument order, so the first container is the reaction
		// centre and the rest are fragments.
		IAtomContainerSet set = new AtomContainerSet();
		for (IAtomContainer m : centreAndFragments)
			set.addAtomContainer(m);
		// Only the CML string crosses from the writing object to the returned one, so the returned
		// type must rebuild the centre, the fragments and their annotations from CML.
		PersistentReactionType written = new PersistentReactionType();
		written.setStructure(set);
		PersistentReactionType type = new PersistentReactionType();
		type.setName(name);
		type.setCml(written.getCml());
		return type;
	}

	/** Ester hydrolysis: breaks C(=O)-O of an ester of an aliphatic alcohol, water's O joins the acyl C. */
	public static PersistentReactionType esterHydrolysis() throws Exception {
		// Atoms are 0 the acyl C, 1 the carbonyl O, 2 the ester O and 3 the alcohol C; bonds are 0
		// C=O, 1 C-O(ester) and 2 O-C, so bond 1 is the one broken.
		IAtomContainer centre = mol("C(=O)OC");
		annotate(centre.getAtom(0), "info:atom:mapAtom", 1);
		annotate(centre.getAtom(3), "query:atom:aliphaticAtom", true);
		annotate(centre.getBond(1), "transform:bond:breakBond", true);
		annotate(centre, "transform:molecule:rebuildConjugatedSystems", true);
		IAtomContainer water = mol("O");
		// The water O carries the same map number, 1, as the acyl carbon.
		annotate(water.getAtom(0), "info:atom:mapAtom", 1);
		annotate(water.getAtom(0), "transform:atom:makeBond", "S");
		// The fragments after water are a full-structure exception (methyl acetate) and a
		// substructure exception (chloroacetic acid), as the exception test below uses them.
		return type("Ester hydrolysis", centre, water,
				annotate(mol("CC(=O)OC"), "info:molecule:fullstructure-exception", true),
				annotate(mol("ClCC(=O)O"), "info:molecule:exception", true));
	}

	/** Dehalogenation: a one-atom reaction centre, Cl, is deleted. */
	public static PersistentReactionType dehalogenation() throws Exception {
		IAtomContainer centre = mol("Cl");
		annotate(centre.getAtom(0), "transform:atom:deleteAtom", true);
		annotate(centre, "transform:molecule:rebuildConjugatedSystems", true);
		return type("Dehalogenation", centre);
	}

	public static PersistentReactionRule rule(String name, PersistentReactionType type, PersistentLikelihoodModel model,
			int category) {
		// Each category of the model is compared by its value string with
		// String.valueOf(category), so 3 picks "rank 3"; with no match the rule is left without a
		// category.
		PersistentReactionRule rule = new PersistentReactionRule(null);
		rule.setName(name);
		rule.setReactionType(type);
		rule.setLikelihoodModel(model);
		for (PersistentLikelihoodCategory c : model.getCategories())
			if (c.getValue().equals(String.valueOf(category)))
				rule.setLikelihoodCategory(c);
		return rule;
	}

	/** Ranks 1 (unlikely) to 3 (likely). */
	public static PersistentLikelihoodModel ranks() {
		// Each category is linked both ways: it names the model through setLlhModel and is added
		// to the model's categories.
		PersistentLikelihoodModel model = new PersistentLikelihoodModel(null);
		for (String v : new String[] { "1", "2", "3" }) {
			PersistentLikelihoodCategory c = new PersistentLikelihoodCategory(null);
			c.setName("rank " + v);
			c.setValue(v);
			c.setLlhModel(model);
			model.addCategory(c);
		}
		return model;
	}

	/**
	 * Equal molecules give equal hashes and collapse in the set, so duplicate SMILES count once.
	 */
	public static Set<String> hashes(String... smiles) throws Exception {
		Set<String> set = new HashSet<String>();
		for (String s : smiles)
			set.add(HashCode.calculateForMolecule(mol(s), true));
		return set;
	}

	private static Set<String> products(PersistentReactionRule rule, String smiles) throws Exception {
		Set<String> set = new HashSet<String>();
		// All products of one application are hashed into one set, so repeated products count
		// once.
		for (PersistentProduct p : rule.apply(mol(smiles), null))
			set.add(HashCode.calculateForMolecule(p.getMolecule(), true));
		return set;
	}

	@Test
	public void esterHydrolysisGivesAcidAndAlcohol() throws Exception {
		PersistentReactionRule rule = rule("Hydrolysis", esterHydrolysis(), ranks(), 3);
		// Ethyl acetate matches: its alcohol carbon is an aliphatic CH2.
		assertEquals(PersistentReactionRule.Rule.APPLICABLE, rule.isApplicableTo(mol("CCOC(C)=O")));
		// Only the acid and the alcohol are expected; water, being part of the type, is not in the
		// product set.
		assertEquals(hashes("CC(O)=O", "CCO"), products(rule, "CCOC(C)=O"));
		// Acetic acid has no carbon on its single-bonded O, so the four-atom centre C(=O)OC cannot
		// be found.
		assertEquals(PersistentReactionRule.Rule.SUBSTRUCTURE_DOES_NOT_MATCH, rule.isApplicableTo(mol("CC(O)=O")));
		// the query annotation: the alcohol carbon must be aliphatic
		assertEquals(PersistentReactionRule.Rule.SUBSTRUCTURE_DOES_NOT_MATCH, rule.isApplicableTo(mol("CC(=O)Oc1ccccc1")));
	}

	@Test
	public void exceptionsStopTheRule() throws Exception {
		PersistentReactionRule rule = rule("Hydrolysis", esterHydrolysis(), ranks(), 3);
		// full structure: methyl acetate itself; substructure: any chloroacetate
		assertEquals(PersistentReactionRule.Rule.EXCEPTION_MATCH, rule.isApplicableTo(mol("COC(C)=O")));
		// Propyl chloroacetate contains ClCC(=O)O, so the substructure exception applies.
		assertEquals(PersistentReactionRule.Rule.EXCEPTION_MATCH, rule.isApplicableTo(mol("CCCOC(=O)CCl")));
		// In the 4-chlorobutanoate the Cl sits three carbons from the carbonyl, so ClCC(=O)O is
		// not contained and the rule applies.
		assertEquals(PersistentReactionRule.Rule.APPLICABLE, rule.isApplicableTo(mol("CCCOC(=O)CCCl")));
	}

	@Test
	public void oneAtomCentreMapsAtoms() throws Exception {
		PersistentReactionRule rule = rule("Dehalogenation", dehalogenation(), ranks(), 2);
		// Deleting the Cl of 2-chloroethanol leaves ethanol as the only product.
		assertEquals(hashes("CCO"), products(rule, "ClCCO"));
	}

	@Test
	public void likelihoodOrdersRules() throws Exception {
		PersistentLikelihoodModel model = ranks();
		PersistentReactionRule low = rule("low", dehalogenation(), model, 1);
		PersistentReactionRule high = rule("high", dehalogenation(), model, 3);
		IAtomContainer m = mol("CCl");
		// Rank 3, the top of three categories, is expected to scale to 5/6.
		assertEquals(5 / 6.0, high.getEstimatedLikelihood(m), 1e-9);
		List<PersistentReactionRule> rules = new ArrayList<PersistentReactionRule>(Arrays.asList(low, high));
		// After sorting with the comparator for m, the rank-3 rule must come before the rank-1
		// rule, so higher likelihood sorts first.
		Collections.sort(rules, new ReactionLikelihoodComparator(m));
		assertEquals(Arrays.asList(high, low), rules);
		// measured values: the lower the value, the more likely
		PersistentLikelihoodModel halfLives = new PersistentLikelihoodModel(null);
		for (String v : new String[] { "0.5", "2.5", "10.5" }) {
			PersistentLikelihoodCategory c = new PersistentLikelihoodCategory(null);
			c.setName(v);
			c.setValue(v);
			halfLives.addCategory(c);
		}
		// The category taken is the one at index 1 in getCategories' iteration order, and its
		// scaled value must be 0.8.
		assertEquals(0.8, halfLives.getScaledValue(halfLives.getCategories().toArray(new PersistentLikelihoodCategory[3])[1], m), 1e-9);
		// a single measured value sits mid-scale
		PersistentLikelihoodModel single = new PersistentLikelihoodModel(null);
		PersistentLikelihoodCategory only = new PersistentLikelihoodCategory(null);
		only.setName("2.5");
		only.setValue("2.5");
		single.addCategory(only);
		assertEquals(0.5, single.getScaledValue(only, m), 1e-9);
	}

	@Test
	public void centreReadsAsDrawnAndWritten() throws Exception {
		// hand-indented scalars reach the reader in pieces; a scalar without dataType is a string
		PersistentReactionType type = esterHydrolysis();
		// Each scalar's text is moved onto its own indented line, for example ">x</scalar>"
		// becomes ">\n          x\n        </scalar>", and every dataType="xsd:string" attribute
		// is removed.
		type.setCml(type.getCml().replaceAll(">([^<]*)</scalar>", ">\n          $1\n        </scalar>")
				.replace(" dataType=\"xsd:string\"", ""));
		PersistentReactionRule rule = rule("Hydrolysis", type, ranks(), 3);
		assertEquals(hashes("CC(O)=O", "CCO"), products(rule, "CCOC(C)=O"));
		// The aliphatic query annotation must survive the rewritten CML as well.
		assertEquals(PersistentReactionRule.Rule.SUBSTRUCTURE_DOES_NOT_MATCH, rule.isApplicableTo(mol("CC(=O)Oc1ccccc1")));
		// a charged centre atom matches its charge only
		rule = rule("Carboxylate", type("Carboxylate", mol("C(=O)[O-]")), ranks(), 1);
		assertEquals(PersistentReactionRule.Rule.APPLICABLE, rule.isApplicableTo(mol("CC(=O)[O-]")));
		assertEquals(PersistentReactionRule.Rule.SUBSTRUCTURE_DOES_NOT_MATCH, rule.isApplicableTo(mol("CC(=O)O")));
	}

	@Test
	public void newRulePacksSortsAndSerializes() throws Exception {
		PersistentLikelihoodModel model = ranks();
		// The no-argument constructor is used here, unlike the helper rule, which passes null.
		PersistentReactionRule stored = new PersistentReactionRule();
		stored.setId(7L);
		stored.setReactionType(dehalogenation());
		stored.getReactionType().setId(8L);
		stored.setLikelihoodModel(model);
		model.setId(9L);
		// The rule takes whichever category the model's iterator returns first.
		stored.setLikelihoodCategory(model.getCategories().iterator().next());
		stored.getLikelihoodCategory().setId(10L);
		// a rule without conditions of some kind
		stored.addSpecies(new PersistentReactionSpecies(11L, "rat", null));
		PersistentReactionRule read = new PersistentReactionRule();
		// pack followed by expand into a fresh rule must carry the id 7 across.
		assertEquals(Long.valueOf(7L), read.expand(stored.pack()).id);
		// new rules sort after stored ones
		List<PersistentReactionRule> rules = new ArrayList<PersistentReactionRule>(Arrays.asList(read, stored));
		Collections.sort(rules);
		assertEquals(Arrays.asList(stored, read), rules);
		// Writing to an in-memory stream throws NotSerializableException if anything reachable
		// from the rule is not serializable.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(stored);
		// conditions are equal by name whatever the case, also before they are stored
		Set<PersistentReactionSpecies> species = new HashSet<PersistentReactionSpecies>(Arrays.asList(
				new PersistentReactionSpecies(), new PersistentReactionSpecies(1L, "Rat", null), stored.getSpecies().iterator().next()));
		// The blank species stays separate, while "Rat" with id 1 and the stored "rat" with id 11
		// collapse despite their different ids.
		assertEquals(2, species.size());
		Set<PersistentReactionCompartment> compartments = new HashSet<PersistentReactionCompartment>(Arrays.asList(
				new PersistentReactionCompartment(1L, "Soil", null), new PersistentReactionCompartment(2L, "soil", null)));
		// "Soil" and "soil" collapse to one element although their ids are 1 and 2.
		assertEquals(1, compartments.size());
	}
}
