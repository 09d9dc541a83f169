package translator;

import javax.swing.JProgressBar;

/**
 * This is a Runnable object for updating the progress bar. 
 */

public class ProgressBarUpdater implements Runnable {
    private int value;
    private JProgressBar bar;    
    
    /**
     * Meant to be passed to the event thread so the bar is changed there.
     */
    public ProgressBarUpdater(JProgressBar bar, int value) {
        this.value = value;
        this.bar = bar;
    }
    
    @Override
    public void run() {
        bar.setValue(value);
    }
}
