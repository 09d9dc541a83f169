package translator.html;

import java.awt.BorderLayout;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.HTMLEditor;

import javax.swing.JPanel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * HTML panel with a HTML editor
 */
public class HTMLPane extends JPanel {

    private javafx.scene.web.HTMLEditor htmlEditor;
    private final JFXPanel jfxPanel = new JFXPanel();

    public HTMLPane() {
        super(new BorderLayout());

        // The property may be absent, and then the implicit-exit setting is left alone.
        String jfxversion = (String) System.getProperties().get("javafx.runtime.version");

        if (jfxversion != null) {
            // Keeps the first three characters without their first dot, so "2.2.x" gives 22 and
            // "8.0.x" gives 80. A two-digit major version such as "11" or "17" counts as newer than any of these.
            String jfxver = jfxversion.substring(0, 3);
            jfxver = jfxver.replaceFirst("\\.", "");
            int ifxversion = Character.isDigit(jfxversion.charAt(1)) ? Integer.MAX_VALUE : Integer.parseInt(jfxver);
            if (ifxversion >= 22) {
                // Stops the JavaFX runtime from shutting down when its last window closes.
                Platform.setImplicitExit(false);
            }
        }
        // The editor is built on the JavaFX thread. htmlEditor stays null until this runs, so
        // getHTMLEditor relies on it having run first; setText and getText queue their work behind it.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {

                htmlEditor = new HTMLEditor();
                htmlEditor.setPrefSize(500, 245);

                BorderPane pane = new BorderPane();
                Scene scene = new javafx.scene.Scene(pane);

                pane.setCenter(htmlEditor);

                jfxPanel.setScene(scene);
            }
        });

        KeyboardFocusManager kfm = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(new KeyEventDispatcher() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                // A newline typed while the JavaFX panel has focus is passed on as a carriage
                // return. Returning false lets the event continue through normal dispatch.
                if (DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == jfxPanel) {
                    if (e.getID() == KeyEvent.KEY_TYPED) {
                        if (e.getKeyChar() == '\n') {
                            e.setKeyChar('\r');
                        }
                    }
                }
                return false;
            }
        });
        this.add("Center", jfxPanel); // NOI18N
    }

    /**
     * Set HTML text
     */
    public void setText(final String text) {
        if (Platform.isFxApplicationThread() && htmlEditor != null) {
            htmlEditor.setHtmlText(text);
            return;
        }
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                htmlEditor.setHtmlText(text);
            }
        });
    }

    /**
     * Get HTML text
     */
    public String getText() {
        if (Platform.isFxApplicationThread()) {
            return htmlEditor.getHtmlText();
        }
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {

            @Override
            public String call() {
                return htmlEditor.getHtmlText();
            }
        });
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Get the HTML editor
     *
     * @return the HTML editor
     */
    public javafx.scene.web.HTMLEditor getHTMLEditor() {
        return htmlEditor;
    }

    /**
     * Dispose the panel
     */
    public void disposeComponent() {
        jfxPanel.setScene(null);

    }
}
