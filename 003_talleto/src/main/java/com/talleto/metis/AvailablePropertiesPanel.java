/*
 * Lists the PropertyKey entities from the "METIS" persistence unit in a sortable table and lets
 * the user add, edit, delete, reload and save them. Selecting a row binds the name, description
 * and comment fields to that entity in both directions. Keys marked protected make those fields
 * read-only and are skipped by delete. One EntityManager transaction stays open for the life of
 * the panel: save commits and begins a new one, refresh rolls back and begins a new one, and every
 * edit, insert and removal in between sits in that transaction. A dirty flag, set by binding
 * changes and by the add and delete handlers, lets callers ask whether unsaved changes exist
 * before calling save.
 */
package com.talleto.metis;

import com.talleto.craft.CraftCommons;
import com.talleto.metis.db.PropertyKey;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;

import org.apache.log4j.Logger;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.BindingListener;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.observablecollections.ObservableCollections;

public class AvailablePropertiesPanel extends JPanel {

	private static final long serialVersionUID = -5458084301285058831L;
	
	private static Logger log = Logger.getLogger(AvailablePropertiesPanel.class);
	
	/**
	 * Becomes true when a binding or the new/delete handlers change data, and false again after a
	 * successful save or a refresh; callers read it through isDirty().
	 */
	private boolean isDirty = false;

	/**
	 * Owns the single open transaction; it is null at design time.
	 */
	private EntityManager entityManager;
	/**
	 * Kept so refresh can rerun the same select-all query.
	 */
	private Query query;
	/**
	 * Observable list bound to the table, so adding, removing or clearing entries updates the rows
	 * shown; a row's model index is its position in this list.
	 */
	private List<PropertyKey> list;

	/**
	 * Creates new form AvailablePropertiesPanel
	 */
	public AvailablePropertiesPanel() {
		// initComponents must run first because it creates the entity manager that the transaction
		// below is opened on.
		initComponents();
		if (!java.beans.Beans.isDesignTime()) {
			// This transaction stays open until save commits or refresh rolls back, and both begin
			// the next one straight away, so the handlers always work inside an active
			// transaction.
			entityManager.getTransaction().begin();

			// bind dirty
			bindingGroup.addBindingListener(new BindingListener() {

				@Override
				public void bindingBecameBound(Binding binding) {
				}

				@Override
				public void bindingBecameUnbound(Binding binding) {
				}

				@Override
				public void syncFailed(Binding binding, Binding.SyncFailure syncFailure) {
				}

				@Override
				public void synced(Binding binding) {
				}

				// Only source and target changes mark the panel dirty; typing in a field bound to
				// the selected entity raises these, while bind, unbind and sync events are
				// ignored.
				@Override
				public void sourceChanged(Binding binding, PropertyStateEvent pse) {
					isDirty = true;
				}

				@Override
				public void targetChanged(Binding binding, PropertyStateEvent pse) {
					isDirty = true;
				}
			});

		}
	}

	/**
	 * Returns the currently selected property key.
	 * @return null if none is selected or the underlying entity
	 */
	public PropertyKey getSelectedPropertyKey() {
		int selectedRowIndex = masterTable.getSelectedRow();
		if (selectedRowIndex > -1) {
			// The auto row sorter can reorder rows, so the view index from getSelectedRow must be
			// mapped back to the list; after sorting by name, view row 0 might be list element 3.
			int selectedIndex = masterTable.convertRowIndexToModel(selectedRowIndex);
			PropertyKey orig = list.get(selectedIndex);
			return orig;
		}
		return null;
	}

	public boolean isDirty() {
		return isDirty;
	}
	
