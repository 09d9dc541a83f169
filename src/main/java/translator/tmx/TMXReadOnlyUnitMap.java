/*
 * Unit map for read-only memories, built on TMXUnitMap. load chains units into a doubly linked
 * list in load order and indexes each one under its source segment after punctuation is stripped
 * and whitespace collapsed, optionally turned into prefixes and compared by case as matchCase
 * says. A unit whose key was already stored gets a link to the earlier unit, forming a chain per
 * key. Source segments starting with '?' go to AssembleParser as patterns instead of the index.
 * The synonym methods add or remove derived units for every source/target pair of alternatives.
 */
package translator.tmx;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.AssembleParser;
import translator.CaseInsensitiveString;
import translator.TranslationUnit;
import translator.TranslationUnitMap;
import translator.XMLHelper;

public class TMXReadOnlyUnitMap extends TMXUnitMap implements TranslationUnitMap {
	/**
	 * Made by createTU and filled by setUnitContents, so createTU must be called first.
	 */
	private TMXReadOnlyUnit newTU;
	/**
	 * Tail of the load-order list; each new unit is attached after it.
	 */
	private TMXReadOnlyUnit loadedTU;

	TMXReadOnlyUnitMap(int capacity) {
		super(capacity);
	}

	public void createTU(String id) {
		newTU = new TMXReadOnlyUnit();
	}

	public TMXReadOnlyUnit getNewTU() {
		return newTU;
	}

