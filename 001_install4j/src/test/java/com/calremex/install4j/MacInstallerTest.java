/*
 * Runs installer scripts as on macOS. A static initializer sets os.name to Mac OS X and user.home
 * to a new temporary folder before the instance fields create the mocks. The tests check Mac-only
 * condition scripts, the checker value taken from a profile folder under that home, the move of an
 * old support folder to a new one, and checkbox coupling through the form environment. All folders
 * touched live under the temporary home, which is shared by every test in the class.
 */
package com.calremex.install4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JCheckBox;

import org.junit.Test;

/** The installer scripts as on a Mac: install4j's Util reads os.name and user.home, set before it loads. */
public class MacInstallerTest {
    private static final File HOME;

    static {
        // Runs once when the class is initialized. If the temporary folder cannot be created, the
        // class fails to load with ExceptionInInitializerError.
        try {
            HOME = Files.createTempDirectory("mac-home").toFile();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("user.home", HOME.getPath());
    }

    private final Install4jMocks i4j = new Install4jMocks();
    private final InstallAction action = mock(InstallAction.class);

    @Test
    public void macConditionsHold() throws Exception {
        // Scripts 37, 38, 41 and 48 all return TRUE here. Script 47 returns TRUE only once
        // INSTALL_TOOLBAR is TRUE.
        assertEquals(Boolean.TRUE, i4j.script(37, action));
        assertEquals(Boolean.TRUE, i4j.script(38, action));
        assertEquals(Boolean.TRUE, i4j.script(41, action));
        assertEquals(Boolean.TRUE, i4j.script(48, action));
        assertEquals(Boolean.FALSE, i4j.script(47, action));
        i4j.vars.put("INSTALL_TOOLBAR", Boolean.TRUE);
        assertEquals(Boolean.TRUE, i4j.script(47, action));
    }

    @Test
    public void firefoxProfilesDecideTheCheckerValue() throws Exception {
        // Script 40 stores -1 while the folder named by FF_PROF_ROOT under the home is missing,
        // and 0 once it exists. The folder is deleted afterwards because the home is shared by the
        // other tests.
        File profiles = new File(HOME, InstallUtil.FF_PROF_ROOT);
        i4j.script(40, action);
        assertEquals(-1, i4j.vars.get("TOOLBAR_CHECKER_EXIT_VAL"));

        assertTrue(profiles.mkdirs());
        i4j.script(40, action);
        assertEquals(0, i4j.vars.get("TOOLBAR_CHECKER_EXIT_VAL"));
        assertTrue(profiles.delete());
    }

    @Test
    public void azureusConfigIsMigratedToVuze() throws Exception {
        File support = new File(HOME, "Library/Application Support");
        File azureus = new File(support, "Azureus");
        // The old support folder, with a plugins subfolder, is moved by script 36: afterwards the
        // old folder is gone and plugins sits under the new one.
        assertTrue(new File(azureus, "plugins").mkdirs());

        assertEquals(Boolean.TRUE, i4j.script(36, action));

        assertFalse(azureus.exists());
        assertTrue(new File(support, "Vuze/plugins").isDirectory());
    }

    @Test
    public void macToolbarEulaCouplesComponent969() throws Exception {
        JCheckBox eula = new JCheckBox("", true);
        JCheckBox coupled = new JCheckBox("", true);
        FormComponent component969 = mock(FormComponent.class);
        when(component969.getConfigurationObject()).thenReturn(coupled);
        FormEnvironment form = mock(FormEnvironment.class);
        // The form returns component969 for the id "969", whose configuration object is the
        // checkbox that script 50 couples to the stored checkbox.
        when(form.getFormComponentById("969")).thenReturn(component969);

        i4j.script(50, mock(FormComponent.class), form, eula);
        assertEquals(eula, i4j.vars.get("TOOLBAR_EULA_CHECKBOX"));

        // Unticking the stored checkbox unticks and disables the coupled box; ticking it again
        // restores both.
        eula.setSelected(false);
        assertFalse(coupled.isSelected());
        assertFalse(coupled.isEnabled());
        eula.setSelected(true);
        assertTrue(coupled.isSelected());
        assertTrue(coupled.isEnabled());

        FormComponent windowsOnly = mock(FormComponent.class);
        // Script 51 hides the component it is given.
        i4j.script(51, windowsOnly, form, new JCheckBox());
        verify(windowsOnly).setVisible(false);
    }
}
