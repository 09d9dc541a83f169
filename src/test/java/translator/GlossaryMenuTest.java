/*
 * Drives the glossary features end to end through the menus of one main view that is shared by
 * every test. Each test builds a fresh two-segment project and adds or creates a glossary through
 * the chooser and the information dialog. It then acts on segments and checks the MatchBoard, the
 * target pane, the message list or the saved file. The shared state is the static ui with its
 * messages and chooserFiles, plus the infos list. quiet clears that state before each test, and
 * closeProject leaves no project or glossary behind, so glossary() can take index 0 as the new
 * one.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Glossaries through the Glossary and Action menus: new and added glossaries go through
 * the chooser and the glossary information dialog, terms through GlossaryNewEntryEditor, and the
 * look-up shows in the MatchBoard. Needs a display (Xvfb).
 */
public class GlossaryMenuTest {

    /**
     * Gives each test its own document, project folder and glossary files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Started once in startMainView and closed once, so each test must leave it without a project
     * or glossary.
     */
    private static ProjectUi ui;
    /**
     * Info files registered by glossary(), deleted after the test; JUnit makes a new instance for
     * each test, so the list starts empty.
     */
    private final List<File> infos = new ArrayList<>();

    @BeforeClass
    public static void startMainView() throws Exception {
        ui = ProjectUi.start();
    }

    @AfterClass
    public static void disposeMainView() throws Exception {
        // Null when ProjectUi.start failed, and then there is nothing to close.
        if (ui != null) {
            ui.close();
        }
    }

    @Before
    public void quiet() {
        // A message or queued chooser file left by an earlier test would otherwise satisfy a
        // waitFor or feed the next chooser.
        ui.messages.clear();
        ui.chooserFiles.clear();
    }

    /** The glossaries go with the project; their info files written into the install folder go too. */
    @After
    public void closeProject() throws Exception {
        ProjectUi.onEdt(() -> {
            ui.closeProject();
            ResourceView rv = ui.topui.getResourceView();
            // Walks a copy, so removing from the view does not change the list being iterated.
            for (Object g : new ArrayList<Object>(rv.getGlossaries())) {
                rv.removeGlossary((GlossaryResource) g);
            }
        });
        // The result of delete is ignored, so a file the program never wrote is no failure.
        for (File f : infos) {
            f.delete();
        }
    }

    private Project project() throws Exception {
        // Splits into segment #0 "The red car stops." and segment #1 "The blue car waits.", which
        // the tests enter by those ids.
        File doc = ProjectUi.write(new File(tmp.newFolder("in"), "doc.txt"), "The red car stops. The blue car waits.");
        return ui.createProject(doc, "Text (*.txt)", tmp.newFolder("project"));
    }

