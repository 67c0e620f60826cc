/*
 * Loads a structure file into a modal dialog where the user picks which structures to go on with.
 * The constructor builds the controls, loads the file through CraftCommons and puts a structure
 * table for the loaded set into a placeholder panel. If nothing loads, it disposes itself and
 * throws instead. Ok and Cancel only set the cancelled flag and hide the dialog. After the modal
 * show returns, the caller checks isCancelled and reads getSelectedMolecules, which asks the table
 * for its current selection.
 */
package com.talleto.craft.dialogs;

import com.talleto.craft.CraftCommons;
import com.talleto.craft.controls.StructureListModel;
import com.talleto.craft.controls.StructureTablePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.apache.log4j.Logger;
import org.openscience.cdk.interfaces.IAtomContainerSet;

public class PreviewInputFileDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = -4838363848169730058L;
    private Logger log = Logger.getLogger(PreviewInputFileDialog.class);
    /**
     * True until Ok is pressed, so Cancel leaves it true.
     */
    private boolean isCancelled = true;
    private StructureTablePanel structureTable;
    private IAtomContainerSet molSet;

    public PreviewInputFileDialog(Frame parent, File inputFile) {
        super(parent, true);
        initComponents();

        // The file is read before the dialog is ever shown. A null result means nothing could be
        // loaded.
        molSet = CraftCommons.getInstance().loadFile(parent, inputFile);
        if (null != molSet) {
            structureTable = new StructureTablePanel(molSet);
            // The placeholder's line-axis BoxLayout lets the table stretch across the panel.
            jpStructureTablePlaceholder.add(structureTable);
        } else {
            // The caller has to handle this exception. When loading fails, the constructor never
            // returns a dialog, so the packed one is disposed here.
            dispose();
            throw new IllegalArgumentException("Unsupported or corrupted file");
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Centers the dialog from its current bounds, using the same arithmetic as the editor
        // dialog. No pack runs here, so the size is the one packed at the end of initComponents,
        // before the table was added.
        if (visible) {
            Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle r = getBounds();
            setBounds(ss.width / 2 - r.width / 2, ss.height / 2 - r.height / 2, r.width, r.height);
        }
        super.setVisible(visible);
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Works only on a dialog the constructor returned, since only then is structureTable set. The
     * result is whatever the table reports as selected at the time of the call.
     */
    public final StructureListModel getSelectedMolecules() {
        return structureTable.getSelection();
    }

    private void initComponents() {
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
        jpStructureTablePlaceholder = new javax.swing.JPanel();
        jbOk = new javax.swing.JButton();
        jbCancel = new javax.swing.JButton();

        // No window listener is registered, so the window close control does nothing and only Ok
        // and Cancel hide the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Select structures to process");

        jpStructureTablePlaceholder.setLayout(new BoxLayout(jpStructureTablePlaceholder, BoxLayout.LINE_AXIS));

        jbOk.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/ok.png")));
        jbOk.setText("Ok");
        jbOk.addActionListener(this);

        jbCancel.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/cancel.png")));
        jbCancel.setText("Cancel");
        jbCancel.addActionListener(this);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The flexible 614 gap pushes the buttons to the right edge. The placeholder's 800 by 569
        // preferred size sets the packed window size.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(614, Short.MAX_VALUE)
                .addComponent(jbOk)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jbCancel)
                .addContainerGap())
            .addComponent(jpStructureTablePlaceholder, GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
        );
        // Gives Ok and Cancel one common width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jbCancel, jbOk});
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jpStructureTablePlaceholder, GroupLayout.DEFAULT_SIZE, 569, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jbCancel)
                    .addComponent(jbOk)))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * A single listener dispatches by comparing the event source with each button.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jbOk) {
            jbOkActionPerformed(e);
        } else if (e.getSource() == jbCancel) {
            jbCancelActionPerformed(e);
        }
    }

    private void jbOkActionPerformed(ActionEvent e) {
        isCancelled = false;
        setVisible(false);
    }

    private void jbCancelActionPerformed(ActionEvent e) {
        isCancelled = true;
        setVisible(false);
    }
    /**
     * Assigned in initComponents, which the constructor runs before anything reads these fields.
     */
    JButton jbCancel;
    JButton jbOk;
    JPanel jpStructureTablePlaceholder;
}
