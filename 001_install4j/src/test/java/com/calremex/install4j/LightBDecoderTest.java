/*
 * Tests LightBDecoder on bencoded text. Byte strings come back as byte[], integers as Long, lists
 * as List and dictionaries as Map, even when nested. Each malformed input must raise IOException.
 */
package com.calremex.install4j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The bencode decoder that getAzid reads azureus.config with. */
public class LightBDecoderTest {
    private static Map decode(String s) throws IOException {
        // getBytes uses the platform charset; every input here is ASCII, so each character becomes
        // one byte.
        return new LightBDecoder().decodeStream(new ByteArrayInputStream(s.getBytes()));
    }

    @Test
    public void decodesAnAzureusConfig() throws IOException {
        // For example, "10:AZID-12345" is a 10-byte string, "i6881e" inside the nested dictionary
        // decodes to 6881L, and "i-3e" decodes to -3L.
        Map config = decode("d2:ID10:AZID-123454:Portd3:tcpi6881ee5:Langsl2:en2:dee5:Counti-3ee");
        assertArrayEquals("AZID-12345".getBytes(), (byte[]) config.get("ID"));
        assertEquals(6881L, ((Map) config.get("Port")).get("tcp"));
        List langs = (List) config.get("Langs");
        assertEquals("de", new String((byte[]) langs.get(1)));
        assertEquals(-3L, config.get("Count"));
    }

    @Test
    public void malformedInputThrowsIOException() {
        // These inputs are: an empty stream, a top-level list, a truncated dictionary, a string
        // shorter than its stated length, an integer key, a stray x inside an integer, a non-digit
        // in a length, and an unknown type byte.
        for (String bad : Arrays.asList("", "l1:ae", "d2:ID", "d2:ID5:abce", "di1e1:ae", "d1:ai12xee", "d1:a1x:e", "d1:aqe")) {
            try {
                decode(bad);
                fail("decoded '" + bad + "'");
            } catch (IOException expected) {
            }
        }
    }
}
