/*
 * Extracts the text of .resx resource entries. getContent splits each match of the format regex
 * into tags and turns each non-blank text between two tags into content. A numbered placeholder
 * precedes that text, holding as its skeleton value the markup collected since the previous one.
 * loadFile and openFile read the file, extract only with a non-empty regex, keep a non-empty
 * skeleton and fill a ParagraphStyledDocument; openFile also records the path, opens an editor tab
 * and moves the caret to 0.
 */
package translator.translatables;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

import translator.FormatChooser;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

public class ResXFile extends TextDocument implements Translatable {
    
	/**
	 * Instantiates a new res x file.
	 */
	public ResXFile() {
	}
	
	/* (non-Javadoc)
	 * @see translator.Translatable#loadFile(java.io.File, java.lang.String, java.lang.String)
	 */
	@Override
	public void loadFile(File file, String format, String encoding) {
		String regExp = FormatChooser.getFormatRegEx(format);
		List stories = new ArrayList();
		edit = true;
		String outString = loadTextFile(file, encoding);
		LinkedHashMap skeleton = null;
		if (regExp.length() > 0) {
			skeleton = new LinkedHashMap();
			outString = getContent(outString, skeleton, regExp);
		}
		stories.add(outString);
		if (skeleton != null && skeleton.size() > 0) {
			skeletons.add(skeleton);
			edit = false;
		}
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);
		Iterator it = stories.iterator();
		while (it.hasNext()) {
			String story = (String) it.next();
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);
	}
	
	/* (non-Javadoc)
	 * @see translator.Translatable#openFile(java.io.File, java.lang.String, java.lang.String)
	 */
	@Override
	public void openFile(File file, String format, String encoding) {
		String regExp = FormatChooser.getFormatRegEx(format);
		List stories = new ArrayList();
		edit = true;
		String outString = loadTextFile(file, encoding);
		LinkedHashMap skeleton = null;
		if (regExp.length() > 0) {
			skeleton = new LinkedHashMap();
			outString = getContent(outString, skeleton, regExp);
		}
		stories.add(outString);
		if (skeleton != null && skeleton.size() > 0) {
			skeletons.add(skeleton);
			edit = false;
		}
		GapContent gap = new GapContent(outString.length());
		doc = new ParagraphStyledDocument(gap, new StyleContext());
		String path = file.getPath();
		String name = file.getName();
		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);
		List docs = topui.getResourceLoader().getDocumentLoaderList();
		if (!docs.contains(path))
			docs.add(path);
		openEditorTab(doc);
		Iterator it = stories.iterator();
		while (it.hasNext()) {
			String story = (String) it.next();
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);
		JTextPane pane = getTextPane();
		if (pane != null)
			pane.setCaretPosition(0);
	}
	
	/**
	 * <p>method getContent.</p>
	 *
	 * @param xhtml a {@link java.lang.String} object.
	 * @param skeleton a {@link java.util.LinkedHashMap} object.
	 * @param format a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	@Override
	String getContent(String xhtml, LinkedHashMap skeleton, String format) {
		isXML = true;
		isResX = true;
		// Used to split one regex match into its individual tags.
		String tagRegex = "<[^>]*>";

		Pattern p = null;
		Matcher matcher = null;
		p = Pattern.compile(format, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Pattern gp = null;
		gp = Pattern.compile(tagRegex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		matcher = p.matcher(xhtml);

		StringBuffer content = new StringBuffer();
    		
		String group = "";
		int from = 0;
		int to = 0;

    		int index = 1;
		StringBuffer inline = new StringBuffer();
		
		while (matcher.find()) {
			from = matcher.start();
			// Text between regex matches is kept as markup unchanged.
			inline.append(xhtml.substring(to, from));
			group = matcher.group();
			int right = group.indexOf('>');
			int bin = -1;
			// A type or mimetype attribute in the match's first tag keeps the whole match as
			// markup, so typed entries yield no content.
			if ((bin = group.indexOf(" type=")) != -1 && bin < right) {
				inline.append(group);
				to = matcher.end();
				continue;
			}
			else if ((bin = group.indexOf(" mimetype=")) != -1 && bin < right) {
				inline.append(group);
				to = matcher.end();
				continue;
			}
			
			Matcher gmatcher = gp.matcher(group);
			int from2 = 0;
			int to2 = 0;
			boolean isBreak = true;
			boolean isTranslatable = true;
			while (gmatcher.find()) {
				String subgroup = gmatcher.group();
				from2 = gmatcher.start();
				// A <data opening tag produces a non-translatable break tag that holds the
				// preceding markup, and the tag text itself starts the next pending markup.
				if (subgroup.startsWith("<data")) {
		    			String tags = "<x id=\"" + index + "\" ctype=\"x-break\" translatable=\"no\"/>";
		    			++index;
		    			skeleton.put(tags, inline.toString());
					content.append(tags);
		    			inline.setLength(0);
					inline.append(subgroup);
				}
				else {
					// from2 > 0 means text may lie between the previous tag and this one.
					if (from2 > 0) {
						String cont = group.substring(to2, from2);
                				cont = XMLHelper.resolveEntitiesXML(cont);
			    			String tags;
			    			// Text right after a comment tag gets a non-translatable placeholder,
			    			// and the flag is reset for the next text.
			    			if (!isTranslatable) {
			    				tags = "<x id=\"" + index + "\" ctype=\"x-break\" translatable=\"no\"/>";
			    				isTranslatable = true;
			    			}
			    			else if (isBreak) {
			    				tags = "<x id=\"" + index + "\" ctype=\"x-break\" equiv-text=\" \"/>";
			    			}
			    			else {
			    				tags = "<x id=\"" + index + "\"/>";
			    			}
			    			// For <data name="a"><value>Hi</value></data>, the data tag gives a
			    			// non-translatable placeholder; at </value> the text Hi gets the next
			    			// id, its skeleton value is <data name="a"><value>, and inline
			    			// restarts with </value>.
			    			if (cont.trim().length() > 0) {
				    			++index;
			    				skeleton.put(tags, inline.toString());
							content.append(tags);
							content.append(cont);
			    				inline.setLength(0);
			    				inline.append(subgroup);
			    			}
			    			else {
			    				inline.append(cont);
			    				inline.append(subgroup);
						}
					}
					else
						inline.append(subgroup);
					if (subgroup.startsWith("<comment"))
						isTranslatable = false;
				}
				to2 = gmatcher.end();
			}
			to = matcher.end();
		}
		
		// Text after the last match, with the pending markup, becomes one closing break
		// placeholder.
		if (to < xhtml.length()) {
			inline.append(xhtml.substring(to));
	    		String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
		    	skeleton.put(tags, inline.toString());
	    		inline.setLength(0);
	    		content.append(tags);
		}
		
		return content.toString();
	}
}
