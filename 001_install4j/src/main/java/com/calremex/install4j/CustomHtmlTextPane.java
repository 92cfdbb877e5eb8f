/*
 * Shows sanitized text in a text pane, using an HTML editor kit styled from the look-and-feel text
 * field font when the text contains an html tag, and a plain styled kit otherwise. updateText does
 * nothing when the sanitized text matches the current contents.
 */
package com.calremex.install4j;

import com.install4j.runtime.installer.helper.InstallerUtil;
import com.install4j.runtime.util.HtmlTextPane;

import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.UIManager;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class 
CustomHtmlTextPane 
	extends HtmlTextPane
{
  public
  CustomHtmlTextPane()
  {
    super( CaretTarget.START );
  }

  public void 
  updateText( 
	String text, 
	int fontSizeAdjust)
  {
    text = InstallerUtil.sanitizeHTML(text);
    String originalText;
    // If reading the current contents throws, they count as empty, so any non-empty text is
    // applied.
    try
    {
      originalText = getText();
    } catch (Exception e1)
    {
      originalText = "";
    }
    if (!originalText.equals(text))
    {
      // The match is case-insensitive and can occur anywhere, so "<HTML>" also counts.
      boolean  bHtml = text.toLowerCase().indexOf( "<html>" ) > -1;

      if (bHtml)
      {
        setEditorKit(new HTMLEditorKit());
        Font font = UIManager.getFont("TextField.font");
        // The rules go on the style sheet of the new kit's document, so they must follow
        // setEditorKit.
        StyleSheet styleSheet = ((HTMLDocument) getDocument()).getStyleSheet();
        // With a 12-point font and an adjust of -2, this gives 10pt.
        styleSheet.addRule("body {font-size : " + (font.getSize()+fontSizeAdjust) + "pt; }");
        styleSheet.addRule("body {font-family :" + font.getFontName() + "; }");
        styleSheet.addRule("body {background-color : #FFFFFF}");
      }
      else
      {
        setEditorKit( new StyledEditorKit() );
        setText( "" );
        setEditorKit(new StyledEditorKit());
        setFont( UIManager.getFont("TextField.font"));
      }

      setText(text);
			// Caret and view return to the start so new text shows from its top.
			setCaretPosition( 0 );
      scrollRectToVisible( new Rectangle( 0, 0, 0, 0));
    }
  }
}
