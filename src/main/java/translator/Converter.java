/*
 * Moves translation segments between a project, a TMX memory and a dictionary. toMemory picks one
 * path by the document the project holds: XLIFF first, then TTX, then TMX. On the XLIFF and TTX
 * paths, the element builders rewrite each unit's source and target as strings with numbered
 * placeholder tags, format*Segment trims tags both sides share at the start and end, and the
 * result goes through XMLHelper into tmx.update. toProject goes the other way inside a
 * MySwingWorker, and the dictionary methods only delegate. The placeholder counters stags and
 * ttags and the two tag patterns are shared fields: the patterns must be compiled and the counters
 * reset before the builders and tag-index helpers run, and setMainView must be called before
 * conversions that read the project view.
 */
package translator;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;

/**
 * The class converts between different format types.
 * The following operations can be performed:
 *<ul>
 *<li>project to memory,</li>
 *<li>project to replacement memory,</li>
 *<li>memory to project,</li>
 *<li>dictionary to memory,</li>
 *<li>memory to dictionary.</li>
 *</ul>
 *
 */
public class Converter {
    /**
     * Number of the last placeholder made for the source. formatXliffSegment and formatTTXSegment
     * reset it to -1, so the first element of a segment becomes x0, and the builders then number
     * elements depth first in document order.
     */
    private int stags;
    /**
     * Target counterpart of stags, reset and advanced the same way by the target builders.
     */
    private int ttags;
    /**
     * Project read by toMemory, toReplacementMemory and toProject; only the project constructor
     * sets it.
     */
    Project project;
    /**
     * Memory that conversions write into or read from; every public path except
     * toReplacementMemory checks it for null and shows a localized message instead of converting.
     */
    Memory memory;
    /**
     * Dictionary used only by dictionaryToMemory and memoryToDictionary; only the dictionary
     * constructor sets it.
     */
    DictionaryResource dictionary;
    /**
     * Main view used as parent of message dialogs and as the source of the open project whose
     * segment attributes are attached to stored units.
     */
    MainView topui;
    /** The RegEx pattern for start tags */
    Pattern startTagsPattern;
    /** The RegEx pattern for end tags */
    Pattern endTagsPattern;
    
    /**
     * Creates a new instance of Converter
     * @param Project the project which should be converted
     * @param Memory the memory to which the project should be converted
     */
    public Converter(Project p, Memory m) {
        // The dictionary stays null with this constructor, so only the project and memory
        // conversions apply.
        project = p;
        memory = m;
    }
    
    /**
     * Creates a new instance of Converter
     * @param DictionaryResource the Dictionary to convert
     * @param Memory the TMX memory to convert
     */
    public Converter(DictionaryResource d, Memory m) {
        // The project stays null here, so toMemory does nothing and toProject only shows the
        // no-project message.
        dictionary = d;
        memory = m;
    }
    
    /**
     * Sets the reference to the UI main view
     * @param MainView the main UI view
     */
    public void setMainView(MainView m) {
        // Must be set before toMemory or toReplacementMemory, because their XLIFF and TTX paths
        // call topui.getProjectView() directly.
        topui = m;
    }
    
    /**
     * Converts the project to the memory.
     */
    public void toMemory() {
        // Only the first non-null document is converted: XLIFF wins over TTX, and TTX over TMX.
        // With no project or no document nothing happens and no message is shown.
        if(project != null) {
            XLIFF xliff = project.getXLIFF();
            if(xliff != null) {
                fromXlifftoTMX(xliff);
            }
            else {
                TTX ttx = project.getTTX();
                if(ttx != null) {
                    fromTTXtoTMX(ttx);
                }
                else { //processing TMX files (utility support)
                    TMX tmx = project.getTMX();
                    if(tmx != null) {
                        fromProjectTMXtoTMX(tmx);
                    }
                }
            }
        }
    }
    
