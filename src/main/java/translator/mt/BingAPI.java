/*
 * Calls the Microsoft Translator v3 translate endpoint through HttpURLConnection. translate
 * validates the text size and the key, then appends URL-encoded source and target codes to the
 * service URL. It posts a one-element JSON array holding the quoted text, with the subscription
 * key sent as a header, and returns the raw JSON reply without parsing it. A failure while
 * sending, reading or checking the status surfaces as an exception prefixed with "Connection
 * error:". getToken separately posts to the token URL and returns the token text.
 */
package translator.mt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

class BingAPI {
    /**
     * Already carries a query string, which is why the parameters below begin with & instead of ?.
     */
    private String SERVICE_URL2 = "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0";
    private String ENCODING = "UTF-8";
    private String apiKey;
    private String tokenURL = "https://api.cognitive.microsoft.com/sts/v1.0/issueToken?Subscription-Key=";
    private String token;
    private long tokenExpiration = 0L;

    private String TO_LANG = "&to=";
    private String FROM_LANG = "&from=";
    private String TEXT = "&text=";

    public void setKey(String pKey) {
        apiKey = pKey;
    }

    public String getKey() {
        return apiKey;
    }

    /**
     * Posts an empty body to the token URL with the key in its query string. Any non-200 status
     * throws, and otherwise the reply body is returned as the token.
     */
    private String getToken() throws Exception {

        URL url = new URL(tokenURL + apiKey);
        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
        uc.setRequestMethod("POST");
        uc.setDoOutput(true);
        OutputStreamWriter wr = new OutputStreamWriter(uc.getOutputStream());
        wr.flush();

        try {
            int responseCode = uc.getResponseCode();
            String result = readStreamToString(uc.getInputStream());
            if (responseCode != 200) {
                throw new Exception("Error from API: " + result);
            }
            return result;
        }
        finally {
            if (uc != null) {
                uc.disconnect();
            }
        }
    }

    private String getResponse(URL url, String text) throws Exception {

        // quote adds the surrounding quotes and escapes quotes, backslashes and control
        // characters, so the text can be spliced into the body. For example, He said "hi" becomes
        // "He said \"hi\"".
        text = JSONObject.quote(text);

        String body = "[{\n\t\"Text\": " + text + "\n}]";
        
        int len = body.length();
        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
        uc.setRequestProperty("Content-Type", "application/json");
        uc.setRequestProperty("charset", "utf-8");
        uc.setRequestProperty("Content-Length", String.valueOf(len));
        uc.setRequestProperty("X-ClientTraceId", UUID.randomUUID().toString());
        uc.setRequestProperty("Ocp-Apim-Subscription-Key", apiKey);
        uc.setRequestProperty("Accept-Charset", ENCODING);
        uc.setRequestMethod("POST");
        uc.setDoOutput(true);

        try {
            // The body is written before getResponseCode, which completes the request and waits
            // for the status line.
            uc.getOutputStream().write(body.getBytes("UTF-8"));
            int responseCode = uc.getResponseCode();
            String result = readStreamToString(uc.getInputStream());
            if (responseCode != 200) {
                throw new Exception("Error from API: " + result);
            }
            return result;
        }
        finally {
            if (uc != null) {
                uc.disconnect();
            }
        }
    }

    /**
     * Wraps any failure from getResponse with a "Connection error:" prefix and keeps the original
     * as its cause. An API error therefore reads "Connection error: Error from API: ...".
     */
    private String getResponseString(URL url, String text) throws Exception {
        try {
            String response = getResponse(url, text);
            return response;
        }
        catch (Exception ex) {
            throw new Exception("Connection error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Joins the lines without their line breaks, which leaves JSON content unchanged. A null
     * stream yields an empty string.
     */
    private String readStreamToString(InputStream inputStream) throws Exception {
        StringBuilder outputBuilder = new StringBuilder();
        try {
            if (inputStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));
                String string;
                while (null != (string = reader.readLine())) {
                    outputBuilder.append(string);
                }
            }
        }
        catch (Exception ex) {
            throw new Exception("Connection error: " + ex.getMessage(), ex);
        }
        return outputBuilder.toString();
    }

    /**
     * The limit is measured in UTF-8 bytes, not characters, so 4000 characters of a three-byte
     * script make 12000 bytes and are rejected. A key shorter than 16 characters is refused, while
     * a null key passes this check.
     */
    private void validate(String text) throws Exception {
        int byteLength = text.getBytes(ENCODING).length;
        if (byteLength > 10240) {
            throw new RuntimeException("The source segment is too long for the request!");
        }
        if (apiKey != null && apiKey.length() < 16) {
            throw new RuntimeException("Please set the Microsoft Translator key");
        }
    }

    public String translate(String text, String from, String to) throws Exception {
        validate(text);
        String p = "";
        // With from "en" and to "de", the URL ends in api-version=3.0&from=en&to=de.
        p += FROM_LANG + URLEncoder.encode(from, ENCODING) + TO_LANG + URLEncoder.encode(to, ENCODING);
        URL url = new URL(SERVICE_URL2 + p);
        String r = getResponseString(url, text);
        return r;
    }
}
