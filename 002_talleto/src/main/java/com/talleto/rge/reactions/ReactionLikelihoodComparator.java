/*
 * Orders reaction rules by their estimated likelihood for one fixed candidate structure, highest
 * first.
 */
package com.talleto.rge.reactions;

import com.talleto.rge.reactions.persistence.PersistentReactionRule;

import java.util.Comparator;

import org.openscience.cdk.interfaces.IAtomContainer;

public class ReactionLikelihoodComparator implements Comparator< PersistentReactionRule > {
    private IAtomContainer candidate;

    /**
     * Hidden so that no comparator exists without a candidate.
     */
    @SuppressWarnings ( "unused" )
    private ReactionLikelihoodComparator () { }
    
    public ReactionLikelihoodComparator ( IAtomContainer candidate ) {
        this.candidate = candidate;
    }

    @Override
    public int compare ( PersistentReactionRule rule1, PersistentReactionRule rule2 ) {
        double a = rule1.getEstimatedLikelihood ( candidate );
        double b = rule2.getEstimatedLikelihood ( candidate );
        // The order is reversed: likelihoods 0.8 and 0.3 give -1, putting 0.8 first.
        if ( a < b )
            return 1;
        if ( a > b )
            return -1;
        return 0;
    }
    
}
