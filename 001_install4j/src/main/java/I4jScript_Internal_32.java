/*
 * Answers an action's condition with the boolean compiler variable ENABLE_APP_CUSTOMIZATION, read
 * through InstallUtil.
 */
import com.calremex.install4j.InstallUtil;

public class I4jScript_Internal_32 extends com.install4j.runtime.installer.helper.Script {
	private boolean eval(final com.install4j.api.context.InstallerContext context,  com.install4j.api.actions.InstallAction action  ) throws Exception {
		return InstallUtil.getBooleanCompilerVariable( context, "ENABLE_APP_CUSTOMIZATION" );
	}
/**
 * The primitive result is wrapped so install4j receives it as an object.
 */
protected Object evaluate(Object[] internal_parameterValues) throws Exception { return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.actions.InstallAction) internal_parameterValues[1])); }
}
