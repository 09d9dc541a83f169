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

public class XliffView {
    
    MainView topui;
    ProjectView prview;
    
    private int fromIndex;
    private XLIFF xliff;
    private XliffMenu xliffmenu;
	
    private static List tunitsFilter;
    private static List tunitsNestedFilter = new ArrayList();
    
    private List tunitsGlued;
    private static List tunitsSGlued; // super glued
    private static boolean qafilter;
    
    private String query;
    private int queryType;	
    private boolean resetView = false;
    private int currentTUIndex = -1;
    public int currentTUSize = -1;
    private int newSegment = 0;

    private Set<String> extractedResults;
    
    private static Pattern latinPattern = Pattern.compile("\\p{IsLatin}+");
    private static Pattern greekPattern = Pattern.compile("\\p{IsGreek}+");
    private static Pattern cyrillicPattern = Pattern.compile("\\p{IsCyrillic}+");
    
    private static Pattern searchPattern;
    private static String replaceString;
    private static boolean replaceInSource;
    
    private boolean lastTU;
    
    
    
    /** Creates a new instance of XliffView */
    public XliffView(MainView topui, XLIFF xliff) {
            
        this.topui = topui;	
        this.prview = topui.getProjectView();
        this.xliff = xliff;
        // The super-glued list is static, so creating any view discards a super-glued list built
        // by another view.
        tunitsSGlued = null;
    }
    
