/*
 * Drives segment-by-segment editing of a TMX unit list. checkNextTU and checkPreviousTU choose the
 * list (filtered units, then glued units, then the body's units) and save the editor text into the
 * current unit through updateTU. setNextTU or setPrevTU then finds the next unit to show and
 * renders its source and target children as text with numbered placeholder tags. smap and tmap
 * keep each placeholder's original element, so parseSegment, makeSplitTU and getTagsXML can
 * rebuild or print the markup. checkno is the shared cursor and direction records the last move,
 * so turning around corrects the cursor by two. joinTU, splitTU and removeTU change the list and
 * re-enter this cycle, while pretranslateInMemories runs qualifying local memories in background
 * workers from the cursor onward.
 */
package translator.tmx;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.Project;
import translator.ProjectView;
import translator.SegmentParser;
import translator.TargetView;
import translator.Workflow;
import translator.WorkflowManager;
import translator.WorkflowView;
import translator.XMLElement;
import translator.XMLHelper;

/**
 * Project progressing. Analysis of source segments or translation
 * of segments from memories.
 */
public class TMXWorkflow {
	
	private MainView topui;
	private ProjectView prview;
	private MemoryView mview;
	private WorkflowView wview;
	private Project project;
	private Workflow workflow;
	/**
	 * Unit currently shown in the editor; null when none is selected.
	 */
	private TMXUnit tucheck;
	/**
	 * Unit built by prepareTUSplit to receive the second half of a split.
	 */
	private TMXUnit tusplit;
	/**
	 * Cursor into tunits, with -1 meaning no check started; after a forward move it points one
	 * past the shown unit, after a backward move one before it.
	 */
	private int checkno = -1;
	private TMX tmx;
	/**
	 * List being walked, fetched again on each navigation call, so additions and removals act on
	 * the filtered, glued or body list, whichever was chosen.
	 */
	private List tunits;
	private JProgressBar pb;
	/**
	 * Maps placeholder names x1, x2, … to the source elements they replaced; cleared and refilled
	 * for every shown unit.
	 */
	private LinkedHashMap smap;
	private LinkedHashMap tmap;
	/**
	 * 1 after a forward move, -1 after a backward move, 0 after a reset.
	 */
	private int direction = 0;
	/**
	 * Set once pretranslation has been tried with at least one local memory, so it is not launched
	 * again until setCheckStart resets it.
	 */
	private boolean pretrans = false;
	/**
	 * When true, the next scan shows the unit at the cursor even if the skip preferences would
	 * pass it; cleared once a unit is shown.
	 */
	private boolean noskip;
	/**
	 * Matches the head of an opening or closing placeholder, e.g. "<x3" in "<x3/>" or "</x12" in
	 * "</x12>"; the lazy part stops at the first digits.
	 */
	private Pattern xtagsPattern;
	/**
	 * Placeholder counters for the shown unit; both zero means neither segment had inline
	 * elements, so saves and splits treat the text as plain.
	 */
	int stags;
	int ttags;
	
	public TMXWorkflow(MainView topui, Workflow workflow, TMX tmx) {
		this.topui = topui;
		this.prview = topui.getProjectView();
		this.mview = topui.getMemoryView();
		this.wview = topui.getWorkflowView();
		this.pb = prview.getProgressBar();
		this.project = prview.getProject();
		this.smap = new LinkedHashMap();
		this.tmap = new LinkedHashMap();
		this.xtagsPattern = Pattern.compile("<[/]*x.*?\\d+");
		
		this.workflow = workflow;
		this.tmx = tmx;
	}
	
	/**
	 * Resets the cursor and per-unit state; noskip makes the first unit visible regardless of the
	 * skip preferences.
	 */
	public void setCheckStart(int start) {
		this.checkno = start;
		this.tucheck = null;
		sourceText = "";
		targetText = "";
		this.direction = 0;
		this.pretrans = false;
		noskip = true;
	}
	
	/**
	 * Leaves pretrans and noskip untouched, so a later start keeps the pretranslation flag.
	 */
	public void cancelCheck() {
		tucheck = null;
		checkno = -1;
		direction = 0;
	}
	
