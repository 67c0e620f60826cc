package com.talleto.calculators;

import com.talleto.annotation.AnnotationValue;

import org.openscience.cdk.interfaces.IAtom;

/**
 * 
 * This interface defines a calculator
 * that calculates a property for an
 * atom.
 * 
 * 
 */
public interface AtomPropertyCalculator extends PropertyCalculator {
  /**
   * Calculate a property for an atom.
   * @param atom
   * @return the value of the calculation
   */
  public AnnotationValue calculateForAtom(IAtom atom) throws CalculationFailedException;
}
