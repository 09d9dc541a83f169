package translator;

import static org.junit.Assert.assertArrayEquals;

import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Frequent words: the words and fragments of the text split at sentence ends (as Workflow
 * hands unsegmented text to the Frequencer) and the internal repetitions counted from them.
 */
public class FrequencerTest {

    /**
     * AppPreferences fields are static and shared by every test, so setUp saves them and tearDown
     * puts them back.
     */
    private int min, max;
    private boolean noSeparator;

    @Before
    public void setUp() {
        min = AppPreferences.minimalFrequentFragmentLength;
        max = AppPreferences.maximalFrequentFragmentLength;
        noSeparator = AppPreferences.noWordSeparatorSourceLanguage;
        // The expected counts assume a source language whose words are separated, so the setting
        // is reset here whatever its saved value.
        AppPreferences.noWordSeparatorSourceLanguage = false;
    }

    @After
    public void tearDown() {
        AppPreferences.minimalFrequentFragmentLength = min;
        AppPreferences.maximalFrequentFragmentLength = max;
        AppPreferences.noWordSeparatorSourceLanguage = noSeparator;
    }

    private Frequencer scan(String text) {
        Frequencer f = new Frequencer(null);
        // The matcher cuts the text after '.', '!' or '?' plus at most one space, giving the
        // segments "Red car", "Red car", "Sky, blue" and "Sky".
        f.findUnsegmentedHFWords(text, Pattern.compile("[.!?] ?").matcher(text), 0);
        return f;
    }

    // "Red" and "car" come back in the second segment; the repeated whole segment itself and a
    // one-word segment seen before are not repetitions inside the text. The segments hold 26
    // characters, 6 of them repeated (23 %).
    @Test
    public void repeatedWordsAreCounted() {
        Frequencer f = scan("Red car. Red car! Sky, blue. Sky.");
        assertArrayEquals(new int[] {2, 23}, f.getRepetitions());
        assertArrayEquals(new int[] {2, 6, 6, 26}, f.getRepetitions2());
    }

    // Fragments shorter than the minimal length are never counted.
    @Test
    public void fragmentsBelowTheMinimalLengthAreLeftOut() {
        AppPreferences.minimalFrequentFragmentLength = 4;
        Frequencer f = scan("Red car. Red car! Sky, blue. Sky.");
        assertArrayEquals(new int[] {0, 0}, f.getRepetitions());
    }
}
