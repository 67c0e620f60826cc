/*
 * Shows a set of CDK molecules as a titled list beside a 2D structure renderer and draws whichever
 * single molecule is selected. The constructor gives each molecule a generated title and stores
 * title and molecule in a StructureListModel. The list displays those titles, and every lookup
 * maps a selected title back to its molecule through that model. The panel listens to its own
 * list, so selection changes drive the renderer, while getSelection and setSelection let callers
 * read or move the selection.
 */
package com.talleto.craft.controls;

import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;

public class StructureTablePanel extends JPanel implements ListSelectionListener {
	private static final long serialVersionUID = -5600651826482291069L;

	/**
	 * Holds title-to-molecule pairs; its titles are the list's elements and are cast to String
	 * wherever they are read back.
	 */
	private StructureListModel structures;

	JList jlMolecules;
	JScrollPane jspMolecules;
	Structure2DRenderer renderer;

	public StructureTablePanel(IAtomContainerSet molecules) {
		super();
		initComponents();

		int i = 0;

		structures = new StructureListModel();

		// Titles number molecules from 1 in iteration order, zero-padded to four digits, so the
		// third container becomes "Molecule 0003"; an empty set gives an empty list.
		Iterator<IAtomContainer> iterator = molecules.atomContainers().iterator();
		while (iterator.hasNext()) {
			i++;
			structures.addMolecule(String.format("Molecule %04d", i),
					iterator.next());
		}

		jlMolecules.setModel(structures);

		this.invalidate();
		this.repaint();
	}

	public void clear() {
		// updateUI makes the list re-read the emptied model.
		structures.clear();
		jlMolecules.updateUI();
	}

	public StructureListModel getMolecules() {
		return (StructureListModel) jlMolecules.getModel();
	}

	/**
	 * Drops the current entries, then copies each entry of values by title into this panel's
	 * model.
	 */
	public void setMolecules(StructureListModel values) {
		structures.clear();

		for (String name : values.getTitles()) {
			structures.addMolecule(name, values.getMolecule(name));
		}
	}

	/**
	 * Pairs each selected title with its molecule from the panel's model; with no selection the
	 * returned model is empty.
	 */
	public final StructureListModel getSelection() {
		StructureListModel selection = new StructureListModel();

		if (jlMolecules.getSelectedIndices().length > 0) {
			Object[] selected = jlMolecules.getSelectedValues();

			for (int i = 0; i < selected.length; i++)
				selection.addMolecule((String) selected[i],
						structures.getMolecule((String) selected[i]));
		}

		return selection;
	}

	public void setSelection(int index) {
		// Out-of-range indices are ignored: with three molecules, index 3 or -1 leaves the
		// selection unchanged.
		if ((structures.size() > 0) && (index >= 0) && (index < structures.size())) {
			jlMolecules.setSelectedIndex(index);
		}
	}

	private void initComponents() {
		jspMolecules = new JScrollPane();
		jlMolecules = new JList();
		renderer = new Structure2DRenderer();

		jlMolecules.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createEtchedBorder(EtchedBorder.RAISED), "Loaded molecules"));
		jlMolecules.addListSelectionListener(this);

		jspMolecules.setViewportView(jlMolecules);

		renderer.setOpaque(true);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addComponent(jspMolecules,
												GroupLayout.PREFERRED_SIZE,
												190, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(renderer,
												GroupLayout.DEFAULT_SIZE, 306,
												Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(renderer,
				GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE).addComponent(
				jspMolecules, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE));
	}

	public void valueChanged(ListSelectionEvent e) {
		// Only events from the molecule list are handled.
		if (e.getSource() == jlMolecules) {
			jlMoleculesValueChanged(e);
		}
	}

	private void jlMoleculesValueChanged(ListSelectionEvent evt) {
		// One selected entry is drawn; several clear the drawing and show a heading instead; none
		// clears it and shows a blank heading.
		if (jlMolecules.getSelectedIndices().length == 1) {
			renderer.invalidate();
			renderer.repaint();
			renderer.updateUI();
			renderer.setText("");

			// Change renderer model
			IAtomContainer mol = structures.getMolecule((String)jlMolecules.getModel().getElementAt(jlMolecules.getSelectedIndex()));
			renderer.setMolecule(mol);

			renderer.invalidate();
			renderer.repaint();
		} else if (jlMolecules.getSelectedIndices().length > 1) {
			renderer.setMolecule(null);
			renderer.setDefaultText("<html><h1>Multiple selection</h1></html>");
			renderer.invalidate();
			renderer.repaint();
		} else {
			renderer.setMolecule(null);
			renderer.setDefaultText("<html><h1> </h1></html>");
		}
	}

}
