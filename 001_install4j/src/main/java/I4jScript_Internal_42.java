/*
 * Decides whether an action runs. It returns true only on macOS, and only when neither
 * DEBUG_TOOLBAR nor DISABLE_AUTO_LAUNCH holds non-blank text and TOOLBAR_CHECKER_EXIT_VAL is -1.
 */
import com.install4j.api.Util;
import com.calremex.install4j.InstallUtil;

public class I4jScript_Internal_42 extends com.install4j.runtime.installer.helper.Script {
	private boolean eval(final com.install4j.api.context.InstallerContext context,  com.install4j.api.actions.InstallAction action  ) throws Exception {
		String dbgTb = context.getCompilerVariable( "DEBUG_TOOLBAR" );
		
		// Because of the trim, a value made only of spaces counts as unset.
		if( dbgTb != null && dbgTb.trim().length() > 0 ){
			return false;
		}
		String disable = context.getCompilerVariable( "DISABLE_AUTO_LAUNCH" );

		if ( disable != null && disable.trim().length() > 0 ) {
			return false;
		}

		Object result_obj = context.getVariable( "TOOLBAR_CHECKER_EXIT_VAL" );
		
		// For example, 0 skips straight to false, while -1 logs TOOLBAR_EXISTS on every platform
		// but returns true only on macOS.
		if ( result_obj != null && ((Integer)result_obj).intValue() == -1 ) {
			InstallUtil.logInstallEvent( context, "TOOLBAR_EXISTS" );
			return ( Util.isMacOS());
		}
		
		return false;
	}
protected Object evaluate(Object[] internal_parameterValues) throws Exception { return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.actions.InstallAction) internal_parameterValues[1])); }
}