    /**
     * Converts the project to the TMX memory as replacements.
     */
    public void toReplacementMemory() {
        // The patterns are compiled first because formatXliffSegment calls firstTagsIndex and
        // lastTagsIndex, which use them. Precondition: the project holds an XLIFF document with a
        // current file and memory is set, since all three are dereferenced directly here.
        startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);
        endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);
        XLIFF xliff = project.getXLIFF();
        XliffFile pfile = xliff.getCurrentFile();
        TMX tmx = memory.getTMX();
        TranslationUnitMap tmap = tmx.getTUMap();
        String nkey, nvalue;
        XLIFFUnit tu;
        String id = memory.getUserID();
        // An empty or missing memory user id falls back to the application-wide user id, which
        // createTU later receives.
        if(id == null || id.length() == 0) id = AppPreferences.userid;
        FileBody body = pfile.getBody();
        // Units are taken from the current file body rather than from the XLIFF view as
        // fromXlifftoTMX does, and no progress monitor or completion message is shown.
        Collection col = body.getTransUnits();
        if(col != null) {
            LinkedHashMap attrs = null;
            // Segment attributes come from the project open in the main view, not from the project
            // field; they stay null when none is open.
            Project pro = topui.getProjectView().getProject();
            if(pro != null) {
                attrs = pro.getSegmentAttributes();
            }
            String[] seg;
            for(Iterator it = col.iterator(); it.hasNext();) {
                tu = (XLIFFUnit)it.next();
                // Units flagged as not translatable are skipped.
                if(tu.translate) {
                    // In an uncleaned file only the last unit, the one with no further element in
                    // the iterator, is formatted with lastTUUncleaned set, which lets
                    // formatXliffSegment strip its trailing target tags on their own.
                    if(xliff.isUncleaned) {
                        //check if the last trans unit and the file is uncleaned
                        if(it.hasNext()) {
                            seg = formatXliffSegment(tu, false, xliff.getVersion());
                        }
                        else {
                            seg = formatXliffSegment(tu, true, xliff.getVersion());
                        }
                    }
                    else { //normal processing
                        seg = formatXliffSegment(tu, false, xliff.getVersion());
                    }
                    // A unit without a source or target element yields null and is skipped.
                    if(seg == null) continue;
                    String source = seg[0];
                    String target = seg[1];
                    // nkey and nvalue are the tag-parsed forms of the placeholder strings; the
                    // pair is stored only when both are non-empty.
                    nkey = XMLHelper.parseTags(source);
                    nvalue = XMLHelper.parseTags(target);
                    if(nkey.length() > 0 && nvalue.length() > 0) {
                        // Tag positions are computed from the unparsed target; an empty result is
                        // passed to update as null rather than as an empty array.
                        int[] tags = XMLHelper.calculateTagsPosition(target);
                        if(tags.length > 0) {
                            tmx.update(nkey, nvalue, null, attrs, tags, memory.getDuplicatesMode());
                        }
                        else {
                            tmx.update(nkey, nvalue, null, attrs, null, memory.getDuplicatesMode());
                        }
                        // Each stored pair is followed by createTU on the unit map with the
                        // resolved user id.
                        tmap.createTU(id);
                    }
                }
            }
        }
    }
    
    /**
     * Converts the XLIFF file to the TMX memory.
     *
     * @param XLIFF the XLIFF file to convert.
     */
    private void fromXlifftoTMX(XLIFF xliff) {
        // Validation runs in order, current XLIFF file and then memory; each failure shows a
        // localized message and returns before anything is changed.
        XliffFile pfile = xliff.getCurrentFile();
        if(pfile == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO XLIFF PROJECT!"));
            return;
        }
        if(memory == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TMX MEMORY!"));
            return;
        }
        // The patterns are rebuilt on every call from the current preferences, so edited tag
        // expressions take effect on the next conversion.
        startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);
        endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);
        TMX tmx = memory.getTMX();
        TranslationUnitMap tmap = tmx.getTUMap();
        // Closes any progress monitor left from an earlier run before a new one is opened with the
        // unit count as its range.
        tmap.cancelProgress();
        
        String nkey, nvalue;
        XLIFFUnit tu;
        String id = memory.getUserID();
        if(id == null || id.length() == 0) id = AppPreferences.userid;
        // Units come from the XLIFF view, and their count sets the progress range.
        Collection col = xliff.getView().getViewUnits();
        if(col != null) {
            int counter = 0;
            tmap.initProgress(0, col.size(), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SENDING PROJECT SEGMENTS TO MEMORY"));
            // The loop checks this monitor after each unit and stops once the user cancels;
            // segments already stored stay in the memory.
            ProgressMonitor pbar = tmap.getProgresBar();
            LinkedHashMap attrs = null;
            Project pro = topui.getProjectView().getProject();
            if(pro != null) {
                attrs = pro.getSegmentAttributes();
            }
            String[] seg;
            for(Iterator it = col.iterator(); it.hasNext();) {
                tu = (XLIFFUnit)it.next();
                if(tu.translate) {
                    // As in toReplacementMemory, only the final unit of an uncleaned file is
                    // formatted with lastTUUncleaned set.
                    if(xliff.isUncleaned) {
                        //check if this is the last trans unit and the file is uncleaned
                        if(it.hasNext()) {
                            seg = formatXliffSegment(tu, false, xliff.getVersion());
                        }
                        else {
                            seg = formatXliffSegment(tu, true, xliff.getVersion());
                        }
                    }
                    else { //normal processing
                        seg = formatXliffSegment(tu, false, xliff.getVersion());
                    }
                    if(seg == null) continue;
                    String source = seg[0];
                    String target = seg[1];
                    nkey = XMLHelper.parseTags(source);
                    nvalue = XMLHelper.parseTags(target);
                    // Same storage rule as toReplacementMemory: both parsed strings must be
                    // non-empty, and tag positions from the raw target go to update, or null when
                    // there are none.
                    if(nkey.length() > 0 && nvalue.length() > 0) {
                        int[] tags = XMLHelper.calculateTagsPosition(target);
                        if(tags.length > 0) {
                            tmx.update(nkey, nvalue, null, attrs, tags, memory.getDuplicatesMode());
                        }
                        else {
                            tmx.update(nkey, nvalue, null, attrs, null, memory.getDuplicatesMode());
                        }
                        tmap.createTU(id);
                    }
                }
                // The cancel check also runs for skipped units, including non-translatable ones
                // and those with a null segment.
                if(pbar.isCanceled()) {
                    break;
                }
            }
        }
        // The memory is marked for saving even when the loop was cancelled or the view had no
        // units.
        memory.setToSave(true);
        JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
        // showMessageDialog is modal, so this is queued only after the completion dialog returns;
        // the queued task then closes the progress monitor on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TMX tmx = memory.getTMX();
                TranslationUnitMap tmap = tmx.getTUMap();
                tmap.cancelProgress();
            }
        });
    }
    
    /**
     * Converts the TTX file to the TMX memory.
     *
     * @param TTX the TTX file to convert.
     */
    private void fromTTXtoTMX(TTX ttx) {
        // Only the memory is checked; toMemory calls this only with a non-null TTX document.
        if(memory == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TMX MEMORY!"));
            return;
        }
        startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);
        endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);
        // Same setup as the XLIFF path: pattern compile, closing an old monitor and user id
        // fallback.
        TMX tmx = memory.getTMX();
        TranslationUnitMap tmap = tmx.getTUMap();
        tmap.cancelProgress();
        
        String nkey, nvalue;
        TTXUnit tu;
        String id = memory.getUserID();
        if(id == null || id.length() == 0) id = AppPreferences.userid;
        // Unlike the XLIFF path, every TTX unit is formatted; there is no translate flag and no
        // uncleaned-file handling.
        Collection col = ttx.getView().getViewUnits();
        if(col != null) {
            tmap.initProgress(0, col.size(), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SENDING PROJECT SEGMENTS TO MEMORY"));
            ProgressMonitor pbar = tmap.getProgresBar();
            LinkedHashMap attrs = null;
            Project pro = topui.getProjectView().getProject();
            if(pro != null) {
                attrs = pro.getSegmentAttributes();
            }
            String[] seg;
            for(Iterator it = col.iterator(); it.hasNext();) {
                tu = (TTXUnit)it.next();
                seg = formatTTXSegment(tu);
                // A null segment from a unit without source or target is skipped, but the cancel
                // check below still runs for it.
                if(seg != null) {
                    String source = seg[0];
                    String target = seg[1];
                    nkey = XMLHelper.parseTags(source);
                    nvalue = XMLHelper.parseTags(target);
                    // Stored only when both parsed strings are non-empty, with target tag
                    // positions or null, followed by createTU.
                    if(nkey.length() > 0 && nvalue.length() > 0) {
                        int[] tags = XMLHelper.calculateTagsPosition(target);
                        if(tags.length > 0) {
                            tmx.update(nkey, nvalue, null, attrs, tags, memory.getDuplicatesMode());
                        }
                        else {
                            tmx.update(nkey, nvalue, null, attrs, null, memory.getDuplicatesMode());
                        }
                        tmap.createTU(id);
                    }
                }
                if(pbar.isCanceled()) {
                    break;
                }
            }
        }
        // Marked for saving and reported as completed even after a cancel, and the monitor is
        // closed after the dialog returns.
        memory.setToSave(true);
        JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TMX tmx = memory.getTMX();
                TranslationUnitMap tmap = tmx.getTUMap();
                tmap.cancelProgress();
            }
        });
    }
    
    /**
     * Converts the TMX project memory to the application memory.
     *
     * @param TMX the project TMX memory to convert.
     */
    private void fromProjectTMXtoTMX(TMX projectTMX) {
        // The memory is the only precondition checked; toMemory passes a non-null TMX.
        if(memory == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TMX MEMORY!"));
            return;
        }
        // No tag patterns are compiled here because units are copied as they are rather than
        // reformatted.
        TMX tmx = memory.getTMX();
        TranslationUnitMap tmap = tmx.getTUMap();
        tmap.cancelProgress();
        TMXUnit tu;
        Collection col = projectTMX.getView().getViewUnits();
        if(col != null) {
            // Progress range is the number of units in the project TMX view.
            int counter = 0;
            tmap.initProgress(0, col.size(), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SENDING PROJECT SEGMENTS TO MEMORY"));
            ProgressMonitor pbar = tmap.getProgresBar();
            for(Iterator it = col.iterator(); it.hasNext();) {
                tu = (TMXUnit)it.next();
                // Each unit object from the project TMX is added to the memory body directly,
                // without going through update or createTU, so no tag parsing, segment attributes
                // or user id are applied.
                tmx.getBody().addChild(tu);
                if(pbar.isCanceled()) {
                    break;
                }
            }
        }
        // Marked for saving and reported as completed even when cancelled part way.
        memory.setToSave(true);
        JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                TMX tmx = memory.getTMX();
                TranslationUnitMap tmap = tmx.getTUMap();
                tmap.cancelProgress();
            }
        });
    }

    /**
     * Converts the memory to the XLIFF project.
     */
    public void toProject() {
        // Requires a project with a current XLIFF file and a memory; otherwise a localized message
        // is shown and no worker starts, so TTX or TMX projects cannot receive memory segments
        // this way.
        XliffFile pfile = null;
        if(project != null) {
            XLIFF xliff = project.getXLIFF();
            if(xliff != null)
                pfile = xliff.getCurrentFile();
        }
        if(pfile == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO XLIFF PROJECT!"));
            return;
        }
        if(memory == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TMX MEMORY!"));
            return;
        }
        // The copy happens in construct() of a MySwingWorker, and finished() closes the monitor,
        // refreshes the project view and reports completion. tmap is a worker field so finished()
        // reaches the same map construct() used.
        MySwingWorker worker = new MySwingWorker() {
            int count = 0;
            TranslationUnitMap tmap;
            public Object construct() {
                TMX tmx = memory.getTMX();
                tmap = tmx.getTUMap();
                // Every unit in the memory is sent, and their count sets the progress range.
                Collection col = tmx.getTranslationUnits();
                tmap.initProgress(0, col.size(), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SENDING MEMORY SEGMENTS TO PROJECT"));
                ProgressMonitor pbar = tmap.getProgresBar();
                String slang = memory.getSourceLangCode();
                String tlang = memory.getTargetLangCode();
                String source = null, target = null;
                for(Iterator i = col.iterator(); i.hasNext();) {
                    TranslationUnit tu = (TranslationUnit)i.next();
                    // Segments are looked up by the memory's source and target language codes;
                    // each unit needs a source segment, because its length is read for
                    // createTransUnit.
                    source = tu.getSegment(slang);
                    target = tu.getSegment(tlang);
                    // prepareTransUnit is called before each createTransUnit, keeping the two
                    // calls paired per unit.
                    project.prepareTransUnit();
                    project.createTransUnit(source, target, null, 0, source.length(), 0, null);
                    count++;
                    // The monitor advances only every 100 units: with 250 units it is updated at
                    // 100 and 200, and the last 50 never show.
                    if(count % 100 == 0)
                        tmap.updateProgress(count);
                    // On cancel the loop stops; units already created stay in the project.
                    if(pbar.isCanceled()) {
                        break;
                    }
                }
                return null;
            }
            public void finished() {
                // The monitor is closed before the view is rebuilt with the preferred view mode
                // and the completion dialog appears.
                tmap.cancelProgress();
                project.updateViewMode(AppPreferences.projectView);
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
            }
        };
        worker.start();
    }
    
    /**
     * Converts the dictionary to the TMX memory.
     */
    public void dictionaryToMemory() {
        // Only the memory is checked; the dictionary's own toMemory does the work, so the
        // dictionary constructor must have been used.
        if(memory == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TMX MEMORY!"));
            return;
        }
        dictionary.toMemory(memory);
    }
    
    /**
     * Converts the TMX memory to the dictionary.
     */
    public void memoryToDictionary() {
        // Reverse of dictionaryToMemory: after the memory check the dictionary's fromMemory does
        // the work.
        if(memory == null) {
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO TMX MEMORY!"));
            return;
        }
        dictionary.fromMemory(memory);
    }
    
    /**
     * Returns the formated source and target XLIFF segments.
     *
     * @param XLIFFUnit the XLIFF trans unit
     * @param boolean flag which indicates if this is the last trans unit and the file is uncleaned (with invalid XML escaping)
     * @param int the XLIFF version, 2 for 2.0
     * @return the filtered XLIFF segments
     */
    private String[] formatXliffSegment(XLIFFUnit tu, boolean lastTUUncleaned, int xliffVersion) {
        // Returns null when either the source or the target element is missing, which the callers
        // treat as a unit to skip.
        XMLElement ttuv = tu.getTarget();
        XMLElement stuv = tu.getSource();
        if(stuv == null || ttuv == null) return null;
        List slist = stuv.getChildren();
        List tlist = ttuv.getChildren();
        // Resetting the shared counters restarts numbering at x0 for this segment's source and
        // target, so equal structures on both sides get equal placeholder names.
        stags = -1;
        ttags = -1;
        String fsource, ftarget;
        String[] sarr, tarr;
        int exstag, exttag, indxs, indxt;
        String firstSourceTag = null, firstTargetTag = null, lastTargetTag = null, lastSourceTag = null;
        
        // Index 0 of each builder result is the placeholder string used below; the text-only
        // string at index 1 is not used here.
        sarr = getXliffSourceElements(slist, true, xliffVersion);
        tarr = getXliffTargetElements(tlist, true, xliffVersion);
        fsource = sarr[0];
        ftarget = tarr[0];
        
        //check if we have the first start tag a local (and notated) tag
        //and if true save start tags
        while(fsource.startsWith("<x") && ftarget.startsWith("<x")) {
            exstag = firstTagsIndex(fsource);
            exttag = firstTagsIndex(ftarget);
            if(exstag == -1 || exttag == -1) {
                break;
            }
            
            if(firstSourceTag == null && firstTargetTag == null) {
                firstSourceTag = fsource.substring(0, exstag);
                firstTargetTag = ftarget.substring(0, exttag);
            }
            else {
                firstSourceTag += fsource.substring(0, exstag);
                firstTargetTag += ftarget.substring(0, exttag);
            }
            //remove the start tags
            fsource = fsource.substring(exstag);
            ftarget = ftarget.substring(exttag);
        }
        //restore the segments if the source and target start tags differ
        if(firstSourceTag != null && firstTargetTag != null) {
            if(!firstSourceTag.equals(firstTargetTag)) {
                firstSourceTag = null;
                firstTargetTag = null;
                fsource = sarr[0];
                ftarget = tarr[0];
            }
        }
        
        //now check from the end
        while((fsource.endsWith(">") && ftarget.endsWith(">"))) {
            indxs = lastTagsIndex(fsource);
            indxt = lastTagsIndex(ftarget);
            if(indxs == -1 || indxt == -1) {
                break;
            }
            if(lastSourceTag == null && lastTargetTag == null) {
                lastSourceTag = fsource.substring(indxs);
                lastTargetTag = ftarget.substring(indxt);
            }
            else {
                lastSourceTag = fsource.substring(indxs) + lastSourceTag;
                lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
            }
            //remove the end tags
            fsource = fsource.substring(0, indxs);
            ftarget = ftarget.substring(0, indxt);
        }
        //restore the segments if the source and target end tags differ
        if(lastSourceTag != null && lastTargetTag != null) {
            if(!lastSourceTag.equals(lastTargetTag)) {
                firstSourceTag = null;
                firstTargetTag = null;
                lastSourceTag = null;
                lastTargetTag = null;
                fsource = sarr[0];
                ftarget = tarr[0];
            }
        }
        
        //support for uncleaned files: strip the trailing target tags
        if(lastTUUncleaned && lastTargetTag == null) {
            while((ftarget.endsWith(">"))) {
                indxt = lastTagsIndex(ftarget);
                if(indxt == -1) {
                    break;
                }
                else {
                    if(lastTargetTag == null) {
                        lastTargetTag = ftarget.substring(indxt);
                    }
                    else {
                        lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
                    }
                    //remove the end tag
                    ftarget = ftarget.substring(0, indxt);
                }
            }
        }
        
        // A non-empty target that XMLHelper finds to have no string content becomes an empty
        // string.
        if(ftarget.length() > 0) {
            boolean hasString = XMLHelper.hasStringContent(ftarget);
            if(!hasString) {
                ftarget = "";
            }
        }
        String[] seg = { fsource, ftarget };
        return seg;
    }
    
    /**
     * Returns the XLIFF target segment elements.
     *
     * @param List a list of XLIFF trans unit elements
     * @param boolean the flag which indicates if the text content should be included
     * @param int the XLIFF version
     * @return the array of filtered and real target segments
     */
    private String[] getXliffTargetElements(List list, boolean edit, int xliffVersion) {
        // Builds two strings in one pass over the children: fs holds the content with each child
        // element replaced by a numbered placeholder, and es holds only the text. For example,
        // with the counter at -1, children "Hello " and <g>world</g> give fs "Hello
        // <x0>world</x0>" and es "Hello world".
        String fs = "", es = "";
        Object object;
        for(Iterator it = list.listIterator(); it.hasNext();) {
            object = it.next();
            if(object instanceof XMLElement) {
                XMLElement xml = (XMLElement)object;
                String name  = xml.getName();
                List li = xml.getChildren();
                String stag, etag;
                // ed decides whether text directly inside this element is kept; em makes the
                // placeholder a single self-closing tag with no end tag.
                boolean ed = true;
                boolean em = false;
                // For XLIFF 2, cp, ph, sc, ec, sm and em are self-closing and drop their direct
                // text. For other versions bpt, ept, it, ph, bx, ex, x and ut drop it, and only x,
                // bx and ex are self-closing, so a 1.x <ph>code</ph> becomes "<xN></xN>".
                if(xliffVersion == 2) {
                    if(name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec") || name.equals("sm") || name.equals("em")) {
                        ed = false;
                        em = true;
                    }
                }
                else {
                    if(name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
                        ed = false;
                    }
                    if(name.equals("x") || name.equals("bx") || name.equals("ex")) {
                        em = true;
                    }
                }
                // The counter is a field, so numbering continues through the recursion: a parent
                // takes its number before its children do.
                ttags++;
                int tagNo = ttags;
                String tname = "x" + tagNo;
                // An x element carries its equiv-text into the placeholder, and with project type
                // 3 an id beginning with "locked" adds lock="true". The source builder never adds
                // lock, so such a target placeholder differs from its source counterpart.
                if(name.equals("x")) {
                    String equiv = xml.getAttribute("equiv-text");
                    if(equiv != null && equiv.length() > 0) {
                        tname = tname + " equiv-text=\"" + equiv + "\"";
                    }
                    if(AppPreferences.projectType == 3) {
                        String lock = xml.getAttribute("id");
                        if(lock != null && lock.length() > 0 && lock.startsWith("locked")) {
                            tname = tname + " lock=\"true\"";
                        }
                    }
                }
                stag = null; etag = null;
                if(!em) {
                    stag = "<" + tname + ">";
                    etag = "</" + tname + ">";
                }
                else {
                    stag = "<" + tname + "/>";
                }
                fs += stag;
                // Children are processed with ed, but only text directly inside an element with ed
                // false is dropped; a nested element decides again for its own children.
                String[] arr = getXliffTargetElements(li, ed, xliffVersion);
                if(arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if(etag != null) {
                    fs += etag;
                }
            }
            else {
                // Non-element children are taken as text via toString and kept in both strings
                // only when edit is true.
                if(edit) {
                    es += object.toString();
                    fs += object.toString();
                }
            }
        }
        String[] sarr = {fs, es};
        return sarr;
    }
    
    /**
     * Returns the XLIFF source segment elements.
     *
     * @param List a list of XLIFF trans unit elements
     * @param boolean the flag which indicates if the text content should be included
     * @param int the XLIFF version
     * @return the array of filtered and real source segments
     */
    private String[] getXliffSourceElements(List list, boolean edit, int xliffVersion) {
        // Mirrors getXliffTargetElements with the stags counter, the same version rules and the
        // same equiv-text handling but no lock attribute, so equal source and target structures
        // get equal placeholder names.
        String fs = "", es = "";
        Object object;
        for(Iterator it = list.listIterator(); it.hasNext();) {
            object = it.next();
            if(object instanceof XMLElement) {
                XMLElement xml = (XMLElement)object;
                String name  = xml.getName();
                List li = xml.getChildren();
                String stag, etag;
                boolean ed = true;
                boolean em = false;
                if(xliffVersion == 2) {
                    if(name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec") || name.equals("sm") || name.equals("em")) {
                        ed = false;
                        em = true;
                    }
                }
                else {
                    if(name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
                        ed = false;
                    }
                    if(name.equals("x") || name.equals("bx") || name.equals("ex")) {
                        em = true;
                    }
                }
                // Advanced before recursion, so a parent's number precedes its children's,
                // matching the target builder's order.
                stags++;
                int tagNo = stags;
                String tname = "x" + tagNo;
                if(name.equals("x")) {
                    String equiv = xml.getAttribute("equiv-text");
                    if(equiv != null && equiv.length() > 0) {
                        tname = tname + " equiv-text=\"" + equiv + "\"";
                    }
                }
                stag = null; etag = null;
                if(!em) {
                    stag = "<" + tname + ">";
                    etag = "</" + tname + ">";
                }
                else {
                    stag = "<" + tname + "/>";
                }
                fs += stag;
                String[] arr = getXliffSourceElements(li, ed, xliffVersion);
                if(arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if(etag != null) {
                    fs += etag;
                }
            }
            else {
                if(edit) {
                    es += object.toString();
                    fs += object.toString();
                }
            }
        }
        String[] sarr = {fs, es};
        return sarr;
    }
    
    /**
     * Returns the formated source and target TTX segments.
     *
     * @param TTXUnit the TTX trans unit
     * @return the filtered TTX segments
     */
    private String[] formatTTXSegment(TTXUnit tu) {
        // TTX counterpart of formatXliffSegment, with the same null return, counter reset and
        // leading and trailing trimming, but no uncleaned-file handling and no clearing of targets
        // without text.
        XMLElement ttuv = tu.getTarget();
        XMLElement stuv = tu.getSource();
        if(stuv == null || ttuv == null) return null;
        List slist = stuv.getChildren();
        List tlist = ttuv.getChildren();
        stags = -1;
        ttags = -1;
        String fsource, ftarget;
        String[] sarr, tarr;
        int exstag, exttag, indxs, indxt;
        String firstSourceTag = null, firstTargetTag = null, lastTargetTag = null, lastSourceTag = null;
        
        sarr = getTTXSourceElements(slist, true);
        tarr = getTTXTargetElements(tlist, true);
        fsource = sarr[0];
        ftarget = tarr[0];
        
        //check if we have the first start tag a local (and not mated) tag
        //and if true save start tags
        while((fsource.startsWith("<x") || fsource.startsWith("</x")) && ftarget.startsWith("<x")
        || ftarget.startsWith("</x")) 
        {
            // The loop condition groups as ((source starts with "<x" or "</x") and target starts
            // with "<x") or target starts with "</x", since && binds tighter than ||. A target
            // starting with "</x" therefore enters the loop whatever the source holds, and a
            // missing match on either side ends it through the break.
            exstag = firstTagsIndex(fsource);
            exttag = firstTagsIndex(ftarget);
            if(exstag == -1 || exttag == -1) {
                break;
            }
            
            if(firstSourceTag == null && firstTargetTag == null) {
                firstSourceTag = fsource.substring(0, exstag);
                firstTargetTag = ftarget.substring(0, exttag);
            }
            else {
                firstSourceTag += fsource.substring(0, exstag);
                firstTargetTag += ftarget.substring(0, exttag);
            }
            //remove the start tags
            fsource = fsource.substring(exstag);
            ftarget = ftarget.substring(exttag);
        }
        //restore the segments if the source and target start tags differ
        if(firstSourceTag != null && firstTargetTag != null) {
            if(!firstSourceTag.equals(firstTargetTag)) {
                firstSourceTag = null;
                firstTargetTag = null;
                fsource = sarr[0];
                ftarget = tarr[0];
            }
        }
        
        //now check from the end
        while((fsource.endsWith(">") && ftarget.endsWith(">"))) {
            indxs = lastTagsIndex(fsource);
            indxt = lastTagsIndex(ftarget);
            if(indxs == -1 || indxt == -1) {
                break;
            }
            if(lastSourceTag == null && lastTargetTag == null) {
                lastSourceTag = fsource.substring(indxs);
                lastTargetTag = ftarget.substring(indxt);
            }
            else {
                lastSourceTag = fsource.substring(indxs) + lastSourceTag;
                lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
            }
            //remove the end tags
            fsource = fsource.substring(0, indxs);
            ftarget = ftarget.substring(0, indxt);
        }
        //restore the segments if the source and target end tags differ
        if(lastSourceTag != null && lastTargetTag != null) {
            if(!lastSourceTag.equals(lastTargetTag)) {
                firstSourceTag = null;
                firstTargetTag = null;
                lastSourceTag = null;
                lastTargetTag = null;
                fsource = sarr[0];
                ftarget = tarr[0];
            }
        }
        
        String[] seg = { fsource, ftarget };
        return seg;
    }
    
    /**
     * Returns the TTX source segment elements.
     *
     * @param List a list of TTX trans unit elements
     * @param boolean the flag which indicates if the text content should be included
     * @return the array of filtered and real source segments
     */
    private String[] getTTXSourceElements(List list, boolean edit) {
        // Same two-string build as the XLIFF builders, but every element becomes a paired
        // placeholder such as "<x0></x0>", and only ut drops its direct text.
        String fs = "", es = "";
        Object object;
        for(Iterator it = list.listIterator(); it.hasNext();) {
            object = it.next();
            if(object instanceof XMLElement) {
                XMLElement xml = (XMLElement)object;
                String name  = xml.getName();
                List li = xml.getChildren();
                String stag, etag;
                boolean ed = true;
                boolean em = false;
                if(name.equals("ut")) {
                    ed = false;
                }
                stags++;
                int tagNo = stags;
                String tname = "x" + tagNo;
                stag = null; etag = null;
                if(!em) {
                    stag = "<" + tname + ">";
                    etag = "</" + tname + ">";
                }
                else {
                    stag = "<" + tname + "/>";
                }
                fs += stag;
                String[] arr = getTTXSourceElements(li, ed);
                if(arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if(etag != null) {
                    fs += etag;
                }
            }
            else {
                if(edit) {
                    es += object.toString();
                    fs += object.toString();
                }
            }
        }
        String[] sarr = {fs, es};
        return sarr;
    }
    
    /**
     * Returns the TTX target segment elements.
     *
     * @param List a list of TTX trans unit elements
     * @param boolean the flag which indicates if the text content should be included
     * @return the array of filtered and real target segments
     */
    private String[] getTTXTargetElements(List list, boolean edit) {
        // Target mirror of getTTXSourceElements, numbering with ttags.
        String fs = "", es = "";
        Object object;
        for(Iterator it = list.listIterator(); it.hasNext();) {
            object = it.next();
            if(object instanceof XMLElement) {
                XMLElement xml = (XMLElement)object;
                String name  = xml.getName();
                List li = xml.getChildren();
                String stag, etag;
                boolean ed = true;
                boolean em = false;
                if(name.equals("ut")) {
                    ed = false;
                }
                ttags++;
                int tagNo = ttags;
                String tname = "x" + tagNo;
                stag = null; etag = null;
                if(!em) {
                    stag = "<" + tname + ">";
                    etag = "</" + tname + ">";
                }
                else {
                    stag = "<" + tname + "/>";
                }
                fs += stag;
                String[] arr = getTTXTargetElements(li, ed);
                if(arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if(etag != null) {
                    fs += etag;
                }
            }
            else {
                if(edit) {
                    es += object.toString();
                    fs += object.toString();
                }
            }
        }
        String[] sarr = {fs, es};
        return sarr;
    }
    
    /**
     * Helper method to find the index after the first start tags match.
     * @param String the source string to evaluate
     */
    private int firstTagsIndex(String s) {
        // Returns the end index of the first match of startTagsPattern in s, or -1 when there is
        // none; callers cut s up to that index. The pattern must be compiled beforehand, as the
        // conversion methods do.
        int i = -1;
        Matcher m = startTagsPattern.matcher(s);
        boolean b = m.find();
        if(b) {
            i = m.end();
        }
        return i;
    }
    
    /**
     * Helper method to find the index of the last end tag.
     * @param String the source string to evaluate
     */
    private int lastTagsIndex(String s) {
        // Returns the start index of the first match of endTagsPattern in s, or -1; callers keep s
        // up to that index and save the rest as trailing tags. As with firstTagsIndex, the pattern
        // field must already be set.
        int i = -1;
        Matcher m = endTagsPattern.matcher(s);
        boolean b = m.find();
        if(b) {
            i = m.start();
        }
        return i;
    }

}
