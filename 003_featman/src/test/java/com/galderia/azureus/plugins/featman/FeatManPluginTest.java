/*
 * Loads FeatManPlugin into a PluginInterface over a temporary user folder and checks its licence
 * handling against a licence server that StandInServers starts on the port of az.license.url. Each
 * test calls start, which initializes the plugin and waits for its init thread to end. It then
 * drives the FeatureManager the plugin registered, and reads the results through FeatMan.log and
 * the basic config models of UI manager 0. Most checks poll with eventually, because licence
 * updates and view rebuilds happen on other threads. The server refuses requests with HTTP 403, so
 * licences stay pending and failures lead to deferred retries.
 */
package com.galderia.azureus.plugins.featman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.gudy.azureus2.core3.util.BDecoder;
import org.gudy.azureus2.plugins.PluginException;
import org.gudy.azureus2.plugins.PluginInterface;
import org.gudy.azureus2.plugins.ui.config.ActionParameter;
import org.gudy.azureus2.plugins.ui.config.Parameter;
import org.gudy.azureus2.plugins.ui.config.StringParameter;
import org.gudy.azureus2.plugins.utils.FeatureManager;
import org.gudy.azureus2.plugins.utils.FeatureManager.Licence;
import org.gudy.azureus2.plugins.utils.FeatureManager.Licence.LicenceInstallationListener;
import org.gudy.azureus2.plugins.utils.StaticUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.StandInServers;

/** FeatManPlugin loaded by the stand-in client, against the refusing licence server stand-in. */
public class FeatManPluginTest {
    /**
     * The normalized form of a 20-character key: upper case, in four groups of five joined by
     * hyphens.
     */
    private static final String KEY = "ABCDE-FGHIJ-KLMNO-PQRST";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File userDir;
    private FeatManPlugin plugin;
    private FeatureManager features;

    @BeforeClass
    public static void startLicenceServer() throws Exception {
        // The port of az.license.url is passed as the only argument. The property must already be
        // set, because a missing one makes URI.create throw NullPointerException.
        StandInServers.main(new String[] { String.valueOf(URI.create(System.getProperty("az.license.url")).getPort()) });
    }

    @Before
    public void dirs() throws Exception {
        userDir = tmp.newFolder("user");
        // Each test gets a fresh app folder, which is where the plugin looks for a shared
        // licences.dat.
        System.setProperty("azureus.install.path", tmp.newFolder("app").getPath());
    }

    @After
    public void unload() throws Exception {
        plugin.unload();
    }

