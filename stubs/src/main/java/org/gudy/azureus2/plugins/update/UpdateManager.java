/* Stand-in for the Vuze client (the maker's, not used here): the client's updater, which writes files with the
 * rights the client itself lacks. It is not in this plain host. */
package org.gudy.azureus2.plugins.update;

public class UpdateManager {
    /**
     * Always throws in this stub; the client returns an installer.
     */
    public UpdateInstaller createInstaller() throws UpdateException {
        throw new UpdateException("the client's updater is not in this host");
    }
}
