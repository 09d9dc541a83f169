/*
 * Loads a Framemaker MIF file as plain text, pulls the translatable String contents out of its
 * markup, and places them in a styled document for editing. When the chosen format supplies a
 * pattern, getContent turns the text into placeholder tags mixed with translatable text. The
 * markup each tag replaces goes into a skeleton map, and the tag's font style goes into the styles
 * map. The skeleton is kept only when it has entries, and keeping it also turns edit off. loadFile
 * and openFile extract the same way. openFile also registers the path with the loader list, opens
 * an editor tab before inserting the text, and moves the caret to the start.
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

import translator.FormatChooser;
import translator.Translatable;
import translator.text.ParagraphStyledDocument;

/**
 * Class used for handling Framemaker MIF formatted documents.
 */
public class FramemakerMIFDocument extends TextDocument implements Translatable  {
	
	
	/**
	 * Method to load a file of the
	 * associated format type.
	 * @param file File
	 * @param format String
	 * @param encoding String
	 */
	public void loadFile(File file, String format, String encoding) {
		
		// An empty pattern skips extraction, so the raw file text becomes the only story and edit
		// stays true.
		String regExp = FormatChooser.getFormatRegEx( format );
		java.util.List stories = new ArrayList(); 
	    edit = true;
		
		String outString = loadTextFile( file,encoding);
		
		LinkedHashMap skeleton = null;
		if(regExp.length()>0){
			skeleton = new LinkedHashMap();
			outString = getContent( outString, skeleton, regExp);
		}
		stories.add(outString);
		
		if( skeleton!=null && skeleton.size()>0){
			skeletons.add(skeleton);
			edit=false;
		}
		// The gap buffer starts with room for the extracted text.
		GapContent gap = new GapContent( outString.length());
		StyleContext sc = new StyleContext();
		doc  = new ParagraphStyledDocument( gap, sc);
	
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);
		
