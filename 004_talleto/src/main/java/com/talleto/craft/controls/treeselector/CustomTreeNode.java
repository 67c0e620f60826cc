package com.talleto.craft.controls.treeselector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node that can hold an ID representing the reference for a custom object
 * associated with the real tree object
 *
 */
public class CustomTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = -7622923237597965572L;

	// An id of this element recognized within a list of such elements
	private Comparable nodeId;

	/**
	 * The id must be non-null. Each node creates its own CustomTreeComponent as user object; it
	 * holds the label and selection state, and getLabel and toString read the label from it.
	 */
	public CustomTreeNode(Comparable id, String label) {
		super();

		if (null == id)
			throw new IllegalArgumentException("Node ID cannot be null");

		if (!(id instanceof Comparable))
			throw new IllegalArgumentException(
					"Node ID must implement Comparable");

		// Setup the mask user object
		this.setUserObject(new CustomTreeComponent(label, this));
		// TreeSelector finds nodes by this id when adding children and when selecting leaves.
		this.nodeId = id;
	}

	public Comparable getNodeId() {
		return nodeId;
	}

	public void setNodeId(Comparable nodeId) {
		this.nodeId = nodeId;
	}

	public String getLabel() {
		return ((CustomTreeComponent) this.getUserObject()).getText();
	}

	@Override
	public String toString() {
		return ((CustomTreeComponent) this.getUserObject()).getText();
	}
}
