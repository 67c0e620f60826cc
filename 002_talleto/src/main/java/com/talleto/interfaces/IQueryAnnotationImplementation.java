package com.talleto.interfaces;

import java.io.Serializable;

import org.openscience.cdk.interfaces.IChemObject;

/**
 * Any atom or bond property of this type makes QueryContainerBuilder build an annotated query atom
 * or bond instead of a plain one.
 */
public interface IQueryAnnotationImplementation extends Serializable, IAnnotationImplementation {


	/**
     * Check whether the specified IChemObject matches this query annotation.
     *
	 * @param chemObject
	 * @return true if the object matches
	 */
    boolean match(IChemObject chemObject);

}
