/*
 * Pulls translatable text out of a PowerPoint package, which is a zip archive, and loads it into
 * an editor document. The text comes from slide, comment, notes slide and chart parts, plus
 * diagram data in loadFile only. The parts are read in natural name order and each is passed to
 * getContent. getContent matches the format regex against the XML and replaces each stretch of
 * markup with an inline <x id=.../> tag. It stores the replaced markup in a per-part skeleton map
 * and the run's style in styles. The tagIndex field carries the last tag id from one getContent
 * call to the next, so ids stay unique across parts and the first tag of each later part is marked
 * as a page start.
 */
package translator.translatables;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JTextPane;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

import translator.AppPreferences;
import translator.FormatChooser;
import translator.NaturalOrderComparator;
import translator.Translatable;
import translator.XMLHelper;
import translator.text.ParagraphStyledDocument;

public class MSOfficePPDocument extends ZipDocument implements Translatable {
 
    /**
     * Last tag id used by getContent. Each call reads it at the start and writes it back at the
     * end, so resetting it between parts of one file would reuse ids and lose the page markers.
     */
    int tagIndex=0;
    /**
     * Replacement lang attribute such as lang="de-DE", built from the target-language filter. It
     * stays null when there is no filter or the code has no hyphen, and then run languages are
     * left as they are.
     */
    private String targetLanguage; 
    
