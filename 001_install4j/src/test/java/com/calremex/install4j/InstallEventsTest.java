/*
 * Checks that installer scripts send install events as HTTP requests and that they read, create
 * and store the installation id. A loopback HttpServer starts once per class and is set as the
 * JVM's HTTP proxy, so requests for the statistics URL reach it. Its handler queues each request
 * URI, which arrives as the full absolute URL because it came through a proxy. Each test seeds the
 * install directory and version values, runs one script by number, then takes the next queued
 * request and checks its query parameters.
 */
package com.calremex.install4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.screens.InstallerScreen;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Install events reach the statistics service, here a proxy on a loopback port. */
public class InstallEventsTest {
    private static HttpServer proxy;
    /**
     * Shared by all tests in the class and filled from the server's handler thread; it is cleared
     * before each test.
     */
    private static final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Install4jMocks i4j = new Install4jMocks();
    private File installDir;

    @BeforeClass
    public static void startProxy() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 means the default backlog.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // Status 200 with length -1 sends headers and no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        proxy.start();
        // Plain-http requests made through the JDK's URL connections now go to the loopback server
        // instead of the real host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
    }

    @AfterClass
    public static void stopProxy() {
        proxy.stop(0);
    }

    @Before
    public void installDir() throws Exception {
        installDir = tmp.newFolder("Vuze");
        // The scripts locate the install directory by asking for the destination file "/".
        when(i4j.context.getDestinationFile("/")).thenReturn(installDir);
        i4j.compiler.put("vuze.installer_version", "4.2");
        i4j.vars.put("sys.version", "5.2.0.0");
        // Drops any request left over from an earlier test, so nextEvent sees only this test's
        // requests.
        requests.clear();
    }

    private String nextEvent() throws InterruptedException {
        // Waits up to 10 seconds for one request. A timeout, or a URL that does not start with
        // LOG_SERVICE_URL, fails the test.
        String request = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the statistics service", request);
        assertTrue(request, request.startsWith(InstallUtil.LOG_SERVICE_URL));
        return request;
    }

    @Test
    public void installStartedCarriesTheIdKeptInInstallerLog() throws Exception {
        // An existing installer.log whose line id=4711 is read back as the installation id and
        // also stored in vuze.installation_id.
        Files.write(new File(installDir, "installer.log").toPath(), "installed\nid=4711\n".getBytes());

        // The cast passes a single null extra argument rather than a null varargs array.
        i4j.script(30, mock(InstallerScreen.class), (Object) null);

        String request = nextEvent();
        assertTrue(request, request.contains("event_type=INSTALL_STARTED&"));
        assertTrue(request, request.contains("installation_id=4711&"));
        assertTrue(request, request.contains("installer_version=4.2&"));
        assertTrue(request, request.contains("client_version=5.2.0.0&"));
        // The azid parameter is sent even when its value is empty.
        assertTrue(request, request.contains("azid=&"));
        assertEquals("4711", i4j.vars.get("vuze.installation_id"));
    }

    @Test
    public void aNewIdIsWrittenToInstallerLogAndReused() throws Exception {
        File log = new File(installDir, "installer.log");
        // The log has no id line, so script 39 makes a new id, appends it as an id= line, and
        // sends the same value.
        Files.write(log.toPath(), "installed\n".getBytes());

        assertEquals(Boolean.TRUE, i4j.script(39, mock(InstallAction.class)));

        String request = nextEvent();
        assertTrue(request, request.contains("event_type=INSTALL_COMPLETED&"));
        String id = (String) i4j.vars.get("vuze.installation_id");
        assertTrue(request, request.contains("installation_id=" + id + "&"));
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("id=" + id));
    }

    @Test
    public void toolbarEventFollowsFinishAndToolbarChoices() throws Exception {
        // FINISH_BUTTON_CLICKED is unset at first, so script 46 sends TOOLBAR_DECLINED, resets
        // INSTALL_TOOLBAR to false, and unticks the stored checkbox.
        JCheckBox eula = new JCheckBox("", true);
        i4j.vars.put("TOOLBAR_EULA_CHECKBOX", eula);
        i4j.vars.put("INSTALL_TOOLBAR", Boolean.TRUE);

        i4j.script(46, mock(InstallAction.class));
        assertTrue(nextEvent().contains("event_type=TOOLBAR_DECLINED&"));
        assertEquals(Boolean.FALSE, i4j.vars.get("INSTALL_TOOLBAR"));
        assertFalse(eula.isSelected());

        // With the finish flag set and the toolbar chosen again, the same script sends
        // TOOLBAR_ACCEPTED instead.
        i4j.vars.put("FINISH_BUTTON_CLICKED", Boolean.TRUE);
        i4j.vars.put("INSTALL_TOOLBAR", Boolean.TRUE);
        i4j.script(46, mock(InstallAction.class));
        assertTrue(nextEvent().contains("event_type=TOOLBAR_ACCEPTED&"));

        // When INSTALL_TOOLBAR_SA is also true, the _SA variant of the accepted event is sent.
        i4j.vars.put("INSTALL_TOOLBAR_SA", Boolean.TRUE);
        i4j.script(46, mock(InstallAction.class));
        assertTrue(nextEvent().contains("event_type=TOOLBAR_ACCEPTED_SA&"));
    }

    @Test
    public void toolbarExistsIsSentWhenTheCheckerFoundNoFirefox() throws Exception {
        // An exit value of -1 makes script 42 return false while still sending TOOLBAR_EXISTS.
        i4j.vars.put("TOOLBAR_CHECKER_EXIT_VAL", -1);

        assertEquals(Boolean.FALSE, i4j.script(42, mock(InstallAction.class)));
        assertTrue(nextEvent().contains("event_type=TOOLBAR_EXISTS&"));
    }
}
