package translator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import translator.hunspell.HunSpellChecker;
import translator.qa.Fixable;
import translator.qa.Issue;
import translator.translatables.MSExcelDocument;
import translator.ttx.TTXUnit;
import translator.xliff.XLIFFUnit;

/**
 * A glossary: a tab-delimited text file (source, target and further columns, one entry a line)
 * loaded as a resource. Besides the display and editing of DictionaryResource, it keeps a map from
 * the normalised source terms to their entries, which is used to find the terms of the current
 * segment, for the QA term check and for the glossary actions of the Glossary menu.
 *
 * Entries are addressed the way the glossary pane links them: index j is line j of the loaded
 * file (fields) and index -(j+1) is line j of the entries added in this session (newFields).
 */
public class GlossaryResource extends DictionaryResource {

    /**
     * Terms loaded by all open glossaries. The trial version loads at most trialTermsLimit terms;
     * ProjectView resets the count when a project is closed.
     */
    public static int totalEntriesLoaded = 0;
    /** The trial limit message is shown once until ProjectView resets this flag. */
    public static boolean trialMessageDisplayed = false;
    private static final int trialTermsLimit = 500;

    // normalised source term (CaseInsensitiveString) -> List of TermEntry, for fields and newFields
    private Map sourceMap = new HashMap();
    private Map newSourceMap = new HashMap();
    // regular expression terms: List of TermEntry with a pattern
    private List regexTerms = new ArrayList();
    private List newRegexTerms = new ArrayList();
    /**
     * Insertion order, so targets keep file order.
     */
    private Set targetSet = new LinkedHashSet();
    /**
     * At least 1, so every single word is looked up.
     */
    private int maxWords = 1;
    /**
     * Number of newFields lines already in newSourceMap and newRegexTerms.
     */
    private int mappedNewFields = 0;
    private boolean newFieldsChanged = false;
    private int entriesLoaded = 0, newEntriesLoaded = 0;
    private boolean limitReached = false;
    private boolean prefixMatch;
    private boolean blocked = false;
    private int priority;
    private Pattern spacePattern = Pattern.compile("\\s+");

    /**
     * One source term (a single synonym of an entry) and where its entry is.
     */
    private static class TermEntry {

        int index;
        String term;
        boolean nontranslatable;
        Pattern pattern;

        TermEntry(int index, String term, boolean nontranslatable, Pattern pattern) {
            this.index = index;
            this.term = term;
            this.nontranslatable = nontranslatable;
            this.pattern = pattern;
        }
    }

    /**
     * The columns of one entry line: the source, the target and up to eight further columns
     * (hidden columns left out), null after the last one.
     */
    private static class EntryColumns {

        String source = "";
        String target = "";
        String[] fields = new String[8];
    }

