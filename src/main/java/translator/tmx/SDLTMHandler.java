/*
 * Imports translation units from an SDL translation memory held as text, read either from a plain
 * file or from a zip entry, into the memory. One of the two load methods must fill txtString
 * before parse runs. On a read failure it is left empty, so parse then finds nothing. parse scans
 * the text with regular expressions: each unit is a Segment element followed by four digits. The
 * CultureName of each Segment decides by base language whether its Text values form the source or
 * the target. Units with both sides go to the read-only map or are merged into the memory's TMX.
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

public class SDLTMHandler
{

    private TMXReadOnlyUnitMap romap;

    /**
     * Base language codes only, e.g. "de-DE" is stored as "de", because cultures in the file are
     * compared at that level.
     */
    private String slang;
    private String tlang;

    Memory memory;
    boolean readOnly;
    TMX tmx;

    String txtString;
    String enc;

    public SDLTMHandler(Memory memory)
    {
        int i;

        this.memory = memory;
        slang = memory.getSourceLangCode();

        i = slang.indexOf('-');

        if (i != -1)
            slang = slang.substring(0, i);

        tlang = memory.getTargetLangCode();

        i = tlang.indexOf('-');

        if (i != -1)
            tlang = tlang.substring(0, i);

        readOnly = memory.isReadOnly();

        enc = memory.encoding;
    }


    /**
     * Reads the named entry into a byte array of the entry's declared size and decodes it with the
     * given encoding; the loop is needed because one read may return fewer bytes than asked for.
     */
    public void loadZippedTextFile(ZipFile zfile, String name, String encoding)
    {

        InputStream is = null;

        try
        {
            ZipEntry entry = zfile.getEntry(name);
            // getSize returns -1 for an unknown size; the entry is read until buf is full or the
            // stream ends.
            int size = (int)entry.getSize();

            is = zfile.getInputStream(entry);

            BufferedInputStream bis = new BufferedInputStream(is);

            byte[] buf = new byte[size];

            int off = 0;
            int n;

            while (off < size && (n = bis.read(buf, off, size - off)) != -1)
                off += n;

            bis.close();



            txtString = new String(buf, 0, off, encoding);
        }
        catch (IOException ex)
        {
            txtString = "";
            Logger.getLogger(SDLTMHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(SDLTMHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Falls back to UTF-8 when the encoding is not supported, and replaces malformed or unmappable
     * bytes instead of failing; the whole file is read through one channel read into a buffer
     * sized to the file.
     */
    public void loadTextFile(File file, String encoding)
    {

        FileInputStream fis = null;

        try
        {
            Charset charset;

            if (Charset.isSupported(encoding))
                charset = Charset.forName(encoding);
            else
                charset = Charset.forName("UTF-8");

            CharsetDecoder decoder = charset.newDecoder();

            decoder.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE);
            decoder.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE);

            fis = new FileInputStream(file);

            FileChannel fc = fis.getChannel();

            int sz = (int)fc.size();

            ByteBuffer bb = ByteBuffer.allocateDirect(sz);

            fc.read(bb);

            ((Buffer)bb).flip();

            // The buffer is flipped first so that decoding covers the bytes just read, from
            // position 0 to the end of the data.
            CharBuffer cb = decoder.decode(bb);

            fc.close();

            txtString = cb.toString();
        }
        catch (IOException ex)
        {
            txtString = "";
            Logger.getLogger(SDLTMHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            try
            {
                if (fis != null)
                    fis.close();
            }
            catch (IOException ex)
            {
                Logger.getLogger(SDLTMHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }

    public void parse()
    {
        tmx = memory.getTMX();

        if (readOnly)
        {
            romap = (TMXReadOnlyUnitMap)tmx.getTUMap();
        }

        // A unit is a Segment element directly followed by four digits; with DOTALL the lazy match
        // ends at the first such closing, so units stay separate.
        String tuformat = "(<Segment.+?</Segment>\\d\\d\\d\\d)";
        String segformat = "(<Segment.+?</Segment>)";
        String textformat = "(<Text><Value>.+?</Value></Text>)";
        String cultureformat = "(<CultureName.+?</CultureName>)";

        Pattern tuP = Pattern.compile(tuformat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        Pattern segP = Pattern.compile(segformat, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

        Pattern textP = Pattern.compile(textformat, Pattern.CASE_INSENSITIVE);
        Pattern cultureP = Pattern.compile(cultureformat, Pattern.CASE_INSENSITIVE);


        Matcher tuMatcher = tuP.matcher(txtString);

        while (tuMatcher.find())
        {
            String unit = tuMatcher.group();

            Matcher mSeg = segP.matcher(unit);

            String source = null;
            String target = null;

            // Collects this unit's source and target text; source and target are copied from it
            // after each Segment is read.
            String[] pair = new String[2];

            while (mSeg.find())
            {

                String gr = mSeg.group();

                //CULTURE
                Matcher mmm = cultureP.matcher(gr);

                if (mmm.find())
                {
                    String sslang = null;
                    String ttlang = null;

                    String cgroup = mmm.group();

                    // Takes the text between the tags, e.g. "<CultureName>de-DE</CultureName>"
                    // gives "de-DE" and then "de".
                    int si = cgroup.indexOf('>');
                    int ei = cgroup.indexOf('<', si);

                    String la = cgroup.substring(si+1,ei);

                    int i = la.indexOf('-');

                    if (i!=-1)
                        la = la.substring(0,i);

                    // If source and target share a base code, the segment is always classed as
                    // source.
                    if (la.equalsIgnoreCase(slang))
                        sslang = la;
                    else if (la.equalsIgnoreCase(tlang))
                        ttlang = la;


                    // SEGMENT
                    Matcher mm = textP.matcher(gr);

                    StringBuilder content = new StringBuilder();

                    // All Text Value pieces of the Segment are joined with no separator and with
                    // entities resolved.
                    while (mm.find())
                    {
                        String sgr = mm.group();

                        int j = sgr.indexOf("<Value>");
                        int k = sgr.indexOf("</Value>",j);

                        if (k!=-1)
                        {
                            sgr = sgr.substring(j+7,k);
                            sgr = XMLHelper.resolveEntitiesXML(sgr);
                            content.append(sgr.toString());
                        }
                    }

                    if (sslang != null)
                        pair[0] = content.toString();
                    else if (ttlang!=null)
                        pair[1] = content.toString();
                }

                source = pair[0];
                target = pair[1];

            }

            if ((source!=null) && (target!=null))
            {
                // Read-only memories get a unit keyed by the two base codes; otherwise update
                // merges the pair using the memory's duplicates mode and setNewTU is called.
                if (readOnly)
                {
                    TMXReadOnlyUnit tu = new TMXReadOnlyUnit();

                    tu.setSegment(slang, source);

                    tu.setSegment(tlang, target);

                    romap.load(tu);

                }
                else
                {
                    int dup = memory.getDuplicatesMode();

                    tmx.update(source, target, null, null, null, dup);

                    memory.setNewTU();
                }

                pair[0] = null;
                pair[1] = null;
            }

        } // end tu
    }
}
