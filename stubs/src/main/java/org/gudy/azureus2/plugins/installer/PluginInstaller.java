/* Stand-in for the Vuze client (the maker's, not used here): installs plug-ins from the client's standard list,
 * which this plain host does not have: it finds none and installs none. */
package org.gudy.azureus2.plugins.installer;

import java.util.Map;

import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.update.UpdateCheckInstance;

public class PluginInstaller {
    public StandardPlugin getStandardPlugin(String id) {
        return null;
    }

    public UpdateCheckInstance install(InstallablePlugin[] plugins, boolean shared, Map<Integer, Object> properties,
            PluginInstallationListener listener) throws PluginException {
        throw new PluginException("no standard plug-ins to install in this host");
    }
}
