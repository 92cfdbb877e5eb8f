/* Stand-in for the Vuze client (the maker's, not used here): the client's version and platform. */
package org.gudy.azureus2.core3.util;

public class Constants {
    /**
     * Fixed in this stub; in the client this is the running build's version.
     */
    public static final String AZUREUS_VERSION = "5.2.0.1_CVS";

    public static final String OSName = System.getProperty("os.name");

    public static boolean isCVSVersion() {
        return AZUREUS_VERSION.endsWith("_CVS");
    }
}
