/*
 * Writes the Annotation properties of molecules, atoms and bonds into CML output as scalar child
 * elements, the reverse of what RGEConvention reads. Each customize method checks that the node is
 * a XOM Element, then addCustomProperties scans the object's properties for AnnotationKey keys
 * with Annotation values, and addAnnotation appends one scalar per value carrying the key's
 * dictRef and title. The molecule element is also tagged with the convention AC_NAME.
 */
package com.talleto.cml;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationKey;
import com.talleto.annotation.AnnotationValue;

import java.util.Iterator;

import nu.xom.Attribute;
import nu.xom.Element;

import org.apache.log4j.Logger;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.libio.cml.ICMLCustomizer;
import org.xmlcml.cml.element.CMLScalar;

/**
 * A CML customizer for the RGE convention.
 *
 */
public class RGECustomizer implements ICMLCustomizer {

	private Logger log = Logger.getLogger(RGECustomizer.class);
	
	public void customize(IAtomContainer molecule, Object nodeToAdd)
			throws Exception {
		// Only a XOM Element can take child scalars and attributes, so any other node fails with
		// CDKException.
		if (!(nodeToAdd instanceof Element))
			throw new CDKException("NodeToAdd must be of type nu.xom.Element!");

		// since this is an RGE derived molecule, add custom properties and set
		// the "convention" attribute.
		addCustomProperties(nodeToAdd, molecule);
		((Element) nodeToAdd).addAttribute(new Attribute("convention",
				RGEConvention.AC_NAME));
	}

	public void customize(IAtom atom, Object nodeToAdd) throws Exception {
		if (!(nodeToAdd instanceof Element))
			throw new CDKException("NodeToAdd must be of type nu.xom.Element!");
		addCustomProperties(nodeToAdd, atom);

		// always write a hydrogen count of zero
		Element nodeElemToAdd = (Element) nodeToAdd;
		// Removes any hydrogenCount the writer already set, so the element ends up with a single
		// attribute whose value is 0.
		Attribute hydrogenCountAtt = nodeElemToAdd
				.getAttribute("hydrogenCount");
		if (null != hydrogenCountAtt)
			nodeElemToAdd.removeAttribute(hydrogenCountAtt);
		nodeElemToAdd.addAttribute(new Attribute("hydrogenCount", "0"));
	}

	public void customize(IBond bond, Object nodeToAdd) throws Exception {
		if (!(nodeToAdd instanceof Element))
			throw new CDKException("NodeToAdd must be of type nu.xom.Element!");
		addCustomProperties(nodeToAdd, bond);
	}

	private void addAnnotation(Annotation annotation, Element elementToAdd)
			throws IllegalStateException, RuntimeException {
		// An empty annotation writes nothing; otherwise a plural annotation yields one scalar per
		// value, all with the same dictRef and title.
		if (!annotation.isEmpty()) {
			AnnotationKey key = annotation.getKey();

			for (AnnotationValue value : annotation.getValues()) {
				CMLScalar scalar = new CMLScalar();

				scalar.setDictRef(key.getDictRef());
				
				scalar.setTitle(key.getTitle());

				// fill scalar according to value type
				Class valueType = value.getValueType();
				// Integer, Double and Boolean values keep their type; any other value type, Long
				// included, is written through stringValue.
				if (valueType.equals(Integer.class)) {
					scalar.setValue(value.intValue());
				} else if (valueType.equals(Double.class)) {
					scalar.setValue(value.doubleValue());
				} else if (valueType.equals(Boolean.class)) {
					// boolean values get an explicit xsd dataType
					scalar.addAttribute(new Attribute("dataType", "xsd:boolean"));
					// Writes the text "true" or "false".
					scalar.appendChild(value.booleanValue()+"");
				} else {
					scalar.setValue(value.stringValue());
				}

				elementToAdd.appendChild(scalar);
			}
		}
	}

	private void addCustomProperties(Object nodeToAdd, IChemObject chemObject)
			throws RuntimeException, IllegalStateException {
		Element elementToAdd = (Element) nodeToAdd;

		if (null != chemObject.getProperties()
				&& chemObject.getProperties().size() > 0) {
			for (Iterator keys = chemObject.getProperties().keySet().iterator(); keys
					.hasNext();) {
				Object key = keys.next();
				// Properties under other key types, or whose value is not an Annotation, are
				// skipped.
				if (key instanceof AnnotationKey) {
					Object value = chemObject.getProperty(key);
					if (value instanceof Annotation) {
						addAnnotation((Annotation) value, elementToAdd);
					}
				}
			}
		}
	}

}
