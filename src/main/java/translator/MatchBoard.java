package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.html.HTMLDocument;

import translator.html.CTHTMLEditorKit;
import translator.tmx.Memory;
import translator.tmx.TMXResult;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.HTMLFormat;
import translator.ui.UITools;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffWorkflow;

/**
 * A GridPanel with the main view's index bar at the north and a scrollable HTML pane in the
 * centre; the constructor also registers the panel as the "Matchboard" tab of the tab view.
 */
public class MatchBoard extends GridPanel {
    
    /**
     * Main view through which every other view is reached: target and source panes, memory view,
     * resource view, project view and workflow view.
     */
    private MainView topui;
    
    /**
     * Options popup built lazily by showPopUp; clearMatchBoard sets it to null so the next
     * right-click builds it again from the current preferences.
     */
    private JPopupMenu pop;

    /**
     * Tab view the board adds itself to at the end of createHTMLPane; it must be assigned before
     * createHTMLPane runs.
     */
    private TabView tabview;
    
    /**
     * Non-editable HTML pane whose document holds the id'd tables that setMatch writes into; its
     * hyperlink listener is a MatchesHyperactive.
     */
    private JTextPane htmlPane;

    // link number -> {source, target, percent, match type}
    private HashMap matchMap;
    /**
     * Next link number, taken by each row that gets a "#n" link and then incremented; it is never
     * reset, even when matchMap is cleared.
     */
    private int matchCount = 0;
    
    /**
     * Index bar buttons cached by upper-case first letter, so updateIndexBar reuses a button
     * together with its mouse listener instead of creating another one.
     */
    private Map indexButtons;

    /**
     * Keys of the current result's matches map in index order; the index bar always walks this
     * list, and rendering and tag transfer use it when sortedMatches2 is null.
     */
    private List sortedMatches;
    /**
     * When non-null, replaces sortedMatches as the order of fragment rows and tag transfer;
     * setSortedMatches fills it for sort modes 1 and 2, and the popup radios set it to null for
     * modes 0 and 3.
     */
    private List sortedMatches2;

    /**
     * Event last passed to showMatches; a click on a whole-segment row needs it for segment tag
     * transfer and for hasTagsTransferred.
     */
    private TranslateEvent transEvent;
    /**
     * One {target, id, type} triple per shown MT or AI result, the same layout resetMTMatches
     * reads back when it redraws results.
     */
    private List MTResults;
    
