package translator.web;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A local document offered for upload to TM-Town: its name, file type, path and the fields of
 * expertise typed in the upload table. The table binds the properties by name and edits them, so
 * the setters fire property changes.
 */
public class CafeTranDocument
{
    private PropertyChangeSupport	changeSupport = new PropertyChangeSupport(this);
    private String					name;
    private String					type;
    private String					path;
    private String					fieldsOfExpertise;
    /** Set once the document has been handed to an upload, so it is not sent twice. */
    public boolean					uploaded;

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

    /**
     * The display type, "Translation Memory" or "Glossary"; the upload maps it to the service's
     * file type.
     */
    public void setType(String type)
    {
    	String old = this.type;
    	this.type = type;
    	changeSupport.firePropertyChange("type", old, type);
    }

    public String getType()
    {
        return type;
    }

    public void setPath(String path)
    {
    	String old = this.path;
    	this.path = path;
    	changeSupport.firePropertyChange("path", old, path);
    }

    public String getPath()
    {
        return path;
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

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
    	changeSupport.removePropertyChangeListener(listener);
    }
}
