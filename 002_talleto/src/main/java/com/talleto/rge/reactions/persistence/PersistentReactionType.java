/*
 * Persists a reaction type as a JPA entity: a name, a comment and a CML text column, linked to
 * example reactions through a join table and to rules that point back at it. setStructure
 * serialises a set of molecules into that CML with RGECustomizer, and getStructure parses it back
 * lazily with RGEConvention into a transient cache, which setCml clears. The centre, fragment and
 * exception accessors all read from that cache. pack and expand turn the entity into XML and back
 * for import and export, referring to reactions and rules only by id.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.annotation.AnnotationFactory;
import com.talleto.cml.RGEConvention;
import com.talleto.cml.RGECustomizer;
import com.talleto.interfaces.IExportableImportable;
import com.talleto.properties.HashCode;
import com.talleto.query.QueryContainerBuilder;
import com.talleto.rge.reactions.NamedEntity;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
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
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;
import org.openscience.cdk.ChemFile;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.io.CMLReader;
import org.openscience.cdk.io.CMLWriter;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

/**
 * A generic reaction: its reaction centre and fragments, stored as one RGE-convention CML
 * document (the centre first), with the reactions that exemplify it and the rules that
 * implement it.
 */
@Entity
@Table(name = "craft_rxn_type")
@NamedQueries({
		// The constant names let callers run these queries by name: all reaction types, and their
		// count.
		@NamedQuery(name = PersistentReactionType.LOAD_ALL, query = "select t from PersistentReactionType t"),
		@NamedQuery(name = PersistentReactionType.COUNT, query = "select count(t) from PersistentReactionType t") })
public class PersistentReactionType extends NamedEntity implements Serializable {
	private static final long serialVersionUID = 2916336407640734912L;

	public static final String LOAD_ALL = "PersistentReactionType.LOAD_ALL";
	public static final String COUNT = "PersistentReactionType.COUNT";

	// Excluded both from the table and from Java serialization.
	@Transient
	private transient Logger log = Logger.getLogger(PersistentReactionType.class);

	// Ids come from the craft_id table, in the row keyed by entity name, whose last_id column is
	// raised by one per new entity because allocationSize is 1.
	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id", nullable = false, unique = true)
	private Long id;

	@Column(name = "name", nullable = false)
	private String name = "<New reaction type>";

	@Column(name = "comment", length = 1024)
	private String comment = "";

	@Lob
	@Column(name = "cml", length = Integer.MAX_VALUE)
	private String cml;

