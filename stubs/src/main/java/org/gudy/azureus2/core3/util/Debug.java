/* Stand-in for the Vuze client (the maker's, not used here): reports what should not happen, on standard error. */
package org.gudy.azureus2.core3.util;

public class Debug {
    public static void out(String message) {
        System.err.println("DEBUG: " + message);
    }

    public static void out(Throwable e) {
        System.err.print("DEBUG: ");
        e.printStackTrace();
    }
}
