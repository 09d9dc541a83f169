/*
 * Represents a TMX translation unit as an XML element: tuv children are kept as ordinary children
 * and also indexed by lowercase primary language code in an insertion-ordered map, so getTUV and
 * getSegment find a variant by "en" or "en-GB" alike. It also holds a link to another unit,
 * previous and next units, a tag array and a perfect-match string, writes itself back out as XML
 * and lists its typed properties.
 */
package translator.tmx;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import translator.DefaultXMLElement;
import translator.TranslationUnit;
import translator.XMLElement;

public class TMXUnit extends DefaultXMLElement implements TranslationUnit, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Keys are the language before any '-', lowercased; a later tuv with the same key replaces the
     * earlier map entry while both stay children.
     */
    private LinkedHashMap tuvs;
    private TranslationUnit link;
    TranslationUnit previousTU;
    TranslationUnit nextTU;
    private int[] tags;
    private String perfectMatch;
    public boolean state;
    private int projectID;

    public TMXUnit(int projectID) {
        super(4,0);
        tuvs = new LinkedHashMap(2);
        this.projectID = projectID;
    }

      public int getProjectID(){
        return projectID;
    }
    
     public boolean getState(){
        return state;
    }

    public TranslationUnit getPreviousTranslationUnit(){
        return previousTU;
    }

    public TranslationUnit getNextTranslationUnit(){
        return nextTU;
    }

    public void setAttribute(String type, String value) {
        super.setAttribute(type, value);
    }

    public void addChild(Object o) {

        // Objects that are not an XMLElement are ignored; a child named "tuv" must be a
        // TMXUnitVariant or the cast fails.
        if (o instanceof XMLElement) {
            XMLElement xml = (XMLElement) o;
            String name = xml.getName();

            if (name.equals("tuv")) {
                TMXUnitVariant tuv = (TMXUnitVariant) xml;
                addTUV(tuv);
            } else {
                super.addChild(xml);
            }
        }
    }

    public void addTUV(TMXUnitVariant tuv) {

        String lang = tuv.getLanguage();
        // A tuv without a language is still added as a child but cannot be found by getTUV or
        // getSegment.
        if (lang != null) {
            int i = lang.indexOf('-');
            if (i != -1) {
                tuvs.put(lang.substring(0,i).toLowerCase(), tuv);
            } else {
                tuvs.put(lang.toLowerCase(), tuv);
            }
        }
        super.addChild(tuv);
    }

    public TMXUnitVariant getTUV(String lang) {
        // lang must be non-null; "EN-us" is looked up as "en".
        int i = lang.indexOf('-');
        if(i != -1){
            lang = lang.substring(0,i).toLowerCase();
        }else{
            lang = lang.toLowerCase();
        }
        TMXUnitVariant tuv = (TMXUnitVariant) tuvs.get(lang);
        return tuv;
    }

    public Collection getTMXUnitVariants() {
        return tuvs.values();
    }

    public String getSegment(String lang){
        int i = lang.indexOf('-');
        if(i != -1){
            lang = lang.substring(0,i).toLowerCase();
        }else{
            lang = lang.toLowerCase();
        }
        TMXUnitVariant tuv = (TMXUnitVariant) tuvs.get(lang);
        // A missing language yields an empty string rather than null.
        if(tuv != null)
            return tuv.getSegmentText();
        return "";
    }

    public void setLink(TranslationUnit tu) {
        link = tu;
    }

    public TranslationUnit getLink(){
        return link;
    }

    public boolean hasLink(){
        if(link == null){
            return false;
        }else{
            return true;
        }
    }

    public boolean hasParent(){
        // Always reports no parent.
        return false;
    }

    public void setTags(int[] tags){
        this.tags = tags;
    }

    public int[] getTags(){
        return tags;
    }
    
    public String getPerfectMatch(){
        return perfectMatch;
    }
    
    public void setPerfectMatch(String s){
        this.perfectMatch = s;
    }
    
    public String getXMLFormat() {
        StringBuilder sb = new StringBuilder();
        String name = getName();
        // Output starts with a newline; attributes follow the map's iteration order, and every
        // child must be a DefaultXMLElement for the cast below.
        sb.append("\n<").append(name);
        Map attrMap = getAttributes();
        if (attrMap != null) {
            Set set = attrMap.keySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                sb.append(" ");
                String s = (String) i.next();
                // Attribute values are written with quotes, ampersands and angle brackets escaped.
                sb.append(s).append('=').append('"').append(escapeAttribute((String) attrMap.get(s))).append('"');
            }
        }
        sb.append(">");
        List children = getChildren();
        if (children != null) {
            Iterator i = children.iterator();
            while (i.hasNext()) {
                DefaultXMLElement elem = (DefaultXMLElement) i.next();
                String s = elem.getXMLFormat();
                sb.append(s);
            }
        }
        sb.append("</").append(name).append(">");
        return sb.toString();
    }

    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        // Ampersands are replaced first so the entities added afterwards are not escaped again;
        // a"b&c becomes a&quot;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public Object[] getProperties(){
        List properties = getChildren("prop");
        // The array is sized to all prop children, but only those with a type attribute and
        // non-null first content get an entry {type, text}, packed from index 0, and the unused
        // trailing slots stay null. Example: three props with the middle one untyped give entries
        // at 0 and 1 and null at 2. With no props, null is returned.
        if(properties.size()>0){
            Object[] props = new Object[properties.size()];
            XMLElement xprop;
            int propIndex=0;
            for(int i=0; i<properties.size(); i++){
                xprop = (XMLElement) properties.get(i);
                String type = xprop.getAttribute("type");
                if(type != null){
                    Object o = xprop.getContent(0);
                    if(o != null){
                        String text = o.toString();
                        String[] arr = {type, text};
                        props[propIndex]=arr;
                        propIndex++;
                    }
                }
            }
            return props;
        }
        return null;
    }
}
