/*
 * Prints plain text in one font with word wrapping, one page per call of print. The printing
 * system may call print more than once for the same page index, so the reader position and any
 * half-printed line are saved when a new page starts and restored on a repeat call. Each text line
 * is broken into rows with LineBreakMeasurer. A row that does not fit is saved with its start
 * offset and drawn first on the next page, and once the text runs out the next new page index
 * returns NO_SUCH_PAGE.
 */
package translator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.BufferedReader;
import java.io.StringReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

final class  PrinterWork implements Printable {
    /**
     * Set once the text is used up; the next new page index then returns NO_SUCH_PAGE.
     */
    private boolean EOF = false;
    /**
     * The last page index drawn; a repeat call for it redraws the page from the saved state.
     */
    private int remPageIndex = -1;
    
    private String text;
    private static AttributedString mstyledText;
    private AttributedCharacterIterator charIterator;
    private LineBreakMeasurer measurer;
    private float wrappingWidth;
    private Font fnt;
    private BufferedReader br;
    // Rows of a wrapped line that did not fit are carried to the next page.
    private String carryLine;
    /**
     * Character offset within carryLine where the next row starts.
     */
    private int carryPos;
    /**
     * The carry state as it was when the current page began, restored when the page is drawn
     * again.
     */
    private String pageCarryLine;
    private int pageCarryPos;
    
    PrinterWork(String text, Font fnt) {
        this.fnt = fnt;
        this.text = text;
        try {
            br = new BufferedReader(new StringReader(text));
        } catch (Exception e) {
            EOF = true;
        }  
    }

    
    @Override
    public int print(Graphics g, PageFormat format, int pageIndex) throws PrinterException {
        try {
            // A new page index saves the state; the same index as before restores it.
            if (pageIndex != remPageIndex) {
                remPageIndex = pageIndex;
                if (EOF)
                    return NO_SUCH_PAGE;
                //mark the page start so the same page can be drawn again
                br.mark(text.length() + 1);
                pageCarryLine = carryLine;
                pageCarryPos = carryPos;
            } else { 
                br.reset(); 
                carryLine = pageCarryLine;
                carryPos = pageCarryPos;
            }            
            Graphics2D g2d = (Graphics2D) g;
            // Moves the origin to the printable area's top-left corner, so pen coordinates are
            // measured from there.
            g2d.translate(format.getImageableX(), format.getImageableY());
            
            Point2D.Float pen = new Point2D.Float();
            g2d.setPaint(Color.black);
            
            wrappingWidth = (float) format.getImageableWidth();
                // Lines are read only while another line of the font's height fits; wrapped
                // rows that do not fit are carried to the next page.
                while ((pen.y+fnt.getSize2D()) < format.getImageableHeight()) {
                    String line;
                    int startPos = 0;
                    if (carryLine != null) {
                        line = carryLine;
                        startPos = carryPos;
                        carryLine = null;
                    } else
                        line = br.readLine();
                    // Running out of lines ends the text, but the rows drawn so far still make up
                    // this page.
                    if (line == null) {
                        EOF = true;
                        return PAGE_EXISTS;
                    }
                    else if(line.length()==0)
                        line=" ";
                    // AttributedString requires a length > 0. 
                    mstyledText = new AttributedString(line);
                    mstyledText.addAttribute(TextAttribute.FONT, fnt);
                    charIterator = mstyledText.getIterator();
                    measurer = new LineBreakMeasurer(charIterator, g2d.getFontRenderContext());                  
                    // Starts at the carried offset so rows already printed on the previous page
                    // are not repeated.
                    measurer.setPosition(startPos);
                    
                    while ((measurer.getPosition() < charIterator.getEndIndex())) {
                        //line wrapping
                        int rowStart = measurer.getPosition();
                        TextLayout layout = measurer.nextLayout(wrappingWidth);
                        // The pen.y > 0 test lets the first row of a page be drawn even if it is
                        // taller than the page, so printing always moves forward.
                        if (pen.y > 0 && pen.y + layout.getAscent() + layout.getDescent() > format.getImageableHeight()) {
                            carryLine = line;
                            carryPos = rowStart;
                            return PAGE_EXISTS;
                        }
                        
                        pen.y += layout.getAscent();
                        // Right-to-left rows are aligned to the right edge by shifting them by the
                        // width that remains.
                        float dx = layout.isLeftToRight() ? 0 : (wrappingWidth - layout.getAdvance());
                        layout.draw(g2d, pen.x + dx, pen.y);
                        pen.y += layout.getDescent() + layout.getLeading();
                    }
                }
        } catch (Exception e) {
            // Any failure while drawing ends the print job at this page.
            return NO_SUCH_PAGE; 
        }
        // Reached when no further line of the font's height fits; reading continues with the next
        // line on the next page.
        return PAGE_EXISTS;
    }
}
