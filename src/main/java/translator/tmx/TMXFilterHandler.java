/*
 * A SAX handler that reads a TMX file into the memory while applying the filters set through its
 * setters, which must be called before parsing starts. startElement creates a typed element for
 * each tag and pushes it on the deck, characters buffers text, and endElement pops the element,
 * attaches its text and decides whether to add it to its parent. A per-unit load flag is true at
 * the start only when no property, regex or note condition is set. Matching attributes, seg or
 * note text, or prop values turn it on, and at the end of each tu it decides whether the unit is
 * kept and is then reset. In read-only mode, kept units are reduced to their source and target
 * segments in a TMXReadOnlyUnitMap instead of full element trees.
 */
package translator.tmx;

import java.util.Collection;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.XMLElement;

public class TMXFilterHandler extends TMXHandler
{
    private Map properties;
    private String regularExp;
    private String regularExpNote;
    private boolean langFilter;
    private boolean identicalFilter;
    private boolean emptySegmentFilter;
    private boolean internalTagsFilter;
    private boolean foreignCodesFilter;
    private String tagsRegExp;
    private boolean readonly;
    private TMX tmx;
    private TMXReadOnlyUnitMap map;
    /**
     * Starts true, so with no conditions every unit is kept. Each condition setter clears it.
     */
    private boolean load = true;
    private boolean caseMatch;

    TMXFilterHandler(Memory memory)
    {
        super(memory);
        // Read once at construction. It decides whether the identical-text filter compares with or
        // without case.
        caseMatch = memory.getCaseMatch();
    }
    
    /**
     * Keys and values are compared against lowercased attribute names and texts, so they must be
     * lowercase. The dialog supplies them that way.
     */
    void setPoperties(Map p)
    {
        properties = p;
        load = false;
    }

    void setRegularExpressionNote(String reg)
    {
        regularExpNote = reg;
        load = false;
    }

    
    void setRegularExpression(String reg)
    {
        regularExp = reg;
        load = false;
    }
    
    void setLangFilter(boolean filter)
    {
        langFilter = filter;
    }

    void setIdenticalFilter(boolean filter)
    {
        identicalFilter = filter;
    }
    
    void setEmptySegmentFilter(boolean filter)
    {
        emptySegmentFilter = filter;
    }
    
    /**
     * Matches an inline tag ending in digits. For example, "<g1>", "</g1>" and "<x12/>" all match:
     * '<', one or more non-angle characters, digits, optional slashes, then '>'.
     */
    void setInternalTagsFilter(boolean filter)
    {
        internalTagsFilter = filter;
        tagsRegExp = "<[^<>]+?[0-9]+[/]*>";
    }
    
    void setForeignCodesFilter(boolean filter)
    {
        foreignCodesFilter = filter;
    }
    
