/*
 * Builds the target-segment editor: a Swing panel holding a styled text pane for the translation,
 * a toolbar of segment actions, an optional status bar, and popups that insert matches, placeables
 * and tags at the caret. The constructor themes the panel, then createTextPane wires listeners
 * onto the shared `document`, createToolBar adds the buttons, and setPopup/setToolPopup prepare
 * the reusable popups. The caret listener stores the characters around the caret in `chara`, which
 * removeUpdate consumes to delete half-deleted tags, and insertUpdate records `insertLength` for
 * autoAdjustSpacing. Code that inserts tags sets the "notags" document property around the insert
 * so insertUpdate skips re-marking them.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicToolBarUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.Utilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ai.CTLinguist;
import translator.hunspell.HunSpellChecker;
import translator.text.ProtectedDocument;
import translator.text.SegmentEditorKit;
import translator.text.TargetStyleConstants;
import translator.tmx.MemoryView;
import translator.tmx.TMX;
import translator.tmx.TMXNewEntryEditor;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.ui.HighlightCaret;
import translator.ui.SelectWordAction;
import translator.ui.UITools;
import translator.ui.kodo.KodoComboBoxRenderer;
import translator.ui.kodo.KodoComboBoxUI;
import translator.ui.kodo.KodoGlowingBorder;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;

public class TargetView extends GridPanel {

    /**
     * Undo listener attached to `document` with a 100-edit limit. The key and document listeners
     * end or break its compound edits as the user types, and the tag-cleanup code in removeUpdate
     * resets it after deleting a tag remnant.
     */
    private MyUndoListener undoHandler;
    /**
     * Main window that owns this view; the source pane, workflow, resource, memory and project
     * views are all reached through it.
     */
    private MainView topui;
    private JScrollPane jscroll;
    /**
     * Editor for the target text; its styled document is cached in `document` by createTextPane.
     */
    private JTextPane targetTextPane;
    /**
     * Segment state selector. getTUState and setTUState work on its selected index, so the order
     * of the state names given in createToolBar is what those indexes mean.
     */
    private JComboBox stateComboBox;
    /**
     * Created by setAutoNextBox(true) and nulled by setAutoNextBox(false); isAutoNextOn reports
     * false while it is null.
     */
    private JCheckBox autoNextBox;
    private JButton buttonAppend, buttonProof, buttonNext, buttonAdd;
    /**
     * Left package-visible; showGlossaryAddButton re-inserts buttonAddTerm at toolbar index 8 when
     * it is missing from the bar.
     */
    JButton buttonAddFragment, buttonAddTerm;
    private JButton buttonMove;
    /**
     * Toggle whose selection mirrors AppPreferences.mouseTags; toggleTagsButton keeps it in step
     * when the preference is changed from elsewhere.
     */
    private JToggleButton buttonMouseTags;
    /**
     * Styled document of targetTextPane, cached once in createTextPane after the editor kit is
     * set; the listeners, popup actions and editing helpers below all modify this same instance.
     */
    private StyledDocument document;
    /**
     * Created by setTargetProtection(true) and null otherwise; trackChanges, protectTags and
     * resetTagProtection do nothing while it is null.
     */
    private ProtectedDocument protectedDoc;
    /**
     * `bar` is the segment toolbar, and useDeleteButton and showGlossaryAddButton depend on the
     * order its buttons were added in. `segmentStatusBar` is non-null only while
     * setSegmentStatusBar(true) is in effect.
     */
    private JToolBar bar, segmentStatusBar;
    /**
     * `pop` is shared by the match, auto-translation, placeable and tag popups and is emptied
     * whenever it hides, so each show builds its items afresh. `toolPop` is the context popup and
     * is emptied the same way.
     */
    private JPopupMenu pop, toolPop;
    /**
     * Two characters starting one before the caret, recorded by the caret listener. removeUpdate
     * reads it once and sets it to null, so a deletion can tell whether it removed the '<' or the
     * '>' of a tag; the empty start value matches neither case.
     */
    private String chara = "";
    /**
     * `insertLength` is the length of the latest insertion, which autoAdjustSpacing uses to locate
     * the inserted text behind the caret. `shiftDown` counts Shift releases in a row; a typed key
     * or any other key release resets it, and a count of two opens the match popup.
     */
    private int insertLength, shiftDown;
    /**
     * When true, the next typed character is consumed and the caret jumps to that character's next
     * occurrence; setGoToCharacterReady toggles it.
     */
    private boolean goToCharacter = false;
    /**
     * Set by autoAdjustCase so the first-letter case is matched once; setCaseAdjusted(false)
     * allows another adjustment.
     */
    private boolean caseAdjusted;
    /**
     * Set true by every insertion and removal. The external-editor transfer method sends text only
     * while it is true, and setReadyToBind can lower it again.
     */
    private boolean readyToBind;
    /**
     * Raised by every insertion and removal and lowered through setEdited(false), which
     * setMatchStatus calls after a machine translation is loaded.
     */
    private boolean edited = false;
    /**
     * Non-null only between bindExternalEditor(true) and bindExternalEditor(false).
     */
    private ExternalEditor externalEditor;
    /**
     * Status-bar button. Its text is HTML set by setCurrentTUStatus and its name holds a unit id
     * whose leading '#' or '$' selects what a click does.
     */
    private JButton currentTULabel;
    /**
     * Autopilot ON/OFF button, built in createToolBar when autopilot is on at start, or lazily by
     * setTimerUI.
     */
    private JButton buttonTimer;

    /**
     * The panel becomes plain, gridded or translucent depending on the theme and alpha
     * preferences. `t` becomes the alpha of the glowing border colours: 0 for the System theme,
     * 255 minus the panel alpha when an alpha is set, otherwise 180.
     */
    TargetView(MainView parent) {

        int t = 180;
        topui = parent;
        // Under the System theme the border colours get alpha 0.
        if (AppPreferences.theme.equals("System")) {
            t = 0;
        } else if (AppPreferences.alpha != -1) {
            // transparency for targetview
            setOpaque(false);
            setGrid(true);
            setTransparent(true);
            Color c = new Color(AppPreferences.tbackground);
            // The configured background keeps its RGB values but takes its alpha from
            // AppPreferences.alpha.
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            setBackground(color);
            // Border alpha is the complement of the panel alpha: with alpha 200 the border colours
            // get 55, so a more opaque panel has a fainter border.
            t = 255 - AppPreferences.alpha;
        } else {
            // non transparent
            setOpaque(true);
            setGrid(AppPreferences.backGrid);
            // A background value of 0 means no custom colour, so the look-and-feel default stays.
            if (AppPreferences.tbackground != 0) {
                setBackground(new Color(AppPreferences.tbackground));
            }
        }

        setLayout(new BorderLayout());
        KodoGlowingBorder border = new KodoGlowingBorder();

        // The active border colour is the icon colour at alpha `t`; the inactive and inner colours
        // are a light grey at the same alpha.
        Color c = new Color(AppPreferences.iconsColor);
        Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), t);

        // non active border color, inner border, outerborder
        border.setColors(new Color(200, 200, 200, t), new Color(200, 200, 200, t), color);
        setBorder(border);
        // createTextPane must come first: it creates `document`, undoHandler and the scroll pane
        // in CENTER, before the toolbar goes to NORTH or SOUTH and the popups are prepared.
        createTextPane();
        createToolBar();
        setPopup();
        setToolPopup();

    }

    /**
     * Lets the workflow mark the segment as saved or modified; the document listener sets it true
     * on every insertion and removal.
     */
    public void setEdited(boolean e) {
        edited = e;
    }

    public boolean isEdited() {
        return edited;
    }

    /**
     * Builds the vertical status bar once on the panel's east side, with vertical glue above the
     * unit button so the button sits at the bottom. Passing false removes it and drops both
     * references, which turns setCurrentTUStatus into a no-op until the bar is built again.
     */
    public void setSegmentStatusBar(boolean set) {
        if (set) {
            if (segmentStatusBar == null) {
                segmentStatusBar = new JToolBar(JToolBar.VERTICAL);
                // Under GTK the toolbar gets the basic UI and a vertical BoxLayout so its
                // components stack from top to bottom.
                if (AppPreferences.linuxGTK) {
                    segmentStatusBar.setUI(new BasicToolBarUI());
                    segmentStatusBar.setLayout(new BoxLayout(segmentStatusBar, BoxLayout.Y_AXIS));
                }
                segmentStatusBar.setFloatable(false);
                segmentStatusBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                // The bar is painted opaque only when a watermark image is set without panel
                // transparency, using the main panel colour, darkened by 0.92 when a grid is
                // shown; otherwise it stays transparent.
                if (AppPreferences.alpha == -1 && (AppPreferences.tBackgroundIm.length() > 0)) {
                    // image watermark set
                    segmentStatusBar.setOpaque(true);
                    if (!AppPreferences.backGrid) {
                        segmentStatusBar.setBackground(topui.getMainPanelBackgroundColor());
                    } else {
                        segmentStatusBar.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
                    }
                } else {
                    segmentStatusBar.setOpaque(false);
                }
                currentTULabel = new JButton("");
                currentTULabel.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
                currentTULabel.setOpaque(false);
                float fsize = AppPreferences.pfontsize;
                currentTULabel.setFont(currentTULabel.getFont().deriveFont(Font.BOLD, fsize));
                Color pbackground = null;
                // Project-view colours are applied when a project background colour or image is
                // configured; otherwise only the toolbar foreground colour is set.
                if (AppPreferences.pbackground != 0 || (AppPreferences.pBackgroundIm.length() > 0)) {
                    pbackground = new Color(AppPreferences.pbackground);
                    Color pforeground = new Color(AppPreferences.pforeground);
                    currentTULabel.setBackground(pbackground);
                    currentTULabel.setForeground(pforeground);
                } else {
                    currentTULabel.setForeground(new Color(AppPreferences.toolBarsForeground));
                }
                // The click action depends on the button name set by setCurrentTUStatus: a '#'
                // prefix opens the unit in the project, or with Ctrl held searches its duplicates,
                // on a later event-queue turn; a '$' prefix carries a unit index, so "$12" moves
                // to unit 12.
                currentTULabel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int mod = e.getModifiers();
                        final JButton button = (JButton) e.getSource();
                        final String s = button.getName();
                        if (s != null) {
                            if (s.startsWith("#")) {
                                // tus in project, open it in segment editor
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        Project project = topui.getProjectView().getProject();
                                        if (project != null) {
                                            if ((mod & mod & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                                                topui.getProjectView().searchCurrentDuplicates();
                                            } else {
                                                project.edit(s);
                                            }
                                        }
                                    }
                                });
                            } else if (s.startsWith("$")) {
                                // TU in workflow
                                String ss = s.substring(1);
                                // The text after '$' must be a decimal integer; anything else
                                // makes Integer.parseInt throw NumberFormatException inside the
                                // click handler.
                                int k = Integer.parseInt(ss);
                                Project project = topui.getProjectView().getProject();
                                if (project != null) {
                                    // Moves to the index without applying the segment filter, then
                                    // clears the filter in the main view.
                                    project.setCurrentTUIndexNoFilter(k);
                                    topui.resetSegmentsFilter();
                                }
                            }
                        }
                    }
                });
                // Glue added before the button pushes it to the bottom of the vertical bar.
                segmentStatusBar.add(Box.createVerticalGlue());
                segmentStatusBar.add(currentTULabel);
                // validate lays out the newly added east component at once.
                add(segmentStatusBar, BorderLayout.EAST);
                validate();
            }
        } else {
            // Removal is guarded because false may arrive before any bar was built.
            if (segmentStatusBar != null) {
                remove(segmentStatusBar);
                validate();
            }
            // Clearing both references lets a later setSegmentStatusBar(true) build a fresh bar.
            currentTULabel = null;
            segmentStatusBar = null;
        }
    }

    /**
     * The HTML status text and the unit id go onto the status button, where the click handler
     * reads the id back from the name. Nothing happens while the status bar is off.
     */
    public void setCurrentTUStatus(String html, String uid) {
        if (currentTULabel != null) {
            currentTULabel.setText(html);
            currentTULabel.setName(uid);
        }
    }

    public void setReadyToBind(boolean b) {
        readyToBind = b;
    }

    public boolean isReadyToBind() {
        return readyToBind;
    }

    /**
     * Binding adds a ticked AutoNext box and creates an ExternalEditor, starting its timer unless
     * it transfers through the clipboard. Unbinding removes the box, stops the timer and drops the
     * editor.
     */
    public void bindExternalEditor(boolean bind) {
        if (bind) {
            setAutoNextBox(true);
            externalEditor = new ExternalEditor(topui);
            if (!externalEditor.isClipboardTransfer()) {
                externalEditor.startTimer();
            }
        } else {
            setAutoNextBox(false);
            if (externalEditor != null) {
                externalEditor.stopTimer();
                externalEditor = null;
            }
        }
    }

    public ExternalEditor getExternalEditor() {
        return externalEditor;
    }

    /**
     * Sends the target segment to the bound external editor only when it uses neither clipboard
     * transfer nor auto refresh, and only after an insertion or removal has set readyToBind.
     */
    public void setCafeTranTargetTextExternal() {
        ExternalEditor ex = getExternalEditor();
        if (ex != null && !ex.isClipboardTransfer() && !ex.isAutoRefresh() && isReadyToBind()) {
            // Bind keyboard to target pane            
            ex.setCafeTranTargetSegment();
        }
    }

    public JScrollPane getScrollPane() {
        return jscroll;
    }

    public JTextPane getTargetPane() {
        return targetTextPane;
    }

    public String getTargetPaneText() {
        return targetTextPane.getText();
    }

    /**
     * Replaces the whole content with unstyled text. Both the removal and the insertion go through
     * the document listener, so `edited` and `readyToBind` become true and an insertion longer
     * than one character is checked for tags on a later event-queue turn.
     */
    public void setTargetPaneText(String s) {
        try {
            int len = document.getLength();
            if (len > 0) {
                document.remove(0, len);
            }
            document.insertString(0, s, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setTextForAddButton(String s) {
        buttonAdd.setText(s);
    }

    public JToolBar getToolBar() {
        return bar;
    }

    /**
     * Builds the target pane and everything attached to it: colours and font, drop handling,
     * focus, mouse, caret, key and document listeners, the named styles, undo with its key
     * bindings, and the scroll pane with optional grid transparency or watermark image.
     */
    private void createTextPane() {
        targetTextPane = new JTextPane();
        // The editor kit is set before anything reads the document, so `document`, taken later
        // from getStyledDocument, is the one this kit creates.
        targetTextPane.setEditorKit(new SegmentEditorKit());
        targetTextPane.setDragEnabled(AppPreferences.draganddrop);
        targetTextPane.putClientProperty("type", "langview");
        // A component that is not yet displayed returns null from getGraphics, in which case no
        // antialiasing hint is added here.
        Graphics g = targetTextPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D) g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }

        // Custom colours apply when a background colour or watermark image is set. With a grid or
        // image, the selection colour is made half transparent (alpha 127) so the background stays
        // visible under selected text.
        if (AppPreferences.tbackground != 0 || (AppPreferences.tBackgroundIm.length() > 0)) {
            Color tbackground = new Color(AppPreferences.tbackground);
            Color tforeground = new Color(AppPreferences.tforeground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || (AppPreferences.tBackgroundIm.length() > 0)) {
                selection = topui.toAlphaColor(selection, 127);
            }
            targetTextPane.setSelectionColor(selection);

            targetTextPane.setCaretColor(tforeground);
            targetTextPane.setBackground(tbackground);
            targetTextPane.setForeground(tforeground);
            targetTextPane.setSelectedTextColor(tforeground);
        } else if (AppPreferences.linuxGTK) {
            targetTextPane.setCaretColor(targetTextPane.getForeground());
        }
        if (AppPreferences.laf != null && AppPreferences.laf.equals("Mac OS")) {
            // highlighting caret for the Mac look and feel
            targetTextPane.setCaret(new HighlightCaret());
        }
        targetTextPane.setFont(new Font(AppPreferences.tfontname, AppPreferences.tfontstyle, AppPreferences.tfontsize));
        targetTextPane.setMargin(new Insets(16, 16, 16, 16));
        // The "highlight" pane style, applied by highlightWord, uses the match colours and, like
        // the selection, is half transparent over a grid or image.
        Color termcolor = new Color(AppPreferences.matchColor);
        Color termcolorfont = new Color(AppPreferences.matchColorFont);
        if (AppPreferences.backGrid || (AppPreferences.tBackgroundIm.length() > 0)) {
            termcolor = topui.toAlphaColor(termcolor, 127);
        }
        Style sstyle = targetTextPane.addStyle("highlight", null);
        StyleConstants.setBackground(sstyle, termcolor);
        StyleConstants.setForeground(sstyle, termcolorfont);

        // The pane's drop target gets an extra listener; a TooManyListenersException from a target
        // that accepts only one listener is logged.
        DropTarget dt = targetTextPane.getDropTarget();
        dt.setActive(true);

        try {
            dt.addDropTargetListener(new DropTargetAdapter() {
                @Override
                public void drop(DropTargetDropEvent dtde) {

                    // The drop is accepted with whatever actions the source offers and reported
                    // complete at once; this listener does not insert the dropped data itself.
                    dtde.acceptDrop(dtde.getSourceActions());

                    dtde.dropComplete(true);
                    // Setting the caret to its own position sets mark and dot together, collapsing
                    // any selection left by the drop.
                    targetTextPane.setCaretPosition(targetTextPane.getCaretPosition());
                    if (AppPreferences.adjustWordSpacing) {
                        // adjust spacing 200 ms after the drop, once the dropped text is in the document
                        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
                        executor.schedule(new Runnable() {
                            @Override
                            public void run() {
                                autoAdjustSpacing();
                            }
                        }, (long) 200, TimeUnit.MILLISECONDS);
                        executor.shutdown();

                    }
                }
            });
        } catch (TooManyListenersException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Gaining focus tells the main view which text component is active; losing it closes the
        // prompter popup if it is open.
        targetTextPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent) e.getComponent());
            }

            @Override
            public void focusLost(FocusEvent e) {
                // close autocomplete dialog if active
                if (topui.getSourceView().isPrompterActive()) {
                    topui.getSourceView().getPrompter().closePopUp();
                }
            }
        });

        targetTextPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent evt) {
                // The popup trigger is tested on both press and release because platforms differ
                // in which mouse event carries it.
                if (evt.isPopupTrigger()) {
                    showToolsPopup(evt.getComponent(), evt.getX(), evt.getY(), true);
                }
                // With autopilot on, any mouse press in the target pane stops the workflow
                // manager's timer.
                if (AppPreferences.autopilot) {
                    WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
                    if (manager != null) {
                        manager.stopTimer();
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showToolsPopup(evt.getComponent(), evt.getX(), evt.getY(), true);
                }
                if (evt.getButton() == MouseEvent.BUTTON1) {

                    int cc = evt.getClickCount();
                    int mod = evt.getModifiersEx();

                    // The selection is read before any word expansion; it is null for a plain
                    // click.
                    String sel = targetTextPane.getSelectedText();
                    // The selection handling below runs for single clicks only; a double click
                    // keeps the pane's own word selection.
                    if (cc < 2) {
                        // expand the selection to whole words unless Alt is held
                        if ((mod & KeyEvent.ALT_DOWN_MASK) != KeyEvent.ALT_DOWN_MASK) {
                            if (sel != null && AppPreferences.smartSelection && !AppPreferences.noWordSeparatorTargetLanguage) {
                                try {
                                    // Smart selection widens the selection to whole words; taking
                                    // the end minus one keeps the end inside the last selected
                                    // word. Selecting "ansl" inside "translation" becomes
                                    // "translation". Languages without word separators skip this.
                                    int spos = Utilities.getWordStart(targetTextPane, targetTextPane.getSelectionStart());
                                    int epos = Utilities.getWordEnd(targetTextPane, targetTextPane.getSelectionEnd() - 1);
                                    targetTextPane.setSelectionStart(spos);
                                    targetTextPane.setSelectionEnd(epos);
                                    sel = targetTextPane.getSelectedText();
                                } catch (BadLocationException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        // Mouse-tag mode or the shortcut modifier places tags: around the
                        // selection when sel is not null, otherwise at the caret.
                        if (AppPreferences.mouseTags || UITools.isShortcutDown(evt)) {
                            mouseTagPlacement(sel);
                        }
                    }
                    // A selection clears the AI selection; when it is at most 150 characters it is
                    // stripped of tags and put in the lookup box, translated by the AI service
                    // when the AI-action preference is 2, and spoken when ttsSpeak is 2.
                    if (sel != null) {
                        ResourceView rview = topui.getResourceView();
                        rview.clearAISelection();
                        // Auto Translation                    
                        if (sel.length() <= 150) {
                            // show auto translation for text selection
                            sel = XMLHelper.parseTags(sel);
                            rview = topui.getResourceView();
                            rview.getLookUpBox().setSelectedItem(sel);
                            if (AppPreferences.chatGPTAction == 2) {
                                rview.translateAIService(sel);
                            }
                            if (AppPreferences.ttsSpeak == 2) {
                                rview.speak(sel);
                            }
                        }
                        // Makes the source pane's selection visible again, since a caret normally
                        // hides its selection while its component lacks focus.
                        topui.getSourcePane().getCaret().setSelectionVisible(true);
                    }
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                topui.resetTextAreas();
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }
        });

        targetTextPane.addCaretListener(new CaretListener() {
            @Override
            public void caretUpdate(CaretEvent e) {

                // Deferred until the caret and document have settled; it keeps the caret from
                // resting inside tag markup by moving it to one end of the tag.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to check in an empty document.
                        int len = document.getLength();
                        if (len == 0) {
                            return;
                        }
                        // At position 0 the check starts at 1, so the first two characters are
                        // examined.
                        int cpos = targetTextPane.getCaretPosition();
                        // cpos can be 0
                        if (cpos == 0) {
                            cpos = 1;
                        }
                        try {
                            // chara holds the character before the caret and the one after it, and
                            // stays set for removeUpdate. A BadLocationException from the read is
                            // printed and the caret stays where it is.
                            chara = document.getText(cpos - 1, 2);
                            // A caret right after '<' followed by x, '/' or a formatting letter
                            // sits inside an opening tag and is moved just past the tag's '>'. In
                            // "ab<x1/>cd" with the caret at 3, endTagPostion returns 6 and the
                            // caret goes to 7.
                            if (chara.charAt(0) == '<') {
                                // <x
                                if (chara.charAt(1) == 'x' || chara.charAt(1) == '/'
                                        // or b i u s r m
                                        || chara.charAt(1) == 'b' || chara.charAt(1) == 'i' || chara.charAt(1) == 'u'
                                        || chara.charAt(1) == 's' || chara.charAt(1) == 'r' || chara.charAt(1) == 'm') {
                                    // MemoQ/XLIFF <x id="1"/>
                                    String text = document.getText(0, len);
                                    int closing = endTagPostion(cpos, text);
                                    if (closing != -1) {
                                        cpos = closing + 1;
                                        targetTextPane.setCaretPosition(cpos);
                                    }
                                }
                            } else if (chara.charAt(1) == '>') {
                                // <10>
                                String text = document.getText(0, cpos);
                                // A caret just before a '>' sits inside a tag's end and is moved
                                // to the tag's '<'. In "ab<x1/>cd" with the caret at 6,
                                // startTagPostion("ab<x1/") returns 2.
                                int opening = startTagPostion(text);
                                if (opening != -1) {
                                    targetTextPane.setCaretPosition(opening);
                                }
                            }
                        } catch (BadLocationException ex) {
                            ex.printStackTrace();
                        }

                    }
                });

                // scroll the window to the position where the caret is at
                int dot = e.getDot();
                // A second deferred task keeps the caret line away from the viewport edges; `dot`
                // is captured now because the caret may move before the task runs.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Rectangle r = targetTextPane.getVisibleRect();
                            Rectangle2D r0 = targetTextPane.modelToView2D(dot);
                            int w = (int) r.getWidth();
                            int h = (int) r.getHeight();
                            int x = (int) r.getX();
                            int y = (int) r.getY();
                            int y0 = (int) r0.getY();

                            // Within 40 pixels of the bottom, the view scrolls so the caret line
                            // starts at the top: with a visible height of 200 at y 0, a caret at y
                            // 170 gives 170 + 40 >= 200 and scrolls. A caret above y 40 scrolls
                            // back to the origin.
                            if ((y0 - y + 40) >= h) {
                                r = new Rectangle(x, y0, w, h);
                                targetTextPane.scrollRectToVisible(r);
                            } else if (y0 < 40) {
                                r = new Rectangle(0, 0, w, h);
                                targetTextPane.scrollRectToVisible(r);
                            }
                        } catch (BadLocationException ignore) {
                        }
                    }
                });
            }
        });

        targetTextPane.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // ESC turns what was typed just before the caret into a tag: a formatting letter
                // (with '/' before it for a closing tag), an 'x', or a tag number.
                final int keycode = e.getKeyCode();
                // ESC
                if (keycode == KeyEvent.VK_ESCAPE) {
                    // A caret at 0 has nothing before it to convert.
                    int cpos = targetTextPane.getCaretPosition();
                    if (cpos < 1) {
                        return;
                    }

                    // The pane's document is cast to DefaultStyledDocument; stn is the text up to
                    // the caret and ch its last character.
                    final DefaultStyledDocument doc = (DefaultStyledDocument) targetTextPane.getDocument();
                    try {
                        String all = doc.getText(0, doc.getLength());
                        String stn = all.substring(0, cpos);

                        final char ch = stn.charAt(stn.length() - 1);

                        // Letters b, i, u, s, r and m become tag labels: "/b" turns into "</b>"
                        // and a lone "b" into "<b>", while s, r and m map to sub, sup and mark.
                        // Nothing happens while the prompter is open.
                        if (ch == 'b' || ch == 'i' || ch == 'u' || ch == 's' || ch == 'r' || ch == 'm') {
                            // highlight tags
                            if (topui.getSourceView().isPrompterActive()) {
                                return;
                            }
                            // The replacement runs on a later event-queue turn with the cpos
                            // captured now.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    Font font = targetTextPane.getFont();
                                    Style nstyle = doc.getStyle("Tags");
                                    final JLabel label = new JLabel(Character.toString(ch));
                                    label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                                    label.setHorizontalTextPosition(JLabel.CENTER);
                                    label.setOpaque(false);
                                    Font f;
                                    // Closing tags get a bold-italic label, opening tags a bold
                                    // one.
                                    if (stn.length() > 1 && stn.charAt(stn.length() - 2) == '/') {
                                        f = font.deriveFont(Font.BOLD | Font.ITALIC, AppPreferences.tagsfontsize);
                                    } else {
                                        f = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                                    }
                                    label.setFont(f);
                                    label.setForeground(new Color(AppPreferences.tagColor));
                                    // The shared "Tags" style receives this label as its component
                                    // just before the replace, so the inserted tag text is shown
                                    // as the label.
                                    StyleConstants.setComponent(nstyle, label);
                                    try {
                                        // "notags" keeps insertUpdate from running tag marking on
                                        // this insert; it is cleared again on both success and
                                        // failure.
                                        doc.putProperty("notags", true);
                                        if (ch == 'b') {
                                            if (stn.endsWith("/b")) {
                                                doc.replace(cpos - 2, 2, "</b>", nstyle);
                                            } else {
                                                doc.replace(cpos - 1, 1, "<b>", nstyle);
                                            }
                                        } else if (ch == 'i') {
                                            if (stn.endsWith("/i")) {
                                                doc.replace(cpos - 2, 2, "</i>", nstyle);
                                            } else {
                                                doc.replace(cpos - 1, 1, "<i>", nstyle);
                                            }
                                        } else if (ch == 'u') {
                                            if (stn.endsWith("/u")) {
                                                doc.replace(cpos - 2, 2, "</u>", nstyle);
                                            } else {
                                                doc.replace(cpos - 1, 1, "<u>", nstyle);
                                            }
                                        } else if (ch == 's') {
                                            if (stn.endsWith("/s")) {
                                                doc.replace(cpos - 2, 2, "</sub>", nstyle);
                                            } else {
                                                doc.replace(cpos - 1, 1, "<sub>", nstyle);
                                            }
                                        } else if (ch == 'r') {
                                            if (stn.endsWith("/r")) {
                                                doc.replace(cpos - 2, 2, "</sup>", nstyle);
                                            } else {
                                                doc.replace(cpos - 1, 1, "<sup>", nstyle);
                                            }
                                        } else if (ch == 'm') {
                                            if (stn.endsWith("/m")) {
                                                doc.replace(cpos - 2, 2, "</mark>", nstyle);
                                            } else {
                                                doc.replace(cpos - 1, 1, "<mark>", nstyle);
                                            }
                                        }
                                        doc.putProperty("notags", null);
                                    } catch (BadLocationException ex) {
                                        ex.printStackTrace();
                                        doc.putProperty("notags", null);
                                    }
                                }
                            });
                        } else if (ch == 'x') {
                            // MemoQ delete first <, format is <x21/>
                            doc.replace(cpos - 1, 1, "", null);
                            // The 'x' before the caret is removed and transferCurrentTag inserts
                            // the next expected tag.
                            transferCurrentTag();
                        } else {
                            // Collects the digits right before the caret in reverse order: for
                            // "abc12" sb holds "21", which is reversed to "12" later.
                            char[] chars = stn.toCharArray();
                            final StringBuilder sb = new StringBuilder();
                            for (int i = chars.length - 1; i >= 0; i--) {
                                char c = chars[i];

                                if (Character.isDigit(c)) {
                                    sb.append(c);
                                } else {
                                    break;
                                }

                            }
                            if (sb.length() > 0) {
                                //Highlighted tags
                                if (topui.getSourceView().isPrompterActive()) {
                                    return;
                                }
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the tag list of the current workflow; without tags
                                        // nothing is inserted.
                                        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
                                        if (flow != null) {
                                            List tlist = flow.getTags();
                                            if ((tlist != null) && !tlist.isEmpty()) {
                                                sb.reverse();
                                                boolean tagInserted = false;
                                                String tag = sb.toString();
                                                // Tries the longest digit run first and then drops
                                                // leading digits: "12" with no tag 12 falls back to
                                                // tag 2, and the number of characters replaced
                                                // shrinks with it.
                                                while (tag.length() > 0) {
                                                    for (Iterator it = tlist.iterator(); it.hasNext();) {
                                                        Object[] o = (Object[]) it.next();
                                                        Integer integ = (Integer) o[0];
                                                        String tagNo = Integer.toString(integ);
                                                        String key = o[1].toString();
                                                        // The tag whose number equals the digit string is
                                                        // used; its key replaces exactly those digits before
                                                        // the caret.
                                                        if ((tagNo != null) && tagNo.equals(tag)) {
                                                            tagInserted = true;
                                                            Font font = targetTextPane.getFont();
                                                            Style nstyle = doc.getStyle("Tags");
                                                            String sid = tag;
                                                            // Unless tag details are hidden, the label shows the
                                                            // tag number followed by the tag's name from the
                                                            // project.
                                                            if (!AppPreferences.hideTagDetails) {
                                                                Project project = topui.getProjectView().getProject();
                                                                String n = project.getTagsXML(key, true);
                                                                if ((n != null) && n.length() > 0) {
                                                                    // tag id + name of non translatable
                                                                    sid = sid + " " + n;
                                                                }
                                                            }
                                                            JLabel label = new JLabel(sid);
                                                            label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                                                            label.setHorizontalTextPosition(JLabel.CENTER);
                                                            label.setOpaque(false);
                                                            Font f = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                                                            label.setFont(f);
                                                            // Keys containing "xntr" are drawn in the placeables
                                                            // colour, other tags in the tag colour.
                                                            if (key != null && key.indexOf("xntr") != -1) {
                                                                label.setForeground(new Color(AppPreferences.placeablesColor));
                                                            } else {
                                                                label.setForeground(new Color(AppPreferences.tagColor));
                                                            }
                                                            StyleConstants.setComponent(nstyle, label);

                                                            try {
                                                                doc.putProperty("notags", true);
                                                                doc.replace(cpos - tag.length(), tag.length(), key, nstyle);
                                                                doc.putProperty("notags", null);
                                                            } catch (BadLocationException ex) {
                                                                ex.printStackTrace();
                                                                doc.putProperty("notags", null);
                                                            }

                                                            break;
                                                        }
                                                    }
                                                    // The inner break leaves only the iterator loop;
                                                    // tagInserted then ends the digit-shortening loop
                                                    // too.
                                                    if (tagInserted) {
                                                        break;
                                                    }
                                                    // drop the leading digit
                                                    tag = tag.substring(1);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }

                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                } else if (keycode == KeyEvent.VK_CONTEXT_MENU) {
                    try {

                        // The context-menu key opens the tools popup at the caret's pixel
                        // position.
                        int pos = targetTextPane.getCaretPosition();
                        Rectangle2D r = targetTextPane.modelToView2D(pos);
                        int x = (int) r.getX();
                        int y = (int) r.getY();
                        Component comp = (Component) e.getSource();
                        showToolsPopup(comp, x, y, true);

                    } catch (BadLocationException ex) {
                        Logger.getLogger(SourceView.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else if (keycode == KeyEvent.VK_ENTER && AppPreferences.chatGPTTargetEditorChatMode && !topui.getSourceView().isPrompterActive()) {
                    // In chat mode Enter sends the segment text to the CTLinguist instead of
                    // editing it; while the prompter is open Enter is left alone.
                    CTLinguist gpt = topui.getResourceView().getCTLinguist();
                    if (gpt != null) {
                        // Consuming the event stops the pane from inserting a line break.
                        e.consume();
                        String s = targetTextPane.getText();
                        if (s != null) {
                            s = s.trim();
                            if (s.length() > 0) {
                                gpt.promptChat(s, targetTextPane);
                                // Selecting all lets the reply or the next typing replace the
                                // prompt.
                                targetTextPane.selectAll();
                                Prompter auto = topui.getSourceView().getPrompter();
                                if (auto != null) {
                                    // The prompt is also added to the prompter's phrase entries.
                                    auto.addPhrasesMTEntry(s, false);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void keyTyped(KeyEvent e) {
                // Any typed key breaks a Shift double-tap sequence.
                shiftDown = 0;
                char c = e.getKeyChar();
                // Go-to-character mode swallows this keystroke and moves the caret instead of
                // typing.
                if (goToCharacter) {
                    goToCharacter = false;
                    e.consume();
                    goToCharacter(c);
                    return;
                }

                // A space triggers the one-time case match or else an undo break; other characters
                // end the compound edit, passing true for target languages without word
                // separators.
                boolean space = Character.isSpaceChar(c);

                if (space) {
                    if (AppPreferences.adjustCase && !caseAdjusted) {
                        autoAdjustCase();
                    } else {
                        // break only after {space}Character
                        undoHandler.compoundEditBreak(true);
                    }
                } else if (!AppPreferences.noWordSeparatorTargetLanguage) {
                    undoHandler.compoundEditEnd(false);
                } else {
                    undoHandler.compoundEditEnd(true);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Shift released twice in a row, with no other key in between, shows matches for
                // the selection or the word at the caret; nothing opens if Shift is still held at
                // the second release.
                int i = e.getKeyCode();
                if (i == KeyEvent.VK_SHIFT) {
                    shiftDown++;
                    if (shiftDown == 2) {
                        shiftDown = 0;
                        if (!e.isShiftDown()) {
                            String s = targetTextPane.getSelectedText();
                            if (s == null) {
                                s = topui.getResourceView().getWordAtCaretPosition(targetTextPane, true);
                            }
                            showMatchesForIndex(s);
                        }
                    }
                } else {
                    shiftDown = 0;
                }
            }
        });

        document = targetTextPane.getStyledDocument();
        // Document changes drive edit flags, tag marking, tag-remnant cleanup and tag position
        // counting.
        document.addDocumentListener(new DocumentListener() {
            // Attribute-only changes end the current compound edit.
            @Override
            public void changedUpdate(DocumentEvent e) {
                // MyUndoListener
                undoHandler.compoundEditEnd(false);
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                // Any insertion marks the segment edited and ready for external transfer.
                edited = true;
                readyToBind = true;
                insertLength = e.getLength();
                // Insertions longer than one character, such as pastes, drops and programmatic
                // text, get a deferred case match and tag marking; single typed characters skip
                // this. Inserts flagged with "notags" are skipped because they already carry tag
                // styling.
                if (insertLength > 1) {
                    // not while document updates from keysendTo() or from transfer tags
                    Object o = document.getProperty("notags");
                    if (o == null) {
                        // called after insert
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                if (document.getLength() > 1) {
                                    if (AppPreferences.adjustCase && !caseAdjusted) {
                                        autoAdjustCase();
                                    }
                                    try {
                                        String t = document.getText(e.getOffset(), e.getLength());
                                        // Marking runs only when the inserted text contains '<';
                                        // pasting "<b>x</b>" (8 characters) makes markTags restyle
                                        // tags with the bold tag font.
                                        if (t != null && t.indexOf('<') != -1) {
                                            // replace tags
                                            Font font = targetTextPane.getFont();
                                            font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                                            XMLHelper.markTags(document, font);
                                        }
                                    } catch (BadLocationException ex) {
                                        Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                        });
                    }
                }
                // Tag positions are recounted after every insertion with the inserted length.
                topui.countTagPos(insertLength, false);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edited = true;
                readyToBind = true;
                // off and l describe the removed range; len is the length that remains.
                final int off = e.getOffset();
                final int l = e.getLength();
                final int len = document.getLength();
                // When the document becomes empty, the prompter popup is closed and the neutral ""
                // style is reapplied later so new typing does not carry over tag or tracking
                // attributes.
                if (off == 0 && len == 0) {
                    // close autocomplete dialog if active
                    if (topui.getSourceView().isPrompterActive()) {
                        topui.getSourceView().getPrompter().closePopUp();
                    }
                    // reset the character attributes of the emptied document
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            Style style = document.getStyle("");
                            targetTextPane.setCharacterAttributes(style, true);
                        }
                    });
                }

                // chara is consumed once: nulling it means a later removal with no caret update in
                // between skips the tag checks.
                if (chara == null) {
                    return;
                }
                String tchara = chara;
                chara = null;

                // With more than one character left, the character now at the removal offset shows
                // whether a tag lost its first or its last character.
                if (len > 1) {
                    try {
                        String x = document.getText(off, 1);
                        char chx = x.charAt(0);
                        // A deleted '<' that leaves x, '/' or a formatting letter at the offset
                        // means the rest of the tag must go too. In "ab<x1/>cd", deleting '<'
                        // leaves "abx1/>cd"; endTagPostion(2) gives 5, and removing 4 characters
                        // from 2 leaves "abcd".
                        if (tchara.endsWith("<") && (chx == 'x' || chx == '/'
                                // or b i u s r m
                                || chx == 'b' || chx == 'i' || chx == 'u' || chx == 's' || chx == 'r' || chx == 'm')) {
                            String text = document.getText(0, document.getLength());
                            int i = endTagPostion(off, text);
                            if (i != -1) {
                                final int j = i + 1;
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Runs on a later event-queue turn because a document
                                            // cannot be modified from inside its own listener
                                            // notification; the undo history is reset afterwards.
                                            document.remove(off, j - off);
                                            undoHandler.resetUndoManager();
                                        } catch (BadLocationException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else if (tchara.startsWith(">") && off > 0) {

                            // A deleted '>' removes the tag from its '<' up to the offset, but
                            // only with no selection and the caret not at the offset. In
                            // "ab<x1/>cd", deleting the '>' at 6 finds the start at 2 and removes
                            // "<x1/", leaving "abcd".
                            int cp = targetTextPane.getCaretPosition();
                            int ss = targetTextPane.getSelectionStart();

                            String text = document.getText(0, off);
                            int i = startTagPostion(text);
                            if (i != -1 && cp != off && cp == ss) {
                                final int opening = i;
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            document.remove(opening, off - opening);
                                            undoHandler.resetUndoManager();
                                        } catch (BadLocationException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (BadLocationException ex) {
                        ex.printStackTrace();
                    }
                }
                // countTagPos receives the remaining length with true for removals.
                topui.countTagPos(len, true);
            }
        });

        // The "invisibles" document property is set when the preference asks for invisible
        // characters to be shown.
        if (AppPreferences.invisibles) {
            document.putProperty("invisibles", true);
        }

        // default tag style
        Style style = document.addStyle("Tags", null);

        // neutral style
        style = document.addStyle("", null);

        // "Normal" restores the pane's foreground; "Tags" gets its component per insertion and ""
        // stays empty as the neutral style.
        style = document.addStyle("Normal", null);
        StyleConstants.setForeground(style, targetTextPane.getForeground());

        // white-space-tab style
        style = document.addStyle("SpaceNB", null);
        // Non-breaking spaces and tabs are shown on light grey.
        StyleConstants.setBackground(style, Color.LIGHT_GRAY);

        //spellcheck style
        style = document.addStyle("Spellcheck", null);
        // The spellcheck style uses the custom coloured-underline attribute instead of a plain
        // underline.
        TargetStyleConstants.setColorUnderline(style, true);

        // track changes styles                
        style = document.addStyle("Added", null);
        // Tracking styles carry a "track" attribute naming the change kind ("added", "deleted",
        // "add", "delete") besides their colour and underline or strike-through, so the kind can
        // be read back from the text attributes.
        style.addAttribute("track", "added");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingAddColor));
        StyleConstants.setUnderline(style, true);
        style = document.addStyle("Deleted", null);
        style.addAttribute("track", "deleted");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingDeleteColor));
        StyleConstants.setStrikeThrough(style, true);

        // prepare 'automatic change tracking' style
        style = document.addStyle("Add", null);
        style.addAttribute("track", "add");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingAddColor));
        StyleConstants.setUnderline(style, true);

        style = document.addStyle("Delete", null);
        style.addAttribute("track", "delete");
        StyleConstants.setForeground(style, new Color(AppPreferences.trackingDeleteColor));
        StyleConstants.setStrikeThrough(style, true);

        undoHandler = new MyUndoListener();
        // The undo history is capped at 100 edits.
        undoHandler.setLimit(100);
        document.addUndoableEditListener(undoHandler);

        // Add Actions
        targetTextPane.getActionMap().put("select-word", new SelectWordAction());
        // Ctrl-Z
        targetTextPane.getActionMap().put("Undo", new AbstractAction("Undo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Undo and redo go through undoHandler's own methods so its compound edits are
                // honoured.
                undoHandler.undoAction();
            }
        });
        // Ctrl-Y
        targetTextPane.getActionMap().put("Redo", new AbstractAction("Redo") {
            @Override
            public void actionPerformed(ActionEvent evt) {
                undoHandler.redoAction();
            }
        });

        // operatingSystem 1 binds Z and Y with the Meta key, other values with Ctrl.
        if (AppPreferences.operatingSystem == 1) {
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.META_DOWN_MASK), "Undo");
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.META_DOWN_MASK), "Redo");
        } else {
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_DOWN_MASK), "Undo");
            targetTextPane.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, KeyEvent.CTRL_DOWN_MASK), "Redo");
        }

        // The pane goes into a borderless, transparent scroll pane; the watermark code below
        // depends on this pane, viewport, scroll pane chain existing.
        jscroll = new JScrollPane(targetTextPane);
        jscroll.setOpaque(false);
        jscroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        jscroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));

        // With a background grid, the viewport and pane become transparent (a fully transparent
        // background) so the panel's grid shows through.
        if (AppPreferences.backGrid) {
            jscroll.getViewport().setOpaque(false);
            targetTextPane.setBackground(new Color(0, 0, 0, 0));
            targetTextPane.setOpaque(false);
        }
        // A watermark image is used only without panel transparency and only if the file exists; a
        // ScrollPaneWatermark showing the pane replaces the viewport and the main view loads the
        // image into it.
        if (AppPreferences.alpha == -1 && (AppPreferences.tBackgroundIm.length() > 0)) {
            File file = new File(AppPreferences.tBackgroundIm);
            if (file.exists()) {
                JViewport vp = (JViewport) targetTextPane.getParent();
                JScrollPane scroll = (JScrollPane) vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(targetTextPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        add(jscroll, BorderLayout.CENTER);
    }

    /**
     * Adds or removes a delete-segment button at toolbar index 7 and a matching item at index 4 of
     * the workflow action menu. In the order built by createToolBar, index 7 holds
     * buttonAddFragment, so the new button lands between the mouse-tag toggle and the fragment
     * button.
     */
    public void useDeleteButton(boolean use) {
        // The name of the component at index 7 tells whether the delete button is present, so a
        // repeated call with true returns early and false removes only when the button is there.
        Component comp = bar.getComponentAtIndex(7);
        String name = comp.getName();
        if (use) {
            if (name != null && name.equals("MenuTransActionDeleteSegment")) {
                // already added
                return;
            }
            JButton buttonDelete = new JButton();
            buttonDelete.setName("MenuTransActionDeleteSegment");
            buttonDelete.setOpaque(false);
            buttonDelete.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_DELETE_FOREVER, buttonDelete.getFont().getSize() + 4, Colors.getIconsColor());
            buttonDelete.setIcon(ficon);
            buttonDelete.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
            buttonDelete.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Deletion goes through the workflow of the project's TMX; with no TMX nothing
                    // is removed.
                    TMX tmx = topui.getProjectView().getProject().getTMX();
                    if (tmx != null) {
                        tmx.getWorkflow().removeTU();
                    }
                }
            });
            bar.add(buttonDelete, 7);
            bar.validate();
            bar.repaint();
            // ADD MENU
            JMenu amenu = topui.getWorkflowView().getActionMenu();
            JMenuItem deleteItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
            deleteItem.setName("MenuTransActionDeleteSegment");
            // The menu item gets the accelerator configured under key "k107" when one is set.
            KeyStroke ks = KeyPreferences.getKeyStroke("k107");
            if (ks != null) {
                deleteItem.setAccelerator(ks);
            }
            deleteItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    TMX tmx = topui.getProjectView().getProject().getTMX();
                    if (tmx != null) {
                        tmx.getWorkflow().removeTU();
                    }
                }
            });
            amenu.add(deleteItem, 4);
            amenu.validate();
            amenu.repaint();
        } else {
            if (name != null && name.equals("MenuTransActionDeleteSegment")) {
                // remove toolbar icon
                bar.remove(7);
                bar.validate();
                bar.repaint();
                // remove menu item
                JMenu amenu = topui.getWorkflowView().getActionMenu();
                // Removal takes the menu item to be still at index 4.
                amenu.remove(4);
                amenu.validate();
                amenu.repaint();
            }
        }
    }

    /**
     * Builds the segment toolbar. The add order fixes the indexes other methods rely on:
     * useDeleteButton works at 7 and showGlossaryAddButton at 8.
     */
    private void createToolBar() {
        bar = new JToolBar();
        bar.setFloatable(false);
        bar.setOpaque(true);
        // The toolbar background is the main panel colour darkened by 0.9.
        bar.setBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.9));

        buttonAdd = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT"));
        buttonAdd.setForeground(new Color(AppPreferences.toolBarsForeground));
        if (AppPreferences.tbackground2 != 0) {
            buttonAdd.setBackground(topui.getMainPanelBackgroundColor());
        }
        buttonAdd.setOpaque(false);
        buttonAdd.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COFFEE_TO_GO, buttonAdd.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAdd.setIcon(ficon);
        // Tooltips append the current shortcut for the action key ("k1" here) in parentheses.
        buttonAdd.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SEGMENT TO MEMORY AND GO TO NEXT SEGMENT") + " (" + Options.getShortcutComboString("k1") + ")");
        buttonAdd.setName("AddSegmentToTM");
        buttonAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final WorkflowView flow = topui.getWorkflowView();
                // Stores the segment and moves on through the workflow view.
                flow.add(0, false);
            }
        });

        // JOIN ICON
        buttonAppend = new JButton();
        buttonAppend.setOpaque(false);
        buttonAppend.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_CALL_MERGE, buttonAppend.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAppend.setIcon(ficon);
        buttonAppend.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("JOIN SEGMENTS") + " (" + Options.getShortcutComboString("k4") + ")");
        // Joins segments through the workflow view.
        buttonAppend.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final WorkflowView flow = topui.getWorkflowView();
                flow.append(0);
            }
        });
        buttonAppend.setName("JoinSegments");

        // SPLIT ICON
        JButton buttonSplit = new JButton();
        buttonSplit.setOpaque(false);
        buttonSplit.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonSplit.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SPLIT SEGMENT") + " (" + Options.getShortcutComboString("k5") + ")");
        ficon = FontIcon.of(MaterialDesign.MDI_CALL_SPLIT, buttonSplit.getFont().getSize() + 4, Colors.getIconsColor());
        buttonSplit.setIcon(ficon);
        buttonSplit.setName("SplitSegments");
        // Splitting needs an open project.
        buttonSplit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    project.splitSegment();
                }
            }
        });

        buttonNext = new JButton();
        buttonNext.setOpaque(false);
        buttonNext.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT_BOLD_CIRCLE_OUTLINE, buttonNext.getFont().getSize() + 4, Colors.getIconsColor());
        buttonNext.setIcon(ficon);
        buttonNext.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MOVE TO THE NEXT SEGMENT") + " (" + Options.getShortcutComboString("k2") + ")");
        buttonNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final WorkflowView flow = topui.getWorkflowView();
                flow.next(0);
            }
        });
        buttonNext.setName("NextSegment");

        buttonProof = new JButton("");
        buttonProof.setOpaque(false);
        buttonProof.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_LEFT_BOLD_CIRCLE_OUTLINE, buttonProof.getFont().getSize() + 4, Colors.getIconsColor());
        buttonProof.setIcon(ficon);
        buttonProof.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MOVE TO THE PREVIOUS SEGMENT") + " (" + Options.getShortcutComboString("k3") + ")");
        // Moves to the previous segment through the workflow view.
        buttonProof.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final WorkflowView flow = topui.getWorkflowView();
                flow.review();
            }
        });
        buttonProof.setName("PreviousSegment");

        buttonAddFragment = new JButton();
        buttonAddFragment.setOpaque(false);
        buttonAddFragment.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonAddFragment.setName("AddTermToMemory");
        ficon = FontIcon.of(MaterialDesign.MDI_COFFEE, buttonAddFragment.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAddFragment.setIcon(ficon);
        buttonAddFragment.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD FRAGMENT TO MEMORY") + " (" + Options.getShortcutComboString("k26") + ")");
        // With the skip preference on, the fragment goes straight into memory; holding Ctrl opens
        // the entry window instead.
        buttonAddFragment.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int mod = e.getModifiers();
                boolean modifier = false;
                if ((mod & mod & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                    modifier = true;
                }
                if (AppPreferences.skipTermWindowButton && !modifier) {
                    MemoryView mv = topui.getMemoryView();
                    mv.addPhraseDirectToMemory();
                } else {
                    WorkflowView flow = topui.getWorkflowView();
                    flow.addPhraseToMemory();
                }
            }
        });

        buttonMove = new JButton();
        buttonMove.setOpaque(false);
        buttonMove.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonMove.setName("TransferToTargetSegmentPane");
        buttonMove.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TRANSFER TO TARGET SEGMENT EDITOR") + " (" + Options.getShortcutComboString("k13") + ")");
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, buttonMove.getFont().getSize() + 4, Colors.getIconsColor());
        buttonMove.setIcon(ficon);
        // Transfers the source segment into the target editor.
        buttonMove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final WorkflowView flow = topui.getWorkflowView();
                flow.transferSegment();
            }
        });

        // MOUSE TAGS TOGGLE BUTTON
        buttonMouseTags = new JToggleButton();
        buttonMouseTags.setSelected(AppPreferences.mouseTags);
        buttonMouseTags.setOpaque(false);
        buttonMouseTags.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonMouseTags.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MOUSE TAG PLACEMENT"));
        buttonMouseTags.setName("MouseTagPlacement");
        ficon = FontIcon.of(MaterialDesign.MDI_CODE_TAGS, buttonMouseTags.getFont().getSize() + 4, Colors.getIconsColor());
        buttonMouseTags.setIcon(ficon);
        // The toggle flips the shared preference, hides the tool popup, updates the workflow menu
        // and at once places tags around any current selection.
        buttonMouseTags.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AppPreferences.mouseTags = !AppPreferences.mouseTags;
                getToolPopup().setVisible(false);
                topui.getWorkflowView().setMouseTagsMenu(AppPreferences.mouseTags);
                String sel = targetTextPane.getSelectedText();
                if (sel != null) {
                    mouseTagPlacement(sel);
                }
            }
        });

        // GLOSSARY BUTTON
        buttonAddTerm = new JButton();
        buttonAddTerm.setOpaque(false);
        buttonAddTerm.setName("AddTermToGlossary");
        buttonAddTerm.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonAddTerm.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD TERM TO GLOSSARY") + " (" + Options.getShortcutComboString("k27") + ")");
        ficon = FontIcon.of(MaterialDesign.MDI_PENCIL, buttonAddTerm.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAddTerm.setIcon(ficon);
        // Same Ctrl rule as the fragment button, applied to glossary entries.
        buttonAddTerm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int mod = e.getModifiers();
                boolean modifier = false;
                if ((mod & mod & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK) {
                    modifier = true;
                }
                if (AppPreferences.skipTermWindowButton && !modifier) {
                    final WorkflowView flow = topui.getWorkflowView();
                    flow.addDirectEntryToGlossary();
                } else {
                    final WorkflowView flow = topui.getWorkflowView();
                    flow.addEntryToGlossary();
                }
            }
        });

        // The index order is the state code used by getTUState and setTUState, from 0 for
        // Translate to 5 for Reject.
        String[] states = {"Translate", "Check", "Lock", "Version", "Approve", "Reject"};
        stateComboBox = new JComboBox(states);
        stateComboBox.setName("SelectSegmentStatus");
        // wider combo box for larger toolbar fonts
        int w;
        // The combo width follows the toolbar font size: above 30 gives 192, above 20 gives 174,
        // otherwise 140, so size 25 gives 174.
        if (AppPreferences.toolBarButtonsFontSize > 30) {
            w = 192;
        } else if (AppPreferences.toolBarButtonsFontSize > 20) {
            w = 174;
        } else {
            w = 140;
        }
        stateComboBox.setPreferredSize(new Dimension(w, stateComboBox.getPreferredSize().height));
        stateComboBox.setMaximumSize(new Dimension(w, stateComboBox.getPreferredSize().height));
        // The custom renderer and UI are used unless GTK or the System theme is active; their
        // colours follow the target background when one is set.
        if (!AppPreferences.linuxGTK && !AppPreferences.theme.equals("System")) {
            stateComboBox.setRenderer(new KodoComboBoxRenderer());
            KodoComboBoxUI ui = new KodoComboBoxUI();
            stateComboBox.setUI(ui);
            if (AppPreferences.tbackground != 0) {
                Color background = new Color(AppPreferences.tbackground);
                Color foreground = new Color(AppPreferences.tforeground);
                stateComboBox.setBackground(background);
                stateComboBox.setForeground(foreground);
                ui.setButtonColors(foreground, background);
            }
        }

        // ADD NOTE BUTTON
        JButton buttonNote = new JButton();
        buttonNote.setOpaque(false);
        buttonNote.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));
        buttonNote.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD SEGMENT NOTE") + " (" + Options.getShortcutComboString("k29") + ")");
        buttonNote.setName("AddSegmentNote");
        ficon = FontIcon.of(MaterialDesign.MDI_COMMENT, buttonNote.getFont().getSize() + 4, Colors.getIconsColor());
        buttonNote.setIcon(ficon);
        // Creating a note needs an open project.
        buttonNote.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Project project = topui.getProjectView().getProject();
                if (project != null) {
                    project.createNote();
                }
            }
        });

        // Resulting indexes: 0 add, 1 previous, 2 next, 3 join, 4 split, 5 transfer, 6 mouse tags,
        // 7 fragment, 8 glossary, 9 note, 10 state box.
        bar.add(buttonAdd);
        bar.add(buttonProof);
        bar.add(buttonNext);
        bar.add(buttonAppend);
        bar.add(buttonSplit);
        bar.add(buttonMove);
        bar.add(buttonMouseTags);
        bar.add(buttonAddFragment);
        bar.add(buttonAddTerm);
        bar.add(buttonNote);
        bar.add(stateComboBox);

        // The timer button is present from the start only when autopilot is on; setTimerUI can add
        // it later.
        if (AppPreferences.autopilot) {
            // ON - OFF TOGGLE BUTTON
            buttonTimer = new JButton("ON");
            buttonTimer.setName("TimingNextSegment");
            buttonTimer.setForeground(new Color(AppPreferences.toolBarsForeground));
            if (AppPreferences.tbackground2 != 0) {
                buttonTimer.setBackground(topui.getMainPanelBackgroundColor());
            }
            buttonTimer.setOpaque(false);
            buttonTimer.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

            buttonTimer.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO STOP AUTOPILOT OR PRESS ESC KEY TO SUSPEND"));
            ficon = FontIcon.of(MaterialDesign.MDI_CLOCK, buttonTimer.getFont().getSize() + 4, Colors.getIconsColor());
            buttonTimer.setIcon(ficon);
            buttonTimer.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clicking flips autopilot; switching it off with a workflow manager present
                    // shows "OFF" and stops the manager's timer.
                    AppPreferences.autopilot = !AppPreferences.autopilot;
                    WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
                    if ((manager != null) && !AppPreferences.autopilot) {
                        buttonTimer.setText("OFF");
                        manager.stopTimer();
                    } else {
                        buttonTimer.setText("ON");
                    }
                }
            });
            bar.add(buttonTimer);
        }

        // The toolbar goes above or below the pane by preference and is hidden when toolbars are
        // hidden.
        if (AppPreferences.targetToolbarPosition) {
            add(bar, BorderLayout.NORTH);
        } else {
            add(bar, BorderLayout.SOUTH);
        }
        bar.setVisible(!AppPreferences.hideToolBars);
    }

    /**
     * true creates a fresh ticked AutoNext box and appends it to the toolbar; false removes the
     * current one. The toolbar is revalidated and repainted in both cases.
     */
    void setAutoNextBox(boolean state) {
        if (state) {
            autoNextBox = new JCheckBox("AutoNext", true);
            autoNextBox.setForeground(new Color(AppPreferences.toolBarsForeground));
            autoNextBox.setOpaque(false);
            autoNextBox.setName("CheckBoxAutoNext");
            bar.add(autoNextBox);
        } else if (autoNextBox != null) {
            bar.remove(autoNextBox);
            autoNextBox = null;
        }
        bar.revalidate();
        bar.repaint();
    }

    /**
     * True while the AutoNext box exists and is ticked.
     */
    public boolean isAutoNextOn() {
        if (autoNextBox != null && autoNextBox.isSelected()) {
            return true;
        }
        return false;
    }

    // add glossary button to bar
    void showGlossaryAddButton() {
        // Re-adds the glossary button at index 8 when it is not on the bar.
        if (bar.getComponentIndex(buttonAddTerm) == -1) {
            bar.add(buttonAddTerm, 8);
            bar.revalidate();
            bar.repaint();
        }
    }

    /**
     * Returns the selected index, which is the state code.
     */
    public int getTUState() {
        return stateComboBox.getSelectedIndex();
    }

    public void setTUState(int state) {
        stateComboBox.setSelectedIndex(state);
    }

    /**
     * Puts text grabbed elsewhere into an open new-entry editor for glossary or memory, checked in
     * that order, or else into the target at the caret.
     */
    public void grabSelection(String selection) {
        // Text shorter than 3 characters is ignored.
        if (selection.length() < 3) {
            return;
        }

        // configure if Glossary or Memory is in new entry mode      
        GlossaryNewEntryEditor ge = topui.getResourceView().getGlossaryNewEntryEditor();
        if (ge != null && ge.isVisible()) {
            ge.grabSelection(selection);
            return;
        }
        TMXNewEntryEditor me = topui.getMemoryView().getMemoryNewEntryEditor();
        if (me != null && me.isVisible()) {
            me.grabSelection(selection);
            return;
        }
        // A selection is removed first and its start becomes the insertion point.
        String sel = targetTextPane.getSelectedText();
        Document doc = targetTextPane.getDocument();
        int pos = targetTextPane.getCaretPosition();
        try {
            // remove selection
            if (sel != null) {
                pos = targetTextPane.getSelectionStart();
                doc.remove(pos, sel.length());
            }
            // The text is inserted trimmed and followed by AppPreferences.fca; exceptions here are
            // swallowed.
            doc.insertString(pos, selection.trim() + AppPreferences.fca, null);
            if (AppPreferences.adjustWordSpacing) {
                autoAdjustSpacing();
            }
        } catch (Exception e) {
        }

        // Focus returns to the target pane.
        if (!targetTextPane.isFocusOwner()) {
            targetTextPane.requestFocusInWindow();
        }
    }

    /**
     * After a machine translation, marks the current XLIFF check unit: the view is set unedited,
     * the old match removed and a new match set with -1 and 4, stored only for XLIFF files with
     * the isCafeTranXLIFF flag.
     */
    private void setMatchStatus() {
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            // Only an XLIFF project with a current check unit is updated.
            XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
            if (tu != null) {
                topui.getTargetView().setEdited(false);
                // remove match first
                tu.removeMatch(false);
                boolean storeMatch = false;
                if (xliff.isCafeTranXLIFF) {
                    storeMatch = true;
                }
                tu.setMatch(-1, 4, storeMatch);
            }
        }
    }

    /**
     * Loads a machine translation: clears the target, restores tags sent back as pipes using the
     * source text, makes the closing punctuation agree with the source, inserts, adjusts spacing
     * if enabled, puts the caret at 0 and updates the match status.
     */
    public void setWebMachineTranslation(String translation) {
        translation = translation.trim();
        try {
            StyledDocument sdoc = (StyledDocument) topui.getSourcePane().getDocument();
            int slen = sdoc.getLength();
            Document tdoc = targetTextPane.getDocument();
            int tlen = tdoc.getLength();
            // The target is cleared even when the source is empty.
            if (tlen > 0) {
                tdoc.remove(0, tlen);
            }

            if (slen > 0) {
                // check for end punctuation
                final String sText = sdoc.getText(0, slen);
                // restore tags returned as pipes
                translation = XMLHelper.replacePipesWithTags(sText, translation);
                if (translation.length() > 0) {
                    // p1 is the source's last character. If it is '.', '?' or '!' and the
                    // translation ends differently, that mark is appended, so source "Done." and
                    // translation "Fertig" give "Fertig."; target languages without word
                    // separators get '。' unless already present.
                    final char p1 = sText.charAt(slen - 1);
                    if (p1 == '.' || p1 == '?' || p1 == '!') {
                        final char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                translation = translation + p1;
                            } else {
                                if (p2 != '。') {
                                    translation = translation + '。';
                                }
                            }
                        }
                    } else if (p1 == '。') {
                        // A source ending in '。' gives a separator language '.' unless the
                        // translation already ends in '.', '!' or '?', and a non-separator
                        // language '。'.
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                if (p2 != '.' && p2 != '!' && p2 != '?') {
                                    translation = translation + ".";
                                }
                            } else {
                                translation = translation + '。';
                            }
                        }
                    }
                }
            }
            // The translation is trimmed again after the punctuation step.
            tdoc.insertString(0, translation.trim(), null);
            if (AppPreferences.adjustWordSpacing) {
                autoAdjustSpacing();
            }

            // reset caret
            targetTextPane.setCaretPosition(0);
            // Match status is updated last, after the caret reset.
            setMatchStatus();
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Handles text from the external editor like setWebMachineTranslation, but without moving the
     * caret or changing the match status.
     */
    public void setExternalEditorTranslation(String translation) {
        translation = translation.trim();
        // s is the lower-cased text before stripping. A trailing "stop" is removed, then a
        // trailing "computer" or "segment": "Next line segment" becomes "Next line" and "Hello
        // stop" becomes "Hello".
        final String s = translation.toLowerCase();

        if (s.endsWith("stop")) {
            translation = translation.substring(0, translation.length() - 4);
            translation = translation.trim();
        }
        if (s.endsWith("computer")) {
            translation = translation.substring(0, translation.length() - 8);
            translation = translation.trim();
        } else if (s.endsWith("segment")) {
            translation = translation.substring(0, translation.length() - 7);
            translation = translation.trim();
        }

        try {
            StyledDocument sdoc = (StyledDocument) topui.getSourcePane().getDocument();
            int slen = sdoc.getLength();
            Document tdoc = targetTextPane.getDocument();
            int tlen = tdoc.getLength();
            if (tlen > 0) {
                tdoc.remove(0, tlen);
            }

            if (slen > 0) {
                final String sText = sdoc.getText(0, slen);
                translation = XMLHelper.replacePipesWithTags(sText, translation);
                if (translation.length() > 0) {
                    final char p1 = sText.charAt(slen - 1);
                    if (p1 == '.' || p1 == '?' || p1 == '!') {
                        final char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                translation = translation + p1;
                            } else {
                                if (p2 != '。') {
                                    translation = translation + '。';
                                }
                            }
                        }
                    } else if (p1 == '。') {
                        char p2 = translation.charAt(translation.length() - 1);
                        if (p1 != p2) {
                            if (!AppPreferences.noWordSeparatorTargetLanguage) {
                                if (p2 != '.' && p2 != '!' && p2 != '?') {
                                    translation = translation + ".";
                                }
                            } else {
                                translation = translation + '。';
                            }
                        }
                    }
                }
            }
            tdoc.insertString(0, translation.trim(), null);
            if (AppPreferences.adjustWordSpacing) {
                autoAdjustSpacing();
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Gives other views access to the undo listener.
     */
    MyUndoListener getUndoHandler() {
        return undoHandler;
    }

    /**
     * Highlight word in JTextPane
     *
     * @param word
     */
    public void highlightWord(final String word) {
        // Deferred to a later event-queue turn. word is compiled as a case-insensitive regular
        // expression, so regex characters in it act as patterns, and every match gets the
        // "highlight" style merged onto its attributes. Text not longer than the word is skipped,
        // and any exception, including a bad pattern, is ignored.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    StyledDocument sdoc = targetTextPane.getStyledDocument();
                    String text = sdoc.getText(0, sdoc.getLength());
                    if (text.length() > word.length()) {
                        Pattern p = Pattern.compile(word, Pattern.CASE_INSENSITIVE);
                        Matcher ma = p.matcher(text);
                        while (ma.find()) {
                            int s = ma.start();
                            int e = ma.end();
                            sdoc.setCharacterAttributes(s, (e - s), targetTextPane.getStyle("highlight"), false);
                        }
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    public JPopupMenu getToolPopup() {
        return toolPop;
    }

    /**
     * The tool popup is emptied on hide or cancel so showToolsPopup can refill it each time.
     */
    private void setToolPopup() {
        toolPop = new JPopupMenu();
        toolPop.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        toolPop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                toolPop.removeAll();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                toolPop.removeAll();
            }
        });
    }

    /**
     * Builds and shows the context popup for a text pane: the optional context toolbar, then
     * spelling suggestions or target word alternatives for the selection or the word at the given
     * point.
     */
    public void showToolsPopup(Component comp, int xx, int yy, boolean contexBar) {
        // comp must be a JTextPane; it is cast directly.
        JTextPane textPane = (JTextPane) comp;
        int pos = textPane.getCaretPosition();
        int x = comp.getX();
        int y = comp.getY();

        // Coordinates other than -1 are a mouse position and the word is looked up there; -1
        // values use the caret's on-screen position instead.
        if (xx != -1 && yy != -1) {
            x = xx;
            y = yy;
            Point p = new Point(x, y);
            pos = textPane.viewToModel2D(p);
        } else {
            try {
                Rectangle2D rec = textPane.modelToView2D(pos);
                x = (int) rec.getX();
                y = (int) rec.getY();
            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        if (contexBar) {
            toolPop.add(topui.getContextToolBar());
        }

        // Place word spell checking
        String word = null;
        String sel = textPane.getSelectedText();
        int ws;
        // Without a selection, the position steps left until the word around it is not blank, so a
        // caret after trailing spaces in "cat  " finds "cat".
        if (sel != null) {
            // selected text
            word = sel;
            ws = textPane.getSelectionStart();
        } else {
            //not selected
            int wss = -1;
            String wword = null;
            Document doc = textPane.getStyledDocument();
            // look up the word before the caret when it is at the start
            if (pos == 0 && doc.getLength() > 0) {
                // Position 0 is raised to 1 so the first word can be found.
                pos = 1;
            }
            try {
                while (pos > 0) {
                    wss = Utilities.getWordStart(textPane, pos);
                    int wee = Utilities.getWordEnd(textPane, pos);
                    wword = doc.getText(wss, wee - wss);
                    if (wword.trim().length() > 0) {
                        break;
                    }
                    pos--;
                }
            } catch (BadLocationException ex) {
                ex.printStackTrace();
            }
            word = wword;
            ws = wss;
        }
        if (word != null) {
            word = word.trim();
            if (word.length() > 0) {
                //check spelling
                boolean spellcheck = false;
                // Spell checker 0 is Hunspell and is asked only about single words without spaces;
                // when it adds no suggestions, word alternatives from the memory view are shown
                // instead.
                if (AppPreferences.spellChecker == 0) {
                    HunSpellChecker checker = topui.getSpellChecker();
                    if (checker != null) {
                        if (word.indexOf(' ') == -1) {
                            spellcheck = checker.addPopUpMenu(toolPop, word, ws);
                        }
                    }
                }
                if (!spellcheck) {
                    topui.getMemoryView().showTargetWordAlternatives(toolPop, word, ws);
                }
            }
        }
        // show the popup 20px below the position
        toolPop.show(comp, x, y + 20);
    }

    /**
     * The shared results popup: while it is visible the target pane is made unfocusable; on close
     * or cancel its items are removed, the glossary tip is hidden and focus returns to the pane.
     */
    private void setPopup() {
        pop = new JPopupMenu();

        pop.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(false);
                    }
                });
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                pop.removeAll();
                topui.getResourceView().getGlossaryTip().hideInfo();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(true);
                        if (!targetTextPane.isFocusOwner()) {
                            targetTextPane.requestFocusInWindow();
                        }
                    }
                });
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
                topui.getResourceView().getGlossaryTip().hideInfo();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setFocusable(true);
                        if (!targetTextPane.isFocusOwner()) {
                            targetTextPane.requestFocusInWindow();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fills `pop` with the auto-assembled translation and the fuzzy memory matches from the event
     * and shows it. The Runnable is run directly, so it executes on the calling thread.
     */
    public void showAutoTranslationPopUp(final Component comp, final int xx, final int yy, final TranslateEvent event) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    int pos = targetTextPane.getCaretPosition();
                    int x, y;
                    if (xx != -1 && yy != -1) {
                        x = xx;
                        y = yy;
                    } else {
                        Rectangle2D rec = targetTextPane.modelToView2D(pos);
                        x = (int) rec.getX();
                        y = (int) rec.getY();
                    }

                    // The HTML width is a third of the screen width plus 200: a 1920-pixel screen
                    // gives 840.
                    int ssize = Toolkit.getDefaultToolkit().getScreenSize().width; //screen's width
                    int max = (ssize / 3) + 200;

                    Font f = new Font(AppPreferences.mfontname, AppPreferences.mfontstyle, AppPreferences.mfontsize);
                    TranslationResult translationResult = event.getTranslationResult();
                    //MATCHES
                    Object[] totalBest = translationResult.getFuzzyResult();
                    String[] result = translationResult.getAAResult();
                    // advanced auto assemble
                    int autoaccuracy = translationResult.getAAAccuracy();
                    // An assembly accuracy of 101 is shown as 100.
                    if (autoaccuracy == 101) {
                        autoaccuracy = 100;
                    }
                    int contextaccuracy = translationResult.getContextAccuracy();
                    int no = 0;
                    FontIcon ficon = null;
                    // result[1] is the assembled target; when it is not blank it becomes the first
                    // item, with accelerator "1" and result[0] shown in its text column.
                    if (result != null) {
                        String res = result[1];
                        if (res != null && res.trim().length() > 0) {
                            no++;
                            JMenuItem item = new JMenuItem(new AbstractAction(result[1]) {
                                @Override
                                public void actionPerformed(ActionEvent a) {
                                    String com = a.getActionCommand();
                                    final String source = topui.getSourcePane().getText();
                                    // Numbers are carried over from the source unless the event
                                    // reports that tags were already transferred.
                                    if (AppPreferences.autonumbers && !event.hasTagsTransferred()) {
                                        // new modified numbers
                                        com = NumbersHelper.autoTransfer(source, com);
                                    }
                                    try {
                                        // With matchesToClipboard the text goes to the clipboard;
                                        // otherwise tags are transferred if enabled, hidden
                                        // non-translatables are matched, and the whole target is
                                        // replaced.
                                        if (AppPreferences.matchesToClipboard) {
                                            topui.getResourceView().addStringToClipboard(com);
                                        } else {
                                            // autotags                                        
                                            if (AppPreferences.autotags && !event.hasTagsTransferred()) {
                                                com = topui.getMatchBoard().transferSegmentTags(source, com, event);
                                            }
                                            com = topui.getMatchBoard().matchHiddenNontranslatables(com);
                                            int len = document.getLength();
                                            if (len > 0) {
                                                document.remove(0, len);
                                            }
                                            document.insertString(0, com, null);
                                        }
                                        pop.setVisible(false);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, item.getFont().getSize(), item.getForeground());
                            item.setIcon(ficon);
                            item.setActionCommand(result[1]);
                            char sh = Character.forDigit(no, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                            String acc;
                            // The label cell reads "Context match" above 100% context accuracy,
                            // "Exact match" at exactly 100, and otherwise the assembly accuracy
                            // with "Assembled".
                            if (contextaccuracy > 100) {
                                // contextaccuracy
                                acc = "<td align=center width=10% style='color:white; background-color:" + Colors.colorTRHTML + ";  font-size:" + AppPreferences.UIFontSizeHTML + "'>"
                                        + "<b>" + contextaccuracy + "%</b><br>Context match</td>";

                            } else if (contextaccuracy == 100) {
                                // 100%
                                acc = "<td align=center width=10% style='color:white; background-color:" + Colors.colorTRHTML + ";  font-size:" + AppPreferences.UIFontSizeHTML + "'>"
                                        + "<b>" + contextaccuracy + "%</b><br>Exact match</td>";
                            } else {
                                acc = "<td align=center width=10% style='color:white; background-color:" + Colors.colorTRHTML + ";  font-size:" + AppPreferences.UIFontSizeHTML + "'>"
                                        + "<b>" + autoaccuracy + "%</b><br>Assembled</td>";
                            }
                            StringBuilder sb = new StringBuilder();
                            sb.append("<html><body color=");
                            sb.append(HTMLFormat.htmlForegroundColor);
                            sb.append(" bgcolor=");
                            sb.append(HTMLFormat.htmlBackgroundColor);
                            sb.append(" width=").append(max).append(">"
                                    + "<table width=100% CELLPADDING=5 CELLSPACING=5><tr>");
                            sb.append("<td style='border-width: 1px; border-style: solid; border-color: #9E9E9E'>").append(result[0]).append("</td>").append(acc).append("</tr></table></body></html>");

                            item.setText(sb.toString());
                            item.setFont(f);
                            pop.add(item);
                        }
                    }

                    // Fuzzy entries are arrays: [0] percent, [2] target text, [4] a flag that
                    // hides the source column when true, [8] memory name, [10] source HTML. Null
                    // slots are skipped.
                    for (int i = 0; i < totalBest.length; i++) {
                        Object object = totalBest[i];
                        if (object != null) {
                            StringBuffer sb = new StringBuffer();
                            sb.append("<tr>");
                            sb.append("<td valign=top width=45% style='border-width: 1px; border-style: solid; border-color: #9E9E9E'>");
                            Object[] arr = (Object[]) object;
                            Integer oi = (Integer) arr[0];
                            int pro = oi;
                            String proc = Integer.toString(pro);
                            String fuzzyEntry = (String) arr[2];
                            boolean pref = (Boolean) arr[4];
                            String tmName = (String) arr[8];
                            String fuzzyKeyHTML = (String) arr[10];

                            if (!pref) {
                                sb.append("<p>").append(fuzzyKeyHTML).append("</p>");
                            }
                            sb.append("</td>");

                            sb.append("<td valign=top width=45% style='border-width: 1px; border-style: solid; border-color: #9E9E9E'>");
                            sb.append(fuzzyEntry);
                            sb.append("</td>");

                            sb.append("<td align=center width=10% style='color:white; background-color:#0074CC;  font-size:").append(AppPreferences.UIFontSizeHTML).append("'><b>").append(proc).append("%</b><br>").append(tmName).append("</td>");
                            sb.append("</tr>");

                            String HTMLDisplay = sb.toString();
                            JMenuItem item = new JMenuItem(new AbstractAction(fuzzyEntry) {
                                @Override
                                public void actionPerformed(ActionEvent a) {
                                    String com = a.getActionCommand();
                                    final String source = topui.getSourcePane().getText();
                                    if (AppPreferences.autonumbers) {
                                        // new modified numbers
                                        com = NumbersHelper.autoTransfer(source, com);
                                    }
                                    try {
                                        if (AppPreferences.matchesToClipboard) {
                                            topui.getResourceView().addStringToClipboard(com);
                                        } else {
                                            // autotags                                        
                                            if (AppPreferences.autotags) {
                                                com = topui.getMatchBoard().transferSegmentTags(source, com, event);
                                            }
                                            com = topui.getMatchBoard().matchHiddenNontranslatables(com);
                                            int len = document.getLength();
                                            if (len > 0) {
                                                document.remove(0, len);
                                            }
                                            document.insertString(0, com, null);
                                            pop.setVisible(false);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                            // One icon instance is shared by all items.
                            if (ficon == null) {
                                ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, item.getFont().getSize(), item.getForeground());
                            }
                            item.setIcon(ficon);
                            item.setActionCommand(fuzzyEntry);
                            // Numbering continues after the assembled item, so the first fuzzy
                            // match gets "2" when an assembled item exists.
                            no++;
                            char sh = Character.forDigit(no, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                            StringBuilder sbb = new StringBuilder();
                            sbb.append("<html><body color=");
                            sbb.append(HTMLFormat.htmlForegroundColor);
                            sbb.append(" bgcolor=");
                            sbb.append(HTMLFormat.htmlBackgroundColor);
                            sbb.append(" width=").append(max).append(">"
                                    + "<table width=100% CELLPADDING=5 CELLSPACING=5>");
                            sbb.append(HTMLDisplay).append("</table></body></html>");
                            item.setText(sbb.toString());
                            item.setFont(f);
                            pop.add(item);
                        }
                    }
                    // The popup opens only when items were added; a synthetic Down key selects the
                    // first one.
                    if (pop.getComponentCount() > 0) {
                        pop.show(comp, x, y);
                        // select the first item
                        pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        r.run();
    }

    /**
     * Shows fragment matches from the memory view's latest translate event, at the given
     * coordinates or at the caret. A non-empty AAindex keeps only keys starting with it.
     */
    public void showMatchesPopUp(final Component comp, final int xx, final int yy, final String AAindex) {
        // An open popup is closed first, which runs its cleanup.
        if (pop.isVisible()) {
            pop.setVisible(false);
        }
        final TranslateEvent event = topui.getMemoryView().getTranslateEvent();
        if (event == null) {
            return;
        }
        final TranslationResult translationResult = event.getTranslationResult();
        if (translationResult == null) {
            return;
        }
        // resCount decides the grouping when no index filter applies.
        final int resCount = event.getResultCount();
        // The Runnable is run directly on the calling thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    int x, y;
                    if (xx != -1 && yy != -1) {
                        x = xx;
                        y = yy;
                    } else {
                        int pos = targetTextPane.getCaretPosition();
                        Rectangle2D rec = targetTextPane.modelToView2D(pos);
                        x = (int) rec.getX();
                        y = (int) rec.getY();
                    }

                    Map mmap = translationResult.getMatchesMap();
                    int no = 0;
                    boolean colorRow = false;
                    JMenu nextMatches = null;
                    char letter = 0;
                    Font font = new Font(AppPreferences.mfontname, AppPreferences.mfontstyle, AppPreferences.mfontsize);
                    FontIcon ficon = null;
                    if (mmap != null && !mmap.isEmpty()) {
                        // Works on a copy of the match board's sorted keys, so filtering leaves
                        // the board unchanged.
                        List list = new ArrayList(topui.getMatchBoard().getSortedMatches());
                        int resultCount;
                        // Filtering compares trimmed keys case-insensitively: "ho" keeps "House"
                        // and "home".
                        if (AAindex != null && AAindex.length() > 0) {
                            // filter results for prompter find matches by index
                            for (Iterator it = list.iterator(); it.hasNext();) {
                                String key = it.next().toString().trim();
                                if (!key.toUpperCase().startsWith(AAindex.toUpperCase())) {
                                    it.remove();
                                }
                            }
                            resultCount = list.size();
                        } else {
                            resultCount = resCount;
                        }
                        for (Iterator it = list.iterator(); it.hasNext();) {
                            String key = it.next().toString();
                            if (key.length() > 0) {
                                char a = Character.toUpperCase(key.charAt(0));
                                // Each key maps to a set of FragmentMatch objects, and each match
                                // gets its own item.
                                Set targets = (Set) mmap.get(key);
                                for (Iterator itt = targets.iterator(); itt.hasNext();) {
                                    final FragmentMatch fmatch = (FragmentMatch) itt.next();
                                    final String value = fmatch.getTarget();
                                    String resourceName = fmatch.getResourceName();
                                    if (resourceName == null) {
                                        resourceName = "New";
                                    }
                                    // Resource names longer than 15 characters are cut to 12 plus
                                    // "...", so "ProjectMemoryMain" becomes "ProjectMemor..."; a
                                    // missing name shows "New".
                                    if (resourceName.length() > 15) {
                                        resourceName = resourceName.substring(0, 12) + "...";
                                    }
                                    String matchType = fmatch.getMatchType();
                                    final int rt = fmatch.getResourceType();
                                    final int w = fmatch.getWeight();
                                    // When AAindex is null, matches of weight below 3 are hidden
                                    // for type-1 resources or for types above 1 when the
                                    // corresponding show-fuzzy preference is off.
                                    if ((AAindex == null) && w < 3 && ((rt == 1 && !AppPreferences.matchBoardShowFuzzyFragments) || (rt > 1 && !AppPreferences.matchBoardShowFuzzyTerms))) {
                                        continue;
                                    }
                                    final JMenuItem item = new JMenuItem(new AbstractAction(key) {
                                        @Override
                                        public void actionPerformed(ActionEvent a) {
                                            // The action command holds the target text and the
                                            // item name holds the source key.
                                            String value = a.getActionCommand();
                                            int cpos = targetTextPane.getCaretPosition();
                                            JMenuItem item = (JMenuItem) a.getSource();
                                            String key = item.getName();
                                            // Case adaptation applies when enabled and, if limited
                                            // to sentence starts, only with the caret at 0. An
                                            // empty target falls back to the key itself.
                                            if (AppPreferences.caseAdaptation && (!AppPreferences.caseAdaptationSentence || cpos == 0)) {
                                                String f = XMLHelper.adaptCase(key, value);
                                                if (!f.equals(value)) {
                                                    value = f;
                                                }
                                            }
                                            if (value.length() == 0) {
                                                value = key;
                                            }
                                            try {
                                                if (AppPreferences.matchesToClipboard) {
                                                    topui.getResourceView().addStringToClipboard(value);
                                                } else {
                                                    // Tag transfer runs only when the source segment has
                                                    // tags; the tags already in the target are passed
                                                    // along.
                                                    if (AppPreferences.autotags) {
                                                        String sourceSegment = topui.getSourcePane().getText();
                                                        String targetSegment = topui.getTargetPane().getText();
                                                        HashMap stagMap = new HashMap(8);
                                                        sourceSegment = XMLHelper.shrinkTags(sourceSegment, stagMap);
                                                        if (!stagMap.isEmpty()) {
                                                            HashMap ttagMap = new HashMap(8);
                                                            XMLHelper.shrinkTags(targetSegment, ttagMap);
                                                            value = topui.getMatchBoard().transferTags(0, sourceSegment, key, value, stagMap, ttagMap.keySet(), false);
                                                        }
                                                    }
                                                    // A selection is deleted first and the text goes
                                                    // wherever the caret then is.
                                                    String sel = targetTextPane.getSelectedText();
                                                    if (sel != null) {
                                                        // cpos not in selection, at end
                                                        int ss = targetTextPane.getSelectionStart();
                                                        int se = targetTextPane.getSelectionEnd();
                                                        document.remove(ss, (se - ss));
                                                        cpos = targetTextPane.getCaretPosition();
                                                    }
                                                    // After insertion, spacing is adjusted if enabled
                                                    // and the target is sent to the external editor when
                                                    // that transfer applies.
                                                    document.insertString(cpos, value, null);
                                                    if (AppPreferences.adjustWordSpacing) {
                                                        autoAdjustSpacing();
                                                    }
                                                    //Transfer to External Editor
                                                    setCafeTranTargetTextExternal();
                                                }
                                                pop.setVisible(false);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                    item.applyComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
                                    int ssize = Toolkit.getDefaultToolkit().getScreenSize().width; //screen's width
                                    int max = (ssize / 3) + 200;
                                    // name is used to find the source key of the match
                                    item.setActionCommand(value);
                                    // The name and client property let the action and other code
                                    // recover the source key and the match.
                                    item.setName(key);
                                    item.putClientProperty("match", fmatch);
                                    boolean nmenu = false;
                                    int count = 0;
                                    // More than 20 results switch to submenus by first letter: a
                                    // new submenu starts when the letter changes or the current
                                    // one holds 20 items. With 20 or fewer, items go on the popup
                                    // itself until 20 have been numbered.
                                    if (resultCount > 20) {
                                        if (a != letter) {
                                            nmenu = true;
                                        }
                                        letter = a;
                                        if (nextMatches != null) {
                                            count = nextMatches.getMenuComponentCount();
                                        }
                                    } else {
                                        count = -1;
                                    }
                                    if (count == 0 || count == 20 || nmenu || no == 20) {
                                        //need new submenu
                                        String alphabet = "" + a;
                                        nextMatches = null;
                                        // For source languages without word separators, an
                                        // existing submenu for the same letter is reused when that
                                        // letter comes back.
                                        if (AppPreferences.noWordSeparatorSourceLanguage && nmenu) {
                                            // try to find existing alphabet menu
                                            int cc = pop.getComponentCount();
                                            for (int i = 0; i < cc; i++) {
                                                Component comp = pop.getComponent(i);
                                                String name = comp.getName();
                                                if (name != null && name.equals(alphabet)) {
                                                    nextMatches = (JMenu) comp;
                                                    break;
                                                }
                                            }
                                        }
                                        // restart accelerator numbering
                                        no = 0;
                                        if (nextMatches == null) {
                                            // create menu
                                            nextMatches = new JMenu();
                                            if (ficon == null) {
                                                ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, nextMatches.getFont().getSize(), nextMatches.getForeground());
                                            }
                                            nextMatches.setIcon(ficon);
                                            nextMatches.setForeground(Color.BLUE);
                                            Font f = nextMatches.getFont();
                                            nextMatches.setFont(f.deriveFont(Font.BOLD));
                                            nextMatches.setText(alphabet);
                                            nextMatches.setName(alphabet);
                                            pop.add(nextMatches);
                                        }
                                    }
                                    // Accelerators: items 1 to 9 get keys 1 to 9, item 10 gets 0,
                                    // items 11 to 19 get Ctrl+1 to Ctrl+9 and item 20 gets Ctrl+0,
                                    // so item 13 gets Ctrl+3.
                                    if (++no < 10) {
                                        char sh = Character.forDigit(no, 10);
                                        item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                                    } else if (no == 10) {
                                        char sh = Character.forDigit(0, 10);
                                        item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                                    } else if (no < 20) {
                                        int no2 = no - 10;
                                        char sh = Character.forDigit(no2, 10);
                                        item.setAccelerator(KeyStroke.getKeyStroke(sh, KeyEvent.CTRL_DOWN_MASK));
                                    } else if (no == 20) {
                                        char sh = Character.forDigit(0, 10);
                                        item.setAccelerator(KeyStroke.getKeyStroke(sh, KeyEvent.CTRL_DOWN_MASK));
                                    }
                                    String h;
                                    // Type 1 gets the memory colour, type 2 the glossary colour,
                                    // others the resources colour.
                                    if (rt == 1) {
                                        h = Colors.colorMemoryHTML;
                                    } else if (rt == 2) {
                                        h = Colors.colorGlossaryHTML;
                                    } else {
                                        h = Colors.colorResourcesHTML;
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    sb.append("<html><body color=");
                                    sb.append(HTMLFormat.htmlForegroundColor);
                                    sb.append(" bgcolor=");
                                    sb.append(HTMLFormat.htmlBackgroundColor);
                                    if (!colorRow) {
                                        sb.append(" width=").append(max).append(">"
                                                + "<table width=100% CELLPADDING=4 CELLSPACING=0><tr>");
                                        sb.append("<TD WIDTH=35% BORDER=0 VALIGN=CENTER ALIGN=LEFT>").append(key).append("</td>"
                                                + "<TD WIDTH=35% BORDER=0 VALIGN=CENTER ALIGN=LEFT>").append(value).append("</td>"
                                                + "<td nowrap valign=top width=15% style=\"color:white; background-color:" + h + "\" align=left>").append(matchType).append("</td>"
                                                + "<td nowrap valign=top width=15% style=\"color:white; background-color:" + h + "\" align=left>").append(resourceName).append("</td></tr>"
                                                + "</table></body></html>");

                                    } else {
                                        sb.append(" width=").append(max).append(">"
                                                + "<table width=100% CELLPADDING=4 CELLSPACING=0><tr>");
                                        sb.append("<TD WIDTH=35% BORDER=0 VALIGN=CENTER ALIGN=LEFT>").append(key).append("</td>"
                                                + "<TD WIDTH=35% BORDER=0 VALIGN=CENTER ALIGN=LEFT>").append(value).append("</td>"
                                                + "<td nowrap valign=top width=15% style=\"color:white; background-color:" + h + "\" align=left> ").append(matchType).append("</td>"
                                                + "<td nowrap valign=top width=15% style=\"color:white; background-color:" + h + "\" align=left> ").append(resourceName).append("</td></tr>"
                                                + "</table></body></html>");
                                    }
                                    // colorRow alternates from item to item.
                                    colorRow = !colorRow;
                                    item.setText(sb.toString());
                                    item.setFont(font);
                                    if (nextMatches != null) {
                                        nextMatches.add(item);
                                    } else {
                                        pop.add(item);
                                    }
                                }
                            }
                        }
                    }
                    // Opened without a filter, a Down key selects the first item; opened from the
                    // prompter, a mouse-entered event goes to the first component instead.
                    if (pop.getComponentCount() > 0) {
                        pop.show(comp, x, y);
                        if (AAindex == null) {
                            // launched from keyboard, select the first item
                            pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
                        } else {
                            //launched from prompter
                            JComponent comp = (JComponent) pop.getComponent(0);
                            MouseEvent event = new MouseEvent(comp, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0, 0, false);
                            comp.dispatchEvent(event);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        r.run();
    }

    /**
     * Shows the placeables of the current segment in a popup menu.
     */
    public void showPlaceablesPopUp(final Component comp, final int xx, final int yy) {
        // Lists the current segment's placeables, converted for the target where rules apply, and
        // inserts the chosen one at the caret.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
                if (flow != null) {
                    try {
                        // Entries are arrays of source offset and placeable text.
                        List plist = flow.getPlaceables();
                        if (plist != null && !plist.isEmpty()) {
                            int pos = targetTextPane.getCaretPosition();
                            int x, y;
                            if (xx != -1 && yy != -1) {
                                x = xx;
                                y = yy;
                            } else {
                                Rectangle2D rec = targetTextPane.modelToView2D(pos);
                                x = (int) rec.getX();
                                y = (int) rec.getY();
                            }
                            int no = 1, accel = 1;
                            FontIcon ficon = null;
                            int offset = 0;
                            // `set` remembers texts already listed; `offset` is the end of the
                            // last listed span.
                            Set set = new HashSet();
                            for (Iterator it = plist.iterator(); it.hasNext();) {
                                Object[] o = (Object[]) it.next();
                                String key = o[1].toString();
                                int len = key.length();
                                int off = (Integer) o[0];
                                // skip duplicates
                                if (set.contains(key)) {
                                    // A repeated text is skipped but still counted in `no`, so `no
                                    // - 1` stays equal to the entry's index in plist, which the
                                    // item's action command carries.
                                    no++;
                                    continue;
                                } else if (off + len <= offset) {
                                    // remove smaller numbers in bigger numbers
                                    it.remove();
                                    continue;
                                } else {
                                    // A placeable ending inside the last listed span is removed
                                    // from plist without counting: after "1,500" at 0, which ends
                                    // at 5, "500" at 2 also ends at 5 and is dropped.
                                    set.add(key);
                                    offset = off + len;
                                    // Conversion order: a predefined conversion, else the
                                    // character replacement rules if they change the text, else
                                    // locale number formatting; the menu shows the converted text.
                                    String ckey = Placeables.getConvertedPlaceable(key);
                                    if (ckey == null) {
                                        if (AppPreferences.replaceAtTransfer) {
                                            // replace characters by the defined rules
                                            String rep = WorkflowView.replaceCharacters(key);
                                            if (!rep.equals(key)) {
                                                ckey = rep;
                                            }
                                        }
                                        if (AppPreferences.formatnumbers && ckey == null) {
                                            // use formatter for number placeables
                                            String t = NumbersHelper.formatLocaleNumber(key);
                                            if (t != null) {
                                                ckey = t;
                                            }
                                        }
                                    }
                                    if (ckey != null) {
                                        // modified key
                                        key = ckey;
                                    }
                                    final JMenuItem item = new JMenuItem(new AbstractAction(key) {
                                        @Override
                                        public void actionPerformed(ActionEvent a) {
                                            // Holding Ctrl inserts the unconverted placeable.
                                            int mod = a.getModifiers();
                                            String com = a.getActionCommand();
                                            // The action command is the plist index, and the entry
                                            // is removed from plist once it has been used.
                                            int ind = Integer.parseInt(com);
                                            Object[] o = (Object[]) plist.get(ind);
                                            try {
                                                // remove used placeable
                                                if (plist.size() > 0) {
                                                    plist.remove(o);
                                                }
                                                String key = o[1].toString();
                                                // without Ctrl, convert the placeable
                                                if ((mod & mod & InputEvent.CTRL_MASK) != InputEvent.CTRL_MASK) {
                                                    String ckey = Placeables.getConvertedPlaceable(key);
                                                    if (ckey == null) {
                                                        if (AppPreferences.replaceAtTransfer) {
                                                            // replace characters by the defined rules
                                                            String rep = WorkflowView.replaceCharacters(key);
                                                            if (!rep.equals(key)) {
                                                                ckey = rep;
                                                            }
                                                        }
                                                        if (AppPreferences.formatnumbers && ckey == null) {
                                                            // use formatter for number placeables
                                                            String t = NumbersHelper.formatLocaleNumber(key);
                                                            if (t != null) {
                                                                ckey = t;
                                                            }
                                                        }
                                                    }
                                                    if (ckey != null) {
                                                        // modified key
                                                        key = ckey;
                                                    }
                                                }
                                                int cpos = targetTextPane.getCaretPosition();
                                                String sel = targetTextPane.getSelectedText();
                                                // A selection is replaced, as in the match popup.
                                                if (sel != null) {
                                                    // cpos not in selection, at end
                                                    int ss = targetTextPane.getSelectionStart();
                                                    int se = targetTextPane.getSelectionEnd();
                                                    document.remove(ss, (se - ss));
                                                    cpos = targetTextPane.getCaretPosition();
                                                }

                                                if (AppPreferences.autotags) {
                                                    String sourceSegment = topui.getSourcePane().getText();
                                                    final String targetSegment = topui.getTargetPane().getText();
                                                    HashMap stagMap = new HashMap(8);
                                                    sourceSegment = XMLHelper.shrinkTags(sourceSegment, stagMap);
                                                    if (!stagMap.isEmpty()) {
                                                        HashMap tagMap = new HashMap(8);
                                                        XMLHelper.shrinkTags(targetSegment, tagMap);
                                                        // When the source has tags, tag transfer runs with
                                                        // the placeable as both source and target text.
                                                        key = topui.getMatchBoard().transferTags(0, sourceSegment, key, key, stagMap, tagMap.keySet(), false);
                                                    }
                                                }
                                                document.insertString(cpos, key, null);
                                                pop.setVisible(false);
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                    Font f = targetTextPane.getFont();
                                    // Items use the pane's font at the toolbar button size.
                                    float fs = AppPreferences.toolBarButtonsFontSize;
                                    item.setFont(f.deriveFont(fs));
                                    final int max = 150;
                                    item.setActionCommand(Integer.toString(no - 1));
                                    if (ficon == null) {
                                        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, item.getFont().getSize(), item.getForeground());
                                    }
                                    item.setIcon(ficon);
                                    // The first nine items get keys 1 to 9.
                                    if (accel < 10) {
                                        char sh = Character.forDigit(accel, 10);
                                        item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                                    } else if (no == 10) {
                                        char sh = Character.forDigit(0, 10);
                                        item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                                    }
                                    no++;
                                    accel++;
                                    // Whitespace-only placeables are shown as a count, so three
                                    // spaces display as "3 whitespace".
                                    int splen = key.trim().length();
                                    if (splen == 0) {
                                        splen = key.length();
                                        String ch = " whitespace";
                                        key = splen + ch;
                                    }
                                    // Text over 150 characters is cut to 150 plus "...".
                                    if (key.length() > max) {
                                        key = key.substring(0, max) + "...";
                                    }

                                    item.setText(key);
                                    // Separators go between items, not before the first.
                                    if (accel > 2) {
                                        pop.addSeparator();
                                    }
                                    pop.add(item);
                                    // The listing stops after 30 items, when accel reaches 31.
                                    if (accel == 31) {
                                        break;
                                    }
                                }
                            }
                            if (pop.getComponentCount() > 0) {
                                pop.show(comp, x, y);
                                // select the first item
                                pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        r.run();
    }

    /**
     * Lists the segment's tags; choosing one inserts it at the caret as a label and moves its
     * entry to the end of the list.
     */
    public void showTagsPopUp(final Component comp, final int xx, final int yy) {
        WorkflowManager wmanager = topui.getWorkflowView().getWorkflowManager();
        Workflow flow = wmanager.getWorkflow();
        if (flow != null) {
            try {
                int pos = targetTextPane.getCaretPosition();
                int x, y;
                if (xx != -1 && yy != -1) {
                    x = xx;
                    y = yy;
                } else {
                    Rectangle2D rec = targetTextPane.modelToView2D(pos);
                    x = (int) rec.getX();
                    y = (int) rec.getY();
                }

                // Entries are arrays of tag number and tag key.
                final List plist = flow.getTags();
                int no = 1, accel = 1;
                if (plist != null && !plist.isEmpty()) {
                    FontIcon ficon = null;
                    for (Iterator it = plist.iterator(); it.hasNext();) {
                        Object[] o = (Object[]) it.next();
                        Integer integ = (Integer) o[0];
                        final String tagNo = Integer.toString(integ);
                        final String key = o[1].toString();
                        JMenuItem item = new JMenuItem(new AbstractAction(key) {
                            @Override
                            public void actionPerformed(ActionEvent a) {
                                JMenuItem item = (JMenuItem) a.getSource();

                                Object[] o = (Object[]) item.getClientProperty("tagObject");
                                try {
                                    // Moving the chosen entry to the end keeps unused tags ahead
                                    // of it.
                                    if (plist.size() > 1) {
                                        plist.remove(o);
                                        plist.add(o);
                                    }
                                    String key = o[1].toString();
                                    int cpos = targetTextPane.getCaretPosition();
                                    // "notags" wraps the insert so insertUpdate does not re-mark
                                    // it.
                                    document.putProperty("notags", true);
                                    Style style = document.getStyle("Tags");
                                    Integer integ = (Integer) o[0];
                                    String tagNo = Integer.toString(integ);
                                    if (tagNo != null) {
                                        if (!AppPreferences.hideTagDetails) {
                                            Project project = topui.getProjectView().getProject();
                                            String n = project.getTagsXML(key, true);
                                            if (n != null && n.length() > 0) {
                                                // tag id + name of non translatable
                                                tagNo = tagNo + " " + n;
                                            }
                                        }
                                        JLabel label = new JLabel(tagNo);
                                        label.setHorizontalTextPosition(JLabel.CENTER);
                                        label.setOpaque(false);
                                        Font font = topui.getTargetPane().getFont();
                                        font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                                        label.setFont(font);
                                        if (key.indexOf("xntr") != -1) {
                                            label.setForeground(new Color(AppPreferences.placeablesColor));
                                        } else {
                                            label.setForeground(new Color(AppPreferences.tagColor));
                                        }
                                        StyleConstants.setComponent(style, label);
                                    }
                                    document.insertString(cpos, key, style);
                                    document.putProperty("notags", null);
                                    pop.setVisible(false);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        Font f = targetTextPane.getFont();
                        float fs = AppPreferences.toolBarButtonsFontSize;
                        item.setFont(f.deriveFont(fs));
                        // The tag entry is stored on the item so the action gets the entry that
                        // was shown.
                        item.putClientProperty("tagObject", o);
                        final int max = 150;
                        if (ficon == null) {
                            ficon = FontIcon.of(MaterialDesign.MDI_ARROW_DOWN_BOLD, item.getFont().getSize(), item.getForeground());
                        }
                        item.setIcon(ficon);
                        if (accel < 10) {
                            char sh = Character.forDigit(accel, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        } else if (no == 10) {
                            char sh = Character.forDigit(0, 10);
                            item.setAccelerator(KeyStroke.getKeyStroke(sh, 0));
                        }
                        no++;
                        accel++;
                        String stag;
                        Project project = topui.getProjectView().getProject();
                        // The item shows the tag number and the tag's markup from the project, or
                        // "tag" when there is none; markup over 150 characters shows "N tag" with
                        // the markup as tooltip.
                        stag = project.getTagsXML(key, true);
                        if (stag == null || stag.length() == 0) {
                            stag = "tag";
                        }
                        XLIFF xliff = project.getXLIFF();
                        if (xliff != null && xliff.isCafeTranXLIFF) {
                            if (stag.length() > max) {
                                item.setText(tagNo + " tag");
                                item.setToolTipText(stag);
                            } else {
                                item.setText(tagNo + " " + stag);
                            }
                        } else {
                            if (stag.length() > max) {
                                item.setText(tagNo + " tag");
                                item.setToolTipText(stag);
                            } else {
                                item.setText(tagNo + " " + stag);
                            }
                        }
                        if (accel > 2) {
                            pop.addSeparator();
                        }
                        pop.add(item);
                        if (accel == 31) {
                            break;
                        }
                    }
                }
                if (pop.getComponentCount() > 0) {
                    pop.show(comp, x, y);
                    // select the first item
                    pop.dispatchEvent(new KeyEvent(pop, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, '\0'));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Given the text before a position, returns where the unfinished tag at its end begins, or -1.
     * The tag must start with x, '/' or a formatting letter and must not already contain its '>'.
     */
    private int startTagPostion(String text) {
        int i = text.lastIndexOf("<");
        if (i != -1 && i < text.length() - 1) {
            char j = text.charAt(i + 1);
            if (j == 'x' || j == '/'
                    // or b i u s r m
                    || j == 'b' || j == 'i' || j == 'u' || j == 's' || j == 'r' || j == 'm') {
                // A tag starting at index 0 is returned as it is.
                if (i > 0) {
                    String s = text.substring(i);
                    if (s.indexOf('>') == -1) {
                        // When a '>' directly precedes the tag, the start extends over that
                        // earlier tag if it begins with x or '/': for "a<x1/><x2/" the start at 6
                        // moves back to 1.
                        char c = text.charAt(i - 1);
                        while (c == '>') {
                            // Cutting the text before that '>' makes the earlier tag look
                            // unclosed, which the check below relies on.
                            text = text.substring(0, i - 1);
                            int k = text.lastIndexOf("<");
                            if (k == -1 || k >= text.length() - 1) {
                                return i;
                            }
                            j = text.charAt(k + 1);
                            if (j != 'x' && j != '/') {
                                return i;
                            } else {
                                s = text.substring(k);
                                if (s.indexOf('>') == -1) {
                                    // extend to the preceding tag
                                    i = k;
                                } else {
                                    return i;
                                }
                                if (i <= 0) {
                                    return i;
                                }
                                c = text.charAt(i - 1);
                            }
                        }
                        // Returns the earliest start reached.
                        return i;
                    } else {
                        // already closed
                        return -1;
                    }
                } else {
                    return i;
                }
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns the first '>' at or after off, extended over directly following tags: in
     * "<x1/><x2/>z" from 1 it moves from 4 to 9. The result is -1 when no '>' follows off.
     */
    private int endTagPostion(int off, String text) {
        int i = text.indexOf(">", off);
        if (i != -1 && i < text.length() - 1) {
            int k;
            char c = text.charAt(i + 1);
            while (c == '<') {
                k = i + 1;
                k = text.indexOf(">", k);
                // A following tag without its own '>' stops the extension at the last '>' found.
                if (k == -1) {
                    return i;
                }
                i = k;
                if (i >= text.length() - 1) {
                    return i;
                }
                c = text.charAt(i + 1);
            }
        }
        return i;
    }

    /**
     * Removes characters through XMLHelper.removeChars; when nothing would be left the document is
     * kept unchanged.
     */
    public void removeDefinedCharacters() {
        try {
            Document doc = targetTextPane.getDocument();
            int len = doc.getLength();
            if (len > 0) {
                String fulltext = doc.getText(0, len);
                String text = XMLHelper.removeChars(fulltext);
                if (text.length() > 0) {
                    doc.remove(0, len);
                    doc.insertString(0, text, null);
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Applies removeLastOnlyChars to the text before the caret and moves the caret back by the
     * number of characters removed: a caret at 10 with 8 characters left ends at 8.
     */
    public void removeDefinedCharactersToLeft() {
        try {
            Document doc = targetTextPane.getDocument();
            int pos = targetTextPane.getCaretPosition();
            int len = doc.getLength();
            if (len > 0 && pos > 0) {
                String s = doc.getText(0, len);
                String s1 = s.substring(0, pos);
                String s2 = s.substring(pos);
                String text = XMLHelper.removeLastOnlyChars(s1);
                if (text != null && text.length() > 0) {
                    doc.remove(0, len);
                    doc.insertString(0, text + s2, null);
                    int pos2 = pos - (s1.length() - text.length());
                    targetTextPane.setCaretPosition(pos2);
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * true wraps the pane in a ProtectedDocument once; false lifts the protection and drops the
     * wrapper.
     */
    public void setTargetProtection(boolean protect) {
        if (protect) {
            if (protectedDoc == null) {
                protectedDoc = new ProtectedDocument(targetTextPane);
            }
        } else {
            if (protectedDoc != null) {
                protectedDoc.removeProtection();
            }
            protectedDoc = null;
        }
    }

    public void trackChanges(boolean tc) {
        if (protectedDoc != null) {
            protectedDoc.trackChanges(tc);
        }
    }

    public void protectTags(int from, int to) {
        if (protectedDoc != null) {
            protectedDoc.protect(from, to);
        }
    }

    public void resetTagProtection() {
        if (protectedDoc != null) {
            protectedDoc.reset();
        }
    }

    /**
     * Strips tag markup with XMLHelper.parseTags and puts the caret at 0; an empty result leaves
     * the text as it was.
     */
    public void removeTags() {
        try {
            Document doc = targetTextPane.getDocument();
            int len = doc.getLength();
            if (len > 0) {
                String text = doc.getText(0, len);
                text = XMLHelper.parseTags(text);
                if (text.length() > 0) {
                    doc.remove(0, len);
                    doc.insertString(0, text, null);
                    targetTextPane.setCaretPosition(0);
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Deletes from the caret to the end but keeps a final punctuation mark: "Hello world." with
     * the caret at 5 becomes "Hello.".
     */
    public void deleteToSegmentEnd() {
        int pos = targetTextPane.getCaretPosition();
        if (pos != -1) {
            try {
                Document doc = targetTextPane.getDocument();
                int len = doc.getLength();
                if (len > 0) {
                    String text = doc.getText(pos, len - pos);
                    int delLen = text.length();
                    if (delLen > 0) {
                        // if last character is punctuation, keep it
                        char c = text.charAt(delLen - 1);
                        if (isPunctuation(c)) {
                            // skip end punctuation
                            len--;
                        }
                        doc.remove(pos, len - pos);
                    }
                }
            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Wraps the selection, or the caret point, in an opening and a closing formatting tag for b,
     * i, u, s, r or m; other characters do nothing.
     */
    public void formatSelectedText(char ch) {
        if (ch != 'b' && ch != 'i' && ch != 'u' && ch != 's' && ch != 'r' && ch != 'm') {
            return;
        }
        StyledDocument doc = targetTextPane.getStyledDocument();
        Font font = targetTextPane.getFont();
        Font f = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
        // The opening label is bold; the closing one is a second label in bold italic, set on the
        // same style before the second insert.
        Style nstyle = doc.getStyle("Tags");
        JLabel label = new JLabel(Character.toString(ch));
        label.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
        label.setHorizontalTextPosition(JLabel.CENTER);
        label.setOpaque(false);
        label.setFont(f);
        label.setForeground(new Color(AppPreferences.tagColor));
        StyleConstants.setComponent(nstyle, label);
        int start;
        int end = 0;
        String sel = targetTextPane.getSelectedText();
        try {
            doc.putProperty("notags", true);
            if (ch == 'b') {
                // The selection end is read after the opening tag has been inserted.
                start = targetTextPane.getSelectionStart();
                doc.insertString(start, "<b>", nstyle);
                end = targetTextPane.getSelectionEnd();
                JLabel label2 = new JLabel(Character.toString(ch));
                label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                label2.setHorizontalTextPosition(JLabel.CENTER);
                label2.setOpaque(false);
                f = font.deriveFont(Font.BOLD | Font.ITALIC, AppPreferences.tagsfontsize);
                label2.setFont(f);
                label2.setForeground(new Color(AppPreferences.tagColor));
                StyleConstants.setComponent(nstyle, label2);

                try {
                    Thread.currentThread();
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                }
                doc.insertString(end, "</b>", nstyle);
            } else if (ch == 'i') {
                start = targetTextPane.getSelectionStart();
                doc.insertString(start, "<i>", nstyle);
                end = targetTextPane.getSelectionEnd();
                JLabel label2 = new JLabel(Character.toString(ch));
                label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                label2.setHorizontalTextPosition(JLabel.CENTER);
                label2.setOpaque(false);
                f = font.deriveFont(Font.BOLD | Font.ITALIC, AppPreferences.tagsfontsize);
                label2.setFont(f);
                label2.setForeground(new Color(AppPreferences.tagColor));
                StyleConstants.setComponent(nstyle, label2);

                try {
                    Thread.currentThread();
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                }
                doc.insertString(end, "</i>", nstyle);
            } else if (ch == 'u') {
                start = targetTextPane.getSelectionStart();
                doc.insertString(start, "<u>", nstyle);
                end = targetTextPane.getSelectionEnd();
                JLabel label2 = new JLabel(Character.toString(ch));
                label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                label2.setHorizontalTextPosition(JLabel.CENTER);
                label2.setOpaque(false);
                f = font.deriveFont(Font.BOLD | Font.ITALIC, AppPreferences.tagsfontsize);
                label2.setFont(f);
                label2.setForeground(new Color(AppPreferences.tagColor));
                StyleConstants.setComponent(nstyle, label2);

                try {
                    Thread.currentThread();
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                }
                doc.insertString(end, "</u>", nstyle);
            } else if (ch == 's') {
                start = targetTextPane.getSelectionStart();
                doc.insertString(start, "<sub>", nstyle);
                end = targetTextPane.getSelectionEnd();
                JLabel label2 = new JLabel(Character.toString(ch));
                label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                label2.setHorizontalTextPosition(JLabel.CENTER);
                label2.setOpaque(false);
                f = font.deriveFont(Font.BOLD | Font.ITALIC, AppPreferences.tagsfontsize);
                label2.setFont(f);
                label2.setForeground(new Color(AppPreferences.tagColor));
                StyleConstants.setComponent(nstyle, label2);

                try {
                    Thread.currentThread();
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                }
                doc.insertString(end, "</sub>", nstyle);
            } else if (ch == 'r') {
                start = targetTextPane.getSelectionStart();
                doc.insertString(start, "<sup>", nstyle);
                end = targetTextPane.getSelectionEnd();
                JLabel label2 = new JLabel(Character.toString(ch));
                label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                label2.setHorizontalTextPosition(JLabel.CENTER);
                label2.setOpaque(false);
                f = font.deriveFont(Font.BOLD | Font.ITALIC, AppPreferences.tagsfontsize);
                label2.setFont(f);
                label2.setForeground(new Color(AppPreferences.tagColor));
                StyleConstants.setComponent(nstyle, label2);

                try {
                    Thread.currentThread();
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                }
                doc.insertString(end, "</sup>", nstyle);
            } else if (ch == 'm') {
                start = targetTextPane.getSelectionStart();
                doc.insertString(start, "<mark>", nstyle);
                end = targetTextPane.getSelectionEnd();
                JLabel label2 = new JLabel(Character.toString(ch));
                label2.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
                label2.setHorizontalTextPosition(JLabel.CENTER);
                label2.setOpaque(false);
                f = font.deriveFont(Font.BOLD | Font.ITALIC, AppPreferences.tagsfontsize);
                label2.setFont(f);
                label2.setForeground(new Color(AppPreferences.tagColor));
                StyleConstants.setComponent(nstyle, label2);

                try {
                    Thread.currentThread();
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
                }
                doc.insertString(end, "</mark>", nstyle);
            }
            // Without a selection the caret goes to `end`, where the closing tag was inserted;
            // otherwise it is re-set to its current place, which collapses the selection.
            if (sel == null) {
                targetTextPane.setCaretPosition(end);
            } else {
                targetTextPane.setCaretPosition(targetTextPane.getCaretPosition());
            }
            doc.putProperty("notags", null);
        } catch (BadLocationException ex) {
            ex.printStackTrace();
            doc.putProperty("notags", null);
        }

    }

    /**
     * Inserts the next tag in order at the caret: it counts tags, or tag groups when neighbouring
     * tags merge, before the caret and picks the tag numbered one higher, so with two tags before
     * the caret tag 3 is inserted. A selection hands over to mouseTagPlacement.
     */
    public void transferCurrentTag() {
        if (topui.getSourceView().isPrompterActive()) {
            topui.getSourceView().getPrompter().closePopUp();
        }
        String sel = targetTextPane.getSelectedText();

        if (sel != null && sel.length() > 0) {
            mouseTagPlacement(sel);
            return;
        }
        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (flow != null) {
            List plist = flow.getTags();
            if ((plist != null) && (plist.size() > 0)) {
                StyledDocument doc = targetTextPane.getStyledDocument();
                int cpos = targetTextPane.getCaretPosition();
                String t;
                int count = 0;
                try {
                    t = doc.getText(0, cpos);
                    if (AppPreferences.mergeNeighboringTags) {
                        count = XMLHelper.countTagGroups(t);
                    } else {
                        count = XMLHelper.countTags(t);
                    }
                } catch (BadLocationException ex) {
                    Logger.getLogger(TargetView.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                Object[] o = null;
                for (int i = 0; i < plist.size(); i++) {
                    Object[] object = (Object[]) plist.get(i);
                    Integer integ = (Integer) object[0];
                    if ((count + 1) == (integ.intValue())) {
                        o = object;
                        break;
                    }
                }
                if (o == null) {
                    return;
                }
                try {
                    // The used tag moves to the end of the list.
                    if (plist.size() > 1) {
                        plist.remove(o);
                        plist.add(o);
                    }
                    Integer integ = (Integer) o[0];
                    String tagNo = Integer.toString(integ);
                    String key = o[1].toString();
                    doc.putProperty("notags", true);
                    Style style = doc.getStyle("Tags");
                    if (tagNo != null) {
                        if (!AppPreferences.hideTagDetails) {
                            Project project = topui.getProjectView().getProject();
                            String n = project.getTagsXML(key, true);
                            if (n != null && n.length() > 0) {
                                // tag id + name of non translatable
                                tagNo = tagNo + " " + n;
                            }
                        }
                        JLabel label = new JLabel(tagNo);
                        label.setHorizontalTextPosition(JLabel.CENTER);
                        label.setOpaque(false);
                        Font font = targetTextPane.getFont();
                        font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                        label.setFont(font);
                        if (key.indexOf("xntr") != -1) {
                            label.setForeground(new Color(AppPreferences.placeablesColor));
                        } else {
                            label.setForeground(new Color(AppPreferences.tagColor));
                        }
                        StyleConstants.setComponent(style, label);
                    }
                    doc.insertString(cpos, key, style);
                    doc.putProperty("notags", null);
                    // return focus to the target pane
                    if (!targetTextPane.isFocusOwner()) {
                        targetTextPane.requestFocusInWindow();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Places the next expected tag at the selection start or caret and, with a selection, the tag
     * after it at the selection end: selecting "world" with no tags before it puts tag 1 before it
     * and tag 2 after it.
     */
    public void mouseTagPlacement(String sel) {
        Workflow flow = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (flow != null) {
            List tlist = flow.getTags();
            if ((tlist != null) && !tlist.isEmpty()) {
                int cpos, cpos2 = -1;
                if (sel != null) {
                    cpos = targetTextPane.getSelectionStart();
                    cpos2 = targetTextPane.getSelectionEnd();
                } else {
                    cpos = targetTextPane.getCaretPosition();
                }
                Document doc = targetTextPane.getDocument();
                String t;
                int count = 0;
                try {
                    t = doc.getText(0, cpos);
                    if (AppPreferences.mergeNeighboringTags) {
                        count = XMLHelper.countTagGroups(t);
                    } else {
                        count = XMLHelper.countTags(t);
                    }
                } catch (BadLocationException ex) {
                    Logger.getLogger(TargetView.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                Object[] o = null;
                for (int i = 0; i < tlist.size(); i++) {
                    Object[] object = (Object[]) tlist.get(i);
                    Integer integ = (Integer) object[0];
                    if ((count + 1) == (integ.intValue())) {
                        o = object;
                        break;
                    }
                }
                if (o == null) {
                    return;
                }
                if (tlist.size() > 1) {
                    tlist.remove(o);
                    tlist.add(o);
                }
                Integer integ = (Integer) o[0];
                String tagNo = Integer.toString(integ);
                String key = o[1].toString();
                // A single "notags" bracket covers both inserts.
                document.putProperty("notags", true);
                Style style = document.getStyle("Tags");
                Font font = topui.getTargetPane().getFont();
                font = font.deriveFont(Font.BOLD, AppPreferences.tagsfontsize);
                Color color;
                if (key != null && key.indexOf("xntr") != -1) {
                    color = new Color(AppPreferences.placeablesColor);
                } else {
                    color = new Color(AppPreferences.tagColor);
                }
                if (tagNo != null) {
                    String sid = tagNo;
                    if (!AppPreferences.hideTagDetails) {
                        Project project = topui.getProjectView().getProject();
                        String n = project.getTagsXML(key, true);
                        if (n != null && n.length() > 0) {
                            // tag id + name of non translatable
                            sid = sid + " " + n;
                        }
                    }
                    JLabel label = new JLabel(sid);
                    label.setHorizontalTextPosition(JLabel.CENTER);
                    label.setOpaque(false);
                    label.setFont(font);
                    label.setForeground(color);
                    StyleConstants.setComponent(style, label);
                }
                try {
                    document.insertString(cpos, key, style);
                } catch (BadLocationException ex) {
                    Logger.getLogger(TargetView.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                // insert second place in selected text
                if ((cpos2 > 0) && tlist.size() > 1) {
                    o = null;
                    for (int i = 0; i < tlist.size(); i++) {
                        Object[] object = (Object[]) tlist.get(i);
                        Integer integer = (Integer) object[0];
                        if ((count + 2) == (integer.intValue())) {
                            o = object;
                            break;
                        }
                    }
                    if (o != null) {
                        tlist.remove(o);
                        tlist.add(o);
                        // reuse (Integer) integ
                        integ = (Integer) o[0];
                        tagNo = Integer.toString(integ);
                        key = o[1].toString();
                        if (tagNo != null) {
                            String sid = tagNo;
                            if (!AppPreferences.hideTagDetails) {
                                Project project = topui.getProjectView().getProject();
                                String n = project.getTagsXML(key, true);
                                if (n != null && n.length() > 0) {
                                    // tag id + name of non translatable
                                    sid = sid + " " + n;
                                }
                            }
                            JLabel label = new JLabel(sid);
                            label.setHorizontalTextPosition(JLabel.CENTER);
                            label.setOpaque(false);
                            label.setFont(font);
                            label.setForeground(color);
                            StyleConstants.setComponent(style, label);
                        }
                        // The selection end is read again after the first insert, and the caret is
                        // moved there before the second insert.
                        cpos2 = targetTextPane.getSelectionEnd();
                        targetTextPane.setCaretPosition(cpos2);
                        try {
                            document.insertString(cpos2, key, style);
                        } catch (BadLocationException ex) {
                            Logger.getLogger(TargetView.class
                                    .getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                document.putProperty("notags", null);
                // return focus to the target pane
                if (!targetTextPane.isFocusOwner()) {
                    targetTextPane.requestFocusInWindow();
                }
            }
        }
    }

    /**
     * Transposing words left or right
     *
     * @param right
     * @param textcomp
     */
    public synchronized void transposeWords(boolean right, JTextComponent textcomp) {
        // Moves a word one place. Left (right false) moves the word at the caret, or the selected
        // text, in front of the word before it; right first steps the caret to the next word, so
        // the word after moves in front of the current one. Words touching tag markup or the
        // segment start are left in place.
        try {
            Document doc = textcomp.getDocument();
            String segment = doc.getText(0, doc.getLength());
            int spos1 = -1, epos1 = -1, spos2 = -1, caret;
            int selectionLength = -1;
            boolean selection = false;
            String word1 = textcomp.getSelectedText();
            if (word1 != null) {
                selection = true;
            }
            if (!right && selection) {
                //right from caret
                spos1 = textcomp.getSelectionStart(); //begin word1, result - word2 word1   
                // Left with a selection: the selected text is word1, removed and re-inserted
                // before the preceding word.
                epos1 = textcomp.getSelectionEnd();   // end word1               
                caret = spos1;           // move cursor to the left in sequence
            } else if (selection) {
                //left from caret, from end
                caret = textcomp.getSelectionEnd();
                // Right with a selection: the search starts from the selection end and the moved
                // word goes to the selection start; selectionLength keeps the selection for
                // restoring.
                spos2 = textcomp.getSelectionStart(); //begin word1, result - word1 word2  
                word1 = null;
                selectionLength = caret - spos2 + 1;
            } else {
                //no selection, right from caret
                caret = textcomp.getCaretPosition();
            }

            // test if caret on markup
            if (caret < segment.length()) {
                char cc = segment.charAt(caret);
                // A caret on '<' stops a right move with selection if a '>' follows; otherwise the
                // caret steps back off the tag.
                if (cc == '<') {
                    // If at end of markup with selection, no markup after foregoing selection
                    if (right && selection) {
                        int ccc = segment.indexOf('>', caret);
                        if (ccc != -1) {
                            return;
                        }
                    } else {
                        // something before < in segment
                        caret--;
                    }
                }
            }

            if (right) {
                try {
                    // Right moves step to the next word, and once more past a punctuation mark;
                    // running off the end sets the caret to the text length, which returns below.
                    caret = Utilities.getNextWord(textcomp, caret);
                    char cc = segment.charAt(caret);
                    if (isPunctuation(cc)) {
                        caret = Utilities.getNextWord(textcomp, caret);
                    }
                } catch (BadLocationException ex) {
                    caret = segment.length();
                }
            }
            // A left move at the end steps back one character into the last word.
            if (caret == segment.length()) {
                if (right) {
                    // no space after last word
                    return;
                } else {
                    caret--;
                }
            }
            if (caret < 0) {
                return;
            }
            // test if on blank
            int sseg = Utilities.getWordStart(textcomp, caret);
            // can return 0 word or 1 blank character 
            if (sseg != 0) {
                // Checks the character before the word, skipping tags back to their '<'; reaching
                // the segment start means there is no word before, so nothing moves.
                sseg--;
                char c = segment.charAt(sseg);
                // before markup
                while (c == '>') {
                    int orgcaret = sseg - 2;
                    while (orgcaret >= 0) {
                        if (segment.charAt(orgcaret) == '<') {
                            break;
                        }
                        orgcaret--;
                    }
                    if (orgcaret <= 0) {
                        sseg = 0;
                        break;
                    }
                    sseg = orgcaret - 1;
                    c = segment.charAt(sseg);
                }
                if (sseg == 0) {
                    return;
                }
            } else {
                // For a word at index 0 the caret moves on to the next word.
                caret = Utilities.getNextWord(textcomp, caret);
            }
            if (caret < 0) {
                return;
            }
            // caret can be 0
            char c = 0;
            // Steps left over spaces, punctuation and '<' to the last letter.
            while ((caret != -1)) {
                c = segment.charAt(caret);
                if (!(Character.isSpaceChar(c) || isPunctuation(c) || c == '<')) {
                    // must be letter not in markup
                    break;
                }
                caret--;
            }
            // Ending on a '>', or right after one, means the word adjoins markup, and nothing is
            // moved.
            if ((c == '>')) {
                return;
            }
            if (caret < 0) {
                return;
            }
            // not after markup
            if (caret > 0) {
                c = segment.charAt(caret - 1);
                if ((c == '>')) {
                    return;
                }
            }
            // Without a left selection, word1 is the word around the caret.
            if (spos1 == -1 || epos1 == -1) {
                spos1 = Utilities.getWordStart(textcomp, caret);
                epos1 = Utilities.getWordEnd(textcomp, caret);
            }

            // word before, caret can be 0
            caret = spos1 - 1;
            // The previous word is found by skipping spaces, punctuation and tags to its left.
            if (caret < 0) {
                return;
            }
            while ((caret != -1)) {
                c = segment.charAt(caret);
                if (!(Character.isSpaceChar(c) || isPunctuation(c) || c == '<')) {
                    // must be letter
                    break;
                }
                caret--;
            }
            if (caret < 0) {
                return;
            }
            // test if caret on markup, word can not in markup
            c = segment.charAt(caret);
            while (c == '>') {
                int orgcaret = caret - 2;
                while (orgcaret >= 0) {
                    if (segment.charAt(orgcaret) == '<') {
                        break;
                    }
                    orgcaret--;
                }
                if (orgcaret <= 0) {
                    caret = 0;
                    break;
                }
                caret = orgcaret - 1;
                c = segment.charAt(caret);
            }
            if (caret < 0) {
                return;
            }
            while ((caret != -1)) {
                c = segment.charAt(caret);
                if (!(Character.isSpaceChar(c) || isPunctuation(c) || c == '<')) {
                    // must be letter
                    break;
                }
                caret--;
            }
            if (caret < 0) {
                return;
            }
            // spos2 is where word1 is re-inserted: the start of the previous word, or the
            // selection start for a right move with selection.
            if (spos2 == -1) {
                spos2 = Utilities.getWordStart(textcomp, caret);
            }
            if (word1 == null) {
                word1 = doc.getText(spos1, epos1 - spos1);
            }
            // Removing word1 also removes one preceding space so no double space remains.
            if (spos1 > 0) {
                c = segment.charAt(spos1 - 1);
                if (Character.isSpaceChar(c)) {
                    doc.remove(spos1 - 1, epos1 - spos1 + 1);
                } else {
                    doc.remove(spos1, epos1 - spos1);
                }
            } else {
                doc.remove(spos1, epos1 - spos1);
            }

            // At the segment start the capital letter stays first: "Red big car" with the caret in
            // "big" becomes "Big red car", with the old first word lowered and word1 capitalised.
            if (spos2 == 0) {
                // keep the sentence capitalization at the segment start
                c = segment.charAt(0);
                char c2 = word1.charAt(0);
                if (Character.isUpperCase(c)) {
                    word1 = word1.substring(0, 1).toUpperCase() + word1.substring(1);
                    if (Character.isLowerCase(c2)) {
                        c = Character.toLowerCase(c);
                        doc.remove(spos2, 1);
                        doc.insertString(spos2, Character.toString(c), null);
                    }
                }
            }

            // word1 and one space go in front of the previous word, so "red big car" becomes "big
            // red car" with the caret at 3.
            doc.insertString(spos2, word1 + " ", null);

            // The selection is restored on the moved text, or for right moves on the text that
            // stays selected.
            if (selection) {
                if (!right) {
                    textcomp.setSelectionStart(spos2);
                    textcomp.setSelectionEnd(spos2 + word1.length());
                } else {
                    // transfer selection of previous words                
                    textcomp.setSelectionStart(spos2 + word1.length() + 1);
                    textcomp.setSelectionEnd(spos2 + word1.length() + selectionLength);
                }
            } else if (!right) {
                textcomp.setCaretPosition(spos2 + word1.length());
            }

        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Inserts the string at the caret of the focused source or target pane.
     */
    public void insertUnicodeCharacters(String s) {
        StyledDocument sdoc;
        int cp;
        // Inserts into the source pane when it holds focus, otherwise into the target pane at its
        // caret.
        if (topui.getSourcePane().isFocusOwner()) {
            sdoc = topui.getSourcePane().getStyledDocument();
            cp = topui.getSourcePane().getCaretPosition();
        } else {
            sdoc = targetTextPane.getStyledDocument();
            cp = targetTextPane.getCaretPosition();
        }
        try {
            sdoc.insertString(cp, s, null);
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * surroundChars marks the surrounded text with 'S': "(S)" puts "(" before and ")" after,
     * turning "word" into "(word)". Without an 'S' nothing is inserted.
     */
    public void surroundWithCharacters(String surroundChars) {
        String prefix = null, suffix = null;
        if (surroundChars.length() > 0) {
            int i = surroundChars.indexOf('S');
            if (i != -1) {
                prefix = surroundChars.substring(0, i);
                suffix = surroundChars.substring(i + 1);
            }
        }
        StyledDocument doc;
        try {
            int spos = -1, epos = -1;
            // Applies to the selection, or else to the word around the caret.
            String s = targetTextPane.getSelectedText();
            if (s != null) {
                spos = targetTextPane.getSelectionStart();
                epos = targetTextPane.getSelectionEnd();
            } else {
                int cp = targetTextPane.getCaretPosition();
                if (cp != -1) {
                    spos = Utilities.getWordStart(targetTextPane, cp);
                    epos = Utilities.getWordEnd(targetTextPane, cp);
                }
            }
            doc = targetTextPane.getStyledDocument();
            if (spos != -1 && prefix != null) {
                doc.insertString(spos, prefix, null);
                // The end shifts by the prefix length because the prefix went in before it.
                epos += prefix.length();
            }
            if (epos != -1 && suffix != null) {
                doc.insertString(epos, suffix, null);
                final int caretPosition = epos + suffix.length();
                // Placing the caret after the suffix is deferred to a later event-queue turn.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        targetTextPane.setCaretPosition(caretPosition);
                    }
                });

            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setCaseAdjusted(boolean b) {
        caseAdjusted = b;
    }

    /**
     * Makes the target's first letter match the case of the source's first letter, skipping
     * leading tags in both: "<b>Hello" and "<b>hallo" give "<b>Hallo". caseAdjusted is set first,
     * so this runs once until it is cleared.
     */
    private void autoAdjustCase() {
        caseAdjusted = true;
        try {
            Document sdoc = topui.getSourcePane().getDocument();
            int len1 = document.getLength();
            int len2 = sdoc.getLength();
            if (len1 > 0 && len2 > 0) {
                String sourceText = sdoc.getText(0, len2);
                String targetText = document.getText(0, len1);
                int k = 0;
                char s = sourceText.charAt(0);
                // skip leading markup
                while (s == '<') {
                    // Each leading tag is skipped by jumping past its '>'; a tag that ends the
                    // text stops the skip.
                    int n = sourceText.indexOf('>', k);
                    if (n == -1 || sourceText.length() <= (n + 1)) {
                        break;
                    }
                    n += 1;
                    k = n;
                    s = sourceText.charAt(k);
                }
                k = 0;
                char t = targetText.charAt(0);
                while (t == '<') {
                    int n = targetText.indexOf('>', k);
                    if (n == -1 || targetText.length() <= (n + 1)) {
                        break;
                    }
                    n += 1;
                    k = n;
                    t = targetText.charAt(k);
                }
                // Only letters are compared; a digit or punctuation mark at either start leaves
                // the text as it is.
                if (Character.isLetter(s) && Character.isLetter(t)) {
                    boolean sUpper = Character.isUpperCase(s);
                    boolean tUpper = Character.isUpperCase(t);
                    if (sUpper != tUpper) {
                        // Removal and insertion are kept as separate undo steps.
                        undoHandler.compoundEditEnd(false);
                        document.remove(k, 1);
                        undoHandler.compoundEditEnd(false);
                        if (sUpper) {
                            document.insertString(k, "" + Character.toUpperCase(t), null);
                        } else {
                            document.insertString(k, "" + Character.toLowerCase(t), null);
                        }
                    }
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Cleans spacing around the last insertion: adds a space between it and an adjoining letter or
     * digit on either side, then drops a leading space the source lacks, doubled spaces, spaces
     * before punctuation or closing brackets except before '"', and a trailing space. The text is
     * rewritten only when something changed, and the caret follows.
     */
    public void autoAdjustSpacing() {
        try {
            int cpos = targetTextPane.getCaretPosition();
            // The inserted text is taken to end at the caret: a caret at 10 after inserting 5
            // characters puts its start at 5.
            int insOff = cpos - insertLength;

            boolean adjust = false;
            int docLen = document.getLength();
            String t = document.getText(0, docLen);
            StringBuilder text = new StringBuilder(t);

            // "Hello" with "world" inserted at 5 becomes "Hello world"; insOff and cpos move past
            // the added space.
            if (insOff > 0) {
                char c = text.charAt(insOff - 1);
                if (Character.isLetterOrDigit(c)) {
                    text.insert(insOff, ' ');
                    adjust = true;
                    insOff++;
                    cpos++;
                }
            }
            int endOff = insOff + insertLength;
            // The character just after the inserted text gets the same check when the insertion
            // does not end the text.
            if (docLen > endOff) {
                char c = text.charAt(endOff);
                if (Character.isLetterOrDigit(c)) {
                    text.insert(endOff, ' ');
                    adjust = true;
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ' ') {
                    // blank at start only when source has.
                    if (i == 0) {
                        // A leading space stays only when the source also starts with one.
                        char firstSourceChar = topui.getSourcePane().getDocument().getText(0, 1).charAt(0);
                        if (firstSourceChar != ' ') {
                            // remove blank if source has not
                            if (i < cpos) {
                                cpos--;
                            }
                            adjust = true;
                            continue;
                        }
                    }
                    // Each dropped character before the caret moves the caret back by one.
                    int j = i + 1;
                    if (j < text.length()) {
                        char cc = text.charAt(j);
                        // repeating blanks or blank before punctuation
                        if (cc == ' ' || isPunctuation(cc) || cc == ')' || cc == ']' || cc == '}') {
                            // A space before '"' is kept, so a space before an opening quote
                            // stays.
                            if (cc != '"') {
                                adjust = true;
                                if (i < cpos) {
                                    cpos--;
                                }
                                continue;
                            }
                        }
                    }
                }
                sb.append(c);
            }

            if (adjust) {
                // drop trailing blank
                if (sb.charAt(sb.length() - 1) == ' ') {
                    // The trailing blank is dropped only when something else was adjusted.
                    sb.deleteCharAt(sb.length() - 1);
                }
                final int caretPosition = cpos;
                // Removal and insertion are separate compound steps.
                undoHandler.compoundEditEnd(false);
                document.remove(0, docLen);
                undoHandler.compoundEditEnd(false);
                document.insertString(0, sb.toString(), null);
                // The caret is set later and clamped to the new length.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        int len = document.getLength();
                        if (caretPosition < len) {
                            targetTextPane.setCaretPosition(caretPosition);
                        } else {
                            targetTextPane.setCaretPosition(len);
                        }
                    }
                });
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
    }

    // move start punctuation if source and target have differences
    public void adjustStartPunctuation() {
        // Makes the target start with the same run of non-word characters as the source, using
        // Unicode-aware \W, so spaces, punctuation and symbols count: source "¿Qué?" with target
        // "Was?" gives "¿Was?". When the source has no such run, the target's run is deleted.
        try {
            Pattern p = Pattern.compile("\\A\\W+", Pattern.UNICODE_CHARACTER_CLASS);
            Document sdoc = topui.getSourcePane().getDocument();
            StyledDocument tdoc = targetTextPane.getStyledDocument();
            String source = sdoc.getText(0, sdoc.getLength());
            String target = tdoc.getText(0, tdoc.getLength());

            Matcher m = p.matcher(source);
            if (m.find()) {
                String f = m.group();
                String ff = "";
                m = p.matcher(target);
                if (m.find()) {
                    ff = m.group();
                }
                if (!f.equals(ff)) {
                    // insert at start
                    if (ff.length() > 0) {
                        tdoc.remove(0, ff.length());
                    }
                    tdoc.insertString(0, f, null);
                }
            } else {
                m = p.matcher(target);
                if (m.find()) {
                    String f = m.group();
                    tdoc.remove(0, f.length());
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // move end punctuation if source and target have differences
    public void adjustEndPunctuation() {
        // Does the same for the end of the text, but each run is cut after its last '>', quote or
        // closing bracket so markup and quotes stay put: source 'He said "yes".' yields "." and
        // target 'Er sagte "ja"' gets "." appended.
        Document sdoc = topui.getSourcePane().getDocument();
        Document tdoc = targetTextPane.getStyledDocument();
        try {
            String source = sdoc.getText(0, sdoc.getLength());
            String target = tdoc.getText(0, tdoc.getLength());
            Pattern p = Pattern.compile("\\W+\\z", Pattern.UNICODE_CHARACTER_CLASS);
            Matcher m = p.matcher(source);
            if (m.find()) {
                String f = m.group();
                // exclude markup, quotes and closing brackets
                char[] ch = f.toCharArray();
                for (int i = ch.length - 1; i >= 0; i--) {
                    char c = ch[i];
                    if (c == '>' || c == '"' || c == ')' || c == ']' || c == '}') {
                        f = f.substring(i + 1);
                        break;
                    }
                }
                String ff = "";
                m = p.matcher(target);
                if (m.find()) {
                    ff = m.group();
                    ch = ff.toCharArray();
                    for (int i = ch.length - 1; i >= 0; i--) {
                        char c = ch[i];
                        if (c == '>' || c == '"' || c == ')' || c == ']' || c == '}') {
                            ff = ff.substring(i + 1);
                            break;
                        }
                    }
                }
                if (!f.equals(ff)) {
                    if (ff.length() > 0) {
                        tdoc.remove(tdoc.getLength() - ff.length(), ff.length());
                    }
                    tdoc.insertString(tdoc.getLength(), f, null);
                }
            } else {
                m = p.matcher(target);
                if (m.find()) {
                    String f = m.group();
                    char[] ch = f.toCharArray();
                    for (int i = ch.length - 1; i >= 0; i--) {
                        char c = ch[i];
                        if (c == '>' || c == '"' || c == ')' || c == ']' || c == '}') {
                            f = f.substring(i + 1);
                            break;
                        }
                    }
                    if (f.length() > 0) {
                        tdoc.remove(tdoc.getLength() - f.length(), f.length());
                    }
                }
            }
        } catch (BadLocationException ex) {
            Logger.getLogger(TargetView.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Punctuation as used by the spacing, transpose and delete helpers: comma, full stop, '!',
     * '?', ':', ';', '"' and '。'.
     */
    private boolean isPunctuation(char c) {
        return c == ',' || c == '.' || c == '!' || c == '?' || c == ':' || c == ';' || c == '"' || c == '。';
    }

    /**
     * Grows the target font by one point, stores the size in preferences, and applies family and
     * size to the whole text and to the prompter table.
     */
    public void plusFont() {
        if (targetTextPane != null) {
            Font font = targetTextPane.getFont();
            float size = font.getSize() + 1;
            font = font.deriveFont(size);
            targetTextPane.setFont(font);
            AppPreferences.tfontsize = (int) size;
            // The pane's input attributes carry the new family and size, so text typed next uses
            // them as well.
            MutableAttributeSet attr = targetTextPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = targetTextPane.getStyledDocument();
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);
            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null) {
                ac.setTableFont(font);
            }
        }
    }

    /**
     * Same as plusFont, one point smaller.
     */
    public void minusFont() {
        if (targetTextPane != null) {
            Font font = targetTextPane.getFont();
            float size = font.getSize() - 1;
            font = font.deriveFont(size);
            targetTextPane.setFont(font);
            AppPreferences.tfontsize = (int) size;
            MutableAttributeSet attr = targetTextPane.getInputAttributes();
            StyleConstants.setFontFamily(attr, font.getFamily());
            StyleConstants.setFontSize(attr, font.getSize());
            StyledDocument doc = targetTextPane.getStyledDocument();
            doc.setCharacterAttributes(0, doc.getLength(), attr, false);
            Prompter ac = topui.getSourceView().getPrompter();
            if (ac != null) {
                ac.setTableFont(font);
            }
        }
    }

    /**
     * Changes text direction only when the locale's direction differs from the pane's; it is
     * applied from the scroll pane (the pane's grandparent) down and recorded in RTLTarget.
     */
    public void setTextComponentOrientation(Locale loc) {
        ComponentOrientation o = ComponentOrientation.getOrientation(loc);
        ComponentOrientation co = targetTextPane.getComponentOrientation();
        if (o.isLeftToRight() != co.isLeftToRight()) {
            AppPreferences.RTLTarget = !o.isLeftToRight();
            targetTextPane.getParent().getParent().applyComponentOrientation(o);
            revalidate();
            repaint();
        }
    }

    /**
     * Opens the match popup filtered by s, placed a quarter of the window width from its left edge
     * and halfway down: a 1600×900 window at (100, 50) gives (500, 500).
     */
    public void showMatchesForIndex(String s) {
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        int w = frmSize.width / 2;
        int x = w - w / 2 + loc.x;
        int y = (frmSize.height / 2) + loc.y;
        showMatchesPopUp(topui, x, y, s);
    }

    public void toggleTagsButton(boolean flag) {
        buttonMouseTags.setSelected(flag);
    }

    /**
     * Regex replacement over the whole target. r goes through appendReplacement, so "$1" refers to
     * groups and backslashes escape; with preserve-case, adaptCase fits r to each match's case.
     * The document is rewritten only when a match was found.
     */
    public void replaceText(Pattern p, String r) {
        int len = document.getLength();
        if (len > 0) {
            try {
                String t = document.getText(0, len);
                Matcher ma = p.matcher(t);
                StringBuffer sb = new StringBuffer();
                boolean found = false;
                while (ma.find()) {
                    if (AppPreferences.preserveCaseWithReplacement) {
                        String key = ma.group();
                        String f = XMLHelper.adaptCase(key, r);
                        if (!f.equals(r)) {
                            ma.appendReplacement(sb, f);
                        } else {
                            ma.appendReplacement(sb, r);
                        }
                    } else {
                        ma.appendReplacement(sb, r);
                    }
                    found = true;
                }
                if (found) {
                    ma.appendTail(sb);
                    String s = sb.toString();
                    document.remove(0, len);
                    document.insertString(0, s, null);
                }
            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Toggles, so a second call before typing cancels the mode.
     */
    public void setGoToCharacterReady() {
        goToCharacter = !goToCharacter;
    }

    /**
     * Moves the caret to the next occurrence of c: if the caret is already on c the search starts
     * after it, and at the end of the text or with no later match it wraps to the start. In
     * "a,b,c" with the caret at 1 on ',', typing ',' moves to 3.
     */
    public void goToCharacter(char c) {
        int len = document.getLength();
        if (len > 0) {
            try {
                String t = document.getText(0, len);
                int pos = targetTextPane.getCaretPosition();
                if (pos == len) {
                    // wrap to the start if caret is at the end
                    pos = 0;
                } else {
                    char ch = t.charAt(pos);
                    if (c == ch) {
                        pos++;
                    }
                }
                int i = t.indexOf(c, pos);
                if (i == -1 && pos > 0) {
                    // wrap to the start
                    pos = 0;
                    i = t.indexOf(c, pos);
                }
                if (i != -1) {
                    targetTextPane.setCaretPosition(i);
                }
            } catch (BadLocationException ex) {
                Logger.getLogger(TargetView.class
                        .getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Shows or hides the autopilot button, building it on first use or resetting an existing one
     * to "ON". Adding a component that is already on the bar moves it to the end.
     */
    public void setTimerUI(boolean state) {
        if (state) {
            if (buttonTimer == null) {
                // ON - OFF TOGGLE BUTTON
                buttonTimer = new JButton("ON");
                buttonTimer.setName("TimingNextSegment");
                buttonTimer.setForeground(new Color(AppPreferences.toolBarsForeground));
                if (AppPreferences.tbackground2 != 0) {
                    buttonTimer.setBackground(topui.getMainPanelBackgroundColor());
                }
                buttonTimer.setOpaque(false);
                buttonTimer.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize * 2, AppPreferences.borderSize, AppPreferences.borderSize * 2));

                buttonTimer.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLICK HERE TO STOP AUTOPILOT OR PRESS ESC KEY TO SUSPEND"));
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOCK, buttonTimer.getFont().getSize() + 4, Colors.getIconsColor());
                buttonTimer.setIcon(ficon);
                buttonTimer.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        AppPreferences.autopilot = !AppPreferences.autopilot;
                        WorkflowManager manager = topui.getWorkflowView().getWorkflowManager();
                        if ((manager != null) && !AppPreferences.autopilot) {
                            buttonTimer.setText("OFF");
                            manager.stopTimer();
                        } else {
                            buttonTimer.setText("ON");
                        }
                    }
                });
            } else {
                buttonTimer.setText("ON");
            }
            bar.add(buttonTimer);
        } else {
            bar.remove(buttonTimer);
        }
        bar.validate();
        bar.repaint();
    }
}
