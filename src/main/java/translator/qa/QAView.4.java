package translator.qa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.NumbersHelper;
import translator.Placeables;
import translator.TranslationUnitMap;
import translator.WorkflowView;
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

public class QAView {

    private List tunitsFilter;
    private LinkedHashSet tunitsSetFilter;
    private static HashMap issuesTMX;

    private void nonTranslatablesXliff(XLIFF xliff) {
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


        Set set = Placeables.getPlaceablesSet();
        // The whitespace entry is taken out of the shared placeables set for the whole pass, so
        // whitespace runs are never reported as missing non-translatable fragments; it is put back
        // once all units have been checked.
        set.remove("|" + Placeables.whiteSpaces);

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String source = tu.getSourceText();
                String target = tu.getTargetText();
                if (target != null && target.length() != 0) {


                    Iterator it2 = set.iterator();

                    while (it2.hasNext()) {
                        boolean foundInSource = false;
                        boolean foundInTarget = false;

                        String place = it2.next().toString();

                        // Entries without a leading '|' are matched literally, so characters such
                        // as '.' or '(' in them carry no regex meaning.
                        if (place.charAt(0) != '|') {

                            String ckey = null;

                            // The pattern is compiled per entry and per unit. Hoisting it out of
                            // the unit loop would need a cache keyed by entry, since the set is
                            // iterated afresh for each unit.
                            Pattern ppattern = Pattern.compile(place, Pattern.LITERAL);
                            Matcher m1 = ppattern.matcher(source);
                            if (m1.find()) {
                                foundInSource = true;
                                String found = m1.group();

                                //check if on conversion table
                                String cp = Placeables.getPlaceablesForConversion(place);
                                if (cp != null) {
                                    // The conversion map is filled, read and cleared for one
                                    // placeable at a time, so a converted key never carries over
                                    // into the next entry or unit.
                                    Placeables.addPlaceableToConversionMap(found, m1);
                                    ckey = Placeables.getConvertedPlaceable(found);
                                    Placeables.clearCurrentPlaceables();
                                }


                                // Conversion-table results take precedence; character replacement
                                // or locale number formatting is tried only when no table
                                // conversion exists. Replacement wins over number formatting
                                // because the two are exclusive branches.
                                if (ckey == null) {
                                    //check on replaced characters or formatted numbers
                                    if (AppPreferences.replaceAtTransfer) {
                                        String rep = WorkflowView.replaceCharacters(found);
                                        // The key is set only when replacement actually changes
                                        // the text, so an unchanged fragment is searched for only
                                        // by the pattern match below.
                                        if (!rep.equals(found)) {
                                            ckey = rep;
                                        }
                                    } else {
                                        if (AppPreferences.formatnumbers) {
                                            String t = NumbersHelper.formatLocaleNumber(found);
                                            if (t != null) {
                                                ckey = t;
                                            }
                                        }
                                    }
                                }
                            }


                            Matcher m2 = ppattern.matcher(target);

                            // A fragment counts as present if it appears verbatim in the target
                            // or, failing that, in its converted or reformatted form. For example,
                            // a number reformatted for the target locale still satisfies the
                            // check.
                            if (m2.find()) {
                                foundInTarget = true;
                            } else if (ckey != null) {
                                if (target.indexOf(ckey) != -1) {
                                    foundInTarget = true;
                                }
                            }

                            // Only the first occurrence in the source is checked, so a fragment
                            // appearing twice in the source and once in the target is not
                            // reported.
                            if (foundInSource && !foundInTarget) {
                                Issue issue = new Issue(16);
                                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).getString("MISSING NON-TRANSLATABLE FRAGMENT"));
                                // The query is taken from the source matcher so the issue points
                                // at the fragment as it appears in the source.
                                issue.setQuery(m1, true);
                                tu.addIssue(issue);
                                // When a set filter is active it absorbs duplicates. With the list
                                // filter, a unit missing several fragments is added once per
                                // missing fragment.
                                if (tunitsSetFilter != null) {
                                    tunitsSetFilter.add(tu);
                                } else {
                                    tunitsFilter.add(tu);
                                }
                            }


                        } else {
                            //entries prefixed with '|' are regular expressions

                            String place2 = place.substring(1);

                            // The stripped entry is compiled as a regular expression; an invalid
                            // expression throws PatternSyntaxException and ends the whole pass.
                            Pattern ppattern = Pattern.compile(place2);

                            Matcher m1 = ppattern.matcher(source);

                            String ckey = null;

                            if (m1.find()) {
                                String found = m1.group();

                                foundInSource = true;

                                // The lookup uses the entry with its '|' prefix, matching how
                                // regex entries are keyed in the conversion table.
                                String cp = Placeables.getPlaceablesForConversion(place);
                                if (cp != null) {
                                    Placeables.addPlaceableToConversionMap(found, m1);
                                    ckey = Placeables.getConvertedPlaceable(found);
                                    Placeables.clearCurrentPlaceables();
                                }


                                if (ckey == null) {
                                    //check on replaced characters or formatted numbers
                                    if (AppPreferences.replaceAtTransfer) {
                                        String rep = WorkflowView.replaceCharacters(found);
                                        if (!rep.equals(found)) {
                                            ckey = rep;
                                        }
                                    } else {
                                        if (AppPreferences.formatnumbers) {
                                            String t = NumbersHelper.formatLocaleNumber(found);
                                            if (t != null) {
                                                ckey = t;
                                            }
                                        }
                                    }
                                }
                            }

                            Matcher m2 = ppattern.matcher(target);

                            // For regex entries the target only needs any match of the same
                            // expression, not the same matched text. For example, a number pattern
                            // is satisfied by a different number in the target.
                            if (m2.find()) {
                                foundInTarget = true;
                            } else if (ckey != null) {
                                if (target.indexOf(ckey) != -1) {
                                    foundInTarget = true;
                                }
                            }

                            if (foundInSource && !foundInTarget) {
                                Issue issue = new Issue(16);
                                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).getString("MISSING NON-TRANSLATABLE FRAGMENT"));
                                issue.setQuery(m1, true);
                                tu.addIssue(issue);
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
        }

