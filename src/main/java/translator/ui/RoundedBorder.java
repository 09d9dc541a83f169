/*
 * A Swing border that draws two rounded rectangles with corner arcs of 10. It first draws a wide
 * stroke in the background color just outside the painted area, then a thinner stroke in the
 * border color one pixel inside it. Insets are equal on all four sides.
 */
package translator.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.border.Border;

public class RoundedBorder implements Border {

    Color color; // border color
    Color background; // background color
    Stroke smallStroke;
    Stroke largeStroke;
    int thickness;
    Insets insets;
    int insetThickness;

    public RoundedBorder(Color color, Color background, int thickness) {
        super();
        // The three-argument form always uses 5-pixel insets.
        insetThickness = 5;
        insets = new Insets(insetThickness, insetThickness, insetThickness, insetThickness);
        smallStroke = new BasicStroke(thickness);
        this.color = color;
        this.background = background;
        largeStroke = new BasicStroke(thickness * 2);
        this.thickness = thickness;
    }

    public RoundedBorder(Color color, Color background, int thickness, int insetThickness) {
        super();
        this.insetThickness = insetThickness;
        insets = new Insets(insetThickness, insetThickness, insetThickness, insetThickness);
        smallStroke = new BasicStroke(thickness);
        this.color = color;
        this.background = background;
        // Unlike the three-argument constructor, the wide stroke gets 2 extra pixels. For example,
        // thickness 2 gives 6 here but 4 there.
        largeStroke = new BasicStroke((thickness * 2)+2);
        this.thickness = thickness;
    }

    @Override
    public boolean isBorderOpaque() {
        return true;
    }

    @Override
    public Insets getBorderInsets(Component c) {
        // The same Insets object is returned on every call, so a caller that changes it changes
        // this border's layout too.
        return insets;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y,
            int width, int height) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(background);
        // draw outer border
        g2.setStroke(largeStroke);
        // The stroke is centred on the path, so about half of it falls outside the given bounds,
        // and the rest covers the edge pixels in the background color.
        g2.drawRoundRect(x - 1, y - 1, width + 1, height + 1, 10, 10);
        
        // draw main border
        g2.setStroke(smallStroke);
        g2.setColor(color);
        // For x 0 and width 100, this rectangle runs from 1 to 99, one pixel inside each side.
        g2.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10);
        // The hint is set to off, not back to whatever it was before this method ran.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        
        g.getClipBounds();
    }
}
