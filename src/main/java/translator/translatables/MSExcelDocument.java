/*
 * Reads a zipped spreadsheet package into a document of text and placeholders, and writes
 * translated text back into a copy of that package. Loading sorts the zip entries in natural order
 * and parses several parts: the shared-string table, each worksheet (through a SAX handler that
 * fills the sheets list), the workbook's sheet list for hidden flags, and any drawing parts. Each
 * visible sheet and each drawing then becomes a story: its text is interleaved with `<x id=.../>`
 * placeholders, and the markup each placeholder replaces is stored in a per-story skeleton map. In
 * bilingual mode the sheets yield paired source and target content instead of a tagged document.
 * Saving rebuilds the sheet, drawing and shared-string XML, writes it with the untouched entries
 * into a temporary zip, and renames that file over the destination. The tagIndex counter and the
 * sheets, zipNames and skeletons lists are shared by these steps, so they must stay in the same
 * order.
 */
package translator.translatables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.GlossaryResource;
import translator.NaturalOrderComparator;
import translator.Project;
import translator.Translatable;
import translator.XMLElement;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;
import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.tmx.TMXReadOnlyUnit;
import translator.tmx.TMXReadOnlyUnitMap;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Keeps the state of one opened workbook between loading and saving. That state is the parsed
 * Sheet objects, the shared-string items and the XML around them, the bilingual flags, and
 * comments keyed by placeholder. The inherited lists skeletons and zipNames must grow and shrink
 * in step with the stories built here.
 */
public class MSExcelDocument extends ZipDocument implements Translatable {
    /**
     * Next placeholder id, carried from one story to the next so that ids stay unique across all
     * sheets and drawings. getContent and getPPContent read it on entry and store their final
     * index back. A value above zero means a story with content has already been built, which
     * gives the next story's first placeholder the page type.
     */
    int tagIndex = 0;
    /**
     * One entry per <si> item of the shared-string part, each holding the raw XML of that item in
     * document order. parseSharedStrings fills it and parseShareStringsOut writes it back. It is
     * null until the first load.
     */
    private List sharedStrings;
    /**
     * Sheet objects appended by the SAX input handler in zip-entry order. A sheet that yields no
     * visible text is removed, so the list's positions match the stories and, on save, the
     * "<sheet>" outputs that parseSheetsOutput hands out by position.
     */
    private List sheets;
    /**
     * The text before the first <si> item and the text after the last one are kept so the part can
     * be rebuilt as start + items + end. The start stays null when no item is found. Both stay
     * null when the workbook has no shared-string part.
     */
    private String sharedStringXMLStart;
    private String sharedStringXMLEnd;
    /**
     * Set when the filters name an import target column. Loading then builds bilingualContent
     * instead of a tagged document, and preview writes the targets straight into the sheet rows.
     */
    private boolean isBilingual;
    /**
     * All bilingual stories wrapped in a single <body> element, built at the end of loadFile. It
     * stays empty in monolingual mode.
     */
    private String bilingualContent = "";
    /**
     * When set, loadFile stops as soon as the sheets and their hidden flags are parsed, without
     * building stories, skeletons or a document.
     */
    public boolean conversion;
    /**
     * Maps a placeholder tag string to the comment text of the row in which that placeholder
     * starts. getContent fills it and getCommentsMap exposes it.
     */
    private HashMap comments;
    /**
     * The most recently built placeholder tag in getContent. The trailing break tag there uses a
     * local variable of the same name instead of this field.
     */
    private String tags;
    
    /**
     * Creates an Excel document.
     */
    public MSExcelDocument() {
        // isExcel is an inherited flag. Only sheets and comments are created here; sharedStrings
        // is created by each load.
        this.isExcel = true;
        this.sheets = new ArrayList();
        comments = new HashMap();
    }
    
    /**
     * Must be called before loadFile to have any effect, because loadFile reads the flag only
     * after parsing the package.
     */
    public void setConversion() {
        this.conversion = true;
    }
    
    public List getSharedStrings() {
        // Returns the live list, not a copy. It is null before the first load.
        return sharedStrings;
    }
    
    /**
     * Loads an Excel file and converts the text into readable text.
     * @param file A File object.
     * @param format A format name.
     */
    public void loadFile(File file, String format, String encoding, String zName, Map filters) {

            
        // Loads the package without opening an editor tab. The chosen format supplies both the
        // custom format map and the tag expression that getContent splits stories with. An empty
        // expression means drawing parts are not extracted at all.
        setCustomFormatMap(format);
        String regExp = FormatChooser.getFormatRegEx(format);
        
        ZipFile zipFile;
        try {
            // A file that cannot be opened as a zip ends loading here with a localized status
            // message. No sheets, stories or document are built in that case.
            zipFile = new ZipFile(file);
        } catch (ZipException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        } catch (IOException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        }
        
        Enumeration entries = zipFile.entries();
        List list = Collections.list(entries);
        
        if (list.size() > 1) {
            // Natural order puts sheet2.xml before sheet10.xml. Sheets are therefore parsed, and
            // appended to the sheets list, in numeric order. The hidden-flag loop below pairs that
            // list with the workbook's <sheet> elements by position.
            Collections.sort(list, new NaturalOrderComparator() {
               public int compare(Object o1, Object o2) {
                    ZipEntry entry1 = (ZipEntry) o1;
                    ZipEntry entry2 = (ZipEntry) o2;
                    String s1 = entry1.getName();
                    String s2 = entry2.getName();
                    return super.compare(s1, s2);
               }
            });

        }
        
        // These are rebuilt for each load. stories and len collect the text of drawings and
        // sheets, and len sizes the document content.
        sharedStrings = new ArrayList();
        List sheetProperties = new ArrayList();
        List stories = new ArrayList();
        int len = 0;
        
        for (Object element : list) {
            ZipEntry entry = (ZipEntry) element;
            String s = entry.getName();
            // Entries are chosen by name: the exact shared-string part, worksheets, the workbook,
            // styles and drawings. Every other entry is only copied unchanged by storeZipFile when
            // saving.
            if (s.equals("xl/sharedStrings.xml")) {
                String zipname = s;
                String outString = loadZipFile(zipFile, zipname, encoding);
                parseSharedStrings(outString, sharedStrings);
                continue;
            }
            if (s.startsWith("xl/worksheets/sheet")) {
                String zipname = s;
                String outString = loadZipFile(zipFile, zipname, encoding);
                // The SAX handler receives this document, the shared sheets list and the entry
                // name, and appends a Sheet per parsed worksheet.
                parseSheetsInput(outString, zipname);
                continue;
            }
            if (s.startsWith("xl/workbook.xml")) {
                String zipname = s;
                String outString = loadZipFile(zipFile, zipname, encoding);
                if (outString != null)
                    parseSheetProperties(outString, sheetProperties);
                continue;
            }
            if (s.startsWith("xl/styles.xml")) {
                String zipname = s;
                String outString = loadZipFile(zipFile, zipname, encoding);
                if (outString != null)
                    parseHiddenCells(outString);
                continue;
            }
            
            if (s.startsWith("xl/drawings/drawing")) {
                String zipname = s;
                String outString = loadZipFile(zipFile, zipname, encoding);
                LinkedHashMap skeleton = null;
                if (regExp.length() > 0) {
                    skeleton = new LinkedHashMap();
                    // Drawings use their own expression. Each <xdr:from> and <xdr:to> block
                    // matches as one unit, keeping the anchor coordinates in the skeleton, and
                    // every other tag matches on its own.
                    String regExp2 = "<xdr:from>.*?</xdr:from>|<xdr:to>.*?</xdr:to>|<[^>]*>";
                    outString = getPPContent(outString, skeleton, regExp2);
                    if(outString.trim().length() > 0) {
                        len += outString.length();
                        // A drawing with text adds one skeleton, one story and its entry name
                        // together. These lists must grow in step, because the stories are
                        // inserted in this order and saving pairs outputs with zipNames by
                        // position.
                        this.skeletons.add(skeleton);
                        stories.add(outString);
                        zipNames.add(zipname);
                    }
                }
                
            }
        }
        
        try {
            // After this point all parts needed later exist only as in-memory strings and Sheet
            // objects. Saving reopens the package to copy the untouched entries.
            zipFile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Column filters default to empty strings and are passed to the Sheet methods as they are.
        // The source and target language codes are read only when a target column is given.
        String importSourceColumn = "";
        String importTargetColumn = "";
        String importNotesColumn = "";
        String exportColumn = "";
        String slang = null;
        String tlang = null;
        
        if (filters != null) {
            Object oi = filters.get("filter:ImportSourceColumn");
            Object oe = filters.get("filter:ExportColumn");
            Object oit = filters.get("filter:ImportTargetColumn");
            Object oin = filters.get("filter:ImportNotesColumn");
            
            if(oi != null)
               importSourceColumn = oi.toString();
            
            if(oe != null)
               exportColumn = oe.toString();

            // Naming an import target column is what switches this load to bilingual mode.
            if (oit != null) {
                importTargetColumn = oit.toString();
                isBilingual = true;
                slang = (String) filters.get("source-language");
                tlang = (String) filters.get("target-language");
            }
            
            if(oin != null)
                importNotesColumn = oin.toString();
        }
        
       // The n-th <sheet> element marks the n-th parsed sheet hidden when its text contains
       // hidden. For example, with the entries A, B state="hidden" and C, sheets.get(1) is hidden.
       // The count guard skips workbook entries beyond the number of parsed sheets.
       Iterator it0 = sheetProperties.iterator();
        
        int count = 0;
        while (it0.hasNext()) {
            String s = (String) it0.next();
            if (count < sheets.size() && (s.indexOf("hidden") != -1)) {
                Sheet sheet = (Sheet) sheets.get(count);
                sheet.setHidden();
            }
            count++;
        }
        
        // A conversion load ends here with sheets and hidden flags ready. No skeletons, stories or
        // document are built.
        if (conversion)
            return;
        
        count = 0;
        // Removing through the iterator keeps the sheets list aligned with the stories. A blank or
        // hidden sheet is dropped from sheets and its name from zipNames, and it adds no skeleton.
        for (Iterator it = sheets.iterator(); it.hasNext();) {
            Sheet sheet = (Sheet) it.next();
            String zipName = sheet.getName();
            
           
            if (!isBilingual) {
                LinkedHashMap skeleton = new LinkedHashMap();
                // Builds the sheet's XML for the chosen columns. getContent then turns its text
                // into placeholders and uses the notes map to attach row comments.
                String out = sheet.getSourceContent(importSourceColumn, exportColumn, importNotesColumn);
                Map notes = sheet.getNotesMap();
                String outString = getContent(out, skeleton, regExp, notes);
                if (outString.trim().length() > 0 && !sheet.isHidden()) {
                    len += outString.length();
                    this.skeletons.add(skeleton);
                    stories.add(outString);
                }   else {
                    zipNames.remove(zipName);
                    it.remove();
                }
            }   else {
                // The id is set before the blank or hidden check and count rises for every sheet.
                // Each id therefore equals the sheet's position before removal.
                // setBilingualContent later finds sheets by this id, taken from a unit's resname.
                sheet.setID(count);
                count++;
                String outString = sheet.getBilingualContent(importSourceColumn, importTargetColumn, importNotesColumn, slang, tlang);
                if (outString.trim().length() > 0 && !sheet.isHidden())
                    stories.add(outString);
                else {
                    zipNames.remove(zipName);
                    it.remove();
                    
                }
            }
        }
        
        // GapContent is sized up front to the summed story length so the inserts below fit. In
        // bilingual mode only drawing text has been counted.
        GapContent gap = new GapContent(len);
        this.doc = new ParagraphStyledDocument(gap, new StyleContext());
        String path = file.getPath();
        String name = file.getName();
        // preview reads the path property back to locate the source package it copies from.
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);
        
        if (!isBilingual) {
            for (Iterator it = stories.iterator(); it.hasNext();) {
                String story = (String) it.next();
                // Stories are inserted in the order their skeletons were added, drawings first and
                // then sheets, so placeholder ids rise through the document.
                insertStringTags(this.doc, story);
            }
            
            this.doc.setContents();
            setDocumentProperties(doc);
        } else {
            // The bilingual stories are joined inside one <body> for getSourceAndTargetContent. No
            // story text is inserted into the document in this mode.
            bilingualContent = "<body>";
            for (Iterator it = stories.iterator(); it.hasNext();)
                bilingualContent = bilingualContent + (String) it.next();
            bilingualContent = bilingualContent + "</body>";
        }
    }

