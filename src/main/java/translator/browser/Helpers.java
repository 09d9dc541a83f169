/*
 * Runs work on the JavaFX application thread and blocks the calling thread until it has finished,
 * so callers on any thread can use FX objects synchronously. doTask also hands back the callable's
 * result, while doAction only waits.
 */
package translator.browser;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;

public class Helpers {
    /**
     * 在FX线程上执行任务并等待其结果
     */
    public static <T> T doTask(final Callable<T> task) {

        final CountDownLatch barrier = new CountDownLatch(1);
        // A throwing task is printed and leaves the reference null, which doTask then returns.
        final AtomicReference<T> resultRef = new AtomicReference<T>();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    resultRef.set(task.call());
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                finally {
                    barrier.countDown();
                }
            }
        };

        // On the FX thread the work runs inline; queuing it there and then waiting would block the
        // very thread that has to run it.
        if (Platform.isFxApplicationThread()) {
            r.run();
        }
        else {
            Platform.runLater(r);
        }
        // An interrupt is printed and the wait resumes, so the method only returns after the task
        // has run.
        while(barrier.getCount() > 0) {
            try {
                barrier.await();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return resultRef.get();
    }


    public static void doAction(final Runnable action) {
        final CountDownLatch barrier = new CountDownLatch(1);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                finally {
                    barrier.countDown();
                }
            }
        };

        if (Platform.isFxApplicationThread()) {
            r.run();
        }
        else {
            Platform.runLater(r);
        }
        while(barrier.getCount() > 0) {
            try {
                barrier.await();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
