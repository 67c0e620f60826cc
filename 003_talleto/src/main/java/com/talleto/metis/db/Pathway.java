package com.talleto.metis.db;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Collection;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

/**
 * Persistence object representing a pathway of reaction steps
 *
 * @see Reaction
 */
@Entity
@Table(name = "m_pathway")
public class Pathway implements Serializable {

  @Transient
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport (this);

  private static final long serialVersionUID = -5375111038618163782L;
  @Id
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
  @Column(name = "name"
          , length = 255)
  private String name;
  /**
   * Maps to the reference column, up to 1024 characters.
   */
  @Column(name = "reference"
          , length = 1024)
  private String reference;
  /**
   * The field is named comments but maps to the column comment.
   */
  @Column(name = "comment"
          , length = 1024)
  private String comments;
  /**
   * mappedBy makes Reaction.pathway the owning side, so the stored link is whatever each Reaction
   * holds. With CascadeType.ALL, persist, merge and remove on a Pathway also reach every step.
   */
  @OneToMany(mappedBy = "pathway"
             , cascade = CascadeType.ALL)
  private Collection<Reaction> steps;

  /**
   * Constructor for entity
   */
  public Pathway () {
  }

  /**
   * @return value of id
   */
  public Long getId () {
    return id;
  }

  /**
   * setId
   * @param id the value to store in id
   */
  public void setId (final Long id) {
    final Long old = this.id;
    this.id = id;
    changeSupport.firePropertyChange ("id", old, this.id);
  }

  /**
   * @return value of name, or a name built from the id if none is set
   */
  public String getName () {
    // Never returns null. With no name and id 12 it returns "Pathway 12", and with no id it
    // returns "Pathway null". Callers cannot tell a stored name from this fallback.
    return null != name ? name : "Pathway " + id;
  }

  /**
   * setName
   * @param name the value to store in name
   */
  public void setName (final String name) {
    final String old = this.name;
    this.name = name;
    changeSupport.firePropertyChange ("name", old, this.name);
  }

  /**
   * @return value of reference
   */
  public String getReference () {
    return reference;
  }

  /**
   * setReference
   * @param reference the value to store in reference
   */
  public void setReference (final String reference) {
    final String old = this.reference;
    this.reference = reference;
    changeSupport.firePropertyChange ("reference", old, this.reference);
  }

  /**
   * @return value of comments
   */
  public String getComments () {
    return comments;
  }

  /**
   * setComments
   * @param comments the value to store in comments
   */
  public void setComments (final String comments) {
    final String old = this.comments;
    this.comments = comments;
    changeSupport.firePropertyChange ("comments", old, this.comments);
  }

  /**
   * @return value of steps
   */
  public Collection<Reaction> getSteps () {
    return steps;
  }

  /**
   * setSteps
   * @param steps the value to store in steps
   */
  public void setSteps (final Collection<Reaction> steps) {
    final Collection old = this.steps;
    this.steps = steps;
    changeSupport.firePropertyChange ("steps", old, this.steps);
  }

  /**
   * @return the number of reactions in this pathway
   */
  public int getSize () {
    // A null steps collection counts as zero reactions.
    return null != steps ? steps.size () : 0;
  }

  @Override
  public int hashCode () {
    int hash = 0;
    // Hash comes from id only. A null id hashes to 0.
    hash += (id != null ? id.hashCode () : 0);
    return hash;
  }

  @Override
  public boolean equals (final Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not
    // set
    if ( !(object instanceof Pathway) ) {
      return false;
    }
    final Pathway other = (Pathway) object;
    // Equal when both ids are null or the ids are equal, so unsaved pathways all compare equal.
    if ( id == null && other.id != null || id != null && !(id.equals (other.id)) ) {
      return false;
    }
    return true;
  }

  @Override
  public String toString () {
    return "Pathway[id=" + id + "]";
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
}
