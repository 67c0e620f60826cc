/*
 * Base for persisted molecules that identifies a structure by a computed hash string rather than
 * by its database id. setMolecule stores a property-stripped copy, recomputes the hash from the
 * molecule passed in, and logs when a hash set earlier disagrees. equals() and hashCode() rest on
 * that string alone. Linked Ambit structures are kept in a lazily created list.
 */
package com.talleto.rge.reactions;

import com.talleto.ambit.AmbitStructureEntity;
import com.talleto.craft.CraftCommons;
import com.talleto.interfaces.IEntity;
import com.talleto.properties.HashCode;

import java.util.Collection;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.interfaces.IAtomContainer;

public abstract class GenericMolecule implements IEntity {
    
    /**
     * Protected so subclasses log through the same logger.
     */
    protected Logger log = Logger.getLogger ( GenericMolecule.class );  
    private java.lang.Long id;
    private AtomContainer molecule; 
    private String hashCode;    
    private Collection< AmbitStructureEntity > ambitStructures;

    @Override
    public java.lang.Long getId () {
        return id;
    }

    public void setId ( java.lang.Long id ) {
        this.id = id;
    }
    
    
    public java.lang.String getHashCode () {
        return hashCode;
    }

    public void setHashCode ( java.lang.String hashCode ) {
        this.hashCode = hashCode;
    }   

    public AtomContainer getMolecule () {
        return molecule;
    }

    public void setMolecule ( IAtomContainer molecule ) {
        // The cast requires the stripping call to return an AtomContainer; any other
        // IAtomContainer type fails with ClassCastException.
        this.molecule = ( AtomContainer ) CraftCommons.getInstance ().stripAllProperties ( molecule );
        String oldHash = this.hashCode;
        try {
            // The hash is taken from the argument, not from the stripped copy stored above.
            this.hashCode = HashCode.calculateForMolecule ( molecule, true );
        } catch ( Exception ex ) {
            // A failed hash still leaves a non-null value, so equals() treats two failures with
            // the same message as equal.
            this.hashCode = "Error: " + ex.getMessage ();
        }
        // A hash set beforehand, for example one imported with the record, acts as the expected
        // value; a mismatch is only logged, and the new hash is kept.
        if ( null != oldHash && !oldHash.equals ( this.hashCode ) ) {
            try {
                log.error ( "Hashcode changed for the same molecule!\nMolecule InChI  :\t" + CraftCommons.getInstance ().generateInchi ( molecule, true ) + "\nStored  hashcode:\t " + oldHash + "\nUpdated hashcode:\t " + this.hashCode );
            } catch ( Exception ex ) {
                log.error ( "Unexpected error", ex );
            }
        }
    }

    public Collection< AmbitStructureEntity > getAmbitStructures () {
        if ( null == ambitStructures )
            ambitStructures = new Vector< AmbitStructureEntity > ();
        return ambitStructures;
    }

    public void setAmbitStructures ( Collection< AmbitStructureEntity > ambitStructures ) {
        this.ambitStructures = ambitStructures;
    }
    
    public void addAmbitStructure ( AmbitStructureEntity structure ) {
        if ( null == ambitStructures )
            ambitStructures = new Vector< AmbitStructureEntity > ();
        // Duplicates, as judged by AmbitStructureEntity.equals, are skipped.
        if ( !ambitStructures.contains ( structure ) )
            ambitStructures.add ( structure );
    }

    @Override
    public boolean equals ( Object obj ) {
        if ( obj == null ) {
            return false;
        }
        if ( getClass () != obj.getClass () ) {
            return false;
        }
        final GenericMolecule other = ( GenericMolecule ) obj;
        // Id and structure are ignored: the same class and the same hash string, or both hashes
        // null, make two molecules equal.
        if ( this.hashCode == null ) {
            if ( other.hashCode == null )
                return true;
            else 
                return false;
        }
        return this.hashCode.equals ( other.hashCode );
    }

    @Override
    public int hashCode () {
        int hash = 3;
        // A null hash gives 83 * 3 = 249; otherwise the result is 249 plus the string's hash,
        // consistent with equals().
        hash = 83 * hash + ( this.hashCode != null ? this.hashCode.hashCode () : 0 );
        return hash;
    }
    
}
