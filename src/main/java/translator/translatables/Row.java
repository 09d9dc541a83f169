/*
 * Reads one spreadsheet row element and turns its cells into text for translation, then writes
 * translations back as shared string cells. The cells are the row's children. A cell typed "s"
 * holds, in its v child, an index into the document's shared string list: getSource and
 * getSourceAndTarget read that list, and setTarget and setBilinugalTarget add to it. getSource
 * lists the chosen cells as c elements. getSourceAndTarget builds source, target and note elements
 * and passes rich text through getBilingualContent, which swaps each stretch of markup for a
 * numbered x placeholder and stores that markup in sourceTagsMap or targetTagsMap. The reading
 * methods record sourceColumn, targetColumn and targetColumnID, so they must run before the
 * writing methods. Those create a missing target cell through setExportColumn, and
 * setBilinugalTarget puts the stored markup back in place of the placeholders.
 */
package translator.translatables;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.XMLElement;
import translator.XMLHelper;

/*
 * A Row is a wrapper around the row tag in the xl/worksheets/sheet?.xml file.  It is
 * used as a Document container.
 * 
 */
public class Row extends DefaultXMLElement{

	private MSExcelDocument document;

 	/**
 	 * Shared string list taken from the document; a shared string cell's v value is an index into
 	 * it, and setTarget and setBilinugalTarget append to it.
 	 */
 	private List sharedStrings;

 	/**
 	 * Cell elements of this row, fetched from getChildren on first use by any method and reused
 	 * afterwards; setExportColumn adds and sorts cells in it, and clearTargetColumn removes one.
 	 */
 	private List columns;

 	/**
 	 * When set, getSourceAndTarget reads nothing and returns an empty string.
 	 */
 	private boolean hidden;
	/**
	 * Cell reference set by setExportColumn; once it is set, setTarget writes there whatever id it
	 * is given.
	 */
	private String exportColumnID;
	
	/**
	 * Cells recorded while reading: sourceColumn supplies the attributes copied into a new export
	 * cell, and targetColumn is where setBilinugalTarget writes.
	 */
	private XMLElement sourceColumn;
	private XMLElement targetColumn;
	
	/**
	 * Full cell references found while reading; targetColumnID is also used to create the target
	 * cell when targetColumn is still null.
	 */
	private String sourceColumnID;
	private String targetColumnID;
	
	/**
	 * Text of the note cell, set by getSource only.
	 */
	private String note;	

	/**
	 * Placeholder id to original markup, as recorded by getBilingualContent for source text, with
	 * ids s1, s2 and so on.
	 */
	private Map sourceTagsMap;
	
	/**
	 * The same for target text, with ids t1, t2 and so on; setBilinugalTarget looks here first.
	 */
	private Map targetTagsMap;

