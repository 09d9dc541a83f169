/*
 * A modeless dialog collects a new source/target term pair plus optional metadata and writes it
 * into glossaries. The constructor builds three areas: one checkbox per writable glossary, whose
 * state toggles that glossary's blocked flag, each with a pencil button that adds to that glossary
 * alone; source and target text panes; and one labelled field for each database column named in
 * AppPreferences. Callers fill the panes through setKey and setEntry, and grabSelection inserts
 * text into the target pane. The buttons and key bindings go through actionPerformed into
 * addNewTerm, which gathers the fields into a column-to-value map. Every exit must pass through
 * closeDialog, which hands the spell checker back to the main target pane and records the dialog's
 * size and position.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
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
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.hunspell.HunSpellChecker;
import translator.text.SegmentEditorKit;
import translator.text.TargetStyleConstants;
import translator.ui.GridPanel;
import translator.ui.UITools;

/**
 * Window to add terms to glossaries
 * 
 */
public class GlossaryNewEntryEditor extends JDialog implements ActionListener {

    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    /**
     * jButton1 is OK (add the term, then close), jButton2 is Cancel, jButton3 adds the term and
     * keeps the dialog open, and jButton4 sends the pair to memories. actionPerformed tells them
     * apart by identity.
     */
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private JTextPane sourceArea;
    private JTextPane targetArea;
    private JTextField noteField;
    /**
     * Combo boxes and text fields below stay null unless their database column name is configured,
     * and addNewTerm skips any that are null.
     */
    private JComboBox subjectBox;
    private JComboBox userBox;
    private JTextField refField;
    private JTextField contextField;
    private JTextField userField1;
    private JTextField userField2;
    private JTextField userField3;
    /**
     * Holds one text field per extra language column. Each field's component name is the column's
     * language code, and addNewTerm uses that name as the map key.
     */
    private List languagFields;
    /**
     * Last text given to setKey and setEntry. The memories button falls back to these when a pane
     * is empty and nothing is selected.
     */
    private String source = "";
    private String target = "";
    private MainView parent;

