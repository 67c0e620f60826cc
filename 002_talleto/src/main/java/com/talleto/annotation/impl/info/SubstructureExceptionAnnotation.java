package com.talleto.annotation.impl.info;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IAnnotationImplementation;

/**
 * Symbolizes a substructure query match exception. Just like
 * {@link FullStructureExceptionAnnotation}
 *
 */
public class SubstructureExceptionAnnotation extends Annotation implements
                                                                IAnnotationImplementation {

    /** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
     * making it incompatible with some old serialized engine instances
     */
    private static final long serialVersionUID = -6209626680645718077L;


    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     **/
    public boolean isPluralAnnotation() {

        // Same behaviour as FullStructureExceptionAnnotation: it has no state of its own and is
        // always reported as not plural.
        return false;
    }

}
