/*
 * Builds an in-memory XLIFF tree from SAX events by pushing one XMLElement per opened element on a
 * stack and attaching it to its parent when it closes. Start events choose an element class by tag
 * name. At the root and file elements they also set the dialect flags on the XLIFF object and the
 * fileType that later branches test. Character text collects in one shared buffer, which is
 * flushed as a child string whenever a child element or CDATA section begins or the element ends,
 * so mixed content keeps its order. When a translation unit closes, its dialect-specific
 * attributes become state, match and context values, and the unit is registered with the current
 * body.
 */
package translator.xliff;

import java.io.CharArrayWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.Project;
import translator.Tag;
import translator.XMLElement;
import translator.XMLHelper;

public class XliffHandler extends DefaultHandler implements LexicalHandler 
{
  /**
   * Text buffer shared by characters, startElement, endElement and the CDATA callbacks; it is
   * reset after every flush so no text is added twice.
   */
  protected CharArrayWriter contents = new CharArrayWriter();
  /**
   * Stack of open elements; the top is the innermost open element and becomes the parent of
   * whatever closes next.
   */
  protected Stack deck = new Stack();
  private Project project;
  private XLIFF xliff;
  private FileBody body;
  /**
   * Set to 3 when the root version starts with "2.", which also makes "segment" count as a unit;
   * the root and file checks below can overwrite it with 1 or 0.
   */
  private int fileType = 0;
    /**
     * True from a header start until a body start; only used to inspect tool elements inside the
     * header.
     */
    private boolean inHeader;
    /**
     * When true, a body start reuses the body taken from the project in the constructor instead of
     * creating a new one.
     */
    private boolean hasBodySet;
  /**
   * File ID of the last unit seen; starting at -1 lets the first unit with any other ID be marked
   * first.
   */
  private int currentFileID = -1;
    /**
     * True while inside a unit; it stops the newline-to-CRLF conversion that external-tool mode
     * applies to text outside units.
     */
    private boolean TUScope = false;
    /**
     * Set when tag-defs opens in external-tool mode and cleared by createFormatTag when tag-defs
     * closes; while set, every closing element goes to createFormatTag.
     */
    private boolean tagsScope = false;
    /**
     * Set when rev-defs opens in external-tool mode; while set, closing rev-def elements are
     * passed to the XLIFF as tracked-change info until rev-defs closes.
     */
    private boolean revsScope = false;
  
  
  /**
   * With fromString the handler attaches to the project's existing XLIFF and its current file
   * body, so a fragment without an xliff root still has a non-null xliff and its units go into
   * that body.
   */
  public XliffHandler(MainView topui, Project project, boolean fromString) 
  {
        this.project = project;
    if (fromString)
    {
      xliff = project.getXLIFF();
      body = xliff.getCurrentFile().getBody();
      hasBodySet = true;
    }
  }
  
  public void startDocument() throws SAXException 
  {
  }
  
  /**
   * Adds the ct namespace declaration to the root only when the xmlns:text check or a matching
   * file tool-id flagged it and the root lacks that declaration.
   */
  public void endDocument() throws SAXException 
  {
    if (xliff!=null && xliff.isCafeTranXLIFF)
    {
      String s = xliff.getAttribute("xmlns:ct");
      if (s == null)
        xliff.setAttribute("xmlns:ct", "urn:cafetran:ct");
    }
  }
  
