package translator.ui;

import java.awt.Graphics;

import javax.swing.JPopupMenu;

/**
 * Popup menu that can draw the same background grid as GridPanel behind its items.
 */
public class GridPopupMenu extends JPopupMenu {

    private boolean grid = false;

    public void setGrid(boolean grid) {
        this.grid = grid;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (grid) {
            GridPanel.paintGrid(g, this);
        }
    }
}
