/*
 * Sets the formal charge of the annotated atom to the integer held in value 0, changing the atom
 * in place and returning the molecule it was given.
 */
package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public class ChangeAtomChargeAnnotation extends Annotation implements ITrafoAnnotationImplementation {
	
	private static final long serialVersionUID = 7851185597900146205L;
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}
	
	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		IAtom atom = (IAtom) getAnnotatedObject();
		// The value replaces the old charge rather than being added, so value -1 gives charge -1
		// whatever the previous charge was.
		atom.setFormalCharge(getValue(0).intValue());
		return molecule;
	}

}
