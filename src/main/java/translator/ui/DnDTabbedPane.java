package translator.ui;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import translator.MainView;

/**
 * Tabbed pane whose tabs can be dragged with the mouse. Dropped on the tab strip, the tab moves
 * to the place marked by the bar. Dropped elsewhere in the main window, the main view is asked to
 * dock the (selected, dragged) tab there (MainView.dropAndDock). While dragging, a picture of the
 * tab follows the mouse on a GhostGlassPane, which replaces the window's glass pane only for the
 * drag.
 */
public class DnDTabbedPane extends JTabbedPane {

    /** Pixels the mouse must travel before a press on a tab becomes a drag. */
    private static final int DRAG_THRESHOLD = 8;

    /**
     * -1 means the last press was not on a tab, so no drag is started.
     */
    private int dragIndex = -1;
    private Point pressPoint;
    private boolean dragging = false;
    private GhostGlassPane ghostPane;
    private Component oldGlassPane;
    private boolean oldGlassPaneVisible;

    public DnDTabbedPane() {
        super();
        MouseAdapter ma = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    dragIndex = indexAtLocation(e.getX(), e.getY());
                    pressPoint = e.getPoint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragIndex < 0 || pressPoint == null) {
                    return;
                }
                if (!dragging) {
                    // When startDrag fails, dragging stays false and the next drag event tries
                    // again.
                    if (pressPoint.distance(e.getPoint()) < DRAG_THRESHOLD || !startDrag()) {
                        return;
                    }
                }
                // The ghost is painted in the glass pane, so the point is converted to its
                // coordinates.
                Point p = SwingUtilities.convertPoint(DnDTabbedPane.this, e.getPoint(), ghostPane);
                ghostPane.setGhostLocation(p);
                ghostPane.setInsertLine(insertLine(e.getPoint()));
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (dragging) {
                    endDrag(e.getPoint());
                }
                // Reset after every release, so a later drag without a new press on a tab does
                // nothing.
                dragIndex = -1;
                pressPoint = null;
            }
        };
        addMouseListener(ma);
        addMouseMotionListener(ma);
    }

    private boolean startDrag() {
        JRootPane root = getRootPane();
        // The tab pressed may have been removed since the press.
        if (root == null || dragIndex >= getTabCount()) {
            return false;
        }
        Rectangle r = getBoundsAt(dragIndex);
        if (r == null || r.width <= 0 || r.height <= 0) {
            return false;
        }
        BufferedImage image = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // Moves the tab's bounds to the image origin and clips painting to that tab. For example,
        // a tab at (120, 2) of size 80 x 24 gives an 80 x 24 image.
        g.translate(-r.x, -r.y);
        g.setClip(r);
        paint(g);
        g.dispose();

        ghostPane = new GhostGlassPane();
        ghostPane.setGhost(image);
        oldGlassPane = root.getGlassPane();
        // Kept so the old glass pane gets back its own visibility.
        oldGlassPaneVisible = oldGlassPane.isVisible();
        root.setGlassPane(ghostPane);
        ghostPane.setVisible(true);
        dragging = true;
        return true;
    }

    private void endDrag(Point p) {
        dragging = false;
        GhostGlassPane pane = ghostPane;
        // Hidden before the move or dock, so the ghost is not drawn while the layout changes.
        pane.setVisible(false);
        if (getTabAreaBounds().contains(p)) {
            moveTab(dragIndex, insertIndex(p));
        } else {
            // The ghost pane stays in the root pane for the call, so the main view can convert the
            // point from it to its own panes.
            Window w = SwingUtilities.getWindowAncestor(this);
            if (w instanceof MainView) {
                ((MainView) w).dropAndDock(pane, SwingUtilities.convertPoint(this, p, pane));
            }
        }
        JRootPane root = getRootPane();
        // Restored only if the ghost pane is still installed, so a glass pane set during the dock
        // is not replaced.
        if (root != null && root.getGlassPane() == pane) {
            root.setGlassPane(oldGlassPane);
            oldGlassPane.setVisible(oldGlassPaneVisible);
        }
        ghostPane = null;
        oldGlassPane = null;
    }

    /**
     * The strip holding the tabs, stretched over the whole width (or height, for tabs on the left
     * or right).
     */
    private Rectangle getTabAreaBounds() {
        Rectangle area = null;
        for (int i = 0; i < getTabCount(); i++) {
            Rectangle r = getBoundsAt(i);
            if (r != null) {
                area = area == null ? new Rectangle(r) : area.union(r);
            }
        }
        if (area == null) {
            // With no tabs, the empty rectangle contains no point, so every drop goes to docking.
            return new Rectangle();
        }
        if (isHorizontal()) {
            area.x = 0;
            area.width = getWidth();
        } else {
            area.y = 0;
            area.height = getHeight();
        }
        return area;
    }

    private boolean isHorizontal() {
        int placement = getTabPlacement();
        return placement == TOP || placement == BOTTOM;
    }

    /**
     * Index before which a tab dropped at p goes: before the tab under p when p is on its first
     * half, after it otherwise; after the last tab when p is on no tab.
     */
    private int insertIndex(Point p) {
        int i = indexAtLocation(p.x, p.y);
        if (i < 0) {
            return getTabCount();
        }
        Rectangle r = getBoundsAt(i);
        // For a tab at x = 100 of width 80, a point with x below 140 inserts before it, and any
        // other point inserts after it.
        boolean firstHalf = isHorizontal() ? p.x < r.x + r.width / 2 : p.y < r.y + r.height / 2;
        return firstHalf ? i : i + 1;
    }

    /**
     * The bar at the insertion place, in the glass pane's coordinates; null when p is off the
     * strip.
     */
    private Rectangle insertLine(Point p) {
        if (!getTabAreaBounds().contains(p) || getTabCount() == 0) {
            return null;
        }
        int index = insertIndex(p);
        Rectangle r;
        if (index < getTabCount()) {
            r = getBoundsAt(index);
            // A 3-pixel bar centred on the leading edge of the tab that will follow the drop.
            r = isHorizontal() ? new Rectangle(r.x - 1, r.y, 3, r.height) : new Rectangle(r.x, r.y - 1, r.width, 3);
        } else {
            r = getBoundsAt(getTabCount() - 1);
            // Past the last tab, the bar sits on that tab's trailing edge.
            r = isHorizontal() ? new Rectangle(r.x + r.width - 1, r.y, 3, r.height)
                               : new Rectangle(r.x, r.y + r.height - 1, r.width, 3);
        }
        return SwingUtilities.convertRectangle(this, r, ghostPane);
    }

    /**
     * Moves tab from to the place before index to (to may be getTabCount()), with its title, icon,
     * tooltip, state and tab component, and selects it.
     */
    private void moveTab(int from, int to) {
        // Dropping just before or just after the tab itself leaves it where it is.
        if (from < 0 || from >= getTabCount() || to == from || to == from + 1) {
            return;
        }
        Component comp = getComponentAt(from);
        String title = getTitleAt(from);
        Icon icon = getIconAt(from);
        Icon disabledIcon = getDisabledIconAt(from);
        String tip = getToolTipTextAt(from);
        boolean enabled = isEnabledAt(from);
        Component tabComp = getTabComponentAt(from);

        removeTabAt(from);
        // Removing the tab shifts the later indexes down by one. For example, from 1 to 4 inserts
        // at 3.
        int target = to > from ? to - 1 : to;
        insertTab(title, icon, comp, tip, target);
        // insertTab does not carry the disabled icon, enabled state or tab component, so they are
        // set again here.
        setDisabledIconAt(target, disabledIcon);
        setEnabledAt(target, enabled);
        if (tabComp != null) {
            setTabComponentAt(target, tabComp);
        }
        if (enabled) {
            setSelectedIndex(target);
        }
    }
}
