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

public class QAView {

    private List tunitsFilter = null;

    private LinkedHashSet tunitsSetFilter = null;

    static private HashMap issuesTMX;


/**
 * Number consistency check. Every run of ASCII digits in the source must appear, as a run, the
 * same number of times in the target; order is ignored. For example, "3 items, 10 days" against
 * "10 days, 3 items" passes, while "3 of 10" against "3 of 100" is flagged.
 */
private void digitsCheckTMX(final TMX tmx){

		Collection tunits = null;

		// Unit set precedence: the filtered units when the preference asks for them and they
		// exist, then the glued view, then every unit in the memory.
		if(AppPreferences.qaFilteredSegments){
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}

		if(tunits == null){

		tunits = tmx.getView().getGluedUnits();
		if(tunits == null)
			tunits = tmx.getTranslationUnits();
		}
		if(tunits == null)
			return;

		TranslationUnitMap map = tmx.getTUMap();
		final String slang = map.getSourceLang();
		final String tlang = map.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String source, target;

		Iterator it = tunits.iterator();
	while(it.hasNext()){
	Object o = it.next();
	if(o == null)
		continue;
	if(!(o instanceof TMXUnit))
		continue;

	tu = (TMXUnit)o;
	tuvt = tu.getTUV(tlang);
	tuvs = tu.getTUV(slang);
	if(tuvt == null || tuvs == null)
			continue;
	target = tuvt.getSegmentText();
	source = tuvs.getSegmentText();
	if(target == null || target.length() == 0)
		continue;

	// Full-width digits are folded to half-width first, so that "１２" in one language and "12" in
	// the other count as the same number.
	if (AppPreferences.noWordSeparatorSourceLanguage)
			source = fullwidth2halfwidth(source);

		if (AppPreferences.noWordSeparatorTargetLanguage)
			target = fullwidth2halfwidth(target);

	final	List sdigits = new ArrayList(4);
	final	List tdigits = new ArrayList(4);

	// Compiled again for every unit, which costs time but does not change any result.
	final	Pattern patt = Pattern.compile("\\d+");
	Matcher sma = patt.matcher(source);
	Matcher tma = patt.matcher(target);
	Issue issue = null;
	String group;

	while(sma.find()){
		group = sma.group();
		sdigits.add( group );
	}
	while(tma.find()){
		group = tma.group();
		tdigits.add( group );
	}

	// A count mismatch opens the issue without naming a value. Later misses append their values to
	// this same issue, so a unit gets at most one issue from this check.
	if(  sdigits.size() != tdigits.size() ){

			issue = new Issue(4);
				issue.addMessage(ResourceBundle.getBundle(
					"translator/Bundle",
					AppPreferences.getUserLocale()).
						getString("INCONSISTENT NUMBER"));
				// issuesTMX maps each TMXUnit to its list of issues. It is created lazily here,
				// and a unit already flagged by another check keeps its earlier entries.
				Object object = issuesTMX.get(tu);
			if(object != null){
					List issues = (List)object;
					issues.add(issue);
			}
			else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
			}
	}

		Iterator itt = sdigits.iterator();
		String s;
		while(itt.hasNext()){
				s = itt.next().toString();
				// Each source run consumes one equal target run, so duplicates must be matched as
				// often as they occur. For example, source "5 5" against target "5" reports the
				// second 5.
				if( tdigits.contains(s) ){
					tdigits.remove(s);
					continue;
				}
				if(issue == null){
				issue = new Issue(4);
				Object object = issuesTMX.get(tu);
				if(object != null){
					List issues = (List)object;
					issues.add(issue);
				}
				else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
				}
			}

			issue.addMessage(ResourceBundle.getBundle(
									"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("INCONSISTENT NUMBER") + ": " + s);
		}

		// Flagged units go into the LinkedHashSet when one is set, which keeps the first-seen
		// order without duplicates. Otherwise they go into the list, which can hold a unit more
		// than once.
		if(issue != null){
			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
		}

		}
	}

    /**
     * The per-unit issue is never assigned, so this loop flags nothing as it stands.
     */
    private void checkTMX(final TMX tmx){

		Collection tunits = tmx.getTranslationUnits();
		if(tunits == null)
			return;

		TranslationUnitMap map = tmx.getTUMap();
		final String slang = map.getSourceLang();
		final String tlang = map.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String source, target;

		Iterator it = tunits.iterator();
	while(it.hasNext()){
	Object o = it.next();
	if(o == null)
		continue;
	if(!(o instanceof TMXUnit))
		continue;

	tu = (TMXUnit)o;
	tuvt = tu.getTUV(tlang);
	tuvs = tu.getTUV(slang);
	if(tuvt == null || tuvs == null)
			continue;
	target = tuvt.getSegmentText();
	source = tuvs.getSegmentText();
	if(target == null || target.length() == 0)
		continue;

	Issue issue = null;

	if(issue != null){
			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
		}

		}
	}

