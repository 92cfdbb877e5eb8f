/* Stand-in for the Vuze client (the maker's, not used here): the plug-ins the client has loaded. This plain host
 * loads no other plug-in. */
package org.gudy.azureus2.plugins;

import org.gudy.azureus2.plugins.installer.PluginInstaller;

public class PluginManager {
    private final PluginInstaller installer = new PluginInstaller();

    /**
     * Always null here, even for this plug-in's own id; the client gives the interface of any
     * loaded plug-in with that id.
     */
    public PluginInterface getPluginInterfaceByID(String id) {
        return null;
    }

    public PluginInstaller getPluginInstaller() {
        return installer;
    }
}
