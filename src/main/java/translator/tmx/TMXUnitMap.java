/*
 * Indexes translation-memory units by a cleaned-up form of their source segment, so a segment's
 * target text can be looked up, and gathers word statistics while loading. Units arrive through
 * load, which chains them in load order and strips punctuation and extra spaces from the source
 * text. It can also cut each word down to a prefix, and it stores the unit under a case-aware key;
 * a unit whose key is already present is linked to the unit it displaces, so all of them stay
 * reachable. setLanguagePair, setCaseMatching and setPrefixMatching must be called before loading,
 * because keys and the chosen variants are built with their settings at that time; switchLang
 * rebuilds the index after the pair changes. setFunctionWords turns the sampled counts into lists
 * of frequent words and word pairs, while createTU and setUnitContents build a fresh unit that is
 * not added to the map.
 */
package translator.tmx;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

import translator.AppPreferences;
import translator.AssembleParser;
import translator.CaseInsensitiveString;
import translator.DefaultXMLElement;
import translator.SegmentParser;
import translator.TranslationUnit;
import translator.TranslationUnitMap;
import translator.XMLHelper;

/**
 * Raw map from CaseInsensitiveString keys to the TMXUnit most recently stored under that key.
 */
public class TMXUnitMap extends ConcurrentHashMap implements TranslationUnitMap {
    // Translation Unit map

    protected String sourceLangCode;
    protected String targetLangCode;
    protected String sourceLanguage;
    protected String targetLanguage;

    /**
     * Translations set through setVirtualMatch, keyed by the raw text and the current case
     * setting; setUnitContents drops the entry for its key.
     */
    protected ConcurrentHashMap virtual = new ConcurrentHashMap();
    /**
     * Unit built by createTU and its two variants; setUnitContents writes into these variants, so
     * createTU must run first.
     */
    private TMXUnit newTU;
    /**
     * Unit found by the last getMatch or getMatches call, or null when that lookup missed.
     */
    TranslationUnit currentTU;
    private TMXUnitVariant sourceTUV;
    private TMXUnitVariant targetTUV;
    /**
     * size counts units passed to load, except segment patterns; loadedSize counts units actually
     * stored under a non-empty key and limits the word-frequency sampling.
     */
    int size = 0;
    int loadedSize = 0;


    /**
     * Languages of the first two variants of the first unit that lacks the configured pair,
     * recorded once.
     */
    private Vector slangs = new Vector();
    private Vector tlangs = new Vector();

    /**
     * Counts of single words and adjacent word pairs from the sampled units; they are cleared once
     * setFunctionWords has read them.
     */
    HashMap sourceMap;
    HashMap targetMap;
    List functionSourceWords;
    List functionTargetWords;

    ProgressMonitor pm;
    /**
     * Progress step counter; -1 after cancelProgress stops load from reporting.
     */
    int counter = 0;
    /**
     * Word splitter, sample size and the text that joins a word pair, all chosen in the
     * constructor by whether the source language separates words.
     */
    Pattern p;
    int sample;
    String separator;

    private boolean segmentsMode = true;
    public boolean matchCase;
    public boolean prefMatch;
    /**
     * Percentage of each word kept as its prefix, where 0 means exactly memPrefixLength
     * characters; see makePrefixes.
     */
    private int prefAccuracy;
    /**
     * Maps a pipe-marked word, with its pipes removed, to the start and end of its root.
     */
    protected ConcurrentHashMap prefixes = new ConcurrentHashMap();

    /**
     * Roots cut out of pipe-marked words; setPrefixMatching creates this set, so prefix keys must
     * not be built before it runs.
     */
    protected Set roots;

    private int projectID;
    private SegmentParser segmentParser;

    /**
     * With no word separator, the empty literal pattern splits text between characters and sample
     * is 1; otherwise text splits on whitespace and sample is 5000. The count maps start with
     * capacity sample / 0.75, truncated, e.g. 5000 / 0.75 = 6666.
     */
    TMXUnitMap(int capacity) {
        super(capacity);
        if (AppPreferences.noWordSeparatorSourceLanguage) {
            p = Pattern.compile("", Pattern.LITERAL);
            sample = 1;
            separator = "";
        } else {
            p = Pattern.compile("\\s+");
            sample = 5000;
            separator = " ";
        }

        double d = (double) sample / 0.75;
        int cap = (int) d;
        sourceMap = new HashMap(cap);
        targetMap = new HashMap(cap);
    }

