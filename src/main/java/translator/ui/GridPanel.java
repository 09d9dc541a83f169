package translator.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Panel that can paint a background picture, a translucent background colour and a fine grid.
 * <p>
 * A picture read from a file (setImage(URL)) is stretched over the panel. A picture handed in
 * directly (setImage(BufferedImage)) is a capture of the whole screen, so it is drawn at the
 * panel's place on the screen, and the panel seems to let the desktop show through.
 * <p>
 * A panel that is not opaque paints no background in Swing. With setTransparent(true) it fills
 * itself with its background colour anyway, so a colour with alpha tints whatever lies behind.
 * The grid is drawn last, over picture and colour.
 */
public class GridPanel extends JPanel {

    /** Distance in pixels between two grid lines. */
    static final int GRID_STEP = 10;

    private boolean grid = false;
    private boolean transparent = false;
    private BufferedImage image;
    /** True when image is a screen capture rather than a picture file. */
    private boolean screenImage = false;

    public void setGrid(boolean grid) {
        this.grid = grid;
        repaint();
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        repaint();
    }

    /**
     * Reads the picture at url; it is stretched over the whole panel when painted.
     */
    public void setImage(URL url) throws IOException {
        image = ImageIO.read(url);
        screenImage = false;
        repaint();
    }

    /**
     * Takes a screen capture; the part of it under the panel is painted.
     */
    public void setImage(BufferedImage image) {
        this.image = image;
        screenImage = true;
        repaint();
    }

    public BufferedImage getImage() {
        return image;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g.create();
        int w = getWidth();
        int h = getHeight();
        if (image != null) {
            if (screenImage) {
                Point p = isShowing() ? getLocationOnScreen() : new Point(0, 0);
                g2.drawImage(image, -p.x, -p.y, this);
            } else {
                g2.drawImage(image, 0, 0, w, h, this);
            }
        }
        if (transparent && !isOpaque()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, w, h);
        }
        if (grid) {
            paintGrid(g2, this);
        }
        g2.dispose();
    }

    /**
     * Draws horizontal and vertical lines GRID_STEP pixels apart over the whole component, in a
     * shade of its background: darker on a light background, lighter on a dark one. The lines keep
     * the background's alpha.
     */
    static void paintGrid(Graphics g, Component c) {
        Color bg = c.getBackground();
        if (bg == null) {
            return;
        }
        int luminance = (bg.getRed() * 299 + bg.getGreen() * 587 + bg.getBlue() * 114) / 1000;
        Color line = luminance > 127 ? darker(bg, 0.92) : brighter(bg, 0.8);
        g.setColor(line);
        int w = c.getWidth();
        int h = c.getHeight();
        for (int x = GRID_STEP; x < w; x += GRID_STEP) {
            g.drawLine(x, 0, x, h);
        }
        for (int y = GRID_STEP; y < h; y += GRID_STEP) {
            g.drawLine(0, y, w, y);
        }
    }

    /**
     * Like Color.brighter with a chosen factor: each channel is divided by factor (0.9 raises it by
     * about 11%), capped at 255. A channel at 0 in a non-black colour stays 0; black becomes a dark
     * grey first, so it can still brighten. Alpha is kept.
     */
    public static Color brighter(Color c, double factor) {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        int alpha = c.getAlpha();
        int i = (int) (1.0 / (1.0 - factor));
        if (r == 0 && g == 0 && b == 0) {
            return new Color(i, i, i, alpha);
        }
        if (r > 0 && r < i) r = i;
        if (g > 0 && g < i) g = i;
        if (b > 0 && b < i) b = i;
        return new Color(Math.min((int) (r / factor), 255),
                         Math.min((int) (g / factor), 255),
                         Math.min((int) (b / factor), 255),
                         alpha);
    }

    /**
     * Like Color.darker with a chosen factor: each channel is multiplied by factor, so 0.92 gives
     * 92% of the colour. Alpha is kept.
     */
    public static Color darker(Color c, double factor) {
        return new Color(Math.max((int) (c.getRed() * factor), 0),
                         Math.max((int) (c.getGreen() * factor), 0),
                         Math.max((int) (c.getBlue() * factor), 0),
                         c.getAlpha());
    }
}
