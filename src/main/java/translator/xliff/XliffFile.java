/*
 * Models one XLIFF file element and keeps direct handles to its header and body beside the generic
 * child list. Callers can then reach translation units, the header note, the current phase and
 * external references without walking the children. addChild sends parsed "header" and "body"
 * elements to setHeader and setBody, which store the field and also append the element as a child;
 * setVirtualBody stores the field only. The reference and glossary helpers read and change the
 * header's lists, so a header must be set before they are called. The date, last segment ID, short
 * name and path all come from this element's attributes.
 */
package translator.xliff;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.XMLElement;

/**
 * Represents an xliff file element
 * 
 * Add the possibility to hold on an ID from the xliff file
 * 
 */
public class XliffFile extends DefaultXMLElement {
	private FileHeader header;
	private FileBody   body;
        private int fileID;

	public static String fileReplacementDir = null;
    /**
     * Filled lazily by getDate; it stays null while the attribute is missing or cannot be parsed,
     * so parsing is tried again on the next call.
     */
    private Date date;
        
        public XliffFile() {
            super(0, 2);
        }
        
	/**
	 * True only when a body is set and holds at least one unit; a body set through setVirtualBody
	 * counts too.
	 */
	public boolean hasTranslationUnits() {
            if ((body != null) && (body.getTUCount()>0)) return true;
            return false;
	}

	/**
	 * The element name alone chooses the cast, so the parser must build elements named header and
	 * body as FileHeader and FileBody. Children that are not XMLElement are dropped.
	 */
	public void addChild(Object child) {
		if (child instanceof XMLElement) {
			XMLElement xml = (XMLElement) child;
			String name = xml.getName();
			if (name.equals("header")) {
				FileHeader head = (FileHeader) xml;
				setHeader(head);
				
			} else if (name.equals("body")) {
				FileBody bod = (FileBody) xml;
				setBody(bod);
			
			} else super.addChild(child);
		}
	}
	
	
	/**
	 * Returns the href of the first reference whose external-file uid equals ruid, or null if
	 * there is none. Entries that lack an href or a uid are skipped.
	 */
	public String getReference(String ruid) {
		List refs = getHeader().getReferences();
		if (refs != null) {
			Iterator i = refs.iterator();
			while (i.hasNext()) {
				Reference r = (Reference)i.next();
				XMLElement ext = r.getExternalFile();
				if (ext != null) {
					String href = ext.getAttribute("href");
					String uid = ext.getAttribute("uid");
					if ((href != null) && (uid != null) && (ruid.equals(uid))) return href;
				}
			}
		}
		return null;
	}
	
	/**
	 * An existing entry with the same href blocks the add if the uids are equal or if either uid
	 * is null. Example: with href "a.odt" stored without a uid, adding ("a.odt","X") changes
	 * nothing, while "a.odt" stored with uid "X" still lets ("a.odt","Y") add a second entry.
	 */
	public void addReference(String rhref, String ruid) {
		List refs = getHeader().getReferences();
		if (refs != null) {
			Iterator i = refs.iterator();
			while (i.hasNext()) {
				Reference r = (Reference)i.next();
				XMLElement ext = r.getExternalFile();
				if (ext != null) {
					String href = ext.getAttribute("href");
					String uid = ext.getAttribute("uid");
					if ((href != null) && (rhref.equals(href))) {
						if ((ruid != null) && (uid != null)) {
							if (ruid.equals(uid)) return;
						} else return;
					}
				}
			}
		}
		Reference r = new Reference();
		r.setName("reference");
		DefaultXMLElement ext = new DefaultXMLElement();
		ext.setName("external-file");
		ext.setAttribute("href", rhref);
		if (ruid != null) ext.setAttribute("uid", ruid);
		r.setExternalFile(ext);
		FileHeader head = getHeader();
		head.addChild(r);
	}

