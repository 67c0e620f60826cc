package com.talleto.metis.db;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Data representing some number
 */
@Entity
@Table(name = "m_data_numeric")
public class NumericValue extends AnyValue<Double> implements Serializable {

  private static final long serialVersionUID = -2897138307550090594L;
  /**
   * The property name of the content field
   */
  public static final String PROP_CONTENT = "content";
  @Transient
  private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport (this);
  @Column(name = "content")
  private Double content;

  /**
   * Empty constructor for entitymanager
   */
  public NumericValue () {
    // Records "java.lang.Double" in the data_type column.
    super.setDataType (Double.class);
  }

  @Override
  public Class<Double> getDataType () {
    return Double.class;
  }

  @Override
  public Double getContent () {
    return content;
  }

  @Override
  public void setContent (Double content) {
    final Double old = this.content;
    this.content = content;
    propertyChangeSupport.firePropertyChange (PROP_CONTENT, old, content);
  }

  @Override
  public void setContent (final String unparsed) {
    final Double old = this.content;
    try {
      // Integer parsing is tried first. "42" stores 42.0, while "4.2" fails here and is stored as
      // 4.2 by the Double parse below.
      final Integer s = Integer.valueOf (unparsed);
      this.content = s.doubleValue ();
    }
    catch ( Exception error ) {
      try {
        this.content = Double.valueOf (unparsed);
      }
      catch ( Exception nope ) {
        // Any text that neither parser accepts, null included, is stored as NaN rather than null.
        this.content = Double.NaN;
      }
    }
    propertyChangeSupport.firePropertyChange (PROP_CONTENT, old, this.content);
  }

  /**
   * Set the stored value to be the supplied number
   *
   * @param parsed the number to store, or null
   */
  public void setContent (final Integer parsed) {
    final Double old = this.content;
    this.content = parsed != null ? parsed.doubleValue () : null;
    // The event carries the stored Double, as the other setters do.
    propertyChangeSupport.firePropertyChange (PROP_CONTENT, old, this.content);
  }

  /**
   * Add a PropertyChangeListener
   *
   * @param listener the listener to add
   */
  public void addPropertyChangeListener (final PropertyChangeListener listener) {
    propertyChangeSupport.addPropertyChangeListener (listener);
  }

  /**
   * Remove a PropertyChangeListener
   *
   * @param listener the listener to remove
   */
  public void removePropertyChangeListener (final PropertyChangeListener listener) {
    propertyChangeSupport.removePropertyChangeListener (listener);
  }

  @Override
  public String toString () {
    return "NumericValue[id=" + getId () + "," + " content=(" + getContent () + ")]";
  }

}
