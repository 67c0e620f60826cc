package com.talleto.metis;

import java.io.File;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Starts the METIS editor: asks for the database login when none is saved or the saved one does
 * not connect, then shows the main window.
 */
public class App {

    private static final Logger log = Logger.getLogger(App.class);

    public static void main(String[] args) {
        PropertyConfigurator.configure(App.class.getResource("/com/talleto/metis/log4j.properties"));
        boolean login = !new File(DatabaseLoginDialog.CRAFT_CONFIG).exists();
        if (!login) {
            try {
                DatabaseLoginDialog.initEntityManager().close();
            } catch (IllegalArgumentException e) {
                log.warn(e.getMessage());
                login = true;
            }
        }
        if (login) {
            DatabaseLoginDialog dialog = new DatabaseLoginDialog(null, true);
            dialog.setVisible(true);
            dialog.dispose();
            if (dialog.isCancelled()) {
                System.exit(0);
            }
        }
        // stores the predefined property keys before the main window's panel reads the key list
        Configuration.getConfiguration();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                MainWindow.getInstance().setVisible(true);
            }
        });
    }
}
