/* Stand-in for the Vuze client (the maker's, not used here): a running check for updates or installs. */
package org.gudy.azureus2.plugins.update;

public interface UpdateCheckInstance {
    Update[] getUpdates();

    void addListener(UpdateCheckInstanceListener listener);
}
