package translator;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.hunspell.HunSpellChecker;
import translator.tmx.Memory;
import translator.tmx.TMXResult;
import translator.ttx.TTXUnit;
import translator.xliff.XLIFFUnit;

/**
 * SegmentParser responds to translation requests (text fragments of a
 * pre-defined length). Uses the TranslationUnitMap to find translation
 * suggestions
 */

public final class SegmentParser
{

	/** a two dimensional array storing the source keys */
	private String[][] keysArray;

	/**
	 * a two dimensional array storing the source keys, used with prefix
	 * matching
	 */
	private String[][] fullkeysArray;

	/** stores precompiled patterns sorted by array */
	private Pattern[][] patternsArray;

	/** pattern for splitting in words */
	private Pattern matchPattern;

	/**
	 * pattern for breaking text in words (when looking on subsegment words)
	 */
	private Pattern matchPattern2;

	/** word separator, usually " " but can be any character or empty */
	private String wordSeparator;

	/** current index in keysArray */
	private int index;

	/** TranslationUnitMap object */
	private TranslationUnitMap tumap;

	/** set of the source segments of the TM */
	private Set tuset;

	/** TMXResult object */
	private TMXResult results;

	/** keeps track of subsegment words occurrences */
	private HashMap hm;

	/** cache of translation results, keyed by the cleaned segment */
	private ConcurrentHashMap cache;

	/**
	 * function words in the target language (words that are equivalent in
	 * both languages and can be used as word boundary for subsegments)
	 */
	private List functionTargetWords;

	/**
	 * holds the source language part of the function words
	 */
	private List functionSourceWords;

	/** current best match subsegment */
	private String bestMatch;

	/** current best matching source subsegment */
	private String bestMatchFull;

	/**
	 * used to indicate the validity of the TMXResult. When for example a
	 * pretranslation is stopped to display a given segment, the TMXResult
	 * object is not complete and should be discarded, without being cached
	 */
	private boolean running;

	/**
	 * true if there is a subsegment or virtual match.
	 */
	private boolean found;

	/**
	 * number of key elements that were "walked" from the current start
	 * index
	 */
	private float step;

	/** current segment as a string */
	private String fullSegment;

	/** cleaned segment as a string */
	private String cleanSegment;

	/** current segment as a string, optionally stripped from suffixes */
	private String sourceSegmentKey;

	/** source language iso code */
	private String sLang;

	/** target language iso code */
	private String tLang;

	/**
	 * stores inexact fuzzy match candidates, keyed by source segment.
	 * Object[] has this arrangement:<br> 0 -- the matched length in the
	 * fuzzy match<br> 1 -- the matched length in the current segment<br>
	 * 2 -- the positions matched in the fuzzy match<br> 3 -- the positions
	 * matched in the current segment<br> 4 -- the last matched index in the
	 * fuzzy match<br> 5 -- the last matched index in the current segment
	 */
	private HashMap fuzzies;

	/**
	 * stores best fuzzy match candidates. The key is the target string, for
	 * match aggregation
	 */
	private LinkedHashMap bestFuzzies;

	/** length of the cleansed segment */
	private int lengthSourceSegmentClean;

	/** any match type */
	private int matchType;

	/** the current memory statistics as a MemoryStatistics object */
	private MemoryStatistics stats;

	/**
	 * if true the application does suffix and APOS stripping, then it stores
	 * only suffix-stripped keys. Lookups are done with suffix-stripped
	 * strings. The source text is not stripped of its tails
	 */
	private boolean prefMatch;

	/** if true the application distinguishes between lower and upper case */
	private boolean caseMatch;

	/**
	 * if true, the target text of the current unit is stored in the result
	 * for comparison
	 */
	private boolean compareTargets;

	/** the priority of this memory. */
	private int priority;

	/**
	 * the currently translated XLIFF unit object, used when translating XLF
	 * files in order to get segment context
	 */
	private XLIFFUnit currentXliffUnit;

	/**
	 * the currently translated TTX unit object, used when translating TTX
	 * files in order to get segment context
	 */
	private TTXUnit currentTTXUnit;

	/** an instance of WordCount, used by memory statistics */
	private WordCount wordCount;

	/**
	 * indicates wether analysis mode is on, used for statistics
	 */
	private boolean analysis;

	/**
	 * source language locale, used for word breaking with BreakIterator
	 */
	private Locale srcLocale;

	/**
	 * Stored set of keys currently in use for translation matching from all
	 * the open TM's
	 */
	private Set activeKeys;

	/**
	 * indicates whether BreakIterator tokenizer is used for matching
	 */
	private boolean userBreakIteratorTokenizer;

	/** Memory object from Memories class */
	private Memory memory;

	/** builds the SegmentParser */
	public SegmentParser(Memory memory)
	{
		this.memory = memory;
		functionTargetWords = new ArrayList();
		functionSourceWords = new ArrayList();
	}

	/**
	 * Sets the source language locale, used for segmentation by
	 * BreakIterator.
	 * @param loc Source locale
	 */
	public void setSourceLocale(Locale loc)
	{
		srcLocale = loc;
		if (srcLocale != null)
		{
			// Thai uses BreakIterator word breaking and no separator; setMatchingType resets
			// wordSeparator, so call order matters.
			if (srcLocale.getLanguage().equals("th"))
			{
				wordSeparator = "";
				userBreakIteratorTokenizer = true;
			}
		}
	}

	/**
	 * Sets the analysis mode. Used for doing memory analysis without
	 * actually doing any translation
	 * @param mode the mode to set true if activated
	 */
	public void setAnalyseMode(boolean mode)
	{
		analysis = mode;
		if (mode)
		{
			wordCount = new WordCount();
		} else
		{
			wordCount = null;
		}
	}

	/**
	 * Sets the priority of the memory.
	 * @param p an integer indicating the memory priority
	 */
	public void setPriority(int p)
	{
		priority = p;
	}

	/**
	 * Sets whether the target texts of the current unit are compared.
	 */
	public void setCompareTargets(boolean compare)
	{
		compareTargets = compare;
	}

	/**
	 * Set the segment length mode, and allow prefix matching and case
	 * matching when it is turned off.
	 * @param mtype the match type, an integer
	 * @param prefixes set to true if prefix matching is on
	 * @param caseMatching set to true if case sensitive fuzzy matching is
	 * set
	 */
	public void setMatchingType(int mtype, boolean prefixes, boolean caseMatching)
	{
		matchType = mtype;
		if (mtype == 2)
		{
			// An empty literal pattern splits between every character, so character mode matches
			// by single characters with no separator.
			matchPattern = Pattern.compile("", Pattern.LITERAL);
			matchPattern2 = Pattern.compile("", Pattern.LITERAL);
			wordSeparator = "";
			prefMatch = false;
		} else
		{
			matchPattern = Pattern.compile("\\s+");
			// Target words split on whitespace with any surrounding punctuation, or on one final
			// punctuation mark.
			matchPattern2 = Pattern.compile("(\\p{Punct}*\\s+\\p{Punct}*)|(\\p{Punct}\\z)");
			wordSeparator = " ";
			prefMatch = prefixes;
		}
		caseMatch = caseMatching;
	}

	/**
	 * Sets the Translation Unit Map storing the TM
	 * @param map a TranslationUnitMap object
	 */
	public void setTUMap(TranslationUnitMap map)
	{
		tumap = map;
		tuset = tumap.getSourceSegmentsSet();
		// A new map starts an empty cache, since cached results belong to the previous memory.
		cache = new ConcurrentHashMap();
	}

	/**
	 * Sets the statistics object. Not passing them as a parameter to
	 * translate() method spares some more calls. We have here a way to give
	 * the statistics to the object without passing them everytime
	 * @param mstats MemoryStatistics object to set
	 */
	public void setMemoryStatistics(MemoryStatistics mstats)
	{
		stats = mstats;
	}

	/**
	 * Clears the translation cache. When TMX or external memories are
	 * changed, the cache must be cleared.
	 */
	public void clearCache()
	{
		cache.clear();
	}

	/**
	 * Performs the lookup in cache
	 * @param seg String containing the source fragment
	 */
	public TMXResult getFromCache(String seg)
	{
		TMXResult res = (TMXResult) cache.get(seg);
		return res;
	}

	/**
	 * Removes a fragment from cache. To be called when a TU is edited by
	 * user
	 * @param seg the entry to remove
	 */
	public void removeFromCache(String seg)
	{
		// Removal is skipped before setTUMap has created the cache.
		if (cache != null && !cache.isEmpty())
		{
			cache.remove(seg);
		}
	}

	public ConcurrentHashMap getCacheMap()
	{
		return cache;
	}

