package com.talleto.interfaces;

import org.openscience.cdk.interfaces.IMolecule;

public interface ILikelihoodCategoryEvaluator {

    /**
     * Scores the molecule for the category identified by its name.
     */
    double evaluate(String categoryName, IMolecule molecule);
}
