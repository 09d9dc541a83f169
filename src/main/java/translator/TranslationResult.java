/*
 * Carries one lookup's outcome: a matches map, the aaResult strings, fuzzy results and two
 * accuracy values, all set once in the constructor and exposed only through getters.
 */
package translator;

import java.util.Map;

public class TranslationResult {

    private Map matchesMap;
    private String[] aaResult;
    private Object[] fuzzyResult;
    private int aaAccuracy;
    private int contextAccuracy;

    /**
     * The map and arrays are stored by reference, so the getters return the same objects the
     * caller passed in.
     */
    public TranslationResult(Map matchesMap, String[] aaResult, Object[] fuzzyResult, int aaAcuracy, int contextAccuracy) {
        this.matchesMap = matchesMap;
        this.aaResult = aaResult;
        this.fuzzyResult = fuzzyResult;
        this.aaAccuracy = aaAcuracy;
        this.contextAccuracy = contextAccuracy;
    }

    public Map getMatchesMap() {
        return matchesMap;
    }

    public String[] getAAResult() {
        return aaResult;
    }

    public Object[] getFuzzyResult() {
        return fuzzyResult;
    }

    public int getAAAccuracy() {
        return aaAccuracy;
    }

    public int getContextAccuracy() {
        return contextAccuracy;
    }
}
