package translator.mt;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.AssembleParser;
import translator.Placeables;

/**
* A helper for automatic MT correction.
* Contains a procedure for adjusting non-translatable parts of MT responses.
* Also procedures of masking/unmasking of fragments in case
* when the external automatic fragment adjustment parser is not used.
*/
public class MTRefinement {
	/**
	 * Both maps share the "{n}" mask as key: source maps it to the original source text, target to
	 * its translation.
	 */
	private static ConcurrentHashMap sourceMaskMap=new ConcurrentHashMap();
	private static ConcurrentHashMap targetMaskMap=new ConcurrentHashMap();
	private static int maskIndex=1;
	private static AssembleParser parser;

	private static Pattern pattern=Pattern.compile("[ .,!?]+");

	/**
	* A helper to set the external assembly parser/adjuster for fragment correction techniques
	*/
	public static void setParser(AssembleParser ap) {
		parser=ap;
	}

	/**
	 * Scans the MT output for the longest run of words, starting at each word, that Placeables
	 * converts, and replaces it. Returns null when nothing changed so callers keep their text.
	 */
	static synchronized String adjustNontranslatable(String mtarget) {
		String[] words=pattern.split(mtarget);
		int sindex=0;
		int eindex=0;
		int slength=mtarget.length();
		String result=mtarget;
		boolean adjusted=false;
		for (int i=0;i<words.length;i++) {
			String key=words[i];
			if (key.length()==0)
				continue;
			// Searches forward from the previous match so repeated words map to the right
			// positions.
			sindex=mtarget.indexOf(key,sindex);
			String part=mtarget.substring(sindex,slength);
			sindex+=key.length();
			for (int j=words.length-1;j>=i;j--) {
				key=words[j];
				eindex=part.lastIndexOf(key)+key.length();
				part=part.substring(0,eindex);
				String npart=Placeables.getConvertedPlaceable(part);
				if (npart!=null) {
					result=result.replace(part,npart);
					adjusted=true;
					// Resumes after the last word of the replaced run.
					sindex+=part.length()-words[i].length();
					i=j;
					break;
				}
				// Drops the last word before trying a shorter run.
				part=part.substring(0,part.length()-key.length());
			}
		}
		if (adjusted)
			return result;
		return null;
	}
	
	/**
	* Helper to modify MT source before send to MT engine
	*/
	public static String maskSource(String source) {
		// Replaces each stored fragment with its mask before sending; map order is unspecified, so
		// overlapping fragments may mask differently.
		if (AppPreferences.correctAA && !sourceMaskMap.isEmpty()) {
			Iterator it=sourceMaskMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry=(Map.Entry)it.next();
				String key = entry.getKey().toString();
				String value = entry.getValue().toString();
				source=source.replace(value,key);
			}
		}
		return source;
	}

	/**
	* Helper to unmask MT target from MT engine in regard to the source/target pair
	* and the selected automatic fragment adjustment mode.
	*/
	public static synchronized String refineMT(String target) {
		if (AppPreferences.correctAA) {
			String adjusted=adjustNontranslatable(target);
			if (adjusted!=null)
				target=adjusted;
			// With the external parser enabled it does the correction and the mask maps are not
			// applied.
			if (AppPreferences.fragmentAdjustmentMT && parser!=null) {
				target=parser.correctMT(target);
			} else {
				if (!targetMaskMap.isEmpty()) {
					Iterator it=targetMaskMap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry entry=(Map.Entry)it.next();
						String key = entry.getKey().toString();
						String value = entry.getValue().toString();
						target=target.replace(key,value);
					}
				}
			}
		}
		return target;
	}

	/**
	* Helper to mask MT source/target pair
	*/
	public static synchronized void maskFragment(String source, String target) {
		source=source.trim();
		target=target.trim();
		// Fragments under four characters are not masked, avoiding replacements inside common
		// short words.
		if (source.length()<4)
			return;
		// Example: the third stored pair gets mask "{3}".
		String mask="{"+String.valueOf(maskIndex)+"}";
		sourceMaskMap.put(mask, source);
		targetMaskMap.put(mask, target);
		maskIndex++;
	}

	/**
	* Clear all the masks
	*/
	public static synchronized void resetMasking() {
		// Masks are only cleared while correction is on; otherwise they persist and the index
		// keeps growing.
		if (AppPreferences.correctAA) {
			maskIndex=1;
			sourceMaskMap.clear();
			targetMaskMap.clear();
		}
	}
}
