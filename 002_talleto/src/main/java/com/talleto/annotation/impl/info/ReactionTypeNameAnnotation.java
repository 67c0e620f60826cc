/*
 * A non-plural annotation with no matching logic of its own; isPluralAnnotation returns false and
 * everything else is inherited from Annotation.
 */
package com.talleto.annotation.impl.info;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IAnnotationImplementation;

public class ReactionTypeNameAnnotation extends Annotation implements
		IAnnotationImplementation {

	private static final long serialVersionUID = -4713081386992725155L;

	/* (non-Javadoc)
	 * @see com.talleto.interfaces.IAnnotationImplementation#isPluralAnnotation()
	 */
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}

}
