/*
 * Loads subtitle text files into a ParagraphStyledDocument, optionally splitting them with a
 * format regex into translatable text and placeholder tags. getContent walks the regex matches,
 * collecting runs of markup in a buffer. It emits each non-blank text run after an x tag whose
 * skeleton value is the markup before it. Each tag also gets a style code in styles, and any
 * comment from the last `<p ` match goes into the comments map that getCommentsMap hands out.
 * loadFile only builds the document, while openFile also registers the path, opens an editor tab
 * and moves the caret.
 */
package translator.translatables;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

import translator.FormatChooser;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

public class ITTSubtitles extends TextDocument implements Translatable {
    
    /**
     * Maps a placeholder tag to the attribute text of the `<p ` match before it; entries from
     * earlier loads remain, and a later load producing the same tag string overwrites them.
     */
    private HashMap comments = new HashMap();
    	
    /**
     * Reads the file as plain text through loadTextFile, then follows openFile's
     * extract-and-insert steps without a tab or loader-list entry.
     */
    public void loadFile(File file, String format, String encoding) {
        String cformat = FormatChooser.getFormatRegEx(format);

        List stories = new ArrayList();

        edit = true;

        String outString = loadTextFile(file, encoding);

        LinkedHashMap skeleton = null;

        if(cformat.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, cformat);
        }

        stories.add(outString);

