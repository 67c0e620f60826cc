/*
 * Holds the selected property value and whether it may be edited, and reports changes to both.
 * Setting a value also sets editability: molecule values become read-only, and every other value,
 * including null, becomes editable. The value event is fired before the editable event.
 */
package com.talleto.metis;

import com.talleto.metis.db.AnyValue;
import com.talleto.metis.db.MoleculeValue;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * A bean to hold the selected value.
 */
public class SelectedValueBean implements Serializable {

    private static final long serialVersionUID = 6414116791476697459L;

    private static final Logger log = Logger.getLogger(SelectedValueBean.class);

    public static final String PROP_EDITABLE = "editable";

    public static final String PROP_VALUE = "value";

    private AnyValue<?> value;

    private boolean editable = true;

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * @return the value
     */
    public AnyValue<?> getValue() {
        return value;
    }

    /**
     * @param val the value to set
     */
    public void setValue(final AnyValue<?> val) {
        final AnyValue<?> oldValue = value;
        value = val;
        // PropertyChangeSupport skips the event when the old and new values are both non-null and
        // equal.
        changeSupport.firePropertyChange(PROP_VALUE, oldValue, val);
        setEditable(!(value instanceof MoleculeValue));
    }

    /**
     * @return the editable
     */
    public boolean isEditable() {
        return editable;
    }

    /**
     * @param edit the editable to set
     */
    public void setEditable(final boolean edit) {
        final boolean oldVal = editable;
        editable = edit;
        // Fires only when the flag changes, because equal boolean values are not reported.
        changeSupport.firePropertyChange(PROP_EDITABLE, oldVal, edit);
        log.debug("Set editable: " + editable);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

}
