/*
 * Combo box for a precursor cell in the reaction set table, with a right-click menu whose one item
 * empties the cell. The menu item reports to this object, which clears the selection and then
 * hands the event on to the combo box's own handler.
 */
package com.talleto.metis;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A cell editor to use in conjunction with decomposition precursor compounds
 * in the reaction set table column
 *
 */
public class PrecursorColumnEditor extends JComboBox implements ActionListener {

	/** serial version UID */
	private static final long serialVersionUID = 763456876540407050L;

	private JMenuItem clear;
	private JPopupMenu popup;

	/**
	 * Constructor
	 */
	public PrecursorColumnEditor() {
		initComponents();
	}

	private void initComponents() {
		popup = new JPopupMenu();
		clear = new JMenuItem();

		// The icon is loaded from the classpath, so the image must ship in the resources package
		// it names.
		clear.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/cross.png"))); // NOI18N
		clear.setText("Remove precursor"); // NOI18N
		clear.addActionListener(this);
		popup.add(clear);

		setToolTipText("Right-click to clear precursor"); // NOI18N
		// The popup is attached to the component itself, so Swing opens it on the platform's popup
		// trigger without a mouse listener here.
		setComponentPopupMenu(popup);
		// Width may stretch up to 32767 while the height stays fixed at 24, which keeps the editor
		// at row height.
		setMaximumSize(new java.awt.Dimension(32767, 24));
		setMinimumSize(new java.awt.Dimension(23, 24));
		setPreferredSize(new java.awt.Dimension(28, 24));
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Only the clear item is matched by identity; other events skip the clearing step.
		if (evt.getSource() == clear) {
			clearActionPerformed(evt);
		}
		// Every event, including the clear action, still reaches the inherited combo box handler.
		super.actionPerformed(evt);
	}

	private void clearActionPerformed(ActionEvent evt) {
		// Passing null leaves no item selected, which is how an empty precursor is represented.
		setSelectedItem(null);
	}
}
