/*
 * Stores a literature reference as a JPA entity with a reference text, a URL and a publication
 * year. pack exports it as a single XML element with one child per field, and expand imports that
 * form. It has no links to other entities, so expand always returns an empty reference map
 * together with the id read from the XML.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.interfaces.IExportableImportable;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Entity
@Table(name = "craft_reference")
@NamedQueries({
		@NamedQuery(name = PersistentLiteratureReference.LOAD_ALL, query = "select a from PersistentLiteratureReference a"),
		@NamedQuery(name = PersistentLiteratureReference.COUNT, query = "select count(a) from PersistentLiteratureReference a") })
public class PersistentLiteratureReference implements Serializable, IExportableImportable {

	private static final long serialVersionUID = 2457521831765427511L;

	public static final String LOAD_ALL = "PersistentLiteratureReference.LOAD_ALL";
	public static final String COUNT = "PersistentLiteratureReference.COUNT";

	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id", nullable = false, unique = true)
	private Long id;

	@Column(name = "reference")
	private String reference = "";

	@Column(name = "url", length=1024)
	private String url = "";

	// Defaults to the current calendar year when the object is created, including the instance JPA
	// builds before it fills in the column.
	@Column(name = "pub_year")
	private Integer yearPub = Calendar.getInstance().get(Calendar.YEAR);
	
	// These element names are shared by pack and expand; changing one changes the XML format in
	// both directions, and documents written with the old name would be rejected as invalid
	// elements.
	private static String URL_ALIAS = "url";
	private static String REFERENCE_ALIAS = "ref";
	private static String YEAR_ALIAS = "year";

	// The no-argument constructor is required by JPA; the other constructor sets only the id and
	// leaves the remaining fields at their defaults.
	public PersistentLiteratureReference() {
		super();
	}

	public PersistentLiteratureReference(Long id) {
		super();
		this.id = id;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(final Long id) {
		this.id = id;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getYearPub() {
		return yearPub;
	}

	public void setYearPub(Integer yearPub) {
		this.yearPub = yearPub;
	}
	
	@Override
	public String pack() {
		Element document = new Element(ImportExportManager.getAlias(this.getClass()));
		// The id must be set, because it is written with toString; all three children are always
		// written, even when they hold empty strings.
		document.addAttribute(new Attribute("id", this.id.toString()));
		Element reference = new Element(REFERENCE_ALIAS);
		reference.appendChild(this.reference);
		document.appendChild(reference);
		Element url = new Element(URL_ALIAS);
		url.appendChild(this.url);
		document.appendChild(url);
		Element year = new Element(YEAR_ALIAS);
		// String concatenation turns a null year into the text "null", which expand maps back to
		// null; any other text there must parse as an Integer.
		year.appendChild(""+this.yearPub);
		document.appendChild(year);
		Document theDoc = new Document(document);
		return theDoc.toXML();
	}

	@Override
	public UnresolvedReferences expand(String xmlData) {
		// Only a new instance with a null id may be filled; a missing child leaves its field at
		// the default, and an unknown child aborts the import.
		if (null != this.id)
			throw new IllegalStateException("Can only apply expand() to a new instnace");
		UnresolvedReferences unresolvedRefs = new UnresolvedReferences();
		// Stays empty because no element refers to another entity, but it is still returned so
		// callers get a non-null map.
		Hashtable<Class<? extends IExportableImportable>, Collection<Long>> unresolvedMap = new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();
		Builder parser = createParser();
		try {
			Document document = parser.build(new StringReader(xmlData));
			Element rootElement = document.getRootElement();
			if (!rootElement.getLocalName().equals(ImportExportManager.getAlias(this.getClass())))
				throw new RuntimeException("Invalid document root: [" + rootElement.toString() + "]");
			unresolvedRefs.id = Long.valueOf(rootElement.getAttributeValue("id"));
			Elements children = rootElement.getChildElements();
			for (int i = 0; i < children.size(); i++) {
				Element child = children.get(i);
				String name = child.getLocalName();
				if(name.equals(REFERENCE_ALIAS))
					this.setReference(child.getValue());
				else if(name.equals(URL_ALIAS))
					this.setUrl(child.getValue());
				else if(name.equals(YEAR_ALIAS))
					this.setYearPub("null".equals(child.getValue()) ? null : Integer.valueOf(child.getValue()));
				else
					throw new RuntimeException("Invalid element [" + name + "]");
				
			}
		} catch (ParsingException e) {
			// Parse and read failures are rethrown unchecked, without the logging the likelihood
			// classes do.
			throw new RuntimeException("Unable to parse document", e);
		} catch (IOException e) {
			throw new RuntimeException("Unable to read document", e);
		}
		unresolvedRefs.references = unresolvedMap;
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
