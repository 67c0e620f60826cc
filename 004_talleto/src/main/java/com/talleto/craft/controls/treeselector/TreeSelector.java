/*
 * Checkbox tree panel: callers add nodes keyed by Comparable ids, users toggle nodes by clicking,
 * and getSelected returns the ids of selected leaves. Toggling sets the same state on every
 * descendant and makes each ancestor recount its children as selected, unselected or
 * semi-selected, using CustomTreeComponent's logic. addNode and clear change nodes without
 * notifying the JTree, so update should follow them to recompute states from the leaves up and
 * redraw. Lookups walk depthFirstEnumeration, which visits children before their parent and the
 * root last.
 */
package com.talleto.craft.controls.treeselector;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A simple user item selector with checkbox on each label. The selection item
 * is represented by a {@link CustomTreeNode} extending a standard {@link
 * javax.swing.tree.DefaultMutableTreeNode}
 * 
 */
public class TreeSelector extends JPanel implements MouseListener{
	private static final long serialVersionUID = -7744338848863026534L;
	
	// The root node of this tree
	private CustomTreeNode root;

	// Current finding row
	private int startSearchFrom;
	
	// Vector of visited path in the search
	private Vector<TreePath> visited = new Vector<TreePath>();

	// Click count required
	private int clickCount = 1; 
	
	public TreeSelector() {
		this("Root");
	}
	
	public TreeSelector(String label) {
		super();
		
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		
		// The root id is a String, so passing it as the parent to addNode also attaches a node to
		// the root.
		root = new CustomTreeNode("@root@",label);
		
		((CustomTreeComponent)root.getUserObject()).scanAllChildren();
		
		// Must run after root exists, because the JTree is built on it.
		initComponents();
		
		// Set the toggle off
		tree.setToggleClickCount(0);
		
		// Set the renderer
		tree.setCellRenderer(new ReactionRuleTreeNodeRenderer());
		// The checkbox state, not the row selection, decides what getSelected returns.
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addMouseListener(this);
		tree.setExpandsSelectedPaths(true);
		
		// For internal use
		startSearchFrom = 0;
	}
	
	public void setCellRenderer(TreeCellRenderer renderer) {
		tree.setCellRenderer(renderer);
	}
	
	public boolean isSelectionEmpty() {
		return tree.isSelectionEmpty();
	}

	public TreePath getSelectionPath() {
		return tree.getSelectionPath();
	}

	public void addTreeSelectionListener(TreeSelectionListener listener) {
		tree.addTreeSelectionListener(listener);
	}

	/**
	 * The root keeps its own state.
	 */
	public void clear() {
		root.removeAllChildren();
	}
	
	public void update() {
		((CustomTreeComponent)root.getUserObject()).scanAllChildren();

		tree.treeDidChange();		
		tree.repaint();
		tree.updateUI();
	}
	
