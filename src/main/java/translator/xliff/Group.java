package translator.xliff;

import java.util.ArrayList;
import java.util.List;

import translator.DefaultXMLElement;
import translator.XMLElement;

/**
 * An implementation of the xliff group element.
 */
public class Group extends DefaultXMLElement
{
  private List tunits = new ArrayList();
  private List bunits = new ArrayList();

  public void addChild(Object xo) {
    if(xo instanceof XMLElement) {
      XMLElement xml = (XMLElement)xo;
      String name = xml.getName();
      if(name.equals("trans-unit")) {
        XLIFFUnit tu = (XLIFFUnit)xml;
        addTransUnit(tu);
      }
      else if(name.equals("bin-unit")) {
        BinaryUnit bu = (BinaryUnit)xml;
        addBinaryUnit(bu);
      }
      else {
        super.addChild(xml);
      }
    }
  }

  /** 
   * Get all of the nested groups
   * @return list of all of the nested groups
   */
  public List getGroups()
  {
    return getChildren("group");
  }

  /**
   * Get the notes that are part of this group.
   * @return List of all notes.
   */
  public List getNotes()
  {
    return getChildren("note");
  }

  /** 
   * Add a translation unit 
   * @param tunit - the translation unit to add 
   */
  public void addTransUnit(XLIFFUnit tunit)
  {
    // Trans-units are kept both in the child list and in tunits; removal must update both to keep
    // them in step.
    super.addChild(tunit);
    tunits.add(tunit);
  }

  /** Add a TransUnit to the child list at the specified location
   *  @param i - insert the transunit into the internal list at this location
   *  @param tunit - the translation unit to add */
  public void addTransUnit(int i, XLIFFUnit tunit) {
    // The index into the full child list is taken from the trans-unit now at position i in tunits.
    List children = super.getChildren();
    int ci;
    if(i < tunits.size()) ci = children.indexOf(tunits.get(i));
    else if(tunits.isEmpty()) ci = children.size();
    else ci = children.indexOf(tunits.get(tunits.size() - 1)) + 1;
    tunits.add(i,tunit);
    children.add(ci,tunit);
  }

  /** 
   * Remove a translation unit from the list 
   * @param tunit translation unit to remove
   */
  public void removeTransUnit(XLIFFUnit tunit)
  {
    super.removeChild(tunit);
    tunits.remove(tunit);
  }

  /** 
   * Remove a binary unit from the list 
   * @param bu binary unit to remove
   */
  public void removeBinaryUnit(BinaryUnit bu)
  {
    super.removeChild(bu);
    bunits.remove(bu);
  }

  /**
   * Get the number of translation units in the group.
   * @return the number of translation units.
   */
  int getTUCount()
  {
    return tunits.size();
  }

  /**
   * Get the number of binary units in the group.
   * @return the number of binary units.
   */
  int getBUCount()
  {
    return bunits.size();
  }

  /**
   * Add a binary unit to the group.
   * @param bunit the binary unit to add.
   */
  public void addBinaryUnit(BinaryUnit bunit) {
    super.addChild(bunit);
    bunits.add(bunit);
  }

  /**
   * Get the list of binary units.
   * @return the list of binary units.
   */
  public List getBinaryUnits()
  {
    // The live list is returned; changing it does not update the child list.
    return bunits;
  }

  /**
   * Get the list of trans units.
   * @return the list of trans units.
   */
  public List getTransUnits() {
    return tunits;
  }

  /** Get all of the context groups that are part of this xliff group */
  public List getContextGroups() {
    return getChildren("context-group");
  }

  /** Get all of the count groups that are part of this xliff group */
  public List getCountGroups() {
    return getChildren("count-group");
  }
}
