/*
 * Deletes the annotated atom together with every bond attached to it, mutating and returning the
 * given molecule.
 */
package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public class DeleteAtomAnnotation extends Annotation implements ITrafoAnnotationImplementation {
	
	private static final long serialVersionUID = -7441867792777891322L;
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}
	
	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		IAtom atom = (IAtom) getAnnotatedObject();
		// Former neighbours stay in the molecule, so removing a bridging atom can split it into
		// disconnected fragments.
		molecule.removeAtomAndConnectedElectronContainers(atom);
		return molecule;
	}

}
