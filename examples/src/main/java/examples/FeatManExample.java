/*
 * Loads FeatManPlugin as the client does, initialize and then initializationComplete, against a
 * host built from the two directories on the command line. It then turns each line of standard
 * input into a call on the feature manager, on one of its licences, or on a row of the plug-in's
 * config view. Config rows are located by type and displayed text, so typing and pressing act on
 * the parameters the plug-in itself registered. A map kept across lines remembers the listener
 * attached to each licence key, so it can be detached later.
 */
package examples;

import com.galderia.azureus.plugins.featman.FeatManPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.InfoParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.StringParameter;
import org.gudy.azureus2.plugins.ui.model.BasicPluginConfigModel;
import org.gudy.azureus2.plugins.utils.FeatureManager;
import org.gudy.azureus2.plugins.utils.FeatureManager.Licence;
import org.gudy.azureus2.plugins.utils.FeatureManager.Licence.LicenceInstallationListener;
import org.gudy.azureus2.plugins.utils.StaticUtilities;
import org.gudy.azureus2.ui.swt.UIExitUtilsSWT;

/**
 * Plays the Vuze client's part for FeatManPlugin with the stand-in host of stubs/:
 * loads the plug-in (initialize, then initializationComplete), then makes the calls
 * the client makes, one command a line on standard input:
 *
 *   add KEY | remove KEY | list | create FEATURE_ID... | refresh | view
 *   | type TEXT (into the config view's key field) | press BUTTON (Add or Remove)
 *   | listen KEY | unlisten KEY (installation listeners) | quit
 *
 *   FeatManExample PLUGIN_USER_DIR APPLICATION_DIR
 */
public class FeatManExample {
    public static void main(String[] args) throws Exception {
        // Set before the host and plug-in are created, so it is in place for anything they read
        // during initialize.
        System.setProperty("azureus.install.path", new File(args[1]).getAbsolutePath());
        PluginInterface host = new PluginInterface("1.0", new File(args[0]));
        FeatManPlugin plugin = new FeatManPlugin();
        plugin.initialize(host);
        host.initializationComplete();
        FeatureManager features = host.getUtilities().getFeatureManager();
        // Keyed by licence key so that unlisten can hand back the very listener that listen
        // attached; a second listen on one key replaces the entry, and only the newer listener
        // stays reachable.
        Map<String, LicenceInstallationListener> listeners = new HashMap<>();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Only quit unloads the plug-in; end of input just ends the loop.
        for (String line; (line = in.readLine()) != null;) {
            // The line splits into at most two parts, the command and the rest, so "type a b"
            // keeps "a b" whole; a blank line gives the empty command and falls through to the
            // help text.
            String[] words = line.trim().split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            try {
                switch (words[0]) {
                    case "add":
                        print(features.addLicence(arg));
                        break;
                    case "remove":
                        find(features, arg).remove();
                        System.out.println("removed " + arg);
                        break;
                    case "list":
                        for (Licence licence : features.getLicences()) {
                            print(licence);
                            // The status row is the info row whose text contains the licence key.
                            System.out.println("  status:" + parameter(InfoParameter.class, licence.getKey()));
                        }
                        break;
                    case "create":
                        for (Licence licence : features.createLicences(arg.split("\\s+"))) {
                            print(licence);
                        }
                        break;
                    case "refresh":
                        features.refreshLicences();
                        System.out.println("refresh requested");
                        break;
                    case "view":
                        StaticUtilities.getUIManager(0).getBasicPluginConfigModels().forEach(System.out::println);
                        break;
                    // Every text contains the empty string, so the first string row in the view is
                    // taken as the key field.
                    case "type":
                        ((StringParameter) parameter(StringParameter.class, "")).setValue(arg);
                        System.out.println("typed '" + arg + "' into the key field");
                        break;
                    case "press":
                        // The result row is found before the press and printed after it, so the
                        // print shows its text as the button left it; the button is matched by
                        // text such as "<Add>" for "press Add".
                        Parameter result = parameter(Parameter.class, "Action result");
                        ((ActionParameter) parameter(ActionParameter.class, "<" + arg + ">")).press();
                        System.out.println(result);
                        break;
                    case "listen":
                        LicenceInstallationListener listener = new PrintingListener();
                        listeners.put(arg, listener);
                        Licence licence = find(features, arg);
                        licence.addInstallationListener(listener);
                        System.out.println("listening to " + arg + "; fully installed: " + licence.isFullyInstalled());
                        break;
                    case "unlisten":
                        // listeners.remove returns the listener that listen added for this key and
                        // drops it from the map.
                        find(features, arg).removeInstallationListener(listeners.remove(arg));
                        System.out.println("stopped listening to " + arg);
                        break;
                    case "quit":
                        // Asked while the plug-in is still loaded, before unload.
                        System.out.println("client may close: " + UIExitUtilsSWT.canClose());
                        plugin.unload();
                        System.out.println("unloaded");
                        return;
                    default:
                        System.out.println("commands: add KEY, remove KEY, list, create ID..., refresh, view, type TEXT, press BUTTON, listen KEY, unlisten KEY, quit");
                }
            } catch (PluginException | RuntimeException e) {
                // Failures, including the exceptions thrown by find and parameter, are printed
                // with their cause if there is one, and the next line is read.
                System.out.println(words[0] + " failed: " + e + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
            }
        }
    }

    private static void print(Licence licence) {
        System.out.println("licence " + licence.getKey() + " state=" + licence.getState()
                + " fully installed=" + licence.isFullyInstalled() + " features=" + Arrays.toString(licence.getFeatures()));
    }

    private static Licence find(FeatureManager features, String key) {
        // Takes the first licence with an equal key; none gives IllegalArgumentException, which
        // the command loop reports.
        return Arrays.stream(features.getLicences()).filter(l -> l.getKey().equals(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no licence " + key));
    }

    /** The config view's row of that kind whose text holds the given text, as the user finds it. */
    private static Parameter parameter(Class<? extends Parameter> type, String text) {
        // Models are searched in the UI manager's order and rows in view order; the first row of
        // the right type whose text contains the given text wins.
        for (BasicPluginConfigModel model : StaticUtilities.getUIManager(0).getBasicPluginConfigModels()) {
            for (Parameter p : model.getParameters()) {
                if (type.isInstance(p) && p.toString().contains(text)) {
                    return p;
                }
            }
        }
        throw new IllegalStateException("no such row in the config view");
    }

    /**
     * Prints each installation callback with its licence key, so listen shows an installation's
     * progress as it happens.
     */
    private static class PrintingListener implements LicenceInstallationListener {
        public void start(String key) {
            System.out.println("installation of " + key + " started");
        }

        public void reportActivity(String key, String install, String activity) {
            System.out.println("installation of " + key + ": " + install + ": " + activity);
        }

        public void reportProgress(String key, String install, int percent) {
            System.out.println("installation of " + key + ": " + install + " " + percent + "%");
        }

        public void complete(String key) {
            System.out.println("installation of " + key + " complete");
        }

        public void failed(String key, PluginException error) {
            System.out.println("installation of " + key + " failed: " + error.getMessage());
        }
    }
}
