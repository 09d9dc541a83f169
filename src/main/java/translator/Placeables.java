/*
 * Holds, in static state, expressions read from a placeables file: plain strings and "|"-prefixed
 * regular expressions, optionally in key=value form, where the value is conversion text with (n)
 * references to regex groups. loadPlaceables clears everything and rebuilds the visible set, the
 * hidden set (entries written with a trailing ^) and the conversion text map, then adds two
 * built-in regexes. During matching, callers register the per-segment patterns and conversions,
 * which clearCurrentPlaceables resets. A separate masking table swaps masked strings for random
 * numbers in source text and restores them in target text.
 */
package translator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Placeables {
    
    /**
     * Folder holding the placeables file; the file name comes from AppPreferences.placeablesFile.
     */
    static String path = AppPreferences.packagePath + "resources" + AppPreferences.fs + "placeables";
    //collection containing all placeables content
    private static Set placeablesSet = new HashSet();
    /**
     * Entries written with a trailing ^ are stored here without the ^.
     */
    private static Set placeablesSetHidden = new HashSet();
    /**
     * Per-entry conversions: the value is either a Matcher filled in later by convertPlaceable, or
     * a finished String from addPlaceableToConversionMap.
     */
    private static HashMap conversionMap = new HashMap();
    //stores patterns for conversion to raw string
    private static HashMap placeablesMap = new HashMap();
    
    /**
     * Set only by loadPlaceables; null until it has run.
     */
    private static String filePath;
    
    /**
     * Two or more of space, ideographic space, no-break space or tab in a row.
     */
    public static String whiteSpaces = "[ \u3000\u00a0\t]{2,}";    
    /**
     * Numbers with optional group or decimal separators and symbol suffixes; "1 234,56" matches as
     * \d+ plus " 234" plus ",56", and "12:30" matches as "12" plus ":30".
     */
    public static String numberExpressions = "\\d+([., \u00a0]\\d+)*(['/:=+\\-°$€]\\d*)*";
    
    /**
     * Compiled patterns keyed by their expression string, created lazily by putPlaceablePattern.
     */
    private static Map placeablePatternsMap;
    //temporary list for pattern matching
    private static List currentPlaceablePatterns;
    
    /**
     * True until the file is known to hold entries; savePlaceables uses it to decide whether a
     * line separator goes before the new entry.
     */
    private static boolean isEmpy = true;
    
    /**
     * Maps a random five-digit number string to the masked text; the concurrent map allows access
     * from several threads.
     */
    private static ConcurrentHashMap maskMap = new ConcurrentHashMap();
    /**
     * Matches group references such as "(2)" in conversion text.
     */
    private static Pattern groupPattern = Pattern.compile("\\(\\d+\\)");
    
    /** Masks nontranslatables in a source expression. Returns the modified expression.
     * @param source Source expression to modify.
     */    
    public static String maskSource(String source) {
        // Every literal occurrence of each masked text is replaced by its number (String.replace
        // does not use regex).
        if (AppPreferences.maskNontranslatables) {
            if (!maskMap.isEmpty()) {
                Iterator it = maskMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();                   
                    String key   = entry.getKey().toString();                    
                    String value = entry.getValue().toString();
                    source = source.replace(value, key);
                }
            }
        }
        return source;
    }
    
    /** Unmasks nontranslatables in a target expression. Returns the modified expression.
     * @param target Target expression to modify.
     */
    public static synchronized String unmaskTarget(String target) {        
        // Reverses maskSource by turning each number back into its text.
        if (AppPreferences.maskNontranslatables) {
            if (!maskMap.isEmpty()) {
                Iterator it = maskMap.entrySet().iterator();
                while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                    String key = entry.getKey().toString();
                    String value = entry.getValue().toString();
                    target = target.replace(key, value);
                }
            }
        }
        return target;
    }
    
    /** Adds a nontranslatable to the masking table.
     * @param placeable Nontranslatable string.
     */
    public static void maskPlaceable(String placeable) {
        // Text shorter than four characters after trimming is never masked; adding the same text
        // twice gives it two numbers.
        placeable = placeable.trim();
        if (AppPreferences.maskNontranslatables && placeable.length() >= 4) {
            int randomNum = ThreadLocalRandom.current().nextInt(10000, 100000);          
            maskMap.put(String.valueOf(randomNum), placeable);
        }
    }
    
    public static void resetMasking(){
        // When masking is off, the table is kept as it is.
        if (AppPreferences.maskNontranslatables)
            maskMap.clear();
    }
    
    public static List getCurrentPlaceablePatterns() {
        return currentPlaceablePatterns;
    }
    
    public static void addCurrentPlaceablePattern(Pattern p) {
        // Created on first use, so getCurrentPlaceablePatterns returns null until a pattern has
        // been added.
        if (currentPlaceablePatterns == null)
            currentPlaceablePatterns = new ArrayList();
        currentPlaceablePatterns.add(p);
    }
    
    /**
     * Resets only the per-segment state; the loaded sets, maps and masking table stay.
     */
    public static void clearCurrentPlaceables() {
        if (currentPlaceablePatterns != null)
            currentPlaceablePatterns.clear();
        if (!conversionMap.isEmpty())
            conversionMap.clear();
    }
    
    public static Pattern getPlaceablePattern(String s) {
        // Null both when no pattern has been cached yet and when s has no entry.
        if (placeablePatternsMap != null)
            return (Pattern)placeablePatternsMap.get(s);
        return null;
    }
    
    public static void putPlaceablePattern(String s, Pattern p) {
        if (placeablePatternsMap == null)
            placeablePatternsMap = new HashMap();
        placeablePatternsMap.put(s, p);
    }    
    
    public static Set getPlaceablesSet() {
        return placeablesSet;
    }
    
    public static Set getPlaceablesSetHidden() {
        return placeablesSetHidden;
    }
    
    public static String getPlaceablesPath() {
        return filePath;
    }

    
    /**
     * Returns the converted text for entry, or null when there is nothing to convert. A stored
     * Matcher is reset and searched again, and its pattern string, prefixed with "|", selects the
     * conversion text. Example: the file line "|(\d+) km=(1) kilometres" with a match on "12 km"
     * returns "12 kilometres".
     */
    public static String convertPlaceable(String entry) {
        if (!conversionMap.isEmpty()) {
            // The map may hold String values from addPlaceableToConversionMap, which are returned
            // as they are.
            Object stored = conversionMap.get(entry);
            if (stored instanceof String)
                return (String)stored;
            Matcher matcher = (Matcher)stored;
            if (matcher != null) {
                // Resetting restarts the search from the start of the input, so repeated calls
                // return the same result.
                matcher.reset();
                if (matcher.find()) {
                    String key = matcher.pattern().toString();
                    
                    String text = (String)(placeablesMap.get("|" + key));
                    if (text != null && text.length() > 0) {
                        
                        StringBuffer sb = new StringBuffer();
                        int gcount = matcher.groupCount(); 

                        // replace each (n) in the conversion text with group n of the match
                        Matcher groupMatcher = groupPattern.matcher(text);
                        while (groupMatcher.find()) {
                            String digitString = groupMatcher.group();
                            
                            // Reads the number between the parentheses, so "(12)" gives 12.
                            int digit = Integer.valueOf(digitString.substring(1, digitString.length() - 1));
                            // A reference beyond the pattern's group count is not replaced, so
                            // appendTail keeps it as literal text.
                            if (digit <= gcount) {
                                // A group that did not take part in the match is null here and
                                // gives empty text.
                                String real = matcher.group(digit);
                                // quoteReplacement keeps $ and \ in the matched text literal
                                // rather than treating them as replacement syntax.
                                groupMatcher.appendReplacement(sb, Matcher.quoteReplacement(real != null ? real : ""));
                            }
                        }
                        groupMatcher.appendTail(sb);

                        return sb.toString();
                    }
                }
            }
        }
        
        return null;      
    }
    

    
    /** 
    * Populate the conversion map with a matched expression. 
    * @param entry Map key
    * @param matcher A regex matcher 
    */
    public static void addPlaceableToConversionMap(String entry, Matcher matcher) {
        // Does the same group substitution as convertPlaceable, but once and immediately, and
        // stores the finished String; matcher must already hold a successful match. Nothing is
        // stored when the pattern has no conversion text.
        String key = matcher.pattern().toString();
        String text = (String)(placeablesMap.get("|" + key));

        if (text != null && text.length() > 0) {
            
            StringBuffer sb = new StringBuffer();
            int gcount = matcher.groupCount(); 

            // replace each (n) in the conversion text with group n of the match
            Matcher groupMatcher = groupPattern.matcher(text);
            while (groupMatcher.find()) {
                String digitString = groupMatcher.group();

                int digit = Integer.valueOf(digitString.substring(1, digitString.length() - 1));
                if (digit <= gcount) {
                    String real = matcher.group(digit);
                    groupMatcher.appendReplacement(sb, Matcher.quoteReplacement(real != null ? real : ""));
                }
            }
            groupMatcher.appendTail(sb);

            String match = sb.toString();
            conversionMap.put(entry, match);
        }      
    }

    public static String getConvertedPlaceable(String entry) {
        // Expects a String value; an entry that holds a Matcher cannot be cast.
        return (String)conversionMap.get(entry);
    }
    
    /**
    * @param key Key of the conversion entry.
    */ 
    public static String getPlaceablesForConversion(String key) {
        // Regex entries are stored with their leading "|", so key must include it.
        String value = (String)placeablesMap.get(key);
        
        return value;      
    }
    
    /** 
     * Adds a placeable expression. An expression of the form key=value
     * is split at the first unescaped = and the value stored for conversion.
     */
    public static void addPlaceable(String pl) {
        // Splits at the first "=" that is not preceded by a backslash. For "a\=b=c" the escaped
        // "=" is skipped and the key becomes "a\=b" with value "c". A leading "=" is skipped, and
        // "abc=" has no split, so it is kept whole.
        int spos = pl.indexOf("=");
        while (spos != -1) {
            int next = spos + 1;
            if (spos - 1 != -1) {
                char test = pl.charAt(spos - 1);
                if (test != '\\' && next < pl.length()) {
                    String key = pl.substring(0, spos);
                    String value = pl.substring(next);
                    if (key.length() > 0 && value.length() > 0) {
                        placeablesMap.put(key, value);
                        // Only the key part goes on into the sets; the value is reachable through
                        // placeablesMap.
                        pl = key;
                    }
                    //key=value
                    break;
                }
            }

            spos = pl.indexOf("=", next);

        }
        
        // A lone "^" is not long enough for the hidden rule and goes into the visible set.
        if (pl.endsWith("^") && pl.length() > 1) {
            placeablesSetHidden.add(pl.substring(0, pl.length() - 1));
        } else {
            if (pl.length() > 0)
                placeablesSet.add(pl);
        }
    }
    
    /**
     * @param pl Placeable expression to remove.
     */
    public static void removePlaceable(String pl) {
        // Follows the same ^ rule as addPlaceable and also drops any cached compiled pattern for
        // the expression.
        if (pl.endsWith("^") && pl.length() > 1) {
            placeablesSetHidden.remove(pl.substring(0, pl.length() - 1));
            if (placeablePatternsMap != null)
                placeablePatternsMap.remove(pl.substring(0, pl.length() - 1));
        } else {
            placeablesSet.remove(pl);
            if (placeablePatternsMap != null)
                placeablePatternsMap.remove(pl);
        }
    }
    
    
    /**
     * Does not touch the current patterns, conversions or masking table, which have their own
     * reset methods.
     */
    public static void clearPlaceables() {
        if (!placeablesSet.isEmpty())
            placeablesSet.clear();
        if (!placeablesSetHidden.isEmpty())
            placeablesSetHidden.clear();       
        if (!placeablesMap.isEmpty())
            placeablesMap.clear();
        if (placeablePatternsMap != null)
            placeablePatternsMap.clear();
    }
    
    /**
     * Load the placeables from file into a collection
     */
    public static void loadPlaceables() {
        // Clearing first makes a reload replace the old entries instead of adding to them.
        clearPlaceables();
        filePath = path + AppPreferences.fs + AppPreferences.placeablesFile;
        File file = new File(filePath);
        
        // An empty file is created only together with a new folder; if the folder exists but the
        // file does not, nothing is created.
        if(!file.exists()) {
            File f = new File(path);
            if (!f.exists()) {
                boolean val = f.mkdir();
                if (val) {
                    try { 
                        file.createNewFile();
                    } catch (IOException ex) {
                        Logger.getLogger(Placeables.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        } else {
            FileInputStream fis = null;
            try {
                String line;
                fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    // "#" starts a comment: a line starting with it is skipped, and "abc # note"
                    // keeps "abc " with its trailing space.
                    int pos = line.indexOf('#');
                    if (pos != -1) {
                        if (line.charAt(0) != '#')
                            line = line.substring(0, pos);
                        else
                            continue; //next line
                    }
                    if (line.length() > 0)
                        addPlaceable(line);
                }
                // An empty or comment-only file leaves isEmpy true.
                if ((!placeablesSet.isEmpty()) || (!placeablesSetHidden.isEmpty())) 
                    isEmpy = false;
            }
            catch (Exception e) {
                e.printStackTrace();
                System.out.println(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE") +" "+ file.getPath());
            }
            finally {
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(Project.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        }

        //add a placeable for white spaces, and number Expressions
        placeablesSet.add("|" + whiteSpaces);
        placeablesSet.add("|" + numberExpressions);
    }
    
    /**
    * Appends a placeable expression to the placeables file.
    */
    public static void savePlaceables(String pl) {
        String con;
        // Puts a line separator before the entry unless the file is known to be empty, so each
        // entry stays on its own line.
        if (!isEmpy) con = AppPreferences.ls + pl;
        else {
            con = pl;
            isEmpy = false;
        }

        try {
            File file = new File(path + AppPreferences.fs + AppPreferences.placeablesFile);
            Charset charset = Charset.forName("UTF-8");
            CharsetEncoder encoder = charset.newEncoder();
            // Opens in append mode and encodes in UTF-8, the same charset loadPlaceables reads
            // with.
            FileOutputStream fos = new FileOutputStream(file, true);
            FileChannel fc = fos.getChannel();
            CharBuffer cb = CharBuffer.wrap(con);
            ByteBuffer bb = encoder.encode(cb);
            fc.write(bb);
            fos.close();
            fc.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
    * sort the list according to word length. Longest words will take priority
    */
    private static void sortByLength(List list) {
       // Sorts by descending length, so "abc" comes before "ab"; strings of equal length keep
       // their order because the sort is stable.
       Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                int l1 = s1.length();
                int l2 = s2.length();
                return l2 - l1;
            }
        });
    }
}
