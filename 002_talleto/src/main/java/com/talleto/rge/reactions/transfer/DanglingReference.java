package com.talleto.rge.reactions.transfer;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Maps an old id of an entity to its new id.
 * 
 * Attributes:
 * <ul>
 * <li>className: name of the class the old id belongs to
 * <li>oldId: the old id
 * <li>newId: the new id
 * </ul>
 */
@Entity
@Table(name = "craft_dangling_ref")
@NamedQueries({
		// Both lookups key on className plus oldId. The mapping declares no unique constraint on
		// that pair, so a lookup can match several rows.
		@NamedQuery(name = DanglingReference.REF_BY_OLD_ID, query = "select d from DanglingReference d where d.className = :className and d.oldId = :oldId"),
		@NamedQuery(name = DanglingReference.NEW_ID_BY_OLD_ID, query = "select d.newId from DanglingReference d where d.className = :className and d.oldId = :oldId"),
		@NamedQuery(name = DanglingReference.COUNT, query = "select count(d) from DanglingReference d"),
		@NamedQuery(name = DanglingReference.LOAD_ALL, query = "select d from DanglingReference d order by d.className") })
public class DanglingReference implements Serializable {

	private static final long serialVersionUID = -3153732980735457716L;

	// These constants name the queries above; callers pass them to createNamedQuery.
	public static final String REF_BY_OLD_ID = "DanglingReference.REF_BY_OLD_ID";
	public static final String NEW_ID_BY_OLD_ID = "DanglingReference.NEW_ID_BY_OLD_ID";
	public static final String COUNT = "DanglingReference.COUNT";
	public static final String LOAD_ALL = "DanglingReference.LOAD_ALL";

	// allocationSize 1 makes every insert read and bump the shared craft_id table, in the row
	// keyed by this entity's name. No ids are cached, so none are skipped on restart, at the cost
	// of one extra table access per new row.
	@TableGenerator(name = "craft_id", table = "craft_id", allocationSize = 1, initialValue = 1, pkColumnName = "entity_name", valueColumnName = "last_id")
	@Id
	@GeneratedValue(generator = "craft_id", strategy = GenerationType.TABLE)
	@Column(name = "id")
	private Long id;
	@Column
	private String className;
	@Column
	private Long oldId;
	@Column
	private Long newId;

	// JPA needs a no-argument constructor to build loaded rows.
	public DanglingReference() {
		;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className
	 *            the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the oldId
	 */
	public Long getOldId() {
		return oldId;
	}

	/**
	 * @param oldId
	 *            the oldId to set
	 */
	public void setOldId(Long oldId) {
		this.oldId = oldId;
	}

	/**
	 * @return the newId
	 */
	public Long getNewId() {
		return newId;
	}

	/**
	 * @param newId
	 *            the newId to set
	 */
	public void setNewId(Long newId) {
		this.newId = newId;
	}

}
