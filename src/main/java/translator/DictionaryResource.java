/*
 * Loads a tab-separated glossary or dictionary from a local file, from every .txt or .csv file in
 * a directory, or from an http or ftp URL, and decodes it into one text buffer. That buffer is
 * split into entry lines only when first needed, and terms added during the session collect in two
 * pending buffers that are re-split into a second line array. Searches, paging and new-entry views
 * render both arrays as HTML table rows in a read-only text pane tab, and clicking a link opens
 * the entry editor, a file, a web page or inserts a match. Swing workers copy entries into a
 * translation memory or a database term base, or import memory units as new entries. Saving either
 * appends only the pending text or rewrites the whole file, and setMainView must run first because
 * the display methods draw into the pane it creates.
 */
package translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import translator.database.DBConnection;
import translator.database.Term;
import translator.database.TermBase;
import translator.html.CTHTMLEditorKit;
import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.ui.Colors;
import translator.ui.HTMLFormat;
import translator.ui.UITools;

/**
 * An instance of this class displays dictionary search and editing results and
 * uses Swing threads for searching and saving of terms.
 */
public class DictionaryResource extends DefaultResource {

    /**
     * Main window, stored by setMainView; tabs, dialogs, the target view, the resource view and
     * the project view are all reached through it.
     */
    public MainView topui;
    /**
     * Tab container that holds this resource's scroll pane; it is only assigned when the resource
     * is not table-only, so tab operations need setMainView first.
     */
    public TabView tview;
    /**
     * Progress monitor shared by toMemory, toDatabase and updateProgress; each export creates a
     * new one and replaces the previous reference.
     */
    private ProgressMonitor pm;
    /**
     * Display pane built by createDictionaryTab; it stays null for a table-only resource, and
     * find, showContent and the font methods all read it directly.
     */
    protected JTextPane textPane;
    protected DefaultStyledDocument doc;
    /**
     * Resource view taken from the main window when the tab is created.
     */
    public ResourceView rview;
    /**
     * KeyEntrySeparator divides columns inside a line and is set to a tab by the constructor;
     * EntrySeparator divides lines after the constructor maps its named settings to line-ending
     * characters; TargetDelimiter divides alternative terms inside one column.
     */
    protected String KeyEntrySeparator, EntrySeparator, TargetDelimiter;
    /**
     * Charset name used for both reading and writing; a name that Java does not support falls back
     * to UTF-8 in both places.
     */
    private String encoding;
    /**
     * Unique id taken from the ResourceView counter; it becomes the scroll pane's name so
     * closeResource can remove the right tab.
     */
    private String uid;
    /**
     * path is where the entries are read from and written to and can be changed by saving;
     * infoPath is the resource's info file and is cleared by Save As; name is the tab title.
     */
    private String name, path, infoPath;
    protected boolean QATermsCheck;
    /**
     * Behaviour flags copied from the ResourceInfo; readOnly is also forced on when the main path
     * turns out to be a directory, and hideFields is set when the preferences name columns to
     * hide.
     */
    protected boolean readOnly, automaticMatchingStopped, regExOnly,
            nontranslatablesOnly, caseMatch, hideFields, autoAssemblingStopped;
    /**
     * Loop guard for searchFields; find sets it and stopSearch or closeResource clear it, which
     * ends a running search after the current line.
     */
    private boolean running;
    /**
     * True while added entries have not been written; every successful saveDictionary clears it,
     * and okToAbandon asks before closing only when it is set.
     */
    protected boolean state = false;
    private Style style;
    /**
     * content holds the raw decoded text until fillFields splits it and drops it; newContent holds
     * pending entries that the next append save writes and then empties; newContentBuffer keeps
     * every entry added this session so newFields can be rebuilt from it.
     */
    private StringBuilder content, newContent, newContentBuffer;
    /**
     * fields holds the loaded lines and newFields the lines added since loading; HTML links use
     * the plain index for fields and minus (index + 1) for newFields, so newFields[0] is linked as
     * #-1.
     */
    protected String[] fields, newFields;
    /**
     * One-based column numbers read from the glossary preferences; row and header builders skip a
     * column when its position plus one is in this set.
     */
    protected HashSet fieldsToHide;
    /**
     * Worker of the latest search, replaced on every call to search.
     */
    private MySwingWorker worker;
    /**
     * File written by the latest saveDictionary call.
     */
    private File file;
    /**
     * Start of the page shown by the paging methods; -1 means nothing has been paged yet, and find
     * sets it to the matched line number minus nine so a following nextResource continues from
     * there.
     */
    private int index = -1;
    /**
     * True when there is no info path, no connection URL and the name is not "ProjectTerms"; such
     * a resource gets no tab and no text pane.
     */
    private boolean toTable = false;
    /**
     * Number of entries added since the last successful save; saveDictionary resets it to zero.
     */
    public int newEntryIndex = 0;
    /**
     * Number of displayed lines per page in the paging methods.
     */
    private int page = 100;
    /**
     * Name of the backup file made by the last overwrite-with-backup save, or null when the rename
     * failed.
     */
    protected String backupName;
    /**
     * Set when an empty file is read with encoding "UTF-8", so the next append save writes a
     * byte-order mark before the first entry.
     */
    private boolean setBOM = false;
    /**
     * Column names in file order, taken from a first line starting with '#' or built by setHeader;
     * updateDictionary writes new entries in this order and the header row is drawn from it.
     */
    private ArrayList header;
    /**
     * alterntivesPattern matches the alternatives delimiter literally; fieldsPattern is compiled
     * from the column separator when it is not empty.
     */
    protected Pattern alterntivesPattern, fieldsPattern;
    /**
     * Column positions of the source language, target language and searched column; -1 means
     * unknown, and a searchColumnIndex of -1 makes searchFields test every column.
     */
    protected int sourceColumnIndex = -1, targetColumnIndex = -1, searchColumnIndex = -1;
    protected boolean verticalDisplay = AppPreferences.verticalGlossaryDisplay;
    /**
     * Matches one column together with its closing tab, or the last column up to the end; "a\tb"
     * yields "a\t", "b" and a final empty match, which is why every caller ignores empty groups
     * and trims the rest.
     */
    protected Pattern splitPattern;
    /**
     * Splits multi-line source and target text in updateDictionary into one entry per line.
     */
    private Pattern newLinePattern;
    /**
     * Shared by all instances; while set, updateDictionary keeps multi-line source and target as
     * one entry, and the single-entry branch clears it again.
     */
    public static boolean multilingualTermAddition = false;
    /**
     * Last mouse position over the pane, used to place the hover tip 20 pixels down and right of
     * the pointer.
     */
    int mouseX, mouseY;
    /**
     * Settings record this resource was built from; the setters write changed options back into it
     * through updateResourceInfo.
     */
    protected ResourceInfo info;

    /**
     * Copies every setting from the ResourceInfo, derives the name, path and separators, and reads
     * the data at once when a path is known; splitting into lines waits until the first search or
     * page.
     */
    DictionaryResource(ResourceInfo ri) {
        QATermsCheck = AppPreferences.consistencyCheckGlossary;
        newContent = new StringBuilder();
        newContentBuffer = new StringBuilder();
        fields = null;
        newFields = null;
        fieldsToHide = null;
        info = ri;
        // Post-increment on the shared counter, so every resource built in the session gets a
        // different id.
        uid = Integer.toString(ResourceView.uniqueResourceID++);
        infoPath = ri.getInfoPath();
        path = ri.getResourcePath();
        String type = ri.getType();
        name = ri.getName();
        readOnly = ri.isReadOnly();
        caseMatch = ri.isMatchCase();
        regExOnly = ri.isRegExOnly();
        nontranslatablesOnly = ri.isNontranslatablesOnly();
        QATermsCheck = ri.isTermsCheck();
        searchColumnIndex = ri.getSearchColumn();
        String url = ri.getConnectionURL();
        // A resource with no info file and no database URL, other than "ProjectTerms", is
        // table-only and setMainView will not create a tab for it.
        if (infoPath == null && (name == null || !name.equals("ProjectTerms")) && url == null) {
            toTable = true;
        }
        // The name falls back to the info file's name without its last four characters, so
        // "dir/Legal.xml" gives "Legal"; a path with neither separator gives "Glossary".
        if (name == null && infoPath != null) {
            int i = infoPath.lastIndexOf(AppPreferences.fs);
            if (i == -1) {
                i = infoPath.lastIndexOf('/');
            }
            if (i != -1) {
                name = infoPath.substring(i + 1, infoPath.length() - 4);
            } else {
                name = "Glossary";
            }
        }
        // With no explicit path, glossaries and dictionaries use their folders under the package
        // path; any other type leaves path null and nothing is read.
        if (path == null) {
            if (type.equals("glossary")) {
                path = AppPreferences.packagePath + "resources/glossaries/";
            } else if (type.equals("dictionary")) {
                path = AppPreferences.packagePath + "resources/dictionaries/";
            }
        }
        // Named line endings map to CRLF, LF or CR; a value containing the typed two-character
        // sequence backslash-n or backslash-r has it turned into the real character, and any other
        // value is used as is and later compiled as a regular expression by makeFields.
        EntrySeparator = ri.getEntrySeparator();
        if (EntrySeparator.equals("Windows")) {
            EntrySeparator = "\r\n";
        } else if (EntrySeparator.equals("OS X/Unix") || EntrySeparator.equals("Unix") || EntrySeparator.equals("Linux")) {
            EntrySeparator = "\n";
        } else if (EntrySeparator.equals("Mac OS")) {
            EntrySeparator = "\r";
        } else if (EntrySeparator.indexOf("\\n") != -1) {
            EntrySeparator = EntrySeparator.replaceAll("\\\\n", "\n");
        } else if (EntrySeparator.indexOf("\\r") != -1) {
            EntrySeparator = EntrySeparator.replaceAll("\\\\r", "\r");
        }
        KeyEntrySeparator = "\t";
        // Columns are split by scanning rather than String.split so that empty columns still
        // produce a match and keep the column positions aligned.
        splitPattern = Pattern.compile("[^\t]*(\t|\\z)");
        TargetDelimiter = AppPreferences.alternativesSeparator;
        // LITERAL makes a delimiter such as "|" or "." match as plain text instead of as a regular
        // expression.
        alterntivesPattern = Pattern.compile(TargetDelimiter, Pattern.LITERAL);
        if (KeyEntrySeparator.length() > 0) {
            fieldsPattern = Pattern.compile(KeyEntrySeparator);
        }
        newLinePattern = Pattern.compile("\n");
        encoding = ri.getEncoding();
        // Every run of digits in the preference becomes a column number, so "2, 4" and "2;4" both
        // give the set {2, 4}; any other character only separates numbers.
        fieldsToHide = new HashSet(4);
        if (AppPreferences.fieldsToHideGlossary.length() > 0) {
            Pattern pt = Pattern.compile("\\d+");
            Matcher m = pt.matcher(AppPreferences.fieldsToHideGlossary);
            while (m.find()) {
                String gr = m.group();
                if (gr.length() > 0) {
                    int i = Integer.parseInt(gr);
                    fieldsToHide.add(i);
                }
            }
        }
        if (fieldsToHide.size() > 0) {
            hideFields = true;
        }
        // main is true here, so a directory path makes the resource read-only while its files are
        // joined.
        if (path != null) {
            readStream(path, true);
        }
    }
    
    @Override
    public void setMainView(MainView topui){
        // The main window must be stored before createDictionaryTab, which reads the tab view,
        // colors and background helpers from it.
        this.topui = topui;
        if (!toTable) {
            tview = topui.getTabView();
            rview =topui.getResourceView();
            createDictionaryTab();
        }
    }

    public JTextPane getGlossaryPane() {
        return textPane;
    }
    /*
     * Creates the main display window of the dictionary
     */

