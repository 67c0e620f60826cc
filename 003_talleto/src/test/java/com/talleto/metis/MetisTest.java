/*
 * Drives the METIS desktop application end to end from JUnit. A class-level setup starts App on
 * its own thread, logs in against freshly emptied m_ tables and points the toolkit at a stub
 * script; every test then works through the one shared MainWindow. Tests queue clicks and edits on
 * the Swing event thread, then poll Window.getWindows() for the dialogs, buttons and tables they
 * expect, waiting up to about a minute for each. Results are checked through JPA, by reloading
 * Pathway and Reaction entities by name, and through plain JDBC queries on the m_ and craft
 * tables. Pathway names carry System.nanoTime(), so each test finds only its own pathway among
 * those that pile up in the shared database.
 */
package com.talleto.metis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talleto.metis.db.AnyValue;
import com.talleto.metis.db.MoleculeValue;
import com.talleto.metis.db.NumericValue;
import com.talleto.metis.db.Pathway;
import com.talleto.metis.db.PropertyAssignment;
import com.talleto.metis.db.Reaction;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.swing.ImageIcon;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * METIS run as a user runs it, under Xvfb, against the craft database.
 */
public class MetisTest {

    /**
     * Relative path, resolved against the working directory; it is the two-step RD file most tests
     * import, and every import is expected to yield exactly two steps.
     */
    private static final File RDF = new File("src/test/resources/two-steps.rdf");

    /** Started by App as a user starts it, on a new database, logging in without saving. */
    @BeforeClass
    public static void startMetis() throws Exception {
        // Makes sure the home directory exists before the login dialog and configuration are used.
        new File(System.getProperty("user.home")).mkdirs();
        // Runs before App starts, so the login that follows finds no m_ tables and the schema is
        // rebuilt empty.
        dropMetisTables();
        // With no saved configuration, the login dialog shows and must be filled in by connect
        // below.
        new File(DatabaseLoginDialog.CRAFT_CONFIG).delete();
        // App.main runs on a separate thread so the test thread stays free to find and fill in the
        // login dialog while the application starts.
        Thread app = new Thread(new Runnable() {
            public void run() {
                App.main(new String[0]);
            }
        });
        app.start();
        // Blocks until the login dialog is showing (waitFor polls for up to about 60 s), then logs
        // in with the right password.
        connect(waitFor(DatabaseLoginDialog.class), "craft");
        // Gives App.main at most 60 s to return after the login; the test goes on either way.
        app.join(60000);
        waitUntilIdle();
        // Every later depiction or reaction edit goes through this stub script instead of a real
        // toolkit.
        Configuration.getConfiguration().setToolkitPath(new File("../stubs/moco-toolkit.sh").getAbsolutePath());
    }

    /** Types the login to the local craft database with the password given, and clicks Connect. */
    private static void connect(final DatabaseLoginDialog dialog, String password) {
        // The text fields are set from the test thread; only the click is queued on the event
        // thread.
        dialog.jtxtPort.setText("3306");
        dialog.jtxtUser.setText("craft");
        dialog.jtxtSchema.setText("craft");
        dialog.jpwdPassword.setText(password);
        // Queued with invokeLater, so a modal dialog opened by Connect, such as an error message,
        // does not block the caller, who then polls for it.
        onEdt(new Runnable() {
            public void run() {
                dialog.jbtnConnect.doClick();
            }
        });
    }

    /** METIS's tables are dropped; Hibernate creates them again, empty, at the login. */
    private static void dropMetisTables() throws Exception {
        Connection connection = DriverManager.getConnection(DatabaseLoginDialog.getDbUrl(), DatabaseLoginDialog.getDbUserName(), DatabaseLoginDialog.getDbPassword());
        try {
            Statement statement = connection.createStatement();
            // Applies to this connection only; it lets tables that reference one another be
            // dropped in any order.
            statement.execute("SET FOREIGN_KEY_CHECKS = 0");
            List<String> tables = new ArrayList<String>();
            // In the SQL pattern the backslash escapes the underscore, so only names starting with
            // a literal m_ match, not m followed by any character.
            for (ResultSet rs = statement.executeQuery("SHOW TABLES LIKE 'm\\_%'"); rs.next();) {
                tables.add(rs.getString(1));
            }
            // Names are collected first and dropped after the result set is read, because
            // executing DROP on the same statement would close that result set.
            for (String table : tables) {
                statement.execute("DROP TABLE " + table);
            }
        } finally {
            connection.close();
        }
    }