	/**
	 * Needs tucheck set; the new unit copies creationid, gets tuid and id with "*" appended, a
	 * creation date from the current time, and source and target variants holding fresh seg
	 * elements.
	 */
	private void prepareTUSplit() {
		String slang = tmx.getTUMap().getSourceLang();
		String tlang = tmx.getTUMap().getTargetLang();
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
		String date = sdf.format(cal.getTime()).toString();
		TMXUnit tunit = new TMXUnit(tmx.getID());
		tunit.setName("tu");
		
		String tuid = tucheck.getAttribute("tuid");
		// E.g. a tuid of 42 becomes "42*" for the split-off unit.
		if (tuid != null)
			tunit.setAttribute("tuid", tuid+"*");
		String createid = tucheck.getAttribute("creationid");
		if (createid != null)
			tunit.setAttribute("creationid", createid);
		
		tunit.setAttribute("creationdate", date);
		DefaultXMLElement tus = new DefaultXMLElement();
		tus.setName("source");
		DefaultXMLElement tut = new DefaultXMLElement();
		tut.setName("target");
		
		String id = tucheck.getAttribute("id");
		if (id != null)
			tunit.setAttribute("id", id+"*");
		
		TMXUnitVariant sourceTUV = new TMXUnitVariant();
		sourceTUV.setName("tuv");
		sourceTUV.setAttribute("xml:lang", slang);	
		DefaultXMLElement seg = new DefaultXMLElement(0,1);
		seg.setName("seg");
		sourceTUV.setSegment(seg);
		tunit.addTUV(sourceTUV);
		
		TMXUnitVariant targetTUV = new TMXUnitVariant();
		targetTUV.setName("tuv");
		targetTUV.setAttribute("xml:lang", tlang);
		seg = new DefaultXMLElement(0,1);
		seg.setName("seg");
		seg.setContent(0,"");
		targetTUV.setSegment(seg);
		tunit.addTUV(targetTUV);
		
		tusplit = tunit;
	}
	
	/**
	 * Merges the following unit into the current one; does nothing in filter mode, without a
	 * current unit, or on the last unit.
	 */
	public void joinTU() {
		if (tucheck == null || project.filter)
			return;
		
		int index = tunits.indexOf(tucheck) + 1;
		noskip = true;
		if (index < tunits.size()) {
			TMXUnit joinTU = (TMXUnit)tunits.get(index);
			
			if (joinTU != null) {
				String slang = tmx.getTUMap().getSourceLang();
				String tlang = tmx.getTUMap().getTargetLang();
				
				XMLElement orgSource = tucheck.getTUV(slang).getSegment();
				XMLElement orgTarget = tucheck.getTUV(tlang).getSegment();
				XMLElement joinSource = joinTU.getTUV(slang).getSegment();
				TMXUnitVariant joinTUV = joinTU.getTUV(tlang);
				XMLElement joinTarget = joinTUV != null ? joinTUV.getSegment() : null;
				
				// The following unit may lack a target; an empty list is used then, so only its
				// source content is appended.
				if (orgSource == null || orgTarget == null || joinSource == null)
					return;
					
				List orgSList = orgSource.getChildren();
				List orgTList = orgTarget.getChildren();
				List joinSList = joinSource.getChildren();
				List joinTList = joinTarget != null ? joinTarget.getChildren() : Collections.EMPTY_LIST;
				
				String orglen = orgSource.getAttribute("length");
				String joinlen = joinSource.getAttribute("length");
				// Lengths are added only when both exist, e.g. 12 and 30 give 42; position stays
				// the original one since the joined text follows.
				if (orglen != null && joinlen != null) {
					int len = Integer.parseInt(orglen) + Integer.parseInt(joinlen);
					orgSource.setAttribute("length", Integer.toString(len));
				}
				
				if (joinSList.size() > 0)
					for (Iterator it=joinSList.iterator(); it.hasNext();) {
						Object object = it.next();
						orgSList.add(object);
				}
				
				if (joinTList.size() > 0)
					for (Iterator it=joinTList.iterator(); it.hasNext(); ) {
						Object object = it.next();
						orgTList.add(object);
				}
				
				// Pointing the cursor at the current unit with forward direction makes setNextTU
				// show the merged unit again, and noskip keeps it from being skipped.
				tunits.remove(index);
				checkno = tunits.indexOf(tucheck);
				direction = 1;
				
				// setNextTU clears the target editor, so typed text is kept here and restored,
				// caret at its end, if the redisplay leaves the target empty.
				String text = workflow.getTarget();
				setNextTU();
				int tlen = text.length();
				if (tlen > 0) {
					String text2 = workflow.getTarget();
					int tlen2 = text2.length();
					if (tlen2 == 0) {
						workflow.setTarget(text);
						topui.getTargetPane().setCaretPosition(tlen);
					}
				}				
			}
		}
	}
	
