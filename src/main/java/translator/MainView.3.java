package translator;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ai.CTLinguist;
import translator.browser.WebPane;
import translator.browser.WebResourceFX;
import translator.database.DatabaseView;
import translator.qa.QAView;
import translator.tmx.MemoryView;
import translator.ui.GridPanel;

/**
 * The main application frame. Here the menus are wired to AppPreferences: most check items take
 * their first state from a preference field and write it back when toggled. The check mark and the
 * preference therefore have to stay in step, and several handlers flip the preference instead of
 * reading the event.
 */
public class MainView extends JFrame {
 
    private JMenuBar menuBar;
    private JFrame jf;
    private JToolBar indexBar;
    private JMenuItem menuItemWindowDetached;
    private JCheckBoxMenuItem editorsOrientationView;
    private JCheckBoxMenuItem menuEditorsLocation;
    private JMenuItem menuItemMerge;
    private JCheckBoxMenuItem filterSearch;
    private JCheckBoxMenuItem manageChanges;
    /**
     * Package-visible so the filter, sort and segments filter handlers can move the check mark
     * back to All Segments.
     */
    JCheckBoxMenuItem allSegmentsBox;
    JMenuItem menuHideToolBars;

    private ResourceView rview;
    private MemoryView mview;
    private DatabaseView dview;
    private ProjectView prview;
    private QAView qaview;
    private TaskView taskview;
    private TrackingChanges trackingChanges;
    /**
     * Whether the frame is full screen. It starts false and only the Full Screen item changes it.
     */
    private boolean fullscreen;

    /**
     * Any docking button may be null. Each docking menu item clicks its button when one exists and
     * otherwise docks the selected tab itself.
     */
    private JButton dockingButton1;
    private JButton dockingButton2;
    private JButton dockingButton3;
    private JButton dockingButton4;
    private JButton dockingButton5;
    private JButton dockingButton6;
    private JCheckBoxMenuItem clipboard;
    private JCheckBoxMenuItem clipboardSourceSegment;
    private JCheckBoxMenuItem clipboardTargetSegment;
    private JMenu menuEdit;
    private JMenu filterMenu;
    private JMenu menuWindow;
    private JMenu menuHelp;

    JMenuItem menuItemSearchOptions;
    JMenuItem menuItemLookUpAtDefault;
    JMenuItem menuItemLookUpAtResource;
    JMenuItem menuItemLookUpAtProjectSource;
    JMenuItem menuItemLookUpAtProjectTarget;
    JMenuItem menuItemLookUpAtTMSource;
    JMenuItem menuItemLookUpAtTMTarget;
    JMenuItem menuItemLookUpAtDBSource;
    JMenuItem menuItemLookUpAtDBTarget;
    JMenuItem menuItemLookUpAtMTService;
    JMenuItem menuItemLookUpAtGlossaries;
    JMenuItem menuItemLookUpDesktop;
    JMenuItem menuItemLookUpPage;
    JMenuItem wordSelectionItem;
    JMenuItem clipboardHistoryItem;
    JMenuItem menuItemBold;
    JMenuItem menuItemItalic;
    JMenuItem menuItemUnderline;
    JMenuItem menuItemSubscript;
    JMenuItem menuItemSuperscript;
    JMenuItem menuItemHighlight;
    JMenuItem menuItemtoUpper;
    JMenuItem menuItemtoLower;
    JMenuItem menuItemZoomPlus;
    JMenuItem menuItemZoomMinus;
    JMenuItem removeCharsItem;
    JMenuItem removeCharsToLeftItem;
    JMenuItem removeTagsItem;
    JMenuItem deleteToEndItem;
    JMenuItem transposeWordsToLeftItem;
    JMenuItem transposeWordsToRightItem;
    JMenuItem closeTabsItem;
    JMenuItem closeTabItem;
    JMenuItem nextTabItem;
    JMenuItem previousTabItem;
    JMenuItem focusTabItem;
    JMenuItem menuItemFullScreen;
    JCheckBoxMenuItem targetSegmentsOnly;
    JCheckBoxMenuItem sourceSegmentsOnly;
    JMenuItem insertNonBreakingSpaceItem;
    JMenuItem insertNonBreakingHyphenItem;
    JMenuItem insertSoftReturn;
    JMenuItem surroundWithCharsItem;
    JMenuItem surroundWithCharsItem2;
    JMenuItem surroundWithCharsItem3;
    JMenuItem adjustEndPunctuationItem;
    JMenuItem adjustStartPunctuationItem;
    JMenuItem cycleFocusItem;
    JMenuItem requestTargetWindowFocusItem;
    JMenuItem menuQuickSearch;
    JMenuItem menuShowInvisibleChars;
    JMenuItem acceptAll;
    JMenuItem rejectAll;
    JMenuItem goToCharacterItem;
    private JCheckBoxMenuItem placeTabsItem;
    private JLabel helpLabel;
    private GridPanel helpPanel;

