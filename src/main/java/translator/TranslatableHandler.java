/*
 * Runs automatic segmentation and export for the documents behind a project's XLIFF file entries,
 * and reports progress through one shared ProgressMonitor. For each entry it finds the source
 * document from the skeleton href, else the original attribute, else by guessing under the project
 * directory. It then loads the document with the DocumentChooser and either runs a Workflow on it
 * or, for bilingual spreadsheets, parses its combined content with an XliffHandler. Export does
 * the same lookup, prefers a translatable the project already caches, and writes a preview of each
 * document into a target directory under a derived name. PO projects go to POHandler on both
 * paths.
 */
package translator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.xml.parsers.SAXParser;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import translator.translatables.MSExcelDocument;
import translator.translatables.MSOfficeDocument;
import translator.translatables.OpenOfficeDocument;
import translator.xliff.FileHeader;
import translator.xliff.POHandler;
import translator.xliff.Skeleton;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;
import translator.xliff.XliffHandler;

/**
 * Holds no per-run state apart from the progress monitor, so one instance can serve repeated
 * segmentation and export runs for different projects.
 */
public class TranslatableHandler {
    
    /**
     * Parent window for the dialogs, workflows, file chooser and progress monitor created here.
     */
    private MainView topui;
    private DocumentChooser chooser;
    /**
     * Shared by every run: created once here, then given a new range by initProgress at the start
     * of each multi-file run.
     */
    private ProgressMonitor pm;
    
    public TranslatableHandler(MainView topui) {
        this.topui = topui;
        chooser = new DocumentChooser(topui);

        // The range starts at 0..10 with an empty note until initProgress replaces it; the title
        // is read from the resource bundle for the user's locale.
        pm = new ProgressMonitor(topui, ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("AUTO-SEGMENTATION"), "", 0, 10);
        pm.setMillisToPopup(0);        
    }
    
    /**
     * Does something only when the project's translatable is an MSExcelDocument that reports
     * itself bilingual; any other translatable, or none, leaves the project unchanged.
     */
    public void autoSegmentationBilingualSingleFile(Project project) {
        Translatable translatable = project.getTranslatable();
        if (translatable == null) return;
        if (translatable instanceof MSExcelDocument) {
            MSExcelDocument doc = (MSExcelDocument)translatable;
            if (doc.isBilingual()) {
                // A bilingual sheet already pairs source and target text, so its content is parsed
                // directly instead of going through a Workflow.
                segmentBilingualDocument(project, doc.getSourceAndTargetContent());
                XLIFF xliff = project.getXLIFF();
                XliffFile file = xliff.getCurrentFile();
                // The phase moves to Review only when the XLIFF has a current file.
                if (file != null) file.setCurrentPhase("Review");
            }
        }            
    }
    
    /**
     * Single-document counterpart of autoSegmentation: PO projects are handled entirely by
     * POHandler and return at once, and otherwise the project's one translatable goes through a
     * Workflow.
     */
    public void autoSegmentationSingleFile(Project project) {
        
        if (project.poFile) {
            POHandler poh = new POHandler(project);
            poh.parsePOFormatSingle();
            return;
        }
        
        Translatable translatable = project.getTranslatable();
        
        if (translatable != null) { 
                
            Workflow process = new Workflow(topui);
            process.setTranslatable(translatable);

            // ...autosegmentation...
            boolean s = process.start();
            // A false result from start ends the call, and nothing after it touches the XLIFF.
            if (!s) return;

            XLIFF xliff = project.getXLIFF();
            if (xliff != null) {
                // An unclean workflow uses the segFormat separator and automateUncleaned; a clean
                // one uses segmentSeparator and automates only when its mode is 0, so any other
                // mode leaves the separator set but the phase unchanged.
                if (process.unclean) {
                    xliff.setSegmentSeparator(AppPreferences.segFormat);
                    process.automateUncleaned();
                    XliffFile file = xliff.getCurrentFile();
                    if (file != null) file.setCurrentPhase("Review");
                } else {
                    xliff.setSegmentSeparator(AppPreferences.segmentSeparator);
                    int tmode = process.getMode();
                    if (tmode == 0) {
                        process.automate();
                        XliffFile file = xliff.getCurrentFile();
                        if (file != null) file.setCurrentPhase("Review");
                    }
                }
            }
        }        
    }

