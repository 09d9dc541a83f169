/*
 * Wraps a glossary element whose first content slot holds either an external-file or an
 * internal-file element. Both setters target slot 0, so the getters tell the two apart only by the
 * element's name.
 */
package translator.xliff;

import translator.DefaultXMLElement;
import translator.XMLElement;

public class Glossary extends DefaultXMLElement
{
  XMLElement inFile;
  XMLElement exFile;

  /**
   * Non-element content such as text is ignored.
   */
  public void addChild(Object xo) {
    if(xo instanceof XMLElement) {
      super.addChild(xo);
    }
  }

  public void setExternalFile(XMLElement file) {
    setContent(0,file);
  }

  public XMLElement getExternalFile() {
    Object o = getContent(0);
    XMLElement xml = null;
    
    // If slot 0 holds an element with a different name, null is returned.
    if(o!=null && o instanceof XMLElement) {
      xml = (XMLElement)o;
      String n = xml.getName();
      if(n.equals("external-file"))
        return xml;
    }

    return null;
  }

  public void setInternalFile(XMLElement file) {
    setContent(0,file);
  }

  /**
   * Returns null when slot 0 is empty or holds an element with another name, such as
   * external-file.
   */
  public XMLElement getInternalFile() {
    Object o = getContent(0);
    XMLElement xml = null;
    
    if(o != null && o instanceof XMLElement) {
      xml = (XMLElement)o;
      String n = xml.getName();
      if(n.equals("internal-file"))
        return xml;
    }

    return null;
  }
}
