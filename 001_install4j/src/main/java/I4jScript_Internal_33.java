/**
 * Ties the wizard's Next button to a form checkbox. Unless the CheckboxWithUrlTextComponent is set
 * to hide its checkbox, a change listener copies the checkbox's selected state into the Next
 * button's enabled state. The listener reacts only to changes, so Next keeps whatever state it had
 * until the checkbox first changes. When the checkbox is hidden, no listener is added and Next is
 * left alone.
 */
public class I4jScript_Internal_33 extends com.install4j.runtime.installer.helper.Script {
	private void eval(final com.install4j.api.context.Context context, com.install4j.api.formcomponents.FormComponent formComponent, com.install4j.api.formcomponents.FormEnvironment environment , final javax.swing.JCheckBox configurationObject) throws Exception {
		  // Next is only enabled while the checkbox is ticked
		  if (!((com.calremex.install4j.CheckboxWithUrlTextComponent)formComponent).isHideCheckbox()) {
		    configurationObject.addChangeListener(new javax.swing.event.ChangeListener() {
		      public void stateChanged(javax.swing.event.ChangeEvent event) {
		    	context.getWizardContext().setNextButtonEnabled(configurationObject.isSelected());
		      }
		    });

		  }
		
	}
protected Object evaluate(Object[] internal_parameterValues) throws Exception { eval((com.install4j.api.context.Context) internal_parameterValues[0],(com.install4j.api.formcomponents.FormComponent) internal_parameterValues[1],(com.install4j.api.formcomponents.FormEnvironment) internal_parameterValues[2],(javax.swing.JCheckBox) internal_parameterValues[3]); return null; }
}
