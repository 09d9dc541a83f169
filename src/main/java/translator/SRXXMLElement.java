package translator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A XML element object. It contains attributes and children. Children can be
 * XML elements or strings.
 * 
 * @see           XMLHelper
 */

public class SRXXMLElement implements XMLElement, Serializable {

  // Holds attributes. Attributes format is: key="value"
  private LinkedHashMap attrMap;

  // Children elements can be either text or XML element
  private ArrayList elements;

  // Element name
  private String name;


  /**
   * Attributes map is created lazily by setAttribute, so getAttributes may return null.
   */
  public SRXXMLElement() {
    elements = new ArrayList(2);
  }

  public SRXXMLElement(int initialAttrs, int initialElements) {
    if (initialAttrs > 0)
      attrMap = new LinkedHashMap(initialAttrs);
    elements = new ArrayList(initialElements);
  }

  /** Sets element name */
  @Override
  public void setName(String name) {
    this.name = name;
  }

  /** Gets element name */
  @Override
  public String getName() {
    return name;
  }

  /** Adds child to XML element  */
  @Override
  public void addChild(Object ele) {
    // Children are either String text or XMLElement, and their order is kept.
    elements.add(ele);
  }

  /** Removes child from XML element */
  @Override
  public void removeChild(Object ele) {
    elements.remove(ele);
  }

  /** Gets all children */
  @Override
  public List getChildren() {
    // Returns the live list, so changes by the caller alter this element.
    return elements;
  }

  /** Gets the specific element name children */
  @SuppressWarnings({"unchecked"})
  @Override
  public List getChildren(String name) {
    List children = new ArrayList(2);
    Iterator i = elements.iterator();
    while (i.hasNext()) {
      Object o = i.next();
      if (o instanceof XMLElement) {
        XMLElement elem = (XMLElement)o;
        String ename = elem.getName();
        // A child with a null name throws NullPointerException here.
        if (ename.equals(name))
          children.add(elem);
      }
    }
    return children;
  }

  /** Sets i element of the list, or appends it if i is beyond the end */
  @Override
  public void setContent(int i, Object o) {
    // An index at or beyond the end appends rather than failing, e.g. setContent(5, o) on a
    // two-element list adds at index 2.
    if (i < elements.size())
      elements.set(i, o);
    else
      elements.add(o);
  }

  /** Gets i element of the list */
  @Override
  public Object getContent(int i) {
    Object o = null;
    // Out-of-range indexes return null instead of throwing; a negative index still throws.
    if (i < elements.size())
      o = elements.get(i);
    return o;
  }

  /** 
   * Adds attribute to the list. If attribute type exists, value is overwritten
   * by new value.
   */
  @Override
  public void setAttribute(String type, String value) {
    if (attrMap == null)
      attrMap = new LinkedHashMap(4);
    attrMap.put(type, value);
  }

  /** Gets the attribute value of requested attribute type */
  @Override
  public String getAttribute(String type) {
    String s = null;
    if (attrMap != null)
      s = (String)attrMap.get(type);
    return s;
  }

  /** Gets all attributes and values */
  @Override
  public LinkedHashMap getAttributes() {
    return attrMap;
  }

  /** 
   * Creates XML formatted string of XML element. It also contains its all
   * children.
   */
  @Override
  public String getXMLFormat() {
    StringBuilder sb = new StringBuilder();
    sb.append("\n<");
    sb.append(name);
    if (attrMap != null) {
      Set set = attrMap.keySet();
      for (Iterator i = set.iterator(); i.hasNext(); ) {
        sb.append(" ");
        String s = (String)i.next();
        // Both attribute names and values pass through resolveXMLEntities before output.
        s = XMLHelper.resolveXMLEntities(s);
        sb.append(s);
        sb.append('=');
        sb.append('"');
        s = (String)attrMap.get(s);
        s = XMLHelper.resolveXMLEntities(s);
        sb.append(s);
        sb.append('"');
      }   
    }
    // Elements without children are written self-closing, e.g. <rule/>.
    if (elements.isEmpty())
      sb.append("/>");
    else {
      sb.append(">");
      for (Iterator i = elements.iterator(); i.hasNext(); ) {
        Object o = i.next();
        // Text children are entity-resolved; element children recurse, each starting on a new
        // line.
        if (o instanceof String)
          sb.append(XMLHelper.resolveXMLEntities(o.toString()));
        else {
          XMLElement elem = (XMLElement)o;
          String s = elem.getXMLFormat();
          sb.append(s);
        }
      }
      sb.append("</");
      sb.append(name);
      sb.append(">");
    }
    return sb.toString();
  }

}
