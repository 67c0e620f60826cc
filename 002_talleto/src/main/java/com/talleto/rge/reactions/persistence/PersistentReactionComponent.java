package com.talleto.rge.reactions.persistence;

import com.talleto.interfaces.IExportableImportable;
import com.talleto.rge.reactions.ReactionComponentRole;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;

/**
 * Persistent representation of a component of a chemical reaction.
 * <br/>
 * A chemical reaction is composed of collections of reactants, reagents and products.
 * This class represents a specific link between a reaction component and the molecule
 * that it represents.
 */
@Entity
@Table(name = "craft_rxn_component")
@NamedQueries({
    // The query names are kept as constants so that callers use the same strings that register the
    // queries.
    @NamedQuery(name = PersistentReactionComponent.LOAD_ALL,
            query = "select p from PersistentReactionComponent p"),
    @NamedQuery(name = PersistentReactionComponent.COUNT,
            query = "select count(p) from PersistentReactionComponent p")
})
public class PersistentReactionComponent implements Serializable, IExportableImportable
{
    private static final long serialVersionUID = 7589980127783569560L;

    public static final String LOAD_ALL = "PersistentReactionComponent.LOAD_ALL";
    public static final String COUNT = "PersistentReactionComponent.COUNT";

    // Ids come from the shared craft_id table. allocationSize=1 reserves one id per table update,
    // so no block of ids is cached in memory.
    @TableGenerator(name="craft_id", table="craft_id", allocationSize=1, initialValue=1,
                    pkColumnName="entity_name", valueColumnName="last_id")
    @Id
    @Column(name="id")
    @GeneratedValue(generator="craft_id", strategy=GenerationType.TABLE)
    private Long id;

    // The role is stored by ordinal, so reordering or inserting constants in ReactionComponentRole
    // changes the meaning of rows already stored.
    @Column(name="comp_role", nullable=false)
    @Enumerated(EnumType.ORDINAL)
    private ReactionComponentRole componentRole;

    @ManyToOne
    @JoinColumn(name="mol_id")
    private PersistentMolecule molecule;

    @ManyToOne
    @JoinColumn(name="rxn_id")
    private PersistentReaction reaction;

    // New components default to a coefficient of 1.0.
    @Column(name="coeff", nullable=false)
    private double coefficient = 1.0;

    // JPA needs a no-argument constructor to create instances when loading.
    public PersistentReactionComponent()
    {
    }

    public PersistentReactionComponent(Long id)
    {
        this.id = id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    public ReactionComponentRole getComponentRole()
    {
        return componentRole;
    }

    public void setComponentRole(ReactionComponentRole componentRole)
    {
        this.componentRole = componentRole;
    }

    /**
     * @see getMolecule
     */
    public PersistentMolecule getMolecule()
    {
        return molecule;
    }

    /**
     * @see getMolecule
     */
    public void setMolecule(PersistentMolecule molecule)
    {
        this.molecule = molecule;
    }

    /**
     * Getter to return the coefficient of this component's contribution
     * to the reaction.
     * @return The coefficient
     */
    public double getCoefficient()
    {
        return coefficient;
    }
    
    /**
     * Setter to set the coefficient of the component's contribution
     * to the reaction.
     * @param coefficient The new coefficient
     */
    public void setCoefficient(double coefficient)
    {
        this.coefficient = coefficient;
    }

    /**
     * @see getReaction
     */
    public PersistentReaction getReaction()
    {
        return reaction;
    }

    /**
     * @see getReaction
     */
    public void setReaction(PersistentReaction reaction)
    {
        this.reaction = reaction;
    }

    /**
     * Exports a representation of the current instance as an XML document
     * string.
     * @return The XML document representation of the current instance
     */
    @Override
    public String pack() {

        // The root element is named with this class's alias, and expand() rejects any other root,
        // so output from pack() can be read back by expand().
        Element root = new Element(ImportExportManager.getAlias(this.getClass()));
        // id, reaction, molecule and componentRole must all be set, and the reaction and molecule
        // must have ids, or this throws NullPointerException.
        root.addAttribute(new Attribute("id", this.id.toString()));
        // The attribute name uses the alias of the runtime class. expand() looks it up by the
        // alias of PersistentReaction.class, so the two match only when those aliases agree.
        root.addAttribute(new Attribute(ImportExportManager.getAlias(this.reaction.getClass()),
                this.reaction.getId().toString()));
        root.addAttribute(new Attribute(ImportExportManager.getAlias(this.molecule.getClass()),
                this.molecule.getId().toString()));
        // The double is written in its Double.toString form, for example 1.0 becomes "1.0", which
        // Double.parseDouble reads back.
        root.addAttribute(new Attribute("coeff", "" + this.coefficient));
        // expand() reads this back with valueOf, which only accepts the constant's name.
        root.addAttribute(new Attribute("role", this.componentRole.toString()));
        
        return new Document(root).toXML();
    }

    /**
     * Parses an XML document and copies the values into the current instance.
     * @param xmlDoc The document to expand
     * @return UnresolvedReferences Unresolved references that may be used to resolve
     * relationships between objects as their ids are assigned, etc.
     */
    @Override
    public UnresolvedReferences expand(String xmlDoc) {
        
        // expand() only fills a fresh instance. The stored id is not applied but is returned in
        // unresolved.id, so the caller can map old ids to newly assigned ones.
        if (null != this.getId())
            throw new IllegalStateException("Can only apply expand() to a new instnace");
        
        UnresolvedReferences unresolved = new UnresolvedReferences();
        // Each referenced class maps to a one-element vector holding the id found in the document.
        // The molecule and reaction fields stay null until the caller resolves these.
        unresolved.references = new Hashtable<Class<? extends IExportableImportable>, Collection<Long>>();

        Builder xomBuilder = PersistentReactionRule.createParser();
        Document xomDoc = null;

        try {
            
            xomDoc = xomBuilder.build(new StringReader(xmlDoc));
            Element rootElement = xomDoc.getRootElement();
            
            String rootName = rootElement.getLocalName();
            if (!rootName.equals(ImportExportManager.getAlias(this.getClass())))
                throw new RuntimeException("Invalid document root: [" + rootElement.toString() + "]");

            // A missing attribute gives null here, and Long.valueOf then throws
            // NumberFormatException.
            unresolved.id = Long.valueOf(rootElement.getAttributeValue("id"));
            
            String molecule = rootElement.getAttributeValue(
                ImportExportManager.getAlias(PersistentMolecule.class));            
            Vector<Long> moleculeIds = new Vector<Long>();
            moleculeIds.add(Long.valueOf(molecule));
            unresolved.references.put(PersistentMolecule.class, moleculeIds);
            
            String rxn = rootElement.getAttributeValue(
                ImportExportManager.getAlias(PersistentReaction.class));            
            Vector<Long> rxnIds = new Vector<Long>();
            rxnIds.add(Long.valueOf(rxn));
            unresolved.references.put(PersistentReaction.class, rxnIds);

            // A missing coeff throws NullPointerException, and an unknown role throws
            // IllegalArgumentException.
            this.setCoefficient(Double.parseDouble(rootElement.getAttributeValue("coeff")));
            this.setComponentRole(ReactionComponentRole.valueOf(
                    rootElement.getAttributeValue("role")));

        } catch (ParsingException ex) {
            // These checked exceptions are wrapped because expand() declares none.
            throw new RuntimeException("Unable to parse document", ex);
        } catch (IOException ex) {
            throw new RuntimeException("Unable to read document", ex);
        }
        
        return unresolved;
    }    
}
