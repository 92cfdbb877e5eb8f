/* Stand-in for the Vuze client (the maker's, not used here): hears how a plug-in installation ends. */
package org.gudy.azureus2.plugins.installer;

import org.gudy.azureus2.plugins.PluginException;

public interface PluginInstallationListener {
    void completed();

    void cancelled();

    void failed(PluginException e);
}
