/*
 * Tree cell renderer that paints each CustomTreeNode by copying that node's label, tri-state
 * checkbox and a leaf-or-folder icon onto this one reused component. The real selection state
 * lives in the node's own CustomTreeComponent, so this renderer carries nothing from one call to
 * the next. Leaves show the chart_line.png icon, expanded branches the open-folder icon and
 * collapsed ones the closed-folder icon.
 */
package com.talleto.craft.controls.treeselector;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

/**
 * Custom cell renderer for each item in the tree selector, the label is
 * represented by the {@link CustomTreeNode}
 * 
 */
public class DegradationTreeNodeRenderer extends CustomTreeComponent implements
		TreeCellRenderer {
	private static final long serialVersionUID = -6470288684108499761L;

	/**
	 * Look-and-feel colours and icons are read once, when the class is loaded.
	 */
	private final static Color selBackground = UIManager
			.getColor("Tree.selectionBackground");
	private final static Color selForeground = UIManager
			.getColor("Tree.selectionForeground");

	private final static Color background = UIManager
			.getColor("Tree.textBackground");
	private final static Color foreground = UIManager
			.getColor("Tree.textForeground");

	private final static Icon rule = new ImageIcon(
			DegradationTreeNodeRenderer.class
					.getResource("/com/talleto/craft/resources/chart_line.png"));
	private final static Icon openNode = UIManager.getIcon("Tree.openIcon");
	private final static Icon closedNode = UIManager.getIcon("Tree.closedIcon");

	public DegradationTreeNodeRenderer() {
		// A null owner ties this component to no node; it is used only to paint.
		super("", null);

		super.setOpaque(true);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {

		// value must be a CustomTreeNode whose user object is a CustomTreeComponent, or the casts
		// throw ClassCastException.
		CustomTreeNode source = (CustomTreeNode) value;

		// Cast to original master component
		CustomTreeComponent master = (CustomTreeComponent) source
				.getUserObject();

		if (source.isLeaf())
			this.setIcon(rule);
		else if (expanded)
			this.setIcon(openNode);
		else
			this.setIcon(closedNode);

		this.setText(source.getLabel());

		// Set back/fore ground color
		if (selected) {
			this.setBackground(selBackground);
			this.setForeground(selForeground);
		} else {
			this.setBackground(background);
			this.setForeground(foreground);
		}

		// Checkbox state
		switch (master.getState()) {
		// A semi-selected node shows a checked but disabled box, which the triple-state icon
		// paints with a grey fill. A state outside the three constants leaves the box as it was
		// last painted.
		case SEMI_SELECTED:
			this.checkbox.setSelected(true);
			this.checkbox.setEnabled(false);
			break;
		case NOT_SELECTED:
			this.checkbox.setSelected(false);
			this.checkbox.setEnabled(true);
			break;
		case SELECTED:
			this.checkbox.setSelected(true);
			this.checkbox.setEnabled(true);
			break;
		}

		// Set the new (real) value and return
		super.setSize(master.getPreferredSize());

		return this;
	}

}
