/*
 * Converts a TTX translation unit into plain strings for editing, and writes edited target text
 * back into the unit. processTU flattens the source and target Tuv children into text in which
 * each child element becomes a numbered pair such as <x1>...</x1>, and records in smap and tmap
 * which element each number replaced. When the target is empty, it also peels the leading and
 * trailing placeholder tags off the source, so only the inner text is edited. updateTU puts those
 * peeled tags around the new target and rebuilds the target element from the maps. Both methods
 * share this per-unit state, so processTU must run on a unit before updateTU is called for it.
 */
package translator.ttx;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.XMLElement;
import translator.XMLHelper;

public class ProcessTTXUnit {
	
	private TTX ttx ;
	/**
	 * Maps a placeholder name such as "x1" to the source element it replaced; insertion order
	 * follows the numbering.
	 */
	private LinkedHashMap smap;
	private LinkedHashMap tmap;
	/**
	 * Tags peeled off the front of the source; the target copy is set to the same text, so the
	 * edited target gets identical tags back.
	 */
	private String firstSourceTag;
	private String firstTargetTag;
	/**
	 * Tags peeled off the end of the source, kept in their original left-to-right order.
	 */
	private String lastTargetTag;
	private String lastSourceTag;
	
	private Pattern startTagsPattern;
	private Pattern endTagsPattern;

	/**
	 * Counts of placeholders issued for the current unit's source and target; each count also
	 * gives the number of the next placeholder.
	 */
	private int stags;
	private int ttags;

