/* Stand-in for the Vuze client (the maker's, not used here): hears how an update check ends. */
package org.gudy.azureus2.plugins.update;

public interface UpdateCheckInstanceListener {
    void cancelled(UpdateCheckInstance instance);

    void complete(UpdateCheckInstance instance);
}
