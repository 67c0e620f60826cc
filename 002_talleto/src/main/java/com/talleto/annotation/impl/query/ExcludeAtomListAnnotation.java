package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationValue;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * This class performs the NOT matching for atom list annotations. A EXCLUDE ATOM_LIST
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
 */
public class ExcludeAtomListAnnotation extends Annotation implements
		IQueryAnnotationImplementation {

	/** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
    * making it incompatible with some old serialized engine instances
    */
   private static final long serialVersionUID = -6441983610519469619L;

   /* Array for all of the symbols encoded in the list */
   private List<String> symbols;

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
       boolean charged = false;
       boolean isValency = false;
       boolean isConnectivity = false;
       String hydrogenatedSymbol = "";
       String chargedSymbol = "";
       String valencySymbol = "";
       String connectivitySymbol = "";

       // Rebuilt on every call. With no values the list stays empty, nothing can be excluded, and
       // every atom matches.
       this.symbols = new ArrayList<String>();

       if (null != getValues()) {

           for (final AnnotationValue value : getValues()) {

               // Every value must be a String, or stringValue throws IllegalStateException.
               final String symbol = value.stringValue();
               // Whole-string match: #7H2 turns on the hydrogen check, but #7H12 does not, since
               // the count is a single digit from 0 to 8.
               if (symbol.matches(hydrogenatedPattern)) {

                   isH = true;
               }
               // A minus or plus anywhere in a symbol turns on the charge check.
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
           if (null != explicitH) {

               // Example: atomic number 8 with 1 explicit hydrogen gives #8H1.
               hydrogenatedSymbol = ("#" + candidateAtom.getAtomicNumber())
                       + "H" + explicitH;
           }
       }

       if (charged) {

           final int formalCharge = candidateAtom.getFormalCharge();

           // The symbol is followed by one sign per unit of charge. N with +1 gives N+, and O with
           // -2 gives O--.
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

               valencySymbol = ("#" + candidateAtom.getAtomicNumber()) + "v"
                       + valency;
           }
       }

       if (isConnectivity) {
           final Integer connectivity = candidateAtom
                   .getProperty("CRAFT.AtomConnectivity");
           if (null != connectivity) {

               connectivitySymbol = ("#" + candidateAtom.getAtomicNumber())
                       + "X" + connectivity;
           }
       }

       // True only when neither any built symbol nor the plain element symbol is listed. Unlike in
       // AtomListAnnotation, * has no special meaning here.
       return !((isH && this.symbols.contains(hydrogenatedSymbol))
               || (charged && this.symbols.contains(chargedSymbol))
               || (isValency && this.symbols.contains(valencySymbol))
               || (isConnectivity && this.symbols
                       .contains(connectivitySymbol)) || this.symbols.contains(candidateAtom.getSymbol()));
   }


    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     */
    @Override
	public boolean isPluralAnnotation() {

        return true;
    }


    /**
     * @return A String representation of the attribute value(s).
     */
    @Override
	public String getAnnotationLabel() {

        final StringBuffer sb = new StringBuffer();

        /* List "NOT" symbols with leading "!" */
        for (final AnnotationValue value : getValues()) {

            // Each value appears in its own text form with a leading !, so C and N+ give !C,!N+.
            sb.append("!" +  value.autoStringValue()).append(",");
        }

        // This guard stops an empty value list from deleting at index -1.
        if (sb.length() > 0) {

            sb.deleteCharAt(sb.length() - 1); // remove trailing comma
        }

        return sb.toString();
    }

}
