/*
 * Loads the translatable text of a zipped office XML package into a styled Swing document. It
 * reads only the content.xml and styles.xml entries. getContent splits each entry with a format
 * regex into plain text runs and numbered <x id="..."/> placeholder tags. The markup each tag
 * stands for goes into a per-part skeleton map, and style flags and colors are collected from
 * style declarations. loadFile and openFile build the document from the kept parts, while
 * previewWithNotes renders the translation, turns translator notes into annotations through
 * insertContentWithNotes, and saves a zip copy. tagIndex carries tag numbering across parts and
 * noteIndex carries note numbering across parts, so parts must be handled in the order they were
 * loaded.
 */
package translator.translatables;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.Project;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;
import translator.ui.Colors;
import translator.xliff.XLIFF;

/**
 *
 * StarOffice XML based documents
 */
public class OpenOfficeDocument extends ZipDocument implements Translatable{

   /**
    * Note texts taken from the XLIFF by previewWithNotes and consumed in order through noteIndex;
    * while this is null, both applyNotes methods return their input unchanged.
    */
   private List ctnotes;
   /**
    * Maps a style name to the flag value built by putOOStyle; it is created on the first style
    * declaration, and until then getContent leaves oostyle untouched for styled markup.
    */
   private HashMap styleMap;
   /**
    * Maps a style name to a string such as "fcolor:#000080;hcolor:#ffff00"; only declarations that
    * carry a font or background color get an entry.
    */
   private HashMap colorMap;



	/**
	 * Last placeholder id handed out by getContent, kept between calls so a later part continues
	 * the numbering and its first tag is typed as a page.
	 */
	int tagIndex = 0;
	/**
	 * Set only by loadFile from the case-sensitive extension: .odt gives 0, .ods 1, .odp 2, .odg
	 * 3; insertContentWithNotes adds notes per text run for 0 and per whole part for 1.
	 */
	int officeApplicationType;
	/**
	 * Whole attribute text, e.g. fo:language="de" for a target of "de-AT"; stays null unless the
	 * target-language filter contains a hyphen.
	 */
	private String targetLanguage;
	private String targetCountry;

	public int getOfficeApplicationType() {
		return officeApplicationType;
	}

	/**
	 * Ten extra text styles, T101 to T110 (bold, italic, underline, subscript, superscript, their
	 * combinations and a highlight background), that getContent splices in right after each
	 * automatic-styles opening tag.
	 */
	private String styleDefinition = 
		"<style:style style:name=\"T101\" style:family=\"text\"><style:text-properties fo:font-weight=\"bold\" style:font-weight-asian=\"bold\" style:font-weight-complex=\"bold\"/></style:style>" 
		+ "<style:style style:name=\"T102\" style:family=\"text\"><style:text-properties fo:font-style=\"italic\" style:font-style-asian=\"italic\" style:font-style-complex=\"italic\"/></style:style>" 
		+ "<style:style style:name=\"T103\" style:family=\"text\"><style:text-properties style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"/></style:style>" 
		+ "<style:style style:name=\"T104\" style:family=\"text\"><style:text-properties style:text-position=\"sub 58%\"/></style:style>" 
		+ "<style:style style:name=\"T105\" style:family=\"text\"><style:text-properties style:text-position=\"super 58%\"/></style:style>" 
		+ "<style:style style:name=\"T106\" style:family=\"text\"><style:text-properties fo:font-style=\"italic\" fo:font-weight=\"bold\" style:font-style-asian=\"italic\" style:font-weight-asian=\"bold\" style:font-style-complex=\"italic\" style:font-weight-complex=\"bold\"/></style:style>" 
		+ "<style:style style:name=\"T107\" style:family=\"text\"><style:text-properties fo:font-style=\"italic\" style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\" style:font-style-asian=\"italic\" style:font-style-complex=\"italic\"/></style:style>" 
		+ "<style:style style:name=\"T108\" style:family=\"text\"><style:text-properties style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\" fo:font-weight=\"bold\" style:font-weight-asian=\"bold\" style:font-weight-complex=\"bold\"/></style:style>" 
		+ "<style:style style:name=\"T109\" style:family=\"text\"><style:text-properties fo:font-style=\"italic\" style:text-underline-style=\"solid\" style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\" fo:font-weight=\"bold\" style:font-style-asian=\"italic\" style:font-weight-asian=\"bold\" style:font-style-complex=\"italic\" style:font-weight-complex=\"bold\"/></style:style>" 
		+ "<style:style style:name=\"T110\" style:family=\"text\"><style:text-properties fo:background-color=\""+Colors.highlightColorHTML+"\" loext:char-shading-value=\"0\"/></style:style>";


