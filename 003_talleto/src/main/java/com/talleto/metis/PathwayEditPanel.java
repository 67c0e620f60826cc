/*
 * A Swing panel for browsing and editing pathways, their ordered reaction steps, each step's
 * properties and values, and for copying chosen reactions into the PersistentReaction tables.
 * Beans Binding chains the tables. The selected pathway feeds the steps table. The selected step
 * feeds the properties table and the depiction bean. The selected property feeds the values table.
 * All edits go through one JPA entity manager that keeps a transaction open; edits set the dirty
 * flag, and a save commits, begins a new transaction and then deletes molecules that no component
 * row uses. Imports, publishing and removals run in worker classes whose done step saves and calls
 * reset, which rebuilds the entity manager, every widget and every binding, so listeners and
 * selections are set again afterwards.
 */
package com.talleto.metis;

import com.talleto.craft.CraftCommons;
import com.talleto.craft.CraftRDFReader;
import com.talleto.metis.db.AnyValue;
import com.talleto.metis.db.MoleculeValue;
import com.talleto.metis.db.NumericValue;
import com.talleto.metis.db.Pathway;
import com.talleto.metis.db.PropertyAssignment;
import com.talleto.metis.db.PropertyKey;
import com.talleto.metis.db.Reaction;
import com.talleto.metis.db.TextValue;
import com.talleto.metis.db.controller.PropertyKeyJpaController;
import com.talleto.properties.HashCode;
import com.talleto.rge.reactions.ReactionComponentRole;
import com.talleto.rge.reactions.persistence.PersistentLiteratureReference;
import com.talleto.rge.reactions.persistence.PersistentMolecule;
import com.talleto.rge.reactions.persistence.PersistentReaction;
import com.talleto.rge.reactions.persistence.PersistentReactionComponent;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.RollbackException;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

import org.apache.log4j.Logger;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.BindingListener;
import org.jdesktop.beansbinding.ELProperty;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.swingbinding.JComboBoxBinding;
import org.jdesktop.swingbinding.SwingBindings;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IChemObjectListener;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IReactionSet;

/**
 * A panel for editing pathways and reactions
 */
