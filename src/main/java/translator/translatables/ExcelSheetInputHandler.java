/*
 * Builds an element tree from a SAX parse of one worksheet's XML. A row element becomes a Row tied
 * to the workbook, and the worksheet element becomes a Sheet named by the zip entry. Open elements
 * sit on a stack while character data collects in a buffer, and each tag event hands that text to
 * the right element before the buffer is cleared. Hidden rows and hidden column ranges are
 * recorded as they are met. The Sheet is appended to the caller's list when the worksheet element
 * closes.
 */
package translator.translatables;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import translator.DefaultXMLElement;
import translator.XMLElement;

public class ExcelSheetInputHandler extends DefaultHandler {

	  /**
	   * Text gathered since the last start or end tag; it is reset after every tag event.
	   */
	  protected CharArrayWriter contents = new CharArrayWriter();
	  /**
	   * Elements that are open but not yet closed, with the innermost on top.
	   */
	  protected Stack deck = new Stack();

	  private java.util.List sheets;
	  private Sheet sheet;
	  private String zipName;
	  private MSExcelDocument excelDoc;
	  
	  public ExcelSheetInputHandler(MSExcelDocument excelDoc, java.util.List sheets, String zName) {
		this.excelDoc=excelDoc; 
		this.sheets = sheets;
		this.zipName = zName;
	  }

	  public void startDocument() throws SAXException {
	  }

	  public void endDocument() throws SAXException {
		  
	  }
		  
		public void startElement(String namespaceURI, String localName, 
	                                 String qName, Attributes attr) 
	          throws SAXException {

			XMLElement xml;
			boolean isRow = false;
			if( qName.equals("row")){
				Row row = new Row(excelDoc);
				xml = row;
				isRow = true;
			}else  if(qName.equals("worksheet")){
				xml = new Sheet(zipName);
				sheet = (Sheet)xml;
			}else{
				xml = new DefaultXMLElement();
			}
			
			for( int i=0; i<attr.getLength(); i++){
	            xml.setAttribute( attr.getQName(i), attr.getValue(i));
	        }
			xml.setName(qName);
			
			// Only a hidden value of exactly "1" counts. A column range needs both min and max,
			// and it is added to the Sheet set by an earlier worksheet element.
			if(qName.equals("col") || isRow){
				String h = xml.getAttribute("hidden");
				if(h!=null && h.equals("1")){
					if(isRow){
						Row row = (Row)xml;
						row.setHidden(isRow);
					}else{
						String min = xml.getAttribute("min");
						String max = xml.getAttribute("max");
						if(min!=null && max!=null){
							sheet.addHiddenColumn(min, max);
						}
					}
				}
			}
			
			// Text seen before this child opened belongs to the parent, so it is added to the
			// parent ahead of the child.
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
		  
			// Text buffered since the last tag is this element's own trailing text. The element is
			// then attached to its parent, unless it is the root.
			XMLElement childXml = (XMLElement)deck.pop();
			
			if( contents.size()>0){
				childXml.addChild( contents.toString());
			}
			
			if( !deck.empty()){
				Object o = deck.peek();
				XMLElement xml = (XMLElement)o;
				xml.addChild( childXml);
			}
			
			if(qName.equals("worksheet")){
					sheets.add(sheet);
			}
			contents.reset();
	      }

	  public void characters(char[] ch, int start, int length) 
	          throws SAXException {
	    contents.write( ch, start, length);
	  }
}
