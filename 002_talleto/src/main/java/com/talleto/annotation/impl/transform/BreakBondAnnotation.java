/*
 * Removes the annotated bond from the given molecule and returns the same container, so the
 * caller's molecule is changed in place.
 */
package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IAtomContainer;

public class BreakBondAnnotation extends Annotation implements ITrafoAnnotationImplementation {
	
	private static final long serialVersionUID = -5807280000087341602L;
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}
	
	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		// The annotated object must be a bond; any other type fails this cast.
		IBond bond = (IBond) getAnnotatedObject();
		molecule.removeBond(bond);
		return molecule;
	}

}
