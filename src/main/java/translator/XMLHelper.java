/*
 * Converts segment text that contains inline tags into escaped HTML, plain text, placeholder forms
 * and styled Swing documents, and converts some of those forms back. Most methods share one scan
 * loop: a Matcher from a precompiled pattern walks the string, the text between the previous match
 * end and the next match start is copied or transformed, the match itself is kept, replaced or
 * dropped, and the text after the last match is appended. Patterns built from AppPreferences
 * strings are compiled once when the class is initialised, so later changes to those strings reach
 * only the methods that compile their pattern on each call. shrinkTags and expandTags work as a
 * pair through a map of numbered placeholders, calculateTagsPosition and reinsertTags through an
 * array of offsets, and replaceTagsWithPipes and replacePipesWithTags through '|' markers.
 * parseSegment escapes a segment and feeds it to one shared SAX parser and one of two cached
 * handlers.
 */
package translator;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import translator.ui.HTMLFormat;

public class XMLHelper {

    /**
     * Created lazily by getSegmentHandler and reused by every parseSegment call, so each call
     * overwrites the parent element and maps set on it by the previous call.
     */
    private static DefaultHandler targetHandler;
    /**
     * Source-side counterpart of targetHandler, cached and reused in the same way.
     */
    private static DefaultHandler sourceHandler;
    /**
     * Created on first use by getParser; it stays null when creation fails, so the next call tries
     * again.
     */
    private static SAXParser saxParser;
    /**
     * Matches a single literal '|', the marker written by replaceTagsWithPipes and read by
     * replacePipesWithTags.
     */
    private static Pattern pipes = Pattern.compile("\\|");
    /**
     * Compiled from AppPreferences.tags when the class is initialised; unlike tagsAndCustomTags,
     * showCustomTags never changes it.
     */
    private static Pattern tags = Pattern.compile(AppPreferences.tags);
    private static Pattern customTags = Pattern.compile(AppPreferences.customTags);
    /**
     * At any position the tag alternative is tried before the custom-tag one, so text that both
     * could match is taken as an ordinary tag.
     */
    private static Pattern tagsAndCustomTags = Pattern.compile(AppPreferences.tags + "|"
            + AppPreferences.customTags);
    private static Pattern tagGroup = Pattern.compile(AppPreferences.tagGroups);
    private static Pattern tagGroupAndCustomTags = Pattern.compile(AppPreferences.tagGroups + "|"
            + AppPreferences.customTags);
    /**
     * Matches a tag group together with the spaces on both sides of it, or a run of two or more
     * spaces with no tag; trimSpace decides how much of each match to keep.
     */
    private static Pattern spaceWithTagGroups = Pattern.compile("[ ]*" + AppPreferences.tagGroups + "[ ]*|[ ]{2,}");
    /**
     * The reluctant +? stops each match after one span tag, so neighbouring span tags come back as
     * separate matches.
     */
    private static Pattern spanTags = Pattern.compile("(<[/]*span[^<>]*>)+?");
    /**
     * Matches anything from '<' to the next '>', whatever the tag name; a '<' with no later '>' is
     * not matched.
     */
    private static Pattern generalTags = Pattern.compile("(<[^>]*>)+?");
    /**
     * Matches only tags whose name starts with xntr; parseHiddenTags swaps these for project text,
     * and markTags gives them the placeables colour.
     */
    private static Pattern hiddenTags = Pattern.compile("(<xntr[^>]*>)");
    /**
     * Both trim patterns are compiled from the preference on first use and then kept, so a later
     * change to the preference string is not picked up.
     */
    private static Pattern trimStartPattern;
    private static Pattern trimEndPattern;

    /**
     * Rebuilds the two combined patterns without the custom-tag alternative, so parseTags and
     * markTags stop matching custom tags and treat them as ordinary text.
     */
    public static void showCustomTags() {
        tagsAndCustomTags = Pattern.compile(AppPreferences.tags);
        tagGroupAndCustomTags = Pattern.compile(AppPreferences.tagGroups);
    }

    public static Pattern getTagGroupPattern() {
        return tagGroup;
    }

    public static Pattern getTagGroupAndCustomTagsPattern() {
        return tagGroupAndCustomTags;
    }

    public static Pattern getTagsPattern() {
        return tags;
    }

    public static Pattern getTagsAndCustomTagsPattern() {
        return tagsAndCustomTags;
    }

    /**
     * Escapes text for display in an HTML view while keeping simple formatting tags as markup.
     * Each '<' is scanned ahead: after an optional '/', it counts as a kept tag only if it spells
     * sup, sub or mark, or is made of the letters b, i, u, possibly followed by spaces, and then
     * closes with '>'. For "<br>" the 'r' ends the scan, so the text comes out as "&lt;br&gt;".
     * Every other character is escaped, with tabs, newlines and repeated spaces turned into HTML
     * equivalents.
     */
    public static String resolveXMLEntities2(String s) {
        char[] c = s.toCharArray();
        StringBuilder sb = new StringBuilder();
        boolean mark = false;
        for (int i = 0; i < c.length; i++) {
            char ca = c[i];
            boolean tag = false;
            int j = -1;
            // j starts right after '<' and skips one '/', so opening and closing forms of the same
            // tag pass the same checks.
            if (ca == '<') {
                j = i + 1;
                if (j < c.length) {
                    char cb = c[j];
                    if (cb == '/') {
                        ++j;
                    }
                }
                boolean start = false;

                // start becomes true once a tag name is recognised; before that, any character
                // other than the known first letters ends the scan and the '<' is escaped as text.
                for (; j < c.length; j++) {
                    char cc = c[j];
                    if (!start && cc == 's') {
                        if (j + 2 < c.length) {
                            String text = new String(c, j, 3);
                            if (text.equals("sup") || text.equals("sub")) {
                                j += 2;
                                start = true;
                            } else {
                                break;
                            }
                        }
                    } else if (!start && cc == 'm') {
                        if (j + 3 < c.length) {
                            String text = new String(c, j, 4);
                            if (text.equals("mark")) {
                                mark = true;
                                j += 3;
                                start = true;
                            } else {
                                break;
                            }
                        }
                    } else if (cc == 'b' || cc == 'i' || cc == 'u') {
                        start = true;
                    } else if (start && cc == '>') {
                        tag = true;
                        break;
                    } else if (start && cc == ' ') {
                        //do nothing
                    } else {
                        break;
                    }
                }
            }
            // A recognised tag is copied from '<' through '>' unchanged, and i jumps to the '>' so
            // the loop's i++ resumes right after the tag.
            if (tag) {
                sb.append(c, i, j - i + 1);
                i = j;
            } else {
                if (ca == ' ') {
                    // Only the second and later spaces of a run become &nbsp;, so a run of three
                    // spaces gives " &nbsp;&nbsp;".
                    if (i > 0 && c[i - 1] == ' ') {
                        sb.append("&nbsp;");
                    } else {
                        sb.append(ca);
                    }
                } else if (ca == '\t') {
                    // One tab becomes four no-break spaces, and a newline becomes a line break, so
                    // the layout survives HTML whitespace collapsing.
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                } else if (ca == '\n') {
                    sb.append("<br>");
                } else if (ca == '<') {
                    sb.append("&lt;");
                } else if (ca == '>') {
                    sb.append("&gt;");
                } else if (ca == '&') {
                    sb.append("&amp;");
                } else if (ca == '"') {
                    sb.append("&quot;");
                } else {
                    sb.append(ca);
                }
            }
        }

        String sss = sb.toString();
        // mark is set when any mark tag was kept. Only the exact forms "<mark>" and "</mark>" are
        // then swapped for the HTMLFormat span strings, so a form such as "<mark >" stays as it
        // was.
        if (mark) {
            sss = sss.replace("<mark>", HTMLFormat.startMarkSpan);
            sss = sss.replace("</mark>", HTMLFormat.endMarkSpan);
        }
        return sss;
    }

