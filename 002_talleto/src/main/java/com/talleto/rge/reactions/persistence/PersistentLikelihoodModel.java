/*
 * Holds a named likelihood model as a JPA entity that owns its categories through the llhModel
 * link on each PersistentLikelihoodCategory. Whenever the category collection is set, extended or
 * queried, getValuesRange rescans the numeric category values into the transient minValue and
 * maxValue. getScaledValue then maps a Double category onto that range and an Integer category
 * onto the category count. Any other data type is taken as the name of an evaluator class that
 * scores the value against a molecule. pack and expand move the model through XML, listing its
 * categories only by id for the caller to resolve.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.interfaces.IExportableImportable;
import com.talleto.interfaces.ILikelihoodCategory;
import com.talleto.interfaces.ILikelihoodCategoryEvaluator;
import com.talleto.interfaces.ILikelihoodModel;
import com.talleto.rge.reactions.NamedEntity;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Class implements ILikelihoodModel*/
@Entity
@Table(name = "craft_llh")
@NamedQueries({
		@NamedQuery(name = PersistentLikelihoodModel.FIND_BY_ID, query = "select p from PersistentLikelihoodModel p where p.id=:id"),
		@NamedQuery(name = PersistentLikelihoodModel.COUNT, query = "select count(p) from PersistentLikelihoodModel p"),
		@NamedQuery(name = PersistentLikelihoodModel.LOAD_ALL, query = "select p from PersistentLikelihoodModel p") })
