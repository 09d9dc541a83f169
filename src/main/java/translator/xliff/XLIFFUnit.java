/*
 * Wraps one XLIFF translation unit as an XML element and derives several views of its source and
 * target from their child lists: plain text for comparison, review strings with "|" tag markers,
 * HTML for display, strings that keep x tags, and tag offsets. The offsets feed propagate and
 * propagateSDL, which cut a new translation at them and rebuild the target children around the
 * source or target tag structure. The HTML renderers hand open formatting from the previous unit
 * to this one, so the previous unit should be rendered first. Match, lock, propagation and SDL
 * states are written back as attributes when asked.
 */
package translator.xliff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.NumbersHelper;
import translator.Project;
import translator.Tag;
import translator.XMLElement;
import translator.XMLHelper;
import translator.qa.Fixable;
import translator.qa.Issue;

/**
 * Orders units by trimmed source text ignoring case, and acts as a QA Fixable by holding a list of
 * issues that setIssues must create before addIssue is called.
 */
public class XLIFFUnit extends translator.DefaultXMLElement implements Comparable, Fixable
{
    /** Indicates that a translation unit is a first translation unit in the repetition of strings.*/
    public boolean repetitionFirst = false;
    /** Indicates that a translation unit is in the repetition of strings.*/
    public boolean repetition = false;
    public boolean number = false;
    public boolean numberTagged = false;
    /** Indicates that a translation unit has bookmarked.*/
    public boolean bookmark = false;
    /** Indicates that a translation unit is locked. */
    public boolean locked = false;
    public boolean edited = false;
    public boolean translate = true;
    /**
     * Mirrors the ct:propagate attribute. Because it starts as true, setPropagation(true, true) on
     * a fresh unit writes nothing, while setPropagation(false, true) writes ct:propagate="false".
     */
    public boolean propagate = true;
    public boolean autopropagated = false;

    private int unitID;
    private int unitNumber;
    private int fileID;
    private int projectID;

    /** Maximal percentages of similarty */
    public String percent = null;
    public String segmentUnconfirmed;

    /**
     * -1 means no match is recorded. setMatch only writes while it is -1, and removeMatch puts it
     * back to -1.
     */
    private int match = -1;
    private int state = 0;
    /**
     * -1 when unset. setMatch maps the values 0 to 5 to state-qualifier strings, and any other
     * value is stored without writing an attribute.
     */
    private int matchType = -1;

    /**
     * 0 selects the ctype-based formatting, the previous-unit format carry-over and the formatMap
     * updates. Any value above 0 switches on the g-tag formatting and the skipping of inline tags.
     * The value 3 selects a different set of inline tag names in getElements.
     */
    private int fileType = 0;


    /** Parent translation unit in case of SDL multiple segmentation. */
    private XLIFFUnit parentTU;
    /**
     * Compared with the mid attribute of mrk elements whose mtype is seg. This is how the unit
     * finds its own segment inside the parent unit's target and source.
     */
    private String SDLsegmentID;
    /** Optional translation unit context. */
    private String context;
    /** List of notes. */
    private List comments;

    /** Previous translation unit.*/
    XLIFFUnit previousTU;
    /** Next translation unit.*/
    XLIFFUnit nextTU;

    /**
     * Only when this is true does rendering the source rebuild the shared Workflow.formatMap.
     */
    public boolean current;
    /**
     * When true, an element that opens the segment before any text sets hiddenStartTag to 1, which
     * shifts the formatMap keys down by one.
     */
    public boolean  first;

    /** Map of locked translation units. */
    public static Map lockedTUs = new HashMap();

    /** List of placeable patterns. */
    private ArrayList placeables;
    /** Placeable list to keep numbers in target segment. */
    public static ArrayList placeableTargetReplacementList;

    /**
     * The sdl:seg element whose origin and conf attributes changeSDLMTOrigin and setSDLStatus
     * rewrite. Both methods do nothing while it is null.
     */
    private XMLElement SDLSegment;
    /**
     * A pending comment element. updateMrkTagComment consumes it once and then clears it.
     */
    private XMLElement SDLComment;
    /** Join translation units.*/
    private boolean join;

    /**
     * Length of the HTML that getCurrentSourceXMLText produced last, counting its markup. It stays
     * 0 until that method runs.
     */
    private int sourceLength;

     /** Constructor for the XLIFFUnit object. @param projectID - project ID. @param fileID - file ID. @param unitID -  translation unit ID. @param fileType - file type */
    public XLIFFUnit(int projectID, int fileID, int unitID, int fileType)
    {
        this.projectID = projectID;
        this.fileID = fileID;
        this.unitID = unitID;
        this.fileType = fileType;
    }
    
    /**
     * Searches the whole subtree depth first and returns true at the first mrk whose mtype ends in
     * "-added" or "-deleted". An element without element children gives false.
     */
    public boolean isTracked(XMLElement e)
    {              
        List childern = e.getChildren();
        for (int k = 0; k < childern.size(); k++)
        {
            Object get = childern.get(k);
            if (get instanceof XMLElement)
            {
                // Reusing the parameter for the child is harmless here because the loop walks the
                // list it fetched before the loop began.
                e = (XMLElement)get;
                String name = e.getName();    
                if (name.equals("mrk"))
                { 
                    String a = e.getAttribute("mtype");
                    if (a != null && (a.endsWith("-added") || a.endsWith("-deleted")))
                    {
                        return true;
                    }
                }
                if (isTracked(e) == true)
                return true;
            }
        }
        return false;
    }

    /**
     * Only stores the flag that isJoined reads back. Nothing else in this class acts on it.
     */
    public void join(boolean j)
    {
        join = j;
    }

    public boolean isJoined()
    {
        return join;
    }

    public void setParentTU(XLIFFUnit tu)
    {
        parentTU = tu;
    }

    public XLIFFUnit getParentTU()
    {
        return parentTU;
    }

    public void setSDLComment(XMLElement comment)
    {
        SDLComment = comment;
    }

    public void setSDLSegment(XMLElement SDLSegment)
    {
        this.SDLSegment = SDLSegment;
    }

    public void setSDLSegmentID(String id)
    {
        SDLsegmentID = id;
    }

    public XLIFFUnit getPreviousTranslationUnit()
    {
        return previousTU;
    }

    public XLIFFUnit getNextTranslationUnit()
    {
        return nextTU;
    }

    public void setSegmentUnconfirmed(String text)
    {
        segmentUnconfirmed = text;
    }

    public String getSegmentUnconfirmed()
    {
        return segmentUnconfirmed;
    }

    /** Set the matching pecentage value for the translation unit, only if no match is set yet. @param i - matching pecentage value. @param t - match type. @param store - indicates if new value has to be stored in the target element. */
    public void setMatch(int i, int t, boolean store)
    {
        // The first recorded match wins. setMatch(85, 2, true) on an unset unit stores 85 and
        // writes state-qualifier "x-fuzzy-match-85", and a later setMatch(100, 1, true) changes
        // nothing until removeMatch runs. The fields are set even when there is no target to write
        // to.
        if (this.match == -1)
        {
            this.match = i;
            matchType = t;
            if (store == true)
            {
                XMLElement target = getTarget();
                if (target != null)
                {
                    String s;
                    // Only the exact (1) and fuzzy (2) types put the percentage into the
                    // qualifier. Types 3, 4, 5 and 0 write fixed strings.
                    if (t == 1)
                    {
                        s = "x-exact-match-" + Integer.toString(match);
                        target.setAttribute("state-qualifier", s);
                    }
                    else
                    if (t == 2)
                    {
                        s = "x-fuzzy-match-" + Integer.toString(match);
                        target.setAttribute("state-qualifier", s);
                    }
                    else
                    if (t == 3)
                    {
                        s = "x-machine-translation-ct";
                        target.setAttribute("state-qualifier", s);
                    }
                    else
                    if (t == 4)
                    {
                        s = "x-machine-translation";
                        target.setAttribute("state-qualifier", s);
                    }
                    else
                    if (t == 5)
                    {
                        s = "x-human-translation";
                        target.setAttribute("state-qualifier", s);
                    }
                    else    
                    if (t == 0)
                    {
                        s = "x-ai-translation";
                        target.setAttribute("state-qualifier", s);
                    }
                }
            }
        }
    }

    /** Get matching percentage value.@return int - matching percentage */
    public int getMatch()
    {
        return match;
    }

    /** Get matching Type value.@return int - matching Type */
    public int getMatchType()
    {
        return matchType;
    }

     /** Set the state of the translation unit.@param i - state. */
     public void setState(int i)
     {
        state = i;
     }

     /** Get the state of the translation unit.@return int - state. */
     public int getState()
     {
        return state;
     }

     /** Set lock for a translation unit.@param lock - lock flag. @param store - indicates if new lock value has to be stored. */
     public void setLock(boolean lock, boolean store)
     {
         // The attribute is written on the unit element itself, and only when store is set and the
         // value actually changes. So setLock(false, true) on a fresh unit writes no ct:locked,
         // because locked starts as false. The field is updated in every case.
         if (store == true)
         {
            if (locked != lock)
                this.setAttribute("ct:locked", Boolean.toString(lock));
         }
         locked = lock;
     }

     /** Set propagation for a translation unit.@param p - propagation flag. @param store - indicates if new propagation value has to be stored. */
     public void setPropagation(boolean p, boolean store)
     {
         // Same rule as setLock: ct:propagate is written only when asked and when the value
         // differs from the current one.
         if (store == true)
         {
            if (propagate != p)
                this.setAttribute("ct:propagate", Boolean.toString(p));
         }
         propagate = p;
     }

