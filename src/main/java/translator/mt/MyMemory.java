package translator.mt;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.JDialog;

import translator.AppPreferences;
import translator.Options;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translation module for the MyMemory translation memory and MT web service.
 */
public class MyMemory extends OnlineMT {

    /**
     * The query string and the user's parameters are appended to this address in getTranslations.
     */
    private String serviceURL = "https://api.mymemory.translated.net/get";
    
    private static String[] langs = {
        "Afrikaans", "Albanian", "Arabic", "Armenian", "Basque", "Belarusian", "Bosnian",
        "Bulgarian", "Catalan", "Chinese Simplified", "Chinese Traditional", "Croatian", "Czech",
        "Danish", "Dutch", "English", "English (British)", "English (American)", "Esperanto",
        "Estonian", "Finnish", "French", "Galician", "Georgian", "German", "Greek", "Hebrew",
        "Hindi", "Hungarian", "Icelandic", "Indonesian", "Irish", "Italian", "Japanese", "Korean",
        "Latin", "Latvian", "Lithuanian", "Macedonian", "Malay", "Maltese", "Norwegian", "Persian",
        "Polish", "Portuguese", "Portuguese (Brazil)", "Portuguese (Portugal)", "Romanian",
        "Russian", "Serbian", "Slovak", "Slovenian", "Spanish", "Swahili", "Swedish", "Thai",
        "Turkish", "Ukrainian", "Urdu", "Vietnamese", "Welsh"};

    private static String[] langCodes = {
          "af", "sq", "ar", "hy", "eu", "be", "bs", "bg", "ca", "zh-CN", "zh-TW", "hr", "cs", "da",
          "nl", "en", "en-GB", "en-US", "eo", "et", "fi", "fr", "gl", "ka", "de", "el", "he", "hi",
          "hu", "is", "id", "ga", "it", "ja", "ko", "la", "lv", "lt", "mk", "ms", "mt", "no", "fa",
          "pl", "pt", "pt-BR", "pt-PT", "ro", "ru", "sr", "sk", "sl", "es", "sw", "sv", "th", "tr",
          "uk", "ur", "vi", "cy"};

    /**
     * langs and langCodes are parallel: index i of one pairs with index i of the other.
     */
    public MyMemory(){
        // The stored pair comes from the engine's own mtSource3 and mtTarget3 fields.
        super("MyMemory", "MyMemory", "MM", langs, langCodes, AppPreferences.mtSource3, AppPreferences.mtTarget3);
    }
    
    /**
     * MyMemory is used without a key of its own here: its optional key and e-mail address are
     * part of the API parameters (AppPreferences.mymemoryParameters) added to every query.
     */
    @Override
    public void setAPIKey(String apiKey) {
    }
    
   /**
   * Creates the options dialog of the MyMemory resource.
   */
    @Override
    JDialog createOptions(Options frame) {
        return new MyMemoryOptions(frame, this, resourceName);
    }
    
    @Override
    void keepLanguagePair(String source, String target) {
        AppPreferences.mtSource3 = source;
        AppPreferences.mtTarget3 = target;
    }
    
    @Override
    String simplifiedChinese() {
        // Matches the "zh-CN" entry of langCodes, which is what toServiceCode returns for every
        // Chinese code that is not Traditional.
        return "zh-CN";
    }
    
   /**
   * Sends the query to MyMemory: GET /get?q=...&langpair=src|tgt followed by the user's API
   * parameters (for example "&key=...&de=..."). The answer holds the best translation in
   * responseData.translatedText and the memory matches in "matches"; responseStatus other than
   * 200 comes with the reason in responseDetails.
   *
   * @return  the best translation first, then the other matches
   */
    @Override
    String[] getTranslations(String request) throws Exception {
        String erequest = URLEncoder.encode(request, "UTF-8");
        // The "|" separator is encoded together with the codes, so "en|de" is sent as en%7Cde.
        String query = serviceURL + "?q=" + erequest + "&langpair=" + URLEncoder.encode(sourceLanguage + "|" + targetLanguage, "UTF-8");
        String parameters = AppPreferences.mymemoryParameters;
        if (parameters != null && parameters.length() > 0) {
            // A missing leading "&" is added, so "key=abc" and "&key=abc" produce the same query.
            if (!parameters.startsWith("&")) query += "&";
            query += parameters;
        }
        URL url = new URL(query);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // running must be true before the body is read, because readStream stops as soon as it
            // turns false.
            running = true;
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                // The exception text reaches the user through the error message shown by find.
                throw new Exception("HTTP " + responseCode);
            }
            JSONObject myjson = new JSONObject(readStream(conn.getInputStream()));
            // responseStatus comes as a number or as a string of digits.
            int status = myjson.optInt("responseStatus", 200);
            // An answer without responseStatus counts as a success.
            if (status != 200) {
                throw new Exception(myjson.optString("responseDetails", "HTTP " + status));
            }
            // Insertion order is kept, so the best translation stays first. Matches that are equal
            // to an entry already in the list are skipped.
            ArrayList translations = new ArrayList();
            JSONObject data = myjson.getJSONObject("responseData");
            // A missing responseData throws and is reported as an error. A null translatedText
            // only drops the best translation.
            if (!data.isNull("translatedText")) {
                translations.add(data.getString("translatedText"));
            }
            JSONArray matches = myjson.optJSONArray("matches");
            if (matches != null) {
                for (int i = 0; i < matches.length(); i++) {
                    JSONObject jo = matches.getJSONObject(i);
                    // Matches with a null translation are skipped instead of failing the whole
                    // answer.
                    if (jo.isNull("translation")) continue;
                    String trans = jo.getString("translation");
                    if (!translations.contains(trans)) translations.add(trans);
                }
            }
            return (String[]) translations.toArray(new String[0]);
        } finally {
            // Runs on errors as well, so a failed query does not keep the connection open.
            conn.disconnect();
        }
    }
    
   /**
   * Clears the MT3 slot.
   */
    @Override
    void clearSlot() {
        topui.getResourceView().setMT3("");
    }
}
