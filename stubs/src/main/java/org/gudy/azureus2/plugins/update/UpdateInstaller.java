/* Stand-in for the Vuze client (the maker's, not used here): a set of file actions the updater carries out. */
package org.gudy.azureus2.plugins.update;

import java.io.InputStream;

public interface UpdateInstaller {
    void addResource(String name, InputStream data);

    void addMoveAction(String from_resource, String to_file);

    void installNow(UpdateInstallerListener listener);

    void destroy();
}
