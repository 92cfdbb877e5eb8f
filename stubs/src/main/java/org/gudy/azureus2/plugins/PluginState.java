/* Stand-in for the Vuze client (the maker's, not used here): whether a plug-in is enabled, loaded and running. */
package org.gudy.azureus2.plugins;

public class PluginState {
    private boolean disabled;
    private boolean loaded_at_startup = true;

    public boolean isOperational() {
        return !disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isLoadedAtStartup() {
        return loaded_at_startup;
    }

    public void setLoadedAtStartup(boolean load) {
        loaded_at_startup = load;
    }

    public void reload() {
    }
}
