package com.talleto.metis;

import com.talleto.metis.db.AnyValue;
import com.talleto.metis.db.MoleculeValue;
import com.talleto.metis.db.PropertyAssignment;
import com.talleto.metis.db.Reaction;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

/**
 * Exports reactions in the specified list to a user-specified file. Reactions
 * without a record are skipped and the process continues with the rest.
 *
 */
public class ReactionExporter extends LongTaskWorker<StringBuffer, Void> {

    private List<Reaction> exportReactions;
    private StringBuilder exportData;

    // Select line separator appropriate to the platform
    private static final String EOL = System.getProperty("line.separator");

    private static final Logger log = Logger.getLogger(ReactionExporter.class);

    public final FileNameExtensionFilter rdfFilter = new FileNameExtensionFilter("MDL RDF files", "rdf");

    /**
     * Static and created on first use, so the chosen folder and filter carry over between exports.
     */
    private static JFileChooser rxnSetSaveFileChooser;

	private File outputFile;

	/**
	 * Constructor
	 *
	 * @param reactions
	 *            List of reactions to be exported
	 */
	public ReactionExporter(List<Reaction> reactions) {
		exportReactions = reactions;
	}

	/**
	 * Runs off the event thread; the file chooser and its messages are shown on the event thread.
	 * Returns null whether the export runs or the user backs out of the file chooser.
	 */
	@Override
	protected StringBuffer doInBackground() throws Exception {
        final boolean[] chosen = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chosen[0] = saveExportedData();
            }
        });
        // Do nothing if export cancelled by user
        if ( chosen[0] ) {
        	// Display an indeterminate progress bar in main window
        	MainWindow.getInstance().startProgressIndicator();
        	exportData = new StringBuilder();
	        // One-based counter, so progress is reported before each reaction is processed; with 4
	        // reactions this gives 25, 50, 75, 100.
	        int i = 1;
	        getMonitor().setVisible(true);
	        int numReactions = exportReactions.size();
	        boolean rdfHeader = true;
	        // Creates the file, or truncates it if the user agreed to overwrite.
	        PrintWriter out = new PrintWriter(outputFile);
	        try {
		        for (Reaction r: exportReactions) {
		        	if (getMonitor().isCanceled()) {
		        		cancel(true);
		        		break;
		        	}
		        	setProgress((int)(100.0*i/numReactions));
		        	String rec = r.getRxnRecord();
		        	if ( null != rec ) {
			        	rec = rec.trim();
			        	if ( !rec.isEmpty() ) {
				        	// Only the first written record keeps its leading RDF header lines.
				        	// Later records start at $RFMT, so the file holds a single header.
				        	if ( rdfHeader ) {
				        		exportData.append(rec);
				        		rdfHeader = false;
				        	} else {
				        		exportData.append(rec.substring(rec.indexOf("$RFMT")));
				        	}
				        	exportData.append(EOL);
				        	List<PropertyAssignment> properties = r.getAssignedProperties();
				        	if (( null != properties ) && ( !properties.isEmpty() )) {
				        		for (PropertyAssignment pa: properties) {
				        			String description = pa.getPropertyKey().getDescription();
				        			// Each value is written as a $DTYPE line naming the key
				        			// description, followed by a $DATUM block holding the value.
				        			List<AnyValue<?>> values = pa.getValues();
				        			for (AnyValue v: values) {
				        				exportData.append("$DTYPE ").append(description).append(EOL);
				        				StringBuilder dat = new StringBuilder("$DATUM ");
				        				String value = v.getContent().toString();
				        				// Molecule values get a $MFMT line before their content.
				        				dat.append(v instanceof MoleculeValue ? "$MFMT"+EOL+value : value);
				        				// A line end is added only when the value lacks one, so
				        				// values that already end in a newline add no blank line.
				        				if ( !(value.endsWith(EOL) || value.endsWith("\n")) ) dat.append(EOL);
				        				exportData.append(dat);
				        			}
				        		}
				        	}
				        	// Each reaction is written to the file and the buffer cleared, so the
				        	// buffer holds at most one reaction at a time.
				        	out.print(exportData.toString());
				        	exportData.setLength(0);
			        	}
		        	} else {
			        	// Only a null record is reported. A record that is blank after trimming is
			        	// skipped without a message.
			        	getMonitor().appendText("Skipped empty reaction ["+r+"]");
		        	}
		        	i++;
		        }
	        } finally {
	        	// Runs on cancel, break or exception, so the file is always closed and progress
	        	// reaches 100.
	        	out.close();
	        	this.setProgress(100);
	        	getMonitor().appendText(EOL + "Completed.");
	        }
        }

    	// Stop the global indeterminate progress bar
        MainWindow.getInstance().stopProgressIndicator();
		return null;
	}

	@Override
	protected void done() {
    	// Stop the global indeterminate progress bar
        MainWindow.getInstance().stopProgressIndicator();
		getMonitor().dispose();
	}

    /**
     * Show the file save dialogue and get the specified destination from the user.
     * If this seems like a reasonable selection, continue
     *
     * @return {@code true} if file selection was performed, {@code false} otherwise
     */
    private boolean saveExportedData() {
        boolean result = false;

        // Run file chooser to determine what the user has selected
        if ( null == rxnSetSaveFileChooser ) {
        	rxnSetSaveFileChooser = new JFileChooser();
        	rxnSetSaveFileChooser.setAcceptAllFileFilterUsed(false);
        	rxnSetSaveFileChooser.addChoosableFileFilter(rdfFilter);
        	rxnSetSaveFileChooser.setApproveButtonText("Save");
        	rxnSetSaveFileChooser.setDialogTitle("Please specify output file");
        	rxnSetSaveFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        	rxnSetSaveFileChooser.setMultiSelectionEnabled(false);
        }

        if ( rxnSetSaveFileChooser.showSaveDialog(MainWindow.getInstance()) == JFileChooser.APPROVE_OPTION ) {
           	outputFile = rxnSetSaveFileChooser.getSelectedFile();
    		// The cast holds because the accept-all filter is disabled and rdfFilter is the only
    		// filter added.
    		FileNameExtensionFilter filter = (FileNameExtensionFilter) rxnSetSaveFileChooser.getFileFilter();
    		if ( !filter.accept(outputFile) ) {
        		// Append apppropriate suffix as determined by the selected filter
        		outputFile = new File(outputFile.getAbsolutePath()+'.'+filter.getExtensions()[0]);
        	}
           	boolean overwrite = true;
            if ( outputFile.exists() ) {
               	int choice = JOptionPane.showConfirmDialog(MainWindow.getInstance(), "File exists! Overwrite?", "Save reactions", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Declining the overwrite leaves result false, so no export happens.
                overwrite = (choice == JOptionPane.YES_OPTION);
            }
            if ( overwrite ) {
                try {
                    // Accepts names ending in "rd" or "rdf" in any case. Any other name is
                    // rejected with a message.
                    String extension = (outputFile.getName().toLowerCase().endsWith("rd") || outputFile.getName().toLowerCase().endsWith("rdf")) ? "rdf" : null;
                    if ( null != extension ) {
                        result = true;
                        log.debug("Saving "+outputFile.getAbsolutePath());
                    } else {
                    	JOptionPane.showMessageDialog(MainWindow.getInstance(), "Unsupported output format", "Save reaction(s)", JOptionPane.ERROR_MESSAGE);
                    	result = false;
                    }
                }
                catch ( Exception ex ) {
                	// Log stack trace and signal to user
                	log.error("Export reactions error", ex);
                    JOptionPane.showMessageDialog(MainWindow.getInstance(), "Error saving output file\n\n" + ex.getMessage(), "Save file", JOptionPane.ERROR_MESSAGE);
                    result = false;
                }
            }
        } else {
        	result = false;
        }
        return result;
    }
}
