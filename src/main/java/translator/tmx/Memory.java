package translator.tmx;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.html.HTMLDocument;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.MemoryStatistics;
import translator.ProgressBarUpdater;
import translator.Project;
import translator.ResourceInfo;
import translator.ResourceView;
import translator.SegmentParser;
import translator.TabView;
import translator.TranslationUnitMap;
import translator.XMLElement;
import translator.database.DBConnection;
import translator.database.TermBase;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.ui.HTMLFormat;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * A translation memory opened in a memory tab: the TMX it was read into, the SegmentParser that
 * looks segments up in it, its pane in the memory tab and the settings chosen in the start dialog
 * (stored as "x-" props in the TMX header when the file is saved).
 * <p>
 * Loading runs in three steps: showStartDialog (the user may cancel, see canLoad), loadTM on a
 * worker thread, then finishLoadTM on the event thread. A memory made by newTM is empty and
 * ready at once. The reading handlers call back setTMX once the unit map exists, so the map gets
 * the language pair and matching settings before the first unit is loaded.
 * <p>
 * A memory is in edit mode while it is the memory of the open TMX project; its TMXView then
 * renders into the project pane instead of the memory pane.
 */
public class Memory {

    /** Encoding of the memory file; TMX and XML readers replace it with the one they detect. */
    public String encoding;
    /** A Total Recall memory, filled from a database table instead of a file. */
    public boolean fromDatabase;
    /** The file is a MultiTerm XML export (.xml read with MultitermXMLHandler). */
    public boolean multitermTM;
    /** The file is an SDL memory, package or termbase. */
    public boolean sdlTM;
    /** The file is a tab-delimited text (.txt) memory. */
    public boolean tabbedTM;
    /** The file is imported into a Total Recall table (loadToTable) rather than opened. */
    public boolean toDatabase;
    /**
     * Units loaded by all memories of the session. TMXBody and TMXReadOnlyUnitMap stop adding
     * units in the trial version once it passes 1000; ProjectView resets it with the project.
     */
    public static int totalTUsLoaded = 0;
    /** The trial limit message is shown once per project. */
    public static boolean trialMessageDisplayed = false;
    /** The file is a tab-delimited (Wordfast) memory, UTF-16 by default. */
    public boolean wfTM;

    private String name = "";
    private String path;
    private final String uid;
    private MainView topui;
    private TMX tmx;
    private SegmentParser parser;
    private final MemoryStatistics stats = new MemoryStatistics();
    private JTextPane memoryPane;
    private ProgressMonitor pm;
    private JProgressBar bar;

    private String sourceLangCode;
    private String targetLangCode;
    private String userID;

    private int matchType;
    private boolean prefixMatch;
    private int prefixAccuracy = -1;
    private boolean caseMatch;
    private boolean greedyMatching;
    private int duplicatesMode = -1;
    private int priority;
    private int workflowMode;
    private boolean segmentsMode = true;
    private boolean termsMode = true;
    private boolean termsCheck;
    private boolean readOnly;
    private boolean readOnlyLoaded;
    private boolean pretranslateOnly;
    private boolean withTagPositions;
    private boolean autoAssemblingStopped;
    private boolean compareTargets;
    private boolean newlyAdded;

    private boolean cancelled;
    private boolean closed;
    private boolean active;
    private boolean blocked;
    private boolean pretranslated;
    private boolean taskReady;
    /** 0 for a TBX import (MemoryView.memoryTBXOpen); -1 when the file is opened normally. */
    private int imported = -1;
    /** Hits per word for Total Recall in context, as TMXStartDialog sets it; -1 recalls whole tables. */
    private int recallInContext = AppPreferences.recallInContextHits;
    private TermBase table;
    private ArrayList databaseTableNames;

    /** Memory filter conditions from TMXFilterDialog. */
    private Map propertiesCondition;
    private String noteCondition;
    private String regExpCondition;
    private boolean langFilter;
    private boolean identicalFilter;
    private boolean emptySegmentFilter;
    private boolean internalTagsFilter;
    private boolean foreignCodesFilter;

    /** Units added since the last save, for AppPreferences.mautosave. */
    private int newTUs;
    private boolean updatePending;

    /**
     * The name is the file (or folder) name without its extension; "" makes a memory that gets
     * its name with setName and its file with Save As.
     */
    public Memory(String path) {
        uid = Integer.toString(ResourceView.uniqueResourceID++);
        setPath(path);
    }

    /**
     * A memory described by a .res info file: Path, Name, Encoding and the language pair.
     */
    public Memory(ResourceInfo ri) {
        uid = Integer.toString(ResourceView.uniqueResourceID++);
        setPath(ri.getResourcePath());
        String n = ri.getName();
        if (n != null) {
            name = n;
        }
        encoding = ri.getEncoding();
        // ResourceInfo answers "Source" and "Target" when the info file names no language.
        String s = ri.getSource();
        if (!s.equals("Source")) {
            sourceLangCode = s;
        }
        String t = ri.getTarget();
        if (!t.equals("Target")) {
            targetLangCode = t;
        }
    }

