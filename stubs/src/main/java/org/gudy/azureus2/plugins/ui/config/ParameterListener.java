/* Stand-in for the Vuze client (the maker's, not used here): hears a parameter's change or press. */
package org.gudy.azureus2.plugins.ui.config;

public interface ParameterListener {
    void parameterChanged(Parameter param);
}
