/*
 * Counts how often each word and each run of consecutive words recurs in the source text of the
 * open project, or in unsegmented text cut at regex matches, and lists the repeated fragments as
 * an HTML table in a tab. findProjectHFWords or findUnsegmentedHFWords fill the shared map hm
 * through fillWordAllMap, which also tallies the internal repetition figures that getRepetitions
 * and getRepetitions2 read back. showAllFreqWords and showSegmentFreqWords turn hm into the row
 * list pos of {fragment, count} pairs, can drop fragments already known to glossaries or memories,
 * sort the rows and render them with showInTextPane. Each rendered link carries its row's index in
 * pos, so FWHyperactive resolves clicks against whatever pos holds at that moment. hm acts as a
 * cache that is rebuilt only after it is emptied or nulled, as the popup's length-limit items do.
 */
package translator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;

import translator.html.CTHTMLEditorKit;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.tmx.TMXUnitVariant;
import translator.tmx.TMXView;
import translator.ttx.Raw;
import translator.ttx.TTX;
import translator.ttx.TTXUnit;
import translator.ui.HTMLFormat;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;

/**
 * Show most frequent words in all project segments.
 */

public class Frequencer extends DefaultResource {
    
    private MainView topui;
    /**
     * Maps each fragment (one token, or several tokens joined by wordSeparator) to an Integer
     * count of occurrences; iteration follows first occurrence, which the adjacent-pair collapsing
     * in setFreqWordsTable and showAllFreqWords depends on.
     */
    private LinkedHashMap hm;
    /**
     * Fragments counted more than once that survive collapsing, built lazily by setFreqWordsTable;
     * showSegmentFreqWords removes entries from it as it shows them.
     */
    private List freqSortWords;
    /**
     * Splits on runs of white space including the no-break space; setMatchingType swaps it.
     */
    private Pattern pattern = Pattern.compile("[\\s\u00A0]+");
    /**
     * Glue used when extending a fragment by the next token; empty in mode 2, so multi-token keys
     * are plain concatenations.
     */
    private String wordSeparator = " ";
    /**
     * Number of fragments that reached their second occurrence as the counted repetition at some
     * start position.
     */
    private int internalRepetitionsWords;
    /**
     * Total characters of all processed segments, measured before punctuation is stripped.
     */
    private int allTextLengh;
    /**
     * Summed length of every counted repetition; divided by allTextLengh in getRepetitions.
     */
    private int internalRepetitionsLength;
    /**
     * Receives each counted repeated fragment; null until a find method has run, which
     * getRepetitions2 checks.
     */
    private WordCount wordCountInternalRep;
    private JTextPane HTMLPane;
    /**
     * Starts at 0 so the first call with 1 or 2 always installs its pattern and separator.
     */
    private int matchType = 0;
    /**
     * Character class whose \Q...\E quoting makes the brackets and quote marks literal, so every
     * listed mark is stripped by replaceAll.
     */
    private String punctuation = "[\\Q,.。:;!¡?¿[]{}()\"«»‘’“”„‚\\E]";
    /**
     * Sort code of the last full listing: 0 frequency, 1 length, 2 alphabet; reused when the
     * length limits change.
     */
    private int lastSort = 0;
    
    public Frequencer(MainView topui) {        
        this.topui = topui;
    }
    
    public void setMatchingType(int mtype) {
        // Mode 2 splits with an empty literal pattern, so each character becomes a token and
        // fragments are runs of characters joined with no separator; any other mode splits on
        // white space. Nothing is recompiled when the mode is unchanged.
        if (mtype != matchType) {
            matchType = mtype;
            if (mtype == 2) {
                pattern = Pattern.compile("",Pattern.LITERAL);
                wordSeparator = "";
            }
            else {
                pattern = Pattern.compile("[\\s\u00A0]+");
                wordSeparator = " "; 
            }
        }
    }
    
    public int[] getRepetitions() {
        int[] i = new int[2];
        // Element 0 is the repeated-fragment count; element 1 is the repeated length as an integer
        // percentage of all text, e.g. 250 repeated characters out of 1000 gives 25, and 0 when no
        // text was counted avoids dividing by zero.
        i[0] = internalRepetitionsWords;
        if (allTextLengh > 0)
            i[1] = (internalRepetitionsLength*100)/allTextLengh;
        else
            i[1] = 0;
        return i;
    }
    
    public int[] getRepetitions2() {
        int[] i = new int[4];
        // Returns repeated words, getCharsCount, getAllCharsCount and total text length in that
        // order; all four are 0 before a find method creates wordCountInternalRep.
        if (wordCountInternalRep != null) {
            int repWords = wordCountInternalRep.getWordCount();
            int repWhiteChars = wordCountInternalRep.getAllCharsCount();
            int repChars = wordCountInternalRep.getCharsCount();
            i[0] = repWords;
            i[1] = repChars;
            i[2] = repWhiteChars;
            i[3] = allTextLengh;
        }
        else {
            i[0] = 0;
            i[1] = 0;
            i[2] = 0;
            i[3] = 0;
        }
        return i;
    }
    
