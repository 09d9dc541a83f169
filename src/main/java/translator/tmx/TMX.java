/*
 * Holds one translation memory document: its header element, a TMXBody whose unit list is written
 * to disk, and a TranslationUnitMap that serves lookups and must be kept in step with that list
 * whenever units are added, deleted or edited. Locale setters configure the spell checker, number
 * formatting, stop words and text orientation, but only while the memory is in edit mode, and they
 * read the view, so setView must come first. The UI drives editing through short command strings
 * handed to edit and editElement, which open unit editors or forward match results to the memory
 * view. Bilingual Word tables can be exported and re-imported by row order, and the document is
 * saved by writing a temporary file that then replaces the file at path.
 */
package translator.tmx;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.NumbersHelper;
import translator.Prompter;
import translator.SegmentParser;
import translator.StopWords;
import translator.TranslationUnit;
import translator.TranslationUnitMap;
import translator.XMLElement;
import translator.XMLHelper;
import translator.hunspell.HunSpellChecker;

/**
 * The document's XML element. Only a header child is taken from parsed input; the body, map, view
 * and parser are supplied through setters.
 */
public class TMX extends DefaultXMLElement{
	
	/**
	 * Header element, assigned by setHeader either from addChild during parsing or on save when
	 * none exists; it is written before the body.
	 */
	private XMLElement header;
	/**
	 * Owns the list of TMXUnit objects that is saved and that most list operations fall back to
	 * when no filter or glued list is active.
	 */
	private TMXBody body;
	private TMXView view;
	/**
	 * Static, so every TMX instance shares one workflow, even though setWorkflow assigns it
	 * through an instance.
	 */
	private static TMXWorkflow xworkflow;
	private SegmentParser parser;
	/**
	 * Lookup structure for matching and unit creation; update, editElement and the import path
	 * remove or add units here as well as in the body list.
	 */
	private TranslationUnitMap map;
        private Locale locale;
        private Locale srclocale;
	/**
	 * Stays -1 unless setHeader finds a header note containing "size=", which sets it to size /
	 * 0.75 + 1000.
	 */
	int capacity = -1;
        /**
         * Passed to every TMXUnit built by convertReadOnlyTUtoTMXTU.
         */
        private int id = -1;
        private String lastTUID;

	private String path;
        /**
         * Cleared by editElement when the unit editor reports a change and set back to true by
         * both writeXMLFormat methods.
         */
        public boolean saved = true;
        
        private String tabbedTextHeader;
        
        public void setLastID(String tuid){
            lastTUID = tuid;
        }
        
        public String getLastID(){
            return lastTUID;
        }
        
    public void setID(int id){
        this.id = id;
    }
    
    public int getID(){
        return id;
    }
    
	public void setPath(String path){
		this.path=path;
	}

	public String getPath(){
		return path;
	}
        
        /**
         * Needs view and its topui set; the break iterator is built from the locale field, so
         * setLocale assigns locale before calling this.
         */
        private void setSpellChecker(String lang) {
            HunSpellChecker spell = view.topui.getSpellChecker();
            if (spell != null) {
                spell.setTargetLanguageDictionary(lang);
                spell.setBreakIterator(locale);
            }
        }
 
        /**
         * Normalises the target language code into a Locale, splitting at the first '-' or,
         * failing that, '_'. For example "pt-br" gives pt/BR, "de_AT" gives de/AT, "en" is first
         * widened to en-US, and a bare "fr" gives fr/FR because the whole code is also used as the
         * country.
         */
        public void setLocale(String lang){
            if (lang != null && lang.length() > 0) {
                if (lang.equals("en")) {
                    lang = "en-US";
                }
                int sep = lang.indexOf('-');
                if (sep == -1) {
                    sep = lang.indexOf('_');
                }
                String lcode;
                String ccode;
                if (sep != -1) {
                    lcode = lang.substring(0, sep).toLowerCase();
                    ccode = lang.substring(sep + 1).toUpperCase();
                } else {
                    lcode = lang.toLowerCase();
                    ccode = lang.toUpperCase();
                }
                locale = new Locale(lcode, ccode);

                // The locale is stored in every case, but the UI-wide settings below change only
                // when a memory exists and is in edit mode.
                Memory m = view.getMemory();
                if (m != null) {
                    boolean edit = m.getEditMode();
                    if (edit) {
                        // Japanese, Chinese and Thai are flagged as written without word
                        // separators; the input-method overlap flag is set for Japanese alone.
                        if (lcode.equals("ja") || lcode.equals("zh") || lcode.equals("th")) {
                            AppPreferences.noWordSeparatorTargetLanguage = true;
                            Prompter.imputMethodsOverlapping = lcode.equals("ja");
                        } else {
                            AppPreferences.noWordSeparatorTargetLanguage = false;
                            Prompter.imputMethodsOverlapping = false;
                        }

                        // Dictionary names use an underscore, so "pt-br" selects "pt_BR".
                        setSpellChecker(lcode + "_" + ccode);
                        
                        NumbersHelper.setTargetLocale(locale);
                        if (view != null) {
                            view.topui.getTargetView().setTextComponentOrientation(locale);
                            view.topui.getResourceView().getTextShortcuts().setDefaultShortcuts(locale);
                        }
                    }
                }
            }
        }
        
        
        /**
         * Like setLocale, but the underscore is checked before the dash: "en_GB" gives en/GB, and
         * a code holding both separators is split at the underscore.
         */
        public void setSrcLocale(String lang){
            if (lang != null && lang.length() > 0) {
                if (lang.equals("en")) {
                    lang = "en-US";
                }
                int underscore = lang.indexOf('_');
                int dash = lang.indexOf('-');
                if (underscore != -1) {
                    srclocale = new Locale(lang.substring(0, underscore).toLowerCase(), lang.substring(underscore + 1).toUpperCase());
                } else if (dash != -1) {
                    srclocale = new Locale(lang.substring(0, dash).toLowerCase(), lang.substring(dash + 1).toUpperCase());
                } else {
                    srclocale = new Locale(lang.toLowerCase(), lang.toUpperCase());
                }

                Memory m = view.getMemory();
                if (m != null) {
                    boolean edit = m.getEditMode();
                    if (edit) {
                        // Stop words receive the raw code string after the en to en-US rewrite,
                        // not the built Locale.
                        StopWords.setStopWords(lang);
                        view.topui.getSourceView().setTextComponentOrientation(srclocale);
                        NumbersHelper.setSourceLocale(srclocale);
                    }
                }
            }
    }
        
