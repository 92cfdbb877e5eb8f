/* Stand-in for the Vuze client (the maker's, not used here): the utilities the client offers plug-ins. */
package org.gudy.azureus2.plugins.utils;

public class Utilities {
    private final LocaleUtilities locale_utilities = new LocaleUtilities();
    private final FeatureManager feature_manager = new FeatureManager();

    public LocaleUtilities getLocaleUtilities() {
        return locale_utilities;
    }

    public FeatureManager getFeatureManager() {
        return feature_manager;
    }
}
