/*
 * Modal Swing dialog that edits one Billing record held as four XML elements: order, document, job
 * and register. It can also append the order to a register file in text, xlsx or ods form and open
 * an invoice editor. The constructor copies element attributes into text fields on four tabs. The
 * Save button runs save(), which copies the fields back into the elements and into several
 * AppPreferences defaults, then register(), which picks a layout through getRegisterLayout and
 * hands it to the writer for its extension. The writers read the elements rather than the fields,
 * and an absent element leaves its fields empty and is skipped everywhere.
 */
package translator.xliff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Random;
import java.util.ResourceBundle;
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
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DefaultXMLElement;
import translator.MainView;
import translator.ResourceView;
import translator.XMLHelper;
import translator.translatables.TextDocument;
import translator.translatables.ZipDocument;
import translator.ui.CustomTabbedPaneUI;
import translator.ui.GridPanel;

/**
 * Serves as its own ActionListener for the four toolbar buttons, and actionPerformed tells them
 * apart by event source. The public cancelled flag lets a caller see whether the dialog was
 * dismissed by Cancel or the window close box rather than by the edit button.
 */
public class BillingEditor extends JDialog implements ActionListener {

    /**
     * Parent frame. It supplies the resource view used to open register files and the position and
     * size used to centre the invoice editor.
     */
    private MainView owner;
    /**
     * Holds four tabs in this order: ORDER, DOCUMENT, JOB and REGISTER, each built in the
     * constructor from one element.
     */
    private JTabbedPane jTab;
    /**
     * The current billing element (POJO)
     */
    private Billing elem;
    /**
     * The current order (specification)
     */
    private DefaultXMLElement order;
    /**
     * The current document (specification)
     */
    private DefaultXMLElement doc;
    /**
     * The current job (specification)
     */
    private DefaultXMLElement job;
    /**
     * The current register (specification)
     */
    private DefaultXMLElement reg;
    /**
     * Cancel option for this editor
     */
    public boolean cancelled = false;
    /**
     * Cancel button: sets cancelled and closes the dialog.
     */
    private JButton jButton2;
    /**
     * Save button with mnemonic R: runs save() and then register(), and leaves the dialog open.
     */
    private JButton jButton3;
    /**
     * Edit button: opens the register file in the resource view, then closes the dialog without
     * setting cancelled.
     */
    private JButton jButton4;
    /**
     * Invoice button with mnemonic V: opens the invoice editor, building a fresh invoice element
     * the first time.
     */
    private JButton jButtonIn;
    /**
     * Order tab fields. Each is loaded from and saved to one order attribute: number, date,
     * return-date and pay.
     */
    private JTextField nofield;
    private JTextField datefield;
    private JTextField returnfield;
    private JTextField payfield;
    /**
     * Client text of the order, kept as the order element's content item 0 rather than as an
     * attribute.
     */
    private JTextPane jtextArea1;
    /**
     * Document tab fields for the name, designation and language attributes. dlangfield also
     * becomes a new invoice's source language, and clicking either language label swaps its text
     * with jlangfield.
     */
    private JTextField dnamefield;
    private JTextField desfield;
    private JTextField dlangfield;
    /**
     * Holds the creator attribute of the document element.
     */
    private JTextField creafield;
    /**
     * Document notes, kept as the document element's content item 0.
     */
    private JTextPane jtextArea2;
    /**
     * Job tab fields for type, language, pages and copies. Type and language also seed a new
     * invoice's service and target language.
     */
    private JTextField typefield;
    private JTextField jlangfield;
    private JTextField pagefield;
    private JTextField copyfield;
    /**
     * Full path of the register file. The register writers refresh it from the register element
     * after a successful write, so a newly created file's path shows up here.
     */
    private JTextField filefield;
    /**
     * Holds only a file name, not a path, because getRegisterLayout resolves it inside the
     * package's layouts/register folder.
     */
    private JTextField layfield;

