/*
 * Shows a popup describing one translation unit of a TMX memory, found from a reference string
 * that starts with '#'. showInfo reads a unit index from the string, and sometimes a result index,
 * and gets the unit either from the current search result or from the memory's unit collection.
 * When a result index is given, the matched source and target words are highlighted in the unit's
 * text. showInfo also collects the text of the previous and next units and passes three-slot
 * arrays to showTUToolTip. showTUToolTip builds an HTML table, puts it in a JLabel and shows it in
 * one GridPopupMenu that is created on first use and reused after that.
 */
package translator.tmx;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.TranslationUnit;
import translator.ui.GridPopupMenu;
import translator.ui.HTMLFormat;

public class MemoryTip {
 
    /**
     * HTML fragments that every row reuses; the marked column's 2px red border sets the current
     * unit apart from its neighbours, which get the thin gray border.
     */
    String startTable = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=4 CELLSPACING=4>";
    String endTable = "</TABLE>";
    String sRow = "<TR>";
    String eRow = "</TR>";
    String sBLeftCol = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color: gray'>";
    String sBLeftMarkedCol = "<TD WIDTH=50% VALIGN=CENTER ALIGN=LEFT style='border-width: 2px; border-style: solid; border-color: red'>";
    String eCol = "</TD>";
    
    /**
     * Shared by every tooltip; stays null until the first showTUToolTip call creates it through
     * setPopup.
     */
    private GridPopupMenu pop;
    
