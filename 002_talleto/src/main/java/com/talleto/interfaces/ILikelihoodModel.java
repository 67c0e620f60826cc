/*
 * Serializable model that returns a scaled double for a category and a molecule.
 */
package com.talleto.interfaces;

import java.io.Serializable;

import org.openscience.cdk.interfaces.IAtomContainer;

public interface ILikelihoodModel extends Serializable {

	public double getScaledValue(ILikelihoodCategory category, IAtomContainer molecule);
}