    /**
     * Opens an Excel file and converts the text into readable text.
     * @param file A File object.
     * @param format A format name.
     */
    public void openFile(File file, String format, String encoding, String zName, Map filters) {
            
        // Follows the same reading path as loadFile, except that there is no bilingual mode, no
        // notes column and no conversion stop. It also registers the path with the resource loader
        // and shows the document in an editor tab.
        setCustomFormatMap(format);
        String regExp = FormatChooser.getFormatRegEx(format);
        ZipFile zipFile;
        try {
            // A package that cannot be opened stops here with the localized status message,
            // leaving the previous state in place.
            zipFile = new ZipFile(file);
        } catch (ZipException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        } catch (IOException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        }
        
        Enumeration entries = zipFile.entries();
        List list = Collections.list(entries);
        
        
        if (list.size() > 1) {
            // Natural order keeps the parsed sheets in numeric order, so the hidden-flag loop
            // below can match them by position with the workbook's <sheet> elements.
            Collections.sort(list, new NaturalOrderComparator() {
               public int compare(Object o1, Object o2) {
                    ZipEntry entry1 = (ZipEntry) o1;
                    ZipEntry entry2 = (ZipEntry) o2;
                    String s1 = entry1.getName();
                    String s2 = entry2.getName();
                    return super.compare(s1, s2);
               }
            });

        }
        
        sharedStrings = new ArrayList();
        List sheetProperties = new ArrayList();
        List stories = new ArrayList();
        int len = 0;
        
       for (Object element : list) {
            ZipEntry entry = (ZipEntry) element;
            String s = entry.getName();
            if (s.equals("xl/sharedStrings.xml")) {
                String zipname = s;
               
                String outString = loadZipFile(zipFile, zipname, encoding);
                parseSharedStrings(outString, sharedStrings);
                continue;
            }
            
            if (s.startsWith("xl/worksheets/sheet")) {
                String zipname = s;
                
                String outString = loadZipFile(zipFile, zipname, encoding);
                parseSheetsInput(outString, zipname);
                continue;
            }
            
            if (s.startsWith("xl/workbook.xml")) {
                String zipname = s;
                
                String outString = loadZipFile(zipFile, zipname, encoding);
                if (outString != null)
                    parseSheetProperties(outString, sheetProperties);
                continue;
            }
            
            if (s.startsWith("xl/styles.xml")) {
                String zipname = s;
                
                String outString = loadZipFile(zipFile, zipname, encoding);
                if (outString != null)
                    parseHiddenCells(outString);
                continue;
            }
            
            if (s.startsWith("xl/drawings/drawing")) {
                String zipname = s;
                
                String outString = loadZipFile(zipFile, zipname, encoding);
                LinkedHashMap skeleton = null;
                // As in loadFile, drawings are extracted only when the format supplies a tag
                // expression. Anchor blocks stay whole in the skeleton.
                if (regExp.length() > 0) {
                    skeleton = new LinkedHashMap();
                    String regExp2 = "<xdr:from>.*?</xdr:from>|<xdr:to>.*?</xdr:to>|<[^>]*>";
                    outString = getPPContent(outString, skeleton, regExp2);
                    if(outString.trim().length() > 0) {
                        len += outString.length();
                        this.skeletons.add(skeleton);
                        stories.add(outString);
                        zipNames.add(zipname);
                    }
                }
                
            }
        }
        
        try {
            zipFile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Only the source and export columns are read here; the target and notes filters do not
        // apply to opening.
        String importColumn = "";
        String exportColumn = "";
        
        if (filters != null) {
            Object oi = filters.get("filter:ImportSourceColumn");
            Object oe = filters.get("filter:ExportColumn");
            
            if(oi != null)
               importColumn = oi.toString();
            
            if(oe != null)
               exportColumn = oe.toString();
        }
        
        Iterator it0 = sheetProperties.iterator();
        
        int count = 0;
        // Hides the n-th parsed sheet when the n-th workbook <sheet> element contains hidden, and
        // skips workbook entries beyond the parsed sheets.
        while (it0.hasNext()) {
            String s = (String) it0.next();
            if (count < sheets.size() && (s.indexOf("hidden") != -1)) {
                Sheet sheet = (Sheet) sheets.get(count);
                sheet.setHidden();
            }
            count++;
        }
        
        for (Iterator it = sheets.iterator(); it.hasNext();) {
            Sheet sheet = (Sheet) it.next();
            String zipName = sheet.getName();
            LinkedHashMap skeleton = new LinkedHashMap();
            // The notes column is passed empty here, unlike in loadFile.
            String out = sheet.getSourceContent(importColumn, exportColumn, "");
            Map notes = sheet.getNotesMap();
            String outString = getContent(out, skeleton, regExp, notes);
            // A blank or hidden sheet is removed from both sheets and zipNames, so the remaining
            // lists line up with stories and skeletons.
            if (outString.trim().length() > 0 && !sheet.isHidden()) {
                len += outString.length();
                this.skeletons.add(skeleton);
                stories.add(outString);
            }   else {
                zipNames.remove(zipName);
                it.remove();
            }
            count++;
        }
        
        GapContent gap = new GapContent(len);
        this.doc = new ParagraphStyledDocument(gap, new StyleContext());
        String path = file.getPath();
        String name = file.getName();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);
        path = file.getPath();
        // The path is added only when it is not already listed, so repeated opens do not add
        // duplicates.
        List docs = topui.getResourceLoader().getDocumentLoaderList();
        if (docs.contains(path) == false)
            docs.add(path);
        
        // The tab is opened before the stories are inserted, so the text goes into a document that
        // is already shown. Afterwards the caret is put at the start.
        openEditorTab(doc);
        
        for (Iterator it = stories.iterator(); it.hasNext();) {
            String story = (String) it.next();
            insertStringTags(doc, story);
        }
        
        doc.setContents();
        
        JTextPane pane = getTextPane();
        if (pane != null)
            pane.setCaretPosition(0);
        
        setDocumentProperties(doc);
    }

    
    /**
     * Splits one story of XML into text segments and placeholders. Each match of the format
     * expression is markup, and the text between matches is a candidate segment. Markup gathered
     * since the last segment accumulates in inline and is stored in the skeleton under the
     * placeholder placed before the next segment. fgr holds the same markup and is used for
     * run-boundary and style checks. Style values add up: bold is 2, italic 4 and underline 8, so
     * bold plus italic is 6 and all three is 14. Subscript, superscript, strike, caps and small
     * caps use the fixed values 16 to 24.
     */
    String getContent(String xhtml, LinkedHashMap skeleton, String aformat, Map notes) {

        this.isXML = true;

        // DOTALL lets a tag span line breaks, and CASE_INSENSITIVE lets upper-case tags match.
        Pattern p = Pattern.compile(aformat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(xhtml);
        StringBuilder content = new StringBuilder();
        String group = "";
        String lastGroup = "";
        int from = 0;
        int to = 0;
        int index = tagIndex;
        String standaloneSpace = null;
        boolean hasContent = false;
        boolean isPage = false;
        
        // Any story after the first one with content starts its first placeholder with the page
        // type. tagIndex is above zero only once an earlier story with content has stored its
        // counter.
        if (index > 0) {
            isPage = true;
        }
        
        boolean isPicture = false;
        // Ids start one above the stored counter. For the first story tagIndex is 0, so its first
        // placeholder is id 1.
        index++;
        StringBuffer inline = new StringBuffer();
        StringBuilder fgr = new StringBuilder();
        StringBuilder coll = new StringBuilder();
        int format = -1;
        int wstyle = 0;
        String wcolor = null;
        int textStyle = 0;
        boolean wrstyle = false;
        boolean wrProp = false;
        int wrPropStyle = 0;
        boolean wpProp = false;
        int wpPropStyle = 0;
        boolean change = false;
        boolean docSpace = false;
	boolean pexternal = false;
	boolean rexternal = false;

	String colorGroup = null;
	boolean colorChange = false;
	String fontGroup = null;
	boolean fontChange = false;
	String sizeGroup = null;
	boolean sizeChange = false;
        String comment = null;

        while (matcher.find() ) {
            from = matcher.start();
            group = matcher.group();
            // A row start tag is looked up in the notes map. A comment found here waits until the
            // next placeholder is built and is then stored under that placeholder's tag.
            if (!notes.isEmpty() && group.startsWith("<row ")) {
                comment = (String) notes.get(group);
                if (comment != null && comment.length() > 0)
                    comment = XMLHelper.parseTagsContent(comment);

            }
            // External-style or vanish markup marks text that is not extracted. A style seen
            // outside run properties flags the paragraph (pexternal). A run style, or any such
            // match inside run properties, flags the run (rexternal) and forces a new placeholder.
            // While either flag is set, the text stays in the skeleton with its markup.
            if(group.endsWith("Style w:val=\"tw4winExternal\"/>") || (!isUncleaned && group.startsWith("<w:vanish"))){
                if (!group.startsWith("<w:rStyle")&& wrProp== false)
                pexternal = true;
		else {
                    rexternal = true;
		    change = true;
                }
            }

            // The end of a paragraph or a shared-string item clears the external flags, unless a
            // picture is open. It also forgets the last color, font and size, so the next item
            // does not inherit them.
            if (group.equals("</w:p>") || group.equals("</si>")) {
                if (!isPicture)
                    pexternal = rexternal = false;

		sizeGroup = colorGroup = fontGroup = null;
		wpPropStyle = 0;
            }

            if (group.startsWith("<t")) {
                // Only <t> and <t ...> pass this check. A tag such as <tab> has 'a' as its third
                // character and is ignored. When a run opens its text without restating a color,
                // font or size left over from an earlier run, that value is dropped and a new
                // placeholder is forced, so runs with different formatting are not merged.
                char ch = group.charAt(2);
                if (ch == '>' || ch == ' ') {
                if (colorGroup != null && !colorChange) {
                    colorGroup = null;
                    change = true;
                }
                if (fontGroup != null && !fontChange) {
                    fontGroup = null;
                    change = true;
                }
                if (sizeGroup != null && !sizeChange) {
                    sizeGroup = null;
                    change = true;
                }
                }
            }
            
            // rPr opening and closing track whether the parser is inside run properties, and
            // closing resets wrPropStyle. A run end resets the flags that record whether this run
            // set a color, font or size.
            if (group.equals("<rPr>")) {
                if (!isPicture)
                    rexternal = false;
                wrProp = true;
            }   else if (group.equals("</rPr>")) {
                    wrProp = false;
                    wrPropStyle = 0;
            }   else if (group.equals("</r>")) {
                if (!isPicture)
                    rexternal = false;
		colorChange = false;
		fontChange= false;
		sizeChange = false;
            }   else if (group.equals("<w:pPr>")) {
                    wpProp = true;
            }   else if (group.equals("</w:pPr>")) {
                    wpProp = false;
                    wstyle = 0;
                    wrstyle = false;
            }   else if (group.equals("<t xml:space=\"preserve\">")) {
                    docSpace = true;
            }   else {
                    // Tabs, breaks, paragraph and item ends, note references, field characters and
                    // non-breaking hyphens reset the style. They also set format to 0, which
                    // blocks the run-merge path until the next placeholder sets format back to -1.
                    if (group.indexOf("<w:tab") != -1 || group.equals("</si>") || group.equals("</w:p>") ||
                        group.equals("<w:br/>") || group.indexOf("<w:footnoteReference") != -1 || 
                        group.indexOf("<w:endnoteReference") != -1 || group.indexOf("<w:fldChar") != -1 ||
                        group.indexOf("<w:noBreakHyphen/>") != -1) {
                        format = 0;
                        wstyle = 0;
                    } else if (group.equals("<b/>")) {
                         // Bold that follows italic or underline, or that comes inside run
                         // properties which already set a style, adds 2. For example, <i/> then
                         // <b/> gives 4 + 2 = 6, and change is set only if 6 differs from
                         // textStyle, the previous segment's style. A lone bold sets 2 and forces
                         // a change unless the value already included bold (2, 6, 10 or 14).
                         if (wrPropStyle > 0 || lastGroup.equals("<i/>") || lastGroup.equals("<u/>")) {
                             wstyle += 2;
                             if (wstyle != textStyle)
                                change = true;
                             else
                                change = false;
                         }   else if (wstyle != 2 && wstyle != 6 && wstyle != 10 && wstyle != 14) {
                                change = true;
                                wstyle = 2;
                        }   else
                                wstyle = 2;
                         
                        if (wrProp)
                             wrPropStyle = 2;
                        if (wpProp)
                            wpPropStyle += 2;

                    } else if (group.equals("<i/>")) {
                         // Italic follows the same scheme with the value 4. The values 4, 6, 12
                         // and 14 are the combinations that already include italic.
                         if (wrPropStyle > 0 || lastGroup.equals("<b/>") || lastGroup.equals("<u/>")) {
                             wstyle += 4;
                             if (wstyle != textStyle)
                                change = true;
                             else
                                change = false;
                         }   else if (wstyle != 4 && wstyle != 6 && wstyle != 12 && wstyle != 14) {
                                change = true;
                                wstyle = 4;
                        }   else
                                wstyle = 4;
                         
                        if (wrProp)
                             wrPropStyle = 4;
                        if (wpProp)
                            wpPropStyle += 4;
                    } else if (group.equals("<u/>") || group.startsWith("<w:rStyle w:val=\"Hyperlink\"") || 
                               group.startsWith("<w:hlink ")) {
                         // Underline, the Hyperlink run style and hlink all count as the underline
                         // value 8. The values 8, 10, 12 and 14 already include it.
                         if (wrPropStyle > 0 || lastGroup.equals("<b/>") || lastGroup.equals("<i/>")) {
                             wstyle += 8;
                             if (wstyle != textStyle)
                                change = true;
                             else
                                change = false;
                         }   else if (wstyle != 8 && wstyle != 10 && wstyle != 12 && wstyle != 14) {
                                change = true;
                                wstyle = 8;
                        }   else
                                wstyle = 8;
                         
                        if (wrProp)
                             wrPropStyle = 8;
                        if (wpProp)
                            wpPropStyle += 8;
                         
                    } else if (group.startsWith("<w:vertAlign w:val=\"subscript\"")) {
                         // The vertical alignment, strike and caps codes replace any combined
                         // value rather than adding to it, and format = 0 blocks run merging after
                         // them.
                         wstyle = 16;
                         format = 0;
                         
                    } else if (group.startsWith("<w:vertAlign w:val=\"superscript\"")) {
                         wstyle = 18;
                         format = 0;
                         
                    } else if (group.equals("<w:strike/>")) {
                        wstyle= 20;
                        format = 0;
                        
                    } else if (group.equals("<w:caps/>")) {
                        wstyle = 22;
                        format = 0;
                        
                    } else if (group.equals("<w:smallCaps/>")) {
                        wstyle = 24;
                        format = 0;
                        
                    } else if (group.startsWith("<color") || group.startsWith("<w:highlight") || 
                               group.startsWith("<w:shd")) {
                        // For example, rgb="FF00B050" gives c = "FF00B050", which has length 8, so
                        // its first two characters are dropped and wcolor becomes "00B050". The
                        // color is written once into the next placeholder's type as fcolor and
                        // then cleared. A color tag that differs from the previous one forces a
                        // new placeholder.
                        int i = group.indexOf("rgb=\"");
                        if (i != -1) {
                            int j = group.indexOf('"', i + 5);
                            if (j != -1) {
                                String c = group.substring(i + 5, j);
                                if (c.length() > 7)
                                    c = c.substring(2);
                                wcolor = c;
                            }
                        }
                        if (colorGroup == null || !group.equals(colorGroup))
                            change = true; 
			colorGroup = group;
		        colorChange = true;
			
                    } else if (group.startsWith("<rFont")) {
                        if (fontGroup == null || !group.equals(fontGroup))
                            change = true; 
			fontGroup = group;
		        fontChange = true;

                    } else if (group.startsWith("<szCs ") || group.startsWith("<sz ")) {
                        // The size is compared by the attribute text after the first space. For
                        // example, <sz val="11"/> and <szCs val="11"/> both give val="11"/> and
                        // count as the same size.
                        String val = group.substring(group.indexOf(' ') + 1);
			if (sizeGroup == null || !val.equals(sizeGroup))
                            change = true; 
			sizeGroup = val;
		        sizeChange = true;

                    }	else if (group.startsWith("<w:txbxContent>") || group.startsWith("<w:sym ")) {
                        // Text boxes and symbols force a new placeholder. Drawing and pict tags
                        // set isPicture, which keeps the external flags across paragraph and run
                        // ends until the picture closes.
                        change = true;

                    }	else if (group.equals("<w:drawing>") || group.equals("<w:pict>")) {
                        isPicture = true;

                    }	else if (group.equals("</w:drawing>") || group.equals("</w:pict>")) {
                        isPicture = false;
			change = true;

                    }
		}
            // to holds the end of the previous match, so to == from means no text lies between two
            // matches and the markup only grows.
            if (to == from) {
                inline.append(group);
                fgr.append(group);
                to = matcher.end();
                
            }   else {
                    String match = xhtml.substring(to, from);
		    // Text under an external style is appended to the markup, so it stays unchanged in the
		    // skeleton and gets no placeholder.
		    if ( pexternal || rexternal) {
			inline.append(match);
			inline.append(group);
			fgr.append(match);
			fgr.append(group);
                        to = matcher.end();
                        continue;
                    }

                    String aftbreak = fgr.toString();
                    // A style is still active but no style tag appears in the markup since the
                    // last segment. The text has gone back to plain, so the style is cleared and a
                    // new placeholder is forced.
                    if (wstyle > 0 && fgr.indexOf("<b/>") == -1 && fgr.indexOf("<i/>") == -1 && fgr.indexOf("<u/>") == -1 
                        && fgr.indexOf("<w:hlink ") == -1 && fgr.indexOf("<w:rStyle w:val=\"Hyperlink\"") == -1 
                        && fgr.indexOf("<w:vertAlign") == -1 && fgr.indexOf("<w:strike/>") == -1 
                        && fgr.indexOf("<w:caps/>") == -1 && fgr.indexOf("<w:smallCaps/>") == -1) {

                        wstyle = 0;
                        change = true;
                    }

                    // Run-merge path. When nothing changed and the markup since the last segment
                    // starts with a run boundary such as "</t></r><r", the text goes to coll
                    // instead of getting its own placeholder. For example, equally formatted runs
                    // "Hel" and "lo" become one segment reading "Hello" behind a single
                    // placeholder.
                    if (!wrstyle && !isUncleaned && !change && format == -1 && match.length() > 0 && (aftbreak.startsWith("</t></r><r")
                       || aftbreak.startsWith("</t></r><w:proofErr"))) {
                        
                        match = XMLHelper.resolveEntitiesXML(match);
                        coll.append(match);
                        fgr.setLength(0);
                        inline.append(group);
                        fgr.append(group);
                        to = matcher.end();
                        change = false;
                        lastGroup = group;
                        
                        continue;
                    }

                    // A run style or vertical alignment whose run has not yet closed in the
                    // gathered markup keeps wrstyle set, which blocks merging. If the run already
                    // closed, the style is cleared.
                    int i = aftbreak.indexOf("<w:rStyle ");
                    if (i == -1)
                        i = aftbreak.indexOf("<w:vertAlign");
                    if (i != -1) {   // <w:rStyle and </w:rPr> may not be in the same group
                        if (aftbreak.indexOf("</r>", i) == -1)
                            wrstyle = true;
                        else {
                            wrstyle = false;
                            wstyle = 0;
                            
                        }
                            
                    }   else
                            wrstyle = false;
                    
                    // Non-blank text creates a placeholder. Its ctype holds page for the first
                    // placeholder of a later story, or else break when segment tags are on or the
                    // preceding markup holds a break. The style attribute and the font color
                    // follow, joined by semicolons. For example, id 5 with a break and no style
                    // gives <x id="5" ctype="x-break" equiv-text=" "/>.
                    if (match.trim().length() > 0) {
                        
                        if (!hasContent) {
                            hasContent = true;
                        }
                        
                        match = XMLHelper.resolveEntitiesXML(match);
                        StringBuilder typebuilder = new StringBuilder();
                       
                        String equivtext = null;

                        if (isPage) {
                            typebuilder.append("page");
                            isPage = false;
                            
                        }   else
                                if (AppPreferences.segmentTags || isBreak(inline)) {
                                    typebuilder.append("break");
                                    equivtext = " ";
                            }
                        int style;
                        // A style built inside paragraph properties takes precedence over the
                        // run's own value.
                        if (wpPropStyle > 0)
                            style = wpPropStyle;
                        else
                            style = wstyle;
                        if (style > 0) {
                            String s = createStyleAttribute(style);
                            if (s != null) {
                                if (typebuilder.length() > 0)
                                    typebuilder.append(';');
                                typebuilder.append(s);
                            }
                        }
                        if (wcolor != null) {
                            if (typebuilder.length() > 0)
                                typebuilder.append(';');
                            typebuilder.append("fcolor:" + wcolor);
                            wcolor = null;

                        }
                        StringBuilder tagbuilder = new StringBuilder("<x id=\"");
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
                        // The markup before the text is stored under the new tag, together with
                        // its style. Keys must be unique; the rising index guarantees that within
                        // the workbook.
                        skeleton.put(tags, inline.toString());
                        styles.put(tags, style);
                        if (comment != null) {
                            comments.put(tags, comment);
                            comment = null;
                        }
                        // textStyle records this segment's style. A later bold, italic or
                        // underline sum equal to it therefore does not force a new placeholder.
                        textStyle = wstyle;
                        inline.setLength(0);
                        fgr.setLength(0);
                        
                        // Merged text from coll is written before the new tag, so it stays with
                        // the previous segment.
                        if (coll.length() > 0) {
                            content.append(coll.toString());
                            coll.setLength(0);
                        }
                        content.append(tags);
                        if (standaloneSpace != null)
                            content.append(standaloneSpace);
                        content.append(match);
                        inline.append(group);
                        fgr.append(group);
                        change = false;
                        format = -1;
                        docSpace = false;
                        standaloneSpace = null;

                        
                    }   else {
                        
                            // Whitespace-only text is not a segment. It is kept in standaloneSpace
                            // and written just before the next segment's text, but only once some
                            // content exists or inside a preserve-space <t>. Otherwise it is not
                            // kept at all.
                            if (match.length() > 0 && (content.length() > 0 || docSpace))
                                standaloneSpace = match;
                            inline.append(group);
                            fgr.append(group);
                               
                    }
                    to = matcher.end();
                    
            }
                    lastGroup = group;
        }

        // A story with no non-blank text returns an empty string, and tagIndex is left unchanged.
        // Callers drop a sheet whose output is blank.
        if (!hasContent)
            return "";
        
        if (coll.length() > 0) {
            content.append(coll.toString());
            coll.setLength(0);
        }
        
        // Markup after the last segment goes under one closing break placeholder so the skeleton
        // can restore the end of the story. It reuses the current index, which the next story
        // skips by starting at index + 1.
        if (inline.length() > 0) {
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(tags, inline.toString());
            if (wpPropStyle > 0)
                styles.put(tags, wpPropStyle);
            else
                styles.put(tags, wstyle);
            content.append(tags);
        }
        // Stores the counter so the next story, sheet or drawing, continues the id sequence.
        tagIndex = index;
        return content.toString();
        
    }
    
    public boolean isBilingual() {
        // Reflects only the most recent load's filters.
        return isBilingual;
    }
    
    public String getSourceAndTargetContent() {
        // Empty until a bilingual load finishes.
        return bilingualContent;
    }
    
    /**
     * Reports whether the markup gathered since the last segment holds a tab, a paragraph or item
     * end, a line break, a Data end or a text box start. Any of these gives the next placeholder
     * the break type.
     */
    boolean isBreak(StringBuffer group) {
        boolean br = false;
        if (group.indexOf("<w:tab") != -1 || group.indexOf("</w:p>") != -1 || group.indexOf("<w:br/>") != -1 ||
            group.indexOf("</Data>") != -1 || group.indexOf("</si>") != -1 || group.indexOf("<w:txbxContent>") != -1)
            br = true;

        return br;
  }
    
    /**
     * Copies translated targets back into the sheet rows, using resname as the sheet id and id
     * as the row number. Units where either is missing are skipped. Each target's outer element is
     * removed, and an empty result clears the target column.
     */
    private void setBilingualContent (Project project) {
       // Units come from the project's current XLIFF file in body order. Several units may refer
       // to the same sheet, and each is matched independently.
       List units = project.getXLIFF().getCurrentFile().getBody().getTransUnits();
       for (Iterator it = units.iterator(); it.hasNext();) {
           XLIFFUnit tu = (XLIFFUnit) it.next();
          String sheetID = tu.getAttribute("resname"); // sheet id
          String rowID = tu.getAttribute("id");   // row number
          if (sheetID == null || rowID == null)
              continue;
          
          // resname and id must be decimal integers; otherwise parseInt throws and the remaining
          // units are not written.
          int sid = Integer.parseInt(sheetID);
          // The sheet is matched by the id loadFile assigned from its position, not by its
          // position in the current list.
          for (Iterator si = sheets.iterator(); si.hasNext();) {
              Sheet sheet = (Sheet) si.next();
              if (sheet.getID() != sid)
                  continue;
              int rid = Integer.parseInt(rowID);
              Row row = sheet.getRow(rid);
              if (row != null && !row.isHidden()) {
                 XMLElement target = tu.getTarget();
                 String tcontent = target.getXMLFormat();

                 // Strips the outer element by position. For example, "<target>Hola</target>"
                 // gives i = 8 and j = 12, hence "Hola". "<target></target>" gives an empty string
                 // and clears the column. A self-closed "<target/>" leaves i equal to the length,
                 // and the row is left unchanged.
                 int i = tcontent.indexOf('>') + 1;
                 if (i < tcontent.length()) {
                     int j = tcontent.lastIndexOf('<');
                     tcontent = tcontent.substring(i, j);

                     if (tcontent.length() > 0)
                        row.setBilinugalTarget(tcontent);
                     else
                        row.clearTargetColumn();
                 }

              }
          }
       }
    }
    
    private void parseSheetProperties(String xmlString, List sheetProps) {
        // Without DOTALL, each <sheet .../> element must sit on one line to match. It is stored as
        // raw text in workbook order.
        Pattern pattern = Pattern.compile("<sheet .+?/>");
        Matcher matcher = pattern.matcher(xmlString);  
        while (matcher.find() ) {
            String group = matcher.group();
            sheetProps.add(group);
        }
    }
    
    private void parseSharedStrings(String xmlString, List ss) {
        // DOTALL keeps multi-line <si> items whole. The text before the first item is saved from
        // the first match only, and end advances with every match. With no items the start stays
        // null and the end is the whole part.
        Pattern pattern = Pattern.compile("<si>.+?</si>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(xmlString);
        int count = 0;
        int end = 0;
        while (matcher.find() ) {
            if (count == 0) {
                int start = matcher.start();
                sharedStringXMLStart = xmlString.substring(0, start);
            }
            String group = matcher.group();
            ss.add(group);
            end = matcher.end();
            count++;
        }
        
        sharedStringXMLEnd = xmlString.substring(end); // "</sst>"
    }
    
    private String parseShareStringsOut() {
        StringBuilder sb = new StringBuilder();
        if (sharedStringXMLStart != null)
            sb.append(sharedStringXMLStart);
        
        // Items are rewritten when the text starts with "!!". For example,
        // "<si><t>!!abc</t></si>": the 5 characters "<t>!!" become "<r><t>", and the next "</t>"
        // becomes "</t></r>", giving "<si><r><t>abc</t></r></si>". The search continues after the
        // replaced close tag, so several marked texts in one item are each wrapped.
        String forcedRunMarker = "<t>!!";
        for (Iterator it = sharedStrings.iterator(); it.hasNext();) {
            String s = it.next().toString();
            int j = s.indexOf(forcedRunMarker);
            boolean runForced = false;
            while (j != -1) {
                StringBuffer sb2 = new StringBuffer(s);
                sb2 =  sb2.replace(j, j + 5, "<r><t>");
                int k = sb2.indexOf("</t>", j);
                // Without a closing </t> after the marker, the item keeps its partial replacement
                // and the loop stops.
                if (k == -1)
                    break;

                sb2 = sb2.replace(k, k + 4, "</t></r>");
                s = sb2.toString();
                j = s.indexOf(forcedRunMarker, k);
                runForced = true;
            }
            
            // Once a run was forced, every plain <t> of the item, including the new ones, becomes
            // preserve-space so that spaces at run edges are kept.
            if (runForced)
                s = s.replace("<t>", "<t xml:space=\"preserve\">");

            sb.append(s);
        }
        
        // The end text is appended even when the start was null.
        sb.append(sharedStringXMLEnd);
        return sb.toString();
    }
    
    private void parseHiddenCells(String xmlString) {
        // Looks for the first number format whose code is ";;;" and takes its id attribute text.
        // For example, <numFmt numFmtId="164" formatCode=";;;"/> gives numFmtId="164", from the
        // attribute name up to its closing quote. The result is held only in the local variable
        // nformat.
        Pattern patternNumberFormat = Pattern.compile("<numFmt .+?/>", Pattern.CASE_INSENSITIVE);
        String nformat = null;
        Matcher mf = patternNumberFormat.matcher(xmlString);
        while (mf.find() ) {
            String g = mf.group();
            int i = g.indexOf("formatCode=\";;;\"");
            if (i == -1)
                continue;
            int j = g.indexOf("numFmtId=\"");
            if (j != -1) {
                int k = g.indexOf("\"", j + 10);
                nformat = g.substring(j, k + 1);
                break;
            }
            
        }
    } 
    
    private void parseSheetsInput(String xmlString, String zipName) {
        
         try {
                // Each worksheet gets a fresh parser and handler. A parse error is shown in a
                // dialog and loading continues with the sheets read so far.
                SAXParser parser = getParser();
                DefaultHandler handler = new ExcelSheetInputHandler(this, sheets, zipName);
                StringReader reader = new StringReader(xmlString);
                InputSource is = new org.xml.sax.InputSource();
                is.setCharacterStream(reader);
                parser.parse(is, handler);
            
        } catch (SAXException ex) {
            JOptionPane.showMessageDialog(null, ex.toString());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, ex.toString());
        }
        
    }
    
    private void parseSheetsOutput(String[] xmlStrings) {
        
        // j counts only the sheet outputs. The n-th output that starts with "<sheet>" therefore
        // updates the n-th remaining Sheet, and all other outputs are skipped here.
        int j = 0;
        
        try {
            // One parser is reused for all sheet outputs, and each parse gets a new output handler
            // bound to its Sheet.
            SAXParser parser = getParser();
            
            for (int i = 0; i < xmlStrings.length; i++) {
                String string = xmlStrings[i];
                
                if (string != null && string.startsWith("<sheet>")) {
                    Sheet sheet = (Sheet) sheets.get(j);
                    DefaultHandler handler = new ExcelSheetOutputHandler(sheet);
                    StringReader reader = new StringReader(string);
                    InputSource is = new org.xml.sax.InputSource();
                    is.setCharacterStream(reader);
                    parser.parse(is, handler);
                    j++;
                }
            }
        } catch (SAXException ex) {
            JOptionPane.showMessageDialog(null, ex.toString());
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, ex.toString());
        }
        
    }
    
