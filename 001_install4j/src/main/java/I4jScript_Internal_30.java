/*
 * Logs an INSTALL_STARTED event through InstallUtil when this screen script runs, and reads or
 * changes nothing else.
 */
import com.calremex.install4j.InstallUtil;

public class I4jScript_Internal_30 extends com.install4j.runtime.installer.helper.Script {
	private void eval(final com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen, com.install4j.api.formcomponents.FormEnvironment environment ) throws Exception {
		InstallUtil.logInstallEvent( context, "INSTALL_STARTED" );
	}
/**
 * Unpacks the context, screen and form environment from the parameter array in that order, and
 * returns null because the script yields no value.
 */
protected Object evaluate(Object[] internal_parameterValues) throws Exception { eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.screens.InstallerScreen) internal_parameterValues[1],(com.install4j.api.formcomponents.FormEnvironment) internal_parameterValues[2]); return null; }
}
