/* Stand-in for the Vuze client (the maker's, not used here): a download of an update's resource. */
package org.gudy.azureus2.plugins.utils.resourcedownloader;

public interface ResourceDownloader {
    String getName();

    void addListener(ResourceDownloaderAdapter listener);
}
