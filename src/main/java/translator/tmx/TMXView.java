/*
 * Builds the HTML shown for one TMX memory's translation units and keeps the paging, search,
 * filter, sort and replace state those pages read. Most views take their units from the first of
 * three lists that exists: the static filter list, the static glued list of units from every
 * project file, or the memory's own units. The fetch methods turn one page of that list, starting
 * at fromIndex and pagesize rows long, into an HTML string or, for the split layout, a top and
 * bottom pair. The show and goTo methods then load the result into Swing text panes and scroll
 * them. Search, viewRange and the sort methods refill the filter list and redraw, and a
 * replace-and-edit search stores its pattern so replaceBeforeEdit can apply it later. The filter,
 * glued and replace fields are static, so all instances share them.
 */
package translator.tmx;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.html.HTMLDocument;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.Frequencer;
import translator.MainView;
import translator.Placeables;
import translator.ProjectView;
import translator.Statistics;
import translator.TranslationUnit;
import translator.TranslationUnitMap;
import translator.WordCount;
import translator.XMLElement;
import translator.XMLHelper;
import translator.qa.Issue;
import translator.qa.QAView;
import translator.ui.Colors;
import translator.ui.HTMLFormat;

/**
 * The instance fields hold one memory's page start, current unit and last query. The unit lists,
 * QA flag and replace settings are static, so a filter or glued list set through one TMXView is
 * also what every other TMXView shows.
 */
public class TMXView {

    /**
     * Main window; the views reach the project, target, tab and resource views and the frequencer
     * through it.
     */
    MainView topui;
    private ProjectView prview;
    /**
     * Zero-based position in the current unit list where the next page starts. The fetch methods
     * change it according to their mode argument, and reset it to 0 when it reaches the list size
     * or when the list fits in one page.
     */
    private int fromIndex;
    private TMX tmx;
    private Memory memory;
    private TMXMenu menu;
    /**
     * Snapshot of the previous filter result. When multi-filter is on, a search or range selection
     * copies the filter list here before clearing it and then reads from this copy, so each pass
     * narrows the last one.
     */
    static private List tunitsNestedFilter = new ArrayList();
    /**
     * Shared filter list. When non-null it wins over the glued list and the memory's units in
     * every view and count, even while it is empty; null means no filter is active.
     */
    private static List tunitsFilter; // main workflow filter array
    /**
     * Units of every project TMX, concatenated in project order by fillGluedArray; null while
     * glued mode is off. Searches, ranges and sorting read from it when no narrower list applies.
     */
    private static List tunitsGlued;
    /**
     * True while the filter list holds QA results. Browsing, paging and setViewMode then route to
     * the QA grid methods, and both search and switching the filter off reset it.
     */
    private static boolean qafilter;
    /**
     * Last search text and mode. fetchContent and fetchGridContent compile query again to color
     * matches in the marked row when queryType is 5, or 4 in the grid. After a replace-and-edit
     * search it holds the replacement text instead of the search text.
     */
    private String query;
    private int queryType;
    /**
     * Index last passed to browseToUnit, or -1 until then; refreshView re-centers on it when it is
     * set.
     */
    private int currentTUIndex = -1;
    /**
     * Size of the list used by the last list or grid fetch, or -1 before any fetch; the QA fetch
     * methods leave it unchanged.
     */
    public int currentTUSize = -1;
    /**
     * Distinct regex match texts from the last extracting search, kept sorted by the TreeSet and
     * passed to the resource view by search.
     */
    private Set<String> extractedResults;
    //replace
    private static Pattern searchPattern;
    /**
     * Together with searchPattern above and replaceInSource below, this is the replacement stored
     * by a replace-and-edit search, so replaceBeforeEdit can repeat it on each unit about to be
     * edited. setFilteredWorkflow(false) clears all three.
     */
    private static String replaceString;
    private static boolean replaceInSource;
    /**
     * When true, the next split fetch draws the marked unit as an ordinary top row instead of
     * handing its number to the target view's status area. Each such fetch sets it back to false.
     */
    private boolean lastTU;

    /**
     * tmx and prview are read once here and not reassigned anywhere in this class, so the view
     * stays bound to the TMX the memory had at construction.
     */
    public TMXView(MainView topui, Memory memory) {
        this.topui = topui;
        this.memory = memory;
        tmx = memory.getTMX();
        prview = topui.getProjectView();
    }

    /**
     * Affects only the next fetchContentSplit or fetchGridSplitContent call, since both reset the
     * flag when they finish.
     */
    void setLastTU(boolean last) {
        lastTU = last;
    }

    /**
     * id is the decimal row index written in the "#index" anchors. It goes through
     * Integer.parseInt, so a non-numeric id throws NumberFormatException. An index outside the
     * list throws IndexOutOfBoundsException, and the entry found is cast to TMXUnit.
     */
    public TMXUnit getUnitInView(String id) {
        int i = Integer.parseInt(id);
        List tus = getViewUnits();
        if (tus != null) {
            TMXUnit tu = (TMXUnit) tus.get(i);
            return tu;
        }
        return null;
    }

    /**
     * Chooses the list in the same order as the fetch methods: filter, then glued, then the
     * memory's units. A memory collection that is not a List is copied into a new ArrayList so
     * callers can index it, and adding to or removing from that copy does not reach the memory.
     */
    public List getViewUnits() {
        List list = null;
        if (tunitsFilter != null) {
            list = tunitsFilter;
        } else if (tunitsGlued != null) {
            list = tunitsGlued;
        } else {
            Collection col = tmx.getTranslationUnits();
            if (col instanceof List) {
                list = (List) col;
            } else {
                list = new ArrayList(col.size());
                list.addAll(col);
            }
        }
        return list;
    }

    /**
     * Returns the shared list itself, or null when no filter is active.
     */
    public static List getFilteredUnits() {
        return tunitsFilter;
    }

    /**
     * Unlike getViewUnits, the last fallback reads the body's trans-unit list, and it returns 0
     * when the body has none.
     */
    public int getCurrentUnitsSize() {
        if (tunitsFilter != null) {
            return tunitsFilter.size();
        } else if (tunitsGlued != null) {
            return tunitsGlued.size();
        } else {
            List tunits = tmx.getBody().getTransUnits();
            if (tunits != null) {
                return tunits.size();
            }
        }
        return 0;
    }

    /**
     * Stores the caller's list itself as the filter, so later changes the caller makes to it show
     * in the next redraw. qafilter stays set until search or setFilteredWorkflow(false) clears it.
     */
    public static void setQAFilteredUnits(List list) {
        qafilter = true;
        tunitsFilter = list;
    }

    public static boolean hasQAFilter() {
        return qafilter;
    }

    /**
     * Switching on gives a fresh empty filter, except that with multi-filter on an existing list
     * is kept so the next search narrows it. Switching off resets every piece of filter and
     * replace state: QA mode and its issue map, the filter list, multi-filter, replace-and-edit,
     * and the stored pattern, replacement and side.
     */
    public static void setFilteredWorkflow(boolean flag) {
        if (flag) {
            if (AppPreferences.searchMultiFilter) {
                if (tunitsFilter == null) {
                    tunitsFilter = new ArrayList();
                }
            } else {
                tunitsFilter = new ArrayList();
            }
        } else {
            qafilter = false;
            Map iMap = QAView.getTMXIssuesMap();
            if (iMap != null) {
                iMap.clear();
            }
            tunitsFilter = null;
            AppPreferences.searchMultiFilter = false;
            AppPreferences.replaceAndEdit = false;
            searchPattern = null;
            replaceInSource = false;
            replaceString = null;
        }
    }

    public List getGluedUnits() {
        return tunitsGlued;
    }

    /**
     * Switching on builds a new list each time, so repeated calls do not add to an earlier list.
     */
    public void setGluedWorkflow(boolean flag) {
        if (flag) { //Glued mode activated
            tunitsGlued = new ArrayList();
            fillGluedArray();
        } else {
            tunitsGlued = null;
        }
    }

    /**
     * Clearing before dropping the reference also empties the same list for anyone who got it from
     * getGluedUnits.
     */
    public void cancelGluedWorkflows() {
        if (tunitsGlued != null) {
            tunitsGlued.clear();
            tunitsGlued = null;
        }
    }

    /**
     * Appends the units of each project TMX in the order getProjects returns them, skipping null
     * entries and files without units. tunitsGlued has to exist first, which
     * setGluedWorkflow(true) ensures.
     */
    @SuppressWarnings("unchecked")
	private void fillGluedArray() {
        List files = prview.getProject().getProjects();
        if (files != null && files.size() > 0) {
            Iterator it = files.iterator();
            while (it.hasNext()) {
                TMX tmx = (TMX) it.next();
                if (tmx != null) {
                    List units = tmx.getBody().getTransUnits();
                    if (units != null) {
                        Iterator ii = units.iterator();
                        while (ii.hasNext()) {
                            TMXUnit tu = (TMXUnit) ii.next();
                            tunitsGlued.add(tu);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Fills an empty filter before sorting. In glued mode the filter becomes a new copy of the
     * glued list; otherwise the current TMX's units are appended to the existing list, which the
     * callers have checked is non-null.
     */
    @SuppressWarnings("unchecked")
	private void fillSortedArray() {
        if (tunitsGlued != null) { //glued mode is activated
            tunitsFilter = new ArrayList(tunitsGlued);
            return;
        }
        List units = tmx.getBody().getTransUnits();
        if (units != null) {
            Iterator ii = units.iterator();
            while (ii.hasNext()) {
                TMXUnit tu = (TMXUnit) ii.next();
                tunitsFilter.add(tu);
            }
        }
    }

    public Memory getMemory() {
        return memory;
    }

    /**
     * Built on first use and reused by editFile and showPopUp afterwards.
     */
    public TMXMenu getMenu() {
        if (menu == null) {
            menu = new TMXMenu(topui, memory);
        }
        return menu;
    }

    public void editFile() {
        TMXMenu tmenu = getMenu();
        tmenu.showTMX();
    }

    public void showPopUp(Component comp, int x, int y, Object o) {
        TMXMenu fmenu = getMenu();
        fmenu.showPopUp(comp, x, y, o);
    }

    /**
     * Sets both the current unit and the page start to i, then fetches with mode -2, which marks
     * row i and starts the page half a page above it. QA mode is checked first, then the
     * projectView preference. The split forms need layout 6 and edit mode, and a projectView
     * outside 0 to 2 draws nothing.
     */
    public void browseToUnit(int i) {
        currentTUIndex = i;
        fromIndex = i;
        if (qafilter) {
            if (AppPreferences.windowsLayout == 6  && memory.getEditMode()) {//Split
                String arr[] = fetchQAGridSplitContent(-2);
                goToSplitContent(arr, i);
            } else { //Tabbed & Horizontal
                String content = fetchQAGridContent(-2);
                goToContent(content, i);
            }
        } else {
            if (AppPreferences.projectView == 0) { //List
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(true, -2);
                    goToSplitContent(arr, i);
                } else { //Tabbed & Horizontal
                    String content = fetchContent(true, -2);
                    goToContent(content, i);
                }
            } else if (AppPreferences.projectView == 1) { //Grid
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchGridSplitContent(-2);
                    goToSplitContent(arr, i);
                } else { //Tabbed & Horizontal
                    String content = fetchGridContent(-2);
                    goToContent(content, i);
                }
            }  else if (AppPreferences.projectView == 2) { //List Source
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(false, -2);
                    goToSplitContent(arr, i);
                } else {
                    String content = fetchContent(false, -2);
                    goToContent(content, i);
                }
            }
        }
    }

    /**
     * Does nothing while i is still inside the current page. Otherwise it sets fromIndex one
     * pagesize before i - 1, or before 0 when i is 0, so that nextTUS, which adds one pagesize,
     * starts the page there. Example: pagesize 20, i 50 gives fromIndex 29, and after the next
     * step 49.
     */
    public void browseToNextUnit(int i) {
        if (i < fromIndex || i > (fromIndex + AppPreferences.pagesize)) {
            fromIndex = Math.max(i - 1, 0) - AppPreferences.pagesize;
            nextTUS();
        }
    }

    /**
     * Does nothing while i is after the page start and within one page of it. Otherwise it puts
     * the page start at i and lets previousTUS step one page back from there. Example: pagesize 20
     * and an i of 35 outside the page give start 35, which mode -1 turns into 15.
     */
    public void browseToPrevUnit(int i) {
        if (i <= fromIndex || i > (fromIndex + AppPreferences.pagesize)) {
            fromIndex = i;
            previousTUS();
        }
    }

    /**
     * Fetches with mode 0, which starts the page one pagesize before the end, and shows it
     * scrolled to the top. Example: 95 units and pagesize 20 give rows 75 to 94, while a list of
     * 20 or fewer units starts at 0.
     */
    public void browseToLastUnit() {
        if (qafilter) {
            if (AppPreferences.windowsLayout == 6  && memory.getEditMode()) { //Split
                String arr[] = fetchQAGridSplitContent(0);
                showSplitContent(arr, true);
            } else { //Tabbed & Horizontal
                String content = fetchQAGridContent(0);
                showContent(content, true);
            }
        } else {
            if (AppPreferences.projectView == 0) { //List
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(true, 0);
                    showSplitContent(arr, true);
                } else { //Tabbed & Horizontal
                    String content = fetchContent(true, 0);
                    showContent(content, true);
                }
            } else if (AppPreferences.projectView == 1) { //Grid
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchGridSplitContent(0);
                    showSplitContent(arr, true);
                } else { //Tabbed & Horizontal
                    String content = fetchGridContent(0);
                    showContent(content, true);
                }
            } else if (AppPreferences.projectView == 2) { //List Source
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(false, 0);
                    showSplitContent(arr, true);
                } else {
                    String content = fetchContent(false, 0);
                    showContent(content, true);
                }
            }
        }
    }

    public int getCurrentTUIndex() {
        return currentTUIndex;
    }

