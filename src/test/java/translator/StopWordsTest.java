package translator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopWordsTest {

    @Test
    public void listOfThePrimaryLanguageIsUsed() {
        StopWords.setStopWords("de-AT");
        assertTrue(StopWords.isStopWord("Der"));
        assertFalse(StopWords.isStopWord("Haus"));

        StopWords.setStopWords("en_GB");
        assertTrue(StopWords.isStopWord("the"));
        assertFalse(StopWords.isStopWord("der"));

        // a language without a list has no stop words
        StopWords.setStopWords("xx");
        assertFalse(StopWords.isStopWord("the"));
    }
}
