/* Stand-in for the Vuze client (the maker's, not used here): a text field the user types into. */
package org.gudy.azureus2.plugins.ui.config;

public class StringParameter extends Parameter {
    private volatile String value;

    public StringParameter(String label_key, String value) {
        super(label_key);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return super.toString() + ": [" + value + "]";
    }
}
