/*
 * Validates an upload's URL and file path, resets the main view's progress bar, and starts a
 * FileUploadTask in the background. It listens to the task's progress events, mirrors them on the
 * bar, and removes the bar once progress reaches 100. The task reports 100 when it finishes, so
 * the bar is removed on success and on failure.
 */
package translator.web;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import translator.MainView;

public class FileUploadHTTP implements PropertyChangeListener {

    private String documentsURL;
    private String filePath;
    private String name;
    private String tagList;
    private String fileType;
    private String token;
    private MainView topui;
    private JProgressBar progressBar;

    public FileUploadHTTP(String url, String name, String path, String fileType, String tagList, String token) {
        documentsURL = url;
        filePath = path;
        this.name = name;
        this.fileType = fileType;
        this.tagList = tagList;
        filePath = filePath;
        this.token = token;
    }

    public void setMainView(MainView mv) {
        topui = mv;
    }

    /** Returns the started upload task, or null when the upload did not start. */
    public FileUploadTask upload() {

        // Each failed check shows an error and returns null, so callers see that nothing started;
        // the URL is checked before the path.
        if (documentsURL.equals("")) {
            JOptionPane.showMessageDialog(topui, "Please enter upload URL!", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        if (filePath.equals("")) {
            JOptionPane.showMessageDialog(topui, "Please choose a file to upload!", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }

        try {
            File uploadFile = new File(filePath);

            // Add a progress bar to the status panel
            progressBar = topui.getPretranslateProgressBar();
            progressBar.setStringPainted(true);
            progressBar.setMinimum(0);
            progressBar.setMaximum(100);
            progressBar.setValue(0);

            FileUploadTask task = new FileUploadTask(documentsURL, name, uploadFile, fileType, tagList, token, false);
            // The listener is attached before execute so that no progress event from the
            // background thread is missed.
            task.addPropertyChangeListener(this);
            task.execute();
            return task;

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(topui, "Error executing upload task: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            // On a start failure the bar reset above is removed again, because no task will ever
            // report 100.
            topui.removePretranslateProgressBar(progressBar);
        }
        return null;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only progress events move the bar; the task's state changes are ignored here.
        if ("progress" == evt.getPropertyName()) {
            int progress = (Integer)evt.getNewValue();
            progressBar.setValue(progress);
            if (progress >= 100) {
                topui.removePretranslateProgressBar(progressBar);
            }
        }
    }
}
