/*
 * Runs quality-assurance checks over the translation units of the open XLIFF, TTX or TMX document
 * and shows the flagged units as a filtered segment list. Each menu action first calls initQA to
 * clear the previous result, then one check method, then showQAResults and projectToSave. Every
 * check picks a per-format loop that attaches an Issue to each flagged unit, or for TMX stores it
 * in the static issuesTMX map. The loop adds the unit to tunitsFilter, or to tunitsSetFilter while
 * a combined run is active. Each check also appends a numeric code to lastFilters so that
 * repeatLastQA can run the same sequence again.
 */
package translator.qa;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import javafx.application.Platform;
import javafx.stage.FileChooser;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import translator.AppPreferences;
import translator.KeyPreferences;
import translator.MainView;
import translator.ProjectView;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.util.Iterator;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.border.EmptyBorder;
import translator.Spellcheckable;
import translator.hunspell.HunSpellChecker;
import translator.tmx.TMX;
import translator.ttx.TTX;
import translator.ui.GridPanel;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;
import translator.GlossaryResource;
import translator.ResourceView;
import translator.tmx.Memory;
import translator.tmx.MemoryView;
import translator.ttx.TTXUnit;
import translator.xliff.XLIFFUnit;
import java.util.Collection;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import translator.NumbersHelper;
import translator.Placeables;
import translator.TranslationUnitMap;
import translator.WorkflowView;
import translator.XMLElement;
import translator.tmx.TMXUnit;
import translator.tmx.TMXUnitVariant;
import translator.tmx.TMXView;
import java.util.HashSet;
import java.util.Stack;
import translator.XMLHelper;
import translator.Project;
import translator.TranslationUnit;
import java.util.Map;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class QAView {

    /**
     * Main window. It supplies the project, memory, resource, source and spell-checker views, and
     * it is the parent of every dialog and message box shown here.
     */
    private MainView topui;
    /**
     * Built once by setQAMenu during construction and handed out by getMenu.
     */
    private JMenu QAMenu;
    /**
     * Kept as a field, unlike the other items. Its accelerator comes from the key preferences, and
     * the item is triggered by repeatLastQA.
     */
    public JMenuItem repeatQAMenuItem;
    private ProjectView prview;
    /**
     * Units flagged by the current run, in the order they were found. Single checks append here
     * directly, and showQAResults hands this list to the project. One check can add the same unit
     * more than once, as nonTranslatablesXliff does once for each missing fragment.
     */
    private List tunitsFilter;
    /**
     * Non-null only during Check All and repeatLastQA. While it is set, every check adds to it
     * instead of tunitsFilter, so a unit flagged by several checks appears once, in first-flagged
     * order. The set is copied into tunitsFilter afterwards.
     */
    private LinkedHashSet tunitsSetFilter;
    /**
     * True only while one of the four space-check menu actions runs, so that showQAResults
     * switches on the display of invisible characters.
     */
    private boolean spacesCheck;
    /**
     * TMX units get no issue list through addIssue here, so TMX checks keep a list of Issue
     * objects per TMXUnit in this map. It is static and shared through getTMXIssuesMap. initQA
     * replaces it with an empty map only when a TMX document is open, so the TMX loops rely on
     * initQA having run first.
     */
    private static HashMap issuesTMX;

    /**
     * Numeric codes of the checks run since the last initQA, in run order. repeatLastQA maps each
     * code back to its check method, from 1 for tags to 24 for quotation marks.
     */
    private List lastFilters;
    /**
     * The conformity and term checks set this to false before showing their modal dialog. Only
     * that dialog's Start button or the Enter key sets it to true. Closing the dialog any other
     * way leaves it false, and the check then returns false.
     */
    private boolean checkStart;

    /**
     * Creates a new instance of QAView
     */
    public QAView(MainView topui) {
	// The project view is fetched once here and reused by every check to reach the current
	// project.
	this.topui = topui;
	this.prview = topui.getProjectView();
	// Starts empty rather than null, because initQA and showQAResults call methods on it
	// unconditionally.
	this.tunitsFilter = new ArrayList();

	// The whole menu is built eagerly, so getMenu returns a complete menu right after
	// construction.
	setQAMenu();

    }

    public JMenu getMenu() {
	return QAMenu;
    }

    /**
     * Builds the QA menu. Most items run the same sequence: initQA, one check, showQAResults,
     * projectToSave. Check All opens a selection dialog instead, and the word-list items first ask
     * for a file.
     */
    private void setQAMenu() {
	// QA menu setup
	QAMenu = new JMenu("QA");

	// For this item and the other boolean checks, results are shown only when the check returns
	// true. A check returns false when the document type is unsupported or its selection dialog
	// was closed without Start.
	JMenuItem transConformityMenu = new JMenuItem(
		ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
			.getString("TRANSLATION CONFORMITY CHECK"));
	transConformityMenu.setName("MenuQATranslationConformityCheck");
	transConformityMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		if (translationConformityCheck()) {
		    showQAResults();
		    projectToSave();
		}
	    }
	});
	JMenuItem transCheckMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION CONSISTENCY CHECK"));
	transCheckMenu.setName("MenuQATranslationConsistencyCheck");
	transCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		if (translationConsistencyCheck()) {
		    showQAResults();
		    projectToSave();
		}
	    }
	});
	// The label joins two bundle strings: the check name followed by the resource kind in
	// parentheses.
	JMenuItem termsMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
			.getString("FRAGMENTS CONSISTENCY CHECK") + " (" + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
					.getString("MEMORY") + ")");
	termsMenu.setName("MenuQATermsConsistencyCheckMemory");
	termsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		if (termMemoryCheck()) {
		    showQAResults();
		    projectToSave();
		}
	    }
	});
	JMenuItem termsMenu2 = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("TERMS CONSISTENCY CHECK") + " (" + ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
				.getString("GLOSSARY") + ")");
	termsMenu2.setName("MenuQATermsConsistencyCheckGlossary");
	termsMenu2.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		if (termGlossaryCheck()) {
		    showQAResults();
		    projectToSave();
		}
	    }
	});

	// nonTranslatablesCheck returns false for anything other than XLIFF.
	JMenuItem nontranslatablesCheckMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("NON-TRANSLATABLE FRAGMENTS CHECK"));
	nontranslatablesCheckMenu.setName("MenuQANontranslatableFragmentsCheck");
	nontranslatablesCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		if (nonTranslatablesCheck()) {
		    showQAResults();
		    projectToSave();
		} else {
		    // On a false return this item reports the unsupported type itself and resets the
		    // segment filter, because showQAResults does not run.
		    JOptionPane.showMessageDialog(topui,
			    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
				    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
		    topui.resetSegmentsFilter();
		}
	    }
	});

	// The tag, space, number and similar checks return nothing, so results are always shown
	// afterwards. With nothing flagged, that is the success message.
	JMenuItem tagsMenu = new JMenuItem(
		ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS CHECK"));
	tagsMenu.setName("MenuQATagsCheck");
	tagsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		tagsCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem spaceLMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LEADING SPACES CHECK"));
	spaceLMenu.setName("MenuQALeadingSpacesCheck");
	spaceLMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		// spacesCheck must be set before showQAResults runs and cleared afterwards. It is the only
		// signal that makes the results view show invisible characters.
		spacesCheck = true;
		initQA();
		spaceLeadingCheck();
		showQAResults();
		projectToSave();
		spacesCheck = false;
	    }
	});

	JMenuItem spaceTMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRAILING SPACES CHECK"));
	spaceTMenu.setName("MenuQATrailingSpacesCheck");
	spaceTMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		spacesCheck = true;
		initQA();
		spaceTrailingCheck();
		showQAResults();
		projectToSave();
		spacesCheck = false;
	    }
	});

	JMenuItem spaceDoubleMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE SPACES CHECK"));
	spaceDoubleMenu.setName("MenuQADoubleSpacesCheck");
	spaceDoubleMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		spacesCheck = true;
		initQA();
		spaceDoubleCheck();
		showQAResults();
		projectToSave();
		spacesCheck = false;
	    }
	});

	JMenuItem spaceAtTagsMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AT TAGS SPACES CHECK"));
	spaceAtTagsMenu.setName("MenuQAAtTagSpacesCheck");
	spaceAtTagsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		spacesCheck = true;
		initQA();
		spaceAtTagsCheck();
		showQAResults();
		projectToSave();
		spacesCheck = false;
	    }
	});

	JMenuItem digitsMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NUMBERS CHECK"));
	digitsMenu.setName("MenuQANumbersCheck");
	digitsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		digitsCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem emptySegsMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EMPTY SEGMENTS CHECK"));
	emptySegsMenu.setName("MenuQAEmptySegsCheck");
	emptySegsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		emptySegmentsCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem sameSegsMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SAME AS SOURCE CHECK"));
	sameSegsMenu.setName("MenuQATargetSameAsSourceCheck");
	sameSegsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		sameSegmentsCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem sameSourceDifferentTargetMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAME SOURCE WITH DIFFERENT TARGET CHECK"));
	sameSourceDifferentTargetMenu.setName("MenuQASameSourceDifferentTargetCheck");
	sameSourceDifferentTargetMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		sameSourceDifferentTargetCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem sameTargetDifferentSourceMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAME TARGET WITH DIFFERENT SOURCE CHECK"));
	sameTargetDifferentSourceMenu.setName("MenuQASameTargetDifferentSourceCheck");
	sameTargetDifferentSourceMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		sameTargetDifferentSourceCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem endPunctMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("END PUNCTUATION CHECK"));
	endPunctMenu.setName("MenuQAEndPunctuationCheck");
	endPunctMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		endPunctuationCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem caseCheckMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INITIAL CAPITALIZATION CHECK"));
	caseCheckMenu.setName("MenuQAInitialCapitalizationCheck");
	caseCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		capitalizationCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem doubleWordsCheckMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS CHECK"));
	doubleWordsCheckMenu.setName("MenuQADoubleWordsCheck");
	doubleWordsCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		doubleWordsCheck();
		showQAResults();
		projectToSave();
	    }
	});

	// This item and the next share one bundle label and differ only in the appended unit: percent
	// here, characters in the next.
	JMenuItem lengthDifferenceCheckMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK") + " (%)");
	lengthDifferenceCheckMenu.setName("MenuQALengthDifferenceCheck");
	lengthDifferenceCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		lengthDifferenceCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem lengthDifferenceCheckCharsMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK") + " (chars)");
	lengthDifferenceCheckCharsMenu.setName("MenuQALengthDifferenceCharsCheck");
	lengthDifferenceCheckCharsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		lengthDifferenceCheckChars();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem maximumLengthCheckMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MAXIMUM SEGMENT LENGTH CHECK"));
	maximumLengthCheckMenu.setName("MenuQAMaximumLengthCheck");
	maximumLengthCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		maxLengthCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem spellCheckMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
			.getString("CHECK SPELLING IN TARGET SEGMENTS"));
	spellCheckMenu.setName("MenuQACheckSpellingInTargetSegs");
	spellCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		spellCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem bracketsMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BRACKETS CHECK"));
	bracketsMenu.setName("MenuQABracketsCheck");
	bracketsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		bracketsCheck();
		showQAResults();
		projectToSave();
	    }
	});

	JMenuItem quotesMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QUOTATION MARKS CHECK"));
	quotesMenu.setName("MenuQABracketsCheck");
	quotesMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		quotesCheck();
		showQAResults();
		projectToSave();
	    }
	});

	// Check All does not call initQA here. The dialog calls it only when OK is pressed, so Cancel
	// keeps the previous results and lastFilters.
	JMenuItem allMenu = new JMenuItem(
		ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK ALL"));
	allMenu.setName("MenuQACheckAll");
	allMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		showCheckAllDialog();
	    }
	});

	JMenu listMenu = new JMenu(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORD LISTS"));
	listMenu.setName("MenuQAWordLists");
	// The four word-list items share one flow. They pick a file, turn it into one alternation
	// regex with readStream, then call blacklistCheck. Here language is true, so source text is
	// searched, and hit is true, so units where a listed word occurs are flagged.
	JMenuItem whitelistSourceMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("CHECK SOURCE SEGMENTS FOR WORDS") + "...");
	whitelistSourceMenuItem.setName("MenuQAWordListsCheckSource");
	whitelistSourceMenuItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		// With JavaFX available, the FileChooser is shown on the JavaFX thread through
		// Platform.runLater. The chosen file is then passed back to the Swing event thread before
		// any Swing component or project state is touched.
		if (AppPreferences.isJavaFXReady()){
		    Platform.runLater(new Runnable() {
			@Override
			public void run() {
			    try {
				final File file;
				FileChooser fileChooser = new FileChooser();
				File f = new File(AppPreferences.QAwordlistDir);
				// Only an existing directory from the preference is used as the starting folder.
				// Otherwise the chooser opens at its default location.
				if (f != null && f.exists() && f.isDirectory()) {
				    fileChooser.setInitialDirectory(f);
				}
				file = fileChooser.showOpenDialog(null);
				if (file != null) {
				    // send it on AWT event queue
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    // The chosen folder is stored in the preference so that the next word-list
					    // dialog starts there.
					    AppPreferences.QAwordlistDir = file.getParent();
            				    String s = readStream(file, AppPreferences.en);
            				    // readStream returns an empty string for a file with only comments
            				    // or blank lines, and then nothing runs. initQA is skipped as
            				    // well, so the earlier results and lastFilters stay as they were.
            				    if (s != null && s.length() > 0) {
            				    	initQA();
            				    	blacklistCheck(s, true, true);
            				    	showQAResults();
            				    	projectToSave();
            				    }
					}
				    });
				}
			    } catch (Exception ex) {
				// Exceptions raised on the JavaFX side are shown on the Swing thread through
				// invokeLater, since JOptionPane is a Swing component.
				final String s = ex.getMessage();
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					JOptionPane.showMessageDialog(topui, s);
				    }
				});
			    }
			}
		    });
		}else {
		    // The Swing fallback runs entirely on the event thread. Setting an empty selected file
		    // clears any file name left from an earlier use of a chooser.
		    JFileChooser jFileChooser = new JFileChooser();
		    jFileChooser.setSelectedFile(new File(""));
		    jFileChooser.setCurrentDirectory(new File(AppPreferences.QAwordlistDir));
		    jFileChooser.repaint();
		    int opt = jFileChooser.showOpenDialog(topui);
		    if (opt == JFileChooser.APPROVE_OPTION) {
			File file = jFileChooser.getSelectedFile();
			AppPreferences.QAwordlistDir = file.getParent();
			String s = readStream(file, AppPreferences.en);
			if (s != null && s.length() > 0) {
			    initQA();
			    blacklistCheck(s, true, true);
			    showQAResults();
			    projectToSave();
			}
		    }
		}
	    }
	});

	// Same flow as the source item, with language false so that the target text is searched.
	JMenuItem whitelistTargetMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("CHECK TARGET SEGMENTS FOR WORDS") + "...");
	whitelistTargetMenuItem.setName("MenuQAWordListsCheckTarget");
	whitelistTargetMenuItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (AppPreferences.isJavaFXReady()){
		    Platform.runLater(new Runnable() {
			@Override
			public void run() {
			    try {
				final File file;
				FileChooser fileChooser = new FileChooser();
				File f = new File(AppPreferences.QAwordlistDir);
				if (f != null && f.exists() && f.isDirectory()) {
				    fileChooser.setInitialDirectory(f);
				}
				file = fileChooser.showOpenDialog(null);
				if (file != null) {
				    // send it on AWT event queue
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    AppPreferences.QAwordlistDir = file.getParent();
            				    String s = readStream(file, AppPreferences.en);
            				    if (s != null && s.length() > 0) {
            				    	initQA();
            				    	blacklistCheck(s, false, true);
            				    	showQAResults();
            				    	projectToSave();
            				    }
					}
				    });
				}
			    } catch (Exception ex) {
				final String s = ex.getMessage();
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					JOptionPane.showMessageDialog(topui, s);
				    }
				});
			    }
			}
		    });

		}else {
		    JFileChooser jFileChooser = new JFileChooser();
		    jFileChooser.setSelectedFile(new File(""));
		    jFileChooser.setCurrentDirectory(new File(AppPreferences.QAwordlistDir));
		    jFileChooser.repaint();
		    int opt = jFileChooser.showOpenDialog(topui);
		    if (opt == JFileChooser.APPROVE_OPTION) {
			File file = jFileChooser.getSelectedFile();
			AppPreferences.QAwordlistDir = file.getParent();
			String s = readStream(file, AppPreferences.en);
			if (s != null && s.length() > 0) {
			    initQA();
			    blacklistCheck(s, false, true);
			    showQAResults();
			    projectToSave();
			}
		    }
		}
	    }
	});

	// hit false reverses the test: a unit is flagged when no listed word occurs in its source
	// text.
	JMenuItem blacklistSourceMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("CHECK SOURCE SEGMENTS FOR MISSING WORDS") + "...");
	blacklistSourceMenuItem.setName("MenuQAWordListsCheckSourceMissing");
	blacklistSourceMenuItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (AppPreferences.isJavaFXReady()){
		    Platform.runLater(new Runnable() {
			@Override
			public void run() {
			    try {
				final File file;
				FileChooser fileChooser = new FileChooser();
				File f = new File(AppPreferences.QAwordlistDir);
				if (f != null && f.exists() && f.isDirectory()) {
				    fileChooser.setInitialDirectory(f);
				}
				file = fileChooser.showOpenDialog(null);
				if (file != null) {
				    // send it on AWT event queue
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    AppPreferences.QAwordlistDir = file.getParent();
            				    String s = readStream(file, AppPreferences.en);
            				    if (s != null && s.length() > 0) {
            				    	initQA();
            				    	blacklistCheck(s, true, false);
            				    	showQAResults();
            				    	projectToSave();
            				    }
					}
				    });
				}
			    } catch (Exception ex) {
				final String s = ex.getMessage();
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					JOptionPane.showMessageDialog(topui, s);
				    }
				});
			    }
			}
		    });

		}else {
		    JFileChooser jFileChooser = new JFileChooser();
		    jFileChooser.setSelectedFile(new File(""));
		    jFileChooser.setCurrentDirectory(new File(AppPreferences.QAwordlistDir));
		    jFileChooser.repaint();
		    int opt = jFileChooser.showOpenDialog(topui);
		    if (opt == JFileChooser.APPROVE_OPTION) {
			File file = jFileChooser.getSelectedFile();
			AppPreferences.QAwordlistDir = file.getParent();
			String s = readStream(file, AppPreferences.en);
			if (s != null && s.length() > 0) {
			    initQA();
			    blacklistCheck(s, true, false);
			    showQAResults();
			    projectToSave();
			}
		    }
		}
	    }
	});

	// Target variant of the missing-words check: language false and hit false, so a unit is
	// flagged when its target contains none of the listed words.
	JMenuItem blacklistTargetMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("CHECK TARGET SEGMENTS FOR MISSING WORDS") + "...");
	blacklistTargetMenuItem.setName("MenuQAWordListsCheckTargetMissing");
	blacklistTargetMenuItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (AppPreferences.isJavaFXReady()){
		    Platform.runLater(new Runnable() {
			@Override
			public void run() {
			    try {
				final File file;
				FileChooser fileChooser = new FileChooser();
				File f = new File(AppPreferences.QAwordlistDir);
				if (f != null && f.exists() && f.isDirectory()) {
				    fileChooser.setInitialDirectory(f);
				}
				file = fileChooser.showOpenDialog(null);
				if (file != null) {
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    AppPreferences.QAwordlistDir = file.getParent();
            				    String s = readStream(file, AppPreferences.en);
            				    if (s != null && s.length() > 0) {
            				    	initQA();
            				    	blacklistCheck(s, false, false);
            				    	showQAResults();
            				    	projectToSave();
            				    }
					}
				    });
				}
			    } catch (Exception ex) {
				final String s = ex.getMessage();
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					JOptionPane.showMessageDialog(topui, s);
				    }
				});
			    }
			}
		    });

		}else {
		    JFileChooser jFileChooser = new JFileChooser();
		    jFileChooser.setSelectedFile(new File(""));
		    jFileChooser.setCurrentDirectory(new File(AppPreferences.QAwordlistDir));
		    jFileChooser.repaint();
		    int opt = jFileChooser.showOpenDialog(topui);
		    if (opt == JFileChooser.APPROVE_OPTION) {
			File file = jFileChooser.getSelectedFile();
			AppPreferences.QAwordlistDir = file.getParent();
			String s = readStream(file, AppPreferences.en);
			if (s != null && s.length() > 0) {
			    initQA();
			    blacklistCheck(s, false, false);
			    showQAResults();
			    projectToSave();
			}
		    }

		}
	    }
	});

	// Find-and-replace reads find=replace pairs with readStreamToMap instead of building a regex.
	// Unlike the word checks, it runs even when the map is empty; then nothing is replaced and the
	// success message appears.
	JMenuItem findAndReplaceSourceMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("FIND AND REPLACE IN SOURCE SEGMENTS") + "...");
	findAndReplaceSourceMenuItem.setName("MenuQAWordListsFindAndReplaceSource");
	findAndReplaceSourceMenuItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (AppPreferences.isJavaFXReady()){
		    Platform.runLater(new Runnable() {
			@Override
			public void run() {
			    try {
				final File file;
				FileChooser fileChooser = new FileChooser();
				File f = new File(AppPreferences.QAwordlistDir);
				if (f != null && f.exists() && f.isDirectory()) {
				    fileChooser.setInitialDirectory(f);
				}
				file = fileChooser.showOpenDialog(null);
				if (file != null) {
				    // send it on AWT event queue
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    AppPreferences.QAwordlistDir = file.getParent();
					    // Any read error inside readStreamToMap is printed, not thrown, so this
					    // path always proceeds with the map it gets back.
					    HashMap map = readStreamToMap(file, AppPreferences.en);
					    initQA();
					    findAndReplaceListCheck(map, true);
					    showQAResults();
					    projectToSave();
					}
				    });
				}
			    } catch (Exception ex) {
				final String s = ex.getMessage();
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					JOptionPane.showMessageDialog(topui, s);
				    }
				});
			    }
			}
		    });

		}else {
		    JFileChooser jFileChooser = new JFileChooser();
		    jFileChooser.setSelectedFile(new File(""));
		    jFileChooser.setCurrentDirectory(new File(AppPreferences.QAwordlistDir));
		    jFileChooser.repaint();
		    int opt = jFileChooser.showOpenDialog(topui);
		    if (opt == JFileChooser.APPROVE_OPTION) {
			File file = jFileChooser.getSelectedFile();
			AppPreferences.QAwordlistDir = file.getParent();
			HashMap map = readStreamToMap(file, AppPreferences.en);
			initQA();
			findAndReplaceListCheck(map, true);
			showQAResults();
			projectToSave();
		    }
		}
	    }
	});

	JMenuItem findAndReplaceTargetMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("FIND AND REPLACE IN TARGET SEGMENTS") + "...");
	findAndReplaceTargetMenuItem.setName("MenuQAWordListsFindAndReplaceTarget");
	findAndReplaceTargetMenuItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (AppPreferences.isJavaFXReady()){
		    Platform.runLater(new Runnable() {
			@Override
			public void run() {
			    try {
				final File file;
				FileChooser fileChooser = new FileChooser();
				File f = new File(AppPreferences.QAwordlistDir);
				if (f != null && f.exists() && f.isDirectory()) {
				    fileChooser.setInitialDirectory(f);
				}
				file = fileChooser.showOpenDialog(null);
				if (file != null) {
				    // send it on AWT event queue
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    AppPreferences.QAwordlistDir = file.getParent();
					    HashMap map = readStreamToMap(file, AppPreferences.en);
					    initQA();
					    findAndReplaceListCheck(map, false);
					    showQAResults();
					    projectToSave();
					}
				    });
				}
			    } catch (Exception ex) {
				final String s = ex.getMessage();
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					JOptionPane.showMessageDialog(topui, s);
				    }
				});
			    }
			}
		    });

		}else {
		    JFileChooser jFileChooser = new JFileChooser();
		    jFileChooser.setSelectedFile(new File(""));
		    jFileChooser.setCurrentDirectory(new File(AppPreferences.QAwordlistDir));
		    jFileChooser.repaint();
		    int opt = jFileChooser.showOpenDialog(topui);
		    if (opt == JFileChooser.APPROVE_OPTION) {
			File file = jFileChooser.getSelectedFile();
			AppPreferences.QAwordlistDir = file.getParent();
			HashMap map = readStreamToMap(file, AppPreferences.en);
			initQA();
			findAndReplaceListCheck(map, false);
			showQAResults();
			projectToSave();
		    }
		}
	    }
	});

	// Layout of the word-list submenu: the present-word checks, then the missing-word checks, then
	// the two find-and-replace items, with separators between the groups.
	listMenu.add(whitelistSourceMenuItem);
	listMenu.add(whitelistTargetMenuItem);
	listMenu.addSeparator();
	listMenu.add(blacklistSourceMenuItem);
	listMenu.add(blacklistTargetMenuItem);
	listMenu.addSeparator();
	listMenu.add(findAndReplaceSourceMenuItem);
	listMenu.add(findAndReplaceTargetMenuItem);

	// The repeat item re-runs the checks recorded in lastFilters. Word-list and find-and-replace
	// runs record no code, so after them it does nothing.
	repeatQAMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPEAT LAST QA CHECK"));
	repeatQAMenuItem.setName("MenuQARepeatLast");
	// The shortcut comes from the stored key preferences. Without a stored stroke the item has no
	// accelerator.
	KeyStroke ks = KeyPreferences.getKeyStroke("k92");
	if (ks != null) {
	    repeatQAMenuItem.setAccelerator(ks);
	}
	repeatQAMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		repeatLastQA();
	    }
	});

	// The consistency-type checks are grouped in a submenu. The conformity item is placed last
	// there, although it is created first.
	JMenu consistencyMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONSISTENCY CHECKS"));
	consistencyMenu.add(transCheckMenu);
	consistencyMenu.add(termsMenu);
	consistencyMenu.add(termsMenu2);
	consistencyMenu.add(transConformityMenu);

	QAMenu.add(listMenu);
	QAMenu.addSeparator();
	QAMenu.add(repeatQAMenuItem);
	QAMenu.addSeparator();
	QAMenu.add(consistencyMenu);
	QAMenu.addSeparator();

	QAMenu.add(spellCheckMenu);

	QAMenu.addSeparator();
	QAMenu.add(tagsMenu);
	QAMenu.add(bracketsMenu);
	QAMenu.add(quotesMenu);
	QAMenu.addSeparator();
	QAMenu.add(spaceLMenu);
	QAMenu.add(spaceTMenu);
	QAMenu.add(spaceDoubleMenu);
	QAMenu.add(spaceAtTagsMenu);
	QAMenu.addSeparator();
	QAMenu.add(nontranslatablesCheckMenu);
	QAMenu.add(digitsMenu);
	QAMenu.add(emptySegsMenu);
	QAMenu.add(sameSegsMenu);
	QAMenu.add(sameSourceDifferentTargetMenu);
	QAMenu.add(sameTargetDifferentSourceMenu);
	QAMenu.addSeparator();
	QAMenu.add(endPunctMenu);
	QAMenu.add(caseCheckMenu);
	QAMenu.add(doubleWordsCheckMenu);
	QAMenu.add(lengthDifferenceCheckMenu);
	QAMenu.add(lengthDifferenceCheckCharsMenu);
	QAMenu.add(maximumLengthCheckMenu);
	QAMenu.addSeparator();
	QAMenu.add(allMenu);
    }

    /**
     * Modal dialog with one checkbox per check, preset from the AppPreferences.QACheck flags. OK
     * stores the choices back into those flags and runs every selected check into one shared
     * result set. Cancel or closing the window changes nothing.
     */
    public void showCheckAllDialog() {
        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK ALL"));
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        // GridLayout with zero rows and two columns fills row by row. The panel order below
        // therefore decides the two-column arrangement, not the order in which checks run.
        panel.setLayout(new java.awt.GridLayout(0, 2, 4, 8));
        dialog.add(panel);
        final JCheckBox QAMenu1 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION CONSISTENCY CHECK"));
        QAMenu1.setSelected(AppPreferences.QACheck1);
        final JCheckBox QAMenu3 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FRAGMENTS CONSISTENCY CHECK")+" ("+ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES")+")");
        QAMenu3.setSelected(AppPreferences.QACheck3);
        final JCheckBox QAMenu4 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERMS CONSISTENCY CHECK")+" ("+ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES")+")");
        QAMenu4.setSelected(AppPreferences.QACheck4);
        final JCheckBox QAMenu2 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION CONFORMITY CHECK"));
        QAMenu2.setSelected(AppPreferences.QACheck2);
        final JCheckBox QAMenu5 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS CHECK"));
        QAMenu5.setSelected(AppPreferences.QACheck5);
        final JCheckBox QAMenu6 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK SPELLING IN TARGET SEGMENTS"));
        QAMenu6.setSelected(AppPreferences.QACheck6);
        final JCheckBox QAMenu7 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS CHECK"));
        QAMenu7.setSelected(AppPreferences.QACheck7);
        final JCheckBox QAMenu8 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BRACKETS CHECK"));
        QAMenu8.setSelected(AppPreferences.QACheck8);
        final JCheckBox QAMenu9 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LEADING SPACES CHECK"));
        QAMenu9.setSelected(AppPreferences.QACheck9);
        final JCheckBox QAMenu10 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRAILING SPACES CHECK"));
        QAMenu10.setSelected(AppPreferences.QACheck10);
        final JCheckBox QAMenu11 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE SPACES CHECK"));
        QAMenu11.setSelected(AppPreferences.QACheck11);
        final JCheckBox QAMenu12 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AT TAGS SPACES CHECK"));
        QAMenu12.setSelected(AppPreferences.QACheck12);
        final JCheckBox QAMenu13 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NUMBERS CHECK"));
        QAMenu13.setSelected(AppPreferences.QACheck13);
        final JCheckBox QAMenu14 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EMPTY SEGMENTS CHECK"));
        QAMenu14.setSelected(AppPreferences.QACheck14);
        final JCheckBox QAMenu15 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SAME AS SOURCE CHECK"));
        QAMenu15.setSelected(AppPreferences.QACheck15);
        final JCheckBox QAMenu16 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAME SOURCE WITH DIFFERENT TARGET CHECK"));
        QAMenu16.setSelected(AppPreferences.QACheck16);
        final JCheckBox QAMenu17 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAME TARGET WITH DIFFERENT SOURCE CHECK"));
        QAMenu17.setSelected(AppPreferences.QACheck17);
        final JCheckBox QAMenu18 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("END PUNCTUATION CHECK"));
        QAMenu18.setSelected(AppPreferences.QACheck18);
        final JCheckBox QAMenu19 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INITIAL CAPITALIZATION CHECK"));
        QAMenu19.setSelected(AppPreferences.QACheck19);
        final JCheckBox QAMenu20 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS CHECK"));
        QAMenu20.setSelected(AppPreferences.QACheck20);
        final JCheckBox QAMenu21 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK") + " (%)");
        QAMenu21.setSelected(AppPreferences.QACheck21);
        final JCheckBox QAMenu22 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE CHECK") + " (chars)");
        QAMenu22.setSelected(AppPreferences.QACheck22);
        final JCheckBox QAMenu23 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MAXIMUM SEGMENT LENGTH CHECK"));
        QAMenu23.setSelected(AppPreferences.QACheck23);
        final JCheckBox QAMenu24 = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QUOTATION MARKS CHECK"));
        QAMenu24.setSelected(AppPreferences.QACheck24);

        // The display order differs from the flag numbering. After OK, checks run in the order
        // QACheck1 to QACheck24 wherever their boxes sit, e.g. QAMenu2 for conformity runs second
        // although it is shown fourth.
        panel.add(QAMenu1);
        panel.add(QAMenu3);
        panel.add(QAMenu4);
        panel.add(QAMenu2);
        panel.add(QAMenu5);
        panel.add(QAMenu6);
        panel.add(QAMenu7);
        panel.add(QAMenu9);
        panel.add(QAMenu10);
        panel.add(QAMenu8);
        panel.add(QAMenu11);
        panel.add(QAMenu24);
        panel.add(QAMenu12);
        panel.add(QAMenu13);
        panel.add(QAMenu14);
        panel.add(QAMenu15);
        panel.add(QAMenu16);
        panel.add(QAMenu17);
        panel.add(QAMenu18);
        panel.add(QAMenu19);
        panel.add(QAMenu20);
        panel.add(QAMenu21);
        panel.add(QAMenu22);
        panel.add(QAMenu23);

        JButton jButton1 = new JButton();
        jButton1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                // The dialog is closed before any check starts, since some checks open their own
                // modal dialogs.
                dialog.setVisible(false);
                dialog.dispose();
                // initQA must run before the set is created. It clears tunitsFilter and
                // lastFilters, and each selected check then appends its code to lastFilters, so
                // repeatLastQA reruns this whole selection.
                initQA();
                tunitsSetFilter = new LinkedHashSet<>();
                AppPreferences.QACheck1 = QAMenu1.isSelected();
                AppPreferences.QACheck2 = QAMenu2.isSelected();
                AppPreferences.QACheck3 = QAMenu3.isSelected();
                AppPreferences.QACheck4 = QAMenu4.isSelected();
                AppPreferences.QACheck5 = QAMenu5.isSelected();
                AppPreferences.QACheck6 = QAMenu6.isSelected();
                AppPreferences.QACheck7 = QAMenu7.isSelected();
                AppPreferences.QACheck8 = QAMenu8.isSelected();
                AppPreferences.QACheck9 = QAMenu9.isSelected();
                AppPreferences.QACheck10 = QAMenu10.isSelected();
                AppPreferences.QACheck11 = QAMenu11.isSelected();
                AppPreferences.QACheck12 = QAMenu12.isSelected();
                AppPreferences.QACheck13 = QAMenu13.isSelected();
                AppPreferences.QACheck14 = QAMenu14.isSelected();
                AppPreferences.QACheck15 = QAMenu15.isSelected();
                AppPreferences.QACheck16 = QAMenu16.isSelected();
                AppPreferences.QACheck17 = QAMenu17.isSelected();
                AppPreferences.QACheck18 = QAMenu18.isSelected();
                AppPreferences.QACheck19 = QAMenu19.isSelected();
                AppPreferences.QACheck20 = QAMenu20.isSelected();
                AppPreferences.QACheck21 = QAMenu21.isSelected();
                AppPreferences.QACheck22 = QAMenu22.isSelected();
                AppPreferences.QACheck23 = QAMenu23.isSelected();
                AppPreferences.QACheck24 = QAMenu24.isSelected();
                
                // Checks run in a fixed order. The conformity and term checks may open their own
                // selection dialogs in the middle of the run. A false return from them is ignored
                // here and the remaining checks continue.
                if (AppPreferences.QACheck1) { translationConsistencyCheck(); }
                if (AppPreferences.QACheck2) { translationConformityCheck(); }
                if (AppPreferences.QACheck3) { termMemoryCheck(); }
                if (AppPreferences.QACheck4) { termGlossaryCheck(); }
                if (AppPreferences.QACheck5) { nonTranslatablesCheck(); }
                if (AppPreferences.QACheck6) { spellCheck(); }
                if (AppPreferences.QACheck7) { tagsCheck(); }
                if (AppPreferences.QACheck8) { bracketsCheck(); }
                if (AppPreferences.QACheck9) { spaceLeadingCheck(); }
                if (AppPreferences.QACheck10) { spaceTrailingCheck(); }
                if (AppPreferences.QACheck11) { spaceDoubleCheck(); }
                if (AppPreferences.QACheck12) { spaceAtTagsCheck(); }
                if (AppPreferences.QACheck13) { digitsCheck(); }
                if (AppPreferences.QACheck14) { emptySegmentsCheck(); }
                if (AppPreferences.QACheck15) { sameSegmentsCheck(); }
                if (AppPreferences.QACheck16) { sameSourceDifferentTargetCheck(); }
                if (AppPreferences.QACheck17) { sameTargetDifferentSourceCheck(); }
                if (AppPreferences.QACheck18) { endPunctuationCheck(); }
                if (AppPreferences.QACheck19) { capitalizationCheck(); }
                if (AppPreferences.QACheck20) { doubleWordsCheck(); }
                if (AppPreferences.QACheck21) { lengthDifferenceCheck(); }
                if (AppPreferences.QACheck22) { lengthDifferenceCheckChars(); }
                if (AppPreferences.QACheck23) { maxLengthCheck(); }
                if (AppPreferences.QACheck24) { quotesCheck(); }
                
                // The LinkedHashSet is copied to the list in insertion order, then set to null so
                // that later single checks append to tunitsFilter again.
                tunitsFilter = new ArrayList<>(tunitsSetFilter);
                tunitsSetFilter = null;
                showQAResults();
                projectToSave();
            }
        });
        JButton jButton2 = new JButton();
        jButton2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL"));
        jButton2.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.add(jButton1);
        panel.add(jButton2);

        // Centers the dialog over the main window. For example, a 1000x800 frame at (100,50) with
        // a 400x300 dialog gives the location (400,300). The preferred size is read before pack.
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Resets result state before a run. It clears the flagged list and the recorded codes, then
     * calls setIssues on every Fixable unit of the current XLIFF or TTX view, or gives TMX a fresh
     * issue map. Every check relies on this having run first.
     */
    private void initQA() {
        tunitsFilter.clear();
        // lastFilters is created on first use and only cleared afterwards, so it is non-null after
        // any call.
        if (lastFilters != null) {
            lastFilters.clear();
        } else {
            lastFilters = new ArrayList<Integer>();
        }
        List tunits = null;
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            // Glued units are used when the view has them, otherwise the trans-units of the
            // current file. Filtered units are not consulted here, unlike in most XLIFF checks, so
            // every unit of the list is reset.
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                XliffFile file = xliff.getCurrentFile();
                if (file != null) {
                    FileBody body = file.getBody();
                    // Extract trans-units from current file
                    tunits = body.getTransUnits();
                }
            }
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                tunits = ttx.getView().getGluedUnits();
                if (tunits == null) {
                    tunits = ttx.getCurrentFile().getTransUnits();
                }
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    // TMX keeps issues only in this static map, so a new map discards all earlier
                    // TMX issues. No per-unit work follows on this branch, because tunits stays
                    // null.
                    issuesTMX = new HashMap();
                }
            }
        }

        // Also reached when an XLIFF has neither glued units nor a current file, and when no
        // document is open.
        if (tunits == null) {
            return;
        }
        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // instanceof is false for null, so nulls and objects that are not Fixable are both
            // skipped.
            if (o != null && o instanceof Fixable) {
                Fixable tu = (Fixable) o;
                tu.setIssues();
            }
        }

    }

    /**
     * Chooses the tag check for the open document type and records code 1. For XLIFF, a second
     * pass may also compare the text between tags.
     */
    private void tagsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            tagsCheckXliff(xliff);
            // The between-tags content pass is skipped when this XLIFF flag is set. The
            // tag-sequence pass above runs for every XLIFF.
            if (!xliff.isCafeTranXLIFF){
                tagsContentCheckXliff(xliff);
            }
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                tagsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    tagsCheckTMX(tmx);
                }
            }
        }
        // The code is recorded even when no document of a handled type is open, so a repeat calls
        // this method again.
        lastFilters.add(1);
    }

    // check brackets

    private void bracketsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            bracketsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                // TTX uses a simpler rule that compares opening and closing counts in the target
                // only.
                bracketsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    bracketsCheckTMX(tmx);
                }
            }
        }
        // Code 2 is what repeatLastQA maps back to bracketsCheck.
        lastFilters.add(2);
    }

    // quotation marks check, XLIFF only
    private void quotesCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            quotesCheckXliff(xliff);
        } else {
            // For TTX and TMX only a message is shown. Code 24 is still recorded below, so a
            // repeat shows the message again.
            JOptionPane.showMessageDialog(topui, "Not supported QA action for this file format");
        }
        lastFilters.add(24);
    }

    // check leading spaces
    private void spaceLeadingCheck() {
        // As in most dispatchers here, the first of XLIFF, TTX and TMX that is non-null decides
        // which per-format loop runs.
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceLeadingCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceLeadingCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceLeadingCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(3);
    }

    // check trailing spaces
    private void spaceTrailingCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceTrailingCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceTrailingCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceTrailingCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(4);
    }

    // double spaces
    private void spaceDoubleCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceDoubleCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceDoubleCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceDoubleCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(5);
    }

    // spaces at tags check
    private void spaceAtTagsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            spaceAtTagsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                spaceAtTagsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    spaceAtTagsCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(6);
    }

    // words not in dictionary
    private void spellCheck() {
        // The Hunspell checker is used only when it has a target dictionary. Otherwise the
        // resource view's Spellcheckable is tried, and that path has no TMX branch.
        HunSpellChecker sp = topui.getSpellChecker();
        if (sp != null && sp.hasTargetDictionary()) {
            XLIFF xliff = prview.getProject().getXLIFF();
            if (xliff != null) {
                spellCheckXliff(xliff, sp);
            } else {
                TTX ttx = prview.getProject().getTTX();
                if (ttx != null) {
                    spellCheckTTX(ttx, sp);
                } else {
                    TMX tmx = prview.getProject().getTMX();
                    if (tmx != null) {
                        spellCheckTMX(tmx, sp);
                    }
                }
            }
        } else {
            // A null Spellcheckable means no spell check runs at all, yet code 7 is still recorded
            // below.
            Spellcheckable sp2 = topui.getResourceView().getSpellcheckable();
            if (sp2 != null) {
                XLIFF xliff = prview.getProject().getXLIFF();
                if (xliff != null) {
                    spellCheckXliff(xliff, sp2);
                } else {
                    TTX ttx = prview.getProject().getTTX();
                    if (ttx != null) {
                        spellCheckTTX(ttx, sp2);
                    }
                }

            }
        }
        lastFilters.add(7);
    }

    // digits mismatch check
    private void digitsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            digitsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                digitsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    digitsCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(8);
    }

    // empty segments check
    private void emptySegmentsCheck() {
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null) {
            emptySegmentsCheckXliff(xliff);
        } else {
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null) {
                emptySegmentsCheckTTX(ttx);
            } else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null) {
                    emptySegmentsCheckTMX(tmx);
                }
            }
        }
        lastFilters.add(9);
    }

    /**
     * Code 10. All three formats have an identical-text loop.
     */
    private void sameSegmentsCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            sameSegmentsCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                sameSegmentsCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    sameSegmentsCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(10));
    }
    
    private void sameSourceDifferentTargetCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    sameSourceDifferentTargetXLIFF(xliff);
	else {
	    TTX ttx = prview.getProject().getTTX();
	    // TTX has no loop for this check; the user only gets a message. Code 18 is still appended
	    // below in every branch.
	    if (ttx != null)
		JOptionPane.showMessageDialog(topui, "Not supported QA action for this file format");
	    else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    sameSourceDifferentTargetTMX(tmx);
                }
            }
	}
	lastFilters.add(Integer.valueOf(18));
    }

    private void sameTargetDifferentSourceCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    sameTargetDifferentSourceXLIFF(xliff);
	else {
	    TTX ttx = prview.getProject().getTTX();
	    if (ttx != null)
		JOptionPane.showMessageDialog(topui, "Not supported QA action for this file format");
	    else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    sameTargetDifferentSourceTMX(tmx);
                }
            }
	}
	lastFilters.add(Integer.valueOf(19));
    }
    
    /**
     * Code 11. All three formats have an end-punctuation loop, and each uses the same ideographic
     * full-stop rule.
     */
    private void endPunctuationCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            endPunctCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                endPunctCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    endPunctCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(11));
    }
    
    /**
     * Code 12. The XLIFF loop additionally ignores pairs that start with a no-break space.
     */
    private void capitalizationCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            capitalizationCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                capitalizationCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    capitalizationCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(12));
    }
    
    /**
     * Code 13. Detection compares neighbouring tokens split on single spaces in all three formats.
     */
    private void doubleWordsCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
            doubleWordsCheckXliff(xliff);
        }
        else{
            TTX ttx = prview.getProject().getTTX();
            if (ttx != null){
                doubleWordsCheckTTX(ttx);
            }else{
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    doubleWordsCheckTMX(tmx);
                }
            }
        }    
	lastFilters.add(Integer.valueOf(13));
    }

    /**
     * There is no TTX branch, so for TTX this only records code 21. The same holds for the
     * character variant and the maximum-length check below.
     */
    private void lengthDifferenceCheck(){
	XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
	    lengthDifferenceCheckXliff(xliff);
        }
	else{
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null){
	        lengthDifferenceCheckTMX(tmx);
            }
        }    
	lastFilters.add(Integer.valueOf(21));
    }

    private void lengthDifferenceCheckChars(){
	XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
	    lengthDifferenceCheckXliffChars(xliff);
        }
	else{
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null){
	        lengthDifferenceCheckTMXChars(tmx);
            }
        }    
	lastFilters.add(Integer.valueOf(22));
    }

    private void maxLengthCheck(){
       XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    maxLengthCheckXliff(xliff);
	else {
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null)
		maxLengthCheckTMX(tmx);
	}    
	lastFilters.add(Integer.valueOf(23));
    }

    /**
     * query is one regex built by readStream. language chooses source (true) or target (false)
     * text, and hit chooses whether a match (true) or its absence (false) is flagged. No code is
     * appended to lastFilters, and initQA has just cleared it, so Repeat Last QA does nothing
     * after a word-list run.
     */
    private void blacklistCheck(String query, boolean language, boolean hit){
       XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null){
	    blacklistCheckXliff(xliff, query, language, hit);
        }
	else {
	    TTX ttx = prview.getProject().getTTX();
	    if (ttx != null){
		blacklistCheckTTX(ttx, query, language, hit);
            }else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null){
                    blacklistCheckTMX(tmx, query, language, hit);
                }
            }
	}    
    }

    /**
     * map holds find-to-replace pairs. language true edits source elements, false edits target
     * elements. Like the word-list checks, this records no code and so is never repeated.
     */
    private void findAndReplaceListCheck(HashMap map, boolean language){
       XLIFF xliff = prview.getProject().getXLIFF();
	if (xliff != null)
	    findAndReplaceCheckXliff(xliff, map, language);
	else {
	    TTX ttx = prview.getProject().getTTX();
	    if (ttx != null)
		findAndReplaceCheckTTX(ttx, map, language);
	    else {
                TMX tmx = prview.getProject().getTMX();
                if (tmx != null)
                    findAndReplaceCheckTMX(tmx, map, language);
            }
	}    
    }
    
    /**
     * Always returns true. There is no TTX branch, so for TTX this only records code 14.
     */
    private boolean translationConsistencyCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null){
	    translationConsistencyCheckXliff(xliff);
        }else {
	    TMX tmx = prview.getProject().getTMX();
	    if (tmx != null){
	        translationConsistencyCheckTMX(tmx);
            }
	}    
        lastFilters.add(Integer.valueOf(14));
        return true;
    }

    /**
     * Returns false without recording a code for TMX, or when the memory dialog is closed without
     * Start. With no local memories it skips the dialog, records code 15 and returns true without
     * checking anything.
     */
    private boolean translationConformityCheck(){
        checkStart = false;
        TMX tmx = prview.getProject().getTMX();
	if (tmx != null){
	    JOptionPane.showMessageDialog(topui, 
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
            topui.resetSegmentsFilter();
            return false;
        } else {
            MemoryView mview = topui.getMemoryView();
            List mems = mview.getLocalMemories();
            if (mems.size() > 0){
                // The dialog is modal. The call returns only after it closes, with checkStart set
                // by Start or Enter.
                conformityCheckDialog(mems);
                if (!checkStart)
                    return false;
                XLIFF xliff = prview.getProject().getXLIFF();
                if (xliff != null){
                    conformityCheckXliff(xliff);
                }else{
                    TTX ttx = prview.getProject().getTTX();
                    if (ttx != null){
                        conformityCheckTTX(ttx);
                    }
                }
            }
	}
        lastFilters.add(Integer.valueOf(15));
        return true;
    }

    /**
     * Flags each translated XLIFF unit for which the memory view's
     * translateForTargetsDifferenceCheck returns true. This runs after the dialog has set each
     * memory's compare-targets flag.
     */
    private void conformityCheckXliff(XLIFF xliff){
        MemoryView mview = topui.getMemoryView();
	List tunits = null;
	// Unit source order: the view's filtered units when qaFilteredSegments is on, otherwise the
	// glued units, otherwise the current file's trans-units. The same fallback recurs in every
	// view-based XLIFF loop below.
	if (AppPreferences.qaFilteredSegments){
	    tunits =  xliff.getView().getFilteredUnits();
        }
	if (tunits == null){
            tunits =  xliff.getView().getGluedUnits();
            if (tunits == null){
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof XLIFFUnit) {
		XLIFFUnit tu = (XLIFFUnit)o;
		// Locked and non-translatable units are skipped here, as in the other view-based XLIFF
		// loops.
		if (tu.locked || !tu.translate)
		    continue;
		// getState is read once per unit. A unit in state 1 passes on only when qaCheckedSegments
		// is on.
		int state = tu.getState();
		// segments in state 1 are only checked when checked segments are included
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    // Units with an empty target, and below those with an empty source, are not compared.
		    if (targett != null && targett.length() != 0){
			String source = tu.getSourceText();
			if (source.length() > 0){
			    boolean b = mview.translateForTargetsDifferenceCheck(source, tu);
			    if (b) {
                                // The issue is attached before its message is added. The unit
                                // holds the same object, so it still receives the message.
                                Issue issue = new Issue(12);
                                tu.addIssue(issue);
                                issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DIFFERENT TRANSLATION"));
                                // This add-to-set-or-list step recurs in every check: the shared
                                // set while a combined run is active, the plain list otherwise.
                                if (tunitsSetFilter != null)
                                    tunitsSetFilter.add(tu);
                                else
                                    tunitsFilter.add(tu);
                            }
			}
		    }
		}
	    }
	}
    }

    /**
     * TTX variant. It reads glued units or the current file only, and has no locked or translate
     * test. No Issue is attached here; a differing unit only appears in the result list.
     */
    private void conformityCheckTTX(TTX ttx){
        MemoryView mview = topui.getMemoryView();
	List tunits =  ttx.getView().getGluedUnits();
        if (tunits == null){
            tunits =  ttx.getCurrentFile().getTransUnits();
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof TTXUnit) {
		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			String source = tu.getSourceText();
			if (source.length() > 0){
			    boolean b = mview.translateForTargetsDifferenceCheck(source, tu);
			    if (b) {
                                if (tunitsSetFilter != null)
                                    tunitsSetFilter.add(tu);
                                else
                                    tunitsFilter.add(tu);
                            }
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Lets the user pick memories in a dialog, then runs an exact-term check against each memory
     * whose terms-check flag is set. It follows the same false-return rules as the conformity
     * check.
     */
    private boolean termMemoryCheck(){
        checkStart = false;
        TMX tmx = prview.getProject().getTMX();
	if (tmx != null){
	    JOptionPane.showMessageDialog(topui, 
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
            topui.resetSegmentsFilter();
            return false;
        } else {
            MemoryView mview = topui.getMemoryView();
            List mems = mview.getLocalMemories();
            if (mems.size() > 0){
                // The dialog toggles each memory's terms-check flag directly, and the loop below
                // reads those flags.
                memoryTermCheckDialog(mems);
                if (!checkStart)
                    return false;
                // Memories are checked one after another and their results build up in the same
                // collection. In list mode, a unit flagged by two memories is therefore listed
                // twice.
                Iterator it = mems.iterator();
                while(it.hasNext()) {
                    Object object = it.next();
                    Memory m = (Memory) object;
                    if (m.getTermsCheck()){
                        // The memory is marked active only for the duration of its own pass and
                        // reset right afterwards.
                        m.setActive(true);
                        XLIFF xliff = prview.getProject().getXLIFF();
                        if (xliff != null){
                            termCheckXliff(xliff, m);
                        }else{
                            TTX ttx = prview.getProject().getTTX();
                            if (ttx != null){
                                termCheckTTX(ttx, m);
                            }
                        }
                        m.setActive(false);
                    }
                }
            }
	}
        lastFilters.add(Integer.valueOf(16));
        return true;
    }
    
    /**
     * One ExactTermParser is built per memory and configured with the memory's match type, its TMX
     * unit map and its name. translate then returns the Fixable to flag, or null.
     */
    private void termCheckXliff(XLIFF xliff, Memory m){
	List tunits = null;
	if (AppPreferences.qaFilteredSegments){
	    tunits =  xliff.getView().getFilteredUnits();
        }
	if (tunits == null){
            tunits =  xliff.getView().getGluedUnits();
            if (tunits == null){
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        ExactTermParser parser = new ExactTermParser();
        int matchType = m.getMatchType();
        parser.setMatchingType(matchType);
        parser.setTUMap(m.getTMX().getTUMap());
        parser.setMemoryName(m.getName());
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof XLIFFUnit) {
		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || !tu.translate)
		    continue;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
                        // The object returned by the parser is what gets listed, and only when it
                        // is non-null.
                        Fixable f = parser.translate(tu);
                        if (f != null){
                            if (tunitsSetFilter != null)
                                tunitsSetFilter.add(f);
                            else
                                tunitsFilter.add(f);
                        }
                    }
		}
            }
        }
    }

    /**
     * TTX version. It has no locked or translate filtering and no filtered-unit support.
     */
    private void termCheckTTX(TTX ttx, Memory m){
	List tunits =  ttx.getView().getGluedUnits();
        if (tunits == null){
            tunits =  ttx.getCurrentFile().getTransUnits();
        }
        ExactTermParser parser = new ExactTermParser();
        int matchType = m.getMatchType();
        parser.setMatchingType(matchType);
        parser.setTUMap(m.getTMX().getTUMap());
	Iterator it = tunits.iterator();
        parser.setMemoryName(m.getName());
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof TTXUnit) {
		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			Fixable f = parser.translate(tu);
			if (f != null){
			    if (tunitsSetFilter != null)
				tunitsSetFilter.add(f);
			    else
				tunitsFilter.add(f);
			}
		    }
		}
	    }
	}
    }

    /**
     * Same flow as termMemoryCheck, but over the resource view's glossaries and each glossary's QA
     * terms-check flag. A null glossary list is treated like an empty one: code 17 is recorded and
     * true is returned.
     */
    private boolean termGlossaryCheck(){
        checkStart = false;
        TMX tmx = prview.getProject().getTMX();
	if (tmx != null){
	    JOptionPane.showMessageDialog(topui,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
            topui.resetSegmentsFilter();
            return false;
        } else {
            ResourceView rview = topui.getResourceView();
            List glossList = rview.getGlossaries();
            if (glossList != null && glossList.size() > 0){
                glossaryTermCheckDialog(glossList);
                if (!checkStart)
                    return false;
                Iterator it = glossList.iterator();
                while(it.hasNext()) {
                    Object object = it.next();
                    GlossaryResource g = (GlossaryResource) object;
                    boolean b = g.isQATermsCheck();
                    if (b){
                        XLIFF xliff = prview.getProject().getXLIFF();
                        if (xliff != null){
                            termCheckXliff(xliff, g);
                        }else{
                            TTX ttx = prview.getProject().getTTX();
                            if (ttx != null){
                                termCheckTTX(ttx, g);
                            }
                        }
                    }
                }
            }
	}
        lastFilters.add(Integer.valueOf(17));
        return true;
    }

    /**
     * Overload for glossaries. Each glossary builds the Fixable to flag through
     * getGlossaryEntriesQA, or returns null when the unit is not to be flagged.
     */
    private void  termCheckXliff(XLIFF xliff, GlossaryResource g){
	List tunits = null;
	if (AppPreferences.qaFilteredSegments){
	    tunits =  xliff.getView().getFilteredUnits();
        }
	if (tunits == null){
            tunits =  xliff.getView().getGluedUnits();
            if (tunits == null){
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof XLIFFUnit) {
		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || !tu.translate)
		    continue;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			// Only units with a non-empty target reach the glossary lookup.
			Fixable f = g.getGlossaryEntriesQA(tu);
			if (f != null){
			    if (tunitsSetFilter != null)
				tunitsSetFilter.add(f);
			    else
				tunitsFilter.add(f);
			}
		    }
		}
	    }
	}
    }

    /**
     * TTX overload for glossaries. It has no locked or translate filtering.
     */
    private void  termCheckTTX(TTX ttx, GlossaryResource g){
	List tunits =  ttx.getView().getGluedUnits();
        if (tunits == null){
            tunits =  ttx.getCurrentFile().getTransUnits();
        }
	Iterator it = tunits.iterator();
	while(it.hasNext()) {
	    Object o = it.next();
	    if (o != null && o instanceof TTXUnit) {
		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state != 1 || AppPreferences.qaCheckedSegments){
		    String targett = tu.getTargetText();
		    if (targett != null && targett.length() != 0){
			Fixable f = g.getGlossaryEntriesQA(tu);
			if (f != null){
			    if (tunitsSetFilter != null)
				tunitsSetFilter.add(f);
			    else
				tunitsFilter.add(f);
			}
		    }
		}
	    }
	}
    }
    
    /**
     * Supported for XLIFF only. The false return makes the menu action show the unsupported-type
     * message.
     */
    private boolean nonTranslatablesCheck(){
        XLIFF xliff = prview.getProject().getXLIFF();
        if (xliff != null){
            nonTranslatablesXliff(xliff);
            lastFilters.add(Integer.valueOf(20));
            return true;
        }
        return false;
    }

    /**
     * For each placeable pattern found in a unit's source, requires the same text, or its
     * converted form, in the target. Every missing fragment adds its own Issue and another list
     * entry for the unit.
     */
    private void nonTranslatablesXliff(XLIFF xliff) {
        List tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }


        // The whitespace placeable entry is taken out for the duration of the check and put back
        // at the end, so whitespace runs in the source are not required in the target.
        Set set = Placeables.getPlaceablesSet();
        set.remove("|" + Placeables.whiteSpaces);

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String source = tu.getSourceText();
                String target = tu.getTargetText();
                if (target != null && target.length() != 0) {


                    Iterator it2 = set.iterator();

                    while (it2.hasNext()) {
                        boolean foundInSource = false;
                        boolean foundInTarget = false;

                        String place = it2.next().toString();

                        // Entries without a leading '|' are literal text and are compiled with
                        // Pattern.LITERAL.
                        if (place.charAt(0) != '|') {

                            String ckey = null;

                            Pattern ppattern = Pattern.compile(place, Pattern.LITERAL);
                            Matcher m1 = ppattern.matcher(source);
                            // Only the first occurrence in the source is considered. m1 stays
                            // positioned on it and later becomes the issue's query.
                            if (m1.find()) {
                                foundInSource = true;
                                String found = m1.group();

                                //check if on conversion table
                                String cp = Placeables.getPlaceablesForConversion(place);
                                // When the entry is in the conversion table, the found text is
                                // converted and the converted form is also accepted in the target.
                                // The current placeables are cleared right afterwards, before the
                                // next entry.
                                if (cp != null) {
                                    Placeables.addPlaceableToConversionMap(found, m1);
                                    ckey = Placeables.getConvertedPlaceable(found);
                                    Placeables.clearCurrentPlaceables();
                                }


                                // Otherwise the alternative accepted in the target is the
                                // character-replaced form when replaceAtTransfer is on, or the
                                // locale-formatted number when number formatting is on. A
                                // replacement equal to the original gives no alternative.
                                if (ckey == null) {
                                    //check on replaced characters or formatted numbers
                                    if (AppPreferences.replaceAtTransfer) {
                                        String rep = WorkflowView.replaceCharacters(found);
                                        if (!rep.equals(found)) {
                                            ckey = rep;
                                        }
                                    } else {
                                        if (AppPreferences.formatnumbers) {
                                            String t = NumbersHelper.formatLocaleNumber(found);
                                            if (t != null) {
                                                ckey = t;
                                            }
                                        }
                                    }
                                }
                            }


                            Matcher m2 = ppattern.matcher(target);

                            // The target passes if the same pattern matches anywhere in it, or if
                            // it contains the alternative text. For example, a source "3.5" passes
                            // against a target "3,5" when the number formatter returns "3,5".
                            if (m2.find()) {
                                foundInTarget = true;
                            } else if (ckey != null) {
                                if (target.indexOf(ckey) != -1) {
                                    foundInTarget = true;
                                }
                            }

                            // Flagged only when the fragment is in the source and neither form is
                            // in the target. A fragment found only in the target is never flagged.
                            if (foundInSource && !foundInTarget) {
                                Issue issue = new Issue(16);
                                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).getString("MISSING NON-TRANSLATABLE FRAGMENT"));
                                issue.setQuery(m1, true);
                                tu.addIssue(issue);
                                if (tunitsSetFilter != null) {
                                    tunitsSetFilter.add(tu);
                                } else {
                                    tunitsFilter.add(tu);
                                }
                            }


                        } else {
                            //entries prefixed with '|' are regular expressions

                            String place2 = place.substring(1);

                            // Entries with the '|' prefix compile as regular expressions. The
                            // conversion lookup below still passes the entry with its prefix.
                            Pattern ppattern = Pattern.compile(place2);

                            Matcher m1 = ppattern.matcher(source);

                            String ckey = null;

                            if (m1.find()) {
                                String found = m1.group();

                                foundInSource = true;

                                String cp = Placeables.getPlaceablesForConversion(place);
                                if (cp != null) {
                                    Placeables.addPlaceableToConversionMap(found, m1);
                                    ckey = Placeables.getConvertedPlaceable(found);
                                    Placeables.clearCurrentPlaceables();
                                }


                                if (ckey == null) {
                                    //check on replaced characters or formatted numbers
                                    if (AppPreferences.replaceAtTransfer) {
                                        String rep = WorkflowView.replaceCharacters(found);
                                        if (!rep.equals(found)) {
                                            ckey = rep;
                                        }
                                    } else {
                                        if (AppPreferences.formatnumbers) {
                                            String t = NumbersHelper.formatLocaleNumber(found);
                                            if (t != null) {
                                                ckey = t;
                                            }
                                        }
                                    }
                                }
                            }

                            Matcher m2 = ppattern.matcher(target);

                            if (m2.find()) {
                                foundInTarget = true;
                            } else if (ckey != null) {
                                if (target.indexOf(ckey) != -1) {
                                    foundInTarget = true;
                                }
                            }

                            if (foundInSource && !foundInTarget) {
                                Issue issue = new Issue(16);
                                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                        AppPreferences.getUserLocale()).getString("MISSING NON-TRANSLATABLE FRAGMENT"));
                                issue.setQuery(m1, true);
                                tu.addIssue(issue);
                                if (tunitsSetFilter != null) {
                                    tunitsSetFilter.add(tu);
                                } else {
                                    tunitsFilter.add(tu);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Restores the whitespace entry removed at the start.
        set.add("|" + Placeables.whiteSpaces);
    }

    /**
     * Compares, tag by tag, whether the text between consecutive tags is empty in source and
     * target. For example, source <x1>bold</x1> has "bold" between its two tags while target
     * <x1></x1>bold has nothing there, so the unit is flagged.
     */
    private void tagsContentCheckXliff(XLIFF xliff) {



        List tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }


        // Matches one placeholder tag, such as <x1>, </x1> or <x2/>, in the strings built by
        // getXliffTagString.
        Pattern patt3 = Pattern.compile("(<[^>]*>)");

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String target = tu.getTargetText();
                if (target != null && target.length() != 0) {
                    Issue issue = null;
                    XMLElement sourceE = tu.getSource();
                    XMLElement targetE = tu.getTarget();

                    if (sourceE != null && targetE != null) {

                        //check contents between paired tags
                        String[] sarr = getXliffTagString(sourceE.getChildren(), true, 0, xliff.getVersion());
                        String[] tarr = getXliffTagString(targetE.getChildren(), true, 0, xliff.getVersion());
                        String sourceTags = sarr[0];
                        String targetTags = tarr[0];

                        Matcher smaTags = patt3.matcher(sourceTags);
                        Matcher tmaTags = patt3.matcher(targetTags);

                        boolean fault = false;

                        int startText1 = 0;
                        int startText2 = 0;
                        // Steps through source and target tags together. The text before tag n is
                        // trimmed on both sides and compared only for emptiness, not wording. Once
                        // the target has no tags left, the remaining source tags are passed over.
                        while (smaTags.find()) {
                            int endText1 = smaTags.start();

                            String content1 = sourceTags.substring(startText1, endText1).trim();
                            startText1 = smaTags.end();
                            if (tmaTags.find()) {
                                int endText2 = tmaTags.start();

                                String content2 = targetTags.substring(startText2, endText2).trim();
                                startText2 = tmaTags.end();

                                if (content1.length() == 0 && content2.length() > 0) {
                                    fault = true;
                                    break;

                                } else if (content2.length() == 0 && content1.length() > 0) {
                                    fault = true;
                                    break;
                                }
                            } else {
                                continue;
                            }
                        }
                        // The tail after the last matched tag on each side is compared the same
                        // way, by emptiness only.
                        String content1 = sourceTags.substring(startText1).trim();
                        String content2 = targetTags.substring(startText2).trim();

                        if (content1.length() == 0 && content2.length() > 0) {
                            fault = true;

                        } else if (content2.length() == 0 && content1.length() > 0) {
                            fault = true;
                        }

                        if (fault) {
                            if (issue == null) {
                                issue = new Issue(3);
                                tu.addIssue(issue);
                            }

                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT CONTENTS BETWEEN TAGS"));
                        }
                    }


                    // tagsCheckXliff may already have listed the unit in this tagsCheck run, so
                    // contains prevents a second entry.
                    if (issue != null) {
                        if (tunitsSetFilter != null) {
                            if (!tunitsSetFilter.contains(tu)) {
                                tunitsSetFilter.add(tu);
                            }
                        } else {
                            if (!tunitsFilter.contains(tu)) {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags a unit whose source and target tag sequences from collectTags differ in length or at
     * any position. For example, source [g1, x2] against target [x2, g1] differs at the first
     * position.
     */
    private void tagsCheckXliff(XLIFF xliff) {
        List tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }

        Iterator it = tunits.iterator();
        while (it.hasNext()) {

            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String targett = tu.getTargetText();

                // Untranslated units are left to the empty-segment check.
                if (targett == null || targett.length() == 0) {
                    continue;
                }

                XMLElement source = tu.getSource();
                XMLElement target = tu.getTarget();

                // Without both elements there are no children to compare.
                if (source == null || target == null) {
                    continue;
                }

                List stags = new ArrayList();
                List ttags = new ArrayList();

                List slist = source.getChildren();
                List tlist = target.getChildren();

                collectTags(slist, stags);
                collectTags(tlist, ttags);

                // Equal sizes guarantee that itt has an element for every step of iss.
                if (stags.size() == ttags.size()) {
                    Iterator itt = ttags.iterator();
                    Iterator iss = stags.iterator();
                    while (iss.hasNext()) {
                        String sname = iss.next().toString();
                        String tname = itt.next().toString();

                        if (!sname.equals(tname)) {
                            Issue issue = new Issue(2);
                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                            tu.addIssue(issue);
                            if (tunitsSetFilter != null) {
                                tunitsSetFilter.add(tu);
                            } else {
                                tunitsFilter.add(tu);
                            }
                            // One issue per unit: the loop stops at the first mismatch.
                            break;
                        }
                    }

                } else {
                    Issue issue = new Issue(2);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                    tu.addIssue(issue);
                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(tu);
                    } else {
                        tunitsFilter.add(tu);
                    }
                }
            }
        }
    }

    /**
     * Same comparison for TTX units, which have no locked or translate flags tested and never use
     * filtered units.
     */
    private void tagsCheckTTX(TTX ttx) {
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }

        Iterator it = tunits.iterator();
        while (it.hasNext()) {

            Object o = it.next();
            if (o != null && o instanceof TTXUnit) {
                TTXUnit tu = (TTXUnit) o;

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                XMLElement source = tu.getSource();
                XMLElement target = tu.getTarget();
                String targett = tu.getTargetText();
                if (targett == null || targett.length() == 0) {
                    continue;
                }


                if (source == null || target == null) {
                    continue;
                }

                List stags = new ArrayList();
                List ttags = new ArrayList();

                List slist = source.getChildren();
                List tlist = target.getChildren();

                collectTags(slist, stags);
                collectTags(tlist, ttags);

                if (stags.size() == ttags.size()) {
                    Iterator itt = ttags.iterator();
                    Iterator iss = stags.iterator();
                    while (iss.hasNext()) {
                        String sname = iss.next().toString();
                        String tname = itt.next().toString();

                        if (!sname.equals(tname)) {
                            Issue issue = new Issue(2);
                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                            tu.addIssue(issue);

                            if (tunitsSetFilter != null) {
                                tunitsSetFilter.add(tu);
                            } else {
                                tunitsFilter.add(tu);
                            }
                            break;
                        }
                    }

                } else {
                    Issue issue = new Issue(2);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));
                    tu.addIssue(issue);
                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(tu);
                    } else {
                        tunitsFilter.add(tu);
                    }
                }
            }
        }
    }

    /**
     * TMX version. Source and target are the variants for the map's source and target languages.
     * Units missing either variant are skipped, and issues go into issuesTMX.
     */
    private void tagsCheckTMX(TMX tmx) {
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            // Filtered units come from the static TMXView.getFilteredUnits; a null result falls
            // back to glued units, then to all translation units.
            tmx.getView();
            tunits = TMXView.getFilteredUnits();
        }
        if (tunits == null) {
            tunits = tmx.getView().getGluedUnits();
            if (tunits == null) {
                tunits = tmx.getTranslationUnits();
            }
        }

        // TMX loops return early when no collection is available at all.
        if (tunits == null) {
            return;
        }

        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();

        Iterator it = tunits.iterator();
        while (it.hasNext()) {

            Object o = it.next();
            if (o != null && o instanceof TMXUnit) {
                TMXUnit tu = (TMXUnit) o;

                TMXUnitVariant tuvs = tu.getTUV(slang);
                TMXUnitVariant tuvt = tu.getTUV(tlang);

                if (tuvt == null || tuvs == null) {
                    continue;
                }



                XMLElement source = tuvs.getSegment();
                XMLElement target = tuvt.getSegment();

                String targett = tuvt.getSegmentText();
                if (targett == null || targett.length() == 0) {
                    continue;
                }

                if (source == null || target == null) {
                    continue;
                }

                List stags = new ArrayList();
                List ttags = new ArrayList();

                List slist = source.getChildren();
                List tlist = target.getChildren();

                collectTags(slist, stags);
                collectTags(tlist, ttags);

                if (stags.size() == ttags.size()) {
                    Iterator itt = ttags.iterator();
                    Iterator iss = stags.iterator();
                    while (iss.hasNext()) {
                        String sname = iss.next().toString();
                        String tname = itt.next().toString();

                        if (!sname.equals(tname)) {
                            Issue issue = new Issue(2);
                            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));

                            // Appends to the unit's existing issue list, or starts a new list with
                            // room for two issues.
                            Object object = issuesTMX.get(tu);
                            List issues;
                            if (object != null) {
                                issues = (List) object;
                                issues.add(issue);
                            } else {
                                issues = new ArrayList(2);
                                issues.add(issue);
                                issuesTMX.put(tu, issues);
                            }

                            if (tunitsSetFilter != null) {
                                tunitsSetFilter.add(tu);
                            } else {
                                tunitsFilter.add(tu);
                            }
                            break;
                        }
                    }

                } else {
                    Issue issue = new Issue(2);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TAGS"));

                    Object object = issuesTMX.get(tu);
                    List issues;
                    if (object != null) {
                        issues = (List) object;
                        issues.add(issue);
                    } else {
                        issues = new ArrayList(2);
                        issues.add(issue);
                        issuesTMX.put(tu, issues);
                    }

                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(tu);
                    } else {
                        tunitsFilter.add(tu);
                    }
                }
            }
        }
    }

    /**
     * Flags a unit whose leading whitespace differs from the source's, compared as exact strings.
     * For example, two spaces before the source against one before the target differ, and so does
     * a tab against a space.
     */
    private void spaceLeadingCheckXliff(XLIFF xliff) {
        List tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }

        // \A anchors at the start of input, so find succeeds at most once. The loops below take
        // that single run or keep the empty string.
        Pattern patt1 = Pattern.compile("(\\A\\s+)");

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof XLIFFUnit) {
                XLIFFUnit tu = (XLIFFUnit) o;
                if (tu.locked || !tu.translate) {
                    continue;
                }

                int state = tu.getState();
                if (state == 1 && !AppPreferences.qaCheckedSegments) {
                    continue;
                }

                String source = tu.getSourceText();
                String target = tu.getTargetText();
                if (target != null && target.length() != 0) {
                    String sleadSpace = "";
                    String tleadSpace = "";

                    Matcher sma = patt1.matcher(source);
                    Matcher tma = patt1.matcher(target);

                    while (sma.find()) {
                        String group = sma.group();
                        sma.start();
                        sleadSpace = group;
                    }
                    while (tma.find()) {
                        String group = tma.group();
                        tma.start();
                        tleadSpace = group;
                    }

                    Issue issue = null;
                    // No leading whitespace on either side gives "" and "", which are equal, so
                    // the unit is not flagged.
                    if (!sleadSpace.equals(tleadSpace)) {
                        issue = new Issue(3);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("INCONSISTENT LEADING SPACE"));
                        tu.addIssue(issue);
                    }

                    if (issue != null) {
                        if (tunitsSetFilter != null) {
                            tunitsSetFilter.add(tu);
                        } else {
                            tunitsFilter.add(tu);
                        }
                    }
                }
            }
        }
    }

    /**
     * TMX variant. A unit lacking either language variant is skipped, and the issue is stored in
     * issuesTMX.
     */
    private void spaceLeadingCheckTMX(TMX tmx) {
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments) {
            tmx.getView();
            tunits = TMXView.getFilteredUnits();

        }
        if (tunits == null) {
            tunits = tmx.getView().getGluedUnits();
            if (tunits == null) {
                tunits = tmx.getTranslationUnits();
            }
        }

        if (tunits == null) {
            return;
        }



        Pattern patt1 = Pattern.compile("(\\A\\s+)");
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();

        Iterator it = tunits.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null && o instanceof TMXUnit) {
                TMXUnit tu = (TMXUnit) o;

                TMXUnitVariant tuvt = tu.getTUV(tlang);
                TMXUnitVariant tuvs = tu.getTUV(slang);

                if (tuvt == null || tuvs == null) {
                    continue;
                }


                String target = tuvt.getSegmentText();
                String source = tuvs.getSegmentText();

                if (target != null && target.length() != 0) {
                    String sleadSpace = "";
                    String tleadSpace = "";


                    Matcher sma = patt1.matcher(source);
                    Matcher tma = patt1.matcher(target);

                    while (sma.find()) {
                        String group = sma.group();
                        sma.start();
                        sleadSpace = group;
                    }
                    while (tma.find()) {
                        String group = tma.group();
                        tma.start();
                        tleadSpace = group;
                    }


                    Issue issue = null;
                    if (!sleadSpace.equals(tleadSpace)) {
                        issue = new Issue(3);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("INCONSISTENT LEADING SPACE"));

                        Object object = issuesTMX.get(tu);
                        List issues;
                        if (object != null) {
                            issues = (List) object;
                            issues.add(issue);
                        } else {
                            issues = new ArrayList(2);
                            issues.add(issue);
                            issuesTMX.put(tu, issues);
                        }

                    }

                    if (issue != null) {
                        if (tunitsSetFilter != null) {
                            tunitsSetFilter.add(tu);
                        } else {
                            tunitsFilter.add(tu);
                        }
                    }

                }
            }
        }
    }


  /**
    * Leading space check for TTX unit.
    */
  private void spaceLeadingCheckTTX(TTX ttx){
    // TTX variant. It has no locked or translate test and does not use filtered units.
    List tunits = ttx.getView().getGluedUnits();
    if(tunits == null){
      tunits = ttx.getCurrentFile().getTransUnits();
    }
    Pattern patt1 = Pattern.compile("(\\A\\s+)");
    String sleadSpace = "";
    String tleadSpace = "";
    Matcher sma,tma;
    Object o;
    TTXUnit tu;
    Issue issue;
    String group;
    String source, target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TTXUnit){
        tu = (TTXUnit)o;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        // The variables are declared outside the loop, so they are reset for each unit. Otherwise
        // a previous unit's whitespace would be compared against this unit.
        sleadSpace = "";
        tleadSpace = "";
        source = tu.getSourceText();
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          sleadSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          tleadSpace = group;
        }
        //lead space n target<>source
        if(!sleadSpace.equals(tleadSpace)){
          if(issue == null){
            issue = new Issue(3);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("INCONSISTENT LEADING SPACE"));
            tu.addIssue(issue);
          }
        }
        if(issue != null){
          if (tunitsSetFilter != null) 
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Trailing space check for Xliff file unit.
    */
  private void spaceTrailingCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    // \s+\z matches the whitespace run at the very end. For example, "Hello  " yields two spaces
    // and "Hallo " yields one, so that pair is flagged.
    Pattern patt1 = Pattern.compile("(\\s+\\z)");
    String strailSpace = "";
    String ttrailSpace = "";
    Matcher sma,tma;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String group;
    String source, target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;

        source = tu.getSourceText();
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        // Reset per unit, for the same reason as in the leading-space TTX loop.
        strailSpace = "";
        ttrailSpace = "";
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          strailSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          ttrailSpace = group;
        }
        //trailing space n target<>source
        if(!strailSpace.equals(ttrailSpace)){
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT TRAILING SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null) 
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Trailing space check for TMX unit.
    */
  private void spaceTrailingCheckTMX(TMX tmx){
    Collection tunits = null;
    if (AppPreferences.qaFilteredSegments) {
      tmx.getView();
      tunits = TMXView.getFilteredUnits();
    }
    if(tunits == null){
      tunits = tmx.getView().getGluedUnits();
      if(tunits == null){
        tunits = tmx.getTranslationUnits();
      }
    }
    if(tunits == null) return;
    // Same trailing-whitespace rule for TMX variants, keyed by the map's language codes.
    Pattern patt1 = Pattern.compile("(\\s+\\z)");
    String strailSpace = "";
    String ttrailSpace = "";
    Matcher sma,tma;
    Object o;
    TMXUnit tu;
    TMXUnitVariant tuvt, tuvs;
    Issue issue;
    String group;
    String source, target;
    TranslationUnitMap map = tmx.getTUMap();
    String slang = map.getSourceLang();
    String tlang = map.getTargetLang();
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TMXUnit){
        tu = (TMXUnit)o;
        tuvt = tu.getTUV(tlang);
        tuvs = tu.getTUV(slang);
        if(tuvt == null || tuvs == null) continue;
        target = tuvt.getSegmentText();
        source = tuvs.getSegmentText();
        if(target == null || (target.length() == 0)) continue;
        strailSpace = "";
        ttrailSpace = "";
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          strailSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          ttrailSpace = group;
        }
        //trailing space n target<>source
        if(!strailSpace.equals(ttrailSpace)){
          if(issue == null){
            issue = new Issue(3);
            Object object = issuesTMX.get(tu);
            if (object != null){
              List issues = (List)object;
              issues.add(issue);
            }
            else {
              List issues = new ArrayList(2);
              issues.add(issue);
              issuesTMX.put(tu, issues);
            }
          }
          // The message is added after the issue is stored in issuesTMX. The list holds the same
          // object, so it receives the message.
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT TRAILING SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Trailing space check for TTX unit.
    */
  private void spaceTrailingCheckTTX(TTX ttx){
    // TTX variant of the trailing-space check, without filtered units or locked tests.
    List tunits = ttx.getView().getGluedUnits();
    if(tunits == null){
      tunits = ttx.getCurrentFile().getTransUnits();
    }
    Pattern patt1 = Pattern.compile("(\\s+\\z)");
    String strailSpace = "";
    String ttrailSpace = "";
    Matcher sma,tma;
    Object o;
    TTXUnit tu;
    Issue issue;
    String group;
    String source, target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TTXUnit){
        tu = (TTXUnit)o;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        // Reset for each unit, since these variables live outside the loop.
        strailSpace = "";
        ttrailSpace = "";
        source = tu.getSourceText();
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        sma = patt1.matcher(source);
        tma = patt1.matcher(target);
        issue = null;
        while(sma.find()){
          group = sma.group();
          sma.start();
          strailSpace = group;
        }
        while(tma.find()){
          group = tma.group();
          tma.start();
          ttrailSpace = group;
        }
        //trailing space n target<>source
        if(!strailSpace.equals(ttrailSpace)){
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT TRAILING SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Quotation mark check for Xliff file unit.
    */
  private void quotesCheckXliff(XLIFF xliff){
    // Quotation marks are counted only in XLIFF. The source is read only when the target count is
    // odd.
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    //pattern for match quotation mark
    Pattern patt1 = Pattern.compile("[\"\u2018\u2019\u201A?\u201C\u201D\u201E?\u00AB\u00BB\u2039\u203A]");
    Matcher tma;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    int i;
    int k;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        tma = patt1.matcher(target);
        // Counts every quotation mark in the target, opening and closing alike.
        i=0;
        issue = null;
        //count quotes
        while(tma.find()){
          i++;
        }
        //quotation mark
        if(i > 0 && i % 2 != 0){
          // An odd count is accepted only when the source has exactly the same number. For
          // example, a target with 3 marks passes against a source with 3 but fails against one
          // with 2 or 4. An even target count is never flagged.
          boolean okay = true;
          String source = tu.getSourceText();
          tma = patt1.matcher(source);
          k=0;
          //count in source
          while(tma.find()){
            k++;
          }
          if(k != i) okay = false;
          if(!okay){
            issue = new Issue(11);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("MISSING QUOTATION MARK"));
            tu.addIssue(issue);
          }
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Brackets check for Xliff file unit.
    */
  private void bracketsCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }

    //patterns for closing and opening brackets
    Pattern patt1 = Pattern.compile("[\\]\\)\\}]");
    // Opening brackets: [, ( and {.
    Pattern patt2 = Pattern.compile("[\\[\\(\\{]");
    Matcher tma1,tma2;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    int i,j,k,m;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        tma1 = patt1.matcher(target);
        tma2 = patt2.matcher(target);
        // Counts i closing and j opening brackets in the target. The source counts k and m are
        // computed only when the target counts differ.
        i=0;
        j=0;
        k=0;
        m=0;
        issue = null;
        //count
        while(tma1.find()){
          i++;
        }
        while(tma2.find()){
          j++;
        }
        //bracket
        if(j != i){
          // An unbalanced target passes only if the source is unbalanced the same way, with equal
          // closing and opening counts. For example, target "(a" (i=0, j=1) passes against source
          // "(b" (k=0, m=1) but fails against "(b)" (k=1).
          boolean okay = false;
          String source = tu.getSourceText();
          tma1 = patt1.matcher(source);
          //count in source
          while(tma1.find()){
            k++;
          }
          if(k == i){
            //open brackets
            tma2 = patt2.matcher(source);
            while(tma2.find()){
              m++;
            }
            if(m == j)
              okay = true;
          }
          if(!okay){
            issue = new Issue(11);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("MISSING BRACKET"));
            tu.addIssue(issue);
          }
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Brackets check for TMX unit.
    */
  private void bracketsCheckTMX(TMX tmx){
    // TMX version of the bracket check. The source text is read from the source-language variant
    // only when the target counts differ.
    Collection tunits = null;
    if (AppPreferences.qaFilteredSegments) {
      tmx.getView();
      tunits = TMXView.getFilteredUnits();
    }
    if(tunits == null){
      tunits = tmx.getView().getGluedUnits();
      if(tunits == null){
        tunits = tmx.getTranslationUnits();
      }
    }
    if(tunits == null) return;
    Pattern patt1 = Pattern.compile("[\\]\\)\\}]");
    Pattern patt2 = Pattern.compile("[\\[\\(\\{]");
    Matcher tma1,tma2;
    Object o;
    TMXUnit tu;
    TMXUnitVariant tuvt, tuvs;
    Issue issue;
    String target, source;
    int i,j,k,m;
    TranslationUnitMap map = tmx.getTUMap();
    String slang = map.getSourceLang();
    String tlang = map.getTargetLang();
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TMXUnit){
        tu = (TMXUnit)o;
        tuvt = tu.getTUV(tlang);
        tuvs = tu.getTUV(slang);
        if(tuvt == null || tuvs == null) continue;
        target = tuvt.getSegmentText();
        if(target == null || (target.length() == 0)) continue;
        tma1 = patt1.matcher(target);
        tma2 = patt2.matcher(target);
        i=0;
        j=0;
        k=0;
        m=0;
        issue = null;
        //count
        while(tma1.find()){
          i++;
        }
        while(tma2.find()){
          j++;
        }
        //bracket
        if(j != i){
          boolean okay = false;
          source = tuvs.getSegmentText();
          tma1 = patt1.matcher(source);
          //count in source
          while(tma1.find()){
            k++;
          }
          if(k == i){
            //open brackets
            tma2 = patt2.matcher(source);
            while(tma2.find()){
              m++;
            }
            if(m == j)
              okay = true;
          }
          if(!okay){
            issue = new Issue(11);
            issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
             AppPreferences.getUserLocale()).getString("MISSING BRACKET"));
            // The issue is stored in issuesTMX, since TMX units do not receive it through
            // addIssue.
            Object object = issuesTMX.get(tu);
            if (object != null){
              List issues = (List)object;
              issues.add(issue);
            }
            else {
              List issues = new ArrayList(2);
              issues.add(issue);
              issuesTMX.put(tu, issues);
            }
          }
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Double space check for Xliff file unit.
    */
  private void spaceDoubleCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    //pattern for two or more consecutive spaces
    Pattern patt2 = Pattern.compile("[ \u3000\u00A0\t]{2,}");
    // The run must be at least two characters from the set of space, ideographic space, no-break
    // space and tab, in any mix, e.g. a space followed by a tab.
    Matcher tma;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        issue = null;
        //double space
        tma = patt2.matcher(target);
        // Any one run is enough, and each unit gets a single DOUBLE SPACE message.
        if(tma.find()){
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("DOUBLE SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Double space check for TMX unit in target language.
    */
  private void spaceDoubleCheckTMX(TMX tmx){
    Collection tunits = null;
    if (AppPreferences.qaFilteredSegments) {
      tmx.getView();
      tunits = TMXView.getFilteredUnits();
    }
    if(tunits == null){
      tunits = tmx.getView().getGluedUnits();
      if(tunits == null){
        tunits = tmx.getTranslationUnits();
      }
    }
    if(tunits == null) return;
    //pattern for two or more consecutive spaces
    Pattern patt2 = Pattern.compile("[ \u3000\u00A0\t]{2,}");
    Matcher tma;
    Object o;
    TMXUnit tu;
    TMXUnitVariant tuvt;
    Issue issue;
    String target;
    TranslationUnitMap map = tmx.getTUMap();
    String tlang = map.getTargetLang();
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof TMXUnit){
        tu = (TMXUnit)o;
        // Only the target variant is needed. The source language is not read in this check.
        tuvt = tu.getTUV(tlang);
        if(tuvt == null) continue;
        target = tuvt.getSegmentText();
        if(target == null || (target.length() == 0)) continue;
        issue = null;
        //double space
        tma = patt2.matcher(target);
        if(tma.find()){
          if(issue == null){
            issue = new Issue(3);
            Object object = issuesTMX.get(tu);
            if (object != null){
              List issues = (List)object;
              issues.add(issue);
            }
            else {
              List issues = new ArrayList(2);
              issues.add(issue);
              issuesTMX.put(tu, issues);
            }
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("DOUBLE SPACE"));
        }
        if(issue != null){
          if (tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

  /**
    * Space at tag check for Xliff file unit.
    */
  private void spaceAtTagsCheckXliff(XLIFF xliff){
    List tunits = null;
    if (AppPreferences.qaFilteredSegments)
      tunits = xliff.getView().getFilteredUnits();
    if(tunits == null){
      tunits = xliff.getView().getGluedUnits();
      if(tunits == null){
        FileBody body = xliff.getCurrentFile().getBody();
        tunits = body.getTransUnits();
      }
    }
    //pattern to get all tag at string
    Pattern patt3 = Pattern.compile("\\s*(<[^>]*>)+\\s*");
    Matcher smaTags, tmaTags;
    Object o;
    XLIFFUnit tu;
    Issue issue;
    String target;
    String group, group2;
    String sourceTags,targetTags;
    String[] sarr,tarr;
    XMLElement sourceE, targetE;
    int state;
    for (Iterator it = tunits.iterator(); it.hasNext();){
      o = it.next();
      if(o != null &&
        o instanceof XLIFFUnit){
        tu = (XLIFFUnit)o;
        if(tu.locked || !tu.translate) continue;
        state = tu.getState();
        if(state == 1 &&
         !AppPreferences.qaCheckedSegments) continue;
        target = tu.getTargetText();
        if(target == null || (target.length() == 0)) continue;
        issue = null;
        sourceE = tu.getSource();
        targetE = tu.getTarget();
        if(sourceE == null || targetE == null) continue;
        // The placeholder-and-text rendering from getXliffTagString makes whitespace next to tags
        // visible, e.g. "Hi <x1/> there".
        sarr = getXliffTagString(sourceE.getChildren(), true, 0, xliff.getVersion());
        tarr = getXliffTagString(targetE.getChildren(), true, 0, xliff.getVersion());
        sourceTags = sarr[0];
        targetTags = tarr[0];
        smaTags = patt3.matcher(sourceTags); // matches all tags (<..>) with whitespace around them
        tmaTags = patt3.matcher(targetTags);
        boolean fault = false;
        // The n-th tag run in the source is paired with the n-th in the target. Extra runs on
        // either side are not compared.
        while(smaTags.find()){
          group = smaTags.group();
          if(tmaTags.find()){
            group2 = tmaTags.group();
            // Example: source run " <x1/> " against target run "<x1/> " differ at the first
            // character, a space against '<', so the unit is flagged. The last characters are
            // compared the same way.
            char first1 = group.charAt(0);
            char first2 = group2.charAt(0);
            if((Character.isWhitespace(first1)) &&
             !(Character.isWhitespace(first2))){
              fault = true;
              break;
            }
            else if((Character.isWhitespace(first2)) &&
             !(Character.isWhitespace(first1))){
              fault = true;
              break;
            }
            char last1 = group.charAt(group.length()-1);
            char last2 = group2.charAt(group2.length()-1);
            if((Character.isWhitespace(last1)) &&
             !(Character.isWhitespace(last2))){
              fault = true;
              break;
            }
            else if((Character.isWhitespace(last2)) &&
             !(Character.isWhitespace(last1))){
              fault = true;
              break;
            }
          }
        }
        if(fault){ 
          if(issue == null){
            issue = new Issue(3);
            tu.addIssue(issue);
          }
          issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
           AppPreferences.getUserLocale()).getString("INCONSISTENT SPACE AT TAG"));
        }
        if(issue != null){
          if(tunitsSetFilter != null)
            tunitsSetFilter.add(tu);
          else
            tunitsFilter.add(tu);
        }
      }
    }
  }

	    /**
         * Checks for at tags space consistency in TMX.
         *
         * @param tmx	TMX document
     */
    private void spaceAtTagsCheckTMX(TMX tmx) {

			Collection tunits = null;
			if (AppPreferences.qaFilteredSegments) {
				tmx.getView();
				tunits = TMXView.getFilteredUnits();
			}

			if (tunits == null) {
				tunits = tmx.getView().getGluedUnits();
				if (tunits == null)
					tunits = tmx.getTranslationUnits();
			}

			if (tunits == null)
				return;


			Pattern patt3 = Pattern.compile("\\s*(<[^>]*>)+\\s*");


			TranslationUnitMap map = tmx.getTUMap();
			String slang = map.getSourceLang();
			String tlang = map.getTargetLang();

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TMXUnit) {
					TMXUnit tu = (TMXUnit) o;

					TMXUnitVariant tuvs = tu.getTUV(slang);
					TMXUnitVariant tuvt = tu.getTUV(tlang);
					if (tuvt == null || tuvs == null)
						continue;


					XMLElement sourceE = tuvs.getSegment();
					XMLElement targetE = tuvt.getSegment();

					String targett = tuvt.getSegmentText();

					if (targett == null || targett.length() == 0)
						continue;


					Issue issue = null;

					if (sourceE != null && targetE != null) {


						// TMX segments are rendered with the XLIFF 1 tag rules by passing version
						// 1, so the text inside bpt, ept, it, ph and ut is left out.
						String[] sarr = getXliffTagString(sourceE.getChildren(), true, 0, 1);
						String[] tarr = getXliffTagString(targetE.getChildren(), true, 0, 1);

						String sourceTags = sarr[0];
						String targetTags = tarr[0];

						Matcher smaTags = patt3.matcher(sourceTags);
						Matcher tmaTags = patt3.matcher(targetTags);

						boolean fault = false;

						while (smaTags.find()) {

							String group = smaTags.group();

							if (tmaTags.find()) {
								String group2 = tmaTags.group();

								char first1 = group.charAt(0);
								char first2 = group2.charAt(0);

								if (Character.isWhitespace(first1)) {
									if (! Character.isWhitespace(first2)) {
										fault = true;
										break;
									}
								}
								else if (Character.isWhitespace(first2)) {
									if (! Character.isWhitespace(first1)) {
										fault = true;
										break;
									}
								}

								char last1 = group.charAt(group.length() - 1);
								char last2 = group2.charAt(group2.length() - 1);

								if (Character.isWhitespace(last1)) {
									if (! Character.isWhitespace(last2)) {
										fault = true;
										break;
									}
								}

								else if (Character.isWhitespace(last2)) {
									if (! Character.isWhitespace(last1)) {
										fault = true;
										break;
									}
								}
							}
						}

						if (fault) {
							if (issue == null) {
								issue = new Issue(3);
							}

							// Unlike the XLIFF loop, the issue goes into issuesTMX. The message is
							// added afterwards to the stored object.
							Object object = issuesTMX.get(tu);
							if (object != null) {
								List issues = (List) object;
								issues.add(issue);
							}
							else {
								List issues = new ArrayList(2);
								issues.add(issue);
								issuesTMX.put(tu, issues);
							}

							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT SPACE AT TAG"));
						}
					}


					if (issue != null) {
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }

	/**
	 * Checks brackets.
	 *
	 * @param ttx	TTX document
	 */
    private void bracketsCheckTTX(TTX ttx) {

			// TTX bracket check, reading glued units or the current file.
			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();

			Pattern patt1 = Pattern.compile("[\\]\\)\\}]");
			Pattern patt2 = Pattern.compile("[\\[\\(\\{]");

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;

					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;

					Matcher tma1 = patt1.matcher(target);
					Matcher tma2 = patt2.matcher(target);


					int i = 0;
					while (tma1.find())
						++i;

					int j = 0;
					while (tma2.find())
						++j;

					Issue issue = null;

					// TTX rule: a unit is flagged whenever the opening and closing counts in the
					// target differ, without consulting the source. For example, "(see note" gives
					// j=1 and i=0.
					if (j != i) {
						issue = new Issue(11);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MISSING BRACKETS"));
						tu.addIssue(issue);
					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }



    /**
	 * Checks for double space.
	 *
	 * @param ttx	TTX document
     */
    private void spaceDoubleCheckTTX(TTX ttx) {


			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();

			// Same pattern as the XLIFF double-space check: two or more spaces, ideographic
			// spaces, no-break spaces or tabs in a row.
			Pattern patt2 = Pattern.compile("[ \u3000\u00A0\t]{2,}");

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;


					tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					Issue issue = null;

					Matcher tma = patt2.matcher(target);

					if (tma.find()) {
						if (issue == null) {
							issue = new Issue(3);
							tu.addIssue(issue);
						}

						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE SPACE"));
					}


					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }



    /**
	 * Checks for at tags space consistency in TTX.
	 *
	 * @param ttx	TTX document
     */
    private void spaceAtTagsCheckTTX(TTX ttx) {


			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();


			Pattern patt3 = Pattern.compile("\\s*(<[^>]*>)+\\s*");

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;


					tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					Issue issue = null;

					XMLElement sourceE = tu.getSource();
					XMLElement targetE = tu.getTarget();

					if (sourceE != null && targetE != null) {


						// The TTX rendering wraps every child element in paired placeholders and
						// drops the text inside ut elements.
						String[] sarr = getTTXTagString(sourceE.getChildren(), true, 0);
						String[] tarr = getTTXTagString(targetE.getChildren(), true, 0);

						String sourceTags = sarr[0];
						String targetTags = tarr[0];

						Matcher smaTags = patt3.matcher(sourceTags);
						Matcher tmaTags = patt3.matcher(targetTags);

						boolean fault = false;

						while (smaTags.find()) {

							String group = smaTags.group();

							if (tmaTags.find()) {
								String group2 = tmaTags.group();

								char first1 = group.charAt(0);
								char first2 = group2.charAt(0);

								if (Character.isWhitespace(first1)) {
									if (! Character.isWhitespace(first2)) {
										fault = true;
										break;
									}
								}
								else if (Character.isWhitespace(first2)) {
									if (! Character.isWhitespace(first1)) {
										fault = true;
										break;
									}
								}

								char last1 = group.charAt(group.length() - 1);
								char last2 = group2.charAt(group2.length() - 1);

								if (Character.isWhitespace(last1)) {
									if (! Character.isWhitespace(last2)) {
										fault = true;
										break;
									}
								}

								else if (Character.isWhitespace(last2)) {
									if (! Character.isWhitespace(last1)) {
										fault = true;
										break;
									}
								}
							}

						}

						if (fault) {
							if (issue == null) {
								issue = new Issue(3);
								tu.addIssue(issue);
							}

							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT SPACE AT TAG"));
						}
					}


					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}


				}
			}
    }




    /**
	 * Spellchecks the body of the Xliff document.
	 * QA results for each unit are held in the corresponding issues objects.
	 *
	 * @param xliff	XLIFF document
     * @param sp	a spellchecker
     */
    private void spellCheckXliff(XLIFF xliff, Spellcheckable sp) {

			// Spell-checks the target text of each eligible unit as a whole and records one issue
			// per unit that fails.
			List tunits = null;

			if (AppPreferences.qaFilteredSegments) {
				tunits = xliff.getView().getFilteredUnits();
			}

			if (tunits == null) {
				tunits = xliff.getView().getGluedUnits();
				if (tunits == null) {
					FileBody body = xliff.getCurrentFile().getBody();
					tunits = body.getTransUnits();
				}
			}

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof XLIFFUnit) {
					XLIFFUnit tu = (XLIFFUnit) o;

					if (tu.locked)
						continue;

					if (!tu.translate)
						continue;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;


					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


                	// Attention! Workaround: temporary admission of word breaks in order to perform the spellcheck
                    List spacePositions = tu.getSpaceInsertPositions();
                    // No spaces are inserted when the target language is marked as written without
                    // word separators.
                    if (!AppPreferences.noWordSeparatorTargetLanguage) {
                        if ((spacePositions != null) && (!spacePositions.isEmpty())) {
                            // Positions refer to the unmodified target, so each insertion is
                            // shifted by the number of spaces already inserted. For example, "abc"
                            // with positions [1, 2] becomes "a bc", and inserting at 2 + 1 then
                            // gives "a b c".
                            int off = 0;
                            char space = '\u0020';
                            StringBuilder builder = new StringBuilder(target);
                            for (int i = 0; i < spacePositions.size(); i++) {
                                int spos = (Integer)spacePositions.get(i);
                                builder.insert(spos + off, space);
                                ++off;
                            }
                            target = builder.toString();
                        }
                    }

					Issue issue = null;

					// A true result from globalCheckSpell flags the unit with one SPELLING MISTAKE
					// issue. Which words failed is not recorded here.
					if (sp.globalCheckSpell(target)) {
                        issue = new Issue(9);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLING MISTAKE"));
                        tu.addIssue(issue);
                    }


					if (issue != null) {	// register erroneous segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }


    /**
     * Spellchecks an TMX document unit.
     *
     * @param tmx    TMX document
     * @param sp    a spellchecker
     */
    private void spellCheckTMX(TMX tmx, Spellcheckable sp) {


            Collection tunits = null;
            if (AppPreferences.qaFilteredSegments) {
                tmx.getView();
                tunits = TMXView.getFilteredUnits();
            }

            if (tunits == null) {
                tunits = tmx.getView().getGluedUnits();
                if (tunits == null)
                    tunits = tmx.getTranslationUnits();
            }

            if (tunits == null)
                return;

			TranslationUnitMap map = tmx.getTUMap();
            String tlang = map.getTargetLang();

            for (Iterator it = tunits.iterator(); it.hasNext();) {
                Object o = it.next();

                if (o == null)
                    continue;

                if (o instanceof TMXUnit) {
                    TMXUnit tu = (TMXUnit) o;

					// TMX units without a target-language variant are skipped. The source variant
					// is not needed for spelling.
					TMXUnitVariant tuvt = tu.getTUV(tlang);
					if (tuvt == null)
						continue;

					String target = tuvt.getSegmentText();
                    if (target == null || target.length() == 0)
                        continue;


					Issue issue = null;

					if (sp.globalCheckSpell(target)) {

						issue = new Issue(9);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLING MISTAKE"));

						// save issue
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List) object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}
					}


					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
                }
            }
    }


    /**
     * Spellchecks the translations units of an TTX document.
     *
     * @param ttx    TTX document
     * @param sp    a spellchecker
     */
    private void spellCheckTTX(TTX ttx, Spellcheckable sp) {


            // TTX units are spell-checked without the space-insertion step used for XLIFF.
            List tunits = ttx.getView().getGluedUnits();
            if (tunits == null)
                tunits = ttx.getCurrentFile().getTransUnits();


            for (Iterator it = tunits.iterator(); it.hasNext();) {
                Object o = it.next();

                if (o == null)
                    continue;

                if (o instanceof TTXUnit) {
                    TTXUnit tu = (TTXUnit) o;

                    int state = tu.getState();
                    if (state == 1)
                        if (!AppPreferences.qaCheckedSegments)
                            continue;


                    tu.getSourceText();
                    String target = tu.getTargetText();
                    if (target == null || target.length() == 0)
                        continue;


					Issue issue = null;

					if (sp.globalCheckSpell(target)) {
						issue = new Issue(9);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPELLING MISTAKE"));
						tu.addIssue(issue);
					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
                }
            }
    }



    /**
	 * Checks digits for consistency (XLIFF).
	 *
	 * @param xliff	XLIFF document
     */
    private void digitsCheckXliff(XLIFF xliff) {

			List tunits = null;

			if (AppPreferences.qaFilteredSegments) {
				tunits = xliff.getView().getFilteredUnits();
			}

			if (tunits == null) {
				tunits = xliff.getView().getGluedUnits();
				if (tunits == null) {
					FileBody body = xliff.getCurrentFile().getBody();
					tunits = body.getTransUnits();
				}
			}

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof XLIFFUnit) {
					XLIFFUnit tu = (XLIFFUnit) o;

					int state = tu.getState();
					if ((state == 1 && !AppPreferences.qaCheckedSegments) || tu.locked || !tu.translate)
						continue;

					String source = tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					// For languages without word separators, full-width digits are folded to
					// ASCII, so "１２" and "12" compare equal.
					if (AppPreferences.noWordSeparatorSourceLanguage) {
                        source = fullwidth2halfwidth(source);
					}
                	if (AppPreferences.noWordSeparatorTargetLanguage) {
						target = fullwidth2halfwidth(target);
                    }


					List sdigits = new ArrayList(4);
					List tdigits = new ArrayList(4);

					// \d+ splits numbers at any non-digit, so "1,000" yields "1" and "000", and
					// "3.5" yields "3" and "5", on both sides alike.
					Pattern patt = Pattern.compile("\\d+");
					Matcher sma = patt.matcher(source);
					Matcher tma = patt.matcher(target);

					String group;

					while (sma.find()) {
						group = sma.group();
						sdigits.add(group);
					}

					while (tma.find()) {
						group = tma.group();
						tdigits.add(group);
					}

					Issue issue = null;

					// if number of digits is different
					if (sdigits.size() != tdigits.size()) {
						// A count mismatch gives one general message. The loop below may add
						// per-number messages to the same issue.
						issue = new Issue(4);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER"));
					}

					// if digits are different
					for (Iterator ti = sdigits.iterator(); ti.hasNext();) {
						// Multiset comparison: each source number removes one equal entry from
						// tdigits. For example, source [3, 3, 12] against target [3, 12, 4]
						// reports "3" once, since the second 3 finds no partner. A number found
						// only in the target is reported only through the count message.
						String s = ti.next().toString();
						// if both contain the digit
						if (tdigits.contains(s)) {
							tdigits.remove(s);
						}
						// if only the source contains that digit
						else {
							if (issue == null) {
								issue = new Issue(4);
								tu.addIssue(issue);
							}
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER") + ": " + s);

						}

					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }



    /**
	 * Checks digits for consistency (TTX).
	 *
	 * @param ttx	TTX document
     */
    private void digitsCheckTTX(TTX ttx) {

			// TTX digit check: same extraction and multiset comparison as the XLIFF loop, without
			// locked or translate tests.
			List tunits = ttx.getView().getGluedUnits();
			if (tunits == null)
				tunits = ttx.getCurrentFile().getTransUnits();

			for (Iterator it = tunits.iterator(); it.hasNext();) {
				Object o = it.next();

				if (o == null)
					continue;

				if (o instanceof TTXUnit) {
					TTXUnit tu = (TTXUnit) o;

					int state = tu.getState();
					if (state == 1)
						if (!AppPreferences.qaCheckedSegments)
							continue;

					String source = tu.getSourceText();
					String target = tu.getTargetText();
					if (target == null || target.length() == 0)
						continue;


					if (AppPreferences.noWordSeparatorSourceLanguage) {
                        source = fullwidth2halfwidth(source);
					}
                	if (AppPreferences.noWordSeparatorTargetLanguage) {
						target = fullwidth2halfwidth(target);
                    }


					List sdigits = new ArrayList(4);
					List tdigits = new ArrayList(4);

					Pattern patt = Pattern.compile("\\d+");
					Matcher sma = patt.matcher(source);
					Matcher tma = patt.matcher(target);

					String group;

					while (sma.find()) {
						group = sma.group();
						sdigits.add(group);
					}

					while (tma.find()) {
						group = tma.group();
						tdigits.add(group);
					}

					Issue issue = null;

					// if number of digits is different
					if (sdigits.size() != tdigits.size()) {
						issue = new Issue(4);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER"));
					}

					// if digits are different
					for (Iterator ti = sdigits.iterator(); ti.hasNext();) {
						String s = ti.next().toString();
						// if both contain the digit
						if (tdigits.contains(s)) {
							tdigits.remove(s);
						}
						// if only the source contains that digit
						else {
							if (issue == null) {
								issue = new Issue(4);
								tu.addIssue(issue);
							}
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCONSISTENT NUMBER") + ": " + s);

						}

					}

					if (issue != null) {	// register faulted segment
						if (tunitsSetFilter != null)
							tunitsSetFilter.add(tu);
						else
							tunitsFilter.add(tu);
					}
				}
			}
    }


/**
 * TMX digit check with the same comparison. Issues go into issuesTMX instead of onto the unit.
 */
private void digitsCheckTMX(final TMX tmx){

		Collection tunits = null;

		if(AppPreferences.qaFilteredSegments){
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}

		if(tunits == null){

		tunits = tmx.getView().getGluedUnits();
		if(tunits == null)
			tunits = tmx.getTranslationUnits();
		}
		if(tunits == null)
			return;

		TranslationUnitMap map = tmx.getTUMap();
		final String slang = map.getSourceLang();
		final String tlang = map.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String source, target;

		Iterator it = tunits.iterator();
	while(it.hasNext()){
	Object o = it.next();
	if(o == null)
		continue;
	if(!(o instanceof TMXUnit))
		continue;

	tu = (TMXUnit)o;
	tuvt = tu.getTUV(tlang);
	tuvs = tu.getTUV(slang);
	if(tuvt == null || tuvs == null)
			continue;
	target = tuvt.getSegmentText();
	source = tuvs.getSegmentText();
	if(target == null || target.length() == 0)
		continue;

	if (AppPreferences.noWordSeparatorSourceLanguage)
			source = fullwidth2halfwidth(source);

		if (AppPreferences.noWordSeparatorTargetLanguage)
			target = fullwidth2halfwidth(target);

	// Fresh lists for every unit, so numbers from one unit never match against another's.
	final	List sdigits = new ArrayList(4);
	final	List tdigits = new ArrayList(4);

	final	Pattern patt = Pattern.compile("\\d+");
	Matcher sma = patt.matcher(source);
	Matcher tma = patt.matcher(target);
	Issue issue = null;
	String group;

	while(sma.find()){
		group = sma.group();
		sdigits.add( group );
	}
	while(tma.find()){
		group = tma.group();
		tdigits.add( group );
	}

	// The count message and any per-number messages share one issue stored once in issuesTMX.
	if(  sdigits.size() != tdigits.size() ){

			issue = new Issue(4);
				issue.addMessage(ResourceBundle.getBundle(
					"translator/Bundle",
					AppPreferences.getUserLocale()).
						getString("INCONSISTENT NUMBER"));
				Object object = issuesTMX.get(tu);
			if(object != null){
					List issues = (List)object;
					issues.add(issue);
			}
			else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
			}
	}

		// Same multiset walk as in the XLIFF loop: a matching target number is consumed, and an
		// unmatched source number adds a message.
		Iterator itt = sdigits.iterator();
		String s;
		while(itt.hasNext()){
				s = itt.next().toString();
				if( tdigits.contains(s) ){
					tdigits.remove(s);
					continue;
				}
				if(issue == null){
				issue = new Issue(4);
				Object object = issuesTMX.get(tu);
				if(object != null){
					List issues = (List)object;
					issues.add(issue);
				}
				else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
				}
			}

			issue.addMessage(ResourceBundle.getBundle(
									"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("INCONSISTENT NUMBER") + ": " + s);
		}

		if(issue != null){
			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
		}

		}
	}

    private void checkTMX(final TMX tmx){

		Collection tunits = tmx.getTranslationUnits();
		if(tunits == null)
			return;

		TranslationUnitMap map = tmx.getTUMap();
		final String slang = map.getSourceLang();
		final String tlang = map.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String source, target;

		Iterator it = tunits.iterator();
	while(it.hasNext()){
	Object o = it.next();
	if(o == null)
		continue;
	if(!(o instanceof TMXUnit))
		continue;

	tu = (TMXUnit)o;
	tuvt = tu.getTUV(tlang);
	tuvs = tu.getTUV(slang);
	if(tuvt == null || tuvs == null)
			continue;
	target = tuvt.getSegmentText();
	source = tuvs.getSegmentText();
	if(target == null || target.length() == 0)
		continue;

	Issue issue = null;

	if(issue != null){
			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
		}

		}
	}

    /**
     * Groups units by normalized source text and flags every unit of a group whose normalized
     * targets are not all equal.
     */
    private void sameSourceDifferentTargetXLIFF(final XLIFF xliff){

		HashMap map = new HashMap();
		List tunits = null;

		if(AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
			
		if(tunits == null){
			tunits = xliff.getView().getGluedUnits();
			if(tunits == null){
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}

		Iterator it = tunits.iterator();
		while(it.hasNext()){

			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof XLIFFUnit))
				continue;

		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || // skip locked units
	    		!tu.translate) { // skip non-translatable units
			continue;
		}
		int state = tu.getState();
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		// Units whose source or target is empty after trimming are left out of the grouping.
		String s = tu.getSourceText().trim();
		String t = tu.getTargetText().trim();
			if(s.length() > 0 &&
				t.length() > 0){
			// Normalization removes what AppPreferences.punctuation matches, normalizes spaces
			// through XMLHelper and collapses whitespace runs to one space. Sources differing only
			// in those respects share a key.
			s = s.replaceAll(AppPreferences.punctuation,"");
			s = XMLHelper.normalizeSpace(s);
			s = s.replaceAll("\\s+", " ");

				// The map holds a single unit for a key seen once, and a Stack once a second,
				// different unit arrives. A unit equal to the stored one never starts a Stack.
				Object ob = map.get(s);
			Stack deck = null;
			if (ob != null) {
					if (ob instanceof XLIFFUnit) {
						XLIFFUnit tuu = (XLIFFUnit)ob;
						if(!tu.equals(tuu)){
							deck = new Stack();
							deck.addElement(tuu);
							map.put(s,deck);
						}
					}
					else {
						deck = (Stack)ob;
					}
					// remove followed by add at index 0 keeps each unit only once in a stack and
					// puts the newest at the front.
					if (deck != null) {
						deck.remove(tu);
						deck.add(0, tu);
					}
			}
				else{
					map.put(s,tu);
				}
			}

	}

	Collection values = map.values();
	Iterator it2 = values.iterator();
	// Only keys holding a Stack, i.e. two or more units, are examined.
	while(it2.hasNext()){
	Object object = it2.next();
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
	Iterator itt = deck.iterator();
	// Stops as soon as two distinct normalized targets are seen, e.g. "Save" and "Store".
	while(itt.hasNext()){
	Object o = itt.next();
	XLIFFUnit tu = (XLIFFUnit)o;
	String t = tu.getTargetText().trim();
		t = t.replaceAll(AppPreferences.punctuation ,"");
		t = XMLHelper.normalizeSpace(t);
		t = t.replaceAll("\\s+", " ");
		set.add(t);
	if(set.size() > 1){
		different = true;
		break;
	}
	}
	if(!different)
	continue;

		// Every unit in the group gets its own issue, including units whose target matches most of
		// the others.
		Iterator itt1 = deck.iterator();
		while(itt1.hasNext()){
		Object o = itt1.next();
		XLIFFUnit tu = (XLIFFUnit)o;
		issue = new Issue(14);
				tu.addIssue(issue);
		issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME SOURCE WITH DIFFERENT TARGET"));
						if(tunitsSetFilter != null){
							tunitsSetFilter.add(tu);
						}
				else	tunitsFilter.add(tu);
	}
	}
}

    /**
     * TMX version. Keys and targets come from the map's source and target language variants, and
     * issues go into issuesTMX.
     */
    private void sameSourceDifferentTargetTMX(final TMX tmx){

		HashMap map = new HashMap();
		Collection tunits = null;

		if(AppPreferences.qaFilteredSegments){
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if(tunits == null){

		tunits = tmx.getView().getGluedUnits();
		if(tunits == null)
			tunits = tmx.getTranslationUnits();
		}
		if(tunits == null)
			return;

		TranslationUnitMap tumap = tmx.getTUMap();
		final String slang = tumap.getSourceLang();
		final String tlang = tumap.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String s, t;

		Iterator it = tunits.iterator();
	while(it.hasNext()){

		Object o = it.next();
		if(o == null)
			continue;
		if(!(o instanceof TMXUnit))
			continue;

		tu = (TMXUnit)o;
		tuvt = tu.getTUV(tlang);
		tuvs = tu.getTUV(slang);
		if(tuvt == null || tuvs == null)
				continue;
		t = tuvt.getSegmentText();
		s = tuvs.getSegmentText();
		if(s.length() > 0 &&
			t.length() > 0){
		s = s.replaceAll(AppPreferences.punctuation,"");
		s = XMLHelper.normalizeSpace(s);
		s = s.replaceAll("\\s+", " ");

		Object ob = map.get(s);

		Stack deck = null;
		if(ob != null){
				if(ob instanceof TMXUnit){
					TMXUnit tuu = (TMXUnit)ob;
					if(!tu.equals(tuu)){
						deck = new Stack();
						deck.addElement(tuu);
						map.put(s,deck);
					}
				}
				else	deck = (Stack)ob;

				if (deck != null) {
					deck.remove(tu);
					deck.add(0, tu);
				}
			}
		else
					map.put(s,tu);
		}

	}

	Collection values = map.values();
	Iterator it2 = values.iterator();
	while(it2.hasNext()){
	Object object = it2.next();
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
	Iterator itt = deck.iterator();
		while(itt.hasNext()){
		Object o = itt.next();
			tu = (TMXUnit)o;
			tuvt = tu.getTUV(tlang);
			// A unit without a target variant takes no part in the comparison, but it is still
			// flagged below if its group differs.
			if(tuvt == null) continue;
			t = tuvt.getSegmentText();
			t = t.replaceAll(AppPreferences.punctuation ,"");
			t = XMLHelper.normalizeSpace(t);
			t = t.replaceAll("\\s+", " ");
			set.add(t);
			if(set.size() > 1){
				different = true;
				break;
			}
		}
		if(!different)
		continue;

		Iterator itt1 = deck.iterator();
		while(itt1.hasNext()){
		Object o = itt1.next();
			tu = (TMXUnit)o;
		issue = new Issue(14);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME SOURCE WITH DIFFERENT TARGET"));
					Object iobject = issuesTMX.get(tu);
			if(iobject != null){
					List issues = (List)iobject;
					issues.add(issue);
			}
			else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
			}

			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
	}
	}
}

    /**
     * Mirror of the same-source check: groups by normalized target and flags groups whose
     * normalized sources differ. Units with an empty trimmed target are not grouped.
     */
    private void sameTargetDifferentSourceXLIFF(final XLIFF xliff){

		HashMap map = new HashMap();
		List tunits= null;

		if(AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		
		if(tunits == null){
			tunits = xliff.getView().getGluedUnits();
			if(tunits == null){
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}

		Iterator it = tunits.iterator();
		while(it.hasNext()){

			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof XLIFFUnit))
				continue;

		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || // skip locked units
			!tu.translate) { // skip non-translatable units
			continue;
		}
		int state = tu.getState();
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		// Only the target is needed for the key. The source is read in the second pass.
		String t = tu.getTargetText().trim();
		if(t.length() > 0){
			t = t.replaceAll(AppPreferences.punctuation,"");
			t = XMLHelper.normalizeSpace(t);
			t = t.replaceAll("\\s+", " ");

		Object ob = map.get(t);

		Stack deck = null;
		if (ob != null) {
				if (ob instanceof XLIFFUnit) {
					XLIFFUnit tuu = (XLIFFUnit)ob;
					if(!tu.equals(tuu)){
						deck = new Stack();
						deck.addElement(tuu);
						map.put(t,deck);
					}
				}
				else	deck = (Stack)ob;

			if (deck != null) {
					deck.remove(tu);
					deck.add(0, tu);
				}
			}
			else
					map.put(t,tu);
		}
	}

	Collection values = map.values(); 
	Iterator it2 = values.iterator();
	while(it2.hasNext()){
	Object object = it2.next();
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
		Iterator itt = deck.iterator();
			while(itt.hasNext()){
		Object o = itt.next();
		XLIFFUnit tu = (XLIFFUnit)o;
		String s = tu.getSourceText().trim();
			// Units with an empty trimmed source do not count toward the difference, but are still
			// flagged if their group differs.
			if(s.length() <= 0){
			continue;
			}
			s = s.replaceAll(AppPreferences.punctuation ,"");
			s = XMLHelper.normalizeSpace(s);
			s = s.replaceAll("\\s+", " ");
			set.add(s);
			if(set.size() > 1){
			different = true;
			break;
			}
		}
	if(!different)
	continue;
	
		Iterator itt1 = deck.iterator();
			while(itt1.hasNext()){
		Object o = itt1.next();
			XLIFFUnit tu = (XLIFFUnit)o;
		issue = new Issue(15);
			tu.addIssue(issue);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME TARGET WITH DIFFERENT SOURCE"));
					if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
	}
	}
}

    /**
     * TMX mirror: keys from the target-language variant, comparison on the source-language
     * variant, issues in issuesTMX.
     */
    private void sameTargetDifferentSourceTMX(final TMX tmx){

		HashMap map = new HashMap();
		Collection tunits = null;

		if(AppPreferences.qaFilteredSegments){
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if(tunits == null){

		tunits = tmx.getView().getGluedUnits();
		if(tunits == null)
			tunits = tmx.getTranslationUnits();
		}
		if(tunits == null)
			return;

		TranslationUnitMap tumap = tmx.getTUMap();
		final String slang = tumap.getSourceLang();
		final String tlang = tumap.getTargetLang();

		TMXUnit tu;
		TMXUnitVariant tuvt, tuvs;
		String s, t;

		Iterator it = tunits.iterator();
	while(it.hasNext()){

		Object o = it.next();
		if(o == null)
			continue;
		if(!(o instanceof TMXUnit))
			continue;

		tu = (TMXUnit)o;
		tuvt = tu.getTUV(tlang);
		tuvs = tu.getTUV(slang);
		if(tuvt == null || tuvs == null)
				continue;
		t = tuvt.getSegmentText();

		if(t.length() > 0){

		t = t.replaceAll(AppPreferences.punctuation,"");
		t = XMLHelper.normalizeSpace(t);
		t = t.replaceAll("\\s+", " ");

		Object ob = map.get(t);

		Stack deck = null;
		if(ob != null){
				if(ob instanceof TMXUnit){
					TMXUnit tuu = (TMXUnit)ob;
					if(!tu.equals(tuu)){
						deck = new Stack();
						deck.addElement(tuu);
						map.put(t,deck);
					}
				}
				else	deck = (Stack)ob;

				if (deck != null) {
					deck.remove(tu);
					deck.add(0, tu);
				}
			}
		else
					map.put(t,tu);
		}

	}

	Collection values = map.values();
	Iterator it2 = values.iterator();
	while(it2.hasNext()){
	Object object = it2.next();
	if(!(object instanceof Stack))
		continue;
	HashSet set = new HashSet();
	Stack deck = (Stack)object;
	boolean different = false;
	Issue issue;
	Iterator itt = deck.iterator();
	while(itt.hasNext()){
	Object o = itt.next();
		tu = (TMXUnit)o;
		// Units lacking a source variant are passed over in the comparison but still flagged
		// below.
		tuvs = tu.getTUV(slang);
		if(tuvs == null) continue;
		s = tuvs.getSegmentText();
		s = s.replaceAll(AppPreferences.punctuation ,"");
		s = XMLHelper.normalizeSpace(s);
		s = s.replaceAll("\\s+", " ");
		set.add(s);
		if(set.size() > 1){
		different = true;
		break;
		}
		}
		if(!different)
		continue;
		Iterator itt1 = deck.iterator();
		while(itt1.hasNext()){
		Object o = itt1.next();
			tu = (TMXUnit)o;
		issue = new Issue(15);
			issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
									AppPreferences.getUserLocale()).
										getString("SAME TARGET WITH DIFFERENT SOURCE"));
					Object iobject = issuesTMX.get(tu);
			if(iobject != null){
					List issues = (List)iobject;
					issues.add(issue);
			}
			else{
					List issues = new ArrayList(2);
					issues.add(issue);
					issuesTMX.put(tu, issues);
			}

			if(tunitsSetFilter != null){
					tunitsSetFilter.add(tu);
			}
			else	tunitsFilter.add(tu);
	}
	}
}


    /**
     * Flags units whose target text equals the source text exactly, including case and spacing. A
     * target element is required.
     */
    private void sameSegmentsCheckXliff(final XLIFF xliff){

		List tunits = null;

		if(AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		
		if(tunits == null){
			tunits = xliff.getView().getGluedUnits();
			if(tunits == null){
					FileBody body = xliff.getCurrentFile().getBody();
					tunits = body.getTransUnits();
			}
		}

		Iterator it = tunits.iterator();
		while(it.hasNext()){
			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof XLIFFUnit))
				continue;

		XLIFFUnit tu = (XLIFFUnit)o;
		if (tu.locked || // skip locked units
			!tu.translate) { // skip non-translatable units
			continue;
		}
		int state = tu.getState();
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		Issue issue = null;

		XMLElement target = tu.getTarget();

		if(target != null){
				String s = tu.getSourceText();
				String t = tu.getTargetText();
					// Plain equals, so "OK" against "Ok" is not flagged. An existing but empty
					// target equals an empty source and is flagged.
					if(t.equals(s)){
				issue = new Issue(6);
					tu.addIssue(issue);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
								AppPreferences.getUserLocale()).
								getString("TARGET SAME AS SOURCE"));
			}
		}

				if(issue != null){
					if(tunitsSetFilter != null){
						tunitsSetFilter.add(tu);
					}
			else	tunitsFilter.add(tu);
		}
		}
	}


    /**
     * TTX version of the identical-text check, without locked or translate tests.
     */
    private void sameSegmentsCheckTTX(final TTX ttx){

		List tunits = ttx.getView().getGluedUnits();
		if(tunits == null)
			tunits = ttx.getCurrentFile().getTransUnits();

		Iterator it = tunits.iterator();
		while(it.hasNext()){
			Object o = it.next();
			if(o == null)
				continue;
			if(!(o instanceof TTXUnit))
				continue;

		TTXUnit tu = (TTXUnit)o;
		int state = tu.getState();
		if (state == 1) {
			if (!AppPreferences.qaCheckedSegments) {
				continue;
			}
		}

		Issue issue = null;

		XMLElement target = tu.getTarget();

		if(target != null){
				String s = tu.getSourceText();
				String t = tu.getTargetText();
					if(t.equals(s)){
				issue = new Issue(6);
					tu.addIssue(issue);
				issue.addMessage(ResourceBundle.getBundle(
								"translator/Bundle",
								AppPreferences.getUserLocale()).
								getString("TARGET SAME AS SOURCE"));
			}
		}

				if(issue != null){
					if(tunitsSetFilter != null){
						tunitsSetFilter.add(tu);
					}
			else	tunitsFilter.add(tu);
		}
		}
	}

	/**
	 * check if translations are identical to source 
	 * @param tmx
	 */
	private void sameSegmentsCheckTMX(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but...
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvt == null || tuvs == null)
					continue;
				String t = tuvt.getSegmentText();
				String s = tuvs.getSegmentText();
				Issue issue = null;
				//for a match we need to ensure that the target is not null or the source is not null 
				//to protect against the very unusual case where a source is not specified
				if (t != null && s != null && t.equals(s)) {
					// The issue goes into issuesTMX, since TMX units receive no issue directly.
					issue = new Issue(6);
					issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SAME AS SOURCE"));
					Object object = issuesTMX.get(tu);
					if (object != null) {
						List issues = (List)object;
						issues.add(issue);
					}
					else {
						List issues = new ArrayList(2);
						issues.add(issue);
						issuesTMX.put(tu, issues);
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}

	/**
	 * check if segment target length is greater than specified length
	 * @param xliff
	 */
	private void maxLengthCheckXliff(XLIFF xliff) {
		// Target length is counted in Java chars of getTargetText.
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could be!
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String t = tu.getTargetText();			
					int tl = t.length();
					// Strictly greater: with qaMaxLength 80, a target of 80 characters passes and
					// one of 81 is flagged with the message suffix "=81".
					if (tl > AppPreferences.qaMaxLength) {
						issue = new Issue(19);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT LENGTH") + "=" + Integer.toString(tl));
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if segment target length is greater than specified length
	 * @param tmx
	 */
	private void maxLengthCheckTMX(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				if (tuvt == null)
					continue;
				String t = tuvt.getSegmentText();
				Issue issue = null;
				// A null target text is simply not measured. An empty one has length 0 and never
				// exceeds a non-negative limit.
				if (t != null) {	
					int tl = t.length();
					if (tl > AppPreferences.qaMaxLength) {
						issue = new Issue(19);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT LENGTH") + "=" + Integer.toString(tl));
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List)object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference as a percentage between source and target is greater than x%
	 * @param xliff
	 */
	private void lengthDifferenceCheckXliff(XLIFF xliff) {
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could be!
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;			
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String s = tu.getSourceText();
					String t = tu.getTargetText();			
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					// The difference is taken relative to the longer text, so it lies between 0
					// and 100. For example, source 100 and target 80 characters give 20%, and
					// source 80 against target 100 also gives 20%. Equal lengths, including two
					// empty texts, give 0 and no division takes place.
					if (sl > tl) {
						diff = (sl - tl)/sl * 100;
					}
					else if (tl > sl) {
						diff = (tl - sl)/tl * 100;
					}
					// The message shows the truncated integer, e.g. 33.3 becomes 33%, while the
					// threshold test uses the exact value.
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifference) {
						issue = new Issue(17);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + "%");
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference in characters between source and target is greater than x characters
	 * @param xliff
	 */
	private void lengthDifferenceCheckXliffChars(XLIFF xliff) {
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String s = tu.getSourceText();
					String t = tu.getTargetText();			
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					// Absolute difference in characters. For example, source 10 and target 25 give
					// 15, which is flagged when qaLengthDifferenceChars is below 15.
					if (sl > tl) {
						diff = (sl - tl);
					}
					else if (tl > sl) {
						diff = (tl - sl);
					}
					// The cast is exact here, since the difference of two lengths is a whole
					// number.
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifferenceChars) {
						issue = new Issue(18);
						tu.addIssue(issue);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + " chars");
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference as a percentage between source and target is greater than x%
	 * @param tmx
	 */
	private void lengthDifferenceCheckTMX(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {		
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvt == null || tuvs == null)
					continue;
				String t = tuvt.getSegmentText();
				String s = tuvs.getSegmentText();
				Issue issue = null;
				if (t != null && s != null) {		
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					// Same percentage rule as the XLIFF loop, applied to the source- and
					// target-language variants.
					if (sl > tl) {
						diff = (sl - tl)/sl * 100;
					}
					else if (tl > sl) {
						diff = (tl - sl)/tl * 100;
					}
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifference) {
						issue = new Issue(17);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + "%");
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List)object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * checks if the length difference in characters between source and target is greater than x characters
	 * @param tmx
	 */
	private void lengthDifferenceCheckTMXChars(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvt == null || tuvs == null)
					continue;
				String t = tuvt.getSegmentText();	
				String s = tuvs.getSegmentText();
				Issue issue = null;
				if (t != null && s != null) {		
					double sl = s.length();
					double tl = t.length();
					double diff = 0;
					// Same absolute character difference as the XLIFF loop.
					if (sl > tl) {
						diff = (sl - tl);
					}
					else if (tl > sl) {
						diff = (tl - sl);
					}
					int difference = (int) diff;
					if (diff > AppPreferences.qaLengthDifferenceChars) {
						issue = new Issue(18);
						issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LENGTH DIFFERENCE") + "=" + Integer.toString(difference) + " chars");
						Object object = issuesTMX.get(tu);
						if (object != null) {
							List issues = (List)object;
							issues.add(issue);
						}
						else {
							List issues = new ArrayList(2);
							issues.add(issue);
							issuesTMX.put(tu, issues);
						}				
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if there are double words in target
	 * @param xliff
	 */
	private void doubleWordsCheckXliff(XLIFF xliff) {
		// Used only to give the issue a matcher for highlighting. Detection itself is done by the
		// token loop below.
		Pattern p = Pattern.compile("\\b(\\w+)\\s+\\1\\b");
		List tunits = null;
		if (AppPreferences.qaFilteredSegments)
			tunits = xliff.getView().getFilteredUnits();
		if (tunits == null) {
			tunits = xliff.getView().getGluedUnits();
			if (tunits == null) {
				FileBody body = xliff.getCurrentFile().getBody();
				tunits = body.getTransUnits();
			}
		}
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen
			if (o instanceof XLIFFUnit) {		
				XLIFFUnit tu = (XLIFFUnit) o;
				if (tu.locked)
					continue;
				if (!tu.translate) 
					continue;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String t = tu.getTargetText().trim();
					if (t.length() > 0) {					
						// Characters matched by AppPreferences.punctuation are removed first, so
						// punctuation attached to a word does not make two repeated words differ.
						t = t.replaceAll(AppPreferences.punctuation, "");
						String[] words = t.split(" ");
						String word = null;
						String string = null;
						boolean doubleWord = false;
						// Compares each token with the previous one, case-sensitively. For
						// example, "in the the house" gives the tokens in, the, the, house, and
						// the loop stops at the second "the".
						for (int i = 0; i < words.length; i++) {
							string = words[i].trim();
							if ((i > 0) && (string.length() > 0)){
								if (string.equals(word)) {
									doubleWord = true;
									break;
								}
							}
							word = string;
						}
						if (doubleWord) {
							Matcher ma = p.matcher(t);
							issue = new Issue(8);
							issue.setQuery(ma, false);
							tu.addIssue(issue);
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS"));
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if there are double words in target
	 * @param ttx
	 */
	private void doubleWordsCheckTTX(TTX ttx) {
		// TTX version with the same token rule and highlighting pattern.
		Pattern p = Pattern.compile("\\b(\\w+)\\s+\\1\\b");
		List tunits = ttx.getView().getGluedUnits();
		if (tunits == null)
			tunits = ttx.getCurrentFile().getTransUnits();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen
			if (o instanceof TTXUnit) {		
				TTXUnit tu = (TTXUnit) o;
				int state = tu.getState();
				if ((state == 1) && !AppPreferences.qaCheckedSegments)
					continue;				
				Issue issue = null;
				XMLElement target = tu.getTarget();
				if (target != null) {
					String t = tu.getTargetText().trim();
					if (t.length() > 0) {					
						t = t.replaceAll(AppPreferences.punctuation, "");
						String[] words = t.split(" ");
						String word = null;
						String string = null;
						boolean doubleWord = false;
						for (int i = 0; i < words.length; i++) {
							string = words[i].trim();
							if ((i > 0) && (string.length() > 0)){
								if (string.equals(word)) {
									doubleWord = true;
									break;
								}
							}
							word = string;
						}
						if (doubleWord) {
							Matcher ma = p.matcher(t);
							issue = new Issue(8);
							issue.setQuery(ma, false);
							tu.addIssue(issue);
							issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS"));
						}
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}


	/**
	 * check if there are double words in target
	 * @param tmx
	 */
	private void doubleWordsCheckTMX(TMX tmx) {
		Collection tunits = null;
		if (AppPreferences.qaFilteredSegments) {
			tmx.getView();
			tunits = TMXView.getFilteredUnits();
		}
		if (tunits == null) {
			tunits = tmx.getView().getGluedUnits();
			if (tunits == null)
				tunits = tmx.getTranslationUnits();
		}
		if (tunits == null)
			return;
		// TMX version. The target variant is tested for emptiness before punctuation is removed.
		Pattern p = Pattern.compile("\\b(\\w+)\\s+\\1\\b");
		TranslationUnitMap map = tmx.getTUMap();
		String slang = map.getSourceLang();
		String tlang = map.getTargetLang();
		Iterator it = tunits.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o == null)
				continue; //weird but could happen!
			if (o instanceof TMXUnit) {		
				TMXUnit tu = (TMXUnit) o;
				TMXUnitVariant tuvt = tu.getTUV(tlang);
				TMXUnitVariant tuvs = tu.getTUV(slang);
				if (tuvt == null || tuvs == null)
					continue;
				String target = tuvt.getSegmentText();
				if ((target == null) || target.length() == 0)
					continue;
				target = target.replaceAll(AppPreferences.punctuation, "");
				Issue issue = null;
				String[] words = target.split(" ");
				String word = null;
				String string = null;
				boolean doubleWord = false;
				for (int i = 0; i < words.length; i++) {
					string = words[i].trim();
					if ((i > 0) && (string.length() > 0)){
						if (string.equals(word)) {
							doubleWord = true;
							break;
						}
					}
					word = string;
				}
				if (doubleWord) {
					Matcher ma = p.matcher(target);
					issue = new Issue(8);
					issue.setQuery(ma, false);
					issue.addMessage(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOUBLE WORDS"));
					Object object = issuesTMX.get(tu);
					if (object != null) {
						List issues = (List)object;
						issues.add(issue);
					}
					else {
						List issues = new ArrayList(2);
						issues.add(issue);
						issuesTMX.put(tu, issues);
					}
				}
				if (issue != null) {
					if (tunitsSetFilter != null)
						tunitsSetFilter.add(tu);
					else
						tunitsFilter.add(tu);
				}
			}
		}
	}

    /**
     * Flags units whose first source and target characters differ in being upper case, after
     * trimming both texts.
     */
    private void capitalizationCheckXliff(XLIFF xliff) {
        List tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof XLIFFUnit)) continue;
            XLIFFUnit tu = (XLIFFUnit) o;
            if (tu.locked || !tu.translate) continue;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            XMLElement target = tu.getTarget();
            if (target != null) {
                // String.trim does not remove U+00A0, so a no-break space can still be the first
                // character, which the test below treats as a false positive.
                String s = tu.getSourceText().trim();
                String t = tu.getTargetText().trim();
                if (s.length() > 0 && t.length() > 0) {
                    boolean falsePositive = false;
                    char sc = s.charAt(0);
                    char tc = t.charAt(0);
                    //  Skip pairs of different type.
                    if (Character.isDigit(sc) && !Character.isDigit(tc)) {
                        // For example, "3 files" against "Drei Dateien" is not flagged, since only
                        // one side starts with a digit.
                        falsePositive = true;
                    } else if (!Character.isDigit(sc) && Character.isDigit(tc)) {
                        falsePositive = true;
                        //  Skip pairs containing any nbsp
                    } else if (sc == '\u00a0' || tc == '\u00a0') {
                        falsePositive = true;
                    }
                    // isUpperCase is false for digits, punctuation and uncased scripts. So
                    // "(Hello" against "Hallo" compares false with true and is flagged, while
                    // "Hello" against "Hallo" is not.
                    boolean sourceCase = Character.isUpperCase(sc);
                    boolean targetCase = Character.isUpperCase(tc);
                    //  Detected a difference between cases of various segments
                    if (sourceCase != targetCase && !falsePositive) {
                        // One issue per unit, with a single message.
                        issue = new Issue(7);
                        tu.addIssue(issue);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("LETTER CASE DOES NOT MATCH"));
                    }
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if case of the first characters in segments is similar
     *
     * @param ttx Object containing a set of ttx segments
     */
    private void capitalizationCheckTTX(TTX ttx) {
        // TTX version. It has the digit exemption but not the no-break-space exemption.
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof TTXUnit)) continue;
            TTXUnit tu = (TTXUnit) o;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            XMLElement target = tu.getTarget();
            if (target != null) {
                String s = tu.getSourceText().trim();
                String t = tu.getTargetText().trim();
                if (s.length() > 0 && t.length() > 0) {
                    boolean falsePositive = false;
                    char sc = s.charAt(0);
                    char tc = t.charAt(0);
                    //  Skip pairs of different type.
                    if (Character.isDigit(sc) && !Character.isDigit(tc)) {
                        falsePositive = true;
                    } else if (!Character.isDigit(sc) && Character.isDigit(tc)) {
                        falsePositive = true;
                    }
                    boolean sourceCase = Character.isUpperCase(sc);
                    boolean targetCase = Character.isUpperCase(tc);
                    //  Detected a difference between cases of various segments
                    if (sourceCase != targetCase && !falsePositive) {
                        issue = new Issue(7);
                        tu.addIssue(issue);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("LETTER CASE DOES NOT MATCH"));
                    }
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if case of the first characters in segments is similar
     *
     * @param tmx Object containing a set of tmx translation units
     */
    private void capitalizationCheckTMX(TMX tmx) {
        Collection tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            TMXView tv = tmx.getView();
            tunits = tv.getFilteredUnits();
        }
        if (tunits == null) {
            tunits = tmx.getView().getGluedUnits();
            if (tunits == null) {
                tunits = tmx.getTranslationUnits();
            }
        }
        if (tunits == null) {
            return;
        }
        TranslationUnitMap map = tmx.getTUMap();
        String slang = map.getSourceLang();
        String tlang = map.getTargetLang();
        for (Object o : tunits) {
            if (o == null || !(o instanceof TMXUnit)) continue;
            TMXUnit tu = (TMXUnit) o;
            TMXUnitVariant tuvt = tu.getTUV(tlang);
            TMXUnitVariant tuvs = tu.getTUV(slang);
            if (tuvt == null || tuvs == null) {
                continue;
            }
            String target = tuvt.getSegmentText();
            String source = tuvs.getSegmentText();
            if (target == null) continue;

            Issue issue = null;
            if (source.trim().length() > 0 && target.trim().length() > 0) {
                boolean falsePositive = false;
                // Unlike the XLIFF and TTX loops, the first characters come from the untrimmed
                // texts, so a leading space makes isUpperCase false for that side.
                char sc = source.charAt(0);
                char tc = target.charAt(0);
                //  Skip pairs of different type.
                if (Character.isDigit(sc) && !Character.isDigit(tc)) {
                    falsePositive = true;
                } else if (!Character.isDigit(sc) && Character.isDigit(tc)) {
                    falsePositive = true;
                }
                boolean sourceCase = Character.isUpperCase(sc);
                boolean targetCase = Character.isUpperCase(tc);
                //  Detected a difference between cases of various segments
                if (sourceCase != targetCase && !falsePositive) {
                    issue = new Issue(7);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("LETTER CASE DOES NOT MATCH"));
                    Object object = issuesTMX.get(tu);
                    if (object != null) {
                        List issues = (List) object;
                        issues.add(issue);
                    } else {
                        List issues = new ArrayList(2);
                        issues.add(issue);
                        issuesTMX.put(tu, issues);
                    }
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * A target that is null or only whitespace, as String.trim sees it, is flagged. Locked and
     * non-translatable units are skipped.
     */
    private void emptySegmentsCheckXliff(XLIFF xliff) {
        List tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof XLIFFUnit)) continue;
            XLIFFUnit tu = (XLIFFUnit) o;
            if (tu.locked || !tu.translate) continue;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            String target = tu.getTargetText();
            // Untranslated and blank units are exactly what this check reports, so there is no
            // separate empty-target skip as in the other checks.
            if (target == null || target.trim().length() == 0) {
                issue = new Issue(5);
                tu.addIssue(issue);
                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("EMPTY SEGMENT"));
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if the TTX file contain translation segments
     *
     * @param ttx Object containing a set of ttx segments
     */
    private void emptySegmentsCheckTTX(TTX ttx) {
        // TTX version without locked or translate tests.
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof TTXUnit)) continue;
            TTXUnit tu = (TTXUnit) o;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            Issue issue = null;
            String target = tu.getTargetText();
            if (target == null || target.trim().length() == 0) {
                issue = new Issue(5);
                tu.addIssue(issue);
                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("EMPTY SEGMENT"));
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if the TMX file contain translation segments
     *
     * @param tmx TMX object containing a set of translation units
     */
    private void emptySegmentsCheckTMX(TMX tmx) {
        Collection tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            TMXView tv = tmx.getView();
            tunits = tv.getFilteredUnits();
        }
        if (tunits == null) {
            tunits = tmx.getView().getGluedUnits();
            if (tunits == null) {
                tunits = tmx.getTranslationUnits();
            }
        }
        if (tunits == null) {
            return;
        }
        TranslationUnitMap map = tmx.getTUMap();
        String tlang = map.getTargetLang();
        for (Object o : tunits) {
            if (o == null || !(o instanceof TMXUnit)) continue;
            TMXUnit tu = (TMXUnit) o;
            TMXUnitVariant tuvt = tu.getTUV(tlang);
            // TMX units without any target-language variant are skipped, not flagged.
            if (tuvt == null) {
                continue;
            }
            String target = tuvt.getSegmentText();
            Issue issue = null;
            if (target == null || target.trim().length() == 0) {
                issue = new Issue(5);
                issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                        AppPreferences.getUserLocale()).getString("EMPTY SEGMENT"));
                Object object = issuesTMX.get(tu);
                if (object != null) {
                    List issues = (List) object;
                    issues.add(issue);
                } else {
                    List issues = new ArrayList(2);
                    issues.add(issue);
                    issuesTMX.put(tu, issues);
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Search linked translation units that carry different target segments.
     *
     * @param tmx Object containing a set of tmx translation units
     */
    private void translationConsistencyCheckTMX(TMX tmx) {
        // Uses all translation units, ignoring filtered and glued lists, and applies no state
        // test.
        Collection tunits = tmx.getTranslationUnits();
        if (tunits == null) {
            return;
        }
        TranslationUnitMap map = tmx.getTUMap();
        String tlang = map.getTargetLang();
        for (Object o : tunits) {
            if (o == null || !(o instanceof TranslationUnit)) continue;
            TranslationUnit tu = (TranslationUnit) o;
            TranslationUnit tu1;
            HashMap uniqueTUs = null;

            // A unit with links starts a chain. uniqueTUs maps each distinct target text to the
            // last unit seen with it, so equal targets collapse into one entry.
            if (tu.hasLink()) {
                uniqueTUs = new HashMap();
                String target = tu.getSegment(tlang);
                if (target != null) {
                    uniqueTUs.put(target, tu);
                }
            }
            // Follows getLink until a unit has no further link.
            while (tu.hasLink()) {
                tu1 = tu.getLink();
                String target = tu1.getSegment(tlang);
                if (target != null) {
                    uniqueTUs.put(target, tu1);
                }
                tu = tu1;
            }
            // Two or more distinct targets flag one representative unit per distinct target. For
            // example, a chain A, B, C with targets x, y, x flags C (the last with x) and B.
            if ((uniqueTUs != null) && (uniqueTUs.size() > 1)) {
                Collection col = uniqueTUs.values();
                for (Iterator iterator = col.iterator(); iterator.hasNext(); ) {
                    TranslationUnit next = (TranslationUnit) iterator.next();
                    Issue issue = new Issue(1);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("INCONSISTENT TRANSLATION"));
                    Object object = issuesTMX.get(next);
                    if (object != null) {
                        List issues = (List) object;
                        issues.add(issue);
                    } else {
                        List issues = new ArrayList(2);
                        issues.add(issue);
                        issuesTMX.put(next, issues);
                    }
                    if (tunitsSetFilter != null) {
                        tunitsSetFilter.add(next);
                    } else {
                        tunitsFilter.add(next);
                    }
                }
            }
        }
    }

    /**
     * Works on Project.getProjectMemory rather than the view, so locked and filtered-out units
     * also take part in grouping. Values are single XLIFFUnits or Stacks of them.
     */
    private void translationConsistencyCheckXliff(XLIFF xliff) {
        HashMap map = Project.getProjectMemory();
        Collection values = map.values();
        //  Group units by their lower-cased source text
        HashMap qaMap = new HashMap();
        for (Iterator it = values.iterator(); it.hasNext(); ) {
            Object object = it.next();
            if (object instanceof Stack) {
                Stack deck = (Stack) object;
                for (Iterator itt = deck.iterator(); itt.hasNext(); ) {
                    Object o = itt.next();
                    XLIFFUnit tu = (XLIFFUnit) o;
                    String source = tu.getSourceText().toLowerCase();
                    List list = (List) qaMap.get(source);
                    if (list != null) {
                        list.add(tu);
                    } else {
                        List l = new ArrayList();
                        l.add(tu);
                        qaMap.put(source, l);
                    }
                }
            } else {
                XLIFFUnit tu = (XLIFFUnit) object;
                String source = tu.getSourceText().toLowerCase();
                List list = (List) qaMap.get(source);
                if (list != null) {
                    list.add(tu);
                } else {
                    List l = new ArrayList();
                    l.add(tu);
                    qaMap.put(source, l);
                }
            }
        }
        //  Check if there are some source segments with different translation
        Collection values2 = qaMap.values();
        for (Iterator iterator = values2.iterator(); iterator.hasNext(); ) {
            List next = (List) iterator.next();
            // A group is flagged when its lower-cased targets are not all equal. For example,
            // targets "Open" and "open" count as one, while "Open" and "Opened" count as two.
            if (next.size() > 1) {
                HashSet set = new HashSet(2);
                for (int i = 0; i < next.size(); i++) {
                    XLIFFUnit get = (XLIFFUnit) next.get(i);
                    String target = get.getTargetText().toLowerCase();
                    set.add(target);
                }
                if (set.size() > 1) {
                    for (Iterator itt = next.iterator(); itt.hasNext(); ) {
                        Object o = itt.next();
                        XLIFFUnit tu = (XLIFFUnit) o;
                        int state = tu.getState();
                        // The state test only decides which units get an issue. A unit in state 1
                        // still counts toward the difference in its group.
                        if (state == 1 && !AppPreferences.qaCheckedSegments) continue;
                        //  Add issue to the unit
                        Issue issue = new Issue(1);
                        tu.addIssue(issue);
                        issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                                AppPreferences.getUserLocale()).getString("INCONSISTENT TRANSLATION"));
                        if (tunitsSetFilter != null) {
                            tunitsSetFilter.add(tu);
                        } else {
                            tunitsFilter.add(tu);
                        }
                    }
                }
            }
        }
    }

    private void endPunctCheckXliff(XLIFF xliff) {
        List tunits = null;
        if (AppPreferences.qaFilteredSegments) {
            tunits = xliff.getView().getFilteredUnits();
        }
        if (tunits == null) {
            tunits = xliff.getView().getGluedUnits();
            if (tunits == null) {
                FileBody body = xliff.getCurrentFile().getBody();
                tunits = body.getTransUnits();
            }
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof XLIFFUnit)) continue;
            XLIFFUnit tu = (XLIFFUnit) o;
            if (tu.locked || !tu.translate) continue;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            String sPunct = "";
            String tPunct = "";
            String source = tu.getSourceText();
            String target = tu.getTargetText();
            if (target == null || target.length() == 0) {
                continue;
            }
            // Captures a final ;, :, ., ), !, ? or ideographic full stop only at the very end, so
            // trailing whitespace means no end punctuation is found.
            Pattern patt = Pattern.compile("([;:.)!?\u3002]\\z)");
            Matcher sma = patt.matcher(source);
            Matcher tma = patt.matcher(target);
            if (sma.find()) {
                String group = sma.group();
                sPunct = group;
            }
            if (tma.find()) {
                String group = tma.group();
                tPunct = group;
            }

            Issue issue = null;
            // For example, source "Done." against target "Erledigt" gives "." and "", a mismatch.
            // An ideographic full stop on one side is accepted against "." or "?" on the other.
            if (!sPunct.equals(tPunct)) {
                boolean isCorrect = false;
                if (sPunct.startsWith("\u3002") && (tPunct.startsWith(".") || tPunct.startsWith("?"))) {
                    isCorrect = true;
                } else if (tPunct.startsWith("\u3002") && (sPunct.startsWith(".") || sPunct.startsWith("?"))) {
                    isCorrect = true;
                }
                if (!isCorrect) {
                    issue = new Issue(3);
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("END PUNCTUATION"));
                    // The query goes to the side that has the punctuation mark: the source matcher
                    // when only the source has one, otherwise the target matcher.
                    if (sPunct.length() > tPunct.length()) {
                        issue.setQuery(sma, true);
                    } else {
                        issue.setQuery(tma, false);
                    }
                    tu.addIssue(issue);
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    /**
     * Check if end punctuation characters in source and target segments are similar
     *
     * @param ttx Object containing a set of ttx segments
     */
    private void endPunctCheckTTX(TTX ttx) {
        // TTX version with the same pattern and ideographic full-stop exception.
        List tunits = ttx.getView().getGluedUnits();
        if (tunits == null) {
            tunits = ttx.getCurrentFile().getTransUnits();
        }
        for (Object o : tunits) {
            if (o == null || !(o instanceof TTXUnit)) continue;
            TTXUnit tu = (TTXUnit) o;
            int state = tu.getState();
            if (state == 1 && !AppPreferences.qaCheckedSegments) continue;

            String source = tu.getSourceText();
            String target = tu.getTargetText();
            if (target == null || target.length() == 0) {
                continue;
            }
            String sPunct = "";
            String tPunct = "";
            Pattern patt = Pattern.compile("([;:.)!?\u3002]\\z)");
            Matcher sma = patt.matcher(source);
            Matcher tma = patt.matcher(target);
            if (sma.find()) {
                String group = sma.group();
                sPunct = group;
            }
            if (tma.find()) {
                String group = tma.group();
                tPunct = group;
            }
            Issue issue = null;
            if (!sPunct.equals(tPunct)) {
                boolean isCorrect = false;
                if (sPunct.startsWith("\u3002") && (tPunct.startsWith(".") || tPunct.startsWith("?"))) {
                    isCorrect = true;
                } else if (tPunct.startsWith("\u3002") && (sPunct.startsWith(".") || sPunct.startsWith("?"))) {
                    isCorrect = true;
                }
                if (!isCorrect) {
                    issue = new Issue(3);
                    if (sPunct.length() > tPunct.length()) {
                        issue.setQuery(sma, true);
                    } else {
                        issue.setQuery(tma, false);
                    }
                    issue.addMessage(ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString("END PUNCTUATION"));
                    tu.addIssue(issue);
                }
            }
            if (issue != null) {
                if (tunitsSetFilter != null) {
                    tunitsSetFilter.add(tu);
                } else {
                    tunitsFilter.add(tu);
                }
            }
        }
    }

    private void endPunctCheckTMX(TMX tmx)
    {
        String message;

        Object o;

        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tmx.getView();

            tunits = TMXView.getFilteredUnits();
        }

        if (tunits == null)
        {
            tunits = tmx.getView().getGluedUnits();

            if (tunits == null)
            {
                tunits = tmx.getTranslationUnits();
            }
        }

        // If we still don't have any translation units, give up and return
        if (tunits == null)
            return;

        TranslationUnitMap map = tmx.getTUMap();

        String slang = map.getSourceLang();

        String tlang = map.getTargetLang();

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)
                if (o instanceof TMXUnit)
                {
                    TMXUnit tu = (TMXUnit) o;

                    TMXUnitVariant tuvt = tu.getTUV(tlang);

                    TMXUnitVariant tuvs = tu.getTUV(slang);

                    if (tuvt == null || tuvs == null)
                        continue;

                    String target = tuvt.getSegmentText();

                    if (target == null || target.length() == 0)
                        continue;

                    String source = tuvs.getSegmentText();

                    String sPunct = "";

                    String tPunct = "";

                    Issue issue = null;

                    // The same end-of-text pattern is compiled for each unit and applied to both
                    // language variants.
                    Pattern patt = Pattern
                            .compile("([;:.)!?\u3002]\\z)");

                    Matcher sma = patt.matcher(source);

                    Matcher tma = patt.matcher(target);

                    // sPunct is searched for in source segment
                    if (sma.find())
                    {
                        sPunct = sma.group();
                    }
                    // tPunct is searched for in target segment
                    if (tma.find())
                    {
                        tPunct = tma.group();
                    }

                    // Identical punctuation, including none on both sides, leaves issue null, so
                    // the unit is not listed.
                    if (!sPunct.equals(tPunct))
                    {
                        boolean isCorrect = false;

                        // The ideographic full stop may stand for a period or a question mark
                        if (sPunct.startsWith("\u3002")
                            && (tPunct.startsWith(".") || tPunct.startsWith("?")))
                            isCorrect = true;
                        else if (tPunct.startsWith("\u3002")
                            && (sPunct.startsWith(".") || sPunct.startsWith("?")))
                            isCorrect = true;

                        if (!isCorrect)
                        {
                            issue = new Issue(3);

                            if (sPunct.length() > tPunct.length())
                            {
                                // set for source
                                issue.setQuery(sma, true);
                            }
                            else
                            {
                                // set for target
                                issue.setQuery(tma, false);
                            }

                            message = ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString(
                                    "END PUNCTUATION");

                            issue.addMessage(message);

                            // Add the issue to the TU
                            Object object = issuesTMX.get(tu);

                            if (object != null)
                            {
                                List issues = (List) object;

                                issues.add(issue);
                            }
                            else
                            {
                                List issues = new ArrayList(2);

                                issues.add(issue);

                                issuesTMX.put(tu, issues);
                            }
                            
                        }
                    }

                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
        }
    }

    /**
     * Compiles the word-list regex once, honouring qaCaseMatch, and flags every unit whose find
     * result equals hit. No locked test exists for TTX.
     */
    private void blacklistCheckTTX(TTX ttx, String query, boolean language, boolean hit) 
    {

        // List of filtered trans units
        List tunits;

        tunits = ttx.getView().getGluedUnits();

        // If we don't have any glued units, use all units of the current file
        if (tunits == null)
        {
            tunits = ttx.getCurrentFile().getTransUnits();
        }

        String message;

        Pattern patt;

        // Without qaCaseMatch the pattern is case-insensitive.
        if (!AppPreferences.qaCaseMatch)
        {
            patt = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            patt = Pattern.compile(query);
        }

        if (hit)
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD PRESENT");
        }
        else
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD MISSING");
        }

        Object o;

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)
            {
                if (o instanceof TTXUnit)
                {
                    TTXUnit tu = (TTXUnit) o;

                    int state = tu.getState();

                    if (state == 1 && !AppPreferences.qaCheckedSegments)
                        continue;

                    String content;

                    if (language)
                    {
                        content = tu.getSourceText();
                    }
                    else
                    {
                        content = tu.getTargetText();
                    }

                    if (content == null)
                        continue;

                    Matcher ma = patt.matcher(content);

                    Issue issue = null;

                    // Language is not used in the match (source or target),
                    // but used
                    // in highlighter to place the marker only in the text
                    // area that
                    // was checked (source or target)
                    // hit selects whether the word's presence or absence is reported
                    if (ma.find() == hit)
                    {
                        // ma is left after its first successful find, or exhausted when nothing
                        // matched, and setQuery receives it together with the side that was
                        // searched.
                        issue = new Issue(10);

                        issue.addMessage(message);

                        issue.setQuery(ma, language);

                        tu.addIssue(issue);
                    }

                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
            }
        }
    }

    
    /**
     * XLIFF version. Unlike the TTX loop, it honours filtered units and skips locked and
     * non-translatable units.
     */
    private void blacklistCheckXliff(XLIFF xliff, String query, boolean language, boolean hit) 
    {

        // A list of filtered trans units
        List tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tunits = xliff.getView().getFilteredUnits();
        }

        if (tunits == null)
        {
            tunits = xliff.getView().getGluedUnits();

            if (tunits == null)
            {
                FileBody body = xliff.getCurrentFile().getBody();

                tunits = body.getTransUnits();
            }
        }

        String message;

        Pattern patt;

        // One compiled pattern serves every unit of the run.
        if (!AppPreferences.qaCaseMatch)
        {
            patt = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            patt = Pattern.compile(query);
        }

        if (hit)
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD PRESENT");
        }
        else
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD MISSING");
        }

        Object o;

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)
            {
                if (o instanceof XLIFFUnit)
                {
                    XLIFFUnit tu = (XLIFFUnit) o;

                    if (tu.locked || !tu.translate)
                        continue;

                    int state = tu.getState();

                    if (state == 1 && !AppPreferences.qaCheckedSegments)
                        continue;

                    String content;

                    if (language)
                    {
                        content = tu.getSourceText();
                    }
                    else
                    {
                        content = tu.getTargetText();
                    }

                    if (content == null)
                        continue;

                    Matcher ma = patt.matcher(content);

                    Issue issue = null;

                    // Language is not used in the match (source or target),
                    // but used
                    // in highlighter to place the marker only in the text
                    // area that
                    // was checked (source or target)
                    // hit selects whether the word's presence or absence is reported
                    if (ma.find() == hit)
                    {
                        issue = new Issue(10);

                        issue.addMessage(message);

                        issue.setQuery(ma, language);

                        tu.addIssue(issue);
                    }

                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
            }
        }
    }

    /**
     * TMX version. The side searched is the source- or target-language variant, and a unit missing
     * that variant is skipped.
     */
    private void blacklistCheckTMX(TMX tmx, String query, boolean language, boolean hit) 
    {
        // Collection of filtered trans units
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tmx.getView();

            tunits = TMXView.getFilteredUnits();
        }

        // If we don't have any filtered units, use the glued (displayed) units
        if (tunits == null)
        {
            tunits = tmx.getView().getGluedUnits();

            if (tunits == null)
            {
                tunits = tmx.getTranslationUnits();
            }
        }

        // If we still don't have any translation units, give up and return
        if (tunits == null)
            return;

        TranslationUnitMap map = tmx.getTUMap();

        String slang = map.getSourceLang();

        String tlang = map.getTargetLang();

        String message;

        // Language is not used in the match (source or target), but used
        // in highlighter to place the marker only in the text area that
        // was checked (source or target)
        Pattern patt;

        if (!AppPreferences.qaCaseMatch)
        {
            patt = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
        }
        else
        {
            patt = Pattern.compile(query);
        }

        if (hit)
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD PRESENT");
        }
        else
        {
            message = ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("WORD MISSING");
        }

        Object o;

        Iterator it = tunits.iterator();

        while (it.hasNext())
        {
            o = it.next();

            if (o != null)

                if (o instanceof TMXUnit)
                {
                    TMXUnit tu = (TMXUnit) o;

                    TMXUnitVariant tuvt = tu.getTUV(tlang);

                    TMXUnitVariant tuvs = tu.getTUV(slang);

                    // content stays null when the chosen variant is missing, which skips the unit
                    // below.
                    String content = null;

                    if (language)
                    {
                        if (tuvs != null)
                            content = tuvs.getSegmentText();
                    }
                    else
                    {
                        if (tuvt != null)
                            content = tuvt.getSegmentText();
                    }

                    if (content == null)
                        continue;

                    Matcher ma = patt.matcher(content);

                    Issue issue = null;

                    // hit selects whether the word's presence or absence is reported
                    if (ma.find() == hit)
                    {
                        issue = new Issue(10);

                        issue.addMessage(message);

                        issue.setQuery(ma, language);

                        // Add the issue to the TU
                        Object object = issuesTMX.get(tu);

                        if (object != null)
                        {
                            List issues = (List) object;

                            issues.add(issue);
                        }
                        else
                        {
                            List issues = new ArrayList(2);

                            issues.add(issue);

                            issuesTMX.put(tu, issues);
                        }
                        
                    }

                    if (issue != null)
                    {
                        if (tunitsSetFilter != null)
                        {
                            tunitsSetFilter.add(tu);
                        }
                        else
                        {
                            tunitsFilter.add(tu);
                        }
                    }
                }
        }
    }

    /**
     * For each find/replace pair, in HashMap order rather than file order, builds a pattern and
     * replaces inside every unit's source or target element through XMLHelper.replaceInXML. Each
     * unit where replacement happened gets an issue carrying "find=replace".
     */
    private void findAndReplaceCheckXliff(XLIFF xliff, HashMap map, boolean language)
    {

        // A list of filtered trans units
        List tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tunits = xliff.getView().getFilteredUnits();
        }

        // If we don't have any filtered units, use the glued units or all segments
        if (tunits == null)
        {
            tunits = xliff.getView().getGluedUnits();

            if (tunits == null)
            {
                FileBody body = xliff.getCurrentFile().getBody();

                tunits = body.getTransUnits();
            }
        }

        // Every pair is applied to every eligible unit.
        Set set = map.entrySet();

        Iterator i = set.iterator();

        Map.Entry element;

        // Pairs run one after another over all units, so a later pair sees text already changed by
        // an earlier one.
        while (i.hasNext())
        {
            element = (Map.Entry) i.next();

            String find = (String) element.getKey();

            String replace = (String) element.getValue();

            // For example, find "colour" with whole words on and regex off gives \b\Qcolour\E\b.
            // With regex on, the find text is used as a regex between the optional \b anchors.
            StringBuilder findBuilder = new StringBuilder();

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            // RegEx
            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\Q");
            }

            findBuilder.append(find);

            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\E");
            }

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            Pattern patt;

            // Case sensitive
            if (!AppPreferences.qaCaseMatch)
            {
                patt = Pattern.compile(findBuilder.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            else
            {
                patt = Pattern.compile(findBuilder.toString());
            }

            Object o;

            Iterator it = tunits.iterator();

            while (it.hasNext())
            {
                o = it.next();

                if (o != null)
                {
                    if (o instanceof XLIFFUnit)
                    {
                        XLIFFUnit tu = (XLIFFUnit) o;

                        if (tu.locked || !tu.translate)
                            continue;

                        int state = tu.getState();

                        if (state == 1 && !AppPreferences.qaCheckedSegments)
                            continue;

                        // Replacement took place
                        boolean replaced = false;

                        if (language)
                        {
                            XMLElement tus = tu.getSource();

                            if (tus != null)
                            {
                                replaced = XMLHelper.replaceInXML(tus, patt,
                                        replace);

                                // When the document's isExternalToolXLIFF flag is set, a changed
                                // unit also calls updateParentTargetSegment.
                                if (xliff.isExternalToolXLIFF && replaced)
                                    tu.updateParentTargetSegment();
                            }
                        }
                        else
                        {
                            XMLElement tut = tu.getTarget();

                            if (tut != null)
                            {
                                replaced = XMLHelper.replaceInXML(tut, patt,
                                        replace);

                                if (xliff.isExternalToolXLIFF && replaced)
                                    tu.updateParentTargetSegment();
                            }
                        }

                        Issue issue = null;

                        if (replaced)
                        {
                            // Marks the document unsaved as soon as a replacement happens.
                            // projectToSave later marks all open documents as well.
                            xliff.saved = false;

                            String message = find + "=" + replace;

                            issue = new Issue(13);

                            issue.addMessage(message);

                            tu.addIssue(issue);
                        }

                        if (issue != null)
                        {
                            if (tunitsSetFilter != null)
                            {
                                tunitsSetFilter.add(tu);
                            }
                            else if (!tunitsFilter.contains(tu)) // a unit changed by several pairs is listed once
                            {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * TTX version. It reads glued units or the current file, and has no locked test and no
     * parent-segment update.
     */
    private void findAndReplaceCheckTTX(TTX ttx, HashMap map, boolean language)
    {
        // The glued units, or all units of the current file
        List tunits = ttx.getView().getGluedUnits();

        if (tunits == null)
        {
            tunits = ttx.getCurrentFile().getTransUnits();
        }

        Set set = map.entrySet();

        Iterator i = set.iterator();

        Map.Entry element;

        while (i.hasNext())
        {
            element = (Map.Entry) i.next();

            String find = (String) element.getKey();

            String replace = (String) element.getValue();

            StringBuilder findBuilder = new StringBuilder();

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            // RegEx
            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\Q");
            }

            findBuilder.append(find);

            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\E");
            }

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            Pattern patt;

            // Case sensitive
            if (!AppPreferences.qaCaseMatch)
            {
                patt = Pattern.compile(findBuilder.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            else
            {
                patt = Pattern.compile(findBuilder.toString());
            }

            Object o;

            Iterator it = tunits.iterator();

            while (it.hasNext())
            {
                o = it.next();

                if (o != null)
                {
                    if (o instanceof TTXUnit)
                    {
                        TTXUnit tu = (TTXUnit) o;

                        int state = tu.getState();

                        if (state == 1 && !AppPreferences.qaCheckedSegments)
                            continue;

                        // Replacement took place
                        boolean replaced = false;

                        if (language)
                        {
                            XMLElement tus = tu.getSource();

                            if (tus != null)
                            {
                                replaced = XMLHelper.replaceInXML(tus, patt,
                                        replace);
                            }
                        }
                        else
                        {
                            XMLElement tut = tu.getTarget();

                            if (tut != null)
                            {
                                replaced = XMLHelper.replaceInXML(tut, patt,
                                        replace);
                            }
                        }

                        Issue issue = null;

                        if (replaced)
                        {
                            ttx.saved = false;

                            String message = find + "=" + replace;

                            issue = new Issue(13);

                            issue.addMessage(message);

                            tu.addIssue(issue);
                        }

                        if (issue != null)
                        {
                            if (tunitsSetFilter != null)
                            {
                                tunitsSetFilter.add(tu);
                            }
                            else if (!tunitsFilter.contains(tu)) // a unit changed by several pairs is listed once
                            {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    
    /**
     * TMX version. It edits the segment element of the source- or target-language variant, and
     * records issues in issuesTMX.
     */
    private void findAndReplaceCheckTMX(TMX tmx, HashMap map, boolean language)
    {
        // Collection of filtered trans units
        Collection tunits = null;

        if (AppPreferences.qaFilteredSegments)
        {
            tmx.getView();

            tunits = TMXView.getFilteredUnits();
        }

        // If we don't have any filtered units, use the glued (displayed) units
        if (tunits == null)
        {
            tunits = tmx.getView().getGluedUnits();

            if (tunits == null)
            {
                tunits = tmx.getTranslationUnits();
            }
        }

        // If we still don't have any translation units, give up and return
        if (tunits == null)
            return;

        TranslationUnitMap tumap = tmx.getTUMap();

        String slang = tumap.getSourceLang();

        String tlang = tumap.getTargetLang();

        Set set = map.entrySet();

        Iterator i = set.iterator();

        Map.Entry element;

        while (i.hasNext())
        {
            element = (Map.Entry) i.next();

            String find = (String) element.getKey();

            String replace = (String) element.getValue();

            StringBuilder findBuilder = new StringBuilder();

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            // RegEx
            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\Q");
            }

            findBuilder.append(find);

            if (!AppPreferences.qaRegEx)
            {
                findBuilder.append("\\E");
            }

            // Whole words
            if (AppPreferences.qaWholewords)
            {
                findBuilder.append("\\b");
            }

            Pattern patt;

            // Case sensitive
            if (!AppPreferences.qaCaseMatch)
            {
                patt = Pattern.compile(findBuilder.toString(),
                        Pattern.CASE_INSENSITIVE);
            }
            else
            {
                patt = Pattern.compile(findBuilder.toString());
            }

            TMXUnitVariant tuvs;

            TMXUnitVariant tuvt;

            Object o;

            Iterator it = tunits.iterator();

            while (it.hasNext())
            {
                o = it.next();

                if (o != null)
                {
                    if (o instanceof TMXUnit)
                    {
                        TMXUnit tu = (TMXUnit) o;

                        // Replacement took place
                        boolean replaced = false;

                        // A unit missing the chosen variant, or whose variant has no segment
                        // element, is left unchanged.
                        if (language)
                        {
                            tuvs = tu.getTUV(slang);

                            XMLElement xmle = null;

                            if (tuvs != null)
                            {
                                xmle = tuvs.getSegment();
                            }

                            if (xmle != null)
                            {
                                replaced = XMLHelper.replaceInXML(xmle, patt,
                                        replace);
                            }
                        }
                        else
                        {
                            tuvt = tu.getTUV(tlang);

                            XMLElement xmle = null;

                            if (tuvt != null)
                            {
                                xmle = tuvt.getSegment();
                            }

                            if (xmle != null)
                            {
                                replaced = XMLHelper.replaceInXML(xmle, patt,
                                        replace);
                            }
                        }

                        Issue issue = null;

                        if (replaced)
                        {
                            tmx.saved = false;

                            String message = find + "=" + replace;

                            issue = new Issue(13);

                            issue.addMessage(message);

                            // Add the issue to the TU
                            Object object = issuesTMX.get(tu);

                            if (object != null)
                            {
                                List issues = (List) object;

                                issues.add(issue);
                            }
                            else
                            {
                                List issues = new ArrayList(2);

                                issues.add(issue);

                                issuesTMX.put(tu, issues);
                            }
                        }

                        if (issue != null)
                        {
                            if (tunitsSetFilter != null)
                            {
                                tunitsSetFilter.add(tu);
                            }
                            else if (!tunitsFilter.contains(tu)) // a unit changed by several pairs is listed once
                            {
                                tunitsFilter.add(tu);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Repeats last QA
     */
    public void repeatLastQA()
    {
        // If nothing was checked last time, return
        if (lastFilters == null || lastFilters.isEmpty())
            return;

        // The codes are copied first because initQA clears lastFilters. Each check then appends
        // its code again, so lastFilters ends up holding the same sequence.
        Object[] objects = lastFilters.toArray();

        // Reset all important values
        initQA();

        // Since the set of filtered does not allow duplications
        // Set will be converted in a list
        tunitsSetFilter = new LinkedHashSet<>();

        // The conformity, term-memory and glossary checks open their selection dialogs again
        // during a repeat.
        for (int k = 0; k < objects.length; k++)
        {
            int i = (Integer) objects[k];

            if (i == 1)
                tagsCheck();
            else if (i == 2)
                bracketsCheck();
            else if (i == 3)
                spaceLeadingCheck();
            else if (i == 4)
                spaceTrailingCheck();
            else if (i == 5)
                spaceDoubleCheck();
            else if (i == 6)
                spaceAtTagsCheck();
            else if (i == 7)
                spellCheck();
            else if (i == 8)
                digitsCheck();
            else if (i == 9)
                emptySegmentsCheck();
            else if (i == 10)
                sameSegmentsCheck();
            else if (i == 11)
                endPunctuationCheck();
            else if (i == 12)
                capitalizationCheck();
            else if (i == 13)
                doubleWordsCheck();
            else if (i == 14)
                translationConsistencyCheck();
            else if (i == 15)
                translationConformityCheck();
            else if (i == 16)
                termMemoryCheck();
            else if (i == 17)
                termGlossaryCheck();
            else if (i == 18)
                sameSourceDifferentTargetCheck();
            else if (i == 19)
                sameTargetDifferentSourceCheck();
            else if (i == 20)
                nonTranslatablesCheck();
            else if (i == 21)
                lengthDifferenceCheck();
            else if (i == 22)
                lengthDifferenceCheckChars();
            else if (i == 23)
                maxLengthCheck();
            else if (i == 24)
                quotesCheck();

        }

        // Copies in insertion order, so units appear in the order the checks first flagged them.
        tunitsFilter = new ArrayList(tunitsSetFilter);

        // Later checks add to the list directly again
        tunitsSetFilter = null;

        // Show results, if any
        showQAResults();

        // Mark projects as not saved
        projectToSave();
    }

    /**
     * Getter
     * 
     * @return The segments filtered
     */
    public List getFilteredUnits()
    {
        // Returns the live list rather than a copy. The next run clears or replaces it.
        return tunitsFilter;
    }

    /**
     * Show QA checks result in segments navigator Also used to repeat the last
     * QA
     */
    private void showQAResults()
    {
        // An empty result shows the success message and resets the segment filter instead of
        // filtering.
        if (!tunitsFilter.isEmpty())
        {
            AppPreferences.QAFilter = true;

            if (spacesCheck)
            {
                topui.getSourceView().toggleInvisibleCharacters(true);
            }

            topui.setSegmentsFilter();

            // Without qaFilteredSegments the project receives this very list; otherwise it
            // receives a separate copy.
            if (!AppPreferences.qaFilteredSegments)
            {
                prview.getProject().setQAFilteredWorkflow(tunitsFilter);
            }
            else
            {
                List copy = new ArrayList();

                copy.addAll(tunitsFilter);

                prview.getProject().setQAFilteredWorkflow(copy);
            }

            prview.getProject().edit("#0");
        }
        else
        {
            JOptionPane.showMessageDialog(
                    topui,
                    ResourceBundle.getBundle("translator/Bundle",
                            AppPreferences.getUserLocale()).getString(
                            "QA COMPLETED SUCCESSFULLY"));

            topui.resetSegmentsFilter();

            topui.requestFocus();
        }
    }

    /**
     * Marks all opened project as not saved, i.e. asks to save it
     */
    private void projectToSave()
    {
        // A null project list marks nothing. Objects that are not XLIFF, TMX or TTX are ignored.
        List projects = prview.getProject().getProjects();

        if (projects != null)
        {
            Object object;

            Iterator it = projects.iterator();

            while (it.hasNext())
            {
                object = it.next();

                if (object instanceof XLIFF)
                {
                    XLIFF xlf = (XLIFF) object;

                    xlf.saved = false;
                }
                else if (object instanceof TMX)
                {
                    TMX tmx = (TMX) object;

                    tmx.saved = false;
                }
                else if (object instanceof TTX)
                {
                    TTX ttx = (TTX) object;

                    ttx.saved = false;
                }
            }
        }
    }

    /**
     * Renders an element's children as a string in which every child element becomes numbered
     * placeholder tags <xN>...</xN>. Element [0] holds placeholders and text, element [1] the text
     * only. ed decides whether text children of this list are kept; ut children keep no text.
     */
    private String[] getTTXTagString(List slist, boolean ed, int tagCounter) {
        String fs = "";
        String es = "";
        for (Iterator it = slist.listIterator(); it.hasNext();) {
            Object item = it.next();
            if (item instanceof XMLElement) {
                XMLElement tag = (XMLElement) item;
                String name = tag.getName();
                List li = tag.getChildren();
                boolean dp = true;    // dp = text inside the tag is kept
                boolean hasEmbedded = false;
                // TTX
                if (name.equals("ut")) {
                    // text inside ut tags is not editable
                    dp = false;
                }
                // tagCounter is an int passed by value. Numbering of nested children continues
                // from the parent's number but does not advance the caller's count. For example,
                // <a><b/></a><c/> gives x1 and x2 for a and b, then x2 again for c. The callers
                // here use only the positions of placeholders.
                tagCounter++;
                int tagNo = tagCounter;
                String tname = "x" + Integer.toString(tagNo);
                String stag = null;
                String etag = null;
                // pair tag or empty tag
                if (!hasEmbedded) {
                    stag = "<" + tname + ">";
                    etag = "</" + tname + ">";
                } else {
                    stag = "<" + tname + "/>";
                }
                fs += stag;
                String[] arr = getTTXTagString(li, dp, tagCounter);
                if (arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if (etag != null) {
                    fs += etag;
                }
            } else {
                if (ed) {
                    es += item.toString();
                    fs += item.toString();
                }
            }
        }
        String[] sarr = new String[2];
        sarr[0] = fs;
        sarr[1] = es;
        return sarr;
    }

    /**
     * XLIFF counterpart. Version 2 treats cp, ph, sc, ec, sm and em as empty placeholders whose
     * text is dropped. Version 1 drops the text of bpt, ept, it, ph, bx, ex, x and ut, and renders
     * x, bx and ex as empty placeholders.
     */
    private String[] getXliffTagString(List slist, boolean ed, int tagCounter, int xliffVersion) {
        String fs = "";
        String es = "";
        for (Iterator it = slist.listIterator(); it.hasNext();) {
            Object item = it.next();
            if (item instanceof XMLElement) {
                XMLElement tag = (XMLElement) item;
                String name = tag.getName();
                List li = tag.getChildren();
                boolean dp = true;    // dp = text inside the tag is kept
                boolean hasEmbedded = false;
                // XLIFF
                if (xliffVersion == 2) {
                    if (name.equals("cp") || name.equals("ph") || name.equals("sc") || name.equals("ec") || name.equals("sm") || name.equals("em")) {
                        // text inside these tags is not editable
                        dp = false;
                        hasEmbedded = true;
                    }
                } else {
                    if (name.equals("bpt") || name.equals("ept") || name.equals("it") || name.equals("ph") || name.equals("bx") || name.equals("ex") || name.equals("x") || name.equals("ut")) {
                        // text inside these tags is not editable
                        dp = false;
                    }
                    if (name.equals("x") || name.equals("bx") || name.equals("ex")) {
                        hasEmbedded = true;
                    }
                }

                // Same pass-by-value numbering as in the TTX renderer.
                tagCounter++;
                int tagNo = tagCounter;
                String tname = "x" + Integer.toString(tagNo);
                boolean skiptag = false;
                if (name.equals("x")) {
                    // An x tag with equiv-text carries it inside the placeholder, e.g. <x3
                    // equiv-text="{1}"/>.
                    String equiv = tag.getAttribute("equiv-text");
                    if (equiv != null && equiv.length() > 0) {
                        tname += " equiv-text=\"" + equiv + "\"";
                    }
                } else if (name.equals("mrk")) {
                    // Comment markers with this mtype get no placeholder, but their children are
                    // still rendered.
                    String type = tag.getAttribute("mtype");
                    if (type != null && type.equals("x-sdl-comment")) {
                        skiptag = true;
                    }
                }
                String stag = null;
                String etag = null;
                if (!skiptag) {
                    // pair tag or empty tag
                    if (!hasEmbedded) {
                        stag = "<" + tname + ">";
                        etag = "</" + tname + ">";
                    } else {
                        stag = "<" + tname + "/>";
                    }
                    fs += stag;
                }
                String[] arr = getXliffTagString(li, dp, tagCounter, xliffVersion);
                if (arr != null) {
                    fs += arr[0];
                    es += arr[1];
                }
                if (etag != null) {
                    fs += etag;
                }
            } else {
                if (ed) {
                    es += item.toString();
                    fs += item.toString();
                }
            }
        }
        String[] sarr = new String[2];
        sarr[0] = fs;
        sarr[1] = es;
        return sarr;
    }

    /**
     * Builds a depth-first list of tag names with the id appended. For example, <g id="1"><x
     * id="2"/></g> gives ["g1", "x2"]. Any id beginning with "locked" becomes "locked", so
     * differing locked ids compare equal. Elements without an id contribute only their name,
     * except comment markers, which are left out but still searched.
     */
    private void collectTags(List slist, List stags) {
        for (Iterator it = slist.iterator(); it.hasNext();) {
            Object object = it.next();
            if (object instanceof XMLElement) {
                XMLElement tag = (XMLElement) object;
                String tagname = tag.getName();
                String id = tag.getAttribute("id");
                if (id != null) {
                    if (id.startsWith("locked")) {
                        id = "locked";
                    }
                    stags.add(tagname + id);
                } else {
                    // special case x-sdl-comment mrk tags
                    boolean comment = false;
                    if (tagname.equals("mrk")) {
                        String type = tag.getAttribute("mtype");
                        if (type != null && type.equals("x-sdl-comment")) {
                            comment = true;
                        }
                    }
                    if (!comment) {
                        stags.add(tagname);
                    }
                }
                List sslist = tag.getChildren();
                collectTags(sslist, stags);
            }
        }
    }

    private void collectTagsContent(List slist, Map stags, int count) {
        for (Iterator it = slist.iterator(); it.hasNext();) {
            Object object = it.next();
            if (object instanceof XMLElement) {
                XMLElement tag = (XMLElement) object;
                String tagname = tag.getName();
                String id = Integer.toString(count);
                stags.put(tagname + id, tag.getContent(0));
                count++;
                List sslist = tag.getChildren();
                collectTagsContent(sslist, stags, count);
            }
        }
    }

    /**
     * Turns a word list into one alternation regex, one alternative per line. Lines starting with
     * '#' are skipped, text from a later '#' on is dropped, and each entry is optionally wrapped
     * in \b anchors and \Q...\E quoting. For example, lines "cat" and "dog #pets", with whole
     * words on and regex off, give \b\Qcat\E\b|\b\Qdog \E\b, keeping the space before the '#'.
     */
    private String readStream(File file, String encoding) {
        FileInputStream fis = null;
        StringBuilder content = new StringBuilder();
        try {
            fis = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, encoding));
            String eline;
            while ((eline = r.readLine()) != null) {
                int hash = eline.indexOf('#');
                if (hash != -1) {
                    if (eline.charAt(0) == '#') {
                        continue;
                    }
                    eline = eline.substring(0, hash);
                }
                // An empty line would be an empty alternative, which matches everywhere.
                if (eline.length() == 0) {
                    continue;
                }
                if (AppPreferences.qaWholewords) {
                    content.append("\\b");
                }
                if (!AppPreferences.qaRegEx) {
                    content.append("\\Q");
                }
                content.append(eline);
                if (!AppPreferences.qaRegEx) {
                    content.append("\\E");
                }
                if (AppPreferences.qaWholewords) {
                    content.append("\\b");
                }
                content.append("|");
            }
            // Removes the final '|' after the last alternative. An empty result means the file had
            // no usable line.
            int len = content.length();
            if (len > 0) {
                content.setLength(len - 1);
            }
        } catch (Exception e) {
            // Errors opening or reading the file are printed rather than thrown, and the method
            // still returns a string.
            e.printStackTrace();
            System.out.println(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE") + " " + file.getPath());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QAView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return content.toString();
    }

    /**
     * Reads find=replace lines, split at the first '='. Lines without '=' or with an empty find
     * are ignored, comments follow the readStream rules, and a repeated find keeps the last
     * replacement.
     */
    private HashMap readStreamToMap(File file, String encoding) {
        HashMap map = new HashMap();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            BufferedReader r = new BufferedReader(new InputStreamReader(fis, encoding));
            String eline;
            while ((eline = r.readLine()) != null) {
                int hash = eline.indexOf('#');
                if (hash != -1) {
                    if (eline.charAt(0) == '#') {
                        continue;
                    }
                    eline = eline.substring(0, hash);
                }
                // For example, "a=b=c" gives find "a" and replacement "b=c", and "x=" replaces x
                // with nothing.
                int i = eline.indexOf("=");
                if (i != -1) {
                    String find = eline.substring(0, i);
                    String replace = eline.substring(i + 1);
                    if (find.length() > 0) {
                        map.put(find, replace);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ERROR OPENING FILE") + " " + file.getPath());
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(QAView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return map;
    }

    /**
     * Exposes the static TMX issue map itself. It is null until initQA has run with a TMX document
     * open, and each such call replaces it.
     */
    public static Map getTMXIssuesMap() {
        return issuesTMX;
    }

    /**
     * Modal chooser listing each memory with a checkbox bound to its compare-targets flag.
     * Toggling a box changes the Memory at once, so the choices persist even when the dialog is
     * closed without Start, which leaves checkStart false.
     */
    private void conformityCheckDialog(final List memories) {

        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // More than 20 entries fix the scroll area at 500x500. Fewer entries let pack size the
        // dialog to fit.
        if (memories.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }
        dialog.add(scroll);
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        // Enter pressed anywhere inside the panel acts like the Start button.
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        for (Iterator i = memories.iterator(); i.hasNext();) {
            Memory m = (Memory) i.next();
            final JCheckBox menuMemoryItem = new JCheckBox(m.getName());
            menuMemoryItem.setSelected(m.isCompareTargets());
            // The Memory travels with the box as a client property, so the listener finds it from
            // the event's item.
            menuMemoryItem.putClientProperty("memory", m);
            menuMemoryItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int i = e.getStateChange();
                    JCheckBox box = (JCheckBox) e.getItem();
                    Memory m = (Memory) box.getClientProperty("memory");
                    if (i == ItemEvent.SELECTED) {
                        m.setCompareTargets(true);
                    } else {
                        m.setCompareTargets(false);
                    }
                }
            });
            menuMemoryItem.setFocusPainted(false);
            menuMemoryItem.setOpaque(false);
            menuMemoryItem.setFont(menuMemoryItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuMemoryItem);
        }

        //centre dialogue over the main window
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Same dialog for glossaries, with each checkbox bound to the glossary's QA terms-check flag.
     */
    private void glossaryTermCheckDialog(final List glossaries) {

        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        if (glossaries.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }
        dialog.add(scroll);
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        for (Iterator i = glossaries.iterator(); i.hasNext();) {
            GlossaryResource g = (GlossaryResource) i.next();
            final JCheckBox menuItem = new JCheckBox(g.getName());
            menuItem.setSelected(g.isQATermsCheck());
            menuItem.putClientProperty("glossary", g);
            menuItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int i = e.getStateChange();
                    JCheckBox box = (JCheckBox) e.getItem();
                    GlossaryResource g = (GlossaryResource) box.getClientProperty("glossary");
                    if (i == ItemEvent.SELECTED) {
                        g.setQATermsCheck(true);
                    } else {
                        g.setQATermsCheck(false);
                    }
                }
            });
            menuItem.setFocusPainted(false);
            menuItem.setOpaque(false);
            menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuItem);
        }

        //centre dialogue over the main window
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Same dialog for the term check, with each checkbox bound to the memory's terms-check flag.
     */
    private void memoryTermCheckDialog(final List memories) {

        final JDialog dialog = new JDialog(topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATION MEMORIES"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        JScrollPane scroll = new JScrollPane(panel);
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        if (memories.size() > 20) {
            scroll.setPreferredSize(new Dimension(500, 500));
        }
        dialog.add(scroll);
        JButton menuFileItem = new JButton(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("START")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        menuFileItem.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(menuFileItem);
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                checkStart = true;
                dialog.setVisible(false);
                dialog.dispose();
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER");

        for (Iterator i = memories.iterator(); i.hasNext();) {
            Memory m = (Memory) i.next();
            final JCheckBox menuItem = new JCheckBox(m.getName());
            menuItem.setSelected(m.getTermsCheck());
            menuItem.putClientProperty("memory", m);
            menuItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int i = e.getStateChange();
                    JCheckBox box = (JCheckBox) e.getItem();
                    Memory m = (Memory) box.getClientProperty("memory");
                    if (i == ItemEvent.SELECTED) {
                        m.setTermsCheck(true);
                    } else {
                        m.setTermsCheck(false);
                    }
                }
            });
            menuItem.setFocusPainted(false);
            menuItem.setOpaque(false);
            menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuItem);
        }

        //centre dialogue over the main window
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Maps the full-width forms U+FF01 to U+FF5E to ASCII by subtracting 65248 (0xFEE0), e.g. '１'
     * (65297) becomes '1' (49). It maps the ideographic space 12288 to a plain space 32. Other
     * characters, and null or empty input, are returned unchanged.
     */
    private static String fullwidth2halfwidth(String fullwidthstr) {
        if (fullwidthstr == null
                || fullwidthstr.length() == 0) {
            return fullwidthstr;
        }
        char[] chararray = fullwidthstr.toCharArray();
        for (int i = 0; i < chararray.length; i++) {
            int charintvalue = (int) chararray[i];
            if (charintvalue >= 65281 && charintvalue <= 65374) {
                chararray[i] = (char) (charintvalue - 65248);
            } else if (charintvalue == 12288) {
                chararray[i] = (char) 32;
            }
        }
        return new String(chararray);
    }
}
