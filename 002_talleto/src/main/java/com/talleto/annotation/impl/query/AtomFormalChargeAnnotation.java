package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * Annotation for Formal Charge on atom. Note that the formal charge on an atom
 * is independent of the valency.
 *
 */
public class AtomFormalChargeAnnotation extends Annotation implements
        IQueryAnnotationImplementation {

    /** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
    * making it incompatible with some old serialized engine instances
    */
    private static final long serialVersionUID = 8056859180459508594L;

    /**
     * Checks if the candidate Charged Atom has the same value as this
     * annotation
     */
    public boolean match(final IChemObject candidateCHEMOBJ) {

        // Non-atoms are rejected with IllegalArgumentException before the value is looked at.
        if (!(candidateCHEMOBJ instanceof IAtom)) {

            throw new IllegalArgumentException("Candidate is not IAtom");
        }

        if (null == getValue(0)) {

            throw new IllegalStateException("Annotation value not set");
        }

        // The stored value must be an Integer, since intValue throws IllegalStateException for
        // other types. For example, a stored -1 matches only atoms with formal charge -1.
        return (getValue(0).intValue() == ((IAtom) candidateCHEMOBJ)
                .getFormalCharge());
    }

    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     */
    public boolean isPluralAnnotation() {

        return false;
    }

}
