package translator.mt;

import javax.swing.JDialog;

import translator.AppPreferences;
import translator.Options;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Translation module for the IBM Watson Language Translator web service (through IBMWatsonAPI).
 */
public class IBMWatson extends OnlineMT {

    /**
     * Created once in the constructor and holds the key given through setAPIKey; missingKeyMessage
     * reads it back.
     */
    private IBMWatsonAPI api;
    
    private static String[] langs = {
        "Arabic", "Basque", "Bengali", "Bosnian", "Bulgarian", "Catalan", "Chinese Simplified",
        "Chinese Traditional", "Croatian", "Czech", "Danish", "Dutch", "English", "Estonian",
        "Finnish", "French", "French (Canada)", "German", "Greek", "Gujarati", "Hebrew", "Hindi",
        "Hungarian", "Indonesian", "Irish", "Italian", "Japanese", "Kannada", "Korean", "Latvian",
        "Lithuanian", "Malay", "Malayalam", "Maltese", "Marathi", "Nepali", "Norwegian (Bokmal)",
        "Panjabi", "Polish", "Portuguese", "Romanian", "Russian", "Serbian", "Sinhala", "Slovak",
        "Slovenian", "Spanish", "Swedish", "Tamil", "Telugu", "Thai", "Turkish", "Ukrainian",
        "Urdu", "Vietnamese", "Welsh"};

    private static String[] langCodes = {
          "ar", "eu", "bn", "bs", "bg", "ca", "zh", "zh-TW", "hr", "cs", "da", "nl", "en", "et",
          "fi", "fr", "fr-CA", "de", "el", "gu", "he", "hi", "hu", "id", "ga", "it", "ja", "kn",
          "ko", "lv", "lt", "ms", "ml", "mt", "mr", "ne", "nb", "pa", "pl", "pt", "ro", "ru", "sr",
          "si", "sk", "sl", "es", "sv", "ta", "te", "th", "tr", "uk", "ur", "vi", "cy"};

    /**
     * langs and langCodes are parallel: index i of one pairs with index i of the other.
     */
    public IBMWatson(){
        // The superclass constructor runs before api is assigned, so nothing it calls may use api.
        // The stored pair comes from the engine's own mtSource7 and mtTarget7 fields.
        super("IBM Watson", "Watson", "WT", langs, langCodes, AppPreferences.mtSource7, AppPreferences.mtTarget7);
        api = new IBMWatsonAPI();
    }
    
    @Override
    public void setAPIKey(String apiKey) {
        // A null key is ignored, so the key set earlier stays in use.
        if (apiKey != null) {
            api.setKey(apiKey);
        }
    }
    
   /**
   * Creates the options dialog of the IBM Watson resource.
   */
    @Override
    JDialog createOptions(Options frame) {
        return new IBMWatsonOptions(frame, this, resourceName);
    }
    
    @Override
    void keepLanguagePair(String source, String target) {
        AppPreferences.mtSource7 = source;
        AppPreferences.mtTarget7 = target;
    }
    
    @Override
    String simplifiedChinese() {
        // Matches the "zh" entry of langCodes. Every other Chinese code that toServiceCode does
        // not send to "zh-TW" maps here.
        return "zh";
    }
    
    @Override
    String missingKeyMessage() {
        // find shows this text in the pane instead of sending the query.
        if(api.getKey() == null) return "Please set the IBM Watson Language Translator API key!";
        return null;
    }

   /**
   * Sends the query through IBMWatsonAPI (POST {URL}/v3/translate). The answer is
   * {"translations":[{"translation":...}], "word_count":..., "character_count":...}.
   *
   * @return  the translations in the service's order
   */
    @Override
    String[] getTranslations(String request) throws Exception {
        // IBMWatsonAPI puts the text into its JSON body as it is, so it gets the text escaped for
        // a JSON string: quote() without the surrounding quotes.
        String text = JSONObject.quote(request);
        // For example, a"b quotes to "a\"b", and dropping the first and last characters leaves
        // a\"b.
        text = text.substring(1, text.length() - 1);
        String json = api.translate(text, sourceLanguage, targetLanguage);
        JSONObject myjson = new JSONObject(json);
        JSONArray jarray1 = myjson.getJSONArray("translations");
        // One entry per element of "translations". An empty array gives an empty result, which
        // find neither shows nor caches.
        String[] transArray = new String[jarray1.length()];
        for (int i = 0; i < jarray1.length(); i++) {
            transArray[i] = jarray1.getJSONObject(i).getString("translation");
        }
        return transArray;
    }
    
   /**
   * Clears the MT7 slot.
   */
    @Override
    void clearSlot() {
        // Only the slot text is cleared here; the api object is kept.
        topui.getResourceView().setMT7("");
    }
}
