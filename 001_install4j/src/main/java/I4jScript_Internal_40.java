/*
 * Records in TOOLBAR_CHECKER_EXIT_VAL whether Firefox is installed, for the toolbar conditions
 * that read it.
 */
import com.calremex.install4j.InstallUtil;

public class I4jScript_Internal_40 extends com.install4j.runtime.installer.helper.Script {
	private boolean eval(final com.install4j.api.context.InstallerContext context,  com.install4j.api.actions.InstallAction action  ) throws Exception {
		// 0 when Firefox is installed, -1 otherwise
		context.setVariable( "TOOLBAR_CHECKER_EXIT_VAL", new Integer( InstallUtil.isFirefoxInstalled() ? 0 : -1 ) );
		// Returning true unconditionally means this check never blocks the action, whatever it
		// finds.
		return true;
	}
protected Object evaluate(Object[] internal_parameterValues) throws Exception { return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.actions.InstallAction) internal_parameterValues[1])); }
}
