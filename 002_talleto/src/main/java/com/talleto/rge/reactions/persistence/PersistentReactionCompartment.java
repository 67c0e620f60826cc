/*
 * Maps a named compartment condition to the craft_rxn_compartment table. Each compartment is
 * linked many-to-many to reaction rules through their compartments collection. The rules
 * collection is created on first use by the getter and the adder. Equality and hashing go by name
 * ignoring case rather than by id, so compartments named "Cytosol" and "cytosol" are equal even
 * when their ids differ.
 */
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
 * Rule condition applicable to compartments
 */
@Entity
@Table(name = "craft_rxn_compartment")
@NamedQueries({
		@NamedQuery(name = PersistentReactionCompartment.LOAD_ALL, query = "select p from PersistentReactionCompartment p"),
		@NamedQuery(name = PersistentReactionCompartment.COUNT, query = "select count(p) from PersistentReactionCompartment p") })
public class PersistentReactionCompartment extends AbstractRuleCondition
		implements Serializable {
	public final static String LOAD_ALL = "PersistentReactionCompartment.LOAD_ALL";
	public final static String COUNT = "PersistentReactionCompartment.COUNT";
	private static final long serialVersionUID = 4835810316161142284L;

	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id")
	private Long id;

	// The column is required, so the empty-string default keeps new instances from holding null.
	@Column(name = "comp_name", nullable = false)
	private String name = "";

	// Inverse side owned by PersistentReactionRule.compartments. Changes made through this
	// collection alone are not written.
	@ManyToMany(mappedBy = "compartments")
	private Collection<PersistentReactionRule> rules;

	// Leaves rules null, unlike the id constructor, which starts it empty.
	public PersistentReactionCompartment() {

	}

	public PersistentReactionCompartment(Long id) {
		this.id = id;
		this.rules = new Vector<PersistentReactionRule>();
	}

	public PersistentReactionCompartment(Long id, String name,
			Collection<PersistentReactionRule> rules) {
		this.id = id;
		this.name = name;
		this.rules = rules;
	}

	@Override
	public Long getId() {
		return this.id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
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
		// No duplicate check is made, so the same rule can be held twice.
		if (null == rules) {
			rules = new Vector<PersistentReactionRule>();
		}
		this.rules.add(rule);

	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public boolean equals(Object other) {
		// The instanceof test also rejects null.
		if (!(other instanceof PersistentReactionCompartment)) {
			return false;
		}
		String name = ((PersistentReactionCompartment) other).getName();
		// A null name equals only another null name. A non-null name compared with a null one
		// gives false, because equalsIgnoreCase returns false for null.
		if (null != this.name) {
			return this.name.equalsIgnoreCase(name);
		}
		return name == null;

	}

	@Override
	public int hashCode() {

		// Only the name, in lower case, as equals compares names ignoring case
		int result = 5;
		// "Cytosol" and "CYTOSOL" both hash as "cytosol", giving 31*5 plus that string's hash. A
		// null name gives 155. Locale.ROOT keeps the lowering the same under any default locale.
		result = 31 * result + (null != name ? name.toLowerCase(Locale.ROOT).hashCode() : 0);
		return result;

	}

}
