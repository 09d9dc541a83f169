/*
 * Renders the translation units of one loaded XLIFF project as HTML pages for the project panes,
 * and manages the unit lists that decide what those pages show. Every renderer picks its list in
 * the same order: the filter list, then the super-glued list of all loaded projects, then this
 * project's glued list, then the units of the current file. The filter, nested-filter and
 * super-glued lists, the QA flag and the pending replacement are static, so every instance shares
 * them and they survive switching between projects. Paging keeps the first rendered index in
 * fromIndex and moves it by a mode argument (0 last page, 1 next, -1 previous, -2 centred on a
 * marked unit). Navigation methods choose a fetch method from the QA flag,
 * AppPreferences.projectView and AppPreferences.windowsLayout, then hand its HTML to showContent,
 * showSplitContent, goToContent or goToSplitContent. Searches and filters refill the filter list
 * in fetchSearchGridContent, and getStatistics counts words over the same selections.
 */
package translator.xliff;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import translator.AppPreferences;
import translator.Frequencer;
import translator.MainView;
import translator.ProjectView;
import translator.Statistics;
import translator.WordCount;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.HashMap;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Matcher;
import translator.DefaultXMLElement;
import translator.Placeables;
import translator.Project;
import translator.XMLElement;
import translator.XMLHelper;
import translator.ui.HTMLFormat;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTMLDocument;
import translator.qa.Issue;
import translator.ui.Colors;
import java.io.IOException;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * One instance serves one XLIFF object. It holds that object's glued list, its paging position and
 * its last search query, and it reads the shared static lists that every instance sees. The main
 * window and its project view must already exist, because the constructor reads both and the
 * renderers use them without null checks.
 */
public class XliffView {
    
    /**
     * Main window. The source, target and resource views, the source and target editor panes and
     * the word frequencer are all reached through it.
     */
    MainView topui;
    /**
     * Project view, taken from the main window at construction. It supplies the project with its
     * list of loaded projects, and the one or two HTML panes that the pages are written into.
     */
    ProjectView prview;
    
    /**
     * Index in the active unit list of the first unit on the current page. browseToUnit also
     * stores here the unit to centre on. A fetch with mode -2 reads it as the marked index, then
     * moves it back to the start of the page.
     */
    private int fromIndex;
    /**
     * The project whose files and current file this view renders. Its saved flag is cleared when a
     * search replaces text.
     */
    private XLIFF xliff;
    /**
     * Menu for file actions, created on first use by getMenu and reused afterwards.
     */
    private XliffMenu xliffmenu;
	
    /**
     * Filter result shared by all views. Null means no filter is active. An empty list means a
     * filter workflow is on but has no results yet. Every renderer shows this list in preference
     * to any other.
     */
    private static List tunitsFilter;
    /**
     * Holds the previous filter result while a new search or range runs in multi-filter mode, so
     * the new filter applies to those units instead of to the whole file. It is emptied at the
     * start of each search and each range.
     */
    private static List tunitsNestedFilter = new ArrayList();
    
    /**
     * This project's translatable units from all of its files, in file order. Null while the glued
     * workflow is off.
     */
    private List tunitsGlued;
    /**
     * Translatable units of every loaded project in one list, shared by all views. Null when the
     * workflow is off, and reset to null whenever any view is constructed.
     */
    private static List tunitsSGlued; // super glued
    /**
     * True while the filter list holds QA results. Every navigation method then renders with the
     * QA grid renderers. A search clears it, and so does switching the filter workflow off.
     */
    private static boolean qafilter;
    
    /**
     * Text of the last search. fetchContent and fetchGridContent use it to highlight matches in
     * the marked unit. After a replace-and-edit search it holds the replacement text instead.
     */
    private String query;
    /**
     * Mode of the last search. 4 highlights the source column of the marked unit and 5 the target
     * column.
     */
    private int queryType;	
    /**
     * When true, the next incremental append in updateSegmentView or updateContentView first
     * replaces the pane with an empty table. viewTypeChanged and search set it; it is cleared once
     * used.
     */
    private boolean resetView = false;
    /**
     * Last index passed to browseToUnit, -1 until then. refreshView re-centres on it.
     */
    private int currentTUIndex = -1;
    /**
     * Size of the list rendered by the last paged fetch of the content or grid views, -1 before
     * any such fetch.
     */
    public int currentTUSize = -1;
    /**
     * Rows appended incrementally since the last full render. Every show and goTo method resets it
     * to 0. When it reaches the page size, the update methods re-render the last page instead of
     * appending another row.
     */
    private int newSegment = 0;

    /**
     * Distinct regular-expression matches of the last search, kept sorted when extraction is on.
     * search shows them in the resource view afterwards.
     */
    private Set<String> extractedResults;
    
    /**
     * Script detectors for filter modes 40, 41 and 42. A source matches when any run of characters
     * of that script occurs in it.
     */
    private static Pattern latinPattern = Pattern.compile("\\p{IsLatin}+");
    private static Pattern greekPattern = Pattern.compile("\\p{IsGreek}+");
    private static Pattern cyrillicPattern = Pattern.compile("\\p{IsCyrillic}+");
    
    /**
     * Pattern, replacement text and side of a replace-and-edit search. They are kept statically
     * until replaceBeforeEdit applies them to the unit being edited. All three are cleared when
     * the filter workflow is switched off.
     */
    private static Pattern searchPattern;
    private static String replaceString;
    private static boolean replaceInSource;
    
    /**
     * When true, the split renderers draw the marked unit as an ordinary row instead of sending
     * its status to the target view. Each split fetch clears it, so it affects only the next
     * build.
     */
    private boolean lastTU;
    
    
    
    /** Creates a new instance of XliffView */
    public XliffView(MainView topui, XLIFF xliff) {
            
        this.topui = topui;	
        // The project view is read once here, so the main window must have created it before any
        // XLIFF view exists.
        this.prview = topui.getProjectView();
        this.xliff = xliff;
        // Dropping the static super-glued list here switches that workflow off for every view, not
        // only for the new one.
        tunitsSGlued = null;
    }
    
    public XLIFFUnit getUnitInView(String id){
        
        // The id is a decimal position in the active list, not a unit id: "3" selects the fourth
        // entry. Non-numeric text makes parseInt throw, and a position outside the list makes get
        // throw.
        int i = Integer.parseInt(id);
        
        List tus = getViewUnits();
        
        // The list is null only when the project has no current file, and the method then returns
        // null.
        if (tus != null){
            XLIFFUnit tu = (XLIFFUnit)tus.get(i);
            return tu;
        }
        return null;
    }
    
    void setLastTU(boolean last) {
        
        lastTU = last;
    }
    
    /**
     * Marks as unsaved the loaded project whose getID equals id. Entries of the project list that
     * are not XLIFF objects are skipped, and the search stops at the first match.
     */
    void saveFlagProjectFile(int id) {
        
        
        // Nothing happens while no project list exists.
        List list = prview.getProject().getProjects();
        if (list != null){
            Iterator it = list.iterator();
            while(it.hasNext()){
                Object object = it.next();
                if (object instanceof XLIFF){
                    XLIFF xlf = (XLIFF)object;
                    int xid = xlf.getID();
                    if (xid == id){
                        xlf.saved = false;
                        break;
                    }
                }
            }
        }
    }
    
    
    /**
     * Only flags the pane for a reset. The next incremental append rebuilds the pane from an empty
     * table.
     */
    public void viewTypeChanged(){
        
        resetView = true;
    }
    
    /****
     * methods to give information around the units loaded
     */
     
    public int getCurrentUnitsSize(){
        
        // Uses the same precedence as getViewUnits, but the filter and glued sizes are returned
        // even without a current file. The result is 0 when neither a list nor a file exists.
        if (tunitsFilter != null)
            return tunitsFilter.size();

        if (tunitsSGlued != null)
            return tunitsSGlued.size();
        			
        if (tunitsGlued != null)
            return tunitsGlued.size();
		
        XliffFile file = xliff.getCurrentFile();
        if(file != null){
            FileBody body = file.getBody();
            return body.getTransUnits().size();
        }
        return 0;
    }
    
    /**
     * Returns the list that every renderer draws from: the filter first, then super-glued, then
     * glued, then the current file's units. With no current file the result is null even when one
     * of those lists exists.
     */
    public List getViewUnits() {
        
        List tunits;
        
        XliffFile file = xliff.getCurrentFile();
        
        if(file != null){
            if (tunitsFilter != null)
                tunits = tunitsFilter;
            else if (tunitsSGlued != null)
                tunits = tunitsSGlued;
            else if (tunitsGlued != null)
                tunits = tunitsGlued;
            else {
                FileBody body = file.getBody();
                tunits = body.getTransUnits();
            }
            return tunits;
        }
        return null;
    }
    
    public List getFilteredUnits() {
        
        return tunitsFilter;
    }
    
    /**
     * Installs a QA result list as the filter and turns on QA rendering for every view. The list
     * is stored as given, so later filtering or sorting changes the caller's list object too.
     */
    public static void setQAFilteredUnits(List list) {
        
        qafilter = true;
        tunitsFilter = list;
    }
    
    public static boolean hasQAFilter() {
        
        return qafilter;
    }
    
    /**
     * True starts a filter workflow. In multi-filter mode an existing list is kept so the next
     * filter can narrow it; otherwise a fresh empty list replaces it. False ends every filter
     * state: the list, the QA flag, the multi-filter and replace-and-edit preferences, and the
     * pending replacement.
     */
    public static void setFilteredWorkflow(boolean flag){
        
        if (flag){
            if(AppPreferences.searchMultiFilter){
                if ((tunitsFilter == null))
                    tunitsFilter = new ArrayList();
            }else {
                tunitsFilter = new ArrayList();
            }
        }
        else {
            qafilter = false;
            tunitsFilter = null;
            AppPreferences.searchMultiFilter = false;
            AppPreferences.replaceAndEdit = false;
            searchPattern = null;
            replaceInSource = false;
            replaceString = null;
        }
    }
    
    public List getGluedUnits(){
        
        // The super-glued list takes precedence, so with both workflows on this returns the list
        // spanning all projects.
        if (tunitsSGlued != null)
            return tunitsSGlued;
        
        return tunitsGlued;
    }
    
    public void cancelGluedWorkflows(){
        
        // Clearing before dropping the references also empties any list handed out earlier through
        // getGluedUnits or getViewUnits, so callers holding one see it become empty.
        if (tunitsGlued != null){
            tunitsGlued.clear();
            tunitsGlued = null;
        }
        
        if (tunitsSGlued != null){
            tunitsSGlued.clear();
            tunitsSGlued = null;
        }
    }
    
    public void setSuperGluedWorkflow(boolean flag){
        
        // Turning the workflow on builds one list across all projects; fillSuperGluedArray
        // switches each project's own glued list off as it goes. Turning it off drops the shared
        // list and rebuilds every project's glued list.
        if (flag) {
            tunitsSGlued = new ArrayList();
            fillSuperGluedArray(tunitsSGlued);
        } else {
            tunitsSGlued = null;
            resetGluedWorkflow();
        }
    }
    
    private void resetGluedWorkflow() {
        
        // Asks the view of each loaded XLIFF project to start its glued workflow. setGluedWorkflow
        // builds a list only where none exists yet.
        List list = prview.getProject().getProjects();
        
        if (list != null){
        
           Iterator it = list.iterator();
            while(it.hasNext()){
                Object object = it.next();
                if (object instanceof XLIFF){
                    XLIFF xlf = (XLIFF)object;
                    xlf.getView().setGluedWorkflow(true);
                }
            }
        }
    }
    
    private void fillSuperGluedArray(List superlist){
        
        // Units are appended project by project in the order of the project list, and within each
        // project file by file. The result is in document order across the whole set.
        List list = prview.getProject().getProjects();
        
        if (list != null){
        
            Iterator it = list.iterator();
            while(it.hasNext()){
                Object object = it.next();
                if (object instanceof XLIFF){
                    XLIFF xlf = (XLIFF)object;
                    xlf.getView().setGluedWorkflow(false);
                    fillGluedArray(xlf, superlist);
                }
            }
        }
    }
    
    public void setGluedWorkflow(boolean flag){
        
        if (flag) {
            // A list is built only when none exists, so an existing glued list and its order are
            // kept across repeated calls.
            if (tunitsGlued == null){
                tunitsGlued = new ArrayList();
                fillGluedArray(xliff, tunitsGlued);
            }
        } else tunitsGlued = null;
    }
    
