package translator.ui.kodo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicComboBoxUI;

/**
 * Combo box UI with a flat text arrow button and no current-value background.
 */
public class KodoComboBoxUI extends BasicComboBoxUI {
    /**
     * Null until createArrowButton runs during installUI; setButtonColors before that throws
     * NullPointerException.
     */
    private JButton button;

    /**
     * Set the colors for all states of the arrow button
     * @param foreground The foreground color (text/arrow)
     * @param background The background color
     */
    public void setButtonColors(Color foreground, Color background) {
        button.setForeground(foreground);
        button.setBackground(background);
    }

    @Override
    protected JButton createArrowButton() {
        button = new JButton("▼");
        // Plain BasicButtonUI, so the colors set below show instead of the look-and-feel's button
        // painting.
        button.setUI(new BasicButtonUI());
        button.setBorder(null); // Remove border
        button.setForeground(Color.LIGHT_GRAY);
        button.setBackground(new Color(20, 20, 20)); // Match text field background
        button.setFocusable(false);
        return button;
    }

    // Override to remove default background painting
    @Override
    public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus) {
        // Do nothing to override the default background painting
    }
}
