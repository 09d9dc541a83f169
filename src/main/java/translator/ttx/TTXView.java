/*
 * Builds the HTML listing of translation units for the project pane, pages through it, and
 * filters, sorts, searches, replaces and counts those units. Three lists decide what is shown: a
 * filter list, a glued list that gathers units from every project file, and the current file's own
 * units. Many methods take the first of these that is non-null, in that order. Paging moves
 * fromIndex by the page size and calls one of three fetch methods, chosen by the QA flag and
 * AppPreferences.projectView, whose HTML showContent or goToContent loads into the pane. The
 * filter, glued and search-replace state is static, so every instance shares it.
 */
package translator.ttx;

import java.awt.Component;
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
import translator.Frequencer;
import translator.MainView;
import translator.Placeables;
import translator.ProjectView;
import translator.Statistics;
import translator.WordCount;
import translator.XMLElement;
import translator.XMLHelper;
import translator.qa.Issue;
import translator.ui.Colors;
import translator.ui.HTMLFormat;

public class TTXView {

    /**
     * Main window; it supplies the project view, editor panes, resource view and frequencer.
     */
    MainView topui;
    private ProjectView prview;
    /**
     * Index, in the shown list, of the first unit on the current page. The fetch methods move it
     * by the page size and reset it to 0 when it passes the end of the list.
     */
    private int fromIndex;
    private TTX ttx;
    private TTXMenu menu;
    /**
     * These lists are static and shared by all instances. tunitsFilter, when non-null, is the list
     * the view shows and takes priority. tunitsNestedFilter holds a copy of the previous filter,
     * so a multi-filter search or range can narrow it further. tunitsGlued, when non-null, holds
     * the units of every project file. Only tunitsNestedFilter starts out non-null.
     */
    private static List<TTXUnit> tunitsFilter, tunitsNestedFilter = new ArrayList<>(), tunitsGlued;
    /**
     * Set when the filter holds QA results; paging then uses the QA grid layout whatever the
     * project view setting is.
     */
    private static boolean qafilter;
    // search parameters
    private String query;
    /**
     * Mode of the last search. The grid and content fetches highlight the query in the marked unit
     * only when this is 4 (source) or 5 (target).
     */
    private int queryType;
    /**
     * Stays -1 until browseToUnit runs; refreshView uses it to choose between reopening a unit and
     * redrawing the last page.
     */
    private int currentTUIndex = -1;
    /**
     * Size of the list last drawn by fetchGridContent or fetchContent; -1 before either has run.
     */
    public int currentTUSize = -1;
    /**
     * Distinct matches gathered by a regular-expression search when extraction is on. A TreeSet
     * keeps them sorted and free of duplicates.
     */
    private Set<String> extractedResults;
    /**
     * Pattern, replacement and side saved in replace-and-edit mode. There the replacement is
     * applied one unit at a time by replaceBeforeEdit, not to all matches at once. All three are
     * cleared when the filtered workflow ends.
     */
    private static Pattern searchPattern;
    private static String replaceString;
    private static boolean replaceInSource;

    /**
     * The project view is read once here, so later calls use the one the main view held at
     * construction.
     */
    public TTXView(MainView topui, TTX ttx) {
        this.topui = topui;
        this.prview = topui.getProjectView();
        this.ttx = ttx;
    }

    /**
     * Returns the filter list if set, else the glued list, else the current file's units, and null
     * when no file is current. The filter and glued fields are returned themselves, so changes
     * made through the result reach the shared static lists.
     */
    public List getCurrentUnits() {
        if (tunitsFilter != null) {
            return tunitsFilter;
        }

        if (tunitsGlued != null) {
            return tunitsGlued;
        }

        Raw file = ttx.getCurrentFile();
        if (file != null) {
            return file.getTransUnits();
        }
        return null;
    }
    
