/* Stand-in for the Vuze client (the maker's, not used here): what a resource download failed with. */
package org.gudy.azureus2.plugins.utils.resourcedownloader;

public class ResourceDownloaderException extends Exception {
    public ResourceDownloaderException(String message) {
        super(message);
    }
}
