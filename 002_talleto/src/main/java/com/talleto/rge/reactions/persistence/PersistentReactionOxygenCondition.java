/*
 * JPA entity for a named oxygen condition, linked many-to-many to reaction rules. Rules reach it
 * through the oxygenConditions mapping on the rule side, which owns the join, so rules added only
 * here are not written to the join table unless the rule's collection is updated too. Both rule
 * accessors create an empty Vector on demand, so neither returns null.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.rge.reactions.AbstractRuleCondition;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Persistent representation of a reaction oxygen condition.
 * <br/>
 * Oxygen conditions are associated with {@link PersistentReactionRule} instances.
 * A reaction rule may have one or more oxygen conditions.
 */
@Entity
@Table(name = "craft_rxn_oxygen")
@NamedQueries({
    @NamedQuery(name = PersistentReactionOxygenCondition.LOAD_ALL,
            query = "select p from PersistentReactionOxygenCondition p"),
    @NamedQuery(name = PersistentReactionOxygenCondition.COUNT,
            query = "select count(p) from PersistentReactionOxygenCondition p")
})
public class PersistentReactionOxygenCondition extends AbstractRuleCondition
        implements Serializable
{
    private static final long serialVersionUID = -2947292446716967786L;

    public static final String LOAD_ALL = "PersistentReactionOxygenCondition.LOAD_ALL";
    public static final String COUNT = "PersistentReactionOxygenCondition.COUNT";

    // Ids come from a row of the craft_id table keyed by entity_name; with allocationSize=1, each
    // new entity advances last_id by one, starting from 1.
    @TableGenerator(name="craft_id", table="craft_id", allocationSize=1, initialValue=1,
                    pkColumnName="entity_name", valueColumnName="last_id")
    @Id
    @Column(name="id")
    @GeneratedValue(generator="craft_id", strategy=GenerationType.TABLE)
    private Long id;

    // Defaults to an empty string so that a new instance satisfies the non-null column; setting
    // null would fail when flushed.
    @Column(name="cond_name", nullable=false)
    private String name = "";

    // Inverse side of the relationship; the database link is saved from the rule's side.
    @ManyToMany(mappedBy="oxygenConditions")
    private Collection<PersistentReactionRule> rules;

    public PersistentReactionOxygenCondition()
    {
    }

    public PersistentReactionOxygenCondition(Long id)
    {
        this.id = id;
    }

    public PersistentReactionOxygenCondition(Long id, String name,
            Collection<PersistentReactionRule> rules)
    {
        this.id = id;
        this.name = name;
        this.rules = rules;
    }

    @Override
    public void setId(Long id)
    {
        this.id = id;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    /**
     * @return The condition name
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * @param name The condition name
     */
    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public Collection<PersistentReactionRule> getReactionRules()
    {
        // The collection is created lazily and returned live, so callers that add to it change
        // this entity's field directly.
        if (null == rules)
            rules = new Vector<PersistentReactionRule>();
        return rules;
    }

    @Override
    public void setReactionRules(Collection<PersistentReactionRule> rules)
    {
        // May store null; the next get or add call then replaces it with an empty Vector.
        this.rules = rules;
    }

    @Override
    public void addReactionRule(PersistentReactionRule rule)
    {
        if (null == this.rules)
            this.rules = new Vector<PersistentReactionRule>();
        
        this.rules.add(rule);
    }
    
    /**
     * Displays the oxygen condition using its name.
     * @return String The condition name
     */
    @Override
    public String toString()
    {
        // Returns null if the name was set to null.
        return this.name;
    }
}
