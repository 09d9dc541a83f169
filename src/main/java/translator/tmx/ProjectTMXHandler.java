/*
 * Builds an in-memory element tree from a TMX document as SAX events arrive, and stores it in the
 * Memory given to the constructor. startElement creates one object per tag and pushes it on a
 * stack. It uses dedicated TMX types for tmx, header, body, tu and tuv, and a generic element for
 * anything else. characters collects text in a shared buffer, and endElement pops the finished
 * element, attaches its pending text and adds it to the new stack top. When the memory tracks tag
 * positions, units get tag offsets either from a "target_tags" prop or, outside the project TM, by
 * flattening tagged segments to plain text.
 */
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
import translator.XMLElement;

public class ProjectTMXHandler extends DefaultHandler
{
    /**
     * Text received since the last start or end tag; it is reset after every tag, so it only ever
     * holds the run between two consecutive tags.
     */
    protected CharArrayWriter contents = new CharArrayWriter(  );
    /**
     * Open elements, innermost on top; the top is the parent of whatever text or element arrives
     * next.
     */
    protected Stack deck = new Stack(  );
    protected Memory memory;
    /**
     * Set only when the tmx start tag is seen; the tu and body branches dereference it, so those
     * tags must come after it.
     */
    protected TMX tmx;
    protected String slang;
    protected String tlang;
    /**
     * True when the memory's name is "ProjectTM" in any letter case; such memories never derive
     * tag positions from segment markup.
     */
    protected boolean isProjectTM = false;

    private Locator2 locator;

    public ProjectTMXHandler(Memory memory)
    {
        int i;

        this.memory = memory;
        // Only the primary subtag is kept, e.g. "en-US" becomes "en", so later getTUV lookups
        // match by base language.
        slang = memory.getSourceLangCode();

        i = slang.indexOf('-');

        if (i != -1)
            slang = slang.substring(0, i);

        tlang = memory.getTargetLangCode();

        i = tlang.indexOf('-');

        if (i != -1)
            tlang = tlang.substring(0, i);

        String name = memory.getName();

        if ((name != null) && (name.equalsIgnoreCase("ProjectTM")))
            isProjectTM = true;

    }

    /**
     * Only a Locator2 exposes getEncoding, so other locators are ignored and startDocument then
     * leaves the memory encoding unchanged.
     */
    public void setDocumentLocator(Locator locator)
    {

        // Save the locator, so that the document encoding can be read later.
        if (locator instanceof Locator2)
        {
            this.locator = (Locator2)locator;
        }

    }

    //SAX event
    public void startDocument(  ) throws SAXException
    {
        if (locator != null)
        {

            String enc = locator.getEncoding();

            if (enc != null)
            {
                // Any UTF-16 variant reported by the parser, such as "UTF-16LE", is collapsed to
                // the plain "UTF-16" name.
                if (enc.startsWith("UTF-16"))
                {
                    enc = "UTF-16";
                }
            }

            // Assigned even when the parser reports no encoding, in which case the memory encoding
            // becomes null.
            memory.encoding = enc;

        }
    }

    public void endDocument(  ) throws SAXException
    {
        //nothing for now.
    }

    public void startElement( String namespaceURI, String localName,
        String qName, Attributes attr )
        throws SAXException
    {
        XMLElement xml;

        if (qName.equals( "tuv" ))
        {
            xml = new TMXUnitVariant(  );
        }
        else if (qName.equals( "tu" ))
        {
            xml = new TMXUnit( tmx.getID() );
        }
        else if (qName.equals( "tmx" ))
        {
            // Reuses a TMX the memory already holds, so loaded units are added to it instead of
            // replacing it.
            tmx = memory.getTMX(  );

            if (tmx == null)
                tmx = new TMX(  );

            xml = (XMLElement)tmx;
        }
        else if (qName.equals( "header" ))
        {
            TMXHeader tmh = new TMXHeader(  );
            xml = (XMLElement)tmh;
        }
        else if (qName.equals( "body" ))
        {
            TMXBody tmb = tmx.getBody(  );

            if (tmb == null)
            {
                // Capacity comes from the TMX file when it set one (anything but -1), otherwise
                // from the application preference.
                int cap = AppPreferences.initialCapacity;

                if (tmx.capacity != -1)
                    cap = tmx.capacity; // from tmx file

                tmb = new TMXBody( 1, cap );
                // One map is shared by the body and the TMX, so units added through the body can
                // be looked up through the TMX.
                TMXUnitMap map = new TMXUnitMap( cap );
                map.setProjectID(tmx.getID()); // translator project ID
                tmb.setTUMap( map );
                tmx.setTUMap( map );
                tmx.setBody( tmb );
                memory.setTMX( tmx );
            }

            xml = (XMLElement)tmb;
        }
        else
        {
            xml = new DefaultXMLElement( attr.getLength(  ), 1 );
        }

        for (int i = 0; i < attr.getLength(  ); i++)
        {
            xml.setAttribute( attr.getQName( i ), attr.getValue( i ) );
        }

        // Text seen before this start tag is mixed content of the enclosing element, so it is
        // flushed to the stack top first; e.g. in <seg>abc<ph/>, "abc" becomes a child of seg
        // before ph is pushed.
        if (contents.size(  ) > 0)
        {
            if (!deck.empty(  ))
            {
                Object o = deck.peek(  );
                XMLElement pxml = (XMLElement)o;
                pxml.addChild( contents.toString(  ) );
            }
        }

        xml.setName( qName );
        deck.push( xml );
        contents.reset(  );
    }