  /**
   * Picks the element class, copies attributes, updates dialect flags, flushes pending text into
   * the parent and pushes the new element. Any element other than the root needs xliff to be set
   * already, either by an earlier root or by the constructor.
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException 
  {
    XMLElement xml;
    boolean inFile = false;
    
    if (qName.equals("trans-unit") || (fileType==3 && qName.equals("segment")))
    {
        TUScope = true;
        int pid = xliff.getID();
        // The unit takes the static file counter as it is when the unit opens, so it is tied to
        // whichever file was counted last.
        int fid = XLIFF.fileCounter;
        xml = new XLIFFUnit(pid,fid,-1,fileType);
    }
    else if (qName.equals("bin-unit"))
      xml = new BinaryUnit();
    else if (qName.equals("alt-trans"))
      xml = new AltTrans();
    else if (qName.equals("xliff"))
    {
      // Dialect detection runs in a fixed priority order: project flags, then the project path
      // extension, the XLIFF's own path, a non-empty xmlns:sdl, and finally xmlns:text. A 2.x
      // version combined with the project sdlxliff flag ends with fileType 1, not 3.
      xliff = new XLIFF();
      String v = attr.getValue("version");
      if (v!=null && v.startsWith("2."))
      {
        fileType = 3;
        xliff.setVersion(2);
      }
      if (project.sdlxliffType)
      {
        fileType = 1;
        xliff.isExternalToolXLIFF = true;
        if (project.sdlxliffFile)
          xliff.isStudioXLIFF = true;
      }
      else
      {
        String path = project.getProjectPath();
        if (path!=null && path.toLowerCase().endsWith(".sdlxliff"))
        {
          xliff.isExternalToolXLIFF = true;
          xliff.isStudioXLIFF = true;
          fileType = 1;
        }
        else
        {
          path = xliff.getPath();
          if (path!=null && path.toLowerCase().endsWith(".sdlxliff"))
          {
            xliff.isExternalToolXLIFF = true;
            xliff.isStudioXLIFF = true;
            fileType = 1;
          }
          else
          {
            String sdlx = attr.getValue("xmlns:sdl");
            if (sdlx != null && sdlx.length()>0)
            {
              xliff.isExternalToolXLIFF = true;
              xliff.isStudioXLIFF = true;
              fileType = 1;
            }
            else
            {
              String s = attr.getValue("xmlns:text");
              if (s != null && s.equals("urn:cafetran:text"))
                xliff.isCafeTranXLIFF = true;
              else if (project.xliffFile)
                xliff.isUnknownXLIFF = true;
            }
          }
        }
      }

      // GS4TR
      v = attr.getValue("xmlns:gs4tr");
      // Checked separately from the chain above; the second namespace is only examined when the
      // first is absent or does not match.
      if (v!=null && v.indexOf("www.gs4tr.org")!= -1)
      {
        xliff.isTXLIFF = true;
      }
      else
      {
        // Memsource
        v = attr.getValue("xmlns:m");
        if (v!=null && v.indexOf("www.memsource.com")!= -1)
        {
          xliff.isMXLIFF = true;
        }
      }
      
      // Registered with the project at the root start, so the project holds the XLIFF even before
      // its children are parsed.
      project.setXLIFF(xliff);
      xml = xliff;
    }
    else if (qName.equals("file"))
    {
      XliffFile elem = new XliffFile();
      xml = elem;
      inFile = true;
      // In 2.x mode no body element arrives, so each file gets a fresh virtual body that later
      // units are added to.
      if (fileType==3)
      {
        body = new FileBody();
        elem.setVirtualBody(body);
      }
    }
    else if (qName.equals("header"))
    {
        inHeader = true;
        FileHeader elem = new FileHeader();
        xml = elem;
    }
    else if (qName.equals("body"))
    {
        inHeader = false;
        if (!hasBodySet)
            body = new FileBody();
        xml = body;
    }
    else if (qName.equals("bill:billing"))
    {
      Billing elem = new Billing();
      xml = elem;
    }
    else if (qName.equals("skl"))
    {
      Skeleton elem = new Skeleton();
      xml = elem;
    }
    else if (qName.equals("reference"))
    {
      Reference elem = new Reference();
      xml = elem;
    }
    else if (qName.equals("glossary"))
    {
      Glossary elem = new Glossary();
      xml = elem;
    }
    else if (qName.equals("count-group"))
    {
      CountGroup elem = new CountGroup();
      xml = elem;
    }
    else if (qName.equals("context-group"))
    {
      ContextGroup elem = new ContextGroup();
      xml = elem;
    }
    else if (qName.equals("phase-group"))
    {
      PhaseGroup elem = new PhaseGroup();
      xml = elem;
    }
    else if (qName.equals("group"))
    {
      xml = new Group();
    }
    else
      xml = new DefaultXMLElement();
    
    // All attributes are copied by qualified name first, because the checks below read them back
    // from xml.
    int length = attr.getLength();
    for (int i=0;i<length;i++)
    {
      String key = attr.getQName(i);
      String val = attr.getValue(i);
      xml.setAttribute(key,val);
    }
    xml.setName(qName);
    
        if (xliff.isExternalToolXLIFF)
        {
          if (qName.equals("target"))
          {
            Project.hasSDLTargetSegments = true;
          }
          else if (qName.equals("x"))
          {
            String s = xml.getAttribute("id");
            // Inline x elements whose id begins with "locked" are recorded in the current body as
            // they open.
            if (s != null && s.startsWith("locked"))
            body.addSDLLockedElement(xml);
          }
          else if (qName.equals("tag-defs"))
            tagsScope = true;
          else if (qName.equals("rev-defs"))
            revsScope = true;
        }
        
    // The file element can override the root's dialect choice. A tool-id starting with "cafetran"
    // in any case gives fileType 0, while any other tool-id, or none at all, switches to
    // external-tool mode, sets the global project type to 3 and gives fileType 1.
    if (inFile && fileType!=3)
        {
            String s = xml.getAttribute("tool-id");
            if (s!=null && s.toLowerCase().startsWith("cafetran"))
      {
                if (s.equals("CafeTran-LibreOffice"))
        project.setLibreOfficeMode(1);
        xliff.isCafeTranXLIFF = true;
        fileType = 0;
      }
      else
      {
        xliff.isExternalToolXLIFF = true;
        AppPreferences.projectType = 3;
        fileType = 1;
      }
            
            // A datatype of x-po marks both the project and the XLIFF as PO and turns on display
            // of custom tags.
            s = xml.getAttribute("datatype");
            if (s!=null && s.equals("x-po"))
            {
                project.poFile = true;
                xliff.isPO = true;
            XMLHelper.showCustomTags();
            }
        }
    
    if (inHeader)
    {
      if (qName.equals("tool"))
      {
        String s = xml.getAttribute("tool-id");
        if (s!=null && s.equals("MQ"))
          xliff.isMQXLIFF = true;
      }
    }
    
    // Text read since the last event belongs to the parent and comes before this child, so it is
    // added now to keep document order. Outside units in external-tool mode, "a\nb" is stored as
    // "a\r\nb".
    if (contents.size()>0 && !deck.empty())
    {
      Object o = deck.peek();
      XMLElement pxml = (XMLElement)o;
      String s = contents.toString();
      if (xliff.isExternalToolXLIFF && !TUScope)
        s = s.replace("\n","\r\n");
      pxml.addChild(s);
    }
    
    deck.push(xml);
    contents.reset();
  }
  
  /**
   * Pops the closing element, adds its trailing text, attaches it to its parent, then applies
   * unit, comment-definition, tag-definition or revision handling depending on the name and the
   * scope flags.
   */
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException 
  {
    
    // SAX delivers balanced start and end events, so this pop returns the element pushed by the
    // matching startElement.
    XMLElement childXml = (XMLElement)deck.pop();
    
    if (contents.size()>0)
    {
      String s = contents.toString();
      if (xliff.isExternalToolXLIFF && !TUScope)
        s = s.replace("\n","\r\n");
      childXml.addChild(s);
    }

    boolean translate = true;
    if (!deck.empty())
    {
      Object o = deck.peek();
      XMLElement xml = (XMLElement)o;
      xml.addChild(childXml);
            // In 2.x mode a closing segment whose parent unit has translate="no" is marked
            // untranslatable, but only in the non-flagged branch below, not when the ct-style flag
            // is set.
            if (fileType == 3)
            {
                String n = xml.getName();
                // XLIFF 2.0 unit translate (default is yes)
                if (n.equals("unit"))
                {
                    String a = xml.getAttribute("translate");
                    if (a!=null && a.equals("no"))
                        translate = false;
                }
            }
    }

    // The whole unit, children included, is complete at this point, so its target, notes and
    // context groups can be read.
    if (qName.equals("trans-unit") || (fileType==3 && qName.equals("segment")))
    {
        TUScope = false;
      XLIFFUnit xtu = (XLIFFUnit)childXml;
      String s;
      
      if (xliff.isCafeTranXLIFF)
      {
        s = xtu.getAttribute("property:bookmark");
        if (s!=null)
          xtu.bookmark = true;
        s = xtu.getAttribute("ct:propagate");
        if (s!=null && s.equals("false"))
          xtu.propagate = false;
        s = xtu.getAttribute("ct:locked");
        if (s!=null && s.equals("true"))
          xtu.locked = true;
      
        // Marks the first unit of each new file ID, for example IDs 1, 1, 2 mark the first and
        // third units.
        int fid = xtu.getFileID();
        if (fid != currentFileID)
        {
          xtu.first = true;
          currentFileID = fid;
        }
      }
            else if (fileType==3 && !translate)
                xtu.translate = translate;
      
      // In external-tool mode, units with translate="no" are never added to the body; all others
      // are added, with locked set first when isLocked agrees.
      if (xliff.isExternalToolXLIFF)
      {
        // trans-units with translate="no" are not translatable
        String t = xtu.getAttribute("translate");
        if (t!=null && t.equals("no"))
        {
          xtu.translate = false;
        }
        else
        {
          if (isLocked(xtu))
            xtu.locked = true;

          body.addSDLXliffTU(xliff,xtu);
        }
        
        // identify locked tus based on id=lockTUx
        String lockID = xtu.getAttribute("id");
        // Units whose id starts with "lockTU" are kept in a static map by id, whether or not they
        // were translatable.
        if (lockID!=null && lockID.startsWith("lockTU"))
          XLIFFUnit.lockedTUs.put(lockID,xtu);
        
        if (xliff.isMQXLIFF)
        {
          String a = xtu.getAttribute("mq:status");
          if (a!=null)
          {
            if (a.equals("ManuallyConfirmed"))
              xtu.setState(1);
            else if (a.equals("Reviewer1Confirmed"))
              xtu.setState(2);
            else if (a.equals("Rejected"))
              xtu.setState(3);
          }
          
          // For example, mq:percent "100" becomes "100%", which also records a match of 100 with
          // type 1; other percentages only set the text.
          s = xtu.getAttribute("mq:percent");
          if (s!=null)
          {
            xtu.percent = s + "%";
            if (xtu.percent.equals("100%"))
              xtu.setMatch(100,1,false);
          }

          // Notes are taken only when exactly one mq:comments child exists; none or several leave
          // the notes unchanged.
          List mqCommentsList = xtu.getChildren("mq:comments");
          if (mqCommentsList.size()==1)
          {
            DefaultXMLElement mqComments = (DefaultXMLElement)mqCommentsList.get(0);
            xtu.setNotes(mqComments.getChildren("mq:comment"));
          }
          
          // Only the first context group and its first context are examined, and the context is
          // set only when its type is x-mmq-context and its text is non-empty.
          List mqctxg = xtu.getContextGroups();
          if (mqctxg.size() > 0)
          {
            DefaultXMLElement mqContextGroup = (DefaultXMLElement)mqctxg.get(0);
            List mqctx = mqContextGroup.getChildren("context");
            if (mqctx.size() > 0)
            {
              DefaultXMLElement context = (DefaultXMLElement)mqctx.get(0);
              String attr = context.getAttribute("context-type");
              if (attr != null && attr.equals("x-mmq-context"))
              {
                String c = (String)context.getContent(0);
                if (c!=null && c.length()>0)
                  xtu.setContext(c);
              }
            }
          }
        }
        else if (xliff.isMXLIFF)
        {
          String a = xtu.getAttribute("m:confirmed");
          if (a != null && a.equals("1"))
            xtu.setState(1);

          // Here context comes from the enclosing group, which is still open and so sits on top of
          // the stack. Only a context-group that closed before this unit is visible, and the first
          // x-key-note with non-empty text wins.
          if (!deck.empty())
          {
            Object o = deck.peek();
            XMLElement xml = (XMLElement)o;

            String n = xml.getName();
            if (n.equals("group"))
            {
              List ctxg = xml.getChildren("context-group");
              if (ctxg.size() > 0)
              {
                DefaultXMLElement contextGroup = (DefaultXMLElement)ctxg.get(0);
                List ctx = contextGroup.getChildren("context");
                Iterator iterator = ctx.iterator();
                while (iterator.hasNext())
                {
                  DefaultXMLElement context = (DefaultXMLElement)iterator.next();
                  String attr = context.getAttribute("context-type");
                  if (attr != null && attr.equals("x-key-note"))
                  {
                    String c = (String)context.getContent(0);
                    if (c!=null && c.length()>0)
                    {
                      xtu.setContext(c);
                      break;
                    }
                  }
                }
              }
            }
          }
        }
        else if (xliff.isTXLIFF)
        {
          List wfCommentsList = xtu.getChildren("gs4tr:note");
          if (wfCommentsList.size()>0)
          {
            xtu.setNotes(wfCommentsList);
          }
        }
        else if (xliff.isUnknownXLIFF)
        {
          // check trans-unit approved attribute
          String a = xtu.getAttribute("approved");
          if (a != null)
          {
            if (a.equals("yes"))
              xtu.setState(2); // approved by reviewer
            else if (a.equals("no"))
              xtu.setState(3); // rejected
          }
          // check target state attribute
          if (xtu.getState() < 2)
          {
            XMLElement target = xtu.getTarget();
            if (target != null)
            {
              a = target.getAttribute("state");
              if (a!=null && a.equals("signed-off"))
                xtu.setState(1); // manually confirmed by translator
            }
          }
        }
      }
      else
      {
        // Outside external-tool mode every unit goes to the body, and its source text is added to
        // memory when it is non-empty.
        body.addXfliffTU(xtu);
        
        //
        // Populate TM here with the source text of the unit.
        //
        String con = xtu.getSourceText();
        if (con.length() > 0)
          xliff.addToMemory(con,xtu,false,false);
 
        if (xliff.isCafeTranXLIFF)
        {
          if (xliff.isPO)
          {
            //
            // extract PO file context
            //
            List ctxg = xtu.getContextGroups();
            if (ctxg.size() > 0)
            {
              DefaultXMLElement contextGroup = (DefaultXMLElement)ctxg.get(0);
              List ctx = contextGroup.getChildren("context");
              if (ctx.size() > 0)
              {
                DefaultXMLElement context = (DefaultXMLElement)ctx.get(0);
                String c = (String)context.getContent(0);
                if (c!=null && c.length()>0)
                  xtu.setContext(c);
              }
            }
          }
          XMLElement target = xtu.getTarget();
          if (target != null)
          {
            // map the target state-qualifier to a match value and type
            String a = target.getAttribute("state-qualifier");
            if (a != null)
            {
              if (a.equals("x-ai-translation"))
                xtu.setMatch(0,0,false);
              else if (a.equals("x-human-translation"))
                xtu.setMatch(0,5,false);
              else if (a.startsWith("x-machine-translation"))
              {
                if (a.endsWith("-ct"))
                  xtu.setMatch(0,3,false);
                else
                  xtu.setMatch(0,4,false);
              }
              else if (a.startsWith("x-exact-match-"))
              {
                // The 14-character prefix is stripped, so "x-exact-match-95" yields 95 and match
                // type 1; a non-numeric suffix makes parseInt throw NumberFormatException out of
                // the handler.
                a = a.substring(14);
                int k = Integer.parseInt(a);
                xtu.setMatch(k,1,false);
              }
              else if (a.startsWith("x-fuzzy-match-"))
              {
                a = a.substring(14);
                int k = Integer.parseInt(a);
                xtu.setMatch(k,2,false);
              }
            }
            a = xtu.getAttribute("approved");
            if (a != null)
            {
              if (a.equals("yes"))
                xtu.setState(2); // translation has been approved
              else if (a.equals("no"))
                xtu.setState(3); // translation has been rejected
            }
            // As in the other branch, signed-off can only raise a state below 2.
            if (xtu.getState() < 2)
            {
              a = target.getAttribute("state");
              if (a!=null && a.equals("signed-off"))
                xtu.setState(1); // manually confirmed by translator
            }
          }
        }
      }
    }
    else if (xliff.isExternalToolXLIFF && qName.equals("cmt-def"))
    {
      // Comment definitions are stored in a static map from id to their Comments children, for
      // lookup after parsing.
      String id = childXml.getAttribute("id");
      if (id != null)
      {
        List cmts = childXml.getChildren("Comments");
        XLIFF.sdlCommentsMap.put(id,cmts);
      }
    }
    else if (tagsScope)
    {
       // Reached only for non-unit, non-cmt-def elements, and this includes the closing tag-defs
       // itself, which clears tagsScope.
       createFormatTag(childXml);
    }
    else if (revsScope)
    {
       String n = childXml.getName();
       if (n.equals("rev-defs"))
         revsScope = false;
       else if (n.equals("rev-def") && xliff!=null)
         xliff.addTrackedElementInfo(childXml);
    }

    // Cleared even when nothing was flushed, so text after this end tag starts fresh for the
    // parent.
    contents.reset();
  }
  
