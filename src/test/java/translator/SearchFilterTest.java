package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.xliff.XLIFFUnit;
import translator.xliff.XliffView;

/**
 * Find and replace in the project (Edit › Find dialog), find at the cursor, and the Filter menu's
 * status filters and sorting. Needs a display (Xvfb).
 */
public class SearchFilterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The window is shared across tests; each test gets a fresh project in p.
     */
    private static ProjectUi ui;
    private Project p;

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

    /** Three segments; the first and the third translated. */
    @Before
    public void translatedProject() throws Exception {
        // The search settings are static and shared between tests, so they are reset to
        // case-insensitive, not whole words, single filter, type 0.
        AppPreferences.searchCase = false;
        AppPreferences.searchWholewords = false;
        AppPreferences.searchMultiFilter = false;
        AppPreferences.searchSegmentNumbers = false;
        AppPreferences.searchType = 0;
        File doc = ProjectUi.write(tmp.newFile("pets.txt"), "The cat sleeps. The big dog barks loudly. Cats eat.");
        p = ui.createProject(doc, "Text (*.txt)", tmp.newFolder("project"));
        // The document splits at sentence ends into three segments.
        assertEquals(3, units().size());
        translate(0, "The cat sleeps.", "Die Katze schl\u00e4ft.");
        translate(2, "Cats eat.", "Katzen fressen.");
    }

    @After
    public void closeProject() throws Exception {
        ProjectUi.onEdt(ui::closeProject);
    }

    private List units() {
        return p.getXLIFF().getCurrentFile().getBody().getTransUnits();
    }

    private XLIFFUnit unit(int i) {
        return (XLIFFUnit) units().get(i);
    }

    private void translate(int i, String source, String target) throws Exception {
        ui.translate(p, i, source, target);
        assertEquals(target, unit(i).getTargetText());
    }

    private static List<String> sources(List units) {
        List<String> out = new ArrayList<>();
        for (Object o : units) {
            out.add(((XLIFFUnit) o).getSourceText().trim());
        }
        return out;
    }

    private List<String> filtered() {
        return sources(p.getXLIFF().getView().getFilteredUnits());
    }

    private static JMenuItem menuItem(Component c, String name) {
        if (c instanceof JMenuItem && name.equals(c.getName())) {
            return (JMenuItem) c;
        }
        // A JMenu's items live in its popup, so getMenuComponents is used, not getComponents.
        Component[] kids = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof java.awt.Container ? ((java.awt.Container) c).getComponents() : new Component[0];
        for (Component k : kids) {
            JMenuItem m = menuItem(k, name);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    private void choose(String menuName) throws Exception {
        JMenuItem item = menuItem(ui.topui.getMainMenubar(), menuName);
        assertNotNull(menuName, item);
        ProjectUi.onEdt(item::doClick);
        ProjectUi.flush();
    }

    /**
     * getDeclaredField sees only fields declared on o's own class, not inherited ones.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test(timeout = 60000)
    public void replaceAllChangesTheWordInEveryTargetSegment() throws Exception {
        final SearchOptions[] dlg = new SearchOptions[1];
        ProjectUi.onEdt(() -> dlg[0] = new SearchOptions(ui.topui, "Find", false));
        SearchOptions d = dlg[0];
        ((JTextPane) field(d, "sourceArea")).setText("Katze");
        ((JTextPane) field(d, "targetArea")).setText("Mieze");
        // the scopes in the order the dialog groups them: resources, document, project source,
        // project target, ...
        Enumeration<AbstractButton> scopes = ((ButtonGroup) field(d, "searchGroup")).getElements();
        // The first three scopes are skipped, leaving the fourth, project target.
        for (int i = 0; i < 3; i++) {
            scopes.nextElement();
        }
        AbstractButton projectTarget = scopes.nextElement();
        ProjectUi.onEdt(() -> projectTarget.setSelected(true));
        // Only the multi-segment confirmation is answered; any other message box is closed.
        ui.answer = m -> m.startsWith("Are you sure you want to change multiple segments") ? "Replace All" : null;
        try {
            JButton replaceAll = null;
            for (JButton b : DialogCloser.all(d.getContentPane(), JButton.class)) {
                if (ProjectUi.bundle("REPLACE ALL").equals(b.getText())) {
                    replaceAll = b;
                }
            }
            assertNotNull(replaceAll);
            JButton button = replaceAll;
            // Queued, so this thread stays free while the confirmation box is up and the watcher
            // answers it.
            SwingUtilities.invokeLater(button::doClick);
            ProjectUi.waitFor("replacement", () -> unit(0).getTargetText().contains("Mieze"));
        } finally {
            // Reset in finally, so later tests do not inherit this answer even when the wait times
            // out.
            ui.answer = m -> null;
            ProjectUi.onEdt(d::dispose);
        }
        // Replace All leaves the find mode at 5, the value passed to rv.search for project target
        // segments below.
        assertEquals(5, AppPreferences.findMode);
        assertEquals("Die Mieze schl\u00e4ft.", unit(0).getTargetText());
        // "Katzen" holds the word too: the search is not limited to whole words
        assertEquals("Miezen fressen.", unit(2).getTargetText());
        // The untranslated middle segment's empty target is left as it was.
        assertEquals("", unit(1).getTargetText());
    }

    @Test(timeout = 60000)
    public void findAtCursorFiltersTheProjectSegmentsWithTheSelectedWord() throws Exception {
        ResourceView rv = ui.topui.getResourceView();
        // The find mode is set to 1 first, so the check at the end can show that search(5) did not
        // change it.
        ProjectUi.onEdt(() -> rv.setFindMode(1));
        ProjectUi.onEdt(() -> {
            ui.topui.setSegmentsFilter();
            JTextPane target = ui.topui.getTargetPane();
            ui.topui.setFocusedTextComponent(target);
            target.setText("Katzen fressen.");
            // Selects "Katzen", the first six characters.
            target.select(0, 6);
            // find in project target segments, for this one look-up
            rv.search(5);
        });
        ProjectUi.flush();
        // Only the third target holds "Katzen"; the first target's "Katze" is shorter and does not
        // match.
        assertEquals(List.of("Cats eat."), filtered());
        assertEquals(1, rv.getFindMode());
    }

    @Test(timeout = 60000)
    public void statusFiltersAndSorting() throws Exception {
        choose("MenuFilterUntranslatedSegs");
        assertEquals(List.of("The big dog barks loudly."), filtered());
        choose("MenuFilterTranslatedSegs");
        assertEquals(List.of("The cat sleeps.", "Cats eat."), filtered());
        // sorting works on the filtered segments
        choose("MenuFilterSortAlphabetically");
        // Alphabetical by source: "Cats" comes before "The".
        assertEquals(List.of("Cats eat.", "The cat sleeps."), filtered());
        // with every segment shown, sorting takes them all
        choose("MenuFilterAllSegs");
        choose("MenuFilterSortByLengthLongFirst");
        assertEquals(List.of("The big dog barks loudly.", "The cat sleeps.", "Cats eat."), filtered());
        choose("MenuFilterSortByLengthShortFirst");
        assertEquals(List.of("Cats eat.", "The cat sleeps.", "The big dog barks loudly."), filtered());
        // the document order itself is untouched
        assertEquals(List.of("The cat sleeps.", "The big dog barks loudly.", "Cats eat."), sources(units()));
        // The filter state is static, so it is switched off to keep later tests from seeing
        // filtered segments.
        XliffView.setFilteredWorkflow(false);
    }
}
