/*
 * Reads annotation key definitions from a schema-validated XML dictionary into one shared
 * instance, then answers lookups and grouped queries over them. The private constructor parses the
 * bundled resource. readPropertyKeysFromFile merges definitions from a file into the same map and
 * clears the group cache. Keys are stored under their dictRef ("rge:annotation:" + group + ":" +
 * domain) joined to the title. getKeyGroupForObject maps the object's class to a domain through
 * DOMAIN, gathers the keys whose dictRef matches, and caches the result for each class and group
 * pair.
 */
package com.talleto.annotation;

import com.talleto.rge.reactions.persistence.PersistentReactionRule;
import com.talleto.rge.reactions.persistence.PersistentReactionType;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;
import nu.xom.ValidityException;

import org.apache.log4j.Logger;
import org.openscience.cdk.Atom;
import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.Bond;
import org.openscience.cdk.PseudoAtom;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Singleton-factory for <code>Annotation</code> implementations. Create and use the available
 * annotations.
 * 
 */
public class AnnotationFactory {
    private Logger log = Logger.getLogger(AnnotationFactory.class);
    /**
     * Maps dictRef + ":" + title to its key, so a later definition with the same group, domain and
     * title replaces the earlier one; getAnnotationKey expects this composite string, not the bare
     * title attribute.
     */
    private Hashtable<String, AnnotationKey> knownAnnotations;
    /**
     * Lazily created cache of grouped keys; it is set to null after each successful file load so
     * that groups are rebuilt and include the new keys.
     */
    private Hashtable<AnnotationFactory.AnnotationGroup, Collection<AnnotationKey>> keyGroups;
    /**
     * Declared before DOMAIN, so static initialization runs this constructor before the DOMAIN
     * block fills the map; the constructor must not consult DOMAIN.
     */
    private static final AnnotationFactory INSTANCE = new AnnotationFactory();
    public static final String ANNOTATION_NAMESPACE_URI = "http://www.molecular-networks.com/schema/rge-annotations.xsd";
    /*
     * parser configuration constants
     */
    protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
    protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
    protected static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
    protected static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
    
    /**
     * The map used to find the annotation domain for a particular object class.
     */
    public static final Hashtable<String, String> DOMAIN = new Hashtable();
    static {
        // Lookup uses the exact canonical name of the object's runtime class, so a class not
        // listed here, including a subclass of a listed one, has no domain.
        DOMAIN.put(IAtom.class.getCanonicalName(), "atom");
        DOMAIN.put(Atom.class.getCanonicalName(), "atom");
        DOMAIN.put(IPseudoAtom.class.getCanonicalName(), "atom");
        DOMAIN.put(PseudoAtom.class.getCanonicalName(), "atom");
        DOMAIN.put(IBond.class.getCanonicalName(), "bond");
        DOMAIN.put(Bond.class.getCanonicalName(), "bond");
        DOMAIN.put(IAtomContainer.class.getCanonicalName(), "molecule");
        DOMAIN.put(AtomContainer.class.getCanonicalName(), "molecule");
        DOMAIN.put(PersistentReactionType.class.getCanonicalName(), "reaction-type");
        DOMAIN.put(PersistentReactionRule.class.getCanonicalName(), "reaction-rule");
    }

