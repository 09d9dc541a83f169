package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.xliff.XliffView;

/**
 * The segments filter a QA run leaves on goes with its project when Project › Close project
 * closes it, so the project the Dashboard makes next works on its own segments. Needs a display.
 */
public class QaFilterCloseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One main window is shared by every test of the class.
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

    @Test(timeout = 60000)
    public void closedProjectTakesItsQaFilterAlong() throws Exception {
        File a = ProjectUi.write(tmp.newFile("a.txt"), "The cat sleeps. The dog barks.");
        ui.createProject(a, "Text (*.txt)", tmp.newFolder("project"));
        // QA › Check all with only the empty-target check: both untranslated segments are listed
        for (int i = 1; i <= 24; i++) {
            // QACheck1 to QACheck24 are all set, so no check left on by an earlier run or test
            // stays active.
            AppPreferences.class.getField("QACheck" + i).setBoolean(null, i == 14);
        }
        // Queued, not waited for, so the dialog's modal loop does not hold this thread while the
        // test finds and presses OK.
        SwingUtilities.invokeLater(() -> ui.topui.getQAView().showCheckAllDialog());
        JDialog[] check = new JDialog[1];
        ProjectUi.waitFor("the Check All dialog", () -> {
            for (Window w : Window.getWindows()) {
                // The Check All dialog is recognised by holding a check box, not by its title.
                if (w instanceof JDialog && w.isShowing() && ProjectUi.find(((JDialog) w).getContentPane(), JCheckBox.class) != null) {
                    check[0] = (JDialog) w;
                }
            }
            return check[0] != null;
        });
        ProjectUi.onEdt(() -> DialogCloser.button(check[0].getContentPane(), DialogCloser.bundle("OK")).doClick());
        // Both flags must be set: the view's segments filter and XliffView's static QA filter.
        ProjectUi.waitFor("the QA filter", () -> ui.topui.isSegmentsFilterSet() && XliffView.hasQAFilter());
        JMenu menu = ui.topui.getProjectView().getMenu();
        JMenuItem close = null;
        for (int i = 0; i < menu.getItemCount(); i++) {
            // The item is found by component name, so the test does not depend on the menu text's
            // language.
            if (menu.getItem(i) != null && "MenuProjectCloseProject".equals(menu.getItem(i).getName())) {
                close = menu.getItem(i);
            }
        }
        ProjectUi.onEdt(close::doClick);
        ProjectUi.flush();
        assertFalse(ui.topui.isSegmentsFilterSet());
        assertFalse(XliffView.hasQAFilter());
        File b = ProjectUi.write(tmp.newFile("b.txt"), "One bird sings. Two fish swim. Three cows moo.");
        Project q = ui.createProject(b, "Text (*.txt)", tmp.newFolder("project2"));
        ProjectUi.onEdt(() -> q.edit("#2"));
        ProjectUi.flush();
        // Segment #2 is the third sentence; opening it shows that the segments are the new
        // project's and are not filtered.
        assertTrue(ui.topui.getSourcePane().getText().contains("Three cows moo."));
        // All three view units are present, so no QA filter is left over from the closed project.
        assertEquals(3, q.getXLIFF().getView().getViewUnits().size());
    }
}
