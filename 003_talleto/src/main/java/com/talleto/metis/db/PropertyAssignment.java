package com.talleto.metis.db;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

/***
 * A join table mapping between reactions and properties. The data values of an
 * assignment are stored in separate tables and linked to it through the
 * m_prop_value join table.
 */
@Entity
@Table(name = "m_rxn_prop"
       , uniqueConstraints = {
         @UniqueConstraint(columnNames = {
           "rxn_id"
           , "pk_id" }) })
public class PropertyAssignment implements Serializable {
  /**
   * The mapped object representing the property
   */
  public static final String PA_PROPERTY_KEY = "propertyKey";
  /**
   * The reaction which has the property mapped
   */
  public static final String PA_REACTION = "reaction";
  /**
   * The data values assigned to the property
   */
  public static final String PA_VALUES = "values";
  private static final long serialVersionUID = -8290069889010863203L;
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
  @Column(name = "id")
  private Long id;
  // rxn_id and pk_id together are unique in m_rxn_prop, so a reaction holds at most one assignment
  // per property key. Adding a second assignment fails at the database.
  @ManyToOne
  @JoinColumn(name = "rxn_id")
  private Reaction reaction;
  @ManyToOne
  @JoinColumn(name = "pk_id")
  private PropertyKey propertyKey;
  // The inverse column is named data_type but holds the id of an AnyValue row. Cascade ALL
  // persists and removes values along with the assignment. The pair constraint stops one value
  // from being listed twice under the same assignment.
  @OneToMany(cascade = CascadeType.ALL)
  @JoinTable(name = "m_prop_value"
             , joinColumns = {
               @JoinColumn(name = "rxn_prop"
                           , referencedColumnName = "id"
                           , unique = false) }
             , inverseJoinColumns = {
               @JoinColumn(name = "data_type"
                           , referencedColumnName = "id"
                           , unique = false) }
             , uniqueConstraints = {
               @UniqueConstraint(columnNames = {
                 "rxn_prop"
                 , "data_type" })
             })
  private List<AnyValue<?>> values;

  /**
   * Default constructor for entity manager
   */
  public PropertyAssignment () {
  }

  /**
   * @return the value of id
   */
  public Long getId () {
    return id;
  }

  /**
   * Assign the value of id
   *
   * @param id the value to assign
   */
  public void setId (final Long id) {
    // No change event is fired here, unlike the other setters.
    this.id = id;
  }

  /**
   * @return the value of propertyKey
   */
  public PropertyKey getPropertyKey () {
    return propertyKey;
  }

  /**
   * setPropertyKey
   *
   * @param propertyKey the value to store in propertyKey
   */
  public void setPropertyKey (final PropertyKey propertyKey) {
    final PropertyKey old = this.propertyKey;
    this.propertyKey = propertyKey;
    changeSupport.firePropertyChange (PA_PROPERTY_KEY, old, this.propertyKey);
  }

  /**
   * @return value of reaction
   */
  public Reaction getReaction () {
    return reaction;
  }

  /**
   * setReaction
   *
   * @param reaction the value to store in reaction
   */
  public void setReaction (final Reaction reaction) {
    final Reaction old = this.reaction;
    this.reaction = reaction;
    changeSupport.firePropertyChange (PA_REACTION, old, this.reaction);
  }

  /**
   * Get the list of values
   *
   * @return value of values
   */
  public List<AnyValue<?>> getValues () {
    return values;
  }

  /**
   * setValues
   *
   * @param values the value to store in values
   */
  public void setValues (final List<AnyValue<?>> values) {
    final List old = this.values;
    this.values = values;
    changeSupport.firePropertyChange (PA_VALUES, old, this.values);
  }

@Override
public String toString()
{
    // A reaction or property key not set yet shows as null.
    return "PropertyAssignment[reaction=" + (null == reaction ? null : reaction.getId()) + ", propertyKey=" + (null == propertyKey ? null : propertyKey.getId()) + "]";
}
}