		java.util.Iterator it = stories.iterator();
		while( it.hasNext()){
			String story = (String)it.next();
			insertStringTags(doc, story);
		}
		doc.setContents();
		this.setDocumentProperties(doc);
	}
	
	/**
	 * Method to open a file of the
	 * associated format type.
	 * @param file File
	 * @param format String
	 * @param encoding String
	 */
	public void openFile(final File file, String format,String encoding) {
			
			String regExp = FormatChooser.getFormatRegEx( format );
			java.util.List stories = new ArrayList(); 
		    edit = true;
			
			String outString = loadTextFile( file,encoding);
			
			LinkedHashMap skeleton = null;
			if(regExp.length()>0){
				skeleton = new LinkedHashMap();
				outString = getContent( outString, skeleton, regExp);
			}
			stories.add(outString);
			
			if( skeleton!=null && skeleton.size()>0){
				skeletons.add(skeleton);
				edit=false;
			}
			GapContent gap = new GapContent( outString.length());
			StyleContext sc =  new StyleContext();
			doc  = new ParagraphStyledDocument( gap, sc);
			
			String path = file.getPath();
			String name = file.getName();
			doc.putProperty("file", file);
			doc.putProperty("path", path);
			doc.putProperty("name", name);
			
			java.util.List docs = topui.getResourceLoader().getDocumentLoaderList();
			
			// The path is added only once, even when the same file is opened again.
			if(!docs.contains(path)){
				docs.add(path);
			}
			openEditorTab(doc);
			
			java.util.Iterator it = stories.iterator();
			while( it.hasNext()){
				String story = (String)it.next();
				insertStringTags(doc, story);
			}
			doc.setContents();
			this.setDocumentProperties(doc);
			
			JTextPane pane = this.getTextPane();
			if(pane != null){
				pane.setCaretPosition(0);
			}
	}
	
	
	/**
	 * Each match of the format pattern is a block. Text between blocks and markup that is not
	 * translated pile up in inline until a translatable String is met. At that point inline
	 * becomes the skeleton value of a new tag, and the String's text follows that tag in the
	 * returned content. Tag ids start at 1 and rise by one for each non-blank String.
	 */
	String getContent(String xhtml, LinkedHashMap skeleton, String format){
	    
		StringBuffer content, inline;
		String regExp;
		int from, to, index;
		Pattern p;
		Matcher matcher;
		String contt, group;
		
		isMIF = true;
		xhtml = this.removeSoftHyphnes(xhtml);
		
		// Matches one MIF String statement reluctantly, so each find stops at the first closing
		// quote and angle bracket.
		String aaformat =  "<String `.+?'>";
		
		p = Pattern.compile(format, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Pattern gp = Pattern.compile( aaformat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		matcher =   p.matcher( xhtml);
		content = new StringBuffer();
		
		group = "";
		from=0;
		to=0;
		index=1;
		inline = new StringBuffer();
		while( matcher.find()){
		   from = matcher.start();
		   inline.append( xhtml.substring( to, from));
		   
		   group = matcher.group();
		   
		   // Tables and text flows with these tags are copied whole into inline, so none of their
		   // strings become translatable.
		   int tag = group.indexOf( "<TblTag ");
		   if(tag !=-1 && (group.indexOf("<TblTag `Mapping Table'>",tag) != -1
				   			|| group.indexOf("<TblTag `UnstructMasterPageMaps'>",tag) !=-1
				   			|| group.indexOf("<TblTag `StructMasterPageMaps'>",tag) !=-1)){
			   //non-translatable
			   inline.append( group);
			   to =  matcher.end();
			   continue;
		   }
		   
		   tag = group.indexOf( "<TFTag ");
		   if(tag !=-1 && (group.indexOf("<TFTag `TOC'>",tag) != -1
				   			|| group.indexOf("<TFTag `IX'>",tag) !=-1
				   			|| group.indexOf("<TFTag `LOT'>",tag) !=-1
				   			|| group.indexOf("<TFTag `LOF'>",tag) !=-1
				   			|| group.indexOf("<TFTag `AIX'>",tag) !=-1
				   			|| group.indexOf("<TFTag `AML'>",tag) !=-1
				   			|| group.indexOf("<TFTag `LOP'>",tag) !=-1
				   			|| group.indexOf("<TFTag `SIX'>",tag) !=-1
				   			|| group.indexOf("<TFTag `MasterPageMaps'>",tag) !=-1)){
			   //non-translatable
			   inline.append( group);
			   to =  matcher.end();
			   continue;
		   }
		   
		   Matcher gmatcher = gp.matcher(group);
		   int from2 = 0, to2=0;
		   // The first String of each block is treated as a break even without a Para or
		   // HardReturn before it.
		   boolean isBreak=true;
		   boolean xref=false;
		   while( gmatcher.find()){
			   boolean isSpace = false;
			   String cont = gmatcher.group();
			   from2 =  gmatcher.start();
			   String inl=group.substring( to2, from2);
			   
			   // Once an XRef opens, Strings pass through untranslated until a gap that contains
			   // XRefEnd. A gap that holds both an XRef and its end stops the suppression at once.
			   int xr = inl.indexOf("<XRef ");
			   if(xr != -1){
				   xref=true;
			   }else{
				   xr=0;
			   }
			   if(xref){
				   int xre = inl.indexOf("<XRefEnd ",xr);
				   if(xre != -1){
					   xref=false;
				   }
			   }
			   if(xref){
				   to2 =  gmatcher.end();
				   inline.append(  inl);
				   inline.append( cont);
				   continue;
			   }
				 
			   int style = 0;
			   // Style bits come from the last Font statement before this String: bold 2, italic 4
			   // and any underline 8, so bold italic underlined gives 14. Subscript, superscript
			   // and strike then set 16, 18 and 20 outright, and strike wins when it is present.
			   if(inl.trim().endsWith("# end of Font")){
					 //get the previous Font tag
					 int fontstart = inl.lastIndexOf("<Font ");
					 if(fontstart != -1){
						 if(inl.indexOf("<FWeight `Bold'>",fontstart) != -1){
							 style = 2;
						 }
						 if(inl.indexOf("<FAngle `Italic'>",fontstart) != -1){
							 style = style + 4;
						 }
						 int ul = inl.indexOf("<FUnderlining ",fontstart);
						 if(ul != -1){
							 if(inl.indexOf("<FUnderlining FSingle>",ul) != -1){
								 style = style + 8;
							 }else if(inl.indexOf("<FUnderlining FDouble>",ul) != -1){
								 style = style + 8;
							 }else if(inl.indexOf("<FUnderlining FNumeric>",ul) != -1){
								 style = style + 8;
							 }
						 }
						 if(inl.indexOf("<FPosition FSubscript>",fontstart) != -1){
							 style = 16;
						 }else if(inl.indexOf("<FPosition FSuperscript>",fontstart) != -1){
							 style = 16 + 2;
						 }
						 if(inl.indexOf("<FStrike Yes>",fontstart) != -1){
							 style = 16 + 4;
						 }
					 }
				 }
				 //string might contain a <Para> which has carriage returns in it
				 //so the <para> is in the check for the breaks. 
				 if((inl.indexOf("<Para ") != -1) || (inl.indexOf("<Char HardReturn>")!=-1)){
					 isBreak=true;
				 }else if((inl.indexOf("<Char Tab>")!=-1) || (inl.indexOf("<Char HardSpace>")!=-1)){
					 isSpace=true;
				 }
				 
				 inline.append( inl);
				 inline.append( "<String `");
				 //get the content
				 contt = cont.substring( 9, cont.length()-2);
				 
				 // The 9-character "<String `" prefix and the "'>" suffix have been cut off, so
				 // "<String `Hi'>" gave "Hi". MIF escapes are resolved next.
				 contt = this.resolveEntitiesMIF(contt);
				 
				 // Blank text makes no tag. It stays in inline as markup and joins the next tag's
				 // skeleton value.
				 if( contt.trim().length()>0){
					 StringBuilder typebuilder = new StringBuilder();
					 String equivtext = null;
					 if( isBreak){
						 typebuilder.append("break");
						 equivtext = " ";
					 }else if(isSpace){
						 equivtext = " ";
					 }
					 
					 if( style>0){
						 String s = this.createStyleAttribute(style);
						 if( s!=null){
							 if( typebuilder.length()>0){ typebuilder.append(';');}
							 typebuilder.append(s);
						 }
					 }
					 // For index 3 with a break and no style, this builds <x id="3"
					 // ctype="x-break" equiv-text=" "/>.
					 StringBuilder tagbuilder = new StringBuilder("<x id=\"");
	        			tagbuilder.append(index);
	        			tagbuilder.append("\"");
		        		if( typebuilder.length()>0){
		        			tagbuilder.append(" ctype=\"x-");
		        			tagbuilder.append(typebuilder);
		        			tagbuilder.append("\"");
		        		}
		        		if( equivtext!=null){
		        			tagbuilder.append(" equiv-text=\"");
		        			tagbuilder.append(equivtext);
		        			tagbuilder.append("\"");
		        		}
		        		tagbuilder.append("/>");
		        		
					 String tags = tagbuilder.toString();
					 index++;
					 // The tag maps to all markup since the previous tag, which ends with the
					 // "<String `" opener. The closing "'>" goes into inline next and starts the
					 // following tag's value.
					 skeleton.put( tags, inline.toString());
					 styles.put(tags,style);
					 content.append(tags);
					 content.append( contt);
					 inline.setLength(0);
				 }else{
					 inline.append(contt);
				 }
				 inline.append(cont.substring( cont.length()-2));
				 to2=gmatcher.end();
				 // Only the first String after a paragraph start or hard return is marked as a
				 // break.
				 isBreak=false;
			   }
			   if( to2<group.length()){
				   inline.append( group.substring( to2));
			   }
				
			 to =  matcher.end();
		   }
		   // Any text after the last block is kept under a final break tag that uses the current
		   // index.
		   if( to<xhtml.length()){
			   inline.append( xhtml.substring( to));
			   String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
			   skeleton.put( tags, inline.toString());
			   inline.setLength(0);
			   content.append( tags);
		   }
		
		 return content.toString();
	}

    /**
     * Resolves the MIF character escapes (tab, greater-than, straight and
     * back quotes, backslash and hexadecimal codes) in the given string.
     */
    private String resolveEntitiesMIF( String e){
    		StringBuffer sb = new StringBuffer();
    		
    		int ind=0, i=-1;
    		String tail=null;
    		String head=null;
    		String code=null;
    		// Each backslash is handled in turn, and ind moves past the whole escape so its second
    		// character is never scanned again. This way \\q gives a backslash followed by q
    		// rather than a quote.
    		while( (i = e.indexOf("\\",ind)) !=-1){
    			tail = e.substring(ind, i);
    			head = e.substring(i);
    			ind = i+1;
    			
    			if( head.startsWith("\\t")){
    				int k = 1;
    				sb.append(tail);
    				sb.append("\t");
    				ind += k;
    			}else if( head.startsWith("\\>")){
    				int k = 1;
    				sb.append(tail);
    				sb.append(">");
    				ind += k;
    			}else if( head.startsWith("\\q")){
    				int k = 1;
    				sb.append(tail);
    				sb.append("'");
    				ind += k;
    			}else if( head.startsWith("\\Q")){
    				int k = 1;
    				sb.append(tail);
    				sb.append("`");
    				ind += k;
    			}else if( head.startsWith("\\\\")){
    				int k = 1;
    				sb.append(tail);
    				sb.append("\\");
    				ind += k;
    			}else if( head.startsWith("\\x")){
    				int k;
    				k = head.indexOf(' ');
    				sb.append(tail);
    				code = head.substring(2, k);
    				char c = (char)Integer.parseInt(code,16);
    				sb.append(c);
    				ind += k;
    			}
    	
    		}
    		// When nothing was replaced, the input is returned as it is. Otherwise the text after
    		// the last escape is appended.
    		if( ind!=-1 && sb.length()>0){
    			sb.append( e.substring(ind));
    			return sb.toString();
    		}else{
    			return e;
    		}
    }
    
    /**
     * Removes soft hyphens that split a string across two ParaLine elements,
     * joining the text of both String tags into one.
     */
    private String removeSoftHyphnes(String s){
    	
    	// Take "<String `inter'>" followed by a soft hyphen, the end of a ParaLine, a new ParaLine
    	// and "<String `national'>". Everything from the first closing quote through the second
    	// opening quote is deleted, leaving "<String `international'>".
    	Pattern p = Pattern.compile("'>\\s+<Char SoftHyphen>\\s+> # end of ParaLine\\s+<ParaLine\\s+<String `");
    	Matcher m = p.matcher(s);
    	
    	StringBuffer sb = new StringBuffer();
    	while(m.find()){
    		m.appendReplacement(sb, "");
    	}
    	m.appendTail(sb);
    	
    	return sb.toString();
    }
	
}
