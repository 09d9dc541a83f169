/*
 * Replaces the basic tabbed-pane painting with flat rectangles. installDefaults sets tighter tab
 * padding and a one-pixel content inset, the two tab painters fill and outline each tab, and
 * paintContentBorder draws one rectangle around the area left after the tab strip.
 */
package translator.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs for dialogs under the Windows look and feel: the selected tab is filled with the
 * content colour and outlined in grey, the others are left on the panel colour with a grey
 * outline. No focus ring and a single grey line around the content.
 */
public class CustomTabbedPaneUI extends BasicTabbedPaneUI {

    /**
     * One grey shared by the tab outlines and the content border, so both lines match.
     */
    private final Color lineColor = new Color(190, 190, 190);

    @Override
    protected void installDefaults() {
        super.installDefaults();
        tabInsets = new Insets(4, 10, 4, 10);
        // Zero padding keeps the selected tab the same size as the others.
        selectedTabPadInsets = new Insets(0, 0, 0, 0);
        // One pixel on each side matches the one-pixel line paintContentBorder draws.
        contentBorderInsets = new Insets(1, 1, 1, 1);
    }

    @Override
    protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex,
                                      int x, int y, int w, int h, boolean isSelected) {
        Color c = isSelected ? UIManager.getColor("TabbedPane.selected") : tabPane.getBackground();
        // The selected colour comes from the look and feel's defaults and may be absent; white is
        // used then.
        if (c == null) {
            c = Color.WHITE;
        }
        g.setColor(c);
        g.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex,
                                  int x, int y, int w, int h, boolean isSelected) {
        g.setColor(lineColor);
        // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the outline inside the
        // tab's bounds.
        g.drawRect(x, y, w - 1, h - 1);
    }

    @Override
    protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects,
                                       int tabIndex, Rectangle iconRect, Rectangle textRect,
                                       boolean isSelected) {
        // No focus ring.
    }

    @Override
    protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
        Insets insets = tabPane.getInsets();
        Rectangle bounds = tabPane.getBounds();
        int x = insets.left;
        int y = insets.top;
        int w = bounds.width - insets.left - insets.right;
        int h = bounds.height - insets.top - insets.bottom;
        // Both sizes are computed, but each case uses only one: height for tabs on top or bottom,
        // width for tabs on the left or right.
        int tabAreaHeight = calculateTabAreaHeight(tabPlacement, runCount, maxTabHeight);
        int tabAreaWidth = calculateTabAreaWidth(tabPlacement, runCount, maxTabWidth);
        switch (tabPlacement) {
            case LEFT:
                x += tabAreaWidth;
                w -= tabAreaWidth;
                break;
            case RIGHT:
                w -= tabAreaWidth;
                break;
            case BOTTOM:
                h -= tabAreaHeight;
                break;
            // TOP ends up here: the box starts below the strip. In a 300 by 200 pane with no
            // insets and a 24-pixel strip, the border is drawn at (0, 24), 299 by 175.
            default:
                y += tabAreaHeight;
                h -= tabAreaHeight;
                break;
        }
        g.setColor(lineColor);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
