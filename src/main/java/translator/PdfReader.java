/*
 * Reads Test.pdf from the user's home folder, finds each stream marked /FlateDecode, inflates its
 * data and deflates it again, and writes the rebuilt bytes to Test-Uncomp.pdf while printing a
 * text copy to the console. main queues the constructor on the Swing event thread, and the
 * constructor does all of the work. loadTextFile must run first because it fills the shared array
 * field, and the constructor then reads that field using offsets it finds in the returned string.
 * FlateDecode and FlateEncode are standalone zlib helpers, and store writes the result.
 */
package translator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.SwingUtilities;

/**Class for reading the contents of PDFs. */

public class PdfReader  {
    /**
     * Raw file bytes set by loadTextFile; the constructor indexes it with offsets found in the
     * decoded string, which match because each byte became one char.
     */
    byte[] array;
    /** Constructs the reader.
     */
    public PdfReader() {
        String path = System.getProperty("user.home")+"\\Test.pdf";
        File file = new File(path);
        System.out.println(path);
        // When the file is absent, nothing is read, printed or written.
        if (file.exists()) {
            try {
                String pdf = loadTextFile(file);
                StringBuffer pdfbuf = new StringBuffer();
                //parse compressed section ~ copy everything else
                int i = 0;
                // x is where the next uncopied region starts; y first marks the end of the stream
                // header and then steps through the compressed data.
                int x = 0;
                int y = 0;
                
                String check = "/FlateDecode";
                String check0 = "stream";
                String check1 = "endstream";
                
                // Output bytes are collected here in file order and turned into a byte array after
                // the loop.
                List bytes = new ArrayList();
                
                // Each pass handles one /FlateDecode stream; the pass that finds none copies the
                // tail of the file, and then the loop ends.
                while(i != -1) {
                    //finding compression location
                    i = pdf.indexOf(check,i+1);
                    
                    if(i!=-1){
                        int n = pdf.indexOf(check0, i+1);
                        // Skips the keyword plus the line break after "stream", which is
                        // either a carriage return and line feed or a lone line feed.
                        y = n + check0.length() + (pdf.charAt(n + check0.length()) == '\r' ? 2 : 1);
                        
                        //we need to copy the rest *without* processing first
                        for (int t = x; t < y; t++){
                            // Copies the bytes unchanged, from the end of the previous stream's
                            // data up to the first data byte of this one.
                            bytes.add(array[t]);
                        }
                        
                        //copy segment 
                        pdfbuf.append(pdf.substring(x, y));
                        
                        //next copy compressed segment
                        x = pdf.indexOf(check1, y);
                        
                        // Length of the compressed data, counted up to the "endstream" keyword, so
                        // any line break before that keyword is included.
                        int len = x - y;
                        byte data[] = new byte[len];
                        byte data0[];
                        
                        //copy compressed segment
                        for (int j = 0; j < len; j++){
                            data[j] = array[y];
                            y++;
                        }
                        
                        // A stream with no data adds no bytes, and x already points at its
                        // "endstream".
                        if (data.length > 0) {
                            //decompress segment
                            data0 = FlateDecode(data, false);
                            // An empty result means nothing could be inflated (for example, data
                            // that is not zlib), so the original bytes are kept instead.
                            if (data0.length > 0) {
                                //compress it again
                                data0 = FlateEncode(data0, false);
                                for (int j = 0; j < data0.length; j++) {
                                    bytes.add(data0[j]);
                                }
                                // Uses the platform default charset; it affects only the console
                                // text copy, not the bytes written.
                                String pformat = new String(data0);
                                pdfbuf.append(pformat);}
                            else {
                                for (int j = 0; j < data.length; j++) {
                                    bytes.add(data[j]);
                                }
                            }
                        }
                    } else {
                        // x now points at the last "endstream", so everything from there to the
                        // end of the file is copied unchanged.
                        for (int j = x; j < array.length; j++) {
                            bytes.add(array[j]);
                        }
                        pdfbuf.append(pdf.substring(x, pdf.length()));
                    }
                }

                // Unboxes the collected Byte objects in order; counter ends equal to bytes.size().
                byte[] barray = new byte[bytes.size()];
                int counter = 0;

                Iterator i2 = bytes.iterator();
                while (i2.hasNext()) {
                    Byte bt = (Byte) i2.next();
                    barray[counter] = bt;
                    counter++;
                }
                System.out.println(pdfbuf);
                
                // The output file is a sibling of the input; store overwrites any existing file.
                String path0 = System.getProperty("user.home")+"\\Test-Uncomp.pdf";
                file = new File(path0);
                store(file, barray);
            } catch (Exception ex) {
                // An exception at any step is only logged, and no output is written if it happens
                // before store.
                Logger.getLogger(PdfReader.class.getName()).log(Level.SEVERE, null, ex);
            }
        
        }     
    }
    
