/*
 * Starts the program's main view once for the whole class, with a temporary preferences node, a
 * one-unit TMX memory added to the Memory view and the memory server started by reflection on a
 * free port, and every test talks to that shared server. Guest opens a raw socket, sends UTF-8
 * lines closed by "EOI" and reads serialized replies, while lookUpOnServer queries the shared
 * Memory in-process to confirm that updates reached it. Dialogs are answered by polling the open
 * windows on the event thread and clicking a button found by its text. The flags some tests change
 * are reset after each test, and teardown stops the server, disposes the view, deletes the test
 * preferences node and puts the user's node back.
 */
package translator.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;
import translator.MainClass;
import translator.MainView;
import translator.SegmentParser;
import translator.tmx.Memory;
import translator.tmx.TMXResult;

/**
 * The memory server as the program runs it (MainClass.startServer on the configured port, serving
 * the memory of the Memory view) and its guests: a plain socket speaking the server's protocol and
 * the program's own client, RemoteMemory, connected through the connection dialog. Needs a
 * display (Xvfb).
 */
public class RendezVousServerTest {

    /**
     * A class rule, so Shared.tmx lives as long as the server that serves it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static MainView topui;
    private static Memory memory;
    /**
     * The node in force before the tests, put back in teardown.
     */
    private static Preferences userNode;
    /**
     * Named with System.nanoTime so it does not collide with another run's node; removed in
     * teardown.
     */
    private static Preferences testNode;

