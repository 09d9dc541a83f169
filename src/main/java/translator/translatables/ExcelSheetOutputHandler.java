/*
 * Walks a SAX parse of translated worksheet XML and passes each finished si element's markup to a
 * Sheet as the target text of one cell. Row elements are matched to the Sheet's rows only by their
 * order, through a counter. A c element whose first attribute is r sets the current cell
 * reference. Each si subtree is rebuilt on a stack and pruned of runs whose single t child is
 * empty. It is then serialized, and its bare line feeds become CRLF pairs before it is stored.
 */
package translator.translatables;

import java.io.CharArrayWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import translator.DefaultXMLElement;
import translator.XMLElement;

public class ExcelSheetOutputHandler extends DefaultHandler {

	  protected CharArrayWriter contents = new CharArrayWriter();
	  protected Stack deck = new Stack();
		
	  private Sheet sheet;
	  private Row row;
	  /**
	   * Position of the next row element in document order, starting at 0.
	   */
	  private int index=0;
	  private String column;

	  public ExcelSheetOutputHandler(Sheet sheet) {
		this.sheet = sheet;
	  }
	  
	  public void startDocument() throws SAXException {
	  }

	  public void endDocument() throws SAXException {
		  
	  }
		  
		public void startElement(String namespaceURI, String localName, 
	                                 String qName, Attributes attr) 
	          throws SAXException {
			
			if( qName.equals("row")){
				// The nth row element seen maps to sheet row n, so the Sheet must list its rows in
				// the same order as the XML.
				row = sheet.getRow(index);
				index++;
			}else if( qName.equals("c")){
				// Only the first attribute is checked. An r listed after another attribute leaves
				// the previous cell's reference in place.
				String n = attr.getQName(0);
				if(n != null && n.equals("r")){
					column = attr.getValue(0);
				}
			}
			XMLElement xml;
			xml = new DefaultXMLElement();
			
			
			for( int i=0; i<attr.getLength(); i++){
	            xml.setAttribute( attr.getQName(i), attr.getValue(i));
	        }
			xml.setName(qName);
			
			if( contents.size()>0 && !deck.empty()){
				Object o = deck.peek();
				XMLElement pxml = (XMLElement)o;
				pxml.addChild( contents.toString());
			}
			deck.push(xml);
			contents.reset();
		  }

	  public void endElement(String namespaceURI, String localName,
	                         String qName ) throws SAXException {
		  
		  XMLElement childXml = (XMLElement)deck.pop();
			
			if( contents.size()>0){
				childXml.addChild( contents.toString());
			}
			
			if( !deck.empty()){
				Object o = deck.peek();
				XMLElement xml = (XMLElement)o;
				xml.addChild( childXml);
			}
			
			// If the output is empty after pruning, the cell's target is left alone. Otherwise it
			// goes to the row and column seen last, so an si must come after its row and c
			// elements.
			if(qName.equals("si")){
				removeEmptyTextElements(childXml);
				String s = childXml.getXMLFormat();
				if( s.length()>0){
					s = this.handleNewLines(s);
					row.setTarget(s, column);
				}
			}
			contents.reset();
	      }
		  
	  public void characters(char[]	ch, int start, int	length) 
	          throws SAXException {
	    contents.write( ch, start, length);
	  }
	  
	  /**
	   * Inserts a cr ("\r") before every lf ("\n") after the first character
	   * that is not already preceded by a cr.
	   * @param s String
	   * @return String
	   */
	  private String handleNewLines(String s){
		  // For example, "a\nb" becomes "a\r\nb" and "a\r\nb" is unchanged. A "\n" at index 0 is
		  // also left alone, since nothing comes before it.
		  StringBuilder sb = new StringBuilder();
		  for(int i=0; i<s.length(); i++){
			  boolean unixLine = false;
			  char c = s.charAt(i);
			  if(i>0 && c=='\n'){
				  char c2 = s.charAt(i-1);
				  if(c2 != '\r'){
					  unixLine = true;
				  }
			  }
			  if( unixLine){
				  sb.append('\r');
			  }
			  sb.append(c);
		  }
		  return sb.toString();
	  }
	  
	  private void removeEmptyTextElements(XMLElement xml){
		  java.util.List list = xml.getChildren();
		  Iterator iterator = list.iterator();
		  while(iterator.hasNext()){
			  XMLElement next = (XMLElement)iterator.next();
			  String name = next.getName();
			  // Any child whose name ends in r counts as a run. It is dropped through the list's
			  // iterator when it has exactly one t child whose first content is null or empty.
			  if(name.endsWith("r")){
				  java.util.List list2 = next.getChildren("t");
				  if(list2.size()==1){
					  XMLElement telement = (XMLElement)list2.get(0);
					  Object content = telement.getContent(0);
					  if(content==null || content.toString().length()==0){
						  iterator.remove();
					  }
				  }
			  }
		  }
	  }
}
