package com.talleto.metis.db;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

/**
 * Molecule data stored as a compressed string
 */
@Entity
@Table(name = "m_data_molecule")
public class MoleculeValue extends AnyValue<String> implements Serializable {
  /**
   * Property for content
   */
  public static final String PROP_CONTENT = "content";
  private static final long serialVersionUID = 1815364808528602913L;
  @Transient
  private PropertyChangeSupport changeSupport = new PropertyChangeSupport (this);
  @Transient
  private static Logger log = Logger.getLogger (MoleculeValue.class);
  /**
   * A compressed byte array holding the data
   */
  @Column(name = "content"
          , length = Integer.MAX_VALUE)
  @Lob
  private byte[] content;

  /**
   * Empty constructor
   */
  public MoleculeValue () {
    // Records "java.lang.String" in the data_type column for every MoleculeValue.
    super.setDataType (String.class);
  }

  @Override
  public Class<String> getDataType () {
    return String.class;
  }

  @Override
  public String getContent () {
    // A null content column yields null without touching the Inflater.
    if ( null != content ) {
      // Run the content through a decompressor ...
      final Inflater decompressor = new Inflater ();
      decompressor.setInput (content);
      // inflate the content
      final ByteArrayOutputStream bos = new ByteArrayOutputStream (content.length);
      final byte[] buf = new byte[1024];
      // Cut-short or corrupt content ends the loop with what was inflated so far.
      while ( !decompressor.finished () && !decompressor.needsInput () ) {
        try {
          final int count = decompressor.inflate (buf);
          bos.write (buf, 0, count);
        }
        catch ( DataFormatException e ) {
          log.error ("Compressed data error", e);
          break;
        }
      }
      decompressor.end ();
      try {
        bos.close ();
      }
      catch ( IOException ignore ) {
        // We'll still have the string even if the stream doesn't close
        log.warn ("Could not close decompressor output stream", ignore);

      }

      // Decodes with the platform default charset, the same one getBytes() uses in setContent.
      // Both sides must change together or text will not round-trip.
      return bos.toString ();
    }
    else {
      log.debug ("Returning NULL reaction data");
      return null;
    }
  }

  @Override
  public void setContent (final String data) {
    final byte[] old = this.content;
    try {
      // A null data throws here. The catch below then stores null content and still fires the
      // change event.
      final byte[] input = data.getBytes ();
      final Deflater compressor = new Deflater ();
      // BEST_COMPRESSION is level 9, trading CPU time for a smaller BLOB.
      compressor.setLevel (Deflater.BEST_COMPRESSION);
      compressor.setInput (input);
      // finish() must come before the loop. Without it deflate never reports finished() and the
      // loop does not end.
      compressor.finish ();

      final ByteArrayOutputStream bos = new ByteArrayOutputStream (input.length);

      final byte[] buf = new byte[1024];
      while ( !compressor.finished () ) {
        int count = compressor.deflate (buf);
        bos.write (buf, 0, count);
      }
      try {
        bos.close ();
      }
      catch ( IOException e ) {
        // Not an error, we've got all the data
      }

      this.content = bos.toByteArray ();
    }
    catch ( Exception error ) {
      log.error ("Unable to encode BLOB data", error);
      this.content = null;
    }
    // Old and new are byte arrays compared by reference, so every successful call fires an event
    // even for identical text.
    changeSupport.firePropertyChange (PROP_CONTENT, old, this.content);
  }

  /**
   * Add a PropertyChangeListener
   *
   * @param listener the listener to add
   */
  public void addPropertyChangeListener (final PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener (listener);
  }

  /**
   * Remove a PropertyChangeListener
   *
   * @param listener the listener to remove
   */
  public void removePropertyChangeListener (final PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener (listener);
  }

  @Override
  public String toString () {
    // Inflates the whole BLOB on each call.
    return "MoleculeValue[id=" + getId () + "," + " content=(" + getContent () + ")]";
  }
}
