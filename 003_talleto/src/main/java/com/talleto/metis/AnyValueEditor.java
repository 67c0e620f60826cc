/*
 * Edits cells of the values column with one shared panel: a text field plus an edit button.
 * Whether the text field is editable, and which value the edit button works on, both come from the
 * shared SelectedValueBean rather than from the cell. The button opens the molecule editor through
 * MocoWrapper, with the main window blocked, for a MoleculeValue; for any other value it opens a
 * PropertyEditor prefilled with the field's text. A changed result ends editing through
 * stopCellEditing, and no change ends it through cancelCellEditing. getCellEditorValue returns the
 * field text when the bean is editable, and the stored value otherwise.
 */
package com.talleto.metis;

import com.talleto.metis.db.AnyValue;
import com.talleto.metis.db.MoleculeValue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Cell editor of the values column. Text and numeric values are edited in the cell; the edit
 * button opens them in a PropertyEditor, or a molecule value in the molecule editor.
 */
public class AnyValueEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

    private static final long serialVersionUID = -6297584416914711327L;

    private final SelectedValueBean selectedValueBean;
    /**
     * The same panel, field and button are returned for every edited cell.
     */
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JTextField jtfValue = new JTextField();
    private final JButton jbtnEdit = new JButton(new ImageIcon(AnyValueEditor.class.getResource("/com/talleto/craft/resources/edit.png")));
    /**
     * This holds the cell's value when editing starts, or the molfile after a molecule edit.
     */
    private Object value;

    public AnyValueEditor(SelectedValueBean selectedValueBean) {
        this.selectedValueBean = selectedValueBean;
        jtfValue.setBorder(null);
        jbtnEdit.setMargin(new Insets(0, 0, 0, 0));
        jbtnEdit.addActionListener(this);
        panel.add(jtfValue, BorderLayout.CENTER);
        panel.add(jbtnEdit, BorderLayout.EAST);
    }

    /**
     * A double click starts editing, once the clicked row is the selected value.
     */
    @Override
    public boolean isCellEditable(EventObject evt) {
        // Keyboard and programmatic starts always begin editing, while a mouse start needs at
        // least two clicks.
        return !(evt instanceof MouseEvent) || ((MouseEvent) evt).getClickCount() >= 2;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value;
        // A null value shows as an empty field.
        jtfValue.setText(null == value ? "" : value.toString());
        jtfValue.setEditable(selectedValueBean.isEditable());
        return panel;
    }

    public Object getCellEditorValue() {
        return selectedValueBean.isEditable() ? jtfValue.getText() : value;
    }

    public void actionPerformed(ActionEvent evt) {
        // The button works on the bean's current value, not on the value the cell passed in.
        AnyValue<?> v = selectedValueBean.getValue();
        boolean changed = false;
        if (v instanceof MoleculeValue) {
            // The main window is blocked for the whole molecule edit and released afterwards.
            MainWindow.getInstance().block();
            String molFile = MocoWrapper.getInstance().editMolecule(((MoleculeValue) v).getContent());
            MainWindow.getInstance().release();
            // A null molfile from the editor leaves the value as it was and cancels editing.
            if (null != molFile) {
                value = molFile;
                changed = true;
            }
        } else {
            PropertyEditor pe = new PropertyEditor(MainWindow.getInstance(), true);
            // The property editor starts from the field's current text, including any unsaved
            // typing.
            pe.setText(jtfValue.getText());
            pe.setVisible(true);
            if (!pe.isCancelled()) {
                jtfValue.setText(pe.getText());
                changed = true;
            }
            pe.dispose();
        }
        // stopCellEditing lets the table fetch getCellEditorValue and store the result;
        // cancelCellEditing discards the edit.
        if (changed) {
            stopCellEditing();
        } else {
            cancelCellEditing();
        }
    }
}
