package translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import translator.xliff.XliffFile;

/**
 * The window the project tests work in (a real MainView under Xvfb, set up as ProjectTest sets it
 * up) and a hand for the program's dialogs: file choosers take the next file the test queued,
 * message boxes get the answer the test gives for their message (closed when none).
 * The Swing choosers are used: the JavaFX ones are native windows a test cannot fill in.
 */
final class ProjectUi implements AutoCloseable {

    /**
     * The real main window, built on the event thread; every helper below works on this one view.
     */
    final MainView topui;
    /**
     * Text of every message box the watcher answered, in the order seen; synchronized because the
     * watcher thread adds while the test reads.
     */
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /**
     * One file is taken per file chooser, in order; when the queue is empty the chooser is
     * cancelled.
     */
    final ConcurrentLinkedQueue<File> chooserFiles = new ConcurrentLinkedQueue<>();
    /**
     * Maps a message box's text to the value to set on it; null closes the box, as CLOSED_OPTION.
     */
    volatile Function<String, Object> answer = m -> null;

    private final Preferences userNode;
    private final Preferences testNode;
    private final Object fxReady;
    /**
     * Identity set: the watcher sees a showing dialog again every 50 ms, and this makes sure each
     * pane or chooser is answered only once.
     */
    private final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<>());
    private volatile boolean running = true;
    private final Thread hand;

    private ProjectUi() throws Exception {
        // The user's own settings node is kept so close() can put it back; the nanoTime name gives
        // each run a node of its own, which close() removes.
        userNode = AppPreferences.prefs;
        testNode = Preferences.userRoot().node("translator-test-" + System.nanoTime());
        AppPreferences.prefs = testNode;
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + File.separator);
        AppPreferences.MTServicesInfoShow = false;
        AppPreferences.editorAPI = 0;
        AppPreferences.projectTMX = false;
        AppPreferences.projectGlossary = false;
        AppPreferences.trackingChanges = false;
        AppPreferences.autopilot = false;
        AppPreferences.sharedExport = false;
        // View › Show filter menu
        AppPreferences.activeMenu1 = true;
        // the JavaFX toolkit is started as the program starts it; then the Swing dialogs are chosen
        AppPreferences.isJavaFXReady();
        // The toolkit's ready flag is remembered for close() and then forced to false, so the
        // program picks the Swing dialogs the watcher can fill in.
        fxReady = fxField().get(null);
        fxField().set(null, Boolean.FALSE);
        final MainView[] mv = new MainView[1];
        // The one-element array carries the view out of the event-thread lambda.
        onEdt(() -> mv[0] = new MainView());
        topui = mv[0];
        // MainClass.mv is set by reflection so that code reaching the window through MainClass
        // finds this view.
        Field f = MainClass.class.getDeclaredField("mv");
        f.setAccessible(true);
        f.set(null, topui);
        hand = new Thread(this::watch);
        // Daemon, so the watcher never keeps the JVM alive if close() is not reached.
        hand.setDaemon(true);
        hand.start();
    }

    static ProjectUi start() throws Exception {
        // Assume skips the tests rather than failing them on a headless JVM.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        return new ProjectUi();
    }

    private static Field fxField() throws NoSuchFieldException {
        Field f = AppPreferences.class.getDeclaredField("javaFXReady");
        f.setAccessible(true);
        return f;
    }

    /**
     * Polls every 50 ms. The answer is worked out on this thread, but it is applied to the pane or
     * chooser only on the event thread.
     */
    private void watch() {
        while (running) {
            for (Window w : Window.getWindows()) {
                if (!(w instanceof JDialog) || !w.isShowing()) {
                    continue;
                }
                JOptionPane pane = find(((JDialog) w).getContentPane(), JOptionPane.class);
                if (pane != null && handled.add(pane)) {
                    String m = String.valueOf(pane.getMessage());
                    messages.add(m);
                    Object v = answer.apply(m);
                    // The value is set later on the event thread; setting it is what closes the
                    // modal box.
                    SwingUtilities.invokeLater(() -> pane.setValue(v != null ? v : JOptionPane.CLOSED_OPTION));
                }
                JFileChooser fc = find(((JDialog) w).getContentPane(), JFileChooser.class);
                if (fc != null && handled.add(fc)) {
                    // The file is taken here, at discovery time, so choosers consume the queue in
                    // the order they appear.
                    File file = chooserFiles.poll();
                    SwingUtilities.invokeLater(() -> {
                        if (file == null) {
                            fc.cancelSelection();
                        } else {
                            fc.setSelectedFile(file);
                            fc.approveSelection();
                        }
                    });
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // close() interrupts the sleep, which ends the loop at once.
                return;
            }
        }
    }

    /**
     * Depth-first search that includes c itself; returns the first match or null.
     */
    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                T t = find(k, type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The showing dialog with this title, waited for. */
    JDialog dialog(String title) throws Exception {
        // Waits up to 10 seconds for the title to match exactly, then fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Blocks until r has run. invokeAndWait throws if called on the event thread itself, so this
     * is only for test threads. The cause is rethrown so the test sees r's own failure.
     */
    static void onEdt(Runnable r) throws Exception {
        try {
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
    }

    /** Lets the work queued on the event thread run. */
    static void flush() throws Exception {
        // Five round trips, so that work queued by queued work, a few levels deep, also gets to
        // run.
        for (int i = 0; i < 5; i++) {
            onEdt(() -> { });
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The condition is checked on the calling thread; the limit is 20 seconds, and there is a
        // final flush after success.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
            flush();
        }
        flush();
    }

    static String bundle(String key) {
        return java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    static File write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** As Project › Close project (and New/Open project) close the current one. */
    void closeProject() {
        // Same order as the menu command: translation ends, resources close, then the project.
        topui.getWorkflowView().getWorkflowManager().endTranslation();
        topui.getResourceView().closeAll();
        topui.getProjectView().closeProject();
    }

    Project project() {
        return topui.getProjectView().getProject();
    }

    /**
     * Opens the path as Project › Open project does once a file or folder was chosen, and waits
     * until the loading worker has finished.
     */
    Project open(File path) throws Exception {
        // A changed status bar text also counts as finished; this covers projects that load none
        // of the three files.
        final String before = topui.getMainStatusBar().getText();
        onEdt(() -> {
            closeProject();
            topui.getProjectView().prepareProject(path.getPath());
        });
        // the worker removes its progress bar when it has finished
        waitFor("project " + path.getName(), () -> project().getXLIFF() != null || project().getTTX() != null
                || project().getTMX() != null
                || !String.valueOf(before).equals(String.valueOf(topui.getMainStatusBar().getText())));
        // Gives the worker's trailing event-thread work time to run before the project is handed
        // back.
        Thread.sleep(300);
        flush();
        return project();
    }

    /**
     * A new project made from a document as the dashboard makes it (see ProjectTest).
     */
    Project createProject(File doc, String format, File projectDir) throws Exception {
        return createProject(doc, format, projectDir, false);
    }

    /** po: the dialog marks the project and its XLIFF as PO when it takes the PO format. */
    Project createProject(File doc, String format, File projectDir, boolean po) throws Exception {
        // Carries the project out of the event-thread lambda.
        final Project[] made = new Project[1];
        onEdt(() -> {
            AppPreferences.projectDirectory = projectDir.getPath();
            AppPreferences.fileSLang = "en-US";
            AppPreferences.fileTLang = "de-DE";
            AppPreferences.format = format;
            ProjectView pv = topui.getProjectView();
            closeProject();
            pv.startProject();
            Project p = pv.getProject();
            DashboardView dashboard = topui.getDashboardView();
            XliffFile file = dashboard.getProjectFile();
            file.setAttribute("original", doc.getPath());
            file.setAttribute("source-language", "en-US");
            file.setAttribute("target-language", "de-DE");
            file.setAttribute("datatype", FormatChooser.getDataType(format));
            file.setCurrentPhase("Review");
            XMLElement tool = (XMLElement) file.getHeader().getTools().get(0);
            file.setAttribute("tool-id", tool.getAttribute("tool-id"));
            AppPreferences.tool = tool.getAttribute("tool-id");
            p.mode = 1;
            if (po) {
                p.poFile = true;
                p.getXLIFF().isPO = true;
                XMLHelper.showCustomTags();
            }
            dashboard.closeDashboard();
            p.getXLIFF().getMenu().createProjectFile(file, false);
            made[0] = p;
        });
        // Lets the work queued by createProjectFile run, so the Documents dialog can appear.
        flush();
        if (doc.isDirectory()) {
            // a folder's documents are offered in the Documents dialog: the first one is taken
            JDialog d = dialog(bundle("DOCUMENTS"));
            for (javax.swing.JButton b : DialogCloser.all(d.getContentPane(), javax.swing.JButton.class)) {
                // Only the button numbered "1. " is clicked: the first document of the folder.
                if (b.getText().startsWith("1. ")) {
                    onEdt(b::doClick);
                }
            }
            Thread.sleep(300);
            flush();
        }
        return made[0];
    }

    /**
     * Opens segment i, types the translation over the source words (keeping the segment's tags)
     * and moves on, which stores it.
     */
    void translate(Project p, int i, String source, String target) throws Exception {
        // "#" + i opens segment i; "#-1" leaves it, which stores the target.
        onEdt(() -> p.edit("#" + i));
        flush();
        // The target is the source pane's text with only the words replaced, so the segment's tags
        // stay in place.
        onEdt(() -> topui.getTargetPane().setText(topui.getSourcePane().getText().replace(source, target)));
        onEdt(() -> p.edit("#-1"));
        flush();
    }

    @Override
    public void close() throws Exception {
        onEdt(() -> {
            closeProject();
            topui.dispose();
        });
        // work the closing queued runs while the settings node is still there
        Thread.sleep(300);
        flush();
        // Order matters: the watcher is stopped first, then the flag and the settings node are put
        // back as they were.
        running = false;
        hand.interrupt();
        fxField().set(null, fxReady);
        testNode.removeNode();
        AppPreferences.prefs = userNode;
    }
}
