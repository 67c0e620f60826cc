package com.talleto.annotation;

import java.io.Serializable;
import java.util.Map;

/**
 * An annotation key serves two purposes at the same time:
 * it identifies a property through a readable and persistable 'handle' and it determines the class
 * that creates instances of a certain annotation.
 */
public class AnnotationKey implements Serializable, Comparable<AnnotationKey> {
    private static final long serialVersionUID = -5073473552264209708L;
    public static final String QUERY_GROUP = "query";
    public static final String TRANSFORM_GROUP = "transform";
    public static final String INFO_GROUP = "info";
    private String title;
    private String dataType;
    private String group;
    private int priority;
    private String implementation;
    private String domain;
    private String minValue;
    private String maxValue;
    private String label;
    private String comment;
    private String description;
    private String calculatorName;
    private Map<String, String> acceptedValues;

    public AnnotationKey(String title, String dataType, String domain, String group, String implementation, int priority) throws ClassNotFoundException {
        this.title = title;
        this.dataType = dataType;
        this.group = group;
        this.domain = domain;
        this.priority = priority;
        // Loading the implementation class here makes a bad name fail when the dictionary loads
        // rather than at instantiate().
        Class.forName(implementation);
        this.implementation = implementation;
        // Null means the annotation has no list of allowed values.
        this.acceptedValues = null;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Getter for fields dataType
     * 
     * @return this annotation key's dataType field value
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * Setter for field dataType
     * 
     * @param dataType new dataType for this annotation key
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Getter for fields label
     * 
     * @return this annotation label's label field value
     */
    public String getLabel() {
        return label;
    }

    /**
     * Setter for field label
     * 
     * @param label new label for this annotation key
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Determine if an annotation key is bound read-only or read-write
     * 
     * @return whether the key is read-only
     */
    public boolean isReadAnnotation() {
        return null == calculatorName && !"".equals(calculatorName);
    }
    
    /**
     * Getter for field calculatorName
     * 
     * @return this annotation key's calculatorName field value
     */
    public String getCalculatorName() {
        return calculatorName;
    }
    
    /**
     * Getter for field group
     * 
     * @return this annotation keys group field value
     */
    public String getAnnotationGroup() {
        return group;
    }

    /**
     * Setter for field group
     * 
     * @param group acceptable value for this annotation key's group field
     * 
     * @throws IllegalArgumentException if a wrong group is supplied
     */
    public void setAnnotationGroup(String group) throws IllegalArgumentException {
        // Only the three group constants are accepted, and null throws NullPointerException. The
        // constructor does not check this. Changing the group also changes getDictRef, equals and
        // hashCode.
        if (group.equals(QUERY_GROUP) || group.equals(TRANSFORM_GROUP) || group.equals(INFO_GROUP)) {
            this.group = group;
        } else {
            throw new IllegalArgumentException("Annotation group must be query, transformor info");
        }
    }

    /**
     * Getter for field priority
     * 
     * @return this annotation field's priority field value
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Setter for field priority
     * 
     * @param priority new priority for this annotation key
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Getter for field description
     * 
     * @return this annotation property's description field value
     */
    public String getDescription() {
        return description;
    }

    /**
     * Setter for field description
     * 
     * @param description new description for this annotation property
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Getter for field comment
     * 
     * @return this annotation property's comment field value
     */
    public String getComment() {
        return comment;
    }

    /**
     * Setter for field comment
     * 
     * @param comment new comment for this annotation property
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Returns a list of preferred values for this annotation.
     * 
     * @return hashtable with value descriptors and values
     */
    public Map<String,String> getAcceptedValues() {
        return acceptedValues;
    }

    /**
     * Sets the list of preferred values for this annotation.
     * 
     * @param acceptedValues list of accepted values to set
     */
    public void setAcceptedValues(Map<String, String> acceptedValues) {
        this.acceptedValues = acceptedValues;
    }

    /**
     * Getter for the dictRef, built from group and domain
     * 
     * @return this annotation key's dictRef
     */
     public String getDictRef() {
         // For example, group "query" and domain "atom" give "rge:annotation:query:atom".
         return "rge:annotation:" + group + ":" + domain;
     }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("AnnotationKey[");
        buf.append("dictRef='").append(getDictRef()).append("'; ");
        buf.append("title='").append(title).append("'; ");
        buf.append("dataType='").append(dataType).append("");
        buf.append(", calculatorName='").append(this.calculatorName).append("', ");
        buf.append("label='").append(this.label).append("'");
        buf.append(", priority=").append(this.priority);
        buf.append("]");
        return buf.toString();
    }

