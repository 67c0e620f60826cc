/*
 * Stores a single text value as a JPA entity in table m_data_text, keeping the content in a LOB
 * column and reporting each change of it to registered property change listeners.
 */
package com.talleto.metis.db;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Define storage and behavior for plain text and string values.
 *
 */
@Entity
@Table(name = "m_data_text")
public class TextValue extends AnyValue<String> implements Serializable {
    public static final String PROP_CONTENT = "content";
    private static final long serialVersionUID = 5910962814535008014L;
    @Transient
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    @Column(name = "content", length = Integer.MAX_VALUE)
    @Lob
    private String content;

    public TextValue() {
        super();
        // Records String as the data type in AnyValue; getDataType below also returns String.class
        // directly, whatever the superclass holds.
        super.setDataType(String.class);
    }

    @Override
    public Class<String> getDataType() {
        return String.class;
    }

    @Override
    public String getContent() {
        return this.content;
    }

    @Override
    public void setContent(String content) {
        String oldText = this.content;
        this.content = content;
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // setting the same text twice notifies only once.
        changeSupport.firePropertyChange(PROP_CONTENT, oldText, content);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    @Override
    public String toString() {
        // For id 4 and content abc this produces TextValue[id=4, content=(abc)].
        StringBuilder sBuffer = new StringBuilder();
        sBuffer.append("TextValue[");
        sBuffer.append("id=");
        sBuffer.append(this.getId());
        sBuffer.append(",");
        sBuffer.append(" content=(");
        sBuffer.append(this.getContent());
        sBuffer.append(")]");
        return sBuffer.toString();
    }

}
