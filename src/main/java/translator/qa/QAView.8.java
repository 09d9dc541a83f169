package translator.qa;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.TranslationUnitMap;
import translator.XMLElement;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.tmx.TMXUnitVariant;
import translator.tmx.TMXView;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * QA checks over XLIFF, TTX and TMX units; each check records an Issue on each offending unit and
 * adds that unit to the filter collection, so the filter ends up holding only units with at least
 * one issue.
 */
public class QAView {

	/**
	 * Only used when tunitsSetFilter is null; one of the two must be non-null before any check
	 * runs or adding a flagged unit fails.
	 */
	private List tunitsFilter; //used if we use the list rather than a LinkedHashSet
	/**
	 * A LinkedHashSet keeps the order units were first flagged and stores a unit only once even
	 * when several checks flag it.
	 */
	private LinkedHashSet tunitsSetFilter;
	/**
	 * TMX units carry no issue list of their own, so their issues are kept here keyed by unit,
	 * each value a List of Issue. Being static, entries from every instance and every run share
	 * this one map.
	 */
	private static HashMap issuesTMX;

	/**
	 * check if translations are identical to source 
	 * @param tmx
	 */
	private void sameSegmentsCheckTMX(TMX tmx) {
		Collection tunits = null;
		// Unit selection order: the view's filtered units when that preference is set, otherwise
		// the glued units, otherwise every unit in the memory. A null result at each step falls
		// through to the next.
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		// A memory with no units produces no issues rather than failing.
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but...
			// Entries of any other type in the collection are skipped silently.
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				// Units lacking either language variant cannot be compared and are skipped.
				if (tuvt == null || tuvs == null)
					continue;
				String t = tuvt.getSegmentText();
				String s = tuvs.getSegmentText();
				Issue issue = null;
				//for a match we need to ensure that the target is not null or the source is not null 
				//to protect against the very unusual case where a source is not specified
				if (t != null && s != null && t.equals(s)) {
					issue = new Issue(6);
					issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SAME AS SOURCE"));
					// The first issue for a unit creates its list; later issues from other checks
					// append to that list.
					Object object = issuesTMX.get(tu);
					if (object != null) {
						List issues = (List)object;
						issues.add(issue);
					}
					else {
						List issues = new ArrayList(2);
						issues.add(issue);
						issuesTMX.put(tu, issues);
					}
				}
				// The unit goes into the filter once per raised issue; with the list filter a unit
				// flagged by several checks appears several times.
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}

