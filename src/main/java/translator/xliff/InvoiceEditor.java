/*
 * Modal Swing dialog that edits an invoice stored as an XML element and produces a printable
 * document from a template. The constructor reads the element's company and client children into
 * two text panes, and turns each attribute into a label or button paired with a text field in a
 * grid. save() walks that grid in the same pairs to write the fields back into the element and
 * into AppPreferences. The print action runs save(), closes the dialog and then calls view(),
 * which loads an ODT, DOCX or XML template, fills its placeholders through replaceTemplate() and
 * opens a temporary copy in the resource view. The total and sub-total buttons derive each other
 * from the tax percentage, and cancelling or closing the window sets the public cancelled flag.
 */
package translator.xliff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.ResourceView;
import translator.XMLHelper;
import translator.XMLElement;
import translator.translatables.ZipDocument;

/**
 * Acts as its own listener for the print, cancel, total and sub-total buttons, and tells them
 * apart by the event source in actionPerformed.
 */
public class InvoiceEditor extends JDialog implements ActionListener  {

    private MainView parent;
    /**
     * Grid of attribute rows, four columns wide, so two label-and-field pairs share a row; save()
     * depends on each field directly following its label or button.
     */
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    /**
     * Two-column holder that places the company pane to the left of the client pane.
     */
    private JPanel jPanel0;
    private JTextPane jtextArea1;
    private JTextPane jtextArea2;
    /**
     * Kept so the total and sub-total buttons can read and write each other's values; each stays
     * null if its attribute is absent from the element.
     */
    private JTextField totalfield;
    private JTextField subtotalfield;
    private JTextField taxfield;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    /**
     * Invoice element edited in place; save() writes attributes and child content back into it.
     */
    private DefaultXMLElement elem;
    /**
     * Attribute map of elem, read when building the rows and again when filling the template.
     */
    private LinkedHashMap attr;
    
    /**
     * Set when the dialog is left through cancel, Escape or the window close box; public so it can
     * be checked once the modal dialog returns.
     */
    public boolean cancelled = false;
    /**
     * Child elements named bill:client and bill:company, or null when the invoice has none; their
     * first content holds the multi-line text.
     */
    XMLElement client;
    XMLElement company;
    
