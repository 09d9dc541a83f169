package translator.ttx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import translator.DefaultXMLElement;
import translator.XMLElement;
import translator.XMLHelper;
import translator.qa.Fixable;
import translator.qa.Issue;

/**
 * Translation unit holding Tuv children: the first "Tuv" is the source, the second the target.
 * Sorting compares trimmed plain source text, ignoring case.
 */
public class TTXUnit extends DefaultXMLElement implements Comparable, Fixable {

	/**
	 * Defaults of -1 mark the value as not set.
	 */
	public int sp = -1;
	public int tp = -1;
	/**
	 * Id of the project database
	 */
	private int projectID;
	/**
	 * An arbitrary boolean value that can be used according to needs
	 */
	public boolean bookmark;
	private int match = -1;
	private int matchType = -1;
	private int state = 0;
	public boolean repetition = false;
	public boolean number = false;
	TTXUnit previousTU;
	TTXUnit nextTU;

	/**
	 * Stays null until setIssues() is called, so addIssue before that throws NullPointerException.
	 */
	private List issues;

	public TTXUnit(int projectID) {
		super();
		this.projectID = projectID;
	}

	/**
	 * Gets the Id of the Project database that corresponds to that TU
	 *
	 * @return
	 */
	public int geProjectID() {
		return projectID;
	}

	public TTXUnit getPreviousTranslationUnit() {
		return previousTU;
	}

	public TTXUnit getNextTranslationUnit() {
		return nextTU;
	}

	public int compareTo(Object compareObject) {
		TTXUnit tu = (TTXUnit) compareObject;
		String sourceText = getSourceText().trim();
		String otherSourceText = tu.getSourceText().trim();
		int result = sourceText.compareToIgnoreCase(otherSourceText);
		return result;
	}

	/**
	 * Sets the matched TM TU
	 *
	 * @param matchValue
	 * @param type
	 */
	public void setMatch(int matchValue, int type, boolean store) {
		// Only the first match is kept; later calls are ignored until removeMatch resets match to
		// -1. The store flag is not read here.
		if (this.match == -1) {
			this.match = matchValue;
			matchType = type;
		}
	}

	public int getMatch() {
		return match;
	}

	public int getMatchType() {
		return matchType;
	}

	public void setState(int newState) {
		state = newState;
	}

	public int getState () {
		return state;
	}

	public void removeMatch(boolean store) {
		if (match != -1) {
			match = -1;
		}
	}

	/**
	 * Anything that is not an XMLElement, such as a plain String, is silently dropped.
	 */
	public void addChild(Object o) {
		if (o instanceof XMLElement) {
			super.addChild(o);
		}
	}

	void setSource(XMLElement elem) {
		List children = getChildren("Tuv");
		if (children.size() > 0) {
			// Writing through the list returned by getChildren only replaces the source if that
			// list is the live child list. Otherwise the change is lost.
			children.set(0, elem);
		} else {
			addChild(elem);
		}
	}

	public void setTarget(XMLElement elem) {
		List children = getChildren("Tuv");
		if (children.size() > 1) {
			children.set(1, elem);
		} else {
			// With no Tuv yet, this appends the target as the first Tuv, so it would later be read
			// back as the source.
			addChild(elem);
		}
	}

	public XMLElement getSource() {
		XMLElement elem = null;
		List children = getChildren("Tuv");
		if (children.size() > 0) {
			elem = (XMLElement) children.get(0);
		}
		return elem;
	}

	public XMLElement getTarget() {
		XMLElement elem = null;
		List children = getChildren("Tuv");
		if (children.size() > 1) {
			elem = (XMLElement) children.get(1);
		}
		return elem;
	}