    private static String bundle(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    public void setMainView(MainView topui) {
        this.topui = topui;
        if (tmx != null && tmx.getView() == null && topui != null) {
            tmx.setView(new TMXView(topui, this));
        }
    }

    public String getUID() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Also names the memory after the file: "C:\tm\Legal.tmx" gives "Legal", a folder keeps its
     * whole name.
     */
    public void setPath(String path) {
        this.path = path;
        if (path != null && path.length() > 0) {
            File file = new File(path);
            String n = file.getName();
            int i = n.lastIndexOf('.');
            if (i > 0 && !file.isDirectory()) {
                n = n.substring(0, i);
            }
            name = n;
        }
    }

    public TMX getTMX() {
        return tmx;
    }

    /**
     * Called by the reading handlers as soon as the TMX has its body and unit map, and by newTM.
     * The map gets the language pair and the matching settings here, before any unit is loaded,
     * and the TMX gets this memory's parser and (with a main view) its view.
     */
    public void setTMX(TMX t) {
        tmx = t;
        if (t == null) {
            return;
        }
        if (parser == null) {
            parser = new SegmentParser(this);
        }
        t.setParser(parser);
        TranslationUnitMap map = t.getTUMap();
        if (map != null) {
            setMapOptions(map);
            parser.setTUMap(map);
        }
        setParserOptions();
        if (topui != null && t.getView() == null) {
            t.setView(new TMXView(topui, this));
        }
    }

    private void setMapOptions(TranslationUnitMap map) {
        map.setLanguagePair(sourceLangCode, targetLangCode);
        map.setCaseMatching(caseMatch);
        map.setSegmentsMode(segmentsMode);
        // Switching prefix matching on again would drop the roots the map has collected.
        if (prefixMatch && !map.isPrefixMatching()) {
            map.setPrefixMatching(prefixAccuracy);
        }
        map.setProgressMonitor(getProgressMonitor());
        if (map instanceof TMXUnitMap) {
            ((TMXUnitMap) map).setSegmentParser(parser);
        }
    }

    private void setParserOptions() {
        parser.setMatchingType(matchType, prefixMatch, caseMatch);
        parser.setPriority(priority);
        parser.setCompareTargets(compareTargets);
        parser.setMemoryStatistics(stats);
    }

    /**
     * Applies the options chosen in the start dialog to the parser and, once loaded, to the map.
     */
    public void resetParserOptions() {
        if (parser == null) {
            parser = new SegmentParser(this);
        }
        setParserOptions();
        if (tmx != null && tmx.getTUMap() != null) {
            setMapOptions(tmx.getTUMap());
            parser.setTUMap(tmx.getTUMap());
        }
    }

    /**
     * The TMX gets the locales only with a view; the parser then breaks Thai source words.
     */
    private void setLocales() {
        if (tmx.getView() != null) {
            tmx.setSrcLocale(sourceLangCode);
            tmx.setLocale(targetLangCode);
        }
        parser.setSourceLocale(tmx.getSrcLocale());
    }

    // ---- start dialog -------------------------------------------------------------------------

    public void showStartDialog(String title) {
        TMXStartDialog dlg = new TMXStartDialog(topui, this, title);
        centre(dlg);
        dlg.setVisible(true);
    }

    /**
     * The import-to-Total-Recall variant: languages, encoding and the target table.
     */
    public void showImportDialog(String title) {
        TMXImportDialog dlg = new TMXImportDialog(topui, this, title);
        centre(dlg);
        dlg.setVisible(true);
    }

    private void centre(Window dlg) {
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
    }

    /** False once a dialog was cancelled. */
    public boolean canLoad() {
        return !cancelled;
    }

    public void cancelLoad() {
        cancelled = true;
    }

    // ---- creating and loading -----------------------------------------------------------------

    /**
     * Builds an empty TMX (header, body and unit map). Read-only, tab-delimited, pretranslation
     * and database memories keep their units in a TMXReadOnlyUnitMap only; the others keep them
     * as TMXUnits in the body as well, so they can be saved.
     */
    private void createTMX(int capacity) {
        TMX t = new TMX();
        t.setName("tmx");
        t.setAttribute("version", "1.4");
        TMXHeader header = new TMXHeader();
        header.setName("header");
        header.setAttribute("creationtool", "translator");
        header.setAttribute("creationtoolversion", AppPreferences.productVersion);
        header.setAttribute("segtype", "sentence");
        header.setAttribute("o-tmf", "TMX");
        header.setAttribute("adminlang", "en");
        if (sourceLangCode != null) {
            header.setAttribute("srclang", sourceLangCode);
        }
        header.setAttribute("datatype", "plaintext");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        header.setAttribute("creationdate", sdf.format(Calendar.getInstance().getTime()));
        if (userID != null && userID.length() > 0) {
            header.setAttribute("creationid", userID);
        }
        t.setHeader(header);
        TMXBody body;
        TMXUnitMap map;
        if (readOnly || tabbedTM || pretranslateOnly || fromDatabase) {
            body = new TMXBody(1, 1);
            map = new TMXReadOnlyUnitMap(capacity);
        } else {
            body = new TMXBody(1, capacity);
            map = new TMXUnitMap(capacity);
        }
        body.setName("body");
        map.setProjectID(t.getID());
        body.setTUMap(map);
        t.setTUMap(map);
        t.setBody(body);
        setTMX(t);
    }

    /**
     * An empty memory ready for lookups and updates, for example a new memory, a pretranslation
     * memory before it is read, or a database memory before its rows are recalled.
     */
    public void newTM(int capacity) {
        createTMX(capacity);
        setLocales();
        tmx.createNewTU(userID);
    }

    /**
     * An empty TMX to be saved, for example the exported preliminary matching memory.
     */
    public void newTMX() {
        createTMX(AppPreferences.initialCapacity);
    }

    public ProgressMonitor getProgressMonitor() {
        if (pm == null) {
            pm = new ProgressMonitor(topui, name, "", 0, 10000);
        }
        return pm;
    }

    /**
     * Reads the memory file, or every memory file of a folder, on the calling (worker) thread.
     */
    public void loadTM() {
        pm = new ProgressMonitor(topui, name, "", 0, 10000);
        if (tmx != null) {
            tmx.getTUMap().setProgressMonitor(pm);
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile() && isMemoryFile(files[i].getName())) {
                        loadFile(files[i], false);
                    }
                }
            }
        } else {
            loadFile(file, false);
        }
    }

    private static boolean isMemoryFile(String n) {
        String lc = n.toLowerCase();
        return lc.endsWith(".tmx") || lc.endsWith(".txt") || lc.endsWith(".sdltm") || lc.endsWith(".sdltb")
                || lc.endsWith(".sdlppx") || lc.endsWith(".lg") || lc.endsWith(".xlsx") || lc.endsWith(".xml")
                || lc.endsWith(".tbx");
    }

    private String getEncodingName() {
        if (encoding == null || encoding.length() == 0) {
            encoding = "UTF-8";
        }
        return encoding;
    }

    /**
     * Chooses the reader by the kind of file. TMX files are read by the TMX handlers; the other
     * formats are added to the TMX through TMX.update (or straight into the read-only map), so the
     * TMX and its first new unit must exist before their handler is made. A TMX file joined to
     * a loaded memory is read with ProjectTMXHandler, which leaves the memory's settings as they
     * are whatever the header of the file says.
     */
    private void loadFile(File file, boolean join) {
        String lc = file.getName().toLowerCase();
        try {
            if (imported == 0 || lc.endsWith(".tbx")) {
                prepareImport();
                parse(file, new TBXHandler(this));
            } else if (lc.endsWith(".txt")) {
                prepareImport();
                if (isTradosText(file)) {
                    TXTHandler h = new TXTHandler(this);
                    h.setTXTString(file);
                    h.parse();
                } else {
                    TabbedTMHandler h = new TabbedTMHandler(this);
                    h.parse(file, getEncodingName());
                }
            } else if (lc.endsWith(".xlsx")) {
                prepareImport();
                ExcelTMHandler h = new ExcelTMHandler(this);
                h.parse(file);
            } else if (lc.endsWith(".sdltm")) {
                prepareImport();
                SDLTMHandler h = new SDLTMHandler(this);
                h.loadTextFile(file, getEncodingName());
                h.parse();
            } else if (lc.endsWith(".sdlppx")) {
                prepareImport();
                ZipFile zfile = new ZipFile(file);
                try {
                    Enumeration entries = zfile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        if (entry.getName().toLowerCase().endsWith(".sdltm")) {
                            SDLTMHandler h = new SDLTMHandler(this);
                            h.loadZippedTextFile(zfile, entry.getName(), getEncodingName());
                            h.parse();
                        }
                    }
                } finally {
                    zfile.close();
                }
            } else if (lc.endsWith(".sdltb")) {
                prepareImport();
                SDLTBHandler h = new SDLTBHandler(this);
                h.loadDatabaseFile(file);
                h.parse();
            } else if (lc.endsWith(".lg")) {
                prepareImport();
                parse(file, new AppleGlossaryHandler(this));
            } else if (lc.endsWith(".xml")) {
                prepareImport();
                if (multitermTM) {
                    MultitermXMLHandler h = new MultitermXMLHandler(this);
                    h.loadTextFile(file, getEncodingName());
                    h.parse();
                } else {
                    parse(file, new BitextHandler(this));
                }
            } else if (join && tmx != null && !(tmx.getTUMap() instanceof TMXReadOnlyUnitMap)) {
                parse(file, new ProjectTMXHandler(this));
            } else {
                loadTMXFile(file);
            }
        } catch (SAXException | IOException | ParserConfigurationException ex) {
            Logger.getLogger(Memory.class.getName()).log(Level.SEVERE, file.getPath(), ex);
        }
    }

    private void prepareImport() {
        if (tmx == null) {
            createTMX(AppPreferences.initialCapacity);
        }
        tmx.createNewTU(userID);
    }

    /**
     * A text memory in the Trados export form has its units between "<TrU>" and "</TrU>".
     */
    private boolean isTradosText(File file) throws IOException {
        char[] buf = new char[4096];
        int n;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), getEncodingName()))) {
            n = in.read(buf);
        }
        return n > 0 && new String(buf, 0, n).toLowerCase().indexOf("<tru>") != -1;
    }

    /**
     * A TMX memory is read with the filter handler when filter conditions were set, with the
     * read-only handler when the memory is read-only or already keeps a read-only map, and
     * otherwise with TMXHandler. TMXHandler stops at the body of a file whose header marks it
     * read-only; the file is then read again with the read-only handler.
     */
    private void loadTMXFile(File file) throws SAXException, IOException, ParserConfigurationException {
        boolean roMap = tmx != null && tmx.getTUMap() instanceof TMXReadOnlyUnitMap;
        if (hasFilter()) {
            TMXFilterHandler h = new TMXFilterHandler(this);
            if (propertiesCondition != null) {
                h.setPoperties(propertiesCondition);
            }
            if (noteCondition != null) {
                h.setRegularExpressionNote(noteCondition);
            }
            if (regExpCondition != null) {
                h.setRegularExpression(regExpCondition);
            }
            h.setLangFilter(langFilter);
            h.setIdenticalFilter(identicalFilter);
            h.setEmptySegmentFilter(emptySegmentFilter);
            if (internalTagsFilter) {
                h.setInternalTagsFilter(true);
            }
            h.setForeignCodesFilter(foreignCodesFilter);
            h.setReadOnly(roMap || (tmx == null && readOnly));
            parse(file, h);
        } else if (roMap || (tmx == null && readOnly)) {
            parse(file, new TMXReadOnlyHandler(this));
        } else {
            boolean hadTMX = tmx != null;
            try {
                parse(file, new TMXHandler(this));
            } catch (SAXException ex) {
                if (readOnly && !hadTMX && tmx == null) {
                    parse(file, new TMXReadOnlyHandler(this));
                } else {
                    throw ex;
                }
            }
        }
    }

    private boolean hasFilter() {
        return propertiesCondition != null || noteCondition != null || regExpCondition != null || langFilter
                || identicalFilter || emptySegmentFilter || internalTagsFilter || foreignCodesFilter;
    }

    private static void parse(File file, DefaultHandler handler) throws SAXException, IOException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // TMX files often name a DTD that is not next to them; it is not read, nor are external entities.
        try {
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ex) {
            Logger.getLogger(Memory.class.getName()).log(Level.WARNING, null, ex);
        }
        SAXParser saxParser = factory.newSAXParser();
        saxParser.parse(file, handler);
    }

    /**
     * Event-thread part of loading: an unreadable file leaves an empty memory; the progress
     * monitor closes, function words are picked, the parser gets the map and its settings, the
     * first page of units is shown in the memory pane and the trial limit is checked.
     */
    public void finishLoadTM() {
        if (tmx == null) {
            createTMX(AppPreferences.initialCapacity);
        }
        TranslationUnitMap map = tmx.getTUMap();
        map.cancelProgress();
        setParserOptions();
        parser.setTUMap(map);
        tmx.setFunctionWords();
        setLocales();
        tmx.createNewTU(userID);
        tmx.saved = true;
        if (memoryPane != null) {
            nextTUS();
        }
        checkTrialVersionLimit();
    }

    /**
     * Joins another memory file (or folder) to this loaded memory.
     */
    public void importTM(String mpath) {
        File file = new File(mpath);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile() && isMemoryFile(files[i].getName())) {
                        loadFile(files[i], true);
                    }
                }
            }
        } else {
            loadFile(file, true);
        }
        if (tmx != null) {
            tmx.getTUMap().cancelProgress();
            parser.clearCache();
            tmx.createNewTU(userID);
            tmx.saved = false;
            if (memoryPane != null) {
                nextTUS();
            }
        }
        checkTrialVersionLimit();
    }

    /**
     * A pretranslation-only memory is read just before its pretranslation pass, into the
     * read-only map made by newTM; the map is cleared again when the pass ends.
     */
    public void loadMemoryForPretranslation() {
        if (tmx == null) {
            newTM(AppPreferences.initialCapacity);
        }
        loadTM();
        tmx.getTUMap().cancelProgress();
        parser.setTUMap(tmx.getTUMap());
    }

    public void checkTrialVersionLimit() {
        if (AppPreferences.isTrialVersion && totalTUsLoaded > 1000 && !trialMessageDisplayed) {
            trialMessageDisplayed = true;
            JOptionPane.showMessageDialog(topui, bundle("TRIAL VERSION LIMIT OF 1000 TRANSLATION UNITS IN THE MEMORY."));
        }
    }

    // ---- updates ------------------------------------------------------------------------------

    /**
     * Adds a confirmed segment or a fragment. The duplicates mode decides what happens to a unit
     * with the same source: 0 keeps both, 1 replaces it, 2 keeps the old one (see TMX.update).
     */
    public synchronized void updateMemory(String key, String value, String note, Map map) {
        tmx.update(key, value, note, map, null, duplicatesMode);
        updated(key);
    }

    /**
     * As updateMemory, with the offsets of the tags in the target stored on the unit.
     */
    public synchronized void updateMemoryWithTags(String key, String value, int[] tags) {
        tmx.update(key, value, null, null, tags, duplicatesMode);
        updated(key);
    }

    /**
     * A memory with a file is saved every AppPreferences.mautosave new units when that is set.
     */
    private void updated(String key) {
        setNewTU();
        parser.removeFromCache(parser.cleanSegment(key));
        newTUs++;
        if (AppPreferences.mautosave > 0 && newTUs >= AppPreferences.mautosave && isTMXFile()) {
            saveMemory(false);
        }
    }

    /**
     * Makes the next empty unit that TMX.update fills, stamped with the user id, and marks the
     * memory changed. The importers call it after each TMX.update.
     */
    public void setNewTU() {
        tmx.createNewTU(userID);
        tmx.saved = false;
    }

    /**
     * Empties the unit map and body, for example of the temporary replacement memory.
     */
    public void clearMemory() {
        if (tmx != null) {
            tmx.getTUMap().clearMap();
            tmx.getBody().getTransUnits().clear();
            parser.clearCache();
        }
    }

    /**
     * Swaps source and target: the map is rebuilt for the new pair and the view redrawn.
     */
    public void changeLanguagePair() {
        String s = sourceLangCode;
        sourceLangCode = targetLangCode;
        targetLangCode = s;
        if (tmx != null) {
            TranslationUnitMap map = tmx.getTUMap();
            map.setLanguagePair(sourceLangCode, targetLangCode);
            map.setProgressMonitor(getProgressMonitor());
            tmx.switchDirection();
            map.cancelProgress();
            XMLElement header = tmx.getHeader();
            if (header != null) {
                header.setAttribute("srclang", sourceLangCode);
            }
            parser.setTUMap(map);
            tmx.setFunctionWords();
            setLocales();
            tmx.saved = false;
            if (tmx.getView() != null) {
                tmx.getView().refreshView();
            }
        }
    }

    // ---- lookups and view ---------------------------------------------------------------------

    /** Concordance search or replace in this memory (TMXView.search modes). */
    public void searchMemory(String s, String r, int mode) {
        tmx.searchFile(s, r, mode);
    }

    /**
     * A link in the memory pane or the match board: "#row=tuid" edits a unit of the last result,
     * "$n" shows best fuzzy n, "%n" an exact match and a plain number inserts that target.
     */
    public void edit(String s) {
        tmx.editElement(s);
    }

    public void nextTUS() {
        if (tmx != null && tmx.getView() != null) {
            tmx.getView().nextTUS();
        }
    }

    public void previousTUS() {
        if (tmx != null && tmx.getView() != null) {
            tmx.getView().previousTUS();
        }
    }

    /**
     * Shows the size of the memory in its pane; during and after a pretranslation also the number
     * of pre-matched segments. Calls are merged into one redraw on the event thread.
     */
    public void update() {
        if (memoryPane == null || updatePending) {
            return;
        }
        updatePending = true;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                updatePending = false;
                try {
                    HTMLDocument doc = getMemoryDoc();
                    doc.setInnerHTML(doc.getDefaultRootElement(), getMemorySizeHTML());
                } catch (Exception ex) {
                    Logger.getLogger(Memory.class.getName()).log(Level.WARNING, null, ex);
                }
            }
        });
    }

    /**
     * For example "Legal: 1520 TU" and, after a pretranslation, "Preliminary memory matching:
     * 230".
     */
    public String getMemorySizeHTML() {
        StringBuilder sb = new StringBuilder();
        sb.append(HTMLFormat.startHTML).append(HTMLFormat.startBody);
        sb.append("<p><b>").append(name).append("</b>: ");
        int size = 0;
        if (tmx != null) {
            size = tmx.getTUMap().getLoadedSize();
        }
        sb.append(size).append(" TU</p>");
        if (pretranslated && parser != null) {
            sb.append("<p>").append(bundle("PRELIMINARY MEMORY MATCHING")).append(": ");
            sb.append(parser.getCacheMap().size()).append("</p>");
        }
        sb.append(HTMLFormat.endHTML);
        return sb.toString();
    }

    /**
     * Adds the units behind the cached (pretranslation) results to the set.
     */
    public void collectPretranslatedTUs(Set units) {
        if (parser == null || parser.getCacheMap() == null) {
            return;
        }
        Iterator it = parser.getCacheMap().values().iterator();
        while (it.hasNext()) {
            TMXResult result = (TMXResult) it.next();
            units.addAll(result.getTranslationUnits());
        }
    }

    public void setMemoryPane(JTextPane pane) {
        memoryPane = pane;
    }

    public JTextPane getMemoryPane() {
        return memoryPane;
    }

    public HTMLDocument getMemoryDoc() {
        return (HTMLDocument) memoryPane.getDocument();
    }

    public MemoryStatistics getMemoryStatistics() {
        return stats;
    }

    // ---- progress bar (pretranslation and statistics) ------------------------------------------

    public void initMemoryProgress(int currentPos, int endPos, String note) {
        if (bar == null) {
            bar = topui.getPretranslateProgressBar();
        }
        bar.setMinimum(currentPos);
        bar.setMaximum(endPos);
        bar.setStringPainted(true);
        bar.setString(note);
    }

    /**
     * For example "Legal - Preliminary memory matching...30"; with pretranslation false the
     * statistics label is shown.
     */
    public void updateMemoryProgress(int value, String s, boolean pretranslation) {
        StringBuilder sb = new StringBuilder(s);
        sb.append(" - ");
        if (pretranslation) {
            sb.append(bundle("PRELIMINARY MEMORY MATCHING"));
        } else {
            sb.append(bundle("MEMORY STATISTICS"));
        }
        sb.append("...").append(value);
        bar.setString(sb.toString());
        SwingUtilities.invokeLater(new ProgressBarUpdater(bar, value));
    }

    public void removeMemoryProgress() {
        if (bar != null) {
            topui.removePretranslateProgressBar(bar);
            bar = null;
        }
    }

    // ---- saving and closing -------------------------------------------------------------------

    /**
     * Only TMX files are written in place; a memory read from another format, a folder or no file
     * is written with Save As.
     */
    private boolean isTMXFile() {
        return path != null && path.toLowerCase().endsWith(".tmx") && !new File(path).isDirectory();
    }

    /**
     * Units of a read-only map are not in the body, so such a memory cannot be written.
     */
    private boolean canWrite() {
        return tmx != null && !fromDatabase && !readOnlyLoaded && !(tmx.getTUMap() instanceof TMXReadOnlyUnitMap);
    }

    /**
     * With saveAs true, or when the memory has no TMX file yet, a file is chosen first.
     */
    public void saveMemory(boolean saveAs) {
        if (!canWrite()) {
            return;
        }
        if (saveAs || !isTMXFile()) {
            saveMemoryAs(false);
        } else if (!readOnly) {
            writeMemory();
        }
    }

    /** Saves the memory to the given file, for example the project memory. */
    public void saveMemory(String mpath) {
        this.path = mpath;
        if (canWrite()) {
            writeMemory();
        }
    }

    /** Changed writable TMX memories are saved when the program closes. */
    public void saveMemoryAtExit() {
        if (canWrite() && !readOnly && !tmx.saved && isTMXFile()) {
            writeMemory();
        }
    }

    /**
     * Saves an empty memory with the options chosen in the start dialog as a new file.
     */
    public void saveNewMemory() {
        newTMX();
        saveMemoryAs(false);
    }

    public void setSavedStatus(boolean status) {
        if (tmx != null) {
            tmx.saved = status;
        }
    }

    public void setToSave(boolean save) {
        if (tmx != null) {
            tmx.saved = !save;
        }
    }

    private void saveMemoryAs(final boolean close) {
        final String dir;
        if (AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0) {
            dir = AppPreferences.memoryDirectory;
        } else {
            dir = System.getProperty("user.home");
        }
        final String n = name == null ? "" : name;
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(bundle("SAVE MEMORY AS...") + " " + n);
                        File f = new File(dir);
                        if (f.isDirectory() && f.canRead()) {
                            fileChooser.setInitialDirectory(f);
                        }
                        if (n.length() > 0) {
                            fileChooser.setInitialFileName(n + ".tmx");
                        }
                        final File file = fileChooser.showSaveDialog(null);
                        if (file != null) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    saveAsFile(file, close);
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
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setCurrentDirectory(new File(dir));
            if (n.length() > 0) {
                jFileChooser.setSelectedFile(new File(n + ".tmx"));
            }
            jFileChooser.setDialogTitle(bundle("SAVE MEMORY AS...") + " " + n);
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                saveAsFile(jFileChooser.getSelectedFile(), close);
            }
        }
    }

    /**
     * ".tmx" is added when missing. The memory takes the new file name, in its tab as well.
     * With close, the memory is closed once it is written.
     */
    private void saveAsFile(File file, boolean close) {
        AppPreferences.memoryDirectory = file.getParent();
        String p = file.getPath();
        if (!p.toLowerCase().endsWith(".tmx")) {
            p += ".tmx";
        }
        String oldName = name;
        setPath(p);
        if (topui != null) {
            TabView tabview = topui.getTabView();
            if (oldName != null && oldName.length() > 0 && tabview.tabExists(oldName)) {
                tabview.selectTab(oldName);
                tabview.setCurrentName(name);
            }
        }
        if (writeMemory() && close) {
            closeMemory();
        }
    }

    /**
     * The options are written to the header as "x-" props, the ones TMXHandler reads back.
     */
    private boolean writeMemory() {
        try {
            XMLElement header = tmx.getHeader();
            if (header == null) {
                header = new TMXHeader();
                header.setName("header");
                tmx.setHeader(header);
            }
            if (sourceLangCode != null) {
                header.setAttribute("srclang", sourceLangCode);
            }
            setHeaderProperty(header, "x-segments", Boolean.toString(segmentsMode));
            setHeaderProperty(header, "x-terms", Boolean.toString(termsMode));
            setHeaderProperty(header, "x-processing_tags", Boolean.toString(withTagPositions));
            setHeaderProperty(header, "x-read_only", Boolean.toString(readOnly));
            setHeaderProperty(header, "x-pretranslate_only", Boolean.toString(pretranslateOnly));
            setHeaderProperty(header, "x-terms_consistency_check", Boolean.toString(termsCheck));
            setHeaderProperty(header, "x-priority", Integer.toString(priority));
            setHeaderProperty(header, "x-integration", Integer.toString(workflowMode));
            setHeaderProperty(header, "x-case_match", Boolean.toString(caseMatch));
            setHeaderProperty(header, "x-greedy_exact_match", Boolean.toString(greedyMatching));
            setHeaderProperty(header, "x-duplicates", Integer.toString(duplicatesMode));
            setHeaderProperty(header, "x-stop_autoassembling", Boolean.toString(autoAssemblingStopped));
            setHeaderProperty(header, "x-prefix_matching", Boolean.toString(prefixMatch));
            tmx.setPath(path);
            tmx.writeXMLFormat();
            newTUs = 0;
            return true;
        } catch (IOException ex) {
            Logger.getLogger(Memory.class.getName()).log(Level.SEVERE, path, ex);
            if (topui != null) {
                JOptionPane.showMessageDialog(topui, ex.getMessage());
            }
            return false;
        }
    }

    private static void setHeaderProperty(XMLElement header, String type, String value) {
        List props = header.getChildren("prop");
        for (int i = 0; i < props.size(); i++) {
            XMLElement prop = (XMLElement) props.get(i);
            if (type.equals(prop.getAttribute("type"))) {
                prop.setContent(0, value);
                return;
            }
        }
        DefaultXMLElement prop = new DefaultXMLElement(1, 1);
        prop.setName("prop");
        prop.setAttribute("type", type);
        prop.setContent(0, value);
        header.addChild(prop);
    }

    /**
     * A changed memory asks to be saved first; Cancel keeps it open. A memory without a TMX file
     * is closed only once Save As has written it. The tab is removed and the memory is dropped
     * from the session.
     */
    public void closeMemory() {
        if (canWrite() && !readOnly && !tmx.saved) {
            int value = JOptionPane.showConfirmDialog(topui, bundle("SAVE CHANGES IN THE MEMORY?"), name, JOptionPane.YES_NO_CANCEL_OPTION);
            if (value == JOptionPane.YES_OPTION) {
                if (isTMXFile()) {
                    if (!writeMemory()) {
                        return;
                    }
                } else {
                    saveMemoryAs(true);
                    return;
                }
            } else if (value != JOptionPane.NO_OPTION) {
                return;
            }
        }
        closed = true;
        if (parser != null) {
            parser.stop();
        }
        topui.getMemoryView().removeLocalMemory(this);
        if (path != null && path.length() > 0) {
            topui.getResourceLoader().removeMemoryReference(path);
        }
        topui.getTabView().removeTab(uid, name);
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- Total Recall -------------------------------------------------------------------------

    /**
     * Recalls the rows of the table (of every table for "Total Recall") into the memory. With
     * recall in context only rows holding the words of the project's source segments are taken,
     * through the full-text queries of the database, at most recallInContext rows per word.
     * Earlier recalled rows are dropped first.
     */
    public void loadDatabaseTM(TermBase base) {
        table = base;
        if (tmx == null) {
            newTM(AppPreferences.initialCapacity);
        }
        TranslationUnitMap map = tmx.getTUMap();
        map.clearMap();
        parser.clearCache();
        DBConnection con = base.getConnection();
        String[] queries = null;
        if (recallInContext != -1) {
            Set words = getProjectWords();
            if (!words.isEmpty()) {
                boolean all = "Total Recall".equals(base.getName());
                List tables = all ? databaseTableNames : null;
                int type = con.getSQLType();
                if (type == 0) {
                    queries = con.getH2QueriesForWords(words, recallInContext, all);
                } else if (type == 1) {
                    queries = con.getSQLiteQueriesForWords(words, recallInContext, tables);
                } else if (type == 2) {
                    queries = con.getMySQLQueriesForWords(words, recallInContext, tables);
                }
            }
        }
        // The word queries may settle on other column names, so these are read afterwards.
        String scol = con.getSourceLang().replaceAll("-", "_");
        String tcol = con.getTargetLang().replaceAll("-", "_");
        Set loaded = new HashSet();
        try {
            if (queries != null) {
                Statement st = con.getConnection().createStatement();
                try {
                    for (int i = 0; i < queries.length; i++) {
                        if (queries[i] != null) {
                            ResultSet rs = st.executeQuery(queries[i]);
                            loadRows(rs, scol, tcol, loaded);
                            rs.close();
                        }
                    }
                } finally {
                    st.close();
                }
            } else {
                con.selectSourceTargetRows();
                loadRows(con.getResultSet(), scol, tcol, loaded);
            }
        } catch (SQLException ex) {
            Logger.getLogger(Memory.class.getName()).log(Level.SEVERE, null, ex);
        }
        map.cancelProgress();
        parser.setTUMap(map);
        tmx.setFunctionWords();
    }

    /**
     * The same pair found by several words is loaded once.
     */
    private void loadRows(ResultSet rs, String scol, String tcol, Set loaded) throws SQLException {
        TranslationUnitMap map = tmx.getTUMap();
        int s = rs.findColumn(scol);
        int t = rs.findColumn(tcol);
        while (rs.next()) {
            String source = rs.getString(s);
            String target = rs.getString(t);
            if (source != null && source.length() > 0 && target != null && loaded.add(source + '\t' + target)) {
                if (map instanceof TMXReadOnlyUnitMap) {
                    TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
                    tu.setSegment(sourceLangCode, source);
                    tu.setSegment(targetLangCode, target);
                    ((TMXReadOnlyUnitMap) map).load(tu);
                } else {
                    tmx.update(source, target, null, null, null, duplicatesMode);
                    tmx.createNewTU(userID);
                }
            }
        }
    }

    /**
     * The words of the source segments of the open XLIFF or TTX project.
     */
    private Set getProjectWords() {
        Set words = new HashSet();
        if (topui == null) {
            return words;
        }
        Project p = topui.getProjectView().getProject();
        if (p == null) {
            return words;
        }
        List units = null;
        XLIFF xliff = p.getXLIFF();
        if (xliff != null) {
            units = xliff.getView().getViewUnits();
        } else {
            TTX ttx = p.getTTX();
            if (ttx != null) {
                units = ttx.getView().getViewUnits();
            }
        }
        if (units == null) {
            return words;
        }
        for (Object o : units) {
            String s = null;
            if (o instanceof XLIFFUnit) {
                s = ((XLIFFUnit) o).getSourceText();
            } else if (o instanceof TTXUnit) {
                s = ((TTXUnit) o).getSourceText();
            }
            if (s != null) {
                String[] arr = s.replaceAll(AppPreferences.punctuation, " ").split("\\s+");
                for (int i = 0; i < arr.length; i++) {
                    if (arr[i].length() > 0) {
                        words.add(arr[i]);
                    }
                }
            }
        }
        return words;
    }

    /**
     * Asks for a Total Recall table and stores the memory's units in it.
     */
    public void storeToDatabase() {
        DatabaseSaveChooser dlg = new DatabaseSaveChooser(topui, name + " -> Total Recall", this);
        centre(dlg);
        dlg.setVisible(true);
    }

    /**
     * The memory file is read into the table by TMXToTableHandler; unsaved changes are saved
     * first.
     */
    public void saveDatabaseTM(final TermBase base) {
        if (!isTMXFile()) {
            JOptionPane.showMessageDialog(topui, bundle("NO TMX MEMORY!"));
            return;
        }
        if (canWrite() && !readOnly && !tmx.saved) {
            writeMemory();
        }
        pm = new ProgressMonitor(topui, name + " -> " + base.getName(), "", 0, 10000);
        SwingWorker worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                try {
                    parse(new File(path), new TMXToTableHandler(Memory.this, base));
                } catch (SAXException | IOException | ParserConfigurationException ex) {
                    Logger.getLogger(Memory.class.getName()).log(Level.SEVERE, path, ex);
                }
                return null;
            }
        };
        worker.execute();
    }

    /**
     * Imports the memory file, or every TMX file of the folder, into the table chosen in the
     * import dialog.
     */
    public void loadToTable() {
        final File file = new File(path);
        pm = new ProgressMonitor(topui, name + " -> " + table.getName(), "", 0, 10000);
        SwingWorker worker = new SwingWorker() {
            @Override
            public String doInBackground() {
                try {
                    TMXToTableHandler h = new TMXToTableHandler(Memory.this, table);
                    if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (files != null) {
                            Arrays.sort(files);
                            for (int i = 0; i < files.length; i++) {
                                if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(".tmx")) {
                                    parse(files[i], h);
                                }
                            }
                        }
                        h.endLoading();
                    } else {
                        parse(file, h);
                    }
                } catch (SAXException | IOException | ParserConfigurationException ex) {
                    Logger.getLogger(Memory.class.getName()).log(Level.SEVERE, path, ex);
                }
                return null;
            }
        };
        worker.execute();
    }

    /** A single file closes the table at its end; a folder closes it after its last file. */
    public boolean isSingleTM() {
        return !new File(path).isDirectory();
    }

    public TermBase getTable() {
        return table;
    }

    public void setTable(TermBase base) {
        table = base;
    }

    public ArrayList getDatabaseTableNames() {
        return databaseTableNames;
    }

    public void setDatabaseTableNames(ArrayList names) {
        databaseTableNames = names;
    }

    public void setRecallInContext(int hits) {
        recallInContext = hits;
    }

    // ---- project --------------------------------------------------------------------------------

    /**
     * The open project when this memory is the memory its TMX was read into, otherwise null.
     */
    public Project getProject() {
        if (topui != null) {
            Project p = topui.getProjectView().getProject();
            if (p != null && p.getTMXMemory() == this) {
                return p;
            }
        }
        return null;
    }

    public boolean getEditMode() {
        return getProject() != null;
    }

    // ---- settings -------------------------------------------------------------------------------

    public String getSourceLangCode() {
        return sourceLangCode;
    }

    public void setSourceLangCode(String code) {
        sourceLangCode = code;
    }

    public String getTargetLangCode() {
        return targetLangCode;
    }

    public void setTargetLangCode(String code) {
        targetLangCode = code;
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String id) {
        userID = id;
    }

    public int getMatchType() {
        return matchType;
    }

    public void setMatchType(int type) {
        matchType = type;
    }

    public boolean getPrefixMatch() {
        return prefixMatch;
    }

    public void setPrefixMatch(boolean match) {
        prefixMatch = match;
    }

    public void setPrefixAccuracy(int accuracy) {
        prefixAccuracy = accuracy;
    }

    public boolean getCaseMatch() {
        return caseMatch;
    }

    public void setCaseMatch(boolean match) {
        caseMatch = match;
    }

    public boolean isGreedyMatching() {
        return greedyMatching;
    }

    public void setGreedyMatching(boolean greedy) {
        greedyMatching = greedy;
    }

    public int getDuplicatesMode() {
        return duplicatesMode;
    }

    public void setDuplicatesMode(int mode) {
        duplicatesMode = mode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int p) {
        priority = p;
    }

    public int getWorkflowMode() {
        return workflowMode;
    }

    public void setWorkflowMode(int mode) {
        workflowMode = mode;
    }

    public boolean getSegmentsMode() {
        return segmentsMode;
    }

    public void setSegmentsMode(boolean mode) {
        segmentsMode = mode;
    }

    public boolean getTermsMode() {
        return termsMode;
    }

    public void setTermsMode(boolean mode) {
        termsMode = mode;
    }

    public boolean getTermsCheck() {
        return termsCheck;
    }

    public void setTermsCheck(boolean check) {
        termsCheck = check;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean ro) {
        readOnly = ro;
    }

    public void setReadOnlyLoaded(boolean loaded) {
        readOnlyLoaded = loaded;
    }

    public boolean isPretranslateOnly() {
        return pretranslateOnly;
    }

    public void setPretranslateOnly(boolean only) {
        pretranslateOnly = only;
    }

    public boolean hasTagPostions() {
        return withTagPositions;
    }

    public void setWithTagPositions(boolean tags) {
        withTagPositions = tags;
    }

    public boolean isAutoAssemblingStopped() {
        return autoAssemblingStopped;
    }

    public void stopAutoassembling(boolean stop) {
        autoAssemblingStopped = stop;
    }

    public boolean isCompareTargets() {
        return compareTargets;
    }

    /** Also switched on the parser of a loaded memory (QA menu). */
    public void setCompareTargets(boolean compare) {
        compareTargets = compare;
        if (parser != null) {
            parser.setCompareTargets(compare);
        }
    }

    public boolean isNewlyAdded() {
        return newlyAdded;
    }

    public void setNewlyAdded(boolean added) {
        newlyAdded = added;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean a) {
        active = a;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean b) {
        blocked = b;
    }

    public boolean isPretranslated() {
        return pretranslated;
    }

    public void setPretranslated(boolean p) {
        pretranslated = p;
    }

    public boolean isTaskReady() {
        return taskReady;
    }

    public void setTaskReady(boolean ready) {
        taskReady = ready;
    }

    public void setImported(int type) {
        imported = type;
    }

    public void setPropertiesCondition(Map props) {
        propertiesCondition = props;
    }

    public void setNoteCondition(String note) {
        noteCondition = note;
    }

    public void setRegExpCondition(String reg) {
        regExpCondition = reg;
    }

    public void setLangFilter(boolean filter) {
        langFilter = filter;
    }

    public void setIdenticalFilter(boolean filter) {
        identicalFilter = filter;
    }

    public void setEmptySegmentFilter(boolean filter) {
        emptySegmentFilter = filter;
    }

    public void setInternalTagsFilter(boolean filter) {
        internalTagsFilter = filter;
    }

    public void setForeignCodesFilter(boolean filter) {
        foreignCodesFilter = filter;
    }
}