    /**
     * The id is a position in the current view list, not a unit identifier; a non-numeric id
     * throws NumberFormatException and an index outside the list throws IndexOutOfBoundsException.
     */
    public XLIFFUnit getUnitInView(String id){
        
        int i = Integer.parseInt(id);
        
        List tus = getViewUnits();
        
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
     * Marks the XLIFF with the matching ID as unsaved; only the first match is changed, and
     * nothing happens when no ID matches.
     */
    void saveFlagProjectFile(int id) {
        
        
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
    
    
    public void viewTypeChanged(){
        
        resetView = true;
    }
    
    /****
     * methods to give information around the units loaded
     */
     
    public int getCurrentUnitsSize(){
        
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
     * Returns null when no current file is open, even if a filter or glued list exists.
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
     * The filter list is static, so setting it affects every XliffView instance, not only this
     * one.
     */
    public static void setQAFilteredUnits(List list) {
        
        qafilter = true;
        tunitsFilter = list;
    }
    
    public static boolean hasQAFilter() {
        
        return qafilter;
    }
    
    /**
     * In multi-filter mode an existing filter list is kept so new matches add to it; otherwise
     * every call starts with an empty list. Turning it off clears the filter together with the
     * search and replace settings and both preferences.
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
        
        if (tunitsSGlued != null)
            return tunitsSGlued;
        
        return tunitsGlued;
    }
    
    public void cancelGluedWorkflows(){
        
        if (tunitsGlued != null){
            tunitsGlued.clear();
            tunitsGlued = null;
        }
        
        if (tunitsSGlued != null){
            tunitsSGlued.clear();
            tunitsSGlued = null;
        }
    }
    
    /**
     * Super-gluing first turns off each XLIFF's own glued list and collects all their translatable
     * units into one shared static list; turning it off re-enables per-XLIFF gluing for every
     * XLIFF in the project.
     */
    public void setSuperGluedWorkflow(boolean flag){
        
        if (flag) {
            tunitsSGlued = new ArrayList();
            fillSuperGluedArray(tunitsSGlued);
        } else {
            tunitsSGlued = null;
            resetGluedWorkflow();
        }
    }
    
    private void resetGluedWorkflow() {
        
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
    
    /**
     * Gluing builds the list only once; later calls with true keep the existing list even if units
     * have changed since it was built.
     */
    public void setGluedWorkflow(boolean flag){
        
        if (flag) {
            if (tunitsGlued == null){
                tunitsGlued = new ArrayList();
                fillGluedArray(xliff, tunitsGlued);
            }
        } else tunitsGlued = null;
    }
    
    /**
     * For each file, units come from the body when no binary unit is current, otherwise from the
     * binary units of the current group, or of the whole body when no group is set. Units marked
     * not to be translated are skipped.
     */
    private void fillGluedArray(XLIFF xliff, List list){
        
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
     * Copies the super-glued or glued list when one exists. Otherwise it appends to the existing
     * filter list, which must already be non-null, and reads the current file, which must not be
     * null.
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
    
    void viewContent(XLIFFUnit tu){
        
        
        // Pane updates are queued on the event dispatch thread because Swing components must only
        // be changed there.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                
                JTextPane sourceTextArea = topui.getSourcePane();
                JTextPane targetTextArea = topui.getTargetPane();

                // save the initial content of the source and target pane
                if (sourceTextArea.getClientProperty("content")==null)
                    sourceTextArea.putClientProperty("content", sourceTextArea.getText());
                
                if (targetTextArea.getClientProperty("content")==null)
                    targetTextArea.putClientProperty("content", targetTextArea.getText());
				
                String word = topui.getResourceView().getLookUpText();

                String source = tu.getSourceText();
                if (source.length() > 0){
                    try {
                        Document doc = sourceTextArea.getDocument();
                        int length = doc.getLength();
                        // The document is cleared and refilled rather than replaced so that the
                        // pane keeps its document, and the lookup word can then be highlighted in
                        // the new text.
                        doc.remove(0, length);
                        doc.insertString(0, source, null);
                        sourceTextArea.setCaretPosition(0);
                        if (word != null && word.length() > 0)
                            topui.getSourceView().highlightWord(word);
                    }catch (BadLocationException ex) {
                        Logger.getLogger(XliffView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else sourceTextArea.setText("");
				
                String target = tu.getTargetText();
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
        
        // The menu is created lazily and reused for all later file actions.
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
        
        Statistics stats = new Statistics();
        
        List pr = prview.getProject().getProjects();
        
        List files;
        
        // Super-glued views span every XLIFF in the project, so whole-project statistics gather
        // files from all of them; otherwise only this XLIFF's files, or just the current file when
        // a single document is asked for.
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
            
            Collection set = new HashSet();
            
            Iterator it = files.iterator();
            while(it.hasNext()){
                XliffFile file = (XliffFile)it.next();
                FileBody body = file.getBody();
                if (body.getCurrentBU() == null) {
                    Collection units;
                    // A filter replaces each file's own units only for whole-document statistics;
                    // a single-document request always counts the current file's units.
                    if (tunitsFilter != null && !singeDoc)
                        units = tunitsFilter;
                    else 
                        units = body.getTransUnits();
                    Iterator ii = units.iterator();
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
				
                        String s = tu.getSourceText();
						if (s.length() > 0) {
		    	            // The set holds every source text seen so far across all files, so the
		    	            // second and later occurrences of a text count as repetitions and the
		    	            // first does not; empty sources are never counted.
		    	            boolean adds = set.add(s);
		    	            if (!adds) {
		    	            	if (!AppPreferences.noWordSeparatorSourceLanguage)
									wordCountRepetions.doWordCount(s);
								else wordCountRepetions.doCJKVWordCount(s);
		    	            	stats.repeatedChars += s.length();
		    					stats.repeatedSegments++;
		    				}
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
						String t = tu.getTargetText();
						if (t != null && t.length() > 0)
                        	if (!AppPreferences.noWordSeparatorTargetLanguage)
								wordCountAllTarget.doWordCount(t);
							else wordCountAllTarget.doCJKVWordCount(t);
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
                    Group currentGroup = body.getCurrentGroup();
                    Collection bunits;
                    if (currentGroup != null)
                        bunits = currentGroup.getBinaryUnits();
                    else 
                        bunits = body.getBinaryUnits();
                    // In the binary-unit branch word counts for checked, approved and rejected use
                    // the target text, while the plain branch uses the source text, and
                    // repetitions and untranslated words are not counted here.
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
                // With an active filter the filtered list already spans the whole view, so it is
                // walked once for the first file and the remaining files are skipped to avoid
                // counting the same units again.
                if (tunitsFilter != null && !singeDoc)
                    break;
            }
    		// Returns null, not an empty report, when every unit seen was locked or not marked for
    		// translation; callers must handle null here as well as for an empty file list.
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
			// Translated word and char figures are source-side counts: total source minus the
			// source text of segments whose target is null or blank, so a whitespace-only target
			// still counts as untranslated.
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
			
			stats.uncheckedSegments = stats.allSegments - stats.checkedSegments;
			stats.uncheckedWords = stats.allSourceWords - stats.checkedWords;
			stats.uncheckedChars = stats.allSourceChars - stats.checkedChars;
			stats.uncheckedCharsNoWhites = stats.allSourceCharsNoWhites - stats.checkedCharsNoWhites;
			stats.repeatedWords = wordCountRepetions.getWordCount();
			// This overwrites the repeatedChars total summed inside the loop, so only the word
			// counter's figure survives.
			stats.repeatedChars = wordCountRepetions.getAllCharsCount();
			stats.repeatedCharsNoWhites = wordCountRepetions.getCharsCount();

    		// Internal repetition figures come from the frequencer, created on first use;
    		// freqWords is read at indexes 0 to 3, so the returned array must hold at least four
    		// values.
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
			stats.setSourceBillingMessage(wordCountAllSource.getCountMessage());
			stats.setTargetBillingMessage(wordCountAllTarget.getCountMessage());
            return stats;
            
        }
        return null;
    }
    
}
