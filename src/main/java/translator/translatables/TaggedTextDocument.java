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

import translator.FormatChooser;
import translator.Translatable;
import translator.text.ParagraphStyledDocument;

/**
 * A text file with START TAG and END TAG description
 *
 */
public class TaggedTextDocument extends TextDocument implements Translatable {

	public TaggedTextDocument() {
	}

	@Override
	public void loadFile(File file, String format, String fencoding) {
		// Both the file-loading and file-opening methods read the same text and build the skeleton
		// the same way, so a change to one must be made to the other as well.
		String regExp = FormatChooser.getFormatRegEx(format);
		List<String> stories = new ArrayList<>();

		edit = true;
		//read plain text
		String outString = loadTextFile(file, fencoding);
		LinkedHashMap<String, String> skeleton = null;
		if (regExp.length() > 0) {
			skeleton = new LinkedHashMap<>();
			outString = getContent(outString, skeleton, regExp);
		}

		stories.add(outString);

		// Editing stays enabled only when the pattern matched at least one tag, because a file
		// without tags has no skeleton to restore.
		if ((skeleton != null) && (skeleton.size() > 0)) {
			skeletons.add(skeleton);
			edit = false;
		}

		//TODO: optimize it for memory usage
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);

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

		//TODO: optimize it for memory usage
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);

		List<String> docs = topui.getResourceLoader().getDocumentLoaderList();
		if (!docs.contains(path)) {
			docs.add(path);
		}

		// The tab is opened before the text is inserted, so the pane exists for the caret reset
		// below.
		openEditorTab(doc);

		for (String story : stories) {
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);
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
		isTagged = true;
		//RegEx
		Pattern pattern = Pattern.compile(regExp, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		Matcher matcher = pattern.matcher(xhtml);

		StringBuffer content = new StringBuffer();
		String group = "", match;
		int from = 0, to = 0;
		int index = 1;
		String tags;
		StringBuffer inline = new StringBuffer();
		boolean isTag = true;// is a START TAG
		while (matcher.find()) {
			from = matcher.start();
			group = matcher.group();
			// Because "to" starts at 0, a match at the very start of the file is also treated as
			// consecutive and goes straight into inline.
			if (to == from) {// they are two consecutive tags
				isTag = true;
				inline.append(group);
			} else {
				match = xhtml.substring(to, from);
				// Whitespace-only text between two tags is not translatable, so it is folded into
				// the surrounding tag instead of getting its own x tag.
				if (match.trim().length() > 0) {
					//this is theM TAG    
					if (isTag) {
						//make an XMLF <x> tag
						tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";

						//put the START TAG info in the skeleton
						skeleton.put(tags, inline.toString());
						content.append(tags);
					}
					inline.setLength(0);
					content.append(match);

					//previous TAG was a M TAG
					if (!group.equals("\\<") && !group.equals("\\>")) {
						isTag = true;
						inline.append(group);
					} else {
						content.append(group.charAt(1));
						isTag = false;
					}
					index++;
				} else {
					//we have an empty string
					if ((match.length() > 0) && (content.length() > 0)) {
						inline.append(match);
					}
					isTag = true;
					inline.append(group);
				}
			}
			to = matcher.end();
		}
		//last Tag 
		if (inline.length() > 0) {
			tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
			skeleton.put(tags, inline.toString());
			content.append(tags);
		}

		// Trailing text after the last match is closed by an x tag with an empty skeleton entry,
		// so insertContent keeps the text in front of it.
		if (to < xhtml.length()) {
			index++;
			tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
			skeleton.put(tags, "");
			content.append(xhtml.substring(to));
			content.append(tags);
		}

		return content.toString();
	}

}