    /**
     * Create a new instance of AnnotationFactory using the built-in resource file for 
     * initialization
     */
    private AnnotationFactory() {
        log.debug("Initializing annotations from built-in dictionary resource");
        knownAnnotations = new Hashtable<String, AnnotationKey>();
        // The error code becomes the JVM exit status: 1 parser setup, 2 invalid document, 3 parse
        // error, 4 implementation class missing, 5 I/O failure.
        int error = 0;
        Exception ex = null;
        String msg = null;
        try {
            loadAnnotationKeys(new InputStreamReader(
                    AnnotationFactory.class.getResourceAsStream("/com/talleto/resources/rge-annotations.xml")));
        } catch (SAXException e) {
            msg = "Unable to initialize org.apache.xerces.parsers.SAXParser parser, aborting\n";
            ex = e;
            error = 1;
        } catch (ValidityException e) {
            msg = "Not a valid annotation dictionary, aborting";
            ex = e;
            error = 2;
        } catch (ParsingException e) {
            msg = "Error parsing annotation dictionary, aborting";
            ex = e;
            error = 3;
        } catch (ClassNotFoundException e) {
            msg = "Cannot find annotation implementation, aborting";
            ex = e;
            error = 4;
        } catch (IOException e) {
            msg = "Error during AnnotationFactory initialization, aborting";
            ex = e;
            error = 5;
        }
        // Checked load failures end the process, while unchecked ones thrown by parseAnnotations,
        // such as IllegalArgumentException, propagate out of class initialization instead.
        if (error != 0) {
            log.fatal(msg, ex);
            System.exit(error);
        }
    }

    /**
     * Returning the instance of the AnnotationFactory.
     * 
     * @return singleton instance of the AnnotationFactory
     */
    public static final AnnotationFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Load the annotation keys from the supplied annotation dictionary file.
     * 
     * @param propertiesFile the file with annotation data
     */
    public void readPropertyKeysFromFile(File propertiesFile) {
        // Failures here are only logged and the caller gets no signal; keys already in the map
        // stay loaded.
        log.debug("Loading annotations from " + propertiesFile.getAbsolutePath());
        try {
            loadAnnotationKeys(new FileReader(propertiesFile));
            // Reached only when loading succeeds; if parsing throws partway, keys put before the
            // failure remain but the old cached groups are kept.
            keyGroups = null;
        } catch (SAXException e) {
            log.error("Unable to initialize org.apache.xerces.parsers.SAXParser parser, aborting", e);
        } catch (ValidityException e) {
            log.error("Not a valid annotation dictionary, aborting", e);
        } catch (ParsingException e) {
            log.error("Error parsing annotation dictionary, aborting", e);
        } catch (ClassNotFoundException e) {
            log.error("Cannot find annotation implementation, aborting", e);
        } catch (IOException e) {
            log.error("Error during AnnotationFactory initialization, aborting", e);
        }
    }

    /**
     * Enumerate the keys of all known annotations
     * 
     * @return enumeration of all known annotations
     */
    public Enumeration<AnnotationKey> allAnnotationKeys() {
        // Returns the live Hashtable enumeration, in no defined order.
        return knownAnnotations.elements();
    }

    /**
     * Get an annotation key
     * 
     * @param title the annotation title (ID)
     * 
     * @return the annotation key for the given title
     */
    public AnnotationKey getAnnotationKey(String title) {
        return knownAnnotations.get(title);
    }

    /**
     * Utility-method to get all <code>AnnotationKey</code>s that bear a certain group in the
     * domain of the given object.
     * 
     * @param obj the domain object to fetch the annotation keys for
     * @param group the annotation group identifier
     * @return Collection of matching annotation keys
     */
    public Collection<AnnotationKey> getKeyGroupForObject(
            final Object obj, final String group) {
        if (null == keyGroups) {
            keyGroups = new Hashtable<AnnotationFactory.AnnotationGroup, Collection<AnnotationKey>>();
        }

        // The cache key uses getClass().getName() rather than the canonical name used by DOMAIN,
        // so two classes in the same domain get separate cache entries.
        AnnotationGroup queryGroup = new AnnotationGroup(obj, group);
        // look in the cache first
        Collection<AnnotationKey> keys = keyGroups.get(queryGroup);

        // The domain check runs even on a cache hit, so a class without a domain always throws.
        // Example: an Atom queried with group "query" maps to "atom" and gives the dictRef
        // "rge:annotation:query:atom".
        String annotationDictionary = DOMAIN.get(obj.getClass().getCanonicalName());
        if (null == annotationDictionary) {
            throw new IllegalArgumentException(obj.getClass().getCanonicalName() + " - unknown domain for annotations");
        }
        
        // check if this query group has been found (and stored) before
        if (keys == null) {
            // iterate over all keys, including the new keys
            keys = new TreeSet();
            AnnotationKey key;
            String dictRef = "rge:annotation:" + group + ":" + annotationDictionary;
            log.debug("Initializing group " + dictRef);
            for (Enumeration keyEnum = knownAnnotations.elements(); keyEnum.hasMoreElements();) {
                key = (AnnotationKey) keyEnum.nextElement();
                log.debug("Found key " + key.getDictRef() + " : " + key.getTitle());
                if (key.getDictRef().equals(dictRef)) {
                    log.debug("Stored in group");
                    keys.add(key);
                }
            }
            // store group as a collection, so we don't have to iterate each time
            keyGroups.put(queryGroup, keys);
        }

        // Callers get a read-only view of the cached set; the same set is returned until a file
        // load clears the cache.
        return Collections.unmodifiableCollection(keys);
    }