    /**
     * Groups units whose source text is equal after trimming, removing the punctuation pattern,
     * and collapsing whitespace. A group is flagged when its normalized targets differ. Units with
     * an empty source or an empty target never join a group.
     */
    private void sameSourceDifferentTargetXLIFF(final XLIFF xliff){

		HashMap map = new HashMap();
		List tunits = null;

		if(AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
			
		if(tunits == null){
			tunits = xliff.getView().getGluedUnits();
			if(tunits == null){
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}

		Iterator it = tunits.iterator();
		while(it.hasNext()){

			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof XLIFFUnit))
				continue;

		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || // skip locked units
	    		!tu.translate) { // skip non-translatable units
			continue;
		}
		int state = tu.getState();
		// Units in state 1 are checked only when the preference for checked segments is on.
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		String s = tu.getSourceText().trim();
		String t = tu.getTargetText().trim();
			if(s.length() > 0 &&
				t.length() > 0){
			s = s.replaceAll(AppPreferences.punctuation,"");
			s = XMLHelper.normalizeSpace(s);
			s = s.replaceAll("\\s+", " ");

				// Each map value is a single unit until a second unit with the same key arrives;
				// only then is it replaced by a Stack. Singletons are therefore skipped later
				// without any counting.
				Object ob = map.get(s);
			Stack deck = null;
			if (ob != null) {
					if (ob instanceof XLIFFUnit) {
						XLIFFUnit tuu = (XLIFFUnit)ob;
						// The same unit met twice, for example through overlapping views, must not
						// form a group with itself.
						if(!tu.equals(tuu)){
							deck = new Stack();
							deck.addElement(tuu);
							map.put(s,deck);
						}
					}
					else {
						deck = (Stack)ob;
					}
					if (deck != null) {
						// Removing the unit before inserting it at the front keeps each unit in a
						// group only once. The newest unit ends up at index 0.
						deck.remove(tu);
						deck.add(0, tu);
					}
			}
				else{
					map.put(s,tu);
				}
			}

	}

