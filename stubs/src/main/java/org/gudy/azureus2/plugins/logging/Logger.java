/* Stand-in for the Vuze client (the maker's, not used here): hands out a plug-in's log channels. */
package org.gudy.azureus2.plugins.logging;

import java.io.File;

public class Logger {
    private final File user_dir;

    public Logger(File user_dir) {
        this.user_dir = user_dir;
    }

    public LoggerChannel getChannel(String name) {
        return new LoggerChannel(name, new File(user_dir, name + ".log"));
    }
}