    private String sourceString ;
    private String targetString ;
    
	
	/**
	 * The patterns are compiled once from AppPreferences, so later changes to those regex strings
	 * don't affect this instance.
	 */
	public ProcessTTXUnit(TTX ttx) {
		this.ttx = ttx;
		startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);
		endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);
		
		smap = new LinkedHashMap() ;
		tmap = new LinkedHashMap() ;
	}
	
	/**
	 * When the unit has no source, nothing is done and nothing is reset, so the fields keep the
	 * previous unit's values.
	 */
	public void processTU(TTXUnit tu) {
		XMLElement sourceTuv= tu.getSource();
		XMLElement targetTuv = tu.getTarget() ;

		
		if (sourceTuv != null) {
		            
		  List slist = sourceTuv.getChildren() ;
		  List tlist = null ;
		  
          if(targetTuv!= null){
            tlist = targetTuv.getChildren() ;
          }
          else{
              // A missing target is created as an empty Tuv carrying the document's target
              // language and attached to the unit, so updateTU finds a target element to fill.
              targetTuv = new DefaultXMLElement() ;
              targetTuv.setName("Tuv") ;
              String lang = ttx.getTargetLang();
              if (lang != null) {
                  targetTuv.setAttribute("Lang", lang) ;
              }
              tu.setTarget(targetTuv);
              tlist = targetTuv.getChildren() ;
          }
          
          // Reset per unit: numbering restarts at x1, and maps from the previous unit must not
          // leak into this one.
          smap.clear();
          stags = 0;
          tmap.clear();
          ttags=0;
          firstSourceTag=null;
          firstTargetTag=null;
          lastTargetTag=null;
          lastSourceTag=null;
          
          String[] sarr = getSourceElements(slist,true);
          String[] tarr = getTargetElements(tlist, true);
          
          String fsource = sarr[0];
          String ftarget = tarr[0];
          
          // strip the leading and trailing tags when there is no target yet
          int startTagEnd;
          int endTagStart;
          // Only an empty target gets its outer tags stripped; otherwise the tag fields stay null
          // and updateTU adds nothing back.
          if (ftarget.length() == 0){
          
              // collect the matching tags from the start
              while ((fsource.startsWith("<x") || fsource.startsWith("</x"))) {
                 // Gives the end of the first start-tag match. If that match covers "<x1>" in
                 // "<x1>Hi</x1>", firstSourceTag becomes "<x1>" and fsource becomes "Hi</x1>". A
                 // result of -1 ends the loop, so text with no match is left alone.
                 startTagEnd = firstTagsIndex(fsource);
                 if (startTagEnd == -1) break ;
                 if(firstSourceTag == null && firstTargetTag == null){
                     firstSourceTag = fsource.substring(0, startTagEnd);
                     firstTargetTag = firstSourceTag ;
                 }
                 else{
                     firstSourceTag = firstSourceTag + fsource.substring(0, startTagEnd);
                     firstTargetTag = firstSourceTag ;
                 }
                 fsource = fsource.substring(startTagEnd);
              }
              // collect the matching tags from the end
              while (fsource.endsWith(">")) {
                  endTagStart = lastTagsIndex(fsource);
                  if (endTagStart == -1) break ;
                  if(lastSourceTag == null && lastTargetTag == null){
                      lastSourceTag = fsource.substring(endTagStart);
                      lastTargetTag = lastSourceTag ;
                  }
                  else{
                      // Tags taken off later sit further left, so they are prepended to keep the
                      // source order.
                      lastSourceTag = fsource.substring(endTagStart) + lastSourceTag;
                      lastTargetTag = lastSourceTag ;
                  }
                  fsource = fsource.substring(0, endTagStart);
              }
          }

          // sourceString holds the stripped source text the editor works on; targetString holds
          // the flattened target.
          sourceString = fsource ;
          targetString = ftarget ;
		}
		
	}

	public String getSourceString() {
		return sourceString;
	}

	/**
	 * Flattens the source elements into text with numbered placeholder tags.
	 * @return the full text and the editable text
	 */
	private String[] getSourceElements( List list, boolean edit ) {
		String fs = "" ;
		String es = "" ;
			
        
		// Children are walked in order and numbered depth first. For children "Hello ",
		// b("world"), "!", the full text is "Hello <x1>world</x1>!" and the editable text is
		// "Hello world!", with x1 mapped to b.
		for(Iterator it = list.listIterator();it.hasNext();) {
			Object object = it.next();
			if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement) object ;
				String name = xml.getName();
                List childList = xml.getChildren() ;
                boolean childEdit = true ;
                boolean emptyTag = false ;
				
			        // Text inside a "ut" element is left out of both strings, so its placeholder
			        // pair stays empty, as in "<x2></x2>"; the element itself is still stored in
			        // smap.
			        if(name.equals("ut"))
				    		childEdit = false ;
                        

					stags ++;
					
				    int tagNo = stags ;
					String tname = "x" + tagNo ;
				    String stag = null ;
					String etag = null ;
				    // emptyTag is never set to true here, so every element gets both a start tag
				    // and an end tag.
				    if (!emptyTag){
					          stag = "<" + tname + ">";
					          etag = "</" + tname +">" ;
				    }
				    else{
					          stag = "<" + tname + "/>";
				    }
                       
                    // it is tag
                    smap.put( tname,object );
                    fs = fs + stag ;
                    //get all elements within the tag
                    String[] arr = getSourceElements(childList, childEdit );
                    if( arr != null ) {
                        fs += arr[0] ;
                       	es += arr[1] ;
                    }
                    //add an end-tag 
                    if (etag!= null)
                    	fs = fs + etag ;
			}
			else{
                    //add text content only when it is editable
                    if(edit) {
                         es = es + object.toString() ;
                         fs = fs + object.toString();
                         }
			}
		}
			
		String[] sarr = new String[2] ;
		
			sarr[0] = fs ;
			sarr[1] = es ;

		return sarr;
	}
	
	/**
	 * Same flattening as getSourceElements, but counting with ttags and filling tmap, so target
	 * numbers are independent of source numbers.
	 */
	private String[] getTargetElements( List list, boolean edit ) {
		String fs = "" ;
		String es = "" ;
			
        
		for(Iterator it = list.listIterator();it.hasNext();) {
			Object object = it.next();
			if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement) object ;
				String name = xml.getName();
                List childList = xml.getChildren() ;
                boolean childEdit = true ;
                boolean emptyTag = false ;
				
			        if(name.equals("ut"))
				    		childEdit = false ;
                        

					ttags ++;
					
				    int tagNo = ttags ;
					String tname = "x" + tagNo ;
				    String stag = null ;
					String etag = null ;
				    if (!emptyTag){
					          stag = "<" + tname + ">";
					          etag = "</" + tname +">" ;
				    }
				    else{
					          stag = "<" + tname + "/>";
				    }
                       
                    // it is tag
                    tmap.put( tname,object );
                    fs = fs + stag ;
                    //get all elements within the tag
                    String[] arr = getTargetElements(childList, childEdit );
                    if( arr != null ) {
                        fs += arr[0] ;
                       	es += arr[1] ;
                    }
                    //add an end-tag 
                    if (etag!= null)
                    	fs = fs + etag ;
			}
			else{
                    //add text content only when it is editable
                    if(edit) {
                         es = es + object.toString() ;
                         fs = fs + object.toString();
                         }
			}
		}
			
		String[] sarr = new String[2] ;
		
			sarr[0] = fs ;
			sarr[1] = es ;

		return sarr;
	}

	
	/**
	 * regexPattern to search for start tags in segment
	 * @return int, end index of the start tags match, or -1
	 */
	private int firstTagsIndex(String s)	{
		// Uses find, so the match may begin anywhere in s; the result is the offset just past the
		// matched text.
		int i = -1;
		Matcher m = startTagsPattern.matcher(s);
		boolean b = m.find();
		if (b){
			i = m.end();
		}
		return i;
	}

	/**
	 * Regex Pattern to check for end tags in segment
	 * @return int, start index of the end tags match, or -1
	 */
	private int lastTagsIndex(String s)	{
		int i = -1;
		// Returns the start offset of the first end-tag match found; processTU treats everything
		// from that offset onward as trailing tags.
		Matcher m = endTagsPattern.matcher(s);
		boolean b = m.find();
		if (b){
			i = m.start();
		}
		return i;
	}	
	
	
	/**
	 * Writes the target text back into the unit, restoring the stripped tags.
	 * @param tu ,source ,target
	 * @return false if the target segment could not be parsed
	 */
	public boolean updateTU(TTXUnit tu , String source,String target) {

        // A null unit is reported as success.
        if (tu == null ){
            return true ;
        }
        boolean emptyTarget = false ;
        if (target.length() == 0){
            emptyTarget = true ;
        }
        

        
        // set the leading tags
        if(firstSourceTag != null){
            source = firstSourceTag + source ;
        }
        if(target.length() > 0 ){
            if (firstTargetTag != null){
            target = firstTargetTag + target ;
            }
        }
        
        // set last tags
        if(lastSourceTag != null){
            source = source + lastSourceTag ;
        }

        if(target.length() > 0 ){
            if(lastTargetTag != null){
                target = target + lastTargetTag ;
            }
        }
        

        XMLElement tarXML = tu.getTarget();

        // If the unit had any placeholders, XMLHelper.parseSegment rebuilds the target element
        // from the tagged text using both maps, and a false result is passed back to the caller.
        // Without placeholders, the target's children are replaced by the plain text.
        if (stags > 0 || ttags > 0) {
        	boolean correct = XMLHelper.parseSegment(tarXML, smap, tmap, target,true);
        	if (!correct){
        		return false;
        	}
        }
        else {
            List tlist = tarXML.getChildren();
            tlist.clear() ;
            tarXML.setContent(0,target) ;
        }

		return true;
	}
	
	
}
