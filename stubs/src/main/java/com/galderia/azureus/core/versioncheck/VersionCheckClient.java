/* Stand-in for the Vuze client (the maker's, not used here): what the version server told the client; here the
 * country is the default locale's. */
package com.galderia.azureus.core.versioncheck;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VersionCheckClient {
    private static final VersionCheckClient singleton = new VersionCheckClient();

    public static VersionCheckClient getSingleton() {
        return singleton;
    }

    public Map<String, Object> getCountryInfo() {
        Map<String, Object> info = new HashMap<>();
        info.put("cc", Locale.getDefault().getCountry());
        return info;
    }
}
