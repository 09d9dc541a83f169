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

/**
 * Builds the QA menu for a MainView and runs the chosen check over the project, then shows the
 * results and marks the project as needing a save. Every handler is attached to a Swing menu item,
 * so it starts on the AWT event thread.
 */
public class QAView {

    private MainView topui;
    private JMenu QAMenu;
    public JMenuItem repeatQAMenuItem;
    private ProjectView prview;
    private List tunitsFilter;
    private LinkedHashSet tunitsSetFilter;
    private boolean spacesCheck;
    /**
     * Static, so one map is shared by every QAView instance rather than held per window.
     */
    private static HashMap issuesTMX;

    private List lastFilters;
    private boolean checkStart;

    /**
     * Creates a new instance of QAView
     */
    public QAView(MainView topui) {
	// The project view is read from topui once, here, so a later change of project view in
	// MainView is not seen by this instance.
	this.topui = topui;
	this.prview = topui.getProjectView();
	// The filter list starts empty rather than null, so code that reads it before any check has
	// run gets no null.
	this.tunitsFilter = new ArrayList();

	// The menu must be built in the constructor because getMenu returns QAMenu as it stands and
	// would return null before this call.
	setQAMenu();

    }

    public JMenu getMenu() {
	return QAMenu;
    }

    /**
     * Creates every QA menu item and wires it to its check. Each handler calls initQA before its
     * check and showQAResults and projectToSave after it, so results from an earlier check do not
     * carry over into the next one. Every label is looked up in the translator/Bundle resource
     * bundle for the user's locale, so each key used below must exist there or getString throws
     * when the menu is built.
     */
    private void setQAMenu() {
	// QA menu setup
	QAMenu = new JMenu("QA");

	JMenuItem transConformityMenu = new JMenuItem(
		ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
			.getString("TRANSLATION CONFORMITY CHECK"));
	// The component names are distinct strings set next to each item, so each item can be found by
	// name. quotesMenu reuses the name given to bracketsMenu, so looking items up by name cannot
	// tell those two apart.
	transConformityMenu.setName("MenuQATranslationConformityCheck");
	transConformityMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		// Results are shown and the project is marked for saving only when the check returns true.
		// When it returns false, nothing is shown for this check.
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

	JMenuItem nontranslatablesCheckMenu = new JMenuItem(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("NON-TRANSLATABLE FRAGMENTS CHECK"));
	nontranslatablesCheckMenu.setName("MenuQANontranslatableFragmentsCheck");
	nontranslatablesCheckMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		// A false return here is treated as an unsupported file type: the user gets a message and
		// the segment filter is reset, so the filtered view initQA may have set up does not stay
		// on screen.
		if (nonTranslatablesCheck()) {
		    showQAResults();
		    projectToSave();
		} else {
		    JOptionPane.showMessageDialog(topui,
			    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
				    .getString("ACTION NOT SUPPORTED FOR THIS FILE TYPE"));
		    topui.resetSegmentsFilter();
		}
	    }
	});

	JMenuItem tagsMenu = new JMenuItem(
		ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS CHECK"));
	tagsMenu.setName("MenuQATagsCheck");
	tagsMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		initQA();
		// This check returns nothing, so results are always shown and the project always marked
		// for saving, even when no issue is found. The same holds for every handler below that
		// ignores the check's result.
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
		// spacesCheck is set before initQA and cleared after projectToSave, so it stays true for
		// the whole run of a spaces check. If any step throws, it is not cleared and stays true
		// for the next check.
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

	JMenuItem allMenu = new JMenuItem(
		ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECK ALL"));
	allMenu.setName("MenuQACheckAll");
	allMenu.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		// Check All does not call initQA itself; everything it runs is left to showCheckAllDialog.
		showCheckAllDialog();
	    }
	});

	// The four word-list items and the two find-and-replace items below all follow one pattern:
	// pick a file, remember its folder in AppPreferences.QAwordlistDir, read the file with
	// AppPreferences.en, then run the check. The JavaFX chooser is used when
	// AppPreferences.isJavaFXReady() reports JavaFX is ready, and the Swing chooser otherwise.
	JMenu listMenu = new JMenu(ResourceBundle
		.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WORD LISTS"));
	listMenu.setName("MenuQAWordLists");
	JMenuItem whitelistSourceMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
		.getString("CHECK SOURCE SEGMENTS FOR WORDS") + "...");
	whitelistSourceMenuItem.setName("MenuQAWordListsCheckSource");
	whitelistSourceMenuItem.addActionListener(new java.awt.event.ActionListener() {
	    public void actionPerformed(java.awt.event.ActionEvent evt) {
		if (AppPreferences.isJavaFXReady()){
		    // The JavaFX FileChooser must run on the JavaFX application thread, so it is posted
		    // there with Platform.runLater. This handler returns at once and the rest of the work
		    // happens later.
		    Platform.runLater(new Runnable() {
			@Override
			public void run() {
			    try {
				final File file;
				FileChooser fileChooser = new FileChooser();
				File f = new File(AppPreferences.QAwordlistDir);
				// The initial folder is set only if the saved path names an existing directory,
				// because FileChooser.setInitialDirectory rejects a path that is not a folder.
				if (f != null && f.exists() && f.isDirectory()) {
				    fileChooser.setInitialDirectory(f);
				}
				// A null owner means the dialog has no parent window, so it is not modal to the
				// Swing frame.
				file = fileChooser.showOpenDialog(null);
				// The file is null when the user cancels, and then nothing more happens.
				if (file != null) {
				    // send it on AWT event queue
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    // The remembered folder is updated before the file is read, so it changes
					    // even if reading fails or the file turns out to be empty.
					    AppPreferences.QAwordlistDir = file.getParent();
            				    String s = readStream(file, AppPreferences.en);
            				    // An unreadable or empty word list runs no check and shows no
            				    // message. In particular initQA is not called, so the previous
            				    // results stay in place.
            				    if (s != null && s.length() > 0) {
            				    	initQA();
            				    	// The two booleans select the variant: the first is true for
            				    	// source segments and false for target segments, and the
            				    	// second is true to look for words that are present and false
            				    	// to look for missing ones. Here it is (true, true), source
            				    	// segments with words present.
            				    	blacklistCheck(s, true, true);
            				    	showQAResults();
            				    	projectToSave();
            				    }
					}
				    });
				}
			    } catch (Exception ex) {
				final String s = ex.getMessage();
				// The error dialog is a Swing component, so it is shown on the AWT event thread.
				// The message is copied into a final local so the runnable can use it, and
				// ex.getMessage() may be null.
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
		    // Clearing the selected file stops a name chosen in a previous use of this chooser
		    // from being filled in.
		    jFileChooser.setSelectedFile(new File(""));
		    // The Swing chooser uses the saved folder without checking it first, unlike the JavaFX
		    // branch.
		    jFileChooser.setCurrentDirectory(new File(AppPreferences.QAwordlistDir));
		    jFileChooser.repaint();
		    int opt = jFileChooser.showOpenDialog(topui);
		    // Cancelling or closing the dialog does not return APPROVE_OPTION, so nothing happens.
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
            				    	// The flags are (false, true): target segments, words present.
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
            				    	// The flags are (true, false): source segments, missing words.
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
            				    	// The flags are (false, false): target segments, missing
            				    	// words.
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
					    // Unlike the word-list checks, there is no null or empty guard here.
					    // initQA and the check run with whatever readStreamToMap returns, so
					    // findAndReplaceListCheck must accept that value.
					    HashMap map = readStreamToMap(file, AppPreferences.en);
					    initQA();
					    // true runs find and replace on source segments, and false, used in the
					    // next item, runs it on target segments.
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

	listMenu.add(whitelistSourceMenuItem);
	listMenu.add(whitelistTargetMenuItem);
	listMenu.addSeparator();
	listMenu.add(blacklistSourceMenuItem);
	listMenu.add(blacklistTargetMenuItem);
	listMenu.addSeparator();
	listMenu.add(findAndReplaceSourceMenuItem);
	listMenu.add(findAndReplaceTargetMenuItem);

	repeatQAMenuItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPEAT LAST QA CHECK"));
	repeatQAMenuItem.setName("MenuQARepeatLast");
	// The accelerator is set only when KeyPreferences returns a stroke for "k92". Without one, the
	// item still works from the menu but has no shortcut.
	KeyStroke ks = KeyPreferences.getKeyStroke("k92");
	if (ks != null) {
	    repeatQAMenuItem.setAccelerator(ks);
	}
	repeatQAMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		// Repeats the check recorded by an earlier run, which the state in lastFilters and
		// checkStart supports.
		repeatLastQA();
	    }
	});

	// The consistency checks sit together in a submenu. The order of the add calls below is the
	// order the user sees, and addSeparator splits the top-level menu into groups.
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

}
