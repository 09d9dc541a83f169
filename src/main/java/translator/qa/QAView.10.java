package translator.qa;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JOptionPane;

import translator.AppPreferences;
import translator.MainView;
import translator.ProjectView;
import translator.TranslationUnitMap;
import translator.XMLElement;
import translator.XMLHelper;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.tmx.TMXUnitVariant;
import translator.tmx.TMXView;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class QAView 
{

    private MainView topui;

    private ProjectView prview;

    /** A list of filtered units */
    private List tunitsFilter;

    /** A set of filtered units to avoid duplications */
    private LinkedHashSet tunitsSetFilter;

    /** Whether invisible characters are shown with the QA results */
    private boolean spacesCheck;

    /** A list of selected QA filters */
    private List lastFilters;
    
    private static HashMap issuesTMX;

    /**
     * Flags units whose source and target end in different punctuation. Only one final character
     * is compared, so "Done." and "Fertig!" differ, while "Done" and "Fertig" both give an empty
     * string and pass.
     */
    private void endPunctCheckTMX(TMX tmx)
    {
        String message;

        Object o;

        // The units checked are the filtered units when that option is on, then the glued units,
        // then all units of the memory. Each fallback is used only when the previous source
        // returned null.
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tmx.getView();

            tunits = TMXView.getFilteredUnits();
        }

        if (tunits == null)
        {
            tunits = tmx.getView().getGluedUnits();

            if (tunits == null)
            {
                tunits = tmx.getTranslationUnits();
            }
        }

        // If we still don't have any translation units, give up and return
        if (tunits == null)
            return;

        TranslationUnitMap map = tmx.getTUMap();

        String slang = map.getSourceLang();

        String tlang = map.getTargetLang();

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)
                if (o instanceof TMXUnit)
                {
                    TMXUnit tu = (TMXUnit) o;

                    TMXUnitVariant tuvt = tu.getTUV(tlang);

                    TMXUnitVariant tuvs = tu.getTUV(slang);

                    if (tuvt == null || tuvs == null)
                        continue;

                    String target = tuvt.getSegmentText();

                    if (target == null || target.length() == 0)
                        continue;

                    String source = tuvs.getSegmentText();

                    String sPunct = "";

                    String tPunct = "";

                    Issue issue = null;

                    // \z anchors at the very end of the input, so any trailing whitespace means no
                    // match. For example, "Done." yields "." but "Done. " yields "".
                    Pattern patt = Pattern
                            .compile("([;:.)!?\u3002]\\z)");

                    Matcher sma = patt.matcher(source);

                    Matcher tma = patt.matcher(target);

                    // sPunct is searched for in source segment
                    if (sma.find())
                    {
                        sPunct = sma.group();
                    }
                    // tPunct is searched for in target segment
                    if (tma.find())
                    {
                        tPunct = tma.group();
                    }

                    // Both strings are empty or exactly one character, so this also flags a unit
                    // when only one side has closing punctuation.
                    if (!sPunct.equals(tPunct))
                    {
                        boolean isCorrect = false;

                        // The ideographic full stop may stand for a period or a question mark
                        if (sPunct.startsWith("\u3002")
                            && (tPunct.startsWith(".") || tPunct.startsWith("?")))
                            isCorrect = true;
                        else if (tPunct.startsWith("\u3002")
                            && (sPunct.startsWith(".") || sPunct.startsWith("?")))
                            isCorrect = true;

                        if (!isCorrect)
                        {
                            issue = new Issue(3);

                            // A longer sPunct means only the source ended in punctuation, so the
                            // marker goes on the source match. In every other case tma is the
                            // matcher that found something.
                            if (sPunct.length() > tPunct.length())
                            {
                                // set for source
                                issue.setQuery(sma, true);
                            }
                            else
                            {
                                // set for target
                                issue.setQuery(tma, false);
                            }

                            message = ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString(
                                    "END PUNCTUATION");

                            issue.addMessage(message);

                            // Add the issue to the TU
                            Object object = issuesTMX.get(tu);

                            if (object != null)
                            {
                                List issues = (List) object;

                                issues.add(issue);
                            }
                            else
                            {
                                List issues = new ArrayList(2);

                                issues.add(issue);

                                issuesTMX.put(tu, issues);
                            }
                            
                        }
                    }

                    // While tunitsSetFilter is set, units go into the set so that several checks
                    // hitting one unit list it once. Otherwise they are appended to tunitsFilter,
                    // which can hold duplicates.
                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
        }
    }

    /**
     * Reports units whose source or target contains the query, or lacks it, depending on hit. The
     * TTX check has no filtered-segment source, only glued units or the current file's units.
     */
    private void blacklistCheckTTX(TTX ttx, String query, boolean language, boolean hit) 
    {

        // List of filtered trans units
        List tunits;

        tunits = ttx.getView().getGluedUnits();

        // If we don't have any glued units, use all units of the current file
        if (tunits == null)
        {
            tunits = ttx.getCurrentFile().getTransUnits();
        }

        String message;

        Pattern patt;

        // The query is compiled as a regular expression without quoting, so regex metacharacters
        // in it are interpreted. An invalid expression throws PatternSyntaxException.
        if (!AppPreferences.qaCaseMatch)
        {
            patt = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            patt = Pattern.compile(query);
        }

        if (hit)
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD PRESENT");
        }
        else
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD MISSING");
        }

        Object o;

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)
            {
                if (o instanceof TTXUnit)
                {
                    TTXUnit tu = (TTXUnit) o;

                    int state = tu.getState();

                    // Units in state 1 are skipped unless the preference to include checked
                    // segments is on.
                    if (state == 1 && !AppPreferences.qaCheckedSegments)
                        continue;

                    String content;

                    if (language)
                    {
                        content = tu.getSourceText();
                    }
                    else
                    {
                        content = tu.getTargetText();
                    }

                    if (content == null)
                        continue;

                    Matcher ma = patt.matcher(content);

                    Issue issue = null;

                    // Language is not used in the match (source or target),
                    // but used
                    // in highlighter to place the marker only in the text
                    // area that
                    // was checked (source or target)
                    // hit selects whether the word's presence or absence is reported
                    if (ma.find() == hit)
                    {
                        // Issue 10 is raised for both presence and absence; only the message text
                        // tells them apart.
                        issue = new Issue(10);

                        issue.addMessage(message);

                        issue.setQuery(ma, language);

                        tu.addIssue(issue);
                    }

                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Works the same as the TTX variant, but can also use the view's filtered units, and it skips
     * locked units and units marked not to translate.
     */
    private void blacklistCheckXliff(XLIFF xliff, String query, boolean language, boolean hit) 
    {

        // A list of filtered trans units
        List tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tunits = xliff.getView().getFilteredUnits();
        }

        if (tunits == null)
        {
            tunits = xliff.getView().getGluedUnits();

            if (tunits == null)
            {
                FileBody body = xliff.getCurrentFile().getBody();

                tunits = body.getTransUnits();
            }
        }

        String message;

        Pattern patt;

        if (!AppPreferences.qaCaseMatch)
        {
            patt = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            patt = Pattern.compile(query);
        }

        if (hit)
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD PRESENT");
        }
        else
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD MISSING");
        }

        Object o;

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)
            {
                if (o instanceof XLIFFUnit)
                {
                    XLIFFUnit tu = (XLIFFUnit) o;

                    // Locked and non-translatable units are never checked.
                    if (tu.locked || !tu.translate)
                        continue;

                    int state = tu.getState();

                    if (state == 1 && !AppPreferences.qaCheckedSegments)
                        continue;

                    String content;

                    if (language)
                    {
                        content = tu.getSourceText();
                    }
                    else
                    {
                        content = tu.getTargetText();
                    }

                    if (content == null)
                        continue;

                    Matcher ma = patt.matcher(content);

                    Issue issue = null;

                    // Language is not used in the match (source or target),
                    // but used
                    // in highlighter to place the marker only in the text
                    // area that
                    // was checked (source or target)
                    // hit selects whether the word's presence or absence is reported
                    if (ma.find() == hit)
                    {
                        issue = new Issue(10);

                        issue.addMessage(message);

                        issue.setQuery(ma, language);

                        tu.addIssue(issue);
                    }

                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works the same as the XLIFF variant, with issues stored in issuesTMX. TMX units have no
     * state, so units are not skipped by state here.
     */
    private void blacklistCheckTMX(TMX tmx, String query, boolean language, boolean hit) 
    {
        // Collection of filtered trans units
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tmx.getView();

            tunits = TMXView.getFilteredUnits();
        }

        // If we don't have any filtered units, use the glued (displayed) units
        if (tunits == null)
        {
            tunits = tmx.getView().getGluedUnits();

            if (tunits == null)
            {
                tunits = tmx.getTranslationUnits();
            }
        }

        // If we still don't have any translation units, give up and return
        if (tunits == null)
            return;

        TranslationUnitMap map = tmx.getTUMap();

        String slang = map.getSourceLang();

        String tlang = map.getTargetLang();

        String message;

        // Language is not used in the match (source or target), but used
        // in highlighter to place the marker only in the text area that
        // was checked (source or target)
        Pattern patt;

        if (!AppPreferences.qaCaseMatch)
        {
            patt = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            patt = Pattern.compile(query);
        }

        if (hit)
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD PRESENT");
        }
        else
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD MISSING");
        }

        Object o;

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)

                if (o instanceof TMXUnit)
                {
                    TMXUnit tu = (TMXUnit) o;

                    TMXUnitVariant tuvt = tu.getTUV(tlang);

                    TMXUnitVariant tuvs = tu.getTUV(slang);

                    String content = null;

                    // A missing variant for the checked language leaves content null, and the unit
                    // is skipped without any issue being reported.
                    if (language)
                    {
                        if (tuvs != null)
                            content = tuvs.getSegmentText();
                    }
                    else
                    {
                        if (tuvt != null)
                            content = tuvt.getSegmentText();
                    }

                    if (content == null)
                        continue;

                    Matcher ma = patt.matcher(content);

                    Issue issue = null;

                    // hit selects whether the word's presence or absence is reported
                    if (ma.find() == hit)
                    {
                        issue = new Issue(10);

                        issue.addMessage(message);

                        issue.setQuery(ma, language);

                        // Add the issue to the TU
                        Object object = issuesTMX.get(tu);

                        if (object != null)
                        {
                            List issues = (List) object;

                            issues.add(issue);
                        }
                        else
                        {
                            List issues = new ArrayList(2);

                            issues.add(issue);

                            issuesTMX.put(tu, issues);
                        }
                        
                    }

                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
        }
    }

    /**
     * Applies every find-to-replace pair of map to the source or target XML of each unit. The
     * pairs run in HashMap iteration order, which is unspecified. A later pair therefore sees text
     * already changed by an earlier one, so overlapping pairs can give different results.
     */
    private void findAndReplaceCheckXliff(XLIFF xliff, HashMap map, boolean language)
    {

        // A list of filtered trans units
        List tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tunits = xliff.getView().getFilteredUnits();
        }

        // If we don't have any filtered units, use the glued units or all segments
        if (tunits == null)
        {
            tunits = xliff.getView().getGluedUnits();

            if (tunits == null)
            {
                FileBody body = xliff.getCurrentFile().getBody();

                tunits = body.getTransUnits();
            }
        }

        Set set = map.entrySet();

        Iterator i = set.iterator();

        Map.Entry element;

        while (i.hasNext())
        {
            element = (Map.Entry) i.next();

            String find = (String) element.getKey();

            String replace = (String) element.getValue();

            // The pattern is built per pair. With whole words on and regex off, find "a.b" becomes
            // \b\Qa.b\E\b, so the dot is matched literally.
            StringBuilder findBuilder = new StringBuilder();

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            // RegEx
            if (!AppPreferences.qaRegEx)
            {
                // \Q...\E quotes the find text when regex mode is off, so it matches literally.
                findBuilder.append("\\Q");
            }

            findBuilder.append(find);

            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\E");
            }

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            Pattern patt;

            // Case sensitive
            if (!AppPreferences.qaCaseMatch)
            {
                patt = Pattern.compile(findBuilder.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            else
            {
                patt = Pattern.compile(findBuilder.toString());
            }

            Object o;

            Iterator it = ((List) tunits).iterator();

            while (it.hasNext())
            {
                o = it.next();

                if (o != null)
                {
                    if (o instanceof XLIFFUnit)
                    {
                        XLIFFUnit tu = (XLIFFUnit) o;

                        if (tu.locked || !tu.translate)
                            continue;

                        int state = tu.getState();

                        if (state == 1 && !AppPreferences.qaCheckedSegments)
                            continue;

                        // Replacement took place
                        boolean replaced = false;

                        if (language)
                        {
                            XMLElement tus = tu.getSource();

                            if (tus != null)
                            {
                                replaced = XMLHelper.replaceInXML(tus, patt,
                                        replace);

                                // For external-tool XLIFF the parent target segment is refreshed
                                // after a change, and only when something was actually replaced.
                                if (xliff.isExternalToolXLIFF && replaced)
                                    tu.updateParentTargetSegment();
                            }
                        }
                        else
                        {
                            XMLElement tut = tu.getTarget();

                            if (tut != null)
                            {
                                replaced = XMLHelper.replaceInXML(tut, patt,
                                        replace);

                                if (xliff.isExternalToolXLIFF && replaced)
                                    tu.updateParentTargetSegment();
                            }
                        }

                        Issue issue = null;

                        if (replaced)
                        {
                            // The file is marked unsaved only when at least one replacement
                            // happened.
                            xliff.saved = false;

                            // The issue message records which pair fired, for example
                            // "colour=color".
                            String message = find + "=" + replace;

                            issue = new Issue(13);

                            issue.addMessage(message);

                            tu.addIssue(issue);
                        }

                        if (issue != null)
                        {
                            if (tunitsSetFilter != null)
                            {
                                tunitsSetFilter.add(tu);
                            }
                            else
                            {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as the XLIFF variant, without the filtered-segment source, lock checks or external-tool
     * update.
     */
    private void findAndReplaceCheckTTX(TTX ttx, HashMap map, boolean language)
    {
        // The glued units, or all units of the current file
        List tunits = ttx.getView().getGluedUnits();

        if (tunits == null)
        {
            tunits = ttx.getCurrentFile().getTransUnits();
        }

        Set set = map.entrySet();

        Iterator i = set.iterator();

        Map.Entry element;

        while (i.hasNext())
        {
            element = (Map.Entry) i.next();

            String find = (String) element.getKey();

            String replace = (String) element.getValue();

            StringBuilder findBuilder = new StringBuilder();

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            // RegEx
            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\Q");
            }

            findBuilder.append(find);

            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\E");
            }

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            Pattern patt;

            // Case sensitive
            if (!AppPreferences.qaCaseMatch)
            {
                patt = Pattern.compile(findBuilder.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            else
            {
                patt = Pattern.compile(findBuilder.toString());
            }

            Object o;

            Iterator it = ((List) tunits).iterator();

            while (it.hasNext())
            {
                o = it.next();

                if (o != null)
                {
                    if (o instanceof TTXUnit)
                    {
                        TTXUnit tu = (TTXUnit) o;

                        int state = tu.getState();

                        if (state == 1 && !AppPreferences.qaCheckedSegments)
                            continue;

                        // Replacement took place
                        boolean replaced = false;

                        if (language)
                        {
                            XMLElement tus = tu.getSource();

                            if (tus != null)
                            {
                                replaced = XMLHelper.replaceInXML(tus, patt,
                                        replace);
                            }
                        }
                        else
                        {
                            XMLElement tut = tu.getTarget();

                            if (tut != null)
                            {
                                replaced = XMLHelper.replaceInXML(tut, patt,
                                        replace);
                            }
                        }

                        Issue issue = null;

                        if (replaced)
                        {
                            ttx.saved = false;

                            String message = find + "=" + replace;

                            issue = new Issue(13);

                            issue.addMessage(message);

                            tu.addIssue(issue);
                        }

                        if (issue != null)
                        {
                            if (tunitsSetFilter != null)
                            {
                                tunitsSetFilter.add(tu);
                            }
                            else
                            {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    
    /**
     * Same as the XLIFF variant, with issues stored in issuesTMX and without any state or lock
     * filtering.
     */
    private void findAndReplaceCheckTMX(TMX tmx, HashMap map, boolean language)
    {
        // Collection of filtered trans units
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tmx.getView();

            tunits = TMXView.getFilteredUnits();
        }

        // If we don't have any filtered units, use the glued (displayed) units
        if (tunits == null)
        {
            tunits = tmx.getView().getGluedUnits();

            if (tunits == null)
            {
                tunits = tmx.getTranslationUnits();
            }
        }

        // If we still don't have any translation units, give up and return
        if (tunits == null)
            return;

        TranslationUnitMap tumap = tmx.getTUMap();

        String slang = tumap.getSourceLang();

        String tlang = tumap.getTargetLang();

        Set set = map.entrySet();

        Iterator i = set.iterator();

        Map.Entry element;

        while (i.hasNext())
        {
            element = (Map.Entry) i.next();

            String find = (String) element.getKey();

            String replace = (String) element.getValue();

            StringBuilder findBuilder = new StringBuilder();

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            // RegEx
            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\Q");
            }

            findBuilder.append(find);

            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\E");
            }

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            Pattern patt;

            // Case sensitive
            if (!AppPreferences.qaCaseMatch)
            {
                patt = Pattern.compile(findBuilder.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            else
            {
                patt = Pattern.compile(findBuilder.toString());
            }

            TMXUnitVariant tuvs;

            TMXUnitVariant tuvt;

            Object o;

            Iterator it = tunits.iterator();

            while (it.hasNext())
            {
                o = it.next();

                if (o != null)
                {
                    if (o instanceof TMXUnit)
                    {
                        TMXUnit tu = (TMXUnit) o;

                        // Replacement took place
                        boolean replaced = false;

                        // A unit without a variant or segment for the chosen language is left
                        // unchanged and gets no issue.
                        if (language)
                        {
                            tuvs = tu.getTUV(slang);

                            XMLElement xmle = null;

                            if (tuvs != null)
                            {
                                xmle = tuvs.getSegment();
                            }

                            if (xmle != null)
                            {
                                replaced = XMLHelper.replaceInXML(xmle, patt,
                                        replace);
                            }
                        }
                        else
                        {
                            tuvt = tu.getTUV(tlang);

                            XMLElement xmle = null;

                            if (tuvt != null)
                            {
                                xmle = tuvt.getSegment();
                            }

                            if (xmle != null)
                            {
                                replaced = XMLHelper.replaceInXML(xmle, patt,
                                        replace);
                            }
                        }

                        Issue issue = null;

                        if (replaced)
                        {
                            tmx.saved = false;

                            String message = find + "=" + replace;

                            issue = new Issue(13);

                            issue.addMessage(message);

                            // Add the issue to the TU
                            Object object = issuesTMX.get(tu);

                            if (object != null)
                            {
                                List issues = (List) object;

                                issues.add(issue);
                            }
                            else
                            {
                                List issues = new ArrayList(2);

                                issues.add(issue);

                                issuesTMX.put(tu, issues);
                            }
                        }

                        if (issue != null)
                        {
                            if (tunitsSetFilter != null)
                            {
                                tunitsSetFilter.add(tu);
                            }
                            else
                            {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats last QA
     */
    public void repeatLastQA()
    {
        // If nothing was checked last time, return
        if (lastFilters == null || lastFilters.isEmpty())
            return;

        // The filters are copied to an array because initQA may change lastFilters. Each element
        // is unboxed as an Integer, so a non-Integer element throws ClassCastException.
        Object[] objects = lastFilters.toArray();

        // Reset all important values
        initQA();

        // Since the set of filtered does not allow duplications
        // Set will be converted in a list
        tunitsSetFilter = new LinkedHashSet<>();

        // Checks run in the order they were last selected. Ids outside 1 to 24 are ignored.
        for (int k = 0; k < objects.length; k++)
        {
            int i = (Integer) objects[k];

            if (i == 1)
                tagsCheck();
            else if (i == 2)
                bracketsCheck();
            else if (i == 3)
                spaceLeadingCheck();
            else if (i == 4)
                spaceTrailingCheck();
            else if (i == 5)
                spaceDoubleCheck();
            else if (i == 6)
                spaceAtTagsCheck();
            else if (i == 7)
                spellCheck();
            else if (i == 8)
                digitsCheck();
            else if (i == 9)
                emptySegmentsCheck();
            else if (i == 10)
                sameSegmentsCheck();
            else if (i == 11)
                endPunctuationCheck();
            else if (i == 12)
                capitalizationCheck();
            else if (i == 13)
                doubleWordsCheck();
            else if (i == 14)
                translationConsistencyCheck();
            else if (i == 15)
                translationConformityCheck();
            else if (i == 16)
                termMemoryCheck();
            else if (i == 17)
                termGlossaryCheck();
            else if (i == 18)
                sameSourceDifferentTargetCheck();
            else if (i == 19)
                sameTargetDifferentSourceCheck();
            else if (i == 20)
                nonTranslatablesCheck();
            else if (i == 21)
                lengthDifferenceCheck();
            else if (i == 22)
                lengthDifferenceCheckChars();
            else if (i == 23)
                maxLengthCheck();
            else if (i == 24)
                quotesCheck();

        }

        // The deduplicated units are turned back into a list, keeping the order in which they were
        // first found.
        tunitsFilter = new ArrayList(tunitsSetFilter);

        // Later checks add to the list directly again
        tunitsSetFilter = null;

        // Show results, if any
        showQAResults();

        // Mark projects as not saved
        projectToSave();
    }

    /**
     * Getter
     * 
     * @return The segments filtered
     */
    public List getFilteredUnits()
    {
        return tunitsFilter;
    }

    /**
     * Show QA checks result in segments navigator Also used to repeat the last
     * QA
     */
    private void showQAResults()
    {
        // An empty result shows a success dialog and clears the segment filter instead of opening
        // the results.
        if (!tunitsFilter.isEmpty())
        {
            AppPreferences.QAFilter = true;

            if (spacesCheck)
            {
                topui.getSourceView().toggleInvisibleCharacters(true);
            }

            topui.setSegmentsFilter();

            // When QA ran on filtered segments, the workflow gets its own copy rather than the
            // tunitsFilter instance.
            if (!AppPreferences.qaFilteredSegments)
            {
                prview.getProject().setQAFilteredWorkflow(tunitsFilter);
            }
            else
            {
                List copy = new ArrayList();

                copy.addAll(tunitsFilter);

                prview.getProject().setQAFilteredWorkflow(copy);
            }

            prview.getProject().edit("#0");
        }
        else
        {
            JOptionPane.showMessageDialog(
                    topui,
                    ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString(
                            "QA COMPLETED SUCCESSFULLY"));

            topui.resetSegmentsFilter();

            topui.requestFocus();
        }
    }

    /**
     * Marks all opened project as not saved, i.e. asks to save it
     */
    private void projectToSave()
    {
        // Only XLIFF, TMX and TTX entries are marked unsaved; other project entries are left
        // untouched.
        List projects = prview.getProject().getProjects();

        if (projects != null)
        {
            Object object;

            Iterator it = projects.iterator();

            while (it.hasNext())
            {
                object = it.next();

                if (object instanceof XLIFF)
                {
                    XLIFF xlf = (XLIFF) object;

                    xlf.saved = false;
                }
                else if (object instanceof TMX)
                {
                    TMX tmx = (TMX) object;

                    tmx.saved = false;
                }
                else if (object instanceof TTX)
                {
                    TTX ttx = (TTX) object;

                    ttx.saved = false;
                }
            }
        }
    }
    
}
