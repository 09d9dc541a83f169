/*
 * Writes the TMX header element as XML text: an opening tag with entity-escaped attributes, then
 * the markup of each child element, then a closing tag. It relies on the name, attributes and
 * children stored by the DefaultXMLElement base class.
 */
package translator.tmx;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.XMLElement;
import translator.XMLHelper;

/**
* This class implements TMX header.
*/
public class TMXHeader extends DefaultXMLElement {

  /**
  * Builds TMX header's XML format.
  *@return XML presentation of TMX header.
  */
  public String getXMLFormat() {
    StringBuilder sb = new StringBuilder();
    sb.append("<");
    String name = getName();
    sb.append(name);

    Map attrMap = getAttributes();
    if (attrMap != null) {
      Set set =  attrMap.keySet();

      for (Iterator i = set.iterator(); i.hasNext(); ) {
        sb.append(" ");
        String s = (String)i.next();
        // Both the attribute name and its value go through XMLHelper.resolveXMLEntities, so markup
        // characters in either one are escaped before they are written.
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

    List elements = getChildren();

    // A header with no children becomes a self-closing tag with no trailing line separator. Any
    // child, even text alone, leads to the full open and close form.
    if(elements.isEmpty()) sb.append("/>");
    else {
      sb.append(">");
      for (Iterator i = elements.iterator(); i.hasNext(); ) {
        Object o = i.next();
        // Only XMLElement children such as prop or note are written. Text children are skipped, so
        // a header that holds only text becomes "<header ...>" + ls + "</header>" + ls.
        if(o instanceof XMLElement) {
          XMLElement elem = (XMLElement)o;
          String s = elem.getXMLFormat();
          sb.append(s);
        }
      }
      sb.append(AppPreferences.ls);
      sb.append("</");
      sb.append(name);
      sb.append(">");
      sb.append(AppPreferences.ls);
    }

    return sb.toString();
  }
}
