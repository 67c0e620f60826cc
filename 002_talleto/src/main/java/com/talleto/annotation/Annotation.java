package com.talleto.annotation;

import com.talleto.interfaces.IAnnotationImplementation;

import java.io.Serializable;
import java.util.Vector;

import org.openscience.cdk.interfaces.IChemObject;

/**
 * Superclass for all annotations. Defines the general behaviour of annotations.
 */
public class Annotation implements Serializable, IAnnotationImplementation, Comparable<IAnnotationImplementation> {
    private static final long serialVersionUID = -8859864069183698113L;

    private AnnotationKey key = null;
    private Vector<AnnotationValue> values = null;
    private IChemObject annotatedObject = null;

    /**
     * Getter for field key
     * 
     * @return this annotation's key field value
     */
    public AnnotationKey getKey() {
        return key;
    }

    /**
     * Setter for field key
     * 
     * @param key new key for this annotation
     */
    public void setKey(AnnotationKey key) {
        this.key = key;
    }

    /**
     * Getter for field annotatedObject
     * 
     * @return this annotation's annotatedObject field value
     */
    public IChemObject getAnnotatedObject() {
        return annotatedObject;
    }

    /**
     * Setter for field annotatedObject
     * 
     * @param annotatedObject new annotatedObject for this annotation
     */
    public void setAnnotatedObject(IChemObject annotatedObject) {
        this.annotatedObject = annotatedObject;
    }

    /**
     * Getter for field values
     * 
     * @return this annotation's values field value
     */
    public Vector<AnnotationValue> getValues() {
        return values;
    }

    /**
     * Setter for field values
     * 
     * @param values new values for this annotation
     */
    public void setValues(Vector<AnnotationValue> values) {
        this.values = values;
    }

    /**
     * Add a value to the internal value list
     * @param value 
     */
    public void addValue(AnnotationValue value) {
        // The value list is created on first use. Until then getValues returns null.
        if (null == values) {
            values = new Vector();
        }
        values.add(value);
    }
    
    /**
     * Remove a value from the internal value list
     * @param value 
     */
    public void removeValue(AnnotationValue value) {
        if (null != values) {
            values.remove(value);
        }        
    }
    
    /**
     * Check if the internal value list contains the given value
     * @param value 
     * @return true if the value is present
     */
    public boolean contains(AnnotationValue value) {
        if (null == values) {
            return false;
        } else {
            return values.contains(value);
        }        
    }
    
    /**
     * Setter for field values
     * 
     * @param value the value for index position <code>index</code>
     * @param index index position new value for this annotation
     */
    public void setValue(AnnotationValue value, int index) {
        if (null == values) {
            values = new Vector();
        }
        // Pads the list with null slots so that index exists. For example, setting index 3 on an
        // empty list grows it to size 4 and leaves slots 0 to 2 null.
        if (values.isEmpty() || values.size() <= index) {
            values.ensureCapacity(index + 1);
            if (values.size() < index + 1) {
                values.setSize(index + 1);
            }
        }
        values.setElementAt(value, index);
    }

    /**
     * Getter for the specified value
     *
     * @param index the value index for this annotation (indices start from 0)
     * @return the specified value
     */
    public AnnotationValue getValue(int index) {
        // An index past the end returns null instead of throwing.
        if (values != null && values.size() > index) {
            return values.elementAt(index);
        }
        return null;
    }

    /**
     * Checks if the annotation value is empty/null.
     *
     * @return true if the annotation is empty or null.
     */
    public boolean isEmpty() {
        if (values == null) {
            return true;
        }

        if (values.isEmpty()) {
            return true;
        }

        boolean isEmpty = true;
        for (AnnotationValue value : values) {
            // Null entries and entries whose value type is void count as empty, so one real value
            // is enough to make the annotation non-empty.
            if (null != value && value.getValueType() != void.class) {
                isEmpty = false;
                break;
            }
        }

        // all values are/have been empty
        return isEmpty;
    }

    /**
     * {@inheritDoc}
     */
    public Annotation getAnnotation() {
        // Uses the object set through setAnnotatedObject, so this throws IllegalArgumentException
        // while none is set.
        return getAnnotation(getAnnotatedObject());
    }

    /**
     * {@inheritDoc}
     */
    public final Annotation getAnnotation(IChemObject obj) {
        // The parameter is already typed IChemObject, so this check only rejects null.
        if (!(obj instanceof IChemObject)) {
            throw new IllegalArgumentException("Invalid annotated object [" 
                    + (null != obj ? obj.getClass().getCanonicalName() : "NULL") +"]");
        }
        
        Annotation a = null;
        if (null != getKey()) {
            // This reads back whatever property is stored under this key. Finding it depends on
            // AnnotationKey.equals/hashCode, and a stored value that is not an Annotation fails
            // the cast.
            a = obj.getProperty(getKey());
        } else {
            throw new IllegalStateException("Null annotation key");
        }
        return a;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getAnnotationLabel() {
        StringBuffer label = new StringBuffer();
        // Needs at least one value. Several values give "[a,b,c]", and a single value gives just
        // "a" without brackets.
        if (this.values.size() > 1) {
            label.append('[');
            for (AnnotationValue v : this.values) {
                label.append(v.autoStringValue()).append(",");
            }
            // Drops the comma left after the last value.
            label.deleteCharAt(label.length() - 1);
            label.append(']');
        } else {
            label.append(this.values.get(0).autoStringValue());
        }
        return label.toString();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isPluralAnnotation() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(IAnnotationImplementation o) {
        // Ordering uses only the key priorities, lower first. Both this annotation and the other
        // must have a key set.
        int i = getKey().getPriority();
        int o_i = o.getAnnotation().getKey().getPriority();
        int c = 0;
        if (i < o_i) {
            c = -1;
        } else if (i > o_i) {
            c = 1;
        }
        return c;
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        // The key must be set, because its dictRef and title are printed.
        buf.append("Annotation(").append("object=")
                .append(this.annotatedObject == null ? "null" : this.annotatedObject.getClass().getCanonicalName())
                .append(", ").append("key=").append(this.key.getDictRef()).append(":").append(this.key.getTitle())
                .append(", ").append("values=").append(null == this.values ? "null" : this.values.toString())
                .append(")");
        return buf.toString();
    }
}
