package translator.ui.kodo;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Dark list cells for Kodo combo boxes: light grey text on near black, the selected or hovered
 * item in dark red with white text, and some room around the text.
 */
public class KodoComboBoxRenderer extends DefaultListCellRenderer {
    private Color background = new Color(20, 20, 20);
    private Color foreground = Color.LIGHT_GRAY;
    private Color selectionBackground = new Color(120, 0, 0);
    private Color selectionForeground = Color.WHITE;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                  boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The list behind the cells is dark as well, so no light strip shows below the last item.
        list.setBackground(background);
        list.setSelectionBackground(selectionBackground);
        label.setOpaque(true);
        if (isSelected) {
            label.setBackground(selectionBackground);
            label.setForeground(selectionForeground);
        } else {
            label.setBackground(background);
            label.setForeground(foreground);
        }
        label.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        return label;
    }
}
