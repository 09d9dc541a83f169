/*
 * Declares the operations of a store of translation units looked up by source text: exact,
 * multiple, root-based and virtual matches, creating, filling and removing units, a source and
 * target language pair, function-word lists, prefix, segment and case matching modes, and progress
 * reporting through a Swing ProgressMonitor.
 */
package translator;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.ProgressMonitor;

public interface TranslationUnitMap {

	public String getMatch(String source);

	/**
	 * Returns a raw Set, so callers must cast its elements themselves.
	 */
	public Set getMatches(String source);
	public String getMatchforRoot(String sourceRoot);
	public String getVirtualMatch(String source);
	public void setVirtualMatch(String source, String target);
	public String getSourceLang();
	public String getTargetLang();
	public TranslationUnit getCurrentTU();
	public TranslationUnit getTU(String source);
	public Set getSourceSegmentsSet();
	public Collection getMapTranslationUnits();

	public void switchLang(Collection langs);
	public void setFunctionWords();	
	public List getFunctionWordsSource();
	public List getFunctionWordsTarget();

	public void createTU(final String source);	
	public void setUnitContents(String source, String target);
	public TranslationUnit getNewTU();
	public void removeTU(TranslationUnit tu);	
	/**
	 * Takes a minimum prefix length, while isPrefixMatching only reports an on or off state.
	 */
	public void setPrefixMatching(int minPrefixLen);
	public boolean isPrefixMatching();
	public void setSegmentsMode(boolean insegments);
	public boolean isSegmentsMode();
	
	public void setCaseMatching(boolean incasematching);	
	public boolean isCaseMatching();
	
	public void setLanguagePair(String sourceLang, String targetLang);
	public void setProgressMonitor(ProgressMonitor monitor);
	public int getTotalSize();
	public int getLoadedSize();	
	public Vector getSourceLangs();
	public Vector getTargetLangs();
	
	
	/**
	 * The progress methods work on the monitor given to setProgressMonitor.
	 */
	public void initProgress(int min, int max, String note);
	public ProgressMonitor getProgresBar();
	public void updateProgress(int value);
	public void cancelProgress();
	public String makePrefixes(String sourceclean);
	public int[] getPrefixLength(String sourceclean);
	public Map getPrefixList();
	public void clearMap();
	
}
