/*
 * Drives one shared main window through ProjectUi to build a small translated project for each
 * test in a temporary folder, then runs the export, preview, conversion, clipboard, replacement
 * and review actions and checks the files, messages and project content they produce. Before an
 * action that asks for a file, the test queues the answer in ui.chooserFiles, and it polls
 * ui.messages for the message that marks the end of the action. Actions that wait for a chooser or
 * a message are posted with invokeLater, so the test thread stays free to poll. The others run
 * through onEdt. The window lives for the whole class, while each project is closed after its
 * test.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.xliff.XLIFFUnit;

/**
 * Export, preview and conversion of a project through the Project › Export and exchange actions
 * (WorkflowView, Project.exportProject). Needs a display (Xvfb).
 */
public class ExportProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because the main view is started once for the class; the per-test state it carries is
     * reset in quiet().
     */
    private static ProjectUi ui;

    /**
     * Two sentences, so the text format gives two segments; translatedProject translates only the
     * first.
     */
    private static final String SOURCE = "The cat sleeps. The dog barks.";
    /**
     * Holds a non-ASCII letter, so the exported files also show that the encoding survived.
     */
    private static final String FIRST_TARGET = "Die Katze schl\u00e4ft.";

    @BeforeClass
    public static void startMainView() throws Exception {
        ui = ProjectUi.start();
    }

    /** Closed while its files are still there (the project is saved as it closes). */
    @After
    public void closeProject() throws Exception {
        // Runs on the event thread, and in JUnit 4 it runs before the TemporaryFolder rule deletes
        // the folder, so the save on closing still finds its files.
        ProjectUi.onEdt(ui::closeProject);
    }

    @AfterClass
    public static void disposeMainView() throws Exception {
        // Guards against a start that failed before ui was assigned.
        if (ui != null) {
            ui.close();
        }
    }

    @Before
    public void quiet() {
        // Without clearing, a message or an unused chooser answer left by an earlier test could
        // satisfy this test's waits or answer its choosers.
        ui.messages.clear();
        ui.chooserFiles.clear();
    }

    /** A project of a text document whose first segment is translated and saved. */
    private Project translatedProject(String docName) throws Exception {
        File doc = ProjectUi.write(new File(tmp.newFolder("in"), docName), SOURCE);
        // The project files go in a folder separate from the input document, so an export can be
        // checked apart from the source.
        Project p = ui.createProject(doc, "Text (*.txt)", tmp.newFolder("project"));
        ui.translate(p, 0, "The cat sleeps.", FIRST_TARGET);
        XLIFFUnit first = (XLIFFUnit) p.getXLIFF().getCurrentFile().getBody().getTransUnits().get(0);
        assertEquals(FIRST_TARGET, first.getTargetText());
        // Saved so that tests reading the project file from disk find the first target in it.
        ProjectUi.onEdt(() -> p.saveProject(false));
        return p;
    }

    private static void waitForFile(File f) throws Exception {
        // A non-zero length is required, so a file that has been created but not yet written does
        // not end the wait.
        ProjectUi.waitFor(f.getName(), () -> f.isFile() && f.length() > 0);
    }

    @Test(timeout = 60000)
    public void currentDocumentIsExportedWhereChosen() throws Exception {
        Project p = translatedProject("story.txt");
        File out = new File(tmp.getRoot(), "story_de.txt");
        ui.chooserFiles.add(out);
        // The file queued just above answers the chooser that the export opens.
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().export());
        waitForFile(out);
        // The untranslated second segment is exported as its source text, giving "Die Katze
        // schläft. The dog barks.".
        assertEquals(FIRST_TARGET + " The dog barks.", ProjectUi.read(out).trim());
        ProjectUi.waitFor("completion", () -> ui.messages.contains(ProjectUi.bundle("EXPORT COMPLETED")));
        // The project file on disk also holds the translation.
        assertTrue(ProjectUi.read(new File(p.getProjectPath())).contains(FIRST_TARGET));
    }

    @Test(timeout = 60000)
    public void poPluralTranslationOnSeveralLinesIsExportedAsOneForm() throws Exception {
        // The plural msgstr[1] is written as an empty string followed by two continuation strings,
        // which together read "%d Dateien wurden gespeichert".
        File po = ProjectUi.write(new File(tmp.newFolder("po"), "app.po"),
                "msgid \"\"\nmsgstr \"\"\n\"Content-Type: text/plain; charset=UTF-8\\n\"\n\n"
                + "msgid \"One file was saved\"\nmsgid_plural \"%d files were saved\"\n"
                + "msgstr[0] \"Eine Datei wurde gespeichert\"\nmsgstr[1] \"\"\n\"%d Dateien wurden \"\n\"gespeichert\"\n");
        // The format name is looked up from the ".po" extension instead of being written out.
        String format = FormatChooser.getFormatType(FormatChooser.getDataTypeForExtension(".po"));
        ui.createProject(po, format, tmp.newFolder("project"), true);
        File out = new File(tmp.getRoot(), "app_de.po");
        ui.chooserFiles.add(out);
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().export());
        waitForFile(out);
        String s = ProjectUi.read(out);
        // The continuation lines must come out joined into a single msgstr[1] line.
        assertTrue(s, s.contains("msgstr[1] \"%d Dateien wurden gespeichert\""));
        // Only the two plural forms of the input may appear in the output.
        assertFalse(s, s.contains("msgstr[2]"));
    }

    @Test(timeout = 60000)
    public void exportNeverOverwritesTheSourceDocument() throws Exception {
        Project p = translatedProject("story.txt");
        // The skeleton reference is the path of the original document, so choosing it as the
        // target aims the export at the source.
        File source = new File(p.getSkeletonReference());
        ui.chooserFiles.add(source);
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().export());
        ProjectUi.waitFor("refusal", () -> ui.messages.stream().anyMatch(m -> m.startsWith("Never overwrite")));
        // After the refusal, the source still holds its original text.
        assertEquals(SOURCE, ProjectUi.read(source));
    }

    @Test(timeout = 60000)
    public void allDocumentsAreExportedIntoTheChosenFolder() throws Exception {
        File docs = tmp.newFolder("docs");
        ProjectUi.write(new File(docs, "one.txt"), "One cat.");
        ProjectUi.write(new File(docs, "two.txt"), "Two dogs.");
        Project p = ui.createProject(docs, "Text (*.txt)", tmp.newFolder("project"));
        List files = p.getProjectFiles();
        // Each document in the folder becomes one project file.
        assertEquals(2, files.size());
        File target = tmp.newFolder("target");
        ui.chooserFiles.add(target);
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().exportAll(false));
        ProjectUi.waitFor("completion", () -> ui.messages.contains(ProjectUi.bundle("EXPORT COMPLETED")));
        // the project copies are named "one_en-US.txt"; the exports lose the language again
        assertEquals(2, target.list().length);
        // Neither document is translated, so each export holds its source text.
        assertEquals("One cat.", ProjectUi.read(new File(target, "one.txt")).trim());
        assertEquals("Two dogs.", ProjectUi.read(new File(target, "two.txt")).trim());
    }

    @Test(timeout = 60000)
    public void exportWithNotesIsRefusedForTextDocuments() throws Exception {
        translatedProject("story.txt");
        File out = new File(tmp.getRoot(), "notes.txt");
        ui.chooserFiles.add(out);
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().exportWithNotes());
        String only = ProjectUi.bundle("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS");
        ProjectUi.waitFor("refusal", () -> ui.messages.contains(only));
        // The refusal happens before anything is written to the chosen file.
        assertFalse(out.exists());
    }

    @Test(timeout = 60000)
    public void previewIsWrittenBesideTheSourceDocument() throws Exception {
        Project p = translatedProject("story.txt");
        // The preview name comes from the resource bundle, so the test follows the user's locale.
        File preview = new File(new File(p.getSkeletonReference()).getParentFile(), ProjectUi.bundle("PREVIEW") + ".txt");
        // Run with onEdt because preview writes beside the source without asking for a file.
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().preview());
        waitForFile(preview);
        assertEquals(FIRST_TARGET + " The dog barks.", ProjectUi.read(preview).trim());
    }

    @Test(timeout = 60000)
    public void projectConvertsToHtmlTextAndTmx() throws Exception {
        Project p = translatedProject("story.txt");
        File xlf = new File(p.getProjectPath());
        File dir = xlf.getParentFile();
        // Drops the last four characters, so a name such as "a.xlf" gives "a".
        String base = xlf.getName().substring(0, xlf.getName().length() - 4);

        // Formats 2 (HTML) and 3 (text) are written beside the project file under the same base
        // name, without a chooser.
        ProjectUi.onEdt(() -> ui.topui.getProjectView().exportProjectAs(2));
        File html = new File(dir, base + ".html");
        waitForFile(html);
        String h = ProjectUi.read(html);
        // the grid of the document's segments as the project view shows them
        assertTrue(h, h.contains(new File(p.getSkeletonReference()).getName()));
        assertTrue(h, h.contains("<p>" + FIRST_TARGET + "</p>"));

        ProjectUi.onEdt(() -> ui.topui.getProjectView().exportProjectAs(3));
        File text = new File(dir, base + ".txt");
        waitForFile(text);
        assertTrue(ProjectUi.read(text), ProjectUi.read(text).contains(FIRST_TARGET));

        File tmx = new File(tmp.getRoot(), "story.tmx");
        ui.chooserFiles.add(tmx);
        // Format 1 asks for its target through a chooser, so it is posted with invokeLater and
        // answered from the queue.
        SwingUtilities.invokeLater(() -> ui.topui.getProjectView().exportProjectAs(1));
        waitForFile(tmx);
        String t = ProjectUi.read(tmx);
        assertTrue(t, t.contains("<seg>The cat sleeps.</seg>"));
        assertTrue(t, t.contains("<seg>" + FIRST_TARGET + "</seg>"));
        // only translated segments become memory units
        assertFalse(t, t.contains("The dog barks."));
    }

    @Test(timeout = 60000)
    public void clipboardProjectExportsItsTranslationToTheClipboard() throws Exception {
        Project p = translatedProject("story.txt");
        File xlf = new File(p.getProjectPath());
        // a project made from copied text carries the clipboard datatype
        p.getXLIFF().getCurrentFile().setAttribute("datatype", "x-clipboard");
        ProjectUi.onEdt(() -> p.saveProject(false));
        // Reopened from disk so that the changed datatype is read back.
        Project q = ui.open(xlf);
        assertEquals(3, q.mode);
        java.awt.datatransfer.Clipboard cb = java.awt.Toolkit.getDefaultToolkit().getSystemClipboard();
        javax.swing.JMenuItem export = null;
        // The export item is found through the component names of the menu and its submenu.
        for (java.awt.Component c : ui.topui.getProjectView().getMenu().getMenuComponents()) {
            if (c instanceof javax.swing.JMenu && "MenuExport".equals(c.getName())) {
                for (java.awt.Component k : ((javax.swing.JMenu) c).getMenuComponents()) {
                    if ("MenuProjectExportCurrentDocument".equals(k.getName())) {
                        export = (javax.swing.JMenuItem) k;
                    }
                }
            }
        }
        ProjectUi.onEdt(export::doClick);
        // getData throws while the clipboard holds no string, and the lambda treats that as not
        // ready yet.
        ProjectUi.waitFor("clipboard", () -> {
            try {
                return String.valueOf(cb.getData(java.awt.datatransfer.DataFlavor.stringFlavor)).startsWith(FIRST_TARGET);
            } catch (Exception e) {
                return false;
            }
        });
        // every target, one a line; an untranslated segment gives an empty line
        assertEquals(FIRST_TARGET + "\n\n", cb.getData(java.awt.datatransfer.DataFlavor.stringFlavor));
    }

    @Test(timeout = 60000)
    public void replacedDocumentKeepsTheTranslationsOfItsUnchangedSegments() throws Exception {
        Project p = translatedProject("story.txt");
        // The new version keeps the first sentence and replaces the second.
        File newVersion = ProjectUi.write(new File(tmp.newFolder("v2"), "story.txt"), "The cat sleeps. The bird sings.");
        translator.xliff.XliffFile file = p.getXLIFF().getCurrentFile();
        ProjectUi.onEdt(() -> {
            // All the steps of the replacement run in one event-thread task, in this order.
            p.replaceFile();
            // the dashboard's document area takes the new version
            file.setAttribute("original", newVersion.getPath());
            ui.topui.getDashboardView().closeDashboard();
            p.getXLIFF().getMenu().replaceProjectFile(file);
        });
        // Waits until the units have been rebuilt from the new version, with "The bird sings." as
        // the second unit.
        ProjectUi.waitFor("new segments", () -> file.getBody().getTransUnits().size() == 2
                && ((XLIFFUnit) file.getBody().getTransUnits().get(1)).getSourceText().trim().equals("The bird sings."));
        // The unchanged first segment gets its old translation back.
        ProjectUi.waitFor("old translation", () -> FIRST_TARGET.equals(((XLIFFUnit) file.getBody().getTransUnits().get(0)).getTargetText()));
        // the insertion is over when the replacement memory is out of the memory list again
        ProjectUi.waitFor("insertion done", () -> ui.topui.getMemoryView().getLocalMemories().isEmpty());
        // The new sentence had no earlier translation, so its target stays empty.
        assertEquals("", ((XLIFFUnit) file.getBody().getTransUnits().get(1)).getTargetText());
        // the old version's document is closed: only the new one is open under the name, and the
        // project closes cleanly
        ProjectUi.onEdt(() -> assertFalse(ui.topui.getTabView().tabExists("story_en-US.txt*")));
        // Closed inside the test so that a failure while closing fails this test.
        ProjectUi.onEdt(ui::closeProject);
    }

    @Test(timeout = 60000)
    public void bilingualDocumentGoesOutForReviewAndComesBack() throws Exception {
        Project p = translatedProject("story.txt");
        File out = new File(tmp.getRoot(), "review.docx");
        ui.chooserFiles.add(out);
        // The bilingual document is written to the queued review.docx.
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().exportToExternalView(false));
        ProjectUi.waitFor("completion", () -> ui.messages.contains(ProjectUi.bundle("EXPORT COMPLETED")));
        // the reviewer changes the translation in the table
        File reviewed = new File(tmp.getRoot(), "reviewed.docx");
        // Copies every entry of the docx into a new archive, editing only the main document part,
        // to stand in for the reviewer's change.
        try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(out);
                java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(reviewed))) {
            for (java.util.zip.ZipEntry e : java.util.Collections.list(in.entries())) {
                byte[] b = in.getInputStream(e).readAllBytes();
                if (e.getName().equals("word/document.xml")) {
                    String xml = new String(b, java.nio.charset.StandardCharsets.UTF_8);
                    // Checks that the target is there before replacing it, so the replacement
                    // cannot silently match nothing.
                    assertTrue(xml, xml.contains(FIRST_TARGET));
                    b = xml.replace(FIRST_TARGET, "Die Katze ruht.").getBytes(java.nio.charset.StandardCharsets.UTF_8);
                }
                zos.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
                zos.write(b);
                zos.closeEntry();
            }
        }
        // Clears the export's messages so that only messages from the import remain in the list.
        ui.messages.clear();
        ui.chooserFiles.add(reviewed);
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().importFromExternalView());
        ProjectUi.waitFor("import", () -> ui.messages.contains(ProjectUi.bundle("IMPORT COMPLETED")));
        XLIFFUnit first = (XLIFFUnit) p.getXLIFF().getCurrentFile().getBody().getTransUnits().get(0);
        // The reviewed text replaces the first target in memory.
        assertEquals("Die Katze ruht.", first.getTargetText());
        // The import also saves the change to the project file.
        assertTrue(ProjectUi.read(new File(p.getProjectPath())).contains("Die Katze ruht."));
    }
}