	/**
	 * Builds the preview text from either the project's unclean preview or the XLIFF with notes,
	 * then saves a zip copy of the source. The copy goes to the PREVIEW name in the source folder,
	 * or to spath when one is given; nothing is written when the source has no path or the result
	 * is null.
	 */
	public void previewWithNotes(Project pr, String spath) {

		
		Document sdoc = getDocument();

		String path = (String) sdoc.getProperty("path");

		String prev;
		if (isUncleaned) {
			prev = pr.previewUnclean(sdoc);
		} else {
			XLIFF xliff = pr.getXLIFF();
			prev = xliff.previewWithNotes(sdoc);
         // The notes must be stored here before saving, because applyNotesinWriter and
         // applyNotesinCalc read them while insertContentWithNotes runs; the unclean branch keeps
         // whatever list was set before.
         ctnotes = xliff.getCTNotes();
		}

		if (prev != null) {

			if (path != null) {

				PlainDocument tdoc = new PlainDocument();
				try {
					// The rendered string goes into a plain document so insertContentWithNotes can
					// read it back with getText, and the skeleton and zname properties travel with
					// it.
					tdoc.insertString(0, prev, null);

					if (sdoc.getProperty("skeleton") != null) {

						LinkedHashMap skeleton = (LinkedHashMap) sdoc.getProperty("skeleton");
						tdoc.putProperty("skeleton", skeleton);

					}
					if (sdoc.getProperty("zname") != null) {
						String name = (String) sdoc.getProperty("zname");
						tdoc.putProperty("zname", name);
					}

				} catch (BadLocationException ex) {
					Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
				}

				File file = new File(path);
				String extention;
				String name = file.getName();
				int i;
				// The extension keeps its dot and is lower-cased, so "Report.ODT" gives ".odt"; a
				// name without a dot gives an empty extension.
				if ((i = name.lastIndexOf(".")) != -1) {
					extention = name.substring(i, name.length()).toLowerCase();
				} else {
					extention = "";
				}
				String prevFilePath;
				String parent = file.getParent();
				if (spath == null) {
					// Default target is <source folder>/<localized PREVIEW text><extension>.
					prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
				} else {

					// The extension is appended only when it is missing, so "out" becomes
					// "out.odt" while "out.ODT" is kept as typed.
					if (spath.toLowerCase().endsWith(extention)) {
						prevFilePath = spath;
					} else {
						prevFilePath = spath + extention;
					}
					// Writing over the source file is refused silently; the paths are compared
					// ignoring case.
					if (prevFilePath.equalsIgnoreCase(path)) {
						return;
					}
				}

				File previewFile = new File(prevFilePath);
				boolean save = saveZipXMLFileWithNotes(previewFile, file, tdoc);
				// Only the default preview is opened in the resource view; an explicit spath is
				// just written.
				if (save && spath == null) {
					topui.getResourceView().viewFile(previewFile);
				}

			}
		} 

	}