    /**
    * Reads the file contents and returns a string.
    * @param file The file to read.
    */
    String loadTextFile(File file) {
        // Stays null if reading fails, so callers get null instead of an exception.
        String text = null;
        FileInputStream fis = null;
        try { 
            fis  = new FileInputStream(file);
            byte[] buffer = new byte[8192];

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                int read = fis.read(buffer);
                // read returns -1 at end of file, which ends the loop; the 8192-byte buffer never
                // gives 0.
                if (read < 1) {
                    break;
                }

                out.write(buffer, 0, read);
            }
            // Here we keep array for further processing
            array = out.toByteArray();
            
            // Conversion to string for analyzing
            text = new String(array, StandardCharsets.ISO_8859_1);                                    
        } catch (IOException e) {
        } finally {
            try {
                fis.close();
            } catch (IOException ex) {
            }
        }
        // ISO-8859-1 maps every byte to exactly one char, so text.length() equals array.length and
        // an index in one addresses the same place in the other.
        return text;
    }
    
    /**
    * Stores bytes in a file
    * @param file The file
    * @param outbytes The bytes 
    */
    public synchronized void store(File file, byte[] outbytes) throws IOException {
        FileOutputStream out;

        // Creates the file or truncates an existing one; an IOException goes to the caller.
        out = new FileOutputStream(file);

        out.write(outbytes);
        out.close();
    }
    
    /**
    * Java's Flate Decoding
    */
    public static byte[] FlateDecode(byte in[], boolean strict) {
        // Inflates zlib data from memory and returns the decoded bytes.
        ByteArrayInputStream stream = new ByteArrayInputStream(in);
        InflaterInputStream zip = new InflaterInputStream(stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // In non-strict mode reads go one byte at a time, so everything decoded before a failure
        // is already in out.
        byte[] b = new byte[strict ? 4092: 1];
        int n;
        try {
            // read returns -1 once the compressed stream has ended.
            while ((n = zip.read(b)) >= 0) {
                out.write(b, 0, n);
            }
            zip.close();
            out.close();
                        return out.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            // On corrupt input, strict mode gives null, while non-strict mode gives the partial
            // output, which is empty if the first read already failed.
            if (strict) {
                return null;
            }
            return out.toByteArray();
        }
        
        
    }
    
    /**
    * Java's Flate Encoding
    */
    public static byte[] FlateEncode(byte in[], boolean strict) {
        // DeflaterInputStream compresses its input as it is read, with a zlib header, so
        // FlateDecode can read the result back.
        ByteArrayInputStream stream = new ByteArrayInputStream(in);
        DeflaterInputStream zip = new DeflaterInputStream(stream);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[strict ? 4092: 1];
        int n;
        try {
            while ((n = zip.read(b)) >= 0) {
                out.write(b, 0, n);
            }
            zip.close();
            out.close();
            return out.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Same error rule as FlateDecode: null when strict, otherwise whatever was compressed
            // before the failure.
            if (strict) {
                return null;
            }
            return out.toByteArray();
        }
    } 
    
    public static void main(String args[]) {
        // Runs the constructor, and with it all the file work, on the Swing event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new PdfReader();
            }
        });
    }
}