	/**
	 * Splits the current unit at the source and target caret positions; the first part stays, the
	 * rest goes into a new unit inserted right after it.
	 */
	public void splitTU() {
		if (tucheck == null || project.filter)
			return;
		
		int index = tunits.indexOf(tucheck) + 1;
		String slang = tmx.getTUMap().getSourceLang();
		String tlang = tmx.getTUMap().getTargetLang();
		
		XMLElement orgSource = tucheck.getTUV(slang).getSegment();
		XMLElement orgTarget = tucheck.getTUV(tlang).getSegment();
		
		if (orgSource == null || orgTarget == null)
			return;
		
		noskip = true;
		String pos = orgSource.getAttribute("position");
		String len = orgSource.getAttribute("length");
		
		prepareTUSplit();
		
		String newSourceOrg;
		String newSplitSourceOrg;
		String newTargetOrg;
		String newSplitTargetOrg;
		
		String orgSourceString = workflow.getSource();
		String orgTargetString = workflow.getTarget();
		
		int scaret = topui.getSourcePane().getCaretPosition();
		int tcaret = topui.getTargetPane().getCaretPosition();
		
		XMLElement splitSource = tusplit.getTUV(slang).getSegment();
		XMLElement splitTarget = tusplit.getTUV(tlang).getSegment();
		
		// A caret at 0 leaves a single space as the first part and a caret at the end leaves " "
		// for the new unit; e.g. "Hello world" at 6 gives "Hello " and "world".
		if (scaret == 0)
			newSourceOrg = " ";
		else if (scaret == orgSourceString.length())
			newSourceOrg = orgSourceString;
		else
			newSourceOrg = orgSourceString.substring(0, scaret);
		
		if (scaret == orgSourceString.length())
			newSplitSourceOrg = " ";
		else
			newSplitSourceOrg = orgSourceString.substring(scaret);
		
		boolean ok = makeSplitTU(orgSource, newSourceOrg);
		if (!ok)
			return;
		
		ok = makeSplitTU(splitSource, newSplitSourceOrg);
		if (!ok)
			return;
		
		// E.g. position 100 with parts of 6 and 5 characters: the original gets length 6, the new
		// unit position 106 and length 5.
		if (len != null && pos != null) {
			int opos = Integer.parseInt(pos);
			int nl = tucheck.getTUV(slang).getSegmentText().length();
			int snl = tusplit.getTUV(slang).getSegmentText().length();
			orgSource.setAttribute("length", String.valueOf(nl));
			splitSource.setAttribute("position", String.valueOf(opos+nl));
			splitSource.setAttribute("length", String.valueOf(snl));
		}
		
		// The target is cut only when the editor holds target text; otherwise the new unit keeps
		// its empty target seg.
		if (orgTargetString.length() > 0) {
			newTargetOrg = orgTargetString.substring(0, tcaret);
			newSplitTargetOrg = orgTargetString.substring(tcaret);
				
			ok = makeSplitTU(orgTarget, newTargetOrg);
			if (!ok)
				return;
			
			ok = makeSplitTU(splitTarget, newSplitTargetOrg);
			if (!ok)
				return;
		}
		
		// The cursor is reset to the current unit so setNextTU redisplays it with its shortened
		// text.
		tunits.add(index, tusplit);
		
		checkno = tunits.indexOf(tucheck);
		direction = 1;
		setNextTU();
	}
	