	/**
	 * Each call selects the next matching node that has not been returned yet, and passing first
	 * as true resets the visited list. Labels are lower-cased and trimmed but text is used as
	 * given, so text containing capitals never matches. If root R, its child A and A's leaf B all
	 * match, successive calls select B, then A, then R, then return false until first is true
	 * again.
	 */
	public boolean search(String text, boolean first) {
		boolean found = false;
		
		if (first) {
			startSearchFrom = 0;
			visited.clear();
		}
		
		Enumeration treeEnum = root.depthFirstEnumeration();
		while (treeEnum.hasMoreElements()) {
			CustomTreeNode n = (CustomTreeNode)treeEnum.nextElement();
			if (n.toString().toLowerCase().trim().indexOf(text)>-1) {
				
				TreePath p = new TreePath(n.getPath());
				if (visited.contains(p))
					continue;
				
				visited.add(p);
				

				tree.expandPath(p);
				tree.setSelectionPath(p);
				startSearchFrom = tree.getRowForPath(p);
				tree.setSelectionRow(startSearchFrom);
				tree.makeVisible(p);
				tree.scrollPathToVisible(p);
				
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * A null parent attaches the node to the root; otherwise it goes under the first node in
	 * depth-first order whose id equals parent, and false means none did. A checked node is marked
	 * before it has a parent, so its ancestors recount only on update.
	 */
	public boolean addNode(String label, Comparable reference, Comparable parent, boolean checked) {
		boolean added = false;
		
		CustomTreeNode node = new CustomTreeNode(reference,label);
		if (checked)
			((CustomTreeComponent)node.getUserObject()).setState(CustomTreeComponent.SELECTED, false);
		
		if (null != parent) {
			Enumeration e = root.depthFirstEnumeration();
			while (e.hasMoreElements()) {
				CustomTreeNode n = (CustomTreeNode)e.nextElement();
				

				if (n.getNodeId().equals(parent)) {
					n.add(node);
					added = true;
					break;
				}
			}
		} else {
			root.add(node);
			added = true;
		}
		
		return added;
	}
	
	/**
	 * Only leaves count; the TreeSet sorts the ids and drops duplicates, so the ids must be
	 * mutually comparable. A childless root is itself a leaf, so an empty tree with a selected
	 * root returns the root id.
	 */
	public Collection<Comparable> getSelected() {
		Collection<Comparable> selectedElementId = new TreeSet<Comparable>();
		
		Enumeration e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			CustomTreeNode node = (CustomTreeNode)e.nextElement();
			if ((((CustomTreeComponent)node.getUserObject()).getState() == CustomTreeComponent.SELECTED) && (node.isLeaf()))
				selectedElementId.add(node.getNodeId());
		}
		
		return selectedElementId;
	}

	/**
	 * Marks only the first leaf whose id compares equal, and its ancestors recount; branch ids
	 * never match.
	 */
	public void setSelected(Comparable id) {
		Enumeration e = root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			CustomTreeNode node = (CustomTreeNode)e.nextElement();
			if ((node.isLeaf()) && (node.getNodeId().compareTo(id)==0)) {
				((CustomTreeComponent)node.getUserObject()).setState(CustomTreeComponent.SELECTED,false);
				break;
			}
		}
	}
	
	/**
	 * Cascades NOT_SELECTED from the root to every node.
	 */
	public void clearSelection() {
		((CustomTreeComponent)root.getUserObject()).setState(CustomTreeComponent.NOT_SELECTED,true);		
		tree.treeDidChange();
	}

	public int getClickCount() {
		return clickCount;
	}
	
	public void setClickCount(int clickCount) {
		this.clickCount = clickCount;
	}
	
	JScrollPane jScrollPane;
	JTree tree;

	/**
	 * Clicks outside any row give -1 and are ignored; after setClickCount(2), only double-clicks
	 * toggle.
	 */
	public void mouseClicked(MouseEvent e) {
        int selRow = tree.getRowForLocation(e.getX(), e.getY());
        TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
        
        // Only clicks on an entry with the required click count are handled
        if ((selRow != -1) && (e.getClickCount() == clickCount)) 
            doSingleClick(selPath);
	}

	public void mouseEntered(MouseEvent arg0) {
	}

	public void mouseExited(MouseEvent arg0) {
	}

	public void mousePressed(MouseEvent arg0) {
	}

	public void mouseReleased(MouseEvent arg0) {
	}
	
	/**
	 * A semi-selected node counts as set, so clicking it clears the whole branch.
	 */
	private void invertState(CustomTreeComponent node) {
		// Selected or semi-selected nodes become unselected, unselected ones selected
		if (node.getState() != CustomTreeComponent.NOT_SELECTED)
			node.setState(CustomTreeComponent.NOT_SELECTED, true);
		else
			node.setState(CustomTreeComponent.SELECTED, true);

		tree.treeDidChange();
	}
	
	private void doSingleClick(TreePath clickedNode) {
		// if a node was clicked
		if (clickedNode.getLastPathComponent() != null) {			
			// Invert master state
			CustomTreeNode o = (CustomTreeNode)clickedNode.getLastPathComponent();
			invertState((CustomTreeComponent)o.getUserObject());
		}
	}
	
	private void initComponents() {
		
		jScrollPane = new JScrollPane();
		tree = new JTree(root);

		this.setLayout(new GridLayout(1,0));
		jScrollPane.setViewportBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		jScrollPane.setAutoscrolls(true);
		jScrollPane.setDoubleBuffered(true);
		jScrollPane.setViewportView(tree);
		this.add(jScrollPane);
	}
}
