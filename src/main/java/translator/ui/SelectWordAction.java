/*
 * A text action that selects the run of letters and digits around the caret in the component that
 * fired it. It scans left and right until it meets any other character.
 */
package translator.ui;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

public class SelectWordAction extends TextAction {

    public SelectWordAction() {
        super("Select Word");
    }

    public void actionPerformed(ActionEvent e) {

        JTextComponent textComponent = getTextComponent(e);
        int offset = textComponent.getCaretPosition();

        if (offset < 0) {
            return;
        }

        //  Get the whole text of the component

        String text = textComponent.getText();

        //  Find the start of the word

        int start = offset;
        // For "foo bar" with the caret at 5, start stops at 4 because of the space and end reaches
        // 7, so "bar" is selected.
        while (start > 0) {
            if (!Character.isLetterOrDigit(text.charAt(start - 1)) || text.charAt(start - 1) == '-') {
                break;
            } else {
                start--;
            }
        }

        //  Find the end of the word

        int end = offset;
        while (end < text.length()) {
            if (!Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '-') {
                break;
            } else {
                end++;
            }
        }

        //  Highlight the word

        textComponent.setCaretPosition(start);
        // Setting the caret and then moving it leaves the mark at start and the dot at end. When
        // no word touches the caret, start equals end and nothing is selected.
        textComponent.moveCaretPosition(end);
    }
}
