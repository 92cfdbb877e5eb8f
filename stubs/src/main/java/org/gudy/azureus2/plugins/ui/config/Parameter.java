/* Stand-in for the Vuze client (the maker's, not used here): one row of a config view: a label, looked up in the
 * client's texts. */
package org.gudy.azureus2.plugins.ui.config;

import org.gudy.azureus2.core3.internat.MessageText;

public class Parameter {
    protected String label_key;

    Parameter(String label_key) {
        this.label_key = label_key;
    }

    @Override
    public String toString() {
        return MessageText.getString(label_key);
    }
}
