/*
 * Restyles the current wizard screen's Next button as a bold "I Agree" button, hides Cancel, and
 * makes the button take focus each time the screen envelope is shown. On Windows, and only while
 * CUST_INST_COMP_REND is not true, it also adds a "Customize installation" checkbox whose clicks
 * write CUSTOMIZE_INSTALL. Setting that flag afterwards keeps later runs from adding a second
 * checkbox.
 */
import com.calremex.install4j.InstallUtil;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;

public class I4jScript_Internal_29 extends com.install4j.runtime.installer.helper.Script {
	private void eval(final com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen, com.install4j.api.formcomponents.FormEnvironment environment ) throws Exception {
		context.getWizardContext().setCancelButtonVisible(false);
		try {
			com.install4j.runtime.installer.frontend.ScreenEnvelope screenEnvelope = InstallUtil.getScreenEnvelope(context);

			// The wizard's forward button is the control button named "next" inside the screen
			final JButton b = (JButton) InstallUtil.findComponent(screenEnvelope, JButton.class, com.install4j.runtime.beans.styles.StandardControlButtonComponent.NEXT_BUTTON_NAME);

			// Clearing the fixed sizes lets the layout size the button from its new text and bold
			// font.
			b.setPreferredSize(null);
			b.setMinimumSize(null);
			b.setMaximumSize(null);

			b.setText("I Agree");
			b.setFont( new Font(b.getFont().getName(), Font.BOLD, b.getFont().getSize() ) );

			screenEnvelope.addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {

					// Remove focus on eula text area and put on accept button on EULA screen.
					b.requestFocusInWindow();
					b.requestFocus();
				}
			});
			if ( ! context.getBooleanVariable( "CUST_INST_COMP_REND" )) {
				if ( com.install4j.api.Util.isWindows() ) {
					// The checkbox goes into the Next button's grandparent container at index 0,
					// ahead of that container's other children.
					java.awt.Container legacy = b.getParent().getParent();

					final JCheckBox checkbox = new JCheckBox("Customize installation");

					checkbox.setFont( new Font(checkbox.getFont().getName(), Font.PLAIN, checkbox.getFont().getSize() -1 ) );

					checkbox.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							// CUSTOMIZE_INSTALL stays unset until the first click; each click then
							// stores the current tick state.
							context.setVariable("CUSTOMIZE_INSTALL", ( checkbox.isSelected() ? Boolean.TRUE : Boolean.FALSE ) );

							context.registerResponseFileVariable("CUSTOMIZE_INSTALL");
						}
					});

					legacy.add( checkbox, 0 );

					context.setVariable("CUST_INST_COMP_REND", new Boolean(true));
				}
			}

			InstallUtil.setWizardColors(screenEnvelope);

		} catch (Throwable e) {
			// Catching Throwable means a missing button or failed cast is handed to showException
			// instead of being thrown to the caller.
			InstallUtil.showException(e);
		}
	}
protected Object evaluate(Object[] internal_parameterValues) throws Exception { eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.screens.InstallerScreen) internal_parameterValues[1],(com.install4j.api.formcomponents.FormEnvironment) internal_parameterValues[2]); return null; }
}