	/**
	 * Runs the same commit path as the Save button; the handler never reads its event argument, so
	 * null is accepted.
	 */
	public void save() {
		saveButtonActionPerformed(null);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// The group must exist before any binding is added; bindingGroup.bind() at the end of this
		// method activates everything registered here.
		bindingGroup = new BindingGroup();

		// In a GUI builder the design-time flag is true, so no database connection is made and the
		// table is backed by an empty list.
		entityManager = java.beans.Beans.isDesignTime() ? null : com.talleto.metis.DatabaseLoginDialog
				.initEntityManager("METIS");
		query = java.beans.Beans.isDesignTime() ? null : entityManager.createQuery("SELECT p FROM PropertyKey p");
		// Wrapping the result in an observable list is what lets later list edits reach the table
		// binding.
		list = java.beans.Beans.isDesignTime() ? Collections.emptyList() : ObservableCollections.observableList(query
				.getResultList());
		masterScrollPane = new JScrollPane();
		masterTable = new JTable();
		commentLabel = new JLabel();
		nameLabel = new JLabel();
		nameField = new JTextField();
		descLabel = new JLabel();
		descField = new JTextField();
		commentPane = new JScrollPane();
		commentText = new JTextPane();
		saveButton = new JButton();
		refreshButton = new JButton();
		newButton = new JButton();
		deleteButton = new JButton();
		FormListener listener = new FormListener();

		// Enabling the sorter is why every row index taken from the table is converted between
		// view and model.
		masterTable.setAutoCreateRowSorter(true);
		masterTable.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		org.jdesktop.swingbinding.JTableBinding jTableBinding = org.jdesktop.swingbinding.SwingBindings
				.createJTableBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, list, masterTable);
		org.jdesktop.swingbinding.JTableBinding.ColumnBinding columnBinding = jTableBinding
				.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${name}"));
		columnBinding.setColumnName("Name");
		columnBinding.setColumnClass(String.class);
		// Cells are read-only; edits go through the detail fields below, which write into the
		// selected entity.
		columnBinding.setEditable(false);
		columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${description}"));
		columnBinding.setColumnName("Description");
		columnBinding.setColumnClass(String.class);
		columnBinding.setEditable(false);
		columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${comment}"));
		columnBinding.setColumnName("Comment");
		columnBinding.setColumnClass(String.class);
		columnBinding.setEditable(false);
		bindingGroup.addBinding(jTableBinding);
		jTableBinding.bind();
		masterScrollPane.setViewportView(masterTable);

		commentLabel.setText("Comment:");

		nameLabel.setText("Name:");

