/*
 * Turns a subtitle text file into a translatable document. loadFile and openFile read the text,
 * and when the chosen format has a regular expression, getContent cuts it into text runs, each
 * preceded by a numbered <x .../> placeholder tag. The matched non-text parts go into a skeleton
 * map keyed by those tags, and the last line of each match is kept as a comment for a tag. Bold,
 * italic and similar tags still open at a placeholder become a style code in the inherited styles
 * map. preview and preview2 rebuild the target text through the Project and write it to a file,
 * with preview falling back to preview2 when saving fails.
 */
package translator.translatables;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.GapContent;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.Project;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

/*
 * SRTSubtitles.java
 *
 * Translatable of SRT subtitle documents
 * 
 */
public class SRTSubtitles extends TextDocument implements Translatable {
    /**
     * Maps a placeholder tag string to the comment line queued by getContent, and is returned as
     * is by getCommentsMap. It is never cleared here, so a second load on the same instance adds
     * to the entries of the first.
     */
    private HashMap comments = new HashMap();

    /**
     * Builds the document without touching the editor UI; openFile repeats the same steps and then
     * registers and shows the document.
     */
    @Override
    public void loadFile(File file, String format, String encoding) {
        
        // An empty expression means no markup rule, so the whole file becomes one plain story with
        // no skeleton and edit stays true.
        String regExp = FormatChooser.getFormatRegEx(format);
        
        List stories = new ArrayList();
        
        // edit is set to true first and is cleared only when a non-empty skeleton was produced, so
        // a file with no matches leaves it true.
        edit = true;
        
        String outString = loadTextFile(file, encoding);
        
        LinkedHashMap skeleton = null;
        
        if (regExp.length() > 0) {
            
            skeleton = new LinkedHashMap();
            
            outString = getContent(outString, skeleton, regExp);
        }
        
        stories.add(outString);
        
        if (skeleton != null && skeleton.size() > 0) {
            
            skeletons.add(skeleton);
            
            edit = false;
        }
 
        // The initial gap capacity is the length of the processed text that is inserted below.
        GapContent gap = new GapContent(outString.length());
        
        this.doc = new ParagraphStyledDocument(gap, new StyleContext());
                 
        String path = file.getPath();
        
        String name = file.getName();
        
        // The file, path and name properties are set before any text goes in; preview later reads
        // path back from the document.
        this.doc.putProperty("file", file);   
        this.doc.putProperty("path", path); 
        this.doc.putProperty("name", name); 
            
        Iterator it = stories.iterator();
        
        while (it.hasNext()) {
            
            String story = (String) it.next();
            
            insertStringTags(this.doc, story);         
        }      
        
        this.doc.setContents();
        
        this.setDocumentProperties(this.doc);
    }
    
    /**
     * Parses the file the same way as loadFile, then adds the path to the resource loader's
     * document list and opens an editor tab before the text is inserted. Finally it puts the caret
     * at the start when a text pane exists.
     */
    @Override
    public void openFile(File file, String format, String encoding) {
        
        String regExp = FormatChooser.getFormatRegEx(format);
        
        List stories = new ArrayList();
        
        edit = true;
        
        String outString = loadTextFile(file, encoding);
        
        LinkedHashMap skeleton = null;
        
        if (regExp.length() > 0) {
            
            skeleton = new LinkedHashMap();
            
            outString = getContent(outString, skeleton, regExp);
        }
        
        stories.add(outString);
        
        if (skeleton != null && skeleton.size() > 0) {
            
            skeletons.add(skeleton);
            
            edit = false;
        }
 
        GapContent gap = new GapContent(outString.length());
        
        this.doc = new ParagraphStyledDocument(gap, new StyleContext());
              
        String path = file.getPath();
        
        String name = file.getName();
        
        this.doc.putProperty("file", file);   
        this.doc.putProperty("path", path); 
        this.doc.putProperty("name", name); 
       
        List docs = topui.getResourceLoader().getDocumentLoaderList();
        
        // The contains check keeps a file that is opened again from being listed twice.
        if (!docs.contains(path)) {
            
            docs.add(path);
        }
        
        openEditorTab(this.doc);
    
        int i = 0;
        
     	Iterator it = stories.iterator();
        while (it.hasNext()) {
            String story = (String) it.next();
            
            insertStringTags(this.doc, story);
        }
     
        this.doc.setContents();
        
        this.setDocumentProperties(this.doc);
        
        JTextPane pane = this.getTextPane();
        
        // getTextPane may return null, so the caret move is guarded.
        if (pane != null)
            
            pane.setCaretPosition(0);
      
    }
    
