package translator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Holds the attributes of a job element; the map keeps insertion order, so the constructor order
 * is the output order.
 */
public class BillingJob {

	// project job attributes in order of apearance 
	// <job type="translation" language="de" pages="" copies=""/>
	
	/**
	 * Attribute map.
	 */
	private LinkedHashMap attrMap = new LinkedHashMap(4);
	
	/**
	 * Constructor.
	 */
	public BillingJob(){
		// predefined, obligatory or optional attributes
		setAttribute("type", "");
		// Every predefined attribute starts empty and is always written, even when unset.
		setAttribute("language", "");
		setAttribute("pages", "");
		setAttribute("copies", "");
	}
	
	/**
	 * Sets an attribute for this object.
	 * @param type The attribute type.
	 * @param value The attribute value.
	 */
	public void setAttribute(String type, String value){
		// Setting an existing key replaces the value but keeps its original position.
		attrMap.put(type, value);	
	}
	
	/**
	 * Returns the attributes value specified by its type.
	 * @param type The attribute type.
	 */
	public String getAttribute(String type){
		String value = (String) attrMap.get(type);
		return value;
	}
	
	/**
	 * Gets the attribute map.
	 */
	public LinkedHashMap getAttributes(){
		// The live map is returned, so changes made by the caller alter this job.
		return attrMap;
	}
	
	/**
	 * Returns XML formated string value of this element.
	 */
	public String getXMLFormat(){
		
		StringBuffer sb = new StringBuffer();
		
		// output opening tag
		sb.append("<job");
		
		// output attributes
		Set set = attrMap.keySet();
		Iterator i = set.iterator();
		while(i.hasNext()){
			String s = (String) i.next();
			sb.append(" ");
			sb.append(s);
			sb.append('=');
			sb.append('"');
			sb.append(XMLHelper.resolveXMLEntities((String)attrMap.get(s)));
			sb.append('"');
		}
	
		// The element is always written as an open and close tag pair with no content.
		sb.append(">\n");
		
		sb.append("</job>\n");
				
		return sb.toString();	
	}
	
}
