/*
 * An XML element that returns its child elements named phase.
 */
package translator.xliff;

import java.util.List;

import translator.DefaultXMLElement;

public class PhaseGroup extends DefaultXMLElement {
    
    public List getPhases() {
        return getChildren("phase");
    }

}
