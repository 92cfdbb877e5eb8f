/*
 * Runs compiled installer scripts by number on the build platform, which these tests expect to be
 * neither Windows nor macOS. Each test checks a script's returned Boolean, the context calls it
 * makes, and the variables it sets. Conditions are steered through compiler variables and
 * installer variables in the shared mocks. One test plays a running client on a loopback TCP port,
 * and two tests pass a form component, form environment and checkbox as extra script arguments.
 */
package com.calremex.install4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.ProgressInterface;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.InstallerScreen;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JCheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The installer scripts on a platform that is neither Windows nor macOS. */
public class InstallerScriptsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Install4jMocks i4j = new Install4jMocks();
    private final InstallAction action = mock(InstallAction.class);

    @Test
    public void defaultInstallationDirectoryIsTheExistingOneElseTheStandardOne() throws Exception {
        File existing = tmp.newFolder("Vuze");
        // When the folder that the destination file "/" names exists, script 31 returns TRUE and
        // makes that folder the installation directory.
        when(i4j.context.getDestinationFile("/")).thenReturn(existing);
        assertEquals(Boolean.TRUE, i4j.script(31, action));
        verify(i4j.context).setInstallationDirectory(existing);

        // A fresh set of mocks gives a new context, so the verify below counts only the calls made
        // on it.
        Install4jMocks fresh = new Install4jMocks();
        File missing = new File(tmp.getRoot(), "missing");
        when(fresh.context.getDestinationFile("/")).thenReturn(missing);
        when(fresh.context.getInstallationDirectory()).thenReturn(missing);
        fresh.compiler.put("sys.fullName", "Vuze");
        fresh.script(31, action);
        // With no existing folder, the fallback is the standard applications directory plus the
        // compiler variable sys.fullName.
        verify(fresh.context).setInstallationDirectory(new File(com.install4j.api.Util.getStandardApplicationsDirectory(), "Vuze"));
    }

    @Test
    public void appCustomizationFlagIsABooleanCompilerVariable() throws Exception {
        // When the variable is unset the flag is FALSE. Surrounding spaces are ignored, so " Yes "
        // reads TRUE, while "no" reads FALSE.
        assertEquals(Boolean.FALSE, i4j.script(32, action));
        i4j.compiler.put("ENABLE_APP_CUSTOMIZATION", " Yes ");
        assertEquals(Boolean.TRUE, i4j.script(32, action));
        i4j.compiler.put("ENABLE_APP_CUSTOMIZATION", "no");
        assertEquals(Boolean.FALSE, i4j.script(32, action));
    }

    @Test
    public void runningClientIsToldToCloseDown() throws Exception {
        ProgressInterface progress = mock(ProgressInterface.class);
        when(i4j.context.getProgressInterface()).thenReturn(progress);
        StringBuilder received = new StringBuilder();
        try (ServerSocket client = new ServerSocket(6880, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread listener = new Thread(() -> {
                try (Socket s = client.accept(); InputStream in = s.getInputStream()) {
                    // Reads up to the first newline or the end of the stream, so received holds
                    // the line without its \n but with its trailing \r.
                    for (int c; (c = in.read()) != -1 && c != '\n';) {
                        received.append((char) c);
                    }
                    client.close();     // the client shuts down
                } catch (Exception e) {
                    received.append(e);
                }
            });
            listener.start();

            assertEquals(Boolean.TRUE, i4j.script(35, action));
            // Joins before try-with-resources closes the socket, so the listener has finished
            // writing received before it is read.
            listener.join();
        }
        assertEquals("Azureus Start Server Access;args;--closedown\r", received.toString());
        verify(progress, times(4)).setPercentCompleted(5);     // 5 before, then 3 steps of the wait once the port closed
    }

    @Test
    public void toolbarOfferConditions() throws Exception {
        // With no checker exit value, script 43 is FALSE and script 44 is TRUE; an exit value of
        // -1 reverses both.
        assertEquals(Boolean.FALSE, i4j.script(43, action));
        assertEquals(Boolean.TRUE, i4j.script(44, mock(InstallerScreen.class)));

        i4j.vars.put("TOOLBAR_CHECKER_EXIT_VAL", -1);
        assertEquals(Boolean.TRUE, i4j.script(43, action));
        assertEquals(Boolean.FALSE, i4j.script(44, mock(InstallerScreen.class)));

        // DEBUG_TOOLBAR set to 1 makes scripts 42 and 43 FALSE and script 44 TRUE even with the -1
        // exit value still stored.
        i4j.compiler.put("DEBUG_TOOLBAR", "1");
        assertEquals(Boolean.FALSE, i4j.script(42, action));
        assertEquals(Boolean.FALSE, i4j.script(43, action));
        assertEquals(Boolean.TRUE, i4j.script(44, mock(InstallerScreen.class)));

        i4j.compiler.remove("DEBUG_TOOLBAR");
        // DISABLE_AUTO_LAUNCH set to 1 makes scripts 42 and 48 FALSE.
        i4j.compiler.put("DISABLE_AUTO_LAUNCH", "1");
        assertEquals(Boolean.FALSE, i4j.script(42, action));
        assertEquals(Boolean.FALSE, i4j.script(48, action));

        i4j.vars.put("INSTALL_TOOLBAR", Boolean.TRUE);
        assertEquals("macOS only", Boolean.FALSE, i4j.script(47, action));
    }

    @Test
    public void nextFollowsTheEulaCheckbox() throws Exception {
        CheckboxWithUrlTextComponent eula = new CheckboxWithUrlTextComponent();
        JCheckBox checkbox = new JCheckBox();
        // Script 33 receives the component, the form environment and the checkbox, and it ties
        // Next to the checkbox. Only the changes made after the call are verified.
        i4j.script(33, eula, mock(FormEnvironment.class), checkbox);

        checkbox.setSelected(true);
        verify(i4j.wizard).setNextButtonEnabled(true);
        checkbox.setSelected(false);
        verify(i4j.wizard).setNextButtonEnabled(false);
    }

    @Test
    public void windowsToolbarEulaIsHiddenElsewhere() throws Exception {
        FormComponent component = mock(FormComponent.class);
        JCheckBox checkbox = new JCheckBox("", true);
        // On this platform script 49 unticks and disables the checkbox, hides the component, and
        // leaves TOOLBAR_EULA_CHECKBOX unset.
        i4j.script(49, component, mock(FormEnvironment.class), checkbox);

        assertFalse(checkbox.isSelected());
        assertFalse(checkbox.isEnabled());
        verify(component).setVisible(false);
        assertEquals(null, i4j.vars.get("TOOLBAR_EULA_CHECKBOX"));
    }
}