	/**
	 * Removes only the first reference with this href. Returning right after the removal means the
	 * loop never moves on once the header has changed.
	 */
	public void removeReference(String ref) {
		List refs = getHeader().getReferences();
		if (refs != null) {
			Iterator i = refs.iterator();
			while (i.hasNext()) {
				Reference r = (Reference)i.next();
				XMLElement ext = r.getExternalFile();
				if (ext != null) {
					String href = ext.getAttribute("href");
					if ((href != null) && (href.equals(ref))) {
						getHeader().removeChild(r);
						return;
					}
				}
			}
		}
	}
	
	
	/**
	 * Matches the uid exactly and is case-sensitive; like removeReference, it removes only the
	 * first match.
	 */
	public void removeLibreOfficeReference() {
		List refs = getHeader().getReferences();
		if (refs != null) {
			Iterator i = refs.iterator();
			while (i.hasNext()) {
				Reference r = (Reference)i.next();
				XMLElement ext = r.getExternalFile();
				if (ext != null) {
					String uid = ext.getAttribute("uid");
					if ((uid != null) && (uid.equals("LibreOffice"))) {
						getHeader().removeChild(r);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the same duplicate rule as addReference, but to the header's glossary list.
	 */
	public void addGlossary(String rhref, String ruid) {
		List glossaries = getHeader().getGlossaries();
		if (glossaries != null) {
			Iterator i = glossaries.iterator();
			while (i.hasNext()) {
				Glossary g = (Glossary)i.next();
				XMLElement ext = g.getExternalFile();
				if (ext != null) {
					String href = ext.getAttribute("href");
					String uid = ext.getAttribute("uid");
					if ((href != null) && (rhref.equals(href))) {
						if ((ruid != null) && (uid != null)) {
							if (ruid.equals(uid)) return;
						} else return;
					}
				}
			}
		}
		Glossary g = new Glossary();
		g.setName("glossary");
		DefaultXMLElement ext = new DefaultXMLElement();
		ext.setName("external-file");
		ext.setAttribute("href", rhref);
		if (ruid != null) ext.setAttribute("uid", ruid);
		g.setExternalFile(ext);
		FileHeader head = getHeader();
		head.addChild(g);
	}

	public void removeGlossary(String ref) {
		List glossaries = getHeader().getGlossaries();
		if (glossaries != null) {
			Iterator i = glossaries.iterator();
			while (i.hasNext()) {
				Glossary g = (Glossary)i.next();
				XMLElement ext = g.getExternalFile();
				if (ext != null) {
					String href = ext.getAttribute("href");
					if ((href != null) && (href.equals(ref))) {
						getHeader().removeChild(g);
						return;
					}
				}
			}
		}
	}

	
	public FileBody getBody()
	{
		return body;
	}
	
	public void setBody(FileBody body)
	{
		this.body = body;
		super.addChild(body);
	}
        
        /**
         * The body does not become a child, so it is not part of the child list, yet
         * hasTranslationUnits and getFirstTUID still read it.
         */
        public void setVirtualBody(FileBody body)
	{
		this.body = body;
	}
	
	public void setHeader(FileHeader header)
	{
		this.header = header;
		super.addChild(header);
	}
	
	public FileHeader getHeader()
	{
		return header;
	}
	
	/**
	 * Overwrites content slot 0 of the first note, or creates a note if there is none; it does
	 * nothing while no header is set.
	 */
	public void setHeaderNote(String note) {
            if (header!=null) {
                List notes = header.getChildren("note");
                if ((notes!=null) && (notes.size()>0)) {
                    XMLElement xnote = (XMLElement) notes.get(0);
                    xnote.setContent(0, note); 
                } else {
                    XMLElement xnote = new DefaultXMLElement();
                    xnote.setName("note");
                    xnote.setContent(0, note);
                    header.addChild(xnote);
                }
            }
	}
	
	/**
	 * Returns content slot 0 of the first note as a String, or null when there is no header or no
	 * note.
	 */
	public String getHeaderNote() {
            String note = null;
            if (header!=null) {
                List notes = header.getChildren("note");
                if ((notes!=null) && (notes.size()>0)) {
                    XMLElement xnote = (XMLElement) notes.get(0);
                    note = (String)xnote.getContent(0);
                }
            }
            return note;
	}
	
	/**
	 * Only the first phase whose phase-name is "Default", in any letter case, gets the
	 * process-name; other phases are left as they are.
	 */
	public void setCurrentPhase(String processName) {
            if (header!=null) {
		PhaseGroup phgroup = header.getPhaseGroup();
		if (phgroup != null) {
                    List phases = phgroup.getPhases();
                    if (phases != null) {
			Iterator it = phases.iterator();
			while (it.hasNext()) {
                            XMLElement elem = (XMLElement) it.next();
                            String phname = elem.getAttribute("phase-name");
                            if (phname.equalsIgnoreCase("Default")) { 
				elem.setAttribute("process-name", processName);
				break;
                            }
                        }
                    }
		}
            }
	}
        
    /**
     * Reads the process-name of the first phase named "Default" in any case, the same phase
     * setCurrentPhase writes, so the two stay paired.
     */
    public String getCurrentPhase() {
        String processName = null;
        
        if (header!=null) {
            PhaseGroup phgroup = header.getPhaseGroup();
            if (phgroup != null) {
                List phases = phgroup.getPhases();
                if (phases != null) {
                    Iterator it = phases.iterator();
                    while (it.hasNext()) {
                        XMLElement elem = (XMLElement) it.next();
                        String name = elem.getAttribute("process-name");
                        String phname = elem.getAttribute("phase-name");
                        if (phname.equalsIgnoreCase("Default")) {
                            processName = name;
                            break;
                        }
                    }
                }
            }
        }
        return processName;
    }

    public Date getDate() {
        if (date==null) {
            String d = getAttribute("date");
            if (d!=null) {
                // Both the T and the Z are quoted literals, so the time is read in the JVM's
                // default time zone rather than as UTC. A parse failure is logged and leaves the
                // date null.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                try {
                    date = sdf.parse(d);
                } catch (ParseException ex) {
                    Logger.getLogger(XliffFile.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return date;
    }
    /**
     * Keeps the ID of the last text segment.
     * @param id
     */
    public void setLastID(String id) {
        // Stored as an attribute of this element rather than as a field, so it stays with the
        // element's other attributes.
        setAttribute("text:segment", id);
    }
        
    /**
     * Return the ID of the last text segment
     * @return 
     */
    public String getLastID() {
        String s = getAttribute("text:segment");
        return s;
    }
        
    public void setFileID(int id) {
        fileID = id;
    }
        
    public int getFileID() {
        return fileID;
    }
    
    /**
     * Return the ID of the first TU of the file or -1
     * @return 
     */
    public int getFirstTUID() {
        // Requires a body, since it is dereferenced without a check.
        List list = body.getTransUnits();
        if ((list!=null) && (list.size()>0)) {
            XLIFFUnit tu = (XLIFFUnit)list.get(0);
            return tu.getUnitID();
        }
        return -1;
    }

    /**
     * Returns the short filename of the original file
     * @return 
     */
    public String getShortName() {
        // Tries AppPreferences.fs first, then "/", then "\\", and keeps the text after the last
        // match. Example: "C:\\docs\\b.odt" with fs set to "/" finds no "/", falls back to "\\" at
        // index 7 and gives "b.odt". If fs is found, a later separator of another kind is ignored.
        String name = getAttribute("original");
        if (name!=null) {
            int fs =  name.lastIndexOf(AppPreferences.fs);
            if (fs==-1) {
                fs =  name.lastIndexOf("/");
                if (fs==-1) {
                    fs =  name.lastIndexOf("\\");
                }
            }
            if (fs!=-1) name = name.substring(fs+1);
        }
        return name;
    }

    /**
     * Returns the original attribute unchanged, or null if it is absent.
     */
    public String getTranslatablePath() {
        String path = getAttribute("original");
        return path;
    }

    
}
