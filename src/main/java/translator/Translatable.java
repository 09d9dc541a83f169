/*
 * Contract for a translatable segment: its source text, span, location and rule, plus
 * highlighting, preview and target filling.
 */
package translator;

public interface Translatable {
    String getSourceContent();
    int getStartPosition();
    int getEndPosition();
    void highlightSegment(int start, int end, String projectType);
    boolean setTargetContent(Project p);
    void preview(Project p, String projectType);
    String getLocation();
    String getSegmentationRule();
}
