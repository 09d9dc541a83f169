package translator.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;
import translator.DashboardView;
import translator.FormatChooser;
import translator.MainClass;
import translator.MainView;
import translator.Project;
import translator.ProjectView;
import translator.ResourceInfo;
import translator.SegmentParser;
import translator.XMLElement;
import translator.tmx.Memory;
import translator.tmx.TMXResult;
import translator.xliff.XliffFile;

/**
 * Total Recall as the program runs it: a database configured by its .res info (as the new
 * database form writes it), a memory table made in the new-table dialog, a TMX imported into it,
 * the units matching the project recalled into a memory, and the full-text look-ups. Embedded H2
 * and SQLite databases in temporary folders. Needs a display (Xvfb).
 */
public class TotalRecallTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MainView topui;
    private static DatabaseView dview;
    private static Preferences userNode;
    private static Preferences testNode;

    @BeforeClass
    public static void startMainView() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        userNode = AppPreferences.getPreferences();
        testNode = Preferences.userRoot().node("translator-test-" + System.nanoTime());
        setStatic(AppPreferences.class, "prefs", testNode);
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + File.separator);
        AppPreferences.MTServicesInfoShow = false;
        AppPreferences.editorAPI = 0;
        AppPreferences.projectTMX = false;
        AppPreferences.projectGlossary = false;
        AppPreferences.autopilot = false;
        AppPreferences.fileSLang = "en-US";
        AppPreferences.fileTLang = "de-DE";
        onEdt(() -> topui = new MainView());
        setStatic(MainClass.class, "mv", topui);
        dview = topui.getDatabaseView();
    }

    @AfterClass
    public static void disposeMainView() throws Exception {
        if (topui != null) {
            onEdt(() -> topui.dispose());
        }
        if (testNode != null) {
            testNode.removeNode();
            setStatic(AppPreferences.class, "prefs", userNode);
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void onEdt(Runnable r) throws Exception {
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

    private static String bundle(String key) {
        return ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    interface Check {
        boolean done() throws Exception;
    }

    private static void waitFor(String what, Check check) throws Exception {
        for (int i = 0; i < 150; i++) {
            AtomicReference<Boolean> ok = new AtomicReference<>(false);
            onEdt(() -> {
                try {
                    ok.set(check.done());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            if (ok.get()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The info file as the new database form writes it. */
    private File writeInfo(String name, String driverClass, String url) throws Exception {
        File f = tmp.newFile(name + ".res");
        Files.write(f.toPath(), ("Type=database\nName=" + name + "\nDriver file=\nDriver class=" + driverClass
                + "\nConnection URL=" + url + "\nUser name=sa\nPassword=\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Prepares the database the way the program does at start-up and waits for the tables menu. */
    private static void connect(File info) throws Exception {
        onEdt(() -> {
            dview.getBasesMenu().setText(bundle("CONNECTING TO DATABASE..."));
            dview.prepareDatabase(new ResourceInfo(info.getPath()));
        });
        waitFor("the connection", () -> bundle("MEMORY TABLES").equals(dview.getBasesMenu().getText()));
    }

    private static List<String> tablesMenu() throws Exception {
        List<String> names = new ArrayList<>();
        onEdt(() -> {
            for (Component c : dview.getBasesMenu().getMenuComponents()) {
                if (c instanceof JMenuItem) {
                    names.add(((JMenuItem) c).getText());
                }
            }
        });
        return names;
    }

    /** Total Recall > New memory table: the dialog with the table name typed and OK. */
    private static void makeTable(String name) throws Exception {
        SwingUtilities.invokeLater(() -> dview.makeTable());
        Window dlg = shown(TableMaker.class);
        onEdt(() -> {
            find(dlg, JTextField.class, null).setText(name);
            find(dlg, AbstractButton.class, bundle("OK")).doClick();
        });
        waitFor("the dialog to close", () -> !dlg.isShowing());
    }

    private static Window shown(Class<? extends Window> type) throws Exception {
        AtomicReference<Window> w = new AtomicReference<>();
        waitFor(type.getSimpleName(), () -> {
            for (Window win : Window.getWindows()) {
                if (type.isInstance(win) && win.isShowing()) {
                    w.set(win);
                }
            }
            return w.get() != null;
        });
        return w.get();
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component comp : c.getComponents()) {
            if (type.isInstance(comp) && (text == null || text.equals(((AbstractButton) comp).getText()))) {
                return type.cast(comp);
            }
            if (comp instanceof Container) {
                T t = find((Container) comp, type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static int count(String url, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private File writeTMX() throws Exception {
        File f = tmp.newFile("Legal.tmx");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tmx version=\"1.4\">"
                + "<header creationtool=\"test\" srclang=\"en-US\" segtype=\"sentence\" o-tmf=\"TMX\" adminlang=\"en\""
                + " datatype=\"plaintext\"></header><body>\n"
                // a unit without the target language is left out
                + "<tu><tuv xml:lang=\"en-US\"><seg>Only English</seg></tuv></tu>\n");
        String[] pairs = {"The cat sleeps on the red sofa", "Die Katze schläft auf dem roten Sofa",
            "Open the file", "Öffnen Sie die Datei", "Close the window", "Schließen Sie das Fenster"};
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<tu><tuv xml:lang=\"en-US\"><seg>").append(pairs[i]).append("</seg></tuv>");
            sb.append("<tuv xml:lang=\"de-DE\"><seg>").append(pairs[i + 1]).append("</seg></tuv></tu>\n");
        }
        sb.append("</body></tmx>\n");
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Import TMX memory into a table: the import dialog with the table chosen and OK. */
    private static void importTMX(File tmx) throws Exception {
        SwingUtilities.invokeLater(() -> topui.getMemoryView().loadMemoryToTable(tmx.getPath()));
        Window dlg = shown(translator.tmx.TMXImportDialog.class);
        onEdt(() -> find(dlg, AbstractButton.class, bundle("OK")).doClick());
    }

    @Test(timeout = 60000)
    public void databaseInfoWithARelativeURLConnectsInTheDatabasesFolder() throws Exception {
        // "file:." stands for the databases folder of the installation, as in the shipped info
        File install = tmp.newFolder("install");
        String databases = new File(install, "resources" + File.separator + "databases").getPath();
        try (Connection c = DriverManager.getConnection("jdbc:h2:file:" + databases + File.separator + "office", "sa", "");
                Statement st = c.createStatement()) {
            st.execute("CREATE TABLE Glossary (Id INTEGER PRIMARY KEY, EN_US VARCHAR(100), DE_DE VARCHAR(100))");
        }
        String path = AppPreferences.packagePath;
        try {
            AppPreferences.packagePath = install.getPath() + File.separator;
            connect(writeInfo("Office", "org.h2.Driver", "jdbc:h2:file:./office"));
        } finally {
            AppPreferences.packagePath = path;
        }
        assertEquals("jdbc:h2:file:" + databases + "/office", dview.getURL());
        assertEquals(List.of("GLOSSARY"), tablesMenu());
    }

    @Test(timeout = 60000)
    public void newTableTakesEntriesThatAreSavedAndDeleted() throws Exception {
        String url = "jdbc:h2:file:" + tmp.getRoot().getPath() + "/terms";
        connect(writeInfo("Terms", "org.h2.Driver", url));
        makeTable("Legal");
        assertEquals(List.of("LEGAL"), tablesMenu());

        onEdt(() -> dview.openTable("LEGAL"));
        assertTrue(topui.getTabView().tabExists("LEGAL"));
        TermBase base = dview.getTermBase();
        onEdt(() -> {
            base.addEntry("contract", "Vertrag", null, null, null, null, null);
            base.saveResource();
        });
        assertEquals(1, count(url, "SELECT COUNT(*) FROM LEGAL WHERE EN_US='contract' AND DE_DE='Vertrag'"));

        onEdt(() -> {
            base.getUI().getTable().setRowSelectionInterval(0, 0);
            base.deleteEntry();
        });
        assertEquals(0, count(url, "SELECT COUNT(*) FROM LEGAL"));

        onEdt(() -> base.closeResource());
        assertFalse(topui.getTabView().tabExists("LEGAL"));
        assertTrue(dview.getTables().isEmpty());
    }

    /** The import has stored the file's last unit and, with no table open, let the connection go. */
    private static void waitForImport(String url, String table) throws Exception {
        Field f = DatabaseView.class.getDeclaredField("connection");
        f.setAccessible(true);
        waitFor("the import", () -> count(url, "SELECT COUNT(*) FROM " + table + " WHERE EN_US='Close the window'") == 1
                && ((Connection) f.get(dview)).isClosed());
    }

    @Test(timeout = 60000)
    public void tmxImportedIntoATableFillsItsLanguageColumns() throws Exception {
        String url = "jdbc:h2:file:" + tmp.getRoot().getPath() + "/import";
        connect(writeInfo("Import", "org.h2.Driver", url));
        makeTable("Legal");
        importTMX(writeTMX());
        waitForImport(url, "LEGAL");
        assertEquals(3, count(url, "SELECT COUNT(*) FROM LEGAL"));
        assertEquals(1, count(url, "SELECT COUNT(*) FROM LEGAL WHERE EN_US='Open the file' AND DE_DE='Öffnen Sie die Datei'"));
    }

    /** A new project from a text document, the way the dashboard makes it. */
    private Project createProject(String text) throws Exception {
        File doc = tmp.newFile("doc.txt");
        Files.write(doc.toPath(), text.getBytes(StandardCharsets.UTF_8));
        File projectDir = tmp.newFolder("project");
        AtomicReference<Project> made = new AtomicReference<>();
        onEdt(() -> {
            AppPreferences.projectDirectory = projectDir.getPath();
            AppPreferences.format = "Text (*.txt)";
            ProjectView pv = topui.getProjectView();
            pv.closeProject();
            pv.startProject();
            Project p = pv.getProject();
            DashboardView dashboard = topui.getDashboardView();
            XliffFile file = dashboard.getProjectFile();
            file.setAttribute("original", doc.getPath());
            file.setAttribute("source-language", "en-US");
            file.setAttribute("target-language", "de-DE");
            file.setAttribute("datatype", FormatChooser.getDataType("Text (*.txt)"));
            file.setCurrentPhase("Review");
            // the configuration dialog marks the file with the id of the tool in its header
            file.setAttribute("tool-id", ((XMLElement) file.getHeader().getTools().get(0)).getAttribute("tool-id"));
            p.mode = 1;
            dashboard.closeDashboard();
            p.getXLIFF().getMenu().createProjectFile(file, false);
            made.set(p);
        });
        waitFor("the project segments", () -> made.get().getXLIFF().getView() != null
                && !made.get().getXLIFF().getView().getViewUnits().isEmpty());
        return made.get();
    }

    private static TMXResult lookUp(Memory m, String segment) {
        SegmentParser parser = m.getTMX().getParser();
        return parser.translate(segment, parser.cleanSegment(segment), null, false);
    }

    @Test(timeout = 60000)
    public void recallTakesTheUnitsHoldingTheProjectsWordsIntoAMemory() throws Exception {
        String url = "jdbc:h2:file:" + tmp.getRoot().getPath() + "/recall";
        connect(writeInfo("Recall", "org.h2.Driver", url));
        makeTable("Legal");
        importTMX(writeTMX());
        waitForImport(url, "LEGAL");
        createProject("A red sofa.");

        // Memory > Recall memory...: the start dialog with the table and "recall in context"
        SwingUtilities.invokeLater(() -> topui.getMemoryView().TotalRecallToMemory());
        Window dlg = shown(translator.tmx.TMXStartDialog.class);
        onEdt(() -> find(dlg, AbstractButton.class, bundle("OK")).doClick());
        AtomicReference<Memory> recalled = new AtomicReference<>();
        waitFor("the recalled memory", () -> {
            recalled.set(topui.getMemoryView().getMemory("LEGAL_TM"));
            return recalled.get() != null;
        });
        TMXResult sofa = lookUp(recalled.get(), "The cat sleeps on the red sofa");
        assertEquals("Die Katze schläft auf dem roten Sofa", sofa.getPerfectTranslationUnit().getSegment("de-DE"));
        assertNull(lookUp(recalled.get(), "Open the file").getPerfectTranslationUnit());
    }

    @Test(timeout = 60000)
    public void findAtCursorLooksUpTheOpenTableByFullText() throws Exception {
        String url = "jdbc:h2:file:" + tmp.getRoot().getPath() + "/find";
        connect(writeInfo("Find", "org.h2.Driver", url));
        makeTable("Legal");
        importTMX(writeTMX());
        waitForImport(url, "LEGAL");
        onEdt(() -> dview.openTable("LEGAL"));
        TermBase base = dview.getTermBase();
        try {
            // Edit > Find at cursor > Total Recall source, on a word selected in the source pane
            onEdt(() -> {
                JTextPane source = topui.getSourcePane();
                source.setText("sofa");
                source.selectAll();
                topui.setFocusedTextComponent(source);
                topui.getResourceView().search(6);
            });
            waitFor("the hits", () -> base.getConnection().getTermsList().size() == 1
                    && "The cat sleeps on the red sofa".equals(((Term) base.getConnection().getTermsList().get(0)).getSource()));
        } finally {
            onEdt(() -> base.closeResource());
        }
    }

    @Test(timeout = 60000)
    public void sqliteTableIsMadeWithItsFullTextIndexImportedIntoAndSearched() throws Exception {
        String url = "jdbc:sqlite:" + tmp.getRoot().getPath() + "/memory.db";
        connect(writeInfo("Lite", "org.sqlite.JDBC", url));
        makeTable("Legal");
        // the index's own tables are not memory tables
        assertEquals(List.of("Legal"), tablesMenu());
        importTMX(writeTMX());
        waitForImport(url, "Legal");
        // and the row naming the columns that the new table starts with
        assertEquals(4, count(url, "SELECT COUNT(*) FROM Legal"));
        assertEquals(1, count(url, "SELECT COUNT(*) FROM Legal WHERE en_US='Open the file' AND de_DE='Öffnen Sie die Datei'"));

        onEdt(() -> dview.openTable("Legal"));
        TermBase base = dview.getTermBase();
        try {
            onEdt(() -> base.searchSource("sofa", null));
            List terms = base.getConnection().getTermsList();
            assertEquals(1, terms.size());
            assertEquals("Die Katze schläft auf dem roten Sofa", ((Term) terms.get(0)).getTarget());
        } finally {
            onEdt(() -> base.closeResource());
        }
    }
}
