package com.talleto.craft.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talleto.craft.dialogs.DBLoginDialog;

/**
 * CraftExample run as the README runs it, in a child JVM whose home folder holds the login that
 * DBLoginDialog saved; xdotool answers its dialogs.
 */
public class CraftExampleTest {

    private static final File HOME = new File("target/home").getAbsoluteFile();

    @BeforeClass
    public static void home() {
        HOME.mkdirs();
        System.setProperty("user.home", HOME.getPath());
    }

    /** Saves the login to the local craft database through the dialog, with the password given. */
    private static void saveLogin(String password) throws Exception {
        DBLoginDialog login = new DBLoginDialog(null, true);
        String[][] fields = {{"jtxtHost", "localhost"}, {"jtxtPort", "3306"}, {"jtxtUser", "craft"}, {"jpwdPassword", password}, {"jtxtSchema", "craft"}};
        for (String[] field : fields) {
            ((JTextComponent) component(login, field[0])).setText(field[1]);
        }
        ((AbstractButton) component(login, "jcbSaveCredentials")).setSelected(true);
        ((AbstractButton) component(login, "jbtnConnect")).doClick();
        login.dispose();
    }

    private static Object component(DBLoginDialog login, String name) throws Exception {
        Field field = DBLoginDialog.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(login);
    }

    /** Runs the example on the input while xdotool presses OK in the dialog with the title; gives the exit code. */
    private static int runAnswering(String title, File input) throws Exception {
        Process example = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-DCdkUseLegacyAtomContainer=true", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Duser.home=" + HOME,
                "-cp", System.getProperty("java.class.path"), CraftExample.class.getName(), input.getPath()).inheritIO().start();
        try {
            Process dialog = new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", title, "windowfocus", "--sync",
                    "mousemove", "--window", "%1", "5", "5", "click", "1").start();
            assertTrue("no dialog " + title, dialog.waitFor(60, TimeUnit.SECONDS));
            // OK has the focus; a key that comes before the dialog takes keys is lost, so it is pressed again
            for (int i = 0; i < 60 && !example.waitFor(1, TimeUnit.SECONDS); i++) {
                new ProcessBuilder("xdotool", "key", "space").start().waitFor();
            }
            assertFalse("the example still runs", example.isAlive());
            return example.exitValue();
        } finally {
            example.destroyForcibly();
        }
    }

    @Test
    public void wrongPasswordIsReportedAndEnds() throws Exception {
        saveLogin("wrong");
        assertEquals(1, runAnswering("Database login", new File("data/input.smi")));
    }

    @Test
    public void textFileAsInputEnds() throws Exception {
        saveLogin("craft");
        File text = new File("target/notes.txt");
        Files.write(text.toPath(), "not a structure".getBytes());
        assertEquals(1, runAnswering("Tick the rules to apply", text));
    }
}
