/*
 * Matches a candidate bond by its aliphatic flag and builds a query label from the annotation's
 * first value. match rejects anything that is not a bond and an unset first value, but its result
 * comes only from the candidate's ISALIPHATIC flag, not from that value; getAnnotationLabel is the
 * only method that reads the value as a boolean.
 */
package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;

public class AliphaticBondAnnotation extends Annotation implements IQueryAnnotationImplementation {

    private static final long serialVersionUID = -6085454321798787244L;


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
        // the aliphatic flag
        return candidateCHEMOBJ.getFlag(CDKConstants.ISALIPHATIC);
    }


    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     */
    public boolean isPluralAnnotation() {

        return false;
    }


    @Override
	public final String getAnnotationLabel() {

        // The label stays "?" when reading value 0 as a boolean fails, because a missing value or
        // a non-Boolean one throws and the exception is swallowed; true gives "!@" and false gives
        // an empty label.
        String result = "?";
        try {

            final boolean aromaticFlag = getValue(0).booleanValue();
            if(aromaticFlag) {

                result = "!@";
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