    /**
     * Escapes s like resolveXMLEntities2 and, along the way, compares it character by character
     * with s2, highlighting the first differences where punctuation was added, removed or changed.
     * offset is the shift between an index in s and the matching index in s2. With ',' in
     * AppPreferences.punctuationString, s="a,b" and s2="ab": at i=1 ',' meets 'b', the extra comma
     * in s is highlighted and offset becomes -1, and at i=2 'b' again meets s2[1]='b'. The tag
     * scanner here does not recognise mark.
     */
    public static String resolveXMLEntities2PunctDiff(String s, String s2) {
        char[] c = s.toCharArray();
        char[] ca2 = s2.toCharArray();
        int offset = 0; //to trace mismatched original and alternative if removal of characters
        // Set at the first mismatch where neither character is punctuation; from then on no
        // comparison is made, and only characters of s past the end of s2 are still highlighted.
        boolean diffFound = false;
        StringBuilder sb = new StringBuilder();
        int i;
        for (i = 0; i < c.length; i++) {
            char ca = c[i];
            boolean tag = false;
            if (i + offset < ca2.length) {
                char cb = ca2[i + offset];
                if (!diffFound) {
                    // Each mismatch opens a highlighted bold run. tag records whether the current
                    // character of s must be closed inside it at the end of this pass.
                    if (ca != cb) {
                        tag = true;
                        sb.append(HTMLFormat.punctuationDifferenceColorHTML);
                        sb.append("<b>");
                        int ind1 = -1;
                        int ind2 = -1;
                        ind1 = AppPreferences.punctuationString.indexOf(ca);
                        ind2 = AppPreferences.punctuationString.indexOf(cb);
                        // s holds punctuation that s2 lacks: the character is highlighted and
                        // offset drops by one, so the next character of s is compared with the
                        // same position of s2.
                        if (ind1 != -1 && ind2 == -1) {
                            --offset;
                        } else if (ind1 == -1 && ind2 != -1) {
                            ++offset;
                            sb.append(cb);
                            sb.append("</b></span>");
                            tag = false;
                        } else if (ind1 == -1 && ind2 == -1) {
                            diffFound = true;
                        }
                    }
                }
            } else {
                // s is longer than s2 after the shift, so each remaining character of s is
                // highlighted on its own.
                tag = true;
                sb.append(HTMLFormat.punctuationDifferenceColorHTML);
                sb.append("<b>");
            }
            boolean htmlTag = false;
            int j = -1;
            if (ca == '<') {
                j = i + 1;
                if (j < c.length) {
                    char cb = c[j];
                    if (cb == '/') {
                        ++j;
                    }
                }
                boolean start = false;

                for (; j < c.length; j++) {
                    char cc = c[j];
                    if (!start && cc == 's') {
                        if (j + 2 < c.length) {
                            String text = new String(c, j, 3);
                            if (text.equals("sup") || text.equals("sub")) {
                                j += 2;
                                start = true;
                            } else {
                                break;
                            }
                        }
                    } else if (cc == 'b' || cc == 'i' || cc == 'u') {
                        start = true;
                    } else if (start && cc == '>') {
                        htmlTag = true;
                        break;
                    } else if (start && cc == ' ') {
                        //do nothing
                    } else {
                        break;
                    }
                }
            }
            if (htmlTag) {
                sb.append(c, i, j - i + 1);
                i = j;
            } else {
                if (ca == ' ') {
                    if (i > 0 && c[i - 1] == ' ') {
                        sb.append("&nbsp;");
                    } else {
                        sb.append(ca);
                    }
                } else if (ca == '\t') {
                    sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                } else if (ca == '\n') {
                    sb.append("<br>");
                } else if (ca == '<') {
                    sb.append("&lt;");
                } else if (ca == '>') {
                    sb.append("&gt;");
                } else if (ca == '&') {
                    sb.append("&amp;");
                } else if (ca == '"') {
                    sb.append("&quot;");
                } else {
                    sb.append(ca);
                }
            }
            // Closes the highlight right after the one character it wraps, so each highlighted run
            // covers a single character of s.
            if (tag) {
                sb.append("</b></span>");
            }
        }
        // Whatever s2 has beyond the last compared index is copied verbatim inside one highlighted
        // run.
        if (i + offset < s2.length()) {
            sb.append(HTMLFormat.punctuationDifferenceColorHTML);
            sb.append("<b>");
            String sub = s2.substring(i + offset);
            sb.append(sub);
            sb.append("</b></span>");
        }
        return sb.toString();
    }

    /**
     * '&' is escaped first so the entities written by the later steps are not escaped again: "<"
     * becomes "&lt;", not "&amp;lt;". The indexOf checks skip the regex work when a character is
     * absent, and apostrophes are left alone.
     */
    public static String resolveXMLEntities(String s) {
        if (s.indexOf('&') != -1) {
            s = s.replaceAll("&", "&amp;");
        }
        if (s.indexOf('\"') != -1) {
            s = s.replaceAll("\"", "&quot;");
        }
        if (s.indexOf('<') != -1) {
            s = s.replaceAll("<", "&lt;");
        }
        if (s.indexOf('>') != -1) {
            s = s.replaceAll(">", "&gt;");
        }

        return s;
    }

    /**
     * Escapes only the angle brackets, leaving '&' as it is.
     */
    public static String resolveHTMLSwingEntities(String s) {
        if (s.indexOf('<') != -1) {
            s = s.replaceAll("<", "&lt;");
        }
        if (s.indexOf('>') != -1) {
            s = s.replaceAll(">", "&gt;");
        }

        return s;
    }

    /**
     * Escapes only the text between span tags and copies each span tag unchanged, so "a<b<span
     * x>c" becomes "a&lt;b<span x>c".
     */
    public static String resolveXMLEntitiesBetweenSpanTags(String s) {
        Matcher ma = spanTags.matcher(s);

        int start = 0;
        int end = 0;
        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            start = ma.start();
            if (start > end) {
                String sub = s.substring(end, start);
                sub = resolveXMLEntities(sub);
                sb.append(sub);
            }
            String tag = ma.group();
            sb.append(tag);
            end = ma.end();
        }
        if (end < s.length()) {
            String sub = s.substring(end);
            sub = resolveXMLEntities(sub);
            sb.append(sub);
        }

