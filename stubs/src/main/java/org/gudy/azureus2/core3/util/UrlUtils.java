/* Stand-in for the Vuze client (the maker's, not used here): URL-encodes a string as UTF-8. */
package org.gudy.azureus2.core3.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlUtils {
    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
