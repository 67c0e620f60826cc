/*
 * Holds one category of a likelihood model as a JPA entity: a string value, a data type, an
 * optional comment and a many-to-one link to its PersistentLikelihoodModel. Setting the value goes
 * through setDataType, and so do the load, persist and update callbacks. setDataType replaces the
 * type with the Integer or Double class name whenever the value parses as that kind of number.
 * pack writes the category as one XML element that names the model only by id. expand fills a
 * fresh instance from that form and returns the model id as an unresolved reference for the caller
 * to link.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.interfaces.IExportableImportable;
import com.talleto.interfaces.ILikelihoodCategory;
import com.talleto.rge.reactions.NamedEntity;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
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
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** Class implements ILikelihoodCategory */
@Entity
@Table(name = "craft_llh_category")
@NamedQueries({ @NamedQuery(name = PersistentLikelihoodCategory.FIND_BY_ID, query = "select p from PersistentLikelihoodCategory p where p.id=:id"),
	@NamedQuery(name = PersistentLikelihoodCategory.COUNT, query = "select count(p) from PersistentLikelihoodCategory p"),
	@NamedQuery(name = PersistentLikelihoodCategory.LOAD_ALL, query = "select p from PersistentLikelihoodCategory p"),
	@NamedQuery(name = PersistentLikelihoodCategory.FIND_FOR_MODEL_ID, query = "select p from PersistentLikelihoodCategory p where p.llhModel.id=:id") })
