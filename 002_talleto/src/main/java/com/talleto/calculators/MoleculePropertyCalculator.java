package com.talleto.calculators;

import com.talleto.annotation.AnnotationValue;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * 
 * This interface defines a calculator
 * that calculates a property for a
 * molecule.
 * 
 * 
 */
public interface MoleculePropertyCalculator extends PropertyCalculator {
  /** 
   * Calculate a property for a molecule
   * @param mol
   * @return the value of the calculation
   */
  public AnnotationValue calculateForMolecule(IAtomContainer mol) throws CalculationFailedException;
}
