package translator.xliff;

import java.util.Iterator;
import java.util.List;

import translator.DefaultXMLElement;
import translator.XMLElement;

/**
 * An alt-trans element that holds its own source and target tags.
 * This class provides support for XLIFF instances that include alt-trans tags.
 */
public class AltTrans extends DefaultXMLElement{
  // add child elements if the child is an instance of XMLElement.
  public void addChild(Object xo) {
    // Anything that is not an XMLElement, including plain text, is dropped, so this element never
    // holds character data directly.
    if(xo instanceof XMLElement) {
      super.addChild(xo);
    }
  }

  /** Get the list of notes that have been added to this alt-trans */
  public List getNotes() {
    return getChildren("note");
  }

  /** Get the list of context-groups for this alt-trans block */
  public List getContextGroups() {
    return getChildren("context-group");
  }

  /** Set the source for this alt-trans block.  This replaces the existing
   * source. If no source exists then it is added. */
  public void setSource(XMLElement src) {
    // Only the first source is replaced; any further source children are kept unchanged.
    List sources = getChildren("source");
    if(sources.size()>0)
      sources.set(0,src);
    else
      addChild(src);
  }

  /** Set the target for this alt-trans block.  This replaces the existing
   * target. If no target exists then it is added. */
  public void setTarget(XMLElement tar) {
    List targets = getChildren("target");
    if(targets.size()>0)
      targets.set(0,tar);
    else
      addChild(tar);
  }

  /** Get the source element for this alt-trans block */
  public XMLElement getSource() {
    XMLElement src = null;
    List sources = getChildren("source");
    // Null is returned when no source child exists, never an exception.
    if(sources.size()>0)
      src = (XMLElement)sources.get(0);

    return src;
  }

  /** Get the target element for this alt-trans block */
  public XMLElement getTarget() {
    XMLElement tar = null;
    List targets = getChildren("target");
    if(targets.size()>0)
      tar = (XMLElement)targets.get(0);

    return tar;
  }

  /** Get the text contained in the source element */
  public String getSourceText() {
    XMLElement src = getSource();
    StringBuffer sb = new StringBuffer();

    // With no source, or a source with no children, the result is the empty string, not null.
    if(src != null) {
      List content = src.getChildren();
      if(content.size()>0) {
        getTextContent(content,sb);
      }
    }

    return sb.toString();
  }

  /** Get the text contained in the target element. */
  public String getTargetText() {
    XMLElement tar = getTarget();
    StringBuffer sb = new StringBuffer();

    // With no target, or a target with no children, the result is the empty string.
    if(tar != null) {
      List content = tar.getChildren();
      if(content.size()>0) {
        getTextContent(content,sb);
      }
    }

    return sb.toString();
  }

  ///////////
  // private
  ///////////

  /** Get the text that comprises a list of objects. */
  private void getTextContent(List content, StringBuffer sb) {
    Iterator it = content.iterator();
    while(it.hasNext()) {
      // Text from nested markup is flattened in document order, so an inline tag around a word
      // yields just the word.
      Object o = it.next();
        // If this is simple content append it otherwise we have an xml tag so
        // delve down into its children looking for text.
      if(o instanceof String) {
        sb.append(o.toString());
      } else {
        // Every non-string child is cast to XMLElement, so any other content type would throw
        // ClassCastException.
        XMLElement xml = (XMLElement)o;
        List children = xml.getChildren();
        if(children.size()>0)
          getTextContent(children,sb);
      }
    }
  }
}