    /**
     * Replaces the filter with the units at positions from to to, counted from 1 and inclusive.
     * from is decremented to a zero-based start, and the loop stops after index to - 1 or at the
     * end of the list. Example: from 3 and to 5 give start 2 and add indices 2, 3 and 4. With no
     * filter list nothing is collected and the pane is cleared instead.
     */
    public void viewRange(int from, int to) {
        // The nested list is emptied first so that it only ever holds the result being narrowed
        // now.
        if (!tunitsNestedFilter.isEmpty()) {
            tunitsNestedFilter.clear(); // 2nd and 3rd search
        }
        if (tunitsFilter != null) {
            if (AppPreferences.searchMultiFilter) {
                tunitsNestedFilter.addAll(tunitsFilter); //2nd and 3rd search
            }
            tunitsFilter.clear();
        }
        // A start beyond to is an empty range: the method returns with the filter already emptied
        // and without a redraw.
        if (--from > to) {
            return;
        }
        List tunits;
        // With multi-filter on and a previous result present, the range counts positions within
        // that result, not within the memory.
        if (AppPreferences.searchMultiFilter && !tunitsNestedFilter.isEmpty()) {
            tunits = tunitsNestedFilter; //jumping to range from the multisearch array
        } else if (tunitsGlued != null) {
            tunits = tunitsGlued; //jumping to a glued array
        } else {
            tunits = tmx.getBody().getTransUnits();
        }
        // Entries that are not units are passed over but still use up a position in the range.
        while (from < tunits.size()) {
            Object o = tunits.get(from);
            if (o != null && o instanceof TranslationUnit && tunitsFilter != null) {
                TranslationUnit tu = (TranslationUnit) o;
                tunitsFilter.add(tu);
            }
            if (++from == to) {
                break;
            }
        }
        // An empty result falls back to the last-page view. Otherwise the project is asked to edit
        // "#0", the same "#index" form the row links use, which points at the first filtered unit.
        if (tunitsFilter != null) {
            if (tunitsFilter.isEmpty()) {
                setViewMode(AppPreferences.projectView);
            } else {
                prview.getProject().edit("#0");
            }
        } else {
            showContent("", true);
        }
    }

    /**
     * Sorts the filter list by source text with String.compareTo, which compares UTF-16 code
     * units, so uppercase letters sort before lowercase and no locale rules apply. An empty filter
     * is first filled with all units, so sorting right after turning the filter on orders the
     * whole memory or glued set. Nothing happens while no filter list exists.
     */
    public void sort() {
        if (tunitsFilter != null) {
            if (tunitsFilter.isEmpty()) {
                fillSortedArray();
            }
            TranslationUnitMap map = tmx.getTUMap();
            final String slang = map.getSourceLang();
            // Collections.sort is stable, so units with equal source text keep their previous
            // relative order.
            Collections.sort(tunitsFilter, new Comparator<TMXUnit>() {
                public int compare(TMXUnit tu1, TMXUnit tu2) {
                    String s1 = tu1.getSegment(slang);
                    String s2 = tu2.getSegment(slang);
                    return s1.compareTo(s2);
                }
            });
            if (tunitsFilter.isEmpty()) {
                setViewMode(AppPreferences.projectView);
            } else {
                prview.getProject().edit("#0");
            }
        }
    }

