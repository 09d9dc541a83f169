package translator.tmx;

import java.io.CharArrayWriter;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.Project;
import translator.XMLElement;

/**
*This give events trigered when parsing a tmx file
*/
public class TMXHandler extends DefaultHandler {
  /**
   * Buffer for element data.
   */
  protected CharArrayWriter contents = new CharArrayWriter();

  /**
   * Stack of the currently open elements.
   */
  protected Stack deck = new Stack();

  /**
   * The memory file reference.
   */
  protected Memory memory;

  /**
   * The tmx object.
   */
  protected TMX tmx;
  
  /**
   * Header element of the file being parsed; its "prop" children are read when "body" opens,
   * before any unit is built.
   */
  protected TMXHeader header;

  /**
   * The source lang.
   */
  protected String slang;

  /**
   * The target lang.
   */
  protected String tlang;
  
  /**
   * True only when the memory name equals "ProjectTM", ignoring case; such memories keep segment
   * markup as parsed.
   */
  protected boolean isProjectTM = false;

  /**
   * The project instance.
   */
  protected Project project;
  
  /**
   * Locator object 
   */
  private Locator2 locator;
  
  /**
  * Constructor of the class
  *@param memory the Memory
  */
  public TMXHandler(Memory memory) {
    // Only the primary subtag of each language code is kept, so "en-US" becomes "en"; these codes
    // select the unit variants whose tags are rewritten.
    super();
    this.memory = memory;
    project = memory.getProject();
    slang = memory.getSourceLangCode();
    int i = slang.indexOf('-');
    if(i != -1) slang = slang.substring(0, i);
    tlang = memory.getTargetLangCode();
    i = tlang.indexOf('-');
    if(i != -1) tlang = tlang.substring(0, i);
    String name = memory.getName();
    if(name != null) {
      if(name.equalsIgnoreCase("ProjectTM")) this.isProjectTM = true;
    }
  }
  
  /**
   * Only a SAX2 extended locator can report the document encoding, so any other locator is ignored
   * and startDocument leaves the memory encoding unchanged.
   */
  public void setDocumentLocator(Locator locator) {
      if (locator instanceof Locator2) {
          this.locator = (Locator2) locator;
      }
  }
  
  /**
   * Any "UTF-16" variant the parser reports, such as a byte-order-specific name, is stored as
   * plain "UTF-16".
   */
  public void startDocument() throws SAXException {
      if (locator != null) {
          String enc = locator.getEncoding();
          if (enc != null && enc.startsWith("UTF-16"))
              enc = "UTF-16";
          memory.encoding = enc;
      }
  }
  
  public void endDocument () throws SAXException { }

  /**
  * Triggered when the start of tag is found.
  *@param namespaceURI the namespace URI or empty string
  *@param localName the local name or empty string
  *@param qName the qualified name with prefix or empty string
  *@param attr Attributes present in the element
  */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
    XMLElement xml;

