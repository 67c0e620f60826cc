package com.talleto.rge.reactions;

/**
 * This utility class lists possible roles of components of a chemical reaction. 
 *
 */
public enum ReactionComponentRole {
    /**
     * The three roles a component can take in a reaction.
     */
    REACTANT, PRODUCT, AGENT
    
}