		// Name text follows the selected entity; READ_WRITE means typed text is written back into
		// that managed entity, so it becomes part of the open transaction.
		org.jdesktop.beansbinding.Binding binding = org.jdesktop.beansbinding.Bindings
				.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable,
						org.jdesktop.beansbinding.ELProperty.create("${selectedElement.name}"), nameField,
						org.jdesktop.beansbinding.BeanProperty.create("text"));
		// With no selection the source path cannot be read, so the field shows empty text instead
		// of keeping the previous entity's value.
		binding.setSourceNullValue(null);
		binding.setSourceUnreadableValue(null);
		bindingGroup.addBinding(binding);
		// Protected keys make the field read-only; the enabled binding below also greys it out
		// when no row is selected.
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${!selectedElement.protected}"), nameField, org.jdesktop.beansbinding.BeanProperty
						.create("editable"));
		bindingGroup.addBinding(binding);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${selectedElement != null}"), nameField, org.jdesktop.beansbinding.BeanProperty
						.create("enabled"));
		bindingGroup.addBinding(binding);

		descLabel.setText("Description:");

		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${selectedElement.description}"), descField, org.jdesktop.beansbinding.BeanProperty
						.create("text"));
		binding.setSourceNullValue(null);
		binding.setSourceUnreadableValue(null);
		bindingGroup.addBinding(binding);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${!selectedElement.protected}"), descField, org.jdesktop.beansbinding.BeanProperty
						.create("editable"));
		bindingGroup.addBinding(binding);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${selectedElement != null}"), descField, org.jdesktop.beansbinding.BeanProperty
						.create("enabled"));
		bindingGroup.addBinding(binding);

		// The comment pane gets the same text and editable bindings as the name and description
		// fields.
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${selectedElement.comment}"), commentText, org.jdesktop.beansbinding.BeanProperty
						.create("text"));
		binding.setSourceNullValue(null);
		binding.setSourceUnreadableValue(null);
		bindingGroup.addBinding(binding);
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${!selectedElement.protected}"), commentText, org.jdesktop.beansbinding.BeanProperty
						.create("editable"));
		bindingGroup.addBinding(binding);
		commentPane.setViewportView(commentText);

		saveButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/talleto/craft/resources/save.png"))); // NOI18N
		saveButton.setText("Save");
		saveButton.addActionListener(listener);

		refreshButton
				.setIcon(new javax.swing.ImageIcon(getClass().getResource(
						"/com/talleto/craft/resources/database_refresh.png"))); // NOI18N
		refreshButton.setText("Refresh");
		refreshButton.addActionListener(listener);

		newButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/talleto/craft/resources/add.png"))); // NOI18N
		newButton.setText("New");
		newButton.addActionListener(listener);

		deleteButton.setIcon(new javax.swing.ImageIcon(getClass().getResource(
				"/com/talleto/craft/resources/delete.png"))); // NOI18N
		deleteButton.setText("Delete");

		// One-way READ strategy: Delete is enabled only for a selected, unprotected entity, and
		// the delete handler still checks every selected row for the protected flag itself.
		binding = org.jdesktop.beansbinding.Bindings.createAutoBinding(
				org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, masterTable, org.jdesktop.beansbinding.ELProperty
						.create("${selectedElement != null && !selectedElement.protected}"), deleteButton,
				org.jdesktop.beansbinding.BeanProperty.create("enabled"));
		bindingGroup.addBinding(binding);

		deleteButton.addActionListener(listener);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout
				.setHorizontalGroup(layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												layout
														.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(masterScrollPane,
																GroupLayout.DEFAULT_SIZE, 580,
																Short.MAX_VALUE)
														.addGroup(
																GroupLayout.Alignment.TRAILING,
																layout.createSequentialGroup().addComponent(newButton).addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED).addComponent(
																		deleteButton).addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED).addComponent(
																		refreshButton).addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED).addComponent(saveButton))
														.addGroup(
																layout
																		.createSequentialGroup()
																		.addGroup(
																				layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(descLabel).addComponent(nameLabel).addComponent(commentLabel))
																		.addGap(22, 22, 22).addGroup(
																				layout
																						.createParallelGroup(
																								GroupLayout.Alignment.TRAILING)
																						.addComponent(commentPane,
																								GroupLayout.DEFAULT_SIZE,
																								501, Short.MAX_VALUE).addComponent(nameField,
																								GroupLayout.Alignment.LEADING,
																								GroupLayout.DEFAULT_SIZE,
																								501, Short.MAX_VALUE).addComponent(descField,
																								GroupLayout.Alignment.LEADING,
																								GroupLayout.DEFAULT_SIZE,
																								501, Short.MAX_VALUE))))
										.addContainerGap()));

		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL,
				new Component[] { deleteButton, newButton, refreshButton, saveButton });

		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(masterScrollPane, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(nameLabel).addComponent(nameField,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(descLabel).addComponent(descField,
										GroupLayout.PREFERRED_SIZE,
										GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(commentLabel).addComponent(
										commentPane, GroupLayout.PREFERRED_SIZE, 76,
										GroupLayout.PREFERRED_SIZE)).addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED).addGroup(
								layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(newButton).addComponent(saveButton)
										.addComponent(refreshButton).addComponent(deleteButton)).addContainerGap()));

		// Activates every binding in the group, including the detail-field and Delete button
		// bindings; the table binding was already bound above.
		bindingGroup.bind();
	}

	@SuppressWarnings("unchecked")
	private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_refreshButtonActionPerformed
		// Rolling back discards every unsaved insert, edit and removal, and the new transaction is
		// begun at once so later handlers still have one active.
		entityManager.getTransaction().rollback();
		entityManager.getTransaction().begin();
		List<PropertyKey> l = (List<PropertyKey>) query.getResultList();

		for (Iterator<PropertyKey> i = l.iterator(); i.hasNext();) {
			PropertyKey p = i.next();
			// refresh overwrites each entity's in-memory state with the database row, so edits to
			// cached instances are not kept.
			entityManager.refresh(p);
		}

		// Clearing and refilling the same observable list, rather than replacing the field, keeps
		// the table binding attached to it.
		list.clear();
		list.addAll(l);
		isDirty = false;
	}// GEN-LAST:event_refreshButtonActionPerformed

	private void deleteButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_deleteButtonActionPerformed
		// These are view indices and may be non-contiguous because multiple-interval selection is
		// allowed.
		int[] selectedRows = masterTable.getSelectedRows();
		List<PropertyKey> deleteList = new ArrayList<PropertyKey>(selectedRows.length);
		// Remove entities that should be deleted from the persisted list
		for (int i = 0; i < selectedRows.length; i++) {
			// Indices are converted against the list before anything is removed. Entities are only
			// collected here and taken out of the list after the loop, because an immediate
			// removal would shift later positions: with rows 1 and 2 selected, removing row 1
			// first would make the old row 2 become row 1.
			PropertyKey currentEntity = list.get(masterTable.convertRowIndexToModel(selectedRows[i]));
			// Selected protected keys are skipped without a message.
			if (!currentEntity.isProtected()) {
				deleteList.add(currentEntity);
				// remove only schedules the delete in the open transaction; the database row goes
				// when save commits.
				entityManager.remove(currentEntity);
				isDirty = true;
			}
		}

		// Remove instances to be deleted from the java collection bound to the table
		list.removeAll(deleteList);
	}// GEN-LAST:event_deleteButtonActionPerformed

	private void newButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_newButtonActionPerformed
		// The blank entity is persisted at once so it is managed and inserted on the next commit;
		// its values are then typed into the detail fields once it is selected below.
		PropertyKey p = new PropertyKey();
		entityManager.persist(p);
		list.add(p);
		// The new entity is appended, so it is the last model row; the sorter gives its view row.
		int lastRow = masterTable.convertRowIndexToView(list.size() - 1);
		// Selecting the new row points the detail bindings at it.
		masterTable.setRowSelectionInterval(lastRow, lastRow);
		masterTable.scrollRectToVisible(masterTable.getCellRect(lastRow, 0, true));
		isDirty = true;
	}// GEN-LAST:event_newButtonActionPerformed

	private void saveButtonActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_saveButtonActionPerformed
		try {
			// Commit writes all pending changes; the begin that follows restores the open
			// transaction that the other handlers depend on.
			entityManager.getTransaction().commit();
			entityManager.getTransaction().begin();
			isDirty = false;
		} catch (javax.persistence.RollbackException e) {
			log.debug("Error saving changes: ", e);
			// A failed commit leaves no active transaction, so one is begun before merging.
			entityManager.getTransaction().begin();
			// Merging each listed entity yields managed copies carrying the in-memory values, and
			// the list is refilled with those copies before the error is shown.
			List<PropertyKey> mergedDeps = new ArrayList<PropertyKey>(list.size());
			for (PropertyKey dep : list) {
				PropertyKey mergedDep = entityManager.merge(dep);
				mergedDeps.add(mergedDep);
			}
			list.clear();
			list.addAll(mergedDeps);
			// Shows the root-cause message rather than the outer persistence exception.
			JOptionPane.showMessageDialog(this, CraftCommons.getInstance().getRootCauseExceptionMessage(e, ""),
					MainWindow.APP_TITLE, JOptionPane.ERROR_MESSAGE);
			// The reload rolls back the transaction begun above, refills the list with the stored
			// rows and clears the dirty flag.
			refreshButtonActionPerformed(null);
		}
	}// GEN-LAST:event_saveButtonActionPerformed

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JLabel commentLabel;
	private JScrollPane commentPane;
	private JTextPane commentText;
	private JButton deleteButton;
	private JTextField descField;
	private JLabel descLabel;
	private JScrollPane masterScrollPane;
	private JTable masterTable;
	private JTextField nameField;
	private JLabel nameLabel;
	private JButton newButton;
	private JButton refreshButton;
	private JButton saveButton;
	private org.jdesktop.beansbinding.BindingGroup bindingGroup;

	// End of variables declaration//GEN-END:variables

	private class FormListener implements java.awt.event.ActionListener {

		FormListener() {
		}

		public void actionPerformed(java.awt.event.ActionEvent evt) {
			// Dispatches on the event source by identity, so a button must be both registered with
			// this listener and compared here to react to clicks.
			if (evt.getSource() == saveButton) {
				AvailablePropertiesPanel.this.saveButtonActionPerformed(evt);
			} else if (evt.getSource() == refreshButton) {
				AvailablePropertiesPanel.this.refreshButtonActionPerformed(evt);
			} else if (evt.getSource() == newButton) {
				AvailablePropertiesPanel.this.newButtonActionPerformed(evt);
			} else if (evt.getSource() == deleteButton) {
				AvailablePropertiesPanel.this.deleteButtonActionPerformed(evt);
			}
		}
	}
}
