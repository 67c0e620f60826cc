/*
 * Holds a property's name and description, both fixed at construction. Equality and hash codes
 * depend on both fields and treat null as a value, so two infos with the same name but different
 * descriptions are different keys.
 */
package com.talleto.metis;

/**
 * Name and description of a property key; the key of the property registry of PathwayEditPanel.
 */
public class PropertyInfo {

    private final String name;
    private final String description;

    public PropertyInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PropertyInfo)) {
            return false;
        }
        PropertyInfo pi = (PropertyInfo) o;
        // Two null names, or two null descriptions, count as equal.
        return (null == name ? null == pi.name : name.equals(pi.name))
                && (null == description ? null == pi.description : description.equals(pi.description));
    }

    @Override
    public int hashCode() {
        // The hash combines both parts as 31 times the name hash plus the description hash, with
        // null counting as 0, so two null fields give 0 and equal infos get equal hashes.
        return 31 * (null == name ? 0 : name.hashCode()) + (null == description ? 0 : description.hashCode());
    }
}