    private void createDictionaryTab() {
        // The HTML kit is installed before any content is set, so showContent's switch to
        // "text/html" uses CTHTMLEditorKit.
        textPane = new JTextPane();
        textPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        textPane.putClientProperty("type", "memory");
        Graphics g = textPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
        textPane.setEditable(false);
        Color background = null;
        // Preference colors are applied only when a background color or background image is set;
        // with a grid or an image the selection color gets alpha 127 of 255 so the background
        // stays visible under selected text.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            textPane.setCaretColor(foreground);
            textPane.setBackground(background);
            textPane.setForeground(foreground);
            textPane.setSelectionColor(selection);
            textPane.setSelectedTextColor(foreground);
        }
        textPane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        textPane.addHyperlinkListener(new GlossaryHyperactive(this));
        textPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        // On mouse release without the shortcut key, a selection shorter than 300 characters is
        // handed to the target view; a single click with smart selection, in a language that
        // separates words, first widens the selection to whole words, so "ransla" inside
        // "translation" becomes "translation".
        textPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent evt) {
                boolean ctrl = UITools.isShortcutDown(evt);
                if (!ctrl) {
                    String sel = textPane.getSelectedText();
                    if (sel != null && sel.length() < 300) {
                        int cc = evt.getClickCount();
                        if (cc < 2) {
                            if(AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage){
                                try {
                                    int spos = Utilities.getWordStart(textPane, textPane.getSelectionStart());
                                    // The word end is taken from the last selected character
                                    // rather than the selection end, so a selection ending just
                                    // before a space does not spread into the next word.
                                    int epos = Utilities.getWordEnd(textPane, textPane.getSelectionEnd()-1);
                                    textPane.setSelectionStart(spos);
                                    textPane.setSelectionEnd(epos);
                                    sel = textPane.getSelectedText();
                                } catch (BadLocationException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        TargetView pview = topui.getTargetView();
                        pview.grabSelection(sel);  
                    }
                }

            }
        });
        // Only the position is recorded here; the delayed hover tip in GlossaryHyperactive reads
        // it when it shows.
        textPane.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt) {
                mouseX = evt.getX();
                mouseY = evt.getY();
            }
        });
        JScrollPane jScrollPane = new JScrollPane(textPane);
        if (background != null) {
            jScrollPane.setBackground(background);
        }
        // The scroll pane and its borders are transparent and borderless so the pane's own
        // background or the grid is what shows.
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        jScrollPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // With the background grid, the viewport and pane become fully transparent (alpha 0) so
        // the grid painted behind them shows through.
        if (AppPreferences.backGrid) {
            jScrollPane.getViewport().setOpaque(false);
            textPane.setOpaque(false);
            textPane.setBackground(new Color(0, 0, 0, 0));
        }
        // With alpha -1 and an existing background image file, the standard viewport is replaced
        // by a ScrollPaneWatermark holding the same pane; getParent works here because
        // constructing the JScrollPane already placed the pane in its viewport.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                JViewport vp = (JViewport) textPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(textPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The uid name lets TabView find this exact scroll pane when closeResource removes the
        // tab, even if two tabs share a title.
        jScrollPane.setName(uid);
        tview.addTab(this, name, jScrollPane);
    }

    /**
     * Creates a new styled document
     */
    private DefaultStyledDocument createNewStyledDoc() {
        StyleContext styles = new StyleContext();
        DefaultStyledDocument doc = new DefaultStyledDocument(styles);
        style = styles.addStyle("dicPane", null);
        Style underlineStyle = styles.addStyle("underline", null);
        StyleConstants.setUnderline(underlineStyle, true);
        Color selection = new Color(AppPreferences.selection);
        StyleConstants.setBackground(style, selection);
        StyleConstants.setForeground(style, new Color(AppPreferences.foreground));
        return doc;
    }

    /**
     * Joins a text file to a currently open dictionary.
     */
    public void joinResource(String path) {
        if (path != null) {
            readStream(path, false);
            if (content.length() > 0) {
                // Appending with append true needs no backup and leaves the existing text in
                // place; saveDictionary empties content after writing it.
                saveDictionary(content, true, false);
                reload();
            }
        }
    }

    /**
     * Drops every pending entry and the derived line array without writing anything.
     */
    protected void clearNewContent() {
        newContent.setLength(0);
        newContentBuffer.setLength(0);
        newFields = null;
    }

    /**
     * Re-reads the source and clears fields so the next display re-splits it, and resets index so
     * paging starts on the first page; newFields is left untouched.
     */
    protected void reload() {
        if (path != null) {
            readStream(path, true);
            fields = null;
            index = -1;
        }
    }

    /**
     * Replaces content with the decoded text of fpath; main marks the resource's own source, which
     * turns a directory into a read-only resource, while joined files use false.
     */
    protected void readStream(String fpath, boolean main) {
        try {
            content = new StringBuilder();
            // URLs are read line by line and each line is followed by "\n", so CRLF or CR endings
            // from the server all become LF, which makeFields splits the same way.
            if (fpath.startsWith("http") || fpath.startsWith("ftp:")) {
                URI uri = new URI(fpath);
                URL url = uri.toURL();
                InputStream is = url.openStream();
                BufferedReader r = new BufferedReader(new InputStreamReader(is, encoding));
                String eline;
                int len = 0;
                while ((eline = r.readLine()) != null) {
                    content.append(eline);
                    content.append("\n");
                    len += eline.length();
                }
                if (content.length() > 0) {
                    is.close();
                }
            } else {
                boolean urip = false;
                File file = null;
                // A "file:" path is converted through a URI so escaped characters are decoded; any
                // other string is used as a plain file path.
                if (!fpath.startsWith("file:")) {
                    file = new File(fpath);
                } else {
                    URI uri = new URI(fpath);
                    file = new File(uri);
                    urip = true;
                }
                // A missing file is created empty so a new glossary can be opened and later saved;
                // if that fails, the exception reaches the catch below and content stays empty.
                if (!file.isDirectory() && !file.exists()) {
                    file.createNewFile();
                }
                File[] files;
                boolean isDir = false;
                // A directory is treated as a set of files to join; in a directory only visible
                // .txt and .csv files are read, matched case-insensitively because the name is
                // lowercased.
                if (file.isDirectory()) {
                    files = file.listFiles();
                    isDir = true;
                    if (main) {
                        readOnly = true;
                    }
                } else {
                    files = new File[1];
                    files[0] = file;
                }
                for (int i = 0; i < files.length; i++) {
                    File file1 = files[i];
                    String n = file1.getName().toLowerCase();
                    if (!file1.isHidden() && !file1.isDirectory() && (!isDir || n.endsWith(".txt") || n.endsWith(".csv"))) {
                        FileInputStream fis = new FileInputStream(file1);
                        FileChannel fc = fis.getChannel();
                        // Each file is read whole into one buffer of its size and decoded in a
                        // single call.
                        int sz = (int) fc.size();
                        ByteBuffer bb = ByteBuffer.allocateDirect(sz);
                        fc.read(bb);
                        // Calling flip through the Buffer type binds to Buffer.flip(), whose
                        // signature is the same on older and newer runtimes.
                        Buffer buffer = bb;
                        buffer.flip();
                        Charset charset;
                        if (Charset.isSupported(encoding)) {
                            charset = Charset.forName(encoding);
                        } else {
                            charset = Charset.forName("UTF-8");
                        }
                        CharsetDecoder decoder = charset.newDecoder();
                        // REPLACE turns undecodable bytes into replacement characters instead of
                        // throwing, so a file with a few bad bytes still loads.
                        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                        decoder.onMalformedInput(CodingErrorAction.REPLACE);
                        CharBuffer cb = decoder.decode(bb);
                        // Records where this file's text starts in content, so a byte-order mark
                        // of any joined file can be found and removed at that spot.
                        int BOM = content.length();
                        char bom;
                        content.append(cb);
                        fc.close();
                        fis.close();
                        if (isDir) { //remove the BOM of each joined file
                            if (content.length() > BOM) {
                                bom = content.charAt(BOM);
                                if (bom == '\uFEFF') {//NOI18N
                                    content.deleteCharAt(BOM);
                                }
                            }
                        }
                    }
                }
            }
            // A byte-order mark at the very start is removed so it does not become part of the
            // first term; an empty result with encoding exactly "UTF-8" instead marks that the
            // next append save must write one.
            if (content.length() > 0) {
                char bom = content.charAt(0); //remove BOM marker if found
                if (bom == '\uFEFF') {//NOI18N
                    content.deleteCharAt(0);
                }
            } else if (encoding.equals("UTF-8")) { //set BOM in an empty UTF-8 file
                setBOM = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE") + " " + fpath);
        }
    }

    /**
     * Splits content into lines and discards it, so fillFields works once per readStream; if the
     * first line starts with '#', its names become the header and set the column indexes.
     */
    protected void fillFields() {
        fields = makeFields(content, EntrySeparator);
        content = null;
        if (fields != null && fields.length > 0) {
            String line = fields[0];
            // Example: "#en-US\t#de-DE\t#Note" with file languages en-US and de-DE gives header
            // [en-US, de-DE, Note], source 0, target 1, and search column 0 unless one was
            // configured.
            if (line.startsWith("#")) {
                int pair = 0;
                header = new ArrayList(4);
                Pattern pt = Pattern.compile("[^#]+");
                Matcher m = pt.matcher(line);
                int hindex = 0;
                while (m.find()) {
                    String g = m.group().trim();
                    if (g.length() > 0) {
                        if (g.equalsIgnoreCase(AppPreferences.fileSLang)) {
                            sourceColumnIndex = hindex;
                            if (searchColumnIndex == -1) {
                                searchColumnIndex = hindex;
                            }
                            pair++;
                        } else if (g.equalsIgnoreCase(AppPreferences.fileTLang)) {
                            targetColumnIndex = hindex;
                            pair++;
                        }
                        header.add(g);
                        hindex++;
                    }
                }
                // Without both exact matches, only the language part before '-' is compared, and
                // matching names are rewritten to the preference codes: "#en\t#de-AT" with en-US
                // and de-DE gives header [en-US, de-DE]; if either preference lacks '-', the
                // header stays empty.
                if (pair != 2) {
                    header.clear();
                    int si = AppPreferences.fileSLang.indexOf('-');
                    int ti = AppPreferences.fileTLang.indexOf('-');
                    if (si != -1 && ti != -1) {
                        String slan = AppPreferences.fileSLang.substring(0, si);
                        String tlan = AppPreferences.fileTLang.substring(0, ti);
                        m.reset();
                        hindex = 0;
                        while (m.find()) {
                            String g = m.group().trim();
                            if (g.length() > 0) {
                                String g2 = g;
                                int k = g2.indexOf('-');
                                if (k != -1) {
                                    g2 = g2.substring(0, k);
                                }
                                if (g2.equalsIgnoreCase(slan)) {
                                    sourceColumnIndex = hindex;
                                    if (searchColumnIndex == -1) {
                                        searchColumnIndex = hindex;
                                    }
                                    g = AppPreferences.fileSLang;
                                } else if (g2.equalsIgnoreCase(tlan)) {
                                    targetColumnIndex = hindex;
                                    g = AppPreferences.fileTLang;
                                }
                                header.add(g);
                                hindex++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for null or empty input; otherwise splits on the separator as a regular
     * expression, and Pattern.split drops trailing empty strings, so "a\tb\r\nc\n" gives ["a\tb",
     * "c"] while a blank line inside the text gives an empty entry.
     */
    protected String[] makeFields(CharSequence contents, String entrySeparator) {
        String[] field = null;
        if (contents != null && contents.length() > 0) {
            char sep = entrySeparator.charAt(0);
            // Any separator that starts with CR or LF is widened to CRLF, LF or a lone CR, so
            // CRLF, LF and CR files split the same way.
            if (sep == '\n' || sep == '\r') {
                // A lone CR is matched too, so files saved with bare CR line endings (the Mac OS
                // setting) are split into entries.
                entrySeparator = "\r?\n|\r";//NOI18N
            }
            Pattern p = Pattern.compile(entrySeparator);
            field = p.split(contents);
        }
        return field;
    }

    @Override
    public void search(final String key, final String rep) {
        JFrame jf = topui.getExtendedFrame();
        if (jf != null && jf.getExtendedState() == Frame.ICONIFIED) {
            if (topui.getTabView().tabExists(name)) {
                jf.setExtendedState(Frame.NORMAL);
            }
        }
        worker = new MySwingWorker() {
            boolean found;

            @Override
            public Object construct() {
                found = find(key, rep);
                return null;
            }

            @Override
            public void finished() {
                if (found) {
                    topui.getTabView().selectGlossaryTab(DictionaryResource.this);
                }
            }
        };
        worker.start();
    }
    private boolean termReplaced;

    /**
     * Builds the whole result table for both the loaded and the added lines and shows it; returns
     * true when any line matched, and false also when the pattern fails to compile.
     */
    private boolean find(String match, String replace) {
        boolean termFound = false;
        termReplaced = false;
        // Any matching line overwrites this with its own position minus nine, which later paging
        // continues from.
        index = -10;
        running = true;
        // Clears the pane before the search so old results do not stay visible while the new table
        // is built.
        textPane.setText("");
        String trimmedMatch;
        // A '=' at the end or the start of the query is removed before matching, so "bank=" and
        // "=bank" both search for "bank".
        if (match.endsWith("=")) {
            trimmedMatch = match.substring(0, match.lastIndexOf("="));
        } else if (match.startsWith("=")) {
            trimmedMatch = match.substring(match.indexOf("=") + 1);
        } else {
            trimmedMatch = match;
        }
        try {
            // The prepared string is compiled as a regular expression; invalid syntax throws, is
            // caught below and leaves the pane empty.
            trimmedMatch = topui.getResourceView().prepareSearchString(trimmedMatch);
            Pattern p;
            // Case sensitivity follows the global search preference here, not this resource's
            // match-case setting.
            if (AppPreferences.searchCase) {
                p = Pattern.compile(trimmedMatch);
            } else {
                p = Pattern.compile(trimmedMatch, Pattern.CASE_INSENSITIVE);
            }
            // Lines are split lazily on the first search, after which content is gone and fields
            // is the only copy of the loaded text.
            if (fields == null) {
                fillFields();
            }
            StringBuilder buffer = new StringBuilder();
            buffer.append(HTMLFormat.startHTML);
            buffer.append(HTMLFormat.glossaryStyles);
            buffer.append(HTMLFormat.startBody);
            buffer.append(HTMLFormat.startTableGlossary);
            if (header != null && !header.isEmpty() && !verticalDisplay) {
                makeHorizontalHeaderRow(buffer);
            }
            if (fields != null) {
                boolean b = searchFields(fields, buffer, false, p, replace);
                if (b) {
                    termFound = b;
                }
            }
            if (newFields != null) {
                boolean b = searchFields(newFields, buffer, true, p, replace);
                if (b) {
                    termFound = b;
                }
            }
            buffer.append(HTMLFormat.endTable);
            buffer.append(HTMLFormat.endHTML);
            showContent(buffer.toString());
            // Replacements are written into the line arrays by searchFields; for a glossary the
            // lookup maps are rebuilt and the whole file is rewritten, since an append save cannot
            // change existing lines.
            if (termReplaced && (this instanceof GlossaryResource)) {
                GlossaryResource g = (GlossaryResource) this;
                g.reloadMaps();
                saveAllContent();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return termFound;
    }

    /**
     * Wraps every match in the highlight span; quoteReplacement keeps '$' and '\' in the matched
     * text from being read as group references, so "cat" in "cat\tKatze" becomes the span around
     * "cat" followed by the tab and "Katze".
     */
    private String highlightMatch(String html, Pattern p) {
        StringBuffer sbHTML = new StringBuffer();
        Matcher ma = p.matcher(html);
        while (ma.find()) {
            String m = ma.group();
            String h = HTMLFormat.matchColorHTML + m + "</span>";
            ma.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
        }
        ma.appendTail(sbHTML);
        return sbHTML.toString();
    }

    /**
     * Scans every line not starting with '#', tests the searched column or every column, and
     * collects one HTML row per matching line; rows are only added to buffer at the end, so
     * sorting covers all matches.
     */
    private boolean searchFields(String[] fields, StringBuilder buffer, boolean newFields, Pattern pattern, String replace) throws BadLocationException {
        boolean success = false;
        Map<String, StringBuilder> rowMap;
        // With sorting on, rows are ordered by their rendered line ignoring case, and lines equal
        // ignoring case collapse into the last one; otherwise rows keep match order and a repeated
        // line keeps its first position with the last row.
        if (AppPreferences.sortMatches) {
            rowMap = new TreeMap<String, StringBuilder>(new Comparator<String>() {

                @Override
                public int compare(String o1, String o2) {
                    return o1.toLowerCase().compareTo(o2.toLowerCase());
                }
            });
        } else {
            rowMap = new LinkedHashMap<String, StringBuilder>();
        }
        boolean colorRow = false;
        for (int j = 0; j < fields.length && running; j++) {
            String line = fields[j];
            if (line != null && !line.startsWith("#")) {
                // '|' characters are removed from a line before it is matched and displayed.
                if (line.indexOf('|') != -1) {
                    line = line.replace("|", "");
                }
                Matcher m = splitPattern.matcher(line);
                int ind = 0;
                while (m.find()) {
                    // The first column that matches ends the scan of that line; with a fixed
                    // search column, a non-matching search column also ends it, so later columns
                    // are never tested.
                    if (ind == searchColumnIndex || searchColumnIndex < 0) {
                        String s = m.group().trim();
                        if (s.length() > 0) {
                            Matcher m2 = pattern.matcher(s);
                            if (m2.find()) {
                                success = true;
                                // With a replacement, the first occurrence of the matched text at
                                // or after that column's start is replaced in the whole line and
                                // stored back into the array, so "color\tFarbe" searched for
                                // "color" with "colour" becomes "colour\tFarbe"; only one
                                // occurrence per line changes.
                                if (replace != null) {
                                    String s2 = m2.group();
                                    int start = m.start();
                                    int si = line.indexOf(s2, start);
                                    if (si != -1) {
                                        String begin = line.substring(0, si);
                                        String end = line.substring(si + s2.length());
                                        line = begin + replace + end;
                                        fields[j] = line;
                                        termReplaced = true;
                                    }
                                }
                                // Entities are resolved and alternative terms become line breaks
                                // before the row is built, so each alternative shows on its own
                                // line.
                                line = XMLHelper.resolveHTMLSwingEntities(line);
                                if (line.indexOf(TargetDelimiter) != -1) {
                                    line = line.replace(TargetDelimiter, "<br>");
                                }
                                index = j + 1 - 10;
                                StringBuilder row = new StringBuilder();
                                // Lines with a column separator go through the row builders with
                                // link id j, or -(j+1) for added lines; lines without one become a
                                // single cell with the match highlighted and linked.
                                int keyindex = line.indexOf(KeyEntrySeparator);
                                if (KeyEntrySeparator.length() > 0 && keyindex != -1) {
                                    if (newFields) {
                                        int k = j + 1;
                                        k = -k;
                                        if (verticalDisplay) {
                                            makeVerticalRow(null, k, line, null, row, colorRow);
                                        } else {
                                            makeHorizontalRow(null, k, line, null, row, colorRow);
                                        }
                                    } else {
                                        if (verticalDisplay) {
                                            makeVerticalRow(null, j, line, null, row, colorRow);
                                        } else {
                                            makeHorizontalRow(null, j, line, null, row, colorRow);
                                        }
                                    }
                                } else {
                                    int k;
                                    if (newFields) {
                                        k = j + 1;
                                        k = -k;
                                    } else {
                                        k = j;
                                    }
                                    row.append(HTMLFormat.sRow);
                                    if (colorRow) {
                                        row.append(HTMLFormat.currentDictionaryLeftCol2);
                                    } else {
                                        row.append(HTMLFormat.currentDictionaryLeftCol);
                                    }
                                    row.append("<p>");
                                    line = highlightMatch(line, pattern);
                                    row.append("<a href=#").append(k).append(">").append(line).append("</a>");
                                    row.append("</p>");
                                    row.append(HTMLFormat.eCol);
                                    row.append(HTMLFormat.eRow);
                                }
                                // The rendered line is the map key, which is what the sorting and
                                // collapsing above compare.
                                rowMap.put(line, row);
                                colorRow = !colorRow;
                                break;
                            } else if (searchColumnIndex >= 0) {
                                break;
                            }
                        }
                    }
                    ind++;
                }
            }
        }
        if (!rowMap.isEmpty()) {
            for (Map.Entry<String, StringBuilder> entry : rowMap.entrySet()) {
                buffer.append(entry.getValue().toString());
            }
        }
        return success;
    }

    /**
     * Sends translation units from the active memory to the glossary using a
     * Swing thread
     */
    public void fromMemory(final Memory memory) {
        MySwingWorker worker = new MySwingWorker() {

            int count = 0;
            TranslationUnitMap tmap;

            @Override
            public Object construct() {
                TMX tmx = memory.getTMX();
                tmap = tmx.getTUMap();
                Collection col = tmx.getTranslationUnits();
                tmap.initProgress(0, col.size(), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SENDING MEMORY SEGMENTS TO GLOSSARY"));
                ProgressMonitor pbar = tmap.getProgresBar();
                String slang = memory.getSourceLangCode();
                String tlang = memory.getTargetLangCode();
                String source = null;
                String target = null;
                for (Iterator i = col.iterator(); i.hasNext();) {
                    TranslationUnit tu = (TranslationUnit) i.next();
                    // Tabs inside segments become spaces so they cannot split a term into extra
                    // columns; "a\tb" is stored as "a b".
                    source = tu.getSegment(slang);
                    target = tu.getSegment(tlang);
                    if (source.indexOf('\t') != -1) {
                        source = source.replace('\t', ' ');
                    }
                    if (target.indexOf('\t') != -1) {
                        target = target.replace('\t', ' ');
                    }
                    updateDictionary(source, target, null);
                    count++;
                    // Progress is posted every 100 units, and cancelling stops at the next unit
                    // while the units already added stay pending.
                    if ((count % 100) == 0) {
                        tmap.updateProgress(count);
                    }
                    if (pbar.isCanceled()) {
                        break;
                    }
                }
                return null;
            }

            @Override
            public void finished() {
                tmap.cancelProgress();
                // saveDictionary appends a file name to path when path is a directory, so the
                // value is kept here first.
                String mpath = path;
                // The original path is restored right after this save.
                saveDictionary(newContent, true, false);
                path = mpath;
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
            }
        };
        worker.start();
    }

    /**
     * Sends glossary to a translation memory using a Swing thread
     */
    public void toMemory(final Memory memory) {
        pm = new ProgressMonitor(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION IN PROGESS..."), "", 0, 100);
        MySwingWorker worker = new MySwingWorker() {

            @Override
            public Object construct() {
                int fsize = 0;
                int nfsize = 0;
                // The progress maximum is the total number of lines in both arrays.
                if (fields != null) {
                    fsize = fields.length;
                }
                if (newFields != null) {
                    nfsize = newFields.length;
                }
                pm.setMinimum(0);
                pm.setMaximum(fsize + nfsize);
                TMX tmx = memory.getTMX();
                TranslationUnitMap tmap = tmx.getTUMap();
                int count = 0;
                String id = memory.getUserID();
                String source = null;
                String target = null;
                LinkedHashMap attrs = null;
                // The open project's segment attributes, when a project exists, are passed with
                // every unit.
                Project pro = topui.getProjectView().getProject();
                if (pro != null) {
                    attrs = pro.getSegmentAttributes();
                }
                // Loaded lines: '#' lines and lines without a separator are skipped; with known
                // source and target columns, all other non-empty columns are joined by tabs as the
                // note, so header [en, de, Note] and "house\tHaus\tbuilding" give source "house",
                // target "Haus", note "building".
                if (fsize > 0) {
                    for (int j = 0; j < fields.length; j++) {
                        String line = fields[j];
                        if (line != null && !line.startsWith("#")) {
                            int i = line.indexOf(KeyEntrySeparator);
                            source = null;
                            target = null;
                            if (KeyEntrySeparator.length() > 0 && i != -1) {
                                String note = null;
                                if (sourceColumnIndex != -1 && targetColumnIndex != -1) {
                                    StringBuilder columns = new StringBuilder();
                                    int ind = 0;
                                    Matcher m = splitPattern.matcher(line);
                                    while (m.find()) {
                                        String s = m.group().trim();
                                        if (s.length() > 0) {
                                            if (ind == sourceColumnIndex) {
                                                source = s;
                                            } else if (ind == targetColumnIndex) {
                                                target = s;
                                            } else {
                                                if (columns.length() > 0) {
                                                    columns.append('\t');
                                                }
                                                columns.append(s);
                                            }
                                        }
                                        ind++;
                                    }
                                    if (columns.length() > 0) {
                                        note = columns.toString();
                                    }
                                } else {
                                    // Without known columns the first column is the source, the
                                    // second the target, and the rest becomes the note with
                                    // separators turned into line breaks, trimmed and null when
                                    // blank.
                                    source = line.substring(0, i);
                                    target = line.substring(i + KeyEntrySeparator.length());
                                    int n = target.indexOf(KeyEntrySeparator);
                                    if (n != -1) {
                                        String s = target;
                                        target = target.substring(0, n);
                                        note = s.substring(n + KeyEntrySeparator.length());
                                        note = note.replaceAll(KeyEntrySeparator, "\n");
                                        note = note.trim();
                                        if (note.length() == 0) {
                                            note = null;
                                        }
                                    }
                                }
                                // Both sides are split on the alternatives delimiter and every
                                // source pairs with every target; with "|" as delimiter,
                                // "car|auto" against "Wagen" makes two units.
                                if (source != null && source.length() > 0 && target != null) {
                                    int pipe = source.indexOf(TargetDelimiter);
                                    String[] sources;
                                    if (pipe != -1) {
                                        sources = Pattern.compile(TargetDelimiter, Pattern.LITERAL).split(source);
                                    } else {
                                        sources = new String[1];
                                        sources[0] = source;
                                    }
                                    pipe = target.indexOf(TargetDelimiter);
                                    String[] targets;
                                    if (pipe != -1) {
                                        targets = Pattern.compile(TargetDelimiter, Pattern.LITERAL).split(target);
                                    } else {
                                        targets = new String[1];
                                        targets[0] = target;
                                    }
                                    for (int k = 0; k < sources.length; k++) {
                                        String src = sources[k];
                                        if (src.length() > 0) {
                                            char p = src.charAt(0);
                                            // A source alternative starting with '|' or '#' is
                                            // skipped.
                                            if (p != '|' && p != '#') {
                                                for (int m = 0; m < targets.length; m++) {
                                                    String trg = targets[m];
                                                    tmap.createTU(id);
                                                    tmx.update(src, trg, note, attrs, null, memory.getDuplicatesMode());
                                                }
                                            }
                                        }
                                    }
                                }
                                count++;
                                if ((count % 100) == 0) {
                                    updateProgress(count);
                                }
                                // Cancelling also zeroes nfsize, so the added lines are skipped as
                                // well.
                                if (pm.isCanceled()) {
                                    nfsize = 0;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Added lines follow the same parsing, but '#' lines are not skipped and only the
                // target is split into alternatives.
                if (nfsize > 0) {
                    for (int j = 0; j < newFields.length; j++) {
                        String line = newFields[j];
                        if (line != null) {
                            int i = line.indexOf(KeyEntrySeparator);
                            source = null;
                            target = null;
                            if (KeyEntrySeparator.length() > 0 && i != -1) {
                                String note = null;
                                if (sourceColumnIndex != -1 && targetColumnIndex != -1) {
                                    StringBuilder columns = new StringBuilder();
                                    int ind = 0;
                                    Matcher m = splitPattern.matcher(line);
                                    while (m.find()) {
                                        String s = m.group().trim();
                                        if (s.length() > 0) {
                                            if (ind == sourceColumnIndex) {
                                                source = s;
                                            } else if (ind == targetColumnIndex) {
                                                target = s;
                                            } else {
                                                if (columns.length() > 0) {
                                                    columns.append('\t');
                                                }
                                                columns.append(s);
                                            }
                                        }
                                        ind++;
                                    }
                                    if (columns.length() > 0) {
                                        note = columns.toString();
                                    }
                                } else {
                                    source = line.substring(0, i);
                                    target = line.substring(i + KeyEntrySeparator.length());
                                    int n = target.indexOf(KeyEntrySeparator);
                                    if (n != -1) {
                                        String s = target;
                                        target = target.substring(0, n);
                                        note = s.substring(n + KeyEntrySeparator.length());
                                        note = note.replaceAll(KeyEntrySeparator, "\n");
                                        note = note.trim();
                                        if (note.length() == 0) {
                                            note = null;
                                        }
                                    }
                                }
                                if (source != null && source.length() > 0 && target != null) {
                                    int pipe = target.indexOf(TargetDelimiter);
                                    String[] targets;
                                    if (pipe != -1) {
                                        targets = Pattern.compile(TargetDelimiter, Pattern.LITERAL).split(target);
                                    } else {
                                        targets = new String[1];
                                        targets[0] = target;
                                    }
                                    for (int k = 0; k < targets.length; k++) {
                                        target = targets[k];
                                        tmap.createTU(id);
                                        tmx.update(source, target, note, attrs, null, memory.getDuplicatesMode());
                                    }
                                }
                                count++;
                                if ((count % 100) == 0) {
                                    updateProgress(count);
                                }
                                if (pm.isCanceled()) {
                                    break;
                                }
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            public void finished() {
                pm.setProgress(pm.getMaximum());
                memory.nextTUS();
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
                memory.checkTrialVersionLimit();
            }
        };
        worker.start();
    }

    /**
     * Sends the current glossary to a database using a Swing thread
     */
    public void toDatabase(final TermBase base) {
        pm = new ProgressMonitor(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION IN PROGESS..."), "", 0, 100);
        MySwingWorker worker = new MySwingWorker() {

            DBConnection connectionDB = base.getConnection();

            @Override
            public Object construct() {
                try {
                    // A stored next-rows query selects that window; otherwise all rows are
                    // selected, giving the result set used for its metadata and, where updatable,
                    // for inserts.
                    String nq = connectionDB.getNextRowsQuery();
                    if (nq == null) {
                        connectionDB.selectAllRows();
                    } else {
                        connectionDB.selectRows(nq);
                    }
                    ResultSet rs = connectionDB.getResultSet();
                    ResultSetMetaData meta = rs.getMetaData();
                    int columnCount = meta.getColumnCount();
                    Connection connection = connectionDB.getConnection();
                    String[] columnNames = connectionDB.getColumnNamesArray();
                    String tableName = connectionDB.getTableName();
                    String driver = connectionDB.getDriverClassName();
                    int scrollType = rs.getType();
                    Statement stmt = null;
                    // A forward-only result set or the MariaDB driver gets a Statement, and a
                    // non-null stmt makes every insert a prepared INSERT; otherwise rows are
                    // inserted through the result set's insert row.
                    if (scrollType == ResultSet.TYPE_FORWARD_ONLY) {
                        stmt = connection.createStatement();
                    } else if (driver != null && driver.equals("org.mariadb.jdbc.Driver")) { //NOI18N
                        stmt = connection.createStatement();
                    }
                    // '-' in configured column names becomes '_', so a language column "en-US" is
                    // looked up as "en_US".
                    String scol = connectionDB.getSourceLang();
                    if (scol.indexOf("-") != -1) {
                        scol = scol.replaceAll("-", "_");
                    }
                    String tcol = connectionDB.getTargetLang();
                    if (tcol.indexOf("-") != -1) {
                        tcol = tcol.replaceAll("-", "_");
                    }
                    String idcol = connectionDB.getClientIDName();
                    if (idcol.indexOf("-") != -1) {
                        idcol = idcol.replaceAll("-", "_");
                    }
                    String fcol = connectionDB.getFieldName();
                    if (fcol.indexOf("-") != -1) {
                        fcol = fcol.replaceAll("-", "_");
                    }
                    String ncol = connectionDB.getNotesName();
                    if (ncol.indexOf("-") != -1) {
                        ncol = ncol.replaceAll("-", "_");
                    }
                    String ccol = connectionDB.getContextName();
                    if (ccol.indexOf("-") != -1) {
                        ccol = ccol.replaceAll("-", "_");
                    }
                    boolean autoincrement = connectionDB.autoIncrementNull;
                    int srcCol = -1, trgCol = -1;
                    boolean id = false, note = false, field = false, context = false;
                    // Metadata columns are numbered from 1; only JDBC NVARCHAR (-9) and VARCHAR
                    // (12) columns are compared, and the note flag decides below whether notes are
                    // written.
                    for (int i = 1; i <= columnCount; i++) {
                        String name = meta.getColumnName(i);
                        int type = meta.getColumnType(i);
                        if (type == -9 || type == 12) {
                            if (name.equalsIgnoreCase(idcol)) {
                                id = true;
                            } else if (name.equalsIgnoreCase(fcol)) {
                                field = true;
                            } else if (name.equalsIgnoreCase(ccol)) {
                                context = true;
                            } else if (name.equalsIgnoreCase(ncol)) {
                                note = true;
                            } else if (name.equalsIgnoreCase(scol)) {
                                srcCol = i;
                            } else if (name.equalsIgnoreCase(tcol)) {
                                trgCol = i;
                            }
                        }
                    }
                    // Lines are split here if no search or page has done it yet.
                    if (fields == null) {
                        fillFields();
                    }
                    int fsize = 0;
                    if (fields != null) {
                        fsize = fields.length;
                    }
                    pm.setMinimum(0);
                    pm.setMaximum(fsize);
                    pm.setNote(name);
                    int count = 0;
                    String source = null;
                    String target = null;
                    if (fsize > 0) {
                        for (int j = 0; j < fields.length; j++) {
                            String line = fields[j];
                            if (line != null && !line.startsWith("#")) {
                                int i = line.indexOf(KeyEntrySeparator);
                                if (KeyEntrySeparator.length() > 0 && i != -1) {
                                    String noteString = null;
                                    source = null;
                                    target = null;
                                    // Columns are parsed as in toMemory, but this note is neither
                                    // trimmed nor turned into null when blank.
                                    if (sourceColumnIndex != -1 && targetColumnIndex != -1) {
                                        StringBuilder columns = new StringBuilder();
                                        int ind = 0;
                                        Matcher m = splitPattern.matcher(line);
                                        while (m.find()) {
                                            String s = m.group().trim();
                                            if (s.length() > 0) {
                                                if (ind == sourceColumnIndex) {
                                                    source = s;
                                                } else if (ind == targetColumnIndex) {
                                                    target = s;
                                                } else {
                                                    if (columns.length() > 0) {
                                                        columns.append('\t');
                                                    }
                                                    columns.append(s);
                                                }
                                            }
                                            ind++;
                                        }
                                        if (columns.length() > 0) {
                                            noteString = columns.toString();
                                        }
                                    } else {
                                        source = line.substring(0, i);
                                        target = line.substring(i + KeyEntrySeparator.length());
                                        int n = target.indexOf(KeyEntrySeparator);
                                        if (n != -1) {
                                            String s = target;
                                            target = target.substring(0, n);
                                            noteString = s.substring(n + KeyEntrySeparator.length());
                                            noteString = noteString.replaceAll(KeyEntrySeparator, "\n");
                                        }
                                    }
                                    if (source != null && source.length() > 0 && target != null) {
                                        if (source != null && target != null) {
                                            // A source or target longer than the configured column
                                            // size skips the line, and continue also skips its
                                            // progress count and cancel check.
                                            if (source.length() > AppPreferences.columnSize || target.length() > AppPreferences.columnSize) {
                                                continue;
                                            }
                                            // Only the target is split into alternatives, and each
                                            // one becomes its own Term with the same source and
                                            // note.
                                            int pipe = target.indexOf(TargetDelimiter);
                                            String[] targets;
                                            if (pipe != -1) {
                                                targets = Pattern.compile(TargetDelimiter, Pattern.LITERAL).split(target);
                                            } else {
                                                targets = new String[1];
                                                targets[0] = target;
                                            }
                                            for (int k = 0; k < targets.length; k++) {
                                                target = targets[k];
                                                Term term = connectionDB.newTerm();
                                                term.setSource(source);
                                                term.setTarget(target);
                                                if (note && noteString != null) {
                                                    term.setNote(noteString);
                                                }
                                                List values = term.getValues();
                                                int[] types = term.getTypes();
                                                int ti = 0;
                                                // The Term's values are written to result-set
                                                // columns 1..n in order and matched by JDBC type
                                                // code; date (91), time (92) and timestamp (93)
                                                // values use their typed update methods.
                                                if (stmt == null) {
                                                    rs.moveToInsertRow();
                                                    for (Iterator itt = values.iterator(); itt.hasNext();) {
                                                        Object object = itt.next();
                                                        int type = types[ti];
                                                        if (type == -9 || type == 12) {
                                                            String s = (String) object;
                                                            rs.updateString(ti + 1, s);
                                                        } else if (type == 4) {//autoincrement int columns must be skipped
                                                            if (!meta.isAutoIncrement(ti+1)) {
                                                                int ii = ((Integer) object).intValue();
                                                                rs.updateInt(ti + 1, ii);
                                                            } else if (autoincrement) {
                                                                rs.updateObject(ti + 1, null);
                                                            }
                                                        } else if (type == 91) {
                                                            Date d = (Date) object;
                                                            rs.updateDate(ti + 1, d);
                                                        } else if (type == 92) {
                                                            Time t = (Time) object;
                                                            rs.updateTime(ti + 1, t);
                                                        } else if (type == 93) {
                                                            Timestamp t = (Timestamp) object;
                                                            rs.updateTimestamp(ti + 1, t);
                                                        }
                                                        ti++;
                                                    }
                                                    rs.insertRow();
                                                } else {
                                                    // Text, date, time and timestamp values become named
                                                    // columns with '?' placeholders and bound
                                                    // parameters, so values [src, trg, note] give
                                                    // "INSERT INTO t (en_US,de_DE,notes) VALUES (?, ?,
                                                    // ?);" after the trailing "," and ", " are trimmed.
                                                    StringBuilder sqlColumns = new StringBuilder("(");
                                                    StringBuilder sqlValues = new StringBuilder("(");
                                                    List<Object> sqlParams = new ArrayList<>();
                                                    for (Iterator itt = values.iterator(); itt.hasNext();) {
                                                        Object object = itt.next();
                                                        int type = types[ti];
                                                        String columnName = columnNames[ti];
                                                        if (type == -9 || type == 12) {
                                                            String s = (String) object;
                                                            sqlColumns.append(columnName).append(",");
                                                            sqlValues.append("?, ");
                                                            sqlParams.add(String.valueOf(s));
                                                        } else if (type == 4) {
                                                            // int columns are not written
                                                        } else if (type == 91) {
                                                            Date d = (Date) object;
                                                            String s = d.toString();
                                                            if (s.length() > 0) {
                                                                sqlColumns.append(columnName).append(",");
                                                                sqlValues.append("?, ");
                                                                sqlParams.add(d);
                                                            }
                                                        } else if (type == 92) {
                                                            Time t = (Time) object;
                                                            String s = t.toString();
                                                            if (s.length() > 0) {
                                                                sqlColumns.append(columnName).append(",");
                                                                sqlValues.append("?, ");
                                                                sqlParams.add(t);
                                                            }
                                                        } else if (type == 93) {
                                                            Timestamp t = (Timestamp) object;
                                                            String s = t.toString();
                                                            if (s.length() > 0) {
                                                                sqlColumns.append(columnName).append(",");
                                                                sqlValues.append("?, ");
                                                                sqlParams.add(t);
                                                            }
                                                        }
                                                        ti++;
                                                    }
                                                    if (sqlColumns.length() > 1) {
                                                        sqlColumns.setLength(sqlColumns.length() - 1);
                                                        sqlColumns.append(")");
                                                    }
                                                    if (sqlValues.length() > 2) {
                                                        sqlValues.setLength(sqlValues.length() - 2);
                                                        sqlValues.append(")");
                                                    }
                                                    String sql = "INSERT INTO " + tableName + " " + sqlColumns.toString() + " VALUES " + sqlValues.toString() + ";";
                                                    PreparedStatement ps = connection.prepareStatement(sql);
                                                    for (int pi = 0; pi < sqlParams.size(); pi++) {
                                                        ps.setObject(pi + 1, sqlParams.get(pi));
                                                    }
                                                    ps.executeUpdate();
                                                    ps.close();
                                                }
                                            }
                                        }
                                    }
                                    count++;
                                    if ((count % 100) == 0) {
                                        updateProgress(count);
                                    }
                                    if (pm.isCanceled()) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(DictionaryResource.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }

            @Override
            public void finished() {
                if (base.isLoaded()) {
                    try {
                        connectionDB.refresh();
                    } catch (SQLException ex) {
                        Logger.getLogger(DictionaryResource.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    base.closeResource();
                }
                pm.setProgress(pm.getMaximum());
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
            }
        };
        worker.start();
    }

    /**
     * Progress changes are posted to the Swing event thread; the count is shown both as the note
     * and as the value.
     */
    private void updateProgress(final int count) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                pm.setNote(Integer.toString(count));
                pm.setProgress(count);
            }
        });
    }

    @Override
    public void stopSearch() {
        // Ends a running searchFields loop after its current line; the rows found so far are still
        // shown.
        running = false;
    }

    /**
     * Saves the current glossary to his file.
     */
    protected synchronized boolean saveDictionary(StringBuilder con, boolean append, boolean backup) {
        try {
            if (con != null && con.length() != 0 && !readOnly) {
                // A missing path is raised as an IOException so it reaches the error dialog.
                if (path == null) {
                    throw new IOException();
                } else if (path.startsWith("http:") || (path.startsWith("file:"))) {
                    URI uri = new URI(path);
                    file = new File(uri);
                } else {
                    file = new File(path);
                    // For a directory path the resource name is appended, with ".txt" when it has
                    // no dot, and path keeps that change: "/g" and "Legal" give "/g/Legal.txt"
                    // when the separator is '/'.
                    if (file.isDirectory() && name != null) {
                        if (!path.endsWith(AppPreferences.fs)) {
                            path += AppPreferences.fs;
                        }
                        String n = name;
                        if (name.indexOf('.') == -1) {
                            n = name + ".txt"; //NOI18N
                        }
                        path += n;
                        file = new File(path);
                    }
                    // Overwriting with backup renames the current file to the path plus "_" and a
                    // timestamp before writing; backupName records the new name, or null if the
                    // rename failed.
                    if (!append && backup) { //backup file when overwriting
                        File file2 = new File(path);
                        String backupPath = path + "_" + getDateTime();
                        File back = new File(backupPath);
                        boolean success = file2.renameTo(back);
                        if (success) {
                            backupName = back.getName();
                        } else {
                            backupName = null;
                        }
                    }
                }
                // An overwrite in UTF-8 always starts with a byte-order mark; an append adds one
                // only when the file was empty when read, so a mark never lands in the middle of a
                // file.
                if (!append) {
                    if (encoding.equals("UTF-8")) {
                        char bom = con.charAt(0);
                        if (bom != '\uFEFF') {
                            con.insert(0, '\uFEFF');
                            setBOM = false;
                        }
                    }
                } else {
                    if (setBOM) {
                        con.insert(0, '\uFEFF');
                        setBOM = false;
                    }
                }
                Charset charset;
                if (Charset.isSupported(encoding)) {
                    charset = Charset.forName(encoding);
                } else {
                    charset = Charset.forName("UTF-8"); //NOI18N
                }
                // The encoder reports unmappable characters by default, so text the charset cannot
                // hold throws before the file is opened and nothing is written.
                CharsetEncoder encoder = charset.newEncoder();
                CharBuffer cb = CharBuffer.wrap(con);
                ByteBuffer bb = encoder.encode(cb); //throws CharacterCodingException
                FileOutputStream foss = new FileOutputStream(file, append);
                FileChannel fc = foss.getChannel();
                fc.write(bb);
                foss.close();
                fc.close();
                // On success the unsaved flag and the counter are reset and con is emptied; when
                // con is newContent this stops the same entries from being appended twice, while
                // newContentBuffer still feeds newFields.
                state = false;
                newEntryIndex = 0;
                con.setLength(0);
                return true;
            } else { //nothing to save or read only
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR SAVING FILE") + " " + path);
            return false;
        }
    }

    /**
     * Displays new terms as a HTML table.
     */
    public void showNewEntries() {
        if (newFields != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(HTMLFormat.startHTML);
            buffer.append(HTMLFormat.glossaryStyles);
            buffer.append(HTMLFormat.startBody);
            buffer.append(HTMLFormat.startTableGlossary);
            if (header != null && !header.isEmpty() && !verticalDisplay) {
                makeHorizontalHeaderRow(buffer);
            }
            boolean colorRow = false;
            for (int j = newFields.length - 1; j >= 0; j--) {
                String line = newFields[j];
                if (line != null && !line.startsWith("#")) {
                    line = XMLHelper.resolveHTMLSwingEntities(line);
                    if (line.indexOf(TargetDelimiter) != -1) {
                        line = line.replace(TargetDelimiter, "<br>");
                    }
                    int keyindex = line.indexOf(KeyEntrySeparator);
                    if (KeyEntrySeparator.length() > 0 && keyindex != -1) {
                        int k = j + 1;
                        k = -k;
                        if (verticalDisplay) {
                            makeVerticalRow(null, k, line, null, buffer, colorRow);
                        } else {
                            makeHorizontalRow(null, k, line, null, buffer, colorRow);
                        }
                    } else {
                        buffer.append(HTMLFormat.sRow);
                        if (colorRow) {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol2);
                        } else {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol);
                        }
                        buffer.append("<p>");
                        line = XMLHelper.resolveHTMLSwingEntities(line);
                        buffer.append(line);
                        buffer.append("</p>");
                        buffer.append(HTMLFormat.eCol);
                        buffer.append(HTMLFormat.eRow);
                    }
                    colorRow = !colorRow;
                }
            }
            buffer.append(HTMLFormat.endTable);
            buffer.append(HTMLFormat.endHTML);
            showContent(buffer.toString());
        }
    }

    /**
     * Displays a subset of glossary entries as a HTML table starting from index
     * <b>ind</b>.
     */
    public void showFromIndex(int ind) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(HTMLFormat.startHTML);
        buffer.append(HTMLFormat.glossaryStyles);
        buffer.append(HTMLFormat.startBody);
        buffer.append(HTMLFormat.startTableGlossary);
        if (header != null && !header.isEmpty() && !verticalDisplay) {
            makeHorizontalHeaderRow(buffer);
        }
        int count = 0;
        if (fields != null) {
            index = ind;
            if (index == -1) {
                index = 0;
            }
            if (index < 0 || index >= fields.length) {
                index = 0;
            }
            boolean colorRow = false;
            for (int j = index; j < fields.length && count < page; j++) {
                String line = fields[j];
                if (line != null && !line.startsWith("#")) {
                    line = XMLHelper.resolveHTMLSwingEntities(line);
                    if (line.indexOf(TargetDelimiter) != -1) {
                        line = line.replace(TargetDelimiter, "<br>");
                    }
                    int keyindex = line.indexOf(KeyEntrySeparator);
                    if (KeyEntrySeparator.length() > 0 && keyindex != -1) {
                        if (verticalDisplay) {
                            makeVerticalRow(null, j, line, null, buffer, colorRow);
                        } else {
                            makeHorizontalRow(null, j, line, null, buffer, colorRow);
                        }
                    } else {
                        buffer.append(HTMLFormat.sRow);
                        if (colorRow) {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol2);
                        } else {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol);
                        }
                        buffer.append("<p>");
                        line = XMLHelper.resolveHTMLSwingEntities(line);
                        buffer.append(line);
                        buffer.append("</p>");
                        buffer.append(HTMLFormat.eCol);
                        buffer.append(HTMLFormat.eRow);
                    }
                    colorRow = !colorRow;
                    count++;
                }
            }
            buffer.append(HTMLFormat.endTable);
            buffer.append(HTMLFormat.endHTML);
            showContent(buffer.toString());
        }
    }

    /**
     * Adds a term to the current glossary.
     */
    public void updateDictionary(String source, String target, Map map) {
        String[] keys, entries;
        // For nontranslatables, a multi-line source, or failing that a multi-line target, gives
        // one key per line and no targets.
        if (nontranslatablesOnly && source.indexOf('\n') != -1) {
            keys = newLinePattern.split(source.trim());
            entries = null;
        } else if (nontranslatablesOnly && target.indexOf('\n') != -1) {
            keys = newLinePattern.split(target.trim());
            entries = null;
        } else if (source.indexOf('\n') != -1 && target.indexOf('\n') != -1 && !multilingualTermAddition) {
            keys = newLinePattern.split(source.trim());
            entries = newLinePattern.split(target.trim());
        } else {
            keys = new String[1];
            keys[0] = source;
            entries = new String[1];
            entries[0] = target;
            multilingualTermAddition = false;
        }
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String entry;
            if (entries != null && i < entries.length) {
                entry = entries[i];
            } else {
                entry = "";
            }
            // A key starting with '!' is registered as a placeable without the '!'; a target
            // starting with '!' moves into the key, leaving the target empty.
            if (key.length() > 0 && key.charAt(0) == '!') { //user placeable
                Placeables.addPlaceable(key.substring(1));
            } else if (entry.length() > 0 && entry.charAt(0) == '!') { //user placeable in the target
                key = entry;
                entry = "";
                Placeables.addPlaceable(key.substring(1));
            } else if (nontranslatablesOnly) {
                if (key.length() > 0) {
                    Placeables.addPlaceable(key);
                } else if (entry.length() > 0) { //user placeable in the target
                    key = entry;
                    entry = "";
                    Placeables.addPlaceable(key);
                }
            }
            // When AssembleParser accepts the key as a segment pattern, both sides get a '?'
            // prefix unless they already start with '?' or '|'.
            if (key.length() > 0 && entry.length() > 0 && AssembleParser.isSegmentPattern(key)) {
                if (key.length() > 0 && key.charAt(0) != '?' && key.charAt(0) != '|') {
                    key = "?" + key;
                }
                if (entry.length() > 0 && entry.charAt(0) != '?' && entry.charAt(0) != '|') {
                    entry = "?" + entry;
                }
            }
            // With a header, the line is built in header order: the source language column gets
            // the key, the target column the entry, and other columns the map value under the
            // header name, so header [en, de, Note] with map {Note=legal} gives
            // "key\tentry\tlegal".
            if (header != null && !nontranslatablesOnly) {
                int count = 0;
                for (Iterator iterator = header.iterator(); iterator.hasNext();) {
                    String next = (String) iterator.next();
                    if (count > 0) {
                        newContent.append(KeyEntrySeparator);
                        newContentBuffer.append(KeyEntrySeparator);
                    }
                    if (next.equalsIgnoreCase(AppPreferences.fileSLang)) {
                        newContent.append(key);
                        newContentBuffer.append(key);
                    } else if (next.equalsIgnoreCase(AppPreferences.fileTLang)) {
                        newContent.append(entry);
                        newContentBuffer.append(entry);
                    } else if (map != null && !map.isEmpty()) {
                        Object o = map.get(next);
                        if (o != null) {
                            String s = (String) o;
                            if (s.length() > 0) {
                                newContent.append(s);
                                newContentBuffer.append(s);
                            }
                        }
                    }
                    count++;
                }
                newContent.append(EntrySeparator);
                newContentBuffer.append(EntrySeparator);
                // newFields is re-split from the whole session buffer on each addition, so it
                // always mirrors newContentBuffer.
                newFields = makeFields(newContentBuffer, EntrySeparator);
                state = true;
                newEntryIndex++;
            } else if (key.length() > 0 || entry.length() > 0) {
                String dicEntry;
                if (key.length() == 0) {
                    dicEntry = entry;
                } else if (entry.length() == 0) {
                    dicEntry = key;
                } else {
                    dicEntry = key + KeyEntrySeparator + entry;
                }
                newContent.append(dicEntry);
                newContentBuffer.append(dicEntry);
                newContent.append(EntrySeparator);
                newContentBuffer.append(EntrySeparator);
                newFields = makeFields(newContentBuffer, EntrySeparator);
                state = true;
                newEntryIndex++;
            }
        }
    }

    /**
     * Queues an already formatted line unchanged as a new entry, keeping newFields and the unsaved
     * state in step.
     */
    public void cloneTerm(String line) {
        newContent.append(line);
        newContentBuffer.append(line);
        newContent.append(EntrySeparator);
        newContentBuffer.append(EntrySeparator);
        newFields = makeFields(newContentBuffer, EntrySeparator);
        state = true;
        newEntryIndex++;
    }

    @Override
    public void nextResource() {
        if (fields == null) {
            fillFields();
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append(HTMLFormat.startHTML);
        buffer.append(HTMLFormat.glossaryStyles);
        buffer.append(HTMLFormat.startBody);
        buffer.append(HTMLFormat.startTableGlossary);
        if (header != null && !header.isEmpty() && !verticalDisplay) {
            makeHorizontalHeaderRow(buffer);
        }
        int count = 0;
        if (fields != null) {
            if (index == -1) {
                index = 0;
            } else {
                index += page;
            }
            if (index < 0 || index >= fields.length) {
                index = 0;
            }
            boolean colorRow = false;
            for (int j = index; j < fields.length && count < page; j++) {
                String line = fields[j];
                if (line != null && !line.startsWith("#")) {
                    line = XMLHelper.resolveHTMLSwingEntities(line);
                    if (line.indexOf(TargetDelimiter) != -1) {
                        line = line.replace(TargetDelimiter, "<br>");
                    }
                    int keyindex = line.indexOf(KeyEntrySeparator);
                    if (KeyEntrySeparator.length() > 0 && keyindex != -1) {
                        if (verticalDisplay) {
                            makeVerticalRow(null, j, line, null, buffer, colorRow);
                        } else {
                            makeHorizontalRow(null, j, line, null, buffer, colorRow);
                        }
                    } else {
                        buffer.append(HTMLFormat.sRow);
                        if (colorRow) {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol2);
                        } else {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol);
                        }
                        buffer.append("<p>");
                        line = XMLHelper.resolveHTMLSwingEntities(line);
                        buffer.append("<a href=#").append(j).append(">").append(line).append("</a>");
                        buffer.append("</p>");
                        buffer.append(HTMLFormat.eCol);
                        buffer.append(HTMLFormat.eRow);
                    }
                    colorRow = !colorRow;
                    count++;
                }
            }
        }
        // index below 1 means the first page is showing, the only place added lines are listed
        // after the loaded ones.
        if (newFields != null && index < 1) {
            boolean colorRow = false;
            for (int j = 0; j < newFields.length; j++) {
                String line = newFields[j];
                if (line != null && !line.startsWith("#")) {
                    line = XMLHelper.resolveHTMLSwingEntities(line);
                    if (line.indexOf(TargetDelimiter) != -1) {
                        line = line.replace(TargetDelimiter, "<br>");
                    }
                    int keyindex = line.indexOf(KeyEntrySeparator);
                    int k = j + 1;
                    k = -k;
                    if (KeyEntrySeparator.length() > 0 && keyindex != -1) {
                        if (verticalDisplay) {
                            makeVerticalRow(null, k, line, null, buffer, colorRow);
                        } else {
                            makeHorizontalRow(null, k, line, null, buffer, colorRow);
                        }
                    } else {
                        buffer.append(HTMLFormat.sRow);
                        if (colorRow) {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol2);
                        } else {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol);
                        }
                        buffer.append("<p>");
                        line = XMLHelper.resolveHTMLSwingEntities(line);
                        buffer.append("<a href=#").append(k).append(">").append(line).append("</a>");
                        buffer.append("</p>");
                        buffer.append(HTMLFormat.eCol);
                        buffer.append(HTMLFormat.eRow);
                    }
                    colorRow = !colorRow;
                }
            }
        }
        buffer.append(HTMLFormat.endTable);
        buffer.append(HTMLFormat.endHTML);
        showContent(buffer.toString());
    }

    @Override
    public void previousResource() {
        if (fields == null) {
            fillFields();
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append(HTMLFormat.startHTML);
        buffer.append(HTMLFormat.glossaryStyles);
        buffer.append(HTMLFormat.startBody);
        buffer.append(HTMLFormat.startTableGlossary);
        if (header != null && !header.isEmpty() && !verticalDisplay) {
            makeHorizontalHeaderRow(buffer);
        }
        int count = 0;
        if (fields != null) {
            index -= page;
            if (index > fields.length) {
                if (fields.length < page) {
                    index = 0;
                } else {
                    index = fields.length - page;
                }
            } else if (index < 0) {
                index = 0;
            }
            boolean colorRow = false;
            // The j > -1 test keeps the loop safe if the clamping above ever leaves a negative
            // start.
            for (int j = index; j > -1 && j < fields.length && count < page; j++) {
                String line = fields[j];
                if (line != null && !line.startsWith("#")) {
                    line = XMLHelper.resolveHTMLSwingEntities(line);
                    if (line.indexOf(TargetDelimiter) != -1) {
                        line = line.replace(TargetDelimiter, "<br>");
                    }
                    int keyindex = line.indexOf(KeyEntrySeparator);
                    if (KeyEntrySeparator.length() > 0 && keyindex != -1) {
                        if (verticalDisplay) {
                            makeVerticalRow(null, j, line, null, buffer, colorRow);
                        } else {
                            makeHorizontalRow(null, j, line, null, buffer, colorRow);
                        }
                    } else {
                        buffer.append(HTMLFormat.sRow);
                        if (colorRow) {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol2);
                        } else {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol);
                        }
                        buffer.append("<p>");
                        line = XMLHelper.resolveHTMLSwingEntities(line);
                        buffer.append("<a href=#").append(j).append(">").append(line).append("</a>");
                        buffer.append("</p>");
                        buffer.append(HTMLFormat.eCol);
                        buffer.append(HTMLFormat.eRow);
                    }
                    colorRow = !colorRow;
                    count++;
                }
            }
        }
        if (newFields != null && index < 1) {
            boolean colorRow = false;
            for (int j = 0; j < newFields.length; j++) {
                String line = newFields[j];
                if (line != null && !line.startsWith("#")) {
                    line = XMLHelper.resolveHTMLSwingEntities(line);
                    if (line.indexOf(TargetDelimiter) != -1) {
                        line = line.replace(TargetDelimiter, "<br>");
                    }
                    int keyindex = line.indexOf(KeyEntrySeparator);
                    int k = j + 1;
                    k = -k;
                    if (KeyEntrySeparator.length() > 0 && keyindex != -1) {
                        if (verticalDisplay) {
                            makeVerticalRow(null, k, line, null, buffer, colorRow);
                        } else {
                            makeHorizontalRow(null, k, line, null, buffer, colorRow);
                        }
                    } else {
                        buffer.append(HTMLFormat.sRow);
                        if (colorRow) {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol2);
                        } else {
                            buffer.append(HTMLFormat.currentDictionaryLeftCol);
                        }
                        buffer.append("<p>");
                        line = XMLHelper.resolveHTMLSwingEntities(line);
                        buffer.append("<a href=#").append(k).append(">").append(line).append("</a>");
                        buffer.append("</p>");
                        buffer.append(HTMLFormat.eCol);
                        buffer.append(HTMLFormat.eRow);
                    }
                    colorRow = !colorRow;
                }
            }
        }
        buffer.append(HTMLFormat.endTable);
        buffer.append(HTMLFormat.endHTML);
        showContent(buffer.toString());
    }

    @Override
    public void minusResource() {
        // The size changes by one point and deriveFont keeps the family and style.
        Font font = textPane.getFont();
        float size = font.getSize() - 1;
        font = font.deriveFont(size);
        textPane.setFont(font);
    }

    @Override
    public void plusResource() {
        Font font = textPane.getFont();
        float size = font.getSize() + 1;
        font = font.deriveFont(size);
        textPane.setFont(font);
    }

    /**
     * Rewrites the whole file on the Swing event thread from the loaded lines and then the added
     * lines, so edits made in either array reach disk.
     */
    public void saveAllContent() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                StringBuilder sb = new StringBuilder(10000);
                if (fields != null) {
                    for (int j = 0; j < fields.length; j++) {
                        String line = fields[j];
                        if (line != null) {
                            sb.append(line);
                            sb.append(EntrySeparator);
                        }
                    }
                }
                // newContent is emptied because the added lines are now part of the full rewrite,
                // and newContentBuffer is rebuilt from newFields so later additions append to the
                // edited lines.
                if (newFields != null) {
                    if (newContent != null) {
                        newContent.setLength(0);
                    }
                    newContentBuffer.setLength(0);
                    for (int j = 0; j < newFields.length; j++) {
                        String line = newFields[j];
                        if (line != null) {
                            sb.append(line);
                            sb.append(EntrySeparator);
                            newContentBuffer.append(line);
                            newContentBuffer.append(EntrySeparator);
                        }
                    }
                }
                // Overwrite without backup; for UTF-8 saveDictionary puts a byte-order mark in
                // front of the rebuilt text.
                saveDictionary(sb, false, false);
            }
        });
    }

    @Override
    public void saveResource() {
        // Only unsaved entries of a writable resource are appended, and the write runs later on
        // the Swing event thread.
        if (state && !isReadOnly()) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    saveDictionary(newContent, true, false);
                }
            });
        }
    }

    public void saveResourceOneThread() {
        // Same append as saveResource but run at once on the caller's thread.
        if (state && !isReadOnly()) {
            saveDictionary(newContent, true, false);
        }
    }

    @Override
    public void saveAsResource() {
        final String dir;
        if (AppPreferences.glossaryDir != null && AppPreferences.glossaryDir.length() > 0) {
            dir = AppPreferences.glossaryDir;
        } else {
            dir = System.getProperty("user.home");
        }
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    try {
                        String n = "";
                        if (name != null) {
                            n = name;
                        }
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE GLOSSARY") + " " + n);
                        if (dir != null) {
                            File f = new File(dir);
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }
                        }
                        if (n != null && n.length() > 0) {
                            fileChooser.setInitialFileName(n);
                        }
                        final File file = fileChooser.showSaveDialog(null);
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    AppPreferences.glossaryDir = file.getParent();
                                    path = file.getPath();
                                    // Any chosen name not ending in ".txt" or ".csv" gets ".txt";
                                    // the check is case-sensitive.
                                    if (!path.endsWith(".txt") && !path.endsWith(".csv")) {
                                        path += ".txt";
                                    }
                                    TabView tabview = topui.getTabView();
                                    // An open tab under the old name is selected first, so
                                    // setCurrentName renames that tab.
                                    if (name != null && tabview.tabExists(name)) {
                                        tabview.selectTab(name);
                                        name = file.getName();
                                        tabview.setCurrentName(getName());
                                    } else {
                                        name = file.getName();
                                    }
                                    infoPath = null;
                                    saveAllContent();
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        } else {
            File f = new File(dir);
            String n = "";
            if (name != null) {
                n = name;
            }
            JFileChooser jFileChooser = new javax.swing.JFileChooser();
            jFileChooser.setSelectedFile(new File(n));
            jFileChooser.setCurrentDirectory(f);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE GLOSSARY") + " " + n);
            jFileChooser.repaint();
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                File newFile = jFileChooser.getSelectedFile();
                AppPreferences.glossaryDir = newFile.getParent();
                path = newFile.getPath();
                if (!path.endsWith(".txt") && !path.endsWith(".csv")) {
                    path += ".txt";
                }
                TabView tabview = topui.getTabView();
                if (name != null && tabview.tabExists(name)) {
                    tabview.selectTab(name);
                    name = newFile.getName();
                    tabview.setCurrentName(getName());
                } else {
                    name = newFile.getName();
                }
                infoPath = null;
                saveAllContent();
            }
        }
    }
    
    /**
     * Stores the key and value in the info record and saves it at once; without an info record
     * nothing is stored.
     */
    public void updateResourceInfo(String key, String value){
        if (info!=null){
            info.setEntry(key,value);
            info.saveInfo();
        }
    }

    public boolean isQATermsCheck() {
        return QATermsCheck;
    }

    /**
     * The choice is persisted as "yes" or "no" under "Terms check".
     */
    public void setQATermsCheck(boolean check) {
        QATermsCheck = check;
        if(check){
            updateResourceInfo("Terms check","yes"); //NOI18N
        }else{
            updateResourceInfo("Terms check","no"); //NOI18N
        }
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean ro) {
        readOnly = ro;
        if(ro){
            updateResourceInfo("Read only","yes"); //NOI18N
        }else{
            updateResourceInfo("Read only","no"); //NOI18N
        }
    }

    public void setMatchCase(boolean ma) {
        caseMatch = ma;
        if(ma){
            updateResourceInfo("Match case","yes"); //NOI18N
        }else{
            updateResourceInfo("Match case","no"); //NOI18N
        }
        
    }

    public boolean isAutomaticMatchingStopped() {
        return automaticMatchingStopped;
    }

    /**
     * No unsaved entries means closing can go ahead; Yes appends them and returns the save result,
     * No discards them, and Cancel or closing the dialog keeps the resource open.
     */
    private boolean okToAbandon() {
        if (!state) {
            return true;
        }
        int value = JOptionPane.showConfirmDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE GLOSSARY?"), name, JOptionPane.YES_NO_CANCEL_OPTION);
        switch (value) {
            case JOptionPane.YES_OPTION:
                return saveDictionary(newContent, true, false);
            case JOptionPane.NO_OPTION:
                return true;
            default:
                return false;
        }

    }

    /**
     * Closes only after okToAbandon agrees: stops searches, removes the info file from the loader
     * and last-session lists, detaches the glossary or reference from the views, and removes the
     * tab by its uid.
     */
    @Override
    /**
     * Closes the current resource
     */
    public void closeResource() {
        if (okToAbandon()) {
            running = false;
            if (infoPath != null) {
                List loader = topui.getResourceLoader().getResourceLoaderList();
                loader.remove(infoPath);
                topui.getResourceLoader().removeLastSessionResource(infoPath);
            }
            if (this instanceof GlossaryResource) {
                GlossaryResource gr = (GlossaryResource) this;
                topui.getResourceView().removeGlossary(gr);
                if (infoPath != null) {
                    topui.getProjectView().removeGlossary(infoPath);
                    topui.getProjectView().removeReference(infoPath);
                }
            } else {
                if (infoPath != null) {
                    topui.getProjectView().removeReference(infoPath);
                }
            }
            tview.removeTab(uid, name);
        }
    }

    @Override
    public String getLocation() {
        return path;
    }

    @Override
    public String getInfoPath() {
        return infoPath;
    }

    public String getResourcePath() {
        return path;
    }

    public String getName() {
        return name;
    }

    private String getDateTime() {
        // Month, day, hours, minutes and seconds are packed without separators so the backup name
        // has no spaces or colons.
        DateFormat df = new SimpleDateFormat("yyyyMMddhhmmss");//NOI18N
        return df.format(new Date(System.currentTimeMillis()));
    }

    public String getKeyEntrySeparator() {
        return KeyEntrySeparator;
    }

    /**
     * Builds a header from the database column preferences and queues it as the first pending
     * line: source and target come first, empty names are dropped, and extra columns follow, so
     * source "en", target "de" and notes "Note" give "#en\t#de\t#Note".
     */
    protected void setHeader() {
        if (AppPreferences.dbOneCol.length() == 0) {
            AppPreferences.dbOneCol = AppPreferences.fileSLang;
        }
        if (AppPreferences.dbTwoCol.length() == 0) {
            AppPreferences.dbTwoCol = AppPreferences.fileTLang;
        }
        List langList = new ArrayList(8);
        langList.add(AppPreferences.dbOneCol);
        langList.add(AppPreferences.dbTwoCol);
        langList.add(AppPreferences.dbThreeCol);
        langList.add(AppPreferences.dbFourCol);
        langList.add(AppPreferences.dbFiveCol);
        langList.add(AppPreferences.dbSixCol);
        langList.add(AppPreferences.dbSevenCol);
        langList.add(AppPreferences.dbEightCol);
        // Inserting the target and then the source at position 0 puts a missing source ahead of a
        // missing target.
        if (!langList.contains(AppPreferences.fileTLang)) {
            langList.add(0, AppPreferences.fileTLang);
        }
        if (!langList.contains(AppPreferences.fileSLang)) {
            langList.add(0, AppPreferences.fileSLang);
        }
        header = new ArrayList(4);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Iterator iterator = langList.iterator(); iterator.hasNext();) {
            String next = (String) iterator.next();
            if (next.length() > 0) {
                if (sb.length() > 0) {
                    sb.append(KeyEntrySeparator);
                }
                sb.append("#").append(next);
                header.add(next);
                if (next.equalsIgnoreCase(AppPreferences.fileSLang)) {
                    sourceColumnIndex = i;
                    searchColumnIndex = i;
                } else if (next.equalsIgnoreCase(AppPreferences.fileTLang)) {
                    targetColumnIndex = i;
                }
                i++;
            }
        }
        // Context, field, client, notes, URL and user columns follow the language columns but
        // never move the source, target or search index.
        if (AppPreferences.dbContextCol.length() > 0) {
            header.add(AppPreferences.dbContextCol);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbContextCol);
        }
        if (AppPreferences.dbFieldCol.length() > 0) {
            header.add(AppPreferences.dbFieldCol);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbFieldCol);
        }
        if (AppPreferences.dbClientCol.length() > 0) {
            header.add(AppPreferences.dbClientCol);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbClientCol);
        }
        if (AppPreferences.dbNotesCol.length() > 0) {
            header.add(AppPreferences.dbNotesCol);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbNotesCol);
        }
        if (AppPreferences.dbURLCol.length() > 0) {
            header.add(AppPreferences.dbURLCol);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbURLCol);
        }
        if (AppPreferences.dbUser1Col.length() > 0) {
            header.add(AppPreferences.dbUser1Col);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbUser1Col);
        }
        if (AppPreferences.dbUser2Col.length() > 0) {
            header.add(AppPreferences.dbUser2Col);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbUser2Col);
        }
        if (AppPreferences.dbUser3Col.length() > 0) {
            header.add(AppPreferences.dbUser3Col);
            sb.append(KeyEntrySeparator);
            sb.append("#");
            sb.append(AppPreferences.dbUser3Col);
        }
        sb.append(EntrySeparator);
        newContent.append(sb.toString());
        newContentBuffer.append(sb.toString());
        newFields = makeFields(newContentBuffer, EntrySeparator);
        state = true;
        newEntryIndex++;
    }

    public ArrayList getHeader() {
        return header;
    }

    /**
     * Switches the pane to HTML if needed, replaces the document's root content with s, and
     * scrolls to the top once the new layout has run; any failure is ignored and leaves the old
     * content.
     */
    public void showContent(final String s) {
        try {
            String type = textPane.getContentType();
            if (!type.equals("text/html")) {
                textPane.setContentType("text/html");
            }
            textPane.setCaretPosition(0);
            HTMLDocument htmldoc = (HTMLDocument) textPane.getDocument();
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
            // The pane is expected inside a viewport inside a scroll pane, which
            // createDictionaryTab sets up.
            final JViewport vp = (JViewport) textPane.getParent();
            final JScrollPane scroll = (JScrollPane) vp.getParent();
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    scroll.getVerticalScrollBar().setValue(0);
                }
            });
        } catch (Exception e) {
        }
    }

    public String[] getFields(boolean newF) {
        if (newF) {
            return newFields;
        } else {
            return fields;
        }
    }
    
    /**
     * Builds a two-cell row: a source cell with the linked term and a second cell with the bold
     * target first and then the other columns; when fields is given, up to eight other column
     * values are copied into it.
     */
    void makeVerticalRow(String term, int j, String line, String[] fields, StringBuilder sb, boolean evenRow) {
        StringBuilder sc = new StringBuilder();
        if (AppPreferences.sortMatches) {
            sc.append(HTMLFormat.defaultRowLeftAlign2);
        }else if (!evenRow) {
            sc.append(HTMLFormat.glossaryRowLeftAlign);
        } else {
            sc.append(HTMLFormat.glossaryRowLeftAlign2);
        }
        StringBuilder tc = new StringBuilder();
        if (AppPreferences.sortMatches) {
            tc.append(HTMLFormat.defaultRowLeftAlign2);
        }else if (!evenRow) {
            tc.append(HTMLFormat.glossaryRowLeftAlign);
        } else {
            tc.append(HTMLFormat.glossaryRowLeftAlign2);
        }
        // Inserting the target at this offset puts it ahead of columns already added, so source 0,
        // target 2 and "house\tnoun\tHaus" show "Haus" before "noun".
        int firstTarget = tc.length();
        int columnsNo = 0;
        if (header != null) {
            columnsNo = header.size();
        }
        // Without known columns, column 0 is the source and column 1 the target.
        int sIndex = 0, tIndex = 1;
        if (sourceColumnIndex != -1) {
            sIndex = sourceColumnIndex;
        }
        if (targetColumnIndex != -1) {
            tIndex = targetColumnIndex;
        }
        Matcher matcher = splitPattern.matcher(line);
        int i = 0, k = 0;
        boolean found = false;
        while (matcher.find()) {
            String s = matcher.group();
            if (s.length() > 0) {
                // Hidden columns are compared by one-based number and still advance i, so later
                // columns keep their positions.
                if (hideFields && fieldsToHide.contains(i+1)){
                    i++;
                    continue;
                }
                StringBuilder col = new StringBuilder();
                s = s.trim();
                if (s.length() > 0) {
                    found = true;
                    col.append("<p>");
                    if (i == sIndex) {
                        String t;
                        if (term != null) {
                            t = term;
                        } else {
                            t = s;
                        }
                        col.append("<a href=#").append(j).append(">").append(t).append("</a>");
                    } else if (s.startsWith("www") || s.startsWith("http") || s.startsWith("file:") || s.startsWith("/") || s.indexOf(":\\") != -1) {
                        col.append("<a href=\"").append(s).append("\">").append(s).append("</a>");
                    } else if (i == tIndex) {
                        col.append("<b>" +s+"</b>");
                    } else {
                        col.append(s);
                    }
                    col.append("</p>");
                    if (i == sIndex) {
                        sc.append(col);
                    } else if (i == tIndex) {
                        tc.insert(firstTarget, col);
                    } else {
                        tc.append(col);
                        if (fields != null && k < 8) {
                            fields[k] = s;
                            k++;
                        }
                    }
                }
                i++;
            }
        }
        // A row is added only when at least one column had text.
        if (found) {
            sb.append("<tr>");
            sb.append(sc).append("</td>");
            sb.append(tc).append("</td>");
            sb.append("</tr>");
        }
    }
    
    /**
     * Builds one cell per column in the order source, target, others; with a header, empty cells
     * pad the row up to the header size, so "a\tb" under a four-name header gets two padding
     * cells.
     */
    void makeHorizontalRow(String term, int j, String line, String[] fields, StringBuilder sb, boolean evenRow) {
        StringBuilder sc = new StringBuilder();
        StringBuilder tc = new StringBuilder();
        StringBuilder fc = new StringBuilder();
        int sIndex = 0, tIndex = 1;
        if (sourceColumnIndex != -1) {
            sIndex = sourceColumnIndex;
        }
        if (targetColumnIndex != -1) {
            tIndex = targetColumnIndex;
        }
        Matcher matcher = splitPattern.matcher(line);
        int i = 0, k = 0;
        boolean found = false;
        while (matcher.find()) {
            String s = matcher.group();
            if (s.length() > 0) {
                if (hideFields && fieldsToHide.contains(i+1)){
                    i++;
                    continue;
                }
                found = true;
                StringBuilder col = new StringBuilder();
                s = s.trim();
                if (AppPreferences.sortMatches) {
                    col.append(HTMLFormat.defaultRowLeftAlign2);
                }else if (!evenRow) {
                    col.append(HTMLFormat.glossaryRowLeftAlign);
                } else {
                    col.append(HTMLFormat.glossaryRowLeftAlign2);
                }
                col.append("<p>");
                if (i == sIndex) {
                    String t;
                    if (term != null) {
                        t = term;
                    } else {
                        t = s;
                    }
                    col.append("<a href=#").append(j).append(">").append(t).append("</a>");
                } else if (s.startsWith("www") || s.startsWith("http") || s.startsWith("file:") || s.startsWith("/") || s.indexOf(":\\") != -1) {
                    col.append("<a href=\"").append(s).append("\">").append(s).append("</a>");
                } else {
                    col.append(s);
                }
                col.append("</p>");
                col.append("</td>");
                if (i == sIndex) {
                    sc.append(col);
                } else if (i == tIndex) {
                    tc.append(col);
                } else {
                    fc.append(col);
                    if (fields != null && k < 8) {
                        fields[k] = s;
                        k++;
                    }
                }
                i++;
            }
        }
        if (found) {
            sb.append("<tr>");
            sb.append(sc);
            sb.append(tc);
            sb.append(fc);
            if (header != null) {
                while (i < header.size()) {
                    if (hideFields && fieldsToHide.contains(i+1)){
                        i++;
                        continue;
                    }
                    if (!evenRow) {
                        sb.append(HTMLFormat.glossaryRowLeftAlign);
                    } else {
                        sb.append(HTMLFormat.glossaryRowLeftAlign2);
                    }
                    sb.append("</td>");
                    i++;
                }
            }
            sb.append("</tr>");
        }
    }
    
    /*
    * Constructs a HTML header row of the glossary HTML table.
    */
    void makeHorizontalHeaderRow(StringBuilder sb) {
        int sIndex = 0, tIndex = 1;
        if (sourceColumnIndex != -1) {
            sIndex = sourceColumnIndex;
        }
        if (targetColumnIndex != -1) {
            tIndex = targetColumnIndex;
        }
        int count = 0;
        sb.append("<tr>");
        int k = sb.length();
        StringBuilder sc = new StringBuilder();
        StringBuilder tc = new StringBuilder();
        for (Iterator iterator = header.iterator(); iterator.hasNext();) {
            // Hidden columns use the same one-based numbers as the rows, so header and cells stay
            // aligned.
            if (hideFields && fieldsToHide.contains(count+1)){
                iterator.next();
                count++;
                continue;
            }
            Object next = iterator.next();
            if (sIndex == count) {
                sc.append("<TD COLOR=white BGCOLOR=").append(Colors.colorGlossaryHTML).append(" style='border-width: 0px; border-style: solid; border-color: ").append("#DDDDDD").append("' NOWRAP VALIGN=CENTER ALIGN=center>");
            } else if (tIndex == count) {
                tc.append("<TD COLOR=white BGCOLOR=").append(Colors.colorGlossaryHTML).append(" style='border-width: 0px; border-style: solid; border-color: ").append("#DDDDDD").append("' NOWRAP VALIGN=CENTER ALIGN=center>");
            } else {
                sb.append("<TD COLOR=white BGCOLOR=").append("#2E2E2E").append(" style='border-width: 0px; border-style: solid; border-color: ").append("#DDDDDD").append("' NOWRAP VALIGN=CENTER ALIGN=center>");
            }
            String s = next.toString();
            String n = LanguageCodes.getName(s);
            if (n == null) {
                n = s;
            } else {
                int i = n.indexOf('(');
                if (i != -1) {
                    n = n.substring(0, i);
                }
            }
            if (sIndex == count) {
                sc.append(n);
                sc.append("</td>");
            } else if (tIndex == count) {
                tc.append(n);
                tc.append("</td>");
            } else {
                sb.append(n);
                sb.append("</td>");
            }
            count++;
        }
        if (tc.length() > 0) {
            sc.append(tc);
        }
        if (sc.length() > 0) {
            sb.insert(k, sc);
        }
        sb.append("</tr>");
    }
    
        /**
         * Only a one-character delimiter is replaced by "<br>"; with ';' as delimiter, "a&amp;b;c"
         * becomes "a&amp;b<br>c", and longer delimiters leave s unchanged.
         */
        public String breakSynonyms(String s) {
        if (TargetDelimiter.length() == 1) {
            char del = TargetDelimiter.charAt(0);
            char[] ch = s.toCharArray();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ch.length; i++) {
                char c = ch[i];
                if (c == del) {
                    int len = sb.length();
                    // A delimiter that comes four characters after an "&" is kept as a character,
                    // so that it is not turned into a line break when it closes an HTML entity
                    // such as "&amp;".
                    if (len > 4 && sb.charAt(len - 4) == '&') {
                        sb.append(c);
                    } else {
                        sb.append("<br>");
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } else {
            return s;
        }
    }
    
        /**
     * Edits the current glossary entry.
     */
    public void editEntry(final DictionaryResource dictionary, String s) {
        String[] entries;
        int index;
        boolean isNewTerm;
        String ss = s.substring(1);
        if (ss.startsWith("-")) { //NOI18N
            ss = ss.substring(1);
            int i = Integer.parseInt(ss);
            index = i - 1;
            entries = newFields;
            isNewTerm = true;
        } else {
            int i = Integer.parseInt(ss);
            index = i;
            entries = fields;
            isNewTerm = false;
        }
        if (entries != null && entries.length > index) {
            String fs = entries[index];
            if (fs != null) {
                final GlossaryEntryEditor dlg = new GlossaryEntryEditor(topui, dictionary, entries, fs, index, isNewTerm);
                dlg.setResizable(true);
                Dimension dlgSize = dlg.getPreferredSize();
                Dimension frmSize = topui.getSize();
                Point loc = topui.getLocationOnScreen();
                // The dialog is centred over the main window; a stored width above 100 becomes its
                // preferred width before pack sizes it.
                dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                if (AppPreferences.glossaryDialogWidth > 100) {
                    dlg.setPreferredSize(new Dimension(AppPreferences.glossaryDialogWidth, dlg.getHeight()));
                }
                dlg.pack();
                dlg.setVisible(true);
            }
        }
    }

    /**
     * Navigates the current HTML glossary view.
     */
    class GlossaryHyperactive implements HyperlinkListener {

        private DictionaryResource dictionary;
        /**
         * th is the pending delayed-tip thread and act lets a later exit or click stop that tip
         * from showing.
         */
        private Thread th;
        private boolean act = true;

        GlossaryHyperactive(DictionaryResource dictionary) {
            this.dictionary = dictionary;
        }

        @Override
        public void hyperlinkUpdate(HyperlinkEvent e) {
            // Leaving a link clears act and interrupts the waiting thread so no late tip appears.
            if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                if (th != null) {
                    act = false;
                    if (th.isAlive()) {
                        th.interrupt();
                    }
                    th = null;
                }
                topui.getResourceView().getGlossaryTip().hideInfo();
            } else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                // The delayed tip is only used when some columns are hidden, and a pending thread
                // blocks new ones until the pointer leaves.
                if (th != null) {
                } else if (fieldsToHide.size() > 0 && hideFields) {
                    act = true;
                    final String s = e.getDescription();
                    final Component comp = (Component) e.getSource();
                    th = new Thread() {

                        @Override
                        public void run() {
                            try {
                                Thread.currentThread().sleep(750);
                            } catch (InterruptedException ei) {
                            }
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    // The tip shows only for entry links, only if the pointer has
                                    // not left or clicked, and at the last recorded mouse
                                    // position.
                                    if (act && s != null && s.startsWith("#")) {
                                        topui.getResourceView().getGlossaryTip().showInfo(dictionary, s, comp, mouseX + 20, mouseY + 20);
                                    }
                                }
                            });
                        }
                    };
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
                }
            } else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                act = false;
                topui.getResourceView().getGlossaryTip().hideInfo();
                String s = e.getDescription();
                // Entry links open the editor only when the resource is writable.
                if (s != null && s.startsWith("#")) { //glossary entry, edited only when the glossary is editable
                    if (!isReadOnly()) {
                        editEntry(dictionary, s);
                    }
                } else if (s.startsWith("file")) { //file URI
                    try {
                        File file = new File(new URI(s));
                        if (file.exists()) {
                            topui.getResourceView().viewFile(file);
                        }
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(XMLElementEditor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (s.startsWith("http")) { //web site
                    try {
                        URI uri = new URI(s);
                        topui.getResourceView().browse(uri);
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(XMLElementEditor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (s.startsWith("www")) { //web site
                    s = "http://" + s; //NOI18N
                    try {
                        URI uri = new URI(s);
                        topui.getResourceView().browse(uri);
                    } catch (URISyntaxException ex) {
                        Logger.getLogger(XMLElementEditor.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (s.startsWith("/") || s.indexOf(":\\") != -1) { //file //NOI18N
                    File file = new File(s);
                    if (file.exists()) {
                        topui.getResourceView().viewFile(file);
                    }
                } else {
                    // "next" turns the page; any other link text is inserted as a match and focus
                    // returns to the target pane.
                    if (s.equals("next")) {
                        nextResource();
                    } else {
                        topui.getMemoryView().insertMatch(s);
                        topui.getTargetPane().requestFocusInWindow();
                    }
                }
            }
        }
    }
}
