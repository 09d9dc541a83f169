/*
 * Paints a Swing progress bar as a dark track with a gradient fill in the bar's foreground color.
 * For a known value, paintDeterminate scales the fill to the completed fraction, adds a fading
 * glow at its leading edge and centers the progress string. For an unknown value,
 * paintIndeterminate slides an 80-pixel band with a short trail, and the band's position comes
 * from the wall clock. paintNewIndeterminate is a variant of that sliding band in fixed red tones,
 * with a pulsing glow at the center.
 */
package translator.ui.kodo;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class KodoProgressBarUI extends BasicProgressBarUI {
    @Override
    protected void paintDeterminate(Graphics g, JComponent c) {
        // Drawing on a copy keeps rendering hints and paint changes from reaching the caller's
        // graphics; the copy is disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        int width = progressBar.getWidth();
        int height = progressBar.getHeight();
        Color foreground = progressBar.getForeground();
        Color highlight = foreground.brighter(); // Brighter version for gradient

        // Half the height as the corner arc gives the rounded ends; a 20-pixel bar uses a 10-pixel
        // arc.
        int arc = height / 2;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(new Color(30, 30, 30));
        g2.fillRoundRect(0, 0, width, height, arc, arc);

        // The cast truncates toward zero; a 200-pixel bar at 35 percent gives a 70-pixel fill.
        int fillWidth = (int) (width * progressBar.getPercentComplete());

        // Gradient fill for the progress bar
        GradientPaint redGradient = new GradientPaint(
                0, 0, foreground,
                fillWidth, height, highlight
        );
        // The gradient runs from the base color at the top left to its brighter tone at the fill's
        // bottom-right corner, so it stretches as progress grows.
        g2.setPaint(redGradient);
        g2.fillRoundRect(0, 0, fillWidth, height, arc, arc);

        // Glow settings
        int glowRadius = 20;
        int glowCenter = fillWidth;

        // Create a subtle glow effect at the end of the progress
        if (fillWidth > 0 && fillWidth < width - 5) {
            // Draw concentric glows with decreasing opacity
            for (int i = 0; i < 5; i++) {
                // Five ovals centered on the fill's leading edge grow from 20 to 28 pixels while
                // alpha drops from 102 to 20; the glow is skipped at zero and within 5 pixels of
                // the end, so a full bar shows none.
                float opacity = 0.08f * (5 - i);
                g2.setColor(new Color(
                        highlight.getRed(),
                        highlight.getGreen(),
                        highlight.getBlue(),
                        (int)(opacity * 255)
                ));

                g2.fillOval(
                        glowCenter - glowRadius/2 - i,
                        height/2 - glowRadius/2 - i,
                        glowRadius + i*2,
                        glowRadius + i*2
                );
            }
        }

        if (progressBar.isStringPainted()) {
            g2.setColor(Color.WHITE);

            String text = progressBar.getString();
            FontMetrics fm = g2.getFontMetrics();
            // The string's measured width centers it horizontally, and the baseline puts the
            // ascent-minus-descent box midway; for height 20, ascent 12 and descent 3 the baseline
            // is at 14.
            int x = (width - fm.stringWidth(text)) / 2;

            int y = (height + fm.getAscent() - fm.getDescent()) / 2;
            g2.drawString(text, x, y);
        }

        g2.dispose();
    }

    @Override
    protected void paintIndeterminate(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g.create();

        int width = progressBar.getWidth();
        int height = progressBar.getHeight();

        int arc = height / 2;

        Color foreground = progressBar.getForeground();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(new Color(30, 30, 30));
        // The whole rectangle is filled here, unlike the rounded track of the determinate painter.
        g2.fillRect(0, 0, width, height);

        // Animation settings
        int boxWidth = 80;

        // Use system time to make animation speed independent of repaint rate
        long time = System.currentTimeMillis();
        // Adjust the divisor (5) to control speed - lower = faster
        int x = (int) ((time / 5) % (width + boxWidth)) - boxWidth;

        // The band moves one pixel every 5 ms and its left edge runs from -80 to width - 1 before
        // wrapping, so it enters hidden on the left and leaves at the right; a 200-pixel bar gives
        // a 280-pixel cycle of 1.4 seconds. The cyclic gradient goes from clear to the foreground
        // at mid-band and back to clear at its right edge.
        GradientPaint redSweep = new GradientPaint(
                x, 0, new Color(160, 0, 0, 0),
                x + (boxWidth / 2.0f), 0, foreground,
                true
        );
        g2.setPaint(redSweep);
        g2.fillRoundRect(x, 0, boxWidth, height, arc, arc);

        // Three copies trail 10, 20 and 30 pixels behind with alpha 45, 30 and 15, replacing the
        // foreground's own alpha; a copy is drawn only if part of it lies right of the left edge.
        for (int i = 1; i <= 3; i++) {
            int trailX = x - (i * 10);
            int alpha = 60 - (i * 15);
            if (trailX + boxWidth > 0) {
                g2.setColor(new Color(
                        foreground.getRed(),
                        foreground.getGreen(),
                        foreground.getBlue(),
                        Math.max(alpha, 0)
                ));
                g2.fillRoundRect(trailX, 0, boxWidth, height, arc, arc);
            }
        }

        g2.dispose();
    }

    // Alternative indeterminate animation with a pulsing center glow
    protected void paintNewIndeterminate(Graphics g, JComponent c) {
        Graphics2D g2 = (Graphics2D) g.create();

        int width = progressBar.getWidth();
        int height = progressBar.getHeight();
        int arc = height / 2;

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setColor(new Color(30, 30, 30));
        g2.fillRect(0, 0, width, height);

        // Animation settings
        int boxWidth = 80;

        // Calculate position based on time
        long time = System.currentTimeMillis();
        // Uses the same clock-driven position as paintIndeterminate, but the band and trail use
        // fixed red shades instead of the foreground.
        int x = (int) ((time / 5) % (width + boxWidth)) - boxWidth;

        GradientPaint redSweep = new GradientPaint(
                x, 0, new Color(255, 50, 50, 0),
                x + (boxWidth / 2.0f), 0, new Color(255, 80, 80, 180),
                true
        );
        g2.setPaint(redSweep);
        g2.fillRoundRect(x, 0, boxWidth, height, arc, arc);

        for (int i = 1; i <= 3; i++) {
            int trailX = x - (i * 10);
            int alpha = 60 - (i * 15);
            if (trailX + boxWidth > 0) {
                g2.setColor(new Color(255, 60, 60, Math.max(alpha, 0)));
                g2.fillRoundRect(trailX, 0, boxWidth, height, arc, arc);
            }
        }

        // Add subtle red glow in the center
        float pulse = (float) Math.sin(System.currentTimeMillis() / 300.0) * 0.5f + 0.5f;
        // The pulse swings between 0 and 1 with a period of about 1.9 seconds, giving glow alpha 0
        // to 80; the circle is twice the bar height across and centered on the bar, so it reaches
        // half a height beyond the top and bottom edges.
        int glowSize = height * 2;
        int glowX = width / 2 - glowSize / 2;
        int glowY = height / 2 - glowSize / 2;

        Color glowColor = new Color(255, 50, 50, (int)(pulse * 80));
        g2.setColor(glowColor);
        g2.fillOval(glowX, glowY, glowSize, glowSize);

        g2.dispose();

    }
}