	/**
	 * Obtient le texte source constitu√© par le contenu de la balise <Seg>
	 *
	 * @return
	 */
	public String getSourceXMLText() {
		XMLElement elem = getSource();
		StringBuilder sb = new StringBuilder();
		if (elem != null) {
			List list = elem.getChildren();
			if (list.size() > 0) {
				getXMLTextContent(list, sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Obtient le texte cible constitu√© par le contenu de la balise <Seg>
	 *
	 * @return
	 */
	public String getTargetXMLText() {
		XMLElement elem = getTarget();
		StringBuilder sb = new StringBuilder();
		if (elem != null) {
			List list = elem.getChildren();
			if (list.size() > 0) {
				getXMLTextContent(list, sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Obtient le texte source simple, sans les balises (ni ceux de mise en forme, ni ceux sensés conserver le code XML)
	 *
	 * @return
	 */
	public String getSourceText() {
		XMLElement elem = getSource();
		StringBuffer sb = new StringBuffer();
		if (elem != null) {
			List list = elem.getChildren();
			if (list.size() > 0) {
				getTextContent(list, sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Obtient le texte cible simple, sans les balises (ni ceux de mise en forme, ni ceux sensés conserver le code XML)
	 *
	 * @return
	 */
	public String getTargetText() {
		XMLElement elem = getTarget();
		StringBuffer sb = new StringBuffer();
		if (elem != null) {
			List list = elem.getChildren();
			if (list.size() > 0) {
				getTextContent(list, sb);
			}
		}
		return sb.toString();
	}

	/**
	 * Retourne le texte d'une liste d'éléments et de String de façon récursive
	 *
	 * @param children
	 * @param sb Le StringBuffer dans lequel est stocké le texte
	 */
	private void getTextContent(List children, StringBuffer sb) {
		Iterator it = children.iterator();
		String s;
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof String) {
				s = object.toString();
				// Plain text skips every "ut" element and its content, so inline codes add no
				// characters.
				s = XMLHelper.resolveEntitiesXML(s);
				sb.append(s); // append the string itself
				continue;
			}
			XMLElement elem = (XMLElement) object;
			String name = elem.getName();
			if (!name.equals("ut")) // text information
			{
				List list = elem.getChildren();
				if (list.size() > 0) {
					getTextContent(list, sb);
				}
			}
		}
	}

	/**
	 * Retourne le texte d'une liste d'éléments et de String de façon récursive
	 *
	 * @param children
	 * @param sb Le StringBuilder dans lequel est stocké le texte
	 */
	private void getXMLTextContent(List children, StringBuilder sb) {
		Iterator it = children.iterator();
		String s;
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof String) {
				s = object.toString();
				// Uses resolveXMLEntities, a different helper from the one used for plain text.
				// The two outputs may differ for the same segment.
				s = XMLHelper.resolveXMLEntities(s);
				sb.append(s); // append the string itself
				continue;
			}
			XMLElement elem = (XMLElement) object;
			String name = elem.getName();
			if (!name.equals("ut")) // text information
			{
				List list = elem.getChildren();
				if (list.size() > 0) {
					getXMLTextContent(list, sb);
				}
			}
		}
	}

	public int[] getTargetTagsPositions() {
		// At most 20 positions are recorded. Unused slots stay 0, and propagate() treats 0 as the
		// end of the list.
		int[] pos = new int[20];
		XMLElement elem = getTarget();
		if (elem != null) {
			List list = elem.getChildren();
			if (list.size() > 0) {
				getTagsPositions(list, pos, 0, 0);
			}
		}
		return pos;
	}

	public int[] getSourceTagsPositions() {
		int[] pos = new int[20];
		XMLElement elem = getSource();
		if (elem != null) {
			List list = elem.getChildren();
			if (list.size() > 0) {
				getTagsPositions(list, pos, 0, 0);
			}
		}
		return pos;
	}

	private void getTagsPositions(List children, int[] pos, int charPos, int index) {
		Iterator it = children.iterator();
		String s;
		while (it.hasNext()) {
			Object object = it.next();
			if (object instanceof String) {
				s = object.toString();
				s = XMLHelper.resolveEntitiesXML(s);
				charPos += s.length();
				continue;
			}
			// A tag at offset 0 is not recorded, because 0 is the end marker. Unlike the text
			// methods, "ut" elements are counted here as tags.
			if (charPos > 0 && index < 20) {
				pos[index] = charPos;
				index++;
			}
			XMLElement elem = (XMLElement) object;
			List list = elem.getChildren();
			if (list.size() > 0) {
				// After the recursive call, the caller's counters move past the text and tags
				// inside the child.
				getTagsPositions(list, pos, charPos, index);
				// Like the plain text, "ut" content adds no characters.
				if (!elem.getName().equals("ut")) {
					StringBuffer nested = new StringBuffer();
					getTextContent(list, nested);
					charPos += nested.length();
				}
				while (index < 20 && pos[index] != 0) {
					index++;
				}
			} 
		}
	}

	public boolean propagate(String fullText, int[] tagpos) {
		List subStrings = new ArrayList();
		List elems = new ArrayList();
		int offset = 0;
		boolean prop = false;
		int len = fullText.length();
		for (int i = 0; i < tagpos.length; i++) {
			int tagPos = tagpos[i];
			// The list stops at the first 0 or at the first position past the end of the text.
			// Example: text "abcdef" with positions {2,4,0} gives "ab", "cd", "ef".
			if (tagPos == 0 || tagPos > len) {
				break;
			}
			String sub = fullText.substring(offset, tagPos);
			if (sub.length() > 0) {
				subStrings.add(sub);
			}
			offset = tagPos;
		}
		if (offset < fullText.length()) {
			subStrings.add(fullText.substring(offset));
		}
		int subIndex = 0;
		XMLElement selem = getSource();
		if (selem != null) {
			List list = selem.getChildren();
			if (list.size() > 0) {
				Iterator it = list.iterator();
				while (it.hasNext()) {
					String text, sub;
					Object object = it.next();
					// Source elements are copied as they are, and each non-empty source string is
					// replaced, in order, by the next piece. Pieces left over are appended at the
					// end.
					if (object instanceof XMLElement) {
						XMLElement e = (XMLElement) object;
						elems.add(e);
					} else if (subIndex < subStrings.size()) {
						text = object.toString();
						if (text.length() > 0) {
							sub = subStrings.get(subIndex).toString();
							elems.add(sub);
							subIndex++;
						}
					}
				}
				for (; subIndex < subStrings.size(); subIndex++) {
					String sub = subStrings.get(subIndex).toString();
					elems.add(sub);
				}
			}
		}
		if (elems.size() > 0) {
			XMLElement telem = getTarget();
			// Assumes a target exists; getTarget() returns null when there is fewer than two Tuv.
			List list = telem.getChildren();
			// The target's content is replaced in place, which relies on getChildren returning the
			// live child list.
			list.clear();
			Iterator it = elems.iterator();
			while (it.hasNext()) {
				list.add(it.next());
			}
			prop = true;
		}
		return prop;
	}

	public void addIssue(Issue issue) {
		issues.add(issue);
	}

	public List getIssues() {
		return issues;
	}

	public void setIssues() {
		issues = new ArrayList(2);
	}
}
