package translator;
import java.awt.event.ActionListener;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javafx.application.Platform;
import javafx.stage.FileChooser;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;
import translator.ai.CTLinguist;
import translator.mt.AmazonTranslate;
import translator.mt.Bing;
import translator.mt.DeepL;
import translator.mt.Google;
import translator.mt.IBMWatson;
import translator.mt.MyMemory;
import translator.mt.Yandex;
import translator.ui.UITools;
import translator.ui.kodo.KodoTabbedPaneUI;
import translator.web.AmazonTTS;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import translator.browser.Browser;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.awt.Component;
import java.awt.Font;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Comparator;
import java.util.TreeMap;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;
import translator.hunspell.HunSpellChecker;

/**
 * Provides a graphical user-interface to change user configuration options.
 */
public class Options extends JDialog implements ActionListener {
    /**
     * Tabbed pane.
     */
    private JTabbedPane jTab;
    /**
     * Scroll panel.
     */
    private JScrollPane scrollPanel;

    /**
     * Action buttons; the dialog itself is the ActionListener, so actionPerformed must tell them
     * apart by source.
     */
    private JButton jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, segButton,
            clientsButton, subjectsButton;

    /**
     * Input fields.
     */
    private JTextField jTextField1 = null;

    private JTextField jTextField2 = null;

    private JTextField jTextField3 = null;

    private JTextField jTextField4 = null;

    private JTextField jTextField5 = null;

    private JTextField jTextField6 = null;

    private JTextField jTextField8 = null;

    private JTextField jTextField9 = null;

    private JTextField jTextField10 = null;

    private JTextField jTextField11 = null;

    private JTextField jTextField12 = null;

    private JTextField jTextField13 = null;

    private JTextField jTextField14 = null;

    private JTextField jTextField15 = null;

    private JTextField jTextFieldSwitchPreliminaryMatching = null;

    /**
     * Combo boxes.
     */
    private JComboBox fieldL1 = null;
    private JComboBox fieldL2 = null;
    private JComboBox fieldL3 = null;
    private JComboBox fieldL4 = null;
    private JComboBox fieldL5 = null;
    private JComboBox fieldL6 = null;
    private JComboBox fieldL7 = null;
    private JComboBox fieldL8 = null;

    private JTextField autoFuzzyField = null;
    private JTextField jTextFieldGlossarySave = null;
    private JTextField jTextFieldDBUser = null;
    private JTextField jTextFieldDBField = null;
    private JTextField jTextFieldDBContext = null;
    private JTextField jTextFieldDBNotes = null;
    private JTextField jTextFieldDBRef = null;
    private JTextField jTextFieldDBUser1 = null;
    private JTextField jTextFieldDBUser2 = null;
    private JTextField jTextFieldDBUser3 = null;
    private JTextField bestMatchField = null;
    private JTextField searchDisplayLimitField = null;
    private JTextField removableField = null;
    /**
     * Text entered as a port number; it has to parse as an integer before use.
     */
    private JTextField port = null;
    private JTextField replaceSourceField = null;
    private JTextField replaceTargetField = null;

    /**
     * The replace source and target fields come in pairs: the source field at a given number
     * belongs with the target field at the same number.
     */
    private JTextField replaceSourceField2 = null;
    private JTextField replaceTargetField2 = null;

    private JTextField replaceSourceField3 = null;
    private JTextField replaceTargetField3 = null;

    /**
     * The punctuation replacement pairs follow the same numbering as the character replacement
     * pairs.
     */
    private JTextField replacePunctSourceField = null;
    private JTextField replacePunctTargetField = null;

    private JTextField replacePunctSourceField2 = null;
    private JTextField replacePunctTargetField2 = null;

    private JTextField replacePunctSourceField3 = null;
    private JTextField replacePunctTargetField3 = null;

    private JTextField whitespacesField = null;
    private JTextField desktopSearchField = null;

    /**
     * Check boxes.
     */
    private JCheckBox mt = null;
    private JCheckBox mt2 = null;
    private JCheckBox mt3 = null;
    private JCheckBox mt4 = null;
    private JCheckBox mt5 = null;
    private JCheckBox mt6 = null;
    private JCheckBox mt7 = null;
    private JCheckBox mt8 = null;
    private JCheckBox webServiceBox = null;
    private JCheckBox webServiceBox2 = null;
    private JCheckBox webServiceBox3 = null;

    private JCheckBox aiServiceBox1 = null;
    private JCheckBox aiServiceBox2 = null;
    private JCheckBox aiServiceBox3 = null;

    private JCheckBox convertHTMLTagsExportBox = null;
    private JCheckBox clipboardExportBox = null;
    private JCheckBox clipboardBox = null;
    private JCheckBox clipboardNewlineBox = null;
    private JCheckBox multiWordHintsBox = null;
    private JCheckBox prompterCaseAdjustmentBox = null;
    private JCheckBox prompterOverwriteModeBox = null;
    private JCheckBox prompterEditorFont = null;
    private JCheckBox pomptBox = null;
    private JCheckBox correctAABox = null;
    private JCheckBox correctAAPriorityBox = null;
    private JCheckBox maskNTFragmentsBox = null;
    private JCheckBox autosource = null;
    private JCheckBox sourceTransfer = null;
    private JCheckBox noLettersSegmentTransfer = null;
    private JCheckBox nontranslatablesTransfer = null;
    private JCheckBox ignoreSegmentStatusAtImport = null;
    private JCheckBox replaceChars = null;
    private JCheckBox replacePunctChars = null;
    private JCheckBox sharedExportBox = null;

    private JCheckBox autoInsert = null;

    private JCheckBox trimInsert = null;
    private JCheckBox autoTransferNumbers = null;
    private JCheckBox autoTransferTags = null;
    private JCheckBox formatNumbers = null;
    private JCheckBox matchesToCilpboardBox = null;
    private JCheckBox rendezVous = null;
    private JCheckBox rendezVousMode = null;
    private JCheckBox rendezVousRequest = null;
    private JCheckBox tagsBreak = null;
    /**
     * Each auto-pilot check box has a text field beside it that holds its value.
     */
    private JCheckBox autoPilotFixedBox = null;
    private JTextField autoPilotFixedField = null;
    private JCheckBox autoPilotVariableBox = null;
    private JTextField autoPilotVariableField = null;

    private JTextField alternativesField = null;
    private JTextField wordSepartorsField = null;

    /**
     * Sentence boundaries: a period, exclamation or question mark followed by whitespace, a run of
     * two or more whitespace characters, trailing punctuation before end of input, end of input,
     * or the CJK full stop, exclamation and question marks. The bare \z alternative means the text
     * after the last boundary still ends a segment.
     */
    private String sentenceSeg = "\\.\\s+|\\!\\s+|\\?\\s+|\\s{2,}|\\p{Punct}\\z|\\z|" +
                                 "\u3002|\uff01|\uff1f";

    /**
     * Paragraph boundaries: any run of CRLF, CR or LF line breaks, plus end of input. Because
     * "\r\n{1,}" is listed before "\r{1,}", a CRLF pair is matched as one break rather than two.
     */
    private String paragraphSeg = "\r\n{1,}|\r{1,}|\n{1,}|\\z";

    /**
     * Word boundaries: whitespace or a punctuation character plus whitespace, each only after a
     * word boundary, or end of input. Punctuation inside a word, as in "e.g", is not followed by
     * whitespace and so does not split it.
     */
    private String wordSeg = "\\b\\s+|\\b\\p{Punct}\\s+|\\z";

    /**
     * Matching only end of input makes the whole text a single segment.
     */
    private String docSeg = "\\z";

    /**
     * Tag boundaries: whitespace between a closing ">" and the next "<" (with any "/" after it),
     * the "</" opener, or a lone angle bracket. The grouped alternatives come first so "> <" and
     * "</" are consumed as one separator rather than as single brackets.
     */
    private String tagSeg = "(>\\s+<[/]*)|(</)|[<>]";

    /**
     * The main window that owns this dialog; settings changed here are applied through it.
     */
    public MainView topui;

    private JComboBox combo1;
    private JComboBox textShortcutsCombo;
    private JComboBox placeablesCombo;
    private JComboBox imageExportCombo;
    private JComboBox externalEditorsCombo;
    private JComboBox combo4;
    private JComboBox combo6;
    private JComboBox combo9;
    private JComboBox combo10;
    private JComboBox comboQALengthDifference;
    private JComboBox comboQAMatch;
    private JComboBox comboQAMatchAccuracy;
    private JTextField fieldQAMaxLength;
    private JTextField fieldQALengthDifferenceChars;
    private JTextField fieldQAAcronymsLength;
    private JComboBox segLangs;
    private JComboBox dbases;
    private JCheckBox smartSelectionBox;
    private JCheckBox compareTargetsBox;
    private JCheckBox glossPrefixMatch;
    private JTextField prefixLenghTextField;
    private JCheckBox memCaseMatch;
    private JCheckBox fragmentAdjustBox;
    private JCheckBox fragmentAdjustMTBox;
    private JCheckBox caseAdaptBox;
    private JCheckBox caseAdaptBoxSentence;
    private JCheckBox itemGlossaryDisplay;
    private JCheckBox itemGlossaryLongestMatchDisplay;
    private JTextField javaMemoryField;
    private JTextField termStartTrimField;
    private JTextField termEndTrimField;
    private JTextField fieldsToHideField;
    private JTextField surroundCharsField;
    private JTextField surroundCharsField2;
    private JTextField surroundCharsField3;
    private JTextField hitInContextToAutoField;
    private JComboBox fuzziesCombo;
    private JCheckBox qaRegExBox;
    private JCheckBox qaCaseMatchBox;
    private JCheckBox qaWholewordsBox;
    private JCheckBox qaDuplicatesBox;
    private JCheckBox qaCheckedSegmentsBox;
    private JCheckBox qaFilteredSegmentsBox;
    private JCheckBox qaSpeckCheckUpperCaseWordsBox;
    private JCheckBox sortMatchesBox;
    private JCheckBox consistencyCheckGlossaryBox;
    private JCheckBox terminalToolBox;
    private JCheckBox autopropagateToOtherFilesBox;
    private JCheckBox autopropagateToOtherSegmentsBox;
    private JCheckBox autopropagateForwardOnlyBox;
    private JCheckBox autopropagateToCurrentSegmentBox;
    /**
     * These two radio buttons are alternatives, so at most one of them is selected at a time when
     * they share a ButtonGroup.
     */
    private JRadioButton autopropagateNumbersBox;
    private JRadioButton autopropagateNontranslatablesBox;
    private JCheckBox autopropagateFromLockedSegmentsBox;
    private JCheckBox autopropagateStatusBox;
    private JCheckBox trimTermBox;
    private JCheckBox skipTermWindowShortcutBox;
    private JCheckBox skipTermWindowButtonBox;
    private JCheckBox fuzzyAutoCorrectionBox;
    private JCheckBox lookUpGlossaryWordStemsBox;
    private JCheckBox lookUpMemoryWordStemsBox;
    private JTextField subsegmentLengthDifferenceField = null;
    private JTextField subsegmentMinimalLengthField = null;
    /**
     * Look-and-feel choices; only one look and feel can be active, so these radio buttons are
     * exclusive.
     */
    private JRadioButton windowLAFButton;
    private JRadioButton macLAFButton;
    private JRadioButton gtkLAFButton;
    private JRadioButton metalLAFButton;
    private JRadioButton nimbusLAFButton;
    private JCheckBox iconsBox;
    private JCheckBox iconsMonochromaticBox;
    private JPanel gridKeyMap;

