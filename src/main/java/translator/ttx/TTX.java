/*
 * Holds a TTX translation document as an XML element tree and drives the work on it. Language
 * settings from the UserSettings element under FrontMatter configure both locales, the spell
 * checker and shared preference flags. The segmenting methods wrap translatable text in the Raw
 * files under Body into Tu/Tuv elements. A map from source text to units lets repeated segments
 * reuse or push translations, and the result is serialised back to the project path. The view must
 * be set before a file or target language is set, because the locale setters reach the spell
 * checker and text components through it.
 */
package translator.ttx;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Stack;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.NumbersHelper;
import translator.Prompter;
import translator.StopWords;
import translator.XMLElement;
import translator.XMLHelper;
import translator.hunspell.HunSpellChecker;

public class TTX extends DefaultXMLElement {

	/**
	 * Raw file being edited; getTargetFile, edit and removeTargetElements work on it.
	 */
	private Raw currentFile;
	// target language  
	private Locale locale;
	// source language
	private Locale srclocale;
	/**
	 * Maps source text to one TTXUnit, or to a Stack of TTXUnits once the same text is added from
	 * a different unit.
	 */
	private HashMap projectMemory;
	private TTXView view;
	/**
	 * Static, so setWorkflow on any instance replaces the workflow seen by every TTX.
	 */
	private static TTXWorkflow xworkflow;
	private String slang = "", tlang = "";
	/**
	 * Passed to each TTXUnit built by createTU; stays -1 until setID is called.
	 */
	private int id = -1;
	private String lastTUID;
	private String path;
	
	/**
	 * Cleared when removeTargetElements empties a target, and set again only after
	 * writeXMLFormat() renames its temp file into place.
	 */
	public boolean saved = true;

	public TTX() {
		super();
		projectMemory = new HashMap();
	}

	public void setLastID(String tuid) {
		lastTUID = tuid;
	}

