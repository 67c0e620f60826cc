package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import java.util.Iterator;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IAtomContainer;

public class BreakConjugatedSystemAnnotation extends Annotation implements ITrafoAnnotationImplementation {
	
	private static final long serialVersionUID = -6273697609828752310L;
	
	@Override
	public boolean isPluralAnnotation() {
		return false;
	}
	
	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		IBond bond = (IBond) getAnnotatedObject();
		
		// The aromatic and conjugated flags are cleared on the bond and on each of its atoms;
		// nothing else in the molecule changes.
		bond.setFlag(CDKConstants.ISAROMATIC, false);
		bond.setFlag(CDKConstants.ISCONJUGATED, false);
		
		for (Iterator<IAtom> iterator = bond.atoms().iterator(); iterator.hasNext();) {
			IAtom atom = iterator.next();
			atom.setFlag(CDKConstants.ISAROMATIC, false);
			atom.setFlag(CDKConstants.ISCONJUGATED, false);
		}
 		
		return molecule;
	}

}
