/* Stand-in for the Vuze client (the maker's, not used here): the client's UI as a plug-in sees it: the config
 * views plug-ins build, and message boxes, printed here with no one to answer. */
package org.gudy.azureus2.plugins.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gudy.azureus2.core3.internat.MessageText;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;

public class UIManager {
    private final List<BasicPluginConfigModel> models = new CopyOnWriteArrayList<>();

    public BasicPluginConfigModel createBasicPluginConfigModel(String section) {
        BasicPluginConfigModel model = new BasicPluginConfigModel(section, models::remove);
        models.add(model);
        return model;
    }

    /** The config views the plug-ins have now, as the client's options show them. */
    public List<BasicPluginConfigModel> getBasicPluginConfigModels() {
        return models;
    }

    /**
     * Always returns 0 here; the client returns the user's answer.
     */
    public long showMessageBox(String title, String text, long options) {
        System.out.println("message box: " + MessageText.getString(title) + ": " + MessageText.getString(text));
        return 0;
    }
}
