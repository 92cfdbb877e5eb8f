/* Stand-in for the Vuze client (the maker's, not used here): Base32 of RFC 4648 without padding (commons-codec). */
package org.gudy.azureus2.core3.util;

public class Base32 {
    private static final org.apache.commons.codec.binary.Base32 CODEC = new org.apache.commons.codec.binary.Base32();

    public static String encode(byte[] data) {
        return CODEC.encodeAsString(data).replace("=", "");
    }

    public static byte[] decode(String data) {
        return CODEC.decode(data);
    }
}