    public MSOfficePPDocument(){
        isPowerPoint=true;
    }
    /**
     * Builds the document without showing it. Unlike openFile it also reads ppt/diagrams/data
     * parts, and it neither registers the path nor moves a caret. zName is not read.
     */
    public void loadFile(File file, String format, String encoding, String zName, Map filters){
        setCustomFormatMap(format);
        String regExp = FormatChooser.getFormatRegEx(format);
        
        if(filters!=null){
    		Object type = filters.get("target-language");
    		if (type!=null) {
                    String language = type.toString();
                    // Only region-qualified codes are used: "fr" is ignored, while "fr-CA" gives
                    // lang="fr-CA".
                    if(language.indexOf('-')!=-1)
                        targetLanguage="lang=\""+ language+"\"";        
		}      
        }

                
        ZipFile zipfile;
        try {
            // A file that cannot be opened as a zip stops loading with a status-bar message, and
            // doc is not rebuilt.
            zipfile = new ZipFile (file);
        } catch (ZipException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        } catch (IOException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        }
        Enumeration entries= zipfile.entries();
        List<ZipEntry> zipentries = Collections.list(entries);
        if(zipentries.size()>1){
            // Natural order compares embedded numbers, so slide2.xml sorts before slide10.xml and
            // the text follows slide order rather than plain string order.
            Collections.sort(zipentries, new NaturalOrderComparator() {
                @Override
                public int compare(Object o, Object o2) {
                    ZipEntry ze1 = (ZipEntry) o;
                    ZipEntry ze2 = (ZipEntry) o2;
                    String n1=ze1.getName();
                    String n2=ze2.getName();
                    return super.compare(n1,n2);
                }
            });
        }
        List<String> stories = new ArrayList<>();
        int len=0;
        for(ZipEntry zipentry: zipentries){
            String sheetname=zipentry.getName();
            String sheetString = null;
            String zipname=null;
            if(sheetname.startsWith("ppt/slides/slide") || sheetname.startsWith("ppt/comments/comment") || sheetname.startsWith("ppt/notesSlides/notesSlide") || sheetname.startsWith("ppt/charts/chart") 
                    || sheetname.startsWith("ppt/diagrams/data")){
                      

                zipname = sheetname;
                sheetString = loadZipFile(zipfile, zipname,encoding);
                
            
                LinkedHashMap skeleton = null;
                // With an empty format regex nothing is extracted and every part is skipped.
                if(regExp.length()>0){
                    skeleton = new LinkedHashMap();
                    sheetString = getContent(sheetString, skeleton, regExp);
                    // Parts for which getContent returns "" are dropped, which keeps skeletons,
                    // stories and zipNames index-aligned over only the parts that gave text.
                    if(sheetString.trim().length()>0){
                        // The summed length is the initial size given to the GapContent below.
                        len+=sheetString.length();
                        skeletons.add(skeleton);
                        stories.add(sheetString); 
                        zipNames.add(zipname);
                    }
                }        
       
         
            }                
        }
        // The archive is closed before the document is built, since every part's text is already
        // held in stories.
        try {
            zipfile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        GapContent gc = new GapContent(len);
        doc = new ParagraphStyledDocument(gc, new StyleContext());
        
        String path = file.getPath();
        String name = file.getName();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);
 

            
        // Stories are inserted in the same order they were added to skeletons and zipNames.
        for(String aContent: stories){
            insertStringTags(doc, aContent);
        } 
        doc.setContents();
        setDocumentProperties(doc);
    }
    /**
     * Same extraction as loadFile but without diagram data parts, and the result is shown. The
     * path is added once to the resource loader's document list, and the editor tab is opened
     * before text is inserted. The caret then goes back to the start.
     */
    public void openFile(File file, String format, String encoding, String zName, Map filters){
        setCustomFormatMap(format);
        String regExp = FormatChooser.getFormatRegEx(format);
        
        if(filters!=null){
    		Object type = filters.get("target-language");
    		if (type!=null) {
                    String language = type.toString();
                    if(language.indexOf('-')!=-1)
                        targetLanguage="lang=\""+ language+"\"";        
		}      
        }

                
        ZipFile zipfile;
        try {
            zipfile = new ZipFile (file);
        } catch (ZipException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        } catch (IOException ex) {
            Logger.getLogger(ZipDocument.class.getName()).log(Level.SEVERE, null, ex);
            statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE"));
            return;
        }
        Enumeration entries= zipfile.entries();
        List<ZipEntry> zipentries = Collections.list(entries);
        if(zipentries.size()>1){
            Collections.sort(zipentries, new NaturalOrderComparator() {
                @Override
                public int compare(Object o, Object o2) {
                    ZipEntry ze1 = (ZipEntry) o;
                    ZipEntry ze2 = (ZipEntry) o2;
                    String n1=ze1.getName();
                    String n2=ze2.getName();
                    return super.compare(n1,n2);
                }
            });
        }
        List<String> stories = new ArrayList<>();
        int len=0;
        for(ZipEntry zipentry: zipentries){
            String sheetname=zipentry.getName();
            String sheetString = null;
            String zipname=null;

            if(sheetname.startsWith("ppt/slides/slide") || sheetname.startsWith("ppt/comments/comment") || sheetname.startsWith("ppt/notesSlides/notesSlide") || sheetname.startsWith("ppt/charts/chart")){
     
                zipname=sheetname;
                sheetString = loadZipFile(zipfile, zipname, encoding);
                
            
                LinkedHashMap skeleton = null;
                if(regExp.length()>0){
                    skeleton = new LinkedHashMap();
                    sheetString = getContent(sheetString, skeleton, regExp);
                    if(sheetString.trim().length()>0){
                        len+=sheetString.length();
                        skeletons.add(skeleton);
                        stories.add(sheetString); 
                        zipNames.add(zipname);
                    }
                }        
            }                
        }
        try {
            zipfile.close();
        } catch (IOException ex) {
            Logger.getLogger(IndesignIDMLDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        GapContent gc = new GapContent(len);
        doc = new ParagraphStyledDocument(gc, new StyleContext());
        
        String path = file.getPath();
        String name = file.getName();
        doc.putProperty("file", file);
        doc.putProperty("path", path);
        doc.putProperty("name", name);
 
       String zipnamestr = path;
        List<String> zipnames = topui.getResourceLoader().getDocumentLoaderList();
        // The contains check keeps a reopened file from being listed twice.
        if(!zipnames.contains(zipnamestr))
                zipnames.add(zipnamestr);

        openEditorTab(doc);
            
        for(String aContent: stories){
            insertStringTags(doc, aContent);
        } 
        doc.setContents();
        setDocumentProperties(doc);        
        JTextPane textPane = getTextPane();
        // The caret is set only when getTextPane returns a pane.
        if(textPane!=null)
            textPane.setCaretPosition(0);
    }
    
    /**
     * Turns one XML part into tagged text. Matches with no text between them build up in
     * tagBuffer. When non-blank text follows, that markup is stored in skeleton under a fresh tag,
     * the tag and the entity-resolved text go into the result, and the current match starts the
     * next buffer. Run properties update a style mask (2 bold, 4 italic, 8 underline) and a colour
     * that go into the tag's ctype.
     */
    @Override
    String getContent(String sheetString, LinkedHashMap skeleton, String aformat){
        isXML=true; 
        // Matches the first lang attribute of a run-properties tag so it can be replaced with
        // targetLanguage.
        Pattern languageRegex = Pattern.compile("lang=\".+?\"");
        
        // compile the format pattern
        Pattern pattern = Pattern.compile(aformat,Pattern.CASE_INSENSITIVE|Pattern.DOTALL);
        Matcher matcher = pattern.matcher(sheetString);        
        StringBuffer content = new StringBuffer();      
        String consGroup = "";
        String lastGroup = "";
        int lastpoint=0, consPoint=0;
        // Ids continue from the previous part. A non-zero start means an earlier part already
        // produced tags, so this part's first tag is marked "page".
        int tagId=tagIndex;
        boolean cellContains=false;
        boolean isPageBr=false; 
        if (tagId>0)
            isPageBr=true;
        tagId++;
        StringBuffer tagBuffer = new StringBuffer();
        StringBuffer formatBuffer = new StringBuffer();
        StringBuffer collapsedBuffer = new StringBuffer();
        // wordStyle is -1 while text may still be merged with the next run. It is 0 after a
        // paragraph end or line break, which blocks merging across that break.
        int wordStyle=-1;
        int currentWordStyle=0;
        String wordFcolor=null;
        boolean styleChanged=false, isSpace=false;
        // waitingFcolor holds the whole colour tag of the current run, and colorChanged says
        // whether this run set one. atarget is true only between <a:p> and </a:p>, the only place
        // colour tags are read.
        String waitingFcolor=null;
        boolean colorChanged=false;
        boolean atarget = false;

      
        
        // for each match, if there is no different match after this match,
        // replace the contents of this match with a tag number
        while (matcher.find ()) {
            lastpoint = matcher.start ();
            consGroup = matcher.group();

           if(consGroup.startsWith("<a:rPr")){

               //replace the lang attribute with the target language
               if(targetLanguage!=null){
                   Matcher languageMatch = languageRegex.matcher(consGroup);
                   consGroup = languageMatch.replaceFirst(targetLanguage);                   
               }

               // The value's first character is four past the match of " b=" (space, letter,
               // equals, quote), so b="1" counts as bold and b="0" does not. The same offset is
               // used for i and u.
               int p = consGroup.indexOf(" b=");
               if(p!=-1){
                   if(consGroup.charAt(p+4)!='0'){
                       // Bold sets the mask to 2 rather than adding to it, so italic or underline
                       // bits carried from an earlier run are dropped.
                       if(currentWordStyle==2||currentWordStyle==14){
                           currentWordStyle=2;
                       }else{
                           styleChanged=true;
                           currentWordStyle=2;
                       }
                   }
               }    
               p = consGroup.indexOf(" i=");
               if(p!=-1){
                   // Italic adds 4 unless the mask is exactly 4. For example, b="1" i="1" takes
                   // the mask from 0 to 2 and then to 6.
                   if(consGroup.charAt(p+4)!='0'){
                       if(currentWordStyle!=4){
                           styleChanged=true;
                           currentWordStyle+=4;
                       }else{
                           currentWordStyle=4;
                       }
                   }
               }  
               p = consGroup.indexOf(" u=");
               if(p!=-1){
                   // Underline counts unless its value starts with 'n' (u="none"). Adding 8 to 6
                   // gives 14 for bold, italic and underline.
                   if(consGroup.charAt(p+4)!='n'){
                       if(currentWordStyle!=8){
                           styleChanged=true;
                           currentWordStyle+=8;
                       }else{
                           currentWordStyle=8;
                       }
                   }
               }

           }else if(consGroup.startsWith("<a:t")){ 
               // Index 4 is the character after "<a:t", so only <a:t> or <a:t ...> qualify, not
               // longer element names sharing that prefix.
               char next = consGroup.charAt(4);
               if(next=='>'||next==' '){
                   //a run without its own color ends the previous color
                   if(waitingFcolor!=null && !colorChanged){
                       waitingFcolor=null;
                       styleChanged=true;
                   }
               }
           }else if(consGroup.equals("</a:r>")){
               // Each run must set its colour again. Clearing the flag here lets the next <a:t>
               // spot a run with no colour of its own.
               colorChanged=false;                
           }else if(consGroup.equals("</a:bodyPr>")){
               // Any style gathered before the end of the body properties is discarded, so the
               // first run starts from 0.
               currentWordStyle=0;
               
           }else if(consGroup.equals("<a:p>")){
               //new paragraph (resets the previous color)
               atarget=true;
               waitingFcolor=null;
               colorChanged=false;
               
           }else if(consGroup.equals("</a:p>") || consGroup.equals("<a:br/>")){
               // Setting wordStyle to 0 stops the next run from being merged into text before the
               // break.
               wordStyle=0;
               currentWordStyle=0;
               atarget=false;
               
           }else if(atarget){
               boolean isColorGroup= false;               
               if(consGroup.startsWith("<a:srgbClr") || consGroup.startsWith("<a:solidFill")){
                   isColorGroup=true;
               }   
               if(isColorGroup){
                   // Colours with a leading alpha byte are cut to six digits: val="FF112233" has 8
                   // characters and becomes 112233, while val="112233" is kept as is.
                   int p1 = consGroup.indexOf("val=\"");
                   if(p1!=-1){
                       int p2 = consGroup.indexOf('\"', p1+5);
                       if(p2!=-1){
                           String fcolor=consGroup.substring(p1+5, p2);
                           if(fcolor.length()>7)
                               fcolor=fcolor.substring(2);
                           wordFcolor=fcolor;
                       }
                   }                   
                   // A colour tag whose text differs from the last one forces a new tag instead of
                   // a merge.
                   if(waitingFcolor==null || !consGroup.equals(waitingFcolor)){
                       styleChanged=true;
                   }
                   waitingFcolor=consGroup;                   
                   colorChanged=true;
               }    

           }
           

            // No text lies between the previous match and this one, so this markup simply joins
            // the pending buffers.
            if(consPoint == lastpoint){
                tagBuffer.append(consGroup);
                formatBuffer.append(consGroup);
                consPoint = matcher.end();
            }
            else{//we are in a different point
                // Text between the end of the previous markup and the start of this match.
                String textString = sheetString.substring(consPoint, lastpoint);
                String previousGroup = formatBuffer.toString();
                //we have to consider wordstyles expressed from previous fomatbuffer in case a new style is introduced
                if(currentWordStyle>0){
                    // Pending markup with no bold, italic or underline attribute and no hyperlink
                    // marker means the style from an earlier run no longer applies, so the mask is
                    // cleared.
                    if(formatBuffer.indexOf(" b=")==-1 && formatBuffer.indexOf(" i=")==-1 && formatBuffer.indexOf(" u=")==-1 
                        && formatBuffer.indexOf("<w:hlink ")==-1 && formatBuffer.indexOf("<w:rStyle w:val=\"Hyperlink\"")==-1){
                        currentWordStyle=0;   
                        styleChanged=true;
                    }
                }
                

               
                //inner sequences are collapsed only for cleaned documents
                if(!isUncleaned){
                    // A merge happens only when the buffered markup begins with a run boundary and
                    // neither style nor colour changed. The text then goes to collapsedBuffer with
                    // no tag of its own, and the boundary markup stays in tagBuffer for the next
                    // tag.
                    if(!styleChanged && wordStyle==-1){
                        if(textString.length()>0 && previousGroup.startsWith("</a:t></a:r><a:r")){
                            textString = XMLHelper.resolveEntitiesXML(textString);
                            collapsedBuffer.append(textString);
                            formatBuffer.setLength(0);
                            tagBuffer.append(consGroup);
                            formatBuffer.append(consGroup);
                            consPoint = matcher.end();
                            styleChanged=false;
                            lastGroup=consGroup;
                            continue;
                        }            
                    }
                }                
                // Only non-blank text gets a tag. Gaps that are whitespace only are handled in the
                // else branch.
                if(textString.trim().length()>0){
                    if(!cellContains)
                      cellContains=true;
                    textString = XMLHelper.resolveEntitiesXML(textString);                             
                    StringBuilder tagsAttr = new StringBuilder();
                    String equivtext=null;
                    if(isPageBr){
                        tagsAttr.append("page");
                        isPageBr=false;
                    }else if(AppPreferences.segmentTags || isBreak(tagBuffer)){
                        tagsAttr.append("break");
                        equivtext=" ";
                    }
                    if(currentWordStyle>0){
                        String wstyle = createStyleAttribute(currentWordStyle);
                        if(wstyle!=null){
                            if(tagsAttr.length()>0)
                                tagsAttr.append(';');
                            tagsAttr.append(wstyle);
                        }
                    }
                    if(wordFcolor!=null){
                        if(tagsAttr.length()>0)
                            tagsAttr.append(';');
                        tagsAttr.append("fcolor:"+wordFcolor);
                        // A colour is written once, on the first tag after it was read.
                        wordFcolor=null;
                    }                    
                 
                    // For example, a break before text coloured FF0000 with no style gives <x
                    // id="7" ctype="x-break;fcolor:FF0000" equiv-text=" "/>.
                    StringBuilder tag = new StringBuilder("<x id=\"");
                    tag.append(tagId);
                    tag.append("\"");
                    if(tagsAttr.length()>0){
                        tag.append(" ctype=\"x-");
                        tag.append(tagsAttr);
                        tag.append("\"");
                    }           
                    if(equivtext!=null){
                        tag.append(" equiv-text=\"");
                        tag.append(equivtext);
                        tag.append("\"");
                    }
                    tag.append("/>");
                    
                    String aTagString = tag.toString();
                    tagId++;
                    //put current memory buffer to hash
                    skeleton.put(aTagString, tagBuffer.toString());       
                    //put wordStyle to hash
                    styles.put(aTagString,currentWordStyle);
                    tagBuffer.setLength(0);
                    formatBuffer.setLength(0);
                    
                    // Merged text from earlier runs goes before the new tag, because it belongs to
                    // the segment that precedes it.
                    if(collapsedBuffer.length()>0){
                        content.append(collapsedBuffer.toString());
                        collapsedBuffer.setLength(0);
                    }
                    content.append(aTagString);
                    content.append(textString);
                    //start a new tag sequence
                    tagBuffer.append(consGroup);
                    formatBuffer.append(consGroup);     
                    
                    styleChanged=false;
                    wordStyle = -1;
                    isSpace=false;
                }else{
                    // Whitespace between markup is kept inside the markup buffer once any text has
                    // been written. Before the first tag it is dropped.
                    if(textString.length()>0 && content.length()>0){
                        tagBuffer.append(textString);
                    }
                    tagBuffer.append(consGroup);
                    formatBuffer.append(consGroup);  
                }
                consPoint = matcher.end();
            }   
            lastGroup=consGroup;
        }
        // tagIndex is not updated on this path, so the next part continues from the same id.
        if(!cellContains){
            //no text found
            return "";
        }
        if(collapsedBuffer.length()>0){
            content.append(collapsedBuffer.toString());
            collapsedBuffer.setLength(0);

        }
        // Markup after the last text becomes a closing break tag, so the part's trailing XML is
        // still kept in skeleton.
        if(tagBuffer.length()>0){
            //new tag to remaining buffer
             String aTagString = "<x id=\"" + tagId + "\" ctype=\"x-break\"/>";        
            //put remaining sequence from memory buffer to hash
            skeleton.put(aTagString, tagBuffer.toString());     
            //put word style to hash
            styles.put(aTagString,currentWordStyle);
            content.append(aTagString);
        }
        // The next part starts at this id plus one, because of the increment near the top of the
        // method.
        tagIndex=tagId;
        return content.toString();
    }

    /**
     * Returns true when the buffered markup holds a closing paragraph, a line break, or a closing
     * Data, t, p:cm or c:v element. Any of these makes the next tag a break.
     */
    boolean isBreak(StringBuffer group){
        boolean br=false;
        if(group.indexOf("</a:p>")!=-1 
            || group.indexOf("<a:br/>")!=-1 
            || group.indexOf("</Data>")!=-1
            || group.indexOf("</t>")!=-1 
            || group.indexOf("</p:cm>")!=-1
            || group.indexOf("</c:v>")!=-1
            )
            br=true;
        return br;
    }

}
