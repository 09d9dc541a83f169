/*
 * Holds one worksheet built from XML: when a sheetData child is added, its row children become the
 * sheet's rows. getSourceContent turns the rows into a <sheet> string of <row> elements. An
 * optional cell range in icol limits the columns, marks rows outside it hidden, and notes are
 * recorded per row tag. getBilingualContent then emits one trans-unit per visible, non-empty row,
 * so rows hidden by an earlier getSourceContent call stay out of it. Columns added through
 * addHiddenColumn are handed to each row when its source text is built.
 */
package translator.translatables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import translator.DefaultXMLElement;
import translator.XMLElement;

public class Sheet extends DefaultXMLElement {
    
    /**
     * Starts empty and is replaced, not merged, by the row list of each sheetData child. Entries
     * that are not Row objects are skipped by both content builders.
     */
    private List rows = new ArrayList();
    
    /**
     * Column numbers as Integer. Stays null until addHiddenColumn is first called, and is passed
     * to Row.getSource as it is.
     */
    private Set hiddenColums;
    
    private String name;
    
    /**
     * Written into the resname attribute of each trans-unit by getBilingualContent.
     */
    private int id;
    
    private boolean hidden;
    
    /**
     * Maps a row opening tag string to its note text. It is filled by getSourceContent and never
     * cleared, so a repeated call overwrites entries that have the same tag.
     */
    private Map notesMap = new HashMap();
    
    public Sheet(String name) {
        
         this.name = name;
    }
    
    public void setID(int uid) {
        
        id = uid;
    }
    
    public int getID() {
        
        return id;
    }
    
    /**
     * The flag can only be set here, never reset.
     */
    public void setHidden() {
        
        hidden = true;
    }
    
    public boolean isHidden() {
    
        return hidden;
    }
    
    @Override
    public String  getName() {
        
        return name;
    }
    
    /**
     * Children that are not XMLElement are ignored. A sheetData child is still added as a normal
     * child after its rows are taken.
     */
    @Override
    public void addChild(Object o) {
        
        if (o instanceof XMLElement) {
            
            XMLElement xml = (XMLElement) o;
            
            String name = xml.getName();
            
            if (name.equals("sheetData")) {
                
                rows = xml.getChildren("row");
            }
            
            super.addChild(xml);
        }
    }
    
    public List getRows() {
    
        return this.rows;
    }
    
    /**
     * Returns null when i is at or past the end; a negative i is passed to get unchecked.
     */
    public Row getRow(int i) {
        
        if (i < this.rows.size()) {
            
            Row r = (Row) this.rows.get(i);
            
            return r;
        }
        
        return null; 
    }
    
