/*
 * Reads RGE annotation scalars out of CML while the inherited CDK reader module parses, and
 * attaches them as Annotation properties to molecules, atoms and bonds. startElement records an
 * empty CMLCustomScalarProperty for each scalar whose dictRef starts with AC_NAME, keyed by its
 * owner, such as "m2:a5", built from molCounter and the inherited atom or bond counter.
 * characterData collects the scalar's text in cData, and endElement stores the trimmed text as
 * that property's value. storeData then walks the current molecule, rebuilds the same keys from
 * each atom's and bond's 1-based position, and turns every stored property into an annotation
 * value through addAnnotation.
 */
package com.talleto.cml;

import com.talleto.annotation.Annotation;
import com.talleto.annotation.AnnotationFactory;
import com.talleto.annotation.AnnotationKey;
import com.talleto.annotation.AnnotationValue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.io.cml.ICMLModule;
import org.openscience.cdk.io.cml.RGECoreModule;
import org.xml.sax.Attributes;

/**
 * A CML convention for representing RGE network data 
 * in the CML format.
 *
 */
public class RGEConvention extends RGECoreModule {
	/**
	 * Prefix that a scalar's dictRef must start with to be read here; RGECustomizer also writes it
	 * as the molecule element's convention attribute.
	 */
	public static final String AC_NAME = "rge:annotation";
	/**
	 * Element names matched against the end of the parse path to tell which owner, if any, a
	 * scalar belongs to.
	 */
	public static final String MOLECULE = "molecule";
	public static final String ATOM = "atom";
	public static final String BOND = "bond";
	public static final String SCALAR = "scalar";

	private Logger log = Logger.getLogger(RGEConvention.class);

	// custom properties
	private Hashtable<String, ArrayList<CMLCustomScalarProperty>> atomProperties;

	/**
	 * Scalars per bond key such as "m1:b3", in document order; the last entry is the one
	 * endElement fills.
	 */
	private Hashtable<String, ArrayList<CMLCustomScalarProperty>> bondProperties;

	/**
	 * Scalars per molecule key such as "m1", which has no atom or bond part.
	 */
	private Hashtable<String, ArrayList<CMLCustomScalarProperty>> molProperties;

	/**
	 * Counts molecule elements started; startDocument does not reset it, so the nth molecule seen
	 * by this instance gets the prefix m followed by n.
	 */
	private int molCounter = 0;

	/**
	 * Prefixes for the owner keys; atom and bond keys join the molecule part with a colon, e.g.
	 * m1:a2 or m1:b4.
	 */
	private static final String ATOM_ID_PREFIX = "a";

	private static final String BOND_ID_PREFIX = "b";

	private static final String MOL_ID_PREFIX = "m";

	/**
	 * dictRef of the element most recently started, or null when it has none; endElement and
	 * characterData test it, so it describes a scalar only while no other element has started
	 * inside it.
	 */
	private String myDictRef;

	/**
	 * Text of the open scalar per owner key, such as "m2:a5". endElement copies it, trimmed, into
	 * that owner's most recent scalar.
	 */
	private Hashtable<String, String> cData = new Hashtable<String, String>();

	public RGEConvention(IChemFile chemFile) {
		super(chemFile);
	}

	public RGEConvention(ICMLModule parent) {
		super(parent);
	}

	public void startDocument() {

		super.startDocument();
		// The lazy getters create a map only when it is absent, so maps filled by an earlier
		// document on this instance are kept; only cData is replaced with an empty table.
		atomProperties = lazyAtomProperties();
		bondProperties = lazyBondProperties();
		molProperties = lazyMolProperties();
		cData = new Hashtable<String, String>();
	}

