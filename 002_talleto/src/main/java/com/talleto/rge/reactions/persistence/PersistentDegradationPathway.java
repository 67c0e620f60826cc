/*
 * JPA entity for a degradation pathway: a named, commented, timestamped record tied to a parent
 * product and owning an ordered list of step rows. The step side owns the link through its pathway
 * field, so a step belongs to a pathway in the database only once that field is set, while addStep
 * changes only the in-memory list. Removing a pathway cascades to its steps, and loading returns
 * them sorted by serial number.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.interfaces.IEntity;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "craft_pathway")

public class PersistentDegradationPathway implements IEntity, Serializable {
   
    private static final long serialVersionUID = -5493447493587101460L;    
    
    
    /**
     * Ids come from the craft_id counter table, declared the same way in the other entities here;
     * with an allocation size of 1, each new id is fetched from that table one at a time.
     */
    @Id @Column ( name = "id" )
    @TableGenerator ( name = "craft_id",
        table = "craft_id",
        pkColumnName = "entity_name",
        valueColumnName = "last_id",
        initialValue = 1,
        allocationSize = 1 )
    @GeneratedValue ( strategy = GenerationType.TABLE, generator = "craft_id" )
    private Long id;
    
    @OneToOne
    @JoinColumn ( name = "parent_id" )    
    private PersistentProduct parent;
    
    @Column( name = "pw_name", length = 1024 )
    private String name = "<New pathway>";
    
    @Column( name = "comment" )
    private String comment = "";
    
    @Column( name = "date_time" )
    @Temporal( TemporalType.TIMESTAMP )
    private Date timestamp;
    
    /**
     * mappedBy makes this the inverse side: the pathway_id column is written from each step's
     * pathway field, not from this collection.
     */
    @OneToMany ( mappedBy = "pathway", cascade = CascadeType.REMOVE )
    @OrderBy( "serialNumber asc" )
    private Collection< PersistentDegradationPathwayStep > steps;
    
    /**
     * The no-argument constructor leaves the timestamp null; only the three-argument one stamps
     * the current time.
     */
    public PersistentDegradationPathway () {
        steps = new Vector<> ();
    }
    
    /**
     * steps is stored as given and may be null; addStep creates a new list in that case.
     */
    public PersistentDegradationPathway ( Long id, String comment, Collection< PersistentDegradationPathwayStep > steps ) {
        this.id = id;
        this.steps = steps;
        this.comment = comment;
        this.timestamp = new Date ();
    }
        
    @Override
    public Long getId() {
		return id;
	}
    
	public void setId(Long id) {
		this.id = id;
	}
        
        public PersistentProduct getParent () {
            return parent;
        }

        public void setParent ( PersistentProduct parent ) {
            this.parent = parent;
        }

    public String getName () {
        return name;
    }

    public void setName ( String name ) {
        this.name = name;
    }

    public Date getTimestamp () {
        return timestamp;
    }

    public void setTimestamp ( Date timestamp ) {
        this.timestamp = timestamp;
    }
    
    public Collection< PersistentDegradationPathwayStep > getSteps () {
        return steps;
    }

    public void setSteps ( Collection< PersistentDegradationPathwayStep > steps ) {
        this.steps = steps;
    }
    
    public void addStep ( PersistentDegradationPathwayStep step ) {
        if ( null == this.steps )
            this.steps = new Vector< PersistentDegradationPathwayStep > ();
        this.steps.add ( step );
    }
    
    /**
     * An optional comment for the pathway.
     * @return the comment
     */
    public String getComment () {
        return comment;
    }

    /**
     * Sets the comment for the pathway, up to 255 symbols.
     * @param comment the comment to set
     */
    public void setComment ( String comment ) {
        // Text over 255 characters is cut to 250 and given an ellipsis, so a 300-character comment
        // is stored as 253 characters; text of 255 characters or fewer, and null, is stored
        // unchanged.
        if ( null != comment && comment.length () > 255 ) {
            this.comment = comment.substring ( 0, 250 ).concat ( "..." );
        } else {
            this.comment = comment;
        }
    }

}
