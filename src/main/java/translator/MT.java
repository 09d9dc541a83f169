/*
 * Defines the contract for a machine-translation provider: configure an API key and a language
 * pair, translate text into its own pane, then apply the result to the target, with a cache reset.
 */
package translator;

import java.util.ResourceBundle;

import javax.swing.text.JTextComponent;

public interface MT {

    //abstract methods to be overridden:
    public abstract void setAPIKey(String APIKey);

    public abstract void setLanguagePair(String sourceLanguage, String targetLanguage);

    public abstract void setLanguageCodesPair(String sourceLanguageCode, String targetLanguageCode);

    public abstract String[] getLanguages();

    public abstract void translate(String s);

    public abstract void apply(boolean overwriteExistingTranslation);

    public abstract JTextComponent getMTPane();

    public abstract void clearCache();

    /**
     * Interface fields are implicitly final, loaded once from the bundle in the user's locale; a
     * missing key throws MissingResourceException.
     */
    public static String transferToTarget = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER");
    public static String translateSelection = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE");
}
