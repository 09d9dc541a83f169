/*
 * Manages the main window's tabbed area: a DnDTabbedPane whose tabs show resources such as
 * memories, term bases, documents, web pages and joined (synchronized) views, plus a right-click
 * menu to dock, move, join, float and close tabs. addTab is the entry point. It stores the
 * resource with the tab and picks an icon by resource type. It then checks two static maps, parsed
 * from preference strings by createJoinResourcesMap and createFloatingFramesMap, to join or float
 * the tab automatically. Name lookups go through indexOfTab, which tries component names first and
 * the tab tooltip, holding the full name, second; the class also builds and removes the alignment
 * toolbar and menu that forward to the workflow view.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.ai.CTLinguist;
import translator.browser.WebResourceFX;
import translator.database.TermBase;
import translator.server.RemoteMemory;
import translator.tmx.Memory;
import translator.translatables.TextDocument;
import translator.ui.Colors;
import translator.ui.DnDTabbedPane;
import translator.ui.GridPanel;
import translator.ui.kodo.KodoTabbedPaneUI;
import translator.web.Proz;
import translator.web.TMTown;

public class TabView extends GridPanel {
    
    /**
     * Owner window. Docking, floating, joining and workflow actions are delegated to it, and the
     * project, menu bar and target view are read from it.
     */
    private MainView topui;
    /**
     * Tab container. It sits in this panel only while it holds at least one tab: addTab adds it on
     * the first tab and the remove methods take it out at zero.
     */
    private DnDTabbedPane jTab;
    /**
     * Rebuilt by createPopUpMenu on every popup trigger, so its actions capture the index of the
     * tab that was just clicked.
     */
    private JPopupMenu pop;
    
    /**
     * Static, so every TabView shares it. It maps a tab name to the String[] group of names it
     * should be joined with, each entry ending in ':orientation'. All members of a group map to
     * the same array, and keys are removed once addTab has made the join.
     */
    private static Map joinedTabsMap;
    /**
     * Static map from tab name to an int[4] read from preferences; addTab passes the array to
     * topui.floatTab when a tab of that name is added.
     */
    private static Map floatingFramesMap;
    
    /** Alignment */
    private JToolBar alignBar;
    /**
     * alignBar and alignMenu are null while the alignment interface is closed; the setters build
     * them only when null, and closeAlignmentUI resets both.
     */
    private JMenu alignMenu;
    
    /**
     * Styles the panel from preferences, builds the tab pane, then reparses the static join and
     * float maps, replacing whatever maps an earlier instance left behind.
     */
    TabView(MainView topui) {
        this.topui = topui;
        // An alpha other than -1 selects a translucent look: the panel turns non-opaque and paints
        // the preference background with that alpha. For example, background 0x336699 with alpha
        // 128 gives RGBA (51,102,153,128).
        if (AppPreferences.alpha != -1) {
            setOpaque(false);
            setGrid(true);
            setTransparent(true);
            Color c = new Color(AppPreferences.background);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);    
            setBackground(color);
        }
        else {
            setOpaque(true);
            setGrid(AppPreferences.backGrid);
            // A background of 0 is read as "not set", so the inherited background is kept.
            if (AppPreferences.background != 0)
                setBackground(new Color(AppPreferences.background));
        }
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        initComponents();
        // Both parsers read the current preference strings; an empty string clears an existing map
        // instead of building a new one.
        createJoinResourcesMap();
        createFloatingFramesMap();
    }
    
    /**
     * Sets up the tab pane from preferences (placement, wrap or scroll layout, custom tab UI) and
     * wires the mouse: a double click toggles the layout, and a popup trigger over a tab opens the
     * per-tab menu.
     */
    private void initComponents() {
        setLayout(new BorderLayout());        
        jTab = new DnDTabbedPane();
        if (AppPreferences.bottomTabs)
            jTab.setTabPlacement(JTabbedPane.BOTTOM);

        if (AppPreferences.wrapTabs)
            jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
        else            
            jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        // The custom tab UI is skipped under Nimbus, which leaves the look and feel's own tab UI
        // in place.
        if (!AppPreferences.laf.equals("Nimbus")) {
            KodoTabbedPaneUI ui = new KodoTabbedPaneUI();
            // The tab background is derived from the main panel colour. It is darkened by 0.92
            // when tforeground holds exactly this value and brightened by .75 otherwise, and the
            // foreground comes from toolBarsForeground.
            if (AppPreferences.tforeground == -16777216) {
                ui.setTabBackground(GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
            }
            else {
                ui.setTabBackground(GridPanel.brighter(topui.getMainPanelBackgroundColor(), .75));
            }
            ui.setTabForeground(new Color(AppPreferences.toolBarsForeground));
            jTab.setUI(ui);
        }
        jTab.setBorder(new EmptyBorder(0, 0, 0, 0));    
        jTab.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // Any double click on the strip flips between scroll and wrap layout for this
                // session only; AppPreferences.wrapTabs is not changed.
                if (me.getClickCount() == 2) {
                    int i = jTab.getTabLayoutPolicy();
                    if (i == JTabbedPane.SCROLL_TAB_LAYOUT)
                        jTab.setTabLayoutPolicy(JTabbedPane.WRAP_TAB_LAYOUT);
                    else
                        jTab.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
                }
            }
            
           // Press and release are both checked because platforms differ on which mouse event
           // reports isPopupTrigger; either path builds a fresh menu for the tab under the
           // pointer.
           public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()){
                    int x = evt.getX();
                    int y = evt.getY();
                    int k = jTab.indexAtLocation(x, y);
                    // indexAtLocation gives -1 when the click misses every tab, for example on
                    // empty strip space, so no menu appears.
                    if (k != -1) {
                        createPopUpMenu(k);
                        pop.show(evt.getComponent(),x+2, y);
                    }
                }
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    int x = evt.getX();
                    int y = evt.getY();
                    int k = jTab.indexAtLocation(x, y);
                    if (k != -1) {
                        createPopUpMenu(k);
                        pop.show(evt.getComponent(),x+2, y);
                    }
                }
            }
        });
    }
    
    /**
     * Returns the pane itself. Tabs added or removed directly through it skip the resource
     * bookkeeping and the showing or hiding of the pane that this class does.
     */
    public JTabbedPane getTabbedPane() {
        return jTab;
    }
    
    public int getTabCount() {
        int i = jTab.getTabCount();
        return i;
    }
    
    /**
     * Adds a tab whose tooltip is the full name and whose title may be shortened, then may
     * auto-join or auto-float it. The resource goes on comp as client property "resource" when
     * comp is a JComponent; otherwise it goes on jTab under the name. Every getter here reads it
     * back the same two ways.
     */
    public synchronized void addTab(Object res, String name, Component comp) {
        // In alignment projects (project.align) titles are not shortened.
        boolean align = false;
        Project pr = topui.getProjectView().getProject();
        if (pr != null)
            align = pr.align;
        
        // One check only: adding "Notes" twice gives "Notes" and "Notes*", and a third time gives
        // "Notes*" again.
        if (indexOfTab(name) != -1)
            name += "*";
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent)comp;
            jcomp.putClientProperty("resource", res);
        }
        else
            jTab.putClientProperty(name, res);
        String title = name;
        // Example: a 52-character name shows its first 40 characters plus "...", 43 in all, while
        // the tooltip keeps all 52.
        if (title.length() > 40 && align == false)
            title = title.substring(0, 40) + "...";
        boolean grid = false;
        // A MatchBoard is itself the tab content and replaces comp. The resource was already
        // stored above, against the comp that was passed in.
        if (res instanceof MatchBoard) {
            comp = (MatchBoard)res;            
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BINOCULARS,
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
            jTab.addTab(title, ficon, comp, name);
        }        
        else if (AppPreferences.windowsLayout == 6 && 
                name.equals("Grid")) {
            // With windowsLayout 6 the Grid tab is forced to index 0, and the selection below goes
            // to it instead of the last tab.
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_GRID,
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
            jTab.insertTab(title, ficon, comp, name, 0);
            grid = true;
        }
        else            
            jTab.addTab(title, null, comp, name);
        // The pane is added to the panel only when the first tab arrives.
        int tcount = jTab.getTabCount();
        if (tcount == 1)
            add(jTab, BorderLayout.CENTER);
        if (grid == false)
            jTab.setSelectedIndex(tcount-1);
        else
            jTab.setSelectedIndex(0);
        // Icons are set on the last index, where an appended tab lands. The first matching branch
        // wins, so a resource that also passes an earlier test keeps that earlier icon rather than
        // one from the Resource branch.
        if (res instanceof TrackingChanges) {
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FORMAT_STRIKETHROUGH,
                AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
            jTab.setIconAt(tcount-1, ficon);
        }
        else if (res instanceof TermBase) {
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_DATABASE,
                AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
            jTab.setIconAt(tcount-1, ficon);
        }
        else if (res instanceof TextDocument) {
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FILE_DOCUMENT,
                AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
            jTab.setIconAt(tcount-1, ficon);
        }
        else if (res instanceof Memory || res instanceof RemoteMemory) {
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COFFEE,
                AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
            jTab.setIconAt(tcount-1, ficon);
        }
        else if (res instanceof Resource) {
            // Web resources flagged as MT or QA get the translate icon; other web pages get the
            // globe.
            if (res instanceof WebResourceFX) {
                WebResourceFX fxres = (WebResourceFX)res;
                if (fxres.isMTWebResurces() || fxres.isQAWebResurces()) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TRANSLATE,
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
                else {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB,
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
            }
            else if (res instanceof TextResource) {
                TextResource tres = (TextResource)res;
                // Statistics views and document notes have their own icons, the name "DST" gets
                // binoculars like the MatchBoard, and other text resources get the globe.
                if (tres.isShowingStatistics()) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CHART_BAR,
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
                else if (tres.isDocumentNote()) {
                     FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COMMENT,
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
                else if (name.equals("DST")) {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BINOCULARS,
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
                else {
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB,
                        AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                    jTab.setIconAt(tcount-1, ficon);
                }
            }
            else if (res instanceof GlossaryResource) {
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_PENCIL,
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            }
            else if (res instanceof Proz || res instanceof TMTown) {
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB,
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            }
            else if (res instanceof MT) {
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_TRANSLATE,
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            }
            else if (res instanceof CTLinguist) {
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_SIGMA,
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            }
            else {
                // Any other Resource falls back to the web icon.
                FontIcon ficon = FontIcon.of(MaterialDesign.MDI_WEB,
                    AppPreferences.toolBarButtonsFontSize, Colors.getIconsColor());
                jTab.setIconAt(tcount-1, ficon);
            }                      
        }
        
        /** Join */
        if (joinedTabsMap != null) {
            // A group is used only when every name in it, with its ':orientation' suffix stripped,
            // is already a tab; a null slot ends the group. Example: with
            // {"Glossary:1","Memory:1"}, adding Glossary while Memory is absent does nothing, and
            // adding Memory later triggers the join.
            Object o = joinedTabsMap.get(name);
            if (o != null) {
                String []arr = (String[])o;
                boolean allTabsPresent = true;
                for (int i = 0; i < arr.length; i++) {
                    String arr1 = arr[i];
                    if (arr1 == null)
                        break;
                    // lastIndexOf lets the name itself contain colons; only the final segment is
                    // the orientation.
                    int or = arr1.lastIndexOf(':');
                    if (or != -1)
                        arr1 = arr1.substring(0, or);
                    int j = indexOfTab(arr1);
                    if (j == -1) {
                        allTabsPresent = false;
                        break;
                    }
                }
                // The first two names are joined with the orientation taken from the first entry's
                // suffix. A suffix that is not a number, such as a missing one, becomes -1.
                if (allTabsPresent) {
                    String s = arr[0];
                    String s2 = arr[1];
                    String o1 = "-1", o2 = "-1";
                    int or1 = s.lastIndexOf(':');
                    if (or1 != -1) {
                        o1 = s.substring(or1 + 1);
                        s = s.substring(0, or1);
                    }
                    int or2 = s2.lastIndexOf(':');
                    if (or2 != -1) {
                        o2 = s2.substring(or2 + 1);
                        s2 = s2.substring(0, or2);
                    }
                    int i = indexOfTab(s);
                    if (i != -1) {
                        int j = indexOfTab(s2);
                        if (j != -1) {
                            // Members are removed as they are joined, so re-adding one of these
                            // tabs later does not join it again.
                            joinedTabsMap.remove(s);
                            joinedTabsMap.remove(s2);
                            int orient;
                            try {
                                orient = Integer.valueOf(o1);
                            } catch(NumberFormatException e) {
                                orient = -1;
                            }
                            topui.synchronizeViews(i, j, orient);                    
                            // Names from the third onward are each joined to whichever tab is
                            // selected after the previous join, using their own suffix as
                            // orientation.
                            for (int k = 2; k < arr.length; k++) {
                                String s3 = arr[k];
                                if (s3 == null)
                                    break;
                                String o31 = "-1";
                                int or3 = s3.lastIndexOf(':');
                                if (or3 != -1) {
                                    o31 = s3.substring(or3 + 1);
                                    s3 = s3.substring(0, or3);
                                }
                                j = indexOfTab(s3);
                                if (j != -1) {
                                    joinedTabsMap.remove(s3);
                                    int tabIndex = jTab.getSelectedIndex();
                                    if (tabIndex != -1) {
                                         int orient3;
                                        try {
                                            orient3 = Integer.valueOf(o31);
                                        } catch(NumberFormatException e) {
                                            orient3 = -1;
                                        }
                                        topui.synchronizeViews(tabIndex, j, orient3);                    
                                    }
                                }
                            }
                        }
                        // Once the group's first name is found as a tab the method returns here,
                        // so a tab that completes a join group is never auto-floated.
                        return;
                    }
                }                
            }
        } 
        
        /** Float */
        if (floatingFramesMap != null) {
            // A tab whose name has an entry is floated with those four numbers right after it is
            // added. The entry stays in the map, so re-adding the tab floats it again.
            Object o = floatingFramesMap.get(name);
            if (o != null) {
                int []arr = (int[])o;
                int i = jTab.getSelectedIndex();
                if (i != -1)
                    topui.floatTab(i, arr);                                    
            }            
        }
    }
    
    /**
     * Removes the tab found by indexOfTab (component name or tooltip) and any resource stored on
     * jTab under that name; an unknown name is ignored.
     */
    public synchronized void removeTab(String name) {
        int index = indexOfTab(name);
        if (index == -1)
            return;
        // This drops the pane's reference for tabs whose resource was stored on jTab because their
        // component was not a JComponent.
        jTab.putClientProperty(name, null);
        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if (index == 0) {
            remove(jTab);
            repaint();
        }
    }
    
    /**
     * Finds the tab by id but clears the jTab property under name, for callers whose lookup key
     * differs from the name the resource was stored under.
     */
    public synchronized void removeTab(String id, String name) {
        int index = indexOfTab(id);
        if (index == -1)
            return;
        jTab.putClientProperty(name, null);
        jTab.removeTabAt(index);
        index = jTab.getTabCount();
        if (index == 0) {
            remove(jTab);
            repaint();
        }
    }
    
    public void removeCurrentTab() {
        int index = jTab.getSelectedIndex();
        if (index == -1)
            return;
        String name = getCurrentName(); 
        if (name != null && (name.equals("Matchboard") || name.equals("Grid")))
            return; // can't close these views
        // Only tabs without a component keep their resource on jTab, under the tooltip text, which
        // is the full name addTab used.
        if (jTab.getSelectedComponent() == null) {
            String title = jTab.getToolTipTextAt(index);
            jTab.putClientProperty(title, null);
        }
        jTab.removeTabAt(index);        
        index = jTab.getTabCount();
        if (index == 0) {
            remove(jTab);
            repaint();
        }
    }  
    
    /**
     * Parses AppPreferences.autoFloat: entries separated by '|', each "name:n1,n2,n3,n4", with the
     * name ending at the first ':'. Example "Memory:10,20,400,300" maps Memory to {10,20,400,300}.
     * Entries lacking ':' or lacking ',' after it are skipped, and a non-number makes parseInt
     * throw NumberFormatException out of the method.
     */
    public static void createFloatingFramesMap() {
        if (AppPreferences.autoFloat.length() > 0) {            
            floatingFramesMap = new HashMap(2);
            String [] arr;
            // split takes a regular expression, hence the escaped '|'; a string without '|' is
            // used whole as the single entry.
            if (AppPreferences.autoFloat.indexOf('|') != -1)
                arr = AppPreferences.autoFloat.split("\\|");
            else {
                arr = new String[1];
                arr[0] = AppPreferences.autoFloat;
            }
            if (arr != null && arr.length > 0) {
                for (int i = 0; i < arr.length; i++) {
                    String s = arr[i];
                    int k = s.indexOf(':');
                    if (k  != -1) {
                        String name = s.substring(0, k);
                        String s2 = s.substring(k+1);
                        if (s2.indexOf(',') != -1) {
                            // The array always has four slots; fewer than four numbers leave the
                            // remaining slots at 0.
                            int []dim = new int[4];
                            int t = 0;
                            String []arr2 = s2.split(",");
                            for (int j = 0; j < arr2.length; j++) {
                                String p = arr2[j];
                                dim[t] = Integer.parseInt(p);
                                t++;
                            }
                            floatingFramesMap.put(name, dim);
                        }
                    }
                }
            }
        }
        else
            if (floatingFramesMap != null)
                floatingFramesMap.clear();
    }
    
    /**
     * Join tabs.
     */
    public static void createJoinResourcesMap() {
        // Parses AppPreferences.joinedTabsNames into groups separated by '|', each "A - B -
        // C:orient". The text from the last ':' on, colon included, is appended to every name in
        // the group. Example "Glossary - Memory:1" gives {"Glossary:1","Memory:1",null,...},
        // stored under both Glossary and Memory.
        if (AppPreferences.joinedTabsNames.length() > 0) {            
            joinedTabsMap = new HashMap(4);
            String [] arr;
            if (AppPreferences.joinedTabsNames.indexOf('|') != -1)
                arr = AppPreferences.joinedTabsNames.split("\\|");
            else {
                arr = new String[1];
                arr[0] = AppPreferences.joinedTabsNames;
            }
            if (arr != null && arr.length > 0) {
                for (int i = 0; i < arr.length; i++) {
                    String s = arr[i];
                    // A group without a ':' gets ":-1", which addTab later parses as orientation
                    // -1.
                    String o = ":-1";
                    int j = s.lastIndexOf(':');
                    if (j != -1) {
                        o = s.substring(j);
                        s = s.substring(0, j);
                    }
                    // Each " - " ends one name. A group holds at most ten names, and a group with
                    // no " - " adds nothing to the map.
                    int k = s.indexOf(" - ");
                    String []arr2 = new String[10];
                    int t = 0;
                    while (k != -1 && t < 10) {
                            String s1 = s.substring(0, k);
                            arr2[t] = s1 + o;
                            // All names of a group share one arr2 instance, so addTab sees the
                            // whole group whichever member it looks up.
                            joinedTabsMap.put(s1, arr2);
                            s = s.substring(k+3);
                            k = s.indexOf(" - ");
                            t++;
                            // The text after the last separator is the final name; an empty tail,
                            // as in a group ending with " - ", is not stored.
                            if (k == -1 && s.length() > 0 && t < 10) {
                                arr2[t] = s + o;
                                joinedTabsMap.put(s, arr2);
                            }
                        }
                 }
            }
        }
        else
            if (joinedTabsMap != null)
                joinedTabsMap.clear();
    }
    
    /**
     * Splits the selected joined tab back into separate tabs. The joined tab is removed first,
     * then unsynchronize re-adds its parts through addTab; other tab types are left alone.
     */
    public void unsynchronizeTabs() {
        Resource resource = getCurrentResource();
        if (resource != null &&
                resource instanceof SynchronizedResource) {
            removeCurrentTab();
            SynchronizedResource synchRes = (SynchronizedResource)resource;            
            unsynchronize(synchRes);
            validate();
        }
    }
    
    
    
    /**
     * Re-adds both sides of a joined resource. A side that is itself joined is split recursively.
     * A plain left side is named by the text before the first " - " of the joined name, and a
     * plain right side by the text after the last one. Example: "A - B - C" with a joined left
     * side "A - B" yields tabs A and B from the recursion and C from the right.
     */
    private void unsynchronize(SynchronizedResource synchRes) {
        Component leftComp = synchRes.getLeftComponent();
        Component rightComp = synchRes.getRightComponent();
        Object leftRes = synchRes.getLeftResource();
        Object rightRes = synchRes.getRightResource();
        if (leftRes != null && leftRes instanceof SynchronizedResource) {
            SynchronizedResource synch = (SynchronizedResource)leftRes;
            unsynchronize(synch);
        }
        else {
            String leftName = null;
            String fullName = synchRes.getName();
            int i = fullName.indexOf(" - ");
            leftName = fullName.substring(0, i);
            addTab(leftRes, leftName, leftComp);
        }
        if (rightRes != null && rightRes instanceof SynchronizedResource) {
            SynchronizedResource synch = (SynchronizedResource)rightRes;
            unsynchronize(synch);
        }
        else {
            String rightName = null;
            String fullName = synchRes.getName();
            int i = fullName.lastIndexOf(" - ");
            rightName = fullName.substring(i+3, fullName.length());
            addTab(rightRes, rightName, rightComp);
        }
    }
    
    /**
     * Changes the orientation of the selected tab when it is a joined view; changeOrientation
     * receives null.
     */
    private void changeSynchronizedTabsOrientation() {
        Resource resource = getCurrentResource();
        if (resource != null && resource instanceof SynchronizedResource) {
            SynchronizedResource sres = (SynchronizedResource)resource;
            sres.changeOrientation(null);
        }
    }    
    
    /**
     * Builds a '|'-separated list of joins. Joined tabs come first, in tab order, as
     * "name:orientation". Then come dock names containing " - ", in the order dock 1, 6, 2, 3, 4,
     * 5, appended as they are. Example: joined tab "A - B" with orientation 1 plus dock name "C -
     * D" gives "A - B:1|C - D", the form createJoinResourcesMap parses.
     */
    public String getSynchronizedTabsNames() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int count = jTab.getTabCount();
        for (i = 0; i < count; i++) {
            Resource res = getResourceAtIndex(i);
            if (res != null && res instanceof SynchronizedResource) {
                SynchronizedResource synchRes = (SynchronizedResource)res;
                String s = synchRes.getName();
                int o = synchRes.getOrientation();
                if (s != null && s.length()> 0) {
                    // A separator goes before every item except the first.
                    if (sb.length() > 0)
                        sb.append('|');
                    sb.append(s);
                    sb.append(':');
                    sb.append(Integer.toString(o));                    
                }
            }
        }
        
        // Only dock names that are joins (contain " - ") are listed.
        String s = topui.getDockName1();
        if (s != null && s.indexOf(" - ") != -1) {
            if (sb.length() > 0)
                sb.append('|');
            sb.append(s);
        }
        s = topui.getDockName6();
        if (s != null && s.indexOf(" - ") != -1) {
            if (sb.length() > 0)
                sb.append('|');
            sb.append(s);
        }
        s = topui.getDockName2();
        if (s != null && s.indexOf(" - ") != -1) {
            if (sb.length() > 0)
                sb.append('|');
            sb.append(s);
        }
        s = topui.getDockName3();
        if (s != null && s.indexOf(" - ") != -1) {
            if (sb.length() > 0)
                sb.append('|');
            sb.append(s);
        }
        s = topui.getDockName4();
        if (s != null && s.indexOf(" - ") != -1) {
            if (sb.length() > 0)
                sb.append('|');
            sb.append(s);
        }
        s = topui.getDockName5();
        if (s != null && s.indexOf(" - ") != -1) {
            if (sb.length() > 0)
                sb.append('|');
            sb.append(s);
        }
        return sb.toString();
    }
    
    /**
     * Docks tabs named in preferences. autodockName1 goes to the segments view, autodockName2 to
     * the grid view, autodockName3 to the tabs view, and each "name:pos" in dockedTabsNames to the
     * main view. A name without ':' uses position -1 in the first three cases but is skipped in
     * the list, and a non-numeric position makes Integer.valueOf throw NumberFormatException.
     */
    public void autoDockAll() {
        int i;
        if (AppPreferences.autodockName1.length() > 0) {
            String name;
            int pos;
            String string = AppPreferences.autodockName1;
            // The position follows the last ':', so tab names may themselves contain colons.
            int j = string.lastIndexOf(':');
            if (j != -1) {
                name = string.substring(0, j);
                String spos = string.substring(j+1);
                pos = Integer.valueOf(spos);
            }
            else {
                name = AppPreferences.autodockName1;
                pos = -1;
            }
            i = indexOfTab(name);
            if (i != -1) {
                String tabName = jTab.getToolTipTextAt(i);
                // indexOfTab also matches component names, so comparing the tooltip ensures the
                // full tab name is what matched.
                if (tabName.equals(name))
                    topui.dockToSegmentsView(i, pos, true);
            }            
        }
        if (AppPreferences.autodockName2.length() > 0) {
            String name;
            int pos;
            String string = AppPreferences.autodockName2;
            int j = string.lastIndexOf(':');
            if (j != -1) {
                name = string.substring(0, j);
                String spos = string.substring(j+1);
                pos = Integer.valueOf(spos);
            }
            else {
                name = AppPreferences.autodockName2;
                pos = -1;
            }
            i = indexOfTab(name);
            if (i != -1) {
                String tabName = jTab.getToolTipTextAt(i);
                if (tabName.equals(name))
                    topui.dockToGridView(i, pos, true);
            }            
        }
        if (AppPreferences.autodockName3.length() > 0) {
            String name;
            int pos;
            String string = AppPreferences.autodockName3;
            int j = string.lastIndexOf(':');
            if (j != -1) {
                name = string.substring(0, j);
                String spos = string.substring(j+1);
                pos = Integer.valueOf(spos);
            }
            else {
                name = AppPreferences.autodockName3;
                pos = -1;
            }
            i = indexOfTab(name);
            if (i != -1) {
                String tabName = jTab.getToolTipTextAt(i);
                if (tabName.equals(name))
                    topui.dockToTabsView(i, pos, true);
            }            
        }
        
        // Entries are split by '|', and empty ones, such as those between "||", are skipped.
        if (AppPreferences.dockedTabsNames.length() > 0) {
            String[] arr = AppPreferences.dockedTabsNames.split("\\|");
            for (i = 0; i < arr.length; i++) {
                String string = arr[i];
                if (string.length() > 0) {
                    int j = string.lastIndexOf(':');
                    if (j != -1) {
                        String name = string.substring(0, j);
                        String spos = string.substring(j+1);
                        int pos = Integer.valueOf(spos);
                        int k = indexOfTab(name);
                        if (k != -1) {
                            String tabName = jTab.getToolTipTextAt(k);
                            if (tabName.equals(name))
                                topui.dockToMainView(k, pos, true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Uses the same lookup as indexOfTab: component name first, tooltip second.
     */
    public boolean tabExists(String name) {
        if (indexOfTab(name) != -1)
            return true;
        else
            return false;
    }
    
    /**
     * Returns the first tab whose component name equals name. Only if none does, it returns the
     * first tab whose tooltip (the full name set by addTab) equals it. The result is -1 for a null
     * name, an empty pane or no match.
     */
    private int indexOfTab(String name) {
        int ind = -1;
        int c = jTab.getTabCount();
        if (c > 0 && name != null) {
            for (int i = 0; i < c; i++) {
                Component comp = jTab.getComponentAt(i);
                // Tabs added with a null component have no name to compare and can be found only
                // by their tooltip.
                if (comp != null) {
                    String id = comp.getName();
                    if (id != null && id.equals(name)) {
                        ind = i;
                        break;
                    }
                }
            }
            if (ind == -1)
            {
                for (int i = 0; i < c; i++) {
                    String string = jTab.getToolTipTextAt(i);
                    if (string != null && string.equals(name)) {
                        ind = i;
                        return ind;
                    }
                }
                return ind;
            }
            
        }
        return ind;
    }
    
    /**
     * Returns whether a matching tab was found and selected; the selection is unchanged when none
     * matches.
     */
    public boolean selectTab(String name) {
        int i;
        if ((i = indexOfTab(name)) != -1) {
            jTab.setSelectedIndex(i);
            return true;
        }
        else
            return false;
    }
    
    /**
     * Renames the selected tab. The title is cut to 40 characters plus "...", and the tooltip gets
     * the full name, so later indexOfTab lookups use the new name. For tabs whose resource lives
     * on jTab, the stored object is copied to the new key so getCurrentResource still finds it.
     */
    public void setCurrentName(String name) {
        int index = jTab.getSelectedIndex();
        if (index != -1) {            
            String title = jTab.getToolTipTextAt(index);
            Component comp = jTab.getSelectedComponent();
            if (comp == null || !(comp instanceof JComponent)) {
                // The object under the old title is read before the new key is written.
                Object o = jTab.getClientProperty(title);
                jTab.putClientProperty(name, null);
                jTab.putClientProperty(name, o);
            }
            title = name;
            // Unlike addTab, the title is cut here even in alignment projects.
            if (title.length() > 40)
                title = title.substring(0, 40) + "...";
            jTab.setTitleAt(index, title);
            jTab.setToolTipTextAt(index, name);
            jTab.repaint();
        }
    }
    
    /**
     * Returns the selected tab's full name (its tooltip), or an empty string rather than null when
     * nothing is selected.
     */
    public String getCurrentName() {
        String name = null;
        int ind = jTab.getSelectedIndex();
        if (ind != -1) {
            name = jTab.getToolTipTextAt(ind);
            return name;
        }
        else
            return "";
    }
    
    /**
     * Returns null when no tab is selected.
     */
    public Component getCurrentWindow() {
        JComponent comp = (JComponent)jTab.getSelectedComponent();
        return comp;
    }
    
    /**
     * Reads the selected tab's resource from where addTab stored it: the component's "resource"
     * property, or, for non-JComponent tabs, jTab's property keyed by the tooltip. A stored object
     * that is not a Resource gives null.
     */
    public Resource getCurrentResource() {
        Resource res = null;
        int index = jTab.getSelectedIndex();
        if (index != -1) {
            Component comp = jTab.getSelectedComponent();
            if (comp != null && comp instanceof JComponent) {
                JComponent jcomp = (JComponent)comp;
                Object o = jcomp.getClientProperty("resource");
                if (o != null && o instanceof Resource)
                    res = (Resource)o; 
            }
            else {
                String title = jTab.getToolTipTextAt(index);
                Object o = jTab.getClientProperty(title);
                if (o != null && o instanceof Resource)
                    res = (Resource)o;
            }            
        }
        return res;
    }
    
    /**
     * Same lookup for any tab. index must be in 0..getTabCount()-1, because
     * JTabbedPane.getComponentAt throws otherwise.
     */
    public Resource getResourceAtIndex(int index) {
        Resource res = null;        
        Component comp = jTab.getComponentAt(index);
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent)comp;
            Object o = jcomp.getClientProperty("resource");
            if (o != null && o instanceof Resource)
                res = (Resource)o; 
        }
        else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if (o != null && o instanceof Resource)
                res = (Resource)o;
        }            
        return res;
    }
    
    /**
     * Switches to the first tab holding glossary, directly or inside a joined view. This happens
     * only when the selected tab is not already a DictionaryResource; any DictionaryResource
     * there, even another one, keeps the selection.
     */
    public void selectGlossaryTab(DictionaryResource glossary) {
        Resource r = getCurrentResource();
        if ((r == null || !(r instanceof DictionaryResource))) {
            int count = jTab.getTabCount();
            for (int i = 0; i < count; i++) {                
                if (isGlossaryAtIndex(glossary, i)) {
                    jTab.setSelectedIndex(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Switches to the first tab holding memory only when the selected tab shows no memory at all,
     * joined views included; if it shows a different memory, the selection stays.
     */
    public void selectMemoryTab(Memory memory) {
        Memory m = getCurrentMemory();
        if (m == null) {
            int count = jTab.getTabCount();
            for (int i = 0; i < count; i++) {                
                if (isMemoryAtIndex(memory, i)) {
                    jTab.setSelectedIndex(i);
                    return;
                }
            }
        }
    }
    
    /**
     * Selects the first tab whose resource equals resource (by equals), unless the selected tab
     * already does.
     */
    public void selectResourceTab(Resource resource) {
        Resource r = getCurrentResource();
        if ((r == null || !r.equals(resource))) {
            int count = jTab.getTabCount();
            for (int i = 0; i < count; i++) {                
                r = getResourceAtIndex(i);
                if (r != null && r.equals(resource)) {
                    jTab.setSelectedIndex(i);
                    return;
                }
            }
        }
    }
    
    /**
     * For types 6 and 7 only, selects the first TermBase tab unless a TermBase is already
     * selected; other types do nothing.
     */
    public void selectResourceTab(int type) {
        if (type == 6 || 
                type == 7) {
            Resource r = getCurrentResource();
            if ((r == null || !(r instanceof TermBase))) {
                int count = jTab.getTabCount();
                for (int i = 0; i < count; i++) {                
                    r = getResourceAtIndex(i);
                    if (r != null && r instanceof TermBase) {
                        jTab.setSelectedIndex(i);
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Depth-first search of a joined resource tree. It checks both direct sides, then recurses
     * into the left subtree before the right, and returns on the first match. Example: in A - (B -
     * G) the search finds G in the right subtree.
     */
    private boolean hasSynchTabGlossary(SynchronizedResource sr, DictionaryResource g) {
        DictionaryResource gr = null;
        Object lo = sr.getLeftResource();
        Object ro = sr.getRightResource();
        if (lo != null && lo instanceof DictionaryResource) {
            gr = (DictionaryResource)lo;
            if (gr.equals(g))
                return true;
        }
        if (ro != null && ro instanceof DictionaryResource) {
            gr = (DictionaryResource)ro;
            if (gr.equals(g))
                return true;
        }
        
        if (lo instanceof SynchronizedResource) {
            SynchronizedResource srr = (SynchronizedResource)lo;
            if (hasSynchTabGlossary(srr, g))
                return true;
        }
        if (ro instanceof SynchronizedResource) {
            SynchronizedResource srr = (SynchronizedResource)ro;
            if (hasSynchTabGlossary(srr, g))
                return true;
        }
        return false;
    }
    
    /**
     * Same search as hasSynchTabGlossary, matching a Memory with equals at any nesting depth.
     */
    private boolean hasSynchTabMemory(SynchronizedResource sr, Memory m) {
        Memory mem = null;
        Object lo = sr.getLeftResource();
        Object ro = sr.getRightResource();
        if (lo != null && lo instanceof Memory) {
            mem = (Memory)lo;
            if (mem.equals(m))
                return true;
        }
        if (ro != null && ro instanceof Memory) {
            mem = (Memory)ro;
            if (mem.equals(m))
                return true;
        }
        
        if (lo instanceof SynchronizedResource) {
            SynchronizedResource srr = (SynchronizedResource)lo;
            if (hasSynchTabMemory(srr, m))
                return true;
        }
        if (ro instanceof SynchronizedResource) {
            SynchronizedResource srr = (SynchronizedResource)ro;
           if (hasSynchTabMemory(srr, m))
                return true;
        }
        return false;
    }
    
    
    /**
     * Returns the first Memory found in order: direct left, direct right, left subtree, right
     * subtree; null when there is none. Example: for (M1 - X) - M2 it returns M2 from the direct
     * right side before looking inside the nested M1.
     */
    private Memory getSynchMemory(SynchronizedResource sr) {
        Memory mem = null;
        Object lo = sr.getLeftResource();
        Object ro = sr.getRightResource();
        if (lo != null && lo instanceof Memory) {
            mem = (Memory)lo;
            return mem;
        }
        if (ro != null && ro instanceof Memory) {
            mem = (Memory)ro;
            return mem;
        }
        
        if (lo instanceof SynchronizedResource) {
            SynchronizedResource srr = (SynchronizedResource)lo;
            mem = getSynchMemory(srr);
            if (mem != null)
                return mem;
        }
        if (ro instanceof SynchronizedResource) {
            SynchronizedResource srr = (SynchronizedResource)ro;
            mem = getSynchMemory(srr);
            if (mem != null)
                return mem;
        }
        return mem;
    }
    
    
    
    /**
     * Returns the selected tab's memory: the resource itself when it is a Memory, or the first
     * memory getSynchMemory finds inside a joined view. Tabs keeping their resource on jTab are
     * checked only for a direct Memory. The result is null when there is none.
     */
    public Memory getCurrentMemory() {        
        Memory tm = null;
        int index = jTab.getSelectedIndex();
        if (index != -1) {
            Component comp = jTab.getSelectedComponent();
            if (comp != null && comp instanceof JComponent) {
                JComponent jcomp = (JComponent)comp;
                Object o = jcomp.getClientProperty("resource");
                if (o != null) {
                    if (o instanceof Memory) { 
                        tm = (Memory)o;
                    }
                    else if (o instanceof SynchronizedResource) {
                        SynchronizedResource sr = (SynchronizedResource)o;
                        tm = getSynchMemory(sr);
                    }
                }
            }
            else {
                String title = jTab.getToolTipTextAt(index);
                Object o = jTab.getClientProperty(title);
                if (o != null && o instanceof Memory) {
                    tm = (Memory)o;
                }
            }            
        }
        return tm;
    }
    
    /**
     * True if the tab at index holds m directly or anywhere in a joined tree. Tabs whose resource
     * lives on jTab are compared only directly, and index must be a valid tab index.
     */
    public boolean isMemoryAtIndex(Memory m, int index) {
        Memory tm = null;
        Component comp = jTab.getComponentAt(index);
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent)comp;
            Object o = jcomp.getClientProperty("resource");
            if (o != null) {
                if (o instanceof Memory) { 
                    tm = (Memory)o;
                    if (tm.equals(m))
                        return true;
                }
                else if (o instanceof SynchronizedResource) {
                    SynchronizedResource sr = (SynchronizedResource)o;
                    if (hasSynchTabMemory(sr, m))
                        return true;
                }
            }
        }
        else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if (o != null && o instanceof Memory) {
                tm = (Memory)o;
                if (tm.equals(m))
                    return true;
            }
        }            
        return false;
    }
    
    /**
     * Glossary counterpart of isMemoryAtIndex, searching joined views through hasSynchTabGlossary.
     */
    public boolean isGlossaryAtIndex(DictionaryResource g, int index) {
        DictionaryResource gr = null;
        Component comp = jTab.getComponentAt(index);
        if (comp != null && comp instanceof JComponent) {
            JComponent jcomp = (JComponent)comp;
            Object o = jcomp.getClientProperty("resource");
            if (o != null) {
                if (o instanceof DictionaryResource) { 
                    gr = (DictionaryResource)o;
                    if (gr.equals(g))
                        return true;
                }
                else if (o instanceof SynchronizedResource) {
                    SynchronizedResource sr = (SynchronizedResource)o;
                    if (hasSynchTabGlossary(sr, g))
                        return true;
                }
            }
        }
        else {
            String title = jTab.getToolTipTextAt(index);
            Object o = jTab.getClientProperty(title);
            if (o != null && o instanceof DictionaryResource) {
                gr = (DictionaryResource)o;
                if (gr.equals(g))
                    return true;
            }
        }            
        return false;
    }
    
    /**
     * Builds the right-click menu for tab k. Every action captures k, so it acts on the clicked
     * tab even when another tab is selected. The menu is rebuilt on each popup, so the captured
     * index matches the tabs present when it opened.
     */
    public void createPopUpMenu(final int k) {
        int i, j;
        // kk is the tab right after k. Moving k in front of it would leave the order unchanged, so
        // it is left out of the move list.
        final int kk = k + 1;
        pop = new JPopupMenu();
        String title = jTab.getToolTipTextAt(k);
        // Each main-window dock item passes a position code (2, 4 or 1) to dockToMainView. It is
        // disabled while the dock name on topui checked next to it is already set.
        JMenuItem item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW VERTICALLY - RIGHT"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.dockToMainView(k, 2, false);
            }
        });
        if (topui.getDockName4() != null)
            item.setEnabled(false);
        pop.add(item);
        
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW VERTICALLY - LEFT"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.dockToMainView(k, 4, false);
            }
        });
        if (topui.getDockName2() != null)
            item.setEnabled(false);
        pop.add(item);
        
        
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DOCK TAB TO WINDOW HORIZONTALLY"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.dockToMainView(k, 1, false);
            }
        });
        if (topui.getDockName5() != null)
            item.setEnabled(false);
        pop.add(item);        
        
        pop.addSeparator();
        
        // These three targets are disabled while their split dock on topui is non-null, meaning
        // occupied.
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DOCK TAB TO SEGMENT EDITORS"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.dockToSegmentsView(k, -1, false);
            }
        });
        if (topui.splitDockOne != null)
            item.setEnabled(false);
        pop.add(item);
        
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DOCK TAB TO TABBED PANEL"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.dockToTabsView(k, -1, false);
            }
        });
        if (topui.splitDockThree != null)
            item.setEnabled(false);
        pop.add(item);
        
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DOCK TAB TO SEGMENTS GRID"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.dockToGridView(k, -1, false);
            }
        });
        if (topui.splitDockTwo != null)
            item.setEnabled(false);
        pop.add(item);
        
        // Each state change flips AppPreferences.dockingVerticalDivider. The box starts from that
        // value, so the check mark and the preference change together.
        JCheckBoxMenuItem dividerDocksItem = new JCheckBoxMenuItem();
        dividerDocksItem.setText(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("VERTICAL DOCKING DIVIDER"));
        dividerDocksItem.setSelected(AppPreferences.dockingVerticalDivider);
        dividerDocksItem.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                AppPreferences.dockingVerticalDivider = !AppPreferences.dockingVerticalDivider;
            }
        });
        pop.add(dividerDocksItem);
        
        
        pop.addSeparator();
        
        JMenu moveMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DOCK TAB TO..."));

        // Lists every other tab except the one right after k and the "Project" tab. The stored
        // index is where k is reinserted after its removal: j for tabs before k, j - 1 for tabs
        // after it, because removing k shifts those down. Either way k lands just before tab j.
        // Example with 5 tabs and k = 1: choosing j = 3 stores 2, and after removal the old tab 3
        // sits at 2.
        i = jTab.getTabCount();
        for (j = 0; j < i; j++) {
            if (j == k || j == kk)
                continue;
            title = jTab.getToolTipTextAt(j);
            if (title.equals("Project"))
                continue;
            item = new JMenuItem(title);
            if (k > j)
                item.putClientProperty("index", j);
            else
                item.putClientProperty("index", j - 1);

            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JMenuItem mitem = (JMenuItem)e.getSource();
                    int index = (Integer)mitem.getClientProperty("index");
                    // Component, icon, title and tooltip are read before removeTabAt so the tab
                    // can be rebuilt at the new index. The resource follows because it lives on
                    // the component or under the unchanged tooltip.
                    Component comp = jTab.getComponentAt(k);
                    Icon icon = jTab.getIconAt(k);
                    String title = jTab.getTitleAt(k);
                    String name = jTab.getToolTipTextAt(k);
                    jTab.removeTabAt(k);
                    jTab.insertTab(title, icon, comp, name, index);
                    jTab.setSelectedIndex(index);
                }
            });
            moveMenu.add(item);
        }         
        
        // Same move as the move list, though here the tab right after k is offered too. After the
        // move, topui.synchronizeViews() is asked to join views.
        JMenu synchMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("JOIN TABS..."));
        pop.add(synchMenu);
        
        for (j = 0; j < i; j++) {
            if (j == k)
                continue;
            title = jTab.getToolTipTextAt(j);
            if (title.equals("Project"))
                continue;
            item = new JMenuItem(title);
            if (k > j)
                item.putClientProperty("index", j);
            else
                item.putClientProperty("index", j - 1);

            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JMenuItem mitem = (JMenuItem)e.getSource();
                    int index = (Integer)mitem.getClientProperty("index");
                    Component comp = jTab.getComponentAt(k);
                    Icon icon = jTab.getIconAt(k);
                    String title = jTab.getTitleAt(k);
                    String name = jTab.getToolTipTextAt(k);
                    jTab.removeTabAt(k);
                    jTab.insertTab(title, icon, comp, name, index);
                    jTab.setSelectedIndex(index);
                    topui.synchronizeViews();
                }
            });
            synchMenu.add(item);
        }                     
        // Acts on the selected tab, which is not necessarily tab k.
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("DISJOIN TABS"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                unsynchronizeTabs();
            }
        });
        pop.add(item);
        
        JCheckBoxMenuItem dividerTabsItem = new JCheckBoxMenuItem();
        dividerTabsItem.setText(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("VERTICAL TABS DIVIDER"));
        // The initial check state comes from the selected tab: orientation 1 on a joined view
        // means vertical. Other tabs show the preference instead.
        Resource resource = getCurrentResource();
        boolean vertical;
        if (resource != null && 
                resource instanceof SynchronizedResource) {
            SynchronizedResource sres = (SynchronizedResource)resource;
            int o = sres.getOrientation();
            if (o == 1)
                vertical = true;
            else
                vertical = false;            
        }
        else
            vertical = AppPreferences.tabsVerticalDivider;
        dividerTabsItem.setSelected(vertical);
        dividerTabsItem.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent e) {
                // Stores the new state as the preference, then changes the selected joined view's
                // orientation if there is one.
                int i = e.getStateChange();
                if (i == ItemEvent.SELECTED)
                    AppPreferences.tabsVerticalDivider = true;
                else
                    AppPreferences.tabsVerticalDivider = false;
                changeSynchronizedTabsOrientation();
            }
        });
        pop.add(dividerTabsItem);
        
        pop.addSeparator();
        pop.add(moveMenu);
        
        pop.addSeparator();        
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
                AppPreferences.getUserLocale()).getString("FLOAT"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Floats with null dimensions, unlike the auto-float path in addTab, which passes
                // the stored array.
                topui.floatTab(k, null);
            }
        });
        pop.add(item);
        
        pop.addSeparator();        
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("CLOSE ALL TABS"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeAllTabs();
            }
        });
        pop.add(item);
        
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("CLOSE OTHER TABS"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                closeOtherTabs(k);
            }
        });
        pop.add(item);
        item = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",
            AppPreferences.getUserLocale()).getString("CLOSE TAB"));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Tab k is selected before the resource view's close is called, the same
                // select-then-close pattern the close loops use.
                jTab.setSelectedIndex(k);
                topui.getResourceView().close();
            }
        });
        pop.add(item);
    }    
    
    /**
     * Walks from the last index down to 0, skipping k, Matchboard, Grid and tabs whose resource is
     * an MT. Every other tab is selected and then closed through the resource view. Walking
     * downward means that when a higher tab goes away, the lower indexes still to be visited, and
     * k itself, do not shift.
     */
    void closeOtherTabs(int k) {
        int i = jTab.getTabCount() - 1;
        while (i > -1) {
            if (i == k) {
                i--;
                continue;
            }
            jTab.setSelectedIndex(i);
            String name = jTab.getToolTipTextAt(i);
            if (name != null && (name.equals("Matchboard") || name.equals("Grid"))) {
                i--;
                continue;
            }
            Resource r = getCurrentResource();
            if (!(r instanceof MT)) {
                topui.getResourceView().close();
                i--;
            }
            else
                i--;
        }
    }
    
    /**
     * Same downward walk, skipping Matchboard and Grid. A joined view is split back into its parts
     * instead, and the walk restarts from the new last index so the re-added parts are visited
     * too. Afterwards the last remaining tab, if any, is selected.
     */
    void closeAllTabs() {
        int i = jTab.getTabCount() - 1;
        while (i > -1) {
            jTab.setSelectedIndex(i);
            String name = jTab.getToolTipTextAt(i);
            if (name != null && (name.equals("Matchboard") || name.equals("Grid"))) {
                i--;
                continue;
            }
            // Unlike closeOtherTabs, this closes MT tabs but keeps TMTown and Proz tabs.
            Resource r = getCurrentResource();
            if (r instanceof SynchronizedResource) {
                unsynchronizeTabs();
                i = jTab.getTabCount() - 1;
                continue;
            }
            else if (!(r instanceof TMTown) && !(r instanceof Proz))
                topui.getResourceView().close();
            // i goes down after both a close and a skip; only the joined case resets it.
            i--;
        }
        i = jTab.getTabCount() - 1;
        if (i != -1)
            jTab.setSelectedIndex(i);
    }
   
    /** Alignment */
    public void setAlignmentBar(boolean autoAlign) {
        // Built once; later calls do nothing until closeAlignmentUI sets the bar back to null.
        if (alignBar != null)
            return;
        alignBar = new JToolBar();
        alignBar.setFloatable(false);
        // Follows the panel: the bar is translucent when an alpha is set.
        if (AppPreferences.alpha != -1)
            alignBar.setOpaque(false);
        else
            alignBar.setOpaque(true);
        // A tbackground2 of 0 leaves the toolbar's default background. Otherwise the bar uses the
        // main panel colour, darkened by 0.92 when the grid background is on.
        if (AppPreferences.tbackground2 != 0) {
            if (AppPreferences.backGrid == false)
                alignBar.setBackground(topui.getMainPanelBackgroundColor());
            else
                alignBar.setBackground(
                    GridPanel.darker(topui.getMainPanelBackgroundColor(), 0.92));
        }
        
        // Buttons labelled "1" act on the source side (argument 1 to the workflow view) and those
        // labelled "2" on the target side, as their tooltips say. Each icon is 4 points larger
        // than the label font, so a size-12 font gives a 16-point icon.
        JButton buttonNext = new JButton("1");
        buttonNext.setFont(buttonNext.getFont().deriveFont(
            Font.BOLD, AppPreferences.toolBarButtonsFontSize));
        buttonNext.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonNext.setOpaque(false);
        buttonNext.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize, AppPreferences.borderSize, 
            AppPreferences.borderSize, AppPreferences.borderSize));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT_BOLD_CIRCLE_OUTLINE,
                buttonNext.getFont().getSize() + 4, Colors.getIconsColor());
        buttonNext.setIcon(ficon);
        buttonNext.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("NEXT SOURCE SEGMENT"));
        buttonNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.next(1);
            }
        });

        JButton buttonAppend = new JButton("1");
        // The labelled buttons all derive their font from buttonNext, so they share one style.
        buttonAppend.setFont(buttonNext.getFont().deriveFont(
            Font.BOLD, AppPreferences.toolBarButtonsFontSize));
        buttonAppend.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonAppend.setOpaque(false);
        buttonAppend.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize, AppPreferences.borderSize, 
            AppPreferences.borderSize, AppPreferences.borderSize));
        ficon = FontIcon.of(MaterialDesign.MDI_CALL_MERGE,
                buttonAppend.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAppend.setIcon(ficon);
        buttonAppend.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("JOIN SOURCE SEGMENTS"));
        buttonAppend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.append(1);
            }
        });
        
        JButton buttonAdd = new JButton("1");
        buttonAdd.setFont(buttonNext.getFont().deriveFont(
            Font.BOLD, AppPreferences.toolBarButtonsFontSize));
        buttonAdd.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonAdd.setOpaque(false);
        buttonAdd.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize, AppPreferences.borderSize, 
            AppPreferences.borderSize, AppPreferences.borderSize));
        ficon = FontIcon.of(MaterialDesign.MDI_COFFEE_TO_GO,
                buttonAdd.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAdd.setIcon(ficon);
        buttonAdd.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT SOURCE SEGMENT"));
        buttonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.add(1, false);
            }
        });
        // The delete button has only an icon, no label, and calls flow.delete() with no side
        // argument.
        JButton buttonDelete = new JButton();
        buttonDelete.setName("MenuTransActionDeleteSegment");
        buttonDelete.setOpaque(false);
        buttonDelete.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize, AppPreferences.borderSize, 
            AppPreferences.borderSize, AppPreferences.borderSize));
        ficon = FontIcon.of(MaterialDesign.MDI_DELETE_FOREVER,
                buttonDelete.getFont().getSize() + 4, Colors.getIconsColor());
        buttonDelete.setIcon(ficon);
        buttonDelete.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
        buttonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.delete();
            }
        });
        
        JButton buttonNext2 = new JButton("2");
        buttonNext2.setFont(buttonNext.getFont().deriveFont(
            Font.BOLD, AppPreferences.toolBarButtonsFontSize));
        buttonNext2.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonNext2.setOpaque(false);
        buttonNext2.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize, AppPreferences.borderSize, 
            AppPreferences.borderSize, AppPreferences.borderSize));
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT_BOLD_CIRCLE_OUTLINE,
                buttonNext2.getFont().getSize() + 4, Colors.getIconsColor());
        buttonNext2.setIcon(ficon);
        buttonNext2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("NEXT TARGET SEGMENT"));
        buttonNext2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.next(2);
            }
        });

        JButton buttonAppend2 = new JButton("2");
        buttonAppend2.setFont(buttonNext.getFont().deriveFont(
            Font.BOLD, AppPreferences.toolBarButtonsFontSize));
        buttonAppend2.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonAppend2.setOpaque(false);
        buttonAppend2.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize, AppPreferences.borderSize, 
            AppPreferences.borderSize, AppPreferences.borderSize));
        ficon = FontIcon.of(MaterialDesign.MDI_CALL_MERGE,
                buttonAppend2.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAppend2.setIcon(ficon);
        buttonAppend2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("JOIN TARGET SEGMENTS"));
        buttonAppend2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.append(2);
            }
        });
        
        JButton buttonAdd2 = new JButton("2");
        buttonAdd2.setFont(buttonNext.getFont().deriveFont(
            Font.BOLD, AppPreferences.toolBarButtonsFontSize));
        buttonAdd2.setForeground(new Color(AppPreferences.toolBarsForeground));
        buttonAdd2.setOpaque(false);
        buttonAdd2.setBorder(BorderFactory.createEmptyBorder(
            AppPreferences.borderSize, AppPreferences.borderSize, 
            AppPreferences.borderSize, AppPreferences.borderSize));
        ficon = FontIcon.of(MaterialDesign.MDI_COFFEE_TO_GO,
                buttonAdd2.getFont().getSize() + 4, Colors.getIconsColor());
        buttonAdd2.setIcon(ficon);
        buttonAdd2.setToolTipText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT TARGET SEGMENT"));
        buttonAdd2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.add(2, false);
            }
        });
        
        // Auto alignment shows only the two join buttons around delete, three in all. Manual
        // alignment adds the next and add-to-memory buttons for seven.
        if (autoAlign) {
            alignBar.add(buttonAppend);
            alignBar.add(buttonDelete);
            alignBar.add(buttonAppend2);        
        }
        else {
            alignBar.add(buttonNext);
            alignBar.add(buttonAppend);
            alignBar.add(buttonAdd);
            alignBar.add(buttonDelete);
            alignBar.add(buttonNext2);
            alignBar.add(buttonAppend2);
            alignBar.add(buttonAdd2);            
        }
        // The bar goes to the top of the target view unless targetToolbarPosition puts it at the
        // bottom; validate and repaint show the change at once.
        if (!AppPreferences.targetToolbarPosition) 
            topui.getTargetView().add(alignBar, BorderLayout.NORTH);
        else
            topui.getTargetView().add(alignBar, BorderLayout.SOUTH);            
        topui.getTargetView().validate();
        topui.getTargetView().repaint();
    }
     
    /**
     * Builds the Alignment menu once and adds it to the main menu bar at position 8 (at the end of
     * a shorter bar). Until
     * closeAlignmentUI clears it, later calls return at once.
     */
    public void setAlignmentMenu(boolean autoAlign) {
        if (alignMenu != null)
            return;

        alignMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("ALIGNMENT"));
        // The items mirror the toolbar buttons, with icons sized to the item font and tinted with
        // its foreground. Accelerators use AppPreferences.modifier with F1, F2 and F3 for the
        // source actions and F10, F11 and F12 for the target ones.
        JMenuItem buttonNext = new JMenuItem();
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT_BOLD_CIRCLE_OUTLINE,
                buttonNext.getFont().getSize(), buttonNext.getForeground());
        buttonNext.setIcon(ficon);
        buttonNext.setText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("NEXT SOURCE SEGMENT"));
        buttonNext.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
                AppPreferences.modifier));
        buttonNext.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.next(1);
            }
        });

        JMenuItem buttonAppend = new JMenuItem();
        ficon = FontIcon.of(MaterialDesign.MDI_CALL_MERGE, 
                buttonAppend.getFont().getSize(), buttonAppend.getForeground());
        buttonAppend.setIcon(ficon);
        buttonAppend.setText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("JOIN SOURCE SEGMENTS"));
        buttonAppend.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2,
                AppPreferences.modifier));
        buttonAppend.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.append(1);
            }
        });
        
        JMenuItem buttonAdd = new JMenuItem();
        ficon = FontIcon.of(MaterialDesign.MDI_COFFEE_TO_GO, 
                buttonAdd.getFont().getSize(), buttonAdd.getForeground());
        buttonAdd.setIcon(ficon);
        buttonAdd.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3,
                AppPreferences.modifier));
        buttonAdd.setText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT SOURCE SEGMENT"));
        buttonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.add(1, false);
            }
        });
        
        JMenuItem buttonNext2 = new JMenuItem();
        ficon = FontIcon.of(MaterialDesign.MDI_ARROW_RIGHT_BOLD_CIRCLE_OUTLINE,
                buttonNext2.getFont().getSize(), buttonNext2.getForeground());
        buttonNext2.setIcon(ficon);
        buttonNext2.setText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("NEXT TARGET SEGMENT"));
        buttonNext2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10,
                AppPreferences.modifier));
        buttonNext2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.next(2);
            }
        });

        JMenuItem buttonAppend2 = new JMenuItem();
        ficon = FontIcon.of(MaterialDesign.MDI_CALL_MERGE,
                buttonAppend2.getFont().getSize(), buttonAppend2.getForeground());
        buttonAppend2.setIcon(ficon);
        buttonAppend2.setText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("JOIN TARGET SEGMENTS"));
        buttonAppend2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11,
                AppPreferences.modifier));
        buttonAppend2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.append(2);
            }
        });
        
        JMenuItem buttonAdd2 = new JMenuItem();
        ficon = FontIcon.of(MaterialDesign.MDI_COFFEE_TO_GO,
                buttonAdd2.getFont().getSize(), buttonAdd2.getForeground());
        buttonAdd2.setIcon(ficon);
        buttonAdd2.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F12,
                AppPreferences.modifier));
        buttonAdd2.setText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("ADD TO MEMORY AND NEXT TARGET SEGMENT"));
        buttonAdd2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.add(2, false);
            }
        });
        
        final JMenuItem buttonClose = new JMenuItem();
        buttonClose.setText(ResourceBundle.getBundle(
                "translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE ALIGNMENT INTERFACE"));
        ficon = FontIcon.of(MaterialDesign.MDI_CLOSE,
                buttonClose.getFont().getSize(), buttonClose.getForeground());
        buttonClose.setIcon(ficon);
        buttonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {                                
                closeAlignmentUI();
            }
        });
        
        JMenuItem buttonDelete = new JMenuItem();
        ficon = FontIcon.of(MaterialDesign.MDI_DELETE_FOREVER,
                buttonDelete.getFont().getSize(), buttonDelete.getForeground());
        buttonDelete.setIcon(ficon);
        // Delete takes its keystroke from KeyPreferences and gets no accelerator when getKeyStroke
        // returns null.
        KeyStroke ks = KeyPreferences.getKeyStroke("k107");
        if (ks != null)
            buttonDelete.setAccelerator(ks);
        buttonDelete.setText(ResourceBundle.getBundle("translator/Bundle", 
                AppPreferences.getUserLocale()).getString("DELETE SEGMENT"));
        buttonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                WorkflowView flow = topui.getWorkflowView();
                flow.delete();
            }
        });
        
        // Close follows a separator in both layouts, so the alignment interface can be closed from
        // this menu whatever mode built it.
        if (autoAlign) {
            alignMenu.add(buttonAppend);
            alignMenu.add(buttonDelete);
            alignMenu.add(buttonAppend2);
            alignMenu.addSeparator();
            alignMenu.add(buttonClose);
        }
        else {
            alignMenu.add(buttonNext);
            alignMenu.add(buttonAppend);
            alignMenu.add(buttonAdd);
            alignMenu.add(buttonDelete);
            alignMenu.add(buttonNext2);
            alignMenu.add(buttonAppend2);
            alignMenu.add(buttonAdd2);
            alignMenu.addSeparator();
            alignMenu.add(buttonClose);
        }
        topui.getMainMenubar().add(alignMenu, Math.min(8, topui.getMainMenubar().getComponentCount()));
        topui.getMainMenubar().validate();        
    }
    
    /**
     * Null while the alignment interface is closed.
     */
    public JToolBar getAlignmentBar() {
        return alignBar;
    }    
    
    /**
     * Removes whichever parts exist and nulls them, which lets setAlignmentBar and
     * setAlignmentMenu build them again. When both are already null it does nothing.
     */
    public void closeAlignmentUI() {
        if (alignBar != null) {
            topui.getTargetView().remove(alignBar);
            topui.getTargetView().validate();
            alignBar = null;
        }
        if (alignMenu != null) {
            topui.getMainMenubar().remove(alignMenu);
            topui.getMainMenubar().validate();
            alignMenu = null;
        }
    }
    
    
}
