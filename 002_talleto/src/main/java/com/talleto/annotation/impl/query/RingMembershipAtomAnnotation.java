/*
 * Matches an atom when the integer stored in its "CRAFT.RingMembership" property equals this
 * annotation's value 0, and labels the query as "R" followed by that number.
 */
package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

public class RingMembershipAtomAnnotation extends Annotation implements IQueryAnnotationImplementation {
	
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
		if( null == getValue(0) ) {
			throw new IllegalStateException("Annotation value not set");
		}
		Integer p = ((IAtom) candidate).getProperty("CRAFT.RingMembership");
		// An atom without the property never matches, whatever value 0 holds.
		if( null == p ) { return false; }
		// Compares int values, so value 2 matches an atom whose property is 2 but not one whose
		// property is 3.
		return (getValue(0).intValue() == p.intValue());
	}

	@Override
	public final String getAnnotationLabel() {
		String s = "R";
		try {
			s = s + getValue(0).intValue();
		} catch( Exception e ) {
			s = s + " {invalid value " + e.getMessage() + "}";
		}
		return s;
	}

}
