package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * Query annotation for bonds: match throws unless the candidate is a bond and value 0 is set, then
 * returns the bond's ring flag.
 */
public class RingBondAnnotation extends Annotation implements IQueryAnnotationImplementation {
	
	private static final long serialVersionUID = 3397252793264784773L;
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}

	@Override
	public boolean match(IChemObject candidate) {
		if ( !(candidate instanceof IBond) ) {
			throw new IllegalArgumentException("Candidate is not IBond");
		}
		if( null == getValue(0) ) {
			throw new IllegalStateException("Annotation value not set");
		}
		return ( candidate.getFlag(CDKConstants.ISINRING) );
	}

	@Override
	public final String getAnnotationLabel() {
		// Label is "@" for a true value, empty for false, and stays "?" if the value cannot be
		// read.
		String s = "?";
		try {
			s = getValue(0).booleanValue() ? "@" : "";
		} catch( Exception e ) {}
		return s;
	}

}
