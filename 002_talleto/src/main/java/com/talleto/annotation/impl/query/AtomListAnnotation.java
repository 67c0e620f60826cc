package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationValue;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * This class performs the matching for atom list annotations. An ATOM_LIST
 * annotation may be represented as a list of any of the following list:
 *
 * 1. atom symbol - eg. C should match C, c
 * 2. atoms with H explicit count - eg. #2H2
 * 3. atoms with formal charge - eg. -1, ++
 * 5. atoms with defined connectivity  - e.g. #6X3
 * 6. atoms with defined valency  - e.g. #7v3
 *
 * Note: candidate atoms with a combination set properties are checked for all
 * properties, e.g. N may be checked against N-, #7H2, #7v2
 *
 * Future: add NOT condition - """!""" - to symbols check to allow exclusion of that
 * atom - e.g. '"C,c,!C!c"' to allow aromatic, notaromatic C atoms, e.g. which
 * will match 'C' in both "COC" and and also "ClCCl".
 *
 */
public class AtomListAnnotation extends Annotation implements
		IQueryAnnotationImplementation {

	/** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
     * making it incompatible with some old serialized engine instances
     */
    private static final long serialVersionUID = -6441983610519469619L;

    /* Array for all of the symbols encoded in the list */
    private List<String> symbols;

    /* constant for special "any atom" character */
    private static final String ANY_ATOM = "*";

    /* pattern for '#[1-9]([0-9])*H[0-8]' */
    private static final String hydrogenatedPattern = "#[1-9]([0-9])*H[0-8]";

    /* pattern for '#[1-9]([0-9])*v[0-8]' */
    private static final String valencyPattern = "#[1-9]([0-9])*v[0-8]";

    /* pattern for '#[1-9]([0-9])*X[0-8]' */
    private static final String connectivityPattern = "#[1-9]([0-9])*X[0-8]";


    /**
     * See {@link IQueryAnnotationImplementation#match}
     */
    @Override
    public boolean match(final IChemObject candidateCHEMOBJ) {

        if (! (candidateCHEMOBJ instanceof IAtom)) {

            throw new IllegalArgumentException("Candidate is not IAtom");
        }

        // Find out about combination properties ...

        boolean isH = false;
        // Each category is only compared when at least one list entry is of that kind.
        boolean charged = false;
        boolean isValency = false;
        boolean isConnectivity = false;
        String hydrogenatedSymbol = "";
        String chargedSymbol = "";
        String valencySymbol = "";
        String connectivitySymbol = "";

        // Rebuilt from the values on every call, so changed values take effect on the next match.
        // With no values, the list is empty.
        this.symbols = new ArrayList<String>();

        if (null != getValues()) {

            for (final AnnotationValue value : getValues()) {

                // Every value must be a String, or stringValue throws IllegalStateException.
                final String symbol = value.stringValue();
                // matches requires the whole symbol to fit the pattern. #7H2 sets the flag, while
                // #07H2 and #7H9 do not.
                if (symbol.matches(hydrogenatedPattern)) {

                    isH = true;
                }
                // A minus or plus anywhere in a symbol switches on the charge check.
                if (symbol.contains("-") || symbol.contains("+")) {

                    charged = true;
                }
                if (symbol.matches(valencyPattern)) {

                    isValency = true;
                }
                if (symbol.matches(connectivityPattern)) {

                    isConnectivity = true;
                }

                this.symbols.add(symbol);
            }
        }
        final IAtom candidateAtom = (IAtom) candidateCHEMOBJ;

        if (isH) {

            final Integer explicitH = candidateAtom.getProperty("CRAFT.ExplicitHydrogenCount");
            // Without the property, no hydrogen symbol is built.
            if (null != explicitH) {

                // Built in the list's own form: atomic number 7 with 2 explicit hydrogens gives
                // #7H2.
                hydrogenatedSymbol = ("#" + candidateAtom.getAtomicNumber())
                        + "H" + explicitH;
            }
        }

        if (charged) {

            final int formalCharge = candidateAtom.getFormalCharge();

            // The sign is repeated once per unit of charge. An O with charge -2 gives O--, and an
            // uncharged atom gives just its symbol.
            chargedSymbol = candidateAtom.getSymbol();

            if (formalCharge != 0) {

                for (int i = 0; i < Math.abs(formalCharge); i++) {

                    chargedSymbol += (formalCharge < 0 ? '-' : '+');
                }
            }
        }

        if (isValency) {

            final Integer valency = candidateAtom
                    .getProperty("CRAFT.AtomValency");
            if (null != valency) {

                // Example: atomic number 7 with valency 3 gives #7v3.
                valencySymbol = ("#" + candidateAtom.getAtomicNumber()) + "v"
                        + valency;
            }
        }

        if (isConnectivity) {
            final Integer connectivity = candidateAtom
                    .getProperty("CRAFT.AtomConnectivity");
            if (null != connectivity) {

                // Example: atomic number 6 with connectivity 3 gives #6X3.
                connectivitySymbol = ("#" + candidateAtom.getAtomicNumber())
                        + "X" + connectivity;
            }
        }

        // an asterisk matches any atom at all
        return this.symbols.contains(ANY_ATOM)
                || (isH && this.symbols.contains(hydrogenatedSymbol))
                || (charged && this.symbols.contains(chargedSymbol))
                || (isValency && this.symbols.contains(valencySymbol))
                || (isConnectivity && this.symbols
                        .contains(connectivitySymbol))
                || this.symbols.contains(candidateAtom.getSymbol());
    }


    /**
     * @see IAnnotationImplementation#isPluralAnnotation()
     */
    @Override
    public boolean isPluralAnnotation() {

        return true;
    }

}
