package com.talleto.calculators;

import com.talleto.annotation.AnnotationValue;

import org.openscience.cdk.interfaces.IBond;

/**
 * 
 * This interface defines a calculator
 * that calculates a property for a 
 * bond. 

 * 
 */
public interface BondPropertyCalculator extends PropertyCalculator {
  /**
   * Calculate a property for a chemical bond.
   * @param bond to calculate for.
   * @return the value of the calculation
   */
  public AnnotationValue calculateForBond(IBond bond) throws CalculationFailedException;
}