	/**
	 * Reads the entries of oldFile, or of newFile when oldFile is null. It rebuilds the changed
	 * parts, writes them into a temporary zip in the target folder and renames that over newFile.
	 * It returns false when the temporary file is missing or after showing an I/O or text error.
	 */
	private boolean saveZipXMLFileWithNotes(File newFile, File oldFile, Document doc) {

		try {
			ZipFile zipFile;
			if (oldFile == null) {
				zipFile = new ZipFile(newFile);
			} else {
				zipFile = new ZipFile(oldFile);
			}
			// One string per skeleton, in the order the parts were loaded, which is also the order
			// of zipNames.
			String[] texts = insertContentWithNotes(doc);


			// The temporary file is created beside the target so that the later renameTo stays
			// within one directory.
			File tempFile = File.createTempFile("Exp", newFile.getName(), newFile.getParentFile());


			String[] names = new String[zipNames.size()];
			int index = 0;
			Iterator it = zipNames.iterator();
			while (it.hasNext()) {
				String zname = (String) it.next();
				names[index] = zname;
				index++;
			}
			storeZipFile(tempFile, zipFile, names, texts);
			if (!tempFile.exists()) {
				return false;
			}

			// The existing target is deleted first because File.renameTo may fail when the
			// destination exists.
			if (newFile.exists()) {
				newFile.delete();
			}

			//rename i.e. move temporary file to the original file
			if (tempFile.renameTo(newFile)) {
					Boolean state = false;
					doc.putProperty("state", state);
					return true;

			} else {
				JOptionPane.showMessageDialog(topui, "CafeTran cannot rename the file to " + newFile.getName());		
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(topui, e.getMessage());
		} catch (BadLocationException e) {
			e.printStackTrace();
			// BadLocationException comes from reading the document text in insertContentWithNotes.
			JOptionPane.showMessageDialog(topui, "Source segments replacement error. The original source language document might have been changed.");

		}

		return false;

	}
	/**
	 * Loads the package into a new document without opening an editor tab, and sets
	 * officeApplicationType from the extension. A target-language value such as "de-AT" is split
	 * at its first hyphen into the language and country attributes; a value without a hyphen
	 * leaves them as they were.
	 */
	public void loadFile (File file, String format, String encoding, String zName, Map filters) {

		setCustomFormatMap(format);
		// When the format has no regex, no part is kept and the document ends up empty.
		String regExp = FormatChooser.getFormatRegEx(format);

		if (filters != null){
			Object oi = filters.get("target-language");
			if (oi != null){
				String s = oi.toString();
				int ind = s.indexOf('-');
				if (ind != -1){
					String lan = s.substring(0, ind);
					String country = s.substring(ind+1);
					targetLanguage = "fo:language=\"" + lan + "\""; 
					targetCountry = "fo:country=\"" + country + "\""; 
				}
			}
		}

		ZipFile zipFile;
		try {
			zipFile = new ZipFile(file);
		} catch (ZipException ex) {
			Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
			statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
			return;
		} catch (IOException ex) {
			Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
			statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
			return;
		}

		// Entries are visited in zip order, which fixes tag numbering and where page tags split
		// the parts on save.
		Enumeration entries = zipFile.entries();

		List stories = new ArrayList();
		int len = 0;
		int i = 0;

		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String s = entry.getName();
			if (s.equals("content.xml") || s.equals("styles.xml")) {

				String zipname = s;


				String outString = loadZipFile(zipFile, zipname, encoding);

				LinkedHashMap skeleton = null;
				if (regExp.length() > 0){
					skeleton = new LinkedHashMap();
					outString = getContent(outString, skeleton, regExp);
					// Parts whose text is only whitespace are dropped, so skeletons, stories and
					// zipNames grow together and stay index-aligned.
					if (outString.trim().length() > 0){
						len += outString.length();
						skeletons.add(skeleton);
						stories.add(outString);
						zipNames.add(zipname);
					}
				}
			}
			i++;
		}
        try {
            zipFile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }


		// The gap buffer is presized to the total text length of the kept stories.
		GapContent gap = new GapContent(len);
		doc = new ParagraphStyledDocument(gap, new StyleContext());

		String path = file.getPath();
		String name = file.getName();

		if (name.endsWith(".odt")) {
			officeApplicationType = 0;
		} else if (name.endsWith(".ods")) {
			officeApplicationType = 1;
		} else if (name.endsWith(".odp")) {
			officeApplicationType = 2;
		} else if (name.endsWith(".odg")) {
			officeApplicationType = 3;
		}

		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);

