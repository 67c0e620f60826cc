package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import java.util.Hashtable;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IMolecule;

public class ReplaceBondAnnotation extends Annotation implements ITrafoAnnotationImplementation {
	
	private static final long serialVersionUID = -8960231860604322506L;

	private Hashtable<String, Double> bondTypes;
	
	/**
	 * Constructor.
	 */
	public ReplaceBondAnnotation() {
		bondTypes = new Hashtable<String, Double>();
		bondTypes.put("S", 1.0);
		bondTypes.put("D", 2.0);
		bondTypes.put("T", 3.0);
	}
	
	@Override
	public IMolecule transform(IMolecule molecule) {
		IBond bond = (IBond) getAnnotatedObject();
		// Value 0 picks the new order: "S" gives 1.0, "D" 2.0, "T" 3.0; any other string makes get
		// return null and throws.
		String newtype = getAnnotation().getValue(0).stringValue();
		bond.setOrder(bondTypes.get(newtype).doubleValue());
		return molecule;
	}
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}
	
}
