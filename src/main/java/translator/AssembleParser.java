/*
 * Builds a translation for one source segment by cutting it into runs of consecutive words and
 * looking each run up in shared lookup tables. Static state is shared by all instances: the
 * superglossary, segment and term pattern rules, remembered pattern results, matching type,
 * separators, memories and glossaries. Per-instance state holds the fragment matches gathered for
 * the current segment, the perfect TM results and the best fuzzy matches. A caller sets the
 * statics with setMatchingType, setLocalMemories and setGlossaries, fills addFragmentMatch and
 * setPrefectTUS, then calls translate. translate tries a whole-segment match first, otherwise
 * assembles the target greedily from left to right, and returns formatted and plain text.
 */
package translator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.mt.MTRefinement;
import translator.tmx.Memory;
import translator.tmx.TMXResult;
import translator.tmx.TMXUnit;
import translator.ui.HTMLFormat;

/**
 * Here main logic happens to assemble parts of sentence and find translation
 * to them in DB.
 */
public final class AssembleParser
{
	/**
	 * Array of split parts regarded by separators.
	 */
	private String[][] keysArray;

	/**
	 * Array of split parts regarded by separators without prefix matching.
	 */
	private String[][] fullkeysArray;

	/* splits the source segment into words */
	private static Pattern matchPattern;

	/**
	 * Separator used when joining source keys: empty when matchType is 2, a single space
	 * otherwise. wordSeparatorTarget works the same way for the target and is empty when the
	 * target language has no word separators.
	 */
	private static String wordSeparatorSource;
	private static String wordSeparatorTarget;

	/**
	 * Current part index.
	 */
	private int i;

	/**
	 * Storage to remember matched parts of segment in DB of memory units.
	 */
	private Map memoryMap;

	/**
	 * Translations produced by term pattern rules in shortTermMemory, keyed by the lookup key;
	 * getSegmentPattern reads them as the last source for a placeholder's text.
	 */
	private static Map matchedPatternsMap = new ConcurrentHashMap();
	/**
	 * Case-insensitive map from a normalized (and, with prefix matching, prefixed) source fragment
	 * to its target. It is looked up before memoryMap, so an entry here overrides a memory
	 * fragment for the same key.
	 */
	private static Map superglossaryMap = new ConcurrentHashMap();

	/**
	 * Rules added by addToSegmentPatterns, each stored as both key and value. Lookups build a
	 * SegmentPatternString from plain text and rely on that class's equality to find the rule.
	 * Whole-segment rules go here, fragment-level rules go into termPatternsMap.
	 */
	public static Map segmentPatternsMap = new ConcurrentHashMap();
	public static Map termPatternsMap = new ConcurrentHashMap();

	/**
	 * Translation of the current entry.
	 */
	private StringBuffer translatedEntry;

	/**
	 * Translation of the current entry with formatting of colors
	 */
	private StringBuffer translatedEntryFormat;

	/**
	 * Accumulation translation variables.
	 */
	private StringBuffer targetSegment;

	/**
	 * Normalized source segment without prefixes.
	 */
	private String exactSegmentNoPrefix;

	/**
	 * Accumulation translation variables with formatting of colors
	 */
	private StringBuffer targetFormat;

	/* stores running match state */
	private boolean running;

	/* signals that a fragment was found for the current part */
	private boolean found;

	/* type of match search */
	private static int matchType;

	/* stores priority of matched fragment */
	private int fragmentPriority;

	/**
	 * Tagged source segment for correct xml tags copy on exact match found.
	 */
	private String sourceSegmentTagged;

	/**
	 * Untagged source segment to distinguish exact match segments.
	 */
	private String sourceSegment;

	/**
	 * Exact source segment to call perfect match calculation.
	 */
	private String exactSegment;

	/* signals of an available match in the process */
	private boolean matchFound = false;

	/* whether word prefixes are used for matching */
	private static boolean prefixMatch = true;

	/**
	 * The list of available local memories.
	 */
	private static List localMemories;

	/* list of active glossaries */
	private static List glossaries;

	/* best fuzzy matches */
	private Object[] bestFuzzies;

	/* extra characters around the key parts */
	private Object[][] extraChars;

	/* perfect translation unit results */
	private List perfectTUs;

	/* context and total match percentages */
	private int contextProc;
	/**
	 * Accuracy of the last translate or selectExactMatch: 100 for a whole-segment hit, 101 when
	 * the source is identical, or a scaled sum of proc fractions for assembled output.
	 */
	private float totalproc;

	/* progress of the current search */
	private float proc;
	/**
	 * step is the number of words in the span being tried from the current start, and length is
	 * the word count of the segment. proc = step/length is the share of the segment covered by the
	 * latest hit.
	 */
	private float step;
	private float length;

	/* query suggestion container */
	private Prompter autocomplete;

	/**
	 * Number of inline tag groups in the source; a TM unit is used with tag reinsertion only when
	 * its tag array has this many entries.
	 */
	private int tagsNumber;

	/**
	 * Set by exactMemory when the returned translation came from a perfect TM unit with tags
	 * reinserted, or from one whose segment had no tags.
	 */
	private boolean tagsInserted;

	/**
	 * Regex for runs of inline x tags (an angle bracket, optional slashes, x, a digit). It strips
	 * them from the formatted output, while the plain target keeps them.
	 */
	public static String tags = "(<[/]*x.*?\\d+[^>]*>)+?";

	/**
	 * Placeholder in pattern rules: braces around a number, optionally followed by '=' and a
	 * default text, such as {1} or {2=Default}.
	 */
	public static Pattern patternSegment = Pattern.compile("\\{\\d+(=.+?)?\\}");

	/**
	 * Lazily matches text up to and including the next '*', so each wildcard and the literal text
	 * before it form one group.
	 */
	public static Pattern patternWildcard = Pattern.compile(".*?\\*");

	/**
	 * Receives a FragmentMatch for each fragment translated from the superglossary or a term
	 * pattern.
	 */
	private TranslateEvent event;


	public AssembleParser(TranslateEvent event)
	{
		this.event = event;
		// initParser also recomputes the static prefixMatch flag, which affects every instance.
		initParser();
	}


	/**
	 * Parses one rule and stores it only when the source contains at least one placeholder. A
	 * leading '?' is dropped from source and target. A leading '|' marks the source as a regular
	 * expression; otherwise '*' wildcards turn it into one. Both strings must be non-empty because
	 * their first character is read.
	 */
	public static void addToSegmentPatterns(String source, String target, boolean term)
	{
		// The unaltered text is kept on the rule so removeTermPattern can find it by the exact
		// string it was added with.
		String originalSource = source;

		char q = source.charAt(0);
		if (q == '?')
			source = source.substring(1);

		q = target.charAt(0);
		if (q == '?')
			target = target.substring(1);

		boolean regularExpression = false;
		if (source.length() > 0 && source.charAt(0) == '|')
		{
			regularExpression = true;
			source = source.substring(1);
		}

		// Wildcard conversion: each literal chunk before a '*' is quoted and the '*' becomes a
		// lazy .+?. For example, foo*bar becomes \Qfoo\E.+?bar, and text after the last '*' is
		// appended as it is.
		if (!regularExpression)
		{
			int i = source.indexOf("*");
			if (i != -1)
			{
				regularExpression = true;
				Matcher matcher = patternWildcard.matcher(source);
				StringBuffer sbb = new StringBuffer();
				while (matcher.find())
				{
					StringBuilder sr = new StringBuilder();
					String g = matcher.group();
					if (g.length() > 1)
					{
						// The doubled backslashes pass through appendReplacement as single ones,
						// so the pattern receives \Q and \E.
						sr.append("\\\\Q");
						sr.append(Matcher.quoteReplacement(g.substring(0, g.length()-1)));
						sr.append("\\\\E");
					}
					sr.append(".+?");
					matcher.appendReplacement(sbb, sr.toString());
				}
				matcher.appendTail(sbb);

				source = sbb.toString();
			}
		}

		// source formatting
		boolean match = false;
		boolean defaultSource = false;
		boolean defaultTarget = false;
		// Placeholders are rewritten to their bare number, so {1=World} becomes {1} in
		// sourcePattern. source2 gathers each default value plus the literal text after the first
		// placeholder, which gives the default source sentence.
		Matcher m = patternSegment.matcher(source);
		StringBuffer sourcePattern = new StringBuffer();
		StringBuffer source2 = new StringBuffer();
		StringBuffer target2 = new StringBuffer();
		int end = 0;
		while (m.find())
		{
			String g = m.group();
			int start = m.start();
			if (end > 0)
			{
				// source before pattern group
				String s = source.substring(end, start);
				source2.append(s);
			}
			int e = g.indexOf('=');
			if (e == -1)
				e = g.length()-1;
			else {
				String s = g.substring(e + 1, g.length()-1);
				source2.append(s);
				defaultSource = true;
			}
			String d = g.substring(1, e);
			m.appendReplacement(sourcePattern, "{" + d + "}");
			match = true;
			end = m.end();
		}
		m.appendTail(sourcePattern);
		// end pattern link
		if (end < source.length()) {
			// source after pattern group
			source2.append(source.substring(end));
		}

		// target formatting
		end = 0;
		// The target is scanned only to build target2, its default sentence; the target stored on
		// the rule keeps its placeholders and defaults unchanged.
		m = patternSegment.matcher(target);
		while (m.find()) {
			String g = m.group();
			int start = m.start();
			if (end > 0) {
				// target before pattern group
				String s = target.substring(end, start);
				target2.append(s);
			}
			int e = g.indexOf('=');
			if (e == -1) {
				e = g.length()-1;
				String d = g.substring(1, e);
			} else {
				String s = g.substring(e + 1, g.length()-1);
				target2.append(s);
				defaultTarget = true;
				String d = g.substring(1, e);
			}
			end = m.end();
		}
		// end pattern link
		if (end < target.length()) {
			// target after pattern group
			target2.append(target.substring(end));
		}

		// Key and value are the same object, so defaults set after the put are still visible to
		// later lookups. Defaults are kept only when both source and target carry a '=' default.
		if (match)
		{
			SegmentPatternString sps = new SegmentPatternString(sourcePattern.toString(), target, true, regularExpression);
			sps.setSegmentPattern(originalSource);
			if (!term)
				segmentPatternsMap.put(sps, sps);
			else
				termPatternsMap.put(sps, sps);

			if (defaultSource && defaultTarget)
			{
				sps.setDefaultSource(source2.toString());
				sps.setDefaultTarget(target2.toString());
			}
		}
	}