    /**
     * Returns null when the factory cannot build a parser. A feature that the implementation does
     * not support is only logged, and the parser is still built.
     */
    public static SAXParser getParser() {
        SAXParser saxParser = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // external entities and DTDs are never loaded
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (SAXException | ParserConfigurationException ex) {
                Logger.getLogger(XMLHelper.class.getName()).log(Level.WARNING, null, ex);
            }
            saxParser = factory.newSAXParser();
        } catch (SAXException ex) {
                Logger.getLogger(XMLHelper.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
                Logger.getLogger(XMLHelper.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return saxParser;
    }
    
    public void toMemory(Memory memory) {
        String slang = memory.getSourceLangCode();
        // Only the primary subtag is kept; for example, en-US becomes en.
        int i = slang.indexOf('-');
        if (i != -1)
            slang = slang.substring(0, i);
        
        String tlang = memory.getTargetLangCode();
        i = tlang.indexOf('-');
        if (i != -1)
            tlang = tlang.substring(0, i);
        
        // A read-only memory receives units through its read-only map. Any other memory is updated
        // through the TMX, using the memory's duplicates mode.
        boolean readOnly = memory.isReadOnly();
        TMX tmx = memory.getTMX();
        TMXReadOnlyUnitMap romap = null;
        if (readOnly)
            romap = (TMXReadOnlyUnitMap) tmx.getTUMap();

        // Rows and cells are matched with DOTALL so they can span lines. The tag pattern marks the
        // markup to drop inside a cell.
        Pattern patternRow = Pattern.compile("<row.+?</row>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Pattern patternColumn = Pattern.compile("<c .+?</c>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Pattern patternTags = Pattern.compile("<.+?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        for (Iterator it = sheets.iterator(); it.hasNext();) {
            Sheet sheet = (Sheet) it.next();
           // Hidden sheets are skipped. Every visible sheet's rows are read from its full source
           // content with no column filter.
           if (sheet.isHidden())
               continue;
           
            String s = sheet.getSourceContent("", "", "");
            Matcher mr = patternRow.matcher(s);
            while (mr.find() ) {  // for each row
                String r = mr.group();
                Matcher mc = patternColumn.matcher(r);
                int end = 0;
                int count = 0;
                String source = "";
                String target = "";

                while (mc.find()) { // for each column
                    String c = mc.group();
                    Matcher mt = patternTags.matcher(c);  

                    // Appends the text lying between tag matches at or after end. For a row's
                    // first cell, <c r="A1"><is><t>cat</t></is></c> yields cat.
                    StringBuilder sb = new StringBuilder();
                    while (mt.find()) {
                        int start = mt.start();
                        if (start >= end) {
                            String content = c.substring(end, start);   
                            sb.append(content);
                        }
                        end = mt.end();
                    }
                    if (end < c.length())
                        sb.append(c.substring(end));
                    
                    // Only the first two cells of a row are used, as source and target; the loop
                    // stops after the second.
                    if (count == 0)
                        source = sb.toString();
                    else if (count == 1) {
                        target = sb.toString();
                        break;
                    }
                    count++;
                }
                
                // A row with an empty source or target adds nothing. Entities are resolved only
                // for pairs that are kept.
                if ( source.length() > 0 && target.length() > 0) {
                    source = XMLHelper.resolveEntitiesXML(source);
                    target = XMLHelper.resolveEntitiesXML(target);
                     
                    if (romap != null) {
                        TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
                        tu.setSegment(slang, source);
                        tu.setSegment(tlang, target);
                        romap.load(tu);
                    }   else {
                        int dup = memory.getDuplicatesMode();
                        tmx.update(source, target, null, null, null, dup);
                        memory.setNewTU();
                    }
                }
            }
        }
    }
    
    /**
     * Uses the same row and cell extraction as toMemory, with the first two cells of each visible
     * row as term and translation. Each pair with both parts non-empty updates the dictionary and
     * then the source map.
     */
    public void toGlossary(GlossaryResource glossary) {
        
        Pattern patternRow = Pattern.compile("<row.+?</row>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Pattern patternColumn = Pattern.compile("<c .+?</c>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Pattern patternTags = Pattern.compile("<.+?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        for (Iterator it = sheets.iterator(); it.hasNext();) {
            Sheet sheet = (Sheet) it.next();
           if (sheet.isHidden())
               continue;
           
            String s = sheet.getSourceContent("", "", "");
            Matcher mr = patternRow.matcher(s);
            while (mr.find() ) {  // for each row
                String r = mr.group();
                Matcher mc = patternColumn.matcher(r);
                int end = 0;
                int count = 0;
                String source = "";
                String target = "";

                while (mc.find()) { // for each column
                    String c = mc.group();
                    Matcher mt = patternTags.matcher(c);  

                    StringBuilder sb = new StringBuilder();
                    while (mt.find()) {
                        int start = mt.start();
                        if (start >= end) {
                            String content = c.substring(end, start);   
                            sb.append(content);
                        }
                        end = mt.end();
                    }
                    if (end < c.length())
                        sb.append(c.substring(end));
                    
                    if (count == 0)
                        source = sb.toString();
                    else if (count == 1) {
                        target = sb.toString();
                        break;
                    }
                    count++;
                }
                
                if ( source.length() > 0 && target.length() > 0) {
                    source = XMLHelper.resolveEntitiesXML(source);
                    target = XMLHelper.resolveEntitiesXML(target);
                    glossary.updateDictionary(source, target, null);
                    glossary.addToSourceMap();
                 }
            }
        }
    }
    
    @Override
    public void preview(Project pr, String spath) {
        // Bilingual projects write their targets into the sheet rows and save with no document, so
        // only the sheets and shared strings are rebuilt. Otherwise the project renders the target
        // text into a plain document that carries the source document's skeleton and zname
        // properties.
        Document sdoc = getDocument();

        String path = (String) sdoc.getProperty("path");
        PlainDocument tdoc = null;
        
        if (isBilingual) {
                setBilingualContent(pr);
        }   else {
            
            XLIFF xliff = pr.getXLIFF();
            // The flag is set on the project's XLIFF before it renders the preview text.
            if (xliff != null)
                xliff.setEmptyTargetSegments(true);

            String prev = pr.preview(sdoc);
            // A null rendering ends the preview without writing any file.
            if (prev == null)
                return;

            tdoc = new PlainDocument();
            try {
                tdoc.insertString(0, prev, null);
                if (sdoc.getProperty("skeleton") != null) {
                    LinkedHashMap skeleton = (LinkedHashMap) (sdoc.getProperty("skeleton"));
                    tdoc.putProperty("skeleton", skeleton);
                }
                if (sdoc.getProperty("zname") != null) {
                    String name = (String) (sdoc.getProperty("zname"));
                    tdoc.putProperty("zname", name);
                }
            } catch (BadLocationException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (path != null) {
            File file = new File(path);
            String name = file.getName();
            int i;
            String extention;
            // For example, work/book.xlsx gives the extension ".xlsx". With spath null the file
            // becomes work/ plus the localized PREVIEW name plus ".xlsx". With spath "out" it
            // becomes out.xlsx, and "out.XLSX" is kept as given.
            if ((i = name.lastIndexOf('.')) != -1)
                extention = name.substring(i, name.length()).toLowerCase();
            else
                extention = "";
            
            String parent = file.getParent(); 
            String prevFilePath;
            if (spath == null)
                prevFilePath = parent + AppPreferences.fs + (ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("PREVIEW")) + extention;
            else {
                if (spath.toLowerCase().endsWith(extention))
                    prevFilePath = spath;
                else
                    prevFilePath = spath + extention;
                // Writing to the source package's own path is refused with a message, compared
                // case-insensitively.
                if (prevFilePath.equalsIgnoreCase(path)) {
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                    return;
                }
            }
            
            File previewFile = new File(prevFilePath);
            boolean save = saveZipXMLFile(previewFile, file, tdoc);

            // A failed save falls back to preview2, which renders through pr.preview2 instead. A
            // successful default preview is opened in the resource view.
            if (!save)
                preview2(pr,spath);
            else {
                if (spath == null)
                    topui.getResourceView().viewFile(previewFile);
            }
           }
    }
    
    @Override
    public void preview2(Project pr, String spath) {
        Document sdoc = getDocument();

        String path = (String) sdoc.getProperty("path");
        PlainDocument tdoc = null;
        
        // Bilingual documents produce no output through this route.
        if (isBilingual) 
            return;

        String prev = pr.preview2(sdoc);
        if (prev == null)
            return;

        tdoc = new PlainDocument();
        try {
            tdoc.insertString(0, prev, null);
            if (sdoc.getProperty("skeleton") != null) {
                LinkedHashMap skeleton = (LinkedHashMap) (sdoc.getProperty("skeleton"));
                tdoc.putProperty("skeleton", skeleton);
            }
            if (sdoc.getProperty("zname") != null) {
                String name = (String) (sdoc.getProperty("zname"));
                tdoc.putProperty("zname", name);
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
        }

        if (path != null) {
            File file = new File(path);
            String name = file.getName();
            int i;
            String extention;
            if ((i = name.lastIndexOf('.')) != -1)
                extention = name.substring(i, name.length()).toLowerCase();
            else
                extention = "";
            
            String parent = file.getParent(); 
            String prevFilePath;
            if (spath == null)
                prevFilePath = parent + AppPreferences.fs + (ResourceBundle.getBundle("translator/Bundle",
        AppPreferences.getUserLocale()).getString("PREVIEW")) + extention;
            else {
                if (spath.toLowerCase().endsWith(extention))
                    prevFilePath = spath;
                else
                    prevFilePath = spath + extention;
                if (prevFilePath.equalsIgnoreCase(path)) {
                    JOptionPane.showMessageDialog(topui, "Never overwrite the original source language document!");
                    return;
                }
            }
            
            File previewFile = new File(prevFilePath);
            // Unlike preview, a failed save here has no further fallback. The file is shown only
            // when the default preview path was used.
            boolean save = saveZipXMLFile(previewFile, file, tdoc);

            if (save && spath == null)
                    topui.getResourceView().viewFile(previewFile);
          }
    }
    
    /**
     * Builds parallel arrays of names and texts for the parts to replace: non-sheet outputs for
     * entries in zipNames, then each sheet's XML, then the shared-string part. storeZipFile copies
     * every other entry unchanged. Returns false when nothing was written.
     */
    private boolean saveZipXMLFile(File newFile, File oldFile, Document doc) {
        
        try {
        
            ZipFile zipFile;
            // With no old file, the destination itself serves as the package to copy from.
            if (oldFile == null)
                zipFile = new ZipFile(newFile);
            else
                zipFile = new ZipFile(oldFile);

            // Sized for the largest case: every zip name, every sheet and the shared-string part.
            // The arrays are trimmed to index afterwards.
            String[] texts = new String[sheets.size() + zipNames.size() + 1];
            String[] names = new String[sheets.size() + zipNames.size() + 1];

            int index = 0;

            if (doc != null) {
                String[] ts = insertContent(doc);

                // A null result from insertContent ends the save with a warning, and nothing is
                // written.
                if (ts == null) {
                    JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
                    return false;
                }
                
                // index is used both as the position in ts and as the position in texts. Each name
                // in zipNames takes the output at the current position when that output is not a
                // sheet.
                for (Iterator it = zipNames.iterator(); it.hasNext();) {
                    String zname = (String) it.next();
                    if (index < ts.length) {
                        String out = ts[index];
                        if (out != null && !out.startsWith("<sheet>")) {
                            texts[index] = out;
                            names[index] = zname;
                            index++;
                        }
                   }
                }
                
                // Sheet outputs update the Sheet objects before their XML is read in the next
                // loop, so these two steps must stay in this order.
                parseSheetsOutput(ts);
            }
            
            for (Iterator it = sheets.iterator(); it.hasNext();) {
                Sheet sheet = (Sheet) it.next();
                String xml = sheet.getXMLFormat();
                texts[index] = xml;
                names[index] = sheet.getName();
                index++;
            }
            
            texts[index] = parseShareStringsOut();
            names[index] = "xl/sharedStrings.xml";
            // A workbook without a shared strings part gets none added.
            if (sharedStringXMLEnd != null)
                index++;
            // Trimming to index drops the unused slots at the end, including an uncounted
            // shared-string slot.
            texts = Arrays.copyOf(texts, index);
            names = Arrays.copyOf(names, index);

            // The new package is written to a temporary file in the destination folder and renamed
            // only afterwards. The destination is deleted only once the temporary file exists.
            File tempFile = File.createTempFile("Exp", newFile.getName(),newFile.getParentFile());
            storeZipFile(tempFile, zipFile, names, texts);
            if (!tempFile.exists()) {
                JOptionPane.showMessageDialog(topui, "Cannot write the file " + newFile.getName());
                return false;
            }
            if (newFile.exists())
                newFile.delete();

            // A successful rename sets the document's state property to false.
            if (tempFile.renameTo(newFile)) {
                if (doc != null) {
                    Boolean state = false;
                    doc.putProperty("state", state);
                }   
                return true;
            }   else
                    JOptionPane.showMessageDialog(topui, "CafeTran cannot rename the file to " + newFile.getName());
            
        return true;
        } catch(IOException e) {
            // An I/O error shows its message and returns false. The BadLocationException case
            // gives the modified-document warning.
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, e.getMessage());
        }   catch(BadLocationException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(topui, "The original source language document has been modified. Export may fail or be incomplete.");
        }
        
        return false;
    }

    /**
     * Copies each non-directory entry whose name is not in names, under a fresh ZipEntry. It then
     * appends the replacement parts as text, so replaced parts come after the copied ones in the
     * new archive. On an I/O error the partial temporary file is deleted.
     */
    @Override
    public void storeZipFile(File tempFile, ZipFile zipFile, String[] names, String[] texts) {
        
        FileOutputStream fos = null;
        boolean failed = false;
        try {
            fos = new FileOutputStream(tempFile);
            ZipOutputStream zos = new ZipOutputStream(fos);
            Enumeration entries = zipFile.entries();
            byte[] buffer = new byte[1024];
            InputStream is = null;
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String oname = entry.getName();
                 boolean con = false;
                // Compares the entry's name against every replacement name. A match is skipped
                // here and written later from texts.
                for (int i = 0; i < names.length; i++) {
                    String name =  names[i];
                    if (oname.equals(name))
                        con =  true;
                }
                if (con)
                    continue;
                is = zipFile.getInputStream(entry);  

                zos.putNextEntry(new ZipEntry(oname));

                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    zos.write(buffer, 0, bytesRead);
                }
             }
             if (is != null)
                 is.close();
             
             // The source zip is closed before the replacements are written, because they come
             // only from texts.
             zipFile.close();
            
            for (int i = 0; i < names.length; i++) {
                String name =  names[i];
                ZipEntry entry = new ZipEntry(name);
                zos.putNextEntry(entry);  
                String text = texts[i];
                // Replacement parts are always encoded as UTF-8, whatever encoding was used to
                // load them.
                byte[] buf = text.getBytes("UTF-8");
                zos.write(buf, 0, buf.length);
            }
            zos.close();
                
         } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
                failed = true;

            } finally {
            try {
                fos.close();
            } catch (IOException ex) {
                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);

            }
            if (failed)
                tempFile.delete();
         }
   }
    
    /**
     * Drawing counterpart of getContent. Run properties carry b, i and u attributes instead of
     * separate tags, paragraphs are <a:p> and text sits in <a:t>. It shares the tagIndex counter
     * and the skeleton and styles handling, but has no external-style handling, comments, font or
     * size tracking, or standalone-space carrying.
     */
    String getPPContent(String xhtml, LinkedHashMap skeleton, String aformat) {

        this.isXML = true;
        Pattern p = Pattern.compile(aformat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(xhtml);
        StringBuffer content = new StringBuffer();
        String group = "";
        String lastGroup = "";
        int from = 0;
        int to = 0;
        int index = tagIndex;
        boolean hasContent = false;
        boolean isPage = false;
        
        // As in getContent, a story that follows earlier content starts with the page type. Ids
        // continue one above the stored counter.
        if (index > 0) {
            isPage = true;
        }
        
        index++;
        StringBuffer inline = new StringBuffer();
        StringBuffer fgr = new StringBuffer();
        StringBuffer coll = new StringBuffer();
        int format = -1;
        int wstyle = 0;
        boolean change = false;
        boolean docSpace = false;
	String colorGroup = null;
	boolean colorChange = false;
        boolean ap= false;

        while (matcher.find() ) {
            from = matcher.start();
            
            group = matcher.group();

            if (group.startsWith("<a:rPr")) {
                // The character four places after the space is the attribute's first value
                // character. For ` b="1"` that character is 1, so bold is on; for ` b="0"` it is
                // off.
                int gi = group.indexOf(" b=");
                if (gi != -1 && group.charAt(gi + 4) != '0') {
                    if (wstyle != 2 && wstyle != 14) {
                        change = true;
                        wstyle = 2;
                    }   else
                        wstyle = 2;
                }        
                 gi = group.indexOf(" i=");
                // Italic and underline add to the value. For example, b="1" i="1" gives 2 + 4 = 6.
                if (gi != -1 && group.charAt(gi + 4) != '0') {
                    if (wstyle != 4) {
                        change = true;
                        wstyle += 4;
                    }   else
                        wstyle = 4;
                }
                 gi = group.indexOf(" u=");
                // For underline, a value starting with n (none) means off. Any other value, such
                // as sng, adds 8.
                if (gi != -1 && group.charAt(gi + 4) != 'n') {
                    if (wstyle != 8) {
                        change = true;
                        wstyle += 8;
                    }   else
                        wstyle = 8;
                }

            }   else if (group.startsWith("<a:t")) {
                    // Only <a:t> and <a:t ...> pass this check, not <a:tab>. A color left over
                    // from an earlier run and not restated is dropped and forces a new
                    // placeholder.
                    char ch = group.charAt(4);
                    if ((ch == '>' || ch == ' ') && colorGroup != null && !colorChange) {
                        colorGroup = null;
                        change = true;
                    }
                }   else if (group.equals("</a:r>")) {
                        colorChange = false;
                        
                }   else if (group.equals("</a:bodyPr>")) {
                        wstyle = 0;
                        
                }   else if (group.equals("<a:p>")) {
                        // A paragraph start clears the color. A paragraph end or line break resets
                        // the style and blocks merging. Colors count only inside a paragraph.
                        ap = true;
                        colorGroup = null;
                        colorChange = false;
                        
                }	else if (group.equals("</a:p>") || group.equals("<a:br/>")) {
                        format = 0;
                        wstyle = 0;
                        ap = false;
			 
                }   else if (ap && group.startsWith("<a:srgbClr")) {
                        if (colorGroup == null || !group.equals(colorGroup))
                            change = true; 
			colorGroup = group;
                        colorChange = true;

                }

            if (to == from) {
                inline.append(group);
                fgr.append(group);
                to = matcher.end();
                
            }   else {
            
                    String match = xhtml.substring(to, from);
                    
                    String aftbreak = fgr.toString();
                    // A style with no b, i or u attribute, and no hyperlink markup, since the last
                    // segment is cleared and forces a new placeholder.
                    if (wstyle > 0 && fgr.indexOf(" b=") == -1 && fgr.indexOf(" i=") == -1 && fgr.indexOf(" u=") == -1
                        && fgr.indexOf("<w:hlink ") == -1 && fgr.indexOf("<w:rStyle w:val=\"Hyperlink\"") == -1) {

                        wstyle = 0;
                        change = true;
                    }

                    // Merges equally formatted text across a "</a:t></a:r><a:r" boundary into coll
                    // instead of giving it a new placeholder, as in getContent.
                    if (!isUncleaned && !change && format == -1 && match.length() > 0 && aftbreak.startsWith("</a:t></a:r><a:r")
                       ) {
                        
                        match = XMLHelper.resolveEntitiesXML(match);
                        coll.append(match);
                        fgr.setLength(0);
                        inline.append(group);
                        fgr.append(group);
                        to = matcher.end();
                        change = false;
                        lastGroup = group;
                        
                        continue;
                    }

                    if (match.trim().length() > 0) {
                        
                        if (!hasContent) {
                            hasContent = true;
                        }
                        
                        match = XMLHelper.resolveEntitiesXML(match);
                        StringBuilder typebuilder = new StringBuilder();
                       
                        String equivtext = null;

                        if (isPage) {
                            typebuilder.append("page");
                            isPage = false;
                            
                        }   else
                                if (AppPreferences.segmentTags || isPPBreak(inline)) {
                                    typebuilder.append("break");
                                    equivtext = " ";
                            }
                        
                        if (wstyle > 0) {
                            String s = createStyleAttribute(wstyle);
                            if (s != null) {
                                if (typebuilder.length() > 0)
                                    typebuilder.append(';');
                                typebuilder.append(s);
                            }
                        }
                        StringBuilder tagbuilder = new StringBuilder("<x id=\"");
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
                        String tags = tagbuilder.toString();

                        index++;
                        skeleton.put(tags, inline.toString());
                        styles.put(tags, wstyle);

                        inline.setLength(0);
                        fgr.setLength(0);
                        
                        if (coll.length() > 0) {
                            content.append(coll.toString());
                            coll.setLength(0);
                        }
                        
                        content.append(tags);
                        content.append(match);
                        inline.append(group);
                        fgr.append(group);
                        
                        change = false;
                        format = -1;
                        docSpace = false;

                    }   else {
                        
                            // Unlike getContent, whitespace-only text between tags becomes part of
                            // the skeleton markup once content exists, instead of being carried to
                            // the next segment.
                            if (match.length() > 0 && content.length() > 0)
                                inline.append(match);
                            
                            inline.append(group);
                            fgr.append(group);
                               
                    }
                    to = matcher.end();
                    
            }
                    lastGroup = group;
        }

        if (!hasContent)
            return "";
        
        if (coll.length() > 0) {
            content.append(coll.toString());
            coll.setLength(0);
        }
        
        // Remaining markup is stored under a closing break placeholder that reuses the current
        // index. The next story starts one above it.
        if (inline.length() > 0) {
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
            skeleton.put(tags, inline.toString());
            styles.put(tags, wstyle);
            content.append(tags);
        }
        tagIndex = index;
        return content.toString();
        
    }
    
    /**
     * Break test for drawing markup. A paragraph end, a line break, a Data end, a </t> or a
     * </p:cm> in the gathered markup gives the next placeholder the break type.
     */
    boolean isPPBreak(StringBuffer group) {
        
        boolean br = false;
        if (group.indexOf("</a:p>") != -1 || group.indexOf("<a:br/>") != -1 ||
            group.indexOf("</Data>") != -1 || group.indexOf("</t>") != -1 || group.indexOf("</p:cm>") != -1)
            br = true;
        
        return br;
  }
    
    public Map getCommentsMap() {
        // Returns the live map, not a copy. It maps placeholder tags to the row comments found by
        // getContent.
        return comments;
    }
    
}