    // A "tu" element relies on tmx already being set, so it must appear inside a "tmx" element.
    if(qName.equals("tuv")) {
      xml = new TMXUnitVariant();
    } else if(qName.equals("tu")) {
      xml = new TMXUnit(tmx.getID());
    } else if(qName.equals("tmx")) {
      // With a project, a fresh TMX always replaces the project's; without one, the memory's
      // existing TMX is reused so units from several files join the same body.
      if(project != null) {  
        tmx = new TMX();
        project.setTMX(tmx);
      } else {
        tmx = memory.getTMX();
        if(tmx == null) tmx = new TMX();
      }
      xml = tmx;
    } else if(qName.equals("header")) {
      header = new TMXHeader();
      xml = header;
    } else if(qName.equals("body")) {
      // Header settings are applied only when the memory is not newly added. Each prop needs a
      // type and a first content item, and a non-numeric value for an integer setting throws
      // NumberFormatException out of the parse.
      if(header != null && !memory.isNewlyAdded()) {
      List properties = header.getChildren("prop");
      for(Iterator iterator = properties.iterator(); iterator.hasNext(); ) {
        XMLElement next = (XMLElement)iterator.next();
        String type = next.getAttribute("type");
        if(type != null) {
        Object o = next.getContent(0);
        if(o != null) {
        String value = o.toString();
        if(type.equals("x-processing_tags")) memory.setWithTagPositions(Boolean.valueOf(value));
        else if(type.equals("x-segments")) memory.setSegmentsMode(Boolean.valueOf(value));
        else if(type.equals("x-terms")) memory.setTermsMode(Boolean.valueOf(value));
        else if(type.equals("x-read_only")) memory.setReadOnly(Boolean.valueOf(value));
        else if(type.equals("x-pretranslate_only")) memory.setPretranslateOnly(Boolean.valueOf(value));
        else if(type.equals("x-terms_consistency_check")) memory.setTermsCheck(Boolean.valueOf(value));
        else if(type.equals("x-priority")) memory.setPriority(Integer.valueOf(value));
        else if(type.equals("x-integration")) memory.setWorkflowMode(Integer.valueOf(value));
        else if(type.equals("x-case_match")) memory.setCaseMatch(Boolean.valueOf(value));
        else if(type.equals("x-greedy_exact_match")) memory.setGreedyMatching(Boolean.valueOf(value));
        else if(type.equals("x-duplicates")) memory.setDuplicatesMode(Integer.valueOf(value));
        else if(type.equals("x-stop_autoassembling")) memory.stopAutoassembling(Boolean.valueOf(value));
        else if(type.equals("x-prefix_matching")) {
          // Turning prefix matching on also loads the accuracy from the preferences; turning it
          // off leaves the accuracy as it was.
          boolean pm = Boolean.valueOf(value);
          memory.setPrefixMatch(pm);
          if(pm) memory.setPrefixAccuracy(AppPreferences.memPrefixAccuracy);
        }
        }}}
      // Parsing stops at the opening of the body, so no units of a read-only memory are loaded.
      if(memory.isReadOnly()) throw new SAXException("Read only TMX"); 
      }

      // A body is built only once per TMX. When a file is loaded into an existing TMX its body and
      // unit map are reused.
      TMXBody tmb = tmx.getBody();
      if(tmb == null) {
        // A capacity stored on the TMX, anything other than -1, overrides the configured initial
        // capacity.
        int cap = AppPreferences.initialCapacity;
        if(tmx.capacity != -1) cap = tmx.capacity;
        tmb = new TMXBody(1, cap);

        TMXUnitMap map;
        // A project shares the unit map of the memory's own TMX, so project units and memory units
        // end up in one map.
        if(project != null) {
          TMX tmTMX = memory.getTMX();
          if(tmTMX != null)
            map = (TMXUnitMap)tmTMX.getTUMap();
          else map = new TMXUnitMap(cap);
        } else map = new TMXUnitMap(cap);
        map.setProjectID(tmx.getID());
        tmb.setTUMap(map);
        tmx.setTUMap(map);
        tmx.setBody(tmb);
        memory.setTMX(tmx);
      }

      xml = tmb;
    } else xml = new DefaultXMLElement(attr.getLength(), 1);

    // "tmx" and "body" reuse objects that may already carry attributes; these are set again from
    // this element.
    for(int i=0; i<attr.getLength(); i++) {
      xml.setAttribute(attr.getQName(i), attr.getValue(i));
    }

    // Add any characters accumulated so far as content of the parent.
    if(contents.size() > 0 && !deck.empty()) {
      Object o = deck.peek();
      XMLElement pxml = (XMLElement)o;
      pxml.addChild((Object)contents.toString());
    }

    // Push this element on the stack.
    xml.setName(qName);
    deck.push((Object)xml);

