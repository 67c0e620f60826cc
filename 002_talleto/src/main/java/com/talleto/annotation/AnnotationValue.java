package com.talleto.annotation;

import java.io.Serializable;
import java.util.Objects;

/**
 * Simple abstraction of a typed attribute's value
 *
 *
 */
public class AnnotationValue implements Serializable {

    /** define Serial Version UID; Java's default serialVersionUID will be different each compile of this class
     * making it incompatible with some old serialized engine instances
     */
    private static final long serialVersionUID = -9112090518363094129L;


    /**
     * At most one of these five fields is non-null. Each constructor sets exactly one, and a null
     * wrapper argument leaves the value unset, so getValueType reports Void.
     */
    private Boolean boolValue;

    private Integer intValue;

    private Long longValue;

    private Double doubleValue;

    private String stringValue;


    public AnnotationValue(final boolean value) {

        this.boolValue = new Boolean(value);
    }


    public AnnotationValue(final Boolean value) {

        this.boolValue = value;
    }


    public AnnotationValue(final int value) {

        this.intValue = new Integer(value);
    }


    public AnnotationValue(final Integer value) {

        this.intValue = value;
    }


    public AnnotationValue(final long value) {

        this.longValue = new Long(value);
    }


    public AnnotationValue(final Long value) {

        this.longValue = value;
    }


    public AnnotationValue(final double value) {

        this.doubleValue = new Double(value);
    }


    public AnnotationValue(final Double value) {

        this.doubleValue = value;
    }


    public AnnotationValue(final String value) {

        this.stringValue = value;
    }


    /**
     * Copies the value held by the given instance.
     * @param value The value to copy
     */
    public AnnotationValue(final AnnotationValue value) {

        // A chained constructor call must come first, so the String constructor runs here and the
        // next line clears its empty string.
        this("");
        this.stringValue = null;  // reset string value from above
        // Copies by the source's reported type. An unset source falls through to the last branch
        // and copies a null string, so the copy is unset too.
        if(value.getValueType() == Boolean.class) {

            this.boolValue = value.booleanValue();
        }
        else if(value.getValueType() == Integer.class) {

            this.intValue = value.intValue();
        }
        else if(value.getValueType() == Long.class) {

            this.longValue = value.longValue();
        }
        else if(value.getValueType() == Double.class) {

            this.doubleValue = value.doubleValue();
        }
        else {

            this.stringValue = value.stringValue;
        }
    }


    /**
     * @return The data type of the attribute value
     */
    public final Class getValueType() {

        // The first non-null field decides the type, checked in the order Boolean, Integer, Long,
        // Double, String.
        if(null != this.boolValue) {

            return Boolean.class;
        }
        else if(null != this.intValue) {

            return Integer.class;
        }
        else if(null != this.longValue) {

            return Long.class;
        }
        else if(null != this.doubleValue) {

            return Double.class;
        }
        else if(null != this.stringValue) {

            return String.class;
        }

        // Void.class means no field is set, for example when built from a null Boolean.
        return Void.class;
    }


    /**
     * @return The Boolean value of the attribute
     * @throws IllegalStateException If no value has been set
     */
    public boolean booleanValue() throws IllegalStateException {

        // Accessors do no conversion. An Integer value read through longValue or doubleValue
        // throws IllegalStateException, as does any read of an unset value.
        if(null != this.boolValue) {

            return this.boolValue.booleanValue();
        }

        throw new IllegalStateException("Boolean value is not set");
    }


    /**
     * @return The Integer value of the attribute
     * @throws IllegalStateException If no value has been set
     */
    public int intValue() throws IllegalStateException {

        if(null != this.intValue) {

            return this.intValue.intValue();
        }

        throw new IllegalStateException("Integer value is not set");
    }


    /**
     * @return The Long value of the attribute
     * @throws IllegalStateException If no value has been set
     */
    public long longValue() throws IllegalStateException {

        if(null != this.longValue) {

            return this.longValue.longValue();
        }

        throw new IllegalStateException("Long value is not set");
    }


    /**
     * @return The Double value of the attribute
     * @throws IllegalStateException If no value has been set
     */
    public double doubleValue() throws IllegalStateException {

        if(null != this.doubleValue) {

            return this.doubleValue.doubleValue();
        }

        throw new IllegalStateException("Double value is not set");
    }


    /**
     * @return The String value of the attribute
     * @throws IllegalStateException If no value has been set
     */
    public String stringValue() throws IllegalStateException {

        if(null != this.stringValue) {

            return this.stringValue;
        }

        throw new IllegalStateException("String value is not set");
    }


    /**
     * @return A String representation of this value
     */
    public String autoStringValue() {

        final StringBuffer sb = new StringBuffer();
        if(null != this.boolValue) {

            sb.append(this.boolValue);
        }
        else if(null != this.intValue) {

            sb.append(this.intValue);
        }
        else if(null != this.longValue) {

            sb.append(this.longValue);
        }
        else if(null != this.doubleValue) {

            sb.append(this.doubleValue);
        }
        else if(null != this.stringValue) {

            sb.append(this.stringValue);
        }
        else {

            // An unset value renders as the text "not set" rather than as null or an exception.
            sb.append("not set");
        }

        return sb.toString();
    }


    /** display the value
     * @see Object#toString
     -----------------------------------------------------------------------**/
    @Override
	public String toString() {
        // Example: an Integer 5 gives AnnotationValue(Integer [5]). An unset value gives
        // AnnotationValue(NULL value]) because the closing bracket is always appended.
        final StringBuffer buf = new StringBuffer("AnnotationValue(");
        if(null != this.boolValue) {

            buf.append("Boolean [").append(this.boolValue);
        }
        else if(null != this.intValue) {

            buf.append("Integer [").append(this.intValue);
        }
        else if(null != this.longValue) {

            buf.append("Long [").append(this.longValue);
        }
        else if(null != this.doubleValue) {

            buf.append("Double [").append(this.doubleValue);
        }
        else if(null != this.stringValue) {

            buf.append("String [").append(this.stringValue);
        }
        else {

            buf.append("NULL value");
        }
        buf.append("])");

        return buf.toString();
    }


    @Override
	public boolean equals(final Object that) {

        if(!(that instanceof AnnotationValue)) {

            return false;
        }
        final AnnotationValue other = (AnnotationValue) that;
        return Objects.equals(this.boolValue, other.boolValue) && Objects.equals(this.intValue, other.intValue)
                && Objects.equals(this.longValue, other.longValue) && Objects.equals(this.doubleValue, other.doubleValue)
                && Objects.equals(this.stringValue, other.stringValue);
    }


    @Override
	public int hashCode() {

        // Folds the fields in a fixed order with multiplier 7, and unset fields add 0. With only
        // an Integer 5 set, the steps are 3, 21, 152, 1064, 7448, 52136.
        int result = 3;
        result = 7 * result + ((this.boolValue != null) ? this.boolValue.hashCode() : 0);
        result = 7 * result + ((this.intValue != null) ? this.intValue.hashCode() : 0);
        result = 7 * result + ((this.longValue != null) ? this.longValue.hashCode() : 0);
        result = 7 * result + ((this.doubleValue != null) ? this.doubleValue.hashCode() : 0);
        result = 7 * result + ((this.stringValue != null) ? this.stringValue.hashCode() : 0);

        return result;
    }

}