        return sb.toString();

    }

    /**
     * Returns true as soon as any text outside the tags matches holds a non-whitespace character,
     * and false for an empty string or a string of tags and whitespace only.
     */
    public static boolean hasStringContent(String s) {
        Matcher ma = tags.matcher(s);
        int start = -1;
        int end = 0;
        boolean info = false;
        while (ma.find()) {
            start = ma.start();
            if (start >= end) {
                String sub = s.substring(end, start);
                if (sub.trim().length() > 0) {
                    info = true;
                    break;
                }
            }
            end = ma.end();
        }
        if (info == false) {
            if (end < s.length()) {
                String sub = s.substring(end);
                if (sub.trim().length() > 0) {
                    info = true;
                }
            }
        }
        return info;
    }

    /**
     * Decodes numeric character references and the five predefined XML entities. An '&' that
     * starts none of these, or a numeric reference that does not parse, is left in place, and so
     * is the text before it.
     */
    public static String resolveEntitiesXML(String s) {
        StringBuilder sb = new StringBuilder();
        int ind = 0;
        String tail;
        String head;
        int i = -1;
        String code = null;

        // tail is the text not yet copied, from ind up to this '&', and head is everything from
        // the '&' on. ind is first moved just past the '&', and a successful decode moves it
        // further.
        while ((i = s.indexOf('&', ind)) != -1) {
            tail = s.substring(ind, i);
            head = s.substring(i);
            ind = i + 1;
            if (head.startsWith("&#x")) {
                int k = head.indexOf(';');
                if (k != -1) {
                    code = head.substring(3, k);
                    try {
                        // The parsed number is narrowed to a char, so only its low 16 bits are
                        // kept.
                        char c = (char) Integer.parseInt(code, 16);

                        sb.append(tail);
                        sb.append(c);
                        // ind already points one past '&'; adding k, the index of ';' in head,
                        // moves it one past the ';'. For "&#x41;" k is 5, so ind goes from i+1 to
                        // i+6.
                        ind += k;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            } else if (head.startsWith("&#")) {
                int k = head.indexOf(';');
                if (k != -1) {
                    code = head.substring(2, k);
                    try {
                        char c = (char) Integer.parseInt(code);

                        sb.append(tail);
                        sb.append(c);
                        ind += k;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                }
            } else if (head.startsWith("&amp;")) {
                int k = head.indexOf(';');
                sb.append(tail);
                sb.append('&');
                ind += k;
            } else if (head.startsWith("&quot;")) {
                int k = head.indexOf(';');
                sb.append(tail);
                sb.append("\"");
                ind += k;
            } else if (head.startsWith("&lt;")) {
                int k = head.indexOf(';');
                sb.append(tail);
                sb.append('<');
                ind += k;
            } else if (head.startsWith("&gt;")) {
                int k = head.indexOf(';');
                sb.append(tail);
                sb.append('>');
                ind += k;
            } else if (head.startsWith("&apos;")) {
                int k = head.indexOf(';');
                sb.append(tail);
                sb.append("'");
                ind += k;
            }
            // ind unchanged means nothing was decoded at this '&', so the pending text and the '&'
            // itself are copied and the search resumes after it.
            if (ind == i + 1) {
                sb.append(tail);
                sb.append('&');
            }
        }
        // The builder is empty only when s has no '&', in which case s is returned unchanged;
        // otherwise the text after the last handled point is appended.
        if (ind != -1 && sb.length() > 0) {
            sb.append(s.substring(ind));
            return sb.toString();
        } else {
            return s;
        }

    }

    /**
     * Escapes text for MIF output. The backslash is doubled first so the backslashes added by the
     * later steps are not doubled too. quoteReplacement is used because a replacement string
     * treats '\' and '$' specially.
     */
    public static String resolveMIFEntities(String s) {

        if (s.indexOf("\\") != -1) {
            // Pattern.LITERAL is needed here, because a single backslash compiled as a plain regex
            // is an incomplete escape.
            Matcher mat = Pattern.compile("\\", Pattern.LITERAL).matcher(s);
            s = mat.replaceAll(Matcher.quoteReplacement("\\\\"));
        }
        if (s.indexOf("\t") != -1) {
            String tt = Matcher.quoteReplacement("\\t");
            s = s.replaceAll("\t", tt);
        }

        if (s.indexOf(">") != -1) {
            s = s.replaceAll(">", Matcher.quoteReplacement("\\>"));
        }
        if (s.indexOf("'") != -1) {
            s = s.replaceAll("'", Matcher.quoteReplacement("\\q"));
        }
        if (s.indexOf("`") != -1) {
            s = s.replaceAll("`", Matcher.quoteReplacement("\\Q"));
        }
        return s;
    }

    /**
     * Creates the parser once with external general and parameter entities turned off, so a
     * segment cannot pull in outside content while it is parsed.
     */
    static SAXParser getParser() {
        if (saxParser == null) {
            SAXParserFactory factory;
            try {
                factory = SAXParserFactory.newInstance();
                // segments are parsed without resolving external entities
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                saxParser = factory.newSAXParser();
            } catch (SAXException ex) {
                Logger.getLogger(XMLHelper.class.getName()).log(Level.SEVERE, null, ex);
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(XMLHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return saxParser;
    }

    /**
     * Keeps one handler instance per side and hands back the same object on every call.
     */
    private static DefaultHandler getSegmentHandler(boolean target) {

        if (target) {
            if (targetHandler == null) {
                targetHandler = new XMLTargetSegmentHandler();
            }
            return targetHandler;
        } else {
            if (sourceHandler == null) {
                sourceHandler = new XMLSourceSegmentHandler();
            }
            return sourceHandler;
        }
    }

    /**
     * For each tag group, gives its offset in the string with all tag groups removed. end adds up
     * the lengths of the groups seen so far, so for "ab<x/>cd<y/>" the groups at 2 and 8 give
     * offsets 2 and 8-4=4 in "abcd". reinsertTags reads these offsets.
     */
    public static int[] calculateTagsPosition(String s) {
        List intList = new ArrayList();
        Matcher ma = tagGroup.matcher(s);
        int start = 0;
        int end = 0;
        int countSize = 0;
        while (ma.find()) {
            // end must still hold the total length of the earlier groups when it is subtracted,
            // which is why it is updated only on the next line.
            start = ma.start() - end;
            end += ma.end() - ma.start();
            intList.add(start);
            ++countSize;
        }

        int[] ianySize = new int[countSize];
        for (int i = 0; i < intList.size(); i++) {
            ianySize[i] = (Integer) intList.get(i);
        }

        return ianySize;
    }

    /**
     * Replaces each tag with its equiv-text value, or with one space when the tag has none. If
     * equiv-text is present but has no closing quote, br stays empty and the tag is simply
     * removed.
     */
    public static String replaceTagsWithSpace(String stags) {

        Matcher ma = tags.matcher(stags);
        int start = -1;
        int end = 0;

        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            String tag = ma.group();
            String br = "";
            int i = tag.indexOf("equiv-text=\"");
            if (i != -1) {
                int j;
                // 12 is the length of the equiv-text=" prefix, so i then points at the first
                // character of the value.
                i += 12;
                j = tag.indexOf("\"", i);
                if (j != -1) {
                    br = tag.substring(i, j);
                }
            } else {
                // The space keeps words that were separated only by a tag from running together.
                br = " ";
            }
            start = ma.start();
            if (start >= end) {
                String sub = stags.substring(end, start);
                sb.append(sub);
                sb.append(br);
            }
            end = ma.end();
        }

        if (end < stags.length()) {
            sb.append(stags.substring(end));
        }
        return sb.toString();
    }

    /**
     * Like replaceTagsWithSpace, but it also matches custom tags (unless showCustomTags removed
     * them), and a tag without equiv-text is removed with nothing put in its place.
     */
    public static String parseTags(String stags) {

        Matcher ma = tagsAndCustomTags.matcher(stags);
        int start = -1;
        int end = 0;

        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            String tag = ma.group();
            String br = "";
            int i = tag.indexOf("equiv-text=\"");
            if (i != -1) {
                int j;
                i += 12;
                j = tag.indexOf("\"", i);
                if (j != -1) {
                    br = tag.substring(i, j);
                }
            }
            start = ma.start();
            if (start >= end) {
                String sub = stags.substring(end, start);
                sb.append(sub);
                sb.append(br);
            }
            end = ma.end();
        }

        if (end < stags.length()) {
            sb.append(stags.substring(end));
        }
        return sb.toString();
    }

    /**
     * Removes every custom-tag match and keeps all the text around it.
     */
    public static String parseCustomTags(String stags) {

        Matcher ma = customTags.matcher(stags);
        int start = -1;
        int end = 0;

        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            start = ma.start();
            if (start >= end) {
                String sub = stags.substring(end, start);
                sb.append(sub);
            }
            end = ma.end();
        }

        if (end < stags.length()) {
            sb.append(stags.substring(end));
        }
        return sb.toString();
    }

    /**
     * Strips everything from each '<' to the next '>', whatever the tag; a '<' with no later '>'
     * stays in the text.
     */
    public static String parseTagsContent(String stags) {

        Matcher ma = generalTags.matcher(stags);
        int start = -1;
        int end = 0;

        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            start = ma.start();
            if (start >= end) {
                String sub = stags.substring(end, start);
                sb.append(sub);
            }
            end = ma.end();
        }

        if (end < stags.length()) {
            sb.append(stags.substring(end));
        }
        return sb.toString();
    }

    /**
     * Replaces each hidden xntr tag with the text the current project gives for it. A null or
     * empty string is returned before the project is read. If the lookup returns null or empty,
     * appendReplacement is skipped, so the tag is copied unchanged by the next appendReplacement
     * or by appendTail.
     */
    public static String parseHiddenTags(String s, boolean source) {
        if (s == null || s.length() == 0) {
            return s;
        }
        Project project = MainClass.getMainView().getProjectView().getProject();
        Matcher ma = hiddenTags.matcher(s);
        StringBuffer sb = new StringBuffer();
        String n;
        while (ma.find()) {
            String g = ma.group();
            n = project.getTagsXML(g, source);
            // The replacement is escaped for appendReplacement: backslashes first, so the
            // backslash added before each '$' is not doubled.
            if (n != null && n.length() > 0) {
                if (n.indexOf('\\') != -1) {
                    n = n.replace("\\", "\\\\");
                }
                if (n.indexOf('$') != -1) {
                    n = n.replace("$", "\\$");
                }
                ma.appendReplacement(sb, n);
            }
        }
        ma.appendTail(sb);
        return sb.toString();
    }

    /**
     * Counts the characters of the text as it reads once every tag is replaced by its equiv-text.
     * A tag whose equiv-text is "xy" adds 2, and a tag without equiv-text adds nothing.
     */
    public static int countCharacters(String stags) {
        Matcher ma = tags.matcher(stags);
        int start = -1;
        int end = 0;
        int length = 0;
        String sub;
        while (ma.find()) {
            String tag = ma.group();
            int i = tag.indexOf("equiv-text=\"");
            if (i != -1) {
                int j;
                i += 12;
                j = tag.indexOf("\"", i);
                if (j != -1) {
                    sub = tag.substring(i, j);
                    length += sub.length();
                }
            }
            start = ma.start();
            if (start >= end) {
                sub = stags.substring(end, start);
                length += sub.length();
            }
            end = ma.end();
        }

        if (end < stags.length()) {
            sub = stags.substring(end);
            length += sub.length();
        }
        return length;
    }

    public static String removeFirstCharsToLeft(String search) {
        Matcher ma = tagGroup.matcher(search);
        int start = -1;
        int end = 0;
        String content;
        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            String tagString = ma.group();
            start = ma.start();
            if (start >= end) {
                content = search.substring(end, start);
                if (content.length() > 0) {
                    sb.append(content);
                }
                sb.append(tagString);
            }
            end = ma.end();
        }
        if (end < search.length()) {
            content = search.substring(end);
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Removes one character matched by AppPreferences.removables: the last one after the last tag
     * group if there is one, otherwise the last one before that group. With no tag group at all,
     * it removes the last match in the whole string, or returns the string unchanged when there is
     * none. If removables matches '.', "a.b<g/>c.d" becomes "a.b<g/>cd".
     */
    public static String removeLastOnlyChars(String search) {
        // Compiled on every call. The lookahead rejects any group that has another group after it,
        // so the one find below lands on the last group.
        Pattern p = Pattern.compile(AppPreferences.tagGroups + "(?!.*" + AppPreferences.tagGroups + ")");
        Matcher ma = p.matcher(search);
        int start = -1;
        int end = 0;
        String content;
        StringBuilder sb = new StringBuilder();
        String tail = null;
        String s;
        boolean foundTail = false;
        // Only one find is made, so content below is all of the text before the last group,
        // including any earlier groups.
        if (ma.find()) {
            int e = ma.end();
            if (e < search.length()) {
                String con = search.substring(e);
                tail = replaceCharsBetweenTags(con, "", true);
                if (tail != null) {
                    foundTail = true;
                } else {
                    tail = con;
                }
            }

            String tagString = ma.group();
            start = ma.start();
            if (start >= end) {
                content = search.substring(end, start);
                if (content.length() > 0) {
                    // Once a character has been removed after the group, the text before it is
                    // kept intact, so at most one character is removed.
                    if (foundTail) {
                        sb.append(content);
                    } else {
                        s = replaceCharsBetweenTags(content, "", true);
                        if (s != null) {
                            sb.append(s);
                        } else {
                            sb.append(content);
                        }
                    }
                }
                sb.append(tagString);
            }
            if (tail != null) {
                sb.append(tail);
            }
        } else {
            if (end < search.length()) {
                content = search.substring(end);
                s = replaceCharsBetweenTags(content, "", true);
                if (s != null) {
                    return s;
                } else {
                    return search;
                }
            }
        }
        return sb.toString();
    }

    /**
     * Removes every removables match from the text between tag groups and copies the groups
     * unchanged.
     */
    public static String removeChars(String search) {
        Matcher ma = tagGroup.matcher(search);
        int start = -1;
        int end = 0;
        String content;
        StringBuilder sb = new StringBuilder();
        String s;

        while (ma.find()) {
            String tagString = ma.group();
            start = ma.start();
            if (start >= end) {
                content = search.substring(end, start);
                if (content.length() > 0) {
                    s = replaceCharsBetweenTags(content, "", false);
                    sb.append(s);
                }
                sb.append(tagString);
            }
            end = ma.end();
        }

        if (end < search.length()) {
            content = search.substring(end);
            s = replaceCharsBetweenTags(content, "", false);
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Removes or replaces removables matches in s. In lastOnly mode it returns null when nothing
     * matched, so callers can tell whether a removal happened. Otherwise it returns the replaced
     * text, which equals s when nothing matched. r goes through appendReplacement, so '$' and '\'
     * in it are special.
     */
    private static String replaceCharsBetweenTags(String s, String r, boolean lastOnly) {
        Pattern p;
        if (lastOnly == false) {
            p = Pattern.compile(AppPreferences.removables);
        } else {
            // The negative lookahead makes only the last occurrence match.
            p = Pattern.compile(AppPreferences.removables + "(?!.*" + AppPreferences.removables + ")");
        }
        boolean found = false;
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, r);
            found = true;
        }
        if (lastOnly == true && found == false) {
            return null;
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Drops every tag group and keeps only the text between them.
     */
    public static String removeTags(String search) {
        Matcher ma = tagGroup.matcher(search);
        int start = -1;
        int end = 0;
        String content;

        StringBuilder sb = new StringBuilder();
        while (ma.find()) {
            start = ma.start();
            if (start >= end) {
                content = search.substring(end, start);
                if (content.length() > 0) {
                    sb.append(content);
                }
            }
            end = ma.end();
        }

        if (end < search.length()) {
            content = search.substring(end);
            sb.append(content);
        }
        return sb.toString();
    }

    /**
     * Replaces the k-th tag group with "<xk>", counting from 1, and stores the original group in
     * map under that key, so "a<b>c</b>" becomes "a<x1>c<x2>" with map {<x1>=<b>, <x2>=</b>}. Keys
     * already in map are overwritten.
     */
    public static String shrinkTags(String stags, Map map) {
        Matcher ma = tagGroup.matcher(stags);
        int start = -1;
        int end = 0;
        String tag;
        int count = 1;

        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            String tagString = ma.group();
            tag = "<x" + Integer.toString(count) + ">";
            map.put(tag, tagString);
            ++count;
            start = ma.start();
            if (start >= end) {
                String content = stags.substring(end, start);
                if (content.length() > 0) {
                    sb.append(content);
                }
                sb.append(tag);
            }
            end = ma.end();
        }
        if (end < stags.length()) {
            String content = stags.substring(end);
            sb.append(content);
        }

        return sb.toString();
    }

    /**
     * Normalises spaces around tags and collapses runs of spaces to one. A match holding a tag
     * whose equiv-text is exactly one space loses one space on each side, since the tag already
     * stands for a space. Any other tag keeps at most one space on each side. A run of spaces with
     * no tag becomes one space, except at the start of the string, where it is kept as it is.
     */
    public static String trimSpace(String s) {
        StringBuilder sb = new StringBuilder();

        Matcher ma = spaceWithTagGroups.matcher(s);
        int start = -1;
        int end = 0;

        while (ma.find()) {
            start = ma.start();
            String groupString = ma.group();

            int open = groupString.indexOf('<');
            int close = groupString.lastIndexOf('>');
            if (open != -1 && close != -1) {
                int i = groupString.indexOf("equiv-text=\"");
                if (i != -1) {
                    int j;
                    i = i + 12;
                    j = groupString.indexOf("\"", i);
                    if (j != -1) {
                        String sp = groupString.substring(i, j);
                        if (sp.equals(" ")) {
                            if (groupString.startsWith(" ")) {
                                groupString = groupString.substring(1);
                            }
                            if (groupString.endsWith(" ")) {
                                groupString = groupString.substring(0, groupString.length() - 1);
                            }
                        }
                    }
                } else {
                    // from and to keep one space before the first '<' and one after the last '>'.
                    // For "   <g/>   ", open is 3 and close is 6, so from is 2 and to is 8,
                    // leaving " <g/> ".
                    int from = 0;
                    int to = groupString.length();
                    if (open > 1) {
                        from = open - 1;
                    }
                    if ((close + 2) < groupString.length()) {
                        to = close + 2;
                    }
                    if (from > 0 || to < groupString.length()) {
                        groupString = groupString.substring(from, to);
                    }
                }
            } else if (groupString.length() > 1) {
                if (start > 0) {
                    groupString = " ";
                }
            }
            if (start >= end) {
                String con = s.substring(end, start);
                sb.append(con);
                sb.append(groupString);
            }
            end = ma.end();
        }
        if (end < s.length()) {
            sb.append(s.substring(end));
        }
        return sb.toString();
    }

    /**
     * Copies all tags of stags onto ttags. Every tag is appended except the first, which is put in
     * front when stags has more text after it: for stags "<b>x</b>" and ttags "y" the result is
     * "<b>y</b>", while stags "x<b/>" gives "y<b/>".
     */
    public static String transferTags(String stags, String ttags) {
        Matcher ma = tags.matcher(stags);
        int count = 0;
        StringBuilder target = new StringBuilder(ttags);
        int start = -1;
        while (ma.find()) {
            ++count;
            String tag = ma.group();
            start = ma.end();
            // start actually holds the end of the match, so the first tag goes in front unless it
            // closes stags.
            if (count == 1 && start < stags.length()) {
                target.insert(0, tag);
            } else {
                target.append(tag);
            }
        }
        return target.toString();
    }

    /**
     * Reverses shrinkTags: the k-th tag group found in stags is replaced by map's value for
     * "<xk>", and dropped when the map has no such key. The placeholders must be matched by the
     * tag group pattern to be replaced. The number inside the placeholder is never read, so if
     * "<x2>" appears before "<x1>", the first one found still receives x1's value.
     */
    public static String expandTags(String stags, Map map) {
        Matcher ma = tagGroup.matcher(stags);
        int start = -1;
        int end = 0;
        String tag = null;
        int count = 1;

        StringBuilder sb = new StringBuilder();

        while (ma.find()) {
            tag = "<x" + Integer.toString(count) + ">";
            tag = (String) map.get(tag);
            ++count;
            start = ma.start();
            if (start >= end) {
                String content = stags.substring(end, start);
                sb.append(content);
                if (tag != null) {
                    sb.append(tag);
                }
            }
            end = ma.end();
        }
        if (end < stags.length()) {
            String content = stags.substring(end);
            sb.append(content);
        }

        return sb.toString();
    }

    /**
     * Inserts the interior tag groups of oldString (as chosen by getTagGroups) into newString at
     * the offsets in ia, which count characters of tag-free text. offset adds the length of each
     * tag already inserted, so later offsets still land in the right place. Insertion stops when
     * the groups run out, and a tag whose position is at or past the current end is skipped.
     */
    public static String reinsertTags(int[] ia, String oldString, String newString) {
        List group = getTagGroups(oldString);
        StringBuilder sb = new StringBuilder(newString);
        int offset = 0;
        for (int k = 0; k < ia.length; k++) {
            int pos = ia[k] + offset;
            if (k < group.size()) {
                if (pos < sb.length()) {
                    String tg = (String) group.get(k);
                    sb.insert(pos, tg);
                    offset += tg.length();
                    //drop the tag's equiv-text if it directly follows the inserted tag
                    int i = tg.indexOf("equiv-text=\"");
                    if (i != -1) {
                        int j;
                        i = i + 12;
                        j = tg.indexOf("\"", i);
                        if (j != -1) {
                            String mt = tg.substring(i, j);
                            String sub = sb.substring(pos + tg.length());
                            if (sub != null && sub.startsWith(mt)) {
                                int sind = pos + tg.length();
                                int eind = sind + mt.length();
                                sb.delete(sind, eind);
                            }
                        }
                    }
                }
            } else {
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Replaces the k-th '|' in t with the k-th tag group of s. Pipes beyond the number of groups
     * are left as they are, because appendTail copies them unchanged.
     */
    public static String replacePipesWithTags(String s, String t) {
        int i = 0;
        int j = 0;
        Matcher ma = tagGroup.matcher(s);
        List tagList = new ArrayList();
        while (ma.find()) {
            String g = ma.group();
            tagList.add(g);
            ++i;
        }
        ma = pipes.matcher(t);
        StringBuffer sb = new StringBuffer();
        while (ma.find()) {
            if (j < tagList.size()) {
                String g = (String) tagList.get(j);
                ma.appendReplacement(sb, g);
            }
            ++j;
        }
        ma.appendTail(sb);

        return sb.toString();
    }

    /**
     * Turns each tag group into a single '|', the form replacePipesWithTags expects.
     */
    public static String replaceTagsWithPipes(String s) {
        Matcher ma = tagGroup.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (ma.find()) {
            ma.appendReplacement(sb, "|");
        }
        ma.appendTail(sb);
        return sb.toString();
    }

    /**
     * Appends to t the tags of s that come after the first n, where n is the number of tags t
     * already has. The match is by count only: if s has three tags and t one, the second and third
     * tags of s are appended.
     */
    public static String tansferMissingTags(String s, String t) {
        int i = 0;
        int j = 0;
        Matcher ma = tags.matcher(t);
        while (ma.find()) {
            ++i;
        }
        ma = tags.matcher(s);
        while (ma.find()) {
            ++j;
            if (j > i) {
                String g = ma.group();
                t += g;
            }
        }
        return t;
    }

    /**
     * Counts tags, but a tag with a " track=" attribute, its closing tag and every tag between
     * them are left out. For matched tags "<a/>", "<ins track=…>", "<b/>", "</ins>", "<c/>", only
     * a and c are counted, giving 2.
     */
    public static int countTags(String p) {
        int i = 0;
        String group;
        String tt = null;
        Matcher ma = tags.matcher(p);
        while (ma.find()) {
            group = ma.group();
            // tt holds the closing tag awaited for the current tracked tag; reaching it ends the
            // skip without counting it.
            if (tt != null && tt.equals(group)) {
                tt = null;
                continue;
            }
            // The closing form is built from the text between '<' and " track=", so "<ins
            // track=…>" waits for "</ins>".
            int k = group.indexOf(" track=");
            if (k != -1) {
                tt = "</" + group.substring(1, k) + ">";
                continue;
            }
            if (tt == null) {
                ++i;
            }
        }
        return i;
    }

    public static int countTagGroups(String p) {
        int i = 0;
        Matcher ma = tagGroup.matcher(p);
        while (ma.find()) {
            ++i;
        }
        return i;
    }

    /**
     * Locates the caret relative to the tags and returns "source | target" as two numbers. The
     * target number is the length of the text run where the caret falls, caretPos being counted
     * over the target including its tags. The source number is the length of the run that follows
     * the same tag in the source. For target "ab<g/>cdef<h/>", caretPos 7 and source
     * "xy<g/>z<h/>", the caret run is "cdef" after "<g/>", and the source run after "<g/>" is "z",
     * so the result is "1 | 4".
     */
    public static String countTagPosition(String source, String target, int caretPos) {
        int tsub = -1;
        int ssub = -1;
        int start;
        int end;
        int curTPos = -1;
        int curSPos = -1;
        Matcher ma = tags.matcher(target);
        String tag = null;
        start = -1;
        end = 0;
        String content = null;
        StringBuilder sb = new StringBuilder();
        //search target
        while (ma.find()) {
            tsub++;
            start = ma.start();
            if (start >= end) {
                content = target.substring(end, start);
                sb.append(content);
                // The check comes before the tag is added to sb, so tag still holds the tag before
                // the run that contains the caret.
                if (sb.length() >= caretPos) {
                    curTPos = start - end;
                    break;
                }
            }
            end = ma.end();
            tag = ma.group();
            sb.append(tag);
        }
        //caret after the last tag or no tags at all
        if (curTPos == -1) {
            if (start != -1) {
                tsub++;
                curTPos = target.length() - end;
            } else {
                curTPos = target.length();
            }
        }
        // Walks the source tags until the previous one equals the target tag found above, or until
        // as many tags as tsub have been passed.
        ma = tags.matcher(source);
        start = -1;
        end = 0;
        String prevTag = null;
        while (ma.find()) {
            ssub++;
            start = ma.start();
            if (prevTag != null && tag != null && prevTag.equals(tag)) {
                curSPos = start - end;
                break;
            } else if (ssub >= tsub) {
                break;
            }
            end = ma.end();
            prevTag = ma.group();
        }

        // Fallbacks: the text after the last source tag when that tag matched, otherwise the
        // absolute index where the walk stopped, or the whole source length when there are no
        // tags.
        if (curSPos == -1) {
            if (prevTag != null && tag != null && prevTag.equals(tag)) {
                curSPos = source.length() - end;
            } else if (start != -1) {
                curSPos = start;
            } else {
                curSPos = source.length();
            }
        }
        String spos = String.valueOf(curSPos) + " | " + String.valueOf(curTPos);
        return spos;
    }

    /**
     * Returns true when the segment parses. The segment is wrapped in a root element, and only the
     * text between tags matched by the tags pattern is escaped, so those tags alone reach the
     * parser as markup. The cached handler for the chosen side gets elem and both maps before
     * parsing. A parse error shows an information dialog with a bundle message, an I/O error shows
     * the exception text, and both return false.
     */
    public static boolean parseSegment(XMLElement elem, HashMap sm, HashMap tm, String s, boolean target) {
        //wrap in a root element so the segment parses as a document
        s = "<xtag0>" + s + "</xtag0>";
        // The loop copies nothing after the last match, so whatever follows the final tag of the
        // wrapped string is not passed to the parser.
        Matcher ma = tags.matcher(s);
        int start = -1;
        int end = 0;
        StringBuilder sb = new StringBuilder();
        while (ma.find()) {
            String tag = ma.group();
            start = ma.start();
            if (start >= end) {
                String con = s.substring(end, start);
                con = resolveXMLEntities(con);
                sb.append(con);
            }
            sb.append(tag);
            end = ma.end();
        }
        String s3 = sb.toString();
        try {

            SAXParser parser = getParser();
            // The parent and maps must be set before parse, because the same handler object was
            // left holding the values of the previous call.
            DefaultHandler handler = getSegmentHandler(target);
            if (handler instanceof XMLTargetSegmentHandler) {
                XMLTargetSegmentHandler xhand = (XMLTargetSegmentHandler) handler;
                xhand.setParent(elem);
                xhand.setMaps(sm, tm);
            } else if (handler instanceof XMLSourceSegmentHandler) {
                XMLSourceSegmentHandler xhand = (XMLSourceSegmentHandler) handler;
                xhand.setParent(elem);
                xhand.setMaps(sm, tm);
            }
            StringReader reader = new StringReader(s3);
            InputSource is = new InputSource();
            is.setCharacterStream(reader);
            parser.parse(is, handler);
            return true;
        } catch (SAXException ex) {
            JOptionPane.showMessageDialog(null,
                    java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER SOURCE TAGS TO TARGET. TYPE A TAG NUMBER AND PRESS ESC KEY."),
                    java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS QA"),
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, ex.toString());
            return false;
        }

    }

    /**
     * Applies the pattern replacement r to every text child of elem and recurses into child
     * elements, except bpt, ept, it, ph and ut, whose content is not searched. Returns true if any
     * replacement was made at any depth.
     */
    public static boolean replaceInXML(XMLElement elem, Pattern pattern, String r) {
        List list = elem.getChildren();
        int ri = 0;
        boolean replaced = false;
        for (Object object : list) {
            if (object instanceof String) {
                String src = object.toString();
                Matcher ma = pattern.matcher(src);
                StringBuffer sb = new StringBuffer();
                boolean found = false;
                while (ma.find()) {
                    // With case preservation on, each match gets r adjusted by adaptCase to the
                    // case of the matched text. Both branches below pass the string through
                    // appendReplacement, so group references in it are expanded.
                    if (AppPreferences.preserveCaseWithReplacement) {
                        String key = ma.group();
                        String f = adaptCase(key, r);
                        if (!f.equals(r)) {
                            ma.appendReplacement(sb, f);
                        } else {
                            ma.appendReplacement(sb, r);
                        }
                    } else {
                        ma.appendReplacement(sb, r);
                    }

                    found = true;
                    replaced = true;
                }
                if (found) {
                    ma.appendTail(sb);
                    // ri counts every child, text or element, so it stays in step with the list
                    // index that setContent replaces.
                    elem.setContent(ri, sb.toString());
                }

            } else {
                XMLElement xelem = (XMLElement) object;
                String name = xelem.getName();
                if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") || name.equals("ut")) {
                    ++ri;
                    continue;
                } else {
                    replaced |= replaceInXML(xelem, pattern, r);
                }
            }
            ++ri;
        }
        return replaced;
    }

    /**
     * Looks the tag text up in the current workflow's list of Object[] entries, where [1] is the
     * tag text and [0] its Integer number. Returns -1 when there is no workflow or no entry
     * matches.
     */
    private static int getTagNo(String tagID) {
        Workflow flow = MainClass.getMainView().getWorkflowView().getWorkflowManager().getWorkflow();
        if (flow == null) {
            return -1;
        }
        List tags = flow.getTags();
        Iterator iterator = tags.iterator();
        while (iterator.hasNext()) {
            Object[] next = (Object[]) iterator.next();
            String s = (String) next[1];
            if (tagID.equals(s)) {
                return (Integer) next[0];
            }
        }
        return -1;
    }

    /**
     * Shows each tag in the document as a small label. The shared "Tags" style gets a new JLabel
     * as its component right before it is applied to the tag's range, so the label is set up for
     * that tag when the style is applied. With mergeNeighboringTags on, a whole tag group shares
     * one label. A document with no "Tags" style, or a bad offset, is not handled here beyond
     * printing a BadLocationException.
     */
    public static void markTags(StyledDocument doc, Font font) {
        try {
            Style style = doc.getStyle("Tags");
            String s = doc.getText(0, doc.getLength());
            Matcher ma;
            if (AppPreferences.mergeNeighboringTags) {
                ma = tagGroupAndCustomTags.matcher(s);
            } else {
                ma = tagsAndCustomTags.matcher(s);
            }
            int st = -1;
            int en = 0;
            int tagNo = 0;
            String group;
            while (ma.find()) {
                st = ma.start();
                en = ma.end();
                group = ma.group();
                String sid = null;
                boolean endTag = false;
                if (group.endsWith("mark>")) {
                    sid = "m";
                    if (group.startsWith("</")) {
                        endTag = true;
                    }
                } else if (group.endsWith("sub>")) {
                    sid = "s";
                    if (group.startsWith("</")) {
                        endTag = true;
                    }
                } else if (group.endsWith("sup>")) {
                    sid = "r";
                    if (group.startsWith("</")) {
                        endTag = true;
                    }
                } else if (group.endsWith("b>")) {
                    sid = "b";
                    if (group.startsWith("</")) {
                        endTag = true;
                    }
                } else if (group.endsWith("i>")) {
                    sid = "i";
                    if (group.startsWith("</")) {
                        endTag = true;
                    }
                } else if (group.endsWith("u>")) {
                    sid = "u";
                    if (group.startsWith("</")) {
                        endTag = true;
                    }
                } else {
                    // Numbered tags take their number from the workflow when known; otherwise the
                    // count continues from the last number used, so if the first tag is workflow
                    // tag 5, an unknown tag after it becomes 6.
                    int n = getTagNo(group);
                    if (n != -1) {
                        tagNo = n;
                    } else {
                        ++tagNo;
                    }
                    sid = Integer.toString(tagNo);
                    if (AppPreferences.hideTagDetails == false) {
                        Project project = MainClass.getMainView().getProjectView().getProject();
                        String d = project.getTagsXML(group, true);
                        if (d != null && d.length() > 0) {
                            sid = sid + " " + d;
                        }
                    }
                }
                if (sid != null) {
                    JLabel label = new JLabel(sid);
                    label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                    label.setHorizontalTextPosition(SwingConstants.CENTER);
                    label.setOpaque(false);
                    Font f;
                    // Closing format tags are drawn in bold italic so they can be told apart from
                    // opening ones.
                    if (endTag) {
                        f = font.deriveFont(Font.ITALIC | Font.BOLD);
                    } else {
                        f = font;
                    }
                    label.setFont(f);
                    if (group.indexOf("xntr") != -1) {
                        label.setForeground(new Color(AppPreferences.placeablesColor));
                    } else {
                        label.setForeground(new Color(AppPreferences.tagColor));
                    }
                    StyleConstants.setComponent(style, label);
                }
                doc.setCharacterAttributes(st, en - st, style, true);
            }
        } catch (BadLocationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects only the tag groups strictly inside s; a group that starts at index 0 or ends at
     * the last character is left out.
     */
    public static List getTagGroups(String s) {
        List tg = new ArrayList();
        Matcher ma = tagGroup.matcher(s);
        while (ma.find()) {
            int s2 = ma.start();
            int e = ma.end();
            String group = ma.group();
            if (s2 > 0 && e < s.length()) {
                tg.add(group);
            }
        }
        return tg;
    }

    /**
     * Length of s with all tags removed. replaceAll compiles the preference string on every call,
     * so it reflects the current value, unlike the static tags pattern.
     */
    public static int getSplitPostion(String s) {
        return s.replaceAll(AppPreferences.tags, "").length();
    }

    /**
     * Maps a position i in tag-free text back to an index in s. pos adds up the text before each
     * tag, and once it reaches i, the overshoot is taken back from that tag's start. For
     * "ab<g/>cd", i=2 gives 2, before the tag, and i=3 gives 8-(4-3)=7, just before 'd'. A
     * position on a tag boundary lands before the tag.
     */
    public static int setSplitPostion(String s, int i) {
        int position = 0;
        int pos = 0;
        Matcher ma = tags.matcher(s);
        int start = -1;
        int end = 0;
        while (ma.find()) {
            start = ma.start();
            pos += start - end;
            if (pos >= i) {
                int diff = pos - i;
                position = start - diff;
                break;
            }
            end = ma.end();
        }
        // Without tags the text index and the string index are the same.
        if (start == -1) { //no tags
            position = i;
        } else if (pos < i) {
            pos += (s.length() - end);
            if (pos >= i) {
                int diff = pos - i;
                position = s.length() - diff;
            } else {
                position = s.length();
            }
        }
        return position;
    }

    /**
     * Cuts s from the start up to the end of the first match, which need not be at the start of s.
     * An empty preference string turns the trim off.
     */
    public static String trimNewTermStart(String s) {
        if (AppPreferences.trimNewtermStart.length() > 0) {
            if (trimStartPattern == null) {
                trimStartPattern = Pattern.compile(AppPreferences.trimNewtermStart);
            }
            Matcher m = trimStartPattern.matcher(s);
            if (m.find()) {
                int e = m.end();
                if (e > 0) {
                    s = s.substring(e, s.length());
                }
            }
        }
        return s;
    }

    /**
     * Cuts s at the start of the first match of the end pattern, keeping only the text before it.
     * An empty preference string turns the trim off.
     */
    public static String trimNewTermEnd(String s) {
        if (AppPreferences.trimNewtermEnd.length() > 0) {
            if (trimEndPattern == null) {
                trimEndPattern = Pattern.compile(AppPreferences.trimNewtermEnd);
            }
            Matcher m = trimEndPattern.matcher(s);
            if (m.find()) {
                int st = m.start();
                if (st < s.length()) {
                    s = s.substring(0, st);
                }
            }
        }
        return s;
    }

    /**
     * Replaces U+2019 and U+02BC with ASCII apostrophes so that differently typed apostrophes
     * compare equal.
     */
    public static String normalizeApostrophe(String s) {
        char rightQuote = 8217;
        char modifierApostrophe = 700;
        char[] c = s.toCharArray();
        for (int j = 0; j < c.length; j++) {
            char ca = c[j];
            if (ca == rightQuote || ca == modifierApostrophe) {
                c[j] = '\'';
            }
        }
        return String.valueOf(c);
    }

    /**
     * Replaces each character listed in AppPreferences.whitespaceChars with a plain space; a null
     * list returns s unchanged.
     */
    public static String normalizeSpace(String s) {
        if (AppPreferences.whitespaceChars == null) {
            return s;
        }
        char[] c = s.toCharArray();
        for (int j = 0; j < c.length; j++) {
            char ca = c[j];
            for (int k = 0; k < AppPreferences.whitespaceChars.length; k++) {
                char da = AppPreferences.whitespaceChars[k];
                // The list is read only up to its first zero char, so any entries after it are
                // ignored.
                if (da == 0) {
                    break;
                }
                if (ca == da) {
                    if (j > 0 && da == 160) { //nbsp
                        char cd = c[j - 1];
                        if (Character.isDigit(cd)) {
                            continue;
                        }
                    }
                    // If '/' is listed, it is still kept next to '<' or '>' so tag syntax such as
                    // "</b>" or "<br/>" stays intact.
                    if (ca == '/') {
                        if (j > 0) {
                            char cd = c[j - 1];
                            if (cd == '<') {
                                continue;
                            }
                        }
                        if (j + 1 < c.length) {
                            char cd = c[j + 1];
                            if (cd == '>') {
                                continue;
                            }
                        }
                    }
                    c[j] = ' ';
                    break;
                }
            }
        }
        return String.valueOf(c);
    }

    /**
     * Treats a path as a reference when it starts with "http" (which also covers "https") or '/',
     * or contains a drive separator such as the one in "C:\dir".
     */
    public static boolean isReferencePath(String path) {
        boolean ref = false;
        if (path.startsWith("http")) {
            ref = true;
        } else if (path.startsWith("/")) {
            ref = true;
        } else if (path.indexOf(":\\") != -1) {
            ref = true;
        }
        return ref;
    }

    /**
     * Compares lengths first, then each char pair after lowercasing. The same array, or two nulls,
     * counts as equal, and a single null does not.
     */
    public static boolean equalsCaseInsensitive(char[] a, char[] a2) {
        if (a == a2) {
            return true;
        }
        if (a == null || a2 == null) {
            return false;
        }

        int length = a.length;
        if (a2.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {

            if (Character.toLowerCase(a[i]) != Character.toLowerCase(a2[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives t the letter case pattern of s. If s has more than one character and t is not empty, s
     * must not be empty. For example, "NASA" with "space" gives "SPACE", "House" with "CASA" gives
     * "Casa", and "Dog" with "perro" gives "Perro".
     */
    public static String adaptCase(String s, String t) {
        if (t.length() == 0) {
            return t;
        }
        char k;
        StringBuilder sb;
        if (s.length() > 1 && t.length() > 1) {
            char secondSrc = s.charAt(1);
            char secondTgt = t.charAt(1);
            // An upper-case second letter means all caps, unless s is longer than 3 and its
            // second-to-last letter is not upper case, as in "McDonald", where t is returned
            // unchanged.
            if (Character.isUpperCase(secondSrc) && !Character.isUpperCase(secondTgt)) { //allcaps
                if (s.length() > 3) {
                    char beforeLastSrc = s.charAt(s.length() - 2);
                    if (!Character.isUpperCase(beforeLastSrc)) {
                        return t;
                    }
                }
                t = t.toUpperCase();
                return t;
            } else if (Character.isLowerCase(secondSrc) && !Character.isLowerCase(secondTgt)) {
                if (s.length() > 3) {
                    char beforeLastSrc = s.charAt(s.length() - 2);
                    if (!Character.isLowerCase(beforeLastSrc)) {
                        return t;
                    }
                }
                t = t.toLowerCase();
                char firstSrc = s.charAt(0);
                if (Character.isUpperCase(firstSrc)) {
                    char firstTgt = t.charAt(0);
                    firstTgt = Character.toUpperCase(firstTgt);
                    sb = new StringBuilder();
                    sb.append(firstTgt);
                    sb.append(t.substring(1));
                    t = sb.toString();
                }
                return t;
            }
        }

        // When neither rule above applied, only t's first letter is changed to match the case of
        // s's first letter.
        char c = s.charAt(0);
        if (Character.isUpperCase(c)) {
            k = t.charAt(0);
            if (!Character.isUpperCase(k)) {
                k = Character.toUpperCase(k);
                sb = new StringBuilder();
                sb.append(k);
                if (t.length() > 1) {
                    sb.append(t.substring(1));
                }
                t = sb.toString();
            }
        } else {
            k = t.charAt(0);
            if (!Character.isLowerCase(k)) {
                k = Character.toLowerCase(k);
                sb = new StringBuilder();
                sb.append(k);
                if (t.length() > 1) {
                    sb.append(t.substring(1));
                }
                t = sb.toString();
            }
        }

        return t;

    }

    public static String hexToUnicode(String e) {
        String tail;
        String head;
        int i;

        StringBuilder sb = new StringBuilder();
        int ind = 0;
        int k = -1;

        while ((i = e.indexOf("\\u", ind)) != -1) {
            tail = e.substring(ind, i);
            head = e.substring(i);
            // 6 is the length of a full escape; for a backslash-u without four hex digits only the
            // 2 characters already written are skipped.
            k = 6;
            String code = head.length() >= 6 ? head.substring(2, 6) : "";
            sb.append(tail);
            if (code.matches("[0-9a-fA-F]{4}")) {
                char c = (char) Integer.parseInt(code, 16);
                sb.append(c);
            } else {
                // a backslash-u without four hex digits is kept as it is
                k = 2;
                sb.append("\\u");
            }
            ind = i + k;
        }
        if (ind != -1 && sb.length() > 0) {
            sb.append(e.substring(ind));
            return sb.toString();
        } else {
            return e;
        }
    }

    /**
     * Builds a regex that matches s literally, inside \Q…\E, with a word boundary in front. The
     * closing boundary is added only when the last character is a letter, so "cat" gives
     * "\b\Qcat\E\b" and "etc." gives "\b\Qetc.\E".
     */
    public static String quote(String s) {
        int l = s.length();
        if (l == 0) {
            return s;
        }

        boolean noWordBoundary = false;

        StringBuilder sb = new StringBuilder(l + 12);
        sb.append("\\b\\Q");
        char[] arr = s.toCharArray();
        int codepoint;

        codepoint = Character.codePointAt(arr, l - 1);
        if (!Character.isLetter(codepoint)) {
            noWordBoundary = true;
        }

        for (int i = 0; i < arr.length; i++) {
            char c = arr[i];
            sb.append(c);
        }
        if (noWordBoundary == false) {
            sb.append("\\E\\b");
        } else {
            sb.append("\\E");
        }
        return sb.toString();
    }

    // Longest Common Subsequence (LCS) Algorithm
    public static int[][] lcs(String s1, String s2) {
        int m = s1.length();
        int n = s2.length();

        // Create a table to report intermediate solutions
        int[][] dp = new int[m + 1][n + 1];

        for (int i = 0; i <= m; i++) {
            for (int j = 0; j <= n; j++) {
                if (i == 0 || j == 0) {
                    dp[i][j] = 0;
                } else if (s1.charAt(i - 1) == s2.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1] + 1;
                } else {
                    dp[i][j] = Math.max(dp[i - 1][j], dp[i][j - 1]);
                }
            }
        }
        return dp;
    }

    /**
     * Marks up s1 against s2 using the lcs table: common characters are plain, characters only in
     * s2 go inside the add span, and characters only in s1 go inside the delete span. Neighbouring
     * characters of the same kind share one span, and a change of kind closes the open span.
     */
    public static String getDifferenceHTML(String s1, String s2) {
        int m = s1.length(), n = s2.length();
        int[][] dp = lcs(s1, s2);

        List<Integer> list = new ArrayList();
        StringBuilder result = new StringBuilder();
        StringBuilder htmlResult = new StringBuilder();

        int i = m;
        int j = n;
        // Backtracks from the bottom-right corner, so list and result are filled from the end of
        // the strings toward the start.
        while (i > 0 || j > 0) {
            if (i > 0 && j > 0 && s1.charAt(i - 1) == s2.charAt(j - 1)) {
                list.add(0);
                result.append(s1.charAt(i - 1));
                i--;
                j--;
            } else if (j > 0 && (i == 0 || dp[i][j - 1] >= dp[i - 1][j])) {
                list.add(1);
                result.append(s2.charAt(j - 1));
                j--;
            } else if (i > 0 && (j == 0 || dp[i - 1][j] >= dp[i][j - 1])) {
                list.add(-1);
                result.append(s1.charAt(i - 1));
                i--;
            }
        }
        int k = 0;
        int prevKind = 0;
        // result is reversed so it reads from start to end, and list is then read from its last
        // entry down to match.
        result.reverse();
        for (k = list.size() - 1; k >= 0; k--) {
            int kind = list.get(k);
            // Entry k of list lines up with position size-1-k of the reversed result.
            char c = result.charAt(list.size() - 1 - k);
            if (kind == 0) {
                // Every span opened for a non-zero kind is closed here when common text resumes,
                // and the check after the loop closes a span still open at the end.
                if (prevKind != 0) {
                    htmlResult.append("</span>");
                }
                htmlResult.append(c);
            } else if (kind == 1) {
                if (prevKind != 1 && prevKind != 0) {
                    htmlResult.append("</span>");
                }
                if (prevKind != 1) {
                    htmlResult.append(HTMLFormat.trackingAddColorHTMLTag);
                }
                htmlResult.append(c);
            } else if (kind == -1) {
                if (prevKind != -1 && prevKind != 0) {
                    htmlResult.append("</span>");
                }
                if (prevKind != -1) {
                    htmlResult.append(HTMLFormat.trackingDeleteColorHTMLTag);
                }
                htmlResult.append(c);
            }
            prevKind = kind;
        }
        if (prevKind != 0) {
            htmlResult.append("</span>");
        }

        return htmlResult.toString();
    }

}
