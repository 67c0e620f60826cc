/*
 * Maps a molecule to the craft_molecule table and converts it to and from XML. The id, hash,
 * structure and Ambit links are held by GenericMolecule; the getters here only repeat them to
 * attach column and relationship annotations. pack() writes the structure, hash and the ids of
 * linked reaction components into one XML document. expand() reads that document into an instance
 * that has no id yet, setting the hash and structure directly. The ids it finds in the document
 * are returned grouped by class, so the caller can resolve them afterwards.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.ambit.AmbitStructureEntity;
import com.talleto.interfaces.IExportableImportable;
import com.talleto.rge.reactions.GenericMolecule;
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
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * FIND_BY_ID and LOAD_ONE run the same query. LOAD_MISSING selects rows whose hashCode is null.
 */
@Entity
@Table(name = "craft_molecule")
@NamedQueries( { @NamedQuery(name = PersistentMolecule.FIND_BY_ID, query = "select pm from PersistentMolecule pm where pm.id=:id"),
	@NamedQuery(name = PersistentMolecule.LOAD_BY_HASH, query = "select pm from PersistentMolecule pm where pm.hashCode=:hashCode"),
	@NamedQuery(name = PersistentMolecule.LOAD_ONE, query = "select pm from PersistentMolecule pm where pm.id=:id"),
	@NamedQuery(name = PersistentMolecule.LOAD_ALL, query = "select pm from PersistentMolecule pm"),
	@NamedQuery(name = PersistentMolecule.COUNT, query = "select count(pm) from PersistentMolecule pm"),
	@NamedQuery(name = PersistentMolecule.LOAD_MISSING, query = "select pm from PersistentMolecule pm where pm.hashCode is null") })
public class PersistentMolecule extends GenericMolecule implements Serializable, IExportableImportable {

	// These strings are the keys the @NamedQuery annotations above register under, so a lookup
	// must use exactly these values.
	public static final String COUNT = "PersistentMolecule.COUNT";
	public static final String FIND_BY_ID = "PersistentMolecule.FIND_BY_ID";
	public static final String LOAD_ONE = "PersistentMolecule.LOAD_ONE";

	public static final String LOAD_ALL = "PersistentMolecule.LOAD_ALL";
	public static final String LOAD_BY_HASH = "PersistentMolecule.LOAD_BY_HASH";

	public static final String LOAD_MISSING = "PersistentMolecule.LOAD_MISSING";

	private static final long serialVersionUID = -6986142706252923157L;

	// Inverse side of the component relationship; it stays null until the getter or
	// addReactionComponent first creates it.
	private Collection<PersistentReactionComponent> reactionComponents;

	public PersistentMolecule() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talleto.rge.reactions.GenericMolecule#getId()
	 */

	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id")
	@Override
	public Long getId() {
		// Ids come from the craft_id table with allocationSize 1, so each insert reads and
		// advances last_id there.
		return super.getId();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talleto.rge.reactions.GenericMolecule#setId(java.lang.
	 * Long)
	 */