    /*
     * Returns source content of this sheet.
     */
    public String getSourceContent(String icol, String ecol, String ncol) {

        // When icol contains ':' it is a cell range made of letter columns and 1-based row
        // numbers, e.g. "B2:D10" means columns 2 to 4 and rows 2 to 10. A bound left at -1 was not
        // parsed.
        int fromRow = -1;
        int toRow = -1;
        int fromColumn = -1;
        int toColumn = -1;
        
        Set rangeColumns = null;
        
        int i = icol.indexOf(':');
        
        if (i != -1) { // range
            
            String from = icol.substring(0, i);
            
            String to = icol.substring(i+1);
            
            char[] arr = from.toCharArray();
            
            for (int j=0; j<arr.length; j++) {

                char ch = arr[j];
                
                // Only uppercase A to Z count as column letters. The first other character starts
                // the row number, which parseInt reads to the end, so a lowercase or non-digit
                // tail throws NumberFormatException.
                if (ch < 'A' || ch > 'Z') {

                    String fr = from.substring(j);

                    fromRow = Integer.parseInt(fr);

                    break;                   
                }
                
                fromColumn = (j == 0 ? 0 : fromColumn * 26) + ch - 65;

                if (j == 0) {

                    fromColumn ++; // start counting from 1
                    
                } else {
                    
                    // A letter after the first adds its own value to 26 times the earlier
                    // letters, in base-26 weighting. For example "AB" gives 1 * 26 + 2 = 28.
                    fromColumn ++;
                }
             }
            
            arr = to.toCharArray();
            
            for (int j=0; j<arr.length; j++) {

                char ch = arr[j];
                
                if (ch < 'A' || ch > 'Z') {

                    String tr = to.substring(j);

                    toRow = Integer.parseInt(tr);

                    break;                   
                }
                
                toColumn = (j == 0 ? 0 : toColumn * 26) + ch - 65;

                if (j == 0) {

                    toColumn ++; // start counting from 1
                    
                } else {
                    
                    toColumn ++;
                }
             }
            
            
            
            // Columns are limited only when the start has letters. If the end has no letters,
            // toColumn stays -1 and the set is empty.
            if (fromColumn != -1) {
                
                rangeColumns = new HashSet();
                
                for (; fromColumn <= toColumn; fromColumn++) { 
                    
                    rangeColumns.add(fromColumn);
                }
            }
        }    
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("<sheet>");
        
        int count = 0;
        
        Iterator it = this.rows.iterator();
        
        while (it.hasNext()) {
            
            Object object = it.next();
            
            if (object instanceof Row) {
                
                Row row = (Row) object;
                
                count ++;
                
                // count is the 1-based position among Row objects, not the r attribute. Rows
                // outside the range are marked hidden on the Row itself, which also drops them
                // from later getBilingualContent calls. A start row with no end row leaves toRow
                // at -1, which hides every row.
                if (fromRow != -1) {
                    
                    if (count < fromRow || count > toRow) {
                    
                        row.setHidden(true);
                    }
                }
                
                String rid = row.getAttribute("r");
                
                // Hidden rows still produce an empty row element, so every Row appears in the
                // output.
                String rowTag = "<row r=\"" + rid + "\">";
                
                sb.append(rowTag);
                
                if (!row.isHidden()) {
                
                    String s = row.getSource(icol, ecol, ncol, hiddenColums, rangeColumns);

                    sb.append(s);
                    
                    // Notes are collected only when a note column is given.
                    if (ncol.length() > 0) {

                        String n = row.getNote();
                        
                        if (n != null)

                            notesMap.put(rowTag, n);
                    }
                }
                
                sb.append("</row>");
            }
        }
        
        sb.append("</sheet>");
        
        return sb.toString();
    }
    
    /*
     * Returns bilingual content of this sheet.
     */
    public String getBilingualContent(String icol, String ecol, String ncol, String slang, String tlang) {

        StringBuilder sb = new StringBuilder();
        
        // rowID counts every list entry, hidden or not and Row or not, so ids are list positions
        // from 0 and can skip numbers.
        int rowID = 0;
        
        Iterator it = this.rows.iterator();
        
        while (it.hasNext()) {
            
            Object object = it.next();
            
            if (object instanceof Row) {
                
                Row row = (Row) object;
                
                if (!row.isHidden()) {
                        
                    String s = row.getSourceAndTarget(icol, ecol, ncol, slang, tlang);  
                    
                    if (s.length() > 0) {

                        sb.append("<trans-unit id=\"");

                        sb.append(rowID);

                        sb.append("\" resname=\"");

                        sb.append(id);

                        sb.append("\">");

                        sb.append(s);

                        sb.append("</trans-unit>");
                    }
                }
            }
            
            rowID ++;
        }
        
  
        return sb.toString();
    }
    
    /**
     * Bounds are inclusive decimal numbers, e.g. ("2", "4") adds 2, 3 and 4. A min above max adds
     * nothing, and non-numeric input throws NumberFormatException.
     */
    public void addHiddenColumn(String min, String max) {
        
        if (hiddenColums == null)
            
            hiddenColums = new HashSet();
        
        int mi = Integer.parseInt(min);
        
        int ma = Integer.parseInt(max);
        
        for (; mi <= ma; mi++) {
            
            hiddenColums.add(mi);
        }
    }

    public Map getNotesMap() {
        
        return notesMap;
    }
}
