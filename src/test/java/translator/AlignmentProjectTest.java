/*
 * Drives the main window on the event thread to check two project modes. The alignment test builds
 * a project from an English and a German text, opens a one-unit memory, joins and starts the two
 * documents, and adds a pair. It then checks the memory grows by one and the next pair appears.
 * The image test types a sentence pair for a PNG document and exports an HTML .doc. One ProjectUi
 * window is shared by every test in the class. After each test the project, memories and
 * aligned-file preference are cleared, so the tests do not depend on each other.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import translator.tmx.Memory;
import translator.xliff.XliffFile;

/**
 * Dashboard › Align two documents: a project of the first document with the second one as
 * its aligned document; the alignment bar stores the pairs in the open memory. Dashboard ›
 * Translate a paper or image document. Needs a display.
 */
public class AlignmentProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by every test: started once and closed once after the class.
     */
    private static ProjectUi ui;

    @BeforeClass
    public static void startMainView() throws Exception {
        ui = ProjectUi.start();
    }

    @AfterClass
    public static void disposeMainView() throws Exception {
        if (ui != null) {
            ui.close();
        }
    }

    @Before
    public void quiet() {
        // Clears earlier messages and queued chooser answers, so waits on ui.messages only see
        // this test's output.
        ui.messages.clear();
        ui.chooserFiles.clear();
    }

    @After
    public void closeProject() throws Exception {
        ProjectUi.onEdt(() -> {
            ui.closeProject();
            ui.topui.getMemoryView().removeAllMemories();
            AppPreferences.alignedFile = "";
        });
    }

    /**
     * As ProjectUi.createProject, with what the project dialog sets in its alignment mode (4) when
     * a second document is given: the project aligns and remembers the aligned document.
     */
    private Project alignmentProject(File doc, File doc2, File projectDir) throws Exception {
        // Plain-text format in mode 1; passing doc2 makes project() switch alignment on.
        return project(doc, doc2, projectDir, "Text (*.txt)", 1);
    }

    private Project project(File doc, File doc2, File projectDir, String format, int mode) throws Exception {
        // A one-element array carries the project out of the lambda, which runs on the event
        // thread because it touches Swing components.
        final Project[] made = new Project[1];
        ProjectUi.onEdt(() -> {
            AppPreferences.projectDirectory = projectDir.getPath();
            AppPreferences.fileSLang = "en-US";
            AppPreferences.fileTLang = "de-DE";
            AppPreferences.format = format;
            ProjectView pv = ui.topui.getProjectView();
            ui.closeProject();
            pv.startProject();
            Project p = pv.getProject();
            DashboardView dashboard = ui.topui.getDashboardView();
            XliffFile file = dashboard.getProjectFile();
            file.setAttribute("original", doc.getPath());
            file.setAttribute("source-language", "en-US");
            file.setAttribute("target-language", "de-DE");
            file.setAttribute("datatype", FormatChooser.getDataType(format));
            // The file takes its tool id from the first tool in the header, and
            // AppPreferences.tool is set to match.
            XMLElement tool = (XMLElement) file.getHeader().getTools().get(0);
            file.setAttribute("tool-id", tool.getAttribute("tool-id"));
            AppPreferences.tool = tool.getAttribute("tool-id");
            p.mode = mode;
            if (doc2 != null) {
                p.align = true;
                AppPreferences.alignedFile = doc2.getPath();
            }
            // The dashboard is closed before createProjectFile builds the project from the
            // prepared file.
            dashboard.closeDashboard();
            p.getXLIFF().getMenu().createProjectFile(file, false);
            made[0] = p;
        });
        // Waits for queued events, so the returned project has finished setting up.
        ProjectUi.flush();
        return made[0];
    }

    private File tmx(String name, String src, String tgt) throws Exception {
        // Writes a TMX with one English to German unit. The memory therefore starts with a loaded
        // size of 1, and any growth can be counted exactly.
        return ProjectUi.write(new File(tmp.getRoot(), name), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<tmx version=\"1.4\"><header creationtool=\"test\" srclang=\"en-US\" segtype=\"sentence\""
                + " o-tmf=\"TMX\" adminlang=\"en\" datatype=\"plaintext\"/><body>\n"
                + "<tu><tuv xml:lang=\"en-US\"><seg>" + src + "</seg></tuv><tuv xml:lang=\"de-DE\"><seg>" + tgt
                + "</seg></tuv></tu>\n</body></tmx>\n");
    }

    private Memory openMemory(File f) throws Exception {
        // The OK press is armed before the memory starts. startMemory is posted with invokeLater
        // so its dialog cannot block the test thread, and join waits for the press.
        Thread ok = EditorTestBase.pressWhenShown(ProjectUi.bundle("OK"));
        SwingUtilities.invokeLater(() -> ui.topui.getResourceLoader().startMemory(f.getPath(), false));
        ok.join();
        List mems = ui.topui.getMemoryView().getLocalMemories();
        // Waits until the first local memory has its TMX loaded with at least one unit.
        ProjectUi.waitFor("the memory", () -> !mems.isEmpty() && ((Memory) mems.get(0)).getTMX() != null
                && ((Memory) mems.get(0)).getTMX().getTUMap().getLoadedSize() > 0);
        Thread.sleep(200);
        ProjectUi.flush();
        return (Memory) mems.get(0);
    }

    /**
     * The new project asks for the documents tab; once the two documents are joined side by
     * side (View › Join tabs) and started, Add to memory stores the source segment with the aligned
     * segment of the second document and shows the next pair.
     */
    @Test(timeout = 60000)
    public void alignedPairsGoIntoTheMemory() throws Exception {
        File in = tmp.newFolder("in");
        File doc = ProjectUi.write(new File(in, "en.txt"), "The cat sleeps. The dog barks.");
        File doc2 = ProjectUi.write(new File(in, "de.txt"), "Die Katze schl\u00e4ft. Der Hund bellt.");
        alignmentProject(doc, doc2, tmp.newFolder("project"));
        // The new alignment project asks for the documents tab before anything else can go on.
        ProjectUi.waitFor("the prompt", () -> ui.messages.contains(ProjectUi.bundle("SELECT DOCUMENTS TAB FOR ALIGNMENT!")));
        Thread.sleep(200);
        ProjectUi.flush();
        Memory m = openMemory(tmx("Aligned.tmx", "The bird sings.", "Der Vogel singt."));

        // Joins the two documents' tabs side by side by the names shown, then starts the workflow.
        ProjectUi.onEdt(() -> ui.topui.synchronizeViews("en_en-US.txt", "de_de-DE.txt"));
        ProjectUi.flush();
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().start());
        ProjectUi.flush();
        // the Alignment menu joins the menu bar (which has fewer than eight menus here)
        javax.swing.JMenuBar bar = ui.topui.getJMenuBar();
        boolean alignMenu = false;
        for (int i = 0; i < bar.getMenuCount(); i++) {
            // getMenu returns null for entries that are not JMenus, so those are skipped while
            // looking for the Alignment title.
            alignMenu |= bar.getMenu(i) != null && ProjectUi.bundle("ALIGNMENT").equals(bar.getMenu(i).getText());
        }
        assertTrue(alignMenu);
        // The first sentence of each document forms the first pair.
        assertEquals("The cat sleeps.", ui.topui.getSourcePane().getText());
        assertEquals("Die Katze schl\u00e4ft.", ui.topui.getTargetPane().getText());

        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().add(1, false));
        ProjectUi.waitFor("the next pair", () -> "The dog barks.".equals(ui.topui.getSourcePane().getText()));
        assertEquals("Der Hund bellt.", ui.topui.getTargetPane().getText());
        // Two units: the one from the TMX plus the pair just added.
        assertEquals(2, m.getTMX().getTUMap().getLoadedSize());
        assertNotNull(EditorTestBase.lookUp(m, "The cat sleeps.").getPerfectTranslationUnit());
    }

    /**
     * An image document opens as a mode 2 project; the sentences typed into the panes become
     * segments and Export writes the typed translation as a word-processor (HTML) document.
     */
    @Test(timeout = 60000)
    public void typedTranslationOfAnImageIsExported() throws Exception {
        File img = new File(tmp.newFolder("in"), "page.png");
        // A blank 40×20 PNG is enough to act as an image document.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", img);
        Project p = project(img, null, tmp.newFolder("project"), "Image (.*jpg/gif/bmp/png) or Paper", 2);
        // Waits until the project has posted at least two messages before typing.
        ProjectUi.waitFor("the hint", () -> ui.messages.size() >= 2);
        ProjectUi.onEdt(() -> {
            ui.topui.getSourcePane().setText("The cat sleeps.");
            ui.topui.getTargetPane().setText("Die Katze schl\u00e4ft.");
        });
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().add(0, false));
        ProjectUi.flush();
        // The typed pair becomes the current file's only trans-unit.
        assertEquals(1, p.getXLIFF().getCurrentFile().getBody().getTransUnits().size());

        int before = AppPreferences.imageExport;
        // Export setting 0 is forced here, and the finally block puts the old value back. With it,
        // the export below is read as HTML.
        AppPreferences.imageExport = 0;
        try {
            File out = new File(tmp.getRoot(), "page_de.doc");
            // The queued file answers the export's file chooser.
            ui.chooserFiles.add(out);
            // Posted with invokeLater so the export's dialogs do not block the test thread, which
            // polls for the written file.
            SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().export());
            ProjectUi.waitFor("the export", () -> out.isFile() && out.length() > 0);
            Thread.sleep(200);
            String html = ProjectUi.read(out);
            // Only the typed German sentence may appear, as its own paragraph; the English source
            // must not.
            assertTrue(html, html.contains("<p>Die Katze schl\u00e4ft.</p>") && !html.contains("The cat"));
        } finally {
            AppPreferences.imageExport = before;
        }
    }
}