	/**
	 * Recursively replaces each child element with a placeholder numbered in document order by the
	 * shared stags counter: <xN>…</xN>, or <xN/> for x, bx and ex. Returns the text with
	 * placeholders and the text alone; text inside bpt, ept, g, x, ph and hi is dropped from both.
	 * E.g. "Click ", bpt, "here", ept gives "Click <x1></x1>here<x2></x2>" and "Click here".
	 */
	private String[] getSourceElements(List list, boolean edit) {
		String fs = "";
		String es = "";
		Iterator it = list.listIterator();
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement)object;
				String name = xml.getName();
				List li = xml.getChildren();
				boolean ed = true, em = false;
				if (name.equals("bpt") || name.equals("ept") || name.equals("g") ||
						name.equals("x") || name.equals("ph") || name.equals("hi"))
					ed = false;
				if (name.equals("x") || name.equals("bx") || name.equals("ex"))
					em = true;
				stags++;
				int tagNo = stags;
				String tname = "x" + tagNo;
				String stag = null, etag = null;
				if (!em) {
					stag = "<" + tname + ">";
					etag = "</" + tname + ">";
				}
				else
					stag = "<" + tname + "/>";
				smap.put(tname, object);
				fs += stag;
				String[] arr = getSourceElements(li, ed);
				if (arr != null) {
					fs += arr[0];
					es += arr[1];
				}
				if (etag != null)
					fs += etag;
				continue;
			}
			else if (edit) {
				es += object.toString();
				fs += object.toString();
			}
		}
		
		String[] sarr = new String[2];
		sarr[0] = fs;
		sarr[1] = es;
		
		return sarr;
	}
	
	/**
	 * Same as getSourceElements for the target, using ttags and tmap, so its numbering is
	 * independent: x1 in source and target may stand for different elements.
	 */
	private String[] getTargetElements(List list, boolean edit) {
		String fs = "";
		String es = "";
		Iterator it = list.listIterator();
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement)object;
				String name = xml.getName();
				List li = xml.getChildren();
				boolean ed = true, em = false;
				if (name.equals("bpt") || name.equals("ept") || name.equals("g") ||
						name.equals("x") || name.equals("ph") || name.equals("hi"))
					ed = false;
				if (name.equals("x") || name.equals("bx") || name.equals("ex"))
					em = true;
				ttags++;
				int tagNo = ttags;
				String tname = "x" + tagNo;
				String stag = null, etag = null;
				if (!em) {
					stag = "<" + tname + ">";
					etag = "</" + tname + ">";
				}
				else
					stag = "<" + tname + "/>";
				tmap.put(tname, object);
				fs += stag;
				String[] arr = getTargetElements(li, ed);
				if (arr != null) {
					fs += arr[0];
					es += arr[1];
				}
				if (etag != null)
					fs += etag;
				continue;
			}
			else if (edit) {
				es += object.toString();
				fs += object.toString();
			}
		}
		
		String[] sarr = new String[2];
		sarr[0] = fs;
		sarr[1] = es;
		
		return sarr;
	}
	
	/**
	 * Marks the TMX unsaved, clears the editor and scans forward from the cursor. Non-units are
	 * always skipped; unless noskip is set or a QA filter workflow runs, reviewed units and units
	 * with a non-blank target are skipped when the matching preferences are on. The shown unit is
	 * browsed to and the cursor moved one past it.
	 */
	private void setNextTU() {
		tmx.saved = false;
		workflow.setSource("", false);
		workflow.setTarget("");
		String slang = tmx.getTUMap().getSourceLang();
		String tlang = tmx.getTUMap().getTargetLang();
		
		boolean isQA = project.isQAFilterWorkflow();
		
		while (checkno < tunits.size()) {
			Object o = tunits.get(checkno);
			
			if (o == null || !(o instanceof TMXUnit)) {
				tucheck = null;
				checkno++;
				continue;
			}
			
			tucheck = (TMXUnit)o;
			// The Jump variants are one-shot: they are reset after a unit is shown.
			if ((AppPreferences.skipReviewedJump || AppPreferences.skipReviewed) && !noskip && !isQA) {
				boolean state = tucheck.getState();
				if (state) {
					tucheck = null;
					checkno++;
					continue;
				}
			}
			
			TMXUnitVariant tus = tucheck.getTUV(slang);
			TMXUnitVariant tut = tucheck.getTUV(tlang);
			
			pb.setValue(checkno);
			
			if (tus != null)
				sourceText = tus.getSegmentText();
			else
				sourceText = "";
			
			if (tut != null)
				targetText = tut.getSegmentText();
			else
				targetText = "";
			
			if ((AppPreferences.skipTranslatedJump || AppPreferences.skipTranslated) && !noskip && !isQA) {
				String ts = targetText.trim();
				if (ts.length() > 0) {
					tucheck = null;
					checkno++;
					continue;
				}
			}
			
			TMXView view = tmx.getView();
			if (AppPreferences.replaceAndEdit)
				view.replaceBeforeEdit(tus, tut);
			noskip = false;
			AppPreferences.skipReviewedJump = false;
			AppPreferences.skipTranslatedJump = false;
			view.browseToUnit(checkno);
			checkno++;
			break;
		}
		
		// Every skip sets tucheck to null, so reaching the end after skipping renders nothing.
		if (tucheck != null) {
			TMXUnitVariant stuv = tucheck.getTUV(slang);
			TMXUnitVariant ttuv = tucheck.getTUV(tlang);
			if (stuv != null) {
				XMLElement sseg = stuv.getSegment();
				if (sseg != null) {
					List slist = sseg.getChildren();
					List tlist = null;
					// A missing target seg or variant is created and attached, so the rendered
					// target and later parsing have an element to write into.
					if (ttuv != null) {
						XMLElement tseg = ttuv.getSegment();
						if (tseg == null) {
							tseg = new DefaultXMLElement(0,1);
							tseg.setName("seg");
							ttuv.setSegment(tseg);
						}			
						tlist = tseg.getChildren();
					}
					else {
						ttuv = new TMXUnitVariant();
						ttuv.setName("tuv");
						String lang = tlang;
						if (lang != null)
							ttuv.setAttribute("xml:lang", lang);
						XMLElement tseg = new DefaultXMLElement(0,1);
						tseg.setName("seg");
						ttuv.setSegment(tseg);
						tucheck.addTUV(ttuv);
						tlist = tseg.getChildren();
					}
					// Counters and maps restart for each shown unit, so placeholders are numbered
					// again from x1.
					smap.clear();
					stags = 0;
					tmap.clear();
					ttags = 0;
					String[] sarr = getSourceElements(slist, true);
					String[] tarr = getTargetElements(tlist, true);
					String fsource = sarr[0];
					String ftarget = tarr[0];
					String esource = sarr[1];
					workflow.setTarget(ftarget);
					workflow.setSource(fsource, AppPreferences.automaticMatching);
				}
			}
		}
	}
	
	/**
	 * Backward mirror of setNextTU; it checks only skipReviewed and skipTranslated, leaves the
	 * Jump flags as they are and leaves the cursor one before the shown unit.
	 */
	private void setPrevTU() {
		tmx.saved = false;
		workflow.setSource("", false);
		workflow.setTarget("");
		String slang = tmx.getTUMap().getSourceLang();
		String tlang = tmx.getTUMap().getTargetLang();
		
		boolean isQA = project.isQAFilterWorkflow();
		
		while (checkno >= 0) {
			Object o = tunits.get(checkno);
			if (o == null || !(o instanceof TMXUnit)) {
				tucheck = null;
				checkno--;
				continue;
			}
			
			tucheck = (TMXUnit)o;
			if (AppPreferences.skipReviewed && !noskip && !isQA) {
				boolean state = tucheck.getState();
				if (state) {
					tucheck = null;
					checkno--;
					continue;
				}
			}
			
			TMXUnitVariant tus = tucheck.getTUV(slang);
			TMXUnitVariant tut = tucheck.getTUV(tlang);
			
			pb.setValue(checkno);
			
			if (tus != null)
				sourceText = tus.getSegmentText();
			else
				sourceText = "";
			
			if (tut != null)
				targetText = tut.getSegmentText();
			else
				targetText = "";
			
			if (AppPreferences.skipTranslated && !noskip && !isQA) {
				String ts = targetText.trim();
				if (ts.length() > 0) {
					tucheck = null;
					checkno--;
					continue;
				}
			}
			
			TMXView view = tmx.getView();
			if (AppPreferences.replaceAndEdit)
				view.replaceBeforeEdit(tus, tut);
			view.browseToUnit(checkno);
			noskip = false;
			checkno--;
			break;
		}
		
		if (tucheck != null) {
			TMXUnitVariant stuv = tucheck.getTUV(slang);
			TMXUnitVariant ttuv = tucheck.getTUV(tlang);
			if (stuv != null) {
				XMLElement sseg = stuv.getSegment();
				if (sseg != null) {
					List slist = sseg.getChildren();
					List tlist = null;
					if (ttuv != null) {
						XMLElement tseg = ttuv.getSegment();
						if (tseg == null) {
							tseg = new DefaultXMLElement(0,1);
							tseg.setName("seg");
							ttuv.setSegment(tseg);
						}					
						tlist = tseg.getChildren();
					}
					else {
						ttuv = new TMXUnitVariant();
						ttuv.setName("tuv");
						String lang = tlang;
						if (lang != null)
							ttuv.setAttribute("xml:lang", lang);
						XMLElement tseg = new DefaultXMLElement(0,1);
						tseg.setName("seg");
						ttuv.setSegment(tseg);
						tucheck.addTUV(ttuv);
						tlist = tseg.getChildren();
					}
					smap.clear();
					stags = 0;
					tmap.clear();
					ttags = 0;
					String[] sarr = getSourceElements(slist, true);
					String[] tarr = getTargetElements(tlist, true);
					String fsource = sarr[0];
					String ftarget = tarr[0];
					String esource = sarr[1];
					workflow.setTarget(ftarget);
					workflow.setSource(fsource, AppPreferences.automaticMatching);
				}
			}
		}
	}
	
	/**
	 * Without placeholders the element's children are cleared and the text becomes its content;
	 * otherwise parseSegment rebuilds the children from both maps. Returns false only when that
	 * parse fails.
	 */
	private boolean makeSplitTU(XMLElement elem, String text) {
		if (stags <= 0 && ttags <= 0) {
			List list = elem.getChildren();
			list.clear();
			elem.setContent(0, text);
		}
		else {
			boolean correct = XMLHelper.parseSegment(elem, smap, tmap, text, true);
			if (!correct)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Writes the editor text back into tucheck and returns false only when the target cannot be
	 * parsed, which halts navigation; returns true when there is no current unit.
	 */
	public boolean updateTU() {
		if (tucheck != null) {
			String slang = tmx.getTUMap().getSourceLang();
			String tlang = tmx.getTUMap().getTargetLang();
			
			TMXUnitVariant tus = tucheck.getTUV(slang);
			TMXUnitVariant tut = tucheck.getTUV(tlang);
			
			XMLElement tarXML = tut.getSegment();
			
			String target = workflow.getTarget();
			String source = workflow.getSource();
			
			boolean emptyTarget = false;
			if (target.length() == 0) {
				// With copysource on, an empty target takes the source text.
				if (AppPreferences.copysource)
					target = source;
				else
					emptyTarget = true;
			}
			
			if (source.trim().length() == 0) {
				// A blank source removes the unit; going forward the cursor steps back, e.g. unit
				// 4 shown and cursor 5 becomes 4, the index the following unit moved to.
				if (tunits != null && tunits.remove(tucheck) && direction == 1)
					checkno--;
			}
			else if (stags <= 0 && ttags <= 0) {
				tarXML.getChildren().clear();
				tarXML.setContent(0, target);
				if (AppPreferences.editSource) {
					XMLElement srcXML = tus.getSegment();
					srcXML.getChildren().clear();
					srcXML.setContent(0, source);
				}
			}
			else {
				boolean correct = XMLHelper.parseSegment(tarXML, smap, tmap, target, true);
				// On a parse failure the workflow timers are stopped and the unit stays current so
				// the text can be corrected.
				if (!correct) {
					WorkflowManager man = wview.getWorkflowManager();
					man.stopTimer();
					man.standByTimer(false);
					return false;
				}
				// The source segment is rewritten only when source editing is enabled.
				if (AppPreferences.editSource) {
					XMLElement srcXML = tus.getSegment();
					XMLHelper.parseSegment(srcXML, smap, tmap, source, false);
				}
			}
			
			TargetView trview = topui.getTargetView();
			int state = trview.getTUState();
			// A state of 1 marks the unit reviewed; other states leave the flag as it is.
			if (state == 1)
				tucheck.state = true;
		}
		
		return true;
	}
	
	/**
	 * Segment texts of the last scanned unit, used by the skip-translated test.
	 */
	String sourceText = "";
	String targetText = "";
	/**
	 * Moves to the next unit: saves the current one and shows the next; an empty list ends the
	 * workflow and restarts the workflow view.
	 */
	public void checkNextTU() {
		boolean filter = false;
		boolean glue = false;
		tmx.getView();
		tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getBody().getTransUnits();
			else
				glue = true;
		}
		else
			filter = true;
		
		if (tunits.isEmpty()) {
			this.cancelCheck();
			WorkflowView wview = topui.getWorkflowView();
			wview.getWorkflowManager().setWorkflow(null);
			wview.start();
			return;
		}
		
		pb.setMinimum(0);
		pb.setMaximum(tunits.size());
		// Turning around after a backward move: the cursor sits one before the shown unit, so +2
		// lands one past it, e.g. unit 5 shown and cursor 4 becomes 6.
		if (direction == -1)
			checkno = checkno + 2;
		if (checkno == -1)
			setCheckStart(0);
		
		direction = 1;
		
		// Pretranslation starts once per check and not while startup loading runs.
		if (!pretrans && !topui.getResourceLoader().isStartupLoading())
			pretranslateInMemories();
		
		boolean correct = updateTU();
		if (!correct)
			return;
		
		// Past the end the bar is filled, the last unit is browsed to and review mode ends;
		// tucheck stays the last unit.
		if (checkno >= tunits.size()) {
			pb.setValue(pb.getMaximum());
			if (tunits.size() > 0) {
				TMXView view1 = tmx.getView();
				view1.setLastTU(true);
				view1.browseToUnit(tunits.size() - 1);
			}
			project.cancelReviewMode();
			return;
		}
		
		setNextTU();
		
		// Filtered or glued lists can mix units of several project TMX files, so the project and
		// this workflow switch to the unit's own TMX.
		if (tucheck != null) {
			int projectID = tucheck.getProjectID();
			if (filter || glue) {
				int currentID = tmx.getID();
				if (currentID != projectID) {
					this.project.setTMX(projectID);
					tmx = project.getTMX();
					tmx.saved = false;
					String p = tmx.getPath();
					if (p != null)
						this.project.setTitleForFile(p);
				}
			}
		}
	}
	
	/**
	 * Moves to the previous unit, mirroring checkNextTU; after a forward move -2 corrects the
	 * cursor, e.g. unit 5 shown and cursor 6 becomes 4.
	 */
	public void checkPreviousTU() {
		boolean filter = false;
		boolean glue = false;
		tmx.getView();
		tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getBody().getTransUnits();
			else
				glue = true;
		}
		else
			filter = true;
		
		int size = tunits.size();
		if (size == 0) {
			this.cancelCheck();
			WorkflowView wview = topui.getWorkflowView();
			wview.getWorkflowManager().setWorkflow(null);
			wview.start();
			return;
		}
		
		pb.setMinimum(0);
		pb.setMaximum(size);
		if (direction == 1)
			checkno = checkno - 2;
		// A cursor of -1 with a current unit means the start was passed: the unit is saved and
		// review ends; without a unit the check begins at the last unit.
		if (checkno == -1) {
			if (tucheck != null) {
				boolean correct = updateTU();
				if (!correct)
					return;
				
				TMXView view1 = tmx.getView();
				view1.setLastTU(true);
				view1.browseToUnit(0);
				pb.setValue(pb.getMinimum());
				
				this.project.cancelReviewMode();
				return;
			}
			int no = size - 1;
			this.setCheckStart(no);
		}
		
		direction = -1;
		
		if (!pretrans && !topui.getResourceLoader().isStartupLoading())
			pretranslateInMemories();
		
		boolean correct = updateTU();
		if (!correct)
			return;
		
		setPrevTU();
		
		if (tucheck != null) {
			int projectID = tucheck.getProjectID();
			if (filter || glue) {
				int currentID = tmx.getID();
				if (currentID != projectID) {
					this.project.setTMX(projectID);
					tmx = project.getTMX();
					tmx.saved = false;
					String p = tmx.getPath();
					if (p != null)
						this.project.setTitleForFile(p);
				}
			}
		}
	}
	
	public TMXUnit getCheckTransUnit() {
		return this.tucheck;
	}
	
	public int getCheckTUIndex() {
		return this.checkno;
	}
	
	/**
	 * Pre-translation in all memories opened as local
	 */
	public boolean pretranslateInMemories() {
		// Each local memory that is not pretranslate-only, has workflow mode 1 and is not yet
		// pretranslated gets its own background worker covering units from the cursor to the end.
		// Returns whether any worker started.
		int from = checkno;
		int to = this.tunits.size();
		boolean started = false;
		
		List mems = mview.getLocalMemories();
		if (mems.size() > 0) {
			this.pretrans = true;
		
			for (Iterator it=mems.iterator(); it.hasNext();) {
				Object object = it.next();
				final Memory m = (Memory)object;
				if (!m.isPretranslateOnly() && m.getWorkflowMode() == 1 && !m.isPretranslated()) {
					String procName = m.getName() + " - " +
							ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
																				.getString("PRELIMINARY MEMORY MATCHING") + "...";
					m.initMemoryProgress(from, to, procName);
					SegmentParser cparser = m.getTMX().getParser();
					cparser.clearCache();
					mview.clearTMPane(m);
					// Marked before the worker runs, so a later call cannot start a second run for
					// the same memory.
					m.setPretranslated(true);
					m.setActive(true);
					started = true;
					
					SwingWorker worker = new SwingWorker() {
			            @Override
			            public String doInBackground() {
			                pretranslate(m);
			                return null;
			            }
			            
			            @Override
			            protected void done() {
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
     * Runs on a worker thread; copies the units from the cursor onward into an array, then asks
     * the memory's parser to translate each unit whose cleaned source is not blank, stopping when
     * the memory is closed. Exceptions are printed and end the pass.
     */
    public void pretranslate(Memory ctm) {
    	tunits = TMXView.getFilteredUnits();
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getBody().getTransUnits();
		}
		String slang = tmx.getTUMap().getSourceLang();
		int from = checkno;
		if (from == -1)
			from = 0;
		SegmentParser cparser = ctm.getTMX().getParser();
		try {
			TMXUnit[] units = new TMXUnit[tunits.size()-from];
			int n = 0;
			for (Iterator it=tunits.listIterator(from); it.hasNext();) {
				TMXUnit u = (TMXUnit)it.next();
				units[n] = u;
				n++;
			}
			
			for (TMXUnit tu : units) {
				if (ctm.isClosed())
					return;
					
				TMXUnitVariant tus = tu.getTUV(slang);
				String source = tus.getSegmentText();
				if (source.length() > 0) {
					String cs = cparser.cleanSegment(source);
					if (cs.trim().length() > 0) {
						cparser.translate(source, cs, null, true);
						ctm.update();						
					}
				}
				
				from ++;
				// from is an absolute index, so starting at 7 progress is reported at 10, 20 and
				// so on.
				if (from % 10 == 0)
					ctm.updateMemoryProgress(from, ctm.getName(), true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Runs the parser in analyse mode over every unit of the chosen list from the start, skipping
     * non-unit entries and reporting progress every ten units.
     */
    public void analyse(Memory ctm) {
    	List atunits = TMXView.getFilteredUnits();
		if (atunits == null) {
			atunits = tmx.getView().getGluedUnits();
			if (atunits == null)
				atunits = tmx.getBody().getTransUnits();
		}
		String slang = tmx.getTUMap().getSourceLang();
		int from = 0;
		SegmentParser cparser = ctm.getTMX().getParser();
		cparser.setAnalyseMode(true);
		try {
			while (from < atunits.size()) {
				Object o = atunits.get(from);
				
				if (o != null && o instanceof TMXUnit) {
					TMXUnit tu = (TMXUnit)o;
					TMXUnitVariant tus = tu.getTUV(slang);
					String source = tus.getSegmentText();
					if (source.length() > 0) {
						cparser.analyse(source, null);
					}
				}
				
				from ++;
				if (from % 10 == 0)
					ctm.updateMemoryProgress(from, ctm.getName(), false);
			}
			cparser.setAnalyseMode(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
	
	/**
	 * Turns placeholder text back into the original tags using smap or tmap: ntr elements give
	 * their content on the opening placeholder only, others print as <name attr="value"> or
	 * </name>. Text between placeholders and unmapped placeholders are dropped, e.g. "<x1>Hi</x1>"
	 * with x1 a g element with id 1 gives <g id="1"></g>.
	 */
	public String getTagsXML(String tid, boolean source) {
		Matcher m = xtagsPattern.matcher(tid);
		StringBuilder sb = new StringBuilder();
		
		while(m.find()) {
			boolean endTag = false;
			String s = m.group();
			if (s.startsWith("</")) {
				s = s.substring(2);
				endTag = true;
			}
			else
				s = s.substring(1);
			
			Object ot;
			if (source)
				ot = smap.get(s);
			else
				ot = tmap.get(s);
			if (ot != null) {
				XMLElement elem = (XMLElement)ot;
				String name = elem.getName();
				if (name.equals("ntr")) {
					if (!endTag) sb.append(elem.getContent(0));
					continue;
				}
				sb.append('<');
				if (endTag) {
					sb.append('/');
					sb.append(name);
					sb.append('>');
				}
				else {
					sb.append(name);
					LinkedHashMap attrMap = elem.getAttributes();
					if (attrMap != null) {
						Set set = attrMap.keySet();
						for (Iterator i = set.iterator(); i.hasNext(); ) {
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
		}
		return sb.toString();
	}
	
	/**
	 * Remove the current unit and open the next unit
	 */
	public void removeTU() {
		// Removes the unit from the body, the TU map and any filtered or glued list; stepping the
		// cursor back lets checkNextTU show the unit that moved into the freed slot, e.g. unit 3
		// shown and cursor 4 becomes 3.
		this.tmx.getBody().getTransUnits().remove(tucheck);
		this.tmx.getTUMap().removeTU(tucheck);
		List ftunits = TMXView.getFilteredUnits();
		if (ftunits != null) {
			ftunits.remove(tucheck);
		}
		List gunits = tmx.getView().getGluedUnits();
		if (gunits != null) {
			gunits.remove(tucheck);
		}
		checkno--;
		this.checkNextTU();
	}
}