    /**
     * Creates new dialog for adding glossary terms
     * 
     * @param ui MainView
     */
    public GlossaryNewEntryEditor(final MainView ui) {
        // The dialog is created modal and is then switched to MODELESS, so the main window stays
        // usable while it is open; that is how grabSelection can push text into it.
        super(ui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW TERM"),
                true);
        setModalityType(java.awt.Dialog.ModalityType.MODELESS);
        setResizable(true);
        parent = ui;
        // Segment attributes of the open project supply default values for the subject, client and
        // user fields. They are null when no project is open, and each lookup below checks for
        // that.
        final LinkedHashMap projectAttrs;
        Project project = parent.getProjectView().getProject();
        if (project != null) {
            projectAttrs = project.getSegmentAttributes();
        } else {
            projectAttrs = null;
        }
        // The capacity of 8 matches the eight configurable database language columns read further
        // down.
        languagFields = new ArrayList(8);
        JPanel jPanel4 = new JPanel();
        jPanel4.setOpaque(false);
        jPanel4.setLayout(new BorderLayout());
        jPanel4.setBorder(new EmptyBorder(new java.awt.Insets(5, 0, 5, 5)));
        JPanel jPanel2 = new JPanel();
        jPanel2.setBorder(new CompoundBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("GLOSSARIES")), new EmptyBorder(new java.awt.Insets(3, 3, 3,
                3))));
        jPanel2.setOpaque(false);
        // Two columns give each glossary one row: its checkbox on the left and its pencil button
        // on the right.
        jPanel2.setLayout(new GridLayout(0, 2, 4, 4));
        jPanel4.add(jPanel2, BorderLayout.NORTH);
        ResourceView resourceView = parent.getResourceView();
        // list glossaries to add to
        List glossaryList = resourceView.getGlossaries();
        int count = 0;
        if (glossaryList != null) {
            // sort available glossaries
            List glist = new ArrayList(glossaryList);
            // The overriding compare orders by glossary name ignoring case, so "alpha" sorts
            // before "Beta".
            Collections.sort(glist, new NaturalOrderComparator() {
                public int compare(Object o1, Object o2) {
                    GlossaryResource g1 = (GlossaryResource) o1;
                    GlossaryResource g2 = (GlossaryResource) o2;
                    String s1 = g1.getName();
                    String s2 = g2.getName();
                    return s1.compareToIgnoreCase(s2);
                }
            });
            // display list
            final Iterator it = glist.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                GlossaryResource g = (GlossaryResource) object;
                // Null, read-only and unnamed glossaries are skipped and not counted, so count
                // ends as the number of writable glossaries shown. It later decides where the
                // glossary panel is placed.
                if (g != null) {
                    boolean ro = g.isReadOnly();
                    if (!ro) {
                        String name = g.getName();
                        if (name != null) {
                            count++;
                            final JCheckBox item;
                            // Long names are cut to 17 characters plus "..." so the checkbox is 20
                            // characters wide. A 25-character name shows its first 17 characters
                            // and the ellipsis, and the full name appears as the pencil button's
                            // tooltip.
                            if (name.length() > 20) {
                                item = new JCheckBox(name.substring(0, 17) + "...");
                            } else {
                                item = new JCheckBox(name);
                            }
                            item.setOpaque(false);                                   
                            java.awt.Font font = item.getFont().deriveFont(Font.BOLD);
                            item.setFont(font);
                            // The glossary is stored on the checkbox so the listener can reach it
                            // from the event alone.
                            item.putClientProperty("glossary", g);
                            // A checked box means the glossary is not blocked.
                            if (g.isBlocked()) {
                                item.setSelected(false);
                            } else {
                                item.setSelected(true);
                            }
                            // The listener changes the GlossaryResource object itself rather than
                            // a dialog-local copy, so the choice outlives the dialog.
                            item.addItemListener(new ItemListener() {

                                @Override
                                public void itemStateChanged(ItemEvent e) {
                                    JCheckBox item = (JCheckBox) e.getItem();
                                    GlossaryResource g = (GlossaryResource) item.getClientProperty("glossary");
                                    if (e.getStateChange() == ItemEvent.SELECTED) {
                                        g.setBlocked(false);
                                    } else {
                                        g.setBlocked(true);
                                    }
                                }
                            });                         
                            jPanel2.add(item);
                            final JButton jButton = new javax.swing.JButton();
                            jButton.setToolTipText(name);
                            jButton.putClientProperty("resource", g);
                            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, jButton.getFont().getSize(),
                                    jButton.getForeground());
                            jButton.setIcon(ficon);
                            // The pencil button adds the entry to this glossary only, whatever its
                            // checkbox says, and then closes the dialog.
                            jButton.addActionListener(new java.awt.event.ActionListener() {
                                public void actionPerformed(java.awt.event.ActionEvent e) {
                                    JButton button = (JButton) e.getSource();
                                    Resource g = (Resource) button.getClientProperty("resource");
                                    addNewTerm(g);
                                    closeDialog();
                                }
                            });
                            // Only the first four glossaries in sorted order get a digit label and
                            // the matching 1–4 keyboard mnemonic. Later ones show just the pencil
                            // icon.
                            if (count == 1) {
                                jButton.setMnemonic(KeyEvent.VK_1);
                                jButton.setText(Integer.toString(count));
                            } else if (count == 2) {
                                jButton.setMnemonic(KeyEvent.VK_2);
                                jButton.setText(Integer.toString(count));
                            } else if (count == 3) {
                                jButton.setMnemonic(KeyEvent.VK_3);
                                jButton.setText(Integer.toString(count));
                            } else if (count == 4) {
                                jButton.setMnemonic(KeyEvent.VK_4);
                                jButton.setText(Integer.toString(count));
                            }
                            jPanel2.add(jButton);
                        }
                    }
                }
            }
        }
        jPanel1 = new javax.swing.JPanel();
        jPanel1.setOpaque(false);
        // Two equal rows hold the source pane above the target pane.
        jPanel1.setLayout(new GridLayout(2, 1, 10, 3));
        jPanel1.setBorder(new EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
        jPanel3 = new javax.swing.JPanel();
        jPanel3.setOpaque(false);
        // Label/field pairs are added to this SpringLayout panel in pairs, and makeCompactGrid
        // arranges them near the end using the rows counter.
        jPanel3.setLayout(new SpringLayout());
        // create source text area
        sourceArea = new JTextPane();
        sourceArea.setEditorKit(new SegmentEditorKit());
        // Each text component records itself in MainView when it gains focus. The case actions
        // bound below read that back to know which component to change.
        sourceArea.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                parent.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        // on GTK only fix the caret color, otherwise apply custom colors when set
        if (AppPreferences.linuxGTK) {
            Color foreground = sourceArea.getForeground();
            sourceArea.setCaretColor(foreground);
        } else if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            sourceArea.setCaretColor(foreground);
            sourceArea.setBackground(background);
            sourceArea.setForeground(foreground);
        }
        // Both panes use the font named in AppPreferences, and the target pane gets the same
        // settings further down.
        java.awt.Font font = new java.awt.Font(AppPreferences.ntfontname, AppPreferences.ntfontstyle,
                AppPreferences.ntfontsize);
        sourceArea.setFont(font);
        sourceArea.setMargin(new java.awt.Insets(3, 3, 3, 3));
        JScrollPane jScrollPane1 = new JScrollPane(sourceArea);
        if (AppPreferences.RTLSource) {
            jScrollPane1.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        // An empty source language code falls back to the generic bundle label. Otherwise the
        // language name is used with any parenthesised part and the character before it removed.
        // For "English (US)", '(' is at index 8, and substring(0, 7) gives "English".
        String title = AppPreferences.fileSLang;
        if (title.length() == 0) {
            title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(
                    "SOURCE LANGUAGE");
        } else {
            String s = LanguageCodes.getName(title);
            if (s != null) {
                title = s;
                int b = title.indexOf('(');
                if (b != -1) {
                    title = title.substring(0, b - 1);
                }
            }
        }
        jScrollPane1.setBorder(new CompoundBorder(new TitledBorder(title), new EmptyBorder(new java.awt.Insets(3, 3, 3,
                3))));
        jScrollPane1.setPreferredSize(new Dimension(600, 150));
        // create target text area
        targetArea = new JTextPane();
        targetArea.setEditorKit(new SegmentEditorKit());
        // The popup check runs on both press and release because Swing platforms differ on which
        // mouse event is the popup trigger.
        targetArea.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    parent.getTargetView().showToolsPopup(evt.getComponent(), evt.getX(), evt.getY(), false);
                }
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    parent.getTargetView().showToolsPopup(evt.getComponent(), evt.getX(), evt.getY(), false);
                }
            }
        });
        // While the dialog is open, the shared spell checker works on this target pane.
        // closeDialog points it back at the main target pane, so skipping closeDialog leaves it
        // attached here.
        HunSpellChecker checker = parent.getSpellChecker();
        if (checker != null) {
            checker.setTextPane(targetArea, true);
        }
        targetArea.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                parent.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });
        // on GTK only fix the caret color, otherwise apply custom colors when set
        if (AppPreferences.linuxGTK) {
            Color foreground = targetArea.getForeground();
            targetArea.setCaretColor(foreground);
        } else if (AppPreferences.background != 0) {
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            targetArea.setCaretColor(foreground);
            targetArea.setBackground(background);
            targetArea.setForeground(foreground);
        }
        font = new java.awt.Font(AppPreferences.ntfontname, AppPreferences.ntfontstyle, AppPreferences.ntfontsize);
        targetArea.setFont(font);
        targetArea.setMargin(new java.awt.Insets(3, 3, 3, 3));
        JScrollPane jScrollPane2 = new JScrollPane(targetArea);
        if (AppPreferences.RTLTarget) {
            jScrollPane2.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        }
        title = AppPreferences.fileTLang;
        if (title.length() == 0) {
            title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(
                    "TARGET LANGUAGE");
        } else {
            String s = LanguageCodes.getName(title);
            if (s != null) {
                title = s;
                int b = title.indexOf('(');
                if (b != -1) {
                    title = title.substring(0, b - 1);
                }
            }
        }
        jScrollPane2.setBorder(new CompoundBorder(new TitledBorder(title), new EmptyBorder(new java.awt.Insets(3, 3, 3,
                3))));
        jScrollPane2.setPreferredSize(new Dimension(600, 150));
        StyledDocument sdoc = sourceArea.getStyledDocument();
        StyledDocument tdoc = targetArea.getStyledDocument();
        // Named styles are registered on the target document: an unnamed one, "Normal" in the
        // pane's foreground colour, "SpaceNB" on a light gray background, and "Spellcheck" with a
        // coloured underline.
        tdoc.addStyle("", null);
        Style style = tdoc.addStyle("Normal", null);
        StyleConstants.setForeground(style, targetArea.getForeground());
        style = tdoc.addStyle("SpaceNB", null);
        StyleConstants.setBackground(style, Color.LIGHT_GRAY);
        style = tdoc.addStyle("Spellcheck", null);
        TargetStyleConstants.setColorUnderline(style, true);
        // Both documents get the "invisibles" property set to true, or cleared by putting null,
        // which removes a document property.
        if (AppPreferences.invisibles) {
            sdoc.putProperty("invisibles", true);
            tdoc.putProperty("invisibles", true);
        } else {
            sdoc.putProperty("invisibles", null);
            tdoc.putProperty("invisibles", null);
        }
        // create additional dictionary database fields for editing
        int rows = 0;
        // The eight configured database columns are gathered here. The source and target language
        // codes are then removed because the two panes already cover them. List.remove drops only
        // the first match, so a code configured twice still gets one field, and empty column names
        // are skipped in the loop.
        List langList = new ArrayList(8);
        langList.add(AppPreferences.dbOneCol);
        langList.add(AppPreferences.dbTwoCol);
        langList.add(AppPreferences.dbThreeCol);
        langList.add(AppPreferences.dbFourCol);
        langList.add(AppPreferences.dbFiveCol);
        langList.add(AppPreferences.dbSixCol);
        langList.add(AppPreferences.dbSevenCol);
        langList.add(AppPreferences.dbEightCol);
        // source and target languages already added
        langList.remove(AppPreferences.fileSLang);
        langList.remove(AppPreferences.fileTLang);
        Iterator iterator = langList.iterator();
        while (iterator.hasNext()) {
            String next = (String) iterator.next();
            if (next.length() > 0) {
                JTextField langField = new JTextField();
                // The field's name carries the language code; addNewTerm reads it back as the map
                // key, so it must not be changed.
                langField.setName(next);
                langField.addFocusListener(new FocusAdapter() {

                    public void focusGained(FocusEvent e) {
                        parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                    }
                });
                langField.setMargin(new java.awt.Insets(0, 2, 0, 0));
                langField.setPreferredSize(new Dimension(350, 30));
                // Labels follow the same naming rule as the pane titles. An unknown code is shown
                // as the raw code.
                String s = LanguageCodes.getName(next);
                String labelTitle;
                if (s != null) {
                    labelTitle = s;
                    int b = labelTitle.indexOf('(');
                    if (b != -1) {
                        labelTitle = labelTitle.substring(0, b - 1);
                    }
                } else {
                    labelTitle = next;
                }
                JLabel label = new JLabel(labelTitle + ":");
                label.setHorizontalAlignment(SwingConstants.RIGHT);
                label.setFont(label.getFont().deriveFont(Font.BOLD));
                jPanel3.add(label);
                jPanel3.add(langField);
                languagFields.add(langField);
                rows++;
            }
        }
        // The context field exists only when a context column name is configured, and its label is
        // that name.
        if (AppPreferences.dbContextCol.length() > 0) {
            contextField = new JTextField();
            contextField.addFocusListener(new FocusAdapter() {

                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                }
            });
            contextField.setMargin(new java.awt.Insets(0, 2, 0, 0));
            contextField.setPreferredSize(new Dimension(350, 30));
            JLabel label = new JLabel(AppPreferences.dbContextCol + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(contextField);
            rows++;
        }
        // The subject box is editable, so a value outside the list can be typed or preselected. A
        // blank first item lets the user pick "no subject". The preselection uses the last value
        // saved in AppPreferences.dbField by addNewTerm, or else the project attribute stored
        // under the column name.
        if (AppPreferences.dbFieldCol.length() > 0) {
            List subjects = Project.getSubjectList();
            if (subjects != null && subjects.size() > 0) {
                Object[] o = subjects.toArray();
                subjectBox = new JComboBox(o);
                subjectBox.setEditable(true);
                subjectBox.insertItemAt("", 0);
                subjectBox.setSelectedIndex(0);
                subjectBox.setPreferredSize(new Dimension(350, 30));
            } else {
                subjectBox = new JComboBox();
                subjectBox.setPreferredSize(new Dimension(350, 30));
                subjectBox.setEditable(true);
            }
            if (AppPreferences.dbField != null && AppPreferences.dbField.length() > 0) {
                subjectBox.setSelectedItem(AppPreferences.dbField);
            } else {
                if (projectAttrs != null) {
                    String s = (String) projectAttrs.get(AppPreferences.dbFieldCol);
                    if (s != null) {
                        subjectBox.setSelectedItem(s);
                    }
                }
            }
            JLabel label = new JLabel(AppPreferences.dbFieldCol + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(subjectBox);
            rows++;
        }
        // The client box follows the same rules as the subject box, using AppPreferences.dbUser
        // and the project attribute under the client column name.
        if (AppPreferences.dbClientCol.length() > 0) {
            List clients = Project.getClientList();
            if (clients != null && clients.size() > 0) {
                Object[] o = clients.toArray();
                userBox = new JComboBox(o);
                userBox.setEditable(true);
                userBox.insertItemAt("", 0);
                userBox.setSelectedIndex(0);
                userBox.setPreferredSize(new Dimension(350, 30));
            } else {
                userBox = new JComboBox();
                userBox.setEditable(true);
                userBox.setPreferredSize(new Dimension(350, 30));
            }
            if (AppPreferences.dbUser != null && AppPreferences.dbUser.length() > 0) {
                userBox.setSelectedItem(AppPreferences.dbUser);
            } else {
                if (projectAttrs != null) {
                    String s = (String) projectAttrs.get(AppPreferences.dbClientCol);
                    if (s != null) {
                        userBox.setSelectedItem(s);
                    }
                }
            }
            JLabel label = new JLabel(AppPreferences.dbClientCol + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(userBox);
            rows++;
        }
        // The trimmed text of the notes field is stored under the notes column name only when it
        // is non-empty.
        if (AppPreferences.dbNotesCol.length() > 0) {
            noteField = new JTextField();
            noteField.addFocusListener(new FocusAdapter() {

                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                }
            });
            noteField.setMargin(new java.awt.Insets(0, 2, 0, 0));
            noteField.setPreferredSize(new Dimension(350, 30));
            JLabel label = new JLabel(AppPreferences.dbNotesCol + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(noteField);
            rows++;
        }
        // The reference column gets a text field plus a button that opens a file chooser.
        if (AppPreferences.dbURLCol.length() > 0) {
            refField = new JTextField();
            refField.addFocusListener(new FocusAdapter() {

                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                }
            });
            refField.setMargin(new java.awt.Insets(0, 2, 0, 0));
            refField.setPreferredSize(new Dimension(350, 30));
            JButton file = new JButton(AppPreferences.dbURLCol + "...");
            file.setFont(file.getFont().deriveFont(Font.BOLD));
            file.setPreferredSize(new Dimension(150, 30));
            file.setMaximumSize(new Dimension(150, 30));
            file.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(
                    "SET REFERENCE"));
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER, file.getFont().getSize(), file.getForeground());
            file.setIcon(ficon);
            file.addActionListener(new ActionListener() {

                // The chooser starts at AppPreferences.dbURLRef when that is an existing local
                // path. A value starting with "http", or a path that does not exist, falls back to
                // the user's home directory.
                public void actionPerformed(ActionEvent e) {
                    String loc;
                    if (!AppPreferences.dbURLRef.startsWith("http")) {
                        File f = new File(AppPreferences.dbURLRef);
                        if (f.exists()) {
                            loc = f.getPath();
                        } else {
                            loc = System.getProperty("user.home");
                        }
                    } else {
                        loc = System.getProperty("user.home");
                    }
                    // The JavaFX FileChooser must run on the FX thread, so it is started through
                    // Platform.runLater. The chosen path is then handed back to the Swing event
                    // thread before touching refField. The parent folder is remembered in dbURLRef
                    // for the next dialog. Errors are shown to the user on the Swing thread.
                    if (AppPreferences.isJavaFXReady()) {
                        Platform.runLater(new Runnable() {

                            public void run() {
                                try {
                                    FileChooser fileChooser = new FileChooser();
                                    fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                            AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                                    File f = new File(loc);
                                    // setInitialDirectory is used only for a readable directory.
                                    // If loc is a file, the chooser opens at its default location.
                                    if (f.isDirectory() && f.canRead()) {
                                        fileChooser.setInitialDirectory(f);
                                    }
                                    File file = fileChooser.showOpenDialog(null);
                                    if (file != null) {
                                        SwingUtilities.invokeLater(new Runnable() {

                                            public void run() {
                                                String path = file.getPath();
                                                refField.setText(path);
                                                AppPreferences.dbURLRef = file.getParent();
                                            }
                                        });
                                    }
                                } catch (Exception ex) {
                                    final String s = ex.getMessage();
                                    SwingUtilities.invokeLater(new Runnable() {

                                        public void run() {
                                            JOptionPane.showMessageDialog(GlossaryNewEntryEditor.this, s);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // The Swing fallback accepts files and folders, and 0 is
                        // JFileChooser.APPROVE_OPTION. This branch does not update dbURLRef, but
                        // addNewTerm later overwrites it with the field's text.
                        JFileChooser jch = new JFileChooser(loc);
                        jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                .getString("CHOOSE FILE"));
                        jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        if (0 == jch.showOpenDialog(GlossaryNewEntryEditor.this)) {
                            File file = jch.getSelectedFile();
                            String path = file.getPath();
                            refField.setText(path);
                        }
                    }
                }
            });
            jPanel3.add(file);
            jPanel3.add(refField);
            rows++;
        }
        // A user column named "Project", in any letter case, is prefilled in this order: the name
        // last entered (Project.userProjectName, set by addNewTerm), then the project attribute
        // "Project", then the open project's folder name. Any other user column is prefilled from
        // the project attribute under its own column name.
        if (AppPreferences.dbUser1Col.length() > 0) {
            userField1 = new JTextField();
            if (AppPreferences.dbUser1Col.equalsIgnoreCase("Project")) {
                if (Project.userProjectName != null) {
                    userField1.setText(Project.userProjectName);
                } else {
                    if (projectAttrs != null && projectAttrs.get("Project") != null) {
                        String s = (String) projectAttrs.get("Project");
                        if (s != null) {
                            userField1.setText(s);
                        }
                    } else {
                        Project p = parent.getProjectView().getProject();
                        if (p != null) {
                            String pn = p.getProjectFolderName();
                            if (pn != null) {
                                userField1.setText(pn);
                            }
                        }
                    }
                }
            } else {
                if (projectAttrs != null) {
                    String s = (String) projectAttrs.get(AppPreferences.dbUser1Col);
                    if (s != null) {
                        userField1.setText(s);
                    }
                }
            }
            userField1.addFocusListener(new FocusAdapter() {

                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                }
            });
            userField1.setMargin(new java.awt.Insets(0, 2, 0, 0));
            userField1.setPreferredSize(new Dimension(350, 30));
            JLabel label = new JLabel(AppPreferences.dbUser1Col + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(userField1);
            rows++;
        }
        // The second user field follows the same prefill rules as the first.
        if (AppPreferences.dbUser2Col.length() > 0) {
            userField2 = new JTextField();
            if (AppPreferences.dbUser2Col.equalsIgnoreCase("Project")) {
                if (Project.userProjectName != null) {
                    userField2.setText(Project.userProjectName);
                } else {
                    if (projectAttrs != null && projectAttrs.get("Project") != null) {
                        String s = (String) projectAttrs.get("Project");
                        if (s != null) {
                            userField2.setText(s);
                        }
                    } else {
                        Project p = parent.getProjectView().getProject();
                        if (p != null) {
                            String pn = p.getProjectFolderName();
                            if (pn != null) {
                                userField2.setText(pn);
                            }
                        }
                    }
                }
            } else {
                if (projectAttrs != null) {
                    String s = (String) projectAttrs.get(AppPreferences.dbUser2Col);
                    if (s != null) {
                        userField2.setText(s);
                    }
                }
            }
            userField2.addFocusListener(new FocusAdapter() {

                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                }
            });
            userField2.setMargin(new java.awt.Insets(0, 2, 0, 0));
            userField2.setPreferredSize(new Dimension(350, 30));
            JLabel label = new JLabel(AppPreferences.dbUser2Col + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(userField2);
            rows++;
        }
        // The third user field follows the same prefill rules as the first.
        if (AppPreferences.dbUser3Col.length() > 0) {
            userField3 = new JTextField();
            if (AppPreferences.dbUser3Col.equalsIgnoreCase("Project")) {
                if (Project.userProjectName != null) {
                    userField3.setText(Project.userProjectName);
                } else {
                    if (projectAttrs != null && projectAttrs.get("Project") != null) {
                        String s = (String) projectAttrs.get("Project");
                        if (s != null) {
                            userField3.setText(s);
                        }
                    } else {
                        Project p = parent.getProjectView().getProject();
                        if (p != null) {
                            String pn = p.getProjectFolderName();
                            if (pn != null) {
                                userField3.setText(pn);
                            }
                        }
                    }
                }
            } else {
                if (projectAttrs != null) {
                    String s = (String) projectAttrs.get(AppPreferences.dbUser3Col);
                    if (s != null) {
                        userField3.setText(s);
                    }
                }
            }
            userField3.addFocusListener(new FocusAdapter() {

                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e.getComponent());
                }
            });
            userField3.setMargin(new java.awt.Insets(0, 2, 0, 0));
            userField3.setPreferredSize(new Dimension(350, 30));
            JLabel label = new JLabel(AppPreferences.dbUser3Col + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(userField3);
            rows++;
        }
        jButton1 = new javax.swing.JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(this);
        jButton2 = new javax.swing.JButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(
                "CANCEL"));
        jButton2.addActionListener(this);
        jButton3 = new javax.swing.JButton();
        jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(
                "NEW TERM"));
        jButton3.addActionListener(this);
        jButton4 = new javax.swing.JButton();
        jButton4.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString(
                "MEMORIES"));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COFFEE, jButton4.getFont().getSize(), jButton4.getForeground());
        jButton4.setIcon(ficon);
        jButton4.addActionListener(this);
        // An empty label fills the checkbox column so the memories button lines up under the
        // pencil buttons.
        jPanel2.add(new JLabel());
        jPanel2.add(jButton4);
        jPanel1.add(jScrollPane1);
        jPanel1.add(jScrollPane2);
        JPanel jPanel5 = new JPanel();
        jPanel5.setBorder(new EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
        jPanel5.setLayout(new GridLayout(0, 3, 10, 0));
        jPanel5.setOpaque(false);
        jPanel5.add(jButton3);
        jPanel5.add(jButton1);
        jPanel5.add(jButton2);
        GridPanel centralPanel = new GridPanel();
        centralPanel.setLayout(new BorderLayout());
        centralPanel.add(jPanel1, BorderLayout.CENTER);
        // The metadata panel is added only when at least one field was created. It is laid out as
        // rows × 2 cells with spacing 6.
        if (rows > 0) {
            UITools.makeCompactGrid(jPanel3, rows, 2, 6, 6, 6, 6);
            centralPanel.add(jPanel3, BorderLayout.SOUTH);
        }
        GridPanel con = new GridPanel();
        con.setLayout(new BorderLayout());
        setContentPane(con);
        con.setBorder(new EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));
        con.add(centralPanel, BorderLayout.CENTER);
        con.add(jPanel5, BorderLayout.SOUTH);
        // With more than five writable glossaries, the glossary panel moves to the left side so a
        // long list does not push the panes down.
        if (count > 5) {
            con.add(jPanel4, BorderLayout.WEST);
        } else {
            con.add(jPanel4, BorderLayout.NORTH);
        }
        // TITLECASE passes 2 and CYCLECASE passes 1 to cycleCase. Both act on the component last
        // recorded by the focus listeners, which may be any pane or field of this dialog.
        con.getActionMap().put("TITLECASE", new AbstractAction("TITLECASE") {

            public void actionPerformed(ActionEvent evt) {
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getResourceView().cycleCase(tc, 2);
            }
        });
        con.getActionMap().put("CYCLECASE", new AbstractAction("CYCLECASE") {

            public void actionPerformed(ActionEvent evt) {
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getResourceView().cycleCase(tc, 1);
            }
        });
        // Focus toggles between the panes: any focus other than the target pane goes to the target
        // pane, and the target pane sends it to the source pane.
        con.getActionMap().put("CYCLEFOCUS", new AbstractAction("CYCLEFOCUS") {

            public void actionPerformed(ActionEvent evt) {
                if (!targetArea.isFocusOwner()) {
                    targetArea.requestFocusInWindow();
                } else {
                    sourceArea.requestFocusInWindow();
                }
            }
        });
        con.getActionMap().put("REQUESTFOCUS", new AbstractAction("REQUESTFOCUS") {

            public void actionPerformed(ActionEvent evt) {
                targetArea.requestFocusInWindow();
            }
        });
        // ENTER and ESC call doClick on OK and Cancel, so keyboard use follows the same
        // actionPerformed path as a mouse click.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {

            public void actionPerformed(ActionEvent evt) {
                jButton1.doClick();
            }
        });
        con.getActionMap().put("ESC", new AbstractAction("ESC") {

            public void actionPerformed(ActionEvent evt) {
                jButton2.doClick();
            }
        });
        // The keystrokes come from the user's key preferences, looked up by identifier. They are
        // bound for whenever focus is anywhere inside the content pane.
        KeyStroke ks = KeyPreferences.getKeyStroke("k38");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "TITLECASE");
        ks = KeyPreferences.getKeyStroke("k39");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "CYCLECASE");
        ks = KeyPreferences.getKeyStroke("k80");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "CYCLEFOCUS");
        ks = KeyPreferences.getKeyStroke("k89");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "REQUESTFOCUS");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "ESC");
        // When Tab is set to cycle focus, MainView makes it move between the two panes.
        if (AppPreferences.cycleFocusTabKey) {
            parent.setTabAsFocusTraversalKey(sourceArea, targetArea, AppPreferences.cycleFocusTabKey);
        }
        // Closing the window from its frame goes through closeDialog, so the spell checker and the
        // stored geometry are handled there too.
        this.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });
        pack();
        // Focus goes to the target pane when the source pane already holds text, and to the source
        // pane otherwise.
        String t = sourceArea.getText();
        if (t != null && t.length() > 0) {
            targetArea.requestFocusInWindow();
        } else {
            sourceArea.requestFocusInWindow();
        }
    }

    /**
     * Set key on source field
     * @param key   key
     */
    public void setKey(String key) {
        // The key passes through XMLHelper.parseTags before it is shown. The same result is kept
        // in source, which the memories button uses when the pane is empty.
        key = XMLHelper.parseTags(key);
        sourceArea.setText(key);
        source = key;
    }

    /**
     * Set entry on target field
     * @param entry   entry
     */
    public void setEntry(String entry) {
        // The entry is processed the same way as setKey and kept in target for the memories
        // button.
        entry = XMLHelper.parseTags(entry);
        targetArea.setText(entry);
        target = entry;
    }

    /**
     * This is the single exit path. It returns the spell checker to the main target pane and
     * stores the dialog's width, height and position in AppPreferences before hiding and
     * disposing. Call it once per dialog; it does not guard against repeats.
     */
    void closeDialog() {
        HunSpellChecker checker = parent.getSpellChecker();
        if (checker != null) {
            checker.setTextPane(parent.getTargetPane(), false);
        }
        AppPreferences.newEntryDialogWidth = this.getWidth();
        AppPreferences.newEntryDialogHeight = this.getHeight();
        AppPreferences.newEntryDialogPosX = this.getLocation().x;
        AppPreferences.newEntryDialogPosY = this.getLocation().y;
        setVisible(false);
        dispose();
    }

    /**
     * Add entry to Glossary/Dictionary or open dialog for memory addition
     * @param e	event leading to this call
     */
    public void actionPerformed(ActionEvent e) {
        // OK adds to the glossaries with no resource given, and addNewTerm treats that as "all of
        // them". Cancel closes without saving.
        if (e.getSource() == jButton1) {
            addNewTerm(null);
            closeDialog();
        } else if (e.getSource() == jButton2) {
            closeDialog();
        } else if (e.getSource() == jButton3) {
            // "New term" saves and keeps the dialog open. Holding Ctrl keeps both texts for
            // another entry; otherwise both panes are cleared and the cursor goes to the source
            // pane. The metadata fields are never cleared here.
            addNewTerm(null);
            int mod = e.getModifiers();
            if ((mod & KeyEvent.CTRL_MASK) == KeyEvent.CTRL_MASK) {
                return;
            }
            sourceArea.setText("");
            targetArea.setText("");
            sourceArea.requestFocusInWindow();
        } else if (e.getSource() == jButton4) {
            // The text for each side is chosen in order: selected text, then the whole pane, then
            // the value given to setKey or setEntry. The dialog closes before the phrase is passed
            // to the workflow view.
            WorkflowView wv = parent.getWorkflowView();
            String s = sourceArea.getSelectedText();
            if (s == null) {
                s = sourceArea.getText();
                if (s.length() == 0) {
                    s = source;
                }
            }
            String t = targetArea.getSelectedText();
            if (t == null) {
                t = targetArea.getText();
                if (t.length() == 0) {
                    t = target;
                }
            }
            closeDialog();
            wv.addPhraseToMemory(s, t);
        }
    }

    /**
     * Add user entry to Glossary/Dictionary
     * @param resource resource to add to
     */
    private void addNewTerm(Resource resource) {
        // The full texts of both panes always form one entry. A selection in either pane adds a
        // second entry built from it, described further down.
        Document sdoc = sourceArea.getDocument();
        Document tdoc = targetArea.getDocument();
        try {
            String key = sdoc.getText(0, sdoc.getLength());
            String value = tdoc.getText(0, tdoc.getLength());
            // check if selections in the panes have different key and values
            String key1 = sourceArea.getSelectedText();
            String value1 = targetArea.getSelectedText();
            // Maps each configured column name to its non-empty value. Empty or whitespace-only
            // fields are left out, and the same map is reused for both entries.
            Map map = new LinkedHashMap(4);
            Iterator iterator = languagFields.iterator();
            while (iterator.hasNext()) {
                JTextField next = (JTextField) iterator.next();
                String s = next.getText();
                if (s.length() > 0) {
                    String name = next.getName();
                    map.put(name, s);
                    // The static DictionaryResource.multilingualTermAddition flag is set once any
                    // language field has text. Nothing in this class resets it.
                    DictionaryResource.multilingualTermAddition = true;
                }
            }
            if (noteField != null) {
                String nf = noteField.getText().trim();
                if (nf.length() > 0) {
                    map.put(AppPreferences.dbNotesCol, nf);
                }
            }
            String ff;
            // The chosen subject is stored in AppPreferences.dbField even when empty, and the next
            // dialog preselects from it. No selection stores "".
            if (subjectBox != null) {
                Object o = subjectBox.getSelectedItem();
                if (o != null) {
                    ff = subjectBox.getSelectedItem().toString();
                    if (ff.length() > 0) {
                        map.put(AppPreferences.dbFieldCol, ff);
                    }
                } else {
                    ff = "";
                }
                AppPreferences.dbField = ff;
            }
            String user;
            // The client value is handled like the subject and saved in AppPreferences.dbUser.
            if (userBox != null) {
                Object o = userBox.getSelectedItem();
                if (o != null) {
                    user = userBox.getSelectedItem().toString();
                    if (user.length() > 0) {
                        map.put(AppPreferences.dbClientCol, user);
                    }
                } else {
                    user = "";
                }
                AppPreferences.dbUser = user;
            }
            // AppPreferences.dbURLRef takes the trimmed field text, even when empty, and the file
            // button's starting folder depends on it.
            if (refField != null) {
                String rf = refField.getText().trim();
                if (rf.length() > 0) {
                    map.put(AppPreferences.dbURLCol, rf);
                }
                AppPreferences.dbURLRef = rf;
            }
            if (contextField != null) {
                String rf = contextField.getText().trim();
                if (rf.length() > 0) {
                    map.put(AppPreferences.dbContextCol, rf);
                }
            }
            // Only non-empty text is stored. A column named "Project" also updates
            // Project.userProjectName, which prefills the next dialog.
            if (userField1 != null) {
                String user1 = userField1.getText().trim();
                if (user1.length() > 0) {
                    map.put(AppPreferences.dbUser1Col, user1);
                    if (AppPreferences.dbUser1Col.equalsIgnoreCase("Project")) {
                        Project.userProjectName = user1;
                    }
                }
            }
            if (userField2 != null) {
                String user2 = userField2.getText().trim();
                if (user2.length() > 0) {
                    map.put(AppPreferences.dbUser2Col, user2);
                    if (AppPreferences.dbUser2Col.equalsIgnoreCase("Project")) {
                        Project.userProjectName = user2;
                    }
                }
            }
            if (userField3 != null) {
                String user3 = userField3.getText().trim();
                if (user3.length() > 0) {
                    map.put(AppPreferences.dbUser3Col, user3);
                    if (AppPreferences.dbUser3Col.equalsIgnoreCase("Project")) {
                        Project.userProjectName = user3;
                    }
                }
            }
            // With no resource, the pair goes to the glossaries through ResourceView. The second
            // entry then pairs the source selection with the target selection, or with the whole
            // target if nothing is selected there; or else it pairs the whole source with the
            // target selection. Example: source "red apple" with "apple" selected and target
            // "pomme" unselected gives ("red apple", "pomme") and ("apple", "pomme").
            if (resource == null) {
                parent.getResourceView().addTermToGlossaries(key, value, map);
                if (key1 != null) {
                    if (value1 == null) {
                        value1 = value;
                    }
                    parent.getResourceView().addTermToGlossaries(key1, value1, map);
                } else if (value1 != null) {
                    if (key1 == null) {
                        key1 = key;
                    }
                    parent.getResourceView().addTermToGlossaries(key1, value1, map);
                }
                // After adding, any current translate event refreshes its match board so the new
                // term can appear.
                TranslateEvent event = parent.getMemoryView().getTranslateEvent();
                if (event != null) {
                     event.addNewFragmentsToMatchBoard();
                }
            } else {
                // A single target is written only when it is a writable GlossaryResource; other
                // resource types are ignored. addToSourceMap follows each updateDictionary call,
                // including the one for the selection entry.
                if (resource instanceof GlossaryResource) {
                    GlossaryResource dic = (GlossaryResource) resource;
                    if (!dic.isReadOnly()) {
                        dic.updateDictionary(key, value, map);
                        dic.addToSourceMap();
                        if (key1 != null) {
                            if (value1 == null) {
                                value1 = value;
                            }
                            dic.updateDictionary(key1, value1, map);
                            dic.addToSourceMap();
                        } else if (value1 != null) {
                            if (key1 == null) {
                                key1 = key;
                            }
                            dic.updateDictionary(key1, value1, map);
                            dic.addToSourceMap();
                        }
                        // For a glossary of untranslatables only, the source pane is redrawn
                        // because it shows those terms.
                        if (dic.nontranslatablesOnly) {
                            Workflow w = parent.getWorkflowView().getWorkflowManager().getWorkflow();
                            if (w != null) {
                                w.refreshSourcePane();
                            }
                        }
                        TranslateEvent event = parent.getMemoryView().getTranslateEvent();
                        if (event != null) {
                            // Glossary matches are searched again for the current event before its
                            // match board is refreshed.
                            dic.findGlossaryMatches(event);
                            event.addNewFragmentsToMatchBoard();
                        }
                        // The glossary is saved to disk once its newEntryIndex reaches the
                        // autosave threshold in AppPreferences.
                        if (dic.newEntryIndex >= AppPreferences.gautosave) {
                            dic.saveResource();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is only printed. Callers close the dialog anyway, so an entry that
            // failed here is lost without a message.
            ex.printStackTrace();
        }
    }

    /**
     * Insert text at the current cursor position in the target text panel,
     * replacing any selected text
     * @param selection	text to insert
     */
    public void grabSelection(String selection) {
        // Any selected text is replaced: its characters are removed from the selection start, and
        // the new text is inserted there. For target "un chat" with "chat" selected, 4 characters
        // are removed at index 3 and the text goes in at index 3. Without a selection, the text
        // goes in at the caret.
        String sel = targetArea.getSelectedText();
        Document doc = targetArea.getDocument();
        int pos = targetArea.getCaretPosition();
        try {
            if (sel != null) {
                pos = targetArea.getSelectionStart();
                doc.remove(pos, sel.length());
            }
            // The inserted text is trimmed and followed by AppPreferences.fca. Insertion errors
            // are ignored, and focus still moves to the target pane.
            doc.insertString(pos, selection.trim() + AppPreferences.fca, null);
        } catch (Exception e) {
        }
        if (!targetArea.isFocusOwner()) {
            targetArea.requestFocusInWindow();
        }
    }
}
