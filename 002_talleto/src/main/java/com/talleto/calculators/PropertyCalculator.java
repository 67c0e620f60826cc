package com.talleto.calculators;

/**
 * 
 * This interface defines a calculator that
 * determines a value for a property of a 
 * chemical structure. 
 * 
 *
 */
public interface PropertyCalculator {
}
