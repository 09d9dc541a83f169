/*
 * Checks a translated unit for terminology consistency against a translation memory. translate
 * reads the source and target text from an XLIFF or TTX unit, normalizes both, and splits the
 * source into words or characters. makeSourceElements then builds a table of every contiguous run
 * of those pieces. Each run is looked up in the shared TranslationUnitMap, and each hit whose
 * memory target is not found in the unit's target adds messages to a single Issue attached to the
 * unit. setMatchingType and setTUMap must be called before translate, and because all per-call
 * state lives in fields, calls are serialized.
 */
package translator.qa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.TranslationUnit;
import translator.TranslationUnitMap;
import translator.XMLHelper;
import translator.ttx.TTXUnit;
import translator.xliff.XLIFFUnit;

public final class ExactTermParser {

    /**
     * Phrase table filled by makeSourceElements. Column 0 of row i holds word i alone, and cell j
     * of row i holds words i through j, so cells with 0 < j <= i stay null.
     */
    private String[][] fstr;
    private Pattern matchPattern;
    private Pattern spacePattern = Pattern.compile("\\s+");
    private String wordSeparator;
    /**
     * Current starting word of the scan; findNextEntry moves it past a matched phrase.
     */
    private int index;
    private TranslationUnitMap tumap;
    /**
     * Cleared by stop; translate checks it before each starting word.
     */
    private boolean running;
    private String exactSeg, sLang, tLang;
    private int matchType;
    private String memoryName;
    private Issue issue;
    private Fixable fixable;
    /**
     * Normalized target of the unit being checked, or null when the unit has none.
     */
    private String target;

    /**
     * Type 2 splits the source into single characters, since splitting on an empty literal pattern
     * yields one-character pieces, and joins them with no separator. Any other value splits on
     * whitespace and rejoins with one space. translate scans with findEntry when the type is 0 and
     * with findExactEntry otherwise.
     */
    public void setMatchingType(int mtype) {
        matchType = mtype;
        if (mtype == 2) {
            matchPattern = Pattern.compile("", Pattern.LITERAL);
            wordSeparator = "";
        } else {
            matchPattern = Pattern.compile("\\s+");
            wordSeparator = " ";
        }
    }

    public void setTUMap(TranslationUnitMap map) {
        tumap = map;
    }

    public void setMemoryName(String name) {
        memoryName = name;
    }