    /** As the client loads a plug-in: initialize, then initializationComplete. */
    private void start() throws Exception {
        // Same order as when the client loads a plugin: initialize first, then
        // initializationComplete on the host, and only then is the registered FeatureManager
        // available.
        PluginInterface host = new PluginInterface("1.0", userDir);
        plugin = new FeatManPlugin();
        plugin.initialize(host);
        host.initializationComplete();
        features = host.getUtilities().getFeatureManager();
        // the client unloads a plug-in only once it has started: a request after unload is never served
        eventually("started", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FeatManPlugin:init")));
    }

    /**
     * Polls up to 100 times at 100 ms, which is 10 seconds, then asserts once more so that a final
     * successful check still passes.
     */
    private static void eventually(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private String log() {
        // Returns an empty string while FeatMan.log does not exist yet, so polling continues
        // instead of failing on an exception.
        try {
            return new String(Files.readAllBytes(new File(userDir, "FeatMan.log").toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    private String view() {
        // Renders every config model as text; tests match rows such as a tab, the key, and ":
        // state=pending authentication".
        return StaticUtilities.getUIManager(0).getBasicPluginConfigModels().toString();
    }

    private Parameter row(Class<? extends Parameter> type, String text) {
        // Returns the first parameter of the first config model whose type and text both match;
        // get() throws NoSuchElementException when none matches.
        return StaticUtilities.getUIManager(0).getBasicPluginConfigModels().get(0).getParameters().stream()
                .filter(p -> type.isInstance(p) && p.toString().contains(text)).findFirst().get();
    }

    @Test
    public void startRegistersTheEnablerAndLoadsTheSharedList() throws Exception {
        // The shared list holds the key in lower case with spaces and CRLF, and it still loads as
        // KEY.
        Files.write(new File(System.getProperty("azureus.install.path"), "licences.dat").toPath(), "abcde fghij klmno pqrst\r\n".getBytes());
        start();

        assertEquals(KEY, features.getLicences()[0].getKey());
        eventually("refreshed", () -> log().contains("Updating licences"));
        eventually("config view", () -> view().contains("\t" + KEY + ": state=pending authentication"));
    }

    @Test
    public void addedKeyIsNormalisedSavedAndRefusedByTheServer() throws Exception {
        start();
        // Mixed spaces and hyphens, in lower case, normalize to KEY. The state reads 1 right after
        // adding, before any server reply.
        Licence licence = features.addLicence("abcde fghij-klmno pqrst");

        assertEquals(KEY, licence.getKey());
        assertEquals(1, licence.getState());
        // The refusal appears in the log as an IOException with code 403, followed by a 25-second
        // deferral.
        eventually("refused", () -> log().contains("Licence update failed: java.io.IOException: Server returned HTTP response code: 403"));
        eventually("backed off", () -> log().contains("Deferring licence update by 25 secs"));
        // licences.dat is bencoded; decodeStrings turns the byte strings into Strings so the saved
        // key shows up in toString.
        Map saved = BDecoder.decodeStrings(BDecoder.decode(Files.readAllBytes(new File(userDir, "licences.dat").toPath())));
        assertTrue(saved.toString(), saved.toString().contains("key=" + KEY));
    }

    @Test
    public void configViewShowsEachKeyWithItsStatus() throws Exception {
        start();
        features.addLicence(KEY);
        features.addLicence("ZZZZZ-YYYYY-XXXXX-WWWWW");

        // Both rows are checked in one poll, since the view is rebuilt on another thread after
        // each addition.
        eventually("two rows", () -> view().contains("\t" + KEY + ": state=pending authentication, ready=false, features=")
                && view().contains("\tZZZZZ-YYYYY-XXXXX-WWWWW: state=pending authentication"));
    }

    @Test
    public void removeEmptiesTheListAndTheView() throws Exception {
        start();
        // Removing the returned licence empties the list at once, while the view empties later.
        features.addLicence(KEY).remove();

        assertEquals(0, features.getLicences().length);
        eventually("view gone", () -> StaticUtilities.getUIManager(0).getBasicPluginConfigModels().isEmpty());
    }

    @Test
    public void createFailsWhenTheServerRefuses() throws Exception {
        start();
        try {
            // createLicences depends on the server, so the refusal surfaces as a PluginException
            // and no licence is added.
            features.createLicences(new String[] { "vuze_plus" });
            fail("created");
        } catch (PluginException e) {
            assertEquals("Failed to create licence", e.getMessage());
        }
        assertEquals(0, features.getLicences().length);
    }

    @Test
    public void refreshUpdatesAtOnceDespiteTheBackOff() throws Exception {
        start();
        features.addLicence(KEY);
        // After the first 25-second deferral, refreshLicences starts an update at once, and its
        // failure is deferred by 45 seconds.
        eventually("first back-off", () -> log().contains("by 25 secs"));

        features.refreshLicences();
        eventually("doubled back-off", () -> log().contains("by 45 secs"));
    }

    @Test
    public void configViewKeyFieldAddsAndRemoves() throws Exception {
        start();
        features.addLicence(KEY);
        eventually("view", () -> view().contains("Licence key: []"));

        ((StringParameter) row(StringParameter.class, "Licence key")).setValue("zzzzz yyyyy xxxxx wwwww");
        // The result row is fetched before the press and read after it, so the test reads the row
        // object that the press writes to, even though the view is rebuilt later.
        Parameter result = row(Parameter.class, "Action result");
        ((ActionParameter) row(ActionParameter.class, "<Add>")).press();
        assertEquals(2, features.getLicences().length);
        assertTrue(result.toString(), result.toString().startsWith("Action result: License added"));
        eventually("view rebuilt", () -> view().contains("\tZZZZZ-YYYYY-XXXXX-WWWWW: state=pending"));

        ((StringParameter) row(StringParameter.class, "Licence key")).setValue(KEY);
        // Removing by KEY leaves only the other key in the list.
        result = row(Parameter.class, "Action result");
        ((ActionParameter) row(ActionParameter.class, "<Remove>")).press();
        assertEquals("ZZZZZ-YYYYY-XXXXX-WWWWW", features.getLicences()[0].getKey());
        assertTrue(result.toString(), result.toString().startsWith("Action result: License removed"));
    }

    @Test
    public void pendingLicenceTellsItsInstallationListenersNothing() throws Exception {
        start();
        Licence licence = features.addLicence(KEY);
        List<String> heard = new ArrayList<>();
        // Records every callback. A pending licence reports none of them while listeners are added
        // and removed and isFullyInstalled is checked.
        LicenceInstallationListener listener = new LicenceInstallationListener() {
            public void start(String key) { heard.add("start"); }
            public void reportActivity(String key, String install, String activity) { heard.add(activity); }
            public void reportProgress(String key, String install, int percent) { heard.add("progress"); }
            public void complete(String key) { heard.add("complete"); }
            public void failed(String key, PluginException error) { heard.add("failed"); }
        };

        licence.addInstallationListener(listener);
        assertFalse(licence.isFullyInstalled());
        licence.removeInstallationListener(listener);
        assertEquals(new ArrayList<>(), heard);
    }

    @Test
    public void licencesSurviveARestart() throws Exception {
        start();
        features.addLicence(KEY);
        // Unloading and starting again reloads the list from licences.dat in the same user folder,
        // and the state is still 1.
        plugin.unload();

        start();
        assertEquals(KEY, features.getLicences()[0].getKey());
        assertEquals(1, features.getLicences()[0].getState());
    }

    @Test
    public void unloadUnregistersAndDropsTheView() throws Exception {
        start();
        features.addLicence(KEY);
        eventually("view", () -> !StaticUtilities.getUIManager(0).getBasicPluginConfigModels().isEmpty());

        // After unload the config models are empty at once, and the FeatureManager throws
        // IllegalStateException.
        plugin.unload();
        assertTrue(StaticUtilities.getUIManager(0).getBasicPluginConfigModels().isEmpty());
        try {
            features.getLicences();
            fail("still registered");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void keysAreNormalisedOnlyAtTwentyCharacters() throws Exception {
        start();
        // Dots, slashes and spaces are dropped and the remaining 20 letters are grouped by five.
        // The 6-character key is only trimmed and upper-cased, and the 21-character one keeps its
        // hyphens as given.
        assertEquals(KEY, features.addLicence(" a.b.c.d.e/fghij klmnopqrst ").getKey());
        assertEquals("ABC-12", features.addLicence(" abc-12 ").getKey());
        assertEquals("ABCDE-FGHIJ-KLMNO-PQRS-T1", features.addLicence("abcde-fghij-klmno-pqrs-t1").getKey());
        // An empty key is rejected with a RuntimeException whose message is "Invalid licence".
        try {
            features.addLicence("");
            fail("empty key added");
        } catch (RuntimeException e) {
            assertEquals("Invalid licence", e.getMessage());
        }
    }
}
