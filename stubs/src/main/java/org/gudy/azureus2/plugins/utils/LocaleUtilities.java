/* Stand-in for the Vuze client (the maker's, not used here): adds a plug-in's message bundle to the client's texts. */
package org.gudy.azureus2.plugins.utils;

import java.util.ResourceBundle;

import org.gudy.azureus2.core3.internat.MessageText;

public class LocaleUtilities {
    public void integrateLocalisedMessageBundle(String bundle_name) {
        MessageText.integrateBundle(ResourceBundle.getBundle(bundle_name, MessageText.getCurrentLocale()));
    }
}