public class PathwayEditPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = -361877068028838344L;
    private static Logger log = Logger.getLogger(PathwayEditPanel.class);
    /**
     * Shared empty lists that the properties and values table bindings receive when the selected
     * step or property is null or unreadable, so those tables show no rows instead of failing.
     */
    private static final List<PropertyAssignment> emptyPropertyAssignments = new ArrayList<PropertyAssignment>();
    private static final List<TextValue> emptyValuesList = new ArrayList<TextValue>();
    protected final static ImageIcon EMPTY_ICON = new ImageIcon(Toolkit.getDefaultToolkit().createImage(PathwayEditPanel.class.getResource("/com/talleto/metis/empty.png")));
    /**
     * Set by edits, imports, removals and revokes; cleared by a successful commit in the save
     * handler or by a reload. Its value decides whether the save button is enabled.
     */
    private boolean dirty = false;
    /**
     * Combo box editor for the precursor column of the steps table; addPrecursorEditor binds its
     * items to the steps of the selected pathway.
     */
    private PrecursorColumnEditor precursorEditor;
    /**
     * Built on first use by selectReactionFile and then kept for later imports.
     */
    private JFileChooser importFileChooser;
    /**
     * Cache from name/description pairs to stored property keys. loadPropertyRegistry fills it
     * from the database, and findPropertyKey adds the keys it creates during imports and property
     * assignment.
     */
    private Hashtable<PropertyInfo, PropertyKey> propertyRegistry;
    /**
     * Both tip strings begin and end with a double quote, so they can be dropped into the EL
     * expression that picks the values table tooltip as string literals.
     */
    private static String molValueTip = "\"<html>Click <img valign='top' src='" + App.class.getResource("/com/talleto/craft/resources/edit.png") + "'> to view or edit molecule\"";
    private static String anyValueTip = "\"<html>Click <img valign='top' src='" + App.class.getResource("/com/talleto/craft/resources/edit.png") + "'> to edit value in separate window\"";
    /**
     * Replaced by initComponents on every reset; between saves it always has a transaction open
     * that collects all pending persists and removes.
     */
    private EntityManager entityManager;
    private javax.swing.JButton jbtnAddProperty;
    private javax.swing.JButton jbtnAddValue;
    private javax.swing.JButton jbtnDeletePathway;
    private javax.swing.JButton jbtnDeleteProperties;
    private javax.swing.JButton jbtnDeleteReaction;
    private javax.swing.JButton jbtnDeleteValue;
    private javax.swing.JButton jbtnEditReaction;
    private javax.swing.JButton jbtnEditValue;
    private javax.swing.JButton jbtnNewPathway;
    private javax.swing.JButton jbtnNewReaction;
    private javax.swing.JButton jbtnReload;
    private javax.swing.JButton jbtnSaveChanges;
    private javax.swing.JButton jbtnZoom1x1;
    private javax.swing.JButton jbtnZoomIn;
    private javax.swing.JButton jbtnZoomOut;
    private javax.swing.JLabel jlblComments;
    private javax.swing.JLabel jlblName;
    private javax.swing.JLabel jlblReaction2D;
    private javax.swing.JLabel jlblReactions;
    private javax.swing.JLabel jlblReference;
    private javax.swing.JLabel jlblRxnCount;
    private javax.swing.JLabel jlblRxnCountNumber;
    private javax.swing.JMenuItem jmiAddNumericValue;
    private javax.swing.JMenuItem jmiAddTextValue;
    private javax.swing.JPanel jpReaction2D;
    private javax.swing.JPanel jpReactionPane;
    private javax.swing.JPanel jpReactionProperties;
    private javax.swing.JPopupMenu jpmAddValuePopup;
    private javax.swing.JScrollPane jspComments;
    private javax.swing.JScrollPane jspProperties;
    private javax.swing.JScrollPane jspReaction2D;
    private javax.swing.JScrollPane jspReference;
    private javax.swing.JScrollPane jspValues;
    private javax.swing.JTable jtblPathway;
    private javax.swing.JTable jtblProperties;
    private javax.swing.JTable jtblReactions;
    private javax.swing.JTable jtblValues;
    private javax.swing.JTextField jtfName;
    private javax.swing.JTextPane jtpComments;
    private javax.swing.JTabbedPane jtpReactionView;
    private javax.swing.JTextPane jtpReference;
    /**
     * Observable list behind the pathway table; rows appear or vanish when code adds or removes
     * pathways. It is replaced along with the entity manager on reset.
     */
    private List<Pathway> pathwayList;
    private javax.swing.JScrollPane pathwayScrollPane;
    private javax.swing.JScrollPane pathwayStepsScrollPane;
    /**
     * Selects all pathways; reused on reload to read the pathways afresh.
     */
    private Query queryPathway;
    /**
     * Receives the selected step through a binding and draws it into the depiction label and panel
     * set in the constructor.
     */
    private SelectedReactionBean reactionDepictionBean;
    /**
     * Receives the selected entry of the values table; its editable flag controls the values
     * pane's enabled state and its tooltip.
     */
    private SelectedValueBean selectedValueBean;
    private javax.swing.JSplitPane spPropertyView;
    private javax.swing.JSplitPane splitPane;
    private javax.swing.JToolBar zoomToolBar;
    private org.jdesktop.beansbinding.BindingGroup bindingGroup;

    /**
     * Creates a new pathway/reaction-editing panel
     */
    public PathwayEditPanel() {

        // initComponents runs first because it creates the entity manager, the pathway list and
        // every widget that the later calls touch.
        initComponents();
        jlblReaction2D.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // In a GUI builder's design mode initComponents creates no entity manager, so the
        // transaction and the registry load are skipped.
        if (!java.beans.Beans.isDesignTime()) {
            //start a transaction
            entityManager.getTransaction().begin();
            // The registry is loaded inside the open transaction, so the keys it maps are
            // instances this entity manager tracks, and findPropertyKey hands those same instances
            // to new assignments.
            loadPropertyRegistry();

        }
        // Listeners hang on the widgets and the binding group that initComponents just built;
        // reset repeats this same sequence after it rebuilds them.
        addPrecursorEditor();
        addBindingListener();
        addEditorListeners();
        addTableListeners();

        // The depiction bean draws into the label and panel created by initComponents, so these
        // targets are set only after those widgets exist.
        reactionDepictionBean.setTargetLabel(jlblReaction2D);
        reactionDepictionBean.setTargetPanel(jpReaction2D);

    }

    /**
     * Tells if the data has been changed since the last save
     * @return true if any changes have been made and not stored yet
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the dirty flag
     * @param dirty true for dirty
     */
    public void setDirty(boolean dirty) {
        // Callers set the flag after each change; the save button is enabled exactly while the
        // flag is true.
        this.dirty = dirty;
        jbtnSaveChanges.setEnabled(isDirty());
    }

    /**
     * Collects the reactions behind the selected rows of the steps table and hands them to a
     * ReactionExporter that runs in a progress dialog. With no pathway selected, or no step
     * selected, a message box appears instead.
     */
    protected final void exportSelectedReactions() {


        final Pathway selectedPathway = getSelectedPathway();
        if (null != selectedPathway) {
            Collection<Reaction> steps = selectedPathway.getSteps();
            //first check the reaction table
            //first get the associated modelindices for the viewindices
            int[] useRows = jtblReactions.getSelectedRows();

            //now get the reactions
            List<Reaction> useReactions = new ArrayList<Reaction>();

            // Steps are a Collection without index access, so each selected view row is turned
            // into a model index and the iterator is advanced that many times: for model row 2 it
            // skips two steps and takes the third. getSelectedRows gives rows in ascending order,
            // so reactions are exported in table order.
            for (int row : useRows) {
                row = jtblReactions.convertRowIndexToModel(row);
                int ridx = 0;
                Iterator<Reaction> ri = steps.iterator();
                while (ridx++ < row) {
                    ri.next();
                }
                Reaction reaction = ri.next();
                useReactions.add(reaction);
            }


            if (!useReactions.isEmpty()) {

                // The progress dialog receives the worker; title and text both show the count, for
                // example "Exporting 3 reactions... " for three selected rows.
                ReactionExporter reactionExporter = new ReactionExporter(useReactions);
                CustomProgressDialog dlgReactionExporter = new CustomProgressDialog(reactionExporter);
                String message = "Exporting " + useReactions.size() + " reactions... ";
                dlgReactionExporter.setTitle(message);
                dlgReactionExporter.setText(message);
                dlgReactionExporter.setProgress(0);

                dlgReactionExporter.setVisible(true);
            } else {
                JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Exports all steps of every selected pathway in one batch. If every selected pathway has an
     * empty step list, nothing is exported and no message appears; the message appears only when
     * no pathway row is selected.
     */
    protected final void exportSelectedPathways() {

        int[] useRows = jtblPathway.getSelectedRows();

        if (useRows.length > 0) {
            //list of reactions to process
            List<Reaction> useReactions = new ArrayList<Reaction>();

            for (int i = 0; i < useRows.length; i++) {
                int row = useRows[i];
                // Each view row is mapped to its model row before pathwayList is indexed.
                Pathway pathway = pathwayList.get(jtblPathway.convertRowIndexToModel(row));
                useReactions.addAll(pathway.getSteps());
            }

            if (!useReactions.isEmpty()) {

                ReactionExporter reactionExporter = new ReactionExporter(useReactions);
                CustomProgressDialog dlgReactionExporter = new CustomProgressDialog(reactionExporter);
                String message = "Exporting " + useReactions.size() + " reactions... ";
                dlgReactionExporter.setTitle(message);
                dlgReactionExporter.setText(message);
                dlgReactionExporter.setProgress(0);

                dlgReactionExporter.setVisible(true);
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No pathway is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Rebuilds the name/description-to-key cache from every stored PropertyKey. The map is created
     * on first use and cleared on each call, so keys deleted elsewhere drop out. Each key is
     * refreshed, so name and description come from the database rather than from the entity
     * manager's cache. Of two keys with equal PropertyInfo only the one read last stays mapped. A
     * failing query is logged at debug level and leaves the map filled as far as the loop got.
     */
    protected void loadPropertyRegistry() {
        //load all existing property types
        if (null == propertyRegistry) {
            propertyRegistry = new Hashtable<PropertyInfo, PropertyKey>();
        }

        propertyRegistry.clear();
        Query q = entityManager.createNamedQuery(PropertyKey.FIND_ALL);

        try {
            for (PropertyKey pk : (List<PropertyKey>) q.getResultList()) {
                entityManager.refresh(pk);
                PropertyInfo pi = new PropertyInfo(pk.getName(), pk.getDescription());
                propertyRegistry.put(pi, pk);
            }
        } catch (Exception ex) {
            log.debug("No property keys found", ex);
        }


    }

    /**
     * Asks for a name, creates and selects a new pathway, then runs the reaction import into it. A
     * cancelled dialog returns null and an empty name is refused; in both cases nothing is
     * created. The pathway is only persisted here; it reaches the database with the import's first
     * commit or a later save.
     */
    protected void importPathwayFromFile() {

        String pathwayName = JOptionPane.showInputDialog(this, "Please input the name of a new pathway", "Importing new pathway", JOptionPane.QUESTION_MESSAGE);
        if (null != pathwayName && !pathwayName.isEmpty()) {

            Pathway pathway = new Pathway();
            pathway.setName(pathwayName);
            entityManager.persist(pathway);
            setDirty(true);
            // Adding to the observable list makes the row appear. The row is selected before
            // importReactionsFromFile runs, because that method imports into the selected pathway.
            // No row sorter is set on the pathway table, so the model index is also the view row.
            pathwayList.add(pathway);
            int newidx = pathwayList.size() - 1;
            jtblPathway.setRowSelectionInterval(newidx, newidx);
            jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(newidx, 0, true));

            importReactionsFromFile();
        }
    }

    /**
     * Chooses a file and imports its reactions as new steps of the selected pathway. Files under
     * 10 * 1024 * 1024 = 10,485,760 bytes are first split into records in memory by
     * ParseImportFileProgressDialog and then stored by ReactionInMemoryParser; larger files are
     * read line by line by ReactionFileParser. A cancelled chooser, a directory or an unreadable
     * file yields null here and nothing happens.
     */
    protected void importReactionsFromFile() {

        Pathway selectedPathway = getSelectedPathway();
        if (null != selectedPathway) {
            File importFile = selectReactionFile();

            if (null != importFile) {
                //now parse and store the reactions
                if (importFile.length() < 10 * 1024 * 1024) {
                    ParseImportFileProgressDialog parseImportFileProgressDialog = new ParseImportFileProgressDialog(importFile);
                    parseImportFileProgressDialog.setVisible(true);
                    ArrayList<String> parsedImportFile = parseImportFileProgressDialog.getParsedImportFile();

                    //parse in memory and store - progress dialog
                    if (null != parsedImportFile && !parsedImportFile.isEmpty()) {
                        // Only a non-empty parse result starts the storing step; the count in the
                        // dialog text is the number of entries in the parsed list.
                        ReactionInMemoryParser rip = new ReactionInMemoryParser(selectedPathway, parsedImportFile);
                        CustomProgressDialog dlgParser = new CustomProgressDialog(rip);
                        dlgParser.setTitle("Storing parsed reactions, please wait...");
                        dlgParser.setText("Read " + parsedImportFile.size() + " reactions, storing in the database....");
                        dlgParser.setProgress(0);
                        // The pathway selection is cleared before the worker runs; the worker's
                        // done step finds the pathway again after reset and selects it.
                        jtblPathway.clearSelection();
                        dlgParser.setVisible(true);
                    }
                    // The parse dialog is disposed whether or not any records were stored.
                    parseImportFileProgressDialog.dispose();
                } else {
                    //file size over the limit, so read gradually directly from file
                    ReactionFileParser rip = new ReactionFileParser(selectedPathway, importFile);
                    CustomProgressDialog dlgParser = new CustomProgressDialog(rip);
                    dlgParser.setTitle("Reading and storing reactions, please wait...");
                    dlgParser.setProgress(0);
                    jtblPathway.clearSelection();
                    dlgParser.setVisible(true);
                }
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No pathway is selected!", "Import reactions into pathway", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Prints every step of the selected pathways with a ReactionPrinter, directly and without a
     * progress dialog. As with export, selected pathways with no steps produce no output and no
     * message.
     */
    protected void printPathways() {
        int[] useRows = jtblPathway.getSelectedRows();

        if (useRows.length > 0) {
            //list of reactions to process
            List<Reaction> useReactions = new ArrayList<Reaction>();

            for (int i = 0; i < useRows.length; i++) {
                int row = useRows[i];
                Pathway pathway = pathwayList.get(jtblPathway.convertRowIndexToModel(row));
                useReactions.addAll(pathway.getSteps());
            }

            if (!useReactions.isEmpty()) {
                ReactionPrinter rp = new ReactionPrinter(useReactions);
                rp.printReactions();
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No pathway is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Prints the steps behind the selected rows of the steps table, mapping each row to a step by
     * walking the pathway's step collection to its model index.
     */
    protected void printReactions() {

        final Pathway selectedPathway = getSelectedPathway();
        if (null != selectedPathway) {
            Collection<Reaction> steps = selectedPathway.getSteps();
            //first check the reaction table
            //first get the associated modelindices for the viewindices
            int[] useRows = jtblReactions.getSelectedRows();

            //now get the reactions
            List<Reaction> useReactions = new ArrayList<Reaction>();

            for (int row : useRows) {
                row = jtblReactions.convertRowIndexToModel(row);
                int ridx = 0;
                Iterator<Reaction> ri = steps.iterator();
                while (ridx++ < row) {
                    ri.next();
                }
                Reaction reaction = ri.next();
                useReactions.add(reaction);
            }


            if (!useReactions.isEmpty()) {
                ReactionPrinter rp = new ReactionPrinter(useReactions);
                rp.printReactions();
            } else {
                JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Publishes every step of the selected pathways through a ReactionPublisher running in a
     * progress dialog. The publisher converts and commits one reaction at a time and rebuilds the
     * panel when it finishes.
     */
    protected void publishPathways() {

        int[] useRows = jtblPathway.getSelectedRows();

        if (useRows.length > 0) {
            //list of reactions to process
            List<Reaction> useReactions = new ArrayList<Reaction>();

            for (int i = 0; i < useRows.length; i++) {
                int row = useRows[i];
                Pathway pathway = pathwayList.get(jtblPathway.convertRowIndexToModel(row));
                useReactions.addAll(pathway.getSteps());
            }

            if (!useReactions.isEmpty()) {
                ReactionPublisher reactionPublisher = new ReactionPublisher(useReactions);
                CustomProgressDialog dlgReactionPublisher = new CustomProgressDialog(reactionPublisher);
                dlgReactionPublisher.setProgress(0);
                dlgReactionPublisher.setTitle("Publishing into CRAFT, please wait...");
                String message = "Publishing " + useReactions.size() + " reactions... ";
                dlgReactionPublisher.setText(message);

                dlgReactionPublisher.setVisible(true);
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No pathway is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Publishes the steps behind the selected rows of the steps table; each row is resolved to a
     * step by walking the step collection to the row's model index.
     */
    protected void publishReactions() {

        final Pathway selectedPathway = getSelectedPathway();
        if (null != selectedPathway) {
            Collection<Reaction> steps = selectedPathway.getSteps();
            //first check the reaction table
            //first get the associated modelindices for the viewindices
            int[] useRows = jtblReactions.getSelectedRows();

            //now get the reactions
            List<Reaction> useReactions = new ArrayList<Reaction>();

            for (int row : useRows) {
                row = jtblReactions.convertRowIndexToModel(row);
                int ridx = 0;
                Iterator<Reaction> ri = steps.iterator();
                while (ridx++ < row) {
                    ri.next();
                }
                Reaction reaction = ri.next();
                useReactions.add(reaction);
            }


            if (!useReactions.isEmpty()) {
                ReactionPublisher reactionPublisher = new ReactionPublisher(useReactions);
                CustomProgressDialog dlgReactionPublisher = new CustomProgressDialog(reactionPublisher);
                dlgReactionPublisher.setTitle("Publishing into CRAFT, please wait...");
                dlgReactionPublisher.setProgress(0);
                String message = "Publishing " + useReactions.size() + " reactions... ";
                dlgReactionPublisher.setText(message);

                dlgReactionPublisher.setVisible(true);
            } else {
                JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Drops all managed state and builds the panel anew. It closes the old entity manager, creates a
     * new one, query and pathway list, has initComponents recreate all widgets and bindings and
     * open the entity manager it keeps, then begins a new
     * transaction and reloads the property registry. The new widgets replace the old ones, so
     * every listener must be attached again.
     */
    protected void reset() {
        // Failures while dropping the old manager, such as IllegalStateException from a manager
        // that is already closed, are logged and ignored, so the rebuild still runs.
        try {
            // Clearing first detaches every entity the old manager tracks, so nothing from the old
            // session stays attached to it.
            entityManager.clear();
            // The old entity manager gives back its connection: its open transaction is rolled
            // back and it is closed.
            if (entityManager.getTransaction().isActive()) entityManager.getTransaction().rollback();
            entityManager.close();
        } catch (Exception ex) {
            log.warn("Could not clear or close current entity manager, ignored", ex);
        }

        // A new manager and query give a pathway list read afresh from the database.
        entityManager = DatabaseLoginDialog.initEntityManager("METIS");
        queryPathway = entityManager.createQuery("SELECT P FROM Pathway P");
        pathwayList = ObservableCollections.observableList(queryPathway.getResultList());
        // initComponents opens the entity manager that the panel keeps, so this one is closed.
        entityManager.close();
        // removeAll takes the old widgets off this panel, because initComponents creates a new set
        // and lays them out on it again.
        this.removeAll();
        initComponents();
        jlblReaction2D.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Begins the transaction on the entity manager that initComponents created; every later
        // edit runs inside it until the next save.
        entityManager.getTransaction().begin();

        loadPropertyRegistry();

        addPrecursorEditor();
        addBindingListener();
        addEditorListeners();
        addTableListeners();

        reactionDepictionBean.setTargetLabel(jlblReaction2D);
        reactionDepictionBean.setTargetPanel(jpReaction2D);
    }

    /**
     * Used by the workers, the revoke threads and the edit handler after each batch of changes.
     * The null event leaves the main window's progress indicator to those callers, which start and
     * stop it themselves.
     */
    protected void saveChanges() {
        jbtnSaveChangesActionPerformed(null);
    }

    /**
     * The import workers detach and restore the table bindings on the event thread: rebuilding the
     * tables from the worker's thread raced with their painting.
     */
    private void bindOnEdt(final boolean bind) throws Exception {
        // invokeAndWait blocks the calling worker until the bind or unbind has run. It throws an
        // Error when called on the event thread itself, so only worker code may use this method.
        // An exception thrown inside run comes back as an InvocationTargetException.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                if (bind) {
                    bindingGroup.bind();
                } else {
                    bindingGroup.unbind();
                }
            }
        });
    }

    /**
     * Thread's default handler is static, so this sets the handler for every thread in the JVM,
     * not only for this panel's threads.
     */
    protected void setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        Thread.setDefaultUncaughtExceptionHandler(eh);
    }

    /**
     * Shows a wait cursor on the main window from the moment a bound source or target changes
     * until that binding has synced or failed. This covers the table reloads that a selection
     * change starts.
     */
    private void addBindingListener() {
        bindingGroup.addBindingListener(new BindingListener() {

            public void bindingBecameBound(Binding binding) {
            }

            public void bindingBecameUnbound(Binding binding) {
            }

            public void syncFailed(Binding binding, Binding.SyncFailure syncFailure) {
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            }

            public void synced(Binding binding) {
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            }

            public void sourceChanged(Binding binding, PropertyStateEvent pse) {
                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }

            public void targetChanged(Binding binding, PropertyStateEvent pse) {
                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
        });
    }

    /**
     * Marks the panel dirty on every insert, removal or attribute change in the pathway name,
     * comments and reference fields. After reset the fields and their documents are new, so the
     * listener is attached again.
     */
    private void addEditorListeners() {

        DocumentListener dl = new DocumentListener() {

            public void insertUpdate(DocumentEvent e) {
                setDirty(true);
            }

            public void removeUpdate(DocumentEvent e) {
                setDirty(true);
            }

            public void changedUpdate(DocumentEvent e) {
                setDirty(true);
            }
        };

        jtfName.getDocument().addDocumentListener(dl);
        jtpComments.getDocument().addDocumentListener(dl);
        jtpReference.getDocument().addDocumentListener(dl);
    }

    /**
     * Puts a combo box editor on the precursor column (index 1) of the steps table and binds the
     * combo box items to the steps of the selected pathway, so a precursor is always chosen from
     * the same pathway. The binding is bound at once and also added to the group, so the import
     * workers' group unbind and bind cover it too. Skipped in design mode.
     */
    private void addPrecursorEditor() {

        if (!java.beans.Beans.isDesignTime()) {
            //add targetcolumn editors
            TableColumn targetColumn = jtblReactions.getColumnModel().getColumn(1); //target column index

            precursorEditor = new PrecursorColumnEditor();
            targetColumn.setCellEditor(new DefaultCellEditor(precursorEditor));

            ELProperty eLProperty = ELProperty.create("${selectedElement.steps}");
            JComboBoxBinding jComboBoxBinding = SwingBindings.createJComboBoxBinding(AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, eLProperty, precursorEditor);
            jComboBoxBinding.bind();
            bindingGroup.addBinding(jComboBoxBinding);

        }
    }

    /**
     * Appends a value under the given key on the reaction. It reuses the reaction's first
     * assignment whose key equals the given one, or creates one. Missing assignment and value
     * lists are created on the way, and a reaction that gets a new assignment list is persisted
     * with it. Nothing is deduplicated: a value added twice is stored twice. Callers persist the
     * value itself before calling.
     */
    private void addPropertyValue(Reaction reaction, PropertyKey key, AnyValue<?> value) {
        //first get the list of propertyassignments of the reaction
        PropertyAssignment pa = null;

        List<PropertyAssignment> properties = reaction.getAssignedProperties();

        if (null == properties) {
            properties = new ArrayList<PropertyAssignment>();
            reaction.setAssignedProperties(properties);
            entityManager.persist(reaction);
            setDirty(true);
        }

        for (PropertyAssignment p : properties) {
            if (p.getPropertyKey().equals(key)) {
                pa = p;
                break;
            }
        }

        // A new assignment is linked both to its key and to its reaction before it joins the
        // reaction's list.
        if (null == pa) {
            pa = new PropertyAssignment();
            pa.setPropertyKey(key);
            pa.setReaction(reaction);
            properties.add(pa);
        }

        //now we have the propertyassignment
        List<AnyValue<?>> values = pa.getValues();

        if (null == values) {
            values = new ArrayList<AnyValue<?>>();
            pa.setValues(values);
        }

        values.add(value);

        // Persisting makes a new assignment managed; for an assignment that is already managed,
        // persist has no effect.
        entityManager.persist(pa);
        setDirty(true);
    }

    /**
     * Only events of type UPDATE mark the panel dirty; INSERT and DELETE events, fired when rows
     * come or go, do not, so code that adds or removes rows sets the flag itself. The listener
     * attaches to whichever model each table holds at this moment, which is the one its table
     * binding installed.
     */
    private void addTableListeners() {
        TableModelListener tableListener = new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    setDirty(true);
                }
            }
        };

        jtblPathway.getModel().addTableModelListener(tableListener);
        jtblReactions.getModel().addTableModelListener(tableListener);
        jtblProperties.getModel().addTableModelListener(tableListener);
        jtblValues.getModel().addTableModelListener(tableListener);
    }

    /**
     * Deletes every craft_molecule row whose id is not used by any craft_rxn_component row. It
     * uses a plain JDBC connection opened with the login dialog's URL and credentials, outside the
     * JPA transaction. Because the save handler calls it after committing, it sees the components
     * just saved. Any failure, including a failed connection, is logged and skipped.
     */
    private void cleanUpOrphanMols() {
        try {
            java.sql.Connection connection = java.sql.DriverManager.getConnection(DatabaseLoginDialog.getDbUrl(), DatabaseLoginDialog.getDbUserName(), DatabaseLoginDialog.getDbPassword());
            // With autocommit off, the delete takes effect only at the explicit commit below.
            connection.setAutoCommit(false);
            Statement s = connection.createStatement();
            String query = "delete from craft_molecule where id not in (select mol_id from craft_rxn_component)";

            try {
                s.executeUpdate(query);
                connection.commit();
            } finally {
                // The nested finally closes the statement and then the connection, and still
                // closes the connection if closing the statement throws.
                try {
                    s.close();
                } finally {
                    connection.close();
                }
            }
        } catch (Exception e) {
            log.warn("SQL error while cleaning up orphans, skipped", e);
        }
    }

    /**
     * Tries to find a molecule with the given hash code
     * @param query the query to execute
     * @param hashCode the hash code to search for
     * @return a persistent molecule or a new instance if none found in the db
     */
    private final PersistentMolecule findMolecule(Query query, String hashCode) {

        PersistentMolecule pm = null;
        try {
            // getSingleResult throws NoResultException when no molecule has the hash and
            // NonUniqueResultException when several do. Only the first case and
            // EntityNotFoundException are caught here; the duplicate case reaches the caller.
            pm = (PersistentMolecule) query.setParameter("hashCode", hashCode).getSingleResult();
            entityManager.merge(pm);
        } catch (javax.persistence.NoResultException e) {
            log.info("New molecule will be registered: " + e.getMessage());
        } catch (javax.persistence.EntityNotFoundException e) {
            log.info("New molecule will be registered: " + e.getMessage());
        }

        // A new molecule comes back unpersisted and empty; convertToCRAFT gives it its structure,
        // and publishToCRAFT persists it before its component.
        if (null == pm) {
            pm = new PersistentMolecule();
        }
        return pm;
    }

    /**
     * Resolves a key by exact name and description in the registry. Failing that, it takes the
     * first registry entry whose description alone matches, in the Hashtable's iteration order.
     * Failing that too, it creates an unprotected key with the comment "Imported property",
     * persists it in the open transaction and registers it. storeProperties passes the same string
     * as name and description.
     */
    private PropertyKey findPropertyKey(String name, String description) {
        PropertyInfo pi = new PropertyInfo(name, description);
        PropertyKey pk = propertyRegistry.get(pi);
        if (null == pk) {
            //try to search by description only
            for (PropertyInfo p : propertyRegistry.keySet()) {
                if (p.getDescription().equals(description)) {
                    pk = propertyRegistry.get(p);
                    break;
                }
            }
        }
        if (null == pk) {
            pk = new PropertyKey();
            pk.setName(name);
            pk.setDescription(description);
            pk.setComment("Imported property");
            pk.setProtected(false);

            entityManager.persist(pk);

            propertyRegistry.put(pi, pk);
        }
        return pk;
    }

    /**
     * Looks up the stored key with pk's id through a new PropertyKeyJpaController. When none
     * exists, it builds an unprotected copy of pk's name, description and comment, persists it in
     * this panel's transaction, and registers it unless an equal name/description pair is already
     * mapped. The registry map is created here when it does not exist yet.
     */
    private PropertyKey findPropertyKey(PropertyKey pk) {
        PropertyKey key = (new PropertyKeyJpaController()).findPropertyKey(pk.getId());
        if (null == key) {


            key = new PropertyKey();
            key.setName(pk.getName());
            key.setDescription(pk.getDescription());
            key.setComment(pk.getComment());
            key.setProtected(false);

            entityManager.persist(key);
            PropertyInfo pi = new PropertyInfo(key.getName(), key.getDescription());
            if (null == propertyRegistry) {
                propertyRegistry = new Hashtable<PropertyInfo, PropertyKey>();
            }
            if (!propertyRegistry.containsKey(pi)) {
                propertyRegistry.put(pi, key);
            }
        }
        return key;
    }

    /**
     * With no selection getSelectedRow is -1 and the result is null; otherwise the view row is
     * converted to a model row before pathwayList is indexed.
     */
    private Pathway getSelectedPathway() {
        Pathway p = null;
        int rowIndex = jtblPathway.getSelectedRow();
        if (rowIndex > -1) {
            p = pathwayList.get(jtblPathway.convertRowIndexToModel(rowIndex));
        }
        return p;
    }

    /**
     * Finds the step at the selected row of the steps table by walking the pathway's step
     * collection up to the row's model index; for model row 2 it skips two steps and returns the
     * third. The result is null only when no pathway is selected.
     */
    private Reaction getSelectedReaction() {

        Reaction rxn = null;
        Pathway pathway = getSelectedPathway();
        if (null != pathway) {
            Collection<Reaction> steps = pathway.getSteps();
            int row = jtblReactions.getSelectedRow();
            row = jtblReactions.convertRowIndexToModel(row);
            int ridx = 0;
            Iterator<Reaction> ri = steps.iterator();
            while (ridx++ < row) {
                ri.next();
            }
            rxn = ri.next();
        }
        return rxn;
    }

    /**
     * The properties table sorts its rows, so the view row is converted to a model row before the
     * reaction's assignment list, whose order the table model follows, is indexed.
     */
    private PropertyKey getSelectedPropertyKey() {
        PropertyKey selectedProperty = null;
        Reaction reaction = getSelectedReaction();
        if (null != reaction) {
            int propIdx = jtblProperties.getSelectedRow();
            propIdx = jtblProperties.convertRowIndexToModel(propIdx);
            selectedProperty = reaction.getAssignedProperties().get(propIdx).getPropertyKey();

        }
        return selectedProperty;
    }

    /**
     * Parses the RDF record of a reaction to an IReaction
     * @param reaction the reaction holding the RDF record
     * @param record the RDF record to parse
     * @return an IReaction or null on parse error
     */
    private IReaction parseReaction(Reaction reaction, String record) {
        org.openscience.cdk.interfaces.IChemObjectBuilder builder = DefaultChemObjectBuilder.getInstance();
        IReaction rxn = null;

        try {
            StringReader sr = new StringReader(record);
            CraftRDFReader cr = new CraftRDFReader(sr);
            // The reader fills this set; only the first reaction of the record is kept. Any
            // failure, in the reader or in taking that reaction, lands in the catch and gives
            // null.
            IReactionSet rxnSet = builder.newInstance(IReactionSet.class);

            rxnSet = (IReactionSet) cr.read(rxnSet);
            rxn = rxnSet.getReaction(0);
        } catch (Exception ex) {
            log.error("Cannot parse RDF record for reaction " + reaction.getId(), ex);
        }
        return rxn;
    }

    /**
     * Writes one step into the PersistentReaction tables. It parses the restored record, refills a
     * new or an already linked PersistentReaction with components, and derives the name,
     * literature reference and comment from the step's property values. Nothing is committed here;
     * ReactionPublisher saves after each call.
     */
    private void publishToCRAFT(Reaction reaction) {
        // The stored record lost its data fields, so the catalyst and solvent values are put back
        // to come out of the parse as agents.
        IReaction rxn = parseReaction(reaction, SelectedReactionBean.restoreReaction(reaction));

        PersistentReaction craftRxn = null;
        PersistentLiteratureReference craftRef = null;
        //if there is a reference, first check if there already is a matching record


        if (null == reaction.getCraftReaction()) {
            craftRxn = new PersistentReaction();
        } else {
            // An already published step's counterpart is loaded by id, so its components and
            // references are replaced or reused rather than duplicated by a second
            // PersistentReaction.
            craftRxn = entityManager.find(PersistentReaction.class, reaction.getCraftReaction().getId());
        }


        // convertToCRAFT removes the old components and builds new ones for every reactant, agent
        // and product fragment of the parsed reaction.
        convertToCRAFT(craftRxn, rxn);

        //store components
        for (PersistentReactionComponent craftComponent : craftRxn.getReactionComponents()) {
            // Each molecule is persisted before its component. A molecule shared by several
            // components, or one found by hash, is already managed, and persisting it again has no
            // effect.
            entityManager.persist(craftComponent.getMolecule());
            entityManager.persist(craftComponent);
        }

        //get name from registry id
        StringBuilder sb = new StringBuilder("");
        // The name joins the non-empty registry values first and then the non-empty reaction
        // names, each followed by ", "; for a registry value "R1" and the name "Aldol" the builder
        // holds "R1, Aldol, ".
        List<? extends AnyValue<?>> propertyValues = reaction.getPropertyValues(Configuration.MDL_REGISTRY);
        if (null != propertyValues) {
            for (AnyValue value : propertyValues) {
                if (!value.getContent().toString().isEmpty()) {
                    sb.append(value.getContent()).append(", ");
                }
            }
        }
        propertyValues = reaction.getPropertyValues(Configuration.RXN_NAME);
        if (null != propertyValues) {
            for (AnyValue nameValue : propertyValues) {
                if (!nameValue.getContent().toString().isEmpty()) {
                    sb.append(nameValue.getContent()).append(", ");
                }
            }
        }
        String s = sb.toString();
        // Deleting the character at length - 2 removes the final comma, so "R1, Aldol, " becomes
        // "R1, Aldol " with its trailing space kept. When no value was appended, the counterpart
        // keeps its previous name.
        if (s.endsWith(", ")) {
            s = sb.deleteCharAt(sb.length() - 2).toString();
        }
        if (!s.isEmpty()) {
            craftRxn.setName(s);
        }

        //build the reference from all sdfile fields with name reference
        sb.setLength(0);
        // Reference values are joined with single spaces and trimmed. A step with no reference
        // values skips this whole block, so the counterpart's existing references stay untouched.
        propertyValues = reaction.getPropertyValues(Configuration.RXN_REFERENCE);
        if (null != propertyValues) {
            for (AnyValue value : propertyValues) {
                if (!value.getContent().toString().isEmpty()) {
                    sb.append(value.getContent()).append(" ");
                }
            }
            //find a matching reference entry or create one

            String craftReference = sb.toString().trim();
            Collection<PersistentLiteratureReference> references = craftRxn.getLitReferences();
            if (null == references) {
                references = new ArrayList<PersistentLiteratureReference>();
                craftRxn.setLitReferences(references);

            }

            //search for and update or use this ref
            if (!references.isEmpty()) {
                // A stored reference with exactly the same text is reused, so publishing again
                // updates that entry instead of adding a second one.
                for (PersistentLiteratureReference plr : references) {
                    if (craftReference.equals(plr.getReference())) {
                        craftRef = plr;
                        break;
                    }
                }
            }

            if (null == craftRef) {
                craftRef = new PersistentLiteratureReference();
            } else {
                references.remove(craftRef);
            }

            //this part carries on after the null==craftRef test to
            //introduce existing entries into the datamanager
            references.add(craftRef);

            craftRef.setReference(craftReference);

            sb.setLength(0);
            // URL values, empty ones included, are joined with spaces. The trimmed text is set
            // only when something was appended; otherwise the reference keeps its old URL.
            propertyValues = reaction.getPropertyValues(Configuration.RXN_URL);
            if (null != propertyValues) {
                for (AnyValue value : propertyValues) {
                    sb.append(value.getContent()).append(" ");
                }
                if (sb.length() > 0) {
                    craftRef.setUrl(sb.toString().trim());
                }
            }
            // The reference is persisted whether it is new or reused; for a managed one this has
            // no effect.
            entityManager.persist(craftRef);
            craftRxn.setLitReferences(references);
        }

        //build the comment field
        sb.setLength(0);
        // The comment joins the non-empty MDL_COMMENT values and then every RXN_COMMENT value,
        // empty ones included, with the same ", " trimming as the name. When nothing was appended,
        // the old comment stays.
        propertyValues = reaction.getPropertyValues(Configuration.MDL_COMMENT);
        if (null != propertyValues) {
            for (AnyValue value : propertyValues) {
                if (!value.getContent().toString().isEmpty()) {
                    sb.append(value.getContent()).append(", ");
                }
            }
        }
        propertyValues = reaction.getPropertyValues(Configuration.RXN_COMMENT);
        if (null != propertyValues) {
            for (AnyValue comment : propertyValues) {
                sb.append(comment.getContent()).append(", ");
            }
        }
        s = sb.toString();
        if (s.endsWith(", ")) {
            s = sb.deleteCharAt(sb.length() - 2).toString();
        }
        if (!s.isEmpty()) {
            craftRxn.setComment(s);
        }

        // The step now links to its counterpart; the steps table's third column shows whether this
        // link is set.
        reaction.setCraftReaction(craftRxn);

        entityManager.persist(craftRxn);
        entityManager.persist(reaction);
    }

    /**
     * After a Yes, a separate thread deletes the published counterpart of every step in the
     * selected pathways, clears each link and commits. Steps without a counterpart are skipped,
     * and the count in the success message covers only the steps revoked.
     */
    protected void revokePathways() {

        final int[] selected = jtblPathway.getSelectedRows();
        if (selected.length > 0) {
            int response = JOptionPane.showConfirmDialog(this, "Revoking selected pathways will remove all\n"
                    + "their reactions from CRAFT database only!\n"
                    + "Are you sure?",
                    "Revoke pathway", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // JOptionPane.OK_OPTION and YES_OPTION are both 0, so a Yes answer passes this test.
            if (response == JOptionPane.OK_OPTION) {

                // The work runs on its own thread so the event that started it returns at once;
                // the selected rows were copied into the final array beforehand.
                Thread thread = new Thread() {

                    @Override
                    public void run() {
                        MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        MainWindow.getInstance().startProgressIndicator();
                        List<Reaction> deletables = new ArrayList<Reaction>();
                        for (int i = 0; i < selected.length; i++) {
                            Pathway pathway = pathwayList.get(jtblPathway.convertRowIndexToModel(selected[i]));
                            Collection<Reaction> reactions = pathway.getSteps();
                            for (Reaction reaction : reactions) {
                                if(null!=reaction.getCraftReaction())deletables.add(reaction);
                            }
                        }
                        for (Reaction reaction : deletables) {
                            // The counterpart's components, references and the counterpart itself
                            // are removed, and only then is the step's link cleared, so the step
                            // no longer points at a removed entity.
                            deleteCraftReaction(reaction.getCraftReaction());
                            reaction.setCraftReaction(null);
                            entityManager.persist(reaction);
                            setDirty(true);
                        }
                        setDirty(true);

                        // If saveChanges throws, the finally block still restores the selection,
                        // the cursor and the progress indicator, and the success message is
                        // skipped.
                        try {
                            saveChanges();
                            JOptionPane.showMessageDialog(MainWindow.getInstance(), "Successfully revoked " + deletables.size() + " reaction(s).");
                        } finally {
                            // Clearing and reselecting the same pathway row makes the bound steps
                            // table reload, so its third column shows the cleared links.
                            int pathwayIdx = jtblPathway.getSelectedRow();
                            jtblPathway.clearSelection();
                            if (jtblPathway.getRowCount() > 0 && pathwayIdx > -1) {
                                jtblPathway.setRowSelectionInterval(pathwayIdx, pathwayIdx);
                                jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pathwayIdx, 0, true));
                            }
                            MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                            MainWindow.getInstance().stopProgressIndicator();
                        }

                    }
                };
                thread.start();
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No pathway is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Works like revokePathways but on the selected steps of the selected pathway. Only steps that
     * link to a published counterpart are collected; if none do, the "No reaction is selected"
     * message appears even when rows are selected.
     */
    protected void revokeReactions() {

        Pathway pathway = getSelectedPathway();
        if (null != pathway) {
            Collection<Reaction> steps = pathway.getSteps();
            int[] selected = jtblReactions.getSelectedRows();
            final ArrayList<Reaction> toRevoke = new ArrayList<Reaction>();
            int mIdx = -1;
            // Each selected view row is mapped to its model index, and the step is found by
            // walking the step collection that far.
            for (int i : selected) {
                mIdx = jtblReactions.convertRowIndexToModel(i);
                int ridx = 0;
                Iterator<Reaction> ri = steps.iterator();
                while (ridx++ < mIdx) {
                    ri.next();
                }
                Reaction reaction = ri.next();

                //do we have a craft reaction in the container ?
                if (null != reaction.getCraftReaction()) {
                    toRevoke.add(reaction);
                }

            }

            // mIdx ends as the model index of the highest selected row. The thread uses it
            // directly as a view row, which matches because no sorter is set on the steps table.
            final int lastSelectedRxn = mIdx;
            //reuse selection row index for updates after revoke
            if (!toRevoke.isEmpty()) {
                int response = JOptionPane.showConfirmDialog(this, "Revoking selected reactions will remove\n"
                        + "these from CRAFT knowledge basebase only!\n"
                        + "Are you sure?",
                        "Revoke reactions", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (response == JOptionPane.OK_OPTION) {

                    Thread thread = new Thread() {

                        @Override
                        public void run() {
                            MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            MainWindow.getInstance().startProgressIndicator();
                            for (Reaction reaction : toRevoke) {
                                deleteCraftReaction(reaction.getCraftReaction());
                                reaction.setCraftReaction(null);
                                setDirty(true);
                            }
                            setDirty(true);
                            try {
                                saveChanges();
                                JOptionPane.showMessageDialog(MainWindow.getInstance(), "Successfully revoked " + toRevoke.size() + " reaction(s).");
                            } finally {
                                int pathwayIdx = jtblPathway.getSelectedRow();
                                jtblPathway.clearSelection();
                                if (jtblPathway.getRowCount() > 0 && pathwayIdx > -1) {
                                    jtblPathway.setRowSelectionInterval(pathwayIdx, pathwayIdx);
                                    jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pathwayIdx, 0, true));
                                }
                                // The bounds check keeps the reselection inside the reloaded steps
                                // table, whose row count may differ from the one the index came
                                // from.
                                if (lastSelectedRxn > -1 && jtblReactions.getRowCount() > 0 && lastSelectedRxn < jtblReactions.getRowCount()) {
                                    jtblReactions.setRowSelectionInterval(lastSelectedRxn, lastSelectedRxn);
                                    jtblReactions.scrollRectToVisible(jtblReactions.getCellRect(lastSelectedRxn, 0, true));
                                }
                                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                                MainWindow.getInstance().stopProgressIndicator();
                            }

                        }
                    };

                    thread.start();
                }
            } else {
                JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
            }
        } else {
            JOptionPane.showMessageDialog(MainWindow.getInstance(), "No reaction is selected", MainWindow.APP_TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Reselects the current pathway and step after a property change so the bound tables reload,
     * then selects the reaction's last assignment. Clearing all three selections first makes each
     * binding see a new selected element. For a reaction with 3 assignments the model index is 2,
     * converted to its view row because the properties table sorts; with no assignments the index
     * is clamped to 0 and the row count check skips the selection.
     */
    private void refreshReactionsView(Reaction reaction) {

        int propertyIndex = reaction.getAssignedProperties().size() - 1;
        if (propertyIndex < 0) {
            propertyIndex = 0;
        }
        int pathwayIndex = jtblPathway.getSelectedRow();
        int reactionIndex = jtblReactions.getSelectedRow();
        jtblProperties.clearSelection();
        jtblReactions.clearSelection();
        jtblPathway.clearSelection();
        if (jtblPathway.getRowCount() > 0 && pathwayIndex > -1) {
            jtblPathway.setRowSelectionInterval(pathwayIndex, pathwayIndex);
            jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pathwayIndex, 0, true));
        }
        if (jtblReactions.getRowCount() > 0 && reactionIndex > -1) {
            jtblReactions.setRowSelectionInterval(reactionIndex, reactionIndex);
            jtblReactions.scrollRectToVisible(jtblReactions.getCellRect(reactionIndex, 0, true));
        }
        if (jtblProperties.getRowCount() > 0 && propertyIndex > -1) {
            // The index is a model index; the sorter gives its view row.
            propertyIndex = jtblProperties.convertRowIndexToView(propertyIndex);
            jtblProperties.setRowSelectionInterval(propertyIndex, propertyIndex);
            jtblProperties.scrollRectToVisible(jtblProperties.getCellRect(propertyIndex, 0, true));
        }


    }

    /**
     * Does the same reload as refreshReactionsView one level deeper. The pathway, step and
     * property rows are reselected at their old view rows, and the property's last value is
     * selected: after a fifth value is added, row 4. The values table has no sorter, so the model
     * index serves as the view row.
     */
    private void refreshValuesView(Reaction reaction, PropertyKey property) {

        int valueIndex = reaction.getPropertyValues(property).size() - 1;
        int propertyIndex = jtblProperties.getSelectedRow();
        int pathwayIndex = jtblPathway.getSelectedRow();
        int reactionIndex = jtblReactions.getSelectedRow();

        jtblValues.clearSelection();
        jtblProperties.clearSelection();
        jtblReactions.clearSelection();
        jtblPathway.clearSelection();
        if (jtblPathway.getRowCount() > 0 && pathwayIndex > -1) {
            jtblPathway.setRowSelectionInterval(pathwayIndex, pathwayIndex);
            jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pathwayIndex, 0, true));
        }
        if (jtblReactions.getRowCount() > 0 && reactionIndex > -1) {
            jtblReactions.setRowSelectionInterval(reactionIndex, reactionIndex);
            jtblReactions.scrollRectToVisible(jtblReactions.getCellRect(reactionIndex, 0, true));
        }
        if (jtblProperties.getRowCount() > 0 && propertyIndex > -1) {
            jtblProperties.setRowSelectionInterval(propertyIndex, propertyIndex);
            jtblProperties.scrollRectToVisible(jtblProperties.getCellRect(propertyIndex, 0, true));
        }

        if (jtblValues.getRowCount() > 0 && valueIndex > -1) {
            jtblValues.setRowSelectionInterval(valueIndex, valueIndex);
            jtblValues.scrollRectToVisible(jtblValues.getCellRect(valueIndex, 0, true));
        }

    }

    /**
     * Cuts the record just before its first "$DTYPE", dropping that field, everything after it and
     * the one character in front of it, normally the line break. A record containing no "$DTYPE"
     * comes back unchanged. For "...M  END\n$DTYPE NAME..." the result ends at "M  END".
     */
    private String stripRDFProps(String rdf) {
        String prepared = null;

        //is there rdf fields ?
        int rdfField = rdf.indexOf("$DTYPE");
        if (rdfField > -1) {
            prepared = rdf.substring(0, rdfField - 1);
        } else {
            prepared = rdf;
        }

        return prepared;
    }

    /**
     * Turns every property of the parsed reaction into a stored value on pReaction. Each value is
     * appended through addPropertyValue; only the values of the header lines, MDL_REGISTRY and
     * MDL_COMMENT, which every parse of the record yields again, replace the ones stored before.
     */
    private void storeProperties(IReaction rxn, Reaction pReaction) {

        //store the properties
        Map properties = rxn.getProperties();
        // Each entry of the parsed reaction's property map is handled on its own, in the map's
        // iteration order.
        for (Object key : properties.keySet()) {

            // The geometry flag and the Title and Comment keys are not stored as properties.
            if (key.equals(Configuration.HAS_2D_COORDINATES) || key.equals("Title") || key.equals("Comment")) {
                continue;
            }

            Object field = properties.get(key);
            // The key's string form serves as both name and description; a key not yet in the
            // registry is created and persisted on the spot.
            PropertyKey pk = findPropertyKey(key.toString(), key.toString());
            List<? extends AnyValue<?>> old = key.equals(Configuration.MDL_REGISTRY) || key.equals(Configuration.MDL_COMMENT) ? pReaction.getPropertyValues(pk) : null;
            if (null != old) {
                for (AnyValue<?> value : old) {
                    // Each old value is deleted from the database, and then the returned list is
                    // emptied, so the new values are added in place of the old ones rather than
                    // beside them.
                    entityManager.remove(value);
                }
                old.clear();
            }
            // A field that the record holds more than once brings a list of its values.
            for (Object val : field instanceof List ? (List<?>) field : Collections.singletonList(field)) {
            if (val instanceof MoleculeValue) {
                MoleculeValue mv = (MoleculeValue) val;
                // A molecule value is persisted as the reader produced it; the number parsing
                // below applies only to other values.
                entityManager.persist(mv);
                addPropertyValue(pReaction, pk, mv);
            } else {
                //try for a number
                try {
                    // Values are typed by trying parsers in turn. "42" becomes the Integer 42.
                    // "4.2" and "1e3" fail as Integer and become the Doubles 4.2 and 1000.0. "4,2"
                    // or "abc" end up as text. Double.valueOf also accepts "NaN" and "Infinity". The
                    // reader sets no null values, so val.toString() always has an object to work
                    // on.
                    Integer number = Integer.valueOf(val.toString());
                    NumericValue nval = new NumericValue();
                    nval.setContent(number);
                    entityManager.persist(nval);
                    addPropertyValue(pReaction, pk, nval);
                } catch (NumberFormatException e2) {
                    try {
                        Double number = Double.valueOf(val.toString());
                        NumericValue nval = new NumericValue();
                        nval.setContent(number);
                        entityManager.persist(nval);
                        addPropertyValue(pReaction, pk, nval);
                    } catch (NumberFormatException e){
                        //cannot parse this as a number, so it has to be text
                        TextValue tval = new TextValue();
                        tval.setContent(val.toString());
                        entityManager.persist(tval);
                        addPropertyValue(pReaction, pk, tval);
                    }
                }
            }
            }
        }
    }

    /**
     * Parses the record, stores its properties as values, optionally replaces it with one carrying
     * generated 2D coordinates, and finally strips the data fields from the stored record.
     * Geometry is generated only when generate is true and the parsed reaction holds
     * 2D_GEOMETRY_DEFINED as a Boolean false; a String "false" or a missing property does not
     * match. A record that does not parse is stored as it is, data fields included.
     */
    private void storeReaction(Reaction pReaction, boolean generate) {

        //parse again in case the rxn has been changed
        IReaction rxn = parseReaction(pReaction, pReaction.getRxnRecord());
        if (null == rxn) {
            entityManager.persist(pReaction);
            return;
        }
        // The properties come from the record as read: a generated record holds no data fields.
        storeProperties(rxn, pReaction);

        //generate geometry?
        if (generate && Boolean.FALSE.equals(rxn.getProperty(Configuration.HAS_2D_COORDINATES))) {
            // The generator's getRXRecord result replaces the stored record, so the rest of the
            // method works on the generated text.
            ReactionGeometryGenerator rgg = new ReactionGeometryGenerator();
            String rxfile = rgg.getRXRecord(rxn);

            pReaction.setRxnRecord(rxfile);
        }

        // Stripping applies to whichever record is now stored, generated or original, and the step
        // is persisted with it.
        pReaction.setRxnRecord(stripRDFProps(pReaction.getRxnRecord()));
        entityManager.persist(pReaction);
    }

    /**
     * Deletes a published reaction: first its components, then its literature references, then the
     * reaction itself. A null argument does nothing. Molecules are left in place here; the orphan
     * sweep after each save removes those no component still uses.
     */
    private void deleteCraftReaction(PersistentReaction craftReaction) {
        if (null != craftReaction) {
            //delete all components
            for (PersistentReactionComponent prc : craftReaction.getReactionComponents()) {
                entityManager.remove(prc);
            }

            //delete all references
            Collection<PersistentLiteratureReference> craftLitReferences = craftReaction.getLitReferences();
            if (null != craftLitReferences && !craftLitReferences.isEmpty()) {
                for (PersistentLiteratureReference plr : craftLitReferences) {
                    entityManager.remove(plr);
                    setDirty(true);
                }
            }

            //finally delete the reaction
            entityManager.remove(craftReaction);
            setDirty(true);
        }
    }

    /**
     * Converts a parsed IReaction to the CRAFT database format
     * @param craftReaction the reaction to post
     * @param rxn the parsed reaction
     */
    private void convertToCRAFT(PersistentReaction craftReaction, IReaction rxn) {

        // One named query by hash serves every molecule lookup in this call.
        final javax.persistence.Query persistedMolQuery = entityManager.createNamedQuery(PersistentMolecule.LOAD_BY_HASH);
        Collection<PersistentReactionComponent> components = craftReaction.getReactionComponents();
        //remove the existing components

        for (PersistentReactionComponent component : components) {
            // The old components are removed from the database before a new, empty list replaces
            // them on the reaction.
            entityManager.remove(component);
        }

        //now add molecules with respect to the record already present
        Hashtable<String, PersistentMolecule> molecules = new Hashtable<String, PersistentMolecule>();
        // The local table maps hash to the molecule already used in this call, so a structure that
        // appears several times, for example as both reactant and product, gets one shared
        // PersistentMolecule.
        craftReaction.setReactionComponents(new ArrayList<PersistentReactionComponent>());
        //insert the molecules
        for (Iterator i = rxn.getReactants().atomContainers().iterator(); i.hasNext();) {
            IAtomContainer rMolecule = (IAtomContainer) i.next();
            // A container can hold disconnected fragments; partitionIntoMolecules splits it into
            // connected parts, and each part becomes its own component.
            IAtomContainerSet m = ConnectivityChecker.partitionIntoMolecules(rMolecule);

            for (Iterator j = m.atomContainers().iterator(); j.hasNext();) {
                IAtomContainer molecule = (IAtomContainer) j.next();
                String hash = calcHashCode(molecule);
                // calcHashCode returns an empty string when the hash cannot be computed; such a
                // fragment gets no component.
                if (null == hash || "".equals(hash)) continue;

                PersistentReactionComponent component = new PersistentReactionComponent();
                PersistentMolecule craftMol = molecules.get(hash);
                if (null == craftMol) {
                    craftMol = findMolecule(persistedMolQuery, hash);
                }
                molecules.put(hash, craftMol);

                IAtomContainer stripped = CraftCommons.getInstance().stripAllProperties(molecule, rxn.getReactants());
                // The partition set m is removed from the stripped fragment's listeners, so later
                // changes to the stored structure no longer reach m.
                stripped.removeListener((IChemObjectListener) m);

                // The stored structure is overwritten with this fragment, so a molecule found by
                // hash takes the structure of the latest publication.
                craftMol.setMolecule(stripped);
                component.setMolecule(craftMol);
                //link parent to child
                craftMol.addReactionComponent(component);
                component.setComponentRole(ReactionComponentRole.REACTANT);
                // The coefficient is the multiplier that the partition set holds for this
                // fragment. Reactants and products set one; agents below do not.
                component.setCoefficient(m.getMultiplier(stripped));
                component.setReaction(craftReaction);
                craftReaction.addReactionComponent(component);

            }


        }
        for (Iterator i = rxn.getAgents().atomContainers().iterator(); i.hasNext();) {
            IAtomContainer rMolecule = (IAtomContainer) i.next();
            IAtomContainerSet m = ConnectivityChecker.partitionIntoMolecules(rMolecule);

            for (Iterator j = m.atomContainers().iterator(); j.hasNext();) {
                IAtomContainer molecule = (IAtomContainer) j.next();
                String hash = calcHashCode(molecule);
                if (null == hash || "".equals(hash)) continue;

                PersistentReactionComponent component = new PersistentReactionComponent();
                PersistentMolecule craftMol = molecules.get(hash);
                if (null == craftMol) {
                    craftMol = findMolecule(persistedMolQuery, hash);
                }
                molecules.put(hash, craftMol);

                IAtomContainer stripped = CraftCommons.getInstance().stripAllProperties(molecule, rxn.getAgents());
                stripped.removeListener((IChemObjectListener) m);

                craftMol.setMolecule(stripped);
                component.setMolecule(craftMol);

                //link parent to child
                craftMol.addReactionComponent(component);
                // Agents get the AGENT role and no coefficient.
                component.setComponentRole(ReactionComponentRole.AGENT);
                component.setReaction(craftReaction);
                craftReaction.addReactionComponent(component);
            }

        }
        for (Iterator i = rxn.getProducts().atomContainers().iterator(); i.hasNext();) {
            IAtomContainer rMolecule = (IAtomContainer) i.next();
            IAtomContainerSet m = ConnectivityChecker.partitionIntoMolecules(rMolecule);

            for (Iterator j = m.atomContainers().iterator(); j.hasNext();) {
                IAtomContainer molecule = (IAtomContainer) j.next();
                String hash = calcHashCode(molecule);
                if (null == hash || "".equals(hash)) continue;

                PersistentReactionComponent component = new PersistentReactionComponent();
                PersistentMolecule craftMol = molecules.get(hash);
                if (null == craftMol) {
                    craftMol = findMolecule(persistedMolQuery, hash);
                }
                molecules.put(hash, craftMol);

                IAtomContainer stripped = CraftCommons.getInstance().stripAllProperties(molecule, rxn.getProducts());
                stripped.removeListener((IChemObjectListener) m);

                craftMol.setMolecule(stripped);
                component.setMolecule(craftMol);
                //link parent to child
                craftMol.addReactionComponent(component);
                component.setComponentRole(ReactionComponentRole.PRODUCT);
                component.setCoefficient(m.getMultiplier(stripped));
                component.setReaction(craftReaction);
                craftReaction.addReactionComponent(component);
            }
        }
    }

    /**
     * Computes a HashCode for a given molecule
     * @param molecule the molecule to calculate a hash code for
     * @return the hash code as a string or an empty string on error
     */
    private final String calcHashCode(IAtomContainer molecule) {
        String hash = "";
        try {
            hash = HashCode.calculateForMolecule(molecule, true);
        } catch (Exception ex) {
            log.error("Could not compute molecule hash code", ex);
        }
        return hash;
    }

    /**
     * Shows a file selection dialog for reaction files
     * @return a selected reaction file or null if selection canceled
     */
    private File selectReactionFile() {
        File value = null;
        // The chooser is built once and kept, so later imports reopen it in the directory that was
        // last used.
        if (importFileChooser == null) {
            importFileChooser = new JFileChooser();
            // Only the RXN filter (.rxn) and the RD filter (.rd, .rdf) are offered, because the
            // accept-all filter is switched off.
            importFileChooser.setAcceptAllFileFilterUsed(false);
            importFileChooser.addChoosableFileFilter(new FileNameExtensionFilter("MDL RXN files", "rxn"));
            importFileChooser.addChoosableFileFilter(new FileNameExtensionFilter("MDL RD files", "rd", "rdf"));
            importFileChooser.setDialogTitle("Choose a file to import");
            // Directories can be chosen but fail the isFile test below, giving null just like a
            // cancel.
            importFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            importFileChooser.setMultiSelectionEnabled(false);
        }
        int returnVal = importFileChooser.showOpenDialog(MainWindow.getInstance());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File importFile = importFileChooser.getSelectedFile();
            if (importFile.canRead() && importFile.isFile()) {
                value = importFile;
            }
        }
        return value;
    }

    /**
     * True when any assignment whose key description contains CATALYST or SOLVENT, for example
     * "SOLVENT_NAME", holds at least one MoleculeValue. The break only leaves the inner loop; the
     * outer loop goes on, but the result cannot turn false again.
     */
    private boolean hasAgents(Reaction reaction) {
        boolean agents = false;
        List<PropertyAssignment> propertyAssignments = reaction.getAssignedProperties();
        if (null != propertyAssignments && !propertyAssignments.isEmpty()) {
            for (PropertyAssignment pa : propertyAssignments) {
                String property = pa.getPropertyKey().getDescription();
                if (property.contains("CATALYST") || property.contains("SOLVENT")) {
                    List<AnyValue<?>> values = pa.getValues();
                    for (AnyValue va : values) {
                        if (va instanceof MoleculeValue) {
                            agents = true;
                            break;
                        }
                    }
                }
            }
        }
        return agents;
    }

    /**
     * Init
     */
    private void initComponents() {
        // A new binding group on each call; reset depends on this to get bindings for the new
        // widgets.
        bindingGroup = new BindingGroup();

        //get an entity manager
        entityManager = java.beans.Beans.isDesignTime() ? null : DatabaseLoginDialog.initEntityManager("METIS");
        // Design mode gets no manager or query and an empty list, so the form can be drawn without
        // a database.
        queryPathway = java.beans.Beans.isDesignTime() ? null : entityManager.createQuery("SELECT P FROM Pathway P");
        // Wrapping the query result in an observable list lets the pathway table binding see rows
        // that code adds or removes.
        pathwayList = java.beans.Beans.isDesignTime() ? Collections.<Pathway>emptyList() : ObservableCollections.observableList(queryPathway.getResultList());
        reactionDepictionBean = new SelectedReactionBean();
        selectedValueBean = new SelectedValueBean();
        jpmAddValuePopup = new javax.swing.JPopupMenu();
        jmiAddTextValue = new javax.swing.JMenuItem();
        jmiAddNumericValue = new javax.swing.JMenuItem();
        pathwayScrollPane = new javax.swing.JScrollPane();
        jtblPathway = new javax.swing.JTable();
        jbtnNewPathway = new javax.swing.JButton();
        jbtnDeletePathway = new javax.swing.JButton();
        jlblName = new javax.swing.JLabel();
        jtfName = new javax.swing.JTextField();
        jlblRxnCount = new javax.swing.JLabel();
        jlblRxnCountNumber = new javax.swing.JLabel();
        jlblReference = new javax.swing.JLabel();
        jspReference = new javax.swing.JScrollPane();
        jtpReference = new javax.swing.JTextPane();
        jlblComments = new javax.swing.JLabel();
        jspComments = new javax.swing.JScrollPane();
        jtpComments = new javax.swing.JTextPane();
        jlblReactions = new javax.swing.JLabel();
        jbtnNewReaction = new javax.swing.JButton();
        jbtnDeleteReaction = new javax.swing.JButton();
        jbtnEditReaction = new javax.swing.JButton();
        jbtnReload = new javax.swing.JButton();
        jbtnSaveChanges = new javax.swing.JButton();
        splitPane = new javax.swing.JSplitPane();
        jtpReactionView = new javax.swing.JTabbedPane();
        jpReactionPane = new javax.swing.JPanel();
        jspReaction2D = new javax.swing.JScrollPane();
        jpReaction2D = new javax.swing.JPanel();
        jlblReaction2D = new javax.swing.JLabel();
        zoomToolBar = new javax.swing.JToolBar();
        jbtnZoomIn = new javax.swing.JButton();
        jbtnZoom1x1 = new javax.swing.JButton();
        jbtnZoomOut = new javax.swing.JButton();
        jpReactionProperties = new javax.swing.JPanel();
        jbtnAddProperty = new javax.swing.JButton();
        jbtnDeleteProperties = new javax.swing.JButton();
        spPropertyView = new javax.swing.JSplitPane();
        jspProperties = new javax.swing.JScrollPane();
        jtblProperties = new javax.swing.JTable();
        jspValues = new javax.swing.JScrollPane();
        jtblValues = new javax.swing.JTable();
        jbtnAddValue = new javax.swing.JButton();
        jbtnEditValue = new javax.swing.JButton();
        jbtnDeleteValue = new javax.swing.JButton();
        pathwayStepsScrollPane = new javax.swing.JScrollPane();
        jtblReactions = new javax.swing.JTable();

        // A single listener instance receives every button, menu item, resize and click event and
        // dispatches each by its source.
        FormListener formListener = new FormListener();

        // The selected step reaches the depiction bean only after a selection change has settled,
        // because the _IGNORE_ADJUSTING form of the property skips intermediate selection events.
        org.jdesktop.beansbinding.AutoBinding autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblReactions, org.jdesktop.beansbinding.ELProperty.create("${selectedElement_IGNORE_ADJUSTING}"), reactionDepictionBean, org.jdesktop.beansbinding.BeanProperty.create("reaction"));
        bindingGroup.addBinding(autoBinding);

        // The selected entry of the values table goes to selectedValueBean.
        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblValues, org.jdesktop.beansbinding.ELProperty.create("${selectedElement}"), selectedValueBean, org.jdesktop.beansbinding.BeanProperty.create("value"));
        bindingGroup.addBinding(autoBinding);

        jmiAddTextValue.setText("Text data");
        jmiAddTextValue.addActionListener(formListener);
        jpmAddValuePopup.add(jmiAddTextValue);

        jmiAddNumericValue.setText("Numeric data");
        jmiAddNumericValue.addActionListener(formListener);
        jpmAddValuePopup.add(jmiAddNumericValue);

        // Read-write table binding: each pathway in pathwayList shows its name, reference and
        // comments, which can be edited in place.
        org.jdesktop.swingbinding.JTableBinding jTableBinding = org.jdesktop.swingbinding.SwingBindings.createJTableBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, pathwayList, jtblPathway);
        org.jdesktop.swingbinding.JTableBinding.ColumnBinding columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${name}"));
        columnBinding.setColumnName("Pathway name");
        columnBinding.setColumnClass(String.class);
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${reference}"));
        columnBinding.setColumnName("Reference");
        columnBinding.setColumnClass(String.class);
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${comments}"));
        columnBinding.setColumnName("Comments");
        columnBinding.setColumnClass(String.class);
        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();
        pathwayScrollPane.setViewportView(jtblPathway);

        jbtnNewPathway.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/add.png"))); // NOI18N
        jbtnNewPathway.setText("New pathway");
        jbtnNewPathway.addActionListener(formListener);

        jbtnDeletePathway.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/delete.png"))); // NOI18N
        jbtnDeletePathway.setText("Delete pathway");

        // Delete pathway is enabled only while a pathway row is selected; the same
        // ${selectedElement != null} test gates the other buttons and edit fields below.
        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnDeletePathway, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnDeletePathway.addActionListener(formListener);

        jlblName.setText("Pathway name");

        // The name, reference and comments fields are bound read-write to the selected pathway.
        // With none selected, or the value unreadable, the field receives null, and setText(null)
        // leaves it empty.
        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement.name}"), jtfName, org.jdesktop.beansbinding.BeanProperty.create("text"));
        autoBinding.setSourceNullValue(null);
        autoBinding.setSourceUnreadableValue(null);
        bindingGroup.addBinding(autoBinding);

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jtfName, org.jdesktop.beansbinding.BeanProperty.create("editable"));
        bindingGroup.addBinding(autoBinding);

        jlblRxnCount.setText("Reactions:");

        jlblRxnCountNumber.setFont(new java.awt.Font("Tahoma", 1, 11));

        // The step count label reads the selected pathway's size property and shows a single blank
        // when no pathway is selected.
        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement.size}"), jlblRxnCountNumber, org.jdesktop.beansbinding.BeanProperty.create("text"));
        autoBinding.setSourceNullValue(" ");
        autoBinding.setSourceUnreadableValue(" ");
        bindingGroup.addBinding(autoBinding);

        jlblReference.setText("Reference(s)");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement.reference}"), jtpReference, org.jdesktop.beansbinding.BeanProperty.create("text"));
        autoBinding.setSourceNullValue(null);
        autoBinding.setSourceUnreadableValue(null);
        bindingGroup.addBinding(autoBinding);

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jtpReference, org.jdesktop.beansbinding.BeanProperty.create("editable"));
        bindingGroup.addBinding(autoBinding);

        jspReference.setViewportView(jtpReference);

        jlblComments.setText("Comment(s)");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement.comments}"), jtpComments, org.jdesktop.beansbinding.BeanProperty.create("text"));
        autoBinding.setSourceNullValue(null);
        autoBinding.setSourceUnreadableValue(null);
        bindingGroup.addBinding(autoBinding);

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jtpComments, org.jdesktop.beansbinding.BeanProperty.create("editable"));
        bindingGroup.addBinding(autoBinding);

        jspComments.setViewportView(jtpComments);

        jlblReactions.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jlblReactions.setText("Steps of the selected pathway");
        jlblReactions.setBorder(javax.swing.BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.RAISED));

        jbtnNewReaction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/add.png"))); // NOI18N
        jbtnNewReaction.setText("Add reaction");
        jbtnNewReaction.setToolTipText("<html>\nAdd new empty reaction to the<br>\ncurrently highlighted pathway");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, jtblPathway, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnNewReaction, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnNewReaction.addActionListener(formListener);

        jbtnDeleteReaction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/delete.png"))); // NOI18N
        jbtnDeleteReaction.setText("Delete reaction");
        jbtnDeleteReaction.setToolTipText("<html>\nDelete currently highlighted pathway step,<br>\nits associated reaction and all properties");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, jtblReactions, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnDeleteReaction, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnDeleteReaction.addActionListener(formListener);

        jbtnEditReaction.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/chart_line_edit.png"))); // NOI18N
        jbtnEditReaction.setText("Edit reaction");
        jbtnEditReaction.setToolTipText("<html>\nEdit the reaction associated with the<br>\ncurrently highlighted pathway step");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblReactions, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnEditReaction, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnEditReaction.addActionListener(formListener);

        jbtnReload.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/arrow_refresh.png"))); // NOI18N
        jbtnReload.setText("Reload from database");
        jbtnReload.setToolTipText("<html>\nDiscard any not saved changes and<br>\nreload all the data from the database");
        jbtnReload.addActionListener(formListener);

        jbtnSaveChanges.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/save.png"))); // NOI18N
        jbtnSaveChanges.setText("Commit all changes");
        jbtnSaveChanges.setToolTipText("<html>\nSubmit any changes made and save<br>\nthem permanently in the database");
        // Save starts disabled; setDirty turns it on once there is something to commit.
        jbtnSaveChanges.setEnabled(false);

        jbtnSaveChanges.addActionListener(formListener);

        // The steps table starts 400 pixels wide on the left, with the depiction and property tabs
        // on the right.
        splitPane.setDividerLocation(400);

        // Resizing the tabbed pane rescales the depiction to the visible area through the form
        // listener.
        jtpReactionView.addComponentListener(formListener);

        jlblReaction2D.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/metis/empty.png"))); // NOI18N
        jlblReaction2D.setToolTipText("Click to edit the reaction");
        // A click on the depiction opens the reaction editor, just like the Edit reaction button.
        jlblReaction2D.addMouseListener(formListener);

        GroupLayout jpReaction2DLayout = new GroupLayout(jpReaction2D);
        jpReaction2D.setLayout(jpReaction2DLayout);
        jpReaction2DLayout.setHorizontalGroup(
            jpReaction2DLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jlblReaction2D)
        );
        jpReaction2DLayout.setVerticalGroup(
            jpReaction2DLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jlblReaction2D)
        );

        jspReaction2D.setViewportView(jpReaction2D);

        zoomToolBar.setFloatable(false);
        zoomToolBar.setRollover(true);

        jbtnZoomIn.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/zoom_in.png"))); // NOI18N
        jbtnZoomIn.setFocusable(false);
        jbtnZoomIn.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jbtnZoomIn.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jbtnZoomIn.addActionListener(formListener);
        zoomToolBar.add(jbtnZoomIn);

        jbtnZoom1x1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/zoom_1x1.png"))); // NOI18N
        jbtnZoom1x1.setFocusable(false);
        jbtnZoom1x1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jbtnZoom1x1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jbtnZoom1x1.addActionListener(formListener);
        zoomToolBar.add(jbtnZoom1x1);

        jbtnZoomOut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/zoom_out.png"))); // NOI18N
        jbtnZoomOut.setFocusable(false);
        jbtnZoomOut.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jbtnZoomOut.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jbtnZoomOut.addActionListener(formListener);
        zoomToolBar.add(jbtnZoomOut);

        GroupLayout jpReactionPaneLayout = new GroupLayout(jpReactionPane);
        jpReactionPane.setLayout(jpReactionPaneLayout);
        jpReactionPaneLayout.setHorizontalGroup(
            jpReactionPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jspReaction2D, GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
            .addComponent(zoomToolBar, GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE)
        );
        jpReactionPaneLayout.setVerticalGroup(
            jpReactionPaneLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jpReactionPaneLayout.createSequentialGroup()
                .addComponent(jspReaction2D, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                .addGap(0, 0, 0)
                .addComponent(zoomToolBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
        );

        jtpReactionView.addTab("Reaction image", jpReactionPane);

        jbtnAddProperty.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/page_add.png"))); // NOI18N
        jbtnAddProperty.setToolTipText("Add property");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblReactions, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnAddProperty, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnAddProperty.addActionListener(formListener);

        jbtnDeleteProperties.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/page_delete.png"))); // NOI18N
        jbtnDeleteProperties.setToolTipText("Delete property");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblProperties, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnDeleteProperties, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnDeleteProperties.addActionListener(formListener);

        spPropertyView.setDividerLocation(250);

        // The properties table sorts on header clicks, so code that indexes assignments converts
        // between view and model rows.
        jtblProperties.setAutoCreateRowSorter(true);

        jtblProperties.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        // The properties table lists the assignments of the selected step; the shared empty list
        // is shown when no step is selected.
        org.jdesktop.beansbinding.ELProperty eLProperty = org.jdesktop.beansbinding.ELProperty.create("${selectedElement.assignedProperties}");
        jTableBinding = org.jdesktop.swingbinding.SwingBindings.createJTableBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblReactions, eLProperty, jtblProperties);
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${propertyKey}"));
        columnBinding.setColumnName("Property");
        columnBinding.setColumnClass(PropertyKey.class);
        jTableBinding.setSourceNullValue(emptyPropertyAssignments);
        jTableBinding.setSourceUnreadableValue(emptyPropertyAssignments);
        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();
        jspProperties.setViewportView(jtblProperties);
        jtblProperties.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        spPropertyView.setLeftComponent(jspProperties);

        // The values pane follows the selected value's editable flag and is disabled when no value
        // is selected.
        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, selectedValueBean, org.jdesktop.beansbinding.ELProperty.create("${editable}"), jspValues, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        autoBinding.setSourceNullValue(false);
        autoBinding.setSourceUnreadableValue(false);
        bindingGroup.addBinding(autoBinding);

        eLProperty = org.jdesktop.beansbinding.ELProperty.create("${selectedElement.values}");
        jTableBinding = org.jdesktop.swingbinding.SwingBindings.createJTableBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblProperties, eLProperty, jtblValues);
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${content}"));
        columnBinding.setColumnName("Values");
        jTableBinding.setSourceNullValue(emptyValuesList);
        jTableBinding.setSourceUnreadableValue(emptyValuesList);
        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();

        // The tooltip tells how to edit the selected value: the separate-window tip for editable
        // values and the molecule tip otherwise.
        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ, selectedValueBean, org.jdesktop.beansbinding.ELProperty.create("${editable ? "+anyValueTip+" : "+molValueTip+"}"), jtblValues, org.jdesktop.beansbinding.BeanProperty.create("toolTipText"));
        bindingGroup.addBinding(autoBinding);

        jspValues.setViewportView(jtblValues);
        // All values share one column, edited by an AnyValueEditor that works with the selected
        // value bean.
        jtblValues.getColumnModel().getColumn(0).setCellEditor(new AnyValueEditor(selectedValueBean));

        spPropertyView.setRightComponent(jspValues);

        jbtnAddValue.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/add.png"))); // NOI18N
        jbtnAddValue.setToolTipText("Add value");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblProperties, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnAddValue, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnAddValue.addActionListener(formListener);

        jbtnEditValue.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/edit.png"))); // NOI18N
        jbtnEditValue.setToolTipText("Edit value");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblValues, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnEditValue, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnEditValue.addActionListener(formListener);

        jbtnDeleteValue.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/talleto/craft/resources/delete.png"))); // NOI18N
        jbtnDeleteValue.setToolTipText("Delete value");

        autoBinding = org.jdesktop.beansbinding.Bindings.createAutoBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblValues, org.jdesktop.beansbinding.ELProperty.create("${selectedElement != null}"), jbtnDeleteValue, org.jdesktop.beansbinding.BeanProperty.create("enabled"));
        bindingGroup.addBinding(autoBinding);

        jbtnDeleteValue.addActionListener(formListener);

        GroupLayout jpReactionPropertiesLayout = new GroupLayout(jpReactionProperties);
        jpReactionProperties.setLayout(jpReactionPropertiesLayout);
        jpReactionPropertiesLayout.setHorizontalGroup(
            jpReactionPropertiesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jpReactionPropertiesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jpReactionPropertiesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(spPropertyView, GroupLayout.DEFAULT_SIZE, 449, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, jpReactionPropertiesLayout.createSequentialGroup()
                        .addComponent(jbtnAddProperty)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnDeleteProperties)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 186, Short.MAX_VALUE)
                        .addComponent(jbtnAddValue)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnEditValue)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnDeleteValue)))
                .addContainerGap())
        );
        jpReactionPropertiesLayout.setVerticalGroup(
            jpReactionPropertiesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jpReactionPropertiesLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(spPropertyView, GroupLayout.DEFAULT_SIZE, 138, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jpReactionPropertiesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jpReactionPropertiesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(jbtnDeleteProperties)
                        .addComponent(jbtnAddProperty))
                    .addComponent(jbtnDeleteValue)
                    .addComponent(jbtnAddValue)
                    .addComponent(jbtnEditValue))
                .addContainerGap())
        );

        jtpReactionView.addTab("Reaction properties", jpReactionProperties);

        splitPane.setRightComponent(jtpReactionView);

        // The steps table lists the steps of the selected pathway and shows an empty list when
        // none is selected.
        eLProperty = org.jdesktop.beansbinding.ELProperty.create("${selectedElement.steps}");
        jTableBinding = org.jdesktop.swingbinding.SwingBindings.createJTableBinding(org.jdesktop.beansbinding.AutoBinding.UpdateStrategy.READ_WRITE, jtblPathway, eLProperty, jtblReactions);
        // ObjectProperty.create() makes the first column show each Reaction object itself,
        // rendered through its string form, and it is read-only.
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ObjectProperty.create());
        columnBinding.setColumnName("Name");
        columnBinding.setEditable(false);
        // The precursor column holds a Reaction; addPrecursorEditor later fits this column (index
        // 1) with the combo box editor.
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${precursor}"));
        columnBinding.setColumnName("Precursor name");
        columnBinding.setColumnClass(Reaction.class);
        // The third column is derived from the step's link to its published counterpart and cannot
        // be edited.
        columnBinding = jTableBinding.addColumnBinding(org.jdesktop.beansbinding.ELProperty.create("${craftReaction!=null}"));
        columnBinding.setColumnName("In CRAFT?");
        columnBinding.setColumnClass(Boolean.class);
        columnBinding.setEditable(false);
        jTableBinding.setSourceNullValue(Collections.emptyList());
        jTableBinding.setSourceUnreadableValue(Collections.emptyList());
        bindingGroup.addBinding(jTableBinding);
        jTableBinding.bind();
        pathwayStepsScrollPane.setViewportView(jtblReactions);
        // Minimum, preferred and maximum width of 75 pixels fix the flag column at that width.
        jtblReactions.getColumnModel().getColumn(2).setMinWidth(75);
        jtblReactions.getColumnModel().getColumn(2).setPreferredWidth(75);
        jtblReactions.getColumnModel().getColumn(2).setMaxWidth(75);

        splitPane.setLeftComponent(pathwayStepsScrollPane);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jlblReference)
                        .addGap(18, 18, 18)
                        .addComponent(jspReference, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jlblComments)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jspComments, GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE))
                    .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 880, Short.MAX_VALUE)
                    .addComponent(jlblReactions, GroupLayout.DEFAULT_SIZE, 880, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jbtnNewReaction)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnDeleteReaction)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnEditReaction)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 169, Short.MAX_VALUE)
                        .addComponent(jbtnReload)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnSaveChanges))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jlblName)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jtfName, GroupLayout.DEFAULT_SIZE, 664, Short.MAX_VALUE))
                            .addComponent(pathwayScrollPane, GroupLayout.DEFAULT_SIZE, 745, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addComponent(jbtnDeletePathway)
                            .addComponent(jbtnNewPathway)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jlblRxnCount)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jlblRxnCountNumber, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGap(0, 0, 0)))))
                .addGap(10, 10, 10))
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jbtnDeletePathway, jbtnNewPathway});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jbtnDeleteReaction, jbtnEditReaction, jbtnNewReaction});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new Component[] {jbtnReload, jbtnSaveChanges});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(pathwayScrollPane, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                            .addComponent(jlblRxnCountNumber)
                            .addComponent(jlblRxnCount)
                            .addComponent(jtfName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jlblName)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jbtnNewPathway)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnDeletePathway)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jspComments, GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE)
                    .addComponent(jlblReference)
                    .addComponent(jlblComments)
                    .addComponent(jspReference, GroupLayout.DEFAULT_SIZE, 96, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jlblReactions)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jbtnEditReaction)
                    .addComponent(jbtnNewReaction)
                    .addComponent(jbtnDeleteReaction)
                    .addComponent(jbtnReload)
                    .addComponent(jbtnSaveChanges))
                .addContainerGap())
        );

        // Binding the whole group last starts the remaining bindings once every widget exists.
        bindingGroup.bind();
    }

    /**
     * After a Yes (OK_OPTION and YES_OPTION are both 0), removes the selected steps through a
     * ReactionRemover running in a progress dialog.
     */
    private void jbtnDeleteReactionActionPerformed(java.awt.event.ActionEvent evt) {
        int response = JOptionPane.showConfirmDialog(this, "Deleting the reaction will revoke and remove\n"
                + "the reaction from CRAFT and all its properties!\n"
                + "Are you sure?",
                "Delete reaction", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (response == JOptionPane.OK_OPTION) {

            ReactionRemover reactionRemover = new ReactionRemover();
            CustomProgressDialog dlgReactionRemover = new CustomProgressDialog(reactionRemover);
            dlgReactionRemover.setTitle("Removing, please wait...");
            dlgReactionRemover.setProgress(0);
            dlgReactionRemover.setVisible(true);
        }
    }

    /**
     * Appends a new empty step to the selected pathway and chains it to the current last step as
     * its precursor. The button is enabled only while a pathway is selected. For a pathway with 3
     * steps, the new step gets serial 4 and is selected at row 3.
     */
    private void jbtnNewReactionActionPerformed(java.awt.event.ActionEvent evt) {
        //add a new reaction
        int selectedRow = jtblPathway.getSelectedRow();
        Pathway pathway = pathwayList.get(jtblPathway.convertRowIndexToModel(selectedRow));
        Collection<Reaction> steps = pathway.getSteps();
        if (steps == null) {
            steps = new ArrayList<Reaction>();
            pathway.setSteps(steps);
        }

        Reaction last = null;
        if (steps.size() > 0) {
            //there are some steps, so get the prev.step as the precursor
            Iterator<Reaction> i = steps.iterator();
            // Walking the whole iterator leaves last at the final step, because the collection
            // offers no direct access to it.
            for (int idx = 0; idx < steps.size(); idx++) {
                last = i.next();
            }
        }
        Reaction newRxn = new Reaction();
        setDirty(true);

        //set the precursor of the new reaction
        if (last != null) {
            newRxn.setPrecursor(last);
        }
        newRxn.setSerial(Long.valueOf(pathway.getSteps().size() + 1));

        // The step is persisted, then linked and added; it is committed only by a later save.
        entityManager.persist(newRxn);

        newRxn.setPathway(pathway);
        steps.add(newRxn);
        // Reselecting the pathway row makes the steps table reload with the new step before that
        // step is selected.
        jtblPathway.clearSelection();
        jtblPathway.setRowSelectionInterval(selectedRow, selectedRow);
        int rxnIdx = steps.size() - 1;
        jtblReactions.setRowSelectionInterval(rxnIdx, rxnIdx);
        jtblReactions.scrollRectToVisible(jtblReactions.getCellRect(rxnIdx, 0, true));


    }

    /**
     * Discards all unsaved work after a Yes. The transaction is rolled back, reset rebuilds the
     * manager and widgets, and the pathways are read again.
     */
    private void jbtnReloadActionPerformed(java.awt.event.ActionEvent evt) {

        //rollback changes
        int response = JOptionPane.showConfirmDialog(this, "Reload all data from the database" + (isDirty() ? "\ndiscarding any not saved changes?" : "?"),
                "Reload data", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (response == JOptionPane.OK_OPTION) {
            // After this rollback the transaction is no longer active, so reset only clears and
            // closes the old manager.
            entityManager.getTransaction().rollback();
            reset();

            this.invalidate();
            this.repaint();

            // Each pathway is refreshed from the database, and then the list contents are swapped
            // in place so that the table binding sees the change.
            Collection result = queryPathway.getResultList();
            for(Object entity:result){
                entityManager.refresh(entity);
            }
            pathwayList.clear();
            pathwayList.addAll(result);
            // Freshly read data counts as unchanged, so the save button is turned off.
            setDirty(false);
            jtblPathway.clearSelection();
        }

    }

    /**
     * After a Yes, removes every selected pathway with all its steps through a PathwayRemover
     * running in a progress dialog.
     */
    private void jbtnDeletePathwayActionPerformed(java.awt.event.ActionEvent evt) {

        int response = JOptionPane.showConfirmDialog(this, "Deleting the pathways will revoke and remove \n"
                + "all the associated reactions and properties!\n"
                + "Are you sure?",
                "Delete pathway", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (response == JOptionPane.OK_OPTION) {

            PathwayRemover pathwayRemover = new PathwayRemover();
            CustomProgressDialog dlgPathwayRemover = new CustomProgressDialog(pathwayRemover);
            dlgPathwayRemover.setTitle("Removing, please wait...");
            dlgPathwayRemover.setProgress(0);
            dlgPathwayRemover.setVisible(true);
        }
    }

    /**
     * Creates an unnamed pathway, persists it without committing and selects its row, where the
     * bound name field can fill it in.
     */
    private void jbtnNewPathwayActionPerformed(java.awt.event.ActionEvent evt) {
        Pathway pathway = new Pathway();
        entityManager.persist(pathway);
        setDirty(true);
        pathwayList.add(pathway);
        int newidx = pathwayList.size() - 1;
        jtblPathway.setRowSelectionInterval(newidx, newidx);
        jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(newidx, 0, true));


    }

    /**
     * Commits all pending changes and reopens a transaction, then always sweeps orphan molecules.
     * A failed commit is thrown on to the caller. Called by the save button with its event and by
     * saveChanges() with null.
     */
    private void jbtnSaveChangesActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Only a button press, which comes with a non-null event, drives the progress
            // indicator; saveChanges callers manage it themselves.
            if (null != evt) {
                MainWindow.getInstance().startProgressIndicator();
            }

            // The commit ends the transaction, so a new one is begun at once; all later edits in
            // the panel collect inside it until the next save.
            entityManager.getTransaction().commit();

            entityManager.getTransaction().begin();
            setDirty(false);

        } catch (RollbackException ru) {
            //uh-oh, commit failure
            log.debug("Rollback exception: " + ru.getMessage());
            // After a failed commit the transaction is inactive, so a new one is begun before the
            // pathways are merged.
            entityManager.getTransaction().begin();
            List<Pathway> toRetain = new ArrayList<Pathway>(pathwayList.size());
            // Each pathway is merged back, and the list is refilled with the instances merge
            // returns, so the table holds objects that the manager tracks.
            for (Pathway pathway : pathwayList) {
                pathway = entityManager.merge(pathway);
                toRetain.add(pathway);
            }
            pathwayList.clear();
            pathwayList.addAll(toRetain);
            // The failure goes on to the caller, and from there to the default exception handler,
            // which shows it; a caller's success message is not reached.
            throw ru;
        } finally {
            // The cursor reset and the orphan sweep run on both paths, after a failed commit as
            // well.
            MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            //manually clear orphan mols
            cleanUpOrphanMols();
            if (null != evt) {
                MainWindow.getInstance().stopProgressIndicator();
            }
        }
    }

    /**
     * Opens the selected step's restored record through MocoWrapper with the main window blocked,
     * and stores whatever text comes back. A null result leaves the record as it was and only logs
     * the exit code.
     */
    private void jbtnEditReactionActionPerformed(java.awt.event.ActionEvent evt) {

        // Both selections are read first so they can be restored after storing, which reloads the
        // bound tables.
        int pathwayIdx = jtblPathway.getSelectedRow();
        int reactionIdx = jtblReactions.getSelectedRow();


        final Reaction reaction = getSelectedReaction();

        if (null != reaction) {

            MainWindow.getInstance().block();
            String rdf = SelectedReactionBean.restoreReaction(reaction);

            // Whether agent molecules are stored is checked on the old properties, before the
            // record is edited.
            final boolean agents = hasAgents(reaction);
            rdf = MocoWrapper.getInstance().editReaction(rdf);
            MainWindow.getInstance().release();
            if (null != rdf) {
                log.debug("Received a non-empty RDF");

                //when agents are present, delete all agent properties first
                //otherwise just persist the changes
                if (agents) {
                    List<PropertyAssignment> propertyAssignments = reaction.getAssignedProperties();
                    List<PropertyAssignment> removeMe = null;
                    if (null != propertyAssignments && !propertyAssignments.isEmpty()) {
                        for (PropertyAssignment pa : propertyAssignments) {
                            List<AnyValue> removeValues = null;
                            String property = pa.getPropertyKey().getDescription();
                            // Only assignments whose key description contains CATALYST or SOLVENT
                            // are scanned for molecule values.
                            if (property.contains("CATALYST") || property.contains("SOLVENT")) {
                                List<AnyValue<?>> values = pa.getValues();
                                for (AnyValue va : values) {
                                    if (va instanceof MoleculeValue) {
                                        if (null == removeValues) {
                                            removeValues = new ArrayList<AnyValue>();
                                        }
                                        removeValues.add(va);
                                    }
                                }
                            }
                            //remove all marked values for this property assignment
                            if (null != removeValues && !removeValues.isEmpty()) {
                                // Values are removed after the scan, not during it, so the values
                                // list is not changed while it is being iterated.
                                for (AnyValue va : removeValues) {
                                    pa.getValues().remove(va);
                                    entityManager.remove(va);
                                }
                                //at least one has been removed, so mark for removal
                                if (null == removeMe) {
                                    removeMe = new ArrayList<PropertyAssignment>();
                                }
                                // An assignment that lost a molecule is dropped as a whole,
                                // together with any text or numeric values it still holds.
                                removeMe.add(pa);
                            }
                        }

                        //remove all marked assignments
                        if (null != removeMe && !removeMe.isEmpty()) {
                            // Assignments are removed in a second pass, because the loop above
                            // iterates that same list.
                            for (PropertyAssignment pa : removeMe) {
                                reaction.getAssignedProperties().remove(pa);
                                entityManager.remove(pa);
                            }
                            entityManager.persist(reaction);
                        }
                    }
                    // storeProperties appends values, so agent molecules that the edited record
                    // yields again would otherwise sit beside the old ones; the deletions are
                    // committed first.
                    saveChanges();
                }
                reaction.setRxnRecord(rdf);
                // Passing false re-parses the edited record into properties without generating
                // geometry, then strips the data fields from it.
                storeReaction(reaction, false);

            } else {
                log.debug("MOCO returned " + MocoWrapper.getInstance().getExitCode());
            }

            // Reselecting the old view rows reloads the bound tables; the final save then commits
            // the new record and its properties.
            jtblPathway.clearSelection();
            jtblPathway.setRowSelectionInterval(pathwayIdx, pathwayIdx);
            jtblReactions.clearSelection();
            jtblReactions.setRowSelectionInterval(reactionIdx, reactionIdx);
            saveChanges();
        }

    }

    /**
     * Lets the user pick a key in a modal dialog and assigns it, with no values, to the selected
     * step. A key the step already has is refused with a warning.
     */
    private void jbtnAddPropertyActionPerformed(ActionEvent evt) {

        Reaction reaction = getSelectedReaction();
        if (null != reaction) {
            PropertySelectDialog dialog = new PropertySelectDialog(MainWindow.getInstance(), true);
            dialog.setVisible(true);
            // The registry is reloaded after the dialog closes, so keys stored in the meantime are
            // mapped too.
            loadPropertyRegistry();
            PropertyKey selectedPropertyKey = dialog.getSelectedPropertyKey();


            if (null != selectedPropertyKey) {
                // The chosen key is resolved by id against the database, or copied into a new key
                // when no stored key has that id.
                PropertyKey key = findPropertyKey(selectedPropertyKey);
                boolean found = false;
                List<PropertyAssignment> properties = reaction.getAssignedProperties();
                if (null != properties) {
                    for (PropertyAssignment pa : properties) {
                        if (pa.getPropertyKey().equals(key)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    JOptionPane.showMessageDialog(this, "The selected property is already assigned to the current reaction!", MainWindow.APP_TITLE, JOptionPane.WARNING_MESSAGE);
                } else {
                    PropertyAssignment propertyAssignment = new PropertyAssignment();
                    // The empty assignment is persisted and then linked to step and key; commit
                    // waits for a save.
                    entityManager.persist(propertyAssignment);
                    propertyAssignment.setReaction(reaction);

                    propertyAssignment.setPropertyKey(key);
                    reaction.addAssignedProperty(propertyAssignment);


                    entityManager.persist(reaction);
                    setDirty(true);
                    refreshReactionsView(reaction);
                }
            }
            // The dialog is disposed whether a key was chosen, refused or not chosen at all.
            dialog.dispose();
        }

    }

    /**
     * After a Yes, deletes the selected assignment of the selected step with all its values, then
     * reselects so the tables reload.
     */
    private void jbtnDeletePropertiesActionPerformed(ActionEvent evt) {
        int response = JOptionPane.showConfirmDialog(this, "Delete this property?", MainWindow.APP_TITLE, JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            Reaction reaction = getSelectedReaction();
            PropertyKey propertyKey = getSelectedPropertyKey();

            if (null != reaction && null != propertyKey) {
                List<PropertyAssignment> properties = reaction.getAssignedProperties();
                PropertyAssignment removeThis = null;
                // Only the first assignment with the selected key is removed.
                for (PropertyAssignment p : properties) {
                    if (p.getPropertyKey().equals(propertyKey)) {
                        removeThis = p;
                        break;
                    }
                }
                if (null != removeThis) {
                    //delete this property from the database as well
                    List<AnyValue<?>> values = removeThis.getValues();
                    if (null != values) {
                        for (AnyValue value : values) {
                            entityManager.remove(value);
                            setDirty(true);
                        }
                        values.clear();
                    }
                    reaction.getAssignedProperties().remove(removeThis);
                    entityManager.remove(removeThis);
                    entityManager.persist(reaction);

                }

                refreshReactionsView(reaction);
            }
        }
    }

    /**
     * Fits the depiction to the visible area. The viewport size is stored in the configuration as
     * the image size, and the current reaction is set again so the bean draws it at that size. The
     * zoom 1x1 button calls this with null; the event is never read.
     */
    private void jtpReactionViewComponentResized(ComponentEvent evt) {
        //get the actual width and height of the view port
        Dimension viewportSize = jspReaction2D.getViewport().getSize();

        Configuration.getConfiguration().setRxnImageHeight("" + viewportSize.height);
        Configuration.getConfiguration().setRxnImageWidth("" + viewportSize.width);

        //toggle the size and force the selectedreactionbean to update
        Reaction reaction = reactionDepictionBean.getReaction();
        reactionDepictionBean.setReaction(null);
        reactionDepictionBean.setReaction(reaction);

    }

    /**
     * Enlarges the image by 10% of the label's current size, capped at 2000 by 1000 pixels. 500 x
     * 300 becomes 550 x 330, while 1900 x 950 becomes 2000 x 1000, because 2090 and 1045 are
     * capped.
     */
    private void jbtnZoomInActionPerformed(ActionEvent evt) {
        //get current size
        final Dimension current = jlblReaction2D.getSize();
        double factor = 110.0;
        final int newWidth = Math.min(2000, (int) Math.round(current.width * factor / 100.0));
        final int newHeight = Math.min(1000, (int) Math.round(current.height * factor / 100.0));

        Configuration.getConfiguration().setRxnImageWidth(newWidth + "");
        Configuration.getConfiguration().setRxnImageHeight(newHeight + "");
        //toggle the size and force the selectedreactionbean to update
        Reaction reaction = reactionDepictionBean.getReaction();
        reactionDepictionBean.setReaction(null);
        reactionDepictionBean.setReaction(reaction);
    }

    private void jbtnZoom1x1ActionPerformed(ActionEvent evt) {
        jtpReactionViewComponentResized(null);
    }

    /**
     * Shrinks by 10% but never below the viewport. With a 500 x 300 viewport, 550 x 330 becomes
     * 500 x 300, because 495 and 297 are raised to the viewport size.
     */
    private void jbtnZoomOutActionPerformed(ActionEvent evt) {
        //get current size
        final Dimension current = jlblReaction2D.getSize();
        final Dimension viewportSize = jspReaction2D.getViewport().getSize();
        double factor = 90.0;
        final int newWidth = Math.max(viewportSize.width, (int) Math.round(current.width * factor / 100.0));
        final int newHeight = Math.max(viewportSize.height, (int) Math.round(current.height * factor / 100.0));

        Configuration.getConfiguration().setRxnImageWidth(newWidth + "");
        Configuration.getConfiguration().setRxnImageHeight(newHeight + "");
        //toggle the size and force the selectedreactionbean to update
        Reaction reaction = reactionDepictionBean.getReaction();
        reactionDepictionBean.setReaction(null);
        reactionDepictionBean.setReaction(reaction);
    }

    /**
     * After a Yes, removes the selected value from the selected step's assignment for the selected
     * key and deletes it from the database.
     */
    private void jbtnDeleteValueActionPerformed(ActionEvent evt) {
        int response = JOptionPane.showConfirmDialog(this, "Delete this value?", MainWindow.APP_TITLE, JOptionPane.YES_NO_OPTION);
        if (response == JOptionPane.YES_OPTION) {
            PropertyKey propertyKey = getSelectedPropertyKey();
            Reaction reaction = getSelectedReaction();
            int valueIdx = jtblValues.getSelectedRow();
            List<PropertyAssignment> assignments = reaction.getAssignedProperties();
            if (valueIdx > -1 && null != propertyKey && null != reaction && null != assignments) {
                // The row is converted to a model index because the value is removed by position;
                // List.remove(int) returns the removed value, which is then deleted.
                valueIdx = jtblValues.convertRowIndexToModel(valueIdx);
                for (PropertyAssignment p : assignments) {
                    if (propertyKey.equals(p.getPropertyKey())) {
                        AnyValue av = p.getValues().remove(valueIdx);

                        entityManager.remove(av);
                        entityManager.persist(p);
                        setDirty(true);
                        // Reselection reloads the tables and selects the property's new last
                        // value.
                        refreshValuesView(reaction, propertyKey);
                    }
                }
            }
        }
    }

    /**
     * Shows the text or numeric choice popup just under the button at y = height - 2; for a button
     * 26 pixels tall that is 24, overlapping it by 2 pixels.
     */
    private void jbtnAddValueActionPerformed(ActionEvent evt) {
        Dimension size = jbtnAddValue.getSize();
        jpmAddValuePopup.show(jbtnAddValue, 0, (int)size.getHeight() - 2);
    }

    /**
     * Adds an empty text value under the selected key of the selected step, then selects it so it
     * can be edited.
     */
    private void jmiAddTextValueActionPerformed(ActionEvent e) {
        PropertyKey propertyKey = getSelectedPropertyKey();
        Reaction reaction = getSelectedReaction();
        if (null != propertyKey && null != reaction) {
            TextValue v = new TextValue();
            v.setContent("");
            entityManager.persist(v);
            addPropertyValue(reaction, propertyKey, v);
            refreshValuesView(reaction, propertyKey);
        }

    }

    /**
     * Adds the Double 0.0 as a numeric value under the selected key of the selected step and
     * selects it.
     */
    private void jmiAddNumericValueActionPerformed(ActionEvent evt) {
        PropertyKey propertyKey = getSelectedPropertyKey();
        Reaction reaction = getSelectedReaction();
        if (null != propertyKey && null != reaction) {
            NumericValue v = new NumericValue();
            v.setContent(Double.valueOf(0));
            entityManager.persist(v);
            addPropertyValue(reaction, propertyKey, v);
            refreshValuesView(reaction, propertyKey);
        }
    }

    /**
     * Edits the selected value of the selected key. Text and numeric values open in a modal
     * PropertyEditor; molecule values go through MocoWrapper with the main window blocked.
     */
    private void jbtnEditValueActionPerformed(ActionEvent evt) {
        final PropertyKey propertyKey = getSelectedPropertyKey();
        final Reaction reaction = getSelectedReaction();
        int valueIdx = jtblValues.getSelectedRow();
        final List<PropertyAssignment> assignments = reaction.getAssignedProperties();

        if (valueIdx > -1 && null != propertyKey && null != reaction && null != assignments) {
            valueIdx = jtblValues.convertRowIndexToModel(valueIdx);

            for (PropertyAssignment p : assignments) {
                if (propertyKey.equals(p.getPropertyKey())) {
                    final AnyValue v = p.getValues().get(valueIdx);

                    if (v instanceof TextValue || v instanceof NumericValue) {

                        PropertyEditor pe = new PropertyEditor(MainWindow.getInstance(), true);
                        // The editor starts with the content's string form; on OK the content is
                        // set to the entered text as it stands, for a NumericValue too.
                        pe.setText(v.getContent().toString());
                        pe.setVisible(true);
                        if (!pe.isCancelled()) {
                            v.setContent(pe.getText());
                            entityManager.persist(p);
                            setDirty(true);
                        }
                        pe.dispose();
                    } else {
                        MainWindow.getInstance().block();
                        String molFile = MocoWrapper.getInstance().editMolecule(((MoleculeValue) v).getContent());
                        MainWindow.getInstance().release();
                        // A null result from the molecule editor leaves the molecule unchanged and
                        // the flag untouched.
                        if (null != molFile) {
                            v.setContent(molFile);
                            entityManager.persist(p);
                            setDirty(true);
                        }
                    }
                    refreshValuesView(reaction, propertyKey);
                }
            }
        }


    }

    /**
     * Runs the edit handler with a null event, the same work that the Edit reaction button does.
     */
    private void jlblReaction2DMouseClicked(MouseEvent evt) {
        jbtnEditReactionActionPerformed(null);
    }

    /**
     * Dispatches each event by comparing its source with the current widget fields by identity.
     * initComponents creates a new instance whenever it creates new widgets, so each instance
     * serves its own set.
     */
    private class FormListener implements java.awt.event.ActionListener, java.awt.event.ComponentListener, java.awt.event.MouseListener {

        FormListener() {
        }

        public void actionPerformed(java.awt.event.ActionEvent evt) {
            if (evt.getSource() == jbtnNewPathway) {
                PathwayEditPanel.this.jbtnNewPathwayActionPerformed(evt);
            } else if (evt.getSource() == jbtnDeletePathway) {
                PathwayEditPanel.this.jbtnDeletePathwayActionPerformed(evt);
            } else if (evt.getSource() == jbtnNewReaction) {
                PathwayEditPanel.this.jbtnNewReactionActionPerformed(evt);
            } else if (evt.getSource() == jbtnDeleteReaction) {
                PathwayEditPanel.this.jbtnDeleteReactionActionPerformed(evt);
            } else if (evt.getSource() == jbtnEditReaction) {
                PathwayEditPanel.this.jbtnEditReactionActionPerformed(evt);
            } else if (evt.getSource() == jbtnReload) {
                PathwayEditPanel.this.jbtnReloadActionPerformed(evt);
            } else if (evt.getSource() == jbtnSaveChanges) {
                PathwayEditPanel.this.jbtnSaveChangesActionPerformed(evt);
            } else if (evt.getSource() == jbtnZoomIn) {
                PathwayEditPanel.this.jbtnZoomInActionPerformed(evt);
            } else if (evt.getSource() == jbtnZoom1x1) {
                PathwayEditPanel.this.jbtnZoom1x1ActionPerformed(evt);
            } else if (evt.getSource() == jbtnZoomOut) {
                PathwayEditPanel.this.jbtnZoomOutActionPerformed(evt);
            } else if (evt.getSource() == jbtnAddProperty) {
                PathwayEditPanel.this.jbtnAddPropertyActionPerformed(evt);
            } else if (evt.getSource() == jbtnDeleteProperties) {
                PathwayEditPanel.this.jbtnDeletePropertiesActionPerformed(evt);
            } else if (evt.getSource() == jbtnAddValue) {
                PathwayEditPanel.this.jbtnAddValueActionPerformed(evt);
            } else if (evt.getSource() == jbtnEditValue) {
                PathwayEditPanel.this.jbtnEditValueActionPerformed(evt);
            } else if (evt.getSource() == jbtnDeleteValue) {
                PathwayEditPanel.this.jbtnDeleteValueActionPerformed(evt);
            } else if (evt.getSource() == jmiAddTextValue) {
                PathwayEditPanel.this.jmiAddTextValueActionPerformed(evt);
            } else if (evt.getSource() == jmiAddNumericValue) {
                PathwayEditPanel.this.jmiAddNumericValueActionPerformed(evt);
            }
        }

        public void componentHidden(java.awt.event.ComponentEvent evt) {
        }

        public void componentMoved(java.awt.event.ComponentEvent evt) {
        }

        public void componentResized(java.awt.event.ComponentEvent evt) {
            if (evt.getSource() == jtpReactionView) {
                PathwayEditPanel.this.jtpReactionViewComponentResized(evt);
            }
        }

        public void componentShown(java.awt.event.ComponentEvent evt) {
        }

        public void mouseClicked(java.awt.event.MouseEvent evt) {
            if (evt.getSource() == jlblReaction2D) {
                PathwayEditPanel.this.jlblReaction2DMouseClicked(evt);
            }
        }

        public void mouseEntered(java.awt.event.MouseEvent evt) {
        }

        public void mouseExited(java.awt.event.MouseEvent evt) {
        }

        public void mousePressed(java.awt.event.MouseEvent evt) {
        }

        public void mouseReleased(java.awt.event.MouseEvent evt) {
        }
    }

    /**
     * Publishes a list of steps one at a time through publishToCRAFT, commits after each, and
     * rebuilds the panel when it finishes.
     */
    private class ReactionPublisher extends LongTaskWorker<StringBuffer, Void> {

        private List<Reaction> publishReactions;

        public ReactionPublisher(List<Reaction> publishReactions) {
            this.publishReactions = publishReactions;
        }

        /**
         * For 4 reactions, progress goes 25, 50, 75 and 100, each set before its reaction is
         * handled. A cancel stops before the next reaction, and the reactions already published
         * stay committed.
         */
        @Override
        protected StringBuffer doInBackground() throws Exception {
            MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MainWindow.getInstance().startProgressIndicator();
            getMonitor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            int current = 1;

            int total = publishReactions.size();
            for (Reaction reaction : publishReactions) {
                if (getMonitor().isCanceled()) {
                    break;
                }
                setProgress((int) (100.0 * current / total));
                //reaction might have been modified earlier, so better refresh
                reaction = entityManager.find(Reaction.class, reaction.getId());
                String rdf = reaction.getRxnRecord();
                // Steps whose record is null or empty are skipped but still counted in the
                // progress.
                if (null != rdf && !rdf.isEmpty()) {
                    publishToCRAFT(reaction);
                    saveChanges();
                }
                current++;
            }
            getMonitor().appendText("\nCompleted.");

            MainWindow.getInstance().stopProgressIndicator();
            MainWindow.getInstance().requestFocus();
            MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            return null;
        }

        /**
         * The selection is read before reset rebuilds the tables and is applied again by view row
         * afterwards; this save commits anything left over since the last per-reaction save.
         */
        @Override
        protected void done() {

            int pathwayIdx = jtblPathway.getSelectedRow();
            int reactionIdx = jtblReactions.getSelectedRow();
            try {

                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                MainWindow.getInstance().startProgressIndicator();
                saveChanges();
                reset();
            } finally {

                if (jtblPathway.getRowCount() > 0 && pathwayIdx > -1) {
                    jtblPathway.setRowSelectionInterval(pathwayIdx, pathwayIdx);
                    jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pathwayIdx, 0, true));
                }
                if (jtblReactions.getRowCount() > 0 && reactionIdx > -1) {
                    jtblReactions.setRowSelectionInterval(reactionIdx, reactionIdx);
                    jtblReactions.scrollRectToVisible(jtblReactions.getCellRect(reactionIdx, 0, true));

                }
                getMonitor().dispose();
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                MainWindow.getInstance().stopProgressIndicator();
                MainWindow.getInstance().requestFocus();


            }
        }
    }

    /**
     * Stores already split records as new steps of one pathway, in list order, each chained to the
     * step before it as its precursor.
     */
    private class ReactionInMemoryParser extends LongTaskWorker<Void, Void> {

        private final Pathway pathway;
        private final List<String> importReactions;
        private Reaction last = null;

        public ReactionInMemoryParser(Pathway pathway, List<String> importReactions) {
            this.pathway = pathway;
            this.importReactions = importReactions;
        }

        /**
         * The bindings are detached for the whole import through bindOnEdt and attached again at
         * the end; each record is committed as soon as it is stored.
         */
        @Override
        protected Void doInBackground() throws Exception {

            MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MainWindow.getInstance().startProgressIndicator();
            getMonitor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            int current = 1;
            bindOnEdt(false);
            int total = importReactions.size();

            Collection<Reaction> steps = pathway.getSteps();
            if (null == steps) {
                steps = new ArrayList<Reaction>();
                pathway.setSteps(steps);
                entityManager.persist(pathway);
            }
            // last starts at the pathway's current final step, so the first imported record
            // follows it.
            last = null;
            if (steps.size() > 0) {
                //there are some steps, so get the prev.step as the precursor
                Iterator<Reaction> i = steps.iterator();
                for (int idx = 0; idx < steps.size(); idx++) {
                    last = i.next();
                }
            }

            for (String line : importReactions) {
                if (getMonitor().isCanceled()) {
                    break;
                }
                // For 200 records progress rises half a percent per record: record 1 gives 0 and
                // record 2 gives 1.
                setProgress((int) (100.0 * current / total));

                Reaction newRxn = new Reaction();
                setDirty(true);


                //set the precursor of the new reaction
                if (last != null) {
                    newRxn.setPrecursor(last);
                }
                // The serial is the step count plus one, read before the step is added; with 5
                // existing steps the first imported step gets 6.
                newRxn.setSerial(Long.valueOf(steps.size() + 1));

                entityManager.persist(newRxn);
                newRxn.setPathway(pathway);
                steps.add(newRxn);

                newRxn.setRxnRecord(line);
                entityManager.persist(newRxn);

                // Passing true lets storeReaction replace the record with a generated one when the
                // parsed reaction lacks 2D coordinates.
                storeReaction(newRxn, true);

                current++;
                //save after each stored reaction
                saveChanges();

                // Each committed step becomes the precursor of the next one.
                last = newRxn;
            }


            // After a cancel the loop ends early, the steps stored so far stay committed, and the
            // bindings are attached again here.
            setProgress(100);

            MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            MainWindow.getInstance().stopProgressIndicator();
            bindOnEdt(true);
            return null;
        }

        /**
         * After a last save and reset, the imported pathway is looked up again by equals in the
         * new pathway list, and its row is selected.
         */
        @Override
        protected void done() {

            try {
                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                MainWindow.getInstance().startProgressIndicator();
                saveChanges();//should really never be necessary but let's be explicit
                reset();
            } finally {
                int pidx = -1;
                for (Pathway p : pathwayList) {
                    pidx++;
                    if (p.equals(pathway)) {
                        break;
                    }
                }

                if (jtblPathway.getRowCount() > 0 && pidx > -1) {
                    jtblPathway.setRowSelectionInterval(pidx, pidx);
                    jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pidx, 0, true));
                }

                getMonitor().dispose();
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                MainWindow.getInstance().stopProgressIndicator();
                MainWindow.getInstance().requestFocus();
            }

        }
    }

    /**
     * Imports a large reaction file by streaming it: records are cut at their marker lines, and
     * each one is stored and committed as soon as it is complete.
     */
    private class ReactionFileParser extends LongTaskWorker<Void, Void> {

        private final Pathway pathway;
        private final File importFile;
        private Reaction last = null;

        public ReactionFileParser(Pathway pathway, File importFile) {
            this.pathway = pathway;
            this.importFile = importFile;
        }

        /**
         * A first pass only counts lines to scale the progress. A second pass splits the file into
         * records, each starting with the file header, and stores them one by one.
         */
        @Override
        protected Void doInBackground() throws Exception {

            MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MainWindow.getInstance().startProgressIndicator();

            getMonitor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            int current = 1;
            bindOnEdt(false);

            //how many lines to parse ?
            LineNumberReader lnr = new LineNumberReader(new FileReader(importFile));
            // LineNumberReader counts the lines it reads, so after this pass getLineNumber is the
            // file's line total.
            while (lnr.ready()) {
                lnr.readLine();
            }
            int total = lnr.getLineNumber();
            lnr.close();

            lnr = new LineNumberReader(new FileReader(importFile));
            boolean hasHeader = false;
            StringBuffer header = new StringBuffer();
            StringBuffer record = null;
            // Lines are joined again with the platform line separator, not with the file's own
            // line endings.
            String eol = System.getProperty("line.separator");

            // Pattern for the date stamp of a generated header: month, day and two-digit year,
            // then 24-hour time.
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

            Collection<Reaction> steps = pathway.getSteps();
            if (null == steps) {
                steps = new ArrayList<Reaction>();
                pathway.setSteps(steps);
                entityManager.persist(pathway);
            }
            last = null;
            if (steps.size() > 0) {
                //there are some steps, so get the prev.step as the precursor
                Iterator<Reaction> i = steps.iterator();
                for (int idx = 0; idx < steps.size(); idx++) {
                    last = i.next();
                }
            }

            while (lnr.ready() && !getMonitor().isCanceled()) {
                String line = lnr.readLine();
                int currentLine = lnr.getLineNumber();
                setProgress((int) (100.0 * currentLine / total));
                // Integer division keeps only whole thousands, so the status text changes on the
                // 1000th, 2000th and later thousandth lines; for the 2500th, 2500 / 1000 * 1000 is
                // 2000 and does not match.
                if (currentLine / 1000 * 1000 == currentLine) {
                    getMonitor().setText(String.format("Processed %6.2f%% of [%s]..." + eol, (100.0 * currentLine / total), importFile.getName()));
                }
                // The first line decides the header. A file that begins with $RDFILE keeps its own
                // first two lines as the header; any other file gets a generated $RDFILE 1 line
                // and a $DATM line with the current time.
                if (currentLine == 1) {
                    if (line.startsWith("$RDFILE")) {
                        hasHeader = true;
                    } else {
                        header.append("$RDFILE 1").append(eol);
                        header.append("$DATM ").append(fmt.format(new Date())).append(eol);
                    }
                }

                // Header lines belong to no record; they are only copied in front of each record.
                if (hasHeader && currentLine < 3) {
                    header.append(line).append(eol);
                    continue;
                }

                // Each $RFMT line starts a new record: the finished one is stored, and the new one
                // begins with the header, followed by the $RFMT line, which is appended below.
                if (line.startsWith("$RFMT")) {
                    if (null != record) {
                        //run reaction conversion and store
                        parseAndStore(record);
                    }
                    record = new StringBuffer();
                    record.append(header.toString());
                } else if (line.startsWith("$RXN") && !hasHeader) {
                    //no $RFMT records, so we'll have to introduce one
                    if (null != record) {
                        //run reaction conversion and store
                        parseAndStore(record);
                    }
                    // In a file without its own header, each $RXN line starts a record, and a
                    // $RFMT line is put between the header and the $RXN line.
                    record = new StringBuffer();
                    record.append(header.toString());
                    record.append("$RFMT").append(eol);
                }

                // Lines that come before the first marker start a record that has no header.
                if (null == record) {
                    record = new StringBuffer();
                }

                record.append(line).append(eol);
            }
            // The last record has no marker after it, so it is stored once the file is read.
            if (null != record) {
                parseAndStore(record);
            }

            lnr.close();


            setProgress(100);

            MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            MainWindow.getInstance().stopProgressIndicator();
            bindOnEdt(true);
            return null;
        }

        /**
         * Saves, resets and then selects the imported pathway again, found by equals in the new
         * pathway list.
         */
        @Override
        protected void done() {



            try {
                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                MainWindow.getInstance().startProgressIndicator();
                saveChanges();//should really never be necessary but let's be explicit
                reset();
            } finally {
                int pidx = -1;
                for (Pathway p : pathwayList) {
                    pidx++;
                    if (p.equals(pathway)) {
                        break;
                    }
                }

                if (jtblPathway.getRowCount() > 0 && pidx > -1) {
                    jtblPathway.setRowSelectionInterval(pidx, pidx);
                    jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pidx, 0, true));
                }

                getMonitor().dispose();
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                MainWindow.getInstance().stopProgressIndicator();
                MainWindow.getInstance().requestFocus();
            }
        }

        /**
         * Creates a step from one record's text, chains it after the previous step, stores it and
         * commits. Its serial is pathway.getSize() read before the step is added.
         */
        private void parseAndStore(StringBuffer record) {
            Reaction newRxn = new Reaction();
            setDirty(true);


            //set the precursor of the new reaction
            if (last != null) {
                newRxn.setPrecursor(last);
            }
            newRxn.setSerial(Long.valueOf(pathway.getSize()));

            entityManager.persist(newRxn);
            newRxn.setPathway(pathway);
            pathway.getSteps().add(newRxn);

            newRxn.setRxnRecord(record.toString());
            entityManager.persist(newRxn);
            storeReaction(newRxn, true);

            //save after each stored reaction
            saveChanges();

            last = newRxn;
        }
    }

    private class ReactionRemover extends LongTaskWorker<Void, Void> {

        public ReactionRemover() {
        }

        /**
         * Deletes the selected steps of the selected pathway. Any step whose precursor is a
         * deleted step loses that link first, so no remaining step points at a removed one.
         */
        @Override
        protected Void doInBackground() throws Exception {

            MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MainWindow.getInstance().startProgressIndicator();
            int pidx = jtblPathway.getSelectedRow();
            Pathway pathway = pathwayList.get(jtblPathway.convertRowIndexToModel(pidx));
            Collection<Reaction> steps = pathway.getSteps();


            int[] ridx = jtblReactions.getSelectedRows();
            List<Reaction> toRemove = new ArrayList<Reaction>(ridx.length);

            int total = ridx.length;
            int current = 0;

            // Positions come from the unchanged step collection: steps leave it only after the
            // loop, so each later row still maps to the same step.
            for (int i = 0; i < ridx.length && !isCancelled(); i++) {
                ridx[i] = jtblReactions.convertRowIndexToModel(ridx[i]);
                int idx = 0;
                Iterator<Reaction> ri = steps.iterator();
                while (idx++ < ridx[i] && !isCancelled()) {
                    ri.next();
                }
                Reaction todelete = ri.next();
                toRemove.add(todelete);

                //now check if anyone else has a reference to this reaction
                for (Reaction reaction : steps) {
                    Reaction found = reaction.getPrecursor();
                    if (null != found && found.equals(todelete)) {
                        try {
                            reaction.setPrecursor(null);
                            entityManager.persist(reaction);
                        } catch (Exception ex) {
                            log.error("Error resolving precursor", ex);
                        }

                    }
                }

                entityManager.remove(todelete);
                setDirty(true);
                // Progress is set before the counter rises, so 4 steps report 0, 25, 50 and 75;
                // done sets 100.
                setProgress((int) (current * 100.0 / total));
                current++;
            }
            setDirty(true);
            // A cancel skips the save; done then calls reset, which rolls back the open
            // transaction and with it the removals already made.
            if (!isCancelled()) {
                getMonitor().appendText("\nCommitting changes, please wait...\n");
                steps.removeAll(toRemove);
                saveChanges();
            }

            MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            MainWindow.getInstance().stopProgressIndicator();
            MainWindow.getInstance().requestFocus();

            // Reselecting the pathway row reloads its steps table without the removed steps.
            jtblPathway.clearSelection();
            jtblPathway.setRowSelectionInterval(pidx, pidx);
            return null;
        }

        /**
         * The pathway row is read before reset rebuilds the tables and selected again in the new
         * pathway table.
         */
        @Override
        protected void done() {
            setProgress(100);

            int pidx = jtblPathway.getSelectedRow();

            try {
                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                MainWindow.getInstance().startProgressIndicator();

                reset();
            } finally {


                if (jtblPathway.getRowCount() > 0 && pidx > -1) {
                    jtblPathway.setRowSelectionInterval(pidx, pidx);
                    jtblPathway.scrollRectToVisible(jtblPathway.getCellRect(pidx, 0, true));
                }

                getMonitor().dispose();
                MainWindow.getInstance().stopProgressIndicator();
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                MainWindow.getInstance().requestFocus();
            }
        }
    }

    private class PathwayRemover extends LongTaskWorker<Void, Void> {

        public PathwayRemover() {
        }

        /**
         * Deletes the selected pathways and all their steps. total counts one unit per pathway
         * plus one per step, so two pathways with 3 and 1 steps give 6.
         */
        @Override
        protected Void doInBackground() throws Exception {
            MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            MainWindow.getInstance().startProgressIndicator();
            int[] pidx = jtblPathway.getSelectedRows();
            List<Pathway> toRemove = new ArrayList<Pathway>(pidx.length);
            int total = 0;
            for (int i = 0; i < pidx.length; i++) {
                total++;//one step for the pathway itself
                total += pathwayList.get(jtblPathway.convertRowIndexToModel(pidx[i])).getSize();
            }

            int current = 0;

            // Each pathway's steps are removed before the pathway itself; the cancel check runs
            // before each step.
            for (int i = 0; i < pidx.length && !isCancelled(); i++) {
                Pathway pathway = pathwayList.get(jtblPathway.convertRowIndexToModel(pidx[i]));
                toRemove.add(pathway);
                Collection<Reaction> steps = pathway.getSteps();

                getMonitor().appendText("Removing pathway [" + pathway.getName() + "]\n");
                if (null != steps) {
                    for (Reaction reaction : steps) {
                        if (isCancelled()) {
                            break;
                        }
                        entityManager.remove(reaction);
                        setDirty(true);
                        setProgress((int) (current * 100.0 / total));
                        current++;
                    }
                }
                // One more unit for the pathway itself, so the last pathway brings progress to
                // 100.
                current++;//the pathway itself
                setProgress((int) (current * 100.0 / total));
                entityManager.remove(pathway);
                setDirty(true);
            }

            // As in ReactionRemover, a cancel skips the commit, and the reset in done rolls the
            // removals back.
            if (!isCancelled()) {
                setDirty(true);
                // The pathways leave the observable list, and so the table, only on the path that
                // commits.
                pathwayList.removeAll(toRemove);

                getMonitor().appendText("\nCommitting changes, please wait...\n");
                saveChanges();
            }

            MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
            MainWindow.getInstance().stopProgressIndicator();
            MainWindow.getInstance().requestFocus();
            return null;
        }

        @Override
        protected void done() {
            setProgress(100);
            try {
                MainWindow.getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                MainWindow.getInstance().startProgressIndicator();
                reset();
            } finally {
                getMonitor().dispose();
                MainWindow.getInstance().stopProgressIndicator();
                MainWindow.getInstance().setCursor(Cursor.getDefaultCursor());
                MainWindow.getInstance().requestFocus();
            }
        }
    }
}
