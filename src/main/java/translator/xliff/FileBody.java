/*
 * Keeps the body of one XLIFF file as an XML element, with a flat list of registered translation
 * units beside the tree of groups, binary units and units. The addTransUnit methods place a unit
 * into the current binary unit, else the current group, else the body. addSDLXliffTU registers
 * parsed units directly, and the one-argument addTransUnit and addSDLXliffTU both go through
 * addXfliffTU, which gives each unit a global ID, a per-file number and previous/next links. For
 * SDL-style units, addSDLXliffTU splits a unit into one child unit per seg mrk, pairing source and
 * target marks by position and reading lock, match and confirmation data from sdl:seg-defs. Other
 * helpers build locked-unit placeholders, renumber their ids and segment text into seg marks with
 * hashed definitions. The current group, binary unit and unit fields are shared state that decide
 * where later additions and removals go.
 */
package translator.xliff;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import translator.DefaultXMLElement;
import translator.Project;
import translator.XMLElement;

@SuppressWarnings("rawtypes")
public class FileBody extends DefaultXMLElement{
    /**
     * Container that addTransUnit and addBinaryUnit use when no binary unit is current; addGroup
     * and setCurrentGroup set it and also clear currentBU.
     */
    private Group currentGroup;
    private BinaryUnit currentBU;
    /**
     * Most recently parsed or added unit; getCurrentTU falls back to the last entry of tunits
     * while this is null.
     */
    private XLIFFUnit currentTU;
    /**
     * Set only by the one-argument addTransUnit, so resetLastTU can restore it after currentTU has
     * moved or been cleared.
     */
    private XLIFFUnit lastTU;
    /**
     * Flat list of registered units in registration order, independent of how they nest in groups
     * and binary units; the initial capacity only sizes the backing array.
     */
    private List tunits;
    private List bunits;
    /**
     * Starts at -1 until a caller sets an index.
     */
    private int reviewTUIndex = -1;
    /**
     * Created on first use by addSDLLockedElement; holds the x placeholders in the order their
     * locked ids were assigned.
     */
    private List lockedSDLElements;
    /**
     * Per-file counter behind each unit's number; addXfliffTU pre-increments it, so the first unit
     * gets 1.
     */
    public int unitNumber = 0;
    /**
     * Next suffix for a locked placeholder id, so the first one becomes locked1.
     */
    public int lockedID  = 1;
    private Pattern segPattern;

