package translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Key of AssembleParser's segment and term pattern maps. A stored pattern holds a source such as
 * "I have {1} apples" and its target; a lookup key holds a plain segment. The two are equal when
 * the segment fits the pattern, for example "I have 3 apples", and the pattern then keeps the text
 * each placeholder matched ("1" -> "3") for getSourceFragmentsMap. Two patterns, or two plain
 * keys, are equal when their sources are equal.
 */
public class SegmentPatternString {

    private final String source;
    private final String target;
    private final boolean pattern;
    private Pattern sourceRegex;
    /** Placeholder numbers in the order of the capturing groups of sourceRegex. */
    private List placeholders;
    private Map sourceFragmentsMap;
    private String segmentPattern;
    private String defaultSource;
    private String defaultTarget;

    /**
     * With regularExpression true, the text around the placeholders is already a regular
     * expression (a '|' source or a wildcard one); otherwise it is matched literally. Matching
     * ignores case. A pattern whose expression does not compile matches no segment.
     */
    public SegmentPatternString(String source, String target, boolean pattern, boolean regularExpression) {
        this.source = source;
        this.target = target;
        this.pattern = pattern;
        if (pattern) {
            placeholders = new ArrayList();
            StringBuilder regex = new StringBuilder();
            Matcher m = AssembleParser.patternSegment.matcher(source);
            int end = 0;
            while (m.find()) {
                String literal = source.substring(end, m.start());
                regex.append(regularExpression ? literal : quote(literal));
                String g = m.group();
                // For a match such as {1} or {1=x}, the number is the text after the first
                // character up to '=' or the last character.
                int e = g.indexOf('=');
                if (e == -1) {
                    e = g.length() - 1;
                }
                placeholders.add(g.substring(1, e));
                // Reluctant groups give each placeholder the shortest text that still lets the
                // rest match: "{1} and {2}" on "a and b and c" gives 1 -> "a", 2 -> "b and c".
                regex.append("(.+?)");
                end = m.end();
            }
            String tail = source.substring(end);
            regex.append(regularExpression ? tail : quote(tail));
            try {
                // DOTALL lets a placeholder span line breaks in the segment.
                sourceRegex = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
            } catch (PatternSyntaxException ex) {
                sourceRegex = null;
            }
        }
    }

    private static String quote(String s) {
        // An empty literal, as between adjacent placeholders, is left out rather than quoted.
        if (s.length() == 0) {
            return s;
        }
        return Pattern.quote(s);
    }

    /**
     * Fills the fragments map of the pattern (and of the segment key) when the segment fits.
     */
    private static boolean fits(SegmentPatternString pat, SegmentPatternString seg) {
        if (pat.sourceRegex == null) {
            return false;
        }
        Matcher m = pat.sourceRegex.matcher(seg.source);
        if (!m.matches()) {
            return false;
        }
        Map fragments = new HashMap();
        for (int i = 0; i < pat.placeholders.size(); i++) {
            // Group i + 1 pairs with placeholder i because group 0 is the whole match; literal
            // text that brings its own capturing groups shifts this pairing.
            fragments.put(pat.placeholders.get(i), m.group(i + 1));
        }
        // Each successful comparison replaces both maps, so the fragments must be read right after
        // the lookup that matched.
        pat.sourceFragmentsMap = fragments;
        seg.sourceFragmentsMap = fragments;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SegmentPatternString)) {
            return false;
        }
        SegmentPatternString other = (SegmentPatternString) o;
        // Two keys of the same kind compare sources exactly, so a pattern never fits another
        // pattern.
        if (pattern == other.pattern) {
            return source.equals(other.source);
        }
        if (pattern) {
            return fits(this, other);
        }
        return fits(other, this);
    }

    /**
     * A pattern and the segments it fits share no part of their text that could give a common
     * hash, so every key gets the same one and the maps compare keys with equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public String getTarget() {
        return target;
    }

    public Map getSourceFragmentsMap() {
        return sourceFragmentsMap;
    }

    public void setSegmentPattern(String s) {
        segmentPattern = s;
    }

    public String getSegmentPattern() {
        return segmentPattern;
    }

    public void setDefaultSource(String s) {
        defaultSource = s;
    }

    public String getDefaultSource() {
        return defaultSource;
    }

    public void setDefaultTarget(String s) {
        defaultTarget = s;
    }

    public String getDefaultTarget() {
        return defaultTarget;
    }
}