    @SuppressWarnings("unchecked")
    public MatchBoard(MainView topui) {
        this.topui = topui;
        tabview = topui.getTabView();
        matchMap = new HashMap();
        indexButtons = new HashMap();
        sortedMatches = new ArrayList();
        MTResults = new ArrayList(5);
        this.topui = topui;
        // Any alpha other than -1 makes the panel transparent with a grid; -1 keeps it opaque with
        // the grid preference applied.
        if (AppPreferences.alpha != -1) {
            setOpaque(false);
            setGrid(true);
            setTransparent(true);
            Color c = new Color(AppPreferences.background);
            // Same RGB as the background preference but alpha 0, so nothing is painted and the
            // grid shows through.
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), 0);
            setBackground(color);
        }
        else {
            setOpaque(true);
            setGrid(AppPreferences.backGrid);
            // A background value of 0 leaves the default background untouched.
            if (AppPreferences.background != 0) {
                setBackground(new Color(AppPreferences.background));
            }
        }
        setBorder(BorderFactory.createEmptyBorder());
        setLayout(new BorderLayout());
        // The toolbar belongs to the main view; updateIndexBar and clearMatchBoard fill and empty
        // this same instance.
        add(this.topui.getIndexBar(), BorderLayout.NORTH);
        createHTMLPane();
        setMenuSelectionListener();
    }
    
    /**
     * Listens on the global MenuSelectionManager, so it runs for every menu selection in the
     * application, not only this board's popup. Each non-empty selection first hides the glossary
     * tip; then any menu item on the path that carries a FragmentMatch under the client property
     * "match" with resource type 2 reopens the glossary tip for that term's hit number.
     */
    private void setMenuSelectionListener() {
        MenuSelectionManager.defaultManager().addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                MenuSelectionManager msm = (MenuSelectionManager) evt.getSource();
                MenuElement[] path = msm.getSelectedPath();
                if (path.length > 0) {
                    topui.getResourceView().getGlossaryTip().hideInfo();
                    for (int i = 0; i < path.length; i++) {
                        Component c = path[i].getComponent();
                        if (c instanceof JMenuItem) {
                            JMenuItem mi = (JMenuItem) c;
                            FragmentMatch fm = (FragmentMatch) mi.getClientProperty("match");
                            if (fm != null) {
                                int rt = fm.getResourceType();
                                if (rt == 2) {
                                    int h = fm.getHitsNumber();
                                    String n = fm.getResourceName();
                                    GlossaryResource g = topui.getResourceView().getGlossary(n);
                                    if (g != null) {
                                        // The tip goes at y 0 and at a quarter of the main
                                        // window's width from its left edge: a 1200-pixel frame
                                        // gives w 600 and x = 600 - 300 + loc.x = 300 + loc.x.
                                        Dimension frmSize = topui.getSize();
                                        Point loc = topui.getLocation();
                                        int w = frmSize.width / 2;
                                        int x = (w - (w / 2)) + loc.x;
                                        // "#" plus the hit number is the same key form the hover
                                        // handler builds from a "%name:hit" link.
                                        String ss = '#' + Integer.toString(h);
                                        topui.getResourceView().getGlossaryTip().showInfo(g, ss, null, x, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    
    @SuppressWarnings("unchecked")
    public void clearMatchBoard() {
        pop = null;
        if (!MTResults.isEmpty()) {
            MTResults.clear();
        }
        if (sortedMatches2 != null) {
            sortedMatches2.clear();
        }
        sortedMatches.clear();
        matchMap.clear();
        JToolBar indexBar = topui.getIndexBar();
        indexBar.removeAll();
        indexBar.revalidate();
        indexBar.repaint();
        HTMLDocument htmldoc = (HTMLDocument)htmlPane.getDocument();
        // The count is read once, and each child is looked up again on every pass because
        // setInnerHTML replaces the children; the null check covers an index that no longer
        // exists.
        int n = htmldoc.getDefaultRootElement().getElementCount();
        for (int i = 0; i < n; i++) {
            Element elem = htmldoc.getDefaultRootElement().getElement(i);
            if (elem != null) {
                int ecount = elem.getElementCount();
                if (ecount > 0) {
                    try {
                        htmldoc.setInnerHTML(elem, "<div></div>");
                    } catch (BadLocationException ex) {
                        Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the document in two steps: the first setInnerHTML installs the HTML start, the
     * match board styles and the body; the second replaces the root content with the empty tables.
     * Each table id is the key setMatch and setMTMatch look up, so the id a caller passes has to
     * be one built here, and a table exists only while its preference is not -1.
     */
    public void createMatchesTables() {
        StringBuilder sb = new StringBuilder();
        HTMLDocument htmldoc = (HTMLDocument)htmlPane.getDocument();
        sb.append(HTMLFormat.startHTML);
        sb.append(HTMLFormat.matchboardStyles);
        sb.append(HTMLFormat.startBody);
        sb.append("</body></html>");
        try {
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), sb.toString());
        } catch (BadLocationException ex) {
            Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
        }
        sb.setLength(0);
        // A single preference switches on all three AI tables together.
        if (AppPreferences.aiServices != -1) {
            sb.append("<table id=ChatGPT width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
            sb.append("<table id=Claude width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
            sb.append("<table id=Gemini width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt6 != -1) {
            sb.append("<table id=DeepL width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt != -1) {
            sb.append("<table id=Google width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt2 != -1) {
            sb.append("<table id=Bing width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt3 != -1) {
            sb.append("<table id=MyMemory width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt5 != -1) {
            sb.append("<table id=Yandex width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt7 != -1) {
            sb.append("<table id=Watson width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt8 != -1) {
            sb.append("<table id=Amazon width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        if (AppPreferences.mt4 != -1) {
            sb.append("<table id=SlateDesktop width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        // An empty builder means no service table is enabled, so only "Matches" is created.
        if (sb.length() == 0) {
            sb.append("<table id=Matches width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        else if (!AppPreferences.matchBoardShowMTLast) {
            sb.append("<table id=Matches width=100% CELLPADDING=6 CELLSPACING=0>");
            sb.append("</table>");
        }
        else {
            StringBuffer sb2 = new StringBuffer();
            sb2.append("<table id=Matches width=100% CELLPADDING=6 CELLSPACING=0>");
            sb2.append("</table>");
            sb.insert(0, sb2);
        }
        try {
            htmldoc.setInnerHTML(htmldoc.getDefaultRootElement(), sb.toString());
        } catch (BadLocationException ex) {
            Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Clears everything, changes the font, and rebuilds empty tables; nothing shown before comes
     * back until matches are shown again.
     */
    public void setMatchboardFont(Font font) {
        clearMatchBoard();
        htmlPane.setFont(font);
        createMatchesTables();
    }
    
    @SuppressWarnings("Convert2Lambda")
    private void createHTMLPane() {
        htmlPane = new JTextPane();
        htmlPane.setName("Matchboard");
        htmlPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
        htmlPane.setContentType("text/html");
        htmlPane.putClientProperty("type", "project");
        // getGraphics returns null for a component that is not yet displayable, so the instanceof
        // test also covers null and the hint is then skipped.
        Graphics g = htmlPane.getGraphics();
        Graphics2D g2d = null;
        if (g instanceof Graphics2D) {
            g2d = (Graphics2D)g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)); 
        }
        Color pbackground = null;
        // Colours are applied only when a background colour or a background image is set; with a
        // grid or an image the selection colour gets alpha 127 so the background stays visible
        // under selected text.
        if (AppPreferences.background != 0 || AppPreferences.pBackgroundIm.length() > 0) {
            pbackground = new Color(AppPreferences.background);
            Color pforeground = new Color(AppPreferences.foreground);
            Color selection = new Color(AppPreferences.selection);
            if (AppPreferences.backGrid || AppPreferences.pBackgroundIm.length() > 0) {
                selection = topui.toAlphaColor(selection, 127);
            }
            htmlPane.setCaretColor(pforeground);
            htmlPane.setBackground(pbackground);
            htmlPane.setForeground(pforeground);
            htmlPane.setSelectedTextColor(pforeground);
            htmlPane.setSelectionColor(selection);
        }
        htmlPane.setFont(new Font(AppPreferences.mbfontname, AppPreferences.mbfontstyle, AppPreferences.mbfontsize));
        htmlPane.addHyperlinkListener(new MatchesHyperactive());
        htmlPane.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent)e.getComponent());
            }
        });
        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two reports it.
        htmlPane.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
            }
            @Override
            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    showPopUp(evt.getComponent(), evt.getX(), evt.getY());
                }
                else {
                    // A plain release, without the shortcut key, sends a selection shorter than
                    // 300 characters to the target view through grabSelection.
                    boolean ctrl = UITools.isShortcutDown(evt);
                    if (!ctrl) {
                        JTextPane pane = (JTextPane)evt.getSource();
                        String sel = pane.getSelectedText();
                        if (sel != null && sel.length() < 300) {
                            int cc = evt.getClickCount();
                            // Smart selection applies only to a single click-drag (click count
                            // below 2) and is skipped when the target language has no word
                            // separators. It widens the selection to whole words; getWordEnd uses
                            // selectionEnd - 1 so the end comes from the word holding the last
                            // selected character, not the word after a boundary.
                            if (cc < 2 && AppPreferences.smartSelection &&
                                    !AppPreferences.noWordSeparatorTargetLanguage) {
                                try {
                                    int spos = 0;
                                    int epos;
                                    spos = Utilities.getWordStart(htmlPane, htmlPane.getSelectionStart());
                                    epos = Utilities.getWordEnd(htmlPane, htmlPane.getSelectionEnd() - 1);
                                    htmlPane.setSelectionStart(spos);
                                    htmlPane.setSelectionEnd(epos);
                                    sel = htmlPane.getSelectedText();
                                } catch (BadLocationException ex) {
                                    ex.printStackTrace();
                                }
                            }
                            
                            TargetView tview = topui.getTargetView();
                            tview.grabSelection(sel);
                        }
                    }
                }
            }
        });
        // The last pointer position is kept because HyperlinkEvent carries none; hover tips are
        // placed 20 pixels right of and below it.
        htmlPane.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent evt) {
                mouseX = evt.getX();
                mouseY = evt.getY();
            }
        });
        // A JEditorPane fires hyperlink activation only while it is not editable, so this is
        // required for the links to work.
        htmlPane.setEditable(false);
        JScrollPane sourceScroll = new JScrollPane(htmlPane);
        if (pbackground != null) {
            sourceScroll.setBackground(pbackground);
        }
        sourceScroll.setOpaque(false);
        sourceScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
        sourceScroll.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        // With the grid on, the viewport and the pane are transparent so the GridPanel's grid is
        // painted behind the text.
        if (AppPreferences.backGrid) {
            sourceScroll.getViewport().setOpaque(false);
            htmlPane.setBackground(new Color(0,0,0,0));
            htmlPane.setOpaque(false);
        }
        // A background image is used only when alpha is -1 and the file exists. The pane was just
        // put into sourceScroll, so its parent is that scroll pane's viewport, which is then
        // replaced by a ScrollPaneWatermark holding the pane.
        if (AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
            File file = new File(AppPreferences.pBackgroundIm);
            if (file.exists()) {
                JViewport vp = (JViewport)htmlPane.getParent();
                JScrollPane scroll = (JScrollPane)vp.getParent();
                ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                try {
                    URL url = file.toURI().toURL();
                    viewport.setView(htmlPane);
                    viewport.setOpaque(false);
                    scroll.setViewport(viewport);
                    topui.setBackgroudImage(url, viewport);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
            }
        }
        add(sourceScroll, BorderLayout.CENTER);
        tabview.addTab(this, "Matchboard", null);
    }
    
    /**
     * Shown only while matchBoardShowMT is on. The unit stored under matchCount has a null source
     * and percent, so a click goes to the whole-segment branch of MatchesHyperactive and
     * setMatchStatus parses no percent. The header cell shows id, coloured as MT when type is "MT"
     * and as AI for any other type, and the short-info setting only drops the 200-pixel minimum
     * width. The whole inner HTML of the table named by id is replaced, so each service table
     * holds only its latest result.
     */
    public synchronized void setMTMatch(String target, String id, String type) {
        if (AppPreferences.matchBoardShowMT) {
            String unit[] = new String[4];
            unit[1] = target;
            unit[2] = null;
            unit[3] = type;
            matchMap.put(matchCount, unit);
            StringBuilder htmlMB = new StringBuilder();
            htmlMB.append("<tr>");
            if (AppPreferences.matchBoardShortMatchInfo) {
                if (type.equals("MT")) {
                    htmlMB.append("<td align=right valign=top style='color:#FFFFFF; background-color:").append(Colors.colorMTHTML).append("'>").append(id).append("</td>");
                }
                else {
                    htmlMB.append("<td align=right valign=top style='color:#FFFFFF; background-color:").append(Colors.colorAIHTML).append("'>").append(id).append("</td>");
                }
            }
            else {
                if (type.equals("MT")) {
                    htmlMB.append("<td align=right valign=top style='min-width:200px; color:#FFFFFF; background-color:").append(Colors.colorMTHTML).append("'>").append(id).append("</td>");
                }
                else {
                    htmlMB.append("<td align=right valign=top style='min-width:200px; color:#FFFFFF; background-color:").append(Colors.colorAIHTML).append("'>").append(id).append("</td>");
                }
            }
            htmlMB.append("</tr>");
            htmlMB.append("<tr>");
            if (AppPreferences.matchBoardShortMatchInfo) {
                htmlMB.append("<TD BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color:" + HTMLFormat.barBackgroundColor + "'>");
            }
            else {
                htmlMB.append("<TD BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color:" + HTMLFormat.barBackgroundColor + "'>");
            }
            htmlMB.append("<p><a class=\"altHref\" href=\"#").append(matchCount).append("\">").append(target).append("</a></p>");
            htmlMB.append("</td>");
            htmlMB.append("</tr>");
            matchCount++;
            setMatch(htmlMB.toString(), id);
            String mts[] = new String[3];
            mts[0] = target;
            mts[1] = id;
            mts[2] = type;
            // Recorded after drawing, so resetMTMatches can redraw the result later from {target,
            // id, type}.
            MTResults.add(mts);
        }
    }
    
    /**
     * Returns the live list, not a copy; clearMatchBoard empties this same list.
     */
    public List getMTResultsList() {
        return MTResults;
    }
    
    /**
     * Replays stored {target, id, type} triples into their tables. Each gets a new link number and
     * matchMap entry, but nothing is added to MTResults again, so replaying the list from
     * getMTResultsList does not double it. Nothing happens while MT display is off or the list is
     * empty.
     */
    public void resetMTMatches(List mtr) {
        if (AppPreferences.matchBoardShowMT && !mtr.isEmpty()) {
            for (Iterator iterator = mtr.iterator(); iterator.hasNext();) {
                String next[] = (String[])iterator.next();
                String target = next[0];
                String id = next[1];
                String type = next[2];
                String unit[] = new String[4];
                unit[1] = target;
                unit[2] = null;
                unit[3] = type;
                matchMap.put(matchCount, unit);
                StringBuilder htmlMB = new StringBuilder();
                htmlMB.append("<tr>");
                if (AppPreferences.matchBoardShortMatchInfo) {
                    htmlMB.append("<td align=right valign=top style='color:#FFFFFF; background-color:").append(Colors.colorMTHTML).append("'>").append(id).append("</td>");
                }
                else {
                    htmlMB.append("<td align=right valign=top style='color:#FFFFFF; background-color:").append(Colors.colorMTHTML).append("'>").append(id).append("</td>");
                }
                htmlMB.append("</tr>");
                htmlMB.append("<tr>");
                if (AppPreferences.matchBoardShortMatchInfo) {
                    htmlMB.append("<TD BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color:" + HTMLFormat.barBackgroundColor + "'>");
                }
                else {
                    htmlMB.append("<TD BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color:" + HTMLFormat.barBackgroundColor + "'>");
                }
                htmlMB.append("<a class=\"altHref\" href=\"#").append(matchCount).append("\">").append(target).append("</a>");
                htmlMB.append("</td>");
                htmlMB.append("</tr>");
                matchCount++;
                setMatch(htmlMB.toString(), id);
            }
        }
    }
    
    /**
     * HTMLDocument.getElement(String) finds the element whose id attribute equals id; an unknown
     * id does nothing, and each call replaces that table's whole content. The caret is set to 0 so
     * the pane scrolls back to the top.
     */
    public synchronized void setMatch(String htmlMatch, String id) {
        HTMLDocument htmldoc = (HTMLDocument)htmlPane.getDocument();
        try {
            Element elem = htmldoc.getElement(id);
            if (elem != null) {
               htmldoc.setInnerHTML(elem, htmlMatch);
               htmlPane.setCaretPosition(0);
            }
        }
        catch (BadLocationException ex) {
            Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MatchBoard.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public List getSortedMatches() {
        return sortedMatches;
    }
    
    @SuppressWarnings("unchecked")
    private void setSortedMatches(TranslateEvent event) {
        TranslationResult tr = event.getTranslationResult();
        Map matchesMap = tr.getMatchesMap();
        if (matchesMap != null && !matchesMap.isEmpty()) {
            Set set = matchesMap.keySet();
            sortedMatches = new ArrayList(set);
            // For languages with word separators, and any mode except 3, keys are sorted with a
            // collator at PRIMARY strength for the project locale, which ignores case and accents:
            // "Apple" and "apple" compare equal, and "éclair" sorts with "eclair".
            if (!AppPreferences.noWordSeparatorSourceLanguage && AppPreferences.matchBoardSort != 3) {
                final Collator usCollator = Collator.getInstance(topui.getProjectView().getProjectLocale());
                usCollator.setStrength(Collator.PRIMARY);
                Collections.sort(sortedMatches, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        String s1 = o1.toString();
                        String s2 = o2.toString();
                        return usCollator.compare(s1, s2);
                    }
                });
            }
            else {
                // Otherwise keys follow their first position in the cleaned lookup text: for "red
                // car park", "car" (index 4) comes before "park" (index 8). A key not found gets
                // -1 and comes first. Without word separators only the key's first character is
                // searched. An empty or null lookup text leaves the key-set order.
                final String s = event.getMemoryLookupTextCleaned();
                if (s != null && s.length() > 0) {
                    Collections.sort(sortedMatches, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            String s1 = o1.toString();
                            String s2 = o2.toString();
                            if (AppPreferences.noWordSeparatorSourceLanguage) {
                                Integer i1 = s.indexOf(s1.charAt(0));
                                Integer i2 = s.indexOf(s2.charAt(0));
                                return i1.compareTo(i2);
                            }
                            else {
                                Integer i1 = s.indexOf(s1);
                                Integer i2 = s.indexOf(s2);
                                return i1.compareTo(i2);
                            }
                        }
                    });
                }
            }
            // Modes 1 and 2 copy the key set into sortedMatches2; mode 2 sorts it longest first,
            // so "car park" (8) precedes "car" (3), and mode 1 keeps the map's own key-set order.
            // Modes 0 and 3 do not touch sortedMatches2 here.
            if (AppPreferences.matchBoardSort == 1 || AppPreferences.matchBoardSort == 2) {
                sortedMatches2 = new ArrayList(set);
                if (AppPreferences.matchBoardSort == 2) {
                    Collections.sort(sortedMatches2, new Comparator() {
                        public int compare(Object o1, Object o2) {
                            Integer i1 = o1.toString().length();
                            Integer i2 = o2.toString().length();
                            return i2.compareTo(i1);
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Sorting runs before the HTML is built so the rows and the index bar agree.
     * createCTMatchesHTML adds matchMap entries before the "Matches" table is written, so every
     * link is already resolvable when it appears. After that the memory view may insert the best
     * automatic match and the target view is told about the new target text.
     */
    public void showMatches(TranslateEvent event) {
        transEvent = event;
        setSortedMatches(event);
        String matches = createCTMatchesHTML(event);
        if (!AppPreferences.hideMatchIndexBar) {
            updateIndexBar();
        }
        setMatch(matches, "Matches");
        topui.getMemoryView().insertBestAutoMatch(event);
        topui.getTargetView().setCafeTranTargetTextExternal();
    }
    
    @SuppressWarnings("unchecked")
    private String createCTMatchesHTML(TranslateEvent event) {
        TranslationResult tr = event.getTranslationResult();
        String[] aaResult = tr.getAAResult();
        Object[] fuzzyResult = tr.getFuzzyResult();
        Map matchesMap = tr.getMatchesMap();
        int autoaccuracy = tr.getAAAccuracy();
        // An auto-assembling accuracy of 101 is shown as 100.
        if (autoaccuracy == 101) {
            autoaccuracy = 100;
        }
        int contextaccuracy = tr.getContextAccuracy();
        int aaResultLength = 0;
        StringBuilder sb = new StringBuilder();

        if (aaResult != null) {
            String acc;
            String res = aaResult[1];
            if (res != null && res.trim().length() > 0) {
                String type;
                String percent;
                // The header depends on context accuracy: above 100 it is a context match, exactly
                // 100 an exact match (both stored as type "EM" with that accuracy), and below 100
                // an assembled "CT" result showing the auto-assembling accuracy. Context 100 with
                // auto 87 shows "Exact 100%"; context 60 with auto 87 shows "Assembled 87%".
                if (contextaccuracy > 100) {
                    type = "EM";
                    percent = Integer.toString(contextaccuracy);
                    String name, p;
                    if (AppPreferences.matchBoardShortMatchInfo) {
                        name = "CM";
                        p = percent;
                    }
                    else {
                        p = percent + "%";
                        name = "Context";
                    }
                    acc = "<td colspan=\"4\" align=right valign=top style='color:#FFFFFF; background-color:" + Colors.colorMemoryContextMatchHTML + "'>" + name + " " + p + "</td>";
                }
                else if (contextaccuracy == 100) {
                    type = "EM";
                    percent = Integer.toString(contextaccuracy);
                    String name, p;
                    if (AppPreferences.matchBoardShortMatchInfo) {
                        name = "EM";
                        p = percent;
                    }
                    else {
                        name = "Exact";
                        p = percent + "%";
                    }
                    acc = "<td colspan=\"4\" align=right valign=top style='color:#FFFFFF; background-color:" + Colors.colorMemoryExactMatchHTML + "'>" + name + " "+ p + "</td>";
                }
                else {
                    type = "CT";
                    percent = Integer.toString(autoaccuracy);
                    String name, p;
                    if (AppPreferences.matchBoardShortMatchInfo) {
                        name = "CT";
                        p = percent;
                    }
                    else {
                        name = "Assembled";
                        p = percent + "%";
                    }
                    acc = "<td colspan=\"4\" align=right valign=top style='color:#FFFFFF; background-color:" + Colors.colorTRHTML + "'>" + name + " " + p + "</td>";
                }
                // The row appears only at context accuracy 100 or more, or when auto-assembling
                // display is on. The link shows aaResult[0] but a click inserts aaResult[1]. Its
                // length is kept so a memory segment match of the same length is skipped below.
                if (contextaccuracy > 99 || AppPreferences.matchBoardShowAA) {
                    String m = aaResult[0];
                    String m2 = aaResult[1];
                    aaResultLength = m2.length();
                    String[] unit = new String[4];
                    unit[1] = m2;
                    unit[2] = percent;
                    unit[3] = type;
                    matchMap.put(matchCount, unit);
                    sb.append("<tr>").append(acc).append("</tr>");
                    sb.append("<tr><td width=100% colspan=\"4\" style='border-width: 1px; border-style: solid; border-color:" + HTMLFormat.barBackgroundColor + "'><p><a class=\"altHref\" href=\"#").append(matchCount).append("\">").append(m).append("</a>").append("</p></td>").append("</tr>");
                    matchCount++;
                }
            }
        }
        // Each non-null fuzzy entry is an Object[]; this code reads index 0 as the percent, 2 as
        // the target text, 4 as a flag that leaves the source cell empty, 8 as the memory name, 9
        // as the unit index, 10 as the source HTML, and 13 as a flag that puts "!" before the
        // percent.
        if (AppPreferences.matchBoardShowFuzzySegments) {
            for (int i = 0; i < fuzzyResult.length; i++) {
                Object object = fuzzyResult[i];
                if (object != null) {
                    Object arr[] = (Object[])object;
                    Integer oi = (Integer)arr[0];
                    boolean ac = (Boolean)arr[13];
                    int pro = oi.intValue();
                    String proc = Integer.toString(pro);
                    String p;
                    if (!AppPreferences.matchBoardShortMatchInfo) {
                        p = proc + "%";
                    }
                    else {
                        p = proc;
                    }
                    if (ac) {
                        p = "!" + p;
                    }
                    String fuzzyEntry = (String)arr[2];
                    boolean pref = (Boolean)arr[4];
                    String tmName = (String)arr[8];
                    int index = (Integer)arr[9];
                    String fuzzyKeyHTML = (String)arr[10];
                    String[] unit = new String[4];
                    unit[1] = fuzzyEntry;
                    unit[2] = proc;
                    unit[3] = "FM";
                    matchMap.put(matchCount, unit);
                    String tmDisplayName;
                    // Short names keep the first and last character, so "Main" becomes "Mn"; names
                    // of up to two characters stay whole. In long form, a name over 10 characters
                    // is cut to its first 7 plus "...", so "ProjectMemory" (13) becomes
                    // "Project...".
                    if (AppPreferences.matchBoardShortMatchInfo && tmName.length() > 2) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(tmName.charAt(0));
                        sb2.append(tmName.charAt(tmName.length() - 1));
                        tmDisplayName = sb2.toString();
                    }
                    else {
                        tmDisplayName = tmName;
                        if (tmDisplayName.length() > 10) {
                            tmDisplayName = tmDisplayName.substring(0, 7) + "...";
                        }
                    }
                    sb.append("<tr>");
                    // The percent links to "$name:i=index", where i is the entry's position in
                    // fuzzyResult; hovering shows the memory tip and clicking opens the memory
                    // editor, both keyed by "#i=index".
                    sb.append("<td colspan=\"4\" align=right valign=top style='color:#FFFFFF; background-color:#D35400'>").append(tmDisplayName).append(" <a style=\"color:yellow\" href=\"$").append(tmName).append(':').append(i).append("=").append(index).append("\">").append(p).append("</a>").append("</td>");
                    sb.append("</tr>");
                    if (AppPreferences.matchBoardShowFuzzySourceSegments) {
                        sb.append("<tr>");
                        sb.append("<td width=100% colspan=\"4\" style='border-width: 1px; border-style: solid; border-color:" + HTMLFormat.barBackgroundColor + "'>");
                        if (!pref) {
                            sb.append("<p>");
                            sb.append(fuzzyKeyHTML);
                            sb.append("</p>");
                        }
                        sb.append("</td>");
                        sb.append("</tr>");
                    }
                    sb.append("<tr>");
                    sb.append("<td width=100% colspan=\"4\" style='border-width: 1px; border-style: solid; border-color:" + HTMLFormat.barBackgroundColor + "'>");
                    sb.append("<p><a class=\"altHref\" href=\"#").append(matchCount).append("\">").append(fuzzyEntry).append("</a></p>");
                    sb.append("</td>");
                    sb.append("</tr>");
                    matchCount++;
                }
            }
        }
        
        // Fragment rows use sortedMatches2 when it is set, the same choice transferSegmentTags
        // makes. maxLen is the source length at which a target moves to its own row.
        List matches;
        if (sortedMatches2 != null) {
            matches = sortedMatches2;
        }
        else {
            matches = sortedMatches;
        }
        int maxLen = 100;
        if ((AppPreferences.matchBoardShowTerms || AppPreferences.matchBoardShowFragments) && !matches.isEmpty() && matchesMap != null) {
            for (Iterator it = matches.iterator(); it.hasNext();) {
                String key = it.next().toString();
                int sourceLen = key.length();
                Set targets = (Set)matchesMap.get(key);
                if (targets != null) {
                    for (Iterator itt = targets.iterator(); itt.hasNext();) {
                        FragmentMatch fmatch = (FragmentMatch)itt.next();
                        String value = fmatch.getTarget();
                        String resourceName;
                        // Resource names fall back to "New" when missing; in long form a name over
                        // 15 characters keeps its first 12 plus "...".
                        if (AppPreferences.matchBoardShortMatchInfo) {
                            resourceName = fmatch.getShortResourceName();
                            if (resourceName == null) {
                                resourceName = "New";
                            }
                        }
                        else {
                            resourceName = fmatch.getResourceName();
                            if (resourceName == null) {
                                resourceName = "New";
                            }
                            else if (resourceName.length() > 15) {
                                resourceName = resourceName.substring(0, 12) + "...";
                            }
                        }
                        // resource type: 1 = memory, 2 = glossary
                        int rt = fmatch.getResourceType();
                        // Glossary hits are dropped when terms are hidden. Memory hits are dropped
                        // when fragments are hidden unless they are whole-segment matches, which
                        // still pass.
                        if ((rt == 2 && !AppPreferences.matchBoardShowTerms) ||
                            (rt == 1 && !AppPreferences.matchBoardShowFragments && !fmatch.isSegmentMatch())) {
                            continue;
                        }
                        String h, matchType;
                        if (AppPreferences.matchBoardShortMatchInfo) {
                            matchType = fmatch.getShortMatchType();
                        }
                        else {
                            matchType = fmatch.getMatchType();
                        }
                        // A weight below 3 counts as fuzzy: memory hits then need the
                        // fuzzy-fragment option, and any resource type above 1, glossaries
                        // included, needs the fuzzy-terms option.
                        int w = fmatch.getWeight();
                        if ((w < 3 && rt == 1 &&
                            !AppPreferences.matchBoardShowFuzzyFragments) ||
                                (w < 3 && rt > 1 &&
                                !AppPreferences.matchBoardShowFuzzyTerms)) {
                            continue;
                        }
                        // Sources shorter than maxLen use defaultRowLeftAlign2 and longer ones
                        // FMLeftCol2.
                        String border;
                        if (w > 2) {
                            if (sourceLen < maxLen) {
                                border = HTMLFormat.defaultRowLeftAlign2;
                            }
                            else {
                                border = HTMLFormat.FMLeftCol2;
                            }
                        }
                        else if (sourceLen < maxLen) {
                            border = HTMLFormat.defaultRowLeftAlign2;
                        }
                        else {
                            border = HTMLFormat.FMLeftCol2;
                        }
                        // A memory segment match is skipped when its target has the same length as
                        // the assembled text shown above. A context-level 1 match is skipped when
                        // context accuracy is above 100; otherwise it gets the context colour, and
                        // other segment matches get the exact-match colour.
                        if (rt == 1) {
                            if (fmatch.isSegmentMatch()) {
                                if (aaResultLength == value.length()) {
                                    continue;
                                }
                                if (fmatch.getContexLevel() == 1) {
                                    if (contextaccuracy > 100) {
                                        continue;
                                    }
                                    h = Colors.colorMemoryContextMatchHTML;
                                }
                                else {
                                    h = Colors.colorMemoryExactMatchHTML;
                                }
                            }
                            else {
                                h = Colors.colorMemoryHTML;
                            }
                        }
                        else if (rt == 2) {
                            h = Colors.colorGlossaryHTML;
                        }
                        else {
                            h = Colors.colorResourcesHTML;
                        }
                        // Fragment units carry their source key, so a click takes the fragment
                        // branch with case adaptation and tag transfer. Type "FR" with a null
                        // percent makes setMatchStatus return without changing anything.
                        String[] unit = new String[4];
                        unit[0] = key;
                        unit[1] = value;
                        unit[2] = null;
                        unit[3] = "FR";
                        matchMap.put(matchCount, unit);
                        StringBuilder htmlValue = new StringBuilder();
                        htmlValue.append("<p><a class=\"altHref\" href=\"#").append(matchCount).append("\">").append(value).append("</a></p>");
                        // Extra glossary fields are added in order until the first null; empty
                        // fields are skipped.
                        if (AppPreferences.matchBoardShowGlossaryFields && rt == 2) {
                            String[] extaFields = fmatch.getFields();
                            if (extaFields != null) {
                                for (int i = 0; i < extaFields.length; i++) {
                                    String extraField = extaFields[i];
                                    if (extraField == null) {
                                        break;
                                    }
                                    else if (extraField.length() > 0) {
                                        htmlValue.append("<p><i>").append(extraField).append("</i></p>");
                                    }
                                }
                            }
                        }
                        sb.append("<tr>").append(border);
                        // Memory hits of match type 1 or 4 that have a TM result get their type
                        // label linked to "$name:resultID=tuid", using the first unit id in that
                        // result's row. Priority 0 adds a "Low" mark, 2 a "High" mark, and any
                        // other value adds nothing.
                        if (rt == 1) {
                            TMXResult result = fmatch.getTMResult();
                            int mt = fmatch.getMatchTypeInt();
                            if (result != null && (mt == 1 || mt == 4)) {
                                String rn = fmatch.getResourceName();
                                int i = fmatch.getResultID();
                                int tuids[][] = result.getTUIds();
                                int id = tuids[i][0];
                                int priority = fmatch.getPriority();
                                StringBuilder link = new StringBuilder();
                                link.append("<a style=\"color:yellow\" href=\"$").append(rn).append(':').append(i).append("=").append(id).append("\">").append(matchType).append("</a>");
                                if (priority == 0 || priority == 2) {
                                    if (priority == 0) {
                                        link.append(HTMLFormat.subStartPriortyLow);
                                        link.append("Low");
                                    }
                                    else if (priority == 2) {
                                        link.append(HTMLFormat.subStartPriortyHigh);
                                        link.append("High");
                                    }
                                    link.append(HTMLFormat.subEnd);
                                }
                                matchType = link.toString();
                            }
                        }
                        else if (rt == 2) {
                            String rn = fmatch.getResourceName();
                            int hit = fmatch.getHitsNumber();
                            int priority = fmatch.getPriority();
                            StringBuilder link = new StringBuilder();
                            link.append("<a style=\"color:yellow\" href=\"%").append(rn).append(':').append(hit).append("\">").append(matchType).append("</a>");
                            if (priority == 0 || priority == 2) {
                                if (priority == 0) {
                                    link.append(HTMLFormat.subStartPriortyLow);
                                    link.append("Low");
                                }
                                else if (priority == 2) {
                                    link.append(HTMLFormat.subStartPriortyHigh);
                                    link.append("High");
                                }
                                link.append(HTMLFormat.subEnd);
                            }
                            matchType = link.toString();
                        }
                        sb.append("<p>");
                        sb.append(key);
                        sb.append("</p>");
                        sb.append("</td>");
                        // A short source keeps source, target, type and resource on one row. A
                        // long one ends the source row with two empty coloured cells and puts
                        // target, type and resource on a row of their own.
                        if (sourceLen < maxLen) {
                            sb.append(border).append(htmlValue).append("</td><td nowrap valign=top style=\"color:#FFFFFF; background-color:" + h + "\" align=left>").append(matchType).append("</td><td nowrap valign=top style=\"color:#FFFFFF; background-color:" + h + "\" align=left>").append(resourceName).append("</td>");
                        }
                        else {
                            sb.append("<td nowrap valign=top style=\"color:#FFFFFF; background-color:" + h + "\" align=left>").append("</td><td nowrap valign=top style=\"color:#FFFFFF; background-color:" + h + "\" align=left>").append("</td></tr><tr>").append(border).append(htmlValue).append("</td><td nowrap valign=top style=\"color:#FFFFFF; background-color:" + h + "\" align=left>").append(matchType).append("</td><td nowrap valign=top style=\"color:#FFFFFF; background-color:" + h + "\" align=left>").append(resourceName).append("</td>");
                        }
                        sb.append("</tr>");
                        // Memory hits of match type 3 list up to 10 unit ids from their row of
                        // getTUIds, stopping at the first 0, each as a numbered link: ids {57,
                        // 112, 0, ...} render as "1 | 2".
                        if (AppPreferences.matchBoardShowHitNumbers && rt == 1 && fmatch.getMatchTypeInt() == 3) {
                            TMXResult result = fmatch.getTMResult();
                            if (result != null) {
                                sb.append("<tr><td COLSPAN=4 style=\"color:#FFFFFF; background-color:" + h + "\" align=left>");
                                String rn = fmatch.getResourceName();
                                int i = fmatch.getResultID();
                                int tuids[][] = result.getTUIds();
                                for (int j = 0; j < 10 && tuids[i][j] != 0; j++) {
                                    int id = tuids[i][j];
                                    int k = j + 1;
                                    if (j > 0) {
                                        sb.append("&nbsp;");
                                        sb.append("&nbsp;");
                                        sb.append("|");
                                        sb.append("&nbsp;");
                                        sb.append("&nbsp;");
                                    }
                                    sb.append("<a style=\"color:yellow\" href=\"$").append(rn).append(':').append(i).append("=").append(id).append("\">").append(k).append("</a>");
                                }
                                sb.append("</td>");
                                sb.append("</tr>");
                            }
                        }
                        // Only rows that were rendered use up a link number; skipped hits never
                        // reach this line.
                        matchCount++;
                    }
                }
            }
        }
        return sb.toString();
    }
    
    @SuppressWarnings("Convert2Lambda")
    public void updateIndexBar() {
        JToolBar ibar = topui.getIndexBar();
        if (!sortedMatches.isEmpty()) {
            String prev = null;
            for (Iterator it = sortedMatches.iterator(); it.hasNext();) {
                String key = it.next().toString().trim();
                if (key.length() > 0) {
                    String A = key.substring(0, 1).toUpperCase();
                    if (prev != null && A.equals(prev)) {
                        continue;
                    }
                    prev = A;
                    Object o = indexButtons.get(A);
                    JButton button;
                    if (o != null) {
                        button = (JButton)o;
                    }
                    else {
                        button = new JButton(A);
                        button.setFont(button.getFont().deriveFont(Font.BOLD, AppPreferences.toolBarButtonsFontSize));
                        // Preferred, minimum and maximum sizes are all 50 pixels wide, so every
                        // letter button has the same width in the toolbar.
                        button.setPreferredSize(new Dimension(50, button.getPreferredSize().height));
                        button.setMinimumSize(new Dimension(50, button.getPreferredSize().height));
                        button.setMaximumSize(new Dimension(50, button.getPreferredSize().height));
                        button.setOpaque(false);
                        button.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.WHITE));
                        button.setForeground(new Color(AppPreferences.toolBarsForeground));
                        button.addMouseListener(new MouseAdapter() {

                            // A press cancels any pending hover timer and opens the match popup
                            // for that letter at once, 40 pixels left of and below the pointer.
                            public void mousePressed(MouseEvent e) {
                                if (indexBarTimer != null) {
                                    indexBarTimer.stop();
                                }
                                JButton but = (JButton)e.getSource();
                                int x = e.getX() - 40;
                                int y = e.getY() + 40;
                                topui.getTargetView().showMatchesPopUp(but, x, y, but.getText().substring(0, 1));
                            }

                            // Hovering starts a one-shot 250 ms timer that opens the same popup;
                            // leaving the button stops it. All buttons share indexBarTimer, so
                            // each enter replaces the one before.
                            public void mouseEntered(MouseEvent e) {
                                int delay = 250;
                                final int x = e.getX() - 40;
                                final int y = e.getY() + 40;
                                final JButton but = (JButton)e.getSource();
                                ActionListener taskPerformer = new ActionListener() {
                                    public void actionPerformed(ActionEvent evt) {
                                        topui.getTargetView().showMatchesPopUp(but, x, y, but.getText().substring(0, 1));
                                    }
                                };
                                indexBarTimer = new Timer(delay, taskPerformer);
                                indexBarTimer.setRepeats(false);
                                indexBarTimer.start();
                            }
                            
                            public void mouseExited(MouseEvent e) {
                                if (indexBarTimer != null) {
                                    indexBarTimer.stop();
                                }
                            }
                            
                        });
                        indexButtons.put(A, button);
                    }
                    ibar.add(button);
                }
            }
        }
        ibar.revalidate();
        ibar.repaint();
    }
    
    @SuppressWarnings("unchecked")
    public String transferSegmentTags(String sourceSegment, String targetSegment, TranslateEvent event) {
        List matches;
        if (sortedMatches2 != null) {
            matches = sortedMatches2;
        }
        else {
            matches = sortedMatches;
        }
        Set tags = new HashSet();
        HashMap tagMap = new HashMap(8);
        String sourceSegment2 = XMLHelper.shrinkTags(sourceSegment, tagMap);
        String sourceSegmentLowerCase = sourceSegment.toLowerCase();
        if (tagMap.isEmpty()) {
            return targetSegment;
        }
        boolean tagTransfer = false;
        TranslationResult tr = event.getTranslationResult();
        if (tr != null) {
            Map matchesMap = tr.getMatchesMap();
            // For each fragment key found in the source, ignoring case, the first of its targets
            // that occurs in the target segment and gets longer through transferTags replaces that
            // occurrence; the break stops the key's other targets.
            if (!matches.isEmpty() && matchesMap != null) {
                for (Iterator it = matches.iterator(); it.hasNext();) {
                    String key = it.next().toString();
                    if (sourceSegmentLowerCase.indexOf(key.toLowerCase()) != -1) {
                        Set targets = (Set)matchesMap.get(key);
                        for (Iterator itt = targets.iterator(); itt.hasNext();) {
                            FragmentMatch fmatch = (FragmentMatch)itt.next();
                            String value = fmatch.getTarget();
                            int valueIndex = targetSegment.toLowerCase().indexOf(value.toLowerCase());
                            if (valueIndex != -1 && !tagMap.isEmpty()) {
                                String value2 = transferTags(0, sourceSegment2, key, value, tagMap, tags, true);
                                if (value2.length() > value.length()) {
                                    // The tagged text replaces the first occurrence of the
                                    // fragment target, ignoring case: for target "Klick speichern"
                                    // and value "speichern", index 6, so the result is "Klick "
                                    // plus the tagged value.
                                    targetSegment = targetSegment.substring(0, valueIndex) + value2 + targetSegment.substring(valueIndex + value.length());
                                    tagTransfer = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The second pass walks the current workflow's placeables in list order. Offsets into the
        // source, the shrunk source and the target advance after each transfer, so a repeated
        // placeable maps to its next occurrence in all three.
        Workflow wf = topui.getWorkflowView().getWorkflowManager().getWorkflow();
        if (wf != null) {
            List plist = wf.getPlaceables();
            if (plist != null && plist.size() > 0) {
                int valueIndex;
                int offset = 0;
                int offsetSource = 0;
                int offsetSource2 = 0;
                int offsetTarget = 0;
                for (Iterator it = plist.iterator(); it.hasNext();) {
                    Object[] o = (Object[])it.next();
                    String key = o[1].toString();
                    int len = key.length();
                    int off = (Integer)o[0];
                    // A placeable ending at or before the end of the last one kept is removed from
                    // the workflow's own list: after (0, "ab") the offset is 2, so (1, "b"),
                    // ending at 2, is removed.
                    if (off + len <= offset) {
                        it.remove();
                        continue;
                    }
                    offset = off + len;
                    int i = sourceSegment.indexOf(key, offsetSource);
                    int j = sourceSegment2.indexOf(key, offsetSource2);
                    if (i != -1 && j != -1) {
                        valueIndex = targetSegment.indexOf(key, offsetTarget);
                        // A target occurrence whose preceding character is 'x' is passed over and
                        // the search continues after it; occurrences at index 0 or 1 are taken
                        // without that check.
                        while (valueIndex > 1) {
                            char c = targetSegment.charAt(valueIndex - 1);
                            if (c != 'x') {
                                break;
                            }
                            valueIndex = targetSegment.indexOf(key, valueIndex + key.length());
                        }
                        if (valueIndex != -1) {
                            // Tags come from the shrunk source, searched from offsetSource2, so
                            // each placeable takes the tags around its own occurrence.
                            String value2 = transferTags(offsetSource2, sourceSegment2, key, key, tagMap, tags, true);
                            if (value2.length() > key.length()) {
                                targetSegment = targetSegment.substring(0, valueIndex) + value2 + targetSegment.substring(valueIndex + key.length());
                                tagTransfer = true;
                                offsetSource = i + key.length();
                                offsetSource2 = j + key.length();
                                offsetTarget = valueIndex + value2.length();
                            }
                        }
                    }
                }
            }
        }
        if (tagTransfer) {
            targetSegment = XMLHelper.trimSpace(targetSegment);
        }
        return targetSegment;
    }
    
    /**
     * Each {placeholder, tag} pair of the XLIFF workflow replaces the first occurrence of its
     * placeholder at or after k, and k then moves past the inserted text. Pairs must therefore
     * appear in list order; one found only before k is left in place, and once k reaches the end
     * of the target the rest are skipped. With autotags off the placeholder is just removed.
     * Without an XLIFF the target comes back unchanged.
     */
    public String matchHiddenNontranslatables(String targetSegment) {
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            int k = 0;
            XliffWorkflow xw = xliff.getWorkflow();
            ArrayList hntags = xw.getHiddenNontranslatableTags();
            for (Iterator iterator = hntags.iterator(); iterator.hasNext();) {
                String next[] = (String[])iterator.next();
                String nt = next[0];
                if (k < targetSegment.length()) {
                    int i = targetSegment.indexOf(nt, k);
                    if (i != -1) {
                        String tag;
                        if (AppPreferences.autotags) {
                            tag = next[1];
                        }
                        else {
                            tag = "";
                        }
                        String s = targetSegment.substring(0, i) + tag + targetSegment.substring(i + nt.length());
                        targetSegment = s;
                        k = i + tag.length();
                    }
                }
            }
        }
        return targetSegment;
    }
    
    @SuppressWarnings("unchecked")
    public String matchHiddenNontranslatablesOld(String targetSegment) {
        XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
        if (xliff != null) {
            XliffWorkflow xw = xliff.getWorkflow();
            ArrayList hntags = xw.getHiddenNontranslatableTags();
            for (Iterator iterator = hntags.iterator(); iterator.hasNext();) {
                String next[] = (String[])iterator.next();
                String nt = next[0];
                int i = targetSegment.indexOf(nt);
                if (i != -1) {
                    String tag = next[1];
                    List plist = topui.getWorkflowView().getWorkflowManager().getWorkflow().getTags();
                    if (plist != null) {
                        for (Iterator iterator1 = plist.iterator(); iterator1.hasNext();) {
                            Object[] o = (Object[])iterator1.next();
                            String key = o[1].toString();
                            if (key.indexOf(tag) != -1) {
                                String s = targetSegment.substring(0, i) + key + targetSegment.substring(i + nt.length());
                                targetSegment = s;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return targetSegment;
    }
    
    /**
     * Both source strings are lower-cased, so tagMap keys must be in lower case to match, while
     * targetFr keeps its case. Occurrences of sourceFr are walked from offset, and the first one
     * that gets any tag before or after it ends the walk. If none does, targetFr comes back
     * unchanged. A tag already in tags is skipped; with addTags each tag seen is recorded there
     * even when tagMap has no entry for it.
     */
    public String transferTags(int offset, String sourceSegment, String sourceFr, String targetFr, HashMap tagMap, Set tags, boolean addTags) {
        char c, c2;
        sourceSegment = sourceSegment.toLowerCase();
        sourceFr = sourceFr.toLowerCase();
        for (int i = sourceSegment.indexOf(sourceFr, offset); i != -1; i = sourceSegment.indexOf(sourceFr, i + sourceFr.length())) {
            boolean hasTag = false;
            // This only looks for a tag of four or five characters ending right before the match.
            // For example, "<g1>" is found when i - 4 points at '<', and "<g12>" when i - 5 does.
            // A longer tag never matches, and a match that starts before index 4 is never
            // prefixed.
            if (i >= 4) {
                c = sourceSegment.charAt(i - 1);
                if (c == '>') {
                    int j = 4;
                    c2 = sourceSegment.charAt(i - j);
                    if (c2 != '<' && i >= 5) {
                        j++;
                        c2 = sourceSegment.charAt(i - j);
                    }
                    if (c2 == '<') {
                        String stag = sourceSegment.substring(i - j, i);
                        if (tags == null || !tags.contains(stag)) {
                            if (addTags && tags != null) {
                                tags.add(stag);
                            }
                            String ltag = (String)tagMap.get(stag);
                            if (ltag != null) {
                                targetFr = ltag + targetFr;
                                hasTag = true;
                            }
                        }
                    }                    
                }
            }
            // After the match a tag is read when '<' sits right after it and '>' sits 3 or 4
            // characters further on. In "click <g1>save</g1> now" with fragment "save", i is 10
            // and "<g1>" ends right before it; k is 14, index 17 holds '1', so m moves to 18,
            // which holds '>', and "</g1>" is appended.
            int k = i + sourceFr.length();
            int m = k + 3;
            if (m < sourceSegment.length()) {
                c = sourceSegment.charAt(k);
                if (c == '<') {
                    c2 = sourceSegment.charAt(m);
                    if (c2 != '>' && m + 1 < sourceSegment.length()) {
                        m++;
                        c2 = sourceSegment.charAt(m);
                    }
                    if (c2 == '>') {
                        String stag = sourceSegment.substring(k, m + 1);
                        if (tags == null || !tags.contains(stag)) {
                            if (addTags && tags != null) {
                                tags.add(stag);
                            }
                            String ltag = (String)tagMap.get(stag);
                            if (ltag != null) {
                                targetFr = targetFr + ltag;
                                hasTag = true;
                            }
                        }
                    }
                }
            }
            if (hasTag) {
                break;
            }
        }
        return targetFr;
    }
    
    @SuppressWarnings("Convert2Lambda")
    private void setPopup() {
        pop = new JPopupMenu();
        String text;
        if (!AppPreferences.noWordSeparatorSourceLanguage) {
            text = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT MATCHES ALPHABETICALLY");
        }
        else {
            text = ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT MATCHES BY ORDER IN SEGMENT");
        }
        JRadioButtonMenuItem radio1 = new JRadioButtonMenuItem(text);
        if (AppPreferences.matchBoardSort == 0) {
            radio1.setSelected(true);
        }
        else if (AppPreferences.matchBoardSort == 3 && AppPreferences.noWordSeparatorSourceLanguage) {
            radio1.setSelected(true);
        }
        radio1.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardSort = 0;
                    // Modes 0 and 3 clear sortedMatches2 so rendering falls back to sortedMatches;
                    // modes 1 and 2 give it an empty list that the next showMatches fills.
                    sortedMatches2 = null;
                }
            }
        } );
        pop.add(radio1);
        JRadioButtonMenuItem radio2 = new JRadioButtonMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT MATCHES BY QUALITY"));
        if (AppPreferences.matchBoardSort == 1) {
            radio2.setSelected(true);
        }
        radio2.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardSort = 1;
                    sortedMatches2 = new ArrayList();
                }
            }
        } );
        pop.add(radio2);
        JRadioButtonMenuItem radio3 = new JRadioButtonMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT MATCHES BY LENGTH"));
        if (AppPreferences.matchBoardSort == 2) {
            radio3.setSelected(true);
        }
        radio3.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardSort = 2;
                    sortedMatches2 = new ArrayList();
                }
            }
        } );
        pop.add(radio3);
        JRadioButtonMenuItem radio4 = null;
        if (!AppPreferences.noWordSeparatorSourceLanguage) {
            radio4 = new JRadioButtonMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SORT MATCHES BY ORDER IN SEGMENT"));
            if (AppPreferences.matchBoardSort == 3) {
                radio4.setSelected(true);
            }
            radio4.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        AppPreferences.matchBoardSort = 3;
                        sortedMatches2 = null;
                    }
                }
            } );
            pop.add(radio4);
        }
        ButtonGroup bg = new ButtonGroup();
        bg.add(radio1);
        bg.add(radio2);
        bg.add(radio3);
        if (radio4 != null) {
            bg.add(radio4);
        }
        pop.addSeparator();
        JCheckBoxMenuItem item5 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW MACHINE TRANSLATION"));
        item5.setSelected(AppPreferences.matchBoardShowMT);
        item5.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowMT = true;
                }
                else {
                    AppPreferences.matchBoardShowMT = false;
                }
            }
        } );
        pop.add(item5);
        JCheckBoxMenuItem item55 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MACHINE TRANSLATION SHOWN LAST"));
        item55.setSelected(AppPreferences.matchBoardShowMTLast);
        item55.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowMTLast = true;
                }
                else {
                    AppPreferences.matchBoardShowMTLast = false;
                }
                // Only this option redraws anything: the tables are rebuilt in the new order and
                // stay empty until matches are shown again. The other options take effect on the
                // next render.
                createMatchesTables();
            }
        } );
        pop.add(item55);
        JCheckBoxMenuItem item21 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW AUTO-ASSEMBLING RESULT"));
        item21.setSelected(AppPreferences.matchBoardShowAA);
        item21.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowAA = true;
                }
                else {
                    AppPreferences.matchBoardShowAA = false;
                }
            }
        } );
        pop.add(item21);
        JCheckBoxMenuItem itemFuzzySegments = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW FUZZY MEMORY SEGMENTS"));
        itemFuzzySegments.setSelected(AppPreferences.matchBoardShowFuzzySegments);
        itemFuzzySegments.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowFuzzySegments = true;
                }
                else {
                    AppPreferences.matchBoardShowFuzzySegments = false;
                }
            }
        } );
        pop.add(itemFuzzySegments);
        pop.addSeparator();
        JCheckBoxMenuItem item8 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW GLOSSARY TERMS"));
        item8.setSelected(AppPreferences.matchBoardShowTerms);
        item8.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowTerms = true;
                }
                else {
                    AppPreferences.matchBoardShowTerms = false;
                }
            }
        } );
        pop.add(item8);
        JCheckBoxMenuItem item91 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW MEMORY FRAGMENTS"));
        item91.setSelected(AppPreferences.matchBoardShowFragments);
        item91.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowFragments = true;
                }
                else {
                    AppPreferences.matchBoardShowFragments = false;
                }
            }
        } );
        pop.add(item91);
        JCheckBoxMenuItem item31 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW FUZZY MEMORY FRAGMENTS"));
        item31.setSelected(AppPreferences.matchBoardShowFuzzyFragments);
        item31.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowFuzzyFragments = true;
                }
                else {
                    AppPreferences.matchBoardShowFuzzyFragments = false;
                }
            }
        } );
        pop.add(item31);
        JCheckBoxMenuItem itemHits = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW MEMORY HITS"));
        itemHits.setSelected(AppPreferences.matchBoardShowHitNumbers);
        itemHits.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowHitNumbers = true;
                }
                else {
                    AppPreferences.matchBoardShowHitNumbers = false;
                }
            }
        } );
        pop.add(itemHits);
        pop.addSeparator();
        JCheckBoxMenuItem item41 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW FUZZY GLOSSARY TERMS"));
        item41.setSelected(AppPreferences.matchBoardShowFuzzyTerms);
        item41.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowFuzzyTerms = true;
                }
                else {
                    AppPreferences.matchBoardShowFuzzyTerms = false;
                }
            }
        } );
        pop.add(item41);
        JCheckBoxMenuItem item71 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW FUZZY SOURCE SEGMENTS"));
        item71.setSelected(AppPreferences.matchBoardShowFuzzySourceSegments);
        item71.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowFuzzySourceSegments = true;
                }
                else {
                    AppPreferences.matchBoardShowFuzzySourceSegments = false;
                }
            }
        } );
        pop.add(item71);
        JCheckBoxMenuItem itemFields = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW GLOSSARY FIELDS"));
        itemFields.setSelected(AppPreferences.matchBoardShowGlossaryFields);
        itemFields.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShowGlossaryFields = true;
                }
                else {
                    AppPreferences.matchBoardShowGlossaryFields = false;
                }
            }
        } );
        pop.add(itemFields);
        JCheckBoxMenuItem item61 = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHORTEN MATCH INFORMATION"));
        item61.setSelected(AppPreferences.matchBoardShortMatchInfo);
        item61.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    AppPreferences.matchBoardShortMatchInfo = true;
                }
                else {
                    AppPreferences.matchBoardShortMatchInfo = false;
                }
            }
        } );
        // The shorten option goes last, after its own separator.
        pop.addSeparator();
        pop.add(item61);
    }
    
    /**
     * The menu is built on first use and kept until clearMatchBoard drops it.
     */
    private void showPopUp(Component comp, int x, int y) {
        if (pop == null) {
            setPopup();
        }
        pop.show(comp, x, y);
    }
    
    /**
     * Package-private pointer position written by the pane's motion listener and read by the
     * delayed hover tip on the event thread.
     */
    int mouseX;
    int mouseY;
    /**
     * One timer shared by all index bar buttons; see updateIndexBar.
     */
    private Timer indexBarTimer;
    
    /**
     * Handles the three link forms this board writes: "#n" is a matchMap key whose target a click
     * inserts; "$name:i=id" is a memory entry and "%name:hit" a glossary entry, which hovering
     * shows in a tip and clicking opens for editing.
     */
    class MatchesHyperactive implements HyperlinkListener {
        
        /**
         * At most one pending hover thread; ENTERED does nothing while it is set, and only EXITED
         * clears it.
         */
        private Thread th;
        /**
         * Read by the delayed tip code; EXITED and ACTIVATED clear it so a tip already scheduled
         * is not shown.
         */
        private boolean act = true;

        @Override
        public void hyperlinkUpdate(final HyperlinkEvent e) {
            // Leaving a link stops the pending tip by clearing act before interrupting, then hides
            // both tips.
            if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
                if (th != null) {
                    act = false;
                    if (th.isAlive()) {
                        th.interrupt();
                    }
                    th = null;
                }
                topui.getMemoryView().getMemoryTip().hideInfo();
                topui.getResourceView().getGlossaryTip().hideInfo();
            }
            else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
                if (th == null) {
                    act = true;
                    String s = e.getDescription();
                    if (s.startsWith("$") || s.startsWith("%")) {
                        // show the memory or glossary tip after a short hover delay
                        th = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Thread.currentThread();
                                    // An interrupt only ends the sleep early; the act check inside
                                    // invokeLater is what suppresses the tip.
                                    Thread.sleep(750);
                                } catch (InterruptedException ex) {}
                                final Component comp = (Component)e.getSource();
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (act) {
                                            char ch = s.charAt(0);
                                            if (ch == '$') {
                                                int j = s.indexOf(':');
                                                int k = s.indexOf('=');
                                                // For a memory link the name is the text between "$"
                                                // and ":", and "#i=id" picks the entry in that
                                                // memory's TMX.
                                                if (j != -1 && k != -1) {
                                                    String n = s.substring(1, j);
                                                    Memory m = topui.getMemoryView().getMemory(n);
                                                    if (m != null) {
                                                        String ss = '#' + s.substring(j + 1);
                                                        topui.getMemoryView().getMemoryTip().showInfo(m.getTMX(), ss, comp, mouseX + 20, mouseY + 20);
                                                    }
                                                }
                                            }
                                            else {
                                                int j = s.indexOf(':');
                                                if (j != -1) {
                                                    String n = s.substring(1, j);
                                                    GlossaryResource g = topui.getResourceView().getGlossary(n);
                                                    if (g != null) {
                                                        String ss = '#' + s.substring(j + 1);
                                                        topui.getResourceView().getGlossaryTip().showInfo(g, ss, comp, mouseX + 20, mouseY + 20);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        th.setPriority(Thread.MIN_PRIORITY);
                        th.start();
                    }
                }
            }
            else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // A click clears act first so a tip still waiting does not open over the inserted
                // text.
                act = false;
                topui.getMemoryView().getMemoryTip().hideInfo();
                topui.getResourceView().getGlossaryTip().hideInfo();
                String s = e.getDescription();
                if (s.startsWith("#")) {
                    String id = s.substring(1);
                    int i = Integer.parseInt(id);
                    String arr[] = (String[])matchMap.get(i);
                    if (arr != null) {
                        String source = arr[0];
                        String target = arr[1];
                        String proc = arr[2];
                        String type = arr[3];
                        // A unit with a source is a fragment or term and is inserted at the caret;
                        // a null source marks a whole-segment result (assembled, fuzzy or MT),
                        // which replaces the whole target.
                        if (source != null && target != null) {
                            String value = target;
                            int cpos = topui.getTargetPane().getCaretPosition();
                            // Case adaptation applies when it is on and either sentence-only mode
                            // is off or the caret is at position 0.
                            if (AppPreferences.caseAdaptation && (!AppPreferences.caseAdaptationSentence || cpos == 0)) {
                                String key = source;
                                String f = XMLHelper.adaptCase(key, value);
                                if (!f.equals(value)) {
                                    value = f;
                                }
                            }
                            try {
                                // In clipboard mode the value only goes to the clipboard; the
                                // target pane and the match status stay unchanged.
                                if (AppPreferences.matchesToClipboard) {
                                    topui.getResourceView().addStringToClipboard(value);
                                }
                                else {
                                    // Both segments are shrunk; the source tag map supplies the
                                    // tags to attach, and the target's tag keys are passed with
                                    // addTags false so a tag already in the target is not added
                                    // again.
                                    if (AppPreferences.autotags) {
                                        String sourceSegment = topui.getSourcePane().getText();
                                        String targetSegment = topui.getTargetPane().getText();
                                        HashMap ttagMap = new HashMap(8);
                                        targetSegment = XMLHelper.shrinkTags(targetSegment, ttagMap);
                                        HashMap stagMap = new HashMap(8);
                                        sourceSegment = XMLHelper.shrinkTags(sourceSegment, stagMap);
                                        if (!stagMap.isEmpty()) {
                                            value = transferTags(0, sourceSegment, source, value, stagMap, ttagMap.keySet(), false);
                                        }
                                    }
                                    JTextPane targetTextPane = topui.getTargetPane();
                                    String sel = targetTextPane.getSelectedText();
                                    // A selection is removed first and the caret is read again
                                    // afterwards, so the value goes where the selection was.
                                    if (sel != null) {
                                        int ss = targetTextPane.getSelectionStart();
                                        int se = targetTextPane.getSelectionEnd();
                                        targetTextPane.getDocument().remove(ss, se - ss);
                                        cpos = targetTextPane.getCaretPosition();
                                    }
                                    targetTextPane.getDocument().insertString(cpos, value, null);
                                    if (AppPreferences.adjustWordSpacing) {
                                        topui.getTargetView().autoAdjustSpacing();
                                    }
                                    if (!targetTextPane.isFocusOwner()) {
                                        targetTextPane.requestFocusInWindow();
                                    }
                                    // Called with the unit's type and percent; for fragment units
                                    // (type "FR") it changes nothing.
                                    setMatchStatus(type, proc);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        else if (target != null) {
                            String segmentSource = topui.getSourcePane().getText();
                            if (AppPreferences.matchesToClipboard) {
                                if (AppPreferences.autonumbers) {
                                    // Numbers are transferred unless this is an exact or context
                                    // match whose event reports its tags as already transferred.
                                    if (!type.equals("EM") || !transEvent.hasTagsTransferred()) {
                                        target = NumbersHelper.autoTransfer(segmentSource, target);
                                    }
                                }
                                topui.getResourceView().addStringToClipboard(target);
                            }
                            else {
                                // Tag and number transfer are skipped under that same condition;
                                // hidden nontranslatables are matched in every case, and the caret
                                // goes to 0 after the target is replaced.
                                if (!type.equals("EM") || !transEvent.hasTagsTransferred()) {
                                    if (AppPreferences.autotags && transEvent != null) {
                                        target = MatchBoard.this.transferSegmentTags(segmentSource, target, transEvent);
                                    }
                                    if (AppPreferences.autonumbers) {
                                        target = NumbersHelper.autoTransfer(segmentSource, target);
                                    }
                                }
                                target = MatchBoard.this.matchHiddenNontranslatables(target); 
                                JTextPane targetTextPane = topui.getTargetPane();
                                topui.getTargetView().setTargetPaneText(target);
                                targetTextPane.setCaretPosition(0);
                                if (!targetTextPane.isFocusOwner()) {
                                    targetTextPane.requestFocusInWindow();
                                }
                                setMatchStatus(type, proc);
                            }
                        }
                    }
                }
                else if (s.startsWith("$")) {
                    int j = s.indexOf(':');
                    int k = s.indexOf('=');
                    if (k != -1) {
                        String n = s.substring(1, j);
                        Memory m = topui.getMemoryView().getMemory(n);
                        if (m != null) {
                            String ss = '#' + s.substring(j + 1);
                            m.edit(ss);
                        }
                    }
                }
                else if (s.startsWith("%")) {
                    int j = s.indexOf(':');
                    if (j != -1) {
                        String n = s.substring(1, j);
                        GlossaryResource g = topui.getResourceView().getGlossary(n);
                        // Glossary entries open for editing only when the glossary is not
                        // read-only.
                        if (g != null && !g.isReadOnly()) {
                            String ss = '#' + s.substring(j + 1);
                            g.editEntry(g, ss);
                        }
                    }
                }
            }
        }
        
        /**
         * Maps the row type to a status code: "EM" gives 1 and "FM" gives 2, both with the parsed
         * percent (a fuzzy 87 becomes setMatch(87, 2, ...)); "CT" gives 3, "MT" 4 and "AI" 0, all
         * with -1. Any other type returns without touching the unit. Before the new match is set,
         * the target is marked unedited and the unit's previous match is removed; storeMatch
         * follows the XLIFF's own format flag.
         */
        private void setMatchStatus(String type, String procent) {
            XLIFF xliff = topui.getProjectView().getProject().getXLIFF();
            if (xliff != null) {
                XLIFFUnit tu = xliff.getWorkflow().getCheckTransUnit();
                if (tu != null) {
                    int t, p;
                    if (type.equals("EM")) {
                        t = 1;
                        p = Integer.parseInt(procent);
                    }
                    else if (type.equals("FM")) {
                        t = 2;
                        p = Integer.parseInt(procent);
                    }
                    else if (type.equals("CT")) {
                        t = 3;
                        p = -1;
                    }
                    else if (type.equals("MT")) {
                        t = 4;
                        p = -1;
                    }
                    else if (type.equals("AI")) {
                        t = 0;
                        p = -1;
                    }
                    else {
                        return;
                    }
                    topui.getTargetView().setEdited(false);
                    tu.removeMatch(false);
                    boolean storeMatch = false;
                    if (xliff.isCafeTranXLIFF) {
                        storeMatch = true;
                    }
                    tu.setMatch(p, t, storeMatch);
                }
            }
        }
        
    }

}