    /** Change machine translation origin of the SDL segment to interactive, keeping the previous origin. */
    public void changeSDLMTOrigin()
    {
        // Acts only on machine-translated segments (origin mt, nmt or amt). The old origin and
        // origin-system move into a new sdl:prev-origin child, and the segment becomes
        // interactive.
        if (SDLSegment != null)
        {
            String or = SDLSegment.getAttribute("origin");
            if (or != null && (or.equals("mt") || or.equals("nmt") || or.equals("amt")))
            {
                List prevOrg = SDLSegment.getChildren("sdl:prev-origin");
                // If a prev-origin child already exists, the method leaves everything untouched.
                // This keeps repeated edits from stacking several prev-origin records and from
                // overwriting the first one.
                if (prevOrg.isEmpty() == false)
                    return;

                SDLSegment.setAttribute("origin", "interactive");
                // origin-system is read before it is removed so that it can be copied into the
                // prev-origin record.
                String system = SDLSegment.getAttribute("origin-system");
                if (system != null)
                    SDLSegment.getAttributes().remove("origin-system");

                XMLElement segElement = new DefaultXMLElement();
                segElement.setName("sdl:prev-origin");
                segElement.setAttribute("origin", or);
                if (system != null)
                    segElement.setAttribute("origin-system", system);

                // Copies the first SegmentIdentityHash value that has content into the prev-origin
                // record. A hash entry with no first content item is skipped and the search goes
                // on.
                List list = SDLSegment.getChildren("sdl:value");
                if (list.isEmpty() == false)
                {
                    for (int i = 0; i < list.size(); i++)
                    {
                        XMLElement get = (XMLElement)list.get(i);
                        String key = get.getAttribute("key");
                        if (key != null && key.equals("SegmentIdentityHash"))
                        {
                            Object o = get.getContent(0);
                            if (o != null)
                            {
                                String hash = o.toString();
                                XMLElement segElement2 = new DefaultXMLElement();
                                segElement2.setName("sdl:value");
                                segElement2.setAttribute("key", "SegmentIdentityHash");
                                segElement2.setContent(0, hash);
                                segElement.addChild(segElement2);
                                break;
                            }
                        }
                    }
                }
                SDLSegment.addChild(segElement);
            }
        }
    }

    /**
     * Writes the conf attribute of the attached sdl:seg. Without one, the call does nothing.
     */
    public void setSDLStatus(String status)
    {
        if (SDLSegment != null)
            SDLSegment.setAttribute("conf", status);
    }

    /** Get the confirmation status of the last SDL segment definition. */
    public String getSDLStatus()
    {
        // Walks every sdl:seg under every sdl:seg-defs child. Each one overwrites stat, so the
        // result is the conf of the last sdl:seg found. It is null when there is none or when that
        // last one has no conf.
        String stat = null;
        List sdlsegsdefs = getChildren("sdl:seg-defs");
        if (sdlsegsdefs != null)
        {
            for (int k = 0; k < sdlsegsdefs.size(); k++)
            {
                Object object1 = sdlsegsdefs.get(k);
                if (object1 instanceof XMLElement)
                {
                    XMLElement xmle = (XMLElement)object1;
                    List sdlsegs = xmle.getChildren("sdl:seg");
                    if (sdlsegs != null)
                    {
                        for (int l = 0; l < sdlsegs.size(); l++)
                        {
                            Object object2 = sdlsegs.get(l);
                            if (object2 instanceof XMLElement)
                            {
                                XMLElement xmle2 = (XMLElement)object2;
                                stat = xmle2.getAttribute("conf");
                            }
                        }
                    }
                }
            }
        }
        return stat;
    }

    /** Remove matching value. @param store - indicates if the state qualifier has to be removed from the target element. */
    public void removeMatch(boolean store)
    {
        // matchType is always reset. match and the state-qualifier attribute are cleared only when
        // a match was recorded.
        matchType = -1;
        if (match != -1)
        {
            match = -1;
            if (store == true)
            {
                XMLElement target = getTarget();
                if (target != null)
                {
                    Map map = target.getAttributes();
                    if (map != null)
                        map.remove("state-qualifier");
                }
            }
        }
    }

    /** Update SDL tag content of the target segment. */
    private boolean updateMrkTagContent(XMLElement parent)
    {          
        // Searches the parent's tree for the mrk whose mtype is seg and whose mid equals
        // SDLsegmentID. It swaps that mrk, at the same index, for the mrk with the same mid among
        // this unit's direct target children. It returns true as soon as one swap is made, so at
        // most one marker is replaced.
        boolean updated = false;
        List list = parent.getChildren();
        for (int i = 0; i < list.size(); i++)
        {
            Object object =  list.get(i);
            if (object instanceof XMLElement)
            {
                XMLElement xml = (XMLElement)object;
                if (xml.getName().equals("mrk"))
                {
                    String a = xml.getAttribute("mtype");
                    if (a != null && a.equals("seg"))
                    {
                        String pID = xml.getAttribute("mid");
                        if (pID != null && pID.equals(SDLsegmentID))
                        {
                            // Needs this unit to have a target. Only direct mrk children of the
                            // target are searched for the replacement.
                            List marks = getTarget().getChildren("mrk");
                            for (Iterator iterator = marks.iterator(); iterator.hasNext();)
                            {
                                XMLElement next = (XMLElement)iterator.next();
                                String nID = next.getAttribute("mid");
                                if (nID != null && nID.equals(SDLsegmentID))
                                {
                                    // setContent at index i keeps the marker's position in the
                                    // parent, so the surrounding text and tags stay in order.
                                    parent.setContent(i, next);
                                    updated = true;
                                    return updated;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Only non-mrk elements are descended into. A mrk that is not the matching seg
                    // is neither replaced nor searched inside.
                    updated = updateMrkTagContent(xml);
                    if (updated == true) return updated;
                }
            }
        }
        return updated;
    }

    /** Update parent target segment after editing.*/
    public void updateParentTargetSegment()
    {
        // Does nothing unless a parent unit with a target exists.
        if (parentTU != null)
        {
            XMLElement target = parentTU.getTarget();
            if (target != null)
            {               
                mrkID = 0;
                // The pending comment is folded into this unit's own seg mrk first. The mrk copied
                // into the parent in the next step then already carries the comment.
                updateMrkTagComment();
                updateMrkTagContent(target);
            }
        }
   }

    /** Implementation of the comparision method for the tranlation unit.@param compareObject - compared tranlation unit.@return int - comparision value. */
    @Override
    public int compareTo(Object compareObject)
    {
        // Throws ClassCastException for anything that is not an XLIFFUnit. Through getSourceText,
        // both units also reset their markSeg and space-position state.
        XLIFFUnit tu = (XLIFFUnit)compareObject;
        String s1 = this.getSourceText().trim();
        String s2 = tu.getSourceText().trim();
        return s1.compareToIgnoreCase(s2);
    }

    /** Set the translation unit ID. @param id - translation unit ID. */
    public void setUnitID(int id)
    {
        unitID = id;
    }

    /** Get the translation unit ID. @return int - translation unit ID. */
    public int getUnitID()
    {
        return unitID;
    }

    /** Set the unit number.@param no - unit number. */
    public void setUnitNumber(int no)
    {
        unitNumber = no;
    }

    /** Get the unit number. @return int - unit number. */
    public int getUnitNumber()
    {
        return unitNumber;
    }

     /** Set file ID.@param id - file ID. */
    public void setFileID(int id)
    {
        fileID = id;
    }

    /** Get the file ID.@return int - file ID. */
    public int getFileID()
    {
        return fileID;
    }

    /** Get the project ID.@return int - project ID. */
    public int getProjectID()
    {
        return projectID;
    }

    /** Set the project ID.@param id - project ID. */
    public void setProjectID(int id)
    {
        projectID = id;
    }

    /** Add a child doc element to the XLIFF unit.@param o - child doc element.*/
    @Override
    public void addChild(Object o)
    {
        // Objects that are not XMLElement, plain strings included, are silently ignored.
        if (o instanceof XMLElement)
            super.addChild(o);
    }

    /** Set source element. @param elem - new source element. */
    public void setSource(XMLElement elem)
    {
        // Puts elem at index 0 of the list that getChildren returns for "source" when that list
        // has entries. Otherwise elem is added as a new child.
        List children = getChildren("source");

        if (children != null && children.size() > 0 )
            children.set(0, elem);
        else
            addChild(elem);
    }

    /** Set target element. @param elem - new target element. */
    public void setTarget(XMLElement elem)
    {
        List children = getChildren("target");

        if (children != null && children.size() > 0 )
            children.set(0, elem);
        else
            addChild(elem);
    }

    /** Get source element. @return XMLElement - source XML element */
    public XMLElement getSource()
    {
        XMLElement elem = null;
        // seg-source is preferred over source whenever one exists. The result is null when neither
        // is present.
        List children = getChildren("seg-source");
        if (children.isEmpty())
            children = getChildren("source");
        if (children.size() > 0 )
            elem = (XMLElement)children.get(0);

        return elem;
    }

    /** Get target element.@return XMLElement - target XML element */
    public XMLElement getTarget()
    {
        XMLElement elem = null;
        // Returns the first target child, or null when the unit has none. Many callers below
        // dereference the result without a check.
        List children = getChildren("target");
        if (children.size() > 0 )
            elem = (XMLElement)children.get(0);

        return elem;
    }
    
    /**
     * Flattens a child list into text in which every tag boundary is a single "|". For fileType 0
     * with edit true, ["Hello ", g("world")] gives "Hello " and then, for the g, "Hello |", then
     * "Hello |world", then "Hello |world|". An element at the very start adds no opening bar, and
     * a bar is never doubled.
     */
    public String getElements(List list, boolean edit)
    { 
        String segTags = "";
        for (Iterator it = list.listIterator(); it.hasNext(); )
        { 
            Object object = it.next();   
            if (object instanceof XMLElement)
            {   
                XMLElement xml = (XMLElement)object; 
                String name = xml.getName();
                List li = xml.getChildren();    
                String stag, etag, s;
                boolean editable = true;                
                boolean empty = false;
                // For fileType 3 these tags are non-editable and empty, so only an opening "|" is
                // ever added for them.
                if (fileType == 3)
                {
                    if (name.equals("cp") 
                            || name.equals("ph") 
                            || name.equals("sc") 
                            || name.equals("ec") 
                            || name.equals("sm") 
                            || name.equals("em"))
                    {
                        editable = false;  
                        empty = true;
                    }      
                }
                else
                {               
                    // Non-editable tags keep their markers, but their inner text is dropped
                    // because the recursive call runs with edit false. Only x, bx and ex count as
                    // empty.
                    if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph")
                           || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut"))
                    {
                        editable = false;
                    }
                    if (name.equals("x")
                            || name.equals("bx")
                            || name.equals("ex"))
                    {
                        empty = true;
                    }                
                } 

                stag = null;
                etag = null;
                // Empty tags get no closing bar. Others get one after their content, unless the
                // text already ends with "|".
                if (!empty)
                {
                    stag = "|";
                    etag = "|";
                }
                else
                    stag = "|";          
                
                if (!segTags.endsWith("|") && segTags.length() > 0)
                    segTags += stag;

                s = getElements(li, editable); 
                if (s != null)
                    segTags += s;

                if (etag != null && !segTags.endsWith("|"))
                    segTags += etag;
             }
            else
            if (edit == true)
            {
                // Loose text is kept only when the enclosing element is editable. At the top level
                // this is controlled by the caller's edit flag.
                String e = object.toString();                
                segTags += e;
            }
	}
        return segTags;
    }

    /**
     * Builds the review form of the source, in which each x tag after the first content becomes
     * "|".
     */
    public String getReviewSourceString()
    {
        XMLElement elem = getSource();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
                getReviewStringContent(list, sb);
        }
        
        // Strips every trailing "|". For "A|B||" the loop removes two characters and returns
        // "A|B". An empty builder ends the loop at once.
        while (sb.indexOf("|", sb.length() - 1) != -1)
            sb = sb.deleteCharAt(sb.length() - 1);
        
        return sb.toString();
    }

    /**
     * Same as the source review string, but built from the target element.
     */
    public String getReviewTargetString()
    {
        XMLElement elem = getTarget();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)            
                getReviewStringContent(list, sb);
        }

        while (sb.indexOf("|", sb.length() - 1) != -1)
            sb = sb.deleteCharAt(sb.length() - 1);
        
        return sb.toString();
    }

    /**
     * Text is entity-resolved. An x tag becomes "|" only when something already precedes it,
     * followed by a space if its equiv-text is exactly " ". So ["A", x(equiv-text " "), "B"] gives
     * "A| B", and a leading x adds nothing.
     */
    private void getReviewStringContent(List children, StringBuilder sb)
    {
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            Object object = it.next();

            if (object instanceof String)
            {
                String s = object.toString();
                s = XMLHelper.resolveEntitiesXML(s);
                sb.append(s);
            }
            else
            {                
                XMLElement elem = (XMLElement)object;
                // Only x elements at this level turn into markers. Any other element is flattened
                // with getStringContent, so x tags nested inside it come out as serialized <x
                // .../> text.
                if (elem.getName().equals("x"))
                {
                    if (sb.length() > 0)
                    {
                        sb.append("|");
                        String xn = elem.getAttribute("equiv-text");
                        if (xn != null && xn.equals(" "))
                            sb.append(xn);
                    }
                }
                else
                {
                    List list = elem.getChildren();
                    if (list.size() > 0)
                        getStringContent(list, sb);
                }
            }
        }
    }

