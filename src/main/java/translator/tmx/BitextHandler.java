/*
 * Reads a bilingual XML file through SAX and rebuilds each element as an XMLElement tree kept on a
 * stack. When a seg element closes, its first src child and first tgt child become a term pair
 * under the memory's source and target languages. One character buffer holds pending text. It is
 * handed to the open parent when a child starts and to the closing element when it ends, so mixed
 * content keeps its order. Pairs with text on both sides go into the read-only unit map or are
 * merged into the TMX using the memory's duplicates mode.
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
public class BitextHandler extends DefaultHandler {
	protected CharArrayWriter contents = new CharArrayWriter();
	protected Stack deck = new Stack();
	protected Memory memory;
	protected TMX tmx;
	private TMXReadOnlyUnitMap romap;      // unit map used in read-only mode
	protected String slang;                // source language code
	protected String tlang;                // target language code
	boolean readOnly;                      // load into the read-only map instead of updating the TMX
	
	private Locator2 locator;   // to identify the encoding XML file

	public BitextHandler (Memory memory) {
		this.memory = memory;
		slang = memory.getSourceLangCode();
		// Codes are cut at the first hyphen, so "pt-BR" is stored as "pt".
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
			// This cast assumes the read-only TMX keeps a TMXReadOnlyUnitMap as its unit map.
			romap = (TMXReadOnlyUnitMap)tmx.getTUMap();
		}					
	}
    
	/** Provide an existing Locator which can be used to identify the encoding. */

	public void setDocumentLocator(Locator locator)
    {
        // A plain Locator cannot report the encoding, so only a Locator2 is kept.
        if (locator instanceof Locator2)
        this.locator = (Locator2)locator;
    }

    public void startDocument () throws SAXException {
        if (locator != null) {
            String enc = locator.getEncoding();
            // Names such as "UTF-8" with a suffix are normalized to "UTF-8" on the memory.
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
		// Pending text belongs to the parent that is still open; it is added before this child so
		// the child list stays in document order.
		if (contents.size()>0 && !deck.empty()) {
			XMLElement pxml = (XMLElement) deck.peek();
			pxml.addChild(contents.toString());
		}			
		xml.setName(qName);
		deck.push(xml);
		contents.reset();
	}

	public void endElement (String namespaceURI, String localName, String qName) throws SAXException {
		// The stack mirrors the open elements, which SAX keeps balanced for well-formed input.
		XMLElement xml = (XMLElement) deck.pop();
		if (contents.size()>0) {
			xml.addChild(contents.toString());			
		}
		if (!deck.empty()) {
			XMLElement pxml = (XMLElement) deck.peek();
			pxml.addChild(xml);			
		}		
		String name = xml.getName();
		XMLElement src = null;
		XMLElement tgt = null;
		// Here the element's language is not read from attributes; the seg's src and tgt children
		// give the source and target.
		if(name.equals("seg")) {
			List list = xml.getChildren("src");
			// Only the first src child is taken, and any others are ignored.
			for(int i=0; i<list.size(); i++) {
				XMLElement xlang = (XMLElement)list.get(i);
				src = xlang;
				break;
			}
			list = xml.getChildren("tgt");
			for(int i=0; i<list.size(); i++) {
				XMLElement xlang = (XMLElement)list.get(i);
				tgt = xlang;
				break;
			}
			if(src != null && tgt != null) {
				String s = getTerm(src);
				String t = getTerm(tgt);
				// Segments that are empty after trimming are skipped.
				if(s.length()>0 && t.length() > 0) {
					if(readOnly) {
						TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
						tu.setSegment(slang,s);
						tu.setSegment(tlang,t);
						romap.load(tu);
					}
					else {
						int dup = memory.getDuplicatesMode();
						// In writable mode the pair is merged into the TMX and the memory is told
						// a new unit arrived.
						tmx.update(s,t,null,null,null,dup);
						memory.setNewTU();
					}
				}
			}
		}
		contents.reset();
	}
	
	public void characters (char[] ch, int start, int length) throws SAXException {
		contents.write (ch, start, length);
	}

    private String getTerm(XMLElement element) {
		StringBuilder sb = new StringBuilder();
		// Text is joined in child order, recursing into nested elements. For <src>a <b> c </b>
		// d</src> the children are "a ", b, and " d"; b gives "c" after its own trim, so the
		// result is "a c d".
		List list = element.getChildren();
		for(Object o : list) {
			if(o instanceof String) {
				sb.append(o.toString());
			}
			else if(o instanceof XMLElement) {
				XMLElement elem = (XMLElement)o;
				String s = getTerm(elem);
				if(s.length()>0) {
					sb.append(s);
				}
			}
		}
		return sb.toString().trim();
	}


}
