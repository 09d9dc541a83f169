package translator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Answers the program's message boxes during a test: every option pane that shows up is closed
 * (as if its window were closed) and its message is kept for the test to check.
 */
public final class DialogCloser implements AutoCloseable {

    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final java.util.Set<JOptionPane> handled = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private final java.util.Map<Object, Long> seen = new java.util.IdentityHashMap<>();
    private volatile boolean running = true;
    private final Thread thread;

    public DialogCloser() {
        thread = new Thread(() -> {
            while (running) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing()) {
                        JOptionPane pane = find(((JDialog) w).getContentPane());
                        // answered only once its caller has had time to wait on it: a modal dialog
                        // shown from a test thread and hidden at once can leave that thread waiting
                        seen.putIfAbsent(pane == null ? w : pane, System.currentTimeMillis());
                        if (pane != null && System.currentTimeMillis() - seen.get(pane) >= 300 && handled.add(pane)) {
                            messages.add(String.valueOf(pane.getMessage()));
                            // as the window's close box does it, on the event thread
                            javax.swing.SwingUtilities.invokeLater(() -> pane.setValue(JOptionPane.CLOSED_OPTION));
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static JOptionPane find(Component c) {
        if (c instanceof JOptionPane) {
            return (JOptionPane) c;
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                JOptionPane p = find(k);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** All components of the given type inside a container, in layout order. */
    public static <T> List<T> all(Container root, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                out.add(type.cast(c));
            }
            if (c instanceof Container) {
                out.addAll(all((Container) c, type));
            }
        }
        return out;
    }

    /** Waits for a showing dialog that holds a component of the given type. */
    public static <T> T waitFor(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    List<T> found = all(((JDialog) w).getContentPane(), type);
                    if (!found.isEmpty()) {
                        return found.get(0);
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog with " + type.getSimpleName());
    }

    /** The button of a window that shows the given text. */
    public static javax.swing.JButton button(Container root, String text) {
        for (javax.swing.JButton b : all(root, javax.swing.JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    public static String bundle(String key) {
        return java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(key);
    }

    @Override
    public void close() {
        running = false;
        thread.interrupt();
    }
}
