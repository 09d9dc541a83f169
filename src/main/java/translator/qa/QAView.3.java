package translator.qa;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import javax.swing.JOptionPane;

import translator.AppPreferences;
import translator.GlossaryResource;
import translator.MainView;
import translator.ProjectView;
import translator.ResourceView;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Runs QA checks over the open project's segments and collects flagged units or Fixable results
 * into tunitsSetFilter when it is set, otherwise into tunitsFilter; each check records its numeric
 * id in lastFilters.
 */
public class QAView {
    
    private MainView topui;
    private ProjectView prview;
    private List tunitsFilter;
    private LinkedHashSet tunitsSetFilter;
    private List lastFilters;
    private boolean checkStart;

    /**
     * The project format is chosen in the fixed order XLIFF, then TTX, then TMX; only the first
     * non-null one is checked. The id 10 is recorded even when no format is loaded.
     */
    private void sameSegmentsCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            sameSegmentsCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                sameSegmentsCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    sameSegmentsCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(10));
    }
    
    /**
     * TTX projects only get a message here, yet id 18 is still added to lastFilters after the
     * dialog.
     */
    private void sameSourceDifferentTargetCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    sameSourceDifferentTargetXLIFF(xliff);
	else {
	    TTX ttx = prview.getProject().getTTX();
	    if (ttx != null)
		JOptionPane.showMessageDialog(topui, "Not supported QA action for this file format");
	    else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    sameSourceDifferentTargetTMX(tmx);
                }
            }
	}
	lastFilters.add(Integer.valueOf(18));
    }

    /**
     * Same as the previous check: for TTX a message is shown and id 19 is still recorded
     * afterwards.
     */
    private void sameTargetDifferentSourceCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    sameTargetDifferentSourceXLIFF(xliff);
	else {
	    TTX ttx = prview.getProject().getTTX();
	    if (ttx != null)
		JOptionPane.showMessageDialog(topui, "Not supported QA action for this file format");
	    else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    sameTargetDifferentSourceTMX(tmx);
                }
            }
	}
	lastFilters.add(Integer.valueOf(19));
    }
    
    private void endPunctuationCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            endPunctCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                endPunctCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    endPunctCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(11));
    }
    
    private void capitalizationCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            capitalizationCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                capitalizationCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    capitalizationCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(12));
    }
    
    private void doubleWordsCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            doubleWordsCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                doubleWordsCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    doubleWordsCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(13));
    }

    /**
     * Only XLIFF and TMX are handled; a TTX-only project runs nothing but id 21 is recorded
     * anyway.
     */
    private void lengthDifferenceCheck(){
	XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
	    lengthDifferenceCheckXliff(xliff);
        }
	else{
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null){
	        lengthDifferenceCheckTMX(tmx);
            }
        }    
	lastFilters.add(Integer.valueOf(21));
    }

    private void lengthDifferenceCheckChars(){
	XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
	    lengthDifferenceCheckXliffChars(xliff);
        }
	else{
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null){
	        lengthDifferenceCheckTMXChars(tmx);
            }
        }    
	lastFilters.add(Integer.valueOf(22));
    }

    private void maxLengthCheck(){
       XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    maxLengthCheckXliff(xliff);
	else {
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null)
		maxLengthCheckTMX(tmx);
	}    
	lastFilters.add(Integer.valueOf(23));
    }

    /**
     * Unlike the other checks, this one records nothing in lastFilters.
     */
    private void blacklistCheck(String query, boolean language, boolean hit){
       XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
	    blacklistCheckXliff(xliff, query, language, hit);
        }
	else {
	    TTX ttx = prview.getProject().getTTX();
	    if (ttx != null){
		blacklistCheckTTX(ttx, query, language, hit);
            }else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    blacklistCheckTMX(tmx, query, language, hit);
                }
            }
	}    
    }

    /**
     * Records nothing in lastFilters; map is passed unchanged to the format-specific method.
     */
    private void findAndReplaceListCheck(HashMap map, boolean language){
       XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    findAndReplaceCheckXliff(xliff, map, language);
	else {
	    TTX ttx = prview.getProject().getTTX();
	    if (ttx != null)
		findAndReplaceCheckTTX(ttx, map, language);
	    else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null)
                    findAndReplaceCheckTMX(tmx, map, language);
            }
	}    
    }
    
    /**
     * Always returns true, even when neither XLIFF nor TMX is loaded.
     */
    private boolean translationConsistencyCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null){
	    translationConsistencyCheckXliff(xliff);
        }else {
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null){
	        translationConsistencyCheckTMX(tmx);
            }
	}    
        lastFilters.add(Integer.valueOf(14));
        return true;
    }

    /**
     * Returns false without recording id 15 when the project is TMX or when the dialog leaves
     * checkStart false. With no local memories, no dialog is shown, nothing is checked, and true
     * is still returned with id 15 added.
     */
    private boolean translationConformityCheck(){
        // Cleared before the dialog so that only a confirmation inside conformityCheckDialog can
        // start the run; a value left over from an earlier check must not count.
        checkStart = false;
        TMX tmx = prview.getProject().getTMX();
	if (tmx != null){
	    JOptionPane.showMessageDialog(topui, 
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
            // Undoes the filter that the caller may already have prepared, because this early
            // return adds no id.
            topui.resetSegmentsFilter();
            return false;
        } else {
            MemoryView mview = topui.getMemoryView();
            List mems = mview.getLocalMemories();
            // An empty list skips both the dialog and the check.
            if (mems.size() > 0){
                conformityCheckDialog(mems);
                if (!checkStart)
                    return false;
                XLIFF xliff = prview.getProject().getXLIFF();
                if (xliff != null){
                    conformityCheckXliff(xliff);
                }else{
                    TTX ttx = prview.getProject().getTTX();
                    if (ttx != null){
                        conformityCheckTTX(ttx);
                    }
                }
            }
	}
        lastFilters.add(Integer.valueOf(15));
        return true;
    }

    /**
     * Flags units whose target differs from the translation in the local memories, adds issue code
     * 12 to each, and records the unit for filtering.
     */
    private void conformityCheckXliff(XLIFF xliff){
        MemoryView mview = topui.getMemoryView();
	List tunits = null;
	// Source of units in priority order: the filtered view when the preference is on, then glued
	// units, then the raw trans-units of the current file. A null from each step falls through to
	// the next.
	if (AppPreferences.qaFilteredSegments){
	    tunits =  xliff.getView().getFilteredUnits();
        }
	if (tunits == null){
            tunits =  xliff.getView().getGluedUnits();
            if (tunits == null){
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof XLIFFUnit) {
		XLIFFUnit tu = (XLIFFUnit)o;
		// Locked and non-translatable units are never checked.
		if (tu.locked || !tu.translate)
		    continue;
		int state = tu.getState();
		// segments in state 1 are only checked when checked segments are included
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			String source = tu.getSourceText();
			// getSourceText is assumed non-null here; only an empty string is skipped.
			if (source.length() > 0){
			    boolean b = mview.translateForTargetsDifferenceCheck(source, tu);
			    if (b) {
                                Issue issue = new Issue(12);
                                tu.addIssue(issue);
                                issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT TRANSLATION"));
                                // If a set is used, the same unit or Fixable added twice is kept
                                // once, in first-insertion order; a list would keep duplicates.
                                if (tunitsSetFilter != null)
                                    tunitsSetFilter.add(tu);
                                else
                                    tunitsFilter.add(tu);
                            }
			}
		    }
		}
	    }
	}
    }

    /**
     * TTX variant: no filtered-units step, no locked/translate test, and no Issue is attached, so
     * TTX units are only collected.
     */
    private void conformityCheckTTX(TTX ttx){
        MemoryView mview = topui.getMemoryView();
	List tunits =  ttx.getView().getGluedUnits();
        if (tunits == null){
            tunits =  ttx.getCurrentFile().getTransUnits();
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof TTXUnit) {
		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			String source = tu.getSourceText();
			if (source.length() > 0){
			    boolean b = mview.translateForTargetsDifferenceCheck(source, tu);
			    if (b) {
                                if (tunitsSetFilter != null)
                                    tunitsSetFilter.add(tu);
                                else
                                    tunitsFilter.add(tu);
                            }
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Same control flow as translationConformityCheck, except that each memory whose terms check
     * is set is run in turn. Id 16 is recorded only on the true paths.
     */
    private boolean termMemoryCheck(){
        checkStart = false;
        TMX tmx = prview.getProject().getTMX();
	if (tmx != null){
	    JOptionPane.showMessageDialog(topui, 
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
            topui.resetSegmentsFilter();
            return false;
        } else {
            MemoryView mview = topui.getMemoryView();
            List mems = mview.getLocalMemories();
            if (mems.size() > 0){
                memoryTermCheckDialog(mems);
                if (!checkStart)
                    return false;
                Iterator it = mems.iterator();
                while(it.hasNext()) {
                    Object object = it.next();
                    Memory m = (Memory) object;
                    if (m.getTermsCheck()){
                        // The memory is active only while its own pass runs and is switched off
                        // again right after. An exception thrown between these two calls would
                        // leave it active.
                        m.setActive(true);
                        XLIFF xliff = prview.getProject().getXLIFF();
                        if (xliff != null){
                            termCheckXliff(xliff, m);
                        }else{
                            TTX ttx = prview.getProject().getTTX();
                            if (ttx != null){
                                termCheckTTX(ttx, m);
                            }
                        }
                        m.setActive(false);
                    }
                }
            }
	}
        lastFilters.add(Integer.valueOf(16));
        return true;
    }
    
    /**
     * The parser is set up once per memory with that memory's match type, TU map and name, and
     * reused for every unit. Non-null Fixables, not units, go into the filter.
     */
    private void termCheckXliff(XLIFF xliff, Memory m){
	List tunits = null;
	if (AppPreferences.qaFilteredSegments){
	    tunits =  xliff.getView().getFilteredUnits();
        }
	if (tunits == null){
            tunits =  xliff.getView().getGluedUnits();
            if (tunits == null){
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        // Built fresh for each memory, so settings from one memory never carry over to the next.
        ExactTermParser parser = new ExactTermParser();
        int matchType = m.getMatchType();
        parser.setMatchingType(matchType);
        parser.setTUMap(m.getTMX().getTUMap());
        parser.setMemoryName(m.getName());
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof XLIFFUnit) {
		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || !tu.translate)
		    continue;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
                        Fixable f = parser.translate(tu);
                        if (f != null){
                            if (tunitsSetFilter != null)
                                tunitsSetFilter.add(f);
                            else
                                tunitsFilter.add(f);
                        }
                    }
		}
            }
        }
    }

    /**
     * TTX variant without the filtered-units step or the locked/translate test. The memory name is
     * set after the iterator is created, which is still before parser.translate is first used.
     */
    private void termCheckTTX(TTX ttx, Memory m){
	List tunits =  ttx.getView().getGluedUnits();
        if (tunits == null){
            tunits =  ttx.getCurrentFile().getTransUnits();
        }
        ExactTermParser parser = new ExactTermParser();
        int matchType = m.getMatchType();
        parser.setMatchingType(matchType);
        parser.setTUMap(m.getTMX().getTUMap());
	Iterator it = tunits.iterator();
        parser.setMemoryName(m.getName());
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof TTXUnit) {
		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			Fixable f = parser.translate(tu);
			if (f != null){
			    if (tunitsSetFilter != null)
				tunitsSetFilter.add(f);
			    else
				tunitsFilter.add(f);
			}
		    }
		}
	    }
	}
    }

    /**
     * Same control flow as termMemoryCheck but over glossaries. A null or empty glossary list
     * skips the dialog and still returns true with id 17.
     */
    private boolean termGlossaryCheck(){
        checkStart = false;
        TMX tmx = prview.getProject().getTMX();
	if (tmx != null){
	    JOptionPane.showMessageDialog(topui,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
            topui.resetSegmentsFilter();
            return false;
        } else {
            ResourceView rview = topui.getResourceView();
            List glossList = rview.getGlossaries();
            if (glossList != null && glossList.size() > 0){
                glossaryTermCheckDialog(glossList);
                if (!checkStart)
                    return false;
                Iterator it = glossList.iterator();
                while(it.hasNext()) {
                    Object object = it.next();
                    GlossaryResource g = (GlossaryResource) object;
                    // Only glossaries marked for QA term checking take part.
                    boolean b = g.isQATermsCheck();
                    if (b){
                        XLIFF xliff = prview.getProject().getXLIFF();
                        if (xliff != null){
                            termCheckXliff(xliff, g);
                        }else{
                            TTX ttx = prview.getProject().getTTX();
                            if (ttx != null){
                                termCheckTTX(ttx, g);
                            }
                        }
                    }
                }
            }
	}
        lastFilters.add(Integer.valueOf(17));
        return true;
    }

    /**
     * Glossary overload of termCheckXliff. The same unit selection and skip rules apply; results
     * come from getGlossaryEntriesQA.
     */
    private void  termCheckXliff(XLIFF xliff, GlossaryResource g){
	List tunits = null;
	if (AppPreferences.qaFilteredSegments){
	    tunits =  xliff.getView().getFilteredUnits();
        }
	if (tunits == null){
            tunits =  xliff.getView().getGluedUnits();
            if (tunits == null){
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof XLIFFUnit) {
		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || !tu.translate)
		    continue;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			Fixable f = g.getGlossaryEntriesQA(tu);
			if (f != null){
			    if (tunitsSetFilter != null)
				tunitsSetFilter.add(f);
			    else
				tunitsFilter.add(f);
			}
		    }
		}
	    }
	}
    }

    /**
     * Glossary overload for TTX; there are no locked/translate tests, as in the other TTX
     * variants.
     */
    private void  termCheckTTX(TTX ttx, GlossaryResource g){
	List tunits =  ttx.getView().getGluedUnits();
        if (tunits == null){
            tunits =  ttx.getCurrentFile().getTransUnits();
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof TTXUnit) {
		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			Fixable f = g.getGlossaryEntriesQA(tu);
			if (f != null){
			    if (tunitsSetFilter != null)
				tunitsSetFilter.add(f);
			    else
				tunitsFilter.add(f);
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Only XLIFF is supported; any other format returns false and records no id.
     */
    private boolean nonTranslatablesCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null){
            nonTranslatablesXliff(xliff);
            lastFilters.add(Integer.valueOf(20));
            return true;
        }
        return false;
    }    
}
