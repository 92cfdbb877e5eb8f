/* Stand-in for the Vuze client (the maker's, not used here): bencodes maps (com.dampcake:bencode). */
package org.gudy.azureus2.core3.util;

import com.dampcake.bencode.Bencode;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class BEncoder {
    public static byte[] encode(Map map) throws IOException {
        try {
            return new Bencode().encode(map);
        } catch (RuntimeException e) {
            throw new IOException("cannot bencode " + map, e);
        }
    }

    /** Whether the two maps bencode alike: byte[] and String values with the same bytes are equal. */
    public static boolean mapsAreIdentical(Map map1, Map map2) {
        try {
            return Arrays.equals(encode(map1), encode(map2));
        } catch (IOException e) {
            return false;
        }
    }
}
