package translator.xliff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.Placeables;
import translator.Project;
import translator.ProjectView;
import translator.XMLElement;
import translator.XMLHelper;
import translator.ui.HTMLFormat;

//==============================================================
public class XliffView {
	
	MainView topui;
	
	ProjectView prview;	
	
	private XLIFF xliff;
	
	// Units selected by the last filter or search.
	private static List tunitsFilter;
	
	// Save the previous filtered stack for multifilter operation.
	private static List tunitsNestedFilter = new ArrayList();

	private List tunitsGlued;
	
	private static List tunitsSGlued;
	
  /**
   * The query is the text that has been used
   * for search or filtering.
   */
	private String query;
	
	private int queryType;
	
  /**
   * In case of Extract results during a search, these are the extracted strings
   * from the search.
   */
	private Set<String> extractedResults;
	
	private static Pattern latinPattern = Pattern.compile("\\p{IsLatin}+");
	
	private static Pattern greekPattern = Pattern.compile("\\p{IsGreek}+");
	
	private static Pattern cyrillicPattern = Pattern.compile("\\p{IsCyrillic}+");
	
	private static Pattern searchPattern;
	private static String replaceString;
	private static boolean replaceInSource;
  
//-------------------------------------------------------------------------------------

    /** Fetch the html content for the grid based on the filter type used. */
    private String fetchSearchGridContent(String s, String repl, int mode) {
	
	query = s;
	queryType = mode;
	
	// The previous selection is copied here before tunitsFilter is cleared, so a nested filter
	// narrows the last result instead of the whole file.
	if(tunitsNestedFilter.isEmpty() == false) tunitsNestedFilter.clear();
	
	if(tunitsFilter != null) {
		
		// Searches in source or target always switch multi-filter on, so they run over the units
		// picked by the preceding filter.
		if(mode == 4 || mode == 5) AppPreferences.searchMultiFilter = true;
		
		if(AppPreferences.searchMultiFilter) tunitsNestedFilter.addAll(tunitsFilter);
		
		// tunitsFilter is shared across instances and refilled in place, so anyone holding the
		// reference sees the new result. When it is null, no mode collects units.
		tunitsFilter.clear();
	}
	
	// Filter on the units stored in project memory under the key s.
	
	if(mode == 37) {
	    boolean multi = false;
	    // Are we working with 2 or more projects loaded?
	    List list = prview.getProject().getProjects();
	    if(list != null && list.size() > 1) multi = true;
	    else {
		// There is a single Project loaded. Are there more than 1 file in it?
		    int nf = xliff.getFiles().size();
		if(nf > 1) multi = true;
	    }
	    HashMap map = Project.getProjectMemory();
	    Object o = map.get(s);
	    if(o != null) {
		if(o instanceof Stack) {
		    Stack deck = (Stack) o;
		    // Sort in document order.
		    List<XLIFFUnit> sortedList = new ArrayList<XLIFFUnit>(deck.size());
		    for(Iterator<XLIFFUnit> itt = deck.iterator(); itt.hasNext();) {
			XLIFFUnit tuu = itt.next();
			sortedList.add(tuu);
		    }
		    // Units in a stored stack are in push order; sorting by unit ID restores document
		    // order before they are added.
		    Collections.sort(sortedList, new Comparator<XLIFFUnit>() {
			public int compare(XLIFFUnit tu1, XLIFFUnit tu2) {
		                     Integer i1 = tu1.getUnitID();
			             Integer i2 = tu2.getUnitID();
			             return i1.compareTo(i2);
			}
		    });
		    for(Iterator<XLIFFUnit> itt1 = sortedList.iterator(); itt1.hasNext();) {
		        XLIFFUnit tuu = itt1.next();
		        if(tunitsFilter != null) {
			    boolean add = true;
			    // With several projects or files loaded, only units of the current file are kept,
			    // unless a glued list is active, since a glued list already spans files.
			    if(multi == true && tunitsGlued == null && tunitsSGlued == null) {
			        int fileID = tuu.getFileID();
			        if(xliff.isCurrentFile(fileID) == false) add = false;
			    }
			    if(add) tunitsFilter.add(tuu);
		        }
		    } // end while
		}
		else {
		    // A memory entry is either a Stack of units or a single unit. Anything that is not a
		    // Stack is cast directly, so other value types would throw ClassCastException.
		    XLIFFUnit tu = (XLIFFUnit) o;
		    if(tunitsFilter != null) {
			boolean add = true;
		        if(multi == true && tunitsGlued == null && tunitsSGlued == null) {
		            int fileID = tu.getFileID();
		            if(xliff.isCurrentFile(fileID) == false) add = false;
		        }
		        if(add) tunitsFilter.add(tu);
		    }
		}
	    }
	    // Empty HTML: the caller only uses the refilled tunitsFilter.
	    return "";
	}
	
	// Filter on all units stored in project memory.
	
	if(mode == 14 || mode == 30) {
	    boolean multi = false;
	    // Are we working with 2 or more projects loaded?
	    List list = prview.getProject().getProjects();
	    if(list != null && list.size() > 1) multi = true;
	    else {
		// There is a single Project loaded. Are there more than 1 file in it?
		    int nf = xliff.getFiles().size();
		if(nf > 1) multi = true;
	    }
	    boolean firstOnly = false;
	    // Take only the first unit of each stored stack.
	    if(mode == 30) firstOnly = true;
	    HashMap map = Project.getProjectMemory();
	    Collection values = map.values();
	    Object object;
	    for(Iterator it = values.iterator(); it.hasNext();) {
		object = it.next();
		if(object instanceof Stack) {
		    Stack deck = (Stack) object;
		    // Sort in document order.
		    List<XLIFFUnit> sortedList = new ArrayList<XLIFFUnit>(deck.size());
		    for(Iterator<XLIFFUnit> itt = deck.iterator(); itt.hasNext();) {
			XLIFFUnit tuu = itt.next();
			sortedList.add(tuu);
		    }
		    Collections.sort(sortedList, new Comparator<XLIFFUnit>() {
			public int compare(XLIFFUnit tu1, XLIFFUnit tu2) {
		                     Integer i1 = tu1.getUnitID();
			             Integer i2 = tu2.getUnitID();
			             return i1.compareTo(i2);
			}
		    });
		    for(Iterator<XLIFFUnit> itt1 = sortedList.iterator(); itt1.hasNext();) {
		        XLIFFUnit tuu = itt1.next();
		        if(tunitsFilter != null) {
			    boolean add = true;
			    if(multi == true && tunitsGlued == null && tunitsSGlued == null) {
			        int fileID = tuu.getFileID();
			        if(xliff.isCurrentFile(fileID) == false) add = false;
			    }
			    if(add) tunitsFilter.add(tuu);
			    // Mode 30 keeps at most one unit per stack. If that first unit is dropped by the
			    // current-file check, nothing from the stack is kept, because the break happens
			    // whether or not the unit was added.
			    if(firstOnly) break;
		        }
		    } // end while
		}
	   }
	   return "";
	}
	

	Pattern p;
	
	if(AppPreferences.searchCase) { // Yes match case
	    // s is compiled as a regex, so metacharacters in a plain-text query are not literal and
	    // malformed input throws PatternSyntaxException.
	    p = Pattern.compile(s);
	}
	else { // No match case
	    p = Pattern.compile(s, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}
      // In replace-and-edit mode the pattern and replacement are stored for the editor and repl is
      // nulled, so this pass only highlights matches and changes no XLIFF content.
      if(AppPreferences.replaceAndEdit) {
	  searchPattern = p;
	  replaceString = repl;
	  query = repl;
	  repl = null;
	  if(mode == 4) replaceInSource = true;
	  else replaceInSource = false; 
      }      

      StringBuilder html = new StringBuilder();
      html.append(HTMLFormat.startHTML);
      html.append(HTMLFormat.projectStyles);
      html.append(HTMLFormat.startBody);
      boolean glued = false;
      boolean nested = false;

      List tunits = null;
  
      // Source list priority: the nested filter, then the glued S list, then the glued list, then
      // the current file's units.
      if(AppPreferences.searchMultiFilter && tunitsNestedFilter.isEmpty() == false) {
	  tunits = tunitsNestedFilter;
	  nested = true;
      }
      else if(tunitsSGlued != null) {
	  tunits = tunitsSGlued;
	  glued = true;
      }
      else if(tunitsGlued != null) {
	  tunits = tunitsGlued;
	  glued = true;
      }
      else {
	  XliffFile file = xliff.getCurrentFile();
	  if(file != null) {
	    FileBody body = file.getBody();
	    tunits = body.getTransUnits();
	}
      }
      
      if(tunits != null) {
	  int i = 0;
	  XMLElement tus = null;
	  XMLElement tut = null;
	  String content = null;
	  int j = 0;
	  boolean found = false;
	  // extractedResults is only created when this condition holds, and the add further down
	  // checks the same condition, so it is never used while null.
	  if(AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0) extractedResults = new TreeSet<String>();
	  boolean header = false;
	  nextUnit:
	  for(Iterator it = tunits.iterator(); it.hasNext(); ) {
	    XLIFFUnit tu = (XLIFFUnit) it.next();
	    // Units with translate == false never appear in any filter or search, and they do not
	    // advance the row id i.
	    if(tu.translate == false) continue;
	    if(mode == 38) { // Filter Tracked segments
		XMLElement e = tu.getTarget();
		if(tu.isTracked(e)) if(tunitsFilter != null) tunitsFilter.add(tu);
		continue;
	    }
	    if(mode == 25) { // Filter unlocked segments
		if(tu.locked == false) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    // Skipped locked units still increment i, so row ids stay aligned with unit positions.
	    // Filters earlier in the loop do not reach this line, so they never increment i.
	    if(tu.locked && AppPreferences.skipLocked) {
	    	i++;
	    	continue;
	    }
	    if(mode == 23) { // Filter color tags
	    	String sxml = tu.getCurrentSourceXMLText();
	    	int ii = sxml.indexOf("style=color");
	    	if(ii == -1) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 24) { // Filter background tags
	    	String sxml = tu.getCurrentSourceXMLText();
	    	int ii = sxml.indexOf("style=background");
	    	if(ii == -1) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 22) { // Filter AltTrans contents
	    	List ats = tu.getAltTrans();
	    	if(ats != null && ats.size() > 0) {
	    	    for(Iterator ai = ats.iterator(); ai.hasNext();) {
	    	        AltTrans alt = (AltTrans) ai.next();
	    		if(alt != null) {
	    	            XMLElement atut = alt.getTarget();
	    	            if(atut != null) {
	    			String con = alt.getTargetText();
	    	    		if(con.length() > 0) {
	    			    Matcher ma = p.matcher(con);
	    			    // The first match is enough. The labelled continue moves to the next unit,
	    			    // so a unit is added once.
	    			    while(ma.find()) {       		      
	    	    			    if(tunitsFilter != null) {
	    	    				tunitsFilter.add(tu);
	    	    				continue nextUnit;
	    	    			    }
	    			    }
	    			}
	    		    }
	    		}
	    	    }
	    	}
	    	continue;
	    }
        if(mode == 8) { // Filter Notes contents
	    	List notes = tu.getNotes();
	    	if(notes != null && notes.size() > 0) {
	    	    for(Iterator ai = notes.iterator(); ai.hasNext();) {
	    	        DefaultXMLElement c = (DefaultXMLElement) ai.next();
	    		Object o = c.getContent(0);
	    		if(o != null) {
	    		    String con = o.toString();
	    	    	    if(con.length() > 0) {
	    	    		// Notes that read exactly "propagated" are never matched.
	    	    		if(con.equals("propagated")) continue;
	    			Matcher ma = p.matcher(con);
	    			while(ma.find()) {       		      
	    	    		    if(tunitsFilter != null) {
	    	    			tunitsFilter.add(tu);
	    	    			continue nextUnit;
	    	    		    }
	    			}
	    		    }
	    		}
	    	    }
	    	}
	    	continue;
	    }
	    if(mode == 9) { // Filter translated segments
	    	tut = tu.getTarget();
				if(tut != null) {
					int i1 = tu.getState();
	    	    if(i1 == 1) { // translated
				    if(tunitsFilter != null) tunitsFilter.add(tu);
	    	    }
	    	}
	    	continue;
	    } // end Filter translated
	    if(mode == 10) { // Filter UNtranslated segments
	    	tut = tu.getTarget();
				if(tut != null) {	
					int i1 = tu.getState();
	    	    if(i1 != 1) {
    				if(tunitsFilter != null) tunitsFilter.add(tu);
	    	    }
	    	}
	    	continue;
	    } // end Filter UNtranslated
	    if(mode == 11) { // Filter bookmarked segments
	    	if(tu.bookmark) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 31) { // Filter UNbookmarked segments
	    	if(tu.bookmark == false) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 12) { // Filter empty segments
	    	String targetContent = tu.getTargetText();
				if(targetContent != null && targetContent.trim().length() != 0) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 13) { // Filter non empty segments
	    	String targetContent = tu.getTargetText();
				if(targetContent == null || targetContent.trim().length() <= 0) continue;
	    	if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 36) { // Filter non perfect matches
	    	int m = tu.getMatch();
			int t = tu.getMatchType();
			// Match type 2 counts as non-perfect at any percentage. Other types count only when a
			// percent is set and below 100.
			if((t == 2) || (tu.percent != null && m < 100)) {
				if(tunitsFilter != null) tunitsFilter.add(tu);
			}
	    	continue;
	    }
	    if(mode == 15) { // Filter matches above 99% of match type 1
	    	int m = tu.getMatch();
			int t = tu.getMatchType();
				if(m > 99 && t == 1) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 16) { // Filter 101% matches
	    	int m = tu.getMatch();
				if(m > 100) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 17) { // Filter 102% matches
	    	int m = tu.getMatch();
				if(m > 101) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 18) { // Filter matches below 102%
	    	int m = tu.getMatch();
				if(m < 102) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 19) { // Filter matches below 101%
	    	int m = tu.getMatch();
			if(m < 101) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 20) { // Filter fuzzy & non matches
	    	int m = tu.getMatch();
	    	int t = tu.getMatchType();	
				// A 100% or higher match of a type other than 1 is capped to 99, so it is kept as
				// fuzzy. For example, 101 with type 3 is added.
				if(m > 99 && t != 1) m = 99; // Treat >99% matches of another match type as fuzzy
				if(m < 100) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	continue;
	    }
	    if(mode == 26) { // Filter placeables only
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
	    	    Set set = Placeables.getPlaceablesSet();
	    	    for(Iterator<String> it2 = set.iterator(); it2.hasNext();) {
	    	    	String place = it2.next().toString();
	    	    	// A placeable beginning with '|' is a regex written after the bar; anything
	    	    	// else is literal text. Mode 26 requires the whole source to match; mode 27
	    	    	// only needs an occurrence.
	    	    	if(place.charAt(0) != '|') {
	    	    	    // A source that satisfies several placeables is added once per placeable,
	    	    	    // so tunitsFilter can hold the same unit more than once.
	    	    	    if(sourceContent.equals(place)) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	    	}
	    	    	else {
	    	    	    String place2 = place.substring(1);
	    	    	    Pattern p2 = Placeables.getPlaceablePattern(place);
	    	    	    if(p2 == null) p2 = Pattern.compile(place2);
	    	    	    Matcher m = p2.matcher(sourceContent);
	    	    	    if(m.matches()) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	    	}
					}
	    	}
	    	continue;
	    }
	    if(mode == 27) { // Filter segments with placeables
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
	    	    Set set = Placeables.getPlaceablesSet();
	    	    for(Iterator<String> it2 = set.iterator(); it2.hasNext();) {
	    	    	String place = it2.next().toString();
	    	    	if(place.charAt(0) != '|') {
	    	    	    if(sourceContent.indexOf(place) != -1) if(tunitsFilter != null) tunitsFilter.add(tu);
	    	    	}
	    	    	else {
	    	    	    String place2 = place.substring(1);
	    	    	    Pattern p2 = Placeables.getPlaceablePattern(place);
	    	    	    if(p2 == null) p2 = Pattern.compile(place2);
	    	    	    Matcher m = p2.matcher(sourceContent);
	    	    	    if(m.find()) if(tunitsFilter != null) tunitsFilter.add(tu);
			    }
	    	    }
	    	}
	    	continue;
	    }
	    if(mode == 28) { // Filter DIT verified segments
	    	if(tu.getState() == 2) if(tunitsFilter != null) tunitsFilter.add(tu); // verified
	    	continue;
	    }
	    if(mode == 32) { // Filter DIT finalized segments
	    	if(tu.getState() == 3) if(tunitsFilter != null) tunitsFilter.add(tu); // finalized
	    	continue;
	    }
	    if(mode == 29) { // Filter DIT Non Verified Segments
	    	if(tu.getState() != 2) if(tunitsFilter != null) tunitsFilter.add(tu); // non-verified 
	    	continue;
	    }
	    if(mode == 33) { // Filter edited segments
	    	if(tu.edited) if(tunitsFilter != null) tunitsFilter.add(tu); // edited
	    	continue;
	    }
	    if(mode == 34) { // Filter locked segments
	    	if(tu.getMatchType() == 5) if(tunitsFilter != null) tunitsFilter.add(tu); // Locked Segments
	    	continue;
	    }
	    if(mode == 35) { // Filter exact matches
	       int t = tu.getMatchType();	
	       	if(t == 3) if(tunitsFilter != null) tunitsFilter.add(tu); // Exact match
	       	continue;
	    }
	    if(mode == 43) { // Filter in progress segments
	       int t = tu.getMatchType();	
	       	if(t == 4) if(tunitsFilter != null) tunitsFilter.add(tu); // In progress
	       	continue;
	    }
		if(mode == 44) { // Filter segments of match type 0
	        int t = tu.getMatchType();
				if(t == 0) if(tunitsFilter != null) tunitsFilter.add(tu);
				continue;
		}
	    if(mode == 39) { // Filter CJK segments
	    	String sourceContent = tu.getSourceText();
				if(sourceContent != null && sourceContent.trim().length() > 0) {
	    	    char[] chars = sourceContent.toCharArray();
	    	    for(int k = 0; k < chars.length; k++) {
	    		char aChar = chars[k];
	    		// Checks single UTF-16 chars, so ideographs outside the BMP, which are surrogate
	    		// pairs, are not detected.
	    		boolean b = Character.isIdeographic(aChar);
	    		if(b) {
	    			if(tunitsFilter != null) tunitsFilter.add(tu); // CJK
	    			break;
		           	}
			}
	    	}
	    	continue;
	    }
	    if(mode == 40) { // Filter latin segments
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
				Matcher m = latinPattern.matcher(sourceContent);
	   			if(m.find()) {
	   				if(tunitsFilter != null) tunitsFilter.add(tu); // Latin
	   			}
	    	}
	    	continue;
	    }
	    if(mode == 41) { // Filter cyrillic segments
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
				Matcher m = cyrillicPattern.matcher(sourceContent);
	   			if(m.find()) {
	   				if(tunitsFilter != null) tunitsFilter.add(tu); // Cyrillic
	   			}
	    	}
	    	continue;
	    }
	    if(mode == 42) { // Filter Greek segments
	    	String sourceContent = tu.getSourceText();
			if(sourceContent != null && sourceContent.trim().length() > 0) {
				Matcher m = greekPattern.matcher(sourceContent);
	   			if(m.find()) {
	   				if(tunitsFilter != null) tunitsFilter.add(tu); // Greek
	   			}
	    	}
	    	continue;
	    }
	  // The grid header is only written once the loop reaches a search mode. For pure filter runs,
	  // the HTML holds just the shell and endTable.
	  if(header == false) {
			header = true;
			html.append(HTMLFormat.startGrid);
			html.append(HTMLFormat.sRow);
			html.append("<TD COLSPAN=3 ALIGN=RIGHT VALIGN=TOP>");
			html.append("<p>");
			html.append("<A HREF=filter_mode_").append(mode).append("><b><u>").append("FILTER").append("</b></u></A>&nbsp;&nbsp;&nbsp;");
			html.append("<A HREF=#").append("-4").append("><b><u>").append("GO TO CURRENT SEGMENT").append("</b></u></A>");
			html.append("</p>");
			html.append("</TD>");
			html.append(HTMLFormat.eRow);
	    }	
	    StringBuffer sbHTML = new StringBuffer();
	    if(mode == 4) { // Search in Source
	    	content = tu.getSourceText();
	    }
	    else if(mode == 5) { // Search in Target
	    	content = tu.getTargetText();
	    }
	    
	    // content is declared outside the loop and is only set in modes 4 and 5, so any other mode
	    // reaching here keeps the previous unit's text.
	    if(content != null) {
	    	Matcher ma = p.matcher(content);
	    	boolean tuAdded = false;
	    	while(ma.find()) {
	    	    if(tunitsFilter != null && tuAdded == false) 
	    	    {
		    	tunitsFilter.add(tu);
		    	tuAdded = true;
	    	    }
	    	    found = true;
	    	    // Is this a replace operation?
	    	    if(repl != null && tu.locked == false) {
	    		if(AppPreferences.preserveCaseWithReplacement) {
					String key = ma.group(); // The pattern to be matched
					String f = XMLHelper.adaptCase( key, repl );
					// adaptCase may alter repl to follow the casing of the matched text. The
					// adapted form is only used in the preview; replaceInXML below always receives
					// repl as given.
					if(f.equals(repl) == false) { // Case adaptation needed.
					String h = HTMLFormat.matchColorHTML + f + "</span>";
					ma.appendReplacement(sbHTML, h);
				    	continue;
				    }
					String h = HTMLFormat.matchColorHTML + repl + "</span>";
					ma.appendReplacement(sbHTML, h);
				    	continue;	
				    }
			    String h = HTMLFormat.matchColorHTML + repl + "</span>";
			    ma.appendReplacement(sbHTML, h);
			    continue;
			}
	    	    String m = ma.group();
		    // appendReplacement treats '$' as a group reference, so literal dollars in the match
		    // are escaped. The replacement branches above do not escape repl.
		    if(m.indexOf('$') != -1)
		        m = m.replace("$", "\\$");
	    	    String h = HTMLFormat.matchColorHTML + m + "</span>";
	    	    ma.appendReplacement(sbHTML, h);
		    if(AppPreferences.searchExtractRegExp && AppPreferences.searchType == 0)
			    extractedResults.add(m);
		    // End of while
	        }
	    	// The document is edited separately from the preview. The unit is marked unsaved
	    	// whenever a replace reaches this point, even if no text changes.
	    	if(repl != null && tu.locked == false) { // Is this a replace operation?
				xliff.saved = false;
				if(mode == 4) { // Search in Source
					tus = tu.getSource();
					if(tus != null) {
						boolean replaced = XMLHelper.replaceInXML(tus, p, repl);
						// External tool XLIFF: keep the parent target segment in sync.
						if(xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
		    	    }
	        	}
	        	else if(mode == 5) { // Search in Target
		    	    tut = tu.getTarget();
		    	    if (tut != null) {
						boolean replaced = XMLHelper.replaceInXML(tut, p, repl);
						// External tool XLIFF: keep the parent target segment in sync.
						if(xliff.isExternalToolXLIFF && replaced) {
							tu.updateParentTargetSegment();
						}
					}
	    	    }
	    	}
	        // sbHTML is only non-empty after at least one appendReplacement, so units with no
	        // match produce no row.
	        if(sbHTML.length() > 0) {
	    	    ma.appendTail(sbHTML);
		    String result = XMLHelper.resolveXMLEntitiesBetweenSpanTags(sbHTML.toString());
	            result = result.replace("\n", "<br>");
		    // Start product entry
		    int k = i + 1;
		    if(mode == 4) { // Search in Source
				html.append(HTMLFormat.sRow);		
				html.append(HTMLFormat.TUContentRightColumn);
				html.append("<p id=").append(i).append(">");
				html.append(result);
				html.append("</p>");
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.TUContentRightColumn);
				html.append("<p id=").append(i).append(">");
				String target = tu.getTargetXMLText();
				html.append(target);
				html.append("</p>");
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.TUStatusColumn);
				// The zero-width space after the number is part of the link text.
				html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");  // Add a link to TU #
				html.append(HTMLFormat.eCol);
				html.append(HTMLFormat.eRow);
	    	    }
	    	    else if(mode == 5) { // Search in Target
			html.append(HTMLFormat.sRow);		
			html.append(HTMLFormat.TUContentRightColumn);
			html.append("<p id=").append(i).append(">");
			String source = tu.getSourceXMLText();
			html.append(source);
			html.append("</p>");
			html.append(HTMLFormat.eCol);	
			html.append(HTMLFormat.TUContentRightColumn);
			html.append("<p id=").append(i).append(">");
			html.append(result);
			html.append("</p>");
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.TUStatusColumn);
			html.append("<A HREF=#").append(i).append("><b>").append(k).append("\u200b</b></A>");  // Add a link to TU #
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.eRow);
		}
			// j counts rendered units but is never read in the shown code.
			j++;
			String ctx = tu.getContext();
			if(ctx != null) {
			html.append(HTMLFormat.sRow);
			html.append(HTMLFormat.TUNotesColumn);
			html.append("<p>");
			html.append(ctx);	
			html.append("</p>");
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.TUStatusColumn);
			// Write down a "C" for Context
			html.append("<p style=\"color:red;font:bold;font-size:9px\">");
			html.append("C");
			html.append("</p>");
			html.append(HTMLFormat.eCol);
			html.append(HTMLFormat.eRow);
			}
			List notes = tu.getNotes();
			if(notes != null && notes.size() > 0) {
			for(Iterator ai = notes.iterator(); ai.hasNext();) {
			        DefaultXMLElement c = (DefaultXMLElement) ai.next();
				Object o = c.getContent(0);
				if(o != null) {
				    String con = o.toString();
				    if(con.length() > 0) {
					html.append(HTMLFormat.sRow);
					html.append(HTMLFormat.TUNotesColumn);
					html.append("<p>");
					html.append("<i>");
					// Notes are passed through findURLLink before newlines become <br>, so the
					// link markup is built on the raw note text.
					con = findURLLink(con);
					con = con.replace("\n", "<br>");
					html.append(con);
					html.append("</i>");
					html.append("</p>");
					html.append(HTMLFormat.eCol);
					html.append(HTMLFormat.TUStatusColumn);
					// Write down a "N" for Note
					html.append("<p style=\"color:red;font:bold;font-size:9px\">");
					html.append("N");
					html.append("</p>");
					html.append(HTMLFormat.eCol);
					html.append(HTMLFormat.eRow);
				    }
				 }
			}
		    } // end if notes != null
		} // end if sbHTML.length > 0
	    } // end if content != null
	    i++;
	    continue; // Continue to next TU.
	  } // end for
	  html.append(HTMLFormat.endTable);
	  // It's a replace in target so update editor.
	  if(mode == 5 && repl != null) {
		topui.getTargetView().replaceText(p, repl);
	  }
      } // end if tunits != null
      html.append(HTMLFormat.endHTML);	
      return html.toString();

    } // END FETCH SEARCH GRID CONTENTS

}