	Collection values = map.values();
	Iterator it2 = values.iterator();
	while(it2.hasNext()){
	Object object = it2.next();
	// Plain unit values are keys seen only once and cannot conflict.
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
	Iterator itt = deck.iterator();
	while(itt.hasNext()){
	Object o = itt.next();
	XLIFFUnit tu = (XLIFFUnit)o;
	String t = tu.getTargetText().trim();
		t = t.replaceAll(AppPreferences.punctuation ,"");
		t = XMLHelper.normalizeSpace(t);
		t = t.replaceAll("\\s+", " ");
		set.add(t);
	// The loop stops at the second distinct target, which is enough to flag the whole group.
	if(set.size() > 1){
		different = true;
		break;
	}
	}
	if(!different)
	continue;

		// Every member of a conflicting group is flagged, including units whose target matches the
		// majority.
		Iterator itt1 = deck.iterator();
		while(itt1.hasNext()){
		Object o = itt1.next();
		XLIFFUnit tu = (XLIFFUnit)o;
		issue = new Issue(14);
				tu.addIssue(issue);
		issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME SOURCE WITH DIFFERENT TARGET"));
						if(tunitsSetFilter != null){
							tunitsSetFilter.add(tu);
						}
				else	tunitsFilter.add(tu);
	}
	}
}

    /**
     * TMX form of the same source with different target check. Issues are stored in issuesTMX
     * rather than on the unit. Source and target are not trimmed here, unlike the XLIFF form.
     */
    private void sameSourceDifferentTargetTMX(final TMX tmx){

		HashMap map = new HashMap();
		Collection tunits = null;

		if(AppPreferences.qaFilteredSegments){
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if(tunits == null){

		tunits = tmx.getView().getGluedUnits();
		if(tunits == null)
			tunits = tmx.getTranslationUnits();
		}
		if(tunits == null)
			return;

		TranslationUnitMap tumap = tmx.getTUMap();
		final String slang = tumap.getSourceLang();
		final String tlang = tumap.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String s, t;

		Iterator it = tunits.iterator();
	while(it.hasNext()){

		Object o = it.next();
		if(o == null)
			continue;
		if(!(o instanceof TMXUnit))
			continue;

		tu = (TMXUnit)o;
		tuvt = tu.getTUV(tlang);
		tuvs = tu.getTUV(slang);
		if(tuvt == null || tuvs == null)
				continue;
		t = tuvt.getSegmentText();
		s = tuvs.getSegmentText();
		// A null segment text would throw here. Only empty strings are excluded from grouping.
		if(s.length() > 0 &&
			t.length() > 0){
		s = s.replaceAll(AppPreferences.punctuation,"");
		s = XMLHelper.normalizeSpace(s);
		s = s.replaceAll("\\s+", " ");

		Object ob = map.get(s);

		Stack deck = null;
		if(ob != null){
				if(ob instanceof TMXUnit){
					TMXUnit tuu = (TMXUnit)ob;
					if(!tu.equals(tuu)){
						deck = new Stack();
						deck.addElement(tuu);
						map.put(s,deck);
					}
				}
				else	deck = (Stack)ob;

				if (deck != null) {
					deck.remove(tu);
					deck.add(0, tu);
				}
			}
		else
					map.put(s,tu);
		}

	}

	Collection values = map.values();
	Iterator it2 = values.iterator();
	while(it2.hasNext()){
	Object object = it2.next();
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
	Iterator itt = deck.iterator();
		while(itt.hasNext()){
		Object o = itt.next();
			tu = (TMXUnit)o;
			tuvt = tu.getTUV(tlang);
			// Units lacking a target variant are skipped rather than counted as a distinct target.
			if(tuvt == null) continue;
			t = tuvt.getSegmentText();
			t = t.replaceAll(AppPreferences.punctuation ,"");
			t = XMLHelper.normalizeSpace(t);
			t = t.replaceAll("\\s+", " ");
			set.add(t);
			if(set.size() > 1){
				different = true;
				break;
			}
		}
		if(!different)
		continue;

		Iterator itt1 = deck.iterator();
		while(itt1.hasNext()){
		Object o = itt1.next();
			tu = (TMXUnit)o;
		issue = new Issue(14);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME SOURCE WITH DIFFERENT TARGET"));
					Object iobject = issuesTMX.get(tu);
			if(iobject != null){
					List issues = (List)iobject;
					issues.add(issue);
			}
			else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
			}

			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
	}
	}
}

    /**
     * The mirror of the source check. Units are grouped by their normalized, non-empty target, and
     * a group is flagged when the normalized sources differ.
     */
    private void sameTargetDifferentSourceXLIFF(final XLIFF xliff){

		HashMap map = new HashMap();
		List tunits= null;

		if(AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		
		if(tunits == null){
			tunits = xliff.getView().getGluedUnits();
			if(tunits == null){
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}

		Iterator it = tunits.iterator();
		while(it.hasNext()){

			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof XLIFFUnit))
				continue;

		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || // skip locked units
			!tu.translate) { // skip non-translatable units
			continue;
		}
		int state = tu.getState();
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		String t = tu.getTargetText().trim();
		if(t.length() > 0){
			t = t.replaceAll(AppPreferences.punctuation,"");
			t = XMLHelper.normalizeSpace(t);
			t = t.replaceAll("\\s+", " ");

		Object ob = map.get(t);

		Stack deck = null;
		if (ob != null) {
				if (ob instanceof XLIFFUnit) {
					XLIFFUnit tuu = (XLIFFUnit)ob;
					if(!tu.equals(tuu)){
						deck = new Stack();
						deck.addElement(tuu);
						map.put(t,deck);
					}
				}
				else	deck = (Stack)ob;

			if (deck != null) {
					deck.remove(tu);
					deck.add(0, tu);
				}
			}
			else
					map.put(t,tu);
		}
	}

	Collection values = map.values(); 
	Iterator it2 = values.iterator();
	while(it2.hasNext()){
	Object object = it2.next();
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
		Iterator itt = deck.iterator();
			while(itt.hasNext()){
		Object o = itt.next();
		XLIFFUnit tu = (XLIFFUnit)o;
		String s = tu.getSourceText().trim();
			// Empty sources are ignored, so a single empty source never makes a group differ.
			if(s.length() <= 0){
			continue;
			}
			s = s.replaceAll(AppPreferences.punctuation ,"");
			s = XMLHelper.normalizeSpace(s);
			s = s.replaceAll("\\s+", " ");
			set.add(s);
			if(set.size() > 1){
			different = true;
			break;
			}
		}
	if(!different)
	continue;
	
		Iterator itt1 = deck.iterator();
			while(itt1.hasNext()){
		Object o = itt1.next();
			XLIFFUnit tu = (XLIFFUnit)o;
		issue = new Issue(15);
			tu.addIssue(issue);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME TARGET WITH DIFFERENT SOURCE"));
					if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
	}
	}
}

    /**
     * TMX form of the same target with different source check. Issues are recorded in issuesTMX.
     */
    private void sameTargetDifferentSourceTMX(final TMX tmx){

		HashMap map = new HashMap();
		Collection tunits = null;

		if(AppPreferences.qaFilteredSegments){
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if(tunits == null){

		tunits = tmx.getView().getGluedUnits();
		if(tunits == null)
			tunits = tmx.getTranslationUnits();
		}
		if(tunits == null)
			return;

		TranslationUnitMap tumap = tmx.getTUMap();
		final String slang = tumap.getSourceLang();
		final String tlang = tumap.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String s, t;

		Iterator it = tunits.iterator();
	while(it.hasNext()){

		Object o = it.next();
		if(o == null)
			continue;
		if(!(o instanceof TMXUnit))
			continue;

		tu = (TMXUnit)o;
		tuvt = tu.getTUV(tlang);
		tuvs = tu.getTUV(slang);
		if(tuvt == null || tuvs == null)
				continue;
		t = tuvt.getSegmentText();

		if(t.length() > 0){

		t = t.replaceAll(AppPreferences.punctuation,"");
		t = XMLHelper.normalizeSpace(t);
		t = t.replaceAll("\\s+", " ");

		Object ob = map.get(t);

		Stack deck = null;
		if(ob != null){
				if(ob instanceof TMXUnit){
					TMXUnit tuu = (TMXUnit)ob;
					if(!tu.equals(tuu)){
						deck = new Stack();
						deck.addElement(tuu);
						map.put(t,deck);
					}
				}
				else	deck = (Stack)ob;

				if (deck != null) {
					deck.remove(tu);
					deck.add(0, tu);
				}
			}
		else
					map.put(t,tu);
		}

	}

	Collection values = map.values();
	Iterator it2 = values.iterator();
	while(it2.hasNext()){
	Object object = it2.next();
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
	Iterator itt = deck.iterator();
	while(itt.hasNext()){
	Object o = itt.next();
		tu = (TMXUnit)o;
		tuvs = tu.getTUV(slang);
		// A missing source variant is skipped. An empty source, however, still counts as a
		// distinct value here, unlike in the XLIFF form.
		if(tuvs == null) continue;
		s = tuvs.getSegmentText();
		s = s.replaceAll(AppPreferences.punctuation ,"");
		s = XMLHelper.normalizeSpace(s);
		s = s.replaceAll("\\s+", " ");
		set.add(s);
		if(set.size() > 1){
		different = true;
		break;
		}
		}
		if(!different)
		continue;
		Iterator itt1 = deck.iterator();
		while(itt1.hasNext()){
		Object o = itt1.next();
			tu = (TMXUnit)o;
		issue = new Issue(15);
			issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME TARGET WITH DIFFERENT SOURCE"));
					Object iobject = issuesTMX.get(tu);
			if(iobject != null){
					List issues = (List)iobject;
					issues.add(issue);
			}
			else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
			}

			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
	}
	}
}


    /**
     * Flags units whose target text equals the source exactly, with no trimming or normalization.
     * Units with no target element are never flagged.
     */
    private void sameSegmentsCheckXliff(final XLIFF xliff){

		List tunits = null;

		if(AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		
		if(tunits == null){
			tunits = xliff.getView().getGluedUnits();
			if(tunits == null){
					FileBody body = xliff.getCurrentFile().getBody();
					tunits = body.getTransUnits();
			}
		}

		Iterator it = tunits.iterator();
		while(it.hasNext()){
			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof XLIFFUnit))
				continue;

		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || // skip locked units
			!tu.translate) { // skip non-translatable units
			continue;
		}
		int state = tu.getState();
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		Issue issue = null;

		XMLElement target = tu.getTarget();

		if(target != null){
				String s = tu.getSourceText();
				String t = tu.getTargetText();
					if(t.equals(s)){
				issue = new Issue(6);
					tu.addIssue(issue);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
								AppPreferences.getUserLocale()).
								getString("TARGET SAME AS SOURCE"));
			}
		}

				if(issue != null){
					if(tunitsSetFilter != null){
						tunitsSetFilter.add(tu);
					}
			else	tunitsFilter.add(tu);
		}
		}
	}


    /**
     * TTX form of the target same as source check. There is no filtered-unit option and no locked
     * or translatable skip here; only the checked-state preference applies.
     */
    private void sameSegmentsCheckTTX(final TTX ttx){

		List tunits = ttx.getView().getGluedUnits();
		if(tunits == null)
			tunits = ttx.getCurrentFile().getTransUnits();

		Iterator it = tunits.iterator();
		while(it.hasNext()){
			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof TTXUnit))
				continue;

		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		Issue issue = null;

		XMLElement target = tu.getTarget();

		if(target != null){
				String s = tu.getSourceText();
				String t = tu.getTargetText();
					if(t.equals(s)){
				issue = new Issue(6);
					tu.addIssue(issue);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
								AppPreferences.getUserLocale()).
								getString("TARGET SAME AS SOURCE"));
			}
		}

				if(issue != null){
					if(tunitsSetFilter != null){
						tunitsSetFilter.add(tu);
					}
			else	tunitsFilter.add(tu);
		}
		}
	}

}