    /**
     * Builds the View, Edit, Filter and Help menus and a new, empty menuBar. Every label comes
     * from translator/Bundle in the user's locale, so each key used must exist or getString throws
     * MissingResourceException while the menus are built. Many listeners use fields assigned later
     * in this method, such as menuItemMerge, menuBar, clipboardSourceSegment and
     * clipboardHistoryItem. They work only because they run after the method has finished.
     */
    private void setMainMenuBar() {
        // View menu.
        menuItemWindowDetached = new JMenuItem();
        menuItemWindowDetached.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DETACHED WINDOWS"));
        menuItemWindowDetached.setName("MenuViewWindowDetached");
        menuItemWindowDetached.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // When the merge item's command reads "split", split() runs first, so detaching or
                // attaching always starts from split editors. The detached preference then decides
                // the direction.
                if (menuItemMerge.getActionCommand().equals("split")) {
                    split();
                }
                if (!AppPreferences.detached) {
                    detachView();
                } else {
                    attachView(false);
                }
            }
        });

        editorsOrientationView = new JCheckBoxMenuItem();
        String text = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HORIZONTAL SEGMENT EDITORS");
        String name = "MenuViewSegmentEditorsSplit";
        // The box is checked at start only when editorsSplit equals "Vertical" exactly. Like every
        // preselection here, it is set before the listener is added, so building the menu triggers
        // no switch.
        if (AppPreferences.editorsSplit.equals("Vertical")) {
            editorsOrientationView.setSelected(true);
        }
        editorsOrientationView.setText(text);
        editorsOrientationView.setName(name);
        // Any real change of state, including the setSelected(false) from the half-screen layout
        // (432), calls switchSegmentWindowsOrientation. setSelected with the current value fires
        // nothing.
        editorsOrientationView.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                switchSegmentWindowsOrientation();
            }
        });

        cycleFocusItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CYCLE FOCUS BETWEEN SEGMENT EDITORS"));
        cycleFocusItem.setName("MenuViewSegPanesCycleFocus");
        // A null keystroke leaves the item without an accelerator. The same null check is repeated
        // for every item below.
        KeyStroke ks = KeyPreferences.getKeyStroke("k80");
        if (ks != null) {
            cycleFocusItem.setAccelerator(ks);
        }
        cycleFocusItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Repeated presses alternate. Focus goes to the target unless the target already
                // has it, and then to the source.
                if (!getTargetPane().isFocusOwner()) {
                    getTargetPane().requestFocusInWindow();
                } else {
                    getSourcePane().requestFocusInWindow();
                }
            }
        });

        requestTargetWindowFocusItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REQUEST FOCUS IN TARGET SEGMENT EDITOR"));
        requestTargetWindowFocusItem.setName("MenuViewSegPanesRequestFocusInTargetPane");
        ks = KeyPreferences.getKeyStroke("k89");
        if (ks != null) {
            requestTargetWindowFocusItem.setAccelerator(ks);
        }
        requestTargetWindowFocusItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The first press focuses the target pane. A second press, with the target already
                // focused, hands focus to the text box of the current resource. That happens only
                // when the resource is a WebResourceFX; otherwise nothing happens.
                if (!getTargetPane().isFocusOwner()) {
                    getTargetPane().requestFocusInWindow();
                } else {
                    Resource r = getTabView().getCurrentResource();
                    if (r != null && r instanceof WebResourceFX) {
                        WebResourceFX wr = (WebResourceFX) r;
                        wr.focusTextBox();
                    }
                }
            }
        });

        JCheckBoxMenuItem cycleFocusTabItem = new JCheckBoxMenuItem();
        cycleFocusTabItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CYCLE FOCUS WITH TAB KEY"));
        cycleFocusTabItem.setName("MenuViewSegPanesCycleFocusWithTab");
        cycleFocusTabItem.setSelected(AppPreferences.cycleFocusTabKey);
        cycleFocusTabItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // The preference is flipped instead of read from the event. This stays right only
                // while the check mark and the preference start equal, which the setSelected at
                // 216 ensures. The new value is then applied to both panes at once.
                AppPreferences.cycleFocusTabKey = !AppPreferences.cycleFocusTabKey;
                setTabAsFocusTraversalKey(getSourcePane(), getTargetPane(), AppPreferences.cycleFocusTabKey);
            }
        });

        menuItemMerge = new JMenuItem();
        menuItemMerge.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MERGE SEGMENT EDITORS"));
        menuItemMerge.setName("MenuViewSegPanesHideSource");
        // The action command holds the merge or split state. "merge" runs merge(), "split" runs
        // split(), and any other value does nothing. The detached-windows handler (149) reads this
        // command too, so both must use the same strings.
        menuItemMerge.setActionCommand("merge");
        menuItemMerge.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String s = menuItemMerge.getActionCommand();
                if (s.equals("merge")) {
                    merge();
                } else if (s.equals("split")) {
                    split();
                }
            }
        });

        JCheckBoxMenuItem menuItemFlip = new JCheckBoxMenuItem();
        if (AppPreferences.editorsFlip) {
            menuItemFlip.setSelected(true);
        }
        menuItemFlip.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FLIP SEGMENT EDITORS"));
        menuItemFlip.setName("MenuViewSegPanesFlip");
        menuItemFlip.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                flipSegmentWindows();
            }
        });

        JMenuItem menuItemJoin = new JMenuItem();
        menuItemJoin.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN TABS"));
        menuItemJoin.setName("MenuViewJoinTabs");
        menuItemJoin.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                synchronizeViews();
            }
        });

        JMenuItem menuItemUnJoin = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DISJOIN TABS"));
        menuItemUnJoin.setName("MenuViewDisjoinTabs");
        menuItemUnJoin.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTabView().unsynchronizeTabs();
            }
        });

        JCheckBoxMenuItem wrapTabsItem = new JCheckBoxMenuItem();
        wrapTabsItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WRAP TABS"));
        wrapTabsItem.setName("MenuViewWrapTabs");
        wrapTabsItem.setSelected(AppPreferences.wrapTabs);
        wrapTabsItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Only the preference is flipped. Tab wrapping does not change until the program
                // restarts, which is why the dialog is shown.
                AppPreferences.wrapTabs = !AppPreferences.wrapTabs;
                JOptionPane.showMessageDialog(MainView.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THE PREFERENCE!"));
            }
        });

        placeTabsItem = new JCheckBoxMenuItem();
        placeTabsItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BOTTOM TABS PLACEMENT"));
        placeTabsItem.setName("MenuViewBottomTabsPlacement");
        placeTabsItem.setSelected(AppPreferences.bottomTabs);
        placeTabsItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Unlike wrapping, tab placement applies at once to the live tabbed pane. The
                // preference is flipped first and then read back to choose BOTTOM or TOP.
                AppPreferences.bottomTabs = !AppPreferences.bottomTabs;
                if (AppPreferences.bottomTabs) {
                    getTabView().getTabbedPane().setTabPlacement(JTabbedPane.BOTTOM);
                } else {
                    getTabView().getTabbedPane().setTabPlacement(JTabbedPane.TOP);
                }
            }
        });

        JRadioButtonMenuItem menuItemLayout2 = new JRadioButtonMenuItem();
        // The preselection is set before the listener is attached, so building the menu applies no
        // layout.
        if (AppPreferences.windowsLayout == 1) {
            menuItemLayout2.setSelected(true);
        }
        menuItemLayout2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAYOUT 2"));
        menuItemLayout2.setName("MenuViewWindowLayout2");
        menuItemLayout2.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED is acted on. When another layout is picked, the ButtonGroup also
                // sends DESELECTED to the item that lost the selection. Reacting to that would
                // apply a second layout.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // resetLayoutSize runs before each changeLayout call, so every layout starts
                    // from the same sizes.
                    resetLayoutSize();
                    changeLayout2();
                }
            }
        });

        JRadioButtonMenuItem menuItemLayout3 = new JRadioButtonMenuItem();
        if (AppPreferences.windowsLayout == 2) {
            menuItemLayout3.setSelected(true);
        }
        menuItemLayout3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAYOUT 3"));
        menuItemLayout3.setName("MenuViewWindowLayout3");
        menuItemLayout3.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    resetLayoutSize();
                    changeLayout3();
                }
            }
        });

        JRadioButtonMenuItem menuItemLayout1 = new JRadioButtonMenuItem();
        if (AppPreferences.windowsLayout == 3) {
            menuItemLayout1.setSelected(true);
        }
        menuItemLayout1.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAYOUT 1"));
        menuItemLayout1.setName("MenuViewWindowLayoutDefault");
        menuItemLayout1.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    resetLayoutSize();
                    changeLayout1();
                }
            }
        });

        JRadioButtonMenuItem menuItemLayout4 = new JRadioButtonMenuItem();
        if (AppPreferences.windowsLayout == 4) {
            menuItemLayout4.setSelected(true);
        }
        menuItemLayout4.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAYOUT 4 DESKTOP"));
        menuItemLayout4.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    resetLayoutSize();
                    changeLayout4();
                }
            }
        });

        JRadioButtonMenuItem menuItemLayout5 = new JRadioButtonMenuItem();
        if (AppPreferences.windowsLayout == 5) {
            menuItemLayout5.setSelected(true);
        }
        menuItemLayout5.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAYOUT 5 DESKTOP"));
        menuItemLayout5.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Layout 5 stores a fixed docked-tabs string and turns on short match info
                    // before changeLayout5 runs. The layout 6 handler repeats these two steps.
                    AppPreferences.dockedTabsNames = "Matchboard:2";
                    AppPreferences.matchBoardShortMatchInfo = true;
                    resetLayoutSize();
                    changeLayout5();
                }
            }
        });

        JRadioButtonMenuItem menuItemLayout6 = new JRadioButtonMenuItem();
        // Layouts 6 and 7 both store windowsLayout 6. A non-empty dockedTabsNames marks layout 6
        // and an empty one marks layout 7 (407). The layout 7 handler clears that string (420),
        // and that is what preselects layout 7 at the next start.
        if ((AppPreferences.windowsLayout == 6) && (AppPreferences.dockedTabsNames.length()) > 0) {
            menuItemLayout6.setSelected(true);
        }
        menuItemLayout6.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAYOUT 6 COMPACT"));
        menuItemLayout6.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Layout 6 is built on top of layout 5. When layout 5 is not current, it is
                    // applied first with the same two preferences the layout 5 item sets. After
                    // that, windowsLayout is overwritten with 6, so the stored value never stays
                    // 5. When layout 5 is already current, the docked-tabs string is left as it
                    // is.
                    if (AppPreferences.windowsLayout != 5) {
                        AppPreferences.dockedTabsNames = "Matchboard:2";
                        AppPreferences.matchBoardShortMatchInfo = true;
                        resetLayoutSize();
                        changeLayout5();
                    }
                    AppPreferences.windowsLayout = 6;
                    getProjectView().setSplitGrid(true);
                    Project project = getProjectView().getProject();
                    // The view is refreshed only when a project is open. The grid split is still
                    // recorded without one.
                    if (project != null) {
                        project.refreshView();
                    }
                }
            }
        });

        JRadioButtonMenuItem menuItemLayout7 = new JRadioButtonMenuItem();
        if ((AppPreferences.windowsLayout == 6) && (AppPreferences.dockedTabsNames.length()) == 0) {
            menuItemLayout7.setSelected(true);
        }
        menuItemLayout7.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAYOUT 7 HALF SCREEN"));
        menuItemLayout7.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // The window takes the left half of the screen size reported by Toolkit, at
                    // full height, at the origin. Example: a 1920x1080 screen gives 960x1080 at
                    // (0,0). An odd width such as 1367 gives 683 because of integer division.
                    // resetLayoutSize is not called on this path, so this size stays.
                    Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
                    int h = frmSize.height;
                    int w = frmSize.width / 2;
                    setSize(w, h);
                    setLocation(0, 0);
                    // The docked-tabs string is emptied before the layout is changed, so
                    // changeLayout5 or undockAllTabs runs with no docked tab names stored.
                    AppPreferences.dockedTabsNames = "";
                    // When layout 5 is already current, only the tabs are undocked and layout 5 is
                    // not built again. Either way windowsLayout ends up as 6 just below.
                    if (AppPreferences.windowsLayout != 5) {
                        changeLayout5();
                    } else {
                        undockAllTabs();
                    }
                    AppPreferences.windowsLayout = 6;
                    getProjectView().setSplitGrid(true);
                    Project project = getProjectView().getProject();
                    if (project != null) {
                        project.refreshView();
                    }
                    // This forces the editors out of the vertical split. setSelected(false) fires
                    // the listener at 168, and so switchSegmentWindowsOrientation, only when the
                    // box was checked. If it was already clear, nothing happens.
                    editorsOrientationView.setSelected(false);
                }
            }
        });

        // The seven layout items share one group. Selecting any of them, from a click or from
        // setSelected, deselects the current one.
        ButtonGroup buttonsWindowLayout = new ButtonGroup();
        buttonsWindowLayout.add(menuItemLayout1);
        buttonsWindowLayout.add(menuItemLayout2);
        buttonsWindowLayout.add(menuItemLayout3);
        buttonsWindowLayout.add(menuItemLayout4);
        buttonsWindowLayout.add(menuItemLayout5);
        buttonsWindowLayout.add(menuItemLayout6);
        buttonsWindowLayout.add(menuItemLayout7);

        menuEditorsLocation = new JCheckBoxMenuItem();
        // The box is checked at start only when editorsLocation equals "North" exactly. Each later
        // change swaps the project and segment windows.
        if (AppPreferences.editorsLocation.equals("North")) {
            menuEditorsLocation.setSelected(true);
        }
        menuEditorsLocation.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REVERSE LAYOUT"));
        menuEditorsLocation.setName("MenuViewWindowLayoutReverse");
        menuEditorsLocation.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                switchProjectSegmentsWindows();
            }
        });

        closeTabsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE ALL TABS"));
        closeTabsItem.setName("MenuViewCloseAllTabs");
        ks = KeyPreferences.getKeyStroke("k58");
        if (ks != null) {
            closeTabsItem.setAccelerator(ks);
        }
        closeTabsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTabView().closeAllTabs();
            }
        });

        JMenuItem closeOtherTabsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE OTHER TABS"));
        closeOtherTabsItem.setName("MenuViewCloseOtherTabs");
        closeOtherTabsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JTabbedPane tab = getTabView().getTabbedPane();
                // getSelectedIndex is -1 when there are no tabs, and closeOtherTabs is then
                // skipped.
                int k = tab.getSelectedIndex();
                if (k != -1) {
                    getTabView().closeOtherTabs(k);
                }
            }
        });

        closeTabItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE ACTIVE TAB"));
        closeTabItem.setName("MenuViewCloseActiveTab");
        ks = KeyPreferences.getKeyStroke("k57");
        if (ks != null) {
            closeTabItem.setAccelerator(ks);
        }
        closeTabItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().close();
            }
        });

        nextTabItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT NEXT TAB"));
        nextTabItem.setName("MenuViewSelectNextTab");
        ks = KeyPreferences.getKeyStroke("k59");
        if (ks != null) {
            nextTabItem.setAccelerator(ks);
        }
        nextTabItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TabView tv = getTabView();
                JTabbedPane tp = tv.getTabbedPane();
                // Next tab wraps from the last tab to the first. Example: with 3 tabs, index 2
                // becomes 0. With a single tab the index stays 0. Nothing happens when no tab is
                // selected (-1).
                if (tp != null) {
                    int i = tp.getSelectedIndex();
                    if (i != -1) {
                        int count = tp.getTabCount();
                        int ii = i + 1;
                        if (ii == count) {
                            ii = 0;
                        }
                        tp.setSelectedIndex(ii);
                    }
                }
            }
        });

        previousTabItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT PREVIOUS TAB"));
        previousTabItem.setName("MenuViewSelectPreviousTab");
        ks = KeyPreferences.getKeyStroke("k60");
        if (ks != null) {
            previousTabItem.setAccelerator(ks);
        }
        previousTabItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TabView tv = getTabView();
                JTabbedPane tp = tv.getTabbedPane();
                if (tp != null) {
                    int i = tp.getSelectedIndex();
                    if (i != -1) {
                        int count = tp.getTabCount();
                        // Example: with 3 tabs, index 0 becomes 2 and index 2 becomes 1.
                        int ii = i - 1;
                        if (ii == -1) {
                            ii = count - 1; // Loop to end.
                        }
                        tp.setSelectedIndex(ii);
                    }
                }
            }
        });

        focusTabItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FOCUS CURRENT TAB"));
        focusTabItem.setName("MenuViewFocusCurrentTab");
        ks = KeyPreferences.getKeyStroke("k84");
        if (ks != null) {
            focusTabItem.setAccelerator(ks);
        }
        focusTabItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                TabView tv = getTabView();
                JTabbedPane tp = tv.getTabbedPane();
                if (tp != null) {
                    int i = tp.getSelectedIndex();
                    if (i != -1) {
                        // A WebPane is given focus through takeFocus. Other components use
                        // requestFocusInWindow, which returns false without any error when focus
                        // cannot be moved.
                        Component comp = tp.getComponentAt(i);
                        if (comp != null) {
                            if (comp instanceof WebPane) {
                                WebPane wp = (WebPane) comp;
                                wp.takeFocus();
                            } else {
                                comp.requestFocusInWindow();
                            }
                        }
                    }
                }
            }
        });

        JMenu menuColorTheme = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("THEMES"));
        menuColorTheme.setName("MenuViewAppearanceThemes");
        ButtonGroup themesbuttonGroup = new ButtonGroup();

        JRadioButtonMenuItem menuItemDarkTheme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("Dark")) {
            menuItemDarkTheme.setSelected(true);
        }
        menuItemDarkTheme.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DARK"));
        // The theme items use ActionListener. The preselection above therefore applies no theme at
        // start, and only a click does. Clicking the theme that is already selected still fires
        // the action.
        menuItemDarkTheme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemDarkThemeColor_actionPerformed(e);
            }
        });

        JRadioButtonMenuItem menuItemBrightTheme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("Bright")) {
            menuItemBrightTheme.setSelected(true);
        }
        menuItemBrightTheme.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BRIGHT"));
        menuItemBrightTheme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemBrightThemeColor_actionPerformed(e);
            }
        });

         JRadioButtonMenuItem menuItemSystemTheme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("System")) {
            menuItemSystemTheme.setSelected(true);
        }
        menuItemSystemTheme.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SYSTEM"));
        menuItemSystemTheme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemSystemThemeColor_actionPerformed(e);
            }
        });

        JRadioButtonMenuItem menuItemTransparentTextureTheme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("Dark_Transparent")) {
            menuItemTransparentTextureTheme.setSelected(true);
        }
        menuItemTransparentTextureTheme.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMAGE BACKGROUND TRANSPARENT DARK"));
        menuItemTransparentTextureTheme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemImageDarkTransparentThemeColor_actionPerformed(e);
            }
        });

        JRadioButtonMenuItem menuItemTransparentTexture2Theme = new JRadioButtonMenuItem();
        if (AppPreferences.theme.equals("White_Transparent")) {
            menuItemTransparentTexture2Theme.setSelected(true);
        }
        menuItemTransparentTexture2Theme.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMAGE BACKGROUND TRANSPARENT BRIGHT"));
        menuItemTransparentTexture2Theme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemImageWhiteTransparentThemeColor_actionPerformed(e);
            }
        });

        JMenuItem menuItemBackgroundIm = new JMenuItem();
        menuItemBackgroundIm.setName("UIBackgroundImage");
        menuItemBackgroundIm.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND IMAGE"));
        menuItemBackgroundIm.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND IMAGE"));
        menuItemBackgroundIm.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemBackgroundIm_actionPerformed(e);
            }
        });

        // With an Action, the check mark has already flipped when actionPerformed runs, so
        // isSelected gives the new value. The grid change needs a restart, and the message says
        // so.
        JCheckBoxMenuItem grid = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND GRID AND TRANSPARENCY")) {

            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
                AppPreferences.backGrid = item.isSelected();
                JOptionPane.showMessageDialog(MainView.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THE BACKGROUND GRID!"));
            }
        });
        // This is set after the Action is attached. setSelected fires no action event, so no
        // restart message appears at start.
        grid.setSelected(AppPreferences.backGrid);

        JCheckBoxMenuItem replaceDocColorsMenu = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE DOCUMENT COLORS")) {

            // Only the preference is stored. Nothing is redrawn here.
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
                AppPreferences.replaceDocumentColors = item.isSelected();
            }
        });
        replaceDocColorsMenu.setSelected(AppPreferences.replaceDocumentColors);

        menuColorTheme.add(menuItemDarkTheme);
        menuColorTheme.add(menuItemBrightTheme);
        menuColorTheme.add(menuItemSystemTheme);
        menuColorTheme.addSeparator();
        menuColorTheme.add(menuItemTransparentTextureTheme);
        menuColorTheme.add(menuItemTransparentTexture2Theme);
        themesbuttonGroup.add(menuItemDarkTheme);
        themesbuttonGroup.add(menuItemBrightTheme);
        themesbuttonGroup.add(menuItemSystemTheme);
        themesbuttonGroup.add(menuItemTransparentTextureTheme);
        themesbuttonGroup.add(menuItemTransparentTexture2Theme);
        menuColorTheme.addSeparator();
        menuColorTheme.add(menuItemBackgroundIm);
        menuColorTheme.add(grid);
        menuColorTheme.add(replaceDocColorsMenu);

        JMenuItem menuItemForeground = new JMenuItem();
        menuItemForeground.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FONT COLOR"));
        menuItemForeground.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemForeground_actionPerformed(e);
            }
        });

        JMenuItem menuItemBackground = new JMenuItem();
        menuItemBackground.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BACKGROUND"));
        menuItemBackground.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemBackground_actionPerformed(e);
            }
        });

        JMenuItem menuItemEditorBackground = new JMenuItem();
        menuItemEditorBackground.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDITOR BACKGROUND"));
        menuItemEditorBackground.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemEditorBackground_actionPerformed(e);
            }
        });

        JMenuItem menuItemGridBackground = new JMenuItem();
        menuItemGridBackground.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GRID BACKGROUND"));
        menuItemGridBackground.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemGridBackground_actionPerformed(e);
            }
        });

        JMenuItem menuItemSelection = new JMenuItem();
        menuItemSelection.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECTION"));
        menuItemSelection.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemSelection_actionPerformed(e);
            }
        });

        JMenuItem menuItemSegment = new JMenuItem();
        menuItemSegment.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT COLOR"));
        menuItemSegment.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemSegment_actionPerformed(e);
            }
        });

        JMenuItem menuItemHighlightColor = new JMenuItem();
        menuItemHighlightColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIGHLIGHT COLOR"));
        menuItemHighlightColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemHighlight_actionPerformed(e);
            }
        });

        JMenuItem menuItemTag = new JMenuItem();
        menuItemTag.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS COLOR"));
        menuItemTag.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemTag_actionPerformed(e);
            }
        });

        JMenuItem menuItemPlaceables = new JMenuItem();
        menuItemPlaceables.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS"));
        menuItemPlaceables.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemPlaceables_actionPerformed(e);
            }
        });

        JMenuItem menuItemTermColor = new JMenuItem();
        menuItemTermColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERM MATCH COLOR"));
        menuItemTermColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemTermMatchColor_actionPerformed(e);
            }
        });

        JMenuItem menuItemTermFontColor = new JMenuItem();
        menuItemTermFontColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TERM MATCH FONT COLOR"));
        menuItemTermFontColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemMatchFontColor2_actionPerformed(e);
            }
        });

        JMenuItem menuItemSub = new JMenuItem();
        menuItemSub.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT MATCH COLOR"));
        menuItemSub.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemMatchColor_actionPerformed(e);
            }
        });

        JMenuItem menuItemSubFontColor = new JMenuItem();
        menuItemSubFontColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSEGMENT MATCH FONT COLOR"));
        menuItemSubFontColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemMatchFontColor_actionPerformed(e);
            }
        });

        JMenuItem menuItemNoSubFontColor = new JMenuItem();
        menuItemNoSubFontColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO SUBSEGMENT MATCH FONT COLOR"));
        menuItemNoSubFontColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemNoMatchFontColor_actionPerformed(e);
            }
        });

        JCheckBoxMenuItem hideMatchColor = new JCheckBoxMenuItem();
        // Only the preference changes. The colours change wherever that preference is next read.
        hideMatchColor.setSelected(AppPreferences.hideMatchColorInSource);
        hideMatchColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE MEMORY MATCH COLORS IN THE SOURCE SEGMENT"));
        hideMatchColor.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.hideMatchColorInSource = true;
                } else {
                    AppPreferences.hideMatchColorInSource = false;
                }
            }
        });

        JCheckBoxMenuItem hideMatchColor2 = new JCheckBoxMenuItem();
        hideMatchColor2.setSelected(AppPreferences.hideMatchColorInSource2);
        hideMatchColor2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE GLOSSARY MATCH COLORS IN THE SOURCE SEGMENT"));
        hideMatchColor2.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.hideMatchColorInSource2 = true;
                } else {
                    AppPreferences.hideMatchColorInSource2 = false;
                }
            }
        });

        JMenuItem menuItemIconColor = new JMenuItem();
        menuItemIconColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ICONS COLOR"));
        menuItemIconColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemIconsColor_actionPerformed(e);
            }
        });

        JMenuItem menuItemAddedTextColor = new JMenuItem();
        menuItemAddedTextColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADDED TEXT COLOR"));
        menuItemAddedTextColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemAddedTextColor_actionPerformed(e);
            }
        });

        JMenuItem menuItemDeletedTextColor = new JMenuItem();
        menuItemDeletedTextColor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETED TEXT COLOR"));
        menuItemDeletedTextColor.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemDeletedTextColor_actionPerformed(e);
            }
        });

        JMenuItem menuItemCafeTranTheme = new JMenuItem();
        menuItemCafeTranTheme.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET DEFAULT COLORS"));
        menuItemCafeTranTheme.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemCafeTranThemeColor_actionPerformed(e);
            }
        });

        JMenu menuFont = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FONT"));
        menuFont.setName("MenuViewFont");

        JMenuItem menuItemSourceSegmentFont = new JMenuItem();
        menuItemSourceSegmentFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CURRENT SOURCE SEGMENT"));
        menuItemSourceSegmentFont.setName("MenuViewFontCurrentSourceSegment");
        menuItemSourceSegmentFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 0);
            }
        });

        JMenuItem menuItemTargetSegmentFont = new JMenuItem();
        menuItemTargetSegmentFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CURRENT TARGET SEGMENT"));
        menuItemTargetSegmentFont.setName("MenuViewFontCurrentTargetSegment");
        menuItemTargetSegmentFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 1);
            }
        });

        JMenuItem menuItemNewTermFont = new JMenuItem();
        menuItemNewTermFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW TERM"));
        menuItemNewTermFont.setName("MenuViewFontNewTerm");
        menuItemNewTermFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 5);
            }
        });

        JMenuItem menuItemGridFont = new JMenuItem();
        menuItemGridFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS GRID"));
        menuItemGridFont.setName("MenuViewFontResources");
        menuItemGridFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 2);
            }
        });

        JMenuItem menuItemResourcesFont = new JMenuItem();
        menuItemResourcesFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCES"));
        menuItemResourcesFont.setName("MenuViewFontNotepad");
        menuItemResourcesFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 3);
            }
        });

        JMenuItem menuItemMatchesFont = new JMenuItem();
        menuItemMatchesFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-ASSEMBLING PANELS"));
        menuItemMatchesFont.setName("MenuViewFontAutoAssemblingPanels");
        menuItemMatchesFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 4);
            }
        });

        JMenuItem menuItemTagsFont = new JMenuItem();
        menuItemTagsFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TAGS"));
        menuItemTagsFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 6);
            }
        });

        JMenuItem menuItemMatchboardFont = new JMenuItem();
        menuItemMatchboardFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MATCHBOARD"));
        menuItemMatchboardFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 8);
            }
        });

        JMenuItem menuItemWebFont = new JMenuItem();
        menuItemWebFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WEBSITES"));
        menuItemWebFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                String s = Double.toString(AppPreferences.fontScaleWebsites);
                // Cancel returns null and blank input is ignored, so the current scale is kept.
                // Text that Double.valueOf cannot parse, such as "1,2" or "abc", resets the scale
                // to 1.0. Any value it does parse is stored as is. The prompt text is not taken
                // from the bundle.
                s = JOptionPane.showInputDialog("Default font scale for websites display (1.1, 1.2, 1.3 etc.)", s);
                if (s != null && s.length() > 0) {
                    try {
                        AppPreferences.fontScaleWebsites = Double.valueOf(s);
                    } catch (NumberFormatException ex) {
                        AppPreferences.fontScaleWebsites = 1.0;
                    }
                }
            }
        });

        JMenuItem menuItemUIFont = new JMenuItem();
        menuItemUIFont.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("USER INTERFACE"));
        menuItemUIFont.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemFont_actionPerformed(e, 7);
            }
        });

        menuItemZoomMinus = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k87");
        if (ks != null) {
            menuItemZoomMinus.setAccelerator(ks);
        }
        // The label gets the current shortcut text in parentheses. It is set once here, so
        // rebinding the key later does not change the label.
        menuItemZoomMinus.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ZOOM -") + " (" + Options.getShortcutComboString("k87") + ")");
        menuItemZoomMinus.setName("MenuViewFontZoomMinus");
        // The icon takes the item's own font size and foreground colour at the moment it is
        // created.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_MAGNIFY_MINUS, menuItemZoomMinus.getFont().getSize(), menuItemZoomMinus.getForeground());
        menuItemZoomMinus.setIcon(ficon);
        menuItemZoomMinus.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().zoomMinus();
            }
        });

        menuItemZoomPlus = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k86");
        if (ks != null) {
            menuItemZoomPlus.setAccelerator(ks);
        }
        menuItemZoomPlus.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ZOOM +") + " (" + Options.getShortcutComboString("k86") + ")");
        menuItemZoomPlus.setName("MenuViewFontZoomPlus");
        ficon = FontIcon.of(MaterialDesign.MDI_MAGNIFY_PLUS, menuItemZoomPlus.getFont().getSize(), menuItemZoomPlus.getForeground());
        menuItemZoomPlus.setIcon(ficon);
        menuItemZoomPlus.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().zoomPlus();
            }
        });

        menuFont.add(menuItemSourceSegmentFont);
        menuFont.add(menuItemTargetSegmentFont);
        menuFont.add(menuItemGridFont);
        menuFont.add(menuItemMatchboardFont);
        menuFont.add(menuItemMatchesFont);
        menuFont.add(menuItemResourcesFont);
        menuFont.add(menuItemNewTermFont);
        menuFont.add(menuItemTagsFont);
        menuFont.add(menuItemWebFont);
        menuFont.add(menuItemUIFont);
        menuFont.addSeparator();
        menuFont.add(menuItemZoomPlus);
        menuFont.add(menuItemZoomMinus);

        JMenu menuColor = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COLORS"));
        menuColor.setName("MenuViewAppearanceColors");
        menuColor.add(menuItemBackground);
        menuColor.add(menuItemEditorBackground);
        menuColor.add(menuItemGridBackground);
        menuColor.add(menuItemIconColor);
        menuColor.addSeparator();
        menuColor.add(menuItemForeground);
        menuColor.add(menuItemSelection);
        menuColor.add(menuItemSegment);
        menuColor.add(menuItemHighlightColor);
        menuColor.addSeparator();
        menuColor.add(menuItemTermColor);
        menuColor.add(menuItemTermFontColor);
        menuColor.addSeparator();
        menuColor.add(menuItemSub);
        menuColor.add(menuItemSubFontColor);
        menuColor.add(menuItemNoSubFontColor);
        menuColor.addSeparator();
        menuColor.add(hideMatchColor);
        menuColor.add(hideMatchColor2);
        menuColor.addSeparator();
        menuColor.add(menuItemTag);
        menuColor.add(menuItemPlaceables);
        menuColor.add(menuItemAddedTextColor);
        menuColor.add(menuItemDeletedTextColor);
        menuColor.addSeparator();
        menuColor.add(menuItemCafeTranTheme);

        menuItemFullScreen = new JMenuItem();
        menuItemFullScreen.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FULL SCREEN"));
        menuItemFullScreen.setName("MenuViewFullscreen");
        ks = KeyPreferences.getKeyStroke("k64");
        if (ks != null) {
            menuItemFullScreen.setAccelerator(ks);
        }
        menuItemFullScreen.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The field starts false, and each press alternates it before setFullScreen is
                // told the new state.
                fullscreen = !fullscreen;
                setFullScreen(fullscreen);
            }
        });

        menuHideToolBars = new JMenuItem();
        menuHideToolBars.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE TOOLBARS"));
        menuHideToolBars.setName("MenuViewHideToolbars");
        ks = KeyPreferences.getKeyStroke("k112");
        if (ks != null) {
            menuHideToolBars.setAccelerator(ks);
        }
        menuHideToolBars.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // This item has no check mark, so the preference alone records the state. Each
                // press flips it and applies the same visibility to both segment toolbars.
                AppPreferences.hideToolBars = !AppPreferences.hideToolBars;
                getSourceView().getToolBar().setVisible(!AppPreferences.hideToolBars);
                getTargetView().getToolBar().setVisible(!AppPreferences.hideToolBars);
            }
        });

        JCheckBoxMenuItem menuHideHelpBar = new JCheckBoxMenuItem();
        menuHideHelpBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE HELP TIPS"));
        menuHideHelpBar.setName("MenuViewHideHelpBar");
        menuHideHelpBar.setSelected(AppPreferences.hideHelpBar);
        menuHideHelpBar.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.hideHelpBar = true;
                    // The help label may not exist yet. It is removed only after it was created,
                    // and helpPanel must be set whenever helpLabel is. Showing the tips again is
                    // left entirely to toggleHelpBar.
                    if (helpLabel != null) {
                        helpLabel.setText("");
                        helpPanel.remove(helpLabel);
                        helpPanel.revalidate();
                        helpPanel.repaint();
                    }
                } else {
                    AppPreferences.hideHelpBar = false;
                    toggleHelpBar();
                }
                
            }
        });

        JCheckBoxMenuItem menuHideIndexMatchBar = new JCheckBoxMenuItem();
        menuHideIndexMatchBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIDE MATCH BAR"));
        menuHideIndexMatchBar.setName("MenuViewHideMatchBar");
        menuHideIndexMatchBar.setSelected(AppPreferences.hideMatchIndexBar);
        menuHideIndexMatchBar.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.hideMatchIndexBar = true;
                } else {
                    AppPreferences.hideMatchIndexBar = false;
                }
                // indexBar must already be assigned when this box changes. Visibility is the
                // inverse of the stored preference.
                indexBar.setVisible(!AppPreferences.hideMatchIndexBar);
            }
        });

        JMenuItem menuReverseSourceToolBar = new JMenuItem();
        menuReverseSourceToolBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REVERSE SOURCE SEGMENT TOOLBAR"));
        menuReverseSourceToolBar.setName("MenuViewReverseSrcSegToolbar");
        menuReverseSourceToolBar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                reverseSourceSegmentToolbar();
            }
        });

        JMenuItem menuReverseTargetToolBar = new JMenuItem();
        menuReverseTargetToolBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REVERSE TARGET SEGMENT TOOLBAR"));
        menuReverseTargetToolBar.setName("MenuViewReverseTrgSegToolbar");
        menuReverseTargetToolBar.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                reverseTargetSegmentToolbar();
            }
        });

        JMenuItem menuDockWindowV = new JMenuItem();
        menuDockWindowV.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW VERTICALLY - RIGHT"));
        menuDockWindowV.setName("MenuViewDockTabToWindowRight");
        menuDockWindowV.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // When a docking button exists it is clicked, so the same code runs as for a mouse
                // click. Otherwise the selected tab is docked directly with the position code
                // passed here. With no tab selected nothing is docked, but the repaint still runs.
                if (dockingButton4 != null) {
                    dockingButton4.doClick();
                } else {
                    int i = getTabView().getTabbedPane().getSelectedIndex();
                    if (i != -1) {
                        dockToMainView(i, 2, false);
                    }
                }
                repaint();
            }
        });

        JMenuItem menuDockWindowH = new JMenuItem();
        menuDockWindowH.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW HORIZONTALLY"));
        menuDockWindowH.setName("MenuViewDockTabToWindowUp");
        menuDockWindowH.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (dockingButton5 != null) {
                    dockingButton5.doClick();
                } else {
                    int i = getTabView().getTabbedPane().getSelectedIndex();
                    if (i != -1) {
                        dockToMainView(i, 1, false);
                    }
                }
                repaint();
            }
        });

        JMenuItem menuDockWindowV2 = new JMenuItem();
        menuDockWindowV2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW VERTICALLY - LEFT"));
        menuDockWindowV2.setName("MenuViewDockTabToWindowLeft");
        menuDockWindowV2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (dockingButton2 != null) {
                    dockingButton2.doClick();
                } else {
                    int i = getTabView().getTabbedPane().getSelectedIndex();
                    if (i != -1) {
                        dockToMainView(i, 4, false);
                    }
                }
                repaint();
            }
        });

        JMenuItem menuDockOne = new JMenuItem();
        menuDockOne.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO SEGMENT EDITORS"));
        menuDockOne.setName("MenuViewDockTabToSegmentPanes");
        menuDockOne.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (dockingButton1 != null) {
                    dockingButton1.doClick();
                } else {
                    int i = getTabView().getTabbedPane().getSelectedIndex();
                    if (i != -1) {
                        // Docking targets other than the main view take -1 as the second argument
                        // in every fallback here.
                        dockToSegmentsView(i, -1, false);
                    }
                }
                repaint();
            }
        });

        JMenuItem menuDockThree = new JMenuItem();
        menuDockThree.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO TABBED PANEL"));
        menuDockThree.setName("MenuViewDockTabToTabbedPane");
        menuDockThree.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (dockingButton3 != null) {
                    dockingButton3.doClick();
                } else {
                    int i = getTabView().getTabbedPane().getSelectedIndex();
                    if (i != -1) {
                        dockToTabsView(i, -1, false);
                    }
                }
                repaint();
            }
        });

        JMenuItem menuDockTwo = new JMenuItem();
        menuDockTwo.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCK TAB TO SEGMENTS GRID"));
        menuDockTwo.setName("MenuViewDockTabToGrid");
        menuDockTwo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (dockingButton6 != null) {
                    dockingButton6.doClick();
                } else {
                    int i = getTabView().getTabbedPane().getSelectedIndex();
                    if (i != -1) {
                        dockToGridView(i, -1, false);
                    }
                }
                repaint();
            }
        });

        JCheckBoxMenuItem menuFilterActive = new JCheckBoxMenuItem();
        // The filter menu's presence in the bar follows this preference, and the listener below
        // inserts or removes it.
        menuFilterActive.setSelected(AppPreferences.activeMenu1);
        menuFilterActive.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW FILTER MENU"));
        menuFilterActive.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.activeMenu1 = true;
                    // The left-hand optional menus are inserted by index, not appended. The filter
                    // menu always goes to position 5. The QA menu goes right after it (1288) and
                    // the task menu after both (1311), so their order never depends on the order
                    // in which they were switched on. This needs at least pos components already
                    // in the bar, or Container.add rejects the index. It also needs the first five
                    // positions to hold menus that never move.
                    int pos = 5;
                    menuBar.add(filterMenu, pos);
                } else {
                    AppPreferences.activeMenu1 = false;
                    menuBar.remove(filterMenu);
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuQAActive = new JCheckBoxMenuItem();
        menuQAActive.setSelected(AppPreferences.activeMenu2);
        menuQAActive.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW QA MENU"));
        menuQAActive.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.activeMenu2 = true;
                    int pos = 5;
                    // The QA menu sits at 5, or at 6 when the filter menu is shown. If the filter
                    // menu is switched on later, it is inserted at 5 and pushes QA to 6, so the
                    // order stays the same.
                    if (AppPreferences.activeMenu1) {
                        pos++;
                    }
                    menuBar.add(qaview.getMenu(), pos);
                } else {
                    AppPreferences.activeMenu2 = false;
                    menuBar.remove(qaview.getMenu());
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuTaskActive = new JCheckBoxMenuItem();
        menuTaskActive.setSelected(AppPreferences.activeMenu3);
        menuTaskActive.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW TASK MENU"));
        menuTaskActive.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.activeMenu3 = true;
                    // The task menu goes after the filter and QA menus. Example: with both shown,
                    // pos is 5 + 1 + 1 = 7. With neither shown it is 5.
                    int pos = 5;
                    if (AppPreferences.activeMenu1) {
                        pos++;
                    }
                    if (AppPreferences.activeMenu2) {
                        pos++;
                    }
                    menuBar.add(taskview.getMenu(), pos);
                } else {
                    AppPreferences.activeMenu3 = false;
                    menuBar.remove(taskview.getMenu());
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuResourcesActive = new JCheckBoxMenuItem();
        menuResourcesActive.setSelected(AppPreferences.activeMenu4);
        menuResourcesActive.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW RESOURCES MENU"));
        menuResourcesActive.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.activeMenu4 = true;
                    // The right-hand menus are placed by counting back from the end of the bar.
                    // Starting at getComponentCount() - 1 keeps the bar's last component last.
                    // Each of menus 7, 6 and 5 that is already shown moves the insert point one
                    // step left. From right to left the order is always: last component, menu 7,
                    // menu 6, menu 5, library menu. Example: with 12 components and menus 5, 6 and
                    // 7 shown, pos is 11 - 3 = 8. The library menu lands at 8 and the other three
                    // shift to 9, 10 and 11.
                    int pos = menuBar.getComponentCount() - 1;
                    if (AppPreferences.activeMenu7) {
                        pos--;
                    }
                    if (AppPreferences.activeMenu6) {
                        pos--;
                    }
                    if (AppPreferences.activeMenu5) {
                        pos--;
                    }
                    menuBar.add(rview.getLibraryMenu(), pos);
                } else {
                    AppPreferences.activeMenu4 = false;
                    menuBar.remove(rview.getLibraryMenu());
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuMemoryActive = new JCheckBoxMenuItem();
        menuMemoryActive.setSelected(AppPreferences.activeMenu5);
        menuMemoryActive.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW MEMORY MENU"));
        menuMemoryActive.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.activeMenu5 = true;
                    // This uses the same count from the right as the library menu, but only menus
                    // 7 and 6 go to its right. Example: with 12 components and menus 6 and 7
                    // shown, pos is 11 - 2 = 9.
                    int pos = menuBar.getComponentCount() - 1;
                    if (AppPreferences.activeMenu7) {
                        pos--;
                    }
                    if (AppPreferences.activeMenu6) {
                        pos--;
                    }
                    menuBar.add(mview.getMenu(), pos);
                } else {
                    AppPreferences.activeMenu5 = false;
                    menuBar.remove(mview.getMenu());
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuGlossaryActive = new JCheckBoxMenuItem();
        menuGlossaryActive.setSelected(AppPreferences.activeMenu6);
        menuGlossaryActive.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW GLOSSARY MENU"));
        menuGlossaryActive.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.activeMenu6 = true;
                    // The glossary menu only has menu 7 to its right. Example: with 11 components
                    // and menu 7 shown, pos is 10 - 1 = 9.
                    int pos = menuBar.getComponentCount() - 1;
                    if (AppPreferences.activeMenu7) {
                        pos--;
                    }
                    menuBar.add(rview.getGlossaryMenu(), pos);
                } else {
                    AppPreferences.activeMenu6 = false;
                    menuBar.remove(rview.getGlossaryMenu());
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuTRActive = new JCheckBoxMenuItem();
        menuTRActive.setSelected(AppPreferences.activeMenu7);
        menuTRActive.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW TOTAL RECALL MENU"));
        menuTRActive.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.activeMenu7 = true;
                    // This menu goes just before the bar's last component. All the other
                    // right-hand menus count it when they work out their own position.
                    int pos = menuBar.getComponentCount() - 1;
                    menuBar.add(dview.getMenu(), pos);
                } else {
                    AppPreferences.activeMenu7 = false;
                    menuBar.remove(dview.getMenu());
                }
                // All four dashboard divider preferences are reset to -1 on every change of this
                // box, whether the menu is shown or hidden.
                AppPreferences.dashboardDivider = -1;
                AppPreferences.dashboardDivider1 = -1;
                AppPreferences.dashboardDivider2 = -1;
                AppPreferences.dashboardDivider3 = -1;
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        /**
         * Segment label preferences.
         */
        JCheckBoxMenuItem menuLabelHT = new JCheckBoxMenuItem();
        menuLabelHT.setSelected(AppPreferences.labelHT);
        menuLabelHT.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HUMAN TRANSLATION (HT)"));
        menuLabelHT.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    // Only the label preference is stored, and only the menu bar is revalidated
                    // here.
                    AppPreferences.labelHT = true;
                } else {
                    AppPreferences.labelHT = false;
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuLabelMT = new JCheckBoxMenuItem();
        menuLabelMT.setSelected(AppPreferences.labelMT);
        menuLabelMT.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MACHINE TRANSLATION (MT)"));
        menuLabelMT.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.labelMT = true;
                } else {
                    AppPreferences.labelMT = false;
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuLabelAA = new JCheckBoxMenuItem();
        menuLabelAA.setSelected(AppPreferences.labelAA);
        menuLabelAA.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTO-ASSEMBLING (CT)"));
        menuLabelAA.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.labelAA = true;
                } else {
                    AppPreferences.labelAA = false;
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        JCheckBoxMenuItem menuLabelEdited = new JCheckBoxMenuItem();
        menuLabelEdited.setSelected(AppPreferences.labelEdited);
        menuLabelEdited.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDITED SEGMENT (*)"));
        menuLabelEdited.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.labelEdited = true;
                } else {
                    AppPreferences.labelEdited = false;
                }
                menuBar.revalidate();
                menuBar.repaint();
            }
        });

        menuWindow = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("VIEW"));

        JMenu menuLayout = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("WINDOW LAYOUT"));
        menuLayout.setName("MenuViewWindowLayout");

        JMenu menuSegmentWindows = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT EDITORS"));
        menuSegmentWindows.setName("MenuViewSegPanes");
        JMenu menuToolbars = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOOLBARS"));
        menuToolbars.add(menuReverseSourceToolBar);
        menuToolbars.add(menuReverseTargetToolBar);
        menuToolbars.addSeparator();
        menuToolbars.add(menuHideToolBars);
        menuToolbars.add(menuHideIndexMatchBar);
        menuToolbars.add(menuHideHelpBar);

        JMenu menuTabs = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TABS"));
        menuTabs.add(menuDockWindowV);
        menuTabs.add(menuDockWindowV2);
        menuTabs.add(menuDockWindowH);
        menuTabs.addSeparator();
        menuTabs.add(menuDockOne);
        menuTabs.add(menuDockThree);
        menuTabs.add(menuDockTwo);
        menuTabs.addSeparator();
        menuTabs.add(menuItemJoin);
        menuTabs.add(menuItemUnJoin);
        menuTabs.add(wrapTabsItem);
        menuTabs.add(placeTabsItem);
        menuTabs.addSeparator();
        menuTabs.add(nextTabItem);
        menuTabs.add(previousTabItem);
        menuTabs.add(focusTabItem);
        menuTabs.add(closeTabsItem);
        menuTabs.add(closeOtherTabsItem);
        menuTabs.add(closeTabItem);
        JMenu menuLabels = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT LABELS"));
        menuLabels.add(menuLabelHT);
        menuLabels.add(menuLabelMT);
        menuLabels.add(menuLabelAA);
        menuLabels.add(menuLabelEdited);

        JMenu menuMenus = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MENUS"));
        menuMenus.add(menuFilterActive);
        menuMenus.add(menuQAActive);
        menuMenus.add(menuTaskActive);
        menuMenus.addSeparator();
        menuMenus.add(menuResourcesActive);
        menuMenus.add(menuMemoryActive);
        menuMenus.add(menuGlossaryActive);
        menuMenus.add(menuTRActive);
        menuWindow.add(menuMenus);
        menuWindow.addSeparator();
        menuWindow.add(menuLayout);
        menuLayout.add(menuItemLayout1);
        menuLayout.add(menuItemLayout2);
        menuLayout.add(menuItemLayout3);
        menuLayout.add(menuItemLayout4);
        menuLayout.add(menuItemLayout5);
        menuLayout.add(menuItemLayout6);
        menuLayout.add(menuItemLayout7);
        menuLayout.addSeparator();
        menuLayout.add(menuEditorsLocation);
        menuWindow.add(menuSegmentWindows);
        menuWindow.add(menuItemWindowDetached);
        menuWindow.addSeparator();
        menuSegmentWindows.add(editorsOrientationView);
        menuSegmentWindows.add(menuItemFlip);
        menuSegmentWindows.add(menuItemMerge);
        menuSegmentWindows.addSeparator();
        menuSegmentWindows.add(cycleFocusItem);
        menuSegmentWindows.add(cycleFocusTabItem);
        menuSegmentWindows.add(requestTargetWindowFocusItem);
        menuWindow.add(menuColorTheme);
        menuWindow.add(menuColor);
        menuWindow.add(menuFont);
        menuWindow.addSeparator();
        menuWindow.add(menuTabs);
        menuWindow.add(menuToolbars);
        menuWindow.add(menuLabels);
        menuWindow.addSeparator();
        menuWindow.add(menuItemFullScreen);
        /**
         * End of View menu
         */
        /**
         * Edit menu starts here.
         */
        menuEdit = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT"));
        JMenuItem menuItemSelectAll = new JMenuItem();
        menuItemSelectAll.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECT ALL"));
        menuItemSelectAll.setName("MenuEditSelectAll");
        menuItemSelectAll.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JTextComponent tc = getFocusedTextComponent();
                tc.selectAll();
            }
        });

        menuItemBold = new JMenuItem();
        menuItemBold.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BOLD"));
        menuItemBold.setName("MenuEditTargetSegmentBold");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_BOLD, menuItemBold.getFont().getSize(), menuItemBold.getForeground());
        menuItemBold.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k99");
        if (ks != null) {
            menuItemBold.setAccelerator(ks);
        }
        menuItemBold.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().formatSelectedText('b');
            }
        });

        menuItemItalic = new JMenuItem();
        menuItemItalic.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ITALIC"));
        menuItemItalic.setName("MenuEditTargetSegmentItalic");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_ITALIC, menuItemItalic.getFont().getSize(), menuItemItalic.getForeground());
        menuItemItalic.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k100");
        if (ks != null) {
            menuItemItalic.setAccelerator(ks);
        }
        menuItemItalic.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().formatSelectedText('i');
            }
        });

        menuItemUnderline = new JMenuItem();
        menuItemUnderline.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNDERLINE"));
        menuItemUnderline.setName("MenuEditTargetSegmentUnderline");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_UNDERLINE, menuItemUnderline.getFont().getSize(), menuItemUnderline.getForeground());
        menuItemUnderline.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k101");
        if (ks != null) {
            menuItemUnderline.setAccelerator(ks);
        }
        menuItemUnderline.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().formatSelectedText('u');
            }
        });

        menuItemSubscript = new JMenuItem();
        menuItemSubscript.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUBSCRIPT"));
        menuItemSubscript.setName("MenuEditTargetSegmentSubscript");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SUBSCRIPT, menuItemSubscript.getFont().getSize(), menuItemSubscript.getForeground());
        menuItemSubscript.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k102");
        if (ks != null) {
            menuItemSubscript.setAccelerator(ks);
        }
        menuItemSubscript.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().formatSelectedText('s');
            }
        });

        menuItemSuperscript = new JMenuItem();
        menuItemSuperscript.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SUPERSCRIPT"));
        menuItemSuperscript.setName("MenuEditTargetSegmentSuperscript");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SUPERSCRIPT, menuItemSuperscript.getFont().getSize(), menuItemSuperscript.getForeground());
        menuItemSuperscript.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k103");
        if (ks != null) {
            menuItemSuperscript.setAccelerator(ks);
        }
        menuItemSuperscript.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().formatSelectedText('r');
            }
        });

        menuItemHighlight = new JMenuItem();
        menuItemHighlight.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HIGHLIGHT"));
        menuItemHighlight.setName("MenuEditTargetSegmentHighlight");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_COLOR_FILL, menuItemHighlight.getFont().getSize(), menuItemHighlight.getForeground());
        menuItemHighlight.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k115");
        if (ks != null) {
            menuItemHighlight.setAccelerator(ks);
        }
        menuItemHighlight.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().formatSelectedText('m');
            }
        });

        menuItemtoUpper = new JMenuItem();
        menuItemtoUpper.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGE TITLE CASE"));
        menuItemtoUpper.setName("MenuEditTargetSegmentChangeToTitleCase");
        ks = KeyPreferences.getKeyStroke("k38");
        if (ks != null) {
            menuItemtoUpper.setAccelerator(ks);
        }
        menuItemtoUpper.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JTextComponent tc = getFocusedTextComponent();
                getResourceView().cycleCase(tc, 2);
            }
        });

        menuItemtoLower = new JMenuItem();
        menuItemtoLower.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHANGE CASE"));
        menuItemtoLower.setName("MenuEditTargetSegmentChangeCase");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_SIZE, menuItemtoLower.getFont().getSize(), menuItemtoLower.getForeground());
        menuItemtoLower.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k39");
        if (ks != null) {
            menuItemtoLower.setAccelerator(ks);
        }
        menuItemtoLower.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JTextComponent tc = getFocusedTextComponent();
                getResourceView().cycleCase(tc, 1);
            }
        });

        JCheckBoxMenuItem bindEditor = new JCheckBoxMenuItem();
        bindEditor.setSelected(AppPreferences.bindExternalEditor);
        bindEditor.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BIND EXTERNAL EDITOR"));
        bindEditor.setName("MenuEditBindExternalEditor");
        bindEditor.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.bindExternalEditor = true;
                    rview.bindExternalEditor(true);
                    // When the editor binding is "Clipboard binding" (exact, case-sensitive
                    // match), turning on the external editor also unchecks source-segment copying.
                    // That setSelected fires the listener at 1775, which clears
                    // AppPreferences.clipboardSourceSegment too.
                    if (AppPreferences.editorBinding.equals("Clipboard binding")) {
                        clipboardSourceSegment.setSelected(false);
                    }
                } else {
                    AppPreferences.bindExternalEditor = false;
                    rview.bindExternalEditor(false);
                }
            }
        });

        // Clipboard.
        clipboard = new JCheckBoxMenuItem();
        clipboard.setSelected(AppPreferences.clipboard);
        clipboard.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIPBOARD SENSITIVE"));
        clipboard.setName("MenuEditClipboardSensitive");
        clipboard.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean sensitive;
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    sensitive = true;
                } else {
                    sensitive = false;
                }
                AppPreferences.clipboard = sensitive;
                rview.setClipboardSensitive(sensitive);
                // The history item is enabled only while clipboard sensitivity is on. The same
                // rule is applied when the item is built (1815).
                clipboardHistoryItem.setEnabled(AppPreferences.clipboard);
            }
        });

        clipboardSourceSegment = new JCheckBoxMenuItem();
        // The source-copy box takes its stored preference only while clipboard sensitivity is off.
        // With sensitivity on it starts unchecked, whatever the preference says. The box is set
        // before the listener exists, so the stored preference is not rewritten at start.
        if (!AppPreferences.clipboard) {
            clipboardSourceSegment.setSelected(AppPreferences.clipboardSourceSegment);
        }
        clipboardSourceSegment.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPY SOURCE SEGMENTS TO CLIPBOARD"));
        clipboardSourceSegment.setName("MenuEditCopySourceSegsToClipboard");
        clipboardSourceSegment.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean sensitive;
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    sensitive = true;
                } else {
                    sensitive = false;
                }
                // Copying source segments and copying target segments exclude each other.
                // Unchecking the target box here fires its listener with DESELECTED, which also
                // writes false. The explicit assignment keeps the preference right regardless. The
                // source preference is written last.
                if (sensitive && AppPreferences.clipboardTargetSegment) {
                    clipboardTargetSegment.setSelected(false);
                    AppPreferences.clipboardTargetSegment = false;
                }
                AppPreferences.clipboardSourceSegment = sensitive;
            }
        });

        clipboardTargetSegment = new JCheckBoxMenuItem();
        clipboardTargetSegment.setSelected(AppPreferences.clipboardTargetSegment);
        clipboardTargetSegment.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("COPY TARGET SEGMENTS TO CLIPBOARD"));
        clipboardTargetSegment.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                boolean sensitive;
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    sensitive = true;
                } else {
                    sensitive = false;
                }
                // This mirrors the source-copy handler, but the target preference is written
                // first. Unchecking the source box fires its listener with a false state, which
                // only clears the source preference and does not touch the target one.
                AppPreferences.clipboardTargetSegment = sensitive;
                if (sensitive && AppPreferences.clipboardSourceSegment) {
                    clipboardSourceSegment.setSelected(false);
                    AppPreferences.clipboardSourceSegment = false;
                }
            }
        });

        clipboardHistoryItem = new JMenuItem();
        // Clipboard history is only usable while clipboard sensitivity is on. The sensitivity
        // listener keeps this in step (1765).
        clipboardHistoryItem.setEnabled(AppPreferences.clipboard);
        clipboardHistoryItem.setName("MenuEditClipboardHistory");
        ks = KeyPreferences.getKeyStroke("k37");
        if (ks != null) {
            clipboardHistoryItem.setAccelerator(ks);
        }
        clipboardHistoryItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLIPBOARD HISTORY"));
        clipboardHistoryItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The popup is anchored a quarter of the frame width in from its left edge, at mid
                // height. w is half the width, so w - w/2 is about a quarter. Example: a 1200x800
                // frame at (100,50) gives w=600, x=600-300+100=400, y=400+50=450. Integer division
                // drops remainders: a width of 1001 gives w=500 and x=250+loc.x.
                Dimension frmSize = getSize();
                Point loc = getLocation();
                int w = frmSize.width / 2;
                int x = w - (w / 2) + loc.x;
                int y = (frmSize.height / 2) + loc.y;
                rview.showClipboardSelectionPopUp(MainView.this, x, y);
            }
        });

        wordSelectionItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SELECTION RECORDING"));
        ficon = FontIcon.of(MaterialDesign.MDI_MOUSE, wordSelectionItem.getFont().getSize(), wordSelectionItem.getForeground());
        wordSelectionItem.setIcon(ficon);
        wordSelectionItem.setName("MenuEditRecordListSelectedWords");
        ks = KeyPreferences.getKeyStroke("k35");
        if (ks != null) {
            wordSelectionItem.setAccelerator(ks);
        }
        wordSelectionItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Selected text is looked for in the source pane, then the target pane, then the
                // AI chat pane when one exists. getSelectedText returns null when nothing is
                // selected, so each null moves on to the next place.
                String word = getSourcePane().getSelectedText();
                if (word == null) {
                    word = getTargetPane().getSelectedText();
                    if (word == null) {
                        CTLinguist ai = getResourceView().getCTLinguist();
                        if (ai != null) {
                            word = ai.getChatPane().getSelectedText();
                        }
                    }
                }
                // A word is recorded directly only when some text was found and automatic
                // selection recording is off. In every other case the selection popup opens at the
                // same anchor as the clipboard history popup.
                if (word != null && !AppPreferences.autoSelectionRecording) {
                    getSourceView().addSelectedWord(word, true);
                } else {
                    Dimension frmSize = getSize();
                    Point loc = getLocation();
                    int w = frmSize.width / 2;
                    int x = w - (w / 2) + loc.x;
                    int y = (frmSize.height / 2) + loc.y;
                    getSourceView().showSelectionPopUp(MainView.this, x, y);
                }
            }
        });

        removeCharsItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k40");
        if (ks != null) {
            removeCharsItem.setAccelerator(ks);
        }
        removeCharsItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE DEFINED CHARS"));
        removeCharsItem.setName("MenuEditTargetSegmentRemoveDefinedCharacters");
        removeCharsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().removeDefinedCharacters();
            }
        });

        removeCharsToLeftItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k41");
        if (ks != null) {
            removeCharsToLeftItem.setAccelerator(ks);
        }
        removeCharsToLeftItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE DEFINED CHARS TO LEFT"));
        removeCharsToLeftItem.setName("MenuEditTargetSegmentRemoveDefinedCharactersToLeft");
        removeCharsToLeftItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().removeDefinedCharactersToLeft();
            }
        });

        removeTagsItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k42");
        if (ks != null) {
            removeTagsItem.setAccelerator(ks);
        }
        removeTagsItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE TAGS"));
        removeTagsItem.setName("MenuEditTargetSegmentRemoveTags");
        removeTagsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().removeTags();
            }
        });

        deleteToEndItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k43");
        if (ks != null) {
            deleteToEndItem.setAccelerator(ks);
        }
        deleteToEndItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE TO THE END"));
        deleteToEndItem.setName("MenuEditTargetSegmentDeleteToEndOfSegment");
        deleteToEndItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().deleteToSegmentEnd();
            }
        });

        transposeWordsToRightItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k44");
        if (ks != null) {
            transposeWordsToRightItem.setAccelerator(ks);
        }
        transposeWordsToRightItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSPOSE SELECTION TO RIGHT"));
        transposeWordsToRightItem.setName("MenuEditTargetSegmentTransposeSelectionToRight");
        transposeWordsToRightItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JTextComponent textComp = getFocusedTextComponent();
                // When no text component has focus, the target pane is used, so transposing always
                // has a pane to work on.
                if (textComp == null) {
                    textComp = getTargetPane();
                }
                getTargetView().transposeWords(true, textComp);
            }
        });

        transposeWordsToLeftItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k45");
        if (ks != null) {
            transposeWordsToLeftItem.setAccelerator(ks);
        }
        transposeWordsToLeftItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSPOSE SELECTION TO LEFT"));
        transposeWordsToLeftItem.setName("MenuEditTargetSegmentTransposeSelectionToLeft");
        transposeWordsToLeftItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JTextComponent textComp = getFocusedTextComponent();
                if (textComp == null) {
                    textComp = getTargetPane();
                }
                getTargetView().transposeWords(false, textComp);
            }
        });

        insertNonBreakingSpaceItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k61");
        if (ks != null) {
            insertNonBreakingSpaceItem.setAccelerator(ks);
        }
        insertNonBreakingSpaceItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INSERT NON-BREAKING SPACE"));
        insertNonBreakingSpaceItem.setName("MenuEditTargetSegmentInsertNonBreakingSpace");
        insertNonBreakingSpaceItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // For the "HTML" format (exact, case-sensitive match) the entity text is inserted
                // instead of the character. Every other format gets U+00A0 itself.
                if (!AppPreferences.format.equals("HTML")) {
                    getTargetView().insertUnicodeCharacters("\u00A0");
                } else {
                    getTargetView().insertUnicodeCharacters("&nbsp;");
                }
            }
        });

        insertNonBreakingHyphenItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k68");
        if (ks != null) {
            insertNonBreakingHyphenItem.setAccelerator(ks);
        }
        insertNonBreakingHyphenItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INSERT NON-BREAKING HYPHEN"));
        insertNonBreakingHyphenItem.setName("MenuEditTargetSegmentInsertNonBreakingHyphen");
        insertNonBreakingHyphenItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // U+2011 is inserted the same way for every format, with no HTML variant.
                getTargetView().insertUnicodeCharacters("\u2011");
            }
        });

        insertSoftReturn = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k88");
        if (ks != null) {
            insertSoftReturn.setAccelerator(ks);
        }
        insertSoftReturn.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INSERT SOFT RETURN"));
        insertSoftReturn.setName("MenuEditTargetSegmentInsertSoftReturn");
        insertSoftReturn.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // A soft return inserts two characters, CR followed by LF.
                getTargetView().insertUnicodeCharacters("\r\n");
            }
        });

        surroundWithCharsItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k69");
        if (ks != null) {
            surroundWithCharsItem.setAccelerator(ks);
        }
        // The number is appended outside the bundle, so only the shared base text is translated.
        surroundWithCharsItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS") + " 1");
        surroundWithCharsItem.setName("MenuEditTargetSegmentSurroundWithChars1");
        surroundWithCharsItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The surround characters are read from the preference at each press, so edits to
                // it apply without rebuilding the menu.
                getTargetView().surroundWithCharacters(AppPreferences.surroundChars);
            }
        });

        surroundWithCharsItem2 = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k79");
        if (ks != null) {
            surroundWithCharsItem2.setAccelerator(ks);
        }
        surroundWithCharsItem2.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS") + " 2");
        surroundWithCharsItem2.setName("MenuEditTargetSegmentSurroundWithChars2");
        surroundWithCharsItem2.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().surroundWithCharacters(AppPreferences.surroundChars2);
            }
        });

        surroundWithCharsItem3 = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k96");
        if (ks != null) {
            surroundWithCharsItem3.setAccelerator(ks);
        }
        surroundWithCharsItem3.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SURROUND WITH CHARACTERS") + " 3");
        surroundWithCharsItem3.setName("MenuEditTargetSegmentSurroundWithChars3");
        surroundWithCharsItem3.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().surroundWithCharacters(AppPreferences.surroundChars3);
            }
        });

        adjustEndPunctuationItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k71");
        if (ks != null) {
            adjustEndPunctuationItem.setAccelerator(ks);
        }
        adjustEndPunctuationItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADJUST END PUNCTUATION"));
        adjustEndPunctuationItem.setName("MenuEditTargetSegmentAdjustEndPunctuation");
        adjustEndPunctuationItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().adjustEndPunctuation();
            }
        });

        adjustStartPunctuationItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k113");
        if (ks != null) {
            adjustStartPunctuationItem.setAccelerator(ks);
        }
        adjustStartPunctuationItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADJUST START PUNCTUATION"));
        adjustStartPunctuationItem.setName("MenuEditTargetSegmentAdjustStartPunctuation");
        adjustStartPunctuationItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().adjustStartPunctuation();
            }
        });

        goToCharacterItem = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k121");
        if (ks != null) {
            goToCharacterItem.setAccelerator(ks);
        }
        goToCharacterItem.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GO TO PRESSED CHARACTER"));
        goToCharacterItem.setName("MenuEditTargetSegmentGoToCharacter");
        goToCharacterItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getTargetView().setGoToCharacterReady();
            }
        });

        JCheckBoxMenuItem adjustCaseItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC CASE ADJUSTMENT"));
        adjustCaseItem.setName("MenuEditTargetSegmentAdjustCase");
        // Only the preference is stored. It is read wherever case adjustment is applied.
        adjustCaseItem.setSelected(AppPreferences.adjustCase);
        adjustCaseItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.adjustCase = true;
                } else {
                    AppPreferences.adjustCase = false;
                }
            }
        });

        JCheckBoxMenuItem adjustWordSpacingItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AUTOMATIC SPACE ADJUSTMENT"));
        adjustWordSpacingItem.setName("MenuEditTargetSegmentAdjustWordSpacing");
        adjustWordSpacingItem.setSelected(AppPreferences.adjustWordSpacing);
        adjustWordSpacingItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.adjustWordSpacing = true;
                } else {
                    AppPreferences.adjustWordSpacing = false;
                }
            }
        });

        /**
         * *
         * Drag and drop handling
         */
        JCheckBoxMenuItem draganddrop = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DRAG AND DROP"));
        draganddrop.setName("MenuEditDragAndDropHandling");
        draganddrop.setSelected(AppPreferences.draganddrop);
        draganddrop.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.draganddrop = true;
                } else {
                    AppPreferences.draganddrop = false;
                }
                // Dragging is switched on or off at once in both panes, matching the preference.
                getTargetPane().setDragEnabled(AppPreferences.draganddrop);
                getSourcePane().setDragEnabled(AppPreferences.draganddrop);
            }
        });

        /**
         * *
         * Invisible characters
         */
        JMenu invisibleCharactersMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INVISIBLE CHARACTERS"));
        menuShowInvisibleChars = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW INVISIBLE CHARACTERS")) {

            public void actionPerformed(ActionEvent e) {
                // This handler does not change AppPreferences.invisibles itself. It asks for the
                // opposite of the current flag, and the item has no check mark.
                if (AppPreferences.invisibles) {
                    getSourceView().toggleInvisibleCharacters(false);
                } else {
                    getSourceView().toggleInvisibleCharacters(true);
                }
            }
        });
        ks = KeyPreferences.getKeyStroke("k116");
        if (ks != null) {
            menuShowInvisibleChars.setAccelerator(ks);
        }
        menuShowInvisibleChars.setName("MenuEditShowInvisibleCharacters");
        ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_TEXTDIRECTION_L_TO_R, menuShowInvisibleChars.getFont().getSize(), menuShowInvisibleChars.getForeground());
        menuShowInvisibleChars.setIcon(ficon);
        invisibleCharactersMenu.add(menuShowInvisibleChars);

        JCheckBoxMenuItem excludeSpaceItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXCLUDE SPACE"));
        excludeSpaceItem.setSelected(AppPreferences.invisiblesExcludeSpace);
        excludeSpaceItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.invisiblesExcludeSpace = true;
                } else {
                    AppPreferences.invisiblesExcludeSpace = false;
                }
            }
        });
        invisibleCharactersMenu.add(excludeSpaceItem);

        JCheckBoxMenuItem excludeNewLineItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXCLUDE NEWLINE"));
        excludeNewLineItem.setSelected(AppPreferences.invisiblesExcludeNewLine);
        excludeNewLineItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.invisiblesExcludeNewLine = true;
                } else {
                    AppPreferences.invisiblesExcludeNewLine = false;
                }
            }
        });
        invisibleCharactersMenu.add(excludeNewLineItem);

        JMenuItem menuUnicodeNumber = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW UNICODE NUMBER")) {

            public void actionPerformed(ActionEvent e) {
                getResourceView().showUnicode();
            }
        });
        menuUnicodeNumber.setName("MenuEditShowUnicodeNumber");

        JCheckBoxMenuItem editSource = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EDIT SOURCE SEGMENTS"));
        editSource.setName("MenuTransOptionsEditSourceSegments");
        editSource.setSelected(AppPreferences.editSource);
        editSource.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.editSource = true;
                } else {
                    AppPreferences.editSource = false;
                }
            }
        });

        JCheckBoxMenuItem formatSource = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW SOURCE SEGMENT FORMATTING"));
        formatSource.setName("MenuTransOptionsShowFormattingSourceSegment");
        formatSource.setSelected(AppPreferences.sourceSegmentFormatting);
        formatSource.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.sourceSegmentFormatting = true;
                } else {
                    AppPreferences.sourceSegmentFormatting = false;
                }
                // The source pane is refreshed at once so the formatting change shows. The
                // workflow view, manager and workflow must all exist at that point.
                getWorkflowView().getWorkflowManager().getWorkflow().refreshSourcePane();
            }
        });

        JMenuItem menuOptions = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFERENCES") + "...") {

            public void actionPerformed(ActionEvent e) {
                // The preferences dialog opens with no preset page argument and index 0.
                showOptions(null, 0);
            }
        });
        menuOptions.setName("MenuEditOptions");
        ficon = FontIcon.of(MaterialDesign.MDI_SETTINGS, menuOptions.getFont().getSize(), menuOptions.getForeground());
        menuOptions.setIcon(ficon);

        /**
         * *
         * Menu Filter.
         */
        ButtonGroup dicGroup = new ButtonGroup();
        filterMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FILTER"));

        menuItemSearchOptions = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k34");
        if (ks != null) {
            menuItemSearchOptions.setAccelerator(ks);
        }
        menuItemSearchOptions.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND") + "...");
        menuItemSearchOptions.setName("MenuEditFind");
        menuItemSearchOptions.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                menuItemSearchOptions_actionPerformed(e);
            }
        });

        menuQuickSearch = new JMenuItem();
        menuQuickSearch.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QUICK SEARCH") + "...");
        menuQuickSearch.setName("MenuViewHideSearchButtons");
        menuQuickSearch.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                toggleQuickSearch();
            }
        });
        ks = KeyPreferences.getKeyStroke("k95");
        if (ks != null) {
            menuQuickSearch.setAccelerator(ks);
        }

        menuItemLookUpAtDefault = new JMenuItem();
        menuItemLookUpAtDefault.setName("MenuEditFindAtCursorDefaultScope");
        ks = KeyPreferences.getKeyStroke("k106");
        if (ks != null) {
            menuItemLookUpAtDefault.setAccelerator(ks);
        }
        menuItemLookUpAtDefault.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DEFAULT SCOPE"));
        menuItemLookUpAtDefault.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(-1);
            }
        });

        menuItemLookUpAtResource = new JMenuItem();
        menuItemLookUpAtResource.setName("MenuEditFindAtCursorResource");
        ks = KeyPreferences.getKeyStroke("k72");
        if (ks != null) {
            menuItemLookUpAtResource.setAccelerator(ks);
        }
        menuItemLookUpAtResource.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESOURCE"));
        menuItemLookUpAtResource.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(0);
            }
        });

        menuItemLookUpAtProjectSource = new JMenuItem();
        menuItemLookUpAtProjectSource.setName("MenuEditFindAtCursorProjectSourceSegments");
        ks = KeyPreferences.getKeyStroke("k73");
        if (ks != null) {
            menuItemLookUpAtProjectSource.setAccelerator(ks);
        }
        menuItemLookUpAtProjectSource.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT SOURCE"));
        menuItemLookUpAtProjectSource.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(4);
            }
        });

        menuItemLookUpAtProjectTarget = new JMenuItem();
        menuItemLookUpAtProjectTarget.setName("MenuEditFindAtCursorProjectTargetSegments");
        ks = KeyPreferences.getKeyStroke("k74");
        if (ks != null) {
            menuItemLookUpAtProjectTarget.setAccelerator(ks);
        }
        menuItemLookUpAtProjectTarget.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT TARGET"));
        menuItemLookUpAtProjectTarget.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(5);
            }
        });

        menuItemLookUpAtTMSource = new JMenuItem();
        menuItemLookUpAtTMSource.setName("MenuEditFindAtCursorMemorySourceSegments");
        ks = KeyPreferences.getKeyStroke("k75");
        if (ks != null) {
            menuItemLookUpAtTMSource.setAccelerator(ks);
        }
        menuItemLookUpAtTMSource.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY SOURCE"));
        menuItemLookUpAtTMSource.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(2);
            }
        });

        menuItemLookUpAtTMTarget = new JMenuItem();
        menuItemLookUpAtTMTarget.setName("MenuEditFindAtCursorMemoryTargetSegments");
        ks = KeyPreferences.getKeyStroke("k76");
        if (ks != null) {
            menuItemLookUpAtTMTarget.setAccelerator(ks);
        }
        menuItemLookUpAtTMTarget.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MEMORY TARGET"));
        menuItemLookUpAtTMTarget.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(3);
            }
        });

        menuItemLookUpAtDBSource = new JMenuItem();
        menuItemLookUpAtDBSource.setName("MenuEditFindAtCursorTRSourceSegments");
        ks = KeyPreferences.getKeyStroke("k77");
        if (ks != null) {
            menuItemLookUpAtDBSource.setAccelerator(ks);
        }
        menuItemLookUpAtDBSource.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL RECALL SOURCE"));
        menuItemLookUpAtDBSource.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(6);
            }
        });

        menuItemLookUpAtDBTarget = new JMenuItem();
        menuItemLookUpAtDBTarget.setName("MenuEditFindAtCursorTRTargetSegments");
        ks = KeyPreferences.getKeyStroke("k78");
        if (ks != null) {
            menuItemLookUpAtDBTarget.setAccelerator(ks);
        }
        menuItemLookUpAtDBTarget.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TOTAL RECALL TARGET"));
        menuItemLookUpAtDBTarget.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(7);
            }
        });

        menuItemLookUpAtMTService = new JMenuItem();
        menuItemLookUpAtMTService.setName("MenuEditFindAtCursorMachineTranslation");
        ks = KeyPreferences.getKeyStroke("k85");
        if (ks != null) {
            menuItemLookUpAtMTService.setAccelerator(ks);
        }
        menuItemLookUpAtMTService.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MT SERVICES"));
        menuItemLookUpAtMTService.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(-3);
            }
        });

        menuItemLookUpAtGlossaries = new JMenuItem();
        menuItemLookUpAtGlossaries.setName("MenuEditFindAtCursorGlossaries");
        ks = KeyPreferences.getKeyStroke("k94");
        if (ks != null) {
            menuItemLookUpAtGlossaries.setAccelerator(ks);
        }
        menuItemLookUpAtGlossaries.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("GLOSSARIES"));
        menuItemLookUpAtGlossaries.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(-4);
            }
        });

        menuItemLookUpDesktop = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k83");
        if (ks != null) {
            menuItemLookUpDesktop.setAccelerator(ks);
        }
        menuItemLookUpDesktop.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DESKTOP SEARCH TOOL"));
        menuItemLookUpDesktop.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(-2);
            }
        });

        menuItemLookUpPage = new JMenuItem();
        ks = KeyPreferences.getKeyStroke("k108");
        if (ks != null) {
            menuItemLookUpPage.setAccelerator(ks);
        }
        menuItemLookUpPage.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND IN PAGE"));
        menuItemLookUpPage.setName("MenuEditFindInPage");
        menuItemLookUpPage.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                getResourceView().search(-5);
            }
        });

        JCheckBoxMenuItem proFontColorSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH FONT COLOR")) {

            public void actionPerformed(ActionEvent e) {
                // These filters save searchType, force it to 0 for this single lookUpResource
                // call, and then restore it. That way the user's own search type is back after the
                // filter. The find mode is set before setSegmentsFilter and the lookup, and "." is
                // passed as the query. If an exception escapes lookUpResource, the restore line is
                // skipped.
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(23);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        proFontColorSearch.setName("MenuFilterFontColor");

        JCheckBoxMenuItem proHighlightColorSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH HIGHLIGHT COLOR")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(24);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        proHighlightColorSearch.setName("MenuFilterHighlightColor");

        JCheckBoxMenuItem proTrackedChangesSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRACKED CHANGES")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(38);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        proTrackedChangesSearch.setName("MenuFilterTrackedChanges");

        JCheckBoxMenuItem proATSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALTERNATIVE TRANSLATIONS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(22);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        proATSearch.setName("MenuFilterAlternativeTranslations");

        JCheckBoxMenuItem proNotesSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT NOTES")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(8);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        proNotesSearch.setName("MenuFilterSegmentNotes");

        JCheckBoxMenuItem proPropertiesSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENT PROPERTIES")) {

            public void actionPerformed(ActionEvent e) {
                PropertyChooser chooser = new PropertyChooser(MainView.this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHOOSE PROPERTY"));
                String type = chooser.getPropertyType();
                String value = chooser.getPropertyValue();
                if (type != null && value != null) {
                    int mt = AppPreferences.searchType;
                    // The property filter uses searchType 1 and a "type=value" query. Example:
                    // type "domain" and value "legal" give "domain=legal". searchType is put back
                    // afterwards, as in the other filters.
                    AppPreferences.searchType = 1;
                    ResourceView rv = getResourceView();
                    rv.setFindMode(21);
                    setSegmentsFilter();
                    rv.lookUpResource(type + "=" + value, null, null);
                    AppPreferences.searchType = mt;
                } else {
                    // If the chooser returns no type or no value, the check mark goes back to All
                    // Segments. setSelected does not fire that item's action, so
                    // resetSegmentsFilter is not run here.
                    allSegmentsBox.setSelected(true);
                }
            }
        });
        proPropertiesSearch.setName("MenuFilterSegmentProperties");

        JCheckBoxMenuItem checkedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHECKED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                // Status filters leave searchType alone. They only set their find mode, switch the
                // filter on and look up ".".
                ResourceView rv = getResourceView();
                rv.setFindMode(9);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        checkedSearch.setName("MenuFilterCheckedSegs");

        JCheckBoxMenuItem uncheckedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNCHECKED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(10);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        uncheckedSearch.setName("MenuFilterUncheckedSegs");

        JCheckBoxMenuItem unlockedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNLOCKED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(25);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        unlockedSearch.setName("MenuFilterUnlockedSegs");

        JCheckBoxMenuItem approvedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("APPROVED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(28);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        approvedSearch.setName("MenuFilterApprovedSegs");

        JCheckBoxMenuItem notApprovedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NOT APPROVED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(29);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        notApprovedSearch.setName("MenuFilterNotApprovedSegs");

        JCheckBoxMenuItem rejectedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REJECTED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(32);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        rejectedSearch.setName("MenuFilterRejectedSegs");

        JCheckBoxMenuItem editedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS EDITED IN THE CURRENT SESSION")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(33);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        editedSearch.setName("MenuFilterEditedSegs");

        JCheckBoxMenuItem bookmarkSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("BOOKMARKED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(11);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        bookmarkSearch.setName("MenuFilterBookmarkedSegs");

        JCheckBoxMenuItem unbookmarkSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNBOOKMARKED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(31);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        unbookmarkSearch.setName("MenuFilterUnbookmarkedSegs");

        allSegmentsBox = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ALL SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                // The filter is reset first, then the find mode goes back to the stored
                // AppPreferences.findMode, which the filter items overwrite.
                resetSegmentsFilter();
                getResourceView().setFindMode(AppPreferences.findMode);
            }
        });
        ks = KeyPreferences.getKeyStroke("k109");
        if (ks != null) {
            allSegmentsBox.setAccelerator(ks);
        }
        allSegmentsBox.setName("MenuFilterAllSegs");

        // All Segments starts checked. setSelected does not fire its action, so no reset runs
        // while the menu is built.
        allSegmentsBox.setSelected(true);

        JCheckBoxMenuItem unTranslatedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNTRANSLATED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(12);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        unTranslatedSearch.setName("MenuFilterUntranslatedSegs");

        JCheckBoxMenuItem translatedSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSLATED SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(13);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        translatedSearch.setName("MenuFilterTranslatedSegs");

        JCheckBoxMenuItem repeatedSegmentsSearchAll = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPEATED AND PROPAGATED ALL SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(14);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        repeatedSegmentsSearchAll.setName("MenuFilterRepeatedSegsAll");

        JCheckBoxMenuItem repeatedSegmentsSearchFirst = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPEATED AND PROPAGATED FIRST SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(30);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        repeatedSegmentsSearchFirst.setName("MenuFilterRepeatedSegsFirst");

        JCheckBoxMenuItem repeatedSegmentsForCurrentSegment = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPEATED AND PROPAGATED FOR THE CURRENT SEGMENT")) {

            public void actionPerformed(ActionEvent e) {
                // This is the only repetitions item that skips setSegmentsFilter and
                // lookUpResource. It hands the whole job to the project view.
                getProjectView().searchCurrentDuplicates();
            }
        });
        repeatedSegmentsForCurrentSegment.setName("MenuFilterRepeatedCurrentSegment");

        JCheckBoxMenuItem HumanTranslationSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HUMAN TRANSLATION (HT)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(34);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        HumanTranslationSearch.setName("MenuFilterHumanTranslation");

        JCheckBoxMenuItem assembledTranslationSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ASSEMBLED SEGMENTS (CT)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(35);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        assembledTranslationSearch.setName("MenuFilterAssembledSegments");

        JCheckBoxMenuItem machineTranslationSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MACHINE TRANSLATION (MT)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(43);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        machineTranslationSearch.setName("MenuFilterMachineTranslation");

        JCheckBoxMenuItem aiTranslationSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("AI TRANSLATION (AI)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(44);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        aiTranslationSearch.setName("MenuFilterAITranslation");

        JCheckBoxMenuItem exactSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXACT AND CONTEXT MATCHES")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(15);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        exactSegmentsSearch.setName("MenuFilterExactAndContextMatches");

        JCheckBoxMenuItem context101SegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTEXT MATCHES (101%, 102%)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(16);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        context101SegmentsSearch.setName("MenuFilterContextMatches101");

        JCheckBoxMenuItem context102SegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTEXT MATCHES (102%)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(17);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        context102SegmentsSearch.setName("MenuFilterContextMatches102");

        JCheckBoxMenuItem fuzzyMatchSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FUZZY MATCHES")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(36);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        fuzzyMatchSegmentsSearch.setName("MenuFilterFuzzyMatches");

        JCheckBoxMenuItem noexactSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO EXACT AND CONTEXT MATCHES")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(20);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        noexactSegmentsSearch.setName("MenuFilterNoExactAndContextMatches");

        JCheckBoxMenuItem nocontext101SegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO CONTEXT MATCHES (101%, 102%)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(19);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        nocontext101SegmentsSearch.setName("MenuFilterNoContextMatches101");

        JCheckBoxMenuItem nocontext102SegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO CONTEXT MATCHES (102%)")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(18);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        nocontext102SegmentsSearch.setName("MenuFilterNoContextMatches102");

        JCheckBoxMenuItem noLettersSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH NO LETTERS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(4);
                setSegmentsFilter();
                // The pattern is read from AppPreferences.noLettersRegEx at each press, so
                // changing that preference takes effect without rebuilding the menu.
                rv.lookUpResource(AppPreferences.noLettersRegEx, null, null);
                AppPreferences.searchType = mt;
            }
        });
        noLettersSegmentsSearch.setName("MenuFilterSegsWithNoLetters");

        JCheckBoxMenuItem withLettersSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH LETTERS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(4);
                setSegmentsFilter();
                // The query is the regular expression for one or more Unicode letters (\p{L}), and
                // it needs a doubled backslash in Java source. The find mode is the same one the
                // no-letters filter uses.
                rv.lookUpResource("\\p{L}+", null, null);
                AppPreferences.searchType = mt;
            }
        });
        withLettersSegmentsSearch.setName("MenuFilterSegsWithLetters");

        JCheckBoxMenuItem withNumbersSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH NUMBERS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(4);
                setSegmentsFilter();
                // The query matches one or more digits. In Java regex \d means only 0-9 unless
                // UNICODE_CHARACTER_CLASS is set.
                rv.lookUpResource("\\d+", null, null);
                AppPreferences.searchType = mt;
            }
        });
        withNumbersSegmentsSearch.setName("MenuFilterSegsWithNumbers");

        JCheckBoxMenuItem withIdeographicSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH IDEOGRAPHIC CHARACTERS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                // The script filters pass "." and rely entirely on their own find mode to pick
                // segments. They still force searchType 0 for the call.
                rv.setFindMode(39);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        withIdeographicSegmentsSearch.setName("MenuFilterSegsWithIdeographicChars");

        JCheckBoxMenuItem withLatinSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH LATIN CHARACTERS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(40);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        withLatinSegmentsSearch.setName("MenuFilterSegsWithLatinChars");

        JCheckBoxMenuItem withCyrillicSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH CYRILLIC CHARACTERS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(41);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        withCyrillicSegmentsSearch.setName("MenuFilterSegsWithCyrillicChars");

        JCheckBoxMenuItem withGreekSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS WITH GREEK CHARACTERS")) {

            public void actionPerformed(ActionEvent e) {
                int mt = AppPreferences.searchType;
                AppPreferences.searchType = 0;
                ResourceView rv = getResourceView();
                rv.setFindMode(42);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
                AppPreferences.searchType = mt;
            }
        });
        withGreekSegmentsSearch.setName("MenuFilterSegsWithGreekChars");

        JCheckBoxMenuItem nontranslatableSegmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE SEGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(26);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        nontranslatableSegmentsSearch.setName("MenuFilterNontranslatableSegments");

        JCheckBoxMenuItem nontranslatableFragmentsSearch = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NON-TRANSLATABLE FRAGMENTS")) {

            public void actionPerformed(ActionEvent e) {
                ResourceView rv = getResourceView();
                rv.setFindMode(27);
                setSegmentsFilter();
                rv.lookUpResource(".", null, null);
            }
        });
        nontranslatableFragmentsSearch.setName("MenuFilterNontranslatableFragments");

        targetSegmentsOnly = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SEGMENTS PREVIEW")) {

            public void actionPerformed(ActionEvent e) {
                ProjectView pview = getProjectView();
                Project project = pview.getProject();
                // Without an open project the preference stays unchanged, and only the check mark
                // itself moves.
                if (project != null) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
                    // The check mark has already flipped when the action runs. Checking target
                    // preview sets projectView 0 and clears source preview. Unchecking sets 1.
                    // setSelected(false) on the other box does not run its action, so projectView
                    // is not overwritten with 1.
                    if (!item.isSelected()) {
                        AppPreferences.projectView = 1;
                    } else {
                        AppPreferences.projectView = 0;
                        if (sourceSegmentsOnly.isSelected()) {
                            sourceSegmentsOnly.setSelected(false);
                        }
                    }
                    project.refreshView();
                }
            }
        });
        targetSegmentsOnly.setName("MenuFilterTargetSegPreview");

        sourceSegmentsOnly = new JCheckBoxMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SOURCE SEGMENTS PREVIEW")) {

            public void actionPerformed(ActionEvent e) {
                ProjectView pview = getProjectView();
                Project project = pview.getProject();
                if (project != null) {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();
                    // This mirrors target preview: checking sets projectView 2 and clears target
                    // preview, and unchecking sets 1. Without a project only the check mark moves.
                    if (!item.isSelected()) {
                        AppPreferences.projectView = 1;
                    } else {
                        AppPreferences.projectView = 2;
                        if (targetSegmentsOnly.isSelected()) {
                            targetSegmentsOnly.setSelected(false);
                        }
                    }
                    project.refreshView();
                }
            }
        });
        sourceSegmentsOnly.setName("MenuFilterSourceSegPreview");

        JMenuItem sortItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT ALPHABETICALLY")) {

            public void actionPerformed(ActionEvent e) {
                Project p = prview.getProject();
                // With no project open, sorting does nothing. Otherwise the filter state is set
                // before the sort, and afterwards only the All Segments check mark is restored,
                // without running its action.
                if (p != null) {
                    setSegmentsFilter();
                    p.sort();
                    if (!allSegmentsBox.isSelected()) {
                        allSegmentsBox.setSelected(true);
                    }
                }
            }
        });
        sortItem.setName("MenuFilterSortAlphabetically");

        JMenuItem sortByLengthItemShortFirst = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT BY LENGTH (SHORT FIRST)")) {

            public void actionPerformed(ActionEvent e) {
                Project p = prview.getProject();
                if (p != null) {
                    setSegmentsFilter();
                    p.sortByLength(false);
                    if (!allSegmentsBox.isSelected()) {
                        allSegmentsBox.setSelected(true);
                    }
                }
            }
        });
        sortByLengthItemShortFirst.setName("MenuFilterSortByLengthShortFirst");

        JMenuItem sortByLengthItemLongFirst = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT BY LENGTH (LONG FIRST)")) {

            public void actionPerformed(ActionEvent e) {
                Project p = prview.getProject();
                if (p != null) {
                    setSegmentsFilter();
                    p.sortByLength(true);
                    if (!allSegmentsBox.isSelected()) {
                        allSegmentsBox.setSelected(true);
                    }
                }
            }
        });
        sortByLengthItemLongFirst.setName("MenuFilterSortByLengthLongFirst");

        filterSearch = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS FILTER"));
        filterSearch.setName("MenuFilterSegments");
        filterSearch.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                ProjectView pv = getProjectView();
                Project project = pv.getProject();
                if (state == ItemEvent.SELECTED) {
                    // The project is used without a null check in both branches, so a project must
                    // be open whenever this box changes. Turning the filter on also applies the
                    // stored projectView mode and shows the filter button as pressed.
                    project.setFilteredWorkflow(true);
                    project.updateViewMode(AppPreferences.projectView);
                    getProjectView().setFilterButtonState(true);
                } else {
                    // Leaving the filter goes back to the segment one below the current unfiltered
                    // index, clamped at 0. Example: index 5 gives edit("#4", 4), and index 0 gives
                    // -1, which is clamped to edit("#0", 0). The filtered workflow is switched off
                    // before edit, so the jump uses the full segment list.
                    int no = project.getCurrentTUIndexNoFilter() - 1;
                    if (no < 0) {
                        no = 0;
                    }
                    project.setFilteredWorkflow(false);
                    String s = "#" + Integer.toString(no);
                    project.edit(s, no);
                    getProjectView().setFilterButtonState(false);
                    // Only the All Segments check mark is restored. As with every setSelected
                    // here, that item's action is not run.
                    if (!allSegmentsBox.isSelected()) {
                        allSegmentsBox.setSelected(true);
                    }
                }
            }
        });

        JCheckBoxMenuItem contextInFilterItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DISPLAY CURRENT SEGMENT CONTEXT"));
        contextInFilterItem.setName("MenuFilterDisplayCurSegContext");
        contextInFilterItem.setSelected(AppPreferences.contextInFilter);
        contextInFilterItem.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.contextInFilter = true;
                } else {
                    AppPreferences.contextInFilter = false;
                }
            }
        });

        manageChanges = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MANAGE"));
        manageChanges.setSelected(AppPreferences.trackingChanges);
        manageChanges.setName("MenuManageChanges");
        manageChanges.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
					// Tracking is switched on only when the open project supports it. Otherwise
					// the box stays checked while AppPreferences.trackingChanges keeps its old
					// value. The TrackingChanges object is created once and only while the field
					// is null. A project must be open, since getProject() is used unchecked.
					if(getProjectView().getProject().isTrackingChangesSupported()) {
						AppPreferences.trackingChanges = true;
						if(trackingChanges == null) {
							setTrackingChanges();
						}
					}
                } else {
                    // Unchecking closes the tracking resource when one exists and always clears
                    // the preference. The field itself keeps its reference.
                    if(trackingChanges != null) trackingChanges.closeResource();
                    AppPreferences.trackingChanges = false;
                }
            }
        }
        );

        acceptAll = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ACCEPT ALL")) {

            public void actionPerformed(ActionEvent e) {
                // Accept All and Reject All do nothing until a TrackingChanges object has been
                // created by the Manage box.
                if (trackingChanges != null) {
                    trackingChanges.acceptAllChanges();
                }
            }
        });
        acceptAll.setName("MenuItemAcceptAll");
        ks = KeyPreferences.getKeyStroke("k118");
        if (ks != null) {
            acceptAll.setAccelerator(ks);
        }

        rejectAll = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REJECT ALL")) {

            public void actionPerformed(ActionEvent e) {
                if (trackingChanges != null) {
                    trackingChanges.rejectAllChanges();
                }
            }
        });
        rejectAll.setName("MenuItemRejectAll");
        ks = KeyPreferences.getKeyStroke("k119");
        if (ks != null) {
            rejectAll.setAccelerator(ks);
        }

        JMenu filterMatchesMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ORIGIN"));
        JMenu filterStatusMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STATUS"));
        JMenu filterSortMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT"));
        JMenu filterRepetitionsMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPETITIONS"));
        JMenu filterCharactersMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CHARACTERS"));

        // One group makes all these filter items exclusive, All Segments included. Checking any
        // filter unchecks the previous one. The preview boxes, the segments filter box and the
        // context box are not in the group, so they can be combined with any filter.
        dicGroup.add(proFontColorSearch);
        dicGroup.add(proHighlightColorSearch);
        dicGroup.add(proTrackedChangesSearch);
        dicGroup.add(proATSearch);
        dicGroup.add(proNotesSearch);
        dicGroup.add(proPropertiesSearch);
        dicGroup.add(checkedSearch);
        dicGroup.add(allSegmentsBox);
        dicGroup.add(uncheckedSearch);
        dicGroup.add(unlockedSearch);
        dicGroup.add(unTranslatedSearch);
        dicGroup.add(translatedSearch);
        dicGroup.add(approvedSearch);
        dicGroup.add(notApprovedSearch);
        dicGroup.add(rejectedSearch);
        dicGroup.add(repeatedSegmentsSearchAll);
        dicGroup.add(repeatedSegmentsSearchFirst);
        dicGroup.add(repeatedSegmentsForCurrentSegment);
        dicGroup.add(bookmarkSearch);
        dicGroup.add(unbookmarkSearch);
        dicGroup.add(editedSearch);
        dicGroup.add(HumanTranslationSearch);
        dicGroup.add(assembledTranslationSearch);
        dicGroup.add(machineTranslationSearch);
        dicGroup.add(aiTranslationSearch);
        dicGroup.add(exactSegmentsSearch);
        dicGroup.add(context101SegmentsSearch);
        dicGroup.add(context102SegmentsSearch);
        dicGroup.add(fuzzyMatchSegmentsSearch);
        dicGroup.add(noexactSegmentsSearch);
        dicGroup.add(nocontext101SegmentsSearch);
        dicGroup.add(nocontext102SegmentsSearch);
        dicGroup.add(nontranslatableSegmentsSearch);
        dicGroup.add(nontranslatableFragmentsSearch);
        dicGroup.add(withLettersSegmentsSearch);
        dicGroup.add(withIdeographicSegmentsSearch);
        dicGroup.add(withLatinSegmentsSearch);
        dicGroup.add(withGreekSegmentsSearch);
        dicGroup.add(withCyrillicSegmentsSearch);
        dicGroup.add(noLettersSegmentsSearch);
        dicGroup.add(withNumbersSegmentsSearch);
        filterMenu.add(filterSearch);
        filterMenu.add(contextInFilterItem);
        filterMenu.addSeparator();
        filterMenu.add(sourceSegmentsOnly);
        filterMenu.add(targetSegmentsOnly);
        filterMenu.addSeparator();
        filterMenu.add(allSegmentsBox);
        filterMenu.addSeparator();
        filterStatusMenu.add(translatedSearch);
        filterStatusMenu.add(unTranslatedSearch);
        filterStatusMenu.add(checkedSearch);
        filterStatusMenu.add(uncheckedSearch);
        filterStatusMenu.add(approvedSearch);
        filterStatusMenu.add(notApprovedSearch);
        filterStatusMenu.add(rejectedSearch);
        filterStatusMenu.add(unlockedSearch);
        filterStatusMenu.addSeparator();
        filterStatusMenu.add(editedSearch);
        filterMenu.add(filterStatusMenu);
        filterMatchesMenu.add(HumanTranslationSearch);
        filterMatchesMenu.add(assembledTranslationSearch);
        filterMatchesMenu.add(aiTranslationSearch);
        filterMatchesMenu.add(machineTranslationSearch);
        filterMatchesMenu.addSeparator();
        filterMatchesMenu.add(exactSegmentsSearch);
        filterMatchesMenu.add(context101SegmentsSearch);
        filterMatchesMenu.add(context102SegmentsSearch);
        filterMatchesMenu.add(fuzzyMatchSegmentsSearch);
        filterMatchesMenu.addSeparator();
        filterMatchesMenu.add(noexactSegmentsSearch);
        filterMatchesMenu.add(nocontext101SegmentsSearch);
        filterMatchesMenu.add(nocontext102SegmentsSearch);
        filterMenu.add(filterMatchesMenu);
        filterCharactersMenu.add(withLettersSegmentsSearch);
        filterCharactersMenu.add(noLettersSegmentsSearch);
        filterCharactersMenu.add(withNumbersSegmentsSearch);
        filterCharactersMenu.addSeparator();
        filterCharactersMenu.add(withIdeographicSegmentsSearch);
        filterCharactersMenu.add(withLatinSegmentsSearch);
        filterCharactersMenu.add(withGreekSegmentsSearch);
        filterCharactersMenu.add(withCyrillicSegmentsSearch);
        filterMenu.add(filterCharactersMenu);
        filterSortMenu.add(sortItem);
        filterSortMenu.add(sortByLengthItemShortFirst);
        filterSortMenu.add(sortByLengthItemLongFirst);
        filterMenu.add(filterSortMenu);
        filterMenu.addSeparator();
        filterMenu.add(nontranslatableSegmentsSearch);
        filterMenu.add(nontranslatableFragmentsSearch);
        filterMenu.addSeparator();
        filterMenu.add(proFontColorSearch);
        filterMenu.add(proHighlightColorSearch);
        filterMenu.addSeparator();
        filterMenu.add(bookmarkSearch);
        filterMenu.add(unbookmarkSearch);
        filterMenu.addSeparator();
        filterRepetitionsMenu.add(repeatedSegmentsSearchAll);
        filterRepetitionsMenu.add(repeatedSegmentsSearchFirst);
        filterRepetitionsMenu.add(repeatedSegmentsForCurrentSegment);
        filterMenu.add(filterRepetitionsMenu);
        filterMenu.addSeparator();
        filterMenu.add(proTrackedChangesSearch);
        filterMenu.add(proATSearch);
        filterMenu.add(proNotesSearch);
        filterMenu.add(proPropertiesSearch);

        JMenu findMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AT CURSOR"));
        findMenu.setName("MenuEditFindAtCursor");
        findMenu.add(menuItemLookUpAtDefault);
        findMenu.addSeparator();
        findMenu.add(menuItemLookUpAtResource);
        findMenu.add(menuItemLookUpAtProjectSource);
        findMenu.add(menuItemLookUpAtProjectTarget);
        findMenu.add(menuItemLookUpAtTMSource);
        findMenu.add(menuItemLookUpAtTMTarget);
        findMenu.add(menuItemLookUpAtDBSource);
        findMenu.add(menuItemLookUpAtDBTarget);
        // The desktop search item is added only when the tool preference is non-blank at build
        // time. Changing the preference later neither adds nor removes it. An item that is not in
        // the menu tree does not react to its accelerator (2422).
        if (AppPreferences.desktopSearchTool.trim().length() > 0) {
            findMenu.add(menuItemLookUpDesktop);
        }
        findMenu.add(menuItemLookUpAtMTService);
        findMenu.add(menuItemLookUpAtGlossaries);

        /**
         * Track changes
         */
        JMenu trackMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRACK CHANGES"));
        trackMenu.setName("MenuTrackChanges");
        trackMenu.add(manageChanges);
        trackMenu.add(acceptAll);
        trackMenu.add(rejectAll);

        menuEdit.add(menuItemSearchOptions);
        menuEdit.add(menuQuickSearch);
        menuEdit.add(menuItemLookUpPage);
        menuEdit.add(findMenu);
        menuEdit.addSeparator();
        menuEdit.add(menuItemSelectAll);
        menuEdit.add(wordSelectionItem);
        menuEdit.add(editSource);
        menuEdit.add(formatSource);
        menuEdit.addSeparator();
        JMenu targetSegmentMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TARGET SEGMENT"));
        targetSegmentMenu.setName("MenuEditTargetSegment");
        targetSegmentMenu.add(menuItemBold);
        targetSegmentMenu.add(menuItemItalic);
        targetSegmentMenu.add(menuItemUnderline);
        targetSegmentMenu.add(menuItemSubscript);
        targetSegmentMenu.add(menuItemSuperscript);
        targetSegmentMenu.add(menuItemHighlight);
        targetSegmentMenu.addSeparator();
        targetSegmentMenu.add(menuItemtoLower);
        targetSegmentMenu.add(menuItemtoUpper);
        targetSegmentMenu.addSeparator();
        targetSegmentMenu.add(removeCharsItem);
        targetSegmentMenu.add(removeCharsToLeftItem);
        targetSegmentMenu.add(removeTagsItem);
        targetSegmentMenu.add(deleteToEndItem);
        targetSegmentMenu.addSeparator();
        targetSegmentMenu.add(transposeWordsToRightItem);
        targetSegmentMenu.add(transposeWordsToLeftItem);
        targetSegmentMenu.addSeparator();
        targetSegmentMenu.add(insertNonBreakingSpaceItem);
        targetSegmentMenu.add(insertNonBreakingHyphenItem);
        targetSegmentMenu.add(insertSoftReturn);
        targetSegmentMenu.addSeparator();
        targetSegmentMenu.add(surroundWithCharsItem);
        targetSegmentMenu.add(surroundWithCharsItem2);
        targetSegmentMenu.add(surroundWithCharsItem3);
        targetSegmentMenu.addSeparator();
        targetSegmentMenu.add(adjustStartPunctuationItem);
        targetSegmentMenu.add(adjustEndPunctuationItem);
        targetSegmentMenu.add(adjustWordSpacingItem);
        targetSegmentMenu.add(adjustCaseItem);
        targetSegmentMenu.addSeparator();
        targetSegmentMenu.add(goToCharacterItem);
        menuEdit.add(bindEditor);
        menuEdit.add(targetSegmentMenu);
        menuEdit.add(trackMenu);
        menuEdit.addSeparator();
        menuEdit.add(invisibleCharactersMenu);
        menuEdit.add(menuUnicodeNumber);
        menuEdit.add(draganddrop);
        menuEdit.addSeparator();
        menuEdit.add(clipboard);
        menuEdit.add(clipboardHistoryItem);
        menuEdit.add(clipboardSourceSegment);
        menuEdit.add(clipboardTargetSegment);
        menuEdit.addSeparator();
        menuEdit.add(menuOptions);

        /**
         * Help menu starts here.
         */
        menuHelp = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("HELP"));

        JMenuItem menuItemContent = new JMenuItem();
        menuItemContent.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CONTENTS"));
        menuItemContent.setName("MenuHelpContents");
        menuItemContent.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // URISyntaxException can only come from a malformed literal here. It is logged
                    // as SEVERE and no browser is opened.
                    URI uri = new URI("https://helpdesk.example/support/solutions");
                    getResourceView();
                    ResourceView.browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JMenuItem menuItemNews = new JMenuItem();
        // This label is a fixed English string, the same in every locale.
        menuItemNews.setText("What's New");
        menuItemNews.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    URI uri = new URI("https://helpdesk.example/support/discussions/forums/6000148195");
                    getResourceView();
                    ResourceView.browse(uri);
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JMenuItem menuItemPurchase = new JMenuItem();
        String purchaseLabel = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PURCHASE LICENSE");
        // The label is bold for every license check result other than "full". It is set once, when
        // the menu is built.
        if (!AppPreferences.lastLicenseCheckResult.equals("full")) {
            menuItemPurchase.setFont(menuHelp.getFont().deriveFont(Font.BOLD));
        }
        menuItemPurchase.setText(purchaseLabel);
        menuItemPurchase.setName("MenuHelpPurchaseLicense");
        menuItemPurchase.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // A "full" result opens the verification dialog. "grace" opens account_url,
                    // and any other result opens purchase_url. A URL preference that fails URI
                    // parsing is logged as SEVERE and nothing opens.
                    if (AppPreferences.lastLicenseCheckResult.equals("full")) {
                        License.showVerifyViewLicensingOptionsDialog();
                    } else {
                        URI uri;
                        if (AppPreferences.lastLicenseCheckResult.equals("grace")) {
                            uri = new URI(AppPreferences.account_url);
                        } else {
                            uri = new URI(AppPreferences.purchase_url);
                        }
                        getResourceView();
                        ResourceView.browse(uri);
                    }
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        JMenuItem menuItemActivate = new JMenuItem();
        // The bundle key is put together at run time: "IMPORT NEW LICENSE FILE" when not a trial
        // and "IMPORT LICENSE FILE" for a trial. Both keys must exist in the bundle.
        menuItemActivate.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT" + (!AppPreferences.isTrialVersion ? " NEW" : "") + " LICENSE FILE"));
        menuItemActivate.setName("MenuHelpImportLicenseFile");
        menuItemActivate.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                License.showLicenseFileImportWizard(jf);
            }
        });

        JMenuItem menuItemAbout = new JMenuItem();
        menuItemAbout.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"));
        menuItemAbout.setName("MenuHelpAbout");
        menuItemAbout.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                showAbout();
            }
        });

        menuHelp.add(menuItemContent);
        menuHelp.add(menuItemNews);
        menuHelp.addSeparator();
        menuHelp.add(menuItemPurchase);
        menuHelp.add(menuItemActivate);
        menuHelp.addSeparator();
        menuHelp.add(menuItemAbout);

        menuBar = new JMenuBar();
        // With the "Windows" look and feel (exact match), the bar gets a left-aligned FlowLayout
        // with a 5 px horizontal and 0 px vertical gap. Every look and feel gets an empty border.
        if (AppPreferences.laf.equals("Windows")) {
            menuBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        }
        menuBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
    }
}
