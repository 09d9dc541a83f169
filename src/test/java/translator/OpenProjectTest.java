/*
 * Opens files of many bilingual and packaged formats through the shared main window. It checks the
 * units each one yields and how exports and finalizing write them back. It also checks how the
 * Documents and Remove document dialogs change a project. One ProjectUi is started for the class
 * and closed after it, and each test's project is closed afterwards. Helpers build XLIFF 1.2 text
 * and zip archives on the fly, find buttons by their exact label in a component tree, and finalize
 * a project. To finalize, they answer the translated-status question with option 0 and wait for
 * two messages.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

/**
 * Opening existing and external projects the way Project › Open project does once a file or
 * folder is chosen (ProjectView.prepareProject), managing the documents of a project, and project
 * templates. Needs a display (Xvfb).
 */
public class OpenProjectTest {

    /**
     * Per-test folder; exports and unpacked packages are looked for in its root, next to the
     * opened file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ProjectUi ui;

    @BeforeClass
    public static void startMainView() throws Exception {
        ui = ProjectUi.start();
    }

    /** Closed while its files are still there (the project is saved as it closes). */
    @After
    public void closeProject() throws Exception {
        // Runs before TemporaryFolder deletes the files, because a rule's cleanup follows the
        // @After methods.
        ProjectUi.onEdt(ui::closeProject);
    }

    @AfterClass
    public static void disposeMainView() throws Exception {
        if (ui != null) {
            ui.close();
        }
    }

    /**
     * Units of the document currently selected in the XLIFF, not of all its files.
     */
    private static List units(XLIFF x) {
        return x.getCurrentFile().getBody().getTransUnits();
    }

