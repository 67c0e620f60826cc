/*
 * Runs shell commands through ExternalProcessRunner. Long standard output and standard error must
 * both come back, and a time-out must return early with a fixed message.
 */
package com.talleto.craft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ExternalProcessRunnerTest {

    @Test
    public void capturesLongOutputAndErrors() {
        // more output than a pipe buffer holds
        String out = ExternalProcessRunner.run(new File("."),
                Arrays.asList("sh", "-c", "seq 1 100000; echo oops >&2; exit 3"), 0);
        assertTrue(out.startsWith("1\n2\n"));
        assertTrue(out.contains("\n100000\n"));
        // The standard error text ends up after all of the standard output.
        assertTrue(out.endsWith("oops\n"));
    }

    @Test
    public void honoursTimeOut() {
        long start = System.currentTimeMillis();
        String out = ExternalProcessRunner.run(new File("."), Arrays.asList("sleep", "20"), 1);
        assertEquals("Time-out while running external process", out);
        // Well under the 20-second sleep, so the runner returned without waiting for the command
        // to finish.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
