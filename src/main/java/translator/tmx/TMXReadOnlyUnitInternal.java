/*
 * Translation unit variant that keeps its two segments as InternalString objects. Like the
 * char-array unit, the first setSegment call fixes the source language and the second the target,
 * and other languages read as empty. It has no parent, so hasParent is always false, and it holds
 * at most four properties. getXMLFormat writes the tuvs before the props.
 */
package translator.tmx;

import java.io.Serializable;

import translator.InternalString;
import translator.TranslationUnit;
import translator.XMLHelper;

public class TMXReadOnlyUnitInternal implements TranslationUnit, Serializable {
	private TranslationUnit link;
	TranslationUnit previousTU;
	TranslationUnit nextTU;
	private String sourceLang;
	private String targetLang;
	InternalString sourceSegment;
	InternalString targetSegment;
	private Object[] properties = null;
	// [ [ key, value ], [ key, value ] ]
	private String perfectMatch;
	public boolean state;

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
	 * Unlike setSegment, the region is cut before lowercasing, with the same result; an unknown
	 * language yields an empty string.
	 */
	public String getSegment(String lang) {
		int i = lang.indexOf('-');
		if (i != -1) lang = lang.substring(0, i);
		if (lang.toLowerCase().equals(sourceLang)) {
			return sourceSegment.toString();
		} else if (lang.toLowerCase().equals(targetLang)) {
			return targetSegment.toString();
		} else {
			return "";
		}
	}

	/**
	 * As in getSegment, the region part is cut off here, so "en-US" is kept as "en" and the two
	 * match.
	 */
	public void setSegment(String lang, String seg) {
		int i = lang.indexOf('-');
		if (i != -1) lang = lang.substring(0, i);
		lang = lang.toLowerCase();
		// Assignment follows call order: the first language seen becomes the source, the next the
		// target, and any third one is ignored.
		if (sourceLang == null) {
			sourceLang = lang.intern();
			sourceSegment = new InternalString(seg,false);
		} else if (targetLang == null) {
			targetLang = lang.intern();
			targetSegment = new InternalString(seg,false);
		} else if (lang.equals(sourceLang)) {
			sourceSegment = new InternalString(seg,false);
			
		} else if (lang.equals(targetLang)) {
			targetSegment = new InternalString(seg,false);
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

	public boolean hasParent() {
		return false;
	}

	public String getPerfectMatch() {
		return perfectMatch;
	}

	public void setPerfectMatch(String s) {
		perfectMatch = s;
	}

	private int propIndex = 0;

	/**
	 * Only four properties fit; a fifth or later call changes nothing.
	 */
	public void addProperty(String type, String content) {
		if (propIndex < 4) {
			if (properties == null) properties = new Object[4];
			String[] p = new String[2];
			p[0] = type.intern();
			p[1] = content.intern();
			properties[propIndex] = p;
			propIndex++;
		}
	}

	/**
	 * Returns the four-slot array itself, where unused slots are null.
	 */
	public Object[] getProperties() {
		return properties;
	}

	/**
	 * Segments and properties go through XMLHelper.resolveXMLEntities, and props come after the
	 * tuvs.
	 */
	public String getXMLFormat() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n<tu>");

		// printout source seg
		sb.append("\n<tuv ");
		sb.append("xml:lang");
		sb.append('=');
		sb.append('\"');
		sb.append(sourceLang);
		sb.append('\"');
		sb.append('>');
		sb.append("\n<seg>");
		sb.append(XMLHelper.resolveXMLEntities(sourceSegment.toString()));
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
		sb.append(XMLHelper.resolveXMLEntities(targetSegment.toString()));
		sb.append("</seg>");
		sb.append("\n</tuv>");

		if (properties != null) {
			for (int i = 0; i < properties.length; i++) {
				// unused slots of the fixed-size array stay null
				if (properties[i] == null) continue;
				String[] p = (String[]) properties[i];
				sb.append("\n<prop ");
				sb.append("type");
				sb.append('=');
				sb.append('\"');
				sb.append(XMLHelper.resolveXMLEntities(p[0]));
				sb.append('\"');
				sb.append('>');
				sb.append(XMLHelper.resolveXMLEntities(p[1]));
				sb.append("</prop>");
			}
		}
		sb.append("\n</tu>");
		return sb.toString();
	}

}
