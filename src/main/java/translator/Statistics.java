package translator;

/**
 * Word, character and segment counts of a project or document by category, as filled by the
 * getStatistics methods of the XLIFF, TTX and TMX views with WordCount, and shown by the
 * statistics report and the billing. "Chars" counts include white space, "CharsNoWhites" do not.
 */
public class Statistics {

    /**
     * Counts are filled by the views. This class only divides them.
     */
    public int allSegments;
    public int allSourceWords;
    public int allSourceChars;
    public int allSourceCharsNoWhites;
    /**
     * Length of all source text read by the frequencer; the base of the internal repetition
     * percent.
     */
    public int allSourceInteralChars;
    public int allTargetWords;
    public int allTargetChars;
    public int allTargetCharsNoWhites;

    public int translatedSegments;
    public int translatedWords;
    public int translatedChars;
    public int translatedCharsNoWhites;

    public int untranslatedSegments;
    public int untranslatedWords;
    public int untranslatedChars;
    public int untranslatedCharsNoWhites;

    public int checkedSegments;
    public int checkedWords;
    public int checkedChars;
    public int checkedCharsNoWhites;

    public int uncheckedSegments;
    public int uncheckedWords;
    public int uncheckedChars;
    public int uncheckedCharsNoWhites;

    public int approvedSegments;
    public int approvedWords;
    public int approvedChars;
    public int approvedCharsNoWhites;

    public int rejectedSegments;
    public int rejectedWords;
    public int rejectedChars;
    public int rejectedCharsNoWhites;

    public int repeatedSegments;
    public int repeatedWords;
    public int repeatedChars;
    public int repeatedCharsNoWhites;

    /** Subsegment repetitions found by the frequencer. */
    public int repeatedInternalWords;
    public int repeatedInternalChars;
    public int repeatedInternalCharsNoWhites;

    /**
     * The messages start empty rather than null, so the report can show them without a check.
     */
    private String sourceBillingMessage = "";
    private String targetBillingMessage = "";

    /**
     * Percent of count in total, as the views compute their percentages: a share of all source
     * characters, white space included. An empty source gives 0.
     */
    private float percent(int count, int total) {
        // The float division 0f/0 would give NaN rather than throw, so an empty total is caught
        // here.
        if (total == 0) {
            return 0f;
        }
        // The multiplication is done in float so small shares keep their fraction: 25 of 80
        // characters gives 31.25, where int division would give 0.
        return (count * 100f) / total;
    }

    public float getTranslatedPercent() {
        return percent(translatedChars, allSourceChars);
    }

    public float getUntranslatedPercent() {
        return percent(untranslatedChars, allSourceChars);
    }

    public float getCheckedPercent() {
        return percent(checkedChars, allSourceChars);
    }

    public float getUncheckedPercent() {
        return percent(uncheckedChars, allSourceChars);
    }

    public float getApprovedPercent() {
        return percent(approvedChars, allSourceChars);
    }

    public float getRejectedPercent() {
        return percent(rejectedChars, allSourceChars);
    }

    public float getRepetionPercent() {
        return percent(repeatedChars, allSourceChars);
    }

    /**
     * Repeated subsegment characters over the text length the frequencer read.
     */
    public float getInternalRepetionPercent() {
        // Unlike the other percentages, this one has its own base, allSourceInteralChars, rather
        // than allSourceChars.
        return percent(repeatedInternalChars, allSourceInteralChars);
    }

    /**
     * The billing text of the source side, such as "31.25 EUR", from WordCount.getCountMessage;
     * empty when no rate is set.
     */
    public void setSourceBillingMessage(String message) {
        sourceBillingMessage = message;
    }

    public String getSourceBillingMessage() {
        return sourceBillingMessage;
    }

    public void setTargetBillingMessage(String message) {
        targetBillingMessage = message;
    }

    public String getTargetBillingMessage() {
        return targetBillingMessage;
    }
}
