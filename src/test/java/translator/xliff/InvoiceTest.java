/*
 * Tests drive the invoice editor and the billing editor against the layouts under the resources
 * folder and check what they write. keep() snapshots every static AppPreferences field the editors
 * change and points packagePath at resources, and restore() writes the snapshot back after each
 * test, so no test leaks settings into another. The helpers build the bill:order, bill:document,
 * bill:job and bill:register elements that the editors read. The invoice tests fill fields, click
 * buttons and save, then fill the Writer template's content.xml. The register tests click save and
 * read back the register file.
 */
package translator.xliff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.DialogCloser;
import translator.translatables.ZipDocument;

/**
 * The billing job: the order written to the register (the shipped LibreOffice Calc register or a
 * text layout) and the invoice filled into the shipped LibreOffice Writer template.
 */
public class InvoiceTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so register copies
     * never touch the shipped files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Snapshot of the static preferences, one field per preference that restore() resets.
     */
    private String packagePath, company, billingNumber, billingTax, billingLayout, billingService, billingPrice,
            billingPayment, billingCurrency, orderNumber, registerLayout, registerFile, billingSource, billingTarget;

    @Before
    public void keep() {
        packagePath = AppPreferences.packagePath;
        company = AppPreferences.company;
        billingNumber = AppPreferences.billingNumber;
        billingTax = AppPreferences.billingTax;
        billingLayout = AppPreferences.billingLayout;
        billingService = AppPreferences.billingService;
        billingPrice = AppPreferences.billingPrice;
        billingPayment = AppPreferences.billingPayment;
        billingCurrency = AppPreferences.billingCurrency;
        orderNumber = AppPreferences.orderNumber;
        registerLayout = AppPreferences.registerLayout;
        registerFile = AppPreferences.registerFile;
        billingSource = AppPreferences.billingSource;
        billingTarget = AppPreferences.billingTarget;
        // Resolved against the working directory, so the tests only find resources/layouts when
        // run from the project root.
        AppPreferences.packagePath = new File("resources").getAbsolutePath() + File.separator;
    }

    @After
    public void restore() {
        AppPreferences.packagePath = packagePath;
        AppPreferences.company = company;
        AppPreferences.billingNumber = billingNumber;
        AppPreferences.billingTax = billingTax;
        AppPreferences.billingLayout = billingLayout;
        AppPreferences.billingService = billingService;
        AppPreferences.billingPrice = billingPrice;
        AppPreferences.billingPayment = billingPayment;
        AppPreferences.billingCurrency = billingCurrency;
        AppPreferences.orderNumber = orderNumber;
        AppPreferences.registerLayout = registerLayout;
        AppPreferences.registerFile = registerFile;
        AppPreferences.billingSource = billingSource;
        AppPreferences.billingTarget = billingTarget;
    }

    private static DefaultXMLElement element(String name, String content, String... attrs) {
        DefaultXMLElement e = new DefaultXMLElement();
        e.setName(name);
        // attrs holds name/value pairs, e.g. ("number", "17", "date", "1 Dec 2026") sets two
        // attributes; an odd count makes attrs[i + 1] run past the end and throw.
        for (int i = 0; i < attrs.length; i += 2) {
            e.setAttribute(attrs[i], attrs[i + 1]);
        }
        if (content != null) {
            // A null content skips this, so the element gets no content at index 0.
            e.setContent(0, content);
        }
        return e;
    }

    /** A billing element as the statistics view's "register" link makes it. */
    private static Billing billing(String layout, String file) {
        Billing b = new Billing();
        b.setName("bill:billing");
        b.setOrder(element("bill:order", "Acme & Sons\nMain Street 1", "number", "17", "date", "1 Dec 2026",
                "return-date", "5 Dec 2026", "pay", "120 EUR"));
        b.setDocument(element("bill:document", "urgent", "language", "en-US", "name", "manual.docx"));
        b.setJob(element("bill:job", null, "language", "de-DE", "type", "translation"));
        // The register tests pass a temporary file here, while the invoice tests pass "" because
        // they register nothing.
        b.setRegister(element("bill:register", null, "layout", layout, "file", file, "state", "new"));
        return b;
    }

    @Test
    public void invoiceFillsTheWriterTemplate() throws Exception {
        Billing bill = billing("english.ods", "");
        // the invoice as the billing editor's invoice button starts it
        DefaultXMLElement inv = element("bill:invoice", null, "number", "42", "price-per-unit", "0.10",
                "date", "1 Dec 2026", "currency", "EUR", "time", "10:00", "sub-total", "", "service", "translation",
                "tax", "", "job", "Manual <v2> & index", "total", "", "source-language", "en-US", "payment", "Bank $1 transfer",
                "target-language", "de-DE", "layout", "english.odt");
        // Both children start empty; the assertions below expect save() to put the order's text
        // into the first child and the stored company text into the document.
        inv.addChild(element("bill:client", ""));
        inv.addChild(element("bill:company", ""));
        // The line break is expected to come out as two separate paragraphs in the filled
        // template.
        AppPreferences.company = "Jane Doe\nTranslations";

        // Constructed with a null owner; the fields are reached through the content pane rather
        // than a shown dialog.
        InvoiceEditor editor = new InvoiceEditor((JDialog) null, null, bill, inv, "Invoice");
        JTextField tax = null, subtotal = null;
        // the fields follow their captions, which carry the attribute names
        List<java.awt.Component> grid = java.util.Arrays.asList(((java.awt.Container) editor.getContentPane().getComponent(0)).getComponents());
        // The loop stops one short of the end so that grid.get(i + 1) stays in range; if either
        // caption is missing, its field stays null and setText below throws.
        for (int i = 0; i < grid.size() - 1; i++) {
            String name = grid.get(i).getName();
            if ("tax".equals(name)) {
                tax = (JTextField) grid.get(i + 1);
            } else if ("sub-total".equals(name)) {
                subtotal = (JTextField) grid.get(i + 1);
            }
        }
        tax.setText("20");
        subtotal.setText("100");
        // The button is found by its localized caption, so a change to the bundle text changes the
        // lookup too.
        JButton total = DialogCloser.button(editor.getContentPane(), DialogCloser.bundle("TOTAL:"));
        total.doClick();
        // save() writes the computed total back into the invoice element and copies the number and
        // tax into the static preferences that restore() resets.
        editor.save();

        // A sub-total of 100 and a tax of 20 give 120, written as a double's text, "120.0".
        assertEquals("120.0", inv.getAttribute("total"));
        assertEquals("42", AppPreferences.billingNumber);
        assertEquals("20", AppPreferences.billingTax);
        // the client comes from the order, the company from the stored company text
        assertEquals("Acme & Sons\nMain Street 1", ((DefaultXMLElement) inv.getChildren().get(0)).getContent(0).toString());

        ZipDocument zip = new ZipDocument();
        // Reads content.xml from the shipped Writer template, which is a zip archive, as UTF-8
        // text.
        String content = zip.loadZipFile(new ZipFile(new File("resources/layouts/invoice/english.odt")), "content.xml", "UTF-8");
        String filled = editor.replaceTemplate(content, ".odt");
        // (?s) lets . cross line breaks, so any placeholder left anywhere in the XML fails the
        // test; the filled text is the failure message.
        assertFalse(filled, filled.matches("(?s).*set(Number|Date|Time|Company|Client|Service|Job|Price|SourceLanguage"
                + "|TargetLanguage|Payment|Currency|Subtotal|Tax|Total).*"));
        // The exact markup matters, including the two spaces and the single quotes: the company's
        // line break becomes a paragraph boundary in style P2.
        assertTrue(filled.contains("Jane Doe</text:p><text:p  text:style-name='P2'>Translations"));
        // "$1" must come through literally, since a regex replacement string would read it as a
        // group reference.
        assertTrue(filled.contains("Bank $1 transfer"));
        // Angle brackets and "&" in the job must be escaped as XML entities.
        assertTrue(filled.contains("Manual &lt;v2&gt; &amp; index"));
        assertTrue(filled.contains("120.0"));
        // split with limit -1 keeps trailing empty pieces, so pieces minus one is the exact number
        // of "EUR" occurrences, here 3.
        assertEquals(3, filled.split("EUR", -1).length - 1);
        // names with "&" stay well-formed in the document
        assertTrue(filled.contains("Acme &amp; Sons"));
        // parse throws a SAXException if the filled text is not well-formed XML, which fails the
        // test.
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(filled)));
    }

    @Test
    public void invoiceWithoutAClientBlockIsFilled() throws Exception {
        // The invoice has only a number and a layout, and no client child, so save() and
        // replaceTemplate() must cope with the missing client block.
        DefaultXMLElement inv = element("bill:invoice", null, "number", "43", "layout", "english.odt");
        inv.addChild(element("bill:company", ""));
        AppPreferences.company = "Jane Doe";
        InvoiceEditor editor = new InvoiceEditor((JDialog) null, null, billing("english.ods", ""), inv, "Invoice");
        editor.save();
        String content = new ZipDocument().loadZipFile(new ZipFile(new File("resources/layouts/invoice/english.odt")),
                "content.xml", "UTF-8");
        assertTrue(editor.replaceTemplate(content, ".odt").contains("Jane Doe"));
    }

    @Test
    public void orderIsAddedAsARowToTheCalcRegister() throws Exception {
        // newFile already creates an empty file, which is why the copy needs REPLACE_EXISTING.
        File register = tmp.newFile("orders.ods");
        Files.copy(new File("resources/layouts/register/english.ods").toPath(), register.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        BillingEditor editor = new BillingEditor(null, billing("english.ods", register.getPath()), "Billing");
        try (DialogCloser closer = new DialogCloser()) {
            JButton save = DialogCloser.button(editor.getContentPane(), DialogCloser.bundle("SAVE"));
            // Two clicks register the order twice; DialogCloser collects one message per click,
            // and the second must report success.
            save.doClick();
            save.doClick();
            assertEquals(2, closer.messages.size());
            assertEquals(DialogCloser.bundle("THE ORDER REGISTERED SUCCESSFULLY!"), closer.messages.get(1));
        }
        String sheet = new ZipDocument().loadZipFile(new ZipFile(register), "content.xml", "UTF-8");
        javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(sheet)));
        // the heading row and one row per registration
        assertEquals(3, sheet.split("<table:table-row>", -1).length - 1);
        // lastIndexOf takes the newest row, whose first cell must hold the order number 17 as a
        // string cell.
        String row = sheet.substring(sheet.lastIndexOf("<table:table-row>"));
        assertTrue(row, row.startsWith("<table:table-row><table:table-cell table:style-name=\"Default\" "
                + "office:value-type=\"string\"><text:p>17</text:p></table:table-cell>"));
        // "&" is escaped while the order's line break stays raw inside a single paragraph.
        assertTrue(row.contains("<text:p>Acme &amp; Sons\nMain Street 1</text:p>"));
        assertTrue(row.contains("<text:p>de-DE</text:p>"));
        // save() records the order number and the register path in the preferences.
        assertEquals("17", AppPreferences.orderNumber);
        assertEquals(register.getPath(), AppPreferences.registerFile);
    }

    @Test
    public void textLayoutIsFilledIntoTheTextRegister() throws Exception {
        File install = tmp.newFolder("install");
        File layouts = new File(install, "layouts/register");
        layouts.mkdirs();
        // Each #name is replaced by the billing's values, e.g. "#source-language>#target-language"
        // becomes "en-US>de-DE" from the document and job languages, and #pages, which the billing
        // does not set, becomes empty, as the expected text shows.
        Files.write(new File(layouts, "line.txt").toPath(),
                "#order-no;#client-name;#document-name;#source-language>#target-language;#pay;#pages\n".getBytes("UTF-8"));
        // Points the editor at the temporary install folder so that layouts/register/line.txt is
        // found there; restore() resets it.
        AppPreferences.packagePath = install.getPath() + File.separator;
        File register = tmp.newFile("orders.txt");
        BillingEditor editor = new BillingEditor(null, billing("line.txt", register.getPath()), "Billing");
        // The earlier order is written after the editor is built but before the save, and it must
        // survive as the first line.
        Files.write(register.toPath(), "16;Earlier client;a.txt;en-US>fr-FR;80 EUR;3\n".getBytes("UTF-8"));
        try (DialogCloser closer = new DialogCloser()) {
            DialogCloser.button(editor.getContentPane(), DialogCloser.bundle("SAVE")).doClick();
            // One click gives exactly one message.
            assertEquals(1, closer.messages.size());
        }
        // the order is added after the orders already registered
        assertEquals("16;Earlier client;a.txt;en-US>fr-FR;80 EUR;3\n"
                + "17;Acme & Sons\nMain Street 1;manual.docx;en-US>de-DE;120 EUR;\n",
                new String(Files.readAllBytes(register.toPath()), "UTF-8"));
    }
}
