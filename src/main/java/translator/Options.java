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
}
