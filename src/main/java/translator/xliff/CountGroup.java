package translator.xliff;

import java.util.List;

import translator.DefaultXMLElement;

/**
 * An implementation of the xliff count group element.
 */
public class CountGroup extends DefaultXMLElement
{
  /** 
   * Get the list of counts.
   * @return List containing xliff counts.
   */
  public List getCounts()
  {
    // Returns only direct children named count.
    return getChildren("count");
  }
}
