/*
 * Stores a billing element's five known sub-elements in separate fields instead of the generic
 * child list, and writes them back out as XML. During building, addChild sorts each child by its
 * bill-prefixed name into the matching field through the setters. getXMLFormat later reads those
 * fields to rebuild the markup. Children with any other name are not stored anywhere.
 */
package translator.xliff;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import translator.DefaultXMLElement;
import translator.XMLElement;

/**
 * An implementation of the Billing object.
 */
public class Billing extends DefaultXMLElement {
  private DefaultXMLElement invoice;
  private DefaultXMLElement order;
  private DefaultXMLElement document;
  private DefaultXMLElement job;
  private DefaultXMLElement register;

  /**
   * A repeated name overwrites the earlier element, so only the last invoice, order, document, job
   * or register added is kept. The cast expects each of these to be a DefaultXMLElement.
   */
  public void addChild(Object xo) {
    if(xo instanceof XMLElement) {
      XMLElement xml = (XMLElement)xo;
      String name = xml.getName();
      if(name.equals("bill:invoice")) {
        DefaultXMLElement bi = (DefaultXMLElement)xml;
        setInvoice(bi);
      } else if(name.equals("bill:order")) {
        DefaultXMLElement bo = (DefaultXMLElement)xml;
        setOrder(bo);
      } else if(name.equals("bill:document")) {
        DefaultXMLElement bd = (DefaultXMLElement)xml;
        setDocument(bd);
      } else if(name.equals("bill:job")) {
        DefaultXMLElement bj = (DefaultXMLElement)xml;
        setJob(bj);
      } else if(name.equals("bill:register")) {
        DefaultXMLElement rj = (DefaultXMLElement)xml;
        setRegister(rj);
      }
    }
  }

  /** 
   * Set the Invoice 
   * @param bi The invoice 
   */
  public void setInvoice(DefaultXMLElement bi) {
    invoice = bi;
  }

  /** 
   * Returns the invoice
   * @return The invoice 
   */
  public DefaultXMLElement getInvoice() { return invoice; }

  public void setOrder(DefaultXMLElement o) {
    order = o;
  }

  public DefaultXMLElement getOrder() { return order; }

  public void setDocument(DefaultXMLElement d) {
    document = d;
  }

  public DefaultXMLElement getDocument() { return document; }

  public void setJob(DefaultXMLElement j) {
    job = j;
  }

  public DefaultXMLElement getJob() { return job; }

  public void setRegister(DefaultXMLElement r) {
    register = r;
  }

  public DefaultXMLElement getRegister() { return register; }

  /**
   * Get the XML text that represents the xml-element.
   */
  public String getXMLFormat() {
    StringBuffer sb = new StringBuffer();
    String name = getName();
    
    sb.append('<');
    sb.append(name);

    // Attributes come out in the map's key iteration order, with each stored value placed inside
    // double quotes.
    Map attrs = getAttributes();
    if(attrs != null) {
      Set keys = attrs.keySet();
      Iterator i = keys.iterator();
      while(i.hasNext()) {
        sb.append(' ');
        String k = (String)i.next();
        sb.append(k);
        sb.append('=');
        sb.append('\"');
        sb.append((String)attrs.get(k));
        sb.append('\"');
      }
    }

    sb.append('>');
  
    // Sub-elements are written in a fixed order (order, document, job, register, then invoice),
    // whatever order they were added in. Unset fields are skipped, so a billing with none set
    // yields only its open and close tags.
    if(order != null) {
      String value = order.getXMLFormat();
      sb.append(value);
    }

    if(document != null) {
      String value = document.getXMLFormat();
      sb.append(value);
    }

    if(job != null) {
      String value = job.getXMLFormat();
      sb.append(value);
    }

    if(register != null) {
      String value = register.getXMLFormat();
      sb.append(value);
    }

    if(invoice != null) {
      String value = invoice.getXMLFormat();
      sb.append(value);
    }

    sb.append('<');
    sb.append('/');
    sb.append(name);
    sb.append('>');
    return sb.toString();
  }
}
