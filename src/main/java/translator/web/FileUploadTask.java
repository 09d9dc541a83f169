/*
 * Sends one file to an upload URL on a SwingWorker thread and reports progress from 0 to 100. It
 * builds a FileUploadUtility, adds the part that carries the name, type and tags, and then streams
 * the file. Files of type "media" are copied as raw 4096-byte chunks, and all other files are
 * copied line by line as UTF-8 text. The value returned by finish is kept as the response; it
 * stays null when an IOException or any other exception ends the work early. done always reports
 * 100, which callers use as the signal that the task has ended.
 */
package translator.web;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

// A class used to upload a file in a background task while updating a progress bar
public class FileUploadTask extends SwingWorker<Void, Integer> {

    private String uploadURL;
    private String name;
    private File uploadFile;
    private String fileType;
    private String tagList;
    private String token;
    private boolean authorizationProperty;
    private String response;

    public FileUploadTask(String uploadURL, String name, File uploadFile, String fileType, String tagList, String token, boolean authorizationProperty) {
        this.uploadURL = uploadURL;
        this.name = name;
        this.uploadFile = uploadFile;
        this.fileType = fileType;
        this.tagList = tagList;
        this.token = token;
        this.authorizationProperty = authorizationProperty;
    }

    public String getResponse() {
        return response;
    }

    @Override
    protected Void doInBackground() throws Exception {

        try {
            FileUploadUtility util;
            // With authorizationProperty the token goes to the utility's constructor and the part
            // gets null; otherwise the token goes into the part. The shown caller always passes
            // false.
            if (authorizationProperty) {
                util = new FileUploadUtility(uploadURL, token);
                util.addFilePart(null, name, fileType, tagList);
            }
            else {
                util = new FileUploadUtility(uploadURL, null);
                util.addFilePart(token, name, fileType, tagList);
            }

            if (fileType.equals("media")) {

                FileInputStream inputStream = new FileInputStream(uploadFile);
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                long totalBytesRead = 0;
                int percentCompleted = 0;
                long fileSize = uploadFile.length();

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    util.writeFileBytes(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // Progress comes from bytes sent so far. For a 10000-byte file the chunks give
                    // 40, then 81, and the final 100 is held back, so only done reports
                    // completion.
                    percentCompleted = (int) (totalBytesRead * 100 / fileSize);
                    if (percentCompleted < 100) {
                        setProgress(percentCompleted);
                    }
                }
                inputStream.close();
            }
            else {
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(uploadFile), "UTF-8"));
                    String line;
                    long totalBytesRead = 0;
                    int percentCompleted = 0;
                    long fileSize = uploadFile.length();
                    int bytesRead;
                    while ((line = reader.readLine()) != null) {
                        util.writeLine(line);
                        // Line terminators are not counted and getBytes uses the platform charset,
                        // so the total can fall short of the file size. For example, three
                        // 9-character lines in a 30-byte file give 30, 60 and 90.
                        bytesRead = line.getBytes().length;

                        totalBytesRead += bytesRead;
                        percentCompleted = (int) (totalBytesRead * 100 / fileSize);
                        setProgress(percentCompleted);
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }

            response = util.finish();

        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, "Error uploading file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
            setProgress(0);
            cancel(true);
        }

        return null;
    }

    @Override
    protected void done() {
        // Runs after both success and cancellation, so the final 100 always signals that the task
        // has ended.
        setProgress(100);
    }
}
