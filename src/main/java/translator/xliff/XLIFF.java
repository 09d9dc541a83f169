/*
 * Holds a loaded XLIFF document as its own root XML element and does most of the editing-side work
 * on it. It keeps a table of its file elements keyed by a global counter and tracks which file is
 * current; each switch to a new file sets up locales, the MT and web-service objects, spell
 * checking and the format flags. During segmentation, prepareTransUnit starts an empty unit and
 * createTransUnit fills it from tagged source and target strings, adds it to the file body and
 * registers it in the shared project memory. In that memory, addToMemory groups repeated sources
 * and copies translations between them. Export methods such as translate and preview walk the
 * units in order and splice each target into the original document text at the text:position and
 * text:length recorded on the source. Bilingual table export and import match units to table rows
 * by position, and writeXMLFormat writes the whole tree to a temporary file or a zip entry.
 */
package translator.xliff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import translator.Abbreviations;
import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.FormatChooser;
import translator.LanguageCodes;
import translator.MT;
import translator.NumbersHelper;
import translator.Placeables;
import translator.Project;
import translator.Prompter;
import translator.StopWords;
import translator.XMLElement;
import translator.XMLHelper;
import translator.hunspell.HunSpellChecker;
import translator.web.Proz;
import translator.web.TMTown;

/**
 * Extends DefaultXMLElement, so the document root is itself an element. addChild and setAttribute
 * are overridden to keep the file table and the segment-attribute map in step with the children
 * and attributes.
 */
public class XLIFF extends DefaultXMLElement {

    /**
     * 1 by default. setCurrentFile treats 2 as the layout whose languages sit on the root
     * attributes srcLang and trgLang, instead of on each file's source-language and
     * target-language.
     */
    private int version = 1;
    /**
     * The file that most operations work on. addChild makes each newly added file current, so
     * after loading it is the last file added, until setCurrentFile changes it.
     */
    private XliffFile currentFile;
    /**
     * Target and source locales, built by setLocale and setSrcLocale from the normalised language
     * codes; they stay null until a language pair has been set.
     */
    private Locale locale;
    private Locale srclocale;
    /**
     * Maps Integer file IDs, taken from the static fileCounter, to XliffFile children. addChild
     * fills it, removeFile empties entries, and getFile and setCurrentFile(int) read from it.
     */
    private HashMap projectFiles;
    /**
     * Collects every root attribute whose name starts with "property:", keyed by the rest of the
     * name and kept in insertion order.
     */
    private LinkedHashMap segmentAttributes;
    private XliffView xliffview;
    /**
     * Static, so one workflow is shared by all XLIFF instances. The setWorkflow(null) call in
     * addChild clears it for every document, not only this one.
     */
    private static XliffWorkflow xworkflow;
    /**
     * Format flags set from outside this class. setStatus, createTrackedElement,
     * setTranslatedStatus, setLastID and the export methods branch on them. Where more than one is
     * set, the order of the if-chains decides which wins.
     */
    public boolean isUncleaned = false;
    public boolean isDocumentBilingual = false;
    public boolean isSubtitles = false;
    public boolean isExternalToolXLIFF = false;
    public boolean isStudioXLIFF = false;
    public boolean isCafeTranXLIFF = false;
    public boolean isMQXLIFF = false;
    public boolean isTXML = false;
    public boolean isMXLIFF = false;
    public boolean isTXLIFF = false;
    public boolean isPO = false;
    public boolean isUnknownXLIFF = false;
    /**
     * Read by preview and previewWithNotes: when true, a unit with an empty target contributes
     * nothing instead of a copy of its source.
     */
    public boolean emptyTargetSegments = false;
    
    /**
     * Static counters shared across instances and never reset in this class. File IDs therefore
     * keep rising across documents, and setCurrentFile's check fileCounter == 1 is true only for
     * the first file added since the counter was last zero.
     */
    public static int unitCounter = 0;
    public static int fileCounter = 0;
    /**
     * File ID seen by the last prepareTransUnit call; when it differs from the current file's ID,
     * the new unit gets first = true.
     */
    private int currentFileID = -1;
    /**
     * Project ID of this document. It is passed to new units and compared with each unit's
     * getProjectID() in addToMemory, to keep propagation within one project and to flag other
     * projects for refresh.
     */
    private int id = -1;
    private String path;
    private String zipPath;
    /**
     * Cleared when propagation changes another unit, and set back to true only after
     * writeXMLFormat has renamed the temporary file into place.
     */
    public boolean saved = true;
    /**
     * Last segment ID for the external-tool and TXML flavours. It is held only in memory, while
     * other flavours keep it in the root attribute text:segment.
     */
    private String lastTUID;
    /**
     * Note texts collected by the last previewWithNotes call, one per target wrapped in ctnote
     * tags, in output order.
     */
    private List ctnotes;
    /**
     * Set by setSrcLocale and setLocale. Export adds a space after a segment only when the source
     * is ja or zh and the target is none of ja, zh or th.
     */
    private boolean noSpaceAfterPeriodSourceLanguage;
    private boolean noSpaceAfterPeriodTargetLanguage;
    public static Map sdlCommentsMap = new HashMap();
    
    /**
     * Maps rev-def id attributes to their rev-def elements, so tracked mrk elements can find
     * author and date through their sdl:revid.
     */
    private Map trackedElementInfos;

    /**
     * super(0, 2) is passed to the DefaultXMLElement constructor unchanged. The three collections
     * are created here so addChild and setAttribute can use them while the document is being
     * built.
     */
    public XLIFF() {
        super(0, 2);
        projectFiles = new HashMap();
        segmentAttributes = new LinkedHashMap(4);
        trackedElementInfos = new HashMap();
    }
    
    /**
     * Removes the rev-def linked to a tracked mrk, but only when doc-info, rev-defs and at least
     * one rev-def child already exist. The element is taken out of both rev-defs and the id map,
     * and nothing happens if the revid is unknown.
     */
    public void removeTrackedElementInfo(XMLElement xml) {
        List docInfoList = getChildren("doc-info");
        if (!docInfoList.isEmpty()) {
            XMLElement docInfo = (XMLElement)docInfoList.get(0);
            
            List revDefsList = docInfo.getChildren("rev-defs");
            if (!revDefsList.isEmpty()) {
                XMLElement refDefs = (XMLElement)revDefsList.get(0);
                
                List revDefList = refDefs.getChildren("rev-def");
                if (!revDefList.isEmpty()) {
                    // The mrk carries the link as sdl:revid, while the rev-def is keyed by its own
                    // id attribute; addTrackedElementInfo stores it under that id.
                    String id = xml.getAttribute("sdl:revid");
                    XMLElement ixml = (XMLElement)trackedElementInfos.get(id);
                    if (ixml != null) {
                        refDefs.removeChild(ixml);
                        trackedElementInfos.remove(id);
                    }

                }
                
            }
        }
    }

    /**
     * Elements without an id attribute are not recorded; a second element with the same id
     * replaces the first in the map.
     */
    public void addTrackedElementInfo(XMLElement xml) {
        String id = xml.getAttribute("id");
        if (id != null)
            trackedElementInfos.put(id, xml);
    }
    
    /**
     * Returns {author, date} for a tracked mrk. Either slot stays null when the revid, the rev-def
     * or the attribute is missing, so callers must check each entry.
     */
    public String[] getTrackedElementInfo(XMLElement xml) {
        String[] info = new String[2];
        String id = xml.getAttribute("sdl:revid");
        if (id != null) {
            XMLElement e = (XMLElement)trackedElementInfos.get(id);
            if (e != null) {
                String author = e.getAttribute("author");
                String date = e.getAttribute("date");
                if (author != null)
                    info[0] = author;
                if (date != null)
                    info[1] = date;
            }
        }

        return info;
    }
    
    /**
     * Builds a tracked-change mrk for the isCafeTranXLIFF flavour. Author and date go straight
     * onto the element as ct:author and ct:date, and no rev-def table entry is made.
     */
    private XMLElement createTrackedElementCTE(String tag) {
        // Only an opening tag ending exactly in  track="add"> counts as an insertion; any other
        // tag, including malformed ones, becomes x-deleted.
        String type = tag.endsWith(" track=\"add\">") ? 
                "x-added" : 
                "x-deleted";

        // Uses the user ID from preferences, or the fixed name "CT" when it is empty.
        String author;
        if (AppPreferences.userid.length() > 0)
            author = AppPreferences.userid;
        else
            author = "CT";

        Calendar cal = Calendar.getInstance();
        // Local time as yyyy-MM-dd HH:mm:ss, for example 2 p.m. on the fifth of March gives
        // "...-03-05 14:00:00".
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(cal.getTime()).toString();
        
        XMLElement newElement = new DefaultXMLElement();
        newElement.setName("mrk");
        newElement.setAttribute("mtype", type);
        newElement.setAttribute("ct:author", author);
        newElement.setAttribute("ct:date", date);

        return newElement;
    }

    // <mrk mtype="x-sdl-added" sdl:revid="f6ef394d-ec79-466e-9fec-873074628499">test</mrk> 
    // <mrk mtype="x-sdl-deleted" sdl:revid="9bcdbc13-4109-4966-982d-bed72724d23c">test</mrk> 
    private XMLElement createTrackedElementSDL(String tag) {
        // Makes sure a doc-info and, below it, a rev-defs element exist before the new rev-def is
        // added, creating each one only if it is absent.
        List docInfoList = getChildren("doc-info");
        XMLElement docInfo = null;
        if (docInfoList.isEmpty()) {
            docInfo = new DefaultXMLElement();
            docInfo.setName("doc-info");
            // The default namespace of a new doc-info is copied from the root's xmlns:sdl
            // attribute, with a fixed namespace string used when the root has none.
            String attr = getAttribute("xmlns:sdl");
            if (attr == null) {
                attr = "http://sdl.com/FileTypes/SdlXliff/1.0";
            }
            docInfo.setAttribute("xmlns", attr);
            List elems = getChildren();
            // Put at index 0 of the list returned by getChildren() instead of through addChild, so
            // the overridden file bookkeeping in addChild is not involved.
            elems.add(0, docInfo);
        } else
            docInfo = (XMLElement)docInfoList.get(0);

        DefaultXMLElement revDefs = null;
        List revDefsList = docInfo.getChildren("rev-defs");
        if (revDefsList.isEmpty()) {
            revDefs = new DefaultXMLElement();
            revDefs.setName("rev-defs");
            docInfo.addChild(revDefs);
        } else
            revDefs = (DefaultXMLElement)revDefsList.get(0);

        // Insertions get mtype x-sdl-added and no type on the rev-def; deletions get x-sdl-deleted
        // and type="Delete".
        String type, revType;
        if (tag.endsWith(" track=\"add\">")) {
            type = "x-sdl-added";
            revType = null;
        } else {
            type = "x-sdl-deleted";
            revType = "Delete";
        }

        // A random UUID is both the rev-def id and the mrk's sdl:revid, which is the link that
        // getTrackedElementInfo and removeTrackedElementInfo follow.
        String uuid = UUID.randomUUID().toString();

        String author;
        if (AppPreferences.userid.length() > 0)
            author = AppPreferences.userid;
        else
            author = "Reviewer";


        Calendar cal = Calendar.getInstance();
        // This branch writes the date month first (MM/dd/yyyy HH:mm:ss), unlike the ISO-like form
        // in createTrackedElementCTE.
        SimpleDateFormat sdf = new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
        String date = sdf.format(cal.getTime()).toString();

        DefaultXMLElement revDef = new DefaultXMLElement();
        revDef.setName("rev-def");
        revDef.setAttribute("id", uuid);
        if (revType != null)
            revDef.setAttribute("type", revType);
        revDef.setAttribute("author", author);
        revDef.setAttribute("date", date);

        // Registering the new rev-def in the map right away lets getTrackedElementInfo report its
        // author and date before the document is saved and reloaded.
        revDefs.addChild(revDef);
        addTrackedElementInfo(revDef);

        XMLElement newElement = new DefaultXMLElement();
        newElement.setName("mrk");
        newElement.setAttribute("mtype", type);
        newElement.setAttribute("sdl:revid", uuid);

        return newElement;
    }
    
    /**
     * Chooses the tracked-change markup by flavour, with isCafeTranXLIFF checked first. For every
     * other flavour it returns null, so callers must handle a missing element.
     */
    public XMLElement createTrackedElement(String tag) {
        if (isCafeTranXLIFF)
            return createTrackedElementCTE(tag);

        else if (isStudioXLIFF)
            return createTrackedElementSDL(tag);
        
        return null;
    }
    
    public void setEmptyTargetSegments(boolean ets) {
        emptyTargetSegments = ets;
    }

