/*
 * Turns a Transit-style XML file into editable text: the format's regular expression picks out
 * segments, and all surrounding markup is stored as skeleton entries behind numbered XMLF x tags.
 * loadFile and openFile share one path: read the text, run getContent into a fresh ordered
 * skeleton, build a ParagraphStyledDocument tagged with file, path and name, then insert the
 * tagged text. openFile also registers the path, opens an editor tab and moves the caret. A
 * non-empty skeleton is appended to the inherited skeletons list and clears edit.
 */
package translator.translatables;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

/**
 * Every XML markup not inside "Tag" which is the container of the STag is
 * ignored.
 *
 */
public class TransitXMLFile extends TextDocument implements Translatable {

	public TransitXMLFile() {
	}

	@Override
	public void loadFile(File file, String format, String fencoding) {
		String regExp = FormatChooser.getFormatRegEx(format);
		List<String> stories = new ArrayList<>();

		edit = true;
		forcedEncoding = fencoding;
		//read plain text
		String outString = loadTextFile(file, fencoding);
		LinkedHashMap<String, String> skeleton = null;
		if (regExp.length() > 0) {
			skeleton = new LinkedHashMap<>();
			outString = getContent(outString, skeleton, regExp);
		}

		stories.add(outString);

		// With no regular expression, or one that yields no skeleton entries, edit stays true and
		// nothing is added to skeletons.
		if ((skeleton != null) && (skeleton.size() > 0)) {
			skeletons.add(skeleton);
			edit = false;
		}

		//TODO: optimise it for memory usage
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);

