/*
 * Maps a chemical reaction to the craft_rxn table and converts it both to and from a CDK IReaction
 * and a small XML form. Its components, literature references and reaction types are held in
 * collections that the getters and add/remove methods create when null. setCDKReaction rebuilds
 * the components by splitting each reactant, agent and product container into connected fragments.
 * getCDKReaction reassembles a reaction from those components by role. pack writes the name, the
 * comment and the ids of related entities as XML, and expand reads that XML into a new instance,
 * returning the related ids as unresolved references grouped by class.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.craft.CraftCommons;
import com.talleto.interfaces.IExportableImportable;
import com.talleto.rge.reactions.NamedEntity;
import com.talleto.rge.reactions.ReactionComponentRole;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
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
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IChemObjectListener;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;

@Entity
@Table(name = "craft_rxn")
@NamedQueries({
		@NamedQuery(name = PersistentReaction.FIND_BY_ID, query = "SELECT r FROM PersistentReaction r WHERE r.id = :id"),
		@NamedQuery(name = PersistentReaction.FIND_BY_NAME, query = "SELECT r FROM PersistentReaction r WHERE r.name = :name"),
		@NamedQuery(name = PersistentReaction.COUNT, query = "SELECT count(r) from PersistentReaction r"),
		@NamedQuery(name = PersistentReaction.LOAD_ALL, query = "SELECT r from PersistentReaction r") })
public class PersistentReaction extends NamedEntity implements
		Serializable {
	private static final long serialVersionUID = -8254277382440570584L;
	
	// Kept out of the mapped columns and out of the serialized form.
	@Transient 
	private transient Logger log = Logger.getLogger(PersistentReaction.class);

	// Named query keys. The annotations above must use compile-time constants, so callers pass
	// these same strings to look the queries up.
	public static final String FIND_BY_ID = "PersistentReaction.FIND_BY_ID";

	public static final String FIND_BY_NAME = "PersistentReaction.FIND_BY_NAME";

	public static final String COUNT = "PersistentReaction.COUNT";

	public static final String LOAD_ALL = "PersistentReaction.LOAD_ALL";

	// Ids come from the craft_id table, which both condition entities below also name. An
	// allocation size of 1 takes each new id from that table one at a time.
	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id", nullable = false, unique = true)
	private Long id;

	// The column is required, so new instances start with a placeholder name rather than null.
	@Column(name = "name", length = 255, nullable = false)
	private String name = "<New reaction>";

	// Inverse side of the mapping owned by PersistentReactionType.reactions. JPA writes only the
	// owning side's collection to the join table, so changes made through this collection alone
	// are not stored.
	@ManyToMany(mappedBy = "reactions")
	private Collection<PersistentReactionType> reactionTypes;

	// Owning side of the reaction-to-literature link, stored as rxn_id/ref_id pairs in
	// craft_rxn_literature.
	@ManyToMany
	@JoinTable(name = "craft_rxn_literature", joinColumns = @JoinColumn(name = "rxn_id", referencedColumnName = "id"), inverseJoinColumns = @JoinColumn(name = "ref_id", referencedColumnName = "id"))
	private Collection<PersistentLiteratureReference> litReferences;

	@Column(name = "comment", length = 1024)
	private String comment = "";

	// Only removal cascades. Deleting a reaction deletes its components, but persisting it does
	// not persist new components. Loaded components come back ordered by their id.
	@OneToMany(cascade = CascadeType.REMOVE, mappedBy = "reaction")
	@OrderBy("id asc")
	private Collection<PersistentReactionComponent> reactionComponents;

	// reactionTypes is left null here; its getter and its add and remove methods create it when
	// needed.
	public PersistentReaction() {
		this.litReferences = new Vector<PersistentLiteratureReference>();
		this.reactionComponents = new Vector<PersistentReactionComponent>();
	}

	public PersistentReaction(Long id) {
		this.id = id;
		this.litReferences = new Vector<PersistentLiteratureReference>();
		this.reactionComponents = new Vector<PersistentReactionComponent>();
	}

	// The given collections are stored as passed, so later changes to them show through here.
	// litReferences starts empty.
	public PersistentReaction(Long id, String name,
			Collection<PersistentReactionComponent> reactionComponents, Collection<PersistentReactionType> reactionTypes) {
		this.litReferences = new Vector<PersistentLiteratureReference>();
		this.id = id;
		this.name = name;
		this.reactionComponents = reactionComponents;
		this.reactionTypes = reactionTypes;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	// Because the collection is created when null, callers never get null and may add to the
	// returned collection directly.
	public Collection<PersistentLiteratureReference> getLitReferences() {

		if (null == this.litReferences) {
			this.litReferences = new Vector<PersistentLiteratureReference>();
		}
		return this.litReferences;
	}

	public void setLitReferences(
			Collection<PersistentLiteratureReference> litReferences) {
		this.litReferences = litReferences;
	}

	// Unlike the component and type adders, this method makes no duplicate check, so adding the
	// same reference twice leaves it in the collection twice.
	public void addLitReference(PersistentLiteratureReference reference) {
		if (null == this.litReferences) {
			this.litReferences = new Vector<PersistentLiteratureReference>();
		}
		this.litReferences.add(reference);
	}

	// A null collection is replaced by an empty one. A reference that is not present is ignored.
	public void removeLitReference(PersistentLiteratureReference reference) {
		if (null == this.litReferences) {
			this.litReferences = new Vector<PersistentLiteratureReference>();
		} else if (this.litReferences.contains(reference)) {
			this.litReferences.remove(reference);
		}
	}

	public Collection<PersistentReactionComponent> getReactionComponents() {
		if (null == this.reactionComponents) {
			this.reactionComponents = new Vector<PersistentReactionComponent>();
		}
		return this.reactionComponents;
	}

	public void setReactionComponents(
			Collection<PersistentReactionComponent> reactionComponents) {
		this.reactionComponents = reactionComponents;
	}

	// Duplicates are detected by the component's equals. A new component gets its back-reference
	// to this reaction before it is added, since the component side owns the mapping.
	public void addReactionComponent(PersistentReactionComponent component) {
		if (null == this.reactionComponents) {
			this.reactionComponents = new Vector<PersistentReactionComponent>();
		}
		if (!this.reactionComponents.contains(component)) {
			component.setReaction(this);
			this.reactionComponents.add(component);
		}
	}

	public void removeReactionComponent(PersistentReactionComponent component) {
		if (null == this.reactionComponents) {
			this.reactionComponents = new Vector<PersistentReactionComponent>();
		} else if (this.reactionComponents.contains(component)) {
			this.reactionComponents.remove(component);
		}
	}

	public Collection<PersistentReactionType> getReactionTypes() {
		if (null == reactionTypes) {
			reactionTypes = new Vector<PersistentReactionType>();
		}
		return reactionTypes;
	}

	public void setReactionTypes(
			Collection<PersistentReactionType> reactionTypes) {
		this.reactionTypes = reactionTypes;
	}

	// A type already present is skipped. The type's own reactions collection is not updated here.
	public void addReactionType(PersistentReactionType type) {
		if (null == reactionTypes) {
			reactionTypes = new Vector<PersistentReactionType>();
		}
		if (!this.reactionTypes.contains(type)) {
			this.reactionTypes.add(type);
		}
	}

	public void removeReactionType(PersistentReactionType type) {
		if (null == reactionTypes) {
			reactionTypes = new Vector<PersistentReactionType>();
		} else if (this.reactionTypes.contains(type)) {
			this.reactionTypes.remove(type);
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	public String getComment() {
		return this.comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Return the collection of components having the given role, or null if
	 * this reaction has no component collection.
	 * 
	 */
	public final Collection<PersistentReactionComponent> getComponentsByRole(
			ReactionComponentRole role) {
		if (null == this.reactionComponents) {
			return null;
		}
		// A fresh Vector is built on each call, so adding to or removing from it does not change
		// this reaction. The collection's order is kept: components REACTANT, AGENT, REACTANT give
		// the two reactants in that order.
		Vector<PersistentReactionComponent> result = new Vector<PersistentReactionComponent>();

		for (PersistentReactionComponent component : this.reactionComponents) {
			if (component.getComponentRole() == role) {
				result.add(component);
			}
		}
		return result;
	}

	// Builds a new reaction from the default CDK builder. Reactants and products are added with
	// their stored coefficients and agents without one, each taking the molecule held by the
	// component's PersistentMolecule.
	public final IReaction getCDKReaction() {
		final IReaction reaction = DefaultChemObjectBuilder.getInstance()
				.newReaction();

		for (PersistentReactionComponent component : this
				.getComponentsByRole(ReactionComponentRole.REACTANT)) {
			reaction.addReactant(component.getMolecule().getMolecule(),
					component.getCoefficient());
		}

		for (PersistentReactionComponent component : this
				.getComponentsByRole(ReactionComponentRole.AGENT)) {
			reaction.addAgent(component.getMolecule().getMolecule());
		}

		for (PersistentReactionComponent component : this
				.getComponentsByRole(ReactionComponentRole.PRODUCT)) {
			reaction.addProduct(component.getMolecule().getMolecule(),
					component.getCoefficient());
		}

		return reaction;
	}

	/**
	 * Populate reaction components from a CDK Reaction
	 * 
	 * 
	 */
	public void setCDKReaction(IReaction reaction) {
		// Existing components are dropped from the collection before rebuilding. They are not
		// removed from the database here.
		this.reactionComponents.clear();
		final Iterator<IAtomContainer> mIter = reaction.getReactants().atomContainers().iterator();

		while (mIter.hasNext()) {
			final IAtomContainer reactant = mIter.next();
			// partitionIntoMolecules splits a container into its connected parts. A reactant
			// container of two unbonded ions with coefficient 2 yields two REACTANT components,
			// each with coefficient 2.
			final IAtomContainerSet msDisconnected = ConnectivityChecker
					.partitionIntoMolecules(reactant);

			for (final Iterator<IAtomContainer> disMolIter = msDisconnected
					.atomContainers().iterator(); disMolIter.hasNext();) {

				final IAtomContainer disMol = disMolIter.next();

				PersistentReactionComponent component = new PersistentReactionComponent();
				PersistentMolecule moleculePO = new PersistentMolecule();
				IAtomContainer molecule = CraftCommons.getInstance()
						.stripAllProperties(disMol, reaction.getReactants());
				// Detach the partition set so it no longer listens to the molecule.
				molecule.removeListener((IChemObjectListener) msDisconnected);
				moleculePO.setMolecule(molecule);
				// The component and its molecule are linked in both directions before the
				// component is added.
				component.setMolecule(moleculePO);
				moleculePO.addReactionComponent(component);

				component.setComponentRole(ReactionComponentRole.REACTANT);

				// Each fragment takes the coefficient of the reactant it came from.
				component.setCoefficient(reaction.getReactantCoefficient(reactant));
				component.setReaction(this);

				// The component goes through addReactionComponent, so a fragment equal to one
				// already held is skipped.
				addReactionComponent(component);
			}

		}

		// Agents are split the same way, but the reaction gives them no coefficient.
		final Iterator<IAtomContainer> mIterAgents = reaction.getAgents().atomContainers().iterator();

		while (mIterAgents.hasNext()) {
			final IAtomContainerSet msDisconnectedAgents = ConnectivityChecker
					.partitionIntoMolecules(mIterAgents.next());

			for (final Iterator<IAtomContainer> disMolIter = msDisconnectedAgents
					.atomContainers().iterator(); disMolIter.hasNext();) {

				final IAtomContainer disMol = disMolIter.next();

				PersistentReactionComponent component = new PersistentReactionComponent();
				PersistentMolecule moleculePO = new PersistentMolecule();
				IAtomContainer molecule = CraftCommons.getInstance()
						.stripAllProperties(disMol, reaction.getAgents());
				// Detach the partition set so it no longer listens to the molecule.
				molecule.removeListener((IChemObjectListener) msDisconnectedAgents);
				moleculePO.setMolecule(molecule);
				component.setMolecule(moleculePO);
				moleculePO.addReactionComponent(component);

				component.setComponentRole(ReactionComponentRole.AGENT);

				component.setReaction(this);

				addReactionComponent(component);

			}
		}

		// Products mirror reactants: each fragment takes the coefficient of the product container
		// it came from.
		final Iterator<IAtomContainer> mIterP = reaction.getProducts().atomContainers().iterator();

		while (mIterP.hasNext()) {
			final IAtomContainer product = mIterP.next();
			final IAtomContainerSet msDisconnectedP = ConnectivityChecker
					.partitionIntoMolecules(product);

			for (final Iterator<IAtomContainer> disMolIter = msDisconnectedP
					.atomContainers().iterator(); disMolIter.hasNext();) {

				final IAtomContainer disMol = disMolIter.next();

				PersistentReactionComponent component = new PersistentReactionComponent();
				PersistentMolecule moleculePO = new PersistentMolecule();
				IAtomContainer molecule = CraftCommons.getInstance()
						.stripAllProperties(disMol, reaction.getProducts());
				// Detach the partition set so it no longer listens to the molecule.
				molecule.removeListener((IChemObjectListener) msDisconnectedP);
				moleculePO.setMolecule(molecule);
				component.setMolecule(moleculePO);
				moleculePO.addReactionComponent(component);

				component.setComponentRole(ReactionComponentRole.PRODUCT);

				component.setCoefficient(reaction
						.getProductCoefficient(product));
				component.setReaction(this);

				addReactionComponent(component);
			}

		}

	}

	@Override
	public boolean equals(Object o) {
		// A null argument also fails the instanceof test.
		if (!(o instanceof PersistentReaction)) {
			return false;
		}

		// Stored reactions are equal by id; a reaction without an id equals only itself.
		return null != id ? id.equals(((PersistentReaction) o).getId()) : this == o;
	}

	@Override
	public int hashCode() {

		// Only the id is hashed, which matches equals. For example, id 7 gives 31*5+7 = 162, and a
		// null id gives 155, so every unsaved reaction has the same hash. The hash changes once an
		// id is assigned.
		int result = 5;
		result = 31 * result + (null != id ? id.hashCode() : 0);
		return result;

	}

	/*
	 * The description of xml Document: <pre> Element: alias of this class
	 * attributes: id, name elements: comment, literature reference IDs,
	 * reaction type IDs, reaction component IDs </pre>
	 */
	@Override
	public String pack() {
		if (null == reactionComponents) {
			throw new NullPointerException("Example reaction [" + getName()
					+ "] has no reaction components");
		}

		// Element names come from ImportExportManager aliases, and expand maps them back to
		// classes with ImportExportManager.getClass.
		Element thisE = new Element(ImportExportManager
				.getAlias(this.getClass()));
		// A non-null id is required here as well, since it is written as text.
		thisE.addAttribute(new Attribute("id", id.toString()));
		thisE.addAttribute(new Attribute("name", name));

		// Children are written in this order: comment, literature reference ids, reaction type
		// ids, component ids. Each reference element holds only the related entity's id as text,
		// so those entities must already have ids.
		Element e = new Element("comment");
		e.appendChild(comment);
		thisE.appendChild(e);

		Element ref;
		for (PersistentLiteratureReference lr : litReferences) {
			ref = new Element(ImportExportManager
					.getAlias(PersistentLiteratureReference.class));
			ref.appendChild(lr.getId().toString());
			thisE.appendChild(ref);
		}

		// Because the loop goes through getReactionTypes, a null type collection packs as no
		// elements.
		for (PersistentReactionType rxnType : this.getReactionTypes()) {
			ref = new Element(ImportExportManager.getAlias(rxnType.getClass()));

			ref.appendChild(rxnType.getId().toString());
			thisE.appendChild(ref);
		}

		for (PersistentReactionComponent rc : reactionComponents) {
			ref = new Element(ImportExportManager.getAlias(rc.getClass()));
			ref.appendChild(rc.getId().toString());
			thisE.appendChild(ref);
		}

		Document doc = new Document(thisE);
		return doc.toXML();

	}

	/*
	 * @see
	 * com.talleto.interfaces.IExportableImportable#expand(java.lang.
	 * String)
	 */
	@Override
	public IExportableImportable.UnresolvedReferences expand(String packedObject) {
		// Only an instance without an id can be filled, so a stored reaction is never overwritten
		// through this method.
		if (null != getId()) {
			throw new IllegalStateException(
					"Can only apply expand() to a new instnace");
		}
		IExportableImportable.UnresolvedReferences unresolved = new IExportableImportable.UnresolvedReferences();
		unresolved.references = new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();
		Builder parser = PersistentReactionRule.createParser();

		try {
			Document doc = parser.build(new StringReader(packedObject));
			Element rootElem = doc.getRootElement();

			// The root element must carry this class's alias. Any other root raises a
			// RuntimeException showing that element.
			if (!rootElem.getLocalName().equals(
					ImportExportManager.getAlias(this.getClass()))) {
				throw new RuntimeException("Invalid document root: ["
						+ rootElem.toString() + "]");
			}
			// The packed id is returned in unresolved.id rather than set on this object, which
			// keeps the instance new. A missing or non-numeric id attribute makes Long.valueOf
			// throw NumberFormatException.
			unresolved.id = Long
					.valueOf(rootElem.getAttributeValue("id"));

			this.setName(rootElem.getAttributeValue("name"));

			Elements children = rootElem.getChildElements();
			// Every child other than comment is read as a reference: its name selects a class and
			// its text gives an id. For example, two literature reference elements holding 3 and 8
			// give that class the list [3, 8].
			for (int i = 0; i < children.size(); i++) {
				Element entry = children.get(i);
				String name = entry.getLocalName();
				if (name.equals("comment")) {
					this.setComment(entry.getValue());
				} else {
					Class<? extends IExportableImportable> entryClass = ImportExportManager.getClass(name);
					// An element name with no registered class stops the import.
					if (null == entryClass) {
						throw new RuntimeException("Invalid element [" + name
								+ "]");
					}
					Collection<Long> ids = unresolved.references
							.get(entryClass);
					if (null == ids) {
						ids = new Vector<Long>();
						unresolved.references.put(entryClass, ids);
					}
					ids.add(Long.valueOf(entry.getValue()));
				}
			}

		} catch (ParsingException e) {
			// Parse and read failures are logged and rethrown unchecked, so callers only ever see
			// RuntimeException.
			log.error("Parsing exception", e);

			throw new RuntimeException("Unable to parse document", e);
		} catch (IOException e) {
			log.error("IO error reading document", e);
			throw new RuntimeException("Unable to read document", e);
		}

		return unresolved;
	}

}
