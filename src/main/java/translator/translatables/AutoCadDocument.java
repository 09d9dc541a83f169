/*
 * Turns a text file made of group-code lines and their value lines into a translatable document,
 * and writes translations back into the same structure. getContent takes each code 1 and code 3
 * value from the blocks matched by the format's regex and swaps the text around them for numbered
 * <x/> tags; a skeleton map keeps that text under each tag. insertContent walks the tags of the
 * edited document and splices the values back between the stored text. filteredLayers, chosen in
 * filterLayers or passed to loadFile, limits extraction to blocks on the chosen layers. code3Tags
 * tells insertContent which values came from code 3 lines, and saving writes a temporary file that
 * is then renamed onto the target.
 */
package translator.translatables;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FileFilters;
import translator.FormatChooser;
import translator.MainClass;
import translator.Project;
import translator.Translatable;
import translator.text.ParagraphStyledDocument;
import translator.ui.GridPanel;

/**
 * An instance carries state from loading to saving: getContent fills the inherited skeletons list
 * and code3Tags, and insertContent reads them back, so saving relies on the instance that loaded
 * the file.
 */
public class AutoCadDocument extends TextDocument implements Translatable {

    /**
     * Comma-separated layer names; null or empty turns layer filtering off in getContent. Set by
     * the OK button in filterLayers or by the filter:Layers entry given to loadFile.
     */
    private String filteredLayers;
    // Tags whose value was read from a code 3 line, so it is written back as code 3.
    private Set code3Tags = new HashSet();

    public String getFilteredLayers() {
        return filteredLayers;
    }

    /**
     * Collects layer names from the file and lets the user tick some in a modal dialog; the call
     * blocks until the dialog closes. Only OK changes filteredLayers, so Cancel or closing the
     * window keeps the previous value, and a file with no matching layer block shows no dialog at
     * all.
     */
    public void filterLayers(File file) {
        // Lazily matches from a LAYER line to the first following code 0 line, so each match
        // covers one LAYER block; DOTALL lets it run across the CRLF line ends.
        String regEx = "\r\nLAYER\r\n.+?\r\n  0\r\n";
        String outString = loadTextFile(file, "UTF-8");
        Pattern pattern = Pattern.compile(regEx, Pattern.DOTALL);

        // Without DOTALL the dot stops at a line end, so this matches a run of one or more
        // adjacent code 2 line pairs; only the first such run in each block is used.
        String itemRegEx = "(\r\n  2\r\n.+)+";
        Pattern innerPattern = Pattern.compile(itemRegEx, Pattern.CASE_INSENSITIVE);

        ArrayList list = new ArrayList();
        Matcher matcher = pattern.matcher(outString);
        while (matcher.find()) {
            String group = matcher.group();
            Matcher innerMatcher = innerPattern.matcher(group);
            if (innerMatcher.find()) {
                String subgroup = innerMatcher.group();
                // Removing the code 2 markers leaves the value; if a block had several adjacent
                // code 2 pairs, their values run together into one name, e.g. A and B give "AB".
                subgroup = subgroup.replaceAll("\r\n  2\r\n", "");
                // Names are not de-duplicated, so a name found in two blocks gets two checkboxes.
                list.add(subgroup);
            }
        }

        // show the dialog with checkboxes

        if (!list.isEmpty()) {
            final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("FILTER LAYERS"));
            dialog.setLayout(new BorderLayout(2, 2));
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setModal(true);
            dialog.setResizable(false);

            final GridPanel panel = new GridPanel();
            panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
            // One column with any number of rows, so each layer name gets its own row.
            panel.setLayout(new GridLayout(0, 1, 0, 2));

            JScrollPane scroll = new JScrollPane(panel);
            scroll.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
            scroll.getVerticalScrollBar().setUnitIncrement(10);
            scroll.setOpaque(false);
            scroll.getViewport().setOpaque(false);
            // Over 20 names the list is held to 500x500 pixels and scrolls; with fewer, pack sizes
            // the dialog to fit every checkbox.
            if (list.size() > 20) {scroll.setPreferredSize(new Dimension(500, 500));}

            dialog.add(scroll, BorderLayout.CENTER);

            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                String name = iterator.next().toString();
                JCheckBox cb = new JCheckBox(name);
                panel.add(cb);
            }

