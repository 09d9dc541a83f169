/*
 * Represents one language variant of a translation unit as an XML element that holds its text in a
 * seg child, and reads that text back as plain text with entities resolved.
 */
package translator.tmx;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import translator.DefaultXMLElement;
import translator.XMLElement;
import translator.XMLHelper;

public class TMXUnitVariant extends DefaultXMLElement implements Serializable {

    public TMXUnitVariant() {
        super(0, 1);
    }

    @Override
    public void addChild(Object o) {
        if (o instanceof XMLElement) {
            super.addChild(o);
        }
    }

    @SuppressWarnings("unchecked")
    public XMLElement getSegment() {
        XMLElement elem = null;
        List children = getChildren("seg");
        if (children.size() > 0) {
            elem = (XMLElement) children.get(0);
        }
        return elem;
    }

    /**
     * Returns an empty string when there is no seg or the seg has no children.
     */
    public String getSegmentText() {
        XMLElement elem = getSegment();
        StringBuffer sb = new StringBuffer();
        if (elem != null) {
            List list = elem.getChildren();
            if (list.size() > 0) {
                getTextContent(list, sb);
            }
        }
        return sb.toString();
    }

    /**
     * Walks the children depth first, appending text with entities resolved and descending into
     * inline elements, so their markup is dropped but their text is kept.
     */
    private void getTextContent(List children, StringBuffer sb) {
        Iterator it = children.iterator();
        while (it.hasNext()) {
            Object object = it.next();
            if (object instanceof String) {
                String s = object.toString();
                s = XMLHelper.resolveEntitiesXML(s);
                sb.append(s);
            } else {
                XMLElement elem = (XMLElement) object;
                List list = elem.getChildren();
                if (list.size() > 0) {
                    getTextContent(list, sb);
                }
            }
        }
    }

    public void setSegment(XMLElement elem) {
        List children = getChildren("seg");
        if (children.size() > 0) {
            children.set(0, elem);
        } else {
            addChild(elem);
        }
    }

    /**
     * Reads xml:lang, falling back to lang; returns null when neither is set or the element has no
     * attributes.
     */
    public String getLanguage() {
        Map attrMap = getAttributes();
        if (attrMap != null) {
            String s = (String) attrMap.get("xml:lang");
            if (s == null) {
                s = (String) attrMap.get("lang");
            }
            return s;
        } else {
            return null;
        }
    }
}
