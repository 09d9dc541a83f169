/*
 * Drives segment-by-segment review of TTX translation units. The editor shows one unit at a time,
 * with inline XML elements turned into numbered placeholder tags. checkNextTU and checkPreviousTU
 * pick the working list (filtered, glued multi-file, or the current file's units) and commit the
 * shown unit through updateTU. They then call setNextTU or setPrevTU, which flatten the next unit
 * into source and target editor text. The placeholder maps, tag counters and peeled wrapper tags
 * built during flattening are shared state that updateTU, splitTU and getTagsXML depend on. Memory
 * pretranslation and analysis walk the same unit list, with pretranslation running on background
 * SwingWorker threads.
 */
package translator.ttx;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import translator.AppPreferences;
import translator.AssembleParser;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.Project;
import translator.ProjectView;
import translator.SegmentParser;
import translator.TargetView;
import translator.TranslateEvent;
import translator.Workflow;
import translator.WorkflowManager;
import translator.WorkflowView;
import translator.XMLElement;
import translator.XMLHelper;
import translator.tmx.Memory;
import translator.tmx.MemoryView;

public class TTXWorkflow 
{
	private MainView topui;
	private ProjectView prview;
	private MemoryView mview;
	private WorkflowView wview;
	private Project project;
	private Workflow workflow;
	private TTXUnit tucheck;
	private TTXUnit tusplit;
	/**
	 * Index of the next unit to visit: one past the shown unit after a forward move, one before it
	 * after a backward move; -1 means review has not started.
	 */
	private int checkno = -1;
	private TTX ttx;
	/**
	 * Working list chosen by the last navigation or pretranslation call; it may be a filtered or
	 * glued view rather than a file's own list.
	 */
	private List tunits;
	private JProgressBar pb;
	
	private LinkedHashMap smap; //map key/original tag
	private LinkedHashMap tmap; //map key/original tag
	
	/**
	 * Last move: 1 forward, -1 backward, 0 not yet moved; used to correct checkno when the user
	 * reverses.
	 */
	private int direction = 0;
	
	/**
	 * Set once any local memory exists, so navigation triggers pretranslateInMemories only once
	 * per review.
	 */
	private boolean pretranslationStarted = false;
	
	/**
	 * Tag runs peeled off the start and end of the source when the target is empty; they are
	 * re-added to the edited text in updateTU and splitTU, so the editor shows only the inner
	 * text.
	 */
	private String firstSourceTag;
	private String firstTargetTag;
	private String lastTargetTag;
	private String lastSourceTag;
	
	//start tags (x[0-9]) pattern
	private Pattern startTagsPattern;
	
	//end tags (x[0-9]) pattern
	private Pattern endTagsPattern;
	
	//xml matcher
	private Pattern xtagsPattern;
	
	//tag counters for source and target
	int stags;
	int ttags;
	
