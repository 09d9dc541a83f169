/*
 * Translation unit holding one source and one target segment as char arrays. Which segment is the
 * source depends on the order of setSegment calls, not on the language given. It also carries
 * properties as [type, value] pairs, a link to another unit stored under the same key, previous
 * and next pointers that the map sets in load order, and a parent that marks units made from
 * alternatives. getXMLFormat writes it back as a tu element.
 */
package translator.tmx;

import java.io.Serializable;

import translator.TranslationUnit;
import translator.XMLHelper;

public class TMXReadOnlyUnit implements TranslationUnit, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only for units derived from a unit with alternatives, so that hasParent tells them apart
	 * from units read from the file.
	 */
	private TranslationUnit parentTU;

	/**
	 * The unit that held the same map key before this one, forming a chain of units that share a
	 * key.
	 */
	private TranslationUnit link;
	TranslationUnit previousTU;
	TranslationUnit nextTU;
	private String sourceLang;
	private String targetLang;
	private char[] sourceSegment;
	private char[] targetSegment;
	private Object[] properties = null;
	// [ [ key, value ], [ key, value ] ]
	private String perfectMatch;
	public boolean state;

	public void setParentTranslationUnit(TranslationUnit ptu) {
		parentTU = ptu;
	}

	public TranslationUnit getParentTranslationUnit() {
		return parentTU;
	}

	public boolean hasParent() {
		if (parentTU != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean getState() {
		return state;
	}

	public TranslationUnit getPreviousTranslationUnit() {
		return previousTU;
	}

	public TranslationUnit getNextTranslationUnit() {
		return nextTU;
	}

	/**
	 * Any language other than the two stored ones, or a call made before both segments are set,
	 * returns an empty string.
	 */
	public String getSegment(String lang) {
		int i = lang.indexOf('-'); // cut off the region part after a hyphen
		if (i != -1) lang = lang.substring(0, i);
		if (lang.toLowerCase().equals(sourceLang))
			return new String(sourceSegment);
		else if (lang.toLowerCase().equals(targetLang))
			return new String(targetSegment);
		else return "";
	}

	/**
	 * The first call fixes the source language and the second the target; for example
	 * ("EN-us","Hi") then ("de","Hallo") stores en→Hi and de→Hallo, and a third, different
	 * language is ignored.
	 */
	public void setSegment(String lang, String seg) {
		lang = lang.toLowerCase();
		int i = lang.indexOf('-'); // cut off the region part after a hyphen
		if (i != -1) lang = lang.substring(0, i);
		if (sourceLang == null) {
			sourceLang = lang.intern();
			sourceSegment = seg.toCharArray();

		} else if (targetLang == null) {
			targetLang = lang.intern();
			targetSegment = seg.toCharArray();
		} else if (lang.equals(sourceLang)) {
			sourceSegment = seg.toCharArray();
		} else if (lang.equals(targetLang)) {
			targetSegment = seg.toCharArray();
		}
	}

	
	public void setLink(TranslationUnit tu) {
		link = tu;
	}
	
	public TranslationUnit getLink() {
		return link;
	}

	public boolean hasLink() {
		if (link == null) {
			return false;
		} else {
			return true;
		}
	}

	public String getPerfectMatch() {
		return perfectMatch;
	}

	public void setPerfectMatch(String s) {
		perfectMatch = s;
	}

	private int propIndex = 0;

	/**
	 * The array grows four slots at a time, so the fifth property makes it eight long and slots
	 * beyond propIndex stay null.
	 */
	public void addProperty(String type, String content) {
		if (properties == null) {
			properties = new Object[4];
		} else if (propIndex == properties.length) {
			Object[] propertiesTemp = new Object[propIndex + 4];
			for (int i = 0; i < properties.length; i++) {
				propertiesTemp[i] = properties[i];
			}
			properties = propertiesTemp;
		}
		String[] p = new String[2];
		p[0] = type.intern();
		p[1] = content.intern();

		properties[propIndex] = p;
		propIndex++;
	}

	public Object[] getProperties() {
		return properties;
	}

	/**
	 * Setting propIndex to the full length makes the next addProperty grow the array before
	 * writing.
	 */
	public void setProperties(Object[] props) {
		properties = props;
		propIndex = props == null ? 0 : props.length;
	}

	/**
	 * Both segments must have been set, since the char arrays are turned into strings directly;
	 * props are written first, skipping null slots.
	 */
	public String getXMLFormat() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n<tu>");
		if (properties != null) {
			for (int i = 0; i < properties.length; i++) {
				Object o = properties[i];
				if (o != null) {
					String[] p = (String[]) o;
					sb.append("\n<prop ");
					sb.append("type");
					sb.append('=');
					sb.append('\"');
					String pt = p[0];
					pt = XMLHelper.resolveXMLEntities(pt);
					sb.append(pt);
					sb.append('\"');
					sb.append('>');
					pt = p[1];
					pt = XMLHelper.resolveXMLEntities(pt);
					sb.append(pt);
					sb.append("</prop>");
				}
			}
		}
		// printout source seg
		sb.append("\n<tuv ");
		sb.append("xml:lang");
		sb.append('=');
		sb.append('\"');
		sb.append(sourceLang);
		sb.append('\"');
		sb.append('>');
		sb.append("\n<seg>");
		String s = new String(sourceSegment);
		s = XMLHelper.resolveXMLEntities(s);
		sb.append(s);
		sb.append("</seg>");
		sb.append("\n</tuv>");
		// printout target seg
		sb.append("\n<tuv ");
		sb.append("xml:lang");
		sb.append('=');
		sb.append('\"');
		sb.append(targetLang);
		sb.append('\"');
		sb.append('>');
		sb.append("\n<seg>");
		s = new String(targetSegment);
		s = XMLHelper.resolveXMLEntities(s);
		sb.append(s);
		sb.append("</seg>");
		sb.append("\n</tuv>");

		sb.append("\n</tu>");
		return sb.toString();
	}

}
