/* Stand-in for the Vuze client (the maker's, not used here): a plug-in from the client's standard list. */
package org.gudy.azureus2.plugins.installer;

import org.gudy.azureus2.plugins.PluginInterface;

public interface StandardPlugin extends InstallablePlugin {
    String getId();

    boolean isAlreadyInstalled();

    PluginInterface getAlreadyInstalledPlugin();
}
