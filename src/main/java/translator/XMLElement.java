/*
 * Node abstraction with a name, insertion-ordered attributes and an ordered child list that mixes
 * text strings and child elements, addressed by index through getContent/setContent.
 */
package translator;

import java.util.LinkedHashMap;
import java.util.List;

public interface XMLElement {
    
    public void setAttribute(String name, String value);
    
    public String getAttribute(String name);
    
    public LinkedHashMap getAttributes();
    
    public void setContent(int index, Object content);
    
    public Object getContent(int index);
    
    public String getXMLFormat();
    
    public void addChild(Object xmle);
    
    public void removeChild(Object xmle);
    
    public List getChildren(String name);
    
    public List getChildren();
    
    public void setName(String name);
    
    public String getName();
    
}
