/*
 * Drives the rate dialog without showing it, by filling its fields and pressing OK. It then checks
 * the string stored in AppPreferences.billing and the price WordCount works out from that string.
 * The billing field is static, so it is kept before each test and put back after it.
 */
package translator;

import static org.junit.Assert.assertEquals;

import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rate chosen in the rate dialog (Dashboard or statistics "rate" link) prices the word count. */
public class BillingRateTest {

    private String billing;

    @Before
    public void keep() {
        billing = AppPreferences.billing;
    }

    @After
    public void restore() {
        AppPreferences.billing = billing;
    }

    @Test
    public void chosenRatePricesTheCount() {
        AppPreferences.billing = "";
        // The dialog is built but never shown. Its components are listed from the content pane in
        // layout order, so index 0 is the count and unit, and index 1 is the price and currency.
        BillingChooser dlg = new BillingChooser(null, null, "Rate", false);
        List<JTextField> fields = DialogCloser.all(dlg.getContentPane(), JTextField.class);
        List<JComboBox> boxes = DialogCloser.all(dlg.getContentPane(), JComboBox.class);
        // The spaces around the count are expected to be gone in the stored string.
        fields.get(0).setText(" 1000 ");
        boxes.get(0).setSelectedIndex(1); // characters without spaces
        fields.get(1).setText("12.5");
        boxes.get(1).setSelectedItem("CHF"); // typed into the editable currency box
        DialogCloser.button(dlg.getContentPane(), DialogCloser.bundle("OK")).doClick();

        // The string is stored as count, unit, price, currency. With the characters-without-spaces
        // unit, 2500 such characters at 12.5 per 1000 give 2500 / 1000 × 12.5 = 31.25; the 3000
        // total and the 400 words do not enter.
        assertEquals("1000 characters 12.5 CHF", AppPreferences.billing);
        WordCount count = new WordCount();
        count.setCharsCount(2500);
        count.setAllCharsCount(3000);
        count.setWordCount(400);
        assertEquals("31.25 CHF", count.getCountMessage());
    }

    @Test
    public void storedRateIsShownAndAZeroCountClearsIt() {
        // A stored rate is parsed back into the four inputs, with x-characters mapping to index 2
        // of the unit box.
        AppPreferences.billing = "250 x-characters 0.12 EUR";
        BillingChooser dlg = new BillingChooser(null, null, "Rate", false);
        List<JTextField> fields = DialogCloser.all(dlg.getContentPane(), JTextField.class);
        List<JComboBox> boxes = DialogCloser.all(dlg.getContentPane(), JComboBox.class);
        assertEquals("250", fields.get(0).getText());
        assertEquals(2, boxes.get(0).getSelectedIndex());
        assertEquals("0.12", fields.get(1).getText());
        assertEquals("EUR", boxes.get(1).getSelectedItem());

        // A count of 0 makes OK clear the stored rate, and with no rate the count message is
        // empty.
        fields.get(0).setText("0");
        DialogCloser.button(dlg.getContentPane(), DialogCloser.bundle("OK")).doClick();
        assertEquals("", AppPreferences.billing);
        WordCount count = new WordCount();
        count.setWordCount(400);
        assertEquals("", count.getCountMessage());
    }
}
