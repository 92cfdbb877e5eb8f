/* Stand-in for the Vuze client (the maker's, not used here): this installation's secure id and key handler. */
package com.galderia.azureus.core.security;

import java.security.SecureRandom;

public class CryptoManager {
    private final byte[] secure_id = new byte[20];
    private final CryptoHandler ecc_handler = new CryptoHandler();

    CryptoManager() {
        new SecureRandom().nextBytes(secure_id);
    }

    public byte[] getSecureID() {
        return secure_id.clone();
    }

    public CryptoHandler getECCHandler() {
        return ecc_handler;
    }
}
