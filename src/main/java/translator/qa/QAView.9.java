package translator.qa;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.Project;
import translator.TranslationUnit;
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
 * Runs QA checks over XLIFF, TTX and TMX units and collects every unit that received an issue into
 * tunitsSetFilter when it is set, otherwise into tunitsFilter; one of the two must be non-null
 * before any check runs.
 */
public class QAView {
    private List tunitsFilter;
    private LinkedHashSet tunitsSetFilter;
    /**
     * TMX units carry no issue list of their own, so their issues live here keyed by unit, each
     * value a List of Issue; being static, entries persist across instances and runs until cleared
     * elsewhere.
     */
    private static HashMap issuesTMX;

    /**
     * Flags units whose source and target start with letters of different case, skipping
     * digit-versus-non-digit starts and starts with a no-break space.
     */
    private void capitalizationCheckXliff(XLIFF xliff) {
        List tunits = null;
        // Unit source order is: filtered units when QA on filtered segments is enabled, then glued
        // units, then the raw body units; each step is tried only when the previous gave null.
        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        for (Object o : tunits) {
            // Lists may hold nulls or other element types, so only XLIFFUnit entries are checked.
            if (o == null || !(o instanceof XLIFFUnit)) continue;
            XLIFFUnit tu = (XLIFFUnit) o;
            // Locked and non-translatable units are never reported.
            if (tu.locked || !tu.translate) continue;
            int state = tu.getState();
            // State 1 units are skipped unless the preference asks to check them too.
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            XMLElement target = tu.getTarget();
            if (target != null) {
                // Texts are trimmed first so leading whitespace does not decide the compared first
                // character.
                String s = tu.getSourceText().trim();
                String t = tu.getTargetText().trim();
                // Empty source or target after trimming gives no issue here; empty targets belong
                // to the empty segment check.
                if (s.length() > 0 && t.length() > 0) {
                    boolean falsePositive = false;
                    char sc = s.charAt(0);
                    char tc = t.charAt(0);
                    //  Skip pairs of different type.
                    if (Character.isDigit(sc) && !Character.isDigit(tc)) {
                        falsePositive = true;
                    } else if (!Character.isDigit(sc) && Character.isDigit(tc)) {
                        falsePositive = true;
                        //  Skip pairs containing any nbsp
                    } else if (sc == '\u00a0' || tc == '\u00a0') {
                        falsePositive = true;
                    }
                    // A non-letter counts as not upper case, so "(" against "A" is reported while
                    // "(" against "a" is not.
                    boolean sourceCase = Character.isUpperCase(sc);
                    boolean targetCase = Character.isUpperCase(tc);
                    //  Detected a difference between cases of various segments
                    if (sourceCase != targetCase && !falsePositive) {
                        issue = new Issue(7);
                        tu.addIssue(issue);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("LETTER CASE DOES NOT MATCH"));
                    }
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if case of the first characters in segments is similar
     *
     * @param ttx Object containing a set of ttx segments
     */
    private void capitalizationCheckTTX(TTX ttx) {
        // Uses glued units when present, else the file's units; the filtered-segments preference
        // is not consulted for TTX.
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof TTXUnit)) continue;
            TTXUnit tu = (TTXUnit) o;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            XMLElement target = tu.getTarget();
            if (target != null) {
                String s = tu.getSourceText().trim();
                String t = tu.getTargetText().trim();
                // Unlike the XLIFF check, a leading no-break space is not excluded here.
                if (s.length() > 0 && t.length() > 0) {
                    boolean falsePositive = false;
                    char sc = s.charAt(0);
                    char tc = t.charAt(0);
                    //  Skip pairs of different type.
                    if (Character.isDigit(sc) && !Character.isDigit(tc)) {
                        falsePositive = true;
                    } else if (!Character.isDigit(sc) && Character.isDigit(tc)) {
                        falsePositive = true;
                    }
                    boolean sourceCase = Character.isUpperCase(sc);
                    boolean targetCase = Character.isUpperCase(tc);
                    //  Detected a difference between cases of various segments
                    if (sourceCase != targetCase && !falsePositive) {
                        issue = new Issue(7);
                        tu.addIssue(issue);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("LETTER CASE DOES NOT MATCH"));
                    }
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if case of the first characters in segments is similar
     *
     * @param tmx Object containing a set of tmx translation units
     */
    private void capitalizationCheckTMX(TMX tmx) {
        Collection tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            TMXView tv = tmx.getView();
            tunits = tv.getFilteredUnits();
        }
        if (tunits == null) {
            tunits = tmx.getView().getGluedUnits();
            if (tunits == null) {
                tunits = tmx.getTranslationUnits();
            }
        }
        // Any of the three sources may be null; with none available the check does nothing.
        if (tunits == null) {
            return;
        }
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        for (Object o : tunits) {
            if (o == null || !(o instanceof TMXUnit)) continue;
            TMXUnit tu = (TMXUnit) o;
            // Units lacking a variant in either the source or target language are skipped.
            TMXUnitVariant tuvt = tu.getTUV(tlang);
            TMXUnitVariant tuvs = tu.getTUV(slang);
            if (tuvt == null || tuvs == null) {
                continue;
            }
            String target = tuvt.getSegmentText();
            String source = tuvs.getSegmentText();
            if (target == null) continue;

            Issue issue = null;
            // Emptiness is tested on trimmed text but the first characters come from the untrimmed
            // text, so a target with leading spaces compares ' ' rather than its first letter.
            if (source.trim().length() > 0 && target.trim().length() > 0) {
                boolean falsePositive = false;
                char sc = source.charAt(0);
                char tc = target.charAt(0);
                //  Skip pairs of different type.
                if (Character.isDigit(sc) && !Character.isDigit(tc)) {
                    falsePositive = true;
                } else if (!Character.isDigit(sc) && Character.isDigit(tc)) {
                    falsePositive = true;
                }
                boolean sourceCase = Character.isUpperCase(sc);
                boolean targetCase = Character.isUpperCase(tc);
                //  Detected a difference between cases of various segments
                if (sourceCase != targetCase && !falsePositive) {
                    issue = new Issue(7);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("LETTER CASE DOES NOT MATCH"));
                    // Appends to the unit's existing issue list or starts one; capacity 2 since
                    // most units get one or two issues.
                    Object object = issuesTMX.get(tu);
                    if (object != null) {
                        List issues = (List) object;
                        issues.add(issue);
                    } else {
                        List issues = new ArrayList(2);
                        issues.add(issue);
                        issuesTMX.put(tu, issues);
                    }
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Reports units whose target is null or only whitespace.
     */
    private void emptySegmentsCheckXliff(XLIFF xliff) {
        List tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof XLIFFUnit)) continue;
            XLIFFUnit tu = (XLIFFUnit) o;
            if (tu.locked || !tu.translate) continue;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            String target = tu.getTargetText();
            if (target == null || target.trim().length() == 0) {
                issue = new Issue(5);
                tu.addIssue(issue);
                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("EMPTY SEGMENT"));
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if the TTX file contain translation segments
     *
     * @param ttx Object containing a set of ttx segments
     */
    private void emptySegmentsCheckTTX(TTX ttx) {
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof TTXUnit)) continue;
            TTXUnit tu = (TTXUnit) o;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            String target = tu.getTargetText();
            if (target == null || target.trim().length() == 0) {
                issue = new Issue(5);
                tu.addIssue(issue);
                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("EMPTY SEGMENT"));
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if the TMX file contain translation segments
     *
     * @param tmx TMX object containing a set of translation units
     */
    private void emptySegmentsCheckTMX(TMX tmx) {
        // Same unit source order as the TMX capitalization check.
        Collection tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            TMXView tv = tmx.getView();
            tunits = tv.getFilteredUnits();
        }
        if (tunits == null) {
            tunits = tmx.getView().getGluedUnits();
            if (tunits == null) {
                tunits = tmx.getTranslationUnits();
            }
        }
        if (tunits == null) {
            return;
        }
        TranslationUnitMap map = tmx.getTUMap();
        String tlang = map.getTargetLang();
        for (Object o : tunits) {
            if (o == null || !(o instanceof TMXUnit)) continue;
            TMXUnit tu = (TMXUnit) o;
            TMXUnitVariant tuvt = tu.getTUV(tlang);
            // A unit with no target-language variant at all is skipped, not reported as empty.
            if (tuvt == null) {
                continue;
            }
            String target = tuvt.getSegmentText();
            Issue issue = null;
            if (target == null || target.trim().length() == 0) {
                issue = new Issue(5);
                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("EMPTY SEGMENT"));
                Object object = issuesTMX.get(tu);
                if (object != null) {
                    List issues = (List) object;
                    issues.add(issue);
                } else {
                    List issues = new ArrayList(2);
                    issues.add(issue);
                    issuesTMX.put(tu, issues);
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Search linked translation units that carry different target segments.
     *
     * @param tmx Object containing a set of tmx translation units
     */
    private void translationConsistencyCheckTMX(TMX tmx) {
        // Works on all translation units regardless of filtering, since linked units may fall
        // outside any filter.
        Collection tunits = tmx.getTranslationUnits();
        if (tunits == null) {
            return;
        }
        TranslationUnitMap map = tmx.getTUMap();
        String tlang = map.getTargetLang();
        for (Object o : tunits) {
            if (o == null || !(o instanceof TranslationUnit)) continue;
            TranslationUnit tu = (TranslationUnit) o;
            TranslationUnit tu1;
            HashMap uniqueTUs = null;

            // Walks the link chain from each unit and keys each target text to its unit; equal
            // targets collapse to one entry, so more than one entry means the chain holds
            // differing translations.
            if (tu.hasLink()) {
                uniqueTUs = new HashMap();
                String target = tu.getSegment(tlang);
                if (target != null) {
                    uniqueTUs.put(target, tu);
                }
            }
            // The chain must end; a cycle of links would loop forever.
            while (tu.hasLink()) {
                tu1 = tu.getLink();
                String target = tu1.getSegment(tlang);
                if (target != null) {
                    uniqueTUs.put(target, tu1);
                }
                // Units reached through a chain are visited again when the outer loop reaches
                // them, so the same issue can be added more than once for one unit.
                tu = tu1;
            }
            // Only the last unit kept for each distinct target is reported; example: targets A, A,
            // B across three linked units report two units.
            if ((uniqueTUs != null) && (uniqueTUs.size() > 1)) {
                Collection col = uniqueTUs.values();
                for (Iterator iterator = col.iterator(); iterator.hasNext(); ) {
                    TranslationUnit next = (TranslationUnit) iterator.next();
                    Issue issue = new Issue(1);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TRANSLATION"));
                    Object object = issuesTMX.get(next);
                    if (object != null) {
                        List issues = (List) object;
                        issues.add(issue);
                    } else {
                        List issues = new ArrayList(2);
                        issues.add(issue);
                        issuesTMX.put(next, issues);
                    }
                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(next);
                    } else {
                        tunitsFilter.add(next);
                    }
                }
            }
        }
    }

    /**
     * Groups all project memory units by lower-cased source and reports every unit in a group
     * whose lower-cased targets differ; the xliff argument is not used.
     */
    private void translationConsistencyCheckXliff(XLIFF xliff) {
        HashMap map = Project.getProjectMemory();
        Collection values = map.values();
        //  Group units by their lower-cased source text
        HashMap qaMap = new HashMap();
        for (Iterator it = values.iterator(); it.hasNext(); ) {
            Object object = it.next();
            // Memory values are either a single XLIFFUnit or a Stack of them for repeated keys;
            // any other type fails the cast.
            if (object instanceof Stack) {
                Stack deck = (Stack) object;
                for (Iterator itt = deck.iterator(); itt.hasNext(); ) {
                    Object o = itt.next();
                    XLIFFUnit tu = (XLIFFUnit) o;
                    String source = tu.getSourceText().toLowerCase();
                    List list = (List) qaMap.get(source);
                    if (list != null) {
                        list.add(tu);
                    } else {
                        List l = new ArrayList();
                        l.add(tu);
                        qaMap.put(source, l);
                    }
                }
            } else {
                XLIFFUnit tu = (XLIFFUnit) object;
                String source = tu.getSourceText().toLowerCase();
                List list = (List) qaMap.get(source);
                if (list != null) {
                    list.add(tu);
                } else {
                    List l = new ArrayList();
                    l.add(tu);
                    qaMap.put(source, l);
                }
            }
        }
        //  Check if there are some source segments with different translation
        Collection values2 = qaMap.values();
        for (Iterator iterator = values2.iterator(); iterator.hasNext(); ) {
            List next = (List) iterator.next();
            if (next.size() > 1) {
                HashSet set = new HashSet(2);
                // Targets are compared case-insensitively, so "Save" and "save" count as
                // consistent.
                for (int i = 0; i < next.size(); i++) {
                    XLIFFUnit get = (XLIFFUnit) next.get(i);
                    String target = get.getTargetText().toLowerCase();
                    set.add(target);
                }
                if (set.size() > 1) {
                    for (Iterator itt = next.iterator(); itt.hasNext(); ) {
                        Object o = itt.next();
                        XLIFFUnit tu = (XLIFFUnit) o;
                        int state = tu.getState();
                        // Checked units are still counted when deciding inconsistency but only get
                        // the issue if the preference allows.
                        if (state == 1 && !AppPreferences.qaCheckedSegments) continue;
                        //  Add issue to the unit
                        Issue issue = new Issue(1);
                        tu.addIssue(issue);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("INCONSISTENT TRANSLATION"));
                        if (tunitsSetFilter != null) {
                            tunitsSetFilter.add(tu);
                        } else {
                            tunitsFilter.add(tu);
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares the final punctuation character of source and target; an empty target is skipped.
     */
    private void endPunctCheckXliff(XLIFF xliff) {
        List tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof XLIFFUnit)) continue;
            XLIFFUnit tu = (XLIFFUnit) o;
            if (tu.locked || !tu.translate) continue;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            String sPunct = "";
            String tPunct = "";
            String source = tu.getSourceText();
            String target = tu.getTargetText();
            if (target == null || target.length() == 0) {
                continue;
            }
            // Matches one of ; : . ) ! ? or the ideographic full stop only at the very end of the
            // text, so trailing whitespace means no match.
            Pattern patt = Pattern.compile("([;:.)!?\u3002]\\z)");
            Matcher sma = patt.matcher(source);
            Matcher tma = patt.matcher(target);
            if (sma.find()) {
                String group = sma.group();
                sPunct = group;
            }
            if (tma.find()) {
                String group = tma.group();
                tPunct = group;
            }

            Issue issue = null;
            // A missing mark is an empty string, so punctuation present on one side only is
            // reported.
            if (!sPunct.equals(tPunct)) {
                boolean isCorrect = false;
                // The ideographic full stop paired with "." or "?" on the other side is accepted
                // as equivalent.
                if (sPunct.startsWith("\u3002") && (tPunct.startsWith(".") || tPunct.startsWith("?"))) {
                    isCorrect = true;
                } else if (tPunct.startsWith("\u3002") && (sPunct.startsWith(".") || sPunct.startsWith("?"))) {
                    isCorrect = true;
                }
                if (!isCorrect) {
                    issue = new Issue(3);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("END PUNCTUATION"));
                    // The query points at whichever side actually has the mark; with both
                    // non-empty and different, lengths are equal and the target side is used.
                    if (sPunct.length() > tPunct.length()) {
                        issue.setQuery(sma, true);
                    } else {
                        issue.setQuery(tma, false);
                    }
                    tu.addIssue(issue);
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if end punctuation characters in source and target segments are similar
     *
     * @param ttx Object containing a set of ttx segments
     */
    private void endPunctCheckTTX(TTX ttx) {
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof TTXUnit)) continue;
            TTXUnit tu = (TTXUnit) o;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            String source = tu.getSourceText();
            String target = tu.getTargetText();
            if (target == null || target.length() == 0) {
                continue;
            }
            String sPunct = "";
            String tPunct = "";
            // Same end-of-text pattern as the XLIFF check; compiled per unit.
            Pattern patt = Pattern.compile("([;:.)!?\u3002]\\z)");
            Matcher sma = patt.matcher(source);
            Matcher tma = patt.matcher(target);
            if (sma.find()) {
                String group = sma.group();
                sPunct = group;
            }
            if (tma.find()) {
                String group = tma.group();
                tPunct = group;
            }
            Issue issue = null;
            if (!sPunct.equals(tPunct)) {
                boolean isCorrect = false;
                if (sPunct.startsWith("\u3002") && (tPunct.startsWith(".") || tPunct.startsWith("?"))) {
                    isCorrect = true;
                } else if (tPunct.startsWith("\u3002") && (sPunct.startsWith(".") || sPunct.startsWith("?"))) {
                    isCorrect = true;
                }
                if (!isCorrect) {
                    issue = new Issue(3);
                    // Same rule as XLIFF: source matcher only when the target has no mark.
                    if (sPunct.length() > tPunct.length()) {
                        issue.setQuery(sma, true);
                    } else {
                        issue.setQuery(tma, false);
                    }
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("END PUNCTUATION"));
                    tu.addIssue(issue);
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }
}