		//insert into document
		Iterator it = stories.iterator();
		while (it.hasNext()) {
			String story = (String) it.next();
			// Stories are inserted in load order; setContents and setDocumentProperties run only
			// after all of them are in.
			insertStringTags(doc, story);
		}
		doc.setContents();
		setDocumentProperties(doc);


	}

	/**
	 * Does the same as loadFile, but also records the path in the loader list, opens an editor tab
	 * before the text is inserted and puts the caret at the start. officeApplicationType is not
	 * set here.
	 */
	public void openFile (File file, String format, String encoding, String zName, Map filters) {

		setCustomFormatMap(format);
		String regExp = FormatChooser.getFormatRegEx(format);

		if (filters != null){
			Object oi = filters.get("target-language");
			if (oi != null){
				String s = oi.toString();
				int ind = s.indexOf('-');
				if (ind != -1){
					String lan = s.substring(0, ind);
					String country = s.substring(ind+1);
					targetLanguage = "fo:language=\"" + lan + "\""; 
					targetCountry = "fo:country=\"" + country + "\""; 
				}
			}
		}

		ZipFile zipFile;
		try {
			zipFile = new ZipFile(file);
		} catch (ZipException ex) {
			Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
			statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
			return;
		} catch (IOException ex) {
			Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
			statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
			return;
		}

		Enumeration entries = zipFile.entries();

		List stories = new ArrayList();
		int len = 0;
		int i = 0;

		while (entries.hasMoreElements()) {
			ZipEntry entry = (ZipEntry) entries.nextElement();
			String s = entry.getName();
			if (s.equals("content.xml") || s.equals("styles.xml")) {

				String zipname = s;


				String outString = loadZipFile(zipFile, zipname, encoding);

				LinkedHashMap skeleton = null;
				if (regExp.length() > 0){
					skeleton = new LinkedHashMap();
					outString = getContent(outString, skeleton, regExp);
					if (outString.trim().length() > 0){
						len += outString.length();
						skeletons.add(skeleton);
						stories.add(outString);
						zipNames.add(zipname);
					}
				}
			}
			i++;
		}
        try {
            zipFile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }


		GapContent gap = new GapContent(len);
		doc = new ParagraphStyledDocument(gap, new StyleContext());

		String path = file.getPath();
		String name = file.getName();

		doc.putProperty("file", file);
		doc.putProperty("path", path);
		doc.putProperty("name", name);

		String loadedPath = path;
		List docs = topui.getResourceLoader().getDocumentLoaderList();
		// The path is added only once, however often the file is opened.
		if (!docs.contains(loadedPath)) {
			docs.add(loadedPath);
		}

		openEditorTab(doc);

		//insert into document
		Iterator it = stories.iterator();
		while (it.hasNext()) {
			String story = (String) it.next();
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
	 * Walks the document text and swaps each placeholder tag for its skeleton markup. Text before
	 * a tag is resolved, custom-formatted and, for type 0, given notes before it is appended. For
	 * example, <x id="1"/>Hi<x id="2" ctype="x-break"/> yields markup(1) + "Hi" + markup(2).
	 */
	String[] insertContentWithNotes(Document doc) throws BadLocationException {
		// Reset so the first ctnote marker of every save pairs with the first note.
		noteIndex = 0;
		int skelindex = 0;

		String[] contents = new String[skeletons.size()];
		LinkedHashMap skeleton = (LinkedHashMap) skeletons.get(skelindex);

		StringBuilder all = new StringBuilder();
		String content = doc.getText(0, doc.getLength());
		// Matches each placeholder tag up to its first '>'.
		String tsegFormat = "(<x id=[^>]*>+?)";

		Pattern ttags = Pattern.compile(tsegFormat);
		Matcher ma = ttags.matcher(content);
		int st = 0, b, e;
		String cont,
		inline = null,
		group;      

		while (ma.find()) {


			b = ma.start();
			e = ma.end();
			group = ma.group();
			cont = content.substring(st, b);

			//a page tag starts the next document part
			if (group.indexOf("x-page")!= -1 && all.length() > 0){

				cont = "";

				contents[skelindex] = all.toString();
				all.setLength(0);
				skelindex++;
				if (skelindex < skeletons.size())
					skeleton = (LinkedHashMap) skeletons.get(skelindex);
			}
			if (cont.length() > 0) {
				if (isXML) {
					cont = XMLHelper.resolveXMLEntities(cont);
				}
				if (customFormatMap != null) {
					// The markup of the preceding tag is passed along, so custom formatting can
					// depend on the tag just before this text.
					cont = applyCustomFormat(cont, inline);
				}
				if (officeApplicationType == 0) {
					cont = applyNotesinWriter(cont);
				}
			}
			// A tag missing from the current skeleton adds neither its markup nor the text in
			// front of it.
			inline = (String) skeleton.get(group);
			if (inline != null) {
				
				all.append(cont);
				
				all.append(inline);
			}

			st = e;

		}

		// Calc notes run on the joined part because notesPatternCalc needs the <text:p> opening,
		// which lives in the skeleton markup rather than in the text runs.
		if (all.length() > 0) {
			String s = all.toString();
   		   if (officeApplicationType == 1) //Calc
   			s = applyNotesinCalc(s);

			contents[skelindex] = s;

			all.setLength(0);
			skelindex++;
			if (skelindex < skeletons.size())
				skeleton = (LinkedHashMap) skeletons.get(skelindex);
		}

		// Text after the last tag gets the same processing and fills the next part's slot.
		int le = content.length();
		if (st < le) {
			cont = content.substring(st, le);
			if (isXML) {
				cont = XMLHelper.resolveXMLEntities(cont);
			}
			if (customFormatMap != null) {
				cont = applyCustomFormat(cont, inline);
			}

			if (officeApplicationType == 0) //Writer
				cont = applyNotesinWriter(cont);

			all.append(cont);

			String s = all.toString();
            if (officeApplicationType == 1) //Calc
               s = applyNotesinCalc(s);

			contents[skelindex] = s;
			all.setLength(0);

		}
		return contents;

	}
	/**
	 * Matches the escaped &lt;ctnote&gt; and &lt;/ctnote&gt; markers. The lazy slash makes the
	 * slash optional.
	 */
	private Pattern notesPattern = Pattern.compile("(&lt;/*?(ctnote)&gt;)+");
	/**
	 * Either matches from a <text:p> opening to the first escaped start marker with no other
	 * paragraph opening between, or matches a lone escaped end marker; without DOTALL, '.' stops
	 * at line breaks.
	 */
	private Pattern notesPatternCalc = Pattern.compile("<text:p>(?:(?!<text:p>).)*?&lt;(ctnote)&gt;|&lt;/(ctnote)&gt;");
	private String wBreak = "<text:line-break/>";
	/**
	 * '#' is replaced by the author and '$' by the current time.
	 */
	private String wNoteStart = "<office:annotation><dc:creator>#</dc:creator><dc:date>$</dc:date><text:p text:style-name=\"P1\"><text:span text:style-name=\"T1\">";
	private String wNoteEnd = "</text:span></text:p></office:annotation>";
	/**
	 * Replaces "-seg-" in a note when source inclusion is on: it closes the current note
	 * paragraph, adds a "---source---" line and opens another.
	 */
	private String wSegmentStart = "</text:span></text:p><text:p text:style-name=\"P1\"><text:span text:style-name=\"T1\">---source---</text:span></text:p><text:p text:style-name=\"P1\"><text:span text:style-name=\"T1\">";
	/**
	 * Shared by both applyNotes methods, so markers and notes pair up in document order across all
	 * parts of one save.
	 */
	int noteIndex = 0;
	/**
	 * Each escaped start marker becomes one annotation holding the next note, and escaped end
	 * markers are removed. Once the notes run out, further start markers are left in the text as
	 * they are.
	 */
	private String applyNotesinWriter(String s) {
		if (ctnotes != null) {

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
			String date = sdf.format(cal.getTime()).toString();
			//dc:creator
			String g;

			String author;
			// An empty user id falls back to a fixed author name.
			if (AppPreferences.userid.length() > 0)
				author = AppPreferences.userid;
			else
				author = "CafeTran";
			Matcher m = notesPattern.matcher(s);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				g = m.group();

				//escaped note markers are replaced by annotations or removed
				if (g.equals("&lt;ctnote&gt;")) {
					if (noteIndex < ctnotes.size()) {
						String wwNoteStart = wNoteStart.replace("#", author);
						wwNoteStart = wwNoteStart.replace("$", date);


						String note = (String) ctnotes.get(noteIndex);
						if (AppPreferences.includeSourceinNotes){
							note = note.replace("-seg-", wSegmentStart);
						}

						// Newlines inside a note become line-break elements; the Calc variant
						// keeps them as they are.
						note = note.replace("\n", wBreak);
						wwNoteStart += note;
						wwNoteStart += wNoteEnd;

						// quoteReplacement keeps '$' and '\' in the note or author from being read
						// as group references.
						m.appendReplacement(sb, Matcher.quoteReplacement(wwNoteStart));
						noteIndex++;
					}
				} else if (g.equals("&lt;/ctnote&gt;")) {
					m.appendReplacement(sb, "");
				}

			}
			m.appendTail(sb);
			return sb.toString();
		} else {
			return s;
		}
	}
	/**
	 * Works like applyNotesinWriter, but each annotation goes in front of the paragraph that holds
	 * the marker. For example, "<text:p>Total&lt;ctnote&gt;" becomes annotation + "<text:p>Total".
	 */
	private String applyNotesinCalc(String s) {           
		if (ctnotes != null) {

			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS");
			String date = sdf.format(cal.getTime()).toString();
			//dc:creator

			String author;
			if (AppPreferences.userid.length() > 0)
				author = AppPreferences.userid;
			else
				author = "CafeTran";
			Matcher m = notesPatternCalc.matcher(s);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String g = m.group();
				int ei;
				if ((ei = g.indexOf("&lt;ctnote&gt;")) != -1) {
					if (noteIndex < ctnotes.size()) {
						//the annotation is placed before the paragraph text that preceded the marker
						String gr = g.substring(0, ei);
						String wwNoteStart = wNoteStart.replace("#", author);
						wwNoteStart = wwNoteStart.replace("$", date);

						String note = (String) ctnotes.get(noteIndex);
						if (AppPreferences.includeSourceinNotes){
							note = note.replace("-seg-", wSegmentStart);
						}

						wwNoteStart += note;
						wwNoteStart += wNoteEnd + gr;

						m.appendReplacement(sb, Matcher.quoteReplacement(wwNoteStart));
						noteIndex++;
					}
				} else if (g.equals("&lt;/ctnote&gt;")) {
					m.appendReplacement(sb, "");
				}

			}
			m.appendTail(sb);
			return sb.toString();
		} else {
			return s;
		}
	}

	/**
	 * Each regex match is markup and each gap between matches is text. Markup builds up in inline
	 * until text appears; then it becomes the skeleton value of a new tag written before that
	 * text. A leading '#' in the format switches to uncleaned mode. The result is empty when the
	 * part has no text.
	 */
	@Override
	String getContent(String xhtml, LinkedHashMap skeleton, String aformat) {

		isXML = true;
		Pattern languagePattern = Pattern.compile("fo:language=\".+?\"");
		Pattern countryPattern =  Pattern.compile("fo:country=\".+?\"");

		if (aformat.startsWith("#")) {
			aformat = aformat.substring(1);
			isUncleaned = true;
		} else {
			isUncleaned = false;
		}

		Pattern p = Pattern.compile(aformat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		Matcher matcher = p.matcher(xhtml);
		StringBuffer content = new StringBuffer();
		String group = "", match;
		int from = 0, to = 0;


		// Ids continue from the previous part, and a nonzero start marks the first tag of this
		// part as a page.
		int index = tagIndex;
		StringBuffer inline = new StringBuffer(), fgr = new StringBuffer();

		// ostyle and oColors describe the run being emitted; oostyle and ooColors hold the latest
		// values seen in markup and are promoted when text follows.
		int ostyle = -1, oostyle = -1; 
		String ooColors = null, oColors = null;
		boolean isPage = false;
		boolean hasContent = false;
		if (index > 0) {
			//a following document part starts with a page tag
			isPage = true;
		}

		index++;

		while (matcher.find()) {
			from = matcher.start();

			group = matcher.group();
			
			// Only the first language and country attribute in each text-properties tag is
			// rewritten.
			if (group.startsWith("<style:text-properties ") && targetLanguage != null && targetCountry != null){
				group = languagePattern.matcher(group).replaceFirst(targetLanguage);
				group = countryPattern.matcher(group).replaceFirst(targetCountry);
			}
			// The extra style block is injected here, and the self-closing form is expanded so it
			// can hold the block; continue skips the gap handling and style reset below.
			if (group.startsWith("<office:automatic-styles")) {
				if (group.equals("<office:automatic-styles>")) {
					inline.append(group).append(styleDefinition);
					fgr.append(group).append(styleDefinition);


				} else if (group.equals("<office:automatic-styles/>")) {
					inline.append("<office:automatic-styles>").append(styleDefinition).append("</office:automatic-styles>");
					fgr.append("<office:automatic-styles>").append(styleDefinition).append("</office:automatic-styles>");
				} else {
					inline.append(group);
					fgr.append(group);
				}

				to = matcher.end();
				continue;//do not add group to cleaned content!
			} 
			else if (group.equals("</style:style>")) {  
				// fgr holds only matched markup since the last tag, so the last <style:style
				// opening in it is the declaration now closing.
				int sInd = fgr.lastIndexOf("<style:style ");
				if (sInd != -1){
					String styleDecl = fgr.substring(sInd);
					putOOStyle(styleDecl);
				}
			}
			else if (group.indexOf(" text:style-name=") != -1){
				// Takes the quoted name after text:style-name=, e.g. "T3" gives T3; a name unknown
				// to styleMap resets oostyle to 0.
				int i = group.indexOf(" text:style-name=");
				int sname = group.indexOf("\"", i);
				int ename = group.indexOf("\"", sname+1);
				if (sname != -1 && ename != -1){
					String name = group.substring(sname+1, ename);//style name
					if (styleMap != null){
						Object o= styleMap.get(name);
						if (o != null){
							oostyle = (Integer)o;
						}
						else oostyle = 0;
					}
					if (colorMap != null){
						Object o= colorMap.get(name);
						if (o != null){
							ooColors = (String)o;
						}
						else ooColors = null;
					}
				}

			}
			else if (group.indexOf(" xlink:href=") != -1){
				// Link markup sets style flag 8.
				oostyle = 8;
			}

			// No text between this match and the previous one, so the markup just joins the
			// pending inline block.
			if (to == from) {
				if (oostyle != -1)
					ostyle = oostyle;
				if (ooColors != null)
					oColors = ooColors;

				inline.append(group);
				fgr.append(group);
				to = matcher.end();
			} else {
				match = xhtml.substring(to, from);
				if (match.length() > 0) {
					if (!hasContent) {
						hasContent = true;
					}
					// Entity handling applies to the text run before it is written into the
					// content.
					match = XMLHelper.resolveEntitiesXML(match);
					StringBuilder typebuilder = new StringBuilder(), tagbuilder;
					String s,tags,equivtext = null;
					if (isPage) {
						typebuilder.append("page");
						isPage = false;
					} else {
						// A break type comes from the segmentTags preference or from isBreak on
						// the markup that precedes the text.
						if (AppPreferences.segmentTags || isBreak(inline)) {
							typebuilder.append("break");
							equivtext = " ";
						}
					}

					// Only positive style flags produce a style attribute.
					if (ostyle > 0){
						s = createStyleAttribute(ostyle);
						if (s != null){
							if (typebuilder.length()>0)
								typebuilder.append(';');
							typebuilder.append(s);
						}
					}
					if (oColors != null){
						if (typebuilder.length()>0)
							typebuilder.append(';');
						typebuilder.append(oColors);
					}
					
					// Example tag: <x id="5" ctype="x-break;fcolor:#ff0000" equiv-text=" "/>.
					tagbuilder = new StringBuilder("<x id=\"");
					tagbuilder.append(index);
					tagbuilder.append("\"");
					if (typebuilder.length() > 0) {
						tagbuilder.append(" ctype=\"x-");
						tagbuilder.append(typebuilder);
						tagbuilder.append("\"");
					} 
					if (equivtext != null) {
						tagbuilder.append(" equiv-text=\"");
						tagbuilder.append(equivtext);
						tagbuilder.append("\"");
					} 
					tagbuilder.append("/>");

					tags = tagbuilder.toString();
					index++;

					// The markup before this text is stored under the tag, and the style flag goes
					// into the styles map under the same key.
					skeleton.put(tags, inline.toString());
					if (ostyle != -1)
						styles.put(tags, ostyle);
					inline.setLength(0);
					fgr.setLength(0);

					//tag + match
					content.append(tags);
					content.append(match);

					inline.append(group);
					fgr.append(group);

					if (oostyle != -1)
						ostyle = oostyle;
					if (ooColors != null)
						oColors = ooColors;

				} else {
					if (match.length()>0 && content.length() > 0)
						inline.append(match);
					inline.append(group);
					fgr.append(group);
				}
				to = matcher.end();
			}

			// A closing span or paragraph ends the current style and colors.
			if (group.equals("</text:span>") || group.equals("</text:p>")) {
            //styles and colors end with the span or paragraph
            ostyle = -1;
            oostyle = -1;
            oColors = null;
            ooColors = null;
			}

		}

		// Without any text the part is dropped by the loaders, and tagIndex is not advanced.
		if (!hasContent) {
			return "";
		}
		//end tag
		if (inline.length() > 0) {
			String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
			skeleton.put(tags, inline.toString());
			if (ostyle != -1)
				styles.put(tags, ostyle);
			content.append(tags);
		}

		tagIndex = index;

		return content.toString();
	}
    /**
     * Records the style flags and colors of a style declaration under its name
     * @param styleXML 
     */
	private void putOOStyle(String styleXML){
		// Flags add up from the declaration: bold sets 2, italic adds 4 and underline adds 8, so
		// bold + underline gives 10. Subscript overrides everything with 16, and superscript
		// overrides with 18 when there is no subscript.
		int nameInd = styleXML.indexOf(" style:name=");
		if (nameInd != -1){
			int sname = styleXML.indexOf("\"", nameInd);
			int ename = styleXML.indexOf("\"", sname+1);
			if (sname != -1 && ename != -1){
				String name = styleXML.substring(sname+1, ename);//style name
				int style = 0;
				int bold = styleXML.indexOf("fo:font-weight=\"bold\"", ename);
				int abold = styleXML.indexOf("style:font-weight-asian=\"bold\"", ename);
				int italic = styleXML.indexOf("fo:font-style=\"italic\"");
				int aitalic = styleXML.indexOf("style:font-style-asian=\"italic\"", ename);
				int underline = styleXML.indexOf("style:text-underline-style=\"solid\"",ename);
				int sup = styleXML.indexOf("style:text-properties style:text-position=\"super ",ename);
				int sub = styleXML.indexOf("style:text-properties style:text-position=\"sub ",ename);

				int fcolor = styleXML.indexOf("fo:color=",ename);
				int hcolor = styleXML.indexOf("fo:background-color=",ename);
				if (bold != -1 || abold != -1) style = 2;
				if (italic != -1 || aitalic != -1) style +=4;
				if (underline != -1) style +=8;
				if (sub != -1) style = 16;
				else if (sup != -1) style = 18;
				if (styleMap == null){
					styleMap = new HashMap();
				}
				styleMap.put(name, style);

				StringBuilder colors = new StringBuilder();
				int i;
				String c;
				if (fcolor != -1) {
					// The offset of 10 skips the attribute text fo:color=" and the offset of 21
					// below skips fo:background-color=", so fo:color="#000080" gives
					// "fcolor:#000080".
					i = styleXML.indexOf('"',fcolor+10);
					c = styleXML.substring(fcolor+10, i);
					colors.append("fcolor:").append(c);
				}
				if (hcolor != -1) {
					i = styleXML.indexOf('"',hcolor+21);
					c = styleXML.substring(hcolor+21, i);
					if (colors.length()>0)//fcolor
						colors.append(';');
					colors.append("hcolor:").append(c);
				}
				if (colors.length() > 0){
					if (colorMap == null){
						colorMap = new HashMap();
					}
					colorMap.put(name, colors.toString());
				}
			}
		}
	}

	/**
	 * Returns true when the markup ends a paragraph or heading, holds a note citation, tab or line
	 * break, and contains no annotation opening.
	 */
	boolean isBreak(StringBuffer group){
		boolean br = false;
		if (group.indexOf("<office:annotation ") != -1)
			br = false;
		else if (group.indexOf("</text:p>") != -1 || group.indexOf("text:note-citation>") != -1 || group.indexOf("<text:tab/>") != -1 || group.indexOf("<text:line-break/>") != -1 || group.indexOf("</text:h>") != -1)
			br = true;
		return br;
	}
}
