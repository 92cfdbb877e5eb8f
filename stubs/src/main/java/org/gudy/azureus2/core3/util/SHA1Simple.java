/* Stand-in for the Vuze client (the maker's, not used here): SHA-1 (the JDK's). */
package org.gudy.azureus2.core3.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Simple {
    public byte[] calculateHash(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(data);
    }
}
