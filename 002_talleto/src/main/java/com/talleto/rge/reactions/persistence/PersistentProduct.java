/*
 * Maps a pathway product molecule to the craft_pathway_product table, with the same
 * annotated-getter layout as PersistentMolecule. Id, hash, structure and Ambit links are delegated
 * to GenericMolecule. It adds an overall likelihood value that lives only in memory, and named
 * queries that load all products or one by hash.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.ambit.AmbitStructureEntity;
import com.talleto.rge.reactions.GenericMolecule;

import java.io.Serializable;
import java.util.Collection;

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
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Product.
 */
@Entity
@Table(name = "craft_pathway_product")
@NamedQueries( { @NamedQuery(name = PersistentProduct.LOAD_ALL, query = "Select p from PersistentProduct p"),
	@NamedQuery(name = PersistentProduct.LOAD_BY_HASH, query = "Select p from PersistentProduct p where p.hashCode = :hashCode") })
public class PersistentProduct extends GenericMolecule implements Serializable {
	private static final long serialVersionUID = -5466209050800290096L;
	// The key string differs from the constant's name, but the annotation uses this constant, so
	// lookups through it resolve.
	public static final String LOAD_BY_HASH = "PersistentProduct.FIND_BY_HASHCODE";
	public static final String LOAD_ALL = "PersistentProduct.LOAD_ALL";

	// Boxed while the accessors use a primitive double. getOverallLLH unboxes, so reading it
	// before any set throws NullPointerException.
	private Double overallLLH;

	// Declared with the same name and settings as PersistentMolecule's generator, so both entities
	// draw ids from the craft_id table.
	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id")
	@Override
	public Long getId() {
		return super.getId();
	}

	@Override
	public void setId(Long id) {
		super.setId(id);
	}

	// Linked through craft_product_ambit_xref, with ambit_id joining to idstructure.
	@ManyToMany
	@JoinTable(name = "craft_product_ambit_xref", joinColumns = { @JoinColumn(name = "craft_id", referencedColumnName = "id") }, inverseJoinColumns = { @JoinColumn(name = "ambit_id", referencedColumnName = "idstructure", columnDefinition = "INTEGER UNSIGNED NOT NULL") })
	@Override
	public Collection<AmbitStructureEntity> getAmbitStructures() {
		return super.getAmbitStructures();
	}

	@Override
	public void setAmbitStructures(Collection<AmbitStructureEntity> ambitStructures) {
		super.setAmbitStructures(ambitStructures);
	}

	// Written on insert only; later structure changes are not written.
	@Lob
	@Column(name = "molecule", length = Integer.MAX_VALUE, updatable = false, insertable = true)
	@Override
	public AtomContainer getMolecule() {
		return super.getMolecule();
	}

	@Override
	public void setMolecule(IAtomContainer molecule) {
		super.setMolecule(molecule);
	}

	// Unique and non-null, so LOAD_BY_HASH returns at most one product.
	@Column(name = "hashcode", unique = true, nullable = false)
	@Override
	public String getHashCode() {
		return super.getHashCode();
	}

	@Override
	public void setHashCode(String hashCode) {
		super.setHashCode(hashCode);
	}

	// Shows only the id, so an unsaved product prints as "Product null".
	@Override
	public String toString() {
		return "Product " + this.getId();
	}

	// Mapping annotations sit on getters, so @Transient here keeps the likelihood out of the
	// table.
	@Transient
	public double getOverallLLH() {
		return overallLLH;
	}

	@Transient
	public void setOverallLLH(double overallLLH) {
		this.overallLLH = overallLLH;
	}
}