        // This re-adds the whitespace entry removed before the loop. It only runs when nothing
        // above throws, so an exception during the pass leaves the shared set without it.
        set.add("|" + Placeables.whiteSpaces);
    }

    private void tagsContentCheckXliff(XLIFF xliff) {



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


        // Captures each tag in the flattened tag string, so the text between consecutive tags can
        // be compared between source and target.
        Pattern patt3 = Pattern.compile("(<[^>]*>)");

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String target = tu.getTargetText();
                if (target != null && target.length() != 0) {
                    Issue issue = null;
                    XMLElement sourceE = tu.getSource();
                    XMLElement targetE = tu.getTarget();

                    if (sourceE != null && targetE != null) {

                        //check contents between paired tags
                        String[] sarr = getXliffTagString(sourceE.getChildren(), true, 0, xliff.getVersion());
                        String[] tarr = getXliffTagString(targetE.getChildren(), true, 0, xliff.getVersion());
                        String sourceTags = sarr[0];
                        String targetTags = tarr[0];

                        Matcher smaTags = patt3.matcher(sourceTags);
                        Matcher tmaTags = patt3.matcher(targetTags);

                        boolean fault = false;

                        int startText1 = 0;
                        int startText2 = 0;
                        // Source and target tags are walked in step. A fault arises when text
                        // between one pair of tags exists on one side but is empty on the other;
                        // the text itself is not compared.
                        while (smaTags.find()) {
                            int endText1 = smaTags.start();

                            String content1 = sourceTags.substring(startText1, endText1).trim();
                            startText1 = smaTags.end();
                            if (tmaTags.find()) {
                                int endText2 = tmaTags.start();

                                String content2 = targetTags.substring(startText2, endText2).trim();
                                startText2 = tmaTags.end();

                                if (content1.length() == 0 && content2.length() > 0) {
                                    fault = true;
                                    break;

                                } else if (content2.length() == 0 && content1.length() > 0) {
                                    fault = true;
                                    break;
                                }
                            } else {
                                continue;
                            }
                        }
                        // Compares the text after the last tag on each side, which the loop never
                        // reaches.
                        String content1 = sourceTags.substring(startText1).trim();
                        String content2 = targetTags.substring(startText2).trim();

                        if (content1.length() == 0 && content2.length() > 0) {
                            fault = true;

                        } else if (content2.length() == 0 && content1.length() > 0) {
                            fault = true;
                        }

                        if (fault) {
                            // Only one issue per unit is created here, so inconsistencies are
                            // reported once regardless of how many tag gaps differ.
                            if (issue == null) {
                                issue = new Issue(3);
                                tu.addIssue(issue);
                            }

                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT CONTENTS BETWEEN TAGS"));
                        }
                    }


                    // The contains checks keep a unit from being added again when an earlier check
                    // already queued it.
                    if (issue != null) {
                        if (tunitsSetFilter != null) {
                            if (!tunitsSetFilter.contains(tu)) {
                                tunitsSetFilter.add(tu);
                            }
                        } else {
                            if (!tunitsFilter.contains(tu)) {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    private void tagsCheckXliff(XLIFF xliff) {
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

        Iterator it = tunits.iterator();
        while (it.hasNext()) {

            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String targett = tu.getTargetText();

                if (targett == null || targett.length() == 0) {
                    continue;
                }

                XMLElement source = tu.getSource();
                XMLElement target = tu.getTarget();

                if (source == null || target == null) {
                    continue;
                }

                List stags = new ArrayList();
                List ttags = new ArrayList();

                List slist = source.getChildren();
                List tlist = target.getChildren();

                // Tags are collected in document order, so the same tags in a different order are
                // reported as inconsistent.
                collectTags(slist, stags);
                collectTags(tlist, ttags);

                // A size mismatch is an issue on its own. With equal sizes, the first differing
                // tag is reported and the loop stops, giving at most one issue per unit.
                if (stags.size() == ttags.size()) {
                    Iterator itt = ttags.iterator();
                    Iterator iss = stags.iterator();
                    while (iss.hasNext()) {
                        String sname = iss.next().toString();
                        String tname = itt.next().toString();

                        if (!sname.equals(tname)) {
                            Issue issue = new Issue(2);
                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                            tu.addIssue(issue);
                            if (tunitsSetFilter != null) {
                                tunitsSetFilter.add(tu);
                            } else {
                                tunitsFilter.add(tu);
                            }
                            break;
                        }
                    }

                } else {
                    Issue issue = new Issue(2);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                    tu.addIssue(issue);
                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(tu);
                    } else {
                        tunitsFilter.add(tu);
                    }
                }
            }
        }
    }

    /**
     * Unlike the XLIFF checks, this honours neither the filtered-segments preference nor locked or
     * non-translatable flags.
     */
    private void tagsCheckTTX(TTX ttx) {
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }

        Iterator it = tunits.iterator();
        while (it.hasNext()) {

            Object o = it.next();
            if (o != null && o instanceof TTXUnit) {
                TTXUnit tu = (TTXUnit) o;

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                XMLElement source = tu.getSource();
                XMLElement target = tu.getTarget();
                String targett = tu.getTargetText();
                if (targett == null || targett.length() == 0) {
                    continue;
                }


                if (source == null || target == null) {
                    continue;
                }

                List stags = new ArrayList();
                List ttags = new ArrayList();

                List slist = source.getChildren();
                List tlist = target.getChildren();

                collectTags(slist, stags);
                collectTags(tlist, ttags);

                if (stags.size() == ttags.size()) {
                    Iterator itt = ttags.iterator();
                    Iterator iss = stags.iterator();
                    while (iss.hasNext()) {
                        String sname = iss.next().toString();
                        String tname = itt.next().toString();

                        if (!sname.equals(tname)) {
                            Issue issue = new Issue(2);
                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                            tu.addIssue(issue);

                            if (tunitsSetFilter != null) {
                                tunitsSetFilter.add(tu);
                            } else {
                                tunitsFilter.add(tu);
                            }
                            break;
                        }
                    }

                } else {
                    Issue issue = new Issue(2);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                    tu.addIssue(issue);
                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(tu);
                    } else {
                        tunitsFilter.add(tu);
                    }
                }
            }
        }
    }

    private void tagsCheckTMX(TMX tmx) {
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            // The view is fetched before the filtered units are read statically, which may
            // initialise it; the returned value itself is unused.
            tmx.getView();
            tunits = TMXView.getFilteredUnits();
        }
        if (tunits == null) {
            tunits = tmx.getView().getGluedUnits();
            if (tunits == null) {
                tunits = tmx.getTranslationUnits();
            }
        }

        // TMX documents may yield no units from any source, in which case nothing is checked.
        if (tunits == null) {
            return;
        }

        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();

        Iterator it = tunits.iterator();
        while (it.hasNext()) {

            Object o = it.next();
            if (o != null && o instanceof TMXUnit) {
                TMXUnit tu = (TMXUnit) o;

                // Units lacking either language variant are skipped, since there is nothing to
                // compare.
                TMXUnitVariant tuvs = tu.getTUV(slang);
                TMXUnitVariant tuvt = tu.getTUV(tlang);

                if (tuvt == null || tuvs == null) {
                    continue;
                }



                XMLElement source = tuvs.getSegment();
                XMLElement target = tuvt.getSegment();

                String targett = tuvt.getSegmentText();
                if (targett == null || targett.length() == 0) {
                    continue;
                }

                if (source == null || target == null) {
                    continue;
                }

                List stags = new ArrayList();
                List ttags = new ArrayList();

                List slist = source.getChildren();
                List tlist = target.getChildren();

                collectTags(slist, stags);
                collectTags(tlist, ttags);

                if (stags.size() == ttags.size()) {
                    Iterator itt = ttags.iterator();
                    Iterator iss = stags.iterator();
                    while (iss.hasNext()) {
                        String sname = iss.next().toString();
                        String tname = itt.next().toString();

                        if (!sname.equals(tname)) {
                            Issue issue = new Issue(2);
                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));

                            // TMX units do not carry their own issues, so issues are collected in
                            // the static map keyed by unit. Entries start with room for two, since
                            // one unit can get both a tag issue and a leading-space issue.
                            Object object = issuesTMX.get(tu);
                            List issues;
                            if (object != null) {
                                issues = (List) object;
                                issues.add(issue);
                            } else {
                                issues = new ArrayList(2);
                                issues.add(issue);
                                issuesTMX.put(tu, issues);
                            }

                            if (tunitsSetFilter != null) {
                                tunitsSetFilter.add(tu);
                            } else {
                                tunitsFilter.add(tu);
                            }
                            break;
                        }
                    }

                } else {
                    Issue issue = new Issue(2);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));

                    Object object = issuesTMX.get(tu);
                    List issues;
                    if (object != null) {
                        issues = (List) object;
                        issues.add(issue);
                    } else {
                        issues = new ArrayList(2);
                        issues.add(issue);
                        issuesTMX.put(tu, issues);
                    }

                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(tu);
                    } else {
                        tunitsFilter.add(tu);
                    }
                }
            }
        }
    }

    private void spaceLeadingCheckXliff(XLIFF xliff) {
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

        // Matches only whitespace at the very start of the text, so at most one match exists; the
        // loop keeps it as the leading space.
        Pattern patt1 = Pattern.compile("(\\A\\s+)");

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String source = tu.getSourceText();
                String target = tu.getTargetText();
                if (target != null && target.length() != 0) {
                    String sleadSpace = "";
                    String tleadSpace = "";

                    Matcher sma = patt1.matcher(source);
                    Matcher tma = patt1.matcher(target);

                    while (sma.find()) {
                        String group = sma.group();
                        // The start position is read but unused; only the matched whitespace
                        // string matters.
                        sma.start();
                        sleadSpace = group;
                    }
                    while (tma.find()) {
                        String group = tma.group();
                        tma.start();
                        tleadSpace = group;
                    }

                    Issue issue = null;
                    // Comparison is exact, so a tab against a space or two spaces against one is
                    // reported. For example, source "  Hi" and target " Salut" differ.
                    if (!sleadSpace.equals(tleadSpace)) {
                        issue = new Issue(3);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("INCONSISTENT LEADING SPACE"));
                        tu.addIssue(issue);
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
    }

    /**
     * Unlike the XLIFF variant, this check has no checked-state or lock filtering, since TMX units
     * are examined regardless of state.
     */
    private void spaceLeadingCheckTMX(TMX tmx) {
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            tmx.getView();
            tunits = TMXView.getFilteredUnits();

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



        Pattern patt1 = Pattern.compile("(\\A\\s+)");
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof TMXUnit) {
                TMXUnit tu = (TMXUnit) o;

                TMXUnitVariant tuvt = tu.getTUV(tlang);
                TMXUnitVariant tuvs = tu.getTUV(slang);

                if (tuvt == null || tuvs == null) {
                    continue;
                }


                String target = tuvt.getSegmentText();
                // The source text is not null-checked here; only the target is guarded before
                // matching.
                String source = tuvs.getSegmentText();

                if (target != null && target.length() != 0) {
                    String sleadSpace = "";
                    String tleadSpace = "";


                    Matcher sma = patt1.matcher(source);
                    Matcher tma = patt1.matcher(target);

                    while (sma.find()) {
                        String group = sma.group();
                        sma.start();
                        sleadSpace = group;
                    }
                    while (tma.find()) {
                        String group = tma.group();
                        tma.start();
                        tleadSpace = group;
                    }


                    Issue issue = null;
                    if (!sleadSpace.equals(tleadSpace)) {
                        issue = new Issue(3);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("INCONSISTENT LEADING SPACE"));

                        // Issues go to the shared static map, so results from earlier checks on
                        // the same unit are kept alongside this one.
                        Object object = issuesTMX.get(tu);
                        List issues;
                        if (object != null) {
                            issues = (List) object;
                            issues.add(issue);
                        } else {
                            issues = new ArrayList(2);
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
        }
    }
}
