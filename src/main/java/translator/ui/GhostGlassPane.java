package translator.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Glass pane shown while a tab is dragged: it paints a half transparent picture of the tab under
 * the mouse and, while the mouse is over the tab strip, a bar where the tab would be put.
 */
public class GhostGlassPane extends JPanel {

    private BufferedImage ghost;
    private Point location = new Point();
    private Rectangle insertLine;
    private Color lineColor = new Color(180, 0, 0);

    GhostGlassPane() {
        setOpaque(false);
    }

    void setGhost(BufferedImage ghost) {
        this.ghost = ghost;
    }

    /**
     * Centres the picture on p, in this pane's coordinates.
     */
    void setGhostLocation(Point p) {
        this.location = p;
        repaint();
    }

    /**
     * The bar marking the insertion place, in this pane's coordinates; null hides it.
     */
    void setInsertLine(Rectangle r) {
        this.insertLine = r;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        if (insertLine != null) {
            g2.setColor(lineColor);
            g2.fill(insertLine);
        }
        if (ghost != null) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g2.drawImage(ghost, location.x - ghost.getWidth() / 2, location.y - ghost.getHeight() / 2, null);
        }
        g2.dispose();
    }
}