    /**
     * Same filling and redraw as sort, but keyed on source length. Subtracting two non-negative
     * lengths cannot overflow, so the comparators stay consistent. Example: lengths 3, 10 and 7
     * sort to 3, 7, 10 with longToShort false and to 10, 7, 3 with it true; equal lengths keep
     * their order because the sort is stable.
     */
    void sortByLength(boolean longToShort) {
        if (tunitsFilter != null) {
            if (tunitsFilter.isEmpty()) {
                fillSortedArray();
            }
            TranslationUnitMap map = tmx.getTUMap();
            final String slang = map.getSourceLang();
            if (!longToShort) {
            Collections.sort(tunitsFilter, new Comparator<TMXUnit>() {
                @Override
                public int compare(TMXUnit tu1, TMXUnit tu2) {
                    String s1 = tu1.getSegment(slang);
                    String s2 = tu2.getSegment(slang);
                    int len1 = s1.length();
                    int len2 = s2.length();
                    return len1 - len2;
                }
            });
            } else {
            	Collections.sort(tunitsFilter, new Comparator<TMXUnit>() {
                    @Override
                    public int compare(TMXUnit tu1, TMXUnit tu2) {
                        String s1 = tu1.getSegment(slang);
                        String s2 = tu2.getSegment(slang);
                        int len1 = s1.length();
                        int len2 = s2.length();
                        return len2 - len1;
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
     * Runs one search through fetchSearchGridContent and shows the outcome. QA mode and its issue
     * map are cleared first so that issue rows don't mix with search hits. With a filter list and
     * edit mode, the returned grid is not shown: an empty result redraws the normal last page and
     * any hits open the first filtered unit. Otherwise the grid HTML is shown from the top.
     */
    public void search(String s, String r, int mode) {
        qafilter = false;
        Map iMap = QAView.getTMXIssuesMap();
        if (iMap != null) {
            iMap.clear();
        }  
        String content = fetchSearchGridContent(s, r, mode);
        if (tunitsFilter != null) {
            boolean edit = memory.getEditMode();
            if (edit) {
                if (tunitsFilter.isEmpty()) {
                    setViewMode(AppPreferences.projectView);
                } else {
                    prview.getProject().edit("#0");
                }
            } else {
                showContent(content, true);
            }
        } else {
            showContent(content, true);
        }
        // When a replacement ran in glued mode, every project file is marked unsaved, because hits
        // may come from any of them; outside glued mode the saved flag is not touched here.
        if (r != null) {
            List files = prview.getProject().getProjects();
            if (files != null && tunitsGlued != null) {
                Iterator it = files.iterator();
                while (it.hasNext()) {
                    TMX t = (TMX) it.next();
                    t.saved = false;
                }
            }
        }
        // Extracted matches are shown only for regex searches (searchType 0) with extraction on,
        // the same condition under which fetchSearchGridContent collects them.
        if (AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) { //regExp
            String name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REG. EXP. RESULTS");
            topui.getResourceView().showExtractedSearchResults(extractedResults, name);
        }
    }

    /**
     * Runs one search pass and returns grid HTML for text matches, adding each hit to the filter
     * list when one exists. mode chooses the test: 37 and 14 follow link chains and return ""; 8,
     * 9, 10, 21, 12, 13, 26 and 27 only fill the filter; 2 or 4 match source text and 3 or 5 match
     * target text. s is compiled as a regular expression, and the mode 21 checks expect it to
     * begin with the \Q quote marker.
     */
    @SuppressWarnings("unchecked")
	private String fetchSearchGridContent(String s, String r, int mode) {
        query = s;
        queryType = mode;
        boolean success = false;
        if (!tunitsNestedFilter.isEmpty()) {
            tunitsNestedFilter.clear(); // 2nd and 3rd search
        }
        // Modes 4 and 5 switch multi-filter on for good, so from then on every search first copies
        // the previous hits into the nested list and searches only those. The filter is emptied in
        // every case, so afterwards its contents come from this pass alone.
        if (tunitsFilter != null) {
            if (mode == 4 || mode == 5) {
                AppPreferences.searchMultiFilter = true;
            }
            if (AppPreferences.searchMultiFilter) {
                tunitsNestedFilter.addAll(tunitsFilter); //2nd and 3rd search  
            }
            tunitsFilter.clear(); // each search starts here!
        }
        
        // Builds a lookup key from the query: whitespace normalized, the punctuation pattern from
        // the preferences removed, trimmed, and runs of whitespace reduced to one space. The TU
        // map must hold a unit under exactly that key for anything to be added.
        if (mode == 37) { //interlinear pairs
            s = XMLHelper.normalizeSpace(s);
            s = s.replaceAll(AppPreferences.punctuation, ""); //removing punctuation
            s = s.trim();
            s = s.replaceAll("\\s+", " "); //if there are more than one space, they're reduced to one.
            TranslationUnitMap map = tmx.getTUMap();
            TranslationUnit tu = map.getTU(s); //original tu
            if (tu != null) {
                boolean added = false;
                Set visited = new HashSet();
                // Linked units can form a cycle. The contains checks keep each unit once, and the
                // walk ends at a unit without a link or at a unit already visited.
                while (tu.hasLink() && visited.add(tu)) { //cycled tu;
                    // The start unit is added only while no link target has been added, so it
                    // enters once as the chain head and each later unit enters as a link target.
                    // Example: a links to b, b links to c and c has no link, so a, b and c are
                    // added and the walk stops at c.
                    if (!added && tunitsFilter != null && !tunitsFilter.contains(tu)) {
                        tunitsFilter.add(tu);
                    }
                    TranslationUnit tu1 = tu.getLink();
                    tu = tu1; //loop
                    if (tunitsFilter != null && !tunitsFilter.contains(tu1)) {
                        tunitsFilter.add(tu1);
                        added = true;
                    }
                }
            }
            return "";
        } else if (mode == 14) { //all segments with interlinear tranlations
            // Same chain walk as mode 37, but started from every unit with a fresh visited set
            // each time; the contains checks keep a unit reached from several starts only once in
            // the filter.
            Collection tunits;
            if (tunitsGlued != null) {
                tunits = tunitsGlued;
            } else {
                tunits = tmx.getTranslationUnits();
            }
            Iterator it = tunits.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (o != null && o instanceof TranslationUnit) {
                    TranslationUnit tu = (TranslationUnit) o;
                    boolean added = false;
                    Set visited = new HashSet();
                    while (tu.hasLink() && visited.add(tu)) { //cycled tu;
                        if (!added && tunitsFilter != null && !tunitsFilter.contains(tu)) {
                            tunitsFilter.add(tu);
                        }
                        TranslationUnit tu1 = tu.getLink();
                        tu = tu1; //loop
                        if (tunitsFilter != null && !tunitsFilter.contains(tu1)) {
                            tunitsFilter.add(tu1);
                            added = true;
                        }
                    }
                }
            }
            return "";
        }
        
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        html.append(HTMLFormat.startGrid);
        int i = 0;
        Pattern p;
        // searchCase makes matching case-sensitive; otherwise both flags are set, so case folding
        // also covers non-ASCII letters. A malformed pattern throws PatternSyntaxException here,
        // after the filter has already been emptied.
        if (AppPreferences.searchCase) {
            p = Pattern.compile(s);
        } else {
            p = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        }
        // With replace-and-edit on, the grid only previews matches. r becomes null, so no segment
        // is rewritten now; the pattern and replacement are stored for replaceBeforeEdit, mode 4
        // picks the source side, and query takes the replacement text for later highlighting.
        if (AppPreferences.replaceAndEdit) {
            searchPattern = p;
            replaceString = r;
            query = r;
            r = null;
            if (mode == 4) {
                replaceInSource = true;
            } else {
                replaceInSource = false;
            }
        }
        // -1 makes mode 21 test only prop children. 0 and 1 make it first test the creationid or
        // creationdate attribute as "Creation ID=value" or "Creation Date=value", which matches
        // the text the query starts with.
        int attributeSearch = -1;
        if (mode == 21) {
            if (s.startsWith("\\QCreation ID")) {
                attributeSearch = 0;
            } else if (s.startsWith("\\QCreation Date")) {
                attributeSearch = 1;
            }
        }
        XMLElement tus = null;
        XMLElement tut = null;
        String content = null;
        int j1 = 0;
        Collection tunits;
        // With multi-filter on and a previous result, the search runs inside that result;
        // otherwise it uses the glued units, then the memory's own units.
        if (AppPreferences.searchMultiFilter && !tunitsNestedFilter.isEmpty()) {
            tunits = tunitsNestedFilter; // filter in a filter
        } else if (tunitsGlued != null) {
            tunits = tunitsGlued; //filter in the filtered glued array
        } else {
            tunits = tmx.getTranslationUnits();
        }
        if (AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) { //regExp extract results
            extractedResults = new TreeSet();
        }
        String slang = tmx.getTUMap().getSourceLang();
        String tlang = tmx.getTUMap().getTargetLang();
        // limit counts rows written to the grid for the display cap. header makes the link row
        // appear at most once, before the first unit that reaches the text test.
        int limit = 0;
        boolean header = false;

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            TranslationUnit tu = (TranslationUnit) it.next();
            // Tests only the first content item of each note, skips notes whose text is exactly
            // "propagated", and uses find, so a match anywhere in the note counts.
            if (mode == 8) {//notes
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = (TMXUnit) tu;
                    List notes = tux.getChildren("note");
                    if (notes != null && notes.size() > 0) {
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object no = c.getContent(0); // only top level is shown
                            if (no != null) {
                                String con = no.toString();
                                if (con.length() > 0 && !con.equals("propagated")) {
                                    Matcher ma = p.matcher(con);
                                    while (ma.find()) {
                                        if (tunitsFilter != null) {
                                            tunitsFilter.add(tu);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                continue;
            } else if (mode == 9) { //approved
                boolean state = tu.getState();
                if (state) {
                    if (tunitsFilter != null) {
                        tunitsFilter.add(tu);
                    }
                }
                continue;
            } else if (mode == 10) { //not approved
                boolean state = tu.getState();
                if (!state) {
                    if (tunitsFilter != null) {
                        tunitsFilter.add(tu);
                    }
                }
                continue;
            } else if (mode == 21) { //attributes
                // A creationid or creationdate hit adds the unit and skips its props. Otherwise
                // the props are tested, and a query beginning with \Q* adds any unit that has at
                // least one prop, whatever its values.
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = (TMXUnit) tu;
                    if (attributeSearch == 0) { //creationid
                        String id = tux.getAttribute("creationid");
                        if (id != null && id.length() > 0) {
                            Matcher ma = p.matcher("Creation ID=" + id);
                            if (ma.find() && tunitsFilter != null) {
                                tunitsFilter.add(tu);
                                continue;
                            }
                        }
                    } else if (attributeSearch == 1) { //creationdate
                        String date = tux.getAttribute("creationdate");
                        if (date != null && date.length() > 0) {
                            Matcher ma = p.matcher("Creation Date=" + date);
                            if (ma.find() && tunitsFilter != null) {
                                tunitsFilter.add(tu);
                                continue;
                            }
                        }
                    }
                    List props = tux.getChildren("prop");
                    if (props != null && props.size() > 0) {
                        if (s.startsWith("\\Q*")) { // wildcard
                            if (tunitsFilter != null) {
                                tunitsFilter.add(tu);
                            }
                            continue;
                        }
                        // Each prop is tested as its type, '=' and first content item joined
                        // together, using find, so matching part of that text is enough; the first
                        // successful find in a prop adds the unit.
                        Iterator ai = props.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            String type = c.getAttribute("type");

                            Object o = c.getContent(0); // only top level is shown
                            if (o != null) {
                                String value = o.toString();
                                Matcher ma = p.matcher(type + "=" + value);
                                while (ma.find()) {
                                    if (tunitsFilter != null) {
                                        tunitsFilter.add(tu);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                continue;
            } else if (mode == 12) { //target blank segments
                String targetContent = tu.getSegment(tlang);
                if (targetContent == null || targetContent.trim().length() == 0) {
                    if (tunitsFilter != null) {
                        tunitsFilter.add(tu);
                    }
                }
                continue;
            } else if (mode == 13) { // translated segments
                String targetContent = tu.getSegment(tlang);
                if (targetContent != null && targetContent.trim().length() > 0) {
                    if (tunitsFilter != null) {
                        tunitsFilter.add(tu);
                    }
                }
                continue;
            } else if (mode == 26) { //placeables searching
                String sourceContent = tu.getSegment(slang);
                if (sourceContent != null && sourceContent.trim().length() > 0) {
                    Set set = Placeables.getPlaceablesSet();
                    Iterator it1 = set.iterator();
                    while (it1.hasNext()) {
                        String place = it1.next().toString();
                        if (place.charAt(0) != '|') { //no wildcard expression
                            if (sourceContent.equals(place)) {
                                // A unit is added once, at the first placeable it satisfies.
                                if (tunitsFilter != null) {
                                    tunitsFilter.add(tu);
                                }
                                break;
                            }
                        } else { //wildcard expression
                            String place2 = place.substring(1);
                            Pattern p2 = Placeables.getPlaceablePattern(place);
                            if (p2 == null) {
                                p2 = Pattern.compile(place2); //in a case the pattern was not previously compiled
                            }
                            Matcher m = p2.matcher(sourceContent);
                            if (m.matches()) {
                                if (tunitsFilter != null) {
                                    tunitsFilter.add(tu);
                                }
                                break;
                            }
                        }
                    }
                }
                continue;
            } else if (mode == 27) { //placeables filtering
                String sourceContent = tu.getSegment(slang);
                if (sourceContent != null && sourceContent.trim().length() > 0) {
                    Set set = Placeables.getPlaceablesSet();
                    Iterator it1 = set.iterator();
                    while (it1.hasNext()) {
                        String place = it1.next().toString();
                        if (place.charAt(0) != '|') { //no wildcard expression
                            if (sourceContent.indexOf(place) != -1) {
                                if (tunitsFilter != null) {
                                    tunitsFilter.add(tu);
                                }
                                break;
                            }
                        } else { //wildcard expression
                            String place2 = place.substring(1);
                            Pattern p2 = Placeables.getPlaceablePattern(place);
                            if (p2 == null) {
                                p2 = Pattern.compile(place2); //in a case the pattern was not previously compiled
                            }
                            Matcher m = p2.matcher(sourceContent);
                            if (m.find()) {
                                if (tunitsFilter != null) {
                                    tunitsFilter.add(tu);
                                }
                                break;
                            }
                        }
                    }
                }
                continue;
            }
            
            //testing tus
            if (!header) { //putting header to display only the positives
                header = true;
                html.append(HTMLFormat.startGrid);
                TMXWorkflow wf = tmx.getWorkflow();
                if (wf != null) {
                    html.append(HTMLFormat.sRow);
                    html.append("<TD style='border-width: 0px; border-style: solid; border-color: #CCCCCC' VALIGN=TOP ALIGN=RIGHT COLSPAN=3>");
                    html.append("<p>");
                    html.append("<A HREF=filter_mode_").append(mode).append("><b><u>").append("FILTER</b></u></A>").append("&nbsp;&nbsp;&nbsp;");
                    html.append("<A HREF=#").append("-4").append("><b><u>").append("GO TO CURRENT SEGMENT").append("</b></u></A>");
                    html.append("</p>");
                    html.append("</TD>");
                    html.append(HTMLFormat.eRow);
                }
            }

            StringBuffer sbHTML = new StringBuffer();
            // Modes 2 and 4 test the source-language text and modes 3 and 5 the target-language
            // text; replacements later rewrite the same side.
            if (mode == 4 || mode == 2) {
                content = tu.getSegment(slang);
            } else if (mode == 5 || mode == 3) {
                content = tu.getSegment(tlang);
            }
            if (content != null && content.length() > 0) {
                // '|' is removed before matching
                if (content.indexOf('|') != -1) {
                    content = content.replaceAll("\\|", "");
                }
                Matcher ma = p.matcher(content);
                boolean tuAdded = false;
                // Each find appends the text before the match plus a highlighted span to sbHTML.
                // success records that some unit matched, which later brings this memory's tab
                // forward.
                while (ma.find()) {
                    success = true;
                    if (tunitsFilter != null && !tuAdded) {
                        tunitsFilter.add(tu); //adding tu only one time
                        tuAdded = true;
                    }
                    // Matcher.appendReplacement treats '$' and '\' in the replacement text
                    // specially, so r is inserted under those rules and the matched text is quoted.
                    if (r != null && !memory.isReadOnly()) { //replacement
                        // adaptCase reshapes r to follow the case of the matched text. Both
                        // branches highlight the text that will replace the match, so the grid
                        // previews the result rather than the original.
                        if (AppPreferences.preserveCaseWithReplacement) {
                            String key = ma.group();
                            String f = XMLHelper.adaptCase(key, r);
                            if (!f.equals(r)) {
                                String h = HTMLFormat.matchColorHTML + f + "</span>";
                                ma.appendReplacement(sbHTML, h);
                                continue;
                            } else {
                                String h = HTMLFormat.matchColorHTML + r + "</span>";
                                ma.appendReplacement(sbHTML, h);
                                continue;
                            }
                        } else {
                            String h = HTMLFormat.matchColorHTML + r + "</span>";
                            ma.appendReplacement(sbHTML, h);
                            continue;
                        }
                    } else {
                        String m = ma.group();
                        String h = HTMLFormat.matchColorHTML + Matcher.quoteReplacement(m) + "</span>";
                        ma.appendReplacement(sbHTML, h);
                        // Extraction runs only when there is no replacement, which also holds
                        // under replace-and-edit because r was set to null above.
                        if (AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) { //regexp extract only when no replacement
                            extractedResults.add(m);
                        }
                    }
                }
                // The stored XML segment is rewritten once per unit, with the whole pattern, after
                // the preview loop; read-only memories are left unchanged.
                if (!memory.isReadOnly() && r != null) {// replacing in xml file
                    if (tu instanceof TMXUnit) {
                        TMXUnit tux = (TMXUnit) tu;
                        TMXUnitVariant tuvs = tux.getTUV(slang);
                        TMXUnitVariant tuvt = tux.getTUV(tlang);
                        if (tuvs != null) {
                            tus = tuvs.getSegment();
                        }
                        if (tuvt != null) {
                            tut = tuvt.getSegment();
                        }
                        if (mode == 4 || mode == 2) {
                            if (tus != null) {
                                XMLHelper.replaceInXML(tus, p, r);
                            }
                        } else if (mode == 5 || mode == 3) {
                            if (tut != null) {
                                XMLHelper.replaceInXML(tut, p, r);
                            }
                        }
                    }
                }
                // sbHTML is still empty when nothing matched, so only matching units get a row;
                // appendTail adds the text after the last match.
                if (sbHTML.length() > 0) { //here is keypoint for filtering coincidences
                    ma.appendTail(sbHTML);
                    String result = sbHTML.toString();
                    result = XMLHelper.resolveXMLEntitiesBetweenSpanTags(result);
                    result = result.replace("\n", "<br>");
                    // Each row shows the highlighted side next to the other side as flat text,
                    // with id i on both paragraphs, plus a link "#i" labelled i + 1. i counts
                    // every unit that reached the text test, matched or not, so the labels give
                    // positions in the searched list. Example: a hit on the fifth tested unit is
                    // labelled 5.
                    int k = i + 1;
                    if (mode == 4 || mode == 2) {
                        content = getSegmentXMLText(tu, tlang);
                        html.append(HTMLFormat.sRow);
                        html.append(HTMLFormat.TUContentRightColumn);
                        html.append("<p id=").append(i).append(">");
                        html.append(result);
                        html.append("</p>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.TUContentRightColumn);
                        html.append("<p id=").append(i).append(">");
                        html.append(content);
                        html.append("</p>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.TUStatusColumn);
                        // The zero-width space after the label lets goToContent look up a row by
                        // its number without stopping at a longer number that starts with the same
                        // digits, so a search for row 1 does not stop at row 12.
                        html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.eRow);
                    } else if (mode == 5 || mode == 3) {
                        content = getSegmentXMLText(tu, slang);
                        html.append(HTMLFormat.sRow);
                        html.append(HTMLFormat.TUContentRightColumn);
                        html.append("<p id=").append(i).append(">");
                        html.append(content);
                        html.append("</p>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.TUContentRightColumn);
                        html.append("<p id=").append(i).append(">");
                        html.append(result);
                        html.append("</p>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.TUStatusColumn);
                        html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                        html.append(HTMLFormat.eCol);
                        html.append(HTMLFormat.eRow);
                    }

                    // Notes of a matching unit follow its row, with newlines turned into <br>,
                    // URLs turned into links, and an "N" link to "#i#".
                    if (tu instanceof TMXUnit) {
                        TMXUnit tux = (TMXUnit) tu;
                        List notes = tux.getChildren("note");
                        if (notes != null && notes.size() > 0) {
                            Iterator ai = notes.iterator();
                            while (ai.hasNext()) {
                                DefaultXMLElement c = (DefaultXMLElement) ai.next();
                                Object o = c.getContent(0); // only top level is shown
                                if (o != null) {
                                    String con = o.toString();
                                    if (con.length() > 0) {
                                        html.append(HTMLFormat.sRow);
                                        html.append(HTMLFormat.TUNotesColumn);
                                        html.append("<p>");
                                        html.append("<i>");
                                        con = con.replace("\n", "<br>");
                                        con = findURLLink(con);
                                        html.append(con);
                                        html.append("</i>");
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.TUStatusColumn);
                                        html.append("<a href=#").append(i).append("#").append("><b>").append("N").append("</b></a>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.eRow);
                                    }
                                }
                            }
                        }
                    }
                    j1++; //displayed segments number
                    limit++; //displayed segments number
                }
            }
            i++;
            // The display cap applies only to a plain search with no extraction, no filter list
            // and no replacement; in the other cases every unit is visited. Example: a cap of 50
            // stops the loop after the 50th row.
            if (!AppPreferences.searchExtractRegExp && tunitsFilter == null && r == null) { //showing always the limited number
                if (limit >= AppPreferences.searchDisplayLimit) {
                    break;
                }
            }
        }
        html.append(HTMLFormat.endTable);
        // The memory's tab is brought forward when a text test matched or the filter is non-empty,
        // which also covers the modes that only fill the filter.
        if (success || (tunitsFilter != null && !tunitsFilter.isEmpty())) {
            if (memory != null) {
                topui.getTabView().selectMemoryTab(memory);
            }
        }
        return html.toString();
    }

    /**
     * Joins the non-empty target texts of the current view list, each followed by a newline. It
     * uses the raw segment text, not the flattened XML text, and skips entries that are not
     * TMXUnit.
     */
    public String fetchTextTargetSegments() {
        List list;
        if (tunitsFilter != null) {
            list = tunitsFilter;
        } else if (tunitsGlued != null) {
            list = tunitsGlued;
        } else {
            Collection col = tmx.getTranslationUnits();
            if (col instanceof List) {
                list = (List) col;
            } else {
                list = new ArrayList(col.size());
                list.addAll(col);
            }
        }
        String tlang = tmx.getTUMap().getTargetLang();
        StringBuilder sb = new StringBuilder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof TMXUnit) {
                TMXUnit tu = (TMXUnit) o;
                String s = tu.getSegment(tlang);
                if (s != null && s.length() > 0) {
                    sb.append(s).append("\n");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Builds one complete HTML page for the whole current view list, with no paging. It uses its
     * own inline table markup rather than HTMLFormat and puts a count row at the top.
     */
    public String fetchHTMLContent() {
        String starthtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-family:verdana;font-size:14px;\">";
        String endhtml = "</body></html>";
        String endTable = "</TABLE>";
        String startTable = "<TABLE WIDTH=100% BORDER=1 BORDERCOLOR=#000000 CELLPADDING=4 CELLSPACING=0>";
        String sRow = "<TR>";
        String eRow = "</TR>";
        String noNotesCol = "<TD BORDER=0 VALIGN=TOP ALIGN=LEFT>";
        String notesColumn = "<TD WIDTH=50% BORDER=0 COLOR=BLACK VALIGN=TOP ALIGN=LEFT>";
        String sIDCol = "<TD WIDTH=2% style=\"font-family:verdana;font-size:12px;\" BGCOLOR=#E5D9B7 BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
        String sCol;
        // List view (projectView 0) shows only targets, in an 80% cell; the other views add a
        // source cell and give 40% to each.
        if (AppPreferences.projectView != 0) { //source and target columns
            sCol = "<TD WIDTH=40% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
        } else { //target column only
            sCol = "<TD WIDTH=80% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
        }
        String eCol = "</TD>";

        StringBuilder html = new StringBuilder();
        html.append(starthtml);
        html.append(startTable);
        List list;
        if (tunitsFilter != null) {
            list = tunitsFilter;
        } else if (tunitsGlued != null) {
            list = tunitsGlued;
        } else {
            Collection col = tmx.getTranslationUnits();
            if (col instanceof List) {
                list = (List) col;
            } else {
                list = new ArrayList(col.size());
                list.addAll(col);
            }
        }

        String slang = tmx.getTUMap().getSourceLang();
        String tlang = tmx.getTUMap().getTargetLang();
        // id numbers only the TranslationUnit entries, starting from 1, while the header count
        // uses the full list size, so the two differ when the list holds other objects.
        int id = 1;
        int size = list.size();
        html.append("<tr><td colspan=\"4\" align=center COLOR=WHITE BGCOLOR=#E5D9B7><b>").append("TRANSLATION UNITS: ").append(Integer.toString(size)).append("</b></td></tr>");

        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof TranslationUnit) {
                TranslationUnit tu = (TranslationUnit) o;
                html.append("\n");
                html.append(sRow);
                html.append(sIDCol);
                html.append(Integer.toString(id));
                html.append(eCol);
                if (AppPreferences.projectView != 0) {
                    html.append(sCol);
                    html.append("<p>");
                    String source = getSegmentXMLText(tu, slang);
                    html.append(source);
                    html.append("</p>");
                    html.append(eCol);
                }
                html.append(sCol);
                html.append("<p>");
                String target = getSegmentXMLText(tu, tlang);
                html.append(target);
                html.append("</p>");
                html.append(eCol);
                // A TMXUnit gets a fourth cell with its notes, or an empty placeholder cell when
                // it has none, so TMXUnit rows keep the same column count.
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = (TMXUnit) tu;
                    List notes = tux.getChildren("note");
                    if (notes != null && notes.size() > 0) {
                        html.append(notesColumn);
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object no = c.getContent(0); // only top level is shown
                            if (no != null) {
                                String con = no.toString();
                                if (con.length() > 0) {
                                    html.append("<p>");
                                    html.append("<i>");
                                    con = con.replace("\n", "<br>");
                                    con = findURLLink(con);
                                    html.append(con);
                                    html.append("</i>");
                                    html.append("</p>");
                                }
                            }
                        }
                    } else {
                        html.append(noNotesCol);
                        html.append("<p>");
                        html.append("<br>");
                        html.append("</p>");
                    }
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
     * Returns one page of the single-column list view: target texts when lang is true and source
     * texts when it is false, each with a numbered link. mode first moves the page start: 0 goes
     * to the last page, 1 to the next, -1 to the previous, -2 centers on the row at fromIndex and
     * marks it, and other values keep the start. Units with empty source and target are skipped
     * without using a page slot, so a page can reach further down the list.
     */
    public String fetchContent(boolean lang, int mode) { //true - target
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        int i = 0;
        int gap = AppPreferences.pagesize;
        int marked = -1;
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        List list;
        if (tunitsFilter != null) { // filtering workflows
            list = tunitsFilter;
        } else if (tunitsGlued != null) { //glued workflow
            list = tunitsGlued;
        } else {
            Collection col = tmx.getTranslationUnits(); //all tunits
            if (col instanceof List) {
                list = (List) col;
            } else {
                list = new ArrayList(col.size());
                list.addAll(col);
            }
        }
        int size = list.size();
        currentTUSize = size;
        // Example: 95 units and pagesize 20 give start 75. With fewer units than a page the start
        // is negative, and the check below resets it to 0.
        if (mode == 0) { //last
            fromIndex = size - gap;
        } else if (mode == 1) { //next
            fromIndex += gap;
        } else if (mode == -1) { //previous
            // Previous from the first page wraps to the last page, a start inside the first page
            // goes to 0, and otherwise the start moves one page back. Example: pagesize 20 and
            // start 15 give 0, and start 0 with 95 units gives 75.
            if (fromIndex == 0) {
                fromIndex = size - gap;
            } else if (fromIndex < gap) {
                fromIndex = 0;
            } else {
                fromIndex -= gap;
            }
        } else if (mode == -2) { //marked row (from minus 1/2 pagesize)
            marked = fromIndex;
            if (size >= gap && fromIndex >= gap) {
                fromIndex -= (gap / 2);
            } else {
                fromIndex = 0;
            }
        }
        // This check also makes next-page wrap: 100 units, pagesize 20 and start 80 give 100,
        // which resets to 0. Any list no longer than one page always starts at 0.
        if (fromIndex >= size || gap >= size) {
            fromIndex = 0;
        }
        i = fromIndex; // cursor if not from 0
        int j = gap; //size of grid
        int k = -1;
        html.append(HTMLFormat.startTableTarget);
        // gap now counts the rows still to be written; XMLElement entries count as rows, but
        // skipped empty units do not.
        while (i < size) {
            k = i + 1; //id pro tento radek (cislovani zacina 1)
            Object o = list.get(i);
            if (o instanceof TranslationUnit) {
                TranslationUnit tu = (TranslationUnit) o;
                boolean state = tu.getState();
                String source = getSegmentXMLText(tu, slang);
                String target = getSegmentXMLText(tu, tlang);
                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                String content;
                if (lang) { //true - targets
                    content = target;
                } else {
                    content = source;
                }
                String column;
                // Units whose state is true use the review column styles, and the marked row uses
                // the current-row form of either style.
                if (state) { //translation review
                    if (marked == i) {
                        column = HTMLFormat.currentTUTargetReviewLeftCol;
                    } else {
                        column = HTMLFormat.TUTargetReviewLeftCol;
                    }
                } else {
                    if (marked == i) {
                        column = HTMLFormat.currentTUTargetLeftColumn;
                    } else {
                        column = HTMLFormat.TUTargetLeftColumn;
                    }
                }
                html.append(HTMLFormat.sRow);
                html.append(column);
                if (marked == i) {
                    html.append("<p id=").append(i).append(">");
                    // Only target filters (queryType 5) are highlighted, on whichever text this
                    // view shows. query is compiled again on each call. After a replace-and-edit
                    // search it holds the replacement text, so the new text is what gets colored.
                    if (tunitsFilter != null && queryType == 5 && query != null) { //filtering in targets - need for coloring
                        StringBuffer sbHTML = new StringBuffer();
                        Pattern p;
                        if (AppPreferences.searchCase) {
                            p = Pattern.compile(query);
                        } else {
                            p = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        }
                        Matcher ma = p.matcher(content);
                        while (ma.find()) {
                            String m = ma.group();
                            String h = HTMLFormat.matchColorHTML + Matcher.quoteReplacement(m) + "</span>";
                            ma.appendReplacement(sbHTML, h);
                        }
                        ma.appendTail(sbHTML);
                        content = sbHTML.toString();
                    }
                } else {
                    html.append("<p id=").append(i).append(">");
                }
                html.append(content);
                html.append("</p>");
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TUTargetStatusColumn);
                if (marked == i) {
                    html.append("<A style=\"color:white;background:#FF6600\" HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                } else {
                    html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                }
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);
                // Notes get their own rows in the unit's column style; unlike in the grid views,
                // they are not passed through findURLLink.
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = (TMXUnit) tu;
                    List notes = tux.getChildren("note");
                    if (notes != null && notes.size() > 0) {
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object no = c.getContent(0); // only top level is shown
                            if (no != null) {
                                String con = no.toString();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(column);
                                    html.append("<p>");
                                    html.append("<i>");
                                    con = con.replace("\n", "<br>");
                                    html.append(con);
                                    html.append("</i>");
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.TUTargetStatusColumn);
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                }
            } else if (o instanceof XMLElement) { //structural elements as a unit
                XMLElement xml = (XMLElement) o;
                String name = xml.getName();
                html.append(HTMLFormat.sRow);
                html.append(HTMLFormat.TUTargetLeftColumn);
                html.append("<a href=$").append(i).append("<b>").append(name).append("</b></a>");
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TUTargetLeftColumn);
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);
            }
            i++;
            if (--gap == 0) {
                break;
            }
        }
        html.append(HTMLFormat.endTable);
        html.append(HTMLFormat.endHTML);
        return html.toString();
    }

    /**
     * Split-layout form of fetchContent that returns two documents: arr[0] holds the rows before
     * the marked unit and arr[1] the rows after it. The marked unit gets no row; its number goes
     * to the target view's status area, which is cleared first so that a page without a marked row
     * leaves nothing stale. Outside mode -2 nothing is marked, and every row lands in arr[1].
     */
    public String[] fetchContentSplit(boolean lang, int mode) {
        topui.getTargetView().setCurrentTUStatus("", ""); //resetting status of current unit
        boolean topGrid = true;
        StringBuilder header1 = new StringBuilder();
        StringBuilder header2 = new StringBuilder();
        header1.append(HTMLFormat.startHTML);
        header1.append(HTMLFormat.styles);
        header1.append(HTMLFormat.startBody);
        header2.append(HTMLFormat.startHTML);
        header2.append(HTMLFormat.styles);
        header2.append(HTMLFormat.startBody);
        int i = 0;
        int gap = AppPreferences.pagesize;
        int marked = -1;
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        List list;
        if (tunitsFilter != null) { // filtering workflows
            list = tunitsFilter;
        } else if (tunitsGlued != null) { //glued workflow
            list = tunitsGlued;
        } else {
            Collection col = tmx.getTranslationUnits(); //all tunits
            if (col instanceof List) {
                list = (List) col;
            } else {
                list = new ArrayList(col.size());
                list.addAll(col);
            }
        }
        int size = list.size();
        currentTUSize = size;

        if (mode == 0) { //last
            fromIndex = size - gap;
        } else if (mode == 1) { //next
            fromIndex += gap;
        } else if (mode == -1) { //previous
            if (fromIndex == 0) {
                fromIndex = size - gap;
            } else if (fromIndex < gap) {
                fromIndex = 0;
            } else {
                fromIndex -= gap;
            }
        } else if (mode == -2) { //marked row (from minus 1/2 pagesize)
            marked = fromIndex;
            // A marked index below one page widens the page by that index, so the rows above it
            // and a full page after it both fit. Example: pagesize 20 and marked 5 give gap 25,
            // start 0 and rows 0 to 24, while marked 30 leaves gap at 20 and starts at 20.
            if (marked < gap) {
                gap += marked;
            }
            if (size >= gap && fromIndex >= gap) {
                fromIndex -= (gap / 2);
            } else {
                fromIndex = 0;
            }
        }
        if (fromIndex >= size || gap >= size) {
            fromIndex = 0;
        }
        i = fromIndex; // cursor if not from 0
        int j = gap; //size of grid
        int k = -1;

        header1.append(HTMLFormat.startTableTarget);
        header2.append(HTMLFormat.startTableTarget);
        while (i < size) {
            StringBuilder html;
            html = new StringBuilder();

            // topGrid turns false at the first index past the marked one and stays false, so the
            // marked row is the split point; its notes, if any, still go to arr[0].
            if (i > marked) {
                topGrid = false;
            }
            k = i + 1; //id pro tento radek (cislovani zacina 1)
            Object o = list.get(i);
            if (o instanceof TranslationUnit) {
                TranslationUnit tu = (TranslationUnit) o;
                boolean state = tu.getState();
                String source = getSegmentXMLText(tu, slang);
                String target = getSegmentXMLText(tu, tlang);
                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                String content;
                if (lang) { //true - targets
                    content = target;
                } else {
                    content = source;
                }
                String column;
                if (state) { //translation review
                    column = HTMLFormat.TUTargetReviewLeftCol;
                } else {
                    column = HTMLFormat.TUTargetLeftColumn;
                }
                // With lastTU set, the marked unit is drawn as a normal row at the end of arr[0]
                // and no status is sent.
                if (marked == i && !lastTU) {
                    String currentID = "#" + i;
                    StringBuilder statusString = new StringBuilder(64);
                    statusString.append(HTMLFormat.startHTML);
                    statusString.append(HTMLFormat.startBody);
                    statusString.append(HTMLFormat.startStatusTable);
                    statusString.append(HTMLFormat.sRow);
                    if (state) {
                        statusString.append(HTMLFormat.TUReviewStatusColumn);
                    } else {
                        statusString.append(HTMLFormat.TUStatusColumn);
                    }
                    statusString.append(k);
                    statusString.append(HTMLFormat.eCol);
                    statusString.append(HTMLFormat.eRow);
                    statusString.append(HTMLFormat.endTable);
                    statusString.append(HTMLFormat.endHTML);
                    topui.getTargetView().setCurrentTUStatus(statusString.toString(), currentID);
                } else {
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    html.append("<p id=").append(i).append(">");
                    html.append(content);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.TUTargetStatusColumn);
                    html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = (TMXUnit) tu;
                    List notes = tux.getChildren("note");
                    if (notes != null && notes.size() > 0) {
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object no = c.getContent(0); // only top level is shown
                            if (no != null) {
                                String con = no.toString();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(column);
                                    html.append("<p>");
                                    html.append("<i>");
                                    con = con.replace("\n", "<br>");
                                    html.append(con);
                                    html.append("</i>");
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append("<td>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                }
            } else if (o instanceof XMLElement) { //structural elements as a unit
                XMLElement xml = (XMLElement) o;
                String name = xml.getName();
                html.append(HTMLFormat.sRow);
                html.append(HTMLFormat.TUTargetLeftColumn);
                html.append("<a href=$").append(i).append("<b>").append(name).append("</b></a>");
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TUTargetLeftColumn);
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);
            }
            // Each unit's rows are built in html first and then moved whole to one document, so a
            // unit's row and its notes always stay together.
            if (topGrid) {
                header1.append(html);
            } else {
                header2.append(html);
            }
            i++;
            if (--gap == 0) {
                break;
            }
        }
        header1.append(HTMLFormat.endTable);
        header1.append(HTMLFormat.endHTML);
        header2.append(HTMLFormat.endTable);
        header2.append(HTMLFormat.endHTML);

        // lastTU covers a single fetch, so setLastTU has to be called right before the fetch it
        // should change.
        lastTU = false;
        String[] arr = new String[2];
        arr[0] = header1.toString();
        arr[1] = header2.toString();
        return arr;
    }

    /**
     * Builds the QA grid page from the filter list and returns "" when there is none. For each
     * unit with issues it writes the issue messages, then source and target, then notes. Units
     * with translate="no" or with empty source and target are skipped without using a page slot;
     * units without issues write nothing but still use one. Paging follows fetchContent's mode
     * rules.
     */
    public String fetchQAGridContent(int mode) {
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        if (tunitsFilter != null) { // filtering workflows
            List tunits = tunitsFilter;
            int i = 0;
            int gap = AppPreferences.pagesize;
            int marked = -1;
            int size = tunits.size();
            if (mode == 0) { //last
                fromIndex = size - gap;
            } else if (mode == 1) { //next
                fromIndex += gap;
            } else if (mode == -1) { //previous
                if (fromIndex == 0) {
                    fromIndex = size - gap;
                } else if (fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap;
                }
            } else if (mode == -2) { //marked row (from minus 1/2 pagesize)
                marked = fromIndex;
                if (size >= gap && fromIndex >= gap) {
                    fromIndex -= (gap / 2);
                } else {
                    fromIndex = 0;
                }
            }
            if (fromIndex >= size || gap >= size) {
                fromIndex = 0;
            }
            i = fromIndex; // cursor if not from 0
            int j = gap; //size of grid
            int k = -1;
            html.append(HTMLFormat.startTableQA);
            html.append("<tr><th COLOR=WHITE BGCOLOR=").append(Colors.colorMemoryHTML).append(">").append("TRANSLATION UNITS:").append("</th>");
            html.append("<th COLOR=WHITE BGCOLOR=").append(Colors.colorMemoryHTML).append(">").append(Integer.toString(size)).append("</th>");
            html.append("<th></th></tr>");
            // Every entry of the filter list is cast to TMXUnit here.
            while (i < size) {
                TMXUnit tu = (TMXUnit) tunits.get(i);
                boolean state = tu.getState();
                String attr = tu.getAttribute("translate");
                if (attr != null && attr.equals("no")) {
                    i++;
                    continue;
                }
                String source = getSegmentXMLText(tu, slang);
                String target = getSegmentXMLText(tu, tlang);
                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                k = i + 1; //id pro tento radek (cislovani zacina 1)
                String column;
                if (state) {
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
                // Notes are collected into nhtml first and appended after the unit's rows; a note
                // reading exactly "propagated" is left out.
                StringBuilder nhtml = null;
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = tu;
                    List notes = tux.getChildren("note");
                    int ncount = -1;
                    boolean prop = false;
                    nhtml = new StringBuilder();
                    if (notes != null && notes.size() > 0) {
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            ncount++;
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object o = c.getContent(0); // only top level is shown
                            if (o != null) {
                                String con = o.toString();
                                if (con.length() > 0) {
                                    if (con.equals("propagated")) {
                                        prop = true;
                                    } else {
                                        nhtml.append(HTMLFormat.sRow);
                                        nhtml.append(HTMLFormat.TUNotesColumn);
                                        nhtml.append("<p>");
                                        nhtml.append("<i>");
                                        con = findURLLink(con);
                                        nhtml.append(con);
                                        nhtml.append("</i>");
                                        nhtml.append("</p>");
                                        nhtml.append(HTMLFormat.eCol);
                                        nhtml.append(HTMLFormat.TUStatusColumn);
                                        nhtml.append("<a href=#").append(i).append("#").append("><b>").append("N").append("</b></a>");
                                        nhtml.append(HTMLFormat.eCol);
                                        nhtml.append(HTMLFormat.eRow);
                                    }
                                }
                            }
                        }
                    }
                }
                Map tmap = QAView.getTMXIssuesMap();
                List issues = (List) tmap.get(tu);
                if (issues != null) {
                    Matcher qmatcher = null;
                    boolean qlang = false;
                    boolean firstIssue = true;
                    Iterator it = issues.iterator();
                    while (it.hasNext()) {
                        Issue issue = (Issue) it.next();
                        // The first issue's matcher and language flag decide the highlighting of
                        // the marked row for the whole unit.
                        if (qmatcher == null) {
                            qmatcher = issue.getQuery();
                            qlang = issue.getQueryLanguage();
                        }
                        String[] messages = issue.getMessages();
                        // Messages are laid out two per row: l advances twice per row, a null
                        // first message ends this issue's rows, and a missing or null second
                        // message gets an empty cell. Example: three messages give rows (m0, m1)
                        // and (m2, empty).
                        for (int l = 0; l < messages.length; l++) {
                            String message = messages[l];
                            if (message == null) {
                                break;
                            }
                            html.append(HTMLFormat.sRow);
                            html.append(HTMLFormat.TURightColQA);
                            html.append("<p style=\"color:white\">");
                            html.append(message);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            l++;
                            if (l < messages.length) {
                                message = messages[l];
                                if (message != null) {
                                    html.append(HTMLFormat.TURightColQA);
                                    html.append("<p style=\"color:white\">");
                                    html.append(message);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                } else {//null value for larger odd number of message lines
                                    html.append(HTMLFormat.TULeftColQA);
                                    html.append(HTMLFormat.eCol);
                                }
                            } else {//for smaller even number of message lines
                                html.append(HTMLFormat.TULeftColQA);
                                html.append(HTMLFormat.eCol);
                            }
                            if (marked == i) {
                                html.append(HTMLFormat.TUStatusColumnCurrent);
                            } else {
                                html.append(HTMLFormat.TUStatusColumn);
                            }
                            if (firstIssue) { //Display leftmost nr only once (in case more issues in a tu)
                                firstIssue = false;
                                html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                            }
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.eRow);
                        }
                    }
                    // With contextInFilter on, the marked unit's previous unit is shown above it
                    // and its next unit below it, each as source and target.
                    if (marked == i && AppPreferences.contextInFilter) { //context
                        TranslationUnit tucontext = tu.getPreviousTranslationUnit();
                        if (tucontext != null) {
                            html.append(HTMLFormat.sRow);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            String context = getSegmentXMLText(tucontext, slang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            context = getSegmentXMLText(tucontext, tlang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.eRow);
                        }
                    }
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    if (marked == i) { //filter HL
                        html.append("<p id=").append(i).append(">");
                        // qlang true highlights the source side and false the target side. reset
                        // rewinds the stored matcher so it can run again; the highlighted text is
                        // built from the matcher's own input and replaces the text shown.
                        if (qmatcher != null && qlang) {
                            StringBuffer sbHTML = new StringBuffer();
                            qmatcher.reset();
                            while (qmatcher.find()) {
                                String m = qmatcher.group();
                                String h = HTMLFormat.matchColorHTML + Matcher.quoteReplacement(m) + "</span>";
                                qmatcher.appendReplacement(sbHTML, h);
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
                    if (marked == i) { //filter HL
                        html.append("<p id=").append(i).append(">");
                        if (qmatcher != null && !qlang) {
                            StringBuffer sbHTML = new StringBuffer();
                            qmatcher.reset();
                            while (qmatcher.find()) {
                                String m = qmatcher.group();
                                String h = HTMLFormat.matchColorHTML + Matcher.quoteReplacement(m) + "</span>";
                                qmatcher.appendReplacement(sbHTML, h);
                            }
                            qmatcher.appendTail(sbHTML);
                            target = sbHTML.toString();
                        }
                    } else {
                        html.append("<p id=").append(i).append(">");
                    }
                    html.append(target);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                    if (marked == i && AppPreferences.contextInFilter) { //context
                        TranslationUnit tucontext = tu.getNextTranslationUnit();
                        if (tucontext != null) {
                            html.append(HTMLFormat.sRow);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            String context = getSegmentXMLText(tucontext, slang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            context = getSegmentXMLText(tucontext, tlang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.eRow);
                        }
                    }
                    if (nhtml != null) {
                        html.append(nhtml);
                    }
                }
                i++;
                if (--gap == 0) {
                    break;
                }
            }
            html.append(HTMLFormat.endTable);
            html.append(HTMLFormat.endHTML);
            return html.toString();
        } else {
            return "";
        }
    }

    /**
     * Split form of fetchQAGridContent: rows up to and including the marked unit go to arr[0],
     * which also gets the count row, and later rows go to arr[1]. Unlike the other split fetches
     * it still draws the marked unit and sends nothing to the status area. Both strings are empty
     * when no filter list exists.
     */
    public String[] fetchQAGridSplitContent(int mode) {
        boolean topGrid = true;
        StringBuilder header1 = new StringBuilder();
        StringBuilder header2 = new StringBuilder();
        header1.append(HTMLFormat.startHTML);
        header1.append(HTMLFormat.styles);
        header1.append(HTMLFormat.startBody);
        header2.append(HTMLFormat.startHTML);
        header2.append(HTMLFormat.styles);
        header2.append(HTMLFormat.startBody);
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        if (tunitsFilter != null) { // filtering workflows
            List tunits = tunitsFilter;
            int i = 0;
            int gap = AppPreferences.pagesize;
            int marked = -1;
            int size = tunits.size();
            if (mode == 0) { //last
                fromIndex = size - gap;
            } else if (mode == 1) { //next
                fromIndex += gap;
            } else if (mode == -1) { //previous
                if (fromIndex == 0) {
                    fromIndex = size - gap;
                } else if (fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap;
                }
            } else if (mode == -2) { //marked row (from minus 1/2 pagesize)
                marked = fromIndex;
                // Same page widening as fetchContentSplit: marked 5 with pagesize 20 gives a
                // 25-row page starting at 0.
                if (marked < gap) {
                    gap += marked;
                }
                if (size >= gap && fromIndex >= gap) {
                    fromIndex -= (gap / 2);
                } else {
                    fromIndex = 0;
                }
            }
            if (fromIndex >= size || gap >= size) {
                fromIndex = 0;
            }
            i = fromIndex; // cursor if not from 0
            int j = gap; //size of grid
            int k = -1;
            header1.append(HTMLFormat.startTableQA);
            header2.append(HTMLFormat.startTableQA);
            header1.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR=").append(Colors.colorMemoryHTML).append(">").append("TRANSLATION UNITS: ").append(Integer.toString(size)).append("</td></tr>");

            while (i < size) {
                StringBuilder html = new StringBuilder();
                if (i > marked) {
                    topGrid = false;
                }
                TMXUnit tu = (TMXUnit) tunits.get(i);
                boolean state = tu.getState();
                String attr = tu.getAttribute("translate");
                if (attr != null && attr.equals("no")) {
                    i++;
                    continue;
                }
                String source = getSegmentXMLText(tu, slang);
                String target = getSegmentXMLText(tu, tlang);
                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                k = i + 1;
                String column;
                if (state) {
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
                StringBuilder nhtml = null;
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = tu;
                    List notes = tux.getChildren("note");
                    int ncount = -1;
                    boolean prop = false;
                    nhtml = new StringBuilder();
                    if (notes != null && notes.size() > 0) {
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            ncount++;
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object o = c.getContent(0); // only top level is shown
                            if (o != null) {
                                String con = o.toString();
                                if (con.length() > 0) {
                                    if (con.equals("propagated")) {
                                        prop = true;
                                    } else {
                                        nhtml.append(HTMLFormat.sRow);
                                        nhtml.append(HTMLFormat.TUNotesColumn);
                                        nhtml.append("<p>");
                                        nhtml.append("<i>");
                                        con = findURLLink(con);
                                        nhtml.append(con);
                                        nhtml.append("</i>");
                                        nhtml.append("</p>");
                                        nhtml.append(HTMLFormat.eCol);
                                        nhtml.append(HTMLFormat.TUStatusColumn);
                                        nhtml.append("<a href=#").append(i).append("#").append("><b>").append("N").append("</b></a>");
                                        nhtml.append(HTMLFormat.eCol);
                                        nhtml.append(HTMLFormat.eRow);
                                    }
                                }
                            }
                        }
                    }
                }
                Map tmap = QAView.getTMXIssuesMap();
                List issues = (List) tmap.get(tu);
                if (issues != null) {
                    Matcher qmatcher = null;
                    boolean qlang = false;
                    boolean firstIssue = true;
                    Iterator it = issues.iterator();
                    while (it.hasNext()) {
                        Issue issue = (Issue) it.next();
                        if (qmatcher == null) {
                            qmatcher = issue.getQuery();
                            qlang = issue.getQueryLanguage();
                        }
                        String[] messages = issue.getMessages();
                        for (int l = 0; l < messages.length; l++) {
                            String message = messages[l];
                            if (message == null) {
                                break;
                            }
                            html.append(HTMLFormat.sRow);
                            html.append(HTMLFormat.TURightColQA);
                            html.append("<p style=\"color:white\">");
                            html.append(message);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            l++;
                            if (l < messages.length) {
                                message = messages[l];
                                if (message != null) {
                                    html.append(HTMLFormat.TURightColQA);
                                    html.append("<p style=\"color:white\">");
                                    html.append(message);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                } else {//null value for larger odd number of message lines
                                    html.append(HTMLFormat.TULeftColQA);
                                    html.append(HTMLFormat.eCol);
                                }
                            } else {//for smaller even number of message lines
                                html.append(HTMLFormat.TULeftColQA);
                                html.append(HTMLFormat.eCol);
                            }
                            if (marked == i) {
                                html.append(HTMLFormat.TUStatusColumnCurrent);
                            } else {
                                html.append(HTMLFormat.TUStatusColumn);
                            }
                            if (firstIssue) { //Display leftmost nr only once (in case more issues in a tu)
                                firstIssue = false;
                                html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                            }
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.eRow);
                        }
                    }
                    if (marked == i && AppPreferences.contextInFilter) { //context
                        TranslationUnit tucontext = tu.getPreviousTranslationUnit();
                        if (tucontext != null) {
                            html.append(HTMLFormat.sRow);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            String context = getSegmentXMLText(tucontext, slang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            context = getSegmentXMLText(tucontext, tlang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.eRow);
                        }
                    }

                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    if (marked == i) { //filter HL
                        html.append("<p id=").append(i).append(">");
                        if (qmatcher != null && qlang) {
                            StringBuffer sbHTML = new StringBuffer();
                            qmatcher.reset();
                            while (qmatcher.find()) {
                                String m = qmatcher.group();
                                String h = HTMLFormat.matchColorHTML + Matcher.quoteReplacement(m) + "</span>";
                                qmatcher.appendReplacement(sbHTML, h);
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
                    if (marked == i) { //filter HL
                        html.append("<p id=").append(i).append(">");
                        if (qmatcher != null && !qlang) {
                            StringBuffer sbHTML = new StringBuffer();
                            qmatcher.reset();
                            while (qmatcher.find()) {
                                String m = qmatcher.group();
                                String h = HTMLFormat.matchColorHTML + Matcher.quoteReplacement(m) + "</span>";
                                qmatcher.appendReplacement(sbHTML, h);
                            }
                            qmatcher.appendTail(sbHTML);
                            target = sbHTML.toString();
                        }
                    } else {
                        html.append("<p id=").append(i).append(">");
                    }
                    html.append(target);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                    if (marked == i && AppPreferences.contextInFilter) { //context
                        TranslationUnit tucontext = tu.getNextTranslationUnit();
                        if (tucontext != null) {
                            html.append(HTMLFormat.sRow);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            String context = getSegmentXMLText(tucontext, slang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.currentTUContextRightColumn);
                            context = getSegmentXMLText(tucontext, tlang);
                            html.append("<p>");
                            html.append(context);
                            html.append("</p>");
                            html.append(HTMLFormat.eCol);
                            html.append(HTMLFormat.eRow);
                        }
                    }
                    if (nhtml != null) {
                        html.append(nhtml);
                    }
                }
                if (topGrid) {
                    header1.append(html);
                } else {
                    header2.append(html);
                }
                i++;
                if (--gap == 0) {
                    break;
                }
            }
            header1.append(HTMLFormat.endTable);
            header1.append(HTMLFormat.endHTML);
            header2.append(HTMLFormat.endTable);
            header2.append(HTMLFormat.endHTML);
            String[] arr = new String[2];
            arr[0] = header1.toString();
            arr[1] = header2.toString();

            return arr;
        } else {
            String[] arr = new String[2];
            arr[0] = "";
            arr[1] = "";
            return arr;
        }
    }

    /**
     * Returns one page of the two-column grid, with source, target and a numbered link per row,
     * plus notes. For the marked row it also highlights the active filter query and lists the
     * unit's creation attributes and props. Paging follows fetchContent's mode rules.
     */
    public String fetchGridContent(int mode) {
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        html.append(HTMLFormat.startGrid);
        int i = 0;
        int gap = AppPreferences.pagesize;
        int marked = -1;
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        List list;
        if (tunitsFilter != null) { // filtering workflows or multifilter
            list = tunitsFilter;
        } else if (tunitsGlued != null) {
            list = tunitsGlued;
        } else {
            Collection col = tmx.getTranslationUnits();
            if (col instanceof List) {
                list = (List) col;
            } else {
                list = new ArrayList(col.size());
                list.addAll(col);
            }
        }
        int size = list.size();
        currentTUSize = size;
        html.append("<tr><td colspan=2 align=center COLOR=WHITE BGCOLOR=").append(Colors.colorMemoryHTML).append(">").append("TRANSLATION UNITS: ").append(Integer.toString(size)).append("</td></tr>");
        if (mode == 0) { //last
            fromIndex = size - gap;
        } else if (mode == 1) { //next
            fromIndex += gap;
        } else if (mode == -1) { //previous
            if (fromIndex == 0) {
                fromIndex = size - gap;
            } else if (fromIndex < gap) {
                fromIndex = 0;
            } else {
                fromIndex -= gap;
            }
        } else if (mode == -2) { //marked row (from minus 1/2 pagesize)
            marked = fromIndex;
            if (size >= gap && fromIndex >= gap) {
                fromIndex -= (gap / 2);
            } else {
                fromIndex = 0;
            }
        }
        if (fromIndex >= size || gap >= size) {
            fromIndex = 0;
        }
        i = fromIndex; // cursor if not from 0
        int j = gap; //size of grid
        int k = -1;
        while (i < size) {
            k = i + 1; //id pro tento radek (cislovani zacina 1)
            Object o = list.get(i);
            if (o instanceof TranslationUnit) {
                TranslationUnit tu = (TranslationUnit) o;
                boolean state = tu.getState();
                String source = getSegmentXMLText(tu, slang);
                String target = getSegmentXMLText(tu, tlang);
                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                String column;
                if (marked == i) {
                    if (state) {
                        column = HTMLFormat.currentTUContentReviewColumn;
                    } else {
                        column = HTMLFormat.currentTUContentRightColumn;
                    }
                } else {
                    if (state) {
                        column = HTMLFormat.TUContentReviewColumn;
                    } else {
                        column = HTMLFormat.TUContentRightColumn;
                    }
                }
                html.append(HTMLFormat.sRow);
                html.append(column);
                if (marked == i) { //filter & edit mode needed HL
                    html.append("<p id=").append(i).append(">");
                    // Source filters (queryType 4) highlight the source and target filters (5) the
                    // target. The "<.+?>" alternative is tried first at each position, so a tag
                    // reached at its '<' is consumed whole and copied unchanged instead of being
                    // searched. Example: query b on <b>ab</b> keeps both tags and highlights only
                    // the b in ab.
                    if (tunitsFilter != null && queryType == 4 && query != null) { //filtering in sources - need for coloring
                        StringBuffer sbHTML = new StringBuffer();
                        Pattern p;
                        if (AppPreferences.searchCase) {
                            p = Pattern.compile("<.+?>|" + query); //tags are kept, query matches are colored
                        } else {
                            p = Pattern.compile("<.+?>|" + query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        }
                        Matcher ma = p.matcher(source);
                        while (ma.find()) {
                            String m = ma.group();
                            if (m.startsWith("<") && m.endsWith(">")) {
                                ma.appendReplacement(sbHTML, Matcher.quoteReplacement(m));
                            } else {
                                // appendReplacement reads '$' and '\' specially, so they have to be
                                // escaped in the matched text to be copied literally.
                                if (m.indexOf('$') != -1 || m.indexOf('\\') != -1) // escaping $ and \ for appendReplacement
                                {
                                    m = Matcher.quoteReplacement(m);
                                }
                                String h = HTMLFormat.matchColorHTML + m + "</span>";
                                ma.appendReplacement(sbHTML, h);
                            }
                        }
                        ma.appendTail(sbHTML);
                        source = sbHTML.toString();
                    }
                } else {
                    html.append("<p id=").append(i).append(">");
                }
                html.append(source);
                html.append("</p>");
                html.append(HTMLFormat.eCol);
                html.append(column);
                if (marked == i) { //filter & edit mode needed HL
                    html.append("<p id=").append(i).append(">");
                    if (tunitsFilter != null && queryType == 5 && query != null) { //filtering in targets - need for coloring
                        StringBuffer sbHTML = new StringBuffer();
                        Pattern p;
                        if (AppPreferences.searchCase) {
                            p = Pattern.compile("<.+?>|" + query);
                        } else {
                            p = Pattern.compile("<.+?>|" + query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                        }
                        Matcher ma = p.matcher(target);
                        while (ma.find()) {
                            String m = ma.group();
                            if (m.startsWith("<") && m.endsWith(">")) {
                                ma.appendReplacement(sbHTML, Matcher.quoteReplacement(m));
                            } else {
                                if (m.indexOf('$') != -1 || m.indexOf('\\') != -1) // escaping $ and \ for appendReplacement
                                {
                                    m = Matcher.quoteReplacement(m);
                                }
                                String h = HTMLFormat.matchColorHTML + m + "</span>";
                                ma.appendReplacement(sbHTML, h);
                            }
                        }
                        ma.appendTail(sbHTML);
                        target = sbHTML.toString();
                    }
                } else {
                    html.append("<p id=").append(i).append(">");
                }
                html.append(target);
                html.append("</p>");
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TUStatusColumn);
                html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = (TMXUnit) tu;
                    List notes = tux.getChildren("note");
                    if (notes != null && notes.size() > 0) {
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object no = c.getContent(0); // only top level is shown
                            if (no != null) {
                                String con = no.toString();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(HTMLFormat.TUNotesColumn);
                                    html.append("<p>");
                                    html.append("<i>");
                                    con = con.replace("\n", "<br>");
                                    con = findURLLink(con);
                                    html.append(con);
                                    html.append("</i>");
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.TUStatusColumn);
                                    html.append("<a href=#").append(i).append("#").append("><b>").append("N").append("</b></a>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                    // Attributes are listed only for the marked row, and only creationid and
                    // creationdate get text; every other attribute is passed over.
                    if (marked == i) { //attributes only of current segment
                        Map<String, String> amap = tux.getAttributes();
                        if (amap != null) {
                            for (Map.Entry<String, String> entry : amap.entrySet()) {
                                String type = entry.getKey();
                                String text = null;
                                if (type.equals("creationid")) {
                                    type = "Creation ID";
                                    text = entry.getValue();
                                } else if (type.equals("creationdate")) {
                                    type = "Creation Date";
                                    text = entry.getValue();
                                    // Reformats the date by character position: 'T' becomes ", ",
                                    // the characters at positions 4 and 6 get a '-' in front,
                                    // those at 11 and 13 get a ':', and 'Z' is dropped. Example: a
                                    // value shaped YYYYMMDDThhmmssZ becomes YYYY-MM-DD, hh:mm:ss.
                                    StringBuilder builder = new StringBuilder();
                                    char arr[] = text.toCharArray();
                                    int h = 0;
                                    for (int w = 0; w < arr.length; w++) {
                                        char b = arr[w];
                                        if (b == 'T') {
                                            builder.append(", ");
                                        } else if (h == 4 || h == 6) {
                                            builder.append('-').append(b);
                                        } else if (h == 11 || h == 13) {
                                            builder.append(':').append(b);
                                        } else {
                                            if (b == 'Z') {
                                            } else {
                                                builder.append(b);
                                            }
                                        }
                                        h++;
                                    }
                                    text = builder.toString();
                                }
                                if (text != null && text.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(column);
                                    html.append("<p>");
                                    html.append("<A HREF=#").append(i).append("#>").append(type).append("</A>");
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(column);
                                    html.append("<p>");
                                    html.append(text);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.TUStatusColumn);
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                        // A prop is listed only when its type is non-empty and not target_tags;
                        // the value shown is the prop's first content item.
                        List props = tux.getChildren("prop");
                        if (props != null && props.size() > 0) {
                            Iterator ai = props.iterator();
                            while (ai.hasNext()) {
                                DefaultXMLElement c = (DefaultXMLElement) ai.next();
                                String type = c.getAttribute("type");
                                if (type != null && !type.equals("target_tags")) { //skipping huge target_tags
                                    String text = c.getContent(0).toString();
                                    if (type.length() > 0) {
                                        html.append(HTMLFormat.sRow);
                                        html.append(column);
                                        html.append("<p>");
                                        html.append("<A HREF=#").append(i).append("#>").append(type).append("</A>");
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(column);
                                        html.append("<p>");
                                        html.append(text);
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.TUStatusColumn);
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.eRow);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (o instanceof XMLElement) { //structural elements as a unit
                XMLElement xml = (XMLElement) o;
                String name = xml.getName();
                html.append(HTMLFormat.sRow);
                html.append(HTMLFormat.TURightColumn);
                html.append("<a href=$").append(i).append("<b>").append(name).append("</b></a>");
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TURightColumn);
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TUStatusColumn);
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);
            }
            i++;
            if (--gap == 0) {
                break;
            }
        }
        html.append(HTMLFormat.endTable);
        html.append(HTMLFormat.endHTML);
        return html.toString();
    }

    /**
     * Split form of fetchGridContent: rows before the marked unit go to arr[0] with the count row,
     * later rows go to arr[1], and the marked unit's number goes to the status area unless lastTU
     * is set. The marked unit's notes, attributes and props are still written and end up in
     * arr[0]. lastTU is reset at the end, as in fetchContentSplit.
     */
    public String[] fetchGridSplitContent(int mode) {
        topui.getTargetView().setCurrentTUStatus("", "");
        boolean topGrid = true;
        StringBuilder header1 = new StringBuilder();
        StringBuilder header2 = new StringBuilder();
        header1.append(HTMLFormat.startHTML);
        header1.append(HTMLFormat.styles);
        header1.append(HTMLFormat.startBody);
        header1.append(HTMLFormat.startGrid);
        header2.append(HTMLFormat.startHTML);
        header2.append(HTMLFormat.styles);
        header2.append(HTMLFormat.startBody);
        header2.append(HTMLFormat.startGrid);
        int i = 0;
        int gap = AppPreferences.pagesize;
        int marked = -1;
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        List list;
        if (tunitsFilter != null) { // filtering workflows or multifilter
            list = tunitsFilter;
        } else if (tunitsGlued != null) {
            list = tunitsGlued;
        } else {
            Collection col = tmx.getTranslationUnits();
            if (col instanceof List) {
                list = (List) col;
            } else {
                list = new ArrayList(col.size());
                list.addAll(col);
            }
        }
        int size = list.size();
        currentTUSize = size;
        header1.append("<tr><td WIDTH=100% colspan=2 align=center COLOR=WHITE BGCOLOR=").append(Colors.colorMemoryHTML).append(">").append("TRANSLATION UNITS: ").append(Integer.toString(size)).append("</td></tr>");

        if (mode == 0) { //last
            fromIndex = size - gap;
        } else if (mode == 1) { //next
            fromIndex += gap;
        } else if (mode == -1) { //previous
            if (fromIndex == 0) {
                fromIndex = size - gap;
            } else if (fromIndex < gap) {
                fromIndex = 0;
            } else {
                fromIndex -= gap;
            }
        } else if (mode == -2) { //marked row (from minus 1/2 pagesize)
            marked = fromIndex;
            if (marked < gap) {
                gap += marked;
            }
            if (size >= gap && fromIndex >= gap) {
                fromIndex -= (gap / 2);
            } else {
                fromIndex = 0;
            }
        }
        if (fromIndex >= size || gap >= size) {
            fromIndex = 0;
        }
        i = fromIndex; // cursor if not from 0
        int j = gap; //size of grid
        int k = -1;
        while (i < size) {
            StringBuilder html;
            html = new StringBuilder();

            if (i > marked) {
                topGrid = false;
            }
            k = i + 1; //id pro tento radek (cislovani zacina 1)
            Object o = list.get(i);
            if (o instanceof TranslationUnit) {
                TranslationUnit tu = (TranslationUnit) o;
                boolean state = tu.getState();
                String source = getSegmentXMLText(tu, slang);
                String target = getSegmentXMLText(tu, tlang);
                if (source.length() == 0 && target.length() == 0) {
                    i++;
                    continue;
                }
                // The column chosen for the marked unit styles its attribute and prop rows, since
                // its own row is not drawn unless lastTU is set.
                String column;
                if (state) {
                    column = HTMLFormat.TUContentReviewColumn;
                } else {
                    if (marked == i && !lastTU) {
                        column = HTMLFormat.TURightColumn;
                    } else {
                        column = HTMLFormat.TUContentRightColumn;
                    }
                }
                if (marked == i && !lastTU) {
                    String currentID = "#" + i;
                    StringBuilder statusString = new StringBuilder(64);
                    statusString.append(HTMLFormat.startHTML);
                    statusString.append(HTMLFormat.startBody);
                    statusString.append(HTMLFormat.startStatusTable);
                    statusString.append(HTMLFormat.sRow);
                    if (state) {
                        statusString.append(HTMLFormat.TUReviewStatusColumn);
                    } else {
                        statusString.append(HTMLFormat.TUStatusColumn);
                    }
                    statusString.append(k);
                    statusString.append(HTMLFormat.eCol);
                    statusString.append(HTMLFormat.eRow);
                    statusString.append(HTMLFormat.endTable);
                    statusString.append(HTMLFormat.endHTML);
                    topui.getTargetView().setCurrentTUStatus(statusString.toString(), currentID);

                } else {
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    html.append("<p id=").append(i).append(">");
                    html.append(source);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(column); //mark both columns
                    html.append("<p id=").append(i).append(">");
                    html.append(target);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.TUStatusColumn);
                    html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
                if (tu instanceof TMXUnit) {
                    TMXUnit tux = (TMXUnit) tu;
                    List notes = tux.getChildren("note");
                    if (notes != null && notes.size() > 0) {
                        int ncount = -1;
                        String notesStatusCell;
                        // Notes of the marked unit use the current-row status cell style.
                        if (marked == i) {
                            notesStatusCell = HTMLFormat.TUStatusColumnCurrent;
                        } else {
                            notesStatusCell = HTMLFormat.TUStatusColumn;
                        }
                        Iterator ai = notes.iterator();
                        while (ai.hasNext()) {
                            ncount++;
                            DefaultXMLElement c = (DefaultXMLElement) ai.next();
                            Object no = c.getContent(0); // only top level is shown
                            if (no != null) {
                                String con = no.toString();
                                if (con.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(HTMLFormat.TUNotesColumn);
                                    html.append("<p>");
                                    html.append("<i>");
                                    con = con.replace("\n", "<br>");
                                    con = findURLLink(con);
                                    html.append(con);
                                    html.append("</i>");
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(notesStatusCell);
                                    html.append("<a href=#").append(i).append("#").append("><b>").append("N").append("</b></a>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                    }
                    if (marked == i) {
                        Map<String, String> amap = tux.getAttributes();
                        if (amap != null) {
                            for (Map.Entry<String, String> entry : amap.entrySet()) {
                                String type = entry.getKey();
                                String text = null;
                                if (type.equals("creationid")) {
                                    type = "Creation ID";
                                    text = entry.getValue();
                                } else if (type.equals("creationdate")) {
                                    type = "Creation Date";
                                    text = entry.getValue();
                                    StringBuilder builder = new StringBuilder();
                                    char arr[] = text.toCharArray();
                                    int h = 0;
                                    for (int w = 0; w < arr.length; w++) {
                                        char b = arr[w];
                                        if (b == 'T') {
                                            builder.append(", ");
                                        } else if (h == 4 || h == 6) {
                                            builder.append('-').append(b);
                                        } else if (h == 11 || h == 13) {
                                            builder.append(':').append(b);
                                        } else {
                                            if (b == 'Z') {
                                            } else {
                                                builder.append(b);
                                            }
                                        }
                                        h++;
                                    }
                                    text = builder.toString();
                                }
                                if (text != null && text.length() > 0) {
                                    html.append(HTMLFormat.sRow);
                                    html.append(column);
                                    html.append("<p>");
                                    html.append("<A HREF=#").append(i).append("#>").append(type).append("</A>");
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(column);
                                    html.append("<p>");
                                    html.append(text);
                                    html.append("</p>");
                                    html.append(HTMLFormat.eCol);
                                    html.append("<td>");
                                    html.append(HTMLFormat.eCol);
                                    html.append(HTMLFormat.eRow);
                                }
                            }
                        }
                        List props = tux.getChildren("prop");
                        if (props != null && props.size() > 0) {
                            Iterator ai = props.iterator();
                            while (ai.hasNext()) {
                                DefaultXMLElement c = (DefaultXMLElement) ai.next();
                                String type = c.getAttribute("type");
                                if (type != null && !type.equals("target_tags")) { //skipping huge target_tags
                                    String text = c.getContent(0).toString();
                                    if (type.length() > 0) {
                                        html.append(HTMLFormat.sRow);
                                        html.append(column);
                                        html.append("<p>");
                                        html.append("<A HREF=#").append(i).append("#>").append(type).append("</A>");
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(column);
                                        html.append("<p>");
                                        html.append(text);
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                        html.append("<td>");
                                        html.append(HTMLFormat.eCol);
                                        html.append(HTMLFormat.eRow);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (o instanceof XMLElement) { //structural elements as a unit
                XMLElement xml = (XMLElement) o;
                String name = xml.getName();
                html.append(HTMLFormat.sRow);
                html.append(HTMLFormat.TURightColumn);
                html.append("<a href=$").append(i).append("<b>").append(name).append("</b></a>");
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TURightColumn);
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.TUStatusColumn);
                html.append(HTMLFormat.eCol);
                html.append(HTMLFormat.eRow);
            }
            if (topGrid) {
                header1.append(html);
            } else {
                header2.append(html);
            }
            i++;
            if (--gap == 0) {
                break;
            }
        }
        header1.append(HTMLFormat.endTable);
        header1.append(HTMLFormat.endHTML);
        header2.append(HTMLFormat.endTable);
        header2.append(HTMLFormat.endHTML);
        lastTU = false;
        String[] arr = new String[2];
        arr[0] = header1.toString();
        arr[1] = header2.toString();
        return arr;
    }

    /**
     * Counts segments, words and characters over the current view list and returns null when the
     * list is empty. A source text already seen counts as a repetition each further time while
     * still counting in the totals. Example: sources "x", "x" and "y" with only the first
     * translated give 3 segments, 1 repeated, 1 translated and 2 untranslated.
     */
    @SuppressWarnings("unchecked")
	public Statistics getStatistics() {
        Statistics stats = new Statistics();
        Collection units;
        if (tunitsFilter != null) {
            units = tunitsFilter;
        } else if (tunitsGlued != null) {
            units = tunitsGlued;
        } else {
            units = tmx.getTranslationUnits();
        }
        Collection set = new HashSet();
        WordCount wordCountAllSource = new WordCount();
        WordCount wordCountAllTarget = new WordCount();
        WordCount wordCountUntranslated = new WordCount();
        WordCount wordCountChecked = new WordCount();
        WordCount wordCountRepetions = new WordCount();
        Iterator ii = units.iterator();
        while (ii.hasNext()) {
            TranslationUnit tu = (TranslationUnit) ii.next();

            String slang = tmx.getTUMap().getSourceLang();
            String s = tu.getSegment(slang);
            if (s == null) {
                s = "";
            }

            stats.allSegments++;
            // Empty sources still count as segments but add nothing to repetitions or source
            // totals.
            if (s.length() > 0) {
                boolean adds = set.add(s);
                if (!adds) {
                    wordCountRepetions.doWordCount(s); // repetitions
                    stats.repeatedChars += s.length();
                    stats.repeatedSegments++;
                }
                wordCountAllSource.doWordCount(s); // all segments
            }

            String tlang = tmx.getTUMap().getTargetLang();
            String t = tu.getSegment(tlang);
            if (t != null && t.length() > 0) {
                wordCountAllTarget.doWordCount(t); // all segments
            }

            // Blank means missing or whitespace only. A blank target adds the source text to the
            // untranslated count, even when the source is empty.
            if (t == null || t.trim().length() == 0) {
                stats.untranslatedSegments++;
                wordCountUntranslated.doWordCount(s); // untranslated segments
            } else {
                stats.translatedSegments++;
            }
        }

        if (stats.allSegments == 0) {
            return null;
        }

        stats.allSourceWords = wordCountAllSource.getWordCount();
        stats.allSourceChars = wordCountAllSource.getAllCharsCount();
        stats.allSourceCharsNoWhites = wordCountAllSource.getCharsCount();

        stats.allTargetWords = wordCountAllTarget.getWordCount();
        stats.allTargetChars = wordCountAllTarget.getAllCharsCount();
        stats.allTargetCharsNoWhites = wordCountAllTarget.getCharsCount();

        stats.untranslatedWords = wordCountUntranslated.getWordCount();
        stats.untranslatedChars = wordCountUntranslated.getAllCharsCount();
        stats.untranslatedCharsNoWhites = wordCountUntranslated.getCharsCount();

        stats.checkedWords = wordCountChecked.getWordCount();
        stats.checkedChars = wordCountChecked.getAllCharsCount();
        stats.checkedCharsNoWhites = wordCountChecked.getCharsCount();

        // Translated figures are derived as all source minus untranslated source, so they measure
        // source text, not target text.
        stats.translatedWords = stats.allSourceWords - stats.untranslatedWords;
        stats.translatedChars = stats.allSourceChars - stats.untranslatedChars;
        stats.translatedCharsNoWhites = stats.allSourceCharsNoWhites - stats.untranslatedCharsNoWhites;

        stats.repeatedWords = wordCountRepetions.getWordCount();
        stats.repeatedChars = wordCountRepetions.getAllCharsCount();
        stats.repeatedCharsNoWhites = wordCountRepetions.getCharsCount();


        // With updateProjectStatistics off, the frequencer is created if needed and asked for
        // project-wide figures; positions 0 to 3 of getRepetitions2 fill the four internal fields.
        if (!AppPreferences.updateProjectStatistics) {
            Frequencer freq = topui.getFrequencer();
            if (freq == null) {
                topui.setFrequencer();
                freq = topui.getFrequencer();
            }
            freq.findProjectHFWords();
            int[] freqWords;
            freqWords = freq.getRepetitions2();
            stats.repeatedInternalWords = freqWords[0];
            stats.repeatedInternalCharsNoWhites = freqWords[1];
            stats.repeatedInternalChars = freqWords[2];
            stats.allSourceInteralChars = freqWords[3];
        }

        stats.setSourceBillingMessage(wordCountAllSource.getCountMessage());
        stats.setTargetBillingMessage(wordCountAllTarget.getCountMessage());
        return stats;
    }

    /**
     * Does the same counting as getStatistics but returns 29 display strings: 0 to 4 translated, 5
     * to 9 untranslated, 10 to 14 all source, 15 to 19 repetitions, 20 to 23 frequencer figures,
     * 24 to 26 target totals, and 27 and 28 the count messages. Returns null for an empty list.
     */
    public String[] fetchCountInfo() {
        String counts[] = new String[29];
        WordCount wordCountAllS = new WordCount();
        WordCount wordCountAllT = new WordCount();
        WordCount wordCountUTS = new WordCount();
        WordCount wordCountRep = new WordCount();
        Collection set = new HashSet();
        int total = 0;
        int rep = 0;
        int repNo = 0;
        int segments = 0;
        float translated = 0;
        float untranslated = 0;

        Collection units;
        if (tunitsFilter != null) { // filtering workflows or multifilter
            units = tunitsFilter;
        } else if (tunitsGlued != null) {
            units = tunitsGlued;
        } else {
            units = tmx.getTranslationUnits();
        }

        Iterator ii = units.iterator();
        while (ii.hasNext()) {
            TranslationUnit tu = (TranslationUnit) ii.next();

            String slang = tmx.getTUMap().getSourceLang();
            String s = tu.getSegment(slang);
            if (s == null) {
                s = "";
            }

            segments++;
            if (s.length() > 0) {
                total += s.length();
                boolean adds = set.add(s);
                if (!adds) {
                    wordCountRep.doWordCount(s);
                    rep += s.length();
                    repNo++;
                }
                wordCountAllS.doWordCount(s);
            }

            String tlang = tmx.getTUMap().getTargetLang();
            String t = tu.getSegment(tlang);
            if (t != null && t.length() > 0) {
                wordCountAllT.doWordCount(t);
            }

            if (t == null || t.trim().length() == 0) {
                wordCountUTS.doWordCount(s);
                untranslated += 1;
            } else { //translated
                translated += 1;
            }
        }

        if (segments == 0) {
            return null;
        }

        int allSWords = wordCountAllS.getWordCount();
        float allSWhiteChars = wordCountAllS.getAllCharsCount();
        int allSChars = wordCountAllS.getCharsCount();

        int allTWords = wordCountAllT.getWordCount();
        float allTWhiteChars = wordCountAllT.getAllCharsCount();
        int allTChars = wordCountAllT.getCharsCount();

        int unTrWords = wordCountUTS.getWordCount();
        float unTrWhiteChars = wordCountUTS.getAllCharsCount();
        int unTrChars = wordCountUTS.getCharsCount();

        int trWords = allSWords - unTrWords;
        float trWhiteChars = allSWhiteChars - unTrWhiteChars;
        int trChars = allSChars - unTrChars;

        int repWords = wordCountRep.getWordCount();
        int repWhiteChars = wordCountRep.getAllCharsCount();
        int repChars = wordCountRep.getCharsCount();

        // US locale with at most one decimal and no grouping gives the same output, such as 62.5,
        // whatever the user's locale.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(1);
        nf.setGroupingUsed(false);

        counts[0] = Integer.toString((int) translated);
        counts[1] = Integer.toString(trWords);
        counts[2] = Integer.toString(trChars);
        counts[3] = Integer.toString((int) trWhiteChars);
        // Percentages are shares of all source characters, counting whitespace. Example: 250
        // translated characters out of 400 give 62.5%.
        float proc = (trWhiteChars * 100) / allSWhiteChars;
        String procString = nf.format(proc);
        counts[4] = procString + "%";

        counts[5] = Integer.toString((int) untranslated);
        counts[6] = Integer.toString(unTrWords);
        counts[7] = Integer.toString(unTrChars);
        counts[8] = Integer.toString((int) unTrWhiteChars);
        proc = (unTrWhiteChars * 100) / allSWhiteChars;
        procString = nf.format(proc);
        counts[9] = procString + "%";

        counts[10] = Integer.toString(segments);
        counts[11] = Integer.toString(allSWords);
        counts[12] = Integer.toString(allSChars);
        counts[13] = Integer.toString((int) allSWhiteChars);
        counts[14] = "100%";

        counts[15] = Integer.toString(repNo);
        counts[16] = Integer.toString(repWords);
        counts[17] = Integer.toString(repChars);
        counts[18] = Integer.toString(repWhiteChars);
        // total sums the raw source lengths, repetitions included, and the share uses integer
        // division, so it truncates: 333 out of 1000 gives 33%. counts[19] stays null when total
        // is 0.
        if (total > 0) {
            int iproc = (rep * 100) / total;
            procString = Integer.toString(iproc);
            counts[19] = procString + "%";
        }

        // counts 20 to 23 are filled only here, so they stay null while updateProjectStatistics is
        // on.
        if (!AppPreferences.updateProjectStatistics) {
            Frequencer freq = topui.getFrequencer();
            if (freq == null) {
                topui.setFrequencer();
                freq = topui.getFrequencer();
            }
            freq.findProjectHFWords();
            int[] freqWords;
            freqWords = freq.getRepetitions2();
            counts[20] = Integer.toString(freqWords[0]);
            counts[21] = Integer.toString(freqWords[1]);
            counts[22] = Integer.toString(freqWords[2]);
            counts[23] = Integer.toString(freqWords[3]) + "%";
        }

        counts[24] = Integer.toString(allTWords);
        counts[25] = Integer.toString(allTChars);
        counts[26] = Integer.toString((int) allTWhiteChars);
        counts[27] = wordCountAllS.getCountMessage();
        counts[28] = wordCountAllT.getCountMessage();
        return counts;
    }

    /**
     * Repeats the stored replace-and-edit replacement on one unit's source or target segment, as
     * replaceInSource says. It does nothing for a read-only memory or while no replacement is
     * stored, which is the state after setFilteredWorkflow(false).
     */
    public void replaceBeforeEdit(TMXUnitVariant tuvs, TMXUnitVariant tuvt) {
        if (!memory.isReadOnly()) {
            if (replaceString != null) {
                if (replaceInSource) {
                    if (tuvs != null) {
                        XMLElement tus = tuvs.getSegment();
                        if (tus != null) {
                            XMLHelper.replaceInXML(tus, searchPattern, replaceString);
                        }
                    }
                } else {
                    if (tuvt != null) {
                        XMLElement tut = tuvt.getSegment();
                        if (tut != null) {
                            XMLHelper.replaceInXML(tut, searchPattern, replaceString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs later on the event thread so that positions are measured after the new HTML is laid
     * out. It scrolls so that the line at dot sits about a third of the way down the visible area.
     */
    public void scrollToSegment(final JTextPane pane, final int dot) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                try {
                    Rectangle2D r0 = pane.modelToView2D(dot);
                    Rectangle r = pane.getVisibleRect();
                    int w = (int) r.getWidth();
                    int h = (int) r.getHeight();
                    int x = (int) r.getX();
                    int y0 = (int) r0.getY();
                    // Example: a visible height of 600 and a line at y 2000 give a rectangle
                    // starting at 1800.
                    r = new Rectangle(x, y0 - h / 3, w, h);
                    pane.scrollRectToVisible(r);
                } catch (BadLocationException ex) {
                    Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        });

    }

    /**
     * Loads s into the memory pane, or into the project pane in edit mode, and scrolls to row i by
     * searching the pane text for i + 1 followed by the zero-width space that each row label
     * carries. Nothing scrolls when that label is not on the page.
     */
    public void goToContent(String s, int i) {

        try {
            JTextPane pane;
            if (!memory.getEditMode()) {
                pane = memory.getMemoryPane();
            } else {
                pane = topui.getProjectView().getProjectPane();
            }
            String type = pane.getContentType();
            // setContentType installs a new HTML document, which the cast below needs; it is
            // skipped when the pane is already HTML, so the current document is reused.
            if (!type.equals("text/html")) {
                pane.setContentType("text/html");
            }
            HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
            String text = htmldoc.getText(0, htmldoc.getLength());
            // Example: row index 11 is found by its label "12" followed by the zero-width space.
            String ii = Integer.toString(i + 1) + "\u200b";
            int index = text.indexOf(ii);
            if (index != -1) {
                if (!memory.getEditMode()) {
                    scrollToSegment(pane, index);
                } else {
                    // In edit mode the project view does the scrolling itself.
                    prview.scrollToSegment(index);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the upper part into the main pane scrolled to its bottom, so the rows just above the
     * marked unit are in view, and the lower part into the second project pane scrolled to its
     * top. The marked unit sits at the boundary, so no search for its label is needed.
     */
    public void goToSplitContent(String[] arr, int i) {
        try {
            JTextPane pane;
            if (!memory.getEditMode()) {
                pane = memory.getMemoryPane();
            } else {
                pane = topui.getProjectView().getProjectPane();
            }
            String type = pane.getContentType();
            if (!type.equals("text/html")) {
                pane.setContentType("text/html");
            }
            HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[0]);
            // The pane must sit in a JViewport inside a JScrollPane for these casts to hold.
            final JViewport vp = (JViewport) pane.getParent();
            final JScrollPane scroll = (JScrollPane) vp.getParent();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JScrollBar bar = scroll.getVerticalScrollBar();
                    bar.setValue(bar.getMaximum());
                }
            });
            // When getProjectPane2 returns null, only the upper part is loaded.
            JTextPane pane2 = prview.getProjectPane2();
            if (pane2 != null) {
                type = pane2.getContentType();
                if (!type.equals("text/html")) {
                    pane2.setContentType("text/html");
                }
                htmldoc = (HTMLDocument) pane2.getDocument();
                htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[1]);
                JViewport vp2 = (JViewport) pane2.getParent();
                final JScrollPane scroll2 = (JScrollPane) vp2.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JScrollBar bar = scroll2.getVerticalScrollBar();
                        bar.setValue(0);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads s into the active pane and, once layout has run, scrolls to the top when start is true
     * or to the bottom otherwise.
     */
    public void showContent(String s, boolean start) { //true - show filtered content at the beginning
        try {
            JTextPane pane;
            if (!memory.getEditMode()) {
                pane = memory.getMemoryPane();
            } else {
                pane = topui.getProjectView().getProjectPane();
            }
            String type = pane.getContentType();
            if (!type.equals("text/html")) {
                pane.setContentType("text/html");
            }
            HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
            if (start) { //showing at the first position
                final JViewport vp = (JViewport) pane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                });
            } else {
                final JViewport vp = (JViewport) pane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JScrollBar bar = scroll.getVerticalScrollBar();
                        bar.setValue(bar.getMaximum());
                    }
                });
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
    
    /**
     * The upper part behaves as in showContent; the second project pane, when present, gets the
     * lower part and always starts at the top.
     */
    public void showSplitContent(String[] arr, boolean start) {
        try {
            JTextPane pane;
            if (!memory.getEditMode()) {
                pane = memory.getMemoryPane();
            } else {
                pane = topui.getProjectView().getProjectPane();
            }
            String type = pane.getContentType();
            if (!type.equals("text/html")) {
                pane.setContentType("text/html");
            }
            HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[0]);
            if (start) { //showing at the first position
                final JViewport vp = (JViewport) pane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                });
            } else {
                final JViewport vp = (JViewport) pane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JScrollBar bar = scroll.getVerticalScrollBar();
                        bar.setValue(bar.getMaximum());
                    }
                });
            }
            JTextPane pane2 = prview.getProjectPane2();
            if (pane2 != null) {
                type = pane2.getContentType();
                if (!type.equals("text/html")) {
                    pane2.setContentType("text/html");
                }
                htmldoc = (HTMLDocument) pane2.getDocument();
                htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), arr[1]);
                final JViewport vp = (JViewport) pane2.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws the last page for the given view mode, or the QA grid while QA mode is on, scrolled
     * to the bottom. Unlike browseToUnit and the paging methods, the view comes from the argument
     * rather than from the preference.
     */
    public void setViewMode(int mode) {
        if (qafilter) {
            if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { // Split 
                String arr[] = fetchQAGridSplitContent(0);
                showSplitContent(arr, false);
            } else { //Tabbed & Horizontal
                String content = fetchQAGridContent(0);
                showContent(content, false);
            }
        } else {
            if (mode == 1) { //Grid
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchGridSplitContent(0);
                    showSplitContent(arr, false);
                } else { //Tabbed & Horizontal
                    String content = fetchGridContent(0);
                    showContent(content, false);
                }
            } else if (mode == 0) { //List
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(true, 0);
                    showSplitContent(arr, false);
                } else {
                    String content = fetchContent(true, 0);
                    showContent(content, false);
                }
            } else if (mode == 2) { //List Source
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) {//Split
                    String arr[] = fetchContentSplit(false, 0);
                    showSplitContent(arr, false);
                } else {
                    String content = fetchContent(false, 0);
                    showContent(content, false);
                }
            }
        }
    }

    /**
     * Re-centers on the last browsed unit when there is one; otherwise redraws the last page.
     */
    public void refreshView() {
        if (currentTUIndex != -1) {
            browseToUnit(currentTUIndex);
        } else {
            setViewMode(AppPreferences.projectView);
        }
    }

    /**
     * Moves one page forward with mode 1 and shows it from the top; past the end the fetch wraps
     * to the first page.
     */
    public void nextTUS() {
        if (qafilter) {
            if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                String arr[] = fetchQAGridSplitContent(1);
                showSplitContent(arr, true);
            } else { //Tabbed & Horizontal
                String content = fetchQAGridContent(1);
                showContent(content, true);
            }
        } else {
            if (AppPreferences.projectView == 0) { //List
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(true, 1);
                    showSplitContent(arr, true);
                } else { //Tabbed & Horizontal
                    String content = fetchContent(true, 1);
                    showContent(content, true);
                }
            } else if (AppPreferences.projectView == 1) { //Grid
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchGridSplitContent(1);
                    showSplitContent(arr, true);
                } else { //Tabbed & Horizontal
                    String content = fetchGridContent(1);
                    showContent(content, true);
                }
            }  else if (AppPreferences.projectView == 2) { //List Source
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(false, 1);
                    showSplitContent(arr, true);
                } else {
                    String content = fetchContent(false, 1);
                    showContent(content, true);
                }
            }
        }
    }

    /**
     * Moves one page back with mode -1 and shows it from the top; from the first page the fetch
     * wraps to the last one.
     */
    public void previousTUS() {
        if (qafilter) {
            if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                String arr[] = fetchQAGridSplitContent(-1);
                showSplitContent(arr, true);
            } else { //Tabbed & Horizontal
                String content = fetchQAGridContent(-1);
                showContent(content, true);
            }
        } else {
            if (AppPreferences.projectView == 0) { //List
                if (AppPreferences.windowsLayout != 6) { //Tabbed & Horizontal
                    String content = fetchContent(true, -1);
                    showContent(content, true);
                } else { //Split
                    String arr[] = fetchContentSplit(true, -1);
                    showSplitContent(arr, true);
                }
            } else if (AppPreferences.projectView == 1) { //Grid
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchGridSplitContent(-1);
                    showSplitContent(arr, true);
                } else { //Tabbed & Horizontal
                    String content = fetchGridContent(-1);
                    showContent(content, true);
                }
            }  else if (AppPreferences.projectView == 2) { //List Source
                if (AppPreferences.windowsLayout == 6 && memory.getEditMode()) { //Split
                    String arr[] = fetchContentSplit(false, -1);
                    showSplitContent(arr, true);
                } else {
                    String content = fetchContent(false, -1);
                    showContent(content, true);
                }
            }
        }
    }

    /**
     * Appends a row for the newest unit, the last in getTranslationUnits, to the loaded page
     * without rebuilding it, then scrolls to the bottom. The row goes at the end of the last
     * element under root child 0, child 1.
     */
    public void updateContentView() {
        JTextPane pane;
        if (!this.memory.getEditMode()) {
            pane = memory.getMemoryPane();
        } else {
            pane = topui.getProjectView().getProjectPane();
        }
        try {
            HTMLDocument doc = (HTMLDocument) pane.getDocument();
            int index = tmx.getTranslationUnits().size() - 1;
            int k = index + 1;
            // Same "#index" link and 1-based label as the grid rows, but without the zero-width
            // space, so goToContent cannot find this row by its label.
            String html = "<TR><TD BORDER=0 NOWRAP VALIGN=CENTER ALIGN=CENTER><A HREF=#" + index + "><b>" + k + "</b></A></TD></TR>";
            int ne = doc.getDefaultRootElement().getElement(0).getElement(1).getElementCount();
            Element elem = doc.getDefaultRootElement().getElement(0).getElement(1).getElement(ne - 1);
            if (elem != null) {
                doc.insertBeforeEnd(elem, html);
                final JViewport vp = (JViewport) pane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        JScrollBar bar = scroll.getVerticalScrollBar();
                        bar.setValue(bar.getMaximum());
                    }
                });
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TMXView.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TMXView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * For a TMXUnit the segment element is flattened to its text, with all tags dropped and
     * entities resolved; a missing variant or segment gives "". Other unit types return their raw
     * segment with entities resolved.
     */
    public String getSegmentXMLText(TranslationUnit tu, String lang) {
        if (tu instanceof TMXUnit) {
            TMXUnit tux = (TMXUnit) tu;
            StringBuilder sb = new StringBuilder();
            TMXUnitVariant tuv = tux.getTUV(lang);
            if (tuv != null) {
                XMLElement elem = tuv.getSegment();
                if (elem != null) {
                    List list = elem.getChildren();
                    if (list.size() > 0) {
                        getXMLTextContent(list, sb);
                    }
                }
            }
            return sb.toString();
        } else {
            String s = tu.getSegment(lang);
            s = XMLHelper.resolveXMLEntities(s);
            return s;
        }
    }

    /**
     * Depth-first walk: strings are appended in document order and elements are descended into.
     * Example: children "a", an element holding "b", then "c" give "abc". Anything that is not a
     * String is cast to XMLElement.
     */
    private void getXMLTextContent(List children, StringBuilder sb) {
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            if (object instanceof String) {
                String s = object.toString();
                s = XMLHelper.resolveXMLEntities(s);
                sb.append(s);
            } else {
                XMLElement elem = (XMLElement) object;
                List list = elem.getChildren();
                if (list.size() > 0) {
                    getXMLTextContent(list, sb);
                }
            }
        }
    }
    Pattern urlPattern = Pattern.compile("(((https?|file)://+|www\\.)[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)");

    /**
     * Wraps each URL match M as <a color=blue href=M>M</a> and keeps the other text as it is;
     * quoteReplacement stops '$' and '\' in the link from being read as group references.
     */
    private String findURLLink(String string) {
        Matcher m = urlPattern.matcher(string);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String group = m.group();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("<a color=blue href=").append(group).append(">").append(group).append("</a>");
            m.appendReplacement(sb, Matcher.quoteReplacement(sb2.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
