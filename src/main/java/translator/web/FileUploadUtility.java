package translator.web;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one file as a multipart/form-data POST: the form fields and the file part's header
 * first (addFilePart), then the file content in pieces (writeFileBytes or writeLine), then the
 * closing boundary (finish), which returns the server's answer.
 */
public class FileUploadUtility {

    private static final String LINE_FEED = "\r\n";
    private static final String CHARSET = "UTF-8";
    private final String boundary;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * Opens the connection. A token given here goes in an "Authorization: Bearer" header;
     * otherwise the caller passes it as a form field to addFilePart.
     */
    public FileUploadUtility(String requestURL, String token) throws IOException {
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        if (token != null) {
            httpConn.setRequestProperty("Authorization", "Bearer " + token);
        }
        outputStream = httpConn.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, CHARSET), true);
    }

    private void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + CHARSET).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Writes the access token (when given), the file type and tag list fields, and the header
     * of the file part named after the document; the file content follows.
     */
    public void addFilePart(String token, String fileName, String fileType, String tagList) {
        if (token != null) {
            addFormField("access_token", token);
        }
        addFormField("file_type", fileType);
        if (tagList != null) {
            addFormField("tag_list", tagList);
        }
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"").append(LINE_FEED);
        writer.append("Content-Type: " + ("media".equals(fileType) ? "application/octet-stream" : "text/plain; charset=" + CHARSET)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.flush();
    }

    public void writeFileBytes(byte[] bytes, int offset, int length) throws IOException {
        outputStream.write(bytes, offset, length);
    }

    /** Writes one line of a text file and its line break. */
    public void writeLine(String line) {
        writer.append(line).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Ends the request and returns the answer body; a status other than 200 or 201 is thrown as
     * an IOException.
     */
    public String finish() throws IOException {
        outputStream.flush();
        writer.append(LINE_FEED);
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();
        try {
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
                throw new IOException("Server returned non-OK status: " + status + " " + read(httpConn.getErrorStream()));
            }
            return read(httpConn.getInputStream());
        } finally {
            httpConn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
