/*
 * JPA entity for molecules that can be skipped, keyed by a unique, non-null hash string, with XML
 * export and import. The mapping annotations sit on the getters, so the provider uses property
 * access and goes through these accessors, including GenericMolecule.setMolecule with its hash
 * recomputation. pack() writes the id, the serialized structure with its stored hash, and the
 * name. expand() reads that shape into a fresh instance, setting the stored hash before the
 * structure so that a differing recomputed hash is logged. The named queries cover lookup by id
 * and by hash, full loads, counting and listing hashes.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.interfaces.IExportableImportable;
import com.talleto.rge.reactions.GenericMolecule;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Hashtable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.interfaces.IAtomContainer;

@Entity
@Table(name = "craft_ignorable_product")
@NamedQueries({
    @NamedQuery( name = PersistentIgnorableMolecule.FIND_BY_ID,
    query = "Select p from PersistentIgnorableMolecule p where p.id=:id" ),
    @NamedQuery( name = PersistentIgnorableMolecule.LOAD_ALL,
    query = "Select p from PersistentIgnorableMolecule p" ),
     @NamedQuery( name = PersistentIgnorableMolecule.COUNT,
    query = "Select count(p) from PersistentIgnorableMolecule p" ),   
    @NamedQuery( name = PersistentIgnorableMolecule.LOAD_BY_HASH,
    query = "Select p from PersistentIgnorableMolecule p where p.hashCode = :hashCode" ), 
     @NamedQuery( name = PersistentIgnorableMolecule.LOAD_HASH_CODES,
    query = "Select p.hashCode from PersistentIgnorableMolecule p " )     
})
/**
 * A class for managing products that can be ignored and
 * do not need to be passed to the genertation of metabolites.
 *
 */
public class PersistentIgnorableMolecule extends GenericMolecule implements Serializable, IExportableImportable {

    private static final long serialVersionUID = 205057671673627096L;
    // Each constant matches a name in @NamedQueries above; FIND_BY_ID expects the parameter id and
    // LOAD_BY_HASH the parameter hashCode.
    public static final String FIND_BY_ID = "PersistentIgnorableMolecule.FIND_BY_ID";
    public static final String LOAD_ALL = "PersistentIgnorableMolecule.LOAD_ALL";
    public static final String LOAD_BY_HASH = "PersistentIgnorableMolecule.LOAD_BY_HASH";
    public static final String LOAD_HASH_CODES = "PersistentIgnorableMolecule.LOAD_HASH_CODES";
    public static final String COUNT = "PersistentIgnorableMolecule.COUNT";
    // The name lives here rather than in GenericMolecule and is mapped through getName().
    private String name;

    // Placing @Id on this getter is what selects property access for the entity.
    @Override
    @Id
    @TableGenerator( name = "craft_id",
    table = "craft_id",
    pkColumnName = "entity_name",
    valueColumnName = "last_id",
    initialValue = 1,
    allocationSize = 1 )
    @GeneratedValue( strategy = GenerationType.TABLE, generator = "craft_id" )
    @Column( name = "id" )
    public Long getId() {
        return super.getId();
    }
    
    @Override
    public void setId( java.lang.Long id ) {
        super.setId( id );
    }

    // The structure is stored as a large object and written only on insert; later updates leave
    // the column unchanged.
    @Override
    @Lob
    @Column( name = "molecule", length = Integer.MAX_VALUE, updatable = false, insertable = true )
    public AtomContainer getMolecule() {
        return super.getMolecule();
    }

    @Override
    public void setMolecule( IAtomContainer molecule ) {
        super.setMolecule( molecule );
    }

    // The unique constraint allows one row per hash, so LOAD_BY_HASH returns at most one molecule.
    @Override
    @Column( name = "hashcode", unique = true, nullable = false )
    public String getHashCode() {
        return super.getHashCode();
    }

    @Override
    public void setHashCode( String hashCode ) {
        super.setHashCode( hashCode );
    }

    @Column( name = "name" )
    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    @Override
    /**
     * Generates an XML string containing necessary information to reconstruct the molecule.
     */
    public String pack() {
        // Checked first because the structure is serialized below; the id must also be set, or
        // toString() on it throws.
        if ( null == this.getMolecule() )
            throw new NullPointerException( "Ignorable product [" + getName() + "] has no chemical structure assigned" );
        Element structure = new Element( ImportExportManager.getAlias( this.getClass() ) );
        structure.addAttribute( new Attribute( "id", this.getId().toString() ) );
        Element molecule = new Element( "cdk-molecule" );
        // The stored hash is exported with the structure so that expand() can compare it with the
        // one recomputed on import.
        molecule.addAttribute( new Attribute( "hashcode", this.getHashCode() ) );
        molecule.appendChild( ImportExportManager.molToString( this.getMolecule() ) );
        structure.appendChild( molecule );
        Element name = new Element( "name" );
        name.appendChild( this.getName() );
        structure.appendChild( name );
        return new Document( structure ).toXML();
    }

    @Override
    /**
     * Decodes information packed into an XML string by a counterpart pack() method.
     */
    public IExportableImportable.UnresolvedReferences expand( String packedData ) {
        // Only a new instance can be filled.
        if ( null != this.getId() )
            throw new IllegalStateException( "Can only apply expand() to a new instnace" );

        IExportableImportable.UnresolvedReferences result = new IExportableImportable.UnresolvedReferences();
        // Stays empty because an ignorable molecule refers to no other entities.
        result.references = new Hashtable<>();

        // The parser comes from PersistentReactionRule rather than from a plain Builder.
        Builder xmlbuilder = PersistentReactionRule.createParser();
        try {
            Document doc = xmlbuilder.build( new StringReader( packedData ) );
            Element root = doc.getRootElement();

            if ( !root.getLocalName().equals( ImportExportManager.getAlias( this.getClass() ) ) )
                throw new RuntimeException( "Invalid document root: [" + root.toString() + "]" );
            // The packed id goes to the caller through result.id; this object keeps a null id.
            result.id = Long.valueOf( root.getAttributeValue( "id" ) );
            // Set before the loop so that the later setMolecule call sees it as the previous hash
            // and logs any mismatch; a missing cdk-molecule element makes getFirstChildElement
            // return null, and this line then throws NullPointerException.
            this.setHashCode( root.getFirstChildElement( "cdk-molecule" ).getAttributeValue( "hashcode" ) );

            Elements nodes = root.getChildElements();
            for ( int i = 0; i < nodes.size(); i++ ) {
                Element currentNode = nodes.get( i );
                String nodeName = currentNode.getLocalName();
                if ( nodeName.equals( "name" ) ) {
                    this.setName( currentNode.getValue() );
                } else if ( nodeName.equals( "cdk-molecule" ) ) {
                    // This replaces the imported hash with the recomputed one, which is the value
                    // that ends up stored.
                    this.setMolecule( ImportExportManager.molFromString( currentNode.getValue() ) );
                } else {
                    // Only name and cdk-molecule children are accepted.
                    throw new RuntimeException( "Invalid element [" + nodeName + "]" );
                }
            }
        }
        catch ( ParsingException ex ) {
            // As in the condition's expand(), failures are logged and rethrown unchecked.
            log.error( "Parsing exception", ex );
            throw new RuntimeException( "Unable to parse document", ex );
        }
        catch ( IOException ex ) {
            log.error( "IO error reading document", ex );
            throw new RuntimeException( "Unable to read document", ex );
        }
        return result;
    }
}
