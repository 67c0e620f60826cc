/*
 * Bonds the annotated atom to the other atoms that share one of its atom-map values, using the
 * bond order named by value 0. The atom-map annotation key is looked up from AnnotationFactory on
 * the first transform and cached in a field. A bond is only added where the two atoms are not
 * already bonded.
 */
package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationFactory;
import com.talleto.annotation.AnnotationKey;
import com.talleto.annotation.AnnotationValue;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import java.util.Hashtable;
import java.util.Iterator;

import org.openscience.cdk.Bond;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IAtomContainer;

public class MakeBondAnnotation extends Annotation implements ITrafoAnnotationImplementation {
	
	private static final long serialVersionUID = 2055642721509067158L;
	
	/**
	 * Maps the codes S, D and T to bond orders. Any other code gets null from the table, which
	 * then becomes the new bond's order.
	 */
	private Hashtable<String, IBond.Order> bondTypes = new Hashtable<String, IBond.Order>();
	private AnnotationKey mapAtomKey;
	
	/**
	 * Constructor.
	 */
	public MakeBondAnnotation() {
		bondTypes.put("S", IBond.Order.SINGLE);
		bondTypes.put("D", IBond.Order.DOUBLE);
		bondTypes.put("T", IBond.Order.TRIPLE);
	}
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}
	
	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		if (null == this.mapAtomKey) {
			this.mapAtomKey = AnnotationFactory
					.getInstance()
					.getAnnotationKey("rge:annotation:info:atom:mapAtom");
		}
		String bondtype = getValue(0).stringValue();
		Annotation parentmaparray = getAnnotatedObject()
				.getProperty(mapAtomKey);
		IAtom a1 = (IAtom) getAnnotatedObject();
		IAtom a2 = null;

		// For each map value of the annotated atom, every other atom whose map annotation contains
		// that value is a candidate partner.
		for (AnnotationValue value : parentmaparray.getValues()) {
			for (Iterator<IAtom> atomit = molecule.atoms().iterator(); atomit.hasNext();) {
				IAtom a = atomit.next();
				Annotation maparray = a.getProperty(mapAtomKey);
				if (maparray != null && !a1.equals(a)) {
					if (maparray.contains(value)) {
						a2 = a;
						if (notConnected(molecule, a1, a2)) {
							molecule.addBond(new Bond(a1, a2, bondTypes
									.get(bondtype)));
							// The break leaves only the atom scan for the current value. Each map
							// value therefore adds at most one bond, and an already-bonded
							// candidate lets the scan move on to the next atom.
							break;
						}
					}
				}
			}
		}
		return molecule;
	}
	
	/**
	 * Scans every bond and reports false as soon as one contains both atoms.
	 */
	private boolean notConnected(IAtomContainer molecule, IAtom a1, IAtom a2) {
		boolean notconnected = true;
		for (Iterator<IBond> it = molecule.bonds().iterator(); it.hasNext();) {
			IBond b = it.next();
			if (b.contains(a1) && b.contains(a2)) {
				notconnected = false;
				break;
			}
		}
		return notconnected;
	}

}
