package com.talleto.rge.reactions.persistence;

import com.talleto.rge.reactions.AbstractRuleCondition;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Persistent representation of a reaction species.
 * <br/>
 * A reaction rule may be associated with one or more species.
 * <br/>
 * <i>PersistentReactionSpecies</i> overrides 'equals' to compare species names
 * on a case-insensitive basis.
 */
@Entity
@Table(name = "craft_rxn_species")
@NamedQueries({
    @NamedQuery(name = PersistentReactionSpecies.LOAD_ALL,
            query = "select p from PersistentReactionSpecies p"),
    @NamedQuery(name = PersistentReactionSpecies.COUNT,
            query = "select count(p) from PersistentReactionSpecies p")
})
public class PersistentReactionSpecies extends AbstractRuleCondition
        implements Serializable
{
    private static final long serialVersionUID = -7407202563794453008L;

    public static final String LOAD_ALL = "PersistentReactionSpecies.LOAD_ALL";
    public static final String COUNT = "PersistentReactionSpecies.COUNT";

    @TableGenerator(name="craft_id", table="craft_id", allocationSize=1, initialValue=1,
                    pkColumnName="entity_name", valueColumnName="last_id")
    @Id
    @Column(name="id")
    @GeneratedValue(generator="craft_id", strategy=GenerationType.TABLE)
    private Long id;

    @Column(name="species_name", nullable=false)
    private String name = "";

    // This is the inverse side of PersistentReactionRule.species. The link is persisted only
    // through the rule's collection.
    @ManyToMany(mappedBy="species")
    private Collection<PersistentReactionRule> rules;

    public PersistentReactionSpecies()
    {
    }

    public PersistentReactionSpecies(Long id)
    {
        this.id = id;
        // Only this constructor creates the collection eagerly. The others leave it null or use
        // the caller's collection as given.
        this.rules = new Vector<PersistentReactionRule>();
    }

    public PersistentReactionSpecies(Long id, String name,
            Collection<PersistentReactionRule> rules)
    {
        this.id = id;
        this.name = name;
        this.rules = rules;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public void setId(Long id)
    {
        this.id = id;
    }

    @Override
    public Collection<PersistentReactionRule> getReactionRules()
    {
        // This creates the collection on demand, so callers never receive null. The returned
        // collection is live.
        if (null == rules)
            rules = new Vector<PersistentReactionRule>();
        return rules;
    }

    @Override
    public void setReactionRules(Collection<PersistentReactionRule> rules)
    {
        this.rules = rules;
    }

    @Override
    public void addReactionRule(PersistentReactionRule rule)
    {
        // This updates only this side of the link. The rule's species collection is left
        // unchanged.
        if (null == rules)
            rules = new Vector<PersistentReactionRule>();
        rules.add(rule);
    }
    
    @Override
    public String getName()
    {
        return this.name;
    }
    
    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Displays applicable reaction rule species using their species names.
     * @return String The species name
     */
    @Override
    public String toString()
    {
        return this.name;
    }

    /**
     * Compares another PersistentReactionSpecies instance to the current one
     * by species name, ignoring case.
     * @param other Object to compare to the current one
     * @return true if the current instance is equal to the one supplied;
     * false otherwise
     */
    @Override
    public boolean equals(Object other)
    {
        // A null argument fails instanceof and returns false. Subclass instances are compared by
        // name as well.
        if (!(other instanceof PersistentReactionSpecies))
            return false;
        String otherName = ((PersistentReactionSpecies) other).getName();
        // Only names are compared: id and rules are ignored. A null name equals only another null
        // name, so "Human" equals "human" regardless of ids.
        return (null != this.name) ? this.name.equalsIgnoreCase(otherName) : null == otherName;
    }
 
    @Override
    public int hashCode()
    {
        // Only the name, in lower case, as equals compares names ignoring case
        int result = 5; // Start with arbitrary non-zero value
        result = 31 * result + ((null != name) ? name.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }
}
