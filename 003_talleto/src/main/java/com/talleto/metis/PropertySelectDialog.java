/*
 * Dialog showing the available property definitions panel with OK and Cancel. OK takes the panel's
 * current selection, writes the panel's changes if it reports itself dirty, and hides only when
 * that write succeeds. Cancel clears the selection and hides without writing. Once the dialog is
 * hidden the caller reads the result from getSelectedPropertyKey, and Cancel makes it null.
 */
package com.talleto.metis;

import com.talleto.craft.CraftCommons;
import com.talleto.metis.db.PropertyKey;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

/**
 * Represents a dialogue allowing users to browse and select an existing property
 * definition
 * 
 */
public class PropertySelectDialog extends JDialog implements ActionListener {

    /** serial version UID */
    private static final long serialVersionUID = 4125027790858277207L;

    /**
     * Holds the key chosen by the last OK, or null after Cancel; it is read only through
     * getSelectedPropertyKey.
     */
    private PropertyKey selected;
	private AvailablePropertiesPanel availablePropertiesPanel;
    private JButton jbtnCancel;
    private JButton jbtnOk;

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            A reference to the main window
	 * @param modal
	 *            Whether we desire this to be a modal dialogue
	 */
	public PropertySelectDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

	/**
	 * @return The reference to the selected property definition
	 */
	public PropertyKey getSelectedPropertyKey() {
		return this.selected;
	}

	/**
	 * Centres the dialog on the screen from its packed size each time it is shown. Example: a
	 * 660x500 dialog on a 1280x1024 screen goes to x = 640 - 330 = 310 and y = 512 - 250 = 262.
	 */
	@Override
	public void setVisible(boolean b) {
		if ( b ) {
			Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
			Rectangle bounds = this.getBounds();
			this.setBounds((screensize.width / 2) - (bounds.width / 2),
					       (screensize.height / 2) - (bounds.height / 2),
					       bounds.width,
					       bounds.height);
		}
		super.setVisible(b);
	}

	private void initComponents() {
		availablePropertiesPanel = new AvailablePropertiesPanel();
		jbtnOk = new JButton();
		jbtnCancel = new JButton();

		setTitle("Registered properties"); // NOI18N

		availablePropertiesPanel.setBorder(BorderFactory.createEtchedBorder());

		jbtnOk.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/ok.png"))); // NOI18N
		jbtnOk.setText("OK"); // NOI18N
        jbtnOk.addActionListener(this);

		jbtnCancel.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/cancel.png"))); // NOI18N
		jbtnCancel.setText("Cancel"); // NOI18N
        jbtnCancel.addActionListener(this);

		GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The panel spans the full width, preferring 640 pixels; the stretchable gap of 454 pixels
        // or more before the buttons pushes them to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(availablePropertiesPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(454, Short.MAX_VALUE)
                .addComponent(jbtnOk)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jbtnCancel)
                .addContainerGap())
        );

        // Makes both buttons equally wide.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jbtnCancel, jbtnOk});

        // The panel prefers 438 pixels of height and takes any extra; the button row stays at its
        // natural height beneath it.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(availablePropertiesPanel, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jbtnCancel)
                    .addComponent(jbtnOk))
                .addContainerGap())
        );

		pack();
    }

	/**
	 * Dispatches on the event source, since both buttons share this listener.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == jbtnOk) {
			jbtnOkActionPerformed(evt);
		} else
		if (evt.getSource() == jbtnCancel) {
			jbtnCancelActionPerformed(evt);
		}
	}

	private void jbtnOkActionPerformed(ActionEvent evt) {
		// The selection is captured before saving, so it is already stored even if the save below
		// fails and the dialog stays open.
		selected = availablePropertiesPanel.getSelectedPropertyKey();
		try {
			// Write out any changed definitions
			if ( availablePropertiesPanel.isDirty() ) {
				availablePropertiesPanel.save();
			}
			// Reached only when nothing was dirty or the save succeeded; after a failure the
			// dialog stays visible so the user can retry or cancel.
			setVisible(false);
		} catch (Exception ex) {
			// Shows the message of the exception's root cause, with the application title, over
			// this dialog.
			JOptionPane.showMessageDialog(this, CraftCommons.getInstance().getRootCauseExceptionMessage(ex, ""), MainWindow.APP_TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}

    private void jbtnCancelActionPerformed(ActionEvent evt) {
   		// Cancel discards the selection and does not write the panel's pending changes.
   		selected = null;
		setVisible(false);
    }
}
