/*
 * Prepares a toolbar screen: it sets the platform's toolbar image on the label with form id 321,
 * restyles the Next button in bold, and gives that button focus each time the screen is shown. A
 * listener on the button sets FINISH_BUTTON_CLICKED when it fires while its command reads
 * "Finish". The follow-up action reads that flag to decide whether the toolbar choice stands.
 * Errors go to InstallUtil.showException.
 */
import com.install4j.api.Util;
import com.calremex.install4j.InstallUtil;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

public class I4jScript_Internal_45 extends com.install4j.runtime.installer.helper.Script {
	private void eval(final com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen, com.install4j.api.formcomponents.FormEnvironment form ) throws Exception {
		
		try {
			File f = null;
			
			// The image comes from file variables kept separately for each platform, and Windows
			// is checked before macOS.
			if( Util.isWindows() ) {
				f = (File) context.getVariable("EXTF_toolbar_windows.png");
			}
			else if ( Util.isMacOS() ) {
				f = (File)context.getVariable("EXTF_toolbar_macosx.png");
			}
			
			((JLabel)form.getFormComponentById( "321" ).getConfigurationObject()).setIcon( 
					new ImageIcon(f.getPath()));
			
			com.install4j.runtime.installer.frontend.ScreenEnvelope screenEnvelope = InstallUtil.getScreenEnvelope(context);

			// The wizard's forward button is the control button named "next" inside the screen
			final JButton b = (JButton) InstallUtil.findComponent(screenEnvelope, JButton.class, com.install4j.runtime.beans.styles.StandardControlButtonComponent.NEXT_BUTTON_NAME);

			// Clearing the fixed sizes lets the layout size the bold button from its text.
			b.setPreferredSize(null);
			b.setMinimumSize(null);
			b.setMaximumSize(null);

			b.setFont( new Font(b.getFont().getName(), Font.BOLD, b.getFont().getSize() ) );

			b.addActionListener( new ActionListener() {
				
				public void actionPerformed( ActionEvent e ){
					// Swing reports the button text as the action command unless one was set
					// explicitly, so earlier presses of the button under another label leave the
					// flag untouched.
					if ( e.getActionCommand().equals( "Finish" ) ) {
						context.setVariable( "FINISH_BUTTON_CLICKED", new Boolean( true ));
					}
				}
			});

			screenEnvelope.addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					b.requestFocusInWindow();
					b.requestFocus();
				}
			});

			InstallUtil.setWizardColors(screenEnvelope);

		} catch (Throwable e) {
			InstallUtil.showException(e);
		}
	}
protected Object evaluate(Object[] internal_parameterValues) throws Exception { eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.screens.InstallerScreen) internal_parameterValues[1],(com.install4j.api.formcomponents.FormEnvironment) internal_parameterValues[2]); return null; }
}