	public TTXWorkflow(MainView topui, Workflow workflow, TTX ttx)
	{
		this.topui = topui;
		this.prview = topui.getProjectView();
		this.mview = topui.getMemoryView();
		this.wview = topui.getWorkflowView();
		this.project = prview.getProject();
		this.pb = prview.getProgressBar();		
		this.smap = new LinkedHashMap();
        this.tmap = new LinkedHashMap();
        // Matches a placeholder opening up to its number, e.g. "<x12" or "</x3", so getTagsXML can
        // look the name up in smap or tmap.
        this.xtagsPattern = Pattern.compile("<[/]*x.*?\\d+");
        this.workflow = workflow;
        this.ttx = ttx;
        this.startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);
        this.endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);
	}

	/**
	 * Resets per-review state and positions the next forward visit at start; used with 0 for a
	 * fresh forward review and with size-1 for a fresh backward one.
	 */
	public void setCheckStart(int start)
	{
		checkno = start;
		tucheck = null; 
		sourceText = "";
		targetText = "";
		direction = 0;
		pretranslationStarted = false;
	}

	/**
	 * Stops review without clearing the tag maps or pretranslation flag; the next navigation
	 * restarts from the first unit.
	 */
	public void cancelCheck()
	{
		tucheck = null; 
		checkno = -1;
		direction = 0;
	}
	
	/**
	 * Builds an empty sibling unit for splitTU with the same project ID, Lang attributes copied
	 * from the current unit, an id suffixed with "*", and MatchPercent 100. Because of that
	 * percentage, setNextTU skips it when reviewed units are skipped.
	 */
	public void prepareTUSplit()
	{
		int fid = tucheck.geProjectID();
	    TTXUnit tunit = new TTXUnit(fid); 
		tunit.setName("Tu");
		tunit.setAttribute("MatchPercent", "100");

		DefaultXMLElement tus = new DefaultXMLElement();
        tus.setName("Tuv");
        DefaultXMLElement tut = new DefaultXMLElement();
        tut.setName("Tuv");

		String id = tucheck.getAttribute("id");
		if (id!=null) 
		{
			tunit.setAttribute("id", id+"*");
		}

        XMLElement ttus = tucheck.getSource();
        XMLElement ttut = tucheck.getTarget();
        
        if (ttus!=null)
        {
        	tus.setAttribute("Lang", ttus.getAttribute("Lang"));
        }
        if (ttut!=null)
        {
        	tut.setAttribute("Lang", ttut.getAttribute("Lang"));
        	tut.setContent(0, "");
        }
	 
		tunit.setSource(tus);
		tunit.setTarget(tut);

		tusplit = tunit;
	}
	
	/**
	 * Writes text back into a source or target element. Otherwise the placeholders in text are
	 * resolved against smap and tmap by XMLHelper.parseSegment; false means the text could not be
	 * rebuilt and the split stops.
	 */
	private boolean makeSplitTU(XMLElement elem, String text) 
	{
		if (stags < 0 && ttags < 0)
		{
			List list = elem.getChildren();
		    list.clear();
			elem.setContent(0, text);
		}
        else
        {
        	boolean correct = XMLHelper.parseSegment(elem, smap, tmap, text, true);
			if (!correct) return false;
        }
		return true;
	}

	/**
	 * Splits the shown unit at the editor carets. The text before the caret stays in the current
	 * unit and the rest goes to a new unit inserted right after it. Filtered views are refused.
	 */
	public void splitTU()
	{
		if (tucheck==null || project.filter) return;
		
		// Position just after the current unit in the working list.
		int index = tunits.indexOf(tucheck)+1;
		int index2 = -1;
		List tunits2 = null;
		
		//current project and file
		int fileID = tucheck.geProjectID();
		TTX t = project.getTTX(fileID);
		
		if (t!=null)
        {
			tunits2 = t.getCurrentFile().getTransUnits();
			// Position after the current unit in its own file's list, which differs from the
			// working list in glued reviews.
			index2 = tunits2.indexOf(tucheck)+1;
        }
		
		XMLElement orgSource = tucheck.getSource();
		XMLElement orgTarget = tucheck.getTarget();
		
		if (orgSource==null || orgTarget==null) return;
		
		prepareTUSplit();
		
		String orgSourceString = workflow.getSource();
		String orgTargetString = workflow.getTarget();
		
		int scaret = topui.getSourcePane().getCaretPosition();
		int tcaret = topui.getTargetPane().getCaretPosition();
		// The source caret must lie strictly inside the text, so neither half is empty; e.g. with
		// "Hello world", caret 6 gives "Hello " and "world".
		if (scaret<=0 || scaret>=orgSourceString.length()) return;
		
		XMLElement splitSource = tusplit.getSource();
		XMLElement splitTarget = tusplit.getTarget();
		
		boolean ok = true;
		
		String newSourceOrg = orgSourceString.substring(0,scaret);
		// Peeled wrapper tags go back on the outer ends, the leading ones on the first half and
		// the trailing ones on the second.
		if (firstSourceTag!=null) newSourceOrg = firstSourceTag + newSourceOrg; 
		String newSplitSourceOrg = orgSourceString.substring(scaret);
		if (lastSourceTag!=null) newSplitSourceOrg = newSplitSourceOrg + lastSourceTag; 
		
		ok = makeSplitTU(orgSource, newSourceOrg);
		if (!ok) return;
		ok = makeSplitTU(splitSource, newSplitSourceOrg);
		if (!ok) return;
		
		// The target is split only when it has text, at its own caret; an empty target leaves the
		// new unit's target blank.
		if (orgTargetString.length()>0)
		{
			String newTargetOrg = orgTargetString.substring(0,tcaret);
			if (firstTargetTag!=null) newTargetOrg = firstTargetTag + newTargetOrg; 
			String newSplitTargetOrg = orgTargetString.substring(tcaret);
			if (lastTargetTag!=null) newSplitTargetOrg = newSplitTargetOrg + lastTargetTag; 
			
			ok = makeSplitTU(orgTarget, newTargetOrg);
			if (!ok) return;
			ok = makeSplitTU(splitTarget, newSplitTargetOrg);
			if (!ok) return;
		}
		
		// When the file's own list was found, the new unit goes there; the glued working list is a
		// separate list that needs the same insertion.
		if (index2>0 && tunits2!=null) 
		{
			tunits2.add(index2, tusplit);
			if (project.glue) tunits.add(index, tusplit);
		}
		else tunits.add(index, tusplit);
		
		// checkno points at the current unit itself, so setNextTU reloads its shortened first
		// half.
		checkno = tunits.indexOf(tucheck); 
		direction = 1; //move forward
		setNextTU();
	}
	
	/**
	 * Merges the next unit of the same file into the shown one by appending its source and target
	 * children, then reloads the merged unit. Nothing happens at the end of the list or across
	 * files.
	 */
	public void joinTU()
	{
		if (tucheck==null || project.filter) return;
		
		int fileID = tucheck.geProjectID();
		int index = tunits.indexOf(tucheck)+1;
		if (index < tunits.size())
		{
			TTXUnit joinTU = (TTXUnit)tunits.get(index);
			if (joinTU==null) return;
			if (fileID!=joinTU.geProjectID()) return;
		
			XMLElement orgSource = tucheck.getSource();
			XMLElement orgTarget = tucheck.getTarget();
			
			XMLElement joinSource = joinTU.getSource();
			XMLElement joinTarget = joinTU.getTarget();
			
			if (orgSource==null || orgTarget==null || joinSource==null || joinTarget==null) return;
		
			List orgSList = orgSource.getChildren();
			List orgTList = orgTarget.getChildren();

			List joinSList = joinSource.getChildren();
			List joinTList = joinTarget.getChildren();
		
			if (joinSList.size()>0)
			{
				for (Iterator it = joinSList.iterator(); it.hasNext();)
				{
					Object object = it.next();
					orgSList.add(object);
				}
			}
		
			if (joinTList.size()>0)
			{
				for (Iterator it = joinTList.iterator(); it.hasNext();)
				{
					Object object = it.next();
					orgTList.add(object);
				}
			}
		
			// The joined unit is removed from the working list and, when that list is the glued
			// view, from its file's own list too. Its children were appended to the current unit.
			tunits.remove(index);
			TTX t = project.getTTX(fileID);
			if (t!=null && t.getCurrentFile().getTransUnits()!=tunits) t.getCurrentFile().getTransUnits().remove(joinTU);
			checkno = tunits.indexOf(tucheck); 
			direction = 1; //move forward
			setNextTU();
		}
	}
	
	/**
	 * Flattens source children into editor text, depth first. Each element gets the next
	 * placeholder number in stags and is recorded in smap. Returns [text with placeholders, plain
	 * text]. E.g. ["Hello ", ut{"a"}, "world"] gives "Hello <x1></x1>world" and "Hello world",
	 * since text inside "ut" elements is dropped (edit is false there).
	 */
	private String[] getSourceElements(List list, boolean edit)
	{
		String fs = "";
		String es = "";

		for (Iterator it = list.listIterator(); it.hasNext();) 
		{
			Object object = it.next();
			if (object instanceof XMLElement)
			{
				XMLElement xml = (XMLElement)object;
				String name = xml.getName();
				List li = xml.getChildren();
				boolean ed = true;
				boolean em = false;
				if (name.equals("ut")) 
				{
					ed = false;
				}
				// Numbering is pre-order across the whole unit, so a nested element gets a higher
				// number than its parent, e.g. parent x1, child x2.
				stags++;
				int tagNo = stags;
				String tname = "x"+tagNo;
				String stag = null;
				String etag = null;
				if (!em)
				{
					stag = "<"+tname+">";
					etag = "</"+tname+">";
				}
				else
				{
					stag = "<"+tname+"/>";
				}
				//key/value map
				smap.put(tname, object);
				fs = fs + stag;
				String[] arr = getSourceElements(li, ed);
				if (arr!=null)
				{
					fs = fs + arr[0];
					es = es + arr[1];
				}
				if (etag!=null) fs = fs + etag;
				continue;
			}
			if (edit) 
			{
				es = es + object.toString();
				fs = fs + object.toString();
			}
		}
		String sarr[] = new String[2];
		sarr[0] = fs;
		sarr[1] = es;
		return sarr;
	}
	
	/**
	 * Same flattening as getSourceElements for the target, using ttags and tmap so target
	 * placeholders are numbered independently of source ones.
	 */
	private String[] getTargetElements(List list, boolean edit)
	{
		String fs = "";
		String es = "";

		for (Iterator it = list.listIterator(); it.hasNext();) 
		{
			Object object = it.next();
			if (object instanceof XMLElement)
			{
				XMLElement xml = (XMLElement)object;
				String name = xml.getName();
				List li = xml.getChildren();
				boolean ed = true;
				boolean em = false;
				if (name.equals("ut")) 
				{
					ed = false;
				}
				ttags++;
				int tagNo = ttags;
				String tname = "x"+tagNo;
				String stag = null;
				String etag = null;
				if (!em)
				{
					stag = "<"+tname+">";
					etag = "</"+tname+">";
				}
				else
				{
					stag = "<"+tname+"/>";
				}
				//key/value map
				tmap.put(tname, object);
				fs = fs + stag;
				String[] arr = getTargetElements(li, ed);
				if (arr!=null)
				{
					fs = fs + arr[0];
					es = es + arr[1];
				}
				if (etag!=null) fs = fs + etag;
				continue;
			}
			if (edit) 
			{
				es = es + object.toString();
				fs = fs + object.toString();
			}
		}
		String sarr[] = new String[2];
		sarr[0] = fs;
		sarr[1] = es;
		return sarr;
	}
	
	/**
	 * Moves forward from checkno to the next displayable unit and loads it into the editors.
	 * Editors are cleared first, so they stay empty if the list is exhausted.
	 */
	private void setNextTU()
	{
		ttx.saved = false;
		workflow.setSource("", false);
		workflow.setTarget("");
			
		project.isQAFilterWorkflow();
		
		//show only translatable segments
		while (checkno < tunits.size())
		{
			Object o = tunits.get(checkno);
			// Entries that are not TTXUnit are stepped over, and tucheck stays null if the loop
			// ends on them.
			if (o==null || !(o instanceof TTXUnit)) 
			{
				tucheck = null;
				checkno++;
				continue;
			}
			tucheck = (TTXUnit)o;
			//skip reviewed segments or skip to reviewed segment only once
			if (AppPreferences.skipReviewedJump || AppPreferences.skipReviewed)
			{
				String per = tucheck.getAttribute("MatchPercent");
				if (per!=null && per.equals("100"))
				{
					pb.setValue(checkno);
					tucheck = null;
					checkno++;
					continue;
				}
			}
			AppPreferences.skipReviewedJump = false;
			pb.setValue(checkno);
			sourceText = tucheck.getSourceText();
			targetText = tucheck.getTargetText();
			TTXView view = ttx.getView();
			if (AppPreferences.replaceAndEdit)
			{
				view.replaceBeforeEdit(tucheck);
			}
			view.browseToUnit(checkno);
			// Leaves checkno one past the shown unit, which checkNextTU relies on.
			checkno++;
			break;
		}
		if (tucheck!=null) 
		{
			XMLElement stuv = tucheck.getSource();
			XMLElement ttuv = tucheck.getTarget();
			if (stuv!=null)
			{
				List slist = stuv.getChildren();
				List tlist = null;
				if (ttuv!=null) 
				{
					tlist = ttuv.getChildren();
				}
				else
				{
					// Units without a target get an empty Tuv in the file's target language, so
					// updateTU always has an element to write into.
					ttuv = new DefaultXMLElement();
					ttuv.setName("Tuv");
					String lang = ttx.getTargetLang();
					if (lang!=null)
					{
						ttuv.setAttribute("Lang", lang);
					}
					tucheck.setTarget(ttuv);
					tlist = ttuv.getChildren();
				}
				// Placeholder state is rebuilt for every unit; numbers from the previous unit must
				// not leak into this one.
				smap.clear();
				stags = 0;
				tmap.clear();
				ttags = 0;
				firstSourceTag = null;
				firstTargetTag = null;
				lastTargetTag = null;
				lastSourceTag = null;
				
				String tarr[] = null;
				String fsource = null;
				String sarr[] = getSourceElements(slist, true); //edit
				tarr = getTargetElements(tlist, true); //edit
				fsource = sarr[0];
				String ftarget = tarr[0];
				boolean isTargetEmpty = false;
				
				if (ftarget.length()>0)
				{
					// A target made only of tags counts as empty, so tags alone are not treated as
					// a translation.
					boolean hasString = XMLHelper.hasStringContent(ftarget);
					if (!hasString)
					{
						ftarget = "";
						isTargetEmpty = true;
					}
				}
				else
				{
					isTargetEmpty = true;
				}
				if (isTargetEmpty)
				{
					// With no usable target, wrapper tags around the source are moved out of the
					// edited text. The target maps are dropped, and the same tags are later added
					// to the target. For example, if the patterns matched the outer "<x1>" and
					// "</x1>", the editor would show only the text between them.
					tmap.clear();
					while (fsource.startsWith("<x") || fsource.startsWith("</x"))
					{
						int exstag = firstTagsIndex(fsource);
						// The pattern may match later in the string; -1 ends the loop when it
						// finds nothing.
						if (exstag==-1) break;
						if (firstSourceTag==null && firstTargetTag==null)
						{
							firstSourceTag = fsource.substring(0, exstag);
							firstTargetTag = firstSourceTag;
						}
						else
						{
							firstSourceTag = firstSourceTag + fsource.substring(0, exstag);
							firstTargetTag = firstSourceTag;
						}
						fsource = fsource.substring(exstag);
					}
					while (fsource.endsWith(">"))
					{
						int indxs = lastTagsIndex(fsource);
						if (indxs==-1) break;
						if (lastSourceTag==null && lastTargetTag==null)
						{
							lastSourceTag = fsource.substring(indxs);
							lastTargetTag = lastSourceTag;
						}
						else
						{
							// Runs are prepended, so the saved tail keeps its original order as
							// peeling moves leftwards.
							lastSourceTag = fsource.substring(indxs) + lastSourceTag;
							lastTargetTag = lastSourceTag;
						}
						fsource = fsource.substring(0, indxs);
					}
				}
				workflow.setTarget(ftarget);
				workflow.setSource(fsource, AppPreferences.automaticMatching);
				workflow.showfreqWords(fsource, false);
			}
		}
	}
	
	/**
	 * Mirror of setNextTU for backward moves; only skipReviewed is honoured, and checkno ends one
	 * before the shown unit.
	 */
	private void setPrevTU()
	{
		ttx.saved = false;
		workflow.setSource("", false);
		workflow.setTarget("");
			
		project.isQAFilterWorkflow();
		
		//show only translatable segments
		while (checkno >= 0)
		{
			Object o = tunits.get(checkno);
			if (o==null || !(o instanceof TTXUnit)) 
			{
				tucheck = null;
				checkno--;
				continue;
			}
			tucheck = (TTXUnit)o;
			if (AppPreferences.skipReviewed)
			{
				String per = tucheck.getAttribute("MatchPercent");
				if (per!=null && per.equals("100"))
				{
					pb.setValue(checkno);
					tucheck = null;
					checkno--;
					continue;
				}
			}
			pb.setValue(checkno);
			sourceText = tucheck.getSourceText();
			targetText = tucheck.getTargetText();
			TTXView view = ttx.getView();
			if (AppPreferences.replaceAndEdit)
			{
				view.replaceBeforeEdit(tucheck);
			}
			view.browseToUnit(checkno);
			checkno--;
			break;
		}
		if (tucheck!=null) 
		{
			XMLElement stuv = tucheck.getSource();
			XMLElement ttuv = tucheck.getTarget();
			if (stuv!=null)
			{
				List slist = stuv.getChildren();
				List tlist = null;
				if (ttuv!=null) 
				{
					tlist = ttuv.getChildren();
				}
				else
				{
					ttuv = new DefaultXMLElement();
					ttuv.setName("Tuv");
					String lang = ttx.getTargetLang();
					if (lang!=null)
					{
						ttuv.setAttribute("Lang", lang);
					}
					tucheck.setTarget(ttuv);
					tlist = ttuv.getChildren();
				}
				smap.clear();
				stags = 0;
				tmap.clear();
				ttags = 0;
				firstSourceTag = null;
				firstTargetTag = null;
				lastTargetTag = null;
				lastSourceTag = null;
				
				String tarr[] = null;
				String fsource = null;
				String sarr[] = getSourceElements(slist, true); //edit
				tarr = getTargetElements(tlist, true); //edit
				fsource = sarr[0];
				String ftarget = tarr[0];
				boolean isTargetEmpty = false;
				
				if (ftarget.length()>0)
				{
					boolean hasString = XMLHelper.hasStringContent(ftarget);
					if (!hasString)
					{
						ftarget = "";
						isTargetEmpty = true;
					}
				}
				else
				{
					isTargetEmpty = true;
				}
				if (isTargetEmpty)
				{
					tmap.clear();
					while (fsource.startsWith("<x") || fsource.startsWith("</x"))
					{
						int exstag = firstTagsIndex(fsource);
						if (exstag==-1) break;
						if (firstSourceTag==null && firstTargetTag==null)
						{
							firstSourceTag = fsource.substring(0, exstag);
							firstTargetTag = firstSourceTag;
						}
						else
						{
							firstSourceTag = firstSourceTag + fsource.substring(0, exstag);
							firstTargetTag = firstSourceTag;
						}
						fsource = fsource.substring(exstag);
					}
					while (fsource.endsWith(">"))
					{
						int indxs = lastTagsIndex(fsource);
						if (indxs==-1) break;
						if (lastSourceTag==null && lastTargetTag==null)
						{
							lastSourceTag = fsource.substring(indxs);
							lastTargetTag = lastSourceTag;
						}
						else
						{
							lastSourceTag = fsource.substring(indxs) + lastSourceTag;
							lastTargetTag = lastSourceTag;
						}
						fsource = fsource.substring(0, indxs);
					}
				}
				workflow.setTarget(ftarget);
				workflow.setSource(fsource, AppPreferences.automaticMatching);
				workflow.showfreqWords(fsource, false);
			}
		}
	}
	
	/**
	 * Writes the edited target back into the shown unit, records match quality and state, and adds
	 * the pair to the memory. Returns false only when the edited text cannot be parsed back into
	 * XML, which also stops the workflow timer so navigation stays on this unit.
	 */
	public boolean updateTU()
	{
		if (tucheck!=null)
		{
			String target = workflow.getTarget();
			String source = workflow.getSource();
			
			// A leading '?' in either editor marks assembled output; both sides are cleaned of the
			// segment pattern before saving.
			if (source.length()>0 && source.charAt(0)=='?')
			{
				//clean translate pattern
				source = AssembleParser.clearSegmentPattern(source);
				target = AssembleParser.clearSegmentPattern(target);
			}
			else if (target.length()>0 && target.charAt(0)=='?')
			{
				//clean translate pattern
				source = AssembleParser.clearSegmentPattern(source);
				target = AssembleParser.clearSegmentPattern(target);
			}
			// With copysource on, an empty target takes the source text, which then also receives
			// the target wrapper tags below.
			if (target.length()==0 && AppPreferences.copysource) target = source;
			
			if (firstSourceTag!=null) source = firstSourceTag + source; 
			// Wrapper tags are added to the target only when it has text, so an untranslated unit
			// stays empty.
			if (target.length()>0 && firstTargetTag!=null) target = firstTargetTag + target;
			if (lastSourceTag!=null) source = source + lastSourceTag;
			if (target.length()>0 && lastTargetTag!=null) target = target + lastTargetTag;
			
			XMLElement tarXML = tucheck.getTarget();
			// With no placeholders on either side, the target is stored as plain content and needs
			// no parsing.
			if (stags<=0 && ttags<=0)
			{
				tarXML.getChildren().clear();
				tarXML.setContent(0, target);
			}
			else
			{
				boolean correct = XMLHelper.parseSegment(tarXML, smap, tmap, target, true);
				if (!correct) 
				{
					WorkflowManager man = wview.getWorkflowManager();
					man.stopTimer();
					man.standByTimer(false);
					return false;
				}
			}
			
			TranslateEvent event = mview.getTranslateEvent();
			if (event!=null)
			{
				boolean storeMatch = false;
				int accuracy = event.getAssembledAccuracy();
				// Assembled accuracy above 100 records an exact match as type 1 with the context
				// level 102, 101 or 100. Otherwise a positive fuzzy score records type 2, and
				// anything else records the assembled accuracy as type 3.
				if (accuracy>100) 
				{
					int context = event.getContextAccuracy();
					if (context==102)
					{
						tucheck.setMatch(102, 1, storeMatch);
					}
					else if (context==101) tucheck.setMatch(101, 1, storeMatch);
					else tucheck.setMatch(100, 1, storeMatch); //exact match
				}
				else
				{
					int fuzzyaccuracy = event.getFuzzyAccuracy();
					if (fuzzyaccuracy>0) tucheck.setMatch(fuzzyaccuracy, 2, storeMatch);
					else tucheck.setMatch(accuracy, 3, storeMatch);
				}
			}
			
			TargetView trview = topui.getTargetView();
			int state = trview.getTUState();
			// Editor state 1 maps to unit state 1 and editor state 4 to unit state 2; other states
			// leave the unit unchanged.
			if (state==1) tucheck.setState(1);
			else if (state==4) tucheck.setState(2);
			
			// Memory storage uses the unit's full texts after the write-back, not the editor
			// strings.
			String allsource = tucheck.getSourceText();
			String alltarget = tucheck.getTargetText();
			if (allsource.length()>0)
			{
				//propagation depends on the preference
				boolean prop = true;
				if (!AppPreferences.propagate) prop = false;
				ttx.addToMemory(allsource, tucheck, prop);
				if (AppPreferences.fragmentAdjustment 
						&& alltarget.length() > 0 && event!=null) 
				{
					event.adjustSegmentFragments(allsource, alltarget);
				}
			}
		}
		return true;
	}
	
	/**
	 * Plain source and target text of the unit last loaded by setNextTU or setPrevTU.
	 */
	String sourceText = "";
	String targetText = "";
	
	/**
	 * Commits the shown unit and advances. At the end of the list it shows the last unit and
	 * leaves review mode. In filtered or glued reviews it switches the active file when the new
	 * unit belongs to another one.
	 */
	public void checkNextTU()
	{
		Raw currentFile = ttx.getCurrentFile();
		if (currentFile==null) return;
		
		boolean filter = false;
		boolean glue = false;
		
		// The working list is chosen by priority: the filtered view, then the glued multi-file
		// view, then the current file's units.
		tunits = ttx.getView().getFilteredUnits(); //if a filter is applied
		if (tunits==null)
		{
			tunits = ttx.getView().getGluedUnits(); //if multi-file review
			if (tunits==null) tunits = currentFile.getTransUnits();
			else glue = true;
		}
		else filter = true;
			
		if (tunits.isEmpty()) 
		{
			cancelCheck();
			return;
		}

		pb.setMinimum(0);
		pb.setMaximum(tunits.size());
		
		// After a backward move checkno sits one before the shown unit, so +2 reaches the unit
		// after it; e.g. shown 5, checkno 4, next visit 6.
		if (direction==-1) checkno = checkno + 2;
		if (checkno==-1) setCheckStart(0);
		direction = 1;
        
		if (!pretranslationStarted && !topui.getResourceLoader().isStartupLoading()) 
		{
			pretranslateInMemories();
		}
        
        //commit previous translation
		boolean correct = updateTU();
		if (!correct) return;
		
		//finished when last segment arrived
		if (checkno>=tunits.size()) 
		{
			pb.setValue(pb.getMaximum());
			if (tunits.size()>0)
			{
				TTXView view = ttx.getView();
				view.browseToUnit(tunits.size()-1);
			}
			project.cancelReviewMode();
			return;
		}
		
		// The resume position is not saved for filtered lists, whose indexes differ from the
		// file's.
		if (!filter) ttx.setLastID(Integer.toString(checkno));
		setNextTU();
		
		//if multiple files the current file changes
		if (tucheck!=null)
		{
			int projectID = tucheck.geProjectID();
			if (filter || glue)
			{
				int currentID = ttx.getID(); 
				if (currentID!=projectID)
				{
					project.setTTX(projectID);
					ttx = project.getTTX();
					ttx.saved = false;
					String p = ttx.getPath();
					if (p!=null) project.setTitleForFile(p);
				}
			}
		}
	}

	/**
	 * Commits the shown unit and steps back. Reaching the front with a unit shown commits it and
	 * leaves review mode; starting fresh begins at the last unit.
	 */
	public void checkPreviousTU()
	{
		Raw currentFile = ttx.getCurrentFile();
		if (currentFile==null) return;
		
		boolean filter = false;
		boolean glue = false;
		
		tunits = ttx.getView().getFilteredUnits(); //if a filter is applied
		if (tunits==null)
		{
			tunits = ttx.getView().getGluedUnits(); //if multi-file review
			if (tunits==null) tunits = currentFile.getTransUnits();
			else glue = true;
		}
		else filter = true;
		
		int size = tunits.size();
		if (size==0) 
		{
			cancelCheck();
			return;
		}

		pb.setMinimum(0);
		pb.setMaximum(size);
		
		// After a forward move checkno is one past the shown unit, so -2 reaches the one before
		// it; e.g. shown 5, checkno 6, next visit 4.
		if (direction==1) checkno = checkno - 2;
		// -1 here means the shown unit was the first one, or that no review was running.
		if (checkno == -1) 
		{
			if (tucheck!=null) 
			{
				boolean correct = updateTU();
				if (!correct) 
				{
					return;
				}
				pb.setValue(pb.getMinimum());
				project.cancelReviewMode();
				return;
			}
			else
			{
				int no = size-1;
				setCheckStart(no);
			}
		}
		direction = -1;
        
		if (!pretranslationStarted && !topui.getResourceLoader().isStartupLoading())
		{
			pretranslateInMemories();
		}
        
        //commit previous translation
		boolean correct = updateTU();
		if (!correct) return;
		
		if (!filter) ttx.setLastID(Integer.toString(checkno));
		setPrevTU();
		
		//if multiple files the current file changes
		if (tucheck!=null)
		{
			int projectID = tucheck.geProjectID();
			if (filter || glue)
			{
				int currentID = ttx.getID(); 
				if (currentID!=projectID)
				{
					project.setTTX(projectID);
					ttx = project.getTTX();
					ttx.saved = false;
					String p = ttx.getPath();
					if (p!=null) project.setTitleForFile(p);
				}
			}
		}
	}

	public TTXUnit getCheckTransUnit()
	{
		return tucheck;
	}
	
	/**
	 * Returns the raw cursor, which is offset by one from the shown unit in the current direction.
	 */
	public int getCheckTUIndex()
	{
		return checkno;
	}
	
	//end index of the leading tags, or -1
	private int firstTagsIndex(String s)
	{
		int i = -1;
		Matcher m = startTagsPattern.matcher(s);
		boolean b = m.find(); 
		if (b)
		{
			i = m.end();
		}
		return i;
	}	

	//start index of the trailing tags, or -1
	private int lastTagsIndex(String s)
	{
		int i = -1;
		Matcher m = endTagsPattern.matcher(s);
		boolean b = m.find(); 
		if (b)
		{
			i = m.start();
		}
		return i;
	}	

	public void setPretransationStarted(boolean pstart)
	{
		pretranslationStarted = pstart;
	}
	
	public boolean pretransationStarted()
	{
		return pretranslationStarted;
	}
	
	/**
	 * Starts background pretranslation from checkno to the end of the working list, for each local
	 * memory in workflow mode 1 that is not pretranslate-only and not yet pretranslated. Each
	 * memory is marked pretranslated and active before its worker starts and set inactive when it
	 * finishes. Returns whether any worker started.
	 */
	public boolean pretranslateInMemories() 
	{
		// Must be called after tunits is set, since the range is fixed here from the current
		// cursor.
		final int from = checkno;
		final int to = tunits.size();
		boolean started = false;
		final List mems = mview.getLocalMemories();
		if (mems.size()>0)
		{
			pretranslationStarted = true;
			for (Iterator it = mems.iterator(); it.hasNext();)
			{
				Object object = it.next();
				final Memory m = (Memory)object;
				if (!m.isPretranslateOnly() 
						&& m.getWorkflowMode()==1
						&& !m.isPretranslated()) 
				{
					String procName = m.getName()
						+ " - " + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRELIMINARY MEMORY MATCHING")
						+"...";
					m.initMemoryProgress(from, to, procName);
					SegmentParser cparser = m.getTMX().getParser();
					cparser.clearCache();
					mview.clearTMPane(m);
					m.setPretranslated(true);
					m.setActive(true);
					started = true;
					SwingWorker worker = new SwingWorker() 
					{
						@Override
						public String doInBackground() 
						{
							pretranslate(m);
							return null;
						}

						@Override
						protected void done() 
						{
							m.removeMemoryProgress();
							m.update();
							m.setActive(false);
						}
					};
					worker.execute();
				}
			}
		}
		return started;
	}
	
	/**
	 * Runs on a SwingWorker thread and reassigns the shared tunits field with the same list choice
	 * as navigation. Units already in state 1 are skipped, and the loop stops as soon as the
	 * memory is closed.
	 */
	public void pretranslate(Memory ctm)
	{
		Raw currentFile = ttx.getCurrentFile();
		if (currentFile==null) return;
		
		tunits = ttx.getView().getFilteredUnits(); //if a filter is applied
		if (tunits==null)
		{
			tunits = ttx.getView().getGluedUnits(); //if multi-file review
			if (tunits==null) tunits = currentFile.getTransUnits();
		}
		
		int from = checkno;
		if (from==-1) from = 0;
		
		SegmentParser cparser = ctm.getTMX().getParser();
		
		try
		{
		
			//copy the units into an array before translating
			TTXUnit[] units = new TTXUnit[tunits.size() - from];
		
			int n = 0;
			for (Iterator it = tunits.listIterator(from); it.hasNext();) 
			{
				TTXUnit u = (TTXUnit)it.next();
				units[n] = u;
				n++;
			}
		
			for (TTXUnit tu : units) 
			{
				if (ctm.isClosed()) return;
				
				int state = tu.getState();
				if (state==1) 
				{
					from++;
					continue;
				}
				
				String source = tu.getSourceText();
			
				if (source.length() > 0) 
				{
					String cs = cparser.cleanSegment(source);
					// Segments that clean down to whitespace are not sent for translation.
					if (cs.trim().length()>0) 
					{
						cparser.translate(source, cs, tu, true);
						ctm.update();
					}
				}
				from++;
				// Progress is reported every tenth unit counted from the start index, e.g. at 10,
				// 20, 30.
				if (from%10==0) ctm.updateMemoryProgress(from, ctm.getName(), true);
			}
		
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(topui, ex.getMessage(), "Pretranslation Error in "+ctm.getName(), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Runs the memory's parser in analyse mode over every unit of the chosen list from the start,
	 * skipping units in state 1. It uses a local list and leaves tunits untouched.
	 */
	public void analyse(Memory ctm)
	{
		Raw currentFile = ttx.getCurrentFile();
		if (currentFile==null) return;
		
		List atunits = ttx.getView().getFilteredUnits(); //if a filter is applied
		if (atunits==null)
		{
			atunits = ttx.getView().getGluedUnits(); //if multi-file review
			if (atunits==null) atunits = currentFile.getTransUnits();
		}
		
		int from = 0;
		SegmentParser cparser = ctm.getTMX().getParser();
		cparser.setAnalyseMode(true);
		
		try
		{
		
			while (from < atunits.size()) 
			{
				Object o = atunits.get(from);
				if (o!=null && o instanceof TTXUnit) 
				{
					TTXUnit tu = (TTXUnit)o;
					
					int state = tu.getState();
					if (state==1) 
					{
						from++;
						continue;
					}
					
					String source = tu.getSourceText();
				
					if (source.length() > 0) 
					{
						cparser.analyse(source, tu);
					}
				}
				from++;
				if (from%10==0) ctm.updateMemoryProgress(from, ctm.getName(), false);
			}
			cparser.setAnalyseMode(false);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds real XML from the placeholders in tid, using smap for source or tmap for target.
	 * E.g. "<x1>a</x1>" with x1 bound to an element b with attribute k="v" gives "<b
	 * k=\"v\"></b>". Text between placeholders is dropped. Unknown placeholders produce nothing.
	 */
	public String getTagsXML(String tid, boolean source)
	{
		Matcher m = xtagsPattern.matcher(tid);
		StringBuilder sb = new StringBuilder();
		while (m.find()) 
		{
			boolean endTag = false;
			String s = m.group();
			if (s.startsWith("</"))
			{
				s = s.substring(2);
				endTag = true;
			}
			else s = s.substring(1);
			Object ot;
			if (source) ot = smap.get(s);
			else ot = tmap.get(s);
			if (ot!=null)
			{
				XMLElement elem = (XMLElement)ot;
				String name = elem.getName();
				// An "ntr" element stands for its own text: its content is emitted for the opening
				// placeholder and nothing for the closing one.
				if (name.equals("ntr"))
				{
					if (!endTag) sb.append(elem.getContent(0));
					continue;
				}
				sb.append('<');
				if (endTag)
				{
					sb.append('/');
					sb.append(name);
					sb.append('>');
					continue;
				}
				sb.append(name);
				LinkedHashMap attrMap = elem.getAttributes();
				if (attrMap!=null)
				{
					Set set = attrMap.keySet();
					for (Iterator i = set.iterator(); i.hasNext();) 
					{
						sb.append(" ");
						String s2 = (String)i.next();
						sb.append(s2);
						sb.append('=');
						sb.append('"');
						s2 = (String)attrMap.get(s2);
						sb.append(s2);
						sb.append('"');
					}
				}
				sb.append('>');
			}
		}
		return sb.toString();
	}
}
