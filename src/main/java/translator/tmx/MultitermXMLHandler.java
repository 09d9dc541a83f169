/*
 * Reads a MultiTerm XML glossary export and adds each concept that has both a source and a target
 * term to a memory. The constructor cuts the memory's language codes at the first '-' (for example
 * "en-US" becomes "en") and records the read-only flag. loadTextFile or loadZippedTextFile must
 * fill txtString before parse runs. parse scans that text with regular expressions rather than an
 * XML parser. It sends each source/target pair to the read-only unit map or, when the memory is
 * writable, to tmx.update.
 */
package translator.tmx;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import translator.XMLHelper;

public class MultitermXMLHandler
{  
    /**
     * Set only by parse, and only when the memory is read-only.
     */
    private TMXReadOnlyUnitMap romap;
    private String slang, tlang;
    
    Memory memory;
    boolean readOnly;
    TMX tmx;
    /**
     * The whole file's text; it stays null until a load method succeeds, and parse on a null value
     * fails when the matcher is created.
     */
    String txtString;
    String enc;
   
    public MultitermXMLHandler(Memory memory){
        
        this.memory = memory; 
        slang = memory.getSourceLangCode();
        int i = slang.indexOf('-');
        if(i != -1)
            slang = slang.substring(0, i);
        
        tlang = memory.getTargetLangCode();
        i = tlang.indexOf('-');
        if(i != -1)
            tlang = tlang.substring(0, i);
        
        readOnly = memory.isReadOnly();
        enc = memory.encoding;
        
    }
    /**
     * Reads the named zip entry and decodes it with the given encoding name. An IOException is
     * logged and leaves txtString unchanged.
     */
    public void loadZippedTextFile(ZipFile zfile, String name, String encoding){
        
        InputStream is = null;
        try {
            ZipEntry entry = zfile.getEntry(name);
            // The buffer is sized from the zip entry's declared size. Reads repeat until it is full,
            // so the whole entry is read.
            int size = (int)entry.getSize();
            is = zfile.getInputStream(entry);
            BufferedInputStream bis = new BufferedInputStream(is);
            
            byte[] buf = new byte[size];
            int off = 0;
            while(off < size){
                int n = bis.read(buf, off, size - off);
                // Stops early if the stream ends before the declared size; only the bytes actually
                // read are decoded.
                if(n < 0) break;
                off += n;
            }
            bis.close();
            // An unknown encoding name raises UnsupportedEncodingException, which is an
            // IOException, so it is logged here too.
            txtString = new String(buf, 0, off, encoding);
        } catch (IOException ex) {
            Logger.getLogger(MultitermXMLHandler.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            try {
                if(is != null)
                    is.close();
            } catch (IOException ex) {
                Logger.getLogger(MultitermXMLHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
    }
    /**
     * An unsupported encoding name falls back to UTF-8. The decoder replaces malformed or
     * unmappable bytes instead of failing, so a file with bad bytes still loads.
     */
    public void loadTextFile(File file, String encoding){
        
        FileInputStream fis = null;
        try {
            Charset charset; 
            if(Charset.isSupported(encoding))    
                charset = Charset.forName(encoding);
            else
                charset = Charset.forName("UTF-8");
            CharsetDecoder decoder = charset.newDecoder();
            decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            decoder.onMalformedInput(CodingErrorAction.REPLACE);
            
            fis = new FileInputStream(file);
            FileChannel fc = fis.getChannel();
            // The buffer is sized to the whole file and filled by one read; flip sets the limit to
            // the bytes read, so decode only sees those.
            int sz = (int) (fc.size());
            ByteBuffer bb = ByteBuffer.allocateDirect(sz);
            fc.read(bb);
            ((Buffer) bb).flip();
            CharBuffer cb = decoder.decode(bb);
            fc.close();
           
            txtString = cb.toString();
            
        } catch (IOException ex) {
            Logger.getLogger(MultitermXMLHandler.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            try {
                if(fis != null)
                    fis.close();
            } catch (IOException ex) {
                Logger.getLogger(MultitermXMLHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
    }
  
    public void parse(){
        
        tmx = memory.getTMX();
        if(readOnly)
            romap = (TMXReadOnlyUnitMap) tmx.getTUMap();
        
        String source;
        String target;
        String note;
        // Reluctant ".+?" makes each match end at the first closing tag after it. Only the
        // concept, language-group and language patterns get DOTALL; the term and descrip patterns
        // do not, so a term or description spanning lines is not found.
        String languageGroup = "<languageGrp>.+?</languageGrp>";
        String termformat = "<term>.+?</term>";
        String descripformat = "<descrip .+?</descrip>";
        String languageformat = "<language .+?((</language>)|(/>))";
        String conceptGroup = "<conceptGrp>.+?</conceptGrp>";
        Pattern conceptGroupP = Pattern.compile(conceptGroup, Pattern.DOTALL| Pattern.CASE_INSENSITIVE);
        
        Pattern languageGroupP = Pattern.compile(languageGroup, Pattern.DOTALL| Pattern.CASE_INSENSITIVE);
        Pattern languageP = Pattern.compile(languageformat, Pattern.DOTALL| Pattern.CASE_INSENSITIVE);
        Pattern termP = Pattern.compile(termformat, Pattern.CASE_INSENSITIVE);
        Pattern descripP = Pattern.compile(descripformat, Pattern.CASE_INSENSITIVE);
        Matcher conceptGroupMatcher = conceptGroupP.matcher(txtString);
        while(conceptGroupMatcher.find()){
            String conceptGrp = conceptGroupMatcher.group();
            // Source, target and note are reset for each concept, so values never carry over from
            // one concept to the next.
            source = null;
            target = null;
            note = null;
            Matcher langGrp = languageGroupP.matcher(conceptGrp);
            while(langGrp.find()){
                String sslang = null, ttlang = null;
                String langGroupText = langGrp.group();
                Matcher langMatcher = languageP.matcher(langGroupText);
                // Only the first language tag in a group is read. Its double-quoted lang value is
                // cut at '-' and compared with the source code first, ignoring case: lang="EN-GB"
                // with slang "en" gives "EN". A tag without lang=" skips the whole group.
                if(langMatcher.find()){
                    String langTag = langMatcher.group();
                    int si = langTag.indexOf("lang=\"");
                    if(si == -1) continue;
                    int ei = langTag.indexOf("\"", si+6);
                    String la = langTag.substring(si+6, ei);
                    int i = la.indexOf('-');
                    if(i != -1)
                        la = la.substring(0, i);
                    if(la.equalsIgnoreCase(slang)) sslang = la;
                    else if(la.equalsIgnoreCase(tlang)) ttlang = la;
                }
                Matcher termMatcher = termP.matcher(langGroupText);
                StringBuilder content = new StringBuilder();
                if(termMatcher.find()){
                    String termGroup = termMatcher.group();
                    // The offset 6 is the length of "<term>"; the text between the tags has its
                    // XML entities resolved before use.
                    int openIdx = termGroup.indexOf("<term>");
                    int closeIdx = termGroup.indexOf("</term>", openIdx);
                    if(closeIdx != -1){
                        termGroup = termGroup.substring(openIdx+6, closeIdx);
                        termGroup = XMLHelper.resolveEntitiesXML(termGroup);
                        content.append(termGroup);
                    }
                }
                Matcher descripMatcher = descripP.matcher(langGroupText);
                StringBuilder descrip = new StringBuilder();
                if(descripMatcher.find()){
                    String descripGroup = descripMatcher.group();
                    // The description text starts after the first '>' of its opening tag, which
                    // skips the tag's attributes.
                    int openIdx = descripGroup.indexOf(">");
                    int closeIdx = descripGroup.indexOf("</descrip>", openIdx);
                    if(closeIdx != -1){
                        descripGroup = descripGroup.substring(openIdx+1, closeIdx);
                        descripGroup = XMLHelper.resolveEntitiesXML(descripGroup);
                        descrip.append(descripGroup);
                    }
                }
                // A later group in the same language overwrites the term, while descriptions from
                // both languages pile up in note, separated by newlines.
                if(sslang != null && sslang.equalsIgnoreCase(slang)){
                    source = content.toString();
                    if(descrip.length() > 0){
                        if(note != null)
                            note += "\n"+descrip.toString();
                        else
                            note = descrip.toString();
                    }
                }else if(ttlang != null && ttlang.equalsIgnoreCase(tlang)){
                    target = content.toString();
                    if(descrip.length() > 0){
                        if(note != null)
                            note += "\n"+descrip.toString();
                        else
                            note = descrip.toString();
                    }
                }
            }
            // Concepts that lack either a source or a target term are dropped.
            if(source == null || target == null) continue;
            //add translation unit with source phrase, target phrase (both nonnull are checked), note
            if(readOnly){
                // A read-only unit gets only the two segments; the note is kept only on the
                // writable path.
                TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
                tu.setSegment(slang, source);
                tu.setSegment(tlang, target);
                romap.load(tu);
            }else{
                // A writable memory passes the note and its duplicates mode to tmx.update, and
                // setNewTU is called once for each pair sent.
                int dup = memory.getDuplicatesMode();
                tmx.update(source, target, note, null, null, dup);
                memory.setNewTU();
            }
        }//while
     }   

}