  /**
   * SAX may split one text run into several calls; each call appends, and the whole run is flushed
   * at the next start or end event.
   */
  public void characters(char[] ch, int start, int length) throws SAXException 
  {
    contents.write(ch,start,length);
  }

  public void startDTD(String name, String publicId, String systemId) throws SAXException 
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
           
  public void startCDATA() throws SAXException 
  {
    // CDATA is modelled as a child element on the stack. Text collected before it is added to the
    // parent first, so text between the last tag and the CDATA start keeps its place.
    XMLElement xml = new CDATA();
    xml.setName("!CDATA");
    
    if (contents.size()>0 && !deck.empty())
    {
      XMLElement pxml = (XMLElement)deck.peek();
      String s = contents.toString();
      if (xliff.isExternalToolXLIFF && !TUScope)
        s = s.replace("\n","\r\n");
      pxml.addChild(s);
    }
    
    deck.push(xml);
    contents.reset();
  }
  
  /**
   * CDATA text is added as-is, without the CRLF conversion used for element text, and the CDATA
   * node then becomes a child of the enclosing element.
   */
  public void endCDATA() throws SAXException 
  {
    XMLElement childXml = (XMLElement)deck.pop();
    
    if (contents.size()>0)
    {
      String s = contents.toString();
      childXml.addChild(s);
    }
    
    if (!deck.empty())
    {
      Object o = deck.peek();
      XMLElement xml = (XMLElement)o;
      xml.addChild(childXml);
    }

    contents.reset();
  }

