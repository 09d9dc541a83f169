/*
 * Builds a modeless dialog where the user types a source fragment and its translation and stores
 * the pair in translation memories. The constructor lists writable term-mode local memories,
 * writable server memories and the project memory, and adds optional metadata fields whose labels
 * and presence come from AppPreferences column names. Callers fill the panes through setKey and
 * setEntry, and grabSelection inserts text into the target pane. OK, New Fragment and the
 * per-memory buttons all go through addNewTerm, which builds a metadata map and writes either
 * through the memory view or into one chosen memory, then reports the new fragments through the
 * current TranslateEvent. Every way of leaving goes through closeDialog, which gives the spell
 * checker back to the main target pane and saves the dialog's size and position.
 */
package translator.tmx;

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

import translator.AppPreferences;
import translator.AssembleParser;
import translator.FragmentMatch;
import translator.KeyPreferences;
import translator.LanguageCodes;
import translator.MainView;
import translator.NaturalOrderComparator;
import translator.Project;
import translator.TranslateEvent;
import translator.WorkflowView;
import translator.XMLHelper;
import translator.hunspell.HunSpellChecker;
import translator.server.RemoteMemory;
import translator.text.SegmentEditorKit;
import translator.text.TargetStyleConstants;
import translator.ui.GridPanel;
import translator.ui.UITools;

/**
 * Acts as its own listener for the four fixed buttons; the per-memory buttons and the reference
 * file button use anonymous listeners instead.
 */
public class TMXNewEntryEditor extends JDialog implements ActionListener {

    private JPanel jPanel1;
    private JPanel jPanel3;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    /**
     * Both panes use SegmentEditorKit, and the target pane is also handed to the spell checker
     * while the dialog is open.
     */
    private JTextPane sourceArea;
    private JTextPane targetArea;
    /**
     * The optional metadata widgets stay null when their AppPreferences column name is empty, and
     * addNewTerm checks each one for null before reading it.
     */
    private JTextField noteField;
    private JComboBox subjectBox;
    private JComboBox userBox;
    private JTextField contextField;
    private JTextField refField;
    private JTextField userField1;
    private JTextField userField2;
    private JTextField userField3;

    private MainView parent;
    /**
     * Tag-parsed text last passed to setKey and setEntry; the glossary button falls back to these
     * when the panes are empty.
     */
    private String source = "";
    private String target = "";

