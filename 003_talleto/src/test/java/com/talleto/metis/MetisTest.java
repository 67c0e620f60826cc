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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.log4j.PropertyConfigurator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * METIS run as a user runs it, under Xvfb, against the craft database.
 */
public class MetisTest {

    private static final File RDF = new File("src/test/resources/two-steps.rdf");

    @BeforeClass
    public static void startMetis() throws Exception {
        PropertyConfigurator.configure(App.class.getResource("/com/talleto/metis/log4j.properties"));
        new File(System.getProperty("user.home")).mkdirs();
        Configuration.getConfiguration().setToolkitPath(new File("../stubs/moco-toolkit.sh").getAbsolutePath());
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                MainWindow.getInstance().setVisible(true);
            }
        });
    }

    @Test
    public void importStoresStepsPrecursorsAndProperties() throws Exception {
        List<Reaction> steps = importPathway("import " + System.nanoTime(), RDF);
        assertNull(steps.get(0).getPrecursor());
        assertEquals(steps.get(0), steps.get(1).getPrecursor());
        Map<String, List<String>> first = properties(steps.get(0)), second = properties(steps.get(1));
        assertEquals(Arrays.asList("R1"), first.get("MDL_REGISTRY"));
        assertEquals(Arrays.asList("Ethanol oxidation"), first.get("RXN:NAME"));
        assertEquals(Arrays.asList("NumericValue 85.0"), first.get("YIELD"));
        assertTrue(first.get("RXN:SOLVENT").get(0).startsWith("MoleculeValue water"));
        assertEquals(Arrays.asList("NumericValue 72.5"), second.get("YIELD"));
        assertEquals(Arrays.asList("Ref A", "Ref B"), second.get("RXN:REFERENCE"));
        assertFalse(second.containsKey("RXN:SOLVENT"));
        assertFalse(steps.get(0).getRxnRecord().contains("$DTYPE"));
        // the second reaction has no coordinates: its record is generated, its fields kept
        assertFalse(steps.get(1).getRxnRecord().contains("    0.0000    0.0000    0.0000 C"));
        assertEquals(Arrays.asList("R2"), second.get("MDL_REGISTRY"));
    }

    @Test
    public void exportedPathwayImportsBackTheSame() throws Exception {
        String name = "export " + System.nanoTime();
        List<Reaction> steps = importPathway(name, RDF);
        final JTable pathways = table("Pathway name");
        final int row = row(pathways, name);
        onEdt(new Runnable() {
            public void run() {
                pathways.setRowSelectionInterval(row, row);
                panel().exportSelectedPathways();
            }
        });
        File exported = new File("target/exported.rdf");
        exported.delete();
        choose(exported);
        waitUntilIdle();
        List<Reaction> back = importPathway("re" + name, exported);
        assertEquals(back.get(0), back.get(1).getPrecursor());
        for (int i = 0; i < 2; i++) {
            assertEquals(rxn(steps.get(i)), rxn(back.get(i)));
            assertEquals(properties(steps.get(i)), properties(back.get(i)));
        }
    }

    @Test
    public void toolkitStandInDrawsReactionsAndMolecules() throws Exception {
        String rd = new String(Files.readAllBytes(RDF.toPath()));
        ImageIcon reaction = MocoWrapper.getInstance().depictReaction(rd, 400, 200);
        assertEquals(400, reaction.getIconWidth());
        String molfile = rd.substring(rd.indexOf("ethanol"), rd.indexOf("M  END") + 6);
        ImageIcon molecule = MocoWrapper.getInstance().depictMolecule(molfile, 200, 150);
        assertEquals(150, molecule.getIconHeight());
    }

    @Test
    public void loginReportsAWrongPasswordThenConnectsAndSaves() throws Exception {
        File ini = new File(DatabaseLoginDialog.CRAFT_CONFIG);
        ini.delete();
        final DatabaseLoginDialog dialog = new DatabaseLoginDialog(null, true);
        dialog.jtxtPort.setText("3306");
        dialog.jtxtUser.setText("craft");
        dialog.jtxtSchema.setText("craft");
        dialog.jpwdPassword.setText("wrong");
        onEdt(new Runnable() {
            public void run() {
                dialog.jbtnConnect.doClick();
            }
        });
        JOptionPane error = waitFor(JOptionPane.class);
        assertTrue(error.getMessage().toString().contains("Access denied"));
        close(error);
        assertFalse(ini.exists());

        dialog.jpwdPassword.setText("craft");
        dialog.jcbSaveCredentials.setSelected(true);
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
        assertNotEquals("craft", saved.getProperty(DatabaseLoginDialog.DB_PASSWORD));
        DatabaseLoginDialog.initEntityManager().close();
        dialog.dispose();
    }

    /** File › Import pathway: names the pathway, picks the file, waits for the stored steps. */
    private static List<Reaction> importPathway(String name, File file) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                panel().importPathwayFromFile();
            }
        });
        JOptionPane input = waitFor(JOptionPane.class);
        input.setInputValue(name);
        close(input);
        choose(file);
        waitUntilIdle();
        EntityManager em = DatabaseLoginDialog.initEntityManager();
        Pathway pathway = (Pathway) em.createQuery("SELECT P FROM Pathway P WHERE P.name = :name").setParameter("name", name).getSingleResult();
        List<Reaction> steps = new ArrayList<Reaction>(pathway.getSteps());
        Collections.sort(steps, new Comparator<Reaction>() {
            public int compare(Reaction a, Reaction b) {
                return a.getId().compareTo(b.getId());
            }
        });
        assertEquals(2, steps.size());
        return steps;
    }

    private static String rxn(Reaction reaction) {
        String record = reaction.getRxnRecord();
        return record.substring(record.indexOf("$RFMT")).trim();
    }

    /** Property description to its values, as "type content" for molecule and numeric values. */
    private static Map<String, List<String>> properties(Reaction reaction) {
        Map<String, List<String>> map = new TreeMap<String, List<String>>();
        for (PropertyAssignment pa : reaction.getAssignedProperties()) {
            List<String> values = new ArrayList<String>();
            for (AnyValue<?> v : pa.getValues()) {
                String type = v instanceof MoleculeValue || v instanceof NumericValue ? v.getClass().getSimpleName() + " " : "";
                values.add(type + v.getContent());
            }
            map.put(pa.getPropertyKey().getDescription(), values);
        }
        return map;
    }

    private static PathwayEditPanel panel() {
        return find(MainWindow.getInstance(), PathwayEditPanel.class);
    }

    private static JTable table(String column) throws Exception {
        for (Component c : components(MainWindow.getInstance())) {
            if (c instanceof JTable && column.equals(((JTable) c).getColumnName(0))) {
                return (JTable) c;
            }
        }
        throw new AssertionError("no table " + column);
    }

    private static int row(JTable table, String value) {
        for (int i = 0; i < table.getRowCount(); i++) {
            if (value.equals(table.getValueAt(i, 0))) {
                return i;
            }
        }
        throw new AssertionError("no row " + value);
    }

    private static void choose(final File file) throws Exception {
        final JFileChooser chooser = waitFor(JFileChooser.class);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
        });
    }

    private static void close(final JOptionPane pane) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                pane.setValue(JOptionPane.OK_OPTION);
            }
        });
    }

    private static void onEdt(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Waits for a component of the type in a showing dialog. */
    private static <T extends Component> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() && w != MainWindow.getInstance() ? find(w, type) : null;
                if (null != found) {
                    return found;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Waits until no dialog has been showing for a second. */
    private static void waitUntilIdle() throws Exception {
        for (int quiet = 0, i = 0; quiet < 10 && i < 1200; i++) {
            boolean showing = false;
            for (Window w : Window.getWindows()) {
                showing |= w.isShowing() && w != MainWindow.getInstance();
            }
            quiet = showing ? 0 : quiet + 1;
            Thread.sleep(100);
        }
    }

    private static <T extends Component> T find(Component c, Class<T> type) {
        for (Component d : components(c)) {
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
            for (Component d : ((Container) c).getComponents()) {
                all.addAll(components(d));
            }
        }
        return all;
    }
}
