package translator.xliff;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.WorkflowManager;
import translator.XMLElement;
import translator.XMLHelper;

/** Process each trans-unit source and target string.
    Strip the leading and trailing border tags shared by source and target
    and keep them separately from the content of the source/target string.
    Handle xlocks (for ExternalToolXLIFF) separately.
 */
public class ProcessXLIFFUnit 
{
	private XLIFF xliff;
	private int xliffVersion;
	private LinkedHashMap smap;
	private LinkedHashMap tmap;
	private String firstSourceTag;
	private String firstTargetTag;
	private String lastTargetTag;
	private String lastSourceTag;
	private int stags;
	private int ttags;
    private Pattern startTagsPattern;
    private Pattern endTagsPattern;
    private String sourceString;
    private LinkedHashMap xlocksSource;
	private LinkedHashMap xlocksTarget;

	public ProcessXLIFFUnit(XLIFF xliff)
	{
		this.xliff = xliff;
	    xliffVersion = xliff.getVersion();	    
        // Both patterns come from preferences; firstTagsIndex and lastTagsIndex rely on them
        // matching a run of leading or trailing tags.
        startTagsPattern = Pattern.compile(AppPreferences.startTagRegEx);			
        endTagsPattern = Pattern.compile(AppPreferences.endTagRegEx);			
	     	    
        smap = new LinkedHashMap();
    	tmap = new LinkedHashMap();
    	// The lock maps exist only for ExternalToolXLIFF, so every later use of xlocksSource or
    	// xlocksTarget must stay behind the same flag.
    	if (xliff.isExternalToolXLIFF)
    	{
    	   xlocksSource = new LinkedHashMap(1);
    	   xlocksTarget = new LinkedHashMap(1);
    	}    	
 	}
	
