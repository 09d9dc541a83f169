package translator.translatables;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.NaturalOrderComparator;
import translator.Project;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;
import translator.xliff.XLIFF;

/**
 * Word 2007+ documents (.docx/.docm) in the modes Word, Word OCR and Word uncleaned. The body,
 * headers, footers, footnotes and endnotes are read in that order; every part after the first
 * starts with an x-page tag so insertContent can split the text back into parts.
 */
public class MSOfficeDocument extends ZipDocument implements Translatable {

    /**
     * Package parts that hold translatable text, in reading order. Entries are matched by prefix,
     * so "word/header" takes header1.xml, header2.xml and so on in natural order.
     */
    private static final String[] textParts = {"word/document.xml", "word/header", "word/footer", "word/footnotes.xml", "word/endnotes.xml"};

    private static final String commentsPart = "word/comments.xml";

    int tagIndex = 0;
    private String targetLanguage;
    // OCR output splits text into many runs that differ only in font, size or colour; in OCR mode
    // those differences do not start a new tag, so the runs are merged.
    private boolean isOCR = false;
    private String tags;
    private List ctnotes;
    private int noteIndex = 0;

    public MSOfficeDocument() {
        isWord = true;
    }

    /**
     * Reads the text parts into stories, filling skeletons and zipNames in step. Returns null when
     * the file is not a zip.
     */
    private List<String> loadParts(File file, String format, String encoding, Map filters) {
        setCustomFormatMap(format);
        // Only this exact format name turns on OCR merging.
        isOCR = format.equals("Ms Word OCR (*.docx/xml)");
        String regExp = FormatChooser.getFormatRegEx(format);

        if (filters != null) {
            Object type = filters.get("target-language");
            if (type != null) {
                String language = type.toString();
                // Only a code with a region, such as de-DE, sets targetLanguage; a bare code such
                // as de leaves every w:lang as it is.
                if (language.indexOf('-') != -1) {
                    targetLanguage = "w:val=\"" + language + "\"";
                }
            }
        }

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
            entryNames.add(((ZipEntry) entries.nextElement()).getName());
        }
        Collections.sort(entryNames, new NaturalOrderComparator());