    /** Get source XML text with formatting tags.@return String with formatted text. */
    public String getSourceXMLText()
    {
        // Text is resolved with resolveXMLEntities2. Each element that follows some output adds
        // its equiv-text. When fileType is above 0, inline tags and their contents are dropped
        // entirely.
        XMLElement elem = getSource();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
                getXMLTextContent(list, sb);
        }

         return sb.toString();
    }

    /** Get target XML text with formatting tags. @return String with formatted text */
    public String getTargetXMLText()
    {
        XMLElement elem = getTarget();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)            
                getXMLTextContent(list, sb);
        }
         return sb.toString();
    }
    
    /**
     * Produces display HTML for the source and snapshots the formatting still open at the end, so
     * the next unit can carry it over.
     */
    public String getCurrentSourceXMLText()
    {
        XMLElement elem = getSource();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
            {                
                // The working builders and tagCount are shared fields, so they are cleared before
                // every render. Otherwise the last render's formatting and count would leak into
                // this one.
                if (endFormatTag.length() > 0)
                    endFormatTag.setLength(0);
                if (startFormatTag.length() > 0)
                    startFormatTag.setLength(0);
                tagCount = 0;
                getCurrentXMLTextContent(list, sb, true, false);            
                // Copies are taken here. A later render that reuses the working builders then does
                // not change what the next unit reads through getStartFormatTag(true).
                startFormatTagSource = new StringBuilder(startFormatTag);
                endFormatTagSource = new StringBuilder(endFormatTag);
            }             
        }

        // For a unit split from a parent, the whole HTML is wrapped with the parent's g-tag
        // formatting. This happens only when the parent source begins with a g whose first child
        // is this unit's seg mrk.
        if (parentTU != null)
        {
            XMLElement source = parentTU.getSource();
            if (source != null)
            {
                List children = source.getChildren();
                if (children.isEmpty() == false)
                {
                    Object o = children.get(0);
                    if (o instanceof XMLElement)
                    {
                        XMLElement e = (XMLElement)o;
                        String name = e.getName();
                        if (name.equals("g"))
                        {
                            String id = e.getAttribute("id");
                            if (id != null && SDLsegmentID != null)
                            {
                                boolean format = false;
                                List children2 = e.getChildren();
                                if (children2.isEmpty() == false)
                                {
                                    Object o2 = children2.get(0);
                                    if (o2 instanceof XMLElement)
                                    {
                                        XMLElement e2 = (XMLElement)o2;
                                        String name2 = e2.getName();
                                        if (name2.equals("mrk"))
                                        {                                                                            
                                            String id2 = e2.getAttribute("mid");
                                            if (id2 != null && id2.equals(SDLsegmentID))
                                                format = true;
                                        }
                                    }
                                }
                                if (format == true)
                                {   
                                    // Each style is inserted at the front and appended at the end,
                                    // so later ones wrap earlier ones. Bold plus italic gives
                                    // "<i><b>text</b></i>", and a colour span becomes the
                                    // outermost layer.
                                    Tag tag = Project.getTag(id);
                                    if (tag != null)
                                    {
                                        if (tag.isBold() == true)
                                        {
                                            sb.insert(0, "<b>");
                                            sb.append("</b>");
                                        }
                                        if (tag.isItalic() == true)
                                        {
                                            sb.insert(0, "<i>");
                                            sb.append("</i>");
                                        }
                                        if (tag.isUnderline() == true)
                                        {
                                            sb.insert(0, "<u>");
                                            sb.append("</u>");
                                        }

                                        if (AppPreferences.replaceDocumentColors == false)
                                        {
                                            String c = tag.getColor();
                                            if (c != null)
                                            {
                                                StringBuilder sbuilder = new StringBuilder();
                                                sbuilder.append("<span style=color:");
                                                sbuilder.append(c);
                                                sbuilder.append(">");
                                                sb.insert(0, sbuilder);
                                                sb.append("</span>");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Records the length of the finished HTML, markup included, for getSourceTextLength.
        sourceLength = sb.length();
        return sb.toString();
    }

    /**
     * Target counterpart of getCurrentSourceXMLText. It also resets hiddenStartTag, and it handles
     * tracked-change markers at the parent's first position.
     */
    public String getCurrentTargetXMLText()
    {
        XMLElement elem = getTarget();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
            {
                if (endFormatTag.length() > 0)
                    endFormatTag.setLength(0);
                if (startFormatTag.length() > 0)
                    startFormatTag.setLength(0);
                tagCount = 0;
                hiddenStartTag = 0;
                getCurrentXMLTextContent(list, sb, false, false);
                // Unlike the source variant, these fields are pointed at the working builders
                // themselves rather than at copies.
                startFormatTagTarget = startFormatTag;
                endFormatTagTarget = endFormatTag;
            }
        }

        // The g check matches the source variant. The mrk branch below tests only the mtype of the
        // parent target's first child and does not compare its mid with SDLsegmentID.
        if (parentTU != null)
        {
            XMLElement target = parentTU.getTarget();
            if (target != null)
            {
                List children = target.getChildren();
                if (children.isEmpty() == false)
                {
                    Object o = children.get(0);
                    if (o instanceof XMLElement)
                    {
                        XMLElement e = (XMLElement)o;
                        String name = e.getName();
                        if (name.equals("g"))
                        {
                            String id = e.getAttribute("id");
                            if (id != null && SDLsegmentID != null)
                            {
                                boolean format = false;
                                List children2 = e.getChildren();
                                if (children2.isEmpty() == false)
                                {
                                    Object o2 = children2.get(0);
                                    if (o2 instanceof XMLElement)
                                    {
                                        XMLElement e2 = (XMLElement)o2;
                                        String name2 = e2.getName();
                                        if (name2.equals("mrk"))
                                        {
                                            String id2 = e2.getAttribute("mid");
                                            if (id2 != null && id2.equals(SDLsegmentID))
                                                format = true;
                                        }
                                    }
                                }
                                if (format == true)
                                {
                                    Tag tag = Project.getTag(id);
                                    if (tag != null)
                                    {
                                        if (tag.isBold() == true)
                                        {
                                            sb.insert(0, "<b>");
                                            sb.append("</b>");
                                        }
                                        if (tag.isItalic() == true)
                                        {
                                            sb.insert(0, "<i>");
                                            sb.append("</i>");
                                        }
                                        if (tag.isUnderline() == true)
                                        {
                                            sb.insert(0, "<u>");
                                            sb.append("</u>");
                                        }

                                        if (AppPreferences.replaceDocumentColors == false)
                                        {
                                            String c = tag.getColor();
                                            if (c != null)
                                            {
                                                StringBuilder sbuilder = new StringBuilder();
                                                sbuilder.append("<span style=color:");
                                                sbuilder.append(c);
                                                sbuilder.append(">");
                                                sb.insert(0, sbuilder);
                                                sb.append("</span>");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        if (name.equals("mrk")) 
                        {
                            // An SDL addition wraps the whole HTML in underline, and a deletion
                            // wraps it in strikethrough.
                            String type = e.getAttribute("mtype");
                            if (type != null)
                            {   
                                if (type.equals("x-sdl-added"))
                                {
                                    sb.insert(0, "<u>");
                                    sb.append("</u>");
                                }
                                else
                                if (type.equals("x-sdl-deleted"))
                                {
                                    sb.insert(0, "<s>");
                                    sb.append("</s>");
                                }
                            }                            
                        }
                    }
                }
            }
        }
         return sb.toString();
    }

    /** Get source text for string comparision.@return String source text. */
    public String getSourceText()
    {
        // Clears the segment-marker state and the space positions first, so they describe only
        // this call's result.
        this.markSeg = -1;
        spaceInsertPositions = null;

        XMLElement elem = getSource();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
                getTextContent(list, sb, false);
        }
        
        return sb.toString();
    }
    
    /**
     * Valid only after getCurrentSourceXMLText has run. Before that it returns 0.
     */
    public int getSourceTextLength()
    {
        return sourceLength;
    }

    /** Get text for string compareision.@return String target text. */
    public String getTargetText()
    {
         // Shares spaceInsertPositions with getSourceText, so getSpaceInsertPositions reflects
         // whichever of the two ran last.
         this.markSeg = -1;
         spaceInsertPositions = null;        
        XMLElement elem = getTarget();        
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
                getTextContent(list, sb, false);
        }
         return sb.toString();
    }
    
    /**
     * Returns null when the last plain-text extraction recorded no place where a space would
     * separate text across a tag.
     */
    public List getSpaceInsertPositions()
    {        
        return spaceInsertPositions;
    }

    /** Get text for string compareision.@return String target text. */
    public String getTargetTextForPropagation()
    {
         // Runs getTextContent in propagation mode, so no space requests are raised. The space
         // positions from an earlier call are not cleared here.
         this.markSeg = -1;
        XMLElement elem = getTarget();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
                getTextContent(list, sb, true);
        }
        return sb.toString();
    }

    /**
     * Target text in the same form getStringContent builds: entity-resolved text with x tags kept
     * as markup.
     */
    public String getTargetString()
    {
        XMLElement elem = getTarget();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
                getStringContent(list, sb);
        }
         return sb.toString();
    }

    public String getSourceString()
    {
        XMLElement elem = getSource();
        StringBuilder sb = new StringBuilder();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
                getStringContent(list, sb);
        }
         return sb.toString();
    }

    /**
     * Entities are resolved in text. An x element is written back as <x ...> with its attributes
     * in map order, so an x with id 1 gives <x id="1"/>. An x with a null attribute map
     * contributes nothing.
     */
    private void getStringContent(List children, StringBuilder sb)
    {
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            Object object = it.next();

            if (object instanceof String)
            {

            String s = object.toString();
            s = XMLHelper.resolveEntitiesXML(s);
            sb.append(s);
            }
            else
            {
            XMLElement elem = (XMLElement)object;
            String ename = elem.getName();

            if (ename.equals("x"))
            {
                LinkedHashMap map = elem.getAttributes();
                if (map != null)
                {
                    sb.append("<x");
                    Set set = map.keySet();
                    for (Iterator i = set.iterator(); i.hasNext();)
                    {
                        sb.append(" ");
                        String s = (String)i.next();
                        sb.append(s);
                        sb.append('=');
                        sb.append('"');
                        s = (String)map.get(s);
                        sb.append(s);
                        sb.append('"');
                    }
                    sb.append("/>");
                }
            }
            else
            {
                // A mrk whose mtype is x-deleted is skipped together with its content, so deleted
                // tracked text never appears in the result.
                if (ename.equals("mrk") == true)
                {
                    String a = elem.getAttribute("mtype");
                    if (a != null && a.equals("x-deleted") == true)
                        continue;
                }
                List list = elem.getChildren();
                if (list.size() > 0)
                    getStringContent(list, sb);
            }
            }
        }
    }

    /**
     * -1 means no seg marker has been seen yet, 0 means inside one, and 1 means the first one has
     * closed. Loose text is skipped only while the value is 1.
     */
    private int markSeg = -1;
    /**
     * A pending request to separate the next text from earlier text by a space. It is raised at
     * tag boundaries and consumed by the next text run.
     */
    private boolean addSpace;
    /**
     * Offsets in the built text where a space would be needed between words split by a tag. The
     * offsets are only recorded; no space is inserted.
     */
    private List spaceInsertPositions;

    /**
     * With fileType above 0 and propagation false, ["Hello", x, "world"] works like this: "Hello"
     * is appended; the x raises addSpace because 'o' is not a space; "world" starts with 'w', so
     * offset 5 is recorded. The result is "Helloworld" with positions [5].
     */
    private void getTextContent(List children, StringBuilder sb, boolean propagation)
    {
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            Object object = it.next();

            if (object instanceof String)
            {
                // Once the first seg marker has closed, loose text is dropped. A later seg marker
                // sets the state back to 0, so that marker's own text is still kept.
                if (markSeg != 1)
                {
                    String s = object.toString();
                    s = XMLHelper.resolveEntitiesXML(s);

                    // The request is cleared even when no offset is recorded, for example when the
                    // text already starts with a space or nothing precedes it.
                    if (addSpace == true)
                    {
                        if (s.length() > 0 && s.charAt(0) != ' ' && sb.length() > 0)
                        {
                            if (spaceInsertPositions == null)
                            {
                                spaceInsertPositions = new ArrayList();
                            }

                            spaceInsertPositions.add(sb.length());
                        }
                        addSpace = false;
                    }
                    sb.append(s);
                }
            }
            else
            {
                XMLElement elem = (XMLElement)object;
                String name = elem.getName();
                boolean mark = false;
                
                // a mrk element with mtype = seg holds a single segment;
                // text after it is skipped
                if (name != null && name.equals("mrk"))
                {
                    String a = elem.getAttribute("mtype");
                    if (a != null && a.equals("seg") == true)
                    {
                        mark = true;
                        markSeg = 0;
                    }
                }

                // equiv-text is added for any element that follows some output. This happens
                // before the tag-type checks, so it applies to g and inline tags alike.
                if (sb.length() > 0)
                {
                    String s = elem.getAttribute("equiv-text");
                    if (s != null)
                        sb.append(s);
                }

                // When fileType is 0, every element is descended into, inline tags included. Above
                // 0, g content is kept with a space request on each side, and inline tags are
                // skipped with their content.
                if (fileType > 0)
                {
                    if (name.equals("g"))
                    {
                        if (sb.length() > 0 && sb.charAt(sb.length()-1) != ' ' && propagation == false)
                            addSpace = true;

                        List list = elem.getChildren();
                        if (list.size() > 0)
                            getTextContent(list, sb, propagation);

                        if (sb.length() > 0 && sb.charAt(sb.length()-1) != ' ' && propagation == false)
                            addSpace = true;
                        continue;
                    }
                    else
                    if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph")
                         || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut"))
                    {
                        // Only x, bpt and ph ask for a space. ept, it, bx, ex and ut are skipped
                        // silently.
                        if (name.equals("x") || name.equals("bpt") || name.equals("ph"))
                        {
                            if (sb.length() > 0 && sb.charAt(sb.length()-1) != ' ' && propagation == false)
                                addSpace = true;
                        }
                        continue;
                    }
                }
                List list = elem.getChildren();
                if (list.size() > 0)
                    getTextContent(list, sb, propagation);
                // Closing a seg marker switches to skip mode for the loose text that follows.
                if (mark == true && markSeg == 0)
                    markSeg = 1;
             }
        }
    }

    private void getXMLTextContent(List children, StringBuilder sb)
    {
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            Object object = it.next();

            if (object instanceof String)
            {
                String s = object.toString();
                s = XMLHelper.resolveXMLEntities2(s);
                sb.append(s);
            }
            else
            {
                XMLElement elem = (XMLElement)object;

                if (sb.length() > 0)
                {
                    String s = elem.getAttribute("equiv-text");
                    if (s != null)
                        sb.append(s);
                }

                // When fileType is 0, inline tags are descended into, so their inner codes show up
                // as text.
                if (fileType > 0)
                {
                    String name = elem.getName();

                    if (name.equals("bpt") || name.equals("ept")
                         || name.equals("it") || name.equals("ph")
                         || name.equals("bx") || name.equals("ex")
                         || name.equals("x") || name.equals("ut"))
                        continue;
                }
                
                List list = elem.getChildren();
                if (list.size() > 0)
                    getXMLTextContent(list, sb);
            }
        }
    }

    /**
     * Working builders for the formatting that wraps each text run. Elements fill them and text
     * runs emit them. They are shared across the whole recursive render.
     */
    private StringBuilder endFormatTag = new StringBuilder();
    private StringBuilder startFormatTag = new StringBuilder();
    /**
     * Snapshots that the next unit reads through getStartFormatTag and getEndFormatTag to carry
     * formatting across the unit boundary.
     */
    private StringBuilder endFormatTagSource = new StringBuilder();
    private StringBuilder startFormatTagSource = new StringBuilder();
    private StringBuilder endFormatTagTarget = new StringBuilder();
    private StringBuilder startFormatTagTarget = new StringBuilder();
    /**
     * Counts the elements met in one render. Minus hiddenStartTag, it is the key under which
     * source formatting goes into Workflow.formatMap.
     */
    private int tagCount = 0;
    /**
     * Set to 1 when an element comes before any output and boundary tags are hidden or the unit is
     * the first one. The formatMap keys then start at 0 for the first visible tag.
     */
    private int hiddenStartTag = 0;

    /**
     * Returns the end-of-render start-format snapshot of the source or the target, as chosen by
     * sourceSegment.
     */
    public StringBuilder getStartFormatTag(boolean sourceSegment)
    {
        if (sourceSegment == true)
            return startFormatTagSource;
        else
            return startFormatTagTarget;
    }

    /**
     * Counterpart of getStartFormatTag for closing tags.
     */
    public StringBuilder getEndFormatTag(boolean sourceSegment)
    {
        if (sourceSegment == true)
            return endFormatTagSource;
        else
            return endFormatTagTarget;
    }
                    
    /**
     * Every element clears the builders, counts itself, fills the builders with its own formatting
     * and then renders its children. Each text run is wrapped in whatever the builders hold. When
     * fileType is 0 outside tracked-change markers, the builders are not cleared after use, so
     * text following an element keeps that formatting until the next element.
     */
    private void getCurrentXMLTextContent(List children, StringBuilder sb, boolean sourceSegment, boolean tracking)
    {
        // For the current unit's source, formatMap is rebuilt from empty at the top-level call
        // (tagCount 0), so entries from all nesting levels are kept.
        if (current == true && sourceSegment == true && tagCount == 0)
            translator.Workflow.formatMap.clear();

        Iterator it = children.iterator();
        while (it.hasNext())
        {
            Object object = it.next();

            if (object instanceof String)
            {
                // When fileType is above 0, or inside a tracked change, the start markup is used
                // once and cleared. Only the first text run after the element is wrapped.
                if (startFormatTag.length() > 0)
                {
                    sb.append(startFormatTag);

                    if (current == true && sourceSegment == true && AppPreferences.sourceSegmentFormatting == true && fileType == 0)
                    {
                        translator.Workflow.formatMap.put(tagCount - hiddenStartTag, startFormatTag.toString());
                    }

                    if (fileType > 0 || tracking)
                        startFormatTag.setLength(0);
                }
                else
                if (tagCount == 0 && previousTU != null && fileType == 0)
                {
                    // Before any element in this unit, text inherits the formatting that was open
                    // at the end of the previous unit's render. The previous unit therefore has to
                    // render first, or nothing is carried over.
                    StringBuilder formatTag = previousTU.getStartFormatTag(sourceSegment);
                    if (formatTag.length() > 0)
                    {
                        sb.append(formatTag);

                        if (startFormatTag.length() == 0)
                            startFormatTag.append(formatTag);

                        if (current == true && sourceSegment == true && AppPreferences.sourceSegmentFormatting == true && fileType == 0)
                        {
                            translator.Workflow.formatMap.put(tagCount - hiddenStartTag, formatTag.toString());
                        }
                    }
                }

                String s = object.toString();
                s = XMLHelper.resolveXMLEntities2(s);
                sb.append(s);

                // Closing markup follows the same rules as the opening markup: it is used once
                // when fileType is above 0 or inside tracking, and otherwise it is kept.
                if (endFormatTag.length() > 0)
                {
                    sb.append(endFormatTag);

                    if (fileType > 0 || tracking)
                        endFormatTag.setLength(0);
                }
                else
                if (tagCount == 0 && previousTU != null && fileType == 0)
                {
                    StringBuilder formatTag = previousTU.getEndFormatTag(sourceSegment);
                    if (formatTag.length() > 0)
                    {
                        sb.append(formatTag);

                        if (endFormatTag.length() == 0)
                            endFormatTag.append(formatTag);
                    }
                }
            }
            else
            {
                // Formatting never carries from one element to a sibling. Each element starts from
                // empty builders.
                startFormatTag.setLength(0);
                endFormatTag.setLength(0);

                ++tagCount; 
                boolean track = false;

                XMLElement elem = (XMLElement)object;

                // equiv-text is added only after some output. An element with nothing before it
                // may instead mark the boundary tag as hidden.
                if (sb.length() > 0)
                {
                    String s = elem.getAttribute("equiv-text");
                    if (s != null)
                        sb.append(s);
                }
                else
                if (AppPreferences.hideBoundaryTags == true || first == true)
                    hiddenStartTag = 1;

                // When fileType is 0, formatting comes from ctype keywords. x-break and x-page add
                // <br> unless they open the segment, and bold, italic, underline, subscript,
                // superscript and strikethrough each add a tag pair.
                if (fileType == 0)
                {
                    String name = elem.getName();

                    String s = elem.getAttribute("ctype");
                    if (s != null)
                    {
                        if (sb.length() > 0 && (s.indexOf("x-break") != -1 || s.indexOf("x-page") != -1))
                            sb.append("<br>");
                        
                        if (s.indexOf("bold") != -1)
                        {
                            startFormatTag.append("<b>");
                            endFormatTag.append("</b>");
                        }

                        if (s.indexOf("italic")!= -1)
                        {
                            startFormatTag.append("<i>");
                            endFormatTag.append("</i>");
                        }

                        if (s.indexOf("underline")!= -1)
                        {
                            startFormatTag.append("<u>");
                            endFormatTag.append("</u>");
                        }

                        if (s.indexOf("subscript")!= -1)
                        {
                            startFormatTag.append("<sub>");
                            endFormatTag.append("</sub>");
                        }

                        if (s.indexOf("superscript")!= -1)
                        {
                            startFormatTag.append("<sup>");
                            endFormatTag.append("</sup>");
                        }

                        if (s.indexOf("strikethrough")!= -1)
                        {
                            startFormatTag.append("<s>");
                            endFormatTag.append("</s>");
                        }

                        if (AppPreferences.replaceDocumentColors == false)
                        {
                            // The character before "color:" tells which property it is: 'f' (as in
                            // a foreground key) gives color, anything else gives background. A
                            // "color:" key at index 0 gives color.
                            int color = s.indexOf("color:");
                            if (color != -1)
                            {       
                                StringBuilder sbuilder = new StringBuilder();
                                
                                sbuilder.append("<span style=");
                                                                
                                // For example, s = "x-fcolor:FF0000;bcolor:00FF00" finds "color:"
                                // at 3. charAt(2) is 'f', so "color:" is used, and the value runs
                                // from 9 to the ';' at 15, giving FF0000.
                                char ch = color > 0 ? s.charAt(color-1) : 'f';
                                
                                if (ch == 'f')
                                    sbuilder.append("color:");
                                else
                                    sbuilder.append("background:");
                                
                                int j = s.indexOf(';', color + 6);
                                if (j == -1) j = s.length();
                                
                                sbuilder.append(s.substring(color + 6, j));

                                if (j != -1)
                                {
                                    // Continuing that example: the next "color:" is at 17 and is
                                    // preceded by 'b', so ";background:00FF00" is added, taking
                                    // the value up to the end of the string. The result is "<span
                                    // style=color:FF0000;background:00FF00>". Only two colour keys
                                    // are read.
                                    color = s.indexOf("color:", j);
                                    if (color != -1)
                                    {
                                        ch = s.charAt(color-1);

                                        if (ch == 'f')
                                            sbuilder.append(";color:");
                                        else
                                            sbuilder.append(";background:");

                                        j = s.indexOf(';', color + 6);
                                        if (j == -1) j = s.length();

                                        sbuilder.append(s.substring(color + 6, j));
                                    }
                                }
                                
                                sbuilder.append(">");
                                // The span goes in front of the style tags, so it encloses them,
                                // and its closing tag is appended after their closing tags.
                                startFormatTag.insert(0, sbuilder);
                                endFormatTag.append("</span>");
                            }
                        }
                    }
                    else                  
                    if (name.equals("mrk"))
                    {
                        String type = elem.getAttribute("mtype");
                        if (type != null)
                        {
                            // Tracked changes set track, so their children render with single-use
                            // builders. Additions are underlined and deletions struck through,
                            // each in the tracking colour.
                            if (type.equals("x-added"))
                            {
                                track = true;
                                startFormatTag.append("<u>");
                                endFormatTag.append("</u>");

                                String c = translator.ui.Colors.trackingAddColorHTML;
                                StringBuilder sbuilder = new StringBuilder();
                                sbuilder.append("<span style=color:");
                                sbuilder.append(c);
                                sbuilder.append(">");
                                startFormatTag.insert(0, sbuilder);
                                endFormatTag.append("</span>");
                            }
                            else
                            if (type.equals("x-deleted"))
                            {
                                track = true;
                                startFormatTag.append("<s>");
                                endFormatTag.append("</s>");

                                String c = translator.ui.Colors.trackingDeleteColorHTML;
                                StringBuilder sbuilder = new StringBuilder();
                                sbuilder.append("<span style=color:");
                                sbuilder.append(c);
                                sbuilder.append(">");
                                startFormatTag.insert(0, sbuilder);
                                endFormatTag.append("</span>");
                            }
                        }
                    }
                }
                else
                {
                    String name = elem.getName();

                    if (name.equals("bpt") || name.equals("ept")
                         || name.equals("it") || name.equals("ph")
                         || name.equals("bx") || name.equals("ex")
                         || name.equals("x") || name.equals("ut"))
                    {
                        // An x whose xid starts with "lockTU" is replaced by the locked unit's
                        // rendered source in a red span. Other inline tags are dropped along with
                        // their contents.
                        if (name.equals("x"))
                        {
                            String lockID = elem.getAttribute("xid");
                            if (lockID != null && lockID.startsWith("lockTU") == true)
                            {
                                XLIFFUnit lockTU = (XLIFFUnit)lockedTUs.get(lockID);
                                if (lockTU != null)
                                {
                                    String lockContent = lockTU.getCurrentSourceXMLText();
                                    if (lockContent.length() > 0)
                                    {
                                        sb.append("<span color=\"red\">");
                                        sb.append(lockContent);
                                        sb.append("</span>");
                                    }
                                }
                            }
                        }
                        continue;
                    }
                    else
                    if (name.equals("g"))
                    {

                        String id = elem.getAttribute("id");
                        if (id != null)
                        {
                            // A g takes bold, italic, underline and colour from the project's Tag
                            // registered under its id. Nothing is added when no tag is registered.
                            Tag tag = Project.getTag(id);

                            if (tag != null)
                            {
                                if (tag.isBold() == true)
                                {
                                    startFormatTag.append("<b>");
                                    endFormatTag.append("</b>") ;
                                }
                                if (tag.isItalic() == true)
                                {
                                    startFormatTag.append("<i>");
                                    endFormatTag.append("</i>");
                                }
                                if (tag.isUnderline() == true)
                                {
                                    startFormatTag.append("<u>");
                                    endFormatTag.append("</u>");
                                }
                          
                                if (AppPreferences.replaceDocumentColors == false)
                                {
                                    String c = tag.getColor();
                                    if (c != null)
                                    {
                                        StringBuilder sbuilder = new StringBuilder();
                                        sbuilder.append("<span style=color:");
                                        sbuilder.append(c);
                                        sbuilder.append(">");
                                        startFormatTag.insert(0, sbuilder);
                                        endFormatTag.append("</span>");
                                    }
                                }
                            }
                        }
                    }
                    else
                    if (name.equals("mrk"))
                    {
                        String type = elem.getAttribute("mtype");
                        if (type != null)
                        {
                            // SDL tracked changes add the same underline or strikethrough styling.
                            // They do not set track, so the builders are not single-use inside
                            // them.
                            if (type.equals("x-sdl-added"))
                            {
                                startFormatTag.append("<u>");
                                endFormatTag.append("</u>");

                                String c = translator.ui.Colors.trackingAddColorHTML;
                                StringBuilder sbuilder = new StringBuilder();
                                sbuilder.append("<span style=color:");
                                sbuilder.append(c);
                                sbuilder.append(">");
                                startFormatTag.insert(0, sbuilder);
                                endFormatTag.append("</span>");
                            }
                            else
                            if (type.equals("x-sdl-deleted"))
                            {
                                startFormatTag.append("<s>");
                                endFormatTag.append("</s>");

                                String c = translator.ui.Colors.trackingDeleteColorHTML;
                                StringBuilder sbuilder = new StringBuilder();
                                sbuilder.append("<span style=color:");
                                sbuilder.append(c);
                                sbuilder.append(">");
                                startFormatTag.insert(0, sbuilder);
                                endFormatTag.append("</span>");
                            }
                        }
                    }
                }

                // Children inherit the track flag only from this element. A marker's own tracking
                // does not spread to its siblings.
                List list = elem.getChildren();
                if (list.size() > 0)
                    getCurrentXMLTextContent(list, sb, sourceSegment, track);
            }
        }
    }
 
    /** Get positions of the tags in the target segment.@return int[] - tags position array */
    public int[] getTargetTagsPositions()
    {    
        // Up to 20 offsets, in order. Unused slots stay 0, which propagate and propagateSDL treat
        // as the end of the list.
        int pos[] = new int[20];

        XMLElement elem = getTarget();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
            {
                // The walk counters are fields shared by the recursion, so they are reset before
                // every scan.
                tagPosition = 0;
                tagIndex = 0;
                getTagsPositions(list, pos);
            }
        }
         return pos;
    }

    /** Get positions of the tags in the source segment.@return int[] - tags position array */
    public int[] getSourceTagsPositions()
    {    
        int pos[] = new int[20];

        XMLElement elem = getSource();

        if (elem != null)
        {
            List list = elem.getChildren();
            if (list.size() > 0)
            {
                tagPosition = 0;
                tagIndex = 0;
                getTagsPositions(list, pos);
            }
        }
        return pos;
    }

    /**
     * Running count of text characters seen so far, and the next free slot in the position array.
     */
    private int tagPosition;
    private int tagIndex;

    /**
     * Records the text offset where each element starts, and where it ends if it had text. ["Hi ",
     * g("there"), "!"] gives 3 at the g's start, 8 after "there", and then 0s. Offsets of 0 are
     * never recorded, and writes stop after 20 entries.
     */
    private int getTagsPositions(List children, int[] pos)
    {
        int len = 0;
        
        Iterator it = children.iterator();
        while (it.hasNext())
        {
            Object object = it.next();

            if (object instanceof String)
            {
                String s = object.toString();
                s = XMLHelper.resolveEntitiesXML(s);
                tagPosition += s.length();
                len += s.length();
            }
	    else
            {
                // A tag at offset 0 is not recorded, since a 0 would end the list for the readers
                // of the array.
                if (tagPosition > 0 && tagIndex < 20)
                {
                    pos[tagIndex] = tagPosition;
                    ++tagIndex;
                }

                XMLElement elem = (XMLElement)object;
                String name = elem.getName();

                List list = elem.getChildren();
                if (list.size() > 0)
                {
                    int k;
                    // The contents of bpt, ept, it and ph are not counted as text, but k = 1 still
                    // forces an end offset for them.
                    if (name.equals("bpt") || name.equals("ept")
                         || name.equals("it") || name.equals("ph"))
                        k = 1;
                    else
                        k = getTagsPositions(list, pos);

                    // The returned length counts only direct text children. A g that holds only
                    // another g gets no end offset of its own.
                    if (k > 0 && tagPosition > 0 && tagIndex < 20)
                    {
                        pos[tagIndex] = tagPosition;
                        ++tagIndex;
                    }
                }
            }
        }
        // The return value is used only by the calling level, to decide whether to record an end
        // offset.
        return len;
    }


    /** Save reviewed string parts into the XLIFF target element, putting source tags in place of the "|" markers.@param elements - list of string parts. */
    public void setReviewTargetString(List elements)
    {
        // The first pass sorts the source children. Elements before the first text node are copied
        // unchanged to the front of the new target. Later elements are queued as the tags that
        // replace each "|" part.
        List newElements = new ArrayList();

        List sourceTags = new ArrayList();

        XMLElement selem = getSource();

        if (selem != null)
        {
            List list = selem.getChildren();
            if (list.size() > 0)
            {
                boolean startTag = false;

                // Any non-element child switches the mode, empty strings included.
                for (int i = 0; i < list.size(); i++)
                {
                    Object object = list.get(i);
                    if (object instanceof XMLElement)
                    {
                        if (startTag == false)
                            newElements.add(object);
                        else
                            sourceTags.add(object);
                    }
                    else
                        startTag = true;
                } 

                int j = 0;
                boolean space = false;

                // Each "|" part takes the next queued source tag, and a surplus "|" is dropped.
                // When that tag's equiv-text is " ", a single leading space is removed from the
                // next text part, so the space is not doubled.
                for (Iterator it = elements.iterator(); it.hasNext();)
                {
                    String string = it.next().toString();

                    if (string.equals("|"))
                    {
                        if (j < sourceTags.size())
                        {
                            Object object = sourceTags.get(j);

                            XMLElement elem = (XMLElement)object;
                            String xn = elem.getAttribute("equiv-text");
                            if (xn != null && xn.equals(" "))
                                space = true;

                            newElements.add(object);
                            ++j;
                        }
                        continue;
                    }

                    if (space == true)
                    {
                        if (string.startsWith(" "))
                            string = string.substring(1);
                        space = false;
                    }

                    newElements.add(string);
                }

                // Source tags left unmatched by "|" parts are appended at the end, so no source
                // tag is lost.
                for (; j < sourceTags.size(); j++)
                {
                    Object object = sourceTags.get(j);
                    newElements.add(object);
                }
            }
        }

        // Needs a target element. Nothing is written when the source has no children, which leaves
        // the existing target as it was.
        if (newElements.size() > 0)
        {
            XMLElement telem = getTarget();            
            List list = telem.getChildren();
            list.clear();

            for (Iterator it = newElements.iterator(); it.hasNext();)
            {
                list.add(it.next());
            }
        }
    }

    /** Propagate translation to the target segment.@param source - source segment. @param newTarget - propagated translation. @param tagpos - array of positions of the tags.*/
    public boolean propagate(String source, String newTarget, int[] tagpos, boolean transferPlaceable)
    {    
        // When placeable transfer is on, the translation first gets the source's numbers or
        // non-translatables. A null result aborts the propagation with false.
        if (transferPlaceable == true && placeableTargetReplacementList != null)
        {
            newTarget = replacePlaceablesInTarget(source, newTarget);
            if (newTarget == null) return false;
        }

        List subStrings = new ArrayList();

        List elems = new ArrayList();

        int k = 0;

        boolean prop = false;
        int len = newTarget.length();
        // Cuts newTarget at each offset. With offsets {8, 0, ...}, "Bonjour monde" yields "Bonjour
        // " and "monde". A 0, or an offset past the end, stops the cutting, and empty pieces are
        // skipped.
        for (int i = 0; i < tagpos.length; i++)
        {
            int j = tagpos[i];
            if (j == 0 || j > len)
            {
                break;
            }

            String sub = newTarget.substring(k,j);

            if (sub.length() > 0)
                subStrings.add(sub);
            k = j;
        }

        // The tail after the last cut always becomes a piece, so text past the final tag is kept.
        if (k < newTarget.length())
        {
		String sub = newTarget.substring(k);               
                subStrings.add(sub);
        }

        int n = 0;

        // The source's top-level elements go into the target as the same objects. Each non-empty
        // top-level source string is replaced by the next piece. Source ["Hello ", x, "world"]
        // with the pieces above becomes ["Bonjour ", x, "monde"].
        XMLElement selem = getSource();
        if (selem != null)
        {
            List list = selem.getChildren();
            if (list.size() > 0)
            {
                for (Iterator it = list.iterator(); it.hasNext();)
                {
                    Object object = it.next();

                    if (object instanceof XMLElement)
                    {
                        XMLElement e = (XMLElement)object;
                        elems.add(e);
                    }
                    else
                    {
                        // Empty source strings consume no piece. When pieces run out, the
                        // remaining source strings are dropped.
                        if (n < subStrings.size())
                        {
                            String empty = object.toString();
                            if (empty.length() > 0)
                            {
                                String sub = subStrings.get(n).toString();
                                elems.add(sub);
                                n++;
                            }
                        }
                    }
                }

                // Pieces beyond the source's text slots are appended after the last source child.
                for (; n < subStrings.size(); n++)
                {
                    String sub = subStrings.get(n).toString();
                    elems.add(sub);
                }
            }
        }

        // Needs a target element. The result is false only when there was nothing to write.
        if (elems.size() > 0)
        {
            XMLElement telem = getTarget();
            List list = telem.getChildren();
            list.clear();
            for (Iterator it = elems.iterator(); it.hasNext();)
            {
                list.add(it.next());
            }
            prop = true;
        }
        return prop;
    }

    /**
     * Builds under target a structural copy of source, with elements newly created and their
     * attributes copied. Each non-empty text run outside inline tags takes the next entry of
     * strings. The return value is the index after the last string used, or -1.
     */
    private int copySDLSourceToTarget(XMLElement source, XMLElement target, List strings, int index, boolean fromSource)
    {
        int n = index;
        List sourceElements = source.getChildren();
        for (int i = 0; i < sourceElements.size(); i++)
        {
            Object object = sourceElements.get(i);
            if (object instanceof XMLElement)
            {
                XMLElement sx = (XMLElement)object;

                // Copying from source stops at the first x whose id starts with "locked". The -1
                // travels up through every recursion level and makes the caller reject the copy.
                if (fromSource == true)
                {
                    String tagname = sx.getName();
                    if (tagname.equals("x"))
                    {
                        String id = sx.getAttribute("id");                    
                        if (id != null && id.startsWith("locked"))
                        {
                            n = -1;
                            return n;
                        }
                    }
                }
                XMLElement tx;
                String sxName = sx.getName();
                // !CDATA elements are recreated as CDATA objects. Every other element becomes a
                // DefaultXMLElement.
                if (sxName.equals("!CDATA"))
                    tx = new CDATA();
                else
                    tx = new translator.DefaultXMLElement();

                tx.setName(sxName);
                LinkedHashMap amap = sx.getAttributes();
                if (amap != null)
                {
                    Set keys = amap.keySet();
                    for (Iterator it = keys.iterator(); it.hasNext();)
                    {
                        String key = (String)it.next();
                        String value = (String)amap.get(key);
                        tx.setAttribute(key, value);
                    }
                }
                target.addChild(tx);
                n = copySDLSourceToTarget(sx, tx, strings, n, fromSource);
                if (n == -1) return n;
            }
            else
            {
                if (object.toString().length() > 0)
                {
                    // Text inside inline tags (bpt, ept, it, ph, bx, ex, x, ut) is copied
                    // unchanged, because it holds native codes, not translatable text.
                    String xname = target.getName();
                    if (xname != null && (xname.equals("bpt") || xname.equals("ept")
                                          || xname.equals("it") || xname.equals("ph")
                                          || xname.equals("bx") || xname.equals("ex")
                                          || xname.equals("x") || xname.equals("ut")))
                        target.addChild(object);
                    else
                    {
                        // Once the strings are used up, further text runs are omitted from the
                        // copy.
                        if (n < strings.size())
                        {
                            target.addChild(strings.get(n));
                            n++;
                        }
                    }
                }
            }
         }
         return n;
    }

    /**
     * Cuts newTarget at the tag offsets just as propagate does, then rebuilds the target by
     * copying a tag structure and filling its text runs.
     */
    public boolean propagateSDL(String source, String newTarget, int[] tagpos, boolean transferPlaceable)
    {
        if (transferPlaceable == true && placeableTargetReplacementList != null)
        {
            newTarget = replacePlaceablesInTarget(source, newTarget);
            if (newTarget == null) return false;
        }

        List subStrings = new ArrayList();
        int k = 0;

        boolean prop = false;
        int len = newTarget.length();
        for (int i = 0; i < tagpos.length; i++)
        {
            int j = tagpos[i];
            if (j == 0 || j > len)
            {
                break;
            }

            String sub = newTarget.substring(k,j);

            if (sub.length() > 0)
                subStrings.add(sub);
            k = j;
        }
        if (k < newTarget.length())
        subStrings.add(newTarget.substring(k));

        int n = 0;
        // An empty target is built from the source structure, and locked x tags abort it. A
        // non-empty target keeps its own structure, and only its text is replaced.
        if (getTargetText().trim().length() == 0)
        {
            XMLElement selem = getSource();
            XMLElement telem = getTarget();
            XMLElement tx =  new translator.DefaultXMLElement();
            int nn = copySDLSourceToTarget(selem, tx, subStrings, n, true);
            // The copy is accepted only when the string index reaches exactly the number of
            // pieces. Two pieces for three text runs are accepted, with the third run dropped;
            // three pieces for two runs are rejected, and the target is left unchanged.
            if (nn == subStrings.size())
            {
                telem.getChildren().clear();
                List nlist = tx.getChildren();
                telem.getChildren().addAll(nlist);
                prop = true;
            }
        }
        else
        {
            XMLElement telem = getTarget();
            XMLElement tx =  new translator.DefaultXMLElement();;
            int nn = copySDLSourceToTarget(telem, tx, subStrings, n, false);
            if (nn == subStrings.size())
            {
                telem.getChildren().clear();
                List nlist = tx.getChildren();
                telem.getChildren().addAll(nlist);
                prop = true;
            }
           
        }
        
        // A successful SDL propagation is mirrored into the parent unit's target segment.
        if (prop == true)
            updateParentTargetSegment();
        return prop;
    }

    /**
     * When fileType is above 0 and a list was set through setNotes, that list is returned.
     * Otherwise the note children are read each time.
     */
    public List getNotes()
    {
        if (fileType > 0)
        {
            if (comments != null)
                return comments;
            else
                return getChildren("note");
        }
        else
            return getChildren("note");
    }

    public void setNotes(List list)
    {
        comments = list;
    }

    /**
     * mq:comment and comment entries are removed from the first matching container and from the
     * cached list. The container itself is removed once it holds no more entries of that kind. Any
     * other element is removed as a direct child.
     */
    public void removeNote(XMLElement note)
    {
        String name = note.getName();
        
        if (name.equals("mq:comment"))
        {
            List mqcomments = getChildren("mq:comments");
            if (mqcomments.isEmpty() == false)
            {
                XMLElement commentsElement = (XMLElement)mqcomments.get(0);
                commentsElement.removeChild(note);
            
                if (comments != null)
                    comments.remove(note);
            
                List commentElement = commentsElement.getChildren("mq:comment");
                if (commentElement.isEmpty() == true)
                    removeChild(commentsElement);
            }
        }
        else
        if (name.equals("comment"))
        {
            // This local list hides the comments field, which is why the field is reached through
            // this.comments below.
            List comments = getChildren("comments");
            if (comments.isEmpty() == false)            
            {
                XMLElement commentsElement = (XMLElement)comments.get(0);
                commentsElement.removeChild(note);

                if (this.comments != null)
                    this.comments.remove(note);

                List commentElement = commentsElement.getChildren("comment");
                if (commentElement.isEmpty() == true)
                    removeChild(commentsElement);
            }
        }
        else
            removeChild(note);
    }

    public List getContextGroups()
    {
        return getChildren("context-group");
    }

    public String getContext()
    {
        return context;
    }

    /** Set unit context.@param s - context string. */
    public void setContext(String s)
    {
        context = s;
    }

    public List getCountGroups()
    {
        return getChildren("count-group");
    }

    public List getAltTrans()
    {
        return getChildren("alt-trans");
    }

    /** List of the target segment problems.*/
    private List issues;

    /** Add problem or suggestion to the translation unit.*/
    @Override
    public void addIssue(Issue issue)
    {
        // issues starts as null, so setIssues must run before the first call.
        issues.add(issue);
    }

     /** Returns the list of target segment errors, problems or suggestions.@return List - list of QA issues. */
    @Override
    public List getIssues()
    {
        return issues;
    }

     /** Initialize the list of target segment errors, problems or suggestions.*/
    @Override
    public void setIssues()
    {
       // Replaces any earlier list, so it also discards issues that were already collected.
       issues = new ArrayList(2);
    }

    /**
     * Collects values from the source, then rewrites target matches in order. Assuming the number
     * pattern matches each integer, source "Page 12 of 30", target "Seite 10 von 20" and
     * placeableTargetReplacementList [0, 1] give "Seite 12 von 30". Needs that static list to be
     * non-null.
     */
    public String replacePlaceablesInTarget(String source, String target)
    {
        ArrayList slist = new ArrayList();
        Pattern np = NumbersHelper.getNumberPattern();

        // In numbers-only mode each source number is collected, replaced by its locale format when
        // formatting is on and that format differs.
        if (AppPreferences.propagateNumbers == true && AppPreferences.propagateNontranslatables == false)
        {
            Matcher ms = np.matcher(source);
            while (ms.find())
            {
                String s = ms.group();

                if (AppPreferences.formatnumbers == true)
                {
                    String t = NumbersHelper.formatLocaleNumber(s);
                    if (s.equals(t) == false)
                    {
                        slist.add(t);
                    }
                    else
                    {
                        slist.add(s);
                    }                   
                }
                else
                {
                    slist.add(s);
                }
            }
        }
        // In non-translatable mode the values are matches of this unit's own patterns, taken
        // pattern by pattern in the order they were added.
        if (AppPreferences.propagateNontranslatables == true)
        {
            if (placeables != null)
            {
                if (placeables != null)
                {
                    Iterator iterator = placeables.iterator();
                    while (iterator.hasNext())
                    {
                        Pattern next = (Pattern)iterator.next();
                        Matcher ms = next.matcher(source);
                        while (ms.find())
                        {
                            slist.add(ms.group());
                        }
                    }
                }
            }
        }

        int k = 0;
        int i = 0;
        
        // The i-th target match uses entry i of the replacement list as an index into the source
        // values. An entry of -1, or an index out of range, leaves that match as it was.
        if (AppPreferences.propagateNumbers == true && AppPreferences.propagateNontranslatables == false)
        {
            Matcher mt = np.matcher(target);

            StringBuffer sb = new StringBuffer();
            while (mt.find())
            {
                if (placeableTargetReplacementList.size() > i)
                {
                    int j = (Integer)placeableTargetReplacementList.get(i);
                    if (j != -1 && j < slist.size())
                    {
                        String s = (String)slist.get(j);
                        mt.appendReplacement(sb, Matcher.quoteReplacement(s));
                        ++k;
                    }
                    else
                        mt.appendReplacement(sb, Matcher.quoteReplacement(mt.group()));
                }
                else
                    mt.appendReplacement(sb, Matcher.quoteReplacement(mt.group()));
                i++;
            }
            mt.appendTail(sb);
            target = sb.toString();
        }

        // The target matches use the current global placeable patterns, applied one after another
        // to the rewritten text. i keeps counting across patterns, so the list entries run over
        // all matches in turn.
        if (AppPreferences.propagateNontranslatables == true)
        {
            List patterns = translator.Placeables.getCurrentPlaceablePatterns();
            if (patterns != null)
            {
                Iterator iterator = patterns.iterator();
                while (iterator.hasNext())
                {
                    Pattern next = (Pattern)iterator.next();
                    Matcher mt = next.matcher(target);
                    StringBuffer sb = new StringBuffer();
                    while (mt.find())
                    {

                        if (placeableTargetReplacementList.size() > i)
                        {
                            int j = (Integer)placeableTargetReplacementList.get(i);
                            if (j != -1 && j < slist.size())
                            {
                                String s = (String)slist.get(j);
                                mt.appendReplacement(sb, Matcher.quoteReplacement(s));
                                ++k;
                            }
                            else
                                mt.appendReplacement(sb, Matcher.quoteReplacement(mt.group()));
                        }
                        else
                            mt.appendReplacement(sb, Matcher.quoteReplacement(mt.group()));

                        i++;
                    }
                    mt.appendTail(sb);
                    target = sb.toString();
                }
            }
        }

        // Returns null unless every list entry led to a replacement. With [0, -1] only one of two
        // replacements happens, so the result is null. It is also null when both propagation
        // preferences are off.
        if (k == 0 || k != placeableTargetReplacementList.size()) return null;

        return target;
    }

    /**
     * Patterns are kept in the order added. addPlaceablePattern creates the list on first use.
     */
    public void addPlaceablePattern(Pattern p)
    {
        if (placeables == null)
            placeables = new ArrayList(4);
        placeables.add(p);
    }
    
    int mrkID;
    
    private void updateMrkTagComment()
    {        
        // Needs a target whenever a comment is pending. The pending comment is cleared even when
        // the target has no seg mrk to receive it.
        if (SDLComment != null)
        {
            XMLElement target = this.getTarget();
            List mrks = target.getChildren("mrk");
            if (mrks.isEmpty() != true)
            {
                // Only the first direct mrk child of the target is considered, and only when its
                // mtype is seg.
                XMLElement mrk = (XMLElement)mrks.get(0);
                                
                String mtype = mrk.getAttribute("mtype");
                if (mtype != null && mtype.equals("seg"))
                {                        
                    List contents = mrk.getChildren();

                    if (contents != null)
                    {
                        Iterator iterator = contents.iterator();
                        while (iterator.hasNext())
                        {
                            Object next = iterator.next();
                            // All content of the seg marker moves inside the comment element, and
                            // the comment then becomes the marker's only child. The commented text
                            // is now nested one level deeper.
                            SDLComment.addChild(next);
                        }
                        contents.clear();
                        mrk.addChild(SDLComment);
                    }
                } 
                                                
            }            
            SDLComment = null;
        }
    }
    
    public void removeMrkTagComment(XMLElement docInfo)
    {
        // Needs a target. Only the first direct mrk child of the target is examined, and only when
        // it is a seg marker.
        XMLElement target = this.getTarget();
        List mrks = target.getChildren("mrk");
        if (mrks.isEmpty() != true)
        {
            XMLElement mrk = (XMLElement)mrks.get(0);
                                
            String mtype = mrk.getAttribute("mtype");
            if (mtype != null && mtype.equals("seg"))
            {                        
                List contents = mrk.getChildren("mrk");

                if (contents != null)
                {   
                    boolean removed = false;
                    Iterator iterator = contents.iterator();                    
                    while (iterator.hasNext())
                    {
                        Object next = iterator.next();
                        if (next instanceof XMLElement)
                        {
                            XMLElement mrk2 = (XMLElement)next;
                            String attr = mrk2.getAttribute("mtype");
                            // Unwraps each x-sdl-comment marker. Its contents are appended at the
                            // end of the seg marker, not at the comment's former position.
                            if (attr != null && attr.equals("x-sdl-comment"))                            
                            {
                                removed = true;
                                
                                mrk.removeChild(next);
                                
                                List contents2 = mrk2.getChildren();
                                if (contents2 != null)
                                {
                                    Iterator iterator2 = contents2.iterator();
                                    while (iterator2.hasNext())
                                    {
                                        Object next2 = iterator2.next();                                
                                        mrk.addChild(next2);
                                    }
                                }
                                
                                // The definition whose id equals the marker's sdl:cid is deleted
                                // from the first cmt-defs container of docInfo. A container left
                                // empty is removed as well.
                                String uuid = mrk2.getAttribute("sdl:cid");
                                if (uuid != null)
                                {
                                    List list = docInfo.getChildren("cmt-defs");
                                    if (list != null && list.isEmpty() == false)
                                    {
                                        DefaultXMLElement cmtDefs = (DefaultXMLElement)list.get(0);
                                        List list2 = cmtDefs.getChildren();
                                        Iterator iterator2 = list2.iterator();
                                        while (iterator2.hasNext())
                                        {
                                            Object next2 = iterator2.next();
                                            if (next2 instanceof XMLElement == false)
                                            continue;
                                            XMLElement cmtDef = (XMLElement)next2;
                                            String id = cmtDef.getAttribute("id");
                                            if (id != null && id.equals(uuid))
                                            {
                                                iterator2.remove();                                        
                                                break;
                                            }
                                        }
                                        if (list2.isEmpty())
                                        docInfo.removeChild(cmtDefs);
                                    }
                                }
                            }                                
                        }                           
                   }
                   // After any removal, the change is copied into the parent unit. The cached
                   // notes are dropped, so getNotes reads the note children again.
                   if (removed == true)
                   {
                       updateParentTargetSegment();
                       comments = null;
                   }
                }
            }
        }        
    }
}