	public void startElement(CMLStack xpath, String uri, String localName,
			String raw, Attributes atts) {

		super.startElement(xpath, uri, localName, raw, atts);

		if (xpath.endsWith(MOLECULE)) {
			log.debug("Start MOLECULE");
			// Incremented before any scalar of this molecule is seen, so the first molecule's
			// scalars get keys starting with m1.
			molCounter++;
		}

		// Overwritten for every element, so an element without dictRef sets it to null and turns
		// off the checks below until another element sets it.
		myDictRef = atts.getValue("dictRef");

		if (null != myDictRef && myDictRef.startsWith(RGEConvention.AC_NAME)) {

			if (xpath.endsWith(SCALAR)) {
				// The property starts with an empty value; endElement fills it once all of the
				// scalar's text has arrived.
				CMLCustomScalarProperty property = customScalar(atts);

				// Stays empty for a scalar that is not directly under an atom, bond or molecule,
				// so its text collects under the key "" and the scalar goes into no map.
				String key = "";
				if (xpath.endsWith(ATOM, SCALAR)) {
					log.debug("Start ATOM SCALAR " + localName);
					// With molCounter 2 and atomCounter 5 this gives m2:a5.
					key = MOL_ID_PREFIX + molCounter + ":" + ATOM_ID_PREFIX
							+ atomCounter;
					ArrayList<CMLCustomScalarProperty> properties = lazyAtomProperties()
							.get(key);

					// Several scalars on one atom share the key and accumulate in document order.
					if (null == properties)
						properties = new ArrayList<CMLCustomScalarProperty>();

					properties.add(property);
					lazyAtomProperties().put(key, properties);
					log.debug("Added " + property.toString() + " to atom " + key);
				} else if (xpath.endsWith(BOND, SCALAR)) {
					log.debug("Start BOND SCALAR " + localName);
					key = MOL_ID_PREFIX + molCounter + ":" + BOND_ID_PREFIX
							+ bondCounter;
					ArrayList<CMLCustomScalarProperty> properties = lazyBondProperties()
							.get(key);
					if (null == properties)
						properties = new ArrayList<CMLCustomScalarProperty>();

					properties.add(property);
					lazyBondProperties().put(key, properties);
					log.debug("Added " + property.toString() + " to bond " + key);
				}

				else if (xpath.endsWith(MOLECULE, SCALAR)) {
					log.debug("Start MOLECULE SCALAR " + localName);
					key = MOL_ID_PREFIX + molCounter;
					ArrayList<CMLCustomScalarProperty> properties = lazyMolProperties()
							.get(key);
					if (null == properties)
						properties = new ArrayList<CMLCustomScalarProperty>();

					properties.add(property);
					lazyMolProperties().put(key, properties);
					log.debug("Added " + property.toString() + " to molecule "
							+ key);
				}
				// the new scalar's text starts empty
				cData.put(key, "");

			}
		}
	}

	public void endElement(CMLStack xpath, String uri, String localName, String raw) {

		super.endElement(xpath, uri, localName, raw);

		String key = "";

		String value = "";

		// Repeats startElement's dictRef and path tests; because myDictRef belongs to the last
		// started element, a closing scalar passes only if nothing started inside it.
		if (null != myDictRef && myDictRef.startsWith(RGEConvention.AC_NAME)) {
			if (xpath.endsWith(ATOM, SCALAR)) {
				key = MOL_ID_PREFIX + molCounter + ":" + ATOM_ID_PREFIX
						+ atomCounter;
				log.debug("End ATOM  " + xpath.toString() + key);
				ArrayList<CMLCustomScalarProperty> list = lazyAtomProperties()
						.get(key);
				if (null != list && list.size() > 0) {
					// Only the newest property for the key is filled, since it is the scalar being
					// closed; the earlier ones already received their values.
					CMLCustomScalarProperty property = list.get(list.size() - 1);
					// Trimming drops the whitespace around the text, so " 1.5 " becomes "1.5".
					value = cData.get(key).trim();
					property.setValue(value);
					log.debug("Found " + key + " value " + value);
				}
			}

			else if (xpath.endsWith(BOND, SCALAR)) {
				key = MOL_ID_PREFIX + molCounter + ":" + BOND_ID_PREFIX
						+ bondCounter;
				log.debug("End BOND " + xpath.toString() + key);
				ArrayList<CMLCustomScalarProperty> list = lazyBondProperties()
						.get(key);
				if (null != list && list.size() > 0) {
					CMLCustomScalarProperty property = list.get(list.size() - 1);
					value = cData.get(key).trim();
					property.setValue(value);
					log.debug("Found " + key + " value " + value);
				}

			}

			else if (xpath.endsWith(MOLECULE, SCALAR)) {
				key = MOL_ID_PREFIX + molCounter;
				log.debug("End MOLECULE SCALAR " + xpath.toString());
				ArrayList<CMLCustomScalarProperty> list = lazyMolProperties()
						.get(key);
				if (null != list && list.size() > 0) {
					CMLCustomScalarProperty property = list.get(list.size() - 1);
					value = cData.get(key).trim();
					property.setValue(value);
					log.debug("Found " + key + " value " + value);
				}
			}
		}
	}