    /**
     * Fill words map.
     * Punctuation marks are removed and segments are split into words separated by white space.
     * 
     * @param entry - segment string to fill words map
     */
    private void fillWordAllMap(String entry) {
        // Added before punctuation removal, so the percentage from getRepetitions relates to the
        // raw segment length.
        allTextLengh += entry.length();
        // These hold the longest repeated fragment found for the current start token;
        // totalRepIndex is the end index of the last repetition already counted in this segment,
        // so overlapping repeats are not counted twice. None of them are reset per start token.
        int intRepLen = -1;
        int totalRepIndex = -1;
        int repIndex = -1;
        String repeatedPhrase = null;
        // len is the token count a segment must exceed for a repeated single word to count:
        // normally 1, so a one-token segment that repeats elsewhere is not an internal repetition;
        // with the no-separator preference any token count qualifies and the first split element
        // is skipped.
        int len = 1;
        int start = 0;
        if (AppPreferences.noWordSeparatorSourceLanguage) {
            len = 0;
            start = 1;
        }
        entry = entry.replaceAll(punctuation, "");
        String[] str = pattern.split(entry);
        // For each start index i the single token and then every longer run i..j are counted, so n
        // tokens produce n(n+1)/2 keys, e.g. 3 tokens give 6.
        for (int i=start; i<str.length; i++) {
            String comp = str[i];
            Object o = hm.get(comp);
            int repNo = 0;
            if (o != null) {
                Integer iobj = (Integer)o;
                int k = iobj.intValue();
                k++;
                hm.put(comp, new Integer(k));
                // Recorded only when the count has just passed 1, meaning this token was already
                // seen in earlier text.
                if (k > 1 && str.length > len) {
                    repeatedPhrase = comp;
                    intRepLen = comp.length();
                    repIndex = i;
                    repNo = k;
                }
            }
            else {
                boolean add = true;
                // A new fragment outside the configured length bounds is never stored and so never
                // counted later; a bound of 0 switches that check off.
                if (AppPreferences.minimalFrequentFragmentLength > 0 && comp.length() < AppPreferences.minimalFrequentFragmentLength)
                    add = false;
                if (AppPreferences.maximalFrequentFragmentLength > 0 && comp.length() > AppPreferences.maximalFrequentFragmentLength)
                    add = false;
                if (add)
                    hm.put(comp, new Integer(1));
            }
            // Each repeated extension overwrites the record, so after this loop it holds the
            // longest repeated run that starts at i.
            for (int j=i+1; j<str.length; j++) {
                comp += wordSeparator + str[j];
                o = hm.get(comp);
                if (o != null) {
                    Integer iobj = (Integer)o;
                    int k = iobj.intValue();
                    k++;
                    hm.put(comp, new Integer(k));
                    // A run covering the whole segment from token 0 to the last token is not
                    // treated as an internal repetition.
                    if (k > 1 && !(i==0 && j+1 == str.length)) {
                        repeatedPhrase = comp;
                        intRepLen = comp.length();
                        repIndex = j;
                        repNo = k;
                    }
                }
                else {
                    boolean add = true;
                    if (AppPreferences.minimalFrequentFragmentLength > 0 && comp.length() < AppPreferences.minimalFrequentFragmentLength)
                        add = false;
                    if (AppPreferences.maximalFrequentFragmentLength > 0 && comp.length() > AppPreferences.maximalFrequentFragmentLength)
                        add = false;
                    if (add)
                        hm.put(comp, new Integer(1));
                }
            }
            // Example: after "a b c", the segment "a b d" at i=0 records "a b" (count 2, ending at
            // index 1), adding one repeated word and length 3 and setting totalRepIndex to 1; at
            // i=1 "b" also ends at 1, so it counts as already covered, and "d" is new.
            if (intRepLen != -1) {
                if (repIndex > totalRepIndex) {
                    // repNo is 2 only on a fragment's first repeat, so this counter grows once per
                    // fragment while the length below grows on every later repeat too.
                    if (repNo == 2)
                        internalRepetitionsWords++;
                    if (repeatedPhrase != null) {
                        wordCountInternalRep.doWordCount(repeatedPhrase);
                        repeatedPhrase = null;
                    }
                    internalRepetitionsLength += intRepLen;
                    totalRepIndex = repIndex;
                }
            }
        }
    }

       /**
     * Fill words map.
     * Punctuation marks are removed and segments are split into words separated by white space.
      * @param entry
      * @param map
     */
    private void fillWordSegmentMap(String entry, LinkedHashMap map) {
        // Same stripping, splitting and length bounds as fillWordAllMap, but counts into the given
        // map and leaves the repetition figures alone.
        entry = entry.replaceAll(punctuation, "");
        String[] str = pattern.split(entry);
        int start = 0;
        if (AppPreferences.noWordSeparatorSourceLanguage) 
            start = 1;
        for (int i=start; i<str.length; i++) {
            String comp = str[i];
            Object o = map.get(comp);
            if (o != null) {
                Integer iobj = (Integer)o;
                int k = iobj.intValue();
                k++;
                map.put(comp, new Integer(k));
            }
            else {
                boolean add = true;
                if (AppPreferences.minimalFrequentFragmentLength > 0 && comp.length() < AppPreferences.minimalFrequentFragmentLength)
                    add = false;
                if (AppPreferences.maximalFrequentFragmentLength > 0 && comp.length() > AppPreferences.maximalFrequentFragmentLength)
                    add = false;
                if (add)
                    map.put(comp, new Integer(1));
            }
            for (int j=i+1; j<str.length; j++) {
                comp += wordSeparator + str[j];
                // The multi-token lookup reads the project map hm, so hm must exist here; the
                // caller uses only the keys of map, not these counts.
                o = hm.get(comp);
                if (o != null) {
                    Integer iobj = (Integer)o;
                    int k = iobj.intValue();
                    k++;
                    map.put(comp, new Integer(k));
                }
                else {
                    boolean add = true;
                    if (AppPreferences.minimalFrequentFragmentLength > 0 && comp.length() < AppPreferences.minimalFrequentFragmentLength)
                        add = false;
                    if (AppPreferences.maximalFrequentFragmentLength > 0 && comp.length() > AppPreferences.maximalFrequentFragmentLength)
                        add = false;
                    if (add)
                        map.put(comp, new Integer(1));
                }
            }
        }
    }

