/*
 * Adds macOS-style editing shortcuts to a given input map. Command combinations cover clipboard,
 * select all, and line and document caret moves. Option combinations cover deleting and moving by
 * word, and shift added to either selects instead.
 */
package translator.ui;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

/**
 * Sets some text-related keyboard shortcuts that are normally found in native
 * text fields in MacOS
 *
 */
public class MacOSKeyBindings {

    /**
     * Meta is the Command key on macOS. Or-ing it with SHIFT_DOWN_MASK gives the selecting
     * variants below.
     */
    int MASK = InputEvent.META_DOWN_MASK;

    /**
     * Each put replaces any earlier binding for the same keystroke in this map. The value is only
     * an action name, resolved later through the component's action map.
     */
    public void addOSXKeyStrokes(InputMap inputMap) {
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, MASK), DefaultEditorKit.copyAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, MASK), DefaultEditorKit.pasteAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, MASK), DefaultEditorKit.cutAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, MASK), DefaultEditorKit.selectAllAction);
        // Only maps the key to the name "unselect". Nothing happens unless the component's action
        // map holds an action under that name.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, MASK), "unselect");

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.deleteNextWordAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.deletePrevWordAction);

        // These strings are the same names that DefaultEditorKit's beginLineAction, endLineAction
        // and their selection forms use.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MASK), "caret-begin-line");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MASK), "caret-end-line");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK | MASK), "selection-begin-line");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK | MASK), "selection-end-line");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.previousWordAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), DefaultEditorKit.nextWordAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), DefaultEditorKit.selectionPreviousWordAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), DefaultEditorKit.selectionNextWordAction);

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, MASK), "caret-end");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, MASK), "caret-begin");
        // With a char and modifiers, getKeyStroke boxes the char and builds a key-typed stroke,
        // unlike the key-code strokes above.
        inputMap.put(KeyStroke.getKeyStroke('h', MASK), "selection-end");
        inputMap.put(KeyStroke.getKeyStroke('f', MASK), DefaultEditorKit.selectionBeginAction);

    }
}
