/*
 * Removes the whole connected fragment that contains the annotated atom. It collects atoms outward
 * from the start atom until the set stops growing, then deletes each collected atom with its
 * bonds.
 */
package com.talleto.annotation.impl.transform;

import com.talleto.annotation.Annotation;
import com.talleto.interfaces.ITrafoAnnotationImplementation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

public class DeleteFragmentAnnotation extends Annotation implements ITrafoAnnotationImplementation {

	private static final long serialVersionUID = -7441867792777891322L;

	@Override
	public boolean isPluralAnnotation() {
		return false;
	}

	@Override
	public IAtomContainer transform(IAtomContainer molecule) {
		IAtom start = (IAtom) getAnnotatedObject();
		List<IAtom> stoplist = molecule.getConnectedAtomsList(start);
		HashSet<IAtom> atomlist = new HashSet<IAtom>();
		atomlist.add(start);
		atomlist.addAll(stoplist);

		// grow the set until no new connected atoms are found
		while (atomlist.addAll(getConnectedAtoms(molecule, stoplist))) {
			// Each pass adds the neighbours of every collected atom. For the chain A-B-C-D started
			// at A, the first check adds C, this pass reaches D, and the next check adds nothing,
			// which ends the loop.
			for (IAtom a : atomlist) {
				stoplist.addAll(molecule.getConnectedAtomsList(a));
			}
			atomlist.addAll(stoplist);
		}

		// Deletion waits until collection is finished, so the traversal always sees the intact
		// bonds.
		for (IAtom a : atomlist) {
			molecule.removeAtomAndConnectedElectronContainers(a);
		}
		return molecule;
	}
	
	private List<IAtom> getConnectedAtoms( IAtomContainer molecule, List<IAtom> atomlist ) {
		List<IAtom> connected = new ArrayList<IAtom>();
		for( IAtom atom : atomlist ) {
			connected.addAll(molecule.getConnectedAtomsList(atom));
		}
		return connected;
	}

}
