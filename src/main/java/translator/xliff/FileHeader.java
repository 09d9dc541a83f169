package translator.xliff;

import java.util.Iterator;
import java.util.List;

import translator.DefaultXMLElement;
import translator.XMLElement;

/**
 * An implementation of the File Header object.
 */
public class FileHeader extends DefaultXMLElement {
  Billing bill;
  Skeleton skl;

  public void addChild(Object xo) {
    if(xo instanceof XMLElement) {

      XMLElement xml = (XMLElement)xo;
      String name = xml.getName();

      // Billing and skeleton go into their fields and also into the child list, so both appear in
      // the generic children.
      if(name.equals("bill:billing")) {
        setBilling(xml);
      } else if(name.equals("skl")) {
        setSkeleton(xml);
      }
      else {
        // keep the billing element last by inserting in front of it
        List elements = super.getChildren("bill:billing");
        int esize = elements.size();
        // If a billing element exists, the new child goes just before the last child, which
        // assumes billing is last; if billing was added first and something was appended after it,
        // that order no longer holds.
        if(esize>0) {
          esize = super.getChildren().size();
          super.getChildren().add(esize-1,xml);
        }
        else
          super.addChild(xml);
      }
    }
  }

  /** 
   * Set the skeleton element
   * @param s The skeleton 
   */
  public void setSkeleton(XMLElement s) {
    skl = (Skeleton)s;
    // The skeleton is always placed first, and calling this again adds another skl child without
    // removing the old one.
    super.getChildren().add(0,skl);
  }

  /** 
   * Get the skeleton element; null if it was not specified. 
   * @return The skeleton reference
   */
  public Skeleton getSkeleton() {
    return skl;
  }

  /** 
   * Set the billing information
   * @param b Billing information
   */
  public void setBilling(XMLElement b) {
    // The cast requires a Billing instance; a plain element named bill:billing throws
    // ClassCastException.
    bill = (Billing)b;
    super.addChild(b);
  }

  /** 
   * Get the bill information 
   * @return The bill information
   */
  public Billing getBilling() {
    return bill;
  }

  /** 
   * Add a reference
   *@param rhref The full href of the reference
   *@param ruid The textual name used to uniquely identify the reffile
   */
  public void addReference(String rhref, String ruid) {
    List refs = getReferences();
    if(refs != null) {
      for(Iterator i=refs.iterator();i.hasNext();) {
        Reference r = (Reference)i.next();
        XMLElement ext = r.getExternalFile();
        if(ext != null) {
          String href = ext.getAttribute("href");
          String uid  = ext.getAttribute("uid");

          // A duplicate is one with the same href where either uid is missing or both uids are
          // equal; a null rhref throws NullPointerException.
          if(href != null  && rhref.equals(href)) {
            if(ruid != null && uid != null) {
              if(ruid.equals(uid)) {
                return;
              }
            }
            else {
              return;
            }
          }
        }
      }
    }

    Reference reffile = new Reference();
    reffile.setName("reference");
    DefaultXMLElement ext = new DefaultXMLElement();
    ext.setName("external-file");
    ext.setAttribute("href",rhref);
    if(ruid != null)
      ext.setAttribute("uid",ruid);
    reffile.setExternalFile(ext);
    // Adding through addChild keeps the new reference ahead of any billing element.
    addChild(reffile);
  }

  /** 
   * Add a glossary
   *@param rhref The full href of the reference
   *@param ruid The textual name used to uniquely identify the reffile
   */
  public void addGlossary(String rhref, String ruid) {
    List glossaries = getGlossaries();
    if(glossaries != null) {
      for(Iterator i=glossaries.iterator();i.hasNext();) {
        Glossary glossary = (Glossary)i.next();
        XMLElement ext = glossary.getExternalFile();
        if(ext != null) {
          String href = ext.getAttribute("href");
          String uid  = ext.getAttribute("uid");

          // The duplicate rule is the same as for references: same href, and either uid absent or
          // both equal.
          if(href != null  && rhref.equals(href)) {
            if(ruid != null && uid != null) {
              if(ruid.equals(uid)) {
                return;
              }
            }
            else {
              return;
            }
          }
        }
      }
    }

    Glossary gloss = new Glossary();
    gloss.setName("glossary");
    DefaultXMLElement ext = new DefaultXMLElement();
    ext.setName("external-file");
    ext.setAttribute("href",rhref);
    if(ruid != null)
      ext.setAttribute("uid",ruid);
    gloss.setExternalFile(ext);
    addChild(gloss);
  }

  /** 
   * Get the list of Notes
   *@return The list of notes
   */
  public List getNotes() {
    return getChildren("note");
  }

  /** 
   * Get the list of glossaries
   *@return The list of glossaries
   */
  public List getGlossaries() {
    return getChildren("glossary");
  }

  /** 
   * Get the list of references
   *@return The list of reference files
   */
  public List getReferences() {
    return getChildren("reference");
  }

  /** 
   * Get the reference associated with the file uid. 
   *@return The reference file reference.
   */
  public Reference getReference(String uid) {
    Reference ref = null;

    List refs = getReferences();
    if(refs != null) {
      for(Iterator i=refs.iterator();i.hasNext();) {
        Reference r = (Reference)i.next();
        XMLElement ext = r.getExternalFile();
        if(ext != null) {
          String id = ext.getAttribute("uid");

          // The first reference whose external file has a matching uid wins; a null uid never
          // matches.
          if(id != null  && id.equals(uid)) {
            ref = r;
            return ref;
          }
        }
      }
    }
    return ref;
  }

  /** 
   * Set the PhaseGroup 
   * @param phgr The phase group
   */
  public void setPhaseGroup(XMLElement phgr) {
    addChild(phgr);
  }

  /** 
   * Get the phase group of this header.
   *@return The phases
   */
  public PhaseGroup getPhaseGroup() {
    PhaseGroup phases = null;

    List list = getChildren("phase-group");
    if(list.size()>0) {
      // Only the first phase-group is returned; it must be a PhaseGroup or the cast fails.
      phases = (PhaseGroup)list.get(0);
    }
    return phases;
  }

  /** 
   * Get the list of counting elements for this file
   *@return The list of counts
   */
  public List getCountGroups() {
    return getChildren("count-group");
  }

  public List getTools() {
    return getChildren("tool");
  }

  /** 
   * Add a reference to the skeleton file
   *@param shref the reference to the skeleton file
   */
  public void setSkeletonReference(String shref) {
    Skeleton skel = getSkeleton();
    XMLElement exfile = null;
    // With no skeleton yet, one holding an empty external-file is created and put first among the
    // children.
    if(skel == null) {
      skel = new Skeleton();
      skel.setName("skl");
      exfile = new DefaultXMLElement();
      exfile.setName("external-file");
      skel.setExternalFile(exfile);
      setSkeleton(skel);
    }
    else {
      exfile = skel.getExternalFile();
    }

    // An existing skeleton without an external file is left unchanged, so the href is silently not
    // set.
    if(exfile != null) {
      exfile.setAttribute("href",shref);
    }
  }

  /** 
   * Get the reference to the skeleton file
   *@return the reference to the skeleton file
   */
  public String getSkeletonReference() {
    String ref = null;
    Skeleton skel = getSkeleton();
    if(skel != null) {
      XMLElement exfile = skel.getExternalFile();
      if(exfile != null)
        ref = exfile.getAttribute("href");
    }
    return ref;
  }
}
