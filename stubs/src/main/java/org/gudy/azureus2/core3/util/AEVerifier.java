/* Stand-in for the Vuze client (the maker's, not used here): checks data signed with the maker's key. The maker's key is not
 * here, so no signature verifies: every call is refused. */
package org.gudy.azureus2.core3.util;

public class AEVerifier {
    public static void verifyData(String data, byte[] signature) throws Exception {
        throw new Exception("signature not verified: no signing key of the maker here");
    }
}