            JButton buttonOK = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
            JButton buttonCancel = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
            JPanel buttonsPanel = new JPanel();
            buttonsPanel.add(buttonOK);
            buttonsPanel.add(buttonCancel);
            dialog.add(buttonsPanel, BorderLayout.SOUTH);

            buttonOK.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Walks the checkboxes in panel order, which is the order the names were
                    // found, and joins the ticked ones with commas, e.g. Walls and Doors give
                    // "Walls,Doors"; ticking none stores an empty string, which getContent treats
                    // as no filter.
                    StringBuilder sb = new StringBuilder();
                    int count = panel.getComponentCount();
                    for (int i = 0; i < count; i++) {
                        // The cast holds because only checkboxes were added to this panel.
                        JCheckBox cb = (JCheckBox) panel.getComponent(i);
                        if (cb.isSelected()) {
                            if (sb.length() > 0) sb.append(',');
                            sb.append(cb.getText());
                        }
                    }
                    filteredLayers = sb.toString();
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
            buttonCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });

            // center dialog relative to the main window
            Dimension dlgSize = dialog.getPreferredSize();
            Dimension frmSize = MainClass.getMainView().getSize();
            Point loc = MainClass.getMainView().getLocation();
            // Centers on the main window using the preferred size read before pack; pack then
            // sizes the dialog, and setVisible blocks here because the dialog is modal.
            dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    /**
     * Loads the file into the document without opening an editor tab.
     * @param file origin file
     * @param format
     * @param encoding
     * @param filters
     */
    public void loadFile(File file, String format, String encoding, Map filters) {
        // An empty regex from FormatChooser means no extraction: the whole file becomes one
        // editable story with no skeleton.
        String regExp = FormatChooser.getFormatRegEx(format);
        List stories = new ArrayList<String>();
        edit = true;

        String outString = loadTextFile(file, "UTF-8");

        // A filter:Layers entry replaces filteredLayers before getContent runs, since getContent
        // reads the field; without one the earlier value stays.
        if (filters != null) {
            Object oi = filters.get("filter:Layers");
            if (oi != null) {
                filteredLayers = oi.toString();
            }
        }

        LinkedHashMap skeleton = null;
        if (regExp.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, regExp);
        }

        stories.add(outString);

        // make document not editable
        if (skeleton != null && skeleton.size() > 0) {
            skeletons.add(skeleton);
            edit = false;
        }

        // The gap buffer is sized to the extracted text, tags included.
        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);


        // insertStringTags receives the extracted text with its <x/> tags still in it.
        Iterator it = stories.iterator();
        while (it.hasNext()) {
            String story = (String) it.next();
            insertStringTags(doc, story);
        }

        doc.setContents();
        setDocumentProperties(doc);
    }

    /**
     * Same extraction as loadFile, but it also registers the path with the resource loader and
     * shows the document in an editor tab; no filter map is read here, so filtering uses whatever
     * filteredLayers already holds, e.g. from filterLayers.
     */
    public void openFile(File file, String format, String encoding, Map filters) {
        String regExp = FormatChooser.getFormatRegEx(format);
        List stories = new ArrayList<String>();
        edit = true;

        String outString = loadTextFile(file, "UTF-8");

        LinkedHashMap skeleton = null;
        if (regExp.length() > 0) {
            skeleton = new LinkedHashMap();
            outString = getContent(outString, skeleton, regExp);
        }

        stories.add(outString);

        // make document not editable
        if (skeleton != null && skeleton.size() > 0) {
            skeletons.add(skeleton);
            edit = false;
        }

        GapContent gap = new GapContent(outString.length());
        doc = new ParagraphStyledDocument(gap, new StyleContext());

        String path = file.getPath();
        String name = file.getName();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);

        List docs = topui.getResourceLoader().getDocumentLoaderList();
        // The loader list gets no repeat entry for a path it already holds.
        if (!docs.contains(path)) {
            docs.add(path);
        }
        // The tab is opened on the still-empty document, and the text is inserted after.
        openEditorTab(doc);

        Iterator it = stories.iterator();
        while (it.hasNext()) {
            String story = (String) it.next();
            insertStringTags(doc, story);
        }

        doc.setContents();
        setDocumentProperties(doc);

        JTextPane pane = getTextPane();
        if (pane != null) pane.setCaretPosition(0);
    }

    /**
     * Splits the text into <x/> tags and translatable values. Within each block matched by format,
     * each code 1 or code 3 value gets a tag whose skeleton entry holds all source text since the
     * end of the previous value, up to but not including the CRLF, code and CRLF before this
     * value; insertContent writes that code line back. Text after the last value goes to one final
     * tag without an entity attribute.
     */
    @Override
    String getContent(String xhtml, LinkedHashMap skeleton, String format) {
        isXML = false;
        // Without DOTALL the value part stops at its line end, so each find is one code 1 or code
        // 3 line pair with a single-line value.
        String innerRegEx = "(\r\n  [13]\r\n.+)";

        // MULTILINE and DOTALL are distinct bit flags, so adding them equals OR-ing them.
        Pattern pattern = Pattern.compile(format, Pattern.MULTILINE + Pattern.DOTALL);
        Pattern innerPattern = Pattern.compile(innerRegEx, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(xhtml);
        StringBuilder content = new StringBuilder();
        // to is the end of the last value taken, where the next skeleton entry's text starts;
        // index numbers the tags from 1 in output order.
        int to = 0;
        int index = 1;

        String[] layers;
        // An empty filter string counts as no filter, so every block is taken.
        if (filteredLayers != null && filteredLayers.length() > 0) {
            layers = filteredLayers.split(",");
        } else {
            layers = null;
        }

        while (matcher.find()) {
            int from = matcher.start();
            String group = matcher.group();

            // A block on none of the chosen layers is skipped without moving to, so its text ends
            // up inside the next tag's skeleton entry and is written back unchanged.
            if (layers != null) {
                boolean inFilteredLayer = false;
                for (int i = 0; i < layers.length; i++) {
                    // A layer matches only the whole value of the entity's layer line (group
                    // code 8), so "Wall" does not match a layer named "Walls".
                    String layer = "\r\n  8\r\n" + layers[i].trim() + "\r\n";
                    if (group.indexOf(layer) != -1) {
                        inFilteredLayer = true;
                    }
                }
                if (!inFilteredLayer) {
                    continue;
                }
            }

            Matcher gmatcher = innerPattern.matcher(group);
            while (gmatcher.find()) {
                String subgroup = gmatcher.group();
                // start is relative to the block, so from + start is the absolute offset of this
                // code line.
                int start = gmatcher.start();
                String match = subgroup.replaceAll("\r\n  [13]\r\n", "");

                // Decode \U+XXXX escapes
                match = hexToUnicode(match);
                String inline = xhtml.substring(to, from + start);

                String tags;
                // A block that begins with AcDbM gets an mtext tag, which makes insertContent
                // split its long values into 250-character code 3 pieces.
                if (group.startsWith("AcDbM")) {
                    tags = "<x id=\"" + index + "\" ctype=\"x-break\" text:entity=\"mtext\"/>";
                } else {
                    tags = "<x id=\"" + index + "\" ctype=\"x-break\" text:entity=\"text\"/>";
                }
                // Only tags of values that followed a code 3 line are recorded, so insertContent
                // writes those back after a code 3 line rather than a code 1 line.
                if (subgroup.startsWith("\r\n  3\r\n"))
                    code3Tags.add(tags);
                skeleton.put(tags, inline.toString());
                content.append(tags);
                content.append(match);
                // The next skeleton text starts right after this value, so two adjacent code 3
                // lines get an empty skeleton entry between them.
                to = from + gmatcher.end();
                index++;
            }
        }
        // The rest after the last value becomes one final tag; if no value was taken at all, the
        // whole input sits in this tag, giving a one-entry skeleton, and nothing is added when to
        // already equals the length.
        if (to < xhtml.length()) {
            String inline = xhtml.substring(to);
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(tags, inline.toString());
            content.append(tags);
        }
        return content.toString();
    }

    /**
     * Reverse of hexToUnicode: chars above 255 become \U+ with hex padded to four digits, CR and
     * LF become \U+000D and \U+000A, and every other char is copied. E.g. 0x416 gives hex "416"
     * and output "\U+0416"; toHexString gives lowercase digits, which parseInt in hexToUnicode
     * accepts.
     */
    public static String toHexUnicode(String unicode) {
        String output = "";
        char[] charArray = unicode.toCharArray();
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            if (c > 255) {
                String hex = Integer.toHexString(c);
                if (hex.length() == 2) {
                    output += "\\U+00" + hex;
                } else if (hex.length() == 3) {
                    output += "\\U+0" + hex;
                } else {
                    output += "\\U+" + hex;
                }
            } else if (c == '\n') {
                output += "\\U+000A";
            } else if (c == '\r') {
                output += "\\U+000D";
            } else {
                output += c;
            }
        }
        return output;
    }

    /**
     * Replaces each \U+ and the four hex digits after it with that char, copying the text in
     * between. E.g. "A\U+00E9B": i is 1, tail is "A", code is "00E9", ind jumps 7 to "B", and the
     * result is "AéB". Each \U+ must be followed by four chars that parse as hex.
     */
    public static String hexToUnicode(String text) {
        StringBuffer sb = new StringBuffer();
        int ind = 0;
        int i = -1;
        String tail = null;
        String head = null;
        String code = null;

        while ((i = text.indexOf("\\U+", ind)) != -1) {
            tail = text.substring(ind, i);
            head = text.substring(i);
            int k = 7;

            code = head.substring(3, 7);

            char c = (char) Integer.parseInt(code, 16);

            sb.append(tail);
            sb.append(c);

            ind = i + k;
        }
        // sb holds something only after at least one escape was decoded; then the text after the
        // last escape is added, otherwise the input is returned as given.
        if (ind != -1 && sb.length() > 0) {
            sb.append(text.substring(ind));
            return sb.toString();
        }
        return text;
    }

    /**
     * Rebuilds the file text from the edited document and the first skeleton. At each tag its
     * stored source text is written, while the value after a tag is written when the next tag, or
     * the end, is reached, behind a code 1 or code 3 line chosen by flags the earlier tag set. At
     * least one skeleton must exist, since index 0 is read directly; only slot 0 of the array is
     * filled.
     */
    @Override
    String[] insertContent(Document doc) throws BadLocationException {
        int skelindex = 0;
        String[] contents = new String[skeletons.size()];
        LinkedHashMap skeleton = (LinkedHashMap) skeletons.get(skelindex);
        StringBuffer all = new StringBuffer();
        String content = doc.getText(0, doc.getLength());
        // Matches each <x id=...> tag, whatever its other attributes, up to its first >.
        String tsegFormat = "(<x id=[^>]*>+?)";
        Pattern ttags = Pattern.compile(tsegFormat);
        Matcher tagMatcher = ttags.matcher(content);

        int st = 0;
        // mtext and code3 describe the tag before the current one, since the text being written
        // belongs to that earlier tag.
        boolean mtext = false;
        // Tells whether the text now being written came from a code 3 line.
        boolean code3 = false;

        while (tagMatcher.find()) {
            int tagStart = tagMatcher.start();
            int tagEnd = tagMatcher.end();
            String group = tagMatcher.group();

            String cont = content.substring(st, tagStart);
            if (cont.length() > 0) {
                
                // MTEXT is written in chunks of 250 characters
                if (mtext) {
                    // E.g. 600 chars after an mtext tag: two 250-character pieces go out as code 3
                    // lines, and the last 100 chars go out below under code 3 or code 1, as code3
                    // decides.
                    while (cont.length() > 250) {
                        String part = cont.substring(0, 250);
                        all.append("\r\n  3\r\n");
                        all.append(part);
                        cont = cont.substring(250);
                    }
                }
                if (cont.length() > 0) {
                    // The remainder, or a whole non-mtext value, gets one code line; an empty
                    // value writes no code line at all.
                    all.append(code3 ? "\r\n  3\r\n" : "\r\n  1\r\n");
                    all.append(cont);
                }
            }
            if (group.indexOf("mtext") != -1) {
                mtext = true;
            } else {
                mtext = false;
            }
            code3 = code3Tags.contains(group);
            // A tag missing from the skeleton adds no source text.
            String inline = (String) skeleton.get(group);
            if (inline != null) {
                all.append(inline);
            }
            st = tagEnd;
        }

        int le = content.length();
        // Text after the last tag is copied verbatim with no code line.
        if (st < le) {
            String cont = content.substring(st, le);
            all.append(cont);
        }
        // If nothing was assembled, contents[0] stays null.
        if (all.length() > 0) {
            contents[skelindex] = all.toString();
            all.setLength(0);
        }
        return contents;
    }

    /**
     * Writes only a modified document (state true) whose save property is true; a null path
     * switches to Save As, and an empty path returns false.
     */
    private boolean saveFile() {
        Document doc = null;
        doc = getDocument();
        Boolean state = ((Boolean) doc.getProperty("state"));
        if (!state) {
            return false;
        }

        String path = ((String) doc.getProperty("path"));
        if (path == null) { // Save As
            return saveAsFile();
        }
        if (path.length() == 0) {
            return false;
        }
        Boolean save = (Boolean) doc.getProperty("save");
        if (save != null && save.booleanValue()) {
            File file = new File(path);
            return saveAutoCadFile(file, doc);
        }
        return false;
    }

    /**
     * Writes doc to file through a temporary file: the rebuilt text is stored as UTF-8, the
     * existing target deleted and the temp file renamed onto it; on success state is set to false,
     * so the document counts as unmodified. Each failure shows a message and returns false. The
     * skeleton used is this instance's, even when doc is a preview document.
     */
    private boolean saveAutoCadFile(File file, Document doc) {
        try {

            String[] texts = null;
            String text = "";
            // Without a skeleton the document text already is the file content and is written as
            // is.
            if (skeletons.size() > 0) {
                texts = insertContent(doc);
                if (texts == null) {
                    JOptionPane.showMessageDialog(topui,
                            "The original source language document has been modified. Export may fail or be incomplete.");
                    return false;
                }
                for (int i = 0; i < texts.length; i++) {
                    String string = texts[i];
                    text = text + string;
                }
            } else {
                text = doc.getText(0, doc.getLength());
            }

            // Creating the temp file in the target's directory keeps the final rename within one
            // directory; its name is Exp, a generated part and then the target's name.
            File tempFile = File.createTempFile("Exp", file.getName(), file.getParentFile());

            storeFile(tempFile, text, "UTF-8");
            // storeFailed is set by storeFile; on failure the temp file is removed and the target
            // is left untouched.
            if (storeFailed) {
                tempFile.delete();
                JOptionPane.showMessageDialog(topui, "Cannot write the file " + file.getName());
                return false;
            }
            // The target is deleted first, since File.renameTo may fail onto an existing file on
            // some platforms.
            if (file.exists()) {
                file.delete();
            }
            if (tempFile.renameTo(file)) {
                Boolean state = false;
                doc.putProperty("state", state);
                return true;
            }
            JOptionPane.showMessageDialog(topui, "CafeTran cannot rename the file to " + file.getName());
            return false;

        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.getMessage());
        } catch (BadLocationException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui,
                    "The original source language document has been modified. Export may fail or be incomplete.");
        }
        return false;
    }

    /**
     * Shows a Save dialog only when the document's save property is true, proposing the source
     * path with the target language inserted before the extension, e.g. /work/plan.abc with
     * target-lang de gives /work/plan_de.abc; with no extension the code is appended directly,
     * giving /work/plande.
     */
    private boolean saveAsFile() {
        Document doc = getDocument();
        Boolean save = ((Boolean) doc.getProperty("save"));
        if (save != null && save.booleanValue()) {
            JFileChooser jFileChooser = new JFileChooser();
            FileFilters filters = new FileFilters();
            String filterName = AppPreferences.format;
            filters.setFileFilters(FormatChooser.formatType, filterName, jFileChooser);

            // Save File dialog title

            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SAVE DOCUMENT"));
            File recentDirectory = new File(AppPreferences.fileDirectory);
            jFileChooser.setCurrentDirectory(recentDirectory);
            String fs = (String) doc.getProperty("path");
            String tlang = (String) doc.getProperty("target-lang");
            if (fs == null) {
                fs = "";
            }
            if (tlang != null) {
                int ind = fs.lastIndexOf(".");
                if (ind != -1) {
                    String ext = fs.substring(ind);
                    fs = fs.substring(0, ind) + "_" + tlang + ext;
                } else {
                    fs = fs + tlang;
                }
            }
            jFileChooser.setSelectedFile(new File(fs));
            jFileChooser.repaint();

            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {

                File newFile = jFileChooser.getSelectedFile();
                // The chosen directory becomes the starting folder of the next file dialog.
                AppPreferences.fileDirectory = newFile.getParent();

                String oldpath = (String) doc.getProperty("path");
                String path = newFile.getPath();
                doc.putProperty("path", path);
                doc.putProperty("file", newFile);
                // The loader list has the old path removed and the new one added.
                List docs = topui.getResourceLoader().getDocumentLoaderList();
                if (oldpath != null) {
                    docs.remove(oldpath);
                }
                docs.add(path);

                String oname = (String) doc.getProperty("name");
                String name = newFile.getName();

                //update tab titles
                JTabbedPane tabpane = tview.getTabbedPane();
                // The tab is found by its old title, so the name property must still hold the old
                // name here; it is updated only afterwards.
                if (oname != null) {
                    int i = tabpane.indexOfTab(oname);
                    if (i != -1) {
                        tabpane.setTitleAt(i, name);
                    }
                }
                doc.putProperty("name", name);
                return saveAutoCadFile(newFile, doc);
            }
            return false;
        }
        return false;
    }

    /**
     * Builds a preview: the text returned by pr.preview goes into a fresh PlainDocument with the
     * skeleton and zname properties copied over, and is saved either beside the source, as the
     * localized PREVIEW name plus the source extension, or at spath. If that save fails, preview2
     * is tried with the same spath.
     */
    @Override
    public void preview(Project pr, String spath) {
        Document sdoc = getDocument();
        String path = (String) sdoc.getProperty("path");

        String prev = pr.preview(sdoc);
        // No preview text, or a document without a path, means no preview.
        if (prev == null || path == null) {
            return;
        }
        PlainDocument tdoc = new PlainDocument();
        try {
            tdoc.insertString(0, prev, null);
            if (sdoc.getProperty("skeleton") != null) {
                LinkedHashMap skeleton = (LinkedHashMap) sdoc.getProperty("skeleton");
                tdoc.putProperty("skeleton", skeleton);
            }
            if (sdoc.getProperty("zname") != null) {
                String name = (String) sdoc.getProperty("zname");
                tdoc.putProperty("zname", name);
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        }

        File file = new File(path);
        String name = file.getName();
        String extention = null;
        int i;
        // The extension keeps its dot and is lower-cased, e.g. "plan.ABC" gives ".abc"; a name
        // with no dot gives an empty one.
        if ((i = name.lastIndexOf(".")) != -1) {
            extention = name.substring(i, name.length()).toLowerCase();
        } else {
            extention = "";
        }
        String parent = file.getParent();
        String prevFilePath;
        // Without spath the preview is written beside the source and then opened in the resource
        // view; with spath it is only written.
        if (spath == null) {
            prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
        } else {
            // E.g. spath /out/b with extension .abc gives /out/b.abc, while /out/b.ABC is kept as
            // is because the check ignores case.
            if (spath.toLowerCase().endsWith(extention)) {
                prevFilePath = spath;
            } else {
                prevFilePath = spath + extention;
            }
            // Aborts when the given path equals the source path, ignoring case, so the source file
            // is not overwritten this way.
            if (prevFilePath.equalsIgnoreCase(path)) {
                JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                return;
            }
        }
        File previewFile = new File(prevFilePath);

        // On success saveAutoCadFile also sets state to false, but only on the throwaway tdoc.
        boolean save = saveAutoCadFile(previewFile, tdoc);
        if (!save) {
            preview2(pr, spath);
        } else if (spath == null) {
            topui.getResourceView().viewFile(previewFile);
        }
    }

    /**
     * Same steps as preview, but with the text from pr.preview2 and no further fallback; a failed
     * save just leaves no preview.
     */
    @Override
    public void preview2(Project pr, String spath) {
        Document sdoc = getDocument();
        String path = (String) sdoc.getProperty("path");

        String prev = pr.preview2(sdoc);
        if (prev == null || path == null) {
            return;
        }
        PlainDocument tdoc = new PlainDocument();
        try {
            tdoc.insertString(0, prev, null);
            if (sdoc.getProperty("skeleton") != null) {
                LinkedHashMap skeleton = (LinkedHashMap) sdoc.getProperty("skeleton");
                tdoc.putProperty("skeleton", skeleton);
            }
            if (sdoc.getProperty("zname") != null) {
                String name = (String) sdoc.getProperty("zname");
                tdoc.putProperty("zname", name);
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        }

        File file = new File(path);
        String name = file.getName();
        String extention = null;
        int i;
        if ((i = name.lastIndexOf(".")) != -1) {
            extention = name.substring(i, name.length()).toLowerCase();
        } else {
            extention = "";
        }
        String parent = file.getParent();
        String prevFilePath;
        if (spath == null) {
            prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
        } else {
            if (spath.toLowerCase().endsWith(extention)) {
                prevFilePath = spath;
            } else {
                prevFilePath = spath + extention;
            }
            if (prevFilePath.equalsIgnoreCase(path)) {
                JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                return;
            }
        }
        File previewFile = new File(prevFilePath);

        boolean save = saveAutoCadFile(previewFile, tdoc);
        if (save && spath == null) {
            topui.getResourceView().viewFile(previewFile);
        }
    }

    /**
     * Replaces the whole document text with the result of translate, tags included, then queues a
     * save; returns false without touching the document when translate yields null or empty.
     */
    @Override
    public boolean setTargetContent(Project project) {
        ParagraphStyledDocument sdoc = (ParagraphStyledDocument) getDocument();
        String translated = translate(sdoc, project);
        if (translated == null || translated.length() <= 0) {
            return false;
        }
        try {
            // If removing the old text throws, this is only logged and the translation is still
            // inserted.
            sdoc.remove(0, sdoc.getLength());
        } catch (BadLocationException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        insertStringTags(sdoc, translated);

        sdoc.setContents();

        JTextPane pane = getTextPane();
        if (pane != null) {
            cancelSegmentStyle();
            pane.setCaretPosition(0);
        }
        // saveResource only queues the save on the event thread, so true is returned before the
        // file is written.
        saveResource();
        return true;
    }

    /**
     * Returns true when closing may go on: the document is unmodified, the user answers No, or the
     * user answers Yes and the save succeeds. Cancel, closing the prompt or a failed save return
     * false.
     */
    private boolean okToAbandon() {
        Document doc = getDocument();
        Boolean state = ((Boolean) doc.getProperty("state"));
        if (state.booleanValue() == false) {
            return true;
        }
        int value;
        value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE DOCUMENT?"), "CafeTran", JOptionPane.YES_NO_CANCEL_OPTION);
        switch (value) {
            case JOptionPane.YES_OPTION:
                return saveFile();
            case JOptionPane.NO_OPTION:
                return true;
            case JOptionPane.CANCEL_OPTION:
                return false;
            default:
                return false;
        }
    }

    /**
     * Queues Save As with invokeLater and returns at once; the boolean that saveAsFile returns is
     * dropped.
     */
    @Override
    public void saveAsResource() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                saveAsFile();
            }
        });
    }

    /**
     * Same queuing for a plain save; saveFile turns into Save As when the document has no path.
     */
    @Override
    public void saveResource() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                saveFile();
            }
        });
    }

    /**
     * Stops if okToAbandon refuses; otherwise drops the path from the loader list, refreshes tview
     * from topui and removes the tab found by the name field.
     */
    @Override
    public void closeResource() {
        if (!okToAbandon()) {
            return;
        }
        Object o;
        if ((o = getDocument().getProperty("path")) != null) {
            String path = o.toString();
            List docs = topui.getResourceLoader().getDocumentLoaderList();
            docs.remove(path);
        }
        tview = topui.getTabView();
        tview.removeTab(name);
    }
}
