package translator.xliff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import translator.DefaultXMLElement;
import translator.XMLElement;

/**
 * An implementation of the Binary Unit object.
 */
public class BinaryUnit extends DefaultXMLElement {
  private DefaultXMLElement bsource;
  private DefaultXMLElement btarget;
  private List tunits = new ArrayList();

  // add transunit elements if the child is an instance of XMLElement.
  public void addChild(Object xo) {
    if(xo instanceof XMLElement) {
      XMLElement xml = (XMLElement)xo;
      String name = xml.getName();
      // Trans-units, bin-source and bin-target are held in fields and kept out of the generic
      // child list; only other elements reach super.addChild.
      if(name.equals("trans-unit")) {
        // A child named trans-unit must be an XLIFFUnit, or the cast throws ClassCastException.
        XLIFFUnit tu = (XLIFFUnit)xml;
        addTransUnit(tu);
      } else if(name.equals("bin-target")) {
        DefaultXMLElement bt = (DefaultXMLElement)xml;
        setBinaryTarget(bt);
      } else if(name.equals("bin-source")) {
        DefaultXMLElement bs = (DefaultXMLElement)xml;
        setBinarySource(bs);
      }
      // any other element is kept as an ordinary child
      else {
        super.addChild(xml);
      }
    }
  }
  
  /** Get the notes that have been added to this unit */
  public List getNotes() {
    return getChildren("note");
  }

  /** Get all of the context groups that are part of this binary unit */
  public List getContextGroups() {
    return getChildren("context-group");
  }

  /** Get all of the count groups that are part of this binary unit */
  public List getCountGroups() {
    return getChildren("count-group");
  }

  /** 
   * Set the Binary Source 
   * @param bsource The initial source for the binary object 
   */
  public void setBinarySource(DefaultXMLElement bsource) {
    this.bsource = bsource;
  }

  /** 
   * Set the Binary Target 
   * @param btarget The actual translation data for the binary object 
   */
  public void setBinaryTarget(DefaultXMLElement btarget) {
    this.btarget = btarget;
  }

  /** 
   * Returns the binary source data 
   * @return The binary source data 
   */
  public DefaultXMLElement getBinarySource() {
    return bsource;
  }

  /** 
   * Returns the binary data 
   *@return The binary target data 
   */
  public DefaultXMLElement getBinaryTarget() {
    return btarget;
  }

  /** 
   * Add a translation unit 
   * @param tunit The translation unit to add 
   */
  public void addTransUnit(XLIFFUnit tunit) {
    tunits.add(tunit);
  }

  /** Add a TransUnit to the child list at the specified location
   *  @param i - insert the transunit into the internal list at this location
   *  @param tunit - the translation unit to add */
  public void addTransUnit(int i, XLIFFUnit tunit) {
    // The index counts only trans-units, not other children; out-of-range values throw
    // IndexOutOfBoundsException.
    tunits.add(i,tunit);
  }

  /** 
   * Remove a translation unit from the list 
   * @param tunit translation unit to remove
   */
  public void removeTransUnit(XLIFFUnit tunit) {
    tunits.remove(tunit);
  }

  /** 
   * Get a translation unit from the list 
   * @param id index of the translation unit
   * @return an instance of a TransUnit
   */
  public XLIFFUnit getTransUnit(int id) {
    return (XLIFFUnit)tunits.get(id);
  }

  /**
   * Get the list of trans units.
   * @return the list of trans units.
   */
  public List getTransUnits()
  {
    // The live internal list is returned, so callers' changes alter what getXMLFormat writes.
    return tunits;
  }

  /**
   * Get the number of translation units in the binary unit.
   * @return the number of translation units.
   */
  int getTUCount()
  {
    return tunits.size();
  }

  public String getXMLFormat() {
    StringBuffer sb = new StringBuffer();
    String name = getName();
    
    sb.append('<');
    sb.append(name);

    Map attrs = getAttributes();
    if(attrs != null) {
      Set keys = attrs.keySet();
      Iterator i = keys.iterator();
      while(i.hasNext()) {
        sb.append(' ');
        String k = (String)i.next();
        sb.append(k);
        sb.append('=');
        sb.append('\"');
        sb.append((String)attrs.get(k));
        sb.append('\"');
      }
    }

    sb.append('>');

    // Output order is bin-source, bin-target, trans-units and then the other children, regardless
    // of the input order.
    if(bsource != null) {
      String value = bsource.getXMLFormat();
    sb.append(value);
    }
    if(btarget != null) {
      String value = btarget.getXMLFormat();
    sb.append(value);
    }
    if(tunits != null) {
      Collection val = tunits;
      for(Iterator i=val.iterator();i.hasNext();) {
        XLIFFUnit tunit = (XLIFFUnit)i.next();
        String value = tunit.getXMLFormat();
        sb.append(value);
      }
    }
    List elems = getChildren();
    for(Iterator i=elems.iterator();i.hasNext();) {
      // Generic children must be DefaultXMLElement here; a String child would throw
      // ClassCastException.
      DefaultXMLElement elem = (DefaultXMLElement)i.next();
      String value = elem.getXMLFormat();
      sb.append(value);
    }

    sb.append("</");
    sb.append(name);
    sb.append('>');

    return sb.toString();
  }
}
