/*
 * JPA entity for one step of a degradation pathway: it records which rule turned a parent product
 * into a product, along with the step's serial number, tree depth and likelihood. Steps own the
 * link to their pathway through the pathway_id column. PersistentDegradationPathway loads its step
 * collection sorted ascending by serialNumber. Every value is a nullable wrapper type with plain
 * accessors.
 */
package com.talleto.rge.reactions.persistence;

import com.talleto.interfaces.IEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

@Entity
@Table ( name = "craft_pathway_step" )
public class PersistentDegradationPathwayStep implements IEntity, Serializable {
    
    private static final long serialVersionUID = -4619575960446498348L;        

    // Uses the craft_id table generator declared the same way in the pathway and molecule
    // entities.
    @Id @Column ( name = "id" )
    @TableGenerator ( name = "craft_id",
        table = "craft_id",
        pkColumnName = "entity_name",
        valueColumnName = "last_id",
        initialValue = 1,
        allocationSize = 1 )
    @GeneratedValue ( strategy = GenerationType.TABLE, generator = "craft_id" )
    private Long id;    
    
    // Owning side of the pathway's steps collection; setPathway must be called for a step to be
    // saved as part of a pathway.
    @OneToOne
    @JoinColumn ( name = "pathway_id" )    
    private PersistentDegradationPathway pathway;
    
    @OneToOne
    @JoinColumn ( name = "parent_id" )    
    private PersistentProduct parent;
    
    @OneToOne
    @JoinColumn ( name = "product_id" )    
    private PersistentProduct product;
    
    @OneToOne
    @JoinColumn ( name = "rule_id" )    
    private PersistentReactionRule rule;
    
    // The pathway's @OrderBy refers to this field name, so renaming the field requires changing
    // that annotation too.
    @Column( name = "serial" )
    private Long serialNumber;
    
    // Like the other numeric columns, this has no default and stays null until set.
    @Column( name = "tree_depth" )
    private Long depth;

    /** Likelihood of the reaction that produced this product */    
    @Column( name = "likelihood" )
    private Double likelihood;

    @Override
    public Long getId() {
		return id;
	}
   
    public void setId(Long id) {
		this.id = id;
	}

    public PersistentDegradationPathway getPathway () {
        return pathway;
    }

    public void setPathway ( PersistentDegradationPathway pathway ) {
        this.pathway = pathway;
    }

    public PersistentProduct getParent () {
        return parent;
    }

    public void setParent ( PersistentProduct parent ) {
        this.parent = parent;
    }

    public PersistentProduct getProduct () {
        return product;
    }

    public void setProduct ( PersistentProduct product ) {
        this.product = product;
    }

    public PersistentReactionRule getRule () {
        return rule;
    }

    public void setRule ( PersistentReactionRule rule ) {
        this.rule = rule;
    }
    
    public Long getSerialNumber () {
        return serialNumber;
    }

    public void setSerialNumber ( Long serialNumber ) {
        this.serialNumber = serialNumber;
    }

    public Long getDepth () {
        return depth;
    }

    public void setDepth ( Long depth ) {
        this.depth = depth;
    }    

    public Double getLikelihood () {
        return likelihood;
    }

    public void setLikelihood ( Double likelihood ) {
        this.likelihood = likelihood;
    }    
}
