/*
 * Holds the details of a question to be asked: a term, its context, and its source and target
 * languages. Each field starts as an empty string rather than null, and each setter stores
 * whatever it is given.
 */
package translator.web;

public class ProzAskQuestion {

    private String term = "";
    private String context = "";
    private String sourceLang = "";
    private String targetLang = "";

    public String getSourceLanguage() {
        return this.sourceLang;
    }

    public void setSourceLanguage(final String s) {
        this.sourceLang = s;
    }

    public String getTargetLanguage() {
        return this.targetLang;
    }

    public void setTargetLanguage(final String s) {
        this.targetLang = s;
    }

    public String getTerm() {
        return this.term;
    }

    public void setTerm(final String t) {
        this.term = t;
    }

    public String getContext() {
        return this.context;
    }

    public void setContext(final String c) {
        this.context = c;
    }

}
