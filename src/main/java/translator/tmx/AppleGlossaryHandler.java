/*
 * Parses a glossary XML file with SAX, turning each element into an XMLElement tree held on a
 * stack, and turns every TranslationSet into at most one source/target term pair. Character data
 * collects in one shared buffer. When a child element starts, the buffer goes to the current
 * parent; when an element ends, it goes to that element; after either it is cleared. When a
 * TranslationSet closes, its base and tran children are matched on the primary subtag of their loc
 * attribute, and the pair goes either to the read-only unit map or into the TMX. startDocument
 * copies the encoding the parser reports onto the memory.
 */
package translator.tmx;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

import translator.DefaultXMLElement;
import translator.XMLElement;

/**
 * <p>Title: CAT</p>
 * <p>Description: Computer Aided Translation</p>
 */
public class AppleGlossaryHandler extends DefaultHandler {
	protected CharArrayWriter contents = new CharArrayWriter();
	protected Stack deck = new Stack();
	protected Memory memory;
	protected TMX tmx;
	private TMXReadOnlyUnitMap romap;      // unit map used in read-only mode
	protected String slang;                // source language code
	protected String tlang;                // target language code
	boolean readOnly;                      // load into the read-only map instead of updating the TMX
	
	private Locator2 locator;   // to identify the encoding XML file

	public AppleGlossaryHandler (Memory memory) {
		this.memory = memory;
		slang = memory.getSourceLangCode();
		// Region subtags are stripped, so "fr-CA" becomes "fr" and entries are matched by primary
		// language only.
		int i = slang.indexOf('-');
		if (i != -1)
		slang = slang.substring(0,i);
		tlang = memory.getTargetLangCode();
		i = tlang.indexOf('-');
		if (i != -1)
		tlang = tlang.substring(0,i);
		readOnly = memory.isReadOnly();
		tmx = memory.getTMX();
		if (readOnly) {
			// In read-only mode the TMX's unit map must be a TMXReadOnlyUnitMap, or this cast
			// throws.
			romap = (TMXReadOnlyUnitMap)tmx.getTUMap();
		}					
	}
    
	/** Provide an existing Locator which can be used to identify the encoding. */

	public void setDocumentLocator(Locator locator)
    {
        // Only Locator2 exposes getEncoding; with a plain Locator the field stays null and
        // startDocument records no encoding.
        if (locator instanceof Locator2)
        this.locator = (Locator2)locator;
    }

    public void startDocument () throws SAXException {
        if (locator != null) {
            String enc = locator.getEncoding();
            // Any reported name beginning with "UTF-8" is stored as plain "UTF-8".
            if(enc != null && enc.startsWith("UTF-8")) {
                enc = "UTF-8";
            }
            memory.encoding = enc;
        }
    }    

    public void endDocument () throws SAXException {
    }

	public void startElement (String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
	{
		XMLElement xml = new DefaultXMLElement(attr.getLength(),1);
		for(int i=0; i<attr.getLength(); i++) {
			xml.setAttribute(attr.getQName(i), attr.getValue(i));
		}
		// Text read before this child begins belongs to the parent, so it is attached there before
		// the buffer is reset; this keeps text and child elements in document order.
		if (contents.size()>0 && !deck.empty()) {
			XMLElement pxml = (XMLElement) deck.peek();
			pxml.addChild(contents.toString());
		}			
		xml.setName(qName);
		deck.push(xml);
		contents.reset();
	}

	public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
		XMLElement xml = (XMLElement) deck.pop();
		if (contents.size()>0) {
			xml.addChild(contents.toString());			
		}
		// The finished element is attached to its parent so that the parent's getChildren can find
		// it when the parent closes.
		if (!deck.empty()) {
			XMLElement pxml = (XMLElement) deck.peek();
			pxml.addChild(xml);			
		}		
		String name = xml.getName();
		XMLElement src = null;
		XMLElement tgt = null;
		if(name.equals("TranslationSet")) {
			List list = xml.getChildren("base");
			for(int i=0; i<list.size(); i++) {
				XMLElement xlang = (XMLElement)list.get(i);
				String lang = xlang.getAttribute("loc");
				if(lang == null) continue;
				// "en-US" becomes "en" before it is compared with slang and tlang.
				int j = lang.indexOf('-');
				if(j != -1) lang = lang.substring(0,j);
				if(lang.equalsIgnoreCase(slang)) {
					src = xlang;
				}
				else if(lang.equalsIgnoreCase(tlang)) {
					tgt = xlang;
				}
				else continue;
				// Each loop keeps only its first match, so the base list gives at most one side.
				// For example, base loc="en" with tran loc="fr" yields both src and tgt for an
				// en-fr memory.
				break;
			}
			list = xml.getChildren("tran");
			for(int i=0; i<list.size(); i++) {
				XMLElement xlang = (XMLElement)list.get(i);
				String lang = xlang.getAttribute("loc");
				if(lang == null) continue;
				int j = lang.indexOf('-');
				if(j != -1) lang = lang.substring(0,j);
				if(lang.equalsIgnoreCase(slang)) {
					src = xlang;
				}
				else if(lang.equalsIgnoreCase(tlang)) {
					tgt = xlang;
				}
				else continue;
				break;
			}
			// A set where only one language matched adds nothing.
			if(src != null && tgt != null) {
				String s = getTerm(src);
				String t = getTerm(tgt);
				if(s.length()>0 && t.length() > 0) {
					if(readOnly) {
						TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
						tu.setSegment(slang,s);
						tu.setSegment(tlang,t);
						romap.load(tu);
					}
					else {
						// The memory's duplicates mode decides how tmx.update handles a pair that
						// already exists.
						int dup = memory.getDuplicatesMode();
						tmx.update(s,t,null,null,null,dup);
						memory.setNewTU();
					}
				}
			}
		}
		// Clearing here stops text that belongs to this element from also being added to the next
		// one.
		contents.reset();
	}
	
	public void characters (char[] ch, int start, int length) throws SAXException {
		contents.write (ch, start, length);
	}

    private String getTerm(XMLElement element) {
		StringBuilder sb = new StringBuilder();
		// Only the content at index 0 is used, and only when it is a String. Otherwise the term is
		// empty and the pair is skipped.
		Object o = element.getContent(0);
		if(o instanceof String) {
			sb.append(o.toString());
		}
		return sb.toString().trim();
	}


}
