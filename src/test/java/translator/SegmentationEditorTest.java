package translator;

import static org.junit.Assert.assertEquals;

import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Test;

/** The SRX segmentation editor of the preferences writes a rule back on OK and leaves it on Cancel. */
public class SegmentationEditorTest {

    /**
     * The starting rule is break="no", with before "\bca\." and after "\s"; the test changes all
     * three.
     */
    private static XMLElement rule() {
        XMLElement rule = new DefaultXMLElement();
        rule.setName("rule");
        rule.setAttribute("break", "no");
        XMLElement before = new DefaultXMLElement();
        before.setName("beforebreak");
        before.setContent(0, "\\bca\\.");
        XMLElement after = new DefaultXMLElement();
        after.setName("afterbreak");
        after.setContent(0, "\\s");
        rule.addChild(before);
        rule.addChild(after);
        return rule;
    }

    private static String pattern(XMLElement rule, String name) {
        return ((XMLElement) rule.getChildren(name).get(0)).getContent(0).toString();
    }

    @Test
    public void okWritesTheEditedRuleBackAndCancelLeavesIt() {
        XMLElement rule = rule();
        SegmentationEditor editor = new SegmentationEditor(null, rule);
        // Relies on the editor's order: one break combo, then the before field and then the after
        // field.
        JComboBox breakBox = DialogCloser.all(editor.getContentPane(), JComboBox.class).get(0);
        List<JTextField> patterns = DialogCloser.all(editor.getContentPane(), JTextField.class);
        breakBox.setSelectedItem("yes");
        patterns.get(0).setText("[.!?]");
        patterns.get(1).setText("\\s+[A-Z]");
        DialogCloser.button(editor.getContentPane(), DialogCloser.bundle("OK")).doClick();

        // The status is 1 after OK and -1 after Cancel.
        assertEquals(1, editor.getStatus());
        assertEquals("yes", rule.getAttribute("break"));
        assertEquals("[.!?]", pattern(rule, "beforebreak"));
        assertEquals("\\s+[A-Z]", pattern(rule, "afterbreak"));

        // A second editor on the same rule that was already saved, so Cancel must leave the values
        // OK wrote.
        editor = new SegmentationEditor(null, rule);
        DialogCloser.all(editor.getContentPane(), JComboBox.class).get(0).setSelectedItem("no");
        DialogCloser.all(editor.getContentPane(), JTextField.class).get(0).setText("x");
        DialogCloser.button(editor.getContentPane(), DialogCloser.bundle("CANCEL")).doClick();
        assertEquals(-1, editor.getStatus());
        assertEquals("yes", rule.getAttribute("break"));
        assertEquals("[.!?]", pattern(rule, "beforebreak"));
    }
}
