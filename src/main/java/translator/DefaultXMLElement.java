/*
 * A generic, serializable XML element that holds a name, an optional insertion-ordered attribute
 * map and an ordered list of children, which may be Strings (text) or other XMLElements. Children
 * and attributes are added through addChild, setContent and setAttribute. getXMLFormat walks the
 * list recursively to write the element, escaping attribute names, values and text through
 * XMLHelper.resolveXMLEntities.
 */
package translator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/*
 * Generic XML Element
 */
public class DefaultXMLElement implements XMLElement, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Attribute map.
	 */
	private LinkedHashMap attrMap;

	/**
	 * Child elements container.
	 */
	private ArrayList elements;
		
	/**
	 * Element name.
	 */
	private String name;

	/**
	 * Constructor.
	 */
	public DefaultXMLElement(){
		elements = new ArrayList(2);
	}
	
	/**
	 * Constructor.
	 */
	public DefaultXMLElement(int attrCapacity, int elementCapacity){
		// Without a positive capacity, as with the no-argument constructor, the map stays null
		// until the first setAttribute, so getAttributes may return null.
		if(attrCapacity > 0){
			attrMap = new LinkedHashMap(attrCapacity);
		}
		elements = new ArrayList(elementCapacity);
	}
	
	/**
	 * Sets the element name.
	 * @param name The name of this element.
	 */
	public void setName(String name){
		this.name = name;
	}
	
	/**
	 * Returns the elements name.
	 */
	public String getName(){
		return name;
	}
	
	public void addChild(Object ele){
		elements.add(ele);
	}
	
	public void removeChild(Object ele){
		elements.remove(ele);
	}
	
	public List getChildren(){
		// Returns the live list, so changes made by the caller alter this element.
		return elements;
	}
	
	public List getChildren(String name) {
		List children = new ArrayList(2);
		Iterator i = elements.iterator();
		while(i.hasNext()){
			Object o = i.next();
			// Only XMLElement children are compared; String text is skipped.
			if(o instanceof XMLElement){
				XMLElement elem = (XMLElement)o;
				String ename = elem.getName();
				if(ename.equals(name)){
					children.add(elem);
				}
			}
		}
		return children;
	}
	
	public void setContent(int i, Object o){
		// An index at or past the end appends instead of replacing. For example, setContent(5, o)
		// on a two-item list adds o as the third item.
		if(i < elements.size()){
			elements.set(i, o);
		}
		else{
			elements.add(o);
		}
	}
	
	public Object getContent(int i) {
		Object o = null;
		if(i < elements.size()){
			o = elements.get(i);
		}
		return o;
	}
	
	public void setAttribute(String type, String value){
		if(attrMap == null){
			attrMap = new LinkedHashMap(4);
		}
		attrMap.put(type, value);	
	}
	
	public String getAttribute(String type){
		String s = null;
		if(attrMap != null){
			s = (String) attrMap.get(type);
		}
		return s;
	}
	
	public LinkedHashMap getAttributes(){
		return attrMap;
	}
	
	public String getXMLFormat(){
		
		StringBuilder sb = new StringBuilder();
		
		// output opening tag
		sb.append("<");
		sb.append(name);
		
		// output attributes
		if(attrMap != null){
			Set set = attrMap.keySet();
			Iterator i = set.iterator();
			while(i.hasNext()){
				sb.append(" ");
				String s = (String) i.next();
				s = XMLHelper.resolveXMLEntities(s);
				sb.append(s);
				sb.append('=');
				sb.append('"');
				s = (String) attrMap.get(s);
				s = XMLHelper.resolveXMLEntities(s);
				sb.append(s);
				sb.append('"');
			}
		}
		
		// if no elements
		if(elements.isEmpty()){
			// An element without children is written self-closing, e.g. <name a="1"/>.
			sb.append("/>");
		}
		// if there are elements
		else{
			// closing tag opener
			sb.append(">");
		
			// output elements
			Iterator i = elements.iterator();
			while(i.hasNext()){
				Object o = i.next();
				if(o instanceof String){
					sb.append(XMLHelper.resolveXMLEntities(o.toString()));
				}
				else{
					// Any child that is not a String is cast to XMLElement, so other objects added
					// through addChild or setContent throw ClassCastException here.
					XMLElement elem = (XMLElement) o;
					String s = elem.getXMLFormat();
					sb.append(s);
				}
			}
			
			// closing tag
			sb.append("</");
			sb.append(name);
			sb.append(">");
	
		}
				
		return sb.toString();	
	}
	
}
