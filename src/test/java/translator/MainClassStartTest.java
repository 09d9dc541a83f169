package translator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** The program starts the way its users start it and shows the main window with the Dashboard. */
public class MainClassStartTest {

    @Test(timeout = 120000)
    public void startsIntoTheMainWindowWithTheDashboard() throws Exception {
        // Not a first start: no licence agreement and no online-services notice to answer.
        AppPreferences.getPreferences().putBoolean("EULAShow", false);
        AppPreferences.getPreferences().putBoolean("MTServicesInfoShow", false);
        // Flushed before the start, so the program starts with these values in its stored
        // preferences.
        AppPreferences.getPreferences().flush();

        MainClass.main(new String[0]);

        MainView mainView = null;
        // Polls for a showing main window with no limit of its own; the test timeout ends the wait
        // if none comes.
        while (mainView == null) {
            Thread.sleep(200);
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof MainView && frame.isShowing()) {
                    mainView = (MainView) frame;
                }
            }
        }
        // The window shows before its start-up work on the event thread has put the Dashboard in.
        final MainView view = mainView;
        final AtomicReference<Object[]> parts = new AtomicReference<>();
        DashboardView dashboard = null;
        while (dashboard == null || !dashboard.isShowing()) {
            Thread.sleep(200);
            // The views are read on the event thread, where the start-up work sets them. The
            // lambda cannot assign a local, so both go out through the atomic reference.
            SwingUtilities.invokeAndWait(() -> parts.set(new Object[] {view.getDashboardView(), view.getProjectView()}));
            dashboard = (DashboardView) parts.get()[0];
        }
        ProjectView projectView = (ProjectView) parts.get()[1];
        assertNotNull(projectView);
        assertNotNull(projectView.getProject());
        assertTrue(AppPreferences.isTrialVersion);
    }
}
