/* Stand-in for the Vuze client (the maker's, not used here): a plug-in's config view: its parameters in order,
 * shown one row each. */
package org.gudy.azureus2.plugins.ui.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.InfoParameter;
import org.gudy.azureus2.plugins.ui.config.LabelParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.StringParameter;

public class BasicPluginConfigModel {
    private final String section;
    private final Consumer<BasicPluginConfigModel> on_destroy;
    private final List<Parameter> parameters = new CopyOnWriteArrayList<>();

    public BasicPluginConfigModel(String section, Consumer<BasicPluginConfigModel> on_destroy) {
        this.section = section;
        this.on_destroy = on_destroy;
    }

    private <T extends Parameter> T add(T parameter) {
        parameters.add(parameter);
        return parameter;
    }

    public LabelParameter addLabelParameter2(String label_key) {
        return add(new LabelParameter(label_key));
    }

    public InfoParameter addInfoParameter2(String label_key, String value) {
        return add(new InfoParameter(label_key, value));
    }

    /**
     * The key argument is ignored here, so the value is not stored under that config key, unlike
     * the Vuze client, where string parameters are kept in the plug-in's configuration.
     */
    public StringParameter addStringParameter2(String key, String label_key, String default_value) {
        return add(new StringParameter(label_key, default_value));
    }

    public ActionParameter addActionParameter2(String label_key, String button_key) {
        return add(new ActionParameter(label_key, button_key));
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void destroy() {
        on_destroy.accept(this);
    }

    @Override
    public String toString() {
        StringBuilder view = new StringBuilder("== " + MessageText.getString(section) + " ==");
        parameters.forEach(p -> view.append(System.lineSeparator()).append(p));
        return view.toString();
    }
}
