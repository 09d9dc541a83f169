/*
 * Drives the main window against a local web-services server that StandInSetup starts. Class setup
 * swaps AppPreferences' private preferences node for a throwaway one, builds a MainView on the
 * Swing thread and puts it into MainClass's private field so program code finds it. The linking
 * tests tick a dashboard box, fill the sign-in form in the program's embedded browser, then poll
 * until the service's info text changes. Swing components are touched through invokeAndWait and
 * web pages through Platform.runLater, and the polling helpers try 300 times with 100 ms sleeps.
 * All tests share the one MainView and the static token fields, so tests that change a token put
 * it back.
 */
package translator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;
import translator.MainClass;
import translator.MainView;
import translator.browser.WebPane;
import translator.mt.StandInSetup;
import translator.stubs.web.StandInServer;
import translator.tmx.Memory;

/**
 * TM-Town and ProZ.com against the web-services stand-in, from the main window: each site is
 * linked from the dashboard through its sign-in page in the program's own browser, then used as
 * the program uses it; and the sites' refusal of a wrong access token.
 */
public class SitesStandInTest {

    /**
     * Holds the TMX files written by the upload tests and is emptied after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static StandInServer server;
    private static MainView topui;
    /**
     * The program's own preferences node, kept so teardown can put it back.
     */
    private static Preferences userNode;
    /**
     * A fresh node whose name carries System.nanoTime, so separate runs never share stored
     * settings.
     */
    private static Preferences testNode;

