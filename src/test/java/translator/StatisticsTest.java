package translator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The views (XliffView, TTXView, TMXView.getStatistics) need the main window and an open
 * project, so this counts a small project's segments with WordCount the way they do and checks
 * what Statistics derives from the counts.
 */
public class StatisticsTest {

    @Test
    public void percentagesAreSharesOfAllSourceCharacters() {
        String[][] project = {{"One two three", "Un deux trois"}, {"Four five", ""}, {"One two three", "Un deux trois"}};
        Statistics stats = new Statistics();
        WordCount allSource = new WordCount();
        WordCount untranslated = new WordCount();
        WordCount repeated = new WordCount();
        java.util.Set seen = new java.util.HashSet();
        for (String[] unit : project) {
            stats.allSegments++;
            allSource.doWordCount(unit[0]);
            if (!seen.add(unit[0])) {
                repeated.doWordCount(unit[0]);
                stats.repeatedSegments++;
            }
            if (unit[1].trim().length() == 0) {
                stats.untranslatedSegments++;
                untranslated.doWordCount(unit[0]);
            } else {
                stats.translatedSegments++;
            }
        }
        stats.allSourceWords = allSource.getWordCount();
        stats.allSourceChars = allSource.getAllCharsCount();
        stats.untranslatedWords = untranslated.getWordCount();
        stats.untranslatedChars = untranslated.getAllCharsCount();
        stats.translatedWords = stats.allSourceWords - stats.untranslatedWords;
        stats.translatedChars = stats.allSourceChars - stats.untranslatedChars;
        stats.repeatedChars = repeated.getAllCharsCount();

        assertEquals(8, stats.allSourceWords);
        assertEquals(6, stats.translatedWords);
        assertEquals(100f * 26 / 35, stats.getTranslatedPercent(), 0.001f);
        assertEquals(100f * 9 / 35, stats.getUntranslatedPercent(), 0.001f);
        assertEquals(100f * 13 / 35, stats.getRepetionPercent(), 0.001f);
        // no source text: 0 rather than a division by zero
        assertEquals(0f, new Statistics().getCheckedPercent(), 0f);
    }
}