	/** looks up the fuzzy match candidates and updates the statistics */
	private void findBestFuzzies()
	{
		if (activeKeys == null)
		{
			activeKeys = new HashSet(16384);
		} else
		{
			activeKeys.clear();
		}
		fstats = 0;
		flength = 0;
		// Every start position is scored with nindex 0 only, so single keys drive fuzzy scoring.
		for (int i = 0; i < keysArray.length; i++)
		{
			if (prefMatch)
			{
				lookUpFuzziesPrefixes(i, 0);
			} else
			{
				lookUpFuzzies(i, 0);
			}
		}
		if (analysis)
		{
			// fstats is the best fuzzy percentage, and the bands are under 50, 50-74, 75-84, 85-94
			// and 95-100; a value over 100 counts nowhere.
			if (fstats < 50)
			{
				stats.noMatch++;
				stats.noMatchL += segLength;
				wordCount.doWordCount(fullSegment);
				stats.noMatchW += wordCount.getWordCount();
			} else if (fstats > 49 && fstats < 75)
			{
				stats.fuzzy4++;
				stats.fuzzy4L += segLength;
				wordCount.doWordCount(fullSegment);
				stats.fuzzy4W += wordCount.getWordCount();
			} else if (fstats > 74 && fstats < 85)
			{
				stats.fuzzy3++;
				stats.fuzzy3L += segLength;
				wordCount.doWordCount(fullSegment);
				stats.fuzzy3W += wordCount.getWordCount();
			} else if (fstats > 84 && fstats < 95)
			{
				stats.fuzzy2++;
				stats.fuzzy2L += segLength;
				wordCount.doWordCount(fullSegment);
				stats.fuzzy2W += wordCount.getWordCount();
			} else if (fstats > 94 && fstats <= 100)
			{
				stats.fuzzy1++;
				stats.fuzzy1L += segLength;
				wordCount.doWordCount(fullSegment);
				stats.fuzzy1W += wordCount.getWordCount();
			}
		}
	}

	/** Global fuzzy match level variable, linked to statistics */
	int fstats;

	/** Global length of tested cleanSegment, linked to statistics */
	int flength;

	/** Global variable for the length of the current segment */
	int segLength = 0;

	int occur, pointer;

	/** best subsegment found with surrounding context */
	boolean withContext;

	/** pointers inside fullkeys array */
	int previousPointer;

	/**
	 * Splits the current segment into words and builds the key and pattern
	 * arrays used for matching
	 */
	private void makeSourceElements()
	{
		// Both branches apply the same whitespace split, or Thai word breaking, so fullkeysArray
		// and keysArray share one word index per position when prefix mode is on.
		int l;
		String[] str;
		if (prefMatch)
		{
			/** do this only if prefix matching */
			if (userBreakIteratorTokenizer)
			{
				str = breakSegmentIntoWords(cleanSegment);
			} else
			{
				str = matchPattern.split(cleanSegment);
			}
			// Pattern.compile("", LITERAL).split breaks a string into single characters but can
			// produce empty strings, so they are filtered out to keep one key per character.
			if (matchType == 2 && !userBreakIteratorTokenizer)
			{
				List list = new ArrayList();
				for (int i = 0; i < str.length; i++)
				{
					String string = str[i];
					if (string.length() > 0)
					{
						list.add(string);
					}
				}
				str = new String[list.size()];
				Iterator it = list.iterator();
				int n = 0;
				while (it.hasNext())
				{
					String string = it.next().toString();
					str[n] = string;
					n++;
				}
			}
			l = str.length;
			// Only cells with j >= i are filled, each holding words i to j joined by
			// wordSeparator; other cells stay null. Example: "a b c" gives [0][2] = "a b c" and
			// [1][1] = null.
			fullkeysArray = new String[l][l];
			for (int i = 0; i < str.length; i++)
			{
				String comp = str[i];
				// Column 0 holds the single word i, not the span i..i; callers using nindex 0
				// depend on this.
				fullkeysArray[i][0] = comp;
				for (int j = (i + 1); j < str.length; j++)
				{
					comp += wordSeparator + str[j];
					fullkeysArray[i][j] = comp;
				}
			}
			sourceSegmentKey = makePrefixes(cleanSegment);
		} else
		{
			sourceSegmentKey = cleanSegment;
		}
		if (userBreakIteratorTokenizer)
		{
			str = breakSegmentIntoWords(sourceSegmentKey);
		} else
		{
			str = matchPattern.split(sourceSegmentKey);
		}
		if (matchType == 2 && !userBreakIteratorTokenizer)
		{
			List list = new ArrayList();
			for (int i = 0; i < str.length; i++)
			{
				String string = str[i];
				if (string.length() > 0)
				{
					list.add(string);
				}
			}
			str = new String[list.size()];
			Iterator it = list.iterator();
			int n = 0;
			while (it.hasNext())
			{
				String string = it.next().toString();
				str[n] = string;
				n++;
			}
		}
		l = str.length;
		keysArray = new String[l][l];
		patternsArray = new Pattern[l][l];
		// This is the prefixed key length, which is the divisor for match percentages.
		lengthSourceSegmentClean = sourceSegmentKey.length();
		for (int i = 0; i < str.length; i++)
		{
			String comp = str[i];
			keysArray[i][0] = comp;
			// Single words are quoted through XMLHelper.quote in word mode, while longer spans and
			// character mode use literal patterns.
			if (matchType == 2 || str.length == 1 || userBreakIteratorTokenizer)
			{
				if (!caseMatch)
				{
					patternsArray[i][0] = Pattern.compile(comp, Pattern.LITERAL + Pattern.CASE_INSENSITIVE);
				} else
				{
					patternsArray[i][0] = Pattern.compile(comp, Pattern.LITERAL);
				}
			} else if (!caseMatch)
			{
				patternsArray[i][0] = Pattern.compile(XMLHelper.quote(comp), Pattern.CASE_INSENSITIVE);
			} else
			{
				patternsArray[i][0] = Pattern.compile(XMLHelper.quote(comp));
			}
			for (int j = (i + 1); j < str.length; j++)
			{
				comp += wordSeparator + str[j];
				keysArray[i][j] = comp;
				if (!caseMatch)
				{
					patternsArray[i][j] = Pattern.compile(comp, Pattern.LITERAL + Pattern.CASE_INSENSITIVE);
				} else
				{
					patternsArray[i][j] = Pattern.compile(comp, Pattern.LITERAL);
				}
			}
		}
	}

	/**
	 * Breaks a source segment into words using BreakIterator. Used in
	 * particular for Thai since the matching roughly works at word level and
	 * Thai has no spaces between words. Substrings built like this from a
	 * given sentence are 100% contiguous (don't contain gaps of unmatched
	 * characters)
	 * @param segment String text to break.
	 */
	private String[] breakSegmentIntoWords(String segment)
	{
		ArrayList matchList = new ArrayList();
		// Thai has no spaces, so word boundaries come from the locale's BreakIterator; empty
		// pieces between boundaries are skipped.
		BreakIterator boundary = BreakIterator.getWordInstance(srcLocale);
		boundary.setText(segment);
		int start = boundary.first();
		int end;
		String word;
		int resultSize;
		for (end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary.next())
		{
			word = segment.substring(start, end);
			if (word.length() > 0)
			{
				matchList.add(word);
			}
		}
		resultSize = matchList.size();
		String[] arr = new String[resultSize];
		matchList.toArray(arr);
		return arr;
	}

	/**
	 * Analyse the sent string, but don't do any translation
	 * @param sent the sent string to translate
	 * @param unit the currently translated XLIFF or TTX unit
	 */
	public synchronized void analyse(String sent, XMLElement unit)
	{
		if (unit != null)
		{
			if (unit instanceof XLIFFUnit)
			{
				currentXliffUnit = (XLIFFUnit) unit;
			} else if (unit instanceof TTXUnit)
			{
				currentTTXUnit = (TTXUnit) unit;
			}
		}
		fullSegment = sent;
		segLength = fullSegment.length();
		stats.totalLength += segLength;
		// Cleaning must match cleanSegment() exactly, since the cleaned text is both the cache key
		// and the lookup key.
		sent = sent.replaceAll(AppPreferences.punctuation, "");
		sent = sent.trim();
		sent = XMLHelper.normalizeSpace(sent);
		sent = sent.replaceAll("\\s+", " ");
		cleanSegment = sent;
		makeSourceElements();
		sLang = tumap.getSourceLang();
		tLang = tumap.getTargetLang();
		results = new TMXResult(sLang, tLang, priority, memory.getName());
		// the fuzzies, for statistics
		fuzzies = new HashMap();
		// best fuzzies to process
		bestFuzzies = new LinkedHashMap();
		stats.total++;
		// wordCount exists only while analysis mode is on, so setAnalyseMode(true) must be called
		// before analyse.
		wordCount.reset();
		if (!hasExactMatch())
		{
			findBestFuzzies();
		}
	}

	/**
	 * Exact matching, TranslationUnitMap is called directly
	 * @param source the string to find in TranslationUnitMap
	 * @return a TranslationUnit object
	 */
	public synchronized TranslationUnit getExactMatchTU(String source)
	{
		source = source.replaceAll(AppPreferences.punctuation, "");
		source = source.trim();
		source = XMLHelper.normalizeSpace(source);
		source = source.replaceAll("\\s+", " ");
		if (tumap.getMatch(source) != null)
		{
			TranslationUnit tu = tumap.getCurrentTU();
			return tu;
		}
		return null;
	}

