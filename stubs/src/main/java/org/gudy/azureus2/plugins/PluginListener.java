/* Stand-in for the Vuze client (the maker's, not used here): what the client tells a plug-in about its start and end. */
package org.gudy.azureus2.plugins;

public interface PluginListener {
    void initializationComplete();

    void closedownInitiated();

    void closedownComplete();
}
