/*
 * Builds the Translate and Action menus for the editor window and routes each menu command to the
 * WorkflowManager, to the main view's panes and views, or to the open Project. Most commands defer
 * their work to the Swing event thread with SwingUtilities.invokeLater. Export and import commands
 * first pick a file, on the JavaFX thread through Platform.runLater when JavaFX is ready and with
 * a JFileChooser otherwise, then hop back to Swing to do the work. Menu check boxes read and write
 * static fields of AppPreferences, so every other reader of those preferences sees the same state.
 * Static replacement tables, loaded from AppPreferences in the constructor, feed the two static
 * character-replacement helpers near the end.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ai.CTLinguist;
import translator.browser.WebResourceFX;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.ui.Colors;
import translator.xliff.FileHeader;
import translator.xliff.Skeleton;
import translator.xliff.XLIFF;
import translator.xliff.XliffFile;

/**
 * Panel that builds the Translate and Action menus and drives the WorkflowManager.
 */
public class WorkflowView extends JPanel {
    
    /**
     * Parent main window. Every pane, view and the current Project is reached through it, and it
     * is the owner component of nearly every dialog shown here.
     */
    private MainView topui;
    private JMenu translateMenu;
    private JMenu actionMenu;
    /**
     * Toolbar placed at the top of this panel by the constructor; no code in this class adds
     * buttons to it.
     */
    private JToolBar transBar;
    /**
     * Created in the constructor only after both menus are built, so a menu listener that runs
     * before then would see null; the autopilot listener checks for that.
     */
    private WorkflowManager manager;
    /**
     * Parallel tables: entry i of sourceReplaceArray is replaced by entry i of targetReplaceArray
     * in replaceCharacters. They are static, so all WorkflowView instances share them and the last
     * call to setReplacementArrays wins.
     */
    private static String[] sourceReplaceArray;
    private static String[] targetReplaceArray;
    /**
     * Parallel punctuation tables used the same way by replacePunctCharacters and filled by
     * setPunctReplacementArrays; also static and shared.
     */
    private static String[] sourcePunctReplaceArray;
    private static String[] targetPunctReplaceArray;
    /**
     * Menu items are kept in package-private fields so the text, accelerators and listeners set
     * while building the menus stay reachable after construction.
     */
    JMenuItem addItem;
    JMenuItem addItemGoToUntranslated;
    JMenuItem addCheckedItem;
    JMenuItem addCheckedItemGoToUchecked;
    JMenuItem nextItem;
    JMenuItem previousItem;
    JMenuItem joinItem;
    JMenuItem splitItem;
    JMenuItem menuItemAutoComplete;
    JMenuItem firstFuzzyItem;
    JMenuItem secondFuzzyItem;
    JMenuItem thirdFuzzyItem;
    JMenuItem autoMatchItem;
    JMenuItem subsegmentItem;
    JMenuItem machineItem;
    JMenuItem transferSourceItem;
    JMenuItem transferWebMTItem;
    JMenuItem transferDeepLItem;
    JMenuItem transferGTItem;
    JMenuItem transferBingItem;
    JMenuItem transferMyMemoryItem;
    JMenuItem transferYandexItem;
    JMenuItem transferWatsonItem;
    JMenuItem transferAmazonItem;
    JMenuItem transferAIItem;
    JMenuItem tagsItem;
    JMenuItem currentTagItem;
    /**
     * Check boxes that start from an AppPreferences flag; their action listeners flip that flag
     * rather than reading isSelected().
     */
    JCheckBoxMenuItem hideTagDetailsMenu;
    JCheckBoxMenuItem hideAllTagsMenu;
    JCheckBoxMenuItem hideBoundaryTagsMenu;
    JCheckBoxMenuItem mergeNeighboringMenu;
    JMenuItem talkToAIItem;    
    JMenuItem translateSegmentItem;
    JMenuItem addTermMemoryItem;
    JMenuItem addTermResourceItem;
    JMenuItem altTranslationItem;
    JMenuItem noteItem;
    JMenuItem bookmarkItem;
    /**
     * Starts unchecked regardless of AppPreferences.mouseTags; setMouseTagsMenu lets other code
     * set the check mark to a given value.
     */
    JCheckBoxMenuItem mouseTagsMenu;
    
    /**
     * The two menus are built before the manager exists. The replacement tables are loaded from
     * AppPreferences last and must be loaded before replaceCharacters or replacePunctCharacters is
     * used, since both index the static arrays directly.
     */
    WorkflowView(MainView parent) {
        
        topui = parent;
        setLayout(new BorderLayout());
        
        transBar = new JToolBar();
        add(transBar, BorderLayout.NORTH);
        
        setTranslationMenu();
 
        setActionMenu();
        
        manager = new WorkflowManager(parent);
        setReplacementArrays(AppPreferences.replaceSourceChars, AppPreferences.replaceTargetChars);
        setPunctReplacementArrays(AppPreferences.replacePunctSourceChars, AppPreferences.replacePunctTargetChars);
    }

	/**
	 * @return the translateMenu
	 */
    public JMenu getTranslateMenu() {
        return translateMenu;
    }

	/**
	 * @return the actionMenu
	 */
    public JMenu getActionMenu() {
        return actionMenu;
    }
    
