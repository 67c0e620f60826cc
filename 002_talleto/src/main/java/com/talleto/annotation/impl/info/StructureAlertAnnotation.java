package com.talleto.annotation.impl.info;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IAnnotationImplementation;

/**
 * Marker annotation with no fields or logic of its own. Apart from the non-plural flag, all state
 * and behaviour come from Annotation.
 */
public class StructureAlertAnnotation extends Annotation implements
                                                                IAnnotationImplementation {

    /** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
    * making it incompatible with some old serialized engine instances
    */
    private static final long serialVersionUID = -6392984502376904577L;


    /**
    * @see IAnnotationImplementation#isPluralAnnotation
    **/
    public boolean isPluralAnnotation() {

        return false;
    }

}