    /**
     * Builds the whole form from elem, while bill supplies the client text when elem has none.
     * Passing true to super makes the dialog modal, so showing it blocks until it is closed.
     */
    public InvoiceEditor(JDialog owner, MainView parent, Billing bill, final DefaultXMLElement elem, String title) {
        super(owner, title, true);
        this.parent = parent;
        setResizable(false);
        this.elem = elem;
        
        jPanel0 = new JPanel();
        jPanel0.setLayout(new GridLayout(0, 2, 0, 0));

        jPanel1 = new JPanel();
        jPanel1.setLayout(new GridLayout(0, 4, 10, 5));
        Color background = new Color(AppPreferences.background);
        Color foreground = new Color(AppPreferences.foreground);
        JPanel con = (JPanel) getContentPane();
        con.setBorder(new EmptyBorder(new Insets(10, 10, 5, 10)));
        con.add(jPanel1, BorderLayout.NORTH);
        List list;
        String cli = null;
        String comp = null;
        // Scans direct children only, and if a name repeats, the last match wins; getContent(0)
        // expects each matching element to have at least one content node.
        list = elem.getChildren();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof XMLElement) {
                XMLElement xml = (XMLElement) o;
                String name = xml.getName();
                if (name.equals("bill:client")) {
                    client = xml;
                    cli = xml.getContent(0).toString();
                } else if (name.equals("bill:company")) {
                    company = xml;
                    comp = xml.getContent(0).toString();
                }
            }
        }
        jtextArea1 = new JTextPane();
        // Falls back to the company text last stored by save() when the invoice carries none.
        if (comp != null && comp.length() > 0)
            jtextArea1.setText(comp);
        else
            jtextArea1.setText(AppPreferences.company);
        jtextArea1.setCaretPosition(0);
        jtextArea1.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
        // A background of 0 means no custom colours, which leaves the look-and-feel defaults in
        // place.
        if (AppPreferences.background != 0) {
            jtextArea1.setCaretColor(foreground);
            jtextArea1.setBackground(background);
            jtextArea1.setForeground(foreground);
        }
        jtextArea1.setMargin(new Insets(3, 3, 3, 3));

        JScrollPane jScrollPane = new JScrollPane(jtextArea1);
        jPanel2 = new JPanel();
        jPanel2.setOpaque(false);
        jPanel2.setPreferredSize(new Dimension(400, 175));
        jPanel2.setLayout(new GridLayout(0, 1, 7, 3));
        jPanel2.setBorder(new CompoundBorder(new EmptyBorder(new Insets(10, 0, 0, 0)), new TitledBorder(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COMPANY"))));

        jPanel2.add(jScrollPane);
        jPanel0.add(jPanel2);

        jtextArea2 = new JTextPane();
        // Without client text in the invoice, the first content of the billing order is used; if
        // that is empty or there is no order, the pane stays blank.
        if (cli != null && cli.length() > 0)
            jtextArea2.setText(cli);
        else {
            DefaultXMLElement order = bill.getOrder();
            if (order != null) {
                String clie = order.getContent(0).toString();
                if (clie != null && clie.length() > 0)
                    jtextArea2.setText(clie);
            }
        }
        jtextArea2.setCaretPosition(0);
        jtextArea2.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
        if (AppPreferences.background != 0) {
            jtextArea2.setCaretColor(foreground);
            jtextArea2.setBackground(background);
            jtextArea2.setForeground(foreground);
        }
        jtextArea2.setMargin(new Insets(3, 3, 3, 3));

        jScrollPane = new JScrollPane(jtextArea2);
        // jPanel2 is reassigned here, so afterwards it refers only to the client panel; the
        // company panel stays reachable through jPanel0.
        jPanel2 = new JPanel();
        jPanel2.setOpaque(false);
        jPanel2.setPreferredSize(new Dimension(400, 175));
        jPanel2.setLayout(new GridLayout(0, 1, 7, 3));
        jPanel2.setBorder(new CompoundBorder(new EmptyBorder(new Insets(10, 0, 0, 0)), new TitledBorder(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIENT"))));

        jPanel2.add(jScrollPane);
        jPanel0.add(jPanel2);
        
        // Each attribute becomes one label or button plus one field, added in the map's iteration
        // order; for a LinkedHashMap that is insertion order, so the grid follows the element's
        // attribute order.
        attr = elem.getAttributes();
        if (attr != null) {
            Set keys = attr.keySet();
            Iterator keyIt = keys.iterator();
            while (keyIt.hasNext()) {
                String name = (String) keyIt.next();
                String value = (String) attr.get(name);
                // The layout row holds only a template file name; view() resolves it inside
                // layouts/invoice under AppPreferences.packagePath.
                if(name.equals("layout")) {
                    final JTextField field = new JTextField(value);
                    field.setCaretPosition(0);
                    field.setMargin(new Insets(0, 2, 0, 0));
                    field.setFont(field.getFont().deriveFont(Font.BOLD));
                    JButton jb = new JButton(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE TEMPLATE")+"...");
                    jb.setName(name);
                    jb.setHorizontalAlignment(JButton.LEFT);
                    jb.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // When JavaFX is available, its chooser is used; it must run on the
                            // JavaFX thread, so the work is posted with Platform.runLater.
                            if(AppPreferences.isJavaFXReady()) {
                                Platform.runLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            FileChooser fileChooser = new FileChooser();
                                            fileChooser.setTitle(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE INVOICE TEMPLATE"));
                                            File f = new File(AppPreferences.packagePath+"layouts/invoice");
                                            if (f.isDirectory() && f.canRead())
                                                fileChooser.setInitialDirectory(f);

                                            // A null result means the chooser was dismissed, which
                                            // leaves the field unchanged.
                                            final File file = fileChooser.showOpenDialog(null);
                                            if (file != null) {
                                                // The field is a Swing component, so the update is
                                                // handed back to the Swing event thread.
                                                SwingUtilities.invokeLater(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        field.setText(file.getName());
                                                    }
                                                });
                                            }
                                        }
                                        catch(final Exception ex) {
                                            // Only the message is captured here; the dialog is
                                            // then shown on the Swing thread with parent as its
                                            // owner.
                                            String s = ex.getMessage();
                                            SwingUtilities.invokeLater(new Runnable() {
                                                @Override
                                                public void run() {
                                                    JOptionPane.showMessageDialog(parent,s);
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            else {
                                // Swing fallback that runs directly on the event thread; 0 is
                                // JFileChooser.APPROVE_OPTION, and only the file name, not its
                                // folder, goes into the field.
                                JFileChooser jch = new JFileChooser(AppPreferences.packagePath+"layouts/invoice");
                                jch.setDialogTitle(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE INVOICE TEMPLATE"));
                                if (0 == jch.showOpenDialog(parent)) {
                                    File file = jch.getSelectedFile();
                                    field.setText(file.getName());
                                }
                            }
                        }
                    });
                    jPanel1.add(jb);
                    jPanel1.add(field);
                } else {
                    JTextField field = new JTextField(value);
                    field.setCaretPosition(0);
                    field.setMargin(new Insets(0, 2, 0, 0));
                    field.setFont(field.getFont().deriveFont(Font.BOLD));
                    field.setPreferredSize(new Dimension(200, 23));
                    // The tax field is remembered for the total calculations but still gets its
                    // ordinary label below.
                    if (name.equals("tax"))
                        taxfield = field;
                    // The total and sub-total rows use buttons instead of labels; clicking one
                    // recomputes its own field from the other value and the tax in
                    // actionPerformed.
                    if (name.equals("total")) {
                        jButton4 = new JButton(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL:"));
                        jButton4.setName(name);
                        jButton4.setHorizontalAlignment(JButton.LEFT);
                        jButton4.addActionListener(this);
                        jPanel1.add(jButton4);
                        totalfield = field;
                    } else if (name.equals("sub-total")) {
                        jButton5 = new JButton(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUB-TOTAL:"));
                        jButton5.setName(name);
                        jButton5.setHorizontalAlignment(JButton.LEFT);
                        jButton5.addActionListener(this);
                        jPanel1.add(jButton5);
                        subtotalfield = field;
                    } else {
                        String display;
                        if(name.equals("number")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE NUMBER:");
                        }
                        else if(name.equals("price-per-unit")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRICE PER UNIT:");
                        }
                        else if(name.equals("date")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE DATE:");
                        }
                        else if(name.equals("currency")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CURRENCY:");
                        }
                        else if(name.equals("time")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE TIME:");
                        }
                        else if(name.equals("service")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TYPE OF SERVICE:");
                        }
                        else if(name.equals("tax")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAX:");
                        }
                        else if(name.equals("job")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOB DESCRIPTION:");
                        }
                        else if(name.equals("source-language")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE:");
                        }
                        else if(name.equals("payment")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAYMENT METHOD:");
                        }
                        else if(name.equals("target-language")) {
                            display = java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET LANGUAGE:");
                        }
                        else {
                            // Attributes without a localized label show their key with the first
                            // letter upper-cased, e.g. 'notes' shows as 'Notes:'.
                            display = name.substring(0, 1).toUpperCase() + name.substring(1) + ":";
                        }
                        JLabel label = new JLabel(display);
                        label.setHorizontalAlignment(JLabel.RIGHT);
                        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
                        // The label's name carries the attribute key that save() reads back.
                        label.setName(name);
                        // An empty invoice number gets a tooltip showing the last number that
                        // save() stored in AppPreferences.
                        if(name.equals("number") && value.length() == 0)
                            label.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAST INVOICE NUMBER:") + " " + AppPreferences.billingNumber);
                        jPanel1.add(label);
                    }
                    // The field is added after its label or button, which keeps the pair order
                    // that save() walks.
                    jPanel1.add(field);
                }
            }
        }
        
        jPanel3 = new JPanel();
        jPanel3.setBorder(new EmptyBorder(new Insets(5, 0, 0, 0)));
        jPanel3.setLayout(new GridLayout(0, 2, 10, 0));
        jButton2 = new JButton();
        jButton2.setText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(this);

        jButton3 = new JButton();
        jButton3.setText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRINT INVOICE"));
        jButton3.setMnemonic(KeyEvent.VK_P);
        jButton3.addActionListener(this);

        jPanel3.add(jButton2);
        jPanel3.add(jButton3);

        con.add(jPanel0, BorderLayout.CENTER);
        con.add(jPanel3, BorderLayout.SOUTH);

        // Enter and Escape are bound on the content pane for any focused descendant and click
        // print or cancel. A focused text pane handles Enter itself as a line break first, so
        // Enter prints only when focus is elsewhere.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton3.doClick();
            }
        });

        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2.doClick();
            }
        });
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // Closing the window counts as cancel, the same as the cancel button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                cancelled = true;
                closeDialog();
            }
        });
        // Sizes the dialog to its contents, since the user cannot resize it.
        pack();
    }

    /**
     * Hides and releases the window; at this point the blocking modal setVisible(true) call
     * returns.
     */
    void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * Walks jPanel1 in pairs: a JLabel or JButton whose name is the attribute key, followed by its
     * JTextField. i is advanced past the key component so the same pass reads the field. Each pair
     * is written to elem, and the layout, tax, number, service, price, payment and currency values
     * are also copied to AppPreferences.
     */
    void save() {
        Component[] comps = jPanel1.getComponents();
        for(int i = 0; i < comps.length;i++) {
            String type = null;
            String value = null;
            if(comps[i] instanceof JLabel) {
                JLabel lab = (JLabel) comps[i];
                type = lab.getName();
                i++;
            }
            else if(comps[i] instanceof JButton) {
                JButton lab = (JButton) comps[i];
                type = lab.getName();
                i++;
            }
            // A component that is not a key followed by a field leaves type or value null, and
            // that pair is skipped.
            if (comps[i] instanceof JTextField) {
                JTextField field = (JTextField) comps[i];
                value = field.getText();
            }
            if(type != null && value != null) {
                elem.setAttribute(type,value);
                if(type.equals("layout")) {
                    AppPreferences.billingLayout = value;
                }
                else if(type.equals("tax")) {
                    AppPreferences.billingTax = value;
                }
                else if(type.equals("number")) {
                    AppPreferences.billingNumber = value;
                }
                else if(type.equals("service")) {
                    AppPreferences.billingService = value;
                }
                else if(type.equals("price-per-unit")) {
                    AppPreferences.billingPrice = value;
                }
                else if(type.equals("payment")) {
                    AppPreferences.billingPayment = value;
                }
                else if(type.equals("currency")) {
                    AppPreferences.billingCurrency = value;
                }
            }
            // The client pane text replaces the first content of the client element only when such
            // an element exists.
            String content = jtextArea2.getText();
            if(content != null && client != null)
                client.setContent(0, content);
            // Company text goes to AppPreferences even without a company element, so the
            // constructor's fallback pane starts with it next time.
            content = jtextArea1.getText();
            if(content != null) {
                if (company != null)
                    company.setContent(0, content);
                AppPreferences.company = content;
            }
        }
    }
    
    /**
     * Substitutes placeholder words in the template text with invoice values and returns the
     * result, while ext selects how line breaks in company and client text are written. A
     * placeholder whose value is null stays in the text. Number, date, time, company, client,
     * service, job, price, languages and payment replace only their first occurrence; currency,
     * sub-total, tax and total replace every occurrence.
     */
    String replaceTemplate(String bill, String ext)
    {
        String number = (String) attr.get("number");               
        String date = (String) attr.get("date");
        String time = (String) attr.get("time");
        // Company and client text come from the child elements, not attributes, and are resolved
        // before line-break markup is added, so that markup stays as written.
        String cli = client != null ? XMLHelper.resolveXMLEntities(client.getContent(0).toString()) : null;
        String comp = company != null ? XMLHelper.resolveXMLEntities(company.getContent(0).toString()) : null;
        String service = (String) attr.get("service");
        String job = (String) attr.get("job");
        String price = (String) attr.get("price-per-unit");
        String slang = (String) attr.get("source-language");
        String tlang = (String) attr.get("target-language");
        String payment = (String) attr.get("payment");
        String currency = (String) attr.get("currency");
        String subtotal = (String) attr.get("sub-total");
        String tax = (String) attr.get("tax");
        String total = (String) attr.get("total");
        
        // values are inserted literally, so '$' and '\' must not be read as group references, and
        // escaped, so a name with '&' or '<' keeps the template well-formed XML
        if (number != null)
            bill = bill.replaceFirst("setNumber",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(number)));
        if (date != null)
            bill = bill.replaceFirst("setDate",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(date)));
        if (time != null)
            bill = bill.replaceFirst("setTime",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(time)));
        if (company != null) {
            // Each newline closes the current paragraph and opens one in style P2; e.g. 'Line
            // one\nLine two' for .odt becomes 'Line one</text:p><text:p  text:style-name='P2'>Line
            // two'. Any other extension keeps the newline.
            if (ext.equals(".odt"))
                comp = comp.replaceAll("\n", "</text:p><text:p  text:style-name='P2'>");
            else if (ext.equals(".docx") || ext.equals(".xml"))
                comp = comp.replaceAll("\n", "</w:t></w:r></w:p><w:p><w:pPr><w:pStyle w:val='P2'/></w:pPr><w:r><w:t>");
            bill = bill.replaceFirst("setCompany",Matcher.quoteReplacement(comp));
        }
        if (client != null) {
            if (ext.equals(".odt"))
                cli = cli.replaceAll("\n", "</text:p><text:p  text:style-name='P2'>");
            else if (ext.equals(".docx") || ext.equals(".xml"))
                    cli = cli.replaceAll("\n", "</w:t></w:r></w:p><w:p><w:pPr><w:pStyle w:val='P2'/></w:pPr><w:r><w:t>");
            bill = bill.replaceFirst("setClient",Matcher.quoteReplacement(cli));
        }
        if (service != null)
            bill = bill.replaceFirst("setService",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(service)));
        if (job != null)
            bill = bill.replaceFirst("setJob",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(job)));
        if (price != null)
            bill = bill.replaceFirst("setPrice",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(price)));
        if (slang != null)
            bill = bill.replaceFirst("setSourceLanguage",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(slang)));
        if (tlang != null)
            bill = bill.replaceFirst("setTargetLanguage",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(tlang)));
        if (payment != null)
            bill = bill.replaceFirst("setPayment",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(payment)));
        if (currency != null)
            bill = bill.replaceAll("setCurrency",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(currency)));
        if (subtotal != null)
            bill = bill.replaceAll("setSubtotal",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(subtotal)));
        if (tax != null)
            bill = bill.replaceAll("setTax",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(tax)));
        if (total != null)
            bill = bill.replaceAll("setTotal",Matcher.quoteReplacement(XMLHelper.resolveXMLEntities(total)));
        return bill;
    }

    /**
     * Builds the filled invoice from the chosen template and opens it. A missing or empty layout
     * name, or a file that does not exist, falls back to english.odt in the same folder. Failures
     * are only logged, with nothing shown to the user.
     */
    void view() {
        String layout = null;
        String lpath = AppPreferences.packagePath+"layouts/invoice/";
        String name = (String) attr.get("layout");
        File file;
        if(name != null && name.length() > 0) {
            file = new File(lpath + name);
            if (!file.exists()) {
                name = "english.odt";
                file = new File(lpath + name);
            }
        }
        else {
            name = "english.odt";
            file = new File(lpath + name);
        }
        ZipDocument tr = new ZipDocument();

        // ODT and DOCX are zip archives, so only the entry that holds the body XML is loaded,
        // filled and passed to storeZipFile as the replacement text.
        if (name.endsWith(".docx") || name.endsWith(".odt")) {
            try {
                String doc = null;
                // The extension is taken from the last dot in the file name.
                String ext = name.substring(name.lastIndexOf('.'));
                // word/document.xml is the body entry of a DOCX package and content.xml that of an
                // ODT package.
                if (ext.equals(".docx"))
                    doc = "word/document.xml";
                else if (ext.equals(".odt"))
                    doc = "content.xml";
                else
                    return;
                ZipFile zfile = new ZipFile(file);
                layout = tr.loadZipFile(zfile, doc, "UTF-8");
                String bill = replaceTemplate(layout, ext);
                // The temp file is named from the localized INVOICE string and keeps the
                // template's extension; deleteOnExit removes it when the JVM exits.
                File temp = File.createTempFile(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE"),ext);
                temp.deleteOnExit();

                // The archive is opened again as the source for the copy written to temp.
                zfile = new ZipFile(file);
                String[] names = {doc};
                String[] texts = {bill};
                tr.storeZipFile(temp, zfile, names, texts);
                // A failed write leaves no file to open.
                if (!temp.exists())
                    throw new IOException();
                
                ResourceView rv = parent.getResourceView();
                rv.viewFile(temp);
            } catch (ZipException ex) {
                Logger.getLogger(InvoiceEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(InvoiceEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else if (name.endsWith(".xml")) {
            try {
                String ext = name.substring(name.lastIndexOf('.'));
                layout = tr.loadTextFile(file, "UTF-8");
                String bill = replaceTemplate(layout, ext);
                File temp = File.createTempFile(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE"),ext);
                temp.deleteOnExit();
                
                tr.storeFile(temp, bill, "UTF-8");
                
                ResourceView rv = parent.getResourceView();
                rv.viewFile(temp);
            } catch (IOException ex) {
                Logger.getLogger(InvoiceEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    // round float
    private float round(float val, int places) {
        // factor is 10 to the power places, e.g. 100 for places 2, so 12.346 becomes 1234.6,
        // rounds to 1235 and divides back to 12.35.
        long factor = (long) Math.pow(10,places);
        
        // Shift the decimal the correct number of places
        // to the right.
        val = val * factor;

        // Round to the nearest integer.
        long tmp = Math.round(val);
            
        // Casting to float before dividing keeps the fractional part, which integer division would
        // drop.
        return (float)tmp/factor;
    }
    
    @Override
    public void actionPerformed(ActionEvent e)  {
        if(e.getSource() == jButton3) {
            // save() runs first so elem holds the edited values; view() is posted to run after
            // this event, once the dialog has already closed.
            save();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    view();
                }
            });
            closeDialog();
        }
        else if(e.getSource() == jButton2) {
            cancelled = true;
            closeDialog();
        }
        else if(e.getSource() == jButton4) {
            // Total is sub-total times (1 + tax/100); tax '21' and sub-total '100' give 1.21 × 100
            // = 121.0, shown as '121.0'. A blank or non-numeric field raises
            // NumberFormatException, which shows a prompt instead.
            String tax = taxfield.getText().trim();
            String subtotal = subtotalfield.getText().trim();
            try {
                float ftax = Float.parseFloat(tax);
                float fsubtotal = Float.parseFloat(subtotal);
                ftax = ((ftax / 100) + 1);
                float ftotal = ftax * fsubtotal;
                ftotal = round(ftotal, 2);
                totalfield.setText(Float.toString(ftotal));
            } catch(NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET SUB-TOTAL AND TAX VALUES."));
            }
        }
        else if(e.getSource() == jButton5) {
            // Reverses the total formula: total '121' and tax '21' give 121 / 1.21 = 100.0 after
            // rounding to two places.
            String tax = taxfield.getText().trim();
            String total = totalfield.getText().trim();
            try {
                float ftax = Float.parseFloat(tax);
                float ftotal = Float.parseFloat(total);
                ftax = ((ftax / 100) + 1);
                float fsubtotal = ftotal / ftax;
                fsubtotal = round(fsubtotal, 2);
                subtotalfield.setText(Float.toString(fsubtotal));
            } catch(NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET TOTAL AND TAX VALUES."));
            }
        }
    }  
}
