/*
 * Holds the state of one open translation project and routes user actions to whichever bilingual
 * file is current, with the XLIFF taking precedence over the TTX and the TTX over the TMX. Loading
 * parses a file with a SAX handler that is given this object. For a folder or unpacked package it
 * parses each file in turn. A load counts as successful only if a new file object appears
 * afterwards. Folder and package projects keep their files in one list whose positions serve as
 * the file ids, and resetFileIDs renumbers them. Saving and export use the current file's path,
 * and fall back to the path given at construction. The unit memory and the tag map are static, so
 * all instances share them.
 */
package translator;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.tmx.TMXHandler;
import translator.tmx.TMXView;
import translator.tmx.TMXWorkflow;
import translator.ttx.Raw;
import translator.ttx.TTX;
import translator.ttx.TTXHandler;
import translator.ttx.TTXView;
import translator.ttx.TTXWorkflow;
import translator.xliff.BinaryUnit;
import translator.xliff.FileBody;
import translator.xliff.FileHeader;
import translator.xliff.TXMLHandler;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;
import translator.xliff.XliffHandler;
import translator.xliff.XliffView;
import translator.xliff.XliffWorkflow;

/**
 * The open translation project. It holds the bilingual file being worked on (an XLIFF, a TTX or a
 * TMX, or a list of them when a folder or package was opened), the state its views and workflows
 * read back (mode, glue, filter, alignment flags), and passes the work on to the XLIFF, TTX and TMX
 * classes, their views and their workflows.
 * <p>
 * mode: 0 source document segmented by the workflow, 1 automatic segmentation, 2 paper or image
 * documents, 3 clipboard, set when the project file is configured.
 */
public class Project {

    /** Name a glossary or memory entry editor last used for the user field "project". */
    public static String userProjectName;
    /** An external-tool file has target segments, set while it loads. */
    public static boolean hasSDLTargetSegments = false;
    /** An external-tool file has source segments, set while it loads. */
    public static boolean hasSDLSourceSegments = false;

    /**
     * Source text to unit (or Stack of units) of all units loaded; shared by all files of the
     * project, cleared when it closes.
     */
    private static HashMap projectMemory = new HashMap();
    /** Formatting tags read from the file, by tag id. */
    private static HashMap tags = new HashMap();
    /**
     * Read by getSubjectList. It stays null until setSubjectList runs, and it becomes null again
     * when the named file is missing or cannot be read.
     */
    private static List subjectList;
    /**
     * Follows the same rules as the subject list and is filled by setClientList.
     */
    private static List clientList;

    /**
     * Starts at 0. setModeFromFile raises it to 2 or 3 from the datatype of the loaded document,
     * and no method here sets it back.
     */
    public int mode = 0;
    public boolean align = false;
    public boolean autoalign = false;
    public boolean filter = false;
    public boolean glue = false;
    public boolean superglue = false;
    public boolean poFile = false;
    /**
     * Set when a file with one of the XLIFF extensions is loaded, including from a zipped project.
     * Loading a .txml file leaves it unchanged.
     */
    public boolean xliffFile = false;
    /**
     * Set by loadProject, loadList and makeZippedSDLProject whenever a file name ends in
     * .sdlxliff, and never cleared here.
     */
    public boolean sdlxliffFile = false;
    /**
     * Set only when the project was unpacked from a package by makeZippedSDLProject.
     */
    public boolean sdlxliffType = false;
    public boolean translatedStatusSet = false;

    /**
     * The main window. It supplies the views, the resource view, the workflow manager and the
     * status bar, and it is the parent of each dialog shown here.
     */
    private MainView topui;
    /**
     * Used by getProjectPath when no current file has a path of its own. Each load method
     * overwrites it with the file or folder being opened.
     */
    private String projectPath;
    private String packagePath;
    /**
     * When set, getName returns it instead of the name taken from the project path.
     */
    private String name;
    private XLIFF xliff;
    private TTX ttx;
    private TMX tmx;
    /**
     * Filled by loadTMX with each TMX read and the memory it was read into. setTMX needs this
     * entry before it can build the TMX view.
     */
    private HashMap tmxMemories = new HashMap();
    /**
     * Null for a single-file project. loadList creates it, and the load order gives each file its
     * id.
     */
    private List projects;
    /**
     * While this is true, saveProject and saveProject(String) do nothing.
     */
    private boolean closed = false;
    /**
     * When this is 1, openSkeleton first tries rv.openOOResource before the normal document
     * chooser.
     */
    private int libreOfficeMode = 0;
    /**
     * Null until the first addDocumentFilter call. The linked map keeps keys in insertion order,
     * and a repeated key keeps its first position but takes the new value.
     */
    private LinkedHashMap<String, String> documentFilters;
    /**
     * Null until createFilesFilter runs.
     */
    private List filesFilter;
    /**
     * Stays -1 until setFilteredWorkflow saves a position.
     */
    private int currentTUIndexNoFilter = -1;
    /**
     * The index passed to fetchTextSegments by sendCurrentBlockToClipboard. A value of 0 sends
     * from the first unit.
     */
    private int exportStartTU = 0;
    /**
     * Set by replaceFile and taken once by setExactMachesFromReplacementMemory, which clears it
     * before use.
     */
    private Memory replacementMemory;

    /**
     * Only stores the window and a fallback path. Nothing is read until one of the load methods
     * runs.
     */
    public Project(MainView topui, String path) {
        this.topui = topui;
        this.projectPath = path;
    }

    /* ---------------- shared lists ---------------- */

    public static HashMap getProjectMemory() {
        // Returned as is. removeAllFiles is the only method here that clears this map.
        return projectMemory;
    }

    public static Tag getTag(String id) {
        return (Tag) tags.get(id);
    }

    public static void addTag(String id, Tag tag) {
        tags.put(id, tag);
    }

    /**
     * Returns the same static map that getTag and addTag use.
     */
    public HashMap getTags() {
        return tags;
    }

    public static List getSubjectList() {
        return subjectList;
    }

    public static List getClientList() {
        return clientList;
    }

    public static void setSubjectList(String path) {
        subjectList = readList(path);
    }

    public static void setClientList(String path) {
        clientList = readList(path);
    }

    /**
     * Reads the subject and client lists named in the preferences, if any.
     */
    public static void loadFieldLists() {
        // A null or empty preference path is skipped, so a list read earlier stays as it was.
        if (AppPreferences.subjectListPath != null && AppPreferences.subjectListPath.length() > 0) {
            setSubjectList(AppPreferences.subjectListPath);
        }
        if (AppPreferences.clientListPath != null && AppPreferences.clientListPath.length() > 0) {
            setClientList(AppPreferences.clientListPath);
        }
    }

    /**
     * One entry a line, blank lines skipped. A file that cannot be read gives null.
     */
    private static List readList(String path) {
        // A missing file returns before any reader is opened, and nothing is logged.
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        List list = new ArrayList();
        // The file is decoded as UTF-8 whatever the platform charset is. try-with-resources closes
        // the reader on both the normal and the error path.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Example: the lines "  Law ", "" and " Medicine" give ["Law", "Medicine"]. Lines
                // of only spaces trim to empty and are dropped.
                line = line.trim();
                if (line.length() > 0) {
                    list.add(line);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
            // A read error partway through discards the lines already read, so callers get either
            // the whole list or null.
            return null;
        }
        return list;
    }

    /* ---------------- the bilingual files ---------------- */

    public XLIFF getXLIFF() {
        return xliff;
    }

    public TTX getTTX() {
        return ttx;
    }

    public TMX getTMX() {
        return tmx;
    }

    /**
     * Makes the XLIFF current and gives it a view. While a folder or package loads, each new XLIFF
     * joins the project list and takes its position there as its id.
     */
    public void setXLIFF(XLIFF x) {
        // The field is set even for null, which leaves no current XLIFF. The early return then
        // skips view and id handling.
        xliff = x;
        if (x == null) {
            return;
        }
        // A view is created once per XLIFF and reused whenever the same object becomes current
        // again.
        if (x.getView() == null) {
            x.setView(new XliffView(topui, x));
        }
        if (projects != null) {
            // Example: with two files already listed, a new XLIFF gets id 2 and is appended. An
            // XLIFF already in the list keeps its id.
            if (!projects.contains(x)) {
                x.setID(projects.size());
                projects.add(x);
            }
        } else if (x.getID() == -1) {
            // A lone file with the unset id -1 gets 0. An id that is already set is kept.
            x.setID(0);
        }
    }

    /**
     * Makes the XLIFF with this id current; the id is its position in the project list.
     */
    public void setXLIFF(int id) {
        if (projects == null) {
            return;
        }
        // Matches on the stored id, not on list position. An id that is not found leaves the
        // current XLIFF unchanged.
        for (Object o : projects) {
            if (o instanceof XLIFF && ((XLIFF) o).getID() == id) {
                setXLIFF((XLIFF) o);
                return;
            }
        }
    }

    /**
     * Follows the same view, id and list rules as setXLIFF(XLIFF).
     */
    public void setTTX(TTX t) {
        ttx = t;
        if (t == null) {
            return;
        }
        if (t.getView() == null) {
            t.setView(new TTXView(topui, t));
        }
        if (projects != null) {
            if (!projects.contains(t)) {
                t.setID(projects.size());
                projects.add(t);
            }
        } else if (t.getID() == -1) {
            t.setID(0);
        }
    }

    public void setTTX(int id) {
        TTX t = getTTX(id);
        if (t != null) {
            setTTX(t);
        }
    }

    /**
     * The TTX with this id in the project list; without a list the current TTX.
     */
    public TTX getTTX(int id) {
        // Without a project list the id is ignored. With a list, an unknown id gives null.
        if (projects == null) {
            return ttx;
        }
        for (Object o : projects) {
            if (o instanceof TTX && ((TTX) o).getID() == id) {
                return (TTX) o;
            }
        }
        return null;
    }

