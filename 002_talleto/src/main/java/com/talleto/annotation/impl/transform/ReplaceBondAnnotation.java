/*
 * Sets the order of the annotated bond to the one named by value 0, where S, D and T stand for
 * single, double and triple.
 */
package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import java.util.Hashtable;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IAtomContainer;

public class ReplaceBondAnnotation extends Annotation implements ITrafoAnnotationImplementation {
	
	private static final long serialVersionUID = -8960231860604322506L;

	private Hashtable<String, IBond.Order> bondTypes;
	
	/**
	 * Constructor.
	 */
	public ReplaceBondAnnotation() {
		bondTypes = new Hashtable<String, IBond.Order>();
		bondTypes.put("S", IBond.Order.SINGLE);
		bondTypes.put("D", IBond.Order.DOUBLE);
		bondTypes.put("T", IBond.Order.TRIPLE);
	}
	
	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		IBond bond = (IBond) getAnnotatedObject();
		String newtype = getAnnotation().getValue(0).stringValue();
		// A code missing from the table yields null, and that null is passed to setOrder.
		bond.setOrder(bondTypes.get(newtype));
		return molecule;
	}
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}
	
}
