/*
 * Maps rows of the structure table to a serializable entity that holds the structure id, the CML
 * text and the substance id. Two JPQL named queries count and load all rows. The two native
 * queries run the database's uncompress on the stored blob and use the mapFields result mapping to
 * put idstructure into id and the aliased cml column into cml. Instances are ordered by id, which
 * the fingerprint search worker relies on to keep its hit sets sorted and free of repeated
 * structure ids.
 */
package com.talleto.ambit;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityResult;
import javax.persistence.FieldResult;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;

@Entity
@Table(name = "structure")
@NamedQueries({ 
	@NamedQuery(name = AmbitStructureEntity.COUNT, query = "select count(a) from AmbitStructureEntity a"), 
	@NamedQuery(name = AmbitStructureEntity.LOAD, query = "select s from AmbitStructureEntity s") })
@NamedNativeQueries({	
	@NamedNativeQuery(
		name = AmbitStructureEntity.LOAD_DECOMPRESS_ALL,
		query = "select idstructure, uncompress(structure) as cml from structure order by idstructure",						
		resultClass = AmbitStructureEntity.class,
		resultSetMapping = "mapFields"),
	@NamedNativeQuery(
		name = AmbitStructureEntity.LOAD_DECOMPRESS_ONE,
		query = "select idstructure, uncompress(structure) as cml from structure where idstructure=:structureId",
		resultClass = AmbitStructureEntity.class,
		resultSetMapping = "mapFields")		
})
@SqlResultSetMapping(
	name = "mapFields",
	entities = { 
		@EntityResult(entityClass = AmbitStructureEntity.class,			
			fields = { @FieldResult(name = "id", column = "idstructure"),
				@FieldResult(name = "cml", column = "cml")
			})		
	})
public class AmbitStructureEntity implements Serializable, Comparable {
	
	private static final long serialVersionUID = -6202087544840412830L;

	public final static String COUNT = "countStructuresQuery";
	public final static String LOAD = "loadStructuresQuery";
	
	public final static String LOAD_DECOMPRESS_ALL = "loadAndDecompressAllQuery";
	public final static String LOAD_DECOMPRESS_ONE = "loadAndDecompressSingle";
	
	
	// JPA never writes id or the structure blob, since insertable and updatable are false for
	// both; of the three fields, only substanceId is writable.
	@Id
	@Column(name = "idstructure", columnDefinition = "INTEGER UNSIGNED NOT NULL", insertable = false, updatable = false)
	private Integer id;
	
	@Lob
	@Column(name = "structure", columnDefinition = "BLOB", insertable = false, updatable = false, length = Integer.MAX_VALUE)
	private String cml;
	
	
	@Column(name= "idsubstance")
	private Integer substanceId;
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCml() {
		return cml;
	}

	public void setCml(String cml) {
		this.cml = cml;
	}
	
	public int getSubstanceId() {
		return substanceId;
	}

	public void setSubstanceId(int substanceId) {
		this.substanceId = substanceId;
	}

	// Orders by id, so a TreeSet keeps one entity per structure id. Any object that is not an
	// entity sorts after this one. Both ids must be non-null for the comparison to work.
	@Override
	public int compareTo(Object other) {
		return other instanceof AmbitStructureEntity ? id.compareTo(((AmbitStructureEntity)other).id) : -1;		
		
	}

}