    /**
     * Checks what an import stores: a precursor chain, properties typed from the RD data fields,
     * and RXN records without the data lines.
     */
    @Test
    public void importStoresStepsPrecursorsAndProperties() throws Exception {
        // Unique per run, since steps() looks up the pathway by name with getSingleResult, which
        // throws when more than one pathway matches.
        String name = "import " + System.nanoTime();
        List<Reaction> steps = importPathway(name, RDF);
        // the same steps, loaded again, are found in a set of the first ones
        assertEquals(new HashSet<Reaction>(steps), new HashSet<Reaction>(steps(name)));
        // The chain runs first to second: the first step has no precursor and the second points at
        // the first.
        assertNull(steps.get(0).getPrecursor());
        assertEquals(steps.get(0), steps.get(1).getPrecursor());
        Map<String, List<String>> first = properties(steps.get(0)), second = properties(steps.get(1));
        assertEquals(Arrays.asList("R1"), first.get("MDL_REGISTRY"));
        assertEquals(Arrays.asList("Ethanol oxidation"), first.get("RXN:NAME"));
        // The file's YIELD of 85 comes back as a NumericValue whose content prints as 85.0.
        assertEquals(Arrays.asList("NumericValue 85.0"), first.get("YIELD"));
        assertTrue(first.get("RXN:SOLVENT").get(0).startsWith("MoleculeValue water"));
        assertEquals(Arrays.asList("NumericValue 72.5"), second.get("YIELD"));
        assertEquals(Arrays.asList("Ref A", "Ref B"), second.get("RXN:REFERENCE"));
        assertFalse(second.containsKey("RXN:SOLVENT"));
        // The $DTYPE data lines are moved into properties, not left in the stored record.
        assertFalse(steps.get(0).getRxnRecord().contains("$DTYPE"));
        // the second reaction has no coordinates: its record is generated, its fields kept
        assertFalse(steps.get(1).getRxnRecord().contains("    0.0000    0.0000    0.0000 C"));
        assertEquals(Arrays.asList("R2"), second.get("MDL_REGISTRY"));
    }

    @Test
    public void exportedPathwayImportsBackTheSame() throws Exception {
        String name = "export " + System.nanoTime();
        // The original steps are kept so each can be compared with its re-imported twin.
        List<Reaction> steps = importPathway(name, RDF);
        final JTable pathways = table("Pathway name");
        final int row = row(pathways, name);
        // Selection and export run in one queued task, and the export's file chooser is then found
        // by choose from the test thread.
        onEdt(new Runnable() {
            public void run() {
                pathways.setRowSelectionInterval(row, row);
                panel().exportSelectedPathways();
            }
        });
        File exported = new File("target/exported.rdf");
        // Starts with no file at this path, so what is imported back can only be this export's
        // output.
        exported.delete();
        choose(exported);
        waitUntilIdle();
        // A different name, so steps() finds the re-imported pathway and not the original.
        List<Reaction> back = importPathway("re" + name, exported);
        assertEquals(back.get(0), back.get(1).getPrecursor());
        for (int i = 0; i < 2; i++) {
            // Records are compared from $RFMT on (see rxn) together with all properties, step by
            // step in id order.
            assertEquals(rxn(steps.get(i)), rxn(back.get(i)));
            assertEquals(properties(steps.get(i)), properties(back.get(i)));
        }
    }

    @Test
    public void toolkitStandInDrawsReactionsAndMolecules() throws Exception {
        String rd = new String(Files.readAllBytes(RDF.toPath()));
        // The stub returns an icon of the requested size: 400 wide here.
        ImageIcon reaction = MocoWrapper.getInstance().depictReaction(rd, 400, 200);
        assertEquals(400, reaction.getIconWidth());
        // Takes the first molfile of the RD text, from the name line "ethanol" through the end of
        // the first "M  END"; the + 6 is the length of "M  END".
        String molfile = rd.substring(rd.indexOf("ethanol"), rd.indexOf("M  END") + 6);
        ImageIcon molecule = MocoWrapper.getInstance().depictMolecule(molfile, 200, 150);
        assertEquals(150, molecule.getIconHeight());
    }