    public FileBody(){
        tunits = new ArrayList(500);
        bunits = new ArrayList();
        // Break points are tabs at the very start of the text, a period, exclamation mark,
        // question mark or colon followed by whitespace, or one of the CJK full stop, full-width
        // exclamation and full-width question marks, which need no following space.
        String seg="\\A\\t+|\\.\\s+|\\!\\s+|\\?\\s+|\\:\\s+|\u3002|\uFF01|\uFF1F";
        segPattern = Pattern.compile(seg);
    }
    public void setReviewTUIndex(int i){
        reviewTUIndex = i;
    }
    public int getReviewTUIndex(){
        return reviewTUIndex;
    }
    @Override
    @SuppressWarnings("unchecked")
    public void addChild(Object o){
        // Objects that are not XMLElements, such as text between elements, are dropped here.
        if (o instanceof XMLElement){
            XMLElement xml = (XMLElement) o;
            String name = xml.getName();
            // A parsed trans-unit joins the tree and becomes current but is not put into tunits
            // and gets no ID or number here.
            if (name.equals("trans-unit")){
                XLIFFUnit elem = (XLIFFUnit) xml;
                super.addChild(xml);
                currentTU = elem;
            }else if (name.equals("bin-unit")){
                BinaryUnit elem = (BinaryUnit) xml;
                addXliffBU(elem);
            }else if (name.equals("group")){
                addGroup(xml);
            }else{
                super.addChild(xml);
            }
        }
    }
    /**
     * Each call takes the next lockedID for the id and then advances the counter.
     */
    public void addSDLLockedElement(XMLElement element){
        if ( lockedSDLElements == null){
            lockedSDLElements = new ArrayList();
        }
        element.setAttribute("id", "locked"+ Integer.toString(lockedID));
        lockedSDLElements.add(element);
        lockedID++;
    }
    /**
     * For each element of col, finds the unit whose id equals the element's xid, among direct
     * children or one level down inside a group, and inserts a copy of it just before the
     * original. Returns one new x placeholder per match, filled from the front; when some xids
     * have no match, the trailing slots stay null.
     */
    XMLElement[] createSDLLockedElement(Collection col){
        int len = col.size();
        XMLElement[] xelems = new XMLElement[len];
        int index = 0;
        for (Iterator itc = col.iterator(); itc.hasNext(); ) {
            XMLElement selement = (XMLElement) itc.next();
            String xid = selement.getAttribute("xid");
            XLIFFUnit soureLockedTU = null;
            int sourceLockedTUIndex = -1;
            Group group = null;
            int i = 0;
            // i counts every direct child, not only units, so it is an insertion position among
            // the children.
            Iterator it = getChildren().iterator();
            search:
            while (it.hasNext()) {
                Object o = it.next();
                if (o instanceof XLIFFUnit){
                    XLIFFUnit tu = (XLIFFUnit) o;
                    String tuID = tu.getAttribute("id");
                    if (tuID != null && tuID.equals(xid)){
                        soureLockedTU = tu;
                        sourceLockedTUIndex = i;
                        // This plain break skips the ++i below, so i still points at the matched
                        // unit.
                        break;
                    }
                }else if (o instanceof Group){
                    Group gr = (Group) o;
                    int j = 0;
                    // j advances in the for header, so when break search fires it still holds the
                    // matched unit's position within the group.
                    for (Iterator it2=gr.getChildren().iterator(); it2.hasNext(); ++j) {
                        Object o2 = it2.next();
                        if (o2 instanceof XLIFFUnit){
                            XLIFFUnit tu = (XLIFFUnit) o2;
                            String tuID = tu.getAttribute("id");
                            if (tuID != null && tuID.equals(xid)){
                                soureLockedTU = tu;
                                sourceLockedTUIndex = j;
                                group = gr;
                                break search;
                            }
                        }
                    }
                }
                ++i;
            }
            if (soureLockedTU != null){
                String uuid = UUID.randomUUID().toString();
                XMLElement newElement = new DefaultXMLElement();
                newElement.setName("x");
                // Runs before xid is set; it assigns the locked id and records the placeholder for
                // later renumbering.
                addSDLLockedElement(newElement);
                String xid2 = "lockTU_" + uuid;
                newElement.setAttribute("xid", xid2);
                xelems[index] = newElement;
                ++index;
                int uid = soureLockedTU.getUnitID();
                int uno = soureLockedTU.getUnitNumber();
                // The copy keeps the original's unit ID and number, then takes every attribute of
                // the original, after which its id is replaced with the placeholder's xid so the
                // two are linked through XLIFFUnit.lockedTUs.
                XLIFFUnit newTU = new XLIFFUnit(soureLockedTU.getProjectID(), soureLockedTU.getFileID(),uid,1);
                newTU.setUnitNumber(uno);
                newTU.setName("trans-unit");
                newTU.setSource(soureLockedTU.getSource());
                Map attr = soureLockedTU.getAttributes();
                for (Iterator it1=attr.entrySet().iterator(); it1.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) it1.next();
                    String key = (String) entry.getKey();
                    String val = (String) entry.getValue();
                    newTU.setAttribute(key, val);
                }
                newTU.setAttribute("id", xid2);
                XLIFFUnit.lockedTUs.put(xid2, newTU);
                if (group != null){
                    // Inserting at the original's index puts the copy ahead of it and shifts the
                    // original one place later.
                    group.getChildren().add(sourceLockedTUIndex, newTU);
                }else{
                    getChildren().add(sourceLockedTUIndex, newTU);
                }
            }
        }
        return xelems;
    }
    /**
     * Keeps the numeric suffix of the first placeholder and renumbers each later one consecutively
     * from it. For example, if the first id is locked7, the second becomes locked8 and the third
     * locked9. If the first id is too short to carry a number, i stays 0, becomes 1, and the
     * second placeholder becomes locked1.
     */
    public void updateLockedIDs() {
        int i = 0;
        for (Iterator iterator = lockedSDLElements.iterator(); iterator.hasNext();) {
            XMLElement x = (XMLElement) iterator.next();
            if (i == 0){
                String id = x.getAttribute("id");
                if (id != null && id.length() > 5){
                    String lockNo = id.substring(6);
                    i = Integer.parseInt(lockNo);
                }
            }else{
                x.setAttribute("id", "locked"+ Integer.toString(i));
            }
            ++i;
        }
    }
    /**
     * Unlike setCurrentGroup, this leaves currentTU unchanged.
     */
    public void addGroup(XMLElement group) {
        super.addChild(group);
        currentGroup = (Group) group;
        currentBU = null;
    }
    public Group getCurrentGroup(){
        return currentGroup;
    }
    public void setCurrentGroup(Group group){
        currentGroup = group;
        currentBU = null;
        currentTU = null;
    }
    /**
     * Used while parsing; the binary unit goes straight into the body even when a group is
     * current, whereas addBinaryUnit nests it in the current group.
     */
    public void addXliffBU(BinaryUnit bunit){
        super.addChild(bunit);
        bunits.add(bunit);
        currentBU = bunit;
    }
    public void addBinaryUnit(BinaryUnit bunit){
        if (currentGroup != null) {
            currentGroup.addBinaryUnit(bunit);
        }else{
            super.addChild(bunit);
        }
        bunits.add(bunit);
        currentBU = bunit;
    }
    public void setCurrentBU(BinaryUnit bu){
        currentBU = bu;
    }
    public BinaryUnit getCurrentBU(){
        return currentBU;
    }
    public void setCurrentTU(XLIFFUnit tu){
        currentTU = tu;
    }
    /**
     * Lazily picks the last registered unit when none is current; stays null while tunits is
     * empty.
     */
    public XLIFFUnit getCurrentTU(){
        if (currentTU == null){
            int count = getTUCount();
            if (count > 0){
                currentTU = (XLIFFUnit)  getTransUnits().get(count-1);
            }
        }
        return currentTU;
    }
    public XLIFFUnit getlastTU(){
        return lastTU;
    }
    public void resetLastTU(){
        if (lastTU != null){
            setCurrentTU(lastTU);
        }
    }
    /**
     * While a group is current this returns only that group's binary units, not the file-wide
     * list.
     */
    public List getBinaryUnits() {
        if (currentGroup != null) {
            return currentGroup.getBinaryUnits();
        }
        return bunits;
    }
    public int getTUCount(){
       return tunits.size();
    }
    public int getBUCount(){
       return bunits.size();
    }
    /**
     * Depth-first, collecting mrk elements with mtype seg in document order; it never descends
     * into any mrk, so seg marks nested inside another mrk are not collected.
     */
    private void extractSDLSegments(XMLElement elem, @SuppressWarnings("rawtypes") List list){
        List ch=elem.getChildren();
        for (int i =0; i<ch.size();i++) {
            Object o=ch.get(i);
            if (o instanceof XMLElement) {
                XMLElement xelem=(XMLElement) o;
                if (xelem.getName().equals("mrk")) {
                    String attr=xelem.getAttribute("mtype");
                    if (attr != null && attr.equals("seg")) {
                        list.add(xelem);
                    }
                }else{
                   extractSDLSegments(xelem, list);
                }
            }
        }
    }
    /**
     * Walks the target tree and replaces each seg mrk, at the same index, with a childless copy
     * carrying the same name and attributes, recording each copy in targetSegMarks in order; other
     * elements are walked recursively.
     */
    private void createSDLEmptySegments(List targetElements, @SuppressWarnings("rawtypes") List targetSegMarks){
        for (int i=0; i<targetElements.size(); i++) {
            Object o=targetElements.get(i);
            if (o instanceof XMLElement) {
                XMLElement m=(XMLElement) o;
                String attr=m.getAttribute("mtype");
                if (attr != null && attr.equals("seg")) {
                    DefaultXMLElement tmark=new DefaultXMLElement();
                    tmark.setName(m.getName());
                    LinkedHashMap amap=m.getAttributes();
                    Set keys=amap.keySet();
                    for (Iterator it=keys.iterator(); it.hasNext();) {
                        String key=(String) it.next();
                        String value=(String) amap.get(key);
                        tmark.setAttribute(key, value);
                    }
                    targetElements.set(i, tmark);
                    targetSegMarks.add(tmark);
                }else{
                    List targetElem=m.getChildren();
                    if (!targetElem.isEmpty()){
                         createSDLEmptySegments(targetElem,targetSegMarks);
                    }
                }
            }
        }
    }
    /**
     * Each child element gets a new element with the same name and attributes, filled recursively,
     * while non-element children such as text are added as the same objects. Existing children of
     * target are kept and the copies are appended after them.
     */
    private void copySDLSourceToTarget(XMLElement source,XMLElement target) {
        List sourceElements=source.getChildren();
        for (int i=0;i<sourceElements.size();i++) {
            Object o=sourceElements.get(i);
            if (o instanceof XMLElement) {
                XMLElement sx=(XMLElement) o;
                XMLElement tx=new DefaultXMLElement();
                tx.setName(sx.getName());
                LinkedHashMap amap=sx.getAttributes();
                Set keys=amap.keySet();
                for (Iterator it=keys.iterator(); it.hasNext();) {
                    String key=(String) it.next();
                    String value=(String) amap.get(key);
                    tx.setAttribute(key, value);
                }
                target.addChild(tx);
                copySDLSourceToTarget(sx, tx);
            }else{
                target.addChild(o);
            }
        }
    }
    /**
     * Running mid counter shared by all units of this file, so mark ids keep rising across units
     * instead of restarting at 1.
     */
    private int mid = 0;
    /**
     * Set after the first mismatch dialog so the dialog appears at most once per file body.
     */
    private boolean SDLSegmentationError;
    /**
     * Tail of the chain of registered units; addXfliffTU links each new unit after it.
     */
    private XLIFFUnit loadedTU;

    /**
     * The definition's id matches the mrk's mid and carries the hash of the segment text under
     * SegmentIdentityHash, marked Translated.
     */
    private void createSegmentDefElement(String id, String hashedString, XMLElement segDefsElement){
        XMLElement segElement=new DefaultXMLElement();
        segElement.setName("sdl:seg");
        segElement.setAttribute("id", id);
        segElement.setAttribute("conf", "Translated");
        segDefsElement.addChild(segElement);
        XMLElement segValueElement=new DefaultXMLElement();
        segValueElement.setName("sdl:value");
        String hash=hashSDLString(hashedString);
        segValueElement.setAttribute("key", "SegmentIdentityHash");
        segValueElement.setContent(0, hash);
        segElement.addChild(segValueElement);
    }
    /**
     * Pre-increments mid, so the first mark of a file gets mid 1.
     */
    private XMLElement createMarkElement(){
        mid++;
        XMLElement mrkElement=new DefaultXMLElement();
        mrkElement.setName("mrk");
        mrkElement.setAttribute("mtype", "seg");
        String id=Integer.toString(mid);
        mrkElement.setAttribute("mid", id);
        return mrkElement;
    }
    /**
     * Concatenates text depth-first across nested elements and drops the tags, so a mark holding
     * Hi followed by a g holding you yields "Hi you".
     */
    private String getStringContent(XMLElement e){
        StringBuffer sb=new StringBuffer();
        List elems=e.getChildren();
        for (Iterator iterator=elems.iterator(); iterator.hasNext();) {
            Object o=iterator.next();
            if (o instanceof String) {
                sb.append(o.toString());
            }else{
                XMLElement elem=(XMLElement)o;
                String s=getStringContent(elem);
                sb.append(s);
            }
        }
        return sb.toString();
    }
    /**
     * Splits the text children of source into seg marks at each segPattern match, keeping the
     * whitespace after a break outside any mark, then rebuilds source's children from the result
     * and adds an sdl:seg definition for each top-level seg mark. Trace with startTag true and
     * text "Hi. Bye": a mark opens first, ". " matches at 2 to 4, the mark gets "Hi.", the space
     * goes outside, and a new mark takes "Bye".
     */
    private void segmentSDLTagContent(XMLElement source, XMLElement parentMrk, XMLElement segDefsElement, boolean startTag) {
        XMLElement mainElement=new DefaultXMLElement();
        XMLElement mrkElement;
        if (parentMrk != null){
            // Text of a g inside an open mrk stays within the g itself.
            mrkElement = mainElement;
        }else if(startTag){
            mrkElement=createMarkElement();
            mainElement.addChild(mrkElement);
        }else{
            mrkElement = null;
        }
        List elems=source.getChildren();
        for (Iterator iterator=elems.iterator(); iterator.hasNext();) {
            Object next=iterator.next();
            if (next instanceof XMLElement) {
                XMLElement e=(XMLElement) next;
                String n=e.getName();
                if (n.equals("g")) {
                    if(mrkElement != null){
                        mrkElement.addChild(next);
                    }else{
                        mainElement.addChild(next);
                    }
                    // The g already sits in the new structure, and segmenting its children now
                    // means the final copy below picks up their rewritten form.
                    segmentSDLTagContent(e, mrkElement, segDefsElement, false);
                }else if(mrkElement != null){
                    mrkElement.addChild(next);
                }else{
                    mainElement.addChild(next);
                }
            }else{
                String string=(String) next;
                Matcher m=segPattern.matcher(string);
                int from=0;
                while (m.find()) {
                    int start=m.start();
                    int end=m.end();
                    // A match at position 0, such as leading tabs, is kept outside any mark.
                    if (start == 0) {
                        String g=m.group();
                        mainElement.addChild(g);
                        from=end;
                    }else{
                        // Moving start past the first matched character keeps the punctuation in
                        // the segment; a CJK mark matches one character, so start then equals end
                        // and no whitespace is emitted.
                        if(start<end){
                            start++;
                        }
                        if (mrkElement == null) {
                            mrkElement=createMarkElement();
                            mainElement.addChild(mrkElement);
                        }
                        String sub=string.substring(from,start);
                        mrkElement.addChild(sub);
                        if(start<end){
                            String space=string.substring(start,end);
                            mainElement.addChild(space);
                        }
                        from=end;
                        // Clearing the mark makes the next text open a fresh segment with a new
                        // mid.
                        mrkElement=null;
                    }
                }
                // Text after the last break, or text with no break at all, goes into the open mark
                // or a new one.
                if (from < string.length()) {
                    if (mrkElement == null) {
                        mrkElement=createMarkElement();
                        mainElement.addChild(mrkElement);
                    }
                    String sub=string.substring(from);
                    mrkElement.addChild(sub);
                }
            }
        }
        // Children are replaced by a copy of mainElement's, so source keeps its identity while its
        // content becomes the segmented form.
        source.getChildren().clear();
        copySDLSourceToTarget(mainElement,  source);
        // Only direct children are checked here; seg marks inside a g got their definitions from
        // the recursive call for that g.
        List selems = source.getChildren("mrk");
        for (Iterator iterator = selems.iterator(); iterator.hasNext();) {
            Object o = iterator.next();
            if (o instanceof XMLElement){
                XMLElement e = (XMLElement) o;
                String type = e.getAttribute("mtype");
                if (type != null && type.equals("seg")){
                    String id = e.getAttribute("mid");
                    String content = getStringContent(e);
                    createSegmentDefElement(id, content, segDefsElement);
                }
            }
        }
    }
    /**
     * Adds an empty sdl:seg-defs to the unit, then segments the source; when the source's only
     * child is a g, segmentation starts inside that g so the marks sit within it.
     */
    private void createSLDSegmentStructure2(XLIFFUnit unit) {
        XMLElement segDefsElement=new DefaultXMLElement();
        segDefsElement.setName("sdl:seg-defs");
        unit.addChild(segDefsElement);
        XMLElement source=unit.getSource();
        int s=source.getChildren().size();
        if (s==1) {
            Object o=source.getContent(0);
            if (o != null && o instanceof XMLElement) {
                XMLElement e=(XMLElement) o;
                String n=e.getName();
                if (n.equals("g")) {
                    source=e;
                }
            }
        }
        segmentSDLTagContent(source,null,segDefsElement, true);
    }

    /**
     * Wraps the whole source, or the content of its single g child, in one seg mark and writes a
     * matching sdl:seg definition, using the incremented mid as that mark's id.
     */
    private void createSLDSegmentStructure(XLIFFUnit unit) {
        mid++;
        XMLElement source=unit.getSource();
        int s=source.getChildren().size();
        if (s==1) {
            Object o=source.getContent(0);
            if (o != null && o instanceof XMLElement) {
                XMLElement e=(XMLElement) o;
                String n=e.getName();
                if (n.equals("g")) {
                    source=e;
                }
            }
        }
        XMLElement mrkElement=new DefaultXMLElement();
        mrkElement.setName("mrk");
        mrkElement.setAttribute("mtype", "seg");
        String id=Integer.toString(mid);
        mrkElement.setAttribute("mid", id);
        copySDLSourceToTarget(source, mrkElement);
        source.getChildren().clear();
        source.addChild(mrkElement);
        XMLElement segDefsElement=new DefaultXMLElement();
        segDefsElement.setName("sdl:seg-defs");
        unit.addChild(segDefsElement);
        XMLElement segElement=new DefaultXMLElement();
        segElement.setName("sdl:seg");
        segElement.setAttribute("id", id);
        segElement.setAttribute("conf", "Translated");
        segDefsElement.addChild(segElement);
        XMLElement segValueElement=new DefaultXMLElement();
        segValueElement.setName("sdl:value");
        // The hash covers the XML form of the rebuilt source, tags and mrk included, not just its
        // text.
        String hash=hashSDLString(source.getXMLFormat());
        segValueElement.setAttribute("key", "SegmentIdentityHash");
        segValueElement.setContent(0, hash);
        segElement.addChild(segValueElement);
    }
    /**
     * SHA-256 over the UTF-8 bytes, encoded as standard Base64, so each hash is 44 characters.
     * Returns null, after logging, only when the runtime has no SHA-256 digest.
     */
    private String hashSDLString(String org) {
        try {
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            byte [] hashbytes=digest.digest(org.getBytes(StandardCharsets.UTF_8));
            String encodedString=Base64.getEncoder().encodeToString(hashbytes);
            return encodedString;
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(FileBody.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    /**
     * Two lowercase hex digits per byte, padding a single digit with a leading 0, so the byte 0x0A
     * becomes "0a".
     */
    private static String bytesToHex(byte[] hash){
        StringBuilder hexString=new StringBuilder(2 * hash.length);
        for (int i=0; i < hash.length; i++) {
            String hex=Integer.toHexString(0xff & hash[i]);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
    /**
     * Adds to comments the Comment children of each comment record that an x-sdl-comment mrk under
     * e refers to, looked up in XLIFF.sdlCommentsMap by the mark's sdl:cid. Other elements,
     * including other mrk types, are searched recursively; a comment mark's own content is not
     * searched.
     */
    private void fetchSDLComments(XMLElement e, List comments) {
        List childern=e.getChildren();
        for (Iterator iterator=childern.iterator(); iterator.hasNext();) {
            Object next=iterator.next();
            if (next instanceof XMLElement) {
                XMLElement elem=(XMLElement) next;
                String name=elem.getName();
                if (name.equals("mrk")) {
                    String type=elem.getAttribute("mtype");
                    if (type==null || !type.equals("x-sdl-comment")) {
                        fetchSDLComments(elem, comments);
                        continue;
                    }
                    String id=elem.getAttribute("sdl:cid");
                    if (id!=null) {
                        List comms=(List) XLIFF.sdlCommentsMap.get(id);
                        if (comms != null) {
                            for (Iterator iterator1=comms.iterator(); iterator1.hasNext();) {
                                XMLElement next1=(XMLElement)iterator1.next();
                                List comment=next1.getChildren("Comment");
                                for (Iterator iterator2=comment.iterator(); iterator2.hasNext();) {
                                    Object next2=iterator2.next();
                                    comments.add(next2);
                                }
                            }
                        }
                    }
                }else{
                    fetchSDLComments(elem, comments);
                }
            }
        }
    }
    /**
     * With a target and seg marks in the source, each source mark becomes a child unit paired with
     * the target mark at the same index and enriched from sdl:seg-defs; otherwise the unit is
     * registered whole. A unit whose source text is empty is not registered.
     */
    public void addSDLXliffTU(XLIFF xliff,XLIFFUnit tunit) {
        XMLElement source=tunit.getSource();
        XMLElement target=tunit.getTarget();
        if (target != null) {
            @SuppressWarnings("unchecked")
            List sourceSegMarks=new ArrayList();
            List targetSegMarks=new ArrayList();
            extractSDLSegments(source, sourceSegMarks);
            extractSDLSegments(target, targetSegMarks);
            if (sourceSegMarks.size() > 0) {
                // Global flag recording that this project has SDL source segments.
                Project.hasSDLSourceSegments=true;
                // A count mismatch is repaired only when the target has no text: the target is
                // rebuilt from the source with each seg mark emptied, so both sides get the same
                // number of marks. A target with text keeps the mismatch.
                if (sourceSegMarks.size()!=targetSegMarks.size()) {
                    String s=tunit.getTargetText().trim();
                    if (s.length() == 0) {
                        target.getChildren().clear();
                        targetSegMarks.clear();
                        copySDLSourceToTarget(source, target);
                        createSDLEmptySegments(target.getChildren(), targetSegMarks);
                    }
                }
                if (sourceSegMarks.size()==targetSegMarks.size()) {
                    List sdlsegs=null;
                    // If the unit has more than one sdl:seg-defs element, the last one supplies
                    // the seg list.
                    List sdlsegsdefs=tunit.getChildren("sdl:seg-defs");
                    if (sdlsegsdefs != null) {
                        for (int k=0; k<sdlsegsdefs.size(); k++) {
                            Object object1=sdlsegsdefs.get(k);
                            if (object1 instanceof XMLElement) {
                                XMLElement xmle=(XMLElement) object1;
                                sdlsegs=xmle.getChildren("sdl:seg");
                            }
                        }
                    }
                    for (int i=0; i < sourceSegMarks.size(); i++) {
                        XMLElement ms=(XMLElement) sourceSegMarks.get(i);
                        // The -1 unit ID is a placeholder; addXfliffTU assigns the real ID if the
                        // segment is registered.
                        XLIFFUnit tu=new XLIFFUnit(tunit.getProjectID(),tunit.getFileID(), -1, 1);
                        tu.setName("trans-unit");
                        tu.setParentTU(tunit);
                        String mid=ms.getAttribute("mid");
                        // The sdl:seg whose id equals the mark's mid supplies lock, match percent,
                        // confirmation state and origin; the first matching seg ends the search.
                        if (mid != null && sdlsegs != null) {
                            for (int l=0; l < sdlsegs.size(); l++) {
                                Object object2=sdlsegs.get(l);
                                if (object2 instanceof XMLElement) {
                                    XMLElement xmle2=(XMLElement) object2;
                                    String id=xmle2.getAttribute("id");
                                    if (id != null && mid.equals(id)) {
                                        String s=xmle2.getAttribute("locked");
                                        if (s != null && s.equals("true")) {
                                            tu.locked=true;
                                        }
                                        String p=xmle2.getAttribute("percent");
                                        if (p != null) {
                                            // For example percent "100" becomes "100%", which also
                                            // records a match of 100 with type 1.
                                            tu.percent = p+"%";
                                            if (tu.percent.equals("100%")) {
                                                tu.setMatch(100, 1, false);
                                            }
                                        }
                                        String a=xmle2.getAttribute("conf");
                                        if (a != null) {
                                            // Confirmation levels map to states 1, 2 and 3; any
                                            // other conf value leaves the state unchanged.
                                            if (a.equals("Translated")) {
                                                tu.setState(1);
                                            }else if (a.equals("ApprovedTranslation")) {
                                                tu.setState(2);
                                            }else if (a.equals("RejectedTranslation")) {
                                                tu.setState(3);
                                            }
                                        }
                                        String origin=xmle2.getAttribute("origin");
                                        // Machine-translation origins record a match of type 4
                                        // with score -1; this call comes after the percent check.
                                        if (origin != null && (origin.equals("mt") || origin.equals("nmt") || origin.equals("amt"))) {
                                            tu.setMatch(-1, 4, false);
                                        }
                                        tu.setSDLSegment(xmle2);
                                        break;
                                    }
                                }
                            }
                        }
                        if (mid != null) {
                            tu.setSDLSegmentID(mid);
                        }
                        DefaultXMLElement tus=new DefaultXMLElement();
                        tus.setName("source");
                        tus.addChild(ms);
                        tu.setSource(tus);
                        DefaultXMLElement tut=new DefaultXMLElement();
                        tut.setName("target");
                        tu.setTarget(tut);
                        // The i-th target mark pairs with the i-th source mark regardless of their
                        // mid values.
                        XMLElement mt=(XMLElement) targetSegMarks.get(i);
                        tut.addChild(mt);
                        // Comment lookups are skipped entirely when no SDL comments were loaded.
                        if (!XLIFF.sdlCommentsMap.isEmpty()) {
                            List comments=new ArrayList(1);
                            fetchSDLComments(ms,comments);
                            fetchSDLComments(mt,comments);
                            if (!comments.isEmpty()) {
                                tu.setNotes(comments);
                            }
                        }
                        String con = tu.getSourceText();
                        if (con.length() > 0){
                            addXfliffTU(tu);
                            xliff.addToMemory(con, tu, false, false);
                        }
                    }
                }else if (!SDLSegmentationError) {
                    // When the counts still differ, no units are registered for this trans-unit.
                    JOptionPane.showMessageDialog(null, "Source and target segments do not match!","Error", JOptionPane.ERROR_MESSAGE);
                    SDLSegmentationError = true;
                }
            }else{
                // Without seg marks, a target whose only child is a CDATA section is emptied when
                // the source has no CDATA.
                List tlist = target.getChildren();
                if (tlist.size() == 1){
                    Object o = tlist.get(0);
                    if (o instanceof XMLElement){
                        XMLElement cd = (XMLElement) o;
                        String n = cd.getName();
                        if (n.equals("!CDATA")){
                            List sourceCDATA = source.getChildren("!CDATA");
                            if (sourceCDATA.isEmpty()){
                                tlist.remove(0);
                            }
                        }
                    }
                }
                String con = tunit.getSourceText();
                if (con.length() > 0){
                    addXfliffTU(tunit);
                    xliff.addToMemory(con, tunit, false, false);
                }
            }
        }else{
            String con = tunit.getSourceText();
            if (con.length() > 0){
                addXfliffTU(tunit);
                xliff.addToMemory(con, tunit, false, false);
            }
        }
    }
    /**
     * IDs come from the static XLIFF.unitCounter, so they keep rising across files, while
     * unitNumber restarts per file body. The unit only joins tunits and the previous/next chain;
     * placing it in the tree is the caller's job.
     */
    void addXfliffTU(XLIFFUnit tunit){
        int uid = ++XLIFF.unitCounter;
        tunit.setUnitID(uid);
        ++unitNumber;
        tunit.setUnitNumber(unitNumber);
        if (loadedTU != null){
            loadedTU.nextTU = tunit;
            tunit.previousTU = loadedTU;
        }
        loadedTU = tunit;
        tunits.add(tunit);
    }
    public synchronized void addTransUnit(XLIFFUnit tunit){
        // The current binary unit takes priority over the current group, which takes priority over
        // the body.
        if (currentBU != null){
            currentBU.addTransUnit(tunit);
        }else if (currentGroup != null){
            currentGroup.addTransUnit(tunit);
        }else{
            super.addChild(tunit);
        }
        // Registration follows placement; currentTU and lastTU both end up on the new unit.
        addXfliffTU(tunit);
        currentTU = tunit;
        lastTU = tunit;
    }
    @SuppressWarnings("unchecked")
    public synchronized void addTransUnit(int i, XLIFFUnit tunit){
        if (currentBU != null){
            currentBU.addTransUnit(i,tunit);
        }else if (currentGroup != null){
            currentGroup.addTransUnit(i,tunit);
        }else{
            List elems = super.getChildren();
            // The children also hold binary units and other elements, so the unit goes right
            // after the unit before position i in tunits.
            elems.add(i > 0 ? elems.indexOf(tunits.get(i - 1)) + 1 : 0, tunit);
        }
        tunits.add(i, tunit);
    }
    
    /**
     * Removal goes to the container that additions would use right now, so the current binary unit
     * or group must be the one holding tu.
     */
    public synchronized void removeTransUnit(XLIFFUnit tu){
        if (currentBU != null) {
            currentBU.removeTransUnit(tu);
        }else if (currentGroup != null) {
            currentGroup.removeTransUnit(tu);
        }else{
            super.removeChild(tu);
        }
        tunits.remove(tu);
    }
    /**
     * The current group, if set, is used regardless of currentBU, mirroring addBinaryUnit.
     */
    public synchronized void removeBinaryUnit(BinaryUnit bu){
        if (currentGroup != null) {
            currentGroup.removeBinaryUnit(bu);
        }else{
            super.removeChild(bu);
        }
        bunits.remove(bu);
        if (currentBU != null && currentBU.equals(bu)){
            currentBU = null;
        }
    }
    /**
     * Returns the live list, so changes the caller makes affect this body.
     */
    public List getTransUnits(){
        return tunits;
    }
    @SuppressWarnings("unchecked")
    public void clearFile() {
        List tus = getChildren();
        for (Iterator iterator = tus.iterator(); iterator.hasNext();) {
            Object next = iterator.next();
            if (next instanceof XLIFFUnit){
                iterator.remove();
            }
        }
        tunits.clear();
    }
}
