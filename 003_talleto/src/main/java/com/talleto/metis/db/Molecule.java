/*
 * JPA entity for the m_molecule table that holds a bitcount, a fingerprint string and a large mln
 * text, plus a read-only link to a PersistentMolecule row. Named queries look molecules up by id,
 * bitcount or exact fingerprint. Each setter stores the new value and then reports the old and new
 * values through one shared PropertyChangeSupport. Equality and hashing depend on the id alone.
 */
package com.talleto.metis.db;

import com.talleto.rge.reactions.persistence.PersistentMolecule;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Transient;

@Entity
@Table(name = "m_molecule")
@NamedQueries(value = {
  @NamedQuery(name = "Molecule.findAll"
              , query = "SELECT m FROM Molecule m")
  , @NamedQuery(name = "Molecule.findById"
                , query = "SELECT m FROM Molecule m WHERE m.id = :id")
  , @NamedQuery(name = "Molecule.findByBitcount"
                , query = "SELECT m FROM Molecule m WHERE m.bitcount = :bitcount")
  , @NamedQuery(name = "Molecule.findByFingerprint"
                , query = "SELECT m FROM Molecule m WHERE m.fingerprint = :fingerprint") })
public class Molecule implements Serializable {

  // Marked transient so the persistence provider does not map it as a column.
  @Transient
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport (this);

  private static final long serialVersionUID = -5098715552939890503L;
  // Ids come from the m_id_gen table, keyed by entity_name, and allocationSize 1 means every new
  // id takes one update of last_id.
  @Id
  @TableGenerator(name = "m_id_gen"
                  , table = "m_id_gen"
                  , allocationSize = 1
                  , initialValue = 1
                  , pkColumnName = "entity_name"
                  , valueColumnName = "last_id")
  @GeneratedValue(strategy = GenerationType.TABLE
                  , generator = "m_id_gen")
  @Column(name = "id"
          , nullable = false)
  private Long id;
  // The column rejects null, and a new Molecule starts with a bitcount of 0 until the setter is
  // called.
  @Basic(optional = false)
  @Column(name = "bitcount"
          , nullable = false)
  private int bitcount;
  @Column(name = "fingerprint"
          , length = 1024)
  private String fingerprint;
  @Lob
  @Column(name = "mln"
          , length = Integer.MAX_VALUE)
  private String mln;
  // insertable and updatable are false, so the provider never writes craft_mol_id from this field;
  // setPersistentMolecule changes only the in-memory link.
  @JoinColumn(name = "craft_mol_id", referencedColumnName = "id"
              , nullable = false
              , insertable = false
              , updatable = false)
  @OneToOne(optional = true)
  private PersistentMolecule molecule;

  public Molecule () {
  }

  /**
   * @return value of id
   */
  public Long getId () {
    return id;
  }

  /**
   * setId
   * @param id the value to store in id
   */
  public void setId (final Long id) {
    final Long old = this.id;
    this.id = id;
    changeSupport.firePropertyChange ("id", old, this.id);
  }

  /**
   * @return value of bitcount
   */
  public int getBitcount () {
    return bitcount;
  }

  /**
   * setBitcount
   * @param bitcount the value to store in bitcount
   */
  public void setBitcount (final int bitcount) {
    // The old value is boxed so both arguments are objects. PropertyChangeSupport sends no event
    // when old and new are equal, so setting 5 over 5 notifies nobody.
    final Integer old = this.bitcount;
    this.bitcount = bitcount;
    changeSupport.firePropertyChange ("bitcount", old, Integer.valueOf (this.bitcount));
  }

  /**
   * @return value of fingerprint
   */
  public String getFingerprint () {
    return fingerprint;
  }

  /**
   * setFingerprint
   * @param fingerprint the value to store in fingerprint
   */
  public void setFingerprint (final String fingerprint) {
    final String old = this.fingerprint;
    this.fingerprint = fingerprint;
    changeSupport.firePropertyChange ("fingerprint", old, this.fingerprint);
  }

  /**
   * @return value of mln
   */
  public String getMLN () {
    return mln;
  }

  /**
   * setMLN
   * @param mln the value to store in mln
   */
  public void setMLN (final String mln) {
    final String old = this.mln;
    this.mln = mln;
    changeSupport.firePropertyChange ("mln", old, this.mln);
  }

  /**
   * @return value of persistentMolecule
   */
  public PersistentMolecule getPersistentMolecule () {
    return molecule;
  }

  /**
   * setPersistentMolecule
   * @param persistentMolecule the value to store in persistentMolecule
   */
  public void setPersistentMolecule (final PersistentMolecule persistentMolecule) {
    final PersistentMolecule old = this.molecule;
    this.molecule = persistentMolecule;
    // The event is named "molecule", not "persistentMolecule", so listeners must match that name.
    changeSupport.firePropertyChange ("molecule", old, this.molecule);
  }

  // Hashing uses only the id, which matches equals, and a molecule with a null id hashes to 0.
  @Override
  public int hashCode () {
    int hash = 0;
    hash += (id != null ? id.hashCode () : 0);
    return hash;
  }

  @Override
  public boolean equals (final Object object) {
    // TODO: Warning - this method won't work in the case the id fields are not
    // set
    if ( !(object instanceof Molecule) ) {
      return false;
    }
    final Molecule other = (Molecule) object;
    // For ids 3 and 3 this test fails and equals returns true; for null and 4 it returns false.
    // Two molecules that both have null ids count as equal.
    if ( id == null && other.id != null || id != null && !(id.equals (other.id)) ) {
      return false;
    }
    return true;
  }

  @Override
  public String toString () {
    return "Molecule[id=" + id + "]";
  }
}