    /**
     * Keys are shortcut names, each mapped to the button shown for it on the key-map grid.
     */
    private Map<String, JButton> buttonMap;
    
    
    /**
     * Builds every tab of the preferences dialog from the current AppPreferences values and then
     * selects the tab at index tab. The tab argument must be between 0 and 13, the range the tab
     * change listener maps to a panel. The dialog is modal, so it blocks its owner while shown.
     */
    public Options(MainView owner, String title, int tab) {
        super(owner, title, true);
        topui = owner;
        setResizable(true);
        jTab = new JTabbedPane();
        jTab.setTabPlacement(JTabbedPane.LEFT);
        // The custom tabbed pane UI is installed for every look and feel except Nimbus, where the
        // default tab painting is kept.
        if (!AppPreferences.laf.equals("Nimbus")) {
            KodoTabbedPaneUI ui = new KodoTabbedPaneUI();
            jTab.setUI(ui);
        }

        jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        jTab.setFocusable(false);
        // Only one scroll pane exists. It is attached to the first tab only, and the other tabs
        // get a null component. The change listener near the end of the constructor swaps the
        // panel of the selected tab into this one viewport.
        scrollPanel = new JScrollPane();
        // A unit increment of 10 pixels per scroll step replaces the default, which is much slower
        // on long panels.
        scrollPanel.getVerticalScrollBar().setUnitIncrement(10);
        scrollPanel.getHorizontalScrollBar().setUnitIncrement(10);
        scrollPanel.setBorder(new EmptyBorder(0,5,0,5));

        JPanel generalGrid = new JPanel();
        // A GridLayout with 0 rows and 2 columns grows one row for every two components added.
        // That is why the code pads a row with an empty JLabel when only one control belongs in
        // it.
        generalGrid.setLayout(new GridLayout(0, 2, 5, 5));
        JPanel generalPanel = new JPanel();
        // Each grid sits inside a left-aligned FlowLayout panel, so the grid keeps its preferred
        // size instead of stretching to fill the viewport.
        generalPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        generalPanel.add(generalGrid);
        
        JPanel workflowGrid = new JPanel();
        workflowGrid.setLayout(new GridLayout(0, 1, 5, 5));
        JPanel workflowPanel = new JPanel();
        workflowPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        workflowPanel.add(workflowGrid);

        JPanel prompterGrid = new JPanel();
        prompterGrid.setLayout(new GridLayout(0, 2, 5, 5));
        JPanel prompterPanel = new JPanel();
        prompterPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        prompterPanel.add(prompterGrid);
            
        JPanel memoryGrid = new JPanel();
        memoryGrid.setLayout(new GridLayout(0, 2, 5, 5));

        JPanel glossaryGrid = new JPanel();
        glossaryGrid.setLayout(new GridLayout(0, 2, 5, 5));
            
        JPanel gridQA = new JPanel();
        gridQA.setLayout(new GridLayout(0, 2, 5, 5));
            
        JPanel gridMT = new JPanel();
        gridMT.setLayout(new GridLayout(0, 1, 5, 5));

        JPanel gridWebServices = new JPanel();
        gridWebServices.setLayout(new GridLayout(0, 1, 5, 5));
            
        JPanel gridAppearance = new JPanel();
        gridAppearance.setLayout(new GridLayout(0, 1, 5, 5));
            
        JPanel gridMemServer = new JPanel();
        gridMemServer.setLayout(new GridLayout(0, 2, 5, 5));
        
        JPanel gridAutoTrans = new JPanel();
        gridAutoTrans.setLayout(new GridLayout(0, 2, 5, 5));
        
        JPanel gridAutoPropagation = new JPanel();
        gridAutoPropagation.setLayout(new GridLayout(0, 1, 5, 5));
        
        JPanel memPanel = new JPanel();
        memPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        memPanel.add(memoryGrid);
        JPanel glossaryPanel = new JPanel();
        glossaryPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        glossaryPanel.add(glossaryGrid);

        JPanel memServerPanel = new JPanel();
        memServerPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        memServerPanel.add(gridMemServer);
        JPanel definitionsGrid = new JPanel();
        definitionsGrid.setLayout(new GridLayout(0, 2, 5, 5));
        JPanel definitionsPanel = new JPanel();
        definitionsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        definitionsPanel.add(definitionsGrid);
        
        JPanel qaPanel = new JPanel();
        qaPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        qaPanel.add(gridQA);
        
        JPanel mtPanel = new JPanel();
        mtPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        mtPanel.add(gridMT);
            
        JPanel webServicesPanel = new JPanel();
        webServicesPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        webServicesPanel.add(gridWebServices);
        JPanel appearancePanel = new JPanel();
        appearancePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        appearancePanel.add(gridAppearance);
        JPanel autoTransPanel = new JPanel();
        autoTransPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        autoTransPanel.add(gridAutoTrans);
        JPanel autoPropagationPanel = new JPanel();
        autoPropagationPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        autoPropagationPanel.add(gridAutoPropagation);

        // The keyboard shortcut panel has to be built before the change listener can show it as
        // tab 13.
        setKeyMapPanel();

        scrollPanel.getViewport().add(generalPanel);
        // The order of these addTab calls sets the tab indexes 0 to 13. The change listener relies
        // on that order, so adding or moving a tab means updating both places.
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GENERAL"), scrollPanel);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DEFINITIONS"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORKFLOW"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROMPTER"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOTRANSLATION"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOPROPAGATION"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARY"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY SERVER"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QA"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MT SERVICES"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WEB SERVICES"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("APPEARANCE"), null);
        jTab.addTab(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("KEYBOARD SHORTCUTS"), null);

        JLabel label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("USER ID:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField9 = new JTextField();
        jTextField9.setText(AppPreferences.userid);
        jTextField9.setMargin(new Insets(0, 2, 0, 0));
        jTextField9.setCaretPosition(0);
        generalGrid.add(label);
        generalGrid.add(jTextField9);


        jButton6 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE CONNECTION") + "...");
        jButton6.setHorizontalAlignment(JButton.LEFT);
        jButton6.addActionListener(this);
        // Builds the database list from the .res files in the databases folder, dropping the
        // extension so each name matches AppPreferences.database. File.list() returns null when
        // the folder is missing or cannot be read, and the loop would then throw.
        File file = new File(AppPreferences.packagePath + "infos/databases");
        String[] files = file.list();
        for (int i = 0; i < files.length; i++) {
            String res = files[i];
            // Names without the .res suffix are kept as they are, so any other file in the folder
            // also shows up as a choice.
            if (res.endsWith(".res")) {
                res = res.substring(0, res.lastIndexOf(".res"));
                files[i] = res;
            }
        }
        if (files.length > 0) {
            dbases = new JComboBox(files);
        } else {
            dbases = new JComboBox();
        }
        // The "new database" entry is always the last item. The listener treats the last index as
        // the command to create a database rather than as a database name.
        dbases.addItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DATABASE..."));
        // If the stored database name is not in the list, setSelectedItem leaves the selection as
        // it was, which is the first item.
        dbases.setSelectedItem(AppPreferences.database);
        // Choosing the last entry opens the NewResource dialog instead of selecting a database.
        // Every other selection does nothing here.
        dbases.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    JComboBox box = (JComboBox) e.getSource();
                    int count = box.getItemCount();
                    int index = box.getSelectedIndex();
                    // count > 1 keeps the listener from opening the dialog when the only item is
                    // the "new database" entry.
                    if (count > 1 && index == count - 1) {
                        String rp = AppPreferences.packagePath + "forms/DatabaseAddResource";
                        NewResource dlg = new NewResource(Options.this.topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DATABASE INFORMATION"), rp, 6);
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = Options.this.topui.getSize();
                        Point loc = Options.this.topui.getLocationOnScreen();
                        // Centers the dialog on the main window: half of the size difference added
                        // to the window's screen origin. For example, a 1000 by 800 window at
                        // (100, 50) and a 400 by 300 dialog give (400, 300).
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                        // The NewResource dialog is modal, so approve is read only after the user
                        // has closed it.
                        dlg.setVisible(true);
                        boolean approved = dlg.approve;
                        if (approved) {
                            // After a database is created, the folder is read again and the combo
                            // box is rebuilt, so the new entry appears in place and the "new
                            // database" entry stays last.
                            File file = new File(AppPreferences.packagePath + "infos/databases");
                            String[] files = file.list();
                            for (int i = 0; i < files.length; i++) {
                                String res = files[i];
                                if (res.endsWith(".res")) {
                                    res = res.substring(0, res.lastIndexOf(".res"));
                                    files[i] = res;
                                }
                            }
                            // removeAllItems and addItem fire more selection events while this
                            // listener is running. Those events pass through it again and stop at
                            // the last-index check.
                            box.removeAllItems();
                            for (int i = 0; i < files.length; i++) {
                                String string = files[i];
                                box.addItem(string);
                            }
                            box.addItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW DATABASE..."));
                            // Both branches go back to the stored database. A new database is
                            // therefore not selected until the user picks it.
                            box.setSelectedItem(AppPreferences.database);
                        } else {
                            box.setSelectedItem(AppPreferences.database);
                        }
                    }

                }
            }

        });
        generalGrid.add(jButton6);
        generalGrid.add(dbases);
        
      
        jButton5 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("APPLICATION CONNECTION") + "...");
        jButton5.setHorizontalAlignment(JButton.LEFT);
        jButton5.addActionListener(this);
        combo4 = new JComboBox();

        // Index 0 stands for no connected application and index 1 for LibreOffice. The listener
        // compares indexes, so this order must not change.
        combo4.addItem(""); // none
        combo4.addItem("LibreOffice");


        // An editorAPI value of 1 means LibreOffice. Any other value shows the empty choice.
        if (AppPreferences.editorAPI == 1) {
            combo4.setSelectedItem("LibreOffice");
        } else {
            combo4.setSelectedItem("");
        }

        combo4.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {

                if (e.getStateChange() == ItemEvent.SELECTED) {
                    int item = combo4.getSelectedIndex();
                    // Selecting LibreOffice only opens its connection settings dialog. Nothing
                    // here writes editorAPI, so the choice itself is stored elsewhere.
                    if (item == 1) { // LibreOffice
                        String ipath = AppPreferences.packagePath + "infos/editors/OpenOffice.res";
                        NewResource dlg = new NewResource(Options.this.topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("APPLICATION CONNECTION") + " - LibreOffice", ipath, 7);
                        Dimension dlgSize = dlg.getPreferredSize();
                        Dimension frmSize = Options.this.topui.getSize();
                        Point loc = Options.this.topui.getLocationOnScreen();
                        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
                        dlg.setVisible(true);
                    }
                }
            }
        });

        generalGrid.add(jButton5);
        generalGrid.add(combo4);

        //2 CT spellchecking options: Hunspell - 0, LibreOffice - 1, None - 2; 
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLCHECKER") + ":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        // Index order has to follow the stored spellChecker code: 0 is Hunspell, 1 is LibreOffice
        // and 2 is none. A value outside 0 to 2 makes setSelectedIndex throw.
        String[] checker = {"Hunspell", "LibreOffice", ""};
        combo10 = new JComboBox(checker);
        combo10.setEditable(false);
        combo10.setSelectedIndex(AppPreferences.spellChecker);
        combo10.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String item = (String) e.getItem();
                    // Choosing the empty entry, meaning no spellchecker, shows no restart message.
                    // Any named checker does.
                    if (item.length() > 0) {
                        JOptionPane.showMessageDialog(Options.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THE SPELL CHECKER!"), "Spell checker change", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }

        });
        generalGrid.add(label);
        generalGrid.add(combo10);

        //web browser
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WEB BROWSER") + ":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        String[] browser = {"CafeTran", "System"};
        combo6 = new JComboBox(browser);
        // The built-in browser is matched without regard to case, so a stored value in any case
        // still selects "CafeTran". Other values are passed unchanged and select nothing if they
        // are not in the list.
        if (AppPreferences.browser.equalsIgnoreCase("CafeTran")) {
            combo6.setSelectedItem("CafeTran");
        } else {
            combo6.setSelectedItem(AppPreferences.browser);
        }
        generalGrid.add(label);
        generalGrid.add(combo6);

        //external editors
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXTERNAL EDITOR") + ":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        String[] extEditors = {"Clipboard binding", "Atom", "BBEdit", "Bing Translator", "DeepL", "Google Translate", "Jarte", "Notepad++", "Sublime Text", "TextEdit", "TextMate", "WordPad"};
        externalEditorsCombo = new JComboBox(extEditors);
        externalEditorsCombo.setEditable(false);
        externalEditorsCombo.setSelectedItem(AppPreferences.editorBinding);
        generalGrid.add(label);
        generalGrid.add(externalEditorsCombo);

        //desktop search tool
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DESKTOP SEARCH TOOL") + ":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        desktopSearchField = new JTextField();
        // A fixed width of 250 pixels keeps the field from shrinking to the length of its text.
        // The height is left as the default.
        desktopSearchField.setPreferredSize(new Dimension(250, desktopSearchField.getPreferredSize().height));
        desktopSearchField.setText(AppPreferences.desktopSearchTool);
        desktopSearchField.setMargin(new Insets(0, 2, 0, 0));
        desktopSearchField.setCaretPosition(0);
        generalGrid.add(label);
        generalGrid.add(desktopSearchField);

        terminalToolBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERMINAL TOOL"));
        terminalToolBox.setHorizontalAlignment(JLabel.RIGHT);
        terminalToolBox.setSelected(AppPreferences.terminalTool);
        // An empty label fills the left cell so that the check box lands in the right-hand column
        // of the two-column grid.
        generalGrid.add(new JLabel());
        generalGrid.add(terminalToolBox);
        
        jButton4 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RATE") + "...");
        jButton4.setHorizontalAlignment(JButton.LEFT);
        jButton4.addActionListener(this);
        jTextField1 = new JTextField();
        // The rate is shown read-only. It can only be changed through the Rate button.
        jTextField1.setEditable(false);
        jTextField1.setText(AppPreferences.billing);
        jTextField1.setMargin(new Insets(0, 2, 0, 0));
        jTextField1.setCaretPosition(0);
        generalGrid.add(jButton4);
        generalGrid.add(jTextField1);
 

        // project segmentation
        segButton = new JButton();
        segButton.setHorizontalAlignment(JButton.LEFT);
        segButton.addActionListener(this);
        // The first five entries are the built-in segmentation modes. AppPreferences.segmentation
        // is matched against them by index 0 to 4 below. The .srx rule files found in the
        // segmentation folder come after them.
        String[] type = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SENTENCE"),
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PARAGRAPH"),
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAG"),
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORD"),
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT")};
        combo1 = new JComboBox(type);

        File segDir = new File(Segmentation.path);
        // When the segmentation folder is missing, only the built-in modes and any stored custom
        // value are offered.
        if (segDir.isDirectory()) {
            File[] segFiles = segDir.listFiles();
            for (int i = 0; i < segFiles.length; i++) {
                File file1 = segFiles[i];
                if (file1.isFile()) {
                    String fname = file1.getName();
                    if (fname.endsWith(".srx")) {
                        combo1.addItem(fname);
                    }
                }
            }
        }

        // The combo box is editable, so a custom value can be typed in. The stored value may then
        // be neither a built-in mode nor an .srx file.
        combo1.setEditable(true);
        if (AppPreferences.segmentation.equals(sentenceSeg)) {
            combo1.setSelectedIndex(0);
        } else if (AppPreferences.segmentation.equals(paragraphSeg)) {
            combo1.setSelectedIndex(1);
        } else if (AppPreferences.segmentation.equals(tagSeg)) {
            combo1.setSelectedIndex(2);
        } else if (AppPreferences.segmentation.equals(wordSeg)) {
            combo1.setSelectedIndex(3);
        } else if (AppPreferences.segmentation.equals(docSeg)) {
            combo1.setSelectedIndex(4);
        } else {
            // A stored custom value that is not an .srx file is added so that it can be selected
            // and shown. An .srx value is expected to be in the list already from the folder scan.
            if (!AppPreferences.segmentation.endsWith(".srx")) {
                combo1.addItem(AppPreferences.segmentation); //custom
            }
            combo1.setSelectedItem(AppPreferences.segmentation);
        }
        // Choosing an .srx file turns the button into a link to the segmentation editor and fills
        // the rule language list from the loaded Segmentation. Built-in modes leave the language
        // list empty.
        String item = combo1.getSelectedItem().toString();
        // The test is endsWith("srx") without the dot, the same test used in the listener below.
        if (item.endsWith("srx")) {
            segButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION EDITOR") + "...");
            Segmentation seg = topui.getSegmentation();
            List list = seg.getLangs();
            
            segLangs = new JComboBox(list.toArray())    ;
            segLangs.setSelectedItem(seg.getLanguageName());
        } else {
            segButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION:"));
            segLangs = new JComboBox();
        }
        // End of the segmentation combo setup
        combo1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String item = e.getItem().toString();
                    if (item.endsWith("srx")) {

                        Runnable segRun = new Runnable() {
                            public void run() {
                                Segmentation seg = topui.getSegmentation();
                                String name = seg.getName();
                                // The segmentation is reloaded and swapped into the main view only
                                // when a different rule file is chosen. Choosing the current file
                                // again keeps the loaded instance.
                                if (name == null || !name.equals(item)) {
                                    seg = new Segmentation(topui, item);
                                    topui.setSegmentation(seg);
                                }
                                List list = seg.getLangs();
                                segLangs.removeAllItems();
                                Iterator it = list.iterator();
                                while (it.hasNext()) {
                                    Object object = it.next();
                                    segLangs.addItem(object);
                                }
                                segLangs.setSelectedItem(seg.getLanguageName());
                                segButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION EDITOR") + "...");
                            }
                        };
                        // The Runnable is run directly on the event thread here, not queued, so
                        // segLangs is up to date when the listener returns.
                        segRun.run();
                    } else {
                        segButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION:"));
                        // A built-in mode has no rule languages, so the list is cleared.
                        segLangs.removeAllItems();
                    }

                }
            }
        });
        generalGrid.add(segButton);
        generalGrid.add(combo1);
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTATION RULES:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        generalGrid.add(label);
        generalGrid.add(segLangs);

        // tags break
        tagsBreak = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT AT ALL TAGS"));
        tagsBreak.setHorizontalAlignment(JLabel.RIGHT);
        tagsBreak.setSelected(AppPreferences.segmentTags);
        generalGrid.add(new JLabel());
        generalGrid.add(tagsBreak);
       
        // text shortcuts resource
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEXT SHORTCUTS") + ":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        textShortcutsCombo = new JComboBox();
        File shortcutsDir = new File(TextShortcuts.path);
        if (shortcutsDir.isDirectory()) {
            File[] shfiles = shortcutsDir.listFiles();
            for (int i = 0; i < shfiles.length; i++) {
                File file1 = shfiles[i];
                if (file1.isFile()) {
                    String fname = file1.getName();
                    // The extension check ignores case, so files ending in .TXT are listed too.
                    if (fname.toLowerCase().endsWith(".txt")) {
                        textShortcutsCombo.addItem(fname);
                    }
                }
            }
        }
        // If the stored file is no longer in the folder, the selection stays on the first file, or
        // stays empty when there are none.
        textShortcutsCombo.setSelectedItem(AppPreferences.textShortcutsFile);
        generalGrid.add(label);
        generalGrid.add(textShortcutsCombo);

         // placeables resource
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS") + ":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        placeablesCombo = new JComboBox();
        File placeablesDir = new File(Placeables.path);
        if (placeablesDir.isDirectory()) {
            File[] shfiles = placeablesDir.listFiles();
            for (int i = 0; i < shfiles.length; i++) {
                File file1 = shfiles[i];
                if (file1.isFile()) {
                    String fname = file1.getName();
                    if (fname.toLowerCase().endsWith(".txt")) {
                        placeablesCombo.addItem(fname);
                    }
                }
            }
        }
        placeablesCombo.setSelectedItem(AppPreferences.placeablesFile);
        generalGrid.add(label);
        generalGrid.add(placeablesCombo);
        
        // removables
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVABLES:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        removableField = new JTextField();
        removableField.setPreferredSize(new Dimension(250, removableField.getPreferredSize().height));
        removableField.setText(AppPreferences.removables);
        removableField.setMargin(new Insets(0, 2, 0, 0));
        removableField.setCaretPosition(0);
        generalGrid.add(label);
        generalGrid.add(removableField);

   
        // style characters
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" 1:");
        label.setHorizontalAlignment(JLabel.RIGHT);
        surroundCharsField = new JTextField();
        surroundCharsField.setText(AppPreferences.surroundChars);
        surroundCharsField.setMargin(new Insets(0, 2, 0, 0));
        surroundCharsField.setCaretPosition(0);
        generalGrid.add(label);
        generalGrid.add(surroundCharsField);
        
        // style character 2
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" 2:");
        label.setHorizontalAlignment(JLabel.RIGHT);
        surroundCharsField2 = new JTextField();
        surroundCharsField2.setText(AppPreferences.surroundChars2);
        surroundCharsField2.setMargin(new Insets(0, 2, 0, 0));
        surroundCharsField2.setCaretPosition(0);
        generalGrid.add(label);
        generalGrid.add(surroundCharsField2);
          
        // style character 3
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS")+" 3:");
        label.setHorizontalAlignment(JLabel.RIGHT);
        surroundCharsField3 = new JTextField();
        surroundCharsField3.setText(AppPreferences.surroundChars3);
        surroundCharsField3.setMargin(new Insets(0, 2, 0, 0));
        surroundCharsField3.setCaretPosition(0);
        generalGrid.add(label);
        generalGrid.add(surroundCharsField3);

        
        // page size
        jTextField14 = new JTextField();
        jTextField14.setText("" + AppPreferences.pagesize);
        jTextField14.setMargin(new Insets(0, 2, 0, 0));
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT PAGE SIZE (UNITS):"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        generalGrid.add(label);
        generalGrid.add(jTextField14);
 

        autoPilotVariableBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOPILOT DELAY (MILLISEC/10 CHARS):"));
        // The two delay modes are exclusive. A false autopilotDelayMode selects the variable delay
        // per 10 characters, and true selects the fixed delay.
        if (AppPreferences.autopilotDelayMode == false) {
            autoPilotVariableBox.setSelected(true);

        }
        autoPilotVariableField = new JTextField();
        autoPilotVariableField.setText(Integer.toString(AppPreferences.autopilotDelayVariable));
        generalGrid.add(autoPilotVariableBox);
        generalGrid.add(autoPilotVariableField);

        autoPilotFixedField = new JTextField();
        autoPilotFixedField.setText(Integer.toString(AppPreferences.autopilotDelayFixed));
        autoPilotFixedBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOPILOT FIXED DELAY (MILLISEC):"));
        if (AppPreferences.autopilotDelayMode == true) {
            autoPilotFixedBox.setSelected(true);

        }
        generalGrid.add(autoPilotFixedBox);
        generalGrid.add(autoPilotFixedField);

        // Putting both check boxes in one ButtonGroup makes them behave like radio buttons:
        // ticking one clears the other.
        ButtonGroup bgr = new ButtonGroup();
        bgr.add(autoPilotFixedBox);
        bgr.add(autoPilotVariableBox);


        //glossary word dividers        
        wordSepartorsField = new JTextField();
        wordSepartorsField.setText(AppPreferences.wordDividers);
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADDITIONAL WORD DIVIDERS:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        glossaryGrid.add(label);
        glossaryGrid.add(wordSepartorsField);
        
        // alternatives separator
        alternativesField = new JTextField();
        alternativesField.setText(AppPreferences.alternativesSeparator);
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALTERNATIVES SEPARATOR:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        glossaryGrid.add(label);
        glossaryGrid.add(alternativesField);

        // trim new terms
        trimTermBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRIM NEW TERMS"));
        trimTermBox.setSelected(AppPreferences.trimNewterm);
        glossaryGrid.add(new JLabel());
        glossaryGrid.add(trimTermBox);

        // term trim start
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRIM NEW TERM START:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        termStartTrimField = new JTextField();
        termStartTrimField.setText(AppPreferences.trimNewtermStart);
        termStartTrimField.setMargin(new Insets(0, 2, 0, 0));
        termStartTrimField.setCaretPosition(0);
        glossaryGrid.add(label);
        glossaryGrid.add(termStartTrimField);

        // term trim end
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRIM NEW TERM END:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        termEndTrimField = new JTextField();
        termEndTrimField.setText(AppPreferences.trimNewtermEnd);
        termEndTrimField.setMargin(new Insets(0, 2, 0, 0));
        termEndTrimField.setCaretPosition(0);
        glossaryGrid.add(label);
        glossaryGrid.add(termEndTrimField);

        // glossary fields to hide
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIELDS TO HIDE:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        fieldsToHideField = new JTextField();
        fieldsToHideField.setText(AppPreferences.fieldsToHideGlossary);
        fieldsToHideField.setMargin(new Insets(0, 2, 0, 0));
        fieldsToHideField.setCaretPosition(0);
        glossaryGrid.add(label);
        glossaryGrid.add(fieldsToHideField);
        

        // minimal prefix query length
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MINIMAL PREFIX LENGTH")+":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        prefixLenghTextField = new JTextField();
        prefixLenghTextField.setText(""+AppPreferences.memPrefixLength);
        prefixLenghTextField.setMargin(new Insets(0, 2, 0, 0));
        glossaryGrid.add(label);
        glossaryGrid.add(prefixLenghTextField);
        
        glossPrefixMatch = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFIX MATCH"));
        glossPrefixMatch.setSelected(AppPreferences.glossaryPrefixMatch);
        glossaryGrid.add(glossPrefixMatch);
        
        lookUpGlossaryWordStemsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOOK UP WORD STEMS"));
        lookUpGlossaryWordStemsBox.setSelected(AppPreferences.wordStemGlossaryLookup);
        glossaryGrid.add(lookUpGlossaryWordStemsBox);
        
        sortMatchesBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT MATCHES ALPHABETICALLY"));
        sortMatchesBox.setSelected(AppPreferences.sortMatches);
        glossaryGrid.add(sortMatchesBox);  
        
        consistencyCheckGlossaryBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERMS CONSISTENCY CHECK"));
        consistencyCheckGlossaryBox.setSelected(AppPreferences.consistencyCheckGlossary);
        glossaryGrid.add(consistencyCheckGlossaryBox);
        
        skipTermWindowButtonBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SKIP NEW TERM WINDOW (BUTTON)"));
        skipTermWindowButtonBox.setSelected(AppPreferences.skipTermWindowButton);
        glossaryGrid.add(skipTermWindowButtonBox);
        skipTermWindowShortcutBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SKIP NEW TERM WINDOW (SHORTCUT)"));
        skipTermWindowShortcutBox.setSelected(AppPreferences.skipTermWindowShortcut);
        glossaryGrid.add(skipTermWindowShortcutBox);
        
        itemGlossaryDisplay = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VERTICAL DISPLAY"));
        itemGlossaryDisplay.setSelected(AppPreferences.verticalGlossaryDisplay);
        glossaryGrid.add(itemGlossaryDisplay);
        itemGlossaryLongestMatchDisplay = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DISPLAY LONGEST MATCH ONLY"));
        itemGlossaryLongestMatchDisplay.setSelected(AppPreferences.displayLongestGlossaryMatchOnly);
        glossaryGrid.add(itemGlossaryLongestMatchDisplay);

        
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JAVA MEMORY SIZE (MB):"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        // The memory size is given as the text of the field. The field is built with a String, so
        // javaMemory is assumed to be stored as text.
        javaMemoryField = new JTextField(AppPreferences.javaMemory)   ;
        memoryGrid.add(label);
        memoryGrid.add(javaMemoryField);
        
     
        rendezVous = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RENDEZVOUS SERVER PORT:"));
        rendezVous.setSelected(AppPreferences.server);
        port = new JTextField();
        port.setText(Integer.toString(AppPreferences.port));
        gridMemServer.add(rendezVous);
        gridMemServer.add(port);
        
        rendezVousMode = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("READ ONLY"));
        rendezVousMode.setSelected(AppPreferences.readonlyServer);
        rendezVousRequest = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REQUEST DIALOG"));
        rendezVousRequest.setSelected(AppPreferences.request);
        gridMemServer.add(rendezVousMode);
        gridMemServer.add(rendezVousRequest);
   
        
        try {
            // Lists every non-loopback IPv4 address of this machine under the server settings, so
            // that the user can tell clients which address to connect to. A SocketException only
            // prints a trace and leaves the list incomplete.
            Enumeration<NetworkInterface> enNetI = NetworkInterface.getNetworkInterfaces();
            while (enNetI.hasMoreElements()) {
                NetworkInterface netI = enNetI.nextElement();
                Enumeration<InetAddress> enumIpAddr = netI.getInetAddresses();

                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();

                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Name: ");
                        // getHostName may start a reverse DNS lookup, which can slow the dialog
                        // down on a network that is slow to answer.
                        String n = inetAddress.getHostName();
                        if (n != null) {
                            sb.append(n);
                        } else {
                            sb.append("Unknown");
                        }

                        JLabel lab = new JLabel(sb.toString());
                        gridMemServer.add(lab);

                        String s = inetAddress.getHostAddress();
                        if (s != null) {

                            StringBuilder sb2 = new StringBuilder();
                            sb2.append("IP address: ");
                            sb2.append(s);
                            // Site-local means an address in a private range. Link-local means an
                            // address assigned automatically with no DHCP server present.
                            if (inetAddress.isSiteLocalAddress()) {
                                sb2.append(" (private)");
                            } else if (inetAddress.isLinkLocalAddress()) {
                                sb2.append(" (link local)");
                            }
                            JLabel lab2 = new JLabel(sb2.toString());
                            gridMemServer.add(lab2);

                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        
   
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SWITCH TO PRELIMINARY MATCHING THRESHOLD:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextFieldSwitchPreliminaryMatching = new JTextField();
        jTextFieldSwitchPreliminaryMatching.setText("" + AppPreferences.forcedPreliminaryMatchingThreshold);
        jTextFieldSwitchPreliminaryMatching.setMargin(new Insets(0, 2, 0, 0));
        jTextFieldSwitchPreliminaryMatching.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextFieldSwitchPreliminaryMatching);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT HITS THRESHOLD:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField15 = new JTextField();
        jTextField15.setText("" + AppPreferences.hitsThreshold);
        jTextField15.setMargin(new Insets(0, 2, 0, 0));
        jTextField15.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextField15);
 
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT TO AUTO THRESHOLD:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField3 = new JTextField();
        jTextField3.setText("" + AppPreferences.hitToAutoThreshold);
        jTextField3.setMargin(new Insets(0, 2, 0, 0));
        jTextField3.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextField3);
        
        // subsegment contextual auto
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTEXTUAL SUBSEGMENT TO AUTO THRESHOLD:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        hitInContextToAutoField = new JTextField();
        hitInContextToAutoField.setText("" + AppPreferences.hitInContextToAutoThreshold);
        hitInContextToAutoField.setMargin(new Insets(0, 2, 0, 0));
        hitInContextToAutoField.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(hitInContextToAutoField);
 
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT TO VIRTUAL THRESHOLD:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField4 = new JTextField();
        jTextField4.setText("" + AppPreferences.hitToVirtualThreshold);
        jTextField4.setMargin(new Insets(0, 2, 0, 0));
        jTextField4.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextField4);

        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT LOOK-UP LIMIT:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField13 = new JTextField();
        jTextField13.setText("" + AppPreferences.subsegmentLimit);
        jTextField13.setMargin(new Insets(0, 2, 0, 0));
        jTextField13.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextField13);
        
        // subsegment minimal length
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT MINIMAL LENGTH:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        subsegmentMinimalLengthField = new JTextField();
        subsegmentMinimalLengthField.setText("" + AppPreferences.subsegmentMinimalLength);
        subsegmentMinimalLengthField.setMargin(new Insets(0, 2, 0, 0));
        subsegmentMinimalLengthField.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(subsegmentMinimalLengthField);
        
        // subsegments min. length difference
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENTS MIN. LENGTH DIFFERENCE (%):"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        subsegmentLengthDifferenceField = new JTextField();
        subsegmentLengthDifferenceField.setText("" + AppPreferences.phraseMinLengthDifference);
        subsegmentLengthDifferenceField.setMargin(new Insets(0, 2, 0, 0));
        subsegmentLengthDifferenceField.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(subsegmentLengthDifferenceField);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOTRANSLATION INSERT THRESHOLD (%):"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField5 = new JTextField();
        jTextField5.setText("" + AppPreferences.autoapply);
        jTextField5.setMargin(new Insets(0, 2, 0, 0));
        jTextField5.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextField5);
 
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCH INSERT THRESHOLD (%):"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        autoFuzzyField = new JTextField();
        autoFuzzyField.setText("" + AppPreferences.fuzzyautoapply);
        autoFuzzyField.setMargin(new Insets(0, 2, 0, 0));
        autoFuzzyField.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(autoFuzzyField);
 
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUNCTION WORDS THRESHOLD (%):"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField6 = new JTextField();
        jTextField6.setText("" + AppPreferences.functionwords);
        jTextField6.setMargin(new Insets(0, 2, 0, 0));
        jTextField6.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextField6);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCH THRESHOLD (%):"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        bestMatchField = new JTextField();
        bestMatchField.setText("" + AppPreferences.bestMatch);
        bestMatchField.setMargin(new Insets(0, 2, 0, 0));
        bestMatchField.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(bestMatchField);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCH DISPLAY LIMIT") + ":");
        label.setHorizontalAlignment(JLabel.RIGHT);

        Integer[] fuzzyNumber = {1, 2, 3, 4, 5, 6};
        fuzziesCombo = new JComboBox(fuzzyNumber);
        // The displayed values start at 1, so the index is fuzzies minus 1. Any stored value
        // outside 1 to 6 makes setSelectedIndex throw.
        fuzziesCombo.setSelectedIndex(AppPreferences.fuzzies - 1);
        memoryGrid.add(label);
        memoryGrid.add(fuzziesCombo);

        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEARCH DISPLAY LIMIT:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        searchDisplayLimitField = new JTextField();
        searchDisplayLimitField.setText("" + AppPreferences.searchDisplayLimit);
        searchDisplayLimitField.setMargin(new Insets(0, 2, 0, 0));
        searchDisplayLimitField.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(searchDisplayLimitField);
 
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADDITIONAL SPACE CHARACTERS:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        whitespacesField = new JTextField();
        whitespacesField.setText(AppPreferences.whitespaceCharacters);
        whitespacesField.setMargin(new Insets(0, 2, 0, 0));
        whitespacesField.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(whitespacesField);
  
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DO NOT MATCH:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        jTextField2 = new JTextField();
        jTextField2.setText(AppPreferences.punctuationString);
        jTextField2.setMargin(new Insets(0, 2, 0, 0));
        jTextField2.setCaretPosition(0);
        memoryGrid.add(label);
        memoryGrid.add(jTextField2);
          
        // compare with targets
        compareTargetsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COMPARE WITH TARGET SEGMENT"));
        compareTargetsBox.setHorizontalAlignment(JLabel.RIGHT);
        compareTargetsBox.setSelected(AppPreferences.compareTargets);
        memoryGrid.add(compareTargetsBox);
        
        // memory word stem lookup
        lookUpMemoryWordStemsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOOK UP WORD STEMS"));
        lookUpMemoryWordStemsBox.setSelected(AppPreferences.wordStemMemoryLookup);
        memoryGrid.add(lookUpMemoryWordStemsBox);

        autoInsert = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC INSERTION"));
        autoInsert.setSelected(AppPreferences.autoInsertion);
        gridAutoTrans.add(autoInsert);
        
        trimInsert = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INSERT TARGET ONLY"));
        trimInsert.setSelected(AppPreferences.trimInsertion);
        gridAutoTrans.add(trimInsert);
          
        autoTransferNumbers = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER NUMBERS TO MATCHES"));
        autoTransferNumbers.setSelected(AppPreferences.autonumbers);
        gridAutoTrans.add(autoTransferNumbers);
        
        formatNumbers = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FORMAT NUMBERS"));
        formatNumbers.setSelected(AppPreferences.formatnumbers);
        gridAutoTrans.add(formatNumbers);
        
        autoTransferTags = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER TAGS TO MATCHES"));
        autoTransferTags.setSelected(AppPreferences.autotags);
        gridAutoTrans.add(autoTransferTags);
        
        // case adjustment
        caseAdaptBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC CASE ADJUSTMENT"));
        caseAdaptBox.setSelected(AppPreferences.caseAdaptation);
        gridAutoTrans.add(caseAdaptBox);
        
         memCaseMatch = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MATCH CASE"));
        memCaseMatch.setSelected(AppPreferences.memCaseMatch);
        gridAutoTrans.add(memCaseMatch);
       
        
        caseAdaptBoxSentence = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BEGINNING OF SENTENCE ONLY"));
        caseAdaptBoxSentence.setSelected(AppPreferences.caseAdaptationSentence);
        gridAutoTrans.add(caseAdaptBoxSentence);
        
        fuzzyAutoCorrectionBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCH AUTO-CORRECTION"));
        fuzzyAutoCorrectionBox.setSelected(AppPreferences.fuzzyCorrector);
        gridAutoTrans.add(fuzzyAutoCorrectionBox);
        
        matchesToCilpboardBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPY MATCHES TO CLIPBOARD"));
        matchesToCilpboardBox.setSelected(AppPreferences.matchesToClipboard);
        gridAutoTrans.add(matchesToCilpboardBox);
         
        // replace punctuation chars
        replacePunctChars = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE PUNCTUATION")+":");
        // The punctuation replacement check box is created here but added to the grid only after
        // the fragments adjustment check box, so that it starts the row with its three pairs of
        // fields.
        replacePunctChars.setSelected(AppPreferences.replacePunctAtTransfer);
        
        fragmentAdjustBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC FRAGMENTS ADJUSTMENT"));
        fragmentAdjustBox.setSelected(AppPreferences.fragmentAdjustment);
        gridAutoTrans.add(fragmentAdjustBox);

        gridAutoTrans.add(replacePunctChars);
        replacePunctSourceField = new JTextField();
        replacePunctTargetField = new JTextField();
        replacePunctSourceField2 = new JTextField();
        replacePunctTargetField2 = new JTextField();
        replacePunctSourceField3 = new JTextField();
        replacePunctTargetField3 = new JTextField();

       // The three punctuation replacement pairs are stored as one string with /-/ between them.
       // For example, "a/-/b/-/c" fills fields 1, 2 and 3 with a, b and c. Missing trailing
       // entries leave their fields empty.
       String[] sourcePunctReplaceArray = AppPreferences.replacePunctSourceChars.split("/-/");
       String[] targetPunctReplaceArray = AppPreferences.replacePunctTargetChars.split("/-/");
       
        label = new JLabel("1.");
        label.setHorizontalAlignment(JLabel.RIGHT);
        // split always returns at least one element, so this test does not stop the first field
        // from being set to an empty string.
        if (sourcePunctReplaceArray.length > 0) {
            replacePunctSourceField.setText(sourcePunctReplaceArray[0]);
        }
        if (targetPunctReplaceArray.length > 0) {
            replacePunctTargetField.setText(targetPunctReplaceArray[0]);
        }
        JPanel jPanelRep = new JPanel();
        jPanelRep.setLayout(new GridLayout(0, 2, 10, 0));
        jPanelRep.add(replacePunctSourceField);
        jPanelRep.add(replacePunctTargetField);
        gridAutoTrans.add(label);
        gridAutoTrans.add(jPanelRep);
        
        label = new JLabel("2.");
        label.setHorizontalAlignment(JLabel.RIGHT);
        if (sourcePunctReplaceArray.length > 1) {
            replacePunctSourceField2.setText(sourcePunctReplaceArray[1]);
        }
        if (targetPunctReplaceArray.length > 1) {
            replacePunctTargetField2.setText(targetPunctReplaceArray[1]);
        }
        jPanelRep = new JPanel();
        jPanelRep.setLayout(new GridLayout(0, 2, 10, 0));
        jPanelRep.add(replacePunctSourceField2);
        jPanelRep.add(replacePunctTargetField2);
        gridAutoTrans.add(label);
        gridAutoTrans.add(jPanelRep);
        label = new JLabel("3.");
        label.setHorizontalAlignment(JLabel.RIGHT);
        if (sourcePunctReplaceArray.length > 2) {
            replacePunctSourceField3.setText(sourcePunctReplaceArray[2]);
        }
        if (targetPunctReplaceArray.length > 2) {
            replacePunctTargetField3.setText(targetPunctReplaceArray[2]);
        }
        jPanelRep = new JPanel();
        jPanelRep.setLayout(new GridLayout(0, 2, 10, 0));
        jPanelRep.add(replacePunctSourceField3);
        jPanelRep.add(replacePunctTargetField3);
        
        gridAutoTrans.add(label);
        gridAutoTrans.add(jPanelRep);

        // auto-propagation
        autopropagateToOtherSegmentsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION TO OTHER SEGMENTS"));
        autopropagateToOtherSegmentsBox.setSelected(AppPreferences.propagate);
        gridAutoPropagation.add(autopropagateToOtherSegmentsBox);
        

        autopropagateToCurrentSegmentBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION TO CURRENT SEGMENT"));
        autopropagateToCurrentSegmentBox.setSelected(AppPreferences.propagateToCurrentSegment);
        gridAutoPropagation.add(autopropagateToCurrentSegmentBox);
        
        autopropagateToOtherFilesBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION TO OTHER DOCUMENTS"));
        autopropagateToOtherFilesBox.setSelected(AppPreferences.propagateAcrossDocuments );
        gridAutoPropagation.add(autopropagateToOtherFilesBox);
      
        // number propagation
        ButtonGroup buttonGroupNumbersAP = new ButtonGroup();
        // Radio buttons in one group make number propagation and non-translatable propagation
        // exclusive. When both stored flags are true, the one set last, the non-translatable
        // option, wins.
        autopropagateNumbersBox = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION OF NUMBERS"));
        autopropagateNumbersBox.setSelected(AppPreferences.propagateNumbers);
        gridAutoPropagation.add(autopropagateNumbersBox);
        
        autopropagateNontranslatablesBox = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION OF NON-TRANSLATABLE FRAGMENTS AND NUMBERS"));
        autopropagateNontranslatablesBox.setSelected(AppPreferences.propagateNontranslatables);
        gridAutoPropagation.add(autopropagateNontranslatablesBox);
        
        buttonGroupNumbersAP.add(autopropagateNumbersBox);
        buttonGroupNumbersAP.add(autopropagateNontranslatablesBox);
        
        autopropagateForwardOnlyBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION FORWARD ONLY"));
        autopropagateForwardOnlyBox.setSelected(AppPreferences.propagateForwardOnly);
        gridAutoPropagation.add(autopropagateForwardOnlyBox);
        
        autopropagateFromLockedSegmentsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION FROM LOCKED SEGMENTS"));
        autopropagateFromLockedSegmentsBox.setSelected(AppPreferences.propagateFromLockedSegments);
        gridAutoPropagation.add(autopropagateFromLockedSegmentsBox);
        
        autopropagateStatusBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-PROPAGATION OF SEGMENT STATUS"));
        autopropagateStatusBox.setSelected(AppPreferences.propagateStatus);
        gridAutoPropagation.add(autopropagateStatusBox);
        
        // dialog buttons panel
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setBackground(jTab.getBackground());
        buttonsPanel.setLayout(new SpringLayout());
        
        // image export
        JPanel jPanel7 = new JPanel();
        jPanel7.setLayout(new GridLayout(0, 2, 10, 0));
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMAGE TRANSLATION EXPORT TO:"));
        label.setHorizontalAlignment(JLabel.RIGHT);
        String exportType[] = { "Ms Word", "LibreOffice", "Text" };
        imageExportCombo = new JComboBox(exportType);
        imageExportCombo.setSelectedIndex(AppPreferences.imageExport);
        jPanel7.add(label);
        jPanel7.add(imageExportCombo);
        workflowGrid.add(jPanel7);
     
        // autosaves
        JLabel lab1 = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOSAVE PROJECT (SEGMENTS):"));
        lab1.setHorizontalAlignment(JLabel.RIGHT);
        JLabel lab2 = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOSAVE MEMORY (SEGMENTS):"));
        lab2.setHorizontalAlignment(JLabel.RIGHT);
        JLabel lab3 = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOSAVE GLOSSARY (ENTRIES):"));
        lab3.setHorizontalAlignment(JLabel.RIGHT);

        jTextField8 = new JTextField();
        jTextField8.setText("" + AppPreferences.autosave);
        jTextField8.setMargin(new Insets(0, 2, 0, 0));
        jTextField8.setCaretPosition(0);

        jTextField12 = new JTextField();
        jTextField12.setText("" + AppPreferences.mautosave);
        jTextField12.setMargin(new Insets(0, 2, 0, 0));
        jTextField12.setCaretPosition(0);

        jTextFieldGlossarySave = new JTextField();
        jTextFieldGlossarySave.setText("" + AppPreferences.gautosave);
        jTextFieldGlossarySave.setMargin(new Insets(0, 2, 0, 0));
        jTextFieldGlossarySave.setCaretPosition(0);

        JPanel jPanel4 = new JPanel();
        jPanel4.setLayout(new GridLayout(0, 2, 10, 0));
        jPanel4.add(lab1);
        jPanel4.add(jTextField8);
        jPanel7 = new JPanel();
        jPanel7.setLayout(new GridLayout(0, 2, 10, 0));
        jPanel7.add(lab2);
        jPanel7.add(jTextField12);
        // lab3 and the glossary field are added to this panel and then to another panel below. A
        // Swing component can have only one parent, so the second add moves them and only the
        // later panel shows them.
        jPanel7.add(lab3);
        jPanel7.add(jTextFieldGlossarySave);
        workflowGrid.add(jPanel4);
        workflowGrid.add(jPanel7);

        jPanel7 = new JPanel();
        jPanel7.setLayout(new GridLayout(0, 2, 10, 0));
        jPanel7.add(lab3);
        jPanel7.add(jTextFieldGlossarySave);
        workflowGrid.add(jPanel7);
        
        // clipboard options
        clipboardBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIPBOARD SENSITIVE TARGET:"));
        clipboardBox.setSelected(AppPreferences.clipboard);

        // The order of these choices must follow the stored clipboardTarget index. Index 4, the
        // empty entry, means no target.
        String[] targets = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOOK UP"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATE"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECTION RECORDING"), ""};
        combo9 = new JComboBox(targets);
        combo9.setSelectedIndex(AppPreferences.clipboardTarget);
        combo9.setEditable(false);

        clipboardNewlineBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE NEWLINES AT CLIPBOARD TRANSFER"));
        clipboardNewlineBox.setSelected(AppPreferences.clipboardReplaceNewline);
        
        convertHTMLTagsExportBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONVERT HTML FORMATTING TAGS AT EXPORT"));
        convertHTMLTagsExportBox.setSelected(AppPreferences.convertCustomTags);
        workflowGrid.add(convertHTMLTagsExportBox);
    
        clipboardExportBox  = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("KEEP FORMATTING AT CLIPBOARD EXPORT"));
        clipboardExportBox.setSelected(AppPreferences.clipboardHTMLExport);
        workflowGrid.add(clipboardExportBox); 
  
        jPanel7 = new JPanel();
        jPanel7.setLayout(new GridLayout(0, 2, 10, 0));
        jPanel7.add(clipboardBox);
        jPanel7.add(combo9);
        workflowGrid.add(jPanel7);
        workflowGrid.add(clipboardNewlineBox);
        
        // auto selections
        smartSelectionBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC SELECTION OF WORDS"));
        smartSelectionBox.setSelected(AppPreferences.smartSelection);
        workflowGrid.add(smartSelectionBox);
                
        autosource = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPY SOURCE TO TARGET DURING SEGMENTATION"));
        autosource.setSelected(AppPreferences.autosource);
        workflowGrid.add(autosource);
         
        sourceTransfer = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER SOURCE TO EMPTY TARGET DURING TRANSLATION"));
        sourceTransfer.setSelected(AppPreferences.copysource);
        workflowGrid.add(sourceTransfer);
        
        nontranslatablesTransfer = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER SEGMENTS WITH NON-TRANSLATABLE FRAGMENTS ONLY"));
        nontranslatablesTransfer.setSelected(AppPreferences.transferNontranslatables);
        workflowGrid.add(nontranslatablesTransfer);
        
        // no letters segment auto transfer
        noLettersSegmentTransfer = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER SEGMENTS WITH NO LETTERS TO TARGET"));
        noLettersSegmentTransfer.setSelected(AppPreferences.transferNoLetters);
        workflowGrid.add(noLettersSegmentTransfer);
        
        ignoreSegmentStatusAtImport = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IGNORE SEGMENT STATUS AT BILINGUAL DOCUMENT IMPORT"));
        ignoreSegmentStatusAtImport.setSelected(AppPreferences.ignoreSegmentStatusAtImport);
        workflowGrid.add(ignoreSegmentStatusAtImport);   
                
        sharedExportBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMEMBER EXPORT FOLDER"));
        sharedExportBox.setSelected(AppPreferences.sharedExport);
        workflowGrid.add(sharedExportBox); 
                
        replaceChars = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE CHARS AT SOURCE TRANSFER")+":");
        replaceChars.setSelected(AppPreferences.replaceAtTransfer);
        workflowGrid.add(replaceChars);

        jPanelRep = new JPanel();
        // Nine columns fit the three replacement pairs in one row, each as a number label followed
        // by source and target fields.
        jPanelRep.setLayout(new GridLayout(0, 9, 3, 0));

        replaceSourceField = new JTextField();
        replaceTargetField = new JTextField();
        replaceSourceField2 = new JTextField();
        replaceTargetField2 = new JTextField();
        replaceSourceField3 = new JTextField();
        replaceTargetField3 = new JTextField();
        // Uses the same /-/ format as the punctuation pairs above. Up to three source and target
        // pairs are read, by position.
        String[] sourceReplaceArray = AppPreferences.replaceSourceChars.split("/-/");
        String[] targetReplaceArray = AppPreferences.replaceTargetChars.split("/-/");
        label = new JLabel("1.");
        label.setHorizontalAlignment(JLabel.RIGHT);
        if (sourceReplaceArray.length > 0) {
            replaceSourceField.setText(sourceReplaceArray[0]);
        }
        if (targetReplaceArray.length > 0) {
            replaceTargetField.setText(targetReplaceArray[0]);
        }
        jPanelRep.add(label);
        jPanelRep.add(replaceSourceField);
        jPanelRep.add(replaceTargetField);

        label = new JLabel("2.");
        label.setHorizontalAlignment(JLabel.RIGHT);
        if (sourceReplaceArray.length > 1) {
            replaceSourceField2.setText(sourceReplaceArray[1]);
        }
        if (targetReplaceArray.length > 1) {
            replaceTargetField2.setText(targetReplaceArray[1]);
        }
        jPanelRep.add(label);
        jPanelRep.add(replaceSourceField2);
        jPanelRep.add(replaceTargetField2);
        label = new JLabel("3.");
        label.setHorizontalAlignment(JLabel.RIGHT);
        if (sourceReplaceArray.length > 2) {
            replaceSourceField3.setText(sourceReplaceArray[2]);
        }
        if (targetReplaceArray.length > 2) {
            replaceTargetField3.setText(targetReplaceArray[2]);
        }
        jPanelRep.add(label);
        jPanelRep.add(replaceSourceField3);
        jPanelRep.add(replaceTargetField3);
        workflowGrid.add(jPanelRep);
           
        // prompter
        pomptBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROMPT PHRASES"));
        pomptBox.setSelected(AppPreferences.prompter);
        
        multiWordHintsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TWO-WORD HINTS"));
        multiWordHintsBox.setSelected(AppPreferences.prompterMultipleWords);
        
        prompterCaseAdjustmentBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC CASE ADJUSTMENT"));
        prompterCaseAdjustmentBox.setSelected(AppPreferences.prompterCaseAdjustment);
 
        prompterOverwriteModeBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE EXISTING WORDS"));
        prompterOverwriteModeBox.setSelected(AppPreferences.prompterReplaceWords);
       
        prompterEditorFont = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT EDITOR FONT"));
        prompterEditorFont.setSelected(AppPreferences.prompterEditorFont);
  
        prompterGrid.add(pomptBox);
        prompterGrid.add(multiWordHintsBox);
        prompterGrid.add(prompterCaseAdjustmentBox);
        prompterGrid.add(prompterOverwriteModeBox);
        prompterGrid.add(prompterEditorFont);
        prompterGrid.add(new JLabel());

        jTextField10 = new JTextField();
        jTextField10.setText("" + AppPreferences.pompterStart);
        jTextField10.setMargin(new Insets(0, 2, 0, 0));
        jTextField10.setCaretPosition(0);

        jTextField11 = new JTextField();
        jTextField11.setText("" + AppPreferences.prompterMinimalWordLength);
        jTextField11.setMargin(new Insets(0, 2, 0, 0));

        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROMPTING STARTS AT (CHAR):"));
        prompterGrid.add(label);
        prompterGrid.add(jTextField10);
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MINIMAL WORD LENGTH:"));
        prompterGrid.add(label);
        prompterGrid.add(jTextField11);
        
        // MT
          maskNTFragmentsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MASK NON-TRANSLATABLE FRAGMENTS"));
        maskNTFragmentsBox.setSelected(AppPreferences.maskNontranslatables);
        gridMT.add(maskNTFragmentsBox);
        
        correctAABox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEAM AUTO-ASSEMBLING WITH MT"));
        correctAABox.setSelected(AppPreferences.correctAA);
        // The priority and fragments-only options apply only while MT auto-assembling is on, so
        // they are enabled and disabled along with it.
        correctAABox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    correctAAPriorityBox.setEnabled(true);
                    fragmentAdjustMTBox.setEnabled(true);
                } else {
                    correctAAPriorityBox.setEnabled(false);
                    fragmentAdjustMTBox.setEnabled(false);
                }
            }
        });
        gridMT.add(correctAABox);
        // This box is created after the listener that refers to it. It is non-null by the time a
        // user can fire the listener.
        correctAAPriorityBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TEAM HIGH PRIORITY FRAGMENTS ONLY"));
        correctAAPriorityBox.setSelected(AppPreferences.correctAAPriority);
        // The initial enabled state is set from the stored value because the listener fires only
        // when the state changes, not at construction.
        if(AppPreferences.correctAA == false) {
              correctAAPriorityBox.setEnabled(false);
        }
        gridMT.add(correctAAPriorityBox);
        
        fragmentAdjustMTBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FRAGMENTS ADJUSTMENT ONLY"));
        fragmentAdjustMTBox.setSelected(AppPreferences.fragmentAdjustmentMT);
        if(AppPreferences.correctAA == false) {
            fragmentAdjustMTBox.setEnabled(false);
        }
        gridMT.add(fragmentAdjustMTBox);
        
        gridMT.add(new JSeparator());
        
        //mt6 is deepl
        mt6 = new JCheckBox("DeepL:");
        // A stored value of -1 means the service is switched off. Any other value ticks the box.
        if (AppPreferences.mt6 != -1) {
            mt6.setSelected(true);
        }
        JPanel jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        JButton optionsButton = new JButton("API");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButton.getFont().getSize(), optionsButton.getForeground());
        optionsButton.setIcon(ficon);
        
        // Each API button creates a new service instance that opens its own key settings, with
        // this dialog as the parent.
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DeepL mt = new DeepL();
                mt.setOptions(Options.this);
            }
        });
        
        jPanel6.add(mt6);
        jPanel6.add(optionsButton);
        gridMT.add(jPanel6);
        

        //mt1 is Google
        mt = new JCheckBox("Google Translate:");
        if (AppPreferences.mt != -1) {
            mt.setSelected(true);
        }
        
        
        optionsButton = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButton.getFont().getSize(), optionsButton.getForeground());
        optionsButton.setIcon(ficon);
        
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Google mt = new Google();
                mt.setOptions(Options.this);
            }
        });
        
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(mt);
        jPanel6.add(optionsButton);
        gridMT.add(jPanel6);
        
        // mt2 is Bing
        mt2 = new JCheckBox("MS Translator:");
        if (AppPreferences.mt2 != -1) {
            mt2.setSelected(true);
        }
        optionsButton = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButton.getFont().getSize(), optionsButton.getForeground());
        optionsButton.setIcon(ficon);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Bing mt = new Bing();
                mt.setOptions(Options.this);
            }
        });
        
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(mt2);
        jPanel6.add(optionsButton);
        gridMT.add(jPanel6);
        
        //mt3 is MyMemory
        mt3 = new JCheckBox("MyMemory:");
        if (AppPreferences.mt3 != -1) {
            mt3.setSelected(true);
        }
       optionsButton = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButton.getFont().getSize(), optionsButton.getForeground());
        optionsButton.setIcon(ficon);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                MyMemory mt = new MyMemory();
                mt.setOptions(Options.this);
            }
        });
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(mt3);
        jPanel6.add(optionsButton);
        gridMT.add(jPanel6);
        
        //mt5 is Yandex
        mt5 = new JCheckBox("Yandex Translate:");
        if (AppPreferences.mt5 != -1) {
            mt5.setSelected(true);
        }
        
        optionsButton = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButton.getFont().getSize(), optionsButton.getForeground());
        optionsButton.setIcon(ficon);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Yandex mt = new Yandex();
                mt.setOptions(Options.this);
            }
        });
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(mt5);
        jPanel6.add(optionsButton);
        gridMT.add(jPanel6);
        
        //mt7 IBM Watson
        mt7 = new JCheckBox("IBM Watson:");
        if (AppPreferences.mt7 != -1) {
            mt7.setSelected(true);
        }
       
        optionsButton = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButton.getFont().getSize(), optionsButton.getForeground());
        optionsButton.setIcon(ficon);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IBMWatson mt = new IBMWatson();
                mt.setOptions(Options.this);
            }
        });
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(mt7);
        jPanel6.add(optionsButton);
        gridMT.add(jPanel6);
        
        //mt8 is Amazon Translate
        mt8 = new JCheckBox("Amazon Translate:");
        if (AppPreferences.mt8 != -1) {
            mt8.setSelected(true);
        }
        
        optionsButton = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButton.getFont().getSize(), optionsButton.getForeground());
        optionsButton.setIcon(ficon);
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AmazonTranslate mt = new AmazonTranslate();
                mt.setOptions(Options.this);
            }
        });
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(mt8);
        jPanel6.add(optionsButton);
        gridMT.add(jPanel6);

        
        // mt4 is Slate Desktop
        mt4 = new JCheckBox("Slate Desktop");
        if (AppPreferences.mt4 != -1) {
            mt4.setSelected(true);
        }
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(mt4);
        gridMT.add(jPanel6);
        
        // WebServices
        webServiceBox = new JCheckBox("TM-Town");
        // These two web services are stored as a fixed name string, not as a flag. Only an exact,
        // case-sensitive match ticks the box.
        if (AppPreferences.webServiceTMTown.equals("TMTown")) {
            webServiceBox.setSelected(true);
        }

        webServiceBox2 = new JCheckBox("ProZ.com");
        if (AppPreferences.webServiceProz.equals("Proz")) {
            webServiceBox2.setSelected(true);
        }
        
        aiServiceBox1 = new JCheckBox("ChatGPT powered by OpenAI");
        if (AppPreferences.aiServiceChatGPT) {
            aiServiceBox1.setSelected(true);
        }

        aiServiceBox2 = new JCheckBox("Claude powered by Anthropic");
        if (AppPreferences.aiServiceClaude) {
            aiServiceBox2.setSelected(true);
        }
        
         aiServiceBox3 = new JCheckBox("Gemini powered by Google");
        if (AppPreferences.aiServiceGemini) {
            aiServiceBox3.setSelected(true);
        }
        
        JButton optionsButtonChatGPT = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButtonChatGPT.getFont().getSize(), optionsButtonChatGPT.getForeground());
        optionsButtonChatGPT.setIcon(ficon);
        optionsButtonChatGPT.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CTLinguist gpt = new CTLinguist();
                // The second argument picks which AI provider's settings CTLinguist opens: 2 for
                // ChatGPT, 3 for Claude and 4 for Gemini.
                gpt.setOptions(Options.this, 2);
            }
        });
        
        JButton optionsButtonClaude = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButtonClaude.getFont().getSize(), optionsButtonClaude.getForeground());
        optionsButtonClaude.setIcon(ficon);
        optionsButtonClaude.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CTLinguist gpt = new CTLinguist();
                gpt.setOptions(Options.this, 3);
            }
        });
        
        JButton optionsButtonGemini = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButtonGemini.getFont().getSize(), optionsButtonGemini.getForeground());
        optionsButtonGemini.setIcon(ficon);
        optionsButtonGemini.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                CTLinguist gpt = new CTLinguist();
                gpt.setOptions(Options.this, 4);
            }
        });
        
        webServiceBox3 = new JCheckBox("Amazon Polly (Text To Speech)");
        if (AppPreferences.webServiceAmazonPolly != -1) {
            webServiceBox3.setSelected(true);
        }
        JButton optionsButtonPolly = new JButton("API");
        ficon = FontIcon.of(MaterialDesign.MDI_KEY, optionsButtonPolly.getFont().getSize(), optionsButtonPolly.getForeground());
        optionsButtonPolly.setIcon(ficon);
        optionsButtonPolly.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AmazonTTS tts = new AmazonTTS();
                tts.setOptions(Options.this);
            }
        });
        gridWebServices.add(webServiceBox2);
        gridWebServices.add(webServiceBox);
        gridWebServices.add(new JSeparator());
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(webServiceBox3);
        jPanel6.add(optionsButtonPolly);
        gridWebServices.add(jPanel6);
        
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(aiServiceBox1);
        jPanel6.add(optionsButtonChatGPT);
        gridWebServices.add(jPanel6);
        
         jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(aiServiceBox2);
        jPanel6.add(optionsButtonClaude);
        gridWebServices.add(jPanel6);
        
        jPanel6 = new JPanel();
        jPanel6.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel6.add(aiServiceBox3);
        jPanel6.add(optionsButtonGemini);
        gridWebServices.add(jPanel6);
        
        // LAF
        ButtonGroup LAFbuttonGroup = new ButtonGroup();
        metalLAFButton = new JRadioButton();
        metalLAFButton.setText("Metal Look and Feel");
        metalLAFButton.setName("MenuViewAppearanceLookAndFeelMetal");

        if (AppPreferences.laf.equals("Metal")) {
            metalLAFButton.setSelected(true);
        }
        metalLAFButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The look and feel is written to AppPreferences as soon as the button is clicked,
                // not when OK is pressed, so Cancel does not undo it. The change takes effect only
                // after a restart.
                AppPreferences.laf = "Metal";
                JOptionPane.showMessageDialog(Options.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
            }
        });
        gridAppearance.add(metalLAFButton);
        LAFbuttonGroup.add(metalLAFButton);

        nimbusLAFButton = new JRadioButton();
        nimbusLAFButton.setText("Nimbus Look and Feel");
        nimbusLAFButton.setName("MenuViewAppearanceLookAndFeelNimbus");
        
        if (AppPreferences.laf.equals("Nimbus")) {
            nimbusLAFButton.setSelected(true);
        }
        nimbusLAFButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AppPreferences.laf = "Nimbus";
                JOptionPane.showMessageDialog(Options.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
            }
        });
        gridAppearance.add(nimbusLAFButton);
        LAFbuttonGroup.add(nimbusLAFButton);
        
        //Windows
        if (AppPreferences.operatingSystem == 0) {
            windowLAFButton = new JRadioButton();
            windowLAFButton.setText("Windows Look and Feel");
            windowLAFButton.setName("MenuViewAppearanceLookAndFeelWindows");
            if (AppPreferences.laf.equals("Windows")) {
                windowLAFButton.setSelected(true);
            }
            windowLAFButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    AppPreferences.laf = "Windows";
                    JOptionPane.showMessageDialog(Options.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
                }
            });
            gridAppearance.add(windowLAFButton);
            LAFbuttonGroup.add(windowLAFButton);
        }
        if (AppPreferences.operatingSystem == 1) {
            macLAFButton = new JRadioButton();
            macLAFButton.setText("Mac OS Look and Feel");
            macLAFButton.setName("MenuViewAppearanceLookAndFeelMacOS");
            if (AppPreferences.laf.equals("Mac OS")) {
                macLAFButton.setSelected(true);
            }
            macLAFButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    AppPreferences.laf = "Mac OS";
                    JOptionPane.showMessageDialog(Options.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
                }
            });
            gridAppearance.add(macLAFButton);
            LAFbuttonGroup.add(macLAFButton);
        }
        if (AppPreferences.operatingSystem == 2) {
            gtkLAFButton = new JRadioButton();
            gtkLAFButton.setText("GTK Look and Feel");
            gtkLAFButton.setName("MenuViewAppearanceLookAndFeelGTK");
            
            // On Linux the GTK button is selected from the linuxGTK flag, not from the laf string
            // the other buttons use.
            if (AppPreferences.linuxGTK == true) {
                gtkLAFButton.setSelected(true);
            }
            gtkLAFButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    AppPreferences.laf = "GTK";
                    JOptionPane.showMessageDialog(Options.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
                }
            });
            gridAppearance.add(gtkLAFButton);
            LAFbuttonGroup.add(gtkLAFButton);
        }
        // interface langs
        if (AppPreferences.userLocale.length() > 0) {
            gridAppearance.add(new JSeparator(JSeparator.HORIZONTAL));
            ButtonGroup broup = new ButtonGroup();
            
            label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INTERFACE LANGUAGE")+":");
            gridAppearance.add(label);
            
            for (int i = 0; i < AppPreferences.locales.length; i++) {
                String string = AppPreferences.locales[i];
                String language;
                // Locale codes with an underscore are converted to hyphen form before the name
                // lookup. For example, "pt_BR" is looked up as "pt-BR". When no name is found, the
                // raw code is shown.
                if (string.indexOf('_') != -1) {
                    language = LanguageCodes.getName(string.replace('_', '-'));
                } else {
                    language = LanguageCodes.getName(string);
                }
                JCheckBox langBox;
                if (language != null) {
                    langBox = new JCheckBox(language);
                } else {
                    langBox = new JCheckBox(string);
                }
                // The component name holds the locale code that is stored when the box is clicked,
                // because the text shown is the translated name.
                langBox.setName(string);
                langBox.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        JCheckBox item = (JCheckBox) e.getSource();
                        // Like the look and feel, the language is stored right away and does not
                        // depend on OK or Cancel.
                        AppPreferences.userLocale = item.getName();
                        JOptionPane.showMessageDialog(Options.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THE INTERFACE LANGUAGE!"));
                    }
                });

                broup.add(langBox);
                if (string.equals(AppPreferences.userLocale)) {
                    langBox.setSelected(true);
                }
                gridAppearance.add(langBox);
            }
        }

        
        subjectsButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LIST OF SUBJECTS...")); 
        subjectsButton.setToolTipText(AppPreferences.subjectListPath);
   
        subjectsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // When JavaFX is available, its native file chooser runs on the FX thread, and the
                // result is passed back to the Swing event thread before any Swing component or
                // preference is changed.
                if (AppPreferences.isJavaFXReady()) {// JavaFX file chooser
                    Platform.runLater(new Runnable() {
                        public void run() {
                            try {
                                FileChooser fileChooser = new FileChooser();
                                File f = new File(AppPreferences.subjectListPath);
                                // The stored path is usually a file, so it is used as the starting
                                // folder only if it is actually a directory.
                                if (f.exists() && f.isDirectory()) {
                                    fileChooser.setInitialDirectory(f);
                                }

                                // A null result means the user cancelled, and nothing is changed.
                                File file = fileChooser.showOpenDialog(null);
                                if (file != null) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            String path = file.getPath();
                                            if (path != null && path.length() > 0) {
                                                subjectsButton.setToolTipText(path);
                                                Project.setSubjectList(path);
                                                AppPreferences.subjectListPath = path;
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                String s = ex.getMessage();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        JOptionPane.showMessageDialog(topui, s);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    JFileChooser jch = new JFileChooser();
                    
                    File file = new File(AppPreferences.subjectListPath);
                    jch.setSelectedFile(file);
                    jch.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    // 0 is JFileChooser.APPROVE_OPTION. Cancel or an error leaves the list path
                    // unchanged.
                    if (0 == jch.showOpenDialog(topui)) {
                        file = jch.getSelectedFile();
                        String path = file.getPath();
                        if (path != null && path.length() > 0) {
                            subjectsButton.setToolTipText(path);
                            Project.setSubjectList(path);
                            AppPreferences.subjectListPath = path;
                        }
                    }
                }
            }
        });
        
        clientsButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LIST OF CLIENTS...")); 
        clientsButton.setToolTipText(AppPreferences.clientListPath);
        clientsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (AppPreferences.isJavaFXReady()) {
                    // JavaFX file chooser
                    Platform.runLater(new Runnable() {
                        public void run() {
                            try {
                                FileChooser fileChooser = new FileChooser();
                                File f = new File(AppPreferences.clientListPath);
                                if (f.exists() && f.isDirectory()) {
                                    fileChooser.setInitialDirectory(f);
                                }
                                File file = fileChooser.showOpenDialog(null);
                                if (file != null) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            String path = file.getPath();
                                            if (path != null && path.length() > 0) {
                                                clientsButton.setToolTipText(path);
                                                Project.setClientList(path);
                                                AppPreferences.clientListPath = path;
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                String s = ex.getMessage();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        JOptionPane.showMessageDialog(Options.this, s);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    JFileChooser jch = new JFileChooser();
                    
                    File file = new File(AppPreferences.clientListPath);
                    jch.setSelectedFile(file);
                    jch.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    if (0 == jch.showOpenDialog(topui)) {
                        file = jch.getSelectedFile();
                        String path = file.getPath();
                        if (path != null && path.length() > 0) {
                            clientsButton.setToolTipText(path);
                            Project.setClientList(path);
                            AppPreferences.clientListPath = path;
                        }
                    }
                }
            }
        });
        definitionsGrid.add(subjectsButton);
        definitionsGrid.add(clientsButton);
        
        //glossary column names
        JLabel contextCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTEXT COLUMN NAME:"));
        contextCol.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(contextCol);
        jTextFieldDBContext  = new JTextField(AppPreferences.dbContextCol    );
        definitionsGrid.add(jTextFieldDBContext);

        JLabel fieldCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBJECT COLUMN NAME:"));
        fieldCol.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(fieldCol);
        jTextFieldDBField = new JTextField(AppPreferences.dbFieldCol);
        definitionsGrid.add(jTextFieldDBField);
        
        JLabel userCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIENT COLUMN NAME:"));
        userCol.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(userCol);
        jTextFieldDBUser = new JTextField(AppPreferences.dbClientCol);
        definitionsGrid.add(jTextFieldDBUser);
        
        JLabel notesCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOTES COLUMN NAME:"));
        notesCol.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(notesCol);
        jTextFieldDBNotes = new JTextField(AppPreferences.dbNotesCol);
        definitionsGrid.add(jTextFieldDBNotes); 

        JLabel refCol = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REFERENCE COLUMN NAME:"));
        refCol.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(refCol);
        jTextFieldDBRef = new JTextField(AppPreferences.dbURLCol);
        definitionsGrid.add(jTextFieldDBRef);   
        
        JLabel userCol1 = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("USER'S COLUMN NAME 1:"));
        userCol1.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(userCol1);
        jTextFieldDBUser1 = new JTextField(AppPreferences.dbUser1Col);
        definitionsGrid.add(jTextFieldDBUser1);
        JLabel userCol2 = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("USER'S COLUMN NAME 2:"));
        userCol2.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(userCol2);
        jTextFieldDBUser2 = new JTextField(AppPreferences.dbUser2Col);
        definitionsGrid.add(jTextFieldDBUser2);
        JLabel userCol3 = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("USER'S COLUMN NAME 3:"));
        userCol3.setHorizontalAlignment(JLabel.RIGHT);
        definitionsGrid.add(userCol3);
        jTextFieldDBUser3 = new JTextField(AppPreferences.dbUser3Col);
        definitionsGrid.add(jTextFieldDBUser3);

        //languages
        JLabel langCols = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LANGUAGE COLUMN NAMES:"));
        langCols.setHorizontalAlignment(JLabel.LEFT);
        definitionsGrid.add(langCols);
        JLabel lab = new JLabel("");
        definitionsGrid.add(lab);
        
        // Empty language columns for the glossary default to the project's source and target
        // languages. This writes into AppPreferences while the dialog is being built, even if the
        // user cancels.
        if(AppPreferences.dbOneCol.length() == 0) {
            AppPreferences.dbOneCol = AppPreferences.fileSLang;
        }
        if(AppPreferences.dbTwoCol.length() == 0) {
            AppPreferences.dbTwoCol = AppPreferences.fileTLang;
        }
        
        String[] langs = LanguageCodes.getNames();
        fieldL1 = new JComboBox(langs);
        // An empty item is inserted at index 0 so that "no language" can be chosen. An empty
        // stored code selects it.
        fieldL1.insertItemAt("", 0);
        if(AppPreferences.dbOneCol.length() > 0) {
            // Codes are stored but names are shown. A code with no known name leaves the selection
            // unchanged.
            fieldL1.setSelectedItem(LanguageCodes.getName(AppPreferences.dbOneCol));
        } else {
            fieldL1.setSelectedIndex(0);
        }

        fieldL2 = new JComboBox(langs);
        fieldL2.insertItemAt("", 0);
        if(AppPreferences.dbTwoCol.length() > 0) {
            fieldL2.setSelectedItem(LanguageCodes.getName(AppPreferences.dbTwoCol));
        } else {
            fieldL2.setSelectedIndex(0);
        }

        fieldL3 = new JComboBox(langs);
        fieldL3.insertItemAt("", 0);
        if(AppPreferences.dbThreeCol.length() > 0) {
            fieldL3.setSelectedItem(LanguageCodes.getName(AppPreferences.dbThreeCol));
        } else {
            fieldL3.setSelectedIndex(0);
        }

        fieldL4 = new JComboBox(langs);
        fieldL4.insertItemAt("", 0);
        if(AppPreferences.dbFourCol.length() > 0) {
            fieldL4.setSelectedItem(LanguageCodes.getName(AppPreferences.dbFourCol));
        } else {
            fieldL4.setSelectedIndex(0);
        }

        fieldL5 = new JComboBox(langs);
        fieldL5.insertItemAt("", 0);
        if(AppPreferences.dbFiveCol.length() > 0) {
            fieldL5.setSelectedItem(LanguageCodes.getName(AppPreferences.dbFiveCol));
        } else {
            fieldL5.setSelectedIndex(0);
        }

        fieldL6 = new JComboBox(langs);
        fieldL6.insertItemAt("", 0);
        if(AppPreferences.dbSixCol.length() > 0) {
            fieldL6.setSelectedItem(LanguageCodes.getName(AppPreferences.dbSixCol));
        } else {
            fieldL6.setSelectedIndex(0);
        }

        fieldL7 = new JComboBox(langs);
        fieldL7.insertItemAt("", 0);
        if(AppPreferences.dbSevenCol.length() > 0) {
            fieldL7.setSelectedItem(LanguageCodes.getName(AppPreferences.dbSevenCol));
        } else {
            fieldL7.setSelectedIndex(0);
        }

        fieldL8 = new JComboBox(langs);
        fieldL8.insertItemAt("", 0);
        if(AppPreferences.dbEightCol.length() > 0) {
            fieldL8.setSelectedItem(LanguageCodes.getName(AppPreferences.dbEightCol));
        }  else {fieldL8.setSelectedIndex(0);}
        
        definitionsGrid.add(fieldL1);     definitionsGrid.add(fieldL2);
        definitionsGrid.add(fieldL3);     definitionsGrid.add(fieldL4);
        definitionsGrid.add(fieldL5);     definitionsGrid.add(fieldL6);
        definitionsGrid.add(fieldL7);     definitionsGrid.add(fieldL8);
        
        // QA
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERMS CONSISTENCY CHECK")+":");
        label.setHorizontalAlignment(JLabel.RIGHT);
        String[] matchType = {ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFIX MATCH"), ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXACT MATCH")};
        comboQAMatch = new JComboBox(matchType);
        comboQAMatch.setSelectedIndex(AppPreferences.qaTermMatch);
        gridQA.add(label); gridQA.add(comboQAMatch);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK")+" (%):");
        label.setHorizontalAlignment(JLabel.RIGHT);
        // The setSelectedItem calls below use equals on boxed Integers. A stored value that is not
        // in this list, for example 12, leaves the first entry selected.
        Object[] lengthDiff = {0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100};
        comboQALengthDifference = new JComboBox(lengthDiff);
        comboQALengthDifference.setSelectedItem(AppPreferences.qaLengthDifference);
        gridQA.add(label); gridQA.add(comboQALengthDifference);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK")+" (chars):");
        label.setHorizontalAlignment(JLabel.RIGHT);
        fieldQALengthDifferenceChars = new JTextField();
        fieldQALengthDifferenceChars.setText("" + AppPreferences.qaLengthDifferenceChars); 
        fieldQALengthDifferenceChars.setMargin(new Insets(0, 2, 0, 0));
        fieldQALengthDifferenceChars.setCaretPosition(0);
        gridQA.add(label); gridQA.add(fieldQALengthDifferenceChars);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MAXIMUM SEGMENT LENGTH")+" (chars):");
        label.setHorizontalAlignment(JLabel.RIGHT);
        fieldQAMaxLength = new JTextField();
        fieldQAMaxLength.setText("" + AppPreferences.qaMaxLength); 
        fieldQAMaxLength.setMargin(new Insets(0, 2, 0, 0));
        fieldQAMaxLength.setCaretPosition(0);
        gridQA.add(label); gridQA.add(fieldQAMaxLength);
        
        label = new JLabel(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFIX MATCH")+" (%):");
        label.setHorizontalAlignment(JLabel.RIGHT);
        Object[] matchAccuracy = {10, 20, 30, 40, 50, 60, 70, 80, 90};
        comboQAMatchAccuracy = new JComboBox(matchAccuracy);
        comboQAMatchAccuracy.setSelectedItem(AppPreferences.qaTermAccuracy);
        gridQA.add(label); gridQA.add(comboQAMatchAccuracy);
            
        qaSpeckCheckUpperCaseWordsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DON'T SPELLCHECK ACRONYMS")+" (chars):");
        qaSpeckCheckUpperCaseWordsBox.setSelected(AppPreferences.qaSpellCheckIgnoreAcronyms);
        gridQA.add(qaSpeckCheckUpperCaseWordsBox);
        fieldQAAcronymsLength = new JTextField();
        fieldQAAcronymsLength.setText(""+AppPreferences.qaSpellCheckAcronymsLength); 
        fieldQAAcronymsLength.setMargin(new Insets(0, 2, 0, 0));
        fieldQAAcronymsLength.setCaretPosition(0);
        gridQA.add(fieldQAAcronymsLength);
 
        qaRegExBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REGULAR EXPRESSION"));
        qaRegExBox.setSelected(AppPreferences.qaRegEx);
        gridQA.add(qaRegExBox);
        
        qaCaseMatchBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MATCH CASE"));
        qaCaseMatchBox.setSelected(AppPreferences.qaCaseMatch);
        gridQA.add(qaCaseMatchBox);
  
        qaWholewordsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WHOLE WORDS"));
        qaWholewordsBox.setSelected(AppPreferences.qaWholewords);
        gridQA.add(qaWholewordsBox);

        qaDuplicatesBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FLAG GLOSSARY DUPLICATES"));
        qaDuplicatesBox.setSelected(AppPreferences.qaGlossaryDuplicates);
        gridQA.add(qaDuplicatesBox);
        
        qaCheckedSegmentsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QA FOR CHECKED SEGMENTS"));
        qaCheckedSegmentsBox.setSelected(AppPreferences.qaCheckedSegments);
        gridQA.add(qaCheckedSegmentsBox);
        
        qaFilteredSegmentsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QA FOR FILTERED SEGMENTS"));
        qaFilteredSegmentsBox.setSelected(AppPreferences.qaFilteredSegments);
        gridQA.add(qaFilteredSegmentsBox);

        // buttons
        jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton1.addActionListener(this);
        jButton2 = new JButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESET"));
        jButton2.addActionListener(this);
        jButton3 = new JButton();
        jButton3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton3.addActionListener(this);
        JButton exportButton = new JButton();
        exportButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT"));
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                exportPreferences();
            }
        });
        JButton importButton = new JButton();
        importButton.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT"));
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                importPreferences();
            }
        });
         
        buttonsPanel.add(jButton3);
        buttonsPanel.add(jButton1);
        buttonsPanel.add(Box.createVerticalGlue());
        buttonsPanel.add(exportButton);
        buttonsPanel.add(importButton);
        buttonsPanel.add(jButton2);

        // Six rows in one column, with 6-pixel insets and gaps. The row count must match the
        // number of components added to buttonsPanel above.
        UITools.makeCompactGrid(buttonsPanel, 6, 1, 6, 6, 6, 6);

        JPanel con = (JPanel) getContentPane();
        con.setBorder(new EmptyBorder(new Insets(5, 5, 5, 5)));
     
        con.add(jTab, BorderLayout.CENTER);
        con.add(buttonsPanel, BorderLayout.EAST);
        // Enter and Escape press OK and Cancel from anywhere in the dialog, because the bindings
        // apply whenever focus is inside the content pane.
        con.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                jButton3.doClick();
            }
        });
        con.getActionMap().put("ESC", new AbstractAction("ESC") {
            public void actionPerformed(ActionEvent evt) {
                jButton1.doClick();
            }
        });
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");
        con.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // Closing with the window's close button goes through closeDialog, so the dialog size is
        // saved on that path too.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                closeDialog();
            }

        });

        // the single scroll pane shows the panel of the selected tab
        jTab.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                if (e.getSource() instanceof JTabbedPane) {
                    JTabbedPane pane = (JTabbedPane) e.getSource();
                    int i = pane.getSelectedIndex();
                    // The viewport holds one view at a time, so the old panel is removed before
                    // the panel for the new tab is added.
                    if (scrollPanel.getViewport().getComponentCount() > 0) {
                        scrollPanel.getViewport().remove(0);
                    }
                    if (i == 0) {
                        scrollPanel.getViewport().add(generalPanel);
                    } else if (i == 1) {
                        scrollPanel.getViewport().add(definitionsPanel);
                    } else if (i == 2) {
                        scrollPanel.getViewport().add(workflowPanel);
                    } else if (i == 3) {
                        scrollPanel.getViewport().add(prompterPanel);
                    } else if (i == 4) {
                        scrollPanel.getViewport().add(autoTransPanel);
                    } else if (i == 5) {
                        scrollPanel.getViewport().add(autoPropagationPanel);
                    } else if (i == 6) {
                        scrollPanel.getViewport().add(glossaryPanel);
                    } else if (i == 7) {
                        scrollPanel.getViewport().add(memPanel);
                    } else if (i == 8) {
                        scrollPanel.getViewport().add(memServerPanel);
                    } else if (i == 9) {
                        scrollPanel.getViewport().add(qaPanel);
                    } else if (i == 10) {
                        scrollPanel.getViewport().add(mtPanel);
                    } else if (i == 11) {
                        scrollPanel.getViewport().add(webServicesPanel);
                    } else if (i == 12) {
                        scrollPanel.getViewport().add(appearancePanel);
                    } else if (i == 13) {
                        scrollPanel.getViewport().add(gridKeyMap);
                    }
                    // revalidate and repaint are needed because the view was swapped outside the
                    // normal layout pass.
                    scrollPanel.getViewport().revalidate();
                    scrollPanel.getViewport().repaint();
                }
            }
        });
        
        // A programmatic selection fires the change listener only when the index differs from the
        // current one. For tab 0, the first tab's panel is already in the viewport.
        jTab.setSelectedIndex(tab);
    }

    /**
     * Saves the current dialog size as the preferred size for the next opening, then hides and
     * releases the dialog.
     */
    void closeDialog() {
        AppPreferences.prefWidth = getWidth();
        AppPreferences.prefHeigth = getHeight();
        setVisible(false);
        dispose();
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton1) { // Cancel button clicked
            closeDialog();
        } else if (e.getSource() == jButton2) { // Reset button clicked
        	int mod = e.getModifiers();
        	int i = JOptionPane.showConfirmDialog(this,
                    ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("RESET SETTINGS"), 
                    "", JOptionPane.OK_CANCEL_OPTION);
        	if(i == JOptionPane.YES_OPTION) {
        		if((mod&ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK)
        			topui.resetPreferences2();
        		else if((mod&ActionEvent.ALT_MASK) == ActionEvent.ALT_MASK)
        			Browser.clearPersistentCookieStore();        			
        		else if((mod&ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK)
        			topui.getResourceLoader().clearTemplateMap();
        		else
        			topui.resetPreferences();
        	}
        } else if (e.getSource() == jButton3) { // OK button clicked
            if (!numericFieldsValid()) {
                return;
            }
        	
            AppPreferences.billing = jTextField1.getText();
            
        	String brow = (String)combo6.getSelectedItem(); 
        	AppPreferences.browser = brow;
        	
        	int i = combo10.getSelectedIndex();
        	AppPreferences.spellChecker = i;
        	
            String user = jTextField9.getText().trim();
        	AppPreferences.userid = user;
        	
        	String tool = desktopSearchField.getText().trim();
        	AppPreferences.desktopSearchTool = tool;
        	
        	String bind = (String)externalEditorsCombo.getSelectedItem();
        	if(!AppPreferences.editorBinding.equals(bind)) {
        		AppPreferences.editorBinding = bind;
        		if(AppPreferences.bindExternalEditor) {
	            	topui.getResourceView().bindExternalEditor(false); // Unbind
	            	topui.getResourceView().bindExternalEditor(true);
        		}	            		
        	}        		      	
        	
        	int ts = combo1.getSelectedIndex();
        	if(ts == 0 )
        		AppPreferences.segmentation = sentenceSeg;
        	else if(ts == 1)
        		AppPreferences.segmentation = paragraphSeg;
            else if(ts == 2)
                AppPreferences.segmentation = tagSeg;
        	else if(ts == 3)
        		AppPreferences.segmentation = wordSeg;
        	else if(ts == 4)
        		AppPreferences.segmentation = docSeg;
        	else {
        		String seg = (String)combo1.getSelectedItem();
        		AppPreferences.segmentation = seg; 	
        	}; 
        	
        	// Set language rules:
        	Object o = segLangs.getSelectedItem();
        	if(o != null) {
        		String SRXlang = o.toString();
            	if(SRXlang.length() > 0) {
            		Segmentation seg = topui.getSegmentation();
            		if(seg != null) {
	            		String lang = seg.getLanguageName();
	            		if(!SRXlang.equals(lang))
	            			seg.setLanguageRules(SRXlang);
            		}
            	}
        	}
        	
        	i = imageExportCombo.getSelectedIndex();
        	AppPreferences.imageExport = i;
        	        	
        	i = combo4.getSelectedIndex();
        	ResourceView rview = topui.getResourceView();
        	if(i != AppPreferences.editorAPI) {
        		AppPreferences.editorAPI = i;
        		if( i > 0 )
        			rview.setTranslatable(i);
        		else {
        			rview.setTranslatable(0);
        			topui.getMainStatusBar().setText("");
        		}   	           		      		
        	}
        	
            String t = (String)dbases.getSelectedItem();	   	           	        	        	
        	if(!t.equals(AppPreferences.database)) {
        		AppPreferences.database = t;
        		rview.setDatabase(t);
        	}
        	
        	AppPreferences.fuzzies = fuzziesCombo.getSelectedIndex() + 1;        	
        	
        	AppPreferences.dbClientCol = jTextFieldDBUser.getText();
        	AppPreferences.dbFieldCol = jTextFieldDBField.getText();	   
        	AppPreferences.dbContextCol = jTextFieldDBContext.getText();	   
        	AppPreferences.dbNotesCol = jTextFieldDBNotes.getText();	
        	AppPreferences.dbURLCol = jTextFieldDBRef.getText();	
        	AppPreferences.dbUser1Col = jTextFieldDBUser1.getText();	
        	AppPreferences.dbUser2Col = jTextFieldDBUser2.getText();	
        	AppPreferences.dbUser3Col = jTextFieldDBUser3.getText();	
        	
        	String item;
        	item = (String)fieldL1.getSelectedItem();
        	if(item.length() > 0)
        		AppPreferences.dbOneCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbOneCol = "";
        	item = (String)fieldL2.getSelectedItem();
        	if(item.length() > 0)
        		AppPreferences.dbTwoCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbTwoCol = "";
        	item = (String)fieldL3.getSelectedItem();
        	if(item.length() > 0) {
        		AppPreferences.dbThreeCol = LanguageCodes.getCode(item);
        	}else
        		AppPreferences.dbThreeCol = "";
        	item = (String)fieldL4.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbFourCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbFourCol = "";
        	item = (String)fieldL5.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbFiveCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbFiveCol = "";
        	item = (String)fieldL6.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbSixCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbSixCol = "";
        	item = (String)fieldL7.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbSevenCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbSevenCol = "";
        	item = (String)fieldL8.getSelectedItem();
        	if(item.length() > 0)
            	AppPreferences.dbEightCol = LanguageCodes.getCode(item);
        	else
        		AppPreferences.dbEightCol = "";
        	    		   
			// Unicode punctuation
			String pn = jTextField2.getText(); 
			if(pn.indexOf("U+") != -1) {				
				StringBuffer sb = new StringBuffer();		
				Pattern p = Pattern.compile("U\\+\\w{4}");
				Matcher m = p.matcher(pn);
				while(m.find()) {
					String g = m.group(); 
					try {
						int intValue = Integer.parseInt(g.substring(2), 16);
						char c = (char) intValue;
						m.appendReplacement(sb, Character.toString(c));
					}catch (NumberFormatException ex) {
						m.appendReplacement(sb, g);
						JOptionPane.showMessageDialog(this, g + " is not a Unicode number!",
			   	    					"", JOptionPane.ERROR_MESSAGE);
					}			
				}  		
				m.appendTail(sb);
				pn = sb.toString();
			}
			if(!AppPreferences.punctuationString.equals(pn)) {
				Project project = topui.getProjectView().getProject();	
				if(project != null &&  project.getProjectPath() != null) {														
					JOptionPane.showMessageDialog(this, 
						ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THE PREFERENCE!"));
				}	
			}
			
			AppPreferences.punctuationString = pn;
			AppPreferences.punctuation = "[\\Q"+AppPreferences.punctuationString+"\\E]";
			AppPreferences.whitespaceCharacters = whitespacesField.getText();
			if(AppPreferences.whitespaceCharacters.indexOf("U+") != -1) {
				AppPreferences.whitespaceChars = new char[20]; 				
				String[] a = AppPreferences.whitespaceCharacters.split("[, ]*U\\+");
				int k = 0;
				for ( i = 0; i < a.length; i++ ) {
					String hex = a[i];
					if(hex.length() == 4) {
						try {
							int intValue = Integer.parseInt(hex, 16);
							AppPreferences.whitespaceChars[k] = (char) intValue;
						}catch(NumberFormatException ex) {
							JOptionPane.showMessageDialog(this, hex + " is not a Unicode number!",
									"", JOptionPane.ERROR_MESSAGE);
							AppPreferences.whitespaceChars[k] = '\u0000';
							return;
						}
						if(++k == 20)
							break;
					}
				}		
			}			
			AppPreferences.trimNewterm = trimTermBox.isSelected();
			AppPreferences.skipTermWindowButton = skipTermWindowButtonBox.isSelected();
			AppPreferences.skipTermWindowShortcut = skipTermWindowShortcutBox.isSelected();
			AppPreferences.trimNewtermStart = termStartTrimField.getText();
			AppPreferences.trimNewtermEnd = termEndTrimField.getText();
			AppPreferences.fieldsToHideGlossary = fieldsToHideField.getText().trim();
			AppPreferences.removables = removableField.getText();
			AppPreferences.surroundChars = surroundCharsField.getText();
			AppPreferences.surroundChars2 = surroundCharsField2.getText();
			AppPreferences.surroundChars3 = surroundCharsField3.getText();
			
			AppPreferences.forcedPreliminaryMatchingThreshold =
					Integer.parseInt(jTextFieldSwitchPreliminaryMatching.getText().trim());
			AppPreferences.hitsThreshold = 
					Integer.parseInt(jTextField15.getText().trim());
			AppPreferences.hitToAutoThreshold =
					Integer.parseInt(jTextField3.getText().trim());
			AppPreferences.hitInContextToAutoThreshold =
					Integer.parseInt(hitInContextToAutoField.getText().trim());
			AppPreferences.hitToVirtualThreshold =
					Integer.parseInt(jTextField4.getText().trim());
			AppPreferences.subsegmentLimit =
					Integer.parseInt(jTextField13.getText().trim());
			AppPreferences.subsegmentMinimalLength = 
					Integer.parseInt(subsegmentMinimalLengthField.getText().trim());
			AppPreferences.phraseMinLengthDifference = 
                    Integer.parseInt(subsegmentLengthDifferenceField.getText().trim());
			AppPreferences.bestMatch =
					Integer.parseInt(bestMatchField.getText().trim());
			AppPreferences.searchDisplayLimit =
					Integer.parseInt(searchDisplayLimitField.getText().trim());
			AppPreferences.autoapply =
					Integer.parseInt(jTextField5.getText().trim());
			AppPreferences.fuzzyautoapply =
					Integer.parseInt(autoFuzzyField.getText().trim());
			AppPreferences.functionwords =
					Integer.parseInt(jTextField6.getText().trim());
			AppPreferences.autosave =
				    Integer.parseInt(jTextField8.getText().trim());
			AppPreferences.mautosave =
					Integer.parseInt(jTextField12.getText().trim());
			AppPreferences.gautosave =
					Integer.parseInt(jTextFieldGlossarySave.getText().trim());
			AppPreferences.pompterStart =
					Integer.parseInt(jTextField10.getText().trim());
			AppPreferences.prompterMinimalWordLength =					
					Integer.parseInt(jTextField11.getText().trim());
			AppPreferences.prompterMultipleWords =
					multiWordHintsBox.isSelected();
			AppPreferences.prompterCaseAdjustment = 
					prompterCaseAdjustmentBox.isSelected();			
			AppPreferences.prompterReplaceWords = prompterOverwriteModeBox.isSelected();
			AppPreferences.prompterEditorFont = prompterEditorFont.isSelected();
			AppPreferences.pagesize =
					Integer.parseInt(jTextField14.getText().trim());
			AppPreferences.compareTargets = compareTargetsBox.isSelected();
			AppPreferences.segmentTags = tagsBreak.isSelected();
			AppPreferences.sharedExport = sharedExportBox.isSelected();
			AppPreferences.autosource = autosource.isSelected();
			AppPreferences.copysource = 
					sourceTransfer.isSelected();
            AppPreferences.transferNontranslatables = 
                    nontranslatablesTransfer.isSelected();
            AppPreferences.transferNoLetters = 
                    noLettersSegmentTransfer.isSelected();
			AppPreferences.ignoreSegmentStatusAtImport = 
					ignoreSegmentStatusAtImport.isSelected();			
			AppPreferences.smartSelection = smartSelectionBox.isSelected();
			AppPreferences.autonumbers = 
					autoTransferNumbers.isSelected();
			AppPreferences.autotags = 
					autoTransferTags.isSelected();
			AppPreferences.autoInsertion =
					autoInsert.isSelected();
			AppPreferences.trimInsertion = trimInsert.isSelected();
			AppPreferences.formatnumbers = 
					formatNumbers.isSelected();				
			
			if(pomptBox.isSelected()) {
				if(!AppPreferences.prompter) {
					SourceView sview = topui.getSourceView();
					sview.updatePrompter();	
					AppPreferences.prompter = true;
				}				
			}else {
				if(AppPreferences.prompter) {
					SourceView sview = topui.getSourceView();
					sview.removePrompter();	
					AppPreferences.prompter = false;
				}
			}				
			
			o = textShortcutsCombo.getSelectedItem();
			if(o != null) {
				String s = o.toString();
				if(!s.equalsIgnoreCase(AppPreferences.textShortcutsFile)) {
					AppPreferences.textShortcutsFile = s;
					if(AppPreferences.prompter) {
						ResourceView rv = topui.getResourceView();
						TextShortcuts sh = rv.getTextShortcuts();
						sh.loadShortcuts();
						
					}
				}
			}
			
			o = placeablesCombo.getSelectedItem();
			if(o != null) {
				String s = o.toString();
				if(!s.equalsIgnoreCase(AppPreferences.placeablesFile)) {
					AppPreferences.placeablesFile = s;
					Placeables.loadPlaceables();					
				}
			}
			
			//MT
			
			if(mt6.isSelected()) {
				ResourceView rv = topui.getResourceView();	
				MT deepl = rv.getMT6();								
				if(AppPreferences.mt6 == -1) {
					AppPreferences.mt6 = 1;
					rv.setMT6("DeepL");
				}else {
					// already existing
					if(deepl != null && AppPreferences.deeplAPIKey.length() > 0) {
						deepl.setAPIKey(AppPreferences.deeplAPIKey);	
					}			
				}				
			}else {
				topui.getResourceView().setMT6("");
				AppPreferences.mt6 = -1;
			}
			if(mt.isSelected()) {
				ResourceView rv = topui.getResourceView();				
				MT google = rv.getMT();									
				if(AppPreferences.mt == -1) {
					AppPreferences.mt = 1;
					rv.setMT("Google");
				}else {
					// already existing
					if(google != null && AppPreferences.googleAPIKey.length() > 0) {
						google.setAPIKey(AppPreferences.googleAPIKey);						
					}			
				}				
			}else {
				AppPreferences.mt = -1;
				topui.getResourceView().setMT("");
			}
			if(mt2.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT bing = rv.getMT2();								
				if(AppPreferences.mt2 == -1) {
					AppPreferences.mt2 = 1;
					rv.setMT2("Bing");
				}else {
					// already existing
					if(bing != null && AppPreferences.bingAPIKey.length() > 0) {
						bing.setAPIKey(AppPreferences.bingAPIKey);	
					}			
				}				
			}else {
				AppPreferences.mt2 = -1;
				topui.getResourceView().setMT2("");
			}
			if(mt3.isSelected()) {
				ResourceView rv = topui.getResourceView();
				rv.getMT3();				
				if(AppPreferences.mt3 == -1) {
					AppPreferences.mt3 = 1;
					rv.setMT3("MyMemory");
				}					
			}else {
				AppPreferences.mt3 = -1;
				topui.getResourceView().setMT3("");
			}
			if(mt5.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT yandex = rv.getMT5();				
				if(AppPreferences.mt5 == -1) {
					AppPreferences.mt5 = 1;
					rv.setMT5("Yandex");
				}else {
					// already existing
					if(yandex != null && AppPreferences.yandexAPIKey.length() > 0) {
						yandex.setAPIKey(AppPreferences.yandexAPIKey);	
					}			
				}				
			}else {
				AppPreferences.mt5 = -1;
				topui.getResourceView().setMT5("");
			}
			
			if(mt7.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT watson = rv.getMT7();				
				if(AppPreferences.mt7 == -1) {
					AppPreferences.mt7 = 1;
					rv.setMT7("Watson");					
				}else {
					// already existing
					if(watson != null && AppPreferences.watsonAPIKey.length() > 0) {
						watson.setAPIKey(AppPreferences.watsonAPIKey);						
					}			
				}				
			}else {
				AppPreferences.mt7 = -1;
				topui.getResourceView().setMT7("");
			}
			
			if(mt8.isSelected()) {
				ResourceView rv = topui.getResourceView();
				MT amazon = rv.getMT8();				
				if(AppPreferences.mt8 == -1) {
					AppPreferences.mt8 = 1;
					rv.setMT8("Amazon");					
				}else {
					// already existing
					if(amazon != null && AppPreferences.amazonAPIAccessKey.length() > 0) {
						amazon.setAPIKey(AppPreferences.amazonAPIAccessKey);						
					}			
				}				
			}else {
				AppPreferences.mt8 = -1;
				topui.getResourceView().setMT8("");
			}

			if(mt4.isSelected()) {
				ResourceView rv = topui.getResourceView();								
				if(AppPreferences.mt4 == -1) {
					AppPreferences.mt4 = 1;
					rv.setMT4("SlateDesktop");
				}
			}else {
				AppPreferences.mt4 = -1;
				topui.getResourceView().setMT4("");
			}
			
			// Web Services
			
			if(webServiceBox != null) {				
				if(webServiceBox.isSelected()) {
					if(AppPreferences.webServiceTMTown != null && AppPreferences.webServiceTMTown.length() == 0) {
						ResourceView rv = topui.getResourceView();						
						AppPreferences.webServiceTMTown = "TMTown";
						rv.setTMTownService(AppPreferences.webServiceTMTown);						
					}			
				}else {
					if(AppPreferences.webServiceTMTown.length() > 0) {
						AppPreferences.webServiceTMTown = "";
						topui.getResourceView().setTMTownService(AppPreferences.webServiceTMTown);
					}			
				}
			}

			if(webServiceBox2 != null) {			
				if(webServiceBox2.isSelected()) {
					if(AppPreferences.webServiceProz != null && AppPreferences.webServiceProz.length() == 0) {
						ResourceView rv = topui.getResourceView();
						AppPreferences.prozUIClosed = false;
						AppPreferences.webServiceProz = "Proz";
						rv.setProzService(AppPreferences.webServiceProz);						
					}			
				}else {
					if(AppPreferences.webServiceProz.length() > 0) {
						AppPreferences.webServiceProz = "";
						topui.getResourceView().setProzService(AppPreferences.webServiceProz);
					}			
				}
			}
			if(webServiceBox3 != null) {			
				if(webServiceBox3.isSelected()) {
					if(AppPreferences.webServiceAmazonPolly == -1) {
						ResourceView rv = topui.getResourceView();
						AppPreferences.webServiceAmazonPolly = 1;
						rv.setAmazonTTSService(AppPreferences.webServiceAmazonPolly);						
					}			
				}else {
					if(AppPreferences.webServiceAmazonPolly != -1) {
						AppPreferences.webServiceAmazonPolly = -1;
						topui.getResourceView().setAmazonTTSService(AppPreferences.webServiceAmazonPolly);
					}			
				}
			}
			
			// AI Services ChatGPT	
			AppPreferences.aiServiceChatGPT = aiServiceBox1.isSelected();
			// Claude	
			AppPreferences.aiServiceClaude = aiServiceBox2.isSelected();
			// Gemini
			AppPreferences.aiServiceGemini = aiServiceBox3.isSelected();
			
			if(AppPreferences.aiServiceChatGPT || AppPreferences.aiServiceClaude || AppPreferences.aiServiceGemini) {
				if(AppPreferences.aiServices == -1) {
					ResourceView rv = topui.getResourceView();
					AppPreferences.aiServices = 1;
					rv.setCTLinguist(AppPreferences.aiServices);						
				}			
			}else {
				if(AppPreferences.aiServices != -1) {
					AppPreferences.aiServices = -1;
					topui.getResourceView().setCTLinguist(AppPreferences.aiServices);
				}			
			}			

			AppPreferences.maskNontranslatables = maskNTFragmentsBox.isSelected();
			AppPreferences.correctAA = correctAABox.isSelected();
			AppPreferences.correctAAPriority = correctAAPriorityBox.isSelected();
			boolean sensitive = clipboardBox.isSelected();
			if(sensitive != AppPreferences.clipboard) {
				rview.setClipboardSensitive(sensitive);
				AppPreferences.clipboard = sensitive;
			}			
			AppPreferences.convertCustomTags = convertHTMLTagsExportBox.isSelected();
			AppPreferences.clipboardReplaceNewline = clipboardNewlineBox.isSelected();
			AppPreferences.clipboardHTMLExport = clipboardExportBox.isSelected();
			AppPreferences.clipboardTarget = combo9.getSelectedIndex();
			
			if(rendezVous.isSelected()) {
				if(!AppPreferences.server) {
					AppPreferences.port = Integer.parseInt(port.getText().trim());										
					AppPreferences.server = true;
					MainClass.startServer();															
				}				
			}else {
				if(AppPreferences.server) {
					AppPreferences.server = false;
					MainClass.stopServer();	
				}
			}
			
			if(rendezVousMode.isSelected()) {
				if(!AppPreferences.readonlyServer) {
					AppPreferences.readonlyServer = true;
				}
			}else {
				if(AppPreferences.readonlyServer) {
					AppPreferences.readonlyServer = false;
				}
			}
			
			if(rendezVousRequest.isSelected()) {
				if(!AppPreferences.request) {
					AppPreferences.request = true;
				}
			}else {
				if(AppPreferences.request) {
					AppPreferences.request = false;
				}
			}
			
			AppPreferences.wordStemMemoryLookup = lookUpMemoryWordStemsBox.isSelected();
			AppPreferences.wordStemGlossaryLookup = lookUpGlossaryWordStemsBox.isSelected();
			boolean pm = glossPrefixMatch.isSelected();
			if(pm != AppPreferences.glossaryPrefixMatch) {
				AppPreferences.glossaryPrefixMatch = pm;
				ResourceView rv = topui.getResourceView();  
				if(rv != null) {
					rv.reloadGlossaries();
				}
			}
			AppPreferences.memPrefixLength = Integer.parseInt(prefixLenghTextField.getText().trim());
			AppPreferences.wordDividers = wordSepartorsField.getText();
			AppPreferences.alternativesSeparator = alternativesField.getText();
			AppPreferences.sortMatches = sortMatchesBox.isSelected();
			AppPreferences.consistencyCheckGlossary = consistencyCheckGlossaryBox.isSelected();
			AppPreferences.verticalGlossaryDisplay = itemGlossaryDisplay.isSelected();
			AppPreferences.displayLongestGlossaryMatchOnly = itemGlossaryLongestMatchDisplay.isSelected();			
			AppPreferences.terminalTool = terminalToolBox.isSelected();
			if(autoPilotFixedBox.isSelected())
				AppPreferences.autopilotDelayMode = true;
			else
				AppPreferences.autopilotDelayMode = false;
			AppPreferences.autopilotDelayFixed = Integer.parseInt(autoPilotFixedField.getText().trim());
			AppPreferences.autopilotDelayVariable = Integer.parseInt(autoPilotVariableField.getText().trim());
			if(AppPreferences.autopilot) {
				WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
				if(manager != null)
					manager.setTimerDelay(AppPreferences.autopilotDelayFixed);
			}			
			
			AppPreferences.replaceAtTransfer = replaceChars.isSelected();
			if(AppPreferences.replaceAtTransfer) {
				String s = replaceSourceField.getText();
				AppPreferences.replaceSourceChars = s;
				s = replaceSourceField2.getText();
				if(s.length() > 0)
					AppPreferences.replaceSourceChars += ("/-/" + s);
				s = replaceSourceField3.getText();
				if(s.length() > 0)
					AppPreferences.replaceSourceChars += ("/-/" + s);
				
				s = replaceTargetField.getText();
				AppPreferences.replaceTargetChars = s;
				s = replaceTargetField2.getText();
				if(s.length() > 0)
					AppPreferences.replaceTargetChars += ("/-/" + s);
				s = replaceTargetField3.getText();
				if(s.length() > 0)
					AppPreferences.replaceTargetChars += ("/-/" + s);
				WorkflowView.setReplacementArrays(
						AppPreferences.replaceSourceChars, AppPreferences.replaceTargetChars);
			}
			
			AppPreferences.replacePunctAtTransfer = replacePunctChars.isSelected();
			if(AppPreferences.replacePunctAtTransfer) {
				String s = replacePunctSourceField.getText();
				AppPreferences.replacePunctSourceChars = s;
				s = replacePunctSourceField2.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctSourceChars += ("/-/" + s);
				s = replacePunctSourceField3.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctSourceChars += ("/-/" + s);
				
				s = replacePunctTargetField.getText();
				AppPreferences.replacePunctTargetChars = s;
				s = replacePunctTargetField2.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctTargetChars += ("/-/" + s);
				s = replacePunctTargetField3.getText();
				if(s.length() > 0)
					AppPreferences.replacePunctTargetChars += ("/-/" + s);
				
				WorkflowView.setPunctReplacementArrays(
						AppPreferences.replacePunctSourceChars, AppPreferences.replacePunctTargetChars);
			}
			
			AppPreferences.qaTermMatch = comboQAMatch.getSelectedIndex();
			AppPreferences.qaTermAccuracy = (Integer)comboQAMatchAccuracy.getSelectedItem();
			AppPreferences.qaLengthDifference = (Integer)comboQALengthDifference.getSelectedItem();
			AppPreferences.qaMaxLength = Integer.parseInt(fieldQAMaxLength.getText().trim());
			AppPreferences.qaLengthDifferenceChars = 
					Integer.parseInt(fieldQALengthDifferenceChars.getText().trim());
			AppPreferences.qaSpellCheckAcronymsLength = 
					Integer.parseInt(fieldQAAcronymsLength.getText().trim());	
			AppPreferences.qaRegEx = qaRegExBox.isSelected();
			AppPreferences.qaCaseMatch = qaCaseMatchBox.isSelected();
			AppPreferences.qaGlossaryDuplicates = qaDuplicatesBox.isSelected();
			AppPreferences.qaWholewords = qaWholewordsBox.isSelected();
			AppPreferences.qaCheckedSegments = qaCheckedSegmentsBox.isSelected();
			AppPreferences.qaFilteredSegments = qaFilteredSegmentsBox.isSelected();
			AppPreferences.qaSpellCheckIgnoreAcronyms = 
					qaSpeckCheckUpperCaseWordsBox.isSelected();
			AppPreferences.memCaseMatch = memCaseMatch.isSelected();
			AppPreferences.caseAdaptation = caseAdaptBox.isSelected();
			AppPreferences.caseAdaptationSentence = caseAdaptBoxSentence.isSelected();
			AppPreferences.fragmentAdjustment = fragmentAdjustBox.isSelected();
			AppPreferences.fragmentAdjustmentMT = fragmentAdjustMTBox.isSelected();
			AppPreferences.fuzzyCorrector = fuzzyAutoCorrectionBox.isSelected();
			AppPreferences.matchesToClipboard = matchesToCilpboardBox.isSelected();
			
			AppPreferences.propagate = autopropagateToOtherSegmentsBox.isSelected();
            AppPreferences.propagateAcrossDocuments = autopropagateToOtherFilesBox.isSelected();
            AppPreferences.propagateToCurrentSegment = autopropagateToCurrentSegmentBox.isSelected();
            AppPreferences.propagateNumbers = autopropagateNumbersBox.isSelected();
            AppPreferences.propagateNontranslatables = autopropagateNontranslatablesBox.isSelected();			
            AppPreferences.propagateForwardOnly = autopropagateForwardOnlyBox.isSelected();
            AppPreferences.propagateFromLockedSegments = autopropagateFromLockedSegmentsBox.isSelected();
            AppPreferences.propagateStatus = autopropagateStatusBox.isSelected();
            
            String jm = javaMemoryField.getText().trim();
            if(!jm.equals(AppPreferences.javaMemory)) {
            	// javaMemoryField has another value than the stored memory
            	// so we try to save the new value to the config file
            	try{
                    int i5 = Integer.parseInt(jm);
                    AppPreferences.javaMemory = jm;
                    boolean success = saveConfigFile(i5);
                    if(!success) {
                    	// try to create the file(s)
                    	if(AppPreferences.operatingSystem == 1)
                    		saveUnixConfigFile(i5);
                    	else if(AppPreferences.operatingSystem == 2)
                    		saveUnixConfigFile(i5);
                    	else
                    		saveWindowsConfigFile(i5);
                   }
                   JOptionPane.showMessageDialog(this, 
                			ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE JAVA SETTINGS."));
                }catch(NumberFormatException ex) {
                	JOptionPane.showMessageDialog(this, "Java memory size is not a correct number.",
                			"Number Format Exception", JOptionPane.ERROR_MESSAGE);
                }            	                          
            }                              

			// Update services
            DashboardView dv = topui.getDashboardView();
            if(dv != null) {
            	dv.setServices(true);
            }                        
			// Close window
			closeDialog();
			
		}else if (e.getSource() == jButton4) { //Check prices button clicked
			BillingChooser dlg = new BillingChooser(topui,
					jTextField1,
					ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("CHOOSE YOUR RATE"),
					true);
			Dimension dlgSize = dlg.getPreferredSize();
			Dimension frmSize = topui.getSize();
			Point loc = topui.getLocationOnScreen();
			dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
			dlg.setVisible(true);
		}else if (e.getSource() == jButton5) { //Show app info button clicked
			int item = combo4.getSelectedIndex();
			if (item == 1) {
				String ipath = AppPreferences.packagePath +
				   "infos/editors/OpenOffice.res";
				NewResource dlg = new NewResource(topui,
						  ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("APPLICATION CONNECTION") + " - LibreOffice",
						  ipath,
						  7);
				Dimension dlgSize = dlg.getPreferredSize();
				Dimension frmSize = topui.getSize();
				Point loc = topui.getLocationOnScreen();
				dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
				dlg.setVisible(true);

			}
		}else if (e.getSource() == jButton6) { //Show db info button clicked
			int count = dbases.getItemCount();
			int index = dbases.getSelectedIndex();
			String item = (String)dbases.getSelectedItem();
			if(index < count - 1) {
				String ipath = AppPreferences.packagePath +
						"infos/databases/" + item + ".res";
				NewResource dlg = new NewResource(topui,
						  ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("DATABASE INFORMATION"),
						  ipath,
						  -1);
				Dimension dlgSize = dlg.getPreferredSize();
				Dimension frmSize = topui.getSize();
				Point loc = topui.getLocationOnScreen();
				dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
				dlg.setVisible(true);
			}
		}else if (e.getSource() == segButton) { //Edit rules button clicked
			String item = combo1.getSelectedItem().toString();
			if(item.endsWith(".srx")) {
				Segmentation seg = topui.getSegmentation();		
				
		    	List list = seg.getChildren("srx");
		    	if(list != null) {
		    		XMLElement elem = (XMLElement) list.get(0);
		    		list = elem.getChildren("body"); 
		    		if(list != null) {	    	
			    		elem = (XMLElement) list.get(0);		    		
			    		int i = showXMLElement(elem);
			    		if(i == 1) {
			    			// Save edited rules:
			    			seg.setLanguagePattern(AppPreferences.fileSLang);
			    			seg.saveRules(); 
			    		}
		    		} 
		    	}
			}
		}
	}
    
    public MainView getMainView(){
        return topui;
    }

    /**
     * Checks that every numeric field read by the OK handler holds an integer, so that no
     * preference is written when one of them does not.
     */
    private boolean numericFieldsValid() {
        JTextField[] fields = {jTextFieldSwitchPreliminaryMatching, jTextField15, jTextField3,
            hitInContextToAutoField, jTextField4, jTextField13, subsegmentMinimalLengthField,
            subsegmentLengthDifferenceField, bestMatchField, searchDisplayLimitField, jTextField5,
            autoFuzzyField, jTextField6, jTextField8, jTextField12, jTextFieldGlossarySave,
            jTextField10, jTextField11, jTextField14, prefixLenghTextField, autoPilotFixedField,
            autoPilotVariableField, fieldQAMaxLength, fieldQALengthDifferenceChars,
            fieldQAAcronymsLength, (rendezVous.isSelected() && !AppPreferences.server) ? port : null};
        for (JTextField f : fields) {
            if (f == null) {
                continue;
            }
            try {
                Integer.parseInt(f.getText().trim());
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "\"" + f.getText() + "\" is not a correct number.",
                        "Number Format Exception", JOptionPane.ERROR_MESSAGE);
                f.requestFocusInWindow();
                return false;
            }
        }
        return true;
    }

      /**
       * Rewrites the heap size in the Windows launcher files that exist under the package path.
       * The batch file gets its JAVA_MEMORY_MAX value swapped in place, and the .conf file is
       * replaced outright. The mxsize argument is not read; the value comes from
       * AppPreferences.javaMemory.
       */
      private void saveWindowsConfigFile(int mxsize) {
        try{
            String mx="JAVA_MEMORY_MAX=\"" + AppPreferences.javaMemory + "m\"";
            File file = new File (AppPreferences.packagePath);
            String s = file.getPath ()+AppPreferences.fs+ "Cafetran.bat";
            File batFile = new File (s);
            if (batFile.exists ()) {
                Path path = Paths.get(s);
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                // The lazy .+? stops at the first m" so only the quoted value is replaced. With no
                // match the content is written back unchanged.
                content = content.replaceFirst("JAVA_MEMORY_MAX=\".+?m\"", mx);
                Files.write(path, content.getBytes(charset));
            }            
                // Initial and maximum heap are set to the same value, e.g. 2048 gives "-Xms2048m
                // -Xmx2048m".
                mx="-Xms" + AppPreferences.javaMemory + "m -Xmx" + AppPreferences.javaMemory + "m";
                // Unlike the batch path, no separator is inserted here, so packagePath must
                // already end with one.
                s = AppPreferences.packagePath+ "cafetran.conf";
                file = new File (s);
                if (file.exists ()) {
                    // Opening the stream truncates the file, so any other lines in the .conf are
                    // lost and only the heap flags remain.
                    FileOutputStream fos = new FileOutputStream(file);                    
                    BufferedWriter awriter = new BufferedWriter(new OutputStreamWriter(fos));                
                    awriter.write(mx); 
                    awriter.close();
                    fos.close();
                }
            
        }catch (IOException ex) {
		   ex.printStackTrace();
        }
     }

      /**
       * Returns true only when the .cfg file exists, contains java-options=-Xmx and was rewritten.
       * Any other case, including an I/O error, returns false so the caller can try another
       * format.
       */
      private boolean saveConfigFile(int mxsize) {
        String mx="java-options=-Xmx" + AppPreferences.javaMemory + "m";
        try{
            File file = new File (AppPreferences.packagePath);
            if (!file.exists ()){
                return false;
            }
            String s = file.getPath ()+AppPreferences.fs+ "CafeTran.cfg";
            File batFile = new File (s);
            if (batFile.exists ()) {
                Path path = Paths.get(s);
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                
                // Without this check replaceFirst would find nothing and the file would be
                // rewritten with no change while still reporting success.
                if (content.indexOf("java-options=-Xmx")==-1){
                    return false;
                }
                
                // Only the first java-options=-Xmx entry is changed, up to its first "m".
                content = content.replaceFirst("java-options=-Xmx.+?m", mx);
                Files.write(path, content.getBytes(charset));
                return true;
            } 
            return false;
        }catch (IOException ex) {
        ex.printStackTrace();
        }
        return false;
     }
      
    /**
     * Edits Info.plist in the parent folder, but only when that folder is named Contents, as in a
     * macOS app bundle layout.
     */
    private void saveMacConfigFileOld(int mxsize) {
        String mx="<string>-Xmx" + AppPreferences.javaMemory + "m</string>";
        String ms="<string>-Xms" + AppPreferences.javaMemory + "m</string>";
        try{
            File file = new File (AppPreferences.packagePath);
            file = file.getParentFile();
            if (file.exists () && file.getName ().equals ("Contents")) {
                String s = file.getPath ()+AppPreferences.fs+ "Info.plist";
                File plistFile = new File (s);
                if (plistFile.exists ()) {
                    Path path = Paths.get(s);
                    Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                // Only -Xmx is checked. If -Xms is absent, its replaceFirst does nothing and only
                // the maximum is updated.
                if (content.indexOf("-Xmx")==-1){
                    return;
                }
                   // Each pattern replaces only its first <string> entry, and the lazy match ends
                   // at the nearest </string>.
                   content = content.replaceFirst("<string>-Xms.+?</string>", ms);
                   content = content.replaceFirst("<string>-Xmx.+?</string>", mx);
                   Files.write(path, content.getBytes(charset));
               }
            }
        }catch (IOException ex) {
        ex.printStackTrace();
        }
     }

    private void saveUnixConfigFile(int mxsize) {
        String mx = "JAVA_MEMORY_MAX=\"" +  AppPreferences.javaMemory + "m\"";
        try{
            File file = new File(AppPreferences.packagePath);
            // The script without an extension is preferred. The .sh name is used only when that
            // file is missing.
            String s = file.getPath() + AppPreferences.fs+"Cafetran";
            File shellFile = new File(s);
            if(!shellFile.exists()){
            s = file.getPath() + AppPreferences.fs+"Cafetran.sh";
            shellFile = new File(s);
            }
            if(shellFile.exists()){
                Path path = Paths.get(s);
                Charset charset = StandardCharsets.UTF_8;
                String content = new String(Files.readAllBytes(path), charset);
                content = content.replaceFirst("JAVA_MEMORY_MAX=\".+?m\"", mx);
                Files.write(path, content.getBytes(charset));
            }
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }
    
    private void exportPreferences(){
        if(AppPreferences.isJavaFXReady())
        {
            // The JavaFX chooser has to run on the FX thread. The chosen file is then passed back
            // to the Swing event thread for the export.
            Platform.runLater(new Runnable() {
                @Override public void run() {
                   try{
                        FileChooser fileChooser = new FileChooser();                        
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.setInitialFileName("CTEPreferences.xml");
                        final File file = fileChooser.showSaveDialog(null);
                        // A null result means the user cancelled, and nothing is exported.
                        if(file!=null){
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    AppPreferences.exportPreferences(file);                                    
                                }
                            });
                        }
                    }catch(Exception ex){
                        // getMessage may be null, in which case the dialog shows no useful text.
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            JOptionPane.showMessageDialog(Options.this, s);
                            }
                        });
                    }
                }
            });
        }
        else
        {            
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            String dir = System.getProperty("user.home");
            File file = new File(dir);                        
            jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
            jFileChooser.setCurrentDirectory(file);
            int ret = jFileChooser.showSaveDialog(topui);
            if (ret == JFileChooser.APPROVE_OPTION) {
                file = jFileChooser.getSelectedFile();
                if(file!=null){
                    AppPreferences.exportPreferences(file);
                }

            }
        }        
    }
    
    private void importPreferences(){
        if(AppPreferences.isJavaFXReady())
        {
            // Same thread hand-off as for export: choose on the FX thread, then confirm and import
            // on the Swing thread.
            Platform.runLater(new Runnable() {
                @Override public void run() {
                    try{
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.setInitialFileName("CTEPreferences.xml");
                        final File file = fileChooser.showOpenDialog(null);
                        if(file!=null){
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override public void run() {
                                    ResourceBundle messages = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
                                    // OK_CANCEL_OPTION returns OK_OPTION, which has the same value
                                    // as YES_OPTION, so this check accepts OK.
                                    int i=JOptionPane.showConfirmDialog(Options.this, messages.getString("IMPORT SETTINGS"), "", JOptionPane.OK_CANCEL_OPTION);
                                    if(i==JOptionPane.YES_OPTION){
                                        AppPreferences.importPreferences(file);
                                        // The process ends right after the import, so nothing
                                        // after this line runs in that branch.
                                        System.exit(0);
                                    }
                                }
                            });
                        }
                    }catch(Exception ex){
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                        @Override public void run() {
                            JOptionPane.showMessageDialog(Options.this, s);
                            }
                        });
                    }
                }
            });
        }
        else
        {            
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            String dir = System.getProperty("user.home");
            File file = new File(dir);
            jFileChooser.setSelectedFile(new File("CTEPreferences.xml"));
            jFileChooser.setCurrentDirectory(file);
            int ret = jFileChooser.showOpenDialog(topui);
            if (ret == JFileChooser.APPROVE_OPTION) {
                file = jFileChooser.getSelectedFile();
                if(file!=null){
                    ResourceBundle messages = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale());
                    // Confirmation is required because the import is followed immediately by
                    // exiting the application.
                    int i=JOptionPane.showConfirmDialog(this, messages.getString("IMPORT SETTINGS"), "", JOptionPane.OK_CANCEL_OPTION);
                    if(i==JOptionPane.YES_OPTION){
                        AppPreferences.importPreferences(file);                                    
                        System.exit(0);
                    }
                }
            }
        } 
    }
    
    /**
     * Shows the segmentation editor for elem, centred over the main view. The call blocks only if
     * the editor is modal, then returns its status.
     */
    public int showXMLElement(XMLElement elem)
    {
        SegmentationEditor dlg = new SegmentationEditor (topui, elem);
        java.awt.Dimension dlgSize = dlg.getPreferredSize ();
        java.awt.Dimension frmSize = topui.getSize ();
        java.awt.Point loc = topui.getLocation ();
        // Center the editor over the main view
        dlg.setLocation( (frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible (true);
        return dlg.getStatus ();
    }

    /**
     * Generate keyboard preferences panel.
     */
    private void setKeyMapPanel() {
        // Buttons are keyed by visible command text and compared case-insensitively, so the grid
        // lists commands alphabetically regardless of case. Two commands whose text differs only
        // in case, or is identical, share one key and the later button replaces the earlier one.
        buttonMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.toLowerCase().compareTo(o2.toLowerCase());
            }
        });

        // One column with as many rows as components. The first component must stay the HTML
        // export button, because shortcutsToHTML skips index 0 as the header and treats every
        // later button as a shortcut row.
        gridKeyMap = new JPanel();
        gridKeyMap.setLayout(new GridLayout(0, 1, 0, 0));
        gridKeyMap.setBorder(new EmptyBorder(new Insets(0, 5, 0, 10)));

        //HTML
        JButton toHTMLButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("DISPLAY KEYBOARD SHORTCUTS IN THE WEB BROWSER"));
        toHTMLButton.setFont(toHTMLButton.getFont().deriveFont(Font.BOLD));
        toHTMLButton.setHorizontalAlignment(SwingConstants.CENTER);
        toHTMLButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                shortcutsToHTML();
            }
        });
        gridKeyMap.add(toHTMLButton);

        //WORKFLOW TRANS
        JMenuItem mitem = topui.getWorkflowView().addItem;
        createKeyStrokeButton("k1", mitem);
        mitem = topui.getWorkflowView().addItemGoToUntranslated;
        createKeyStrokeButton("k52", mitem);
        mitem = topui.getWorkflowView().addCheckedItem;
        createKeyStrokeButton("k81", mitem);
        mitem = topui.getWorkflowView().addCheckedItemGoToUchecked;
        createKeyStrokeButton("k82", mitem);
        // The delete-segment item is found by menu position, so the item at index 4 only gets a
        // button when its name confirms it is the delete-segment item. A reordered Action menu
        // then drops the button instead of binding the wrong item.
        mitem = topui.getWorkflowView().getActionMenu().getItem(4);//delete seg
        if (mitem != null) {
            String n = mitem.getName();
            if (n != null && n.equals("MenuTransActionDeleteSegment")) {
                createKeyStrokeButton("k107", mitem);
            }
        }
        mitem = topui.getWorkflowView().nextItem;
        createKeyStrokeButton("k2", mitem);
        mitem = topui.getWorkflowView().previousItem;
        createKeyStrokeButton("k3", mitem);
        mitem = topui.getWorkflowView().joinItem;
        createKeyStrokeButton("k4", mitem);
        mitem = topui.getWorkflowView().splitItem;
        createKeyStrokeButton("k5", mitem);
        mitem = topui.getProjectView().previewItem;
        createKeyStrokeButton("k6", mitem);
        mitem = topui.getWorkflowView().firstFuzzyItem;
        createKeyStrokeButton("k7", mitem);
        mitem = topui.getWorkflowView().secondFuzzyItem;
        createKeyStrokeButton("k8", mitem);
        mitem = topui.getWorkflowView().thirdFuzzyItem;
        createKeyStrokeButton("k9", mitem);
        mitem = topui.getWorkflowView().autoMatchItem;
        createKeyStrokeButton("k10", mitem);
        mitem = topui.getWorkflowView().subsegmentItem;
        createKeyStrokeButton("k11", mitem);
        mitem = topui.getWorkflowView().machineItem;
        createKeyStrokeButton("k12", mitem);
        mitem = topui.getWorkflowView().transferSourceItem;
        createKeyStrokeButton("k13", mitem);
        mitem = topui.getWorkflowView().transferDeepLItem;
        createKeyStrokeButton("k111", mitem);
        mitem = topui.getWorkflowView().transferGTItem;
        createKeyStrokeButton("k14", mitem);
        mitem = topui.getWorkflowView().transferBingItem;
        createKeyStrokeButton("k15", mitem);
        mitem = topui.getWorkflowView().transferWatsonItem;
        createKeyStrokeButton("k114", mitem);
        mitem = topui.getWorkflowView().transferAmazonItem;
        createKeyStrokeButton("k117", mitem);
        // Registering the same item again replaces the earlier map entry under the same text, so
        // the grid still shows a single button for it.
        mitem = topui.getWorkflowView().transferBingItem;
        createKeyStrokeButton("k15", mitem);
        mitem = topui.getWorkflowView().transferMyMemoryItem;
        createKeyStrokeButton("k16", mitem);
        mitem = topui.getWorkflowView().transferYandexItem;
        createKeyStrokeButton("k98", mitem);
        mitem = topui.getWorkflowView().transferWebMTItem;
        createKeyStrokeButton("k110", mitem);
        mitem = topui.getWorkflowView().tagsItem;
        createKeyStrokeButton("k17", mitem);
        mitem = topui.getWorkflowView().currentTagItem;
        createKeyStrokeButton("k18", mitem);
        mitem = topui.getWorkflowView().hideTagDetailsMenu;
        createKeyStrokeButton("k97", mitem);
        mitem = topui.getWorkflowView().hideBoundaryTagsMenu;
        createKeyStrokeButton("k104", mitem);
        mitem = topui.getWorkflowView().mergeNeighboringMenu;
        createKeyStrokeButton("k105", mitem);
        mitem = topui.getResourceView().replaceCharsItem;
        createKeyStrokeButton("k19", mitem);
        mitem = topui.getResourceView().transferPlaceablesItem;
        createKeyStrokeButton("k20", mitem);
        mitem = topui.getResourceView().addPlaceableItem;
        createKeyStrokeButton("k21", mitem);
        mitem = topui.getWorkflowView().translateSegmentItem;
        createKeyStrokeButton("k25", mitem);

        mitem = topui.getWorkflowView().addTermMemoryItem;
        createKeyStrokeButton("k26", mitem);
        mitem = topui.getWorkflowView().addTermResourceItem;
        createKeyStrokeButton("k27", mitem);
        mitem = topui.getWorkflowView().altTranslationItem;
        createKeyStrokeButton("k28", mitem);
        mitem = topui.getWorkflowView().noteItem;
        createKeyStrokeButton("k29", mitem);
        mitem = topui.getWorkflowView().bookmarkItem;
        createKeyStrokeButton("k30", mitem);

        //MENU MEMORY
        mitem = topui.getMemoryView().openMemoryItem;
        createKeyStrokeButton("k32", mitem);
        mitem = topui.getMemoryView().saveMemoriesItem;
        createKeyStrokeButton("k33", mitem);

        //MENU EDIT
        mitem = topui.menuItemSearchOptions;
        createKeyStrokeButton("k34", mitem);
        mitem = topui.menuQuickSearch;
        createKeyStrokeButton("k95", mitem);
        mitem = topui.menuItemLookUpPage;
        createKeyStrokeButton("k108", mitem);
        mitem = topui.wordSelectionItem;
        createKeyStrokeButton("k35", mitem);

        mitem = topui.getResourceView().textShortcutsItem;
        createKeyStrokeButton("k36", mitem);
        mitem = topui.getResourceView().addAbbreviationItem;
        createKeyStrokeButton("k91", mitem);
        mitem = topui.clipboardHistoryItem;
        createKeyStrokeButton("k37", mitem);

        mitem = topui.menuItemBold;
        createKeyStrokeButton("k99", mitem);
        mitem = topui.menuItemItalic;
        createKeyStrokeButton("k100", mitem);
        mitem = topui.menuItemUnderline;
        createKeyStrokeButton("k101", mitem);
        mitem = topui.menuItemSubscript;
        createKeyStrokeButton("k102", mitem);
        mitem = topui.menuItemSuperscript;
        createKeyStrokeButton("k103", mitem);
        mitem = topui.menuItemHighlight;
        createKeyStrokeButton("k115", mitem);

        mitem = topui.menuItemtoUpper;
        createKeyStrokeButton("k38", mitem);
        // Same item as above; the map entry is replaced, not duplicated.
        mitem = topui.menuItemtoUpper;
        createKeyStrokeButton("k38", mitem);
        mitem = topui.menuItemtoLower;
        createKeyStrokeButton("k39", mitem);

        mitem = topui.removeCharsItem;
        createKeyStrokeButton("k40", mitem);
        mitem = topui.removeCharsToLeftItem;
        createKeyStrokeButton("k41", mitem);
        mitem = topui.removeTagsItem;
        createKeyStrokeButton("k42", mitem);
        mitem = topui.deleteToEndItem;
        createKeyStrokeButton("k43", mitem);
        mitem = topui.transposeWordsToRightItem;
        createKeyStrokeButton("k44", mitem);
        mitem = topui.transposeWordsToLeftItem;
        createKeyStrokeButton("k45", mitem);
        mitem = topui.insertNonBreakingSpaceItem;
        createKeyStrokeButton("k61", mitem);
        mitem = topui.insertNonBreakingHyphenItem;
        createKeyStrokeButton("k68", mitem);
        mitem = topui.insertSoftReturn;
        createKeyStrokeButton("k88", mitem);
        mitem = topui.surroundWithCharsItem;
        createKeyStrokeButton("k69", mitem);
        mitem = topui.surroundWithCharsItem2;
        createKeyStrokeButton("k79", mitem);
        mitem = topui.surroundWithCharsItem3;
        createKeyStrokeButton("k96", mitem);
        mitem = topui.getProjectView().newProjectItem;
        createKeyStrokeButton("k46", mitem);
        mitem = topui.getProjectView().openProjectFolderItem;
        createKeyStrokeButton("k47", mitem);
        mitem = topui.getProjectView().documentsItem;
        createKeyStrokeButton("k48", mitem);
        mitem = topui.getProjectView().exportCurrentDocumentItem;
        createKeyStrokeButton("k49", mitem);
        mitem = topui.getProjectView().saveProjectItem;
        createKeyStrokeButton("k50", mitem);
        mitem = topui.getProjectView().menuItemExit;
        // The exit item can be null, so it is skipped here; every other item passed to
        // createKeyStrokeButton must be non-null, or reading its text throws.
        if (mitem != null) {
            createKeyStrokeButton("k51", mitem);
        }

        //MENU VIEW
        mitem = topui.menuItemLookUpAtDefault;
        createKeyStrokeButton("k106", mitem);
        mitem = topui.menuItemLookUpAtResource;
        createKeyStrokeButton("k72", mitem);
        mitem = topui.menuItemLookUpAtProjectSource;
        createKeyStrokeButton("k73", mitem);
        mitem = topui.menuItemLookUpAtProjectTarget;
        createKeyStrokeButton("k74", mitem);
        mitem = topui.menuItemLookUpAtTMSource;
        createKeyStrokeButton("k75", mitem);
        mitem = topui.menuItemLookUpAtTMTarget;
        createKeyStrokeButton("k76", mitem);
        mitem = topui.menuItemLookUpAtDBSource;
        createKeyStrokeButton("k77", mitem);
        mitem = topui.menuItemLookUpAtDBTarget;
        createKeyStrokeButton("k78", mitem);
        mitem = topui.menuItemLookUpAtMTService;
        createKeyStrokeButton("k85", mitem);
        mitem = topui.menuItemLookUpAtGlossaries;
        createKeyStrokeButton("k94", mitem);
        mitem = topui.menuItemLookUpDesktop;
        createKeyStrokeButton("k83", mitem);

        mitem = topui.getResourceView().newDocumentItem;
        createKeyStrokeButton("k53", mitem);
        mitem = topui.getResourceView().openImageDocumentItem;
        createKeyStrokeButton("k55", mitem);
        mitem = topui.getResourceView().printItem;
        createKeyStrokeButton("k56", mitem);

        mitem = topui.closeTabItem;
        createKeyStrokeButton("k57", mitem);
        mitem = topui.closeTabsItem;
        createKeyStrokeButton("k58", mitem);
        mitem = topui.nextTabItem;
        createKeyStrokeButton("k59", mitem);
        mitem = topui.previousTabItem;
        createKeyStrokeButton("k60", mitem);
        mitem = topui.focusTabItem;
        createKeyStrokeButton("k84", mitem);

        HunSpellChecker spell = topui.getSpellChecker();
        // Without a spell checker, its two shortcut buttons are left out of the dialog.
        if (spell != null) {
            mitem = spell.spellShowItem;
            createKeyStrokeButton("k67", mitem);

            mitem = spell.spellReplaceItem;
            createKeyStrokeButton("k62", mitem);
        }

        mitem = topui.menuItemFullScreen;
        createKeyStrokeButton("k64", mitem);

        // remove from autocompletion list (no menu item)
        JButton keyButton = new JButton();
        keyButton.setHorizontalAlignment(SwingConstants.LEFT);
        keyButton.setActionCommand("k65");
        keyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                key_actionPerformed(e, null);
                // Rebuilt after the key dialog closes so the label shows any newly assigned
                // shortcut.
                setKeyStrokeTextForButton(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("REMOVE FROM AUTOCOMPLETION LIST"), button);
            }
        });
        setKeyStrokeTextForButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("REMOVE FROM AUTOCOMPLETION LIST"), keyButton);
        buttonMap.put(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("REMOVE FROM AUTOCOMPLETION LIST"), keyButton);
        keyButton.setName(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("REMOVE FROM AUTOCOMPLETION LIST"));
        
        //TAG CHECKER
        mitem = topui.getWorkflowView().mouseTagsMenu;
        createKeyStrokeButton("k66", mitem);

        mitem = topui.getWorkflowView().menuItemAutoComplete;
        createKeyStrokeButton("k70", mitem);
        mitem = topui.adjustEndPunctuationItem;
        createKeyStrokeButton("k71", mitem);
        mitem = topui.adjustStartPunctuationItem;
        createKeyStrokeButton("k113", mitem);
        mitem = topui.cycleFocusItem;
        createKeyStrokeButton("k80", mitem);
        mitem = topui.requestTargetWindowFocusItem;
        createKeyStrokeButton("k89", mitem);

        mitem = topui.menuItemZoomPlus;
        createKeyStrokeButton("k86", mitem);
        mitem = topui.menuItemZoomMinus;
        createKeyStrokeButton("k87", mitem);

        //PROJECT GLOSSARY
        mitem = topui.getResourceView().reloadGloss;
        createKeyStrokeButton("k90", mitem);
        //QA
        mitem = topui.getQAView().repeatQAMenuItem;
        createKeyStrokeButton("k92", mitem);
        //STATS
        mitem = topui.getStatisticsView().pStatisticsMenuItem;
        createKeyStrokeButton("k93", mitem);
        //SEGMENTATION
        mitem = topui.allSegmentsBox;
        createKeyStrokeButton("k109", mitem);

        mitem = topui.menuHideToolBars;
        createKeyStrokeButton("k112", mitem);

        mitem = topui.menuShowInvisibleChars;
        createKeyStrokeButton("k116", mitem);

        mitem = topui.acceptAll;
        createKeyStrokeButton("k118", mitem);
        mitem = topui.rejectAll;
        createKeyStrokeButton("k119", mitem);

        mitem = topui.getWorkflowView().transferAIItem;
        createKeyStrokeButton("k120", mitem);

        mitem = topui.goToCharacterItem;
        createKeyStrokeButton("k121", mitem);

        mitem = topui.getWorkflowView().talkToAIItem;
        createKeyStrokeButton("k122", mitem);

        // add buttons to the grid panel
        for (Map.Entry<String, JButton> entry : buttonMap.entrySet()) {
            JButton button = entry.getValue();
            gridKeyMap.add(button);
        }

    }

    /**
     * Dialog for setting keyboard shortcuts.
     *
     * @param e the button event, whose action command is the shortcut key
     * @param comp the menu item of the shortcut, or null
     */
    private void key_actionPerformed(ActionEvent e, JComponent comp) {
        // The action command of the pressed button, such as "k35", tells the key dialog which
        // preference key to edit.
        KeyPreferences dlg = new KeyPreferences(topui,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("KEYBOARD SHORTCUTS"), e.getActionCommand(), comp);
        // Centres the key dialog over this dialog in screen coordinates. For example, a 600x400
        // dialog at (100,50) and a 300x200 key dialog give (250,150). The offset is negative when
        // the key dialog is larger.
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        // getLocationOnScreen throws if this dialog is not showing, so this is only called from
        // its visible buttons.
        Point loc = getLocationOnScreen();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    /**
     * Get shortcut from a prefs string in readable form.
     *
     * @param keyCode the code of key stroke
     * @return readable key stroke depending on system default
     */
    public static String getShortcutComboString(final String keyCode) {
        StringBuilder sb = new StringBuilder();
        KeyStroke ks = KeyPreferences.getKeyStroke(keyCode);
        if (ks != null) {
            int k = ks.getKeyCode();
            int m = ks.getModifiers();
            String mods = KeyEvent.getKeyModifiersText(m);
            if (mods != null && !mods.isEmpty()) {
                sb.append(mods);
                sb.append('+');
            }
            sb.append(KeyEvent.getKeyText(k));
        }
        return sb.toString();
    }

    /**
     * Set button text and name, showing the shortcut stored under the
     * button's action command (e.g. "k35").
     *
     * @param s the command text
     * @param comp the button
     */
    private void setKeyStrokeTextForButton(String s, JButton comp) {
        // HTML text lets the label carry a left margin and show the shortcut in bold after the
        // command text.
        StringBuilder sb = new StringBuilder("<html><body style=\"margin:0px 0px 0px 10px;\">");
        sb.append(s);
        KeyStroke ks = KeyPreferences.getKeyStroke(comp.getActionCommand());
        if (ks != null) {
            sb.append(" &nbsp;<b>");
            int k = ks.getKeyCode();
            int m = ks.getModifiers();
            String mods = KeyEvent.getKeyModifiersText(m);
            if (mods != null && !mods.isEmpty()) {
                sb.append(mods);
                sb.append('+');
            }
            sb.append(KeyEvent.getKeyText(k));
            sb.append("</b>");
        }
        sb.append("</body></html>");
        comp.setText(sb.toString());
        // The plain command text is stored as the name, because shortcutsToHTML reads the name to
        // fill its Command column without the HTML markup.
        comp.setName(s);

    }

    /**
     * Utility method to generate shortcut buttons
     *
     * @param keystrokeString like k35
     * @param mitem the menu item
     */
    private void createKeyStrokeButton(String keystrokeString, JMenuItem mitem) {
        JButton keyButton = new JButton();
        keyButton.setHorizontalAlignment(SwingConstants.LEFT);
        keyButton.setActionCommand(keystrokeString);
        // The item is kept on the button so the listener can reread its text after the shortcut
        // changes.
        keyButton.putClientProperty("item", mitem);
        keyButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                JButton button = (JButton) e.getSource();
                JMenuItem menu = (JMenuItem) button.getClientProperty("item");
                key_actionPerformed(e, menu);
                // The label is rebuilt after the modal key dialog returns, so it reflects whatever
                // shortcut was saved there.
                setKeyStrokeTextForButton(menu.getText(), button);
            }
        });
        setKeyStrokeTextForButton(mitem.getText(), keyButton);
        buttonMap.put(mitem.getText(), keyButton);
    }

    /**
     * Writes a two-column table of commands and shortcuts to a temporary HTML file and opens it in
     * the system browser. The file is deleted when the JVM exits.
     */
    private void shortcutsToHTML() {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><table border=1 cellpadding=4 cellspacing=4>");
        sb.append("<tr>");
        sb.append("<td align=center><b>");
        sb.append("Command");
        sb.append("</b></td>");
        sb.append("<td align=center><b>");
        sb.append("Shortcut");
        sb.append("</b></td>");
        sb.append("</tr>");

        Component[] comps = gridKeyMap.getComponents();
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            // Index 0 is the export button itself, not a shortcut, so it is skipped.
            if (i > 0 && comp instanceof JButton) {
                sb.append("<tr>");

                sb.append("<td>");
                JButton button = (JButton) comp;
                sb.append(button.getName());
                sb.append("</td>");

                KeyStroke ks = KeyPreferences.getKeyStroke(button.getActionCommand());
                // A command with no shortcut gets a row with only the Command cell.
                if (ks != null) {
                    sb.append("<td>");
                    int k = ks.getKeyCode();
                    int m = ks.getModifiers();
                    String mods = KeyEvent.getKeyModifiersText(m);
                    if (mods != null && !mods.isEmpty()) {
                        sb.append(mods);
                        sb.append('+');
                    }
                    sb.append(KeyEvent.getKeyText(k));
                    sb.append("</td>");
                }
                sb.append("</tr>");
            }
        }

        sb.append("</body></table></html>");
        File f = null;
        FileOutputStream fos = null;
        try {
            f = File.createTempFile("tmp", ".html");
            f.deleteOnExit();
            Charset charset = Charset.forName("UTF-8");
            CharsetEncoder encoder = charset.newEncoder();
            // Characters UTF-8 cannot encode are replaced instead of failing the export; this
            // matches the charset declared in the page head.
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            fos = new FileOutputStream(f);
            FileChannel fc = fos.getChannel();
            CharBuffer cb = CharBuffer.wrap(sb);
            ByteBuffer bb = encoder.encode(cb);
            fc.write(bb);
            // The stream is closed here and again in finally. Closing twice has no further effect,
            // so a normal path gives no error.
            fos.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                // If createTempFile throws, fos is still null here and this call throws
                // NullPointerException from the finally block.
                fos.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        topui.getResourceView();
        // f is null if creating the temporary file failed, so this line throws in that case too.
        ResourceView.browse(f.toURI());
    }
}
