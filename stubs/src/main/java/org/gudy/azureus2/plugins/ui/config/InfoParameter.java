/* Stand-in for the Vuze client (the maker's, not used here): a row showing a value. */
package org.gudy.azureus2.plugins.ui.config;

public class InfoParameter extends Parameter {
    private volatile String value;

    public InfoParameter(String label_key, String value) {
        super(label_key);
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + value;
    }
}
