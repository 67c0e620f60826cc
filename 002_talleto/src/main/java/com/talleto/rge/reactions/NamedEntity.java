package com.talleto.rge.reactions;

import com.talleto.interfaces.IExportableImportable;

/**
 * Abstract class with some reaction properties assigned to it.
 * 
 */
public abstract class NamedEntity implements IExportableImportable, Comparable< NamedEntity > {
    public NamedEntity () {
    }
    
    /**
     * An ID associated with the entity
     * @return an ID
     */
    @Override
    public abstract Long getId();
    
    public abstract void setId ( Long id );
   
    public abstract String getName();
    
    public abstract void setName( String name );
   
    /**
     * Compares this entity with another one by their IDs. An entity without an ID
     * comes after one with an ID.
     * If none has an ID, returns 0.
     * @param other another object of the same class
     * @return 0 if the objects are equal and +/-1 if unequal
     */
    @Override
    public int compareTo ( NamedEntity other ) {
        // Ordering follows the natural order of the Long IDs.
        if ( null != this.getId () )
            return null != other.getId () ? this.getId ().compareTo ( other.getId () ) : -1;
        if ( null != other.getId () )
            return 1;
        // Two entities that both lack an ID compare as equal.
        return 0;
    }  
}