    private void loadAnnotationKeys(InputStreamReader propFileReader)
            throws IOException, ValidityException, SAXException, ClassNotFoundException, ParsingException {

        // Namespace awareness, DTD validation and XML Schema validation are all enabled on the
        // Xerces SAX parser, and the resolver below supplies the schema.
        XMLReader parser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME);
        parser.setFeature(NAMESPACES_FEATURE_ID, true);
        parser.setFeature(VALIDATION_FEATURE_ID, true);
        parser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, true);
        parser.setEntityResolver(new AnnotationSchemaResolver());

        // With validation on, build throws ValidityException for an invalid document; the whole
        // document is built before any key is added.
        Builder bldr = new Builder(parser, true);
        Document d = bldr.build(propFileReader);
        parseAnnotations(d);
    }

    private void parseAnnotations(Document d) throws ClassNotFoundException {
        //process document
        Element root = d.getRootElement();
        // Only direct children in the annotation namespace are read; elements in other namespaces
        // are skipped.
        Elements annoGroups = root.getChildElements("annotation-group", ANNOTATION_NAMESPACE_URI);
        for (int i = 0; i < annoGroups.size(); i++) {
            Element agrp = annoGroups.get(i);
            String groupName = agrp.getAttributeValue("group");
            log.debug("Annotation group " + i + ": " + groupName);

            Elements annos = agrp.getChildElements("annotation", ANNOTATION_NAMESPACE_URI);
            for (int j = 0; j < annos.size(); j++) {
                Element anno = annos.get(j);
                //mandatory data
                String title = anno.getAttributeValue("title");
                String type = anno.getAttributeValue("dataType");
                String domain = anno.getAttributeValue("domain");
                String impl = anno.getAttributeValue("implementation");
                // A missing or non-integer priority attribute makes parseInt throw
                // NumberFormatException, which none of the callers catch.
                int priority = Integer.parseInt(anno.getAttributeValue("priority"));
                // The AnnotationKey constructor loads the implementation class with Class.forName,
                // so an unknown class stops parsing with ClassNotFoundException after earlier keys
                // were already stored.
                AnnotationKey key = new AnnotationKey(title, type, domain, groupName, impl, priority);
                //optional data
                Attribute minValueAttr = anno.getAttribute("minValue");
                if (null != minValueAttr) {
                    key.setMinValue(minValueAttr.getValue());
                }

                Attribute maxValueAttr = anno.getAttribute("maxValue");
                if (null != maxValueAttr) {
                    key.setMaxValue(maxValueAttr.getValue());
                }

                //label and description are required as well
                Element lbl = anno.getFirstChildElement("label", ANNOTATION_NAMESPACE_URI);
                // getFirstChildElement returns null when the element is absent, so a missing label
                // or description fails here with a NullPointerException.
                key.setLabel(lbl.getValue().trim());
                Element descr = anno.getFirstChildElement("description", ANNOTATION_NAMESPACE_URI);
                key.setDescription(descr.getValue().trim());
                //comment is optional
                Element cmnt = anno.getFirstChildElement("comment", ANNOTATION_NAMESPACE_URI);
                // An absent comment, or one that is blank after trimming, falls back to the
                // description text.
                if (null != cmnt && ! "".equals(cmnt.getValue().trim())) {
                    key.setComment(cmnt.getValue().trim());
                } else {
                    key.setComment(key.getDescription());
                }

                //constraints
                Elements valSpaceElems = anno.getChildElements("value", ANNOTATION_NAMESPACE_URI);

                // Each value element adds a name-to-value entry to the accepted values; a repeated
                // name keeps the last value.
                if (null != valSpaceElems && valSpaceElems.size() > 0) {
                    Map<String, String> avs = new Hashtable();
                    Element ve;
                    for (int k = 0; k < valSpaceElems.size(); k++) {
                        ve = valSpaceElems.get(k);
                        String val = ve.getValue();
                        // A value list is rejected for boolean types; for other types each value
                        // must parse as the declared type. Example: dataType "xsd:integer" with
                        // the value "1.5" throws IllegalArgumentException.
                        if (type.startsWith("xsd:boolean")) {
                            throw new IllegalArgumentException("Illegal annotation: list of allowed values set for a boolean annotation ["
                                    + key.getDictRef() + "]");
                        }
                        checkDataType(type, val);

                        avs.put(ve.getAttributeValue("name"), val);
                    }
                    key.setAcceptedValues(avs);
                }

                //calculator
                Element calcClassElem = anno.getFirstChildElement("calculator", ANNOTATION_NAMESPACE_URI);
                if (null != calcClassElem) {
                    createCalculator(calcClassElem, key);
                }

                // add the built key to the collection of all known annotations
                knownAnnotations.put(key.getDictRef() + ":" + key.getTitle(), key);
                // j is the index within the current group, not a running total across groups.
                log.debug("Loaded " + j + ": " + key.getDictRef() + ":" + key.getTitle());
            }
        }
    }

    private void createCalculator(Element calcClassElem, AnnotationKey key) {
        // todo implement
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Matching is by prefix, so any type string beginning with "xsd:integer" or "xsd:double" is
     * checked; every other type accepts any string.
     */
    private void checkDataType(String rawType, String value) {
        try {
            if (rawType.startsWith("xsd:integer")) {
                Integer.parseInt(value);
            } else if (rawType.startsWith("xsd:double")) {
                Double.parseDouble(value);
            }
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Illegal allowed value ["
                    + value + "] set for " + rawType + "annotation value",
                    nfe);
        }
    }

    /**
     * Utility class to resolve the annotation schema location.
     */
    private class AnnotationSchemaResolver implements EntityResolver {

        /**
         * {@inheritDoc}
         */
        public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            // publicId and systemId are ignored; every entity request gets the bundled XSD, so
            // validation does not depend on the schema location named in the document.
            return new InputSource(AnnotationSchemaResolver.class.getResourceAsStream(
                    "/com/talleto/resources/rge-annotations.xsd"));
        }
    }

    /**
     * Cache key for getKeyGroupForObject, pairing the object's class name with the group name.
     */
    private class AnnotationGroup {

        String object;
        String group;

        AnnotationGroup(Object o, String group) {
            this.object = o.getClass().getName();
            this.group = group;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof AnnotationGroup) {
                AnnotationGroup ag = (AnnotationGroup) obj;
                // Two groups are equal when both the class name and the group string match.
                return this.object.equals(ag.object) && this.group.equals(ag.group);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Combines both fields as 17 * (17 * 7 + h(object)) + h(group), with 0 used for a null
            // field.
            int hash = 7;
            hash = 17 * hash + (this.object != null ? this.object.hashCode() : 0);
            hash = 17 * hash + (this.group != null ? this.group.hashCode() : 0);
            return hash;
        }
    }
}