    /**
     * The view of a TMX is made from its memory, so it is added once the memory holds this TMX,
     * that is after the file has been read.
     */
    public void setTMX(TMX t) {
        tmx = t;
        if (t == null) {
            return;
        }
        // Listing happens before the view check, so a TMX is numbered even while it has no memory
        // entry.
        if (projects != null) {
            if (!projects.contains(t)) {
                t.setID(projects.size());
                projects.add(t);
            }
        } else if (t.getID() == -1) {
            t.setID(0);
        }
        Memory m = (Memory) tmxMemories.get(t);
        // The memory must still hold this exact TMX object. A memory that now holds a different
        // TMX produces no view.
        if (t.getView() == null && m != null && m.getTMX() == t) {
            t.setView(new TMXView(topui, m));
        }
    }

    public void setTMX(int id) {
        if (projects == null) {
            return;
        }
        for (Object o : projects) {
            if (o instanceof TMX && ((TMX) o).getID() == id) {
                setTMX((TMX) o);
                return;
            }
        }
    }

    /**
     * The memory a TMX project was read into.
     */
    public Memory getTMXMemory() {
        if (tmx == null) {
            return null;
        }
        // Null when no TMX is current, or when the current TMX was not read by loadTMX.
        return (Memory) tmxMemories.get(tmx);
    }

    /**
     * The XLIFF, TTX or TMX files of a folder or package, in load order; null for a single file.
     */
    public List getProjects() {
        return projects;
    }

    /**
     * The document files of the current XLIFF.
     */
    public List getProjectFiles() {
        if (xliff == null) {
            return null;
        }
        // Null for TTX and TMX projects, because only the XLIFF holds document files here.
        return xliff.getFiles();
    }

    /* ---------------- names and places ---------------- */