public class PersistentLikelihoodModel extends NamedEntity implements ILikelihoodModel,
		Serializable {

	private static final long serialVersionUID = -7878075918495074360L;

	public static final String FIND_BY_ID = "PersistentLikelihoodModel.FIND_BY_ID";
	public static final String LOAD_ALL = "PersistentLikelihoodModel.LOAD_ALL";
	public static final String COUNT = "PersistentLikelihoodModel.COUNT";

	/** logger instance */
	@Transient
	private transient Logger log = Logger.getLogger(PersistentLikelihoodModel.class);
	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id")
	private Long id;

	@Column(name = "model_name", nullable = false)
	private String name = "<New model>";

	@Column(name = "model_ref")
	private String reference;

	// This is the inverse side of the category's llhModel link, with cascade on remove only.
	// Deleting a model deletes its categories, but persisting or merging it leaves them alone.
	// Rows load in ascending id order, which is also the order in which pack writes them.
	@OneToMany(cascade = { CascadeType.REMOVE }, mappedBy = "llhModel")
	@OrderBy(value = "id asc")
	private Collection<PersistentLikelihoodCategory> categories;
	/** comment for this object */
	@Column(name = "comment", length = 1024)
	private String comment = "";
	// Range cache filled by getValuesRange and read only by the Double branch of getScaledValue;
	// until a scan over a non-empty collection runs, both fields keep these initial values.
	@Transient
	private double minValue = Double.MAX_VALUE;
	@Transient
	private double maxValue = Double.MIN_VALUE;

	public PersistentLikelihoodModel() {
		super();
	}

	/** Constructor, sets id and categories vector */
	public PersistentLikelihoodModel(final Long id) {
		super();
		this.id = id;
		categories = new Vector<PersistentLikelihoodCategory>();
	}

	public PersistentLikelihoodModel(Long id, String name, String reference,
			Collection<PersistentLikelihoodCategory> categories) {
		super();
		this.id = id;
		this.name = name;
		this.reference = reference;
		// Goes through setCategories, so the range is computed at once. This constructor therefore
		// throws IllegalStateException when it receives several categories whose numeric values
		// are all equal.
		setCategories(categories);
	}

	/** @return Long */
	@Override
	public Long getId() {
		return id;
	}

	/**
	 * set id
	 * 
	 * @param id
	 *            id to set
	 */
	@Override
	public void setId(final Long id) {
		this.id = id;
	}

	/** @return name of this entry */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * set the name
	 * 
	 * @param name
	 *            the name to set
	 */
	@Override
	public void setName(final String name) {
		this.name = name;
	}

	/** @return reference this model was derived from */
	public String getReference() {
		return reference;
	}

	/**
	 * set the reference
	 * 
	 * @param reference
	 *            the reference to set
	 */
	public void setReference(String reference) {
		this.reference = reference;
	}

	/**
	 * get the model comment
	 * 
	 * @return object comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * set the comment
	 * 
	 * @param comment
	 *            the comment to set
	 */
	public void setComment(final String comment) {
		this.comment = comment;
	}

	/**
	 * get model categories
	 * 
	 * @return model categories
	 */
	public Collection<PersistentLikelihoodCategory> getCategories() {
		return this.categories;
	}

	/**
	 * set categories
	 * 
	 * @param categories
	 *            the model categories
	 */
	public void setCategories(Collection<PersistentLikelihoodCategory> categories) {
		this.categories = categories;
		// The collection is assigned before the rescan. A zero range over several categories
		// therefore throws IllegalStateException to the caller with the new collection already in
		// place.
		getValuesRange();
	}
	
	public void addCategory(PersistentLikelihoodCategory category){
		// Creates a LinkedList on first use; the category's own llhModel is not set here, and that
		// field is what JPA stores for the link.
		if(null==categories)
			categories = new LinkedList<PersistentLikelihoodCategory>();
		categories.add(category);
		try {
			// A zero range is only logged here, so categories with equal values can be added one
			// at a time even though setCategories would reject the same collection.
			getValuesRange();
		} catch (IllegalStateException e) {
			log.warn("Zero values range, ignored in addCategory()");
		}
	}

	/**
	 * Get a scaled likelihood value for a category of this model
	 * 
	 * @param llhCategory
	 *            A likelihood category object, having a name by which its value is searched in the
	 *            map
	 * @param molecule
	 *            molecule to check for
	 * @return Scaled likelihood value
	 */
	@Override
	public double getScaledValue(ILikelihoodCategory llhCategory, IAtomContainer molecule) {
		double scaledValue = 0;
		// Rescans first so the bounds reflect the current collection; like setCategories, this can
		// throw IllegalStateException.
		getValuesRange();
		for (PersistentLikelihoodCategory category : categories) {
			// Matches on name alone; the first matching category is used, and if none matches the
			// result stays 0.
			if (category.getName().equals(llhCategory.getName())) {
				String cls = category.getDataType();
				try {
					if (cls.equals(Integer.class.getCanonicalName())) {
						int value = Integer.parseInt(category.getValue());
						// Scaled by the category count, e.g. value 2 in a model with 4 categories
						// gives (2 - 0.5) / 4 = 0.375.
						scaledValue = (value - 0.5) / categories.size();
					} else if (cls.equals(Double.class.getCanonicalName())) {
						// Inverted against the range of all numeric categories, so the smallest
						// value gives 1 and the largest gives 0; with 1.0, 3.0 and 5.0, the value
						// 3.0 gives (5 - 3) / 4 = 0.5.
						double value = Double.parseDouble(category.getValue());
						// a single value has no range: it sits mid-scale
						scaledValue = maxValue > minValue ? (maxValue - value) / (maxValue - minValue) : 0.5;
					} else {
						// A new evaluator is created by reflection on every call, so the named
						// class needs an accessible no-argument constructor; it receives the raw
						// value string and the molecule.
						try {
							// other data types name an evaluator class
							ILikelihoodCategoryEvaluator eval = (ILikelihoodCategoryEvaluator) Class.forName(cls) .newInstance();
							scaledValue = eval.evaluate(category.getValue(), molecule);
						} catch (ClassNotFoundException e) {
							log.error("Could not load evaluator class, zero-value returned", e);
							// On a load or instantiation failure the error is logged and the loop
							// moves on to any later category with the same name, so the method may
							// still return 0.
							continue;
						} catch (IllegalAccessException e) {
							log.error("Could not access the evaluator class,"
											+ "zero-value returned", e);
							continue;
						} catch (InstantiationException e) {
							log.error("Could not create an instance for evaluator [" + cls
											+ "], zero value returne", e);
							continue;
						}
					}
				} catch (NumberFormatException e) {
					// A stored value that does not parse as its recorded type aborts with a
					// RuntimeException naming both.
					throw new RuntimeException("A stored likelihood value of ["
							+ category.getValue() + "] does not fit into [" + cls + "] data type",
							e);
				}
				break;
			}
		}
		return scaledValue;
	}

	// Resets the bounds to positive and negative infinity, then folds in every Integer and Double
	// value, skipping other types. A null or empty collection leaves the cached bounds untouched.
	// The check throws only for more than one category, so values "2" and "2" throw, while a lone
	// "2" gives a zero range that getScaledValue maps to 0.5, and "2" with "7" gives min 2 and max
	// 7.
	private void getValuesRange() {
		if (null != categories && !categories.isEmpty()) {
			minValue = Double.POSITIVE_INFINITY;
			maxValue = Double.NEGATIVE_INFINITY;
			String cls = "";
			String value = "";
			for (PersistentLikelihoodCategory category : categories) {
				cls = category.getDataType();
				value = category.getValue();
				if (cls.equals(Integer.class.getCanonicalName())) {
					int intValue = Integer.parseInt(value);
					if (intValue > maxValue)
						maxValue = intValue;
					if (intValue < minValue)
						minValue = intValue;
				} else if (cls.equals(Double.class.getCanonicalName())) {
					double doubleValue = Double.parseDouble(value);
					if (doubleValue > maxValue)
						maxValue = doubleValue;
					if (doubleValue < minValue)
						minValue = doubleValue;
				}
			}
			if ((maxValue - minValue) == 0 && categories.size() > 1)
				throw new IllegalStateException("Range of category values is 0 for [" + name + "]");
		}
	}

	@Override
	public String pack() {
		// Export needs at least one category, and the model and every category must have ids,
		// because only those ids are written.
		if (null == getCategories() || getCategories().isEmpty())
			throw new NullPointerException("Likelihood model [" + getName() + "] "
					+ "has no categories assigned");
		Element document = new Element(ImportExportManager.getAlias(this.getClass()));
		document.addAttribute(new Attribute("id", this.id.toString()));
		document.addAttribute(new Attribute("name", name));
		Element ref = new Element("reference");
		ref.appendChild(getReference());
		document.appendChild(ref);
		Element comment = new Element("comment");
		comment.appendChild(this.comment);
		document.appendChild(comment);
		for (PersistentLikelihoodCategory cat : getCategories()) {
			// Each category becomes an element that holds just its id, not its name, value or
			// comment.
			Element category = new Element(ImportExportManager.getAlias(cat.getClass()));
			category.appendChild(cat.getId().toString());
			document.appendChild(category);
		}
		Document theDoc = new Document(document);
		return theDoc.toXML();
	}

	@Override
	public IExportableImportable.UnresolvedReferences expand(String xmlData) {
		// Follows the same contract as the category's expand: only a new instance may be filled,
		// the XML id goes to unresolvedRefs.id, and name, reference and comment are applied
		// directly.
		if (null != getId())
			throw new IllegalStateException("Can only apply expand() to a new instnace");
		IExportableImportable.UnresolvedReferences unresolvedRefs = new IExportableImportable.UnresolvedReferences();
		unresolvedRefs.references = new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();
		Builder parser = createParser();
		try {
			Document document = parser.build(new StringReader(xmlData));
			Element rootElement = document.getRootElement();
			if (!rootElement.getLocalName().equals(ImportExportManager.getAlias(this.getClass())))
				throw new RuntimeException("Invalid document root: [" + rootElement.toString() + "]");
			unresolvedRefs.id = Long.valueOf(rootElement.getAttributeValue("id"));
			setName(rootElement.getAttributeValue("name"));
			Elements children = rootElement.getChildElements();
			for (int i = 0; i < children.size(); i++) {
				Element child = children.get(i);
				String name = child.getLocalName();
				if (name.equals("comment"))
					this.setComment(child.getValue());
				else if (name.equals("reference"))
					this.setReference(child.getValue());
				else if (name.equals(ImportExportManager.getAlias(PersistentLikelihoodCategory.class))) {
					Class entityClass = PersistentLikelihoodCategory.class;
					Collection<Long> idsList = unresolvedRefs.references.get(entityClass);
					if (null == idsList) {
						idsList = new Vector<Long>();
						unresolvedRefs.references.put(entityClass, idsList);
					}
					idsList.add(Long.valueOf(child.getValue()));
				} else
					throw new RuntimeException("Invalid element [" + name + "]");
			}
		} catch (ParsingException e) {
			log.error("Parsing exception", e);
			throw new RuntimeException("Unable to parse document", e);
		} catch (IOException e) {
			log.error("IO error reading document", e);
			throw new RuntimeException("Unable to read document", e);
		}
		return unresolvedRefs;
	}

	/** Creates a parser that rejects DOCTYPE declarations, so no external entities are resolved */
	private static Builder createParser() {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new Builder(reader);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException("Unable to create XML parser", e);
		} catch (SAXException e) {
			throw new RuntimeException("Unable to create XML parser", e);
		}
	}

}
