/* Stand-in for the Vuze client (the maker's, not used here): hands out the one client core. */
package com.galderia.azureus.core;

public class AzureusCoreFactory {
    private static final AzureusCore core = new AzureusCore();

    public static AzureusCore getSingleton() {
        return core;
    }
}
