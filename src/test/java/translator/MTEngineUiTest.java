package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.browser.JScriptEditorsBinder;
import translator.browser.JScriptSearchExecutor;
import translator.browser.WebPane;
import translator.browser.WebResourceFX;
import translator.mt.SlateDesktop;
import translator.stubs.web.StandInServer;

/**
 * An MT engine switched on in Preferences › MT services (its API dialog: key and Automatic) sends
 * the segment the translator enters to the web-services stand-in; the answer shows in the
 * engine's tab and on the Match Board, and Translate › Transfer ... MT puts it into the target.
 * The stand-in takes the keys of stubs/standin/keys.properties. Slate Desktop runs the xslate
 * stand-in (stubs/slate-desktop) with /usr/bin/python; the shipped web resources (Bing Translator,
 * Wikipedia) open the stand-in's pages in their tabs.
 */
public class MTEngineUiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ProjectUi ui;
    private static StandInServer server;
    private static Properties keys = new Properties();

    @BeforeClass
    public static void start() throws Exception {
        File dir = new File("stubs/standin");
        try (java.io.InputStream in = Files.newInputStream(new File(dir, "keys.properties").toPath())) {
            keys.load(in);
        }
        File trust = new File(System.getProperty("javax.net.ssl.trustStore", "build/standin/standin-truststore.p12"));
        File keyStore = new File(trust.getAbsoluteFile().getParentFile(), "standin-keystore.p12");
        StandInServer.createKeyStores(keyStore, trust);
        server = new StandInServer(new File(dir, "words.txt"), new File(dir, "keys.properties"));
        server.start(443, keyStore);
        ui = ProjectUi.start();
        AppPreferences.stopMT = false;
    }

    @AfterClass
    public static void stop() throws Exception {
        if (ui != null) {
            ui.close();
        }
        if (server != null) {
            server.stop();
        }
        AppPreferences.autoMT = false;
        AppPreferences.autoMT2 = false;
        AppPreferences.autoMT6 = false;
        AppPreferences.googleAPIKey = "";
        AppPreferences.bingAPIKey = "";
        AppPreferences.deeplAPIKey = "";
    }

    @After
    public void switchOff() throws Exception {
        ProjectUi.onEdt(() -> {
            ui.closeProject();
            ResourceView rv = ui.topui.getResourceView();
            for (MT m : new MT[] {rv.getMT(), rv.getMT2(), rv.getMT4(), rv.getMT6()}) {
                if (m != null) {
                    ((Resource) m).closeResource();
                }
            }
            AppPreferences.mt = -1;
            AppPreferences.mt2 = -1;
            AppPreferences.mt4 = -1;
            AppPreferences.mt6 = -1;
        });
    }

    private static <T extends java.awt.Component> T component(Container c, Class<T> type, String text) {
        for (T t : DialogCloser.all(c, type)) {
            String s = t instanceof javax.swing.AbstractButton ? ((javax.swing.AbstractButton) t).getText() : null;
            if (text.equals(s)) {
                return t;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * Preferences › MT services: the engine's API dialog gets English to German, the key (pasted
     * with spaces) and Automatic ticked or not; then the engine's box is ticked and the
     * preferences are confirmed. Closing the project closes the engine's tab, so the project is
     * opened first.
     */
    private static void switchOn(String box, String apiDialog, String key, boolean automatic) throws Exception {
        SwingUtilities.invokeLater(() -> ui.topui.showOptions(ui.topui, 10));
        JDialog prefs = ui.dialog(ProjectUi.bundle("PREFERENCES"));
        JCheckBox engine = component(prefs.getContentPane(), JCheckBox.class, box);
        JButton api = null;
        for (JButton b : DialogCloser.all(engine.getParent(), JButton.class)) {
            api = b;
        }
        final JButton apiButton = api;
        SwingUtilities.invokeLater(apiButton::doClick);
        JDialog d = ui.dialog(apiDialog);
        ProjectUi.onEdt(() -> {
            List<JComboBox> langs = DialogCloser.all(d.getContentPane(), JComboBox.class);
            langs.get(0).setSelectedItem("English");
            langs.get(1).setSelectedItem("German");
            DialogCloser.all(d.getContentPane(), JTextField.class).get(0).setText(" " + key + " ");
            component(d.getContentPane(), JCheckBox.class, ProjectUi.bundle("AUTOMATIC")).setSelected(automatic);
            component(d.getContentPane(), JButton.class, ProjectUi.bundle("OK")).doClick();
        });
        ProjectUi.onEdt(() -> engine.setSelected(true));
        SwingUtilities.invokeLater(() -> component(prefs.getContentPane(), JButton.class, ProjectUi.bundle("OK")).doClick());
        ProjectUi.waitFor("the preferences to close", () -> !prefs.isShowing());
    }

    /** A project (en-US to de-DE) of a text document. */
    private Project project(String text) throws Exception {
        File doc = ProjectUi.write(new File(tmp.newFolder("in"), "doc.txt"), text);
        return ui.createProject(doc, "Text (*.txt)", tmp.newFolder("project"));
    }

    private static void enter(Project p, int i) throws Exception {
        ProjectUi.onEdt(() -> p.edit("#" + i));
        ProjectUi.flush();
    }

    private static String mtBoard(String id) {
        List l = ui.topui.getMatchBoard().getMTResultsList();
        synchronized (l) {
            for (Object o : l) {
                String[] r = (String[]) o;
                if (id.equals(r[1])) {
                    return r[0];
                }
            }
        }
        return null;
    }

    private static String target() {
        return ui.topui.getTargetPane().getText();
    }

    /** The shared path, with Google Translate. */
    @Test(timeout = 90000)
    public void enteredSegmentIsTranslatedByTheEngineAndTransferred() throws Exception {
        Project p = project("The house is small.");
        switchOn("Google Translate:", "Google Translate MT", keys.getProperty("google"), true);
        MT google = ui.topui.getResourceView().getMT();
        enter(p, 0);
        ProjectUi.waitFor("the Google answer", () -> mtBoard("Google") != null);
        assertEquals("Das Haus ist klein.", mtBoard("Google"));
        assertTrue(google.getMTPane().getText(), google.getMTPane().getText().contains("Das Haus ist klein."));
        assertEquals("", target());

        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().transferGTItem.doClick());
        assertEquals("Das Haus ist klein.", target());
    }

    /** DeepL, with Translate › Transfer DeepL MT. */
    @Test(timeout = 90000)
    public void deepLTranslatesEnteredSegment() throws Exception {
        Project p = project("The small house.");
        switchOn("DeepL:", "DeepL MT", keys.getProperty("deepl"), true);
        enter(p, 0);
        ProjectUi.waitFor("the DeepL answer", () -> mtBoard("DeepL") != null);
        assertEquals("Das klein Haus.", mtBoard("DeepL"));
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().transferDeepLItem.doClick());
        assertEquals("Das klein Haus.", target());
    }

    /** Microsoft Translator, with Translate › Transfer Microsoft MT. */
    @Test(timeout = 90000)
    public void microsoftTranslatorTranslatesEnteredSegment() throws Exception {
        Project p = project("The house is red.");
        switchOn("MS Translator:", "MSTranslator MT", keys.getProperty("microsoft"), true);
        enter(p, 0);
        ProjectUi.waitFor("the Microsoft answer", () -> mtBoard("Bing") != null);
        assertEquals("Das Haus ist rot.", mtBoard("Bing"));
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().transferBingItem.doClick());
        assertEquals("Das Haus ist rot.", target());
    }

    /**
     * Rule: with Automatic off the engine gets no request when a segment is entered, and the
     * session's MT count (the trial limit's) stays where it was.
     */
    @Test(timeout = 90000)
    public void withoutAutomaticEnteringSegmentSendsNothingAndCountsNothing() throws Exception {
        Project p = project("The house is small. The house is red.");
        switchOn("Google Translate:", "Google Translate MT", keys.getProperty("google"), false);
        int before = ui.topui.getResourceView().mtcount;
        enter(p, 0);
        enter(p, 1);
        Thread.sleep(1500);
        ProjectUi.flush();
        assertEquals(before, ui.topui.getResourceView().mtcount);
        assertEquals(null, mtBoard("Google"));
        assertEquals("", target());
    }

    /** Translate › Translate selected fragment sends the selected source words to the engine. */
    @Test(timeout = 90000)
    public void selectedFragmentIsTranslated() throws Exception {
        Project p = project("The house is small.");
        enter(p, 0);
        switchOn("Google Translate:", "Google Translate MT", keys.getProperty("google"), true);
        ProjectUi.onEdt(() -> ui.topui.getSourcePane().select(4, 18));
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().translateSegmentItem.doClick());
        ProjectUi.waitFor("the fragment's translation", () -> mtBoard("Google") != null);
        assertEquals("Haus ist klein", mtBoard("Google"));
        assertEquals("", target());
    }

    /** Error path: a key DeepL refuses (403) shows DeepL's message in its tab, nothing on the board. */
    @Test(timeout = 90000)
    public void deepLRefusedKeyIsShownInItsTab() throws Exception {
        Project p = project("The small house.");
        switchOn("DeepL:", "DeepL MT", "wrong-deepl-key", true);
        MT deepl = ui.topui.getResourceView().getMT6();
        enter(p, 0);
        ProjectUi.waitFor("the refusal", () -> deepl.getMTPane().getText().contains("Authorization failed."));
        assertEquals(null, mtBoard("DeepL"));
    }

    /**
     * Preferences › MT services › Slate Desktop; the entered segment goes through xslate
     * (installed in a folder of its own, as location.conf would name it) with the engine chosen in
     * the tab's menu.
     */
    @Test(timeout = 90000)
    public void slateDesktopTranslatesEnteredSegment() throws Exception {
        File install = tmp.newFolder("slate-desktop");
        Files.copy(new File("stubs/slate-desktop/xslate").toPath(), new File(install, "xslate").toPath());
        Files.copy(new File("stubs/standin/words.txt").toPath(), new File(install, "words.txt").toPath());
        Field xslate = SlateDesktop.class.getDeclaredField("xslate");
        xslate.setAccessible(true);
        xslate.set(null, new File(install, "xslate").toPath());
        AppPreferences.SDEngine = "en-de-words";
        try {
            Project p = project("The house is small.");
            SwingUtilities.invokeLater(() -> ui.topui.showOptions(ui.topui, 10));
            JDialog prefs = ui.dialog(ProjectUi.bundle("PREFERENCES"));
            ProjectUi.onEdt(() -> component(prefs.getContentPane(), JCheckBox.class, "Slate Desktop").setSelected(true));
            SwingUtilities.invokeLater(() -> component(prefs.getContentPane(), JButton.class, ProjectUi.bundle("OK")).doClick());
            ProjectUi.waitFor("the preferences to close", () -> !prefs.isShowing());
            enter(p, 0);
            ProjectUi.waitFor("the Slate Desktop answer", () -> mtBoard("SlateDesktop") != null);
            assertEquals("Das Haus ist klein.", mtBoard("SlateDesktop"));
        } finally {
            xslate.set(null, null);
            AppPreferences.SDEngine = "";
        }
    }

    /** Opens a shipped web resource as its Resources menu item does and waits for its tab. */
    private static WebResourceFX openWebResource(String info) throws Exception {
        // the JavaFX browser, which ProjectUi turns off for the Swing file choosers
        Field fx = AppPreferences.class.getDeclaredField("javaFXReady");
        fx.setAccessible(true);
        fx.set(null, Boolean.TRUE);
        try {
            ProjectUi.onEdt(() -> ui.topui.getResourceLoader().prepareResources(new File(info).getAbsolutePath()));
            ProjectUi.waitFor(info, () -> ui.topui.getTabView().getCurrentResource() instanceof WebResourceFX);
        } finally {
            fx.set(null, Boolean.FALSE);
        }
        return (WebResourceFX) ui.topui.getTabView().getCurrentResource();
    }

    /** The script's value in the resource's loaded page (on the JavaFX thread); null while none is loaded. */
    private static String page(WebResourceFX r, String script) {
        try {
            Field f = WebResourceFX.class.getDeclaredField("webPane");
            f.setAccessible(true);
            WebPane pane = (WebPane) f.get(r);
            CompletableFuture<Object> out = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    WebEngine e = pane.getBrowser().getWebView().getEngine();
                    out.complete(e.getLoadWorker().getState() == Worker.State.SUCCEEDED ? e.executeScript(script) : null);
                } catch (RuntimeException ex) {
                    out.complete(null);
                }
            });
            Object o = out.get(10, TimeUnit.SECONDS);
            return o == null ? null : o.toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * The shipped Bing Translator entry; Translate sends the segment to its page, and
     * Translate › Transfer MT from web page puts the page's translation into the target.
     */
    @Test(timeout = 90000)
    public void webTranslatorPageTranslationIsTransferred() throws Exception {
        WebResourceFX bing = translateOnBingPage("The house is red.");
        ProjectUi.waitFor("the page's translation", () -> "Das Haus ist rot.".equals(page(bing, "document.getElementById('tta_output_ta').value")));
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().transferWebMTItem.doClick());
        ProjectUi.waitFor("the transfer", () -> "Das Haus ist rot.".equals(target()));
    }

    /** Opens the shipped Bing Translator page on a project of one segment, and Translate sends the segment to it. */
    private WebResourceFX translateOnBingPage(String segment) throws Exception {
        Project p = project(segment);
        enter(p, 0);
        WebResourceFX bing = openWebResource("resources/infos/resources/Internet/Bing Translator.res");
        ProjectUi.waitFor("the translator page", () -> "true".equals(page(bing, "!!document.getElementById('tta_output_ta')")));
        ProjectUi.onEdt(() -> ui.topui.getWorkflowView().translate());
        return bing;
    }

    /** A segment with an apostrophe reaches the translator page's input as it is, and is translated. */
    @Test(timeout = 90000)
    public void webTranslatorPageGetsSegmentWithApostropheAsItIs() throws Exception {
        WebResourceFX bing = translateOnBingPage("The house's door is red.");
        ProjectUi.waitFor("the page's translation", () -> String.valueOf(page(bing, "document.getElementById('tta_output_ta').value")).startsWith("Das"));
        assertEquals("The house's door is red.", page(bing, "document.getElementById('tta_input_ta').value"));
    }

    /**
     * The search script for the site at this address, run on the resource's page with the word;
     * gives what the page's first text area then holds.
     */
    private static String searchOnPage(WebResourceFX r, String address, String word) throws Exception {
        Field f = WebResourceFX.class.getDeclaredField("webPane");
        f.setAccessible(true);
        WebPane pane = (WebPane) f.get(r);
        CompletableFuture<Object> out = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                WebEngine e = pane.getBrowser().getWebView().getEngine();
                JScriptSearchExecutor.executeSearchJScript(java.net.URI.create(address), word, e);
                out.complete(e.executeScript("document.getElementsByTagName('textarea')[0].value"));
            } catch (RuntimeException ex) {
                out.completeExceptionally(ex);
            }
        });
        return String.valueOf(out.get(10, TimeUnit.SECONDS));
    }

    /** The ModernMT and Systran sites' searches put a term with an apostrophe into the page's input as it is. */
    @Test(timeout = 90000)
    public void siteSearchesPutTermWithApostropheAsItIs() throws Exception {
        WebResourceFX site = openWebResource("resources/infos/resources/Internet/Bing Translator.res");
        ProjectUi.waitFor("the page", () -> "true".equals(page(site, "!!document.getElementById('tta_input_ta')")));
        assertEquals("The house's door", searchOnPage(site, "https://www.modernmt.com/translate", "The house's door"));
        assertEquals("The house's door", searchOnPage(site, "https://translate.systran.net/", "The house's door"));
    }

    /**
     * Transfer from the LanguageTool site: the corrected text of its editor reaches the target,
     * which is changed on the Swing event thread only.
     */
    @Test(timeout = 90000)
    public void languageToolTransferChangesTargetOnEventThread() throws Exception {
        Project p = project("The house is red.");
        enter(p, 0);
        WebResourceFX site = openWebResource("resources/infos/resources/Internet/Bing Translator.res");
        ProjectUi.waitFor("the page", () -> "true".equals(page(site, "!!document.getElementById('tta_input_ta')")));
        // the site's editor: an iframe whose body (id tinymce) holds the corrected text
        page(site, "var f = document.createElement('iframe'); f.id = 'checktext_ifr'; document.body.appendChild(f);"
                + " f.contentWindow.document.body.id = 'tinymce'; f.contentWindow.document.body.textContent = 'Das Haus ist rot.'; 1");
        // the threads, other than the Swing event thread, that change the target
        List<String> offEdt = new java.util.concurrent.CopyOnWriteArrayList<>();
        javax.swing.event.DocumentListener l = new javax.swing.event.DocumentListener() {
            public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }
            public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }
            public void changedUpdate(javax.swing.event.DocumentEvent e) { }
            private void changed() {
                if (!SwingUtilities.isEventDispatchThread()) {
                    offEdt.add(Thread.currentThread().getName());
                }
            }
        };
        ProjectUi.onEdt(() -> ui.topui.getTargetPane().getDocument().addDocumentListener(l));
        Field f = WebResourceFX.class.getDeclaredField("webPane");
        f.setAccessible(true);
        WebPane pane = (WebPane) f.get(site);
        Platform.runLater(() -> JScriptEditorsBinder.executeTransferJScript(java.net.URI.create("https://languagetool.org/"),
                pane.getBrowser().getWebView().getEngine()));
        ProjectUi.waitFor("the transfer", () -> "Das Haus ist rot.".equals(target()));
        ProjectUi.onEdt(() -> ui.topui.getTargetPane().getDocument().removeDocumentListener(l));
        assertEquals(List.of(), offEdt);
    }

    /** The shipped Wikipedia entry, searched for the selected source word (Resources button), shows the page for it. */
    @Test(timeout = 90000)
    public void wikipediaSearchShowsPageForSelectedWord() throws Exception {
        String browser = AppPreferences.browser;
        try {
            Project p = project("The house is small.");
            // Preferences › General › Web browser: the built-in one (the first choice, before System)
            SwingUtilities.invokeLater(() -> ui.topui.showOptions(ui.topui, 0));
            JDialog prefs = ui.dialog(ProjectUi.bundle("PREFERENCES"));
            ProjectUi.onEdt(() -> {
                for (JComboBox c : DialogCloser.all(prefs.getContentPane(), JComboBox.class)) {
                    if (c.getItemCount() == 2 && "System".equals(c.getItemAt(1))) {
                        c.setSelectedIndex(0);
                    }
                }
            });
            SwingUtilities.invokeLater(() -> component(prefs.getContentPane(), JButton.class, ProjectUi.bundle("OK")).doClick());
            ProjectUi.waitFor("the preferences to close", () -> !prefs.isShowing());
            enter(p, 0);
            WebResourceFX wiki = openWebResource("resources/infos/resources/Internet/Wikipedia.res");
            ProjectUi.onEdt(() -> {
                ui.topui.setFocusedTextComponent(ui.topui.getSourcePane());
                ui.topui.getSourcePane().select(4, 9);
            });
            ProjectUi.onEdt(() -> ui.topui.getResourceView().search(0));
            ProjectUi.waitFor("the page for the word", () -> "house".equals(page(wiki, "document.title")));
            assertTrue(page(wiki, "document.body.textContent").contains("en-de: Haus"));
        } finally {
            AppPreferences.browser = browser;
        }
    }
}
