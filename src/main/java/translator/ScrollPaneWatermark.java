package translator;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JViewport;

/**
 * Viewport that paints a picture, repeated as a texture, behind its view. The view must be
 * transparent for the picture to show. The texture stays fixed to the viewport while the view
 * scrolls, so the viewport repaints itself whole instead of copying the scrolled area.
 */
public class ScrollPaneWatermark extends JViewport {

    private volatile TexturePaint texture;

    public ScrollPaneWatermark() {
        setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    }

    /**
     * Reads the picture at url and uses it as the background texture. May be called off the event
     * thread; the caller repaints.
     */
    public void setBackgroundTexture(URL url) throws IOException {
        BufferedImage image = ImageIO.read(url);
        if (image == null) {
            throw new IOException("Not a readable image: " + url);
        }
        // Tiles start at the viewport's top-left corner, each the image's own size.
        texture = new TexturePaint(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Read the volatile field once so the null check and the paint see the same texture even
        // if another thread replaces it.
        TexturePaint paint = texture;
        if (paint != null) {
            // Paint through a copy so the caller's Graphics keeps its own paint.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setPaint(paint);
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
        }
    }
}