  public void comment(char[] ch, int start, int length) throws SAXException 
  {
  }
  
  /**
   * Builds a formatting Tag only for a tag element with an id whose first bpt child has name="cf"
   * and some content. That content is scanned as plain text with double quotes removed, so
   * bold="True" matches bold=True.
   */
  private void createFormatTag(XMLElement childXml)
  {
     String n = childXml.getName();
     if (n.equals("tag-defs"))
       tagsScope = false;
     else if (n.equals("tag"))
     {
       String id = childXml.getAttribute("id");
       if (id!=null)
       {
         List li = childXml.getChildren("bpt");
         if (!li.isEmpty())
         {
             XMLElement e = (XMLElement)li.get(0);
             String n2 = e.getAttribute("name");
             if (n2!=null && n2.equals("cf"))
             {
                 Object o = e.getContent(0);
                 if (o!=null)
                 {
                     Tag tag = new Tag();
                     String os = o.toString();
                     os = os.replace("\"", "");
                     if (os.indexOf("bold=True")!=-1)
                         tag.setBold(true);
                     if (os.indexOf("italic=True")!=-1)
                         tag.setItalic(true);
                     // Underline is set by the key alone, whatever its value.
                     if (os.indexOf("underline=")!=-1)
                         tag.setUnderline(true);
                     if (os.indexOf("superscript=True")!=-1)
                         tag.setSuperscript(true);
                     if (os.indexOf("subscript=True")!=-1)
                         tag.setSubsript(true);
                     // The color runs from after "color=" to the next space, or else to the next
                     // ">". For example, <cf bold="True" color="FF0000"> becomes <cf bold=True
                     // color=FF0000>, and the color is FF0000.
                     int i = os.indexOf("color=");
                     if (i != -1)
                     {
                         int j = os.indexOf(" ",i);
                         if (j != -1)
                         {
                           String c = os.substring(i+6,j);
                           tag.setColor(c);
                         }
                         else
                         {
                           j = os.indexOf(">",i);
                           if (j != -1)
                           {
                             String c = os.substring(i+6,j);
                             tag.setColor(c);
                           }
                         }
                     }
                     Project.addTag(id,tag);
                 }
             }
         }
       }
     }
  }
  
  /**
   * Only the mq:locked attribute with value "locked" counts, and only when the MQ flag is set;
   * every other unit returns false.
   */
  private boolean isLocked(XLIFFUnit tu)
  {
     boolean locked = false;
     if (xliff.isMQXLIFF)
     {
       String ch = tu.getAttribute("mq:locked");
       if (ch!=null && ch.equals("locked"))
         locked = true;
     }

     return locked;
  }
}
