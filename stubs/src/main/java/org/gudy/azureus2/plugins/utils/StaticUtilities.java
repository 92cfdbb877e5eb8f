/* Stand-in for the Vuze client (the maker's, not used here): the client's UI for code without a plug-in interface. */
package org.gudy.azureus2.plugins.utils;

import org.gudy.azureus2.plugins.ui.UIManager;

public class StaticUtilities {
    private static final UIManager ui_manager = new UIManager();

    /**
     * wait_millis is ignored here; the client waits for its UI.
     */
    public static UIManager getUIManager(long wait_millis) {
        return ui_manager;
    }
}
