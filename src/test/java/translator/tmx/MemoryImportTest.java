package translator.tmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.TableBuilder;

import translator.Converter;
import translator.GlossaryResource;
import translator.ResourceInfo;
import translator.SegmentParser;

/**
 * Creating, opening and joining memories and importing the other TM and termbase formats, the way
 * ResourceLoader runs them (flags as set by startMemory/startExternalMemory/importMemory, then
 * loadTM and finishLoadTM or importTM), without a main window.
 */
public class MemoryImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String content) throws IOException {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private Memory memory(File f) {
        Memory m = new Memory(f.getPath());
        m.setSourceLangCode("en-US");
        m.setTargetLangCode("de-DE");
        return m;
    }

    private Memory load(Memory m) {
        m.loadTM();
        m.finishLoadTM();
        return m;
    }

    private String exact(Memory m, String segment) {
        SegmentParser parser = m.getTMX().getParser();
        TMXResult r = parser.translate(segment, parser.cleanSegment(segment), null, false);
        return r.getPerfectTranslationUnit() == null ? null : r.getPerfectTranslationUnit().getSegment("de-DE");
    }

    private static String tmx(String source, String target) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\"><header creationtool=\"t\" srclang=\"en-US\""
                + " segtype=\"sentence\" o-tmf=\"TMX\" adminlang=\"en\" datatype=\"plaintext\"/><body>"
                + "<tu><tuv xml:lang=\"en-US\"><seg>" + source + "</seg></tuv><tuv xml:lang=\"de-DE\"><seg>" + target
                + "</seg></tuv></tu></body></tmx>\n";
    }

    // Memory › New memory: an empty memory with the start-dialog options, saved as a TMX that
    // opens again with its units and options.
    @Test
    public void newMemoryIsSavedWithItsOptionsAndUnits() throws IOException {
        Memory m = new Memory("");
        m.setSourceLangCode("en-US");
        m.setTargetLangCode("de-DE");
        m.setCaseMatch(true);
        m.setDuplicatesMode(1);
        m.newTM(1000);
        m.updateMemory("Print the page", "Drucken Sie die Seite", null, null);
        File f = new File(tmp.getRoot(), "New.tmx");
        m.saveMemory(f.getPath());

        Memory reopened = load(memory(f));
        assertEquals("New", reopened.getName());
        assertTrue(reopened.getCaseMatch());
        assertEquals(1, reopened.getDuplicatesMode());
        assertEquals("Drucken Sie die Seite", exact(reopened, "Print the page"));
    }

    // Open memories folder reads every memory file in it; a .txt joined to an open TMX memory
    // goes into its writable map and is saved with it.
    @Test
    public void folderOpensAllItsMemoriesAndAJoinedTextFileIsSaved() throws IOException {
        File dir = tmp.newFolder("memories");
        Files.write(new File(dir, "a.tmx").toPath(), tmx("Open the file", "Öffnen Sie die Datei").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.tmx").toPath(), tmx("Close the window", "Schließen Sie das Fenster").getBytes(StandardCharsets.UTF_8));
        Memory folder = load(memory(dir));
        assertEquals("memories", folder.getName());
        assertEquals("Öffnen Sie die Datei", exact(folder, "Open the file"));
        assertEquals("Schließen Sie das Fenster", exact(folder, "Close the window"));

        File main = write("Main.tmx", tmx("Open the file", "Öffnen Sie die Datei"));
        Memory m = load(memory(main));
        m.importTM(write("terms.txt", "Save all\tAlles speichern\n").getPath());
        assertEquals("Alles speichern", exact(m, "Save all"));
        m.saveMemory(false);
        assertEquals("Alles speichern", exact(load(memory(main)), "Save all"));
    }

    // TBX (Import TBX terminology sets the import type 0, whatever the extension): every
    // source term is paired with every target term, by primary language subtag. The
    // imported memory is saved as TMX.
    @Test
    public void tbxTermsArePairedByLanguage() throws IOException {
        File f = write("terms.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><martif type=\"TBX\"><text><body>"
                + "<termEntry id=\"1\"><note type=\"domain\">IT</note>"
                + "<langSet xml:lang=\"en\"><tig><term>hard disk</term></tig><tig><term>hard drive</term></tig></langSet>"
                + "<langSet xml:lang=\"fr\"><tig><term>disque dur</term></tig></langSet>"
                + "<langSet lang=\"de-AT\"><ntig><termGrp><term>Festplatte</term></termGrp></ntig></langSet>"
                + "</termEntry></body></text></martif>");
        Memory m = memory(f);
        m.setImported(0);
        load(m);
        assertEquals("Festplatte", exact(m, "hard disk"));
        assertEquals("Festplatte", exact(m, "hard drive"));
        assertNull(exact(m, "disque dur"));
        // The typed notes of the entry go with each unit as properties.
        File saved = new File(tmp.getRoot(), "terms.tmx");
        m.saveMemory(saved.getPath());
        String text = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        assertEquals(2, text.split("<prop type=\"domain\">IT</prop>", -1).length - 1);
    }

    // Mac OS X .lg glossary and bitext .xml: both SAX handlers fill a writable memory.
    @Test
    public void appleGlossaryAndBitextAreImported() throws IOException {
        Memory lg = load(memory(write("Finder.lg", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Proj><File><TextItem>"
                + "<TranslationSet><base loc=\"en\">Empty Trash</base><tran loc=\"de\">Papierkorb entleeren</tran></TranslationSet>"
                + "<TranslationSet><base loc=\"en\">  </base><tran loc=\"de\">Leer</tran></TranslationSet>"
                + "</TextItem></File></Proj>")));
        assertEquals("Papierkorb entleeren", exact(lg, "Empty Trash"));
        assertEquals(1, lg.getTMX().getTranslationUnits().size());

        Memory bitext = load(memory(write("aligned.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bitext>"
                + "<seg><src>Save <b>all</b> files</src><tgt>Alle Dateien speichern</tgt></seg></bitext>")));
        assertEquals("Alle Dateien speichern", exact(bitext, "Save all files"));
    }

    // A memory opened read-only keeps imported units in its read-only map only.
    @Test
    public void readOnlyImportGoesToTheReadOnlyMap() throws IOException {
        Memory m = memory(write("ro.xml", "<bitext><seg><src>Undo</src><tgt>Rückgängig</tgt></seg></bitext>"));
        m.setReadOnly(true);
        load(m);
        assertTrue(m.getTMX().getTUMap() instanceof TMXReadOnlyUnitMap);
        assertEquals("Rückgängig", exact(m, "Undo"));
    }

    // An unreadable file leaves an empty memory that still takes new units.
    @Test
    public void brokenGlossaryFileLeavesAnEmptyWorkingMemory() throws IOException {
        Memory m = load(memory(write("broken.lg", "<Proj><TranslationSet><base loc=\"en\">Open</base>")));
        assertNull(exact(m, "Open"));
        m.updateMemory("Open", "Öffnen", null, null);
        assertEquals("Öffnen", exact(m, "Open"));
    }

    // MultiTerm XML (Import MultiTerm XML termbase marks the memory multitermTM): a concept
    // with terms in both languages gives a unit, its descriptions the note.
    @Test
    public void multitermConceptsAreImported() throws IOException {
        Memory m = memory(write("Terms.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mtf>"
                + "<conceptGrp><concept>1</concept>"
                + "<languageGrp><language type=\"English\" lang=\"EN-US\"/><termGrp><term>printer &amp; scanner</term></termGrp></languageGrp>"
                + "<languageGrp><language type=\"German\" lang=\"DE\"/><termGrp><term>Drucker und Scanner</term>"
                + "<descrip type=\"Definition\">Peripheriegerät</descrip></termGrp></languageGrp></conceptGrp>"
                + "<conceptGrp><concept>2</concept>"
                + "<languageGrp><language type=\"English\" lang=\"EN\"/><termGrp><term>mouse</term></termGrp></languageGrp>"
                + "</conceptGrp></mtf>"));
        m.multitermTM = true;
        load(m);
        assertEquals("Drucker und Scanner", exact(m, "printer & scanner"));
        assertNull(exact(m, "mouse"));
    }

    // SDLTM: the SQLite file is read as text; a unit is a source and a target segment
    // followed by the creation date. An .sdlppx package gives the .sdltm inside it.
    @Test
    public void sdltmDatabaseAndPackageAreImported() throws Exception {
        File f = new File(tmp.getRoot(), "Legal.sdltm");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getPath())) {
            try (Statement st = c.createStatement()) {
                st.execute("CREATE TABLE translation_units (id INTEGER PRIMARY KEY, source_hash INTEGER, source_segment TEXT,"
                        + " target_hash INTEGER, target_segment TEXT, creation_date DATETIME)");
            }
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO translation_units"
                    + " (source_hash, source_segment, target_hash, target_segment, creation_date) VALUES (?, ?, ?, ?, ?)")) {
                ps.setLong(1, 123456789L);
                ps.setString(2, "<Segment><Elements><Text><Value>Sign the contract</Value></Text></Elements>"
                        + "<CultureName>en-US</CultureName></Segment>");
                ps.setLong(3, 987654321L);
                ps.setString(4, "<Segment><Elements><Text><Value>Unterschreiben Sie den Vertrag</Value></Text></Elements>"
                        + "<CultureName>de-DE</CultureName></Segment>");
                ps.setString(5, "2024-03-01 10:00:00");
                ps.executeUpdate();
            }
        }
        Memory m = memory(f);
        m.sdlTM = true;
        load(m);
        assertEquals("Unterschreiben Sie den Vertrag", exact(m, "Sign the contract"));

        File pkg = new File(tmp.getRoot(), "Job.sdlppx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pkg))) {
            zip.putNextEntry(new ZipEntry("Tm/Legal.sdltm"));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
        Memory p = memory(pkg);
        p.sdlTM = true;
        load(p);
        assertEquals("Unterschreiben Sie den Vertrag", exact(p, "Sign the contract"));
    }

    private File termbase(String name, String... concepts) throws IOException {
        File f = new File(tmp.getRoot(), name);
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2000, f)) {
            Table t = new TableBuilder("mtConcepts").addColumn(new ColumnBuilder("conceptid", DataType.LONG))
                    .addColumn(new ColumnBuilder("text", DataType.MEMO)).toTable(db);
            for (int i = 0; i < concepts.length; i++) {
                t.addRow(i + 1, concepts[i]);
            }
        }
        return f;
    }

    // SDLTB: the mtConcepts table of the MS Access file; several terms of a language are
    // all paired.
    @Test
    public void sdltbTermbaseIsImported() throws IOException {
        Memory m = memory(termbase("Terms.sdltb",
                "<cG><c>1</c><lG><l lang=\"EN\" type=\"English\"/><tG><t>keyboard</t></tG><tG><t>keypad</t></tG></lG>"
                + "<lG><l lang=\"DE\" type=\"German\"/><tG><t>Tastatur</t></tG></lG></cG>"));
        m.sdlTM = true;
        load(m);
        assertEquals("Tastatur", exact(m, "keyboard"));
        assertEquals("Tastatur", exact(m, "keypad"));
    }

    // SDLTB: when the first concept names the memory's regional source code, only terms of
    // that region are taken; other regions of the language are left out.
    @Test
    public void sdltbPrefersTheRegionalVariantNamedInTheFirstConcept() throws IOException {
        File f = termbase("Regional.sdltb",
                "<cG><c>1</c><lG><l lang=\"EN-US\"/><tG><t>elevator</t></tG></lG><lG><l lang=\"DE\"/><tG><t>Aufzug</t></tG></lG></cG>",
                "<cG><c>2</c><lG><l lang=\"EN-GB\"/><tG><t>lift</t></tG></lG><lG><l lang=\"DE\"/><tG><t>Aufzug</t></tG></lG></cG>");
        Memory m = load(memory(f));
        assertEquals("Aufzug", exact(m, "elevator"));
        assertNull(exact(m, "lift"));
    }

    // An empty termbase joined to an open memory adds nothing and leaves the memory as it was.
    @Test
    public void joiningAnEmptyTermbaseKeepsTheMemory() throws IOException {
        Memory m = load(memory(write("Main.tmx", tmx("Open the file", "Öffnen Sie die Datei"))));
        m.importTM(termbase("Empty.sdltb").getPath());
        assertEquals("Öffnen Sie die Datei", exact(m, "Open the file"));
    }

    // Import tab delimited memory (UTF-16, a '%' header line: source in column 5, target in
    // column 7) and a Trados text export (units between <TrU> tags, target-first units swapped).
    @Test
    public void tabDelimitedAndTradosTextMemoriesAreImported() throws IOException {
        File wf = new File(tmp.getRoot(), "wf.txt");
        Files.write(wf.toPath(), ("%20240301~100000\t%User ID,AB\t%TU=00000001\t%EN-US\t%Wordfast TM\t%DE-DE\t%\n"
                + "20240301~100000\tAB\t0\tEN-US\tTurn left\tDE-DE\tBiegen Sie links ab\n").getBytes(StandardCharsets.UTF_16));
        Memory m = memory(wf);
        m.wfTM = true;
        m.encoding = "UTF-16";
        load(m);
        assertEquals("Biegen Sie links ab", exact(m, "Turn left"));

        Memory t = load(memory(write("export.txt", "<RTF Preamble>\n<FontTable>\n</RTF Preamble>\n"
                + "<TrU>\n<CrD>01032024, 10:00\n<Seg L=EN-US>Turn right\n<Seg L=DE-DE>Biegen Sie rechts ab, schließen\n</TrU>\n"
                + "<TrU>\n<CrD>01032024, 10:00\n<Seg L=DE-DE>Halten Sie an\n<Seg L=EN-US>Stop here\n</TrU>\n")));
        assertEquals("Biegen Sie rechts ab, schließen", exact(t, "Turn right"));
        assertEquals("Halten Sie an", exact(t, "Stop here"));
    }

    // A plain .txt opened as a memory is a read-only tab-delimited glossary: a '#' header
    // names the language columns in any order, other columns become properties and "|"
    // alternatives become linked units of their own.
    @Test
    public void tabbedGlossaryHeaderPicksTheColumnsAndSplitsAlternatives() throws IOException {
        Memory m = memory(write("glossary.txt", "#DE-DE\t#Note\t#EN-US\nAuto|Wagen\tinformal\tcar\n"));
        m.tabbedTM = true;
        load(m);
        assertTrue(m.getTMX().getTUMap() instanceof TMXReadOnlyUnitMap);
        assertEquals("#EN-US\t#DE-DE\t#Note", m.getTMX().getTabbedTextHeader());
        List<String> units = new ArrayList<>();
        for (Object o : m.getTMX().getTranslationUnits()) {
            TMXReadOnlyUnit tu = (TMXReadOnlyUnit) o;
            units.add(tu.getSegment("en") + "=" + tu.getSegment("de") + (tu.hasParent() ? " child" : "")
                    + (tu.getProperties() == null ? "" : " " + Arrays.toString((String[]) tu.getProperties()[0])));
        }
        assertEquals(new HashSet<>(Arrays.asList("car=Auto|Wagen [Note, informal]", "car=Auto child",
                "car=Wagen child")), new HashSet<>(units));
        // The glossary file is not rewritten as a memory.
        m.updateMemory("bus", "Bus", null, null);
        m.saveMemory(false);
        assertEquals("#DE-DE\t#Note\t#EN-US\nAuto|Wagen\tinformal\tcar\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "glossary.txt").toPath()), StandardCharsets.UTF_8));
    }

    // A plain pair file whose first pair holds a '%' is no '%' header: every pair is loaded.
    @Test
    public void tabbedPairsWithAPercentSignInTheFirstLineAreAllLoaded() throws IOException {
        Memory m = memory(write("pairs.txt", "Save 50%\t50 % sparen\nOpen\t\u00d6ffnen\n"));
        m.tabbedTM = true;
        load(m);
        assertEquals("50 % sparen", exact(m, "Save 50%"));
        assertEquals("\u00d6ffnen", exact(m, "Open"));
    }

    // MS Excel: the first two cells of each row of each visible sheet.
    @Test
    public void excelRowsAreImported() throws IOException {
        File f = new File(tmp.getRoot(), "Terms.xlsx");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            String[][] parts = {
                {"xl/workbook.xml", "<workbook><sheets><sheet name=\"Terms\" sheetId=\"1\"/></sheets></workbook>"},
                {"xl/sharedStrings.xml", "<sst><si><t>Print the whole document in colour</t></si><si><t>Drucken</t></si><si><t>Copy</t></si><si><t>Kopieren</t></si></sst>"},
                {"xl/worksheets/sheet1.xml", "<worksheet><sheetData>"
                    + "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c></row>"
                    + "<row r=\"2\"><c r=\"A2\" t=\"s\"><v>2</v></c><c r=\"B2\" t=\"s\"><v>3</v></c></row>"
                    + "</sheetData></worksheet>"}};
            for (String[] part : parts) {
                zip.putNextEntry(new ZipEntry(part[0]));
                zip.write(part[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        Memory m = load(memory(f));
        assertEquals("Drucken", exact(m, "Print the whole document in colour"));
        assertEquals("Kopieren", exact(m, "Copy"));
    }

    // Memory › Export to CSV glossary (Converter): every unit of the memory is appended to the
    // glossary file as a tab-separated pair; a tab inside a segment becomes a space.
    @Test(timeout = 20000)
    public void memoryIsExportedToTheGlossary() throws Exception {
        Memory m = load(memory(write("Export.tmx", tmx("Print\tpreview", "Seitenansicht"))));
        File g = write("terms.txt", "sky\tciel\n");
        ResourceInfo ri = new ResourceInfo();
        ri.setEntry("Path", g.getPath());
        ri.setEntry("Name", "terms");
        ri.setEntry("Encoding", "UTF-8");
        ri.setEntry("Entry word separator", "\t");
        ri.setEntry("Entries separator", "\n");
        ri.setEntry("Type", "glossary");
        GlossaryResource glossary = new GlossaryResource(ri);

        new Converter(glossary, m).memoryToDictionary();
        String text;
        do {
            Thread.sleep(50);
            text = new String(Files.readAllBytes(g.toPath()), StandardCharsets.UTF_8);
        } while (!text.contains("Seitenansicht"));
        assertEquals("sky\tciel\nPrint preview\tSeitenansicht\n", text.replace("\uFEFF", ""));
    }
}