    @BeforeClass
    public static void startProgramWithAMemoryAndTheServer() throws Exception {
        // On a headless machine the class is skipped, and topui and testNode stay null, so
        // teardown does nothing.
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        // the program keeps its settings in a node of its own while the test runs
        userNode = AppPreferences.getPreferences();
        testNode = Preferences.userRoot().node("translator-test-" + System.nanoTime());
        // Swapped in before MainView is built, so the view reads and writes the test node from the
        // start.
        setPrefs(testNode);
        AppPreferences.setPaths(new File("resources").getAbsolutePath() + File.separator);
        AppPreferences.MTServicesInfoShow = false;
        // invokeAndWait returns only after the constructor has run, so topui is set on the next
        // line.
        onEdt(() -> topui = new MainView());
        // MainClass's private static mv is set by reflection, so the MainClass code invoked below
        // works with this view without the program's main running.
        Field mv = MainClass.class.getDeclaredField("mv");
        mv.setAccessible(true);
        mv.set(null, topui);

        File f = tmp.newFile("Shared.tmx");
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<tmx version=\"1.4\"><header creationtool=\"test\" srclang=\"en-US\" segtype=\"sentence\""
                + " o-tmf=\"TMX\" adminlang=\"en\" datatype=\"plaintext\"></header><body>\n"
                + "<tu><tuv xml:lang=\"en-US\"><seg>The cat sleeps on the red sofa</seg></tuv>"
                + "<tuv xml:lang=\"de-DE\"><seg>Die Katze schläft auf dem roten Sofa</seg></tuv></tu>\n"
                + "</body></tmx>\n").getBytes(StandardCharsets.UTF_8));
        // The language codes must be set before loadTM, then finishLoadTM completes the load.
        memory = new Memory(f.getPath());
        memory.setSourceLangCode("en-US");
        memory.setTargetLangCode("de-DE");
        memory.loadTM();
        memory.finishLoadTM();
        onEdt(() -> topui.getMemoryView().addLocalMemory(memory));

        // Port 0 lets the system pick a free port; the socket is closed at the end of the block so
        // the server can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            AppPreferences.port = free.getLocalPort();
        }
        // With request false the server accepts a guest without a confirmation dialog, and with
        // readonlyServer false it takes updates.
        AppPreferences.request = false;
        AppPreferences.readonlyServer = false;
        // Guest retries its connection because this call returns before the port is listening.
        mainClass("startServer");
    }

    @AfterClass
    public static void stopServerAndProgram() throws Exception {
        // topui is null when setup stopped before building the view, and then there is no server
        // to stop either.
        if (topui != null) {
            mainClass("stopServer");
            onEdt(() -> topui.dispose());
        }
        if (testNode != null) {
            // The test node is removed before the user's node is restored, so the program never
            // points at a deleted node.
            testNode.removeNode();
            setPrefs(userNode);
        }
    }

    @After
    public void defaults() {
        AppPreferences.request = false;
        AppPreferences.readonlyServer = false;
    }

    /**
     * Replaces AppPreferences' private static prefs node.
     */
    private static void setPrefs(Preferences node) throws Exception {
        Field f = AppPreferences.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, node);
    }

    /**
     * Invokes a no-argument static MainClass method by name; a failure inside it arrives wrapped
     * in InvocationTargetException.
     */
    private static void mainClass(String method) throws Exception {
        Method m = MainClass.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(null);
    }

    /**
     * Runs r on the event thread and waits, rethrowing its failure unwrapped; a Runnable can throw
     * only unchecked throwables, so anything that is not an Exception is rethrown as an Error.
     */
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

    /** A guest speaking the server's protocol: lines, each request closed by "EOI". */
    private static class Guest implements AutoCloseable {
        final Socket socket;
        final PrintWriter out;
        final ObjectInputStream in;

        Guest() throws Exception {
            Socket s = null;
            // the server binds its port on a worker thread after start-up
            for (int i = 0; s == null; i++) {
                try {
                    s = new Socket("127.0.0.1", AppPreferences.port);
                } catch (ConnectException ex) {
                    if (i > 100) {
                        throw ex;
                    }
                    Thread.sleep(100);
                }
            }
            socket = s;
            // Autoflush sends each request as soon as it is written; the ObjectInputStream built
            // next reads the stream header in its constructor, so it waits until the server has
            // written one.
            out = new PrintWriter(new java.io.OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            in = new ObjectInputStream(s.getInputStream());
        }

        void send(String request) {
            // send("Open") writes "Open", a line break, "EOI" and a final line break.
            out.println(request + "\nEOI");
        }

        /**
         * Reads exactly one reply object, so it must pair with a request the server answers, such
         * as a lookup.
         */
        Object ask(String query) throws Exception {
            send(query);
            return in.readObject();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /**
     * Casts the reply to TMXResult, so a String reply fails here; returns the de-DE text of the
     * perfect unit, or null when there is none.
     */
    private static String perfectTarget(Object reply) {
        TMXResult r = (TMXResult) reply;
        return r.getPerfectTranslationUnit() == null ? null : r.getPerfectTranslationUnit().getSegment("de-DE");
    }

    /**
     * Looks up the segment in the served memory itself, passing both the raw and the cleaned text,
     * the same way the memory import tests do.
     */
    private static TMXResult lookUpOnServer(String segment) {
        SegmentParser parser = memory.getTMX().getParser();
        return parser.translate(segment, parser.cleanSegment(segment), null, false);
    }

    @Test(timeout = 60000)
    public void serverAnswersLookupsTakesUpdatesAndListsItsGuest() throws Exception {
        try (Guest guest = new Guest()) {
            assertEquals("Die Katze schläft auf dem roten Sofa", perfectTarget(guest.ask("The cat sleeps on the red sofa")));

            // "<=+>" joins source and target in an update; no reply is read for it.
            guest.send("Open the file<=+>Öffnen Sie die Datei");
            assertEquals("Öffnen Sie die Datei", perfectTarget(guest.ask("Open the file")));
            // The guest's answer alone could come from elsewhere, so the shared memory is checked
            // directly.
            assertNotNull(lookUpOnServer("Open the file").getPerfectTranslationUnit());

            // Memory > guests lists the connected host; saying goodbye closes its connection
            RendezVousServerThread thread = (RendezVousServerThread) MainClass.getServer().getClients().get(guest.socket.getLocalAddress().getHostName());
            // The clients map is keyed by host name, and the guest's local address is the address
            // the server sees.
            assertNotNull(thread);
            thread.close();
            try {
                // Once the server side is closed, reading the reply hits end of stream or a socket
                // error.
                guest.ask("The cat sleeps on the red sofa");
                fail("the guest was still served after goodbye");
            } catch (EOFException | java.net.SocketException expected) {
            }
        }
    }

    @Test(timeout = 60000)
    public void queryWithoutWordsIsAnsweredWithNoMatches() throws Exception {
        try (Guest guest = new Guest()) {
            // A missing reply then fails after ten seconds instead of hanging until the 60-second
            // test timeout.
            guest.socket.setSoTimeout(10000);
            TMXResult reply = (TMXResult) guest.ask("...");
            assertNull(reply.getPerfectTranslationUnit());
            assertNull(reply.getBestFuzzy(0));
        }
    }

    @Test(timeout = 60000)
    public void readOnlyServerIgnoresUpdates() throws Exception {
        // Set before connecting; the @After hook turns it off again.
        AppPreferences.readonlyServer = true;
        try (Guest guest = new Guest()) {
            guest.send("Close the door<=+>Schließen Sie die Tür");
            assertNull(perfectTarget(guest.ask("Close the door")));
        }
        // Both the guest's lookup and the in-process lookup find nothing, so the update was
        // dropped rather than stored.
        assertNull(lookUpOnServer("Close the door").getPerfectTranslationUnit());
    }

    @Test(timeout = 60000)
    public void trialClientPastTheUnitLimitGetsTheLimitMessage() throws Exception {
        // totalTUsLoaded is static and shared, so its value is kept and restored in the finally
        // block.
        int loaded = Memory.totalTUsLoaded;
        try (Guest guest = new Guest()) {
            // 1001 is one unit over the 1000 limit named in the expected message.
            Memory.totalTUsLoaded = 1001;
            // A first line of "#TrialVersion" marks the trial client; the reply is the localized
            // limit message, a String.
            Object reply = guest.ask("#TrialVersion\nThe cat sleeps on the red sofa");
            assertEquals(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("TRIAL VERSION LIMIT OF 1000 TRANSLATION UNITS IN THE MEMORY."), reply);
            // a licensed client is served from the same memory
            try (Guest licensed = new Guest()) {
                // Under the same count of 1001, a guest without that line still gets the
                // translation.
                assertEquals("Die Katze schläft auf dem roten Sofa", perfectTarget(licensed.ask("The cat sleeps on the red sofa")));
            }
        } finally {
            Memory.totalTUsLoaded = loaded;
        }
    }

    @Test(timeout = 60000)
    public void refusedGuestIsDisconnected() throws Exception {
        // With request set, the server shows a "Rendezvous request" dialog before serving the
        // guest.
        AppPreferences.request = true;
        AtomicReference<Throwable> failed = new AtomicReference<>();
        // Clicking runs on a second thread because this thread is busy connecting and reading; its
        // failure is kept in failed, since an exception on another thread would not fail the test.
        Thread answer = new Thread(() -> {
            try {
                // The No button is found by the option pane's localized text from UIManager.
                clickWhenShown(JDialog.class, d -> "Rendezvous request".equals(d.getTitle()),
                        UIManager.getString("OptionPane.noButtonText"));
            } catch (Throwable t) {
                failed.set(t);
            }
        });
        answer.start();
        try (Guest guest = new Guest()) {
            try {
                guest.ask("The cat sleeps on the red sofa");
                fail("a refused guest was served");
            } catch (EOFException | java.net.SocketException expected) {
            }
        }
        answer.join();
        // Checked after join, so a dialog that never appeared fails the test here.
        assertNull(failed.get());
    }

    /** Connect to memory server...: the dialog filled with the configured host and port, then OK. */
    @Test(timeout = 60000)
    public void remoteMemoryLooksUpAndUpdatesTheServerMemory() throws Exception {
        // Set before the dialog opens, so the dialog shows this host.
        AppPreferences.host = "127.0.0.1";
        // invokeLater lets this thread go on to find and click the dialog while the event thread
        // shows it.
        SwingUtilities.invokeLater(() -> topui.getMemoryView().connectRemoteMemory());
        clickWhenShown(TMXRemoteDialog.class, d -> true,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));

        AtomicReference<RemoteMemory> rm = new AtomicReference<>();
        AtomicReference<JTextPane> pane = new AtomicReference<>();
        // Polls up to 100 times, 100 ms apart, until the Memory view lists a remote memory and a
        // tab with the host as its tooltip has appeared.
        for (int i = 0; i < 100 && pane.get() == null; i++) {
            Thread.sleep(100);
            onEdt(() -> {
                List remotes = topui.getMemoryView().getRemoteMemories();
                if (remotes != null && !remotes.isEmpty()) {
                    rm.set((RemoteMemory) remotes.get(0));
                }
                JTabbedPane tabs = topui.getTabView().getTabbedPane();
                for (int t = 0; t < tabs.getTabCount(); t++) {
                    if ("127.0.0.1".equals(tabs.getToolTipTextAt(t))) {
                        // Each memory tab is a scroll pane whose viewport view is the text pane.
                        pane.set((JTextPane) ((JScrollPane) tabs.getComponentAt(t)).getViewport().getView());
                    }
                }
            });
        }
        assertNotNull(rm.get());
        assertNotNull(pane.get());

        rm.get().search("The cat sleeps on the red sofa", null);
        // The result reaches the pane later, so the pane is polled.
        String shown = shownOnceItHas(pane.get(), "Die Katze");
        assertTrue(shown, shown.contains("Die Katze schläft auf dem roten Sofa"));

        // a confirmed segment goes to every writable remote memory
        assertEquals(1, topui.getMemoryView().addToRemoteMemory(new String[] {"Save the file", "Speichern Sie die Datei"}));
        TMXResult added = lookUpOnServer("Save the file");
        // The update travels over the socket, so the in-process lookup is retried until the unit
        // appears or ten seconds pass.
        for (int i = 0; i < 100 && added.getPerfectTranslationUnit() == null; i++) {
            Thread.sleep(100);
            added = lookUpOnServer("Save the file");
        }
        assertEquals("Speichern Sie die Datei", added.getPerfectTranslationUnit().getSegment("de-DE"));
    }

    /** A reply of a class that the server never sends is not read: the memory tab shows the refusal. */
    @Test(timeout = 60000)
    public void remoteMemoryReadsOnlyTheClassesOfTheServerReplies() throws Exception {
        // peer stands in for a memory server, so the test controls exactly what RemoteMemory
        // reads.
        try (ServerSocket peer = new ServerSocket(0)) {
            RemoteMemory rm = new RemoteMemory("localhost", peer.getLocalPort());
            onEdt(() -> rm.setMainView(topui));
            try (Socket s = peer.accept()) {
                // Creating the ObjectOutputStream writes the stream header, and a Date is a class
                // that no server reply uses.
                ObjectOutputStream replies = new ObjectOutputStream(s.getOutputStream());
                replies.writeObject(new java.util.Date(0));
                replies.flush();
                Field paneField = RemoteMemory.class.getDeclaredField("pane");
                paneField.setAccessible(true);
                // The pane is a private field of RemoteMemory that appears only after it is
                // created, so the loop waits up to ten seconds for it.
                for (int i = 0; i < 100 && paneField.get(rm) == null; i++) {
                    Thread.sleep(100);
                }
                JTextPane pane = (JTextPane) paneField.get(rm);
                assertNotNull(pane);

                rm.search("The cat sleeps on the red sofa", null);
                String shown = shownOnceItHas(pane, "REJECTED");
                // "filter status: REJECTED" is the text that Java's deserialization filter puts in
                // its rejection, so the Date was refused rather than read.
                assertTrue(shown, shown.contains("filter status: REJECTED"));
            } finally {
                // Removes the tab named after the host, so later tests that search tabs by tooltip
                // do not see it.
                onEdt(() -> topui.getTabView().removeTab("localhost"));
            }
        }
    }

    /** The text of the pane once it holds part, or after ten seconds. */
    private static String shownOnceItHas(JTextPane pane, String part) throws Exception {
        String shown = "";
        // Reads the whole document on the event thread every 100 ms, up to 100 times; the last
        // text is returned even without part, so the caller's assertion can print it.
        for (int i = 0; i < 100 && !shown.contains(part); i++) {
            Thread.sleep(100);
            AtomicReference<String> text = new AtomicReference<>();
            onEdt(() -> {
                try {
                    text.set(pane.getDocument().getText(0, pane.getDocument().getLength()));
                } catch (javax.swing.text.BadLocationException ex) {
                    throw new RuntimeException(ex);
                }
            });
            shown = text.get();
        }
        return shown;
    }

    interface Match<T> {
        boolean test(T t);
    }

    /** Waits for a showing window of the type and clicks its button with the given text. */
    private static <T extends Window> void clickWhenShown(Class<T> type, Match<T> match, String button) throws Exception {
        // When several windows match, the button of the last one found is kept; a match without
        // the button leaves found null and the polling goes on.
        AtomicReference<JButton> found = new AtomicReference<>();
        for (int i = 0; i < 100 && found.get() == null; i++) {
            Thread.sleep(100);
            onEdt(() -> {
                for (Window w : Window.getWindows()) {
                    if (type.isInstance(w) && w.isShowing() && match.test(type.cast(w))) {
                        found.set(findButton(w, button));
                    }
                }
            });
        }
        assertNotNull("no " + type.getSimpleName() + " with " + button, found.get());
        // The click also runs on the event thread, as Swing components require.
        onEdt(() -> found.get().doClick());
    }

    /**
     * Depth-first through nested containers, returning the first button whose text equals text
     * exactly, or null.
     */
    private static JButton findButton(Container c, String text) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JButton && text.equals(((JButton) comp).getText())) {
                return (JButton) comp;
            }
            if (comp instanceof Container) {
                JButton b = findButton((Container) comp, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
