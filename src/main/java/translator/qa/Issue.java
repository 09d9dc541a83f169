/*
 * Holds up to twenty distinct messages for one QA finding, together with a numeric id and an
 * optional stored regex Matcher and language flag for callers.
 */
package translator.qa;

import java.util.regex.Matcher;

public class Issue {
    private String[] messages;
    private int id, counter;
    private Matcher query;
    private boolean queryLanguage;

    public Issue(int id) {
        this.id = id;
        messages = new String[20];
        counter = 0;
    }

    public void setQuery(Matcher m, boolean lang) {
        query = m;
        queryLanguage = lang;
    }

    public Matcher getQuery() {
        return query;
    }

    public boolean getQueryLanguage() {
        return queryLanguage;
    }

    /**
     * Stops scanning at the first empty slot, since slots fill in order, and ignores a message
     * that is already present. Once twenty messages are stored, further ones are dropped.
     */
    public void addMessage(String m) {
        for (int i = 0; i < messages.length; i++) {
            String string = messages[i];
            if (string == null) {
                break;
            }
            if (m.equals(string)) {
                return;
            }

        }
        if (counter < 20) {
            messages[counter] = m;
            counter++;
        }
    }

    /**
     * Returns the backing array itself, with null in every unused slot.
     */
    public String[] getMessages() {
        return messages;
    }

    public int getID() {
        return id;
    }
}
