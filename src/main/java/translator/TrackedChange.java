package translator;

import translator.xliff.XLIFFUnit;

/**
 * One tracked insertion or deletion in the target of a unit. The element is the marker that holds
 * the changed text in the unit's target; accepting or rejecting the change removes that element
 * and keeps or drops its content. Change, author and date are the columns of the Changes tab,
 * which reads them through the bean getters.
 */
public class TrackedChange {

    /**
     * This stays null when the no-argument constructor is used.
     */
    private XLIFFUnit trackedTU;
    private XMLElement element;
    /** true for an insertion, false for a deletion */
    private boolean actionType;
    /** Name of the change tag in the target pane, for example "xt3". */
    private String id;
    private String change;
    private String author;
    private String date;

    public TrackedChange() {
    }

    /**
     * A change of the given unit's target.
     */
    public TrackedChange(XLIFFUnit tu) {
        trackedTU = tu;
    }

    public XLIFFUnit getTrackedTU() {
        return trackedTU;
    }

    public XMLElement getElement() {
        return element;
    }

    public void setElement(XMLElement element) {
        this.element = element;
    }

    /**
     * Returns true for an insertion and false for a deletion.
     */
    public boolean getActionType() {
        return actionType;
    }

    public void setActionType(boolean type) {
        actionType = type;
    }

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    /**
     * The text shown for the change: "+ " or "- " and the changed text.
     */
    public String getChange() {
        return change;
    }

    public void setChange(String change) {
        this.change = change;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDate() {
        return date;
    }

    /**
     * The date is kept as text exactly as given and is never parsed here.
     */
    public void setDate(String date) {
        this.date = date;
    }
}