	/**
	 * Flattens source and target into numbered tag strings and strips border tags; updateTU later
	 * adds them back, so it must run on the same unit first.
	 */
	public void processTU(XLIFFUnit tu)
	{
        XMLElement stuv = tu.getSource();
        XMLElement ttuv = tu.getTarget();
        if (stuv != null)
        {                                      
           List slist = stuv.getChildren();
           List tlist = null;
           if (ttuv != null)
         	  tlist = ttuv.getChildren();
           else
           {
         	  // A missing target is created and attached to the unit, so updateTU always finds a
         	  // target element afterwards.
         	  ttuv = new DefaultXMLElement();
         	  ttuv.setName("target");
         	  if (!xliff.isExternalToolXLIFF)
         	  {
       	         ttuv.setAttribute("state", "new");
    	         ttuv.setAttribute("xml:lang", xliff.getCurrentFile().getAttribute("target-language"));
         	  }
    	      tu.setTarget(ttuv);
         	  tlist = ttuv.getChildren();
           }
           // The maps, counters and border tags are per unit; without this reset, tag numbers and
           // borders from the previous unit would leak into this one.
           smap.clear();
           stags = -1;
           tmap.clear();
           ttags = -1;
           firstSourceTag = null;
           firstTargetTag = null;
           lastTargetTag = null;
           lastSourceTag = null;
           sourceString = null;
           String[] sarr = getSourceElements(slist, true);
           String[] tarr = getTargetElements(tlist, true);
           String fsource = sarr[0];
           String ftarget = tarr[0];
           // check if ftarget is empty even if tlist is not empty (contains Element)
           boolean isTargetEmpty = false;
           if (xliff.isExternalToolXLIFF)
           {
               xlocksSource.clear();
               xlocksTarget.clear();
        	   if (ftarget.length() > 0)
        	   {
                  boolean hasString = XMLHelper.hasStringContent(ftarget);
                  if (!hasString)
                  {
                 	 ftarget = "";
                 	 isTargetEmpty = true;
                  }
        	   }
        	   else
        		   isTargetEmpty = true;
           }
           else if (tlist.isEmpty())
        	   isTargetEmpty = true;
           // With an empty target the source borders are copied to the target as well, so the tags
           // reach the target when updateTU rebuilds it.
           if (isTargetEmpty)
           {
              // handle starting border tags case when all information
              // is in the source (target is empty)
              // add to both source and target those start border tags
              // found iteratively at the beginning of source string
              while (fsource.startsWith("<x"))
              {
            	 int exstag = firstTagsIndex(fsource);
                 if (exstag == -1)
                	 break;
                 else
            	 if (firstSourceTag == null)
                 {
                     firstSourceTag = fsource.substring(0, exstag);
                     firstTargetTag = firstSourceTag;
                     fsource = fsource.substring(exstag);
                 }
                 else
                 {
                	 firstSourceTag = firstSourceTag + fsource.substring(0, exstag);
                	 firstTargetTag = firstSourceTag;
                     fsource = fsource.substring(exstag);
                 } 
                 
              }
              // handle ending border tags case when all information
              // is in the source (target is empty)
              // add to both source and target those end border tags
              // found iteratively at the end of source string
              while (fsource.trim().endsWith(">"))
        	  {
                 int indxs = lastTagsIndex(fsource);
               	 if (indxs == -1)
           		    break;
               	 else
                 if (lastSourceTag == null)
                 {
                	lastSourceTag = fsource.substring(indxs);
                 	lastTargetTag = lastSourceTag;
                	fsource = fsource.substring(0, indxs);
                 }     
                 else
                 {
                	// Tags are peeled from the end, so each new piece is prepended to keep the
                	// original order, e.g. "</x1>" then "</x0>" gives "</x1></x0>".
                	lastSourceTag = fsource.substring(indxs) + lastSourceTag;
	               	lastTargetTag = lastSourceTag;
                	fsource = fsource.substring(0, indxs);                 	 
                 }
              }
           }
           else
           {
        	  // handle starting border tags case
              // collect the start border tags found iteratively
              // at the beginning of source and target strings
              while (fsource.startsWith("<x") && ftarget.startsWith("<x"))
              {
            	 int exstag = firstTagsIndex(fsource);
                 int exttag = firstTagsIndex(ftarget);
          		 if (exstag == -1 || exttag == -1)
          			 break;
                 else
                 if (firstSourceTag == null && firstTargetTag == null)
                 {
                     firstSourceTag = fsource.substring(0, exstag);
                     firstTargetTag = ftarget.substring(0, exttag);
                     fsource = fsource.substring(exstag);
                     ftarget = ftarget.substring(exttag);
                 }
                 else
                 {
                	 firstSourceTag = firstSourceTag + fsource.substring(0, exstag);
                	 firstTargetTag = firstTargetTag + ftarget.substring(0, exttag);
                     fsource = fsource.substring(exstag);
                     ftarget = ftarget.substring(exttag);
                 }
              }
              // Start borders are kept only when source and target have identical tag text;
              // otherwise both strings fall back to their full form.
              if (firstSourceTag != null && firstTargetTag != null)
              {
	          	 if (!firstSourceTag.equals(firstTargetTag))
	      		 {
	      			firstSourceTag = null;
	      			firstTargetTag = null;
	  	          	fsource = sarr[0];
	  	            ftarget = tarr[0];
	      		 }
              }
              // handle ending border tags case
              // collect the end border tags found iteratively
              // at the end of source and target strings
              while (fsource.trim().endsWith(">") && ftarget.trim().endsWith(">"))
        	  {
                   int indxs = lastTagsIndex(fsource);
                   int indxt = lastTagsIndex(ftarget);
                	if (indxs == -1 || indxt == -1)
                		   break;
                	else   	 
                if (lastSourceTag == null && lastTargetTag == null)
                {
                    lastSourceTag = fsource.substring(indxs);
                    lastTargetTag = ftarget.substring(indxt);
                    fsource = fsource.substring(0, indxs);
                    ftarget = ftarget.substring(0, indxt);
                }
                else
                {
                   	lastSourceTag = fsource.substring(indxs) + lastSourceTag;
                   	lastTargetTag = ftarget.substring(indxt) + lastTargetTag;
                    fsource = fsource.substring(0, indxs);
                    ftarget = ftarget.substring(0, indxt);                	 
                }
              }
            // A mismatch at the end also drops the start borders and restores the full strings, so
            // borders are kept either on both ends or by neither check's failure.
            if (lastSourceTag != null && lastTargetTag != null)
   		    {
	            if (!lastSourceTag.equals(lastTargetTag))
	      		{
	            	firstSourceTag = null;
	      			firstTargetTag = null;
	      			lastSourceTag = null;
	      			lastTargetTag = null;
	          	    fsource = sarr[0];
	  	            ftarget = tarr[0];
	      		}
   		    }
           }
           // A target with tags but no text becomes empty here, but this value is not used past
           // this point.
           if (ftarget.length() > 0)
           {
              boolean hasString = XMLHelper.hasStringContent(ftarget);
              if (!hasString)
              {
             	 ftarget = "";
              }
           }
           sourceString = fsource;
        }
    }
	  