        public Locale getLocale(){
            return locale;
        }
        
        public Locale getSrcLocale(){
            return srclocale;
        }
        
	/**
	 * Synchronized so that a direction switch runs one at a time; the map swaps source and target
	 * for every unit returned by getTranslationUnits.
	 */
	public synchronized void switchDirection(){
		Collection tunits = getTranslationUnits();
		map.switchLang(tunits);
	}

	public void setParser(SegmentParser par){
		this.parser=par;
	}

	public SegmentParser getParser(){
		return parser;
	}
    
    /**
     * The map must derive its function words first, because the parser is then given the source
     * and target lists the map holds.
     */
    public void setFunctionWords(){
        map.setFunctionWords();
        parser.setFunctionWords(map.getFunctionWordsSource(), map.getFunctionWordsTarget());
    }

	public void createNewTU(String id){
		map.createTU(id);
	}
        
        /**
         * Attaches a note to the unit the workflow is checking, or else to the map's current unit;
         * when neither is a TMXUnit, no note editor opens.
         */
        public void createTUNote(){
            TMXUnit tunit = null;
            TMXWorkflow flow = getWorkflow();
            if (flow != null){
                tunit = flow.getCheckTransUnit();
            }
            if (tunit == null){
                TranslationUnit tu = map.getCurrentTU();
                if (tu instanceof TMXUnit){
                    tunit = (TMXUnit) tu;
                }
            }
            if (tunit != null){
                getView().getMenu().createNote(tunit);
            }
        }

