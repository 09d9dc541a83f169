/*
 * Checks whether a whole file decodes cleanly in a given charset. It uses one strict decoder,
 * built in the constructor, that reports malformed and unmappable input instead of replacing it.
 */
package translator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class EncodingValidator
{
    private final CharsetDecoder decoder;

    /**
     * Charset.forName throws for an unknown or illegal name, so construction fails before any file
     * is checked.
     */
    public EncodingValidator(String charsetName)
    { 
    	Charset charset = Charset.forName(charsetName); 
       
        this.decoder = charset.newDecoder(); 
   
        this.decoder.onMalformedInput(CodingErrorAction.REPORT); 
        
        this.decoder.onUnmappableCharacter(CodingErrorAction.REPORT); 
    } 

	/**
	 * Reads the file to the end in 64K-character chunks. It returns true only if every byte
	 * decoded, so an empty file passes; a decoding error or any I/O failure, including a missing
	 * file, gives false.
	 */
	public boolean validateFile(File file) 
    { 
    	boolean result = true;
    	
        long total = 0;
        
        InputStreamReader isr = null;
        
        char[] buf = new char[65536]; 
        
        try 
        { 
            isr = new InputStreamReader(new FileInputStream(file), this.decoder); 
          
            int chars;
            
            while ((chars = isr.read(buf))>= 0) 
            {
                total += chars; 
            }
        } 
        catch (CharacterCodingException ex) 
        { 
            // This catch must come before the IOException one because CharacterCodingException
            // extends IOException.
            result = false;
        } 
        catch (IOException ex) 
        {           
        	result = false;
        } 
        finally 
        {
            if (isr != null) 
            { 
                try 
                { 
                    isr.close();  
                } 
                catch (IOException ex) 
                { 
                    // A failure to close only prints a message and does not change the result.
                    System.err.println("Failed to close file: " + ex.toString()); 
                } 
            }
        }
       
        return result;
    }
}