    /**
     * Removing punctuation can leave leading, trailing or repeated spaces, so trimming and
     * collapsing come after it.
     */
    private void makeSourceElements(String sent) {

        sent = XMLHelper.normalizeSpace(sent);
        sent = sent.replaceAll(AppPreferences.punctuation, "");
        sent = sent.trim();
        sent = sent.replaceAll("\\s+", " ");

        // Prefix matching shortens each word before the table is built, so every lookup uses the
        // shortened forms.
        if (tumap.isPrefixMatching()) {
            sent = makePrefixes(sent);
        }

        // Keeps the whole normalized segment for exactMemory's whole-segment lookup.
        exactSeg = sent;

        String[] words = matchPattern.split(sent);

        // Character splitting can yield empty strings, which are dropped so every table cell
        // starts with real content.
        if (matchType == 2) {
            List list = new ArrayList();
            for (int i = 0; i < words.length; i++) {
                String string = words[i];
                if (string.length() > 0) {
                    list.add(string);
                }
            }
            words = new String[list.size()];
            int n = 0;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String string = it.next().toString();
                words[n] = string;
                n++;
            }
        }
        // fstr[i][j] holds the words i..j joined by the separator
        int size = words.length;
        fstr = new String[size][size];
        for (int i = 0; i < words.length; i++) {
            String comp = words[i];
            fstr[i][0] = comp;
            for (int j = i + 1; j < words.length; j++) {
                comp = comp + wordSeparator + words[j];
                fstr[i][j] = comp;
            }
        }
    }

    /**
     * Returns the same unit when at least one inconsistency was recorded, and null otherwise,
     * including for units that are neither XLIFFUnit nor TTXUnit. Synchronized because target,
     * fixable, issue, fstr and index are shared fields rewritten on every call.
     */
    public synchronized Fixable translate(Fixable f) {

        String source;

        if (f instanceof XLIFFUnit) {
            XLIFFUnit tu = (XLIFFUnit) f;
            source = tu.getSourceText();
            target = tu.getTargetText();
        } else if (f instanceof TTXUnit) {
            TTXUnit tu = (TTXUnit) f;
            source = tu.getSourceText();
            target = tu.getTargetText();

        } else {
            return null;
        }
        // The target gets the same normalization as memory targets in shortTermMemory, plus tag
        // parsing, so the substring and fuzzy comparisons work on like text.
        if (target != null) {
            target = XMLHelper.parseCustomTags(target);
            target = target.toLowerCase();
            target = XMLHelper.normalizeSpace(target);
            target = target.replaceAll(AppPreferences.punctuation, "");
            target = target.trim();
            target = target.replaceAll("\\s+", " ");
        }

        fixable = f;
        // Reset so each call creates at most one Issue, on its first mismatch.
        issue = null;

        makeSourceElements(source);

        sLang = tumap.getSourceLang();
        tLang = tumap.getTargetLang();

        running = true;
        // After each starting word, index may have been moved to the last word of a matched
        // phrase, so the increment resumes the scan just after it. Example: for words a b c d, a
        // hit on "a b c" sets index to 2, and the next start is d.
        if (matchType == 0) {
            index = 0;
            while (index < fstr.length && running) {
                findEntry(index, 0);
                index++;
            }
        } else {
            index = 0;
            while (index < fstr.length && running) {
                findExactEntry(index, 0);
                index++;
            }
        }

        if (issue != null) {
            return fixable;
        } else {
            return null;
        }
    }

    /**
     * Not synchronized, so another thread can call it while translate holds the lock. The scan
     * then stops before its next starting word, and whatever was recorded so far is still
     * returned.
     */
    public void stop() {
        running = false;
    }

    /**
     * Looks up the single word at sindex, then every longer phrase starting there; all hits are
     * reported, not only the longest.
     */
    private void findEntry(int sindex, int nindex) {
        shortTermMemory(sindex, nindex);
        findNextEntry(sindex);
    }

    /**
     * Each hit moves index to that phrase's last word; since nindex rises, the last hit wins.
     */
    private void findNextEntry(int sindex) {
        for (int nindex = sindex + 1; nindex < fstr.length; nindex++) {
            if (shortTermMemory(sindex, nindex)) {
                index = nindex;
            }
        }
    }

    /**
     * Same scan as findEntry, used for every matching type other than 0.
     */
    private void findExactEntry(int sindex, int nindex) {
        shortTermMemory(sindex, nindex);
        findNextExactEntry(sindex);
    }

    private void findNextExactEntry(int sindex) {
        for (int nindex = sindex + 1; nindex < fstr.length; nindex++) {
            if (shortTermMemory(sindex, nindex)) {
                index = nindex;
            }
        }
    }

    /**
     * Works like shortTermMemory but looks up exactSeg, the whole normalized source, and labels
     * the memory target as inconsistent segment use.
     */
    private boolean exactMemory() {
        if (tumap.getMatch(exactSeg) != null) {
            TranslationUnit tu = tumap.getCurrentTU();
            String source = tu.getSegment(sLang);
            String mtarget = tu.getSegment(tLang);

            String mtarget2 = mtarget.toLowerCase();
            mtarget2 = XMLHelper.normalizeSpace(mtarget2);
            mtarget2 = mtarget2.replaceAll(AppPreferences.punctuation, "");
            mtarget2 = mtarget2.trim();
            mtarget2 = mtarget2.replaceAll("\\s+", " ");

            boolean match = false;
            if (target != null) {
                if (AppPreferences.qaTermMatch == 0) {
                    match = fuzzytermMatch(mtarget2, target, AppPreferences.qaTermAccuracy);
                } else {
                    int pos = target.indexOf(mtarget2);
                    if (pos != -1) {
                        match = true;
                    }
                }
            }
            if (target == null || !match) {
                if (issue == null) {
                    issue = new Issue(1);
                    fixable.addIssue(issue);
                }
                String s;
                if (memoryName != null) {
                    s = memoryName;
                } else {
                    s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT SEGMENT USE");
                }

                issue.addMessage("<u>" + s + "</u><br><br>" + source);
                issue.addMessage("<u>" + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT SEGMENT USE") + "</u><br><br>" + mtarget);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever the phrase is in memory, whether or not its target matched, which is
     * what lets findNextEntry skip past it. A mismatch, or a unit with no target, records the
     * memory source and memory target as two messages. Issue drops repeats, so a term found twice
     * adds them only once.
     */
    private boolean shortTermMemory(int sindex, int nindex) {
        if (tumap.getMatch(fstr[sindex][nindex]) != null) {
            TranslationUnit tu = tumap.getCurrentTU();
            String source = tu.getSegment(sLang);
            String mtarget = tu.getSegment(tLang);

            // Normalized copy for comparison only; the messages show the untouched mtarget.
            String mtarget2 = mtarget.toLowerCase();
            mtarget2 = XMLHelper.normalizeSpace(mtarget2);
            mtarget2 = mtarget2.replaceAll(AppPreferences.punctuation, "");
            mtarget2 = mtarget2.trim();
            mtarget2 = mtarget2.replaceAll("\\s+", " ");

            boolean match = false;
            if (target != null) {
                // qaTermMatch 0 allows inflected forms through fuzzytermMatch; any other value
                // requires the memory target to appear as an exact substring of the target.
                if (AppPreferences.qaTermMatch == 0) {
                    match = fuzzytermMatch(mtarget2, target, AppPreferences.qaTermAccuracy);
                } else {
                    int pos = target.indexOf(mtarget2);
                    if (pos != -1) {
                        match = true;
                    }
                }
            }
            if (target == null || !match) {
                // The Issue is attached to the unit once, then reused for later mismatches in the
                // same call.
                if (issue == null) {
                    issue = new Issue(1);
                    fixable.addIssue(issue);
                }
                String s;
                // The source message is headed by the memory name when one is set, and otherwise
                // by the bundle label.
                if (memoryName != null) {
                    s = memoryName;
                } else {
                    s = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT SEGMENT USE");
                }

                issue.addMessage("<u>" + s + "</u><br><br>" + source);
                issue.addMessage("<u>" + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT TERM USE") + "</u><br><br>" + mtarget);
            }
            return true;
        }
        return false;
    }

    /**
     * Searches target for term while letting each word's ending vary. Example: the term
     * "translation memory" with proc 50 keeps "trans" (11 * 50 / 100 = 5) and "mem" (6 * 50 / 100
     * = 3), so "translated memories" matches.
     */
    private boolean fuzzytermMatch(String term, String target, int proc) {
        boolean match = false;
        String[] words = spacePattern.split(term);

        // each word is shortened to proc percent of its length and may be followed by any non-space characters
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String string = words[i];
            int len = string.length();
            int newlen = (len * proc) / 100;
            // A word too short for proc to keep any character still keeps its first one; for
            // example, a 1-letter word at 50 gives 0, which becomes 1.
            if (newlen == 0) {
                newlen = 1;
            }
            string = string.substring(0, newlen);
            // Quoting keeps regex characters in the term literal.
            string = Pattern.quote(string);
            // The word boundary anchors each cut word at a word start, so "mem" does not match
            // inside "remember".
            sb.append("\\b");
            sb.append(string);
            sb.append("[^\\s]*");
            if (i < words.length - 1) {
                sb.append("(\\s+)");
            }
        }
        Pattern pattern = Pattern.compile(sb.toString());
        Matcher m = pattern.matcher(target);
        if (m.find()) {
            match = true;
        }
        return match;
    }

    /**
     * Replaces each space-separated word of key with a prefix used for lookup. Bounds from tumap
     * take priority: a [start, end] pair keeps that slice, and an end of -1 keeps the first start
     * characters.
     */
    private String makePrefixes(String key) {

        int min = AppPreferences.memPrefixLength;
        int proc = AppPreferences.memPrefixAccuracy;
        StringBuilder sb = new StringBuilder();
        String[] arr = key.split(" ");
        for (int i = 0; i < arr.length; i++) {
            String string = arr[i];
            int[] bounds = tumap.getPrefixLength(string);
            if (bounds != null) {
                int start = bounds[0];
                int end = bounds[1];
                if (end != -1) {
                    string = string.substring(start, end);
                } else {
                    string = string.substring(0, start);
                }
            } else {
                // A word with an apostrophe is cut after it. With min 4 and proc 60,
                // "l'ordinateur" becomes "ordina" (10 * 60 / 100 = 6). If the part after the
                // apostrophe is shorter than min, the whole word is kept.
                int quote = string.indexOf('\'');
                if (quote != -1) {
                    String s = string.substring(quote + 1);
                    int len = s.length();
                    if (len >= min) {
                        // proc 0 cuts each long-enough word to exactly min characters; otherwise
                        // the cut is proc percent of the length, but never below min.
                        if (proc == 0) {
                            string = s.substring(0, min);
                        } else {
                            int newlen = (len * proc) / 100;
                            if (newlen < min) {
                                newlen = min;
                            }
                            string = s.substring(0, newlen);
                        }
                    }
                } else {
                    // Example: with min 4 and proc 60, "localization" (12 characters) becomes
                    // "localiz" (12 * 60 / 100 = 7), while "cat" is shorter than min and stays
                    // whole.
                    int len = string.length();
                    if (len >= min) {
                        if (proc == 0) {
                            string = string.substring(0, min);
                        } else {
                            int newlen = (len * proc) / 100;
                            if (newlen < min) {
                                newlen = min;
                            }
                            string = string.substring(0, newlen);
                        }
                    }
                }
            }
            sb.append(string);
            if (i < arr.length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }
}
