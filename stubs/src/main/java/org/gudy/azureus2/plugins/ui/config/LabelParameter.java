/* Stand-in for the Vuze client (the maker's, not used here): a row of text. */
package org.gudy.azureus2.plugins.ui.config;

public class LabelParameter extends Parameter {
    public LabelParameter(String label_key) {
        super(label_key);
    }

    public void setLabelText(String text) {
        label_key = "!" + text + "!";
    }
}
