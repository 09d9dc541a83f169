package translator;

/**
 * Formatting of an inline tag, read from a tag definition of a bilingual file (for example the cf
 * formatting of a Studio tag). Units look it up by the tag id to show the formatting of the text
 * the tag encloses. The colour is kept as written in the file, for example "FF0000".
 */
public class Tag {

    /**
     * All flags default to false and the colour to null, so a definition that sets nothing gives
     * plain text. Strike-through is not kept here.
     */
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean superscript;
    private boolean subscript;
    private String color;

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isSuperscript() {
        return superscript;
    }

    public void setSuperscript(boolean superscript) {
        this.superscript = superscript;
    }

    public boolean isSubscript() {
        return subscript;
    }

    public void setSubsript(boolean subscript) {
        this.subscript = subscript;
    }

    /**
     * Returns null when the tag sets no colour.
     */
    public String getColor() {
        return color;
    }

    /**
     * The value is stored as given, with no check for hex or '#'.
     */
    public void setColor(String color) {
        this.color = color;
    }
}
