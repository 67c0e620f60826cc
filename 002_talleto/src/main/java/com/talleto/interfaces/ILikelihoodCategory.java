/*
 * Serializable category that exposes a name and a value, both strings.
 */
package com.talleto.interfaces;

import java.io.Serializable;

public interface ILikelihoodCategory extends Serializable {

    public String getName();
    public String getValue();
}
