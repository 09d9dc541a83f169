package translator;

import javax.swing.SwingUtilities;

/**
 * Runs construct() on its own thread and then finished() on the event dispatch thread.
 * Subclasses override construct() for the work and finished() for the user interface update;
 * callers create the worker and call start().
 */
public abstract class MySwingWorker {

    /**
     * Both fields are only touched through the synchronized accessors below. The value is written
     * on the worker thread and read by get() on other threads.
     */
    private Object value;
    private Thread thread;

    public MySwingWorker() {
        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };

        Runnable doConstruct = new Runnable() {
            public void run() {
                try {
                    setValue(construct());
                } finally {
                    // This runs in finally so the thread is cleared even when construct() throws.
                    // The exception then ends the thread before finished() is queued, so
                    // finished() runs only after a normal return.
                    clearThread();
                }
                SwingUtilities.invokeLater(doFinished);
            }
        };

        thread = new Thread(doConstruct);
    }

    /**
     * The work, run on the worker thread. Its result is returned by get().
     */
    public abstract Object construct();

    /**
     * Runs on the event dispatch thread after construct() has returned.
     */
    public void finished() {
    }

    public void start() {
        // Start once. A second call while construct() is still running makes Thread.start throw
        // IllegalThreadStateException; once construct() has returned, the thread is cleared and
        // the call does nothing.
        Thread t = getThread();
        if (t != null) {
            t.start();
        }
    }

    /**
     * Interrupts the worker thread, if it is still running.
     */
    public void interrupt() {
        Thread t = getThread();
        if (t != null) {
            t.interrupt();
        }
        // The thread is cleared even if construct() keeps running, so get() then returns at once
        // with whatever value holds: null before construct() has returned.
        clearThread();
    }

    /**
     * Waits for construct() to finish and returns its result. Returns null if the calling thread
     * is interrupted while waiting (its interrupt flag is set again).
     */
    public Object get() {
        Thread t = getThread();
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return getValue();
    }

    public void setPriority(int priority) {
        Thread t = getThread();
        if (t != null) {
            t.setPriority(priority);
        }
    }

    private synchronized Object getValue() {
        return value;
    }

    private synchronized void setValue(Object x) {
        value = x;
    }

    private synchronized Thread getThread() {
        return thread;
    }

    private synchronized void clearThread() {
        thread = null;
    }
}
