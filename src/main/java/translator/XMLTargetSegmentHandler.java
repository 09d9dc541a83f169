package translator;

import java.io.CharArrayWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import translator.xliff.CDATA;

/**
 * SAX handler that rebuilds a target segment from markup using placeholder tags. It works like
 * XMLSourceSegmentHandler, but each tag name is looked up in the target map first and then in the
 * source map: the target's own elements win, and source tags placed into the target are found in
 * the source map. The xtag0 element wraps everything, and its children replace the children of
 * the parent element.
 */
public class XMLTargetSegmentHandler extends DefaultHandler {

    protected CharArrayWriter contents = new CharArrayWriter();
    protected Stack deck = new Stack();
    /**
     * parent must be set before parsing, because the end of xtag0 writes into it. root is set at
     * the start of xtag0.
     */
    private XMLElement parent, root;
    /**
     * The maps take a placeholder name to the original element. setMaps must be called before
     * parsing.
     */
    private HashMap sm, tm;

    public void setParent(XMLElement tu) {
        parent = tu;
    }

    public void setMaps(HashMap sm, HashMap tm) {
        this.sm = sm;
        this.tm = tm;
    }

    public void startDocument() throws SAXException {
        // The stack and text buffer are cleared so one handler can parse several segments in turn.
        deck.clear();
        contents.reset();
    }

    public void endDocument() throws SAXException {
    }

    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attr)
                             throws SAXException {
        XMLElement txml, xml = new DefaultXMLElement();

        // The wrapper gets no name, which is why endElement checks the name for null.
        if (qName.equals("xtag0")) {
            root = xml;
        } else {
            txml = (XMLElement) tm.get(qName);
            if (txml == null) {
                txml = (XMLElement) sm.get(qName);
            }

            // A placeholder found in neither map stops the whole parse.
            if (txml == null) {
                throw new SAXException("The tag " + qName + " is not found");
            }

            String n = txml.getName();
            // Project type 3 keeps CDATA sections as CDATA nodes.
            if (AppPreferences.projectType == 3 && n.equals("!CDATA")) {
                xml = new CDATA();
            }
            xml.setName(n);
            // An ntr placeholder carries only its text content, held at content index 0.
            if (n.equals("ntr")) {
                // Attributes and children of an ntr element are not taken, only its text.
                xml.setContent(0, txml.getContent(0));
            } else {
                LinkedHashMap m = txml.getAttributes();
                if (m != null) {
                    Set set = m.keySet();
                    for (Iterator it = set.iterator(); it.hasNext(); ) {
                        String key = it.next().toString();
                        String value = m.get(key).toString();
                        xml.setAttribute(key, value);
                    }
                }
                // Inline tags keep their inner children, so their original markup is rebuilt
                // intact.
                if (n.equals("ut") || n.equals("bpt") || n.equals("ept") || n.equals("it") || n.equals("ph")) {
                    List list = txml.getChildren();
                    for (Iterator it = list.iterator(); it.hasNext(); ) {
                        xml.addChild(it.next());
                    }
                }
            }
        }
        // Text collected before this start tag belongs to the enclosing element.
        if (contents.size() > 0) {
            if (!deck.empty()) {
                XMLElement pxml = (XMLElement) deck.peek();
                pxml.addChild(contents.toString());
            }
        }

        deck.push(xml);
        // Resetting here keeps the same text from being added again at the next tag.
        contents.reset();
    }

    public void endElement(String namespaceURI, String localName,
                           String qName)
                           throws SAXException {

        XMLElement childXml = (XMLElement) deck.pop();
        // Text before an end tag is the last child of the element that closes.
        if (contents.size() > 0) {
            childXml.addChild(contents.toString());
        }

        if (!deck.empty()) {
            XMLElement xml = (XMLElement) deck.peek();
            String n = childXml.getName();
            // The text of an ntr node is merged into the previous text child when there is one.
            if (n != null && n.equals("ntr")) {
                List ch = xml.getChildren();
                if (ch.size() > 0) {
                    Object ob = xml.getContent(ch.size() - 1);
                    if (ob instanceof String) {
                        // Merging keeps adjacent text as one string: "a" followed by ntr "b"
                        // becomes one child "ab".
                        String s = ob.toString() + childXml.getContent(0);
                        xml.setContent(ch.size() - 1, s);
                    } else {
                        xml.addChild(childXml.getContent(0));
                    }
                } else {
                    xml.addChild(childXml.getContent(0));
                }
            } else {
                xml.addChild(childXml);
            }
        }
        // At the closing wrapper the parent's old children are replaced by the rebuilt ones.
        if (qName.equals("xtag0")) {
            // A parse that throws before this point leaves the parent's children untouched.
            List list = parent.getChildren();
            if (list != null && list.size() > 0) {
                list.clear();
            }
            List rlist = root.getChildren();
            Iterator it = rlist.iterator();
            while (it.hasNext()) {
                parent.addChild(it.next());
            }
        }
        contents.reset();
    }

    public void characters(char[] ch, int start, int length)
                           throws SAXException {
        contents.write(ch, start, length);
    }
}