     /**
     * Find all frequent words in project file taking into account 
     * frequent words minimum and maximum length values.
     * Punctuation marks are removed and segments are split into words separated by white space.
     */
    public void findProjectHFWords() {              
        // Cached: returns at once while hm holds counts, so clearing or nulling hm is the way to
        // force a recount with new limits.
        if (hm != null && !hm.isEmpty())
            return;
        if (AppPreferences.noWordSeparatorSourceLanguage)                                
            setMatchingType(2);
        else
            setMatchingType(1);
        // Figures restart so getRepetitions describes this pass only.
        allTextLengh = 0;
        internalRepetitionsWords = 0;
        internalRepetitionsLength = 0;
        wordCountInternalRep = new WordCount();
        // Units come from the first format the project has, XLIFF then TTX then TMX; with no
        // project or no unit list hm keeps its earlier value.
        Project project = topui.getProjectView().getProject();  
        if (project != null) {
            XLIFF xliff=project.getXLIFF(); 
            if (xliff !=null){
                List tunits = xliff.getView().getViewUnits();
                if (tunits != null) {
                    hm = new LinkedHashMap();
                    for (Iterator it=tunits.iterator(); it.hasNext();) {
                        XLIFFUnit tu = (XLIFFUnit)it.next();
                        // Units flagged as not translatable add nothing to the counts.
                        if (!tu.translate)
                            continue;
                        String segment = tu.getSourceText();
                        fillWordAllMap(segment);
                    }
                }
            }
            else {
                TTX ttx = project.getTTX();
                if (ttx != null) {
                    // Falls back from the filtered view to glued units and then to all units of
                    // the current file.
                    List tunits = ttx.getView().getFilteredUnits();
                    if (tunits == null) {
                        tunits = ttx.getView().getGluedUnits();
                        if (tunits == null) {
                            Raw file = ttx.getCurrentFile();
                            tunits = file.getTransUnits();
                        }                   
                    }   
                    if (tunits != null) {
                        hm = new LinkedHashMap();
                        for (Iterator it= tunits.iterator(); it.hasNext();) {
                            TTXUnit tu = (TTXUnit)it.next();
                            String segment = tu.getSourceText();
                            fillWordAllMap(segment);
                        }
                    }                    
                }
                else {
                    TMX tmx=project.getTMX();
                    if (tmx != null){
                        // TMX units come from the static filtered view, then glued units, then
                        // every unit; a non-List collection is copied into a list.
                        List tunits = TMXView.getFilteredUnits();
                        if (tunits == null) {
                            tunits = tmx.getView().getGluedUnits();
                            if (tunits == null) {
                                Collection col = tmx.getTranslationUnits();
                                if (col instanceof List)
                                    tunits = (List) col;
                                else {
                                    tunits = new ArrayList(col.size());
                                    tunits.addAll(col);
                                }
                            }
                        }
                        if (tunits != null){
                            TranslationUnitMap map = tmx.getTUMap();
                            // Only the source-language variant of each unit is counted; units
                            // without one are skipped.
                            String slang = map.getSourceLang();	
                            hm = new LinkedHashMap();
                            for (Iterator it= tunits.iterator(); it.hasNext();) {
                                TMXUnit tu = (TMXUnit)it.next();
                                TMXUnitVariant tuv = tu.getTUV(slang);
                                if (tuv != null) {
                                    String segment = tuv.getSegmentText();
                                    fillWordAllMap(segment);
                                }
                            }
                        }			
                    }
                }
            }
        }
    }
    
            /**
     * Find all frequent words in unsegmented text. 
     * Taking into account 
     * frequent words minimum and maximum length values.
     * Segments are the text parts between matcher matches.
     * @param sdoc
     * @param matcher
     * @param from
     */
    void findUnsegmentedHFWords(final String sdoc, final Matcher matcher, final int from) {
        // Same cache rule as findProjectHFWords.
        if (hm != null && !hm.isEmpty())
            return;
        if (AppPreferences.noWordSeparatorSourceLanguage)                                
            setMatchingType(2);
        else
            setMatchingType(1);
        allTextLengh = 0;
        internalRepetitionsWords = 0;
        internalRepetitionsLength = 0;
        wordCountInternalRep = new WordCount();
        int no = 0;
        String  segment = null;
        hm = new LinkedHashMap();
        int len = sdoc.length();
        // Each segment runs from the end of the previous match, first from, to the start of the
        // next match; text after the last match is not counted. E.g. "One. Two. Three" with a
        // matcher for ". " from 0 yields "One" and "Two".
        int start = -1;
        int end = -1;
        int mlen = from;
        // find(int) resets the matcher and searches from that index; the loop also ends once the
        // search position reaches the end of sdoc.
        while (matcher.find(mlen)) {
            if (mlen < len) {
                start = matcher.start();
                segment = sdoc.substring(mlen, start);
                fillWordAllMap(segment);
                end = matcher.end();
                mlen = end;
            }
            else
                break;
            no++;
        }
        // Resetting leaves the matcher ready for its next user.
        matcher.reset();
    }
    