    /**
     * Orders keys by ascending priority only. Two keys with the same priority compare as 0 even
     * when their other fields differ.
     */
    public int compareTo(AnnotationKey o) {
        int c = 0;
        if (this.equals(o)) {
            c = 0;
        } else if (this.priority == o.priority) { 
            c = 0;
        } else if (this.priority < o.priority) {
            c = -1;
        } else {
            c = 1;
        } 
        return c;
    }
    
    /**
     * Create an new annotation object ready to be attached to an IChemObject.
     *
     * @return returns a new empty annotation object
     */
    public Annotation instantiate() {
        Annotation a = null;
        try {
            // The implementation class must be an Annotation subclass with an accessible
            // no-argument constructor. Any failure is rethrown as a RuntimeException.
            Class<?> clazz = Class.forName(implementation);
            a = (Annotation) clazz.newInstance();
            // The new annotation is bound to this key and has no values, so its isEmpty() is true.
            a.setKey(this);
        } catch (Exception e) {
            throw new RuntimeException("Could not create new instance for annotation [" + implementation + "]");
        }

        return a;
    }
    
    /**
     * Every field takes part, including settable ones. Changing a key after it has been used as a
     * hash key makes later lookups by it miss.
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AnnotationKey other = (AnnotationKey) obj;
        // Each field pair is equal when both are the same reference or both are non-null and
        // equal. Null matches only null.
        if (this.title != other.title && (this.title == null || !this.title.equals(other.title))) {
            return false;
        }
        if (this.dataType != other.dataType && (this.dataType == null || !this.dataType.equals(other.dataType))) {
            return false;
        }
        if (this.group != other.group && (this.group == null || !this.group.equals(other.group))) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }
        if (this.implementation != other.implementation && (this.implementation == null || !this.implementation.equals(other.implementation))) {
            return false;
        }
        if (this.domain != other.domain && (this.domain == null || !this.domain.equals(other.domain))) {
            return false;
        }
        if (this.minValue != other.minValue && (this.minValue == null || !this.minValue.equals(other.minValue))) {
            return false;
        }
        if (this.maxValue != other.maxValue && (this.maxValue == null || !this.maxValue.equals(other.maxValue))) {
            return false;
        }
        if (this.label != other.label && (this.label == null || !this.label.equals(other.label))) {
            return false;
        }
        if (this.comment != other.comment && (this.comment == null || !this.comment.equals(other.comment))) {
            return false;
        }
        if (this.description != other.description && (this.description == null || !this.description.equals(other.description))) {
            return false;
        }
        if (this.calculatorName != other.calculatorName && (this.calculatorName == null || !this.calculatorName.equals(other.calculatorName))) {
            return false;
        }
        if (this.acceptedValues != other.acceptedValues && (this.acceptedValues == null || !this.acceptedValues.equals(other.acceptedValues))) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same fields as equals, so equal keys always have equal hashes.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 89 * hash + (this.title != null ? this.title.hashCode() : 0);
        hash = 89 * hash + (this.dataType != null ? this.dataType.hashCode() : 0);
        hash = 89 * hash + (this.group != null ? this.group.hashCode() : 0);
        hash = 89 * hash + this.priority;
        hash = 89 * hash + (this.implementation != null ? this.implementation.hashCode() : 0);
        hash = 89 * hash + (this.domain != null ? this.domain.hashCode() : 0);
        hash = 89 * hash + (this.minValue != null ? this.minValue.hashCode() : 0);
        hash = 89 * hash + (this.maxValue != null ? this.maxValue.hashCode() : 0);
        hash = 89 * hash + (this.label != null ? this.label.hashCode() : 0);
        hash = 89 * hash + (this.comment != null ? this.comment.hashCode() : 0);
        hash = 89 * hash + (this.description != null ? this.description.hashCode() : 0);
        hash = 89 * hash + (this.calculatorName != null ? this.calculatorName.hashCode() : 0);
        hash = 89 * hash + (this.acceptedValues != null ? this.acceptedValues.hashCode() : 0);
        return hash;
    }
}
