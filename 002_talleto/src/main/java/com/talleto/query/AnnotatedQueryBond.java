/*
 * Wraps a source bond as a query bond that is matched by the query annotations found among its
 * properties. The constructor copies electron count, ID, notification, order and stereo and
 * separates annotation properties from the rest; matches requires every annotation to accept.
 */
package com.talleto.query;

import com.talleto.interfaces.IQueryAnnotationImplementation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.openscience.cdk.Bond;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;

/** Query bond that matches bonds satisfying all query annotations attached to the source bond.
 */ 
public class AnnotatedQueryBond extends Bond implements IBond, IQueryBond
{
	private static final long serialVersionUID = -8652491988937302576L;

	private List<IQueryAnnotationImplementation> annotations;
		
	public AnnotatedQueryBond(IBond bond)
	{
		// The bond starts with no atoms; QueryContainerBuilder attaches the query atoms and copies
		// the flags afterwards.
		super();
		// recopy properties from IBond
	    this.setElectronCount(bond.getElectronCount());
	    this.setID(bond.getID());
	    this.setNotification(bond.getNotification());
	    this.setOrder(bond.getOrder());
	    this.setStereo(bond.getStereo());
	    // Properties part
	    Enumeration enumeration = Collections.enumeration(bond.getProperties().keySet());
	    while (enumeration.hasMoreElements()) {
	      Object key = enumeration.nextElement();
	      Object property = bond.getProperty(key);
	      // retrieve annotations
	      if(property instanceof IQueryAnnotationImplementation){
	          if (null==annotations) annotations = new ArrayList<IQueryAnnotationImplementation>();
	          annotations.add((IQueryAnnotationImplementation) property);
	      }
	      // retrieve any other properties
	      else  this.setProperty(key, property);
	    }
	}


	@Override
	public boolean matches(IBond bond)
	{
		// Short-circuit AND: the first annotation that returns false ends the loop with false.
		boolean ret = true;
		for (IQueryAnnotationImplementation annotation: annotations){
			ret = ret && annotation.match(bond);
			if (!ret) break;
		}
		return ret;
	}

}