    public TMXNewEntryEditor(MainView ui) {
        // The third argument asks for a modal dialog, but the next line switches it to modeless,
        // so the main window stays usable while this dialog is open.
        super(ui, ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("NEW FRAGMENT"), true);

        setModalityType(Dialog.ModalityType.MODELESS);
        setResizable(true);

        parent = ui;
        // Segment attributes of the open project, used below to prefill the subject, client and
        // user fields; stays null when no project is open.
        LinkedHashMap projectAttrs = null;
        Project pro = parent.getProjectView().getProject();
        if(pro != null)
            projectAttrs = pro.getSegmentAttributes();

        JPanel jPanel4 = new JPanel();
        jPanel4.setOpaque(false);
        jPanel4.setLayout(new BorderLayout());
        jPanel4.setBorder(new EmptyBorder(new Insets(5, 0, 5, 5)));

        JPanel jPanel2 = new JPanel();
        jPanel2.setBorder(new CompoundBorder(new TitledBorder(ResourceBundle
                .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("LOCAL MEMORIES")),
                new EmptyBorder(new Insets(3, 3, 3, 3))));
        jPanel2.setOpaque(false);
        // Two columns per row: a memory checkbox on the left and its save button on the right.
        jPanel2.setLayout(new GridLayout(0, 2, 4, 4));
        jPanel4.add(jPanel2, BorderLayout.NORTH);

        MemoryView mview = parent.getMemoryView();
        List li = mview.getLocalMemories();
        int n = 0;
        if (li != null) {
            // Sorts a copy, so the memory view's own list keeps its order; the elements are the
            // same Memory objects, so the blocked flags changed below reach them.
            List glist = new ArrayList(li);
            // compare is overridden with a plain case-insensitive name comparison, so digits are
            // compared as characters: Memory10 sorts before memory2 because '1' comes before '2'.
            Collections.sort(glist, new NaturalOrderComparator() {
                public int compare(Object o1, Object o2) {
                    Memory g1 = (Memory) o1;
                    Memory g2 = (Memory) o2;
                    String s1 = g1.getName();
                    String s2 = g2.getName();

                    return s1.compareToIgnoreCase(s2);
                }
            });

            Iterator it = glist.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                Memory m = (Memory) object;
                boolean ro = m.isReadOnly();
                boolean terms = m.getTermsMode();
                // Only writable memories in terms mode get a row; n counts the rows shown so far
                // and carries on into the server list.
                if (!ro && terms) {
                    String name = m.getName();
                    if (name != null) {
                        n++;
                        JCheckBox item;
                        // Long names are cut to their first 17 characters plus three dots, 20
                        // characters in all; the full name stays in the button's tooltip.
                        if (name.length() > 20) {
                            item = new JCheckBox(name.substring(0,17) + "...");
                        }
                        else
                            item = new JCheckBox(name);
                        Font font = item.getFont().deriveFont(Font.BOLD);
                        item.setFont(font);
                        item.setOpaque(false);
                        // The checkbox carries its Memory, so the listener finds the right memory
                        // from the event alone.
                        item.putClientProperty("memory", m);
                        // The checkbox starts in the memory's current state, so a blocked memory
                        // appears unchecked.
                        if (m.isBlocked()) {
                            item.setSelected(false);
                        } else {
                            item.setSelected(true);
                        }
                        // Toggling writes straight to the Memory's blocked flag; cancelling the
                        // dialog does not undo it.
                        item.addItemListener(new ItemListener() {

                            @Override
                            public void itemStateChanged(ItemEvent e) {
                                JCheckBox item = (JCheckBox) e.getItem();
                                Memory m = (Memory) item.getClientProperty("memory");
                                if (e.getStateChange() == ItemEvent.SELECTED) {
                                    m.setBlocked(false);
                                } else {
                                    m.setBlocked(true);
                                }
                            }
                        });
                        jPanel2.add(item);
                        JButton jButton = new JButton();
                        jButton.setToolTipText(name);
                        jButton.putClientProperty("memory", m);
                        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COFFEE,
                                jButton.getFont().getSize(), jButton
                                        .getForeground());
                        jButton.setIcon(ficon);
                        // Saves the current panes into this one memory only, then closes the
                        // dialog.
                        jButton.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                JButton button = (JButton) e.getSource();
                                Memory g = (Memory) button
                                        .getClientProperty("memory");
                                addNewTerm(g);
                                closeDialog();
                            }
                        });
                        // Only the first four buttons get a number label and a mnemonic 1 to 4;
                        // later buttons show just the icon, with the memory name as tooltip.
                        if (n == 1) {
                            jButton.setMnemonic(KeyEvent.VK_1);
                            jButton.setText(Integer.toString(n));
                        } else if (n == 2) {
                            jButton.setMnemonic(KeyEvent.VK_2);
                            jButton.setText(Integer.toString(n));
                        } else if (n == 3) {
                            jButton.setMnemonic(KeyEvent.VK_3);
                            jButton.setText(Integer.toString(n));
                        } else if (n == 4) {
                            jButton.setMnemonic(KeyEvent.VK_4);
                            jButton.setText(Integer.toString(n));
                        }
                        jPanel2.add(jButton);
                    }
                }
            }
        }

        List rmem = mview.getRemoteMemories();
        // Server memories get their own titled panel at the bottom of the memory column, shown
        // only when at least one exists.
        if (rmem != null && rmem.size() > 0) {
            JPanel jPanel6 = new JPanel();
            jPanel6.setBorder(new CompoundBorder(new TitledBorder(ResourceBundle
                    .getBundle("translator/Bundle",
                            AppPreferences.getUserLocale())
                    .getString("SERVER MEMORIES")), new EmptyBorder(new Insets(
                    3, 3, 3, 3))));
            jPanel6.setOpaque(false);
            jPanel6.setLayout(new GridLayout(0, 2, 4, 4));
            jPanel4.add(jPanel6, BorderLayout.SOUTH);

            Iterator it = rmem.iterator();
            while (it.hasNext()) {
                Object object = it.next();
                RemoteMemory rm = (RemoteMemory) object;
                // Read-only server memories are skipped; n carries on from the local list, so with
                // two local rows the first server button is numbered 3.
                if (!rm.readonly) {
                    String name = rm.getName();
                    if (name != null) {
                        n++;
                        JCheckBox item;
                        if (name.length() > 20) {
                            item = new JCheckBox(name.substring(0,17) + "...");
                        }
                        else
                            item = new JCheckBox(name);
                        // The server checkbox is always checked and has no listener, so it
                        // reflects no state and changes none.
                        item.setSelected(true);
                        Font font = item.getFont().deriveFont(Font.BOLD);
                        item.setFont(font);
                        item.setOpaque(false);
                        jPanel6.add(item);
                        JButton jButton = new JButton();
                        jButton.setToolTipText(name);
                        // The button keeps the server memory object in a client property, which
                        // its listener reads back on click.
                        jButton.putClientProperty("memory", rm);
                        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COFFEE,
                                jButton.getFont().getSize(), jButton
                                        .getForeground());
                        jButton.setIcon(ficon);
                        jButton.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                JButton button = (JButton) e.getSource();
                                Memory g = (Memory) button
                                        .getClientProperty("memory");
                                addNewTerm(g);
                                closeDialog();
                            }
                        });
                        if (n == 1) {
                            jButton.setMnemonic(KeyEvent.VK_1);
                            jButton.setText(Integer.toString(n));
                        } else if (n == 2) {
                            jButton.setMnemonic(KeyEvent.VK_2);
                            jButton.setText(Integer.toString(n));
                        } else if (n == 3) {
                            jButton.setMnemonic(KeyEvent.VK_3);
                            jButton.setText(Integer.toString(n));
                        } else if (n == 4) {
                            jButton.setMnemonic(KeyEvent.VK_4);
                            jButton.setText(Integer.toString(n));
                        }
                        jPanel6.add(jButton);
                    }
                }
            }
        }

        // The project's own memory goes into the local panel as a checkbox only, with no save
        // button, and it does not advance n.
        Project p = parent.getProjectView().getProject();
        if(p != null) {
            Memory m = p.getTMXMemory();
            if(m != null) {
                boolean ro = m.isReadOnly();
                if (!ro) {
                    String name = p.getName();
                    if (name != null) {
                        // The project name is used as label without the 20-character cut applied
                        // to the rows above.
                        JCheckBox item = new JCheckBox(name);
                        item.setOpaque(false);
                        Font font = item.getFont().deriveFont(Font.BOLD);
                        item.setFont(font);
                        item.putClientProperty("memory", m);
                        if (m.isBlocked()) {
                            item.setSelected(false);
                        } else {
                            item.setSelected(true);
                        }
                        item.addItemListener(new ItemListener() {

                            @Override
                            public void itemStateChanged(ItemEvent e) {
                                JCheckBox item = (JCheckBox) e.getItem();
                                Memory m = (Memory) item.getClientProperty("memory");
                                if (e.getStateChange() == ItemEvent.SELECTED) {
                                    m.setBlocked(false);
                                } else {
                                    m.setBlocked(true);
                                }
                            }
                        });
                        jPanel2.add(item);
                    }
                }
            }
        }

        jPanel1 = new JPanel();
        jPanel1.setOpaque(false);
        // Source pane above target pane, in two equal grid rows.
        jPanel1.setLayout(new GridLayout(2, 1, 10, 3));
        jPanel1.setBorder(new EmptyBorder(new Insets(5,5,5,5)));

        jPanel3 = new JPanel();
        jPanel3.setOpaque(false);
        // Holds label and field pairs for the metadata columns; it is laid out as a compact grid
        // only after all pairs are added.
        jPanel3.setLayout(new SpringLayout());

        sourceArea = new JTextPane();
        sourceArea.setEditorKit(new SegmentEditorKit());
        // Each editable component reports focus to the main view, so the case commands bound below
        // act on the field here that last took focus.
        sourceArea.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                parent.setFocusedTextComponent((JTextComponent) e
                        .getComponent());
            }
        });
        // On GTK only the caret colour is set, to match the text; elsewhere a non-zero background
        // preference replaces both colours, and zero keeps the look-and-feel defaults.
        if(AppPreferences.linuxGTK)
            sourceArea.setCaretColor(sourceArea.getForeground());
        else if(AppPreferences.background != 0){
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            sourceArea.setCaretColor(foreground);
            sourceArea.setBackground(background);
            sourceArea.setForeground(foreground);
        }
        sourceArea.setFont(new Font(AppPreferences.ntfontname,
                AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
        sourceArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane1 = new JScrollPane(sourceArea);
        // Right-to-left orientation is applied to the scroll pane and all components inside it,
        // including the text pane.
        if(AppPreferences.RTLSource)
            jScrollPane1.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        // The border title is the source language name, or the localized generic label when no
        // source language code is set.
        String title = AppPreferences.fileSLang;
        if(title.length() == 0)
            title = ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("SOURCE LANGUAGE");
        else {
            String s = LanguageCodes.getName(title);
            if(s != null) {
                title = s;
                // A parenthesized suffix and the space before it are dropped: in "Portuguese
                // (Brazil)" the bracket is at 11, so substring(0, 10) gives "Portuguese".
                int b = title.indexOf('(');
                if(b != -1) {
                    title = title.substring(0,b-1);
                }
            }
        }
        jScrollPane1.setBorder(new CompoundBorder(new TitledBorder(title),
                new EmptyBorder(new Insets(3, 3, 3, 3))));
        jScrollPane1.setPreferredSize(new Dimension(600, 150));

        targetArea = new JTextPane();
        targetArea.setEditorKit(new SegmentEditorKit());
        // Both press and release are checked because platforms differ on which mouse event is the
        // popup trigger.
        targetArea.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger())
                    parent.getTargetView().showToolsPopup(
                            evt.getComponent(),
                            evt.getX(),
                            evt.getY(), false);
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger())
                    parent.getTargetView().showToolsPopup(
                            evt.getComponent(),
                            evt.getX(),
                            evt.getY(), false);
            }
        });
        HunSpellChecker checker = parent.getSpellChecker();
        // The spell checker is pointed at this dialog's target pane; closeDialog points it back at
        // the main target pane.
        if(checker != null)
            checker.setTextPane(targetArea, true);
        targetArea.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                parent.setFocusedTextComponent((JTextComponent) e
                        .getComponent());
            }
        });
        if(AppPreferences.linuxGTK)
            targetArea.setCaretColor(targetArea.getForeground());
        else if(AppPreferences.background != 0){
            Color background = new Color(AppPreferences.background);
            Color foreground = new Color(AppPreferences.foreground);
            targetArea.setCaretColor(foreground);
            targetArea.setBackground(background);
            targetArea.setForeground(foreground);
        }
        targetArea.setFont(new Font(AppPreferences.ntfontname,
                AppPreferences.ntfontstyle, AppPreferences.ntfontsize));
        targetArea.setMargin(new Insets(3, 3, 3, 3));
        JScrollPane jScrollPane2 = new JScrollPane(targetArea);
        if(AppPreferences.RTLTarget)
            jScrollPane2.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
        title = AppPreferences.fileTLang;
        if(title.length() == 0)
            title = ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("TARGET LANGUAGE");
        else {
            String s = LanguageCodes.getName(title);
            if(s != null) {
                title = s;
                int b = title.indexOf('(');
                if(b != -1) {
                    title = title.substring(0,b-1);
                }
            }
        }
        jScrollPane2.setBorder(new CompoundBorder(new TitledBorder(title),
                new EmptyBorder(new Insets(3, 3, 3, 3))));
        jScrollPane2.setPreferredSize(new Dimension(600, 150));

        // initialize styled documents
        StyledDocument sdoc = sourceArea.getStyledDocument();
        StyledDocument tdoc = targetArea.getStyledDocument();

        // Named styles are registered on the target document only; the empty-named one is added
        // first with no attributes.
        tdoc.addStyle("", null);

        Style style = tdoc.addStyle("Normal", null);
        StyleConstants.setForeground(style, targetArea.getForeground());

        style = tdoc.addStyle("SpaceNB", null);
        StyleConstants.setBackground(style, Color.LIGHT_GRAY);

        style = tdoc.addStyle("Spellcheck", null);
        TargetStyleConstants.setColorUnderline(style, true);

        // The invisibles property is either set on both documents or removed from both, since
        // Document.putProperty with a null value removes the key.
        if(AppPreferences.invisibles){
            sdoc.putProperty("invisibles", true);
            tdoc.putProperty("invisibles", true);
        }
        else {
            sdoc.putProperty("invisibles", null);
            tdoc.putProperty("invisibles", null);
        }

        // rows counts the label and field pairs added to jPanel3 and has to match them exactly for
        // makeCompactGrid below.
        int rows = 0;
        // Each metadata row exists only when its column name preference is non-empty; that column
        // name also serves as the row's label.
        if(AppPreferences.dbContextCol.length() > 0) {
            contextField = new JTextField();
            contextField.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e
                            .getComponent());
                }
            });
            contextField.setMargin(new Insets(0, 2, 0, 0));
            contextField.setPreferredSize(new Dimension(350,30));
            JLabel label1 = new JLabel(AppPreferences.dbContextCol + ":");
            label1.setHorizontalAlignment(SwingConstants.RIGHT);
            label1.setFont(label1.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label1);
            jPanel3.add(contextField);
            rows++;
        }

        if(AppPreferences.dbFieldCol.length() > 0) {
            List subjects = Project.getSubjectList();
            if(subjects != null && subjects.size() > 0) {
                Object[] o = subjects.toArray();
                // An editable combo over the known subjects, with a blank first item selected so
                // no subject is preset by default.
                subjectBox = new JComboBox(o);
                subjectBox.setEditable(true);
                subjectBox.insertItemAt("", 0);
                subjectBox.setSelectedIndex(0);
                subjectBox.setPreferredSize(new Dimension(350,30));
            }
            else {
                // With no known subjects the combo starts empty but stays editable for free text.
                subjectBox = new JComboBox();
                subjectBox.setPreferredSize(new Dimension(350,30));
                subjectBox.setEditable(true);
            }
            // The subject remembered from the last save wins; otherwise the project attribute
            // stored under the same column name is selected.
            if(AppPreferences.dbField != null && AppPreferences.dbField.length() > 0)
                subjectBox.setSelectedItem(AppPreferences.dbField);
            else if(projectAttrs != null) {
                String s = (String)projectAttrs.get(AppPreferences.dbFieldCol);
                if(s != null) {
                    subjectBox.setSelectedItem(s);
                }
            }
            JLabel label1 = new JLabel(AppPreferences.dbFieldCol + ":");
            label1.setHorizontalAlignment(SwingConstants.RIGHT);
            label1.setFont(label1.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label1);
            jPanel3.add(subjectBox);
            rows++;
        }

        if(AppPreferences.dbClientCol.length() > 0) {
            List clients = Project.getClientList();
            if(clients != null && clients.size() > 0) {
                Object[] o = clients.toArray();
                userBox = new JComboBox(o);
                userBox.setEditable(true);
                userBox.insertItemAt("", 0);
                userBox.setSelectedIndex(0);
                userBox.setPreferredSize(new Dimension(350,30));
            }
            else {
                userBox = new JComboBox();
                userBox.setPreferredSize(new Dimension(350,30));
                userBox.setEditable(true);
            }
            // Same precedence as the subject: the last saved client first, then the project
            // attribute for the client column.
            if(AppPreferences.dbUser != null && AppPreferences.dbUser.length() > 0)
                userBox.setSelectedItem(AppPreferences.dbUser);
            else if(projectAttrs != null) {
                String s = (String)projectAttrs.get(AppPreferences.dbClientCol);
                if(s != null) {
                    userBox.setSelectedItem(s);
                }
            }
            JLabel label1 = new JLabel(AppPreferences.dbClientCol + ":");
            label1.setHorizontalAlignment(SwingConstants.RIGHT);
            label1.setFont(label1.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label1);
            jPanel3.add(userBox);
            rows++;
        }

        if(AppPreferences.dbNotesCol.length() > 0) {
            noteField = new JTextField();
            noteField.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e
                            .getComponent());
                }
            });
            noteField.setMargin(new Insets(0, 2, 0, 0));
            noteField.setPreferredSize(new Dimension(350,30));
            JLabel label = new JLabel(AppPreferences.dbNotesCol + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(noteField);
            rows++;
        }

        if(AppPreferences.dbURLCol.length() > 0) {
            refField = new JTextField();
            refField.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e
                            .getComponent());
                }
            });
            refField.setMargin(new Insets(0, 2, 0, 0));
            refField.setPreferredSize(new Dimension(350,30));
            // For the reference column a button takes the place of the label and opens a file
            // chooser that fills refField.
            JButton file = new JButton(AppPreferences.dbURLCol + "...");
            file.setFont(file.getFont().deriveFont(Font.BOLD));
            file.setPreferredSize(new Dimension(150,30));
            file.setMaximumSize(new Dimension(150,30));
            file.setOpaque(false);
            file.setToolTipText(ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("SET REFERENCE"));
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FOLDER,
                    file.getFont().getSize(), file.getForeground());
            file.setIcon(ficon);
            file.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    final String loc;
                    // The chooser starts at the last reference location when it is a local path
                    // that exists; web addresses and missing paths fall back to the user's home
                    // folder.
                    if(!AppPreferences.dbURLRef.startsWith("http")) {
                        File f = new File(AppPreferences.dbURLRef);
                        if (f.exists()) {
                            loc = f.getPath();
                        } else {
                            loc = System.getProperty("user.home");
                        }
                    }
                    else
                        loc = System.getProperty("user.home");
                    if(AppPreferences.isJavaFXReady()) {
                        // The JavaFX chooser has to run on the FX thread, and its result is passed
                        // back with invokeLater because refField is a Swing component.
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FileChooser fileChooser = new FileChooser();
                                    fileChooser.setTitle(ResourceBundle
                                            .getBundle("translator/Bundle",
                                                    AppPreferences
                                                            .getUserLocale())
                                            .getString("CHOOSE FILE"));
                                    File f = new File(loc);
                                    // loc may name a file rather than a folder, so the initial
                                    // directory is set only for a readable directory.
                                    if (f.isDirectory() && f.canRead())
                                        fileChooser.setInitialDirectory(f);
                                    final File file = fileChooser
                                            .showOpenDialog(null);
                                    if (file != null) {
                                        SwingUtilities
                                                .invokeLater(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        String path = file
                                                                .getPath();
                                                        refField.setText(path);
                                                        // The chosen file's folder becomes the starting
                                                        // point for the next chooser.
                                                        AppPreferences.dbURLRef = file.getParent();
                                                    }
                                                });
                                    }
                                } catch (final Exception ex) {
                                    // Any failure in the chooser is reported in a message box
                                    // shown on the Swing thread.
                                    final String s = ex.getMessage();
                                    SwingUtilities
                                            .invokeLater(new Runnable() {

                                                @Override
                                                public void run() {
                                                    JOptionPane
                                                            .showMessageDialog(
                                                                    TMXNewEntryEditor.this,
                                                                    s);
                                                }
                                            });
                                }
                            }
                        });
                    }
                    else
                    {
                        JFileChooser jch = new JFileChooser(loc);
                        jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("CHOOSE FILE"));
                        // Folders as well as files may be picked here.
                        jch.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                        // 0 is JFileChooser.APPROVE_OPTION; cancelling leaves refField unchanged.
                        if (0 == jch.showOpenDialog(TMXNewEntryEditor.this)) {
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

        if(AppPreferences.dbUser1Col.length() > 0) {
            userField1 = new JTextField();
            // A user column named Project, in any case, is prefilled from the remembered user
            // project name, then from the project attribute Project, then from the project folder
            // name.
            if(AppPreferences.dbUser1Col.equalsIgnoreCase("Project")){
                if(Project.userProjectName != null){
                    userField1.setText(Project.userProjectName);
                }
                else if(projectAttrs != null && projectAttrs.get("Project") != null){
                    String s = (String)projectAttrs.get("Project");
                    if(s != null) {
                        userField1.setText(s);
                    }
                }
                else if(p != null){
                    String pn = p.getProjectFolderName();
                    if(pn != null)
                        userField1.setText(pn);
                }
            }
            else if(projectAttrs != null) {
                String s = (String)projectAttrs.get(AppPreferences.dbUser1Col);
                if(s != null) {
                    userField1.setText(s);
                }
            }
            userField1.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e
                            .getComponent());
                }
            });
            userField1.setMargin(new Insets(0, 2, 0, 0));
            userField1.setPreferredSize(new Dimension(350,30));
            JLabel label = new JLabel(AppPreferences.dbUser1Col + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(userField1);
            rows++;
        }

        if(AppPreferences.dbUser2Col.length() > 0) {
            userField2 = new JTextField();
            // Same prefill rules as the first user field, keyed on the second user column.
            if(AppPreferences.dbUser2Col.equalsIgnoreCase("Project")){
                if(Project.userProjectName != null){
                    userField2.setText(Project.userProjectName);
                }
                else if(projectAttrs != null && projectAttrs.get("Project") != null){
                    String s = (String)projectAttrs.get("Project");
                    if(s != null) {
                        userField2.setText(s);
                    }
                }
                else if(p != null){
                    String pn = p.getProjectFolderName();
                    if(pn != null)
                        userField2.setText(pn);
                }
            }
            else if(projectAttrs != null) {
                String s = (String)projectAttrs.get(AppPreferences.dbUser2Col);
                if(s != null) {
                    userField2.setText(s);
                }
            }
            userField2.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e
                            .getComponent());
                }
            });
            userField2.setMargin(new Insets(0, 2, 0, 0));
            userField2.setPreferredSize(new Dimension(350,30));
            JLabel label = new JLabel(AppPreferences.dbUser2Col + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(userField2);
            rows++;
        }

        if(AppPreferences.dbUser3Col.length() > 0) {
            userField3 = new JTextField();
            // Same prefill rules as the first user field, keyed on the third user column.
            if(AppPreferences.dbUser3Col.equalsIgnoreCase("Project")){
                if(Project.userProjectName != null){
                    userField3.setText(Project.userProjectName);
                }
                else if(projectAttrs != null && projectAttrs.get("Project") != null){
                    String s = (String)projectAttrs.get("Project");
                    if(s != null) {
                        userField3.setText(s);
                    }
                }
                else if(p != null){
                    String pn = p.getProjectFolderName();
                    if(pn != null)
                        userField3.setText(pn);
                }
            }
            else if(projectAttrs != null) {
                String s = (String)projectAttrs.get(AppPreferences.dbUser3Col);
                if(s != null) {
                    userField3.setText(s);
                }
            }
            userField3.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    parent.setFocusedTextComponent((JTextComponent) e
                            .getComponent());
                }
            });
            userField3.setMargin(new Insets(0, 2, 0, 0));
            userField3.setPreferredSize(new Dimension(350,30));
            JLabel label = new JLabel(AppPreferences.dbUser3Col + ":");
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            label.setFont(label.getFont().deriveFont(Font.BOLD));
            jPanel3.add(label);
            jPanel3.add(userField3);
            rows++;
        }

        // OK saves and closes, Cancel only closes, New Fragment saves and clears for another
        // entry, and Glossaries passes the text on; all four are handled in actionPerformed.
        jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(this);

        jButton2 = new JButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(this);

        jButton3 = new JButton();
        jButton3.setText(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("NEW FRAGMENT"));
        jButton3.addActionListener(this);

        jButton4 = new JButton();
        jButton4.setText(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL,
                jButton4.getFont().getSize(), jButton4
                        .getForeground());
        jButton4.setIcon(ficon);
        jButton4.addActionListener(this);

        // A blank cell in the two-column memory grid placed before the glossary button.
        jPanel2.add(new JLabel());
        jPanel2.add(jButton4);

        jPanel1.add(jScrollPane1);
        jPanel1.add(jScrollPane2);

        JPanel jPanel5 = new JPanel();
        jPanel5.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        jPanel5.setLayout(new GridLayout(0, 3, 10, 0));
        jPanel5.setOpaque(false);
        jPanel5.add(jButton3);
        jPanel5.add(jButton1);
        jPanel5.add(jButton2);

        GridPanel centralPanel = new GridPanel();
        centralPanel.setLayout(new BorderLayout());

        centralPanel.add(jPanel1, BorderLayout.CENTER);

        // With no metadata columns configured, jPanel3 is left out, so no empty grid is laid out.
        if(rows > 0) {
            UITools.makeCompactGrid(jPanel3, rows, 2, 6, 6, 6, 6);
            centralPanel.add(jPanel3, BorderLayout.SOUTH);
        }

        GridPanel con = new GridPanel();
        con.setLayout(new BorderLayout());
        setContentPane(con);
        con.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
        con.add(centralPanel, BorderLayout.CENTER);
        con.add(jPanel5, BorderLayout.SOUTH);
        // More than five memory buttons moves the memory panel to the left side; six rows go west,
        // five stay on top.
        if(n > 5)
            con.add(jPanel4, BorderLayout.WEST);
        else
            con.add(jPanel4, BorderLayout.NORTH);

        // Actions are registered by name here and tied to keys below; the two case commands act on
        // whichever field last took focus.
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

        // Moves focus to the target pane, or back to the source pane when the target already has
        // it.
        con.getActionMap().put("CYCLEFOCUS", new AbstractAction("CYCLEFOCUS") {
            public void actionPerformed(ActionEvent evt) {
                if (!targetArea.isFocusOwner())
                    targetArea.requestFocusInWindow();
                else
                    sourceArea.requestFocusInWindow();
            }
        });

        con.getActionMap().put("REQUESTFOCUS",new AbstractAction("REQUESTFOCUS") {
            public void actionPerformed(ActionEvent evt) {
                targetArea.requestFocusInWindow();
            }
        });

        // Ctrl+Enter and Escape act through the OK and Cancel buttons, so they run the same code
        // as a click.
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

        // Key bindings for the content pane
        KeyStroke ks = KeyPreferences.getKeyStroke("k38");
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes these keys work while any component inside the
        // dialog has focus; the first four strokes come from the user's key preferences.
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "TITLECASE");
        ks = KeyPreferences.getKeyStroke("k39");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
                "CYCLECASE");
        ks = KeyPreferences.getKeyStroke("k80");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
                "CYCLEFOCUS");
        ks = KeyPreferences.getKeyStroke("k89");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks,
                "REQUESTFOCUS");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(
                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
                                InputEvent.CTRL_DOWN_MASK), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // Closing from the window frame also goes through closeDialog, so size and position are
        // saved and the spell checker is restored.
        addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }
        });

        // Tab moves focus between the two panes only when this preference is on.
        if (AppPreferences.cycleFocusTabKey) {
            parent.setTabAsFocusTraversalKey(sourceArea, targetArea,
                    AppPreferences.cycleFocusTabKey);
        }

        // pack sizes the dialog from the preferred sizes set on its components.
        pack();

        // Focus goes to the target pane when source text is present, otherwise to the source pane.
        String t = sourceArea.getText();
        if (t != null && t.length() > 0)
            targetArea.requestFocusInWindow();
        else
            sourceArea.requestFocusInWindow();
    }

    /**
     * Tags in the key are converted by XMLHelper.parseTags before display; the converted text is
     * also kept in source for the glossary fallback.
     */
    public void setKey(String key) {
        key = XMLHelper.parseTags(key);
        sourceArea.setText(key);
        source = key;
    }

    /**
     * Same as setKey for the target side; the converted text is kept in target for the glossary
     * fallback.
     */
    public void setEntry(String entry) {
        entry = XMLHelper.parseTags(entry);
        targetArea.setText(entry);
        target = entry;
    }

    /**
     * Hands the spell checker back to the main window's target pane, records the dialog's size and
     * position in AppPreferences, then hides and disposes it; each close path, including the
     * memory buttons and the glossary button, calls this.
     */
    void closeDialog() {
        HunSpellChecker checker = parent.getSpellChecker();
        if(checker != null)
            checker.setTextPane(parent.getTargetPane(), false);
        AppPreferences.newEntryDialogWidth = getWidth();
        AppPreferences.newEntryDialogHeight = getHeight();
        AppPreferences.newEntryDialogPosX = getLocation().x;
        AppPreferences.newEntryDialogPosY = getLocation().y;
        setVisible(false);
        dispose();
    }

    /**
     * Routes clicks of the four fixed buttons; addNewTerm(null) saves through the memory view
     * rather than into one chosen memory.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton1) {
            addNewTerm(null);
            closeDialog();
        } else if (e.getSource() == jButton2) {
            closeDialog();
        } else if (e.getSource() == jButton3) {
            addNewTerm(null);
            int mod = e.getModifiers();
            // Holding Ctrl while clicking New Fragment saves but leaves both panes as they are;
            // otherwise both are cleared and focus returns to the source pane.
            if ((mod & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK)
                return;
            sourceArea.setText("");
            targetArea.setText("");
            sourceArea.requestFocusInWindow();
        } else if (e.getSource() == jButton4) {
            // Glossary text is the selection if any, else the whole pane, else the value stored by
            // setKey or setEntry.
            WorkflowView wv = parent.getWorkflowView();
            String s = sourceArea.getSelectedText();
            if(s == null) {
                s = sourceArea.getText();
                if(s.length() == 0)
                    s = source;
            }
            String t = targetArea.getSelectedText();
            if(t == null) {
                t = targetArea.getText();
                if(t.length() == 0)
                    t = target;
            }
            // The dialog closes before the workflow view adds the glossary entry.
            closeDialog();
            wv.addEntryToGlossary(s, t);
        }
    }

    /**
     * Reads both panes and, when the source is not empty, saves the pair with a metadata map built
     * from the optional fields. With memory null the pair goes to the memory view's
     * addFragmentToMemory; otherwise only into the given memory, if it is writable and in terms
     * mode. When text is selected in both panes, the selected pair is saved as a second entry with
     * the same note and map.
     */
    private void addNewTerm(Memory memory) {
        Document sdoc = sourceArea.getDocument();
        Document tdoc = targetArea.getDocument();
        try {
            String key = sdoc.getText(0, sdoc.getLength());
            String value = tdoc.getText(0, tdoc.getLength());
            String key1 = sourceArea.getSelectedText();
            String value1 = targetArea.getSelectedText();
            // An empty source saves nothing, even when the target holds text.
            if (key.length() > 0) {
                Map map = new LinkedHashMap(4);
                // The note is passed separately from the map and stays null when blank.
                String note = null;
                if(noteField != null) {
                    String nf = noteField.getText().trim();
                    if(nf.length() > 0)
                        note = nf;
                }
                if(subjectBox != null) {
                    Object o = subjectBox.getSelectedItem();
                    String ff;
                    if(o != null) {
                        ff = o.toString().trim();
                        if(ff.length() > 0)
                            map.put(AppPreferences.dbFieldCol, ff);
                    }
                    else
                        ff = "";
                    // The trimmed subject is remembered for the next dialog even when blank, which
                    // clears any earlier choice.
                    AppPreferences.dbField = ff;
                }
                if(userBox != null) {
                    Object o = userBox.getSelectedItem();
                    String ff;
                    if(o != null) {
                        ff = o.toString().trim();
                        if(ff.length() > 0)
                            map.put(AppPreferences.dbClientCol, ff);
                    }
                    else
                        ff = "";
                    AppPreferences.dbUser = ff;
                }
                if(refField != null) {
                    String rf = refField.getText().trim();
                    if(rf.length() > 0)
                        map.put(AppPreferences.dbURLCol, rf);
                    // The reference is remembered in dbURLRef, which the file chooser also reads
                    // as its starting place.
                    AppPreferences.dbURLRef = rf;
                }
                if(contextField != null) {
                    String ff = contextField.getText().trim();
                    if(ff.length() > 0) {
                        map.put(AppPreferences.dbContextCol, ff);
                    }
                }
                if(userField1 != null) {
                    String ff = userField1.getText().trim();
                    if(ff.length() > 0) {
                        map.put(AppPreferences.dbUser1Col, ff);
                        // A Project column also updates the shared user project name used to
                        // prefill the next dialog.
                        if(AppPreferences.dbUser1Col.equalsIgnoreCase("Project"))
                            Project.userProjectName = ff;
                    }
                }
                if(userField2 != null) {
                    String ff = userField2.getText().trim();
                    if(ff.length() > 0) {
                        map.put(AppPreferences.dbUser2Col, ff);
                        if(AppPreferences.dbUser2Col.equalsIgnoreCase("Project"))
                            Project.userProjectName = ff;
                    }
                }
                if(userField3 != null) {
                    String ff = userField3.getText().trim();
                    if(ff.length() > 0) {
                        map.put(AppPreferences.dbUser3Col, ff);
                        if(AppPreferences.dbUser3Col.equalsIgnoreCase("Project"))
                            Project.userProjectName = ff;
                    }
                }

                // memory is null when called from OK or New Fragment, and set when called from a
                // memory button.
                if (memory == null) {
                    parent.getMemoryView().addFragmentToMemory(key, value, note, map);
                    // getSelectedText returns null without a selection, so the extra entry needs a
                    // selection in both panes.
                    if(key1 != null && value1 != null)
                        parent.getMemoryView().addFragmentToMemory(key1, value1, note, map);
                    // When a translate event is active, it is told to add the new fragments to its
                    // match board.
                    TranslateEvent event = parent.getMemoryView().getTranslateEvent();
                    if (event != null)
                        event.addNewFragmentsToMatchBoard();
                }
                else {
                    // Segment patterns get a leading question mark unless they already start with
                    // ? or |; key abc becomes ?abc, while |abc stays as it is.
                    if (AssembleParser.isSegmentPattern(key)) {
                        if (key.length() > 0 && key.charAt(0) != '?'
                                && key.charAt(0) != '|') {
                            key = "?" + key;
                        }
                        if (value.length() > 0 && value.charAt(0) != '?'
                                && value.charAt(0) != '|') {
                            value = "?" + value;
                        }
                    }

                    // A memory handed in from a button is still checked for write access and terms
                    // mode; otherwise nothing is stored.
                    boolean terms = memory.getTermsMode();
                    boolean ro = memory.isReadOnly();
                    if (!ro && terms) {
                        memory.updateMemory(key, value, note, map);
                        TranslateEvent event = parent.getMemoryView().getTranslateEvent();
                        // The new entry is also added to the event's matches, labelled New and
                        // carrying the memory's priority.
                        FragmentMatch fmatch = new FragmentMatch(key, key, value,
                                "New", false, 1, 1, 0, memory.getPriority(), 0);
                        if (event != null)
                            event.addFragmentMatch(fmatch);
                        // The selected pair is stored as it is; unlike the full texts it gets no
                        // pattern prefix.
                        if(key1 != null && value1 != null) {
                            memory.updateMemory(key1, value1, note, map);
                            fmatch = new FragmentMatch(key1, key1, value1,
                                "New", false, 1, 1, 0, memory.getPriority(), 0);
                            if (event != null)
                                event.addFragmentMatch(fmatch);
                        }
                        if (event != null)
                            event.addNewFragmentsToMatchBoard();
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are only printed; callers still close the dialog afterwards.
            ex.printStackTrace();
        }
    }

    /**
     * Inserts the trimmed selection followed by AppPreferences.fca into the target pane at the
     * caret, replacing any selected target text first.
     */
    public void grabSelection(String selection) {
        String sel = targetArea.getSelectedText();
        Document doc = targetArea.getDocument();
        int pos = targetArea.getCaretPosition();
        try {
            if(sel != null) {
                // The selection start is used wherever the caret sits. For a selection of 4
                // characters ending at 10, characters 6 to 9 are removed and the text goes
                // in at 6.
                pos = targetArea.getSelectionStart();
                doc.remove(pos, sel.length());
            }
            // The text is trimmed before the suffix is added, so "  cat " inserts "cat" followed
            // by the suffix; a failed removal or insertion is silently ignored.
            doc.insertString(pos, selection.trim() + AppPreferences.fca, null);
        }
        catch (Exception e) {}

        // Focus moves to the target pane afterwards, even when the edit above failed.
        if (!targetArea.isFocusOwner())
            targetArea.requestFocusInWindow();
    }
}