    /**
     * Sort frequent words by repetitions number.
     */
    void sortByFrequency() {
        // Highest count first; Collections.sort is stable, so equal counts keep their earlier
        // order.
        Collections.sort(pos, new Comparator<Object[]>() {
            @Override
            @SuppressWarnings({"unchecked", "unboxing.of.nullable"})
            public int compare(Object[] o1, Object[] o2) {
                int len1 = (Integer)o1[1];
                int len2 = (Integer)o2[1];
                return len2 - len1;
            }
        });
    }

    /**
     * Sort frequent words by number of characters.
     */
    void sortByLength() {
        // Longest fragment first, by character count; ties keep their order.
        Collections.sort(pos, new Comparator<Object[]>() {
            @Override
            @SuppressWarnings({"unchecked", "unchecked"})
            public int compare(Object[] o1, Object[] o2) {
                String s1 = (String)o1[0];
                String s2 = (String)o2[0];
                int len1 = s1.length();
                int len2 = s2.length();
                return len2 - len1;
            }
        });
    }

    /**
     * Sort frequent words in alphabeth order.
     */
    void sortByAlphabet() {
        // Case-insensitive order after trimming surrounding white space.
        Collections.sort(pos, new Comparator<Object[]>() {
            @Override
            @SuppressWarnings({"unchecked", "unchecked"})
            public int compare(Object[] o1, Object[] o2) {
                String s1 = (String)o1[0];
                String s2 = (String)o2[0];
               return s1.trim().compareToIgnoreCase(s2.trim());
            }
        });
    }
    
