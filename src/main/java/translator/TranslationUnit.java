/*
 * Defines a translation unit that can be linked to another unit, step to its neighbours, hold a
 * perfect-match string and report its segment, properties, XML format and a boolean state.
 */
package translator;

public interface TranslationUnit {

    public String getSegment(String xliff_string);

    public Object[] getProperties();

    public void setLink(TranslationUnit tu);

    public TranslationUnit getLink();

    public TranslationUnit getNextTranslationUnit();

    public TranslationUnit getPreviousTranslationUnit();

    public boolean hasLink();

    public boolean hasParent();

    public String getPerfectMatch();

    public void setPerfectMatch(String match);

    public String getXMLFormat();

    public boolean getState();
}