    public GlossaryResource(ResourceInfo ri) {
        super(ri);
        priority = ri.getPriority();
        // The maps are built from fields, so the lines are read first.
        fillFields();
        reloadMaps();
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * A blocked glossary takes no new terms (see ResourceView.addTermToGlossaries) but is still
     * searched.
     */
    public void setBlocked(boolean b) {
        blocked = b;
    }

    /**
     * Returns the line of an entry index, or null when there is none.
     */
    private String getEntryLine(int index) {
        String[] entries;
        if (index < 0) {
            entries = newFields;
            // Turns the signed entry index back into a position in newFields: -1 is 0, -3 is 2.
            index = -index - 1;
        } else {
            entries = fields;
        }
        if (entries != null && index < entries.length) {
            return entries[index];
        }
        return null;
    }

    /**
     * Splits a line into its columns. The source and target columns are the ones a "#" header
     * named (see fillFields), otherwise the first and the second column.
     */
    private EntryColumns splitEntry(String line) {
        EntryColumns e = new EntryColumns();
        int sIndex = 0, tIndex = 1;
        if (sourceColumnIndex != -1) {
            sIndex = sourceColumnIndex;
        }
        if (targetColumnIndex != -1) {
            tIndex = targetColumnIndex;
        }
        Matcher m = splitPattern.matcher(line);
        int i = 0, k = 0;
        while (m.find()) {
            String s = m.group();
            // Empty matches are not columns and do not move the column count.
            if (s.length() > 0) {
                s = s.trim();
                if (i == sIndex) {
                    e.source = s;
                } else if (i == tIndex) {
                    e.target = s;
                } else if (s.length() > 0 && k < 8 && !(hideFields && fieldsToHide.contains(i + 1))) {
                    e.fields[k] = s;
                    k++;
                }
                i++;
            }
        }
        return e;
    }

    /**
     * Normalises a term or a piece of a segment the same way as the memories do: spaces
     * normalised, punctuation removed, white space runs collapsed, and with prefix matching each
     * word cut to its prefix. Case is kept; the maps compare it according to the match case
     * setting of the glossary.
     */
    private String makeKey(String s) {
        s = XMLHelper.normalizeSpace(s);
        // Removing punctuation can leave double spaces, so the runs are collapsed after it.
        s = s.replaceAll(AppPreferences.punctuation, "");
        s = s.trim();
        s = s.replaceAll("\\s+", " ");
        if (AppPreferences.noWordSeparatorSourceLanguage) {
            // Without word separators the key is a run of characters, matching the character split
            // of splitWords and the join without spaces.
            s = s.replace(" ", "");
        }
        if (prefixMatch) {
            s = makePrefixes(s);
        }
        return s;
    }

    /**
     * Cuts each word to a prefix of at least memPrefixLength characters, or len * memPrefixAccuracy
     * / 100 characters when that is longer. The part up to an apostrophe is dropped first. Words
     * shorter than the minimum stay whole.
     */
    private String makePrefixes(String key) {
        int min = AppPreferences.memPrefixLength;
        int proc = AppPreferences.memPrefixAccuracy;
        StringBuilder sb = new StringBuilder();
        String[] arr = key.split(" ");
        for (int i = 0; i < arr.length; i++) {
            String string = arr[i];
            // The part up to the apostrophe is dropped: "l'ordinateur" becomes "ordinateur".
            int quote = string.indexOf('\'');
            if (quote != -1) {
                string = string.substring(quote + 1);
            }
            int len = string.length();
            // Words shorter than the minimum stay whole; with proc 0 every longer word is cut to
            // exactly min.
            if (len >= min) {
                int newlen = min;
                if (proc != 0) {
                    // A share of the word length, never below the minimum: with min 4 and 70
                    // percent, "translation" (11) keeps 77 / 100 = 7 letters, "transla"; a
                    // 5-letter word with 50 percent keeps 4.
                    newlen = (len * proc) / 100;
                    if (newlen < min) {
                        newlen = min;
                    }
                }
                string = string.substring(0, newlen);
            }
            sb.append(string);
            if (i < arr.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Splits a cleaned segment into the words that make up look-up keys; languages without word
     * separators are split into characters.
     */
    private String[] splitWords(String clean) {
        if (AppPreferences.noWordSeparatorSourceLanguage) {
            String s = clean.replace(" ", "");
            String[] chars = new String[s.length()];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = s.substring(i, i + 1);
            }
            return chars;
        }
        return spacePattern.split(clean);
    }

    private String join(String[] words, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i <= to; i++) {
            // For languages without word separators the pieces are single characters and are
            // joined without spaces, as in makeKey.
            if (i > from && !AppPreferences.noWordSeparatorSourceLanguage) {
                sb.append(' ');
            }
            sb.append(words[i]);
        }
        return sb.toString();
    }

    /**
     * Rebuilds the term maps from all entries, for example after entries were changed in place.
     * The terms of this glossary are counted again against the trial limit.
     */
    public synchronized void reloadMaps() {
        // Takes back this glossary's earlier count before counting again, so a reload does not
        // count the same terms twice against the trial limit.
        totalEntriesLoaded -= entriesLoaded;
        // ProjectView may have reset the count while this glossary stayed open.
        if (totalEntriesLoaded < 0) {
            totalEntriesLoaded = 0;
        }
        entriesLoaded = 0;
        limitReached = false;
        // Prefix matching is turned off for languages without word separators, whose words are
        // single characters.
        prefixMatch = AppPreferences.glossaryPrefixMatch && !AppPreferences.noWordSeparatorSourceLanguage;
        sourceMap = new HashMap();
        regexTerms = new ArrayList();
        targetSet = new LinkedHashSet();
        maxWords = 1;
        if (fields != null) {
            for (int j = 0; j < fields.length; j++) {
                if (addEntry(fields[j], j, sourceMap, regexTerms)) {
                    entriesLoaded++;
                }
            }
        }
        mapNewFields(true);
    }

    /**
     * Puts the entries added since the last call (updateDictionary, cloneTerm) into the term map,
     * so they are found at once. Tells the user when the trial limit kept a term out.
     */
    public void addToSourceMap() {
        // Read before the mapping, so the message appears only when this call reached the limit.
        boolean before = limitReached;
        synchronized (this) {
            // Entries were edited (newFieldsChanged), cleared (null) or removed (fewer than
            // mapped), so the stored indexes may be wrong and everything is mapped again.
            mapNewFields(newFieldsChanged || newFields == null || newFields.length < mappedNewFields);
        }
        if (limitReached && !before) {
            // Called outside the lock, so the modal dialog does not hold it while open.
            checkTrialVersionLimit(false);
        }
    }

    /**
     * Maps the new entries. A full rebuild is needed when entries were changed or removed, because
     * then the positions of later entries can have moved.
     */
    private void mapNewFields(boolean rebuild) {
        if (rebuild) {
            totalEntriesLoaded -= newEntriesLoaded;
            if (totalEntriesLoaded < 0) {
                totalEntriesLoaded = 0;
            }
            newEntriesLoaded = 0;
            newSourceMap = new HashMap();
            newRegexTerms = new ArrayList();
            mappedNewFields = 0;
            newFieldsChanged = false;
        }
        if (newFields != null) {
            // Starts after the entries already mapped, so only the entries appended since the last
            // call are added.
            for (int j = mappedNewFields; j < newFields.length; j++) {
                // New entries get negative indexes, -(j+1), so one int tells fields and newFields
                // apart; 0 stays free for fields.
                if (addEntry(newFields[j], -(j + 1), newSourceMap, newRegexTerms)) {
                    newEntriesLoaded++;
                }
            }
            mappedNewFields = newFields.length;
        }
    }

    /**
     * Adds the terms of one entry line to the maps and returns true when the entry was counted.
     * Synonyms in the source are split at the alternatives separator. A term starting with '?' is
     * a term pattern for the auto-assembling, one starting with '|' (and every term of a "regular
     * expressions only" glossary) is a regular expression, and one starting with '!' (and every
     * term of a "non-translatable fragments only" glossary) is a placeable, copied as it is.
     */
    private boolean addEntry(String line, int index, Map map, List regexList) {
        if (line == null || line.length() == 0 || line.startsWith("#")) {
            return false;
        }
        EntryColumns e = splitEntry(line);
        String source = e.source;
        String target = e.target;
        if (source.length() == 0) {
            return false;
        }
        // The trial version stops taking terms once the limit is reached, across all glossaries.
        if (AppPreferences.isTrialVersion && totalEntriesLoaded >= trialTermsLimit) {
            limitReached = true;
            return false;
        }
        // Counted once for each entry line, whatever the number of synonyms, and before they are
        // split.
        totalEntriesLoaded++;
        String[] sources = alterntivesPattern.split(source);
        for (int k = 0; k < sources.length; k++) {
            String src = sources[k].trim();
            if (src.length() == 0) {
                continue;
            }
            char c = src.charAt(0);
            // A '?' term goes only to the segment patterns and never into the map; without a
            // target it is dropped.
            if (c == '?') {
                if (target.length() > 0) {
                    AssembleParser.addToSegmentPatterns(src, target, true);
                }
                continue;
            }
            // In a regular-expressions-only glossary every term is an expression; the leading '|'
            // is stripped only when there: "|colou?r" gives "colou?r".
            if (c == '|' || regExOnly) {
                String regex = src;
                if (c == '|') {
                    regex = src.substring(1);
                }
                try {
                    Pattern p;
                    if (caseMatch) {
                        p = Pattern.compile(regex);
                    } else {
                        // UNICODE_CASE makes case folding cover non-ASCII letters too.
                        p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                    }
                    regexList.add(new TermEntry(index, regex, false, p));
                } catch (PatternSyntaxException ex) {
                    // an invalid expression is left out
                }
                continue;
            }
            boolean nontranslatable = nontranslatablesOnly;
            if (c == '!') {
                src = src.substring(1);
                nontranslatable = true;
            }
            // A bare "!" leaves an empty term, which is neither a placeable nor a key.
            if (nontranslatable && src.length() > 0) {
                Placeables.addPlaceable(src);
            }
            String key = makeKey(src);
            // A term of punctuation only gives an empty key and is not mapped.
            if (key.length() == 0) {
                continue;
            }
            CaseInsensitiveString cis = new CaseInsensitiveString(key, caseMatch);
            List list = (List) map.get(cis);
            if (list == null) {
                // Several terms can share a key (duplicates, or case variants when case is
                // ignored), so each key holds a list.
                list = new ArrayList(2);
                map.put(cis, list);
            }
            list.add(new TermEntry(index, src, nontranslatable, null));
            int words;
            // maxWords is the longest key in words, or in characters without word separators:
            // "hard disk drive" gives 3. It bounds the look-up window.
            if (AppPreferences.noWordSeparatorSourceLanguage) {
                words = key.length();
            } else {
                words = spacePattern.split(key).length;
            }
            if (words > maxWords) {
                maxWords = words;
            }
        }
        // Targets of every counted entry are collected, also those of pattern and regular
        // expression entries.
        if (target.length() > 0) {
            String[] targets = alterntivesPattern.split(target);
            for (int k = 0; k < targets.length; k++) {
                String t = targets[k].trim();
                if (t.length() > 0) {
                    targetSet.add(t);
                }
            }
        }
        return true;
    }

    /**
     * Returns null when neither map has the key. When only one has it, its own list is returned,
     * so callers must not change it.
     */
    private List lookUp(String key) {
        CaseInsensitiveString cis = new CaseInsensitiveString(key, caseMatch);
        List list = (List) sourceMap.get(cis);
        List list2 = (List) newSourceMap.get(cis);
        if (list2 == null) {
            return list;
        }
        if (list == null) {
            return list2;
        }
        List all = new ArrayList(list);
        all.addAll(list2);
        return all;
    }

    /**
     * The translations of a term entry: the target synonyms, or the term itself for a placeable.
     */
    private String[] getTargets(TermEntry te, EntryColumns e) {
        String target = e.target;
        // A placeable without a target translates to itself.
        if (te.nontranslatable && target.length() == 0) {
            target = te.term;
        }
        if (target.length() == 0) {
            return new String[0];
        }
        // Synonyms may come out empty after trimming; callers skip them.
        String[] targets = alterntivesPattern.split(target);
        for (int k = 0; k < targets.length; k++) {
            targets[k] = targets[k].trim();
        }
        return targets;
    }

    /**
     * Looks up the terms of the current segment and adds them to the event as glossary fragment
     * matches (resource type 2), which the Match Board shows and the auto-assembling uses. The
     * hit number of a match is its entry index, so the Match Board can open the entry. Every run
     * of words up to the longest term is looked up; with "display longest match only" just the
     * longest term starting at a word is taken and the search goes on after it.
     */
    public void findGlossaryMatches(TranslateEvent event) {
        String text = event.getGlossaryLookupText();
        String clean = event.getGlossaryLookupTextCleaned();
        if (text == null || clean == null) {
            return;
        }
        // The matches are handed to the event after the look-up, outside this glossary's lock,
        // because the event calls back into the glossaries (getMatch) under its own lock.
        List found = findMatches(text, clean);
        for (Iterator it = found.iterator(); it.hasNext();) {
            event.addFragmentMatch((FragmentMatch) it.next());
        }
    }

    private synchronized List findMatches(String text, String clean) {
        List found = new ArrayList();
        // A copy of both lists, loaded and new entries.
        List regex = new ArrayList(regexTerms);
        regex.addAll(newRegexTerms);
        for (Iterator it = regex.iterator(); it.hasNext();) {
            TermEntry te = (TermEntry) it.next();
            Matcher m = te.pattern.matcher(text);
            // Every occurrence is a separate match; empty matches are skipped.
            while (m.find()) {
                String g = m.group();
                if (g.length() > 0) {
                    List list = new ArrayList(1);
                    list.add(te);
                    addMatches(found, g, list, 6);
                }
            }
        }
        // Expressions run on the raw text, terms on the cleaned text; an empty cleaned text ends
        // after the expressions.
        if (clean.length() == 0) {
            return found;
        }
        String[] words = splitWords(clean);
        String[] keys = words;
        // Keys are cut to prefixes for the look-up, while the fragments shown keep the whole
        // words.
        if (prefixMatch) {
            keys = new String[words.length];
            for (int i = 0; i < words.length; i++) {
                keys[i] = makePrefixes(words[i]);
            }
        }
        int i = 0;
        while (i < words.length) {
            // The window never passes the last word: with 10 words, i = 8 and maxWords 3, last is
            // min(10, 11) - 1 = 9.
            int last = Math.min(words.length, i + maxWords) - 1;
            int longest = -1;
            // Tries the longest run first, so the first hit is the longest term starting at word
            // i.
            for (int j = last; j >= i; j--) {
                List list = lookUp(join(keys, i, j));
                if (list != null) {
                    addMatches(found, join(words, i, j), list, 1);
                    if (longest == -1) {
                        longest = j;
                    }
                    if (AppPreferences.displayLongestGlossaryMatchOnly) {
                        break;
                    }
                } else if (j == i && longest == -1 && AppPreferences.wordStemGlossaryLookup) {
                    stemMatch(found, words[i]);
                }
            }
            // With longest match only, the search goes on after the matched term; otherwise every
            // starting word is tried.
            if (longest != -1 && AppPreferences.displayLongestGlossaryMatchOnly) {
                i = longest + 1;
            } else {
                i++;
            }
        }
        return found;
    }

    /**
     * Looks up the dictionary stems of a word that was not found itself (source spellchecker
     * dictionary needed).
     */
    private void stemMatch(List found, String word) {
        if (topui == null) {
            return;
        }
        HunSpellChecker sp = topui.getSpellChecker();
        if (sp != null && sp.hasSourceDictionary()) {
            String w = XMLHelper.normalizeApostrophe(word);
            List stems = sp.getStems(w);
            if (stems != null) {
                for (Iterator it = stems.iterator(); it.hasNext();) {
                    String stem = it.next().toString();
                    if (!stem.equals(w)) {
                        List list = lookUp(makeKey(stem));
                        if (list != null) {
                            addMatches(found, word, list, 5);
                            // Only the first stem with an entry is used.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one fragment match per target synonym of each entry. The match type is 1 (term), 4 when
     * only the prefixes matched, 5 for a stem, 6 for a regular expression and 7 for a placeable.
     * The alternative number keeps the order of the synonyms, the first one being preferred.
     */
    private void addMatches(List found, String fragment, List list, int type) {
        for (Iterator it = list.iterator(); it.hasNext();) {
            TermEntry te = (TermEntry) it.next();
            String line = getEntryLine(te.index);
            // An index whose line no longer exists is skipped.
            if (line == null) {
                continue;
            }
            EntryColumns e = splitEntry(line);
            int matchType = type;
            String source = te.term;
            if (te.nontranslatable) {
                matchType = 7;
            } else if (type == 1 && prefixMatch && !fragment.equalsIgnoreCase(te.term)) {
                matchType = 4;
            } else if (type == 6) {
                source = fragment;
            }
            String[] targets = getTargets(te, e);
            for (int k = 0; k < targets.length; k++) {
                String t = targets[k];
                if (t.length() == 0) {
                    continue;
                }
                FragmentMatch fm = new FragmentMatch(fragment, source, t, getName(), false, matchType, 2, 0, priority, k);
                // Negative for entries added in this session.
                fm.setHitsNumer(te.index);
                fm.setFields(e.fields);
                found.add(fm);
            }
        }
    }

    /**
     * Returns the translations of a source term, an empty list when the glossary does not have it.
     * With normalized true the term is taken as an already normalised look-up key (the segment
     * patterns of the auto-assembling pass their terms so); otherwise it is normalised first.
     */
    public synchronized List getMatch(String source, boolean normalized) {
        List result = new ArrayList();
        String key = source;
        if (!normalized) {
            key = makeKey(source);
        }
        List list = lookUp(key);
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                TermEntry te = (TermEntry) it.next();
                String line = getEntryLine(te.index);
                if (line != null) {
                    String[] targets = getTargets(te, splitEntry(line));
                    for (int k = 0; k < targets.length; k++) {
                        if (targets[k].length() > 0) {
                            result.add(targets[k]);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * True when the glossary has the source term.
     */
    public synchronized boolean hasMatch(String source) {
        return lookUp(makeKey(source)) != null;
    }

    /**
     * All target terms of the glossary, in file order.
     */
    public Set getTargetSet() {
        // Returned as is, not a copy; reloadMaps replaces it, so a reference kept from before goes
        // stale.
        return targetSet;
    }

    /**
     * Term consistency check of a unit: every glossary term found in the source must have one of
     * its translations in the target. Returns the unit with an issue added, or null when the
     * target is consistent.
     */
    public Fixable getGlossaryEntriesQA(XLIFFUnit tu) {
        return termCheck(tu, tu.getSourceText(), tu.getTargetText());
    }

    public Fixable getGlossaryEntriesQA(TTXUnit tu) {
        return termCheck(tu, tu.getSourceText(), tu.getTargetText());
    }

    private String cleanTarget(String t) {
        t = t.toLowerCase();
        t = XMLHelper.normalizeSpace(t);
        t = t.replaceAll(AppPreferences.punctuation, "");
        t = t.trim();
        t = t.replaceAll("\\s+", " ");
        return t;
    }

    /**
     * The target is compared in lower case without punctuation. With the QA term match set to
     * prefix (0), a translation matches when each of its words starts a target word with the
     * given share of its letters; otherwise it must occur as it is. With "flag glossary
     * duplicates" a term with more than one entry is reported as well.
     */
    private synchronized Fixable termCheck(Fixable f, String source, String target) {
        if (source == null) {
            return null;
        }
        if (target != null) {
            // The target and each translation (cleanTarget below) are cleaned the same way, so the
            // comparison ignores case and punctuation.
            target = XMLHelper.parseCustomTags(target);
            target = cleanTarget(target);
        }
        // The source is not passed through makeKey; prefixes are cut per word below.
        String clean = source.replaceAll(AppPreferences.punctuation, "");
        clean = clean.trim();
        clean = XMLHelper.normalizeSpace(clean);
        clean = clean.replaceAll("\\s+", " ");
        if (clean.length() == 0) {
            return null;
        }
        String[] words = splitWords(clean);
        String[] keys = words;
        if (prefixMatch) {
            keys = new String[words.length];
            for (int i = 0; i < words.length; i++) {
                keys[i] = makePrefixes(words[i]);
            }
        }
        Issue issue = null;
        for (int i = 0; i < words.length; i++) {
            int last = Math.min(words.length, i + maxWords) - 1;
            // Every run is checked, not only the longest, so a term inside a longer term is
            // checked too.
            for (int j = i; j <= last; j++) {
                List list = lookUp(join(keys, i, j));
                if (list == null) {
                    continue;
                }
                boolean match = false;
                StringBuilder expected = new StringBuilder();
                String term = null;
                for (Iterator it = list.iterator(); it.hasNext();) {
                    TermEntry te = (TermEntry) it.next();
                    String line = getEntryLine(te.index);
                    if (line == null) {
                        continue;
                    }
                    term = te.term;
                    String[] targets = getTargets(te, splitEntry(line));
                    for (int k = 0; k < targets.length; k++) {
                        String t = targets[k];
                        if (t.length() == 0) {
                            continue;
                        }
                        if (expected.length() > 0) {
                            expected.append("<br>");
                        }
                        expected.append(t);
                        // Once a translation matched, the rest are not compared but still listed
                        // as expected.
                        if (target != null && !match) {
                            String t2 = cleanTarget(t);
                            if (AppPreferences.qaTermMatch == 0) {
                                match = fuzzytermMatch(t2, target, AppPreferences.qaTermAccuracy);
                            } else {
                                match = target.indexOf(t2) != -1;
                            }
                        }
                    }
                }
                // entries without any translation are not checked
                if (term == null || expected.length() == 0) {
                    continue;
                }
                // A missing target makes every term found inconsistent.
                if (target == null || !match) {
                    if (issue == null) {
                        // One issue per unit collects all messages and is added to the unit only
                        // once.
                        issue = new Issue(1);
                        f.addIssue(issue);
                    }
                    issue.addMessage("<u>" + getName() + "</u><br><br>" + term);
                    issue.addMessage("<u>" + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT TERM USE") + "</u><br><br>" + expected);
                }
                // More than one term entry under the same key is reported as a duplicate.
                if (AppPreferences.qaGlossaryDuplicates && list.size() > 1) {
                    if (issue == null) {
                        issue = new Issue(1);
                        f.addIssue(issue);
                    }
                    issue.addMessage("<u>" + getName() + "</u><br><br>" + term);
                    issue.addMessage("<u>" + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DUPLICATE GLOSSARY ENTRIES") + "</u><br><br>" + expected);
                }
            }
        }
        if (issue != null) {
            return f;
        }
        return null;
    }

    /**
     * Each word of the term keeps proc percent of its letters (at least one) and may be followed
     * by any non-space characters; the words must start at word boundaries.
     */
    private boolean fuzzytermMatch(String term, String target, int proc) {
        String[] words = spacePattern.split(term);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String string = words[i];
            // Keeps a share of each word, at least 1 letter and at most all: "glossary" (8) with
            // 75 percent gives "glossa" and the pattern \bglossa[^\s]*.
            int newlen = (string.length() * proc) / 100;
            if (newlen == 0) {
                newlen = 1;
            }
            if (newlen > string.length()) {
                newlen = string.length();
            }
            sb.append("\\b");
            // Quoted, so characters with a meaning in expressions are matched literally.
            sb.append(Pattern.quote(string.substring(0, newlen)));
            sb.append("[^\\s]*");
            if (i < words.length - 1) {
                // Words of the term may be separated by any run of white space in the target.
                sb.append("(\\s+)");
            }
        }
        return Pattern.compile(sb.toString()).matcher(target).find();
    }

    /**
     * Adds a term without the new term dialog, shows it among the current matches and saves the
     * glossary when the autosave count is reached.
     */
    public void addDirectEntry(String key, String entry) {
        String nkey = XMLHelper.parseTags(key);
        String nvalue = XMLHelper.parseTags(entry);
        if (AppPreferences.trimNewterm) {
            nkey = XMLHelper.trimNewTermStart(nkey);
            nkey = XMLHelper.trimNewTermEnd(nkey);
            nvalue = XMLHelper.trimNewTermStart(nvalue);
            nvalue = XMLHelper.trimNewTermEnd(nvalue);
        }
        // Tabs would start new columns.
        nkey = nkey.replace('\t', ' ').trim();
        nvalue = nvalue.replace('\t', ' ').trim();
        // One side may be empty; only an entry with neither is rejected.
        if (nkey.length() == 0 && nvalue.length() == 0) {
            return;
        }
        updateDictionary(nkey, nvalue, null);
        // Mapped before the look-up below, so the new term is among the current matches.
        addToSourceMap();
        if (topui != null) {
            TranslateEvent event = topui.getMemoryView().getTranslateEvent();
            if (event != null) {
                findGlossaryMatches(event);
                event.addNewFragmentsToMatchBoard();
            }
        }
        if (newEntryIndex >= AppPreferences.gautosave) {
            saveResource();
        }
    }

    /**
     * Replaces the entry at index with newEntry, or removes it when newEntry is null, and writes
     * the whole glossary. isNewTerm selects the entries added in this session.
     */
    public void updateTerm(String newEntry, int index, boolean isNewTerm) {
        String[] entries;
        if (isNewTerm) {
            entries = newFields;
        } else {
            entries = fields;
        }
        // Here index is the position in the chosen array, not the signed entry index.
        if (entries == null || index < 0 || index >= entries.length) {
            return;
        }
        String old = entries[index];
        if (old != null) {
            // Placeables of the old entry are added again by reloadMaps if they are still there.
            EntryColumns e = splitEntry(old);
            String[] sources = alterntivesPattern.split(e.source);
            for (int k = 0; k < sources.length; k++) {
                String src = sources[k].trim();
                if (src.length() > 0 && src.charAt(0) == '!') {
                    Placeables.removePlaceable(src.substring(1));
                } else if (nontranslatablesOnly && src.length() > 0) {
                    Placeables.removePlaceable(src);
                }
            }
        }
        // A null line removes the entry from the maps and the saved file.
        entries[index] = newEntry;
        reloadMaps();
        // saveAllContent leaves the removed entry out, so the next entry added moves the later
        // new entries up; the next addToSourceMap then maps them all again.
        if (isNewTerm) {
            // Set after reloadMaps, which clears this flag through mapNewFields(true); setting it
            // earlier would be undone and the next addToSourceMap would not rebuild.
            newFieldsChanged = true;
        }
        saveAllContent();
        if (isNewTerm) {
            showNewEntries();
        } else {
            showFromIndex(index);
        }
    }

    /**
     * Shows the trial limit message when this glossary could not load all its terms. The message
     * appears once until trialMessageDisplayed is reset, or every time with always set.
     */
    public void checkTrialVersionLimit(boolean always) {
        if (AppPreferences.isTrialVersion && limitReached) {
            if (always || !trialMessageDisplayed) {
                trialMessageDisplayed = true;
                JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRIAL VERSION LIMIT OF 500 TERMS IN THE GLOSSARY."));
            }
        }
    }

    /**
     * Reads the glossary file again. New entries not saved yet are written first, so they are
     * kept.
     */
    public void reloadGlossary() {
        saveResourceOneThread();
        reload();
        fields = null;
        clearNewContent();
        fillFields();
        reloadMaps();
        nextResource();
    }

    /**
     * Adds the entries of other glossary files to this one.
     */
    public void joinGlossary() {
        if (isReadOnly()) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        if (AppPreferences.glossaryDir != null && AppPreferences.glossaryDir.length() > 0) {
            chooser.setCurrentDirectory(new File(AppPreferences.glossaryDir));
        }
        chooser.setMultiSelectionEnabled(true);
        chooser.setFileFilter(new FileNameExtensionFilter("*.txt, *.csv", "txt", "csv"));
        chooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN GLOSSARY") + " " + getName());
        if (chooser.showOpenDialog(topui) == JFileChooser.APPROVE_OPTION) {
            File[] files = chooser.getSelectedFiles();
            // Unsaved new entries are written first, so the reload after joining keeps them.
            saveResourceOneThread();
            for (int i = 0; i < files.length; i++) {
                joinResource(files[i].getPath());
                // The folder of the last file chosen is remembered.
                AppPreferences.glossaryDir = files[i].getParent();
            }
            reloadGlossary();
            checkTrialVersionLimit(false);
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
        }
    }

    /**
     * Adds the first two columns of the rows of an Excel workbook as new entries.
     */
    public void importExcel() {
        if (isReadOnly()) {
            return;
        }
        JFileChooser chooser = new JFileChooser();
        if (AppPreferences.glossaryDir != null && AppPreferences.glossaryDir.length() > 0) {
            chooser.setCurrentDirectory(new File(AppPreferences.glossaryDir));
        }
        chooser.setFileFilter(new FileNameExtensionFilter("Ms Excel (*.xlsx)", "xlsx"));
        chooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT MS EXCEL GLOSSARY..."));
        if (chooser.showOpenDialog(topui) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            AppPreferences.glossaryDir = file.getParent();
            MSExcelDocument doc = new MSExcelDocument();
            doc.setConversion();
            doc.loadFile(file, "Ms Excel (*.xlsx)", "UTF-8", null, null);
            doc.toGlossary(this);
            saveResourceOneThread();
            showNewEntries();
            checkTrialVersionLimit(false);
            JOptionPane.showMessageDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACTION COMPLETED"));
        }
    }

    /**
     * All entry lines, loaded and new, in order.
     */
    private List getAllLines() {
        List lines = new ArrayList();
        if (fields != null) {
            for (int j = 0; j < fields.length; j++) {
                // Null and empty lines are left out, so rewriting the content closes the gaps and
                // entry indexes change.
                if (fields[j] != null && fields[j].length() > 0) {
                    lines.add(fields[j]);
                }
            }
        }
        if (newFields != null) {
            for (int j = 0; j < newFields.length; j++) {
                if (newFields[j] != null && newFields[j].length() > 0) {
                    lines.add(newFields[j]);
                }
            }
        }
        return lines;
    }

    /**
     * Makes lines the whole content of the glossary: the file is rewritten (the old one is kept
     * as a time-stamped backup), the maps are rebuilt and the first page is shown.
     */
    private void replaceContent(List lines) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = lines.iterator(); it.hasNext();) {
            sb.append(it.next().toString());
            sb.append(EntrySeparator);
        }
        // The new entries are now among lines and become part of fields; keeping them in newFields
        // would list them twice.
        clearNewContent();
        fields = (String[]) lines.toArray(new String[lines.size()]);
        saveDictionary(sb, false, true);
        // Indexes have changed, so the maps are rebuilt after fields is replaced.
        reloadMaps();
        showFromIndex(0);
    }

    /**
     * Splits off a leading "#" header row, which stays first whatever is done to the entries.
     */
    private List takeHeader(List lines) {
        List header = new ArrayList(1);
        // Only the first line is taken as a header.
        if (!lines.isEmpty() && lines.get(0).toString().startsWith("#")) {
            header.add(lines.remove(0));
        }
        return header;
    }

    /**
     * Sorts the entries alphabetically by source term, ignoring case.
     */
    public void sort() {
        if (isReadOnly()) {
            return;
        }
        List lines = getAllLines();
        List result = takeHeader(lines);
        Collections.sort(lines, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = splitEntry(o1.toString()).source;
                String s2 = splitEntry(o2.toString()).source;
                int i = s1.compareToIgnoreCase(s2);
                if (i == 0) {
                    // Case variants are ordered by code point, uppercase first, so "Apple" comes
                    // before "apple".
                    i = s1.compareTo(s2);
                }
                return i;
            }
        });
        result.addAll(lines);
        replaceContent(result);
    }

    /**
     * Sorts the entries by the length of the source term, shortest first, and alphabetically
     * among terms of the same length.
     */
    public void sortByLengthAlphabet() {
        if (isReadOnly()) {
            return;
        }
        List lines = getAllLines();
        List result = takeHeader(lines);
        Collections.sort(lines, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                String s1 = splitEntry(o1.toString()).source;
                String s2 = splitEntry(o2.toString()).source;
                // Lengths are not negative, so the difference cannot overflow: 3 - 7 gives -4,
                // shorter first.
                int i = s1.length() - s2.length();
                if (i == 0) {
                    i = s1.compareToIgnoreCase(s2);
                }
                return i;
            }
        });
        result.addAll(lines);
        replaceContent(result);
    }

    /**
     * Removes entries whose source and target are both the same as in an earlier entry; the first
     * one stays.
     */
    public void removeDuplicates() {
        if (isReadOnly()) {
            return;
        }
        List lines = getAllLines();
        List result = takeHeader(lines);
        Set seen = new HashSet();
        for (Iterator it = lines.iterator(); it.hasNext();) {
            String line = it.next().toString();
            EntryColumns e = splitEntry(line);
            // Only the trimmed source and target count; entries differing only in other columns
            // are duplicates. The comparison is case-sensitive.
            if (seen.add(e.source + "\t" + e.target)) {
                result.add(line);
            }
        }
        replaceContent(result);
    }

    /**
     * Removes entries whose target is the same as their source.
     */
    public void removeSourceEqualsTarget() {
        if (isReadOnly()) {
            return;
        }
        List lines = getAllLines();
        List result = takeHeader(lines);
        for (Iterator it = lines.iterator(); it.hasNext();) {
            String line = it.next().toString();
            EntryColumns e = splitEntry(line);
            // Entries without a target are kept; the comparison is case-sensitive.
            if (e.target.length() == 0 || !e.source.equals(e.target)) {
                result.add(line);
            }
        }
        replaceContent(result);
    }

    /**
     * Joins entries with the same source into the first of them: their targets become synonyms
     * of its target (separated by the alternatives separator), the other columns of the first
     * entry are kept and the later entries are removed.
     */
    public void mergeTargets() {
        if (isReadOnly()) {
            return;
        }
        int tIndex = 1;
        if (targetColumnIndex != -1) {
            tIndex = targetColumnIndex;
        }
        List lines = getAllLines();
        List result = takeHeader(lines);
        // Exact source text to the position of its first line in result, the header included.
        Map firstLines = new LinkedHashMap();
        for (Iterator it = lines.iterator(); it.hasNext();) {
            String line = it.next().toString();
            EntryColumns e = splitEntry(line);
            if (e.source.length() == 0) {
                result.add(line);
                continue;
            }
            Integer first = (Integer) firstLines.get(e.source);
            if (first == null) {
                // The size before adding is the position the line gets.
                firstLines.put(e.source, Integer.valueOf(result.size()));
                result.add(line);
            } else if (e.target.length() > 0) {
                String firstLine = result.get(first.intValue()).toString();
                EntryColumns fe = splitEntry(firstLine);
                List targets = new ArrayList();
                String[] ft = alterntivesPattern.split(fe.target);
                for (int k = 0; k < ft.length; k++) {
                    if (ft[k].trim().length() > 0) {
                        targets.add(ft[k].trim());
                    }
                }
                String[] nt = alterntivesPattern.split(e.target);
                for (int k = 0; k < nt.length; k++) {
                    String t = nt[k].trim();
                    // Targets already in the list are skipped; the first entry's synonyms stay
                    // first.
                    if (t.length() > 0 && !targets.contains(t)) {
                        targets.add(t);
                    }
                }
                StringBuilder merged = new StringBuilder();
                for (int k = 0; k < targets.size(); k++) {
                    if (k > 0) {
                        merged.append(TargetDelimiter);
                    }
                    merged.append(targets.get(k));
                }
                List columns = new ArrayList();
                // The limit -1 keeps trailing empty columns, so the line keeps its column count.
                String[] cols = firstLine.split(KeyEntrySeparator, -1);
                for (int k = 0; k < cols.length; k++) {
                    columns.add(cols[k]);
                }
                // Empty columns are added when the line ends before the target column.
                while (columns.size() <= tIndex) {
                    columns.add("");
                }
                columns.set(tIndex, merged.toString());
                StringBuilder sb = new StringBuilder();
                for (int k = 0; k < columns.size(); k++) {
                    if (k > 0) {
                        sb.append(KeyEntrySeparator);
                    }
                    sb.append(columns.get(k));
                }
                // The first line is replaced in place, so a third entry with the same source
                // merges into the merged line.
                result.set(first.intValue(), sb.toString());
            }
        }
        replaceContent(result);
    }
}
