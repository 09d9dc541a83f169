/*
 * Builds a read-only translation memory from a TMX file as SAX events arrive. On tmx it reuses the
 * memory's TMX object or makes a new one; header attributes are copied into a TMXHeader, and on
 * body the header props become memory settings and the unit map is created or reused. Each tuv
 * sets sourceSeg or targetSeg by language, the seg text goes into the matching buffer, and at the
 * end of a tu the unit is loaded into the map if both segments are nonempty. The body must come
 * before any tu, since map is only set there.
 */
package translator.tmx;

import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import translator.AppPreferences;
import translator.XMLElement;

public class TMXReadOnlyHandler extends TMXHandler {
	/**
	 * Set when body starts and shared with the TMX body; loading a tu before that point has no map
	 * to use.
	 */
	private TMXReadOnlyUnitMap map;
	private StringBuffer source;
	private StringBuffer target;
	private String propType;
	
	String attrLang = "xml:lang";
	String attrProp = "type";
	
	boolean sourceSeg = false;
	boolean targetSeg = false;

	TMXReadOnlyUnit tu;
	TMXHeader header;

	/**
	 * Marks the memory as having a read-only part before any element is parsed.
	 */
	public TMXReadOnlyHandler(Memory memory) {
		super(memory);
		memory.setReadOnlyLoaded(true);
		source = new StringBuffer();
		target = new StringBuffer();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes attr) throws SAXException {
		// Only the buffer of the flagged language is renewed; the early return drops text that sat
		// between the tuv and seg tags.
		if (qName.equals("seg")) {
			if (sourceSeg) {
				source = new StringBuffer();
			} else if (targetSeg) {
				target = new StringBuffer();
			}
			contents.reset();
			return;
		} else if (qName.equals("tuv")) {
			String value = attr.getValue(attrLang);
			if (value == null) value = attr.getValue("lang");
			if (value != null) {
				// For example "de-AT" becomes "de", which is then compared with slang and tlang
				// ignoring case; a language that matches neither sets no flag, so its seg text is
				// dropped.
				int i = value.indexOf('-');  // cut off the region part after a hyphen
				if (i != -1) value = value.substring(0, i);
				if (value.equalsIgnoreCase(slang)) {
					sourceSeg = true;
				} else if (value.equalsIgnoreCase(tlang)) {
					targetSeg = true;
				}
			}
		} else if (qName.equals("tu")) {
			tu = new TMXReadOnlyUnit();

		} else if (qName.equals("tmx")) {
			// Reusing the memory's TMX lets a second file add units to the same body and map.
			tmx = memory.getTMX();
			if (tmx == null) tmx = new TMX();
		} else if (qName.equals("header")) {
			header = new TMXHeader();
			XMLElement xml = header;
			for (int i=0 ;i<attr.getLength(); i++) xml.setAttribute(attr.getQName(i), attr.getValue(i));
			tmx.setHeader(xml);
		} else if (qName.equals("body")) {
			// Header settings are applied only to memories that are not newly added;
			// Boolean.valueOf gives false for any text but "true", and Integer.valueOf throws
			// NumberFormatException on non-numeric text.
			if (header!=null && !memory.isNewlyAdded()) {
				List properties = header.getChildren("prop");
				for (Iterator iterator = properties.iterator(); iterator.hasNext();) {
					XMLElement next = (XMLElement) iterator.next();
					String type = next.getAttribute("type");
					if(type!=null) {
						Object o = next.getContent(0);
						if(o!=null) {
							String value = o.toString();
							if(type.equals("x-processing_tags")) {
								memory.setWithTagPositions(Boolean.valueOf(value));
							} else if(type.equals("x-segments")) {
								memory.setSegmentsMode(Boolean.valueOf(value));
							} else if(type.equals("x-terms")) {
								memory.setTermsMode(Boolean.valueOf(value));
							} else if(type.equals("x-read_only")) {
								memory.setReadOnly(Boolean.valueOf(value));
							} else if(type.equals("x-pretranslate_only")) {
								memory.setPretranslateOnly(Boolean.valueOf(value));
							} else if(type.equals("x-terms_consistency_check")) {
								memory.setTermsCheck(Boolean.valueOf(value));
							} else if(type.equals("x-priority")) {
								memory.setPriority(Integer.valueOf(value));
							} else if(type.equals("x-integration")) {
								memory.setWorkflowMode(Integer.valueOf(value));
							} else if(type.equals("x-case_match")) {
								memory.setCaseMatch(Boolean.valueOf(value));
							} else if(type.equals("x-greedy_exact_match")) {
								memory.setGreedyMatching(Boolean.valueOf(value));
							} else if(type.equals("x-duplicates")) {
								memory.setDuplicatesMode(Integer.valueOf(value));
							} else if(type.equals("x-stop_autoassembling")) {
								memory.stopAutoassembling(Boolean.valueOf(value));
							} else if(type.equals("x-prefix_matching")) {
								// Turning prefix matching on also takes the accuracy from the
								// application preferences.
								boolean pm = Boolean.valueOf(value);
								memory.setPrefixMatch(pm);
								if(pm) {
									memory.setPrefixAccuracy(AppPreferences.memPrefixAccuracy);
								}
							}
						}
					}
				}
			}
			// The body and map are made only once, with 20000 slots unless the TMX carries a
			// capacity other than -1.
			TMXBody tmb = tmx.getBody();
			if (tmb == null) {
				int cap = 20000;
				if (tmx.capacity != -1) cap = tmx.capacity;
				tmb = new TMXBody(1,1);
				map = new TMXReadOnlyUnitMap(cap);
				tmb.setTUMap(map);
				tmx.setTUMap(map);
				tmx.setBody(tmb);
				memory.setTMX(tmx);
			} else {
				map = (TMXReadOnlyUnitMap) tmx.getTUMap();
			}

		} else if (qName.equals("prop")) {
			propType = attr.getValue(attrProp);
		}
		// Flushing text at every nested tag gathers the pieces of a seg: for
		// "<seg>A<bpt>x</bpt>B</seg>", A is added at the bpt start, x at the bpt end and B at the
		// seg end, giving "AxB".
		if (sourceSeg && source != null && contents.size() > 0) {
			source.append(contents);
		} else if (targetSeg && target != null && contents.size() > 0) {
			target.append(contents);
		}
		contents.reset();
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (sourceSeg && source != null && contents.size() > 0) {
			source.append(contents);
		} else if (targetSeg && target != null && contents.size() > 0) {
			target.append(contents);
		}
		// The buffers are nulled and the flags cleared, so text after the seg is not gathered
		// until the next tuv sets a flag.
		if (qName.equals("seg")) {
			if (sourceSeg && source != null) {
				tu.setSegment(slang, source.toString());
			} else if (targetSeg && target != null) {
				tu.setSegment(tlang, target.toString());
			}
			source = null;
			target = null;

			sourceSeg = false;
			targetSeg = false;
		} else if (qName.equals("tu")) {
			// A unit lacking either language, or with an empty segment, is discarded rather than
			// loaded.
			if (tu != null&& tu.getSegment(slang) != null && tu.getSegment(tlang) != null
					&& tu.getSegment(slang).length() > 0 && tu.getSegment(tlang).length() > 0) {
				map.load(tu);
			}
			tu = null;

		} else if (qName.equals("prop")) {
			// A prop is kept only inside a tu; props read while tu is null add nothing here.
			if (propType != null && tu != null) {
				tu.addProperty(propType, contents.toString());
			}
			propType = null;
		}
		contents.reset();

	}
}