	public void characterData(CMLStack xpath, char[] ch, int start, int length) {

		// The parser may deliver a scalar's text in several calls; each is appended to the text
		// stored for the same key.
		String value_s = new String(ch, start, length);
		log.debug("CDATA at xpath=" + xpath);
		log.debug("dictRef='" + myDictRef + "'");
		log.debug("data='" + value_s + "'");
		String key = "";

		if (null != myDictRef && myDictRef.startsWith(RGEConvention.AC_NAME)) {

			if (xpath.endsWith(ATOM, SCALAR)) {
				key = MOL_ID_PREFIX + molCounter + ":" + ATOM_ID_PREFIX
						+ atomCounter;
				log.debug("Storing " + key + " value= " + value_s);
				// startElement seeded this key with an empty string, so the first chunk is
				// appended to "" and not to null.
				cData.put(key, cData.get(key) + value_s);

			} else if (xpath.endsWith(BOND, SCALAR)) {
				key = MOL_ID_PREFIX + molCounter + ":" + BOND_ID_PREFIX
						+ bondCounter;
				log.debug("Storing " + key + " value= " + value_s);
				cData.put(key, cData.get(key) + value_s);
			}

			else if (xpath.endsWith(MOLECULE, SCALAR)) {
				key = MOL_ID_PREFIX + molCounter;
				log.debug("Storing " + key + " value= " + value_s);
				cData.put(key, cData.get(key) + value_s);
			}
		}
		// The superclass gets the text after this module, for its own handling.
		super.characterData(xpath, ch, start, length);

	}

	public void storeData() {
		log.debug("******************* Storing collected data **********************");

		// inchi is the inherited field; when it is set, it is kept as the molecule's InChI
		// property.
		if (inchi != null) {
			this.currentMolecule.setProperty("InChI", inchi);
		}

		// The key comes from the current molCounter, so this reads the scalars of the most
		// recently started molecule.
		String key = MOL_ID_PREFIX + molCounter;
		ArrayList<CMLCustomScalarProperty> list = lazyMolProperties().get(key);
		log.debug("Read for molecule " + key + "=" + list);
		if (null != list && list.size() > 0) {
			for (CMLCustomScalarProperty property : list) {
				this.addAnnotation(property, currentMolecule);
			}
		}

		// Atom and bond annotations follow the molecule's; each of these overrides runs the
		// superclass's storing first.
		storeAtomData();
		storeBondData();
		log.debug("******************* Completed storing data **********************");

	}

	public void storeAtomData() {

		super.storeAtomData();

		// 1-based position in the molecule's atom list; the key m<molCounter>:a<position> matches
		// parsed scalars only when the inherited atomCounter had that same value while the atom's
		// scalars were read.
		int atomCount = 1;

		for (Iterator<IAtom> iterator = currentMolecule.atoms().iterator(); iterator.hasNext();) {
			IAtom atom = iterator.next();
			String atomId = MOL_ID_PREFIX + molCounter + ":" + ATOM_ID_PREFIX
					+ atomCount++;

			ArrayList<CMLCustomScalarProperty> list = lazyAtomProperties().get(
					atomId);
			log.debug("Read for atom " + atomId + "=" + list);
			if (null != list && list.size() > 0) {
				for (CMLCustomScalarProperty property : list) {
					// Every scalar on the atom becomes a value; scalars with the same dictRef and
					// title are merged by addAnnotation.
					this.addAnnotation(property, atom);
				}
			}
		}

	}

	public void storeBondData() {

		super.storeBondData();

		// Same 1-based position scheme as storeAtomData, e.g. the third bond of the first molecule
		// looks up m1:b3.
		int bondCount = 1;

		for (Iterator<IBond> iterator = currentMolecule.bonds().iterator(); iterator.hasNext();) {
			IBond bond = iterator.next();

			String bondId = MOL_ID_PREFIX + molCounter + ":" + BOND_ID_PREFIX
					+ bondCount++;
			ArrayList<CMLCustomScalarProperty> list = lazyBondProperties().get(
					bondId);
			log.debug("Read for bond " + bondId + "=" + list);
			if (null != list && list.size() > 0) {
				for (CMLCustomScalarProperty property : list) {
					this.addAnnotation(property, bond);
				}
			}
		}
	}