    public void endElement( String namespaceURI, String localName,
        String qName )
        throws SAXException
    {

        //contents is set
        XMLElement childXml = (XMLElement)deck.pop(  );

        if (contents.size(  ) > 0)
        {
            childXml.addChild( contents.toString(  ) );
        }

        // The root has no parent and is kept only through the tmx field and the memory.
        if (!deck.empty(  ))
        {
            Object o = deck.peek(  );
            XMLElement xml = (XMLElement)o;

            if (memory.hasTagPostions())
            {

                // A prop directly inside a tu carries stored positions; otherwise, for non-project
                // memories, a completed tu gets positions derived from its segments.
                if (xml instanceof TMXUnit)
                {
                    if (childXml.getName().equals("prop"))
                        setTagPostions(xml,childXml);
                }
                else if ((!isProjectTM) && (childXml instanceof TMXUnit))
                {
                    TMXUnit tu = (TMXUnit)childXml;
                    setForeignTagPositions(tu);
                }
            }

            // The child is attached only after the tag work above, so a tu already holds its tags
            // and added prop when it joins the body.
            xml.addChild( childXml );
        }

        contents.reset(  );
    }

    /**
     * Parses a comma-separated "target_tags" prop such as "3,10,17" into {3,10,17} on the unit;
     * the prop must have content at index 0, and any non-numeric entry makes parseInt throw.
     */
    public void setTagPostions(XMLElement tu, XMLElement prop)
    {
        String pvalue = prop.getAttribute("type");

        if ((pvalue != null) && (pvalue.equals("target_tags")))
        {
            String positions = prop.getContent(0).toString();
            if ((positions != null) && (positions.length() > 0))
            {
                String[] pos = positions.split(",");
                int[] tags = new int[pos.length];

                for (int i = 0; i < pos.length; i++)
                {
                    String stringPos = pos[i];
                    int intPos = Integer.parseInt(stringPos);

                    tags[i] = intPos;
                }

                TMXUnit tux = (TMXUnit)tu;
                tux.setTags( tags );

            }
        }//end if target tag prop ok

    }

    /**
     * The target segment's string children are joined into plain text, and each offset where text
     * resumes after a tag is recorded. For example, "Hello ", <b>, "world", </b>, "!" gives "Hello
     * world!" with offsets {6, 11}. A tag at offset 0 or a trailing tag with no text after it is
     * not recorded.
     */
    public void setForeignTagPositions(TMXUnit tu)
    {
        TMXUnitVariant tuv = tu.getTUV(tlang);

        if (tuv != null)
        {

            XMLElement seg = tuv.getSegment();

            if (seg != null)
            {
                boolean hastags = false;
                boolean isTag = false;

                List list = seg.getChildren(  );

                StringBuilder sb = new StringBuilder(  );

                // Keeps offsets in the order found and drops repeated values.
                LinkedHashSet set = new LinkedHashSet(  );



                //compute plain text and tag positions from the parsed tags, without regex.
                for (int i = 0; i < list.size(  ); i++)
                {

                    Object object = list.get( i );

                    if (object instanceof String)
                    {

                        if (isTag)
                        {

                            int currentPos = sb.length(  );

                            if (currentPos > 0)
                                set.add( currentPos ); //cumulative tag offsets

                            isTag = false;

                        }

                        String s = object.toString(  );

                        sb.append( s );
                    }
                    else
                    {
                        isTag = true;
                        hastags = true;
                    }
                }

                if (set.size(  ) > 0)
                {
                    int[] tags = new int[set.size(  )];

                    Iterator it = set.iterator(  );
                    int counter = 0;

                    while (it.hasNext(  ))
                    {
                        int pos = ((Integer)it.next(  )).intValue(  );
                        tags[counter] = pos;

                        counter++;
                    }

                    tu.setTags( tags );

                    StringBuilder tsb = new StringBuilder(  );

                    for (int j = 0; j < tags.length; j++)
                    {
                        int k = tags[j];
                        tsb.append( k );

                        if ((j + 1) < tags.length)
                            tsb.append( ',' );
                    }

                    // The offsets are stored as a "target_tags" prop such as "6,11" at the front
                    // of the unit's children, the same form setTagPostions reads.
                    DefaultXMLElement elem = new DefaultXMLElement( 1, 1 );
                    elem.setContent( 0, tsb.toString(  ) );
                    elem.setName( "prop" );
                    elem.setAttribute( "type", "target_tags" );

                    tu.getChildren(  ).add( 0, elem );
                } //end if there are found tags

                // The children are replaced by a single plain string only when the segment had
                // tags; segments without tags are left as parsed.
                if (hastags)
                {
                    list.clear(  );
                    seg.setContent( 0, sb.toString(  ) );
                }

            }
        }

        // The source segment is flattened the same way, but no positions are recorded for it.
        tuv = tu.getTUV(slang);

        if (tuv != null)
        {

            XMLElement seg = tuv.getSegment();

            if (seg != null)
            {
                List list = seg.getChildren(  );

                StringBuilder sb = new StringBuilder(  );

                boolean hastags = false;

                //compute plain text from the parsed tags, without regex.
                for (int i = 0; i < list.size(  ); i++)
                {

                    Object object = list.get( i );

                    if (object instanceof String)
                    {
                        String s = object.toString(  );

                        sb.append( s );
                    }
                    else
                    {
                        hastags = true;
                    }
                }

                if (hastags)
                {
                    list.clear(  );
                    seg.setContent( 0, sb.toString(  ) );
                }

            }
        }

    }

    //SAX event
    public void characters( char[] ch, int start, int length )
        throws SAXException
    {
        // A parser may deliver one text run in several calls, so chunks are appended until the
        // next tag resets the buffer.
        contents.write( ch, start, length );
    }
}
