package translator;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Binds the target pane to the external editor chosen in the preferences (editorBinding), for
 * example an editor used for dictation.
 * <p>
 * With "Clipboard binding" the text copied in the other program arrives through the clipboard
 * handler and replaces the target (clipboard transfer). With a desktop editor the target segment
 * goes out through the clipboard when it changed and the main window loses the focus, and a timer
 * brings the editor text back: every two seconds, while another program is in front, a clipboard
 * text that differs from the last one sent or received replaces the target (auto-refresh).
 * <p>
 * A text that ends with the dictation command "segment" or "computer" moves on to the next
 * segment when the AutoNext box of the target view is ticked; the target view removes the command
 * word from the text. Every transfer counts toward the clipboard limit of the trial version.
 */
public class ExternalEditor {

    private MainView topui;
    private boolean clipboardTransfer;
    /**
     * True while a text from the editor is being put into the target pane, so that the target is
     * not sent straight back to the editor.
     */
    private boolean autoRefresh;
    /** The text last sent to or received from the editor. */
    private String lastText;
    private Timer timer;

    public ExternalEditor(MainView topui) {
        this.topui = topui;
        // Read once here; a later change of the binding preference takes effect only with a new
        // ExternalEditor.
        clipboardTransfer = AppPreferences.editorBinding.equals("Clipboard binding");
    }

    public boolean isClipboardTransfer() {
        return clipboardTransfer;
    }

    public boolean isAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Clipboard binding: the text copied in the other program becomes the target.
     */
    public void setClipboardTargetSegment(String text) {
        refreshTarget(text);
    }

    /**
     * Sends the target segment to the editor through the clipboard. The target view calls this
     * only when the target changed since it was last sent.
     */
    public void setCafeTranTargetSegment() {
        TargetView tview = topui.getTargetView();
        String text = tview.getTargetPaneText();
        ResourceView rview = topui.getResourceView();
        rview.addTargetToClipboard(text);
        // Past the trial limit this returns before recording the text, so lastText and the ready
        // flag keep their earlier values.
        if (rview.reachedTrialVersionClipboardLimit()) {
            return;
        }
        lastText = text;
        tview.setReadyToBind(false);
    }

    /**
     * Starts the timer that brings the editor text back into the target pane.
     */
    public void startTimer() {
        if (timer == null) {
            // Made once and reused by later starts. A Swing timer fires on the event thread, so
            // pollEditor never runs alongside the target view's own handlers.
            timer = new Timer(2000, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pollEditor();
                }
            });
        }
        timer.start();
    }

    public void stopTimer() {
        if (timer != null) {
            timer.stop();
        }
    }

    /**
     * Takes a new clipboard text as the editor text. Nothing is read while the main window is in
     * front, since the user is then working in the target pane.
     */
    private void pollEditor() {
        if (topui.isActive()) {
            return;
        }
        String text = null;
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                text = (String) clipboard.getData(DataFlavor.stringFlavor);
            }
        } catch (Exception ex) {
            // The clipboard may be busy with the other program; the next tick tries again.
            return;
        }
        // Blank text is never taken. Matching lastText keeps the target just sent from coming
        // straight back, and keeps an unchanged clipboard from being applied on every tick.
        if (text == null || text.trim().length() == 0 || text.equals(lastText)) {
            return;
        }
        ResourceView rview = topui.getResourceView();
        // Counted before the limit check. At the limit the text is still stored in lastText, so
        // the same clipboard is not counted again on the next ticks.
        rview.clipboardCount++;
        if (rview.reachedTrialVersionClipboardLimit()) {
            lastText = text;
            return;
        }
        refreshTarget(text);
    }

    /**
     * Puts the editor text into the target pane and, after a dictated "segment" or "computer"
     * command, goes to the next segment if AutoNext is on.
     */
    private void refreshTarget(String text) {
        final TargetView tview = topui.getTargetView();
        lastText = text;
        // Set before the pane changes, so the listeners that react to the change can see the text
        // came from the editor.
        autoRefresh = true;
        tview.setExternalEditorTranslation(text);
        // Suffix test on the trimmed, lower-cased text: "Next Segment " matches, and so does
        // "subsegment". "segment." with a period does not.
        String s = text.trim().toLowerCase();
        final boolean next = (s.endsWith("segment") || s.endsWith("computer")) && tview.isAutoNextOn();
        // Cleared after the events of the change have run: the target now holds the editor text,
        // so it is not ready to be sent back.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                tview.setReadyToBind(false);
                autoRefresh = false;
                if (next) {
                    topui.getWorkflowView().add(0, false);
                }
            }
        });
    }
}
