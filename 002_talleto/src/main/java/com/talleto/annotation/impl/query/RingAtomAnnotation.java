/*
 * Tests whether an atom satisfies a ring-atom query and supplies its short display label. match
 * signals bad input with exceptions, while the label never throws.
 */
package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * Query annotation that matches an atom only when its own value 0 is true and the atom has the ring
 * flag set.
 */
public class RingAtomAnnotation extends Annotation implements IQueryAnnotationImplementation {
	
	private static final long serialVersionUID = 3397252793264784773L;
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}

	@Override
	public boolean match(IChemObject candidate) {
		if ( !(candidate instanceof IAtom) ) {
			throw new IllegalArgumentException("Candidate is not IAtom");
		}
		// The type check comes first, so a bond with an unset value gets IllegalArgumentException
		// rather than IllegalStateException.
		if( null == getValue(0) ) {
			throw new IllegalStateException("Annotation value not set");
		}
		return ( (getValue(0).booleanValue() && candidate.getFlag(CDKConstants.ISINRING) ));
	}

	@Override
	public final String getAnnotationLabel() {
		// "?" survives when reading value 0 throws, for example when it is unset. A false value
		// gives an empty label and a true value gives "R".
		String s = "?";
		try {
			s = getValue(0).booleanValue() ? "R" : "";
		} catch( Exception e ) {}
		return s;
	}

}