public class PersistentLikelihoodCategory extends NamedEntity implements ILikelihoodCategory,
		Serializable {

	private static final long serialVersionUID = -7859260662304978670L;
	/** logger instance */
	@Transient
	private transient Logger log = Logger.getLogger(PersistentLikelihoodCategory.class);

	// Each constant is the name of one @NamedQuery above; FIND_BY_ID and FIND_FOR_MODEL_ID both
	// bind a parameter called id, and the second matches it against the owning model's id.
	public static final String FIND_BY_ID = "PersistentLikelihoodCategory.FIND_BY_ID";
	public static final String LOAD_ALL = "PersistentLikelihoodCategory.LOAD_ALL";
	public static final String FIND_FOR_MODEL_ID = "PersistentLikelihoodCategory.FIND_FOR_MODEL_ID";
	public static final String COUNT = "PersistentLikelihoodCategory.COUNT";

	// With allocationSize 1, every insert takes one id from the craft_id table; the other entities
	// in this package declare the same generator.
	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id", nullable = false, unique = true)
	private Long id;

	@Column(name = "category_name", nullable = false)
	private String name = "<New category>";

	@Column(name = "data_type", nullable = false)
	private String dataType = "";

	@Column(name = "category_value", nullable = false, length = 1024)
	private String value = "<not set>";
	/** comment for this object */
	@Column(name = "comment", length = 1024)
	private String comment = "";

	// This is the owning side of the link: the model_id column is written from this field, so only
	// setLlhModel stores the relation.
	@ManyToOne
	@JoinColumn(name = "model_id")
	private PersistentLikelihoodModel llhModel;

	public PersistentLikelihoodCategory() {
		super();
	}

	/** Constructor, sets id */
	public PersistentLikelihoodCategory(Long id) {
		super();
		this.id = id;
		llhModel = null;
	}

	// dataType is assigned here without inference, so (null, "a", "3", "x.Y", m) keeps "x.Y" until
	// setValue or a persist callback turns it into java.lang.Integer.
	public PersistentLikelihoodCategory(Long id, String name, String value, String dataType,
			PersistentLikelihoodModel parentModel) {
		super();
		this.id = id;
		this.name = name;
		this.value = value;
		this.dataType = dataType;
		llhModel = parentModel;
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

	/** @return comment for this entry */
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
	 * get the category value
	 * 
	 * @return category value assigned to this at this position
	 */
	@Override
	public String getValue() {
		return value;
	}

	/**
	 * set the value
	 * 
	 * @param value
	 *            the value to set
	 */
	public void setValue(final String value) {
		this.value = value;
		// The current type is passed as the fallback, so changing the value from "3" to "high"
		// leaves dataType at java.lang.Integer.
		setDataType(this.dataType);
	}

	/**
	 * Return data type of value, as denoted by canonical class name, like any other Java type
	 * 
	 * @return Data type
	 */
	public String getDataType() {
		return dataType;
	}

	// Runs after loading and before each insert or update, keeping the data_type column in step
	// with what the value parses as.
	@PostLoad
	@PrePersist
	@PreUpdate
	public void checkDataType() {
		this.setDataType(dataType);
	}

	/**
	 * Set the data type for a value
	 * 
	 * @param dataType
	 *            The data type to be used for a value, in canonical form
	 */
	public void setDataType(String dataType) {
		// Integer is tried before Double, so "3" gives java.lang.Integer while "3.0" and "1e2"
		// give java.lang.Double; any other text, or a null value, keeps the argument.
		if (null != value) {
			try {
				Integer.parseInt(value);
				this.dataType = Integer.class.getCanonicalName();
			} catch (NumberFormatException e) {
				try {
					Double.parseDouble(value);
					this.dataType = Double.class.getCanonicalName();
				} catch (NumberFormatException e1) {
					this.dataType = dataType;
				}
			}
		} else {
			this.dataType = dataType;
		}
	}

	/**
	 * Get the associated likelihood model
	 * 
	 * @return the llhModel
	 */
	public PersistentLikelihoodModel getLlhModel() {
		return llhModel;
	}

	/**
	 * Assign a likelihood model to this category
	 * 
	 * @param llhModel
	 *            the llhModel to set
	 */
	public void setLlhModel(PersistentLikelihoodModel llhModel) {
		this.llhModel = llhModel;
	}

	@Override
	public String pack() {
		// The model and the value must be set before export, and so must the id, because it is
		// written with toString.
		if (null == getLlhModel())
			throw new NullPointerException("Likelihood category [" + getName() + "] has no model assigned");
		if (null == getValue())
			throw new NullPointerException("Likelihood category [" + getName() + "] has no value assigned");
		Element document = new Element(ImportExportManager.getAlias(this.getClass()));
		document.addAttribute(new Attribute("id", this.id.toString()));
		document.addAttribute(new Attribute("name", name));
		document.addAttribute(new Attribute("value", value));
		// The model element carries only the model id, so it is left out while the model has none.
		if (null != llhModel && null != llhModel.getId()) {
			Element model = new Element(ImportExportManager.getAlias(PersistentLikelihoodModel.class));
			model.appendChild(llhModel.getId().toString());
			document.appendChild(model);
		}
		// The comment is always written, whether or not it is empty; the data type is not
		// exported, so expand recovers it only from the value.
		Element commentElement = new Element("comment");
		commentElement.appendChild(this.comment);
		document.appendChild(commentElement);
		Document theDoc = new Document(document);
		return theDoc.toXML();
	}

	@Override
	public IExportableImportable.UnresolvedReferences expand(String xmlData) {
		// Only a new instance with a null id may be filled; the id read from the XML goes to
		// unresolvedRefs.id and is never set on this object.
		if (null != getId())
			throw new IllegalStateException("Can only apply expand() to a new instnace");
		IExportableImportable.UnresolvedReferences unresolvedRefs = new IExportableImportable.UnresolvedReferences();
		unresolvedRefs.references = new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();
		// The parser from createParser rejects any document that contains a DOCTYPE declaration.
		Builder parser = createParser();
		try {
			Document document = parser.build(new StringReader(xmlData));
			Element rootElement = document.getRootElement();
			if (!rootElement.getLocalName().equals(ImportExportManager.getAlias(this.getClass())))
				throw new RuntimeException("Invalid document root: [" + rootElement.toString() + "]");
			unresolvedRefs.id = Long.valueOf(rootElement.getAttributeValue("id"));
			setName(rootElement.getAttributeValue("name"));
			// setValue infers the type here; for a text value, a fresh instance keeps the empty
			// default type.
			setValue(rootElement.getAttributeValue("value"));
			Elements children = rootElement.getChildElements();
			for (int i = 0; i < children.size(); i++) {
				Element child = children.get(i);
				String name = child.getLocalName();
				// Each model element adds its id to a list stored under
				// PersistentLikelihoodModel.class, created on first use; any child other than this
				// and comment aborts the import.
				if (name.equals(ImportExportManager.getAlias(PersistentLikelihoodModel.class))) {
					Class entityClass = PersistentLikelihoodModel.class;
					Collection<Long> idsList = unresolvedRefs.references.get(entityClass);
					if (null == idsList) {
						idsList = new Vector<Long>();
						unresolvedRefs.references.put(entityClass, idsList);
					}
					idsList.add(Long.valueOf(child.getValue()));
				} else if (name.equals("comment"))
					this.setComment(child.getValue());
				else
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
		// Failures while setting up the factory or the feature are rethrown unchecked, so callers
		// need not declare them.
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
