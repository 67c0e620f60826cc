/*
 * Scores a molecule as a double for a named category.
 */
package com.talleto.interfaces;

import org.openscience.cdk.interfaces.IAtomContainer;

public interface ILikelihoodCategoryEvaluator {

    double evaluate(String categoryName, IAtomContainer molecule);
}
