/* Stand-in for the Vuze client (the maker's, not used here): a plug-in's log channel. Lines print on standard
 * output; a diagnostic channel also writes them to its log file once diagnostics
 * are forced on (diagnostic_logger.force, which plug-ins set). */
package org.gudy.azureus2.plugins.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LoggerChannel {
    private final String name;
    private final File log_file;
    private DiagnosticLogger diagnostic_logger;

    LoggerChannel(String name, File log_file) {
        this.name = name;
        this.log_file = log_file;
    }

    public void setDiagnostic() {
        diagnostic_logger = new DiagnosticLogger();
    }

    public void log(String text) {
        String line = "[" + name + "] " + text;
        System.out.println(line);
        if (diagnostic_logger != null && diagnostic_logger.force) {
            try (FileWriter out = new FileWriter(log_file, true)) {
                out.write(line + System.lineSeparator());
            } catch (IOException e) {
                System.err.println("can't write " + log_file + ": " + e);
            }
        }
    }

    public void log(String text, Throwable error) {
        log(text + ": " + error);
    }

    private static class DiagnosticLogger {
        private boolean force;
    }
}
