/* Stand-in for the Vuze client (the maker's, not used here): the plain host that the client hands a plug-in: its
 * version, config and user dir, logger, UI, utilities and the plug-in manager. */
package org.gudy.azureus2.plugins;

import com.galderia.azureus.core.AzureusCoreFactory;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.core3.util.Constants;
import org.gudy.azureus2.plugins.logging.Logger;
import org.gudy.azureus2.plugins.ui.UIManager;
import org.gudy.azureus2.plugins.update.UpdateManager;
import org.gudy.azureus2.plugins.utils.StaticUtilities;
import org.gudy.azureus2.plugins.utils.Utilities;

public class PluginInterface {
    private final String plugin_version;
    private final PluginConfig config;
    private final Logger logger;
    private final Utilities utilities = new Utilities();
    private final PluginState state = new PluginState();
    private final UpdateManager update_manager = new UpdateManager();
    private final List<PluginListener> listeners = new CopyOnWriteArrayList<>();

    public PluginInterface(String plugin_version, File user_dir) {
        this.plugin_version = plugin_version;
        config = new PluginConfig(user_dir);
        logger = new Logger(user_dir);
    }

    public String getPluginVersion() {
        return plugin_version;
    }

    public String getAzureusVersion() {
        return Constants.AZUREUS_VERSION;
    }

    public Utilities getUtilities() {
        return utilities;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginConfig getPluginconfig() {
        return config;
    }

    public UIManager getUIManager() {
        return StaticUtilities.getUIManager(0);
    }

    public PluginManager getPluginManager() {
        return AzureusCoreFactory.getSingleton().getPluginManager();
    }

    public PluginState getPluginState() {
        return state;
    }

    public UpdateManager getUpdateManager() {
        return update_manager;
    }

    /**
     * Listeners hear only initializationComplete in this stub; the client also calls
     * closedownInitiated and closedownComplete when it shuts down.
     */
    public void addListener(PluginListener listener) {
        listeners.add(listener);
    }

    /** The client's part: tells the plug-in's listeners that the client has started. */
    public void initializationComplete() {
        listeners.forEach(PluginListener::initializationComplete);
    }
}