    /**
     * Applies the grid preference, and a background colour only when the preference is nonzero
     * (zero keeps the default). The listener empties the popup whenever it hides or is cancelled,
     * so stale labels never pile up between tooltips.
     */
    private void setPopup(){
        
        pop = new GridPopupMenu();
        pop.setBorder(BorderFactory.createEmptyBorder());
        pop.setGrid(AppPreferences.backGrid);
            
        if(AppPreferences.background != 0)
            pop.setBackground(new Color(AppPreferences.background));
        pop.addPopupMenuListener(new PopupMenuListener(){
               public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
               }
               public void popupMenuWillBecomeInvisible(PopupMenuEvent ev) {
                   pop.removeAll();
               }
               public void popupMenuCanceled(PopupMenuEvent ev) {
                   pop.removeAll();
               }
           });
    }
    /**
     * Slot 0 of sources/targets holds the previous unit, 1 the current and 2 the next; a null in
     * slot 0 or 2 drops that row, while slot 1 is always written. The body width is half the
     * screen width, for example 960 on a 1920-pixel screen, so Swing's HTML renderer wraps long
     * segments at that width.
     */
    private void showTUToolTip(TranslationUnit tu, String[] sources, String[] targets, Component comp, int x, int y){
        
        int ssize = Toolkit.getDefaultToolkit().getScreenSize().width;
        int max = ssize/2;
        
        Font f = new Font(AppPreferences.mfontname, AppPreferences.mfontstyle, AppPreferences.mfontsize);
        
        StringBuilder html = new StringBuilder();
        html.append("<HTML>");
        html.append("<BODY width=" + max +">");
        html.append(startTable);
        
        // Every cell wraps its text in this paragraph so it uses the HTML format's background and
        // foreground colours.
        String para = "<p style='background: " + HTMLFormat.htmlBackgroundColor+ "; color: " + HTMLFormat.htmlForegroundColor + "'>";
        
        if(sources[0] != null && targets[0] != null){
        
            html.append(sRow);
            html.append(sBLeftCol);
            html.append(para);
            html.append(sources[0]);
            html.append("</p>");
            html.append(eCol);
        
             html.append(sBLeftCol);
             html.append(para);
             html.append(targets[0]);
             html.append("</p>");
             html.append(eCol);
             html.append(eRow);
        }
        // The current unit's pair is always written as a row, with the red marked border on both
        // cells.
        html.append(sRow);
        html.append(sBLeftMarkedCol);
        html.append(para);
        html.append(sources[1]);
        html.append("</p>");
        html.append(eCol);
        
        html.append(sBLeftMarkedCol);
        html.append(para);
        html.append(targets[1]);
        html.append("</p>");
        html.append(eCol);
        html.append(eRow);
        
        if(sources[2] != null && targets[2] != null){
        
             html.append(sRow);
             html.append(sBLeftCol);
             html.append(para);
             html.append(sources[2]);
             html.append("</p>");
             html.append(eCol);
        
             html.append(sBLeftCol);
             html.append(para);
             html.append(targets[2]);
             html.append("</p>");
             html.append(eCol);
             html.append(eRow);
        }
      
        // Only TMXUnit supplies attributes and note children; any other unit type shows just its
        // segments and properties.
        if(tu instanceof TMXUnit){
            TMXUnit tux = (TMXUnit)tu;
            
            //attributes
            String type, text;
            Map<String, String> amap = tux.getAttributes();
            if(amap != null){
                for(Map.Entry<String, String> entry : amap.entrySet()){
                    type = entry.getKey();
                    text = null;
                    // Only creationid and creationdate produce a row; any other key leaves text
                    // null, and the length check below skips it.
                    if(type.equals("creationid")){
                        type = "Creation ID";
                        text = entry.getValue();
                    }else if(type.equals("creationdate")){
                        type = "Creation Date";
                        text = entry.getValue();
                        // pos counts every character, including 'T'. A dash goes before positions
                        // 4 and 6, 'T' becomes ", ", a colon goes before positions 11 and 13, and
                        // 'Z' is dropped. A value shaped yyyymmddThhmmssZ therefore becomes
                        // "yyyy-mm-dd, hh:mm:ss".
                        StringBuilder builder = new StringBuilder();
                        char[] arr = text.toCharArray();
                        char ch;
                        int pos = 0;
                        for(int i = 0; i < arr.length; i++){
                            ch = arr[i];
                            if(ch == 'T')
                                builder.append(", ");
                            else if (pos == 4 || pos == 6)
                                builder.append('-').append(ch);
                            else if(pos == 11 || pos == 13)
                                builder.append(':').append(ch);
                            else if (ch != 'Z')
                                builder.append(ch);
                             pos++;
                        }
                        text = builder.toString();
                    }
                    
                    if(text != null && text.length() > 0){
                        html.append(sRow);
                        html.append(sBLeftCol);
                        html.append(para);
                        html.append("<b>");
                        html.append(type);
                        html.append(":</b> ");
                        html.append(text);
                        html.append("</p>");
                        html.append(eCol);
                        html.append(eRow);
                    }
                }
            }
            // Each note's first content item becomes an italic row, with newlines turned into <br>
            // so the HTML label keeps the line breaks; notes with no content or empty text are
            // skipped.
            List notes = tux.getChildren("note");
            if(notes != null && notes.size() > 0){
                Iterator noteIterator = notes.iterator();
                DefaultXMLElement noteElement;
                Object noteObj;
                String noteText;
                while(noteIterator.hasNext()){
                    noteElement = (DefaultXMLElement)noteIterator.next();
                    noteObj = noteElement.getContent(0);
                    if(noteObj != null){
                        noteText = noteObj.toString();
                        if(noteText.length() > 0){
                            noteText = noteText.replace("\n", "<br>");
                            html.append(sRow);
                            html.append(sBLeftCol);
                            html.append(para);
                            html.append("<i>");
                            html.append(noteText);
                            html.append("</i>");
                            html.append("</p>");
                            html.append(eCol);
                            html.append(eRow);
                        }
                    }
                }
            }
        }
        // Each non-null property is cast to a String array holding a name and a value and shown as
        // a bold "name: value" row. Entries named target_tags are left out.
        Object[] props = tu.getProperties();
        if(props != null){
            for(int i = 0; i < props.length; i++){
                Object object = props[i];
                if(object != null){
                    String[] arr = (String[])object;
                    String type = arr[0];
                    if(type.equals("target_tags")) continue;
                    String cont = arr[1];
                    html.append(sRow);
                    html.append(sBLeftCol);
                    html.append(para);
                    html.append("<b>");
                    html.append(type);
                    html.append(":</b> ");
                    html.append(cont);
                    html.append("</p>");
                    html.append(eCol);
                    html.append(eRow);
                }
            }
        }
        html.append(endTable);
        html.append("</BODY></HTML>");

        JLabel item = new JLabel();
        // Leaving the label hides the popup, so the tooltip goes away once the pointer moves off
        // it.
        item.addMouseListener(new MouseAdapter(){
            public void mouseExited(MouseEvent e) {
                hideInfo();
            }
        });
        item.setOpaque(true);
        item.setBorder(new EmptyBorder(0,0,0,0));
        
        // A "white" HTML background gives the label plain white; any other setting uses the
        // tbackground2 preference so the label matches the paragraph colours.
        if(HTMLFormat.htmlBackgroundColor.equals("white"))
            item.setBackground(Color.white);
        else
            item.setBackground(new Color(AppPreferences.tbackground2));
        item.setText(html.toString());
        item.setFont(f);
        // The first call builds the popup. Later calls empty and hide the existing one first, so
        // it holds only the new label and show() places it again at x, y.
        if(pop == null)
            setPopup();
        else{
            pop.removeAll();
            pop.setVisible(false);
        }
        pop.add(item);
        pop.show(comp, x, y);
    }
    /**
     * Does nothing before the first tooltip, because the popup does not exist yet.
     */
    public void hideInfo(){
        if(pop != null)
            pop.setVisible(false);
    }
    /**
     * Accepted forms are "#n" and "#n#", where n is a unit index, and "#r=n" and "#r=n#", where r
     * is a result index. For "#3=17#", ind is 2 and s8 goes from "17#" to "17", which gives
     * tuIndex 17 and resultIndex 3. Strings not starting with '#' are ignored, and non-numeric
     * parts make parseInt throw NumberFormatException.
     */
    public void showInfo(TMX tmx, String s, Component comp, int x, int y) {
            
            if(!s.startsWith("#")) return;
            Collection collection = tmx.getTranslationUnits();
            TMXResult result = tmx.getTMXResult();
            int ind = s.indexOf('=');
            String s8;
            if (ind != -1) {
                s8 = s.substring(ind + 1, s.length());
                
            }else{
                s8 = s.substring(1, s.length());
               
            }
            if(s8.endsWith("#"))
                s8 = s8.substring(0, s8.length() - 1);
            
            int tuIndex = Integer.parseInt(s8); //resid == tu index
            
            String sword = null;
            String tword = null;
            TranslationUnit tu;
            // With a search result and an '=' in the string, tuIndex is passed to the result's
            // getTranslationUnit instead of indexing the memory's collection, and the result's
            // words for resultIndex are used for highlighting.
            if (result != null && ind != -1) {
                
                String idxString = s.substring(1, ind);
                int resultIndex = Integer.parseInt(idxString);
                 sword = result.getSource(resultIndex);  
                 tword = result.getTarget(resultIndex); 
                 tu = result.getTranslationUnit(tuIndex);
                 if (tu != null) {
                    String slang = tmx.getTUMap().getSourceLang();
                    String source = tmx.getView().getSegmentXMLText(tu, slang);
                    // Highlighting runs only when the segment is longer than the word. LITERAL
                    // makes the word match as plain text, ignoring case, and quoteReplacement
                    // keeps any '$' or '\' in the matched text from being read as group
                    // references.
                    if(sword != null && source != null && source.length() > sword.length()){
                        StringBuffer sb = new StringBuffer();
                        Pattern pattern = Pattern.compile(sword, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                        Matcher matcher = pattern.matcher(source);
                        while (matcher.find()) {
                            String group = matcher.group();
                            // substring(2) removes the first two hex digits of the colour. For an
                            // ARGB value with a full alpha byte, such as 0xFF3366CC, this turns
                            // "ff3366cc" into "3366cc".
                            matcher.appendReplacement(sb, "<font color=#" + Integer.toHexString(AppPreferences.linkColor).substring(2)+ "><b>"
                                    + Matcher.quoteReplacement(group) + "</b></font>");
                        }
                        matcher.appendTail(sb);
                        source = sb.toString();
                    }
                    String tlang = tmx.getTUMap().getTargetLang();
                    String target = tmx.getView().getSegmentXMLText(tu, tlang);
                    // The same highlighting as for the source, applied to the target segment with
                    // the result's target word.
                    if(tword != null && target != null && target.length() > tword.length()){
                        StringBuffer sb = new StringBuffer();
                        Pattern pattern = Pattern.compile(tword,Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
                        Matcher matcher = pattern.matcher(target);
                        while (matcher.find()) {
                            String group = matcher.group();
                            matcher.appendReplacement(sb, "<font color=#" + Integer.toHexString(AppPreferences.linkColor).substring(2)+ "><b>"
                                    + Matcher.quoteReplacement(group) + "</b></font>");
                        }
                        matcher.appendTail(sb);
                        target = sb.toString();
                    }
                    // Three slots for the layout showTUToolTip expects; the neighbour slots stay
                    // null when the unit has no previous or next unit.
                    String[] sarr = new String[3];
                    String[] tarr = new String[3];
                    TranslationUnit tup = tu.getPreviousTranslationUnit();
                    if(tup != null){
                        sarr[0] = tmx.getView().getSegmentXMLText(tup, slang);
                        tarr[0] = tmx.getView().getSegmentXMLText(tup, tlang);
                    }
                    sarr[1] = source;
                    tarr[1] = target;
                    
                    TranslationUnit tun = tu.getNextTranslationUnit();
                    if(tun != null){
                        sarr[2] = tmx.getView().getSegmentXMLText(tun, slang);
                        tarr[2] = tmx.getView().getSegmentXMLText(tun, tlang);
                    }
                    showTUToolTip(tu, sarr, tarr, comp, x, y);
                 }
            }else if (tuIndex < collection.size()) {
                List list;
                if (collection instanceof List) 
                    list = (List) collection;
                else {
                    list = new ArrayList(collection.size());
                    list.addAll(collection);
                }
                tu = (TranslationUnit) list.get(tuIndex);
                
                // No words are highlighted on this path, because no result supplies them.
                if (tu != null) {
                    String slang = tmx.getTUMap().getSourceLang();
                    String source = tmx.getView().getSegmentXMLText(tu, slang);
                    String tlang = tmx.getTUMap().getTargetLang();
                    String target = tmx.getView().getSegmentXMLText(tu, tlang);

                    String[] sarr = new String[3];
                    String[] tarr = new String[3];
                    TranslationUnit tup = tu.getPreviousTranslationUnit();
                    if (tup != null) {
                        sarr[0] = tmx.getView().getSegmentXMLText(tup, slang);
                        tarr[0] = tmx.getView().getSegmentXMLText(tup, tlang);
                    }
                    sarr[1] = source;
                    tarr[1] = target;
                    TranslationUnit tun = tu.getNextTranslationUnit();
                    if (tun != null) {
                        sarr[2] = tmx.getView().getSegmentXMLText(tun, slang);
                        tarr[2] = tmx.getView().getSegmentXMLText(tun, tlang);
                    }
                    showTUToolTip(tu, sarr, tarr, comp, x, y);
                }
            }
        }
}