    @BeforeClass
    public static void startStandInAndMainView() throws Exception {
        // Without a display the whole class is skipped; the fields stay null, which is why
        // teardown checks each one.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        server = StandInSetup.start();
        // The field is static, so get and set take null as the receiver.
        userNode = (Preferences) prefs().get(null);
        testNode = Preferences.userRoot().node("translator-test-" + System.nanoTime());
        prefs().set(null, testNode);
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + File.separator);
        AppPreferences.MTServicesInfoShow = false;
        // The later checks expect German targets and an eng source, which follow from this pair.
        AppPreferences.fileSLang = "en-US";
        AppPreferences.fileTLang = "de-DE";
        // invokeAndWait blocks, so topui is assigned before the next step reads it.
        SwingUtilities.invokeAndWait(() -> topui = new MainView());
        // MainClass.mv is private and static; setting it lets program code that looks up the main
        // window reach this one.
        Field mv = MainClass.class.getDeclaredField("mv");
        mv.setAccessible(true);
        mv.set(null, topui);
    }

    /**
     * Reflective handle on the private static AppPreferences.prefs, read once and written twice.
     */
    private static Field prefs() throws NoSuchFieldException {
        Field f = AppPreferences.class.getDeclaredField("prefs");
        f.setAccessible(true);
        return f;
    }

    @AfterClass
    public static void stopStandInAndMainView() throws Exception {
        if (topui != null) SwingUtilities.invokeAndWait(() -> topui.dispose());
        if (server != null) server.stop();
        // The throwaway node is removed first, then the original node is restored into the static
        // field.
        if (testNode != null) {
            testNode.removeNode();
            prefs().set(null, userNode);
        }
    }

    @Test(timeout = 90000)
    public void tmTownSignInUploadAndSegmentSearch() throws Exception {
        link("API: TM-Town");
        TMTown tmTown = topui.getResourceView().getTMTownService();
        // Zero documents shows both that sign-in finished and that the document list was fetched.
        await(() -> tmTown.info.contains("Connected to TM-Town: 0 documents."));
        assertFalse(TMTown.TMTownLinking);
        assertEquals(StandInSetup.TMTOWN_TOKEN, AppPreferences.tmTownToken);

        // a memory of the session is offered for upload and sent with its fields of expertise
        File tmx = tmp.newFile("law.tmx");
        // One unit pairing Good morning. with Guten Morgen.; the segment search at the end of this
        // test finds it.
        Files.writeString(tmx.toPath(), "<tmx version=\"1.4\"><body>\n<tu><tuv xml:lang=\"en-US\"><seg>Good morning.</seg></tuv>"
                + "<tuv xml:lang=\"de-DE\"><seg>Guten Morgen.</seg></tuv></tu>\n</body></tmx>\n", StandardCharsets.UTF_8);
        // The nearest JSplitPane above the resource pane, then its parent, gives the tab that
        // holds the upload view and the search switch.
        Container tab = SwingUtilities.getAncestorOfClass(javax.swing.JSplitPane.class, tmTown.getResourcePane()).getParent();
        CafeTranDocumentsView upload = all(tab, CafeTranDocumentsView.class).get(0);
        // Everything here touches Swing components, so it runs on the event thread; document 0 is
        // the memory just added, and the button labelled law sends the selected row.
        SwingUtilities.invokeAndWait(() -> {
            topui.getMemoryView().addLocalMemory(new Memory(tmx.getPath()));
            tmTown.offerResources();
            ((CafeTranDocument) CafeTranDocumentsView.getDocuments().get(0)).setFieldsOfExpertise("Law");
            upload.getTable().setRowSelectionInterval(0, 0);
            for (JButton b : all(upload, JButton.class)) {
                if (b.getText().equals("law")) b.doClick();
            }
        });
        // loadDocuments is called again on each poll until the server lists the one uploaded
        // document.
        await(() -> {
            tmTown.loadDocuments();
            return TMTownDocumentsView.getDocuments().size() == 1;
        });
        TMTownDocument doc = (TMTownDocument) TMTownDocumentsView.getDocuments().get(0);
        assertEquals("law", doc.getName());
        assertEquals("Law", doc.getFieldsOfExpertise());

        // the tab's switch turns on the search that entering a segment starts
        SwingUtilities.invokeAndWait(() -> all(tab, JCheckBox.class).get(0).doClick());
        assertTrue(AppPreferences.tmTownAutoSearch);
        SwingUtilities.invokeAndWait(() -> topui.getResourceView().translateWebService("Good morning."));
        // The expected row holds the stored target and the name of the document it came from.
        await(() -> tmTown.info.contains("<td>Guten Morgen.</td><td>law</td><td>100</td>"));
    }

    @Test(timeout = 90000)
    public void tmTownUploadThatFailsCanBeSentAgain() throws Exception {
        // The list is static and this test adds to it, so the original list is put back in
        // finally.
        Field list = CafeTranDocumentsView.class.getDeclaredField("documents");
        list.setAccessible(true);
        Object offered = list.get(null);
        String token = AppPreferences.tmTownToken;
        try {
            File tmx = tmp.newFile("retry.tmx");
            Files.writeString(tmx.toPath(), "<tmx version=\"1.4\"><body>\n</body></tmx>\n", StandardCharsets.UTF_8);
            CafeTranDocument doc = new CafeTranDocument();
            doc.setName("retry");
            doc.setType("Translation Memory");
            doc.setPath(tmx.getPath());
            doc.setFieldsOfExpertise("Law");
            // A token the server refuses, so the upload fails.
            AppPreferences.tmTownToken = "wrong-token";
            SwingUtilities.invokeAndWait(() -> {
                // A separate upload view on a new TMTown, not the tab's view.
                CafeTranDocumentsView upload = new CafeTranDocumentsView(new TMTown());
                upload.addDocument(doc);
                upload.getTable().setRowSelectionInterval(0, 0);
                for (JButton b : all(upload, JButton.class)) {
                    if (b.getText().equals("retry")) b.doClick();
                }
            });
            // The flag is already set when the click returns, before the refusal comes back.
            assertTrue(doc.uploaded);
            // the site refuses the upload; once its message is closed the document may be sent again
            await(() -> {
                // This runs on the test thread, so the dialog is disposed through invokeLater on
                // the event thread.
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof JDialog && "Error".equals(((JDialog) w).getTitle())) {
                        SwingUtilities.invokeLater(w::dispose);
                        return true;
                    }
                }
                return false;
            });
            // Closing the error message clears the flag, so the document can be sent again.
            await(() -> !doc.uploaded);
        } finally {
            AppPreferences.tmTownToken = token;
            list.set(null, offered);
        }
    }

    @Test
    public void tmTownRefusesWrongToken() {
        String token = AppPreferences.tmTownToken;
        AppPreferences.tmTownToken = "wrong-token";
        TMTown tmTown = new TMTown();
        try {
            // loadDocuments runs synchronously and throws the server's refusal.
            tmTown.loadDocuments();
            fail("a wrong token must be refused");
        } catch (Exception ex) {
            assertEquals("HTTP 401: The access token is invalid", ex.getMessage());
        } finally {
            AppPreferences.tmTownToken = token;
        }
    }

    @Test(timeout = 90000)
    public void prozSignInTermSearchKudozAndWiwoWithoutProject() throws Exception {
        link("API: ProZ.com");
        Proz proz = topui.getResourceView().getProzService();
        await(proz::isConnected);
        assertFalse(Proz.ProzLinking);

        // tanslate runs on this thread and fills info before it returns, so no waiting is needed.
        proz.tanslate("The small house");
        assertTrue(proz.info, proz.info.contains("<td>small</td><td>klein</td>"));
        assertTrue(proz.info, proz.info.contains("<td>house</td><td>Haus</td>"));

        // the question form comes with the language pair chosen; the field and the term are filled in
        SwingUtilities.invokeAndWait(proz::showAskQuestionForm);
        // showAskQuestionForm opens the form in the program's browser; page waits until its submit
        // element exists.
        WebEngine ask = page("submit_question2");
        // Sets the third and fourth select elements by index, fills term and context, then
        // submits.
        fx(() -> ask.executeScript("var s = document.getElementsByTagName('select'); s[2].value = '3'; s[3].value = '8';"
                + "document.getElementById('term').value = 'small house'; document.getElementById('term_context').value = 'a law text';"
                + "document.getElementById('submit_question2').click();"));
        await(() -> proz.info.contains("The KudoZ question has been posted."));
        // getQuestions refreshes info with the posted question as a row of term, pair and context.
        proz.getQuestions();
        await(() -> proz.info.contains("<td>small house</td><td>eng_deu</td><td>a law text</td>"));

        // no document is open: the WIWO form goes out without a word count
        SwingUtilities.invokeAndWait(proz::activateWiwo);
        WebEngine wiwo = page("send_message");
        fx(() -> wiwo.executeScript("document.getElementById('comment').value = 'Starting a law text';"
                + "document.getElementById('send_message').click();"));
        await(() -> proz.info.contains("Your WIWO message has been posted."));
        // With no document open the post's word count is empty.
        ProzWIWOPost post = (ProzWIWOPost) proz.readWiwos(null, null).get(0);
        assertEquals("Starting a law text", post.getMessage());
        assertEquals("", post.getWordCount());
        assertEquals("eng", post.getSourceLanguage());
    }

    @Test
    public void prozWrongTokenShowsTheRefusal() {
        String token = Proz.accessToken;
        // The token is put back before the assertions, so a failing assertion cannot leave the
        // refused token for other tests.
        Proz.accessToken = "wrong-token";
        Proz proz = new Proz();
        // This Proz was never linked through the window, so the pair is set here.
        proz.setLanguageCodesPair("en", "de");
        proz.tanslate("the house");
        Proz.accessToken = token;
        assertTrue(proz.info, proz.info.contains("ProZ.com term search is not available!"));
        assertTrue(proz.info, proz.info.contains("HTTP 401: The access token provided is invalid"));
    }

    /** Ticks the site's box on the dashboard and signs in on the page the program's browser shows. */
    private static void link(String box) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Boxes are matched by component name, not by label.
            for (JCheckBox b : all(topui, JCheckBox.class)) {
                if (box.equals(b.getName())) b.doClick();
            }
        });
        WebEngine signIn = page("username");
        // Fills the username field and submits the first form on the sign-in page.
        fx(() -> signIn.executeScript("document.getElementById('username').value = 'anna'; document.forms[0].submit();"));
    }

    /** The engine of a showing browser whose page has an element with this id, once it has loaded. */
    private static WebEngine page(String id) throws Exception {
        // Tries up to 300 times, 100 ms apart, about 30 seconds in all; the DOM is read on the
        // JavaFX thread through fx.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                for (WebPane pane : all(w, WebPane.class)) {
                    WebEngine e = pane.getBrowser().getEngine();
                    if (e != null && fx(() -> e.getDocument() != null && e.getDocument().getElementById(id) != null)) return e;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no page with #" + id);
    }

    /**
     * Runs c on the JavaFX thread and blocks for its result; an exception from c comes back
     * wrapped in an ExecutionException, and after 20 seconds a TimeoutException is thrown.
     */
    private static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            // The empty task waits for work already queued on the event thread, so its effects are
            // visible to the check.
            SwingUtilities.invokeAndWait(() -> { });
            if (condition.call()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Depth first in getComponents order; c itself is never included, and a match that is also a
     * container is still searched.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) out.add(type.cast(k));
            if (k instanceof Container) out.addAll(all((Container) k, type));
        }
        return out;
    }
}
