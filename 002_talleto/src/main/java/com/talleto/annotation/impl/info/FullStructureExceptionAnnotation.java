package com.talleto.annotation.impl.info;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IAnnotationImplementation;

/**
 * Symbolizes a full query match exception.
 *
 */
public class FullStructureExceptionAnnotation extends Annotation implements
                                                                 IAnnotationImplementation {

    /** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
     * making it incompatible with some old serialized engine instances
     */
    private static final long serialVersionUID = -6209626680645718077L;


    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     **/
    public boolean isPluralAnnotation() {

        // Adds nothing to Annotation beyond this flag. False reports the annotation as not plural,
        // unlike MapAtomAnnotation.
        return false;
    }

}
