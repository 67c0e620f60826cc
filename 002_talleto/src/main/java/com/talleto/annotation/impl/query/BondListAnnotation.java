package com.talleto.annotation.impl.query;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationValue;
import com.talleto.interfaces.IQueryAnnotationImplementation;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;

/**
 * This class performs the matching for bond list annotations. A BOND_LIST
 * annotation is a list of bond type labels (S, A, D, T) or the "any bond"
 * character "~".
 */
public class BondListAnnotation extends Annotation implements
		IQueryAnnotationImplementation {

	/** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
    * making it incompatible with some old serialized engine instances
    */
   private static final long serialVersionUID = 249960735690935775L;

   /* Array for all of the symbols encoded in the list */
   private List<String> bondTypes;

   /* constant for special "any bond" character */
   private final String ANY_BOND = "~";

   /* hashtable for bond type labels */
   private final Hashtable<IBond.Order,String> bondTypeLabels = new Hashtable<IBond.Order,String>();

   /**
    * Constructor
    */
   public BondListAnnotation() {
       // Maps bond order to the label used in the list; an aromatic bond is labelled A whatever
       // its order. Orders not listed here have no label.
       this.bondTypeLabels.put(IBond.Order.SINGLE, "S");
       this.bondTypeLabels.put(IBond.Order.DOUBLE, "D");
       this.bondTypeLabels.put(IBond.Order.TRIPLE, "T");
   }

   /**
    * See {@link IQueryAnnotationImplementation#match}
    */
   @Override
   public boolean match(final IChemObject candidateCHEMOBJ) {

       if (!(candidateCHEMOBJ instanceof IBond)) {

           throw new IllegalArgumentException("Candidate is not IBond");
       }

       // Rebuilt on every call from the values. Each value must be a String, or stringValue throws
       // IllegalStateException.
       this.bondTypes = new ArrayList<String>();

       if (null != getValues()) {

           for (final AnnotationValue value : getValues()) {
               this.bondTypes.add(value.stringValue());
           }
       }
       // The annotated object must be an IBond. The candidate matches when its order equals that
       // bond's order, whatever labels are listed.
       final IBond annotatedBond = (IBond) getAnnotatedObject();
       final IBond candidateBond = (IBond) candidateCHEMOBJ;

       // A candidate whose order has no label can still match through ~ or through the annotated
       // bond's order.
       return this.bondTypes.contains(ANY_BOND)
               || (annotatedBond.getOrder() == candidateBond.getOrder())
               || this.bondTypes.contains(candidateBond.isAromatic() ? "A" : this.bondTypeLabels.get(candidateBond.getOrder()));
   }


    /**
     * @see IAnnotationImplementation#isPluralAnnotation
     */
    @Override
	public boolean isPluralAnnotation() {

        return true;
    }


}
