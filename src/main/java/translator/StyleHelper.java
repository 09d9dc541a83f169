package translator;

import java.awt.Color;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Turns the opening format markup that the units keep for a text run into Swing character
 * attributes for the segment panes.
 */
public class StyleHelper {

    /**
     * The format is a run of opening tags as the units build it, for example
     * "&lt;span style=color:FF0000&gt;&lt;b&gt;&lt;i&gt;". b, i, u, s, sub and sup set bold, italic,
     * underline, strike-through, subscript and superscript. The colour is a hex RGB value with or
     * without '#'; a value that is not hex sets no colour.
     */
    public static MutableAttributeSet getStyleForFormat(String format) {
        MutableAttributeSet style = new SimpleAttributeSet();
        if (format == null) {
            return style;
        }
        // These are plain substring tests. "<sub>" and "<sup>" do not contain "<s>", so they set
        // no strike-through.
        if (format.indexOf("<b>") != -1) {
            StyleConstants.setBold(style, true);
        }
        if (format.indexOf("<i>") != -1) {
            StyleConstants.setItalic(style, true);
        }
        if (format.indexOf("<u>") != -1) {
            StyleConstants.setUnderline(style, true);
        }
        if (format.indexOf("<s>") != -1) {
            StyleConstants.setStrikeThrough(style, true);
        }
        if (format.indexOf("<sub>") != -1) {
            StyleConstants.setSubscript(style, true);
        }
        if (format.indexOf("<sup>") != -1) {
            StyleConstants.setSuperscript(style, true);
        }
        int i = format.indexOf("color:");
        if (i != -1) {
            // The value runs up to the next '>'. "<span style=color:FF0000>" gives "FF0000", but
            // anything else before that '>' makes the value non-hex, so no colour is set.
            int j = format.indexOf(">", i);
            if (j != -1) {
                String c = format.substring(i + 6, j).trim();
                if (c.startsWith("#")) {
                    c = c.substring(1);
                }
                try {
                    // An ARGB value such as FFFF0000 keeps only its RGB part.
                    long rgb = Long.parseLong(c, 16);
                    StyleConstants.setForeground(style, new Color((int) (rgb & 0xFFFFFF)));
                } catch (NumberFormatException ex) {
                }
            }
        }
        return style;
    }
}
