/*
 * Reads a TBX terminology file through SAX and turns each termEntry into translation units for the
 * memory's source and target languages. Elements are built into an XMLElement tree with a stack:
 * startElement pushes, characters collects text into a shared buffer, and endElement pops each
 * element and attaches it to its parent. When a termEntry closes, the langSet for each language is
 * found and its terms are extracted by getTerm. Every non-empty source and target pairing is then
 * either loaded into the read-only unit map or merged into the TMX, with the entry's typed notes
 * as properties.
 */
package translator.tmx;

import java.io.CharArrayWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

import translator.DefaultXMLElement;
import translator.XMLElement;

public class TBXHandler extends DefaultHandler {

   /**
    * Holds the text gathered since the last element boundary; it is reset at every start and end
    * tag, so each piece of text lands in exactly one element.
    */
   protected CharArrayWriter contents = new CharArrayWriter();
   /**
    * Open elements with the innermost on top; the top is the parent that each closed element and
    * any pending text are attached to.
    */
   protected Stack deck = new Stack();
   protected Memory memory;
   protected TMX tmx;
   private TMXReadOnlyUnitMap romap;
   protected String slang;
   protected String tlang;
   boolean readOnly;
   /**
    * Reused for every imported pair and cleared before the notes of the current termEntry are
    * copied in.
    */
   Map properties = new LinkedHashMap();
   private Locator2 locator;

   public TBXHandler(Memory memory) {
      this.memory = memory;
      slang = memory.getSourceLangCode();
      // Only the part before the first hyphen is kept for matching, so a memory coded en-US
      // matches langSets marked en or en-GB.
      int i = slang.indexOf('-');
      if (i != -1)
         slang = slang.substring(0, i);
      tlang = memory.getTargetLangCode();
      i = tlang.indexOf('-');
      if (i != -1)
         tlang = tlang.substring(0, i);

      readOnly = memory.isReadOnly();
      tmx = memory.getTMX();
      // In read-only mode the memory's unit map is cast to TMXReadOnlyUnitMap, and units are
      // loaded there instead of through tmx.update.
      if (readOnly)
         romap = (TMXReadOnlyUnitMap)tmx.getTUMap();
   }

   @Override
   public void setDocumentLocator(Locator locator) {
      if (locator instanceof Locator2)
         this.locator = (Locator2)locator;
   }

   @Override
   public void startDocument() throws SAXException {
      if (locator != null) {
         // The encoding reported by the parser is recorded on the memory; it is only available
         // when the parser supplies a Locator2.
         String enc = locator.getEncoding();
         if (enc != null && enc.startsWith("UTF-16"))
            enc = "UTF-16";// Treat UTF-16 variants such as UTF-16LE as UTF-16
         memory.encoding = enc;
      }
   }

   @Override
   public void endDocument() throws SAXException {
   }

   @Override
   public void startElement(String namespaceURI, String localName, String qName,
                           Attributes attr)
   throws SAXException {

      XMLElement xml = new DefaultXMLElement(attr.getLength(), 1);

      for(int i = 0; i < attr.getLength(); i++) {
	xml.setAttribute(attr.getQName(i), attr.getValue(i));
      }

      // Text seen before this child opens belongs to the parent, which keeps mixed content in
      // document order.
      if (contents.size() > 0 && !deck.empty()) {
         Object o = deck.peek();
         XMLElement pxml = (XMLElement)o;
         pxml.addChild(contents.toString());
      }

      xml.setName(qName);
      deck.push(xml);
      contents.reset();
   }

