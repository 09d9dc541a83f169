package translator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stop-word list of the current source language. Stop words are common function words
 * (articles, prepositions, pronouns...) that the frequent-words list and the segment parser leave
 * out. The lists are plain UTF-8 text files, one word a line, shipped beside this class as
 * stopwords/&lt;language&gt;.txt; lines starting with '#' are comments.
 */
public class StopWords {

    /**
     * The state is static, so the whole program shares one stop-word language at a time.
     */
    private static Set stopWordsSet = new HashSet();
    private static String currentLanguage;

    /**
     * Loads the list of the language given as a tag such as "en", "en-US" or "en_US". Only the
     * primary subtag is used, so "de-AT" and "de_CH" both load the German list. A language without
     * a list leaves the set empty, so no word is a stop word.
     */
    public static void setStopWords(String lang) {
        // lang must not be null.
        String code = lang;
        int i = code.indexOf('-');
        if (i == -1) {
            i = code.indexOf('_');
        }
        if (i != -1) {
            code = code.substring(0, i);
        }
        // Lowercasing makes "EN-us" and "en" share one cache key and one resource name.
        code = code.toLowerCase();
        // The same language is not read again.
        if (code.equals(currentLanguage)) {
            // A language without a list is cached too, so the missing resource is not looked up
            // again.
            return;
        }
        Set set = new HashSet();
        InputStream is = StopWords.class.getResourceAsStream("stopwords/" + code + ".txt");
        if (is != null) {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        // Words are stored lowercase to match the lowercase lookup in isStopWord.
                        set.add(line.toLowerCase());
                    }
                }
                in.close();
            } catch (IOException ex) {
                Logger.getLogger(StopWords.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The new set is assigned only after reading ends, so lookups during loading use the old
        // list. After a read error, the lines read so far are kept.
        stopWordsSet = set;
        currentLanguage = code;
    }

    /**
     * Case is ignored, so "The" is a stop word when "the" is in the list.
     */
    public static boolean isStopWord(String word) {
        return stopWordsSet.contains(word.toLowerCase());
    }
}
