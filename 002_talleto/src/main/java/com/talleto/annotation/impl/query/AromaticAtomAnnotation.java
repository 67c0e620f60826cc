package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * The match() method takes a candidate atom and returns its aromatic flag.
 * It also checks that the value is set.
 *
 *
 */
public class AromaticAtomAnnotation extends Annotation implements IQueryAnnotationImplementation {

    private static final long serialVersionUID = 3397252793264784773L;


    /**
     * Most annotations will only implement this method; some implement a proprietary
     * set of methods.
     * @param candidateCHEMOBJ The object to attempt to match against
     * @return True if annotation holds for the supplied CHEM OBJ
     */
    @Override
	public boolean match(final IChemObject candidateCHEMOBJ) {

        // A non-atom fails with IllegalArgumentException and a missing value with
        // IllegalStateException, both before any flag is read.
        if(!(candidateCHEMOBJ instanceof IAtom)) {

            throw new IllegalArgumentException("Candidate is not IAtom");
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


    /**
     * @return A String representation of the attribute value(s).
     */
    @Override
	public final String getAnnotationLabel() {

        // The default ? survives only when reading the value throws, that is, when it is missing
        // or not Boolean. True gives a and false gives an empty label.
        String result = "?";
        try {

            final boolean aromatic = getValue(0).booleanValue();
            if(aromatic) {

                result = "a";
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
