package com.talleto.craft.controls;

import com.talleto.craft.CraftCommons;

import java.sql.SQLException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.hibernate.LazyInitializationException;

/**
 * Handles uncaught exceptions: all are logged, and most are also shown to the user.
 */
public class DefaultExceptionHandler implements
    Thread.UncaughtExceptionHandler {
    private Logger log = Logger.getLogger(DefaultExceptionHandler.class);
    private JLabel statusLabel;

    public DefaultExceptionHandler() {
        // Without a status label, errors are reported only through the dialog.
        statusLabel = null;
    }
    
    /**
     * Creates a new default exception handler.
     * @param userMessageTarget the component where to report a summary of the
     * error.
     */
    public DefaultExceptionHandler(JLabel userMessageTarget) {
        statusLabel = userMessageTarget;
    }

    /** 
     * Logs the error and, unless it is an unsupported operation or a lazy
     * initialization error, reports it to the user.
     */
    public void uncaughtException(Thread t, Throwable e) {
        log.error("Runtime error: ", e);
        // These two types are logged only, with no status text and no dialog.
        if (!(e instanceof UnsupportedOperationException) &&
                !(e instanceof LazyInitializationException)) {
            String error = e.getClass().getCanonicalName();
            // Keeps only the simple class name, e.g. "java.sql.SQLException" becomes
            // "SQLException".
            String[] errors = error.split("\\.");
            if (null != statusLabel) {
                statusLabel.setText("<html>Runtime error:<b> "
                    + errors[errors.length - 1]);
            }
            JOptionPane.showMessageDialog(null,
                "Unexpected application error: "
                    + errors[errors.length - 1] + "\n"
                    + CraftCommons.getInstance()
                    .getRootCauseExceptionMessage(e, "")
                    + "\n"
                    + (e instanceof SQLException ? "Reconnecting "
                    + "to the database might solve the problem." 
                        : ""),
                "CRAFT Knowledge Base", JOptionPane.ERROR_MESSAGE);
        }
    }
}