    /**
     * Wraps units in one en-US to de-DE file element; original and the unit texts are inserted
     * without escaping.
     */
    private static String xliff12(String original, String units) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
                + "<file original=\"" + original + "\" datatype=\"plaintext\" source-language=\"en-US\" target-language=\"de-DE\">"
                + "<body>" + units + "</body></file></xliff>";
    }

    /**
     * A null target leaves out the target element, giving an untranslated unit.
     */
    private static String unit(String id, String source, String target) {
        return "<trans-unit id=\"" + id + "\"><source>" + source + "</source>"
                + (target != null ? "<target>" + target + "</target>" : "") + "</trans-unit>";
    }

    @Test(timeout = 60000)
    public void sdlxliffOpensWithItsSegmentsAndFinalizeExport() throws Exception {
        // One paragraph unit split by two seg marks: mark 1 has a target and a 'Translated'
        // definition, mark 2 has an empty target and no status.
        File f = ProjectUi.write(tmp.newFile("letter.docx.sdlxliff"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<xliff xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" version=\"1.2\">"
                + "<file original=\"letter.docx\" datatype=\"x-sdlfilterframework2\" source-language=\"en-US\" target-language=\"de-DE\">"
                + "<header/><body><trans-unit id=\"u1\"><source>The cat sleeps. The dog barks.</source>"
                + "<seg-source><mrk mtype=\"seg\" mid=\"1\">The cat sleeps.</mrk> <mrk mtype=\"seg\" mid=\"2\">The dog barks.</mrk></seg-source>"
                + "<target><mrk mtype=\"seg\" mid=\"1\">Die Katze schl\u00e4ft.</mrk> <mrk mtype=\"seg\" mid=\"2\"></mrk></target>"
                + "<sdl:seg-defs><sdl:seg id=\"1\" conf=\"Translated\" percent=\"100\"/><sdl:seg id=\"2\"/></sdl:seg-defs>"
                + "</trans-unit></body></file></xliff>");
        Project p = ui.open(f);
        XLIFF x = p.getXLIFF();
        assertNotNull(x);
        assertTrue(x.isStudioXLIFF);
        assertTrue(x.isExternalToolXLIFF);
        // one paragraph unit becomes one project segment per seg mark
        List units = units(x);
        // Two marks, so two units: the first holds source and target of mark 1, the second the
        // source of mark 2.
        assertEquals(2, units.size());
        XLIFFUnit first = (XLIFFUnit) units.get(0);
        assertEquals("The cat sleeps.", first.getSourceText());
        assertEquals("Die Katze schl\u00e4ft.", first.getTargetText());
        // State 1 is what the first mark's 'Translated' definition is read as.
        assertEquals(1, first.getState());
        assertEquals("The dog barks.", ((XLIFFUnit) units.get(1)).getSourceText());
        // the export of an external bilingual file is its finalizing: every segment is set to
        // translated and the file is written back in place
        assertEquals(ProjectUi.bundle("FINALIZE"), ui.topui.getProjectView().buttonExport.getText());
        finalizeProject();
        assertTrue(p.translatedStatusSet);
        String saved = ProjectUi.read(f);
        // (?s) lets .* cross line breaks; segment 2's definition must now carry the Translated
        // confirmation, and the existing target must survive the rewrite.
        assertTrue(saved, saved.matches("(?s).*<sdl:seg id=\"2\"[^>]*conf=\"Translated\".*"));
        assertTrue(saved, saved.contains("Die Katze schl\u00e4ft."));
    }

    /** Export of an external file: the question whether to set the translated status, answered yes. */
    private static void finalizeProject() throws Exception {
        // ui.answer maps each question to a chosen option: index 0 for the status question and
        // null for any other.
        String ask = ProjectUi.bundle("SET TRANSLATED STATUS FOR SEGMENTS");
        ui.messages.clear();
        ui.answer = m -> m.equals(ask) ? Integer.valueOf(0) : null;
        // The finally resets the answer to null for every question even when the wait times out,
        // so later tests get no canned answers.
        try {
            // Posted with invokeLater because the question and the saved notice come up while
            // export runs, and this thread must stay free to wait for both.
            javax.swing.SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().export());
            // the question, then the notice that the file is saved
            ProjectUi.waitFor("finalized", () -> ui.messages.size() >= 2);
        } finally {
            ui.answer = m -> null;
        }
    }

    /**
     * Depth-first search of any AWT tree for the first JButton whose text equals text exactly;
     * null when none matches. Document buttons are labelled with their position and name, e.g. '1.
     * a.xlf'.
     */
    private static JButton findButton(java.awt.Component c, String text) {
        if (c instanceof JButton && text.equals(((JButton) c).getText())) {
            return (JButton) c;
        }
        if (c instanceof java.awt.Container) {
            for (java.awt.Component k : ((java.awt.Container) c).getComponents()) {
                JButton b = findButton(k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test(timeout = 60000)
    public void unsegmentedSdlxliffIsRefused() throws Exception {
        // The unit has only a source and no seg-source marks, which makes it the unsegmented case
        // the opener refuses.
        File f = ProjectUi.write(tmp.newFile("raw.sdlxliff"),
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<xliff xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" version=\"1.2\">"
                + "<file original=\"raw.docx\" datatype=\"x-sdlfilterframework2\" source-language=\"en-US\" target-language=\"de-DE\">"
                + "<header/><body>" + unit("u1", "The cat sleeps.", null) + "</body></file></xliff>");
        ui.messages.clear();
        ui.open(f);
        ProjectUi.waitFor("refusal", () -> ui.messages.stream().anyMatch(m -> m.contains("unsegmented SDLXLIFF")));
        // the file is closed and an empty project takes its place
        ProjectUi.waitFor("new project", () -> ui.project().getProjectPath() == null
                || !ui.project().getProjectPath().equals(f.getPath()));
    }

    @Test(timeout = 60000)
    public void ttxOpensWithItsUnits() throws Exception {
        // Two Tu elements: the first with match 100 and a German target, the second with an empty
        // target.
        File f = ProjectUi.write(tmp.newFile("memo.doc.ttx"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TRADOStag Version=\"2.0\"><FrontMatter>"
                + "<UserSettings SourceLanguage=\"EN-US\" TargetLanguage=\"DE-DE\" DataType=\"RTF\"/></FrontMatter>"
                + "<Body><Raw><Tu MatchPercent=\"100\"><Tuv Lang=\"EN-US\">The cat sleeps.</Tuv><Tuv Lang=\"DE-DE\">Die Katze schl\u00e4ft.</Tuv></Tu> "
                + "<Tu MatchPercent=\"0\"><Tuv Lang=\"EN-US\">The dog barks.</Tuv><Tuv Lang=\"DE-DE\"></Tuv></Tu></Raw></Body></TRADOStag>");
        Project p = ui.open(f);
        TTX ttx = p.getTTX();
        assertNotNull(ttx);
        assertNull(p.getXLIFF());
        // The target language keeps the upper case given in the file's UserSettings.
        assertEquals("DE-DE", ttx.getTargetLang());
        List units = ttx.getCurrentFile().getTransUnits();
        assertEquals(2, units.size());
        assertEquals("The cat sleeps.", ((TTXUnit) units.get(0)).getSourceText());
        assertEquals("Die Katze schl\u00e4ft.", ((TTXUnit) units.get(0)).getTargetText());
        assertEquals("The dog barks.", ((TTXUnit) units.get(1)).getSourceText());
        // converted to text, the TTX gives its target document
        ProjectUi.onEdt(() -> p.exportProject(3));
        // The exported text lands beside the TTX as memo.doc.txt, the .ttx extension replaced, and
        // must hold the target text but not the source.
        String text = ProjectUi.read(new File(tmp.getRoot(), "memo.doc.txt"));
        assertTrue(text, text.contains("Die Katze schl\u00e4ft."));
        assertFalse(text, text.contains("The cat sleeps."));
    }

    @Test(timeout = 60000)
    public void tmxOpensAsProjectOfItsUnits() throws Exception {
        File f = ProjectUi.write(tmp.newFile("pairs.tmx"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tmx version=\"1.4\"><header srclang=\"en-US\" datatype=\"plaintext\""
                + " segtype=\"sentence\" adminlang=\"en-US\" o-tmf=\"test\" creationtool=\"test\" creationtoolversion=\"1\"/><body>"
                + "<tu><tuv xml:lang=\"en-US\"><seg>The cat sleeps.</seg></tuv><tuv xml:lang=\"de-DE\"><seg>Die Katze schl\u00e4ft.</seg></tuv></tu>"
                + "<tu><tuv xml:lang=\"en-US\"><seg>The dog barks.</seg></tuv><tuv xml:lang=\"de-DE\"><seg>Der Hund bellt.</seg></tuv></tu>"
                + "</body></tmx>");
        // The preference languages are set before opening so they agree with the language pair in
        // the TMX.
        AppPreferences.fileSLang = "en-US";
        AppPreferences.fileTLang = "de-DE";
        Project p = ui.open(f);
        TMX tmx = p.getTMX();
        assertNotNull(tmx);
        assertNotNull(tmx.getView());
        assertNotNull(p.getTMXMemory());
        // Copied into a list so units can be taken by position; index 1 is the dog pair.
        List tus = new java.util.ArrayList(tmx.getTranslationUnits());
        assertEquals(2, tus.size());
        assertEquals("Der Hund bellt.", ((TMXUnit) tus.get(1)).getSegment("de-DE"));
        // converted to text, the memory gives its target segments
        ProjectUi.onEdt(() -> p.exportProject(3));
        // pairs.tmx exports to pairs.txt in the same folder, holding both targets.
        String text = ProjectUi.read(new File(tmp.getRoot(), "pairs.txt"));
        assertTrue(text, text.contains("Die Katze schl\u00e4ft."));
        assertTrue(text, text.contains("Der Hund bellt."));
    }

    @Test(timeout = 60000)
    public void txmlOpensWithScoresAsMatches() throws Exception {
        // The first segment has a target scored 100; the second has no target at all.
        File f = ProjectUi.write(tmp.newFile("page.html.txml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><txml locale=\"en-US\" targetlocale=\"de-DE\" file_name=\"page.html\">"
                + "<skeleton>&lt;p&gt;</skeleton><translatable blockId=\"1\">"
                + "<segment segmentId=\"1\"><source>The cat sleeps.</source><target score=\"100\">Die Katze schl\u00e4ft.</target></segment>"
                + "<segment segmentId=\"2\"><source>The dog barks.</source></segment></translatable></txml>");
        Project p = ui.open(f);
        XLIFF x = p.getXLIFF();
        assertTrue(x.isTXML);
        assertEquals("de-DE", x.getCurrentFile().getAttribute("target-language"));
        List units = units(x);
        assertEquals(2, units.size());
        XLIFFUnit first = (XLIFFUnit) units.get(0);
        assertEquals("Die Katze schl\u00e4ft.", first.getTargetText());
        // The score is kept both as the text '100%' and as the match value 100.
        assertEquals("100%", first.percent);
        assertEquals(100, first.getMatch());
        assertEquals("The dog barks.", ((XLIFFUnit) units.get(1)).getSourceText());
    }

    @Test(timeout = 60000)
    public void txmlTextBeforeCDATAIsKept() throws Exception {
        // Plain text 'Cats and ' comes before a CDATA section; both parts must join into one
        // source.
        File f = ProjectUi.write(tmp.newFile("note.html.txml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><txml locale=\"en-US\" targetlocale=\"de-DE\" file_name=\"note.html\">"
                + "<translatable blockId=\"1\"><segment segmentId=\"1\"><source>Cats and <![CDATA[dogs]]></source></segment></translatable></txml>");
        Project p = ui.open(f);
        assertEquals("Cats and dogs", ((XLIFFUnit) units(p.getXLIFF()).get(0)).getSourceText());
    }

    @Test(timeout = 60000)
    public void poDocumentBecomesOneUnitPerMessage() throws Exception {
        // A header entry with empty msgid, an untranslated message with a reference comment and a
        // translated message: three units in all.
        File po = ProjectUi.write(tmp.newFile("app.po"),
                "msgid \"\"\nmsgstr \"\"\n\"Content-Type: text/plain; charset=UTF-8\\n\"\n\n"
                + "#: main.c:1\nmsgid \"Open file\"\nmsgstr \"\"\n\n"
                + "msgid \"Save file\"\nmsgstr \"Datei speichern\"\n");
        // The format name is looked up from the .po extension through FormatChooser.
        String format = FormatChooser.getFormatType(FormatChooser.getDataTypeForExtension(".po"));
        // the configuration dialog marks a PO document's project as it takes the format
        Project p = ui.createProject(po, format, tmp.newFolder("poproject"), true);
        XLIFF x = p.getXLIFF();
        assertTrue(x.isPO);
        // the header entry is kept as a locked unit, for the export to write back
        List units = units(x);
        assertEquals(3, units.size());
        assertTrue(((XLIFFUnit) units.get(0)).locked);
        // The header takes index 0, so the messages sit at 1 and 2.
        assertEquals("Open file", ((XLIFFUnit) units.get(1)).getSourceText());
        assertEquals("Datei speichern", ((XLIFFUnit) units.get(2)).getTargetText());
    }

    @Test(timeout = 60000)
    public void poKeepsMsgidAfterPreviousMsgidCommentAndSinglePluralTranslation() throws Exception {
        // The '#|' line carries a previous msgid that must not replace the current one; the plural
        // entry has only msgstr[0], which becomes its target.
        File po = ProjectUi.write(tmp.newFile("prev.po"),
                "msgid \"\"\nmsgstr \"\"\n\"Content-Type: text/plain; charset=UTF-8\\n\"\n\n"
                + "#| msgid \"Open a file\"\nmsgid \"Open file\"\nmsgstr \"Datei \u00f6ffnen\"\n\n"
                + "msgid \"One file\"\nmsgid_plural \"%d files\"\nmsgstr[0] \"%d Dateien\"\n");
        String format = FormatChooser.getFormatType(FormatChooser.getDataTypeForExtension(".po"));
        List units = units(ui.createProject(po, format, tmp.newFolder("prevproject"), true).getXLIFF());
        // Index 0 is the header unit, so the two messages are at 1 and 2.
        assertEquals("Open file", ((XLIFFUnit) units.get(1)).getSourceText());
        assertEquals("Datei \u00f6ffnen", ((XLIFFUnit) units.get(1)).getTargetText());
        assertEquals("%d Dateien", ((XLIFFUnit) units.get(2)).getTargetText());
    }

    @Test(timeout = 60000)
    public void folderOpensAsOneProjectThatCanBeGlued() throws Exception {
        // Two XLIFF files and one text file; only the .xlf files become projects, listed a then b.
        File dir = tmp.newFolder("batch");
        ProjectUi.write(new File(dir, "a.xlf"), xliff12("a.txt", unit("1", "The cat sleeps.", null)));
        ProjectUi.write(new File(dir, "b.xlf"), xliff12("b.txt", unit("1", "The dog barks.", null) + unit("2", "The bird sings.", null)));
        ProjectUi.write(new File(dir, "notes.txt"), "not a project file");
        Project p = ui.open(dir);
        List projects = p.getProjects();
        assertNotNull(projects);
        assertEquals(2, projects.size());
        assertEquals(new File(dir, "a.xlf").getPath(), ((XLIFF) projects.get(0)).getPath());
        // The second project has ID 1, so IDs count from 0 in list order.
        assertEquals(1, ((XLIFF) projects.get(1)).getID());
        // the Documents dialog lists both files and offers to glue them
        JDialog d = ui.dialog(ProjectUi.bundle("DOCUMENTS"));
        // Document buttons number the files from 1 in project order.
        assertNotNull(findButton(d, "1. a.xlf"));
        assertNotNull(findButton(d, "2. b.xlf"));
        JButton glue = findButton(d, ProjectUi.bundle("GLUE ALL DOCUMENTS VIRTUALLY"));
        // Gluing joins the units of all documents: 1 from a.xlf and 2 from b.xlf make 3, with b's
        // second unit last.
        ProjectUi.onEdt(glue::doClick);
        ProjectUi.flush();
        assertTrue(p.superglue);
        List glued = p.getXLIFF().getView().getGluedUnits();
        assertEquals(3, glued.size());
        assertEquals("The bird sings.", ((XLIFFUnit) glued.get(2)).getSourceText());
    }

    @Test(timeout = 60000)
    public void documentsDialogSwitchesToTheChosenDocument() throws Exception {
        // One XLIFF with two file elements, each with a single unit.
        File f = ProjectUi.write(tmp.newFile("two.xlf"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\">"
                + "<file original=\"first.txt\" datatype=\"plaintext\" source-language=\"en-US\" target-language=\"de-DE\"><body>"
                + unit("1", "The cat sleeps.", null) + "</body></file>"
                + "<file original=\"second.txt\" datatype=\"plaintext\" source-language=\"en-US\" target-language=\"de-DE\"><body>"
                + unit("1", "The dog barks.", null) + "</body></file></xliff>");
        Project p = ui.open(f);
        // a project of several documents starts with the Documents dialog
        JDialog d = ui.dialog(ProjectUi.bundle("DOCUMENTS"));
        // Until a choice is made, the first file element is current.
        assertEquals("first.txt", p.getXLIFF().getCurrentFile().getAttribute("original"));
        // The label is built from the second file's short name, so the test follows however that
        // name is formed.
        JButton second = findButton(d, "2. " + ((translator.xliff.XliffFile) p.getXLIFF().getContentsFiles().get(1)).getShortName());
        assertNotNull(second);
        ProjectUi.onEdt(second::doClick);
        ProjectUi.flush();
        // Clicking a document closes the dialog and makes that file current, so units(...) now
        // reads its unit.
        assertFalse(d.isShowing());
        assertEquals("second.txt", p.getXLIFF().getCurrentFile().getAttribute("original"));
        assertEquals("The dog barks.", ((XLIFFUnit) units(p.getXLIFF()).get(0)).getSourceText());
    }

    @Test(timeout = 60000)
    public void templateKeepsSettingsForItsProject() throws Exception {
        // Templates go to a temporary folder, so no template of the real templates directory is
        // read or written.
        File templates = tmp.newFolder("templates");
        AppPreferences.templatesDirectory = templates.getPath();
        File project = tmp.newFile("client.xlf");
        ResourceLoader rl = ui.topui.getResourceLoader();
        // All template work runs on the event thread; the languages and punctuation set here are
        // what setCTPreferences records, and closing the template afterwards means the later load
        // must come from the saved mapping.
        ProjectUi.onEdt(() -> {
            AppPreferences.fileSLang = "en-GB";
            AppPreferences.fileTLang = "fr-FR";
            AppPreferences.punctuationString = ",;";
            ProjectTemplate pt = new ProjectTemplate(new File(templates, "Client.xml"));
            pt.createTemplateNode();
            pt.setCTPreferences();
            pt.saveTemplate();
            rl.addProjectTemplate(pt);
            // saving the session maps the project to the current template
            rl.saveProjectTemplate(project.getPath(), false);
            rl.closeProjectTemplate();
        });
        assertTrue(new File(templates, "Client.xml").isFile());
        // The preferences are reset to other values so the load visibly restores the template's.
        AppPreferences.fileSLang = "en-US";
        AppPreferences.fileTLang = "de-DE";
        AppPreferences.punctuationString = "";
        // One-element array, so a lambda run on the event thread can hand its result back.
        final boolean[] loaded = new boolean[1];
        ProjectUi.onEdt(() -> loaded[0] = rl.loadProjectTemplate(project.getPath()));
        assertTrue(loaded[0]);
        assertEquals("en-GB", AppPreferences.fileSLang);
        assertEquals("fr-FR", AppPreferences.fileTLang);
        // The stored ',;' comes back as the character class [\Q,;\E], quoted so each character is
        // taken literally.
        assertEquals("[\\Q,;\\E]", AppPreferences.punctuation);
        assertEquals("Client.xml", rl.getCurrentProjectTemplate().getName());
        // a project never mapped has no template
        ProjectUi.onEdt(() -> {
            rl.closeProjectTemplate();
            loaded[0] = rl.loadProjectTemplate(new File(tmp.getRoot(), "other.xlf").getPath());
        });
        assertFalse(loaded[0]);
        // a removed template no longer opens with its project
        ProjectUi.onEdt(() -> {
            // This load maps the template again, and removing the current template must then cut
            // the mapping.
            rl.loadProjectTemplate(project.getPath());
            rl.removeCurrentProjectTemplate();
            loaded[0] = rl.loadProjectTemplate(project.getPath());
        });
        assertFalse(loaded[0]);
    }

    /**
     * Writes each name with its content, in order, as UTF-8 entries; contents needs at least as
     * many entries as names.
     */
    private static void zip(File out, String[] names, String[] contents) throws Exception {
        try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(out))) {
            for (int i = 0; i < names.length; i++) {
                zos.putNextEntry(new java.util.zip.ZipEntry(names[i]));
                zos.write(contents[i].getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
    }

    /**
     * One unit with a single seg mark of the sentence and an empty target mark: segmented but
     * untranslated.
     */
    private static String sdlxliff(String original, String sentence) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<xliff xmlns:sdl=\"http://sdl.com/FileTypes/SdlXliff/1.0\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" version=\"1.2\">"
                + "<file original=\"" + original + "\" datatype=\"x-sdlfilterframework2\" source-language=\"en-US\" target-language=\"de-DE\">"
                + "<header/><body><trans-unit id=\"u1\"><source>" + sentence + "</source>"
                + "<seg-source><mrk mtype=\"seg\" mid=\"1\">" + sentence + "</mrk></seg-source>"
                + "<target><mrk mtype=\"seg\" mid=\"1\"></mrk></target></trans-unit></body></file></xliff>";
    }

    @Test(timeout = 60000)
    public void sdlppxPackageIsUnpackedBesideItAndOpensItsFiles() throws Exception {
        File pkg = tmp.newFile("job.sdlppx");
        // A project file plus two segmented files under de-DE/.
        zip(pkg, new String[] {"job.sdlproj", "de-DE/a.docx.sdlxliff", "de-DE/b.docx.sdlxliff"},
                new String[] {"<project/>", sdlxliff("a.docx", "The cat sleeps."), sdlxliff("b.docx", "The dog barks.")});
        Project p = ui.open(pkg);
        // The package is unpacked beside itself into a folder named after it without its
        // extension, and the project remembers the package path.
        File unpacked = new File(tmp.getRoot(), "job");
        assertEquals(pkg.getPath(), p.getPackagePath());
        assertTrue(new File(unpacked, "de-DE/b.docx.sdlxliff").isFile());
        List projects = p.getProjects();
        assertEquals(2, projects.size());
        XLIFF b = (XLIFF) projects.get(1);
        assertTrue(b.isStudioXLIFF);
        assertEquals("The dog barks.", ((XLIFFUnit) units(b).get(0)).getSourceText());
        // several files: the Documents dialog lets the translator pick one
        JDialog d = ui.dialog(ProjectUi.bundle("DOCUMENTS"));
        assertNotNull(findButton(d, "2. b.docx.sdlxliff"));
        // Disposed so the dialog does not stay open into the next test.
        ProjectUi.onEdt(d::dispose);
    }

    @Test(timeout = 60000)
    public void mqxlzIsReadFromItsArchiveAndFinalizedBackIntoIt() throws Exception {
        File pkg = tmp.newFile("order.mqxlz");
        // One XLIFF entry whose first unit is confirmed at 100 and whose second is not started but
        // already has a target.
        zip(pkg, new String[] {"document.mqxliff"}, new String[] {
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><xliff version=\"1.2\" xmlns=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:mq=\"MQXliff\">"
            + "<file original=\"order.docx\" datatype=\"x-mqxliff\" source-language=\"en-US\" target-language=\"de-DE\">"
            + "<header><tool tool-id=\"MQ\" tool-name=\"MemoQ\"/></header><body>"
            + "<trans-unit id=\"1\" mq:status=\"ManuallyConfirmed\" mq:percent=\"100\"><source>The cat sleeps.</source><target>Die Katze schl\u00e4ft.</target></trans-unit>"
            + "<trans-unit id=\"2\" mq:status=\"NotStarted\"><source>The dog barks.</source><target>Der Hund bellt.</target></trans-unit>"
            + "</body></file></xliff>"});
        Project p = ui.open(pkg);
        XLIFF x = p.getXLIFF();
        assertTrue(x.isMQXLIFF);
        XLIFFUnit first = (XLIFFUnit) units(x).get(0);
        // 'ManuallyConfirmed' reads as state 1, 'NotStarted' as 0, and mq:percent as match 100.
        assertEquals(1, first.getState());
        assertEquals(100, first.getMatch());
        assertEquals(0, ((XLIFFUnit) units(x).get(1)).getState());
        finalizeProject();
        // the archive holds the finalized XLIFF under its own entry name
        try (java.util.zip.ZipFile zf = new java.util.zip.ZipFile(pkg)) {
            java.util.zip.ZipEntry e = zf.getEntry("document.mqxliff");
            assertNotNull(e);
            String xml = new String(zf.getInputStream(e).readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            // The not-started status must be gone from the rewritten entry while the target text
            // stays.
            assertFalse(xml, xml.contains("NotStarted"));
            assertTrue(xml, xml.contains("Der Hund bellt."));
        }
    }

    @Test(timeout = 60000)
    public void unreadableProjectFileIsReported() throws Exception {
        // Unclosed elements make the XML unparsable.
        File f = ProjectUi.write(tmp.newFile("broken.xlf"), "<xliff version=\"1.2\"><file><body><trans-unit>");
        ui.messages.clear();
        ui.open(f);
        // The report begins with the file name and ': ', and the status bar then shows the failure
        // text.
        ProjectUi.waitFor("report", () -> ui.messages.stream().anyMatch(m -> m.startsWith("broken.xlf: ")));
        assertEquals(ProjectUi.bundle("PROJECT FAILED TO LOAD!"), ui.topui.getMainStatusBar().getText());
    }

    @Test(timeout = 60000)
    public void documentIsRemovedFromTheProject() throws Exception {
        // Two text documents give two files in one project; their names in the dialog carry the
        // _en-US suffix.
        File docs = tmp.newFolder("docs");
        ProjectUi.write(new File(docs, "one.txt"), "One cat.");
        ProjectUi.write(new File(docs, "two.txt"), "Two dogs.");
        Project p = ui.createProject(docs, "Text (*.txt)", tmp.newFolder("project"));
        assertEquals(2, p.getXLIFF().getFiles().size());
        javax.swing.SwingUtilities.invokeLater(p::showRemoveFiles);
        JDialog d = ui.dialog(ProjectUi.bundle("REMOVE DOCUMENT"));
        JButton two = findButton(d, "two_en-US.txt");
        assertNotNull(two);
        // The second document's skeleton is opened in a tab first, so its removal can be seen to
        // close that tab.
        ProjectUi.onEdt(() -> p.openSkeleton((translator.xliff.XliffFile) p.getXLIFF().getFiles().get(1)));
        assertTrue(ui.topui.getTabView().tabExists("two_en-US.txt"));
        ProjectUi.onEdt(two::doClick);
        ProjectUi.flush();
        List files = p.getXLIFF().getFiles();
        assertEquals(1, files.size());
        assertEquals("one_en-US.txt", ((translator.xliff.XliffFile) files.get(0)).getShortName());
        // its source document is closed with it
        assertFalse(ui.topui.getTabView().tabExists("two_en-US.txt"));
        // The saved project file must keep the first document and no longer name the second.
        String saved = ProjectUi.read(new File(p.getProjectPath()));
        assertTrue(saved.contains("One cat."));
        assertFalse(saved, saved.contains("two_en-US.txt"));
    }

    @Test(timeout = 60000)
    public void documentOfTheSameNameIsAddedAsCopy() throws Exception {
        // Two documents of the same name, story.txt, in different folders.
        File first = ProjectUi.write(new File(tmp.newFolder("v1"), "story.txt"), "The cat sleeps.");
        File second = ProjectUi.write(new File(tmp.newFolder("v2"), "story.txt"), "The dog barks.");
        Project p = ui.createProject(first, "Text (*.txt)", tmp.newFolder("project"));
        // Project › Add document: the dashboard takes the document into a new file of the project
        ProjectUi.onEdt(() -> {
            // A new file is made, pointed at the second document and added, as the dashboard would
            // do; the name clash yields Copy_story_en-US.txt.
            p.createFile(true);
            translator.xliff.XliffFile file = ui.topui.getDashboardView().getProjectFile();
            file.setAttribute("original", second.getPath());
            ui.topui.getDashboardView().closeDashboard();
            p.getXLIFF().getMenu().createProjectFile(file, true);
        });
        // with two documents the Documents dialog asks which one to work on
        JDialog d = ui.dialog(ProjectUi.bundle("DOCUMENTS"));
        JButton copy = findButton(d, "2. Copy_story_en-US.txt");
        assertNotNull(copy);
        ProjectUi.onEdt(copy::doClick);
        ProjectUi.flush();
        List files = p.getXLIFF().getFiles();
        assertEquals(2, files.size());
        translator.xliff.XliffFile added = (translator.xliff.XliffFile) files.get(1);
        // The chosen document becomes current; trim allows for whitespace left around the
        // sentence.
        assertEquals(added, p.getXLIFF().getCurrentFile());
        assertEquals("The dog barks.", ((XLIFFUnit) added.getBody().getTransUnits().get(0)).getSourceText().trim());
        // both documents are in the one project file
        String saved = ProjectUi.read(new File(p.getProjectPath()));
        assertTrue(saved, saved.contains("Copy_story_en-US.txt"));
    }
}
