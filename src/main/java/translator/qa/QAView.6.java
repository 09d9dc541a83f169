package translator.qa;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.Spellcheckable;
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
 * Provides view (QA) related functions
 */
public class QAView {

    /**
     * Holds  filtered units
     */
    private List tunitsFilter;

    /**
     * Holds the corresponding set of units, needed for more efficient search operations
     */
    private LinkedHashSet tunitsSetFilter;

    /**
     * Holds issues of units of TMX.
     */
    private static HashMap issuesTMX;

	    /**
         * Checks for at tags space consistency in TMX.
         *
         * @param tmx	TMX document
     */
    private void spaceAtTagsCheckTMX(TMX tmx) {

			Collection tunits = null;
			// With the filtered-segments preference on, only the currently filtered units are
			// checked. Otherwise the glued units are used, and if there are none, all translation
			// units.
			if (AppPreferences.qaFilteredSegments) {
				tmx.getView();
				tunits = TMXView.getFilteredUnits();
			}

			if (tunits == null) {
				tunits = tmx.getView().getGluedUnits();
				if (tunits == null)
					tunits = tmx.getTranslationUnits();
			}

			if (tunits == null)
				return;


			// Matches a run of adjacent tags together with any whitespace directly around it, so
			// that the spacing next to each tag run can be compared.
			Pattern patt3 = Pattern.compile("\\s*(<[^>]*>)+\\s*");


			TranslationUnitMap map = tmx.getTUMap();
			String slang = map.getSourceLang();
			String tlang = map.getTargetLang();

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TMXUnit) {
					TMXUnit tu = (TMXUnit) o;

					TMXUnitVariant tuvs = tu.getTUV(slang);
					TMXUnitVariant tuvt = tu.getTUV(tlang);
					// A unit that lacks either language variant cannot be compared, so it is
					// skipped.
					if (tuvt == null || tuvs == null)
						continue;


					XMLElement sourceE = tuvs.getSegment();
					XMLElement targetE = tuvt.getSegment();

					String targett = tuvt.getSegmentText();

					if (targett == null || targett.length() == 0)
						continue;


					Issue issue = null;

					if (sourceE != null && targetE != null) {


						// Only element [0] of the returned array is used here: the tag string of
						// the segment.
						String[] sarr = getXliffTagString(sourceE.getChildren(), true, 0, 1);
						String[] tarr = getXliffTagString(targetE.getChildren(), true, 0, 1);

						String sourceTags = sarr[0];
						String targetTags = tarr[0];

						Matcher smaTags = patt3.matcher(sourceTags);
						Matcher tmaTags = patt3.matcher(targetTags);

						boolean fault = false;

						// Tag runs are paired in order: the n-th run in the source against the
						// n-th in the target. Extra runs on either side are not reported, and the
						// loop stops at the first mismatch.
						while (smaTags.find()) {

							String group = smaTags.group();

							if (tmaTags.find()) {
								String group2 = tmaTags.group();

								// A run is faulty when exactly one side has whitespace before its
								// first tag, or exactly one side has whitespace after its last
								// tag. Runs are never empty because each one holds at least one
								// tag, so charAt(0) and the last index are always valid.
								char first1 = group.charAt(0);
								char first2 = group2.charAt(0);

								if (Character.isWhitespace(first1)) {
									if (! Character.isWhitespace(first2)) {
										fault = true;
										break;
									}
								}
								else if (Character.isWhitespace(first2)) {
									if (! Character.isWhitespace(first1)) {
										fault = true;
										break;
									}
								}

								char last1 = group.charAt(group.length() - 1);
								char last2 = group2.charAt(group2.length() - 1);

								if (Character.isWhitespace(last1)) {
									if (! Character.isWhitespace(last2)) {
										fault = true;
										break;
									}
								}

								else if (Character.isWhitespace(last2)) {
									if (! Character.isWhitespace(last1)) {
										fault = true;
										break;
									}
								}
							}
						}

						if (fault) {
							if (issue == null) {
								issue = new Issue(3);
							}

							// TMX units carry no issue list of their own, so issues are kept in
							// the shared static map, keyed by unit, with one list per unit.
							Object object = issuesTMX.get(tu);
							if (object != null) {
								List issues = (List) object;
								issues.add(issue);
							}
							else {
								List issues = new ArrayList(2);
								issues.add(issue);
								issuesTMX.put(tu, issues);
							}

							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT SPACE AT TAG"));
						}
					}


					// Faulty units go into the set when it exists; otherwise they go into the
					// list. The set keeps a unit from being added twice when several checks flag
					// it.
					if (issue != null) {
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }

	/**
	 * Checks brackets.
	 *
	 * @param ttx	TTX document
	 */
    private void bracketsCheckTTX(TTX ttx) {

			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();

			// Closing and opening brackets of all three kinds are counted together, so the check
			// fires only when the two totals differ. Example: "(a]" counts one and one, which
			// passes.
			Pattern patt1 = Pattern.compile("[\\]\\)\\}]");
			Pattern patt2 = Pattern.compile("[\\[\\(\\{]");

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					// Units with state 1 are skipped unless the preference to include checked
					// segments is set.
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;

					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;

					Matcher tma1 = patt1.matcher(target);
					Matcher tma2 = patt2.matcher(target);


					int i = 0;
					while (tma1.find())
						++i;

					int j = 0;
					while (tma2.find())
						++j;

					Issue issue = null;

					if (j != i) {
						issue = new Issue(11);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MISSING BRACKETS"));
						tu.addIssue(issue);
					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }



    /**
	 * Checks for double space.
	 *
	 * @param ttx	TTX document
     */
    private void spaceDoubleCheckTTX(TTX ttx) {


			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();

			// Two or more consecutive space-like characters count as a double space: ASCII space,
			// ideographic space, no-break space or tab, in any mix.
			Pattern patt2 = Pattern.compile("[ \u3000\u00A0\t]{2,}");

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;


					tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					Issue issue = null;

					Matcher tma = patt2.matcher(target);

					if (tma.find()) {
						if (issue == null) {
							issue = new Issue(3);
							tu.addIssue(issue);
						}

						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE SPACE"));
					}


					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }



    /**
	 * Checks for at tags space consistency in TTX.
	 *
	 * @param ttx	TTX document
     */
    private void spaceAtTagsCheckTTX(TTX ttx) {


			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();


			// Same tag-run pattern and same pairing rules as the TMX check, applied to TTX source
			// and target elements.
			Pattern patt3 = Pattern.compile("\\s*(<[^>]*>)+\\s*");

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;


					tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					Issue issue = null;

					XMLElement sourceE = tu.getSource();
					XMLElement targetE = tu.getTarget();

					if (sourceE != null && targetE != null) {


						// The TTX tag helper takes one argument fewer than the XLIFF one; only
						// element [0] of its result is used.
						String[] sarr = getTTXTagString(sourceE.getChildren(), true, 0);
						String[] tarr = getTTXTagString(targetE.getChildren(), true, 0);

						String sourceTags = sarr[0];
						String targetTags = tarr[0];

						Matcher smaTags = patt3.matcher(sourceTags);
						Matcher tmaTags = patt3.matcher(targetTags);

						boolean fault = false;

						while (smaTags.find()) {

							String group = smaTags.group();

							if (tmaTags.find()) {
								String group2 = tmaTags.group();

								char first1 = group.charAt(0);
								char first2 = group2.charAt(0);

								if (Character.isWhitespace(first1)) {
									if (! Character.isWhitespace(first2)) {
										fault = true;
										break;
									}
								}
								else if (Character.isWhitespace(first2)) {
									if (! Character.isWhitespace(first1)) {
										fault = true;
										break;
									}
								}

								char last1 = group.charAt(group.length() - 1);
								char last2 = group2.charAt(group2.length() - 1);

								if (Character.isWhitespace(last1)) {
									if (! Character.isWhitespace(last2)) {
										fault = true;
										break;
									}
								}

								else if (Character.isWhitespace(last2)) {
									if (! Character.isWhitespace(last1)) {
										fault = true;
										break;
									}
								}
							}

						}

						if (fault) {
							if (issue == null) {
								issue = new Issue(3);
								tu.addIssue(issue);
							}

							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT SPACE AT TAG"));
						}
					}


					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}


				}
			}
    }




    /**
	 * Spellchecks the body of the Xliff document.
	 * QA results for each unit are held in the corresponding issues objects.
	 *
	 * @param xliff	XLIFF document
     * @param sp	a spellchecker
     */
    private void spellCheckXliff(XLIFF xliff, Spellcheckable sp) {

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

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof XLIFFUnit) {
					XLIFFUnit tu = (XLIFFUnit) o;

					// Locked units and units marked not to translate are left out of the
					// spellcheck.
					if (tu.locked)
						continue;

					if (!tu.translate)
						continue;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;


					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


                	// Attention! Workaround: temporary admission of word breaks in order to perform the spellcheck
                    List spacePositions = tu.getSpaceInsertPositions();
                    // Spaces are inserted only when the target language uses word separators;
                    // otherwise the text is checked as it stands.
                    if (!AppPreferences.noWordSeparatorTargetLanguage) {
                        if ((spacePositions != null) && (!spacePositions.isEmpty())) {
                            int off = 0;
                            char space = '\u0020';
                            StringBuilder builder = new StringBuilder(target);
                            for (int i = 0; i < spacePositions.size(); i++) {
                                // Each insert shifts later text right by one, so positions are
                                // offset by the number of spaces already inserted; this assumes
                                // the list is in ascending order of the original target. Example:
                                // positions 3 and 7 in "abcdefghij" become inserts at 3 and 8,
                                // giving "abc defg hij".
                                int spos = (Integer)spacePositions.get(i);
                                builder.insert(spos + off, space);
                                ++off;
                            }
                            target = builder.toString();
                        }
                    }

					Issue issue = null;

					// An issue is raised only when the spellchecker reports a problem for the
					// whole target string; no individual word is recorded.
					if (sp.globalCheckSpell(target)) {
                        issue = new Issue(9);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLING MISTAKE"));
                        tu.addIssue(issue);
                    }


					if (issue != null) {	// register erroneous segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }


    /**
     * Spellchecks an TMX document unit.
     *
     * @param tmx    TMX document
     * @param sp    a spellchecker
     */
    private void spellCheckTMX(TMX tmx, Spellcheckable sp) {


            Collection tunits = null;
            if (AppPreferences.qaFilteredSegments) {
                tmx.getView();
                tunits = TMXView.getFilteredUnits();
            }

            if (tunits == null) {
                tunits = tmx.getView().getGluedUnits();
                if (tunits == null)
                    tunits = tmx.getTranslationUnits();
            }

            // The TMX checks are the only ones here that guard against having no units at all. The
            // XLIFF and TTX checks assume the fallback list is not null.
            if (tunits == null)
                return;

			TranslationUnitMap map = tmx.getTUMap();
            String tlang = map.getTargetLang();

            for (Iterator it = tunits.iterator(); it.hasNext();) {
                Object o = it.next();

                if (o == null)
                    continue;

                if (o instanceof TMXUnit) {
                    TMXUnit tu = (TMXUnit) o;

					// Only the target variant is spellchecked, so the source variant is not
					// required.
					TMXUnitVariant tuvt = tu.getTUV(tlang);
					if (tuvt == null)
						continue;

					String target = tuvt.getSegmentText();
                    if (target == null || target.length() == 0)
                        continue;


					Issue issue = null;

					if (sp.globalCheckSpell(target)) {

						issue = new Issue(9);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLING MISTAKE"));

						// save issue
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List) object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}
					}


					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
                }
            }
    }


    /**
     * Spellchecks the translations units of an TTX document.
     *
     * @param ttx    TTX document
     * @param sp    a spellchecker
     */
    private void spellCheckTTX(TTX ttx, Spellcheckable sp) {


            List tunits = ttx.getView().getGluedUnits();
            if (tunits == null)
                tunits = ttx.getCurrentFile().getTransUnits();


            for (Iterator it = tunits.iterator(); it.hasNext();) {
                Object o = it.next();

                if (o == null)
                    continue;

                if (o instanceof TTXUnit) {
                    TTXUnit tu = (TTXUnit) o;

                    int state = tu.getState();
                    if (state == 1)
                        if (!AppPreferences.qaCheckedSegments)
                            continue;


                    tu.getSourceText();
                    String target = tu.getTargetText();
                    if (target == null || target.length() == 0)
                        continue;


					Issue issue = null;

					if (sp.globalCheckSpell(target)) {
						issue = new Issue(9);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLING MISTAKE"));
						tu.addIssue(issue);
					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
                }
            }
    }



    /**
	 * Checks digits for consistency (XLIFF).
	 *
	 * @param xliff	XLIFF document
     */
    private void digitsCheckXliff(XLIFF xliff) {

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

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof XLIFFUnit) {
					XLIFFUnit tu = (XLIFFUnit) o;

					int state = tu.getState();
					// Unlike the TTX checks, XLIFF units that are locked or marked not to
					// translate are skipped here as well.
					if ((state == 1 && !AppPreferences.qaCheckedSegments) || tu.locked || !tu.translate)
						continue;

					String source = tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					// Full-width digits are converted so that source and target numbers compare
					// equal whichever width each side uses.
					if (AppPreferences.noWordSeparatorSourceLanguage) {
                        source = fullwidth2halfwidth(source);
					}
                	if (AppPreferences.noWordSeparatorTargetLanguage) {
						target = fullwidth2halfwidth(target);
                    }


					List sdigits = new ArrayList(4);
					List tdigits = new ArrayList(4);

					// Numbers are compared as digit strings, so "05" and "5" count as different,
					// and "1,000" yields the two groups "1" and "000".
					Pattern patt = Pattern.compile("\\d+");
					Matcher sma = patt.matcher(source);
					Matcher tma = patt.matcher(target);

					String group;

					while (sma.find()) {
						group = sma.group();
						sdigits.add(group);
					}

					while (tma.find()) {
						group = tma.group();
						tdigits.add(group);
					}

					Issue issue = null;

					// if number of digits is different
					if (sdigits.size() != tdigits.size()) {
						issue = new Issue(4);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER"));
					}

					// if digits are different
					for (Iterator ti = sdigits.iterator(); ti.hasNext();) {
						// Each target number can match only one source number, because a match is
						// removed from the target list. Example: source "5 5" against target "5"
						// reports the second "5", and the count check above also fires.
						String s = ti.next().toString();
						// if both contain the digit
						if (tdigits.contains(s)) {
							// This removes the first equal string; remove(Object) is chosen over
							// remove(int) because s is a String.
							tdigits.remove(s);
						}
						// if only the source contains that digit
						else {
							if (issue == null) {
								issue = new Issue(4);
								tu.addIssue(issue);
							}
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER") + ": " + s);

						}

					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }



    /**
	 * Checks digits for consistency (TTX).
	 *
	 * @param ttx	TTX document
     */
    private void digitsCheckTTX(TTX ttx) {

			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;

					String source = tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					if (AppPreferences.noWordSeparatorSourceLanguage) {
                        source = fullwidth2halfwidth(source);
					}
                	if (AppPreferences.noWordSeparatorTargetLanguage) {
						target = fullwidth2halfwidth(target);
                    }


					List sdigits = new ArrayList(4);
					List tdigits = new ArrayList(4);

					Pattern patt = Pattern.compile("\\d+");
					Matcher sma = patt.matcher(source);
					Matcher tma = patt.matcher(target);

					String group;

					while (sma.find()) {
						group = sma.group();
						sdigits.add(group);
					}

					while (tma.find()) {
						group = tma.group();
						tdigits.add(group);
					}

					Issue issue = null;

					// if number of digits is different
					if (sdigits.size() != tdigits.size()) {
						issue = new Issue(4);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER"));
					}

					// if digits are different
					for (Iterator ti = sdigits.iterator(); ti.hasNext();) {
						// Matching consumes target entries in the same way as the XLIFF check, so
						// repeated numbers must occur as often in the target as in the source.
						String s = ti.next().toString();
						// if both contain the digit
						if (tdigits.contains(s)) {
							tdigits.remove(s);
						}
						// if only the source contains that digit
						else {
							if (issue == null) {
								issue = new Issue(4);
								tu.addIssue(issue);
							}
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER") + ": " + s);

						}

					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }


}
