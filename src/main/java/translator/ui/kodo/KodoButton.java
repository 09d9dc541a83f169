/*
 * Draws a dark rounded Swing button with its own gradient background, state-dependent tones and a
 * horizontal shine that sweeps across it. Mouse events set the hovered and pressed flags and start
 * or stop a Swing timer, and setActive does the same for the active flag. The timer advances
 * pulseOffset and asks for repaints, and paintComponent reads all of these fields to pick the
 * fill, the overlay and the text position. The shine keeps moving while the pointer is over the
 * button or while it is active, because stopPulse does nothing for an active button.
 */
package translator.ui.kodo;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.Timer;

public class KodoButton extends JButton {
    /**
     * When true, the overlay uses actionColor and keeps animating even after the pointer leaves.
     */
    private boolean active = false;
    private boolean hovered = false;
    private boolean pressed = false;

    /**
     * Horizontal start of the shine gradient in pixels; it climbs from minus the width to just
     * past twice the width, then wraps.
     */
    private int pulseOffset = 0;
    private Timer pulseTimer;

    private Color baseColor = new Color(30, 30, 30);
    private Color hoverColor = new Color(50, 50, 50);
    private Color pressedColor = new Color(10, 10, 10);
    private Color actionColor = new Color(255, 0, 0, 80);

    public KodoButton() {
        this("");
    }

    public KodoButton(String text) {
        super(text);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);
        setForeground(new Color(180, 180, 180));
        setFont(new Font("SansSerif", Font.PLAIN, 14));
        setCursor(new Cursor(Cursor.HAND_CURSOR));

        // Entering and leaving start and stop the shine, while pressing and releasing only change
        // which background tone is painted.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                hovered = true;
                startPulse();
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                hovered = false;
                stopPulse();
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                pressed = true;
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                pressed = false;
                repaint();
            }
        });
    }

    // Override setBackground to synchronize all color states
    @Override
    public void setBackground(Color color) {
        this.baseColor = color;

        // Create lighter hover color (increase brightness by 20)
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        // Each channel is clamped to 0..255 because Color rejects values outside that range; for
        // example (245, 30, 30) gives hover (255, 50, 50) and pressed (225, 10, 10).
        int hr = r + 20;
        if (hr > 255) hr = 255;
        int hg = g + 20;
        if (hg > 255) hg = 255;
        int hb = b + 20;
        if (hb > 255) hb = 255;

        this.hoverColor = new Color(hr, hg, hb);

        // Create darker pressed color (decrease brightness by 20)
        hr = r - 20;
        if (hr < 0) hr = 0;
        hg = g - 20;
        if (hg < 0) hg = 0;
        hb = b - 20;
        if (hb < 0) hb = 0;

        this.pressedColor = new Color(hr, hg, hb);
    }

    /**
     * The flag must be set before either call, since stopPulse returns early only while active is
     * true.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (!this.active) {
            stopPulse();
        } else {
            startPulse();
        }
    }

    private void startPulse() {
        // A timer is created only when none is running, so repeated enter events or
        // setActive(true) calls do not stack timers.
        if (pulseTimer == null || !pulseTimer.isRunning()) {
            pulseTimer = new Timer(30, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pulseOffset += 4;
                    // Each 30 ms tick adds 4 pixels; for a 100-pixel button the offset climbs from
                    // -100 to 204, then resets to -100, about 76 ticks or 2.3 seconds per sweep.
                    if (pulseOffset > getWidth() * 2) {
                        pulseOffset = -getWidth();
                    }
                    repaint();
                }
            });
            pulseTimer.start();
        }
    }

    private void stopPulse() {
        // Leaving an active button therefore keeps both the timer and the current offset.
        if (active) return; // Only stop when not active

        if (pulseTimer != null && pulseTimer.isRunning()) {
            pulseTimer.stop();
        }
        // Resetting the offset makes the next sweep start at the left edge.
        pulseOffset = 0;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        int width = getWidth();
        int height = getHeight();

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Determine base color based on state
        Color bgColor = baseColor;
        // Pressed takes priority over hovered, so a press while hovering shows the darker tone.
        if (pressed) {
            bgColor = pressedColor;
        } else if (hovered) {
            bgColor = hoverColor;
        }

        // Background gradient
        GradientPaint gradient = new GradientPaint(
                0, 0, bgColor.brighter(),
                0, height, bgColor.darker()
        );
        g2.setPaint(gradient);
        g2.fillRoundRect(0, 0, width, height, 20, 20);

        // Draw pulse/shine effect
        if (active) {
            // The cyclic gradient fades from the tint at pulseOffset to clear a quarter width
            // later and then mirrors back, so bands repeat every half width across the whole
            // rounded shape.
            GradientPaint pulse = new GradientPaint(
                    pulseOffset, 0, actionColor,
                    pulseOffset + width / 4, 0, new Color(255, 255, 255, 0),
                    true
            );
            g2.setPaint(pulse);
            g2.fillRoundRect(0, 0, width, height, 20, 20);
        } else if (hovered) {
            // Hover without active uses the same sweep with translucent white instead of the red
            // tint.
            GradientPaint pulse = new GradientPaint(
                    pulseOffset, 0, new Color(255, 255, 255, 80),
                    pulseOffset + width / 4, 0, new Color(255, 255, 255, 0),
                    true
            );
            g2.setPaint(pulse);
            g2.fillRoundRect(0, 0, width, height, 20, 20);
        }

        // Draw text
        FontMetrics fm = g2.getFontMetrics();
        Rectangle textRect = new Rectangle(0, 0, width, height);
        int fontHeight = textRect.y + fm.getAscent();
        // Centers the font's line box vertically and then moves down by the ascent to reach the
        // baseline; for height 40, line height 17 and ascent 13 this gives (40 - 17) / 2 + 13 =
        // 24.
        int textY = (textRect.height - fm.getHeight()) / 2 + fm.getAscent();

        g2.setColor(getForeground());
        g2.setFont(getFont());
        g2.drawString(getText(), (width - fm.stringWidth(getText())) / 2, textY);

        g2.dispose();
    }
}
