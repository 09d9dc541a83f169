/*
 * Runs the Word, Excel, InDesign IDML and INX, AutoCAD DXF, bilingual review and markup text
 * filters through load and export on files built in a temporary folder. Each round trip loads a
 * document and checks the segmented text of its Swing Document for inline <x> tags. It then calls
 * preview with an anonymous Project whose overridden preview or getXLIFF supplies the translation,
 * and reads the written output entry by entry. The translating helper translates by literal
 * replacement in the segment text, so each source string must appear there verbatim between tags.
 * Tests that need an XLIFF build its file and units by hand and set the private currentFile field
 * by reflection.
 */
package translator.translatables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.Project;
import translator.DefaultXMLElement;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;
import translator.xliff.XliffView;

/**
 * Round trips of the Word, InDesign IDML, INX and AutoCAD DXF filters: a small document written here is
 * opened, its text is segmented with formatting tags, the translated text goes back through the
 * preview export, and the written document carries the translation with its formatting.
 */
public class OfficeFiltersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Placed before every XML part the tests write.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>";
    private static final String W = "xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"";

    /** Writes a zip from name/content pairs. */
    private File zip(String name, String... parts) throws IOException {
        // Names and contents alternate, and the entries are written as UTF-8 in the order given.
        // The package holds only these entries and nothing else.
        File f = new File(tmp.getRoot(), name);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < parts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(parts[i]));
                zos.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    /**
     * Returns null for an absent entry and otherwise the whole entry decoded as UTF-8. The archive
     * is opened and closed again on every call.
     */
    private static String entry(File f, String name) throws IOException {
        try (ZipFile z = new ZipFile(f)) {
            ZipEntry e = z.getEntry(name);
            if (e == null) {
                return null;
            }
            try (InputStream in = z.getInputStream(e)) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * The range 0 to getLength spans the whole document, and the checked exception is wrapped so
     * callers need not declare it.
     */
    private static String text(Document d) {
        try {
            return d.getText(0, d.getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pairs apply in order, each to the result of the one before, so ("a","b","b","c") turns "a"
     * into "c". Translations must therefore not contain a later source string.
     */
    private static String replace(String s, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            s = s.replace(pairs[i], pairs[i + 1]);
        }
        return s;
    }

    /** Stands in for the project's segment merge: the document text with the translations put in. */
    private static Project translating(final String... pairs) {
        // Only preview(Document) is overridden. The export path of the filters used here calls it
        // to get the document text with the translations merged in.
        return new Project(null, null) {
            @Override
            public String preview(Document d) {
                return replace(text(d), pairs);
            }
        };
    }

    /**
     * A minimal docx holding content types, an empty relationships part, the body and one header,
     * so the tests can check that headers are segmented and exported too.
     */
    private File word(String body) throws IOException {
        return zip("in.docx",
                "[Content_Types].xml", XML + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"><Default Extension=\"xml\" ContentType=\"application/xml\"/></Types>",
                "word/_rels/document.xml.rels", XML + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"></Relationships>",
                "word/document.xml", XML + "<w:document " + W + "><w:body>" + body + "<w:sectPr/></w:body></w:document>",
                "word/header1.xml", XML + "<w:hdr " + W + "><w:p><w:r><w:t>Header text</w:t></w:r></w:p></w:hdr>");
    }

    /** A one-sheet workbook with the given shared strings and row cells. */
    private File excel(String strings, String cells) throws IOException {
        // Each t="s" cell holds in <v> the zero-based index of a string in sharedStrings.
        return zip("in.xlsx",
                "xl/workbook.xml", XML + "<workbook><sheets><sheet name=\"One\" sheetId=\"1\"/></sheets></workbook>",
                "xl/sharedStrings.xml", XML + "<sst>" + strings + "</sst>",
                "xl/worksheets/sheet1.xml", XML + "<worksheet><sheetData>" + cells + "</sheetData></worksheet>");
    }

    /**
     * The first paragraph has three runs: one with an en-US language, one bold, and one plain run
     * with an escaped ampersand. The second paragraph splits "Second" across two runs with
     * identical formatting.
     */
    private static final String WORD_BODY = "<w:p><w:r><w:rPr><w:lang w:val=\"en-US\"/></w:rPr><w:t xml:space=\"preserve\">Hello </w:t></w:r>"
            + "<w:r><w:rPr><w:b/></w:rPr><w:t>world</w:t></w:r><w:r><w:t xml:space=\"preserve\"> &amp; more.</w:t></w:r></w:p>"
            + "<w:p><w:r><w:t>Sec</w:t></w:r><w:r><w:t>ond line</w:t></w:r></w:p>";

    /**
     * Sources and targets are given in decoded form, as " & more." shows, because the segments
     * hold unescaped text.
     */
    private static final String[] WORD_TRANSLATION = {"Hello ", "Hallo ", "world", "Welt", " & more.", " & mehr.",
        "Second line", "Zweite Zeile", "Header text", "Kopfzeile"};

    @Test
    public void wordDocumentRoundTrip() throws Exception {
        File in = word(WORD_BODY);
        Map filters = new HashMap();
        // With target-language set, the export rewrites the run's w:lang value to de-DE.
        filters.put("target-language", "de-DE");
        MSOfficeDocument d = new MSOfficeDocument();
        d.loadFile(in, "Ms Word (*.docx/xml)", "UTF-8", null, filters);

        String segments = text(d.getDocument());
        // The bold run becomes an x tag with ctype x-bold placed just before its text.
        assertTrue(segments, segments.contains("ctype=\"x-bold\"/>world"));
        assertTrue(segments, segments.contains(" & more."));
        // runs with the same formatting are merged, the header follows on a new page
        assertTrue(segments, segments.contains("\"/>Second line<x id="));
        assertTrue(segments, segments.contains("ctype=\"x-page\"/>Header text"));

        File out = new File(tmp.getRoot(), "out.docx");
        d.preview(translating(WORD_TRANSLATION), out.getPath());

        String body = entry(out, "word/document.xml");
        assertTrue(body, body.contains("<w:lang w:val=\"de-DE\"/></w:rPr><w:t xml:space=\"preserve\">Hallo </w:t>"));
        // The bold run gains xml:space="preserve" on export although the source run had none.
        assertTrue(body, body.contains("<w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">Welt</w:t>"));
        assertTrue(body, body.contains("> &amp; mehr.</w:t>"));
        // the merged run carries the text, the emptied one stays
        assertTrue(body, body.contains("<w:t>Zweite Zeile</w:t></w:r><w:r><w:t></w:t>"));
        assertTrue(entry(out, "word/header1.xml").contains("<w:t>Kopfzeile</w:t>"));
        // A part without text is copied through unchanged.
        assertEquals(entry(in, "[Content_Types].xml"), entry(out, "[Content_Types].xml"));
    }

    @Test
    public void ocrModeMergesRunsThatDifferOnlyInSize() throws Exception {
        // The two runs differ only in w:sz. In the plain Word mode a tag splits the word, while
        // the OCR mode merges the runs into "Scanned text".
        String body = "<w:p><w:r><w:rPr><w:sz w:val=\"20\"/></w:rPr><w:t>Scan</w:t></w:r><w:r><w:rPr><w:sz w:val=\"22\"/></w:rPr><w:t>ned text</w:t></w:r></w:p>";
        MSOfficeDocument plain = new MSOfficeDocument();
        plain.loadFile(word(body), "Ms Word (*.docx/xml)", "UTF-8", null, null);
        assertFalse(text(plain.getDocument()).contains("Scanned text"));

        MSOfficeDocument ocr = new MSOfficeDocument();
        ocr.loadFile(word(body), "Ms Word OCR (*.docx/xml)", "UTF-8", null, null);
        assertTrue(text(ocr.getDocument()).contains("Scanned text"));
    }

    @Test
    public void excelRangeWithTwoLetterColumnsTakesThoseColumns() throws Exception {
        // Z1 holds shared string 0 ("Zed") and AA1 holds string 1 ("Double"). The range AA1:AA1
        // must import only the AA cell and leave out Z, the column just before it.
        String cells = "<row r=\"1\"><c r=\"Z1\" t=\"s\"><v>0</v></c><c r=\"AA1\" t=\"s\"><v>1</v></c></row>";
        File in = excel("<si><t>Zed</t></si><si><t>Double</t></si>", cells);
        Map filters = new HashMap();
        filters.put("filter:ImportSourceColumn", "AA1:AA1");
        MSExcelDocument d = new MSExcelDocument();
        d.loadFile(in, "Ms Excel (*.xlsx)", "UTF-8", null, filters);
        String segments = text(d.getDocument());
        assertTrue(segments, segments.contains("Double"));
        assertFalse(segments, segments.contains("Zed"));
    }

    @Test
    public void bilingualExcelWritesTheTranslationOverANumberInTheTargetColumn() throws Exception {
        // A1 refers to shared string 0, "Hello". B1 holds the bare number 7 with no t attribute.
        String cells = "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\"><v>7</v></c></row>";
        File in = excel("<si><t>Hello</t></si>", cells);
        Map filters = new HashMap();
        filters.put("filter:ImportSourceColumn", "A");
        filters.put("filter:ImportTargetColumn", "B");
        filters.put("source-language", "en-US");
        filters.put("target-language", "de-DE");
        MSExcelDocument d = new MSExcelDocument();
        d.loadFile(in, "Ms Excel (*.xlsx)", "UTF-8", null, filters);
        // The exported unit has id and resname 0, and the hand-made unit below carries the same
        // pair so the export can match it.
        assertTrue(d.getSourceAndTargetContent(), d.getSourceAndTargetContent().contains("<trans-unit id=\"0\" resname=\"0\">"));

        final XLIFF xliff = new XLIFF();
        // A one-file XLIFF with a single unit stands in for the loaded project.
        XliffFile file = new XliffFile();
        file.setName("file");
        FileBody body = new FileBody();
        body.setName("body");
        file.addChild(body);
        XLIFFUnit tu = unit("Hello", "Hallo");
        // the translation keeps the cell's tags around its text
        List target = tu.getTarget().getChildren();
        // s1 goes in at index 0, making the list [s1, "Hallo"]. Index 2 then places s2 after the
        // text, so the target reads s1, Hallo, s2.
        for (String id : new String[] {"s1", "s2"}) {
            DefaultXMLElement x = new DefaultXMLElement();
            x.setName("x");
            x.setAttribute("id", id);
            target.add(id.equals("s1") ? 0 : 2, x);
        }
        tu.setAttribute("id", "0");
        tu.setAttribute("resname", "0");
        body.getTransUnits().add(tu);
        // currentFile is private, so it is set by reflection to make this file the one the export
        // reads.
        Field current = XLIFF.class.getDeclaredField("currentFile");
        current.setAccessible(true);
        current.set(xliff, file);
        File out = new File(tmp.getRoot(), "out.xlsx");
        d.preview(new Project(null, null) {
            @Override
            public XLIFF getXLIFF() {
                return xliff;
            }
        }, out.getPath());

        String sheet = entry(out, "xl/worksheets/sheet1.xml");
        // B1 now refers to the new shared string 1 with t="s", and the number 7 is gone. "Hallo"
        // is appended to the string table after "Hello".
        assertTrue(sheet, sheet.contains("<c r=\"B1\" t=\"s\"><v>1</v></c>"));
        assertTrue(entry(out, "xl/sharedStrings.xml").contains("<si><t>Hello</t></si><si><t>Hallo</t></si></sst>"));
    }

    @Test
    public void wordNotesBecomeComments() throws Exception {
        // previewWithNotes wraps "Welt" in ctnote to mark the commented text, and getCTNotes
        // returns the note text in the order of those marks.
        final XLIFF xliff = new XLIFF() {
            @Override
            public String previewWithNotes(Document d) {
                return replace(text(d), "world", "<ctnote>Welt</ctnote>", "Hello ", "Hallo ");
            }

            @Override
            public List getCTNotes() {
                // the notes come XML-escaped
                return Arrays.asList("Check &amp; confirm");
            }
        };
        Project project = new Project(null, null) {
            @Override
            public XLIFF getXLIFF() {
                return xliff;
            }
        };
        MSOfficeDocument d = new MSOfficeDocument();
        d.loadFile(word(WORD_BODY), "Ms Word (*.docx/xml)", "UTF-8", null, null);
        File out = new File(tmp.getRoot(), "notes.docx");
        d.previewWithNotes(project, out.getPath());

        String body = entry(out, "word/document.xml");
        // The comment range surrounds the whole bold run, and id 0 belongs to the first and only
        // note.
        assertTrue(body, body.contains("<w:commentRangeStart w:id=\"0\"/><w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">Welt</w:t></w:r><w:commentRangeEnd w:id=\"0\"/>"));
        assertTrue(body, body.contains("<w:commentReference w:id=\"0\"/>"));
        // The note text is written into a new comments part without being escaped twice.
        assertTrue(entry(out, "word/comments.xml").contains("<w:t xml:space=\"preserve\">Check &amp; confirm</w:t>"));
        // The new part is linked from the document's relationships and registered in the content
        // types, and both are needed for the package to list it.
        assertTrue(entry(out, "word/_rels/document.xml.rels").contains("Target=\"comments.xml\""));
        assertTrue(entry(out, "[Content_Types].xml").contains("PartName=\"/word/comments.xml\""));
    }

    @Test
    public void idmlStoriesRoundTrip() throws Exception {
        // Both stories share this head and tail and differ only in their character ranges.
        String head = XML + "<idPkg:Story xmlns:idPkg=\"http://ns.adobe.com/AdobeInDesign/idml/1.0/packaging\" DOMVersion=\"8.0\"><Story Self=\"u1\">"
                + "<ParagraphStyleRange AppliedParagraphStyle=\"ParagraphStyle/$ID/NormalParagraphStyle\">";
        String tail = "</ParagraphStyleRange></Story></idPkg:Story>";
        File in = zip("in.idml",
                "mimetype", "application/vnd.adobe.indesign-idml-package",
                "designmap.xml", XML + "<Document/>",
                "Stories/Story_u1.xml", head + "<CharacterStyleRange AppliedCharacterStyle=\"CharacterStyle/$ID/[No character style]\"><Content>Red &amp; green </Content></CharacterStyleRange>"
                + "<CharacterStyleRange AppliedCharacterStyle=\"CharacterStyle/$ID/[No character style]\" FontStyle=\"Italic\"><Content>apples</Content><Br/><Content>Next line</Content></CharacterStyleRange>" + tail,
                "Stories/Story_u2.xml", head + "<CharacterStyleRange><Content>Second story</Content></CharacterStyleRange>" + tail);
        IndesignIDMLDocument d = new IndesignIDMLDocument();
        d.loadFile(in, "Indesign (*.idml)", "UTF-8", null);

        String segments = text(d.getDocument());
        // The italic range opens x id 2. The <Br/> inside it becomes x id 3, whose ctype joins the
        // break and the italic and whose equivalent text is a space.
        assertTrue(segments, segments.contains("Red & green <x id=\"2\" ctype=\"x-italic\"/>apples<x id=\"3\" ctype=\"x-break;italic\" equiv-text=\" \"/>Next line"));
        // The second story starts after a page tag, just as the Word header does.
        assertTrue(segments, segments.contains("ctype=\"x-page\"/>Second story"));

        File out = new File(tmp.getRoot(), "out.idml");
        d.preview(translating("Red & green ", "Rot & grün ", "apples", "Äpfel", "Next line", "Nächste Zeile", "Second story", "Zweite Geschichte"), out.getPath());

        // Each translation goes back into its own Content element, and the Br between them is
        // kept.
        assertTrue(entry(out, "Stories/Story_u1.xml").contains("<Content>Rot &amp; grün </Content></CharacterStyleRange>"
                + "<CharacterStyleRange AppliedCharacterStyle=\"CharacterStyle/$ID/[No character style]\" FontStyle=\"Italic\"><Content>Äpfel</Content><Br/><Content>Nächste Zeile</Content>"));
        assertTrue(entry(out, "Stories/Story_u2.xml").contains("<Content>Zweite Geschichte</Content>"));
        assertEquals(entry(in, "designmap.xml"), entry(out, "designmap.xml"));
    }

    @Test
    public void inxRoundTrip() throws Exception {
        File in = new File(tmp.getRoot(), "in.inx");
        // Each pcnt value starts with a c_ prefix.
        Files.write(in.toPath(), (XML + "<Document><cflo Self=\"rc_u1\"><txsr ptfs=\"c_Regular\"><pcnt>c_Plain &amp; simple </pcnt></txsr>"
                + "<txsr ptfs=\"c_Bold\"><pcnt>c_bold words</pcnt></txsr></cflo></Document>").getBytes(StandardCharsets.UTF_8));
        IndesignINXDocument d = new IndesignINXDocument();
        d.loadFile(in, "Indesign (*.inx)", "UTF-8");

        String segments = text(d.getDocument());
        // The c_ prefix is kept out of the segment text.
        assertTrue(segments, segments.contains("Plain & simple <x id=\"2\" ctype=\"x-bold\"/>bold words"));

        File out = new File(tmp.getRoot(), "out.inx");
        d.preview(translating("Plain & simple ", "Schlicht & einfach ", "bold words", "fette Wörter"), out.getPath());

        String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // The c_ prefix is restored before each translated pcnt value.
        assertTrue(xml, xml.contains("<txsr ptfs=\"c_Regular\"><pcnt>c_Schlicht &amp; einfach </pcnt></txsr><txsr ptfs=\"c_Bold\"><pcnt>c_fette Wörter</pcnt></txsr></cflo></Document>"));
    }

    @Test
    public void dxfRoundTripKeepsTheGroupCodes() throws Exception {
        File in = new File(tmp.getRoot(), "in.dxf");
        // Lines alternate between a group code and its value, with CRLF endings. In MTEXT, code 3
        // carries leading chunks of the text and code 1 carries the last chunk, so both become
        // translatable.
        String dxf = "  0\r\nMTEXT\r\n  8\r\n0\r\n  3\r\nLong text \r\n  1\r\nends here\r\n  0\r\nEOF\r\n";
        Files.write(in.toPath(), dxf.getBytes(StandardCharsets.UTF_8));
        AutoCadDocument d = new AutoCadDocument();
        d.loadFile(in, "AutoCAD (*.dxf)", "UTF-8", null);

        File out = new File(tmp.getRoot(), "out.dxf");
        d.preview(translating("Long text ", "Langer Text ", "ends here", "endet hier"), out.getPath());
        // The output must equal the input with only the text replaced, so the group codes, their
        // padding and the line endings survive unchanged.
        assertEquals(replace(dxf, "Long text ", "Langer Text ", "ends here", "endet hier"),
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Builds a trans-unit element with one source and one target child, each holding plain text.
     */
    private static XLIFFUnit unit(String source, String target) {
        XLIFFUnit tu = new XLIFFUnit(0, 0, 0, 0);
        tu.setName("trans-unit");
        for (String[] part : new String[][] {{"source", source}, {"target", target}}) {
            DefaultXMLElement e = new DefaultXMLElement();
            e.setName(part[0]);
            e.addChild(part[1]);
            tu.addChild(e);
        }
        return tu;
    }

    @Test
    public void reviewDocumentExportsAndImportsAnEditedTarget() throws Exception {
        // The project's XLIFF with one file of two units. Loading and selecting a file needs the
        // main window, which the test does not build: the file is made current directly and the
        // XLIFF gets a bare view (it holds no filtered or glued units).
        final XLIFF xliff = new XLIFF();
        // The file's original attribute supplies the name the review table shows.
        XliffFile file = new XliffFile();
        file.setName("file");
        file.setAttribute("original", "report.docx");
        FileBody body = new FileBody();
        body.setName("body");
        file.addChild(body);
        List units = body.getTransUnits();
        units.add(unit("Hello world", "Hallo Welt"));
        units.add(unit("Second line", "Zweite Zeile"));
        Field current = XLIFF.class.getDeclaredField("currentFile");
        current.setAccessible(true);
        current.set(xliff, file);
        // sun.misc.Unsafe is reached by reflection to call allocateInstance, which creates an
        // XliffView without running any constructor, so all its fields keep their default values.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        xliff.setView((XliffView) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, XliffView.class));
        Project project = new Project(null, null) {
            @Override
            public XLIFF getXLIFF() {
                return xliff;
            }
        };

        // The path is relative, so the test must run from the project root where the review
        // template lies.
        File template = new File("resources/layouts/external/review.docx");
        MSOfficeDocumentReview export = new MSOfficeDocumentReview();
        export.loadFile(template, "", "UTF-8", null);
        File out = new File(tmp.getRoot(), "Bilingual_report.docx");
        assertTrue(export.exportForReview(project, out.getPath(), false));

        String table = entry(out, "word/document.xml");
        // The table shows the original name without its .docx extension.
        assertTrue(table, table.contains(">report</w:t>"));
        assertTrue(table, table.contains(">Second line</w:t>"));
        assertTrue(table, table.contains(">Zweite Zeile</w:t>"));

        // the reviewer edits one target
        File reviewed = zip("reviewed.docx", "[Content_Types].xml", entry(out, "[Content_Types].xml"), "_rels/.rels", entry(out, "_rels/.rels"),
                "word/document.xml", table.replace("Zweite Zeile", "Zweite Reihe"));
        // The reviewed package holds only content types, the root relationships and the edited
        // body, which is enough for the import.
        MSOfficeDocumentReview review = new MSOfficeDocumentReview();
        review.loadFile(reviewed, "", "UTF-8", null);
        assertTrue(review.importToProject(project));

        // The unedited row keeps its target, and the edited row writes its new text into the
        // matching unit.
        assertEquals("Hallo Welt", ((XLIFFUnit) units.get(0)).getTargetText());
        assertEquals("Zweite Reihe", ((XLIFFUnit) units.get(1)).getTargetText());
    }

    @Test
    public void markupRoundTripKeepsLinksAndTrailingText() throws Exception {
        // The link sits inside a paragraph and text follows the last tag, and both must come back
        // unchanged.
        String html = "<p><a href=\"x.html\">Link</a> page.</p>tail";
        TextDocument d = new TextDocument();
        LinkedHashMap<String, String> skeleton = new LinkedHashMap<>();
        Document doc = new PlainDocument();
        // getContent splits the text at the tag pattern and fills the skeleton. The skeleton must
        // be added to skeletons before insertContent, which pairs it with the document's segments.
        doc.insertString(0, d.getContent(html, skeleton, "<[^>]*>"), null);
        d.skeletons.add(skeleton);
        // Joining the returned parts must reproduce the input exactly, text after the final tag
        // included.
        assertEquals(html, String.join("", d.insertContent(doc)));
    }

    @Test
    public void markupTextKeepsTheTextBeforeAnEntityItDoesNotDecode() throws Exception {
        // &amp; is decoded to &, while &nbsp; stays as written and the text before it is kept.
        String segments = new TextDocument().getContent("<p>Price&nbsp;list &amp; more</p>", new LinkedHashMap<>(), "<[^>]*>");
        assertTrue(segments, segments.contains(">Price&nbsp;list & more<"));
    }
}
