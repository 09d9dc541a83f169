package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * View › Bottom tabs placement moves the resource tabs of the running window at once, is
 * stored with the settings as the program saves them; choosing it again puts the tabs back on top.
 */
public class WorkspaceViewTest {

    private static ProjectUi ui;

    @BeforeClass
    public static void start() throws Exception {
        ui = ProjectUi.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (ui != null) {
            ui.close();
        }
    }

    private static JMenuItem item(JMenuItem m, String name) {
        if (name.equals(m.getName())) {
            return m;
        }
        if (m instanceof JMenu) {
            for (Component c : ((JMenu) m).getMenuComponents()) {
                if (c instanceof JMenuItem) {
                    JMenuItem it = item((JMenuItem) c, name);
                    if (it != null) {
                        return it;
                    }
                }
            }
        }
        return null;
    }

    private static JMenuItem menuItem(String name) {
        for (int i = 0; i < ui.topui.getMainMenubar().getMenuCount(); i++) {
            JMenuItem it = item(ui.topui.getMainMenubar().getMenu(i), name);
            if (it != null) {
                return it;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    @Test(timeout = 60000)
    public void bottomTabsPlacementIsAppliedAndStored() throws Exception {
        JMenuItem bottom = menuItem("MenuViewBottomTabsPlacement");
        JTabbedPane tabs = ui.topui.getTabView().getTabbedPane();
        assertEquals(JTabbedPane.TOP, tabs.getTabPlacement());

        ProjectUi.onEdt(bottom::doClick);
        assertEquals(JTabbedPane.BOTTOM, tabs.getTabPlacement());

        // saved as on leaving the program (the next start's TabView reads it)
        ProjectUi.onEdt(() -> ui.topui.savePrefs(false));
        assertTrue(AppPreferences.getPreferences().getBoolean("bottomTabs", false));

        ProjectUi.onEdt(bottom::doClick);
        assertEquals(JTabbedPane.TOP, tabs.getTabPlacement());
    }
}
