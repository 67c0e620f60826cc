/*
 * Matches a candidate bond by its aromatic flag and builds a query label from the annotation's
 * first value. match rejects anything that is not a bond and an unset first value, then returns
 * the candidate's ISAROMATIC flag whether the stored value is true or false.
 */
package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;

public class AromaticBondAnnotation extends Annotation implements IQueryAnnotationImplementation {

    private static final long serialVersionUID = -280419625047474101L;


    /**
     * @see IQueryAnnotationImplementation#match
     */
    public boolean match(final IChemObject candidateCHEMOBJ) {

        if(!(candidateCHEMOBJ instanceof IBond)) {

            throw new IllegalArgumentException("Candidate is not IBond");
        }
        if(null == getValue(0)) {

            throw new IllegalStateException("Annotation value not set");
        }
        // the aromatic flag
        return candidateCHEMOBJ.getFlag(CDKConstants.ISAROMATIC);
    }


    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     */
    public boolean isPluralAnnotation() {

        return false;
    }


    @Override
	public final String getAnnotationLabel() {

        // The label stays "?" when value 0 is missing or not a Boolean, since the exception is
        // swallowed; true yields ":" and false an empty label.
        String result = "?";
        try {

            final boolean aromatic = getValue(0).booleanValue();
            if(aromatic) {

                result = ":";
            }
            else {

                result = "";
            }
        }
        catch (final Exception e) {

            // Do nothing.
        }

        return result;
    }

}
