/*
 * Models an XLIFF skeleton element, a DefaultXMLElement whose single file element sits at content
 * index 0 and whose non-element children are not added.
 */
package translator.xliff;

import translator.DefaultXMLElement;
import translator.XMLElement;

/** XLIFF Skeleton element class
 **/
public class Skeleton extends DefaultXMLElement 
{                                                       

	public Skeleton() 
	{
	}
	
	/**
	 * Text and other non-element children are ignored here, so the skeleton keeps no mixed text
	 * content.
	 */
	public void addChild(Object child)
	{
		if (child instanceof XMLElement)
		{
		   super.addChild(child);
		}   
	}

	/**
	 * External and internal setters share content index 0, which is what both getters read back.
	 */
	public void setExternalFile(XMLElement elem)
	{
		setContent(0, elem);
	}

	public XMLElement getExternalFile()
	{
		Object o = getContent(0);
		XMLElement xml = null;
		if (o != null && o instanceof XMLElement)
		{
		   xml = (XMLElement)o;
           String n = xml.getName();
           if (n.equals("external-file"))
              return xml;
		}
		return xml;
	}

	public void setInternalFile(XMLElement elem)
	{
		setContent(0, elem);
	}

	public XMLElement getInternalFile()
	{
		Object o = getContent(0);
		XMLElement xml = null;
		if (o != null && o instanceof XMLElement)
		{
		   xml = (XMLElement)o;
           String n = xml.getName();
           if (n.equals("internal-file"))
              return xml;
		}
		return xml;
	}

}
