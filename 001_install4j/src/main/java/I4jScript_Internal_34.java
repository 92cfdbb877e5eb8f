/*
 * Rebuilds an installer screen's layout in place. It reads the screen's "panel" field by
 * reflection and finds the ProgressDisplay inside it. It then builds a GridBag panel with a logo
 * and three heading and description label pairs, and refills the old panel with that new panel in
 * the centre and the progress display at the bottom. Wizard colours are applied last. Any
 * Throwable is caught and shown through InstallUtil.showException, so a failure leaves the screen
 * as far as the rebuild got.
 */
import com.install4j.api.Util;
import com.install4j.runtime.beans.screens.SystemScreen;
import com.install4j.runtime.installer.frontend.components.ProgressDisplay;
import com.calremex.install4j.InstallUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.lang.reflect.Field;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class I4jScript_Internal_34 extends com.install4j.runtime.installer.helper.Script {
	private void eval(final com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception {
		
		try {
			com.install4j.runtime.installer.frontend.ScreenEnvelope screenEnvelope = InstallUtil.getScreenEnvelope(context);

			// Rebuild the screen's panel: logo and feature labels above the progress display
			Field f = SystemScreen.class.getDeclaredField("panel");
			// setAccessible lets f.get read the field even when it is not public.
			f.setAccessible(true);
			JPanel oldPanel = (JPanel) f.get(screen);


			// If findComponent yields null, remove(0) throws and the catch below reports it;
			// remove(0) also throws when the display has no children.
			ProgressDisplay instructionsPanel = (ProgressDisplay)InstallUtil.findComponent(oldPanel, ProgressDisplay.class, null);
			instructionsPanel.remove(0);

			JPanel newPanel = new JPanel();
			newPanel.setLayout(new GridBagLayout());

			// The variable must hold a File; if it is unset, getPath throws a
			// NullPointerException.
			File logoImage = (File) context.getVariable("EXTF_vuze_logo_128x132.png");

			JLabel logoLabel = new JLabel(new ImageIcon(logoImage.getPath()));

			Font headingFont = com.calremex.install4j.InstallUtil.getAdjustedFont( logoLabel, Font.BOLD, 8 );
			
			Font descriptorFont;
			// On macOS the descriptions get a plain font adjusted by -2; elsewhere they keep the
			// logo label's default font.
			if( Util.isMacOS() ) {
				descriptorFont = com.calremex.install4j.InstallUtil.getAdjustedFont(logoLabel, Font.PLAIN, -2); 
			}
			else {
				descriptorFont = logoLabel.getFont();
			}


			JLabel findLabel = new JLabel( "Find" );
			findLabel.setFont(headingFont);

			JLabel findDescrLabel = new JLabel("Search for anything - videos, games, music.");
			findDescrLabel.setFont(descriptorFont);


			JLabel dlLabel = new JLabel( "Download" );
			dlLabel.setFont(headingFont);

			JLabel dlDescrLabel = new JLabel("Download with one click.");
			dlDescrLabel.setFont(descriptorFont);


			JLabel playLabel = new JLabel( "Play" );
			playLabel.setFont(headingFont);

			JLabel playDescrLabel = new JLabel("Sit back and savor.");
			playDescrLabel.setFont(descriptorFont);

			GridBagConstraints c = new GridBagConstraints();

			c.anchor = GridBagConstraints.WEST;

			// The logo spans rows 1 to 7 in columns 2 and 3. Its weights of 1 let it take the
			// spare space, and the inset keeps 30 pixels on its left.
			c.gridheight = 7;
			c.gridwidth = 2;
			c.gridx=2;
			c.gridy=1;
			c.weighty = 1;
			c.weightx = 1;
			c.insets = new Insets(0,30,10,0);

			newPanel.add(logoLabel,c);

			// The text labels take one cell each with no weight, in column 4 (2 + 2), right of the
			// logo's two columns.
			c.gridwidth = 1;
			c.gridheight = 1;
			c.weightx=0;
			c.weighty=0;
			c.gridx+=2;

			// Rows run 1 to 6: Find, its description, Download, its description, Play, its
			// description. A bottom gap of 5 follows each heading and 30 follows each description.
			c.insets = new Insets( 20,0,5,20 );
			newPanel.add(findLabel, c);
			c.gridy+=1;
			c.insets = new Insets( 0,0,30,20 );
			newPanel.add(findDescrLabel, c);

			c.gridy+=1;
			c.insets = new Insets( 0,0,5,20 );
			newPanel.add(dlLabel, c);
			c.gridy+=1;
			c.insets = new Insets( 0,0,30,20 );
			newPanel.add(dlDescrLabel, c);

			c.gridy+=1;
			c.insets = new Insets( 0,0,5,20 );
			newPanel.add(playLabel, c);
			c.gridy+=1;
			c.insets = new Insets( 0,0,30,0 );
			newPanel.add(playDescrLabel, c);


			// The progress display was a descendant of oldPanel, so it is added back at SOUTH
			// after removeAll.
			oldPanel.removeAll();
			oldPanel.setLayout(new BorderLayout());
			oldPanel.add(newPanel, BorderLayout.CENTER);
			oldPanel.add(instructionsPanel, BorderLayout.SOUTH);

			InstallUtil.setWizardColors(screenEnvelope);
		} catch (Throwable e) {
			InstallUtil.showException(e);
		}
	}
/**
 * eval is void, so evaluate returns null after casting the parameters to context and screen.
 */
protected Object evaluate(Object[] internal_parameterValues) throws Exception { eval((com.install4j.api.context.InstallerContext) internal_parameterValues[0],(com.install4j.api.screens.InstallerScreen) internal_parameterValues[1]); return null; }
}