    private void fillGluedArray(XLIFF xliff, List list){
        
        // Appends the translatable units of every file of the given project. A file whose body has
        // a current binary unit contributes the units of its binary units instead of its plain
        // unit list. Those binary units come from the current group when one is set, and from the
        // body otherwise.
        List files = xliff.getFiles();
        if (files.size() > 0){
            Iterator it = files.iterator();
            while(it.hasNext()){
                XliffFile file = (XliffFile)it.next();
                FileBody body = file.getBody();
                if (body.getCurrentBU() == null) {
                    Collection units = body.getTransUnits();
                    Iterator ii = units.iterator();
                    while (ii.hasNext()) {
                        XLIFFUnit tu = (XLIFFUnit)ii.next();
                        // Untranslatable units never enter the glued list, so positions in it
                        // count only translatable units.
                        if (!tu.translate)
                            continue;
                        list.add(tu);
                    }
                }else {
                    Group currentGroup = body.getCurrentGroup();
                    Collection bunits;
                    if (currentGroup != null)
                        bunits = currentGroup.getBinaryUnits();
                    else
                        bunits = body.getBinaryUnits();
                    Iterator i = bunits.iterator();
                    while (i.hasNext()){
                        BinaryUnit bu = (BinaryUnit)i.next();
                        Collection tunits = bu.getTransUnits();
                        Iterator ii = tunits.iterator();
                        while(ii.hasNext()) {
                            XLIFFUnit tu = (XLIFFUnit)ii.next();
                            if (!tu.translate)
                                continue;
                            list.add(tu);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Seeds an empty filter list for sorting. A glued or super-glued list is copied, so sorting
     * never reorders the glued list itself. Otherwise the current file's translatable units are
     * added, which needs a non-null filter list and a current file.
     */
    private void fillSortedArray() {
        
        if (tunitsSGlued != null){
            tunitsFilter = new ArrayList(tunitsSGlued);
            return;
        }
        
        if (tunitsGlued != null){
            tunitsFilter = new ArrayList(tunitsGlued);
            return;
        } 
        
        XliffFile file = xliff.getCurrentFile();
        FileBody body = file.getBody();
        if (body.getCurrentBU() == null) {
            Collection units = body.getTransUnits();
            Iterator ii = units.iterator();
            while (ii.hasNext()) {
                XLIFFUnit tu = (XLIFFUnit)ii.next();
                if (!tu.translate)
                    continue;
                tunitsFilter.add(tu);
            }
        }else {
            Group currentGroup = body.getCurrentGroup();
            Collection bunits;
            if (currentGroup != null)
                bunits = currentGroup.getBinaryUnits();
            else
                bunits = body.getBinaryUnits();
            Iterator i = bunits.iterator();
            while (i.hasNext()){
                BinaryUnit bu = (BinaryUnit)i.next();
                Collection tunits = bu.getTransUnits();
                Iterator ii = tunits.iterator();
                while(ii.hasNext()) {
                    XLIFFUnit tu = (XLIFFUnit)ii.next();
                    if (!tu.translate)
                        continue;
                    tunitsFilter.add(tu);
                }
            }
        }
    }
    
    /**
     * Shows one unit's source and target in the editor panes. All pane work is posted to the Swing
     * event thread, so the method returns before the panes change.
     */
    void viewContent(XLIFFUnit tu){
        
        
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                
                JTextPane sourceTextArea = topui.getSourcePane();
                JTextPane targetTextArea = topui.getTargetPane();

                // save the initial content of the source and target pane
                if (sourceTextArea.getClientProperty("content")==null)
                    sourceTextArea.putClientProperty("content", sourceTextArea.getText());
                
                if (targetTextArea.getClientProperty("content")==null)
                    targetTextArea.putClientProperty("content", targetTextArea.getText());
				
                // A non-empty lookup word from the resource view is highlighted in both panes
                // after their text has been replaced.
                String word = topui.getResourceView().getLookUpText();

                String source = tu.getSourceText();
                // Empty text clears the pane with setText instead of the remove-and-insert path
                // used below.
                if (source.length() > 0){
                    try {
                        Document doc = sourceTextArea.getDocument();
                        int length = doc.getLength();
                        // The whole document is removed and the new text is inserted without
                        // attributes. The caret then goes to the start so the pane shows the
                        // beginning of the segment.
                        doc.remove(0, length);
                        doc.insertString(0, source, null);
                        sourceTextArea.setCaretPosition(0);
                        if (word != null && word.length() > 0)
                            topui.getSourceView().highlightWord(word);
                    }catch (BadLocationException ex) {
                        // A BadLocationException is only logged, which can leave the pane partly
                        // updated.
                        Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else sourceTextArea.setText("");
				
                String target = tu.getTargetText();
                // The same steps run for the target pane. A unit with empty target text gets an
                // empty pane.
                if (target.length() > 0){
                    try {
                        Document doc = targetTextArea.getDocument();
                        int length = doc.getLength();
                        doc.remove(0, length);
                        doc.insertString(0, target, null);
                        targetTextArea.setCaretPosition(0);
                        if (word != null && word.length() > 0)
                            topui.getTargetView().highlightWord(word);
                    }catch (BadLocationException ex) {
                        Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else targetTextArea.setText("");
            }
        });
    }
    
    /**
     * method to handle the XliffMenu of files
     */
     
    public XliffMenu getMenu(){
        
        // Created on first use with the current project, and kept for the lifetime of this view.
        if (xliffmenu == null)
            xliffmenu = new XliffMenu(topui, prview.getProject());
        
        return xliffmenu;
    }
    
    
    public void createFile(boolean add){
			
        XliffMenu fview = getMenu();
        fview.createFile(add);
    }
		
    public void replaceFile(XliffFile file) {
		
        XliffMenu fview = getMenu();
        fview.replaceFile(file);
    }
    
    /**
     * Does nothing when the project has no current file; otherwise the menu shows the current file
     * starting at position 0.
     */
    public void editFile(){
        
        XliffFile file = xliff.getCurrentFile();
        if(file != null){
            XliffMenu fview = getMenu();
            fview.showXLIFFFile(file, 0, false);
        }
    }
    
    public void showPopUp(Component comp, int x, int y, Object o){
        
       XliffMenu fmenu = getMenu();
	       
	   fmenu.showPopUp(comp, x, y, o);
    }
    
    
    /* 
     * recalculates the statistics upon demand
     */
     
    public Statistics getStatistics(boolean singeDoc) {
        
        // Counts segments, words and characters. With singeDoc only the current file is counted.
        // Otherwise all files of all projects are counted while the super-glued workflow is on,
        // else all files of this project. Returns null when nothing is countable.
        Statistics stats = new Statistics();
        
        List pr = prview.getProject().getProjects();
        
        List files;
        
        // The super-glued case gathers the files of every XLIFF entry in the project list,
        // skipping other entries.
        if (!singeDoc && pr != null && tunitsSGlued != null) {
            files = new ArrayList();
            Iterator it = pr.iterator();
            while(it.hasNext()){
                Object object = it.next();
                if (object instanceof XLIFF){
                    XLIFF x = (XLIFF)object;
                    files.addAll(x.getFiles());
                }
            }
        }
         else if (!singeDoc)
            files = xliff.getFiles();
        else {
            // A single-document count with no current file leaves the file list empty, and the
            // method returns null.
            files = new ArrayList();
            XliffFile file = xliff.getCurrentFile();
            if (file != null)
                files.add(file);
        }

        if (files.size() > 0){
            
            WordCount wordCountAllSource = new WordCount();
            WordCount wordCountAllTarget = new WordCount();
            WordCount wordCountUntranslated = new WordCount();
            WordCount wordCountChecked = new WordCount();
            WordCount wordCountApproved = new WordCount();
            WordCount wordCountRejected = new WordCount();
            WordCount wordCountRepetions = new WordCount();
            
            // Source texts seen so far. A text already present counts as a repetition, so three
            // units with the same source give one entry and two repetitions.
            Collection set = new HashSet();
            
            Iterator it = files.iterator();
            while(it.hasNext()){
                XliffFile file = (XliffFile)it.next();
                FileBody body = file.getBody();
                // Units are read from the body's plain list unless a binary unit is current, the
                // same choice the glued lists make.
                if (body.getCurrentBU() == null) {
                    Collection units;
                    // With an active filter and a multi-document count, the filter list replaces
                    // the file's units. The loop then stops after the first file, so each filtered
                    // unit is counted once.
                    if (tunitsFilter != null && !singeDoc)
                        units = tunitsFilter;
                    else 
                        units = body.getTransUnits();
                    Iterator ii = units.iterator();
                    while (ii.hasNext()) {
                        XLIFFUnit tu = (XLIFFUnit)ii.next();
                        // Locked and untranslatable units are left out of every count.
                        if (tu.locked || !tu.translate)
                            continue;
                        stats.allSegments++;
						// State 1 counts as checked, 2 as approved and 3 as rejected. Any other
						// state adds to none of these three.
						int status = tu.getState();
						if (status == 1) 
							stats.checkedSegments++;
						else if (status == 2) 
							stats.approvedSegments++;
						else if (status == 3) 
							stats.rejectedSegments++;
				
                        String s = tu.getSourceText();
						if (s.length() > 0) {
		    	            boolean adds = set.add(s);
		    	            if (!adds) {
		    	            	// Languages without word separators use the CJKV counter. The
		    	            	// choice is made separately for source and target from the
		    	            	// preferences.
		    	            	if (!AppPreferences.noWordSeparatorSourceLanguage)
									wordCountRepetions.doWordCount(s);
								else wordCountRepetions.doCJKVWordCount(s);
		    	            	// Each repeated occurrence adds its full source length and one
		    	            	// segment.
		    	            	stats.repeatedChars += s.length();
		    					stats.repeatedSegments++;
		    				}
		    				// Every non-empty source adds to the total source words, first
		    				// occurrences and repetitions alike, and to the counter of its state.
		    				if (!AppPreferences.noWordSeparatorSourceLanguage)
								wordCountAllSource.doWordCount(s);
							else wordCountAllSource.doCJKVWordCount(s);
							if (status == 1) {
								if (!AppPreferences.noWordSeparatorSourceLanguage)
									wordCountChecked.doWordCount(s);
								else wordCountChecked.doCJKVWordCount(s);
							} else if (status == 2) {
								if (!AppPreferences.noWordSeparatorSourceLanguage)
									wordCountApproved.doWordCount(s);
								else wordCountApproved.doCJKVWordCount(s);
							} else if (status == 3) {
								if (!AppPreferences.noWordSeparatorSourceLanguage)
									wordCountRejected.doWordCount(s);
								else wordCountRejected.doCJKVWordCount(s);
							}
						}
						// Target words are counted for every non-empty target, whatever the state.
						String t = tu.getTargetText();
						if (t != null && t.length() > 0)
                        	if (!AppPreferences.noWordSeparatorTargetLanguage)
								wordCountAllTarget.doWordCount(t);
							else wordCountAllTarget.doCJKVWordCount(t);
                        // A target that is null or only whitespace makes the segment untranslated,
                        // and its source words go to the untranslated counter.
                        if (t != null && t.trim().length() != 0)
						    stats.translatedSegments++;
						else {
							stats.untranslatedSegments++;
							if (!AppPreferences.noWordSeparatorSourceLanguage)
								wordCountUntranslated.doWordCount(s);
							else wordCountUntranslated.doCJKVWordCount(s);
						}
                    }
                }
                else {
                    // Binary units are counted differently. The state counters receive target
                    // words, and no source, repetition or untranslated words are added for them.
                    Group currentGroup = body.getCurrentGroup();
                    Collection bunits;
                    if (currentGroup != null)
                        bunits = currentGroup.getBinaryUnits();
                    else 
                        bunits = body.getBinaryUnits();
                    int nbu = 0;
                    Iterator i = bunits.iterator();
                    while (i.hasNext()){
                        BinaryUnit bu = (BinaryUnit)i.next();
                        nbu++;
                        Collection tunits = bu.getTransUnits();
                        Iterator ii = tunits.iterator();
                        while (ii.hasNext()) {
                            XLIFFUnit tu = (XLIFFUnit)ii.next();
                            if (tu.locked || !tu.translate)
                                continue;
                            stats.allSegments++;
                            int status = tu.getState();
                            if (status == 1) 
                                    stats.checkedSegments++;
                            else if (status == 2) 
                                    stats.approvedSegments++;
                            else if (status == 3) 
                                    stats.rejectedSegments++;
							String t = tu.getTargetText();
                            if (t != null && t.length() > 0) {
                                if (!AppPreferences.noWordSeparatorTargetLanguage)
                                    wordCountAllTarget.doWordCount(t);
                                else wordCountAllTarget.doCJKVWordCount(t);
                                if (status == 1) {
                                        if (!AppPreferences.noWordSeparatorTargetLanguage)
                                                        wordCountChecked.doWordCount(t);
                                        else wordCountChecked.doCJKVWordCount(t);
                                } else if (status == 2) {
                                        if (!AppPreferences.noWordSeparatorTargetLanguage)
                                                        wordCountApproved.doWordCount(t);
                                        else wordCountApproved.doCJKVWordCount(t);
                                } else if (status == 3) {
                                        if (!AppPreferences.noWordSeparatorTargetLanguage)
                                            wordCountRejected.doWordCount(t);
                                        else wordCountRejected.doCJKVWordCount(t);
                                }
                            }
							if (t != null && t.trim().length() != 0)
								stats.translatedSegments++;
							else stats.untranslatedSegments++;
                        }
                    }

                }
                // With a filter, the single pass above has already covered all filtered units,
                // whichever files they came from.
                if (tunitsFilter != null && !singeDoc)
                    break;
            }
    		// Returns null when every unit is locked or untranslatable, as well as for an empty
    		// selection.
    		if (stats.allSegments == 0) return null;
            stats.allSourceWords = wordCountAllSource.getWordCount();
            stats.allSourceChars = wordCountAllSource.getAllCharsCount();
            stats.allSourceCharsNoWhites = wordCountAllSource.getCharsCount();
			stats.allTargetWords = wordCountAllTarget.getWordCount();
			stats.allTargetChars = wordCountAllTarget.getAllCharsCount();
			stats.allTargetCharsNoWhites = wordCountAllTarget.getCharsCount();
            stats.untranslatedWords = wordCountUntranslated.getWordCount();
			stats.untranslatedChars = wordCountUntranslated.getAllCharsCount();
			stats.untranslatedCharsNoWhites = wordCountUntranslated.getCharsCount();
			// Translated figures are derived rather than counted: all source minus untranslated.
			// For example, 1200 source words with 300 untranslated give 900 translated.
			stats.translatedWords = stats.allSourceWords - stats.untranslatedWords;
			stats.translatedChars = stats.allSourceChars - stats.untranslatedChars;
			stats.translatedCharsNoWhites = stats.allSourceCharsNoWhites - stats.untranslatedCharsNoWhites;
			
			stats.checkedWords = wordCountChecked.getWordCount();
			stats.checkedChars = wordCountChecked.getAllCharsCount();
			stats.checkedCharsNoWhites = wordCountChecked.getCharsCount();
			stats.approvedWords = wordCountApproved.getWordCount();
			stats.approvedChars = wordCountApproved.getAllCharsCount();
			stats.approvedCharsNoWhites = wordCountApproved.getCharsCount();
			stats.rejectedWords = wordCountRejected.getWordCount();
			stats.rejectedChars = wordCountRejected.getAllCharsCount();
			stats.rejectedCharsNoWhites = wordCountRejected.getCharsCount();
			
			// Unchecked figures are likewise all minus checked: 80 segments with 15 checked give
			// 65 unchecked.
			stats.uncheckedSegments = stats.allSegments - stats.checkedSegments;
			stats.uncheckedWords = stats.allSourceWords - stats.checkedWords;
			stats.uncheckedChars = stats.allSourceChars - stats.checkedChars;
			stats.uncheckedCharsNoWhites = stats.allSourceCharsNoWhites - stats.checkedCharsNoWhites;
			// Repeated words and both repeated character counts are taken from the repetition
			// counter here.
			stats.repeatedWords = wordCountRepetions.getWordCount();
			stats.repeatedChars = wordCountRepetions.getAllCharsCount();
			stats.repeatedCharsNoWhites = wordCountRepetions.getCharsCount();

    		// When project statistics are not updated automatically, internal repetitions come
    		// from the frequencer, which the main window creates on first need. The four returned
    		// values fill, in order: repeated words, repeated characters without whitespace,
    		// repeated characters and all source characters.
    		if (!AppPreferences.updateProjectStatistics) {
    			Frequencer freq = topui.getFrequencer();
    			if (freq == null) {
    				topui.setFrequencer();
    				freq = topui.getFrequencer();
    			}
    			freq.findProjectHFWords();
    			int[] freqWords = freq.getRepetitions2();
				stats.repeatedInternalWords = freqWords[0];
				stats.repeatedInternalCharsNoWhites = freqWords[1];
				stats.repeatedInternalChars = freqWords[2];
				stats.allSourceInteralChars = freqWords[3];
			}
			// The billing messages come from the all-source and all-target counters.
			stats.setSourceBillingMessage(wordCountAllSource.getCountMessage());
			stats.setTargetBillingMessage(wordCountAllTarget.getCountMessage());
            return stats;
            
        }
        return null;
    }

	/* Specialized methods for accessing Translation Units and all text views */

	// Jump from any view to a given Translation Unit index (0-n)
	public void browseToUnit(int index) {
		// The index is stored both as the remembered current unit and as fromIndex, because every
		// fetch in mode -2 reads fromIndex as the unit to mark and centre. The renderer is then
		// chosen from the QA flag, the project view (0 target text, 1 grid, 2 source text) and
		// whether layout 6 splits the view.
		currentTUIndex = index;
		fromIndex = index;
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				// Mode -2 marks fromIndex, and goToContent then scrolls to the row numbered index
				// + 1.
				String content = fetchQAGridContent(-2);
				goToContent(content, index);
			} else {
				// The split renderers put the marked unit at the bottom of the upper pane, and
				// goToSplitContent does no scrolling.
				String[] string = fetchQAGridSplitContent(-2);
				goToSplitContent(string, index);
			}
		} else if (AppPreferences.projectView == 0) {
			if (AppPreferences.windowsLayout != 6){
				String content = fetchContent(true, -2);
				goToContent(content, index);
			} else {
				String[] string = fetchContentSplit(true, -2);
				goToSplitContent(string, index);
		        }
		}	else if (AppPreferences.projectView == 1) {
				if (AppPreferences.windowsLayout != 6) {
					String content = fetchGridContent(-2);
					goToContent(content, index);
				} else {
					String[] string = fetchGridSplitContent(-2);
					goToSplitContent(string, index);
				}
			}
			else if (AppPreferences.projectView == 2){
			if (AppPreferences.windowsLayout != 6){
				String content = fetchContent(false, -2);
				goToContent(content, index);
			} else {
				String[] string = fetchContentSplit(false, -2);
				goToSplitContent(string, index);
			}
		}
	}

	// Jump to the next Translation Unit index (0-n)
	public void browseToNextUnit(int index) {
		// Re-pages only when the index falls outside the window from fromIndex to fromIndex plus a
		// page. Setting fromIndex to index minus (page size + 1) lets nextTUS add one page and
		// start one unit before the target. With page size 50 and index 120, fromIndex becomes 69
		// and the next page starts at 119.
		if (index < fromIndex || index > fromIndex + AppPreferences.pagesize) {
			fromIndex = index - (AppPreferences.pagesize + 1);
			nextTUS();
		}
	}

	// Jump to the previous Translation Unit index (0-n)
	public void browseToPrevUnit(int index) {
		// The lower bound is inclusive here, so an index equal to fromIndex also re-pages.
		// fromIndex becomes the index and previousTUS subtracts a page: page size 50 and index 120
		// give a page starting at 70. An index of 0 makes previousTUS wrap to the last page.
		if (index <= fromIndex || index > fromIndex + AppPreferences.pagesize) {
			fromIndex = index;
			previousTUS();
		}
	}

	// Jump to the last Translation Unit index (0-n)
	public void browseToLastUnit() {
		// Mode 0 starts the page one page size before the end of the list, and the pane is
		// scrolled to its top.
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(0);
				showContent(content, true);
			} else {
				String[] string = fetchQAGridSplitContent(0);
				showSplitContent(string, true);
			}
		} else if (AppPreferences.projectView == 0) {
                    if (AppPreferences.windowsLayout != 6){
			       String content = fetchContent(true, 0);
			       showContent(content, true);
			} else {
				String[] string = fetchContentSplit(true, 0);
				showSplitContent(string, true);
			}
		}
		else if (AppPreferences.projectView == 1) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchGridContent(0);
				showContent(content, true);
			} else {
				String[] string = fetchGridSplitContent(0);
				showSplitContent(string, true);
			}
		}
		else if (AppPreferences.projectView == 2){
			if (AppPreferences.windowsLayout != 6){
				String content = fetchContent(false, 0);
				showContent(content, true);
			} else {
				String[] string = fetchContentSplit(false, 0);
				showSplitContent(string, true);
			}
		}
	}

	// Retrieve the current Translation Unit index for this view
	public int getCurrentTUIndex() {
		return currentTUIndex;
	}

	// Sort the filtered Translation Units by their natural order
	public void sort() {
		// Works only while a filter is active. An empty filter is first seeded with the units in
		// view, then sorted by the units' natural order, which XLIFFUnit must provide through
		// Comparable.
		if (tunitsFilter != null) {
			if (tunitsFilter.isEmpty()) {
				fillSortedArray();
			}
			Collections.sort(tunitsFilter);
                        // An empty result falls back to the last page of the normal view.
                        // Otherwise the project opens the first entry of the sorted list for
                        // editing.
                        if (tunitsFilter.isEmpty()) {
                            setViewMode(AppPreferences.projectView);
                        } else {
                            prview.getProject().edit("#0");
                            
                    }
                }
	}

	/**
	 * Sort the filtered Translation Units by length of source text.
	 * 
	 * @param longToShort
	 *            Sort Translation Units starting from longest source text to
	 *            shortest if true, or the reverse.
	 */
	void sortByLength(final boolean longToShort) {
		// Sorting needs an active filter. An empty one is seeded exactly as in sort.
		if (tunitsFilter != null) {
			if (tunitsFilter.isEmpty()) {
				fillSortedArray();
                    }
			if (longToShort == false) {
				Collections.sort(tunitsFilter, new Comparator<XLIFFUnit>() {
					public int compare(XLIFFUnit tu1, XLIFFUnit tu2) {
						String s1 = tu1.getSourceText();
						String s2 = tu2.getSourceText();
						// Subtracting lengths cannot overflow, because both are non-negative
						// string lengths. Sources of 12 and 40 characters give -28, so the
						// 12-character unit comes first. Units of equal length keep their previous
						// order, since Collections.sort is stable.
						int len1 = s1.length();
						int len2 = s2.length();
						return len1 - len2; // shortest first
					}
				});
			} else {
				Collections.sort(tunitsFilter, new Comparator<XLIFFUnit>() {
					public int compare(XLIFFUnit tu1, XLIFFUnit tu2) {
						String s1 = tu1.getSourceText();
						String s2 = tu2.getSourceText();
						int len1 = s1.length();
						int len2 = s2.length();
						return len2 - len1; // longest first
					}
				});
			}
                // Same fallback as in sort: the last page of the normal view, or the first sorted
                // unit opened for editing.
                if (tunitsFilter.isEmpty()) {
                    setViewMode(AppPreferences.projectView);
                } else {
                    prview.getProject().edit("#0");
                     
                }

		}
	}

	/**
	 * Show Translation Units starting at a given integer value and displaying
	 * until a given integer value is reached.
	 * 
	 * @param firstNum
	 *            Starting Translation Unit to display (1-n)
	 * @param lastNum
	 *            Ending Translation Unit to display (1-n)
	 */
	public void viewRange(int firstNum, int lastNum) {
		// The nested list is emptied first, so only the filter state at this call can seed it.
		if (!tunitsNestedFilter.isEmpty()) {
			tunitsNestedFilter.clear();
                    }
		// In multi-filter mode the current filter result is saved as the source of the range
		// before the filter is cleared. Without a filter the range has nowhere to go, and the
		// method ends by showing an empty page.
		if (tunitsFilter != null) {
			if (AppPreferences.searchMultiFilter == true) {
				tunitsNestedFilter.addAll(tunitsFilter);
                        }
        tunitsFilter.clear();
                    }
		// Turns the 1-based first number into a 0-based index. lastNum stays 1-based and works as
		// an exclusive 0-based end, so viewRange(3, 5) copies indices 2, 3 and 4, which are the
		// third to fifth units.
		firstNum = --firstNum;
		// A first number beyond the last one leaves the filter cleared and the view unchanged.
		if (firstNum > lastNum) {
			return;
		}
		List tunits;
		// Precedence: the saved previous filter in multi-filter mode, then super-glued, then
		// glued, then the current file. With no current file the method stops and the filter stays
		// empty.
		if (AppPreferences.searchMultiFilter == true
				&& !tunitsNestedFilter.isEmpty()) {
			tunits = tunitsNestedFilter;
		} else if (tunitsSGlued != null) {
			tunits = tunitsSGlued;
		} else if (tunitsGlued != null) {
			tunits = tunitsGlued;
		} else {
			XliffFile xf = xliff.getCurrentFile();
			if (xf == null) {
				return;
			}
			tunits = xf.getBody().getTransUnits();
		}

		// Copying stops at the end of the list when lastNum lies beyond it.
		while (firstNum < tunits.size()) {
			Object o = tunits.get(firstNum);
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tunitsFilter != null) tunitsFilter.add(tu);
			}
                    firstNum++;
			if (firstNum == lastNum) {
				break;
		}
	}
                // A range with results opens its first unit for editing; an empty range shows the
                // last page of the normal view.
                if (tunitsFilter != null) {
                    if (tunitsFilter.isEmpty()) {
                        setViewMode(AppPreferences.projectView);
                    } else {
                        prview.getProject().edit("#0");
                        
                    }
                    
                }

		else {
			showContent("", true);
                }
	}

	/**
	 * Show the Translation Units found by a search. A non-null replacement
	 * marks the open projects as unsaved.
	 * 
	 * @param find
	 *            Text to search for.
	 * @param replace
	 *            Replacement text, or null.
	 * @param mode
	 *            Search mode.
	 */

	public void search(String find, String replace, int mode) {
		// A search replaces any QA result, so QA rendering is turned off before the list is
		// rebuilt.
		qafilter = false;
		String content = fetchSearchGridContent(find, replace, mode);
		// With a filter, the HTML built by the search is not shown. Instead the first result is
		// opened for editing, or the last page of the normal view appears when nothing matched.
		// Without a filter the search grid itself is shown from its top.
		if (tunitsFilter != null) {
			if (tunitsFilter.isEmpty()) {
				setViewMode(AppPreferences.projectView);
			} else {
				prview.getProject().edit("#0");
                    }
                }
		else {
			showContent(content, true);
                }
		// In the super-glued workflow, a replacement marks every loaded project unsaved.
		// fetchSearchGridContent has already marked this project when it replaced text.
		if (replace != null) {
			List files = prview.getProject().getProjects();
                    if (files != null) {
                        if (tunitsSGlued != null) {
				Iterator it = files.iterator();
				while (it.hasNext()) {
					XLIFF t = (XLIFF) it.next();
					t.saved = false;
                }
                        }
                    }

		}

		// Regular-expression extraction applies only to search type 0. The sorted matches
		// collected during the search are shown under a localized title.
		if (AppPreferences.searchExtractRegExp
				&& AppPreferences.searchType == 0) {
			String title = ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("REG. EXP. RESULTS");
			topui.getResourceView().showExtractedSearchResults(extractedResults,
					title);
		}
		// The next incremental append starts from an empty table.
		resetView = true;
	}
  
