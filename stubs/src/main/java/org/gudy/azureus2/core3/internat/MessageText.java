/* Stand-in for the Vuze client (the maker's, not used here): the client's texts: message bundles that plug-ins
 * integrate, looked up by key; a key written "!text!" is the text itself. */
package org.gudy.azureus2.core3.internat;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageText {
    private static final List<ResourceBundle> bundles = new CopyOnWriteArrayList<>();

    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    public static void integrateBundle(ResourceBundle bundle) {
        bundles.add(bundle);
    }

    public static String getString(String key) {
        if (key.length() > 1 && key.startsWith("!") && key.endsWith("!")) {
            return key.substring(1, key.length() - 1);
        }
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return "{" + key + "}";
    }
}