    public String getName() {
        // Example: for "/work/book.xlf" with no name set, this returns "book.xlf". For a folder
        // project it returns the folder name.
        if (name != null) {
            return name;
        }
        String path = getProjectPath();
        if (path == null) {
            return null;
        }
        return new File(path).getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectPath() {
        String path = null;
        // The current file's own path wins over projectPath. After setXLIFF switches files in a
        // folder project, the result therefore follows the new file.
        if (xliff != null) {
            path = xliff.getPath();
        } else if (ttx != null) {
            path = ttx.getPath();
        } else if (tmx != null) {
            path = tmx.getPath();
        }
        if (path == null) {
            path = projectPath;
        }
        return path;
    }

    /**
     * The package (.sdlppx, .ctp, .mqxlz) the project was opened from, or null.
     */
    public String getPackagePath() {
        return packagePath;
    }

    /**
     * The folder of the project file, or the folder opened as a project.
     */
    public String getProjectDirectory() {
        String path = getProjectPath();
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // For a folder project the path is the folder itself, so it is returned unchanged. For a
        // file the parent is returned, which is null for a bare relative file name.
        if (file.isDirectory()) {
            return file.getPath();
        }
        return file.getParent();
    }

    public String getProjectFolderName() {
        String dir = getProjectDirectory();
        if (dir == null) {
            return null;
        }
        return new File(dir).getName();
    }

    /**
     * The project memory file in the project folder, when it exists.
     */
    public String getProjectTMPath() {
        String dir = getProjectDirectory();
        if (dir == null) {
            return null;
        }
        // Example: for a project at "/work/book.xlf" this checks "/work/ProjectTM.tmx". A file
        // that does not exist gives null.
        File file = new File(dir + AppPreferences.fs + "ProjectTM.tmx");
        return file.exists() ? file.getPath() : null;
    }

    /**
     * The project glossary file in the project folder, when it exists.
     */
    public String getProjectTermsPath() {
        String dir = getProjectDirectory();
        if (dir == null) {
            return null;
        }
        File file = new File(dir + AppPreferences.fs + "ProjectTerms.txt");
        return file.exists() ? file.getPath() : null;
    }

    public void createProjectTM() {
        String dir = getProjectDirectory();
        if (dir == null) {
            return;
        }
        // The new memory is attached to the memory view before the resource loader is given the
        // file path in the project folder.
        MemoryView mv = topui.getMemoryView();
        Memory m = mv.newProjectMemory();
        mv.setProjectMemory(m);
        topui.getResourceLoader().assertProjectTM(dir + AppPreferences.fs + "ProjectTM.tmx");
    }

    public void createProjectGlossary() {
        String dir = getProjectDirectory();
        if (dir == null) {
            return;
        }
        // Does nothing while the project has no path yet.
        topui.getResourceLoader().assertProjectGlossary(dir + AppPreferences.fs + "ProjectTerms.txt");
    }

    public void setTitleForFile(String title) {
        // The file name comes first in the window title, followed by the application title.
        topui.setTitle(title + " - " + AppPreferences.CTTitle);
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public int getLibreOfficeMode() {
        return libreOfficeMode;
    }

    public void setLibreOfficeMode(int libreOfficeMode) {
        this.libreOfficeMode = libreOfficeMode;
    }

    public Locale getLocale() {
        // The XLIFF wins over the TTX, which wins over the TMX. Most of the delegating methods
        // below use the same order.
        if (xliff != null) {
            return xliff.getLocale();
        } else if (ttx != null) {
            return ttx.getLocale();
        } else if (tmx != null) {
            return tmx.getLocale();
        }
        return null;
    }

    public Locale getSrcLocale() {
        if (xliff != null) {
            return xliff.getSrcLocale();
        } else if (ttx != null) {
            return ttx.getSrcLocale();
        } else if (tmx != null) {
            return tmx.getSrcLocale();
        }
        return null;
    }

    public BreakIterator getSourceBreakIterator() {
        Locale loc = getSrcLocale();
        // With no locale, for example before any file is loaded, the word iterator for the default
        // locale is used.
        return loc != null ? BreakIterator.getWordInstance(loc) : BreakIterator.getWordInstance();
    }

    public BreakIterator getTargetBreakIterator() {
        Locale loc = getLocale();
        return loc != null ? BreakIterator.getWordInstance(loc) : BreakIterator.getWordInstance();
    }

    /* ---------------- project file settings ---------------- */

    public void addDocumentFilter(String key, String value) {
        // Created lazily, so getDocumentFilters returns null while the project file has set no
        // filters.
        if (documentFilters == null) {
            documentFilters = new LinkedHashMap<String, String>();
        }
        documentFilters.put(key, value);
    }

    public LinkedHashMap<String, String> getDocumentFilters() {
        return documentFilters;
    }

    /**
     * "docx|xlsx" keeps only the documents whose names contain one of the parts when a folder is
     * copied into the project.
     */
    public void createFilesFilter(String s) {
        // Each call replaces the previous filter list entirely.
        filesFilter = new ArrayList();
        // Example: " docx | xlsx || " gives ["docx", "xlsx"]. The bar is escaped because split
        // takes a regular expression.
        String[] parts = s.split("\\|");
        for (String part : parts) {
            part = part.trim();
            if (part.length() > 0) {
                filesFilter.add(part);
            }
        }
    }

    public List getFilesFilter() {
        return filesFilter;
    }

    public LinkedHashMap getSegmentAttributes() {
        if (xliff == null) {
            return null;
        }
        return xliff.getSegmentAttributes();
    }

    /**
     * Stored on the XLIFF root; "property:" names are also listed in the segment attributes.
     */
    public void setSegmentAttribute(String key, String value) {
        if (xliff != null) {
            xliff.setAttribute(key, value);
            // The saved flag tells saveProject that this XLIFF must be written when it is one of
            // several.
            xliff.saved = false;
        }
    }

    public String getDuration() {
        if (xliff == null) {
            return null;
        }
        return xliff.getDuration();
    }

    public void setDuration(String duration) {
        if (xliff != null) {
            xliff.setDuration(duration);
        }
    }

    private XliffFile getCurrentFile() {
        if (xliff == null) {
            return null;
        }
        return xliff.getCurrentFile();
    }

    public Date getDate() {
        XliffFile file = getCurrentFile();
        return file != null ? file.getDate() : null;
    }

    public String getPhase() {
        XliffFile file = getCurrentFile();
        return file != null ? file.getCurrentPhase() : null;
    }

    public void setPhase(String phase) {
        XliffFile file = getCurrentFile();
        if (file != null) {
            file.setCurrentPhase(phase);
            xliff.saved = false;
        }
    }

    public String getSkeletonReference() {
        XliffFile file = getCurrentFile();
        // A file without a header has no skeleton reference, so null is returned without looking
        // anywhere else.
        if (file == null || file.getHeader() == null) {
            return null;
        }
        return file.getHeader().getSkeletonReference();
    }

    public void setSkeletonReference(String href) {
        XliffFile file = getCurrentFile();
        if (file != null && file.getHeader() != null) {
            file.getHeader().setSkeletonReference(href);
        }
    }

    /**
     * The copy of the source document used for previews, kept as a reference of the current
     * document.
     */
    public void setPreviewReference(String href, String uid) {
        XliffFile file = getCurrentFile();
        // A header is required, even though the reference is added through the file itself.
        if (file != null && file.getHeader() != null) {
            file.addReference(href, uid);
        }
    }

    public boolean isTrackingChangesSupported() {
        // False whenever no XLIFF is current, which includes all TTX and TMX projects.
        return xliff != null && (xliff.isCafeTranXLIFF || xliff.isStudioXLIFF);
    }

    /* ---------------- loading ---------------- */

    private static SAXParser newParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // With these two SAX features turned off, the parser does not fetch external general or
        // parameter entities named in a document.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newSAXParser();
    }

    private void parse(InputStream in, DefaultHandler handler) throws ParserConfigurationException, SAXException, IOException {
        SAXParser parser = newParser();
        // The lexical-handler property carries comment, CDATA and DTD events. It is set only for
        // handlers that implement LexicalHandler, because the property accepts only that type.
        if (handler instanceof LexicalHandler) {
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        }
        // Wrapping a plain stream lets the same method read both files and zip entries. Closing
        // the stream is left to the caller.
        InputSource is = new InputSource(in);
        parser.parse(is, handler);
    }

    private void loadFailed(File file, Exception ex) {
        // The log entry records the full path. The message shown contains only the file name and
        // the exception message.
        Logger.getLogger(Project.class.getName()).log(Level.SEVERE, file.getPath(), ex);
        final String s = file.getName() + ": " + ex.getMessage();
        // The dialog is queued on the event dispatch thread, so callers on a worker thread may use
        // this method. The load method returns before the dialog appears.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(topui, s);
            }
        });
    }

    /**
     * Reads a bilingual file: XLIFF (.xlf, .xliff, .sdlxliff, .mqxliff, .mxliff, .txlf), .txml,
     * .ttx or .tmx. Returns false when it cannot be read.
     */
    public boolean loadProject(File file) {
        // Set first, so even an unknown extension leaves projectPath pointing at this file.
        projectPath = file.getPath();
        // Matching ignores case: "Book.XLF" loads as XLIFF and "memory.TMX" loads as TMX.
        String lc = file.getName().toLowerCase();
        if (lc.endsWith(".sdlxliff")) {
            // Set before the load starts and not undone if the load then fails.
            sdlxliffFile = true;
        }
        if (lc.endsWith(".xlf") || lc.endsWith(".xliff") || lc.endsWith(".sdlxliff") || lc.endsWith(".mqxliff")
                || lc.endsWith(".mxliff") || lc.endsWith(".txlf")) {
            xliffFile = true;
            return loadXLIFF(file);
        } else if (lc.endsWith(".txml")) {
            return loadTXML(file);
        } else if (lc.endsWith(".ttx")) {
            return loadTTX(file);
        } else if (lc.endsWith(".tmx")) {
            return loadTMX(file);
        }
        // Any other extension, including a folder name, gives false without reading anything.
        return false;
    }

    private boolean loadXLIFF(File file) {
        // Success is judged by whether xliff refers to a different, non-null object after the
        // parse. If it is unchanged or null, the load counts as failed.
        XLIFF before = xliff;
        try (InputStream in = new FileInputStream(file)) {
            parse(in, new XliffHandler(topui, this, false));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            loadFailed(file, ex);
            return false;
        }
        if (xliff == null || xliff == before) {
            return false;
        }
        xliff.setPath(file.getPath());
        // Reached only after a successful parse. The mode is then taken from the datatype of the
        // newly current document.
        setModeFromFile();
        return true;
    }

    private boolean loadTXML(File file) {
        XLIFF before = xliff;
        try (InputStream in = new FileInputStream(file)) {
            parse(in, new TXMLHandler(topui, this));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            loadFailed(file, ex);
            return false;
        }
        // Uses the same before-and-after test as loadXLIFF. A .txml file is also read into an
        // XLIFF.
        if (xliff == null || xliff == before) {
            return false;
        }
        xliff.setPath(file.getPath());
        return true;
    }

    private boolean loadTTX(File file) {
        TTX before = ttx;
        try (InputStream in = new FileInputStream(file)) {
            parse(in, new TTXHandler(topui, this));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            loadFailed(file, ex);
            return false;
        }
        // Uses the same success test, applied to the ttx field.
        if (ttx == null || ttx == before) {
            return false;
        }
        ttx.setPath(file.getPath());
        return true;
    }

    private boolean loadTMX(File file) {
        // This memory receives what TMXHandler reads. It is given the file languages from the
        // preferences before parsing starts.
        Memory m = new Memory(file.getPath());
        m.setMainView(topui);
        m.setSourceLangCode(AppPreferences.fileSLang);
        m.setTargetLangCode(AppPreferences.fileTLang);
        TMX before = tmx;
        try (InputStream in = new FileInputStream(file)) {
            parse(in, new TMXHandler(m));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            loadFailed(file, ex);
            return false;
        }
        // Success is read from the memory rather than from a field. A null TMX, or the TMX that is
        // already current, means nothing new was read.
        TMX t = m.getTMX();
        if (t == null || t == before) {
            return false;
        }
        // The memory is registered before setTMX is called, because setTMX builds the view only
        // when it finds this entry.
        tmxMemories.put(t, m);
        t.setPath(file.getPath());
        setTMX(t);
        return true;
    }

    /**
     * Paper and image documents reopen in mode 2, clipboard documents in mode 3.
     */
    private void setModeFromFile() {
        // Only XLIFF documents carry the datatype. Without a current file the mode is left
        // unchanged.
        XliffFile file = getCurrentFile();
        if (file == null) {
            return;
        }
        String dtype = file.getAttribute("datatype");
        // Any datatype other than these two leaves the mode as it was.
        if ("x-image".equals(dtype)) {
            mode = 2;
        } else if ("x-clipboard".equals(dtype)) {
            mode = 3;
        }
    }

    private static boolean isProjectFile(String lc) {
        // .txml is not in this list, so folder and package projects never pick up .txml files.
        return lc.endsWith(".xlf") || lc.endsWith(".xliff") || lc.endsWith(".sdlxliff") || lc.endsWith(".mqxliff")
                || lc.endsWith(".mxliff") || lc.endsWith(".txlf") || lc.endsWith(".ttx") || lc.endsWith(".tmx");
    }

    /**
     * Searches depth first, entering each subfolder at the point where it appears in the sorted
     * listing.
     */
    private static void collectProjectFiles(File dir, List list) {
        // listFiles returns null for an unreadable folder or on an I/O error, which is treated
        // here like an empty folder.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Sorting by pathname comparison makes the load order, and therefore the ids, follow file
        // names within each folder.
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                collectProjectFiles(f, list);
            } else if (!f.getName().startsWith(".") && isProjectFile(f.getName().toLowerCase())) {
                list.add(f);
            }
        }
    }

    /**
     * Opens every bilingual file in the folder and its subfolders as one project. The kind of the
     * first file found (XLIFF, TTX or TMX) decides which files are taken.
     */
    public boolean loadGlueProject(File dir) {
        projectPath = dir.getPath();
        List found = new ArrayList();
        collectProjectFiles(dir, found);
        // An empty folder returns false and leaves projects unchanged.
        if (found.isEmpty()) {
            return false;
        }
        return loadList(found);
    }

    private static String kindOf(File f) {
        String lc = f.getName().toLowerCase();
        if (lc.endsWith(".ttx")) {
            return "ttx";
        } else if (lc.endsWith(".tmx")) {
            return "tmx";
        }
        // Every other extension, including all the XLIFF variants, counts as "xliff".
        return "xliff";
    }

    private boolean loadList(List files) {
        projects = new ArrayList();
        // Example: if the sorted list starts with a .ttx file, every .xlf and .tmx file in it is
        // skipped and only TTX files load.
        String kind = kindOf((File) files.get(0));
        // projects exists before any load starts. setXLIFF, setTTX and setTMX therefore append
        // each newly current file and number it by its position.
        for (Object o : files) {
            File f = (File) o;
            if (!kind.equals(kindOf(f))) {
                continue;
            }
            String lc = f.getName().toLowerCase();
            if (lc.endsWith(".sdlxliff")) {
                sdlxliffFile = true;
            }
            if (kind.equals("ttx")) {
                // Return values are ignored. A file that fails is logged and reported, and the
                // remaining files still load.
                loadTTX(f);
            } else if (kind.equals("tmx")) {
                loadTMX(f);
            } else {
                xliffFile = true;
                loadXLIFF(f);
            }
        }
        // If nothing loaded, the list is dropped again so the project behaves like a single-file
        // one.
        if (projects.isEmpty()) {
            projects = null;
            return false;
        }
        // Each load leaves the last loaded file current. This line makes the first file of the
        // list current instead.
        Object first = projects.get(0);
        if (first instanceof XLIFF) {
            setXLIFF((XLIFF) first);
        } else if (first instanceof TTX) {
            setTTX((TTX) first);
        } else if (first instanceof TMX) {
            setTMX((TMX) first);
        }
        return true;
    }

    /**
     * Unpacks a .sdlppx package into a folder of the same name beside it and opens its .sdlxliff
     * files.
     */
    public boolean makeZippedSDLProject(File file) {
        // Set before unpacking, so it stays set even when unpacking fails.
        packagePath = file.getPath();
        String fname = file.getName();
        int dot = fname.lastIndexOf('.');
        // Example: "/jobs/order.sdlppx" unpacks into "/jobs/order". A name with no dot, such as
        // "order", unpacks into "/jobs/order_files".
        File dir = new File(file.getParentFile(), dot != -1 ? fname.substring(0, dot) : fname + "_files");
        try {
            unzip(file, dir);
        } catch (IOException ex) {
            loadFailed(file, ex);
            return false;
        }
        // Set once unpacking has succeeded, before it is known whether any .sdlxliff file is
        // present.
        sdlxliffType = true;
        sdlxliffFile = true;
        List found = new ArrayList();
        collectProjectFiles(dir, found);
        List sdl = new ArrayList();
        // Only .sdlxliff files are kept, even though collectProjectFiles also finds the other
        // bilingual extensions.
        for (Object o : found) {
            File f = (File) o;
            if (f.getName().toLowerCase().endsWith(".sdlxliff")) {
                sdl.add(f);
            }
        }
        if (sdl.isEmpty()) {
            return false;
        }
        // The project path moves to the unpacked folder only when at least one file was found.
        projectPath = dir.getPath();
        // A single file loads without a project list, so no ids are assigned. projectPath still
        // names the folder.
        if (sdl.size() == 1) {
            return loadXLIFF((File) sdl.get(0));
        }
        return loadList(sdl);
    }

    /**
     * Opens a zipped project (.ctp, .mqxlz): its XLIFF is read from the archive and saved back into
     * it; the other entries (the source documents) are put beside the archive unless there already.
     */
    public boolean makeZippedCTProject(File file) {
        packagePath = file.getPath();
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry xentry = null;
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String lc = entry.getName().toLowerCase();
                // Only the first XLIFF entry found becomes the project file. Any later XLIFF entry
                // is treated as a document and copied out.
                if (xentry == null && (lc.endsWith(".xlf") || lc.endsWith(".xliff") || lc.endsWith(".mqxliff"))) {
                    xentry = entry;
                } else {
                    // Only the last part of the entry name is kept, so entries from subfolders of
                    // the archive all land directly beside it. An existing file is never
                    // overwritten.
                    File out = new File(file.getParentFile(), new File(entry.getName()).getName());
                    if (!out.exists()) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            // Files.copy without options fails when the target exists. The exists
                            // check above avoids that for files already present.
                            java.nio.file.Files.copy(in, out.toPath());
                        }
                    }
                }
            }
            // An archive with no XLIFF entry returns false, and the documents already copied out
            // remain.
            if (xentry == null) {
                return false;
            }
            xliffFile = true;
            XLIFF before = xliff;
            try (InputStream in = zip.getInputStream(xentry)) {
                parse(in, new XliffHandler(topui, this, false));
            }
            if (xliff == null || xliff == before) {
                return false;
            }
            xliff.setPath(file.getPath());
            // The project path becomes the archive itself, and the name of the entry the XLIFF
            // came from is stored with it.
            xliff.setZipPath(xentry.getName());
            setModeFromFile();
            return true;
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            loadFailed(file, ex);
            return false;
        }
    }

    private static void unzip(File file, File dir) throws IOException {
        // The separator is appended so that a sibling folder such as "order2" cannot pass the
        // prefix test meant for "order".
        String base = dir.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                File out = new File(dir, entry.getName());
                // entries may not leave the target folder
                if (!out.getCanonicalPath().startsWith(base)) {
                    // Example: an entry named "../notes.txt" resolves outside the folder and is
                    // skipped without an error.
                    continue;
                }
                if (entry.isDirectory()) {
                    // Directory entries only create folders. File entries below create their own
                    // parent folders too, because an archive need not list its folders first.
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    // Files left by an earlier unpack into the same folder are replaced.
                    java.nio.file.Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Picks the document to open after loading: the one last worked on (it keeps the last segment
     * id), or else the first one with units. A TTX starts at its first file.
     */
    public void chooseFile() {
        if (xliff != null) {
            List files = xliff.getFiles();
            XliffFile chosen = null;
            // The first document in file order that has a last segment id wins, even if later
            // documents also have one.
            for (Object o : files) {
                XliffFile f = (XliffFile) o;
                if (f != null && f.getLastID() != null) {
                    chosen = f;
                    break;
                }
            }
            if (chosen == null) {
                // Falls back to the first document that has contents. If there is none, the
                // current file stays as it was.
                List cfiles = xliff.getContentsFiles();
                if (!cfiles.isEmpty()) {
                    chosen = (XliffFile) cfiles.get(0);
                }
            }
            if (chosen != null) {
                xliff.setCurrentFile(chosen);
            }
        } else if (ttx != null && ttx.getCurrentFile() == null) {
            List files = ttx.getFiles();
            if (files != null && !files.isEmpty()) {
                ttx.setCurrentFile((Raw) files.get(0));
            }
        }
    }

    private static String getDocumentPath(XliffFile file) {
        String href = null;
        FileHeader header = file.getHeader();
        if (header != null) {
            // The skeleton reference is preferred. The "original" attribute is used when the
            // reference is missing or empty.
            href = header.getSkeletonReference();
        }
        if (href == null || href.length() == 0) {
            href = file.getAttribute("original");
        }
        return href;
    }

    /**
     * A moved project keeps its source documents beside the project file: a document not found at
     * its stored place is looked for there by name, and the references are updated.
     */
    public void checkSourceFilesReferences() {
        if (xliff == null) {
            return;
        }
        String dir = getProjectDirectory();
        if (dir == null) {
            return;
        }
        for (Object o : xliff.getFiles()) {
            XliffFile file = (XliffFile) o;
            if (file == null) {
                continue;
            }
            String href = getDocumentPath(file);
            // Documents that still exist, or that have no reference, are left unchanged.
            if (href == null || href.length() == 0 || new File(href).exists()) {
                continue;
            }
            String fname = href;
            // Both separators are checked so that a path written on either platform gives the bare
            // name. For example, "C:\docs\a.docx" gives "a.docx", which is then looked for in the
            // project folder.
            int i = Math.max(fname.lastIndexOf('/'), fname.lastIndexOf('\\'));
            if (i != -1) {
                fname = fname.substring(i + 1);
            }
            File moved = new File(dir, fname);
            if (moved.exists()) {
                FileHeader header = file.getHeader();
                if (header != null) {
                    header.setSkeletonReference(moved.getPath());
                }
                // The attribute is updated along with the header, so getDocumentPath finds the new
                // place whichever value it reads. The XLIFF is marked unsaved.
                file.setAttribute("original", moved.getPath());
                xliff.saved = false;
            }
        }
    }

    /**
     * Opens the source document of the file in the editor, once; it is found again by its path.
     */
    public void openSkeleton(XliffFile file) {
        if (file == null) {
            return;
        }
        String href = getDocumentPath(file);
        if (href == null || href.length() == 0) {
            return;
        }
        File doc = new File(href);
        // Only an existing regular file is opened. A folder or a missing path is skipped silently.
        if (!doc.isFile()) {
            return;
        }
        ResourceView rv = topui.getResourceView();
        // Open documents are found by their path, so calling this again for the same document
        // opens nothing.
        if (rv.getTranslatable(doc.getPath()) != null) {
            return;
        }
        // a LibreOffice project's document is opened in LibreOffice, which then stands for it
        if (libreOfficeMode == 1 && rv.openOOResource() && rv.getTranslatable(doc.getPath()) != null) {
            // openOOResource is called only in mode 1. If it fails, or the document is still not
            // registered afterwards, the normal opening below runs.
            return;
        }
        // The format comes from the document's datatype. An unrecognised datatype falls back to
        // the format chosen in the preferences.
        String format = FormatChooser.getFormatType(file.getAttribute("datatype"));
        if (format == null) {
            format = AppPreferences.format;
        }
        DocumentChooser chooser = new DocumentChooser(topui);
        Resource r = chooser.fileOpen(doc, format, AppPreferences.en, null, file.getAttributes());
        // Anything other than a Translatable, including null, is not registered.
        if (r instanceof Translatable) {
            rv.addTranslatable((Translatable) r);
        }
    }

    /**
     * The opened source document of the file, or null.
     */
    public Translatable getTranslatable(XliffFile file) {
        if (file == null) {
            return null;
        }
        String href = getDocumentPath(file);
        if (href == null || href.length() == 0) {
            return null;
        }
        // Looks up the path in the same form that openSkeleton used to register it, and never
        // opens anything.
        return topui.getResourceView().getTranslatable(new File(href).getPath());
    }

    /**
     * The opened source document of the current file, or null.
     */
    public Translatable getTranslatable() {
        // Null when there is no current XLIFF document.
        return getTranslatable(getCurrentFile());
    }

    /**
     * The target-language document given for alignment, opened on first use.
     */
    public Translatable getAlignedTranslatable() {
        XliffFile file = getCurrentFile();
        if (file == null || file.getHeader() == null) {
            return null;
        }
        // Read from the file's references under the "Aligned document" key. A missing entry gives
        // null.
        String href = file.getReference("Aligned document");
        if (href == null) {
            return null;
        }
        File doc = new File(href);
        if (!doc.isFile()) {
            return null;
        }
        ResourceView rv = topui.getResourceView();
        Translatable t = rv.getTranslatable(doc.getPath());
        if (t == null) {
            DocumentChooser chooser = new DocumentChooser(topui);
            // Unlike openSkeleton, this uses the XLIFF's own format rather than one derived from
            // the datatype.
            Resource r = chooser.fileOpen(doc, xliff.getFormat(), AppPreferences.en, null, file.getAttributes());
            if (r instanceof Translatable) {
                t = (Translatable) r;
                rv.addTranslatable(t);
            }
        }
        return t;
    }

    /* ---------------- documents of the project ---------------- */

    public void createFile(boolean add) {
        if (xliff != null) {
            // Only XLIFF projects can gain documents. For TTX and TMX projects this does nothing.
            xliff.getView().createFile(add);
        }
    }

    public void editFile() {
        if (xliff != null) {
            xliff.getView().editFile();
        } else if (ttx != null) {
            ttx.getView().editFile();
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().editFile();
        }
    }

    public void showFiles() {
        if (xliff != null) {
            // With a project list the dialog lists the project files. Otherwise it lists the
            // documents inside the single file.
            if (projects != null) {
                xliff.getMenu().showProjectsDialog(projects);
            } else {
                xliff.getMenu().showFilesDialog();
            }
        } else if (ttx != null) {
            if (projects != null) {
                ttx.getView().getMenu().showProjectsDialog(projects);
            } else {
                ttx.getView().getMenu().showFilesDialog();
            }
        } else if (tmx != null && tmx.getView() != null && projects != null) {
            tmx.getView().getMenu().showProjectsDialog(projects);
        }
    }

    public void showRemoveFiles() {
        if (xliff != null) {
            if (projects != null) {
                xliff.getMenu().showRemoveProjectsDialog(projects);
            } else {
                xliff.getMenu().showRemoveFilesDialog();
            }
        } else if (tmx != null && tmx.getView() != null && projects != null) {
            tmx.getView().getMenu().showRemoveProjectsDialog(projects);
        }
    }

    /**
     * Takes the document out of the project; its opened source document is closed too.
     */
    public void removeFile(XliffFile file) {
        if (xliff == null || file == null) {
            return;
        }
        XliffWorkflow flow = xliff.getWorkflow();
        if (flow != null) {
            // Cancelled first, so the workflow stops holding a unit of the document being removed.
            flow.cancelCheck();
        }
        Translatable tr = getTranslatable(file);
        if (tr != null) {
            topui.getResourceView().removeTranslatable(tr);
            ((Resource) tr).closeResource();
        }
        // The units are cleared before the file leaves the XLIFF, so any other holder of this body
        // then sees it empty.
        FileBody body = file.getBody();
        if (body != null) {
            body.getTransUnits().clear();
        }
        xliff.removeFile(file);
        xliff.saved = false;
    }

    public void removeAllFiles() {
        if (xliff == null) {
            return;
        }
        // Iterating over a copy lets removeFile change the XLIFF's own file list without
        // disturbing this loop.
        List files = new ArrayList(xliff.getFiles());
        for (Object o : files) {
            removeFile((XliffFile) o);
        }
        // The shared unit memory is emptied only here, after all documents are gone.
        projectMemory.clear();
    }

    /**
     * Replaces the current document by a new version: the translations of the old one are kept
     * in a replacement memory, and after the new one is segmented its exact matches are filled in
     * from there (setExactMachesFromReplacementMemory).
     */
    public void replaceFile() {
        XliffFile file = getCurrentFile();
        if (file == null) {
            return;
        }
        FileBody body = file.getBody();
        // An empty document has nothing to keep, so no replacement memory is made and any earlier
        // one is left in place.
        if (body != null && body.getTUCount() > 0) {
            Memory m = new Memory("");
            m.setMainView(topui);
            m.setSourceLangCode(file.getAttribute("source-language"));
            m.setTargetLangCode(file.getAttribute("target-language"));
            // Sized by the unit count of the old version.
            m.newTM(body.getTUCount());
            Converter conv = new Converter(this, m);
            conv.setMainView(topui);
            conv.toReplacementMemory();
            // Kept until the new version has been segmented, when
            // setExactMachesFromReplacementMemory uses it.
            replacementMemory = m;
        }
        // the old version's document is closed; the new one is opened under the same name
        Translatable tr = getTranslatable(file);
        if (tr != null) {
            topui.getResourceView().removeTranslatable(tr);
            ((Resource) tr).closeResource();
        }
        // The view performs the actual replacement. This method only saves the translations and
        // closes the old document.
        xliff.getView().replaceFile(file);
    }

    public void setExactMachesFromReplacementMemory() {
        if (replacementMemory == null) {
            return;
        }
        Memory m = replacementMemory;
        // Cleared before use, so a second call finds nothing and returns at once.
        replacementMemory = null;
        TranslationHandler handler = new TranslationHandler(topui);
        handler.autotranslateWithReplacementMemory(this, m);
    }

    /**
     * Numbers the XLIFF files of the list again after one was removed; their units follow.
     */
    public void resetFileIDs() {
        if (projects == null) {
            return;
        }
        // Ids become list positions again. For example, after the file with id 1 of three is
        // removed, the files that had ids 0 and 2 now get 0 and 1.
        for (int i = 0; i < projects.size(); i++) {
            Object o = projects.get(i);
            if (o instanceof XLIFF) {
                XLIFF x = (XLIFF) o;
                x.setID(i);
                for (Object f : x.getFiles()) {
                    FileBody body = ((XliffFile) f).getBody();
                    if (body != null) {
                        // Each unit of an XLIFF carries its file's project id as well, so the
                        // units are renumbered along with the file.
                        for (Object u : body.getTransUnits()) {
                            ((XLIFFUnit) u).setProjectID(i);
                        }
                    }
                }
            } else if (o instanceof TTX) {
                ((TTX) o).setID(i);
            } else if (o instanceof TMX) {
                ((TMX) o).setID(i);
            }
        }
    }

    /**
     * Numbers all units again, across the files in project order, after units were split or
     * joined: the id counts through the whole project, the number through each file.
     */
    public void resetUnitsIDs() {
        List xliffs = new ArrayList();
        if (projects != null) {
            for (Object o : projects) {
                if (o instanceof XLIFF) {
                    xliffs.add(o);
                }
            }
        } else if (xliff != null) {
            xliffs.add(xliff);
        }
        // Example: two documents with 3 and 2 units get ids 1 to 5 and numbers 1, 2, 3, 1, 2, and
        // unitCounter ends at 5.
        int uid = 0;
        for (Object o : xliffs) {
            for (Object f : ((XLIFF) o).getFiles()) {
                FileBody body = ((XliffFile) f).getBody();
                if (body == null) {
                    continue;
                }
                int number = 0;
                for (Object u : body.getTransUnits()) {
                    XLIFFUnit tu = (XLIFFUnit) u;
                    tu.setUnitID(++uid);
                    tu.setUnitNumber(++number);
                }
            }
        }
        // The static counter is left at the last id given, or at 0 when there are no units.
        XLIFF.unitCounter = uid;
    }

    /* ---------------- building units (Workflow, Converter) ---------------- */

    public void prepareTransUnit() {
        if (xliff != null) {
            xliff.prepareTransUnit();
        }
    }

    public void createTransUnit(String source, String target, String segBreak, int position, int length, int state, String note) {
        if (xliff != null) {
            // Each unit created marks the XLIFF unsaved.
            xliff.createTransUnit(source, target, segBreak, position, length, state, note);
            xliff.saved = false;
        }
    }

    public void makeBinaryUnit(String url) {
        if (xliff != null) {
            xliff.makeBinaryUnit(url);
        }
    }

    public BinaryUnit getCurrentBinUnit() {
        XliffFile file = getCurrentFile();
        if (file == null || file.getBody() == null) {
            return null;
        }
        // Null while no image unit is current, or when there is no document.
        return file.getBody().getCurrentBU();
    }

    /**
     * New units go into the body again, not into the current image unit.
     */
    public void cancelBinaryMode() {
        XliffFile file = getCurrentFile();
        if (file != null && file.getBody() != null) {
            file.getBody().setCurrentBU(null);
        }
    }

    /**
     * End of the last segment, where the workflow resumes segmenting the source document.
     */
    public int getLastPosition() {
        // Returns -1 when there is no current document. Otherwise the value comes from the XLIFF.
        if (getCurrentFile() == null) {
            return -1;
        }
        return xliff.getLastSourcePosition();
    }

    public int getAlignmentPosition() {
        if (getCurrentFile() == null) {
            return -1;
        }
        return xliff.getLastTargetPosition();
    }

    public void setAlignmentPosition(int position, int length, String segBreak) {
        if (getCurrentFile() != null) {
            xliff.setTargetPosition(position, length, segBreak);
        }
    }

    public String getFromMemory(String source, String[] segmentTags) {
        if (xliff != null) {
            return xliff.getFromMemory(source, segmentTags);
        } else if (ttx != null) {
            return ttx.getFromMemory(source, segmentTags);
        } else if (tmx != null) {
            // The TMX lookup ignores the segment tags.
            return tmx.getFromMemory(source);
        }
        return null;
    }

    public StringBuffer toAutoCompletion() {
        if (xliff != null) {
            return xliff.toAutoCompletion();
        } else if (ttx != null) {
            return ttx.toAutoCompletion();
        } else if (tmx != null) {
            return tmx.toAutoCompletion();
        }
        // Returns an empty buffer, never null, when nothing is loaded.
        return new StringBuffer();
    }

    /* ---------------- workflows and the current unit ---------------- */

    /**
     * Gives the current file the review workflow for the running translation workflow.
     */
    public void initWorkflow(Workflow process) {
        // Only the kind that wins the usual precedence order gets a review workflow. Files of the
        // other kinds keep theirs.
        if (xliff != null) {
            xliff.setWorkflow(new XliffWorkflow(topui, process, xliff));
        } else if (ttx != null) {
            ttx.setWorkflow(new TTXWorkflow(topui, process, ttx));
        } else if (tmx != null) {
            tmx.setWorkflow(new TMXWorkflow(topui, process, tmx));
        }
    }

    /**
     * Moving through units needs a review workflow; without a running translation workflow one
     * is made for it.
     */
    private void assertWorkflow() {
        // Checks the same kind that initWorkflow would pick, so a TTX workflow is not checked
        // while an XLIFF is current.
        boolean missing = (xliff != null && xliff.getWorkflow() == null)
                || (xliff == null && ttx != null && ttx.getWorkflow() == null)
                || (xliff == null && ttx == null && tmx != null && tmx.getWorkflow() == null);
        if (!missing) {
            return;
        }
        // A running translation workflow is reused. Otherwise a new one is created and registered
        // with the manager so that later calls find it.
        Workflow process = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (process == null) {
            process = new Workflow(topui);
            topui.getWorkflowView().getWorkflowManager().setWorkflow(process);
        }
        initWorkflow(process);
    }

    public void removeWorkflow() {
        // Unlike most methods here, this clears the workflow of all three kinds, not only the one
        // that takes precedence.
        if (xliff != null) {
            xliff.setWorkflow(null);
        }
        if (ttx != null) {
            ttx.setWorkflow(null);
        }
        if (tmx != null) {
            tmx.setWorkflow(null);
        }
    }

    /**
     * Leaves review: the review workflow forgets its unit, so the next move starts again.
     */
    public void cancelReviewMode() {
        // The review flag is cleared even when no file is loaded.
        topui.getWorkflowView().getWorkflowManager().setReview(false);
        if (xliff != null && xliff.getWorkflow() != null) {
            xliff.getWorkflow().cancelCheck();
        } else if (ttx != null && ttx.getWorkflow() != null) {
            ttx.getWorkflow().cancelCheck();
        } else if (tmx != null && tmx.getWorkflow() != null) {
            tmx.getWorkflow().cancelCheck();
        }
    }

    /**
     * Opens a unit or a note. "#n" opens unit n of the current list, "#-1" the next, "#-2" the
     * previous, "#-3" joins, "#-4" redraws; "#n_Nk" and "#n_Ak" edit note or alternative k of
     * unit n.
     */
    public void edit(String s) {
        if (s == null) {
            return;
        }
        // Makes sure a review workflow exists before the file interprets the code.
        assertWorkflow();
        if (xliff != null) {
            xliff.edit(s);
        } else if (ttx != null) {
            ttx.edit(s);
        } else if (tmx != null) {
            tmx.edit(s);
        }
    }

    /**
     * Opens unit no ("#no") when the current list has it.
     */
    public void edit(String s, int no) {
        // Example: with 10 units, no values from 0 to 9 pass, while 10 or -1 do nothing. s is
        // passed on unchanged, so no serves only as a bounds check.
        if (no >= 0 && no < getCurrentUnitsNumber()) {
            edit(s);
        }
    }

    public void editFirst() {
        edit("#0");
    }

    public void editLast() {
        // A TTX on its own is moved to its end with the "END" code rather than a unit number.
        if (ttx != null && xliff == null) {
            assertWorkflow();
            ttx.edit("END");
            return;
        }
        int n = getCurrentUnitsNumber();
        if (n > 0) {
            // Example: with 5 units this opens "#4". With no units nothing happens.
            edit("#" + (n - 1));
        }
    }

    /**
     * Opens the unit shown as current; after loading, the unit last worked on.
     */
    public void editCurrent() {
        int i = getCurrenTUIndex();
        if (i < 0) {
            String id = null;
            if (xliff != null) {
                XliffFile file = xliff.getCurrentFile();
                // Outside glue mode, and for XLIFFs with the flag tested here, the current
                // document's own last id is used. Otherwise the XLIFF-wide last id is used.
                if (!glue && xliff.isCafeTranXLIFF && file != null) {
                    id = file.getLastID();
                } else {
                    id = xliff.getLastID();
                }
            } else if (ttx != null) {
                id = ttx.getLastID();
            } else if (tmx != null) {
                id = tmx.getLastID();
            }
            i = 0;
            if (id != null) {
                try {
                    // Example: a last id of "12" opens "#12". A missing or non-numeric id such as
                    // "a7" opens "#0".
                    i = Integer.parseInt(id);
                } catch (NumberFormatException ex) {
                    i = 0;
                }
            }
        }
        edit("#" + i);
    }

    /**
     * Index of the opened unit in the current list, or -1.
     */
    public int getCurrenTUIndex() {
        if (xliff != null) {
            return xliff.getView().getCurrentTUIndex();
        } else if (ttx != null) {
            return ttx.getView().getCurrentTUIndex();
        } else if (tmx != null && tmx.getView() != null) {
            return tmx.getView().getCurrentTUIndex();
        }
        // Also -1 when nothing is loaded, or when the TMX has no view.
        return -1;
    }

    public int getCurrentUnitsNumber() {
        if (xliff != null) {
            return xliff.getView().getCurrentUnitsSize();
        } else if (ttx != null) {
            return ttx.getView().getCurrentUnitsSize();
        } else if (tmx != null && tmx.getView() != null) {
            return tmx.getView().getCurrentUnitsSize();
        }
        // Returns 0 when nothing is loaded, which makes edit(String, int) and editLast do nothing.
        return 0;
    }

    /**
     * The unit being edited; while no unit is open, the unit last added to the document.
     */
    public XMLElement getCurrentTransUnit() {
        if (xliff != null) {
            XliffWorkflow flow = xliff.getWorkflow();
            // The unit under review wins. Without one, the current unit of the current document's
            // body is returned.
            if (flow != null && flow.getCheckTransUnit() != null) {
                return flow.getCheckTransUnit();
            }
            XliffFile file = xliff.getCurrentFile();
            if (file != null && file.getBody() != null) {
                return file.getBody().getCurrentTU();
            }
        } else if (ttx != null) {
            TTXWorkflow flow = ttx.getWorkflow();
            if (flow != null) {
                // TTX and TMX have no fallback, so without a unit under review this can return
                // null.
                return flow.getCheckTransUnit();
            }
        } else if (tmx != null) {
            TMXWorkflow flow = tmx.getWorkflow();
            if (flow != null) {
                return flow.getCheckTransUnit();
            }
        }
        return null;
    }

    public boolean isCurrentSegmentEmpty() {
        if (xliff != null && xliff.getWorkflow() != null) {
            return xliff.getWorkflow().isTargetSegmentEmpty();
        }
        Workflow process = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (process != null) {
            // Without a review workflow, the running translation workflow's target is tested. With
            // no workflow at all, the segment counts as empty.
            return process.getTarget().length() == 0;
        }
        return true;
    }

    /**
     * Position in the unfiltered list to go back to when the segments filter is switched off.
     */
    public int getCurrentTUIndexNoFilter() {
        return currentTUIndexNoFilter;
    }

    public void setCurrentTUIndexNoFilter(int index) {
        currentTUIndexNoFilter = index;
    }

    /**
     * Switching the filter on keeps the position in the unfiltered list.
     */
    public void setFilteredWorkflow(boolean flag) {
        // The position is saved only when the filter goes from off to on, so turning it on twice
        // keeps the first saved position.
        if (flag && !filter) {
            if (xliff != null && xliff.getWorkflow() != null) {
                currentTUIndexNoFilter = xliff.getWorkflow().getCheckTUIndex();
            } else if (ttx != null && ttx.getWorkflow() != null) {
                currentTUIndexNoFilter = ttx.getWorkflow().getCheckTUIndex();
            } else if (tmx != null && tmx.getWorkflow() != null) {
                currentTUIndexNoFilter = tmx.getWorkflow().getCheckTUIndex();
            }
        }
        filter = flag;
        if (xliff != null) {
            // The view methods are static, so the filter applies to all views of that kind at
            // once.
            XliffView.setFilteredWorkflow(flag);
        } else if (ttx != null) {
            TTXView.setFilteredWorkflow(flag);
        } else if (tmx != null) {
            TMXView.setFilteredWorkflow(flag);
        }
    }

    /**
     * The units QA found become the filtered list.
     */
    public void setQAFilteredWorkflow(List list) {
        // Unlike setFilteredWorkflow, this saves no unfiltered position.
        filter = true;
        if (xliff != null) {
            XliffView.setQAFilteredUnits(list);
        } else if (ttx != null) {
            TTXView.setQAFilteredUnits(list);
        } else if (tmx != null) {
            TMXView.setQAFilteredUnits(list);
        }
    }

    public boolean isQAFilterWorkflow() {
        if (xliff != null) {
            return XliffView.hasQAFilter();
        } else if (ttx != null) {
            return TTXView.hasQAFilter();
        } else if (tmx != null) {
            return TMXView.hasQAFilter();
        }
        return false;
    }

    /**
     * All documents of the project file as one list; the choice is stored in the XLIFF.
     */
    public void setGluedWorkflow(boolean flag) {
        glue = flag;
        if (xliff != null) {
            xliff.getView().setGluedWorkflow(flag);
            // Stored as the text "true" or "false", and the XLIFF is marked unsaved. For TTX and
            // TMX only the view changes.
            xliff.setGlueMode(flag ? "true" : "false");
            xliff.saved = false;
        } else if (ttx != null) {
            ttx.getView().setGluedWorkflow(flag);
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().setGluedWorkflow(flag);
        }
    }

    /**
     * All project files of a folder or package as one list.
     */
    public void setSuperGluedWorkflow(boolean flag) {
        // The flag changes for every kind, but only an XLIFF view is told about it.
        superglue = flag;
        if (xliff != null) {
            xliff.getView().setSuperGluedWorkflow(flag);
        }
    }

    public void cancelGluedWorkflows() {
        // The view of each loaded kind is reset, and then both flags are cleared.
        if (xliff != null) {
            xliff.getView().cancelGluedWorkflows();
        }
        if (ttx != null) {
            ttx.getView().cancelGluedWorkflows();
        }
        if (tmx != null && tmx.getView() != null) {
            tmx.getView().cancelGluedWorkflows();
        }
        glue = false;
        superglue = false;
    }

    public void splitSegment() {
        if (xliff != null && xliff.getWorkflow() != null) {
            xliff.getWorkflow().splitTU();
        } else if (ttx != null && ttx.getWorkflow() != null) {
            ttx.getWorkflow().splitTU();
        } else if (tmx != null && tmx.getWorkflow() != null) {
            tmx.getWorkflow().splitTU();
        }
    }

    public void splitSegment(int sourceCaret, int targetCaret) {
        if (xliff != null && xliff.getWorkflow() != null) {
            // Splitting at given caret positions exists only for XLIFF.
            xliff.getWorkflow().splitTU(sourceCaret, targetCaret);
        }
    }

    public void createNote() {
        if (xliff != null) {
            // Notes can be added to XLIFF and TMX units only, and alternatives below to XLIFF
            // units only.
            xliff.createTUNote();
        } else if (tmx != null) {
            tmx.createTUNote();
        }
    }

    public void createAltTrans() {
        if (xliff != null) {
            xliff.createAltTrans();
        }
    }

    public void toggleBookmark() {
        // Bookmarks exist for XLIFF and TTX. A TMX project ignores this call.
        if (xliff != null) {
            xliff.toggleBookmark();
        } else if (ttx != null) {
            ttx.toggleBookmark();
        }
    }

    public void analyse(Memory m) {
        // Analysis and pretranslation both need a review workflow, so one is ensured first.
        assertWorkflow();
        if (xliff != null) {
            xliff.getWorkflow().analyse(m);
        } else if (ttx != null) {
            ttx.getWorkflow().analyse(m);
        } else if (tmx != null) {
            tmx.getWorkflow().analyse(m);
        }
    }

    public void pretranslateFromCurrentSegment(Memory m) {
        assertWorkflow();
        if (xliff != null) {
            xliff.getWorkflow().pretranslate(m);
        } else if (ttx != null) {
            ttx.getWorkflow().pretranslate(m);
        } else if (tmx != null) {
            tmx.getWorkflow().pretranslate(m);
        }
    }

    /**
     * Source and target must hold the same number of tags before the translation workflow moves
     * on; uncleaned and text formats and external-tool files are not checked.
     */
    public boolean checkTagsQA() {
        if (xliff == null) {
            return true;
        }
        WorkflowManager man = topui.getWorkflowView().getWorkflowManager();
        Workflow process = man.getWorkflow();
        if (process == null) {
            return true;
        }
        String target = process.getTarget();
        // An empty target passes, so untranslated segments can be left behind.
        if (target.length() == 0) {
            return true;
        }
        String formatName = xliff.getFormat();
        // Also passes when the XLIFF's format is unknown.
        if (formatName == null || formatName.indexOf("Uncleaned") != -1 || formatName.startsWith("Text") || xliff.isExternalToolXLIFF) {
            return true;
        }
        int i = XMLHelper.countTags(process.getSource());
        int j = XMLHelper.countTags(target);
        // Example: a source with two tags and a target with one stop the timers, show the message
        // and return false.
        if (i != j) {
            man.stopTimer();
            man.standByTimer(false);
            JOptionPane.showMessageDialog(topui,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER SOURCE TAGS TO TARGET. TYPE A TAG NUMBER AND PRESS ESC KEY."),
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS QA"),
                    JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }

    public String getTagsFormat(String tid) {
        if (xliff != null && xliff.getWorkflow() != null) {
            // Tag formats are available for XLIFF only. TTX and TMX projects get null.
            return xliff.getWorkflow().getTagsFormat(tid);
        }
        return null;
    }

    public String getTagsXML(String tid, boolean source) {
        if (xliff != null && xliff.getWorkflow() != null) {
            return xliff.getWorkflow().getTagsXML(tid, source);
        } else if (ttx != null && ttx.getWorkflow() != null) {
            return ttx.getWorkflow().getTagsXML(tid, source);
        } else if (tmx != null && tmx.getWorkflow() != null) {
            return tmx.getWorkflow().getTagsXML(tid, source);
        }
        return null;
    }

    /* ---------------- views ---------------- */

    public void updateViewMode(int viewMode) {
        if (xliff != null) {
            // A TMX without a view is skipped here and in the other view methods below.
            xliff.getView().setViewMode(viewMode);
        } else if (ttx != null) {
            ttx.getView().setViewMode(viewMode);
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().setViewMode(viewMode);
        }
    }

    public void refreshView() {
        if (xliff != null) {
            xliff.getView().refreshView();
        } else if (ttx != null) {
            ttx.getView().refreshView();
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().refreshView();
        }
    }

    public void updateSegmentView() {
        if (xliff != null) {
            xliff.getView().updateSegmentView();
        }
    }

    public void updateContentView() {
        if (xliff != null) {
            xliff.getView().updateContentView();
        } else if (ttx != null) {
            ttx.getView().updateContentView();
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().updateContentView();
        }
    }

    public void nextTUS() {
        if (xliff != null) {
            xliff.getView().nextTUS();
        } else if (ttx != null) {
            ttx.getView().nextTUS();
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().nextTUS();
        }
    }

    public void previousTUS() {
        if (xliff != null) {
            xliff.getView().previousTUS();
        } else if (ttx != null) {
            ttx.getView().previousTUS();
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().previousTUS();
        }
    }

    public void viewRange(int from, int to) {
        if (xliff != null) {
            // Ranges, sorting and search go to the file itself rather than its view, so they also
            // run for a TMX that has no view.
            xliff.viewRange(from, to);
        } else if (ttx != null) {
            ttx.viewRange(from, to);
        } else if (tmx != null) {
            tmx.viewRange(from, to);
        }
    }

    public void sort() {
        if (xliff != null) {
            xliff.sort();
        } else if (ttx != null) {
            ttx.sort();
        } else if (tmx != null) {
            tmx.sort();
        }
    }

    public void sortByLength(boolean longToShort) {
        if (xliff != null) {
            xliff.sortByLength(longToShort);
        } else if (ttx != null) {
            ttx.sortByLength(longToShort);
        } else if (tmx != null) {
            tmx.sortByLength(longToShort);
        }
    }

    public void searchProjectFile(String s, String r, int searchMode) {
        if (xliff != null) {
            xliff.searchFile(s, r, searchMode);
        } else if (ttx != null) {
            ttx.searchFile(s, r, searchMode);
        } else if (tmx != null) {
            tmx.searchFile(s, r, searchMode);
        }
    }

    public void showPopUp(Component comp, int x, int y, XMLElement tu) {
        if (xliff != null) {
            xliff.getView().showPopUp(comp, x, y, tu);
        } else if (ttx != null) {
            ttx.getView().showPopUp(comp, x, y, tu);
        } else if (tmx != null && tmx.getView() != null) {
            tmx.getView().showPopUp(comp, x, y, tu);
        }
    }

    /* ---------------- clipboard projects ---------------- */

    /**
     * First unit of the text copied last; the block from there on goes back to the clipboard.
     */
    public void setExportStartTU(int no) {
        exportStartTU = no;
    }

    public void sendCurrentBlockToClipboard() {
        if (xliff == null) {
            return;
        }
        // Sends the text from exportStartTU onwards. If the text is null, nothing is sent.
        String text = xliff.getView().fetchTextSegments(exportStartTU);
        if (text == null) {
            return;
        }
        // The preference decides whether plain text or HTML goes to the clipboard.
        if (!AppPreferences.clipboardHTMLExport) {
            topui.getResourceView().addTargetToClipboard(text);
        } else {
            topui.getResourceView().addHTMLTargetToClipboard(text);
        }
    }

    /* ---------------- saving ---------------- */

    /**
     * Writes the project file(s); with saveAs, or when the project has no file yet, asks where.
     * A closed project is not saved.
     */
    public void saveProject(boolean saveAs) {
        // A closed project returns at once, whatever saveAs says.
        if (closed) {
            return;
        }
        if (xliff != null) {
            // In a folder project, each XLIFF that is unsaved is written, and the current one is
            // always written. saveAs is handled further down, and only for the current file.
            if (projects != null && !saveAs) {
                for (Object o : projects) {
                    if (o instanceof XLIFF) {
                        XLIFF x = (XLIFF) o;
                        if (!x.saved || x == xliff) {
                            writeXLIFF(x);
                        }
                    }
                }
                return;
            }
            if (saveAs || xliff.getPath() == null) {
                // a new project without documents has nothing to keep yet
                if (!saveAs && xliff.getFiles().isEmpty()) {
                    return;
                }
                // Example: a project named "book" is offered as "book.xlf". The chosen path
                // becomes the XLIFF's path before the write.
                String path = choosePath(".xlf");
                // Cancelling the dialog writes nothing and keeps the old path.
                if (path == null) {
                    return;
                }
                xliff.setPath(path);
            }
            writeXLIFF(xliff);
        } else if (ttx != null) {
            // TTX and TMX files are written in place. For them, saveAs is ignored and files
            // without a path are skipped.
            List list = projects != null ? projects : java.util.Collections.singletonList(ttx);
            for (Object o : list) {
                TTX t = (TTX) o;
                if (t.getPath() != null) {
                    try {
                        t.writeXMLFormat();
                    } catch (IOException ex) {
                        // A failure on one file is reported, and the remaining files are still
                        // written.
                        saveFailed(ex);
                    }
                }
            }
        } else if (tmx != null) {
            List list = projects != null ? projects : java.util.Collections.singletonList(tmx);
            for (Object o : list) {
                TMX t = (TMX) o;
                if (t.getPath() != null) {
                    try {
                        t.writeXMLFormat();
                    } catch (IOException ex) {
                        saveFailed(ex);
                    }
                }
            }
        }
    }

    /**
     * Writes the project file at the given place, which it keeps from then on.
     */
    public void saveProject(String path) {
        if (closed || xliff == null) {
            return;
        }
        // The new path is kept even if the write below fails.
        xliff.setPath(path);
        writeXLIFF(xliff);
    }

    private void writeXLIFF(XLIFF x) {
        // A file without a path is skipped silently, which lets the folder loop above call this
        // for each XLIFF.
        if (x.getPath() == null) {
            return;
        }
        try {
            x.writeXMLFormat();
        } catch (IOException ex) {
            saveFailed(ex);
        }
    }

    private void saveFailed(IOException ex) {
        Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
        String m = ex.getMessage();
        // Shown on the calling thread. If the exception has no message, its toString is used
        // instead.
        JOptionPane.showMessageDialog(topui, m != null ? m : ex.toString(),
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILE CREATION FAILED!"),
                JOptionPane.ERROR_MESSAGE);
    }

    private String choosePath(String ext) {
        JFileChooser fc = new JFileChooser();
        String dir = getProjectDirectory();
        if (dir == null) {
            // Falls back to the preferred project folder while the project has no path.
            dir = AppPreferences.projectDirectory;
        }
        if (dir != null) {
            fc.setCurrentDirectory(new File(dir));
        }
        String n = getName();
        if (n != null) {
            // Only the last part of the name is offered, and the extension is added when missing,
            // compared without regard to case.
            n = new File(n).getName();
            if (!n.toLowerCase().endsWith(ext)) {
                n += ext;
            }
            fc.setSelectedFile(new File(fc.getCurrentDirectory(), n));
        }
        if (fc.showSaveDialog(topui) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        String path = fc.getSelectedFile().getPath();
        // Example: typing "out" saves as "out.xlf", while "OUT.XLF" is kept as typed.
        if (!path.toLowerCase().endsWith(ext)) {
            path += ext;
        }
        return path;
    }

    /* ---------------- output ---------------- */

    /**
     * The file beside the project that an export writes: "<project>.ext", or for a folder
     * project "<folder>/<folder>.ext".
     */
    private File getExportFile(String ext) {
        String path = getProjectPath();
        if (path == null) {
            // With no project path at all, the export goes to the user's home folder as "project"
            // plus the extension.
            return new File(System.getProperty("user.home"), "project" + ext);
        }
        File file = new File(path);
        if (file.isDirectory()) {
            // Example: the folder project "/work/job" exports HTML to "/work/job/job.html".
            return new File(file, file.getName() + ext);
        }
        String fname = file.getName();
        // Only the last extension is removed: "/work/book.xlf" gives "/work/book.html" and
        // "a.b.xlf" gives "a.b.html".
        int dot = fname.lastIndexOf('.');
        if (dot != -1) {
            fname = fname.substring(0, dot);
        }
        return new File(file.getParentFile(), fname + ext);
    }

    private static void writeText(File file, String text) throws IOException {
        // Written as UTF-8, replacing any existing file.
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            w.write(text);
        }
    }

    /**
     * 1 to a TMX memory, 2 to an HTML file, 3 to a text file of the targets, 4 to a package with
     * the project file and its source documents, 5 (clipboard projects) all translated text to
     * the clipboard. Files 2 to 4 are written beside the project file.
     */
    public void exportProject(int as) {
        File out = null;
        try {
            switch (as) {
                case 1: {
                    Memory m = new Memory("");
                    m.setMainView(topui);
                    m.setSourceLangCode(AppPreferences.fileSLang);
                    m.setTargetLangCode(AppPreferences.fileTLang);
                    // Started with room for 1000 entries. Converter fills it from the project, and
                    // the memory is then saved.
                    m.newTM(1000);
                    Converter conv = new Converter(this, m);
                    conv.setMainView(topui);
                    conv.toMemory();
                    m.saveMemory(true);
                    // Returns before the status bar line, which needs a written file.
                    return;
                }
                case 2: {
                    String html = null;
                    if (xliff != null) {
                        html = xliff.getView().fetchHTMLContent();
                    } else if (ttx != null) {
                        html = ttx.getView().fetchHTMLContent();
                    } else if (tmx != null && tmx.getView() != null) {
                        html = tmx.getView().fetchHTMLContent();
                    }
                    // Nothing is written when no view supplies content.
                    if (html == null) {
                        return;
                    }
                    out = getExportFile(".html");
                    writeText(out, html);
                    break;
                }
                case 3: {
                    String text = null;
                    if (xliff != null) {
                        text = xliff.getView().fetchTextSegments();
                    } else if (ttx != null) {
                        text = ttx.getTargetFile();
                    } else if (tmx != null && tmx.getView() != null) {
                        text = tmx.getView().fetchTextTargetSegments();
                    }
                    if (text == null) {
                        return;
                    }
                    out = getExportFile(".txt");
                    writeText(out, text);
                    break;
                }
                case 4: {
                    if (xliff == null) {
                        return;
                    }
                    // Saves first, so the package holds the current project file. If saving
                    // produced no path, for example because the dialog was cancelled, no package
                    // is made.
                    saveProject(false);
                    if (xliff.getPath() == null) {
                        return;
                    }
                    out = getExportFile(".ctp");
                    writePackage(out);
                    break;
                }
                case 5: {
                    // Needs a current XLIFF document. The PlainDocument only serves as the target
                    // for the translated text.
                    if (getCurrentFile() == null) {
                        return;
                    }
                    Document doc = new PlainDocument();
                    xliff.translate(doc);
                    String text;
                    try {
                        text = doc.getText(0, doc.getLength());
                    } catch (BadLocationException ex) {
                        // A bad offset in this freshly made document ends the export without any
                        // message.
                        return;
                    }
                    if (!AppPreferences.clipboardHTMLExport) {
                        topui.getResourceView().addTargetToClipboard(text);
                    } else {
                        topui.getResourceView().addHTMLTargetToClipboard(text);
                    }
                    return;
                }
                default:
                    // Any other number does nothing.
                    return;
            }
        } catch (IOException ex) {
            // Write failures are reported and leave the status bar unchanged.
            saveFailed(ex);
            return;
        }
        // Only cases 2, 3 and 4 reach this line, and each of them has set out.
        topui.getMainStatusBar().setText(out.getPath());
    }

    private void writePackage(File out) throws IOException {
        File xlf = new File(xliff.getPath());
        // a project opened from a package is itself the package: its entries go into a new one
        boolean same = xlf.getAbsoluteFile().equals(out.getAbsoluteFile());
        // Example: a project opened from "/jobs/order.ctp" exports to that same file. The package
        // is therefore written to a temporary file in the same folder and then moved over the
        // archive.
        File dest = same ? File.createTempFile("package", ".tmp", out.getAbsoluteFile().getParentFile()) : out;
        // Holds the entry names already written. ZipOutputStream rejects a duplicate name, so a
        // later file with a name already in this list is skipped.
        List added = new ArrayList();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(dest))) {
            if (same) {
                // When writing over the archive, the old archive's entries are copied. Otherwise
                // the project file is added under its own name.
                copyZipEntries(zos, xlf, added);
            } else {
                addToZip(zos, xlf, added);
            }
            // Source documents go in flat, by name only, so two documents with the same name in
            // different folders produce a single entry.
            for (Object o : xliff.getFiles()) {
                XliffFile f = (XliffFile) o;
                String href = f != null ? getDocumentPath(f) : null;
                if (href != null && href.length() > 0) {
                    File doc = new File(href);
                    if (doc.isFile()) {
                        addToZip(zos, doc, added);
                    }
                }
            }
        } catch (IOException ex) {
            // On failure the temporary file is removed and the error is passed on to
            // exportProject.
            if (same) {
                dest.delete();
            }
            throw ex;
        }
        if (same) {
            // The archive is replaced only after the new one has been written completely.
            java.nio.file.Files.move(dest.toPath(), out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void copyZipEntries(ZipOutputStream zos, File file, List added) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> en = zip.entries();
            byte[] buf = new byte[8192];
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                // Directory entries are not copied, because the entry names already imply the
                // folders.
                if (entry.isDirectory() || added.contains(entry.getName())) {
                    continue;
                }
                added.add(entry.getName());
                // A fresh entry carrying only the name is written, so its size and compression are
                // worked out again.
                zos.putNextEntry(new ZipEntry(entry.getName()));
                try (InputStream in = zip.getInputStream(entry)) {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        zos.write(buf, 0, n);
                    }
                }
                zos.closeEntry();
            }
        }
    }

    private static void addToZip(ZipOutputStream zos, File file, List added) throws IOException {
        // The entry name is only the file name, without any folders.
        String entry = file.getName();
        if (added.contains(entry)) {
            return;
        }
        added.add(entry);
        zos.putNextEntry(new ZipEntry(entry));
        java.nio.file.Files.copy(file.toPath(), zos);
        zos.closeEntry();
    }

    /**
     * The targets as paragraphs of an HTML file, which word processors open as a document.
     */
    public void exportToWordProcessorHTML(File file) {
        if (xliff == null) {
            return;
        }
        String text = xliff.getView().fetchTextSegments();
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"></head><body>");
        // Example: "Hello\n\nWorld" gives <p>Hello</p><p>World</p>, since empty lines are dropped.
        String[] lines = text.split("\n");
        for (String line : lines) {
            if (line.length() > 0) {
                // Each line is passed through XMLHelper.resolveXMLEntities before it is wrapped in
                // a paragraph.
                sb.append("<p>").append(XMLHelper.resolveXMLEntities(line)).append("</p>");
            }
        }
        sb.append("</body></html>");
        try {
            writeText(file, sb.toString());
        } catch (IOException ex) {
            saveFailed(ex);
        }
    }

    /**
     * The translated document text, segments put into the source document text; null when there
     * is no current document.
     */
    public String translate(Document sdoc) {
        if (getCurrentFile() == null) {
            return null;
        }
        // Translating marks the XLIFF unsaved. The preview methods below leave the saved flag
        // alone.
        xliff.saved = false;
        return xliff.translate(sdoc);
    }

    public String translateUnclean(Document sdoc) {
        if (getCurrentFile() == null) {
            return null;
        }
        xliff.saved = false;
        return xliff.translateUnclean(sdoc);
    }

    public String preview(Document sdoc) {
        if (getCurrentFile() == null) {
            return null;
        }
        return xliff.preview(sdoc);
    }

    public String preview2(Document sdoc) {
        if (getCurrentFile() == null) {
            return null;
        }
        return xliff.preview2(sdoc);
    }

    public String previewUnclean(Document sdoc) {
        if (getCurrentFile() == null) {
            return null;
        }
        return xliff.previewUnclean(sdoc);
    }
}
