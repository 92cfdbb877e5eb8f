/*
 * Supplies an installer form component that shows a checkbox next to an HTML text pane, where
 * clicking plain text or a link toggles the box. createCenterComponent builds the panel and
 * creates the checkbox. formWillActivate seeds the selection from the variable or from
 * initiallySelected. checkCompleted writes the selection back into the installer context under the
 * variable name. The action listener, setEnabled, formWillActivate and handleConsole refresh
 * coupled components through CoupledComponentsUtil, and isEnableCoupledComponents reports the
 * box's state for that coupling. The checkbox field exists only after createCenterComponent, so
 * the methods that dereference it rely on that call having happened.
 */
package com.calremex.install4j;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.screens.Console;
import com.install4j.runtime.beans.formcomponents.CoupledComponentsHolder;
import com.install4j.runtime.beans.formcomponents.CoupledComponentsUtil;
import com.install4j.runtime.beans.formcomponents.LeadingLabelComponent;
import com.install4j.runtime.util.HtmlTextHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;

/**
 * Form component that can display a checkbox with Url
 */
public class CheckboxWithUrlTextComponent extends LeadingLabelComponent implements CoupledComponentsHolder, FormComponent {

	private String variableName = "";
	private String checkboxText = "";
	private boolean initiallySelected;

  /**
   * Ids of the components coupled to this checkbox; the constructor starts it as an empty list,
   * and the setter replaces the whole list.
   */
  private List coupledComponentIds;

  private boolean inverseCoupling = false;

	private JCheckBox checkbox;

  private JPanel panel;

  /**
   * Layout flags read only in createCenterComponent: check_on_right places the box after the text,
   * and hide_checkbox keeps it out of the panel, though it is still created and still holds the
   * state.
   */
  private boolean check_on_right		= false;
  private boolean hide_checkbox		= false;

  public CheckboxWithUrlTextComponent() {
        coupledComponentIds = new ArrayList();
  }


