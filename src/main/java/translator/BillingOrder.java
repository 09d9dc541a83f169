package translator;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Holds the attributes of an order element plus an optional client text child; attribute output
 * order follows the constructor order.
 */
public class BillingOrder {

	// project order attributes in order of apearance 
	// <order number="" date="" return-date="" pay=""><order-client>name of client</order-client></order>
	
	/**
	 * Attribute map.
	 */
	private LinkedHashMap attrMap = new LinkedHashMap(4);
   
    /**
     * Element value.
     */
    private String client;
	
	/**
	 * Constructor.
	 */
	public BillingOrder(){
		// predefined, obligatory or optional attributes
		setAttribute("number", "");
		// Every predefined attribute starts empty and is always written, even when unset.
		setAttribute("date", "");
		setAttribute("return-date", "");
		setAttribute("pay", "");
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
		// The live map is returned, so changes made by the caller alter this order.
		return attrMap;
	}
	
	/**
	 * Sets the order client element.
	 * 
	 */
	public void setClient(String con){
		// Null means no order-client element is written.
		client = con;
	}

	/**
	 * Gets the client element.
	 * 
	 */
	public String getClient(){
		return client;
	}	
	
	/**
	 * Returns XML formated string value of this element.
	 */
	public String getXMLFormat(){
		
		StringBuffer sb = new StringBuffer();
		
		// output opening tag
		sb.append("<order");
		
		// output attributes
		Set set = attrMap.keySet();
		Iterator i = set.iterator();
		while(i.hasNext()){
			String s = (String) i.next();
			sb.append(" ");
			sb.append(s);
			sb.append('=');
			sb.append('"');
			// Attribute values are escaped the same way as the client text below.
			sb.append(XMLHelper.resolveXMLEntities((String)attrMap.get(s)));
			sb.append('"');
		}
	
		sb.append(">\n");
		
		// add elements
		if(client != null){
			sb.append("<order-client>");
			// Client text is passed through XMLHelper.resolveXMLEntities before it is written.
			sb.append(XMLHelper.resolveXMLEntities(client));
			sb.append("</order-client>\n");
		}
		
		sb.append("</order>\n");
				
		return sb.toString();	
	}
	
}
