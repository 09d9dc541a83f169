/*
 * Imports a plain-text translation memory whose units run from a <Seg ...> tag to a closing
 * </TrU>. setTXTString must run before parse, since parse matches against txtString. setTXTString
 * copies the file to a temporary file, frames it as an RTF document and reads it back through
 * Swing's RTFEditorKit. parse cuts the text into units and reads each unit's two language codes
 * from its Seg tags. It collects the text between tags as source and target, then loads each pair
 * into the read-only unit map or passes it to TMX.update, depending on the memory's read-only
 * flag.
 */
package translator.tmx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

public class TXTHandler
{
    /**
     * Assigned only by parse, and only when the memory is read-only.
     */
    private TMXReadOnlyUnitMap romap;
    /**
     * Memory language codes cut at the first '-', so "EN-GB" is kept as "EN"; unit languages are
     * cut the same way before they are compared with these.
     */
    private String slang, tlang;
    Memory memory;
    boolean readOnly;
    TMX tmx;
    String txtString;
    String enc;

    public TXTHandler(Memory memory)
    {
        this.memory = memory;
        slang = memory.getSourceLangCode();
        int i =  slang.indexOf('-');
        if(i!=-1)
            slang =  slang.substring(0,i);
        tlang = memory.getTargetLangCode();
        i =  tlang.indexOf('-');
        if(i!=-1)
            tlang =  tlang.substring(0,i);
        readOnly = memory.isReadOnly();
        enc = memory.encoding;
    }

    public void setTXTString(File file)
    {
        try
        {
            File temp = null;
            FileChannel srcChannel = new FileInputStream(file).getChannel();
            temp = File.createTempFile("tempTXT",".txt");
            FileChannel dstChannel = new FileOutputStream(temp).getChannel();

            dstChannel.transferFrom(srcChannel, 0, srcChannel.size());

            srcChannel.close();
            dstChannel.close();


            // The header goes at offset 0 and the closing brace at the original length, just past
            // the copied bytes, so the reader sees one RTF group.
            RandomAccessFile raf = new RandomAccessFile(temp, "rw");
            raf.seek(0);
            raf.writeBytes("{\\rtf1\\ansi \r\n");
            raf.seek(file.length());
            raf.writeBytes(" }");
            raf.close();


            FileInputStream fis = new FileInputStream(temp);
            // The temporary file is decoded with the memory's encoding before the RTF reader sees
            // it.
            InputStreamReader charReader = new InputStreamReader(fis, enc);
            BufferedReader br = new BufferedReader(charReader);
            DefaultStyledDocument styledDoc = new DefaultStyledDocument();
            RTFEditorKit rtfKit = new RTFEditorKit();
            rtfKit.read(br,styledDoc,0);

            Document doc = styledDoc.getDefaultRootElement().getDocument();

            // The RTF parse turns escapes such as \'xx back into characters; txtString keeps the
            // plain text for parse(). If any step throws, txtString is emptied so parse() imports
            // nothing.
            txtString = doc.getText(0,doc.getLength());
        }
        catch (Exception e)
        {
            txtString = "";
            e.printStackTrace();
        }
    }



    public void parse()
    {
        tmx = memory.getTMX();

        if(readOnly)
            romap = (TMXReadOnlyUnitMap)tmx.getTUMap();

        //language codes are taken from the <Seg> tags
        String tuformat = "(<Seg.+?</TrU>)";
        // Inside a unit, Seg tags, opening or closing cf tags and the </TrU> end are the cut
        // points; text on both sides of a cf tag joins into the same segment.
        String segformat = "(<Seg[^>]*>)|(<[/]*cf[^>]*>)|</TrU>";

        Pattern tuP = Pattern.compile(tuformat,Pattern.DOTALL|Pattern.CASE_INSENSITIVE);
        Pattern segP =  Pattern.compile(segformat,Pattern.CASE_INSENSITIVE);

        Matcher m = tuP.matcher(txtString);
        StringBuffer sb = new StringBuffer();
        while(m.find())
        {
            String gr = m.group();

            Matcher mm = segP.matcher(gr);

            int inds = 0;
            String source = null;
            String target = null;
            String sslang = null;
            String ttlang = null;

            while(mm.find())
            {
                String sgr = mm.group();
                // Only tags that begin exactly with "<Seg " set a language; the first sets the
                // source, the second the target, and later ones are ignored.
                if (sgr.startsWith("<Seg "))
                {
                    if(sslang==null)
                    {
                        // The code is everything after the first '=' up to the final '>', so "<Seg
                        // L=EN-US>" yields "EN-US", then "EN".
                        int j = sgr.indexOf("=");
                        int k = sgr.length()-1;
                        sslang = sgr.substring(j+1, k);
                        int i = sslang.indexOf('-');
                        if(i!=-1)
                            sslang = sslang.substring(0, i);
                    }
                    else if(ttlang==null)
                    {
                        int j = sgr.indexOf("=");
                        int k = sgr.length()-1;
                        ttlang = sgr.substring(j+1, k);
                        int i = ttlang.indexOf('-');
                        if(i!=-1)
                            ttlang = ttlang.substring(0, i);
                    }

                }

                // Text from the previous cut point up to this one goes into sb; a Seg tag after
                // text closes the source and </TrU> closes the target. E.g. "<Seg L=EN-US>Hi<cf
                // b>you</cf><Seg L=FR-FR>Salut</TrU>" gives source "Hiyou" and target "Salut".
                int i = mm.start();

                // A cut point at offset 0 is the unit's own leading Seg tag, with no text before
                // it.
                if(i!=0)
                {
                    sb.append(gr.substring(inds,i));
                    if(sgr.startsWith("<Seg "))
                    {
                      source = sb.toString();
                                        sb.setLength(0);
                    }
                    else if(sgr.equals("</TrU>"))
                    {
                      target = sb.toString();
                      sb.setLength(0);
                    }
                }
                inds = mm.end();
            }

            // Both unit languages must have been found above, since they are compared here.
            if(readOnly)
            {
                TMXReadOnlyUnit tu = new TMXReadOnlyUnit();
                // A unit in the memory's direction is kept, one in the reverse direction is
                // swapped, and any other pair is loaded in file order under the memory's codes.
                if(sslang.equalsIgnoreCase(slang) && ttlang.equalsIgnoreCase(tlang))
                {
                    tu.setSegment(slang, source);
                    tu.setSegment(tlang,  target);
                }
                else if(sslang.equalsIgnoreCase(tlang) && ttlang.equalsIgnoreCase(slang))
                {
                  tu.setSegment(slang, target);
                  tu.setSegment(tlang,  source);
                }
                else
                {
                  tu.setSegment(slang, source);
                  tu.setSegment(tlang,  target);
                }
                romap.load(tu);

            }
            else
            {
                // Each imported unit is followed by one setNewTU call.
                int dup = memory.getDuplicatesMode();
                if(sslang.equalsIgnoreCase(slang) && ttlang.equalsIgnoreCase(tlang))
                {
                    tmx.update(source, target, null, null, null,dup);
                }
                else if(sslang.equalsIgnoreCase(tlang) && ttlang.equalsIgnoreCase(slang))
                {
                    tmx.update(target, source, null, null, null,dup);
                }
                else
                    tmx.update(source, target, null, null, null,dup);
                
                    memory.setNewTU();                
            }
        }
    }


}
