/*
 * Translates one text through the Yandex Cloud Translate REST service inside the OnlineMT
 * framework. The constructor hands the superclass the parallel name and code tables and the stored
 * language pair, which keepLanguagePair writes back. setAPIKey must run before getTranslations,
 * which posts the text as a one-element JSON array and returns the "text" of each "translations"
 * entry. A non-200 answer becomes an exception carrying the service's message, or "HTTP" and the
 * code when that message cannot be parsed.
 */
package translator.mt;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JDialog;

import translator.AppPreferences;
import translator.Options;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translation module for the Yandex Cloud Translate web service (v2 REST API, API key).
 */
public class Yandex extends OnlineMT {

    /**
     * Null or empty until setAPIKey runs, which missingKeyMessage reports; sent as the
     * Authorization header value after "Api-Key ".
     */
    private String key;
    
    private String serviceURL = "https://translate.api.cloud.yandex.net/translate/v2/translate";
    
    /**
     * Display names; index i pairs with langCodes[i], so both arrays must be edited together and
     * keep equal length (70 entries each).
     */
    private static String[] langs = {
        "Afrikaans", "Albanian", "Arabic", "Armenian", "Azerbaijani", "Bashkir", "Basque",
        "Belarusian", "Bengali", "Bosnian", "Bulgarian", "Catalan", "Chinese", "Croatian", "Czech",
        "Danish", "Dutch", "English", "Esperanto", "Estonian", "Finnish", "French", "Galician",
        "Georgian", "German", "Greek", "Haitian Creole", "Hebrew", "Hindi", "Hungarian",
        "Icelandic", "Indonesian", "Irish", "Italian", "Japanese", "Kazakh", "Korean", "Kyrgyz",
        "Latin", "Latvian", "Lithuanian", "Macedonian", "Malagasy", "Malay", "Maltese",
        "Mongolian", "Norwegian", "Persian", "Polish", "Portuguese", "Romanian", "Russian",
        "Serbian", "Slovak", "Slovenian", "Spanish", "Swahili", "Swedish", "Tagalog", "Tajik",
        "Tatar", "Thai", "Turkish", "Udmurt", "Ukrainian", "Urdu", "Uzbek", "Vietnamese", "Welsh",
        "Yiddish"};

    /**
     * Example: "Haitian Creole" sits at index 26 in langs and "ht" at index 26 here.
     */
    private static String[] langCodes = {
          "af", "sq", "ar", "hy", "az", "ba", "eu", "be", "bn", "bs", "bg", "ca", "zh", "hr", "cs",
          "da", "nl", "en", "eo", "et", "fi", "fr", "gl", "ka", "de", "el", "ht", "he", "hi", "hu",
          "is", "id", "ga", "it", "ja", "kk", "ko", "ky", "la", "lv", "lt", "mk", "mg", "ms", "mt",
          "mn", "no", "fa", "pl", "pt", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "tl", "tg",
          "tt", "th", "tr", "udm", "uk", "ur", "uz", "vi", "cy", "yi"};

    /**
     * langs and langCodes are parallel: index i of one pairs with index i of the other.
     */
    public Yandex(){
        super("Yandex Translate", "Yandex", "YT", langs, langCodes, AppPreferences.mtSource5, AppPreferences.mtTarget5);
    }
    
    @Override
    public void setAPIKey(String apiKey) {
        key = apiKey;
    }
    
   /**
   * Creates the options dialog of the Yandex Translate resource.
   */
    @Override
    JDialog createOptions(Options frame) {
        return new YandexOptions(frame, this, resourceName);
    }
    
    @Override
    void keepLanguagePair(String source, String target) {
        // The constructor reads these same two preference fields as its initial pair.
        AppPreferences.mtSource5 = source;
        AppPreferences.mtTarget5 = target;
    }
    
    @Override
    String missingKeyMessage() {
        // Null means a usable key is present.
        if(key == null || key.length() == 0) return "Please set the Yandex Translate API key!";
        return null;
    }

   /**
   * Sends the query to Yandex Cloud Translate: a POST of {sourceLanguageCode,
   * targetLanguageCode, texts, format} with the header "Authorization: Api-Key KEY". The answer is
   * {"translations":[{"text":...}]}.
   *
   * @return  the translations in the service's order
   */
    @Override
    String[] getTranslations(String request) throws Exception {
        JSONObject body = new JSONObject();
        body.put("sourceLanguageCode", sourceLanguage);
        body.put("targetLanguageCode", targetLanguage);
        // The service takes a list of texts; only one is sent, so the answer normally holds a
        // single translation.
        body.put("texts", new JSONArray().put(request));
        body.put("format", "PLAIN_TEXT");
        URL url = new URL(serviceURL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            running = true;
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Api-Key " + key);
            conn.setDoOutput(true);
            // Encoded as UTF-8 to match the charset declared in Content-Type.
            conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
            // Sends the request and blocks until the status line arrives.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                // The error body is read from the error stream because getInputStream throws for
                // error status codes.
                throw new Exception(errorMessage(readStream(conn.getErrorStream()), responseCode));
            }
            JSONObject myjson = new JSONObject(readStream(conn.getInputStream()));
            JSONArray jarray1 = myjson.getJSONArray("translations");
            // Sized from the answer, so an empty "translations" array yields an empty result
            // rather than an error.
            String[] transArray = new String[jarray1.length()];
            for (int i = 0; i < jarray1.length(); i++) {
                transArray[i] = jarray1.getJSONObject(i).getString("text");
            }
            return transArray;
        } finally {
            // Runs on both the normal return and the exception paths.
            conn.disconnect();
        }
    }

    /**
     * The error text of an answer that is not 200: {"code":16, "message":..., "details":[...]}.
     */
    private String errorMessage(String answer, int responseCode) {
        try {
            // Any parse failure or missing "message" falls back, so a 403 whose body is not JSON
            // yields "HTTP 403".
            return new JSONObject(answer).getString("message");
        } catch (Exception ex) {
            return "HTTP " + responseCode;
        }
    }
    
   /**
   * Clears the MT5 slot.
   */
    @Override
    void clearSlot() {
        topui.getResourceView().setMT5("");
    }
}