	public String getSourceString()
	{
		return sourceString;
	}
	
	
	/** Identify source elements; every element is numbered
	 *  as a unique tag symbol that starts with the letter "x" 
	 *  followed by a digit;
     * 	equivalent text information is added in the 
	 *  numbered tag as attribute equiv-text.
	 * @param list  the child nodes to process
	 * @param edit  flag meaning whether the text content of these nodes
	 * is kept in the strings
	 * @return array where the first String is the tagged segment and the second
	 * is the edited text
	 */
	private String[] getSourceElements(List list, boolean edit)
	{	
		String fs = "";
		String es = "";
	    Iterator it = list.listIterator();
	    while (it.hasNext()) 
	    {
	      Object object = it.next();
	      if (object instanceof XMLElement)
	      {
	 		XMLElement xml = (XMLElement)object;
			String name = xml.getName();
			List li = xml.getChildren();
			boolean ed = true;
			boolean em = false; // empty element
			if (xliffVersion == 2)
			{
				if (name.equals("cp") || name.equals("ph") ||
					 name.equals("sc") || name.equals("ec") ||
					 name.equals("sm") || name.equals("em"))
				{
					ed = false;
					em = true;
				}
			}
			else
			{
				if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") ||
					name.equals("bx") || name.equals("ex") || name.equals("x") ||
					name.equals("ut"))
				{	
					ed = false;
				}
				if (name.equals("x") || name.equals("bx") ||
					    name.equals("ex"))
				{   
					em = true;
				}
			}
			stags++;
			int tagNo = stags;
            String tname = "x" + tagNo;
            smap.put(tname, object);
            if (name.equals("x"))
            {
                String equiv = xml.getAttribute("equiv-text");
                if (equiv != null && equiv.length() > 0)
                {
                	// strip ampersands from the equivalent text
    	            if (!xliff.isCafeTranXLIFF &&
    	            	equiv.indexOf('&') != -1)
                    {
        				equiv = equiv.replace("&", "");
        			}
                    tname = tname + " equiv-text=\"" + equiv + "\"";
                }
                if (xliff.isExternalToolXLIFF)
                {
                   String lock = xml.getAttribute("id");
                   if (lock != null && lock.length() > 0 && 
                	   lock.startsWith("locked"))
                   {
                	    xlocksSource.put(tname, xml);
                       tname = tname + " lock=\"true\"";
                   }
                }
            }
            String[] arr;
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
            fs = fs + stag;
  			arr = getSourceElements(li, ed);
  			if (arr != null)
  			{
  				fs = fs + arr[0];
  				es = es + arr[1];
  			}
            if (etag != null)
            {
               fs = fs + etag;            
            }
	      }   
	      else
	      {
			if (edit)
			{
  			   es = es + object.toString();
  			   fs = fs + object.toString();
			}
		  }   
	    } 
	    String[] sarr = new String[2];
	    sarr[0] = fs;
	    sarr[1] = es;
	    return sarr;
	}



	/** Identify target elements; every element is numbered
	 *  as a unique tag symbol that starts with the letter "x" 
	 *  followed by a digit;
     * 	equivalent text information is added in the 
	 *  numbered tag as attribute equiv-text.
	 * @param list  the child nodes to process
	 * @param edit  flag meaning whether the text content of these nodes
	 * is kept in the strings
	 * @return array where the first String is the tagged segment and the second
	 * is the edited text
	 */
	private String[] getTargetElements(List list, boolean edit)
	{	
		String fs = "";
		String es = "";
	    Iterator it = list.listIterator();
	    while (it.hasNext()) 
	    {
	      Object object = it.next();
	      if (object instanceof XMLElement)
	      {
	 		XMLElement xml = (XMLElement)object;
			String name = xml.getName();
			List li = xml.getChildren();
			boolean ed = true;
			boolean em = false; // empty element
			if (xliffVersion == 2)
			{
				if (name.equals("cp") || name.equals("ph") ||
					 name.equals("sc") || name.equals("ec") ||
					 name.equals("sm") || name.equals("em"))
				{
					ed = false;
					em = true;
				}
			}
			else
			{
				if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") ||
					name.equals("bx") || name.equals("ex") || name.equals("x") ||
					name.equals("ut"))
				{	
					ed = false;
				}
				if (name.equals("x") || name.equals("bx") ||
					    name.equals("ex"))
				{   
					em = true;
				}
			}
			ttags++;
			int tagNo = ttags;
            String tname = "x" + tagNo;
            tmap.put(tname, object);
            if (name.equals("x"))
            {
                String equiv = xml.getAttribute("equiv-text");
                if (equiv != null && equiv.length() > 0)
                {
                	// strip ampersands from the equivalent text
    	            if (!xliff.isCafeTranXLIFF &&
    	            	equiv.indexOf('&') != -1)
                    {
        				equiv = equiv.replace("&", "");
        			}
                    tname = tname + " equiv-text=\"" + equiv + "\"";
                }
                if (xliff.isExternalToolXLIFF)
                {
                   String lock = xml.getAttribute("id");
                   if (lock != null && lock.length() > 0 && 
                	   lock.startsWith("locked"))
                   {
                	    xlocksTarget.put(tname, xml);
                       tname = tname + " lock=\"true\"";
                   }
                }
            }
            String[] arr;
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
            fs = fs + stag;
  			arr = getTargetElements(li, ed);
  			if (arr != null)
  			{
  				fs = fs + arr[0];
  				es = es + arr[1];
  			}
            if (etag != null)
            {
               fs = fs + etag;            
            }
	      }
	      else
	      {
			if (edit)
			{
  			   es = es + object.toString();
  			   fs = fs + object.toString();
			}
		  }   
	    } 
	    String[] sarr = new String[2];
	    sarr[0] = fs;
	    sarr[1] = es;
	    return sarr;
	}
	
	
    /**
     * Returns the end of the first start-tag match, the length of the border prefix to cut, or -1
     * when there is none.
     */
    private int firstTagsIndex(String s)
    {
    	int i = -1;
		Matcher m = startTagsPattern.matcher(s);										  
		boolean b = m.find();										  
		if (b)
			i = m.end();
    	return i;
    }
    
    /**
     * Returns where the first end-tag match begins, the cut point for the border suffix, or -1
     * when there is none.
     */
    private int lastTagsIndex(String s)
    {
    	int i = -1;
		Matcher m = endTagsPattern.matcher(s);										  
		boolean b = m.find();										  
		if (b)
			i = m.start();
    	return i;
    }
    
	/** Update XLIFF DOM document.
	 */
	public boolean updateTU(XLIFFUnit tu, String source,
							String target)
	{
	     boolean b = true;
		 boolean emptyTarget = false;
	     if (tu != null)
	     {
	     	if (target.length() == 0)
	   		    emptyTarget = true;
	    	if (firstSourceTag != null)
        	   source = firstSourceTag + source;
   		    if (firstTargetTag != null)
        	   target = firstTargetTag + target;
   		    if (lastSourceTag != null)
         	   source = source + lastSourceTag;
   		    if (lastTargetTag != null)
         	   target = target + lastTargetTag;	

         	XMLElement tarXML = tu.getTarget();
         	// No tags were found on either side, so the target becomes plain text.
         	if (stags < 0 && ttags < 0)
         	{
         		tarXML.getChildren().clear();
                tarXML.setContent(0, target);
         	}
         	else
         	{
            	if (xliff.isExternalToolXLIFF && xlocksSource.size() > 0)
            	{
         		   // this is the key assumption that the order of locked items
         		   // is synchronized between source and target segments
                   Set keys = xlocksSource.keySet();
         		   // tmap is rebuilt from the locks: existing target locks are paired in order
         		   // with the first source keys, and those keys are removed so only unmatched ones
         		   // get new locked elements.
         		   tmap.clear();
         		   if (!xlocksTarget.isEmpty())
        		   {
        		      // add existed xml
         		      Iterator valuesIterator = xlocksTarget.values().iterator();                      
                      int kindex = 0;
                      for (Iterator it = keys.iterator();it.hasNext() && kindex < xlocksTarget.size();)
                      {
          			      String s = it.next().toString();
          			      // Removing through the keySet iterator also removes the entry from
          			      // xlocksSource, so xelems below holds only the unmatched locks.
          			      it.remove();
           				  kindex++;
          			      XMLElement targetLock = (XMLElement)valuesIterator.next();
          	              tmap.put(s, targetLock);
          		   }          			   
        		   }
                   Collection xelems = xlocksSource.values();
                   if (!xelems.isEmpty())
                   {
         			  FileBody body = xliff.getCurrentFile().getBody();
                      XMLElement[] xelements = body.createSDLLockedElement(xelems);
                      int xindex = 0;
                      for (Iterator it = keys.iterator();it.hasNext();)
                      {
  				          String s = it.next().toString();
          	              tmap.put(s, xelements[xindex]);
           				  xindex++;
          			  }
                   }         		   
            	}
                b = XMLHelper.parseSegment(tarXML, smap, tmap, target,
		   								   true);
                if (!b)
                   return false;
	            // When the QA check is suspended it is skipped for this call, and the flag is
	            // cleared.
	            if (!WorkflowManager.suspendQATagsCheck)
    	        {
	               int i = XMLHelper.countTags(source);
       	           int j = XMLHelper.countTags(target);
           	       // An empty target is not held to the source tag count.
           	       if (i != j && !emptyTarget)
               	   {
               		  // skip substituted tags check for the certain formats
               		  String formatName = xliff.getFormat();
             	      if (formatName.indexOf("Uncleaned") == -1 &&
             	          !formatName.startsWith("Text") &&
             	          !xliff.isExternalToolXLIFF)
             	      {
      		             return false;
             	      }
               	   }
    	        }
        	    else
        	       WorkflowManager.suspendQATagsCheck = false;
             }
             if (xliff.isExternalToolXLIFF)
                tu.updateParentTargetSegment();
	     }
	     return b;
	}
}
