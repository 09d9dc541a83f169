/*
 * Base for tests that drive the real main window. Once per class, it points AppPreferences at a
 * fresh preferences node and fixes a few workflow settings. It then builds MainView on the event
 * thread and plants it in MainClass's private static field mv. Helpers run code on the event
 * thread and wait for it, find buttons, check boxes and menu items, answer windows from a
 * background thread, build a project as the dashboard does, and load a TMX memory. After each test
 * the project and memories are closed; after the class the window is disposed and the user's node
 * is put back.
 */
package translator;

import static org.junit.Assert.assertNotNull;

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
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import translator.tmx.Memory;
import translator.tmx.TMXResult;
import translator.xliff.XliffFile;

/**
 * The main window under Xvfb with a project made from a small text document the way the
 * dashboard makes it (as in ProjectTest), and memories opened through Memory › Open memory past
 * its file chooser.
 */
public abstract class EditorTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static MainView topui;
    private static Preferences userNode;
    private static Preferences testNode;

    @BeforeClass
    public static void startMainView() throws Exception {
        // Without a display MainView cannot be built, so the whole class is skipped rather than
        // failed.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        userNode = AppPreferences.prefs;
        testNode = Preferences.userRoot().node("translator-test-" + System.nanoTime());
        AppPreferences.prefs = testNode;
        // Resource paths come from the resources folder under the working directory, so these
        // tests expect to run from the project root.
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + File.separator);
        AppPreferences.MTServicesInfoShow = false;
        AppPreferences.editorAPI = 0;
        AppPreferences.projectTMX = false;
        AppPreferences.projectGlossary = false;
        AppPreferences.trackingChanges = false;
        AppPreferences.autopilot = false;
        // The window is created on the event dispatch thread, and onEdt blocks until it exists.
        onEdt(() -> topui = new MainView());
        // the program's other classes find the window through MainClass
        Field mv = MainClass.class.getDeclaredField("mv");
        // mv is private, so it is written by reflection; the null target works because the field
        // is static.
        mv.setAccessible(true);
        mv.set(null, topui);
    }

    @AfterClass
    public static void disposeMainView() throws Exception {
        // This method still runs when the class was skipped or setup stopped early, hence the null
        // checks.
        if (topui != null) {
            onEdt(() -> topui.dispose());
        }
        if (testNode != null) {
            testNode.removeNode();
            AppPreferences.prefs = userNode;
        }
    }

    /** Project › Close project, while the test's files are still there; the memories go too. */
    @After
    public void closeProjectAndMemories() throws Exception {
        // All three steps run in one event-thread task, in this order. Removing the memories keeps
        // the next test from finding an old memory at the end of getLocalMemories, which
        // openMemory reads.
        onEdt(() -> {
            topui.getWorkflowView().getWorkflowManager().endTranslation();
            topui.getProjectView().closeProject();
            topui.getMemoryView().removeAllMemories();
        });
    }

    static void onEdt(Runnable r) throws Exception {
        try {
            // invokeAndWait wraps whatever the task throws. The cause is rethrown, so the test
            // sees the original exception or assertion error, and any cause that is not an
            // Exception is rethrown as an Error.
            SwingUtilities.invokeAndWait(r);
        } catch (InvocationTargetException ex) {
            Throwable t = ex.getCause();
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw (Error) t;
        }
    }

    static void flush() throws Exception {
        // Five empty round trips let events queued by earlier events run, a few levels deep,
        // before the caller goes on. A longer chain may still be pending.
        for (int i = 0; i < 5; i++) {
            onEdt(() -> { });
        }
    }

    /** Waits (flushing the event thread) until the condition holds. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // 200 tries with a 50 ms pause give about 10 seconds, plus flushing time, before it fails.
        for (int i = 0; i < 200; i++) {
            flush();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static String bundle(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    /**
     * Presses the button with this text once a window showing it comes up, after ticking the
     * check boxes of that window with the given texts.
     */
    static Thread pressWhenShown(String text, String... tick) {
        // A daemon thread polls, so the caller can make the window appear afterwards. It tries up
        // to 300 times 50 ms, about 15 seconds, and then ends without pressing anything.
        Thread t = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        JButton b = button(w, text);
                        if (b != null) {
                            // Ticking and pressing happen on the event thread. Only unticked boxes
                            // are clicked, so a box that is already on stays on.
                            SwingUtilities.invokeLater(() -> {
                                for (String box : tick) {
                                    for (JCheckBox c : checkBoxes(w)) {
                                        if (box.equals(c.getText()) && !c.isSelected()) {
                                            c.doClick();
                                        }
                                    }
                                }
                                b.doClick();
                            });
                            // It stops after the first window that shows the button, so each
                            // thread presses at most once.
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Searches depth first and returns the first match, or null rather than failing, which
     * pressWhenShown needs while it polls.
     */
    static JButton button(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && text.equals(((JButton) k).getText())) {
                return (JButton) k;
            }
            if (k instanceof Container) {
                JButton b = button((Container) k, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static List<JCheckBox> checkBoxes(Container c) {
        return all(c, JCheckBox.class);
    }

    /** Components of this type inside the container. */
    static <T> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        // A matching component is not searched inside, so one of the type nested in another of the
        // type is not listed.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                out.add(type.cast(k));
            } else if (k instanceof Container) {
                out.addAll(all((Container) k, type));
            }
        }
        return out;
    }

    /**
     * Looks only at the menu's direct items and matches by component name, not text. getItem
     * returns null for entries that are not menu items, such as separators, and those are skipped.
     */
    static JMenuItem item(JMenu menu, String name) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem it = menu.getItem(i);
            if (it != null && name.equals(it.getName())) {
                return it;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    /** A menu item of the main window's menu bar, at any depth, by its name or its text. */
    static JMenuItem menuItem(String nameOrText) {
        // Menus are searched in menu-bar order and the first item whose name or text matches wins,
        // so a text shared by two items finds the earlier one.
        for (int i = 0; i < topui.getJMenuBar().getMenuCount(); i++) {
            JMenuItem it = find(topui.getJMenuBar().getMenu(i), nameOrText);
            if (it != null) {
                return it;
            }
        }
        throw new AssertionError("no menu item " + nameOrText);
    }

    private static JMenuItem find(JMenuItem m, String nameOrText) {
        if (m == null) {
            return null;
        }
        if (nameOrText.equals(m.getName()) || nameOrText.equals(m.getText())) {
            return m;
        }
        if (m instanceof JMenu) {
            // getMenuComponents is used so that submenus are searched recursively. Entries that
            // are not menu items are passed over.
            for (Component c : ((JMenu) m).getMenuComponents()) {
                if (c instanceof JMenuItem) {
                    JMenuItem it = find((JMenuItem) c, nameOrText);
                    if (it != null) {
                        return it;
                    }
                }
            }
        }
        return null;
    }

    /** Chooses a menu item of the Action or Translate menu and lets its queued work run. */
    static void choose(JMenu menu, String name) throws Exception {
        // The click is followed by flush, so work the action queues can run before the test checks
        // the result.
        onEdt(() -> item(menu, name).doClick());
        flush();
    }

    /**
     * New project from a text document, configured as the dashboard's dialog configures it, then
     * XliffMenu.createProjectFile.
     */
    Project createProject(String text) throws Exception {
        // The document name is fixed, so this overload can be called at most once per test.
        File doc = tmp.newFile("doc.txt");
        Files.write(doc.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return createProject(doc, "Text (*.txt)");
    }

    Project createProject(File doc, String format) throws Exception {
        // TemporaryFolder refuses a folder name that already exists, so each test can create only
        // one project.
        File projectDir = tmp.newFolder("project");
        final Project[] made = new Project[1];
        onEdt(() -> {
            // The directory, languages and format are set before startProject, as the dashboard's
            // dialog would leave them.
            AppPreferences.projectDirectory = projectDir.getPath();
            AppPreferences.fileSLang = "en-US";
            AppPreferences.fileTLang = "de-DE";
            AppPreferences.format = format;
            ProjectView pv = topui.getProjectView();
            pv.closeProject();
            pv.startProject();
            Project p = pv.getProject();
            DashboardView dashboard = topui.getDashboardView();
            XliffFile file = dashboard.getProjectFile();
            // The header names the source document, both languages and the datatype the format
            // maps to. The tool-id is copied from the first tool already in the header.
            file.setAttribute("original", doc.getPath());
            file.setAttribute("source-language", "en-US");
            file.setAttribute("target-language", "de-DE");
            file.setAttribute("datatype", FormatChooser.getDataType(format));
            file.setCurrentPhase("Review");
            XMLElement tool = (XMLElement) file.getHeader().getTools().get(0);
            file.setAttribute("tool-id", tool.getAttribute("tool-id"));
            p.mode = 1;
            dashboard.closeDashboard();
            p.getXLIFF().getMenu().createProjectFile(file, false);
            made[0] = p;
        });
        // Lets the work queued by createProjectFile run before the project is returned.
        flush();
        return made[0];
    }

    /**
     * pairs alternate English source and German target, so an odd count fails at pairs[i + 1].
     * Segments go in without XML escaping, so they must not contain < or &.
     */
    File writeTMX(String name, String... pairs) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<tmx version=\"1.4\"><header creationtool=\"test\" srclang=\"en-US\" segtype=\"sentence\"");
        sb.append(" o-tmf=\"TMX\" adminlang=\"en\" datatype=\"plaintext\"/><body>\n");
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<tu><tuv xml:lang=\"en-US\"><seg>").append(pairs[i]).append("</seg></tuv>");
            sb.append("<tuv xml:lang=\"de-DE\"><seg>").append(pairs[i + 1]).append("</seg></tuv></tu>\n");
        }
        sb.append("</body></tmx>\n");
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Memory › Open memory past the file chooser: ResourceLoader.startMemory, start dialog OK. */
    Memory openMemory(File f) throws Exception {
        // Counts the units by each occurrence of <tu>, so the wait below knows how many entries
        // must be loaded.
        int units = 0;
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        for (int i = xml.indexOf("<tu>"); i != -1; i = xml.indexOf("<tu>", i + 1)) {
            units++;
        }
        // The presser starts first, so it is polling when the start dialog appears. startMemory is
        // queued with invokeLater because a modal dialog inside an invokeAndWait task would block
        // this thread.
        Thread ok = pressWhenShown(bundle("OK"));
        SwingUtilities.invokeLater(() -> topui.getResourceLoader().startMemory(f.getPath(), false));
        // join returns once the OK click is queued, or after the presser gives up.
        ok.join();
        final int n = units;
        final Memory[] m = new Memory[1];
        await("the memory to load", () -> {
            List mems = topui.getMemoryView().getLocalMemories();
            // The newest memory is taken to be the last one in getLocalMemories.
            m[0] = mems.isEmpty() ? null : (Memory) mems.get(mems.size() - 1);
            return m[0] != null && m[0].getTMX() != null && m[0].getTMX().getTUMap().getLoadedSize() >= n;
        });
        // finishLoadTM runs on the event thread once the loading worker is done
        Thread.sleep(200);
        flush();
        assertNotNull(m[0]);
        return m[0];
    }

    static TMXResult lookUp(Memory m, String segment) {
        // Queries the memory through its own parser, passing both the raw segment and its cleaned
        // form.
        SegmentParser parser = m.getTMX().getParser();
        return parser.translate(segment, parser.cleanSegment(segment), null, false);
    }
}
