/*
 * Contract for an annotation implementation: it supplies its Annotation, with or without a chem
 * object, a label, a plural flag and an ordering.
 */
package com.talleto.interfaces;

import com.talleto.annotation.Annotation;

import java.io.Serializable;

import org.openscience.cdk.interfaces.IChemObject;

public interface IAnnotationImplementation extends Serializable, Comparable<IAnnotationImplementation> {

    Annotation getAnnotation(IChemObject chemObject);

    Annotation getAnnotation();

    String getAnnotationLabel();

    boolean isPluralAnnotation();

    int compareTo(IAnnotationImplementation o);
}