    public void setSegmentParser(SegmentParser sparser)  {
        this.segmentParser =  sparser;
    }

    public void setProjectID(int id) {
        this.projectID = id;
    }

    public void setCaseMatching(boolean mc) {
        matchCase = mc;
    }

    public boolean isCaseMatching() {
        return matchCase;
    }

    public void setSegmentsMode(boolean mode) {
        segmentsMode = mode;
    }

    public boolean isSegmentsMode() {
        return segmentsMode;
    }

    /**
     * -1 leaves prefix matching as it was. Any other value creates a fresh roots set and stores
     * the accuracy, but prefix keys are switched on only for languages that separate words.
     */
    public void setPrefixMatching(int acc) {
        if (acc != -1) {
            roots = new HashSet(100);
            if (!AppPreferences.noWordSeparatorSourceLanguage) {
                prefMatch = true;
            }
            prefAccuracy = acc;
        }
    }

    public boolean isPrefixMatching() {
        return prefMatch;
    }

    public void setProgressMonitor(ProgressMonitor pmm) {
        pm = pmm;
    }

    /**
     * Keeps the full codes for new variants and target lookups, and the lowercased part before the
     * first hyphen for picking variants while loading, e.g. "en-US" gives "en". A null argument
     * leaves that side's short name unchanged.
     */
    public void setLanguagePair(String source, String target) {
        sourceLangCode = source;
        targetLangCode = target;

        if (source != null) {
            int i = source.indexOf('-');
            if (i != -1) {
                sourceLanguage = source.substring(0, i).toLowerCase();
            } else {
                sourceLanguage = source.toLowerCase();
            }
        }
        if (target != null) {
            int i = target.indexOf('-');
            if (i != -1) {
                targetLanguage = target.substring(0, i).toLowerCase();
            } else {
                targetLanguage = target.toLowerCase();
            }
        }
    }

    /**
     * Builds a unit with one empty source variant and one empty target variant, tagged with the
     * full language codes. Its tuid is size + 1, so it follows the units counted by load, and the
     * timestamp uses the compact yyyyMMddTHHmmss form with a literal Z. The unit is kept only in
     * newTU.
     */
    public void createTU(String id) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        String date = sdf.format(cal.getTime()).toString();
        newTU = new TMXUnit(projectID);
        newTU.setName("tu");
        int tuid = size + 1;
        newTU.setAttribute("tuid", Long.toString(tuid));
        newTU.setAttribute("creationdate", date);
        if (id != null) {
            newTU.setAttribute("creationid", id);
        }

        sourceTUV = new TMXUnitVariant();
        sourceTUV.setName("tuv");
        sourceTUV.setAttribute("xml:lang", sourceLangCode);
        DefaultXMLElement seg = new DefaultXMLElement(0, 1);
        seg.setName("seg");
        sourceTUV.setSegment(seg);
        newTU.addTUV(sourceTUV);