	public String getLastID() {
		return lastTUID;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getID() {
		return id;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Returns the first FrontMatter child, or null when there is none.
	 */
	XMLElement getHeader() {
		XMLElement head = null;
		List list = getChildren("FrontMatter");
		if (list.size() > 0) {
			head = (XMLElement) list.get(0);
		}
		return head;
	}

	XMLElement getBody() {
		XMLElement body = null;
		List list = getChildren("Body");
		if (list.size() > 0) {
			body = (XMLElement) list.get(0);
		}
		return body;
	}

	/**
	 * Returns null rather than an empty list when the document has no Body.
	 */
	public List getFiles() {
		XMLElement body = getBody();
		if (body != null) {
			return body.getChildren("Raw");
		}
		return null;
	}

	public Raw getCurrentFile() {
		return currentFile;
	}

	/**
	 * Needs a FrontMatter child, since the header is used without a null check. Both locales are
	 * refreshed from UserSettings before the file is switched.
	 */
	public void setCurrentFile(Raw file) {

		XMLElement frontMatter = getHeader();
		XMLElement elem = null;
		List list = frontMatter.getChildren("UserSettings");
		if (list.size() > 0) {
			elem = (XMLElement) list.get(0);

			if (elem != null) {
				slang = elem.getAttribute("SourceLanguage");
				tlang = elem.getAttribute("TargetLanguage");
				
				setLocale(tlang);
				setSrcLocale(slang);
			}
		}

		currentFile = file;
	}

	public String getSourceLang() {
		return slang;
	}

	public String getTargetLang() {
		return tlang;
	}

	/**
	 * Writes the target language only when UserSettings has none yet, so an existing
	 * TargetLanguage is never overwritten; the locales are refreshed only in that case.
	 */
	public void setTargetLang(String lang) {

		XMLElement frontMatter = getHeader();
		XMLElement elem = null;
		List list = frontMatter.getChildren("UserSettings");
		if (list.size() > 0) {
			elem = (XMLElement) list.get(0);

			if (elem != null) {
				String s = elem.getAttribute("TargetLanguage");
				if (s == null || s.length() == 0) {
					elem.setAttribute("TargetLanguage", lang);

					slang = elem.getAttribute("SourceLanguage");
					tlang = elem.getAttribute("TargetLanguage");

					setLocale(tlang);
					setSrcLocale(slang);
				}
			}
		}
	}

	/**
	 * Splits on the first '-' or, failing that, '_'. For example "pt-br" gives pt_BR, and "de"
	 * with no separator gives de_DE. A null or empty code leaves every setting unchanged.
	 */
	public void setLocale(String lang) {
		if (lang != null && lang.length() > 0) {
			// A bare "en" is widened so the dictionary name becomes en_US rather than en_EN.
			if (lang.equals("en")) {
				lang = "en-US";
			}
			int v = lang.indexOf('-');
			if (v == -1)
				v = lang.indexOf('_');
			String lcode, ccode;
			if (v != -1) {
				lcode = lang.substring(0, v).toLowerCase();
				ccode = lang.substring(v + 1).toUpperCase();
			} else {
				lcode = lang.toLowerCase();
				ccode = lang.toUpperCase();
			}

			locale = new Locale(lcode, ccode);
			setSpellChecker(lcode +"_"+ ccode);
			// Japanese and Chinese targets are flagged as written without word separators; the
			// overlapping input-method flag is set for Japanese only.
			if(lcode.equals("ja") || lcode.equals("zh")) {
				AppPreferences.noWordSeparatorTargetLanguage=true;
				Prompter.imputMethodsOverlapping=lcode.equals("ja");
			} else {
				AppPreferences.noWordSeparatorTargetLanguage=false;
				Prompter.imputMethodsOverlapping=false;
			}
			NumbersHelper.setTargetLocale(locale);
			// Orientation and default shortcuts are only updated once a view exists.
			if (view != null) {
				view.topui.getTargetView().setTextComponentOrientation(locale);
				view.topui.getResourceView().getTextShortcuts().setDefaultShortcuts(locale);
			}
		}
	}

	private void setSpellChecker(String lang) {
		HunSpellChecker spell = view.topui.getSpellChecker();
		if(spell!=null)
		{
			spell.setTargetLanguageDictionary(lang);
			spell.setBreakIterator(locale);
		}
		
	}

	/**
	 * Unlike setLocale, '_' is tried before '-'. Stop words are chosen from the code after the
	 * "en" rewrite but before it is split or re-cased.
	 */
	public void setSrcLocale(String lang) {
		if (lang != null && lang.length() > 0) {
			if (lang.equals("en")) {
				lang = "en-US";
			}
			int v = lang.indexOf('_');
			int vv = lang.indexOf('-');
			if (v != -1) {
				srclocale = new Locale(lang.substring(0, v).toLowerCase(), lang.substring(v + 1).toUpperCase());
			} else if(vv != -1) {
				srclocale = new Locale(lang.substring(0, vv).toLowerCase(), lang.substring(vv + 1).toUpperCase());
			} else {
				srclocale = new Locale(lang.toLowerCase(), lang.toUpperCase());
			}
			if(srclocale.getLanguage().equals("ja") || srclocale.getLanguage().equals("zh")) {
				AppPreferences.noWordSeparatorSourceLanguage=true;
			} else {
				AppPreferences.noWordSeparatorSourceLanguage=false;
			}
			StopWords.setStopWords(lang);
			view.topui.getSourceView().setTextComponentOrientation(srclocale);
			NumbersHelper.setSourceLocale(srclocale);
		}
	}

	public Locale getLocale() {
		return locale;
	}

	public Locale getSrcLocale() {
		return srclocale;
	}

	public void setView(TTXView view) {
		this.view = view;
	}

	public TTXView getView() {
		return view;
	}

	public void setWorkflow(TTXWorkflow flow) {
		xworkflow = flow;
	}

	public TTXWorkflow getWorkflow() {
		return xworkflow;
	}

	/**
	 * On first sight of a source text the unit is stored alone. Later units with the same text
	 * turn the entry into a Stack with the newest unit at index 0.
	 */
	public void addToMemory(String source, TTXUnit tu, boolean propagate)
	{
		// An extended number whose first source tag position is zero marks the unit as a number.
		if(NumbersHelper.isExtendedNumber(source)) {
			int[] pos=tu.getSourceTagsPositions();
			int p=pos[0];
			if(p==0) tu.number=true;
		}
		Object ob=projectMemory.get(source);
		if(ob!=null)
		{	
			Stack deck=null;
			if(ob instanceof TTXUnit)
			{
				TTXUnit tuu = (TTXUnit) ob;
				// Adding the same unit again is ignored, which keeps the single-unit entry
				// unchanged.
				if (tu.equals(tuu)) return;
				deck=new Stack();
				deck.addElement(tuu);
				projectMemory.put(source, deck);
			}
			else
			{
				deck = (Stack) ob;
			}
		
			// Each other unit with the same source text receives the new target, but only if that
			// target is non-empty and differs from the unit's own. The unit also needs both source
			// and target elements.
			if(propagate)
			{
				Iterator it = deck.iterator();
				while(it.hasNext())
				{
					Object o = it.next();
					TTXUnit tuu = (TTXUnit) o;
					if(!tu.equals(tuu))
					{
						String target=tuu.getTargetText();
						String targetNew=tu.getTargetText();
						if(targetNew.length()>0 && !target.equals(targetNew))
						{
							XMLElement tuss = tuu.getSource();
							XMLElement tutt = tuu.getTarget();
							if (tuss != null && tutt != null) 
							{
								tuu.propagate(targetNew,tu.getTargetTagsPositions());
							}
						}
					}
				}
			}
			
			// Removing before inserting keeps a unit from appearing twice, and leaves the
			// just-added unit first so getFromMemory prefers it.
			tu.repetition=true;
			deck.remove(tu);
			deck.add(0, tu);
		}
		else
		{
			projectMemory.put(source, tu);
		}
	}

	/**
	 * Returns the target of the first unit with a non-empty target, with tags re-inserted when
	 * tags is given. If a stacked entry has no such unit, the last unit's empty target is returned
	 * instead of null.
	 */
	public String getFromMemory(String source, String[]tags) {
		Object o=projectMemory.get(source);
		
		if(o!=null)
		{
			TTXUnit tu = null;
			String t;
			if (o instanceof TTXUnit)
			{ 
				tu = (TTXUnit) o;
				t = tu.getTargetText();
				if (t.length() > 0)
				{
					if(tags!=null) 
					{
						int[] pos=tu.getTargetTagsPositions();
						t=setTargetTags(t, tags,pos);
					}
					return t;
				}
				else return null;
			}
			else
			{
				Stack deck=(Stack)o;
				t=null;
				Iterator it = deck.iterator();
				while(it.hasNext())
				{
					tu = (TTXUnit) it.next();
					t = tu.getTargetText();
					if (t.length() > 0)
					{
						if(tags!=null) 
						{
							int[] pos=tu.getTargetTagsPositions();
							t=setTargetTags(t, tags,pos);
						}
						break;
					}
				}
				return t;
			}
		}
		return null;
	}
	/**
	 * Inserts tags[i] at pos[i] in the original text. off shifts later positions by what has
	 * already been inserted. With "ab cd", tags "<b>" and "</b>" and positions 1 and 4, the result
	 * is "a<b>b c</b>d".
	 */
	private String setTargetTags(String target,String[] tags, int[] pos)
	{
		int off=0;
		StringBuffer sb=new StringBuffer(target);
		for(int i=0;i<pos.length;i++)
		{
			int j=pos[i];
			String tag=tags[i];
			// A zero position or a null tag ends the insertion, so tags needs an entry for every
			// position before that point.
			if(j>0&&tag!=null)
			{
				// A position at or past the current end is skipped, so no tag is appended after
				// the last character.
				if(sb.length()>j+off)
				{
					sb=sb.insert(j+off, tag);
					off+=tag.length();
				}
			}
			else break;
		}
		return sb.toString();
	}
	/**
	 * Accepts "END" (resume checking from the last view unit), "#n" or "$n". A non-numeric suffix
	 * makes parseInt throw NumberFormatException.
	 */
	public void edit(String s) {
		if(s.equals("END")) {
			List tus=view.getViewUnits();
			if(tus!=null)
			{
				int size=tus.size();
				if(size>0) {
					xworkflow.setCheckStart(size-1);
					xworkflow.checkNextTU();
				}
			}
			
		} else if(s.startsWith("#")) {
			String tuid = s.substring(1);
			int i = Integer.parseInt(tuid);
			// -1 and -2 step to the next or previous unit. Other negative values just step
			// forward, and n >= 0 restarts checking at n.
			if(i==-1) xworkflow.checkNextTU();
			else if(i==-2) xworkflow.checkPreviousTU();
			else {
				if(i>=0) xworkflow.setCheckStart(i);
				xworkflow.checkNextTU();
			}
		}
		else if (s.startsWith("$")) {
			String tuid = s.substring(1);
			int i = Integer.parseInt(tuid);
			Raw file = getCurrentFile();
			List list = file.getChildren();
			if(i<list.size())
			{
				Object object = list.get(i);
				XMLElement xml = (XMLElement)object;
				if(xml!=null)
				{
					TTXView view=getView();
					if(view!=null)
					{
						TTXMenu menu = view.getMenu();
						int j=menu.showXMLElement(xml);
						if(j==0) list.remove(xml);
					}

				}
			}

		}

	}

	/**
	 * Joins the non-empty target texts of all files, each followed by one space.
	 */
	public StringBuffer toAutoCompletion() {
		StringBuffer sb = new StringBuffer();
		List pfiles = getFiles();

		if (pfiles != null) {
			Iterator i = pfiles.iterator();
			while (i.hasNext()) {
				Object object = i.next();
				Raw file = (Raw) object;
				Collection tus = file.getTransUnits();
				takeTUContent(tus,sb);
			}
		}
		return sb;
	}
	
	private void takeTUContent(Collection tus, StringBuffer sb) {
		Iterator i = tus.iterator();
		while (i.hasNext()) {
			Object object = i.next();
			TTXUnit tunit = (TTXUnit) object;
			String content = tunit.getTargetText(); 
			if(content.length()>0) {
				sb.append(content);
				sb.append(" ");
			}
		}
	}

	/**
	 * Walks source and target children in parallel, stopping at the shorter list. A target string
	 * is replaced when the source string at the same index matches source, ignoring case, and the
	 * target does not already match replacement. Nested element pairs are handled recursively.
	 */
	private void prop(String source, String replacement, XMLElement tuss,
			XMLElement tutt) {
		if (tuss != null && tutt != null)
			{
			List tusList = tuss.getChildren();
			List tutList = tutt.getChildren();
			ListIterator sit = tusList.listIterator();
			ListIterator tit = tutList.listIterator();
			while (sit.hasNext() && tit.hasNext()) {
				Object object1 = sit.next();
				Object object2 = tit.next();
				if (object1 != null && object2 != null) {
					if (object1 instanceof String && object2 instanceof String) {
						String tsource = object1.toString();
						String ttarget = object2.toString();
						if (tsource.length() > 0
								&& tsource.equalsIgnoreCase(source) && !ttarget.equalsIgnoreCase(replacement)) {
							tit.set(replacement);
							// Counts replacements in the field i, which propagate reads back.
							i++;
						}
					} else if (object1 instanceof XMLElement
							&& object2 instanceof XMLElement) {
						XMLElement subsource = (XMLElement) object1;
						XMLElement subtarget = (XMLElement) object2;
						prop(source, replacement, subsource, subtarget);
					}
				}
			}
		}
	}
	
	
	/**
	 * Replacement counter shared by prop and propagate; it is only meaningful right after
	 * propagate returns.
	 */
	int i=-1;
	/**
	 * Both strings go through XMLHelper.parseTags before every unit of every file is compared.
	 * Returns the number of target strings replaced, or 0 when either argument is null.
	 */
	public int propagate(String source, String replacement) {
		i =0;
		if (replacement != null  && source!=null) {
			source=XMLHelper.parseTags(source);
			replacement=XMLHelper.parseTags(replacement);
			List list = getFiles();
			if (list != null) {
				Iterator it = list.iterator();
				while (it.hasNext()) {
					Raw file = (Raw)it.next();
					Collection units = file.getTransUnits();
					Iterator itt = units.iterator();
					while (itt.hasNext()) {
						TTXUnit tuu = (TTXUnit) itt.next();
						XMLElement tuss = tuu.getSource();
						XMLElement tutt = tuu.getTarget();
						prop(source, replacement, tuss, tutt);
					}
				}
			}
		}
		return i;
	}
	
	/**
	 * Groups the non-blank text of a nested element into Tuv elements. Blank strings are dropped,
	 * and kept strings are trimmed. Returns the last Tuv still open, or null.
	 */
	private XMLElement segmentInternal(XMLElement elem) {
		List elements = elem.getChildren();
		boolean extTag=false;
		XMLElement tuv=null;
		boolean extUT=false;
		ListIterator itt = elements.listIterator();
		while (itt.hasNext()) {
			Object object=itt.next();
			boolean isString=false;
			if(object instanceof XMLElement)
			{
				XMLElement xml = (XMLElement)object;
				if(xml.getName().equals("ut")) {
					String style = xml.getAttribute("Style");
					// An external ut, or any ut while already in an external run, closes the open
					// Tuv so text after it starts a new unit.
					if(style!=null && style.equals("external") || extTag) {
						extTag = true;
						extUT =true;
						tuv=null;
					}
					else {
						String type=xml.getAttribute("Type");
						if(type!=null&&type.equals("end")) {
							extTag=false;
						}
						else {
							// A ut with display text counts as an inline tag, and text after it
							// stays translatable.
							String display = xml.getAttribute("DisplayText");
							if(display!=null&&display.length()>0) {
								extTag = false;
								extUT =true;
							}
							else {
								extTag = true;
								extUT = true;
								tuv=null;
							}
						}
					}
				}
				else {
					// Meeting an existing Tu stops the scan and returns null, so already segmented
					// content is not wrapped again.
					if(xml.getName().equals("Tu")) {
						extTag = true;
						extUT=false;
						tuv=null;
						break;
					}
					XMLElement x = segmentInternal(xml);
					// A Tuv returned from a child stays open, so later text at this level is
					// appended to it; without one, the element moves into the Tuv open here.
					if(x!=null) tuv=x;
					else if(tuv!=null){
						itt.remove();
						tuv.addChild(xml);
						continue;
						}
				}
			} 
			else if(object instanceof String) {
				String ss=object.toString();
				String s=ss.trim();
				if(s.length()==0) {
					itt.remove();
					continue;
				} else {
					object=s;
					extTag = false;
					isString=true;
				}
			}

			// Only strings are grouped here, so ut elements stay in place beside the units.
			if(!extTag && extUT && isString) {
				if(tuv==null) {
					TTXUnit tu =createTU();
					tuv=creatTUV();
					tuv.addChild(object);
					tu.addChild(tuv);
					itt.set(tu);
				}
				else {
					itt.remove();
					tuv.addChild(object);
				}
			}
		}
		// When a ut was seen but no text followed, an empty Tu with an empty Tuv is appended to
		// the element.
		if(tuv==null && extUT) {
			TTXUnit tu =createTU();
			tuv=creatTUV();
			tu.addChild(tuv);
			elem.addChild(tu);
		}
		return tuv;
	}

	/**
	 * Walks each Raw file's top-level children. Unlike segmentInternal, it also moves df and
	 * inline or closing ut elements into the open Tuv, not only text. Text before the first df or
	 * ut is left unsegmented.
	 */
	public void segment() {
		List raws = getFiles();
		if (raws != null) {
			Iterator it = raws.iterator();
			while (it.hasNext()) {
				Raw raw = (Raw) it.next();
				List elements = raw.getChildren();
				boolean extUT=false;
				boolean extTag = false;
				XMLElement tuv = null;
				ListIterator itt = elements.listIterator();
				while (itt.hasNext()) {
					Object object = itt.next();
					if (object instanceof XMLElement) {
						// Without an open Tuv, the flags restart for each element.
						if(tuv==null)
						{
							extTag=false;
							extUT=false;
						}
						XMLElement xml = (XMLElement) object;
						if (xml.getName().equals("df"))
						{
							extTag=false;
							extUT=true;
						}
						else 
						{
							if (xml.getName().equals("ut"))
							{
								String style = xml.getAttribute("Style");
								if (style != null && style.equals("external")
										|| extTag) 
								{
									extTag = true;
									extUT = true;
									tuv = null;
								} 
								else 
								{
									String type = xml.getAttribute("Type");
									if (type != null && type.equals("end"))
									{
										extTag = false;
										extUT = true;
									} 
									else 
									{
										String display = xml.getAttribute("DisplayText");
										if (display != null && display.length() > 0)
										{
											extTag = false;
											extUT = true;
										}
										else 
										{
											extTag = true;
											extUT = true;
											tuv = null;
										}
									}
								}
							} 
							else if(xml.getName().equals("Tu")) {
									extTag = true;
									extUT=false;
									tuv=null;
								}
							else {
								XMLElement x = segmentInternal(xml);
								if(x!=null) tuv=x;
								else if(tuv!=null){
									itt.remove();
									tuv.addChild(xml);
									continue;
									}
							}
						}
					} 
					else if (object instanceof String)
					{
						String ss=object.toString();
						String s=ss.trim();
						if(s.length()==0) {
							itt.remove();
							continue;
						} else {
							// Text right after an external tag is trimmed; other text keeps its
							// surrounding spaces.
							if(extTag) object=s;
							else object=ss;
							extTag = false;
						}
					}

					if(!extTag && extUT) {
						if(tuv==null) {
							TTXUnit tu =createTU();
							tuv=creatTUV();
							tuv.addChild(object);
							tu.addChild(tuv);
							itt.set(tu);
						}
						else {
							itt.remove();
							tuv.addChild(object);
						}
					}
				}
			}
		}

	}

	/**
	 * Recursively drops string children that are exactly "\n" or "\r\n"; line breaks inside longer
	 * text are kept.
	 */
	private void removeLineBreaks(List elems) {
		ListIterator iterator=elems.listIterator();
		while(iterator.hasNext()) {
			Object object = iterator.next();
			if(object instanceof String) {
				String s= object.toString(); 
				if(s.equals("\r\n") || s.equals("\n")) {
					iterator.remove();
				}
			} else {
				if(object instanceof XMLElement) {
					XMLElement xml=(XMLElement)object;
					removeLineBreaks(xml.getChildren());
				}
			}
		}
	}
	
	/**
	 * Removes Tu elements whose source text is blank and strips line-break strings inside the
	 * rest. Each Tu must be a TTXUnit for the cast to hold.
	 */
	private void trimTUs(List elements) {
		ListIterator itt = elements.listIterator();
		while (itt.hasNext()) {
			Object object=itt.next();
			if(object instanceof XMLElement)
			{
				XMLElement xml = (XMLElement)object;
				if(xml.getName().equals("Tu")) {
					TTXUnit tu = (TTXUnit)xml;
					if(tu.getSourceText().trim().length()==0) {
						itt.remove();
					} else {
						List elems=xml.getChildren();
						removeLineBreaks(elems);
					}
				}
				else {
					List elems = xml.getChildren();
					trimTUs(elems);
				}
			}
		}
	}

	public void trimLines() {
		List raws = getFiles();
		if (raws != null) {
			Iterator it = raws.iterator();
			while (it.hasNext()) {
				Raw raw = (Raw) it.next();
				List elements = raw.getChildren();
				trimTUs(elements);
			}
		}
	}
	
	/**
	 * Every new unit carries the document id and a MatchPercent of 100.
	 */
	private TTXUnit createTU() {
		TTXUnit tu = new TTXUnit(id);
		tu.setAttribute("MatchPercent", "100");
		tu.setName("Tu");
		return tu;
	}

	/**
	 * Builds a Tu holding a source-language Tuv that already contains o.
	 */
	private TTXUnit createTUOld(Object o) {
		TTXUnit tu = new TTXUnit(id);
		tu.setAttribute("MatchPercent", "100");
		tu.setName("Tu");
		DefaultXMLElement tuv = new DefaultXMLElement();
		String lang = getSourceLang();
		if(lang != null)
			{
				tuv.setAttribute("Lang", lang);
			}
		tuv.setName("Tuv");
		tuv.addChild(o);
		tu.addChild(tuv);
		return tu;
	}

	/**
	 * The Lang attribute takes the current source language, which is "" until setCurrentFile or
	 * setTargetLang reads UserSettings.
	 */
	private DefaultXMLElement creatTUV(){
		DefaultXMLElement tuv = new DefaultXMLElement();
		String lang = getSourceLang();
		if(lang != null)
			{
				tuv.setAttribute("Lang", lang);
			}
		tuv.setName("Tuv");
		return tuv;
	}
	/**
	 * Clears each target in the current file whose text equals its source, leaving the target
	 * element present but empty.
	 */
	public void removeTargetElements() {
		Raw r = getCurrentFile();
		if (r != null) {
			List list = r.getTransUnits();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				Object object = it.next();
				if(object instanceof TTXUnit)
				{
					TTXUnit tu = (TTXUnit)object;
					XMLElement target=tu.getTarget();
					if(target!=null) {
						String s=tu.getSourceText();
						String t=tu.getTargetText();
						if(t.equals(s)) {
							target.getChildren().clear();
							saved=false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Works on the unit the workflow is currently checking; it does nothing without a workflow or
	 * a current unit.
	 */
	public void toggleBookmark() {
		TTXUnit tunit=null;
		TTXWorkflow flow=getWorkflow();
		if(flow!=null)  tunit=flow.getCheckTransUnit();
		if(tunit!=null) 
		{
			getView().getMenu().toggleBookmark(tunit);
		}
	}

	public void searchFile(String s, String r, int mode)
	{
		view.search(s,r,mode);
	}
	public void viewRange(int from, int to)
	{
		view.viewRange(from,to);
	}
	public void sort()
	{
		view.sort();
	}
	public void sortByLength(boolean longToShort)
	{
		view.sortByLength(longToShort);
	}
	/**
	 * Rebuilds plain text from a child list. Strings inside ut are resolved with
	 * resolveEntitiesXML and all others with resolveXMLEntities. df and ut are read recursively, a
	 * Tu contributes only its target, and other elements are skipped.
	 */
	private String getStringContent(List list,String parent) {
		StringBuffer sb = new StringBuffer();
		ListIterator itt = list.listIterator();
		while(itt.hasNext()) {
			Object object = itt.next();
			if(object instanceof String) {
				String s=object.toString();
				if(parent.equals("ut")) s=XMLHelper.resolveEntitiesXML(s);
				else s=XMLHelper.resolveXMLEntities(s);
				sb.append(s);
			}
			else if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement)object;
				String name = xml.getName();
				if (name.equals("df"))
				{
					List listt=xml.getChildren();
					String s=getStringContent(listt,name);
					sb.append(s);
				}
				else if (name.equals("ut"))
				{
					List listt=xml.getChildren();
					String s=getStringContent(listt,name);
					sb.append(s);
				}
				else if (name.equals("Tu"))
				{
					TTXUnit tu=(TTXUnit)xml;
					XMLElement tar=tu.getTarget();
					if (tar!=null)
					{
						name=tar.getName();
						List listt=tar.getChildren();
						String s=getStringContent(listt,name);
						sb.append(s);
					}
				}
			}
		}
		return sb.toString();
	}
	/**
	 * Text of the current file with every segment replaced by its translation.
	 */
	public String getTargetFile() {
			Raw raw = getCurrentFile();
			List list = raw.getChildren();
			String name = raw.getName();
			return getStringContent(list,name);
	}
	/**
	 * Writes the content without an XML declaration and leaves closing the writer to the caller.
	 */
	public void writeXMLFormat(BufferedWriter awriter) throws IOException {
				StringBuffer sb = new StringBuffer();
				sb.append(getXMLFormat());
				awriter.write(sb.toString());
				sb.setLength(0);
	}
	public void writeXMLFormat() throws IOException {
		File projectFile = new File(path);
		// The temp file sits in the project's directory, so the rename below stays within one
		// directory.
		File tempFile=File.createTempFile("old", null, projectFile.getParentFile() );
		FileOutputStream fout = new FileOutputStream(tempFile);
		String enc = "UTF-16";
		BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(
				fout, enc)); 
	
		awriter.write("<?xml version=\"1.0\"?>");
		StringBuffer sb = new StringBuffer();
		sb.append(getXMLFormat());
		awriter.write(sb.toString());
		sb.setLength(0);
		awriter.close();
		fout.close();
		// The old file is deleted before the rename. A failed rename throws an IOException with no
		// message and leaves saved unchanged.
		if(projectFile.exists()) projectFile.delete();
		if(!tempFile.renameTo(projectFile)) throw new IOException();
		saved=true;
	}
	
	
}
