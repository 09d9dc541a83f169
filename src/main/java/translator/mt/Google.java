package translator.mt;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JDialog;

import translator.AppPreferences;
import translator.Options;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translation module for the Google Cloud Translation web service (v2 REST API).
 */
public class Google extends OnlineMT {
        
    private String key;
    
    private String serviceURL = "https://translation.googleapis.com/language/translate/v2";
    
    private static String[] langs = {
        "Afrikaans", "Albanian", "Arabic", "Armenian", "Azerbaijani", "Basque", "Belarusian",
        "Bengali", "Bosnian", "Bulgarian", "Catalan", "Chinese Simplified", "Chinese Traditional",
        "Croatian", "Czech", "Danish", "Dutch", "English", "Esperanto", "Estonian", "Filipino",
        "Finnish", "French", "Galician", "Georgian", "German", "Greek", "Gujarati",
        "Haitian Creole", "Hebrew", "Hindi", "Hungarian", "Icelandic", "Indonesian", "Irish",
        "Italian", "Japanese", "Kannada", "Kazakh", "Korean", "Latin", "Latvian", "Lithuanian",
        "Macedonian", "Malay", "Maltese", "Norwegian", "Persian", "Polish", "Portuguese",
        "Romanian", "Russian", "Serbian", "Slovak", "Slovenian", "Spanish", "Swahili", "Swedish",
        "Tamil", "Telugu", "Thai", "Turkish", "Ukrainian", "Urdu", "Vietnamese", "Welsh",
        "Yiddish"};

    private static String[] langCodes = {
          "af", "sq", "ar", "hy", "az", "eu", "be", "bn", "bs", "bg", "ca", "zh-CN", "zh-TW", "hr",
          "cs", "da", "nl", "en", "eo", "et", "tl", "fi", "fr", "gl", "ka", "de", "el", "gu", "ht",
          "he", "hi", "hu", "is", "id", "ga", "it", "ja", "kn", "kk", "ko", "la", "lv", "lt", "mk",
          "ms", "mt", "no", "fa", "pl", "pt", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "ta",
          "te", "th", "tr", "uk", "ur", "vi", "cy", "yi"};

    /**
     * langs and langCodes are parallel: index i of one pairs with index i of the other.
     */
    public Google(){
        // mtSource and mtTarget give the pair chosen last, which keepLanguagePair writes back.
        super("Google Translate", "Google", "GT", langs, langCodes, AppPreferences.mtSource, AppPreferences.mtTarget);
    }
    
    @Override
    public void setAPIKey(String apiKey) {
        key = apiKey;
    }
    
   /**
   * Creates the options dialog of the Google Translate resource.
   */
    @Override
    JDialog createOptions(Options frame) {
        return new GoogleOptions(frame, this, resourceName);
    }
    
    @Override
    void keepLanguagePair(String source, String target) {
        AppPreferences.mtSource = source;
        AppPreferences.mtTarget = target;
    }
    
    @Override
    String simplifiedChinese() {
        return "zh-CN";
    }
    
    @Override
    String missingKeyMessage() {
        // An empty key counts as missing, just like null.
        if(key == null || key.length() == 0) return "Please set the Google Translate API key!";
        return null;
    }

   /**
   * Sends the query to the Cloud Translation API: a POST of the JSON body {q, source, target,
   * format} with the key in the URL. The answer is {"data":{"translations":[{"translatedText":
   * ...}]}}.
   *
   * @return  the translations in the service's order
   */
    @Override
    String[] getTranslations(String request) throws Exception {
        JSONObject body = new JSONObject();
        body.put("q", request);
        body.put("source", sourceLanguage);
        body.put("target", targetLanguage);
        // Plain text keeps quotes and angle brackets as they are; "html" would return entities.
        body.put("format", "text");
        // The key goes in the query string, so it is URL-encoded; a key with characters like "+"
        // or "/" would otherwise be altered.
        URL url = new URL(serviceURL + "?key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            running = true;
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoOutput(true);
            // setDoOutput must come before getOutputStream, or the connection refuses to give an
            // output stream.
            conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
            int responseCode = conn.getResponseCode();
            // Every status other than 200 throws, with the service's own message where the error
            // body has one.
            if (responseCode != 200) {
                throw new Exception(errorMessage(readStream(conn.getErrorStream()), responseCode));
            }
            JSONObject myjson = new JSONObject(readStream(conn.getInputStream()));
            // A 200 answer without data or translations makes getJSONObject or getJSONArray throw.
            JSONArray jarray1 = myjson.getJSONObject("data").getJSONArray("translations");
            String[] transArray = new String[jarray1.length()];
            // The translations are kept in the order the service returns them; one q gives one
            // element.
            for (int i = 0; i < jarray1.length(); i++) {
                transArray[i] = jarray1.getJSONObject(i).getString("translatedText");
            }
            return transArray;
        } finally {
            // The connection is released whether the answer is read, refused or fails to parse.
            conn.disconnect();
        }
    }

    /**
     * The error text of an answer that is not 200: {"error":{"code":400, "message":...}}.
     */
    private String errorMessage(String answer, int responseCode) {
        try {
            // A missing or non-JSON error body, or one without error.message, ends in the fallback
            // below, e.g. "HTTP 403".
            return new JSONObject(answer).getJSONObject("error").getString("message");
        } catch (Exception ex) {
            return "HTTP " + responseCode;
        }
    }
    
   /**
   * Clears the MT slot.
   */
    @Override
    void clearSlot() {
        topui.getResourceView().setMT("");
    }
}
