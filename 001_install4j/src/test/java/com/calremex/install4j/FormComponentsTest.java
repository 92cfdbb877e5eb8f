/*
 * Drives two form components as install4j does: it sets the context and form environment, creates
 * the center component, calls formWillActivate, and then acts on the Swing widgets. The checkbox
 * test clicks the HTML text beside the box, then checks the stored variable and the console
 * question. The directory test feeds paths to the DirectorySelector and watches the wizard's Next
 * button through the mocked WizardContext.
 */
package com.calremex.install4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;

import com.install4j.runtime.installer.frontend.components.DirectorySelector;

import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The form components, driven as install4j drives them. */
public class FormComponentsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Install4jMocks i4j = new Install4jMocks();
    /**
     * Passed to each component but never stubbed, so every query on it returns Mockito's defaults.
     */
    private final FormEnvironment form = mock(FormEnvironment.class);

    @Test
    public void checkboxTextClickTogglesAndIsStored() throws Exception {
        CheckboxWithUrlTextComponent component = new CheckboxWithUrlTextComponent();
        component.setVariableName("INSTALL_TOOLBAR");
        component.setCheckboxText("I accept the <a href=\"http://eula.example/\">toolbar EULA</a>");
        component.setContext(i4j.context);
        component.setFormEnvironment(form);
        // createCenterComponent must run before formWillActivate and getConfigurationObject,
        // because it builds the JCheckBox that getConfigurationObject returns.
        JComponent panel = component.createCenterComponent();
        component.formWillActivate();
        JCheckBox checkbox = (JCheckBox) component.getConfigurationObject();
        assertFalse(checkbox.isSelected());

        // The click goes to the CustomHtmlTextPane found inside the panel, not to the box itself,
        // to show that clicking the text toggles the box.
        JComponent text = (JComponent) InstallUtil.findComponent(panel, CustomHtmlTextPane.class, null);
        // A single MOUSE_CLICKED at (5, 5) with no modifiers and a click count of 1.
        text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
        assertTrue(checkbox.isSelected());

        // checkCompleted copies the box state into INSTALL_TOOLBAR as a Boolean and registers the
        // name as a response file variable.
        assertTrue(component.checkCompleted());
        assertEquals(Boolean.TRUE, i4j.vars.get("INSTALL_TOOLBAR"));
        verify(i4j.context).registerResponseFileVariable("INSTALL_TOOLBAR");

        Console console = mock(Console.class);
        when(console.askYesNo(anyString(), anyBoolean())).thenReturn(false);
        // In console mode the question is the checkbox text with its HTML tags removed and a "?"
        // appended, with yes as the default. The mocked answer is no, so the next checkCompleted
        // stores FALSE.
        assertTrue(component.handleConsole(console));
        verify(console).askYesNo("I accept the toolbar EULA?", true);
        component.checkCompleted();
        assertEquals(Boolean.FALSE, i4j.vars.get("INSTALL_TOOLBAR"));
    }

    @Test
    public void installationDirectoryIsValidatedAndGatesNext() throws Exception {
        File dir = new File(tmp.getRoot(), "Vuze");
        when(i4j.context.getInstallationDirectory()).thenReturn(dir);
        InstallationDirectoryComponent component = new InstallationDirectoryComponent();
        component.setContext(i4j.context);
        component.setFormEnvironment(form);
        component.createCenterComponent();
        component.formWillActivate();
        // The text field returned by getConfigurationObject is nested inside a DirectorySelector,
        // and getAncestorOfClass walks up the component tree to it.
        DirectorySelector selector = (DirectorySelector) SwingUtilities.getAncestorOfClass(
                DirectorySelector.class, (JTextField) component.getConfigurationObject());
        // install4j's own check against the compiled installer's config: there is no compiled installer here
        selector.setInternalValidator(selected -> selected);

        // The chosen path's parent folder does not exist yet. It is still accepted: the context's
        // installation directory is set to it and Next is enabled.
        File chosen = new File(tmp.getRoot(), "Apps/Vuze");
        choose(selector, chosen);
        verify(i4j.context).setInstallationDirectory(chosen);
        verify(i4j.wizard).setNextButtonEnabled(true);

        // A regular file used as the parent makes the path impossible to create as a directory, so
        // Next is disabled.
        File blocker = tmp.newFile("not-a-dir");
        choose(selector, new File(blocker, "Vuze"));
        verify(i4j.wizard).setNextButtonEnabled(false);
    }

    /** What the selector's browse dialog does when a directory is picked. */
    private static void choose(DirectorySelector selector, File dir) {
        selector.setSelectedFile(dir);
        // Setting the file alone notifies no one; the component reacts to this property change.
        // The old and new values differ so that firePropertyChange actually sends the event.
        selector.firePropertyChange(DirectorySelector.PROPERTY_SELECTED_PATH, false, true);
    }
}