    public Map getFilesMap() {
        return projectFiles;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int v) {
        version = v;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setZipPath(String zpath) {
        zipPath = zpath;
    }

    /**
     * Status codes: 1 confirmed, 2 approved, 3 rejected, 4 locked. Codes 1 to 3 write
     * flavour-specific markup and then call tu.setState with the same code. Code 4 only locks the
     * unit, and any other value does nothing.
     */
    public void setStatus(XLIFFUnit tu, int status) {
        if (status == 1) {
            if (isCafeTranXLIFF) {
                XMLElement tarXML = tu.getTarget();
                if (tarXML != null) {
                    tarXML.setAttribute("state", "signed-off");
                }

            } else if (isMXLIFF) {
                tu.setAttribute("m:confirmed", "1");

            } else if (isMQXLIFF) {
                tu.setAttribute("mq:status", "ManuallyConfirmed");

            } else if (isStudioXLIFF) {
                tu.setSDLStatus("Translated");

            } else if (isExternalToolXLIFF) {
                XMLElement tarXML = tu.getTarget();
                if (tarXML != null) {
                    tarXML.setAttribute("state", "signed-off");
                }

            }
            // Runs for every flavour, including ones with no markup branch above, so the unit's
            // internal state always follows the request. isMXLIFF has markup only for status 1.
            tu.setState(1);

        } else if (status == 2) {
            if (isCafeTranXLIFF) {
                tu.setAttribute("approved", "yes");

            } else if (isMQXLIFF) {
                tu.setAttribute("mq:status", "Reviewer1Confirmed");

            } else if (isStudioXLIFF) {
                tu.setSDLStatus("ApprovedTranslation");

            } else if (isExternalToolXLIFF) {
                tu.setAttribute("approved", "yes");

            }
            tu.setState(2);

        } else if (status == 3) {
            if (isCafeTranXLIFF) {
                tu.setAttribute("approved", "no");

            } else if (isMQXLIFF) {
                tu.setAttribute("mq:status", "Rejected");

            } else if (isStudioXLIFF) {
                tu.setSDLStatus("RejectedTranslation");

            } else if (isExternalToolXLIFF) {
                tu.setAttribute("approved", "no");
                
            }
            tu.setState(3);

        } else if (status == 4) {
            // Locking leaves the unit's state as it was; the isCafeTranXLIFF flag is passed on to
            // setLock.
            tu.setLock(true, isCafeTranXLIFF);
        }
    }

    /**
     * Every attribute is stored as usual. Names that start with "property:" are also mirrored into
     * segmentAttributes.
     */
    @Override
    public void setAttribute(String type, String value) {
        super.setAttribute(type, value);
        if (type.startsWith("property:")) {
            // Offset 9 is the length of "property:", so "property:domain" is stored under the key
            // "domain".
            segmentAttributes.put(type.substring(9), value);
        }
    }

    /**
     * Only XMLElement children are kept; any other object, such as a text node, is dropped without
     * being added.
     */
    @Override
    public void addChild(Object o) {
        if (o instanceof XMLElement) {
            XMLElement xml = (XMLElement) o;

            String name = xml.getName();
            if (name.equals("file")) {
                // Every child named "file" must be an XliffFile, otherwise this cast throws
                // ClassCastException.
                XliffFile fxml = (XliffFile) xml;
                // Each file takes the current counter value as its ID, and the counter then moves
                // on: with fileCounter at 3, the file gets ID 3 and the counter becomes 4.
                fxml.setFileID(fileCounter);
                projectFiles.put(Integer.valueOf(fileCounter), fxml);
            
                fileCounter++;
                // Making each new file current runs the language and format setup while loading,
                // which may open a language dialog for unknown flavours.
                setCurrentFile(fxml);
                // Clears the static workflow shared by all documents, so a workflow from an
                // earlier file is not reused for this one.
                setWorkflow(null);
            }

            super.addChild(xml);

        }
    }

    /**
     * Removes the child element and its table entry. A file whose ID is -1 is only removed as a
     * child.
     */
    public void removeFile(XliffFile file) {
        removeChild(file);
        int cid = file.getFileID();
        if (cid != -1) {
            projectFiles.remove(Integer.valueOf(cid));
        }
    }

    /**
     * For TXML the list holds just the current file, not the file children. Other flavours get the
     * children named "file".
     */
    public List getFiles() {
        if (isTXML) {
            List list = new ArrayList(1);
            list.add(currentFile);
            return list;
        } else
            return getChildren("file");
    }

    /**
     * Keeps only the files for which hasTranslationUnits() is true, in getFiles() order.
     */
    public List getContentsFiles() {
        List allFile = getFiles();
        List cFiles = new ArrayList(allFile.size());
        Iterator iterator = allFile.iterator();
        while (iterator.hasNext()) {
            XliffFile next = (XliffFile) iterator.next();
            if (next.hasTranslationUnits()) {
                cFiles.add(next);
            }
        }
        return cFiles;
    }

    public XliffFile getCurrentFile() {
        return currentFile;
    }

    /**
     * Switches the current file and sets up its language environment. null just clears the current
     * file. Passing the file that is already current returns at once without any setup.
     */
    public void setCurrentFile(XliffFile file) {
        if (file == null) {
            currentFile = null;
            return;
        }

        if (currentFile != null && currentFile.equals(file)) {
            return;
        }

        // Makes the last unit of the new file its body's current unit; for 10 units that is list
        // index 9. An empty body leaves the current unit untouched.
        FileBody body = file.getBody();
        if (body != null) {
            int count = body.getTUCount();
            if (count > 0) {
                XLIFFUnit tu = (XLIFFUnit)body.getTransUnits().get(count - 1);
                if (tu != null) {
                    body.setCurrentTU(tu);
                }
            }
        }

        currentFile = file;
        
        // Version 2 takes languages from the root attributes. A missing or unrecognised target
        // opens the menu's showXLIFF dialog and sets no languages here.
        if (version == 2) {
            String src = getAttribute("srcLang");
            String trg = getAttribute("trgLang");

            // LanguageCodes.getName returning null is treated as an unknown code, so the dialog
            // also opens for a target code present but not listed.
            if (trg == null || LanguageCodes.getName(trg) == null) {
                xliffview.getMenu().showXLIFF(this);

            } else if (src != null && trg != null) {
                setLangEnvironment(src, trg);
                setFormat();
            }

            return;
            
        }

        // Version 1 takes languages from the file. A missing target falls back to
        // AppPreferences.fileSDLTargetLang, which is written into the file so later reads find it.
        String trglang = currentFile.getAttribute("target-language");
        if (trglang == null && AppPreferences.fileSDLTargetLang != null) {
            trglang = AppPreferences.fileSDLTargetLang;
            currentFile.setAttribute("target-language", trglang);
        }
        String srclang = currentFile.getAttribute("source-language");
        // With both languages present, the environment and format are set at once, with no dialog.
        if (trglang != null && srclang != null) {
            setLangEnvironment(srclang, trglang);
            setFormat();
        }
        else {
            // Missing languages are stored as empty strings so later attribute reads return ""
            // instead of null.
            if (srclang == null)
                currentFile.setAttribute("source-language", "");
            if (trglang == null)
                currentFile.setAttribute("target-language", ""); 
            
            // For the isUnknownXLIFF flavour, the first file added since the counter started asks
            // the user through showXLIFFFile, and applies the languages only if that call returns
            // false. Later files copy the languages of the file with ID 0 and set no environment.
            if (isUnknownXLIFF) {
                if (fileCounter == 1) {
                    boolean cancel = xliffview.getMenu().showXLIFFFile(currentFile, 0, false);
                    if (!cancel) {
                        String tlang = currentFile.getAttribute("target-language");
                        String slang = currentFile.getAttribute("source-language");
                        setLangEnvironment(slang, tlang);
                        setFormat();
                    }
                }
                else {
                    XliffFile firstFile = getFile(0);
                    if (firstFile != null) {
                        String tlang = firstFile.getAttribute("target-language");
                        String slang = firstFile.getAttribute("source-language");
                        if (tlang != null)
                            currentFile.setAttribute("target-language", tlang);
                        if (slang != null)
                            currentFile.setAttribute("source-language", slang);
                    }
                }

             } else {
                        // Deferred with invokeLater so the dialog or setup runs on the Swing event
                        // thread after the current event has finished.
                        SwingUtilities.invokeLater (new Runnable() {
                            public void run() {

                                // External-tool files fall back to the last language codes held in
                                // AppPreferences for any side that is missing or empty, without
                                // asking the user.
                                if (isExternalToolXLIFF) {
                                    String trglang, srclang;
                                    trglang = currentFile.getAttribute("target-language");
                                    srclang = currentFile.getAttribute("source-language");
                                    if (trglang == null || trglang.length() == 0)
                                        trglang = AppPreferences.fileTLang;
                                    if (srclang == null || srclang.length() == 0)
                                        srclang = AppPreferences.fileSLang;

                                    setLangEnvironment(srclang, trglang);
                                    setFormat();

                                }
                                else {
                                    // Other flavours show the file dialog and then use whatever
                                    // languages it leaves on the file, even if the user cancelled.
                                    xliffview.getMenu().showXLIFFFile(currentFile, 0, false);
                                    String trglang = currentFile.getAttribute("target-language");
                                    String srclang = currentFile.getAttribute("source-language");
                                    setLangEnvironment(srclang, trglang);
                                    setFormat();
                                }

                            }
                        });
             }
        }
    }

    /**
     * Returns true only when the ID differs from the current file's and names a file in the table.
     * Otherwise nothing changes. A current file must already be set.
     */
    public boolean setCurrentFile(int id) {
        boolean change = false;
        int cid = currentFile.getFileID();
        if (cid != id) {
            Object o = projectFiles.get(Integer.valueOf(id));
            if (o != null && o instanceof XliffFile) {
                XliffFile file = (XliffFile) o;
                setCurrentFile(file);
                change = true;
            }
        }
        return change;
    }

    /**
     * Compares with the current file's ID; a current file must be set, as in setCurrentFile(int).
     */
    public boolean isCurrentFile(int id) {
        boolean current = false;
        int cid = currentFile.getFileID();
        if (cid == id) {
            current = true;
        }
        return current;
    }

    /**
     * Returns null when no file has that ID or the entry is not an XliffFile.
     */
    public XliffFile getFile(int id) {
        XliffFile xfile = null;

        Object o = projectFiles.get(Integer.valueOf(id));
        if (o != null && o instanceof XliffFile) {
            xfile = (XliffFile) o;
        }
        return xfile;
    }
    
    /**
     * Normalises both codes through setLocale and setSrcLocale and passes the pair to each MT and
     * web-service object the resource view provides. It then stores the pair in AppPreferences,
     * refreshes the LanguageCodes current names and updates the language-pair label.
     */
    public void setLangEnvironment(String srclang, String trglang) {
        // Null or empty codes skip normalisation and locale setup; they are still passed unchanged
        // to the MT and service objects.
        if (trglang != null && trglang.length() > 0) {
            trglang = setLocale(trglang);
        }
        if (srclang != null && srclang.length() > 0) {
            srclang = setSrcLocale(srclang);
        }

        MT mt = xliffview.topui.getResourceView().getMT();
        if (mt != null)
            mt.setLanguageCodesPair(srclang, trglang);

        MT mt2 = xliffview.topui.getResourceView().getMT2();
        if (mt2 != null)
            mt2.setLanguageCodesPair(srclang, trglang);

        MT mt3 = xliffview.topui.getResourceView().getMT3();
        if (mt3 != null)
            mt3.setLanguageCodesPair(srclang, trglang);

        MT mt5 = xliffview.topui.getResourceView().getMT5();
        if (mt5 != null)
            mt5.setLanguageCodesPair(srclang, trglang);

        MT mt6 = xliffview.topui.getResourceView().getMT6();
        if (mt6 != null)
            mt6.setLanguageCodesPair(srclang, trglang);

        MT mt7 = xliffview.topui.getResourceView().getMT7();
        if (mt7 != null)
            mt7.setLanguageCodesPair(srclang, trglang);

        MT mt8 = xliffview.topui.getResourceView().getMT8();
        if (mt8 != null)
            mt8.setLanguageCodesPair(srclang, trglang);

        TMTown ws = xliffview.topui.getResourceView().getTMTownService();
        if (ws != null)
            ws.setLanguageCodesPair(srclang, trglang);

        Proz ws2 = xliffview.topui.getResourceView().getProzService();
        if (ws2 != null)
            ws2.setLanguageCodesPair(srclang, trglang);

        // langs[0] is the source name and langs[1] the target name; a side whose code is null
        // stays null here.
        String[] langs = new String[2];

        if (srclang != null) {
            AppPreferences.fileSLang = srclang;
            langs[0] = LanguageCodes.getName(srclang);
        }
        if (trglang != null) {
            AppPreferences.fileTLang = trglang;
            langs[1] = LanguageCodes.getName(trglang);
        }

        LanguageCodes.updateCurrentLangNames(langs);
        LanguageCodes.setSourceLanguage();
        LanguageCodes.setTargetLanguage();

        // The label falls back to the raw code when no name is known, so a side that was not
        // updated keeps showing the previous pair's language.
        String one = LanguageCodes.getName(AppPreferences.fileSLang);
        if (one == null)
            one = AppPreferences.fileSLang;
        // Cuts a name at '(' and also drops the character before it, so a name like "French
        // (France)" becomes "French".
        int i = one.indexOf('(');
        if (i != -1)
            one = one.substring(0,i-1);

        String two = LanguageCodes.getName(AppPreferences.fileTLang);
        if (two == null)
            two = AppPreferences.fileTLang;
        i = two.indexOf('(');
        if (i != -1)
            two = two.substring(0,i-1);

        // Shown as "source:target", for example "English:German".
        xliffview.topui.getLanguagePairLabel().setText(one+":"+two);
    }

    /**
     * Depends on the locale field for the break iterator, so it must run after locale has been
     * assigned, as setLocale does.
     */
    private void setSpellChecker(String lang) {
        HunSpellChecker spell = xliffview.topui.getSpellChecker();
        if (spell != null) {
            spell.setTargetLanguageDictionary(lang);
            spell.setBreakIterator(locale);
        }
    }

    /**
     * Takes a code in underscore form such as "en_US", as built by setSrcLocale.
     */
    private void setAbbreviations(String lang) {
        Abbreviations.loadAbbreviations(lang);
    }
    
    /**
     * Maps the current file's datatype to a format name through FormatChooser and sets the format
     * flags. Empty, missing or x-auto datatypes leave AppPreferences.format and isUncleaned
     * unchanged.
     */
    public void setFormat() {
        String dtype = currentFile.getAttribute("datatype");
        if (dtype != null && dtype.length() > 0 && !dtype.equals("x-auto")) {
            // isSubtitles is only ever set to true here, so it stays true once any file with an
            // x-subtitles datatype has been made current.
            if (dtype.startsWith("x-subtitles"))
                isSubtitles = true;
            String format = FormatChooser.getFormatType(dtype);
            if (format != null) {
                AppPreferences.format = format;
                // Any format name containing "Uncleaned" sets isUncleaned, which switches off
                // propagation in createTransUnit.
                if (format.indexOf("Uncleaned") != -1)
                    isUncleaned = true;
                else
                    isUncleaned = false;
            }
        }
           //set if document bilingual
        String attr = currentFile.getAttribute("filter:ImportTargetColumn");
        // A non-empty filter:ImportTargetColumn attribute on the file marks the document as
        // bilingual; otherwise the flag is cleared.
        if (attr != null && attr.length() > 0)
            isDocumentBilingual = true;
        else
            isDocumentBilingual = false;
    }


    /**
     * Unlike setFormat, this has no side effects and does not skip x-auto; without a datatype it
     * returns the stored preference.
     */
    public String getFormat() {
        String format;
        String dtype = currentFile.getAttribute("datatype");
        if (dtype != null && dtype.length() > 0) {
            format = FormatChooser.getFormatType(dtype);
        }
        else
            format = AppPreferences.format;
        return format;
    }


    /**
     * Normalises a target code to "ll-CC", builds the target locale and sets the word-separator,
     * spell-checking, orientation, shortcut and number settings that depend on it. Returns the
     * normalised code.
     */
    private String setLocale(String lang) {
        // A hyphen is looked for first and an underscore second, so "pt_br" splits into "pt" and
        // "BR" and becomes "pt-BR".
        int v = lang.indexOf('-');
        if (v == -1)
            v = lang.indexOf('_');
        String lcode, ccode;
        if (v != -1) {
            lcode = lang.substring(0, v).toLowerCase();
            ccode = lang.substring(v+1).toUpperCase();
        }
        else {
            lcode = lang.toLowerCase();
            ccode = LanguageCodes.getCountryCodeforLanguage(lcode);
            if (ccode == null)
                ccode = lang.toUpperCase();
        }
        // Without a separator, the country comes from LanguageCodes, or else from the upper-cased
        // code, so a bare "de" with no lookup result becomes "de-DE".
        lang = lcode+"-"+ccode;
        locale = new Locale(lcode, ccode);

        // ja, zh and th are marked as written without word separators. The input-method overlap
        // flag is set for ja only.
        if (lcode.equals("ja") || lcode.equals("zh") || lcode.equals("th")) {
            AppPreferences.noWordSeparatorTargetLanguage = true;
            noSpaceAfterPeriodTargetLanguage = true;
            Prompter.imputMethodsOverlapping = lcode.equals("ja");

        }
        else {
            AppPreferences.noWordSeparatorTargetLanguage = false;
            noSpaceAfterPeriodTargetLanguage = false;
            Prompter.imputMethodsOverlapping = false;
        }

        //set spell checker
        setSpellChecker(lcode+"_"+ccode);
        // Orientation and default text shortcuts of the target view follow the new locale.
        xliffview.topui.getTargetView().setTextComponentOrientation(locale);
        xliffview.topui.getResourceView().getTextShortcuts().setDefaultShortcuts(locale);

        NumbersHelper.setTargetLocale(locale);

        return lang;
    }

    /**
     * Source-side twin of setLocale: same normalisation, but it sets the source flags,
     * abbreviations, stop words, source view orientation and source number locale.
     */
    private String setSrcLocale(String lang) {
        int v = lang.indexOf('-');
        if (v == -1)
            v = lang.indexOf('_');
        String lcode, ccode;
        if (v != -1) {
            lcode = lang.substring(0, v).toLowerCase();
            ccode = lang.substring(v+1).toUpperCase();
        }
        else {
            lcode = lang.toLowerCase();
            ccode = LanguageCodes.getCountryCodeforLanguage(lcode);
            if (ccode == null)
                ccode = lang.toUpperCase();
        }
        lang = lcode+"-"+ccode;
        srclocale = new Locale(lcode, ccode);

        // ja and zh have no spaces and no break-iterator tokenizer. th also has no word separator
        // but switches the break-iterator tokenizer on and keeps noSpaceAfterPeriodSourceLanguage
        // false.
        if (srclocale.getLanguage().equals("ja") || srclocale.getLanguage().equals("zh")) {
            noSpaceAfterPeriodSourceLanguage = true;
            AppPreferences.noWordSeparatorSourceLanguage = true;
            AppPreferences.userBreakIteratorTokenizer = false;
        }
        else if (srclocale.getLanguage().equals("th")) {
            noSpaceAfterPeriodSourceLanguage = false;
            AppPreferences.noWordSeparatorSourceLanguage = true;
            AppPreferences.userBreakIteratorTokenizer = true;

        }
        else {
            noSpaceAfterPeriodSourceLanguage = false;
            AppPreferences.noWordSeparatorSourceLanguage = false;
            AppPreferences.userBreakIteratorTokenizer = false;
        }

        //set abbreviations
        setAbbreviations(lcode+"_"+ccode);

        //set stop list
        StopWords.setStopWords(lcode);

        // Abbreviations above use the underscore form such as "ja_JP", while the stop words take
        // only the language part such as "ja".
        xliffview.topui.getSourceView().setTextComponentOrientation(srclocale);

        NumbersHelper.setSourceLocale(srclocale);

        return lang;
    }

    public Locale getLocale() {
        return locale;
    }

    public Locale getSrcLocale() {
        return srclocale;
    }

    /**
     * The view must be set before setCurrentFile, setLangEnvironment or any export runs, because
     * they all dereference it.
     */
    public void setView(XliffView view) {
        xliffview = view;
    }

    public XliffView getView() {
        return xliffview;
    }

    public XliffMenu getMenu() {
        return xliffview.getMenu();
    }

    /**
     * Writes the static field, so the workflow set through one document is seen by all of them.
     */
    public void setWorkflow(XliffWorkflow flow) {
        xworkflow = flow;
    }

    public XliffWorkflow getWorkflow() {
        return xworkflow;
    }

    /**
     * Runs a command string from the view. "#<unit>_N<note>" edits a note, "#<unit>_A<alt>" edits
     * an alt-trans, and "#<n>" moves the workflow. Strings without a leading '#' do nothing.
     */
    public void edit(String s) {
        if (s.startsWith("#")) {
            String tuid = s.substring(1);
            int j = tuid.indexOf('_');
            if (j != -1) {
                String tuIndex = tuid.substring(0, j);
                // The character right after the underscore picks the target, and the digits after
                // it are the note or alt-trans index; "#12_N0" means view unit 12, note 0.
                char c = tuid.charAt(j+1);
                if (c == 'N') {
                    String nid = tuid.substring(j+2);
                    List tus = xliffview.getViewUnits();

                    // The unit index points into the view's unit list, which may be filtered, not
                    // into the file body.
                    XLIFFUnit tu = (XLIFFUnit) tus.get(Integer.parseInt(tuIndex));
                    if (tu != null) {
                        List notes = tu.getNotes();
                        DefaultXMLElement elem = (DefaultXMLElement) notes.get(Integer.parseInt(nid));

                        // A result of 0 from showXMLElement removes the note; any other result
                        // keeps it.
                        int k = xliffview.getMenu().showXMLElement(elem);
                        if (k == 0) {
                            // External-tool files that have a doc-info also drop the mrk comment
                            // tied to the note, then restart the workflow check from the current
                            // unit. Without doc-info, the view just redisplays the current unit.
                            if (isExternalToolXLIFF) {
                                List list = getChildren("doc-info");
                                if (!list.isEmpty()) {
                                    XMLElement docInfo = (XMLElement)list.get(0);
                                    tu.removeMrkTagComment(docInfo);
                                    tu.removeNote(elem);
                                    int current = xliffview.getCurrentTUIndex();
                                    if (current >= 0)
                                        xworkflow.setCheckStart(current);
                                    xworkflow.checkNextTU();
                                }
                                else {
                                    tu.removeNote(elem);
                                    int current = xliffview.getCurrentTUIndex();
                                    xliffview.browseToUnit(current);
                                }
                            }
                            else {
                                tu.removeNote(elem);
                                int current = xliffview.getCurrentTUIndex();
                                xliffview.browseToUnit(current);
                            }
                        }
                    }
                } else if (c == 'A') {
                    // Alt-trans edits check the index against the list size first; an out-of-range
                    // index or a missing alt-trans target does nothing.
                    String nid = tuid.substring(j+2);
                    List tus = xliffview.getViewUnits();

                    XLIFFUnit tu = (XLIFFUnit) tus.get(Integer.parseInt(tuIndex));
                    if (tu != null) {
                        List atrans = tu.getAltTrans();
                        int na = Integer.parseInt(nid);
                        if (na < atrans.size()) {
                            AltTrans alt = (AltTrans) atrans.get(na);
                            XMLElement atut = alt.getTarget();
                            if (atut != null) {
                                int k = xliffview.getMenu().showXMLElement(atut);
                                // A result of 0 from showXMLElement removes the whole alt-trans
                                // from the unit and redisplays the current unit.
                                if (k == 0) {
                                    tu.removeChild(alt);
                                    int current = xliffview.getCurrentTUIndex();
                                    xliffview.browseToUnit(current);
                                }
                            }
                        }
                    }
                }
            }
            else {
                // Plain numbers: -1 next unit, -2 previous unit, -3 join units, -4 redisplay the
                // current unit; 0 or more restarts the check from that index.
                int i = Integer.parseInt(tuid);
                if (i == -1)
                    xworkflow.checkNextTU();
                else if (i == -2)
                    xworkflow.checkPreviousTU();
                else if (i == -3)
                   xworkflow.joinTU();
                else if (i == -4) {
                    int current = xliffview.getCurrentTUIndex();
                    xliffview.browseToUnit(current);
                }
                else {
                    // Before moving on, text typed in the workflow view is kept: if the workflow's
                    // target is empty but the view holds text, that text is passed to
                    // setSegmentUnconfirmed on the check unit.
                    if (xworkflow.isTargetSegmentEmpty()) {
                        String t = xliffview.topui.getWorkflowView()
                                .getWorkflowManager()
                                .getWorkflow()
                                .getTarget();

                        if (t != null && t.length() > 0) {
                            XLIFFUnit tu = xworkflow.getCheckTransUnit();
                            if (tu != null) {
                                tu.setSegmentUnconfirmed(t);
                            }
                        }
                    }
                    // Negative numbers below -4 do not set a start and just advance to the next
                    // unit.
                    if (i >= 0)
                        xworkflow.setCheckStart(i);
                    xworkflow.checkNextTU();
                }
            }
        }
    }

    /**
     * Starts a new empty unit and makes it the body's current unit. createTransUnit must then be
     * called to fill it and add it to the body, because nothing is added here.
     */
    public void prepareTransUnit() {
        FileBody body = currentFile.getBody();
        int fid = currentFile.getFileID();
        XLIFFUnit temp = body.getCurrentTU();
        // Built with this document's id and the current file's ID; the remaining constructor
        // arguments are fixed here.
        XLIFFUnit tunit = new XLIFFUnit(id,fid,-1,0);
        // Only the first unit prepared after the file ID changes gets first = true.
        if (fid != currentFileID) {
            tunit.first = true;
            currentFileID = fid;
        }
        tunit.setName("trans-unit");
        DefaultXMLElement tus = new DefaultXMLElement();
        tus.setName("source");
        DefaultXMLElement tut = new DefaultXMLElement();
        tut.setName("target");
        tut.setAttribute("state", "new");
        // With no previous unit, xml:lang comes from the file's language attributes. Otherwise the
        // previous unit's context groups are shared and its source and target xml:lang values are
        // copied.
        if (temp == null) {
            tus.setAttribute("xml:lang", currentFile.getAttribute("source-language"));
            tut.setAttribute("xml:lang", currentFile.getAttribute("target-language"));
        }
        else {
            List contexts = temp.getContextGroups();
            if (contexts != null) {
                Iterator i = contexts.iterator();
                while (i.hasNext()) {
                    ContextGroup cg = (ContextGroup) i.next();
                    tunit.addChild(cg);
                }
            }
            XMLElement ttus = temp.getSource();
            XMLElement ttut = temp.getTarget();
            if (ttus != null) {
                tus.setAttribute("xml:lang", ttus.getAttribute("xml:lang"));
            }
            if (ttut != null) {
                tut.setAttribute("xml:lang", ttut.getAttribute("xml:lang"));
            }
        }
        // The new ID is the count of units already added plus one, so with 5 units in the body the
        // new unit gets id "6".
        int no = body.getTUCount() + 1;
        tunit.setAttribute("id", String.valueOf(no));
        tunit.setSource(tus);
        tunit.setTarget(tut);
        currentFile.getBody().setCurrentTU(tunit);
    }
   
    /**
     * Set from the segment-separator preference when the document is created; setSegmentSeparator
     * replaces it, so a later preference change alone does not affect this document.
     */
    private Pattern tags = Pattern.compile(AppPreferences.segmentSeparator);


    public void setSegmentSeparator(String sep) {
        tags = Pattern.compile(sep);
    }

    /**
     * Fills the unit from prepareTransUnit. Each match of the tag pattern becomes an x element and
     * the text between matches becomes text children. The unit records its place in the document,
     * gets a state and an optional note, is added to the body and is registered in project memory.
     */
    public void createTransUnit(String source, String target, String segBreak, int position, int length, int tustate, String note) {
        if (source != null) {
            FileBody body = currentFile.getBody();
            XLIFFUnit tunit = body.getCurrentTU();
            if (tunit != null) {
                XMLElement tus = tunit.getSource();
                if (tus != null) {
                    // Source children are appended after any already present on the source
                    // element.
                    Matcher ma = tags.matcher(source);
                    int st = 0;
                    while(ma.find()) {
                        int b = ma.start();
                        int e = ma.end();
                        String group = ma.group();
                        String cont = source.substring(st,b);
                        XMLElement x = new DefaultXMLElement();
                        x.setName("x");
                        // Attribute values are cut out of the matched tag text: from a tag like <x
                        // id="3" ctype="bold"/>, id "3" and ctype "bold" are copied onto the new x
                        // element.
                        int idIndex = group.indexOf("id=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+4,group.indexOf("\"",idIndex+4));
                            x.setAttribute("id", id);
                        }
                        idIndex = group.indexOf("ctype=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+7,group.indexOf("\"",idIndex+7));
                            x.setAttribute("ctype", id);
                        }
                        idIndex = group.indexOf("equiv-text=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+12,group.indexOf("\"",idIndex+12));
                            x.setAttribute("equiv-text", id);
                        }
                        // An entity="..." value is stored under the attribute name text:entity.
                        idIndex = group.indexOf("entity=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+8,group.indexOf("\"",idIndex+8));
                            x.setAttribute("text:entity", id);
                        }

                        // The text between the previous tag's end and this tag is added unless the
                        // tag sits at offset 0; a tag right after another adds an empty text
                        // child.
                        if (b > 0) {
                            tus.addChild(cont);
                        }
                        tus.addChild(x);
                        st = e;
                    }
                    // The text after the last tag, or the whole string when there are no tags, is
                    // added, even when it is empty.
                    int le = source.length();
                    if (st <= le)
                        tus.addChild(source.substring(st,le));
                    else if (st == 0)
                        tus.addChild(source);

                    // text:break, text:position and text:length record where the source sat in the
                    // original document; getLastSourcePosition and the export methods read them
                    // back.
                    if (segBreak != null)
                        tus.setAttribute("text:break", segBreak);

                    tus.setAttribute("text:position", String.valueOf(position));
                    tus.setAttribute("text:length", String.valueOf(length));
                }

                XMLElement tut = tunit.getTarget();
                if (tut != null) {
                    // target must not be null whenever the unit has a target element, because
                    // matcher(null) throws.
                    Matcher ma = tags.matcher(target);
                    int st = 0;
                    while(ma.find()) {
                        int b = ma.start();
                        int e = ma.end();
                        String group = ma.group();
                        String cont = target.substring(st,b);
                        XMLElement x = new DefaultXMLElement();
                        x.setName("x");
                        int idIndex = group.indexOf("id=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+4,group.indexOf("\"",idIndex+4));
                            x.setAttribute("id", id);
                        }
                        idIndex = group.indexOf("ctype=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+7,group.indexOf("\"",idIndex+7));
                            x.setAttribute("ctype", id);
                        }
                        idIndex = group.indexOf("equiv-text=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+12,group.indexOf("\"",idIndex+12));
                            x.setAttribute("equiv-text", id);
                        }
                        idIndex = group.indexOf("entity=\"");
                        if (idIndex != -1) {
                            String id = group.substring(idIndex+8,group.indexOf("\"",idIndex+8));
                            x.setAttribute("text:entity", id);
                        }
                        if (b > 0) {
                            tut.addChild(cont);
                        }
                        tut.addChild(x);
                        st = e;
                    }
                    int le = target.length();
                    if (st <= le)
                        tut.addChild(target.substring(st,le));
                    else if (st == 0)
                        tut.addChild(target);
                    // tustate 1 signs the target off and sets state 1. tustate 4 sets state 2 and
                    // approved="yes". Any other value marks the target new.
                    if (tustate == 1) {
                        tut.setAttribute("state", "signed-off");
                        tunit.setState(1);
                    }
                    else if (tustate == 4) {
                        tunit.setState(2);
                        tunit.setAttribute("approved", "yes");
                    }
                    else
                        tut.setAttribute("state", "new");
                }
                
                // The note text is escaped with resolveXMLEntities before it becomes the note's
                // first content item.
                if (note != null) {
                    DefaultXMLElement xnote = new DefaultXMLElement();
                    note  = XMLHelper.resolveXMLEntities(note);
                    xnote.setContent(0,note);
                    xnote.setName("note");
                    tunit.addChild(xnote);
                }
                
                
                 // The unit is added to the body before memory registration. Empty sources are
                 // kept in the body but not added to memory.
                 body.addTransUnit(tunit);
                 //add to memory
                 if (source.length() > 0) {
                     String con = tunit.getSourceText();
                     boolean prop = true;
                     if (isUncleaned || !AppPreferences.propagate)
                         prop = false;
                     // Propagation is off for uncleaned formats or when the propagate preference
                     // is off. isLoaded = false makes addToMemory rebuild the current placeable
                     // patterns for this source.
                     addToMemory(con, tunit, prop, false);
                }
            }
        }
    }

    /**
     * Acts on the body's current unit, which must have a target element. Calling it before
     * prepareTransUnit or when the unit has no target is not handled here.
     */
    public void setTargetPosition(int position, int length, String segBreak) {
        FileBody body = currentFile.getBody();
        XLIFFUnit tunit = body.getCurrentTU();
        if (tunit != null) {
            XMLElement tut = tunit.getTarget();
            tut.setAttribute("text:position", String.valueOf(position));
            tut.setAttribute("text:length", String.valueOf(length));
            if (segBreak != null) {
                tut.setAttribute("text:break", segBreak);
            }
        }
    }

    /**
     * Works on the workflow's check unit, or on the body's current unit when there is no workflow
     * or no check unit. Does nothing if neither exists.
     */
    public void createTUNote() {
        XLIFFUnit tunit = null;
        XliffWorkflow flow = getWorkflow();
        if (flow != null)
            tunit = flow.getCheckTransUnit();
        if (tunit == null) {
            FileBody body = currentFile.getBody();
            tunit = body.getCurrentTU();
        }
        if (tunit != null) {
            getView().getMenu().createNote(tunit);
        }
    }

    /**
     * Picks the unit the same way as createTUNote, then passes it to the menu's toggleBookmark.
     */
    public void toggleBookmark() {
        XLIFFUnit tunit = null;
        XliffWorkflow flow = getWorkflow();
        if (flow != null)
            tunit = flow.getCheckTransUnit();
        if (tunit == null) {
            FileBody body = currentFile.getBody();
            tunit = body.getCurrentTU();
        }
        if (tunit != null) {
            getView().getMenu().toggleBookmark(tunit);
        }
    }


    /**
     * Picks the unit the same way as createTUNote, then lets the menu build an alt-trans for it.
     */
    public void createAltTrans() {
        XLIFFUnit tunit = null;
        XliffWorkflow flow = getWorkflow();
        if (flow != null)
            tunit = flow.getCheckTransUnit();
        if (tunit == null) {
            FileBody body = currentFile.getBody();
            tunit = body.getCurrentTU();
        }
        if (tunit != null) {
            getView().getMenu().createAltTrans(tunit);
        }
    }


    /**
     * Adds a bin-unit pointing at an external file. Only the body's current binary unit is checked
     * for the same href, so a URL already used by an earlier binary unit is added again.
     */
    public void makeBinaryUnit(String url) {
        FileBody body = currentFile.getBody();
        BinaryUnit bunit = body.getCurrentBU();
        if (bunit != null) {
            DefaultXMLElement bsource = bunit.getBinarySource();
            if (bsource != null) {
                List list = bsource.getChildren();
                Iterator it = list.iterator();
                while(it.hasNext()) {
                    Object o = it.next();
                    if (o instanceof XMLElement) {
                        XMLElement xml = (XMLElement)o;
                        if (xml.getName().equals("external-file")) {
                            DefaultXMLElement exFile = (DefaultXMLElement)xml;
                            String furl = exFile.getAttribute("href");
                            // An identical href on the current binary unit ends the call without
                            // adding anything.
                            if (furl != null && url.equals(furl))
                                return;
                        }
                    }
                }
            }
        }
        DefaultXMLElement exFile = new DefaultXMLElement();
        exFile.setName("external-file");
        exFile.setAttribute("href", url);
        DefaultXMLElement bsource = new DefaultXMLElement();
        bsource.setName("bin-source");
        bsource.addChild(exFile);
        bunit = new BinaryUnit();
        bunit.setName("bin-unit");
        bunit.setBinarySource(bsource);
        // Binary unit IDs count from the number of existing binary units plus one, so with 2
        // present the new one gets id "3".
        int bno = body.getBUCount() + 1;
        String s = bno+"";
        bunit.setAttribute("id", s);

        int dot;
        // The MIME type is image/ plus the text after the last dot: "pic.png" gives image/png, and
        // a URL with no dot gets no mime-type.
        if ((dot=url.lastIndexOf(".")) != -1) {
            String ext = url.substring(dot+1, url.length());
            bunit.setAttribute("mime-type", "image/"+ext);
        }

        currentFile.getBody().addBinaryUnit(bunit);
    }

    /**
     * Registers a unit in the shared project memory and, when propagate is true, copies its target
     * to other units with the same key. The key is the source with numbers or placeables removed.
     * Each entry is either one XLIFFUnit or a Stack of units that share the key.
     */
    public void addToMemory(String source, XLIFFUnit tu, boolean propagate, boolean isLoaded) {

        //check if tu contains extended number
        if (NumbersHelper.isExtendedNumber(source)) {
            // For a source with an extended number, a first tag position of 0 sets number, and any
            // other value sets numberTagged. Both flags later stop an already translated unit from
            // being overwritten.
            int[] pos = tu.getSourceTagsPositions();
            int p = pos[0];
            if (p == 0)
                tu.number = true;
            else
                tu.numberTagged = true;
        }

        //store found nontranslatables
        if (!isLoaded) {
            // Rebuilds the global list of current placeable patterns from the placeables set. When
            // isLoaded is true this step is skipped, so the patterns from the last non-loaded call
            // stay in use.
            Placeables.clearCurrentPlaceables();
            Set set = Placeables.getPlaceablesSet();
            Iterator it = set.iterator();
            while(it.hasNext()) {
                String place = it.next().toString();
                // Entries without a leading '|' are literal text, and become current only if they
                // occur in this source; entries starting with '|' are regular expressions and
                // always become current.
                if (place.charAt(0) != '|') {
                    int start = source.indexOf(place);
                    if (start != -1) {

                        // Compiled patterns are cached in Placeables under the original entry, so
                        // each entry is compiled once.
                        Pattern p = Placeables.getPlaceablePattern(place);
                        if (p == null) {
                            String sp;
                            // Literals are quoted, and get word boundaries only for languages with
                            // word separators: the entry Foo becomes \b\QFoo\E\b, or \QFoo\E for
                            // ja, zh or th sources.
                            if (AppPreferences.noWordSeparatorSourceLanguage)
                                sp = "\\Q"+place+"\\E";
                            else {
                                sp = "\\b\\Q"+place+"\\E\\b";

                            }

                            p = Pattern.compile(sp);
                            Placeables.putPlaceablePattern(place, p);
                        }

                        Placeables.addCurrentPlaceablePattern(p);
                    }
                }
                else {
                    // The text after the '|' is compiled as given: the entry |\d+px yields the
                    // pattern \d+px.
                    String place2 = place.substring(1);
                    Pattern p = Placeables.getPlaceablePattern(place);
                    if (p == null) {
                        p = Pattern.compile(place2);
                        Placeables.putPlaceablePattern(place, p);
                    }
                    Placeables.addCurrentPlaceablePattern(p);
                }
            }
        }
        // Locked units stop here, after the placeables have been set up, unless propagation from
        // locked segments is allowed, so they are never stored in memory.
        if (tu.locked && !AppPreferences.propagateFromLockedSegments)
            return;

        // hasTransferable is set once anything has been cut out of the source. slist collects the
        // cut pieces in order, and stays null exactly when hasTransferable is false.
        boolean hasTransferable = false;
        String fullSource = source;
        ArrayList slist = null;
        // Numbers are cut out only when number propagation is on and nontranslatable propagation
        // is off: "Page 12 of 30" gives the key "Page  of " and slist ["12","30"].
        if (AppPreferences.propagateNumbers && !AppPreferences.propagateNontranslatables) {
            Pattern np = NumbersHelper.getNumberPattern();
            Matcher m = np.matcher(source);
            StringBuffer sb = new StringBuffer();
            while(m.find()) {
                if (slist == null)
                    slist = new ArrayList();
                hasTransferable = true;
                m.appendReplacement(sb,"");
                String s = m.group();
                // With number formatting on, the locale-formatted form is stored whenever it
                // differs from the raw match, so target numbers are matched against the formatted
                // forms.
                if (AppPreferences.formatnumbers) {
                    String t = NumbersHelper.formatLocaleNumber(s);
                    if (!s.equals(t))
                        slist.add(t);
                    else
                        slist.add(s);
                } else
                    slist.add(s);
            }
            // appendReplacement with "" followed by appendTail leaves the source with every match
            // removed.
            m.appendTail(sb);
            source = sb.toString();
        }
        
        // Each current placeable pattern is applied in turn to the already shortened source. Every
        // match is added to slist, and the pattern is recorded on the unit unless the unit is
        // being loaded.
        if (AppPreferences.propagateNontranslatables) {
            List patterns = Placeables.getCurrentPlaceablePatterns();
            if (patterns != null) {
                Iterator iterator = patterns.iterator();
                while (iterator.hasNext()) {
                    Pattern next = (Pattern) iterator.next();
                    Matcher m = next.matcher(source);
                    StringBuffer sb = new StringBuffer();
                    while(m.find()) {
                        if (slist == null)
                            slist = new ArrayList();
                        hasTransferable = true;
                        m.appendReplacement(sb,"");
                        slist.add(m.group());
                        if (!isLoaded)
                            tu.addPlaceablePattern(next);
                    }
                    m.appendTail(sb);
                    source = sb.toString();
                }
            }
        }

        // If nothing but whitespace is left, the full source is used as the key and nothing counts
        // as transferable; a source of just "42" stays keyed "42", not "".
        if (source.trim().length() == 0) {
            hasTransferable = false;
            source = fullSource;
        }
        
        // Stores, in the static list on XLIFFUnit, the slist index of each number or placeable
        // found in the target, in target order, or -1 if unknown. With slist ["12","30"] and
        // target "Seite 30 von 12" the list is [1, 0].
        if (hasTransferable) {
            XLIFFUnit.placeableTargetReplacementList = new ArrayList();
            String target = tu.getTargetText();
            if (AppPreferences.propagateNumbers && !AppPreferences.propagateNontranslatables) {
                Pattern np = NumbersHelper.getNumberPattern();
                Matcher mt = np.matcher(target);
                while(mt.find()) {
                    // slist cannot be null here, because hasTransferable is only set after slist
                    // has been created.
                    int j = slist.indexOf(mt.group());
                    XLIFFUnit.placeableTargetReplacementList.add(j);
                }
            }
                if (AppPreferences.propagateNontranslatables) {
                List patterns = Placeables.getCurrentPlaceablePatterns();
                if (patterns != null) {
                    Iterator iterator = patterns.iterator();
                    while (iterator.hasNext()) {
                        Pattern next = (Pattern) iterator.next();
                        Matcher mt = next.matcher(target);
                        while(mt.find()) {
                            int j = slist.indexOf(mt.group());
                            XLIFFUnit.placeableTargetReplacementList.add(j);
                        }
                     }
                }
            }
        }
        
        
        
        // A static map shared by all open documents, which is what lets propagation reach other
        // files and projects.
        HashMap projectMemory = Project.getProjectMemory();

        // A key that is already present means this source is a repetition, and the stored unit or
        // stack is used for propagation.
        Object ob = projectMemory.get(source);
        if (ob != null) {
            Stack deck = null;
            // When the second unit appears, the single stored unit is marked repetitionFirst and
            // replaced by a Stack holding it.
            if (ob instanceof XLIFFUnit) {
                XLIFFUnit tuu = (XLIFFUnit) ob;
                // Registering the same unit again returns without any change.
                if (tu.equals(tuu))
                    return;
                tuu.repetitionFirst = true;
                deck = new Stack();
                deck.addElement(tuu);
                projectMemory.put(source, deck);                
            }
            else
                deck = (Stack)ob;

            // Each candidate in the stack is skipped if it is locked, comes from another project
            // or file while cross-document propagation is off, or, in forward-only mode, has a
            // lower unit ID.
            if (propagate) {

                Object o;
                XLIFFUnit tuu;
                String target, targetNew=null;
                Iterator it = deck.iterator();
                while (it.hasNext()) {
                    o = it.next();
                    tuu = (XLIFFUnit) o;
                    
                    if (tuu.locked || (!AppPreferences.propagateAcrossDocuments &&
                            ((tu.getProjectID() != tuu.getProjectID()) ||
                            (tu.getFileID() != tuu.getFileID()))))
                        continue;
                    
                    if (AppPreferences.propagateForwardOnly && tuu.getUnitID() < tu.getUnitID())
                        continue;
                    
                    // The candidate's propagate flag is made equal to this unit's before it is
                    // checked.
                    if (tu.propagate != tuu.propagate)
                        tuu.setPropagation(tu.propagate, isCafeTranXLIFF);

                    //do not consider same segments
                    if (!tu.equals(tuu)) {
                        // Translated candidates with a number or numberTagged flag keep their
                        // target. The target is replaced only when the new one is non-empty and
                        // differs from the candidate's.
                        if (tuu.propagate) {
                            target = tuu.getTargetTextForPropagation();
                            if (targetNew == null)
                                targetNew = tu.getTargetTextForPropagation();
                            //do not overwrite if contains extended numbers and is translated
                            if (target.length() > 0 && (tuu.number || tuu.numberTagged)) {
                                // do nothing
                            }
                            else if (targetNew.length() > 0 && !target.equals(targetNew)) {
                                // With transferable parts, a candidate whose full source differs
                                // gets a propagated target with the parts moved across; without
                                // them, a differing full source skips the candidate.
                                XMLElement tuss = tuu.getSource();
                                XMLElement tutt = tuu.getTarget();
                                if (tuss != null && tutt != null) {
                                    boolean tansferPlaceable = false;
                                    String fullSource2 = tuu.getSourceText();
                                    if (hasTransferable && !tu.numberTagged) {
                                        if (!fullSource.equals(fullSource2))
                                            tansferPlaceable = true;
                                    }
                                    else {
                                        if (!fullSource.equals(fullSource2))
                                            continue;
                                    }
                                    // isCafeTranXLIFF uses propagate, and every other flavour uses
                                    // propagateSDL. After a successful copy the status may be
                                    // copied, the candidate is marked autopropagated, another
                                    // project is flagged for refresh, and saved is cleared.
                                    if (isCafeTranXLIFF) {
                                        boolean auto = tuu.propagate(fullSource2, targetNew, tu.getTargetTagsPositions(), tansferPlaceable);
                                        if (auto) {
                                            if (AppPreferences.propagateStatus) {
                                                int state = tu.getState();
                                                if (state > 0)
                                                    setStatus(tuu, state);
                                            }     
                                            tuu.autopropagated = true;
                                            int pid =tuu.getProjectID();
                                            //save flag for repopulate view
                                            if (pid != id && xliffview != null)
                                                xliffview.saveFlagProjectFile(pid);

                                            saved = false;
                                            // A note "propagated" is added for the isCafeTranXLIFF
                                            // flavour only, and only once: any existing note whose
                                            // first content starts with "propagated" stops a
                                            // second one.
                                            boolean noteSet = false;
                                            List notes = tuu.getNotes();
                                            for (int j = 0; j < notes.size(); j++) {
                                                XMLElement note = (XMLElement)notes.get(j);
                                                String nc = note.getContent(0).toString();
                                                if (nc != null && nc.startsWith("propagated")) {
                                                    noteSet = true;
                                                    break;
                                                }
                                            }
                                            if (!noteSet) {
                                                DefaultXMLElement note = new DefaultXMLElement();
                                                String text = "propagated";
                                                note.setContent(0,text);
                                                note.setName("note");
                                                tuu.addChild(note);
                                            }
                                         }
                                    }
                                    else {
                                        // Same steps as the branch above, without the note.
                                        boolean auto = tuu.propagateSDL(fullSource2, targetNew, tu.getTargetTagsPositions(), tansferPlaceable);                          
                                        if (auto) {
                                            if (AppPreferences.propagateStatus) {
                                                int state = tu.getState();
                                                if (state > 0)
                                                    setStatus(tuu, state);
                                            }     
                                            tuu.autopropagated = true;
                                            int pid =tuu.getProjectID();
                                            //save flag for repopulate view
                                            if (pid != id && xliffview != null)
                                                xliffview.saveFlagProjectFile(pid);
                                            saved = false;
                                         }
                                    }

                                }
                            }
                            else {
                                // When the targets are already equal, only the status is copied,
                                // if status propagation is on and this unit has a state above 0.
                                if (targetNew.length() > 0 && AppPreferences.propagateStatus) {
                                    int state = tu.getState();
                                    if (state > 0) {
                                        setStatus(tuu, state);
                                        tuu.autopropagated = true;
                                        int pid =tuu.getProjectID();
                                        //save flag for repopulate view
                                        if (pid != id && xliffview != null)
                                            xliffview.saveFlagProjectFile(pid);
                                        saved = false;
                                     }
                                }
                            }
                        }
                    }
                }
            }
            // This unit is moved to the front of the stack, so getFromMemory tries it first. A
            // unit registered again leaves its old position rather than appearing twice.
            tu.repetition = true;

            deck.remove(tu);
            deck.add(0,tu);
        }
        else {
            // A new unit is stored under both the shortened key and the full source, so a lookup
            // by either text finds it.
            projectMemory.put(source, tu);
            if (fullSource != null)
                projectMemory.put(fullSource, tu);
        }
    }

    /**
     * Looks up the given source in project memory and returns the first non-empty propagation
     * target, with the given tags put back in when tags is not null.
     */
    public String getFromMemory(String source, String[] tags) {
        Object o = Project.getProjectMemory().get(source);
        if (o != null) {
            XLIFFUnit tu = null;
            // A single unit whose target is empty falls through and returns null.
            if (o instanceof XLIFFUnit) {
                tu = (XLIFFUnit)o;
                String t = tu.getTargetTextForPropagation();
                if (t.length() > 0) {
                    if (tags != null) {
                        int[] pos = tu.getTargetTagsPositions();
                        t = setTargetTags(t, tags, pos);
                    }
                    return t;
                }
                
            }
            else {
                // For a stack, units are tried front to back, most recently registered first. If
                // none has a target, the last unit's empty text is returned instead of null.
                Stack deck = (Stack) o;
                String t = null;
                Iterator it = deck.iterator();
                while (it.hasNext()) {
                    tu = (XLIFFUnit) it.next();
                    t = tu.getTargetTextForPropagation();
                    if (t.length() > 0) {
                       if (tags != null) {
                            int[] pos = tu.getTargetTagsPositions();
                            t = setTargetTags(t, tags, pos);
                        }
                        break;
                    }
                 }
                return t;
            }
        }
        return null;
    }

    /**
     * Inserts tags[i] at offset pos[i], shifting each later offset by the length of the tags
     * already inserted. With target "Hello world", pos [5,0] and tags ["<b>","</b>"] the result is
     * "Hello<b> world".
     */
    private String setTargetTags(String target, String[] tags, int[] pos) {
        int off = 0;
        StringBuffer sb = new StringBuffer(target);
        for (int i = 0; i < pos.length; i++) {
            int j = pos[i];
            String tag = tags[i];
            // The first position that is 0 or less, or the first null tag, ends the insertion;
            // tags must have at least as many entries as pos.
            if (j > 0 && tag != null) {
                // A tag is inserted only when its offset lies inside the text, not at its end, so
                // a tag meant for the end of the target is dropped.
                if (sb.length() > j+off) {
                    sb = sb.insert(j+off, tag);
                    off += tag.length();
                }
            }
            else
                break;
        }
        return sb.toString();
    }

    /**
     * Joins the non-empty target texts of all files from getFiles, each followed by a space, as
     * one text for auto-completion.
     */
    public StringBuffer toAutoCompletion() {
        StringBuffer sb = new StringBuffer();
        List pfiles = getFiles();
        if (pfiles != null) {
            Iterator i = pfiles.iterator();
            while (i.hasNext()) {
                XliffFile file = (XliffFile) i.next();
                FileBody body = file.getBody();
                if (body != null) {
                    Collection tus = body.getTransUnits();
                    takeTUContent(tus, sb);
                }
            }
        }
        return sb;
    }

    private void takeTUContent(Collection tus, StringBuffer sb) {
        Iterator i = tus.iterator();
        while (i.hasNext()) {
            XLIFFUnit tunit = (XLIFFUnit) i.next();
            String content = tunit.getTargetText();
            if (content.length() > 0) {
                sb.append(content);
                sb.append(" ");
            }
        }
    }

    /**
     * Returns where the current unit's source ends in the original document (text:position plus
     * text:length, e.g. 120 + 35 = 155), or -1 when there is no current unit, no source or no
     * recorded position.
     */
    public int getLastSourcePosition() {

        int pos = -1;        
        
        FileBody body = currentFile.getBody();
        XLIFFUnit tu = body.getCurrentTU();
        if (tu != null) {
            XMLElement source = tu.getSource();
            if (source != null && pos == -1) {
                String spos = source.getAttribute("text:position");
                String slen = source.getAttribute("text:length");
                if (spos != null)
                    pos = new Integer(spos).intValue() + new Integer(slen).intValue();
            }
        }
        return pos;
    }
    
    /**
     * Uses the last unit in the body's list, not the current unit, and returns the end of its
     * target or -1.
     */
    public int getLastTargetPosition() {

        int pos = -1;        
        
        FileBody body = currentFile.getBody();
        List list = body.getTransUnits();
        if (list != null && list.size() > 0) {
            XLIFFUnit tu = (XLIFFUnit) list.get(list.size()-1);
            if (tu != null) {
                XMLElement target = tu.getTarget();
                if (target != null && pos == -1) {
                    String spos = target.getAttribute("text:position");
                    String slen = target.getAttribute("text:length");
                    if (spos != null)
                        pos = new Integer(spos).intValue() + new Integer(slen).intValue();
                }
            }
        }
        return pos;
    }

    /**
     * These four methods forward directly to the view, which must already be set.
     */
    public void searchFile(String s, String r, int mode) {
        xliffview.search(s, r, mode);
    }

    public void viewRange(int from, int to) {
        xliffview.viewRange(from,to);
    }

    public void sort() {
        xliffview.sort();
    }

    public void sortByLength(boolean longToShort) {
        xliffview.sortByLength(longToShort);
    }

    /**
     * Builds, without changing the document, the uncleaned form of the current file. For each unit
     * with a source and a target, source children then target children are written out in order,
     * and each x element is replaced by its entity-resolved id. Returns null for an empty document
     * or when a binary unit is current.
     */
    public String previewUnclean(Document sdoc) {
        int tuno = 0;
        FileBody body = currentFile.getBody();
        // Clears the body's current unit first; the translate and clipboard exports do the same.
        body.setCurrentTU(null);

        String targetString = null;
        Collection units = body.getTransUnits();
        int size = units.size();
        // The progress monitor counts every unit, including those skipped for a missing source or
        // target.
        ProgressMonitor pm = new ProgressMonitor(xliffview.topui,"Exporting translation...",null,0,size);
        
        int length = sdoc.getLength();
       
        if (length > 0 && body.getCurrentBU() == null) {
            StringBuffer sbuffer = new StringBuffer(length);

            Iterator i = units.iterator();
            while (i.hasNext()) {
                XLIFFUnit tu = (XLIFFUnit) i.next();
                XMLElement tus = tu.getSource();
                XMLElement tut = tu.getTarget();
                if (tus != null && tut != null) {
                    List li = tus.getChildren();
                    Iterator it = li.iterator();
                    while(it.hasNext()) {
                        Object object = it.next();
                        if (object instanceof XMLElement) {
                            XMLElement el = (XMLElement)object;
                            String name = el.getName();
                            // Only x elements give output, and only their id text; other child
                            // elements are left out.
                            if (name.equals("x")) {
                                String id = el.getAttribute("id");
                                if (id != null) {
                                    id = XMLHelper.resolveEntitiesXML(id);
                                    sbuffer.append(id);
                                }
                            }
                        }
                        else {
                            String con = object.toString();
                            sbuffer.append(con);
                        }
                    }
                
                    li = tut.getChildren();
                    Iterator it1 = li.iterator();
                    while(it1.hasNext()) {
                        Object object = it1.next();
                        if (object instanceof XMLElement) {
                            XMLElement el = (XMLElement)object;
                            String name = el.getName();
                            if (name.equals("x")) {
                                String id = el.getAttribute("id");
                                if (id != null) {
                                    id = XMLHelper.resolveEntitiesXML(id);
                                    sbuffer.append(id);
                                }
                            }
                        }
                        else {
                            String con = object.toString();
                            sbuffer.append(con);
                        }
                    }
                }
                tuno++;
                pm.setProgress(tuno);

            }
            // The result holds no text from the document itself, only what the units supply.
            targetString = sbuffer.toString();
        }
        return targetString;
     }
   
    /**
     * Same concatenation as previewUnclean, but it also marks each target translated and replaces
     * the whole document text with the result. The file's phase is set to End and the target
     * language is stored as a document property.
     */
    public String translateUnclean(Document sdoc)  {
        int tuno = 0;
        FileBody body = currentFile.getBody();
        body.setCurrentTU(null);

        int length = sdoc.getLength();
        StringBuffer sbuffer = new StringBuffer(length);       
        
        try {
            Collection units = body.getTransUnits();
            int size = units.size();
            ProgressMonitor pm = new ProgressMonitor(xliffview.topui,"Exporting translation...",null,0,size);

            if (length > 0 && body.getCurrentBU() == null) {
                Iterator i = units.iterator();
                while (i.hasNext()) {
                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tus = tu.getSource();
                    XMLElement tut = tu.getTarget();
                    if (tus != null && tut != null) {
                        List li = tus.getChildren();
                        Iterator it = li.iterator();
                        while(it.hasNext()) {
                            Object object = it.next();
                            if (object instanceof XMLElement) {
                                XMLElement el = (XMLElement)object;
                                String name = el.getName();
                                if (name.equals("x")) {
                                    String id = el.getAttribute("id");
                                    if (id != null) {
                                        id = XMLHelper.resolveEntitiesXML(id);
                                        sbuffer.append(id);
                                    }
                                }
                            }
                            else {
                                String con = object.toString();
                                sbuffer.append(con);
                            }
                        }

                        li = tut.getChildren();
                        Iterator it1 = li.iterator();
                        while(it1.hasNext()) {
                            Object object = it1.next();
                            if (object instanceof XMLElement) {
                                XMLElement el = (XMLElement)object;
                                String name = el.getName();
                                if (name.equals("x")) {
                                    String id = el.getAttribute("id");
                                    if (id != null) {
                                        id = XMLHelper.resolveEntitiesXML(id);
                                        sbuffer.append(id);
                                    }
                                }
                            }
                            else {
                                String con = object.toString();
                                sbuffer.append(con);
                            }
                        }
                        // Units without a source or a target do not get the translated state.
                        tut.setAttribute("state", "translated");
                    }
                    tuno++;
                    pm.setProgress(tuno);

                }
               
                 // Remove then insert replaces the entire document text; this only runs when the
                 // document was non-empty and no binary unit is current.
                 sdoc.remove(0, length);
                 sdoc.insertString(0, sbuffer.toString(), null);
                 currentFile.setCurrentPhase("End");

                 String tlang = currentFile.getAttribute("target-language");
                 if (tlang != null)
                    sdoc.putProperty("target-lang", tlang);
               
             }
        }
        catch (BadLocationException e) { e.printStackTrace(); return null; }

        // An empty document gives "" here instead of null; null is returned only on a
        // BadLocationException.
        return sbuffer.toString();
    }

    /**
     * Exports the current file in HTML form: each unit's target XML text, or its source XML text
     * when the target is empty, is spliced into the document text, and line breaks become <br>.
     * Units already in the translated state are skipped. The return value counts the units that
     * were not skipped.
     */
    public int translateToHTMLClipboard(Document sdoc)  {
        int tuno = 0;
        FileBody body = currentFile.getBody();
        body.setCurrentTU(null);
  
        try {
            List units = body.getTransUnits();

            int length = sdoc.getLength();

            // For an empty document, each target's XML text followed by <br> is inserted at the
            // start instead, with no splicing; the return value is then 0.
            if (length > 0) {
                StringBuilder sbuffer = new StringBuilder(length);
                int pos = 0;
                int head = 0;
                String allSource = sdoc.getText(0, length);


                ListIterator i = units.listIterator();
                while (i.hasNext()) {
                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tus = tu.getSource();
                    XMLElement tut = tu.getTarget();
                    if (tus != null && tut != null) {

                        // Units whose target state is already "translated" are skipped before tuno
                        // is incremented, so a second run over the same file copies no unit text
                        // again.
                        String attr = tut.getAttribute("state");
                        if (attr != null && attr.equals("translated"))
                            continue;

                        StringBuilder ft = new StringBuilder();

                        // The source XML text stands in for untranslated units, so the output
                        // still covers every segment.
                        String t, tt = tu.getTargetText();
                        if (tt.length() == 0)
                            t = tu.getSourceXMLText();
                        else
                            t = tu.getTargetXMLText();
                        int len = t.length();
                        int start = 0;

                        if (start < len)
                            ft.append(t.substring(start));

                        tut.setAttribute("state", "translated");

                        t = ft.toString();

                        // Splicing: the original text between the previous segment end (head) and
                        // this segment's start is copied, but only when the replacement is
                        // non-empty. head then moves to position plus length. For "Hi. Bye." with
                        // units at 0+3 and 4+4, the output is T1, " ", T2.
                        String spos = tus.getAttribute("text:position");
                        String slen = tus.getAttribute("text:length");

                        if (spos != null && slen != null) {
                            pos = new Integer(spos);
                            int ilen = new Integer(slen);

                            if (pos >= head && pos < allSource.length()) {
                                String border = allSource.substring(head, pos);
                                if (t.length() > 0)
                                    sbuffer.append(border);
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                            else {
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                        }
                    }
                    tuno++;


                }
                // Whatever original text follows the last segment is appended unchanged.
                if (head >= 0 && head < allSource.length()) {
                    sbuffer.append(allSource.substring(head,allSource.length()));
                }

                String trans = sbuffer.toString();
                // Each run of carriage returns followed by a newline becomes a single <br>, then
                // the result is trimmed and replaces the whole document text.
                trans = trans.replaceAll("\r*\n", "<br>");
                sdoc.remove(0, length);
                sdoc.insertString(0, trans.trim(), null);

            }
            else {
                StringBuilder sb = new StringBuilder();
                ListIterator i = units.listIterator();
                while (i.hasNext()) {
                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tut = tu.getTarget();
                    if (tut != null) {
                        String tt = tu.getTargetXMLText();
                        sb.append(tt);
                        sb.append("<br>");
                    }

                }
                 sdoc.insertString(0, sb.toString(), null);
            }
        }
        catch (BadLocationException e) { e.printStackTrace(); return -1; }

        return tuno;
    }

    /**
     * Plain-text version of translateToHTMLClipboard. It splices getTargetString, or
     * getSourceString when the target is empty, keeps line breaks, and for an empty document
     * inserts the target texts one per line.
     */
    public int translateToClipboard(Document sdoc)  {

        int tuno = 0;
        FileBody body = currentFile.getBody();
        body.setCurrentTU(null);

        try {
            List units = body.getTransUnits();

            int length = sdoc.getLength();

            if (length > 0) {
                StringBuilder sbuffer = new StringBuilder(length);
                int pos = 0;
                int head = 0;
                String allSource = sdoc.getText(0, length);


                ListIterator i = units.listIterator();
                while (i.hasNext()) {
                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tus = tu.getSource();
                    XMLElement tut = tu.getTarget();
                    if (tus != null && tut != null) {

                        String attr = tut.getAttribute("state");
                        if (attr != null && attr.equals("translated"))
                            continue;

                        StringBuilder ft = new StringBuilder();

                        // Uses the string forms rather than the XML text forms, so the output
                        // carries no markup conversion.
                        String t, tt = tu.getTargetText();
                        if (tt.length() == 0)
                            t = tu.getSourceString();
                        else
                            t = tu.getTargetString();
                        int len = t.length();
                        int start = 0;

                        if (start < len)
                            ft.append(t.substring(start));

                        tut.setAttribute("state", "translated");

                        t = ft.toString();

                        String spos = tus.getAttribute("text:position");
                        String slen = tus.getAttribute("text:length");

                        if (spos != null && slen != null) {
                            pos = new Integer(spos);
                            int ilen = new Integer(slen);

                            if (pos >= head && pos < allSource.length()) {
                                String border = allSource.substring(head, pos);
                                if (t.length() > 0)
                                    sbuffer.append(border);
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                            else {
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                        }
                    }
                    tuno++;


                }
                if (head >= 0 && head < allSource.length()) {
                    sbuffer.append(allSource.substring(head,allSource.length()));
                }
                // The spliced result is trimmed and replaces the whole document text.
                sdoc.remove(0, length);
                sdoc.insertString(0, sbuffer.toString().trim(), null);
            }
            else {
                StringBuilder sb = new StringBuilder();
                ListIterator i = units.listIterator();
                while (i.hasNext()) {
                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tut = tu.getTarget();
                    if (tut != null) {
                        String tt = tu.getTargetText();
                        sb.append(tt);
                        sb.append("\n");
                    }

                }
                 sdoc.insertString(0, sb.toString(), null);
            }

            
        }
        catch (BadLocationException e) { e.printStackTrace(); return -1; }

        // Counts units not skipped as already translated, 0 for an empty document, and -1 on a
        // BadLocationException.
        return tuno;
    }

 
    /**
     * Main export of the current file. Clipboard and image datatypes go to the clipboard exports
     * and return null. Otherwise each target, with its tags made to agree with the source, is
     * spliced into the document text, marked translated and given its output position. The spliced
     * text is returned without changing the document.
     */
    public String translate(Document sdoc)  {

        String format = currentFile.getAttribute("datatype");
        // The HTML preference selects translateToHTMLClipboard; their unit counts are discarded.
        if (format != null && (format.equals("x-clipboard") || format.equals("x-image"))) {
            if (!AppPreferences.clipboardHTMLExport)
                translateToClipboard(sdoc);
            else
               translateToHTMLClipboard(sdoc);

            return null;
        }

        int tuno = 0;
        FileBody body = currentFile.getBody();
        body.setCurrentTU(null);

        int length = sdoc.getLength();
        StringBuffer sbuffer = new StringBuffer(length);
        
        try {
            Collection units = body.getTransUnits();
            int size = units.size();
            ProgressMonitor pm = new ProgressMonitor(xliffview.topui,"Exporting translation...",null,0,size);

            // The splicing path needs a non-empty document and no current binary unit; otherwise
            // the non-empty targets are listed line by line and inserted at the start of the
            // document.
            if (length > 0 && body.getCurrentBU() == null) {        
                
                
                // The reluctant + with a group still matches one x tag at a time, so source and
                // target tags are paired one by one.
                String tsegFormat = "(<x id=[^>]*>)+?";
                
                Pattern segtags = Pattern.compile(tsegFormat);
                String s = null;
                String t = null;
     
                int pos = 0;
                int head = 0;
                String allSource = sdoc.getText(0, length);

                Iterator i = units.iterator();
                while (i.hasNext()) {

                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tus = tu.getSource();
                    XMLElement tut = tu.getTarget();
                    if (tus != null && tut != null) {
                        StringBuilder ft = new StringBuilder();

                        // An empty target is replaced by the source string, so untranslated
                        // segments are exported as source text.
                        s = tu.getSourceString();
                        String tt = tu.getTargetText();
                        if (tt.length() == 0)
                            t = s;
                        else
                            t = tu.getTargetString();
                        
                        //add space if target language is not ja, zh or th
                        if (noSpaceAfterPeriodSourceLanguage &&
                            !noSpaceAfterPeriodTargetLanguage && s.length()>0 && t.length()>0) {
                            // A space is appended when the source ends with one of the five listed
                            // characters and the target ends with . ? ! : ; or >, so the next
                            // segment does not follow without a space.
                            char c1 = s.charAt(s.length()-1);
                            char c2 = t.charAt(t.length()-1);
                            if ((c1 == 12290 || c1 == 65311 || c1 == 65281 || c1 == 65306 || c1 == 65307) &&
                                    (c2 == '.' || c2 == '?' ||  c2 == '!' ||  c2 == ':' ||  c2 == ';' ||
                                        c2 == '>') ) {
                                    t = t + " ";
                                }                              
                        }
                        
                        // Makes target tags agree with source tags by walking source tags in
                        // order, pairing each with the next target tag. Equal tags keep the target
                        // text through the tag. A different tag keeps the target text before it
                        // and puts the source tag in its place. A source tag with no target tag
                        // left is appended at the current end.
                        Matcher sma = segtags.matcher(s);
                        Matcher tma = segtags.matcher(t);
                        
                        int len = t.length();
                        int start = 0;
                        while (sma.find()) {
                            String stag = sma.group();

                            if (tma.find()) {
                                int sstart = tma.start();
                                int end = tma.end();
                                String ttag = tma.group();
                                if (ttag.equals(stag)) {
                                    ft.append(t.substring(start, end));
                                }
                                else {
                                    ft.append(t.substring(start, sstart));
                                    ft.append(stag);
                                }
                                start = end;
                            }
                            else
                                ft.append(stag);
                        }

                        // Extra target tags are dropped together with the text up to the last one:
                        // start jumps to the last tag's end. Source <x id="1"/>A with target <x
                        // id="2"/>B gives <x id="1"/>B.
                        while (tma.find()) {
                            start = tma.end();
                        }

                        // The target text after the last consumed tag is appended.
                        if (start < len)
                            ft.append(t.substring(start));

                        // Every unit with a source and a target is marked translated here, whether
                        // or not it had a target text.
                        tut.setAttribute("state", "translated");
                        t = ft.toString();

                        String spos = tus.getAttribute("text:position");
                        String slen = tus.getAttribute("text:length");
                    
                            
                        // Units without a recorded source position or length are left out of the
                        // output, though they are still marked translated.
                        if (spos != null && slen != null) {
                            pos = new Integer(spos);
                            int ilen = new Integer(slen);
                            // If a segment starts before head, no original text is copied and the
                            // target is just appended.
                            if (pos >= head) {
                                String border = allSource.substring(head, pos);
                                if (t.length() > 0)
                                    sbuffer.append(border);
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                            else {
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                            
                            // text:position is set to the output length after the target is
                            // appended, so it is the offset where the target ends; text:length is
                            // the target's length.
                            int tarPos = sbuffer.length();
                            int tarLen = t.length();
                        
                            tut.setAttribute("text:position", String.valueOf(tarPos));
                            tut.setAttribute("text:length", String.valueOf(tarLen));
                        }
                    }
                    tuno++;
                    pm.setProgress(tuno);
                }
                // Original text after the last segment is appended unchanged.
                if (head >= 0 && head < allSource.length())
                   sbuffer.append(allSource.substring(head,allSource.length()));

                // Marks the file's phase End and stores the target language on the document as the
                // property "target-lang".
                currentFile.setCurrentPhase("End");
                String tlang = currentFile.getAttribute("target-language");
                if (tlang != null)
                    sdoc.putProperty("target-lang", tlang);
            }
            else {
                  // Fallback output lists each non-empty target text followed by a newline, after
                  // marking every target translated.
                  String t = null;
                  sbuffer = new StringBuffer();

                  Iterator ii = units.iterator();
                  while (ii.hasNext()) {
                     XLIFFUnit tu = (XLIFFUnit) ii.next();
                     XMLElement tut = tu.getTarget();
                     if (tut != null) {
                         tut.setAttribute("state", "translated");
                         t = tu.getTargetText();
                         if (t != null && t.length() > 0) {
                             sbuffer.append(t);
                             sbuffer.append("\n");

                        }
                     }
                     tuno++;
                     pm.setProgress(tuno);
                  }
                 // Only this branch changes the document, inserting the list at offset 0 in front
                 // of any existing text.
                 sdoc.insertString(0, sbuffer.toString(), null);
            }

        }
        catch (BadLocationException e) { e.printStackTrace(); return null; }

        // In the splicing branch the returned text is the only result; the document text itself
        // stays unchanged.
        return sbuffer.toString();
    }
    
    /**
     * Builds a preview by literal search and replace: for each translated unit, the first
     * occurrence of its source string in the document text is replaced by its target string.
     * Positions are not used, so a source that also occurs earlier is replaced at that earlier
     * place.
     */
    public String preview2(Document sdoc)  {
        String allSource = "";
        try {
            FileBody body = currentFile.getBody();
            Collection units = body.getTransUnits();

            allSource = sdoc.getText(0, sdoc.getLength());
            

            Iterator i = units.iterator();
            while (i.hasNext()) {
                XLIFFUnit tu = (XLIFFUnit) i.next();
                XMLElement tus = tu.getSource();
                XMLElement tut = tu.getTarget();
                // Units with an empty target text are left as they are in the preview.
                if (tus != null && tut != null) {
                    String s = tu.getSourceString();
                    String t = tu.getTargetText();
                    if (t.length() == 0)
                        continue;
                    t = tu.getTargetString();
                    
                    // Pattern.LITERAL makes the source match as plain text, so characters with
                    // regex meaning in it need no escaping.
                    Pattern pattern = Pattern.compile(s,Pattern.LITERAL);
                    Matcher matcher = pattern.matcher(allSource);
                    StringBuffer sb = new StringBuffer();
                    if (matcher.find()) {
                         // appendReplacement treats '$' and '\\' in the replacement specially. The
                         // target is quoted so it is inserted literally.
                         matcher.appendReplacement(sb, Matcher.quoteReplacement(t));
                         matcher.appendTail(sb);
                         allSource = sb.toString();
                        continue;
                    }
                   
                    // When the full source is not found and both strings start with an x tag, the
                    // leading tag is cut off and the search is retried: <x id="1"/>Hello and <x
                    // id="1"/>Hallo become Hello and Hallo.
                    if (s.startsWith("<x id") && t.startsWith("<x id")) {
                        s = s.substring(s.indexOf(">")+1);
                        t = t.substring(t.indexOf(">")+1);
                        // A string made of just the tag leaves nothing to search for, so it is not
                        // retried.
                        if (s.length() > 0 && t.length() > 0) {
                            StringBuffer sb2  = new StringBuffer();
                            Pattern pattern2 = Pattern.compile(s,Pattern.LITERAL);
                            Matcher matcher2 = pattern2.matcher(allSource);
                            if (matcher2.find()) {
                                 matcher2.appendReplacement(sb2, Matcher.quoteReplacement(t));
                                 matcher2.appendTail(sb2);
                                 allSource = sb2.toString();
                            }
                        }
                    }
                    
                }
            }

        }
        catch (BadLocationException ex) {
            // On a BadLocationException the error is logged and whatever text was built so far is
            // returned.
            Logger.getLogger(XLIFF.class.getName()).log(Level.SEVERE, null, ex);
        }

        return allSource;
     }

    /**
     * Builds the same spliced text as translate, without marking states, writing target positions
     * or changing the document. Empty targets follow emptyTargetSegments, and a trailing tag is
     * handled specially. Returns null only on a BadLocationException.
     */
    public String preview(Document sdoc)  {
        int tuno = 0;
        String targetString = null;
        FileBody body = currentFile.getBody();

        try {
            Collection units = body.getTransUnits();
            int size = units.size();
            ProgressMonitor pm = new ProgressMonitor(xliffview.topui,"Exporting translation...",null,0,size);
            int length = sdoc.getLength();
       
            // Without text or with a current binary unit, the non-empty targets are returned one
            // per line.
            if (length > 0 && body.getCurrentBU() == null) {      
                // Without the + of translate's pattern; each find still matches exactly one x tag.
                String tsegFormat = "(<x id=[^>]*>)";
                Pattern segtags = Pattern.compile(tsegFormat);
                String s = null;
                String t = null;

                StringBuffer sbuffer = new StringBuffer(length);
     
                int pos = 0;
                int head = 0;
                String allSource = sdoc.getText(0, length);

                Iterator i = units.iterator();
                while (i.hasNext()) {

                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tus = tu.getSource();
                    XMLElement tut = tu.getTarget();
                    if (tus != null && tut != null) {
                        StringBuffer ft = new StringBuffer();

                        s = tu.getSourceString();
                        String tt = tu.getTargetText();
                        // With emptyTargetSegments set, an untranslated unit contributes nothing,
                        // and no border text is copied for it; otherwise its source string stands
                        // in.
                        if (tt.length() == 0) {
                            if (!emptyTargetSegments)
                                t = s;
                            else
                                t = tt;
                        }
                        else
                           t = tu.getTargetString();
                        
                        //add space if target language is not ja, zh or th
                        if (noSpaceAfterPeriodSourceLanguage &&
                            !noSpaceAfterPeriodTargetLanguage && s.length()>0 && t.length()>0) {
                            char c1 = s.charAt(s.length()-1);
                            char c2 = t.charAt(t.length()-1);
                            if ((c1 == 12290 || c1 == 65311 || c1 == 65281 || c1 == 65306 || c1 == 65307) && 
                                    (c2 == '.' || c2 == '?' ||  c2 == '!' ||  c2 == ':' ||  c2 == ';' ||  
                                        c2 == '>') ) {
                                    t = t + " ";
                            }                              
                        }
                        
                        Matcher sma = segtags.matcher(s);
                        Matcher tma = segtags.matcher(t);
                        
                        int len = t.length();
                        int start = 0;
                        while (sma.find()) {
                            String stag = sma.group();

                            if (tma.find()) {
                                int sstart = tma.start();
                                int end = tma.end();
                                String ttag = tma.group();
                                if (ttag.equals(stag)) {
                                    ft.append(t.substring(start, end));
                                }
                                else {
                                    ft.append(t.substring(start, sstart));
                                    ft.append(stag);
                                }
                                start = end;
                            }
                            else
                               ft.append(stag);
                        }

                        while (tma.find()) {
                            start = tma.end();
                        }

                        if (start < len)
                            ft.append(t.substring(start));

                        // The result of the same tag-matching walk as in translate.
                        t = ft.toString();

                        // Units without a recorded position or length are left out of the preview.
                        String spos = tus.getAttribute("text:position");
                        String slen = tus.getAttribute("text:length");

                        if (spos != null && slen != null) {
                            pos = new Integer(spos);
                            int ilen = new Integer(slen);
                            if (pos >= head) {
                                String border = allSource.substring(head, pos);
                                if (t.length() > 0)
                                   sbuffer.append(border);
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                            else {
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                        }
                    }
                    tuno++;
                    pm.setProgress(tuno);
                }
                // If the trimmed tail does not start with an x tag but ends with "/>", only the
                // part from the last x tag on is kept: a tail " footer<x id="9"/>" becomes "<x
                // id="9"/>".
                if (head >= 0 && head < allSource.length()) {
                    String tail = allSource.substring(head,allSource.length());
                    String e = tail.trim();
                    if (!e.startsWith("<x id=") && e.endsWith("/>")) {
                        int k = tail.lastIndexOf("<x id=");
                        if (k != -1)
                            tail = tail.substring(k);
                    }
                    sbuffer.append(tail);
                }
                
                targetString = sbuffer.toString();
             
            }
            else {
                  // Fallback: non-empty target texts, one per line; the document is left
                  // unchanged.
                  String t = null;
                  StringBuffer sbuffer = new StringBuffer();

                  Iterator ii = units.iterator();
                  while (ii.hasNext()) {
                     XLIFFUnit tu = (XLIFFUnit) ii.next();
                     XMLElement tut = tu.getTarget();
                     if (tut != null) {
                         t = tu.getTargetText();
                         
                         if (t != null && t.length() > 0) {
                             sbuffer.append(t);
                             sbuffer.append("\n");

                        }
                     }
                     tuno++;
                     pm.setProgress(tuno);
                  }
                 targetString = sbuffer.toString();
            }
             return targetString;
        }
        catch (BadLocationException e) { e.printStackTrace(); return null; }
    }

    /**
     * Returns the list from the last previewWithNotes call, or null if it has not been called.
     */
    public List getCTNotes() {
        return ctnotes;
    }

    /**
     * Same splicing as preview, without tail trimming. Each unit with real notes gets its target
     * wrapped in ctnote tags, and the notes text goes into ctnotes in output order, so the nth
     * ctnote pairs with the nth list entry. Returns null for an empty document or a current binary
     * unit.
     */
    public String previewWithNotes(Document sdoc)  {
        int tuno = 0;
        String targetString = null;
        FileBody body = currentFile.getBody();
        // Reset on every call, so only the notes of the latest preview are kept.
        ctnotes = new ArrayList();

        try {
            Collection units = body.getTransUnits();
            int size = units.size();
            ProgressMonitor pm = new ProgressMonitor(xliffview.topui,"Exporting translation...",null,0,size);
            int length = sdoc.getLength();

            // Unlike preview, this method has no line-list fallback; the result stays null here.
            if (length > 0 && body.getCurrentBU() == null) {
                String tsegFormat = "(<x id=[^>]*>)";
                Pattern segtags = Pattern.compile(tsegFormat);
                String s = null;
                String t = null;

                StringBuilder sbuffer = new StringBuilder(length);

                int head = 0;
                String allSource = sdoc.getText(0, length);

                Iterator i = units.iterator();
                while (i.hasNext()) {

                    XLIFFUnit tu = (XLIFFUnit) i.next();
                    XMLElement tus = tu.getSource();
                    XMLElement tut = tu.getTarget();
                    if (tus != null && tut != null) {
                        StringBuilder ft = new StringBuilder();

                        s = tu.getSourceString();

                        String tt = tu.getTargetText();
                        if (tt.length() == 0) {
                            if (!emptyTargetSegments)
                                t = s;
                            else
                                t = tt;
                        }
                        else
                            t = tu.getTargetString();
                        

                        //add space if target language is not ja, zh or th
                        if (noSpaceAfterPeriodSourceLanguage &&
                            !noSpaceAfterPeriodTargetLanguage && s.length()>0 && t.length()>0) {
                            char c1 = s.charAt(s.length()-1);
                            char c2 = t.charAt(t.length()-1);
                            if ((c1 == 12290 || c1 == 65311 || c1 == 65281 || c1 == 65306 || c1 == 65307) &&
                                    (c2 == '.' || c2 == '?' ||  c2 == '!' ||  c2 == ':' ||  c2 == ';' ||
                                        c2 == '>') ) {
                                    t = t + " ";
                                }
                        }

                        // Note first contents are joined with no separator; empty notes and the
                        // exact text "propagated" are left out.
                        List notes = tu.getNotes();
                        StringBuilder sbNotes = new StringBuilder();
                        if (notes != null && notes.size() > 0) {
                            Iterator ai = notes.iterator();
                            while (ai.hasNext()) {
                                DefaultXMLElement c = (DefaultXMLElement) ai.next();
                                Object o = c.getContent(0);
                                if (o != null) {
                                    String con = o.toString();
                                    if (con.length() > 0) {
                                        if (!con.equals("propagated"))
                                            sbNotes.append(con);
                                    }
                                }
                            }
                            
                            // Only units with collected note text get wrapped; with
                            // includeSourceinNotes, "-seg-" and the unit's source text are
                            // appended to the note.
                            if (sbNotes.length() >0) {
                                if (AppPreferences.includeSourceinNotes) {
                                    String ss = tu.getSourceText();
                                    sbNotes.append("-seg-");
                                    sbNotes.append(ss);
                                }
                                
                                // wrap the target text in <ctnote> </ctnote>
                                StringBuilder buf = new StringBuilder(t);
                                // A leading x tag stays outside the wrapper, and so does a
                                // trailing one when the target ends with "/>": <x id="1"/>Hi<x
                                // id="2"/> becomes <x id="1"/><ctnote>Hi</ctnote><x id="2"/>.
                                int ns  = 0;
                                if (t.startsWith("<x id"))
                                    ns = t.indexOf(">")+1;
                                buf.insert(ns,"<ctnote>");
                                if (t.endsWith("/>")) {
                                    int ne = buf.lastIndexOf("<x id");
                                    buf.insert(ne, "</ctnote>");
                                }
                                else
                                   buf.append("</ctnote>");
                                // The notes text is escaped with resolveXMLEntities before it is
                                // stored.
                                String sn = sbNotes.toString();
                                sn = XMLHelper.resolveXMLEntities(sn);
                                ctnotes.add(sn);
                               
                                t = buf.toString();                               
                            }
                        }
                        // The ctnote tags do not match the x-tag pattern, so the tag matching that
                        // follows leaves them in place.
                        Matcher sma = segtags.matcher(s);
                        Matcher tma = segtags.matcher(t);

                        int len = t.length();
                        int start = 0;
                        while (sma.find()) {
                            String stag = sma.group();

                            if (tma.find()) {
                                int sstart = tma.start();
                                int end = tma.end();
                                String ttag = tma.group();
                                if (ttag.equals(stag)) {
                                    ft.append(t.substring(start, end));
                                }
                                else {
                                    ft.append(t.substring(start, sstart));
                                    ft.append(stag);
                                }
                                start = end;
                            }
                            else
                               ft.append(stag);
                        }

                        while (tma.find())
                            start = tma.end();

                        if (start < len)
                            ft.append(t.substring(start));

                        t = ft.toString();

                        String spos = tus.getAttribute("text:position");
                        String slen = tus.getAttribute("text:length");

                        // The same splicing as in preview, with pos declared locally.
                        if (spos != null && slen != null) {
                            int pos = new Integer(spos);
                            int ilen = new Integer(slen);
                            if (pos >= head) {
                                String border = allSource.substring(head, pos);
                                if (t.length() > 0)
                                   sbuffer.append(border);
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                            else {
                                sbuffer.append(t);
                                head = pos+ilen;
                            }
                        }
                    }
                    tuno++;
                    pm.setProgress(tuno);
                }
                // Original text after the last segment is appended unchanged.
                if (head >= 0 && head < allSource.length()) {
                    sbuffer.append(allSource.substring(head,allSource.length()));
                }
               
                targetString = sbuffer.toString();
            }
          return targetString;
        }
        catch (BadLocationException e) { e.printStackTrace(); return null; }
    }

    /**
     * Reads an edited bilingual table (w:-prefixed row, cell and text markup) back into the units.
     * Rows after the header are matched to units by position; cell 2 is the target, cell 3 the
     * note and cell 4 the status. Returns false only when the user declines to import into a
     * filtered view. Otherwise it returns true, even when nothing was imported.
     */
    public boolean importBilingualFromWord(String skeleton) {
        List targets = new ArrayList();
        List notes = new ArrayList();
        List statues = new ArrayList();
        
        // DOTALL lets a row or cell match span several lines; the reluctant .+? stops each match
        // at the first closing tag.
        Pattern pattern = Pattern.compile("<w:tr[> ].+?</w:tr>", Pattern.DOTALL);

        Pattern pattern2 = Pattern.compile("<w:tc[> ].+?</w:tc>", Pattern.DOTALL);
        // Without DOTALL, a text run must open and close on one line to match.
        Pattern pattern3 = Pattern.compile("<w:t[> ].+?</w:t>");
        // A literal "|", used later to split an imported target into text pieces and separators.
        Pattern pattern4 = Pattern.compile("|", Pattern.LITERAL);
        
        Matcher matcher1 = pattern.matcher(skeleton);
        // The first row found is taken as the header and skipped.
        boolean header = false;
        while (matcher1.find()) {
            if (!header) {
                header = true;
                continue;
            }

            String group1 = matcher1.group();
            Matcher matcher2 = pattern2.matcher(group1);

            // i counts cells from 0 within a row: 0 is the ID, 1 the source, 2 the target, 3 the
            // notes and 4 the status.
            int i = 0;
            while (matcher2.find()) {
                // columns: 2 target, 3 notes, 4 status
                if (i == 2 || i == 3 || i == 4) {
                    // The text runs inside the cell are joined in order into one string.
                    String group2 = matcher2.group();
                    Matcher matcher3 = pattern3.matcher(group2);
                    StringBuilder sb = new StringBuilder();

                    int j;
                    int end = 0;
                    while (matcher3.find()) {

                        int start = matcher3.start();
                    
                        String newline = null;

                        // newline is the markup between the previous run and this one; it is null
                        // for the first run.
                        if (end > 0) {
                            newline = group2.substring(end, start);
                        }
                        String group3 = matcher3.group();
                        end = matcher3.end();

                        // The run's text lies between the first '>' and the next '<', so a run
                        // <w:t>Hi</w:t> gives "Hi"; entities are then resolved.
                        j = group3.indexOf('>');
                        int k = group3.indexOf('<', j);
                        String s = group3.substring(j+1, k);
                        if (s.length() > 0) {
                            // Only the target cell gets "\n", and only when a w:br or a paragraph
                            // break lies between two non-empty runs.
                            if (i == 2 && newline != null && (newline.indexOf("<w:br/>") != -1 || newline.indexOf("</w:p><w:p") != -1))
                                    sb.append("\n");

                            s = XMLHelper.resolveEntitiesXML(s);
                            sb.append(s);

                        }
                    }

                    // Each row adds one entry to each list for which it has the cell, so index n
                    // lines up with data row n.
                    if (i == 2)
                        targets.add(sb.toString());
                    else if (i == 3)
                        notes.add(sb.toString());
                    else if (i == 4) {
                        statues.add(sb.toString());
                    }
 
                }
                i++;
            }
        }

        // Units come from the filtered view first, then the glued view, then the body. This must
        // be the same list and order the export used.
        List units = getView().getFilteredUnits();
        if (units == null) {
            units = getView().getGluedUnits();
            if (units == null) {
                FileBody body = currentFile.getBody();
                units = body.getTransUnits();
            }
        }
        else {
            // Importing into a filter asks for confirmation; any answer other than OK cancels and
            // returns false.
            int i = JOptionPane.showConfirmDialog(null,
                   ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                   getString("IMPORT TO FILTER?"),"",JOptionPane.OK_CANCEL_OPTION);
            if (i != JOptionPane.OK_OPTION)
                return false;
            
        }

        int size = units.size();
        
        // Nothing is imported unless the number of rows equals the number of units.
        if (size == targets.size()) {
            int ind = 0;
            Iterator it = targets.iterator();
            while (it.hasNext()) {
                String s = it.next().toString();
                XLIFFUnit tu = (XLIFFUnit) units.get(ind);
                // Locked units are skipped, but the index still moves on so later rows stay on
                // their units.
                if (tu.locked) {
                    ind++;
                    continue;
                }

                // Empty target cells leave the unit's target untouched.
                if (s.length() > 0) {
                    XMLElement tut = tu.getTarget();
                    if (tut != null) {
                        String t = tu.getReviewTargetString();
                        // A changed target first keeps the old children in a new alt-trans, then
                        // sets the new review string.
                        if (!s.equals(t)) {
                            //alt-trans 
                            DefaultXMLElement aatarget = new DefaultXMLElement();
                            // The old target's children are added to the new alt-trans target.
                            aatarget.setName("target");

                            List targetElements = tut.getChildren();
                            Iterator iterator = targetElements.iterator();
                            while (iterator.hasNext()) {
                                Object next = iterator.next();
                                aatarget.addChild(next);
                            }
                            AltTrans alt = new AltTrans();
                            alt.setName("alt-trans");
                            alt.addChild(aatarget);
                            tu.addChild(alt);

                            // The imported text is split at each '|' into text pieces and
                            // separators: "A|B" gives ["A","|","B"] and "|B" gives ["","|","B"].
                            Matcher m = pattern4.matcher(s);
                            List elements = new ArrayList();
                            int end = 0;
                            while(m.find()) {
                                int start = m.start();
                                if (start == 0) {
                                    elements.add("");
                                }
                                else {
                                    String content = s.substring(end,start);
                                    elements.add(content);
                                }
                                elements.add(m.group());
                                end = m.end();
                            }
                            // Text after the last '|' is added as a final piece.
                            if (end < s.length()) {
                                String content = s.substring(end);
                                elements.add(content);
                            }
                            if (elements.size() > 0) {
                                tu.setReviewTargetString(elements);
                            }

                        }
                    }
                }

                // If the table had a notes column, old notes are removed, except those reading
                // "propagated", before the imported note is added; notes with no content are
                // removed too.
                if (notes.size() > 0) {

                    List onotes = tu.getNotes();
                    if (onotes != null && onotes.size() > 0) {
                        Iterator ai = onotes.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object o = c.getContent(0);
                            if (o != null) {
                                String con = o.toString();
                                if (con.length() > 0) {
                                    if (!con.equals("propagated")) {
                                       tu.removeChild(c);
                                    }
                                }
                            }
                            else {
                               tu.removeChild(c);
                            }
                        }
                    }

                    // An empty notes cell removes the old notes without adding a new one.
                    String note = (String) notes.get(ind);
                    if (note != null && note.length() > 0) {
                        DefaultXMLElement xn = new DefaultXMLElement();
                        xn.setName("note");
                        xn.addChild(note);
                        tu.addChild(xn);
                    }
                }

                // Status letters are read without regard to case: C sets state 1, A 2, R 3, and
                // anything else, including an empty cell, sets 0, unless the preference says to
                // ignore statuses.
                if (statues.size() > 0) {
                    if (!AppPreferences.ignoreSegmentStatusAtImport) {
                        String status = (String) statues.get(ind);
                        if (status != null && status.equalsIgnoreCase("C"))  {
                            tu.setState(1);
                        }
                        else if (status != null && status.equalsIgnoreCase("A")) {
                            tu.setState(2);
                        }
                        else if (status != null && status.equalsIgnoreCase("R")) {
                            tu.setState(3);
                        }
                        else {
                            tu.setState(0);
                        }
                    }
                }
                
                ind++;
            }
        }
        // true also when the sizes did not match and no unit was changed.
        return true;
    }
    
    /**
     * Builds the rows of a bilingual table in w:-prefixed markup: a header row, then one row per
     * unit with a source and a target. The columns are ID, source and target, plus notes and
     * status when withNotes is set. The result starts with the grid definition and is returned as
     * a string.
     */
    public String exportBilingualToWord(String name, boolean withNotes) {

        String sl = "";
        String tl = "";
        String nl = "";

        // Language run properties are written only for codes that contain '-'; other codes, or no
        // current file, give none.
        if (currentFile != null) {
            sl = currentFile.getAttribute("source-language");
            // sl becomes the whole w:rPr run property for the source language, used in source
            // cells and after coloured pipes.
            if (sl != null && sl.indexOf('-') != -1)
                sl = "<w:rPr><w:lang w:val=\""+sl+"\"/></w:rPr>";
            else
                sl = "";

            // tl becomes the run property for target cells; nl is just the w:lang element, placed
            // inside the italic note run.
            tl = currentFile.getAttribute("target-language");
            if (tl != null && tl.indexOf('-') != -1) {
                nl = "<w:lang w:val=\""+tl+"\"/>";
                tl = "<w:rPr><w:lang w:val=\""+tl+"\"/></w:rPr>";
            }
            else
                tl = "";
        }



        // Column widths: 600 + 4606 + 4606 without notes, or 600 + 3500 + 3500 + 2212 + 300 with
        // them; the language header spans two columns.
        String startTable = "<w:tblGrid><w:gridCol w:w=\"600\"/><w:gridCol w:w=\"4606\"/><w:gridCol w:w=\"4606\"/></w:tblGrid>";
        String startTable2 = "<w:tblGrid><w:gridCol w:w=\"600\"/><w:gridCol w:w=\"3500\"/><w:gridCol w:w=\"3500\"/><w:gridCol w:w=\"2212\"/><w:gridCol w:w=\"300\"/></w:tblGrid>";
        String startRow = "<w:tr>";
        String endRow = "</w:tr>";
        // Ends the current text run, writes a bold coloured "|" run, and opens a new run with the
        // source language properties.
        String colorPipe = "</w:t></w:r><w:r>"+"<w:rPr><w:b/><w:color w:val=\"FF0000\"/></w:rPr><w:t>|</w:t></w:r><w:r>"+sl+"<w:t xml:space=\"preserve\">";
        // Same as colorPipe but plain, reopening with the target language properties; only the
        // isCafeTranXLIFF target uses it.
        String noColorPipe = "</w:t></w:r><w:r>"+"<w:t>|</w:t></w:r><w:r>"+tl+"<w:t xml:space=\"preserve\">";
        // Cell prefixes end inside an open w:t, so the value is appended next and closed by
        // endColumn.
        String idHeaderColumn = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"600\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n"+
            "            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n"+
            "              <w:t xml:space=\"preserve\">";

        String langHeaderColumn = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"7000\"/><w:gridSpan w:val=\"2\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n"+
            "            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n"+
            "              <w:t xml:space=\"preserve\">";
        String noteHeaderColumn = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"2212\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n"+
            "            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n"+
            "              <w:t xml:space=\"preserve\">";

        String statusHeaderColumn = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"300\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n"+
            "            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n"+
            "              <w:t xml:space=\"preserve\">";

        // Status cell prefixes: the plain one is used for state 0, and the shaded one when a C, A
        // or R letter follows.
        String statusColumn = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"300\"/><w:shd w:val=\"clear\" w:color=\"auto\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>\n"+
            "              <w:t xml:space=\"preserve\">";

        // The shaded variant shares its fill with the ID column and the checked source and target
        // cells.
        String statusColumn2 = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"300\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>\n"+
            "              <w:t xml:space=\"preserve\">";

        String idColumn = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"600\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r><w:rPr><w:sz w:val=\"18\"/></w:rPr>\n"+
            "              <w:t xml:space=\"preserve\">";

        // The "Checked" variants add a fill and are used for state 1; the "Notes" variants use the
        // narrower 3500 width.
        String startColumnSource = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"4606\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+sl+"\n"+
            "              <w:t xml:space=\"preserve\">";
        String startColumnSourceChecked = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"4606\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+sl+"\n"+
            "              <w:t xml:space=\"preserve\">";

        String startColumnSourceNotes = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"3500\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+sl+"\n"+
            "              <w:t xml:space=\"preserve\">";
        String startColumnSourceNotesChecked = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"3500\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+sl+"\n"+
            "              <w:t xml:space=\"preserve\">";

        String startColumnTarget = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"4606\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+tl+"\n"+
            "              <w:t xml:space=\"preserve\">";
        
        String startColumnTargetChecked = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"4606\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+tl+"\n"+
            "              <w:t xml:space=\"preserve\">";

        String startColumnTargetNotes = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"3500\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+tl+"\n"+
            "              <w:t xml:space=\"preserve\">";
        
        String startColumnTargetNotesChecked = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"3500\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r>"+tl+"\n"+
            "              <w:t xml:space=\"preserve\">";

        // Note cells are italic and carry the target language; noteColumnR adds the fill for state
        // 1.
        String noteColumn = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"2212\"/><w:shd w:val=\"clear\" w:color=\"auto\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r><w:rPr><w:i/>"+nl+"</w:rPr>\n"+
            "              <w:t xml:space=\"preserve\">";
        String noteColumnR = "<w:tc>\n"+
            "          <w:tcPr>\n"+
            "            <w:tcW w:type=\"dxa\" w:w=\"2212\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n"+
            "          </w:tcPr>\n"+
            "          <w:p>\n"+
            "            <w:r><w:rPr><w:i/>"+nl+"</w:rPr>\n"+
            "              <w:t xml:space=\"preserve\">";
        // Closes the text run, run, paragraph and cell opened by any of the prefixes above.
        String endColumn = "</w:t>\n"+
            "            </w:r>\n"+
            "          </w:p>\n"+
            "        </w:tc>";
        
        // Replaces each newline inside notes with a break between runs.
        String wBreak = "</w:t></w:r><w:br/><w:r>"+
              "<w:t xml:space=\"preserve\">";
        
        int tuno = 0;
        String targetString = null;
        
        // Units come from the same filtered, glued or body list that importBilingualFromWord uses,
        // so rows and units line up on import.
        List units = getView().getFilteredUnits();
        if (units == null) {
            units = getView().getGluedUnits();
            if (units == null) {
                FileBody body = currentFile.getBody();
                units = body.getTransUnits();
            }
        }
        else {
            // For a filtered export the user is only informed; there is no option to cancel.
            JOptionPane.showMessageDialog(null, 
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                   getString("EXPORT FROM FILTER TO BILINGUAL DOCUMENT. RETURN IMPORT ONLY INTO EXACTLY THE SAME FILTER."));
        }

        int size = units.size();
        ProgressMonitor pm = new ProgressMonitor(xliffview.topui,"Exporting translation...",null,0,size);
       
        StringBuilder sbuffer = new StringBuilder();
        // The header row holds "ID", the file name and, with notes, the localised NOTES label and
        // "*".
        if (!withNotes)
           sbuffer.append(startTable);
        else
            sbuffer.append(startTable2);
        sbuffer.append(startRow);
        sbuffer.append(idHeaderColumn);
        sbuffer.append("ID");
        sbuffer.append(endColumn);

        sbuffer.append(langHeaderColumn);
        // The name is cut at its first dot and escaped: "report.v2.docx" becomes "report".
        int k = name.indexOf('.');
        if (k != -1)
            name = name.substring(0,k);
        name = XMLHelper.resolveXMLEntities(name);
        sbuffer.append(name);
        sbuffer.append(endColumn);

        if (withNotes) {
            sbuffer.append(noteHeaderColumn);
            sbuffer.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("NOTES"));
            sbuffer.append(endColumn);

            sbuffer.append(statusHeaderColumn);
            sbuffer.append("*");
            sbuffer.append(endColumn);
        }
        sbuffer.append(endRow);

        boolean odd = false;

        Iterator it = units.iterator();
        while(it.hasNext()) {
            XLIFFUnit tu = (XLIFFUnit)it.next();
            XMLElement tus = tu.getSource();
            XMLElement tut = tu.getTarget();
            // Units without a source or a target get no row and do not use up an ID number.
            if (tus != null && tut != null) {
                int state = tu.getState();

                String s;
                // isCafeTranXLIFF units use their review strings. Other units are serialised with
                // getElements, with one trailing '|' removed. After escaping, every '|' becomes a
                // coloured pipe.
                if (isCafeTranXLIFF) {
                    s = tu.getReviewSourceString();
                    s = XMLHelper.resolveXMLEntities(s);
                    s = s.replace("|",colorPipe);
                }
                else {
                    XMLElement e = tu.getSource();
                    if (e != null) {
                        s = tu.getElements(e.getChildren(), true);
                        if (s.length() > 0 && s.endsWith("|"))
                            s = s.substring(0, s.length()-1);
                        s = XMLHelper.resolveXMLEntities(s);
                        s = s.replace("|",colorPipe);
                    }
                    else
                        s = "";
                }
                String t;
                if (isCafeTranXLIFF) {
                    t = tu.getReviewTargetString();
                    t = XMLHelper.resolveXMLEntities(t);
                    t = t.replace("|",noColorPipe);
                }
                else {
                    // The target of the other flavours also gets colorPipe, so its pipes are
                    // coloured and reopen with the source language properties.
                    XMLElement e = tu.getTarget();
                    if (e != null) {
                        t = tu.getElements(e.getChildren(), true);
                        if (t.length() > 0 && t.endsWith("|"))
                            t = t.substring(0, t.length()-1);
                        t = XMLHelper.resolveXMLEntities(t);
                        t = t.replace("|",colorPipe);
                    }
                    else
                        t = "";
                }

                sbuffer.append(startRow);
                
                // The ID column is the 1-based row number, not the unit's id attribute; import
                // relies only on row order.
                int indexCol = tuno+1;

                sbuffer.append(idColumn);
                sbuffer.append(Integer.toString(indexCol));
                sbuffer.append(endColumn);

                // Units in state 1 get the shaded source and target cells.
                if (!withNotes) {
                    if (state == 1)
                        sbuffer.append(startColumnSourceChecked);
                    else
                        sbuffer.append(startColumnSource);
                    sbuffer.append(s);
                    sbuffer.append(endColumn);
                    if (state == 1)
                        sbuffer.append(startColumnTargetChecked);
                    else
                        sbuffer.append(startColumnTarget);
                    sbuffer.append(t);
                    sbuffer.append(endColumn);
                }
                else {
                    if (state == 1)
                        sbuffer.append(startColumnSourceNotesChecked);
                    else
                        sbuffer.append(startColumnSourceNotes);
                    sbuffer.append(s);
                    sbuffer.append(endColumn);

                    if (state == 1)
                        sbuffer.append(startColumnTargetNotesChecked);
                    else
                        sbuffer.append(startColumnTargetNotes);
                    sbuffer.append(t);
                    sbuffer.append(endColumn);

                    // Notes are joined with no separator, and notes reading "propagated" are left
                    // out, as in previewWithNotes.
                    StringBuilder sbNotes = new StringBuilder();
                     List notes = tu.getNotes();
                    if (notes != null && notes.size() > 0) {
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object o = c.getContent(0);
                            if (o != null) {
                                String con = o.toString();
                                if (con.length() > 0) {
                                    if (!con.equals("propagated"))
                                        sbNotes.append(con);
                                }
                            }
                        }
                    }

                    // The note cell is shaded for state 1 units even when empty.
                    if (state == 1)
                        sbuffer.append(noteColumnR);
                    else
                        sbuffer.append(noteColumn);
                    // Notes are escaped, and each newline becomes a break, before they are
                    // written.
                    String sn = sbNotes.toString();
                    if (sn.length() > 0) {
                        sn = XMLHelper.resolveXMLEntities(sn);
                        sn = sn.replace("\n",wBreak);
                        sbuffer.append(sn);
                    }
                    sbuffer.append(endColumn);

                    // States 1, 2 and 3 are written as C, A and R, the letters
                    // importBilingualFromWord maps back; other states leave the cell empty.
                    if (state == 1) {
                        sbuffer.append(statusColumn2);
                        sbuffer.append("C");
                    }
                    else if (state == 2) {
                        sbuffer.append(statusColumn2);
                        sbuffer.append("A");
                    }
                    else if (state == 3) {
                        sbuffer.append(statusColumn2);
                        sbuffer.append("R");
                    }
                    else {
                        sbuffer.append(statusColumn);
                    }
                    sbuffer.append(endColumn);
                }

                sbuffer.append(endRow);
                odd = !odd;
                tuno++;
                pm.setProgress(tuno);
            }

        }
        // The string holds the grid and rows only, without any enclosing table or document markup.
        targetString = sbuffer.toString();
        return targetString;
     }
    
    /**
     * The map filled by the overridden setAttribute from "property:" attributes.
     */
    public LinkedHashMap getSegmentAttributes() {
        return segmentAttributes;
    }
    
    /**
     * The glue mode is kept as the root attribute text:glue, so it is saved with the document.
     */
    public void setGlueMode(String mode) {
        setAttribute("text:glue", mode);
    }
    
    public String getGlueMode() {
        return getAttribute("text:glue");
    }
    
    /**
     * The duration is kept as the root attribute bill:duration.
     */
    public void setDuration(String duration) {
        setAttribute("bill:duration", duration);
    }
    
    public String getDuration() {
        return getAttribute("bill:duration");
    }
    
    /**
     * Caches whether the current file's tool-id starts with the prefix tested below: -1 unknown, 1
     * yes, 0 no. It is worked out once, from the first file current when setLastID runs.
     */
    int cafeTranState = -1;
    /**
     * Remembers the last segment ID. External-tool and TXML documents hold it in memory only;
     * other documents store it in text:segment, but only when the tool-id check gave 1.
     */
    public void setLastID(String id) {
        if (isExternalToolXLIFF || isTXML)
            lastTUID = id;
        else {
            // No current file leaves the state at -1, so the check runs again on a later call.
            if (cafeTranState == -1 && currentFile != null) {
                String val = currentFile.getAttribute("tool-id");
                if (val != null && val.startsWith("CafeTran"))
                    cafeTranState = 1;
                else
                    cafeTranState = 0;
            }
            
            // Documents from other tools never get text:segment written by this method.
            if (cafeTranState == 1)
               setAttribute("text:segment", id);
        }
    }

    /**
     * Reads from the same place setLastID writes to; null when nothing was stored.
     */
    public String getLastID() {
        if (isExternalToolXLIFF || isTXML)
            return lastTUID;
        else {
           String s = getAttribute("text:segment");
           return s;
        }
    }
    
    /**
     * Removes the text:segment entry from the map returned by getAttributes().
     */
    public void removeLastID() {
        LinkedHashMap map = getAttributes();
        map.remove("text:segment");
    }
    
    /**
     * Applies the translated status to the units of every file from getFiles.
     */
    public void setTranslatedStatus() {
        List files = getFiles();
        for (int j = 0; j < files.size(); j++) {
            XliffFile file = (XliffFile)files.get(j);
            FileBody body = file.getBody();
            if (body != null) {
                List tunits = body.getTransUnits();
                if (tunits != null)
                    setTranslatedStatus(tunits);
            }
        }
    }

    /**
     * Sets state 1 on each unlocked unit and writes the flavour's translated markup. MXLIFF and
     * MQXLIFF write it on the parent unit when there is one, isStudioXLIFF uses setSDLStatus, and
     * TXML gets only the internal state.
     */
    public void setTranslatedStatus(List tunits) {
        for (int j = 0; j < tunits.size(); j++) {
            Object object = tunits.get(j);
            if (object instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) object;
                
                // Locked units keep both their state and their markup.
                if (tu.locked)
                    continue;
                
                //set translated status
                tu.setState(1);
                
                // Attributes are written only when they differ, so units that are already
                // confirmed are left as they are.
                if (isMXLIFF) {  // m:confirmed
                    XLIFFUnit tuParent = tu.getParentTU();
                    if (tuParent != null)
                        tu = tuParent;
                    
                    String stateAttr = tu.getAttribute("m:confirmed");
                    if (stateAttr == null || !stateAttr.equals("1"))
                        tu.setAttribute("m:confirmed", "1");
                }
                else if (isMQXLIFF) {  // status="ManuallyConfirmed"
                    XLIFFUnit tuParent = tu.getParentTU();
                    if (tuParent != null)
                        tu = tuParent;
                    
                    String stateAttr = tu.getAttribute("mq:status");
                    if (stateAttr == null || !stateAttr.equals("ManuallyConfirmed"))
                        tu.setAttribute("mq:status", "ManuallyConfirmed");
                }
                    
                else if (isStudioXLIFF) {
                    tu.setSDLStatus("Translated");
                }
                
                else if (!isTXML){
                    // Other flavours mark the target element state "translated" when it has a
                    // target.
                    XMLElement tut = tu.getTarget();
                    if (tut != null) {
                        String stateAttr = tut.getAttribute("state");
                        if (stateAttr == null || !stateAttr.equals("translated"))
                            tut.setAttribute("state", "translated");
                    }
                }
            }
        }
    }

    /**
     * Passes updateLockedIDs to each file body from getFiles, skipping files without a body.
     */
    public void updateLockedIDs() {
        List files = getFiles();
        Iterator iterator = files.iterator();
        while(iterator.hasNext()) {
            XliffFile next = (XliffFile)iterator.next();
            FileBody body = next.getBody();
            if (body != null)
                body.updateLockedIDs();
        }
    }

    /**
     * Writes only the serialised tree, without an XML declaration, to a writer the caller owns;
     * the writer is neither flushed nor closed.
     */
    public void writeXMLFormat(BufferedWriter awriter) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(getXMLFormat());
        awriter.write(sb.toString());
        sb.setLength(0);
    }

    /**
     * Saves to path. When zipPath is set, writing goes to writeXMLZipFormat and saved is not
     * changed. Otherwise the text goes to a temporary file, the old file is deleted, and the
     * temporary file is renamed to path.
     */
    public void writeXMLFormat() throws IOException  {
        if (zipPath != null) {
            writeXMLZipFormat();
            return;
        }

        File projectFile = new File(path);
        // The temporary file is created in the target's own directory, so the final rename takes
        // place inside that directory.
        File tempFile = File.createTempFile("old", null, projectFile.getParentFile());

        FileOutputStream fout = new FileOutputStream(tempFile);
        // The encoding preference is used only if it starts with "UTF"; any other value is
        // replaced by UTF-8.
        String enc = AppPreferences.en;
        if (!enc.startsWith("UTF"))
           enc = "UTF-8";

        BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(fout, enc));

        // Only paths ending in .sdlxliff, in any letter case, get a declaration naming the
        // encoding; others get a bare version declaration.
        if (!path.toLowerCase().endsWith(".sdlxliff"))
            awriter.write("<?xml version=\"1.0\"?>");
        else
            awriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

        StringBuffer sb = new StringBuffer();
        sb.append(getXMLFormat());
        awriter.write(sb.toString());
        sb.setLength(0);
        awriter.close();
        fout.close();

        // The old file is deleted before the rename. If the rename fails, IOException is thrown
        // and saved stays false.
        if (projectFile.exists())
            projectFile.delete();
        if (!tempFile.renameTo(projectFile))
            throw new IOException();
        // Reached only after a successful rename.
        saved = true;
    }

    /**
     * Writes the document as a zip archive at path, with a single entry named zipPath holding the
     * UTF-8 text and its declaration.
     */
    public void writeXMLZipFormat() throws IOException {
        FileOutputStream fos = null;
        File file = new File(path);
        try {
            fos= new FileOutputStream(file);
            ZipOutputStream zos = new ZipOutputStream(fos);

            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append(getXMLFormat());
            String text = sb.toString();
            sb.setLength(0);

            // The bytes are taken as UTF-8, matching the encoding named in the declaration written
            // above.
            byte[] buf = text.getBytes("UTF-8");

            // The zip is rebuilt with a single entry named zipPath. Any other entries in the
            // archive are not kept. Errors are logged and thrown on, and saved is not set.
            ZipEntry entry = new ZipEntry(zipPath);
            zos.putNextEntry(entry);
            zos.write(buf, 0, buf.length);
            zos.finish();
            zos.close();
        } catch (IOException ex) {
            Logger.getLogger(XLIFF.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }
        finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ex) {
                Logger.getLogger(XLIFF.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }


}
