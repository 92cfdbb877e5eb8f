/**
 * Screen condition that returns false only when DEBUG_TOOLBAR is unset or blank and
 * TOOLBAR_CHECKER_EXIT_VAL is -1. Any non-blank DEBUG_TOOLBAR forces true. A missing or other
 * value, such as 0 from the Firefox check, also yields true.
 */
public class I4jScript_Internal_44 extends com.install4j.runtime.installer.helper.Script {
	private boolean eval(final com.install4j.api.context.InstallerContext context,  com.install4j.api.screens.InstallerScreen screen  ) throws Exception {
		String dbgTb = context.getCompilerVariable( "DEBUG_TOOLBAR" );
		
		if( dbgTb != null && dbgTb.trim().length() > 0 ){
			return true;
		}
		
		Object result_obj = context.getVariable( "TOOLBAR_CHECKER_EXIT_VAL" );
		if ( result_obj != null ) {
			if ( ((Integer)result_obj).intValue() == -1 ) {
				return false;
			} 
		}
		return true;
	}
protected Object evaluate(Object[] internal_parameterValues) throws Exception { return com.install4j.runtime.util.PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.screens.InstallerScreen) internal_parameterValues[1])); }
}