    /**
     * Matched by component name rather than text, so the lookup does not depend on the language
     * bundle.
     */
    private static JMenuItem glossaryItem(String name) {
        JMenu menu = ui.topui.getResourceView().getGlossaryMenu();
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && name.equals(c.getName())) {
                return (JMenuItem) c;
            }
        }
        throw new AssertionError("no glossary menu item " + name);
    }

    /** Glossary › New or Add: the chooser takes the file, the information dialog is confirmed. */
    private GlossaryResource glossary(String item, String title, File file) throws Exception {
        // For "cars.txt" this is "cars.res"; the file name must contain a dot, or substring gets
        // -1 and throws.
        infos.add(new File(AppPreferences.packagePath + "infos/resources/Glossaries/"
                + file.getName().substring(0, file.getName().lastIndexOf('.')) + ".res"));
        // Queued before the click, so the chooser opened by the menu item takes this file.
        ui.chooserFiles.add(file);
        // Posted rather than waited for, because the dialog it opens is awaited next by ui.dialog.
        SwingUtilities.invokeLater(() -> glossaryItem(item).doClick());
        JDialog d = ui.dialog(title);
        ProjectUi.onEdt(() -> EditorTestBase.button(d, ProjectUi.bundle("OK")).doClick());
        // The live list, polled until the glossary appears; it is empty beforehand, so index 0 is
        // the one just added.
        List gl = ui.topui.getResourceView().getGlossaries();
        ProjectUi.waitFor("the glossary", () -> !gl.isEmpty());
        return (GlossaryResource) gl.get(0);
    }

    /** Presses the glossary's button when the program asks which glossary to work on. */
    private static void chooseWhenAsked(String name) {
        // Polls every 50 ms, at most 100 times (about 5 s), for a showing dialog titled
        // GLOSSARIES. It clicks the glossary's button on the event thread and stops, and it gives
        // up silently when the time runs out or on interrupt.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()
                            && ProjectUi.bundle("GLOSSARIES").equals(((JDialog) w).getTitle())) {
                        JButton b = EditorTestBase.button((JDialog) w, name);
                        SwingUtilities.invokeLater(b::doClick);
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A watcher still polling does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static void glossaryMenu(String item, GlossaryResource g) throws Exception {
        // The watcher must run before the click, because onEdt returns only after the menu action,
        // which waits for the choice.
        chooseWhenAsked(g.getName());
        ProjectUi.onEdt(() -> glossaryItem(item).doClick());
        // Lets work queued by the action settle before the next menu call.
        Thread.sleep(200);
        ProjectUi.flush();
    }

    private static String glossaryFile(File f) throws Exception {
        // Drops the BOM and CRLF, so comparisons use plain \n lines however the file was written.
        return ProjectUi.read(f).replace("\uFEFF", "").replace("\r\n", "\n");
    }

    /** Glossary › Add an existing glossary; its term shows in the MatchBoard of a segment. */
    @Test(timeout = 60000)
    public void addedGlossaryTermIsShownForTheSegment() throws Exception {
        Project p = project();
        // Tab-separated source and target; only "red car" occurs in the document, so "Fahrrad"
        // must stay off the board.
        File terms = ProjectUi.write(tmp.newFile("cars.txt"), "red car\trotes Auto\nbicycle\tFahrrad\n");
        glossary("MenuGlossaryAddGlossary", ProjectUi.bundle("ADD GLOSSARY"), terms);

        // the dashboard builds the MatchBoard's tables when the session's resources are gathered
        ProjectUi.onEdt(() -> ui.topui.getMatchBoard().createMatchesTables());
        ProjectUi.onEdt(() -> p.edit("#0"));
        JEditorPane board = ProjectUi.find(ui.topui.getMatchBoard(), JEditorPane.class);
        ProjectUi.waitFor("the term on the MatchBoard", () -> board.getText().contains("rotes Auto"));
        assertTrue(!board.getText().contains("Fahrrad"));
    }

    /** Clicking the entry link of a read-only glossary's row puts no link id into the translation. */
    @Test(timeout = 60000)
    public void readOnlyGlossaryEntryLinkInsertsNoLinkId() throws Exception {
        Project p = project();
        File terms = ProjectUi.write(tmp.newFile("fixed.txt"), "red car\trotes Auto\n");
        GlossaryResource g = glossary("MenuGlossaryAddGlossary", ProjectUi.bundle("ADD GLOSSARY"), terms);
        ProjectUi.onEdt(() -> {
            g.setReadOnly(true);
            p.edit("#0");
            // An ACTIVATED event with a null URL and "#0" as its description, as a click on an
            // entry link gives.
            g.getGlossaryPane().fireHyperlinkUpdate(
                    new HyperlinkEvent(g.getGlossaryPane(), HyperlinkEvent.EventType.ACTIVATED, null, "#0"));
        });
        assertFalse(ui.topui.getTargetPane().getText().contains("#0"));
    }

    /** Glossary › New, then Action › Add term to glossary fills GlossaryNewEntryEditor; Save writes it. */
    @Test(timeout = 60000)
    public void termAddedThroughTheEntryEditorIsSavedInTheNewGlossary() throws Exception {
        Project p = project();
        // Not created here; New glossary must create it, which the next assertion checks.
        File file = new File(tmp.getRoot(), "fresh.txt");
        GlossaryResource g = glossary("MenuGlossaryNewGlossary", ProjectUi.bundle("NEW GLOSSARY"), file);
        assertTrue(file.isFile());

        ProjectUi.onEdt(() -> p.edit("#1"));
        ProjectUi.flush();
        ProjectUi.onEdt(() -> {
            // In "The blue car waits." characters 4 to 12 are "blue car"; with "blaues Auto"
            // selected in the target, the entry becomes "blue car\tblaues Auto".
            ui.topui.getSourcePane().select(4, 12);
            ui.topui.getTargetPane().setText("blaues Auto");
            ui.topui.getTargetPane().selectAll();
        });
        // Posted, not waited for, since the editor is polled for below.
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().addEntryToGlossary());
        ProjectUi.waitFor("the entry editor", () -> ui.topui.getResourceView().getGlossaryNewEntryEditor() != null
                && ui.topui.getResourceView().getGlossaryNewEntryEditor().isShowing());
        GlossaryNewEntryEditor ed = ui.topui.getResourceView().getGlossaryNewEntryEditor();
        ProjectUi.onEdt(() -> EditorTestBase.button(ed.getContentPane(), ProjectUi.bundle("OK")).doClick());

        glossaryMenu("MenuGlossarySaveGlossary", g);
        ProjectUi.waitFor("the saved glossary", () -> {
            try {
                // A file missing or half-written while being read counts as not yet saved, and
                // polling goes on.
                return glossaryFile(file).contains("blue car\tblaues Auto");
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** With no writable glossary open the program says so instead of opening the editor. */
    @Test(timeout = 60000)
    public void addingATermWithoutAGlossaryIsRefused() throws Exception {
        Project p = project();
        ProjectUi.onEdt(() -> p.edit("#0"));
        // No glossary was added here, and the previous test's closeProject removed them all.
        SwingUtilities.invokeLater(() -> ui.topui.getWorkflowView().addEntryToGlossary());
        ProjectUi.waitFor("the message", () -> !ui.messages.isEmpty());
        assertEquals(ProjectUi.bundle("GLOSSARY IS NOT OPEN."), ui.messages.get(0));
    }

    /** Remove duplicates, Remove source=target, Sort and Save from the Glossary menu. */
    @Test(timeout = 60000)
    public void glossaryMenuCleansSortsAndSaves() throws Exception {
        project();
        // Remove duplicates leaves wheel, OK and brake; remove source=target drops OK; sort gives
        // brake then wheel.
        File terms = ProjectUi.write(tmp.newFile("mixed.txt"),
                "wheel\tRad\nOK\tOK\nbrake\tBremse\nwheel\tRad\n");
        GlossaryResource g = glossary("MenuGlossaryAddGlossary", ProjectUi.bundle("ADD GLOSSARY"), terms);

        glossaryMenu("MenuGlossaryRemoveDuplicateEntries", g);
        glossaryMenu("MenuGlossaryRemoveSrcEqualsTrg", g);
        glossaryMenu("MenuGlossarySortGlossEntriesAlphabetically", g);
        glossaryMenu("MenuGlossarySaveGlossary", g);
        // "OK" gone from the file shows the save happened, so the exact content can be compared
        // next.
        ProjectUi.waitFor("the saved glossary", () -> {
            try {
                return !glossaryFile(terms).contains("OK");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("brake\tBremse\nwheel\tRad\n", glossaryFile(terms));
    }
}
