/*
 * Runs after the toolbar screen and logs the user's toolbar choice, forcing a decline if
 * FINISH_BUTTON_CLICKED was never set.
 */
import com.calremex.install4j.InstallUtil;

import javax.swing.JCheckBox;

public class I4jScript_Internal_46 extends com.install4j.runtime.installer.helper.Script {
	private boolean eval(final com.install4j.api.context.InstallerContext context,  com.install4j.api.actions.InstallAction action  ) throws Exception {
		
		// Without a Finish click, INSTALL_TOOLBAR becomes false and any stored EULA checkbox is
		// unticked, so the checkbox matches the flag.
		if ( ! context.getBooleanVariable( "FINISH_BUTTON_CLICKED" ) ){
			context.setVariable( "INSTALL_TOOLBAR", new Boolean(false));
			
			JCheckBox toolbarEulaCheckbox = (JCheckBox)context.getVariable( "TOOLBAR_EULA_CHECKBOX" );
			
			if ( toolbarEulaCheckbox != null ) {
				toolbarEulaCheckbox.setSelected( false );
			}
		}
		
		String event = "TOOLBAR_DECLINED";
		
		// For example, INSTALL_TOOLBAR true with INSTALL_TOOLBAR_SA true logs TOOLBAR_ACCEPTED_SA,
		// while INSTALL_TOOLBAR false logs TOOLBAR_DECLINED whatever the SA flag holds.
		if ( context.getBooleanVariable( "INSTALL_TOOLBAR" )) {
			event = "TOOLBAR_ACCEPTED";
			
			if ( context.getBooleanVariable( "INSTALL_TOOLBAR_SA" )) {
				event = "TOOLBAR_ACCEPTED_SA";
			}
		}
		
		InstallUtil.logInstallEvent( context, event );
		
		return true;
	}
protected Object evaluate(Object[] internal_parameterValues) throws Exception { return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.actions.InstallAction) internal_parameterValues[1])); }
}