	/**
	 * Translation matching entry point in exact matching mode. Creates the
	 * TMXResult object and looks first in the TranslationUnitMap for an
	 * exact match.
	 * @param fullSentence the string as it appears in the source, with tags
	 * if any
	 * @param cleanSentence the string with tags removed (in case of XLIFF
	 * files)
	 * @param unit currently translated XLIFF translation unit, or TTX unit
	 * reference
	 */
	public synchronized TMXResult translateExact(String fullSentence, String cleanSentence, XMLElement unit)
	{
		if (unit != null)
		{
			if (unit instanceof XLIFFUnit)
			{
				currentXliffUnit = (XLIFFUnit) unit;
			} else if (unit instanceof TTXUnit)
			{
				currentTTXUnit = (TTXUnit) unit;
			}
		}
		fullSegment = fullSentence;
		segLength = fullSegment.length();
		stats.totalLength += segLength;
		cleanSegment = cleanSentence;
		makeSourceElements();
		sLang = tumap.getSourceLang();
		tLang = tumap.getTargetLang();
		results = new TMXResult(sLang, tLang, priority, memory.getName());
		results.setCurrentSourceSegment(fullSegment);
		if (compareTargets)
		{
			String t;
			if (currentXliffUnit != null)
			{
				t = currentXliffUnit.getTargetText();
				if (t.trim().length() > 0)
				{
					results.setCurrentTargetSegment(t);
				}
			} else if (currentTTXUnit != null)
			{
				t = currentTTXUnit.getTargetText();
				if (t.trim().length() > 0)
				{
					results.setCurrentTargetSegment(t);
				}
			}
		}
		running = true;
		stats.total++;
		exactMemory();
		return results;
	}

	/**
	 * Translation matching entry point in fuzzy matching mode. Creates the
	 * TMXResult object and looks first in the TranslationUnitMap for an
	 * exact match. If all efforts are unsuccessfull, the word fuzzy memory
	 * is then called
	 * @param sentence the string as it appears in the source, with tags
	 * if any
	 * @param cleanSentence the string with tags removed (in case of XLIFF
	 * files)
	 * @param unit currently translated XLIFF signle unit, or TTX translation
	 * unit
	 * @param pretranslation indicates wether we are pretranslating so we
	 * cache the TMXResult
	 */
	public synchronized TMXResult translate(String sentence, String cleanSentence, XMLElement unit, boolean pretranslation)
	{
		// A cached result is reused unless the unit's current target text differs from the one
		// stored in it; the old result is then recomputed.
		results = getFromCache(cleanSentence);
		String t = null;
		if (unit != null)
		{
			if (unit instanceof XLIFFUnit)
			{
				currentXliffUnit = (XLIFFUnit) unit;
				if (compareTargets)
				{
					t = currentXliffUnit.getTargetText();
				}
			} else if (unit instanceof TTXUnit)
			{
				currentTTXUnit = (TTXUnit) unit;
				if (compareTargets)
				{
					t = currentTTXUnit.getTargetText();
				}
			}
		}
		if (results != null)
		{
			if (t == null)
			{
				return results;
			} else
			{
				String tt = results.getCurrentTargetSegment();
				if (tt == null)
				{
					return results;
				} else
				{
					if (t.equals(tt))
					{
						return results;
					}
				}
			}
		}
		fullSegment = sentence;
		segLength = fullSegment.length();
		stats.totalLength += segLength;
		cleanSegment = cleanSentence;
		makeSourceElements();
		// in case of fuzzy match we have to reinit
		// because fuzzyMemory appends data
		fuzzies = new HashMap();
		// best fuzzies to process
		bestFuzzies = new LinkedHashMap();
		sLang = tumap.getSourceLang();
		tLang = tumap.getTargetLang();
		results = new TMXResult(sLang, tLang, priority, memory.getName());
		results.setCurrentSourceSegment(fullSegment);
		if (t != null && t.trim().length() > 0)
		{
			results.setCurrentTargetSegment(t);
		}
		running = true;
		stats.total++;
		if (exactMemory())
		{
			// With greedy matching off, an exact match of a multi-word segment still gets
			// subsegment suggestions.
			if (!memory.isGreedyMatching() && keysArray.length > 1)
			{
				fuzzyMemory();
			}
			// try to cache
			cache.put(cleanSegment, results);
		} else
		{
			// word fuzzy memory
			fuzzyMemory();
			// A stopped run (running false) is not cached, since its result is partial.
			if (pretranslation && running)
			{
				// only when pretranslation is requested
				cache.put(cleanSegment, results);
			}
		}
		return results;
	}

	/** used for pretranslaion, stops the translator */
	public void stop()
	{
		running = false;
	}

	/**
	 * cleans up a string, according to the matching rules
	 * @param segment the String to clean
	 */
	public String cleanSegment(String segment)
	{
		String cs = segment.replaceAll(AppPreferences.punctuation, "");
		cs = cs.trim();
		cs = XMLHelper.normalizeSpace(cs);
		cs = cs.replaceAll("\\s+", " ");
		return cs;
	}

	/**
	 * Find entries starting at the given key: first the single key, then
	 * the longer fragments starting at the same position.
	 * @param sindex start index in the key array
	 */
	private void findEntry(int sindex, int nindex)
	{
		step = 1;
		if (!shortTermMemory(sindex, nindex) && !virtualMemory(sindex, nindex) && !longTermMemory(sindex, nindex))
		{
			if (nindex == 0 && AppPreferences.wordStemMemoryLookup)
			{
				found = stemMatch(sindex, nindex);
			} else
			{
				found = false;
			}
		} else
		{
			found = true;
		}
		findNextEntry(sindex);
	}

	private void findNextEntry(int sindex)
	{
		int off = 0;
		// At 100% context with sindex 0, the last index is excluded from the scan, so the whole
		// segment is not matched again as a subsegment.
		if (results.getContextPercent() > 99)
		{
			if (sindex == 0)
			{
				off = 1;
			}
		}
		for (int nindex = (sindex + 1); nindex < (keysArray.length - off); nindex++)
		{
			// Step counts the keys spanned so far; lookUpSet uses it to find the word after the
			// fragment for context checks.
			step++;
			if (shortTermMemory(sindex, nindex) || virtualMemory(sindex, nindex) || longTermMemory(sindex, nindex))
			{
				// The outer loop resumes after the longest found span, because index++ follows
				// from the last hit.
				index = nindex;
				found = true;
			}
		}
	}

	/**
	 * Find HashMap entry in keysArray. This is the main matching function
	 * for exact matching mode
	 * @param sindex index in keySets String[][] array
	 */
	private void findExactEntry(int sindex, int nindex)
	{
		step = 1;
		if (shortTermMemory(sindex, nindex))
		{
			found = true;
		} else
		{
			found = false;
		}
		findNextExactEntry(sindex);
	}

	private void findNextExactEntry(int sindex)
	{
		int off = 0;
		if (results.getContextPercent() > 99)
		{
			if (sindex == 0)
			{
				off = 1;
			}
		}
		for (int nindex = (sindex + 1); nindex < (keysArray.length - off); nindex++)
		{
			step++;
			if (shortTermMemory(sindex, nindex))
			{
				index = nindex;
				found = true;
			}
		}
	}

	/**
	 * Look for match in imported (virtual) memories
	 * @param sindex index in keySets String[][] array
	 */
	private boolean virtualMemory(int sindex, int nindex)
	{
		String fragment = keysArray[sindex][nindex];
		String e;
		if ((e = tumap.getVirtualMatch(fragment)) != null)
		{
			if (e.length() > 0)
			{
				// A trailing sentence mark (including the ideographic full stop) is trimmed, since
				// a fragment is usually mid-sentence.
				int len = e.length() - 1;
				char c = e.charAt(len);
				// A non-empty check guards charAt on a zero-length virtual entry.
				if (c == '.' || c == '!' || c == '?' || c == '\u3002')
				{
					e = e.substring(0, len);
				}
			}
			String frag;
			if (prefMatch)
			{
				frag = fullkeysArray[sindex][nindex];
			} else
			{
				frag = fragment;
			}
			results.setVirtualMatch(frag, e);
			return true;
		}
		return false;
	}

