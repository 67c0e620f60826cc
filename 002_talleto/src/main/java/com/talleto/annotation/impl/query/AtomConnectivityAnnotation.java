/*
 * Matches an atom whose CRAFT.AtomConnectivity property equals the integer in the annotation's
 * first value, and renders that value as a bracketed label.
 */
package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

public class AtomConnectivityAnnotation extends Annotation implements
		IQueryAnnotationImplementation {

	private static final long serialVersionUID = 8618689868470871080L;

	@Override
	public boolean match(final IChemObject candidateCHEMOBJ) {

		if (!(candidateCHEMOBJ instanceof IAtom)) {

			throw new IllegalArgumentException("Candidate is not IAtom");
		}
		if (null == getValue(0)) {

			throw new IllegalStateException("Annotation value not set");
		}

		// The generic getProperty result is cast to Integer, so a stored value of another type
		// fails with ClassCastException.
		final Integer connectivity = ((IAtom) candidateCHEMOBJ)
				.getProperty("CRAFT.AtomConnectivity");
		// An atom without the property never matches instead of throwing.
		if (null == connectivity) {

			return false;
		}
		return getValue(0).intValue() == connectivity.intValue();
	}

	@Override
	public boolean isPluralAnnotation() {
		return false;
	}

	/**
	 * @return A String representation of the attribute value(s).
	 */
	@Override
	public String getAnnotationLabel() {

		if (null != getValue(0)) {
			final StringBuffer sb = new StringBuffer();
			// For a first value of 3 this builds "[X3]"; a non-Integer value makes intValue throw
			// IllegalStateException.
			sb.append("[X").append(getValue(0).intValue()).append(']');

			return sb.toString();
		}

		return "";
	}
}
