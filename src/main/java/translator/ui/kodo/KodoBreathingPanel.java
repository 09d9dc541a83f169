package translator.ui.kodo;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Panel whose lower edge glows red and slowly "breathes": the glow fades in and out about every
 * four seconds. The animation runs only while the panel is part of a shown window.
 */
public class KodoBreathingPanel extends JPanel {
    private Color glowColor = new Color(180, 0, 0);
    private float phase = 0f;
    private Timer breathTimer;

    public KodoBreathingPanel() {
        breathTimer = new Timer(50, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // 50 ms steps of 0.075 rad make one full breath in about 4.2 s.
                phase += 0.075f;
                if (phase > 2 * Math.PI) {
                    phase -= (float) (2 * Math.PI);
                }
                repaint();
            }
        });
    }

    @Override
    public void addNotify() {
        super.addNotify();
        breathTimer.start();
    }

    @Override
    public void removeNotify() {
        breathTimer.stop();
        super.removeNotify();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        int width = getWidth();
        int height = getHeight();
        // Alpha swings between 10 and 90.
        int alpha = 10 + (int) (40 * (1 + Math.sin(phase)));
        int glowHeight = Math.min(height, 40);
        GradientPaint glow = new GradientPaint(
                0, height - glowHeight, new Color(glowColor.getRed(), glowColor.getGreen(), glowColor.getBlue(), 0),
                0, height, new Color(glowColor.getRed(), glowColor.getGreen(), glowColor.getBlue(), alpha));
        g2.setPaint(glow);
        g2.fillRect(0, height - glowHeight, width, glowHeight);
        g2.dispose();
    }
}