	/**
	 * Look for word stem match in TranslationUnitMap. This is used to help
	 * inflectional matching
	 * @param sindex index in keySets String[][] array
	 */
	private boolean stemMatch(int sindex, int nindex)
	{
		String s;
		if (prefMatch)
		{
			s = fullkeysArray[sindex][nindex];
		} else
		{
			s = keysArray[sindex][nindex];
		}
		String s2 = XMLHelper.normalizeApostrophe(s);
		HunSpellChecker sp = MainClass.getMainView().getSpellChecker();
		if (sp != null && sp.hasSourceDictionary())
		{
			List<String> stems = sp.getStems(s2);
			if (stems != null)
			{
				String e;
				for (String next : stems) {
					if (!next.equals(s2) && ((e = tumap.getMatch(next))!= null)){
						if (e.length() > 0)
						{
							results.setVirtualMatch(s, e);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Exact matching for analysis mode, counts exact and context matches in
	 * the statistics
	 */
	private boolean hasExactMatch()
	{
		if (tumap.getMatch(sourceSegmentKey) != null)
		{
			boolean hasContext = false;
			TranslationUnit tu = tumap.getCurrentTU();
			String[] cx = null;
			if (currentXliffUnit != null)
			{
				cx = new String[2];
				XLIFFUnit xu = currentXliffUnit.getPreviousTranslationUnit();
				if (xu != null)
				{
					cx[0] = xu.getSourceText();
				}
				xu = currentXliffUnit.getNextTranslationUnit();
				if (xu != null)
				{
					cx[1] = xu.getSourceText();
				}
			} else if (currentTTXUnit != null)
			{
				cx = new String[2];
				TTXUnit xu = currentTTXUnit.getPreviousTranslationUnit();
				if (xu != null)
				{
					cx[0] = xu.getSourceText();
				}
				xu = currentTTXUnit.getNextTranslationUnit();
				if (xu != null)
				{
					cx[1] = xu.getSourceText();
				}
			}
			if (cx != null)
			{
				int contextPercent = 0;
				int contextMatch = 0;
				String c1;
				// The loop walks every TU linked by getLink that shares this source, testing each
				// for neighbouring-segment context.
				do
				{
					contextMatch = 0;
					c1 = cx[0];
					if (c1 != null && c1.length() > 0)
					{
						TranslationUnit unit = tu.getPreviousTranslationUnit();
						if (unit != null)
						{
							String s1 = unit.getSegment(sLang);
							if (c1.equals(s1))
							{
								contextMatch++;
								// One matching neighbour gives 50; both give 100. A side with no
								// neighbour counts as matched when the other matches.
								if (contextPercent == 0)
								{
									contextPercent = 50;
								}
								if (cx[1] == null)
								{
									contextMatch++;
									contextPercent = 100;
									hasContext = true;
								}
							}
						}
					}
					c1 = cx[1];
					if (c1 != null && c1.length() > 0)
					{
						TranslationUnit unit = tu.getNextTranslationUnit();
						if (unit != null)
						{
							String s1 = unit.getSegment(sLang);
							if (c1.equals(s1))
							{
								contextMatch++;
								if (cx[0] == null)
								{
									contextMatch++;
									contextPercent = 100;
									hasContext = true;
								} else
								{
									if (contextPercent == 0)
									{
										contextPercent = 50;
									} else if (contextPercent == 50 && contextMatch == 2)
									{
										contextPercent = 100;
										hasContext = true;
									}
								}
							}
						}
					}
					// hasContext stays true once set, so any linked TU with full context counts
					// the segment as a context match.
					tu = tu.getLink();
				} while (tu != null);
			}
			if (!hasContext)
			{
				stats.exact++;
				stats.exactL += segLength;
				wordCount.doWordCount(fullSegment);
				stats.exactW += wordCount.getWordCount();
			} else
			{
				stats.context++;
				stats.contextL += segLength;
				wordCount.doWordCount(fullSegment);
				stats.contextW += wordCount.getWordCount();
			}
			return true;
		}
		return false;
	}

	/**
	 * Exact matching performed from the start, any match regardless of its
	 * length. Used by all exact matching methods and also in fuzzy mode
	 */
	private boolean exactMemory()
	{

		if (tumap.getMatch(sourceSegmentKey) != null)
		{
			boolean hasContext = false;
			TranslationUnit tu = tumap.getCurrentTU();
			String[] cx = new String[2];
			if (currentXliffUnit != null)
			{
				XLIFFUnit xu = currentXliffUnit.getPreviousTranslationUnit();
				if (xu != null)
				{
					cx[0] = xu.getSourceText();
				}
				xu = currentXliffUnit.getNextTranslationUnit();
				if (xu != null)
				{
					cx[1] = xu.getSourceText();
				}
				hasContext = results.setExactMatch(tu, true, cx, caseMatch, null, prefMatch);
			} else if (currentTTXUnit != null)
			{
				TTXUnit xu = currentTTXUnit.getPreviousTranslationUnit();
				if (xu != null)
				{
					cx[0] = xu.getSourceText();
				}
				xu = currentTTXUnit.getNextTranslationUnit();
				if (xu != null)
				{
					cx[1] = xu.getSourceText();
				}
				hasContext = results.setExactMatch(tu, true, cx, caseMatch, null, prefMatch);
			} else
			{
				// Without a unit the context array stays all null and the return value is ignored,
				// so the match counts as exact.
				results.setExactMatch(tu, true, cx, caseMatch, null, prefMatch);
			}
			if (!hasContext)
			{
				stats.exact++;
				stats.exactL += segLength;
			} else
			{
				stats.context++;
				stats.contextL += segLength;
			}
			return true;
		}
		return false;
	}

	/**
	 * Word-Fuzzy search for matches.
	 */
	private void fuzzyMemory()
	{
		findBestFuzzies();
		results.setBestFuzzies(bestFuzzies);
		if (matchType == 0)
		{
			// matchType 0 tries virtual, long-term and stem matches; other types only try exact
			// fragment matches. Stop() ends either loop between keys.
			index = 0;
			while (index < keysArray.length)
			{
				if (running)
				{
					findEntry(index, 0);
					index++;
				} else
				{
					return;
				}
			}
		} else
		{
			index = 0;
			while (index < keysArray.length)
			{
				if (running)
				{
					findExactEntry(index, 0);
					index++;
				} else
				{
					return;
				}
			}
		}
	}

	/**
	 * Find match in short term memory, falling back to a root match for a
	 * single key when prefix matching.
	 * @param sindex source index
	 */
	private boolean shortTermMemory(int sindex, int nindex)
	{
		String fragment = keysArray[sindex][nindex];
		if (tumap.getMatch(fragment) != null)
		{
			String frag;
			if (prefMatch)
			{
				frag = fullkeysArray[sindex][nindex];
			} else
			{
				frag = fragment;
			}
			results.setExactMatch(tumap.getCurrentTU(), false, null, caseMatch, frag, prefMatch);
			return true;
		} else
		{
			// hack to match sublevels with the root (first segment)
			if (prefMatch && nindex == 0)
			{
				String frag = fullkeysArray[sindex][nindex];
				if ((tumap.getMatchforRoot(frag)) != null)
				{
					results.setExactMatch(tumap.getCurrentTU(), false, null, caseMatch, frag, prefMatch);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the best target for a source entry, optionally matching a context.
	 * @param entry the target entry to test
	 * @param context true if a context is being matched before or after the
	 * calling context
	 */
	private void getBestMatch(String entry, boolean context, boolean fuzzyContext, int keyLength)
	{
		String[] str;
		String[] full;
		if (userBreakIteratorTokenizer)
		{
			str = breakSegmentIntoWords(entry);
			full = str;
		} else
		{
			// Target words are cut to five lower-case characters, so inflected forms of one word
			// count as the same hit.
			full = matchPattern2.split(entry);
			str = makeTargetPrefixes(full);
		}
		int m, j, len1, len2, d1, d2, k;
		String prefWord, prefWordNext;
		boolean ctx, b;
		Object o;
		int comLength, percent;
		Object[] arr;
		String word;
		String sub2;
		StringBuilder buff;
		StringBuilder buff2;
		// Dup ensures each word or span of one target entry is counted at most once.
		HashSet dup = new HashSet();
		for (m = 0; m < str.length; m++)
		{
			prefWord = str[m];
			if (prefWord.length() == 0)
			{
				continue;
			}
			word = full[m];
			if (!dup.contains(prefWord))
			{
				dup.add(prefWord);
				o = hm.get(prefWord);
				if (o != null)
				{
					arr = (Object[]) o;
					// Arr holds [hit count, seen in context]; once the flag is set true it stays
					// true.
					k = ((Integer) arr[0]).intValue();
					k++;
					arr[0] = k;
					ctx = ((Boolean) arr[1]).booleanValue();
					if (context)
					{
						arr[1] = context;
						ctx = context;
					}
					if (!prefWord.equals(bestMatch))
					{
						// When fuzzy context is requested, a candidate also present in the best
						// fuzzy target wins over a best match that is not; if both are, the length
						// nearer keyLength wins.
						if (fuzzyContext && (k >= occur) && results.isFragmentInBestFuzzyMatchTarget(prefWord) && (bestMatch.indexOf(prefWord) == -1))
						{
							b = results.isFragmentInBestFuzzyMatchTarget(bestMatch);
							if (!b)
							{
								hm.remove(bestMatch);
								bestMatch = prefWord;
								bestMatchFull = word;
								occur = k;
								if (k >= AppPreferences.hitInContextToAutoThreshold)
								{
									if (ctx)
									{
										withContext = ctx;
									}
								}
							} else
							{
								// d1 and d2 are absolute length distances from the source fragment
								// length; the smaller is preferred.
								len1 = word.length();
								if (len1 > keyLength)
								{
									d1 = len1 - keyLength;
								} else
								{
									d1 = keyLength - len1;
								}
								len2 = bestMatchFull.length();
								if (len2 > keyLength)
								{
									d2 = len2 - keyLength;
								} else
								{
									d2 = keyLength - len2;
								}
								if (d1 < d2)
								{
									hm.remove(bestMatch);
									bestMatch = prefWord;
									bestMatchFull = word;
									occur = k;
									if (k >= AppPreferences.hitInContextToAutoThreshold)
									{
										if (ctx)
										{
											withContext = ctx;
										}
									}
								}
							}
						} else if (k == occur)
						{

							// else they are equal occurrences, then let's look for
							// the better (with context)
							if (ctx == withContext)
							{
								len1 = word.length();
								if (len1 > keyLength)
								{
									d1 = len1 - keyLength;
								} else
								{
									d1 = keyLength - len1;
								}
								len2 = bestMatchFull.length();
								if (len2 > keyLength)
								{
									d2 = len2 - keyLength;
								} else
								{
									d2 = keyLength - len2;
								}
								if (d1 < d2)
								{
									bestMatch = prefWord;
									bestMatchFull = word;
								}
							} else
							{
								if (ctx)
								{
									bestMatch = prefWord;
									bestMatchFull = word;
								}
							}
							if (k >= AppPreferences.hitInContextToAutoThreshold)
							{
								if (ctx)
								{
									withContext = ctx;
								}
							}
						} else if (k > occur)
						{
							if (bestMatch.indexOf(prefWord) != -1)
							{
								len1 = word.length();
								if (len1 > keyLength)
								{
									d1 = len1 - keyLength;
								} else
								{
									d1 = keyLength - len1;
								}
								len2 = bestMatchFull.length();
								if (len2 > keyLength)
								{
									d2 = len2 - keyLength;
								} else
								{
									d2 = keyLength - len2;
								}
								if (d1 < d2)
								{
									hm.remove(bestMatch);
									bestMatch = prefWord;
									bestMatchFull = word;
									occur = k;
								} else
								{
									// The increment is rolled back when a longer span of the best
									// match loses on length, so the loss does not add a hit.
									arr[0] = k - 1;
								}
							} else
							{
								bestMatch = prefWord;
								bestMatchFull = word;
								occur = k;
							}
							if (k >= AppPreferences.hitInContextToAutoThreshold)
							{
								if (ctx)
								{
									withContext = ctx;
								}
							}
						}
					}
				} else
				{
					if (!functionTargetWords.contains(word))
					{
						// Single target words must be longer than three characters unless the
						// target language has no word separator.
						if (word.length() > 3 || AppPreferences.noWordSeparatorTargetLanguage)
						{
							comLength = word.length();
							if (keyLength > comLength)
							{
								// The length ratio is always at most 100. Example: fragment 10,
								// word 8 gives 80, which must exceed phraseMinLengthDifference.
								percent = (comLength * 100) / keyLength;
							} else
							{
								percent = (keyLength * 100) / comLength;
							}
							if (percent > AppPreferences.phraseMinLengthDifference)
							{
								arr = new Object[2];
								arr[0] = 1;
								arr[1] = context;
								hm.put(prefWord, arr);
								if (occur == 0)
								{
									occur = 1;
								}
							}
						}
					}
				}
			}
			buff = new StringBuilder(prefWord);
			buff2 = new StringBuilder(word);
			for (j = (m + 1); j < str.length; j++)
			{
				buff.append(wordSeparator);
				buff.append(str[j]);
				prefWordNext = buff.toString();
				buff2.append(wordSeparator);
				buff2.append(full[j]);
				sub2 = buff2.toString();
				if (!dup.contains(prefWordNext))
				{
					dup.add(prefWordNext);
					o = hm.get(prefWordNext);
					if (o != null)
					{
						arr = (Object[]) o;
						k = ((Integer) arr[0]).intValue();
						k++;
						arr[0] = k;
						ctx = ((Boolean) arr[1]).booleanValue();
						if (context)
						{
							arr[1] = context;
							ctx = context;
						}
						if (!prefWordNext.equals(bestMatch))
						{
							if (fuzzyContext && (k >= occur) && results.isFragmentInBestFuzzyMatchTarget(sub2) && (bestMatch.indexOf(prefWordNext) == -1))
							{
								b = results.isFragmentInBestFuzzyMatchTarget(bestMatchFull);
								if (!b)
								{
									hm.remove(bestMatch);
									bestMatch = prefWordNext;
									bestMatchFull = sub2;
									occur = k;
									if (k >= AppPreferences.hitInContextToAutoThreshold)
									{
										if (ctx)
										{
											withContext = ctx;
										}
									}
								} else
								{
									len1 = sub2.length();
									if (len1 > keyLength)
									{
										d1 = len1 - keyLength;
									} else
									{
										d1 = keyLength - len1;
									}
									len2 = bestMatchFull.length();
									if (len2 > keyLength)
									{
										d2 = len2 - keyLength;
									} else
									{
										d2 = keyLength - len2;
									}
									if (d1 < d2)
									{
										hm.remove(bestMatch);
										bestMatch = prefWordNext;
										bestMatchFull = sub2;
										occur = k;
									}
								}
								// m is set past the end so both loops stop after this span is
								// picked by fuzzy-context preference.
								m = str.length;
							} else if (k == occur)
							{
								if (prefWordNext.indexOf(bestMatch) != -1)
								{
									// The shorter best match is only dropped from hm once it has
									// more than four hits.
									if (k > 4)
									{
										hm.remove(bestMatch);
									}
									bestMatch = prefWordNext;
									bestMatchFull = sub2;
								} else
								{

									// else they are equal occurrences, then let's look for
									// the better (with context)
									if (ctx == withContext && bestMatch.indexOf(prefWordNext) == -1)
									{
										len1 = sub2.length();
										if (len1 > keyLength)
										{
											d1 = len1 - keyLength;
										} else
										{
											d1 = keyLength - len1;
										}
										len2 = bestMatchFull.length();
										if (len2 > keyLength)
										{
											d2 = len2 - keyLength;
										} else
										{
											d2 = keyLength - len2;
										}
										if (d1 < d2)
										{
											bestMatch = prefWordNext;
											bestMatchFull = sub2;
										} else
										{
											arr[0] = k - 1;
										}
									} else
									{
										if (ctx)
										{
											bestMatch = prefWordNext;
											bestMatchFull = sub2;
										}
									}
								}
								if (k >= AppPreferences.hitInContextToAutoThreshold)
								{
									if (ctx)
									{
										withContext = ctx;
									}
								}
							} else if (k > occur)
							{
								if ((prefWordNext.indexOf(bestMatch) != -1) && k > 4)
								{
									hm.remove(bestMatch);
								}
								if (bestMatch.indexOf(prefWordNext) != -1)
								{
									len1 = sub2.length();
									if (len1 > keyLength)
									{
										d1 = len1 - keyLength;
									} else
									{
										d1 = keyLength - len1;
									}
									len2 = bestMatchFull.length();
									if (len2 > keyLength)
									{
										d2 = len2 - keyLength;
									} else
									{
										d2 = keyLength - len2;
									}
									if (d1 < d2)
									{
										hm.remove(bestMatch);
										bestMatch = prefWordNext;
										bestMatchFull = sub2;
										occur = k;
									} else
									{
										arr[0] = k - 1;
									}
								} else
								{
									bestMatch = prefWordNext;
									bestMatchFull = sub2;
									occur = k;
								}
								if (k >= AppPreferences.hitInContextToAutoThreshold)
								{
									if (ctx)
									{
										withContext = ctx;
									}
								}
							}
						}
					} else
					{
						if (!functionTargetWords.contains(sub2))
						{
							comLength = sub2.length();
							if (keyLength > comLength)
							{
								percent = (comLength * 100) / keyLength;
							} else
							{
								percent = (keyLength * 100) / comLength;
							}
							if (percent > AppPreferences.phraseMinLengthDifference)
							{
								arr = new Object[2];
								arr[0] = 1;
								arr[1] = context;
								hm.put(prefWordNext, arr);
								if (occur == 0)
								{
									occur = 1;
								}
							}
						}
					}
				}
			}
		}
		// With fewer than two hits and no context, the whole target entry becomes the best match.
		if (occur < 2 && !withContext)
		{
			bestMatch = entry;
			bestMatchFull = entry;
		}
	}

	/**
	 * Older inexact look up, not used.
	 * @param sindex index in keySets String[][] array
	 */
	private void lookUpFuzziesOld(int sindex, int nindex)
	{
		Pattern pat = patternsArray[sindex][nindex];
		String token = keysArray[sindex][nindex];
		if (sindex == 0)
		{
			pointer = 0;
		}
		int pro, len;
		Iterator keys = tuset.iterator();
		while (keys.hasNext())
		{
			// for each key in Map
			String fullKey = keys.next().toString();
			String fullEntry;
			Matcher m = pat.matcher(fullKey);
			while (m.find())
			{
				int kindex = pointer;
				Object o = fuzzies.get(fullKey);
				int[][] matrix;
				int[] tmp;
				int oind, le;
				if (o != null)
				{
					Object[] arr = (Object[]) o;
					oind = ((Integer) arr[0]).intValue();
					int tlen = token.length();
					len = oind + tlen + wordSeparator.length();
					matrix = (int[][]) arr[1];
					if (matrix[kindex] != null)
					{
						le = matrix[kindex].length;
						if (tlen == le)
						{
							// continue if equal length
							continue;
						} else if (tlen > le)
						{
							tmp = new int[tlen];
							matrix[kindex] = tmp;
							arr[1] = matrix;
						}
					} else
					{
						tmp = new int[tlen];
						matrix[kindex] = tmp;
						arr[1] = matrix;
					}
					arr[0] = len;
					fuzzies.put(fullKey, arr);
				} else
				{
					int len2 = token.length();
					len = len2;
					Object[] arr = new Object[2];
					arr[0] = len;
					matrix = new int[lengthSourceSegmentClean][];
					tmp = new int[len2];
					matrix[kindex] = tmp;
					arr[1] = matrix;
					fuzzies.put(fullKey, arr);
				}
				// Matrix rows are created by character offset, from index pointer, which must stay
				// below lengthSourceSegmentClean.
				if (lengthSourceSegmentClean > fullKey.length())
				{
					pro = (len * 100) / lengthSourceSegmentClean;
				} else
				{
					pro = (len * 100) / fullKey.length();
				}
				if (pro >= AppPreferences.bestMatch)
				{
					if (pro >= 100)
					{
						pro = 99;
					}
					// this code uses a map for best matches...
					// as object[0] we use match percent...
					fullEntry = tumap.getMatch(fullKey);
					if (fullEntry != null)
					{
						Object[] ob = new Object[6];
						ob[0] = pro;
						if (lengthSourceSegmentClean >= fullKey.length())
						{
							ob[1] = cleanSegment;
						} else
						{
							int h = fullKey.indexOf(cleanSegment);
							if (h != -1)
							{
								matrix = new int[fullKey.length()][];
								tmp = new int[cleanSegment.length()];
								matrix[h] = tmp;
								ob[1] = fullKey;
							} else
							{
								ob[1] = cleanSegment;
							}
						}
						ob[2] = fullEntry;
						ob[3] = matrix;
						// prefix matching flag
						if (prefMatch)
						{
							ob[4] = true;
						} else
						{
							ob[4] = false;
						}
						TranslationUnit tu = tumap.getCurrentTU();
						ob[5] = tu;
						bestFuzzies.put(fullEntry, ob);
					}
				}
				if (pro > fstats)
				{
					fstats = pro;
				}
				break;
			}
		}
		pointer += token.length() + wordSeparator.length();
	}

	/**
	 * Inexact look up searches all TU's source segments for matches that
	 * better resembles the current cleanSegment, and records the length and
	 * position of the matched fragments.
	 * @param sindex index in keySets String[][] array
	 */
	private void lookUpFuzzies(int sindex, int nindex)
	{
		Pattern pat = patternsArray[sindex][nindex];
		String token = keysArray[sindex][nindex];
		int tokenLen = token.length();
		int indexCurrentSegment;
		boolean inOrder;
		int k, matchedLengthFuzzyMatch, matchedLengthCurrentSegment, lastIndexFuzzyMatch, lastIndexCurrentSegment;
		// Pointer is the character offset of the current token in the key string; it restarts at
		// the first token, so keys must be processed from index 0 upward.
		if (sindex == 0)
		{
			pointer = 0;
			previousPointer = 0;
		}
		int p = pointer;
		// a record of the previous pointer start (the position of the previous token)
		int pp = previousPointer;
		// update pointer here
		previousPointer = pointer;
		// The pointer advances before the lookup, so p keeps this token's start. Example: tokens
		// "the" and "cat" start at 0 and 4.
		pointer += token.length() + wordSeparator.length();
		// An empty token, such as a leading empty string from split, moves the pointer but matches
		// nothing.
		if (tokenLen > 0)
		{
			int count = 0;
			boolean isStopWord = StopWords.isStopWord(token);
			Iterator keys = tuset.iterator();
			while (keys.hasNext())
			{
				// for each key in Map
				String fullKey = keys.next().toString();
				Matcher m = pat.matcher(fullKey);
				k = 0;
				while (m.find())
				{
					k++;
					// stop words are not added to the active keys
					if (count < AppPreferences.subsegmentLimit && !isStopWord)
					{
						count++;
						activeKeys.add(fullKey);
					}
					indexCurrentSegment = p;
					int indexFuzzyMatch = m.start();
					inOrder = true;
					Object o = fuzzies.get(fullKey);
					int oind, oind2;
					int[][] matrixFuzzyMatch;
					int[][] matrixCurrentSegment;
					int le, le2;
					if (o != null)
					{
						Object[] arr = (Object[]) o;
						oind = ((Integer) arr[0]).intValue();
						oind2 = ((Integer) arr[1]).intValue();
						matrixFuzzyMatch = (int[][]) arr[2];
						matrixCurrentSegment = (int[][]) arr[3];
						lastIndexFuzzyMatch = ((Integer) arr[4]).intValue();
						// Arr layout matches the fuzzies field: 0/1 matched lengths, 2/3 position
						// matrices, 4/5 last matched indexes in the fuzzy match and in the current
						// segment.
						lastIndexCurrentSegment = ((Integer) arr[5]).intValue();
						if (indexFuzzyMatch > lastIndexFuzzyMatch)
						{
							// A hit to the right of the last recorded hit keeps word order, so the
							// full token length plus one separator is credited. Example: oind 10,
							// token "house" (5), separator " " gives 16.
							matchedLengthFuzzyMatch = oind + tokenLen + wordSeparator.length();
						} else if (matrixFuzzyMatch[indexFuzzyMatch] == null && k == 1)
						{
							// half weight for a first hit at an earlier position
							matchedLengthFuzzyMatch = oind + tokenLen / 2 + wordSeparator.length();
						} else
						{
							matchedLengthFuzzyMatch = oind;
						}
						if (indexCurrentSegment > lastIndexCurrentSegment)
						{
							matchedLengthCurrentSegment = oind2 + tokenLen + wordSeparator.length();
						} else
						{
							matchedLengthCurrentSegment = oind2;
						}
						// A hit before the last recorded position in the fuzzy match marks the
						// pair as out of order; only the running lengths are updated then, and the
						// match loop keeps searching further occurrences.
						if (indexFuzzyMatch < lastIndexFuzzyMatch)
						{
							inOrder = false;
						}
						if (inOrder)
						{
							if (matrixFuzzyMatch[indexFuzzyMatch] != null)
							{
								le = matrixFuzzyMatch[indexFuzzyMatch].length;
								// The same position already holds a token of this length, so this
								// occurrence was already counted; break leaves the occurrence loop
								// for this key.
								if (tokenLen == le)
								{
									// discard if equal length
									break;
								} else if (tokenLen > le)
								{
									matrixFuzzyMatch[indexFuzzyMatch] = new int[tokenLen];
									arr[2] = matrixFuzzyMatch;
									arr[0] = matchedLengthFuzzyMatch;
								}
							} else
							{
								matrixFuzzyMatch[indexFuzzyMatch] = new int[tokenLen];
								arr[2] = matrixFuzzyMatch;
								arr[0] = matchedLengthFuzzyMatch;
								// The last index only moves when a position is filled for the
								// first time, so a longer token at an already filled position does
								// not shift it.
								arr[4] = indexFuzzyMatch;
							}
							if (matrixCurrentSegment[indexCurrentSegment] != null)
							{
								le2 = matrixCurrentSegment[indexCurrentSegment].length;
								if (tokenLen > le2)
								{
									matrixCurrentSegment[indexCurrentSegment] = new int[tokenLen];
									arr[3] = matrixCurrentSegment;
									arr[1] = matchedLengthCurrentSegment;
								}
							} else
							{
								matrixCurrentSegment[indexCurrentSegment] = new int[tokenLen];
								arr[3] = matrixCurrentSegment;
								arr[1] = matchedLengthCurrentSegment;
								arr[5] = indexCurrentSegment;
							}
						} else
						{
							// just update index values
							arr[0] = matchedLengthFuzzyMatch;
							arr[1] = matchedLengthCurrentSegment;
						}
					} else
					{
						matchedLengthFuzzyMatch = tokenLen;
						matchedLengthCurrentSegment = tokenLen;
						Object[] arr = new Object[6];
						arr[0] = matchedLengthFuzzyMatch;
						arr[1] = matchedLengthCurrentSegment;
						int fullKeyLen = fullKey.length();
						int currentSourceLen = cleanSegment.length();
						matrixFuzzyMatch = new int[fullKeyLen][];
						// Matrices are indexed by character offset, so their sizes are the key
						// length and the clean segment length; an offset at or past these sizes
						// would throw.
						matrixCurrentSegment = new int[currentSourceLen][];
						int[] pos1 = new int[matchedLengthFuzzyMatch];
						int[] pos2 = new int[matchedLengthCurrentSegment];
						matrixFuzzyMatch[indexFuzzyMatch] = pos1;
						matrixCurrentSegment[indexCurrentSegment] = pos2;
						arr[2] = matrixFuzzyMatch;
						arr[3] = matrixCurrentSegment;
						arr[4] = indexFuzzyMatch;
						arr[5] = indexCurrentSegment;
						fuzzies.put(fullKey, arr);
					}
					int pro;
					// The percentage divides by the longer of the two strings, so a short key
					// fully inside a long segment still scores low. Example: 20 matched
					// characters, segment 40, key 25 gives 50.
					if (lengthSourceSegmentClean > fullKey.length())
					{
						pro = (matchedLengthFuzzyMatch * 100) / lengthSourceSegmentClean;
					} else
					{
						pro = (matchedLengthFuzzyMatch * 100) / fullKey.length();
					}
					if (pro >= AppPreferences.bestMatch)
					{
						boolean ex = false;
						// Percentages from 100 up are capped at 99 because this path only yields
						// fuzzy matches; ex remembers that the full length was covered.
						if (pro >= 100)
						{
							pro = 99;
							ex = true;
						}
						// this code uses a map for best matches...
						// as object[0] we use match percent...
						String fullEntry = tumap.getMatch(fullKey);
						if (fullEntry != null)
						{
							// A fully covered key is dropped when the result already has a context
							// match of 100 or more, since exactMemory has already recorded it.
							if (ex && results.getContextPercent() > 99)
							{
								bestFuzzies.remove(fullEntry);
								break;
							}
							// Only slots 0 to 8 and 13 are filled here; the remaining slots stay
							// null.
							Object[] ob = new Object[14];
							ob[0] = pro;
							// fullKey to display it in statusbar
							ob[1] = fullKey;
							int h;
							ob[6] = cleanSegment;
							if (lengthSourceSegmentClean < fullKey.length())
							{
								// the current segment is contained in the fuzzy match
								h = fullKey.indexOf(cleanSegment);
								if (h != -1)
								{
									matrixFuzzyMatch = new int[fullKey.length()][];
									matrixFuzzyMatch[h] = new int[cleanSegment.length()];
								}
							} else
							{
								h = cleanSegment.indexOf(fullKey);
								if (h != -1)
								{
									matrixCurrentSegment = new int[cleanSegment.length()][];
									matrixCurrentSegment[h] = new int[fullKey.length()];
								}
							}
							ob[2] = fullEntry;
							ob[3] = matrixFuzzyMatch;
							// prefix matching flag
							ob[4] = false;
							TranslationUnit tu = tumap.getCurrentTU();
							ob[5] = tu;
							ob[7] = matrixCurrentSegment;
							ob[8] = memory.getName();
							ob[13] = false;
							bestFuzzies.put(fullEntry, ob);
						}
					}
					if (pro > fstats)
					{
						fstats = pro;
					}
					// In-order hits count once per key; an out-of-order hit keeps searching for a
					// later occurrence that may be in order.
					if (inOrder)
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Inexact look up written for prefix matching mode. The prefixes
	 * silenciously initialise or update a distance matrix that records the
	 * successions of hits between the current depth (the current token being
	 * tested) and the already subscribed fragments.
	 * @param sindex index in fullkeys array
	 */
	private void lookUpFuzziesPrefixes(int sindex, int nindex)
	{
		Pattern pat = patternsArray[sindex][nindex];
		String token = keysArray[sindex][nindex];
		String fulltoken = fullkeysArray[sindex][nindex];
		int indexCurrentSegment;
		if (sindex == 0)
		{
			pointer = 0;
			previousPointer = 0;
		}
		int count = 0;
		boolean isStopWord = StopWords.isStopWord(fulltoken);
		Iterator keys = tuset.iterator();
		while (keys.hasNext())
		{
			// for each key in Map
			String fullKey = keys.next().toString();
			Matcher m = pat.matcher(fullKey);
			while (m.find())
			{
				// activeKeys is used by subsegment lookups,
				// stop words are not added
				if (count < AppPreferences.subsegmentLimit && !isStopWord)
				{
					count++;
					activeKeys.add(fullKey);
				}
				indexCurrentSegment = pointer;
				int indexFuzzyMatch = m.start();
				Object o = fuzzies.get(fullKey);
				int matchedLengthFuzzyMatch, oind, le;
				int matchedLengthCurrentSegment, oind2, lastIndex, le2, lastIndex2, tlen, tlen2;
				int[][] matrixFuzzyMatch, matrixCurrentSegment;
				if (o != null)
				{
					Object[] arr = (Object[]) o;
					lastIndex = ((Integer) arr[4]).intValue();
					lastIndex2 = ((Integer) arr[5]).intValue();
					oind = ((Integer) arr[0]).intValue();
					tlen = token.length();
					// Same scoring as lookUpFuzzies, but keyed on token (the stripped prefix) in
					// the fuzzy match and fulltoken in the current segment, because the pointer
					// runs over unstripped words.
					if (indexFuzzyMatch > lastIndex)
					{
						matchedLengthFuzzyMatch = oind + tlen + wordSeparator.length();
					} else if (lastIndex2 == previousPointer)
					{
						matchedLengthFuzzyMatch = oind + tlen / 2 + wordSeparator.length();
					} else
					{
						matchedLengthFuzzyMatch = oind;
					}
					matrixFuzzyMatch = (int[][]) arr[2];
					if (matrixFuzzyMatch[indexFuzzyMatch] != null)
					{
						le = matrixFuzzyMatch[indexFuzzyMatch].length;
						// Unlike lookUpFuzzies, an equal-length repeat continues on to the next
						// occurrence in the same key.
						if (tlen == le)
						{
							// continue if equal length
							continue;
						} else if (tlen > le)
						{
							matrixFuzzyMatch[indexFuzzyMatch] = new int[tlen];
							arr[2] = matrixFuzzyMatch;
							arr[0] = matchedLengthFuzzyMatch;
						}
					} else
					{
						matrixFuzzyMatch[indexFuzzyMatch] = new int[tlen];
						arr[2] = matrixFuzzyMatch;
						arr[0] = matchedLengthFuzzyMatch;
						// The last fuzzy index is not moved backward for an adjacent reversed hit;
						// this stops one swap from being credited twice.
						if (lastIndex2 != previousPointer || indexFuzzyMatch > lastIndex)
						{
							// to stop jumping twice or to avoid jumping if in order...
							arr[4] = indexFuzzyMatch;
						}
					}
					oind2 = ((Integer) arr[1]).intValue();
					tlen2 = fulltoken.length();
					if (indexCurrentSegment > lastIndex2)
					{
						matchedLengthCurrentSegment = oind2 + tlen2 + wordSeparator.length();
					} else
					{
						matchedLengthCurrentSegment = oind2;
					}
					matrixCurrentSegment = (int[][]) arr[3];
					if (matrixCurrentSegment[indexCurrentSegment] != null)
					{
						le2 = matrixCurrentSegment[indexCurrentSegment].length;
						if (tlen2 > le2)
						{
							matrixCurrentSegment[indexCurrentSegment] = new int[tlen2];
							arr[3] = matrixCurrentSegment;
							arr[1] = matchedLengthCurrentSegment;
						}
					} else
					{
						matrixCurrentSegment[indexCurrentSegment] = new int[tlen2];
						arr[3] = matrixCurrentSegment;
						arr[1] = matchedLengthCurrentSegment;
						arr[5] = indexCurrentSegment;
					}
				} else
				{
					// These are token lengths, not whole-string lengths; the matrices themselves
					// are sized by the full key and clean segment.
					int fullKeyLen = token.length();
					int currentSourceLen = fulltoken.length();
					matchedLengthFuzzyMatch = fullKeyLen;
					matchedLengthCurrentSegment = currentSourceLen;
					Object[] arr = new Object[6];
					arr[0] = matchedLengthFuzzyMatch;
					arr[1] = matchedLengthCurrentSegment;
					matrixCurrentSegment = new int[cleanSegment.length()][];
					matrixFuzzyMatch = new int[fullKey.length()][];
					int[] tmpFuzzyMatch = new int[matchedLengthFuzzyMatch];
					int[] tmpCurrentSegment = new int[matchedLengthCurrentSegment];
					matrixFuzzyMatch[indexFuzzyMatch] = tmpFuzzyMatch;
					matrixCurrentSegment[indexCurrentSegment] = tmpCurrentSegment;
					arr[2] = matrixFuzzyMatch;
					arr[3] = matrixCurrentSegment;
					// the current offset of this token in string
					arr[4] = indexFuzzyMatch;
					arr[5] = indexCurrentSegment;
					fuzzies.put(fullKey, arr);
				}
				int pro;
				if (lengthSourceSegmentClean > fullKey.length())
				{
					pro = (matchedLengthFuzzyMatch * 100) / lengthSourceSegmentClean;
				} else
				{
					pro = (matchedLengthFuzzyMatch * 100) / fullKey.length();
				}
				if (pro >= AppPreferences.bestMatch)
				{
					boolean ex = false;
					if (pro >= 100)
					{
						pro = 99;
						ex = true;
					}
					// this code uses a map for best matches...
					// as object[0] we use match percent...
					String fullEntry = tumap.getMatch(fullKey);
					if (fullEntry != null)
					{
						if (ex && results.getContextPercent() > 99)
						{
							bestFuzzies.remove(fullEntry);
							break;
						}
						Object[] ob = new Object[14];
						ob[0] = pro;
						ob[1] = fullKey;
						ob[2] = fullEntry;
						ob[3] = matrixFuzzyMatch;
						// prefix matching flag
						ob[4] = true;
						TranslationUnit tu = tumap.getCurrentTU();
						ob[5] = tu;
						ob[6] = cleanSegment;
						ob[7] = matrixCurrentSegment;
						ob[8] = memory.getName();
						ob[13] = false;
						bestFuzzies.put(fullEntry, ob);
					}
				}
				if (pro > fstats)
				{
					fstats = pro;
				}
				// Only the first occurrence of a token is scored for each key in prefix mode.
				break;
			}
		}
		// The pointer is updated after the loop here, so indexCurrentSegment equals the current
		// token's offset and previousPointer the offset of the token before.
		previousPointer = pointer;
		pointer += fulltoken.length() + wordSeparator.length();
	}

	/**
	 * Looks in TU map for entries fragments with best hits, both full and
	 * inexact. Another function filters them after.
	 * @param sindex index in keySets String[][] array
	 */
	private void lookUpSet(int sindex, int nindex)
	{
		Pattern pat = patternsArray[sindex][nindex];
		String fragment;
		int fragmentLength;
		if (!prefMatch)
		{
			fragment = keysArray[sindex][nindex];
			fragmentLength = fragment.length();
		} else
		{
			fragment = fullkeysArray[sindex][nindex];
			fragmentLength = fragment.length();
		}
		int keycount = 0;
		// These fields are reset for each fragment, since getBestMatch reads and updates them
		// across all candidate entries.
		occur = 0;
		withContext = false;
		bestMatch = "";
		bestMatchFull = "";
		hm = new HashMap();
		// A fragment inside the best fuzzy source counts as context at once, so neighbour checks
		// are skipped.
		boolean isFuzzyFragment = results.isFragmentInBestFuzzyMatchSource(fragment);
		Iterator keys = activeKeys.iterator();
		while (keys.hasNext())
		{
			// for each active key, check the surrounding context
			String fullKey = keys.next().toString();
			String token, pre, suf, c1, c2;
			Matcher m = pat.matcher(fullKey);
			TranslationUnit tu;
			if (m.find())
			{
				boolean context = isFuzzyFragment;
				if (!context && sindex > 0)
				{
					token = keysArray[sindex - 1][0];
					// Context means the word before the fragment in the TM source ends with the
					// previous source word, or both end in digits.
					pre = fullKey.substring(0, m.start()).trim();
					if (pre.endsWith(token))
					{
						context = true;
					} else if (pre.length() > 0 && token.length() > 0)
					{
						c1 = String.valueOf(pre.charAt(pre.length() - 1));
						c2 = String.valueOf(token.charAt(token.length() - 1));
						if (Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0)))
						{
							context = true;
						}
					}
				}
				// The word after the fragment is step positions ahead, past the fragment's last
				// word.
				int keyIndex = (sindex + (int) step);
				if (!context && (keyIndex) < keysArray.length)
				{
					int i = m.end();
					if (i < fullKey.length())
					{
						token = keysArray[keyIndex][0];
						suf = fullKey.substring(i).trim();
						if (suf.startsWith(token))
						{
							context = true;
						} else if (suf.length() > 0 && token.length() > 0)
						{
							c1 = String.valueOf(suf.charAt(0));
							c2 = String.valueOf(token.charAt(0));
							if (Character.isDigit(c1.charAt(0)) && Character.isDigit(c2.charAt(0)))
							{
								context = true;
							}
						}
					}
				}
				// getMatches is called before getCurrentTU, which returns the TU for this key.
				Set all = tumap.getMatches(fullKey);
				tu = tumap.getCurrentTU();
				if (tu != null)
				{
					results.setSubsegmentUnit(tu);
				}
				Iterator it = all.iterator();
				String fullEntry;
				while (it.hasNext())
				{
					fullEntry = (String) it.next();
					getBestMatch(fullEntry, context, isFuzzyFragment, fragmentLength);
				}
				keycount++;
				// At most subsegmentLimit matching keys are examined for each fragment.
				if ((keycount) == AppPreferences.subsegmentLimit)
				{
					return;
				}
			}
		}
	}

	/**
	 * Logs a sub-segment translation from the match set returned by lookUp
	 * @param sindex index in keySets String[][] array
	 */
	private boolean longTermMemory(int sindex, int nindex)
	{
		String token = keysArray[sindex][nindex];
		int len = token.length();
		// Short fragments and source function words are never sent for subsegment lookup.
		if (len < AppPreferences.subsegmentMinimalLength)
		{
			return false;
		}
		if (functionSourceWords.contains(token))
		{
			return false;
		}
		lookUpSet(sindex, nindex);
		if (occur >= AppPreferences.hitsThreshold)
		{
			String subsegment = bestMatchFull;
			// Above hitToAutoThreshold the trailing sentence mark is trimmed. bestMatchFull must
			// not be empty here, or charAt(-1) throws.
			if (occur > AppPreferences.hitToAutoThreshold)
			{
				len = subsegment.length() - 1;
				char c = subsegment.charAt(len);
				if (c == '.' || c == '!' || c == '?' || c == '\u3002')
				{
					subsegment = subsegment.substring(0, len);
				}
			}
			if (prefMatch)
			{
				results.setSubsegmentMatch(occur, withContext, fullkeysArray[sindex][nindex], subsegment);
			} else
			{
				results.setSubsegmentMatch(occur, withContext, token, subsegment);
			}
			// Frequent enough subsegments are stored as virtual matches, so later lookups find
			// them through virtualMemory.
			if (occur > AppPreferences.hitToVirtualThreshold)
			{
				if (prefMatch)
				{
					tumap.setVirtualMatch(fullkeysArray[sindex][nindex].trim(), subsegment.trim());
				} else
				{
					tumap.setVirtualMatch(token.trim(), subsegment.trim());
				}
			}
			// Only reliable hits (above the auto threshold or in context) count as found; weaker
			// ones are still added to the result.
			if (occur > AppPreferences.hitToAutoThreshold || withContext)
			{
				return true;
			}
		} else
		{
			results.clearSubsegmentUnits();
		}
		return false;
	}

	/**
	 * Sets the lists containing the source and target function words
	 * @param source source language function words
	 * @param target target language function words
	 */
	public void setFunctionWords(List source, List target)
	{
		functionSourceWords = source;
		functionTargetWords = target;
	}

	/**
	 * Make prefixes for a string
	 * @param key string to transform
	 */
	public String makePrefixes(String key)
	{
		int proc, len, min;
		int newlen;
		int[] parr;
		min = AppPreferences.memPrefixLength;
		proc = AppPreferences.memPrefixAccuracy;
		String string;
		StringBuilder sb = new StringBuilder();
		String[] arr = key.split(" ");
		String s;
		for (int i = 0; i < arr.length; i++)
		{
			string = arr[i];
			// A stored prefix span in the TU map takes precedence: [start, end], or [end, -1] for
			// a prefix from 0.
			if ((parr = tumap.getPrefixLength(string)) != null)
			{
				int pipe = parr[0];
				int pipe2 = parr[1];
				if (pipe2 != -1)
				{
					string = string.substring(pipe, pipe2);
				} else
				{
					string = string.substring(0, pipe);
				}
			} else
			{
				// After an apostrophe only the part following it is kept when long enough;
				// otherwise the whole word is kept.
				int ai = string.indexOf('\'');
				if (ai != -1)
				{
					s = string.substring(ai + 1);
					len = s.length();
					if (len >= min)
					{
						if (proc == 0)
						{
							string = s.substring(0, min);
						} else
						{
							// Example: a 10 character word with accuracy 70 and minimum 4 keeps 7
							// characters; with accuracy 0 it keeps exactly the minimum.
							newlen = (len * proc) / 100;
							if (newlen < min)
							{
								newlen = min;
							}
							string = s.substring(0, newlen);
						}
					}
				} else
				{
					len = string.length();
					if (len >= min)
					{
						if (proc == 0)
						{
							string = string.substring(0, min);
						} else
						{
							newlen = (len * proc) / 100;
							if (newlen < min)
							{
								newlen = min;
							}
							string = string.substring(0, newlen);
						}
					}
				}
			}
			sb.append(string);
			if (i < arr.length - 1)
			{
				sb.append(" ");
			}
		}
		return sb.toString();
	}

	/**
	 * Make prefixes for a an array of target strings
	 * @param full the target words
	 */
	public String[] makeTargetPrefixes(String[] full)
	{
		String[] pref = new String[full.length];
		String string;
		int min, len;
		// Target prefixes are fixed at five characters and lower-cased, regardless of the source
		// prefix settings.
		min = 5;
		for (int i = 0; i < full.length; i++)
		{
			string = full[i];
			len = string.length();
			if (len > min)
			{
				string = string.substring(0, min);
			}
			pref[i] = string.toLowerCase();
		}
		return pref;
	}
}
