/*
 * Builds an XMLElement tree from a TTX file while a SAX parser reads it. Each start tag pushes a
 * new element onto a stack, and each end tag pops it and attaches it to its parent, with buffered
 * text attached as string children. TRADOStag creates the TTX and registers it with the project,
 * Raw becomes its current file, and each Tu becomes a TTXUnit whose source text goes into memory.
 * At document end, the TTX is segmented only if no Tu was seen, and its lines are then trimmed.
 */
package translator.ttx;

import java.io.CharArrayWriter;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import translator.DefaultXMLElement;
import translator.MainView;
import translator.Project;
import translator.XMLElement;

public class TTXHandler extends DefaultHandler implements LexicalHandler
{ 
	/**
	 * Text gathered since the last start or end tag; both handlers reset it.
	 */
	protected CharArrayWriter contents = new CharArrayWriter(); 
	/**
	 * Stack of open elements; the top element is the parent of whatever comes next.
	 */
	protected Stack deck = new Stack();
	private Project project;
	private TTX ttx;
	/**
	 * Set once any Tu appears, meaning the file is already segmented.
	 */
	private boolean segmented = false;

	/**
	 * Creator
	 */
	 public TTXHandler(MainView topui, Project project) 
	 {
		 this.project = project;
	 }

	 // --------------- Implementation of the ContentHandler Interface --------------

	 /**
	  * SAX PARSER: Receive notification of the beginning of the document.
	  */
	 public void startDocument() throws SAXException 
	 {
	 }

	 public void endDocument() throws SAXException 
	 { 
		 // ttx is still null when no TRADOStag element was parsed.
		 if(ttx != null) 
		 {
			 if(!segmented)
			 {
				 ttx.segment();
			 }
			 ttx.trimLines();
		 }
	 }

	 /**
	  * SAX PARSER: Receive notification of the beginning of an element.
	  */
	 public void startElement(String namespaceURI,String localName, String qName,Attributes attr) throws SAXException 
	 {
		 XMLElement xml;
		 if(qName.equals("Tu"))
		 {
			 // Tu and Raw use the ttx created by an enclosing TRADOStag, so they must appear
			 // inside one.
			 xml = (XMLElement)new TTXUnit(ttx.getID());
			 segmented = true;//already segmented by Trados
		 }
		 else if(qName.equals("TRADOStag"))
		 {
			 ttx = new TTX();
			 project.setTTX(ttx);
			 xml = (XMLElement)ttx;
		 }
		 else if(qName.equals("Raw"))
		 {
			 Raw elem = new Raw();
			 ttx.setCurrentFile(elem);
			 xml = (XMLElement)elem;
		 }
		 else
		 {
			 xml = (XMLElement)new DefaultXMLElement();
		 }
		 for(int i=0; i < attr.getLength(); i++)
		 {
			 xml.setAttribute(attr.getQName(i),attr.getValue(i));
		 }
		 xml.setName(qName);
		 // Text seen before a child's start tag is flushed to the parent first, which keeps mixed
		 // content in order. For <a>x<b/>y</a>, a receives "x", then b, then "y" when a ends.
		 if((contents.size() > 0) && !deck.empty())
		 {
			 Object o = deck.peek();
			 XMLElement pxml = (XMLElement)o;
			 pxml.addChild(contents.toString());
		 }
		 deck.push(xml);
		 contents.reset();
	 }

	 /**
	  * SAX PARSER: Receive notification of the end of an element.
	  */
	 public void endElement(String namespaceURI,String localName, String qName) throws SAXException 
	 {
		 // The popped element gets its trailing text and is then attached to the new top. The root
		 // has no parent and stays held by the project.
		 XMLElement childXml = (XMLElement)deck.pop(); 
		 if(contents.size() > 0)
		 {
			 childXml.addChild(contents.toString());
		 }
		 if(!deck.empty())
		 {
			 Object o = deck.peek();
			 XMLElement xml = (XMLElement)o;
			 xml.addChild(childXml);
		 }
		 if(qName.equals("Tu"))
		 {
			 TTXUnit xtu = (TTXUnit)childXml;
			 String con = xtu.getSourceText();
			 // Units whose source text is empty are not added to memory.
			 if(con.length() > 0) 
			 {
				 ttx.addToMemory(con,xtu,false);
			 } 
		 }
		 contents.reset();
	 }

	 public void characters(char[] ch,int start,int length) throws SAXException 
	 {
		 contents.write(ch,start,length);
	 }

	 // --------------------- Implementation of the LexicalHandler Interface --------------

	 public void startDTD(String name,String publicId,String systemId) throws SAXException {} 
	 public void endDTD() throws SAXException {} 
	 public void startEntity(String name) throws SAXException {} 
	 public void endEntity(String name) throws SAXException {} 
	 public void startCDATA() throws SAXException {} 
	 public void endCDATA() throws SAXException {} 
	 public void comment(char[] ch,int start,int length) throws SAXException {} 
}