    /**
     * Uses the same order of choice as getCurrentUnits, but gives 0 instead of null when nothing
     * is open.
     */
    public int getCurrentUnitsSize() {
        if (tunitsFilter != null) {
            return tunitsFilter.size();
        }
        if (tunitsGlued != null) {
            return tunitsGlued.size();
        }
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            return file.getTransUnits().size();
        }
        return 0;
    }

    /**
     * Unlike getCurrentUnits, this returns null whenever no file is current, even when a filter or
     * glued list exists.
     */
    public List getViewUnits() {
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            List tunits;
            if (tunitsFilter != null) {
                tunits = tunitsFilter;
            } else if (tunitsGlued != null) {
                tunits = tunitsGlued;
            } else {
                tunits = file.getTransUnits();
            }

            return tunits;
        }
        return null;
    }

    /**
     * Null means no filter is active. An empty list means a filter is active but holds nothing
     * yet.
     */
    public List getFilteredUnits() {
        return tunitsFilter;
    }

    /**
     * Installs the given list as the filter and turns on the QA layout. The list is stored as
     * given, so later clears or sorts of the filter act on the caller's list.
     */
    public static void setQAFilteredUnits(List<TTXUnit> list) {
        qafilter = true;
        tunitsFilter = list;
    }
    
    public static boolean hasQAFilter(){
        return qafilter;
    }

    /**
     * Turning the workflow on gives a fresh empty filter. In multi-filter mode an existing filter
     * is kept instead, so the next search can narrow it. Turning it off drops the filter and the
     * QA flag and resets the multi-filter, replace-and-edit and saved replacement state, so the
     * full list is shown again.
     */
    public static void setFilteredWorkflow(boolean b) {
        if (b) {
            if (AppPreferences.searchMultiFilter) {
                if (tunitsFilter == null) {
                    tunitsFilter = new ArrayList<>();
                }
            } else {
                tunitsFilter = new ArrayList<>();
            }
        } else {
            qafilter = false;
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
     * Turning it on rebuilds the glued list from all project files each time; turning it off only
     * drops the reference.
     */
    public void setGluedWorkflow(boolean b) {
        if (b) {
            tunitsGlued = new ArrayList<TTXUnit>();
            fillGluedArray();
        } else {
            tunitsGlued = null;
        }
    }

    /**
     * The list is cleared before the reference is dropped, so anyone still holding it from
     * getGluedUnits sees it empty.
     */
    public void cancelGluedWorkflows() {
        if (tunitsGlued != null) {
            tunitsGlued.clear();
            tunitsGlued = null;
        }
    }

    /**
     * Appends the units of each project TTX's current file, in project order, and skips TTXs with
     * no current file. It relies on tunitsGlued already being a list, as setGluedWorkflow makes
     * it.
     */
    private void fillGluedArray() {
        List<TTX> files = prview.getProject().getProjects();
        if (files != null && files.size() > 0) {
            // The loop variable hides the field ttx, so inside the loop ttx is each project TTX
            // and not this view's own.
            for (TTX ttx : files) {
                Raw currentFile = ttx.getCurrentFile();
                if (currentFile != null) {
                    Collection<TTXUnit> units = currentFile.getTransUnits();
                    Iterator<TTXUnit> ii = units.iterator();
                    while (ii.hasNext()) {
                        TTXUnit tu = ii.next();
                        tunitsGlued.add(tu);
                    }
                }
            }
        }
    }

    /**
     * Fills the filter with every unit to be sorted. When glued, the filter becomes a new copy of
     * the glued list; otherwise the current file's units are appended to the existing filter. The
     * sort methods call it only when the filter is non-null and empty.
     */
    private void fillSortedArray() {
        if (tunitsGlued != null) {
// fill with glued units
            tunitsFilter = new ArrayList<TTXUnit>(tunitsGlued);
            return;
        }
// fill with normal units
        Raw currentFile = ttx.getCurrentFile();
        if (currentFile != null) {
            Collection<TTXUnit> units = currentFile.getTransUnits();
            Iterator<TTXUnit> ii = units.iterator();
            while (ii.hasNext()) {
                TTXUnit tu = ii.next();
                tunitsFilter.add(tu);
            }
        }
    }

    /**
     * Built on first use and then kept, so all menu calls share one TTXMenu.
     */
    public TTXMenu getMenu() {
        if (menu == null) {
            menu = new TTXMenu(topui, prview.getProject());
        }
        return menu;
    }

    /**
     * Does nothing when no file is current.
     */
    public void editFile() {
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            TTXMenu tmenu = getMenu();
            tmenu.showTTX();
        }
    }

    public void showPopUp(Component comp, int x, int y, Object o) {
        TTXMenu fmenu = getMenu();
        fmenu.showPopUp(comp, x, y, o);
    }

    /**
     * Redraws the page around unit i and scrolls to it. i becomes both the current unit and the
     * page start, and mode -2 makes the fetch mark that unit and move the start back half a page.
     * For example, pagesize 50 and i 120 give a page starting at 95. The QA layout takes
     * precedence over the project view, and a projectView other than 0, 1 or 2 draws nothing.
     */
    public void browseToUnit(int i) {
        currentTUIndex = i;
        fromIndex = i;
        if (qafilter) {
            String content = fetchQAGridContent(-2);
            goToContent(content, i);
        } else if (AppPreferences.projectView == 0) {
            String content = fetchContent(true, -2);
            goToContent(content, i);
        } else if (AppPreferences.projectView == 1) {
            String content = fetchGridContent(-2);
            goToContent(content, i);
        } else if (AppPreferences.projectView == 2) {
            String content = fetchContent(false, -2);
            goToContent(content, i);
        }
    }

    /**
     * Redraws only when i falls outside the current page. fromIndex is set to i minus (pagesize +
     * 1), and nextTUS then adds pagesize, so the new page starts one unit before i. For example,
     * pagesize 50 and i 120 give 120 − 51 = 69, then 69 + 50 = 119.
     */
    public void browseToNextUnit(int i) {
        if (i < fromIndex || i > (fromIndex + AppPreferences.pagesize)) {
            fromIndex = i - (AppPreferences.pagesize + 1);
            nextTUS();
        }
    }
    
    /**
     * Redraws only when i is at or before the page start, or past its end. fromIndex is set to i
     * and previousTUS moves it back a page. With pagesize 50, i 120 gives a page from 70 and i 30
     * gives 0, while i 0 wraps to size − pagesize.
     */
    public void browseToPrevUnit(int i) {
        if (i <= fromIndex || i > (fromIndex + AppPreferences.pagesize)) {
            fromIndex = i;
            previousTUS();
        }
    }
    
    /**
     * Mode 0 starts the page at size − pagesize, so the last page is drawn, and showContent with
     * true scrolls to its top.
     */
    public void browseToLastUnit() {
        if (qafilter) {
            String content = fetchQAGridContent(0);
            showContent(content, true);
        } else if (AppPreferences.projectView == 0) {
            String content = fetchContent(true, 0);
            showContent(content, true);
        } else if (AppPreferences.projectView == 1) {
            String content = fetchGridContent(0);
            showContent(content, true);
        } else if (AppPreferences.projectView == 2) {
            String content = fetchContent(false, 0);
            showContent(content, true);
        }
    }

    public int getCurrentTUIndex() {
        return currentTUIndex;
    }

    /**
     * Acts only while a filter is active. An empty filter is first filled with all shown units,
     * then sorted in TTXUnit's natural order, as Collections.sort requires units to be Comparable.
     * If the filter is still empty, the last page of the view is redrawn; otherwise the project is
     * asked to edit "#0".
     */
    public void sort() {
        if (tunitsFilter != null) {
            if (tunitsFilter.isEmpty()) {
                fillSortedArray();
            }
            Collections.sort(tunitsFilter);
            if (tunitsFilter.isEmpty()) {
                setViewMode(AppPreferences.projectView);
            } else {
                prview.getProject().edit("#0");// show first item on the list
            }
        }
    }

    /**
     * Follows the same flow as sort but orders by source text length, shortest first unless
     * longToShort is set. Collections.sort is stable, so units of equal length keep their previous
     * order. A unit whose getSourceText returns null makes the comparator throw.
     */
    void sortByLength(final boolean longToShort) {
        if (tunitsFilter != null) {
            if (tunitsFilter.isEmpty()) {
                fillSortedArray();
            }
            if (!longToShort) {
                Collections.sort(tunitsFilter, new Comparator<TTXUnit>() {

                    @Override
                    public int compare(TTXUnit tu1, TTXUnit tu2) {
                        String s1 = tu1.getSourceText();
                        String s2 = tu2.getSourceText();
                        int len1 = s1.length();
                        int len2 = s2.length();
                        return len1 - len2;
                    }
                });
            } else {
                Collections.sort(tunitsFilter, new Comparator<TTXUnit>() {

                    @Override
                    public int compare(TTXUnit tu1, TTXUnit tu2) {
                        String s1 = tu1.getSourceText();
                        String s2 = tu2.getSourceText();
                        int len1 = s1.length();
                        int len2 = s2.length();
                        return len2 - len1;
                    }
                });
            }
            if (tunitsFilter.isEmpty()) {
                setViewMode(AppPreferences.projectView);
            } else {
                prview.getProject().edit("#0");// show first item on the list
            }
        }
    }

    /**
     * Narrows the filter to units numbered from to to, 1-based and inclusive. Units come from the
     * previous filter in multi-filter mode, else from the glued list or the current file. For
     * example, from 3 and to 5: from becomes index 2 and the loop adds indices 2, 3 and 4,
     * stopping when from reaches 5. A range past the end of the list adds only the units that
     * exist.
     */
    public void viewRange(int from, int to) {
// save nested search into tunitsNestedFilter array
        if (!tunitsNestedFilter.isEmpty()) {
            tunitsNestedFilter.clear();
        }
        if (tunitsFilter != null) {
// save current view
            if (AppPreferences.searchMultiFilter) {
                tunitsNestedFilter.addAll(tunitsFilter);
            }
            tunitsFilter.clear();// we must clear this array in order to keep it alive !
        }
        from--;
        // When from exceeds to after the decrement, the method returns with the filter already
        // cleared and the pane not redrawn.
        if (from > to) {
            return;
        }
        List tunits;
        // The previous filter is used only when multi-filter mode saved something into it above.
        // With a null filter nothing was saved, so the glued list or the file is read.
        if (AppPreferences.searchMultiFilter && !tunitsNestedFilter.isEmpty()) {
            tunits = tunitsNestedFilter;
        } else if (tunitsGlued != null) {
            tunits = tunitsGlued;
        } else {
            Raw file = ttx.getCurrentFile();
            if (file == null) {
                return;
            }
            tunits = file.getTransUnits();
        }
        while (from < tunits.size()) {
            Object o = tunits.get(from);
            // Entries that are not TTXUnit, such as the XMLElement rows the fetch methods draw,
            // are skipped. With no active filter nothing is kept and the loop only walks the list.
            if (o != null && (o instanceof TTXUnit) && tunitsFilter != null) {
                TTXUnit tu = (TTXUnit) o;
                tunitsFilter.add(tu);
            }
            from++;
            if (from == to) {
                break;
            }
        }
        // With no filter the pane is emptied. Otherwise an empty result redraws the last page of
        // the view, and a non-empty one opens its first unit.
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
     * Runs a search in the given mode, and a replace when r is non-null. It leaves QA mode and
     * builds the match grid. With a filter active, the filtered units are then shown through the
     * normal view; with none, the grid HTML itself is shown from the top. After a replace with the
     * glued list active, every project TTX is flagged unsaved, since matches may lie in any of
     * them. When extraction is on and the search type is 0, the extracted matches go to the
     * resource view.
     */
    public void search(String s, String r, int mode) {
        qafilter = false;
        String content = fetchSearchGridContent(s, r, mode);

        if (tunitsFilter != null) {
            if (tunitsFilter.isEmpty()) {
                setViewMode(AppPreferences.projectView);
            } else {
                prview.getProject().edit("#0");
            }
        } else {
            showContent(content, true);
        }
// after a replacement mark all project files as modified
        if (r != null) {
            List<TTX> files = prview.getProject().getProjects();
            if (files != null && tunitsGlued != null) {// this should only be for concordancing
                for (TTX t : files) {
                    t.saved = false;
                }
            }
        }
        
        if (AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) {
            String name = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REG. EXP. RESULTS");
            topui.getResourceView().showExtractedSearchResults(extractedResults, name);
        }
    }
    
    /**
     * Scans the chosen units once, either with a regular expression built from s or with a fixed
     * status test chosen by mode. The expression is case-insensitive and Unicode-aware unless
     * searchCase is set. Matching units are appended to the filter when one is active. For modes 4
     * (source) and 5 (target) it also returns one grid row per matching unit, with each match
     * wrapped in the highlight span or replaced by r. Only the opening markup is returned when no
     * file is current.
     */
    private String fetchSearchGridContent(String s, String r, int mode) {
        query = s;
        queryType = mode;
        if (!tunitsNestedFilter.isEmpty()) {
            tunitsNestedFilter.clear();
        }

        if (tunitsFilter != null) {
            // Modes 4 and 5 switch multi-filter on, so a text search inside an active filter
            // narrows that filter instead of searching everything. The setting stays on until
            // setFilteredWorkflow(false).
            if (mode == 4 || mode == 5) {
                AppPreferences.searchMultiFilter = true;
            }
// save current view
            if (AppPreferences.searchMultiFilter) {
                tunitsNestedFilter.addAll(tunitsFilter);
            }
            tunitsFilter.clear();// we must clear this array in order to keep it alive !
        }
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        html.append(HTMLFormat.startGrid);
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            int i = 0;
            // The pattern is compiled even for the status-only modes, so an invalid s throws
            // PatternSyntaxException before any unit is checked.
            Pattern p;
            if (AppPreferences.searchCase) {
                p = Pattern.compile(s);
            } else {
                p = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            }
            // In replace-and-edit mode nothing is replaced now. The pattern, replacement and side
            // are saved for replaceBeforeEdit, and r is set to null so the loop only highlights.
            // query becomes the replacement text, so later highlighting of the marked unit
            // compiles and looks for that text.
            if (AppPreferences.replaceAndEdit) {
                searchPattern = p;
                replaceString = r;
                query = r;
                r = null;
                // replaceInSource is true only for mode 4; every other mode replaces in the
                // target.
                if (mode == 4) {
                    replaceInSource = true;
                } else {
                    replaceInSource = false;
                }
            }
            XMLElement tus = null, tut = null;
            String content = null;
            int j = 0;
            List tunits;
            // Units come from the saved previous filter in multi-filter mode, else from the glued
            // list, else from the current file.
            if (AppPreferences.searchMultiFilter && !tunitsNestedFilter.isEmpty()) {
                tunits = tunitsNestedFilter;
            } else if (tunitsGlued != null) {
                tunits = tunitsGlued;
            } else {
                tunits = file.getTransUnits();// normal workflow: iterate through all units of this file
            }
            if (AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) {// only reg exp
                // A new set is made for each search, so only this search's matches are reported.
                extractedResults = new TreeSet<String>();
            }
            Iterator ii = tunits.iterator();
            while (ii.hasNext()) {// all units of all this file
                Object o = ii.next();
                if (o instanceof TTXUnit) {
                    TTXUnit tu = (TTXUnit) o;
                    String match = "";
                    // A MatchPercent of 100 becomes "100%" for the comparisons below. Without that
                    // attribute, match stays empty and no 100% test can pass.
                    String per = tu.getAttribute("MatchPercent");
                    if (per != null) {
                        match = per + '%';
                    }
                    // Each mode from here through 27 only tests the unit's status and adds it to
                    // the filter. These modes skip the text search and produce no grid rows.
                    if (mode == 9) {// 100% matches
                        tut = tu.getTarget();
                        if (tut != null) {
                            String ts = tu.getTargetXMLText();
                            if (match.equals("100%") && ts.length() > 0 && tunitsFilter != null) {
                                tunitsFilter.add(tu);
                            }
                        }
                        continue;
                    } else if (mode == 10) {// all but translated 100% matches
                        tut = tu.getTarget();
                        if (tut != null) {
                            String ts = tu.getTargetXMLText();
                            // Units with no target element are never added in this mode.
                            if ((match.equals("100%") && ts.length() != 0) || tunitsFilter == null) {
                                continue;
                            }
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 11) {// bookmarked
                        if (tu.bookmark == true && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    }  else if (mode == 31) {// not bookmarked
                        if (tu.bookmark == false && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 12) {// untranslated
                        String targetContent = tu.getTargetText();
                        if ((targetContent == null || targetContent.trim().length() == 0) && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 13) {// translated
                        String targetContent = tu.getTargetText();
                        if (targetContent != null && targetContent.trim().length() > 0 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 36) {
                        int t = tu.getMatchType();
                        if (t == 2 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 15) {
                        int t = tu.getMatchType();
                        int m = tu.getMatch();
                        if (m > 99 && t == 1 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 16) {
                        int m = tu.getMatch();
                        if (m > 100 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 17) {
                        int m = tu.getMatch();
                        if (m > 101 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 18) {
                        int m = tu.getMatch();
                        if (m < 102 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 19) {
                        int m = tu.getMatch();
                        if (m < 101 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 20) {
                        int t = tu.getMatchType();
                        int m = tu.getMatch();
                        if (m > 99 && t != 1) {
                            m = 99;
                        }
                        if (m < 100 && tunitsFilter != null) {
                            tunitsFilter.add(tu);
                        }
                        continue;
                    } else if (mode == 26) {
                        String sourceContent = tu.getSourceText();
                        if (sourceContent != null && sourceContent.trim().length() > 0) {
// check if this tu is a placeable
                            Set set = Placeables.getPlaceablesSet();
                            Iterator it2 = set.iterator();
                            while (it2.hasNext()) {
                                String place = it2.next().toString();
                                if (place.charAt(0) != '|') {
                                    if (sourceContent.equals(place)) {
                                        if (tunitsFilter != null) {
                                            tunitsFilter.add(tu);
                                        }
                                        break;
                                    }
                                } else {
                                    String place2 = place.substring(1);// drop first '|'
                                    Pattern p2 = Placeables.getPlaceablePattern(place);
                                    if (p2 == null) {
                                        p2 = Pattern.compile(place2);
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
                    } else if (mode == 27) {
                        String sourceContent = tu.getSourceText();
                        if (sourceContent != null && sourceContent.trim().length() > 0) {
// check if this tu has a placeable in it
                            Set set = Placeables.getPlaceablesSet();
                            Iterator it2 = set.iterator();
                            while (it2.hasNext()) {
                                String place = it2.next().toString();
                                if (place.charAt(0) != '|') {
                                    if (sourceContent.indexOf(place) != -1) {
                                        if (tunitsFilter != null) {
                                            tunitsFilter.add(tu);
                                        }
                                        break;
                                    }
                                } else {
                                    String place2 = place.substring(1);// drop first '|'
                                    Pattern p2 = Placeables.getPlaceablePattern(place);
                                    if (p2 == null) {
                                        p2 = Pattern.compile(place2);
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
                    // Collects the highlighted or replaced text of this unit. It stays empty when
                    // there is no match, and that decides below whether a row is drawn.
                    StringBuffer sbHTML = new StringBuffer();
                    if (mode == 4) {// search in source
                        content = tu.getSourceText();
                    } else if (mode == 5) {// search in target
                        content = tu.getTargetText();
                    }
                    if (content != null) {
                        Matcher ma = p.matcher(content);
                        boolean tuAdded = false;
                        // A unit is added to the filter once, at its first match, however many
                        // matches it has.
                        while (ma.find()) {
                            if (tunitsFilter != null && !tuAdded) {
                                tunitsFilter.add(tu);
                                tuAdded = true;
                            }
                            if (r != null) {
                                // With preserveCaseWithReplacement on, XMLHelper.adaptCase shapes
                                // r after the case of the matched text, and the adapted form is
                                // what ends up in the row.
                                if (AppPreferences.preserveCaseWithReplacement) {
                                    String key = ma.group();
                                    String f = XMLHelper.adaptCase(key, r);
                                    if (!f.equals(r)) {
                                        String h = HTMLFormat.matchColorHTML + f + "</span>";
                                        ma.appendReplacement(sbHTML, h);
                                    } else {
                                        String h = HTMLFormat.matchColorHTML + r + "</span>";
                                        ma.appendReplacement(sbHTML, h);
                                    }
                                } else {
                                    // h is passed to appendReplacement unquoted, so group
                                    // references such as $1 in r are expanded from the current
                                    // match.
                                    String h = HTMLFormat.matchColorHTML + r + "</span>";
                                    ma.appendReplacement(sbHTML, h);
                                }
                            } else {
                                String m = ma.group();
                                String h = HTMLFormat.matchColorHTML + m + "</span>";
                                // The highlight is quoted because a match containing '$' or '\'
                                // would otherwise be read as a group reference or an escape.
                                ma.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
                                if (AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) {// only reg exp
                                    extractedResults.add(m);
                                }
                            }
                        }
// DO change model (content)
                        if (r != null) {
                            // Each unit read in a replace flags the file unsaved. replaceInXML
                            // then applies the same pattern to the unit's source or target
                            // element, so the stored unit changes, not only the displayed HTML.
                            ttx.saved = false;
                            if (mode == 4) {
                                tus = tu.getSource();
                                if (tus != null) {
                                    XMLHelper.replaceInXML(tus, p, r);
                                }
                            } else if (mode == 5) {
                                tut = tu.getTarget();
                                if (tut != null) {
                                    XMLHelper.replaceInXML(tut, p, r);
                                }
                            }
                        }
                        // Only units with at least one match get a row. appendTail adds the text
                        // after the last match, XML entities between span tags are resolved, and
                        // line breaks become <br> so they show in the HTML grid.
                        if (sbHTML.length() > 0) {
                            ma.appendTail(sbHTML);
                            String result = XMLHelper.resolveXMLEntitiesBetweenSpanTags(sbHTML.toString());
                            result = result.replace("\n", "<br>");
                            // k is the 1-based number shown in the status column, while the anchor
                            // href uses the 0-based index i. The trailing zero-width space ends
                            // the number for goToContent's text search.
                            int k = i + 1;
                            if (mode == 4) {
                                html.append(HTMLFormat.sRow);
                                html.append(HTMLFormat.TUContentRightColumn);
                                html.append("<p id=").append(i).append('>');
                                html.append(result);
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.TUContentRightColumn);
                                html.append("<p id=").append(i).append('>');
                                String target = tu.getTargetXMLText();
                                html.append(target);
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.TUStatusColumn);
                                html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.eRow);
                            } else if (mode == 5) {
                                html.append(HTMLFormat.sRow);
                                html.append(HTMLFormat.TUContentRightColumn);
                                html.append("<p id=").append(i).append('>');
                                String source = tu.getSourceXMLText();
                                html.append(source);
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.TUContentRightColumn);
                                html.append("<p id=").append(i).append('>');
                                html.append(result.toString());
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.TUStatusColumn);
                                html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.eRow);
                            }
                            j++;
                        }
                    }
                }
                // i counts every entry of the scanned list, matched or not, so the ids and numbers
                // in the grid are positions in that list.
                i++;
            }
            html.append(HTMLFormat.endTable);
            if (mode == 5 && r != null) {
// replace in edit document
                topui.getTargetView().replaceText(p, r);
            }
        }
        return html.toString();
    }
    
    /**
     * Renders every unit of the current file as one standalone HTML table, ignoring the filter,
     * the glued list and paging. Each row holds a 1-based number, the source and the target.
     * Styles are written inline instead of taken from HTMLFormat, and the text columns are 40%
     * wide unless projectView is 0, when each is 80%.
     */
    public String fetchHTMLContent() {
        String starthtml = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body style=\"font-family:verdana;font-size:14px;\">";
        String endhtml = "</body></html>";
        String endTable = "</TABLE>";
        String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";
        String sRow = "<TR>";
        String eRow = "</TR>";
        String notesCol = "<TD BGCOLOR=E5D9B7 BORDER=0 VALIGN=TOP ALIGN=LEFT>";
        String sIDCol = "<TD WIDTH=2% style=\"font-family:verdana;font-size:12px;\" BGCOLOR=#E5D9B7 BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
        String sCol;
        if (AppPreferences.projectView != 0) {
            sCol = "<TD WIDTH=40% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
        } else {
            sCol = "<TD WIDTH=80% BORDER=0 VALIGN=TOP ALIGN=LEFT bgcolor=white>";
        }
        String eCol = "</TD>";
        StringBuilder html = new StringBuilder();
        html.append(starthtml);
        html.append(startTable);
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            // id counts only TTXUnit entries, so the numbers stay consecutive when the list also
            // holds other elements.
            int id = 1;
            List tunits = file.getTransUnits();
            Iterator ii = tunits.iterator();
            while (ii.hasNext()) {// all units of all this file
                Object o = ii.next();
                if (o instanceof TTXUnit) {
                    TTXUnit tu = (TTXUnit) o;
                    html.append('\n');
                    html.append(sRow);
                    html.append(sIDCol);
                    html.append(Integer.toString(id));
                    html.append(eCol);
                    html.append(sCol);
                    html.append("<p>");
                    String source = tu.getSourceXMLText();
                    html.append(source);
                    html.append("</p>");
                    html.append(eCol);
                    html.append(sCol);
                    html.append("<p>");
                    String target = tu.getTargetXMLText();
                    html.append(target);
                    html.append("</p>");
                    html.append(eCol);
                    html.append(eRow);
                    id++;
                }
            }
        }
        html.append(endTable);
        html.append(endhtml);
        return html.toString();
    }

    /**
     * Draws one page of the filter list, which holds QA results, with a number column, rows for
     * issue messages and a source/target row per unit. mode sets the page start from fromIndex as
     * the other fetch methods do, and "" is returned when no filter is active. Units whose source
     * and target are both empty are skipped and do not use up a page slot.
     */
    public String fetchQAGridContent(int mode) {
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            int i = 0;
            int gap = AppPreferences.pagesize;
            int marked = -1;// currently edited
            if (tunitsFilter == null) {
                return "";
            }
            List tunits = tunitsFilter;
            int size = tunits.size();
            // The page moves as follows. Mode 0 jumps to the last page (size − pagesize). Mode 1
            // advances a page. Mode -1 goes back a page and wraps from 0 to the last page. Mode -2
            // marks fromIndex as the current unit and backs up half a page. With pagesize 50 and
            // size 300: mode 0 gives 250, mode -1 from 30 gives 0, and mode -2 from 120 gives 95.
            if (mode == 0) {
                fromIndex = size - gap;
            } else if (mode == 1) {
                fromIndex += gap;
            } else if (mode == -1) {
                if (fromIndex == 0) {
                    fromIndex = size - gap;
                } else if (fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap;
                }
            } else if (mode == -2) {
                marked = fromIndex;
                if (size < gap || fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap / 2;
                }
            }
            // A start past the end, or a list no longer than one page, restarts at 0. A negative
            // start from mode 0 or from a mode -1 wrap on a short list is caught by the second
            // test.
            if (fromIndex >= size || gap >= size) {// mind fromIndex > gap !!!!!
                fromIndex = 0;
            }
            i = fromIndex;
            // j counts the page slots left, so the loop stops after pagesize units have been drawn
            // or at the end of the list.
            int j = gap;
            int k = -1;
            html.append(HTMLFormat.startTableQA);
            // The header shows the total number of units in the filter, not just the units on this
            // page.
            html.append("<tr><th COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">TRANSLATION UNITS:</th><th COLOR=WHITE BGCOLOR=").
                    append(Colors.colorProjectHTML).append(">").append(Integer.toString(size)).append("</th><th></th></tr>");
            while (i < size) {//  iterate trough all translation units
                k = i + 1;
                Object o = tunits.get(i);
                if (o instanceof TTXUnit) {
                    TTXUnit tu = (TTXUnit) o;
                    String match = "";
                    String per = tu.getAttribute("MatchPercent");
                    if (per != null) {
                        match = per + '%';
                    }
                    String target = tu.getTargetXMLText();
                    String source = tu.getSourceXMLText();
                    if (source.length() == 0 && target.length() == 0) {
                        i++;
                        continue;
                    }
                    html.append(HTMLFormat.sRow);
                    html.append(HTMLFormat.TUStatusColQA);
                    if (tu.bookmark) {
                        html.append("<span style=\"color:red;font:bold\">B </span>");
                    }
                    // The marked unit's number gets an orange highlight; its href still uses the
                    // 0-based index i.
                    if (marked == i) {
                        html.append("<A style=\"color:white;background:#FF6600\" HREF=#").append(i).append("><b>").append(match).append(' ').append(k).append("\u200b</b></A>");
                    } else {
                        html.append("<A HREF=#").append(i).append("><b>").
                                append(match).append(' ').
                                append(k).append("\u200b</b></A>");
                    }
                    html.append(HTMLFormat.eCol);
                    String column;
                    XMLElement tut = tu.getTarget();
                    // A 100% match with a non-empty target uses the review column style. Other
                    // translated and untranslated units use content styles, with the current-unit
                    // variant when marked.
                    if (tut != null) {
// translated
                        if (match.equals("100%") && target.length() > 0) {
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
                    } else {
// untranslated
                        if (marked == i) {
                            column = HTMLFormat.currentTUContentRightColumn;
                        } else {
                            column = HTMLFormat.TURightColumn;
                        }
                    }
// add QA issue messages
                    boolean firstIssue = false;
                    List<Issue> issues = tu.getIssues();
                    Iterator<Issue> it = issues.iterator();
                    while (it.hasNext()) {
                        Issue issue = it.next();
                        String[] messages = issue.getMessages();
                        for (int l = 0; l < messages.length; l++) {
                            String message = messages[l];
                            if (message == null) {
                                break;
                            }
                            if (!firstIssue) {
                                if (marked == i) {
                                    html.append(HTMLFormat.TULeftColQA);
                                    html.append("<p style=\"color:white\">");
                                } else {
                                    html.append(HTMLFormat.TULeftColQA);
                                    html.append("<p style=\"color:white\">");
                                }
                                html.append(message);
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                html.append(HTMLFormat.eRow);
                                firstIssue = true;
                            } else {
                                html.append(HTMLFormat.sRow);
                                if (marked == i) {
                                    html.append(HTMLFormat.TULeftColQA);
                                    html.append("<p style=\"color:white\">");
                                } else {
                                    html.append(HTMLFormat.TULeftColQA);
                                    html.append("<p style=\"color:white\">");
                                }
                                html.append(message);
                                html.append("</p>");
                                html.append(HTMLFormat.eCol);
                                // l is advanced here as well as by the for loop, so each pass
                                // after the first uses up two messages.
                                l++;
                                if (l < messages.length) {
                                    message = messages[l];
                                    if (message != null) {
                                        if (marked == i) {
                                            html.append(HTMLFormat.TULeftColQA);// - use the same colour to emphasise that this is a continuation
                                            html.append("<p style=\"color:white\">");
                                        } else {
                                            html.append(HTMLFormat.TULeftColQA);// - use the same colour to emphasise that this is a continuation
                                            html.append("<p style=\"color:white\">");
                                        }
                                        html.append(message);
                                        html.append("</p>");
                                        html.append(HTMLFormat.eCol);
                                    } else {
                                        html.append(HTMLFormat.TULeftColQA);// empty
                                        html.append(HTMLFormat.eCol);
                                    }
                                } else {
                                    html.append(HTMLFormat.TULeftColQA);// empty
                                    html.append(HTMLFormat.eCol);
                                }
                                html.append(HTMLFormat.eRow);
                            }
                        }
                    }
                    // Source and target cells carry id i, except for the marked unit, which is
                    // shown bold and has no id.
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    if (marked == i) {
                        html.append("<p><b>");
                    } else {
                        html.append("<p id=").append(i).append('>');// this ID is not visible but it add '#+mode code' to anchor
                    }
                    html.append(source);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(column);
                    if (marked == i) {
                        html.append("<p><b>");
                    } else {
                        html.append("<p id=").append(i).append('>');
                    }
                    html.append(target);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                }
                i++;
                j--;
                if (j == 0) {
                    break;
                }
            }
            html.append(HTMLFormat.endTable);
            html.append(HTMLFormat.endHTML);
        }
        return html.toString();
    }

    /**
     * Draws one page of the shown list (filter, else glued, else the current file) as a grid of
     * source, target and status columns. The status column holds the 1-based number, a bookmark
     * mark and a match label. Paging by mode works as in fetchQAGridContent, and the list size is
     * recorded in currentTUSize. XMLElement entries get a row with their name, linked by '$' and
     * their index.
     */
    public String fetchGridContent(int mode) {
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            html.append(HTMLFormat.startGrid);
            int i = 0;
            int gap = AppPreferences.pagesize;
            int marked = -1;// currently edited
            List tunits;
            if (tunitsFilter != null) {
                tunits = tunitsFilter;
            } else if (tunitsGlued != null) {
                tunits = tunitsGlued;
            } else {
                tunits = file.getTransUnits();
            }
            int size = tunits.size();
            currentTUSize = size;
            html.append("<tr><th COLOR=WHITE BGCOLOR=").append(Colors.colorProjectHTML).append(">TRANSLATION UNITS:</th><th COLOR=WHITE BGCOLOR=").
                    append(Colors.colorProjectHTML).append(">").append(Integer.toString(size)).append("</th><th></th></tr>");
            if (mode == 0) {
                fromIndex = size - gap;
            } else if (mode == 1) {
                fromIndex += gap;
            } else if (mode == -1) {
                if (fromIndex == 0) {
                    fromIndex = size - gap;
                } else if (fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap;
                }
            } else if (mode == -2) {
                marked = fromIndex;
                if (size < gap || fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap / 2;
                }
            }
            if (fromIndex >= size || gap >= size) {// mind fromIndex > gap !!!!!
                fromIndex = 0;
            }
            i = fromIndex;
            int j = gap;
            int k = -1;
            while (i < size) {//  iterate trough all translation units
                k = i + 1;
                Object o = tunits.get(i);
                if (o instanceof TTXUnit) {
                    TTXUnit tu = (TTXUnit) o;
                    String match = "";
                    String per = tu.getAttribute("MatchPercent");
                    if (per != null) {
                        match = per + '%';
                    }
                    String target = tu.getTargetXMLText();
                    String source = tu.getSourceXMLText();
                    if (source.length() == 0 && target.length() == 0) {
                        i++;
                        continue;
                    }
                    // mm is the unit's match number, read for the status column below.
                    int mm = tu.getMatch();
                    String column;
                    if (marked == i) {
                        column = HTMLFormat.currentTUContentRightColumn;
                    } else {
                        column = HTMLFormat.TUContentRightColumn;
                    }
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    if (marked == i) {
                        html.append("<p>");
                        // While a filter is active, the marked unit's source highlights the last
                        // source search. The pattern is rebuilt from query with the same case
                        // setting the search used.
                        if (tunitsFilter != null && queryType == 4 && query != null) {
                            StringBuffer sbHTML = new StringBuffer();
                            Pattern p;
                            if (AppPreferences.searchCase) {
                                p = Pattern.compile(query);
                            } else {
                                p = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            }
                            Matcher ma = p.matcher(source);
                            while (ma.find()) {
                                String m = ma.group();
                                // '$' and '\' in the match are escaped because appendReplacement
                                // would read them as a group reference or an escape.
                                if (m.indexOf('$') != -1 || m.indexOf('\\') != -1) {
                                    m = Matcher.quoteReplacement(m);// for replacements with $ ($1 $2)
                                }
                                String h = HTMLFormat.matchColorHTML + m + "</span>";
                                ma.appendReplacement(sbHTML, h);
                            }
                            ma.appendTail(sbHTML);
                            source = sbHTML.toString();
                        }
                    } else {
                        html.append("<p id=").append(i).append('>');// this ID is not visible but it add '#+mode code' to anchor
                    }
                    html.append(source);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(column);
                    if (marked == i) {
                        html.append("<p>");
                        // The target gets the same treatment when the last search was in the
                        // target.
                        if (tunitsFilter != null && queryType == 5 && query != null) {
                            StringBuffer sbHTML = new StringBuffer();
                            Pattern p;
                            if (AppPreferences.searchCase) {
                                p = Pattern.compile(query);
                            } else {
                                p = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            }
                            Matcher ma = p.matcher(target);
                            while (ma.find()) {
                                String m = ma.group();
                                if (m.indexOf('$') != -1 || m.indexOf('\\') != -1) {
                                    m = Matcher.quoteReplacement(m);// for replacements with $ ($1 $2)
                                }
                                String h = HTMLFormat.matchColorHTML + m + "</span>";
                                ma.appendReplacement(sbHTML, h);
                            }
                            ma.appendTail(sbHTML);
                            target = sbHTML.toString();
                        }
                    } else {
                        html.append("<p id=").append(i).append('>');
                    }
                    html.append(target);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    // A 100% match with a non-empty target gets the review status style and its
                    // percentage under the number. Otherwise a percentage appears only for type-1
                    // units with a match above 99, styled by the number: up to 100, 101 or 102.
                    // For example, a type-1 unit with match 101 shows the 101 style and "101%".
                    if (match.equals("100%") && target.length() > 0) {
                        html.append(HTMLFormat.TUReviewStatusColumn);
                        html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                        if (tu.bookmark) {
                            html.append(HTMLFormat.subStart);
                            html.append('B');
                            html.append(HTMLFormat.subEnd);
                        }
                        html.append("<br>");
                        html.append(HTMLFormat.match100SDL);
                        html.append(match);
                        html.append("</span>");
                    } else {
                        html.append(HTMLFormat.TUStatusColumn);
                        html.append("<A HREF=#").append(i).append("><b>").
                                append(k).
                                append("\u200b</b></A>");
                        if (tu.bookmark) {
                            html.append(HTMLFormat.subStart);
                            html.append('B');
                            html.append(HTMLFormat.subEnd);
                        }
                        html.append("<br>");
                        if (mm > 99) {
                            int t = tu.getMatchType();
                            if (t == 1) {// TYPE_AUTO
                                if (mm < 101) {// irrelevant Levenshtein matches
                                    html.append(HTMLFormat.match100);
                                } else if (mm == 101) {// relevant Levenshtein matches
                                    html.append(HTMLFormat.match101);
                                } else if (mm == 102) {// context matches
                                    html.append(HTMLFormat.match102);
                                }
                                html.append(mm);
                                html.append("%");
                                html.append("</span>");
                            }
                        }
                    }
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                } else if (o instanceof XMLElement) {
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
                j--;
                if (j == 0) {
                    break;
                }
            }
            html.append(HTMLFormat.endTable);
            html.append(HTMLFormat.endHTML);
        }
        return html.toString();
    }

    /**
     * Draws a page like fetchGridContent, but in two columns: one text column and a status column
     * with a bookmark mark and the number, orange when marked. The text column shows the target
     * when lang is true and the source when false. Column styles follow the same translated, 100%
     * and untranslated choice as the QA grid. The marked unit's query is highlighted only when
     * queryType is 5, whichever text is shown.
     */
    public String fetchContent(boolean lang, int mode) {
        StringBuilder html = new StringBuilder();
        html.append(HTMLFormat.startHTML);
        html.append(HTMLFormat.styles);
        html.append(HTMLFormat.startBody);
        Raw file = ttx.getCurrentFile();
        if (file != null) {
            int i = 0;
            int gap = AppPreferences.pagesize;
            int marked = -1;// currently edited
            List tunits;
            if (tunitsFilter != null) {
                tunits = tunitsFilter;
            } else if (tunitsGlued != null) {
                tunits = tunitsGlued;
            } else {
                tunits = file.getTransUnits();
            }
            int size = tunits.size();
            currentTUSize = size;
            if (mode == 0) {
                fromIndex = size - gap;
            } else if (mode == 1) {
                fromIndex += gap;
            } else if (mode == -1) {
                if (fromIndex == 0) {
                    fromIndex = size - gap;
                } else if (fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap;
                }
            } else if (mode == -2) {
                marked = fromIndex;
                if (size < gap || fromIndex < gap) {
                    fromIndex = 0;
                } else {
                    fromIndex -= gap / 2;
                }
            }
            if (fromIndex >= size || gap >= size) {// mind fromIndex > gap !!!!!
                fromIndex = 0;
            }
            i = fromIndex;
            int j = gap;
            int k = -1;
            html.append(HTMLFormat.startTableTarget);
            while (i < size) {//  iterate trough all translation units
                k = i + 1;
                Object o = tunits.get(i);
                if (o instanceof TTXUnit) {
                    TTXUnit tu = (TTXUnit) o;
                    String match = "";
                    String per = tu.getAttribute("MatchPercent");
                    if (per != null) {
                        match = per + '%';
                    }
                    String target = tu.getTargetXMLText();
                    String source = tu.getSourceXMLText();
                    if (source.length() == 0 && target.length() == 0) {
                        i++;
                        continue;
                    }
                    // content is the single text to show, while the empty-unit test above still
                    // checks both texts.
                    String content = lang ? target : source;
                    String column;
                    XMLElement tut = tu.getTarget();
                    if (tut != null) {
// translated
                        if (match.equals("100%") && target.length() > 0) {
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
                    } else {
// untranslated
                        if (marked == i) {
                            column = HTMLFormat.currentTUTargetLeftColumn;
                        } else {
                            column = HTMLFormat.TUTargetLeftColumn;
                        }
                    }
                    html.append(HTMLFormat.sRow);
                    html.append(column);
                    if (marked == i) {
                        html.append("<p><b>");
                        if (tunitsFilter != null && queryType == 5 && query != null) {
                            StringBuffer sbHTML = new StringBuffer();
                            Pattern p;
                            if (AppPreferences.searchCase) {
                                p = Pattern.compile(query);
                            } else {
                                p = Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                            }
                            Matcher ma = p.matcher(content);
                            while (ma.find()) {
                                // The highlight is quoted so '$' and '\' in the match are taken
                                // literally by appendReplacement.
                                String m = ma.group();
                                String h = HTMLFormat.matchColorHTML + m + "</span>";
                                ma.appendReplacement(sbHTML, Matcher.quoteReplacement(h));
                            }
                            ma.appendTail(sbHTML);
                            content = sbHTML.toString();
                        }
                    } else {
                        html.append("<p id=").append(i).append('>');// this ID is not visible but it add '#+mode code' to anchor
                    }
                    html.append(content);
                    html.append("</p>");
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.TUTargetStatusColumn);
                    if (tu.bookmark) {
                        html.append("<div style=\"color:red;font:bold\">B</div>");
                    }
                    if (marked == i) {
                        html.append("<A style=\"color:white;background:#FF6600\" HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");
                    } else {
                        html.append("<A HREF=#").append(i).append("><b>").
                                append(k).append("\u200b</b></A>");
                    }
                    html.append(HTMLFormat.eCol);
                    html.append(HTMLFormat.eRow);
                } else if (o instanceof XMLElement) {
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
                j--;
                if (j == 0) {
                    break;
                }
            }
            html.append(HTMLFormat.endTable);
            html.append(HTMLFormat.endHTML);
        }
        return html.toString();
    }

    /**
     * Counts segments, words and characters for the view. Files come from all project TTXs when
     * glued, else from this TTX. With a filter active, the filter's units are counted once in
     * place of the first file's units, and the loop then stops. Returns null when there are no
     * files or no segments.
     */
    public Statistics getStatistics() {
        Statistics stats = new Statistics();
        List<TTX> pr = prview.getProject().getProjects();
        List<Raw> files;
        if (pr != null && tunitsGlued != null) {// this should only be for concordancing
            files = new ArrayList<Raw>();
            Iterator ii = pr.iterator();
            while (ii.hasNext()) {
                Object object = ii.next();
                if (object instanceof TTX) {
                    TTX x = (TTX) object;
                    files.addAll(x.getFiles());
                }
            }
        } else {
            files = (List<Raw>) ttx.getFiles();
        }
        if (files.size() > 0) {
            WordCount wordCountAllSource = new WordCount();
            WordCount wordCountAllTarget = new WordCount();
            WordCount wordCountUntranslated = new WordCount();
            WordCount wordCountChecked = new WordCount();
            WordCount wordCountRepetions = new WordCount();
            // Each source seen is added to this set, and a source whose add fails is a repetition.
            // The first occurrence is therefore never counted: three equal sources give two
            // repetitions.
            Collection<String> set = new HashSet<String>();
            for (Raw currentFile : files) {// total for all project files
                Collection<TTXUnit> units;
                if (tunitsFilter != null) {
                    units = tunitsFilter;
                } else {
                    units = currentFile.getTransUnits();
                }
                Iterator<TTXUnit> ii = units.iterator();
                while (ii.hasNext()) {// per file
                    TTXUnit tu = ii.next();
                    stats.allSegments++;
                    int status = tu.getState();
                    // State 1 counts as checked, and the source words of such units also go into
                    // the checked count.
                    if (status == 1) {
                        stats.checkedSegments++;
                    }
                    String s = tu.getSourceText();
                    // Empty sources still count as segments but add nothing to the source counts
                    // or the repetition set.
                    if (s.length() > 0) {
                        boolean adds = set.add(s);
                        if (!adds) {// repetion
                            wordCountRepetions.doWordCount(s);
                            stats.repeatedChars += s.length();
                            stats.repeatedSegments++;
                        }
                        wordCountAllSource.doWordCount(s);
                        if (status == 1) {
                            wordCountChecked.doWordCount(s);
                        }
                    }
                    String t = tu.getTargetText();
                    if (t != null && t.length() > 0) {
                        wordCountAllTarget.doWordCount(t);
                    }
                    // A null or whitespace-only target counts as untranslated, and its source
                    // words go to the untranslated count. Every other unit counts as translated.
                    if (t == null || t.trim().length() == 0) {
                        stats.untranslatedSegments++;
                        wordCountUntranslated.doWordCount(s);
                    } else {
                        stats.translatedSegments++;
                    }
                }
                if (tunitsFilter != null) {
                    break;// do not count for projects if we have filter
                }
            }
            // Files that hold no units at all give null instead of an all-zero result.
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
            // Translated totals are derived as all source minus untranslated source, so they
            // measure source text, not target text.
            stats.translatedWords = stats.allSourceWords - stats.untranslatedWords;
            stats.translatedChars = stats.allSourceChars - stats.untranslatedChars;
            stats.translatedCharsNoWhites = stats.allSourceCharsNoWhites - stats.untranslatedCharsNoWhites;
            stats.repeatedWords = wordCountRepetions.getWordCount();
            // The repeated character total is taken from the repetition word counter, replacing
            // the running sum made from source lengths in the loop.
            stats.repeatedChars = wordCountRepetions.getAllCharsCount();
            stats.repeatedCharsNoWhites = wordCountRepetions.getCharsCount();
            // Internal repetitions across the project are counted only when
            // updateProjectStatistics is off. The frequencer is created on first need, and its
            // four numbers are read in a fixed order into the stats fields.
            if (!AppPreferences.updateProjectStatistics) {
                Frequencer freq = topui.getFrequencer();// lazy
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

    /**
     * Gathers the same counts as getStatistics but returns them as 29 display strings. Each
     * value's slot is noted beside its assignment. Returns null when there are no files or no
     * segments. Slot 19 stays null when the total source length is 0, and slots 20 to 23 stay null
     * when updateProjectStatistics is on.
     */
    public String[] fetchCountInfo() {
        String[] counts = new String[29];
        List<TTX> pr = prview.getProject().getProjects();
        List<Raw> files;
        if (pr != null && tunitsGlued != null) {// this should only be for concordancing
            files = new ArrayList<Raw>();
            Iterator ii = pr.iterator();
            while (ii.hasNext()) {
                Object object = ii.next();
                if (object instanceof TTX) {
                    TTX x = (TTX) object;
                    files.addAll(x.getFiles());
                }
            }
        } else {
            files = (List<Raw>) ttx.getFiles();
        }
        if (files.size() > 0) {
            WordCount wordCountAllS = new WordCount();
            WordCount wordCountAllT = new WordCount();
            WordCount wordCountUTS = new WordCount();
            WordCount wordCountRep = new WordCount();
            Collection<String> set = new HashSet<String>();
            int total = 0, rep = 0, repNo = 0, segments = 0;
            float translated = 0, untranslated = 0;
            for (Raw currentFile : files) {// total for all project files
                Collection<TTXUnit> units;
                if (tunitsFilter != null) {
                    units = tunitsFilter;
                } else {
                    units = currentFile.getTransUnits();
                }
                Iterator<TTXUnit> ii = units.iterator();
                while (ii.hasNext()) {// per file
                    TTXUnit tu = ii.next();
                    segments++;
// source - all
                    String s = tu.getSourceText();
// repetitions
                    if (s.length() > 0) {
                        total += s.length();
                        boolean adds = set.add(s);
                        if (!adds) {// repetion
                            wordCountRep.doWordCount(s);
                            rep += s.length();
                            repNo++;
                        }
                        wordCountAllS.doWordCount(s);
                    }
// target - all
                    String t = tu.getTargetText();
// this is for counting text
                    if (t != null && t.length() > 0) {
                        wordCountAllT.doWordCount(t);
                    }
// untranslated
                    if (t == null || t.trim().length() == 0) {
                        wordCountUTS.doWordCount(s);
                        untranslated++;
                    } else {
                        translated++;
                    }
                }
                if (tunitsFilter != null) {
                    break;// do not count for projects if we have filter
                }
            }
            if (segments == 0) {
                return null;
            }
// source
            int allSWords = wordCountAllS.getWordCount();
            float allSWhiteChars = wordCountAllS.getAllCharsCount();
            int allSChars = wordCountAllS.getCharsCount();
// target
            int allTWords = wordCountAllT.getWordCount();
            float allTWhiteChars = wordCountAllT.getAllCharsCount();
            int allTChars = wordCountAllT.getCharsCount();
// untranslated
            int unTrWords = wordCountUTS.getWordCount();
            float unTrWhiteChars = wordCountUTS.getAllCharsCount();
            int unTrChars = wordCountUTS.getCharsCount();
// translated
            int trWords = allSWords - unTrWords;
            float trWhiteChars = allSWhiteChars - unTrWhiteChars;
            int trChars = allSChars - unTrChars;
// repetitions
            int repWords = wordCountRep.getWordCount();
            int repWhiteChars = wordCountRep.getAllCharsCount();
            int repChars = wordCountRep.getCharsCount();
            // Percentages are formatted in US style, with at most one decimal and no grouping, so
            // one-third prints as 33.3.
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            nf.setMaximumFractionDigits(1);
            nf.setGroupingUsed(false);
            counts[0] = Integer.toString((int) translated);// 0 translated segments - EXCEL
            counts[1] = Integer.toString(trWords);// 1 translated words
            counts[2] = Integer.toString(trChars);// 2 translated characters(no white spaces)
            counts[3] = Integer.toString((int) trWhiteChars);// 3 translated characters(all)- CHARS EXCEL
            // This is the share of source characters, white space included, that belong to
            // translated units. For example, 300 of 1200 gives 25, shown as "25%".
            float proc = (trWhiteChars * 100) / allSWhiteChars;
            String procString = nf.format(proc);
            counts[4] = procString + '%';// 4 translated percent - WEB CHARS
            counts[5] = Integer.toString((int) untranslated);// 5 untranslated segments - EXCEL
            counts[6] = Integer.toString(unTrWords);//6 untranslated words
            counts[7] = Integer.toString(unTrChars);// 7 untranslated characters(no white spaces)
            counts[8] = Integer.toString((int) unTrWhiteChars);// 8 untranslated characters(all) - EXCEL
            proc = (unTrWhiteChars * 100) / allSWhiteChars;
            procString = nf.format(proc);
            counts[9] = procString + '%';// 9 untranslated percent
            counts[10] = Integer.toString(segments);// 10 all segments - EXCEL
            counts[11] = Integer.toString(allSWords);// 11 all source words (content only)
            counts[12] = Integer.toString(allSChars); //12 all source characters (content only) - WEB CHARS
            counts[13] = Integer.toString((int) allSWhiteChars);// 13 all source characters (with white spaces) - EXCEL!!!
            counts[14] = "100%";// 14 alll percent
            counts[15] = Integer.toString(repNo);// 15 repetitions exact intersegment - EXCEL
            counts[16] = Integer.toString(repWords);// 16 repetitions words
            counts[17] = Integer.toString(repChars);// 17 repetitions characters (no white spaces)
            counts[18] = Integer.toString(repWhiteChars);// 18 repetitions characters (white spaces included)
            if (total > 0) {
                // Integer division truncates: 7 repeated characters out of 30 gives 700 / 30 = 23,
                // shown as "23%". rep sums the lengths of repeated sources, which is not the
                // counter value placed in slot 18.
                int iproc = (rep * 100) / total;
                procString = Integer.toString(iproc);
                counts[19] = procString + '%';// 19 procent repetitions
            }
            if (!AppPreferences.updateProjectStatistics) {
                Frequencer freq = topui.getFrequencer();// lazy
                if (freq == null) {
                    topui.setFrequencer();
                    freq = topui.getFrequencer();
                }
                freq.findProjectHFWords();
                int[] freqWords = freq.getRepetitions2();
                counts[20] = Integer.toString(freqWords[0]);
                counts[21] = Integer.toString(freqWords[1]);
                counts[22] = Integer.toString(freqWords[2]);
                counts[23] = Integer.toString(freqWords[3]) + '%';
            }
            counts[24] = Integer.toString(allTWords);// all target words (content only)
            counts[25] = Integer.toString(allTChars); //25 all target characters (content only)
            counts[26] = Integer.toString((int) allTWhiteChars);// 26 all target characters (with white spaces) - EXCEL!!!
            counts[27] = wordCountAllS.getCountMessage();
            counts[28] = wordCountAllT.getCountMessage();
            return counts;
        }
        return null;
    }

    /**
     * Applies the replacement saved by a replace-and-edit search to this unit's source or target
     * element, whichever side was chosen then. Does nothing when no replacement is saved.
     */
    public void replaceBeforeEdit(TTXUnit tu) {
        if (replaceString != null) {
            if (replaceInSource) {
                XMLElement tus = tu.getSource();
                if (tus != null) {
                    XMLHelper.replaceInXML(tus, searchPattern, replaceString);
                }
            } else {
                XMLElement tut = tu.getTarget();
                if (tut != null) {
                    XMLHelper.replaceInXML(tut, searchPattern, replaceString);
                }
            }
        }
    }

    /**
     * Loads the HTML into the project pane, switching it to text/html first. It then looks for
     * unit i in the pane's plain text by its 1-based number followed by the zero-width space, and
     * scrolls there. The marker stops "12" from matching the start of "120". Any exception is
     * swallowed, leaving the pane as far as it got.
     */
    public void goToContent(String s, int i) {
        try {
            JTextPane pane = prview.getProjectPane();
            String type = pane.getContentType();
            if (!type.equals("text/html")) {
                pane.setContentType("text/html");
            }
            HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
            // setInnerHTML on the root element replaces the whole document body with the new page.
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
            String text = htmldoc.getText(0, htmldoc.getLength());
            String ii = Integer.toString(i + 1) + '\u200b';
            int index = text.indexOf(ii);
            if (index != -1) {
                prview.scrollToSegment(index);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the HTML as goToContent does, then scrolls to the top when start is true and to the
     * bottom otherwise. The scroll is queued on the event thread with invokeLater, behind the work
     * the content change has already queued. The pane must sit in a JViewport inside a
     * JScrollPane, or the casts fail and the exception is swallowed.
     */
    public void showContent(final String s, boolean start) {
        try {
            JTextPane pane = prview.getProjectPane();
            String type = pane.getContentType();
            if (!type.equals("text/html")) {
                pane.setContentType("text/html");
            }
            HTMLDocument htmldoc = (HTMLDocument) pane.getDocument();
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), s);
            if (start) {
                final JViewport vp = (JViewport) pane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        scroll.getVerticalScrollBar().setValue(0);// from top
                    }
                });
            } else {// from button up
                final JViewport vp = (JViewport) pane.getParent();
                final JScrollPane scroll = (JScrollPane) vp.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        final JScrollBar bar = scroll.getVerticalScrollBar();
                        bar.setValue(bar.getMaximum());// from bottom as user has click "up" button on last page
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the last page in the given view mode, or the QA grid while that filter is active, and
     * scrolls to the bottom. Modes other than 0, 1 and 2 draw nothing.
     */
    public void setViewMode(int mode) {
        if (qafilter) {
            String content = fetchQAGridContent(0);
            showContent(content, false);
        } else if (mode == 1) {
            String content = fetchGridContent(0);
            showContent(content, false);
        } else if (mode == 0) {
            String content = fetchContent(true, 0);
            showContent(content, false);
        } else if (mode == 2) {
            String content = fetchContent(false, 0);
            showContent(content, false);
        }
    }

    /**
     * Reopens the page around the last browsed unit when there is one; otherwise shows the last
     * page of the current view mode.
     */
    public void refreshView() {
        if (currentTUIndex != -1) {
            browseToUnit(currentTUIndex);
        } else {
            setViewMode(AppPreferences.projectView);
        }
    }

    /**
     * Shows a unit's source and target text in the editor panes, on the event thread. A pane's
     * text is saved in its "content" client property only when none is stored yet, so repeated
     * calls keep the earliest text. The resource view's look-up word, if any, is then highlighted
     * in both panes.
     */
    void viewContent(final TTXUnit tu) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JTextPane sourceTextArea = topui.getSourcePane();
                JTextPane targetTextArea = topui.getTargetPane();
// save original contents to be able to restore if user does not press 'save' button.
                if (sourceTextArea.getClientProperty("content") == null) {
                    sourceTextArea.putClientProperty("content", sourceTextArea.getText());
                }
                if (targetTextArea.getClientProperty("content") == null) {
                    targetTextArea.putClientProperty("content", targetTextArea.getText());
                }
                String word = topui.getResourceView().getLookUpText();
                String source, target;
                source = tu.getSourceText();
                sourceTextArea.setText(source);
                sourceTextArea.setCaretPosition(0);
                if (word != null && word.length() > 0) {
                    topui.getSourceView().highlightWord(word);
                }
                target = tu.getTargetText();
                targetTextArea.setText(target);
                targetTextArea.setCaretPosition(0);
                if (word != null && word.length() > 0) {
                    topui.getTargetView().highlightWord(word);
                }
            }
        });
    }

    /**
     * Advances one page (mode 1) in the active layout and shows it from the top. Past the end of
     * the list the fetch wraps to the first page.
     */
    public void nextTUS() {
        if (qafilter) {
            String content = fetchQAGridContent(1);
            showContent(content, true);
        } else if (AppPreferences.projectView == 0) {
            String content = fetchContent(true, 1);
            showContent(content, true);
        } else if (AppPreferences.projectView == 1) {
            String content = fetchGridContent(1);
            showContent(content, true);
        } else if (AppPreferences.projectView == 2) {
            String content = fetchContent(false, 1);
            showContent(content, true);
        }
    }

    /**
     * Goes back one page (mode -1) in the active layout, wrapping from the first page to the last,
     * and shows it from the top.
     */
    public void previousTUS() {
        if (qafilter) {
            String content = fetchQAGridContent(-1);
            showContent(content, true);
        } else if (AppPreferences.projectView == 0) {
            String content = fetchContent(true, -1);
            showContent(content, true);
        } else if (AppPreferences.projectView == 1) {
            String content = fetchGridContent(-1);
            showContent(content, true);
        } else if (AppPreferences.projectView == 2) {
            String content = fetchContent(false, -1);
            showContent(content, true);
        }
    }

    /**
     * Appends one row, holding the number and anchor of the current file's last unit, to the end
     * of the pane's document, then scrolls to the bottom. The rest of the page is not redrawn. The
     * row goes into the last child of the second child of the root's first element, so the
     * document must have that shape.
     */
    public void updateContentView() {
// only adding last TU into view
        Raw currentFile = ttx.getCurrentFile();
        if (currentFile != null) {
            try {
                JTextPane pane = prview.getProjectPane();
                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                // index is the 0-based position of the last unit and k its 1-based number,
                // matching the anchors the fetch methods write.
                int index = currentFile.getTransUnits().size() - 1;
                int k = index + 1;
                String html = "<TR><TD BORDER=0 NOWRAP VALIGN=CENTER ALIGN=CENTER><A HREF=#"
                        + index + "><b>" + k + "</b></A></TD></TR>";
                int ne = doc.getDefaultRootElement().getElement(0).getElement(1).getElementCount();
                Element elem = doc.getDefaultRootElement().getElement(0).getElement(1).getElement(ne - 1);
                if (elem != null) {
                    doc.insertBeforeEnd(elem, html);// do it at the end only
// scroll to bottom
                    final JViewport vp = (JViewport) pane.getParent();
                    final JScrollPane scroll = (JScrollPane) vp.getParent();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            final JScrollBar bar = scroll.getVerticalScrollBar();
                            bar.setValue(bar.getMaximum());
                        }
                    });
                }
            } catch (BadLocationException ex) {
                // Failures of the insert are only logged at SEVERE; the view is not redrawn.
                Logger.getLogger(TTXView.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(TTXView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