	/**
	 * Removes every term rule whose original text equals seg; the key-set iterator of a
	 * ConcurrentHashMap supports removal during iteration.
	 */
	public static void removeTermPattern(String seg)
	{
		Set set = termPatternsMap.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext())
		{
			SegmentPatternString sps = (SegmentPatternString) iterator.next();
			String segPattern = sps.getSegmentPattern();
			if (segPattern != null && segPattern.equals(seg))
				iterator.remove();
		}
	}


	/**
	 * Add matched fragment to superglossary.
	 */
	public static void addToSuperGlossary(String key, String value)
	{
		// The normalization is punctuation removed, trimmed, whitespace collapsed, then prefixed.
		// It must match what makeSourceElements builds for keysArray, or the entry is never hit.
		// When the value equals the key it is an untranslated copy and is normalized the same way.
		String nkey = key.replaceAll(AppPreferences.punctuation, "");
		nkey = nkey.trim();
		nkey = nkey.replaceAll("\\s+", " ");
		if (key.equals(value))
		{
			value = value.replaceAll(AppPreferences.punctuation, "");
			value = value.trim();
			value = value.replaceAll("\\s+", " ");
		}
		if (prefixMatch)
		{
			nkey = makePrefixes(nkey);
		}

		CaseInsensitiveString cisKey = new CaseInsensitiveString(nkey, false);
		superglossaryMap.put(cisKey, value);
	}


	/**
	 * Remove matched fragment from superglossary.
	 */
	public static void removeFromSuperGlossary(String key)
	{
		// Must normalize exactly as addToSuperGlossary does, otherwise the key differs and nothing
		// is removed. Prefixes depend on prefixMatch and localMemories at call time, so changing
		// either between add and remove can also change the key.
		String nkey = key.replaceAll(AppPreferences.punctuation, "");
		nkey = nkey.trim();
		nkey = nkey.replaceAll("\\s+", " ");
		if (prefixMatch)
		{
			nkey = makePrefixes(nkey);
		}
		CaseInsensitiveString cisKey = new CaseInsensitiveString(nkey, false);
		superglossaryMap.remove(cisKey);
	}


	/**
	 * Initialization of parser variables.
	 */
	public void initParser()
	{
		// Resets per-instance state for a new segment and drops all gathered fragment matches.
		// prefixMatch is static and is recomputed here: true only when the source language
		// separates words and memory or glossary prefix matching is enabled.
		translatedEntry = new StringBuffer();
		translatedEntryFormat = new StringBuffer();
		memoryMap = new HashMap();
		if (!AppPreferences.noWordSeparatorSourceLanguage &&
			(AppPreferences.memoryPrefixMatch || AppPreferences.glossaryPrefixMatch))
			prefixMatch = true;
		else
			prefixMatch = false;

		running = false;
		found = false;
		sourceSegment = null;
		matchFound = false;
		extraChars = null;
		contextProc = 0;
		totalproc = 0;
		proc = 0;
		step = 0;
		length = 0;
		autocomplete = null;
		tagsNumber = 0;
		tagsInserted = false;
	}


	/**
	 * Gets local memories for work.
	 */
	public static void setLocalMemories(List mems)
	{
		// makePrefixes and getMemoryMatchForFuzzyTarget iterate this list with no null check, so
		// it must be set before keys are prefixed or fuzzy matches are corrected.
		localMemories = mems;
	}


	/**
	 * Gets glossaries for work.
	 */
	public static void setGlossaries(List gloss)
	{
		// May stay null; both glossary lookups then return null.
		glossaries = gloss;
	}


	public static void setMatchingType(int type)
	{
		// Type 2 is used only when the source language has no word separators; a request for 2 in
		// other languages becomes 0. In translate, type 0 selects findEntry and any other value
		// selects findExactEntry.
		if (AppPreferences.noWordSeparatorSourceLanguage)
			matchType = 2;
		else if (type == 2)
			matchType = 0;
		else
			matchType = type;
		if (matchType == 2)
		{
			// An empty literal pattern splits text between characters, so each character becomes a
			// word; empty pieces are filtered in makeSourceElements.
			matchPattern = Pattern.compile("", Pattern.LITERAL);
			wordSeparatorSource = "";
		}
		else
		{
			if (AppPreferences.wordDividers.length() > 0)
			{
				// '-', backslash, '[' and ']' are escaped because they are special inside a
				// character class, and a space is always in the class. For example, dividers /-
				// give [ /\-]+.
				StringBuilder sb = new StringBuilder();
				char[] ch = AppPreferences.wordDividers.toCharArray();
				for (int i = 0; i < ch.length; i++)
				{
					char c = ch[i];
					if (c == '-' || c == '\\' || c == '[' || c == ']')
						sb.append('\\').append(c);
					else
						sb.append(c);
				}
				matchPattern = Pattern.compile("[ " + sb.toString() + "]+");
			}
			else
			{
				matchPattern = Pattern.compile("[ ]+");
			}
			wordSeparatorSource = " ";
		}
		if (AppPreferences.noWordSeparatorTargetLanguage)
			wordSeparatorTarget = "";
		else
			wordSeparatorTarget = " ";
	}


	/**
	 * Put the match that was used for translation in this segment in an assembled
	 * segment to pool.
	 * @param fmatch the fragment match found; resource type 1 means TM
	 */
	public void addFragmentMatch(FragmentMatch fmatch)
	{
		// Keys the match by the same normalized, prefixed form as the superglossary, so
		// shortTermMemory finds it through keysArray entries. When a key repeats, the higher
		// weight wins, then the higher priority, then the lower alternative number. For example, a
		// new match of weight 5 replacing one of weight 7 is undone by putting the old one back.
		String key = fmatch.getSource();
		int rt = fmatch.getResourceType();

		String nkey = key.replaceAll(AppPreferences.punctuation, "");
		nkey = nkey.trim();
		nkey = nkey.replaceAll("\\s+", " ");

		// Pipe characters are removed from TM sources so they do not end up in the key.
		if (rt == 1 && nkey.indexOf('|') != -1)
			nkey = nkey.replaceAll("\\|", "");
		if (prefixMatch)
		{
			nkey = makePrefixes(nkey);
		}
		CaseInsensitiveString cisKey = new CaseInsensitiveString(nkey, false);
		// put returns the previous match for the key; the comparison below decides whether to
		// restore it.
		FragmentMatch fmatch2= (FragmentMatch) memoryMap.put(cisKey, fmatch);
		if (fmatch2 != null)
		{
			// keep the previous match if it has higher weight, priority or lower alternative
			int w = fmatch.getWeight();
			int w2 = fmatch2.getWeight();
			if (w == w2)
			{
				int p = fmatch.getPriority();
				int p2 = fmatch2.getPriority();
				if (p == p2)
				{
					int a = fmatch.getAltenative();
					int a2 = fmatch2.getAltenative();
					if (a2 < a)
						memoryMap.put(cisKey, fmatch2);
				}
				else if (p2 > p)
					memoryMap.put(cisKey, fmatch2);
			}
			else if (w2 > w)
					memoryMap.put(cisKey, fmatch2);
		}
	}


	/**
	 * Sets perfect tus for translation.
	 */
	public void setPrefectTUS(List list)
	{
		// Holds TMXResult objects; translate and selectExactMatch read it without a null check, so
		// it must be set first.
		perfectTUs = list;
	}


	/**
	 * Sets best fuzzy matches.
	 */
	public void setBestFuzzies(Object[] o)
	{
		bestFuzzies = o;
	}


	/**
	 * Sets autocompletion provider to dialog to show current results.
	 */
	public void setAutocomplete(Prompter auto)
	{
		autocomplete = auto;
	}


	/**
	 * Selects perfect translation match for full assembled or fragment-modified
	 * segment. Minimal processing of memory unit is needed.
	 */
	public String selectExactMatch(String sent)
	{
		// Works apart from translate: it leaves the target buffers alone and only sets
		// sourceSegment, tagsNumber, contextProc and totalproc. The first pass prefers a TM unit,
		// or a linked alternative, whose tag count equals the segment's, so tags can be reinserted
		// into the raw input.
		sourceSegment = sent;
		sent = XMLHelper.normalizeSpace(sent);
		tagsNumber = XMLHelper.countTagGroups(sent);

		String e = null;
		boolean perfectMatch = false;
		totalproc = 0;
		contextProc = 0;
		// A direct hit stops the search. A hit among linked alternatives only moves on to the next
		// result, so a later result can still replace it, and contextProc is not updated in that
		// case.
		outer: for (int j = 0; j < perfectTUs.size(); j++)
		{
			TMXResult result = (TMXResult) perfectTUs.get(j);
			TranslationUnit tu = result.getPerfectTranslationUnit();
			if (tu instanceof TMXUnit)
			{
				TMXUnit tux = (TMXUnit) tu;
				int[] tags = tux.getTags();
				if (tags != null && tags.length == tagsNumber)
				{
					String pm = tux.getPerfectMatch();
					if (pm != null)
					{
						e = XMLHelper.reinsertTags(tags, sourceSegment, pm);
						if (!result.sourceDifferent)
							perfectMatch = true;
						contextProc = result.getContextPercent();
						break;
					}
				}
				else // search alternative translations with the same source segment
				{
					while (tux.hasLink())
					{
						tux = (TMXUnit) tux.getLink();
						tags = tux.getTags();
						if (tags != null && tags.length == tagsNumber)
						{
							String pm = tux.getPerfectMatch();
							if (pm != null)
							{
								e = XMLHelper.reinsertTags(tags, sourceSegment, pm);
								if (!result.sourceDifferent)
									perfectMatch = true;
								continue outer;
							}
						}
					}
				}
			}
		}
		// Fallback without tag reinsertion: keep the translation with the highest context percent.
		// When the segment has no tags, prefer the best one among results with an identical
		// source. For example, results with context 80 (source different) and 60 (identical)
		// return the 60 one.
		if (e == null && perfectTUs.size() > 0)
		{
			String ee = null;
			int eeProc = 0;
			for (int j = 0; j < perfectTUs.size(); j++)
			{
				TMXResult result = (TMXResult) perfectTUs.get(j);
				TranslationUnit tu = result.getPerfectTranslationUnit();
				String pm = tu.getPerfectMatch();
				int cp = result.getContextPercent();
				if (cp > contextProc || e == null)
				{
					e = pm;
					contextProc = cp;
				}
				if (tagsNumber == 0 && !result.sourceDifferent)
				{
					perfectMatch = true;
					if (cp > eeProc || ee == null)
					{
						ee = pm;
						eeProc = cp;
					}
				}
			}
			if (ee != null)
			{
				e = ee;
				contextProc = eeProc;
			}
		}

		// 101 marks an identical source, 100 a translation from a unit whose source differed.
		if (e != null)
		{
			if (perfectMatch)
				totalproc = 101;
			else
				totalproc = 100;
		}
		return e;
	}


	/**
	 * Splits segment in key parts
	 */
	private void makeSourceElements(String query, String queryTagged)
	{
		// Splits the segment into words and fills keysArray[i][j] with words i..j joined by
		// wordSeparatorSource. j=0 holds the single word i, and cells with 0 < j <= i stay null.
		// With prefix matching, keysArray holds prefixed words and fullkeysArray the same spans
		// unprefixed. For matchType other than 2 it also fills extraChars with the spaces,
		// punctuation and tags around each span, so they can be restored around its translation.
		sourceSegment = query;
		sourceSegmentTagged = queryTagged;

		query = XMLHelper.normalizeSpace(query);
		String[] wordsArray = null;
		String fullSent;
		// fullSent keeps the spacing of the normalized input before trimming, so each word can be
		// found again together with the tags and punctuation around it.
		if (matchType != 2)
			fullSent = query;
		else
			fullSent = null;

		if (queryTagged != null)
			tagsNumber = XMLHelper.countTagGroups(queryTagged);
		else
			tagsNumber = XMLHelper.countTagGroups(query);

		query = query.trim();
		query = query.replaceAll("\\s+", " ");

		// The trimmed, single-spaced segment with punctuation still in it; correctMT and
		// correctFuzzyMatches search this form.
		exactSegmentNoPrefix = query;
		String sent2 = null;
		if (prefixMatch)
		{
			sent2 = query;
			String[] str = matchPattern.split(query);

			// Type 2 splitting can leave empty strings, which are dropped so each entry is one
			// character.
			if (matchType == 2)
			{
				List list = new ArrayList();
				for (int i = 0; i < str.length; i++) {
					String string = str[i];
					if (string.length() > 0)
						list.add(string);
				}
				str = new String[list.size()];
				int n = 0;
				Iterator it = list.iterator();
				while (it.hasNext()) {
					String string = it.next().toString();
					str[n] = string;
					n++;
				}
			}

			StringBuilder sb = new StringBuilder();
			for (int j = 0; j < str.length; j++)
			{
				String string = str[j];

				// A word is stripped of punctuation unless that would leave it empty; then the
				// punctuation itself stays as the word, for example a lone dash.
				String nstring = string.replaceAll(AppPreferences.punctuation, "");

				if (nstring.length() > 0)
				{
					str[j] = nstring;
					sb.append(nstring).append(wordSeparatorSource);
				}
				else
				{
					sb.append(string).append(wordSeparatorSource);
				}
			}
			int l = str.length;
			// fullkeysArray uses the same triangular layout as keysArray.
			fullkeysArray = new String[l][l];
			for (int i = 0; i < str.length; i++)
			{
				String comp = str[i];
				fullkeysArray[i][0] = comp;
				for (int j = i+1; j < str.length; j++)
				{
					comp = comp + wordSeparatorSource + str[j];
					fullkeysArray[i][j] = comp;
				}
			}
			// query now holds the prefixed words, so keysArray built below is prefixed.
			// exactSegment is that prefixed sentence without punctuation and is used for
			// whole-segment lookups.
			query = makePrefixes(sb.toString().trim());
			exactSegment = query.replaceAll(AppPreferences.punctuation, "");
		}
		else
		{
			exactSegment = query.replaceAll(AppPreferences.punctuation, "");
		}
		// str gives the lookup words. str2 gives the raw words (unprefixed, punctuation kept) used
		// to find each word in fullSent.
		String[] str = matchPattern.split(query);
		String[] str2;
		if (!prefixMatch)
			str2 = str;
		else
			str2 = matchPattern.split(sent2);

		if (fullSent != null)
		{
			// extract full-length word forms including surrounding tags
			wordsArray = new String[str2.length];
			// Each wordsArray entry runs from the end of the previous word through the end of this
			// one, so it carries the preceding space, any leading x tag and punctuation. The last
			// entry also takes the rest of the sentence. For example, Hello, world! gives the
			// entries Hello, and ' world!'.
			int start = 0;
			for (int j = 0; j < str2.length; j++)
			{
				String string = str2[j];
				int len = fullSent.length();
				int y = start;
				if (y < len && fullSent.charAt(y) == ' ')
					y++;
				int x = start;
				// A leading inline tag is skipped when searching, so the word is not found inside
				// the tag text.
				if (len > y+1 && fullSent.charAt(y) == '<' && fullSent.charAt(y+1) == 'x')
				{
					y = fullSent.indexOf('>', y);
					if (y != -1 && y+1 < len)
					{
						x = y + 1;
					}
				}
				String fullword;
				int tail;
				int end = fullSent.indexOf(string, x);
				if (end != -1)
				{
					tail = end + string.length();
					if (tail > len)
						tail = len;
					fullword = fullSent.substring(start, tail);
				}
				else
				{
					// If the word cannot be found, the bare word is used and the position advances
					// by its length.
					fullword = string;
					tail = start + string.length();
				}
				if (j == str2.length-1)
				{
					if (tail < len)
						fullword += fullSent.substring(tail);
				}
				wordsArray[j] = fullword;
				start = tail;
			}
		}
		if (matchType == 2)
		{
			List list = new ArrayList();
			for (int i = 0; i < str.length; i++) {
				String string = str[i];
				if (string.length() > 0)
					list.add(string);
			}
			str = new String[list.size()];
			int n = 0;
			Iterator it = list.iterator();
			while (it.hasNext()) {
				String string = it.next().toString();
				str[n] = string;
				n++;
			}
		}

		// Without prefix matching the punctuation stripping is done here instead, with the same
		// empty-word rule.
		if (!prefixMatch)
		{
			for (int j = 0; j < str.length; j++)
			{
				String string = str[j];
				String nstring = string.replaceAll(AppPreferences.punctuation, "");
				if (nstring.length() > 0)
				{
					str[j] = nstring;
				}
				else
				{
					str[j] = string;
				}
			}
		}
		int l = str.length;
		keysArray = new String[l][l];
		if (matchType != 2)
			extraChars = new Object[l][l];
		for (int i = 0; i < str.length; i++)
		{
			String key = str[i];
			keysArray[i][0] = key;
			String comp = key;
			String fullcomp;
			// comp is switched to the unprefixed span because the raw text contains whole words.
			// It is switched back afterwards so keysArray keeps prefixed keys.
			if (matchType != 2)
			{
				fullcomp = wordsArray[i];
				String prefcomp = null;
				if (prefixMatch)
				{
					prefcomp = comp;
					comp = fullkeysArray[i][0];
				}
				// When the raw text is longer than the key, the surplus is split into the part
				// before the key (echars[0]) and the part after it (echars[1]). For example, raw '
				// world!' with key world gives ' ' and '!'.
				if (fullcomp.length() > comp.length())
				{
					// store chars in extraChars[][0]
					String[] echars = new String[3];
					int h = fullcomp.lastIndexOf(comp);
					if (h != -1)
					{
						if (h > 0)
						{
							String ech = fullcomp.substring(0, h);
							echars[0] = ech;
						}
						if (!fullcomp.endsWith(comp))
						{
							String ech = fullcomp.substring(h + comp.length());
							echars[1] = ech;
						}
					}
					else //using whole phrase instead of word
					{
						// If punctuation inside the key was removed, the key is not a substring of
						// the raw text. Then only a leading punctuation character and up to two
						// trailing ones are kept, tag brackets excluded, and the whole raw phrase
						// goes into echars[2].
						int k = 0;
						char space = fullcomp.charAt(k);
						if (space == ' ')
						{
							k++;
						}
						if (fullcomp.length() > k)
						{
							char cs = fullcomp.charAt(k);
							if (AppPreferences.punctuationString.indexOf(cs) != -1 && cs != '<')
							{
								echars[0] = Character.toString(cs);
							}
						}
						k++;
						if (fullcomp.length() > k)
						{
							char ce = fullcomp.charAt(fullcomp.length()-1);
							if (AppPreferences.punctuationString.indexOf(ce) != -1 && ce != '>')
							{
								k++;
								if (fullcomp.length() > k)
								{
									char ce2 = fullcomp.charAt(fullcomp.length()-2);
									if (AppPreferences.punctuationString.indexOf(ce2) != -1 && ce2 != '>')
									{
										echars[1] = Character.toString(ce2) + Character.toString(ce);
									}
									else
										echars[1] = Character.toString(ce);
								}
								else
									echars[1] = Character.toString(ce);
							}
						}

						// store the whole phrase
						echars[2] = fullcomp;
					}
					extraChars[i][0] = echars;
				}
				if (prefcomp != null) comp = prefcomp;
			}
			else
				fullcomp = null;
			// Longer spans are built one word at a time. Their raw text grows by the next
			// wordsArray entry, which already holds its separator.
			for (int j = i+1; j < str.length; j++)
			{
				comp = comp + wordSeparatorSource + str[j];
				keysArray[i][j] = comp;
				String prefcomp = null;
				if (prefixMatch)
				{
					prefcomp = comp;
					comp = fullkeysArray[i][j];
				}
				if (fullcomp != null)
				{
					fullcomp += wordsArray[j];
					if (fullcomp.length() > comp.length())
					{
						// store chars in extraChars[][j]
						String[] echars = new String[3];
						int h = fullcomp.lastIndexOf(comp);
						if (h != -1)
						{
							if (h > 0)
							{
								String ech = fullcomp.substring(0, h);
								echars[0] = ech;
							}
							if (!fullcomp.endsWith(comp))
							{
								String ech = fullcomp.substring(h + comp.length());
								echars[1] = ech;
							}
						}
						else //using whole phrase instead of word
						{
							int k = 0;
							char space = fullcomp.charAt(k);
							if (space == ' ')
							{
								k++;
							}
							if (fullcomp.length() > k)
							{
								char cs = fullcomp.charAt(k);
								if (AppPreferences.punctuationString.indexOf(cs) != -1 && cs != '<')
								{
									echars[0] = Character.toString(cs);
								}
							}
							k++;
							if (fullcomp.length() > k)
							{
								char ce = fullcomp.charAt(fullcomp.length()-1);
								if (AppPreferences.punctuationString.indexOf(ce) != -1 && ce != '>')
								{
									k++;
									if (fullcomp.length() > k)
									{
										char ce2 = fullcomp.charAt(fullcomp.length()-2);
										if (AppPreferences.punctuationString.indexOf(ce2) != -1 && ce2 != '>')
										{
											echars[1] = Character.toString(ce2) + Character.toString(ce);
										}
										else
											echars[1] = Character.toString(ce);
									}
									else
										echars[1] = Character.toString(ce);
								}
							}

							// store the whole phrase
							echars[2] = fullcomp;
						}
						extraChars[i][j] = echars;
					}
				}
				if (prefcomp != null) comp = prefcomp;
			}
		}
	}


	public int getAccuracy()
	{
		// The float accuracy is truncated, so 99.9 reports 99.
		return (int)totalproc;
	}


	public int getContextPercent()
	{
		return contextProc;
	}


	/**
	 * Pair of translation and translation with marked words.
	 */
	public synchronized String[] translate(String query, String queryTagged)
	{
		// Synchronized because it rebuilds this instance's key arrays and buffers. MTRefinement's
		// masking is reset and this parser registered with it before fragments are masked during
		// lookup.
		MTRefinement.resetMasking();
		MTRefinement.setParser(this);

		makeSourceElements(query, queryTagged);

		// Runs before lookup so it can use the fragment matches already in memoryMap; it edits the
		// bestFuzzies arrays in place.
		if (AppPreferences.fuzzyCorrector)
			correctFuzzyMatches();

		targetSegment = new StringBuffer("");
		targetFormat = new StringBuffer("");
		running = true;
		totalproc = 0;
		length = keysArray.length;
		// A whole-segment hit in exactMemory skips assembly. Otherwise each start index looks up
		// its longest matching span, and the lookup moves i to the end of that span, so i++
		// resumes after it. stop() ends the loop early by clearing running.
		if (!exactMemory())
		{
			// npass ends as the number of iterations minus one, and the accuracy is the summed
			// proc values times (length - npass)/length times 100. For example, four words matched
			// as a two-word span and then two single words: totalproc 0.5+0.25+0.25=1, npass 2,
			// accuracy 1*(2/4)*100=50.
			float npass = -1;
			if (matchType == 0)
			{
				for (i = 0; i < keysArray.length && running; i++)
				{
					fragmentPriority = -1;
					translatedEntry.setLength(0);
					translatedEntryFormat.setLength(0);
					findEntry(i, 0);
					npass++;
				}
			}
			else
			{
				for (i = 0; i < keysArray.length && running; i++)
				{
					fragmentPriority = -1;
					translatedEntry.setLength(0);
					translatedEntryFormat.setLength(0);
					findExactEntry(i, 0);
					npass++;
				}
			}
			if (totalproc > 0)
				totalproc = totalproc * ((length - npass)/length) * 100;
		}
		String[] r = new String[2];
		String tF = targetFormat.toString();
		if (targetSegment.length() > 0)
		{
			// A trailing separator left by the last fragment is removed unless the source itself
			// ends with one.
			char endChar = targetSegment.charAt(targetSegment.length()-1);
			if (Character.toString(endChar).equals(wordSeparatorSource) && !sourceSegment.endsWith(wordSeparatorSource))
				targetSegment.deleteCharAt(targetSegment.length()-1);
		}
		String tS = targetSegment.toString();
		if (AppPreferences.replacePunctAtTransfer)
		{
			// The text is padded with separators so punctuation at its edges is handled by the
			// replacement, and the padding is stripped again afterwards.
			tS = WorkflowView.replacePunctCharacters(wordSeparatorSource + tS + wordSeparatorSource);
			if (tS.startsWith(wordSeparatorSource))
			{
				int wl = wordSeparatorSource.length();
				tS = tS.substring(wl);
			}
			if (tS.endsWith(wordSeparatorSource))
			{
				int wl = wordSeparatorSource.length();
				tS = tS.substring(0, tS.length() - wl);
			}
		}
		// Index 0 holds the formatted target, index 1 the plain target.
		r[0] = tF;
		r[1] = tS;
		return r;
	}


	/**
	 * Stops matching process if user wants so.
	 */
	public void stop()
	{
		running = false;
	}


	/**
	 * Tries the single word at sindex, then every longer span. found becomes true if any of them
	 * hits, and proc reflects the longest hit. A miss copies the source word, with the punctuation
	 * around it, into the output.
	 */
	private void findEntry(int sindex, int nindex)
	{
		step = 1;
		if (shortTermMemory(sindex, nindex))
		{
			found = true;
			proc = step/length;
		}
		else
		{
			found = false;
		}
		findNextEntry(sindex);
		if (!found)
		{
			String[] echar = null;
			if (extraChars != null)
				echar = (String[])extraChars[sindex][0];
			// With prefix matching the unprefixed word is copied, so prefixes do not show in the
			// output.
			if (!prefixMatch)
				showNotFoundEntries(keysArray[sindex][0], echar);
			else
				showNotFoundEntries(fullkeysArray[sindex][0], echar);
		}
		else
		{
			totalproc += proc;
			showFoundEntries();
		}
	}


	private void findNextEntry(int sindex)
	{
		// Every span is tried even after a miss, so a longer span can hit after a shorter one
		// fails. Each hit moves i and replaces the entry buffers, so the longest hit is the one
		// emitted.
		for (int nindex = sindex+1; nindex < keysArray.length; nindex++)
		{
			step++;
			if (shortTermMemory(sindex, nindex))
			{
				i = nindex;
				found = true;
				proc = step/length;
			}
		}
	}


	/**
	 * Same steps as findEntry; translate chooses between them by matchType.
	 */
	private void findExactEntry(int sindex, int nindex)
	{
		step = 1;
		if (shortTermMemory(sindex, nindex))
		{
			found = true;
			proc = step/length;
		}
		else
		{
			found = false;
		}
		findNextExactEntry(sindex);
		if (!found)
		{
			String[] echar = null;
			if (extraChars != null)
				echar = (String[])extraChars[sindex][0];
			if (!prefixMatch)
				showNotFoundEntries(keysArray[sindex][0], echar);
			else
				showNotFoundEntries(fullkeysArray[sindex][0], echar);
		}
		else
		{
			totalproc += proc;
			showFoundEntries();
		}
	}


	private void findNextExactEntry(int sindex)
	{
		for (int nindex = sindex+1; nindex < keysArray.length; nindex++)
		{
			step++;
			if (shortTermMemory(sindex, nindex))
			{
				i = nindex;
				found = true;
				proc = step/length;
			}
		}
	}


	/**
	 * When the whole raw phrase was stored it is copied as is; otherwise the word is surrounded by
	 * its leading and trailing extra characters.
	 */
	private void showNotFoundEntries(String nf, String[] echar)
	{
		StringBuilder sb = new StringBuilder();
		if (echar != null)
		{
			String one = echar[0];
			String two = echar[1];
			String three = echar[2];
			if (three != null)
			{
				sb.append(three);
			}
			else
			{
				if (one != null)
				{
					sb.append(one);
				}
				sb.append(nf);
				if (two != null)
				{
					sb.append(two);
				}
			}
		}
		else
			sb.append(nf);
		String notFound = sb.toString();
		// With trimInsertion set, unmatched source text is left out of the plain target but still
		// shown in the formatted one.
		if (!AppPreferences.trimInsertion)
			targetSegment.append(notFound);
		int ind = notFound.indexOf("<");
		if (ind != -1)
			notFound = notFound.replaceAll(tags, "");
		String nff = XMLHelper.resolveXMLEntities2(notFound);
		// After a match, a leading separator is kept outside the no-match span so only the word is
		// colored. Languages without separators get no span.
		if (matchFound && wordSeparatorSource.length() > 0 && nff.startsWith(wordSeparatorSource))
		{
			targetFormat.append(wordSeparatorSource);
			String nfff = nff.substring(wordSeparatorSource.length());
			targetFormat.append(HTMLFormat.noMatchColorHTML).append(nfff).append("</span>");
		}
		else if (wordSeparatorSource.length() > 0)
		{
			targetFormat.append(HTMLFormat.noMatchColorHTML).append(nff).append("</span>");
		}
		else
			targetFormat.append(nff);
		// Clearing matchFound makes the next unmatched word keep its separator inside the span.
		matchFound = false;
	}


	/**
	 * The buffers hold only the longest hit for the current start, because a longer hit clears
	 * them before appending.
	 */
	private void showFoundEntries()
	{
		if (translatedEntry.length() > 0)
			targetSegment.append(translatedEntry);
		if (translatedEntryFormat.length() > 0)
			targetFormat.append(translatedEntryFormat);
	}

	public boolean tagsInserted() {
		return tagsInserted;
	}


	/**
	 * Looks for given key index in DB of last matching.
	 */
	private boolean shortTermMemory(int sindex, int nindex)
	{
		// Looks the span up in the superglossary, then memoryMap, then the term pattern rules. The
		// prefixed key is used for the maps, the unprefixed fullKey for pattern rules and reports.
		// A hit is cleaned, case-adapted, masked for MT, wrapped with the span's extra characters
		// and appended to the entry buffers.
		String e;
		String key = keysArray[sindex][nindex];
		String fullKey;
		if (!prefixMatch)
			fullKey = key;
		else
			fullKey = fullkeysArray[sindex][nindex];
		CaseInsensitiveString cisKey = new CaseInsensitiveString(key, false);
		e = (String) superglossaryMap.get(cisKey);
		if (e == null)
		{
			FragmentMatch fr = (FragmentMatch) memoryMap.get(cisKey);
			if (fr != null)
			{
				e = fr.getTarget();
				fragmentPriority = fr.getPriority();
			}
			else
			{
				String fkey = fullKey.trim();
				// A pattern hit is remembered under the lookup key so a later segment pattern can
				// reuse it for a placeholder. It is reported as an assembled fragment with
				// priority 2.
				String p = getSegmentPattern(fkey, true);
				if (p != null && p.length() > 0)
				{
					CaseInsensitiveString cisKey2 = new CaseInsensitiveString(key, false);
					matchedPatternsMap.put(cisKey2, p);
					key = fkey;
					e = p;
					fragmentPriority = 2;
					FragmentMatch fm = new FragmentMatch(key, key, e, "CT", false, 8,
							2, 0, 2, 0);
					event.addAssembledFragmentMatch(fm);
				}
			}
		}
		else
		{
			String s = fullKey.trim();
			fragmentPriority = 2;
			FragmentMatch fm = new FragmentMatch(s, s, e, "CT", false, 9,
					2, 0, 2, 0);
			event.addAssembledFragmentMatch(fm);
		}
		if (e != null)
		{
			// A longer span replaces what a shorter span from the same start produced.
			if (nindex > 0)
			{
				translatedEntry.setLength(0);
				translatedEntryFormat.setLength(0);
			}

			// If the source span ends in a letter or digit, a trailing punctuation mark on the
			// translation is dropped, though currency symbols and tag ends stay. The span's own
			// trailing characters come back from extraChars. For example, key world with target
			// Welt. gives Welt. The first character is handled the same way.
			if (e.length() > 0)
			{
				char lastChar = key.charAt(key.length()-1);
				if (Character.isLetterOrDigit(lastChar))
				{
					lastChar = e.charAt(e.length()-1);
					if (!Character.isLetterOrDigit(lastChar) && Character.getType(lastChar) != Character.CURRENCY_SYMBOL &&
							lastChar != '>')
						e = e.substring(0, e.length()-1);
				}
			}
			if (e.length() > 0)
			{
				char firstChar = key.charAt(0);
				if (Character.isLetterOrDigit(firstChar))
				{
					firstChar = e.charAt(0);
					if (!Character.isLetterOrDigit(firstChar) && Character.getType(firstChar) != Character.CURRENCY_SYMBOL &&
							firstChar != '<')
						e = e.substring(1);
				}
			}

			if (e.length() > 0)
			{
				// In sentence mode only the span at the start of the segment has its case adapted;
				// otherwise every span does. The autocomplete provider is told about each changed
				// phrase.
				if (AppPreferences.caseAdaptation)
				{
					if (AppPreferences.caseAdaptationSentence)
					{
						if (sindex == 0)
						{
							String f = XMLHelper.adaptCase(key, e);
							if (!f.equals(e))
							{
								if (autocomplete != null)
									autocomplete.getAssembledPhrases(f, true);
								e = f;
							}
						}
					}
					else
					{
						String f = XMLHelper.adaptCase(key, e);
						if (!f.equals(e))
						{
							if (autocomplete != null)
								autocomplete.getAssembledPhrases(f, true);
							e = f;
						}
					}
				}

				// Masking for MT correction happens only when fragment adjustment by MT is off,
				// and, when a priority is required, only for fragments whose priority is 2.
				if (AppPreferences.correctAA && !AppPreferences.fragmentAdjustmentMT &&
					(!AppPreferences.correctAAPriority || fragmentPriority == 2))
					MTRefinement.maskFragment(fullKey, e);

				if (extraChars != null)
				{
					String[] echar = (String[])extraChars[sindex][nindex];
					if (echar != null)
					{
						String one = echar[0];
						String two = echar[1];
						String three = echar[2];
						// Leading and trailing extras are added only if the translation does not
						// already start or end with them, and brackets already present are not
						// doubled. For targets without separators the extras are trimmed first.
						if (one != null)
						{
							if (wordSeparatorTarget.length() == 0)
								one = one.trim();
							if (!e.trim().startsWith(one))
							{
								one = isStartPairPuncutationPresent(e, one);
								e = one + e;
							}
						}
						if (two != null)
						{
							if (wordSeparatorTarget.length() == 0)
								two = two.trim();
							if (!e.trim().endsWith(two))
							{
								two = isEndPairPuncutationPresent(e, two);
								e = e + two;
							}
						}
						// For a whole raw phrase, tags are transferred from it into the
						// translation, and its leading separator is written before the entry.
						if (three != null)
						{
							if (wordSeparatorTarget.length() == 0)
								three = three.trim();
							e = XMLHelper.transferTags(three, e);
							if (wordSeparatorTarget.length() > 0 && three.startsWith(wordSeparatorTarget))
							{
								translatedEntry.append(wordSeparatorTarget);
								translatedEntryFormat.append(wordSeparatorTarget);
							}
						}
					}
				}
				// When the source has no separators but the target has, each fragment is padded
				// with the target separator, without doubling one already at the end of the
				// buffer.
				if (wordSeparatorSource.length() == 0 && wordSeparatorTarget.length() > 0)
				{
					if (translatedEntry.length() > 0 && !translatedEntry.toString().endsWith(wordSeparatorTarget))
						e = wordSeparatorTarget + e;
					e = e + wordSeparatorTarget;
				}
				// The plain buffer keeps tags; the formatted buffer gets the text without x tags
				// and with entities resolved by XMLHelper.
				translatedEntry.append(e);
				int ind = e.indexOf("<");
				if (ind != -1)
					e = e.replaceAll(tags, "");
				String ee = XMLHelper.resolveXMLEntities2(e);
				if ((wordSeparatorTarget.length()>0) && ee.startsWith(wordSeparatorTarget))
				{
					translatedEntryFormat.append(wordSeparatorTarget);
					String eee = ee.substring(wordSeparatorTarget.length());
					translatedEntryFormat.append(eee);
				}
				else
					translatedEntryFormat.append(ee);
			}
			else
			{
				// An empty translation still counts as a hit and adds nothing.
				translatedEntry.append(e);
				translatedEntryFormat.append(e);
			}
			matchFound = true;
			return true;
		}
		return false;
	}


	/**
	 * Tries the whole segment in order: the perfect TM results with tags reinserted into the
	 * tagged source, then the first result untagged, then the superglossary, memoryMap and segment
	 * pattern rules for the full sentence. A hit fills the entry buffers, sets totalproc and
	 * flushes them. Returning false sends translate into word-by-word assembly.
	 */
	private boolean exactMemory()
	{
		String e = null;
		boolean perfectMatch = false;
		outer: for (int j = 0; j < perfectTUs.size(); j++)
		{
			TMXResult result = (TMXResult) perfectTUs.get(j);
			TranslationUnit tu = result.getPerfectTranslationUnit();
			if (tu instanceof TMXUnit)
			{
				TMXUnit tux = (TMXUnit) tu;
				int[] tags = tux.getTags();
				// Tags are reinserted only when a tagged source was passed to translate and the
				// unit has the same number of tags.
				if (tags != null && tags.length == tagsNumber && sourceSegmentTagged != null)
				{
					String pm = tux.getPerfectMatch();
					if (pm != null)
					{
						e = XMLHelper.reinsertTags(tags, sourceSegmentTagged, pm);
						tagsInserted = true;
						if (!result.sourceDifferent)
							perfectMatch = true;
						contextProc = result.getContextPercent();
						break;
					}
				}
				else // search alternative translations with the same source segment
				{
					while (tux.hasLink())
					{
						tux = (TMXUnit) tux.getLink();
						tags = tux.getTags();
						if (tags != null && tags.length == tagsNumber && sourceSegmentTagged != null)
						{
							String pm = tux.getPerfectMatch();
							if (pm != null)
							{
								e = XMLHelper.reinsertTags(tags, sourceSegmentTagged, pm);
								tagsInserted = true;
								if (!result.sourceDifferent)
									perfectMatch = true;
								continue outer;
							}
						}
					}
				}
			}
		}
		// This fallback takes the first result whatever its context percent, unlike
		// selectExactMatch. It counts as identical only when the segment has no tags.
		if (e == null && perfectTUs.size() > 0)
		{
			TMXResult result = (TMXResult) perfectTUs.get(0);
			TranslationUnit tu = result.getPerfectTranslationUnit();
			e = tu.getPerfectMatch();
			contextProc = result.getContextPercent();
			if (tagsNumber == 0)
			{
				tagsInserted = true;
				if (!result.sourceDifferent)
					perfectMatch = true;
			}
		}
		if (e != null)
		{
			translatedEntry.append(e);
			int ind = e.indexOf("<");
			if (ind != -1)
				e = e.replaceAll(tags, "");
			String ee = XMLHelper.resolveXMLEntities2(e);
			translatedEntryFormat.append(ee);
			if (perfectMatch)
				totalproc = 101;
			else
				totalproc = 100;
			showFoundEntries();
			return true;
		}
		// exactSegment is the prefixed, punctuation-free sentence; pattern rules get the raw
		// sourceSegment instead.
		CaseInsensitiveString cisKey = new CaseInsensitiveString(exactSegment, false);
		e = (String) superglossaryMap.get(cisKey);
		if (e == null)
		{
			FragmentMatch fr = (FragmentMatch) memoryMap.get(cisKey);
			if (fr != null)
				e = fr.getTarget();
			if (e == null)
				e = getSegmentPattern(sourceSegment, false);
		}
		if (e != null)
		{
			if (AppPreferences.caseAdaptation)
			{
				String f = XMLHelper.adaptCase(exactSegment, e);
				if (!f.equals(e))
				{
					if (autocomplete != null)
						autocomplete.getAssembledPhrases(f, false);
					e = f;
				}
			}
			// Only the leading extras of the first word and the trailing extras of the last word
			// are restored, for example an opening quote and the final full stop.
			if (extraChars != null)
			{
				// first word in segment
				String[] echar = (String[])extraChars[0][0];
				if (echar != null)
				{
					String one = echar[0];
					if (one != null)
					{
						if (wordSeparatorTarget.length() == 0)
							one = one.trim();
						if (!e.trim().startsWith(one))
						{
							one = isStartPairPuncutationPresent(e, one);
							e = one + e;
						}
					}
				}
				// last word in segment
				echar = (String[])extraChars[extraChars.length-1][0];
				if (echar != null)
				{
					String two = echar[1];
					if (two != null)
					{
						if (wordSeparatorTarget.length() == 0)
							two = two.trim();
						if (!e.trim().endsWith(two))
						{
							two = isEndPairPuncutationPresent(e, two);
							e = e + two;
						}
					}
				}
			}
			translatedEntry.append(e);
			int ind = e.indexOf("<");
			if (ind != -1)
				e = e.replaceAll(tags, "");
			String ee = XMLHelper.resolveXMLEntities2(e);
			translatedEntryFormat.append(ee);
			// A whole-segment lookup from these maps scores 100.
			totalproc = 100;
			showFoundEntries();
			return true;
		}
		return false;
	}


	/**
	 * matching rules from segment patterns
	 * @param source
	 * @param term
	 */
	private String getSegmentPattern(String source, boolean term)
	{
		// Returns the target of the matching rule with each placeholder filled. It returns null
		// when no rule matches, the target has no placeholders, or a placeholder cannot be filled.
		// Input equal to the rule's default source returns its default target directly.
		String e = null;

		SegmentPatternString spsKey = new SegmentPatternString(source, null, false, false);
		SegmentPatternString spsOriginal;
		if (!term)
			spsOriginal = (SegmentPatternString) segmentPatternsMap.get(spsKey);
		else
			spsOriginal = (SegmentPatternString) termPatternsMap.get(spsKey);
		if (spsOriginal != null)
		{
			String sd = spsOriginal.getDefaultSource();
			if (sd != null && sd.equals(source))
			{
				e = spsOriginal.getDefaultTarget();
				return e;
			}
			// Map from placeholder number to the source text it covered, taken from the stored
			// rule.
			Map smap = spsOriginal.getSourceFragmentsMap();

			String target = spsOriginal.getTarget();
			Matcher m = patternSegment.matcher(target);
			StringBuffer sb = new StringBuffer();
			boolean found = false;
			while (m.find())
			{
				found = true;
				String defaultTargetTerm = null;
				String g = m.group();
				int ie = g.indexOf('=');
				if (ie == -1) {
					ie = g.length()-1;
				} else {
					defaultTargetTerm = g.substring(ie + 1, g.length()-1);
				}
				String d = g.substring(1, ie);
				if (smap == null)
					return null;
				String sourceTerm = (String) smap.get(d);
				if (sourceTerm == null)
					return null;
				// A placeholder's source text is looked up in this order: superglossary,
				// memoryMap, active glossaries, a placeable in the segment (copied unchanged),
				// earlier term pattern results. The '=default' in the target is the last resort.
				if (prefixMatch)
					sourceTerm = makePrefixes(sourceTerm);
				CaseInsensitiveString cisSourceTerm = new CaseInsensitiveString(sourceTerm, false);
				String targetTerm = (String) superglossaryMap.get(cisSourceTerm);
				if (targetTerm == null) {
					FragmentMatch fr2 = (FragmentMatch) memoryMap.get(cisSourceTerm);
					if (fr2 != null)
						targetTerm = fr2.getTarget();
					else
					{
						// try use term from active glossaries
						targetTerm = getGlossaryMatchForPattern(sourceTerm);
						if (targetTerm == null) {
							// Reaches the workflow through the main view, so this path depends on
							// that view being available.
							Workflow flow = MainClass.getMainView().getWorkflowView().getWorkflowManager().getWorkflow();
							if (flow.hasPlaceableInSegment(sourceTerm))
								targetTerm = sourceTerm;
							else
								targetTerm = (String) matchedPatternsMap.get(cisSourceTerm);
						}
					}
				}
				// quoteReplacement keeps '$' and backslashes in the term literal.
				if (targetTerm != null)
					m.appendReplacement(sb, Matcher.quoteReplacement(targetTerm));
				else if (defaultTargetTerm != null)
					m.appendReplacement(sb, Matcher.quoteReplacement(defaultTargetTerm));
				else
					return null;
			}
			if (!found)
				return null;
			m.appendTail(sb);
			e = sb.toString();
		}
		return e;
	}


	/**
	 * Normalized key with inside beginning of words as matching.
	 */
	private static String makePrefixes(String key)
	{
		// Shortens each space-separated word to the prefix used for matching. A local memory that
		// knows a prefix boundary for the word decides first. Otherwise a word of at least
		// memPrefixLength characters is cut to memPrefixAccuracy percent of its length, not below
		// memPrefixLength, or to exactly memPrefixLength when the accuracy is 0. For example, with
		// 4 and 70, translation (11 letters) becomes transla and cat stays cat.
		int min = AppPreferences.memPrefixLength;
		int proc = AppPreferences.memPrefixAccuracy;
		StringBuilder sb = new StringBuilder();
		String arr[] = key.split(" ");
		for (int i = 0; i < arr.length; i++)
		{
			boolean hasPrefix = false;
			String string = arr[i];
			Iterator it = localMemories.iterator();
			while (it.hasNext())
			{
				Memory mem = (Memory) it.next();
				int[] parr = mem.getTMX().getTUMap().getPrefixLength(string);
				if (parr != null)
				{
					// The memory returns either a start and an end offset, or an end offset with
					// -1 as the second value.
					int pipe = parr[0];
					int pipe2 = parr[1];
					if (pipe2 != -1)
					{
						string = string.substring(pipe, pipe2);
					}
					else
						string = string.substring(0, pipe);
					hasPrefix = true;
					break;
				}
			}
			if (!hasPrefix)
			{
				// cut the word to the configured prefix length and accuracy
				int ai = string.indexOf('\'');
				if (ai != -1)
				{
					String s = string.substring(ai+1);
					int len = s.length();
					if (len >= min)
					{
						if (proc == 0)
							string = s.substring(0, min);
						else
						{
							int newlen = len*proc/100;
							if (newlen < min)
								newlen = min;
							string = s.substring(0, newlen);
						}
					}
				}
				else
				{
					int len = string.length();
					if (len >= min)
					{
						if (proc == 0)
							string = string.substring(0, min);
						else
						{
							int newlen = len*proc/100;
							if (newlen < min)
								newlen = min;
							string = string.substring(0, newlen);
						}
					}
				}
			}
			sb.append(string);
			if (i < arr.length-1)
				sb.append(" ");
		}
		return sb.toString();
	}


	public String getSegmentForMTCorrection()
	{
		// Unprefixed, normalized segment from the last makeSourceElements call.
		return exactSegmentNoPrefix;
	}


	private String getMemoryMatchForFuzzyTarget(String s)
	{
		// Returns the first non-empty direct match, then virtual match, across local memories in
		// list order, or null.
		String e = null;
		Iterator it = localMemories.iterator();
		while (it.hasNext())
		{
			Memory mem = (Memory) it.next();
			TranslationUnitMap map = mem.getTMX().getTUMap();
			e = map.getMatch(s);
			if (e != null && e.length() > 0)
				return e;
			e = map.getVirtualMatch(s);
			if (e != null && e.length() > 0)
				return e;
		}
		return null;
	}


	private String getGlossaryMatchForFuzzyTarget(String s, String fuzzyTarget)
	{
		// Only a glossary target that occurs literally in the fuzzy target is returned, because
		// the caller replaces that text.
		if (glossaries == null)
			return null;
		Iterator it = glossaries.iterator();
		while (it.hasNext())
		{
			GlossaryResource gloss = (GlossaryResource) it.next();
			List targets = gloss.getMatch(s, false);
			for (int j = 0; j < targets.size(); j++) {
				String tar = (String) targets.get(j);
				if (tar.length() > 0 && fuzzyTarget.indexOf(tar) != -1)
					return tar;
			}
		}
		return null;
	}


	private String getGlossaryMatchForPattern(String s)
	{
		// Returns the first non-empty target for s from the active glossaries, in list order.
		if (glossaries == null)
			return null;
		Iterator it = glossaries.iterator();
		while (it.hasNext())
		{
			GlossaryResource gloss = (GlossaryResource) it.next();
			List targets = gloss.getMatch(s, true);
			for (int j = 0; j < targets.size(); j++) {
				String tar = (String) targets.get(j);
				if (tar.length() > 0)
					return tar;
			}
		}
		return null;
	}


	/**
	 * Corrects target MT segment.
	 */
	public synchronized String correctMT(String target)
	{
		// For each gathered fragment whose source occurs in the segment and whose target occurs in
		// the MT output, swaps that target for the superglossary translation when one exists and
		// differs. With an empty memoryMap the text comes back unchanged.
		if (!memoryMap.isEmpty())
		{
			Collection col = memoryMap.values();
			Iterator iterator = col.iterator();
			while (iterator.hasNext())
			{
				FragmentMatch fm = (FragmentMatch) iterator.next();
				String s = fm.getSource();
				String t = fm.getTarget();
				int is = exactSegmentNoPrefix.indexOf(s);
				int it = target.indexOf(t);
				if (is != -1 && it != -1)
				{
					CaseInsensitiveString cisKey = new CaseInsensitiveString(s, false);
					String e = (String) superglossaryMap.get(cisKey);
					if (e != null && !e.equals(t))
						target = target.replace(t, e);
				}
			}
		}
		return target;
	}


	/**
	 * Corrects targets of the best fuzzy matches with known fragments and placeables.
	 */
	private void correctFuzzyMatches()
	{
		// Each bestFuzzies entry is an Object[] read at fixed positions: 1 fuzzy source, 2 fuzzy
		// target (rewritten in place), 3 and 7 match matrices over the fuzzy source and the
		// current segment, 4 whether prefixes apply, 6 the current segment. Position 13 is set to
		// true when the target changed. A matrix slot is non-null where a matched run starts, and
		// its array length is the run's length.
		if (bestFuzzies != null && bestFuzzies.length > 0)
		{
			Workflow flow = MainClass.getMainView().getWorkflowView().getWorkflowManager().getWorkflow();
			// Records segment text already substituted so the edge handling below does not add it
			// again.
			HashSet keyWords = new HashSet();
			for (int i = 0; i < bestFuzzies.length; i++)
			{
				Object object = bestFuzzies[i];
				if (object != null)
				{
					Object[] arr = (Object[])object;
					String fuzzyKey = (String)arr[1];
					String fuzzyEntry = (String)arr[2];
					boolean fuzzyPrefix = (Boolean)arr[4];

					String segment;
					if (fuzzyPrefix)
						segment = exactSegment;
					else
						segment = exactSegmentNoPrefix;

					if (fuzzyKey != null)
					{
						if (fuzzyEntry.length() > 0)
						{
							int[][] matrix = (int[][])arr[3];
							int sint = 0;
							// Walks the matched runs of the fuzzy source in order. For each run
							// found in the rest of the segment, the segment text before it is new
							// content (keyword), and the fuzzy source text since the previous run
							// is what it replaces (nf). For example, fuzzy Save report now,
							// segment Save draft now, runs at 0 and 11: keyword draft, nf report.
							for (int j = 0; j < matrix.length; j++)
							{
								if (matrix[j] != null)
								{
									int len = matrix[j].length;
									String s = fuzzyKey.substring(j, j+len);
									int si = segment.indexOf(s);
									if (si != -1)
									{
										String keyword = segment.substring(0, si).trim();
										if (keyword.length() > 0)
										{
											String nf = fuzzyKey.substring(sint, j).trim();
											if (nf.length() > 0)
											{
												// Two placeables are swapped literally in the
												// target. Otherwise the keyword's known translation
												// replaces nf's translation, found through
												// glossaries (all literal occurrences) or memories
												// (first regex match, prefix-tolerant when
												// prefixMatch).
												if (flow.hasPlaceableInSegment(keyword) && flow.hasPlaceableInAll(nf))
												{
													fuzzyEntry = fuzzyEntry.replace(nf, keyword);
													arr[2] = fuzzyEntry;
													arr[13] = true;
													keyWords.add(keyword);
												}
												else
												{
													CaseInsensitiveString cis = new CaseInsensitiveString(keyword, false);
													String targetWord = (String) superglossaryMap.get(cis);
													if (targetWord == null)
													{
														FragmentMatch fr = (FragmentMatch) memoryMap.get(cis);
														if (fr != null)
															targetWord = fr.getTarget();
													}
													if (targetWord != null)
													{
														String e;
														// first try glossaries
														if ((e = getGlossaryMatchForFuzzyTarget(nf, fuzzyEntry)) != null)
														{
															fuzzyEntry = fuzzyEntry.replace(e, targetWord);
															arr[2] = fuzzyEntry;
															arr[13] = true;
															keyWords.add(keyword);
														}
														// failed? then try memories
														else if ((e = getMemoryMatchForFuzzyTarget(nf)) != null)
														{
															if (prefixMatch)
																e = prepareTargetPrefix(e);
															else
																e = Pattern.quote(e);
															fuzzyEntry = fuzzyEntry.replaceFirst(e, Matcher.quoteReplacement(targetWord));
															arr[2] = fuzzyEntry;
															arr[13] = true;
															keyWords.add(keyword);
														}
													}
												}
											}
										}
										// The segment is consumed through the end of the run, so
										// the next run is searched after it.
										segment = segment.substring(si+s.length());
									}
									// Skips the rest of the run; the loop's own increment then
									// moves past its last character.
									sint = j+len;
									if (len > 0)
										j += len-1;
								}
							}
							// Segment text left after the last run is paired with the fuzzy source
							// text after the last run and handled the same way.
							if (segment.length() > 0)
							{
								String keyword = segment.trim();
								if (keyword.length() > 0)
								{
									if (sint < fuzzyKey.length())
									{
										String nf = fuzzyKey.substring(sint).trim();
										if (flow.hasPlaceableInSegment(keyword) && flow.hasPlaceableInAll(nf))
										{
											fuzzyEntry = fuzzyEntry.replace(nf, keyword);
											arr[2] = fuzzyEntry;
											arr[13] = true;
											keyWords.add(keyword);
										}
										else
										{
											CaseInsensitiveString cis = new CaseInsensitiveString(keyword, false);
											String targetWord = (String) superglossaryMap.get(cis);
											if (targetWord == null)
											{
												FragmentMatch fr = (FragmentMatch) memoryMap.get(cis);
												if (fr != null)
													targetWord = fr.getTarget();
											}
											if (targetWord != null)
											{
												String e;
												// first try glossaries
												if ((e = getGlossaryMatchForFuzzyTarget(nf, fuzzyEntry)) != null)
												{
													fuzzyEntry = fuzzyEntry.replace(e, targetWord);
													arr[2] = fuzzyEntry;
													arr[13] = true;
													keyWords.add(keyword);
												}
												// failed? then try memories
												else if ((e = getMemoryMatchForFuzzyTarget(nf)) != null)
												{
													if (prefixMatch)
														e = prepareTargetPrefix(e);
													else
														e = Pattern.quote(e);
													fuzzyEntry = fuzzyEntry.replaceFirst(e, Matcher.quoteReplacement(targetWord));
													arr[2] = fuzzyEntry;
													arr[13] = true;
													keyWords.add(keyword);
												}
											}
										}
									}
								}
							}
							// Check extra phrases in source at the beginning and ending of the fuzzy segment
							String currentSegment = (String)arr[6];
							int[][] matrix2 = (int[][])arr[7];
							sint = 0;
							// Collects the segment text before the first run with non-whitespace
							// content; runs made only of spaces are kept in the phrase. sint ends
							// at the last run, so the text after it becomes the last phrase.
							StringBuilder sb = new StringBuilder();
							boolean startIndex = true;
							for (int j = 0; j < matrix2.length; j++)
							{
								if (matrix2[j] != null)
								{
									int[] pos = matrix2[j];
									int len = pos.length;
									if (startIndex)
									{
										String nf = currentSegment.substring(sint, j);
										if (nf.length() > 0)
										{
											if (nf.trim().length() == 0)
											{
												sb.append(nf);
											}
											else
											{
												// Single spaces at the edges of the gap are kept as
												// separators.
												if (nf.charAt(0) == ' ')
												{
													sb.append(' ');
													nf = nf.substring(1);
												}
												if (nf.charAt(nf.length()-1) == ' ')
												{
													nf = nf.substring(0, nf.length()-1);
													sb.append(nf).append(' ');
												}
												else
													sb.append(nf);
											}
										}
										String m = currentSegment.substring(j, j+len);
										if (m.trim().length() > 0)
											startIndex = false;
										else
											sb.append(m);
									}
									sint = j+len;
									if (len > 0)
										j += len-1;
								}
							}
							String ws = "";
							String firstPhrase = sb.toString();
							// A trailing space means the phrase was followed by a space in the
							// segment, so one is inserted between it and the existing target.
							if (firstPhrase.endsWith(" "))
								ws = " ";
							firstPhrase = firstPhrase.trim();
							if (firstPhrase.length() > 0 && !keyWords.contains(firstPhrase))
							{
								// An extra leading phrase is prepended unchanged when it is a
								// placeable, or else through its known translation, unless the
								// target already starts with it.
								if (flow.hasPlaceableInSegment(firstPhrase) && !fuzzyEntry.startsWith(firstPhrase))
								{
									fuzzyEntry = firstPhrase + ws + fuzzyEntry;
									arr[2] = fuzzyEntry;
									arr[13] = true;
								}
								else
								{
									CaseInsensitiveString cis = new CaseInsensitiveString(firstPhrase, false);
									String targetWord = (String) superglossaryMap.get(cis);
									if (targetWord == null)
									{
										FragmentMatch fr = (FragmentMatch) memoryMap.get(cis);
										if (fr != null)
											targetWord = fr.getTarget();
									}
									if (targetWord != null && !fuzzyEntry.startsWith(targetWord))
									{
										fuzzyEntry = targetWord + ws + fuzzyEntry;
										arr[2] = fuzzyEntry;
										arr[13] = true;
									}
								}
							}
							// Text after the last run is appended, placed before a final '.', '?'
							// or '!' when the target ends with one. A placeable is not appended
							// when the target and the phrase both end in a digit.
							if (sint < currentSegment.length())
							{
								ws = "";
								String lastPhrase = currentSegment.substring(sint);
								if (lastPhrase.startsWith(" "))
									ws = " ";
								lastPhrase = lastPhrase.trim();
								if (lastPhrase.length() > 0 && !keyWords.contains(lastPhrase))
								{
									if (flow.hasPlaceableInSegment(lastPhrase))
									{
										if (fuzzyEntry.length() > 0 && !fuzzyEntry.contains(lastPhrase))
										{
											char c = fuzzyEntry.charAt(fuzzyEntry.length()-1);
											if (c != '.' && c != '?' && c != '!')
											{
												char ch = fuzzyEntry.charAt(fuzzyEntry.length()-1);
												char ch2 = lastPhrase.charAt(lastPhrase.length()-1);
												if (!Character.isDigit(ch) || !Character.isDigit(ch2))
												{
													fuzzyEntry = fuzzyEntry + ws + lastPhrase;
													arr[2] = fuzzyEntry;
													arr[13] = true;
												}
											}
											else
											{
												String f = fuzzyEntry.substring(0, fuzzyEntry.length()-1);
												if (f.length() > 0 && !f.endsWith(lastPhrase))
												{
													char ch = f.charAt(f.length()-1);
													char ch2 = lastPhrase.charAt(lastPhrase.length()-1);
													if (!Character.isDigit(ch) || !Character.isDigit(ch2))
													{
														fuzzyEntry = f + ws + lastPhrase + c;
														arr[2] = fuzzyEntry;
														arr[13] = true;
													}
												}
											}
										}
									}
									else
									{
										CaseInsensitiveString cis = new CaseInsensitiveString(lastPhrase, false);
										String targetWord = (String) superglossaryMap.get(cis);
										if (targetWord == null)
										{
											FragmentMatch fr = (FragmentMatch) memoryMap.get(cis);
											if (fr != null)
												targetWord = fr.getTarget();
										}
										if (targetWord != null && !fuzzyEntry.contains(targetWord))
										{
											char c = fuzzyEntry.charAt(fuzzyEntry.length()-1);
											if (c != '.' && c != '?' && c != '!')
											{
												fuzzyEntry = fuzzyEntry + ws + targetWord;
												arr[2] = fuzzyEntry;
												arr[13] = true;
											}
											else
											{
												String f = fuzzyEntry.substring(0, fuzzyEntry.length()-1);
												if (!f.endsWith(targetWord))
												{
													fuzzyEntry = f + ws + targetWord + c;
													arr[2] = fuzzyEntry;
													arr[13] = true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Builds a regular expression matching the word prefixes of the given term.
	 */
	private String prepareTargetPrefix(String term)
	{
		// Builds a regex that finds the words of term in a target by their prefixes, so inflected
		// forms still match. Each word is cut like makePrefixes or at '|' marks, quoted, anchored
		// with \b and allowed any non-space suffix, and words are joined by (\s+). For example,
		// with 4 and 70, annual report gives \b\Qannu\E[^\s]*(\s+)\b\Qrepo\E[^\s]*.
		int min = AppPreferences.memPrefixLength;
		int proc = AppPreferences.memPrefixAccuracy;
		StringBuilder sb = new StringBuilder();
		Pattern pattern = Pattern.compile("\\s+");
		term = term.trim();
		term = term.replaceAll("\\s+", " ");
		String str[] = pattern.split(term);
		for (int i = 0; i < str.length; i++)
		{
			String string = str[i];
			boolean pause = false;
			int newlen = 0;
			int newlen2 = -1;
			int p = string.indexOf('|');
			// One pipe keeps the text before it; two pipes keep the text between them. The end
			// index shifts by one because the first pipe is removed, so ab|cd|ef gives cd.
			if (p != -1)
			{
				newlen = p;
				int p2 = string.indexOf('|', p+1);
				if (p2 != -1)
					newlen2 = p2-1;
				string = string.replace("|", "");
			}
			else if (string.indexOf('*') == -1)
			{
				int len = string.length();
				if (len >= min)
				{
					if (proc == 0)
						newlen = min;
					else
					{
						newlen = len*proc/100;
						if (newlen < min)
							newlen = min;
					}
				}
				else
					newlen = len;
			}
			else
			{
				// Words with '*' are kept whole: the '*' becomes [^\s]* and the word ends at a
				// word boundary instead of taking a suffix.
				newlen = string.length();
				pause = true;
			}

			// A zero length is raised to 1 so no word becomes an empty pattern.
			if (newlen == 0)
				newlen = 1;
			if (string.length() != 0)
			{
				if (newlen2 != -1)
					string = string.substring(newlen, newlen2);
				else
					string = string.substring(0, newlen);

				if (string.startsWith("*"))
				{
					sb.append("\\b[^\\s]*");
					string = string.substring(1);
				}
				else
					sb.append("\\b");

				string = Pattern.quote(string);

				// The '*' sits inside the \Q...\E quote, so the quote is closed around the
				// inserted class and reopened after it.
				if (string.indexOf("*") != -1)
				{
					string = string.replace("*", "\\E[^\\s]*\\Q");
				}
				sb.append(string);

				if (!pause)
					sb.append("[^\\s]*");
				else
					sb.append("\\b");
				if (i < str.length-1)
					sb.append("(\\s+)");
			}
		}
		return sb.toString();
	}


	/**
	 * Removes character from extraChars string if it's already present as corresponding end-pair symbol
	 */
	private String isEndPairPuncutationPresent(String match, String extraChars)
	{
		// Drops each closing bracket from extraChars that already occurs in match. For example,
		// extras ). with match (Text) give ., so the bracket is not doubled.
		StringBuilder sb = new StringBuilder();
		char[] arr = extraChars.toCharArray();
		for (int j = 0; j < arr.length; j++)
		{
			char c = arr[j];
			int k;
			if (c == ')' || c == ']' || c == '}')
			{
				k = match.lastIndexOf(c);
				if (k == -1)
					sb.append(c);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}


	/**
	 * Removes character from extraChars string if it's already present as corresponding start-pair symbol
	 */
	private String isStartPairPuncutationPresent(String match, String extraChars)
	{
		// Same for opening brackets: extras ' (' with match (Text give a single space.
		StringBuilder sb = new StringBuilder();
		char[] arr = extraChars.toCharArray();
		for (int j = 0; j < arr.length; j++)
		{
			char c = arr[j];
			int k;
			if (c == '(' || c == '[' || c == '{')
			{
				k = match.indexOf(c);
				if (k == -1)
					sb.append(c);
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}


	/**
	 * Removes placeholders like '{1=Word}' or '{1}' from segment
	 */
	public static String clearSegmentPattern(String segment)
	{
		// Defaults replace their placeholders, bare placeholders vanish, and a leading '?' is
		// dropped. For example, ?Hello {1=World}{2} becomes Hello World.
		Matcher m = patternSegment.matcher(segment);
		StringBuffer clearedString = new StringBuffer();
		while (m.find())
		{
			String g = m.group();
			String s;
			int e = g.indexOf('=');
			if (e == -1)
				s = "";
			else
				s = g.substring(e + 1, g.length() - 1);
			m.appendReplacement(clearedString, Matcher.quoteReplacement(s));
		}
		m.appendTail(clearedString);
		if (clearedString.length() > 0 && clearedString.charAt(0) == '?')
			clearedString.deleteCharAt(0);
		return clearedString.toString();
	}


	/**
	 * Checks if segment has any placeholders
	 */
	public static boolean isSegmentPattern(String segment)
	{
		// True when at least one {n} or {n=text} placeholder occurs.
		Matcher m = patternSegment.matcher(segment);
		return m.find();
	}


	public static void clearMaps()
	{
		// Clears the four static maps shared by all instances; each instance's memoryMap is left
		// as it is.
		superglossaryMap.clear();
		segmentPatternsMap.clear();
		termPatternsMap.clear();
		matchedPatternsMap.clear();
	}

}
