/* Stand-in for the Vuze client (the maker's, not used here): the running client core. */
package com.galderia.azureus.core;

import org.gudy.azureus2.plugins.PluginManager;

public class AzureusCore {
    private final PluginManager plugin_manager = new PluginManager();

    public PluginManager getPluginManager() {
        return plugin_manager;
    }
}
