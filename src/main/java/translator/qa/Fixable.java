/*
 * Lets a checked unit collect Issue objects and return them as a list.
 */
package translator.qa;

import java.util.List;

public interface Fixable {

    public void addIssue(Issue issue);

    public void setIssues();

    @SuppressWarnings("rawtypes")
    List getIssues();
}