	/**
	 * Converts one parsed scalar into an Annotation on the object, looking the key up by dictRef,
	 * a colon and title. An unknown key throws IllegalStateException, which is not caught here. An
	 * annotation already stored under the key is reused, so repeated scalars add to a plural
	 * annotation, while a single-valued one has its value at index 0 replaced.
	 */
	private void addAnnotation(CMLCustomScalarProperty property,
			IChemObject object) {
		try {
			AnnotationKey key = AnnotationFactory.getInstance()
					.getAnnotationKey(
							property.getDictRef() + ":" + property.getTitle());
			if (null == key)
				throw new IllegalStateException("Unknown annotation key ["
						+ property.getDictRef() + ":" + property.getTitle()
						+ "]");

			Annotation annotation = object.getProperty(key);
			if (null == annotation)
				annotation = key.instantiate();
			annotation.setKey(key);
			annotation.setAnnotatedObject(object);

			// fill the annotation with a value
			String value = property.getValue();
			AnnotationValue annotationValue = null;
			// Chooses the Java type from the xsd dataType: xsd:double with text "1.5" gives a
			// Double 1.5, while empty text for a numeric type throws NumberFormatException, which
			// is logged and leaves the object's property unchanged.
			if ("xsd:int"
					.equals(property.getDataType())
					|| "xsd:integer".equals(property.getDataType())) {
				annotationValue = new AnnotationValue(new Integer(value));
			} else if ("xsd:long".equals(property.getDataType())) {
				annotationValue = new AnnotationValue(new Long(value));
			} else if ("xsd:double"
					.equals(property.getDataType())
					|| "xsd:float".equals(property.getDataType())) {
				annotationValue = new AnnotationValue(new Double(value));
			} else if ("xsd:boolean".equals(property.getDataType())) {
				// Never throws: any text other than "true", in any letter case, gives false.
				annotationValue = new AnnotationValue(new Boolean(value));
			} else
				// put as string
				annotationValue = new AnnotationValue(value);

			if (annotation.isPluralAnnotation())
				annotation.addValue(annotationValue);
			else
				annotation.setValue(annotationValue,
						0/* first or default location */);
			// Stored even when the annotation was reused, which also records a newly instantiated
			// one on the object.
			object.setProperty(key, annotation);

			log.debug("Setting " + " " + annotation.toString());

		} catch (NumberFormatException e) {
			// the value could not be parsed, log it
			log.error("Could not create annotation value from "
					+ property.toString(), e);
		}
	}

	/*********************************************************************************************************************
	 * private methods
	 ********************************************************************************************************************/

	private CMLCustomScalarProperty customScalar(Attributes atts) {
		// dictRef, title and dataType come from the attributes and are null when an attribute is
		// absent; the value starts empty.
		return new CMLCustomScalarProperty(atts.getValue("dictRef"), atts
				.getValue("title"), atts.getValue("dataType"), "");
	}

	/******************************************************************************************************************************************************************************************************************************************************
	 * lazy initialization methods
	 *****************************************************************************************************************************************************************************************************************************************************/

	private Hashtable<String, ArrayList<CMLCustomScalarProperty>> lazyAtomProperties() {
		// Created on first use, so every caller gets a map even before startDocument has run.
		if (null == atomProperties) {
			log.debug("Initializing atom properties");
			atomProperties = new Hashtable<String, ArrayList<CMLCustomScalarProperty>>();
		}
		return atomProperties;
	}

	private Hashtable<String, ArrayList<CMLCustomScalarProperty>> lazyBondProperties() {
		if (null == bondProperties) {
			log.debug("Initializing bond properties");
			bondProperties = new Hashtable<String, ArrayList<CMLCustomScalarProperty>>();
		}
		return bondProperties;
	}

	private Hashtable<String, ArrayList<CMLCustomScalarProperty>> lazyMolProperties() {
		if (null == molProperties) {
			log.debug("Initializing mol properties");
			molProperties = new Hashtable<String, ArrayList<CMLCustomScalarProperty>>();
		}
		return molProperties;
	}

}
