package translator;

import java.util.Comparator;

/**
 * Orders the toString() forms of two objects so that runs of digits compare by their value:
 * "sheet2.xml" comes before "sheet10.xml". Other characters compare one by one as in
 * String.compareTo. Leading zeros do not change a number's value; of two equal numbers the one
 * written with fewer leading zeros comes first.
 */
public class NaturalOrderComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // Neither argument may be null.
        String a = o1.toString();
        String b = o2.toString();
        int i = 0;
        int j = 0;
        // Leading-zero difference of the first pair of equal numbers that differ in it. It decides
        // only when everything else is equal: "a1" against "a01" gives 0 - 1 = -1, so "a1" comes
        // first.
        int zeroDiff = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i;
                int sj = j;
                while (si < a.length() && a.charAt(si) == '0') si++;
                while (sj < b.length() && b.charAt(sj) == '0') sj++;
                int ei = si;
                int ej = sj;
                while (ei < a.length() && Character.isDigit(a.charAt(ei))) ei++;
                while (ej < b.length() && Character.isDigit(b.charAt(ej))) ej++;
                // More significant digits means a bigger number.
                int lenA = ei - si;
                int lenB = ej - sj;
                if (lenA != lenB) {
                    // The number with fewer digits after its zeros are stripped is the smaller:
                    // "sheet2" against "sheet10" gives 1 - 2 = -1.
                    return lenA - lenB;
                }
                for (int k = 0; k < lenA; k++) {
                    int d = Character.digit(a.charAt(si + k), 10) - Character.digit(b.charAt(sj + k), 10);
                    if (d != 0) {
                        return d;
                    }
                }
                if (zeroDiff == 0) {
                    zeroDiff = (si - i) - (sj - j);
                }
                i = ei;
                j = ej;
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        // Once one string is used up, the one with less text left comes first: "ab" before "ab.x".
        int rest = (a.length() - i) - (b.length() - j);
        if (rest != 0) {
            return rest;
        }
        return zeroDiff;
    }
}
