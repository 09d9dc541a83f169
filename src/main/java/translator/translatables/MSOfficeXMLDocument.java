/*
 * Turns WordprocessingML text into an editable document. getContent scans the markup with a format
 * regex and pulls out the run text as content. The markup before each piece of text is replaced by
 * a numbered <x id=.../> placeholder; its markup goes into a skeleton map and its style code into
 * styles. loadFile and openFile read the file and run getContent only when the format yields a
 * non-empty regex. They keep a skeleton only if it has entries, then fill a
 * ParagraphStyledDocument through insertStringTags. openFile also records the path and opens an
 * editor tab before inserting the text.
 */
package translator.translatables;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

public class MSOfficeXMLDocument extends TextDocument implements Translatable {

	/**
	 * Last placeholder made for text; getContent reads it back to add xml:space="preserve" to that
	 * placeholder's markup when later text needs it.
	 */
	private String tags;
	
	/**
	 * Instantiates a new mS office xml document.
	 */
	public MSOfficeXMLDocument() {
		// Sets the inherited isWord flag for every instance.
		isWord = true;
	}
	
	/* (non-Javadoc)
	 * @see translator.Translatable#loadFile(java.io.File, java.lang.String, java.lang.String)
	 */
	@Override
	public void loadFile(File file, String format, String encoding) {
		// An empty regex means no extraction: the raw file text becomes the document text, no
		// skeleton is added and edit stays true.
		String regExp = FormatChooser.getFormatRegEx(format);
		List stories = new ArrayList();
		edit = true;
		String outString = loadTextFile(file, encoding);
		LinkedHashMap skeleton = null;
		if (regExp.length() > 0) {
			skeleton = new LinkedHashMap();
			outString = getContent(outString, skeleton, regExp);
		}
		stories.add(outString);
		// edit is turned off only when at least one placeholder was produced.
		if (skeleton != null && skeleton.size() > 0) {
			skeletons.add(skeleton);
			edit = false;
		}
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);
		Iterator it = stories.iterator();
		while (it.hasNext()) {
			String story = (String) it.next();
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);
	}
	
	/* (non-Javadoc)
	 * @see translator.Translatable#openFile(java.io.File, java.lang.String, java.lang.String)
	 */
	@Override
	public void openFile(File file, String format, String encoding) {
		String regExp = FormatChooser.getFormatRegEx(format);
		List stories = new ArrayList();
		edit = true;
		String outString = loadTextFile(file, encoding);
		LinkedHashMap skeleton = null;
		if (regExp.length() > 0) {
			skeleton = new LinkedHashMap();
			outString = getContent(outString, skeleton, regExp);
		}
		stories.add(outString);
		if (skeleton != null && skeleton.size() > 0) {
			skeletons.add(skeleton);
			edit = false;
		}
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);
		// The path is added only once, so reopening the same file does not duplicate it in the
		// loader list.
		List docs = topui.getResourceLoader().getDocumentLoaderList();
		if (!docs.contains(path))
			docs.add(path);
		// The tab is opened before the text is inserted; loadFile never opens a tab.
		openEditorTab(doc);
		int i = 0;
		Iterator it = stories.iterator();
		while (it.hasNext()) {
			String story = (String) it.next();
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);
		// The pane may be null, so the caret reset is guarded.
		JTextPane pane = getTextPane();
		if (pane != null)
			pane.setCaretPosition(0);
	}

	/**
	 * <p>method getContent.</p>
	 *
	 * @param xhtml a {@link java.lang.String} object.
	 * @param skeleton a {@link java.util.LinkedHashMap} object.
	 * @param formatRegex a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	String getContent(String xhtml, LinkedHashMap skeleton, String formatRegex) {
		isXML = true;
		// A leading '#' is not part of the pattern. It marks the input as uncleaned, which stops
		// w:vanish from hiding text and disables merging of adjacent runs.
		if (formatRegex.startsWith("#")) {
			formatRegex = formatRegex.substring(1);
			isUncleaned = true;
		}
		else {
			isUncleaned = false;
		}
    		
		Pattern p = null;
		Matcher matcher = null;
		// DOTALL lets a match span lines; each match is markup, and the text between two matches
		// is candidate content.
		p = Pattern.compile(formatRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		matcher = p.matcher(xhtml);

		// content is the result; inline collects all markup since the last placeholder and becomes
		// its skeleton value; fgr holds markup since the last text; coll holds text of runs merged
		// into the previous segment.
		StringBuffer content = new StringBuffer();
    		
		String group = "";
		String lastGroup = "";
		int from = 0;
		int to = 0;
    		
    		int index = 1;
		StringBuffer inline = new StringBuffer();
		StringBuffer fgr = new StringBuffer();
		StringBuffer coll = new StringBuffer();
    		
    		// wstyle adds 2 for bold, 4 for italic and 8 for underline or hyperlink when they
    		// appear together, e.g. <w:b/> then <w:i/> gives 2 and then 6. Subscript, superscript,
    		// strike, caps and smallCaps set fixed codes 16 to 24. format is -1 until a tab, break
    		// or field sets it to 0, which blocks run merging; change forces a new placeholder.
    		int format = -1;
    		int wstyle = 0;
    		int textStyle = 0;
    		int wpPropStyle = 0;
    		boolean wrstyle = false;
    		boolean wrProp = false;
    		int wrPropStyle = 0;
    		boolean wpProp = false;
    		String standaloneSpace = null;
    		boolean change = false;
    		boolean docSpace = false;
    		boolean pexternal = false;
    		boolean rexternal = false;
    		String colorGroup = null;
    		boolean colorChange = false;
    		String fontGroup = null;
    		boolean fontChange = false;
    		boolean fontDiff = false;
    		String sizeGroup = null;
    		boolean sizeChange = false;
    		boolean XE = false;
    		
		while (matcher.find()) {
			from = matcher.start();
			group = matcher.group();
			// An instrText containing XE "< sets XE, so the text of the following instrText is
			// made content with its own placeholder.
			if (group.startsWith("<w:instrText")) {
				if (group.indexOf("XE \"<") != -1) {
					XE = true;
				}
				else if (XE){
					// text of an XE index entry field
					XE = false;
					// For <w:instrText>Topic</w:instrText>, i points after the first '>' and j at
					// the '<' of the end tag, so m is Topic; the opening part closes the pending
					// markup and the closing part starts the next.
					int i = group.indexOf('>') + 1;
					int j = group.indexOf('<', i);
					String m = group.substring(i, j);
					if (m.trim().length() > 0) {
						String sgroup = group.substring(0, i);
						String ssgroup = group.substring(j);
						inline.append(sgroup);
						StringBuilder typebuilder = new StringBuilder();
						String equivtext = null;
						// ctype is x-break plus any style attribute, joined with ';', and
						// equiv-text is a space when segment tags are on or the markup holds a
						// break; a paragraph-level style takes precedence over the run style.
						if (AppPreferences.segmentTags || isBreak(inline)) {
							typebuilder.append("break");
							equivtext = " ";
						}
						int style = (wpPropStyle > 0) ? wpPropStyle : wstyle;
				                if (style > 0) {
					                String s = createStyleAttribute(style);
					                if (s != null) {
							        if (typebuilder.length() > 0)
								        typebuilder.append(';');
				                                typebuilder.append(s);
					                }
				                }
						StringBuilder tagbuilder = new StringBuilder("<x id=\"");
						tagbuilder.append(index);
						tagbuilder.append("\"");
						if (typebuilder.length() > 0) {
							tagbuilder.append(" ctype=\"x-");
							tagbuilder.append(typebuilder);
							tagbuilder.append("\"");
						}
						if (equivtext != null) {
							tagbuilder.append(" equiv-text=\"");
							tagbuilder.append(equivtext);
							tagbuilder.append("\"");
						}
						tagbuilder.append("/>");
						tags = tagbuilder.toString();
						// index grows after each placeholder, so ids stay unique and increasing.
						++index;
						skeleton.put(tags, inline.toString());
						styles.put(tags, wstyle);
						inline.setLength(0);
						fgr.setLength(0);
						m = XMLHelper.resolveEntitiesXML(m);
                				if (coll.length() > 0) {
                					content.append(coll.toString());
                					coll.setLength(0);
                				}
                				content.append(tags);
                				if (standaloneSpace != null) {
                					content.append(standaloneSpace);
                				}
                				content.append(m);
						inline.append(ssgroup);
						fgr.append(ssgroup);
						change = false;
						format = -1;
						docSpace = false;
						standaloneSpace = null;
						to = matcher.end();
						continue;
    					}
				}
			}
			// A tw4winExternal style, or w:vanish when cleaned, hides the following text. Inside
			// run properties or as a run style it covers the run until </w:r> or <w:rPr>;
			// otherwise it covers the paragraph until </w:p>.
			if (group.endsWith("Style w:val=\"tw4winExternal\"/>")
				|| (!isUncleaned && group.startsWith("<w:vanish"))) {
				if (! group.startsWith("<w:rStyle") && !wrProp)
					pexternal = true;
				else {
					rexternal = true;
					change = true;
				}
			}
			if (group.equals("</w:p>")) {
				pexternal = false;
				rexternal = false;
				sizeGroup = null;
				colorGroup = null;
				fontGroup = null;
				wpPropStyle = 0;
			}
			// charAt(4) separates <w:t> and <w:t ...> from names such as <w:tab. A color, font or
			// size kept from an earlier run but not restated in this run means the formatting
			// reverted, so a new placeholder is needed.
			if (group.startsWith("<w:t")) {
				char ch = group.charAt(4);
				if (ch == '>' || ch == ' ') {
					if (colorGroup != null && !colorChange) {
						colorGroup = null;
						change = true;
					}
					if (fontGroup != null && !fontChange) {
						fontGroup = null;
						change = true;
					}
					if (sizeGroup != null && !sizeChange) {
						sizeGroup = null;
						change = true;
					}
                        	}
                	}
			if (group.equals("<w:rPr>")) {
				rexternal = false;
				wrProp = true;
			}
			else if (group.equals("</w:rPr>")) {
				wrProp = false;
				wrPropStyle = 0;
			}
			else if (group.equals("</w:r>")) {
				rexternal = false;
				colorChange = false;
				fontChange = false;
				fontDiff = false;
				sizeChange = false;
			}
			else if (group.equals("<w:pPr>"))
				wpProp = true;
			else if (group.equals("</w:pPr>")) {
				wpProp = false;
				wstyle = 0;
				wrstyle = false;
			}
			else if (group.equals("<w:t xml:space=\"preserve\">")) {
				docSpace = true;
			}
			else if (group.indexOf("<w:tab") != -1 ||
					group.equals("</w:p>") ||
					group.equals("<w:br/>") ||
					group.indexOf("<w:footnoteReference") != -1 ||
					group.indexOf("<w:endnoteReference") != -1 ||
					group.indexOf("<w:fldChar") != -1 ||
					group.indexOf("<w:noBreakHyphen/>") != -1) {
	    				format = 0;
	    				wstyle = 0;
			}
			else if (group.equals("<w:b/>")) {
		        	// Bold adds 2 when it follows italic or underline, or when run properties
		        	// already set a style; e.g. italic 4 plus bold gives 6, and change is set only
		        	// if 6 differs from the last text's style or the font differed. Alone, bold
		        	// sets 2, and an existing 2 or 14 counts as no change.
		        	if (wrPropStyle > 0 || lastGroup.equals("<w:i/>") || lastGroup.startsWith("<w:u ")) {
		        		wstyle += 2;
		        		if (wstyle != textStyle)
		        			change = true;
		        		else
		        			change = fontDiff;
                		}
                		else {
		        		if (wstyle != 2 && wstyle != 14) {
		        			change = true;
		        			wstyle = 2;
                        		}
		        		else
		        			wstyle = 2;
                		}
				if (wrProp)
					wrPropStyle = 2;
				if (wpProp)
					wpPropStyle += 2;
			}
			else if (group.equals("<w:i/>")) {
				// Same rule as bold with 4; alone, only an existing 4 counts as no change.
				if (wrPropStyle > 0 || lastGroup.equals("<w:b/>") || lastGroup.startsWith("<w:u ")) {
                        		wstyle += 4;
		        		if (wstyle != textStyle)
		        			change = true;
		        		else
		        			change = fontDiff;
                		}
                		else {
		        		if (wstyle != 4) {
		        			change = true;
		        			wstyle = 4;
                        		}
		        		else
		        			wstyle = 4;
                		}
                        	if (wrProp)
                        		wrPropStyle = 4;
                        	if (wpProp)
                        		wpPropStyle += 4;
			}
			else if (group.startsWith("<w:u ")
					|| group.startsWith("<w:rStyle w:val=\"Hyperlink\"")
					|| group.startsWith("<w:hlink ")) {
			        // Combined underline adds 8 without setting change.
			        if (wrPropStyle > 0 || lastGroup.equals("<w:b/>") || lastGroup.equals("<w:i/>")) {
			        	wstyle += 8;
                		}
                		else {
			        	if (wstyle != 8) {
			        		change = true;
			        		wstyle = 8;
                        		}
			        	else
			        		wstyle = 8;
                		}
                        	if (wrProp)
                        		wrPropStyle = 8;
                        	if (wpProp)
                        		wpPropStyle += 8;
			}
			else if (group.startsWith("<w:vertAlign w:val=\"subscript\"")) {
				// Fixed codes replace any combined style and block merging.
				wstyle = 16;
				format = 0;
			}
			else if (group.startsWith("<w:vertAlign w:val=\"superscript\"")) {
				wstyle = 18;
				format = 0;
			}
			else if (group.equals("<w:strike/>")) {
				wstyle = 20;
				format = 0;
			}
			else if (group.equals("<w:caps/>")) {
				wstyle = 22;
				format = 0;
			}
			else if (group.equals("<w:smallCaps/>")) {
				wstyle = 24;
				format = 0;
			}
			else if (group.startsWith("<w:color")
					|| group.startsWith("<w:highlight")
					|| group.startsWith("<w:shd")) {
				// A color, highlight or shading tag differing from the one in effect starts a new
				// placeholder; colorChange records that this run stated it.
				if (colorGroup == null || !group.equals(colorGroup))
					change = true;
				colorGroup = group;
				colorChange = true;
			}
			else if (group.startsWith("<w:rFonts")) {
				if (fontGroup == null || !group.equals(fontGroup)) {
					change = true;
					fontDiff = true;
				}
				fontGroup = group;
				fontChange = true;
			}
			else if (group.startsWith("<w:szCs ") || group.startsWith("<w:sz ")) {
				// The value is the text after the first space, e.g. <w:sz w:val="24"/> gives
				// w:val="24"/>, so sz and szCs with equal values compare equal.
				String val = group.substring(group.indexOf(' ') + 1);
				if (sizeGroup == null || !val.equals(sizeGroup))
					change = true;
				sizeGroup = val;
				sizeChange = true;
			}
			else if (group.startsWith("<w:txbxContent>")
					|| group.startsWith("<w:sym ")) {
				// Text boxes and symbols always start a new placeholder.
				change = true;
			}
			
			// No text lies between this match and the previous one (also true for a first match at
			// offset 0), so the markup just accumulates.
			if (to == from) {
				inline.append(group);
				fgr.append(group);
    				to = matcher.end();
    				lastGroup = group;
    				continue;
			}
			
			String match = xhtml.substring(to, from);
			
			// Text in an external paragraph or run is kept verbatim in the markup, never in
			// content.
			if (pexternal || rexternal) {
				inline.append(match);
				inline.append(group);
				fgr.append(match);
				fgr.append(group);
    				to = matcher.end();
    				continue;
			}
			
			String aftbreak = fgr.toString();
				
			if (wstyle > 0
				&& fgr.indexOf("<w:b/>") == -1
				&& fgr.indexOf("<w:i/>") == -1
				&& fgr.indexOf("<w:u ") == -1
				&& fgr.indexOf("<w:hlink ") == -1
				&& fgr.indexOf("<w:rStyle w:val=\"Hyperlink\"") == -1
				&& fgr.indexOf("<w:vertAlign") == -1
				&& fgr.indexOf("<w:strike/>") == -1
				&& fgr.indexOf("<w:caps/>") == -1
				&& fgr.indexOf("<w:smallCaps/>") == -1) {
				// the markup since the last text carries no formatting of its own,
				// so drop the style and start a new tag
				wstyle = 0;
				change = true;
			}
			
			// In cleaned input with no style or format change, text of a run that directly follows
			// the previous run goes to coll and joins the previous segment without a placeholder.
			// Such a run follows markup like </w:t></w:r><w:r>; that run markup stays in inline
			// for the next placeholder.
			if (!wrstyle && !isUncleaned && !change && format == -1
				&& match.length() > 0
				&& (aftbreak.startsWith("</w:t></w:r><w:r")
					|| aftbreak.startsWith("</w:t></w:r><w:proofErr"))) {
                		match = XMLHelper.resolveEntitiesXML(match);
				coll.append(match);
				fgr.setLength(0);
				inline.append(group);
				fgr.append(group);
    				to = matcher.end();
    				change = false;
    				lastGroup = group;
    				continue;
			}

			// A run style or vertical alignment whose run is still open sets wrstyle, which blocks
			// merging; once its run has closed, the style is cleared.
			int i = aftbreak.indexOf("<w:rStyle ");
			if (i == -1)
				i = aftbreak.indexOf("<w:vertAlign");
			if (i != -1) {
				if (aftbreak.indexOf("</w:r>", i) == -1)
					wrstyle = true;
				else {
					wrstyle = false;
					wstyle = 0;
				}
			}
			else
				wrstyle = false;
				
			if (match.trim().length() > 0) {
				// If a preserve text element was seen, the previous placeholder's markup, when it
				// ends with a bare <w:t>, gets xml:space="preserve" inserted before its '>'.
				if (docSpace && tags != null) {
					String inl = (String) skeleton.get(tags);
					if (inl != null && inl.endsWith("<w:t>")) {
						StringBuffer sb = new StringBuffer(inl);
						sb = sb.insert(sb.length() - 1, " xml:space=\"preserve\"");
						skeleton.put(tags, sb.toString());
					}
				}
                		match = XMLHelper.resolveEntitiesXML(match);
            			StringBuilder typebuilder = new StringBuilder();
				String equivtext = null;
            			// Same ctype and equiv-text rule as for index entry text.
            			if (AppPreferences.segmentTags || isBreak(inline)) {
            				typebuilder.append("break");
            				equivtext = " ";
            			}
				int style = (wpPropStyle > 0) ? wpPropStyle : wstyle;
                		if (style > 0) {
	                		String s = createStyleAttribute(style);
		                	if (s != null) {
			                	if (typebuilder.length() > 0)
				                	typebuilder.append(';');
                                			typebuilder.append(s);
                        		}
                		}
			        // E.g. index 3 with no style and no break gives <x id="3"/>; with a break and
			        // no style it gives <x id="3" ctype="x-break" equiv-text=" "/>.
			        StringBuilder tagbuilder = new StringBuilder("<x id=\"");
			        tagbuilder.append(index);
			        tagbuilder.append("\"");
			        if (typebuilder.length() > 0) {
				        tagbuilder.append(" ctype=\"x-");
				        tagbuilder.append(typebuilder);
				        tagbuilder.append("\"");
			        }
			        if (equivtext != null) {
				        tagbuilder.append(" equiv-text=\"");
				        tagbuilder.append(equivtext);
				        tagbuilder.append("\"");
			        }
				tagbuilder.append("/>");
				tags = tagbuilder.toString();
				if (docSpace && inline.toString().endsWith("<w:t>")) {
					inline = inline.insert(inline.length() - 1, " xml:space=\"preserve\"");
				}
				skeleton.put(tags, inline.toString());
                		styles.put(tags, wstyle);
                		// textStyle keeps this text's style so later bold and italic tags can tell
                		// whether it changed.
                		textStyle = wstyle;
				inline.setLength(0);
				fgr.setLength(0);
				// Merged run text goes before the new placeholder, so it stays with the previous
				// segment.
				if (coll.length() > 0) {
					content.append(coll.toString());
					coll.setLength(0);
				}
				content.append(tags);
				// Whitespace seen on its own since the last text goes between the placeholder and
				// the text.
				if (standaloneSpace != null) {
					content.append(standaloneSpace);
				}
				content.append(match);
				inline.append(group);
				fgr.append(group);
				++index;
				change = false;
				format = -1;
				docSpace = false;
			standaloneSpace = null;
			}
			else {
				// Whitespace-only text is kept as standaloneSpace, overwriting any earlier one,
				// but only once content exists or a preserve element was seen; it is not added to
				// the markup.
				if (match.length() > 0
						&& (content.length() > 0 || docSpace))
					standaloneSpace = match;
				inline.append(group);
				fgr.append(group);
			}
    			to = matcher.end();
    			lastGroup = group;
		}
		
		// Flushes text merged after the last placeholder.
		if (coll.length() > 0) {
			content.append(coll.toString());
			coll.setLength(0);
		}
		
		// Markup left after the last text becomes one closing break placeholder; this local tags
		// shadows the field, which keeps the last text placeholder.
		if (inline.length() > 0) {
			String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
			skeleton.put(tags, inline.toString());
			styles.put(tags, wstyle);
			content.append(tags);
		}
		
		return content.toString();
	}
	
	/**
	 * <p>isBreak.</p>
	 *
	 * @param group a {@link java.lang.StringBuffer} object.
	 * @return a boolean.
	 */
	boolean isBreak(StringBuffer group) {
		boolean br = false;
        	// Looks for tabs, paragraph ends, line breaks and text boxes, and also </Data>, </t>
        	// and </a:p>, anywhere in the pending markup.
        	if (group.indexOf("<w:tab") != -1 || group.indexOf("</w:p>") != -1 || group.indexOf("<w:br/>") != -1
        		|| group.indexOf("</Data>") != -1 || group.indexOf("</t>") != -1 || group.indexOf("</a:p>") != -1
			|| group.indexOf("<w:txbxContent>") != -1 ) {
        		br = true;
        	}
        	return br;
	}
}
