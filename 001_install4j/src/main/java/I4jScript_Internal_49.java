import com.install4j.runtime.installer.helper.Script;

import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;

@SuppressWarnings("all")
public class I4jScript_Internal_49 extends Script {

    /******************************************
     * Start of user code block 1. Do not edit this comment.
     ******************************************/
    //not windows, then dont show selector
    private void eval(final com.install4j.api.context.Context context, 
final com.install4j.api.formcomponents.FormComponent component, 
final com.install4j.api.formcomponents.FormEnvironment formEnvironment, 
final javax.swing.JCheckBox configurationObject)
	throws Exception
/******************************************
     * End of user code block 1.
     ******************************************/
{
        if (!com.install4j.api.Util.isWindows()) {
            configurationObject.setSelected(false);
            configurationObject.setEnabled(false);
            component.setEnabled(false);
            component.setVisible(false);
            return;
        }

        context.setVariable("TOOLBAR_EULA_CHECKBOX",    configurationObject);


        final boolean[] prev_selected = {true};

        configurationObject.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(ChangeEvent e) {

                JCheckBox pi_checkbox = (JCheckBox)formEnvironment.getFormComponentById("969").getConfigurationObject();

                boolean selected_now = configurationObject.isSelected();

                if ( !selected_now ){

                    pi_checkbox.setSelected(false);

                }else if ( selected_now && !prev_selected[0]){

                    pi_checkbox.setSelected(true);
                }

                pi_checkbox.setEnabled( selected_now );

                prev_selected[0] = selected_now;
            }
        });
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
