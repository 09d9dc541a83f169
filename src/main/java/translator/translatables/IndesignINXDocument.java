package translator.translatables;

import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.Translatable;
import translator.XMLHelper;

/**
 * InDesign interchange files (.inx). The text sits in pcnt elements as "c_" string values; the
 * format pattern matches those elements, so the matches hold the text and everything between them
 * is markup. Loading and saving are those of TextDocument; the file is UTF-8 XML both ways.
 */
public class IndesignINXDocument extends TextDocument implements Translatable {

    /**
     * Processing instructions inside a text value (special characters) stay markup.
     */
    private static final Pattern instructionPattern = Pattern.compile("<\\?.*?\\?>", Pattern.DOTALL);

    public IndesignINXDocument() {
        forcedEncoding = "UTF-8";
    }

    /**
     * Turns the file into text and <x id="n"/> tags. The text after "c_" in each pcnt element is
     * translatable; the markup before it is the tag's skeleton entry. The style comes from the
     * enclosing text style range (txsr). Returns "" for a file without text.
     */
    @Override
    String getContent(String xml, LinkedHashMap skeleton, String aformat) {
        isXML = true;
        Pattern pattern = Pattern.compile(aformat, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(xml);

        StringBuilder content = new StringBuilder();
        StringBuffer inline = new StringBuffer();
        int to = 0;
        int index = 1;
        boolean hasContent = false;

        while (matcher.find()) {
            String group = matcher.group();
            // the markup part ends after the "c_" type prefix of the value
            int open = group.indexOf("c_") + 2;
            // The value ends at the last '<' of the match; the closing markup from there on goes
            // back into inline after the text.
            int close = group.lastIndexOf('<');
            // Everything between the previous match and this one is markup, so each character of
            // the file ends up either in content or in one skeleton entry.
            inline.append(xml, to, matcher.start());
            inline.append(group, 0, open);

            int style = getStyle(xml, matcher.start());

            String text = group.substring(open, close);
            // The value is cut at each processing instruction. For example, text<?pi?>more gives
            // two tags, and the instruction joins the markup of the second.
            Matcher pi = instructionPattern.matcher(text);
            int from = 0;
            boolean found;
            do {
                found = pi.find();
                int end = found ? pi.start() : text.length();
                String match = text.substring(from, end);
                // Blank pieces make no tag; they stay in the pending markup so the skeleton
                // restores them as they were.
                if (match.trim().length() > 0) {
                    hasContent = true;
                    StringBuilder typebuilder = new StringBuilder();
                    String equivtext = null;
                    if (AppPreferences.segmentTags || isBreak(inline)) {
                        typebuilder.append("break");
                        equivtext = " ";
                    }
                    if (style > 0) {
                        String s = createStyleAttribute(style);
                        if (s != null) {
                            if (typebuilder.length() > 0) {
                                typebuilder.append(';');
                            }
                            typebuilder.append(s);
                        }
                    }
                    StringBuilder tagbuilder = new StringBuilder("<x id=\"");
                    tagbuilder.append(index);
                    tagbuilder.append("\"");
                    if (typebuilder.length() > 0) {
                        tagbuilder.append(" ctype=\"x-");
                        tagbuilder.append(typebuilder);
                        tagbuilder.append("\"");
                    }
                    if (equivtext != null) {
                        tagbuilder.append(" equiv-text=\"");
                        tagbuilder.append(equivtext);
                        tagbuilder.append("\"");
                    }
                    tagbuilder.append("/>");
                    String tag = tagbuilder.toString();
                    index++;

                    // The skeleton entry is the markup collected since the previous tag; clearing
                    // inline afterwards stores each piece of markup exactly once.
                    skeleton.put(tag, inline.toString());
                    styles.put(tag, style);
                    inline.setLength(0);

                    content.append(tag);
                    content.append(XMLHelper.resolveEntitiesXML(match));
                } else {
                    inline.append(match);
                }
                if (found) {
                    inline.append(pi.group());
                    from = pi.end();
                }
            } while (found);

            inline.append(group.substring(close));
            to = matcher.end();
        }

        // With no text no tag was made, so the skeleton is left empty and the caller receives "".
        if (!hasContent) {
            return "";
        }
        // The rest of the file goes into a closing break tag.
        inline.append(xml.substring(to));
        String tag = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
        skeleton.put(tag, inline.toString());
        content.append(tag);
        return content.toString();
    }

    /**
     * Style code of the text style range that holds the text at pos: bold 2, italic 4 and
     * underline 8 add up; subscript 16, superscript 18, strike-through 20, all caps 22 and small
     * caps 24 replace the sum.
     */
    private int getStyle(String xml, int pos) {
        // The nearest txsr start at or before the text decides the style; with none, the style is
        // 0.
        int i = xml.lastIndexOf("<txsr ", pos);
        if (i == -1) {
            return 0;
        }
        int j = xml.indexOf('>', i);
        String range = xml.substring(i, j);
        int style = 0;
        int k = range.indexOf(" ptfs=\"c_");
        if (k != -1) {
            // k + 9 skips the nine characters of ' ptfs="c_'. A font style of "Bold Italic" gives
            // 2 + 4 = 6.
            String fontStyle = range.substring(k + 9, range.indexOf('"', k + 9));
            if (fontStyle.indexOf("Bold") != -1) {
                style += 2;
            }
            if (fontStyle.indexOf("Italic") != -1) {
                style += 4;
            }
        }
        if (range.indexOf(" undr=\"b_t\"") != -1) {
            style += 8;
        }
        // These checks run after the sum and replace it: a bold subscript range gives 16, not 18.
        if (range.indexOf(" posm=\"e_subs\"") != -1) {
            style = 16;
        } else if (range.indexOf(" posm=\"e_sups\"") != -1) {
            style = 18;
        } else if (range.indexOf(" strk=\"b_t\"") != -1) {
            style = 20;
        } else if (range.indexOf(" capm=\"e_alcp\"") != -1) {
            style = 22;
        } else if (range.indexOf(" capm=\"e_smcp\"") != -1) {
            style = 24;
        }
        return style;
    }

    /**
     * A tag is a break when its markup starts or ends a story (cflo) or a table cell (ccel).
     */
    boolean isBreak(StringBuffer group) {
        return group.indexOf("<cflo") != -1 || group.indexOf("</cflo>") != -1
                || group.indexOf("<ccel") != -1 || group.indexOf("</ccel>") != -1;
    }
}