   @Override
   public void endElement(String namespaceURI, String localName,
                         String qName)
   throws SAXException {

      // Text after the last child, or the whole text of a leaf, goes to the element being closed.
      XMLElement childXml = (XMLElement) deck.pop();
      if (contents.size() > 0)
         childXml.addChild(contents.toString());

      if (!deck.empty()) {
         Object o = deck.peek();
         XMLElement xml = (XMLElement)o;
         xml.addChild(childXml);
      }

      String name = childXml.getName();
      if (name.equals("termEntry")) {

         XMLElement sourceElement = null;
         XMLElement targetElement = null;
         List list = childXml.getChildren("langSet");

         for(int i = 0; i < list.size(); i++) {
            XMLElement xlang = (XMLElement)list.get(i);
            String lang = xlang.getAttribute("xml:lang");
            if (lang == null)
               lang = xlang.getAttribute("lang");
            if (lang != null) {
               int j = lang.indexOf('-');
               if (j != -1)
                  lang = lang.substring(0, j);
               // Because of the else-if, when both language codes reduce to the same subtag every
               // match becomes sourceElement and no pairs are produced; when several langSets
               // share a language, the last one wins.
               if (lang.equalsIgnoreCase(slang)) {
                  sourceElement = xlang;
               } else
               if (lang.equalsIgnoreCase(tlang)) {
                  targetElement = xlang;
               }
            }
         }

         if (sourceElement != null && targetElement != null) {
            // Every source term is paired with every target term: two source terms and three
            // target terms give six units, less any pair with an empty side.
            List sourceList = getTerm(sourceElement);
            List targetList = getTerm(targetElement);

            Iterator siterator = sourceList.iterator();
            while (siterator.hasNext()) {
               String source = (String)siterator.next();

               Iterator titerator = targetList.iterator();
               while (titerator.hasNext()) {
                  String target = (String)titerator.next();

                  if (source.length() > 0 && target.length() > 0) {
                     if (readOnly) {
                        TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
                        tu.setSegment(slang, source);
                        tu.setSegment(tlang, target);
                        romap.load(tu);
                     } else {
                        properties.clear();
                        // Only note elements directly under termEntry that carry a type attribute
                        // count; the type becomes the property key and the note's first content
                        // item becomes the value.
                        List notes = childXml.getChildren("note");
                        for(int i = 0; i < notes.size(); i++) {
                            XMLElement note = (XMLElement)notes.get(i);
                            String type = note.getAttribute("type");
                            if (type != null) {
                                String s = (String)note.getContent(0);
                                if (s != null)
                                  properties.put(type, s);
                            }
                        }
                        // The memory's duplicates mode is passed on so tmx.update decides how an
                        // existing pair is handled, and setNewTU follows every update.
                        int dup = memory.getDuplicatesMode();
                        tmx.update(source, target, null, properties, null, dup);
                        memory.setNewTU();
                     }
                  }
               }
            }
         }
      }
      contents.reset();
   }

   @Override
   public void characters(char[] ch, int start, int length) throws SAXException {
      contents.write(ch, start, length);
   }

   /**
    * Returns one string per term group, preferring ntig children and falling back to tig only when
    * there are none. Only the first termGrp and its first term are read, and only direct text
    * children are concatenated, so text inside nested markup is dropped. A tig without a term
    * yields an empty string, which the caller skips, while an ntig without a termGrp yields
    * nothing.
    */
   private List getTerm(XMLElement element) {
      List t = new ArrayList(2);

      List tigs = element.getChildren("ntig");
      if (tigs.isEmpty()) {
        tigs = element.getChildren("tig");
        if (!tigs.isEmpty()) {
            Iterator iterator = tigs.iterator();
            while (iterator.hasNext()) {
                XMLElement tig = (XMLElement)iterator.next();
                List terms = tig.getChildren("term");
                StringBuilder sb = new StringBuilder();
                if (!terms.isEmpty()) {
                    XMLElement term = (XMLElement)terms.get(0);
                    List conts = term.getChildren();
                    for(int i = 0; i < conts.size(); i++) {
                        Object object = conts.get(i);
                        if (object instanceof String)
                       	    sb.append(object.toString());
                    }
                }
                t.add(sb.toString());
            }
        }
      } else {
        Iterator iterator = tigs.iterator();
        while (iterator.hasNext()) {
            XMLElement tig = (XMLElement)iterator.next();
            List termGrps = tig.getChildren("termGrp");
            if (!termGrps.isEmpty()) {
                XMLElement termGrp = (XMLElement)termGrps.get(0);
                List terms = termGrp.getChildren("term");
                StringBuilder sb = new StringBuilder();
                if (!terms.isEmpty()) {
                    XMLElement term = (XMLElement)terms.get(0);
                    List conts = term.getChildren();
                    for(int i = 0; i < conts.size(); i++) {
                        Object object = conts.get(i);
                        if (object instanceof String)
                       	    sb.append(object.toString());
                    }
                }
                t.add(sb.toString());
            }
        }
      }
      return t;
   }
}