        List<String> stories = new ArrayList<>();
        for (String part : textParts) {
            for (String zipname : entryNames) {
                // Parts are matched by prefix, so one entry of textParts can take several files;
                // the outer loop keeps the reading order of textParts.
                if (!zipname.startsWith(part)) {
                    continue;
                }
                String partString = loadZipFile(zipfile, zipname, encoding);
                // With no regex for the format, no part is kept and the document stays empty.
                if (regExp.length() > 0) {
                    LinkedHashMap skeleton = new LinkedHashMap();
                    partString = getContent(partString, skeleton, regExp);
                    // Parts with no text keep no skeleton, so skeletons, stories and zipNames
                    // stay aligned by index.
                    if (partString.trim().length() > 0) {
                        skeletons.add(skeleton);
                        stories.add(partString);
                        zipNames.add(zipname);
                    }
                }
            }
        }
        try {
            zipfile.close();
        } catch (IOException ex) {
            Logger.getLogger(MSOfficeDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        return stories;
    }

    /**
     * Loads the document without opening an editor tab.
     */
    public void loadFile(File file, String format, String encoding, String zName, Map filters) {
        List<String> stories = loadParts(file, format, encoding, filters);
        if (stories == null) {
            return;
        }
        int len = 0;
        for (String story : stories) {
            len += story.length();
        }
        // The initial capacity is the total length of all stories.
        GapContent gc = new GapContent(len);
        doc = new ParagraphStyledDocument(gc, new StyleContext());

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
     * Loads the document, adds its path to the loader list and shows it in a new editor tab.
     */
    public void openFile(File file, String format, String encoding, String zName, Map filters) {
        List<String> stories = loadParts(file, format, encoding, filters);
        if (stories == null) {
            return;
        }
        int len = 0;
        for (String story : stories) {
            len += story.length();
        }
        GapContent gc = new GapContent(len);
        doc = new ParagraphStyledDocument(gc, new StyleContext());

        String path = file.getPath();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", file.getName());

        List<String> docs = topui.getResourceLoader().getDocumentLoaderList();
        // A path is listed once however often the file is opened.
        if (!docs.contains(path)) {
            docs.add(path);
        }

        // The tab is opened before the text is inserted, so the caret reset below finds the pane.
        openEditorTab(doc);

        for (String story : stories) {
            insertStringTags(doc, story);
        }
        doc.setContents();
        setDocumentProperties(doc);
        JTextPane textPane = getTextPane();
        if (textPane != null) {
            textPane.setCaretPosition(0);
        }
    }

    /**
     * Writes the translated document with the segment notes as Word comments. With no save path
     * the copy is named from the bundle's PREVIEW string in the source folder and then opened. If
     * the save path equals the source path, nothing is written.
     */
    public void previewWithNotes(Project pr, String spath) {

        Document sdoc = getDocument();
        String path = (String) sdoc.getProperty("path");

        String prev;
        if (isUncleaned) {
            prev = pr.previewUnclean(sdoc);
            ctnotes = null;
        } else {
            XLIFF xliff = pr.getXLIFF();
            prev = xliff.previewWithNotes(sdoc);
            ctnotes = xliff.getCTNotes();
        }

        if (prev == null || path == null) {
            return;
        }

        PlainDocument tdoc = new PlainDocument();
        try {
            tdoc.insertString(0, prev, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(MSOfficeDocument.class.getName()).log(Level.SEVERE, null, ex);
        }

        File file = new File(path);
        String name = file.getName();
        String extention;
        int i;
        // The extension keeps its dot and is lowercased: Report.DOCX gives .docx.
        if ((i = name.lastIndexOf(".")) != -1) {
            extention = name.substring(i).toLowerCase();
        } else {
            extention = "";
        }
        String prevFilePath;
        if (spath == null) {
            prevFilePath = file.getParent() + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
        } else {
            // spath is lowercased only for the test, so Out.DOCX is kept as it is when the
            // extension is .docx.
            if (spath.toLowerCase().endsWith(extention)) {
                prevFilePath = spath;
            } else {
                prevFilePath = spath + extention;
            }
            // The comparison ignores case; a save path equal to the source path writes nothing.
            if (prevFilePath.equalsIgnoreCase(path)) {
                JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                return;
            }
        }

        File previewFile = new File(prevFilePath);
        boolean save = saveZipXMLFileWithNotes(previewFile, file, tdoc);
        // Only the preview named from the bundle is opened afterwards.
        if (save && spath == null) {
            topui.getResourceView().viewFile(previewFile);
        }
    }

    /**
     * Like the plain save, but turns the note markers into comments. The comments go into
     * word/comments.xml; when the document has none yet, the part is created and registered in the
     * document relationships and the content types.
     */
    private boolean saveZipXMLFileWithNotes(File newFile, File oldFile, Document doc) {
        try {
            ZipFile zipFile = new ZipFile(oldFile);

            // A null result stops the export before anything is written.
            String[] texts = insertContent(doc);
            if (texts == null) {
                zipFile.close();
                JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
                return false;
            }

            // Copies, so the names and texts added below leave zipNames unchanged; names and parts
            // stay paired by index.
            List<String> names = new ArrayList<>(zipNames);
            List<String> parts = new ArrayList<>(Arrays.asList(texts));

            if (ctnotes != null && ctnotes.size() > 0) {
                String comments = null;
                if (zipFile.getEntry(commentsPart) != null) {
                    comments = loadZipFile(zipFile, commentsPart, "UTF-8");
                }
                // New comment ids follow the highest id already in the document.
                int firstId = 0;
                if (comments != null) {
                    Matcher m = Pattern.compile("w:id=\"(\\d+)\"").matcher(comments);
                    while (m.find()) {
                        // New ids lie above every w:id in the part: ids 0 and 3 give firstId 4.
                        // Every w:id attribute counts, not only those of comments.
                        firstId = Math.max(firstId, Integer.parseInt(m.group(1)) + 1);
                    }
                }

                // noteIndex counts notes across all parts, so ids keep rising from part to part
                // and createComments writes exactly that many comments.
                noteIndex = 0;
                for (int i = 0; i < parts.size(); i++) {
                    parts.set(i, applyNotes(parts.get(i), firstId));
                }

                String newComments = createComments(firstId);
                if (comments != null) {
                    // New comments go in front of the closing root element of the existing part.
                    int end = comments.lastIndexOf("</w:comments>");
                    comments = comments.substring(0, end) + newComments + comments.substring(end);
                    names.add(commentsPart);
                    parts.add(comments);
                } else if (noteIndex > 0) {
                    String relsPart = "word/_rels/document.xml.rels";
                    String typesPart = "[Content_Types].xml";
                    if (zipFile.getEntry(relsPart) != null && zipFile.getEntry(typesPart) != null) {
                        String rels = loadZipFile(zipFile, relsPart, "UTF-8");
                        String types = loadZipFile(zipFile, typesPart, "UTF-8");
                        int r = rels.lastIndexOf("</Relationships>");
                        rels = rels.substring(0, r)
                                + "<Relationship Id=\"rIdReviewNotes\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments\" Target=\"comments.xml\"/>"
                                + rels.substring(r);
                        int t = types.lastIndexOf("</Types>");
                        types = types.substring(0, t)
                                + "<Override PartName=\"/word/comments.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml\"/>"
                                + types.substring(t);
                        comments = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n"
                                + "<w:comments xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                                + newComments + "</w:comments>";
                        names.add(commentsPart);
                        parts.add(comments);
                        names.add(relsPart);
                        parts.add(rels);
                        names.add(typesPart);
                        parts.add(types);
                    }
                }
            }

            // The temporary file is in the target folder so the rename does not cross file
            // systems.
            File tempFile = File.createTempFile("Exp", newFile.getName(), newFile.getParentFile());
            storeZipFile(tempFile, zipFile, names.toArray(new String[0]), parts.toArray(new String[0]));
            if (!tempFile.exists()) {
                return false;
            }

            // File.renameTo does not replace an existing file on every platform, so the target is
            // removed first.
            if (newFile.exists()) {
                newFile.delete();
            }
            if (tempFile.renameTo(newFile)) {
                doc.putProperty("state", false);
            } else {
                JOptionPane.showMessageDialog(topui, "Cannot rename the file to " + newFile.getName());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.getMessage());
        } catch (BadLocationException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, "Source segments replacement error. The original source language document might have been changed.");
        }
        return false;
    }

    /**
     * Matches the escaped note markers that XLIFF.previewWithNotes puts around an annotated
     * segment; group 1 is the slash of the closing marker.
     */
    private Pattern notesPattern = Pattern.compile("&lt;(/?)ctnote&gt;");

    /**
     * Replaces each opening marker with the start of a comment range for the next note and each
     * closing marker with the range end and the comment reference. The text run is split there, and
     * the run after the split keeps the properties of the run it was cut from.
     */
    private String applyNotes(String s, int firstId) {
        Matcher m = notesPattern.matcher(s);
        StringBuffer sb = new StringBuffer();
        int openId = -1;
        while (m.find()) {
            String runProps = "";
            int pos = m.start();
            // Both forms are searched so that <w:rPr> and <w:rStyle> never count as a run start;
            // the nearest run start before the marker is taken.
            int r = Math.max(s.lastIndexOf("<w:r>", pos), s.lastIndexOf("<w:r ", pos));
            if (r != -1) {
                int p = s.indexOf("<w:rPr>", r);
                int q = s.indexOf("</w:rPr>", r);
                // The properties are reused only if they close before the marker, so they belong
                // to the run that holds it; otherwise the new run gets none.
                if (p != -1 && q != -1 && q < pos) {
                    runProps = s.substring(p, q + 8);
                }
            }
            String rep = "";
            if (m.group(1).length() == 0) {
                // An opening marker beyond the number of notes is removed without a range, and a
                // closing marker with no range open is removed as well.
                if (noteIndex < ctnotes.size()) {
                    openId = firstId + noteIndex;
                    // Closing w:t and w:r puts the range start between runs; the reopened run
                    // repeats the properties and preserves spaces at the cut.
                    rep = "</w:t></w:r><w:commentRangeStart w:id=\"" + openId + "\"/><w:r>" + runProps + "<w:t xml:space=\"preserve\">";
                    noteIndex++;
                }
            } else if (openId != -1) {
                rep = "</w:t></w:r><w:commentRangeEnd w:id=\"" + openId + "\"/><w:r><w:commentReference w:id=\"" + openId + "\"/></w:r><w:r>"
                        + runProps + "<w:t xml:space=\"preserve\">";
                // Resetting openId gives each range exactly one end and one reference.
                openId = -1;
            }
            // quoteReplacement stops appendReplacement from reading '$' or '\' in the text as
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * One w:comment element for each note placed by applyNotes. The notes are already XML-escaped;
     * "-seg-" separates the note from the source text when that is included.
     */
    private String createComments(int firstId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // All comments written in one export share this timestamp.
        String date = sdf.format(Calendar.getInstance().getTime());
        String author;
        if (AppPreferences.userid.length() > 0) {
            // The user id is escaped because it goes into an attribute value.
            author = XMLHelper.resolveXMLEntities(AppPreferences.userid);
        } else {
            author = "Translator";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < noteIndex; i++) {
            String note = (String) ctnotes.get(i);
            if (AppPreferences.includeSourceinNotes) {
                // The note's open w:t, w:r and w:p are closed before the source part and reopened
                // after the ---source--- line, so the markup stays balanced.
                note = note.replace("-seg-", "</w:t></w:r></w:p><w:p><w:r><w:t>---source---</w:t></w:r></w:p><w:p><w:r><w:t xml:space=\"preserve\">");
            }
            // Each newline becomes a w:br between two w:t elements, which keep spaces on both
            // sides.
            note = note.replace("\n", "</w:t><w:br/><w:t xml:space=\"preserve\">");
            sb.append("<w:comment w:id=\"").append(firstId + i).append("\" w:author=\"").append(author)
              .append("\" w:date=\"").append(date).append("\"><w:p><w:r><w:t xml:space=\"preserve\">")
              .append(note).append("</w:t></w:r></w:p></w:comment>");
        }
        return sb.toString();
    }

    /**
     * Splits one WordprocessingML part into text and numbered <x id="n"/> tags whose skeleton entry
     * is the markup in front of the text. Tag ids go on from tagIndex, and the first tag of every
     * part after the first is typed x-page. Adjacent runs with unchanged formatting are merged
     * unless the document is uncleaned. Returns "" for a part without text.
     */
    @Override
    String getContent(String xhtml, LinkedHashMap skeleton, String formatRegex) {
        isXML = true;
        // A leading "#" marks the uncleaned mode. Hidden text is then kept and runs are not merged.
        if (formatRegex.startsWith("#")) {
            formatRegex = formatRegex.substring(1);
            isUncleaned = true;
        } else {
            isUncleaned = false;
        }
        // Only the first w:val of a w:lang element is replaced; for example w:val="en-US" becomes
        // the target value, and other attributes keep theirs.
        Pattern languageRegex = Pattern.compile("w:val=\".+?\"");

        Pattern p = Pattern.compile(formatRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = p.matcher(xhtml);

        StringBuffer content = new StringBuffer();
        String group = "";
        String lastGroup = "";
        int from = 0;
        int to = 0;

        // tagIndex holds the last id used by the previous part, or 0 before the first, so ids run
        // on across parts and the first part starts at 1. Any earlier part makes isPage true.
        int index = tagIndex;
        boolean isPage = index > 0;
        index++;
        boolean hasContent = false;

        // inline holds all markup since the last tag, fgr only the markup since the last text, coll
        // the text of merged runs not yet written to content.
        StringBuffer inline = new StringBuffer();
        StringBuffer fgr = new StringBuffer();
        StringBuffer coll = new StringBuffer();

        // wstyle is a sum of style codes: bold 2, italic 4, underline or hyperlink 8. Subscript,
        // superscript, strike, caps and small caps replace the sum with 16, 18, 20, 22 and 24.
        int format = -1;
        int wstyle = 0;
        int textStyle = 0;
        int wpPropStyle = 0;
        boolean wrstyle = false;
        boolean wrProp = false;
        int wrPropStyle = 0;
        boolean wpProp = false;
        String standaloneSpace = null;
        boolean change = false;
        boolean docSpace = false;
        boolean pexternal = false;
        boolean rexternal = false;
        String colorGroup = null;
        boolean colorChange = false;
        String fontGroup = null;
        boolean fontChange = false;
        String sizeGroup = null;
        boolean sizeChange = false;

        while (matcher.find()) {
            from = matcher.start();
            group = matcher.group();

            // the language of the text becomes the target language
            if (targetLanguage != null && group.startsWith("<w:lang ")) {
                group = languageRegex.matcher(group).replaceFirst(targetLanguage);
            }

            // Runs or paragraphs in the tw4winExternal style, or hidden when the document is
            // cleaned, are not translated.
            if (group.endsWith("Style w:val=\"tw4winExternal\"/>")
                    || (!isUncleaned && group.startsWith("<w:vanish"))) {
                // Outside run properties the marker hides the paragraph until </w:p>; in w:rStyle
                // or inside w:rPr it hides only the run, which also starts a new tag.
                if (!group.startsWith("<w:rStyle") && !wrProp) {
                    pexternal = true;
                } else {
                    rexternal = true;
                    change = true;
                }
            }
            // A paragraph end drops the remembered colour, font and size and the paragraph-mark
            // style.
            if (group.equals("</w:p>")) {
                pexternal = false;
                rexternal = false;
                sizeGroup = null;
                colorGroup = null;
                fontGroup = null;
                wpPropStyle = 0;
            }
            // A colour, font or size of an earlier run that this run does not restate forces a new
            // tag.
            if (group.startsWith("<w:t")) {
                // charAt(4) tells <w:t> and <w:t ...> apart from other elements starting with
                // "<w:t", such as <w:tab/>; only real text openings run these checks.
                char ch = group.charAt(4);
                if (ch == '>' || ch == ' ') {
                    if (colorGroup != null && !colorChange) {
                        colorGroup = null;
                        change = true;
                    }
                    if (fontGroup != null && !fontChange) {
                        fontGroup = null;
                        change = true;
                    }
                    if (sizeGroup != null && !sizeChange) {
                        sizeGroup = null;
                        change = true;
                    }
                }
            }
            if (group.equals("<w:rPr>")) {
                rexternal = false;
                wrProp = true;
            } else if (group.equals("</w:rPr>")) {
                wrProp = false;
                wrPropStyle = 0;
            } else if (group.equals("</w:r>")) {
                rexternal = false;
                // The restate flags are per run, so they clear at each run end.
                colorChange = false;
                fontChange = false;
                sizeChange = false;
            } else if (group.equals("<w:pPr>")) {
                wpProp = true;
            } else if (group.equals("</w:pPr>")) {
                wpProp = false;
                // Styles seen in paragraph properties are not kept in wstyle for the runs.
                wstyle = 0;
                wrstyle = false;
            } else if (group.equals("<w:t xml:space=\"preserve\">")) {
                docSpace = true;
            } else if (group.indexOf("<w:tab") != -1
                    || group.equals("</w:p>")
                    || group.equals("<w:br/>")
                    || group.indexOf("<w:footnoteReference") != -1
                    || group.indexOf("<w:endnoteReference") != -1
                    || group.indexOf("<w:fldChar") != -1
                    || group.indexOf("<w:noBreakHyphen/>") != -1) {
                // These elements set format to 0, which blocks merging of the next text until a
                // tag is written and format returns to -1.
                format = 0;
                wstyle = 0;
            } else if (group.equals("<w:b/>")) {
                // Bold adds to the sum when it follows italic or underline, or another style in
                // the same w:rPr: <w:b/><w:i/> in one w:rPr gives 2, then 6. A lone bold sets
                // wstyle to 2 and raises change unless wstyle was 2 or 14 (2 + 4 + 8).
                if (wrPropStyle > 0 || lastGroup.equals("<w:i/>") || lastGroup.startsWith("<w:u ")) {
                    wstyle += 2;
                    // After a combined style, change depends only on whether the sum differs from
                    // the style of the last tag.
                    change = wstyle != textStyle;
                } else {
                    if (wstyle != 2 && wstyle != 14) {
                        change = true;
                    }
                    wstyle = 2;
                }
                if (wrProp) {
                    wrPropStyle = 2;
                }
                if (wpProp) {
                    // wpPropStyle sums the styles of the paragraph properties; while above 0 it is
                    // used for the tags instead of wstyle, until </w:p>.
                    wpPropStyle += 2;
                }
            } else if (group.equals("<w:i/>")) {
                if (wrPropStyle > 0 || lastGroup.equals("<w:b/>") || lastGroup.startsWith("<w:u ")) {
                    wstyle += 4;
                    change = wstyle != textStyle;
                } else {
                    if (wstyle != 4) {
                        change = true;
                    }
                    wstyle = 4;
                }
                if (wrProp) {
                    wrPropStyle = 4;
                }
                if (wpProp) {
                    wpPropStyle += 4;
                }
            } else if (group.startsWith("<w:u ")
                    || group.startsWith("<w:rStyle w:val=\"Hyperlink\"")
                    || group.startsWith("<w:hlink ")) {
                if (wrPropStyle > 0 || lastGroup.equals("<w:b/>") || lastGroup.equals("<w:i/>")) {
                    wstyle += 8;
                } else {
                    if (wstyle != 8) {
                        change = true;
                    }
                    wstyle = 8;
                }
                if (wrProp) {
                    wrPropStyle = 8;
                }
                if (wpProp) {
                    wpPropStyle += 8;
                }
            } else if (group.startsWith("<w:vertAlign w:val=\"subscript\"")) {
                // Vertical alignment, strike and caps replace the sum and also block merging.
                wstyle = 16;
                format = 0;
            } else if (group.startsWith("<w:vertAlign w:val=\"superscript\"")) {
                wstyle = 18;
                format = 0;
            } else if (group.equals("<w:strike/>")) {
                wstyle = 20;
                format = 0;
            } else if (group.equals("<w:caps/>")) {
                wstyle = 22;
                format = 0;
            } else if (group.equals("<w:smallCaps/>")) {
                wstyle = 24;
                format = 0;
            } else if (group.startsWith("<w:color")
                    || group.startsWith("<w:highlight")
                    || group.startsWith("<w:shd")) {
                // In OCR mode colour, font and size are not tracked at all, so they neither start
                // a tag nor are remembered.
                if (!isOCR) {
                    if (colorGroup == null || !group.equals(colorGroup)) {
                        change = true;
                    }
                    colorGroup = group;
                    colorChange = true;
                }
            } else if (group.startsWith("<w:rFonts")) {
                if (!isOCR) {
                    if (fontGroup == null || !group.equals(fontGroup)) {
                        change = true;
                    }
                    fontGroup = group;
                    fontChange = true;
                }
            } else if (group.startsWith("<w:szCs ") || group.startsWith("<w:sz ")) {
                if (!isOCR) {
                    // Only the attribute part is compared, so w:sz and w:szCs with the same value
                    // count as no change.
                    String val = group.substring(group.indexOf(' ') + 1);
                    if (sizeGroup == null || !val.equals(sizeGroup)) {
                        change = true;
                    }
                    sizeGroup = val;
                    sizeChange = true;
                }
            } else if (group.startsWith("<w:txbxContent>") || group.startsWith("<w:sym ")) {
                // A text box or symbol always starts a new tag.
                change = true;
            }

            // Adjacent matches with no text between them only extend the pending markup.
            if (to == from) {
                inline.append(group);
                fgr.append(group);
                to = matcher.end();
                lastGroup = group;
                continue;
            }

            String match = xhtml.substring(to, from);

            // Text of a hidden or tw4winExternal run or paragraph stays markup, so it lands in the
            // skeleton and never in content.
            if (pexternal || rexternal) {
                inline.append(match);
                inline.append(group);
                fgr.append(match);
                fgr.append(group);
                to = matcher.end();
                continue;
            }

            // aftbreak is the markup since the last text, read before the current group is added.
            String aftbreak = fgr.toString();

            // A style whose formatting tags no longer appear since the last text has ended.
            if (wstyle > 0
                    && fgr.indexOf("<w:b/>") == -1
                    && fgr.indexOf("<w:i/>") == -1
                    && fgr.indexOf("<w:u ") == -1
                    && fgr.indexOf("<w:hlink ") == -1
                    && fgr.indexOf("<w:rStyle w:val=\"Hyperlink\"") == -1
                    && fgr.indexOf("<w:vertAlign") == -1
                    && fgr.indexOf("<w:strike/>") == -1
                    && fgr.indexOf("<w:caps/>") == -1
                    && fgr.indexOf("<w:smallCaps/>") == -1) {
                wstyle = 0;
                change = true;
            }

            // Text of a run that directly follows another run with unchanged formatting is merged
            // into the previous text. Its markup stays in inline, so the skeleton still holds the
            // (now empty) run.
            if (!wrstyle && !isUncleaned && !change && format == -1
                    && match.length() > 0 && content.length() > 0
                    && (aftbreak.startsWith("</w:t></w:r><w:r")
                    || aftbreak.startsWith("</w:t></w:r><w:proofErr"))) {
                match = XMLHelper.resolveEntitiesXML(match);
                coll.append(match);
                // fgr is cleared so the next check sees only the markup after the merged text.
                fgr.setLength(0);
                inline.append(group);
                fgr.append(group);
                to = matcher.end();
                change = false;
                lastGroup = group;
                continue;
            }

            // A run style or vertAlign whose run has not closed yet blocks merging.
            int i = aftbreak.indexOf("<w:rStyle ");
            if (i == -1) {
                i = aftbreak.indexOf("<w:vertAlign");
            }
            if (i != -1) {
                if (aftbreak.indexOf("</w:r>", i) == -1) {
                    wrstyle = true;
                } else {
                    // The run that held the style has closed, so its style ends.
                    wrstyle = false;
                    wstyle = 0;
                }
            } else {
                wrstyle = false;
            }

            if (match.trim().length() > 0) {
                hasContent = true;
                // The text follows a preserve-space w:t while the previous tag's markup ended in a
                // bare <w:t>: the attribute is added there too.
                if (docSpace && tags != null) {
                    String inl = (String) skeleton.get(tags);
                    if (inl != null && inl.endsWith("<w:t>")) {
                        StringBuffer sb = new StringBuffer(inl);
                        // The attribute goes before the final '>': <w:t> becomes <w:t
                        // xml:space="preserve">.
                        sb.insert(sb.length() - 1, " xml:space=\"preserve\"");
                        skeleton.put(tags, sb.toString());
                    }
                }
                match = XMLHelper.resolveEntitiesXML(match);
                StringBuilder typebuilder = new StringBuilder();
                String equivtext = null;
                // x-page marks the first tag of a later part and takes the place of a break type.
                if (isPage) {
                    typebuilder.append("page");
                    isPage = false;
                } else if (AppPreferences.segmentTags || isBreak(inline)) {
                    typebuilder.append("break");
                    equivtext = " ";
                }
                // A style of the paragraph properties wins over the run style.
                int style = (wpPropStyle > 0) ? wpPropStyle : wstyle;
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
                tags = tagbuilder.toString();
                // Same change for the markup of the new tag when it ends in a bare <w:t>.
                if (docSpace && inline.toString().endsWith("<w:t>")) {
                    inline.insert(inline.length() - 1, " xml:space=\"preserve\"");
                }
                skeleton.put(tags, inline.toString());
                styles.put(tags, wstyle);
                textStyle = wstyle;
                inline.setLength(0);
                fgr.setLength(0);
                // Merged text is written before the new tag, so it follows the previous tag's
                // text.
                if (coll.length() > 0) {
                    content.append(coll.toString());
                    coll.setLength(0);
                }
                content.append(tags);
                // A pending space-only run goes between the tag and its text.
                if (standaloneSpace != null) {
                    content.append(standaloneSpace);
                }
                content.append(match);
                // The group after the text opens the markup of the next tag.
                inline.append(group);
                fgr.append(group);
                ++index;
                change = false;
                format = -1;
                docSpace = false;
                standaloneSpace = null;
            } else {
                // A run holding only spaces is put in front of the next text.
                if (match.length() > 0 && (content.length() > 0 || docSpace)) {
                    standaloneSpace = match;
                }
                inline.append(group);
                fgr.append(group);
            }
            to = matcher.end();
            lastGroup = group;
        }

        if (!hasContent) {
            return "";
        }
        if (coll.length() > 0) {
            content.append(coll.toString());
            coll.setLength(0);
        }
        // Markup after the last text gets a closing break tag so the skeleton keeps the tail of
        // the part.
        if (to < xhtml.length()) {
            inline.append(xhtml.substring(to));
        }
        if (inline.length() > 0) {
            String aTagString = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(aTagString, inline.toString());
            styles.put(aTagString, wstyle);
            content.append(aTagString);
        }
        // The next call continues numbering from here; loadParts calls this once per part in
        // reading order.
        tagIndex = index;
        return content.toString();
    }

    /**
     * A tag is a break when its markup holds a tab, a paragraph or line end, or opens a text box.
     */
    boolean isBreak(StringBuffer group) {
        return group.indexOf("<w:tab") != -1 || group.indexOf("</w:p>") != -1 || group.indexOf("<w:br/>") != -1
                || group.indexOf("<w:txbxContent>") != -1 || group.indexOf("</a:p>") != -1;
    }
}
