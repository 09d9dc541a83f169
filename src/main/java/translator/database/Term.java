/*
 * Holds one row of a term table as a list of column values with a parallel array of SQL type
 * codes. Each named setter's first call appends a column and remembers its index, so the order of
 * first calls fixes the column order. Later calls overwrite that column in place and flag the term
 * for update. Every named setter also keeps a typed copy of the value for its getter and fires a
 * property change event under the field's name. Equality and hashing look only at the source text.
 */
package translator.database;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class Term {

    /**
     * Listeners are notified of every named setter call. PropertyChangeSupport fires nothing when
     * the old and new values are equal and non-null.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private static final long serialVersionUID = 1L;

    private String one;
    private String two;
    private String three;
    private String four;
    private String five;
    private String six;

    /**
     * An index of -1 means the field has no column yet. The first set replaces it with that
     * column's position in values.
     */
    private int indOne = -1;
    private int indTwo = -1;
    private int indThree = -1;
    private int indFour = -1;
    private int indFive = -1;
    private int indSix = -1;

    private String reference;
    private int indReference = -1;

    private String note;
    private int indNote = -1;

    private String id;
    private int indId = -1;

    private String field;
    private int indField = -1;

    private String context;
    private int indContext = -1;

    private String source;
    private int indSource = -1;

    private String target;
    private int indTarget = -1;

    private Date date;
    private int indDate = -1;

    private Time time;
    private int indTime = -1;

    private Timestamp timestamp;
    private int indTimestamp = -1;

    private Integer integer;
    private int indInteger = -1;

    /**
     * Package-visible and shared with code in this package. values holds the column values in
     * append order, and types holds their java.sql.Types codes at the same indices.
     */
    List values;
    int[] types;

    /**
     * Position of the column appended most recently. Each named setter reads it straight after
     * appending to learn its own column index.
     */
    private int indexColumn = 0;

    /**
     * row is -1 unless a row number is given. update starts false for a term built from an
     * existing row and true for a new term.
     */
    int row = -1;
    boolean update;

    /**
     * For a term read from an existing row. Appending columns while it is filled leaves update
     * false; only a later overwrite sets it.
     */
    public Term(int row) {

        values = new ArrayList(4);

        types = new int[32];

        this.row = row;

        update = false;
    }

    /**
     * For a term not yet stored, so it is marked for update from the start.
     */
    public Term() {

        values = new ArrayList(4);

        types = new int[32];

        update = true;
    }

    /**
     * Returns the live list itself, so changes by the caller show up in this term.
     */
    public List getValues() {

        return values;
    }

    /**
     * The array always has 32 slots. Slots past the last appended column stay 0, so values.size()
     * tells how many entries are in use.
     */
    public int[] getTypes() {

        return types;
    }

    /**
     * The same pattern holds for every typed setter below. While the field has no column yet, the
     * value is appended as a new column. Afterwards the value replaces that column in place and
     * marks the term for update. Setting null first appends a null column, which a later set
     * replaces in place.
     */
    public void setInteger(Integer integer) {

        // Example: on new Term(5), setSource("a") gives values [a], VARCHAR at types[0] and update
        // false. setInteger(7) then makes index 1 INTEGER. A second setSource("c") replaces index
        // 0 and sets update true.
        if (indInteger < 0) {

            setIntColumn(integer);

            indInteger = indexColumn;

        } else {

            values.set(indInteger, integer);

            update = true;
        }

        Integer oldInteger = this.integer;

        this.integer = integer;

        changeSupport.firePropertyChange("integer", oldInteger, integer);
    }

    public Integer getInteger() {

        return integer;
    }

    /**
     * Appends without binding the column to the integer field, so setInteger would still append a
     * separate column of its own later.
     */
    public void setIntColumn(Integer integer) {

        values.add(integer);

        indexColumn = values.size() - 1;

        // types holds 32 slots, so appending a 33rd column throws ArrayIndexOutOfBoundsException
        // after the value has already been added to values.
        types[indexColumn] = Types.INTEGER;
    }

    public void setDateColumn(Date date) {

        values.add(date);

        indexColumn = values.size() - 1;

        types[indexColumn] = Types.DATE;
    }

    public void setDate(Date date) {

        if (indDate < 0) {

            setDateColumn(date);

            indDate = indexColumn;

        } else {

            update = true;

            values.set(indDate, date);
        }

        Date oldDate = this.date;

        this.date = date;

        changeSupport.firePropertyChange("date", oldDate, date);
    }

    public Date getDate() {

        return date;
    }

    public void setTimeColumn(Time time) {

        values.add(time);

        indexColumn = values.size() - 1;

        types[indexColumn] = Types.TIME;
    }

    public void setTime(Time time) {

        if (indTime < 0) {

            setTimeColumn(time);

            indTime = indexColumn;

        } else {

            update = true;

            values.set(indTime, time);
        }

        Time oldTime = this.time;

        this.time = time;

        changeSupport.firePropertyChange("time", oldTime, time);
    }

    public Time getTime() {

        return time;
    }

    public void setTimestampColumn(Timestamp timestamp) {

        values.add(timestamp);

        indexColumn = values.size() - 1;

        types[indexColumn] = Types.TIMESTAMP;
    }

    public void setTimestamp(Timestamp timestamp) {

        if (indTimestamp < 0) {

            setTimestampColumn(timestamp);

            indTimestamp = indexColumn;

        } else {

            update = true;

            values.set(indTimestamp, timestamp);
        }

        Timestamp oldTimestamp = this.timestamp;

        this.timestamp = timestamp;

        changeSupport.firePropertyChange("timestamp", oldTimestamp, timestamp);
    }

    public Timestamp getTimestamp() {

        return timestamp;
    }

    public void setStringColumn(String s) { 

        values.add(s);

        indexColumn = values.size() - 1;

        types[indexColumn] = Types.VARCHAR;
    }

    /**
     * Appends a column with any caller-given type code. No named field or getter refers to it, and
     * later named setters append after it.
     */
    public void setObjectColumn(Object o, int type) { 

        values.add(o);

        indexColumn = values.size() - 1;

        types[indexColumn] = type;
    }

    public String getSource() {

        return source;
    }

    /**
     * Same pattern as setInteger with a VARCHAR column. For example, setSource(null) then
     * setSource("x") overwrites index 0 in place and leaves the list with one entry.
     */
    public void setSource(String source) {

        if (indSource < 0) {

            setStringColumn(source);

            indSource = indexColumn;

        } else {

            update = true;

            values.set(indSource, source);
        }

        // The listener gets the previous typed copy, not the previous content of values. Both
        // always match for this field because they are written together.
        String old = this.source;

        this.source = source;

        changeSupport.firePropertyChange("source", old, source);
    }

    public String getTarget() {

        return target;
    }

    public void setTarget(String target) {

        if (indTarget < 0) {

            setStringColumn(target);

            indTarget = indexColumn;

        } else {

            update = true;

            values.set(indTarget, target);
        }

        String old = this.target;

        this.target = target;

        changeSupport.firePropertyChange("target", old, target);
    }

    public String getId() {

        return id;
    }

    public void setId(String id) {

        if (indId < 0) {

            setStringColumn(id);

            indId = indexColumn;

        } else {

            update = true;

            values.set(indId, id);
        }

        String old = this.id;

        this.id = id;

        changeSupport.firePropertyChange("id", old, id);
    }

    public String getField() {

        return field;
    }

    public void setField(String field) {

        if (indField < 0) {

            setStringColumn(field);

            indField = indexColumn;

        } else {

            update = true;

            values.set(indField, field);
        }

        String old = this.field;

        this.field = field;

        changeSupport.firePropertyChange("field", old, field);
    }

    public String getContext() {

        return context;
    }

    public void setContext(String context) {

        if (indContext < 0) {

            setStringColumn(context);

            indContext = indexColumn;

        } else {

            update = true;

            values.set(indContext, context);
        }

        String old = this.context;

        this.context = context;

        changeSupport.firePropertyChange("context", old, context);
    }

    public String getNote() {

        return note;
    }

    public void setNote(String note) {

        if (indNote < 0) {

            setStringColumn(note);

            indNote = indexColumn;

        } else {

            update = true;

            values.set(indNote, note);
        }

        String old = this.note;

        this.note = note;

        changeSupport.firePropertyChange("note", old, note);
    }

    public String getReference() {

        return reference;
    }

    public void setReference(String reference) {

        if (indReference < 0) {

            setStringColumn(reference);

            indReference = indexColumn;

        } else {

            update = true;

            values.set(indReference, reference);
        }

        String old = this.reference;

        this.reference = reference;

        changeSupport.firePropertyChange("reference", old, reference);
    }

    public String getOne() {

        return one;
    }

    /**
     * The six numbered string fields follow the same append-then-overwrite rule, each with its own
     * column index.
     */
    public void setOne(String one) {

        if (indOne < 0) {

            setStringColumn(one);

            indOne = indexColumn;

        } else {

            update = true;

            values.set(indOne, one);
        }

        String oldOne = this.one;

        this.one = one;

        changeSupport.firePropertyChange("one", oldOne, one);
    }

    public String getTwo() {

        return two;
    }

    public void setTwo(String two) {

        if (indTwo < 0) {

            setStringColumn(two);

            indTwo = indexColumn;

        } else {

            update = true;

            values.set(indTwo, two);
        }

        String oldTwo = this.two;

        this.two = two;

        changeSupport.firePropertyChange("two", oldTwo, two);
    }

    public String getThree() {

        return three;
    }

    public void setThree(String three) {

        if (indThree < 0) {

            setStringColumn(three);

            indThree = indexColumn;

        } else {

            update = true;

            values.set(indThree, three);
        }

        String oldThree = this.three;

        this.three = three;

        changeSupport.firePropertyChange("three", oldThree, three);
    }

    public String getFour() {

        return four;
    }

    public void setFour(String four) {

        if (indFour < 0) {

            setStringColumn(four);

            indFour = indexColumn;

        } else {

            update = true;

            values.set(indFour, four);
        }

        String oldFour = this.four;

        this.four = four;

        changeSupport.firePropertyChange("four", oldFour, four);
    }

    public String getFive() {

        return five;
    }

    public void setFive(String five) {

        if (indFive < 0) {

            setStringColumn(five);

            indFive = indexColumn;

        } else {

            update = true;

            values.set(indFive, five);
        }

        String old = this.five;

        this.five = five;

        changeSupport.firePropertyChange("five", old, five);
    }

    public String getSix() {

        return six;
    }

    /**
     * The last named setter. Like the others, its column position depends only on how many columns
     * were appended before its first call.
     */
    public void setSix(String six) {

        if (indSix < 0) {

            setStringColumn(six);

            indSix = indexColumn;

        } else {

            update = true;

            values.set(indSix, six);
        }

        String old = this.six;

        this.six = six;

        changeSupport.firePropertyChange("six", old, six);
    }

    /**
     * Derived from source alone, matching equals, so terms that are equal always hash alike. A
     * null source hashes to 0.
     */
    @Override
    public int hashCode() {
        int hash = 0;
        hash += (source != null ? source.hashCode() : 0);
        return hash;
    }

    /**
     * Two terms are equal when their source texts are equal or both null. Target, the other
     * fields, values and row are not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Term)) {
            return false;
        }
        Term other = (Term) object;
        if ((this.source == null && other.source != null) || (this.source != null && !this.source.equals(other.source))) {
            return false;
        }
        return true;
    }

    /**
     * Shows only the source, the same field that decides equality.
     */
    @Override
    public String toString() {
        return "translator.database.Term[source=" + source + "]";
    }

    /**
     * Listeners receive the events fired by every named setter.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

}