    void setReadOnly(boolean filter)
    {
        readonly = filter;
    }
    
    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException
    {
        XMLElement xml;
        if(qName.equals("tuv"))
        {
            xml = new TMXUnitVariant();
        }
        else if(qName.equals("tu"))
        {
            // Uses the TMX object's id, so a tmx element must come before any tu.
            xml = new TMXUnit(tmx.getID());
        }
        else if(qName.equals("tmx"))
        {
            // With a project, a fresh TMX is attached to it. Otherwise the memory's existing TMX
            // is reused when present.
            if(project != null)
            {
                tmx = new TMX();
                project.setTMX(tmx);
            }
            else
            {
                tmx = memory.getTMX();
                if(tmx == null)
                {
                    tmx = new TMX();
                }
            }
            xml = tmx;
        }
        else if(qName.equals("header"))
        {
            TMXHeader tmh = new TMXHeader();
            xml = tmh;
        }
        else if(qName.equals("body"))
        {
            // The body is created only if the TMX has none. Capacity comes from the TMX unless it
            // is -1, in which case the preference default is used. In read-only mode the body is
            // built at minimal size, and units go to the read-only map kept in this.map for
            // endElement.
            TMXBody tmb = tmx.getBody();
            if(tmb == null)
            {
                int cap = AppPreferences.initialCapacity;
                if(tmx.capacity != -1)
                {
                    cap = tmx.capacity;
                }
                if(!readonly)
                {
                    tmb = new TMXBody(1, cap);
                    TMXUnitMap map = new TMXUnitMap(cap);
                    map.setProjectID(tmx.getID());
                    tmb.setTUMap(map);
                    tmx.setTUMap(map);
                }
                else
                {
                    tmb = new TMXBody(1, 1);
                    this.map = new TMXReadOnlyUnitMap(cap);
                    tmb.setTUMap(this.map);
                    tmx.setTUMap(this.map);
                }
                tmx.setBody(tmb);
                memory.setTMX(tmx);
            }
            else
            {
                if(readonly)
                {
                    // When an existing body is reused in read-only mode, its map is assumed to be
                    // a read-only map.
                    this.map = (TMXReadOnlyUnitMap)tmx.getTUMap();
                }
            }
            xml = tmb;
        }
        else
        {
            xml = new DefaultXMLElement(attr.getLength(), 1);
        }
        for(int i=0; i<attr.getLength(); i++)
        {
            xml.setAttribute(attr.getQName(i), attr.getValue(i));
            // A unit attribute equal to a requested property value, ignoring case, selects the
            // unit.
            if(xml instanceof TMXUnit && properties != null)
            {
               // For example, a tu attribute Client="LEGAL" with properties {client=legal} sets
               // load.
               String t = attr.getQName(i).toLowerCase();
               String s = (String)properties.get(t);
               if(s != null)
               {
                   String v = attr.getValue(i);
                   if(v != null)
                   {
                       if(s.equals(v.toLowerCase()))
                       {
                            load = true;
                       }
                   }
               }
            }
        }
        xml.setName(qName);
        // Text buffered before this child belongs to the enclosing element as mixed content. It is
        // flushed to the parent before the child is pushed.
        if(contents.size() > 0)
        {
            if(!deck.empty())
            {
                Object o = deck.peek();
                XMLElement pxml = (XMLElement)o;
                pxml.addChild(contents.toString());
            }
        }
        deck.push(xml);
        contents.reset();
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        XMLElement childXml = (XMLElement)deck.pop();
        if(contents.size() > 0)
        {
            String c = contents.toString();
            if(internalTagsFilter)
            {
                load = true;
                String n = childXml.getName();
                if(n.equals("seg"))
                {
                    // Strips inline tags from seg text only.
                    c = c.replaceAll(tagsRegExp, "");
                }
            }
            if(foreignCodesFilter)
            {
                load = true;
                String n = childXml.getName();
                if(n.equals("seg"))
                {
                    c = cleanForeignCodes(c);
                }
            }
            childXml.addChild(c);
            // String.matches must match the whole text. For example, the regex "abc" does not
            // match "abc def", but ".*abc.*" does.
            if(regularExp != null)
            {
                String n = childXml.getName();
                if(n.equals("seg"))
                {
                    if(c.matches(regularExp))
                    {
                        load = true;
                    }
                }
            }            
            if(regularExpNote != null)
            {
                String n = childXml.getName();
                if(n.equals("note"))
                {
                    if(c.matches(regularExpNote))
                    {
                        load = true;
                    }
                }
            }            
            // Prop values are checked only while the unit is still unselected. The type is
            // lowercased to look up the key, and the text is lowercased for the comparison.
            if(properties != null && !load)
            {
                String n = childXml.getName();
                if(n.equals("prop"))
                {
                    String type = childXml.getAttribute("type");
                    if(type != null)
                    {
                        String s = (String)properties.get(type.toLowerCase());
                        if(s != null)
                        {
                            if(s.equals(c.toLowerCase()))
                            {
                                load = true;
                            }
                        }
                    }
                }
            }            
        }
        if(!deck.empty())
        {
            Object o = deck.peek();
            XMLElement xml = (XMLElement)o;
            // With the language filter on, variants in other languages, or with no language, are
            // never attached to their unit.
            if(langFilter && childXml instanceof TMXUnitVariant)
            {
                TMXUnitVariant tuv = (TMXUnitVariant)childXml;
                String lang = tuv.getLanguage();
                if(lang != null)
                {
                    if(lang.equals(slang) ||
                       lang.equals(tlang))
                    {
                        xml.addChild(childXml);
                    }
                }
            }
            else
            {
                String name = childXml.getName();
                if(name.equals("tu"))
                {
                    // These stay null unless the identical or empty filter reads them. The
                    // read-only branch below fills in whichever is still null.
                    String source = null;
                    String target = null;
                    TMXUnit tu = (TMXUnit)childXml;
                    TMXUnitVariant tuvs = tu.getTUV(slang);
                    TMXUnitVariant tuvt = tu.getTUV(tlang);
                    // A unit is dropped when removing identical or empty source and target leaves
                    // it with no variants; a unit missing either language is not dropped by them.
                    if(identicalFilter || emptySegmentFilter)
                    {
                        if(tuvs != null)
                        {
                            source = tuvs.getSegmentText();
                        }
                        if(tuvt != null)
                        {
                            target = tuvt.getSegmentText();
                        }
                        // For example, with case matching off, source "Hello" and target "hello"
                        // are both removed. If no other variant remains, col is empty, load
                        // becomes false and the unit is dropped. A third-language variant would
                        // keep it.
                        if(source != null && target != null)
                        {
                            Collection col = tu.getTMXUnitVariants();
                            if(identicalFilter)
                            {
                                if(caseMatch)
                                {
                                    if(source.equals(target))
                                    {
                                        tu.removeChild(tuvs);
                                        tu.removeChild(tuvt);
                                        col.remove(tuvs);
                                        col.remove(tuvt);
                                    }
                                }
                                else
                                {
                                    if(source.equalsIgnoreCase(target))
                                    {
                                        tu.removeChild(tuvs);
                                        tu.removeChild(tuvt);
                                        col.remove(tuvs);
                                        col.remove(tuvt);
                                    }
                                }
                            }
                            if(emptySegmentFilter)
                            {
                                if(source.trim().length() == 0 ||
                                   target.trim().length() == 0)
                                {
                                    tu.removeChild(tuvs);
                                    tu.removeChild(tuvt);
                                    col.remove(tuvs);
                                    col.remove(tuvt);
                                }
                            }
                            if(col.size() == 0)
                            {
                                load = false;
                            }
                        }
                    }
                    if(load)
                    {
                        if(memory.hasTagPostions())
                        {
                            if(childXml.getName().equals("prop") && xml instanceof TMXUnit)
                            {
                                setTagPostions(xml, childXml);
                            }
                        }
                        // Full mode attaches the unit tree to the body. Read-only mode builds a
                        // compact unit holding only the source and target texts.
                        if(!readonly)
                        {
                            xml.addChild(childXml);
                        }
                        else
                        {
                            TMXReadOnlyUnit turo = new TMXReadOnlyUnit();
                            if(source != null)
                            {
                                turo.setSegment(slang, source);
                            }
                            else
                            {
                                if(tuvs != null)
                                {
                                    source = tuvs.getSegmentText();
                                    turo.setSegment(slang, source);
                                }
                            }
                            if(target != null)
                            {
                                turo.setSegment(tlang, target);
                            }
                            else
                            {
                                if(tuvt != null)
                                {
                                    target = tuvt.getSegmentText();
                                    turo.setSegment(tlang, target);
                                }
                            }
                            // The map is the one set while handling the body element.
                            map.load(turo);
                        }
                    }
                    // Resets the flag for the next unit.
                    load = properties == null && regularExp == null && regularExpNote == null;
                }
                else if(internalTagsFilter)
                {
                    // With the internal-tags filter on, children of a seg, which are its inline
                    // tag elements, are dropped along with their content.
                    String nn = xml.getName();
                    if(!nn.equals("seg"))
                    {
                        xml.addChild(childXml);
                    }
                }
                else
                {
                    xml.addChild(childXml);
                }
            }
        }
        // Clears the buffer so text after this closing tag is collected separately.
        contents.reset();
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may deliver one text run in several calls, so the pieces are appended until the next
        // element boundary.
        contents.write(ch, start, length);
    }

    // Strips RTF control words left in segment text and maps common ones to characters.
    private String cleanForeignCodes(String s)
    {
        // Removes brace groups first, using shortest matches that never span a line break. Escaped
        // backslashes are unescaped after that. Each control word is replaced together with its
        // trailing space, so "it\rquote s" becomes "it’s".
        s = s.replaceAll("\\{.+?\\}", "");
        s = s.replace("\\\\", "\\");
        s = s.replace("\\rquote ", "\u2019");
        s = s.replace("\\lquote ", "\u2018");
        s = s.replace("\\endash ", "-");
        s = s.replace("\\emdash ", "-");
        s = s.replace(" (r)", "(r)");
        s = s.replace("\\-", "");
        s = s.replace("\\line ", " - ");
        s = s.replace("\\~", "\u00A0");
        s = s.replace("\\tab", "\t");
        s = s.replace(" (tm)", "(tm)");
        s = s.replace("\\bullet", "\u2022");
        return s;
    }
    
}
