package translator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Comparator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import translator.hunspell.HunSpellChecker;

/**
 * Options dialog
 */
public class Options extends JDialog implements ActionListener {

    public MainView topui;
    private JPanel gridKeyMap;
    private Map<String, JButton> buttonMap;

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
