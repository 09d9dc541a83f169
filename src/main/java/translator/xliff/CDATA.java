package translator.xliff;

import java.util.Iterator;
import java.util.List;

import translator.DefaultXMLElement;

/**
 * An implementation of the CDATA object.
 */
public class CDATA extends DefaultXMLElement
{
  /**
   * Get the XML text that represents the xml-element.
   */
  public String getXMLFormat() {
    StringBuilder sb = new StringBuilder();

    sb.append("<![CDATA[");

    List elems = getChildren();
    for(Iterator i=elems.iterator();i.hasNext();) {
      // Only string children are written, so nested elements inside a CDATA section are silently
      // skipped.
      Object o = i.next();

      if(o instanceof String) {
        sb.append(o.toString());
      }
    }

    // Text containing "]]>" is not split, so it would end the section early.
    sb.append("]]>");

    return sb.toString();
  }
}
