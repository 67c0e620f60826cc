/*
 * Wraps a source atom as a query atom whose matching is driven by the query annotations stored
 * among its properties. The constructor copies coordinates and scalar fields, moves
 * annotation-valued properties into a private list, copies the rest as ordinary properties, and
 * builds a bracketed label; matches then walks that list.
 */
package com.talleto.query;

import com.talleto.interfaces.IQueryAnnotationImplementation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.openscience.cdk.Atom;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;

/** Query atom that matches atoms satisfying all query annotations attached to the source atom.
 */ 
public class AnnotatedQueryAtom extends Atom implements IAtom, IQueryAtom, IPseudoAtom
{
	private static final long serialVersionUID = -8652491988937302576L;

	private String label;

	private int attachPointNum;
	
	/**
	 * Annotations taken from the source's properties, in the map's iteration order; null when the
	 * source carries none.
	 */
	private List<IQueryAnnotationImplementation> annotations;


	public AnnotatedQueryAtom(IAtom atom)
	{
		super(atom.getSymbol());

		// Coordinates are assigned to the inherited fields directly, so this atom shares the
		// source's point objects; a null point stays null.
		if (atom.getPoint2d() != null) {
	        this.point2d = atom.getPoint2d();
	    } else {
	        this.point2d = null;
	    }
	    // Atom3D part
	    if (atom.getPoint3d() != null) {
	        this.point3d = atom.getPoint3d();
	    } else {
	        this.point3d = null;
	    }
	    if (atom.getFractionalPoint3d() != null) {
	        this.fractionalPoint3d = atom.getFractionalPoint3d();
	    } else {
	        this.fractionalPoint3d = null;
	    }
	    // Atom part
	    this.setAtomTypeName(atom.getAtomTypeName());
	    this.setAtomicNumber(atom.getAtomicNumber());
	    this.setBondOrderSum(atom.getBondOrderSum());
	    this.setCharge(atom.getCharge());
	    this.setCovalentRadius(atom.getCovalentRadius());
	    this.setExactMass(atom.getExactMass());
	    this.setFlags(atom.getFlags());
	    this.setFormalCharge(atom.getFormalCharge());
	    this.setHybridization(atom.getHybridization());
	    this.setImplicitHydrogenCount(atom.getImplicitHydrogenCount());
	    this.setID(atom.getID());
	    this.setMassNumber(atom.getMassNumber());
	    this.setMaxBondOrder(atom.getMaxBondOrder());
	    this.setNaturalAbundance(atom.getNaturalAbundance());
	    this.setNotification(atom.getNotification());
	    this.setStereoParity(atom.getStereoParity());
	    this.setSymbol(atom.getSymbol());
	    this.setValency(atom.getValency());
	    // Properties part
	    Enumeration enumeration = Collections.enumeration(atom.getProperties().keySet());
	    while (enumeration.hasMoreElements()) {
	      Object key = enumeration.nextElement();
	      Object property = atom.getProperty(key);
	      // retrieve annotations
	      if(property instanceof IQueryAnnotationImplementation){
	          if (null==annotations) annotations = new ArrayList<IQueryAnnotationImplementation>();
	          annotations.add((IQueryAnnotationImplementation) property);
	      }
	      // retrieve any other properties
	      else   this.setProperty(key, property);
	    }
	    // set label
	    constructLabel(annotations);
	}


	/**
	 * The operator argument is ignored; matching depends on the annotation list alone.
	 */
	public void setOperator(String operator)
	{
	}


	public boolean matches(IAtom atom)
	{
		// Logical AND over all annotations that stops at the first failure; with annotations p and
		// q, if p rejects the atom then q is never asked.
		boolean ret = true;
		for (IQueryAnnotationImplementation annotation: annotations){
			ret = ret && annotation.match(atom);
			if (!ret) break;
		}
		return ret;
	}



	public final String getLabel()
	{
		return label;
	}


	public void setLabel(String label)
	{
		this.label = label;
	}


	/**
	 * attachPointNum is only stored and returned; matching never reads it.
	 */
	public int getAttachPointNum()
	{
		return attachPointNum;
	}


	public void setAttachPointNum(int attachPointNum)
	{
		this.attachPointNum = attachPointNum;
	}


	/**
	 * The return type is narrowed to IPseudoAtom, and the cast holds because this class implements
	 * it.
	 */
	public IPseudoAtom clone() throws CloneNotSupportedException
	{
		return (IPseudoAtom) super.clone();
	}


	private void constructLabel(List<IQueryAnnotationImplementation> queryAnnotations) {
		// Joins each annotation's label with ";" inside brackets, so two annotations labelled X
		// and Y give "[X;Y]"; setLabel then replaces label.
		StringBuffer ret = new StringBuffer("[");
		for(Iterator<IQueryAnnotationImplementation> iter = queryAnnotations.iterator(); iter.hasNext();){
			ret.append(iter.next().getAnnotation().getAnnotationLabel());
			if (iter.hasNext()) ret.append(";");
		}
		ret.append("]");
		setLabel(ret.toString());
	}


}