	/**
	 * check if segment target length is greater than specified length
	 * @param xliff
	 */
	private void maxLengthCheckXliff(XLIFF xliff) {
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				// With no filtered or glued units, only the current file's body is checked, not
				// the other files in the document.
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could be!
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				// Locked and non-translatable units are never checked.
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				// Units in state 1 are skipped unless the preference to include them is set.
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				// A unit without a target is never flagged, however long its source.
				if (target != null) {
					String t = tu.getTargetText();			
					int tl = t.length();
					// Length is in UTF-16 chars, so a character outside the Basic Multilingual
					// Plane counts as two. A length equal to the limit passes.
					if (tl > AppPreferences.qaMaxLength) {
						issue = new Issue(19);
						// XLIFF units hold their own issues, so nothing is added to issuesTMX
						// here.
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT LENGTH") + "=" + Integer.toString(tl));
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if segment target length is greater than specified length
	 * @param tmx
	 */
	private void maxLengthCheckTMX(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				if (tuvt == null)
					continue;
				String t = tuvt.getSegmentText();
				Issue issue = null;
				// A variant without segment text is treated as passing.
				if (t != null) {	
					int tl = t.length();
					if (tl > AppPreferences.qaMaxLength) {
						issue = new Issue(19);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT LENGTH") + "=" + Integer.toString(tl));
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List)object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference as a percentage between source and target is greater than x%
	 * @param xliff
	 */
	private void lengthDifferenceCheckXliff(XLIFF xliff) {
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could be!
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;			
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String s = tu.getSourceText();
					String t = tu.getTargetText();			
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					// The percentage is taken against the longer string, so it stays between 0 and
					// 100: source 10, target 15 gives 5/15*100 = 33.3%. An empty source or target
					// against a non-empty one gives 100%; equal lengths, including both empty,
					// give 0.
					if (sl > tl) {
						diff = (sl - tl)/sl * 100;
					}
					else if (tl > sl) {
						diff = (tl - sl)/tl * 100;
					}
					// Truncation only affects the message text; the comparison below uses the
					// unrounded diff, so 12 vs 10 chars gives 16.66%, reported as 16% but compared
					// as 16.66.
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifference) {
						issue = new Issue(17);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + "%");
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference in characters between source and target is greater than x characters
	 * @param xliff
	 */
	private void lengthDifferenceCheckXliffChars(XLIFF xliff) {
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String s = tu.getSourceText();
					String t = tu.getTargetText();			
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					// Absolute difference in characters; source 20 and target 27 give 7, flagged
					// only when the limit is below 7.
					if (sl > tl) {
						diff = (sl - tl);
					}
					else if (tl > sl) {
						diff = (tl - sl);
					}
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifferenceChars) {
						issue = new Issue(18);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + " chars");
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference as a percentage between source and target is greater than x%
	 * @param tmx
	 */
	private void lengthDifferenceCheckTMX(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {		
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvt == null || tuvs == null)
					continue;
				String t = tuvt.getSegmentText();
				String s = tuvs.getSegmentText();
				Issue issue = null;
				// Both texts must be present; a missing side is not treated as empty and raises no
				// issue.
				if (t != null && s != null) {		
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					if (sl > tl) {
						diff = (sl - tl)/sl * 100;
					}
					else if (tl > sl) {
						diff = (tl - sl)/tl * 100;
					}
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifference) {
						issue = new Issue(17);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + "%");
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List)object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference in characters between source and target is greater than x characters
	 * @param tmx
	 */
	private void lengthDifferenceCheckTMXChars(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvt == null || tuvs == null)
					continue;
				String t = tuvt.getSegmentText();	
				String s = tuvs.getSegmentText();
				Issue issue = null;
				if (t != null && s != null) {		
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					if (sl > tl) {
						diff = (sl - tl);
					}
					else if (tl > sl) {
						diff = (tl - sl);
					}
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifferenceChars) {
						issue = new Issue(18);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + " chars");
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List)object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}				
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if there are double words in target
	 * @param xliff
	 */
	private void doubleWordsCheckXliff(XLIFF xliff) {
		Pattern p = Pattern.compile("\\b(\\w+)\\s+\\1\\b");
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					// Trimming first means text made only of whitespace counts as empty and is
					// skipped.
					String t = tu.getTargetText().trim();
					if (t.length() > 0) {					
						// Punctuation is stripped first so that "the, the" is treated as a repeat
						// of "the". The regex built from the preference is applied to the already
						// trimmed text.
						t = t.replaceAll(AppPreferences.punctuation, "");
						// Splitting on single spaces leaves empty entries where spaces repeat;
						// these are skipped below but still replace the remembered word, so "the
						// the" (two spaces) is not flagged, while "the the" is.
						String[] words = t.split(" ");
						String word = null;
						String string = null;
						boolean doubleWord = false;
						// Only neighbouring words are compared; the first word has nothing before
						// it and just becomes the remembered word.
						for (int i = 0; i < words.length; i++) {
							string = words[i].trim();
							if ((i > 0) && (string.length() > 0)){
								// Comparison is case sensitive, so "The the" is not reported.
								if (string.equals(word)) {
									doubleWord = true;
									break;
								}
							}
							word = string;
						}
						if (doubleWord) {
							// The pattern is only used to give the Issue a matcher for locating
							// the repeat; whether an issue is raised depends on the word loop
							// above, not on this pattern.
							Matcher ma = p.matcher(t);
							issue = new Issue(8);
							issue.setQuery(ma, false);
							tu.addIssue(issue);
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS"));
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if there are double words in target
	 * @param ttx
	 */
	private void doubleWordsCheckTTX(TTX ttx) {
		Pattern p = Pattern.compile("\\b(\\w+)\\s+\\1\\b");
		// TTX units ignore the filtered-segments preference and use glued units or the current
		// file only, with no locked or translate flag checks.
		List tunits = ttx.getView().getGluedUnits();
		if (tunits == null)
			tunits = ttx.getCurrentFile().getTransUnits();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen
			if (o instanceof TTXUnit) {		
				TTXUnit tu = (TTXUnit) o;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String t = tu.getTargetText().trim();
					if (t.length() > 0) {					
						t = t.replaceAll(AppPreferences.punctuation, "");
						String[] words = t.split(" ");
						String word = null;
						String string = null;
						boolean doubleWord = false;
						for (int i = 0; i < words.length; i++) {
							string = words[i].trim();
							if ((i > 0) && (string.length() > 0)){
								if (string.equals(word)) {
									doubleWord = true;
									break;
								}
							}
							word = string;
						}
						if (doubleWord) {
							Matcher ma = p.matcher(t);
							issue = new Issue(8);
							issue.setQuery(ma, false);
							tu.addIssue(issue);
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS"));
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if there are double words in target
	 * @param tmx
	 */
	private void doubleWordsCheckTMX(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		// The TMX variant does not trim the target, and the source variant is only required to
		// exist, not used.
		Pattern p = Pattern.compile("\\b(\\w+)\\s+\\1\\b");
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvt == null || tuvs == null)
					continue;
				String target = tuvt.getSegmentText();
				// An empty target skips the unit before any filter update.
				if ((target == null) || target.length() == 0)
					continue;
				target = target.replaceAll(AppPreferences.punctuation, "");
				Issue issue = null;
				String[] words = target.split(" ");
				String word = null;
				String string = null;
				boolean doubleWord = false;
				for (int i = 0; i < words.length; i++) {
					string = words[i].trim();
					if ((i > 0) && (string.length() > 0)){
						if (string.equals(word)) {
							doubleWord = true;
							break;
						}
					}
					word = string;
				}
				if (doubleWord) {
					Matcher ma = p.matcher(target);
					issue = new Issue(8);
					issue.setQuery(ma, false);
					issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS"));
					Object object = issuesTMX.get(tu);
					if (object != null) {
						List issues = (List)object;
						issues.add(issue);
					}
					else {
						List issues = new ArrayList(2);
						issues.add(issue);
						issuesTMX.put(tu, issues);
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}

}
