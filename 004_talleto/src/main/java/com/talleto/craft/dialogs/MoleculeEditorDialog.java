/*
 * Shows a modal structure editor hosted in a panel and hands the drawn molecules back to the
 * caller. The constructor builds the Swing controls, then embeds an editor sized to the host
 * panel, and New swaps in a fresh editor the same way. Ok, Cancel and the window close control
 * each set a cancelled flag and hide the dialog. A caller that showed it then reads isCancelled
 * and, if it wants, getMoleculeSet, which copies the non-empty molecules out of the current editor
 * and can saturate them with explicit hydrogens.
 */
package com.talleto.craft.dialogs;

import com.talleto.craft.CraftCommons;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Iterator;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.border.SoftBevelBorder;

import org.apache.log4j.Logger;
import org.openscience.cdk.AtomContainerSet;
import org.openscience.cdk.applications.jchempaint.JChemPaintEditorPanel;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class MoleculeEditorDialog extends JDialog implements ActionListener, WindowListener {

    private static final long serialVersionUID = 5937089114042352430L;
    private Logger log = Logger.getLogger(MoleculeEditorDialog.class);
    /**
     * The editor now shown in jpJCPEPHost. It is replaced on each New, so getMoleculeSet reads
     * whichever editor is current.
     */
    private JChemPaintEditorPanel jcpep = null;
    /**
     * Starts true, so a dialog closed any way other than Ok reports cancelled. Only the Ok path
     * clears it.
     */
    private boolean cancelled = true;

    public MoleculeEditorDialog(Window parent) {
        super(parent);
        setModal(true);
        // Must run before the next line because it creates jpJCPEPHost. The host's preferred size
        // (794 by 563 from its layout gaps, plus the bevel border's insets) is the size the editor
        // is created with.
        initComponents();
        jcpep = CraftCommons.getInstance().getEmbeddableEditor(jpJCPEPHost.getPreferredSize(), true, false, true, true, true);
        jpJCPEPHost.add(jcpep);
    }

    @Override
    public void setVisible(boolean visible) {
        // Centers the dialog on screen from its current bounds. For a 1920 by 1080 screen and an
        // 800 by 600 dialog, x = 960 - 400 = 560 and y = 540 - 300 = 240. The bounds used are
        // those from before the pack below, which runs both when showing and when hiding.
        if (visible) {
            Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();
            Rectangle r = getBounds();
            setBounds(ss.width / 2 - r.width / 2, ss.height / 2 - r.height / 2, r.width, r.height);
        }
        pack();
        // The dialog is modal, so showing it blocks the caller until Ok, Cancel or a window close
        // hides it.
        super.setVisible(visible);
    }

    /**
     * Builds a new set on each call from the current editor's model. Returns an empty set when
     * that model has no molecule set.
     */
    public final IAtomContainerSet getMoleculeSet() {
        IAtomContainerSet ims = jcpep.getJChemPaintModel().getChemModel().getMoleculeSet();
        IAtomContainerSet molSet = new AtomContainerSet();
        if (null != ims) {
            // One hydrogen adder, created from the source set's builder, serves every molecule in
            // the loop.
            CDKHydrogenAdder ha = CDKHydrogenAdder.getInstance(ims.getBuilder());
            for (Iterator<IAtomContainer> i = ims.atomContainers().iterator(); i.hasNext();) {
                IAtomContainer iMol = i.next();
                // Containers with no atoms are skipped, so an editor holding only an empty
                // container yields an empty set.
                if (1 > iMol.getAtomCount()) {
                    continue;
                }
                try {
                    // Stripping and saturation below act on this copy. If cloning throws, the
                    // error is logged and the loop carries on with the editor's own container.
                    iMol = iMol.clone();
                } catch (CloneNotSupportedException e) {
                    log.error("Could not clone molecule", e);
                }
                iMol = CraftCommons.getInstance().stripAllProperties(iMol);
                // The order matters. Atom types must be perceived and configured before implicit
                // hydrogens can be added, and only then are those hydrogens turned into explicit
                // atoms.
                if (jcbAutoSaturate.isSelected()) {
                    try {
                        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(iMol);
                        ha.addImplicitHydrogens(iMol);
                        AtomContainerManipulator.convertImplicitToExplicitHydrogens(iMol);
                    } catch (Exception e) {
                        log.error("Could not saturate compound:", e);
                        // Failures are reported one molecule at a time in an error box over this
                        // dialog. The molecule is still added below, in whatever state the failed
                        // step left it.
                        JOptionPane.showMessageDialog(this, "Could not saturate compound\n\n" + e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                }
                molSet.addAtomContainer(iMol);
            }
        }
        return molSet;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void initComponents() {
        // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
        jpJCPEPHost = new javax.swing.JPanel();
        jbCancel = new javax.swing.JButton();
        jbOk = new javax.swing.JButton();
        jcbAutoSaturate = new javax.swing.JCheckBox();
        jbReset = new javax.swing.JButton();

        // Closing is handled by windowClosing below, which routes it to the Cancel path. The
        // dialog is hidden, not disposed, and can be shown again.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Edit structure");
        setResizable(false);
        addWindowListener(this);

        jpJCPEPHost.setBorder(new SoftBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        GroupLayout jpJCPEPHostLayout = new GroupLayout(jpJCPEPHost);
        jpJCPEPHost.setLayout(jpJCPEPHostLayout);
        jpJCPEPHostLayout.setHorizontalGroup(
            jpJCPEPHostLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 794, Short.MAX_VALUE)
        );
        jpJCPEPHostLayout.setVerticalGroup(
            jpJCPEPHostLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 563, Short.MAX_VALUE)
        );

        jbCancel.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/cancel.png")));
        jbCancel.setText("Cancel");
        jbCancel.setFocusable(false);
        jbCancel.addActionListener(this);

        jbOk.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/ok.png")));
        jbOk.setText("Ok");
        jbOk.setFocusable(false);
        jbOk.addActionListener(this);

        jcbAutoSaturate.setText("Auto-saturate");
        jcbAutoSaturate.setToolTipText("<html>Automatically saturate all free valences");
        jcbAutoSaturate.setFocusable(false);

        jbReset.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/page.png")));
        jbReset.setText("New");
        jbReset.setToolTipText("<html>Reset the editor and start a new model</html>");
        jbReset.setFocusable(false);
        jbReset.addActionListener(this);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jcbAutoSaturate)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jbReset)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 430, Short.MAX_VALUE)
                .addComponent(jbOk)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jbCancel)
                .addContainerGap())
            .addComponent(jpJCPEPHost, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Gives the three buttons one common width.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jbCancel, jbOk, jbReset});
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jpJCPEPHost, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jcbAutoSaturate)
                    .addComponent(jbReset)
                    .addComponent(jbCancel)
                    .addComponent(jbOk)))
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * One listener serves all three buttons and dispatches by comparing the event source with each
     * of them.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jbCancel) {
            jbCancelActionPerformed(e);
        } else if (e.getSource() == jbOk) {
            jbOkActionPerformed(e);
        } else if (e.getSource() == jbReset) {
            jbResetActionPerformed(e);
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        if (e.getSource() == this) {
            formWindowClosing(e);
        }
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    private void jbResetActionPerformed(ActionEvent e) {
        // The old editor is removed first so the host holds only the new one. The new editor is
        // sized from the host's preferred size, as in the constructor.
        jpJCPEPHost.removeAll();
        jcpep = CraftCommons.getInstance().getEmbeddableEditor(jpJCPEPHost.getPreferredSize(), true, false, true, true, true);
        jpJCPEPHost.add(jcpep);
        // Invalidating, packing and repainting make the dialog lay out and draw the newly added
        // editor.
        invalidate();
        pack();
        repaint();
    }

    private void jbCancelActionPerformed(ActionEvent e) {
        cancelled = true;
        setVisible(false);
    }

    private void jbOkActionPerformed(ActionEvent e) {
        cancelled = false;
        setVisible(false);
    }

    private void formWindowClosing(WindowEvent e) {
        // Passes null because the Cancel path does not use its event.
        jbCancelActionPerformed(null);
    }
    /**
     * These controls are package-private fields assigned in initComponents, which the constructor
     * runs before anything reads them.
     */
    JButton jbCancel;
    JButton jbOk;
    JButton jbReset;
    JCheckBox jcbAutoSaturate;
    JPanel jpJCPEPHost;
}
