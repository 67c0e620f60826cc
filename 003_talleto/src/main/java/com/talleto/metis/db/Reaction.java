/*
 * Persists a reaction as a JPA entity in table m_reaction, linking it to its pathway, an optional
 * precursor reaction, its property assignments and an optional PersistentReaction. The reaction
 * record text is kept Deflate-compressed in a LOB column: setRxnRecord compresses it and
 * getRxnRecord inflates it back, both through the platform default charset. The setters store the
 * new value and then notify listeners registered through addPropertyChangeListener. Identity for
 * equals and hashCode rests on the id alone. toString and the two getPropertyValues methods walk
 * the assignment list and match entries by their property key.
 */
package com.talleto.metis.db;

import com.talleto.rge.reactions.persistence.PersistentReaction;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

@Entity
@Table(name = "m_reaction")
public class Reaction implements Serializable {
    /**
     * Primary key taken from the m_id_gen table generator; with allocationSize 1 each new id costs
     * one update of the last_id counter instead of reserving a block of ids in memory.
     */
    @Id
    @Basic(optional = false)
    @TableGenerator(name = "m_id_gen",
        table = "m_id_gen",
        pkColumnName = "entity_name",
        valueColumnName = "last_id",
        allocationSize = 1,
        initialValue = 1)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "m_id_gen")
    @Column(name = "id", nullable = false)
    private Long id;

    @ManyToOne
    @JoinColumn(name = "pathway_id")
    private Pathway pathway;
    
    /**
     * Optional link to another Reaction; no join column is named, so the persistence provider's
     * default column name is used.
     */
    @OneToOne(optional = true)
    private Reaction precursor;
    
    @Column(name = "serial")
    private Long serial;

    /**
     * Owned by the reaction field of PropertyAssignment, so the link is written from that side;
     * persist, merge and remove cascade to the assignments.
     */
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "reaction")
    private List<PropertyAssignment> assignedProperties;

    /**
     * Holds the Deflate-compressed bytes of the reaction record, never the plain text; read and
     * write it through getRxnRecord and setRxnRecord.
     */
    @Column(name = "rxn_data", length = Integer.MAX_VALUE)
    @Lob
    private byte[] rxnRecord;

    /**
     * Loaded lazily and cascaded; it is exposed as getCraftReaction and setCraftReaction, while
     * its change event uses the name reaction.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, optional = true)
    @JoinColumn(name = "craft_rxn_id")
    private PersistentReaction reaction;
    
    private static final long serialVersionUID = -5964373997925321226L;

    public static final String ASSIGNED_PROPERTIES = "assignedProperties";

    /**
     * Not mapped to a column; listeners added here receive the events fired by the setters below.
     */
    @Transient
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private static Logger log = Logger.getLogger(Reaction.class);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        Long oldId = this.id;
        this.id = id;
        changeSupport.firePropertyChange("id", oldId, id);
    }

    /**
     * Creates the list on first use, so a Reaction built without assignments can still take one;
     * unlike setAssignedProperties this fires no change event, and the stored link comes only from
     * the PropertyAssignment side.
     */
    public void addAssignedProperty(PropertyAssignment property) {
        if (null == assignedProperties) {
            assignedProperties = new ArrayList<PropertyAssignment>();
        }
        assignedProperties.add(property);
    }

    /**
     * May return null when no list was ever set or added to; the live list is handed out, so
     * changes made through it fire no event.
     */
    public List<PropertyAssignment> getAssignedProperties() {
        return assignedProperties;
    }

    public void setAssignedProperties(List<PropertyAssignment> assignedProperties) {
        List<PropertyAssignment> oldAssignedProperties = this.assignedProperties;
        this.assignedProperties = assignedProperties;
        changeSupport.firePropertyChange(ASSIGNED_PROPERTIES, oldAssignedProperties, assignedProperties);
    }

    /**
     * @return the pathway that this Reaction belongs to
     */
    public Pathway getPathway() {
        return pathway;
    }

    /**
     * @param pathway the pathway that this Reaction belongs to
     */
    public void setPathway(Pathway pathway) {
        Pathway oldPathway = this.pathway;
        this.pathway = pathway;
        changeSupport.firePropertyChange("pathway", oldPathway, pathway);
    }

    public Reaction getPrecursor(){
        return precursor;
    }
    
    public void setPrecursor(Reaction precursor) {
        Reaction oldPrecursor = this.precursor;
        this.precursor = precursor;
        changeSupport.firePropertyChange("precursor", oldPrecursor, this.precursor);
    }
    
    public Long getSerial() {
        return serial;
    }
    
    public void setSerial(Long serial) {
        Long oldSerial = this.serial;
        this.serial = serial;
        changeSupport.firePropertyChange("serial", oldSerial, serial);
    }
    
    /**
     * Return the reaction record, decompressed.
     *
     * @return the reaction record or null
     */
    public String getRxnRecord() {

        // Null storage means no record was set or the last setRxnRecord call failed; null is
        // returned then.
        if (null != this.rxnRecord) {
            // Decompress the bytes
            Inflater decompresser = new Inflater();
            decompresser.setInput(this.rxnRecord);
            // The compressed length is only a starting capacity; the stream grows as inflated data
            // is written into it.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(this.rxnRecord.length);

            byte[] buf = new byte[1024];
            // Cut-short or corrupt data ends the loop with what was inflated so far.
            while (!decompresser.finished() && !decompresser.needsInput()) {
                try {
                    int count = decompresser.inflate(buf);
                    bos.write(buf, 0, count);
                } catch (DataFormatException ex) {
                    log.error("Compressed data error", ex);
                    break;
                }
            }
            // Frees the Inflater's native memory; the Inflater is not used again after this.
            decompresser.end();

            try {
                bos.close();
            } catch (IOException ex) {
                log.warn("Could not close decompressor output stream", ex);
            }

            // Decodes with the platform default charset, the same one setRxnRecord uses in
            // getBytes, so the text comes back unchanged only when both calls run under the same
            // default.
            return bos.toString();
        } else {
            log.debug("Returning NULL reaction data");
        }

        return null;
    }

    /**
     * Set the reaction record, stored compressed.
     *
     * @param rxn the reaction record to encode
     */
    public void setRxnRecord(String rxn) {
        try {
            // A null rxn throws here and lands in the catch below, which clears the stored record.
            byte[] bytesToCompress = rxn.getBytes();

            // Compress the bytes
            Deflater compresser = new Deflater();
            compresser.setLevel(Deflater.BEST_COMPRESSION);
            compresser.setInput(bytesToCompress);
            // finish() marks the input as complete; without it finished() would never turn true
            // and the loop below would not end.
            compresser.finish();

            ByteArrayOutputStream bos = new ByteArrayOutputStream(bytesToCompress.length);

            byte[] buf = new byte[1024];
            // Drains compressed output 1024 bytes at a time until the whole stream, trailer
            // included, has been written.
            while (!compresser.finished()) {
                int count = compresser.deflate(buf);
                bos.write(buf, 0, count);
            }

            try {
                // Closing a ByteArrayOutputStream has no effect, so nothing is lost by the empty
                // catch.
                bos.close();
            } catch (IOException ex) {
            }

            byte[] prevData = this.rxnRecord;
            this.rxnRecord = bos.toByteArray();
            // Byte arrays compare by reference, so this event fires on every successful call even
            // when the text is unchanged.
            changeSupport.firePropertyChange("rxnRecord", prevData, this.rxnRecord);
            
        } catch (Exception ex) {
            log.error("Unable to encode BLOB data", ex);
            // No change event is fired on this path, so listeners are not told that the record was
            // cleared.
            this.rxnRecord = null;
        }
    }

    public PersistentReaction getCraftReaction() {
        return reaction;
    }

    public void setCraftReaction(PersistentReaction reaction) {
        PersistentReaction oldReaction = this.reaction;
        this.reaction = reaction;
        changeSupport.firePropertyChange("reaction", oldReaction, this.reaction);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    @Override
    public boolean equals(Object rhs) {
        if (rhs == null) {
            return false;
        }

        if (this.getClass() != rhs.getClass()) {
            return false;
        }

        Reaction reaction = (Reaction) rhs;
        // Two reactions match when their ids are both null or equal; two unsaved reactions
        // therefore compare equal, while a saved and an unsaved one do not.
        if (this.id != reaction.id && (this.id == null || !this.id.equals(reaction.id))) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Only the id, as in equals.
        int hash = 5;
        // For example id 7 gives 53 * 5 + 7 = 272, and a null id gives 265.
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    /**
     *
     * @return the reaction names and registry numbers as a display string
     */
    @Override
    public String toString() {
        // Builds a label from the values of the Reaction name and MDL_REGISTRY properties, in list
        // order, skipping values whose content prints as empty.
        if (null != assignedProperties) {
            StringBuilder reactionNames = new StringBuilder();

            Iterator<PropertyAssignment> pi = assignedProperties.iterator();
            while (pi.hasNext()) {
                PropertyAssignment assignment = pi.next();
                
                if (assignment.getPropertyKey().getName().equals("Reaction name")
                        || assignment.getPropertyKey().getName().equals("MDL_REGISTRY")) {

                    List<? extends AnyValue<?>> values = assignment.getValues();
                    if (null != values && !values.isEmpty()) {
                        Iterator<? extends AnyValue<?>> vi = values.iterator();
                        while (vi.hasNext()) {
                            AnyValue<?> value = vi.next();
                            if (!value.getContent().toString().isEmpty()) {
                                reactionNames.append(value.getContent()).append(", ");
                            }
                        }
                    }
                }
            }

            String displayString = reactionNames.toString();
            // Each value is followed by ", ", so the comma of the last separator is deleted here;
            // with names A and B the text becomes "A, B " before the id is added.
            if (displayString.endsWith(", ")) {
                displayString = reactionNames.deleteCharAt(reactionNames.length() - 2).toString();
            }

            // With no matching non-empty values, or no assignment list at all, the fallback below
            // gives "Reaction [ID=n]".
            if (!displayString.isEmpty()) {
                return displayString + " [ID=" + id + "]";
            }
        }

        return "Reaction" + " [ID=" + id + "]";
    }

    /**
     * Find all AnyValues of a particular piece of information about this
     * reaction, such as a registration number. Pass in the name of the property
     * to search for.
     *
     * @param property the name of the information we're looking for (will be
     * matched to PropertyKey.name)
     * @return the values matching the property name key
     */
    public List<? extends AnyValue<?>> getPropertyValues(String property) {
        List<? extends AnyValue<?>> propertyValues = null;
        
        // Returns the values of the first assignment whose key name equals property, or null when
        // none matches or the list is absent; later assignments with the same name are ignored.
        if (null != assignedProperties) {
            Iterator<PropertyAssignment> pi = assignedProperties.iterator();
            while (pi.hasNext()) {
                PropertyAssignment assignment = pi.next();
                if (assignment.getPropertyKey().getName().equals(property)) {
                    propertyValues = assignment.getValues();
                    break;
                }
            }
        }

        return propertyValues;
    }
    
    /**
     * Find all AnyValues of a particular piece of information about this
     * reaction, such as a registration number. Pass in the PropertyKey
     * to search for.
     *
     * @param key a PropertyKey to match to a PropertyAssignment
     * @return the values matching the property key
     */
    public List<? extends AnyValue<?>> getPropertyValues(PropertyKey key) {
        List<? extends AnyValue<?>> propertyValues = null;
        
        // Same search as the name overload, but the whole key is compared with PropertyKey.equals;
        // the first match wins and null means no match or no list.
        if (null != assignedProperties) {
            Iterator<PropertyAssignment> pi = assignedProperties.iterator();
            while (pi.hasNext()) {
                PropertyAssignment assignment = pi.next();
                if (assignment.getPropertyKey().equals(key)) {
                    propertyValues = assignment.getValues();
                    break;
                }
            }
        }

        return propertyValues;
    }
}