	/**
	 * Clears every index and puts each unit again under the new source language. Unlike load, it
	 * applies no normalizeSpace, treats '?' segments like others, and clears the link of a unit
	 * whose key was not taken before.
	 */
	public void switchLang(Collection units) {
		clear();
		sourceMap.clear();
		targetMap.clear();
		prefixes.clear();
		if (roots!=null) {
			roots.clear();
		}
		initProgress(0, units.size(), "Switching the languages");
		loadedSize = 0;
		counter = 0;
		for(Iterator i = units.iterator(); i.hasNext();) {
			TranslationUnit tu = (TranslationUnit) i.next();
			String key = tu.getSegment(sourceLanguage);
			if (key.length() > 0) {
				// Only the first sample+1 indexed keys feed the source and target function maps.
				if (loadedSize <= sample) { // fill in source and target languages maps
					String value = tu.getSegment(targetLanguage);
					fillFunctionSourceMap(key);
					if (value.length() > 0) {
						fillFunctionTargetMap(value);
					}
				}
				key=key.replaceAll(AppPreferences.punctuation,"");
				key=key.trim();
				key=key.replaceAll("\\s+", " ");
				// make prefixes
				if(prefMatch) key = makePrefixes(key);
				if (key.length()>0) { // skip the empty string
					loadedSize++;
					CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);
					Object obj = put(cisKey, tu);
					if (obj != null) {
						TranslationUnit link = (TranslationUnit) obj;
						tu.setLink(link);
					} else {
						tu.setLink(null);
					}
				}
			}
			if (counter % 1000 == 0) {
				updateProgress(counter);
			}
			counter++;
		}
	}
	/**
	 * Each call counts toward the static Memory.totalTUsLoaded and attaches the unit to the list,
	 * even when it is not indexed.
	 */
	public void load(TMXReadOnlyUnit tu) {
		
		// the trial version loads only a limited number of units
		if (AppPreferences.isTrialVersion && Memory.totalTUsLoaded > 1000) {
			return;
		}
		Memory.totalTUsLoaded++;
		if (loadedTU != null) {
			loadedTU.nextTU = tu;
			tu.previousTU = loadedTU;
		}
		loadedTU = tu;
		String key = tu.getSegment(sourceLanguage);

		if (key.length() > 0) {
			char q = key.charAt(0);
			// A '?' unit becomes a pattern, terms when not in segments mode, and returns early, so
			// it is neither indexed nor counted in size.
			if (q == '?') { // load function segment
				String value = tu.getSegment(targetLanguage);
				if(value.length()>0) {
					boolean isTerms = !isSegmentsMode();
					AssembleParser.addToSegmentPatterns(key,value,isTerms);
				}
				return;
			} else {
				if (loadedSize <= sample) { // fill in source and target languages maps
					String value = tu.getSegment(targetLanguage);
					fillFunctionSourceMap(key);
					if (value.length() > 0) {
						fillFunctionTargetMap(value);
					}
				}
				// If the punctuation pattern covered ',' and '!', "Hello,  world!" would become
				// "Hello world" before prefixes are made.
				key = XMLHelper.normalizeSpace(key);
				key = key.replaceAll(AppPreferences.punctuation,"");
				key = key.trim();
				key=key.replaceAll("\\s+", " ");
				// make prefixes
				if(prefMatch) key = makePrefixes(key);
				// A key left empty, such as a source made only of punctuation, is not indexed but
				// still adds to size.
				if (key.length()>0) { // skip the empty string
					loadedSize++;
					CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);
					Object obj = put(cisKey, tu);
					if (obj != null) {
						TranslationUnit link = (TranslationUnit) obj;
						tu.setLink(link);
					}
				}
			}
		}
		size++;
		// A counter of -1 turns progress off; otherwise progress is reported every 1000 units, and
		// at 10000 the counter goes back to 0 after reporting 9999.
		if(counter != -1) {
			counter++;
			if (counter == 10000) {
				counter=0;
				pm.setNote(Integer.toString(size));                    
				updateProgress(9999);
			} else if (counter % 1000 == 0) {
				pm.setNote(Integer.toString(size));
				updateProgress(counter);
			}
		}
	}

	/**
	 * The key is dropped from the virtual map under its raw text and the unit is loaded like any
	 * file unit.
	 */
	public synchronized void setUnitContents(String key, String value) {
		newTU.setSegment(sourceLanguage, key);
		newTU.setSegment(targetLanguage, value);
		CaseInsensitiveString cisKey = new CaseInsensitiveString(key, matchCase);
		virtual.remove(cisKey); // remove
		// load it
		load(newTU);
	}
	
	
	/**
	 * Splits both sides on the separator literally and loads one derived unit per pair: "car|auto"
	 * with target "Wagen" gives car→Wagen and auto→Wagen, each with tu as parent. Empty source
	 * parts are skipped, empty target parts are not, and nothing happens when neither side has
	 * alternatives.
	 */
	public void updateTranslationUnitSynonyms(TranslationUnit tu) {
		String slang = getSourceLang();
		String tlang = getTargetLang();
		String source = tu.getSegment(slang);
		String target = tu.getSegment(tlang);
		if ((source != null && source.length() > 0) && target != null) {
			int pipe = source.indexOf(AppPreferences.alternativesSeparator);
			String[] sources;
			if (pipe != -1) {
				sources = Pattern.compile(AppPreferences.alternativesSeparator, Pattern.LITERAL).split(source);
			} else {
				sources = new String[1];
				sources[0] = source;
			}
			pipe = target.indexOf(AppPreferences.alternativesSeparator);
			String[] targets;
			if (pipe != -1) {
				targets = Pattern.compile(AppPreferences.alternativesSeparator, Pattern.LITERAL).split(target);
			} else {
				targets = new String[1];
				targets[0] = target;
			}
			if (sources.length == 1 && targets.length == 1) return;
			for (int k = 0; k < sources.length; k++) {
				String src = sources[k];
				if (src.length() > 0) {
					for (int m = 0; m < targets.length; m++) {
						String trg = targets[m];
						TMXReadOnlyUnit atu = new TMXReadOnlyUnit();
						atu.setSegment(slang, src);
						atu.setSegment(tlang, trg);
						atu.setParentTranslationUnit(tu);
						load(atu);
					}
				}
			}
		}

	}
	
	
	/**
	 * Removes only derived units found under each alternative source, then follows the link chain
	 * to the first unit read from the file and indexes it again, so the key still finds an
	 * independent unit.
	 */
	public void removeTranslationUnitSynonyms(TranslationUnit tu) {
		String slang = getSourceLang();
		String tlang = getTargetLang();
		String source = tu.getSegment(slang);
		String target = tu.getSegment(tlang);
		if ((source != null && source.length() > 0) && target != null) {
			int pipe = source.indexOf(AppPreferences.alternativesSeparator);
			String[] sources;
			if (pipe != -1) {
				sources = Pattern.compile(AppPreferences.alternativesSeparator, Pattern.LITERAL).split(source);
			} else {
				sources = new String[1];
				sources[0] = source;
			}
			pipe = target.indexOf(AppPreferences.alternativesSeparator);
			String[] targets;
			if (pipe != -1) {
				targets = Pattern.compile(AppPreferences.alternativesSeparator, Pattern.LITERAL).split(target);
			} else {
				targets = new String[1];
				targets[0] = target;
			}
			if (sources.length == 1 && targets.length == 1) return;
			for (int k = 0; k < sources.length; k++) {
				String src = sources[k];
				if (src.length() > 0) {
						TranslationUnit atu = getTU(src);
						if (atu != null && atu.hasParent()) {
							removeTU(atu);
							// find other alternatives and other mentions of this source
							while (atu.hasLink()) {
								atu = atu.getLink();
								if (!atu.hasParent()) {  // find an independent link
									// fill the map and prefixes with another alternative
									TMXReadOnlyUnit turo = (TMXReadOnlyUnit) atu;
									reloadKey(turo);
									break;
								}
							}
						}
					}
				}
			}

	}

	/**
	 * Applies the same key normalization as load, without sample filling, linking or counting.
	 */
	private void reloadKey(TMXReadOnlyUnit tu) {
		String key = XMLHelper.normalizeSpace(tu.getSegment(sourceLanguage));
		key = key.replaceAll(AppPreferences.punctuation,"");
		key = key.trim();
		key = key.replaceAll("\\s+", " ");
		if (prefMatch) key = makePrefixes(key);
		if (key.length() > 0) {
			put(new CaseInsensitiveString(key, matchCase), tu);
		}
	}
}
