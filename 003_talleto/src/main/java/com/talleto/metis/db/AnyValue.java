package com.talleto.metis.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

/**
 * Storage object for any data that can be described by a common base class. The
 * actual data is stored in a separate object and associated with the Reaction
 * property through a join table. <pre>
 *    --------------------------------
 *    + rxn_id:INT                 [1]--
 *    + pk_id:INT                 [1]  |
 *    --------------------------------
 *                                     |mapped-by
 *                PK                 rxn_prop (AnyValue)
 *                |                   2A
 *          m_property                |
 *   ------------------------        2P                 5V
 *   +id:INT                 1--[1]-m_prop_value-[*]--m_data_*
 *   +name:varchar(255)
 *   +description:varchar(255)
 *   ------------------------
 * </pre>
 *
 * @param <T> The type of the content to be stored in value field
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
@Table(name = "m_data_any")
public abstract class AnyValue<T> implements Serializable {

  /**
   * Every entity here declares the same generator name and the same m_id_gen table. allocationSize
   * 1 means each insert reads last_id and raises it by exactly one, with no block of ids reserved
   * in memory.
   */
  private static final long serialVersionUID = 5147640651767341265L;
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

  /**
   * Holds the canonical class name written by setDataType, up to 1024 characters. Each subclass
   * fills it from its constructor.
   */
  @Column(name = "data_type"
          , length = 1024)
  private String dataType;

  /**
   * @return value of id
   */
  public Long getId () {
    return id;
  }

  /**
   * Setter for id.
   *
   * @param id the value to be stored in id
   */
  public void setId (final Long id) {
    this.id = id;
  }

  /**
   * The java type returned from the content
   *
   * @return The classname of the data stored in content
   *
   * @see #getContent()
   */
  public abstract Class<T> getDataType ();

  /**
   * Set the data type for content
   *
   * @param cls The type stored in the content item
   */
  protected void setDataType (final Class<T> cls) {
    // cls must not be null. For Double.class this stores "java.lang.Double".
    this.dataType = cls.getCanonicalName ();
  }

  /**
   * @return the parsed value
   */
  public abstract T getContent ();

  /**
   * Set the content of the stored value
   *
   * @param content The data to store
   */
  public abstract void setContent (final T content);

  /**
   * Set the content of the stored value
   *
   * @param content The data to store
   */
  public abstract void setContent (final String content);

  @Override
  public boolean equals (final Object o) {
    if ( o == null ) {
      return false;
    }
    else if ( getClass () != o.getClass () ) {
      return false;
    }

    try {
      final AnyValue val = (AnyValue) o;
      // Equality rests on id alone. Two instances of the same subclass with null ids compare
      // equal.
      if ( (this.id == val.id) || ((this.id != null) && this.id.equals (val.id)) ) {
        return true;
      }
      return false;
    }
    catch ( Exception e ) {
      return false;
    }
  }

  @Override
  public int hashCode () {
    // Uses only id, which keeps it consistent with equals. A null id gives 7 * 79 + 0 = 553.
    return 7 * 79 + (this.id != null ? this.id.hashCode () : 0);
  }

  @Override
  public abstract String toString ();
}