	/**
	 * Matches either a whole rPh element, so phonetic runs and their text stay markup, or any
	 * single tag.
	 */
	static Pattern patternIn =
		Pattern.compile("<rPh.+?</rPh>|<[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	/**
	 * Matches a placeholder tag such as <x id="s2" ctype="x-bold"/> up to its first closing
	 * bracket.
	 */
	static Pattern patternOut =
		Pattern.compile("<x id=.+?>");
	
	
	/**
	 * The shared string list is fetched once here and used by every later read and write on this
	 * row.
	 */
	public Row(MSExcelDocument document){
		this.document = document;	
		sharedStrings = document.getSharedStrings();
	}
	
	public String getNote() {
		return note;
	}
	
	/**
	 * Replaces both tag maps with empty ones; getSourceAndTarget calls it on every call for a row
	 * that is not hidden, so placeholder ids from an earlier read are dropped.
	 */
	public void setTagMaps() {
		sourceTagsMap = new HashMap();
		targetTagsMap = new HashMap();
	}
	
	
	/**
	 * Remembers the export column and, if no cell with that reference exists, creates one from a
	 * copy of the source cell's attributes. The columns are then kept in reference order. The new
	 * cell becomes targetColumn. If there is no source cell, nothing is created and targetColumn
	 * is unchanged. An existing cell with that reference becomes targetColumn, retyped as a
	 * shared string cell.
	 */
	public void setExportColumn( String id ) {
		exportColumnID = id;
		
		boolean exportColumnExists = false;
		if (columns == null) {
			columns = getChildren();
		}
		
		Iterator it = columns.iterator();
		while( it.hasNext() ) {
			XMLElement elem = (XMLElement)it.next();
			String cid = elem.getAttribute("r");
			
			if (exportColumnID.equalsIgnoreCase(cid) ) {
				exportColumnExists = true;
				// a cell of another type, such as a number, takes the translation too
				elem.setAttribute("t", "s");
				targetColumn = elem;
				break;
			}
		}
		
		if (!exportColumnExists ) {
			if (sourceColumn != null ) {
				XMLElement cElement = new DefaultXMLElement();
				cElement.setName("c");
				Map attrs = sourceColumn.getAttributes();
			    Iterator itt = attrs.entrySet().iterator();
			    while(itt.hasNext()){
			        Map.Entry pairs = (Map.Entry)itt.next();
			        String k = pairs.getKey().toString();
			        String v = pairs.getValue().toString();
			        cElement.setAttribute(k, v);
			    }
			    cElement.setAttribute("r", exportColumnID);
			    // the new cell copies the source cell's attributes and gets a placeholder value
			    XMLElement vElement = new DefaultXMLElement();
			    vElement.setName("v");
			    vElement.setContent(0, "1");
			    cElement.addChild(vElement);

			    columns.add(cElement);
			    targetColumn = cElement;
			    // Shorter references sort first, so "B1" comes before "AA1"; references of equal
			    // length compare as strings. Elements without an r attribute compare as equal to
			    // everything.
			    Collections.sort(columns, new Comparator() {
				    @Override public int compare(Object o1, Object o2) {
				    	XMLElement elem1 = (XMLElement)o1;
				    	XMLElement elem2 = (XMLElement)o2;
				    	String s1 = elem1.getAttribute("r");
				    	String s2 = elem2.getAttribute("r");
				    	if (s1 != null && s2 != null) {
				    		if (s1.length() != s2.length()) {
				    			return s1.length() - s2.length();
				    		}
				    		return s1.compareTo(s2);
				    	} else {
				    		return 0;
				    	}
				    }
				});

			}
		}
	}
	
	public void setHidden( boolean h ) {
		hidden = h;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * Collects the row's shared string cells as <c r="B3">text</c> elements, in the order of the
	 * cell list. icol narrows this to one column letter, and ncol names a note column whose text
	 * goes to note instead of the output. hiddenCols drops columns by number, and rangeCols keeps
	 * only the listed columns. Cells with a missing, non-numeric or out-of-range index are left
	 * out. It also records sourceColumn and, from ecol, targetColumnID for a later setTarget.
	 */
	public String getSource( String icol, String ecol, String ncol, Set hiddenCols, Set rangeCols  )  {
			StringBuilder sb = new StringBuilder();
			String rid = getAttribute("r");
			

			// Column letters become full references by adding the row number from the row's r
			// attribute, e.g. icol "B" in row 3 gives "B3".
			if (icol.length() > 0) {
				icol = icol+rid;
			}
			if (ncol.length() > 0) {
				ncol = ncol+rid;
			}
			
			if (columns == null) {
				columns = getChildren();
			}
			
			Iterator it = columns.iterator();
			while( it.hasNext() ) {
				XMLElement elem = (XMLElement)it.next();
				String type = elem.getAttribute("t");
				
				if (type != null && type.equals("s")) {
					String cid = elem.getAttribute("r");
								
					
					if (hiddenCols != null) {
						// Turns the leading capital letters of the cell reference into a number
						// that is matched against hiddenCols; the loop stops at the first
						// character that is not A to Z. For "C5" this gives 'C'-65+1 = 3. Each
						// later letter multiplies the number so far by 26 and adds its own value:
						// "AB7" gives 1*26 + 2 = 28. Cells with no leading capital
						// keep -1.
						int i = -1;
						char arr[] = cid.toCharArray();
					    for (int j = 0; j < arr.length; j++) 
					    { 
					    	char ch = arr[j];
					    	if (ch >= 'A' && ch <= 'Z') {
					    		if (j == 0) {
					    			i = ch - 64;
					    		} else {
					    			i = i*26 + ch - 64;
					    		}
					    	} else {
					    		break;
					    	}
					    }					
					    if (hiddenCols.contains(i)) {
					    	continue;
					    }
					}

					// Same letter-to-number conversion as above. A listed column makes this cell
					// the selected one by setting icol to its reference, so the check below
					// accepts it; other columns are skipped.
					if (rangeCols != null) {
						int i = -1;
						char arr[] = cid.toCharArray();
					    for (int j = 0; j < arr.length; j++) 
					    { 
					    	char ch = arr[j];
					    	if (ch >= 'A' && ch <= 'Z') {
					    		if (j == 0) {
					    			i = ch - 64;
					    		} else {
					    			i = i*26 + ch - 64;
					    		}
					    	} else {
					    		break;
					    	}
					    }					
					    if (rangeCols.contains(i)) {
					    	icol = cid;
					    } else {
					    	continue;
					    }
					}

					
					boolean isNote = false;
					if (ncol.length() > 0 && ncol.equalsIgnoreCase(cid)) {						
						isNote = true;
					}
					
					// With no icol, every shared string cell is taken; otherwise only the selected
					// cell or the note cell is.
					if (icol.length() == 0 || icol.equalsIgnoreCase(cid) || isNote) {
					
						List vals = elem.getChildren("v");
						if (vals.size() == 1) {
						
							XMLElement val = (XMLElement)vals.get(0);							
							String vcont = (String)val.getContent(0);
							if (vcont != null && vcont.length() > 0) {
								int i = 0;
								// A value that is not a number skips this cell.
								try {
									i = Integer.parseInt(vcont);												
								} catch (NumberFormatException ex) {
									continue;
								}							
				    	    	if (i > -1 && i < sharedStrings.size()) {
				    	    		String ss = sharedStrings.get(i).toString();
				    	    		if (isNote == false) {
				    	    			sb.append("<c ");
				    	    			sb.append("r=\""+cid+"\">");
				    	    			sb.append(ss);
				    	    			sb.append("</c>");											
				    	    		} else {
				    	    			note = ss;
				    	    		}
				    	    	}
							} 
						}
	
						// Only a single selected cell is recorded as sourceColumn; it supplies the
						// attributes for a newly created export cell.
						if (icol.length() > 0 && !isNote) {
							sourceColumn = elem;
						}
					} 
				}
			}
			
			// The target reference is kept only when ecol differs from icol; e.g. ecol "C" in row
			// 7 gives "C7".
			if (ecol.length() > 0 && !ecol.equals(icol) ){
				ecol = ecol+rid;
				targetColumnID = ecol;
			}			
		return sb.toString();
	}
	
	
	/**
	 * Builds source, target and note elements for one row from the columns scol, tcol and ncol,
	 * each joined to the row number. Returns an empty string for a hidden row or when no source
	 * text was found. Source and target text go through getBilingualContent, which refills the tag
	 * maps reset here, so setBilinugalTarget must follow this call for the same row.
	 */
	public String getSourceAndTarget( String scol, String tcol, String ncol, String slang, String tlang )  {
		StringBuilder sb = new StringBuilder();
		String rid = getAttribute("r");
		boolean hasSource = false;		
		boolean hasTarget = false;
		if( hidden == false ) {
			
			setTagMaps();
			
			if (scol.length() > 0) {
				scol = scol+rid;
			} if (tcol.length() > 0) {
				tcol = tcol+rid;
			}
			if (ncol.length() > 0) {
				ncol = ncol+rid;
			}
			
			if (columns == null) {
				columns = getChildren();
			}
			
			Iterator it = columns.iterator();
			while( it.hasNext() ) {
				XMLElement elem = (XMLElement)it.next();
				String type = elem.getAttribute("t");
				
				// Cells typed other than "s" are skipped, as are untyped cells holding a value,
				// which are numbers. Empty untyped cells are read without being retyped.
				if (type != null && !type.equals("s")) {
					continue;
				} else if (type == null && !elem.getChildren("v").isEmpty()) {
					continue;
				}
				
				String cid = elem.getAttribute("r");
				if (cid == null) {
					continue;
				}
				
				// The source test comes first, so a column named as both source and target is read
				// only as source.
				if ( scol.length() > 0 &&  scol.equalsIgnoreCase(cid) ) {
					List vals = elem.getChildren("v");
					if (vals.size() == 1) {
					
						XMLElement val = (XMLElement)vals.get(0);							
						String vcont = (String)val.getContent(0);
						if (vcont != null && vcont.length() > 0) {
							int i = 0;
							// A non-numeric index ends the scan of the whole row, and hasSource
							// false makes the method return an empty string.
							try {
								i = Integer.parseInt(vcont);												
							} catch (NumberFormatException ex) {
								hasSource = false;
								break;
							}
							
							String ss;
			    	    	// An index past the end of the list reads as empty text, which still
			    	    	// yields an empty source element.
			    	    	if (i < sharedStrings.size()) {
			    	    		ss = sharedStrings.get(i).toString();
			    	    	} else {
			    	    		ss = "";
			    	    	}
			    	    	if (ss.length() > 0) {
			    	    		ss = getBilingualContent(ss, true);
			    	    	}
			
			    	    	sb.append("<source xml:lang=\""+slang+"\">");
			    	    	sb.append(ss);
			    	    	sb.append("</source>");						    	    		
			    	    	hasSource = true;	
			    	    	sourceColumnID = cid;
						}
					}
					// sourceColumn is recorded even when the cell has no usable value.
					sourceColumn = elem;
				} else if ( tcol.length() > 0 &&  tcol.equalsIgnoreCase(cid) ) {
					List vals = elem.getChildren("v");
					if (vals.size() == 1) {
					
						XMLElement val = (XMLElement)vals.get(0);							
						String vcont = (String)val.getContent(0);
						if (vcont != null && vcont.length() > 0) {
							int i = 0;
							try {
								// As for the source, a bad index ends the scan; a source already
								// read then still gets the empty target added below.
								i = Integer.parseInt(vcont);												
							} catch (NumberFormatException ex) {
								hasTarget = false;
								break;
							}
							
							String ss;
			    	    	if (i < sharedStrings.size()) {
			    	    		ss = sharedStrings.get(i).toString();
			    	    	} else {
			    	    		ss = "";
			    	    	}
			    	    	if (ss.length() > 0) {
			    	    		ss = getBilingualContent(ss, false);
			    	    	}
			
			    	    	sb.append("<target xml:lang=\""+tlang+"\">");
			    	    	sb.append(ss);
			    	    	sb.append("</target>");						    	    		
			    	    	hasTarget = true;	
			    	    	targetColumnID = cid;
						}
			    	} 
					// targetColumn is set even when the cell is empty, so setBilinugalTarget can
					// fill an existing empty target cell.
					targetColumn = elem;
				} else if ( ncol.length() > 0 &&  ncol.equalsIgnoreCase(cid) ) {
					List vals = elem.getChildren("v");
					if (vals.size() == 1) {
					
						XMLElement val = (XMLElement)vals.get(0);							
						String vcont = (String)val.getContent(0);
						if (vcont != null && vcont.length() > 0) {
							int i = 0;
							try {
								i = Integer.parseInt(vcont);												
							} catch (NumberFormatException ex) {
								continue;
							}
							
							String ss;
			    	    	if (i < sharedStrings.size()) {
			    	    		ss = sharedStrings.get(i).toString();
			    	    	} else {
			    	    		ss = "";
			    	    	}
			    	    	if (ss.length() > 0) {
			    	    		// Note text goes through XMLHelper.parseTagsContent and gets no
			    	    		// placeholders.
			    	    		ss = XMLHelper.parseTagsContent(ss);
			    	    	}
			
			    	    	sb.append("<note>");
			    	    	sb.append(ss);
			    	    	sb.append("</note>");						    	    		
						}
			    	}
				} 
				

			}
			// A row with a source and no target cell still gets an empty target element.
			// targetColumnID then holds the target column's full reference, so setTarget or
			// setBilinugalTarget can create or take the cell later through setExportColumn.
			if (hasSource == true && hasTarget == false) {
				sb.append("<target xml:lang=\""+tlang+"\">");
    	    	sb.append("</target>");
    	    	targetColumnID = tcol;
    	    	
			}
			
		}
		if (hasSource == false) {
			return "";
		} else {
			return sb.toString();
		}
	}	
	
	
	/**
	 * Writes the translation s as a shared string into cell id, or into the export cell when one
	 * is set; a missing target cell is first created from targetColumnID. The cell is matched by
	 * exact reference, and with no match nothing is written. An equal shared string is reused: if
	 * s is already at index 4, the value becomes "4"; otherwise s is appended and the value
	 * becomes the new last index.
	 */
	public void setTarget( String s, String id ) {

		if( targetColumn == null && targetColumnID != null) {
			setExportColumn( targetColumnID );
		}
		
		
		if (columns == null) {
			columns = getChildren();
		}	
		// when an export column is set, the translation is written there instead of the given cell
		if (exportColumnID != null) {
			id = exportColumnID;
		}
		Iterator it = columns.iterator();
		List vals;
		while( it.hasNext() ) {
			XMLElement elem = (XMLElement)it.next();
			String cid = elem.getAttribute("r");
			
			if( id.equals(cid) == false ) {
				continue;
			} 
			 
			
			vals = elem.getChildren("v");
			// A cell with no v child gets one, so the index has a place to go.
			if (vals.isEmpty()) {
				// cells without a type are marked as shared strings
				if (elem.getAttribute("t") == null) {
					elem.setAttribute("t", "s");
				}

				DefaultXMLElement val = new DefaultXMLElement();
				val.setName("v");
				elem.addChild(val);
				vals = elem.getChildren("v");
			}
			
			if (vals.size() == 1) {
			
				XMLElement val = (XMLElement)vals.get(0);

				 int si = sharedStrings.indexOf(s);
				 if (si == -1) {
					 sharedStrings.add(s);
					 int count = sharedStrings.size()-1;
					 val.setContent(0, Integer.toString(count));
				 } else {
					 val.setContent(0, Integer.toString(si));
				 }	
			}
			
			break;
		}


	}
	
	int count = 0;
	
	/**
	 * Writes a translation that contains placeholders into targetColumn, creating the cell from
	 * targetColumnID if needed. Each x placeholder is replaced by the markup stored for its id,
	 * looking in targetTagsMap before sourceTagsMap, and is dropped when neither map holds it; the
	 * maps are those from the last getSourceAndTarget call. The result is appended as a new shared
	 * string without looking for an equal entry. Nothing happens when there is no target cell.
	 */
	public void setBilinugalTarget( String s ) {

		if( targetColumn == null && targetColumnID != null) {
			setExportColumn( targetColumnID );
		}
		
		if ( targetColumn != null ) {
			// replace each placeholder tag with the markup it stands for
			Matcher m = patternOut.matcher(s);
	    	StringBuffer sb = new StringBuffer();
	    	while (m.find()) {
	    	       String xgroup = m.group();	    	
	    	       // The id is the text between the first two double quotes, so <x id="t2"/> gives
	    	       // t2.
	    	       int i = xgroup.indexOf('"') + 1;
	    	       int j = xgroup.indexOf('"', i);
	    	       String tagID = xgroup.substring(i, j);
	    	       
	    	       String replace = (String)targetTagsMap.get(tagID);
	    	       if (replace != null) {
	    	    	   m.appendReplacement(sb, replace);
	    	       } else {
		    	       replace = (String)sourceTagsMap.get(tagID);
		    	       if (replace != null) {
		    	    	   m.appendReplacement(sb, replace);
		    	       } else {
		    	    	   m.appendReplacement(sb, "");
		    	       }
		    	    	   
	    	       }
	    	}
	    	m.appendTail(sb);
			
			List vals = targetColumn.getChildren("v");
			if (vals.isEmpty()) {
				// cells without a type are marked as shared strings
				if (targetColumn.getAttribute("t") == null) {
					targetColumn.setAttribute("t", "s");
				}

				DefaultXMLElement val = new DefaultXMLElement();
				val.setName("v");
				targetColumn.addChild(val);
				vals = targetColumn.getChildren("v");
			} 
			
			if (vals.size() == 1) {
											   	
				XMLElement val = (XMLElement)vals.get(0);		
				
				sharedStrings.add(sb.toString());
				int count = sharedStrings.size()-1;
				val.setContent(0, Integer.toString(count));
			}
			

		} 


	}
	
	/**
	 * Drops targetColumn from the cell list and forgets it, so a later setTarget or
	 * setBilinugalTarget with targetColumnID set creates the cell again.
	 */
	void clearTargetColumn() {
		if (targetColumn != null) {
			columns.remove(targetColumn);
			targetColumn = null;
		}
	}
	
	/**
	 * Converts a shared string's XML into translatable text with placeholders. Tags are found with
	 * patternIn, and the tags between two pieces of text gather in inline. When the next non-blank
	 * text arrives, they are replaced by one <x id="s1"/> style placeholder (t1 style when source
	 * is false), and the original markup is stored in the matching tag map. The ctype attribute
	 * names the run's formatting, e.g. ctype="x-bold;italic". Returns an empty string when no
	 * non-blank text is found.
	 */
	String getBilingualContent( String xml, boolean source ) {
		
		Matcher matcher = patternIn.matcher(xml);
		StringBuilder content = new StringBuilder();
		String group = "";
		String lastGroup = "";
		int from = 0;
		int to = 0;
		String standaloneSpace = null;
		boolean hasContent = false;
		boolean isPage = false;
		boolean isPicture = false;
		StringBuffer inline = new StringBuffer();
		StringBuilder fgr = new StringBuilder();
		StringBuilder coll = new StringBuilder();
		
		// format becomes 0 at tabs, breaks and similar markers and returns to -1 after each
		// placeholder; 0 stops the next text from being merged into the previous piece.
		int format = -1;
		// Formatting sums: bold 2, italic 4 and underline 8 combine by adding, so bold and italic
		// give 6; subscript, superscript, strike, caps and small caps use 16 to 24. textStyle
		// keeps the value in force for the last emitted text.
		int wstyle = 0;
		String wcolor = null;
		int textStyle = 0;
		boolean wrstyle = false, wrProp = false; 
		int wrPropStyle = 0; 
		boolean wpProp = false; 
		int wpPropStyle = 0;
		boolean change = false;
		boolean docSpace = false;
		
		boolean pexternal = false;
		boolean rexternal = false;
		
		
		String colorGroup = null;
		boolean colorChange = false;
		String fontGroup = null;
		boolean fontChange = false;
		String sizeGroup = null;
		boolean sizeChange = false;
		
		// Placeholder numbers restart at 1 on each call.
		int sourceTagIndex = 1;
		int targetTagIndex = 1;
		
        while (matcher.find()) {
       
        	from = matcher.start();
    	
        	
		    group = matcher.group();
		
		    
		    
		    // The end of a paragraph or of a shared string forgets color, font, size and the
		    // paragraph style.
		    if (group.equals("</w:p>") || group.equals("</si>")) {
		    	if ( !isPicture ) {
		    		pexternal = false;
		    		rexternal = false;
		    	}
		    	sizeGroup = null;
		    	colorGroup = null;
		    	fontGroup = null;
		    	wpPropStyle = 0;
		    } 
		    // When text begins, a color, font or size from an earlier run that this run did not
		    // restate is dropped and counts as a change, so the text gets its own placeholder.
		    if (group.startsWith("<t")) {
		    	char ch = group.charAt(2);
		    	if ( ch == '>' || ch == ' ' ) {
		    		if ( colorGroup != null && colorChange == false ) {
		    			colorGroup = null;
		    			change = true;
		    		} if ( fontGroup != null && fontChange == false) {
		    			fontGroup = null;
		    			change = true;
		    		} if ( sizeGroup != null && sizeChange == false ) {
		    			sizeGroup = null;
		    			change = true;
		    		}
		    	}
		    } 
		    
		    if (group.equals("<rPr>") ) {
		    	if ( isPicture == false ) {
		    		rexternal = false;
		    	}
		    	wrProp = true;
		    } else if (group.equals("</rPr>")) {
				wrProp = false;
				wrPropStyle = 0;
			} else if (group.equals("</r>")) {
				if ( isPicture == false ) {
		    		rexternal = false;
		    	}
				// At the end of a run the restated flags reset for the next run.
				colorChange = false;
		    	fontChange = false;
		    	sizeChange = false;
			} else if (group.equals("<w:pPr>")) {
				wpProp = true;
			} else if (group.equals("</w:pPr>")) {
				wpProp = false;
				wstyle = 0;
				wrstyle = false; 
			} else if (group.equals("<t xml:space=\"preserve\">")) {
				docSpace = true;
			} else if (group.indexOf("<w:tab") != -1) {		
				format = 0;
				wstyle = 0;
			} else if (group.equals("</si>")) {
				format = 0;
				wstyle = 0;
			} else if (group.equals("</w:p>")) {
				format = 0;
				wstyle = 0;
			} else if (group.equals("<w:br/>")) {
				format = 0;
				wstyle = 0;
			} else if (group.indexOf("<w:footnoteReference") != -1) {
				format = 0;
				wstyle = 0;
			} else if (group.indexOf("<w:endnoteReference") != -1) {
				format = 0;
				wstyle = 0;
			} else if (group.indexOf("<w:fldChar") != -1) {
				format = 0;
				wstyle = 0;
			} else if (group.indexOf("<w:noBreakHyphen/>") != -1) {
				format = 0;
				wstyle = 0;
			} else if (group.equals("<b/>") ) {
				if ( wrPropStyle > 0 || lastGroup.equals("<i/>") || lastGroup.equals("<u/>") ) {
	    			wstyle += 2;
	    			if ( wstyle != textStyle ) {
	    				change = true;
	    			} else {
	    				change = false;
	    			}	    			
	    		} else if ( wstyle == 2 || wstyle == 6 || wstyle == 10 || wstyle == 14 ) {
	    			wstyle = 2;
	    		} else {
	    			change = true;
	    			wstyle = 2;
	    		}
		    	if ( wrProp ) {
		    		wrPropStyle = 2;
		    	} if ( wpProp ) {
		    		wpPropStyle += 2;
		    	}
			} else if (group.equals("<i/>")) {
					if ( wrPropStyle > 0 || lastGroup.equals("<b/>") || lastGroup.equals("<u/>") ) {
		    			wstyle += 4;
		    			if ( wstyle != textStyle ) {
		    				change = true;
		    			} else {
		    				change = false;
		    			}	    			
		    		} else if ( wstyle == 4 || wstyle == 6 || wstyle == 12 || wstyle == 14) {
		    			wstyle = 4;
		    		} else {
		    			change = true;
		    			wstyle = 4;
		    		}
			    	if ( wrProp ) {
			    		wrPropStyle = 4;
			    	} if ( wpProp ) {
			    		wpPropStyle += 4;
			    	}				
			} else if (group.equals("<u/>") || group.startsWith("<w:rStyle w:val=\"Hyperlink\"") || group.startsWith("<w:hlink ")) {
				if ( wrPropStyle > 0 || lastGroup.equals("<b/>") || lastGroup.equals("<i/>") ) {
	    			wstyle += 8;
	    			if ( wstyle != textStyle ) {
	    				change = true;
	    			} else {
	    				change = false;
	    			}	    			
	    		} else if ( wstyle == 8 || wstyle == 10 || wstyle == 12 || wstyle == 14 ) {
	    			wstyle = 8;
	    		} else {
	    			change = true;
	    			wstyle = 8;
	    		}
		    	if ( wrProp ) {
		    		wrPropStyle = 8;
		    	} if ( wpProp ) {
		    		wpPropStyle += 8;
		    	}					
			} else if (group.startsWith("<w:vertAlign w:val=\"subscript\"")) {		
				wstyle = 16;
				format = 0;
			} else if (group.startsWith("<w:vertAlign w:val=\"superscript\"")) {	
				wstyle = 18;
				format = 0;
			} else if (group.equals("<w:strike/>")) {
				wstyle = 20;
				format = 0;
			} else if (group.equals("<w:caps/>")) {
				wstyle = 22;
				format = 0;
			} else if (group.equals("<w:smallCaps/>")) {
				wstyle = 24;
				format = 0;
			} else if (group.startsWith("<color") || group.startsWith("<w:highlight") || group.startsWith("<w:shd") ){	
				// The rgb value lies between its quotes; a value longer than seven characters
				// loses its first two, so FF123456 becomes 123456.
				int i = group.indexOf("rgb=\"");
				if (i != -1) {
					int j = group.indexOf('"', i+5);
					if (j != -1) {
						String c = group.substring(i+5, j);
						if (c.length() > 7) {
							c = c.substring(2);
						}
						wcolor = c;
					}
				}
				
				if ( colorGroup == null || !group.equals(colorGroup) ) {
					change = true;
				}
				colorGroup = group;
				colorChange = true;
				
			} else if ( group.startsWith("<rFont") ){
				if ( fontGroup == null || !group.equals(fontGroup) ) {
					change = true;
				}
				fontGroup = group;
				fontChange = true;
			} else if ( group.startsWith("<szCs ") ){
				// Size is compared by its attribute text only, so sz and szCs with the same
				// attributes count as the same size.
				String val = group.substring(group.indexOf(' ')+1);
				if ( sizeGroup == null || !val.equals(sizeGroup) ) {
					change = true;
				}
				sizeGroup = val;
				sizeChange = true;
			} else if ( group.startsWith("<sz ") ){
				String val = group.substring(group.indexOf(' ')+1);
				if ( sizeGroup == null || !val.equals(sizeGroup) ) {
					change = true;
				}
				sizeGroup = val;
				sizeChange = true;
			} else if ( group.startsWith("<w:txbxContent>") || group.startsWith("<w:sym ") ){
				change = true;				
			} else if ( group.equals("<w:drawing>") || group.equals("<w:pict>") ) {
				isPicture = true;
			} else if ( group.equals("</w:drawing>") || group.equals("</w:pict>") ) {
				// Closing a drawing or picture forces a new placeholder.
				isPicture = false;
				change = true;
			}
				
			// Two tags with nothing between them: the tag just joins the pending markup.
			if (to == from) {
				inline.append(group);
				fgr.append(group);
				to = matcher.end();  
			} else {

		    
		    	
		    	// Text between the previous tag and this one.
		    	String match = xml.substring(to, from);

		    	if (pexternal == true || rexternal == true) {
		    		inline.append(match);
		    	    inline.append(group);				
		    	    fgr.append(match);
		    	    fgr.append(group);
		    		to = matcher.end();
		    		continue;
		    	}

		    	String aftbreak = fgr.toString();
		    	
				// Formatting is kept only while the markup since the last text still names a style
				// tag; otherwise wstyle goes back to 0 and counts as a change.
				if ( wstyle > 0 && fgr.indexOf("<b/>") == -1 && fgr.indexOf("<i/>") == -1 && fgr.indexOf("<u/>") == -1 && fgr.indexOf("<w:hlink ") == -1 && fgr.indexOf("<w:rStyle w:val=\"Hyperlink\"") == -1 && fgr.indexOf("<w:vertAlign") == -1 && fgr.indexOf("<w:strike/>") == -1 && fgr.indexOf("<w:caps/>") == -1 && fgr.indexOf("<w:smallCaps/>") == -1) {
					wstyle = 0;	
					change = true;		
				}			
				
				// Merge case: the markup closes one run and opens the next with no change of
				// style, so the text goes to coll instead of getting a placeholder, and the run
				// markup stays pending. coll is written before the next placeholder, so runs of
				// equal formatting read as one text.
				if ( wrstyle == false && change == false && format == -1 && match.length() > 0 && ( aftbreak.startsWith("</t></r><r") || aftbreak.startsWith("</t></r><w:proofErr") ) ) {
					coll.append(match);
					fgr.setLength(0);
					inline.append(group);				
	        	    fgr.append(group);
					to = matcher.end();
					change = false;
					lastGroup = group;
					continue;
				}
				
				// An rStyle or vertAlign still open in the pending markup sets wrstyle, which
				// blocks merging; once its run has closed, the style is cleared.
				int i = aftbreak.indexOf("<w:rStyle ");					
				if (i == -1) {						
					i = aftbreak.indexOf("<w:vertAlign");					
				}

				if ( i != -1 ) {
					if ( aftbreak.indexOf("</r>", i) == -1 ) {							
						wrstyle = true;						
					} else {
						wrstyle = false;						
						wstyle = 0;
					}				
				} else {
					wrstyle = false;		
				}
				
				// Only text with non-blank characters gets a placeholder. Blank text is kept as
				// standaloneSpace when text came before it or xml:space="preserve" was seen, and
				// is written after the next placeholder.
				if (match.trim().length() > 0) {			
					
					if (hasContent == false) {
						hasContent = true;
					}
					
					StringBuilder typebuilder = new StringBuilder();
			    	String equivtext = null;
			    	if (isPage) {
			    		typebuilder.append("page");
			    		isPage = false;
			    	} else if(AppPreferences.segmentTags) {						    		
			    		typebuilder.append("break");
			    		equivtext = " ";
			    	}
	
			    	
			    	
			    	int style;
			    	// A paragraph-level style from pPr wins over the run style.
			    	if ( wpPropStyle > 0 ) {			    		
			    		style = wpPropStyle;			    	
			    	} else {
			    		style = wstyle;			    		
			    	}
			    		
			    	if (style > 0) {							
						String s = createStyleAttribute(style);
						if (s != null) {
							if (typebuilder.length() > 0) {
								typebuilder.append(';');
							}
							
							
							typebuilder.append(s);
						} 
					}		
			    	if (wcolor != null) {
						if (typebuilder.length() > 0) {
							typebuilder.append(';');
						}
						typebuilder.append("fcolor:"+wcolor);
						wcolor = null;
					}
			    	
			    	StringBuilder tagbuilder = new StringBuilder("<x id=\"");
			    	String tagID;
			    	if( source ) {
			    		tagID = "s"+Integer.toString(sourceTagIndex);
			    		tagbuilder.append(tagID);
			    		sourceTagIndex++;
			    	} else {
			    		tagID = "t"+Integer.toString(targetTagIndex);
			    		tagbuilder.append(tagID);		    		
			    		targetTagIndex++;	
			    	}	
			    	tagbuilder.append( "\"" );			
			    	if ( typebuilder.length() > 0 ) {
			    		tagbuilder.append(" ctype=\"x-");
			    		tagbuilder.append(typebuilder);
			    		tagbuilder.append("\"");
			    	}
			   		if ( equivtext != null ){
			    		tagbuilder.append(" equiv-text=\"");
			    		tagbuilder.append(equivtext);
			    		tagbuilder.append("\"");
			    	}
			   		tagbuilder.append("/>");
			    	String tags = tagbuilder.toString();
			    	// The markup is stored under the placeholder id, and the tag that ended the
			    	// text starts the next pending markup.
			    	if(source ) {
			    		sourceTagsMap.put(tagID, inline.toString());
			    	} else {
			    		targetTagsMap.put(tagID, inline.toString());
			    	}
			    	textStyle = wstyle;
		    	    inline.setLength(0);
		    	    fgr.setLength(0);
		    	    if (coll.length() > 0) {
		    	    	content.append(coll.toString());
		    	    	coll.setLength(0);							    	    	
		    	    }
		    	    content.append(tags);
		    	    if ( standaloneSpace != null ) {
			    	    content.append(standaloneSpace);
		    	    }
		    	    content.append(match);
		    	    inline.append(group);
		    	    fgr.append(group);
		    	    change = false;
		    	    format = -1;
		    	    docSpace = false;
		    	    standaloneSpace = null;		    	    
				} else {
					if ( match.length() > 0 && ( content.length() > 0 || docSpace ) ) {
						standaloneSpace = match;
					}
					inline.append(group);				
        	    	fgr.append(group);					
				}
				to = matcher.end();  
			}
			
			
			lastGroup = group;	
        }
		// With no non-blank text, no placeholders were stored and nothing is returned.
		if (hasContent == false) {
			return "";
		}
		if (coll.length() > 0) {
			
	    	content.append(coll.toString());
	    	coll.setLength(0);							    	    	
	    }

		// Markup after the last text gets a final placeholder without ctype, so the closing tags
		// are restored too.
		if(inline.length()>0){	
			if( source ) {
	    		String tagID = "s"+Integer.toString(sourceTagIndex);
	    		sourceTagIndex++;
	    		String tags = "<x id=\"" +tagID+ "\"/>";
		    	sourceTagsMap.put(tagID, inline.toString());
		    	content.append(tags);
			} else {
				String tagID = "t"+Integer.toString(targetTagIndex);
	    		targetTagIndex++;
				String tags = "<x id=\"" +tagID+ "\"/>";
		    	targetTagsMap.put(tagID, inline.toString());
		    	content.append(tags);
			}
    	}
		return content.toString();
	}
	
	/**
	 * True when the buffer contains a tab, paragraph end, line break, Data end, shared string end
	 * or text box start.
	 */
	boolean isBreak ( StringBuffer group ) {
		boolean br = false;
		if (group.indexOf("<w:tab") != -1) {
			br = true;
		} else if (group.indexOf("</w:p>") != -1) {
			br = true;
		} else if (group.indexOf("<w:br/>") != -1) {
			br = true;
		} else if (group.indexOf("</Data>") != -1) {
			br = true;
		} else if (group.indexOf("</si>") != -1) {
			br = true;
		} else if (group.indexOf("<w:txbxContent>") != -1) {
			br = true;
		} 
		return br;
	}

	/**
	 * Maps a formatting sum from getBilingualContent to ctype words, e.g. 10 to bold;underline;
	 * any other value gives null, and the caller then adds no style.
	 */
	protected String createStyleAttribute(int tstyle){
		String attr;
        if(tstyle == 2){
            attr = "bold";
        } else if(tstyle == 4){
            attr = "italic";
        } else if(tstyle == 8){
            attr = "underline";
        } else if(tstyle == 6) {
            attr = "bold;italic";
        } else if(tstyle == 10) {
        	attr = "bold;underline";
        } else if(tstyle == 12) {
        	attr = "italic;underline";
        } else if(tstyle == 14) {
        	attr = "bold;italic;underline";
        } else if(tstyle == 16) {
        	attr = "subscript";
        } else if(tstyle == 18) {
        	attr = "superscript";	
        } else if(tstyle == 20) {
        	attr = "strikethrough";	
        } else if(tstyle == 22) {
        	attr = "caps";	
        } else if(tstyle == 24) {
        	attr = "smallcaps";	
        } else {
            return null;
        }
        return attr;
	}

}
