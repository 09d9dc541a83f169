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
 * Quality-assurance checks for spacing, quotation marks, brackets and tag spacing
 * across TTX, TMX and XLIFF units.
 */
public class QAView {

  private List tunitsFilter;

  private LinkedHashSet tunitsSetFilter;

  /** The list of issues for each TMX unit.
    */
  private static HashMap issuesTMX;


  /**
    * Leading space check for TTX unit.
    */
  private void spaceLeadingCheckTTX(TTX ttx){
    List tunits = ttx.getView().getGluedUnits();
    if(tunits == null){
      tunits = ttx.getCurrentFile().getTransUnits();
    }
    // Anchored at the start of the text, this matches at most once, so the loop below leaves the
    // whole leading whitespace run or "" when there is none.
    Pattern patt1 = Pattern.compile("(\\A\\s+)");
    String sleadSpace = "";
    String tleadSpace = "";
    Matcher sma,tma;
    Object o;
    TTXUnit tu;
    Issue issue;
    String group;
    String source, target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TTXUnit){
        tu = (TTXUnit)o;
        state = tu.getState();
        // Units in state 1 are checked only when the preference for checked segments is on.
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        // Reset for each unit so one unit's leading space is never compared against the next
        // unit's.
        sleadSpace = "";
        tleadSpace = "";
        source = tu.getSourceText();
        target = tu.getTargetText();
        // Units with no target text are skipped, so untranslated segments are never reported.
        if(target == null || (target.length() == 0)) continue;
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          sleadSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          tleadSpace = group;
        }
        //lead space n target<>source
        if(!sleadSpace.equals(tleadSpace)){
          if(issue == null){
            issue = new Issue(3);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("INCONSISTENT LEADING SPACE"));
            tu.addIssue(issue);
          }
        }
        if(issue != null){
          // When the set is present it takes the unit instead of the list, so a unit flagged by
          // several checks appears there only once.
          if (tunitsSetFilter != null) 
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Trailing space check for Xliff file unit.
    */
  private void spaceTrailingCheckXliff(XLIFF xliff){
    List tunits = null;
    // Units come from the filtered view when that preference is on, then from the glued units,
    // then from all units of the current file body.
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    // "\z" anchors at the very end of the input, so only the final whitespace run is captured.
    // Example: source "Done. " gives " " and target "Done." gives "", which raises an issue.
    Pattern patt1 = Pattern.compile("(\\s+\\z)");
    String strailSpace = "";
    String ttrailSpace = "";
    Matcher sma,tma;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String group;
    String source, target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        // Locked units and units marked not to translate are excluded from every XLIFF check.
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;

        source = tu.getSourceText();
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        // Reset per unit so a match from the previous unit cannot carry over.
        strailSpace = "";
        ttrailSpace = "";
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          strailSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          ttrailSpace = group;
        }
        //trailing space n target<>source
        if(!strailSpace.equals(ttrailSpace)){
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT TRAILING SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null) 
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Trailing space check for TMX unit.
    */
  private void spaceTrailingCheckTMX(TMX tmx){
    Collection tunits = null;
    if (AppPreferences.qaFilteredSegments) {
      tmx.getView();
      // Filtered TMX units come from the static accessor on TMXView, not from the object that
      // getView returns.
      tunits = TMXView.getFilteredUnits();
    }
    if(tunits == null){
      tunits = tmx.getView().getGluedUnits();
      if(tunits == null){
        tunits = tmx.getTranslationUnits();
      }
    }
    // All three sources may be empty, and then the check ends without reporting.
    if(tunits == null) return;
    Pattern patt1 = Pattern.compile("(\\s+\\z)");
    String strailSpace = "";
    String ttrailSpace = "";
    Matcher sma,tma;
    Object o;
    TMXUnit tu;
    TMXUnitVariant tuvt, tuvs;
    Issue issue;
    String group;
    String source, target;
    // Source and target variants are chosen by the languages of the TU map. A unit lacking either
    // variant is skipped below.
    TranslationUnitMap map = tmx.getTUMap();
    String slang = map.getSourceLang();
    String tlang = map.getTargetLang();
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TMXUnit){
        tu = (TMXUnit)o;
        tuvt = tu.getTUV(tlang);
        tuvs = tu.getTUV(slang);
        if(tuvt == null || tuvs == null) continue;
        target = tuvt.getSegmentText();
        source = tuvs.getSegmentText();
        if(target == null || (target.length() == 0)) continue;
        strailSpace = "";
        ttrailSpace = "";
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          strailSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          ttrailSpace = group;
        }
        //trailing space n target<>source
        if(!strailSpace.equals(ttrailSpace)){
          if(issue == null){
            issue = new Issue(3);
            // TMX units hold no issues themselves, so issues go into the shared static map keyed
            // by the unit. The first issue creates the list, and later ones are appended to it.
            Object object = issuesTMX.get(tu);
            if (object != null){
              List issues = (List)object;
              issues.add(issue);
            }
            else {
              List issues = new ArrayList(2);
              issues.add(issue);
              issuesTMX.put(tu, issues);
            }
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT TRAILING SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Trailing space check for TTX unit.
    */
  private void spaceTrailingCheckTTX(TTX ttx){
    // Units come from the glued units, or from the current file when there are none. This TTX
    // check does not use the filtered-segments preference.
    List tunits = ttx.getView().getGluedUnits();
    if(tunits == null){
      tunits = ttx.getCurrentFile().getTransUnits();
    }
    Pattern patt1 = Pattern.compile("(\\s+\\z)");
    String strailSpace = "";
    String ttrailSpace = "";
    Matcher sma,tma;
    Object o;
    TTXUnit tu;
    Issue issue;
    String group;
    String source, target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TTXUnit){
        tu = (TTXUnit)o;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        strailSpace = "";
        ttrailSpace = "";
        source = tu.getSourceText();
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          strailSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          ttrailSpace = group;
        }
        //trailing space n target<>source
        if(!strailSpace.equals(ttrailSpace)){
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT TRAILING SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Quotation mark check for Xliff file unit.
    */
  private void quotesCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    //pattern for match quotation mark
    Pattern patt1 = Pattern.compile("[\"\u2018\u2019\u201A?\u201C\u201D\u201E?\u00AB\u00BB\u2039\u203A]");
    Matcher tma;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    int i;
    int k;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        tma = patt1.matcher(target);
        i=0;
        issue = null;
        //count quotes
        while(tma.find()){
          i++;
        }
        //quotation mark
        if(i > 0 && i % 2 != 0){
          boolean okay = true;
          String source = tu.getSourceText();
          tma = patt1.matcher(source);
          k=0;
          //count in source
          while(tma.find()){
            k++;
          }
          // An even count in the target is never flagged, even if it differs from the source.
          if(k != i) okay = false;
          if(!okay){
            issue = new Issue(11);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("MISSING QUOTATION MARK"));
            tu.addIssue(issue);
          }
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Brackets check for Xliff file unit.
    */
  private void bracketsCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }

    //patterns for closing and opening brackets
    Pattern patt1 = Pattern.compile("[\\]\\)\\}]");
    Pattern patt2 = Pattern.compile("[\\[\\(\\{]");
    Matcher tma1,tma2;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    int i,j,k,m;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        tma1 = patt1.matcher(target);
        tma2 = patt2.matcher(target);
        i=0;
        j=0;
        k=0;
        m=0;
        issue = null;
        //count
        while(tma1.find()){
          i++;
        }
        while(tma2.find()){
          j++;
        }
        //bracket
        if(j != i){
          boolean okay = false;
          String source = tu.getSourceText();
          tma1 = patt1.matcher(source);
          //count in source
          while(tma1.find()){
            k++;
          }
          // The opening brackets in the source are counted only when the closing counts already
          // match.
          if(k == i){
            //open brackets
            tma2 = patt2.matcher(source);
            while(tma2.find()){
              m++;
            }
            if(m == j)
              okay = true;
          }
          if(!okay){
            issue = new Issue(11);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("MISSING BRACKET"));
            tu.addIssue(issue);
          }
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Brackets check for TMX unit.
    */
  private void bracketsCheckTMX(TMX tmx){
    Collection tunits = null;
    if (AppPreferences.qaFilteredSegments) {
      tmx.getView();
      tunits = TMXView.getFilteredUnits();
    }
    if(tunits == null){
      tunits = tmx.getView().getGluedUnits();
      if(tunits == null){
        tunits = tmx.getTranslationUnits();
      }
    }
    if(tunits == null) return;
    Pattern patt1 = Pattern.compile("[\\]\\)\\}]");
    Pattern patt2 = Pattern.compile("[\\[\\(\\{]");
    Matcher tma1,tma2;
    Object o;
    TMXUnit tu;
    TMXUnitVariant tuvt, tuvs;
    Issue issue;
    String target, source;
    int i,j,k,m;
    TranslationUnitMap map = tmx.getTUMap();
    String slang = map.getSourceLang();
    String tlang = map.getTargetLang();
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TMXUnit){
        tu = (TMXUnit)o;
        tuvt = tu.getTUV(tlang);
        tuvs = tu.getTUV(slang);
        if(tuvt == null || tuvs == null) continue;
        target = tuvt.getSegmentText();
        if(target == null || (target.length() == 0)) continue;
        tma1 = patt1.matcher(target);
        tma2 = patt2.matcher(target);
        i=0;
        j=0;
        k=0;
        m=0;
        issue = null;
        //count
        while(tma1.find()){
          i++;
        }
        while(tma2.find()){
          j++;
        }
        //bracket
        if(j != i){
          boolean okay = false;
          source = tuvs.getSegmentText();
          tma1 = patt1.matcher(source);
          //count in source
          while(tma1.find()){
            k++;
          }
          if(k == i){
            //open brackets
            tma2 = patt2.matcher(source);
            while(tma2.find()){
              m++;
            }
            if(m == j)
              okay = true;
          }
          if(!okay){
            issue = new Issue(11);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("MISSING BRACKET"));
            Object object = issuesTMX.get(tu);
            if (object != null){
              List issues = (List)object;
              issues.add(issue);
            }
            else {
              List issues = new ArrayList(2);
              issues.add(issue);
              issuesTMX.put(tu, issues);
            }
          }
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Double space check for Xliff file unit.
    */
  private void spaceDoubleCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    //pattern for two or more consecutive spaces
    Pattern patt2 = Pattern.compile("[ \u3000\u00A0\t]{2,}");
    Matcher tma;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        issue = null;
        //double space
        tma = patt2.matcher(target);
        if(tma.find()){
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("DOUBLE SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Double space check for TMX unit in target language.
    */
  private void spaceDoubleCheckTMX(TMX tmx){
    Collection tunits = null;
    if (AppPreferences.qaFilteredSegments) {
      tmx.getView();
      tunits = TMXView.getFilteredUnits();
    }
    if(tunits == null){
      tunits = tmx.getView().getGluedUnits();
      if(tunits == null){
        tunits = tmx.getTranslationUnits();
      }
    }
    if(tunits == null) return;
    //pattern for two or more consecutive spaces
    Pattern patt2 = Pattern.compile("[ \u3000\u00A0\t]{2,}");
    Matcher tma;
    Object o;
    TMXUnit tu;
    TMXUnitVariant tuvt;
    Issue issue;
    String target;
    TranslationUnitMap map = tmx.getTUMap();
    String tlang = map.getTargetLang();
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TMXUnit){
        tu = (TMXUnit)o;
        tuvt = tu.getTUV(tlang);
        // Only the target variant is needed here, so units lacking a source variant are still
        // checked.
        if(tuvt == null) continue;
        target = tuvt.getSegmentText();
        if(target == null || (target.length() == 0)) continue;
        issue = null;
        //double space
        tma = patt2.matcher(target);
        if(tma.find()){
          if(issue == null){
            issue = new Issue(3);
            Object object = issuesTMX.get(tu);
            if (object != null){
              List issues = (List)object;
              issues.add(issue);
            }
            else {
              List issues = new ArrayList(2);
              issues.add(issue);
              issuesTMX.put(tu, issues);
            }
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("DOUBLE SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Space at tag check for Xliff file unit.
    */
  private void spaceAtTagsCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    //pattern to get all tag at string
    Pattern patt3 = Pattern.compile("\\s*(<[^>]*>)+\\s*");
    Matcher smaTags, tmaTags;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    String group, group2;
    String sourceTags,targetTags;
    String[] sarr,tarr;
    XMLElement sourceE, targetE;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        issue = null;
        sourceE = tu.getSource();
        targetE = tu.getTarget();
        // Units without a source or a target element are skipped.
        if(sourceE == null || targetE == null) continue;
        // Only the first element of the returned array is used as the tag text.
        sarr = getXliffTagString(sourceE.getChildren(), true, 0, xliff.getVersion());
        tarr = getXliffTagString(targetE.getChildren(), true, 0, xliff.getVersion());
        sourceTags = sarr[0];
        targetTags = tarr[0];
        smaTags = patt3.matcher(sourceTags); // matches all tags (<..>) with whitespace around them
        tmaTags = patt3.matcher(targetTags);
        boolean fault = false;
        // Source and target tag groups are paired in order of appearance. Source groups left over
        // after the target runs out are not compared, and extra target groups are never visited.
        while(smaTags.find()){
          group = smaTags.group();
          if(tmaTags.find()){
            group2 = tmaTags.group();
            char first1 = group.charAt(0);
            char first2 = group2.charAt(0);
            // A fault is a mismatch in whether whitespace precedes the tag group, or whether it
            // follows. The first fault found stops the scan.
            if((Character.isWhitespace(first1)) &&
             !(Character.isWhitespace(first2))){
              fault = true;
              break;
            }
            else if((Character.isWhitespace(first2)) &&
             !(Character.isWhitespace(first1))){
              fault = true;
              break;
            }
            char last1 = group.charAt(group.length()-1);
            char last2 = group2.charAt(group2.length()-1);
            if((Character.isWhitespace(last1)) &&
             !(Character.isWhitespace(last2))){
              fault = true;
              break;
            }
            else if((Character.isWhitespace(last2)) &&
             !(Character.isWhitespace(last1))){
              fault = true;
              break;
            }
          }
        }
        // At most one "inconsistent space at tag" message is added per unit, however many groups
        // differ.
        if(fault){ 
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT SPACE AT TAG"));
        }
        if(issue != null){
          if(tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

}
