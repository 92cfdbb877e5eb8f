/* Stand-in for the Vuze client (the maker's, not used here): a button; pressing it tells its listeners. */
package org.gudy.azureus2.plugins.ui.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.core3.internat.MessageText;

public class ActionParameter extends Parameter {
    private final String button_key;
    private final List<ParameterListener> listeners = new CopyOnWriteArrayList<>();

    public ActionParameter(String label_key, String button_key) {
        super(label_key);
        this.button_key = button_key;
    }

    public void addListener(ParameterListener listener) {
        listeners.add(listener);
    }

    /** What the client does when the user presses the button. */
    public void press() {
        listeners.forEach(l -> l.parameterChanged(this));
    }

    @Override
    public String toString() {
        return super.toString() + ": <" + MessageText.getString(button_key) + ">";
    }
}
