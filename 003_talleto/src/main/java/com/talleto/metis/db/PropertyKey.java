package com.talleto.metis.db;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/**
 * The name and description pair is unique. FIND_BY_NAME can return several keys that share a name,
 * while FIND_BY_NAME_AND_DESC returns at most one when both values are non-null.
 */
@Entity
@Table(name = "m_property", uniqueConstraints={
    @UniqueConstraint(columnNames={"name", "description"})
})
@NamedQueries(value = {
  @NamedQuery(name = PropertyKey.FIND_ALL
              , query = "SELECT rp FROM PropertyKey rp")
  , @NamedQuery(name = PropertyKey.FIND_BY_ID
                , query = "SELECT rp FROM PropertyKey rp WHERE rp.id = :id")
  , @NamedQuery(name = PropertyKey.FIND_BY_NAME
                , query = "SELECT rp FROM PropertyKey rp WHERE rp.name = :name")
  , @NamedQuery(name = PropertyKey.FIND_BY_DESC
                , query = "SELECT rp FROM PropertyKey rp WHERE rp.description = :description")
  , @NamedQuery(name = PropertyKey.FIND_BY_NAME_AND_DESC
                , query =
                "SELECT rp FROM PropertyKey rp WHERE rp.name = :name and rp.description = :description") })
public class PropertyKey implements Serializable {

  /**
   * Named query that selects all persistent property keys
   */
  public static final String FIND_ALL = "PropertyKey.findAll";
  /**
   * Named query that finds a property key with a specific id
   */
  public static final String FIND_BY_ID = "PropertyKey.findById";
  /**
   * Named query that finds a property key with a specific name and description
   */
  public static final String FIND_BY_NAME_AND_DESC = "PropertyKey.findByNameAndDesc";
  /**
   * Named query that finds a property key with a specific name
   */
  public static final String FIND_BY_NAME = "PropertyKey.findByName";
  /**
   * Named query that finds a property key with a specific description
   */
  public static final String FIND_BY_DESC = "PropertyKey.findByDesc";
  private static final long serialVersionUID = 7077257793945812229L;
  @Transient
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport (this);

  // Shares the m_id_gen generator with the other entities.
  @Id
  @Basic(optional = false)
  @TableGenerator(name = "m_id_gen"
                  , table = "m_id_gen"  
                  , allocationSize = 1
                  , initialValue = 1
                  , pkColumnName = "entity_name"
                  , valueColumnName = "last_id")
  @GeneratedValue(strategy = GenerationType.TABLE
                  , generator = "m_id_gen")
  @Column(name = "id"
          , nullable = false)
  private Long id;
  // Limited to 255 characters by the column length, and the same limit applies to description.
  @Column(name = "name"
          , length = 255)
  private String name;
  @Column(name = "description"
          , length = 255)
  private String description;
  @Column(name = "comment"
          , length = 1024)
  private String comment;
  // Defaults to false for a new key. setProtected fires no change event, so listeners never see
  // this flag change.
  @Column(name = "protected")
  private boolean isProtected = false;

  /**
   * @return value of id
   */
  public Long getId () {
    return id;
  }

  /**
   * Set the value of id
   * @param id the value to store in id
   */
  public void setId (final Long id) {
    final Long oldId = this.id;
    this.id = id;
    // Passes the argument as the new value, which is the same reference just stored in this.id.
    changeSupport.firePropertyChange ("id", oldId, id);
  }

  /**
   * Add a PropertyChangeListener
   * @param listener the listener to add
   */
  public void addPropertyChangeListener (final PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener (listener);
  }

  /**
   * Remove a PropertyChangeListener
   * @param listener the listener to remove
   */
  public void removePropertyChangeListener (final PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener (listener);
  }

  /**
   * @return value of description
   */
  public String getDescription () {
    return description;
  }

  /**
   * Set the value of description
   * @param description the value to store in description
   */
  public void setDescription (final String description) {
    final String oldDescription = this.description;
    this.description = description;
    changeSupport.firePropertyChange ("description", oldDescription, this.description);
  }

  /**
   * @return value of protected
   */
  public boolean isProtected () {
    return isProtected;
  }

  /**
   * setProtected
   * @param isProtected the value to store in protected
   */
  public void setProtected (boolean isProtected) {
    this.isProtected = isProtected;
  }

  /**
   * @return value of name
   */
  public String getName () {
    return name;
  }

  /**
   * setName
   * @param name the value to store in name
   */
  public void setName (final String name) {
    final String oldName = this.name;
    this.name = name;
    changeSupport.firePropertyChange ("name", oldName, name);
  }

  /**
   * @return value of comment
   */
  public String getComment () {
    return comment;
  }

  /**
   * setComment
   * @param comment the value to store in comment
   */
  public void setComment (final String comment) {
    final String oldComment = this.comment;
    this.comment = comment;
    changeSupport.firePropertyChange ("comment", oldComment, comment);
  }

  /**
   * Creates a new instance of PropertyKey
   */
  public PropertyKey () {
  }

  @Override
  public int hashCode () {
    int hash = 0;
    // Only the id, as in equals.
    hash += (id != null ? id.hashCode () : 0);
    return hash;
  }

  @Override
  public boolean equals (final Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not
    // set
    if ( !(object instanceof PropertyKey) ) {
      return false;
    }
    final PropertyKey other = (PropertyKey) object;
    // Equality uses id alone and ignores name and description. Two unsaved keys compare equal.
    if ( (this.id == null && other.id != null) || (this.id != null && !this.id.equals (other.id)) ) {
      return false;
    }
    return true;
  }

  @Override
  public String toString () {
    // A non-empty name is shown as-is. Otherwise the result is the id form, for example
    // "PropertyKey[id=5]".
    return null != name && !name.isEmpty () ? name : "PropertyKey[id=" + id + "]";
  }
}
