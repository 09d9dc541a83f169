/*
 * Holds the body of a TMX document. Each added translation unit goes both into the element's
 * children and into the unit map given by setTUMap, while other child elements are kept aside as
 * extensions. writeXMLFormat writes the opening tag with its attributes, then the pretranslation
 * set when one is set or the stored units otherwise, then the extensions and the closing tag.
 */
package translator.tmx;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.TranslationUnit;
import translator.XMLElement;

public class TMXBody extends DefaultXMLElement {

    private List extension;
    private TMXUnitMap map;
    private Set pretranslationTUSet;

    TMXBody(int att, int elem) {
        super(att, elem);
    }

    @Override
    public void addChild(Object o) {
        // The map must be set through setTUMap before the first unit arrives, since every unit is
        // loaded into it; anything that is neither a unit nor an element, such as text, is
        // dropped.
        if (o instanceof TMXUnit) {
            // The static counter is checked before it is incremented: at 1000 the unit is still
            // accepted and the count becomes 1001, so while the trial flag is set every later unit
            // is ignored without notice.
            if (AppPreferences.isTrialVersion && Memory.totalTUsLoaded > 1000)
                return;
            super.addChild(o);
            TMXUnit tu = (TMXUnit)o;
            map.load(tu);
            Memory.totalTUsLoaded++;
        } else
        if (o instanceof XMLElement) {
            if (extension == null)
                extension = new ArrayList();
            extension.add(o);
        }
    }

    public void setTUMap(TMXUnitMap m) {
        map = m;
    }

    public void setTUPretranslationSet(Set s) {
        pretranslationTUSet = s;
    }

    public Set getTUPretranslationSet() {
        return pretranslationTUSet;
    }

    public List getTransUnits() {
        return getChildren();
    }

    public void writeXMLFormat(BufferedWriter awriter) throws IOException {
        StringBuilder sb = new StringBuilder();
        String name = this.getName();
        sb.append("<").append(name);
        Map attrMap = this.getAttributes();
        if (attrMap != null) {
            Set set = attrMap.keySet();
            Iterator i = set.iterator();
            while (i.hasNext()) {
                sb.append(" ");
                String s = (String)i.next();
                sb.append(s).append('=').append('"').append((String)attrMap.get(s)).append('"');
            }
        }
        sb.append(">");

        // When a pretranslation set is present, it replaces the stored units in the output.
        if (pretranslationTUSet != null) {
            Iterator i = pretranslationTUSet.iterator();
            while (i.hasNext()) {
                TranslationUnit elem = (TranslationUnit)i.next();
                String s = elem.getXMLFormat();
                sb.append(s);
                // The buffer is written out each time it passes a million characters, so a large
                // body is never built as one string; extensions and the closing tag go out in the
                // final write.
                if (sb.length() > 1000000) {
                    awriter.write(sb.toString());
                    sb.setLength(0);
                }
            }
        } else {
            List children = getChildren();
            if (children != null) {
                Iterator i = children.iterator();
                while (i.hasNext()) {
                    DefaultXMLElement elem = (DefaultXMLElement)i.next();
                    String s = elem.getXMLFormat();
                    sb.append(s);
                    if (sb.length() > 1000000) {
                        awriter.write(sb.toString());
                        sb.setLength(0);
                    }
                }
            }
        }

        if (extension != null) {
            Iterator i = extension.iterator();
            while (i.hasNext()) {
                DefaultXMLElement elem = (DefaultXMLElement)i.next();
                String s = elem.getXMLFormat();
                sb.append(s);
            }
        }
        sb.append("</").append(name).append(">");
        awriter.write(sb.toString());
    }
}
