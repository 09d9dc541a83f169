/*
 * Plain value holder for one message's word count, service, source and target languages, and
 * completion field. Every field is a string that starts empty rather than null.
 */
package translator.web;

public class ProzWIWOMessage {

    /**
     * Setters store whatever they receive, so a field becomes null only when a caller passes null.
     */
    private String wordCount = "";
    private String service = "";
    private String sourceLang = "";
    private String targetLang = "";
    private String projectComplete = "";

    public ProzWIWOMessage() {
    }

    public String getSourceLanguage() {
        return this.sourceLang;
    }

    public void setSourceLanguage(String s) {
        this.sourceLang = s;
    }

    public String getTargetLanguage() {
        return this.targetLang;
    }

    public void setTargetLanguage(String s) {
        this.targetLang = s;
    }

    public String getWordCount() {
        return wordCount;
    }

    public void setWordCount(String wc) {
        this.wordCount = wc;
    }

    public String getProjectComplete() {
        return projectComplete;
    }

    public void setProjectComplete(String pc) {
        this.projectComplete = pc;
    }

    public String getService() {
        return service;
    }

    public void setService(String s) {
        this.service = s;
    }
}
