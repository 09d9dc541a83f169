package translator;

import java.io.CharArrayWriter;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings({"unchecked", "rawtypes"})
public class SRXHandler extends DefaultHandler {

  protected CharArrayWriter contents = new CharArrayWriter();
  // Stack of open elements; the bottom is always the Segmentation passed to the constructor, so
  // the outermost element attaches to it.
  protected Stack deck = new Stack();

  private Segmentation segmetation;


  /** Constructor */
  public SRXHandler(Segmentation seg) {
    segmetation = seg;
    // Seeding the stack with the segmentation lets endElement always find a parent for the root
    // element.
    deck.push(segmetation);
  }

  /** The event at the start of document processing */
  public void startDocument() throws SAXException {
  }

  public void endDocument() throws SAXException {
  }

  /** at start of element */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
    XMLElement xml = new SRXXMLElement();

    // add attributes
    for (int i = 0; i < attr.getLength(); i++) {
      xml.setAttribute(attr.getQName(i), attr.getValue(i));
    }
    xml.setName(qName);

    // If contents have something, that could be added into parents' children list.
    // This helps for catching text between elements.
    if (contents.size() > 0 && !deck.empty()) {
      // Get parent
      Object o = deck.peek();
      XMLElement pxml = (XMLElement)o;
      String con = contents.toString();
      if (con.trim().length() > 0)
        pxml.addChild(con);
    }

    // Push current element
    deck.push(xml);

    // Cleared so the new element's text does not include its parent's preceding text.
    contents.reset();
  }

  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    XMLElement childXml = (XMLElement) deck.pop();

    // If contents have something, that could be added into the element's children list.
    if (contents.size() > 0) {
      String con = contents.toString();
      if (con.trim().length() > 0)
        childXml.addChild(con);
    }

    // Now get parent and add this child into it.
    if (!deck.empty()) {
      Object o = deck.peek();
      XMLElement xml = (XMLElement) o;
      xml.addChild(childXml);
    }

    contents.reset();
  }

  // Collects character data of the current element.
  public void characters(char[] ch, int start, int length) throws SAXException {
    // SAX may deliver one text run in several calls, so chunks are appended until the next tag.
    contents.write(ch, start, length);
  }
}
