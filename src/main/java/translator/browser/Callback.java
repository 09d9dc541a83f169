/*
 * Dispatches a value to callImpl or callImplHTML on one chosen thread: directly when the caller is
 * already on it, otherwise queued through run, in which case call and callHTML return before the
 * work happens. EDT binds the work to the Swing event dispatch thread and FX to the JavaFX
 * application thread; Browser extends FX.
 */
package translator.browser;

import java.awt.EventQueue;

import javafx.application.Platform;

/**
 * 定义JavaFX回调接口
 * @param <T> 参数类型
 */
public abstract class Callback<T> {

    protected abstract void callImpl(T value);
    protected abstract void callImplHTML(T value);
    protected abstract void run(Runnable task);
    protected abstract boolean isValidThread();

    public final void call(final T value) {
        if (isValidThread()) {
            callImpl(value);
        }
        else {
            run(new Runnable() {
                @Override
                public void run() {
                    callImpl(value);
                }
            });
        }
    }

    public final void callHTML(final T value) {
        if (isValidThread()) {
            callImplHTML(value);
        }
        else {
            run(new Runnable() {
                @Override
                public void run() {
                    callImplHTML(value);
                }
            });
        }
    }


    /**
     * Uses AWT's EventQueue, the queue Swing dispatches its events on.
     */
    public static abstract class EDT<T> extends Callback<T> {

        @Override
        protected final void run(Runnable task) {
            EventQueue.invokeLater(task);
        }

        @Override
        protected final boolean isValidThread() {
            return EventQueue.isDispatchThread();
        }
    }

    /**
     * Platform.runLater queues the work for the FX application thread.
     */
    public static abstract class FX<T> extends Callback<T> {

        @Override
        protected final void run(Runnable task) {
            Platform.runLater(task);
        }

        @Override
        protected final boolean isValidThread() {
            return Platform.isFxApplicationThread();
        }
    }

}