    /**
     * Returns at once when the project has no XLIFF; PO projects are passed to POHandler, and
     * every other project is walked entry by entry.
     */
    public void autoSegmentation(Project project) {
        
        XLIFF xliff = project.getXLIFF();
        
        if (xliff == null) return;
        
        if (project.poFile) {
            POHandler poh = new POHandler(project);
            poh.parsePOFormat();
            return;
        }     
        
        // Untyped list: entries that are not XliffFile instances are skipped, but they still count
        // toward the progress maximum.
        List files = project.getProjectFiles();
        if (files != null) {
            
            // The progress range is 0..number of entries, and each loaded document reports k+1, so
            // skipped entries leave gaps in the bar.
            initProgress(0,files.size(),"");
            
            for (int k = 0; k < files.size(); k++) {
                Object object = files.get(k);
                if (object instanceof XliffFile) {
                                    
                    XliffFile file = (XliffFile)object;
                    String phase = file.getCurrentPhase();
                    
                    // Entries still in the Alignment or Autoalignment phase are left alone; a
                    // missing phase counts as eligible.
                    if (phase == null 
                        || (!phase.equals("Alignment") && !phase.equals("Autoalignment"))) {
                        
                        FileHeader h = file.getHeader();
                        if (h != null) {
                            // The document path comes from the skeleton's external-file href; an
                            // empty or missing href falls back to the entry's original attribute,
                            // and with neither the entry is skipped.
                            String href = null;
                            Skeleton sk = h.getSkeleton();
                            if (sk != null) {
                                XMLElement exf = sk.getExternalFile();        
                                if (exf != null) href = exf.getAttribute("href");
                            }
                            String zName = file.getAttribute("original");
                            if (href == null || href.length() == 0) href = zName;
                            if (href != null) {
                                File f = new File(href);
                                // check the file name in project dir
                                String path = project.getProjectPath();
                                // When the stored path does not exist, the file's bare name is
                                // tried in the project's directory, e.g. project path
                                // /home/u/proj/Book.xlf gives fdir /home/u/proj/, so /old/a.docx
                                // is tried as /home/u/proj/a.docx.
                                if (!f.exists() && path != null) {
                                    int fsep = path.lastIndexOf(AppPreferences.fs);
                                    if (fsep != -1) {
                                        String fdir = path.substring(0,fsep+1);
                                        String fn = f.getName();
                                        String sref = fdir + fn; 
                                        f = new File(sref);
                                        // A match is written back as the skeleton reference, so
                                        // later lookups of this entry find the document directly.
                                        if (f.exists()) h.setSkeletonReference(sref);
                                        else {
                                            // check the file name without outer dirs
                                            String name = project.getName();
                                            // Second guess: keep the stored path from the
                                            // project's base name onward, e.g. project name
                                            // Book.xlf and href /old/Book/files/a.docx give fdir +
                                            // Book/files/a.docx; names without .xlf skip this
                                            // guess.
                                            int j = name.indexOf(".xlf");
                                            if (j != -1) {
                                                String pname = name.substring(0,j);
                                                int i = href.lastIndexOf(pname);
                                                if (i != -1) {
                                                    sref = fdir + href.substring(i);
                                                    try {
                                                    Pattern p = Pattern.compile( " ", Pattern.LITERAL );
                                                    sref = p.matcher( sref ).replaceAll( "%20" );
                                                    p = Pattern.compile("\\",Pattern.LITERAL);
                                                    sref = p.matcher(sref).replaceAll("/");
                                                        URL url = new URL("file:///" + sref);
                                                        f = new File(url.toURI());
                                                        if (f.exists()) h.setSkeletonReference(f.getPath());
                                                    } catch (MalformedURLException ex) {
                                                        Logger.getLogger(TranslatableHandler.class.getName()).log(Level.SEVERE, null, ex);
                                                    } catch (URISyntaxException ex) {
                                                        Logger.getLogger(TranslatableHandler.class.getName()).log(Level.SEVERE, null, ex);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                
                                // Only the presence of the import-target-column attribute matters,
                                // not its value.
                                boolean bilingual = false;
                                if (file.getAttribute("filter:ImportTargetColumn") != null) bilingual = true;
                                
                                String tool = file.getAttribute("tool-id");
                                // Entries whose tool-id does not match (compared
                                // case-insensitively), or whose document still cannot be found,
                                // are skipped here with no message.
                                if ("CafeTran".equalsIgnoreCase(tool) && f.exists()) {
                                    
                                    // Each entry becomes the XLIFF's current file, with its
                                    // workflow cleared, before its document is loaded.
                                    xliff.setCurrentFile(file);
                                    xliff.setWorkflow(null);

                                    project.setTitleForFile(file.getShortName());
                                    
                                    String format = project.getXLIFF().getFormat();
                                    // The loader receives the entry's own attributes; a result
                                    // that is not a Translatable skips the entry without a
                                    // progress update.
                                    Resource r = chooser.fileLoad(f, format,  AppPreferences.en, null, file.getAttributes());
                                    
                                    if (r instanceof Translatable) {
                                    
                                        updateProgress(k+1,f.getName());
                                    
                                        Translatable translatable = (Translatable)r;
                                        // for recompiling bilingual MS Excel documents
                                        if (bilingual && translatable instanceof MSExcelDocument) {
                                            
                                            MSExcelDocument doc = (MSExcelDocument)translatable;
                                            if (doc.isBilingual()) {
                                                segmentBilingualDocument(project, doc.getSourceAndTargetContent());
                                                if (file != null) file.setCurrentPhase("Review");
                                            }

                                        } else {
                                        
                                        Workflow process = new Workflow(topui);
                                        process.setTranslatable(translatable);
                                            
                                        // ...autosegmentation...
                                        boolean s = process.start();        
                                        // A failed start skips only this entry; the loop continues
                                        // with the next one, and the separator and phase rules
                                        // match the single-file method.
                                        if (s) {
                                            if (process.unclean) {
                                                xliff.setSegmentSeparator(AppPreferences.segFormat);
                                                process.automateUncleaned();
                                                file.setCurrentPhase("Review");
                                            } else {
                                                xliff.setSegmentSeparator(AppPreferences.segmentSeparator);
                                                int tmode = process.getMode();
                                                if (tmode == 0) {
                                                    process.automate();
                                                    file.setCurrentPhase("Review");
                                                }
                                            }
                                        }
                                    } }
                                }
                                
                                
                            }
                        }
                        
                    }
                }
            }
            
            // Moves the bar to its maximum and clears the note once all entries have been visited.
            updateProgress(files.size(),"");
        }
        
    }   
    
    /**
     * Returns true when at least one document was written to targetDir; XLIFF that is missing or
     * marked as external-tool returns false, and PO projects return whatever POHandler.exportAll
     * reports.
     */
    public boolean autoExport(String targetDir, Project project, boolean withNotes) {

        boolean success = false;
        
        List files = project.getProjectFiles();
        if (files != null) {
            
            XLIFF xliff = project.getXLIFF();
            
            if (xliff == null) return success;

            if (xliff.isExternalToolXLIFF) return success;
            
            if (xliff.isPO) {
                POHandler poh = new POHandler(project);
                boolean b = poh.exportAll(targetDir);
                return b;
            }
                        
            // Same progress scheme as autoSegmentation: one step per list entry.
            initProgress(0,files.size(),"");
            
            for (int k = 0; k < files.size(); k++) {
                Object object = files.get(k);
                if (object instanceof XliffFile) {
                                    
                    XliffFile file = (XliffFile)object;
                    String phase = file.getCurrentPhase();
                    
                    // Besides the alignment phases, entries in the End phase are not exported.
                    if (phase == null 
                        || (!phase.equals("Alignment") 
                        && !phase.equals("Autoalignment") 
                        && !phase.equals("End"))) {
                        
                        FileHeader h = file.getHeader();
                        if (h != null) {
                            String href = null;
                            Skeleton sk = h.getSkeleton();
                            if (sk != null) {
                                XMLElement exf = sk.getExternalFile();        
                                if (exf != null) href = exf.getAttribute("href");
                            }
                            String zName = file.getAttribute("original");
                            if (href == null || href.length() == 0) href = zName;
                            if (href != null) {
                                File f = new File(href);
                                // check the file name in project dir
                                String path = project.getProjectPath();
                                if (!f.exists() && path != null) {
                                    int fsep = path.lastIndexOf(AppPreferences.fs);
                                    if (fsep != -1) {
                                        String fdir = path.substring(0,fsep+1);
                                        String fn = f.getName();
                                        String sref = fdir + fn; 
                                        f = new File(sref);
                                        if (f.exists()) h.setSkeletonReference(sref);
                                        else {
                                            // check the file name without outer dirs
                                            String name = project.getName();
                                            int j = name.indexOf(".xlf");
                                            if (j != -1) {
                                                String pname = name.substring(0,j);
                                                int i = href.lastIndexOf(pname);
                                                if (i != -1) {
                                                    sref = fdir + href.substring(i);
                                                    try {
                                                    Pattern p = Pattern.compile( " ", Pattern.LITERAL );
                                                    sref = p.matcher( sref ).replaceAll( "%20" );
                                                    p = Pattern.compile("\\",Pattern.LITERAL);
                                                    sref = p.matcher(sref).replaceAll("/");
                                                        URL url = new URL("file:///" + sref);
                                                        f = new File(url.toURI());
                                                        if (f.exists()) h.setSkeletonReference(f.getPath());
                                                    } catch (MalformedURLException ex) {
                                                        Logger.getLogger(TranslatableHandler.class.getName()).log(Level.SEVERE, null, ex);
                                                    } catch (URISyntaxException ex) {
                                                        Logger.getLogger(TranslatableHandler.class.getName()).log(Level.SEVERE, null, ex);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                String tool = file.getAttribute("tool-id");
                                // Unlike segmentation, a failed check here tells the user through
                                // a modal dialog for each entry.
                                if ("CafeTran".equalsIgnoreCase(tool) && f.exists()) {

                                    xliff = project.getXLIFF();
                                    xliff.setCurrentFile(file);
                                    xliff.setWorkflow(null);

                                    project.setTitleForFile(file.getShortName());
                                    
                                    // try to get from the cache
                                    Translatable translatable = project.getTranslatable(file);
                                    
                                    if (translatable == null) {
                                        String format = project.getXLIFF().getFormat();
                                        Resource r = chooser.fileLoad(f, format, AppPreferences.en, null, file.getAttributes());
                                        if (r instanceof Translatable) translatable = (Translatable)r;
                                        else {
                                            // A document that cannot be loaded as a Translatable
                                            // is skipped without a progress update and without
                                            // changing success.
                                            continue;
                                        }
                                    }
                                    
                                    updateProgress(k+1,f.getName());
                                                                        
                                    // In project mode 2 the document is loaded and progress
                                    // advances, but nothing is written.
                                    if (project.mode != 2) {
                                    
                                        boolean transitFile = false;
                                        
                                        String dtype = file.getAttribute("datatype");
                                        if (dtype != null && dtype.equals("x-transit_xml")) 
                                            transitFile = true;
                                        
                                        String targetLang = file.getAttribute("target-language");
                                        // Without a target-language attribute nothing is written;
                                        // without a source-language attribute nothing is written
                                        // either.
                                        if (targetLang != null) {
                                                
                                            // replace the original source language tag with the target language tag in the document file name
                                            String sourceLang = file.getAttribute("source-language");
                                            String sourceName = f.getName();       
                                            
                                            if (sourceLang != null) {
                                                
                                                // The last _<source> tag in the name is cut out,
                                                // e.g. source en and manual_en.docx give si = 6 and
                                                // target name manual.docx.
                                                int si = sourceName.lastIndexOf("_" + sourceLang);
                                                if (si != -1) {
                                                    String targetName;
                                                    if (!transitFile) targetName = sourceName.substring(0, si) + sourceName.substring(si + sourceLang.length() + 1);
                                                    else targetName = sourceName.substring(0, si) + sourceName.substring(si + sourceLang.length() + 1);

                                                    // The derived name is placed directly in targetDir,
                                                    // using the platform separator from AppPreferences.
                                                    String targetPath = targetDir + AppPreferences.fs + targetName;

                                                    // create all included dirs
                                                    File d = new File(targetPath);
                                                    // Creates targetDir and any missing ancestors before
                                                    // the preview is written.
                                                    d.getParentFile().mkdirs();                                            

                                                    // Without notes every translatable writes a plain
                                                    // preview; with notes MSOfficeDocument always writes
                                                    // one with notes, OpenOfficeDocument only for
                                                    // application types 0 and 1, and every other type
                                                    // falls back to a plain preview.
                                                    if (!withNotes) translatable.preview(project,targetPath);
                                                    else if (translatable instanceof MSOfficeDocument) {
                                                        MSOfficeDocument mstrans = (MSOfficeDocument)translatable;
                                                        mstrans.previewWithNotes(project,targetPath);
                                                    } else if (translatable instanceof OpenOfficeDocument) {
                                                        OpenOfficeDocument ootrans = (OpenOfficeDocument)translatable;
                                                        int appType = ootrans.getOfficeApplicationType();
                                                        if (appType == 0
                                                                || appType == 1) ootrans.previewWithNotes(project,targetPath);
                                                        else translatable.preview(project,targetPath);
                                                    } else {
                                                            translatable.preview(project,targetPath);
                                                    }
                                                    success = true;
                                                } else {
                                                    // Names without the source tag get the target
                                                    // language as a prefix, e.g. de and manual.docx give
                                                    // de_manual.docx.
                                                    String targetName = targetLang + "_" + sourceName;
                                                    // A prefixed name that is not a bare file name is
                                                    // not written, and success stays unchanged for it.
                                                    if (isPlainFileName(targetName)) {
                                                    String targetPath = targetDir + AppPreferences.fs + targetName;
                                                    if (!withNotes) translatable.preview(project,targetPath);
                                                    else if (translatable instanceof MSOfficeDocument) {
                                                        MSOfficeDocument mstrans = (MSOfficeDocument)translatable;
                                                        mstrans.previewWithNotes(project,targetPath);
                                                    } else if (translatable instanceof OpenOfficeDocument) {
                                                        OpenOfficeDocument ootrans = (OpenOfficeDocument)translatable;
                                                        int appType = ootrans.getOfficeApplicationType();
                                                        if (appType == 0
                                                                || appType == 1) ootrans.previewWithNotes(project,targetPath);
                                                        else translatable.preview(project,targetPath);
                                                    } else {
                                                            translatable.preview(project,targetPath);
                                                    }
                                                    success = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else if ("CafeTran".equalsIgnoreCase(tool)) {
                                    // The tool-id matched but no candidate path existed, so the
                                    // message names the last file tried.
                                    JOptionPane.showMessageDialog(topui,"CafeTran cannot find the original source language document: " + f.getName());
                                } else {
                                    // Shown for every other tool-id, including an entry with no
                                    // tool-id at all.
                                    JOptionPane.showMessageDialog(topui,"This is not CafeTran project file.");
                                }
                            }
                        }
                        
                    }
                }
            }
            
            updateProgress(files.size(),"");
        }
        
        return success;
        
    }   
    
    /**
     * Parses the given content with the shared parser from MSExcelDocument, feeding events to an
     * XliffHandler bound to this project; parse or read errors are shown in a dialog with no
     * parent and are not passed on to the caller.
     */
    public void segmentBilingualDocument(Project project, String content) {
        try {
            SAXParser parser = MSExcelDocument.getParser();
            XliffHandler handler = new XliffHandler(topui,project,true);
            // Content goes in as characters through a StringReader, so the parser does no
            // byte-encoding detection on it.
            StringReader reader = new StringReader(content);
            InputSource is = new InputSource();
            is.setCharacterStream(reader);
            parser.parse(is, handler);
        } catch (SAXException ex) {
            JOptionPane.showMessageDialog(null, ex.toString());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, ex.toString());
        }
    }
                           
    /**
     * True only for a bare name, e.g. de_a.docx passes while de_../a.docx fails because it
     * contains a slash.
     */
    private static boolean isPlainFileName(String name) {
        return name.indexOf('/') == -1 && name.indexOf('\\') == -1
                && new File(name).getName().equals(name);
    }

    /**
     * Changes to the monitor are queued onto the Swing event thread, and since invokeLater keeps
     * queue order, this must be called before the updateProgress calls of the same run.
     */
    public void initProgress(int min, int max, String note) {
        Runnable initProgress = new ProgressInit(min,max,note);
        SwingUtilities.invokeLater(initProgress);
    }
    
    /**
     * Safe to call from a worker thread: the value and note are captured now and applied later on
     * the event thread.
     */
    public void updateProgress(int counter, String note) {
        Runnable updater = new ProgressUpdater(counter, note);
        SwingUtilities.invokeLater(updater);
    }
    
    /**
     * Carries one progress value and note to the event thread; setProgress on the shared monitor
     * may close it once the value reaches the maximum.
     */
    private class ProgressUpdater implements Runnable {
        
        private int _value;
        private String _note;
        
        ProgressUpdater(int value, String note) {
            _value = value;
            _note = note;
        }
        
        public void run() {
            pm.setProgress(_value);
            pm.setNote(_note);
        }
    }    
    
    /**
     * Carries a new range and note to the event thread so that each run starts its progress
     * counting from min.
     */
    private class ProgressInit implements Runnable {
        
        private int min;
        private int max;
        private String note;
        
        ProgressInit(int min, int max, String note) {
            this.min = min;
            this.max = max;
            this.note = note;
        }
        
        public void run() {
            pm.setMinimum(min);
            pm.setMaximum(max);
            pm.setNote(note);
        }
    }    

}
