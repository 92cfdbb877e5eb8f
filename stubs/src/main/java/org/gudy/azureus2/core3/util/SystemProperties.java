/* Stand-in for the Vuze client (the maker's, not used here): the application's name and install directory
 * (system properties azureus.app.name and azureus.install.path). */
package org.gudy.azureus2.core3.util;

public class SystemProperties {
    public static String getApplicationName() {
        return System.getProperty("azureus.app.name", "Azureus");
    }

    public static String getApplicationPath() {
        return System.getProperty("azureus.install.path", System.getProperty("user.dir"));
    }
}
