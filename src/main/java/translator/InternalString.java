/*
 * Wraps a string as a sequence of pieces from StringPool, with equality that either respects or
 * ignores case depending on a flag set at construction. The hash is always taken from the
 * upper-case form, so strings that differ only in case hash alike in both modes.
 */
package translator;

public final class InternalString {
    private String[] stringArray;

    private boolean caseSensitive;

    public InternalString(String s, boolean caseSensitive) {
        if (s == null) {
            throw new NullPointerException();
        }
        this.caseSensitive = caseSensitive;
        // Computed once here; the upper-case form keeps hashing consistent with equality whether
        // or not case is ignored.
        hashCode = s.toUpperCase().hashCode();
        stringArray = StringPool.splitInternal(s);
    }

    @Override
    public boolean equals(Object o) {
        // Only this object's flag decides the mode; both paths compare the rebuilt full strings.
        if (!caseSensitive) {
            if (o instanceof InternalString) {
                InternalString seg = (InternalString) o;
                String s1 = seg.toString();
                String s2 = this.toString();
                return (s1.equalsIgnoreCase(s2));
            } else {
                return false;
            }
        } else {
            if (o instanceof InternalString) {
                InternalString seg = (InternalString) o;
                String s1 = seg.toString();
                String s2 = this.toString();
                return (s1.equals(s2));
            } else {
                return false;
            }
        }
    }

    private volatile int hashCode = 0;

    public int hashCode() {
        return hashCode;
    }

    /**
     * Rebuilds the text by joining the stored pieces in order, on every call.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stringArray.length; i++) {
            sb.append(stringArray[i]);
        }
        return sb.toString();
    }
}