  public String getVariableName() {
		return variableName;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public String getCheckboxText() {
		// The stored text goes through replaceVariables on every read, so the result follows the
		// current variable values.
		return replaceVariables(checkboxText);
	}

	public void setCheckboxText(String checkboxText) {
		this.checkboxText = checkboxText;
	}

	public boolean isInitiallySelected() {
		return initiallySelected;
	}

	public void setInitiallySelected(boolean initiallySelected) {
		this.initiallySelected = initiallySelected;
	}

  public boolean isCheckboxOnRight(){
	  return( check_on_right );
  }

  public void setCheckboxOnRight(
	boolean		on_right ){
	  check_on_right = on_right;
  }

  public boolean isHideCheckbox(){
	  return( hide_checkbox );
  }

  public void setHideCheckbox(
		boolean		hide ){
	  hide_checkbox = hide;
  }

  public List getCoupledComponentIds() {
        return coupledComponentIds;
    }

    public void setCoupledComponentIds(List coupledComponentIds) {
        this.coupledComponentIds = coupledComponentIds;
    }

    public boolean isInverseCoupling() {
        return inverseCoupling;
    }

    public void setInverseCoupling(boolean inverseCoupling) {
        this.inverseCoupling = inverseCoupling;
    }


    /**
     * Null before createCenterComponent has created the checkbox, otherwise its selection as a
     * Boolean.
     */
    public Boolean isEnableCoupledComponents() {
        if (checkbox == null) {
            return null;
        } else {
            return checkbox.isSelected() ? Boolean.TRUE : Boolean.FALSE;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
         // Coupled components are re-evaluated after each enable change so they follow this
         // component.
         CoupledComponentsUtil.enableCoupledComponents(this);
    }

    @Override
    public void migrateIds(Map map) {
        super.migrateIds(map);
        // Coupled ids are migrated with the same map as the component's own ids, so the coupling
        // list keeps pointing at the renamed components.
        CoupledComponentsUtil.migrateCoupledIds(this, map);
    }



    @Override
	public void formWillActivate() {
		super.formWillActivate();
		// The variable's value, if any, comes before initiallySelected; for example, with
		// initiallySelected false and the variable TRUE, init is true and the box is selected,
		// while a false init leaves the current selection untouched.
		boolean init = (Boolean) getInitValue(isInitiallySelected()?Boolean.TRUE:Boolean.FALSE, getVariableName(), Boolean.class);
		if (init) {
			checkbox.setSelected(true);
		}
        CoupledComponentsUtil.enableCoupledComponents(this);
	}

	@Override
	public JComponent createCenterComponent() {
        panel = new javax.swing.JPanel();

        // Preferred, minimum and maximum are all 500x25, so the layout can neither stretch nor
        // shrink the panel.
        Dimension panel_size = new Dimension( 500, 25 );

        panel.setPreferredSize( panel_size );
        panel.setMinimumSize( panel_size );
        panel.setMaximumSize( panel_size );


		    checkbox = new JCheckBox();

		    checkbox.setBorder( BorderFactory.createEmptyBorder());

		    // Clicks on the box itself refresh the coupled components here.
		    checkbox.addActionListener(
	            new java.awt.event.ActionListener()
	            {
	                public void actionPerformed(ActionEvent e)
	                {
	                    CoupledComponentsUtil.enableCoupledComponents(CheckboxWithUrlTextComponent.this);
	                }
	            });

        // The box goes before the text only when neither flag is set; the right-hand case is added
        // after the text further down.
        if ( !( check_on_right || hide_checkbox )){

        	panel.add( checkbox );
        }

		String text = getCheckboxText();

	    // Blank or whitespace-only text skips the pane, leaving just the checkbox, or an empty
	    // panel when it is hidden.
	    if ( text.trim().length() > 0 ){

	        final CustomHtmlTextPane htp = new CustomHtmlTextPane();

		      htp.setBorder( BorderFactory.createEmptyBorder(0, 2, 0, 0));

	        htp.setFocusable( false );  // don't get social here, just a checkbox

	        htp.addMouseListener(
	           new MouseListener(){

	              public void mouseClicked( MouseEvent e ){
	                // a click on a link is left to the hyperlink listener below
	                Element elem = htp.getStyledDocument().getCharacterElement( htp.viewToModel2D( e.getPoint()));
	                // The click point is mapped to the character element under it; without an
	                // anchor attribute the click counts as plain text and toggles the box.
	                if ( elem.getAttributes().getAttribute( HTML.Tag.A ) == null ){
	                  checkbox.setSelected(!checkbox.isSelected());
	                }
	              }

	              public void mousePressed( MouseEvent e ){

	              }

	              public void mouseReleased( MouseEvent e ){

	              }

	              public void mouseEntered( MouseEvent e ){

	              }

	              public void mouseExited( MouseEvent e ){
	              }
	           });

	        htp.addHyperlinkListener(
	          new HyperlinkListener()
	          {
	            public void hyperlinkUpdate(HyperlinkEvent hle)
	            {
                // Only ACTIVATED events toggle the box; hover events (ENTERED, EXITED) are
                // ignored.
                if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
                  //  a link click toggles the check box as well
                  checkbox.setSelected(!checkbox.isSelected());
                }
              }
            });

          // The text is wrapped in html tags; the second argument is -2 on macOS and 0 elsewhere.
          htp.updateText( "<html>" + text + "</html>", ( Util.isMacOS() ? -2 : 0 ));

    		  panel.add( htp );

  	      }

        // Right-hand placement still gives way to hide_checkbox.
        if ( check_on_right && !hide_checkbox ){

        	 panel.add( checkbox );
        }

    		return( panel );
  }

  public boolean isFillCenterHorizontal() {
		return false;
	}

    /**
     * Form scripts receive this checkbox as their configuration object; it is null before
     * createCenterComponent.
     */
    public Object getConfigurationObject() {
        return checkbox;
    }

    public Class getConfigurationObjectClass() {
        return JCheckBox.class;
    }


	public boolean checkCompleted() {
		// A disabled or hidden box writes nothing, so the variable keeps its earlier value; the
		// screen can be left in every case.
		if (checkbox.isEnabled() && checkbox.isVisible()) {
			getContext().setVariable(getVariableName(),
									 checkbox.isSelected() ? Boolean.TRUE : Boolean.FALSE);
			getContext().registerResponseFileVariable(getVariableName());
		}
		return true;
	}

  public boolean handleConsole(Console console) throws UserCanceledException {
    // The prompt joins the console label with the checkbox text stripped of HTML, passed to
    // appendConditional with "?".
    final String question = getConsoleLabelText(true) + appendConditional(HtmlTextHelper.formatTextWithoutHtmlTags("<html>" + getCheckboxText() + "</html>"), "?", false);


    // The current selection is the default answer, and the answer becomes the new selection.
    final boolean yesNo = console.askYesNo(question, checkbox.isSelected());
    checkbox.setSelected(yesNo);

    CoupledComponentsUtil.enableCoupledComponents(this);

    return true;
  }
}
