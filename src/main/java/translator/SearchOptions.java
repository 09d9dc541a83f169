/*
 * Find-and-replace dialog over the main view. It builds option checkboxes, a scope radio group, a
 * find pane, a replace pane and a history combo, and copies the user's choices into static
 * AppPreferences fields before asking the parent's resource view to look up or replace the text.
 * Every searching action calls setOptions first, which writes the option flags, maps the selected
 * scope button to a find-mode number in setFindMode and then applies the segment or TMX filter in
 * setFilter, so the lookup runs with the new settings. The history combo starts as a copy of the
 * parent's lookup box and keeps the latest query at index 0, while the fireSelection flag stops
 * its listener from rewriting the find pane during changes the code makes itself. OK, Escape, the
 * close box and a successful Replace and Edit all leave through cancel, which saves the dialog
 * position and disposes it; only OK and Replace and Edit store the options first.
 */
package translator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import translator.text.SegmentEditorKit;
import translator.tmx.TMXView;
import translator.ui.GridPanel;
import translator.ui.UITools;

/**
 * Implements ActionListener only for the OK button; every other button gets its own anonymous
 * listener inside jbInit.
 */
final class SearchOptions
        extends JDialog
        implements ActionListener {

    /**
     * The OK button. actionPerformed reacts only when the event source is this exact instance.
     */
    private JButton jb1;
    private JButton findButton;
    private JRadioButton regexBox;
    private JCheckBox regexBoxExtract;
    private JRadioButton wildcardsBox;
    private JCheckBox caseBox;
    private JCheckBox wholeWordsBox;
    private JRadioButton prefixBox;
    /**
     * Holds the Integer values 10 to 90, which setOptions casts back to Integer when it stores the
     * accuracy.
     */
    private JComboBox comboMatchAccuracy;
    private JCheckBox numbersBox;
    private JCheckBox multiFilterBox;
    private JCheckBox includeProjectSegmentsSearch;
    private JCheckBox preserveCaseBox;
    private JCheckBox filterBox;
    private JTextPane sourceArea;
    private JTextPane targetArea;
    /**
     * The owning main view, through which every lookup, filter, focus and pane access is routed.
     */
    private MainView parent;
    /**
     * Scope radio buttons. setFindMode relies on the order in which they are added to this group,
     * not the order they are shown in.
     */
    private ButtonGroup searchGroup = new ButtonGroup();
    /**
     * Local search history. Its items are always Strings, and the item listener depends on that
     * when it casts them.
     */
    private JComboBox historyCombo;
    /**
     * Cleared around selections the code makes itself, so the history listener does not copy the
     * selected item into the find pane.
     */
    private boolean fireSelection = true;

    SearchOptions(MainView frame, String title, boolean modal) {
        // The dialog is owned by the main view and may be modal or modeless, as the caller
        // decides.
        super(frame, title, modal);
        parent = frame;
        // Window events must be enabled for processWindowEvent to see WINDOW_CLOSING, which routes
        // the close box through cancel.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            // jbInit must build every component before pack sizes the dialog. Any failure is only
            // printed, which can leave a partly built dialog.
            jbInit();
            pack();

            sourceArea.requestFocusInWindow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the whole dialog. The order matters: sourceArea must exist before setTextForSearch
     * fills it, and the history item listener is added after that call, so the initial fill does
     * not trigger it.
     */
    private void jbInit() throws Exception {
        historyCombo = new JComboBox();
        historyCombo.setPreferredSize(new Dimension(400, historyCombo.getPreferredSize().height));
        historyCombo.setMaximumSize(new Dimension(400, historyCombo.getPreferredSize().height));
        // Copies the parent's lookup history as strings at open time. Later changes to either
        // combo are not mirrored automatically.
        JComboBox box = parent.getResourceView().getLookUpBox();
        int count = box.getItemCount();
        for (int i = 0; i < count; i++) {
            String item = box.getItemAt(i).toString();
            historyCombo.addItem(item);
        }

        // Makes wildcards, regular expression and prefix match mutually exclusive, so setOptions
        // sees exactly one of them selected.
        ButtonGroup bgroup = new ButtonGroup();
        regexBox = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REGULAR EXPRESSION"));
        regexBox.setOpaque(false);
        regexBoxExtract = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXTRACT REG. EXP. RESULTS"));
        regexBoxExtract.setOpaque(false);
        wildcardsBox = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEARCH OPERATORS") + " (|+)");
        wildcardsBox.setOpaque(false);
        caseBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MATCH CASE"));
        caseBox.setOpaque(false);
        preserveCaseBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PRESERVE CASE WITH REPLACEMENT"));
        preserveCaseBox.setOpaque(false);
        wholeWordsBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WHOLE WORDS"));
        wholeWordsBox.setOpaque(false);
        numbersBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT NUMBERS"));
        numbersBox.setOpaque(false);
        multiFilterBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MULTIPLE FILTER"));
        multiFilterBox.setOpaque(false);
        prefixBox = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFIX MATCH") + " (%):");
        prefixBox.setOpaque(false);
        // Autoboxed to Integer, so setSelectedItem below only matches when the stored accuracy
        // equals one of these values.
        Object matchAccuracy[] = {
                    10, 20, 30, 40, 50, 60, 70, 80, 90
                };

        comboMatchAccuracy = new JComboBox(matchAccuracy);
        comboMatchAccuracy.setPreferredSize(new Dimension(100, comboMatchAccuracy.getPreferredSize().height));
        comboMatchAccuracy.setMaximumSize(new Dimension(100, comboMatchAccuracy.getPreferredSize().height));
        comboMatchAccuracy.setOpaque(false);

        filterBox = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS FILTER"));
        filterBox.setOpaque(false);

        // The filter checkbox mirrors whether the parent currently has a segments filter, not a
        // stored preference.
        filterBox.setSelected(parent.isSegmentsFilterSet());
        // Wildcards is preselected on every open, whatever searchType was stored. Pressing OK
        // without changing it writes searchType 1.
        wildcardsBox.setSelected(true);

        // These checkboxes start from the stored preferences. regexBoxExtract is not restored
        // here, so it starts unchecked and setOptions writes false unless the user ticks it.
        if (AppPreferences.searchCase) {
            caseBox.setSelected(true);
        }

        preserveCaseBox.setSelected(AppPreferences.preserveCaseWithReplacement);

        if (AppPreferences.searchWholewords) {
            wholeWordsBox.setSelected(true);
        }

        if (AppPreferences.searchSegmentNumbers) {
            numbersBox.setSelected(true);
        }

        if (AppPreferences.searchMultiFilter) {
            multiFilterBox.setSelected(true);
        }

        // A stored value outside 10 to 90, such as 25, matches no item, so the combo keeps its
        // first item and the next setOptions stores 10.
        comboMatchAccuracy.setSelectedItem(AppPreferences.searchTermAccuracy);

        jb1 = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        jb1.addActionListener(this);

        findButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND"));
        // Find stores the options, runs a lookup without a replacement and moves the query to the
        // top of both histories.
        findButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Called before reading the text, so the lookup runs with the scope and flags
                // currently shown in the dialog.
                setOptions();
                String s = sourceArea.getText();
                // An empty find pane falls back to the history combo's selected item, so a query
                // can be repeated without retyping it.
                if (s.length() == 0) {
                    Object o = historyCombo.getSelectedItem();
                    if (o != null) {
                        s = o.toString();
                    }
                }
                // With both the pane and the history empty, nothing is looked up and neither
                // history changes.
                if (s.length() > 0) {
                    // Uses the parent's active resource and falls back to the tab view's current
                    // one when there is none.
                    Resource res = parent.getActiveResource();
                    if (res == null) {
                        res = parent.getTabView().getCurrentResource();
                    }
                    // The query is removed from the parent's lookup box before lookUpResource runs
                    // with a null replacement, and index 0 is selected afterwards.
                    parent.getResourceView().getLookUpBox().removeItem(s);
                    parent.getResourceView().lookUpResource(s, null, res);
                    parent.getResourceView().getLookUpBox().setSelectedIndex(0);

                    // Remove and reinsert keep the query once, at the top. For example, with
                    // history [a, b, c] and query b, removeItem gives [a, c] and setSearchBoxText
                    // gives [b, a, c]. fireSelection is cleared so selecting index 0 does not
                    // write into the find pane.
                    fireSelection = false;
                    historyCombo.removeItem(s);
                    setSearchBoxText(s);
                    historyCombo.setSelectedIndex(0);
                    fireSelection = true;
                }
            }
        });

        JButton replaceButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE ALL"));
        // Replace All asks for confirmation, stores the options and runs the lookup with the
        // replacement text.
        replaceButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String ObjButtons[] = {"Replace All", "Cancel"};
                // showOptionDialog returns the index of the pressed option, or CLOSED_OPTION (-1)
                // if the prompt is dismissed.
                int PromptResult = JOptionPane.showOptionDialog(SearchOptions.this,
                                                                "Are you sure you want to change multiple segments?",
                                                                "Confirmation message",
                                                                JOptionPane.DEFAULT_OPTION,
                                                                JOptionPane.QUESTION_MESSAGE,
                                                                null,
                                                                ObjButtons,
                                                                ObjButtons[0]);
                // Only index 0, the first option, proceeds. Cancel and dismissing the prompt both
                // do nothing.
                if (PromptResult == 0) {
                    setOptions();
                    String s = sourceArea.getText();
                    // The replacement may be empty but is never null here. Find passes null
                    // instead, and that is the only argument difference between the two lookups.
                    String r = targetArea.getText();
                    if (s.length() > 0) {
                        Resource res = parent.getActiveResource();
                        if (res == null) {
                            res = parent.getTabView().getCurrentResource();
                        }
                        parent.getResourceView().lookUpResource(s, r, res);
                        parent.getResourceView().getLookUpBox().setSelectedIndex(0);
                        // Unlike Find, the query is not removed first, so an existing history
                        // entry stays where it is and is not moved to the top.
                        setSearchBoxText(s);

                        fireSelection = false;
                        historyCombo.setSelectedIndex(0);
                        fireSelection = true;
                    }
                }
            }
        });

        JButton replaceEditButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE AND EDIT"));
        // Replace and Edit stores the options, forces a project scope, sets up the segments
        // filter, runs the replacement lookup and closes the dialog.
        replaceEditButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                setOptions();
                // Only the project scopes (4 = source, 5 = target) are kept; anything else falls back to project target
                if (AppPreferences.findMode != 4
                    && AppPreferences.findMode != 5) {
                    parent.getResourceView().setFindMode(5);
                    AppPreferences.findMode = 5;
                }

                // The flag and the segments filter are set before the empty check, so they take
                // effect even when no lookup follows.
                AppPreferences.replaceAndEdit = true;
                // Called after setOptions, which has already applied or reset the filter under the
                // scope chosen in the dialog. This call then applies it again under the possibly
                // forced project scope.
                parent.setSegmentsFilter();
                String s = sourceArea.getText();
                String r = targetArea.getText();
                if (s.length() > 0) {
                    Resource res = parent.getActiveResource();
                    if (res == null) {
                        res = parent.getTabView().getCurrentResource();
                    }
                    parent.getResourceView().lookUpResource(s, r, res);
                    parent.getResourceView().getLookUpBox().setSelectedIndex(0);
                    setSearchBoxText(s);

                    fireSelection = false;
                    historyCombo.setSelectedIndex(0);
                    fireSelection = true;

                    // The dialog closes only when a query was given. With an empty find pane it
                    // stays open.
                    cancel();
                }
            }
        });

        JButton buttonMove = new JButton("Transfer");
        // The Insert key is set as the Transfer button's mnemonic.
        buttonMove.setMnemonic(KeyEvent.VK_INSERT);
        buttonMove.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Copies the selected find text, or the whole find text when nothing is selected,
                // into the replace pane and moves focus there.
                String s = sourceArea.getSelectedText();
                if (s == null) {
                    s = sourceArea.getText();
                }
                targetArea.setText(s);
                targetArea.requestFocusInWindow();
            }
        });

        // Layout: options on the west, the two text panes in the centre, scopes on the east and
        // the button row on the north.
        JPanel content = new GridPanel();
        content.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        content.setLayout(new BorderLayout());

        this.setContentPane(content);

        JPanel panel1 = new JPanel();
        panel1.setBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPTIONS")));
        panel1.setOpaque(false);
        panel1.setLayout(new SpringLayout());
        bgroup.add(wildcardsBox);
        bgroup.add(regexBox);
        bgroup.add(prefixBox);
        panel1.add(filterBox);
        panel1.add(wholeWordsBox);
        panel1.add(caseBox);
        panel1.add(preserveCaseBox);
        panel1.add(regexBoxExtract);
        panel1.add(numbersBox);
        panel1.add(multiFilterBox);
        panel1.add(wildcardsBox);
        panel1.add(regexBox);
        panel1.add(prefixBox);
        panel1.add(comboMatchAccuracy);

        // Resizing is disabled, so the size pack computes from the preferred sizes set below stays
        // fixed.
        setResizable(false);

        sourceArea = new JTextPane();
        // Records the focused pane in the parent. The case and transpose actions later act on
        // parent.getFocusedTextComponent.
        sourceArea.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent e) {
                parent.setFocusedTextComponent((JTextComponent) e.getComponent());
            }
        });

        sourceArea.setEditorKit(new SegmentEditorKit());
        sourceArea.setFont(new Font(AppPreferences.fontname, Font.PLAIN, AppPreferences.fontsize));
        // Under GTK only the caret takes the foreground colour. Elsewhere the custom colours are
        // applied only when the stored background is not zero.
        if (AppPreferences.linuxGTK) {
            sourceArea.setCaretColor(sourceArea.getForeground());
        } else {
            if (AppPreferences.background != 0) {
                Color background = new Color(AppPreferences.background);
                Color foreground = new Color(AppPreferences.foreground);

                sourceArea.setCaretColor(foreground);
                sourceArea.setBackground(background);
                sourceArea.setForeground(foreground);
            }
        }
        sourceArea.setMargin(new Insets(3, 3, 3, 3));

        JScrollPane jScrollPane1 = new JScrollPane(sourceArea);
        jScrollPane1.setBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND")));
        jScrollPane1.setPreferredSize(new Dimension(500, 125));

        // Must run after sourceArea is created and before the history listener is attached.
        // targetArea does not exist yet, and this call never touches it.
        setTextForSearch();

        targetArea = new JTextPane();
        targetArea.addFocusListener(new FocusAdapter() {

            public void focusGained(FocusEvent evt) {
                parent.setFocusedTextComponent((JTextComponent) evt.getComponent());
            }
        });

        // The replace pane is set up exactly like the find pane: same editor kit, font, colours,
        // margin and focus tracking.
        targetArea.setEditorKit(new SegmentEditorKit());
        targetArea.setFont(new Font(AppPreferences.fontname, Font.PLAIN, AppPreferences.fontsize));
        if (AppPreferences.linuxGTK) {
            targetArea.setCaretColor(targetArea.getForeground());
        } else {
            if (AppPreferences.background != 0) {
                Color background = new Color(AppPreferences.background);
                Color foreground = new Color(AppPreferences.foreground);

                targetArea.setCaretColor(foreground);
                targetArea.setBackground(background);
                targetArea.setForeground(foreground);
            }
        }
        targetArea.setMargin(new Insets(3, 3, 3, 3));

        JScrollPane jScrollPane2 = new JScrollPane(targetArea);
        jScrollPane2.setBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE")));
        jScrollPane2.setPreferredSize(new Dimension(500, 125));

        JPanel panel3 = new JPanel();
        panel3.setBorder(new EmptyBorder(new Insets(0, 10, 0, 10)));
        panel3.setOpaque(false);
        // A 2 by 1 grid gives the find and replace panes equal heights.
        panel3.setLayout(new GridLayout(2, 1, 5, 5));
        panel3.add(jScrollPane1);
        panel3.add(jScrollPane2);

        Document sdoc = sourceArea.getStyledDocument();
        Document tdoc = targetArea.getStyledDocument();
        // The invisibles preference is stored as a document property on both panes. Putting null
        // removes the property rather than storing false.
        if (AppPreferences.invisibles) {
            sdoc.putProperty("invisibles", true);
            tdoc.putProperty("invisibles", true);
        } else {
            sdoc.putProperty("invisibles", null);
            tdoc.putProperty("invisibles", null);
        }

        // Selecting a history item copies it into the find pane, but only when the user selects it
        // (fireSelection true) and only on SELECTED, not DESELECTED.
        historyCombo.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                if (ie.getStateChange() == ItemEvent.SELECTED && fireSelection) {
                    // The cast is valid because every item added to this combo is a String: the
                    // copied lookup items and the values from setSearchBoxText.
                    String s = (String) ie.getItem();
                    sourceArea.setText(s);
                }
            }
        });

        JPanel panel4 = new JPanel();
        panel4.setBorder(new TitledBorder(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DEFAULT SCOPE")));
        panel4.setLayout(new SpringLayout());
        panel4.setOpaque(false);

        // The current find mode decides which scope button starts selected. A mode other than the
        // nine checked below leaves none selected.
        int mode = parent.getResourceView().getFindMode();

        JRadioButton ressearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCES"));
        ressearch.setOpaque(false);
        if (mode == 0) {
            ressearch.setSelected(true);
        }

        JRadioButton docsearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENT"));
        docsearch.setOpaque(false);
        if (mode == 1) {
            docsearch.setSelected(true);
        }

        JRadioButton proSourceSearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT SOURCE"));
        proSourceSearch.setOpaque(false);
        if (mode == 4) {
            proSourceSearch.setSelected(true);
        }

        JRadioButton proTargetSearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT TARGET"));
        proTargetSearch.setOpaque(false);
        if (mode == 5) {
            proTargetSearch.setSelected(true);
        }

        JRadioButton memSourceSearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY SOURCE"));
        memSourceSearch.setOpaque(false);
        if (mode == 2) {
            memSourceSearch.setSelected(true);
        }

        JRadioButton memTargetSearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY TARGET"));
        memTargetSearch.setOpaque(false);
        if (mode == 3) {
            memTargetSearch.setSelected(true);
        }

        JRadioButton glossarySearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        glossarySearch.setOpaque(false);
        if (mode == -4) {
            glossarySearch.setSelected(true);
        }

        JRadioButton dbSourceSearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL RECALL SOURCE"));
        dbSourceSearch.setOpaque(false);
        if (mode == 6) {
            dbSourceSearch.setSelected(true);
        }

        JRadioButton dbTargetSearch = new JRadioButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL RECALL TARGET"));
        dbTargetSearch.setOpaque(false);
        if (mode == 7) {
            dbTargetSearch.setSelected(true);
        }

        includeProjectSegmentsSearch = new JCheckBox(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCLUDE PROJECT SEGMENTS"));
        includeProjectSegmentsSearch.setOpaque(false);
        includeProjectSegmentsSearch.setSelected(AppPreferences.includeProjectSegmentsSearch);

        // The order here defines the indexes setFindMode maps: 0 resources, 1 document, 2 and 3
        // project, 4 and 5 memory, 6 glossaries, 7 and 8 the last two. Reordering these lines
        // changes which mode each button stores.
        searchGroup.add(ressearch);
        searchGroup.add(docsearch);
        searchGroup.add(proSourceSearch);
        searchGroup.add(proTargetSearch);
        searchGroup.add(memSourceSearch);
        searchGroup.add(memTargetSearch);
        searchGroup.add(glossarySearch);
        searchGroup.add(dbSourceSearch);
        searchGroup.add(dbTargetSearch);

        // The display order differs from the group order above. Only the group order affects
        // setFindMode.
        panel4.add(ressearch);
        panel4.add(proSourceSearch);
        panel4.add(proTargetSearch);
        panel4.add(memSourceSearch);
        panel4.add(memTargetSearch);
        panel4.add(glossarySearch);
        panel4.add(dbSourceSearch);
        panel4.add(dbTargetSearch);
        panel4.add(docsearch);
        panel4.add(includeProjectSegmentsSearch);

        JPanel panel5 = new JPanel();
        panel5.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel5.setOpaque(false);
        panel5.setBorder(new EmptyBorder(new Insets(0, 0, 5, 0)));
        panel5.add(replaceEditButton);
        panel5.add(replaceButton);
        panel5.add(historyCombo);
        panel5.add(findButton);
        panel5.add(buttonMove);
        panel5.add(jb1);

        // The row counts must match each panel's component count (panel1 has 11, panel4 has 10),
        // so adding a control means updating these numbers.
        UITools.makeCompactGrid(panel1, 11, 1, 6, 6, 6, 6);
        UITools.makeCompactGrid(panel4, 10, 1, 6, 6, 6, 6);
        
        content.add(panel1, java.awt.BorderLayout.WEST);
        content.add(panel3, java.awt.BorderLayout.CENTER);
        content.add(panel4, java.awt.BorderLayout.EAST);
        content.add(panel5, java.awt.BorderLayout.NORTH);

        // Named actions for the key bindings below. The case and transpose actions work on
        // whichever pane the focus listeners last recorded in the parent.
        content.getActionMap().put("TITLECASE", new AbstractAction("TITLECASE") {

            public void actionPerformed(ActionEvent evt) {
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getResourceView().cycleCase(tc, 2);
            }
        });

        content.getActionMap().put("CYCLECASE", new AbstractAction("CYCLECASE") {

            public void actionPerformed(ActionEvent evt) {
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getResourceView().cycleCase(tc, 1);
            }
        });

        // Toggles focus between the two panes. From any component other than the replace pane,
        // focus goes to the replace pane.
        content.getActionMap().put("CYCLEFOCUS", new AbstractAction("CYCLEFOCUS") {

            public void actionPerformed(ActionEvent evt) {
                if (!targetArea.isFocusOwner()) {
                    targetArea.requestFocusInWindow();
                } else {
                    sourceArea.requestFocusInWindow();
                }
            }
        });

        content.getActionMap().put("REQUESTFOCUS", new AbstractAction("REQUESTFOCUS") {

            public void actionPerformed(ActionEvent evt) {
                targetArea.requestFocusInWindow();
            }
        });

        content.getActionMap().put("TRANSPOSE LEFT", new AbstractAction("TRANSPOSE LEFT") {

            public void actionPerformed(ActionEvent evt) {
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getTargetView().transposeWords(false, tc);
            }
        });

        content.getActionMap().put("TRANSPOSE RIGHT", new AbstractAction("TRANSPOSE RIGHT") {

            public void actionPerformed(ActionEvent evt) {
                JTextComponent tc = parent.getFocusedTextComponent();
                parent.getTargetView().transposeWords(true, tc);
            }
        });

        // Routes the key binding through the Find button's listener, so keyboard and button
        // searches behave the same.
        content.getActionMap().put("FIND", new AbstractAction("FIND") {

            public void actionPerformed(ActionEvent evt) {
                findButton.doClick();
            }
        });

        // Escape closes without calling setOptions, so any option changes made in the dialog are
        // discarded.
        content.getActionMap().put("ESC", new AbstractAction("ESC") {

            public void actionPerformed(ActionEvent evt) {
                cancel();
            }
        });

        // Keystrokes come from the user's key preferences by id.
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes them work while any child of the content pane,
        // such as either text pane, has focus.
        KeyStroke ks = KeyPreferences.getKeyStroke("k38");
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "TITLECASE");
        ks = KeyPreferences.getKeyStroke("k39");
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "CYCLECASE");
        ks = KeyPreferences.getKeyStroke("k80");
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "CYCLEFOCUS");
        ks = KeyPreferences.getKeyStroke("k89");
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "REQUESTFOCUS");
        ks = KeyPreferences.getKeyStroke("k45");
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "TRANSPOSE LEFT");
        ks = KeyPreferences.getKeyStroke("k44");
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "TRANSPOSE RIGHT");
        ks = KeyPreferences.getKeyStroke("k106");
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, "FIND");
        // Escape is fixed and cannot be reconfigured through KeyPreferences.
        content.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");

        // When the preference is on, the parent is asked to make Tab a focus traversal key for the
        // two panes.
        if (AppPreferences.cycleFocusTabKey) {
            parent.setTabAsFocusTraversalKey(sourceArea, targetArea, AppPreferences.cycleFocusTabKey);
        }
    }

    /**
     * Saves the position through cancel before the superclass handles the closing event. Options
     * are not stored on this path.
     */
    protected void processWindowEvent(WindowEvent e) {
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            cancel();
        }
        super.processWindowEvent(e);
    }

    /**
     * Saves the dialog location for the next open, switches off the TMX filtered workflow in one
     * specific case and disposes the dialog.
     */
    private void cancel() {
        AppPreferences.posXFind = getLocation().x;
        AppPreferences.posYFind = getLocation().y;
        Project project = parent.getProjectView().getProject();
        // The filtered workflow is switched off only when a project is open, it has no TMX and
        // filtered units exist. In every other case the filter stays as it is.
        if (project != null && project.getTMX() == null && TMXView.getFilteredUnits() != null) {
            TMXView.setFilteredWorkflow(false);
        }
        dispose();
    }

    /**
     * Handles the OK button only: it stores the options and then closes.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jb1) {
            setOptions();
            cancel();
        }
    }

    /**
     * Copies every dialog choice into AppPreferences and then applies the scope and filter, in
     * that order.
     */
    private void setOptions() {
        // Maps the exclusive match type: prefix gives 2, wildcards 1 and regular expression 0. If
        // none were selected, searchType would keep its old value.
        if (prefixBox.isSelected()) {
            AppPreferences.searchType = 2;
        } else {
            if (wildcardsBox.isSelected()) {
                AppPreferences.searchType = 1;
            } else {
                if (regexBox.isSelected()) {
                    AppPreferences.searchType = 0;
                }
            }
        }
        AppPreferences.searchExtractRegExp = regexBoxExtract.isSelected();
        AppPreferences.searchMultiFilter = multiFilterBox.isSelected();
        AppPreferences.searchCase = caseBox.isSelected();
        AppPreferences.preserveCaseWithReplacement = preserveCaseBox.isSelected();
        AppPreferences.searchWholewords = wholeWordsBox.isSelected();
        AppPreferences.searchSegmentNumbers = numbersBox.isSelected();
        // Safe because the combo holds only Integers and always has a selection.
        AppPreferences.searchTermAccuracy = (Integer) comboMatchAccuracy.getSelectedItem();
        AppPreferences.includeProjectSegmentsSearch = includeProjectSegmentsSearch.isSelected();

        // setFindMode must run first, because setFilter reads AppPreferences.findMode to choose
        // between the TMX filter and the segments filter.
        setFindMode();
        setFilter();
    }

    /**
     * With the box ticked, memory scopes (2 and 3) turn the TMX filtered workflow on and every
     * other scope applies the parent's segments filter. Unticked, the same split turns them off or
     * resets them.
     */
    private void setFilter() {
        // Memory scopes (2 = source, 3 = target) filter the TMX workflow instead of the segments
        if (filterBox.isSelected()) {
            if (AppPreferences.findMode == 2
                || AppPreferences.findMode == 3) {
                TMXView.setFilteredWorkflow(true);
            } else {
                parent.setSegmentsFilter();
            }
        } else {
            if (AppPreferences.findMode == 2
                || AppPreferences.findMode == 3) {
                TMXView.setFilteredWorkflow(false);
            } else {
                parent.resetSegmentsFilter();
            }
        }
    }

    /**
     * Walks the group in the order the buttons were added and translates the first selected index
     * into a find mode for both the resource view and the preferences. For example, index 4, the
     * memory source button, stores mode 2, and index 6 stores -4.
     */
    private void setFindMode() {
        Enumeration e = searchGroup.getElements();
        int i = 0;
        while (e.hasMoreElements()) {
            JRadioButton box = (JRadioButton) e.nextElement();
            if (box.isSelected()) {
                if (i == 0) {
                    parent.getResourceView().setFindMode(0);
                    AppPreferences.findMode = 0;
                } else if (i == 1) {
                    parent.getResourceView().setFindMode(1);
                    AppPreferences.findMode = 1;
                } else if (i == 2) {
                    parent.getResourceView().setFindMode(4);
                    AppPreferences.findMode = 4;
                } else if (i == 3) {
                    parent.getResourceView().setFindMode(5);
                    AppPreferences.findMode = 5;
                } else if (i == 4) {
                    parent.getResourceView().setFindMode(2);
                    AppPreferences.findMode = 2;
                } else if (i == 5) {
                    parent.getResourceView().setFindMode(3);
                    AppPreferences.findMode = 3;
                } else if (i == 6) {
                    parent.getResourceView().setFindMode(-4);
                    AppPreferences.findMode = -4;
                } else if (i == 7) {
                    parent.getResourceView().setFindMode(6);
                    AppPreferences.findMode = 6;
                } else if (i == 8) {
                    parent.getResourceView().setFindMode(7);
                    AppPreferences.findMode = 7;
                }
                // Stops at the first selected button. With no button selected, neither the
                // resource view nor the preferences change.
                break;
            }
            i++;
        }
    }

    /**
     * Inserts the query at the top of the history unless an equal string is already present.
     * Duplicates are never added, and an existing entry is not moved.
     */
    private void setSearchBoxText(String s) {
        boolean add = true;

        int c = historyCombo.getItemCount();
        for (int i = 0; i < c; i++) {
            Object object = historyCombo.getItemAt(i);
            if (object != null && object.toString().equals(s)) {
                add = false;
                break;
            }
        }

        if (add) {
            historyCombo.insertItemAt(s, 0);
            // c is the count before the insert, so the item removed at index c is the last one.
            // With 10 items, the insert makes 11 and the removal brings it back to 10. A longer
            // copied list keeps its length rather than shrinking to 10.
            if (c > 9) {
                historyCombo.removeItemAt(c);
            }
        }
    }

    /**
     * Fills the find pane from the main view's selection, preferring the target pane over the
     * source pane, and selects the whole text so typing replaces it.
     */
    void setTextForSearch() {
        sourceArea.requestFocusInWindow();
        String s = parent.getTargetPane().getSelectedText();
        if (s != null) {
            // Tags are parsed out of the selected text before it is shown and recorded in history,
            // so the history holds the parsed form.
            s = XMLHelper.parseTags(s);
            sourceArea.setText(s);
            sourceArea.setSelectionStart(0);
            sourceArea.setSelectionEnd(s.length());
            setSearchBoxText(s);
            // The listener is not suppressed here. When it is attached, selecting index 0 sets the
            // find pane to s again. During construction it is not yet attached.
            historyCombo.setSelectedIndex(0);
        } else {
            s = parent.getSourcePane().getSelectedText();
            if (s != null) {
                s = XMLHelper.parseTags(s);
                sourceArea.setText(s);
                sourceArea.setSelectionStart(0);
                sourceArea.setSelectionEnd(s.length());
                setSearchBoxText(s);
                historyCombo.setSelectedIndex(0);
            } else {
                // With no selection in either pane, the existing find text is kept and fully
                // selected. An empty pane is left alone.
                s = sourceArea.getText();
                if (s != null && s.length() > 0) {
                    sourceArea.setText(s);
                    sourceArea.setSelectionStart(0);
                    sourceArea.setSelectionEnd(s.length());
                }
            }
        }
    }
}
