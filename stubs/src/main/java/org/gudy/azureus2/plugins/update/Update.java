/* Stand-in for the Vuze client (the maker's, not used here): one update of a check, with its downloads. */
package org.gudy.azureus2.plugins.update;

import org.gudy.azureus2.plugins.utils.resourcedownloader.ResourceDownloader;

public interface Update {
    String getName();

    ResourceDownloader[] getDownloaders();
}
