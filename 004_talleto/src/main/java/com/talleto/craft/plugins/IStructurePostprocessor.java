package com.talleto.craft.plugins;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Extend this to provide a plug-in to process structures one at a time after loading
 * and preprocessing is finished.
 */
public interface IStructurePostprocessor extends ICraftPlugin {
    /**
     * Perform post-processing on a given molecule, returning the post-processed 
     * result.  Implementers need to know which data items should be copied forward,
     * and which ones should be discarded for label generation.  
     * @param molecule atom container to process
     * @return the result of processing
     */
    public IAtomContainer process(IAtomContainer molecule) throws CDKException;
}
