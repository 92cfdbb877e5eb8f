/* Stand-in for the Vuze client (the maker's, not used here): hands out the one crypto manager. */
package com.galderia.azureus.core.security;

public class CryptoManagerFactory {
    private static final CryptoManager manager = new CryptoManager();

    public static CryptoManager getSingleton() {
        return manager;
    }
}
