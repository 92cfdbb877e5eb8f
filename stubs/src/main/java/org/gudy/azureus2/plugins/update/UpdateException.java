/* Stand-in for the Vuze client (the maker's, not used here): what an update operation failed with. */
package org.gudy.azureus2.plugins.update;

public class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }
}
