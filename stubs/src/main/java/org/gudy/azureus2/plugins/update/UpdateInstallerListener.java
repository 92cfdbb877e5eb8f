/* Stand-in for the Vuze client (the maker's, not used here): hears how an update installation goes. */
package org.gudy.azureus2.plugins.update;

public interface UpdateInstallerListener {
    void reportProgress(String text);

    void complete();

    void failed(UpdateException e);
}
