/* Stand-in for the Vuze client (the maker's, not used here): a plug-in's settings (kept in memory here) and its
 * user directory. */
package org.gudy.azureus2.plugins;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginConfig {
    private final File user_dir;
    private final Map<String, Object> parameters = new ConcurrentHashMap<>();

    PluginConfig(File user_dir) {
        this.user_dir = user_dir;
    }

    public File getPluginUserFile(String name) {
        user_dir.mkdirs();
        return new File(user_dir, name);
    }

    public String getPluginStringParameter(String key) {
        return String.valueOf(parameters.getOrDefault(key, ""));
    }

    public int getPluginIntParameter(String key, int default_value) {
        return (Integer) parameters.getOrDefault(key, default_value);
    }

    public void setPluginParameter(String key, int value) {
        parameters.put(key, value);
    }
}