    /**
     * Builds the Action menu top to bottom: commit and move commands, the autopilot and automatic
     * searching toggles, the Tags submenu, the Skip submenu, memory and glossary entry commands,
     * then alternative translation, note and bookmark commands. Each item gets a localized label
     * from translator/Bundle, a component name, and an accelerator only when KeyPreferences has a
     * stroke for its key id.
     */
    private void setActionMenu() {
        
        actionMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ACTION"));
        actionMenu.setName("MenuTransAction");
        
        addItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ADD SEGMENT TO MEMORY AND GO TO NEXT SEGMENT"));
	FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COFFEE_TO_GO, addItem.getFont().getSize(), addItem.getForeground());
	addItem.setIcon(ficon);
        addItem.setName("MenuTransActionAddSegmentToMemoryAndGoToNext");
        // KeyPreferences may return null for an id; the item then has no accelerator but still
        // works from the menu. The same local ks is reused for every later item in this method.
        KeyStroke ks = KeyPreferences.getKeyStroke("k1");
        if (ks != null) {
            addItem.setAccelerator(ks);
        }
        addItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Commits the current segment with mask 0 and moves on; false means
                // skipTranslatedJump is not raised.
                add(0, false);
            }
        });
        actionMenu.add(addItem);

        addItemGoToUntranslated = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ADD SEGMENT TO MEMORY AND GO TO NEXT UNTRANSLATED SEGMENT"));
        addItemGoToUntranslated.setName("MenuTransActionAddSegmentAndGoToNextUntranslated");
        ks = KeyPreferences.getKeyStroke("k52");
        if (ks != null) {
            addItemGoToUntranslated.setAccelerator(ks);
        }
        addItemGoToUntranslated.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // jump=true makes add() raise AppPreferences.skipTranslatedJump before moving,
                // which is what separates this item from the plain add above.
                add(0, true);
            }
        });
        actionMenu.add(addItemGoToUntranslated);
        
        addCheckedItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ADD CHECKED SEGMENT TO MEMORY AND GO TO NEXT SEGMENT"));
        addCheckedItem.setName("MenuTransActionAddCheckedSegmentAndGoToNext");
        ks = KeyPreferences.getKeyStroke("k81");
        if (ks != null) {
            addCheckedItem.setAccelerator(ks);
        }
        addCheckedItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // addChecked sets the target view's unit state to 1 only for the duration of the
                // commit; false leaves skipReviewedJump untouched, while the next item passes true
                // to raise it.
                addChecked(false);
            }
        });
        actionMenu.add(addCheckedItem);
                
        addCheckedItemGoToUchecked = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ADD CHECKED SEGMENT TO MEMORY AND GO TO NEXT UNCHECKED SEGMENT"));
        addCheckedItemGoToUchecked.setName("MenuTransActionAddCheckedSegmentAndGoToNextUnchecked");
        ks = KeyPreferences.getKeyStroke("k82");
        if (ks != null) {
            addCheckedItemGoToUchecked.setAccelerator(ks);
        }
        addCheckedItemGoToUchecked.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addChecked(true);
            }
        });
        actionMenu.add(addCheckedItemGoToUchecked);        
        
        actionMenu.addSeparator();
        
        nextItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("MOVE TO THE NEXT SEGMENT"));
        nextItem.setName("MenuTransActionNextSegment");
	ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT_BOLD_CIRCLE_OUTLINE, nextItem.getFont().getSize(), nextItem.getForeground());
	nextItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k2");
        if (ks != null) {
            nextItem.setAccelerator(ks);
        }
        nextItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Moves without committing: next() passes false as the first argument of
                // nextSegment where add() passes true.
                next(0);
            }
        });
        actionMenu.add(nextItem);
        
        previousItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("MOVE TO THE PREVIOUS SEGMENT"));
        previousItem.setName("MenuTransActionPreviousSegment");
	ficon = FontIcon.of(MaterialDesign.MDI_ARROW_LEFT_BOLD_CIRCLE_OUTLINE, previousItem.getFont().getSize(), previousItem.getForeground());
	previousItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k3");
        if (ks != null) {
            previousItem.setAccelerator(ks);
        }
        previousItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The previous-segment command goes through review(), which calls reviewPrevious
                // on the manager on the event thread.
                review();                
            }
        });
        actionMenu.add(previousItem);

        joinItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("JOIN SEGMENTS"));
        joinItem.setName("MenuTransActionJoinSegments");
	ficon = FontIcon.of(MaterialDesign.MDI_CALL_MERGE, joinItem.getFont().getSize(), joinItem.getForeground());
	joinItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k4");
        if (ks != null) {
            joinItem.setAccelerator(ks);
        }
        joinItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Joins segments through append(), which calls appSegment with mask 0.
                append(0);
            }
        });
        actionMenu.add(joinItem);
                
        splitItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("SPLIT SEGMENT"));
        splitItem.setName("MenuTransActionSplitSegments");
	ficon = FontIcon.of(MaterialDesign.MDI_CALL_SPLIT, splitItem.getFont().getSize(), splitItem.getForeground());
	splitItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k5");
        if (ks != null) {
            splitItem.setAccelerator(ks);
        }
        splitItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Split acts on the Project directly rather than on the manager; with no open
                // project the command does nothing.
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    project.splitSegment();
                }
            }
        });
        actionMenu.add(splitItem);

        actionMenu.addSeparator();

        // The check box is initialized from AppPreferences.autopilot before its listener is
        // attached, so this first setSelected fires no item event.
        JCheckBoxMenuItem autoPilotMenu = new JCheckBoxMenuItem();
        autoPilotMenu.setSelected(AppPreferences.autopilot);
        autoPilotMenu.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("AUTOPILOT"));
        autoPilotMenu.setName("MenuAutopilot");
        autoPilotMenu.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.autopilot = true;
                    // The null check lets a state change before the manager exists pass
                    // harmlessly; when present, the manager's timer and the target view's timer
                    // indicator are switched together.
                    WorkflowManager manager = getWorkflowManager();
                    if (manager != null) {
                        manager.setTimer(AppPreferences.autopilot);
                        topui.getTargetView().setTimerUI(true);
                    }
                } else {
                    // Deselection mirrors selection: the flag is cleared first, so setTimer
                    // receives false.
                    AppPreferences.autopilot = false;
                    WorkflowManager manager = getWorkflowManager();
                    if (manager != null) {
                        manager.setTimer(AppPreferences.autopilot);
                        topui.getTargetView().setTimerUI(false);
                    }
                }
            }
        });

        JCheckBoxMenuItem automaticMatchingMenu = new JCheckBoxMenuItem();
        automaticMatchingMenu.setSelected(AppPreferences.automaticMatching);
        automaticMatchingMenu.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("AUTOMATIC SEARCHING"));
        automaticMatchingMenu.setName("MenuAutomaticSearching");
        automaticMatchingMenu.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.automaticMatching = true;
                } else {
                    // Turning automatic searching off also empties the match board so results of
                    // earlier lookups do not stay on screen; turning it on clears nothing.
                    AppPreferences.automaticMatching = false;
                    MatchBoard mb = topui.getMatchBoard();
                    if (mb != null) {
                        mb.clearMatchBoard();
                    }
                }
            }
        });

        actionMenu.add(autoPilotMenu);
        actionMenu.add(automaticMatchingMenu);
        
        actionMenu.addSeparator();

        JMenu tagsMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TAGS"));
        tagsMenu.setName("MenuTransTags");
        
        mouseTagsMenu = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("MOUSE TAG PLACEMENT"));
        mouseTagsMenu.setName("MenuTransTagsMouseTagPlacement");
        ks = KeyPreferences.getKeyStroke("k66");
        if (ks != null) {
            mouseTagsMenu.setAccelerator(ks);
        }
        mouseTagsMenu.setSelected(false);
        mouseTagsMenu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is flipped rather than copied from the check box, and the target view's
                // tag button is set to the new flag value.
                AppPreferences.mouseTags = !AppPreferences.mouseTags;
                topui.getTargetView().toggleTagsButton(AppPreferences.mouseTags);
            }
        });

        JCheckBoxMenuItem mouseTagsDeactivationMenu = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("MOUSE TAG PLACEMENT AUTO DEACTIVATION"));
        mouseTagsDeactivationMenu.setName("MenuTransTagsMouseTagPlacementAutoDeactivation");
        mouseTagsDeactivationMenu.setSelected(AppPreferences.mouseTagsDeactivation);
        mouseTagsDeactivationMenu.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the preference is toggled; no view is refreshed for this setting.
                AppPreferences.mouseTagsDeactivation = !AppPreferences.mouseTagsDeactivation;
            }
        });

        tagsItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("LIST TAGS"));
        tagsItem.setName("MenuTransTagsListTags");
        ks = KeyPreferences.getKeyStroke("k17");
        if (ks != null) {
            tagsItem.setAccelerator(ks);
        }
        tagsItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Places the tags popup from the frame size and position. For a 1200x800 frame at
                // (100, 50): w = 600, x = 600 - 300 + 100 = 400, y = 400 + 50 = 450.
                Dimension frmSize = topui.getSize();
                Point loc = topui.getLocation();
                int w = frmSize.width/2;
                int x = w-(w/2) + loc.x;
                int y = frmSize.height/2 + loc.y;
                topui.getTargetView().showTagsPopUp(topui, x, y);
            }
        });
        
        currentTagItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER CURRENT TAG"));
        currentTagItem.setName("MenuTransTagsTransferCurrentTag");
        ks = KeyPreferences.getKeyStroke("k18");
        if (ks != null) {
            currentTagItem.setAccelerator(ks);
        }
        currentTagItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getTargetView().transferCurrentTag();
            }
        });
        
        JCheckBoxMenuItem autoTransferTagsMenuItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("AUTOMATIC TRANSFER OF REMAINING TAGS"));
        autoTransferTagsMenuItem.setName("MenuTransTagsAutoTransferRemainingTags");
        autoTransferTagsMenuItem.setSelected(AppPreferences.autoTransferTags);
        autoTransferTagsMenuItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the preference is toggled; it takes effect wherever
                // AppPreferences.autoTransferTags is next read.
                AppPreferences.autoTransferTags = !AppPreferences.autoTransferTags;
            }
        }); 
        
        mergeNeighboringMenu = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("MERGE ADJACENT TAGS"));
        mergeNeighboringMenu.setName("MenuTransTagsMergeAdjacentTags");
        ks = KeyPreferences.getKeyStroke("k105");
        if (ks != null) {
            mergeNeighboringMenu.setAccelerator(ks);
        }
        mergeNeighboringMenu.setSelected(AppPreferences.mergeNeighboringTags);
        mergeNeighboringMenu.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // After flipping the flag, the current unit is reopened with edit("#" + index) so
                // it is redrawn with the new setting; with unit 12 open the call is edit("#12").
                // getCurrenTUIndex returns -1 when no unit is open, and then nothing is redrawn.
                AppPreferences.mergeNeighboringTags = !AppPreferences.mergeNeighboringTags;
                Project p = topui.getProjectView().getProject();
                if (p != null) {
                    int i = p.getCurrenTUIndex();
                    if (i != -1) {
                        p.edit("#" + Integer.toString(i));
                    }
                }
            }
        });
        
        hideBoundaryTagsMenu = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("HIDE SEGMENT BOUNDARY TAGS"));
        hideBoundaryTagsMenu.setName("MenuTransTagsHideSegmentBoundaryTags");
        ks = KeyPreferences.getKeyStroke("k104");
        if (ks != null) {
            hideBoundaryTagsMenu.setAccelerator(ks);
        }
        hideBoundaryTagsMenu.setSelected(AppPreferences.hideBoundaryTags);
        hideBoundaryTagsMenu.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same redraw by reopening the current unit as the merge toggle above, including
                // the -1 check.
                AppPreferences.hideBoundaryTags = !AppPreferences.hideBoundaryTags;
                Project p = topui.getProjectView().getProject();
                if (p != null) {
                    int i = p.getCurrenTUIndex();
                    if (i != -1) {
                        p.edit("#" + Integer.toString(i));
                    }
                }
            }
        });
        
        hideTagDetailsMenu = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("HIDE TAG DETAILS"));
        hideTagDetailsMenu.setName("MenuTransTagsHideDetails");
        ks = KeyPreferences.getKeyStroke("k97");
        if (ks != null) {
            hideTagDetailsMenu.setAccelerator(ks);
        }
        hideTagDetailsMenu.setSelected(AppPreferences.hideTagDetails);
        hideTagDetailsMenu.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Unlike the two toggles above, this one refreshes the current Workflow's source
                // and target panes in place instead of reopening the unit; tag details affect both
                // panes.
                AppPreferences.hideTagDetails = !AppPreferences.hideTagDetails;
                getWorkflowManager().getWorkflow().refreshSourcePane();
                getWorkflowManager().getWorkflow().refreshTargetPane();
            }
        });
        
        hideAllTagsMenu = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("HIDE SOURCE SEGMENT TAGS"));
        hideAllTagsMenu.setName("MenuTransTagsHideSourceSegmentTags");
        hideAllTagsMenu.setSelected(AppPreferences.hideAllTags);
        hideAllTagsMenu.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Hiding source segment tags changes only the source pane, so only it is
                // refreshed.
                AppPreferences.hideAllTags = !AppPreferences.hideAllTags;
                getWorkflowManager().getWorkflow().refreshSourcePane();
            }
        });
        
        tagsMenu.add(mouseTagsMenu);
        tagsMenu.add(mouseTagsDeactivationMenu);
        tagsMenu.add(tagsItem);
        tagsMenu.add(currentTagItem);
        tagsMenu.add(autoTransferTagsMenuItem);

        // The separator splits tag placement commands from tag display toggles.
        tagsMenu.addSeparator();
        tagsMenu.add(hideTagDetailsMenu);
        tagsMenu.add(hideBoundaryTagsMenu);
        tagsMenu.add(mergeNeighboringMenu);
        tagsMenu.add(hideAllTagsMenu);
        
        actionMenu.add(tagsMenu);
        
        actionMenu.addSeparator();
        
        JMenu jumpMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("SKIP"));
        jumpMenu.setName("MenuTransJump");
        
        // Each Skip item copies isSelected() of its check box into its AppPreferences flag, so
        // after every click the flag equals the visible check state.
        JCheckBoxMenuItem skipTranslatedItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSLATED SEGMENTS"));
        skipTranslatedItem.setName("MenuTransJumpTranslatedSegs");
        skipTranslatedItem.setSelected(AppPreferences.skipTranslated);
        skipTranslatedItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipTranslated = item.isSelected();
            }
        });

        JCheckBoxMenuItem repeatItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("REPEATED SEGMENTS"));
        repeatItem.setName("MenuTransJumpRepeatedSegs");
        repeatItem.setSelected(AppPreferences.skipRepetions);
        repeatItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipRepetions = item.isSelected();
            }
        });

        JCheckBoxMenuItem noLettersItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("SEGMENTS WITH NO LETTERS"));
        noLettersItem.setName("MenuTransJumpSegsWithNoLetters");
        noLettersItem.setSelected(AppPreferences.skipNoLetters);
        noLettersItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipNoLetters = item.isSelected();
            }
        });
        
        JCheckBoxMenuItem numberItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("NUMBERS"));
        numberItem.setName("MenuTransJumpNumbers");
        numberItem.setSelected(AppPreferences.skipNumbers);
        numberItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipNumbers = item.isSelected();
            }
        });
        
        JCheckBoxMenuItem checkedItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("CHECKED SEGMENTS"));
        checkedItem.setName("MenuTransJumpChecked");
        checkedItem.setSelected(AppPreferences.skipReviewed);
        checkedItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipReviewed = item.isSelected();
            }
        });

        JCheckBoxMenuItem lockedItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("LOCKED SEGMENTS"));
        lockedItem.setName("MenuTransJumpLocked");
        lockedItem.setSelected(AppPreferences.skipLocked);
        lockedItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipLocked = item.isSelected();
            }
        });
                
        JCheckBoxMenuItem perfectItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("EXACT MEMORY MATCHES"));
        perfectItem.setName("MenuTransJumpExactMemoryMatches");
        perfectItem.setSelected(AppPreferences.skipPerfectMatches);
        perfectItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipPerfectMatches = item.isSelected();
            }
        });
        
        JCheckBoxMenuItem fuzzyItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("AUTOTRANSLATION AND FUZZY MATCHES"));
        fuzzyItem.setName("MenuTransJumpAutoAssemblingAndFuzzyMatches");
        fuzzyItem.setSelected(AppPreferences.skipAutoMatches);
        fuzzyItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipAutoMatches = item.isSelected();
            }
        });
        
        JCheckBoxMenuItem noMatchItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("NO MATCHES"));
        noMatchItem.setName("MenuTransJumpNoMatches");
        noMatchItem.setSelected(AppPreferences.skipNoMatches);
        noMatchItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                AppPreferences.skipNoMatches = item.isSelected();
            }
        });
        
        jumpMenu.add(skipTranslatedItem);
        jumpMenu.add(repeatItem);
        jumpMenu.add(noLettersItem);
        jumpMenu.add(numberItem);
        
        // Separator between the content-based skip options above and the status- and match-based
        // ones below.
        jumpMenu.addSeparator();
        
        jumpMenu.add(checkedItem);
        jumpMenu.add(lockedItem);
        jumpMenu.add(perfectItem);
        jumpMenu.add(fuzzyItem);
        jumpMenu.add(noMatchItem);

        actionMenu.add(jumpMenu);

        actionMenu.addSeparator();

        addTermMemoryItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ADD FRAGMENT TO MEMORY"));
        addTermMemoryItem.setName("MenuTransAddFragmentToMemory");
	ficon = FontIcon.of(MaterialDesign.MDI_COFFEE, addTermMemoryItem.getFont().getSize(), addTermMemoryItem.getForeground());
	addTermMemoryItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k26");
        if (ks != null) {
            addTermMemoryItem.setAccelerator(ks);
        }
        addTermMemoryItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // With skipTermWindowShortcut set, the fragment goes straight into memory through
                // MemoryView.addPhraseDirectToMemory; otherwise addPhraseToMemory() opens
                // newMemoryEntry.
                if (AppPreferences.skipTermWindowShortcut) {
                    MemoryView mv = topui.getMemoryView();
                    mv.addPhraseDirectToMemory();
                } else {
                    addPhraseToMemory();
                }
            }
        });
        actionMenu.add(addTermMemoryItem);

        addTermResourceItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ADD TERM TO GLOSSARY"));
        addTermResourceItem.setName("MenuTransAddTermToGlossary");
	ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, addTermResourceItem.getFont().getSize(), addTermResourceItem.getForeground());
	addTermResourceItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k27");
        if (ks != null) {
            addTermResourceItem.setAccelerator(ks);
        }
        addTermResourceItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same shortcut preference as the memory item: the direct glossary path skips the
                // entry window, the other opens addTermToGlossaries.
                if (AppPreferences.skipTermWindowShortcut) {
                    addDirectEntryToGlossary();
                } else {
                    addEntryToGlossary();
                }
            }
        });
        actionMenu.add(addTermResourceItem);

        actionMenu.addSeparator();
        
        altTranslationItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ALTERNATIVE TRANSLATION"));
        altTranslationItem.setName("MenuTransAlternativeTranslation");
        ks = KeyPreferences.getKeyStroke("k28");
        if (ks != null) {
            altTranslationItem.setAccelerator(ks);
        }
        altTranslationItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Alternative translation, note and bookmark commands all act on the open Project
                // and do nothing when no project is loaded.
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    project.createAltTrans();
                }
            }
        });
        actionMenu.add(altTranslationItem);

        noteItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("ADD SEGMENT NOTE"));
        noteItem.setName("MenuTransAddSegmentNote");
	ficon = FontIcon.of(MaterialDesign.MDI_COMMENT, noteItem.getFont().getSize(), noteItem.getForeground());
	noteItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k29");
        if (ks != null) {
            noteItem.setAccelerator(ks);
        }
        noteItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    project.createNote();
                }
            }
        });
        actionMenu.add(noteItem);
        
        bookmarkItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("BOOKMARK SEGMENT"));
        bookmarkItem.setName("MenuTransBookmarkSegment");
	ficon = FontIcon.of(MaterialDesign.MDI_BOOKMARK, bookmarkItem.getFont().getSize(), bookmarkItem.getForeground());
	bookmarkItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k30");
        if (ks != null) {
            bookmarkItem.setAccelerator(ks);
        }
        bookmarkItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    project.toggleBookmark();
                }
            }
        });
        actionMenu.add(bookmarkItem);
    }
    
    /**
     * Builds the Translate menu: fragment translation and AI talk, memory match listing and
     * insertion, the transfer commands, phrase suggestion, and project-wide exact and preliminary
     * matching. The transfer items for optional services are always constructed, but each is
     * placed in the menu only when its AppPreferences setting is not -1.
     */
    private void setTranslationMenu() {

        translateMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSLATE"));

        translateSegmentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSLATE SELECTED FRAGMENT"));
        translateSegmentItem.setName("MenuTransTranslateSelectedFragment");
	FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TRANSLATE, translateSegmentItem.getFont().getSize(), translateSegmentItem.getForeground());
	translateSegmentItem.setIcon(ficon);
        KeyStroke ks = KeyPreferences.getKeyStroke("k25");
        if (ks != null) {
            translateSegmentItem.setAccelerator(ks);
        }
        translateSegmentItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // translate() picks the pane and text to look up based on the active resource tab
                // and selection; see that method.
                translate();
            }
        });
        translateMenu.add(translateSegmentItem);
        
        talkToAIItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TALK TO AI"));
        talkToAIItem.setName("MenuTransTalkToAI");
        ks = KeyPreferences.getKeyStroke("k122");
        if (ks != null) {
            talkToAIItem.setAccelerator(ks);
        }
        talkToAIItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().speakToAI();
            }
        });
        translateMenu.add(talkToAIItem);
        
        translateMenu.addSeparator();

        machineItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("LIST AUTOASSEMBLING AND FUZZY MATCHES"));
        machineItem.setName("MenuTransSegMatchesListAutoAssemblingAndFuzzyMatches");
        ks = KeyPreferences.getKeyStroke("k12");
        if (ks != null) {
            machineItem.setAccelerator(ks);
        }
        machineItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The two list commands open popups from the MemoryView; the three items after
                // them insert the first, second and third ranked fuzzy match, and AUTOMATIC MATCH
                // inserts the auto-translation.
                topui.getMemoryView().showAutoTranslationPopUp();
            }
        });
        translateMenu.add(machineItem);

        subsegmentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("LIST SUBSEGMENT MATCHES"));
        subsegmentItem.setName("MenuTransSegMatchesListSubsegmentMatches");
        ks = KeyPreferences.getKeyStroke("k11");
        if (ks != null) {
            subsegmentItem.setAccelerator(ks);
        }
        subsegmentItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getMemoryView().showAutoMatchesPopUp();
            }
        });
        translateMenu.add(subsegmentItem);

        firstFuzzyItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("BEST FUZZY MATCH 1"));
        firstFuzzyItem.setName("MenuTransSegMatchesInsertFuzzy1");
        ks = KeyPreferences.getKeyStroke("k7");
        if (ks != null) {
            firstFuzzyItem.setAccelerator(ks);
        }
        firstFuzzyItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getMemoryView().insertFuzzyMatchOne();
            }
        });
        translateMenu.add(firstFuzzyItem);

        secondFuzzyItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("BEST FUZZY MATCH 2"));
        secondFuzzyItem.setName("MenuTransSegMatchesInsertFuzzy2");
        ks = KeyPreferences.getKeyStroke("k8");
        if (ks != null) {
            secondFuzzyItem.setAccelerator(ks);
        }
        secondFuzzyItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getMemoryView().insertFuzzyMatchTwo();
            }
        });
        translateMenu.add(secondFuzzyItem);

        thirdFuzzyItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("BEST FUZZY MATCH 3"));
        thirdFuzzyItem.setName("MenuTransSegMatchesInsertFuzzy3");
        ks = KeyPreferences.getKeyStroke("k9");
        if (ks != null) {
            thirdFuzzyItem.setAccelerator(ks);
        }
        thirdFuzzyItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getMemoryView().insertFuzzyMatchThree();
            }
        });
        translateMenu.add(thirdFuzzyItem);

        autoMatchItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("AUTOMATIC MATCH"));
        autoMatchItem.setName("MenuTransSegMatchesInsertAutoAssembling");
        ks = KeyPreferences.getKeyStroke("k10");
        if (ks != null) {
            autoMatchItem.setAccelerator(ks);
        }
        autoMatchItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getMemoryView().insertAutotranslation();
            }
        });        
        translateMenu.add(autoMatchItem);
        
        JCheckBoxMenuItem menuAAPopupBox = new JCheckBoxMenuItem();
        menuAAPopupBox.setSelected(AppPreferences.popupAutoassemblingPanel);
        menuAAPopupBox.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("POP UP AUTO-ASSEMBLING PANEL"));
        // The listener writes the flag on both select and deselect events, so it always follows
        // the check box.
        menuAAPopupBox.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.popupAutoassemblingPanel = true;                    
                } else {
                    AppPreferences.popupAutoassemblingPanel = false;
                }
            }
        });
        translateMenu.add(menuAAPopupBox);

        transferSourceItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER SOURCE"));
        transferSourceItem.setName("TransferToTargetSegmentPane");
	ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, transferSourceItem.getFont().getSize(), transferSourceItem.getForeground());
	transferSourceItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k13");
        if (ks != null) {
            transferSourceItem.setAccelerator(ks);
        }
        transferSourceItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // transferSegment copies source text into the target pane; the selection rules are
                // described at that method.
                transferSegment();
            }
        });

        transferWebMTItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER MT FROM WEB PAGE"));
        transferWebMTItem.setName("MenuTransTransferWebMT");
	ficon = FontIcon.of(MaterialDesign.MDI_ARROW_UP_BOLD, transferWebMTItem.getFont().getSize(), transferWebMTItem.getForeground());
	transferWebMTItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k110");
        if (ks != null) {
            transferWebMTItem.setAccelerator(ks);
        }
        transferWebMTItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                topui.getResourceView().transferMTFormWebPage();
            }
        });
        
        transferAIItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER CT-L1 TRANSLATION"));
        transferAIItem.setName("MenuTransTransferAI");
        ks = KeyPreferences.getKeyStroke("k120");
        if (ks != null) {
            transferAIItem.setAccelerator(ks);
        }
        transferAIItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // The call is skipped when getCTLinguist returns null; apply receives false as do
                // all transfer items below.
                CTLinguist gpt = topui.getResourceView().getCTLinguist();
                if (gpt != null) {
                    gpt.apply(false);
                }
            }
        });
        
        transferDeepLItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER DEEPL MT"));
        transferDeepLItem.setName("MenuTransTransferDeepLMT");
        ks = KeyPreferences.getKeyStroke("k111");
        if (ks != null) {
            transferDeepLItem.setAccelerator(ks);
        }
        transferDeepLItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Each transfer item fetches one object from the resource view, getMT6 here, and
                // calls apply(false) only when the getter returns non-null. The items below repeat
                // this with getMT, getMT2, getMT7, getMT8, getMT3 and getMT5.
                MT mt = topui.getResourceView().getMT6();
                if (mt != null) {
                    mt.apply(false);
                }
            }
        });
        
        transferGTItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER GOOGLE MT"));
        transferGTItem.setName("MenuTransTransferGoogleMT");
        ks = KeyPreferences.getKeyStroke("k14");
        if (ks != null) {
            transferGTItem.setAccelerator(ks);
        }
        transferGTItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                MT mt = topui.getResourceView().getMT();
                if (mt != null) {
                    mt.apply(false);
                }
            }
        });
        
        transferBingItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER MICROSOFT MT"));
        transferBingItem.setName("MenuTransTransferMicrosoftMT");
        ks = KeyPreferences.getKeyStroke("k15");
        if (ks != null) {
            transferBingItem.setAccelerator(ks);
        }
        transferBingItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                MT mt = topui.getResourceView().getMT2();
                if (mt != null) {
                    mt.apply(false);
                }
            }
        });        
        
        transferWatsonItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER IBM WATSON MT"));
        transferWatsonItem.setName("MenuTransTransferIBMWatsonMT");
        ks = KeyPreferences.getKeyStroke("k114");
        if (ks != null) {
            transferWatsonItem.setAccelerator(ks);
        }
        transferWatsonItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                MT mt = topui.getResourceView().getMT7();
                if (mt != null) {
                    mt.apply(false);
                }
            }
        });
        
        transferAmazonItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER AMAZON TRANSLATE MT"));
        transferAmazonItem.setName("MenuTransTransferAmazonTranslateMT");
        ks = KeyPreferences.getKeyStroke("k117");
        if (ks != null) {
            transferAmazonItem.setAccelerator(ks);
        }
        transferAmazonItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                MT mt = topui.getResourceView().getMT8();
                if (mt != null) {
                    mt.apply(false);
                }
            }
        });        
        
        transferMyMemoryItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER MYMEMORY MT"));
        transferMyMemoryItem.setName("MenuTransTransferMyMemoryMT");
        ks = KeyPreferences.getKeyStroke("k16");
        if (ks != null) {
            transferMyMemoryItem.setAccelerator(ks);
        }
        transferMyMemoryItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                MT mt = topui.getResourceView().getMT3();
                if (mt != null) {
                    mt.apply(false);
                }
            }
        });
        
        transferYandexItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("TRANSFER YANDEX MT"));
        transferYandexItem.setName("MenuTransTransferYandexMT");
        ks = KeyPreferences.getKeyStroke("k98");
        if (ks != null) {
            transferYandexItem.setAccelerator(ks);
        }
        transferYandexItem.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                MT mt = topui.getResourceView().getMT5();
                if (mt != null) {
                    mt.apply(false);
                }
            }
        });
       
        translateMenu.addSeparator();
        
        translateMenu.add(transferSourceItem);
        translateMenu.add(transferWebMTItem);
        // Optional transfer items are added in this fixed order, each only when its AppPreferences
        // setting is not -1. For example, with only mt and mt3 set to other values, the menu shows
        // source transfer, web transfer, then the getMT item and the getMT3 item.
        if (AppPreferences.aiServices != -1) {
            translateMenu.add(transferAIItem);
        }
        if (AppPreferences.mt6 != -1){
            translateMenu.add(transferDeepLItem);
        }  
        if (AppPreferences.mt != -1){
            translateMenu.add(transferGTItem);
        }
        if (AppPreferences.mt2 != -1){
            translateMenu.add(transferBingItem);
        }
        if (AppPreferences.mt7 != -1){
            translateMenu.add(transferWatsonItem);
        }
        if (AppPreferences.mt8 != -1){
            translateMenu.add(transferAmazonItem);
        }
        if (AppPreferences.mt5 != -1){
            translateMenu.add(transferYandexItem);
        }
        if (AppPreferences.mt3 != -1){
            translateMenu.add(transferMyMemoryItem);
        }  

        translateMenu.addSeparator();

        menuItemAutoComplete = new JMenuItem();
        menuItemAutoComplete.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                .getString("SUGGEST PHRASE"));
        menuItemAutoComplete.setName("MenuTransSuggestPhrase");
        ks = KeyPreferences.getKeyStroke("k70");
        if (ks != null) {
            menuItemAutoComplete.setAccelerator(ks);
        }
        menuItemAutoComplete.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                // Phrase suggestion goes to the source view's Prompter and is skipped when that
                // returns null.
                Prompter ac = topui.getSourceView().getPrompter();
                if (ac != null) {
                    ac.autoSuggestExplicit();
                }
            }
        });
        translateMenu.add(menuItemAutoComplete);
        
        translateMenu.addSeparator();
              
        JMenuItem autoTranslateProjectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("INSERT EXACT MATCHES"));
        autoTranslateProjectItem.setName("MenuTransInsertAllExactMatches");
        autoTranslateProjectItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Project-wide commands go through the helper methods below, which each create a
                // TranslationHandler on the event thread.
                autotranslateAllSegments();
            }
        });
        translateMenu.add(autoTranslateProjectItem);

        JMenuItem pretranslateDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("PRELIMINARY MATCHING FROM CURRENT SEGMENT"));
        pretranslateDocumentItem.setName("MenuTransPreTranslateFromCurrentSegment");
        pretranslateDocumentItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pretranslateFromCurrentSegment();
            }
        });
        translateMenu.add(pretranslateDocumentItem);

        JMenuItem pretranslateAllProjectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("PRELIMINARY MATCHING ALL SEGMENTS"));
        pretranslateAllProjectItem.setName("MenuTransPreTranslateAllSegments");
        pretranslateAllProjectItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // true covers all segments and false only untranslated ones, as the two menu
                // labels state.
                pretranslateAllSegments(true);
            }
        });
        translateMenu.add(pretranslateAllProjectItem);

        JMenuItem pretranslateUntranslatedProjectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("PRELIMINARY MATCHING UNTRANSLATED SEGMENTS"));
        pretranslateUntranslatedProjectItem.setName("MenuTransPreTranslateUntranslatedSegs");
        pretranslateUntranslatedProjectItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                pretranslateAllSegments(false);
            }
        });        
        translateMenu.add(pretranslateUntranslatedProjectItem);
    }

    /**
     * Ends a work session: stops the autopilot timer if autopilot is on, then for supported XLIFF
     * projects offers QA, export or finalize, or cancel in one dialog. When the XLIFF is null, or
     * is neither external-tool nor flagged isCafeTranXLIFF, the method returns after the timer
     * step with no dialog.
     */
    public void end() {
        if (AppPreferences.autopilot) {
            WorkflowManager manager = getWorkflowManager();
            if (manager != null) {
                manager.stopTimer();
            }
        }
                
        // SDLProject is set for XLIFF marked isExternalToolXLIFF; that check runs first, so it
        // wins over isCafeTranXLIFF and swaps export wording for finalize wording.
        boolean SDLProject = false;
        Project project = topui.getProjectView().getProject();
        XLIFF xliff = project.getXLIFF();
        if (xliff == null) {
            return;
        } else if (xliff.isExternalToolXLIFF) {
            SDLProject = true;
        } else if ((!xliff.isCafeTranXLIFF)) {
            return;
        }
        
        String exportCommand;
        String message;
        String title;
        
        // glue projects are later exported whole through exportAll, others through export for the
        // current document; the labels chosen here match that later branch.
        if (project.glue) {
            if (SDLProject) {
                exportCommand = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("FINALIZE PROJECT");
                message = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("FINALIZE PROJECT");
                title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("FINALIZE");
            } else {
                exportCommand = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("EXPORT ALL DOCUMENTS");
                message = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("CREATE TRANSLATED FILES");
                title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("EXPORT");
            }            
        } else {
            if (SDLProject) {
                exportCommand = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("FINALIZE PROJECT");
                message = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("FINALIZE PROJECT");
                title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("FINALIZE");
            } else {
                exportCommand = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("EXPORT CURRENT DOCUMENT");
                message = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("CREATE TRANSLATED FILE");
                title = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("EXPORT");
            }
            
        }

        // The first button either offers QA or, while a QA filter workflow is active, offers to
        // stop it; the wording also depends on SDLProject.
        String QAquestion;
        if (project.isQAFilterWorkflow()) {
            if (SDLProject) {
                QAquestion = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP QA");       
            } else {
                QAquestion = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STOP QA BEFORE EXPORT?");
            }
        } else if (SDLProject) {
            QAquestion = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("QA");
        } else {
            QAquestion = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PERFORM QA BEFORE EXPORT?");
        }

        // Button order sets the return codes: 0 is the QA button, 1 the export or finalize button,
        // 2 cancel. exportCommand is also passed as the initially selected option.
        String[] options = {       
            QAquestion, 
            exportCommand, 
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CANCEL END")
        };
        
        // The icon is sized from translateSegmentItem's font, which setTranslationMenu creates
        // during construction.
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TRANSFER, translateSegmentItem.getFont().getSize() + 4, Colors.getIconsColor());

        int i = JOptionPane.showOptionDialog(topui,
            message,
            title,
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            ficon,
            options,
            exportCommand);
        // Example: glue false, not SDLProject, no QA filter. Button 0 opens the check-all QA
        // dialog, button 1 calls export(). Cancel (2) and closing the dialog (CLOSED_OPTION, -1)
        // do nothing.
        if (i == 0) {
            if (!project.isQAFilterWorkflow()) {
                topui.getQAView().showCheckAllDialog();
            } else {
                topui.resetSegmentsFilter();
            }            
        } else if (i == 1) {
            if (!project.glue) {
                export();
            } else {
                exportAll(false);
            }
        } 
    }
    
    /**
     * Exports the segments to a bilingual .docx chosen by the user, with notes when asked. The
     * start folder and suggested name are worked out first on the calling thread; the chooser then
     * runs on the JavaFX thread when JavaFX is ready, otherwise a Swing JFileChooser is shown, and
     * in both branches the export itself runs on the Swing event thread.
     */
    void exportToExternalView(boolean notes) {
        
        topui.requestFocus();
        
        Project project = topui.getProjectView().getProject();        
        // Start folder precedence: a non-empty exportDirectory; else the folder of the project
        // file if it exists; else projectDirectory; and user.home only when the project has no
        // path.
        String targetDir;
        if ((AppPreferences.exportDirectory != null) 
		&& (AppPreferences.exportDirectory.length() > 0)) {
            targetDir = AppPreferences.exportDirectory;
        } else {
            String projectPath = project.getProjectPath();
            if (projectPath != null) {
                File f = new File(projectPath);
                 if (f.exists()) {
                        targetDir = f.getParent();
                 } else {
                        targetDir = AppPreferences.projectDirectory;
                 }
            } else {
                 targetDir = System.getProperty("user.home");
            }
        }        
        XLIFF xliff = project.getXLIFF();
        TMX tmx = project.getTMX();
        final String targetName;
        if (xliff != null) {
            String fname = null;
            // Naming: one file or a glue project gives "Bilingual_" + project name + ".docx".
            // Otherwise the current file's short name is used, with ".docx" added unless already
            // present: "manual.odt" becomes "Bilingual_manual.odt.docx", "manual.docx" becomes
            // "Bilingual_manual.docx".
            if ((xliff.getFiles().size() == 1) || (project.glue)) {
                fname = "Bilingual_" + project.getName() + ".docx";
            } else {
                XliffFile xfile = xliff.getCurrentFile();
                if (xfile != null) {
                    String shortName = xfile.getShortName();
                    if ((shortName != null) && (shortName.length() > 0)) {
                        if (shortName.endsWith(".docx")) {
                            fname = "Bilingual_" + shortName;
                        } else {
                            fname = "Bilingual_" + shortName + ".docx";
                        }
                    }
                }
            }
            // No current file or an empty short name falls back to the project-named file.
            if (fname == null) {
                targetName = "Bilingual_" + project.getName() + ".docx";
            } else {
                targetName = fname;
            }
        } else {
            // A project without XLIFF but with TMX still gets a project-named file; with neither
            // there is nothing to export and no dialog appears.
            if (tmx != null) {
                targetName = "Bilingual_" + project.getName() + ".docx";
            } else {
                return;
            }
        }
        
        if (AppPreferences.isJavaFXReady()) {
            // FileChooser is a JavaFX class and is used on the JavaFX application thread, hence
            // runLater; it is shown with no owner window.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {                  
                    try {
                        final FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                .getString("SAVE TARGET DOCUMENT AS..."));
                        // The suggested folder is applied only if it exists, is a directory and is
                        // readable, otherwise the chooser keeps its own default.
                        if (targetDir != null) {
                            File f = new File(targetDir);
                            if ((f.exists()) && (f.isDirectory()) && (f.canRead())) {
                                fileChooser.setInitialDirectory(f);
                            }
                        }
                        if (targetName != null) {
                            fileChooser.setInitialFileName(targetName);
                        }
                        File file = fileChooser.showSaveDialog(null);
                        if (file != null) {
                            // The chosen folder becomes exportDirectory before the export runs, so
                            // the next dialog starts there even if this export fails.
                            AppPreferences.exportDirectory = file.getParent();
                            // The export touches Swing panes and dialogs, so it is handed back to
                            // the event dispatch thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    boolean success = manager.exportSegmentsToWord(file.getPath(), notes);                                    
                                    if (success) {
                                        project.saveProject(false);  
                                        // For an XLIFF not flagged isCafeTranXLIFF the user is
                                        // told the bilingual document will not be imported back;
                                        // importFromExternalView refuses such projects.
                                        if (xliff != null && !xliff.isCafeTranXLIFF) {
                                            JOptionPane.showMessageDialog(topui, ResourceBundle
                                                    .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                    .getString("EXPORT FROM EXTERNAL PROJECT TO BILINGUAL DOCUMENT IS WITHOUT RETURN IMPORTING."));
                                        }
                                        // Without Desktop support the file or folder cannot be
                                        // opened, so a plain completion message replaces the
                                        // open-document dialog.
                                        if (!Desktop.isDesktopSupported()) {
                                            JOptionPane.showMessageDialog(topui, ResourceBundle
                                                    .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                    .getString("EXPORT COMPLETED"));
                                        } else {
                                            showExportCompleteDialog(file);
                                        }
                                    }                                
                                }
                            });
                        }
                    } catch (Exception ex) {
                        // Exceptions from the JavaFX chooser are reported by message, and the
                        // dialog is posted to the Swing thread because JOptionPane belongs to
                        // Swing.
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });  
                    }
                }
             });         
        } else {
            JFileChooser jFileChooser = new JFileChooser(targetDir);
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The suggested path joins targetDir, AppPreferences.fs and targetName; it is
            // preselected only when such a file already exists.
            String targetPath = targetDir + AppPreferences.fs + targetName;
            if (targetPath != null) {
                final File targetFile = new File(targetPath);
                if (targetFile.exists()) {
                    jFileChooser.setSelectedFile(targetFile);
                }
            }
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("SAVE TARGET DOCUMENT AS..."));
            jFileChooser.repaint();
            // This Swing branch has no notice about non-importable projects; otherwise it follows
            // the JavaFX branch.
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                final File file = jFileChooser.getSelectedFile();
                final String path = file.getPath();
                AppPreferences.exportDirectory = file.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = manager.exportSegmentsToWord(path, notes); 
                        if (success) {
                            project.saveProject(false);                            
                            if (!Desktop.isDesktopSupported()) {
                                JOptionPane.showMessageDialog(topui, ResourceBundle
                                        .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                        .getString("EXPORT COMPLETED"));
                            } else {
                                showExportCompleteDialog(file);
                            }
                        }
                    }
                });
            }
        }        
    }

    /**
     * Reads translations back from a bilingual document the user picks into the current project.
     * Projects whose XLIFF is not flagged isCafeTranXLIFF are refused with a message; a null XLIFF
     * is let through. On success the view reopens unit 0 through edit("#0"), the project is saved,
     * and a completion message is shown.
     */
    void importFromExternalView() {
        Project project = topui.getProjectView().getProject();
        XLIFF xliff = project.getXLIFF();    
        
        if ((xliff != null) && (!xliff.isCafeTranXLIFF)) {
            JOptionPane.showMessageDialog(topui, ResourceBundle
                    .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("NOT A CAFETRAN PROJECT FILE!"));
            return;
        }
        
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {                  
                    try {
                        final FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                .getString("CHOOSE FILE"));
                        // The chooser starts in exportDirectory when it is a readable directory;
                        // exportToExternalView stores its last save folder there.
                        if ((AppPreferences.exportDirectory != null) 
                                && (AppPreferences.exportDirectory.length() > 0)) {
                            File f = new File(AppPreferences.exportDirectory);
                            if ((f.isDirectory()) && (f.canRead())) {
                                fileChooser.setInitialDirectory(f);
                            }
                        }                        
                        File file = fileChooser.showOpenDialog(null);
                        if (file != null) {
                            // The opened file's folder becomes exportDirectory before the import
                            // runs.
                            AppPreferences.exportDirectory = file.getParent();
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    boolean success = manager.importSegmentsFromWord(file.getPath());
                                    if (success) {
                                        project.edit("#0");
                                        project.saveProject(false);
                                        JOptionPane.showMessageDialog(topui, ResourceBundle
                                                .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                .getString("IMPORT COMPLETED"));
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });  
                    }
                }
            });            
        } else {
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("CHOOSE FILE"));
            jFileChooser.setSelectedFile(new File(""));
            if ((AppPreferences.exportDirectory != null) && (AppPreferences.exportDirectory.length() > 0)) {
                jFileChooser.setCurrentDirectory(new File(AppPreferences.exportDirectory));
            }
            jFileChooser.repaint();
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                final File file = jFileChooser.getSelectedFile();
                final String path = file.getPath();
                // Same order as the JavaFX branch: remember the folder, then import, reopen unit 0
                // and save on the event thread.
                AppPreferences.exportDirectory = file.getParent();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = manager.importSegmentsFromWord(path);
                        if (success) {
                            project.edit("#0");
                            project.saveProject(false);
                            JOptionPane.showMessageDialog(topui, ResourceBundle
                                                .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                .getString("IMPORT COMPLETED"));
                        }
                    }
                });                
            }
        }  
    }
    
    /**
     * Exports every document of the project into a folder the user picks, using
     * TranslatableHandler.autoExport, then saves the project, glossaries and memories.
     * External-tool XLIFF projects never reach the chooser: they are offered to set segments to
     * translated (yes) or only to save (no), and the method returns either way.
     */
    void exportAll(final boolean withNotes) {
        topui.requestFocus();
        
        Project project = topui.getProjectView().getProject();   
        XLIFF xliff = project.getXLIFF();
        if (xliff != null) {
            if (xliff.isExternalToolXLIFF) {
                int i = JOptionPane.showConfirmDialog(topui, 
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                            .getString("SET TRANSLATED STATUS FOR SEGMENTS"), 
                        "Select an Option", 
                        JOptionPane.YES_NO_OPTION);
                // showConfirmDialog returns 0 for yes, 1 for no and -1 when closed; closing takes
                // neither action.
                if (i == 0) {
                    if (topui.getTaskView().setTranslatedStatus()) {
                        JOptionPane.showMessageDialog(topui, "Segments status is set to translated and the translated file is saved.");
                    }
                } else if (i == 1) {
                    topui.getProjectView().saveProject();
                }
                return;
            }
        }
       
        if (AppPreferences.isJavaFXReady()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        final DirectoryChooser fileChooser = new DirectoryChooser();
                        fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                .getString("CHOOSE FOLDER FOR TARGET DOCUMENTS"));
                        // The folder chooser starts in exportDirectory only if sharedExport is on
                        // and that folder is a readable directory; otherwise it falls back to
                        // projectDirectory under the same checks.
                        boolean sharedExportDir = false;
                        if (AppPreferences.sharedExport && ((AppPreferences.exportDirectory != null) 
                                && (AppPreferences.exportDirectory.length() > 0))) {
                            File exf = new File(AppPreferences.exportDirectory);
                            if ((exf.exists()) && (exf.isDirectory()) && (exf.canRead())) {
                                fileChooser.setInitialDirectory(exf);
                                sharedExportDir = true;
                            }
                        }                        
                        if (!sharedExportDir && (AppPreferences.projectDirectory != null)) {
                            File f = new File(AppPreferences.projectDirectory);
                            if ((f.exists()) && (f.isDirectory()) && (f.canRead())) {
                                fileChooser.setInitialDirectory(f);
                            }
                        }
                        File file = fileChooser.showDialog(null);
                        if (file != null) {
                            // exportDirectory is remembered only under sharedExport, unlike
                            // exportToExternalView, which always stores it.
                            if (AppPreferences.sharedExport) {
                                AppPreferences.exportDirectory = file.getPath();
                            }
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // The project is fetched again on the Swing thread, so the
                                    // export uses whichever project is open when this runs.
                                    Project project = topui.getProjectView().getProject();
                                    TranslatableHandler handler = new TranslatableHandler(topui);
                                    boolean success = handler.autoExport(file.getPath(), project, withNotes); 
                                    if (success) {
                                        project.saveProject(false);                            
                                        if (!Desktop.isDesktopSupported()) {
                                            JOptionPane.showMessageDialog(topui, ResourceBundle
                                                    .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                    .getString("EXPORT COMPLETED"));
                                        } else {
                                            showExportCompleteDialog(file);
                                        }
                                        // Glossaries and memories are saved only after a
                                        // successful export, and only once the modal completion
                                        // dialog has closed.
                                        topui.getResourceView().saveGlossaries();
                                        topui.getMemoryView().saveMemories();
                                    }
                                }
                            });
                        }
                    } catch (Exception ex) {
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(topui, s);
                            }
                        });  
                    }
                }
             });           
        } else {
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            File cdir = new File(AppPreferences.projectDirectory);
            if (cdir.exists()) {
                jFileChooser.setCurrentDirectory(cdir);
            } else {
                jFileChooser.setCurrentDirectory(null);
            }
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("CHOOSE FOLDER FOR TARGET DOCUMENTS"));
            jFileChooser.repaint();
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                final File file = jFileChooser.getSelectedFile();
                // A selection that is not an existing directory ends the command with no message.
                if (file.isDirectory()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Project project = topui.getProjectView().getProject();
                            TranslatableHandler handler = new TranslatableHandler(topui);
                            boolean success = handler.autoExport(file.getPath(), project, withNotes); 
                            if (success) {
                                project.saveProject(false);                            
                                if (!Desktop.isDesktopSupported()) {                        
                                    JOptionPane.showMessageDialog(topui, ResourceBundle
                                            .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                            .getString("EXPORT COMPLETED"));
                                } else {
                                    showExportCompleteDialog(file);
                                }
                                topui.getResourceView().saveGlossaries();
                                topui.getMemoryView().saveMemories();
                            }
                        }
                    });                 
                }
            }
        }
    }

    /**
     * Exports the current XLIFF document to a user-chosen path through previewTransDocument. The
     * suggested path comes from the skeleton href or the original attribute, the source and target
     * languages, and the datatype. With no XLIFF, no current file, no header, or neither href nor
     * original, the method returns without a dialog.
     */
    void export() {
        topui.requestFocus();
        
        Project project = topui.getProjectView().getProject();   
        XLIFF xliff = project.getXLIFF();
        String tool;
        if (xliff != null) {
            if (xliff.isExternalToolXLIFF) {
                int i = JOptionPane.showConfirmDialog(topui, 
                        ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                            .getString("SET TRANSLATED STATUS FOR SEGMENTS"), 
                        "Select an Option", 
                        JOptionPane.YES_NO_OPTION);
                if (i == 0) {
                    if (topui.getTaskView().setTranslatedStatus()) {
                        JOptionPane.showMessageDialog(topui, "Segments status is set to translated and the translated file is saved.");
                    }
                } else if (i == 1) {
                    topui.getProjectView().saveProject();
                }
                return;
            }                
            XliffFile xfile = xliff.getCurrentFile();
            if (xfile == null) {
                return;
            }
            tool = xfile.getAttribute("tool-id");
            // A file whose tool-id equals this literal skips the chooser:
            // previewTransDocument(null) runs and a completion message is shown on success.
            if ((tool != null) && (tool.equals("CafeTran-LibreOffice"))){
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = manager.previewTransDocument(null); 
                        if (success) {
                            project.saveProject(false);                            
                            JOptionPane.showMessageDialog(topui, ResourceBundle
                                    .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                    .getString("EXPORT COMPLETED"));
                            topui.getResourceView().saveGlossaries();
                            topui.getMemoryView().saveMemories();
                        }
                    }
                });
                return;
            }
      
            FileHeader h = xfile.getHeader();
            if (h == null) {
                return;
            }
            // href comes from the skeleton's external file when present and non-empty, otherwise
            // from the file's original attribute.
            String href = null;
            Skeleton sk = h.getSkeleton();
            if (sk != null) {
                XMLElement exf = sk.getExternalFile();
                if (exf != null) {
                    href = exf.getAttribute("href");
                }
            }
            String zName = xfile.getAttribute("original");
            if ((href == null) || (href.length() == 0)) {
                href = zName;
            }
            if (href == null) {
                return;
            }
            final String dtype = xfile.getAttribute("datatype");
            File f = new File(href);
            final String target = xfile.getAttribute("target-language");
            final String targetDir;
            final String targetName;
            if (target != null) {
                String source = xfile.getAttribute("source-language");
                String sourceName = f.getName();
                if (source != null) {
                    
                    // Folder precedence: exportDirectory when sharedExport is on and it exists,
                    // else the source file's folder if that file exists, else projectDirectory.
                    File exf = null;                    
                    if (AppPreferences.sharedExport && ((AppPreferences.exportDirectory != null) 
                        && (AppPreferences.exportDirectory.length() > 0))) {
                        exf = new File(AppPreferences.exportDirectory);
                        if (!exf.exists()) {
                            exf = null;
                        }
                    }                    
                    if (exf != null) {
                        targetDir = AppPreferences.exportDirectory;
                    } else if (f.exists()) {
                         targetDir = f.getParent();
                    } else {
                         targetDir = AppPreferences.projectDirectory;
                    }
                        
                    boolean transitFile = false;
                    if ((dtype != null) && (dtype.equals("x-transit_xml"))) {
                        transitFile = true;
                    }
                   
                    // The last "_" + source code in the name is swapped for the target code.
                    // Example: "report_en.docx", source "en", target "de": si = 6, giving
                    // "report_" + "de" + ".docx" = "report_de.docx". For x-transit_xml the code
                    // and its underscore are dropped instead: "report.docx".
                    int si = sourceName.lastIndexOf("_" + source);
                    if (si != -1) {
                        if (!transitFile) {                    
                            targetName = sourceName.substring(0, si+1) + target + sourceName.substring(si+source.length()+1);
                        } else {
                            targetName = sourceName.substring(0, si) + sourceName.substring(si+source.length()+1);
                        }
                    } else {
                        // When "_" + source code is absent, the name is suggested unchanged in
                        // both cases.
                        if (!transitFile) {                         
                            targetName = sourceName;
                        } else {
                            targetName = sourceName;
                        }
                    }                              
                } else {
                     // Missing language attributes leave no suggested name; the chooser starts in
                     // projectDirectory with an empty name.
                     targetDir = AppPreferences.projectDirectory;
                     targetName = null;
                }
            } else {
                targetDir = AppPreferences.projectDirectory;
                targetName = null;
            }
            if (AppPreferences.isJavaFXReady()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {                  
                        try {
                            final FileChooser fileChooser = new FileChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                    .getString("SAVE TARGET DOCUMENT AS..."));
                            if (targetDir != null) {
                                File f = new File(targetDir);
                                if ((f.isDirectory()) && (f.canRead())) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            if (targetName != null) {
                                fileChooser.setInitialFileName(targetName);
                            }
                            File file = fileChooser.showSaveDialog(null);
                            if (file != null) {
                                final String path = file.getPath();                                
                                if (AppPreferences.sharedExport) {
                                    AppPreferences.exportDirectory = file.getParent();
                                }
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean success = manager.previewTransDocument(path);
                                        if (success) {
                                            project.saveProject(false);
                                            // For clipboard and image datatypes the user is told
                                            // to paste the result rather than offered to open a
                                            // file.
                                            if ((dtype != null) && (dtype.equals("x-clipboard") || dtype.equals("x-image"))) {
                                                JOptionPane.showMessageDialog(topui, ResourceBundle
                                                    .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                    .getString("TRANSLATION HAS BEEN EXPORTED TO CLIPBOARD. YOU CAN PASTE IT TO YOUR APPLICATION."));
                                            } else if (!Desktop.isDesktopSupported()) {
                                                JOptionPane.showMessageDialog(topui, ResourceBundle
                                                        .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                        .getString("EXPORT COMPLETED"));
                                            } else {
                                                showExportCompleteDialog(file);
                                            }
                                            topui.getResourceView().saveGlossaries();
                                            topui.getMemoryView().saveMemories();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            final String s = ex.getMessage();
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(topui, s);
                                }
                            });
                        }
                    }
                });               
            } else {
                // The Swing branch starts in targetDir but does not preselect targetName.
                JFileChooser jFileChooser = new JFileChooser(targetDir);
                jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("SAVE TARGET DOCUMENT AS..."));
                jFileChooser.repaint();
                if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                    final File file = jFileChooser.getSelectedFile();
                    final String path = file.getPath();
                    if (AppPreferences.sharedExport) {
                        AppPreferences.exportDirectory = file.getParent();
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = manager.previewTransDocument(path); 
                            if (success) {
                                project.saveProject(false);                            
                                if (!Desktop.isDesktopSupported()) {
                                    JOptionPane.showMessageDialog(topui, ResourceBundle
                                            .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                            .getString("EXPORT COMPLETED"));
                                } else {
                                    showExportCompleteDialog(file);
                                }
                                topui.getResourceView().saveGlossaries();
                                topui.getMemoryView().saveMemories();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Exports the current document with notes through previewTransDocumentWithNotes. External-tool
     * XLIFF files and files with the tool-id literal checked below are refused with a message
     * naming the supported formats. The path logic follows export(), except that exportDirectory
     * is neither used nor updated here; without an XLIFF nothing happens.
     */
    void exportWithNotes() {
        topui.requestFocus();
        
        Project project = topui.getProjectView().getProject();   
        XLIFF xliff = project.getXLIFF();
        String tool;
        if (xliff != null) {
            if (xliff.isExternalToolXLIFF) {
                JOptionPane.showMessageDialog(topui, ResourceBundle
                        .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS"));
                return;
            }                
            XliffFile xfile = xliff.getCurrentFile();
            if (xfile == null) {
                return;
            }
            tool = xfile.getAttribute("tool-id");
            if ((tool != null) && (tool.equals("CafeTran-LibreOffice"))){
                JOptionPane.showMessageDialog(topui, ResourceBundle
                        .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("EXPORT WITH NOTES ONLY TO MS WORD, WRITER AND CALC DOCUMENTS"));
                return;
            }            
            FileHeader h = xfile.getHeader();
            if (h == null) {
                return;
            }
            String href = null;
            Skeleton sk = h.getSkeleton();
            if (sk != null) {
                XMLElement exf = sk.getExternalFile();
                if (exf != null) {
                    href = exf.getAttribute("href");
                }
            }
            String zName = xfile.getAttribute("original");
            if ((href == null) || (href.length() == 0)) {
                href = zName;
            }
            if (href == null) {
                return;
            }
            File f = new File(href);
            final String target = xfile.getAttribute("target-language");
            final String targetDir;
            final String targetPath;
            final String targetName;
            if (target != null) {
                String source = xfile.getAttribute("source-language");
                String sourceName = f.getName();
                if (source != null) {
                    if (f.exists()) {
                         targetDir = f.getParent();
                    } else {
                         targetDir = AppPreferences.projectDirectory;
                    }
                    boolean transitFile = false;
                    String dtype = xfile.getAttribute("datatype");
                    if ((dtype != null) && (dtype.equals("x-transit_xml"))) {
                        transitFile = true;
                    }
                    // Same language-code swap as in export(). When the code is not found, the
                    // Swing chooser preselects targetDir, fs and target + "_" + name, for example
                    // "de_report.docx", while the JavaFX chooser is offered the plain source name.
                    int si = sourceName.lastIndexOf("_" + source);
                    if (si != -1) {
                        if (!transitFile) {                    
                            targetName = sourceName.substring(0, si+1) + target + sourceName.substring(si+source.length()+1);
                        } else {
                            targetName = sourceName.substring(0, si) + sourceName.substring(si+source.length()+1);
                        }
                        targetPath = targetDir + AppPreferences.fs + targetName;
                    } else {
                        if (!transitFile) {                         
                            targetPath = targetDir + AppPreferences.fs + target + "_" + sourceName;
                            targetName = sourceName;
                        } else {
                            targetPath = targetDir + AppPreferences.fs + sourceName;
                            targetName = sourceName;
                        }
                    }                              
                } else {
                     targetDir = AppPreferences.projectDirectory;
                     targetPath = null;
                     targetName = null;
                }
            } else {
                targetDir = AppPreferences.projectDirectory;
                targetPath = null;
                targetName = null;
            }
            if (AppPreferences.isJavaFXReady()) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {                  
                        try {
                            final FileChooser fileChooser = new FileChooser();
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                    .getString("SAVE TARGET DOCUMENT AS..."));
                            if (targetDir != null) {
                                File f = new File(targetDir);
                                if ((f.isDirectory()) && (f.canRead())) {
                                    fileChooser.setInitialDirectory(f);
                                }
                            }
                            if (targetName != null) {
                                fileChooser.setInitialFileName(targetName);
                            }
                            File file = fileChooser.showSaveDialog(null);
                            if (file != null) {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success always ends with a plain completion message
                                        // here, never the open-document dialog.
                                        boolean success = manager.previewTransDocumentWithNotes(file.getPath()); 
                                        if (success) {
                                            project.saveProject(false);                            
                                            JOptionPane.showMessageDialog(topui, ResourceBundle
                                                    .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                                    .getString("EXPORT COMPLETED"));
                                            topui.getResourceView().saveGlossaries();
                                            topui.getMemoryView().saveMemories();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            final String s = ex.getMessage();
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(topui, s);
                                }
                            });
                        }
                    }
                });
            } else {
                JFileChooser jFileChooser = new JFileChooser(targetDir);
                jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                if (targetPath != null) {
                    final File targetFile = new File(targetPath);
                    jFileChooser.setSelectedFile(targetFile);
                }
                jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                        .getString("SAVE TARGET DOCUMENT AS..."));
                jFileChooser.repaint();
                if (JFileChooser.APPROVE_OPTION == jFileChooser.showSaveDialog(topui)) {
                    final File file = jFileChooser.getSelectedFile();
                    final String path = file.getPath();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            boolean success = manager.previewTransDocumentWithNotes(path); 
                            if (success) {
                                project.saveProject(false);                            
                                JOptionPane.showMessageDialog(topui, ResourceBundle
                                        .getBundle("translator/Bundle", AppPreferences.getUserLocale())
                                        .getString("EXPORT COMPLETED"));
                                topui.getResourceView().saveGlossaries();
                                topui.getMemoryView().saveMemories();
                            }
                        }
                    });
                }
            }
        }
    }
 
    /**
     * Builds the translated document with a null path on the Swing thread and ignores the result;
     * export() uses the same null-path call for its special tool-id case.
     */
    void preview() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                manager.previewTransDocument(null);
            }
        });
    }
    
    /**
     * A workflow flagged justStarted is advanced to its first segment without committing; any
     * other case, including no workflow, calls manager.start().
     */
    public void start() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Workflow proc = manager.getWorkflow();
                if ((proc != null) && (proc.justStarted)) {
                    manager.nextSegment(false, 0, false);
                } else {
                    manager.start();
                }
            }
        });
    }

    /**
     * mask is passed unchanged to nextSegment; false as first argument means the current segment
     * is not committed.
     */
    public void next(final int mask) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                manager.nextSegment(false, mask, false);
            }
        });
    }
    
    /**
     * Calls nextSegment directly on the caller's thread, without invokeLater, so the caller must
     * already be on the Swing event thread.
     */
    public void autoNext() {
        manager.nextSegment(false, 0, false);
    }
    
    /**
     * Commits the current segment and moves on; with jump, skipTranslatedJump is raised first.
     * This method never clears that flag.
     */
    public void add(final int mask, final boolean jump) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (jump) {
                    AppPreferences.skipTranslatedJump = true;
                }
                manager.nextSegment(true, mask, false);
            }
        });
    }
    
    /**
     * The state is set to 1 before the commit so nextSegment(true, ...) stores the unit with it,
     * then reset to 0 so a later plain add does not inherit it. jump raises skipReviewedJump,
     * which this method never clears.
     */
    void addChecked(final boolean jump) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (jump) {
                    AppPreferences.skipReviewedJump = true;
                }
                topui.getTargetView().setTUState(1);
                manager.nextSegment(true, 0, false);
                topui.getTargetView().setTUState(0);
            }
        });
    }

    /**
     * Joins the current segment with the next via appSegment, passing false as second argument, as
     * append2 also does.
     */
    void append(final int mask) {
        SwingUtilities.invokeLater(new Runnable() {            
            @Override
            public void run() {
                manager.appSegment(mask, false);
            }
        });
    }
        
    /**
     * Moves back one segment through the manager on the event thread.
     */
    void review() {
        SwingUtilities.invokeLater(new Runnable() {            
            @Override
            public void run() {
                manager.reviewPrevious();
            }
        });
    }
    
    /**
     * Deletion is deferred to the event thread like the other manager commands.
     */
    void delete() {
        SwingUtilities.invokeLater(new Runnable() {            
            @Override
            public void run() {
                manager.delete();
            }
        });
    }

    /**
     * Looks up the selected text, or the whole segment, in several resources at once. The active
     * resource tab decides the mode: a WebResourceFX flagged for MT sets searchWebMT, one flagged
     * for QA sets searchQAMT, anything else leaves both false.
     */
    void translate() {
        boolean searchWebMT = false;
        boolean searchQAMT = false;
        boolean searchAI = false;

        Resource r = topui.getTabView().getCurrentResource();
        if (r != null) {
            if (r instanceof WebResourceFX) {
                WebResourceFX wr = (WebResourceFX)r;
                if (wr.isMTWebResurces()) {
                    searchWebMT = true;
                } else if (wr.isQAWebResurces()) {
                    searchQAMT = true;
                } 
            }
        }
        boolean selection = false;
        JTextPane tpane = topui.getSourcePane();
        // In QA mode the focused pane is used: the source pane if it has focus, else the target
        // pane, but an empty target falls back to the source pane.
        if (searchQAMT) {
            JTextComponent jtc = topui.getFocusedTextComponent();
            if ((jtc == null) || !tpane.equals(jtc)) {
                tpane = topui.getTargetPane();
            }
            String ss = tpane.getText();
            if ((ss == null) || ss.isEmpty()) {
                tpane = topui.getSourcePane();
            }
        }
        // Without a selection the whole pane text is used and selection stays false; a
        // BadLocationException is only logged.
        String s = tpane.getSelectedText();
        if (s == null) {
            Document doc = tpane.getDocument();
            try {
                s = doc.getText(0, doc.getLength());
            } catch (BadLocationException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            selection = true;
        }
        // q is the text after XMLHelper.parseTags; if q is empty, no lookup runs at all.
        String q = XMLHelper.parseTags(s);
        if (q.length() > 0) {
            // Memory lookup runs only for a selection and only when neither web mode is active.
            if (!searchWebMT && !searchQAMT && selection) {
                MemoryView mv = topui.getMemoryView();
                mv.translateSegment(q, null, null, s, false);
            } 
            // Web search goes to MT web resources, or to QA web resources in QA mode.
            if (!searchQAMT) {
                topui.getResourceView().searchMTWebResources(q);
            } else {
                topui.getResourceView().searchQAWebResources(q);
            }
            // The AI service gets s as read from the pane, not q, and is skipped only when
            // chatGPTAction is 1.
            if (AppPreferences.chatGPTAction != 1) {
                topui.getResourceView().translateAIService(s);
            }
            // Whole-segment requests also go to translateMT. Example: no selection, no web tab,
            // source "Hello": memory skipped, searchMTWebResources("Hello"), the AI call unless
            // chatGPTAction is 1, then translateMT("Hello").
            if (!selection) {
                topui.getResourceView().translateMT(q);
            }            
        }
    }
      
    /**
     * When the current XLIFF file's phase is "Alignment" the unsegmented-document path runs and
     * the method returns; in every other case, including projects without XLIFF,
     * TranslationHandler.pretranslateFromCurrentSegment runs.
     */
    void pretranslateFromCurrentSegment() {        
        SwingUtilities.invokeLater(new Runnable() {            
            @Override
            public void run() {
                Project project = topui.getProjectView().getProject();
                XLIFF xliff = project.getXLIFF();
                if (xliff != null) {
                    XliffFile file = xliff.getCurrentFile();
                    if (file != null) {
                        String s = file.getCurrentPhase();
                        if ((s != null) && (s.equals("Alignment"))) {
                            TranslationHandler handler = new TranslationHandler(topui);
                            handler.pretranslateUnsegmentedDocument(project);
                            return;
                        }
                    }
                }
                TranslationHandler handler = new TranslationHandler(topui);
                handler.pretranslateFromCurrentSegment(project);
            }
        });
    }
    
    /**
     * XLIFF projects take precedence over TTX; a project with neither, or no project, is ignored.
     */
    void pretranslateAllSegments(final boolean all) {        
        SwingUtilities.invokeLater(new Runnable() {            
            @Override
            public void run() {
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    TranslationHandler handler = new TranslationHandler(topui);
                    if (project.getXLIFF() != null) {
                        handler.pretranslateAllSegmentsXLIFF(project, all);
                    } else if (project.getTTX() != null) {
                        handler.pretranslateAllSegmentsTTX(project, all);
                    }
                }
            }
        });
    }

    /**
     * Same XLIFF-then-TTX dispatch as pretranslateAllSegments, for inserting exact matches across
     * the project.
     */
    void autotranslateAllSegments() {        
        SwingUtilities.invokeLater(new Runnable() {            
            @Override
            public void run() {
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    TranslationHandler handler = new TranslationHandler(topui);
                    if (project.getXLIFF() != null) {
                        handler.autotranslateAllSegmentsXLIFF(project);
                    } else if (project.getTTX() != null) {
                        handler.autotranslateAllSegmentsTTX(project);
                    }
                }
            }
        });
    }

    void addPhraseToMemory() {
        MemoryView mv = topui.getMemoryView();
        mv.newMemoryEntry();
    }

    /**
     * Overload that opens the memory entry with the given source and target text.
     */
    public void addPhraseToMemory(String s, String t) {
        MemoryView mv = topui.getMemoryView();
        mv.newMemoryEntry(s, t);
    }

    void addDirectEntryToGlossary() {
        topui.getResourceView().addTermToGlossariesDirect();
    }

    void addEntryToGlossary() {        
        topui.getResourceView().addTermToGlossaries();
    }

    /**
     * Overload that passes the given key and entry to the resource view's glossary entry.
     */
    public void addEntryToGlossary(String key, String entry) {        
        topui.getResourceView().addTermToGlossaries(key, entry);
    }

    /**
     * Adds a fragment to the current workflow's placeables. The dialog is pre-filled with the
     * source selection, else the target selection, else empty text. Cancel returns null and
     * whitespace-only input is dropped; nothing happens when no workflow exists.
     */
    public void addToPlaceables() {
        Workflow flow = getWorkflowManager().getWorkflow();
        if (flow != null) {
            String s = topui.getSourcePane().getSelectedText();
            if (s == null) {
                s = topui.getTargetPane().getSelectedText();
                if (s == null) {
                    s = "";
                }            
            }
            Object o = JOptionPane.showInputDialog(topui, 
                (Object)null, 
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("NON-TRANSLATABLE FRAGMENTS"),
                JOptionPane.PLAIN_MESSAGE, 
                null, 
                null,
                s);
            if (o != null) {
                s = o.toString();
                if (s.trim().length() > 0) {
                    flow.addStringToPlaceables(s);
                }
            }
        }
    }

    /**
     * Same pre-fill and cancel handling as addToPlaceables, but the entry goes to Abbreviations
     * and the emptiness check is on the untrimmed text, so input made only of spaces is still
     * added.
     */
    public void addAbbreviation() {        
        Workflow flow = getWorkflowManager().getWorkflow();
        if (flow != null) {            
            String s = topui.getSourcePane().getSelectedText();
            if (s == null) {
                s = topui.getTargetPane().getSelectedText();
                if (s == null) {
                    s = "";
                }            
            }
            Object o = JOptionPane.showInputDialog(topui, 
                (Object)null, 
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale())
                    .getString("ABBREVIATIONS"),
                JOptionPane.PLAIN_MESSAGE, 
                null, 
                null,
                s);
            if (o != null) {
                s = o.toString();
                if (s.length() > 0) {
                    Abbreviations.addAbbreviation(s);
                }
            }
        }
    }
    
    /**
     * Copies source text into the target pane on the event thread. With no source selection the
     * whole source replaces the target; with a selection only that text is inserted at the target
     * caret, replacing any target selection.
     */
    void transferSegment() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JTextPane spane = topui.getSourcePane();
                JTextPane tpane = topui.getTargetPane();
                String source = spane.getSelectedText();
                int start;
                int end;
                boolean replace;
                // No source selection: the whole source is taken and replace=true, so the target
                // is cleared and the caret moved to the start afterwards.
                if (source == null) {
                    replace = true;
                    Document doc = spane.getDocument();
                    try {
                        source = doc.getText(0, doc.getLength());
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // With a selection, the text is re-read from the document by its start and end
                    // offsets.
                    replace = false;
                    start = spane.getSelectionStart();
                    end = spane.getSelectionEnd();
                    Document doc = spane.getDocument();
                    try {
                        source = doc.getText(start, end-start);
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
                if (source.length() > 0) {
                    // A target selection is always removed first, even when replace is true, so
                    // the rest of the target survives. Example: target "abc def" with "def"
                    // selected and no source selection ends as "abc " followed by the whole
                    // source.
                    if (tpane.getSelectedText() != null) {
                        start = tpane.getSelectionStart();
                        end = tpane.getSelectionEnd();
                        try {
                            tpane.getDocument().remove(start, end-start);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } else if (replace) {
                        int len = tpane.getDocument().getLength();
                        if (len > 0) {
                            try {
                                tpane.getDocument().remove(0, len);
                            } catch (BadLocationException ex) {
                                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        }                        
                    }
                    // The undo handler's compound edit break is requested before the insertion.
                    topui.getTargetView().getUndoHandler().compoundEditBreak(true);
                    // The insertion goes to the current caret, which after a removal sits where
                    // the removed text began.
                    int pos = tpane.getCaretPosition();
                    try {
                        tpane.getDocument().insertString(pos, source, null);
                        if (replace) {
                            tpane.setCaretPosition(0);
                        }
                        tpane.requestFocusInWindow();
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }   
    
    /**
     * Entries in both lists are separated by "/-/"; a source entry may hold
     * several alternatives separated by "|".
     */
    public static void setReplacementArrays(String source, String target) {
        // "/-/" has no regex metacharacters, so split cuts on that literal text and drops trailing
        // empty entries. Example: "a|b/-/c" gives ["a|b", "c"].
        sourceReplaceArray = source.split("/-/");
	targetReplaceArray = target.split("/-/");
    }
    
    public static void setPunctReplacementArrays(String source, String target) {
	// Same format as setReplacementArrays, for the tables read by replacePunctCharacters.
	sourcePunctReplaceArray = source.split("/-/");
	targetPunctReplaceArray = target.split("/-/");
    }
    
    /**
     * Applies the tables in order to the running result. Example: source "a|b/-/c", target
     * "x/-/y": "abc" becomes "xxc" after the first rule, then "xxy".
     */
    public static String replaceCharacters (String source) {
        for (int i = 0; i < sourceReplaceArray.length; i++) {        
	    // Source entries with no target at the same index are ignored, so a longer source list is
	    // harmless.
	    if (i < targetReplaceArray.length) { 
		String s = sourceReplaceArray[i];
		String t = targetReplaceArray[i];
		if (s.indexOf("|") != -1) {
		    // The pipe is escaped because split takes a regex and a bare "|" would split between
		    // every character; String.replace itself matches literally.
		    String[] arr = s.split("\\|");
		    for (int j = 0; j < arr.length; j++) {
			String string = arr[j];
			// Each rule sees the output of earlier ones: with rules a→b then b→c, "a" ends as "c".
			source = source.replace(string, t);
		    }
		} else {
		    source = source.replace(s, t);
		}
	    }
        }
	return source;
    }
    
    /**
     * Same algorithm as replaceCharacters, over the punctuation tables.
     */
    public static String replacePunctCharacters (String source) {
        for (int i = 0; i < sourcePunctReplaceArray.length; i++) {        
	    if (i < targetPunctReplaceArray.length) { 
		String s = sourcePunctReplaceArray[i];
		String t = targetPunctReplaceArray[i];
		if (s.indexOf("|") != -1) {
		    String[] arr = s.split("\\|");
		    for (int j = 0; j < arr.length; j++) {
			String string = arr[j];
			source = source.replace(string, t);
		    }
		} else {
		    source = source.replace(s, t);
		}
	    }
        }
	return source;
    }

    public WorkflowManager getWorkflowManager() {
        return manager;
    }

    /**
     * Joins the current segment with the next one while keeping lookups and the project view
     * quiet. projectView is saved and set to -1 and noLookup raised during the moves, then both
     * are restored; the join runs only when canAppend2 is still true after reviewNext. With no
     * workflow or no current position it returns at once.
     */
    public void append2() {
        Workflow proc1 = manager.getWorkflow();
        Workflow proc2 = manager.getAlignWorkflow();        
        if ((proc1 == null) || (proc1.getCurrentPosition() == -1)) {
            return;
        }
        // canAppend2 is set true before reviewNext, so only that call can turn it false and cancel
        // the join.
        proc1.canAppend2 = true;
        int i = AppPreferences.projectView;
        try {    
            AppPreferences.projectView = -1;
            proc1.noLookup = true;            
            manager.reviewNext(false);
            if (proc1.canAppend2) { 
                // The align workflow, if any, is kept in step with the main one after the forward
                // move.
                proc1.nextSegment(); 
                if (proc2 != null) {
                    proc2.align(); 
                }                    
                // The two reviewPrevious calls balance the two forward steps taken by reviewNext
                // and nextSegment before appSegment is called.
                manager.reviewPrevious();
                manager.reviewPrevious();   
                AppPreferences.projectView = i;                
                proc1.noLookup = false;
                manager.appSegment(0, false);
                // With automatic matching on, resetLookup is raised after the join.
                if (AppPreferences.automaticMatching) {
                    proc1.resetLookup = true;
                }
            } else {
                AppPreferences.projectView = i;
                proc1.noLookup = false;
            }
        } catch (Exception e) {
            AppPreferences.projectView = i;
            proc1.noLookup = false;
        } 
    }

    /**
     * Splits the current unit at the source and target caret positions. The text before each caret
     * is turned into a position by XMLHelper.getSplitPostion; the workflow then steps forward and
     * back with lookups off, and setSplitPostion maps those positions onto the freshly read source
     * and target before project.splitSegment.
     */
    public void splitTU() {
        Workflow proc1 = manager.getWorkflow();
        Workflow proc2 = manager.getAlignWorkflow();       
        if ((proc1 == null) || (proc1.getCurrentPosition() == -1)) {
            return;
        }
        int i = AppPreferences.projectView;
        try {  
            AppPreferences.projectView = -1;
            // Caret example: source "Hello world" with the caret at 5 keeps the prefix "Hello" for
            // getSplitPostion.
            int scaret = topui.getSourcePane().getCaretPosition();
            int tcaret = topui.getTargetPane().getCaretPosition();     
            String source = proc1.getSource();
            source = source.substring(0, scaret);
            String target = proc1.getTarget();
            target = target.substring(0, tcaret);
            scaret = XMLHelper.getSplitPostion(source);
            tcaret = XMLHelper.getSplitPostion(target);
            proc1.noLookup = true;            
            proc1.nextSegment(); 
            if (proc2 != null) {
                proc2.align();
            }
            // After stepping back, source and target are read again, so setSplitPostion works on
            // the text as reloaded.
            manager.reviewPrevious(); 
            source = proc1.getSource();
            target = proc1.getTarget();
            scaret = XMLHelper.setSplitPostion(source, scaret);
            tcaret = XMLHelper.setSplitPostion(target, tcaret);
            Project project = topui.getProjectView().getProject();                            
            AppPreferences.projectView = i;
            proc1.noLookup = false;   
            if (project != null) {
                project.splitSegment(scaret, tcaret);
            }
            // With automatic matching on, resetLookup is raised after the split.
            if (AppPreferences.automaticMatching) {
                proc1.resetLookup = true;
            }
        } catch (Exception e) { 
             // On any exception projectView and noLookup are restored and the split is abandoned
             // silently.
             AppPreferences.projectView = i;
             proc1.noLookup = false;
        }
    }
    
    /**
     * Sets only the check mark; AppPreferences.mouseTags is not changed here.
     */
    public void setMouseTagsMenu(boolean flag) {
        mouseTagsMenu.setSelected(flag);
    }

    /**
     * Offers to open the exported file, its folder, or nothing. Button 0 opens the file, 1 its
     * parent folder, 2 or closing does nothing; an IOException from Desktop is only logged.
     */
    private void showExportCompleteDialog(final File file) {
     
        String[] options = {
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN DOCUMENT"),
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"),
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK")
        };
        
        int i = JOptionPane.showOptionDialog(topui,
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"),
            "Coffee time!",
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            options,
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        if (i == 0) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else if (i == 1) {
            try {
                Desktop.getDesktop().open(file.getParentFile());
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Two-button variant: button 0, labeled with the OPEN FOLDER key, opens the given File itself
     * rather than its parent; OK or closing does nothing.
     */
    void showProjectExportCompleteDialog(final File file) {
     
        String[] options = {
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN FOLDER"),
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK")
        };
        
        int i = JOptionPane.showOptionDialog(topui,
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT COMPLETED"),
            "Coffee time!",
            JOptionPane.YES_NO_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            options,
            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OK"));
        if (i == 0) {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Logger.getLogger(WorkflowView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
}
