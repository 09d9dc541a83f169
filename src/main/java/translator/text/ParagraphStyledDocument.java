/*
 * Builds a styled document's content in batches: element specs for paragraph end and start tags
 * and for styled text runs are queued in a list, then setContents inserts the whole queue at the
 * end of the document in one call and empties it. Both constructors take the logical style at
 * offset 0 as the paragraph attribute and queue an opening paragraph break. Callers add paragraphs
 * and text in reading order and finish with setContents.
 */
package translator.text;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.GapContent;
import javax.swing.text.StyleContext;

public class ParagraphStyledDocument extends DefaultStyledDocument{
    public ParagraphStyledDocument(){
        super();
        // This must run before addParagraphView, because the queued tags copy attr when they are
        // created; field initializers have already run after super(), so this value is not
        // overwritten.
        attr = this.getLogicalStyle(0);
        try {
            addParagraphView();
        } catch (BadLocationException ex) {
            Logger.getLogger(ParagraphStyledDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    public ParagraphStyledDocument(GapContent c, StyleContext sc){
        super(c,sc);
        attr = this.getLogicalStyle(0);
        try {
            addParagraphView();
        } catch (BadLocationException ex) {
            Logger.getLogger(ParagraphStyledDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    ArrayList tableSpecs = new ArrayList();

    AttributeSet attr =null;

    // Closes the current paragraph and opens a new one.
    public void addParagraphView() throws BadLocationException{
		
        ElementSpec parEnd = new ElementSpec(attr, ElementSpec.EndTagType);
        ElementSpec parStart = new ElementSpec(attr, ElementSpec.StartTagType);
        tableSpecs.add(parEnd);
        tableSpecs.add(parStart);
    }

    public void addTextElement(String text, AttributeSet attr)throws BadLocationException{
        ElementSpec parContent = new ElementSpec(attr, ElementSpec.ContentType, text.toCharArray(), 0, text.length());
        tableSpecs.add(parContent);
    }
    public void setContents(){
        ElementSpec[] spec = new ElementSpec[tableSpecs.size()];
        tableSpecs.toArray(spec);
        try {
            // Inserting at getLength() appends, so earlier batches stay ahead of this one.
            super.insert(this.getLength(), spec)	;
        } catch (BadLocationException ex) {
            Logger.getLogger(ParagraphStyledDocument.class.getName()).log(Level.SEVERE, null, ex);
        }
        tableSpecs.clear()	;
    }
}
