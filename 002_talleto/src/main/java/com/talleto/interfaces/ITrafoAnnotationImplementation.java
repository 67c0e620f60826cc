package com.talleto.interfaces;

import java.io.Serializable;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Annotation that changes a molecule, whereas query annotations only test one.
 */
public interface ITrafoAnnotationImplementation extends Serializable, IAnnotationImplementation {

    /**
     * Apply the corresponding transform on the given molecule and return the transform result
     *
     * @param molecule
     * @return the transformed molecule
     */
    IAtomContainer transform(IAtomContainer molecule);

}
