/*
 * Maps a named biotic condition to the craft_rxn_biotic table as one kind of
 * AbstractRuleCondition. Each condition is linked many-to-many to reaction rules through their
 * bioticConditions collection. Its rules collection is created on first use by the getter or the
 * adder, and toString returns the name.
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

@Entity
@Table(name = "craft_rxn_biotic")
@NamedQueries({
		@NamedQuery(name = PersistentReactionBioticCondition.LOAD_ALL, query = "select p from PersistentReactionBioticCondition p"),
		@NamedQuery(name = PersistentReactionBioticCondition.COUNT, query = "select count(p) from PersistentReactionBioticCondition p") })
public class PersistentReactionBioticCondition extends AbstractRuleCondition
		implements Serializable {

	public final static String LOAD_ALL = "PersistentReactionBioticCondition.LOAD_ALL";
	public final static String COUNT = "PersistentReactionBioticCondition.COUNT";
	private static final long serialVersionUID = -744583419525119944L;

	// Uses the same craft_id generator table as the reaction entity and takes one id per insert.
	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id")
	private Long id;

	// The column is required, so the name defaults to an empty string rather than null.
	@Column(name = "cond_name", nullable = false)
	private String name = "";

	// Inverse side of PersistentReactionRule.bioticConditions. JPA writes only the owning side, so
	// rules added through this collection alone are not stored.
	@ManyToMany(mappedBy = "bioticConditions")
	private Collection<PersistentReactionRule> rules;

	// rules stays null until first reached through getReactionRules or addReactionRule.
	public PersistentReactionBioticCondition() {

	}

	public PersistentReactionBioticCondition(Long id) {
		this.id = id;
	}

	// The collection is kept as passed, not copied.
	public PersistentReactionBioticCondition(Long id, String name,
			Collection<PersistentReactionRule> rules) {
		this.id = id;
		this.name = name;
		this.rules = rules;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Collection<PersistentReactionRule> getReactionRules() {
		if (null == rules) {
			rules = new Vector<PersistentReactionRule>();
		}
		return this.rules;
	}

	@Override
	public void setReactionRules(Collection<PersistentReactionRule> rules) {
		this.rules = rules;

	}

	@Override
	public void addReactionRule(PersistentReactionRule rule) {
		// No duplicate check is made, so a rule added twice appears twice.
		if (null == rules) {
			rules = new Vector<PersistentReactionRule>();
		}
		this.rules.add(rule);

	}

	@Override
	public String toString() {
		// Display lists therefore show the condition by its name, and null if the name was set to
		// null.
		return this.name;
	}

}
