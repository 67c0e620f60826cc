/*
 * Turns a reaction-rule condition into an XML string and reads such a string back, for the import
 * and export path built on ImportExportManager. pack() writes the condition's id and name as root
 * attributes and adds one child per linked rule holding that rule's id. expand() parses the same
 * shape on a fresh instance, sets the name, and returns the packed id and rule ids as unresolved
 * references instead of linking objects. Subclasses decide how the rule collection is stored,
 * through the three abstract accessors.
 */
package com.talleto.rge.reactions;

import com.talleto.interfaces.IExportableImportable;
import com.talleto.rge.reactions.persistence.PersistentReactionRule;
import com.talleto.rge.reactions.transfer.ImportExportManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import nu.xom.Attribute;
import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Elements;
import nu.xom.ParsingException;

import org.apache.log4j.Logger;

public abstract class AbstractRuleCondition extends NamedEntity {
    /**
     * Instance logger used by expand() to record parse and read failures before they are rethrown.
     */
    private Logger log = Logger.getLogger ( AbstractRuleCondition.class );  
    
    /**
     * Storage of linked rules is left to subclasses; pack() only reads them back through
     * getReactionRules().
     */
    public abstract void setReactionRules ( Collection< PersistentReactionRule > rules );
    public abstract void addReactionRule ( PersistentReactionRule rule );
    public abstract Collection< PersistentReactionRule > getReactionRules ();
    
    @Override
        /**
         * Generates an XML string containing necessary information to reconstruct the condition.
         */
    public String pack() {
        // The root tag is the class alias, so expand() on the same class can check it; id 5, name
        // "x" and one rule with id 12 pack as a root with id="5" and name="x" holding
        // reaction-rules, which holds one element with text 12.
        Element condition = new Element ( ImportExportManager.getAlias ( this.getClass () ) );
        // getId() must be non-null here because toString() is called on it, so a condition can be
        // packed only after it has an id.
        condition.addAttribute ( new Attribute ( "id", this.getId().toString () ) );
        condition.addAttribute ( new Attribute ( "name", this.getName () ) );
        Element rules = new Element ( "reaction-rules" );
        for ( PersistentReactionRule rule : this.getReactionRules () ) {
            // Each rule is stored by id only, under its own class alias; expand() reads the ids
            // and ignores these tag names.
            Element rule_id = new Element ( ImportExportManager.getAlias ( rule.getClass () ) );
            rule_id.appendChild ( rule.getId ().toString () );
            rules.appendChild ( rule_id );
        }
        condition.appendChild ( rules );
        return new Document ( condition ).toXML ();
    }

    @Override
        /**
         * Decodes information packed into an XML string by a counterpart pack() method.
         */
    public IExportableImportable.UnresolvedReferences expand ( String packedData ) {
        // expand() fills a new object, so an instance that already has an id is refused.
        if ( null != this.getId () )
            throw new IllegalStateException ( "Can only apply expand() to a new instnace" );
        
        IExportableImportable.UnresolvedReferences result = new IExportableImportable.UnresolvedReferences ();
        result.references = new Hashtable<> ();
        
        Builder xmlbuilder = new Builder ();
        try {
            Document doc = xmlbuilder.build ( new StringReader ( packedData ) );
            Element root = doc.getRootElement ();
            
            if ( !root.getLocalName ().equals ( ImportExportManager.getAlias ( this.getClass () ) ) )
                throw new RuntimeException ( "Invalid document root: [" + root.toString () + "]" );
            // The packed id goes to the caller in result.id rather than into this object, which
            // keeps a null id; a missing id attribute makes Long.valueOf throw
            // NumberFormatException.
            result.id = Long.valueOf ( root.getAttributeValue ( "id" ) );
            
            this.setName ( root.getAttributeValue ( "name" ) );
            Elements nodes = root.getChildElements ();
            for ( int i = 0; i < nodes.size (); i++ ) {
                Element currentNode = nodes.get ( i );
                String nodeName = currentNode.getLocalName ();
                if ( nodeName.equals ( "reaction-rules" ) ) {
                    Elements rules = currentNode.getChildElements ();
                    // Rule ids collect under the PersistentReactionRule class key, so several
                    // reaction-rules elements add to one list; the example above ends as
                    // {PersistentReactionRule: [12]}.
                    Collection rule_ids = result.references.get ( PersistentReactionRule.class );
                    if ( null == rule_ids ) {
                        rule_ids = new Vector<> ();
                        result.references.put ( PersistentReactionRule.class, rule_ids );
                    }
                    for ( int j = 0; j < rules.size (); j++ ) {
                        // Each rule element's text must parse as a long, or NumberFormatException
                        // escapes uncaught.
                        rule_ids.add ( Long.valueOf ( rules.get ( j ).getValue () ) );
                    }
                } else {
                    // Only reaction-rules children are accepted; any other element aborts the
                    // import.
                    throw new RuntimeException ( "Invalid element [" + nodeName + "]" );
                }
            }
        } catch ( ParsingException ex ) {
            // Parser and I/O failures are logged and rethrown unchecked, so callers see one
            // RuntimeException type.
            log.error ( "Parsing exception", ex );
            throw new RuntimeException ( "Unable to parse document", ex );
        } catch ( IOException ex ) {
            log.error ( "IO error reading document", ex );
            throw new RuntimeException ( "Unable to read document", ex );
        }        
        return result;
    }
}