    /**
     * Create frequent words pane in tabview.
     */
    public void createFWTab(){
        // Builds a read-only HTML pane with preference colors and font, wraps it in a scroll pane
        // and adds it as the frequent words tab; closeResource removes it by the same localized
        // title.
        HTMLPane = new JTextPane();
        HTMLPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        HTMLPane.putClientProperty("type", "memory");
        HTMLPane.addHyperlinkListener(new FWHyperactive());
        HTMLPane.setContentType("text/html");
        // instanceof also fails when getGraphics returns null, so the hints are set only when a
        // Graphics exists.
        Graphics g = HTMLPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D)g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON));
        }
        Color background = null;
        // Custom colors apply only when a background color or a panel background image is
        // configured.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            Color foreground = new Color(AppPreferences.foreground);
            background = new Color(AppPreferences.background); 
            Color selection = new Color(AppPreferences.selection);
            // Selection drops to alpha 127 of 255 so the grid or text background image shows
            // through.
            if (AppPreferences.backGrid || AppPreferences.tBackgroundIm.length() > 0)
                selection = topui.toAlphaColor(selection, 127);
            HTMLPane.setCaretColor(foreground);
            HTMLPane.setBackground(background);
            HTMLPane.setForeground(foreground);
            HTMLPane.setSelectionColor(selection);
            HTMLPane.setSelectedTextColor(foreground);
        }
        HTMLPane.setFont(new Font(AppPreferences.fontname, AppPreferences.fontstyle, AppPreferences.fontsize));
        HTMLPane.setMargin(new Insets(12,12,12,12));    
        
        /* FocusListener */
        HTMLPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e){
                topui.setFocusedTextComponent((JTextComponent)e.getComponent());
            }
        });
        
        /* MouseListener */
        HTMLPane.addMouseListener(new MouseAdapter(){
            @Override
            public void mousePressed(MouseEvent evt){
                if (evt.isPopupTrigger()){
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
            @Override 
            public void mouseReleased(MouseEvent evt){
                if (evt.isPopupTrigger()){
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
        });
        
        HTMLPane.setEditable(false);
        /* ScrollPane */
        JScrollPane jScrollPane = new JScrollPane();
        if (background != null)
            jScrollPane.setBackground(background);        
        jScrollPane.setOpaque(false);
        jScrollPane.setBorder(new EmptyBorder(0,0,0,0));
        jScrollPane.setViewportBorder(new EmptyBorder(0,0,0,0));
        // With the background grid the viewport and pane become transparent so the grid is
        // visible.
        if (AppPreferences.backGrid){
            jScrollPane.getViewport().setOpaque(false);
            HTMLPane.setBackground(new Color(0, 0, 0, 0));
            HTMLPane.setOpaque(false);
        }          
        jScrollPane.getViewport().add(HTMLPane, null);
        // The parent chain below is valid because the pane was just added to jScrollPane's
        // viewport; the watermark viewport then replaces it.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);  
            if (file.exists()) {
                JViewport vp = (JViewport)HTMLPane.getParent();
                JScrollPane scroll =  (JScrollPane) vp.getParent(); 
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();                
                    viewport.setView(HTMLPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            } 
        }
        topui.getTabView().addTab(this,
                ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("FREQUENT WORDS"), jScrollPane);
   
    }
    
    /**
     * Popup with the two fragment length limits and the switch for extracting frequent words from
     * the current segment.
     */
    private void showPopUp(Component comp, int x, int y) {
        JPopupMenu pop = new JPopupMenu();
        String text = ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("MINIMAL FRAGMENT LENGTH") + " = " + AppPreferences.minimalFrequentFragmentLength;
        JMenuItem item1 = new JMenuItem(text);
        item1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog is prefilled with the current value; cancelling returns null and
                // changes nothing, and empty input stores 0, which disables that limit.
                String s = String.valueOf(AppPreferences.minimalFrequentFragmentLength);
                Object o = JOptionPane.showInputDialog(topui, null,
                        ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                                getString("MINIMAL FRAGMENT LENGTH"), JOptionPane.QUESTION_MESSAGE, null, null, s);
                if (o != null){
                    s = o.toString();
                    if (s.length()>0) 
                        AppPreferences.minimalFrequentFragmentLength = Integer.parseInt(s);
                    else
                        AppPreferences.minimalFrequentFragmentLength = 0;
                    // Both caches are dropped so findProjectHFWords and setFreqWordsTable rebuild
                    // with the new limit, then the listing is redrawn with the last sort.
                    if (hm != null) {
                        hm.clear();
                        hm = null;
                    }
                    if (freqSortWords != null) {
                        freqSortWords.clear();
                        freqSortWords = null;
                    }
                    showAllFreqWords(lastSort);
                }
            }
        });
        text = ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("MAXIMAL FRAGMENT LENGTH") + " = " + AppPreferences.maximalFrequentFragmentLength;
        JMenuItem item2 = new JMenuItem(text);
        item2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same flow as the minimal limit, applied to the maximal one.
                String s = String.valueOf(AppPreferences.maximalFrequentFragmentLength);
                Object o = JOptionPane.showInputDialog(topui, null,
                        ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                                getString("MAXIMAL FRAGMENT LENGTH"), JOptionPane.QUESTION_MESSAGE, null, null, s);
                if (o != null){
                    s = o.toString();
                    if (s.length()>0) 
                        AppPreferences.maximalFrequentFragmentLength = Integer.parseInt(s);
                    else
                        AppPreferences.maximalFrequentFragmentLength = 0;
                    if (hm != null) {
                        hm.clear();
                        hm = null;
                    }
                    if (freqSortWords != null) {
                        freqSortWords.clear();
                        freqSortWords = null;
                    }
                    showAllFreqWords(lastSort);
                }
            }
        });
        JCheckBoxMenuItem extractFWMenu = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("EXTRACT FREQUENT WORDS FROM CURRENT SEGMENT"));	
        extractFWMenu.setName("MenuTaskFrequentWordsExactFromCurrentSeg");
        // The checkbox mirrors AppPreferences.frequencer, which showAllFreqWords also sets to true
        // when it finishes.
        extractFWMenu.setSelected(AppPreferences.frequencer);
        extractFWMenu.addItemListener(new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    AppPreferences.frequencer = true;
                else 
                    AppPreferences.frequencer = false; 
            }           
        });
        pop.add(item1);
        pop.add(item2);
        pop.addSeparator();
        pop.add(extractFWMenu);
        pop.show(comp, x, y);
    }
    
    public void setHTMLPane(){
        // Empties a visible pane in place; otherwise a new tab is created.
        if (HTMLPane != null && HTMLPane.isVisible()) {
            try {
                HTMLDocument document = (HTMLDocument)HTMLPane.getDocument();
                document.remove(0, document.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(Frequencer.class.getName()).log(Level.SEVERE, null, ex);
            }   
        }
        else 
            createFWTab();
    }
    
        public void setFreqWordsTable(){
        // Built once; a non-null list is kept until someone nulls it.
        if (freqSortWords != null)
            return;     
        // Collects fragments counted more than once, in first-occurrence order.
        List freqWords = new ArrayList();
        if (hm != null && !hm.isEmpty()) {         
            for (Iterator it=hm.keySet().iterator(); it.hasNext();) {
                String ex = it.next().toString();
                Integer i = (Integer)hm.get(ex);
                int j = i.intValue();
                if (j > 1) {
                    freqWords.add(ex);
                }
            }
        }
        if (!freqWords.isEmpty()) {
            // Collapses nested fragments by comparing each one only with the last kept one.
            // Example: keys a, a b, a b c, b, b c, c all counted 2: a is replaced by a b, then by
            // a b c, and b, b c and c are skipped as contained in a b c.
            String prev = "#$%";
            freqSortWords = new ArrayList();
            for (Iterator it=freqWords.iterator(); it.hasNext();) {
                String elem = (String)it.next();
                // A fragment inside the previous kept one with the same count adds nothing, so it
                // is skipped and prev stays.
                if (prev.indexOf(elem) != -1) {
                    int i = ((Integer)hm.get(elem)).intValue();
                    Object o = hm.get(prev);
                    if (o != null) {
                        int j = ((Integer)o).intValue();
                        if (i == j)
                            continue;
                    }
                }
                else if (elem.indexOf(prev) != -1) {
                    int i = ((Integer)hm.get(elem)).intValue();
                    Object o = hm.get(prev);
                    if (o != null) {
                        int j = ((Integer)o).intValue();
                        if (i == j) 
                            freqSortWords.remove(prev);
                    }
                }
                freqSortWords.add(elem);
                 prev = elem;
            }
            freqWords.clear();
        }
    }
    
    /**
     * Rows of the current listing, each an Object[] of fragment String and Integer project count;
     * a row's index is the id in its links.
     */
    List pos = new ArrayList();
    
    /**
     * Show frequent words for current segment in pane.
     * @param segment - current segment
     * @param append
     */
    void showSegmentFreqWords(String segment, boolean append) {
        // Derives freqSortWords from hm on first use; when nothing frequent remains, pos and the
        // pane are left unchanged.
        if (hm != null && freqSortWords == null)
            setFreqWordsTable();
        if (freqSortWords != null && freqSortWords.size()>0){
            pos.clear();
            LinkedHashMap hmap = new LinkedHashMap();   
            // Splits the segment into the same keys as the project map so they can be matched
            // against freqSortWords.
            fillWordSegmentMap(segment, hmap);
            for (Iterator it=hmap.keySet().iterator(); it.hasNext();) {
                String elem = it.next().toString();
                if (freqSortWords.contains(elem)) {
                    Object[] o = new Object[2];
                    o[0] = (Object)elem;
                    o[1] = hm.get(elem);
                    pos.add(o);
                    // Removing the fragment means it is listed for the first segment containing it
                    // and not again until freqSortWords is rebuilt.
                    freqSortWords.remove(elem);
                }
            }
            hmap.clear();
            if (AppPreferences.uniqueFrequentTerms)
                filterOutUniqueWords();
            // Segment listings are always sorted by frequency, whatever lastSort holds.
            sortByFrequency();  
            if (HTMLPane == null || !HTMLPane.isVisible())
                createFWTab();
            showInTextPane();
        }
    }
    
    /**
     * Show frequent words for all project segments in pane.
     * @param sort - sort frequent words by frequency of repetitions, by length or alphabetically
     */
    public void showAllFreqWords(int sort){  
        // The sort code is kept so the popup's limit changes can redraw in the same order.
        lastSort = sort;
        setHTMLPane();
        JProgressBar bar = topui.getPretranslateProgressBar();
        bar.setIndeterminate(true);
        bar.setStringPainted(true);
        bar.setString("Extracting frequent words...");
        
        // construct counts and builds the rows; finished renders them and removes the progress
        // bar.
        MySwingWorker worker = new MySwingWorker() {     
            @Override
            @SuppressWarnings("unboxing.of.nullable")
            public Object construct() {
                // Uses the cached hm when it already holds counts.
                findProjectHFWords();
                if (hm != null && !hm.isEmpty()){
                    if (!pos.isEmpty())
                        pos.clear();
                    // Same adjacent-pair collapsing as setFreqWordsTable, applied to rows: prevO
                    // is the row of prev, and remove finds that exact array because arrays compare
                    // by identity.
                    String prev = "#$%";
                    Object prevO = null;
                    for (Iterator it=hm.keySet().iterator(); it.hasNext();) {
                        String elem = it.next().toString();
                        Integer i = (Integer)hm.get(elem);
                        int j = i.intValue();
                        if (j > 1) {
                            if (prev.indexOf(elem) != -1) {
                                int n = ((Integer)hm.get(elem)).intValue();
                                Object o = hm.get(prev);
                                if (o != null) {
                                    int m = ((Integer)o).intValue();
                                    if (n == m)
                                        continue;
                                }
                            }
                            else if (elem.indexOf(prev) != -1) {
                                int n = ((Integer)hm.get(elem)).intValue();
                                Object o = hm.get(prev);
                                if (o != null) {
                                    int m = ((Integer)o).intValue();
                                    if (n == m)
                                        pos.remove(prevO);
                                }
                            }
                            Object[] o = new Object[2];
                            o[0] = (Object)elem;
                            o[1] = (Object)i;
                            pos.add(o);
                            prev = elem;
                            prevO = (Object)o;
                        }
                    }
                    if (AppPreferences.uniqueFrequentTerms)
                        filterOutUniqueWords();            
                    bar.setString("Sorting frequent words...");
                    // Codes 0, 1 and 2 pick the sort; any other value keeps map order.
                    if (lastSort == 0)
                        sortByFrequency();  
                    else if (lastSort == 1)
                        sortByLength(); 
                    else if (lastSort == 2)
                        sortByAlphabet();
                }         
                return null;
            }
            
            @Override
            public void finished() {   
                showInTextPane();
                if (bar != null)
                    topui.removePretranslateProgressBar(bar);
                // Marks the frequencer on, which the popup checkbox shows.
                AppPreferences.frequencer = true;
            }
        };    
        worker.start();
    }
    
    /**
     * Remove all frequent words fragmetns from map
     * that matches translation in glossaries and memories known by application.
     */
    public void filterOutUniqueWords(){
        // Removes every row whose fragment has a match in any glossary resource or a non-null hit
        // in any local memory's TMX; glossaries are checked first and each row is removed at most
        // once through the outer iterator.
        List glossaries = topui.getResourceView().getGlossaries();
        List memories = topui.getMemoryView().getLocalMemories();        
        for (Iterator it=pos.iterator(); it.hasNext();) {
            Object[] object = (Object[])it.next();
            String entry = object[0].toString();
            boolean glmatch = false;
            for (Iterator it1=glossaries.iterator(); it1.hasNext();) {
                GlossaryResource g = (GlossaryResource)it1.next();
                if (g.hasMatch(entry)) {
                    it.remove();
                    glmatch = true;
                    break;
                }
            }
            if (glmatch)
                continue;
            else {
                boolean memmatch = false;
                for (Iterator it2=memories.iterator(); it2.hasNext();) {
                    Memory m = (Memory)it2.next();
                    TMX tmx = m.getTMX();                                
                    if (tmx.getFromMemory(entry) != null) {
                        it.remove();
                    memmatch = true;
                        break;
                    }
                }
                if (memmatch)
                    continue;
            }
        }    
    }
    
    public Set getProjectUniqueWords(){
        // Collects distinct lowercased single tokens of the source text, without stop words or
        // empty tokens; unlike hm it ignores counts and the fragment length limits.
        if (AppPreferences.noWordSeparatorSourceLanguage)                                
            setMatchingType(2);
        else
            setMatchingType(1);
        HashSet hs = new HashSet(2000);                         
        Project project = topui.getProjectView().getProject(); 
        if (project != null) {	
            // In project mode 3 the text comes from the workflow's translatable text instead of
            // units.
            if (project.mode == 3) {
                String segment = topui.getWorkflowView().getWorkflowManager().getWorkflow().getTranslatableText();
                segment = segment.replaceAll(punctuation, "");
                String[] str = pattern.split(segment);
                for(int i=0; i<str.length;i++){
                    String string = str[i]; 
                    // split can yield empty tokens, e.g. from leading white space; the stop-word
                    // test sees the original case before lowercasing.
                    if (string.length() > 0 && !StopWords.isStopWord(string))
                        hs.add(string.toLowerCase());    
                }
                return hs;
            }
            XLIFF xliff=project.getXLIFF(); 
            if (xliff !=null) {
                // XLIFF units come from the filtered view, glued units or the current file body,
                // unlike findProjectHFWords, which uses getViewUnits.
                List tunits = xliff.getView().getFilteredUnits();
                if (tunits == null) {
                    tunits = xliff.getView().getGluedUnits();
                    if (tunits == null) {
                        XliffFile file = xliff.getCurrentFile();
                        if (file != null) 
                            tunits = file.getBody().getTransUnits();
                    }                   
                }
                if (tunits != null) {
                    for (Iterator it= tunits.iterator();it.hasNext();) {
                        XLIFFUnit tu = (XLIFFUnit)it.next();
                        if (!tu.translate)
                            continue;
                        String segment = tu.getSourceText(); 
                        segment = segment.replaceAll(punctuation, "");
                        String[] str = pattern.split(segment);
                        for(int i=0; i<str.length;i++){
                            String string=str[i];	
                            if (string.length() > 0 && !StopWords.isStopWord(string))
                                hs.add(string.toLowerCase());
                        }
                    }
                }
            }
            else {
                TTX ttx = project.getTTX();     
                if (ttx != null) {
                    List tunits = ttx.getView().getFilteredUnits();
                    if (tunits == null) {
                        tunits = ttx.getView().getGluedUnits();
                        if (tunits == null) {
                            Raw file = ttx.getCurrentFile();
                            tunits = file.getTransUnits();
                        }                   
                    }   
                    if (tunits != null) {
                        for (Iterator it= tunits.iterator(); it.hasNext();) {
                            TTXUnit tu = (TTXUnit)it.next();
                            String segment = tu.getSourceText();   
                            segment = segment.replaceAll(punctuation, "");                        
                            String[] str = pattern.split(segment);
                            for(int i=0; i<str.length;i++){
                                String string=str[i];
                                if (string.length() > 0 && !StopWords.isStopWord(string))
                                    hs.add(string.toLowerCase());
                            }
                        }
                    }                    
                }
                else {
                    TMX tmx=project.getTMX();
                    if (tmx != null) {
                        List tunits = TMXView.getFilteredUnits();
                        if (tunits == null) {
                            tunits = tmx.getView().getGluedUnits();
                            if (tunits == null) {
                                Collection col = tmx.getTranslationUnits();
                                if (col instanceof List)
                                    tunits = (List) col;
                                else {
                                    tunits = new ArrayList(col.size());
                                    tunits.addAll(col);
                                }
                            }
                        }
                        // Only source-language variants contribute, as in findProjectHFWords.
                        TranslationUnitMap map = tmx.getTUMap();
                        String slang = map.getSourceLang();	
                        for (Iterator it= tunits.iterator(); it.hasNext();) {
                            TMXUnit tu = (TMXUnit)it.next();
                            TMXUnitVariant tuv = tu.getTUV(slang);
                            if (tuv != null){
                                String segment = tuv.getSegmentText();  
                                segment = segment.replaceAll(punctuation, "");
                                String[] str = pattern.split(segment);
                                for(int i=0; i<str.length;i++){
                                    String string=str[i];
                                    if (string.length() > 0 && !StopWords.isStopWord(string))
                                        hs.add(string.toLowerCase());
                                }
                            }
                        }			
                    }
                }
            }
        }
        return hs;
    } 

    
     
    /**
     * Format pos list elements into special html tables for html pane.
     * Each element is one table.
     */
    @SuppressWarnings("unboxing.of.nullable")
    private void showInTextPane(){
	// Rebuilds the whole table from pos on every call, one row per entry, with count, Add and
	// Search link cells before the fragment cell.
	HTMLDocument document = (HTMLDocument)HTMLPane.getDocument();
	StringBuilder sb = new StringBuilder();
	sb.append("<html>");
	sb.append(HTMLFormat.glossaryStyles);
	sb.append("<body>");
	sb.append("<table WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>");
        boolean colorRow = false;
        String colstyle;
        String colstyle2;
        // When the foreground preference equals -16777216, rows alternate black text on white and
        // light grey; any other value gives white text on two dark greys.
        if (AppPreferences.foreground == -16777216) {
            colstyle = "<td style=\"color:black; background-color:white\">";
            colstyle2 = "<td style=\"color:black; background-color:#EEEEEE\">";
        }
        else {
            colstyle = "<td style=\"color:white; background-color:#202020\">";
            colstyle2 = "<td style=\"color:white; background-color:#222222\">";
        }
        int id = 0;
        // id is the row's index in pos; the show, add and search links embed it for FWHyperactive.
        for (Iterator it=pos.iterator(); it.hasNext();) {
            Object[] object = (Object[])it.next();
            sb.append("<tr>");
            sb.append("<td width=10% style=\"color:white; background-color:#0074CC\" align=center>");
            sb.append("<a href=\"show" + Integer.toString(id) + "\" \"style=color:white\">").append(object[1]);

            sb.append("</td>");           
            sb.append("<td width=10% style=\"color:white; background-color:#0074CC\" align=center>");
            sb.append("<a href=\"add" + Integer.toString(id) + "\" \"style=color:white\">Add");
            sb.append("</td>");           
                      
            sb.append("<td width=10% style=\"color:white; background-color:#0074CC\" align=center>");
            sb.append("<a href=\"search" + Integer.toString(id) + "\" \"style=color:white\">Search");
            sb.append("</td>");           
            sb.append(colorRow ? colstyle : colstyle2);
            sb.append("<p>");  
            String s = object[0].toString();
            s = XMLHelper.resolveXMLEntities(s);
            sb.append(s);
            sb.append("</p>");
            sb.append("</td>");           
            sb.append("</tr>");
            colorRow = !colorRow;
            id++;
        }
        sb.append("</table>");
        sb.append("</body></html>");
        try {  
            // Old content is removed before the new HTML is set; caret position 0 scrolls back to
            // the top.
            document.remove(0, document.getLength());           
            document.setInnerHTML(document.getDefaultRootElement(), sb.toString());
            HTMLPane.setCaretPosition(0);
        }
        catch (BadLocationException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            Logger.getLogger(Frequencer.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
     /**
     * Search word in all kinds of lookup resources.
     * @param word - searched word
     */
    private void searchFrequentWord(String word) {
        // Sends the word to memory search in mode 2, manual glossaries, the AI service, MT
        // translation and web MT resources.
        MemoryView mrview = topui.getMemoryView();
        ResourceView rview = topui.getResourceView();
        mrview.searchMemories(word, null, 2);
        rview.searchManualGlossaries(word, null);
        rview.translateAIService(word);
        rview.translateMTSelection(word);
        rview.searchMTWebResources(word);
    }
    
    private void searchFrequentWordProject(String word) {
        ResourceView rv = topui.getResourceView();
        // Runs the project look-up on the tag-parsed word in find mode 4, then restores the
        // previous mode so the user's setting is kept.
        word = XMLHelper.parseTags(word);
        rv.getLookUpBox().setSelectedItem(word); 
        int m = rv.getFindMode();
        rv.setFindMode(4);
        rv.lookUpResource(word, null, null);
        rv.setFindMode(m);
    }
    
        @Override
    public void closeResource() {
        // Clears the rows and removes the tab by its localized title; hm is kept, so showing the
        // listing again reuses the counts.
        pos.clear();    
        TabView tview = topui.getTabView();
        String n = ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("FREQUENT WORDS");
        tview.removeTab(n);
        topui.closeFrequencer();
    }
    
    /**
     * Decodes links built by showInTextPane: the prefix picks the action and the rest is an index
     * into pos; an index past the current end of pos is ignored.
     */
    class FWHyperactive implements HyperlinkListener {
        
        @Override
        @SuppressWarnings({"unchecked", "unboxing.of.nullable"})
        public void hyperlinkUpdate(HyperlinkEvent e) {   
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                String s = e.getDescription();
                // show runs the project-wide look-up for the fragment.
                if (s.startsWith("show")) {
                    int i = Integer.parseInt(s.substring(4));
                    if (i < pos.size()) {
                        Object[] a = (Object[])pos.get(i);
                        searchFrequentWordProject(a[0].toString());
                    }  
                }
                else if (s.startsWith("search")) {
                    // search queries memories, glossaries and MT resources.
                    int i = Integer.parseInt(s.substring(6));
                    if (i < pos.size()) {
                        Object[] a = (Object[])pos.get(i);
                        searchFrequentWord(a[0].toString());
                    }  
                }
                else if (s.startsWith("add")) {
                    int i = Integer.parseInt(s.substring(3));
                    if (i < pos.size()) {
                        Object[] a = (Object[])pos.get(i);
                        // Selected target text becomes the translation paired with the fragment,
                        // or an empty string when nothing is selected; moving the caret to the
                        // selection end drops the selection.
                        JTextPane tp = topui.getTargetPane();
                        String entry = tp.getSelectedText();
                        String key = a[0].toString();      
                        if (entry == null)
                            entry = "";
                        else 
                            tp.setCaretPosition(tp.getSelectionEnd());
 
                        // frequentTermsToGlossary chooses between adding the pair to a glossary
                        // and adding it to memory.
                        if (!AppPreferences.frequentTermsToGlossary) {
                            WorkflowView wv = topui.getWorkflowView();
                            wv.addPhraseToMemory(key, entry);
                        }
                        else {
                            WorkflowView wview = topui.getWorkflowView();
                            wview.addEntryToGlossary(key, entry);
                        }
                    }  
                }
            }
        }
    }
}