//-------------------------------------------------------------------------------------

    /** Fetch the html content for the grid based on the filter type used. */
    private String fetchSearchGridContent(String s, String repl, int mode) {
	
	// The query and mode are kept so that a later page can highlight the marked unit with the same
	// search.
	query = s;
	queryType = mode;
	
	// The nested list is refilled from scratch on every search.
	if(tunitsNestedFilter.isEmpty() == false) tunitsNestedFilter.clear();
	
	if(tunitsFilter != null) {
		
		// Text searches in source (4) or target (5) turn multi-filter mode on, so the units found
		// by the previous filter become the base of this search. The previous list is copied
		// before the filter is emptied for the new results.
		if(mode == 4 || mode == 5) AppPreferences.searchMultiFilter = true;
		
		if(AppPreferences.searchMultiFilter) tunitsNestedFilter.addAll(tunitsFilter);
		
		tunitsFilter.clear();
	}
	
	// Filter on the units stored in project memory under the key s.
	
	if(mode == 37) {
	    boolean multi = false;
	    // Are we working with 2 or more projects loaded?
	    List list = prview.getProject().getProjects();
	    if(list != null && list.size() > 1) multi = true;
	    else {
		// There is a single Project loaded. Are there more than 1 file in it?
		    int nf = xliff.getFiles().size();
		if(nf > 1) multi = true;
	    }
	    HashMap map = Project.getProjectMemory();
	    Object o = map.get(s);
	    if(o != null) {
		// A stack is copied and sorted by unit id, so results appear in document order rather than
		// stack order.
		if(o instanceof Stack) {
		    Stack deck = (Stack) o;
		    // Sort in document order.
		    List<XLIFFUnit> sortedList = new ArrayList<XLIFFUnit>(deck.size());
		    for(Iterator<XLIFFUnit> itt = deck.iterator(); itt.hasNext();) {
			XLIFFUnit tuu = itt.next();
			sortedList.add(tuu);
		    }
		    Collections.sort(sortedList, new Comparator<XLIFFUnit>() {
			public int compare(XLIFFUnit tu1, XLIFFUnit tu2) {
		                     Integer i1 = tu1.getUnitID();
			             Integer i2 = tu2.getUnitID();
			             // compareTo orders the ids directly: ids 7 and 12 give a negative result,
			             // so 7 comes first.
			             return i1.compareTo(i2);
			}
		    });
		    for(Iterator<XLIFFUnit> itt1 = sortedList.iterator(); itt1.hasNext();) {
		        XLIFFUnit tuu = itt1.next();
		        if(tunitsFilter != null) {
			    boolean add = true;
			    if(multi == true && tunitsGlued == null && tunitsSGlued == null) {
			        int fileID = tuu.getFileID();
			        if(xliff.isCurrentFile(fileID) == false) add = false;
			    }
			    if(add) tunitsFilter.add(tuu);
		        }
		    } // end while
		}
		else {
		    // Any value that is not a stack is cast to a single unit.
		    XLIFFUnit tu = (XLIFFUnit) o;
		    if(tunitsFilter != null) {
			boolean add = true;
		        if(multi == true && tunitsGlued == null && tunitsSGlued == null) {
		            int fileID = tu.getFileID();
		            if(xliff.isCurrentFile(fileID) == false) add = false;
		        }
		        if(add) tunitsFilter.add(tu);
		    }
		}
	    }
	    // Filter modes return empty HTML, because the caller shows the filter list instead.
	    return "";
	}
	
	// Filter on all units stored in project memory.
	
	if(mode == 14 || mode == 30) {
	    boolean multi = false;
	    // Are we working with 2 or more projects loaded?
	    List list = prview.getProject().getProjects();
	    if(list != null && list.size() > 1) multi = true;
	    else {
		// There is a single Project loaded. Are there more than 1 file in it?
		    int nf = xliff.getFiles().size();
		if(nf > 1) multi = true;
	    }
	    boolean firstOnly = false;
	    // Take only the first unit of each stored stack.
	    if(mode == 30) firstOnly = true;
	    HashMap map = Project.getProjectMemory();
	    Collection values = map.values();
	    Object object;
	    for(Iterator it = values.iterator(); it.hasNext();) {
		object = it.next();
		if(object instanceof Stack) {
		    Stack deck = (Stack) object;
		    // Sort in document order.
		    List<XLIFFUnit> sortedList = new ArrayList<XLIFFUnit>(deck.size());
		    for(Iterator<XLIFFUnit> itt = deck.iterator(); itt.hasNext();) {
			XLIFFUnit tuu = itt.next();
			sortedList.add(tuu);
		    }
		    Collections.sort(sortedList, new Comparator<XLIFFUnit>() {
			public int compare(XLIFFUnit tu1, XLIFFUnit tu2) {
		                     Integer i1 = tu1.getUnitID();
			             Integer i2 = tu2.getUnitID();
			             return i1.compareTo(i2);
			}
		    });
		    for(Iterator<XLIFFUnit> itt1 = sortedList.iterator(); itt1.hasNext();) {
		        XLIFFUnit tuu = itt1.next();
		        if(tunitsFilter != null) {
			    boolean add = true;
			    if(multi == true && tunitsGlued == null && tunitsSGlued == null) {
			        int fileID = tuu.getFileID();
			        if(xliff.isCurrentFile(fileID) == false) add = false;
			    }
			    if(add) tunitsFilter.add(tuu);
			    // The break follows the first unit whether or not the file check kept it. In mode
			    // 30, a stack whose lowest-id unit lies in another file therefore adds nothing.
			    if(firstOnly) break;
		        }
		    } // end while
		}
	   }
	   return "";
	}
	

	// Every remaining mode compiles the query as a regular expression, even pure filters that
	// never use it. An invalid expression therefore throws PatternSyntaxException for those modes
	// too.
	Pattern p;
	
	if(AppPreferences.searchCase) { // Yes match case
	    p = Pattern.compile(s);
	}
	else { // No match case
	    // UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
	    p = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}
      // In replace-and-edit mode nothing is replaced during the search. The pattern and
      // replacement are stored for replaceBeforeEdit, and repl is cleared so the loop only
      // highlights. query takes the replacement text for later highlighting, and the source side
      // is chosen only for mode 4.
      if(AppPreferences.replaceAndEdit) {
	  searchPattern = p;
	  replaceString = repl;
	  query = repl;
	  repl = null;
	  if(mode == 4) replaceInSource = true;
	  else replaceInSource = false; 
      }      

      // The search grid holds a header row with a filter link and a go-to-current link, then one
      // row per matching unit, followed by that unit's context and note rows.
      StringBuilder html = new StringBuilder();
      html.append(HTMLFormat.startHTML);
      html.append(HTMLFormat.projectStyles);
      html.append(HTMLFormat.startBody);
      boolean glued = false;
      boolean nested = false;

      List tunits = null;
  
      // Same precedence as getViewUnits, except that in multi-filter mode the saved previous
      // filter result comes first.
      if(AppPreferences.searchMultiFilter && tunitsNestedFilter.isEmpty() == false) {
	  tunits = tunitsNestedFilter;
	  nested = true;
      }
      else if(tunitsSGlued != null) {
	  tunits = tunitsSGlued;
	  glued = true;
      }
      else if(tunitsGlued != null) {
	  tunits = tunitsGlued;
	  glued = true;
      }
      else {
	  XliffFile file = xliff.getCurrentFile();
	  if(file != null) {
	    FileBody body = file.getBody();
	    tunits = body.getTransUnits();
	}
      }
      
      if(tunits != null) {
	  // i is the index written into row ids and links. It advances for locked units skipped under
	  // skipLocked and at the end of each search iteration. The filter branches continue without
	  // advancing it, because they write no rows.
	  int i = 0;
	  XMLElement tus = null;
	  XMLElement tut = null;
	  String content = null;
	  int j = 0;
	  boolean found = false;
	  // A fresh sorted set is created for each search, so extracted matches never mix between
	  // searches.
	  if(AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) extractedResults = new TreeSet<String>();
	  boolean header = false;
	  // Label used by the alternative-translation and note filters to move on to the next unit
	  // after the first match.
	  nextUnit:
	  for(Iterator it = tunits.iterator(); it.hasNext(); ) {
	    XLIFFUnit tu = (XLIFFUnit) it.next();
	    // Untranslatable units are excluded from every mode.
	    if(tu.translate == false) continue;
	    // Modes 38 and 25 run before the skipLocked check, so they also consider locked units.
	    if(mode == 38) { // Filter Tracked segments
		XMLElement e = tu.getTarget();
		if(tu.isTracked(e)) if(tunitsFilter != null) tunitsFilter.add(tu);
		continue;
	    }
	    if(mode == 25) { // Filter unlocked segments
		if(tu.locked == false) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    // From here on, locked units are skipped when the preference asks for it.
	    if(tu.locked && AppPreferences.skipLocked) {
	    	i++;
	    	continue;
	    }
	    if(mode == 23) { // Filter color tags
	    	String sxml = tu.getCurrentSourceXMLText();
	    	// A plain substring test on the source XML text, not the regular expression.
	    	int ii = sxml.indexOf("style=color");
	    	if(ii == -1) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 24) { // Filter background tags
	    	String sxml = tu.getCurrentSourceXMLText();
	    	int ii = sxml.indexOf("style=background");
	    	if(ii == -1) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 22) { // Filter AltTrans contents
	    	List ats = tu.getAltTrans();
	    	// Each alternative with a non-empty target is searched. The first match adds the unit
	    	// once and jumps to the next unit.
	    	if(ats != null && ats.size() > 0) {
	    	    for(Iterator ai = ats.iterator(); ai.hasNext();) {
	    	        AltTrans alt = (AltTrans) ai.next();
	    		if(alt != null) {
	    	            XMLElement atut = alt.getTarget();
	    	            if(atut != null) {
	    			String con = alt.getTargetText();
	    	    		if(con.length() > 0) {
	    			    Matcher ma = p.matcher(con);
	    			    while(ma.find()) {       		      
	    	    			    if(tunitsFilter != null) {
	    	    				tunitsFilter.add(tu);
	    	    				continue nextUnit;
	    	    			    }
	    			    }
	    			}
	    		    }
	    		}
	    	    }
	    	}
	    	continue;
	    }
        if(mode == 8) { // Filter Notes contents
	    	List notes = tu.getNotes();
	    	if(notes != null && notes.size() > 0) {
	    	    for(Iterator ai = notes.iterator(); ai.hasNext();) {
	    	        DefaultXMLElement c = (DefaultXMLElement) ai.next();
	    		Object o = c.getContent(0);
	    		if(o != null) {
	    		    String con = o.toString();
	    	    	    if(con.length() > 0) {
	    	    		// The marker note "propagated" is never searched.
	    	    		if(con.equals("propagated")) continue;
	    			Matcher ma = p.matcher(con);
	    			while(ma.find()) {       		      
	    	    		    if(tunitsFilter != null) {
	    	    			tunitsFilter.add(tu);
	    	    			continue nextUnit;
	    	    		    }
	    			}
	    		    }
	    		}
	    	    }
	    	}
	    	continue;
	    }
	    // Modes 9 and 10 never add units without a target element; state 1 decides which of the
	    // two takes a unit.
	    if(mode == 9) { // Filter translated segments
	    	tut = tu.getTarget();
				if(tut != null) {
					int i1 = tu.getState();
	    	    if(i1 == 1) { // translated
				    if(tunitsFilter != null) tunitsFilter.add(tu);
	    	    }
	    	}
	    	continue;
	    } // end Filter translated
	    if(mode == 10) { // Filter UNtranslated segments
	    	tut = tu.getTarget();
				if(tut != null) {	
					int i1 = tu.getState();
	    	    if(i1 != 1) {
    				if(tunitsFilter != null) tunitsFilter.add(tu);
	    	    }
	    	}
	    	continue;
	    } // end Filter UNtranslated
	    if(mode == 11) { // Filter bookmarked segments
	    	if(tu.bookmark) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 31) { // Filter UNbookmarked segments
	    	// Mode 31 is the exact complement of mode 11 among translatable units that are not
	    	// skipped.
	    	if(tu.bookmark == false) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    // A null or whitespace-only target counts as empty; mode 13 is its exact complement.
	    if(mode == 12) { // Filter empty segments
	    	String targetContent = tu.getTargetText();
				if(targetContent != null && targetContent.trim().length() != 0) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 13) { // Filter non empty segments
	    	String targetContent = tu.getTargetText();
				if(targetContent == null || targetContent.trim().length() <= 0) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    // Added when the match type is 2, or when a percent label exists and the match is below
	    // 100.
	    if(mode == 36) { // Filter non perfect matches
	    	int m = tu.getMatch();
			int t = tu.getMatchType();
			if((t == 2) || (tu.percent != null && m < 100)) {
				if(tunitsFilter != null) tunitsFilter.add(tu);
			}
	    	continue;
	    }
	    if(mode == 15) { // Filter matches above 99% of match type 1
	    	int m = tu.getMatch();
			int t = tu.getMatchType();
				if(m > 99 && t == 1) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    // For a match of 101: mode 16 adds it (above 100), 17 does not (not above 101), 18 adds it
	    // (below 102) and 19 does not (not below 101).
	    if(mode == 16) { // Filter 101% matches
	    	int m = tu.getMatch();
				if(m > 100) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 17) { // Filter 102% matches
	    	int m = tu.getMatch();
				if(m > 101) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 18) { // Filter matches below 102%
	    	int m = tu.getMatch();
				if(m < 102) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 19) { // Filter matches below 101%
	    	int m = tu.getMatch();
			if(m < 101) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 20) { // Filter fuzzy & non matches
	    	int m = tu.getMatch();
	    	int t = tu.getMatchType();	
				if(m > 99 && t != 1) m = 99; // Treat >99% matches of another match type as fuzzy
				// A 100 match of type 4 is clamped to 99 and added, while a 100 match of type 1 is
				// not added.
				if(m < 100) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 26) { // Filter placeables only
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
	    	    // Placeables that start with '|' are regular expressions written after the bar,
	    	    // taken from the placeable cache or compiled here; the others are literal strings.
	    	    // Mode 26 needs the whole source to equal or fully match one of them.
	    	    Set set = Placeables.getPlaceablesSet();
	    	    for(Iterator<String> it2 = set.iterator(); it2.hasNext();) {
	    	    	String place = it2.next().toString();
	    	    	if(place.charAt(0) != '|') {
	    	    	    // A source that satisfies several placeables is added once, at the first.
	    	    	    if(sourceContent.equals(place)) { if(tunitsFilter != null) tunitsFilter.add(tu); break; }
	    	    	}
	    	    	else {
	    	    	    String place2 = place.substring(1);
	    	    	    Pattern p2 = Placeables.getPlaceablePattern(place);
	    	    	    if(p2 == null) p2 = Pattern.compile(place2);
	    	    	    Matcher m = p2.matcher(sourceContent);
	    	    	    if(m.matches()) { if(tunitsFilter != null) tunitsFilter.add(tu); break; }
	    	    	}
					}
	    	}
	    	continue;
	    }
	    if(mode == 27) { // Filter segments with placeables
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
	    	    Set set = Placeables.getPlaceablesSet();
	    	    for(Iterator<String> it2 = set.iterator(); it2.hasNext();) {
	    	    	String place = it2.next().toString();
	    	    	if(place.charAt(0) != '|') {
	    	    	    // Mode 27 only needs a placeable to occur: indexOf for literals, and find
	    	    	    // rather than matches for expressions. One hit adds the unit and stops the
	    	    	    // scan.
	    	    	    if(sourceContent.indexOf(place) != -1) { if(tunitsFilter != null) tunitsFilter.add(tu); break; }
	    	    	}
	    	    	else {
	    	    	    String place2 = place.substring(1);
	    	    	    Pattern p2 = Placeables.getPlaceablePattern(place);
	    	    	    if(p2 == null) p2 = Pattern.compile(place2);
	    	    	    Matcher m = p2.matcher(sourceContent);
	    	    	    if(m.find()) { if(tunitsFilter != null) tunitsFilter.add(tu); break; }
			    }
	    	    }
	    	}
	    	continue;
	    }
	    if(mode == 28) { // Filter DIT verified segments
	    	if(tu.getState() == 2) if(tunitsFilter != null) tunitsFilter.add(tu); // verified
	    	continue;
	    }
	    if(mode == 32) { // Filter DIT finalized segments
	    	if(tu.getState() == 3) if(tunitsFilter != null) tunitsFilter.add(tu); // finalized
	    	continue;
	    }
	    if(mode == 29) { // Filter DIT Non Verified Segments
	    	if(tu.getState() != 2) if(tunitsFilter != null) tunitsFilter.add(tu); // non-verified 
	    	continue;
	    }
	    if(mode == 33) { // Filter edited segments
	    	if(tu.edited) if(tunitsFilter != null) tunitsFilter.add(tu); // edited
	    	continue;
	    }
	    if(mode == 34) { // Filter locked segments
	    	if(tu.getMatchType() == 5) if(tunitsFilter != null) tunitsFilter.add(tu); // Locked Segments
	    	continue;
	    }
	    if(mode == 35) { // Filter exact matches
	       int t = tu.getMatchType();	
	       	if(t == 3) if(tunitsFilter != null) tunitsFilter.add(tu); // Exact match
	       	continue;
	    }
	    if(mode == 43) { // Filter in progress segments
	       int t = tu.getMatchType();	
	       	if(t == 4) if(tunitsFilter != null) tunitsFilter.add(tu); // In progress
	       	continue;
	    }
		if(mode == 44) { // Filter segments of match type 0
	        int t = tu.getMatchType();
				if(t == 0) if(tunitsFilter != null) tunitsFilter.add(tu);
				continue;
		}
	    if(mode == 39) { // Filter CJK segments
	    	String sourceContent = tu.getSourceText();
				if(sourceContent != null && sourceContent.trim().length() > 0) {
	    	    // Each UTF-16 char of the source is tested, and a single ideographic character
	    	    // anywhere is enough.
	    	    char[] chars = sourceContent.toCharArray();
	    	    for(int k = 0; k < chars.length; k++) {
	    		char aChar = chars[k];
	    		boolean b = Character.isIdeographic(aChar);
	    		if(b) {
	    			if(tunitsFilter != null) tunitsFilter.add(tu); // CJK
	    			break;
		           	}
			}
	    	}
	    	continue;
	    }
	    if(mode == 40) { // Filter latin segments
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
				// find looks for any run of the script, so a single Latin letter among other
				// scripts is enough.
				Matcher m = latinPattern.matcher(sourceContent);
	   			if(m.find()) {
	   				if(tunitsFilter != null) tunitsFilter.add(tu); // Latin
	   			}
	    	}
	    	continue;
	    }
	    if(mode == 41) { // Filter cyrillic segments
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
				Matcher m = cyrillicPattern.matcher(sourceContent);
	   			if(m.find()) {
	   				if(tunitsFilter != null) tunitsFilter.add(tu); // Cyrillic
	   			}
	    	}
	    	continue;
	    }
	    if(mode == 42) { // Filter Greek segments
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
				Matcher m = greekPattern.matcher(sourceContent);
	   			if(m.find()) {
	   				if(tunitsFilter != null) tunitsFilter.add(tu); // Greek
	   			}
	    	}
	    	continue;
	    }
	  // The header row is added only when a text search reaches this point, so filter-only runs
	  // never open the grid.
	  if(header == false) {
			header = true;
			html.append(HTMLFormat.startGrid);
			html.append(HTMLFormat.sRow);
			html.append("<TD COLSPAN=3 ALIGN=RIGHT VALIGN=TOP>");
			html.append("<p>");
			// The filter link carries the mode in its name, and the #-4 link returns to the
			// current segment.
			html.append("<A HREF=filter_mode_").append(mode).append("><b><u>").append("FILTER").append("</b></u></A>&nbsp;&nbsp;&nbsp;");
			html.append("<A HREF=#").append("-4").append("><b><u>").append("GO TO CURRENT SEGMENT").append("</b></u></A>");
			html.append("</p>");
			html.append("</TD>");
			html.append(HTMLFormat.eRow);
	    }	
	    StringBuffer sbHTML = new StringBuffer();
	    // Only modes 4 and 5 assign content. For any other mode it stays null and no row is
	    // written.
	    if(mode == 4) { // Search in Source
	    	content = tu.getSourceText();
	    }
	    else if(mode == 5) { // Search in Target
	    	content = tu.getTargetText();
	    }
	    
	    if(content != null) {
	    	Matcher ma = p.matcher(content);
	    	boolean tuAdded = false;
	    	// Every match is wrapped in the highlight span, but the unit enters the filter only on
	    	// its first match.
	    	while(ma.find()) {
	    	    if(tunitsFilter != null && tuAdded == false) 
	    	    {
		    	tunitsFilter.add(tu);
		    	tuAdded = true;
	    	    }
	    	    found = true;
	    	    // Is this a replace operation?
	    	    if(repl != null && tu.locked == false) {
	    		if(AppPreferences.preserveCaseWithReplacement) {
					String key = ma.group(); // The pattern to be matched
					String f = XMLHelper.adaptCase( key, repl );
					if(f.equals(repl) == false) { // Case adaptation needed.
					String h = HTMLFormat.matchColorHTML + f + "</span>";
					ma.appendReplacement(sbHTML, h);
				    	continue;
				    }
					String h = HTMLFormat.matchColorHTML + repl + "</span>";
					ma.appendReplacement(sbHTML, h);
				    	continue;	
				    }
			    String h = HTMLFormat.matchColorHTML + repl + "</span>";
			    ma.appendReplacement(sbHTML, h);
			    continue;
			}
	    	    String m = ma.group();
		    // appendReplacement treats '$' and '\' specially, so the match is quoted. The
		    // replacement branches above do not escape repl.
	    	    String h = HTMLFormat.matchColorHTML + m + "</span>";
	    	    ma.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
		    if(AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0)
			    extractedResults.add(m);
		    // End of while
	        }
	    	// The HTML above only displays the change. The unit itself is changed here by
	    	// replacing text in its source or target XML element, after the project has been
	    	// marked unsaved.
	    	if(repl != null && tu.locked == false) { // Is this a replace operation?
				xliff.saved = false;
				if(mode == 4) { // Search in Source
					tus = tu.getSource();
					if(tus != null) {
						boolean replaced = XMLHelper.replaceInXML(tus, p, repl);
						// External tool XLIFF: keep the parent target segment in sync.
						if(xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
		    	    }
	        	}
	        	else if(mode == 5) { // Search in Target
		    	    tut = tu.getTarget();
		    	    if (tut != null) {
						boolean replaced = XMLHelper.replaceInXML(tut, p, repl);
						// External tool XLIFF: keep the parent target segment in sync.
						if(xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
					}
	    	    }
	    	}
	        // A row is written only when at least one match was found. appendTail adds the text
	        // after the last match, entities between span tags are resolved and newlines become
	        // line breaks.
	        if(sbHTML.length() > 0) {
	    	    ma.appendTail(sbHTML);
		    String result = XMLHelper.resolveXMLEntitiesBetweenSpanTags(sbHTML.toString());
	            result = result.replace("\n", "<br>");
		    // Start product entry
		    int k = i + 1;
		    if(mode == 4) { // Search in Source
				// Source search puts the highlighted source in the first column, the plain target
				// XML in the second, then the numbered link. The zero-width space after the number
				// is what goToContent searches for.
				html.append(HTMLFormat.sRow);		
				html.append(HTMLFormat.TUContentRightColumn);
				html.append("<p id=").append(i).append(">");
				html.append(result);
				html.append("</p>");
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.TUContentRightColumn);
				html.append("<p id=").append(i).append(">");
				String target = tu.getTargetXMLText();
				html.append(target);
				html.append("</p>");
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.TUStatusColumn);
				html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");  // Add a link to TU #
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);
	    	    }
	    	    else if(mode == 5) { // Search in Target
			// Target search mirrors this: plain source XML first, highlighted target second.
			html.append(HTMLFormat.sRow);		
			html.append(HTMLFormat.TUContentRightColumn);
			html.append("<p id=").append(i).append(">");
			String source = tu.getSourceXMLText();
			html.append(source);
			html.append("</p>");
			html.append(HTMLFormat.eCol);	
			html.append(HTMLFormat.TUContentRightColumn);
			html.append("<p id=").append(i).append(">");
			html.append(result);
			html.append("</p>");
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.TUStatusColumn);
			html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");  // Add a link to TU #
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.eRow);
		}
			j++;
			// Context and notes get rows of their own, flagged C and N in the status column, and
			// note addresses are turned into links.
			String ctx = tu.getContext();
			if(ctx != null) {
			html.append(HTMLFormat.sRow);
			html.append(HTMLFormat.TUNotesColumn);
			html.append("<p>");
			html.append(ctx);	
			html.append("</p>");
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.TUStatusColumn);
			// Write down a "C" for Context
			html.append("<p style=\"color:red;font:bold;font-size:9px\">");
			html.append("C");
			html.append("</p>");
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.eRow);
			}
			List notes = tu.getNotes();
			if(notes != null && notes.size() > 0) {
			for(Iterator ai = notes.iterator(); ai.hasNext();) {
			        DefaultXMLElement c = (DefaultXMLElement) ai.next();
				Object o = c.getContent(0);
				if(o != null) {
				    String con = o.toString();
				    if(con.length() > 0) {
					html.append(HTMLFormat.sRow);
					html.append(HTMLFormat.TUNotesColumn);
					html.append("<p>");
					html.append("<i>");
					con = findURLLink(con);
					con = con.replace("\n", "<br>");
					html.append(con);
					html.append("</i>");
					html.append("</p>");
					html.append(HTMLFormat.eCol);
					html.append(HTMLFormat.TUStatusColumn);
					// Write down a "N" for Note
					html.append("<p style=\"color:red;font:bold;font-size:9px\">");
					html.append("N");
					html.append("</p>");
					html.append(HTMLFormat.eCol);
					html.append(HTMLFormat.eRow);
				    }
				 }
			}
		    } // end if notes != null
		} // end if sbHTML.length > 0
	    } // end if content != null
	    i++;
	    continue; // Continue to next TU.
	  } // end for
	  html.append(HTMLFormat.endTable);
	  // It's a replace in target so update editor.
	  if(mode == 5 && repl != null) {
		topui.getTargetView().replaceText(p, repl);
	  }
      } // end if tunits != null
      html.append(HTMLFormat.endHTML);	
      return html.toString();

    } // END FETCH SEARCH GRID CONTENTS


  
	/**
	 * Fetch all source or target segments in list as text
	 */
	public String fetchTextSegments() {
		// Plain-text export. A filter list or the super-glued list goes to
		// fetchTextCurrentSegments. Otherwise every file of this project is written, one target
		// per line, with files separated by blank lines. Untranslatable units and units without a
		// non-empty target are left out.
		if (tunitsFilter != null)
			return fetchTextCurrentSegments(tunitsFilter);
		if (tunitsSGlued != null) 
			return fetchTextCurrentSegments(tunitsSGlued);
		StringBuilder sb = new StringBuilder();
		List files = xliff.getFiles();
		for (int ii = 0; ii < files.size(); ii++) {
			if (ii > 0)
				sb.append("\n\n\n");
			XliffFile xfile = (XliffFile) files.get(ii);
			FileBody body = xfile.getBody();
			List tunits = body.getTransUnits();
			Iterator i = tunits.listIterator();
			while (i.hasNext()) {
				XLIFFUnit tu = (XLIFFUnit) i.next();
				if (!tu.translate)	// no translate
					continue;
				XMLElement tut = tu.getTarget();
				if (tut != null) {
					String tt = tu.getTargetText();
					if (tt.length() > 0) {
						sb.append(tt);
						sb.append("\n");
					}
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Writes the targets of the current file from index from to the end, one per line.
	 * Untranslatable units are not skipped here. A start beyond the end gives an empty string, and
	 * no current file gives null.
	 */
	public String fetchTextSegments(int from) {
		StringBuilder sb = new StringBuilder();
		XliffFile xfile = xliff.getCurrentFile();
		if (xfile == null) return null;
		FileBody body = xfile.getBody();
		List tunits = body.getTransUnits();
		for (; from < tunits.size(); from++) {
			Object o = tunits.get(from);
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit) o;
				XMLElement tut = tu.getTarget();
				if (tut != null) {
					String tt = tu.getTargetText();
					if (tt.length() > 0) {
						sb.append(tt);
						sb.append("\n");
					}
				}
			}
		}
		return sb.toString();
	}
	/**
	 * The source view (2) writes sources and any other view writes targets. Unlike the file
	 * export, empty texts still produce an empty line, so line n belongs to the n-th translatable
	 * unit that has the element.
	 */
	private String fetchTextCurrentSegments(List tunits) {
		StringBuilder sb = new StringBuilder();
		Iterator i = tunits.listIterator();
		while (i.hasNext()) {
			XLIFFUnit tu = (XLIFFUnit) i.next();
			if (!tu.translate)      // no translate
              continue;
			if (AppPreferences.projectView == 2) {
				XMLElement tus = tu.getSource();
				if (tus != null) {
					String ss = tu.getSourceText();
					sb.append(ss);
					sb.append("\n");
				}
			} else {
				XMLElement tut = tu.getTarget();
				if (tut != null) {
					String tt = tu.getTargetText();
					sb.append(tt);
					sb.append("\n");
				}
			}
          }
		return sb.toString();
	}
  
	/**
	 * Fetch all source or target segments in list as HTML text
	 */
	public String fetchHTMLContent() {
		// HTML export. A QA filter renders all QA rows through fetchQAGridContent(2); a filter or
		// super-glued list goes through fetchHTMLCurrentContent. Otherwise every file of this
		// project is written with a title row per file.
		if (qafilter)
			return fetchQAGridContent(2);
		if (tunitsFilter != null)
			return fetchHTMLCurrentContent(tunitsFilter);
		if (tunitsSGlued != null) 
			return fetchHTMLCurrentContent(tunitsSGlued);
		
		String starthtml  =  "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-family:verdana;font-size:14px;\">";
		String endhtml = "</body></html>";
		String endTable = "</TABLE>";
		String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";
		String sRow  = "<TR>";
		String noNotesCol = "<TD BORDER=0 VALIGN=TOP ALIGN=LEFT>";
		String notesColumn  = "<TD WIDTH=50% BORDER=0 COLOR=BLACK VALIGN=TOP ALIGN=LEFT>";
		String sIDCol = "<TD WIDTH=2% style=\"font-family:verdana;font-size:12px;\" BGCOLOR=#E5D9B7 BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
		// The source gets its own column only outside the target-only view (0); the content column
		// is then 40% wide instead of 80%.
		String sCol;
		if (AppPreferences.projectView != 0)
			sCol = "<TD WIDTH=40% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		else
			sCol = "<TD WIDTH=80% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		String eCol = "</TD>";

		StringBuilder html = new StringBuilder();
		html.append(starthtml);
		html.append(startTable);
		List files = xliff.getFiles();
		int id = 1;

		for (int ii = 0; ii < files.size(); ii++) {
			XliffFile xfile = (XliffFile) files.get(ii);
			String name = xfile.getAttribute("original");
			if (name != null) {
				// The file title is the last path component of the file's "original" attribute,
				// trying the platform separator, then a slash, then a backslash: docs/en/help.xml
				// gives help.xml.
				int fs = name.lastIndexOf(AppPreferences.fs);
				if (fs == -1) {
					fs = name.lastIndexOf("/");
					if (fs == -1)
						fs = name.lastIndexOf("\\");
				}
				if (fs != -1)
					name = name.substring(fs + 1);
				html.append("\n");
				html.append("<tr><td colspan=\"4\" align=center bgcolor=#E5D9B7><b>");
				html.append(name);
				html.append("</b></td></tr>");
			}
			// A non-blank header note becomes a full-width row, with entities resolved and
			// newlines turned into breaks.
			String hnote = xfile.getHeaderNote();
			if (hnote != null && hnote.trim().length() > 0) {
				html.append("\n");
				html.append("<tr><td colspan=\"4\" align=left bgcolor=#E5D9B7>");
				hnote = XMLHelper.resolveXMLEntities(hnote);
				hnote = hnote.replace("\n", "<br>");
				html.append("<p><i>");
				html.append(hnote);
				html.append("</i></p>");
				html.append("</td></tr>");
			}
			FileBody body = xfile.getBody();
			List tunits = body.getTransUnits();
			Iterator it = tunits.iterator();
			while (it.hasNext()) {
				XLIFFUnit tu = (XLIFFUnit) it.next();
				if (!tu.translate)  // no translate
					continue;
				html.append("\n");
				html.append(sRow);
				html.append(sIDCol);
				// id numbers the translatable units continuously across all files, starting at 1.
				html.append(Integer.toString(id));
				html.append(eCol);
				
				if (AppPreferences.projectView != 0) {
					html.append(sCol);
					html.append("<p>");
					String source = tu.getCurrentSourceXMLText();
					html.append(source);
					html.append("</p>");
					html.append(eCol);
				}
				
				html.append(sCol);
				html.append("<p>");
				String target = tu.getCurrentTargetXMLText();
				html.append(target);
				html.append("</p>");
				html.append(eCol);
				// columnType records whether the extra last cell is open: 0 not yet, 1 opened for
				// alternative translations, 2 opened for context or notes. Context and notes reuse
				// a cell opened by alternatives. An empty cell is written when nothing opened one,
				// so every row has the same number of cells.
				int columnType = 0;
				//Alttrans
				List atrans = tu.getAltTrans();
				if (atrans != null && atrans.size() > 0) {
					columnType = 1;
					html.append(HTMLFormat.TURightAltTransColumn);
					Iterator ai = atrans.iterator();
					AltTrans alt;
					XMLElement atut;
					while (ai.hasNext()) {
						alt = (AltTrans) ai.next();
						if (alt != null) {
							atut = alt.getTarget();
							if (atut != null) {
								String con = alt.getTargetText();
								if (con.length() > 0) {
									html.append("<p>");
									html.append(con);
									html.append("</p>");
								}
							}
						}
					}
				}
				//context
				String ctx = tu.getContext();
				List notes = tu.getNotes();
				if (ctx != null) {
					if (columnType == 0)
						html.append(notesColumn);
					columnType = 2;
					html.append("<p>");
					html.append(ctx);
					html.append("</p>");
				}
				//notes
				if (notes != null && notes.size() > 0) {
					if (columnType == 0)
						html.append(notesColumn);
					columnType = 2;
					DefaultXMLElement c;
					Object o;
					Iterator ai = notes.iterator();
					while (ai.hasNext()) {
						c = (DefaultXMLElement) ai.next();
						o = c.getContent(0);
						if (o != null) {
							String con = o.toString();
							// The "propagated" marker note is not exported.
							if (con.length() > 0 && !con.equals("propagated")) {
								html.append("<p>");
								html.append("<i>");
								con = findURLLink(con);
								con = con.replace("\n", "<br>");
								html.append(con);
								html.append("</i>");
								html.append("</p>");
							}
						}
					}
				}
				if (columnType == 0) {
					html.append(noNotesCol);
					html.append("<p>");
					html.append("<br>");
					html.append("</p>");
				}
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);
				id++;
			}
		}
		html.append(endTable);
		html.append(endhtml);

		return html.toString();
	}
	
	/**
	 * Same layout as the per-file export, but over a given list and without file-title or
	 * header-note rows. The id counts only the translatable units of the list.
	 */
	private String fetchHTMLCurrentContent(List tunits) {
		String starthtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-family:verdana;font-size:14px;\">";
		String endhtml = "</body></html>";
		String endTable = "</TABLE>";
		String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";
		String sRow  = "<TR>";
		String noNotesCol = "<TD BORDER=0 VALIGN=TOP ALIGN=LEFT>";
		String notesColumn  = "<TD WIDTH=50% BORDER=0 COLOR=BLACK VALIGN=TOP ALIGN=LEFT>";
		String sIDCol = "<TD WIDTH=2% style=\"font-family:verdana;font-size:12px;\" BGCOLOR=#E5D9B7 BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
		String sCol;
		if (AppPreferences.projectView != 0)
			sCol = "<TD WIDTH=40% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		else
			sCol = "<TD WIDTH=80% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
		String eCol = "</TD>";

		StringBuilder html = new StringBuilder();
		html.append(starthtml);
		html.append(startTable);
		int id = 1;
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			XLIFFUnit tu = (XLIFFUnit) it.next();
			if (!tu.translate)  // no translate
				continue;
			html.append("\n");
			html.append(sRow);
			html.append(sIDCol);
			html.append(Integer.toString(id));
			html.append(eCol);
				
			if (AppPreferences.projectView != 0) {
				html.append(sCol);
				html.append("<p>");
				String source = tu.getCurrentSourceXMLText();
				html.append(source);
				html.append("</p>");
				html.append(eCol);
			}
				
			html.append(sCol);
			html.append("<p>");
			String target = tu.getCurrentTargetXMLText();
			html.append(target);
			html.append("</p>");
			html.append(eCol);
			int columnType = 0;
				//Alttrans
			List atrans = tu.getAltTrans();
			if (atrans != null && atrans.size() > 0) {
				columnType = 1;
				html.append(HTMLFormat.TURightAltTransColumn);
				Iterator ai = atrans.iterator();
				AltTrans alt;
				XMLElement atut;
				while (ai.hasNext()) {
					alt = (AltTrans) ai.next();
					if (alt != null) {
						atut = alt.getTarget();
						if (atut != null) {
							String con = alt.getTargetText();
							if (con.length() > 0) {
								html.append("<p>");
								html.append(con);
								html.append("</p>");
							}
						}
					}
				}
			}
			//context
			String ctx = tu.getContext();
			if (ctx != null) {
				if (columnType == 0)
					html.append(notesColumn);
				columnType = 2;
				html.append("<p>");
				html.append(ctx);
				html.append("</p>");
			}
			//notes
			List notes = tu.getNotes();
			if (notes != null && notes.size() > 0) {
				if (columnType == 0)
					html.append(notesColumn);
				columnType = 2;
				DefaultXMLElement c;
				Object o;
				Iterator ai = notes.iterator();
				while (ai.hasNext()) {
					c = (DefaultXMLElement) ai.next();
					o = c.getContent(0);
					if (o != null) {
						String con = o.toString();
						if (con.length() > 0 && !con.equals("propagated")) {
							html.append("<p>");
							html.append("<i>");
							con = findURLLink(con);
							con = con.replace("\n", "<br>");
							html.append(con);
							html.append("</i>");
							html.append("</p>");
						}
					}
				}
			}
			if (columnType == 0) {
				html.append(noNotesCol);
				html.append("<p>");
				html.append("<br>");
				html.append("</p>");
			}
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.eRow);
			id++;
		}
		html.append(endTable);
		html.append(endhtml);

		return html.toString();
	}
	/**
	 * Replace a segment content.
	 */
	public void replaceContent(int index) {
		// Replaces the first child of the pane element whose id is the index with a div holding an
		// orange link "-k", where k is the 1-based number, so index 0 shows -1-. The index refers
		// to the active list, chosen with the same precedence as getViewUnits.
		List tunits;
		if (tunitsFilter != null)
			tunits = tunitsFilter;
		else if (tunitsSGlued != null)
			tunits = tunitsSGlued;
		else if (tunitsGlued != null)
			tunits = tunitsGlued;
		else {
			XliffFile file = xliff.getCurrentFile();
			if (file == null) return;
			FileBody body = file.getBody();
			tunits = body.getTransUnits();
		}
		// Any exception, including the lack of an element for the id or a document that is not
		// HTML, is swallowed and ends the method quietly.
		try {
			JTextPane pane = prview.getProjectPane();
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			Element e = htmldoc.getElement(Integer.toString(index)).getElement(0);
			MutableAttributeSet att = (MutableAttributeSet) e.getAttributes();
			att.getAttributeNames();
			att.addAttribute("border", "1");
			XLIFFUnit tu = (XLIFFUnit) tunits.get(index);
			if (!tu.translate) return;
			String target = tu.getTargetXMLText();
			String source = tu.getSourceXMLText();
			// Nothing is replaced when both the source and the target XML texts are empty.
			if (source.length() == 0 && target.length() == 0) return;
			int k = index + 1;
			int marked = index;
			StringBuilder html = new StringBuilder();
			html.append("<div id=\"" + index + "\">");
			html.append("<A style=\"color:#FF6600\" HREF=#").append(index).append("><b>-").append(k).append("-</b></A>");
			html.append("</div>");
			htmldoc.setOuterHTML(e, html.toString());
		} catch (Exception e) {}
	}

    /**
     * Return fetched xliff content
     */
    public String fetchContent(boolean lang, int kk) {
        // Builds a single-column page of the active list: target text when lang is true, source
        // text otherwise. Each row is followed by a status cell with the 1-based number link, then
        // by rows for alternatives, context and notes. kk is the paging mode: 0 last page, 1 next,
        // -1 previous, -2 centred on the unit at fromIndex.
        StringBuilder  html = new StringBuilder();
        html.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
        html.append(HTMLFormat.projectStyles);
        html.append(HTMLFormat.startBody);
        XliffFile file = xliff.getCurrentFile();        // getting currently opened xliff file

        if (file != null) {
            FileBody body = file.getBody();
            int i = 0;
            int n = AppPreferences.pagesize;  // fetch number of TUs according to page size
            int marked = -1;

            List tunits;
            /* check is filter is created or glued exist or not
             if exists then we are interested in filtered content not whole */
            if (tunitsFilter != null)
                tunits = tunitsFilter;
            else if (tunitsSGlued != null) {
                tunits = tunitsSGlued;
            } else if (tunitsGlued != null)
                tunits = tunitsGlued;
            else
                tunits = body.getTransUnits();

            int filesize = tunits.size();               // get current size of tunits (preview or filter)
            // Records the length of the list just rendered for other callers.
            currentTUSize = filesize;
            if (kk == 0) {
                // fromIndex may go negative when the list is shorter than a page; the range check
                // below resets it. With 230 units and page size 50, the last page starts at 180.
                fromIndex = filesize - n;
            } else if (kk == 1) {
                // Moving past the end wraps around. From 200 with 230 units, 250 is reset to 0
                // below, so the page after the last is the first.
                fromIndex += n;
            } else if (kk == -1) {
                // From the first page, previous wraps to the last page. From less than a page in,
                // it clamps to 0.
                if (fromIndex == 0)             // 0 in java equals to 1 in table
                    fromIndex = filesize - n;
                else if (fromIndex < n)
                    fromIndex = 0;
                else
                    fromIndex -= n;
            } else if (kk == -2) {
                // The unit at fromIndex is marked, and the page starts half a page earlier when at
                // least a page precedes it. Page size 50 and index 120 give a start of 95, with
                // the marked unit in the 26th row. Nearer the top, the page starts at 0.
                marked = fromIndex;
                if(filesize >= n && fromIndex >= n){
                    fromIndex -= (n/2);
                }else{
                    fromIndex = 0;
                }
            }
            // This check also covers a list that fits in one page, which always starts at 0.
            if (fromIndex >= filesize || n >= filesize)   // start out of range or everything fits in one page
                fromIndex = 0;

            String content;
            i = fromIndex;
            int ss = n;
            int kl = -1;
            html.append(HTMLFormat.startTableTarget);
            while (i < filesize) {                      // build table of translation units
                // i advances as the unit is read, so i - 1 is its index and i its 1-based number.
                // Untranslatable units are skipped without using a page slot.
                XLIFFUnit tu = (XLIFFUnit) tunits.get(i++);
                if (!tu.translate)
                    continue;

                if (lang)                               // get language type source or target
                    content = tu.getCurrentTargetXMLText();
                else
                    content = tu.getCurrentSourceXMLText();

                kl = i;                                              // display in table as {1,2,3...}
                html.append(HTMLFormat.sRow);

                XMLElement tut = tu.getTarget();
                String column;
                int state = tu.getState();
                // Column style: the current style for the marked row, the review style for states
                // 1 and 2 when a target exists, plain otherwise.
                if (tut == null) {
                    if (marked == (i-1))
                        column = HTMLFormat.currentTUTargetLeftColumn;
                    else
                        column = HTMLFormat.TUTargetLeftColumn;
                } else {
                    if (state == 2 || state == 1) {
                        if (marked == (i-1))
                            column = HTMLFormat.currentTUTargetReviewLeftCol;
                        else
                            column = HTMLFormat.TUTargetReviewLeftCol;
                    }else {
                        if (marked == (i-1))
                            column = HTMLFormat.currentTUTargetLeftColumn;
                        else
                            column = HTMLFormat.TUTargetLeftColumn;
                    }
                }
                html.append(column);

                if (marked == (i-1)) {
                    html.append("<p id=").append(i-1).append(">");
                    // When the last search was a target search within a filter, the marked row
                    // highlights the query matches. The matched text is quoted because
                    // appendReplacement treats $ and backslash specially.
                    if (tunitsFilter != null && queryType == 5 && query != null) {
                        StringBuffer sbHTML = new StringBuffer();
                        Pattern p;
                        if (AppPreferences.searchCase)
                            p = Pattern.compile(query);
                        else
                            p = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

                        Matcher ma = p.matcher(content);
                        while (ma.find()) {
                            String m = ma.group();
                            String h = HTMLFormat.matchColorHTML;
                            h += m;
                            h += "</span>";
                            ma.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
                        }
                        ma.appendTail(sbHTML);
                        content = sbHTML.toString();
                    }
                } else
                    html.append("<p id=").append(i-1).append(">");
                html.append(content);
                html.append("</p>");
                html.append(HTMLFormat.eCol);

                // The status cell colour follows the state: 1 review, 2 approved, 3 rejected,
                // anything else plain. A bookmark adds a red B.
                if (state == 1)
                    html.append(HTMLFormat.TUTargetReviewStatusColumn);
                else if (state == 2)
                    html.append(HTMLFormat.TUTargetApprovedStatusColumn);
                else if (state == 3)
                    html.append(HTMLFormat.TUTargetRejectedStatusColumn);
                else
                    html.append(HTMLFormat.TUTargetStatusColumn);

                if(tu.bookmark)
                    html.append("<div style=\"color:red;font:bold\">B</div>");

                // Both branches write the same link: #index with the 1-based number followed by a
                // zero-width space, the marker that goToContent looks for.
                if (marked == (i-1)) {
                    html.append("<A HREF=#").append(i - 1).append("><b>").append(kl)
                            .append("\u200b</b></A>");
                } else
                    html.append("<A HREF=#").append(i - 1).append("><b>").append(kl)
                            .append("\u200b</b></A>");

                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);

                // Each non-empty alternative translation gets its own row under the unit.
                List atrans = tu.getAltTrans();
                if(atrans!=null && atrans.size()>0){
                    Iterator ai = atrans.iterator();
                    while(ai.hasNext()){
                        AltTrans alt = (AltTrans) ai.next();
                        if(alt!=null){
                            XMLElement atut = alt.getTarget();
                            if(atut!=null){
                                String con = alt.getTargetText();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(HTMLFormat.TURightTargetAltTransColumn);
                                    html.append("<p>");
                                    html.append(con);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    if(state == 2 || state == 1)
                                        html.append(HTMLFormat.TUTargetReviewStatusColumn);
                                    else
                                        html.append(HTMLFormat.TUTargetStatusColumn);
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                }

                // Context and notes follow as rows of their own. Notes are in italics, with
                // addresses linked and newlines shown as breaks.
                String ctx = tu.getContext();
                List notes = tu.getNotes();
                if (ctx != null) {
                    html.append(HTMLFormat.sRow);
                    html.append(HTMLFormat.TURightTargetNotesColumn);
                    html.append("<p>");
                    html.append(ctx);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);

                }

                if(notes!=null && notes.size()>0){
                    Iterator ai = notes.iterator();
                    while(ai.hasNext()){
                        DefaultXMLElement c = (DefaultXMLElement) ai.next();
                        Object o = c.getContent(0);
                        if(o!=null){
                            String con = o.toString();
                            if(con.length()>0){
                                html.append(HTMLFormat.sRow);
                                html.append(HTMLFormat.TURightTargetNotesColumn);
                                html.append("<p>");
                                html.append("<i>");
                                con = findURLLink(con);
                                String c2 = con.replace("\n","<br>");
                                html.append(c2);
                                html.append("</i>");
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.eRow);
                            }
                        }
                    }
                }


                // ss counts rendered units, so a page holds n translatable units however many
                // untranslatable ones were skipped.
                if (--ss == 0)
                    break;
            }
            html.append(HTMLFormat.endTable);
            html.append(HTMLFormat.endHTML);
        }
        return html.toString();
    }

    public String[] fetchContentSplit(boolean lang, int kk) {
        // Two-pane version of fetchContent. The target view's status panel is cleared first. Rows
        // up to the marked unit go to the upper document and rows after it to the lower one. The
        // marked unit itself is not drawn as a row but sent as a status panel to the target view.
        topui.getTargetView().setCurrentTUStatus("", "");
        boolean topGrid = true;
        StringBuilder html;
        StringBuilder header1 = new StringBuilder();
        StringBuilder header2 = new StringBuilder();
        header1.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
        header1.append(HTMLFormat.projectStyles);
        header1.append(HTMLFormat.startBody);

        header2.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
        header2.append(HTMLFormat.projectStyles);
        header2.append(HTMLFormat.startBody);

        XliffFile file = xliff.getCurrentFile();        // getting currently opened xliff file

        if (file != null) {
            FileBody body = file.getBody();
            int i = 0;
            int n = AppPreferences.pagesize;  // fetch number of TUs according to page size
            int marked = -1;

            List tunits;
            /* check is filter is created or glued exist or not
             if exists then we are interested in filtered content not whole */
            if (tunitsFilter != null)
                tunits = tunitsFilter;
            else if (tunitsSGlued != null) {
                tunits = tunitsSGlued;
            } else if (tunitsGlued != null)
                tunits = tunitsGlued;
            else
                tunits = body.getTransUnits();
            int filesize = tunits.size();               // get current size of tunits (preview or filter)
            currentTUSize = filesize;
            if (kk == 0) {
                fromIndex = filesize - n;
            } else if (kk == 1) {
                fromIndex += n;
            } else if (kk == -1) {
                if (fromIndex == 0)             // 0 in java equals to 1 in table
                    fromIndex = filesize - n;
                else if (fromIndex < n)
                    fromIndex = 0;
                else
                    fromIndex -= n;
            } else if (kk == -2) {
                marked = fromIndex;
                // A marked unit less than a page from the top enlarges the page by its index, so
                // the page starts at 0 and still holds a full page below it. Page size 50 and
                // index 20 give 70 rows, 20 above the marked unit and 49 below.
                if (marked < n)
                    n += marked;
                if(filesize >= n && fromIndex >= n){
                    fromIndex -= (n/2);
                }else{
                    fromIndex = 0;
                }
            }
            if (fromIndex >= filesize || n >= filesize)   // start out of range or everything fits in one page
                fromIndex = 0;
            String content;

            i = fromIndex;
            int ss = n;
            int kl = -1;
            // Both documents open a table, even one that receives no rows.
            header1.append(HTMLFormat.startTableTarget);
            header2.append(HTMLFormat.startTableTarget);
            while (i < filesize) {                      // build table of translation units

                // html collects the rows of one unit so they can be sent to either document. In
                // paging modes marked is -1, so every row goes to the lower document and the upper
                // one keeps an empty table.
                html = new StringBuilder();

                // units after the marked one go to the lower grid
                if (i > marked)
                    topGrid = false;

                // Here i advances only at the end of an iteration or on a skip, so i is the unit's
                // index throughout.
                XLIFFUnit tu = (XLIFFUnit) tunits.get(i);
                if (!tu.translate) {
                    i++;
                    continue;
                }

                // prop records a "propagated" marker note, which is shown as a P flag rather than
                // as a note row.
                boolean prop = false;
                int state =  tu.getState();
                // Context and note rows are built first into nhtml, and appended after the unit's
                // alternative rows.
                StringBuilder nhtml = new StringBuilder();

                String ctx = tu.getContext();
                List notes = tu.getNotes();
                if (ctx != null) {
                    nhtml.append(HTMLFormat.sRow);
                    nhtml.append(HTMLFormat.TURightTargetNotesColumn);
                    nhtml.append("<p>");
                    nhtml.append(ctx);
                    nhtml.append("</p>");
                    nhtml.append(HTMLFormat.eCol);
                    if(state == 2 || state == 1)
                        nhtml.append(HTMLFormat.TUTargetReviewStatusColumn);
                    else
                        nhtml.append(HTMLFormat.TUTargetStatusColumn);
                    nhtml.append(HTMLFormat.eCol);
                    nhtml.append(HTMLFormat.eRow);
                }
                if (notes != null && notes.size() > 0) {
                    Iterator ai = notes.iterator();
                    while (ai.hasNext()) {
                        DefaultXMLElement c = (DefaultXMLElement) ai.next();
                        Object o = c.getContent(0);
                        if (o != null) {
                            String con = o.toString();
                            if (con.length() > 0) {
                                if (con.equals("propagated")) {
                                    prop = true;
                                    continue;
                                }
                                nhtml.append(HTMLFormat.sRow);
                                nhtml.append(HTMLFormat.TURightTargetNotesColumn);
                                nhtml.append("<p>");
                                nhtml.append("<i>");
                                con = findURLLink(con);
                                String c2 = con.replace("\n", "<br>");
                                nhtml.append(c2);
                                nhtml.append("</i>");
                                nhtml.append("</p>");
                                nhtml.append(HTMLFormat.eCol);
                                if(state == 2 || state == 1)
                                    nhtml.append(HTMLFormat.TUTargetReviewStatusColumn);
                                else
                                    nhtml.append(HTMLFormat.TUTargetStatusColumn);
                                nhtml.append(HTMLFormat.eCol);
                                nhtml.append(HTMLFormat.eRow);
                            }
                        }
                    }
                }

                // The marked unit becomes a status panel unless lastTU asked for a plain row. Its
                // alternatives, context and notes are still appended, so they end the upper
                // document.
                if (marked == i && !lastTU) {
                    kl = i + 1;
                    // The id sent with the panel is "#" with the list index, or under a filter "$"
                    // with the unit id, the same forms the row links use.
                    String currentID = "#" + i;

                    StringBuilder statusstring = new StringBuilder(64);
                    statusstring.append(HTMLFormat.startHTML);           // build table in following format { <tr><td>text</td></tr> }
                    statusstring.append(HTMLFormat.startBody);
                    statusstring.append(HTMLFormat.startStatusTable);
                    statusstring.append(HTMLFormat.sRow);
                    // A unit with a percent label shows its number, flags, its unit id when that
                    // differs, and the percent, styled as fuzzy below 100.
                    if (tu.percent !=null) {

                        boolean subscript = false;
                        if(state == 1)
                            statusstring.append(HTMLFormat.TUReviewStatusColumn);
                        else if(state == 2)
                            statusstring.append(HTMLFormat.TUApprovedStatusColumn);
                        else if(state == 3)
                            statusstring.append(HTMLFormat.TURejectedStatusColumn);
                        else
                            statusstring.append(HTMLFormat.TUStatusColumn);
                        statusstring.append(kl);

                        // All flags share one subscript, opened by the first flag present: B
                        // bookmark, L locked, R repetition, then nP when propagation is off, else
                        // P for a propagated unit. A bookmarked locked unit shows BL in a single
                        // subscript.
                        if(tu.bookmark){
                            subscript = true;
                            statusstring.append(HTMLFormat.subStart);
                            statusstring.append('B');
                        }

                        if(tu.locked){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('L');
                        }

                        if(tu.repetition || tu.repetitionFirst){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('R');
                        }
                        if(!tu.propagate) {
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append("nP");
                        }else{
                            if(prop || tu.autopropagated){
                                if(!subscript){
                                    subscript = true;
                                    statusstring.append(HTMLFormat.subStart);
                                }
                                statusstring.append('P');
                            }
                        }
                        if(subscript)
                            statusstring.append(HTMLFormat.subEnd);

                        // Under a filter, list position and unit id can differ, and the real id is
                        // shown below the number when they do.
                        if (tunitsFilter != null) {
                            int realID = tu.getUnitID();
                            if (realID != kl) {
                                statusstring.append("<br>");
                                statusstring.append("<span>");
                                statusstring.append(tu.getUnitID());
                                statusstring.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }
                        statusstring.append("<br>");
                        if (tu.getMatch() < 100)
                            statusstring.append(HTMLFormat.matchFuzzySDL);
                        else
                            statusstring.append(HTMLFormat.match100SDL);
                        statusstring.append(tu.percent).append("</span>");

                        if (tu.edited) {
                            statusstring.append(HTMLFormat.subStart);
                            statusstring.append('*');
                            statusstring.append(HTMLFormat.subEnd);
                        }
                    } else {
                        if(state == 1)
                            statusstring.append(HTMLFormat.TUReviewStatusColumn);
                        else if(state == 2)
                            statusstring.append(HTMLFormat.TUApprovedStatusColumn);
                        else if(state == 3)
                            statusstring.append(HTMLFormat.TURejectedStatusColumn);
                        else
                            statusstring.append(HTMLFormat.TUStatusColumn);
                        statusstring.append(kl);

                        boolean subscript = false;

                        if(tu.bookmark){
                            subscript = true;
                            statusstring.append(HTMLFormat.subStart);
                            statusstring.append('B');
                        }

                        if(tu.locked){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('L');
                        }

                        if(tu.repetition || tu.repetitionFirst){
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append('R');
                        }
                        if(!tu.propagate) {
                            if(!subscript){
                                subscript = true;
                                statusstring.append(HTMLFormat.subStart);
                            }
                            statusstring.append("nP");
                        }else{
                            if(prop || tu.autopropagated){
                                if(!subscript){
                                    subscript = true;
                                    statusstring.append(HTMLFormat.subStart);
                                }
                                statusstring.append('P');
                            }
                        }

                        if(subscript)
                            statusstring.append(HTMLFormat.subEnd);

                        if (tunitsFilter != null) {
                            int realID = tu.getUnitID();
                            if (realID != kl) {
                                statusstring.append("<br>");
                                statusstring.append("<span>");
                                statusstring.append(tu.getUnitID());
                                statusstring.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }

                        // A unit without a percent label shows its match type: for 1, a percentage
                        // styled by whether it is 100, 101 or 102; for 2, a fuzzy percentage; 3
                        // shows CT, 0 AI, 4 MT and 5 HT, each only when its label preference is
                        // on. Type -1 shows nothing.
                        int t = tu.getMatchType();

                        if (t != -1) {

                            StringBuilder matchstring = new StringBuilder();
                            if (t == 1) {
                                int v = tu.getMatch();
                                if (v < 101)
                                    matchstring.append(HTMLFormat.match100);
                                else if (v == 101) {
                                    matchstring.append(HTMLFormat.match101);
                                } else if (v == 102) {
                                    matchstring.append(HTMLFormat.match102);
                                }
                                matchstring.append(v).append("%").append("</span>");
                            } else if (t == 2) {
                                int v = tu.getMatch();
                                matchstring.append(HTMLFormat.matchFuzzy);
                                matchstring.append(v).append("%").append("</span>");
                            } else if (t == 3 && AppPreferences.labelAA) {
                                matchstring.append(HTMLFormat.matchAA);
                                matchstring.append("CT");
                                matchstring.append("</span>");
                            } else if (t == 0 && AppPreferences.labelMT) {
                                matchstring.append(HTMLFormat.matchAI);
                                matchstring.append("AI");
                                matchstring.append("</span>");
                            } else if (t == 4 && AppPreferences.labelMT) {
                                matchstring.append(HTMLFormat.matchMT);
                                matchstring.append("MT");
                                matchstring.append("</span>");
                            } else if (t == 5 && AppPreferences.labelHT) {
                                matchstring.append(HTMLFormat.matchHT);
                                matchstring.append("HT");
                                matchstring.append("</span>");
                            }

                            // The edited star appears only when its label preference is on, unlike
                            // in the percent branch.
                            if (tu.edited && AppPreferences.labelEdited) {
                                matchstring.append(HTMLFormat.subStart);
                                matchstring.append('*');
                                matchstring.append(HTMLFormat.subEnd);
                            }

                            statusstring.append("<br>");
                            statusstring.append(matchstring);
                        }
                    }

                    statusstring.append(HTMLFormat.eCol);
                    statusstring.append(HTMLFormat.eRow);
                    statusstring.append(HTMLFormat.endTable);
                    statusstring.append(HTMLFormat.endHTML);

                    // The panel and its id replace the status that was cleared at the start.
                    topui.getTargetView().setCurrentTUStatus(statusstring.toString(), currentID);
                }else{
                    // Any other unit becomes a row with a state-coloured text column and a status
                    // cell that links to #index.
                    if (lang)                               // get language type source or target
                        content = tu.getCurrentTargetXMLText();
                    else
                        content = tu.getCurrentSourceXMLText();

                    // kl is the 1-based row number.
                    kl = i+1;
                    html.append(HTMLFormat.sRow);

                    XMLElement tut = tu.getTarget();
                    String column;
                    if (tut == null) column = HTMLFormat.TUTargetLeftColumn;
                    else if (state == 2) column = HTMLFormat.TUTargetApprovedLeftCol;
                    else if (state == 1) column = HTMLFormat.TUTargetReviewLeftCol;
                    else if (state == 3) column = HTMLFormat.TUTargetRejectedLeftCol;
                    else column = HTMLFormat.TUTargetLeftColumn;
                    html.append(column);
                    html.append("<p id=").append(i).append(">");

                    html.append(content);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);

                    if (state == 1)
                        html.append(HTMLFormat.TUTargetReviewStatusColumn);
                    else if (state == 2)
                        html.append(HTMLFormat.TUTargetApprovedStatusColumn);
                    else if (state == 3)
                        html.append(HTMLFormat.TUTargetRejectedStatusColumn);
                    else
                        html.append(HTMLFormat.TUTargetStatusColumn);
                    html.append("<A HREF=#").append(i).append("><b>").append( kl)
                            .append("\u200b</b></A>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }

                List atrans = tu.getAltTrans();
                if(atrans!=null && atrans.size()>0){
                    Iterator ai = atrans.iterator();
                    while(ai.hasNext()){
                        AltTrans alt = (AltTrans) ai.next();
                        if(alt!=null){
                            XMLElement atut = alt.getTarget();
                            if(atut!=null){
                                String con = alt.getTargetText();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(HTMLFormat.TURightTargetAltTransColumn);
                                    html.append("<p>");
                                    html.append(con);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    if(state == 2 || state == 1)
                                        html.append(HTMLFormat.TUTargetReviewStatusColumn);
                                    else
                                        html.append(HTMLFormat.TUTargetStatusColumn);
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                }

                if (nhtml.length() > 0)
                    html.append(nhtml);

                // A unit's rows join the upper document up to and including the marked unit, and
                // the lower one after it.
                if (topGrid)
                    header1.append(html);
                else
                    header2.append(html);

                // The marked unit uses a page slot too, even though it is drawn in the status
                // panel.
                if (--ss == 0) {
                    break;
                }
                i++;
            }
            header1.append(HTMLFormat.endTable);
            header1.append(HTMLFormat.endHTML);
            header2.append(HTMLFormat.endTable);
            header2.append(HTMLFormat.endHTML);
        }
        // lastTU applies to one build only.
        lastTU = false;

        String[] headers = new String[2];
        headers[0] = header1.toString();
        headers[1] = header2.toString();
        return headers;
    }
	
	
	// Generation of HTML
	// mode = 2 : all units
	// mode = 0 : last page
	// mode = 1 : next page
	// mode = -1 : previous page
	// mode = -2 : page around the current index, which is marked
	public String fetchQAGridContent(int mode) {
		// QA page over the filter list only. Each unit shows its issue messages two per row, with
		// the unit link and flags on the first issue row. Optional neighbouring context surrounds
		// the marked unit, then come the source and target row and the context and note rows.
		StringBuilder html = new StringBuilder();
		
		// All 
		if (mode == 2) {	// All
			// Mode 2 starts with a plain UTF-8 HTML head instead of the shared start markup.
			html
			.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head>");
		} else {
			html
			.append(HTMLFormat.startHTML);
		}
		
		html
		.append(HTMLFormat.projectStyles);		
		html
		.append(HTMLFormat.startBody);
		
		XliffFile file = xliff.getCurrentFile();
		int multi, superMulti;
		if (file != null) {
	
			// superMulti is the number of loaded projects when there are several; otherwise multi
			// is the number of files when this project has several. They decide which document
			// separator rows appear.
			multi = -1;
			superMulti = -1;
			java.util.List list = prview.getProject().getProjects();
			if (list != null && list.size() > 1) {
				superMulti = list.size();
			} else {
				int nf = xliff.getFiles().size();
				if (nf > 1) {
					multi = nf;
				}
			}

			int i = 0;
			int gap = AppPreferences.pagesize;
			int marked = -1;
			// IT CAN HAPPEN !!!
			if (tunitsFilter == null) {
				// Without a filter there is nothing to render, and the result is an empty string
				// rather than an empty page.
				return "";
			}

			java.util.List tunits = tunitsFilter;
						
			int limit1 = tunits.size();
						
			if (mode == 2) {	// All
				fromIndex = 0;
				// All units go on one page, because the gap becomes the list size.
				gap = limit1;
			}
			else if (mode == 0) {	// Last page
				fromIndex = limit1 - gap;
			} else if (mode == 1) {	// Next page
				fromIndex += gap;
			} else if (mode == -1) {	// Previous page
				if (fromIndex == 0) {
					fromIndex = limit1 - gap;
				} else if (fromIndex < gap) {
					fromIndex = 0;
				} else {
					fromIndex = fromIndex - gap;
				}
			} else if (mode == -2) {	// Around the current index
				marked = fromIndex;

				// Same centring as fetchContent, without enlarging the page for a marked unit near
				// the top.
				if (limit1 >= gap && fromIndex >= gap) {
					fromIndex -= (gap / 2);
				} else {
					fromIndex = 0;
				}
			}

			if (fromIndex >= limit1 || gap >= limit1) {
				fromIndex = 0;
			}
			i = fromIndex;
			int j = gap;
			int k = -1;

			html
			.append(HTMLFormat.startTableQA);
			
			// The first row shows how many entries the filter holds, untranslatable ones included.
			html
			.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR=")
			.append(Colors.colorProjectHTML)
			.append(">TRANSLATION UNITS: ")
			.append(Integer.toString(limit1))
			.append("</td></tr>");

			String source, target;
			XMLElement tut;
			int currentFileID, currentProjectID, fid, pid;		
			currentFileID = currentProjectID = -1;
			while (i < limit1) {
				XLIFFUnit tu = (XLIFFUnit) tunits.get(i);
				if (tu.translate == false) {
					i++;
					continue;
				}
				
				target = tu.getCurrentTargetXMLText();
				source = tu.getCurrentSourceXMLText();

				// Units whose texts are both empty are skipped without using a page slot, before
				// any separator row is written.
				if (source.length() == 0 && target.length() == 0) {
					i++;
					continue;
				}
				
				String column;

				// Document change
				pid = tu.getProjectID();
				fid = tu.getFileID();
				// A separator row appears whenever the file id changes in a multi-file project, or
				// the project id in a multi-project set, numbered from 1. A file id of 2 among
				// four files shows 3/4.
				if (multi > 1 && fid != currentFileID) {
					html
					.append("<tr><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">DOCUMENT:")
					.append("</td><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">")
					.append(fid + 1)
					.append('/')
					.append(multi)
					.append("</td><td>")
					.append("</td></tr>");

					currentFileID = fid;
				} else if (superMulti > 1 && pid != currentProjectID) {
					html
					.append("<tr><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">DOCUMENT:")
					.append("</td><td align=center style='color: white' BGCOLOR=")
					.append(Colors.colorProjectHTML)
					.append(">")
					.append(pid + 1)
					.append('/')
					.append(superMulti)
					.append("</td><td>")
					.append("</td></tr>");

					currentProjectID = pid;
				}
				
				k = i + 1;
				tut = tu.getTarget();
				// Column style: review for state 1 with a target, current for the marked unit, and
				// the content or plain right column otherwise.
				if (tut != null) {
					int state = tu.getState();
					if (state == 1) {
						if (marked == i) {
							column = HTMLFormat.currentTUReviewLeftCol;
						} else {
							column = HTMLFormat.TUReviewLeftCol;
						}
					} else { 
						if (marked == i) {
							column = HTMLFormat.currentTUContentRightColumn;
						} else {
							column = HTMLFormat.TUContentRightColumn;
						}
					}
				} else if (marked == i) {
					column = HTMLFormat.currentTUContentRightColumn;
				} else {
					column = HTMLFormat.TURightColumn;
				}
				
				String ctx = tu.getContext();
				List notes = tu.getNotes();
				boolean prop = false;
				StringBuilder nhtml = new StringBuilder();
				
				if (ctx != null) {
					nhtml.append(HTMLFormat.sRow);
					nhtml.append(HTMLFormat.TUNotesColumn);
					nhtml.append("<p>");
					nhtml.append(ctx);
					nhtml.append("</p>");
					nhtml.append(HTMLFormat.eCol);
					
					// Display the letter C in note column
					// But go to the correct anchor
					nhtml.append(HTMLFormat.TUStatusColumn);
					// C and N anchors are #index_C and #index_N plus the note's position, counted
					// over all notes including skipped ones. The second note of entry 7 links to
					// #7_N1.
					nhtml.append("<a href=#").append(i).append("_").append("C").append("><b>").append("C").append("</b></a>");
					nhtml.append(HTMLFormat.eCol);
					nhtml.append(HTMLFormat.eRow);
				}

				if (notes != null && notes.size() > 0) {
					int ncount = -1;
					for (Iterator ai = notes.iterator(); ai.hasNext();) {
						ncount++;
						DefaultXMLElement c = (DefaultXMLElement) ai.next();
						Object o = c.getContent(0);
						if (o != null) {
							String con = o.toString();
							if (con.length() > 0) {
								if (con.equals("propagated")) {
									prop = true;
									continue;
								}

								nhtml.append(HTMLFormat.sRow);
								nhtml.append(HTMLFormat.TUNotesColumn);
								nhtml.append("<p>");
								nhtml.append("<i>");
							
								con = findURLLink(con);
								
								// Line breaks become HTML breaks
								con = con.replace("\n","<br>");

								nhtml.append(con);							
								nhtml.append("</i>");
								nhtml.append("</p>");
								nhtml.append(HTMLFormat.eCol);
								// Display the letter N in note column
								// But go to the correct anchor
								nhtml.append(HTMLFormat.TUStatusColumn);
								nhtml.append("<a href=#").append(i).append("_").append("N").append(ncount).append("><b>").append("N").append("</b></a>");
								nhtml.append(HTMLFormat.eCol);
								nhtml.append(HTMLFormat.eRow);
							}
						}
					}
				}
	
				// The first issue supplies the matcher and the language flag used to highlight the
				// marked unit: true highlights the source, false the target. The issue list is
				// iterated directly, so it must not be null.
				List issues = tu.getIssues();
				Matcher qmatcher = null;
				boolean qlang = false;
				boolean firstIssue = true;
				String[] messages;
				for (Iterator it = issues.iterator(); it.hasNext();) {
					Issue issue = (Issue) it.next();					
					if (qmatcher == null) {
						qmatcher = issue.getQuery();
						qlang = issue.getQueryLanguage();
					}
					
					messages = issue.getMessages();
					// Messages are laid out two per row, because l advances once more inside the
					// loop; the second cell stays empty when no message follows. Messages a, b, c
					// give rows (a, b) and (c, empty), and a null message ends the list.
					for (int l = 0; l < messages.length; l++) {
						String message = messages[l];	
						if (message == null) {
							break;
						}
						
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.TURightColQA);
						html.append("<p style=\"color:")
						.append("white")
						.append("\">");
						
						html.append(message);

						html.append("</p>");
						html.append(HTMLFormat.eCol);
					
						// Increment
						l++;
						if (l < messages.length) {
							message = messages[l];
							if (message != null) {
								html.append(HTMLFormat.TURightColQA);
								html.append("<p style=\"color:")
								.append("white")
								.append("\">");
									
								html.append(message);
								
								html.append("</p>");
								html.append(HTMLFormat.eCol);
							} else {
								html.append(HTMLFormat.TULeftColQA);
								html.append(HTMLFormat.eCol);
							}
						} else {
							html.append(HTMLFormat.TULeftColQA);
							html.append(HTMLFormat.eCol);
						}
						
						if (marked == i) {
							html.append(HTMLFormat.TUStatusColumnCurrent);
						} else {
							html.append(HTMLFormat.TUStatusColumn);
						}
						
						// Unit link and status only on the first issue row
						if (firstIssue) {
							firstIssue = false;															
							html.append("<A HREF=#")
							.append(i)
							.append("><b>")
							.append(k)
							.append("\u200b")
							.append("</b></A>");	
							
							// Here the edited star joins the same subscript as the other flags.
							StringBuilder statusString = new StringBuilder(64);
							if (tu.bookmark) {
								statusString.append(HTMLFormat.subStart);
								statusString.append('B');
							}
							// Locked
							if (tu.locked) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('L');								
							}
							// Repetition
							if (tu.repetition || tu.repetitionFirst) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('R');
							}
							// Propagation
							if (tu.propagate == false) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append("nP");
							} else if (prop || tu.autopropagated) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('P');
							}

							// Edited
							if (tu.edited) {
								if (statusString.length() == 0) {
									statusString.append(HTMLFormat.subStart);
								}
								statusString.append('*');
							}								
							
							if (statusString.length() > 0) {
								statusString.append(HTMLFormat.subEnd);
								html.append(statusString);
							}								
						}						
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}

				// Context Load
				if (marked == i && AppPreferences.contextInFilter) { 
					XLIFFUnit tucontext = tu.getPreviousTranslationUnit();
					if (tucontext != null) {						
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.currentTUContextRightColumn);
						
						String context = tucontext.getCurrentSourceXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");

						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.currentTUContextRightColumn);
						
						context = tucontext.getCurrentTargetXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");

						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}

				html.append(HTMLFormat.sRow);
				html.append(column);

				if (marked == i) {
					html.append("<p id=").append(i).append(">");
					
					if (qmatcher != null && qlang) {
						StringBuffer sbHTML = new StringBuffer();
						// reset rewinds the issue's matcher over the text it was created with. The
						// cell therefore shows that text with its matches highlighted, in place of
						// the source fetched above.
						qmatcher.reset();
		
						while (qmatcher.find()) {
							String m = qmatcher.group();
							String h = HTMLFormat.matchColorHTML + m + "</span>";
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
					    }
					    qmatcher.appendTail(sbHTML);
						
						source = sbHTML.toString();
					}
				} else {	
					html.append("<p id=").append(i).append(">");
				}
				html.append(source);
				html.append("</p>");
				
				html.append(HTMLFormat.eCol);
				
				html.append(column);
							
				if (marked == i) {	
					html.append("<p id=").append(i).append(">");
					
					if (qmatcher != null && qlang == false) {
						StringBuffer sbHTML = new StringBuffer();
						qmatcher.reset();
		 
						while (qmatcher.find()) {
							String m = qmatcher.group();
							String h = HTMLFormat.matchColorHTML + m + "</span>";
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
					    }
					    qmatcher.appendTail(sbHTML);
						
						target = sbHTML.toString();
					}
				} else {
					html.append("<p id=").append(i).append(">");
				}
				html.append(target);
				html.append("</p>");

				// End this block as all characters are in html var now
				int id = tu.getUnitID();
				if (multi > 1 && tunitsGlued == null && tunitsSGlued == null) {
					id = tu.getUnitNumber();
				}

				html
				.append("<div align=right>")
				.append("<A HREF=$")
				.append(id)
				.append("><b>")
				.append(id)
				.append("</b></A>")
				.append("</div>");				
	
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);

				// Context Load
				if (marked == i && AppPreferences.contextInFilter) { 
					XLIFFUnit tucontext = tu.getNextTranslationUnit();
					if (tucontext != null) {						
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.currentTUContextRightColumn);
						
						String context = tucontext.getCurrentSourceXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");

						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.currentTUContextRightColumn);
						
						context = tucontext.getCurrentTargetXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");

						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}

				// Notes follow the unit
				if (nhtml.length() > 0) {
					html.append(nhtml);
				}
	
				i++;
				gap--; // because index increment
				if (gap == 0)
					break;
			}		

			html.append(HTMLFormat.endTable);				
			html.append(HTMLFormat.endHTML);						
		}
		
		return html.toString();		
	}

	public String[] fetchQAGridSplitContent(int mode) {
		// Two-pane QA page: rows up to the marked unit go to the upper document and later rows to
		// the lower one. Unlike the grid split view, the marked unit stays an ordinary row.
		// Context and notes are escaped here before addresses are linked.
		boolean topGrid=true;

		StringBuilder header1=new StringBuilder();
		StringBuilder header2=new StringBuilder();

		header1.append(HTMLFormat.startHTML);
		header1.append(HTMLFormat.projectStyles);
		header1.append(HTMLFormat.startBody);

		header2.append(HTMLFormat.startHTML);
		header2.append(HTMLFormat.projectStyles);
		header2.append(HTMLFormat.startBody);

		XliffFile file=xliff.getCurrentFile();

		if (file!=null) {
			int multi=-1;
			int superMulti=-1;
			List list=prview.getProject().getProjects();
			if (list!=null && list.size()>1)
				superMulti=list.size();
			else {
				int nf=xliff.getFiles().size();
				if (nf>1)
					multi=nf;
			}

			int i=0;
			int gap=AppPreferences.pagesize;
			int marked=-1;

			List tunits;
			if ( tunitsFilter!=null ) tunits=tunitsFilter;
			else {
					// Without a filter, both documents are empty strings.
					String[] arr=new String[2];
					arr[0]="";
					arr[1]="";
					return arr;
			}

			int size = tunits.size();
			if (mode==2) {
				fromIndex = 0;
				gap=size;
			}			else if (mode==0) {
				fromIndex = size - gap;
			}			else if (mode==1) {
				fromIndex += gap;
			}			else if (mode==-1) {
				if (fromIndex==0)
					fromIndex = size - gap;
				else if (fromIndex < gap)
					fromIndex=0;
				else
					fromIndex -= gap;
			}
			else if (mode==-2) {
				marked=fromIndex;
				// A marked unit near the top enlarges the page by its index, as in
				// fetchContentSplit.
				if (marked<gap)
					gap += marked;
				if (size>=gap && fromIndex>=gap)
					fromIndex -= gap/2;
				else
					fromIndex =0;
			}

			if (fromIndex>=size || gap>=size)
				fromIndex=0;

			i=fromIndex;


			int j=gap;
			int k=-1;


			header1.append(HTMLFormat.startTableQA);
			header2.append(HTMLFormat.startTableQA);
			// Only the upper document gets the count row.
			header1.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR="	+ Colors.colorProjectHTML + ">"
					+ "TRANSLATION UNITS: "
					+ Integer.toString(size) + "</td></tr>");

			int currentFileID=-1;
			int currentProjectID=-1;
			while (i<size) {
				StringBuilder html =new StringBuilder();
				if (i>marked)
					topGrid=false;

				XLIFFUnit tu = (XLIFFUnit)tunits.get(i);
				if (!tu.translate) {
					i++;
					continue;
				}
				String target = tu.getCurrentTargetXMLText();
				String source = tu.getCurrentSourceXMLText();
				if(source.length() == 0 && target.length() == 0) {
				i++;
					continue;
				}


				int pid=tu.getProjectID();
				int fid=tu.getFileID();
				if (multi>1 && fid!=currentFileID) {
					html.append("<tr><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">DOCUMENT:"
							+ "</td><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">" + (fid+1)+'/'+multi + "</td><td></td></tr>");
					currentFileID=fid;
				}
				else if (superMulti>1 && pid!=currentProjectID) {
					html.append("<tr><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">DOCUMENT:"
							+ "</td><td align=center style='color: white' BGCOLOR="	+ Colors.colorProjectHTML
							+ ">" + (pid+1)+'/'+superMulti + "</td><td></td></tr>");
					currentProjectID=pid;
				}

				k = i+1;

				XMLElement tut=tu.getTarget();
				String column;

				if (tut!=null) {
					int state=tu.getState();
					if (state==1) {
						if (marked==i)
							column=(HTMLFormat.currentTUReviewLeftCol);
						else
							column=(HTMLFormat.TUReviewLeftCol);
					}
					else {
						if (marked==i)
							column=(HTMLFormat.currentTUContentRightColumn);
						else
							column=(HTMLFormat.TUContentRightColumn);
					}
				}
				else {
					if (marked==i)
						column=(HTMLFormat.currentTUContentRightColumn);
					else
						column=(HTMLFormat.TURightColumn);
				}

				String ctx=tu.getContext();
				List notes = tu.getNotes();
				boolean prop=false;

				StringBuilder nhtml =new StringBuilder();
				if (ctx!=null) {
					nhtml.append(HTMLFormat.sRow);
					nhtml.append(HTMLFormat.TUNotesColumn);
					nhtml.append("<p>");
					nhtml.append(escapeText(ctx));
					nhtml.append("</p>");
					nhtml.append(HTMLFormat.eCol);
					nhtml.append(HTMLFormat.TUStatusColumn);
					nhtml.append("<a href=#" + i + "_" + "C" + ">"	+ "<b>"
							+ "C" + "</b>" + "</a>");
					nhtml.append(HTMLFormat.eCol);
					nhtml.append(HTMLFormat.eRow);
				}

				if (notes!=null &&  notes.size()>0) {
					int ncount=-1;
					for(Iterator ai=notes.iterator();ai.hasNext();  ) {
						ncount++;
						DefaultXMLElement c=	(DefaultXMLElement)ai.next();
						Object o=c.getContent(0);
						if (o!=null) {
							String con=o.toString();
							if (con.length()>0) {
								if (con.equals("propagated")) {
									prop=true;
									continue;
								}
								nhtml.append(HTMLFormat.sRow);
								nhtml.append(HTMLFormat.TUNotesColumn);
								nhtml.append("<p>");
								nhtml.append("<i>");
								// Escaping comes before link detection, so the generated anchors
								// themselves are not escaped.
								con=findURLLink(escapeText(con));
								con=con.replace(	"\n", "<br>");
								nhtml.append(con);
								nhtml.append("</i>");
								nhtml.append("</p>");
								nhtml.append(HTMLFormat.eCol);

								nhtml.append(HTMLFormat.TUStatusColumn);
								nhtml.append("<a href=#" + i + "_" + "N" + ncount	+ ">"
										+ "<b>" + "N" + "</b>" + "</a>");
								nhtml.append(HTMLFormat.eCol);
								nhtml.append(HTMLFormat.eRow);
							}
						}
					}
				}

				// Display if there are issues for this unit
				List issues=tu.getIssues();
				Matcher qmatcher=null;
				boolean qlang=false;

				boolean firstIssue=true;
				for(Iterator it = issues.iterator();it.hasNext(); ) {
					Issue issue = (Issue)it.next();
					if (qmatcher==null) {
						qmatcher = issue.getQuery();
						qlang = issue.getQueryLanguage();
					}
					String[] messages=issue.getMessages();
					for (int l=0;l<messages.length;l++) {
						String message=messages[l];
						if (message==null)
							break;
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.TURightColQA);
						html.append("<p style=\"color:white\">");
						html.append(message);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						l++;
						if (l<messages.length) {
							message=messages[l];
							if (message!=null) {
								html.append(HTMLFormat.TURightColQA);
								html.append("<p style=\"color:white\">");
								html.append(message);
								html.append("</p>");
								html.append(HTMLFormat.eCol);
							}
							else {
								html.append(HTMLFormat.TULeftColQA);
								html.append(HTMLFormat.eCol);
							}
						}
						else {
							html.append(HTMLFormat.TULeftColQA);
							html.append(HTMLFormat.eCol);
						}
						if (marked==i)
							html.append(HTMLFormat.TUStatusColumnCurrent);
						else
							html.append(HTMLFormat.TUStatusColumn);

						if (firstIssue) {
							firstIssue=false;
							html.append("<A HREF=#" + i	+ "><b>" + k +"\u200b"
									+ "</b></A>");

							StringBuilder statusString=new StringBuilder(64);
							if (tu.bookmark) {
								statusString.append(HTMLFormat.subStart);
								statusString.append('B');
							}
							if (tu.locked) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('L');
							}
							if (tu.repetition || tu.repetitionFirst) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('R');
							}
							if (!tu.propagate) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append("nP");
							} else if (prop||tu.autopropagated) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('P');
							}
							if (tu.edited) {
								if (statusString.length()==0)
									statusString.append(HTMLFormat.subStart);
								statusString.append('*');
							}
							if (statusString.length()>0) {
								statusString.append(HTMLFormat.subEnd);
								html.append(statusString);
							}

						}
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}



				if (marked==i && AppPreferences.contextInFilter ) {
					XLIFFUnit tucontext=tu.getPreviousTranslationUnit();
					if (tucontext!=null) {
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.currentTUContextRightColumn);
						String context=tucontext.getCurrentSourceXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.currentTUContextRightColumn);
						context=tucontext.getCurrentTargetXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow);
					}
				}
				html.append(HTMLFormat.sRow);


				html.append(column);
				if (marked==i) {
					html.append("<p id="	+ i	+ ">");
					if (qmatcher!=null && qlang) {
						StringBuffer sbHTML = new StringBuffer();
						qmatcher.reset();
						// Find all matches
						while (qmatcher.find()) {
							//get the matching group
							String m = qmatcher.group();
							String h=HTMLFormat.matchColorHTML	+ m+ "</span>";
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
						}
						qmatcher.appendTail(sbHTML);
						source=sbHTML.toString();
					}
				}
				else
					html.append("<p id=" + i + ">");
				html.append(source);
				html.append("</p>");
				html.append(HTMLFormat.eCol);


				html.append(column);
				if (marked==i) {
					html.append("<p id="	+ i	+ ">");
					if (qmatcher!=null && !qlang) {
						StringBuffer sbHTML = new StringBuffer();
						qmatcher.reset();
						// Find all matches
						while (qmatcher.find()) {
							//get the matching group
							String m = qmatcher.group();
							String h=HTMLFormat.matchColorHTML+ m	+ "</span>";
							qmatcher.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
						}
						qmatcher.appendTail(sbHTML);
						target=sbHTML.toString();
					}
				}
				else
					html.append("<p id=" + i + ">");
				html.append(target);
				html.append("</p>");

				int id=tu.getUnitID();

				if (multi>1 && tunitsGlued==null && tunitsSGlued==null  )
					id=tu.getUnitNumber();
				html.append("<div align=right>");
				html.append("<A HREF=$" + id + "><b>" + id + "</b></A>" );
				html.append("</div>");

				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);

				if (marked==i && AppPreferences.contextInFilter ) {
					XLIFFUnit tucontext=tu.getNextTranslationUnit();
					if (tucontext!=null) {
						html.append(HTMLFormat.sRow);
						html.append(HTMLFormat.currentTUContextRightColumn);
						String context=tucontext.getCurrentSourceXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.currentTUContextRightColumn);
						context=tucontext.getCurrentTargetXMLText();
						html.append("<p>");
						html.append(context);
						html.append("</p>");
						html.append(HTMLFormat.eCol);
						html.append(HTMLFormat.eRow	);
					}
				}


				if (nhtml.length()>0)
					html.append(nhtml);


				if (topGrid) header1.append(html);
				else header2.append(html);

				i++;
				gap--;
				if (gap==0) break;
			}

			header1.append(HTMLFormat.endTable);
			header1.append(HTMLFormat.endHTML);

			header2.append(HTMLFormat.endTable);
			header2.append(HTMLFormat.endHTML);

		}

				String[] arr=new String[2];
				arr[0]=header1.toString();
				arr[1]=header2.toString();

		return arr;
	}

    private static String escapeText(String text)
    {
        // Escapes the four characters that would break HTML text or a double-quoted attribute: a<b
        // & "c" becomes a&lt;b &amp; &quot;c&quot;. Apostrophes are left as they are.
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int j = 0; j < text.length(); j++)
        {
            char c = text.charAt(j);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Grid page with source and target columns for each unit and a status cell showing number,
     * flags and match label. It adds rows for context and notes and, on the marked unit, for
     * alternatives and neighbouring context. The mode argument pages fromIndex as in fetchContent.
     */
    public String fetchGridContent(int mode)
    {
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.projectStyles);
        html.append(HTMLFormat.startBody);
        int multi = -1;
        int superMulti = -1;
        // Document separators are counted exactly as in the QA page.
        List list = prview.getProject().getProjects();
        if (list != null && list.size() > 1)
        {
            superMulti = list.size();
        } else
        {
            int nf = xliff.getFiles().size();
            if (nf > 1)
            {
                multi = nf;
            }
        }
        XliffFile file = xliff.getCurrentFile();
        if (file != null)
        {
        // Without a current file, only the empty HTML shell is returned.
        html.append(HTMLFormat.startGrid);
        FileBody body = file.getBody();
        List tunits;
        int i = 0;
        int gap = AppPreferences.pagesize;
        int marked = -1;
        String filterMode = "";
        // decide which list wil be used
        if (tunitsFilter != null)
        {
            // take the filter list
            tunits = tunitsFilter;
            // Separator rows carry a red letter: F under a filter, G for super-glued, and G for
            // glued only when no more than one project is loaded.
            filterMode = "F";
        } else
        {
            if (tunitsSGlued != null)
            {
                tunits = tunitsSGlued;
                filterMode = "G";
            } else
            {
                if (tunitsGlued != null)
                {
                    tunits = tunitsGlued;
                    if (superMulti == -1)
                    filterMode = "G";
                } else
                {
                tunits = body.getTransUnits();
                }
            }
        }
        int size = tunits.size();
        currentTUSize = size;
        // header row with the number of units
        html.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">TRANSLATION UNITS: ").append(Integer.
                toString(size)).append("</td></tr>");

        // extract the begin and end to be shown
        if (mode == 0)
        {
            fromIndex = size - gap;
        } else if (mode == 1)
        {
            fromIndex += gap;
        } else
        {
            if (mode == -1)
            {
                if (fromIndex == 0)
                {
                    fromIndex = size - gap;
                } else if (fromIndex < gap)
                {
                    fromIndex = 0;
                } else
                {
                    fromIndex -= gap;
                }
            } else
            {
                if (mode == -2)
                {
                    // Marked-unit centring works as in fetchContent: page size 50 and index 120
                    // start the page at 95.
                    marked = fromIndex;
                    if (size >= gap && fromIndex >= gap)
                    {
                        fromIndex -= gap / 2;
                    } else
                    {
                        fromIndex = 0;
                    }
                }
            }
        }
        if (fromIndex >= size || gap >= size)
        {
            fromIndex = 0;
        }
        i = fromIndex;
        int k = -1;
        int currentFileID = -1;
        int currentProjectID = -1;
        while (i < size)
        {
            // get the current translation unit and its source and target text
            XLIFFUnit tu = (XLIFFUnit) tunits.get(i);
            if (!tu.translate)
            {
                i++;
                continue;
            }
            // Separator rows are written before the empty-text skip, so a unit with empty texts
            // can still open a new document section.
            int pid = tu.getProjectID();
            int fid = tu.getFileID();
            if (multi > 1 && fid != currentFileID)
            {
                html.append("<tr><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(fid + 1).append('/').append(multi).append("</td>");
                html.append("<td align=center COLOR=RED><b>");
                html.append(filterMode);
                html.append("</b></td></tr>");
                currentFileID = fid;
            } else
            {
                if (superMulti > 1 && pid != currentProjectID)
                {
                    html.append("<tr><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(pid + 1).append('/').append(superMulti).append("</td>");
                    html.append("<td align=center COLOR=RED><b>");
                    html.append(filterMode);
                    html.append("</b></td></tr>");
                    currentProjectID = pid;
                }
            }
            String target = tu.getCurrentTargetXMLText();
            String source = tu.getCurrentSourceXMLText();
            if (source.length() == 0 && target.length() == 0)
            {
                i++;
                continue;
            }
            k = i + 1;

            int state = tu.getState();
            String column;
            // Joined units are drawn with the current-unit style, like the marked one.
            if (marked != i && !tu.isJoined())
            {
                if (state == 1 || state == 2)
                {
                    column = HTMLFormat.TUContentReviewColumn;
                } else
                {
                    column = HTMLFormat.TUContentRightColumn;
                }
            } else
            {
                if (state == 1 || state == 2)
                {
                    column = HTMLFormat.currentTUContentReviewColumn;
                } else
                {
                    column = HTMLFormat.currentTUContentRightColumn;
                }
            }
            String ctx = tu.getContext();
            List atrans = tu.getAltTrans();
            List notes = tu.getNotes();
            boolean prop = false;

            StringBuilder nhtml = new StringBuilder();
            String notesStatusCell;
            if (ctx != null)
            {
                if (marked != i && !tu.isJoined())
                {
                    notesStatusCell = HTMLFormat.TUStatusColumn;
                } else
                {
                    notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                }
                nhtml.append(HTMLFormat.sRow);
                nhtml.append(HTMLFormat.TUNotesColumn);
                nhtml.append("<p>");
                // Context text is escaped before insertion.
                nhtml.append(escapeText(ctx));
                nhtml.append("</p>");
                nhtml.append(HTMLFormat.eCol);
                nhtml.append(notesStatusCell);
                nhtml.append("<a href=#").append(i).append("_C").append("><b>").append("C").append("</b></a>");
                nhtml.append(HTMLFormat.eCol);
                nhtml.append(HTMLFormat.eRow);
            }

            if (notes != null && notes.size() > 0)
            {
                if (marked != i && !tu.isJoined())
                {
                    notesStatusCell = HTMLFormat.TUStatusColumn;
                } else
                {
                    notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                }
                int ncount = -1;
                Iterator ai = notes.iterator();
                while (ai.hasNext())
                {
                    ncount++;
                    DefaultXMLElement c = (DefaultXMLElement) ai.next();
                    Object o = c.getContent(0);
                    // A note with no content is skipped, but ncount has already counted it, which
                    // keeps the anchors aligned with note positions.
                    if (o == null)
                    {
                        continue;
                    }
                    String con = o.toString();
                    if (con.length() > 0)
                    {
                        if (con.equals("propagated"))
                        {
                            prop = true;
                        } else
                        {
                            nhtml.append(HTMLFormat.sRow);
                            nhtml.append(HTMLFormat.TUNotesColumn);
                            nhtml.append("<p>");
                            nhtml.append("<i>");
                            con = findURLLink(escapeText(con));
                            con = con.replace("\n", "<br>");
                            nhtml.append(con);
                            nhtml.append("</i>");
                            nhtml.append("</p>");
                            nhtml.append(HTMLFormat.eCol);
                            nhtml.append(notesStatusCell);
                            nhtml.append("<a href=#").append(i).append("_N").append(ncount).append("><b>").append("N").append(
                                    "</b></a>");
                            nhtml.append(HTMLFormat.eCol);
                            nhtml.append(HTMLFormat.eRow);
                        }
                    }
                }
            }

            // place context TU if filter
            XLIFFUnit tucontext;
            // The previous-unit context row appears only for the marked unit and only under a
            // filter. Its CTX link points to that unit's id.
            if (marked == i && tunitsFilter != null && AppPreferences.contextInFilter)
            {
                tucontext = tu.getPreviousTranslationUnit();
                if (tucontext != null)
                {
                    html.append(HTMLFormat.sRow);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    String context = tucontext.getCurrentSourceXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    context = tucontext.getCurrentTargetXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.TUStatusColumn);
                    html.append("<a href=$").append(tucontext.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
            }

            html.append(HTMLFormat.sRow);

            html.append(column);

            if (marked == i)
            {
                html.append("<p id=").append(i).append(">");
                // For a source search within a filter, the marked source is highlighted. The
                // pattern also matches whole tags, which are copied back unchanged, so only text
                // outside tags is wrapped: query b on <b>b</b> keeps both tags and highlights the
                // middle b.
                if (tunitsFilter != null && queryType == 4 && query != null)
                {
                    StringBuffer sbHTML = new StringBuffer();
                    Pattern p;
                    if (AppPreferences.searchCase)
                    {
                        p = Pattern.compile("<.+?>|" + query);
                    } else
                    {
                        p = Pattern.compile("<.+?>|" + query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    Matcher ma = p.matcher(source);
                    while (ma.find())
                    {
                        String m = ma.group();
                        if (m.startsWith("<") && m.endsWith(">"))
                        {
                            ma.appendReplacement(sbHTML, m);
                            continue;
                        }
                        // A $ in the matched text is escaped, because appendReplacement would read
                        // it as a group reference.
                        if (m.indexOf('$') != -1)
                        {
                            m = m.replace("$", "\\$");
                        }
                        String h = HTMLFormat.matchColorHTML + m + "</span>";
                        ma.appendReplacement(sbHTML, h);
                    }
                    ma.appendTail(sbHTML);
                    source = sbHTML.toString();
                }
            } else
            {
                html.append("<p id=").append(i).append(">");
            }
            html.append(source);
            html.append("</p>");
            html.append(HTMLFormat.eCol);

            html.append(column);

            if (marked == i)
            {
                html.append("<p id=").append(i).append(">");
                // Target side of the same highlighting, used when the last search was in targets.
                if (tunitsFilter != null && queryType == 5 && query != null)
                {
                    StringBuffer sbHTML = new StringBuffer();
                    Pattern p;
                    if (AppPreferences.searchCase)
                    {
                        p = Pattern.compile("<.+?>|" + query);
                    } else
                    {
                        p = Pattern.compile("<.+?>|" + query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    Matcher ma = p.matcher(target);
                    while (ma.find())
                    {
                        String m = ma.group();
                        if (m.startsWith("<") && m.endsWith(">"))
                        {
                            ma.appendReplacement(sbHTML, m);
                            continue;
                        }
                        if (m.indexOf('$') != -1)
                        {
                            m = m.replace("$", "\\$");
                        }
                        String h = HTMLFormat.matchColorHTML + m + "</span>";
                        ma.appendReplacement(sbHTML, h);
                    }
                    ma.appendTail(sbHTML);
                    target = sbHTML.toString();
                }
            } else
            {
                html.append("<p id=").append(i).append(">");
            }
            html.append(target);
            html.append("</p>");
            // The unit-id link is added only under a filter, where list positions and ids can
            // differ.
            if (tunitsFilter != null)
            {
                int id = tu.getUnitID();
                if (multi > 1  && tunitsGlued == null && tunitsSGlued == null)
                {
                    id = tu.getUnitNumber();
                }
                html.append("<div align=right>");
                html.append("<A HREF=$").append(id).append("><b>").append(id).append("</b></A>");
                html.append("</div>");
            }
            html.append(HTMLFormat.eCol);

            StringBuilder statusString = new StringBuilder(64);
            // A percent label takes the same status layout as the split panel: state colour,
            // linked number, flags, percent and edited star.
            if (tu.percent != null)
            {
                if (state == 1)
                {
                    html.append(HTMLFormat.TUReviewStatusColumn);
                } else
                {
                    if (state == 2)
                    {
                        html.append(HTMLFormat.TUApprovedStatusColumn);
                    } else
                    {
                        if (state == 3)
                        {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else
                        {
                            html.append(HTMLFormat.TUStatusColumn);
                        }
                    }
                }

                html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200B</b></A>");

                if (tu.bookmark)
                {
                    statusString.append(HTMLFormat.subStart);
                    statusString.append('B');
                }
                if (tu.locked)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('L');
                }
                if (tu.repetition || tu.repetitionFirst)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('R');
                }
                if (!tu.propagate)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append("nP");
                } else
                {
                    // propagation check
                    if (prop || tu.autopropagated)
                    {
                        if (statusString.length() == 0)
                        {
                            statusString.append(HTMLFormat.subStart);
                        }
                        statusString.append('P');
                    }
                }
                if (statusString.length() > 0)
                {
                    statusString.append(HTMLFormat.subEnd);
                    html.append(statusString);
                }
                
                html.append("<br>");
                // A match below 100 gets the fuzzy style for its percent label.
                if (tu.getMatch() < 100)
                {
                    html.append(HTMLFormat.matchFuzzySDL);
                } else
                {
                    html.append(HTMLFormat.match100SDL);
                }
                html.append(tu.percent);
                html.append("</span>");
                
                if (tu.edited)
                {
                    html.append(HTMLFormat.subStart);
                    html.append('*');
                    html.append(HTMLFormat.subEnd);
                }
            }
            else
            {
                if (state == 1)
                {
                    html.append(HTMLFormat.TUReviewStatusColumn);
                } else
                {
                    if (state == 2)
                    {
                        html.append(HTMLFormat.TUApprovedStatusColumn);
                    } else
                    {
                        if (state == 3)
                        {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else
                        {
                            html.append(HTMLFormat.TUStatusColumn);
                        }
                    }
                }
                html.append("<a href=#").append(i).append("><b>").append(k).append("\u200B</b></a>");

                if (tu.bookmark)
                {
                    statusString.append(HTMLFormat.subStart);
                    statusString.append('B');
                }
                if (tu.locked)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('L');
                }
                if (tu.repetition || tu.repetitionFirst)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append('R');
                }
                if (!tu.propagate)
                {
                    if (statusString.length() == 0)
                    {
                        statusString.append(HTMLFormat.subStart);
                    }
                    statusString.append("nP");
                } else
                {
                    // propagation check
                    if (prop || tu.autopropagated)
                    {
                        if (statusString.length() == 0)
                        {
                            statusString.append(HTMLFormat.subStart);
                        }
                        statusString.append('P');
                    }
                }
                if (statusString.length() > 0)
                {
                    statusString.append(HTMLFormat.subEnd);
                    html.append(statusString);
                }
                html.append("<br>");
                // match type (1-100, 2-fuzzy, 3-AA, 4-MT)
                int t = tu.getMatchType();
                // Type -1 means no match type, and no label is written.
                if (t != -1)
                {
                    StringBuilder matchString = new StringBuilder();
                    if (t == 1)
                    {
                        int v = tu.getMatch();
                        if (v < 101)
                        {
                            matchString.append(HTMLFormat.match100);
                        }else if (v == 101)
                        {
                            matchString.append(HTMLFormat.match101);
                        }else if (v == 102)
                        {
                            matchString.append(HTMLFormat.match102);
                        }
                        matchString.append(v);
                        matchString.append("%");
                        matchString.append("</span>");
                    } else
                    {
                        if (t == 2)
                        {
                            int v = tu.getMatch();
                            matchString.append(HTMLFormat.matchFuzzy);
                            matchString.append(v);
                            matchString.append("%");
                            matchString.append("</span>");
                        } else
                        {
                            if (t == 3 && AppPreferences.labelAA)
                            {
                                matchString.append(HTMLFormat.matchAA);
                                matchString.append("CT");
                                matchString.append("</span>");
                            } else
                            {
                                if (t == 4 && AppPreferences.labelMT)
                                {
                                    matchString.append(HTMLFormat.matchMT);
                                    matchString.append("MT");
                                    matchString.append("</span>");
                                } else
                                {
                                    if (t == 0 && AppPreferences.labelMT)
                                    {
                                        matchString.append(HTMLFormat.matchAI);
                                        matchString.append("AI");
                                        matchString.append("</span>");
                                    } else
                                    {
                                        if (t == 5 && AppPreferences.labelHT)
                                        {
                                            matchString.append(HTMLFormat.matchHT);
                                            matchString.append("HT");
                                            matchString.append("</span>");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (tu.edited && AppPreferences.labelEdited)
                    {
                        matchString.append(HTMLFormat.subStart);
                        matchString.append('*');
                        matchString.append(HTMLFormat.subEnd);
                    }
                    html.append(matchString);
                }

            }
            html.append(HTMLFormat.eCol);
            html.append(HTMLFormat.eRow);

            // place context TU if filter
            if (marked == i && tunitsFilter != null && AppPreferences.contextInFilter)
            {
                tucontext = tu.getNextTranslationUnit();
                if (tucontext != null)
                {
                    html.append(HTMLFormat.sRow);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    String context = tucontext.getCurrentSourceXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.currentTUContextRightColumn);
                    context = tucontext.getCurrentTargetXMLText();
                    html.append("<p>");
                    html.append(context);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.TUStatusColumn);
                    html.append("<a href=$").append(tucontext.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
            }

            // alternative translations of the marked unit, one row each
            if (marked == i && atrans != null && atrans.size() > 0)
            {
                int acount = -1;
                Iterator ai = atrans.iterator();
                while (ai.hasNext())
                {
                    acount++;
                    AltTrans alt = (AltTrans) ai.next();
                    if (alt == null)
                    {
                        continue;
                    }
                    XMLElement atut = alt.getTarget();
                    if (atut == null)
                    {
                        continue;
                    }
                    String con = alt.getTargetText();
                    if (con.length() > 0)
                    {
                        html.append(HTMLFormat.sRow);
                        if (state == 1 || state == 2)
                        {
                            html.append(HTMLFormat.TUContentReviewColumn);
                        } else
                        {
                            html.append(HTMLFormat.TUContentRightColumn);
                        }
                        html.append(HTMLFormat.eCol);

                        html.append(HTMLFormat.TURightAltTransColumn);
                        html.append("<p>");
                        // Alternative text is escaped before insertion.
                        html.append(escapeText(con));
                        html.append("</p>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.TUStatusColumnCurrent);
                        html.append("<a href=#").append(i).append("_A").append(acount).append("><b>").append("A").append(
                                acount + 1).append("</b></a>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.eRow);
                    }
                }
            }

            if (nhtml.length() > 0)
            {
                html.append(nhtml);
            }

            i++;
            if (--gap == 0)
            {
                break;
            }
        }
        html.append(HTMLFormat.endTable);
        html.append(HTMLFormat.endHTML);
        }
        return html.toString();
    }

    /**
     * builds the HTML of the XLIFF content for the top and bottom panes
     *
     * @param setFrom 1 - next page, -1 - previous page, 0 - last page, -2 - current TU in the centre
     */
    public String[] fetchGridSplitContent(final int setFrom) {

        // Clearing the status panel first means a page without a marked unit leaves the panel
        // empty.
        topui.getTargetView().setCurrentTUStatus("", "");

        boolean topGrid = true;
        final StringBuilder header1 = new StringBuilder();
        final StringBuilder header2 = new StringBuilder();
        header1.append(HTMLFormat.startHTML);
        header1.append(HTMLFormat.projectStyles);
        header1.append(HTMLFormat.startBody);
        header2.append(HTMLFormat.startHTML);
        header2.append(HTMLFormat.projectStyles);
        header2.append(HTMLFormat.startBody);

        int multi = -1;
        int superMulti = -1;
        final List list = prview.getProject().getProjects();
        if (list != null && list.size() > 1) {
            superMulti = list.size();
        } else {
            final int nf = xliff.getFiles().size();
            if (nf > 1) {
                multi = nf;
            }
        }

        final XliffFile file = xliff.getCurrentFile();
        if (file != null) {
            header1.append(HTMLFormat.startGrid);
            header2.append(HTMLFormat.startGrid);
            final FileBody body = file.getBody();
            int i = 0;

            int gap = AppPreferences.pagesize;
            XLIFFUnit tu;
            XMLElement tut;
            String target;
            String source;
            int marked = -1;
            int k = -1;
            List tunits;
            String filterMode = "";
            if (tunitsFilter != null) {
                tunits = tunitsFilter;
                filterMode = "F";
            } else if (tunitsSGlued != null) {
                tunits = tunitsSGlued;
                filterMode = "G";
            } else if (tunitsGlued != null) {
                tunits = tunitsGlued;
                if (superMulti == -1)
                    filterMode = "G";
            } else {
                tunits = body.getTransUnits();
            }
            final int size = tunits.size();
            currentTUSize = size;

            header1.append("<tr><td WIDTH=100% colspan=2 align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">TRANSLATION UNITS: ").append(Integer.toString(size)).append("</td></tr>");

            if (setFrom == 0) {
                fromIndex = size - gap;
            } else if (setFrom == 1) {
                fromIndex += gap;
            } else if (setFrom == -1) {
                if (fromIndex == 0) {
                    fromIndex = size - gap;
                } else if (fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap;
                }
            } else if (setFrom == -2) {
                // current TU in the centre
                marked = fromIndex;
                // The page grows by the marked index when that index is less than a page, as in
                // fetchContentSplit. The centring test is the inverse form of the one in
                // fetchGridContent.
                if (marked < gap)
                    gap += marked;
                if (size < gap || fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap / 2;
                }
            }
            if (fromIndex >= size || gap >= size) {
                fromIndex = 0;
            }
            i = fromIndex;
            StringBuilder html;
            boolean prop;

            int currentFileID = -1; //keeps current source file in a series of source files
            int pid;
            int fid = -1;
            int currentProjectID = -1; //keeps current source file in a projects series
            int state;
            while (i < size) {
                html = new StringBuilder();
                // In paging modes marked is -1, so all rows land in the lower document.
                if (i > marked)
                    topGrid = false;
                tu = (XLIFFUnit) tunits.get(i);
                prop = false;
                if (!tu.translate) {
                    i++;
                    continue;
                }
                // As in fetchGridContent, separator rows come before the empty-text skip.
                pid = tu.getProjectID();
                fid = tu.getFileID();

                if (multi > 1 && fid != currentFileID) {
                    html.append("<tr><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(fid + 1).append('/').append(multi).append("</td>");
                    html.append("<td width=5% align=center COLOR=RED><b>");
                    html.append(filterMode);
                    html.append("</b></td></tr>");
                    currentFileID = fid;
                } else if (superMulti > 1 && pid != currentProjectID) {
                    html.append("<tr><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">DOCUMENT:</td><td width=50% align=center COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">").append(pid + 1).append('/').append(superMulti).append("</td>");
                    html.append("<td width=5% align=center COLOR=RED><b>");
                    html.append(filterMode);
                    html.append("</b></td></tr>");
                    currentProjectID = pid;
                }
                target = tu.getCurrentTargetXMLText();
                source = tu.getCurrentSourceXMLText();
                // check if both source and target are empty then continue for empty units

                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                k = i + 1;
                String column = HTMLFormat.TUContentRightColumn;
                state = tu.getState();

                // the marked TU is rendered differently from the others
                if (state == 2 && marked != i) {
                    column = HTMLFormat.TUContentApprovedColumn;
                } else if (state == 1 && marked != i) {
                    column = HTMLFormat.TUContentReviewColumn;
                } else if (state == 3 && marked != i) {
                    column = HTMLFormat.TUContentRejectedColumn;
                } else if (marked == i && !lastTU) {
                    column = HTMLFormat.TURightColumn;
                }

                final String ctx = tu.getContext();
                final List atrans = tu.getAltTrans();
                final List notes = tu.getNotes();

                final StringBuilder nhtml = new StringBuilder();

                if (ctx != null) {
                    String notesStatusCell = HTMLFormat.TUStatusColumn;
                    // Notes and context of the marked unit or of a joined unit use the current
                    // status cell.
                    if (marked == i || tu.isJoined())
                        notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                    nhtml.append(HTMLFormat.sRow);
                    nhtml.append(HTMLFormat.TUNotesColumn);
                    nhtml.append("<p>");
                    nhtml.append(ctx);
                    nhtml.append("</p>");
                    nhtml.append(HTMLFormat.eCol);
                    nhtml.append(notesStatusCell);
                    nhtml.append("<a href=#").append(i).append("_C").append("><b>").append("C").append("</b></a>");
                    nhtml.append(HTMLFormat.eCol);
                    nhtml.append(HTMLFormat.eRow);
                }

                if (notes != null && notes.size() > 0) {
                    DefaultXMLElement c;
                    Object o;
                    String con;
                    int ncount = -1;
                    String notesStatusCell = HTMLFormat.TUStatusColumn;
                    if (marked == i || tu.isJoined())
                        notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                    for (final Iterator ai = notes.iterator(); ai.hasNext(); ) {
                        ncount++;
                        c = (DefaultXMLElement) ai.next();
                        o = c.getContent(0);
                        if (o != null) {
                            con = o.toString();
                            if (con.length() > 0) {
                                if (con.equals("propagated")) {
                                    prop = true;
                                    continue;
                                }
                                nhtml.append(HTMLFormat.sRow);
                                nhtml.append(HTMLFormat.TUNotesColumn);
                                nhtml.append("<p>");
                                nhtml.append("<i>");
                                con = findURLLink(con);
                                con = con.replace("\n", "<br>");
                                nhtml.append(con);
                                nhtml.append("</i>");
                                nhtml.append("</p>");
                                nhtml.append(HTMLFormat.eCol);

                                nhtml.append(notesStatusCell);
                                nhtml.append("<a href=#").append(i).append("_N").append(ncount).append("><b>").append("N").append("</b></a>");
                                nhtml.append(HTMLFormat.eCol);
                                nhtml.append(HTMLFormat.eRow);
                            }
                        }
                    }
                }
                // render the status of the current TU
                if (marked == i && !lastTU) {
                    String currentID = "#" + i;
                    final StringBuilder statusString = new StringBuilder(64);
                    statusString.append(HTMLFormat.startHTML);
                    statusString.append(HTMLFormat.startBody);
                    statusString.append(HTMLFormat.startStatusTable);
                    statusString.append(HTMLFormat.sRow);
                    // The status panel is built as in fetchContentSplit and numbered with k, the
                    // 1-based index.
                    if (tu.percent != null) {
                        boolean subscript = false;
                        if (state == 1)
                            statusString.append(HTMLFormat.TUReviewStatusColumn);
                        else if (state == 2)
                            statusString.append(HTMLFormat.TUApprovedStatusColumn);
                        else if (state == 3)
                            statusString.append(HTMLFormat.TURejectedStatusColumn);
                        else
                            statusString.append(HTMLFormat.TUStatusColumn);

                        statusString.append(k);
                        if (tu.bookmark) {
                            subscript = true;
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('R');
                        }
                        if (!tu.propagate) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append("nP");
                        } else if (prop || tu.autopropagated) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('P');
                        }
                        if (subscript)
                            statusString.append(HTMLFormat.subEnd);
                        // display id if different
                        if (tunitsFilter != null) {
                            final int realID = tu.getUnitID();
                            if (realID != k) {
                                statusString.append("<br>");
                                statusString.append("<span>");
                                statusString.append(tu.getUnitID());
                                statusString.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }

                        statusString.append("<br>");
                        if (tu.getMatch() < 100) {
                            statusString.append(HTMLFormat.matchFuzzySDL);
                        } else {
                            statusString.append(HTMLFormat.match100SDL);
                        }
                        statusString.append(tu.percent);
                        statusString.append("</span>");
                        if (tu.edited) {
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('*');
                            statusString.append(HTMLFormat.subEnd);
                        }
                    } else {
                        if (state == 1) {
                            statusString.append(HTMLFormat.TUReviewStatusColumn);
                        } else if (state == 2) {
                            statusString.append(HTMLFormat.TUApprovedStatusColumn);
                        } else if (state == 3) {
                            statusString.append(HTMLFormat.TURejectedStatusColumn);
                        } else {
                            statusString.append(HTMLFormat.TUStatusColumn);
                        }
                        statusString.append(k);
                        boolean subscript = false;
                        if (tu.bookmark) {
                            subscript = true;
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('R');
                        }
                        if (!tu.propagate) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append("nP");
                        } else if (prop || tu.autopropagated) {
                            if (!subscript) {
                                subscript = true;
                                statusString.append(HTMLFormat.subStart);
                            }
                            statusString.append('P');
                        }

                        if (subscript)
                            statusString.append(HTMLFormat.subEnd);
                        // display id if different
                        if (tunitsFilter != null) {
                            final int realID = tu.getUnitID();
                            if (realID != k) {
                                statusString.append("<br>");
                                statusString.append("<span>");
                                statusString.append(tu.getUnitID());
                                statusString.append("</span>");
                            }
                            currentID = "$" + tu.getUnitID();
                        }

                        final int t = tu.getMatchType();
                        if (t != -1) {
                            final StringBuilder matchString = new StringBuilder();
                            int v;
                            if (t == 1) {
                                v = tu.getMatch();
                                if (v < 101)
                                    matchString.append(HTMLFormat.match100);
                                else if (v == 101)
                                    matchString.append(HTMLFormat.match101);
                                else if (v == 102)
                                    matchString.append(HTMLFormat.match102);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 2) {
                                v = tu.getMatch();
                                matchString.append(HTMLFormat.matchFuzzy);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 3 && AppPreferences.labelAA) {
                                matchString.append(HTMLFormat.matchAA);

                                matchString.append("CT");
                                matchString.append("</span>");
                            } else if (t == 4 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchMT);

                                matchString.append("MT");
                                matchString.append("</span>");
                            } else if (t == 0 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchAI);

                                matchString.append("AI");
                                matchString.append("</span>");
                            } else if (t == 5 && AppPreferences.labelHT) {
                                matchString.append(HTMLFormat.matchHT);

                                matchString.append("HT");
                                matchString.append("</span>");
                            }
                            if (tu.edited && AppPreferences.labelEdited) {
                                matchString.append(HTMLFormat.subStart);
                                matchString.append('*');
                                matchString.append(HTMLFormat.subEnd);
                            }
                            statusString.append("<br>");
                            statusString.append(matchString);
                        }

                    }
                    statusString.append(HTMLFormat.eCol);
                    statusString.append(HTMLFormat.eRow);
                    statusString.append(HTMLFormat.endTable);
                    statusString.append(HTMLFormat.endHTML);
                    topui.getTargetView().setCurrentTUStatus(statusString.toString(), currentID);
                    // end of current TU status rendering
                } else {
                    // render the source and target row
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    html.append("<p id=").append(i).append(">");
                    html.append(source);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(column);
                    html.append("<p id=").append(i).append(">");
                    html.append(target);
                    html.append("</p>");
                    // Under a filter the row also links to "$" with the unit id, or with the unit
                    // number in a multi-file project without glued lists.
                    if (tunitsFilter != null) {
                        int id = tu.getUnitID();
                        if (multi > 1 && tunitsGlued == null && tunitsSGlued == null)
                            id = tu.getUnitNumber();
                        html.append("<div align=right>");
                        html.append("<A HREF=$").append(id).append("><b>").append(id).append("</b></A>");
                        html.append("</div>");
                    }
                    html.append(HTMLFormat.eCol);
                    StringBuilder statusString = new StringBuilder(64);
                    if (tu.percent != null) {
                        if (state == 1) {
                            html.append(HTMLFormat.TUReviewStatusColumn);
                        } else if (state == 2) {
                            html.append(HTMLFormat.TUApprovedStatusColumn);
                        } else if (state == 3) {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else {
                            html.append(HTMLFormat.TUStatusColumn);
                        }

                        html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                        if (tu.bookmark) {
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('R');
                        }
                        if (!tu.propagate) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append("nP");
                        } else if (prop || tu.autopropagated) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('P');
                        }
                        // The subscript end is appended after the flags, because the flags were
                        // collected without it.
                        if (statusString.length() > 0) {
                            html.append(statusString);
                            html.append(HTMLFormat.subEnd);
                        }
                        html.append("<br>");
                        if (tu.getMatch() < 100) {
                            html.append(HTMLFormat.matchFuzzySDL);
                        } else {
                            html.append(HTMLFormat.match100SDL);
                        }
                        html.append(tu.percent);
                        html.append("</span>");
                        if (tu.edited) {
                            html.append(HTMLFormat.subStart);
                            html.append('*');
                            html.append(HTMLFormat.subEnd);
                        }
                    } else {
                        if (state == 1) {
                            html.append(HTMLFormat.TUReviewStatusColumn);
                        } else if (state == 2) {
                            html.append(HTMLFormat.TUApprovedStatusColumn);
                        } else if (state == 3) {
                            html.append(HTMLFormat.TURejectedStatusColumn);
                        } else {
                            html.append(HTMLFormat.TUStatusColumn);
                        }

                        html.append("<a href=#").append(i).append("><b>").append(k).append("\u200b</b></a>");
                        if (tu.bookmark) {
                            statusString.append(HTMLFormat.subStart);
                            statusString.append('B');
                        }
                        if (tu.locked) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('L');
                        }
                        if (tu.repetition || tu.repetitionFirst) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('R');
                        }
                        // This branch tests propagation before the no-propagate flag, so a unit
                        // with both shows P.
                        if (prop || tu.autopropagated) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append('P');
                        } else if (!tu.propagate) {
                            if (statusString.length() == 0)
                                statusString.append(HTMLFormat.subStart);
                            statusString.append("nP");
                        }
                        if (statusString.length() > 0) {
                            html.append(statusString);
                            html.append(HTMLFormat.subEnd);
                        }

                        html.append("<br>");
                        final int t = tu.getMatchType();
                        if (t != -1) {
                            final StringBuilder matchString = new StringBuilder();
                            int v;
                            if (t == 1) {
                                v = tu.getMatch();
                                if (v < 101)
                                    matchString.append(HTMLFormat.match100);
                                else if (v == 101)
                                    matchString.append(HTMLFormat.match101);
                                else if (v == 102)
                                    matchString.append(HTMLFormat.match102);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 2) {
                                v = tu.getMatch();
                                matchString.append(HTMLFormat.matchFuzzy);

                                matchString.append(v);
                                matchString.append("%");
                                matchString.append("</span>");
                            } else if (t == 3 && AppPreferences.labelAA) {
                                matchString.append(HTMLFormat.matchAA);

                                matchString.append("CT");
                                matchString.append("</span>");
                            } else if (t == 4 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchMT);

                                matchString.append("MT");
                                matchString.append("</span>");
                            } else if (t == 0 && AppPreferences.labelMT) {
                                matchString.append(HTMLFormat.matchAI);

                                matchString.append("AI");
                                matchString.append("</span>");
                            } else if (t == 5 && AppPreferences.labelHT) {
                                matchString.append(HTMLFormat.matchHT);

                                matchString.append("HT");
                                matchString.append("</span>");
                            }
                            if (tu.edited && AppPreferences.labelEdited) {
                                matchString.append(HTMLFormat.subStart);
                                matchString.append('*');
                                matchString.append(HTMLFormat.subEnd);
                            }
                            html.append(matchString);
                        }
                    }
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
                // Alternatives are listed only for the marked unit, each in its own row after the
                // status panel, with an empty first cell.
                if (marked == i) {
                    if (atrans != null && atrans.size() > 0) {
                        AltTrans alt;
                        String att;
                        int acount = -1;
                        for (final Iterator ai = atrans.iterator(); ai.hasNext(); ) {
                            acount++;
                            alt = (AltTrans) ai.next();
                            if (alt != null) {
                                tut = alt.getTarget();
                                if (tut != null) {
                                    att = alt.getTargetText();
                                    if (att.length() > 0) {
                                        html.append(HTMLFormat.sRow);
                                        html.append(HTMLFormat.TURightColumn);
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.TURightAltTransColumn);
                                        html.append("<p>");
                                        html.append(att);
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.TUStatusColumnCurrent);
                                        html.append("<a href=#").append(i).append("_A").append(acount).append("><b>").append("A").append(acount + 1).append("</b></a>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.eRow);
                                    }
                                }
                            }

                        }

                    }
                }
                if (nhtml.length() > 0)
                    html.append(nhtml);
                if (topGrid)
                    header1.append(html);
                else
                    header2.append(html);
                
                // add contexts of the current TU to filtered content
                if ((marked == i) && tunitsFilter != null && AppPreferences.contextInFilter) {
                    final XLIFFUnit tucontextPrev = tu.getPreviousTranslationUnit();
                    if (tucontextPrev != null) {
                        header1.append(HTMLFormat.sRow);
                        header1.append(HTMLFormat.currentTUContextRightColumn);
                        String context = tucontextPrev.getCurrentSourceXMLText();
                        header1.append("<p>");
                        header1.append(context);
                        header1.append("</p>");
                        header1.append(HTMLFormat.eCol);
                        header1.append(HTMLFormat.currentTUContextRightColumn);
                        context = tucontextPrev.getCurrentTargetXMLText();
                        header1.append("<p>");
                        header1.append(context);
                        header1.append("</p>");
                        header1.append(HTMLFormat.eCol);
                        header1.append(HTMLFormat.TUStatusColumn);
                        header1.append("<a href=$").append(tucontextPrev.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                        header1.append(HTMLFormat.eCol);
                        header1.append(HTMLFormat.eRow);
                    }
                    final XLIFFUnit tucontextNext = tu.getNextTranslationUnit();
                    if (tucontextNext != null) {
                        header2.append(HTMLFormat.sRow);
                        header2.append(HTMLFormat.currentTUContextRightColumn);
                        String context = tucontextNext.getCurrentSourceXMLText();
                        header2.append("<p>");
                        header2.append(context);
                        header2.append("</p>");
                        header2.append(HTMLFormat.eCol);
                        header2.append(HTMLFormat.currentTUContextRightColumn);
                        context = tucontextNext.getCurrentTargetXMLText();
                        header2.append("<p>");
                        header2.append(context);
                        header2.append("</p>");
                        header2.append(HTMLFormat.eCol);
                        header2.append(HTMLFormat.TUStatusColumn);
                        header2.append("<a href=$").append(tucontextNext.getUnitID()).append("><b>").append("CTX").append("</b></a>");
                        header2.append(HTMLFormat.eCol);
                        header2.append(HTMLFormat.eRow);
                    }
                }

                i++;
                gap--;
                if (gap == 0)
                    break;
            }

            // close both grids
            header1.append(HTMLFormat.endTable);
            header1.append(HTMLFormat.endHTML);
            header2.append(HTMLFormat.endTable);
            header2.append(HTMLFormat.endHTML);
        }
        lastTU = false;
        final String[] arr = {header1.toString(), header2.toString()};
        return arr;
    }

	public void showContent(String s, final boolean start) {
		// Installs one HTML page in the project pane, switching the pane to HTML if needed, and
		// empties the second pane. The pane must sit in a viewport inside a scroll pane, because
		// the parents are cast to reach the scroll bar.
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			// setInnerHTML replaces all content under the root element.
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
			JViewport vp = (JViewport) pane.getParent();
			final JScrollPane scroll = (JScrollPane) vp.getParent();
			// The scroll is posted to the event thread so that it runs after the new document has
			// been laid out; start picks the top, otherwise the bottom.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (start) {
						// Go to the top
						scroll.getVerticalScrollBar().setValue(0);
					} else {
						// Go to the bottom
						JScrollBar bar = scroll.getVerticalScrollBar();
						bar.setValue(bar.getMaximum());
					}
				}
			});

			// A second pane, when present, is emptied so it does not keep the rows of a previous
			// split page.
			JTextPane pane2 = prview.getProjectPane2();
			if (pane2 != null) {
				type = pane2.getContentType();
				if (!type.equals("text/html")) {
					pane2.setContentType("text/html");
				}
				htmldoc = (HTMLDocument) pane2.getDocument();
				htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(),
						"<html></html>");
				pane2.setCaretPosition(0);
			}
			// A full render ends the incremental append count.
			newSegment = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showSplitContent(String[] arr, final boolean start) {
		// Puts the upper document in the first pane and the lower one in the second. Only the
		// first pane is scrolled; the second starts at its top through the caret.
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[0]);
			JViewport vp = (JViewport) pane.getParent();
			final JScrollPane scroll = (JScrollPane) vp.getParent();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (start) {
						// Go to the top
						scroll.getVerticalScrollBar().setValue(0);
					} else {
						// Go to the bottom
						JScrollBar bar = scroll.getVerticalScrollBar();
						bar.setValue(bar.getMaximum());
					}
				}
			});

			JTextPane pane2 = prview.getProjectPane2();
			if (pane2 != null) {
				String type2 = pane2.getContentType();
				if (!type2.equals("text/html")) {
					pane2.setContentType("text/html");
				}
				HTMLDocument htmldoc2 = (HTMLDocument) pane2.getDocument();
				htmldoc2
						.setInnerHTML(htmldoc2.getDefaultRootElement(), arr[1]);
				pane2.setCaretPosition(0);
			}
			newSegment = 0;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// applies the pending search-and-replace to the unit's source or target
	public void replaceBeforeEdit(XLIFFUnit tu) {
		// Acts only while a replace-and-edit search has left a replacement. Locked units are never
		// changed, and the side is the one recorded by that search.
		if (replaceString != null) {
			if (tu.locked == false) {
				if (replaceInSource == true) {
					XMLElement tus = tu.getSource();
					if (tus != null) {
						boolean replaced = XMLHelper.replaceInXML(tus, searchPattern,
								replaceString);
						// For units of an external-tool XLIFF, a successful replacement also
						// refreshes the parent target segment.
						if (xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
					}
				} else {
					XMLElement tut = tu.getTarget();
					if (tut != null) {
						boolean replaced = XMLHelper.replaceInXML(tut, searchPattern,
								replaceString);
						if (xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
					}
				}
			}
		}
	}

	public void goToContent(String s, int i) {
		// Loads a page and scrolls to the row numbered i + 1, so i = 41 looks for 42. The number
		// is searched with its trailing zero-width space, so 42 is not found inside 420. Any
		// exception is ignored.
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
			// Searching the document text rather than the HTML finds the number as it is
			// displayed.
			String text = htmldoc.getText(0, htmldoc.getLength());
			// segment numbers are followed by a zero-width space marker
			String ii = Integer.toString(i + 1) + "\u200b"; 
			int index = text.indexOf(ii);
			// scroll to the segment
	        if(index != -1) prview.scrollToSegment(index);
			newSegment = 0;
		} catch (Exception e) {
		}
	}

	public void goToSplitContent(String[] arr, int i) {
		// Scroll adjustment is switched off while both documents are replaced, and turned back on
		// later on the event thread once the panes have settled. No scrolling to the unit is done
		// here.
		prview.setAdjustmentType(false);
		try {
			JTextPane pane = prview.getProjectPane();
			String type = pane.getContentType();
			if (!type.equals("text/html")) {
				pane.setContentType("text/html");
			}
			HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
			htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[0]);

			JTextPane pane2 = prview.getProjectPane2();
			if (pane2 != null) {
				type = pane2.getContentType();
				if (!type.equals("text/html")) {
					pane2.setContentType("text/html");
				}
				htmldoc = (HTMLDocument) pane2.getDocument();
				htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[1]);
				pane2.setCaretPosition(0);
			}
			newSegment = 0;
		} catch (Exception e) {
		}
		
		 SwingUtilities.invokeLater(new Runnable(){
	            public void run() {
	            	prview.setAdjustmentType(true);
	            }
	     });
	}

	/**
	 * Shows the last page of the given view mode, or of the QA grid while QA filtering is on,
	 * scrolled to its bottom.
	 */
	public void setViewMode(int mode) {
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(0);
				showContent(content, false);
			} else {
				String[] arr = fetchQAGridSplitContent(0);
				showSplitContent(arr, false);
			}
		} else if (mode == 1) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchGridContent(0);
				showContent(content, false);
			} else {
				String[] arr = fetchGridSplitContent(0);
				showSplitContent(arr, false);
			}
		} else if (mode == 0) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(true, 0);
				showContent(content, false);
			} else {
				String[] arr = fetchContentSplit(true, 0);
				showSplitContent(arr, false);
			}
		} else if (mode == 2) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(false, 0);
				showContent(content, false);
			} else {
				String[] arr = fetchContentSplit(false, 0);
				showSplitContent(arr, false);
			}
		}
	}

	/**
	 * Re-centres on the last browsed unit, or shows the last page when no unit has been browsed.
	 */
	public void refreshView() {
		if (currentTUIndex != -1) {
			browseToUnit(currentTUIndex);
		} else {
			setViewMode(AppPreferences.projectView);
		}
	}

	/**
	 * Advances one page in the current view; after the last page, the fetch wraps to the first.
	 */
	public void nextTUS() {
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(1);
				showContent(content, true);
			} else {
				String[] arr = fetchQAGridSplitContent(1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 0) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(true, 1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(true, 1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 1) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchGridContent(1);
				showContent(content, true);
			} else {
				String[] arr = fetchGridSplitContent(1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 2) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(false, 1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(false, 1);
				showSplitContent(arr, true);
			}
		}
	}

	/**
	 * Goes back one page; from the first page, the fetch wraps to the last.
	 */
	public void previousTUS() {
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(-1);
				showContent(content, true);
			} else {
				String[] arr = fetchQAGridSplitContent(-1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 0) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(true, -1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(true, -1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 1) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchGridContent(-1);
				showContent(content, true);
			} else {
				String[] arr = fetchGridSplitContent(-1);
				showSplitContent(arr, true);
			}
		} else if (AppPreferences.projectView == 2) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchContent(false, -1);
				showContent(content, true);
			} else {
				String[] arr = fetchContentSplit(false, -1);
				showSplitContent(arr, true);
			}
		}
	}

	
	/**
	 * Appends the current file's last unit to the grid pane as a new row without re-rendering.
	 * After a page's worth of appends, it re-renders the last page instead, and showContent or
	 * showSplitContent resets the count.
	 */
	public void updateSegmentView() {
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		} else {
			// The full last-page render replaces all appended rows and already includes the new
			// unit, so the method returns.
			if (newSegment == AppPreferences.pagesize) {
				if (qafilter == false) {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchGridSplitContent(0);
						showSplitContent(arr, false);
					}
				} else {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchQAGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchQAGridSplitContent(0);
						showSplitContent(arr, false);
					}
				}
				return;
			}
		}

		newSegment++;
		// When getlastTU gives null, nothing is appended, although the count has already been
		// incremented.
		XLIFFUnit tu = currentFile.getBody().getlastTU();
		if (tu == null)
			return;
		try {
			StringBuilder html = new StringBuilder();
			String sCol = HTMLFormat.TUContentRightColumn, eCol = "</TD>", sRow = "<TR>", eRow = "</TR>";

			JTextPane pane = prview.getProjectPane();
			HTMLDocument doc = (HTMLDocument) pane.getDocument();

			// After a view change or a search, the pane is replaced by an empty grid table before
			// the first append.
			if (resetView) {
				String startTable = HTMLFormat.startGrid;
				String endTable = "</TABLE>";

				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(HTMLFormat.projectStyles);
				sb.append("<body>");
				sb.append(startTable);
				sb.append(endTable);
				doc.setInnerHTML(doc.getDefaultRootElement(), sb.toString());
				resetView = false;
			}

			String source = tu.getCurrentSourceXMLText();
			String target = tu.getCurrentTargetXMLText();
			// The new unit is taken to be the last entry of the file's unit list, so its index is
			// size - 1 and its number is size.
			int index = currentFile.getBody().getTransUnits().size() - 1;
			int k = index + 1;

			html.append(sRow);
			html.append(sCol);
			html.append("<p>");
			html.append(source);
			html.append("</p>");
			html.append(eCol);
			html.append(sCol);

			html.append("<p>");
			html.append(target);
			html.append("</p>");
			html.append(eCol);

			html.append(HTMLFormat.TUStatusColumn);
			html.append("<A HREF=#").append(index).append("><b>").append(k)
					.append("\u200b</b></A>");
			html.append(eCol);
			html.append(eRow);

			Element elem;
			// The row is inserted at the end of an element reached by a fixed path from the
			// document root: the last child of the second child of the root's first child. It
			// therefore relies on the layout written by the last render.
			int ne = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElementCount();
			elem = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElement(ne - 1);

			if (elem != null) {
				doc.insertBeforeEnd(elem, html.toString());

				// Scrolled to the bottom so the new row is visible.
				JViewport vp = (JViewport) pane.getParent();
				final JScrollPane scroll = (JScrollPane) vp.getParent();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JScrollBar bar = scroll.getVerticalScrollBar();
						bar.setValue(bar.getMaximum());
					}
				});
			}
		} catch (BadLocationException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Target-only variant of updateSegmentView for the single-column view: one target cell and a
	 * right-aligned number link.
	 */
	public void updateContentView() {
		XliffFile currentFile = xliff.getCurrentFile();
		if (currentFile == null) {
			return;
		} else {
			if (newSegment == AppPreferences.pagesize) {
				if (qafilter == false) {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchGridSplitContent(0);
						showSplitContent(arr, false);
					}
				} else {
					if (AppPreferences.windowsLayout != 6) {
						String content = fetchQAGridContent(0);
						showContent(content, false);
					} else {
						String[] arr = fetchQAGridSplitContent(0);
						showSplitContent(arr, false);
					}
				}
				return;
			}
		}

		newSegment++;
		XLIFFUnit tu = currentFile.getBody().getlastTU();
		if (tu == null)
			return;
				
		try {
			StringBuilder html = new StringBuilder();
			String sCol = HTMLFormat.TUTargetLeftColumn, sTCol = "<TD BORDER=0 VALIGN=CENTER ALIGN=RIGHT>", eCol = "</TD>", sRow = "<TR>", eRow = "</TR>";

			JTextPane pane = prview.getProjectPane();
			HTMLDocument doc = (HTMLDocument) pane.getDocument();

			if (resetView) {
				// The reset table here is a plain table, not the grid start used by the grid view.
				String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=0 CELLPADDING=1>";
				String endTable = "</TABLE>";

				StringBuilder sb = new StringBuilder();
				sb.append("<html>");
				sb.append(HTMLFormat.projectStyles);
				sb.append("<body>");
				sb.append(startTable);
				sb.append(endTable);
				doc.setInnerHTML(doc.getDefaultRootElement(), sb.toString());
				resetView = false;
			}

			String target = tu.getCurrentTargetXMLText();
			int index = currentFile.getBody().getTransUnits().size() - 1;
			int k = index + 1;

			html.append(sRow);
			html.append(sCol);
			html.append("<p>");
			html.append(target);
			html.append("</p>");
			html.append(eCol);
			
			html.append(sTCol); // for target right
			html.append("<A HREF=#").append(index).append("><b>").append(k)
					.append("\u200b</b></A>");
			html.append(eCol);
			html.append(eRow);

			Element elem;
			int ne = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElementCount();
			elem = doc.getDefaultRootElement().getElement(0).getElement(1)
					.getElement(ne - 1);

			if (elem != null) {
				doc.insertBeforeEnd(elem, html.toString());
				JViewport vp = (JViewport) pane.getParent();
				final JScrollPane scroll = (JScrollPane) vp.getParent();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						JScrollBar bar = scroll.getVerticalScrollBar();
						bar.setValue(bar.getMaximum());
					}
				});
			}
		} catch (BadLocationException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
		}
	}


	Pattern urlPattern = Pattern
			.compile("(((https?|file)://+|www\\.)[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)");

	// wraps every URL found in the text in an anchor tag
	private String findURLLink(String string) {
		// Wraps each address found in an anchor whose href and text are that address. Backslashes
		// and dollars are escaped first, because appendReplacement treats them specially. Text
		// between addresses is kept as it is.
		Matcher m = urlPattern.matcher(string);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String group = m.group();

			if (group.indexOf('\\') != -1) {
				group = group.replace("\\", "\\\\");
			}
			if (group.indexOf('$') != -1) {
				group = group.replace("$", "\\$");
			}

			StringBuilder sb2 = new StringBuilder();
			sb2.append("<a color=blue href=").append(group).append(">")
					.append(group).append("</a>");
			m.appendReplacement(sb, sb2.toString());

		}
		m.appendTail(sb);
		return sb.toString();
	}
}