        if(skeleton != null) {
            if(skeleton.size() > 0) {
                skeletons.add(skeleton);
                // edit becomes false only when getContent produced at least one skeleton entry.
                edit = false;
            }
        }

        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();

        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);

        Iterator it = stories.iterator();

        while(it.hasNext()) {
            String story = (String)it.next();
            insertStringTags(doc, story);
        }

        doc.setContents();
        setDocumentProperties(doc);
    }

    public void openFile(File file, String format, String encoding) {
        String cformat = FormatChooser.getFormatRegEx(format);

        List stories = new ArrayList();

        edit = true;

        String outString = loadTextFile(file, encoding);

        LinkedHashMap skeleton = null;

        if(cformat.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, cformat);
        }

        stories.add(outString);

        if(skeleton != null) {
            if(skeleton.size() > 0) {
                skeletons.add(skeleton);
                edit = false;
                
            }
        }

        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();

        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);

        List docs = topui.getResourceLoader().getDocumentLoaderList();

        // The path is added to the loader list only when it is not already there.
        if(!docs.contains(path)) {
            docs.add(path);
        }

        // The editor tab is opened before the text is inserted, and the caret is reset afterwards
        // when a text pane is available.
        openEditorTab(doc);

        int i = 0;
        Iterator it = stories.iterator();

        while(it.hasNext()) {
            String story = (String)it.next();
            insertStringTags(doc, story);
        }

        doc.setContents();
        setDocumentProperties(doc);

        JTextPane pane = getTextPane();

        if(pane != null) {
            pane.setCaretPosition(0);
        }
    }

    /**
     * Returns the text with its markup replaced by numbered tags, and fills skeleton, styles and
     * comments per tag. to holds the end of the previous match, from the start of the current one,
     * and index the next tag id, starting at 1.
     */
    String getContent(String xhtml, LinkedHashMap skeleton, String format) {
        boolean xml = false;

        // The xml flag turns on entity resolution for text runs; it is set only when the regex
        // literally contains the substring "<[^>]".
        if(format.indexOf("<[^>]") != -1) {
            xml = true;
        }

        // DOTALL lets a pattern span line breaks, and case is ignored.
        Pattern pattern = Pattern.compile(format, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(xhtml);
        StringBuffer content = new StringBuffer();
        String group = "";
        int from = 0;
        int to = 0;
        int index = 1;
        String comment = null;
        StringBuffer inline = new StringBuffer();

        while(matcher.find()) {
            from = matcher.start();
            group = matcher.group();
            
            // A `<p ` match supplies the pending comment: `<p a="1">` loses its first three and
            // last characters to give `a="1"`, then its quotes to give `a=1`.
            if (group.startsWith("<p ")) {
            	comment = group.substring(3, group.length() - 1);
            	comment = comment.replace("\"", "");
            }

            // Matches touching the previous one, including a match at offset 0, only add to the
            // markup buffer.
            if(to == from) {
            	inline.append(group);
            } else {
                String match = xhtml.substring(to, from);

                // Whitespace-only gaps are not segments; they join the markup buffer only once
                // some content exists, so whitespace before the first segment is dropped.
                if(match.trim().length() > 0) {
                    if(xml) {
                        match = XMLHelper.resolveEntitiesXML(match);
                    }

                    // The style adds 2 for bold, 4 for italic and 8 for underline when the last
                    // opening tag in the buffer has no closing tag after it; sub, sup and s then
                    // replace the total with 16, 18 or 20. Example: "<b><i>" gives 6,
                    // "<b>x</b><i>" gives 4, "<b><sup>" gives 18.
                    int style = 0;

                    String inlineLower = inline.toString().toLowerCase();
                    int startformatIndex = inlineLower.lastIndexOf("<b>");

                    if(startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</b>", startformatIndex);

                        if(endformatIndex == -1) {
                            style = 2;
                        }
                    } else {
                        // The long forms are checked only when the short tag is absent from the
                        // buffer; "<italic" and "<underline" are matched as prefixes, so
                        // attributes may follow.
                        startformatIndex = inlineLower.lastIndexOf("<bold>");

                        if(startformatIndex != -1) {
                            int endformatIndex = inlineLower.indexOf("</bold>", startformatIndex);

                            if(endformatIndex == -1) {
                                style = 2;
                            }
                        }
                    }

                    startformatIndex = inlineLower.lastIndexOf("<i>");

                    if(startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</i>", startformatIndex);

                        if(endformatIndex == -1) {
                            style += 4;
                        }
                    } else {
                        startformatIndex = inlineLower.lastIndexOf("<italic");

                        if(startformatIndex != -1) {
                            int endformatIndex = inlineLower.indexOf("</italic", startformatIndex);

                            if(endformatIndex == -1) {
                                style += 4;
                            }
                        }
                    }

                    startformatIndex = inlineLower.lastIndexOf("<u>");

                    if(startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</u>", startformatIndex);

                        if(endformatIndex == -1) {
                            style += 8;
                        }
                    } else {
                        startformatIndex = inlineLower.lastIndexOf("<underline");

                        if(startformatIndex != -1) {
                            int endformatIndex = inlineLower.indexOf("</underline", startformatIndex);

                            if(endformatIndex == -1) {
                                style += 8;
                            }
                        }
                    }

                    startformatIndex = inlineLower.lastIndexOf("<sub>");

                    if(startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</sub>", startformatIndex);

                        if(endformatIndex == -1) {
                            style = 16;
                        }
                    }

                    startformatIndex = inlineLower.lastIndexOf("<sup>");

                    if(startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</sup>", startformatIndex);

                        if(endformatIndex == -1) {
                            style = 18;
                        }
                    }

                    startformatIndex = inlineLower.lastIndexOf("<s>");

                    if(startformatIndex != -1) {
                        int endformatIndex = inlineLower.indexOf("</s>", startformatIndex);

                        if(endformatIndex == -1) {
                            style = 20;
                        }
                    }

                    StringBuilder typebuilder = new StringBuilder();
                    String equivtext = null;

                    // When isNoBreak returns false for the lower-cased markup, the tag is typed as
                    // a break with a single-space equiv-text.
                    if(!isNoBreak(inline.toString().toLowerCase())) {
                        typebuilder.append("break");
                        equivtext = " ";
                    }

                    if(style > 0) {
                        String attr = createStyleAttribute(style);

                        if(attr != null) {
                            if(typebuilder.length() > 0) {
                                typebuilder.append(';');
                            }

                            typebuilder.append(attr);
                        }
                    }

                    // With index 3, a break and a style attribute A, this builds `<x id="3"
                    // ctype="x-break;A" equiv-text=" "/>`; with neither, just `<x id="3"/>`.
                    StringBuilder tagbuilder = new StringBuilder("<x id=\"");
                    tagbuilder.append(index);
                    tagbuilder.append("\"");

                    if(typebuilder.length() > 0) {
                        tagbuilder.append(" ctype=\"x-");
                        tagbuilder.append(typebuilder);
                        tagbuilder.append("\"");
                    }

                    if(equivtext != null) {
                        tagbuilder.append(" equiv-text=\"");
                        tagbuilder.append(equivtext);
                        tagbuilder.append("\"");
                    }

                    tagbuilder.append("/>");

                    String tags = tagbuilder.toString();
                    // The skeleton value is the markup that preceded this text run, keyed by the
                    // tag.
                    skeleton.put(tags, inline.toString());

                    styles.put(tags, Integer.valueOf(style));
                    
                    // A pending comment goes to the first text run after its `<p ` match and is
                    // then cleared, so it attaches to at most one tag.
                    if (comment != null) {
                    	comments.put(tags, comment);
                    	comment = null;
                    }

                    // The buffer is emptied and restarted with the current match, which begins the
                    // markup before the next run.
                    inline.setLength(0);

                    content.append(tags);
                    content.append(match);
                    inline.append(group);
                    index++;
                } else {
                    if(match.length() > 0) {
                        if(content.length() > 0) {
                            inline.append(match);
                        }
                    }

                    inline.append(group);
                }
            }

            to = matcher.end();
        }

        // Markup left after the last text run gets a break tag with the current index, which no
        // run has used yet.
        if(inline.length() > 0) {
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(tags, inline.toString());
            content.append(tags);
        }

        // Text after the final match is appended as plain content with an empty skeleton entry.
        // Its tag uses index+1, so one id is skipped.
        if(to < xhtml.length()) {
            index++;
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(tags, "");
            // Here the tag follows the text instead of preceding it; with no matches at all, the
            // whole input becomes content followed by `<x id="2" ctype="x-break"/>`.
            content.append(xhtml.substring(to));
            content.append(tags);
        }

        return content.toString();
    }
    
    /**
     * Returns the live map, not a copy, so callers see later additions and can change the stored
     * comments.
     */
    public Map getCommentsMap() {
    	return comments;
    }
}
