/* Stand-in for the Vuze client (the maker's, not used here): a plug-in that the client starts and can unload. */
package org.gudy.azureus2.plugins;

public interface UnloadablePlugin {
    void initialize(PluginInterface plugin_interface) throws PluginException;

    void unload() throws PluginException;
}