        targetTUV = new TMXUnitVariant();
        targetTUV.setName("tuv");
        targetTUV.setAttribute("xml:lang", targetLangCode);
        seg = new DefaultXMLElement(0, 1);
        seg.setName("seg");
        targetTUV.setSegment(seg);
        newTU.addTUV(targetTUV);
    }

    public TranslationUnit getNewTU() {
        return newTU;
    }

    public Vector getSourceLangs() {
        return slangs;
    }

    public Vector getTargetLangs() {
        return tlangs;
    }

    public String getSourceLang() {
        return sourceLangCode;
    }

    public String getTargetLang() {
        return targetLangCode;
    }

    public ProgressMonitor getProgresBar() {
        return pm;
    }

    /**
     * Rebuilds the index from the given units using the current language pair, so setLanguagePair
     * must set the new pair first. Keys are cleaned as in load but without normalizeSpace, segment
     * patterns get no special handling, and size is left as it was.
     */
    public void switchLang(Collection units) {
        clear();
        sourceMap.clear();
        targetMap.clear();
        prefixes.clear();
        if (roots != null) {
            roots.clear();
        }
        initProgress(0, units.size(), "Switching the languages");
        loadedSize = 0;
        counter = 0;
        
        Iterator i = units.iterator();
        while (i.hasNext()) {
            TMXUnit tu = (TMXUnit) i.next();
            TMXUnitVariant tuv = tu.getTUV(sourceLanguage);
            TMXUnitVariant ttuv = tu.getTUV(targetLanguage);
            if (tuv != null && ttuv != null) {
                String key = tuv.getSegmentText();
                if (key.length() > 0) {
                    // Frequency counts are rebuilt from the units while loadedSize is at most
                    // sample.
                    if (loadedSize <= sample) {
                        String value = ttuv.getSegmentText();
                        fillFunctionSourceMap(key);
                        if (value.length() > 0) {
                            fillFunctionTargetMap(value);
                        }
                    }

                    key = key.replaceAll(AppPreferences.punctuation, "");
                    key = key.trim();
                    key = key.replaceAll("\\s+", " ");
                    if (prefMatch) {
                        key = makePrefixes(key);
                    }
                    if (key.length() > 0) {
                        loadedSize++;
                        CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);
                        // A displaced unit with the same key is linked from the new one, so
                        // getMatches and getMapTranslationUnits can still reach it.
                        Object obj = put(cisKey, tu);
                        if (obj != null) {
                            TMXUnit link = (TMXUnit) obj;
                            tu.setLink(link);
                        }
                    }
                }
            }
            // Reports every 1000 units, starting with the first.
            if (counter % 1000 == 0) {
                updateProgress(counter);
            }

            counter++;
        } // end of while
    }

    private TMXUnit loadedTU;

    /**
     * Synchronized so the chain of loaded units, the counters and the shared count maps stay
     * consistent when more than one thread calls it.
     */
    synchronized void load(TMXUnit tu) {
        // Appends the unit to a doubly linked chain in load order; loadedTU is the chain's tail.
        if (loadedTU != null) {
            loadedTU.nextTU = tu;
            tu.previousTU = loadedTU;
        }
        loadedTU = tu;
        TMXUnitVariant tuv = tu.getTUV(sourceLanguage);
        TMXUnitVariant ttuv = tu.getTUV(targetLanguage);
        if (tuv != null && ttuv != null) {
            String key = tuv.getSegmentText();
            if (key.length() > 0) {
                char q = key.charAt(0);
                // keys starting with '?' are segment patterns, not regular entries
                if ( q == '?') {
                    String value = ttuv.getSegmentText();
                    if (value.length() > 0) {
                        boolean isTerms = !isSegmentsMode();
                        AssembleParser.addToSegmentPatterns(key, value, isTerms);
                    }
                    // Pattern units return here, so they are not stored in the map and not counted
                    // in size or progress.
                    return;
                } 
                // Only units loaded while loadedSize is at most sample feed the counts; with
                // sample 5000, this bounds the statistics work on large memories.
                if (loadedSize <= sample) {
                    String value = ttuv.getSegmentText();
                    fillFunctionSourceMap(key);
                    if (value.length() > 0) {
                        fillFunctionTargetMap(value);
                    }
                }
                // This cleanup must match removeTU so the same text finds the same entry; e.g.
                // "Hello,  world!" becomes "Hello world" if the punctuation pattern covers the
                // comma and the exclamation mark.
                key = XMLHelper.normalizeSpace(key);
                key = key.replaceAll(AppPreferences.punctuation, "");
                key = key.trim();
                key = key.replaceAll("\\s+", " ");
                if (prefMatch) {
                    key = makePrefixes(key);
                }
                // Text made only of punctuation ends up empty and is not stored, yet it still
                // counts in size.
                if (key.length() > 0) {
                    loadedSize++;
                    CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);
                    Object obj = put(cisKey, tu);
                    if (obj != null) {
                        TMXUnit link = (TMXUnit) obj;
                        tu.setLink(link);
                    }
                }
            }
        } else {
            // A unit missing either configured language supplies the languages of its first two
            // variants, exposed through getSourceLangs and getTargetLangs; this happens only while
            // slangs is empty.
            if (slangs.isEmpty()) {
                Collection col = tu.getTMXUnitVariants();
                if (col.size() > 1) {
                    Iterator iter = col.iterator();
                    TMXUnitVariant tuv1 = (TMXUnitVariant) iter.next();
                    TMXUnitVariant tuv2 = (TMXUnitVariant) iter.next();
                    String sLang = tuv1.getLanguage();
                    String tLang = tuv2.getLanguage();
                    slangs.add(sLang);
                    tlangs.add(tLang);
                }
            }
        }
        size++;
        // Progress wraps every 10000 units: the bar shows the position within each block, reported
        // every 1000 units and as 9999 at a block's end, while the note shows the running size. pm
        // must be set unless counter is -1.
        if (counter != -1) {
            counter++;
            if (counter == 10000 ) {
                counter = 0;
                pm.setNote(Integer.toString(size));
                updateProgress(9999);
            } else if (counter % 1000 == 0) {
                pm.setNote(Integer.toString(size));
                updateProgress(counter);
            }

        }
    }

    /**
     * Resets counter to min, so reporting resumes after a cancel; the monitor limits are set later
     * on the Swing event thread.
     */
    public void initProgress(int min, int max, String note) {
        counter = min;
        Runnable initProgress = new ProgressInit(min, max, note);
        SwingUtilities.invokeLater(initProgress);
    }

    /**
     * Posts the value to the event thread; the parameter hides the counter field.
     */
    public void updateProgress(final int counter) {
        Runnable updater = new ProgressUpdater(counter);
        SwingUtilities.invokeLater(updater);
    }

    /**
     * Setting counter to -1 stops load's reporting; closing is posted to the event thread.
     */
    public void cancelProgress() {
        counter = -1;
        if (pm != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    pm.close();
                }
            });
        }

    }

    /**
     * Runs on the event thread because the monitor is a Swing component; pm must be non-null when
     * it runs.
     */
    private class ProgressUpdater implements Runnable {

        private int _value;

        ProgressUpdater(int value) {
            _value = value;
        }

        public void run() {
            pm.setProgress(_value);
        }
    }

    /**
     * Sets limits and note on the event thread, after any updates posted earlier.
     */
    private class ProgressInit implements Runnable {

        private int min;
        private int max;
        private String note;

        ProgressInit(int min, int max, String note) {
            this.min = min;
            this.max = max;
            this.note = note;
        }

        public void run() {
            pm.setMinimum(min);
            pm.setMaximum(max);
            pm.setNote(note);
        }
    }


    /**
     * Counts each non-blank word and each word joined to its successor by separator. E.g. with
     * whitespace splitting, "the cat sat" adds 1 to "the", "cat", "sat", "the cat" and "cat sat".
     */
    void fillFunctionSourceMap(String entry) {
        String[] parts = p.split(entry);
        for (int i = 0; i < parts.length; i++) {
            String comp = parts[i];
            if (comp.trim().length() > 0) {
                Object o = sourceMap.get(comp);
                if (o != null) {
                    Integer iobj = (Integer) o;
                    int k = iobj.intValue() + 1;
                    sourceMap.put(comp, new Integer(k));
                } else {
                    sourceMap.put(comp, new Integer(1));
                }
                StringBuilder buf = new StringBuilder(comp);
                int j = i + 1;
                if (j < parts.length) {
                    buf.append(separator);
                    buf.append(parts[j]);
                    String sub = buf.toString();
                    o = sourceMap.get(sub);
                    if (o != null) {
                        Integer iobj = (Integer) o;
                        int k = iobj.intValue() + 1;
                        sourceMap.put(sub, new Integer(k));
                    } else {
                        sourceMap.put(sub, new Integer(1));
                    }
                }
            }
        }
    }

    /**
     * Same counting as fillFunctionSourceMap, applied to target text and stored in targetMap.
     */
    void fillFunctionTargetMap(String entry) {
        String[] parts = p.split(entry);
        for (int i = 0; i < parts.length; i++) {
            String comp = parts[i];
            if (comp.trim().length() > 0) {
                Object o = targetMap.get(comp);
                if (o != null) {
                    Integer iobj = (Integer) o;
                    int k = iobj.intValue() + 1;
                    targetMap.put(comp, new Integer(k));
                } else {
                    targetMap.put(comp, new Integer(1));
                }
                StringBuilder buf = new StringBuilder(comp);
                int j = i + 1;
                if (j < parts.length) {
                    buf.append(separator);
                    buf.append(parts[j]);
                    String sub = buf.toString();
                    o = targetMap.get(sub);
                    if (o != null) {
                        Integer iobj = (Integer) o;
                        int k = iobj.intValue() + 1;
                        targetMap.put(sub, new Integer(k));
                    } else {
                        targetMap.put(sub, new Integer(1));
                    }
                }
            }
        }
    }

    /**
     * The lists stay empty unless more than 10 units were stored, so a tiny memory yields no
     * function words.
     */
    public void setFunctionWords() {
        functionTargetWords = new ArrayList();
        functionSourceWords = new ArrayList();
        if (loadedSize > 10) {
            fillFunctionWordsTable(targetMap, functionTargetWords);
            fillFunctionWordsTable(sourceMap, functionSourceWords);
        }

    }

    /**
     * Keeps a word or pair whose count, as a percentage of the map's entry count (capped at
     * sample), exceeds AppPreferences.functionwords; e.g. 600 over 5000 gives 12, which is kept
     * when the threshold is 10. this.size() is the entry count, not the size field. The counts are
     * cleared afterwards, so a second call without load or switchLang yields empty lists.
     */
    private void fillFunctionWordsTable(HashMap hm, List list) {
        int lsize = this.size();
        if (lsize > sample) {
            lsize = sample;
        }
        Iterator it = hm.keySet().iterator();
        while (it.hasNext()) {
            String ex = it.next().toString();
            Integer i = (Integer) hm.get(ex);
            int j = (100 * i.intValue()) / lsize;
            if (j > AppPreferences.functionwords && ex.length() > 0) {
                list.add(ex);
            }
        }
        hm.clear();
    }

    public List getFunctionWordsSource() {
        return functionSourceWords;
    }

    public List getFunctionWordsTarget() {
        return functionTargetWords;
    }

    /**
     * Looks up an already cleaned key; this does no punctuation stripping or prefixing.
     */
    public TranslationUnit getTU(String skey) {
        TranslationUnit tu = (TranslationUnit) get(new CaseInsensitiveString(skey, matchCase));
        return tu;
    }

    /**
     * Rebuilds the key the way load does, so the same entry is found; the parser cache is cleared
     * with the key before prefixing. The entry for that key is removed, whichever unit it
     * currently holds.
     */
    public synchronized void removeTU(TranslationUnit tu) {
        String key = tu.getSegment(sourceLanguage);
        if (key.length() > 0) {
            key = XMLHelper.normalizeSpace(key);
            key = key.replaceAll(AppPreferences.punctuation, "");
            key = key.trim();
            key = key.replaceAll("\\s+", " ");
            if (segmentParser != null) {
                segmentParser.removeFromCache(key);
            }
            if (prefMatch) {
                key = makePrefixes(key);
            }
            CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);
            remove(cisKey);
        }
    }

    /**
     * Writes the texts into the unit from the last createTU and drops any virtual match stored for
     * the key.
     */
    public synchronized void setUnitContents(String key, String value) {
        sourceTUV.getSegment().setContent(0, key);
        targetTUV.getSegment().setContent(0, value);
        CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);

        virtual.remove(cisKey);
    }

    /**
     * Tries each root that occurs in fullkey and returns the first one with a non-empty stored
     * translation. Because roots is a HashSet, when several roots match, which one wins is not
     * fixed. Returns null when there are no roots or nothing matches.
     */
    public String getMatchforRoot(String fullkey) {
        if (roots != null && !roots.isEmpty()) {
            Iterator it = roots.iterator();
            while (it.hasNext()) {
                String s = it.next().toString();
                if (fullkey.indexOf(s) != -1) {
                    String ss = getMatch(s);
                    if (ss != null) {
                        return ss;
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Stored under the raw key, not the cleaned key that load uses.
     */
    public synchronized void setVirtualMatch(String key, String value) {
        CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);
        virtual.put(cisKey, value);
    }

    public String getVirtualMatch(String key) {
        String s = (String) virtual.get(new CaseInsensitiveString(key, matchCase));
        if (s != null) {
            return s;
        }
        return null;
    }

    /**
     * Exact lookup by cleaned key. It records the unit found, or null, in currentTU and returns
     * null both for a miss and for an empty target segment.
     */
    public String getMatch(String key) {
        TranslationUnit tu = (TranslationUnit) super.get(new CaseInsensitiveString(key, matchCase));
        this.currentTU = tu;
        if (tu != null) {
            String s = tu.getSegment(targetLangCode);
            if (s.length() > 0) {
                return s;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Collects the distinct non-empty target segments of the unit under the key and of every unit
     * linked behind it. The set may be empty, but a missing key gives null.
     */
    public Set getMatches(String key) {
        TranslationUnit tu = (TranslationUnit) get(new CaseInsensitiveString(key, matchCase));
        currentTU = tu;
        if (tu != null) {
            Set segs = new HashSet(2);
            String seg = tu.getSegment(targetLangCode);
            if (seg.length() > 0) {
                segs.add(seg);
            }
            while (tu.hasLink()) {
                tu = tu.getLink();
                seg = tu.getSegment(targetLangCode);
                if (seg.length() > 0) {
                    segs.add(seg);
                }
            }
            return segs;
        } else {
            return null;
        }
    }

    public Map getPrefixList() {
        return prefixes;
    }

    /**
     * Returns the root bounds that makePrefixes recorded for the unpiped word, or null.
     */
    public int[] getPrefixLength(String w) {
        int[] len = (int[]) prefixes.get(w);
        if (len != null) {
            return len;
        }
        return null;
    }

    /**
     * Shortens every space-separated word of key to a prefix, so words sharing a beginning give
     * the same key; the words are joined again with single spaces.
     */
    public String makePrefixes(String key) {
        final int min = AppPreferences.memPrefixLength;
        final int proc = prefAccuracy;
        StringBuilder sb = new StringBuilder();
        String[] arr = key.split(" ");
        for (int i = 0; i < arr.length; i++) {
            String string = arr[i];
            int pipe = string.indexOf('|');
            // A pipe-marked word keeps only its root, which is added to roots and, with pipes
            // removed, to prefixes. E.g. "un|happi|ness" gives root "happi" and the entry
            // "unhappiness" -> [2, 7], the root's bounds in the unpiped word; "walk|ing" gives
            // root "walk" and [4, -1].
            if (pipe != -1) {
                int[] parr = new int[2];
                int pipe2 = string.indexOf('|', pipe + 1);
                if (pipe2 != -1) {
                    parr[0] = pipe;
                    parr[1] = pipe2 - 1;
                    prefixes.put(string.replace("|", ""), parr);
                    string = string.substring(pipe + 1, pipe2);
                } else {
                    parr[0] = pipe;
                    parr[1] = -1;
                    prefixes.put(string.replace("|", ""), parr);
                    string = string.substring(0, pipe);
                }
                roots.add(string);
            } else {
                // Text after the first apostrophe is shortened; e.g. with memPrefixLength 4 and
                // accuracy 0, "l'ordinateur" becomes "ordi". When that text is shorter than the
                // minimum, the whole word is kept, apostrophe included.
                int ai = string.indexOf('\'');
                if (ai != -1) {
                    String s = string.substring(ai + 1);

                    int len = s.length();
                    if (len >= min) {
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
                    // A word at least min long keeps proc percent of its length, but never fewer
                    // than min characters; e.g. with min 4 and proc 70, "translation" (11
                    // characters) keeps 770 / 100 = 7, giving "transla". Shorter words stay whole.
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

    public TranslationUnit getCurrentTU() {
        return currentTU;
    }

    public Set getSourceSegmentsSet() {
        return keySet();
    }

    /**
     * Flattens each stored unit and its chain of linked duplicates into one list; the extra 512
     * capacity leaves room for the linked units.
     */
    public Collection getMapTranslationUnits() {
        Collection c = values();
        List l = new ArrayList(c.size() + 512);
        Iterator iterator = c.iterator();
        while (iterator.hasNext()) {
            TranslationUnit tu = (TranslationUnit) iterator.next();
            l.add(tu);
            while (tu.hasLink()) {
                tu = tu.getLink();
                l.add(tu);
            }
        }
        return l;
    }

    public int getTotalSize() {
        return size;
    }

    public int getLoadedSize() {
        return loadedSize;
    }

    public String getTMSegmentContext() {
        StringBuilder sb = new StringBuilder();
        if (currentTU != null) {
        }
        return sb.toString();
    }

    /**
     * Empties the map and counters, so the next createTU gets tuid 1 and progress restarts at
     * zero.
     */
    public void clearMap() {
        clear();
        size = 0;
        loadedSize = 0;
        counter = 0;
        if (functionSourceWords != null) {
            functionSourceWords.clear();
        }
        if (functionTargetWords != null) {
            functionTargetWords.clear();
        }
    }

}
