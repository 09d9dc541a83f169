/*
 * Collects the translation units ("Tu" elements) found below this element into an ordered list and
 * links each unit to its neighbours through previousTU and nextTU. It also tracks a current unit
 * and the unit that was current before it. The list is built on first access and then cached.
 */
package translator.ttx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import translator.DefaultXMLElement;
import translator.XMLElement;

public class Raw extends DefaultXMLElement {

    /**
     * loadedTU is the tail of the linked chain while it is built; currentTU and lastTU are the
     * cursor and its previous position.
     */
    private TTXUnit lastTU ;
    private TTXUnit currentTU ;
    private TTXUnit loadedTU ;
    
	List tus;
	
  
    @Override
    public void addChild( Object o) {
			
    		if(o instanceof XMLElement) {
				XMLElement xml =(XMLElement) o ;
				super.addChild(xml);
			}
			else {
				super.addChild(o);
			}

    }
	
	/**
	 * Units added as children after the first call are not included, since the list is built only
	 * once.
	 */
	public List getTransUnits() {
		if(tus == null) {
			tus = new ArrayList() ;
			List list = this.getChildren() ;
			takeTus(list);
		}
		return tus;
	}
	
	/**
	 * The search stops at a "Tu" element and does not look inside it; any element named "Tu" must
	 * be a TTXUnit, or the cast fails.
	 */
	private void takeTus(List list) {
		for(Iterator it = list.iterator();it.hasNext();) {
			Object object = it.next() ;
			if (object instanceof XMLElement) {
				XMLElement xml = (XMLElement) object ;
				String name = xml.getName() ;
				if(name.equals("Tu")) {
					TTXUnit tunit = (TTXUnit) object ;
					addTTXTU(tunit);
				}
				else {
					List llist = xml.getChildren() ;
					takeTus(llist);
				}
			}
			
		}
		
	}
	
	private void addTTXTU(TTXUnit tunit) {
	 if (loadedTU != null) {
	     loadedTU.nextTU = tunit ;
	     tunit.previousTU = loadedTU ;
	 }
	 loadedTU = tunit ;
	 tus.add(tunit);
	}

	public void setCurrentTU(TTXUnit tu) {
	    lastTU = currentTU ;
	    currentTU = tu   ;
	}


	 /**
	  * When no current unit is set, the last unit in the list becomes current; the result is null
	  * if there are no units.
	  */
	 public TTXUnit getCurrentTU() {
	     if (currentTU == null) {
	         int count = this.getTUCount();
	         if (count > 0) {
	             currentTU = (TTXUnit)this.getTransUnits().get(count-1) ;
	         }
	     }
	     return currentTU ;
	 }

	 public TTXUnit getlastTU() {
	     return lastTU ;
	 }

	 /**
	  * Because setCurrentTU stores the old current unit as lastTU, calling this twice switches
	  * back and forth between the same two units.
	  */
	 public void resetLastTU() {
	     if (lastTU != null) {
	     	setCurrentTU(lastTU);
	     }
	 }

	 public int getTUCount() {
	     return getTransUnits().size() ;
	 }
	 
	 /**
	  * Only a unit present in the list is unlinked: its neighbours are joined, and any tail,
	  * current or last reference to it is moved or cleared.
	  */
	 public void removeTransUnit(TTXUnit tu){
	     if (getTransUnits().remove(tu)) {
	         if (tu.previousTU != null) {
	             tu.previousTU.nextTU = tu.nextTU ;
	         }
	         if (tu.nextTU != null) {
	             tu.nextTU.previousTU = tu.previousTU ;
	         }
	         if (loadedTU == tu) {
	             loadedTU = tu.previousTU ;
	         }
	         if (currentTU == tu) {
	             currentTU = null ;
	         }
	         if (lastTU == tu) {
	             lastTU = null ;
	         }
	     }
	 }

}
