package com.talleto.craft.controls.treeselector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * This class provide a simple container for a {@link JCheckBox} and a {@link
 * JLabel} to give a common control that mix the label and checkbox features. The
 * control will be used in a tree and has three states (based on the state of
 * its children).
 *
 */
public class CustomTreeComponent extends JPanel {
	private static final long serialVersionUID = -2973612030583029670L;

	// Possible state
	public static final int SELECTED = 1;
	public static final int NOT_SELECTED = 0;
	public static final int SEMI_SELECTED = -1;

	private int state;
	private CustomTreeNode owner;

	// Sub-controls
	protected JCheckBox checkbox;
	protected JLabel label;

	public CustomTreeComponent(String text, CustomTreeNode owner) {
		super();

		this.initComponents();

		this.owner = owner;

		checkbox.setOpaque(false);
		checkbox.setRolloverEnabled(true);
		checkbox.setIcon(new TripleStateIcon());

		label.setText(text);

		this.invalidate();
		this.repaint();
	}

	public int getState() {
		return this.state;
	}

	/**
	 * With tellChildren the new state is pushed down recursively to every descendant; the parent
	 * is then always asked to re-scan, so the change also climbs to the root.
	 */
	public void setState(int newState, boolean tellChildren) {
		state = newState;

		if (newState != NOT_SELECTED)
			checkbox.setSelected(true);
		else
			checkbox.setSelected(false);

		// It has children ?
		if ((null != owner) && tellChildren) {
			// Cycle children
			Enumeration e = owner.children();
			if (e != CustomTreeNode.EMPTY_ENUMERATION) {
				while (e.hasMoreElements()) {
					CustomTreeNode n = (CustomTreeNode) e.nextElement();
					CustomTreeComponent c = (CustomTreeComponent) n
							.getUserObject();

					c.setState(newState, true);
				}
			}
		}

		// Ancestors re-scan with tellChildren false, so an upward update never pushes back down
		// onto siblings.
		CustomTreeNode o = (CustomTreeNode) owner.getParent();
		if (null != o) {
			// Ask parent to re-scan
			CustomTreeComponent c = (CustomTreeComponent) o.getUserObject();
			c.childrenStateChanged();
		}
	}

	/**
	 * Recomputes states bottom-up: children that have children are re-scanned first, so their
	 * states are current before they are counted. A SELECTED node first forces SELECTED onto all
	 * descendants.
	 */
	public void scanAllChildren() {
		if (state == SELECTED) {
			((CustomTreeComponent) owner.getUserObject()).setState(SELECTED,
					true);
		}

		Enumeration e = owner.children();
		int selectedCount = 0;
		int notSelectedCount = 0;
		int childCount = 0;

		while (e.hasMoreElements()) {
			CustomTreeNode n = (CustomTreeNode) e.nextElement();
			if (n.children().hasMoreElements())
				((CustomTreeComponent) n.getUserObject()).scanAllChildren();

			childCount++;

			if (((CustomTreeComponent) n.getUserObject()).getState() == SELECTED) {
				selectedCount++;
			} else if (((CustomTreeComponent) n.getUserObject()).getState() == NOT_SELECTED) {
				notSelectedCount++;
			}
		}

		// Leaves keep their own state; only inner nodes take it from their children.
		if (!owner.isLeaf()) {
			// All children selected
			if (selectedCount == childCount) {
				checkbox.setSelected(true);
				state = SELECTED;
				return;
			}

			// All children unselected
			if (notSelectedCount == childCount) {
				checkbox.setSelected(false);
				state = NOT_SELECTED;
				return;
			}

			// Mixed
			checkbox.setSelected(true);
			state = SEMI_SELECTED;
		}
	}

	public String getText() {
		return label.getText();
	}

	public void setText(String newText) {
		label.setText(newText);
	}

	public void setIcon(Icon icon) {
		// label is still null while the JPanel constructor runs, before initComponents.
		if (null != label)
			label.setIcon(icon);
	}

	/**
	 * Overrides the <code>setForeground</code> method to set the label
	 * foreground color after the initial call from inside the constructor.
	 */
	public void setForeground(Color c) {
		super.setForeground(c);
		if (null != label)
			label.setForeground(c);
	}

	/**
	 * Overrides the <code>setBackground</code> method to set the label
	 * background color after the initial call from inside the constructor.
	 */
	public void setBackground(Color c) {
		super.setBackground(c);
		if (null != label)
			label.setBackground(c);
	}

	/**
	 * Executed each time the child state change
	 */
	private void childrenStateChanged() {
		Enumeration e = owner.children();
		int selectedCount = 0;
		int notSelectedCount = 0;
		int childCount = 0;

		while (e.hasMoreElements()) {
			CustomTreeNode n = (CustomTreeNode) e.nextElement();
			childCount++;

			if (((CustomTreeComponent) n.getUserObject()).getState() == SELECTED)
				selectedCount++;
			else if (((CustomTreeComponent) n.getUserObject()).getState() == NOT_SELECTED)
				notSelectedCount++;
		}

		// All children selected
		if (selectedCount == childCount) {
			// setState also asks this node's parent to re-scan, continuing the update up to the
			// root.
			setState(SELECTED, false);
			return;
		}

		// All children unselected
		if (notSelectedCount == childCount) {
			setState(NOT_SELECTED, false);
			return;
		}

		// Mixed
		setState(SEMI_SELECTED, false);
	}

	private void initComponents() {
		checkbox = new JCheckBox();
		label = new JLabel();

		setLayout(new BorderLayout(2, 2));

		checkbox.setDoubleBuffered(true);
		add(checkbox, BorderLayout.WEST);

		label.setDoubleBuffered(true);
		add(label, BorderLayout.CENTER);
	}

	/**
	 * Draws the look-and-feel checkbox icon; when the checkbox is selected but disabled it adds a
	 * gray fill inset 2 px on each side, e.g. a 13 px icon gets a 9 by 9 square at (x+2, y+2),
	 * marking the semi-selected state.
	 */
	class TripleStateIcon implements Icon {
		private Icon checkBoxIcon = UIManager.getIcon("CheckBox.icon");

		public final void paintIcon(Component c, Graphics g, int x, int y) {
			// Invoke to the owner component
			checkBoxIcon.paintIcon(checkbox, g, x, y);

			if (checkbox.isSelected() && !checkbox.isEnabled()) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setPaint(Color.GRAY);
		        g2d.fillRect(x+2, y+2, getIconWidth()-4, getIconHeight()-4);
			}
		}

		public final int getIconHeight() {
			return checkBoxIcon.getIconHeight();
		}

		public final int getIconWidth() {
			return checkBoxIcon.getIconWidth();
		}
	}

}