    /**
     * Adds or replaces the unit for key. rem 1 deletes an existing match before adding, rem 2 adds
     * only when no match exists, and any other value adds without looking up. The lookup key is
     * cleaned by the parser, dropped from the parser cache, stripped of '|' and, under prefix
     * matching, turned into prefixes, because getTU expects cleaned keys.
     */
    public void update(String key, String value, String note, Map attrs, int[] tags, int rem) {
        if (rem == 1 || rem == 2) { //Delete, or add only if not already present
            String skey = parser.cleanSegment(key);
            parser.removeFromCache(skey);
            if (skey.indexOf('|') != -1) {
                skey = skey.replaceAll("\\|", "");
            }
            if (map.isPrefixMatching()) {
                skey = parser.makePrefixes(skey);
            }

            //getTU() works with cleaned segments
            TranslationUnit tu = map.getTU(skey);
            if (tu != null) {
                if (rem == 1) {       //Delete the existing unit
                    String slang = map.getSourceLang();
                    String source = tu.getSegment(slang);

                    // The map entry is dropped only when the stored source equals key once '|' is
                    // removed from both; a lookup hit whose text differs stays in the map.
                    boolean same = false;
                    String mkey = key.replaceAll("\\|", "");
                    String msource = source.replaceAll("\\|", "");
                    if (mkey.equals(msource)) {
                        map.removeTU(tu);
                        same = true;
                    }
                    if (tu instanceof TMXUnit) {
                        TMXUnit tux = (TMXUnit) tu;
                        List tunits = getBody().getTransUnits();

                        // Under prefix matching the unit leaves the body list only if its text
                        // matched exactly; otherwise any lookup hit is removed from the list.
                        if (map.isPrefixMatching()) {
                            if (same) {
                                tunits.remove(tux);
                            }
                        } else {
                            tunits.remove(tux);
                        }
                    }
                } else if (rem == 2) {       //Already present, nothing to add
                    return;
                }
            }
        }

        //the TU is a new entry
        map.setUnitContents(key, value);
        TranslationUnit tu = map.getNewTU();
        if (tu instanceof TMXUnit) {
            TMXUnit tux = (TMXUnit) tu;
            // Children are inserted at the front in this order: the note, then each property at
            // positions 0, 1, 2 and so on, pushing the note behind them, then the target_tags
            // property ahead of all. The result is tags, properties, note, then the unit's prior
            // children.
            if (note != null) {
                DefaultXMLElement elem = new DefaultXMLElement(1, 1);
                elem.setContent(0, note);
                elem.setName("note");
                tux.getChildren().add(0, elem);
            }
            if (attrs != null && attrs.size() > 0) {
                int index = 0;
                Iterator it = attrs.keySet().iterator();
                while (it.hasNext()) {
                    String k = it.next().toString();
                    String v = (String) attrs.get(k);
                    DefaultXMLElement elem = new DefaultXMLElement(1, 1);
                    elem.setContent(0, v);
                    elem.setName("prop");
                    elem.setAttribute("type", k);
                    tux.getChildren().add(index, elem);
                    ++index;
                }
            }
            if (tags != null && tags.length > 0) {
                tux.setTags(tags);
                // Tags are joined with commas and no spaces: {3, 1, 2} becomes "3,1,2".
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < tags.length; ++j) {
                    int k = tags[j];
                    sb.append(k);
                    if ((j + 1) < tags.length) {
                        sb.append(',');
                    }
                }
                DefaultXMLElement elem = new DefaultXMLElement(1, 1);
                elem.setContent(0, sb.toString());
                elem.setName("prop");
                elem.setAttribute("type", "target_tags");
                tux.getChildren().add(0, elem);
            }
            // A new TMXUnit is appended to the body, so it is both saved and present in the map.
            getBody().addChild(tux);

        } else if (attrs != null && tu instanceof TMXReadOnlyUnit) { //only properties can be updated in read-only units
            TMXReadOnlyUnit tux = (TMXReadOnlyUnit) tu;
            if (attrs.size() > 0) {
                Iterator it = attrs.keySet().iterator();
                while (it.hasNext()) {
                    String k = it.next().toString();
                    String v = (String) attrs.get(k);
                    tux.addProperty(k, v);
                }
            }
        }
    }

        public String getFromMemory(String source){
                return map.getMatch(source);
        }
        
	/**
	 * The body list is returned when it holds units; an empty body falls back to the map's own
	 * unit collection, which need not be a List.
	 */
	public Collection getTranslationUnits(){
            Collection c = getBody().getTransUnits();
            if (c.isEmpty()){
                c = map.getMapTranslationUnits();
            }
            return c;
	}

	public TranslationUnitMap getTUMap(){
		return map;
	}
    
    public void setTUMap(TranslationUnitMap m) {
        map = m;
    }

	public void setView(TMXView view){
		this.view=view;
	}

	public TMXView getView(){
		return view;
	}

	public void setWorkflow(TMXWorkflow flow){
		// Writes the static field, changing the workflow seen by every TMX.
		this.xworkflow=flow;
	}

	public TMXWorkflow getWorkflow(){
		return xworkflow;
	}

	/**
	 * Only an XMLElement named "header" is stored; every other child passed in during parsing is
	 * dropped here.
	 */
	@Override
	public void addChild(Object o){
		if (o instanceof XMLElement){
			XMLElement xml = (XMLElement) o;
			String name = xml.getName();
			if (name.equals("header")) {
				this.setHeader(xml);
			}
		}
	}

        public void setTabbedTextHeader(String text){
            tabbedTextHeader = text;
        }
    
        public String getTabbedTextHeader(){
            return tabbedTextHeader;
        }
        
	/**
	 * newHeader must not be null. The first header note whose text contains "size=" sets capacity
	 * and is removed from the header; the loop stops right after that removal. With "size=3000",
	 * 3000 / 0.75 = 4000, so capacity becomes 5000.
	 */
	public void setHeader(XMLElement newHeader){
		this.header = newHeader;
                //A "size=" note in the header sets the capacity
                List notes = header.getChildren("note");
                Iterator it = notes.iterator();
                while (it.hasNext()){
                    DefaultXMLElement note = (DefaultXMLElement) it.next();
                    Object o = note.getContent(0);
                    if (o != null && o instanceof String){
                        String cap = (String) o;
                        int pos = cap.indexOf("size=");
                        if (pos == -1) continue;
                        cap = cap.substring(pos + 5);
                        // Everything after "size=" must be a plain integer, or parseInt throws
                        // NumberFormatException.
                        int size = Integer.parseInt(cap);
                        double d = ((double) size)/0.75d;
                        capacity = (int) (d + 1000);
                        header.removeChild(note);
                        break;
                    }
                }
	}

	public XMLElement getHeader(){
		return header;
	}

	public void setBody(TMXBody b){
		this.body = b;
	}

	public TMXBody getBody(){
		return body;
	}

	public void searchFile(String s, String r, int mode){
		view.search(s, r, mode);
	}

	public void viewRange(int from, int to){
		view.viewRange(from, to);
	}

	public void sort(){
		view.sort();
	}

	public void sortByLength(boolean longToShort){
		view.sortByLength(longToShort);
	}

	/**
	 * Walks the source and target child lists in parallel by position and stops at the end of the
	 * shorter one. A target text child is replaced when the source text at the same position
	 * equals source, ignoring case, and the target does not already equal replacement; each
	 * replacement adds one to the counter i. Paired child elements are searched recursively.
	 */
	private void prop(String source, String replacement, XMLElement tuss, XMLElement tutt){
		if (tuss == null || tutt == null) return;
		List tusList = tuss.getChildren();
		List tutList = tutt.getChildren();
		ListIterator sit = tusList.listIterator();
		ListIterator tit = tutList.listIterator();
		Object sourceItem;
		Object targetItem;
		while (sit.hasNext() && tit.hasNext()){
			sourceItem = sit.next();
			targetItem = tit.next();
			if (sourceItem != null && targetItem != null){
				if (sourceItem instanceof String && targetItem instanceof String){
					String tsource = sourceItem.toString();
					String ttarget = targetItem.toString();
					// Only whole text children match, not substrings. For the source children
					// "Open" and "file", propagate("FILE", "fichero") rewrites only the second
					// target child and counts 1.
					if (tsource.length() > 0 && tsource.equalsIgnoreCase(source) && !ttarget.equalsIgnoreCase(replacement)){
						tit.set(replacement);
						i++;
					}
				}
				else if (sourceItem instanceof XMLElement && targetItem instanceof XMLElement){
					XMLElement subsource = (XMLElement) sourceItem;
					XMLElement subtarget = (XMLElement) targetItem;
					this.prop(source, replacement, subsource, subtarget);
				}
			}
		}
	}

        /**
         * Replacement counter shared by propagate and prop; it is reset to 0 at the start of each
         * propagate call and is -1 before the first one.
         */
        int i = -1;
 
	/**
	 * Sets the target text wherever the source text occurs across the units the user is viewing,
	 * and returns the number of target children changed. It returns 0 when either argument is
	 * null.
	 */
	public int propagate(String source, String replacement){
		i=0;
		List tunits;
		if (replacement == null || source == null) return i;            
		// Both strings go through XMLHelper.parseTags so they are compared and stored in the same
		// form as segment children.
		source = XMLHelper.parseTags(source);
		replacement = XMLHelper.parseTags(replacement);
        getView();
		// The units come from the active filter first, then the glued list, then the whole body.
		// Every element must be a TMXUnit for the cast below.
		tunits = TMXView.getFilteredUnits();
		if (tunits == null){
			tunits = getView().getGluedUnits();
			if (tunits == null){
				tunits = getBody().getTransUnits();
			}
		}
		XMLElement sseg;
		XMLElement tseg;
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator itt = tunits.iterator();
		TMXUnitVariant tuvs;
		TMXUnitVariant tuvt;
		while (itt.hasNext()){
			TMXUnit tuu = (TMXUnit) itt.next();
			tuvs = tuu.getTUV(slang);
			tuvt = tuu.getTUV(tlang);
			// Units missing a variant in either the source or the target language are skipped.
			if (tuvs == null || tuvt == null) continue;
			sseg = tuvs.getSegment();
			tseg = tuvt.getSegment();
			this.prop(source, replacement, sseg, tseg);
		}
		return i;
	}

	/**
	 * Last search result; editElement reads units, fuzzy matches and targets from it by index.
	 */
	TMXResult result;

	public void setTMXResult(TMXResult result){
		this.result=result;
	}
	
	public TMXResult getTMXResult(){
		return result;
	}

	/**
	 * Handles commands from the UI. "#n" or "#key=n", with an optional trailing '#', opens the
	 * unit editor; "$n" shows a fuzzy match; "%n" shows a target with its context percent; a plain
	 * number inserts a target. For "#tu=12#", the text after '=' is "12#", which is trimmed to 12.
	 */
	public void editElement(String s){
		if (s.startsWith("#")){
			List tunits;
			tunits = TMXView.getFilteredUnits();
			if (tunits == null){
				tunits = getView().getGluedUnits();
				if (tunits == null){
					tunits = getBody().getTransUnits();
					// An empty body means the units live only in the map, and that collection must
					// be a List for the index lookups below.
					if (tunits != null && tunits.isEmpty()){
						tunits = (List) getTUMap().getMapTranslationUnits();
					}
				}
			}
			String s3;
			int ind = s.indexOf('=');
			if (ind != -1){
				s3=s.substring(ind+1, s.length());
			}
			else {
				s3 = s.substring(1, s.length());
			}
			if (s3.endsWith("#")) s3 = s3.substring(0, s3.length()-1);
			int i=Integer.parseInt(s3);
			// With an '=' and a current result, n indexes the search result; otherwise it indexes
			// the unit list chosen above.
			if (result != null && ind != -1){
				TranslationUnit tu = result.getTranslationUnit(i);
				if (tu != null){
					if (tu instanceof TMXUnit){
						TMXUnit tux = (TMXUnit) tu;
						if (view != null){
							TMXMenu menu = view.getMenu();
							// The editor's return code drives what happens next: 0 deletes the
							// unit from the list and the map, -1 means nothing changed, and any
							// other value marks the document unsaved.
							int r = menu.showXMLElement(tux);
							if (r == 0){
								tunits.remove(tux);
								getTUMap().removeTU(tux);
							}
							if (r != -1) saved = false;
						}
					}
					else { //tu is a read-only unit: edit its parent, if any, as a converted TMXUnit
                                                // A read-only unit that has a parent is edited
                                                // through that parent.
                                                if (tu.hasParent()){
                                                    TMXReadOnlyUnit turo = (TMXReadOnlyUnit) tu;
                                                    tu = turo.getParentTranslationUnit();
                                                }
						// Read-only units cannot be edited directly, so an editable copy is built;
						// changes reach the original only through the branch for code 1.
						TMXUnit tux = convertReadOnlyTUtoTMXTU(tu);
						if (view != null){
							TMXMenu menu = view.getMenu();
							int r = menu.showXMLElement(tux);
							if (r == 0){
								TMXReadOnlyUnitMap map = (TMXReadOnlyUnitMap) getTUMap();
								map.removeTranslationUnitSynonyms(tu);
								tunits.remove(tu);
								getTUMap().removeTU(tu);
							}
							else if (r == 1){
								//Copy the edited segments and properties of tux back into the read-only unit
								//and reload it into the search map
								TMXReadOnlyUnitMap map = (TMXReadOnlyUnitMap) getTUMap();
								// The unit is removed from the synonyms, the list and the map
								// while it still holds its old segments; load and
								// updateTranslationUnitSynonyms then add it back with the edited
								// text.
								map.removeTranslationUnitSynonyms(tu);
								tunits.remove(tu);
								getTUMap().removeTU(tu);
								String slang = getTUMap().getSourceLang();
								String tlang = getTUMap().getTargetLang();
								String source = tux.getSegment(slang);
								String target = tux.getSegment(tlang);
								// Read-only units store segments under the primary language only,
								// so "en-US" is cut to "en" before setSegment.
								int k = slang.indexOf('-');
								if (k != -1) slang = slang.substring(0, k);
								k = tlang.indexOf('-');
								if (k != -1) tlang = tlang.substring(0, k);
								TMXReadOnlyUnit turo = (TMXReadOnlyUnit) tu;
								turo.setSegment(slang, source);
								turo.setSegment(tlang, target);
								// The edited properties replace the old ones, so added and
								// removed properties are kept.
								turo.setProperties(tux.getProperties());
								map.load(turo);
								map.updateTranslationUnitSynonyms(tu);
							}
						}
					}
				}
			}
			else if(i < tunits.size()){
				Object o=tunits.get(i);
				if (o != null){
					if (o instanceof TMXUnit){
						TMXUnit tux = (TMXUnit) o;
						if (view != null){
							TMXMenu menu = view.getMenu();
							int r = menu.showXMLElement(tux);
							if (r == 0){
								tunits.remove(tux);
								getTUMap().removeTU(tux);
							}
							// After any change the view is moved to the edited position so the
							// list shows the current state.
							if (r != -1) {
								saved = false;
								view.browseToUnit(i);
							}
						}
					}
					else if (o instanceof TranslationUnit){
						TranslationUnit tu = (TranslationUnit) o;
                                                if (tu.hasParent()){
                                                    TMXReadOnlyUnit turo = (TMXReadOnlyUnit) tu;
                                                    tu = turo.getParentTranslationUnit();
                                                }
						TMXUnit tux = convertReadOnlyTUtoTMXTU(tu);
						if (view != null){
							TMXMenu menu = view.getMenu();
							int r = menu.showXMLElement(tux);
							if (r == 0){
								TMXReadOnlyUnitMap map = (TMXReadOnlyUnitMap) getTUMap();
								map.removeTranslationUnitSynonyms(tu);
								tunits.remove(tu);
								getTUMap().removeTU(tu);
							}
							else if (r == 1){
								//Copy the edited segments and properties of tux back into the read-only unit
								//and reload it into the search map
								TMXReadOnlyUnitMap map = (TMXReadOnlyUnitMap) getTUMap();
								map.removeTranslationUnitSynonyms(tu);
								tunits.remove(tu);
								getTUMap().removeTU(tu);
								String slang = getTUMap().getSourceLang();
								String tlang = getTUMap().getTargetLang();
								String source = tux.getSegment(slang);
								String target = tux.getSegment(tlang);
								int k = slang.indexOf('-');
								if (k != -1) slang = slang.substring(0, k);
								k = tlang.indexOf('-');
								if (k != -1) tlang = tlang.substring(0, k);
								TMXReadOnlyUnit turo = (TMXReadOnlyUnit) tu;
								turo.setSegment(slang, source);
								turo.setSegment(tlang, target);
								turo.setProperties(tux.getProperties());
								map.load(turo);
								map.updateTranslationUnitSynonyms(tu);
							}
							// For read-only units the view is moved but saved is not cleared.
							if (r != -1) {
								view.browseToUnit(i);
							}
						}
					}
				}
			}
		}
		else if (s.startsWith("$")){
			if (result != null){
				String t = s.substring(1, s.length());
				int i = Integer.parseInt(t);
				// getBestFuzzy returns the match percent as an Integer at position 0 and the match
				// text at position 2; both must have those types for the casts.
				Object[] ob = result.getBestFuzzy(i);
				if (view != null && ob != null){
					int proc = ((Integer) ob[0]).intValue();
					String f = (String) ob[2];
					view.topui.getMemoryView().setBestMatch(f, proc, 2);
				}
			}
		}
		else if (s.startsWith("%")){
			if (result != null){
				String t = s.substring(1, s.length());
				int i = Integer.parseInt(t);
				String e = result.getTarget(i);
                                
				if (view != null && e != null){
					// A context percent above 99 is shown as is with mode 1; anything lower is
					// shown as 100 with mode 3.
					int cp = result.getContextPercent();
					if (cp > 99) view.topui.getMemoryView().setBestMatch(e, cp, 1);
					else view.topui.getMemoryView().setBestMatch(e, 100, 3);
				}
			}
		}
		else if (result != null){
			// A plain number must parse as an int, or Integer.parseInt throws
			// NumberFormatException.
			int i = Integer.parseInt(s);
			String t = result.getTarget(i);
			if (view != null) view.topui.getMemoryView().insertMatch(t);
		}
	}

	/**
	 * Navigation commands for the check workflow. "END" restarts checking at the last viewed unit,
	 * "TU" opens the editor for a new unit, "#n#" is passed to editElement, and "#n" with n from
	 * -1 to -4 means next, previous, join and back to current. "#7" sets the check start to 7 and
	 * then moves to the next unit.
	 */
	public void edit(String s){
		if (s.equals("END")){
			List tus = view.getViewUnits();
			if (tus != null){
				int size = tus.size();
				if (size > 0){
					// Setting the start to the last index before checkNextTU lets the workflow
					// continue from the end of the viewed list; an empty or missing list does
					// nothing.
					xworkflow.setCheckStart(size-1);
					xworkflow.checkNextTU();
				}
			}
		}
		else if (s.equals("TU")){
			TranslationUnit tu = getTUMap().getNewTU();
			if (tu != null && tu instanceof TMXUnit){
				TMXUnit tux = (TMXUnit) tu;
				TMXView view = getView();
				if (view != null){
					TMXMenu menu = view.getMenu();
					menu.showXMLElement(tux);
				}
			}
		}
		else if (s.startsWith("#")){
			if (s.endsWith("#")){
				// The trailing '#' is removed, so "#tu=3#" becomes the editElement command
				// "#tu=3".
				editElement(s.substring(0, s.length()-1));
				return;
			}
			String tuid = s.substring(1);
			int i = Integer.parseInt(tuid);
			if (i == -1){
				xworkflow.checkNextTU();
			}
			else if (i == -2){
				xworkflow.checkPreviousTU();
			}
			else if (i == -3){
				xworkflow.joinTU();
			}
                        else if (i == -4){ //Return to the current unit
                            int current = view.getCurrentTUIndex();
                            view.browseToUnit(current);
                        }
			else {
				// Negative values below -4 skip setCheckStart and just move to the next unit.
				if (i >= 0){
					xworkflow.setCheckStart(i);
				}
				xworkflow.checkNextTU();
			}
		}
	}

	/**
	 * Concatenates the target text of every body unit, each followed by one space, so targets
	 * "Hello" and "World" give "Hello World ". Units without a target variant or with empty text
	 * add nothing.
	 */
	public StringBuffer toAutoCompletion(){
		StringBuffer sb=new StringBuffer();
                Collection tus = body.getTransUnits();
		takeTUContent(tus, sb);
		return sb;
	}

    private void takeTUContent(Collection tus, StringBuffer sb){
        Iterator it = tus.iterator();
        while (it.hasNext()){
            // Every element must be a TMXUnit; the map's own unit collection is not used here, so
            // a memory whose body is empty yields an empty buffer.
            TMXUnit tunit = (TMXUnit) it.next();
            String tlang = map.getTargetLang();
            TMXUnitVariant tut = tunit.getTUV(tlang);
            if (tut != null){
                String content = tut.getSegmentText();
                if (content.length() > 0){
                    sb.append(content);
                    sb.append(" ");
                }
            }
        }
    }

	/**
	 * Builds an editable TMXUnit carrying this document's ID, one tuv for each language with
	 * xml:lang set from the map, a seg holding the segment text, and a prop child for each
	 * property.
	 */
	private TMXUnit convertReadOnlyTUtoTMXTU(TranslationUnit tu){
		TMXUnit newTU = new TMXUnit(getID());
		newTU.setName("tu");
		TMXUnitVariant sourceTUV = new TMXUnitVariant();
		sourceTUV.setName("tuv");
		sourceTUV.setAttribute("xml:lang", map.getSourceLang());
		DefaultXMLElement seg = new DefaultXMLElement(0, 1);
		seg.setName("seg");
		seg.setContent(0, tu.getSegment(map.getSourceLang()));
		sourceTUV.setSegment(seg);
		newTU.addTUV(sourceTUV);
		TMXUnitVariant targetTUV = new TMXUnitVariant();
		targetTUV.setName("tuv");
		targetTUV.setAttribute("xml:lang", map.getTargetLang());
		seg = new DefaultXMLElement(0, 1);
		seg.setName("seg");
		seg.setContent(0, tu.getSegment(map.getTargetLang()));
		targetTUV.setSegment(seg);
		newTU.addTUV(targetTUV);
		Object[] p = tu.getProperties();
		if (p != null){
			for (int j = 0; j < p.length; j++){
				// Each property is expected as a String[] holding key and value; null entries are
				// skipped.
				String[] p1= (String[]) p[j];
				if (p1 == null) continue;
				String k = p1[0];
				String v = p1[1];
				XMLElement xe = new DefaultXMLElement();
				xe.setName("prop");
				xe.setAttribute("type", k);
				xe.setContent(0, v);
				newTU.addChild(xe);
			}
		}
		return newTU;
	}

    /**
     * Returns a WordprocessingML table fragment, a grid followed by rows with no enclosing
     * document, holding an ID column, source and target columns and, when withNotes is set, notes
     * and status columns. Rows are numbered from 1 in export order, and importBilingualFromWord
     * maps rows back to units by that same order, so the same unit list must be active on import.
     */
    public String exportBilingualToWord(String name, boolean withNotes) {
        String nl = "";
        String sl = this.getTUMap().getSourceLang();
        String tl = this.getTUMap().getTargetLang();
        // A w:lang run property is emitted only for language codes containing '-'. Codes without a
        // region get no run property.
        if (sl != null && sl.indexOf('-') != -1) {
            sl = "<w:rPr><w:lang w:val=\"" + sl + "\"/></w:rPr>";
        } else {
            sl = "";
        }
        if (tl != null && tl.indexOf('-') != -1) {
            // The notes column is tagged with the target language.
            nl = "<w:lang w:val=\"" + tl + "\"/>";
            tl = "<w:rPr><w:lang w:val=\"" + tl + "\"/></w:rPr>";
        } else {
            tl = "";
        }

        // The grid widths add up to 9812 dxa for three columns, and 600 + 3500 + 3500 + 2212 + 300
        // = 10112 dxa for five.
        String startTable = "<w:tblGrid><w:gridCol w:w=\"600\"/><w:gridCol w:w=\"4606\"/><w:gridCol w:w=\"4606\"/></w:tblGrid>"; //widths in dxa (1/20 of a point)
        String startTable2 = "<w:tblGrid><w:gridCol w:w=\"600\"/><w:gridCol w:w=\"3500\"/><w:gridCol w:w=\"3500\"/><w:gridCol w:w=\"2212\"/><w:gridCol w:w=\"300\"/></w:tblGrid>";
        String startRow = "<w:tr>";
        String endRow = "</w:tr>";
        String idHeaderColumn = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"600\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n          </w:tcPr>\n          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n              <w:t xml:space=\"preserve\">";
        String langHeaderColumn = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"7000\"/><w:gridSpan w:val=\"2\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n          </w:tcPr>\n          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n              <w:t xml:space=\"preserve\">";
        String noteHeaderColumn = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"2212\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n          </w:tcPr>\n          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n              <w:t xml:space=\"preserve\">";
        String statusHeaderColumn = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"300\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"595959\"/>\n          </w:tcPr>\n          <w:p><w:pPr><w:jc w:val=\"center\"/></w:pPr>\n            <w:r><w:rPr><w:b/><w:color w:val=\"FFFFFF\"/></w:rPr>\n              <w:t xml:space=\"preserve\">";
        String statusColumn = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"300\"/><w:shd w:val=\"clear\" w:color=\"auto\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>\n              <w:t xml:space=\"preserve\">";
        // Checked units get the D6E3BC fill on every cell of their row; the status cell uses this
        // fill and holds "R".
        String statusColumn2 = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"300\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>\n              <w:t xml:space=\"preserve\">";
        String idColumn = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"600\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r><w:rPr><w:sz w:val=\"18\"/></w:rPr>\n              <w:t xml:space=\"preserve\">";
        String startColumnSource = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"4606\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + sl + "\n              <w:t xml:space=\"preserve\">";
        String startColumnSourceChecked = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"4606\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + sl + "\n              <w:t xml:space=\"preserve\">";
        String startColumnSourceNotes = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"3500\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + sl + "\n              <w:t xml:space=\"preserve\">";
        String startColumnSourceNotesChecked = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"3500\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + sl + "\n              <w:t xml:space=\"preserve\">";
        String startColumnTarget = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"4606\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + tl + "\n              <w:t xml:space=\"preserve\">";
        String startColumnTargetChecked = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"4606\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + tl + "\n              <w:t xml:space=\"preserve\">";
        String startColumnTargetNotes = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"3500\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + tl + "\n              <w:t xml:space=\"preserve\">";
        String startColumnTargetNotesChecked = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"3500\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r>" + tl + "\n              <w:t xml:space=\"preserve\">";
        String noteColumn = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"2212\"/><w:shd w:val=\"clear\" w:color=\"auto\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r><w:rPr><w:i/>" + nl + "</w:rPr>\n              <w:t xml:space=\"preserve\">";
        String noteColumnR = "<w:tc>\n          <w:tcPr>\n            <w:tcW w:type=\"dxa\" w:w=\"2212\"/><w:shd w:val=\"clear\" w:color=\"auto\" w:fill=\"D6E3BC\"/>\n          </w:tcPr>\n          <w:p>\n            <w:r><w:rPr><w:i/>" + nl + "</w:rPr>\n              <w:t xml:space=\"preserve\">";
        String endColumn = "</w:t>\n            </w:r>\n          </w:p>\n        </w:tc>";
        // Closes the current text run, adds a line break and opens a new run, so newlines in notes
        // show as breaks in Word.
        String wBreak = "</w:t></w:r><w:br/><w:r><w:t xml:space=\"preserve\">";
        int tuno = 0;

        String targetString = null;
        getView();
        // The units are chosen the same way as on import: filter, then glued list, then all units.
        // When a filter is active the user is told that the file must be imported back into the
        // same filter.
        List units = TMXView.getFilteredUnits();
        if (units == null) {
            units = getView().getGluedUnits();
            if (units == null) {
                Collection col = this.getTranslationUnits();
                if (col instanceof List) {
                    units = (List) col;
                } else {
                    units = new ArrayList(col.size());
                    units.addAll(col);
                }
            }
        } else {
            JOptionPane.showMessageDialog(null, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT FROM FILTER TO BILINGUAL DOCUMENT. RETURN IMPORT ONLY INTO EXACTLY THE SAME FILTER."));
        }
        int size = units.size();
        // The monitor's maximum is the unit count; it is advanced once per exported row.
        ProgressMonitor pm = new ProgressMonitor(view.topui, "Exporting translation...", null, 0, size);

        StringBuilder sbuffer = new StringBuilder();
        if (!withNotes) {
            sbuffer.append(startTable);
        } else {
            sbuffer.append(startTable2);
        }
        sbuffer.append(startRow);
        sbuffer.append(idHeaderColumn);
        sbuffer.append("ID");
        sbuffer.append(endColumn);
        sbuffer.append(langHeaderColumn);
        // The header cell shows the name up to its first dot, so "project.tmx" becomes "project";
        // the name is then escaped for XML.
        int k = name.indexOf('.');
        if (k != -1) {
            name = name.substring(0, k);
        }
        name = XMLHelper.resolveXMLEntities(name);
        sbuffer.append(name);
        sbuffer.append(endColumn);
        if (withNotes) {
            sbuffer.append(noteHeaderColumn);
            sbuffer.append(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTES"));
            sbuffer.append(endColumn);
            sbuffer.append(statusHeaderColumn);
            sbuffer.append("R");
            sbuffer.append(endColumn);
        }
        sbuffer.append(endRow);
        boolean odd = false;
        String slang = getTUMap().getSourceLang();
        String tlang = getTUMap().getTargetLang();
        Iterator it = units.iterator();
        Object o;
        TranslationUnit tu;
        String s;
        String t;
        boolean state;
        while (it.hasNext()) {
            o = it.next();
            // Objects in the list that are not TranslationUnits are skipped and get no row number.
            if (o instanceof TranslationUnit) {
                tu = (TranslationUnit) o;
                // The unit state selects the shaded cell templates and, in the notes layout, the
                // "R" status marker.
                state = tu.getState();
                s = this.view.getSegmentXMLText(tu, slang);
                t = this.view.getSegmentXMLText(tu, tlang);
                sbuffer.append(startRow);
                int indexCol = tuno + 1;
                sbuffer.append(idColumn); //Uses the row number in the exported units
                sbuffer.append(Integer.toString(indexCol));
                sbuffer.append(endColumn);
                if (!withNotes) {
                    if (state) {
                        sbuffer.append(startColumnSourceChecked);
                    } else {
                        sbuffer.append(startColumnSource);
                    }
                    sbuffer.append(s);
                    sbuffer.append(endColumn);
                    if (state) {
                        sbuffer.append(startColumnTargetChecked);
                    } else {
                        sbuffer.append(startColumnTarget);
                    }
                    sbuffer.append(t);
                    sbuffer.append(endColumn);
                } else {
                    if (state) {
                        sbuffer.append(startColumnSourceNotesChecked);
                    } else {
                        sbuffer.append(startColumnSourceNotes);
                    }
                    sbuffer.append(s);
                    sbuffer.append(endColumn);
                    if (state) {
                        sbuffer.append(startColumnTargetNotesChecked);
                    } else {
                        sbuffer.append(startColumnTargetNotes);
                    }
                    sbuffer.append(t);
                    sbuffer.append(endColumn);
                    // All note texts of a TMXUnit are joined with no separator; read-only units
                    // always get an empty notes cell.
                    StringBuilder sbNotes = new StringBuilder();
                    if (tu instanceof TMXUnit) {
                        TMXUnit tux = (TMXUnit) tu;
                        List notes = tux.getChildren("note");
                        if (notes != null && notes.size() > 0) {
                            Iterator ai = notes.iterator();
                            while (ai.hasNext()) {
                                DefaultXMLElement c = (DefaultXMLElement) ai.next();
                                Object no = c.getContent(0);
                                if (no != null) {
                                    String con = no.toString();
                                    if (con.length() > 0) {
                                        sbNotes.append(con);
                                    }
                                }
                            }
                        }
                    }
                    if (state) {
                        sbuffer.append(noteColumnR);
                    } else {
                        sbuffer.append(noteColumn);
                    }
                    String sn = sbNotes.toString();
                    if (sn.length() > 0) {
                        sn = XMLHelper.resolveXMLEntities(sn);
                        sn = sn.replace("\n", wBreak);
                        sbuffer.append(sn);
                    }
                    sbuffer.append(endColumn);
                    if (state) {
                        sbuffer.append(statusColumn2);
                        sbuffer.append("R");
                    } else {
                        sbuffer.append(statusColumn);
                    }
                    sbuffer.append(endColumn);
                }
                sbuffer.append(endRow);
                odd = !odd;
                tuno++;
                pm.setProgress(tuno);
            }
        }
        targetString = sbuffer.toString();
        return targetString;
    }
    
    /**
     * Reads a table produced by exportBilingualToWord. The first row is taken as the header and
     * skipped. In each later row, cells 1 to 4 are collected as source, target, note and status,
     * and the ID in cell 0 is ignored. Returns false only when the user cancels an import into a
     * filter; a row count that does not match the units changes nothing and still returns true.
     */
    public boolean importBilingualFromWord(String skeleton){
        List sources = new ArrayList();
        List targets = new ArrayList();  
        List notes = new ArrayList();  
        List statues = new ArrayList();
        // "[> ]" after the tag name lets "<w:tr>" and "<w:tr ...>" match while excluding longer
        // tags such as "<w:trPr>"; the same holds for "<w:tc" against "<w:tcPr>", and for "<w:t"
        // against "<w:tbl" or "<w:tab".
        Pattern rowPattern = Pattern.compile("<w:tr[> ].+?</w:tr>", Pattern.DOTALL);
        Pattern cellPattern = Pattern.compile("<w:tc[> ].+?</w:tc>", Pattern.DOTALL);
        // This pattern has no DOTALL, so a text run is found only if its opening and closing tags
        // lie on the same line.
        Pattern textPattern = Pattern.compile("<w:t[> ].+?</w:t>");
        Matcher rowMatcher = rowPattern.matcher(skeleton);
        Matcher cellMatcher;
        Matcher textMatcher;
        
        boolean header = false;
        String rowText;
        String cellText;
        String textRun;
        String newline;
        int i;
        while (rowMatcher.find()){
            if (!header){
                header = true;
                continue;
            }
            rowText = rowMatcher.group();
            cellMatcher = cellPattern.matcher(rowText);
            i = 0;
            while (cellMatcher.find()){
                if (i == 1 || i == 2 || i== 3 || i == 4) {
                    cellText = cellMatcher.group();
                    textMatcher = textPattern.matcher(cellText);
                    StringBuilder sb = new StringBuilder();
                    int end = 0;
                    while (textMatcher.find()) {
                        int start = textMatcher.start();
                        newline = null;
                        // end is 0 only before the first run of a cell, so there is no gap to
                        // inspect yet; later gaps are the markup between two runs.
                        if (end > 0) {
                            newline = cellText.substring(end, start);
                        }
                        textRun = textMatcher.group();
                        end = textMatcher.end();
                        // The text lies between the first '>' and the next '<': for <w:t
                        // xml:space="preserve">Hi</w:t> this gives "Hi".
                        int j = textRun.indexOf('>');
                        int k = textRun.indexOf('<', j);
                        String s = textRun.substring(j + 1, k);
                        if (s.length() > 0) {
                            // Line breaks are restored only in the target cell, and only when a
                            // <w:br/> or a paragraph boundary separates two non-empty runs.
                            if (i == 2 && newline != null && (newline.indexOf("<w:br/>") != -1 || newline.indexOf("</w:p><w:p") != -1)) {
                                sb.append("\n");
                            }
                            s = XMLHelper.resolveEntitiesXML(s);
                            sb.append(s);
                        }
                    }
                    if (i == 1) {
                        sources.add(sb.toString());
                    } else if (i == 2) {
                        targets.add(sb.toString());
                    } else if (i == 3) {
                        notes.add(sb.toString());
                    } else if (i == 4) {
                        statues.add(sb.toString());
                    }
                }
                i++;
            }
        }
        int size;
        getView();
        List units = TMXView.getFilteredUnits();
        if (units == null){
            units = getView().getGluedUnits();
            if (units == null){
                Collection col = this.getTranslationUnits();
                if (col instanceof List){
                    units = (List) col;
                }
                else {
                    units = new ArrayList(col.size());
                    units.addAll(col);
                }
            }			
        }  
        else {
            i = JOptionPane.showConfirmDialog(null, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT TO FILTER?"), "", JOptionPane.OK_CANCEL_OPTION);
            if (i != JOptionPane.OK_OPTION){
                return false;
            }
        }
        String slang = getTUMap().getSourceLang();
        String tlang = getTUMap().getTargetLang();
        size = units.size();
        // Changes are applied only when the sources and the targets each have exactly one entry
        // per unit; otherwise nothing is written back.
        if (size == targets.size() && size == sources.size()){
            Iterator it = targets.iterator();
            int ind = 0;
            while (it.hasNext()){
                String t = it.next().toString();
                String s = (String) sources.get(ind);
                TMXUnit tu;
                // Rows map to units by position, and every unit must be a TMXUnit.
                tu = (TMXUnit) units.get(ind);
                String target;
                String source;
                TMXUnitVariant tuv;
                XMLElement tarXML;
                    // An empty cell leaves the segment as it is. A changed cell replaces the whole
                    // seg content, including any inline child elements, with the plain text.
                    if (s.length() > 0){
                        source = tu.getSegment(slang);
                        if (!s.equals(source)){
                            tuv = tu.getTUV(slang);
                            tarXML = tuv.getSegment();
                            tarXML.getChildren().clear();
                            tarXML.setContent(0, s);
                        }
                    }
                    if (t.length() > 0){
                        target = tu.getSegment(tlang);
                        if (!t.equals(target)){
                            tuv = tu.getTUV(tlang);
                            // A unit without a target variant gets a new tuv and seg in the target
                            // language before the text is set.
                            if (tuv == null){
                                tuv = new TMXUnitVariant();
                                tuv.setName("tuv");
                                tuv.setAttribute("xml:lang", tlang);
                                DefaultXMLElement seg = new DefaultXMLElement(0, 1);
                                seg.setName("seg");
                                tuv.setSegment(seg);
                                tu.addTUV(tuv);
                            }
                            tarXML = tuv.getSegment();
                            tarXML.getChildren().clear();
                            tarXML.setContent(0, t);
                        }
                    }
                    // The note and status lists are non-empty only for a table exported with
                    // notes; each is then read at the row's index.
                    if (notes.size() > 0) {
                        List onotes = tu.getChildren("note");
                        if (onotes != null && onotes.size() > 0) {
                            Iterator ai = onotes.iterator();
                            while (ai.hasNext()) {
                                DefaultXMLElement c = (DefaultXMLElement) ai.next();
                                Object o = c.getContent(0);
                                if (o != null) {
                                    String con = o.toString();
                                    if (con.length() > 0) {
                                        // Existing notes whose text is exactly "propagated" are
                                        // kept; every other note, including those with null
                                        // content, is removed before the cell's note is added.
                                        if (!con.equals("propagated")) {
                                            tu.removeChild(c);
                                        }
                                    }
                                } else {
                                    tu.removeChild(c);
                                }
                            }
                        }
                        String note = (String) notes.get(ind);
                        if (note != null && note.length() > 0) {
                            DefaultXMLElement xn = new DefaultXMLElement();
                            xn.setName("note");
                            xn.addChild(note);
                            tu.addChild(xn);
                        }
                    }
                    if (statues.size() > 0){
                        String status = (String) statues.get(ind);
                        // "R" in either case marks the unit as checked; any other status text
                        // clears the flag.
                        if (status != null && status.equalsIgnoreCase("R")){
                            tu.state = true;
                        }
                        else {
                            tu.state = false;
                        }
                    }
                ind++;
            }
        }
        return true;
    }
	
    
    /**
     * Writes the opening tag with its attributes and the header, then lets the body stream its own
     * XML to the writer, then writes the closing tag. Attribute values are written as stored,
     * without escaping.
     */
    public void writeXMLFormat(BufferedWriter awriter) throws IOException{
        StringBuilder sb=new StringBuilder();
        String name = getName();
        sb.append("<");
        sb.append(name);
        Map attrMap = getAttributes();
        if (attrMap != null){
            Set set = attrMap.keySet();
            Iterator it = set.iterator();
            while (it.hasNext()){
                sb.append(" ");
                String s = (String) it.next();
                sb.append(s);
                sb.append('=');
                sb.append('"');
                sb.append((String) attrMap.get(s));
                sb.append('"');
            }
        }
        sb.append(">");
        sb.append(AppPreferences.ls);
        if (header != null){
            sb.append(header.getXMLFormat());
        }
        // The buffered opening part must reach the writer before body.writeXMLFormat writes to it
        // directly, so that the output keeps its order.
        awriter.write(sb.toString()); 
        sb.setLength(0);
        if (body != null){
            body.writeXMLFormat(awriter);
        }
        sb.append(AppPreferences.ls);
        sb.append("</");
        sb.append(name);
        sb.append(">");
        awriter.write(sb.toString());
        saved = true;
    }
    
    /**
     * Saves to path with no partial file at path during the write: the XML goes to a temporary
     * file whose name starts with "old" in the same directory, then the original is deleted and
     * the temporary file renamed. path must be set.
     */
    public void writeXMLFormat() throws IOException {
            File projectFile = new File(path);
            File tempFile = File.createTempFile("old", null, projectFile.getParentFile());
            FileOutputStream out = new FileOutputStream(tempFile);
            String encoding = "UTF-8";
            BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(out, encoding));
            // The declaration's encoding label follows the writer's encoding, which is fixed to
            // UTF-8 here.
            if (encoding != null && encoding.startsWith("UTF-16")) {
                awriter.write("<?xml version=\"1.0\" encoding=\"utf-16\"?>" + AppPreferences.ls);
            } else {
                awriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + AppPreferences.ls);
            }
            Calendar cal = Calendar.getInstance();
            // The 'Z' is a literal in the pattern, and the time is taken from the default
            // Calendar.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            String date = sdf.format(cal.getTime()).toString();
            XMLElement header = getHeader();
            // A document without a header gets a new TMXHeader, so changedate always has an
            // element to go on.
            if (header == null) {
                header = new TMXHeader();
                header.setName("header");
                setHeader(header);
            }
            header.setAttribute("changedate", date);
         	writeXMLFormat(awriter);
        awriter.close();
        out.close();
        if (projectFile.exists()) {
            projectFile.delete();
        }
        // If the rename fails an IOException is thrown; the original has already been deleted and
        // the written data stays in the temporary file.
        if (!tempFile.renameTo(projectFile)) {
            throw new IOException();
        }
        saved=true;
    }
    
}