	@ManyToMany
	@JoinTable(name = "craft_type_rxn", joinColumns = @JoinColumn(name = "type_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "rxn_id", referencedColumnName = "id"))
	private Collection<PersistentReaction> reactions;

	// The rule side owns this link through its reactionType field, so adding a rule here changes
	// only the in-memory collection.
	@OneToMany(mappedBy = "reactionType")
	private Collection<PersistentReactionRule> rules;

	// molecules read from cml, kept so that they outlive the EntityManager
	@Transient
	private List<IAtomContainer> structure;

	public PersistentReactionType() {
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	// Creates the collection on first access, so callers never see null, even on a fresh instance.
	public Collection<PersistentReaction> getReactions() {
		if (null == reactions)
			reactions = new Vector<PersistentReaction>();
		return reactions;
	}

	// Skips a reaction already present by equals; calling getReactions() first guarantees the
	// field is non-null before add.
	public void addReaction(PersistentReaction reaction) {
		if (!getReactions().contains(reaction))
			reactions.add(reaction);
	}

	public Collection<PersistentReactionRule> getReactionRules() {
		if (null == rules)
			rules = new Vector<PersistentReactionRule>();
		return rules;
	}

	public void addReactionRule(PersistentReactionRule rule) {
		if (!getReactionRules().contains(rule))
			rules.add(rule);
	}

	public String getCml() {
		return cml;
	}

	// Dropping the cached molecules forces getStructure to parse the new text on its next call.
	public void setCml(String cml) {
		this.cml = cml;
		this.structure = null;
	}

	/**
	 * Stores the reaction centre and the fragments (exceptions marked by their info annotations)
	 * as RGE-convention CML.
	 */
	public void setStructure(IAtomContainerSet centreAndFragments) throws CDKException {
		StringWriter out = new StringWriter();
		CMLWriter writer = new CMLWriter(out);
		// The customizer writes the RGE annotations into the CML, so the exception flags read by
		// the accessors below survive the round trip.
		writer.registerCustomizer(new RGECustomizer());
		writer.write(centreAndFragments);
		try {
			// Closing flushes the writer into the StringWriter; an IOException is rethrown as
			// CDKException so callers handle one exception type.
			writer.close();
		} catch (IOException e) {
			throw new CDKException("Unable to write reaction type structure", e);
		}
		setCml(out.toString());
	}

	// Parses cml once and caches the result; with no cml, or when reading fails, the cache stays
	// an empty list and is not retried until setCml replaces the text.
	private List<IAtomContainer> getStructure() {
		if (null == structure) {
			structure = new Vector<IAtomContainer>();
			if (null != cml) {
				CMLReader reader = new CMLReader(new ByteArrayInputStream(cml.getBytes()));
				// RGEConvention is registered so the annotations written by RGECustomizer come
				// back as properties of the containers.
				reader.registerConvention(RGEConvention.AC_NAME, new RGEConvention(new ChemFile()));
				try {
					IChemFile file = reader.read(new ChemFile());
					structure.addAll(ChemFileManipulator.getAllAtomContainers(file));
				} catch (CDKException e) {
					log.error("Unable to read structure of reaction type [" + name + "]", e);
				}
			}
		}
		return structure;
	}

	// Gives null when there is no structure; otherwise builds a query from the first container on
	// each call, so the order given to setStructure decides which molecule is the centre.
	public IQueryAtomContainer getReactionCenterSubstructure() {
		return getStructure().isEmpty() ? null : QueryContainerBuilder.createQueryContainer(getStructure().get(0));
	}

	public Iterable<IAtomContainer> getFragments() {
		// Starting at min(1, size) keeps subList in range: an empty or one-item list gives no
		// fragments, and three items give items 1 and 2. The result is a view of the cached list.
		return getStructure().subList(Math.min(1, getStructure().size()), getStructure().size());
	}

	// Collects the hash of each fragment flagged as a full-structure exception; a fragment whose
	// hash fails is logged and left out.
	public Iterable<String> getFullStructureExceptions() {
		Collection<String> hashes = new Vector<String>();
		Object key = AnnotationFactory.getInstance().getAnnotationKey("rge:annotation:info:molecule:fullstructure-exception");
		for (IAtomContainer fragment : getFragments()) {
			if (null != fragment.getProperty(key)) {
				try {
					// stored without hydrogens (hydrogenCount 0), so they are added for the hash
					hashes.add(HashCode.calculateForMolecule(fragment, true));
				} catch (CDKException e) {
					log.error("Unable to hash full-structure exception", e);
				}
			}
		}
		return hashes;
	}

	// Turns each fragment flagged as a substructure exception into a query; a fragment carrying
	// both flags shows up here and among the full-structure hashes.
	public Iterable<IQueryAtomContainer> getSubstructureExceptions() {
		Collection<IQueryAtomContainer> exceptions = new Vector<IQueryAtomContainer>();
		Object key = AnnotationFactory.getInstance().getAnnotationKey("rge:annotation:info:molecule:exception");
		for (IAtomContainer fragment : getFragments()) {
			if (null != fragment.getProperty(key))
				exceptions.add(QueryContainerBuilder.createQueryContainer(fragment));
		}
		return exceptions;
	}

	// Writes the id and name as root attributes, then the comment, the CML when present, and two
	// lists of reaction and rule ids; the id must be set, and so must every referenced entity's
	// id, since each is turned into text.
	@Override
	public String pack() {
		Element root = new Element(ImportExportManager.getAlias(this.getClass()));
		root.addAttribute(new Attribute(ImportExportManager.ID_ALIAS, id.toString()));
		root.addAttribute(new Attribute(ImportExportManager.NAME_ALIAS, name));

		// The comment element is written even when empty, so every packed document has one.
		Element e = new Element(ImportExportManager.COMMENT_ALIAS);
		e.appendChild(comment);
		root.appendChild(e);

		if (null != cml) {
			e = new Element(ImportExportManager.CML_ALIAS);
			e.appendChild(cml);
			root.appendChild(e);
		}

		// Both id lists are written even when empty, as wrapper elements with no children.
		e = new Element(ImportExportManager.REACTION_EXAMPLES_ALIAS);
		for (PersistentReaction reaction : getReactions()) {
			Element ref = new Element(ImportExportManager.getAlias(PersistentReaction.class));
			ref.appendChild(reaction.getId().toString());
			e.appendChild(ref);
		}
		root.appendChild(e);

		e = new Element(ImportExportManager.REACTION_RULES_ALIAS);
		for (PersistentReactionRule rule : getReactionRules()) {
			Element ref = new Element(ImportExportManager.getAlias(PersistentReactionRule.class));
			ref.appendChild(rule.getId().toString());
			e.appendChild(ref);
		}
		root.appendChild(e);

		return new Document(root).toXML();
	}

	@Override
	public UnresolvedReferences expand(String packedEntity) {
		// The packed id goes to result.id instead of this.id, so only an unsaved entity is filled
		// and the database gives it its own id.
		if (null != this.getId())
			throw new IllegalStateException("Can only apply expand() to a new instnace");

		UnresolvedReferences result = new UnresolvedReferences();
		result.references = new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();
		try {
			Element root = PersistentReactionRule.createParser().build(new StringReader(packedEntity)).getRootElement();
			// A root named for another entity type is rejected before any field is set.
			if (!root.getLocalName().equals(ImportExportManager.getAlias(this.getClass())))
				throw new RuntimeException("Invalid document root: [" + root.toString() + "]");
			result.id = Long.valueOf(root.getAttributeValue(ImportExportManager.ID_ALIAS));
			this.setName(root.getAttributeValue(ImportExportManager.NAME_ALIAS));

			Elements children = root.getChildElements();
			for (int i = 0; i < children.size(); i++) {
				Element child = children.get(i);
				String nodeName = child.getLocalName();
				if (nodeName.equals(ImportExportManager.COMMENT_ALIAS)) {
					this.setComment(child.getValue());
				} else if (nodeName.equals(ImportExportManager.CML_ALIAS)) {
					// setCml also clears the cached molecules; without a CML element, cml keeps
					// its prior value, null for a new instance.
					this.setCml(child.getValue());
				} else if (nodeName.equals(ImportExportManager.REACTION_EXAMPLES_ALIAS)
						|| nodeName.equals(ImportExportManager.REACTION_RULES_ALIAS)) {
					// Example: a child named with the rules alias holding elements with text 5 and
					// 7 adds ids 5 and 7 under PersistentReactionRule; the other list goes under
					// PersistentReaction.
					Class<? extends IExportableImportable> cls = nodeName.equals(ImportExportManager.REACTION_RULES_ALIAS)
							? PersistentReactionRule.class : PersistentReaction.class;
					// Fetch or create, so several lists of the same kind add to one id collection.
					Collection<Long> ids = result.references.get(cls);
					if (null == ids) {
						ids = new Vector<Long>();
						result.references.put(cls, ids);
					}
					Elements refs = child.getChildElements();
					for (int j = 0; j < refs.size(); j++)
						ids.add(Long.valueOf(refs.get(j).getValue()));
				} else {
					throw new RuntimeException("Invalid element [" + nodeName + "]");
				}
			}
		} catch (ParsingException e) {
			// Parse and read failures are logged, then rethrown unchecked, since expand declares
			// no checked exceptions.
			log.error("Parsing exception", e);
			throw new RuntimeException("Unable to parse document", e);
		} catch (IOException e) {
			log.error("IO error reading document", e);
			throw new RuntimeException("Unable to read document", e);
		}
		return result;
	}

	@Override
	public String toString() {
		return name;
	}
}
