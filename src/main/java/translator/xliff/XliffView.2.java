package translator.xliff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import translator.AppPreferences;
import translator.MainView;
import translator.ProjectView;

/**
 * Provides specialized methods to access XLIFF Translation Units and
 * translation views from other UI components.
 */
public class XliffView {
	MainView topui;
	ProjectView prview;
	private int fromIndex;
        private XLIFF xliff;
	private static List tunitsFilter;
	private static List tunitsNestedFilter = new ArrayList();
	private List tunitsGlued;
	private static List tunitsSGlued;
	private static boolean qafilter;
	private boolean resetView = false;
	private int currentTUIndex = -1;
	private Set<String> extractedResults;

	/* Specialized methods for accessing Translation Units and all text views */

	// Jump from any view to a given Translation Unit index (0-n)
	public void browseToUnit(int index) {
		// Both the reported current index and the page start are set before any fetch, so the
		// content is built around the requested unit.
		currentTUIndex = index;
		fromIndex = index;
		// The QA filter takes precedence over the project view setting; layout 6 needs split
		// content, and every other layout needs a single string.
		if (qafilter) {
			if (AppPreferences.windowsLayout != 6) {
				String content = fetchQAGridContent(-2);
				goToContent(content, index);
			} else {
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
		// When the index falls outside the current page, the page start is moved to index minus
		// (pagesize + 1) before the next page is loaded; with pagesize 50 and index 120, fromIndex
		// becomes 69.
		if (index < fromIndex || index > fromIndex + AppPreferences.pagesize) {
			fromIndex = index - (AppPreferences.pagesize + 1);
			nextTUS();
		}
	}

	// Jump to the previous Translation Unit index (0-n)
	public void browseToPrevUnit(int index) {
		// The lower test uses <=, so an index equal to the page start also reloads, with that
		// index as the new start.
		if (index <= fromIndex || index > fromIndex + AppPreferences.pagesize) {
			fromIndex = index;
			previousTUS();
		}
	}

	// Jump to the last Translation Unit index (0-n)
	public void browseToLastUnit() {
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
		// An empty filter is filled from the full unit set first, so sorting with no active filter
		// sorts everything.
		if (tunitsFilter != null) {
			if (tunitsFilter.isEmpty()) {
				fillSortedArray();
			}
			Collections.sort(tunitsFilter);
                        // A non-empty result opens the editor at the first unit of the sorted
                        // list, and an empty one redraws the plain view.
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
		if (tunitsFilter != null) {
			if (tunitsFilter.isEmpty()) {
				fillSortedArray();
                    }
			if (longToShort == false) {
				// The sort is stable, so units of equal source length keep their earlier order.
				Collections.sort(tunitsFilter, new Comparator<XLIFFUnit>() {
					public int compare(XLIFFUnit tu1, XLIFFUnit tu2) {
						String s1 = tu1.getSourceText();
						String s2 = tu2.getSourceText();
						int len1 = s1.length();
						int len2 = s2.length();
						// Subtracting two string lengths cannot overflow, because both are
						// non-negative ints.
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
		// The nested filter keeps the previous filter result only when multi-filter search is on,
		// so the new range is taken from units that already passed earlier filters.
		if (!tunitsNestedFilter.isEmpty()) {
			tunitsNestedFilter.clear();
                    }
		if (tunitsFilter != null) {
			if (AppPreferences.searchMultiFilter == true) {
				tunitsNestedFilter.addAll(tunitsFilter);
                        }
        // The filter list is cleared in place, so any other view holding this static list sees the
        // change.
        tunitsFilter.clear();
                    }
		// The 1-based first number becomes a 0-based index, while lastNum stays 1-based and so
		// marks the exclusive end; for 3..5 the loop copies indices 2, 3 and 4.
		firstNum = --firstNum;
		if (firstNum > lastNum) {
			return;
		}
		List tunits;
		// The source list is chosen in a fixed order: nested filter first, then the shared glued
		// list, then this view's glued list, and the current file's units last.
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

		// The copy stops at lastNum or at the end of the list, whichever comes first, and entries
		// that are null or not XLIFFUnit are skipped.
		while (firstNum < tunits.size()) {
			Object o = tunits.get(firstNum);
			if (o != null && o instanceof XLIFFUnit) {
				XLIFFUnit tu = (XLIFFUnit) o;
				tunitsFilter.add(tu);
			}
                    firstNum++;
			if (firstNum == lastNum) {
				break;
		}
	}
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
		// A search clears the QA filter, so later browsing uses the project view modes and not the
		// QA grid.
		qafilter = false;
		String content = fetchSearchGridContent(find, replace, mode);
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
		if (replace != null) {
			List files = prview.getProject().getProjects();
                    if (files != null) {
                        // Open projects are marked unsaved after a replacement only when a shared
                        // glued list is present.
                        if (tunitsSGlued != null) {
				Iterator it = files.iterator();
				while (it.hasNext()) {
					XLIFF t = (XLIFF) it.next();
					t.saved = false;
                }
                        }
                    }

		}

		// Extracted regular expression results are shown only for search type 0 when extraction is
		// on.
		if (AppPreferences.searchExtractRegExp
				&& AppPreferences.searchType == 0) {
			String title = ResourceBundle.getBundle("translator/Bundle",
					AppPreferences.getUserLocale()).getString("REG. EXP. RESULTS");
			topui.getResourceView().showExtractedSearchResults(extractedResults,
					title);
		}
		resetView = true;
	}

}
