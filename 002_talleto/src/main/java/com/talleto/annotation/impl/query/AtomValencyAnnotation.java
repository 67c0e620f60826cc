package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * Annotation for Atom Valency.
 *
 */
public class AtomValencyAnnotation extends Annotation implements
        IQueryAnnotationImplementation {

	/** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
    * making it incompatible with some old serialized engine instances
    */
   private static final long serialVersionUID = -2662971923919506991L;


    public boolean match(final IChemObject candidateCHEMOBJ) {

        if(!(candidateCHEMOBJ instanceof IAtom)) {

            throw new IllegalArgumentException("Candidate is not IAtom");
        }
        if(null == getValue(0)) {

            throw new IllegalStateException("Annotation value not set");
        }

        final Integer valency = ((IAtom) candidateCHEMOBJ)
                .getProperty("CRAFT.AtomValency");
        if (null == valency) {

            return false;
        }
        return getValue(0).intValue() == valency.intValue();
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
	public String getAnnotationLabel() {

        if (null != getValue(0)) {

            final StringBuffer sb = new StringBuffer();
            sb.append("[v").append(getValue(0).intValue()).append(']');

            return sb.toString();
        }

        return "";

    }
}
