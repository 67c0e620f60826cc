package com.talleto.craft;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This abstract class provides methods to run an external process and wait
 * for it to finish, or if this operation is taking too long, to stop waiting
 * and kill the process.
 */
public abstract class ExternalProcessRunner {
    private static Logger log = Logger
            .getLogger(ExternalProcessRunner.class);

    /**
     * Runs an arbitrary external command and returns the standard output.
     * If the process takes too long to execute time-out feature ensures 
     * the waiting is terminated and the process is sent to death.
     * 
     * @param wd the working directory
     * @param command the command split as a list of strings
     * @param seconds the maximum time allowed in seconds. 
     *     Set to 0 for no timeout.
     * @return the output of the process with standard output and error 
     *     concatenated. If an exception is found, null is returned.
     * @see DaemonThread
     */
    public static String run(File wd, List<String> command, int seconds) {
        try {
            log.debug("Starting " + command.toString());
            DaemonThread subprocess = new DaemonThread(wd, command);
            long startTime = 0;
            // Converts the limit to milliseconds, e.g. 30 seconds gives 30000.
            long maxTime = seconds * 1000;
            startTime = System.currentTimeMillis();
            subprocess.start();
            // Polls once a second, so a time-out is noticed up to about a second late. With
            // seconds == 0 the loop waits until the thread ends.
            while (subprocess.isAlive()
                    && (seconds == 0 
                            || ((System.currentTimeMillis() - startTime) <= maxTime))) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait; the loop keeps polling.
                    log.warn("Thread interrupted");
                }
            }
            // The process is killed only if it is still running and the limit has passed.
            if (subprocess.isAlive() && seconds != 0
                    && ((System.currentTimeMillis() - startTime) >= maxTime)) {
                subprocess.kill();
            }
            // This is null if the thread failed before setting it, or the time-out message after a
            // kill.
            return subprocess.output;
        } catch (Exception e) {
            log.error("Could not run command " + command.toString(), e);
            return null;
        }
    }

    /**
     * This thread starts the external process in a background thread. It can be
     * stopped if it takes too long.
     */
    static class DaemonThread extends Thread {
        /**
         * Stays null until the output has been fully read. kill() replaces it with a time-out
         * message.
         */
        String output = null;
        // The command to run and the working directory from where to run it
        List<String> cmd;
        File workDir;
        Process subprocess;
        private boolean isWindows = true;

        public DaemonThread(File workDir, List<String> command) {
            super();
            this.workDir = workDir;
            this.cmd = command;
            // A daemon thread does not keep the JVM alive if the process hangs.
            setDaemon(true);
            isWindows = System.getProperty("os.name").toLowerCase()
                .indexOf("win") > -1;
        }

        public void kill() {
            if (null != subprocess) {
                subprocess.destroy();
                log.warn("Time-out in " + cmd.toString());
                output = "Time-out while running external process";
            }
        }

        public void run() {
            super.run();
            StringBuffer result = new StringBuffer();
            try {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.directory(workDir);
                // Standard error is merged into standard output, so the read loop below collects
                // both.
                pb.redirectErrorStream(true);
                subprocess = pb.start();
                int ev = -1;
                // The output is read before waiting for the exit value, so a child that writes
                // more than the pipe holds does not block.
                String line;
                BufferedReader stdout = new BufferedReader(new InputStreamReader(
                        subprocess.getInputStream()));
                BufferedReader stderr = new BufferedReader(new InputStreamReader(
                        subprocess.getErrorStream()));
                line = stdout.readLine();
                while (null != line) {
                    result.append(line).append("\n");
                    line = stdout.readLine();
                }
                ev = subprocess.waitFor();
                if (ev != 0) {
                    line = stderr.readLine();
                    while (null != line) {
                        result.append(line).append("\n");
                        line = stderr.readLine();
                    }
                }
                stdout.close();
                stderr.close();
                output = result.toString();
                // A non-zero exit code is only logged; the collected text is still returned.
                log.debug("Exit code " + ev);
            } catch (Exception e) {
                log.error("Error running external process", e);
            }
        }
    }
}
