package com.talleto.metis;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.apache.log4j.Logger;

/**
 * Modal dialog window called to prepare the batch import of data in RDF format
 * to the Reaction Editor. This dialog is intended to be called in the following
 * manner:
 * <ul>
 * <li>it opens a file selection dialog to <i>open</i> an existing file and the
 * user selects a particular RDF file</li>
 * <li>dialog box appears (this one) and the program starts to process the file
 * contents into a set of valid reaction definitions</li>
 * <li>if user cancelled certain actions then return <code>null</code>, else
 * return a set of processed reactions in the form of RDF file</li>
 * </ul>
 * 
 * 
 */
public class ParseImportFileProgressDialog extends JDialog implements
    ActionListener {

    /**
     * JDialog is Serializable, so the class carries a fixed serial version.
     */
    private static final long serialVersionUID = -7105593684536468389L;

    private static final Logger log = Logger.getLogger(ParseImportFileProgressDialog.class);

    private static final String EOL = System.getProperty("line.separator");

    /**
     * Used only for the $DATM line of a generated header: two-digit month, day and year, then
     * 24-hour time.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

    /** The file that is being imported */
    private File importFile;

    /** Marks whether user cancelled batch import in any way */
    private boolean isCancelled;

    /** Contains parsed import file */
    private ArrayList<String> parsedReactions;

    private JButton jbtnCancel;

    private JLabel jlblFileName;

    private JLabel jlblFileNameCaption;

    private JProgressBar progressBar;

    /**
     * Creates new form ParseImportFileProgressDialog.
     * 
     * @param importFile
     *            local file in RDF format that will be imported
     */
    public ParseImportFileProgressDialog(File importFile) {
        // Modal on the main window. setVisible(true) blocks its caller until the import thread or
        // Cancel hides the dialog.
        super(MainWindow.getInstance(), true);

        this.importFile = importFile;
        initComponents();
        jlblFileName.setText(importFile.getName());

        // The parse thread starts here, before the caller shows the dialog.
        startImport();
    }

    /**
     * Returns parsed and prepared file contents as set of single-reaction RDF
     * Strings. If user cancelled operation midway then returns
     * <code>null</code>.
     */
    public final ArrayList<String> getParsedImportFile() {
        // Also null when the file could not be opened before the reaction list was created.
        return isCancelled ? null : parsedReactions;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // center dialog on the screen
            Dimension screenSize = Toolkit.getDefaultToolkit()
                                  .getScreenSize();
            Rectangle bounds = this.getBounds();
            // Centres the dialog on screen at its packed size, the same way as in OptionsDialog.
            this.setBounds(screenSize.width / 2 - bounds.width / 2, screenSize.height / 2
                - bounds.height / 2, bounds.width, bounds.height);
        }

        super.setVisible(visible);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jlblFileNameCaption = new JLabel();
        jlblFileName = new JLabel();
        progressBar = new JProgressBar();
        jbtnCancel = new JButton();

        setTitle("Parsing the file");
        setModal(true);
        setResizable(false);
        jlblFileNameCaption.setText("Processing file");
        // A single space keeps the label at text height before the file name is set.
        jlblFileName.setText(" ");
        jlblFileName.setBorder(BorderFactory.createEtchedBorder());

        progressBar.setStringPainted(true);
        jbtnCancel.setIcon(new ImageIcon(getClass().getResource("/com/talleto/craft/resources/cancel.png")));
        jbtnCancel.setText("Cancel");
        jbtnCancel.addActionListener(this);

        GroupLayout gl_layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(gl_layout);
        gl_layout.setHorizontalGroup(gl_layout.createParallelGroup(Alignment.LEADING)
            .addGroup(gl_layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(gl_layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(gl_layout.createSequentialGroup()
                        .addComponent(jlblFileNameCaption)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(jlblFileName, GroupLayout.DEFAULT_SIZE, 306, Short.MAX_VALUE))
                    .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                    .addComponent(jbtnCancel, Alignment.TRAILING))
                .addContainerGap()));
        gl_layout.setVerticalGroup(gl_layout.createParallelGroup(Alignment.LEADING)
            .addGroup(gl_layout.createSequentialGroup()
                .addGap(11, 11, 11)
                .addGroup(gl_layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jlblFileNameCaption)
                    .addComponent(jlblFileName))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jbtnCancel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }

    /**
     * Dispatches event between interested listeners of this dialog.
     * 
     * @param event
     *            Triggered event (fired when a user clicks the cancel button)
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == jbtnCancel)
            jbtnCancelActionPerformed(event);
    }

    private void jbtnCancelActionPerformed(ActionEvent event) {
        // The import thread checks this flag on each line and returns without hiding the dialog,
        // so it is hidden here.
        isCancelled = true;
        setVisible(false);
    }

    /**
     * Starts import by creating a separate thread and loading it with activity.
     */
    private void startImport() {
        new Thread() {
            /**
             * Reads an input file line-by-line and parses it in RDF reactions.
             */
            @Override
            public void run() {
                try {
                    // obtain number of lines in the file
                    LineNumberReader lnr = new LineNumberReader(new FileReader(
                        importFile));
                    // The first pass only counts lines, so the progress bar gets a maximum before
                    // parsing starts.
                    int cnt = 0;
                    while (lnr.ready()) {
                        lnr.readLine();
                        if (isCancelled) { lnr.close(); return; }
                        cnt++;
                    }
                    log.debug("Counted " + cnt + " lines");
                    progressBar.setMaximum(cnt);
                    lnr.close();

                    parsedReactions = new ArrayList<String>();
                    lnr = new LineNumberReader(new FileReader(importFile));
                    boolean rdfHeaderPresent = false;
                    StringBuffer currentItem = null, header = new StringBuffer();
                    while (lnr.ready()) {
                        if (isCancelled) { lnr.close(); return; }
                        String txt = lnr.readLine();
                        // After readLine the number is 1-based: the first line gives 1.
                        int ln = lnr.getLineNumber();
                        progressBar.setValue(ln);

                        // check whether RDFile header is present
                        if (ln == 1) {
                            // A file without an $RDFILE first line gets a synthetic two-line
                            // header, and its first line is parsed as content.
                            if (txt.startsWith("$RDFILE"))
                                rdfHeaderPresent = true;
                            else {
                                header.append("$RDFILE 1").append(EOL);
                                header.append("$DATM ")
                                      .append(sdf.format(new Date()))
                                      .append(EOL);
                            }
                        }
                        if (rdfHeaderPresent && ln < 3) {
                            header.append(txt).append(EOL);
                        }
                        else {
                            // check whether a new reaction fragment starts
                            if (txt.startsWith("$RFMT")) {
                                // save current reaction if any
                                if (null != currentItem)
                                    parsedReactions.add(currentItem.toString());

                                // start new item
                                currentItem = new StringBuffer();
                                // Every record starts with a copy of the header, so each list
                                // entry is a complete RDF file on its own.
                                currentItem.append(header.toString());
                            }
                            else if (txt.startsWith("$RXN")) {
                                // $RXN starts a record only in header-less files, where "$RFMT" is
                                // inserted before it. With a header, $RXN stays inside the current
                                // $RFMT record.
                                if (!rdfHeaderPresent) {
                                    // save current reaction if any
                                    if (null != currentItem)
                                        parsedReactions.add(currentItem.toString());

                                    // start new item
                                    currentItem = new StringBuffer();
                                    currentItem.append(header.toString());
                                    currentItem.append("$RFMT").append(EOL);
                                }
                            }

                            // Lines before the first record marker form an entry with no header.
                            if (null == currentItem)
                                currentItem = new StringBuffer();
                            currentItem.append(txt).append(EOL);
                        }
                    }
                    // store last item parsed
                    if (null != currentItem) parsedReactions.add(currentItem.toString());

                    lnr.close();
                    // Hiding the dialog releases the caller blocked in setVisible(true). It is
                    // queued on the event thread, so it runs after the dialog was shown.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            setVisible(false);
                        }
                    });
                }
                catch (IOException ioe) {
                    log.error("I/O error parsing input file", ioe);
                    // A list read only in part is not imported.
                    parsedReactions = null;
                    // The error is shown from the worker thread, parented to the main window.
                    JOptionPane.showMessageDialog(MainWindow.getInstance(),
                        "Error importing ["
                            + importFile.getAbsolutePath() + "]\n"
                            + ioe.getMessage(), MainWindow.APP_TITLE,
                        JOptionPane.ERROR_MESSAGE);
                    // Hidden after an I/O error too, so the caller never stays blocked.
                    setVisible(false);
                }
            }
        }.start();
    }
}
