package translator.database;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for long text: a word-wrapping text area in a scroll pane, in the table's
 * font and colours. Editing starts with a double click, as in the default editor. One instance
 * serves several columns; it always edits the cell it was last handed.
 */
public class TextAreaEditor extends AbstractCellEditor implements TableCellEditor {

    private final JTextArea textArea;
    private final JScrollPane scrollPane;

    public TextAreaEditor() {
        textArea = new JTextArea();
        // Wraps at word boundaries, so a long cell text stays within the column width.
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane = new JScrollPane(textArea);
        // No border, so the editor fills the cell exactly.
        scrollPane.setBorder(null);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
                                                 int row, int column) {
        textArea.setFont(table.getFont());
        textArea.setForeground(table.getForeground());
        textArea.setBackground(table.getBackground());
        textArea.setCaretColor(table.getForeground());
        textArea.setText(value == null ? "" : value.toString());
        // Shows the start of a long text rather than the end, where setText leaves the caret.
        textArea.setCaretPosition(0);
        return scrollPane;
    }

    @Override
    public boolean isCellEditable(EventObject e) {
        if (e instanceof MouseEvent) {
            return ((MouseEvent) e).getClickCount() >= 2;
        }
        // Starts from the keyboard or from code (any event that is not a mouse event, including
        // null) always begin editing.
        return true;
    }

    @Override
    public Object getCellEditorValue() {
        return textArea.getText();
    }
}