    /**
     * Walks the format matches in order, with to holding the end of the previous match. Markup is
     * collected in inline; when non-blank text follows, inline is stored in the skeleton under a
     * new tag, and the tag and the text go to content. inline then restarts with the current
     * match. The returned string holds only tags and text, while the skeleton keeps the rest. Ids
     * start at 1 and rise by one per segment.
     */
    @Override
    String getContent(String xhtml, LinkedHashMap skeleton, String format) {
               
        boolean xml = false;
        // DOTALL lets a match span lines, and CASE_INSENSITIVE applies to the whole format
        // expression.
        Pattern p = Pattern.compile(format , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = p.matcher(xhtml);
        StringBuffer content = new StringBuffer();
        String group = "";
        int from = 0;
        int to = 0;
        int index = 1;
        // FIFO queue of comment lines: each tag created later takes the oldest queued one, not
        // necessarily the one from the match just seen.
        ArrayDeque ad = new ArrayDeque();
        StringBuffer inline = new StringBuffer();
        
        while (matcher.find()) {          
            
            from = matcher.start();    
                     
            group = matcher.group();    
            
            String c = group.trim();
            
            // The last line of the trimmed match is queued as a comment with its arrow shortened,
            // e.g. a trimmed match "3\n00:01 --> 00:02" queues "00:01 - 00:02". A match with no
            // inner newline queues nothing.
            int i = c.lastIndexOf((int) '\n');
            
            if (i != -1) {
                
                String comment = c.substring(i+1);
                
                comment = comment.replace("-->", "-");
                
                ad.add(comment);
            }               
            
            // No text since the previous match, which is also true for a match at offset 0 because
            // to starts at 0, so the match only extends the pending markup.
            if (to == from) {
                
                inline.append(group);
                
                to = matcher.end();
                
                continue ;
            }
                
            String match = xhtml.substring(to, from);
                   
            // Whitespace-only gaps are not segments and are handled by the else branch.
            if (match.trim().length() > 0) {
                
                if (xml)
                    
                    match = XMLHelper.resolveEntitiesXML(match);
                
                int startformatIndex, endformatIndex;
                
                // style sums the formats still open at the end of inline, meaning their last
                // opening tag has no closing tag after it: bold 2, italic 4, underline 8. For
                // inline "<b><i>" this gives 6; for "<b></b><i>" it gives only 4, since the bold
                // was closed.
                int style = 0;
                
                String inlineLower = inline.toString().toLowerCase();
                
                // The long form <bold> is checked only when no <b> occurs at all.
                startformatIndex = inlineLower.lastIndexOf("<b>");
                        
                if (startformatIndex != -1) {
                    
                    endformatIndex = inlineLower.indexOf("</b>", startformatIndex);
                    
                    if (endformatIndex == -1)
                        
                        style = 2; // bold
                } else {
                
                    startformatIndex = inlineLower.lastIndexOf("<bold>");

                    if (startformatIndex != -1) {

                        endformatIndex = inlineLower.indexOf("</bold>", startformatIndex);

                        if (endformatIndex == -1)

                            style = 2; // bold
                    }
                }
                
                startformatIndex = inlineLower.lastIndexOf("<i>");
                        
                if (startformatIndex != -1) {
                    
                    endformatIndex = inlineLower.indexOf("</i>", startformatIndex);
                    
                    if (endformatIndex == -1)
                        
                        style += 4; // italic
                } else {
                    
                    // A prefix search, so a tag with attributes such as <italic style="x"> is
                    // found as well.
                    startformatIndex = inlineLower.lastIndexOf("<italic"); //without closing angle bracket

                    if (startformatIndex != -1) {

                        endformatIndex = inlineLower.indexOf("</italic", startformatIndex);

                        if (endformatIndex == -1)

                            style += 4; // italic
                    }
                }
                
                startformatIndex = inlineLower.lastIndexOf("<u>");
                        
                if (startformatIndex != -1) {
                    
                    endformatIndex = inlineLower.indexOf("</u>", startformatIndex);
                    
                    if (endformatIndex == -1)
                        
                        style += 8; // underline
                } else {
                    
                    startformatIndex = inlineLower.lastIndexOf("<underline"); //without closing

                    if (startformatIndex != -1) {

                        endformatIndex = inlineLower.indexOf("</underline", startformatIndex);

                        if (endformatIndex == -1)

                            style += 8; // underline
                    }
                }
                
                
                // Subscript, superscript and strikethrough assign rather than add, so each
                // replaces any bold, italic or underline value, and the last one checked wins. For
                // example, open <b> and <s> give 20.
                startformatIndex = inlineLower.lastIndexOf("<sub>");
                        
                if (startformatIndex != -1) {
                    
                    endformatIndex = inlineLower.indexOf("</sub>", startformatIndex);
                    
                    if (endformatIndex == -1)
                        
                        style = 16; // subscript
                }
                
                startformatIndex = inlineLower.lastIndexOf("<sup>");
                        
                if (startformatIndex != -1) {
                    
                    endformatIndex = inlineLower.indexOf("</sup>", startformatIndex);
                    
                    if (endformatIndex == -1)
                        
                        style = 18; // superscript
                }
                
                startformatIndex = inlineLower.lastIndexOf("<s>");
                        
                if (startformatIndex != -1) {
                    
                    endformatIndex = inlineLower.indexOf("</s>", startformatIndex);
                    
                    if (endformatIndex == -1)
                        
                        style = 20; // strikethrough
                }
                
                StringBuilder typebuilder = new StringBuilder();
                
                String equivtext = null;
                
                // Unless isNoBreak accepts the pending markup, the tag is typed as a break and
                // given a single space as equivalent text.
                if (!isNoBreak(inline.toString().toLowerCase())) {
                    
                    typebuilder.append("break");
                    
                    equivtext = " ";
                }
                
                // When createStyleAttribute returns null, the style is left out of ctype but still
                // stored in styles.
                if (style > 0) {
                    
                    String s = this.createStyleAttribute(style);
                    
                    if (s != null) {
                
                        if (typebuilder.length() > 0)

                            typebuilder.append(';');

                        typebuilder.append(s);
                    }
                }
                
                // For id 3 with a break and style attribute S, this builds <x id="3"
                // ctype="x-break;S" equiv-text=" "/>; with neither, it builds just <x id="3"/>.
                StringBuilder tagbuilder = new StringBuilder("<x id=\"");
                
                tagbuilder.append(index);
                
                tagbuilder.append("\"");
                
                if (typebuilder.length() > 0) {
                    
                    tagbuilder.append(" ctype=\"x-");
                    
                    tagbuilder.append(typebuilder);
                    
                    tagbuilder.append("\"");
                }
                
                if (equivtext != null) {
                    
                    tagbuilder.append(" equiv-text=\"");
                    
                    tagbuilder.append(equivtext);
                    
                    tagbuilder.append("\"");
                }
                
                tagbuilder.append("/>");
                
                String tags = tagbuilder.toString();       
                
                // The tag string is the key for skeleton, styles and comments alike; the rising
                // index keeps it unique within one call.
                skeleton.put(tags, inline.toString());
                
                styles.put(tags, style);
                
                if (!ad.isEmpty()) {
                    
                    String comment = (String) ad.removeFirst();
                    
                    comments.put(tags, comment);
                }
                
                // inline is emptied only after being stored, and is then seeded with the current
                // match, which precedes the text of the next segment.
                inline.setLength(0);
                
                content.append(tags);
                
                content.append(match);
                
                inline.append(group);
                
                index++;                
            } else { // not segmentable

                // Whitespace before the first segment is dropped, while later whitespace gaps are
                // kept in the skeleton between the markup pieces.
                if (match.length() > 0 && content.length() > 0)                     
                    inline.append(match);                   
                        
                inline.append(group);
            } 
            
            to = matcher.end();          
         
        }
        
        // Markup left after the last segment gets a closing break tag with the next unused id.
        if (inline.length() > 0) {
            
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";            

            skeleton.put(tags, inline.toString());

            content.append(tags);
            
            if (!ad.isEmpty()) {
                    
                String comment = (String) ad.removeFirst();

                comments.put(tags, comment);
            }
        }
        
        
        // Text after the last match is emitted as content followed by a tag whose skeleton entry
        // is empty. index is raised first so this id differs from the closing tag above.
        if (to < xhtml.length()) {
            
            index++;
            
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
                        
            skeleton.put(tags, "");

            content.append(xhtml.substring(to));
            
            content.append(tags);
            
            if (!ad.isEmpty()) {
                    
                String comment = (String) ad.removeFirst();

                comments.put(tags, comment);
            }
        }    
        
        return content.toString();
    }
    
    public Map getCommentsMap() {
        
        return comments;
    }
    
    @Override
    public String getSegmentationRule() {
     
        // Reluctant matching, so each placeholder made by getContent matches on its own rather
        // than as one span from the first tag to the last.
        return "<x.+?/>";
    }
    


    /**
     * Builds the target text through the Project, using the unclean variant when isUncleaned is
     * set, and writes it as a file. With no spath, the file goes into the source folder under the
     * localized PREVIEW name plus the source extension, and is then shown in the resource view.
     * With an spath, the file is only written there.
     */
    @Override
    public void preview(Project pr, String spath) {
        
        Document sdoc = getDocument();
        
        String path = (String) sdoc.getProperty("path");
        
        String prev = null;
        
        if (isUncleaned) {
            
            prev = pr.previewUnclean(sdoc);
        } else 
        
            prev = pr.preview(sdoc);
        
        if (prev != null && path != null) { 
            
            // Turns every newline, together with any carriage returns right before it, into CRLF,
            // e.g. "a\r\r\nb\nc" becomes "a\r\nb\r\nc".
            prev = prev.replaceAll("\r*\n", "\r\n");
        
            PlainDocument tdoc = new PlainDocument();

            try {

                // A failed insert is only logged, and the method goes on to save.
                tdoc.insertString(0, prev, null);
            } catch (BadLocationException ex) {

                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            File file = new File(path);

            String name = file.getName();

            String extention = null;
            
            int i;
            
            // The extension keeps its dot and is lowercased, e.g. "Movie.EN.SRT" gives ".srt"; a
            // name with no dot gives an empty extension.
            if ((i = name.lastIndexOf(".")) != -1) {

                extention = name.substring(i, name.length()).toLowerCase();
            } else 

                extention = ""; 
        
            String parent = file.getParent();

            String prevFilePath;
            
            if (spath == null) {
                
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            
            } else {
                
                // spath is lowercased before the check, so "out.SRT" already ends in ".srt" and is
                // used unchanged; an empty extension always matches.
                if (spath.toLowerCase().endsWith(extention))
                    
                    prevFilePath = spath;
                else
                
                    prevFilePath = spath + extention;
                
                // Compared case-insensitively with the source path; on a match nothing is written.
                if (prevFilePath.equalsIgnoreCase(path)) {
                    
                    // user has made a save as attempt on the original source language file
                    
                    JOptionPane.showMessageDialog(this.topui, "Never overwrite the original source language document!");
                    
                    return;
                } 
            }
            
            File previewFile = new File(prevFilePath);
            
            boolean save = this.saveFile(previewFile, tdoc); 
            
            // Only the automatic preview (spath null) is opened in the viewer; a save to a given
            // path that succeeds just returns.
            if (!save) {// error
                
                // fall back to the alternative preview
                
                this.preview2(pr, spath);           
            } else if (spath == null) { // just view it
                
                this.topui.getResourceView().viewFile(previewFile);              
            }
                      
        }
    }
    
    /**
     * Writes the file the same way as preview, but takes its text from Project.preview2. It
     * returns at once when isUncleaned is set, and unlike preview it has no fallback when saving
     * fails.
     */
    @Override
    public void preview2(Project pr, String spath) {
        
        Document sdoc = getDocument();
        
        String path = (String) sdoc.getProperty("path");
        
        String prev = null;
        
        if (isUncleaned) {
            
            return;
        } else 
        
            prev = pr.preview2(sdoc);
        
        if (prev != null && path != null) { 
            
            prev = prev.replaceAll("\r*\n", "\r\n");
        
            PlainDocument tdoc = new PlainDocument();

            try {

                tdoc.insertString(0, prev, null);
            } catch (BadLocationException ex) {

                Logger.getLogger(TextDocument.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            File file = new File(path);

            String name = file.getName();

            String extention = null;
            
            int i;
            
            if ((i = name.lastIndexOf(".")) != -1) {

                extention = name.substring(i, name.length()).toLowerCase();
            } else 

                extention = ""; 
        
            String parent = file.getParent();

            String prevFilePath;
            
            if (spath == null) {
                
                prevFilePath = parent + AppPreferences.fs + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW") + extention;
            
            } else {
                
                if (spath.toLowerCase().endsWith(extention))
                    
                    prevFilePath = spath;
                else
                
                    prevFilePath = spath + extention;
                
                if (prevFilePath.equalsIgnoreCase(path)) {
                    
                    // user has made a save as attempt on the original source language file
                    
                    JOptionPane.showMessageDialog(this.topui, "Never overwrite the original source language document!");
                    
                    return;
                } 
            }
            
            File previewFile = new File(prevFilePath);
            
            boolean save = this.saveFile(previewFile, tdoc); 
            
            if (save) // just view it
                
                if (spath == null)
                
                    this.topui.getResourceView().viewFile(previewFile);              
                      
        }
    } 
}
