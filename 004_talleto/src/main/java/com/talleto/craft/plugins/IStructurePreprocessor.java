package com.talleto.craft.plugins;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;

/**
 * Implement this interface to provide a means of processing any
 * incoming structure into a collection representing equivalent
 * molecules to be considered individually.
 */
public interface IStructurePreprocessor extends ICraftPlugin {
    /**
     * For the given atom container, look for any alternative representations
     * that should be predicted individually.  This may apply to any kind
     * of plug-in application, such as pKa or tautomer adjustments.
     * @param ac the molecule to process
     * @return a set of one or more molecules for separate processing
     */
    public IAtomContainerSet process(IAtomContainer ac) throws CDKException;
}
