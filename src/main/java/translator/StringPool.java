package translator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared store of the pieces that InternalString keeps. A text is cut into runs of whitespace and
 * runs of other characters, and every piece is kept only once for all memories, so a word repeated
 * in many segments is stored a single time. Joining the pieces gives back the text unchanged.
 */
public class StringPool {

    /**
     * The pool only grows. No entry is ever removed. The concurrent map lets several threads split
     * at once.
     */
    private static final ConcurrentHashMap pool = new ConcurrentHashMap(16384);

    /**
     * The two alternatives cover every character, so joining the pieces gives back the input
     * exactly.
     */
    private static final Pattern piecePattern = Pattern.compile("\\s+|\\S+");

    /**
     * Example: "to be  done" gives "to", " ", "be", "  ", "done". An empty text gives no pieces.
     */
    public static String[] splitInternal(String s) {
        List pieces = new ArrayList();
        Matcher m = piecePattern.matcher(s);
        while (m.find()) {
            String piece = m.group();
            // putIfAbsent returns the instance already stored, so all equal pieces share one
            // String object.
            Object stored = pool.putIfAbsent(piece, piece);
            if (stored != null) {
                piece = (String) stored;
            }
            pieces.add(piece);
        }
        String[] arr = new String[pieces.size()];
        pieces.toArray(arr);
        return arr;
    }
}