		// There is only ever one story here, the whole converted file.
		for (String story : stories) {
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);
	}

	/**
	 * Loads the document and puts it in the UI
	 */
	@Override
	public void openFile(File file, String format, String fencoding) {
		String regExp = FormatChooser.getFormatRegEx(format);
		List<String> stories = new ArrayList<>();

		edit = true;
		forcedEncoding = fencoding;
		//read plain text
		String outString = loadTextFile(file, fencoding);
		LinkedHashMap<String, String> skeleton = null;
		if (regExp.length() > 0) {
			skeleton = new LinkedHashMap<>();
			outString = getContent(outString, skeleton, regExp);
		}

		stories.add(outString);

		if ((skeleton != null) && (skeleton.size() > 0)) {
			skeletons.add(skeleton);
			edit = false;
		}

		//TODO: optimise it for memory usage
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);

		// The path is added to the loader list once; reopening the same file does not duplicate
		// it.
		List<String> docs = topui.getResourceLoader().getDocumentLoaderList();
		if (!docs.contains(path)) {
			docs.add(path);
		}

		// The tab is opened on the still empty document; the stories are inserted into it
		// afterwards.
		openEditorTab(doc);

		for (String story : stories) {
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);
		// The caret is reset only when a text pane exists.
		JTextPane pane = getTextPane();
		if (pane != null) {
			pane.setCaretPosition(0);
		}
	}

	/**
	 * Here we translate the original file to XMLF markup, using the desired reg
	 * ex format
	 *
	 * @param xhtml Original file
	 * @param skeleton Map of Tags - > info
	 * @param regExp Regular expression to apply
	 * @return the content with the tags replaced by x tags
	 */
	@Override
	String getContent(String xhtml, LinkedHashMap<String, String> skeleton, String regExp) {
		isXML = true;

		//XMLF tags
		String xmlTagFormat = "(<NL.+?</NL>)|(<FontTag.+?</FontTag>)|(<Tag.+?</Tag>)|(<Tab.+?</Tab>)|(<Hyphen>.+?</Hyphen>)|(<NU.+?</NU>)|(<[^>]*>)";

		Pattern pattern = Pattern.compile(regExp, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		// Alternatives are tried left to right at each position, so whole NL, FontTag, Tag, Tab,
		// Hyphen and NU elements match before the bare <[^>]*> fallback.
		Pattern tagPattern = Pattern.compile(xmlTagFormat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		String subSegFormat = "(<SubSeg>.+?</SubSeg>)";
		Pattern subPattern = Pattern.compile(subSegFormat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(xhtml);

		StringBuffer content = new StringBuffer();
		String group = "";
		int from = 0, to = 0;
		int index = 1;
		StringBuffer inline = new StringBuffer();

		char translatedStatus = 59658;

		while (matcher.find()) {
			from = matcher.start();
			// Text between outer matches is never shown; it collects in inline and becomes part of
			// the next skeleton entry.
			inline.append(xhtml.substring(to, from));
			group = matcher.group();

			//replace the status character 59650 in the Data attribute
			int dataIndex = group.indexOf("Data=");
			if (dataIndex != -1) {
				// The value starts six characters after "Data=", skipping the opening quote, and
				// ends at the first `">` in the whole group.
				String data = group.substring(dataIndex + 6, group.indexOf("\">"));
				char[] chars = data.toCharArray();
				for (int i = 0; i < chars.length; i++) {
					char c = chars[i];
					int cp = Character.codePointAt(chars, i);
					if (cp == 59650) {
						// String.replace swaps every occurrence of that character in the whole
						// group, not only inside Data; the break stops the scan after the first
						// hit.
						group = group.replace(c, translatedStatus);
						break;
					}
				}
			}

			Matcher gmatcher = tagPattern.matcher(group);

			int from2 = 0, to2 = 0;
			String subgroup;
			boolean isSpace = false;
			boolean isBreak = true;
			while (gmatcher.find()) {
				subgroup = gmatcher.group();

				from2 = gmatcher.start();
				// Text before the first inner tag (from2 == 0) is skipped; otherwise the text
				// since the last tag end is resolved from XML entities.
				if (from2 > 0) {
					String cont = group.substring(to2, from2);
					cont = XMLHelper.resolveEntitiesXML(cont);

					String tags;
					// The tag kind follows the last markup seen: after an NL a break, after a Tab
					// or blank run a space-equivalent, else a plain x tag.
					if (isBreak) { //last was NL
						tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
					} else if (isSpace) { //last was Tab
						tags = "<x id=\"" + index + "\" equiv-text=\" \"/>";
					} else {
						tags = "<x id=\"" + index + "\"/>";
					}

					// Blank text consumes no id; it stays in inline with the markup and marks the
					// next tag as a space.
					if (cont.trim().length() > 0) {
						index++;
						skeleton.put(tags, inline.toString());

						content.append(tags);
						content.append(cont);

						inline.setLength(0);
						isBreak = false;
						isSpace = false;
					} else {
						isSpace = true;
						inline.append(cont);
					}
				}

				if (subgroup.startsWith("<Tab")) { //space perhaps
					isSpace = true;
				} else if (subgroup.startsWith("<NL")) {//should set a breaktag in the next iteration
					isBreak = true;
				}

				//split the Tag content in its <SubSeg> parts
				if (subgroup.startsWith("<Tag")) {
					// For <Tag><SubSeg>Hi</SubSeg></Tag>, inline gains "<Tag><SubSeg>", "Hi" is
					// shown after a new x tag mapped to that inline, then "</SubSeg>" and "</Tag>"
					// start the next inline.
					Matcher subMatcher = subPattern.matcher(subgroup);
					int from3 = 0, to3 = 0;
					while (subMatcher.find()) {
						String subgroup2 = subMatcher.group();

						from3 = subMatcher.start();
						if (from3 > 0) {
							String pref = subgroup2.substring(0, "<SubSeg>".length());
							inline.append(subgroup.substring(to3, from3));
							inline.append(pref);
							int suffIndex = subgroup2.indexOf("</SubSeg>");
							String cont = subgroup2.substring("<SubSeg>".length(), suffIndex);
							cont = XMLHelper.resolveEntitiesXML(cont);

							String tags = "<x id=\"" + index + "\" ctype=\"x-break\" equiv-text=\" \"/>";//a simple space

							if (cont.trim().length() > 0) {
								index++;
								skeleton.put(tags, inline.toString());

								content.append(tags);
								content.append(cont);

								inline.setLength(0);
							} else {
								inline.append(cont);
							}

							inline.append(subgroup2.substring(suffIndex, subgroup2.length()));
						}
						to3 = subMatcher.end();
					}

					if (to3 < subgroup.length()) {
						inline.append(subgroup.substring(to3));
					}
				} else {
					inline.append(subgroup);
				}

				to2 = gmatcher.end();
			}
			to = matcher.end();
		}
		// Anything after the last outer match joins inline and closes with a final break tag, so
		// the trailing markup is kept in the skeleton.
		if (to < xhtml.length()) {
			inline.append(xhtml.substring(to));

			String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
			skeleton.put(tags, inline.toString());
			inline.setLength(0);
			content.append(tags);
		}

		return content.toString();
	}

	@Override
	public String getSegmentationRule() {
		// Segmentation follows the global segFormat preference.
		return AppPreferences.segFormat;
	}

}
