/*
 * Pseudo atom used as a wildcard query: it keeps a pseudo source's label, is typed "Dummy", and
 * accepts atoms by atomic number alone.
 */
package com.talleto.query;

import org.openscience.cdk.PseudoAtom;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;

/** Query atom matching any atom with an atomic number greater than 3.
 */
public class AnyHeavyQueryAtom  extends PseudoAtom implements IQueryAtom {

    private static final long serialVersionUID = -136084806612072224L;

    public AnyHeavyQueryAtom() {
        // Passing null fails the instanceof check, so no label is set.
        this(null);
    }

    public AnyHeavyQueryAtom(IAtom atom) {
        if (atom instanceof IPseudoAtom) {
            setLabel(((IPseudoAtom) atom).getLabel());
        }
        setAtomTypeName("Dummy");
    }

    @Override
	public boolean matches(IAtom atom) {
        // For example, carbon (6) matches, while lithium (3) and hydrogen (1) do not.
        return atom.getAtomicNumber() > 3;
    }

	public void setOperator(String operator) {
    }

}
