package com.norrelio.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Shell {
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
     * Runs the command and collects its exit value and both output streams. A failure to start the
     * process yields exit value -1 with empty output.
     */
    public static ShellExecuteResult execute(String command) {
        BufferedReader reader;

        try {
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell,
            // so quoting, pipes and redirects are not interpreted.
            Process p = Runtime.getRuntime().exec(command);

            reader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String line;
            StringBuilder stderr = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so every line is re-terminated with '\n',
                // including a last line that had none.
                stderr.append(line).append('\n');
            }
            reader.close();

            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            StringBuilder stdout = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                stdout.append(line).append('\n');
            }
            reader.close();

            return new ShellExecuteResult(p.exitValue(), stdout.toString(), stderr.toString());
        } catch (IOException e) {
            Log.e("Shell", "Command execute failed: " + command, e);
            return new ShellExecuteResult(-1, "", "");
        }
    }

    private Shell() {
    }
}
