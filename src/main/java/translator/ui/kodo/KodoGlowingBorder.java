package translator.ui.kodo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Rounded 2 px border stroked with a diagonal three-color gradient, with fixed 4 px insets.
 */
public class KodoGlowingBorder extends AbstractBorder {
    private Color[] colors;

    /**
     * Set the colors for the gradient
     * @param startColor Starting color (top-left)
     * @param middleColor Middle color
     * @param endColor Ending color (bottom-right)
     */
    public void setColors(Color startColor, Color middleColor, Color endColor) {
        this.colors = new Color[3];
        this.colors[0] = startColor;
        this.colors[1] = middleColor;
        this.colors[2] = endColor;
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int arc = 14;

        // Create a rounded rectangle for the border path
        RoundRectangle2D border = new RoundRectangle2D.Float(x + 1, y + 1, width - 3, height - 3, arc, arc);

        // Create a gradient for the glowing effect
        // Use stored colors if available, otherwise use default gradient
        Point2D start = new Point2D.Float(x, y);
        Point2D end = new Point2D.Float(x + width, y + height);
        float[] dist = {0.0f, 0.5f, 1.0f};

        // Defaults are stored on first paint and kept until setColors replaces them.
        if (colors == null) {
            // Default gradient colors
            colors = new Color[3];
            colors[0] = new Color(255, 255, 255, 180); // White with alpha
            colors[1] = new Color(25, 25, 25, 60);   // Dark gray
            colors[2] = new Color(180, 0, 0, 180);   // Red with alpha
        }

        // dist and colors must have the same length, three here.
        LinearGradientPaint glowPaint = new LinearGradientPaint(start, end, dist, colors);

        g2.setPaint(glowPaint);
        g2.setStroke(new BasicStroke(2f));
        g2.draw(border);

        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(4, 4, 4, 4);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        // Fills the caller's Insets instead of allocating a new one.
        insets.set(4, 4, 4, 4);
        return insets;
    }
}
