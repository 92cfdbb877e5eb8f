/* Stand-in for the Vuze client (the maker's, not used here): decodes bencoded maps (com.dampcake:bencode): byte
 * strings as byte[], integers as Long, lists and maps with String keys. */
package org.gudy.azureus2.core3.util;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class BDecoder {
    public static Map decode(byte[] data) throws IOException {
        try {
            return (Map) convert(new Bencode(true).decode(data, Type.DICTIONARY), v -> v instanceof ByteBuffer ? bytes((ByteBuffer) v) : v);
        } catch (RuntimeException e) {
            throw new IOException("bad bencoding", e);
        }
    }

    /** The same map with its byte[] values, in maps and lists too, as UTF-8 Strings. */
    public static Map decodeStrings(Map map) {
        return (Map) convert(map, v -> v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : v);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] result = new byte[buffer.remaining()];
        buffer.get(result);
        return result;
    }

    private static Object convert(Object value, Function<Object, Object> leaf) {
        if (value instanceof Map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> result.put(k, convert(v, leaf)));
            return result;
        }
        if (value instanceof List) {
            List<Object> result = new ArrayList<>();
            ((List<?>) value).forEach(v -> result.add(convert(v, leaf)));
            return result;
        }
        return value == null ? null : leaf.apply(value);
    }
}
