import com.install4j.runtime.installer.helper.Script;

@SuppressWarnings("all")
public class I4jScript_Internal_51 extends Script {

    /******************************************
     * Start of user code block 1. Do not edit this comment.
     ******************************************/
    //on macos, dont show selector
    private void eval(final com.install4j.api.context.Context context, 
final com.install4j.api.formcomponents.FormComponent component, 
final com.install4j.api.formcomponents.FormEnvironment formEnvironment, 
final javax.swing.JCheckBox configurationObject)
	throws Exception
/******************************************
     * End of user code block 1.
     ******************************************/
{
        if ( com.install4j.api.Util.isMacOS()) {
          component.setEnabled(false);
          component.setVisible(false);
        }
    }
    protected Object evaluate(Object[] args) throws Exception {
        eval(
 (com.install4j.api.context.Context)args[0],
 (com.install4j.api.formcomponents.FormComponent)args[1],
 (com.install4j.api.formcomponents.FormEnvironment)args[2],
 (javax.swing.JCheckBox)args[3]
);
        return null;
    }
}
