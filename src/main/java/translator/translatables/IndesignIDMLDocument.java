package translator.translatables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JTextPane;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.NaturalOrderComparator;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

/**
 * InDesign markup packages (.idml). Every story in Stories/ is read, in natural order of the entry
 * names. The format pattern matches the Content elements, so here the matches hold the text and
 * everything between them is markup. Each story after the first starts with an x-page tag.
 */
public class IndesignIDMLDocument extends ZipDocument implements Translatable {

    /**
     * Last tag id handed out, including the closing break tag. Each story continues the numbering
     * from here, so ids stay unique across the package. A value above zero makes the next story
     * with text open with a page tag.
     */
    int tagIndex = 0;

    /**
     * Processing instructions inside a Content element (special characters such as <?ACE 7?>)
     * stay markup.
     */
    private static final Pattern instructionPattern = Pattern.compile("<\\?.*?\\?>", Pattern.DOTALL);

    /**
     * Reads the stories, filling skeletons and zipNames in step. Returns null when the file is not
     * a zip.
     */
    private List<String> loadStories(File file, String format, String encoding) {
        String regExp = FormatChooser.getFormatRegEx(format);

        ZipFile zipfile;
        try {
            zipfile = new ZipFile(file);
        } catch (ZipException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return null;
        } catch (IOException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return null;
        }

        List<String> entryNames = new ArrayList<>();
        Enumeration entries = zipfile.entries();
        while (entries.hasMoreElements()) {
            String name = ((ZipEntry) entries.nextElement()).getName();
            if (name.startsWith("Stories/") && name.endsWith(".xml")) {
                entryNames.add(name);
            }
        }
        Collections.sort(entryNames, new NaturalOrderComparator());

        List<String> stories = new ArrayList<>();
        for (String zipname : entryNames) {
            String storyString = loadZipFile(zipfile, zipname, encoding);
            // With an empty format pattern, no story is kept, and the result is an empty list.
            if (regExp.length() > 0) {
                LinkedHashMap skeleton = new LinkedHashMap();
                storyString = getContent(storyString, skeleton, regExp);
                // Stories without text keep no skeleton, so skeletons, stories and zipNames stay
                // aligned by index.
                if (storyString.length() > 0) {
                    skeletons.add(skeleton);
                    stories.add(storyString);
                    zipNames.add(zipname);
                }
            }
        }
        try {
            zipfile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        return stories;
    }

    /**
     * Loads all stories into a document without opening an editor tab.
     */
    @Override
    public void loadFile(File file, String format, String encoding, String zName) {
        // Null means the file could not be opened as a zip. The document is then left as it was.
        List<String> stories = loadStories(file, format, encoding);
        if (stories == null) {
            return;
        }
        // The initial content capacity is the total story length, tags included.
        int len = 0;
        for (String story : stories) {
            len += story.length();
        }
        doc = new ParagraphStyledDocument(new GapContent(len), new StyleContext());
        doc.putProperty("file", file);
        doc.putProperty("path", file.getPath());
        doc.putProperty("name", file.getName());

        for (String story : stories) {
            insertStringTags(doc, story);
        }
        doc.setContents();
        setDocumentProperties(doc);
    }

    /**
     * Loads all stories, adds the path to the loader list and shows the text in a new editor tab.
     */
    @Override
    public void openFile(File file, String format, String encoding, String zName) {
        List<String> stories = loadStories(file, format, encoding);
        if (stories == null) {
            return;
        }
        int len = 0;
        for (String story : stories) {
            len += story.length();
        }
        doc = new ParagraphStyledDocument(new GapContent(len), new StyleContext());
        String path = file.getPath();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", file.getName());

        List<String> docs = topui.getResourceLoader().getDocumentLoaderList();
        // The path is added only once.
        if (!docs.contains(path)) {
            docs.add(path);
        }

        openEditorTab(doc);

        for (String story : stories) {
            insertStringTags(doc, story);
        }
        doc.setContents();
        setDocumentProperties(doc);
        JTextPane pane = getTextPane();
        if (pane != null) {
            pane.setCaretPosition(0);
        }
    }

    /**
     * Turns one story into text and <x id="n"/> tags. The text of each Content element (less any
     * processing instructions) is translatable; the markup before it is the tag's skeleton entry.
     * The style comes from the enclosing CharacterStyleRange. Returns "" for a story without text.
     */
    @Override
    String getContent(String story, LinkedHashMap skeleton, String aformat) {
        isXML = true;
        // DOTALL lets a Content element span line breaks.
        Pattern pattern = Pattern.compile(aformat, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(story);

        StringBuilder content = new StringBuilder();
        StringBuffer inline = new StringBuffer();
        int to = 0;
        // Example: the first story starts at tagIndex 0, uses ids 1 to 3 for text and 4 for its
        // closing break, and leaves tagIndex at 4. The next story then starts at id 5, and that
        // tag is the page tag. If the first story has no text, tagIndex stays 0, so the next story
        // gets no page tag.
        int index = tagIndex;
        // A story after the first starts with a page tag.
        boolean isPage = index > 0;
        index++;
        boolean hasContent = false;

        while (matcher.find()) {
            String group = matcher.group();
            // Relies on the match having an opening tag and a closing tag. The text is what lies
            // between the first '>' and the last '<'.
            int open = group.indexOf('>') + 1;
            int close = group.lastIndexOf('<');
            inline.append(story, to, matcher.start());
            inline.append(group, 0, open);

            int style = getStyle(story, matcher.start());

            String text = group.substring(open, close);
            Matcher pi = instructionPattern.matcher(text);
            int from = 0;
            boolean found;
            // Runs at least once even without an instruction, with end at the text length. Each
            // non-blank piece between instructions gets its own tag.
            do {
                found = pi.find();
                int end = found ? pi.start() : text.length();
                String match = text.substring(from, end);
                if (match.trim().length() > 0) {
                    hasContent = true;
                    StringBuilder typebuilder = new StringBuilder();
                    String equivtext = null;
                    // The page tag takes precedence over break. It is used only for the first text
                    // piece of the story.
                    if (isPage) {
                        typebuilder.append("page");
                        isPage = false;
                    } else if (AppPreferences.segmentTags || isBreak(inline)) {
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

                    // The tag maps to all markup before its text since the previous tag. Clearing
                    // inline afterwards keeps each piece of markup in exactly one skeleton entry.
                    skeleton.put(tag, inline.toString());
                    styles.put(tag, style);
                    inline.setLength(0);

                    content.append(tag);
                    // Only the text has its entities resolved. The markup in the skeleton stays
                    // raw.
                    content.append(XMLHelper.resolveEntitiesXML(match));
                } else {
                    // Blank text stays in the markup.
                    inline.append(match);
                }
                if (found) {
                    // The instruction goes into the markup, and the text resumes after it.
                    inline.append(pi.group());
                    from = pi.end();
                }
            } while (found);

            inline.append(group.substring(close));
            to = matcher.end();
        }

        // Nothing has been put into the skeleton yet, and tagIndex is not advanced. The caller
        // then drops this story.
        if (!hasContent) {
            return "";
        }
        // The rest of the story goes into a closing break tag.
        inline.append(story.substring(to));
        String tag = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
        skeleton.put(tag, inline.toString());
        content.append(tag);
        // The next story continues after this closing tag's id.
        tagIndex = index;
        return content.toString();
    }

    /**
     * Style code of the CharacterStyleRange that holds the text at pos: bold 2, italic 4 and
     * underline 8 add up; subscript 16, superscript 18, strike-through 20, all caps 22 and small
     * caps 24 replace the sum.
     */
    private int getStyle(String story, int pos) {
        // Nearest CharacterStyleRange opening at or before the start of the Content element.
        // Without one, the style is 0.
        int i = story.lastIndexOf("<CharacterStyleRange", pos);
        if (i == -1) {
            return 0;
        }
        // The range excludes the '>', so attribute searches stay inside the opening tag.
        int j = story.indexOf('>', i);
        String range = story.substring(i, j);
        // Example: FontStyle="Bold Italic" with Underline="true" gives 2 + 4 + 8 = 14. Adding
        // Position="Subscript" turns the result into 16.
        int style = 0;
        int k = range.indexOf(" FontStyle=\"");
        if (k != -1) {
            // 12 is the length of ` FontStyle="` (space, nine letters, '=', quote), so the value
            // starts right after the opening quote.
            String fontStyle = range.substring(k + 12, range.indexOf('"', k + 12));
            if (fontStyle.indexOf("Bold") != -1) {
                style += 2;
            }
            if (fontStyle.indexOf("Italic") != -1) {
                style += 4;
            }
        }
        if (range.indexOf(" Underline=\"true\"") != -1) {
            style += 8;
        }
        if (range.indexOf(" Position=\"Subscript\"") != -1) {
            style = 16;
        } else if (range.indexOf(" Position=\"Superscript\"") != -1) {
            style = 18;
        } else if (range.indexOf(" StrikeThru=\"true\"") != -1) {
            style = 20;
        } else if (range.indexOf(" Capitalization=\"AllCaps\"") != -1) {
            style = 22;
        } else if (range.indexOf(" Capitalization=\"SmallCaps\"") != -1) {
            style = 24;
        }
        return style;
    }

    /**
     * A tag is a break when its markup holds a line or paragraph break, a table cell or a note.
     */
    boolean isBreak(StringBuffer group) {
        // An opening or a closing Footnote both count as a break.
        return group.indexOf("<Br/>") != -1 || group.indexOf("</ParagraphStyleRange>") != -1
                || group.indexOf("<Cell ") != -1 || group.indexOf("<Footnote>") != -1 || group.indexOf("</Footnote>") != -1;
    }
}
