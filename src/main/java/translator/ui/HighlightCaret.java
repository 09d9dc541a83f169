/*
 * A caret that blinks every 500 milliseconds and paints text selections in the color held by the
 * selection preference.
 */
package translator.ui;

import java.awt.Color;

import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import translator.AppPreferences;

public class HighlightCaret extends DefaultCaret
{
    /**
     * Static and final, so the painter is built once when the class loads and keeps that color
     * even if the preference changes later.
     */
    private static final Highlighter.HighlightPainter focusedPainter = new DefaultHighlighter.DefaultHighlightPainter(new Color(AppPreferences.selection));
    private static final long serialVersionUID = 1L;
    
    public HighlightCaret()
    {
        super();
        setBlinkRate(500);
    }
    
    @Override
    protected Highlighter.HighlightPainter getSelectionPainter()
    {
        return focusedPainter;
    }
}
