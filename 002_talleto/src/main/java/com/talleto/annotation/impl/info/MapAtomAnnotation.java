package com.talleto.annotation.impl.info;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IAnnotationImplementation;

/**
 * The only info annotation here that reports itself as plural. It has no state or matching of its
 * own.
 */
public class MapAtomAnnotation extends Annotation implements IAnnotationImplementation {

    /** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
     * making it incompatible with some old serialized engine instances
     */
    private static final long serialVersionUID = -7957591933341402593L;


    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     **/
    public boolean isPluralAnnotation() {

        return true;
    }

}
