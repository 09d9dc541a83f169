package translator.mt;

import javax.swing.JDialog;

import translator.AppPreferences;
import translator.Options;

/**
 * Translation module for the Amazon Translate web service (through AmazonTranslateAPI and the AWS SDK).
 */
public class AmazonTranslate extends OnlineMT {

    private AmazonTranslateAPI api;
    
    private static String[] langs = {
        "Afrikaans", "Albanian", "Amharic", "Arabic", "Armenian", "Azerbaijani", "Bengali",
        "Bosnian", "Bulgarian", "Catalan", "Chinese Simplified", "Chinese Traditional", "Croatian",
        "Czech", "Danish", "Dari", "Dutch", "English", "Estonian", "Farsi (Persian)", "Filipino",
        "Finnish", "French", "French (Canada)", "Georgian", "German", "Greek", "Gujarati",
        "Haitian Creole", "Hausa", "Hebrew", "Hindi", "Hungarian", "Icelandic", "Indonesian",
        "Irish", "Italian", "Japanese", "Kannada", "Kazakh", "Korean", "Latvian", "Lithuanian",
        "Macedonian", "Malay", "Malayalam", "Maltese", "Marathi", "Mongolian", "Norwegian",
        "Pashto", "Polish", "Portuguese", "Portuguese (Portugal)", "Punjabi", "Romanian",
        "Russian", "Serbian", "Sinhala", "Slovak", "Slovenian", "Somali", "Spanish",
        "Spanish (Mexico)", "Swahili", "Swedish", "Tamil", "Telugu", "Thai", "Turkish",
        "Ukrainian", "Urdu", "Uzbek", "Vietnamese", "Welsh"};

    private static String[] langCodes = {
          "af", "sq", "am", "ar", "hy", "az", "bn", "bs", "bg", "ca", "zh", "zh-TW", "hr", "cs",
          "da", "fa-AF", "nl", "en", "et", "fa", "tl", "fi", "fr", "fr-CA", "ka", "de", "el", "gu",
          "ht", "ha", "he", "hi", "hu", "is", "id", "ga", "it", "ja", "kn", "kk", "ko", "lv", "lt",
          "mk", "ms", "ml", "mt", "mr", "mn", "no", "ps", "pl", "pt", "pt-PT", "pa", "ro", "ru",
          "sr", "si", "sk", "sl", "so", "es", "es-MX", "sw", "sv", "ta", "te", "th", "tr", "uk",
          "ur", "uz", "vi", "cy"};

    /**
     * langs and langCodes are parallel: index i of one pairs with index i of the other.
     */
    public AmazonTranslate(){
        // mtSource8 and mtTarget8 give the pair chosen last, which keepLanguagePair writes back;
        // another slot's preferences would mix services.
        super("Amazon Translate", "Amazon", "AT", langs, langCodes, AppPreferences.mtSource8, AppPreferences.mtTarget8);
        api = new AmazonTranslateAPI();
    }
    
    /**
     * Sets the access key; the secret key and the region are read from AppPreferences by
     * AmazonTranslateAPI.
     */
    @Override
    public void setAPIKey(String apiKey) {
        // A null key is ignored, so the access key set before stays in use.
        if (apiKey != null) {
            api.setAccessKey(apiKey);
        }
    }
    
   /**
   * Creates the options dialog of the Amazon Translate resource.
   */
    @Override
    JDialog createOptions(Options frame) {
        return new AmazonTranslateOptions(frame, this, resourceName);
    }
    
    @Override
    void keepLanguagePair(String source, String target) {
        // Stores the pair in the same preferences the constructor reads, so it survives a restart.
        AppPreferences.mtSource8 = source;
        AppPreferences.mtTarget8 = target;
    }
    
    @Override
    String simplifiedChinese() {
        return "zh";
    }
    
   /**
   * Sends the query through AmazonTranslateAPI (the SDK's TranslateText call), which refuses to
   * run without both keys.
   *
   * @return  the translation
   */
    @Override
    String[] getTranslations(String request) throws Exception {
        // The API gives one translation per request, so the array always holds exactly one
        // element.
        String tr = api.translate(request, sourceLanguage, targetLanguage);
        return new String[] {tr};
    }
    
   /**
   * Closes the SDK client and clears the MT8 slot.
   */
    @Override
    void clearSlot() {
        // The SDK client is closed before the slot is cleared.
        api.close();
        topui.getResourceView().setMT8("");
    }
}
