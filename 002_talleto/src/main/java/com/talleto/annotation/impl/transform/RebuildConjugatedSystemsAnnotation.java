/*
 * Rebuilds a molecule's bond system by a round trip through InChI, then rewrites nitro groups from
 * the two-double-bond form into the charge-separated form. transform first tries InChI generation.
 * If that yields null, it deduces the bond system and retries, then parses the InChI back into a
 * container and normalizes it. When any step fails, it normalizes a bond-deduced version of the
 * molecule instead. The nitro query is a static template built once and shared by every instance.
 */
package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.craft.CraftCommons;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.openscience.cdk.Atom;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.UniversalIsomorphismTester;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.OrderQueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.SymbolQueryAtom;
import org.openscience.cdk.isomorphism.mcss.RMap;

public class RebuildConjugatedSystemsAnnotation extends Annotation implements
		ITrafoAnnotationImplementation {

	private static Logger log = Logger
			.getLogger(RebuildConjugatedSystemsAnnotation.class);

	private static final long serialVersionUID = -3730800212584345966L;
	/**
	 * Template: one nitrogen joined by double bonds to two oxygens, matched by element symbol and
	 * bond order.
	 */
	private static IQueryAtomContainer nitroGroup = new QueryAtomContainer(DefaultChemObjectBuilder.getInstance());

	static {
		SymbolQueryAtom n = new SymbolQueryAtom(new Atom("N"));
		SymbolQueryAtom o1 = new SymbolQueryAtom(new Atom("O"));
		SymbolQueryAtom o2 = new SymbolQueryAtom(new Atom("O"));
		nitroGroup.addAtom(n);
		nitroGroup.addAtom(o1);
		nitroGroup.addAtom(o2);
		nitroGroup.addBond(new OrderQueryBond(n, o1, IBond.Order.DOUBLE, DefaultChemObjectBuilder.getInstance()));
		nitroGroup.addBond(new OrderQueryBond(n, o2, IBond.Order.DOUBLE, DefaultChemObjectBuilder.getInstance()));
	}

	@Override
	public boolean isPluralAnnotation() {
		return false;
	}

	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		log.debug("Reconstructing aromatic system");

		try {
			String inchi = CraftCommons.getInstance().generateInchi(
					molecule, true);
			if (null == inchi) {
				log.warn("Could not generate InChI for candidate, using alternate method.");
				molecule = CraftCommons.getInstance().deduceBondSystem(
						molecule);
				inchi = CraftCommons.getInstance().generateInchi(
						molecule, true);
			}
			if (null != inchi) {
				IAtomContainer m = CraftCommons.getInstance().parseInchi(
						inchi);
				if (null != m) {
					// The result is the container parsed back from InChI, which is normalized
					// before returning.
					return normalize(m);
				} else {
					log.warn("Could not revert InChI, ignored: ["
							+ inchi + "]");
				}
			}
		} catch (RuntimeException ex) {
			throw new RuntimeException(
					"Could not load JniInChI library", ex);
		} catch (CDKException ex) {
			log.warn("InChI reverse conversion did not work");
		}

		// Reached when no InChI could be made, when the InChI could not be parsed, or after a
		// CDKException. Bond deduction runs again on the current molecule.
		return normalize(CraftCommons.getInstance().deduceBondSystem(molecule));
	}

	private IAtomContainer normalize(IAtomContainer in) {
		IAtomContainer m = in;
		
		try {
			// Each pass turns one N=O into N+ and O- joined by a single bond, so that group no
			// longer fits the template. A molecule with two nitro groups takes two passes before
			// the test fails.
			while (new UniversalIsomorphismTester().isSubgraph(m, nitroGroup)) {
				List<RMap> mapping = new UniversalIsomorphismTester().getSubgraphMap(
						m, nitroGroup);
				if ((null != mapping) && (mapping.size() > 0)) {
					// replace double bond with single bond + formal charges
					IBond b = m.getBond(mapping.get(0).getId1());
					b.setOrder(IBond.Order.SINGLE);
					for (Iterator<IAtom> it = b.atoms().iterator(); it.hasNext() ;) {
						IAtom a = it.next();
						if (a.getSymbol().equals("N")) {
							a.setFormalCharge(1);
						} else if (a.getSymbol().equals("O")) {
							a.setFormalCharge(-1);
						}
					}
				} else {
					break; // no substructure found
				}
			}
		} catch (Exception ex) {
			log.error("Could not normalize nitro-group, step skipped", ex);
		}
		return m;
	}
}