	@Override
	public void setId(Long id) {
		super.setId(id);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talleto.rge.reactions.GenericMolecule#getAmbitStructures()
	 */

	@ManyToMany
	@JoinTable(name = "craft_molecule_ambit_xref", joinColumns = { @JoinColumn(name = "craft_id", referencedColumnName = "id") }, inverseJoinColumns = { @JoinColumn(name = "ambit_id", referencedColumnName = "idstructure", columnDefinition = "INTEGER UNSIGNED NOT NULL") })
	@Override
	public Collection<AmbitStructureEntity> getAmbitStructures() {
		// Linked through craft_molecule_ambit_xref, whose ambit_id column joins to idstructure on
		// the Ambit side.
		return super.getAmbitStructures();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talleto.rge.reactions.GenericMolecule#setAmbitStructures(java
	 * .util.Collection)
	 */

	@Override
	public void setAmbitStructures(Collection<AmbitStructureEntity> ambitStructures) {
		super.setAmbitStructures(ambitStructures);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talleto.rge.reactions.GenericMolecule#getHashCode()
	 */

	@Column(name = "hashcode", unique = true, nullable = false)
	@Override
	public String getHashCode() {
		// The hashcode column is unique and non-null, so LOAD_BY_HASH can return at most one row.
		return super.getHashCode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talleto.rge.reactions.GenericMolecule#setHashCode(java.lang
	 * .String)
	 */

	@Override
	public void setHashCode(String hashCode) {
		super.setHashCode(hashCode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talleto.rge.reactions.GenericMolecule#getMolecule()
	 */

	@Lob
	@Column(name = "molecule", length = Integer.MAX_VALUE, updatable = false, insertable = true)
	@Override
	public AtomContainer getMolecule() {
		// Stored as a LOB with updatable=false, so the provider writes the structure on insert and
		// ignores later changes to it.
		return super.getMolecule();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.talleto.rge.reactions.GenericMolecule#setMolecule(org.openscience
	 * .cdk.interfaces.IAtomContainer)
	 */

	@Override
	public void setMolecule(IAtomContainer molecule) {
		super.setMolecule(molecule);
	}

	// The foreign key belongs to PersistentReactionComponent's "molecule" property; rows are
	// loaded in ascending id order.
	@OneToMany(mappedBy = "molecule")
	@OrderBy(value = "id asc")
	public Collection<PersistentReactionComponent> getReactionComponents() {
		// Creates the Vector on first access, so callers such as pack() never iterate a null
		// collection.
		if (null == this.reactionComponents) {
			this.reactionComponents = new Vector<PersistentReactionComponent>();
		}
		return this.reactionComponents;
	}

	// Replaces the collection wholesale; null is allowed, because the getter will create a fresh
	// Vector.
	public void setReactionComponents(Collection<PersistentReactionComponent> reactionComponents) {
		this.reactionComponents = reactionComponents;
	}

	// Only this side's collection changes; the component's own molecule reference, which owns the
	// mapping, is not set here.
	public void addReactionComponent(PersistentReactionComponent component) {
		if (null == this.reactionComponents) {
			this.reactionComponents = new Vector<PersistentReactionComponent>();
		}
		// Duplicates are skipped by equals(), which is a linear scan over the Vector.
		if (!this.reactionComponents.contains(component)) {
			this.reactionComponents.add(component);
		}
	}

	/**
	 * Packs the molecule structure into the following format<br />
	 * <i> &lt;(alias of {@link PersistentMolecule}) id="{@link PersistentMolecule#getId()}"&gt; <br />
	 * &lt;cdk-molecule hashcode="{@link PersistentMolecule#getHashCode()}"&gt
	 * ;<br />
	 * ..(mol file)..<br />
	 * &lt;/cdk-molecule&gt; <br />
	 * &lt;(alias of the component class)&gt; <br />
	 * ..(ID of PersistentReactionComponent) <br />
	 * &lt;/(alias of the component class)&gt; <br />
	 * ...<br />
	 * &lt;/(alias of {@link PersistentMolecule})&gt<br />
	 * </i>
	 */
	@Override
	public String pack() {
		// A structure is required, because the cdk-molecule element carries the mol text.
		if (null == this.getMolecule()) {
			throw new NullPointerException("Molecule [" + this.getId() + "] has no chemical structure assigned");
		}

		// The root tag name is the alias registered for the runtime class. getId().toString()
		// throws if the id is null, so pack() needs a persisted instance.
		Element root = new Element(ImportExportManager.getAlias(this.getClass()));
		root.addAttribute(new Attribute("id", this.getId().toString()));

		Element structure = new Element("cdk-molecule");
		structure.addAttribute(new Attribute("hashcode", this.getHashCode()));
		structure.appendChild(ImportExportManager.molToString(this.getMolecule()));
		root.appendChild(structure);

		// Writes one element per component, holding only its id. For example, components 7 and 9
		// produce two sibling elements with the texts "7" and "9" after cdk-molecule.
		for (PersistentReactionComponent rc : this.getReactionComponents()) {
			Element component = new Element(ImportExportManager.getAlias(rc.getClass()));
			component.appendChild(rc.getId().toString());
			root.appendChild(component);
		}

		Document document = new Document(root);
		return document.toXML();
	}

	/**
	 * Expects the molecule structure in the following
	 * format<br />
	 * <i> &lt;(alias of {@link PersistentMolecule}) id="..." hashcode="..."&gt; <br />
	 * &lt;cdk-molecule&gt;<br />
	 * ..(mol file)..<br />
	 * &lt;/cdk-molecule&gt; <br />
	 * &lt;(alias of a related class)&gt; <br />
	 * ..(ID of the related entity) <br />
	 * &lt;/(alias of a related class)&gt;<br />
	 * ...<br />
	 * &lt;/(alias of {@link PersistentMolecule})&gt<br />
	 * </i>
	 */
	@Override
	public UnresolvedReferences expand(String xml) {
		// The document's id is never copied onto this instance. It comes back in refs.id instead,
		// so the caller can map the old id to the new one.
		if (null != this.getId()) {
			throw new IllegalStateException("Can only apply expand() to a new instnace");
		}

		UnresolvedReferences refs = new UnresolvedReferences();
		// Related ids are collected here per entity class.
		refs.references = new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();
		// Uses the parser set up by PersistentReactionRule.
		Builder bdr = PersistentReactionRule.createParser();
		try {
			Document document = bdr.build(new StringReader(xml));
			Element root = document.getRootElement();
			// Rejects documents whose root name is not this class's alias.
			if (!root.getLocalName().equals(ImportExportManager.getAlias(this.getClass()))) {
				throw new RuntimeException("Invalid document root: [" + root.toString() + "]");
			}

			// Long.valueOf throws NumberFormatException when the id attribute is missing or not
			// numeric.
			refs.id = Long.valueOf(root.getAttributeValue("id"));
			// The hash is read from the first cdk-molecule child, where pack() puts it. A document
			// without that element fails here with a NullPointerException.
			this.setHashCode(root.getFirstChildElement("cdk-molecule").getAttributeValue("hashcode"));

			// Every child is either the structure or a relationship whose element name is a class
			// alias. An unknown alias aborts the whole import.
			Elements children = root.getChildElements();
			for (int idx = 0; idx < children.size(); idx++) {
				Element child = children.get(idx);
				String name = child.getLocalName();
				if (name.equals("cdk-molecule")) {
					this.setMolecule(ImportExportManager.molFromString(child.getValue()));
				} else {
					// a relationship...
					Class clazz = ImportExportManager.getClass(name);
					if (null == clazz) {
						throw new RuntimeException("Invalid element [" + name + "]");
					}
					// Groups ids per class. For example, two component elements holding 7 and 9
					// yield one map entry for that class with the list [7, 9].
					Collection<Long> associates = refs.references.get(clazz);
					if (null == associates) {
						associates = new Vector<Long>();
						refs.references.put(clazz, associates);
					}
					// The element text must be a bare number, as pack() writes it; surrounding
					// whitespace would make Long.valueOf fail.
					associates.add(Long.valueOf(child.getValue()));
				}
			}

			return refs;
		} catch (ParsingException e) {
			log.error("Parsing exception", e);
			throw new RuntimeException("Unable to parse document", e);
		} catch (IOException e) {
			log.error("IO error reading document", e);
			throw new RuntimeException("Unable to read document", e);
		}
	}

}