    @Test
    public void reactionTypedInTheToolkitIsStoredWithItsHeaderValues() throws Exception {
        String name = "typed " + System.nanoTime();
        importPathway(name, RDF);
        selectRow(table("Pathway name"), name);
        // Adds a third, empty step to the pathway, which is then opened in the stub's reaction
        // editor.
        click(button("Add reaction"));
        waitUntilIdle();
        click(button("Edit reaction"));
        // a plain RXN typed into the stand-in's window, then OK
        Process xdotool = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", "Reaction editor",
                "windowfocus", "--sync", "mousemove", "--window", "%1", "50", "50", "click", "1", "sleep", "1", "type", "--file", "-").start();
        // xdotool waits for the visible "Reaction editor" window, focuses it, clicks inside at
        // 50,50, waits a second, then types whatever arrives on its standard input.
        xdotool.getOutputStream().write(("$RXN\nR9\n  typed\nMethane to methanol\n  1  1\n$MOL\nmethane\n\n\n"
                + "  1  0  0  0  0  0  0  0  0  0999 V2000\n    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\nM  END\n"
                + "$MOL\nmethanol\n\n\n  2  1  0  0  0  0  0  0  0  0999 V2000\n    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2990    0.7500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n  1  2  1  0  0  0  0\nM  END\n").getBytes());
        // Closing standard input ends the typed text, so xdotool can finish and waitFor returns
        // its exit code.
        xdotool.getOutputStream().close();
        assertEquals(0, xdotool.waitFor());
        // ctrl+Tab moves the focus out of the text area, where a plain Tab would be typed as text,
        // and space presses the button that then has focus.
        assertEquals(0, new ProcessBuilder("xdotool", "key", "ctrl+Tab", "space").start().waitFor());
        waitUntilIdle();
        List<Reaction> steps = steps(name);
        // Two imported steps plus the typed one.
        assertEquals(3, steps.size());
        Map<String, List<String>> typed = properties(steps.get(2));
        // The RXN header's name line R9 and its comment line become the MDL_REGISTRY and
        // MDL_COMMENT properties.
        assertEquals(Arrays.asList("R9"), typed.get("MDL_REGISTRY"));
        assertEquals(Arrays.asList("Methane to methanol"), typed.get("MDL_COMMENT"));
        assertTrue(steps.get(2).getRxnRecord().contains("methanol"));
    }

    @Test
    public void loginReportsAWrongPasswordThenConnectsAndSaves() throws Exception {
        File ini = new File(DatabaseLoginDialog.CRAFT_CONFIG);
        ini.delete();
        // A second, modal dialog is built but never shown; its fields and button are driven
        // directly.
        final DatabaseLoginDialog dialog = new DatabaseLoginDialog(null, true);
        // connect queues the click, so the error pane is found by polling instead of by waiting on
        // the click.
        connect(dialog, "wrong");
        JOptionPane error = waitFor(JOptionPane.class);
        assertTrue(error.getMessage().toString().contains("Access denied"));
        close(error);
        // A failed login must not write the configuration file.
        assertFalse(ini.exists());

        dialog.jpwdPassword.setText("craft");
        dialog.jcbSaveCredentials.setSelected(true);
        // invokeAndWait here, so the assertions below run only after the connect handler,
        // including the saving of credentials, has finished.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                dialog.jbtnConnect.doClick();
            }
        });
        assertFalse(dialog.isCancelled());
        Properties saved = new Properties();
        saved.load(new FileReader(ini));
        assertEquals("jdbc:mysql://localhost:3306/craft", saved.getProperty(DatabaseLoginDialog.DB_URL));
        assertEquals("craft", saved.getProperty(DatabaseLoginDialog.DB_USER));
        // The password is saved, but not as the text typed.
        assertNotEquals("craft", saved.getProperty(DatabaseLoginDialog.DB_PASSWORD));
        // A working entity manager shows the saved credentials connect; it is closed at once.
        DatabaseLoginDialog.initEntityManager().close();
        dialog.dispose();
    }

    @Test
    public void publishWritesReactantsAgentsAndProducts() throws Exception {
        List<Reaction> steps = publishPathway("publish " + System.nanoTime());
        // component roles: 0 reactant, 1 product, 2 agent (the solvent)
        assertEquals(Arrays.asList(0L, 1L, 2L), select(COMPONENTS, steps.get(0).getId()));
        // The second step has no solvent, so only its reactant and product roles are published.
        assertEquals(Arrays.asList(0L, 1L), select(COMPONENTS, steps.get(1).getId()));
    }

    @Test
    public void revokeRemovesOneStepOnly() throws Exception {
        String name = "revoke " + System.nanoTime();
        List<Reaction> steps = publishPathway(name);
        // Read before revoking, because revoking clears this column, as checked below.
        List<Long> craftIds = select("select craft_rxn_id from m_reaction where id = ?", steps.get(0).getId());
        selectRow(table("Pathway name"), name);
        selectRow(table("Name"), steps.get(0));
        menu("Revoke reactions...");
        // Revoking shows two option panes in turn; each is answered with OK.
        close(waitFor(JOptionPane.class));
        close(waitFor(JOptionPane.class));
        waitUntilIdle();
        // Both the craft reaction row and its component rows are gone for the revoked step.
        assertEquals(Arrays.asList(0L), select("select count(*) from craft_rxn where id = ?", craftIds.get(0)));
        assertEquals(Arrays.asList(0L), select("select count(*) from craft_rxn_component where rxn_id = ?", craftIds.get(0)));
        assertEquals(Arrays.asList((Long) null), select("select craft_rxn_id from m_reaction where id = ?", steps.get(0).getId()));
        // The second step, published together with the first, keeps its components.
        assertEquals(Arrays.asList(0L, 1L), select(COMPONENTS, steps.get(1).getId()));
    }

    @Test
    public void printingAPathwayPrintsOnePagePerReaction() throws Exception {
        String name = "print " + System.nanoTime();
        importPathway(name, RDF);
        selectRow(table("Pathway name"), name);
        // a new step, not edited, has no properties yet
        click(button("Add reaction"));
        waitUntilIdle();
        menu("Print pathways...");
        // the only print service is the PostScript file of PostScriptFile
        click(button("Print"));
        waitUntilIdle();
        String ps = new String(Files.readAllBytes(PostScriptFile.FILE.toPath()));
        // Splitting on the page marker gives one more piece than there are markers: with 3 steps,
        // "a%%Page:b%%Page:c%%Page:d" gives 4 pieces, so 3 pages.
        assertEquals(3, ps.split("%%Page:").length - 1);
        // Commits the added step, so the shared window is left with no pending change.
        click(button("Commit all changes"));
        waitUntilIdle();
    }

    @Test
    public void newKeyTakesTextAndNumericValuesThatAreStored() throws Exception {
        final String key = "key " + System.nanoTime();
        menu("Manage properties...");
        AvailablePropertiesPanel keys = waitFor(AvailablePropertiesPanel.class);
        JTable table = find(keys, JTable.class);
        // Selects row after row until the selected key is protected; there is no bound, so a table
        // with no protected key ends in an exception.
        for (int row = 0; null == keys.getSelectedPropertyKey() || !keys.getSelectedPropertyKey().isProtected(); row++) {
            table.setRowSelectionInterval(row, row);
        }
        assertFalse(button("Delete").isEnabled());
        // sorted by name, the new key, with no name yet, is not the last row
        final JTable keyTable = table;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Sorts by the first column before New, so the new row's position depends on the
                // sort.
                keyTable.getRowSorter().toggleSortOrder(0);
            }
        });
        click(button("New"));
        // click only queues the press; this waits until New has been handled before reading the
        // selection.
        waitForEdt();
        assertNull(keys.getSelectedPropertyKey().getName());
        // Every text field in the panel gets the key; they are filled in one queued task on the
        // event thread.
        final List<Component> fields = components(keys);
        onEdt(new Runnable() {
            public void run() {
                for (Component c : fields) {
                    if (c instanceof JTextField) {
                        ((JTextField) c).setText(key);
                    }
                }
            }
        });
        click(button("OK"));
        waitUntilIdle();

        String name = "values " + System.nanoTime();
        List<Reaction> steps = importPathway(name, RDF);
        selectRow(table("Pathway name"), name);
        selectRow(table("Name"), steps.get(0));
        final JTabbedPane tabs = find(panel(), JTabbedPane.class);
        onEdt(new Runnable() {
            public void run() {
                tabs.setSelectedIndex(tabs.indexOfTab("Reaction properties"));
            }
        });
        // The properties tab must be selected first, since tip searches the panel for this tooltip
        // without waiting.
        click(tip("Add property"));
        table = find(waitFor(AvailablePropertiesPanel.class), JTable.class);
        selectRow(table, key);
        click(button("OK"));
        waitUntilIdle();
        // One text value, then one numeric value, on the new key; the final assertion expects them
        // in this order.
        editNewValue("Text data", "some text");
        editNewValue("Numeric data", "12.5");
        click(button("Commit all changes"));
        waitUntilIdle();
        // A new entity manager, so the check reads what the commit stored and not what the window
        // still holds.
        EntityManager em = DatabaseLoginDialog.initEntityManager();
        assertEquals(Arrays.asList("some text", "NumericValue 12.5"), properties(em.find(Reaction.class, steps.get(0).getId())).get(key));
    }

    /** A record that does not parse is stored as it is, and the import goes on with the next one. */
    @Test
    public void recordThatDoesNotParseIsKeptAndTheImportGoesOn() throws Exception {
        List<Reaction> steps = importPathway("v3000 " + System.nanoTime(), new File("src/test/resources/v3000-first.rdf"));
        // The first record, which does not parse, is stored whole, data lines included.
        assertTrue(steps.get(0).getRxnRecord().contains("M  V30 COUNTS 1 1"));
        assertTrue(steps.get(0).getRxnRecord().contains("$DTYPE YIELD"));
        // The step that failed to parse still heads the chain, and the second step's YIELD is
        // typed as usual.
        assertEquals(steps.get(0), steps.get(1).getPrecursor());
        assertEquals(Arrays.asList("NumericValue 72.5"), properties(steps.get(1)).get("YIELD"));
    }

    /** Stored data cut short, or not compressed, reads as far as it goes instead of hanging. */
    @Test(timeout = 60000)
    public void storedDataCutShortOrNotCompressedIsReadAsFarAsItGoes() throws Exception {
        String rd = new String(Files.readAllBytes(RDF.toPath()));
        // The water molfile: from its name line through the first "M  END" after it.
        String molfile = rd.substring(rd.indexOf("water"), rd.indexOf("M  END", rd.indexOf("water")) + 6);
        EntityManager em = DatabaseLoginDialog.initEntityManager();
        Reaction reaction = new Reaction();
        reaction.setRxnRecord(rd);
        MoleculeValue value = new MoleculeValue();
        value.setContent(molfile);
        em.getTransaction().begin();
        em.persist(reaction);
        em.persist(value);
        em.getTransaction().commit();
        em.close();
        // SQL substring starts at 1, so rxn_data keeps only its first 40 bytes.
        update("update m_reaction set rxn_data = substring(rxn_data, 1, 40) where id = ?", reaction.getId());
        // Writes the plain molfile straight into the column, bypassing however the entity stores
        // its content.
        update("update m_data_molecule set content = ? where id = ?", molfile, value.getId());
        em = DatabaseLoginDialog.initEntityManager();
        String cut = em.find(Reaction.class, reaction.getId()).getRxnRecord();
        // The cut record reads back as a shorter prefix of the full RD text.
        assertTrue(rd.startsWith(cut));
        assertTrue(cut.length() < rd.length());
        // Content that was not stored through the entity reads back as an empty string.
        assertEquals("", em.find(MoleculeValue.class, value.getId()).getContent());
        em.close();
    }

    /** A commit that the database refuses is shown, and a commit of the corrected value goes through. */
    @Test
    public void commitThatFailsIsShown() throws Exception {
        String name = "commit " + System.nanoTime();
        importPathway(name, RDF);
        final JTable pathways = table("Pathway name");
        // over the 255 characters of the name column
        String tooLong = name + String.join("", Collections.nCopies(300, "x"));
        setValue(pathways, name, tooLong);
        click(button("Commit all changes"));
        JOptionPane error = waitFor(JOptionPane.class);
        assertTrue(String.valueOf(error.getMessage()), String.valueOf(error.getMessage()).contains("too long"));
        close(error);
        // The row now shows the long name, so it is found by that and set back.
        setValue(pathways, tooLong, name);
        click(button("Commit all changes"));
        waitUntilIdle();
        // After the corrected commit the pathway is still found under its name with both steps.
        assertEquals(2, steps(name).size());
    }

    /** Each import ends by reloading the pathways from the database; more imports keep no more connections open. */
    @Test
    public void importsGiveBackTheDatabaseConnections() throws Exception {
        // One import before counting, so connections opened once per session are already included
        // in before.
        importPathway("connections " + System.nanoTime(), RDF);
        int before = databaseConnections();
        for (int i = 0; i < 3; i++) {
            importPathway("connections " + System.nanoTime(), RDF);
        }
        int after = databaseConnections();
        // The message shows both counts if more connections are left open after three more
        // imports.
        assertTrue(before + " before, " + after + " after", after <= before);
    }

    /** Cancel in the toolkit file chooser keeps the configured path, even with a file highlighted. */
    @Test
    public void cancelledToolkitChooserKeepsThePath() throws Exception {
        File toolkit = Configuration.getConfiguration().getToolkitPath();
        try {
            menu("Program options...");
            OptionsDialog options = waitFor(OptionsDialog.class);
            for (Component c : components(options)) {
                // String.valueOf turns a missing tooltip into "null", so buttons without one are
                // skipped without a null check; every Browse button found is clicked.
                if (c instanceof AbstractButton && String.valueOf(((AbstractButton) c).getToolTipText()).contains("Browse")) {
                    click((AbstractButton) c);
                }
            }
            final JFileChooser chooser = waitFor(JFileChooser.class);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // A file is highlighted and then cancelled in one queued task, the case that
                    // must keep the path.
                    chooser.setSelectedFile(new File("pom.xml").getAbsoluteFile());
                    chooser.cancelSelection();
                }
            });
            waitForEdt();
            // The options dialog is cancelled too, so it stores nothing either.
            click(button("Cancel"));
            waitUntilIdle();
            assertEquals(toolkit, Configuration.getConfiguration().getToolkitPath());
        } finally {
            // Restored whatever happened, because later tests depend on the stub toolkit path.
            Configuration.getConfiguration().setToolkitPath(toolkit.getAbsolutePath());
        }
    }

    /** The open connections of this process to the database port (3306), read from /proc. */
    private static int databaseConnections() throws Exception {
        // Socket inode numbers of this process's open descriptors: a link such as socket:[12345]
        // gives 12345 after the 8-character prefix and before the final bracket.
        List<String> sockets = new ArrayList<String>();
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String link = String.valueOf(Files.readSymbolicLink(fd.toPath()));
                if (link.startsWith("socket:[")) {
                    sockets.add(link.substring(8, link.length() - 1));
                }
            } catch (java.io.IOException closedMeanwhile) {
            }
        }
        int count = 0;
        for (String table : new String[] {"/proc/self/net/tcp", "/proc/self/net/tcp6"}) {
            for (String line : Files.readAllLines(new File(table).toPath())) {
                // After splitting, column 2 is the remote address as hex address:port, column 3
                // the state, where 01 means established, and column 9 the socket inode. Hex 0CEA
                // is 3306, and the header line never matches.
                String[] f = line.trim().split("\\s+");
                if (f.length > 9 && f[2].endsWith(":0CEA") && "01".equals(f[3]) && sockets.contains(f[9])) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Sets the first cell of the row that shows the old value. */
    private static void setValue(final JTable table, Object old, final Object value) throws Exception {
        // Throws AssertionError if no row shows the old value in column 0.
        final int row = row(table, old);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                table.setValueAt(value, row, 0);
            }
        });
    }

    private static void update(String sql, Object... parameters) throws Exception {
        Connection connection = DriverManager.getConnection(DatabaseLoginDialog.getDbUrl(), DatabaseLoginDialog.getDbUserName(), DatabaseLoginDialog.getDbPassword());
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            // Each call must change exactly one row, so a wrong id fails here instead of later.
            assertEquals(1, statement.executeUpdate());
        } finally {
            connection.close();
        }
    }

    /** Adds a value of the type through the Add value popup and edits it in the PropertyEditor. */
    private static void editNewValue(String type, String text) throws Exception {
        // The Add value popup offers one button per value type, found by its text.
        click(tip("Add value"));
        click(button(type));
        click(tip("Edit value"));
        find(waitFor(PropertyEditor.class), JTextPane.class).setText(text);
        click(button("OK"));
        waitUntilIdle();
    }

    /**
     * The component roles, in ascending order, of the craft reaction an m_reaction row points to;
     * the join with craft_molecule keeps only components whose molecule row exists.
     */
    private static final String COMPONENTS = "select c.comp_role from m_reaction r join craft_rxn_component c on c.rxn_id = r.craft_rxn_id"
            + " join craft_molecule m on m.id = c.mol_id where r.id = ? order by c.comp_role";

    /** CRAFT knowledge base › Publish pathways on an imported pathway. */
    private static List<Reaction> publishPathway(String name) throws Exception {
        List<Reaction> steps = importPathway(name, RDF);
        selectRow(table("Pathway name"), name);
        menu("Publish pathways...");
        // Publishing has no dialog to answer; the test waits until the window is quiet.
        waitUntilIdle();
        return steps;
    }

    /** The first column of the query's rows, as numbers. */
    private static List<Long> select(String sql, Object parameter) throws Exception {
        Connection connection = DriverManager.getConnection(DatabaseLoginDialog.getDbUrl(), DatabaseLoginDialog.getDbUserName(), DatabaseLoginDialog.getDbPassword());
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            statement.setObject(1, parameter);
            List<Long> values = new ArrayList<Long>();
            for (ResultSet rs = statement.executeQuery(); rs.next();) {
                // getLong gives 0 for SQL NULL, so NULL is checked first and kept as null, as the
                // revoke test needs.
                values.add(null == rs.getObject(1) ? null : rs.getLong(1));
            }
            return values;
        } finally {
            connection.close();
        }
    }

    /** File › Import pathway: names the pathway, picks the file, waits for the stored steps. */
    private static List<Reaction> importPathway(String name, File file) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                panel().importPathwayFromFile();
            }
        });
        // the name prompt is answered until the file chooser shows, in case it was answered while it was opening
        for (int i = 0; null == showing(JFileChooser.class) && i < 600; i++) {
            JOptionPane input = showing(JOptionPane.class);
            if (null != input) {
                // Only the name prompt is expected here; the message is shown if another pane
                // appears.
                assertTrue(String.valueOf(input.getMessage()), input.getWantsInput());
                input.setInputValue(name);
                close(input);
            }
            Thread.sleep(100);
        }
        choose(file);
        waitUntilIdle();
        List<Reaction> steps = steps(name);
        // Every import in these tests is of a two-step file.
        assertEquals(2, steps.size());
        return steps;
    }

    /** The stored steps of the named pathway, in the order they were added. */
    private static List<Reaction> steps(String name) {
        EntityManager em = DatabaseLoginDialog.initEntityManager();
        // getSingleResult throws when no pathway or more than one has the name.
        Pathway pathway = (Pathway) em.createQuery("SELECT P FROM Pathway P WHERE P.name = :name").setParameter("name", name).getSingleResult();
        List<Reaction> steps = new ArrayList<Reaction>(pathway.getSteps());
        // Sorted by ascending id, so index 0 is the first step stored.
        Collections.sort(steps, new Comparator<Reaction>() {
            public int compare(Reaction a, Reaction b) {
                return a.getId().compareTo(b.getId());
            }
        });
        return steps;
    }

    private static String rxn(Reaction reaction) {
        String record = reaction.getRxnRecord();
        // Drops whatever comes before the first $RFMT and trims the end, so records from the two
        // imports compare by reaction content alone; a record without $RFMT makes indexOf return
        // -1 and substring throw.
        return record.substring(record.indexOf("$RFMT")).trim();
    }

    /** Property description to its values, as "type content" for molecule and numeric values. */
    private static Map<String, List<String>> properties(Reaction reaction) {
        Map<String, List<String>> map = new TreeMap<String, List<String>>();
        for (PropertyAssignment pa : reaction.getAssignedProperties()) {
            List<String> values = new ArrayList<String>();
            for (AnyValue<?> v : pa.getValues()) {
                // Text values keep plain content, while molecule and numeric values get their
                // class name first: a NumericValue with content 85.0 gives "NumericValue 85.0".
                String type = v instanceof MoleculeValue || v instanceof NumericValue ? v.getClass().getSimpleName() + " " : "";
                values.add(type + v.getContent());
            }
            // Two assignments with the same description would leave only the later one; the
            // TreeMap orders keys by description.
            map.put(pa.getPropertyKey().getDescription(), values);
        }
        return map;
    }

    private static PathwayEditPanel panel() {
        return find(MainWindow.getInstance(), PathwayEditPanel.class);
    }

    private static JTable table(String column) throws Exception {
        for (Component c : components(MainWindow.getInstance())) {
            // The first table whose first column has this name; tables are told apart by their
            // first column header.
            if (c instanceof JTable && column.equals(((JTable) c).getColumnName(0))) {
                return (JTable) c;
            }
        }
        throw new AssertionError("no table " + column);
    }

    private static int row(JTable table, Object value) {
        for (int i = 0; i < table.getRowCount(); i++) {
            // Compared with equals against the first column, so a Reaction given as value matches
            // a cell holding an equal Reaction.
            if (value.equals(table.getValueAt(i, 0))) {
                return i;
            }
        }
        throw new AssertionError("no row " + value);
    }

    private static void selectRow(final JTable table, Object value) throws Exception {
        final int row = row(table, value);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                table.setRowSelectionInterval(row, row);
            }
        });
    }

    private static void menu(String text) throws Exception {
        // Walks the main window, JMenu items included, and clicks the first button with this text.
        for (Component c : components(MainWindow.getInstance())) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                click((AbstractButton) c);
                return;
            }
        }
        throw new AssertionError("no menu " + text);
    }

    private static void click(final AbstractButton button) {
        onEdt(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    /** Waits for a showing button with the text, in a dialog or a popup. */
    private static AbstractButton button(String text) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                // Only windows that are showing are searched, and within them only showing
                // buttons, so a hidden button with the same text in an earlier dialog is passed
                // over.
                for (Component c : w.isShowing() ? components(w) : new ArrayList<Component>()) {
                    if (c.isShowing() && c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                        return (AbstractButton) c;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no button " + text);
    }

    private static AbstractButton tip(String tip) throws Exception {
        // Searches the pathway panel only, with no waiting, so the button must already exist.
        for (Component c : components(panel())) {
            if (c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no button " + tip);
    }

    private static void choose(final File file) throws Exception {
        final JFileChooser chooser = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Selection and approval run in one task, so the chooser never sees the one
                // without the other.
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    private static void close(final JOptionPane pane) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Setting the pane's value is what closes the dialog built around it, as if its OK
                // button were pressed.
                pane.setValue(JOptionPane.OK_OPTION);
            }
        });
    }

    private static void onEdt(Runnable r) {
        // Does not wait; see connect for why clicks are queued this way.
        SwingUtilities.invokeLater(r);
    }

    /** A component of the type in a showing dialog, or null. */
    private static <T extends Component> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            // The main window is left out, so a component counts only when it sits in a dialog or
            // another window.
            T found = w.isShowing() && !(w instanceof MainWindow) ? find(w, type) : null;
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    /** Waits for a component of the type in a showing dialog. */
    private static <T extends Component> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 600; i++) {
            T found = showing(type);
            if (null != found) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until the events queued so far are handled. */
    private static void waitForEdt() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    /** Waits until the events queued so far are handled and no dialog has been showing for a second. */
    private static void waitUntilIdle() throws Exception {
        waitForEdt();
        // Polls every 100 ms and stops after 10 quiet checks in a row, about one second with no
        // dialog showing, or after 1200 checks, about 120 s, without failing.
        for (int quiet = 0, i = 0; quiet < 10 && i < 1200; i++) {
            boolean showing = false;
            for (Window w : Window.getWindows()) {
                showing |= w.isShowing() && !(w instanceof MainWindow);
            }
            // Any showing dialog resets the count, so short gaps between dialogs do not end the
            // wait.
            quiet = showing ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    private static <T extends Component> T find(Component c, Class<T> type) {
        for (Component d : components(c)) {
            // Depth-first order, so the outermost, then earliest, match is returned.
            if (type.isInstance(d)) {
                return type.cast(d);
            }
        }
        return null;
    }

    private static List<Component> components(Component c) {
        List<Component> all = new ArrayList<Component>();
        all.add(c);
        if (c instanceof Container) {
            // A JMenu's items are in its popup, not among its children, so getMenuComponents is
            // used to reach menu items.
            for (Component d : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : ((Container) c).getComponents()) {
                all.addAll(components(d));
            }
        }
        return all;
    }
}
