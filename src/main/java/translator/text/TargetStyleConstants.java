/*
 * Defines three extra character-level attribute keys for target text: a color underline, a pattern
 * underline and a term border. Static helpers store them as Boolean values in a
 * MutableAttributeSet and read them back. The readers treat a missing key as false, so text
 * without the attribute behaves like text with it set to false. The keys are CharacterConstants
 * instances, which marks them as character attributes, and toString returns the name given at
 * creation.
 */
package translator.text;

import java.awt.Color;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class TargetStyleConstants {

    public static final Object PatternUnderline = new CharacterConstants("patternunderline");
    public static final Object ColorUnderline = new CharacterConstants("colorunderline");
    public static final Object TermBorder = new CharacterConstants("termborder");

    private String representation;

    TargetStyleConstants(String representation) {
        this.representation = representation;
    }

    @Override
    public String toString() {
        return representation;
    }
    
    public static void setColorUnderline(MutableAttributeSet a, boolean b) {
        a.addAttribute(TargetStyleConstants.ColorUnderline, Boolean.valueOf(b));
    }
    
    public static void setPatternUnderline(MutableAttributeSet a, boolean b) {
        a.addAttribute(TargetStyleConstants.PatternUnderline, Boolean.valueOf(b));
    }

    public static void setTermBorder(MutableAttributeSet a, boolean b) {
        a.addAttribute(TargetStyleConstants.TermBorder, Boolean.valueOf(b));
    }
    
    public static boolean isColorUnderline(AttributeSet a) {
        // The cast expects the Boolean stored by setColorUnderline; getAttribute gives null when
        // the key is absent, which is handled below.
        Boolean b = (Boolean) a.getAttribute(ColorUnderline);
        if (b != null) {
            return b;
        } else {
            return false;
        }
    }
    
    public static boolean isPatternUnderline(AttributeSet a){
        Boolean c = (Boolean)a.getAttribute(PatternUnderline);
        if (c != null){
            return c;
        } else {
            return false;
        }
    }

    public static boolean isTermBorder(AttributeSet a) {
        Boolean b = (Boolean) a.getAttribute(TermBorder);
        if (b != null) {
            return b;
        } else {
            return false;
        }
    }

    public static Color getTermBackground(AttributeSet a){
       // Reads the standard Swing background key; the result is null when no background is set.
       Color termBackground = (Color)a.getAttribute(StyleConstants.Background);
       return termBackground;
    }
    
    public static class CharacterConstants extends TargetStyleConstants implements AttributeSet.CharacterAttribute {

        private CharacterConstants(String rep) {
            super(rep);
        }
    }
}
