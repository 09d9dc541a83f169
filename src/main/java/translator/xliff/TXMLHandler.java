/*
 * Builds an XLIFF model from TXML through SAX events. A stack holds the open elements and a buffer
 * collects text; the buffered text is attached to the top element when a child starts, when an
 * element ends, or around CDATA. The txml root creates the XLIFF object, registers it with the
 * project and builds one file with a body and a header. Segments met while inside a translatable
 * element become XLIFFUnits, which are added to that body and to the in-memory memory. The root
 * must therefore start before any translatable segment, because xliff and body are assigned there.
 */
package translator.xliff;

import java.io.CharArrayWriter;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import translator.DefaultXMLElement;
import translator.MainView;
import translator.Project;
import translator.XMLElement;

/** The Handler for TXML SAX events.
 */
public class TXMLHandler extends DefaultHandler implements LexicalHandler
{
	/**
	 * Holds the text read since the last flush; it is reset after every start tag, end tag and
	 * CDATA boundary.
	 */
	protected CharArrayWriter contents = new CharArrayWriter();
	/**
	 * Stack of open elements; its top is the parent of whatever is parsed next.
	 */
	protected Stack deck = new Stack();
    private Project project;
    private XLIFF xliff;
    private FileBody body;
	/**
	 * True from a translatable start tag until the next translatable end tag, so a nested
	 * translatable element would clear it early.
	 */
	boolean translatable = false;
	
	public TXMLHandler(MainView topui, Project project)
	{
        this.project = project;
	}

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }
	
    public void startElement(String namespaceURI, String localName,
							 String qName, Attributes attr)
							 throws SAXException
	{
	    XMLElement xml = null;
	    
		if (qName.equals("segment") && translatable)
		{
		    int pid = xliff.getID();
		    int fid = XLIFF.fileCounter;
		    xml = new XLIFFUnit(pid, fid, -1, 2);					
		}
		else if (qName.equals("txml"))
		{
		    xliff = new XLIFF();
		    	xliff.isTXML = true;
		    project.setXLIFF(xliff);
		    xml = xliff;
		    // create default File element
		    XliffFile file = new XliffFile();
		    	// add attributes for File element
			for ( int i=0; i<attr.getLength(); i++ )
			{
				String qname = attr.getQName(i);
				// Only locale, targetlocale and file_name are copied to the file, renamed to
				// source-language, target-language and original; any other root attribute stays on
				// the root element only.
				if (qname.equals("locale"))
				{
				    qname = "source-language";
					file.setAttribute(qname,
									  attr.getValue(i));
				}
				else
				if (qname.equals("targetlocale"))
				{
				    qname = "target-language";
					file.setAttribute(qname,
									  attr.getValue(i));
				}
				else
				if (qname.equals("file_name"))
				{
				    qname = "original";
					file.setAttribute(qname,
									  attr.getValue(i));
				}
			}
		    xliff.setCurrentFile(file);
		    body = new FileBody();
		    file.setBody(body);
		    FileHeader elem = new FileHeader();
		    file.setHeader(elem);
		}
		else
		{
			xml = new DefaultXMLElement();
			if (qName.equals("translatable"))
			{
			    translatable = true;
			}
		}
			// Every attribute is copied unchanged onto the new element, whatever branch created
			// it.
			for ( int i=0; i<attr.getLength(); i++ )
			{
			  xml.setAttribute(attr.getQName(i),
								 attr.getValue(i));
			}
			
			xml.setName(qName);
			// Text that precedes this child is flushed to the parent first, so mixed content keeps
			// its order.
			if ( contents.size() > 0 && !deck.empty() )
			{
				Object o = deck.peek();
				XMLElement pxml =  (XMLElement)o;
				String s = contents.toString();
				pxml.addChild(s);
            }
            deck.push(xml);
			contents.reset();
    }

    public void endElement(String namespaceURI, String localName,
						   String qName) throws SAXException
	{
		// Text left after the last child belongs to the element being closed.
		XMLElement childXml =  (XMLElement)deck.pop();
		// add snippet containing CDATA or Text to the child Element
		if ( contents.size() > 0 )
		{
			String s = contents.toString();
			childXml.addChild(s);
		}
		// add the child element to the parent Element if any
     	if (!deck.empty())
		{
		   Object o = deck.peek();
		   XMLElement xml = (XMLElement)o;
		   xml.addChild(childXml);
		}
	   
 	   // A segment that was not translatable is a plain element and is skipped here.
 	   if (qName.equals("segment") && childXml instanceof XLIFFUnit)
	   {
	      // add the unit to the body of the current file
   		   XLIFFUnit xtu = (XLIFFUnit)childXml;
		   List commentsList = xtu.getChildren("comments");
		   // Notes are taken only when exactly one comments child exists; its comment children
		   // become the notes.
		   if (commentsList.size() == 1)
		   {
			  DefaultXMLElement comments = (DefaultXMLElement)commentsList.
						get(0);
			  xtu.setNotes(comments.getChildren("comment"));
		   }
		   // set Translation Match occurrence
		   XMLElement target = xtu.getTarget();
		   if (target != null)
		   {
		      // A score of "100" becomes percent "100%" and marks a full match; any other score
		      // only sets the percent text.
		      String s = target.getAttribute("score");
		      if (s != null)
		      {
			     xtu.percent = s + "%";
			     if (xtu.percent.equals("100%"))
				    xtu.setMatch(100, 1, false);
		      }
		   }
	   	   body.addXfliffTU(xtu);
	   	   // add to the in-memory TM
		   String con = xtu.getSourceText();
		   // Units whose source text is empty are added to the body but not to the memory.
		   if (con.length() > 0)
		      xliff.addToMemory(con, xtu, false, false);
	   }
	   if (qName.equals("translatable"))
	   {
		    translatable = false;
	   }
	   		   
	   contents.reset();
	}

    public void characters (char[] ch, int start, int length)
		throws SAXException
	{
      // content is either CDATA or Text
		contents.write (ch, start, length);            
	}
	   
     // LexicalHandler methods
     public void startDTD(String name, String publicId, String systemId)
	 	throws SAXException
     {
     }
     
     public void endDTD() throws SAXException
     {
     }
     
     public void startEntity(String name) throws SAXException
     {
     }
     
     public void endEntity(String name) throws SAXException
     {
     }
     
     public void startCDATA()throws SAXException
     {
        // Pending text goes to the current top before the CDATA node is pushed, so the CDATA text
        // becomes that node's own child.
        if ( contents.size() > 0 && !deck.empty() )
        {
            ((XMLElement)deck.peek()).addChild(contents.toString());
        }
        XMLElement xml = new CDATA();
        xml.setName( "!CDATA" );
        deck.push( xml );
		contents.reset();
     }
     
     public void endCDATA() throws SAXException
     {
        // Mirrors endElement: the finished CDATA node, holding its text, is added to the enclosing
        // element.
        XMLElement childXml =  (XMLElement)deck.pop();
		// add snippet containing CDATA or Text to the child Element
		if ( contents.size() > 0 )
		{
			String s = contents.toString();
			childXml.addChild(s);
		}
		// add the child element to the parent Element if any
     	if (!deck.empty())
		{
		   Object o = deck.peek();
		   XMLElement xml = (XMLElement)o;
		   xml.addChild(childXml);
		}
		contents.reset();
     }

     public void comment(char[] ch, int start, int length)
		throws SAXException
     {
     }
}
