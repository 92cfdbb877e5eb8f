/* Stand-in for the Vuze client (the maker's, not used here): what a plug-in call failed with. */
package org.gudy.azureus2.plugins;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
