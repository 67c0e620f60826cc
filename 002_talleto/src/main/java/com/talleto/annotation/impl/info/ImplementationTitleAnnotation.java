package com.talleto.annotation.impl.info;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IAnnotationImplementation;

/**
 * Marker annotation with no state of its own. It only overrides isPluralAnnotation, which returns
 * false.
 */
public class ImplementationTitleAnnotation extends Annotation implements
		IAnnotationImplementation {

	/** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
     * making it incompatible with some old serialized engine instances
     */
    private static final long serialVersionUID = -5769350168173783862L;

    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     **/
    @Override
	public boolean isPluralAnnotation() {

        return false;
    }

}
