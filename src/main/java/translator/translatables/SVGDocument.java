/*
 * Turns an SVG file into a translatable document. loadFile and openFile read the file, run
 * getContent when the format has a regular expression, and fill a ParagraphStyledDocument;
 * openFile also registers the path and shows an editor tab. getContent scans the format matches,
 * splits each match again at tags and paragraph separators, and turns every non-blank text run
 * into a numbered <x .../> placeholder followed by the run. The skeleton entry for each
 * placeholder holds the markup that came before it, and getContent also sets isXML and resolves
 * XML entities in the text runs.
 */
package translator.translatables;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

import translator.FormatChooser;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

/*
 * SVGDocument.java
 *
 * Translatable of SVG documents
 * 
 */
public class SVGDocument extends TextDocument implements Translatable {

    /**
     * An empty format expression leaves the file as one plain story with edit true. A non-empty
     * skeleton is added to skeletons and clears edit.
     */
    @Override
    public void loadFile(File file, String format, String encoding) {
        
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
            
        Iterator it = stories.iterator();
        
        while (it.hasNext()) {
            
            String story = (String) it.next();
            
            insertStringTags(this.doc, story);         
        }      
        
        this.doc.setContents();
        
        this.setDocumentProperties(this.doc);
    }
    
    /**
     * Does what loadFile does, then adds the path to the loader list once and opens an editor tab
     * before the text is inserted. It sets the caret to 0 when a pane exists.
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
        
        if (!docs.contains(path)) {
            
            docs.add(path);
        }
        
        openEditorTab(this.doc);
    
     	Iterator it = stories.iterator();
     	
        while (it.hasNext()) {
            
            String story = (String) it.next();
            
            insertStringTags(this.doc, story);
        }    
    
        this.doc.setContents();
        
        this.setDocumentProperties(this.doc);
        
        JTextPane pane = this.getTextPane();
        
        if (pane != null)
            
            pane.setCaretPosition(0);
        
      
    }
    
    /**
     * Text outside format matches and all markup inside them collect in inline. Each non-blank
     * text run inside a match flushes inline into the skeleton under a new tag, and adds the tag
     * and the run to content. Ids start at 1 and rise by one per run.
     */
    @Override
    String getContent(String xhtml, LinkedHashMap skeleton, String format) {
        
        isXML = true;
        
        // Inner splitter matching either a run of paragraph separators (U+2029) or a single tag.
        String aaformat = "(\u2029)+|(<[^>]*>)";

        Pattern p = Pattern.compile(format , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        Pattern gp = Pattern.compile(aaformat , Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        
        Matcher matcher = p.matcher(xhtml);

        StringBuffer content = new StringBuffer();
        
        String group = "";
        
        int from = 0;
        
        int to = 0;
        
        int index = 1;
        
        // placeholders collector 
        
        StringBuffer inline = new StringBuffer();
        
        while (matcher.find()) {          

            from = matcher.start();    

            // Text between outer matches is never offered for translation; it goes straight into
            // the pending markup.
            inline.append(xhtml.substring(to, from));
                     
            group = matcher.group();    
            
            // group may contain several <tspan> splits
            
            Matcher gmatcher = gp.matcher(group);
            
            int from2 = 0;
            int to2 = 0;
            
            // Reset for each outer match: runs before the first "</tspan>" get break tags, and
            // later runs get a space as equivalent text. The test is an exact, case-sensitive
            // string comparison even though both patterns ignore case.
            boolean isBreak = true;
            
            // With index 1 and group "<text><tspan>Hi</tspan><tspan>Yo</tspan></text>",
            // "<text><tspan>" joins inline and "Hi" gets <x id="1" ctype="x-break"/> holding that
            // markup. Then "</tspan><tspan>" collects, "Yo" gets <x id="2" equiv-text=" "/>, and
            // "</tspan></text>" is left in inline.
            while (gmatcher.find()) {
               
                String subgroup = gmatcher.group();
                
                from2 = gmatcher.start();
                
                // A split at offset 0 has no text before it, so the tag or separator goes to
                // inline directly.
                if (from2 > 0) {
                    
                   String cont = group.substring(to2, from2); // text between tags
                   
                   cont = XMLHelper.resolveEntitiesXML(cont);
                   
                   String tags;
                   
                   if (isBreak) {

                       // The tag uses index before the increment below, so it names the run about
                       // to be stored.
                       tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
                       
                   } else {
                       
                        tags = "<x id=\"" + index + "\" equiv-text=\" \"/>";
                   }
                   
                   // Blank runs are not segments and stay in the markup together with the split
                   // that follows.
                   if (cont.trim().length() > 0) { // an item to translate
                       
                       index++;

                        skeleton.put(tags, inline.toString());

                        content.append(tags);
                   
                        content.append(cont);
                        
                        inline.setLength(0);
                   } else {
                       
                        inline.append(cont);
                    }
                   
                   inline.append(subgroup);
                   
                   if (subgroup.equals("</tspan>"))
                       
                       isBreak = false;
                } else {
   
                    inline.append(subgroup);
                }       
                
                to2 = gmatcher.end();
            }       
            
            to = matcher.end();             
        }
        
        // Trailing text after the last match joins any pending markup under a final break tag with
        // the next unused id.
        if (to < xhtml.length()) {
            
            inline.append(xhtml.substring(to));
                   
            String tags = "<x id=\"" + index + "\" ctype=\"x-break\"/>";
                        
            skeleton.put(tags, inline.toString());
            
            inline.setLength(0);

            content.append(tags);
        }    
        
        return content.toString();
    }
    
}
