/*
 * Holds the selected reaction, notifies listeners when it changes and shows its depiction in a
 * bound label and panel. setReaction fires the change and then, only for a non-null reaction that
 * differs from the previous one, builds the full record with restoreReaction and asks the
 * depiction wrapper for an icon, sizing the label and panel to it. The printer also calls the
 * static restoreReaction to depict reactions. While no label is bound, only listeners see a
 * change.
 */
package com.talleto.metis;

import com.talleto.metis.db.AnyValue;
import com.talleto.metis.db.MoleculeValue;
import com.talleto.metis.db.PropertyAssignment;
import com.talleto.metis.db.Reaction;

import java.awt.Cursor;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

/**
 * A bean to hold the selected reaction.
 * It also takes care of generating an ImageIcon representation of a reaction
 */
public class SelectedReactionBean implements Serializable {

    /**
     * Header lines written before each catalyst or solvent molecule that restoreReaction appends.
     */
    private static final String DATUM = "$DATUM $MFMT";

    private static final String DTYPE = "$DTYPE ";

    /**
     * restoreReaction ends each appended line, and the whole result, with this separator.
     */
    private static final String EOL = System.getProperty("line.separator");

    private static final Logger log = Logger.getLogger(SelectedReactionBean.class);

    private static final long serialVersionUID = -327235281892690143L;

    private Reaction reaction;

    private JLabel label;

    private JPanel panel;

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Restores complete reaction representation from an RDF string and property values
     * @param r reaction
     * @return the reaction record with catalyst and solvent molecules appended, or an empty string
     */
    public static String restoreReaction(final Reaction r) {
        // A reaction without a record yields an empty string, not null.
        String ret = "";
        if (r.getRxnRecord() != null) {
            final StringBuilder sb = new StringBuilder(r.getRxnRecord());
            // Adds a separator only if the record ends with neither the platform separator nor a
            // bare newline, so the appended blocks start on a new line.
            if (!sb.toString().endsWith(EOL) && !sb.toString().endsWith("\n")) {
                sb.append(EOL);
            }

            final List<PropertyAssignment> paList = r.getAssignedProperties();

            if (null != paList) {
                for (final PropertyAssignment pa : paList) {
                    final String propName = pa.getPropertyKey().getDescription();
                    // Only properties whose key description contains CATALYST or SOLVENT, and only
                    // their molecule values, are appended. Each value becomes a type line naming
                    // the description, a datum line, the molecule content and a line break, so a
                    // SOLVENT property with two molecule values adds two blocks.
                    if (propName.contains("CATALYST") || propName.contains("SOLVENT")) {
                        for (final AnyValue val : pa.getValues()) {
                            if (val instanceof MoleculeValue) {
                                sb.append(DTYPE).append(propName).append(EOL);
                                sb.append(DATUM).append(EOL);
                                sb.append(val.getContent().toString());
                                sb.append(EOL);
                            }
                        }
                    }
                }
            }

            // Ensures that the result ends with the platform separator, even when the record ended
            // with a bare newline and nothing was appended.
            if (!sb.toString().endsWith(EOL)) {
                sb.append(EOL);
            }
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * @return the reaction
     */
    public Reaction getReaction() {
        return reaction;
    }

    /**
     * @param r the reaction to store
     */
    public void setReaction(final Reaction r) {
        final Reaction oldReaction = reaction;
        reaction = r;
        // Fired before any drawing, under the name "reactonRecord" exactly as spelled.
        // PropertyChangeSupport skips the event when the old and new values are equal and
        // non-null.
        changeSupport.firePropertyChange("reactonRecord", oldReaction, reaction);

        if (reaction != null) {
            // generate image to match reaction and properties
            if (!reaction.equals(oldReaction)) {
                // re-paint image
                log.debug("Depicting reaction");
                // Reached only when the reaction differs from the previous one by equals. The wait
                // cursor covers the depiction call.
                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                final ImageIcon icon = MocoWrapper.getInstance().depictReaction(restoreReaction(r));
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                if (null != icon && null != label) {
                    // Pins the label and the panel to the icon's size, so the layout matches the
                    // picture.
                    final Dimension dim = new Dimension(icon.getIconWidth(), icon.getIconHeight());
                    label.setIcon(icon);
                    label.setMaximumSize(dim);
                    label.setMinimumSize(dim);
                    label.setPreferredSize(dim);
                    label.updateUI();
                    label.setHorizontalAlignment(JLabel.CENTER);
                    label.setVerticalAlignment(JLabel.CENTER);
                    panel.setMaximumSize(dim);
                    panel.setMinimumSize(dim);
                    panel.setPreferredSize(dim);
                    panel.updateUI();
                } else {
                    // A failed depiction or an unbound label lands here. A bound label then shows
                    // the empty icon instead of the previous picture.
                    log.debug("Depiction failed for reaction");
                    if (null != label) {
                        label.setIcon(PathwayEditPanel.EMPTY_ICON);
                    }
                }
            } else {
                log.debug("RDF did not change");
            }
        } else {
            // Clearing the reaction blanks the bound label's picture.
            log.debug("No RDF is stored for reaction, removing image");
            if (null != label) {
                label.setIcon(PathwayEditPanel.EMPTY_ICON);
            }
        }
    }

    /**
     * Bind to a label to display
     * @param label a label component
     */
    protected void setTargetLabel(final JLabel label) {
        // Optional. While no label is bound, setReaction only updates the state and fires the
        // event.
        this.label = label;
    }

    /**
     * Bind to a panel to resize
     * @param panel a panel component
     */
    protected void setTargetPanel(final JPanel panel) {
        // Resized to the icon together with the label when a depiction succeeds.
        this.panel = panel;
    }

}