    // Reset the character data buffer.
    contents.reset();
  }

  /**
  * Triggered when the end of tag is found.
  *@param namespaceURI the namespace URI
  *@param localName the local name or empty string
  *@param qName the qualified name with prefix or empty string
  */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // The element popped must be the one this end tag closes; SAX delivers well-formed nesting, so
    // the stack stays balanced.
    Object o = deck.pop();
    XMLElement childXml = (XMLElement)o;

    // Add any characters accumulated so far as child text.
    if(contents.size() > 0) {
      childXml.addChild((Object)contents.toString());
    }

    // Add ourselves as a child of whatever element is now on top of the stack.
    if(!deck.empty()) {
      o = deck.peek();
      XMLElement xml = (XMLElement)o;
      // A unit's "prop" is handled here because it is about to be added to that unit. A finished
      // unit outside the project memory has its tag positions worked out from its own segment.
      if(memory.hasTagPostions()) {
        if(xml instanceof TMXUnit) {
          if(childXml.getName().equals("prop")) setTagPostions(xml, childXml);
        } else if(!isProjectTM && childXml instanceof TMXUnit) {
          TMXUnit tu = (TMXUnit)childXml;
          setForeignTagPositions(tu);
        }
      }
      xml.addChild((Object)childXml);
    }

    // Reset the character data buffer.
    contents.reset();
  }

  /**
  * Extracts positions of tags.
  *@param tu the unit
  *@param prop the prop having tag positions list
  */
  public void setTagPostions(XMLElement tu, XMLElement prop) {
    // A prop of type "target_tags" holds comma-separated offsets, for example "4,10". Any entry
    // that is not an integer throws NumberFormatException.
    String pvalue = prop.getAttribute("type");
    if(pvalue != null && pvalue.equals("target_tags")) {
      String positions = prop.getContent(0).toString();
      if(positions != null && positions.length() > 0) {
        String[] pos = positions.split(",");
        int[] tags = new int[pos.length];
        for(int i = 0; i < pos.length; i++) {
          String stringPos = pos[i];
          int intPos = Integer.parseInt(stringPos);
          tags[i] = intPos;
        }
        TMXUnit tux = (TMXUnit)tu;
        tux.setTags(tags);
      }
    }
  }

  /**
  * Extracts positions of tags of the foreign variable.
  *@param tu the unit having foreign variables
  */
  public void setForeignTagPositions(TMXUnit tu) {
    // Target-variant markup is removed and the offset where each run of tags ends in the plain
    // text is saved. For "ab", a tag, then "cd", the text becomes "abcd" and the offset is 2.
    TMXUnitVariant tuv = tu.getTUV(tlang);    
    if(tuv != null) {
      XMLElement seg = tuv.getSegment();
      if(seg != null) {
        boolean hastags = false;
        boolean isTag = false;
        List list = seg.getChildren();
        StringBuilder sb = new StringBuilder();
        LinkedHashSet set = new LinkedHashSet();
        for(int i = 0; i < list.size(); i++) {
          Object object = list.get(i);
          if(object instanceof String) {
            if(isTag) {
              int currentPos = sb.length();
              // An offset of 0, from a tag before any text, is skipped. The set keeps the
              // first-seen order and drops duplicates.
              if(currentPos > 0) set.add(currentPos);
              isTag = false;
            }
            String s = object.toString();
            sb.append(s);
          } else {
            isTag = true;
            hastags = true;
          }
        }
        if(set.size() > 0) {
          int[] tags = new int[set.size()];
          int counter = 0;
          for(Iterator it = set.iterator(); it.hasNext(); ) {
            int pos = (Integer)it.next();
            tags[counter] = pos;
            counter++;
          }
          tu.setTags(tags);
          StringBuilder tsb = new StringBuilder();
          for(int j = 0; j < tags.length; j++) {
            int k = tags[j];
            tsb.append(k);
            int next = j + 1;
            if(next < tags.length) tsb.append(',');
          }
          DefaultXMLElement elem = new DefaultXMLElement(1, 1);
          elem.setContent(0, tsb.toString());
          elem.setName("prop");
          elem.setAttribute("type", "target_tags");
          // The synthesized prop goes first among the unit's children so it is written out ahead
          // of the variants.
          tu.getChildren().add(0, elem);
        }
        // If the segment contained tags it is replaced by a single string of its text; a segment
        // with only text is left as it was.
        if(hastags) {
          list.clear();
          seg.setContent(0, (Object)sb.toString());
        }
      }    
    }

    // Source-variant tags are dropped with no offsets recorded.
    tuv = tu.getTUV(slang);    
    if(tuv != null) {
      XMLElement seg = tuv.getSegment();
      if(seg != null) {
        List list = seg.getChildren();
        StringBuilder sb = new StringBuilder();
        boolean hastags = false;
        for(int i = 0; i < list.size(); i++) {
          Object object = list.get(i);
          if(object instanceof String) {
            String s = object.toString();
            sb.append(s);
          } else hastags = true;
        }
        if(hastags) {
          list.clear();
          seg.setContent(0, (Object)sb.toString());
        }
      }    
    }
  }

  /**
  * Triggered when the characters are found.
  *@param ch the array of characters
  *@param start the start index
  *@param length the length
  */
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may split text into several calls, so the chunks are gathered until the next start or
    // end tag.
    contents.write(ch, start, length);
  }
}
