package translator.ui;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.ActionMap;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * A left or right caret action that is aware of selection state.
 */
public class CaretAction extends TextAction {

    private boolean caretForward;

    /**
     * Constructs a right or left caret motion action.
     *
     * @param caretForward if true then a right arrow, else a left arrow.
     */
    public CaretAction(boolean caretForward) {
        super(caretForward ? "Caret Forward" : "Caret Backward");
        this.caretForward = caretForward;
    }

    /**
     * Moves the caret of the focused text component one position, leaving the
     * current selection if there is one.
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        // Move off the current selection, if there is one.

        JTextComponent textComponent = getFocusedComponent();
        int start = textComponent.getSelectionStart();
        int end = textComponent.getSelectionEnd();
        int offset = textComponent.getCaretPosition();

        // With a selection, the first press jumps to the matching edge of the selection. Only when
        // the caret is already on that edge does it move one step past it.
        if (start != end) {
            if (caretForward) {
                offset = offset == end ? offset + 1 : end;
            } else {
                offset = offset == start ? offset - 1 : start;
            }
        } else {
            offset += caretForward ? 1 : -1;

        }

        // Make sure the 'offset' is bounded by the size of the doc.

        offset = Math.max(offset, 0);
        offset = Math.min(offset, textComponent.getDocument().getLength());

        // Place the caret at the new offset, clearing the selection.
        textComponent.setCaretPosition(offset);
    }

    /**
     * Creates and shows the text components.
     *
     * Type some text, then use shift + left arrow key to select the text, then
     * use right arrow key to deselect text.
     */
    private static void createAndShowUI() {

        JTextField textField1 = new JTextField(10);
        JTextField textField2 = new JTextField(10);

        JPanel panel = new JPanel();
        panel.add(textField1);
        panel.add(textField2);

        JFrame frame = new JFrame("Caret Action");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        frame.add(panel);
        frame.pack();
        frame.setLocationByPlatform(true);
        frame.setVisible(true);

        // Bind this custom caret motion action for the backward arrow key only.

        ActionMap map = (ActionMap) UIManager.get("TextField.actionMap");
        map.put("caret-backward", new CaretAction(false));
    }

    /**
     * Starts the application and lets the GUI take over.
     *
     * The GUI is constructed on the Event Dispatch Thread (EDT) using
     * java.awt.EventQueue.invokeLater().
     */
    public static void main(String args[]) {

        // Run this on the Event Dispatch Thread (EDT) for thread safety.

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                createAndShowUI();
            }
        });
    }
}
