/*
 * Before each test, the application's preferences node is swapped for a new, uniquely named node
 * under the user root, and the key map is reloaded from it. After each test, that node is removed
 * and the key map is reloaded from the user's own node, so shortcuts changed here never reach the
 * real preferences. Each test drives a KeyPreferences dialog for one key id as a user would, by
 * feeding key events to its field and clicking its buttons. It then checks the menu item's
 * accelerator and the stored stroke, with a save followed by a reload acting as a restart.
 */
package translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.prefs.Preferences;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The key map of the preferences: a shortcut set in the key dialog, disabled, or refused as taken. */
public class KeyMapTest {

    /**
     * The user's real node, kept so the tear-down can put it back.
     */
    private Preferences userNode;
    private Preferences testNode;

    @Before
    public void useTestNode() {
        userNode = AppPreferences.prefs;
        // The nanoTime suffix gives every run its own node, so entries left by an aborted earlier
        // run are not read back.
        testNode = Preferences.userRoot().node("translator-keys-test-" + System.nanoTime());
        AppPreferences.prefs = testNode;
        // Called after the swap so that the key map is read from the test node rather than the
        // user's.
        KeyPreferences.setKeyPreferences();
    }

    @After
    public void restore() throws Exception {
        // The test node is removed before the user's node is restored, so the reload below reads
        // only the user's shortcuts.
        testNode.removeNode();
        AppPreferences.prefs = userNode;
        KeyPreferences.setKeyPreferences();
    }

    /** Types a key with modifiers into the dialog's key field, as the user does. */
    private static void type(KeyPreferences dlg, int key, int modifiers) {
        // The first JTextField in the content pane is taken to be the key field; another text
        // field placed before it would receive the events instead.
        JTextField field = DialogCloser.all(dlg.getContentPane(), JTextField.class).get(0);
        // The listeners are called directly on this thread with a release event, so no window
        // needs to be shown and no event queue needs to run.
        KeyEvent e = new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, modifiers, key, KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : field.getKeyListeners()) {
            l.keyReleased(e);
        }
    }

    @Test
    public void newShortcutIsSetOnTheMenuItemAndKeptAfterRestart() {
        JMenuItem next = new JMenuItem("Next segment");
        KeyPreferences dlg = new KeyPreferences(null, "Shortcut", "k2", next);
        type(dlg, KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
        DialogCloser.button(dlg.getContentPane(), DialogCloser.bundle("OK")).doClick();

        KeyStroke ctrlAltQ = KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
        assertEquals(ctrlAltQ, next.getAccelerator());
        // The stroke is held by the key map as well as set on the item, so the save and reload
        // that follow show that it survives a restart.
        assertEquals(ctrlAltQ, KeyPreferences.getKeyStroke("k2"));
        KeyPreferences.saveKeyPreferences();
        KeyPreferences.setKeyPreferences();
        assertEquals(ctrlAltQ, KeyPreferences.getKeyStroke("k2"));
    }

    @Test
    public void disabledShortcutStaysDisabledAfterRestart() {
        JMenuItem previous = new JMenuItem("Previous segment");
        // The item starts with k3's current stroke, so a null accelerator afterwards shows that
        // DISABLE cleared it.
        previous.setAccelerator(KeyPreferences.getKeyStroke("k3"));
        KeyPreferences dlg = new KeyPreferences(null, "Shortcut", "k3", previous);
        DialogCloser.button(dlg.getContentPane(), DialogCloser.bundle("DISABLE")).doClick();

        assertNull(previous.getAccelerator());
        assertNull(KeyPreferences.getKeyStroke("k3"));
        KeyPreferences.saveKeyPreferences();
        KeyPreferences.setKeyPreferences();
        assertNull(KeyPreferences.getKeyStroke("k3"));
    }

    @Test
    public void shortcutOfAnotherCommandIsRefused() {
        // k3's stroke before the attempt, compared at the end to show that the refusal left it
        // unchanged.
        KeyStroke before = KeyPreferences.getKeyStroke("k3");
        JMenuItem previous = new JMenuItem("Previous segment");
        KeyPreferences dlg = new KeyPreferences(null, "Shortcut", "k3", previous);
        // Ctrl+W closes the tab (k57)
        type(dlg, KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK);
        // The closer collects the text of each message dialog raised inside the block, so exactly
        // one message, the shortcut-in-use warning, is expected.
        try (DialogCloser closer = new DialogCloser()) {
            DialogCloser.button(dlg.getContentPane(), DialogCloser.bundle("OK")).doClick();
            assertEquals(1, closer.messages.size());
            assertEquals(DialogCloser.bundle("KEYBOARD SHORTCUT IN USE"), closer.messages.get(0));
        }
        assertEquals(before, KeyPreferences.getKeyStroke("k3"));
        // Both sides of the conflict are checked: k57 keeps Ctrl+W, and the dialog's item gets no
        // accelerator at all.
        assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK), KeyPreferences.getKeyStroke("k57"));
        assertNull(previous.getAccelerator());
    }
}
