package translator.xliff;

import java.util.List;

import translator.DefaultXMLElement;

/**
 * An implementation of the xliff context group element.
 */
public class ContextGroup extends DefaultXMLElement
{

  public List getContexts() {
    // Returns only direct children named context.
    return getChildren("context");
  }
}
