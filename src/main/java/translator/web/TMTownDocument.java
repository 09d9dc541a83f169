/*
 * A bean for one document entry that notifies registered PropertyChangeListeners when most of its
 * properties change. setToken is the only setter that fires no event. setFileType turns raw type
 * codes into display labels and a numeric type. setAdd allows the add flag only on translation
 * memories and clears it on the other memories in the shared list from
 * TMTownDocumentsView.getDocuments(), so that at most one differently named memory stays selected.
 * Equality and hashing depend only on name.
 */
package translator.web;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.List;

public class TMTownDocument 
{
    /**
     * PropertyChangeSupport sends no event when the old and new values are equal and non-null, so
     * setting a property to its current value notifies nobody.
     */
    private PropertyChangeSupport	changeSupport = new PropertyChangeSupport(this);
    private String					token;
    private String					name;
    private String					fileType;
    private String					fieldsOfExpertise;
    private String					size;
    private String					TUCount;
    private String					words;
    private boolean					search;
    private boolean					add;
    /**
     * Stays 0 until setFileType receives a known code. After that, 1 means translation memory, 2
     * terminology, 3 source document and 4 target document.
     */
    private int						type;
    
    
    public void setWords(String words) 
    {
    	String old = this.words;
    	this.words = words;
    	changeSupport.firePropertyChange("words", old, words);
    }
	
    public String getWords() 
    {
        return words;
    }
    
    public void setTUCount(String TUCount) 
    {
    	String old = this.TUCount;
    	this.TUCount = TUCount;
    	changeSupport.firePropertyChange("TUCount", old, TUCount);
    }
	
    public String getTUCount() 
    {
        return TUCount;
    }	
    
    public void setSize(String size) 
    {
    	String old = this.size;
    	this.size = size;
    	changeSupport.firePropertyChange("size", old, size);
    }
	
    public String getSize() 
    {
        return size;
    }	
    
    /**
     * Known codes are replaced by their label, and the stored type is updated. For example,
     * "tm_file" is stored as "Translation Memory" with type 1. An unknown code is stored unchanged
     * and the previous type is kept. A null argument throws at the first equals call.
     */
    public void setFileType(String fileType) 
    {
        if (fileType.equals("tm_file"))
        {
            fileType = "Translation Memory";
            this.type = 1;        	
        }
        else if (fileType.equals("terminology_file"))
        {
            fileType = "Terminology";
            this.type = 2;   
        }
        else if (fileType.equals("source_document"))
        {
            fileType = "Source Document"; 
            this.type = 3;   
        } 
        else if (fileType.equals("target_document"))
        {
            fileType = "Target Document";   
            this.type = 4;   
        }         
        
    	String old = this.fileType;
    	this.fileType = fileType;
    	changeSupport.firePropertyChange("fileType", old, fileType);
    }
	
    public int getType() 
    {
        return type;
    }
    
    public String getFileType() 
    {
        return fileType;
    }    
    
    public void setFieldsOfExpertise(String fieldsOfExpertise) 
    {
    	String old = this.fieldsOfExpertise;
    	this.fieldsOfExpertise = fieldsOfExpertise;
    	changeSupport.firePropertyChange("fieldsOfExpertise", old, fieldsOfExpertise);
    }
	
    public String getFieldsOfExpertise() 
    {
        return fieldsOfExpertise;
    }    
    
    
    
    public void setToken(String token) 
    {
        this.token = token;
    }
	
    public String getToken() 
    {
        return token;
    }
    
    
    public void setName(String name) 
    {
    	String old = this.name;
    	this.name = name;
    	changeSupport.firePropertyChange("name", old, name);
    }
	
    public String getName() 
    {
        return name;
    }
    

    public void setSearch(boolean search) 
    {
    	boolean old = this.search;
    	this.search = search;
    	changeSupport.firePropertyChange("search", old, search);
    }
	
    public boolean getSearch() 
    {
        return search;
    }    
    
    /**
     * The flag is ignored unless fileType already holds the label "Translation Memory", so
     * setFileType must be called first. Setting the flag to true calls setAdd(false) on every
     * other type-1 document in the shared list whose name differs and whose flag is set. Those
     * calls do not recurse further, because false skips the loop. Documents with the same name
     * keep their flag.
     */
    public void setAdd(boolean add) 
    {
        if ( (fileType != null) && (fileType.equals("Translation Memory")) )
        {
        	boolean old = this.add;
        	this.add = add;
        	changeSupport.firePropertyChange("add", old, add);
        
        	if (add)
        	{
        		List list = TMTownDocumentsView.getDocuments();
        	        		
        		Iterator iterator = list.iterator();
        		
                while (iterator.hasNext())
                {
		            TMTownDocument doc = (TMTownDocument) iterator.next();         		
        			int t = doc.getType();
        			
        			if (t == 1) // check translation memories
        			{
        				String n = doc.getName();
        				
        				if (doc.getAdd())
        				{
        					if (! n.equals(name))
        					{
        				        doc.setAdd(false);
        					}
        				}
        			}       					
                }

        	}
        }
    }
	
    public boolean getAdd() 
    {
        return add;
    }    
    

    /**
     * The hash depends only on name, which matches equals. Renaming a document while it sits in a
     * hash-based collection therefore leaves it in the wrong bucket.
     */
    public int hashCode() 
    {
        int hash = 0;
        hash += (name != null ? name.hashCode() : 0);
        return hash;
    }

    /**
     * Two documents are equal when their names are equal or both null, whatever their other fields
     * hold.
     */
    public boolean equals(Object object) 
    {
        if (!(object instanceof TMTownDocument)) 
        {
            return false;
        }
        
        TMTownDocument other = (TMTownDocument) object;
        if ( (this.name == null && other.name != null) || (this.name != null && !this.name.equals(other.name)) ) 
        {
            return false;
        }
        
        return true;
    }

    
    public String toString() 
    {
        return "translator.web.TMTownDocument[name=" + name + "]";
    }


    public void addPropertyChangeListener(PropertyChangeListener listener) 
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) 
    {
    	changeSupport.removePropertyChangeListener(listener);
    }

}
