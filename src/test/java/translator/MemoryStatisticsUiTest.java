/*
 * Drives the running main window through its menus to check three things: phrase pairs reach a
 * memory, statistics reports are written, and a TMX opened as a project can be pruned and saved.
 * One ProjectUi serves every test in the class. It is started once before them and closed after
 * them. Each test starts with the recorded messages and queued chooser files cleared. It ends by
 * closing the project and dropping every memory on the event thread, so nothing carries over.
 * Helpers build a two-sentence text project, write small en-US/de-DE TMX files, open a memory past
 * its start dialog, find menu items by component name and save the statistics report through a
 * queued chooser file.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.tmx.Memory;
import translator.tmx.TMXNewEntryEditor;

/**
 * Phrase pairs added to a memory through Action › Add fragment to memory and the statistics
 * reports of Project › Statistics. Needs a display (Xvfb).
 */
public class MemoryStatisticsUiTest {

    /**
     * A fresh folder per test holds the source document, the project folder, the TMX files and
     * report.html, so these fixed names never collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ProjectUi ui;

    @BeforeClass
    public static void startMainView() throws Exception {
        ui = ProjectUi.start();
    }

    @AfterClass
    public static void disposeMainView() throws Exception {
        // Stays null when ProjectUi.start threw during setup, and then there is nothing to close.
        if (ui != null) {
            ui.close();
        }
    }

    @Before
    public void quiet() {
        // A leftover message would satisfy a wait on !messages.isEmpty() at once, and a leftover
        // chooser file would be handed to the wrong dialog.
        ui.messages.clear();
        ui.chooserFiles.clear();
    }

    @After
    public void closeProject() throws Exception {
        // Runs on the event dispatch thread because it touches Swing state; removing every memory
        // keeps getLocalMemories().get(0) in the next test pointing at that test's own memory.
        ProjectUi.onEdt(() -> {
            ui.closeProject();
            ui.topui.getMemoryView().removeAllMemories();
        });
    }

    private Project project() throws Exception {
        // Two sentences of three words each; the tests rely on them becoming segments #0 and #1,
        // which the statistics rows check as 2 segments and 6 words in all.
        File doc = ProjectUi.write(new File(tmp.newFolder("in"), "doc.txt"), "The cat sleeps. The dog barks.");
        return ui.createProject(doc, "Text (*.txt)", tmp.newFolder("project"));
    }

    /**
     * pairs alternates source and target and must have even length, e.g. {s0, t0, s1, t1} gives
     * two units; the file is written to the temporary root under name.
     */
    private File tmx(String name, String... pairs) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<tmx version=\"1.4\"><header creationtool=\"test\" srclang=\"en-US\" segtype=\"sentence\"");
        sb.append(" o-tmf=\"TMX\" adminlang=\"en\" datatype=\"plaintext\"/><body>\n");
        for (int i = 0; i < pairs.length; i += 2) {
            // Segment texts are appended as given, with no escaping, so they must not hold
            // characters such as < or & that would break the XML.
            sb.append("<tu><tuv xml:lang=\"en-US\"><seg>").append(pairs[i]).append("</seg></tuv>");
            sb.append("<tuv xml:lang=\"de-DE\"><seg>").append(pairs[i + 1]).append("</seg></tuv></tu>\n");
        }
        sb.append("</body></tmx>\n");
        return ProjectUi.write(new File(tmp.getRoot(), name), sb.toString());
    }

    /** Memory › Open memory past its chooser; the start dialog is confirmed with the boxes ticked. */
    private Memory openMemory(File f, String... tick) throws Exception {
        // The presser thread is created before the load is queued, and startMemory is posted with
        // invokeLater so this thread stays free to join the presser once the dialog has been
        // confirmed.
        Thread ok = EditorTestBase.pressWhenShown(ProjectUi.bundle("OK"), tick);
        SwingUtilities.invokeLater(() -> ui.topui.getResourceLoader().startMemory(f.getPath(), false));
        ok.join();
        List mems = ui.topui.getMemoryView().getLocalMemories();
        // Ready means a listed memory with a TMX and at least one loaded unit, so a memory still
        // loading does not count; get(0) assumes it is the only local memory, which the @After
        // cleanup keeps true.
        ProjectUi.waitFor("the memory", () -> !mems.isEmpty() && ((Memory) mems.get(0)).getTMX() != null
                && ((Memory) mems.get(0)).getTMX().getTUMap().getLoadedSize() > 0);
        // A short pause and a flush after the units appear let the rest of the load's event-thread
        // work finish before the caller uses the memory.
        Thread.sleep(200);
        ProjectUi.flush();
        return (Memory) mems.get(0);
    }

    /**
     * Searches each top-level menu of the bar, depth first, for the component whose name (not
     * visible label) equals name, and fails the test with an AssertionError when none matches.
     */
    private static JMenuItem menuItem(String name) {
        JMenuBar bar = ui.topui.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            JMenuItem it = find(bar.getMenu(i), name);
            if (it != null) {
                return it;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /**
     * Depth-first recursion: null yields null, a name match returns at once, and inside a JMenu
     * only JMenuItem children are followed, so separators are passed over.
     */
    private static JMenuItem find(JMenuItem m, String name) {
        if (m == null) {
            return null;
        }
        if (name.equals(m.getName())) {
            return m;
        }
        if (m instanceof JMenu) {
            for (Component c : ((JMenu) m).getMenuComponents()) {
                if (c instanceof JMenuItem) {
                    JMenuItem it = find((JMenuItem) c, name);
                    if (it != null) {
                        return it;
                    }
                }
            }
        }
        return null;
    }

    /** Project › Statistics › Save report into the file the chooser is given. */
    private String savedReport() throws Exception {
        // The file is queued in chooserFiles before the click, so the save dialog receives it
        // without asking; the wait needs a non-empty file, and the short pause gives the write
        // time to finish before reading.
        File out = new File(tmp.getRoot(), "report.html");
        ui.chooserFiles.add(out);
        // Posted with invokeLater rather than run through onEdt, so the save can take the queued
        // file while this thread polls.
        SwingUtilities.invokeLater(() -> menuItem("MenuProjectStatisticsSaveReport").doClick());
        ProjectUi.waitFor("the report", () -> out.isFile() && out.length() > 0);
        Thread.sleep(200);
        return ProjectUi.read(out);
    }

    /** Action › Add fragment to memory stores the selected pair in the fragments memory. */
    @Test(timeout = 60000)
    public void phrasePairGoesIntoTheFragmentsMemory() throws Exception {
        Project p = project();
        // The memory holds one pair and is opened with the fragments box ticked, so it is the
        // memory the new pair goes into.
        Memory m = openMemory(tmx("Terms.tmx", "The cat sleeps.", "Die Katze schl\u00e4ft."),
                ProjectUi.bundle("FRAGMENTS MEMORY"));
        ProjectUi.onEdt(() -> p.edit("#1"));
        ProjectUi.flush();
        ProjectUi.onEdt(() -> {
            // select(4, 7) covers characters 4 to 6 of 'The dog barks.', which is 'dog', and the
            // whole target 'Hund' is selected, so the pair added is dog and Hund.
            ui.topui.getSourcePane().select(4, 7);
            ui.topui.getTargetPane().setText("Hund");
            ui.topui.getTargetPane().selectAll();
        });
        SwingUtilities.invokeLater(() -> menuItem("MenuTransAddFragmentToMemory").doClick());
        // The editor must be showing before its OK button can be found and pressed.
        ProjectUi.waitFor("the fragment editor", () -> ui.topui.getMemoryView().getMemoryNewEntryEditor() != null
                && ui.topui.getMemoryView().getMemoryNewEntryEditor().isShowing());
        TMXNewEntryEditor ed = ui.topui.getMemoryView().getMemoryNewEntryEditor();
        ProjectUi.onEdt(() -> EditorTestBase.button(ed.getContentPane(), ProjectUi.bundle("OK")).doClick());
        ProjectUi.flush();

        // One unit from the file plus the new fragment makes 2, and a lookup of 'dog' must now
        // give a perfect match.
        assertEquals(2, m.getTMX().getTUMap().getLoadedSize());
        assertNotNull(EditorTestBase.lookUp(m, "dog").getPerfectTranslationUnit());
    }

    /** Without a writable fragments or project memory the program says so. */
    @Test(timeout = 60000)
    public void phrasePairWithoutAFragmentsMemoryIsRefused() throws Exception {
        Project p = project();
        // No memory is opened here and the @After cleanup removed the earlier ones, so the command
        // has nowhere to write; the click is posted so this thread can wait for the refusal.
        ProjectUi.onEdt(() -> p.edit("#0"));
        SwingUtilities.invokeLater(() -> menuItem("MenuTransAddFragmentToMemory").doClick());
        ProjectUi.waitFor("the message", () -> !ui.messages.isEmpty());
        assertEquals(ProjectUi.bundle("FRAGMENTS MEMORY IS NOT OPEN."), ui.messages.get(0));
    }

    /** Project statistics of a half translated project, saved as a report. */
    @Test(timeout = 60000)
    public void projectStatisticsReportIsSaved() throws Exception {
        Project p = project();
        // With segment 0 translated, the report rows read segments then words: translated 1 and 3,
        // all 2 and 6.
        ui.translate(p, 0, "The cat sleeps.", "Die Katze schl\u00e4ft.");
        // The statistics are produced first, then savedReport writes them out; the assertions
        // match exact HTML table rows.
        ProjectUi.onEdt(() -> menuItem("MenuProjectStatisticsProject").doClick());
        String report = savedReport();
        assertTrue(report, report.contains("<b>Translated segments</b></td><td align=right>1</td><td align=right>3</td>"));
        assertTrue(report, report.contains("<b>All segments</b></td><td align=right>2</td><td align=right>6</td>"));
    }

    /** Memory statistics analyse the project against the chosen memory. */
    @Test(timeout = 60000)
    public void memoryStatisticsReportIsSaved() throws Exception {
        project();
        // The memory holds only 'The dog barks.', so one segment of 3 words matches exactly and
        // 'The cat sleeps.', also 3 words, has no match.
        Memory m = openMemory(tmx("Work.tmx", "The dog barks.", "Der Hund bellt."));
        // The memory statistics entry is a submenu: it is selected before its first entry, taken
        // as the one open memory, is clicked.
        JMenu stats = (JMenu) menuItem("MenuProjectStatisticsMemory");
        ProjectUi.onEdt(() -> stats.setSelected(true));
        ProjectUi.onEdt(() -> ((JMenuItem) stats.getMenuComponent(0)).doClick());
        // The analysis counts as finished once the memory reports it is no longer active.
        ProjectUi.waitFor("the analysis", () -> !m.isActive());
        String report = savedReport();
        assertTrue(report, report.contains("MEMORY STATISTICS: " + m.getName()));
        assertTrue(report, report.contains("<b>Exact matches</b></td><td align=right>1</td><td align=right>3</td>"));
        assertTrue(report, report.contains("<b>No matches</b></td><td align=right>1</td><td align=right>3</td>"));
    }

    /**
     * Counts the units of the whole TMX; used to follow each pruning step.
     */
    private static int units(translator.tmx.TMX tmx) {
        return tmx.getTranslationUnits().size();
    }

    /**
     * Edit translation memory opens the TMX as a project; Task › TMX memory removes duplicate
     * and source=target units, the unit popup deletes the current one, and the saved TMX keeps the rest.
     */
    @Test(timeout = 60000)
    public void memoryEditedAsAProjectIsCleanedAndSaved() throws Exception {
        // Five units: 'A cat.' occurs twice and 'OK.' has equal source and target, so the two
        // pruning commands leave 5 - 1 - 1 = 3, and deleting the current unit leaves 2.
        File f = tmx("Edit.tmx", "A cat.", "Eine Katze.", "OK.", "OK.", "The dog.", "Der Hund.", "A cat.", "Eine Katze.",
                "A bird.", "Ein Vogel.");
        // The open project is closed first and the TMX queued as the chooser's file; openProject
        // is posted so this thread can wait for the TMX project to appear.
        ProjectUi.onEdt(ui::closeProject);
        ui.chooserFiles.add(f);
        SwingUtilities.invokeLater(() -> ui.topui.getProjectView().openProject(2, false));
        ProjectUi.waitFor("the TMX project", () -> ui.project() != null && ui.project().getTMX() != null);
        Thread.sleep(300);
        ProjectUi.flush();
        Project p = ui.project();
        translator.tmx.TMX tmx = p.getTMX();
        assertEquals(5, units(tmx));

        JMenu task = ui.topui.getTaskView().getMenu();
        ProjectUi.onEdt(() -> find(task, "MenuTaskRemoveDuplicateTMXUnits").doClick());
        ProjectUi.onEdt(() -> find(task, "MenuTaskRemoveTMXUnitsWithSrcEqualTrg").doClick());
        ProjectUi.flush();
        assertEquals(3, units(tmx));

        // The unit current after editing #0 is kept, so its source can later be checked absent
        // from the saved file.
        ProjectUi.onEdt(() -> p.edit("#0"));
        ProjectUi.flush();
        translator.tmx.TMXUnit current = (translator.tmx.TMXUnit) p.getCurrentTransUnit();
        // A fresh popup is filled for the current unit, and the item whose label equals the
        // bundle's delete text is clicked.
        javax.swing.JPopupMenu pop = new javax.swing.JPopupMenu();
        ProjectUi.onEdt(() -> tmx.getView().getMenu().showTUPopupMenu(pop, current));
        for (Component c : pop.getComponents()) {
            if (c instanceof JMenuItem && ProjectUi.bundle("DELETE SEGMENT").equals(((JMenuItem) c).getText())) {
                ProjectUi.onEdt(((JMenuItem) c)::doClick);
            }
        }
        ProjectUi.flush();
        assertEquals(2, units(tmx));

        ProjectUi.onEdt(() -> p.saveProject(false));
        ProjectUi.flush();
        String saved = ProjectUi.read(f);
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // '<tu>', even one at the very end; exactly the two remaining units must be written.
        assertEquals(saved, 2, saved.split("<tu>", -1).length - 1);
        // Neither the source=target pair nor the deleted unit's source, looked for as element text
        // between '>' and '<', may remain.
        assertTrue(saved, !saved.contains("OK.") && !saved.contains(">" + current.getSegment("en-US") + "<"));
    }
}
