package translator.ui.kodo;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Stand-alone window showing a combo box styled with the Kodo renderer, border and UI.
 */
public class KodoComboBox extends JFrame {
    public KodoComboBox() {
        String[] items = {"Option 1", "Option 2", "Option 3", "Option 4"};
        JComboBox<String> comboBox = new JComboBox<>(items);

        // Set the custom renderer for the combo box
        comboBox.setRenderer(new KodoComboBoxRenderer());

        // Make combo box background darker to match theme
        comboBox.setBackground(new Color(20, 20, 20));
        comboBox.setForeground(Color.LIGHT_GRAY);

        // Apply glowing border
        comboBox.setBorder(new KodoGlowingBorder());

        // Set font size
        comboBox.setFont(new Font("SansSerif", Font.PLAIN, 26));

        // Set the custom UI
        comboBox.setUI(new KodoComboBoxUI());

        // Make the combo box editable to allow text input
        comboBox.setEditable(true);

        // Set text field colors to match theme
        JTextField textField = (JTextField) comboBox.getEditor().getEditorComponent();
        // In an editable combo the editor field paints itself with its own colors, so they are set
        // here as well. The cast holds only for a JTextField editor.
        textField.setBackground(new Color(20, 20, 20));
        textField.setForeground(Color.LIGHT_GRAY);
        textField.setCaretColor(Color.LIGHT_GRAY);

        // Set up the frame
        setLayout(new FlowLayout());
        getContentPane().setBackground(new Color(10, 10, 10)); // Set dark background

        add(comboBox);

        setTitle("Kodo Combo Box with Glowing Border");
        setSize(400, 200);
        // Closing this window exits the whole JVM.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public static void main(String[] args) {
        // Built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(KodoComboBox::new);
    }
}
