/*
 * Runs an external command and returns its exit code and both output streams as text.
 */
package com.norrelio.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {
    /**
     * Plain holder; an exitValue of -1 with empty outputs also marks a launch, read or interrupt
     * failure.
     */
    public static class ShellExecuteResult {
        public int exitValue;
        public String stdout;
        public String stderr;

        public ShellExecuteResult(int exitValue, String stdout, String stderr) {
            this.exitValue = exitValue;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and runs it directly without a shell,
     * so pipes, redirection and quoting are not interpreted. Each captured line gets a trailing
     * newline, so the output ok comes back as "ok\n".
     */
    public static ShellExecuteResult execute(String command) {
        BufferedReader reader;

        try {
            Process p = Runtime.getRuntime().exec(command);

            // stderr is read on its own thread while stdout is read below, so that neither pipe
            // fills up and blocks the command.
            StringBuilder stderr = new StringBuilder();
            Thread stderrReader = new Thread(() -> {
                try (BufferedReader errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()))) {
                    String errorLine;
                    while ((errorLine = errorReader.readLine()) != null) {
                        stderr.append(errorLine).append('\n');
                    }
                } catch (IOException ignored) {
                    // what was read so far is kept
                }
            });
            stderrReader.start();

            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            StringBuilder stdout = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stdout.append(line).append('\n');
            }
            reader.close();
            // Joining before waitFor ensures stderr is fully collected before it is read, and
            // after the join only this thread touches the builder.
            stderrReader.join();

            return new ShellExecuteResult(p.waitFor(), stdout.toString(), stderr.toString());
        } catch (IOException | InterruptedException e) {
            Log.e("Shell", "Command execute failed: " + command, e);
            return new ShellExecuteResult(-1, "", "");
        }
    }

    private Shell() {
    }
}
