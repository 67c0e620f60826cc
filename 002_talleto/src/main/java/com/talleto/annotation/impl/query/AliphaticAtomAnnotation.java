package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * The match() method takes a candidate atom and returns its aliphatic flag.
 * It also checks that the value is set.
 *
 *
 */
public class AliphaticAtomAnnotation extends Annotation implements IQueryAnnotationImplementation {

    private static final long serialVersionUID = -786087089674305075L;


    /**
     * Most annotations will only implement this method; some implement a proprietary
     * set of methods.
     * @param candidateCHEMOBJ The object to attempt to match against
     * @return True if annotation holds for the supplied CHEM OBJ
     */
    @Override
	public boolean match(final IChemObject candidateCHEMOBJ) {

        // Anything but an atom fails with IllegalArgumentException, before the value check, so a
        // wrong candidate type is reported first.
        if(!(candidateCHEMOBJ instanceof IAtom)) {

            throw new IllegalArgumentException("Candidate is not IAtom");
        }
        // The value must be present, but only the candidate's flag decides the result.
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


    /**
     * @return A String representation of the attribute value(s).
     */
    @Override
	public final String getAnnotationLabel() {

        // The label is A only for a stored true. False, a missing value or a non-Boolean value all
        // give an empty label, because the exception is swallowed.
        String result = "";
        try {

            final boolean aromaticFlag = getValue(0).booleanValue();
            if(aromaticFlag) {

                result = "A";
            }
        }
        catch (final Exception e) {

            // Do nothing.
        }

        return result;
    }

}
