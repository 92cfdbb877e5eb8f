/* Stand-in for the Vuze client (the maker's, not used here): hears a resource download's progress; override what
 * is wanted. */
package org.gudy.azureus2.plugins.utils.resourcedownloader;

import java.io.InputStream;

public abstract class ResourceDownloaderAdapter {
    public void reportActivity(ResourceDownloader downloader, String activity) {
    }

    public void reportPercentComplete(ResourceDownloader downloader, int percentage) {
    }

    public boolean completed(ResourceDownloader downloader, InputStream data) {
        return true;
    }

    public void failed(ResourceDownloader downloader, ResourceDownloaderException e) {
    }
}