    /**
     * Make a modal billing editor dialog.
     *
     * @param frame The frame for this editor
     * @param elem The element to be edited
     * @param title The title for the dialog
     */
    public BillingEditor(MainView frame, Billing elem, String title) {
        // The true flag makes the dialog modal, so setVisible(true) blocks the caller until the
        // dialog is hidden, after which cancelled can be read.
        super(frame, title, true);
        this.owner = frame;
        setResizable(false);
        this.elem = elem;
        JPanel con = (JPanel) getContentPane();
        con.setBorder(new EmptyBorder(new Insets(10, 10, 0, 10)));

        jTab = new JTabbedPane();
        // The custom tab painter is installed only under the Windows look and feel; other looks
        // keep their own tab UI.
        if (AppPreferences.laf.equals("Windows")) {
            jTab.setUI(new CustomTabbedPaneUI());
        }
        jTab.setBorder(new EmptyBorder(new Insets(5, 0, 0, 0)));

        jButton2 = new JButton();
        jButton2.setOpaque(false);
        // All four toolbar buttons get the same empty border of borderSize on every side and are
        // non-opaque, which gives them a flat, frameless look.
        jButton2.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
        // Texts come from the translator/Bundle resource bundle in the user's locale, looked up by
        // upper-case English keys.
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(this);

        jButton3 = new JButton();
        jButton3.setOpaque(false);
        jButton3.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
        jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE"));
        jButton3.setMnemonic('R');
        jButton3.addActionListener(this);

        jButton4 = new JButton();
        jButton4.setOpaque(false);
        jButton4.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
        jButton4.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT"));
        jButton4.addActionListener(this);

        jButtonIn = new JButton();
        jButtonIn.setOpaque(false);
        jButtonIn.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
        jButtonIn.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE"));
        jButtonIn.setMnemonic('V');
        jButtonIn.addActionListener(this);

        // Each icon is sized 4 larger than its button's font, so a 12-point font gives 16, and is
        // drawn in the button's foreground colour.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, jButton2.getFont().getSize() + 4, jButton2.getForeground());
        jButton2.setIcon(ficon);
        ficon = FontIcon.of(MaterialDesign.MDI_FLOPPY, jButton3.getFont().getSize() + 4, jButton3.getForeground());
        jButton3.setIcon(ficon);
        ficon = FontIcon.of(MaterialDesign.MDI_FILE_EXCEL, jButton4.getFont().getSize() + 4, jButton4.getForeground());
        jButton4.setIcon(ficon);
        ficon = FontIcon.of(MaterialDesign.MDI_CASH, jButtonIn.getFont().getSize() + 4, jButtonIn.getForeground());
        jButtonIn.setIcon(ficon);

        // A non-floating toolbar keeps the buttons fixed at the top of the content pane.
        JToolBar jPanel0 = new JToolBar();
        jPanel0.setFloatable(false);
        jPanel0.add(jButton2);
        jPanel0.add(jButton3);
        jPanel0.add(jButton4);
        jPanel0.add(jButtonIn);
        con.add(jPanel0, BorderLayout.NORTH);

        // prepare the Elements
        order = elem.getOrder();
        // GridPanel paints the tab background, and the inner panels are non-opaque so it shows
        // through. Only the order and document tabs set an 800x400 preferred size, and pack()
        // sizes the dialog from the largest tab.
        JPanel jPanel2 = new GridPanel();
        jPanel2.setPreferredSize(new Dimension(800, 400));
        jPanel2.setLayout(new BorderLayout());
        jPanel2.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
        JPanel inPanel = new JPanel();
        inPanel.setOpaque(false);
        // Zero rows and two columns lets the grid grow by one row per label/field pair, with 10 px
        // between the columns and 5 px between rows.
        inPanel.setLayout(new GridLayout(0, 2, 10, 5));

        JLabel label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ORDER NUMBER:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        // The tooltip shows the last order number kept in preferences, which save() updates from
        // this field.
        label.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAST ORDER NUMBER:") + " " + AppPreferences.orderNumber);

        nofield = new JTextField();
        // Without an order element the field stays empty, and save() later ignores it.
        if (order != null) {
            nofield.setText(order.getAttribute("number"));
        }
        // Putting the caret at 0 makes a long value show its start rather than its end.
        nofield.setCaretPosition(0);
        nofield.setMargin(new Insets(0, 2, 0, 0));
        nofield.setFont(nofield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(nofield);

        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DATE:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        datefield = new JTextField();
        if (order != null) {
            datefield.setText(order.getAttribute("date"));
        }
        datefield.setCaretPosition(0);
        datefield.setMargin(new Insets(0, 2, 0, 0));
        datefield.setFont(datefield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(datefield);

        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RETURN DATE:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        returnfield = new JTextField();
        if (order != null) {
            returnfield.setText(order.getAttribute("return-date"));
        }
        returnfield.setCaretPosition(0);
        returnfield.setMargin(new Insets(0, 2, 0, 0));
        returnfield.setFont(returnfield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(returnfield);

        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAY:"));
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        payfield = new JTextField();
        if (order != null) {
            payfield.setText(order.getAttribute("pay"));
        }
        payfield.setCaretPosition(0);
        payfield.setMargin(new Insets(0, 2, 0, 0));
        payfield.setFont(payfield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(payfield);

        JPanel isPanel = new JPanel();
        isPanel.setOpaque(false);
        isPanel.setLayout(new BorderLayout());
        isPanel.setBorder(new CompoundBorder(new EmptyBorder(new Insets(5, 0, 0, 0)),
                new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIENT"))));
        jtextArea1 = new JTextPane();
        if (order != null) {
            // The client text is the order element's content item 0. save(), replaceTemplate and
            // getAllAttributes use the same slot.
            String client = order.getContent(0).toString();
            if (client != null) {
                jtextArea1.setText(client);
            }
        }
        jtextArea1.setCaretPosition(0);
        jtextArea1.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
        // A zero background preference keeps the look-and-feel colours. Otherwise the preferred
        // background and foreground are applied, with the caret in the foreground colour so it
        // stays visible.
        if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            jtextArea1.setCaretColor(foreground);
            jtextArea1.setBackground(background);
            jtextArea1.setForeground(foreground);
        }
        jtextArea1.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane = new JScrollPane(jtextArea1);
        isPanel.add(jScrollPane);
        jPanel2.add(inPanel, BorderLayout.NORTH);
        jPanel2.add(isPanel, BorderLayout.CENTER);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ORDER"), jPanel2);

        // Document tab: built the same way as the order tab, but from the document element.
        doc = elem.getDocument();
        JPanel jPanel3 = new GridPanel();
        jPanel3.setPreferredSize(new Dimension(800, 400));
        jPanel3.setLayout(new BorderLayout());
        jPanel3.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
        inPanel = new JPanel();
        inPanel.setOpaque(false);
        inPanel.setLayout(new GridLayout(0, 2, 10, 5));
        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NAME:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        dnamefield = new JTextField();
        if (doc != null) {
            dnamefield.setText(doc.getAttribute("name"));
        }
        dnamefield.setCaretPosition(0);
        dnamefield.setMargin(new Insets(0, 2, 0, 0));
        dnamefield.setFont(dnamefield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(dnamefield);
        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DESIGNATION:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        desfield = new JTextField();
        if (doc != null) {
            desfield.setText(doc.getAttribute("designation"));
        }
        desfield.setCaretPosition(0);
        desfield.setMargin(new Insets(0, 2, 0, 0));
        desfield.setFont(desfield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(desfield);

        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CREATOR:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        creafield = new JTextField();
        if (doc != null) {
            creafield.setText(doc.getAttribute("creator"));
        }
        creafield.setCaretPosition(0);
        creafield.setMargin(new Insets(0, 2, 0, 0));
        creafield.setFont(creafield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(creafield);

        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT LANGUAGE:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        label.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH THE LANGUAGES"));
        // A click on this label swaps the texts of dlangfield and jlangfield, turning source and
        // target around. The JOB LANGUAGE label has the same listener, so either label does the
        // same swap. The change reaches the elements only when save() runs.
        label.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                String slang = dlangfield.getText();
                String tlang = jlangfield.getText();
                // switch languages
                dlangfield.setText(tlang);
                jlangfield.setText(slang);
            }
        });
        dlangfield = new JTextField();
        if (doc != null) {
            dlangfield.setText(doc.getAttribute("language"));
        }
        dlangfield.setCaretPosition(0);
        dlangfield.setMargin(new Insets(0, 2, 0, 0));
        dlangfield.setFont(dlangfield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(dlangfield);
        isPanel = new JPanel();
        isPanel.setOpaque(false);
        isPanel.setLayout(new BorderLayout());
        isPanel.setBorder(new CompoundBorder(new EmptyBorder(new Insets(5, 0, 0, 0)),
                new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTES"))));
        jtextArea2 = new JTextPane();
        if (doc != null) {
            // Notes come from the document element's content item 0, the same slot save() writes
            // back.
            String notes = doc.getContent(0).toString();
            if (notes != null) {
                jtextArea2.setText(notes);
            }
        }
        jtextArea2.setCaretPosition(0);
        jtextArea2.setFont(new Font(AppPreferences.fontname, Font.BOLD, AppPreferences.fontsize));
        if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            jtextArea2.setCaretColor(foreground);
            jtextArea2.setBackground(background);
            jtextArea2.setForeground(foreground);
        }
        jtextArea2.setMargin(new Insets(3, 3, 3, 3));
        jScrollPane = new JScrollPane(jtextArea2);
        isPanel.add(jScrollPane);
        jPanel3.add(inPanel, BorderLayout.NORTH);
        jPanel3.add(isPanel, BorderLayout.CENTER);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT"), jPanel3);

        // Job tab: a fixed 4x2 grid for its four pairs and no text area, so no preferred size is
        // set for it.
        job = elem.getJob();
        jPanel2 = new GridPanel();
        jPanel2.setLayout(new BorderLayout());
        jPanel2.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
        inPanel = new JPanel();
        inPanel.setOpaque(false);
        inPanel.setLayout(new GridLayout(4, 2, 10, 5));
        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TYPE OF JOB:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        typefield = new JTextField();
        if (job != null) {
            typefield.setText(job.getAttribute("type"));
        }
        typefield.setCaretPosition(0);
        typefield.setMargin(new Insets(0, 2, 0, 0));
        typefield.setFont(typefield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(typefield);
        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOB LANGUAGE:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO SWITCH THE LANGUAGES"));
        // Same swap as on the document language label. It exchanges the document language with
        // this job language, in both directions.
        label.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent me) {
                String slang = dlangfield.getText();
                String tlang = jlangfield.getText();
                // switch languages
                dlangfield.setText(tlang);
                jlangfield.setText(slang);
            }
        });
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        jlangfield = new JTextField();
        if (job != null) {
            jlangfield.setText(job.getAttribute("language"));
        }
        jlangfield.setCaretPosition(0);
        jlangfield.setMargin(new Insets(0, 2, 0, 0));
        jlangfield.setFont(jlangfield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(jlangfield);
        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PAGES:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        pagefield = new JTextField();
        if (job != null) {
            pagefield.setText(job.getAttribute("pages"));
        }
        pagefield.setCaretPosition(0);
        pagefield.setMargin(new Insets(0, 2, 0, 0));
        pagefield.setFont(pagefield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(pagefield);
        label = new JLabel(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPIES:"));
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLUE));
        copyfield = new JTextField();
        if (job != null) {
            copyfield.setText(job.getAttribute("copies"));
        }
        copyfield.setCaretPosition(0);
        copyfield.setMargin(new Insets(0, 2, 0, 0));
        copyfield.setFont(copyfield.getFont().deriveFont(Font.BOLD));
        inPanel.add(label);
        inPanel.add(copyfield);

        jPanel2.add(inPanel, BorderLayout.NORTH);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOB"), jPanel2);

        // Register tab: buttons stand in for labels and open choosers for the template and the
        // register file.
        reg = elem.getRegister();
        jPanel2 = new GridPanel();
        jPanel2.setLayout(new BorderLayout());
        jPanel2.setBorder(new EmptyBorder(new Insets(10, 5, 5, 5)));
        inPanel = new JPanel();
        inPanel.setOpaque(false);
        inPanel.setLayout(new GridLayout(2, 2, 10, 5));
        JButton layoutButton = new JButton(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REGISTER TEMPLATE") + "...");
        layoutButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER TEMPLATE"));
        layoutButton.setHorizontalAlignment(SwingConstants.LEFT);
        // Uses the JavaFX file chooser when that toolkit is ready, otherwise a Swing JFileChooser.
        layoutButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (AppPreferences.isJavaFXReady()) {
                    // The JavaFX chooser has to run on the JavaFX thread, so it is posted with
                    // runLater. This handler returns at once and the chosen file arrives later.
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                final FileChooser fileChooser = new FileChooser();
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER TEMPLATE"));
                                // The chooser starts in the package's layouts/register folder only
                                // if that is a readable directory; otherwise it uses its own
                                // default.
                                File f = new File(AppPreferences.packagePath + "layouts/register");
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                                final File file = fileChooser.showOpenDialog(null);
                                if (file != null) {
                                    // The Swing field is updated on the Swing event thread, not on
                                    // the JavaFX thread. Only the file name is kept, which matches
                                    // how getRegisterLayout looks the layout up.
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            layfield.setText(file.getName());
                                        }
                                    });
                                }
                            } catch (final Exception ex) {
                                // Any failure in the JavaFX part is shown as its message in a
                                // dialog over the main frame, also posted to the Swing event
                                // thread.
                                final String s = ex.getMessage();
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(owner, s);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Swing fallback: opens on the same folder, runs on the event thread and
                    // blocks this handler until the chooser closes.
                    JFileChooser jch = new JFileChooser(AppPreferences.packagePath + "layouts/register");
                    jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER TEMPLATE"));
                    // 0 is JFileChooser.APPROVE_OPTION. Cancelling or an error leaves layfield
                    // unchanged.
                    if (0 == jch.showOpenDialog(owner)) {
                        File file = jch.getSelectedFile();
                        layfield.setText(file.getName());
                    }
                }
            }
        });
        layfield = new JTextField();
        if (reg != null) {
            layfield.setText(reg.getAttribute("layout"));
        }
        layfield.setCaretPosition(0);
        layfield.setMargin(new Insets(0, 2, 0, 0));
        layfield.setFont(layfield.getFont().deriveFont(Font.BOLD));
        inPanel.add(layoutButton);
        inPanel.add(layfield);
        JButton fileButton = new JButton(
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REGISTER FILE") + "...");
        fileButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER FILE"));
        fileButton.setHorizontalAlignment(SwingConstants.LEFT);
        fileButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String rpath;
                // Start folder: the register path from preferences if one is set, else the user's
                // Documents folder, else the home folder when Documents does not exist.
                if (AppPreferences.registerFile.length() == 0) {
                    String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                    File f = new File(loc);
                    if (!f.exists()) {
                        loc = System.getProperty("user.home");
                    }
                    rpath = loc;
                } else {
                    rpath = AppPreferences.registerFile;
                }
                if (AppPreferences.isJavaFXReady()) {
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                final FileChooser fileChooser = new FileChooser();
                                fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER FILE"));
                                // When rpath names the register file itself rather than a folder,
                                // the isDirectory test fails and no initial directory is set.
                                File f = new File(rpath);
                                if (f.isDirectory() && f.canRead()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                                final File file = fileChooser.showOpenDialog(null);
                                if (file != null) {
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Unlike the template, the full path is kept here,
                                            // because the register file can live in any folder.
                                            String path = file.getPath();
                                            filefield.setText(path);
                                        }
                                    });
                                }
                            } catch (final Exception ex) {
                                final String s = ex.getMessage();
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(owner, s);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Swing fallback with the same start location. A chosen file's full path goes
                    // into filefield.
                    JFileChooser jch = new JFileChooser(rpath);
                    jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER FILE"));
                    if (0 == jch.showOpenDialog(owner)) {
                        File file = jch.getSelectedFile();
                        String path = file.getPath();
                        filefield.setText(path);
                    }
                }
            }
        });
        filefield = new JTextField();
        if (reg != null) {
            filefield.setText(reg.getAttribute("file"));
        }
        filefield.setCaretPosition(0);
        filefield.setMargin(new Insets(0, 2, 0, 0));
        filefield.setFont(filefield.getFont().deriveFont(Font.BOLD));
        inPanel.add(fileButton);
        inPanel.add(filefield);

        jPanel2.add(inPanel, BorderLayout.NORTH);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REGISTER"), jPanel2);

        con.add(jTab, BorderLayout.CENTER);
        // Enter and Esc are bound to actions that do nothing
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
            }
        });
        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            @Override
            public void actionPerformed(ActionEvent evt) {
            }
        });
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets these bindings catch Enter and Escape from any
        // focused field in the dialog. Escape therefore does not set cancelled; only the close box
        // and the Cancel button do.
        con.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JPanel.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        // Closing the window counts as cancelling, the same as the Cancel button.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                cancelled = true;
                closeDialog();
            }
        });
        // pack() sizes the dialog from the components' preferred sizes, and it cannot be resized
        // afterwards.
        pack();
        nofield.requestFocusInWindow();
    }

    /**
     * Hides and disposes the dialog. It leaves cancelled unchanged, so callers that mean cancel
     * set the flag before calling it.
     */
    void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * Save the current specification.
     *
     */
    void save() {
        // Each element is written only if it exists, so the fields of an absent part are dropped.
        if (order != null) {
            order.setAttribute("number", nofield.getText());
            // Also kept as the last order number, which the order-number tooltip shows the next
            // time the editor opens.
            AppPreferences.orderNumber = nofield.getText();
            order.setAttribute("date", datefield.getText());
            order.setAttribute("return-date", returnfield.getText());
            order.setAttribute("pay", payfield.getText());
            order.setContent(0, jtextArea1.getText());
        }
        if (doc != null) {
            doc.setAttribute("name", dnamefield.getText());
            doc.setAttribute("designation", desfield.getText());
            doc.setAttribute("language", dlangfield.getText());
            // The document language, job type and job language are also stored in preferences as
            // billingSource, billingService and billingTarget.
            AppPreferences.billingSource = dlangfield.getText();
            doc.setAttribute("creator", creafield.getText());
            doc.setContent(0, jtextArea2.getText());
        }
        if (job != null) {
            job.setAttribute("type", typefield.getText());
            AppPreferences.billingService = typefield.getText();
            job.setAttribute("language", jlangfield.getText());
            AppPreferences.billingTarget = jlangfield.getText();
            job.setAttribute("pages", pagefield.getText());
            job.setAttribute("copies", copyfield.getText());
        }
        if (reg != null) {
            reg.setAttribute("layout", layfield.getText());
            // The layout name and register path are remembered. The register file chooser starts
            // from registerFile the next time.
            AppPreferences.registerLayout = layfield.getText();
            reg.setAttribute("file", filefield.getText());
            AppPreferences.registerFile = filefield.getText();
        }
    }

    /**
     * Process the register layout and replace the variables with actual
     * values.
     *
     * @param lay The text template for the register layout
     * @return The register layout with real values instead of variables.
     */
    String replaceTemplate(String lay) {
        // date of record
        Date d = new Date();
        // Date and time in the default locale's format, taken when the template is filled rather
        // than when the order was made.
        String date = DateFormat.getDateTimeInstance().format(d);
        // replaceFirst changes only the first match, so a placeholder repeated in the template is
        // filled once and its later copies stay as they are. quoteReplacement keeps dollar signs
        // and backslashes in the values literal. The placeholder patterns contain no regex special
        // characters.
        lay = lay.replaceFirst("#register-date", Matcher.quoteReplacement(date));

        // Values are read from the elements, so save() must have run first. For example, an order
        // numbered 17 turns the first #order-no into 17.
        if (order != null) {
            String onumber = order.getAttribute("number");
            String odate = order.getAttribute("date");
            String oreturn = order.getAttribute("return-date");
            String opay = order.getAttribute("pay");
            String oclient = order.getContent(0).toString();
            lay = lay.replaceFirst("#order-no", Matcher.quoteReplacement(onumber));
            lay = lay.replaceFirst("#order-date", Matcher.quoteReplacement(odate));
            lay = lay.replaceFirst("#return-date", Matcher.quoteReplacement(oreturn));
            // #pay is replaced before #pages below, and #pay is not a prefix of #pages, so one
            // cannot eat part of the other.
            lay = lay.replaceFirst("#pay", Matcher.quoteReplacement(opay));
            lay = lay.replaceFirst("#client-name", Matcher.quoteReplacement(oclient));
        }
        // Document values fill #document-name, #designation, #source-language, #creator and
        // #notes.
        if (doc != null) {
            String dname = doc.getAttribute("name");
            String ddes = doc.getAttribute("designation");
            String dlang = doc.getAttribute("language");
            String dcrea = doc.getAttribute("creator");
            String dnotes = doc.getContent(0).toString();
            lay = lay.replaceFirst("#document-name", Matcher.quoteReplacement(dname));
            lay = lay.replaceFirst("#designation", Matcher.quoteReplacement(ddes));
            lay = lay.replaceFirst("#source-language", Matcher.quoteReplacement(dlang));
            lay = lay.replaceFirst("#creator", Matcher.quoteReplacement(dcrea));
            lay = lay.replaceFirst("#notes", Matcher.quoteReplacement(dnotes));
        }
        // An absent element leaves its placeholders in the result unchanged.
        if (job != null) {
            String type = job.getAttribute("type");
            String jlang = job.getAttribute("language");
            String pages = job.getAttribute("pages");
            String copies = job.getAttribute("copies");
            lay = lay.replaceFirst("#type", Matcher.quoteReplacement(type));
            lay = lay.replaceFirst("#target-language", Matcher.quoteReplacement(jlang));
            lay = lay.replaceFirst("#pages", Matcher.quoteReplacement(pages));
            lay = lay.replaceFirst("#copies", Matcher.quoteReplacement(copies));
        }
        return lay;
    }

    /**
     * Fetch all variables for including in the register.
     *
     * @return The array of all variables from all specifications.
     */
    String[] getAllAttributes() {
        // Fixed 14 slots, one per spreadsheet column A to N. Slots 0-4 are order number, date,
        // return date, client and pay; 5-9 are document name, designation, creator, language and
        // notes; 10-13 are job type, language, pages and copies.
        String[] attrs = new String[14];
        // Slots of an absent element stay null, and both row builders turn null into an empty
        // cell.
        if (order != null) {
            String onumber = order.getAttribute("number");
            attrs[0] = onumber;
            String odate = order.getAttribute("date");
            attrs[1] = odate;
            String oreturn = order.getAttribute("return-date");
            attrs[2] = oreturn;
            // The client comes before pay here, unlike on the form, so column D holds the client
            // and column E the payment.
            String oclient = order.getContent(0).toString();
            attrs[3] = oclient;
            String opay = order.getAttribute("pay");
            attrs[4] = opay;
        }
        if (doc != null) {
            String dname = doc.getAttribute("name");
            attrs[5] = dname;
            String ddes = doc.getAttribute("designation");
            attrs[6] = ddes;
            String dcrea = doc.getAttribute("creator");
            attrs[7] = dcrea;
            String dlang = doc.getAttribute("language");
            attrs[8] = dlang;
            String dnotes = doc.getContent(0).toString();
            attrs[9] = dnotes;
        }
        if (job != null) {
            String type = job.getAttribute("type");
            attrs[10] = type;
            String jlang = job.getAttribute("language");
            attrs[11] = jlang;
            String pages = job.getAttribute("pages");
            attrs[12] = pages;
            String copies = job.getAttribute("copies");
            attrs[13] = copies;
        }
        return attrs;
    }

    /**
     * Create an OpenOffice calc row in the register file.
     *
     * @param attrs An array with the fetched values
     * @return A row in the OpenOffice register file
     */
    String makeCalcRow(String[] attrs) {
        // Builds one ODF table-row with exactly 14 cells. Each non-empty value passes through
        // XMLHelper.resolveXMLEntities and is wrapped in a text paragraph.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<table:table-row>");
        String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N"};
        // Only the number of letters matters here, 14, which matches the length of the array from
        // getAllAttributes.
        for (int k = 0; k < letters.length; k++) {
            String attr = attrs[k];
            // A null or empty value still gets a styled empty cell, so the values after it stay in
            // their columns.
            if (attr != null && attr.length() > 0) {
                attr = XMLHelper.resolveXMLEntities(attr);
                String cell = "<table:table-cell table:style-name=\"Default\" "
                        + "office:value-type=\"string\"><text:p>";
                buffer.append(cell);
                buffer.append(attr);
                cell = "</text:p></table:table-cell>";
                buffer.append(cell);
            } else {
                String cell = "<table:table-cell table:style-name=\"Default\"></table:table-cell>";
                buffer.append(cell);
            }
        }
        buffer.append("</table:table-row>");
        return buffer.toString();
    }

    /**
     * Create an MS excel row in the register file.
     *
     * @param attrs An array with the fetched values
     * @param i The current number of the row
     * @param j The current number of the unique strings
     * @return A row in the MS excel register file
     */
    String makeExcelRow(String[] attrs, int i, int j) {
        // i is the last existing row number and xlsx rows are 1-based, so the new row is i+1. j is
        // the shared-string count so far and becomes the first index this row uses.
        StringBuffer buffer = new StringBuffer();
        i++;
        String rowNo = Integer.toString(i);
        buffer.append("<row r=\"" + rowNo + "\">");
        String[] letters = new String[]{"A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N"};
        int sh = j;
        // Example: i=5, j=20 and values only in slots 0, 5 and 10 give row 6 with A6=20, F6=21 and
        // K6=22, and empty v elements elsewhere. The index grows only for non-empty values, the
        // same order in which saveExcelRegister appends their strings.
        for (int k = 0; k < letters.length; k++) {
            String letter = letters[k];
            String attr = attrs[k];
            String shS = Integer.toString(sh);
            if (attr != null && attr.length() > 0) {
                // t="s" marks the value as an index into the shared string table rather than
                // literal text.
                String cell = "<c r=\"" + letter + rowNo + "\" t=\"s\"><v>" + shS + "</v></c>";
                buffer.append(cell);
                sh++;
            } else {
                String cell = "<c r=\"" + letter + rowNo + "\" t=\"s\"><v></v></c>";
                buffer.append(cell);
            }
        }
        buffer.append("</row>");
        return buffer.toString();
    }

    /**
     * Create shared string cells from the non-empty attributes.
     *
     * @param attrs An array with the fetched values
     * @param i The current number of the row
     * @param j The current number of the unique strings
     * @return The cells for a MS excel file
     */
    String makeshareString(String[] attrs, int i, int j) {
        // Produces the same si entries, in the same order and with the same non-empty test, as the
        // loop inside saveExcelRegister.
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < attrs.length; k++) {
            String attr = attrs[k];
            if (attr != null && attr.length() > 0) {
                attr = XMLHelper.resolveXMLEntities(attr);
                String cell = "<si><t>" + attr + "</t></si>";
                buffer.append(cell);
            }
        }
        return buffer.toString();
    }

    /**
     * Load the register in the editor for further editing.
     */
    private void editRegister() {
        // Opens the file named in the register element in the owner's resource view. A missing
        // file only brings up a message.
        String path = reg.getAttribute("file");
        File regFile = new File(path);
        if (regFile.exists()) {
            ResourceView rv = owner.getResourceView();
            rv.viewFile(regFile);
        } else {
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILE DOES NOT EXIST!"));
        }
    }

    /**
     * Add the current order as a row to an xlsx register.
     *
     * @param file The xlsx register template
     */
    void saveExcelRegister(File file) {
        // Only a register in state new is written; for any other state this method does nothing.
        String path = reg.getAttribute("file");
        String state = reg.getAttribute("state");
        if (state.equals("new")) {
            try {
                // rename records that an existing register was moved aside as a backup, so that it
                // can be restored or deleted later.
                boolean rename = false;
                File tempFile = new File(path);
                // No register on disk: the user names one, and an empty .xlsx is created in
                // Documents or the home folder with its path stored in the element and in
                // preferences. file still points at the layout template, so the template's
                // contents become the base of the new register.
                if (!tempFile.exists()) {
                    String fname = JOptionPane.showInputDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER NAME"), "");
                    // A cancelled input dialog returns null. Null or an empty name ends the method
                    // without writing anything.
                    if (fname == null || fname.length() <= 0) {
                        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO REGISTER NAME!"));
                        return;
                    }
                    try {
                        String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                        File f = new File(loc);
                        if (!f.exists()) {
                            loc = System.getProperty("user.home");
                        }
                        String npath = loc + AppPreferences.fs + fname + ".xlsx";
                        tempFile = new File(npath);
                        boolean t = tempFile.createNewFile();
                        // createNewFile returns false when the file already exists. The element
                        // then keeps its old path, but the write below still goes to tempFile.
                        if (t) {
                            npath = tempFile.getPath();
                            reg.setAttribute("file", npath);
                            AppPreferences.registerFile = npath;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANNOT CREATE REGISTER!"));
                        return;
                    }
                } else {
                    // Existing register: it is renamed to its own path plus a random 0-65535
                    // suffix, for example reg.xlsx to reg.xlsx4711. The parts are then read from
                    // that copy, and the new version is written to the original path.
                    String fpath = tempFile.getPath();
                    int counter = new Random().nextInt() & 0xffff;
                    file = new File(fpath + Integer.toString(counter));
                    // rename the existing register to a temp file
                    if (!tempFile.renameTo(file)) {
                        throw new IOException();
                    }
                    tempFile = new File(fpath);
                    rename = true;
                }
                String stringsDoc = "xl/sharedStrings.xml";
                String sheetDoc = "xl/worksheets/sheet1.xml";
                // Reads the two parts as UTF-8 from the source zip, which is the template or the
                // backup, opening a new ZipFile for each read.
                ZipFile zfile = new ZipFile(file);
                ZipDocument tr = new ZipDocument();
                // load the register
                String strings = tr.loadZipFile(zfile, stringsDoc, "UTF-8");
                zfile = new ZipFile(file);
                String sheet = tr.loadZipFile(zfile, sheetDoc, "UTF-8");
                // get the last row in the sheet
                int i = sheet.lastIndexOf("<row r=\"") + 8;
                // The text <row r=" is 8 characters long, so i lands on the last row's number, and
                // the next quote ends it. For example, <row r="12" gives 12.
                int j = sheet.indexOf("\"", i);
                String rowNo = sheet.substring(i, j);
                // get the last number of the unique strings
                i = strings.indexOf("uniqueCount=\"") + 13;
                // uniqueCount=" is 13 characters long, so i lands on the count's digits. For
                // example, uniqueCount="40" gives 40.
                j = strings.indexOf("\"", i);
                String stringNo = strings.substring(i, j);
                // Text that is not numeric makes parseInt throw NumberFormatException, which the
                // catch clauses below do not handle.
                i = Integer.parseInt(rowNo);
                j = Integer.parseInt(stringNo);
                // make the values of the new register row from the order
                String[] attrs = getAllAttributes();
                String row = makeExcelRow(attrs, i, j);
                // </row> is 6 characters long, so the new row goes right after the last existing
                // one, for example row 13 after row 12.
                int lrow = sheet.lastIndexOf("</row>") + 6;
                String start = sheet.substring(0, lrow);
                String end = sheet.substring(lrow);
                sheet = start + row + end;
                // add the shared strings
                StringBuffer buffer = new StringBuffer();
                // Appends one si entry per non-empty value in slot order, using the same test as
                // makeExcelRow. The n-th new string therefore sits at index j+n, as the new row
                // refers to it.
                int ic = 0;
                for (int k = 0; k < attrs.length; k++) {
                    String attr = attrs[k];
                    if (attr != null && attr.length() > 0) {
                        attr = XMLHelper.resolveXMLEntities(attr);
                        String cell = "<si><t>" + attr + "</t></si>";
                        buffer.append(cell);
                        ic++;
                    }
                }
                // </si> is 5 characters long, so the new strings follow the last existing entry.
                lrow = strings.lastIndexOf("</si>") + 5;
                start = strings.substring(0, lrow);
                end = strings.substring(lrow);
                strings = start + buffer.toString() + end;
                // now correct number of the unique strings
                ic += j;
                // Example: 40 existing strings and 5 new values give count and uniqueCount both
                // set to 45.
                String sic = Integer.toString(ic);
                String count = "count=\"" + sic + "\" uniqueCount=\"" + sic + "\"";
                // The text from the first occurrence of count up to the next > is replaced by the
                // new count pair. This relies on that first count being the table element's own
                // attribute.
                int srow = strings.indexOf("count");
                int erow = strings.indexOf(">", srow);
                String ocount = strings.substring(srow, erow);
                strings = strings.replaceFirst(ocount, count);
                // store the changed sheet and strings in the register
                zfile = new ZipFile(file);
                // Only the sheet and the shared strings get new text. storeZipFile builds the new
                // file at the register path from the source zip.
                String[] names = new String[]{sheetDoc, stringsDoc};
                String[] texts = new String[]{sheet, strings};
                tr.storeZipFile(tempFile, zfile, names, texts);
                // A failed write leaves no file; the previous register is put back.
                if (!tempFile.exists()) {
                    // Moves the backup back to the register path so the previous register is kept.
                    if (rename) {
                        file.renameTo(tempFile);
                    }
                    throw new IOException();
                }
                // After a successful write the backup is deleted only when the JVM exits, so it
                // stays on disk for the rest of the session.
                if (rename) {
                    file.deleteOnExit();
                }
                // show results in the GUI
                filefield.setText(reg.getAttribute("file"));
                // The success message appears only after the new file was found to exist.
                JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("THE ORDER REGISTERED SUCCESSFULLY!"));
            } catch (ZipException ex) {
                // Zip and I/O failures, including a failed rename, are only logged. The user sees
                // no message and filefield is not refreshed.
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Add the current order as a row to an OpenOffice spreadsheet register.
     *
     * @param file The ods register template
     */
    void saveCalcRegister(File file) {
        // Same flow as saveExcelRegister, but for an OpenDocument spreadsheet: only content.xml
        // changes, and there is no shared string table to update.
        String path = reg.getAttribute("file");
        String state = reg.getAttribute("state");
        if (state.equals("new")) {
            try {
                boolean rename = false;
                File tempFile = new File(path);
                if (!tempFile.exists()) {
                    String fname = JOptionPane.showInputDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER NAME"), "");
                    if (fname == null || fname.length() <= 0) {
                        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO REGISTER NAME!"));
                        return;
                    }
                    try {
                        String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                        File f = new File(loc);
                        if (!f.exists()) {
                            loc = System.getProperty("user.home");
                        }
                        String npath = loc + AppPreferences.fs + fname + ".ods";
                        tempFile = new File(npath);
                        boolean t = tempFile.createNewFile();
                        if (t) {
                            npath = tempFile.getPath();
                            reg.setAttribute("file", npath);
                            AppPreferences.registerFile = npath;
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
                        JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANNOT CREATE REGISTER!"));
                        return;
                    }
                } else {
                    String fpath = tempFile.getPath();
                    // Backup name is the register path plus a random 0-65535 suffix. The new
                    // register is written under the original name.
                    int counter = new Random().nextInt() & 0xffff;
                    file = new File(fpath + Integer.toString(counter));
                    // rename the existing register to a temp file
                    if (!tempFile.renameTo(file)) {
                        throw new IOException();
                    }
                    tempFile = new File(fpath);
                    rename = true;
                }
                String sheetDoc = "content.xml";
                ZipFile zfile = new ZipFile(file);
                ZipDocument tr = new ZipDocument();
                // load the register
                zfile = new ZipFile(file);
                String sheet = tr.loadZipFile(zfile, sheetDoc, "UTF-8");
                // make the values of the new register row from the order
                String[] attrs = getAllAttributes();
                // Cells are built from the same 14 values as the xlsx row, in columns A to N.
                String row = makeCalcRow(attrs);
                // add the new register row at end of the sheet
                int ind = sheet.lastIndexOf("</text:p>");
                // The anchor is the last text paragraph in the sheet. Its row closes at the next
                // </table:table-row>, which is 18 characters long, and the new row is inserted
                // after it, so trailing rows without text stay below.
                int lrow = sheet.indexOf("</table:table-row>", ind) + 18;
                String start = sheet.substring(0, lrow);
                String end = sheet.substring(lrow);
                sheet = start + row + end;
                // store the changed sheet in the register
                zfile = new ZipFile(file);
                String[] names = new String[]{sheetDoc};
                String[] texts = new String[]{sheet};
                // Writes a new zip at the register path from the source zip, with content.xml
                // replaced.
                tr.storeZipFile(tempFile, zfile, names, texts);
                // A failed write leaves no file; the previous register is put back.
                if (!tempFile.exists()) {
                    // On a failed write the backup is moved back to the register path before the
                    // error is raised.
                    if (rename) {
                        file.renameTo(tempFile);
                    }
                    throw new IOException();
                }
                if (rename) {
                    file.deleteOnExit();
                }
                // show results in the GUI
                filefield.setText(reg.getAttribute("file"));
                // Refreshes filefield from the element, which holds the new path when a register
                // was just created, and confirms success.
                JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("THE ORDER REGISTERED SUCCESSFULLY!"));
            } catch (ZipException ex) {
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (state.equals("registered")) {
            // A register already marked registered is not written again; the user may open it in
            // the resource view instead.
            int i = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT THE REGISTER FILE?"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FORMAT: LIBREOFFICE CALC"), JOptionPane.YES_NO_OPTION);
            if (i == JOptionPane.YES_OPTION) {
                File regFile = new File(path);
                if (regFile.exists()) {
                    ResourceView rv = owner.getResourceView();
                    rv.viewFile(regFile);
                } else {
                    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILE DOES NOT EXIST!"));
                }
            }
        }
    }

    /**
     * Save the current order as a UTF-8 text register.
     *
     * @param file The text register template
     */
    void saveTextRegister(File file) {
        // Text format: the template is filled by replaceTemplate and appended to the register's
        // current content.
        String path = reg.getAttribute("file");
        String state = reg.getAttribute("state");
        if (state.equals("new")) {
            TextDocument tr = new TextDocument();
            // read the layout
            String layout = tr.loadTextFile(file, "UTF-8");
            // replace the values from the file
            layout = replaceTemplate(layout);
            // Without an existing register the user names a new .txt in Documents or the home
            // folder, as in the spreadsheet writers. The new file is empty, so the first order
            // starts it.
            File tempFile = new File(path);
            if (!tempFile.exists()) {
                String fname = JOptionPane.showInputDialog(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE REGISTER NAME"), "");
                if (fname == null || fname.length() <= 0) {
                    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO REGISTER NAME!"));
                    return;
                }
                try {
                    String loc = System.getProperty("user.home") + AppPreferences.fs + "Documents";
                    File f = new File(loc);
                    if (!f.exists()) {
                        loc = System.getProperty("user.home");
                    }
                    String npath = loc + AppPreferences.fs + fname + ".txt";
                    tempFile = new File(npath);
                    boolean t = tempFile.createNewFile();
                    if (t) {
                        npath = tempFile.getPath();
                        reg.setAttribute("file", npath);
                        AppPreferences.registerFile = npath;
                    }
                } catch (IOException ex) {
                    Logger.getLogger(BillingEditor.class.getName()).log(Level.SEVERE, null, ex);
                    JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANNOT CREATE REGISTER!"));
                    return;
                }
            }
            // add the filled layout at the end of the register, after the orders already in it
            layout = tr.loadTextFile(tempFile, "UTF-8") + layout;
            // The whole register is rewritten as UTF-8 with the new entry last. For example, a
            // register with two orders gains a third at the end.
            tr.storeFile(tempFile, layout, "UTF-8");
            // show results in the GUI
            filefield.setText(reg.getAttribute("file"));
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("THE ORDER REGISTERED SUCCESSFULLY!"));
        } else if (state.equals("registered")) {
            // For a registered order the user may open the register as a UTF-8 text document.
            int i = JOptionPane.showConfirmDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT THE REGISTER FILE?"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FORMAT: TEXT UTF-8"), JOptionPane.YES_NO_OPTION);
            if (i == JOptionPane.YES_OPTION) {
                editTextRegister(path);
            }
        }
    }

    /**
     * Save the register.
     *
     */
    void register() {
        // getRegisterLayout returns null only when there is no register element; then nothing is
        // written.
        File file = getRegisterLayout();
        if (file == null) {
            return;
        }
        String name = file.getName();
        // Chooses the writer by the template's extension, not by the register file's name. An
        // extension other than txt, xlsx or ods does nothing.
        if (name.endsWith(".txt")) {
            saveTextRegister(file);
        } else if (name.endsWith(".xlsx")) {
            saveExcelRegister(file);
        } else if (name.endsWith(".ods")) {
            saveCalcRegister(file);
        }
    }

    /**
     * Edit the current text file .
     *
     * @param path A text file to be edited
     */
    private void editTextRegister(String path) {
        if (owner instanceof MainView) {
            MainView mview = owner;
            ResourceView rview = mview.getResourceView();
            File file = new File(path);
            if (file.exists()) {
                String format = "";
                // The global encoding preference is set to UTF-8 before opening, the same encoding
                // the text register is written in.
                AppPreferences.en = "UTF-8";
                rview.openDocument(file, format, AppPreferences.en, null);
            } else {
                JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILE DOES NOT EXIST!"));
            }
        }
    }

    /**
     * Locate the register layout template; falls back to english.ods.
     *
     * @return The register layout file, or null without a register
     */
    File getRegisterLayout() {
        if (reg == null) {
            return null;
        }
        // Layout names from the register element are resolved under packagePath plus
        // layouts/register/.
        String lpath = AppPreferences.packagePath + "layouts/register/";
        String name = reg.getAttribute("layout");
        File file;
        // An empty or unknown name falls back to english.ods. For example, a layout name with no
        // file in the folder yields english.ods and so an ods register. The fallback is returned
        // without checking that it exists.
        if (name != null && name.length() > 0) {
            file = new File(lpath + name);
            if (!file.exists()) {
                file = new File(lpath + "english.ods");
            }
        } else {
            file = new File(lpath + "english.ods");
        }
        return file;
    }

    /**
     * Show the invoice editor.
     *
     * @param bill the billing element for this invoice
     * @param binv the invoice element to be edited
     * @return Whether this editor was cancelled by the user.
     */
    public boolean showInvoice(Billing bill, DefaultXMLElement binv) {
        // The invoice editor gets this dialog as its parent, plus the main frame, the billing
        // record and the invoice element.
        InvoiceEditor dlg = new InvoiceEditor(this, owner, bill, binv, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVOICE EDITOR"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = owner.getSize();
        Point loc = owner.getLocation();
        // Centres over the main frame. Example: a 1200x800 frame at (100,50) and a 600x400 dialog
        // give x=(1200-600)/2+100=400 and y=(800-400)/2+50=250.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        // cancelled is read once setVisible returns, and the result tells actionPerformed whether
        // to store the invoice.
        return dlg.cancelled;
    }

    /**
     * The action listener for this dialog.
     *
     * @param e The action event to be processed
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Buttons are told apart by comparing the event source with each field.
        if (e.getSource() == jButton3) {
            //register
            save();
            register();
        } else if (e.getSource() == jButton4) {
            //edit the register file in the resource view
            editRegister();
            // Closes the dialog after trying to open the register, even when the file is missing.
            closeDialog();
        } else if (e.getSource() == jButton2) {
            //cancel
            cancelled = true;
            closeDialog();
        } else if (e.getSource() == jButtonIn) {
            // Edit the invoice
            DefaultXMLElement inv = elem.getInvoice();
            // An existing invoice is passed on as it is; a new one is built only when the record
            // has none.
            if (inv == null) {
                // First time export to invoice
                inv = new DefaultXMLElement();
                inv.setName("bill:invoice");
                Date d = new Date();
                // Date and time are stored as separate attributes, each in the default locale's
                // format.
                String date = DateFormat.getDateInstance().format(d);
                String time = DateFormat.getTimeInstance().format(d);
                // add one to the last invoice number
                try {
                    // The number follows the last billing number in preferences, so "41" gives
                    // "42". A value that is not numeric leaves the number empty.
                    int number = Integer.parseInt(AppPreferences.billingNumber);
                    number++;
                    inv.setAttribute("number", Integer.toString(number));
                } catch (NumberFormatException nfe) {
                    inv.setAttribute("number", "");
                }
                // Price, currency, tax, payment and layout defaults come from preferences. Service
                // and both languages come from the current fields rather than the elements, so
                // unsaved edits are used too.
                inv.setAttribute("price-per-unit", AppPreferences.billingPrice);
                inv.setAttribute("date", date);
                inv.setAttribute("currency", AppPreferences.billingCurrency);
                inv.setAttribute("time", time);
                // Sub-total, job and total start empty.
                inv.setAttribute("sub-total", "");
                inv.setAttribute("service", typefield.getText());
                inv.setAttribute("tax", AppPreferences.billingTax);
                inv.setAttribute("job", "");
                inv.setAttribute("total", "");
                inv.setAttribute("source-language", dlangfield.getText());
                inv.setAttribute("payment", AppPreferences.billingPayment);
                inv.setAttribute("target-language", jlangfield.getText());
                inv.setAttribute("layout", AppPreferences.billingLayout);
                // The client child copies the order tab's client text, and the company child
                // starts with empty content.
                DefaultXMLElement client = new DefaultXMLElement();
                client.setName("bill:client");
                client.setContent(0, jtextArea1.getText());
                inv.addChild(client);
                DefaultXMLElement comp = new DefaultXMLElement();
                comp.setName("bill:company");
                comp.setContent(0, "");
                inv.addChild(comp);
            }
            // collect all billing data and send it to the invoice editor
            boolean cancel = showInvoice(elem, inv);
            // On cancel, a newly built invoice is not stored, and the billing record keeps
            // whatever invoice it already had.
            if (cancel) {
                return;
            }
            // store the new invoice in the POJO element
            elem.setInvoice(inv);
        }
    }
}
