package translator;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import translator.browser.Browser;
import translator.tmx.Memory;
import translator.ui.CTFocusTraversalPolicy;
import translator.ui.GridPanel;
import translator.ui.SwitchButton;

/**
 * Main application frame. It switches between a dashboard view and the editor layout of split
 * panes, docks and tool bars, and it saves UI state and user preferences on exit or reset.
 */
public class MainView extends JFrame {

    private JMenuBar menuBar;
    private JToolBar searchBar;
    private JToolBar searchBar2;
    private JSplitPane mainSplitPane;
    private JSplitPane secondSplitPane;
    private JSplitPane editorsSplitPane;
    JSplitPane splitDockOne;
    JSplitPane splitDockTwo;
    JSplitPane splitDockThree;
    private DashboardView dashboardView;
    private TabView tview;
    private JButton dockingButton2, dockingButton4, dockingButton5;
    
    public boolean launch = true;
    
    public boolean exit = false;
             
    private ArrayList panels;
    
    private ArrayList mainDockNames = new ArrayList<>(3);
    private ResourceLoader resourceLoader;

    /**
     * Initializes the About dialog and makes it visible
     */
    public void showAbout() {
        AboutDialog dlg = new AboutDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ABOUT"), true);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocationOnScreen();
        // Centers the dialog over this frame in screen coordinates. For example, a frame 800 wide
        // at x=100 and a dialog 400 wide give x = (800-400)/2 + 100 = 300.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
                (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }
    
    private boolean saveRun = false;
    
    /**
     * Saves user preferences
     */
    public void savePrefs(boolean exit) {
        // After one call with exit=true, every later call does nothing, so exit-time state is
        // written only once. Calls with exit=false can repeat.
        if (!saveRun) {
            if (exit)
                saveRun = true;
                
            // Main window geometry is stored only when the dashboard is not shown. Dashboard
            // geometry goes to the separate dash* fields.
            if (getDashboardView() == null) { 
                AppPreferences.width = getWidth();
                AppPreferences.heigth = getHeight();
                AppPreferences.posX = getLocation().x;
                AppPreferences.posY = getLocation().y;
            }
                
            resourceLoader.setLastResourcesString();
            resourceLoader.setLastGlossariesString();
            resourceLoader.setLastMemoriesString();
            resourceLoader.setLastProjectsString();
            resourceLoader.setLastSessionResourcesString();
            resourceLoader.setLastProjectTemplatesString();
            
            JComboBox box = getResourceView().getLookUpBox();
            int count = box.getItemCount();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                String s = box.getItemAt(i).toString().trim();
                // Each entry must be 1 to 29 characters after trimming. An entry is skipped if its
                // length plus the text so far reaches 8192, but later shorter entries can still
                // fit. Entries "abc" and "de" give "abc;;de;;".
                if (s.length() > 0 && s.length() < 30 && (s.length() + sb.length()) < 8192) {
                    sb.append(s);
                    sb.append(";;");
                }
            }
            AppPreferences.searchHistory = sb.toString();
    
            AppPreferences.workingLanguages = LanguageCodes.currentLangNamesToString();
            
            AppPreferences.savePreferences();
            KeyPreferences.saveKeyPreferences();
            try {
                Preferences prefs = AppPreferences.getPreferences();
                // Forces the stored values to the backing store now. A failure is logged and not
                // rethrown.
                prefs.flush();
            } catch (BackingStoreException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Resets user preferences and exits the application
     */
    void resetPreferences() {
        try {
            Preferences prefs = AppPreferences.getPreferences();
            // Wipes every key of this node. The puts that follow restore only the values that must
            // survive a reset.
            prefs.clear();
            prefs.put("BID", AppPreferences.BID);
            prefs.putInt("hcolor", AppPreferences.getHostCode());
            Browser.clearPersistentCookieStore();
            
            resourceLoader.setLastResourcesString();
            resourceLoader.setLastGlossariesString();
            resourceLoader.setLastMemoriesString();
            resourceLoader.setLastProjectsString();
            resourceLoader.setLastSessionResourcesString();            
            resourceLoader.setLastProjectTemplatesString();
            
            prefs.put("projectTemplates", AppPreferences.projectTemplates);
            prefs.put("resourcesLastSession", AppPreferences.resourcesLastSession);
            prefs.put("resourcesLastSession2", AppPreferences.resourcesLastSession2);
            prefs.put("glossaries", AppPreferences.glossaries);
            prefs.put("glossaries2", AppPreferences.glossaries2);
            prefs.put("resources", AppPreferences.resources);
            prefs.put("projects", AppPreferences.projects);
            prefs.put("segmentMemories", AppPreferences.segmentMemories);
            prefs.put("segmentMemories2", AppPreferences.segmentMemories2);
            prefs.put("fileslang", AppPreferences.fileSLang);
            prefs.put("filetlang", AppPreferences.fileTLang);
            prefs.putBoolean("EULAShow", AppPreferences.EULAShow);
            
            prefs.put("lastLicenseCheckResult", AppPreferences.lastLicenseCheckResult);
            prefs.putBoolean("licensePreGracePeriodWarningShown", AppPreferences.licensePreGracePeriodWarningShown);

            // clear() removes only this node's own keys, so the "template" child node has to be
            // removed separately.
            if (prefs.nodeExists("template")) {
                Preferences node = prefs.node("template");
                node.removeNode();
            }
            prefs.flush();

        } catch (BackingStoreException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Stops the JavaFX runtime and then the JVM, so this method never returns to its caller.
        Platform.exit();
        System.exit(0);
    }
    
    /**
     * Leaner reset than resetPreferences. Only hcolor and the two license values are kept, and BID
     * is not restored.
     */
    void resetPreferences2() {
        try {
            Preferences prefs = AppPreferences.getPreferences();
            prefs.clear();
            prefs.putInt("hcolor", AppPreferences.getHostCode());
            Browser.clearPersistentCookieStore();
            
            prefs.put("lastLicenseCheckResult", AppPreferences.lastLicenseCheckResult);
            prefs.putBoolean("licensePreGracePeriodWarningShown", AppPreferences.licensePreGracePeriodWarningShown);
            prefs.flush();
        } catch (BackingStoreException ex) {
            Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
        }
        Platform.exit();
        System.exit(0);
    }
    
    /*
     * Save various data before closing the UI.
     */
    void exitApplication() {
        
        // Set first, before anything below is saved.
        exit = true;
        
        if (AppPreferences.updateProjectStatistics && AppPreferences.pauseProjectStatistics) {
            StatisticsView st = getStatisticsView();
            if (st != null) {
                st.pauseStatistics(false);
            }
        }
        
        DashboardView dash = getDashboardView();
        if (dash != null) {
            dash.getDividersLocation();
        }
                
        int i = getWorkflowView().getWorkflowManager().getAutosaveStatus();
        // The open project is saved and marked closed only when autosave status is positive.
        if (i > 0) {
           Project p = getProjectView().getProject();
           if (p != null) {
               p.saveProject(false);  
               p.setClosed(true);
           }
        }              
        
        List gloss = getResourceView().getGlossaries();
        if (gloss != null) {
            Iterator it = gloss.iterator();
            while (it.hasNext()) {
                GlossaryResource g = (GlossaryResource) it.next();
                g.saveResourceOneThread();
            }
        }
        
        List mems = getMemoryView().getLocalMemories();
        Iterator it = mems.iterator();
        while (it.hasNext()) {
            Memory m = (Memory) it.next();
            m.saveMemoryAtExit();
        }
        
        if (getDashboardView() == null) {
            closeFloatingFrames();
            // Runs before undockAllTabs, so the docked layout is recorded as it stands before
            // undocking.
            saveUIState();
            undockAllTabs();
            AppPreferences.joinedTabsNames = getTabView().getSynchronizedTabsNames();
            AppPreferences.width = getWidth();
            AppPreferences.heigth = getHeight();
            AppPreferences.posX = getLocation().x;
            AppPreferences.posY = getLocation().y;

            Project project = getProjectView().getProject();
            if (project != null) {
                // The package path takes precedence over the project path. If both are null, no
                // template is saved and currentProject is left unchanged.
                String pp = project.getPackagePath();
                if (pp == null) {
                    pp = project.getProjectPath();
                }

                if (pp != null) {
                    ResourceLoader rl = getResourceLoader();
                    rl.saveProjectTemplate(pp, false);
                    AppPreferences.currentProject = pp;
                }
            }
            
            tview.closeAllTabs();
            
        } else {
            AppPreferences.dashwidth = getWidth();
            AppPreferences.dashheigth = getHeight();
            AppPreferences.dashposX = getLocation().x;
            AppPreferences.dashposY = getLocation().y;
        }
        
        // Passing true also latches saveRun, so any later savePrefs call is ignored.
        savePrefs(true);
    }
    
    public void registerForMacOSXEvents() {
        
        getRootPane().putClientProperty("apple.awt.fullscreenable", true);

        String version = System.getProperty("os.version");
        // OSXAdapter handlers are installed only on OS versions 10.7 and 10.8. Other systems pick
        // a handler class by whether the Java version starts with "1.8".
        if (version != null && (version.startsWith("10.7") || version.startsWith("10.8")))
        {
            try {
                OSXAdapter.setQuitHandler(this, getClass().getDeclaredMethod("savePrefs", (Class[])null));
                OSXAdapter.setAboutHandler(this, getClass().getDeclaredMethod("showAbout",  (Class[])null));
                OSXAdapter.setPreferencesHandler(this, getClass().getDeclaredMethod("showOptions", (Class[])null));
            } catch (Exception e) {
                System.err.println("Error while loading the OSXAdapter:");
                e.printStackTrace();
            }
        } else {
            String jversion = System.getProperty("java.version");
            if (jversion.startsWith("1.8")) {
                new OSXEventsHandler(this);
            } else {
                new OSXEventsHandler2(this);
            }
        }  
    }
    
    private JLabel helpLabel;
    private GridPanel helpPanel;
    private boolean helpPanelInitialized = false;
    
    /**
     * Toggles the display of inline help
     */
    public void toggleHelpBar() {
        // A new label is created and inserted at index 0 on every call. The listener reads the
        // helpLabel field, so it always updates the newest label.
        helpLabel = new JLabel("");
        helpLabel.setForeground(new Color(AppPreferences.toolBarsForeground));
        helpLabel.setHorizontalAlignment(SwingConstants.LEFT);
        helpPanel.add(helpLabel,0);
        
        if (AppPreferences.operatingSystem == 1 && AppPreferences.laf.equals("Mac OS")) {
            creatMenuTooltips(menuBar.getComponents());
        }
        
        // The global listener is registered only once, however many times the help bar is toggled.
        if (!helpPanelInitialized) {     
        
            helpPanelInitialized = true;

            long eventMask = AWTEvent.MOUSE_EVENT_MASK;
            Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {

                @Override
                public void eventDispatched(AWTEvent e) {
                    // While the help bar is hidden, the label keeps its last text.
                    if (AppPreferences.hideHelpBar == false) { 
                        String helpText = "";
                        Object source = e.getSource();
                        if (source instanceof JComponent) {
                            JComponent component = (JComponent) source;
                            String componentName = component.getName();
                            // Help text is looked up by component name. An unnamed component or a
                            // missing key clears the label to an empty string.
                            if (componentName != null) {
                                try {
                                    // ResourceBundle caches loaded bundles, so this lookup on each
                                    // mouse event does not reread the file.
                                    ResourceBundle helpTexts = ResourceBundle.getBundle("translator/HelpTexts", AppPreferences.getUserLocale()); 
                                    helpText = helpTexts.getString(componentName);
                                } catch (MissingResourceException e1) {}
                            }
                        }
                        helpLabel.setText(helpText);
                    }
                }
            }, eventMask);
        }    
    }
    
    private SwitchButton pauseButton;
    
    public void setPauseButtonColor(Color c) {
        if (pauseButton != null) {
            pauseButton.setBackground(c);
        }
    }
    
    void togglePauseButton(boolean show) {
        if (show) {
            // The button is created once and reused. Adding a component to a container removes it
            // from its previous parent, so repeated shows do not duplicate it.
            if (pauseButton == null) {
                pauseButton = new SwitchButton();
                pauseButton.setPreferredSize(new Dimension(40, 20));
                pauseButton.setMaximumSize(new Dimension(40, 20));
                pauseButton.setSelected(true);
                pauseButton.setTopUI(this);
            }
            getProjectView().getToolBar().add(pauseButton);
        } else {
            if (pauseButton != null) {
                getProjectView().getToolBar().remove(pauseButton);
            }
        }
        getProjectView().getToolBar().revalidate();
        getProjectView().getToolBar().repaint();
    }
    
    void toggleQuickSearch() {
        AppPreferences.hideSearchBar = !AppPreferences.hideSearchBar;
        searchBar.setVisible(!AppPreferences.hideSearchBar);
        searchBar2.setVisible(!AppPreferences.hideSearchBar);
        // Focus follows the toggle. It goes to the lookup box when the bar is shown and back to
        // the target pane when it is hidden.
        if (!AppPreferences.hideSearchBar)
            getResourceView().getLookUpBox().requestFocusInWindow();
        else
            getTargetPane().requestFocusInWindow();
        searchBar.repaint();
        searchBar2.repaint(); 
    }
    
    private void creatMenuTooltips (Component[] comps) {
        
        if (AppPreferences.hideHelpBar == false) { 
            for (int i = 0; i < comps.length; i++) {
                Component comp = comps[i];
                // JMenu is tested first because JMenu is itself a JMenuItem. Submenus are walked
                // recursively, and only leaf items get tooltips.
                if (comp instanceof JMenu) {
                    JMenu item = (JMenu)comp;
                    creatMenuTooltips(item.getMenuComponents());
                } else if (comp instanceof JMenuItem) {
                    String componentName = comp.getName();
                    if (componentName != null) {
                        JMenuItem item = (JMenuItem)comp;
                        try {
                            ResourceBundle helpTexts = ResourceBundle.getBundle("translator/HelpTexts", AppPreferences.getUserLocale()); 
                            String helpText = helpTexts.getString(componentName);
                            item.setToolTipText(helpText);
                        } catch (MissingResourceException e) {}
                    }
                }
            }
        }
    }
    
    public void setToolBarButtonsEnable(boolean enable) {
        JToolBar bar = getTargetView().getToolBar();
        Component[] comp = bar.getComponents();
        for (int i = 0; i < comp.length; i++) {
            Component comp1 = comp[i];
            comp1.setEnabled(enable);
        }
        
        bar = getSourceView().getToolBar();
        comp = bar.getComponents();
        for (int i = 0; i < comp.length; i++) {
            Component comp1 = comp[i];
            comp1.setEnabled(enable);
        } 
        
        bar = getProjectView().getToolBar();
        comp = bar.getComponents();
        for (int i = 0; i < comp.length; i++) {
            Component comp1 = comp[i];
            comp1.setEnabled(enable);
        }       
    } 
    
    private void setBackgroundForTextPanes (Component[] comps, Color color) {
        
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof JTextPane) {
                JTextPane pr1 = getProjectView().getProjectPane();
                JTextPane pr2 = getProjectView().getProjectPane2();
                JTextPane tc = (JTextPane)comp;
                if (tc.equals(getTargetPane()) == false &&
                    tc.equals(getSourcePane()) == false &&
                    tc.equals(pr1) == false &&
                    pr2 != null && tc.equals(pr2) == false) {
                    // Color(int) ignores the alpha bits, so the copy is always opaque whatever
                    // alpha the given color has.
                    tc.setBackground(new Color(color.getRGB()));
                }
            } else if (comp instanceof JComponent) {
                JComponent jc = (JComponent)comp;
                Component[] comps2 = jc.getComponents();
                if (comps2 != null) {
                    setBackgroundForTextPanes (comps2, color);
                }
                ProjectView pr1 = getProjectView();
                GridPanel pr2 = getProjectView().getSecondGrid();
                // Translucency is applied only when alpha is not -1.
                if ((AppPreferences.alpha != -1) && 
                    (jc instanceof GridPanel) &&
                    jc.equals(getTargetView()) == false &&
                    jc.equals(getSourceView()) == false &&
                    jc.equals(pr1) == false &&
                    pr2 != null && jc.equals(pr2) == false) {
                    jc.setBackground(new Color(color.getRGB()));
                }
            }
        }       
        
        // This runs at every recursion level, so the panels get their alpha applied repeatedly. It
        // sets the same value each time. Each panel keeps its RGB and takes AppPreferences.alpha
        // as its alpha.
        if (AppPreferences.alpha != -1) {
            ArrayList panels = getPanels(); 
            Iterator it = panels.iterator();
            while (it.hasNext()) {
                GridPanel panel = (GridPanel) it.next();
                Color c = panel.getBackground();
                int r = c.getRed();
                int g = c.getGreen();
                int b = c.getBlue();
                panel.setBackground(new Color(r, g, b, AppPreferences.alpha));
            }
        }         
    }
    
    private void setForegroundForTextPanes (Component[] comps, Color color) {
        
        for (int i = 0; i < comps.length; i++) {
            Component comp = comps[i];
            if (comp instanceof JTextPane) {
                JTextPane tc = (JTextPane)comp;
                if (tc.equals(getTargetPane()) == false &&
                    tc.equals(getSourcePane()) == false) {  
                            
                    tc.setForeground(new Color(color.getRGB()));
                    tc.setCaretColor(new Color(color.getRGB()));
                    MutableAttributeSet attr = tc.getInputAttributes();
                    StyleConstants.setForeground (attr, new Color(color.getRGB()));
                    StyledDocument doc = tc.getStyledDocument();
                    // Applies the color to existing text as well as to new input. Passing false
                    // merges it in, so other character styles are kept.
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);   
                }
            } else if (comp instanceof JComponent) {
                JComponent jc = (JComponent)comp;
                Component[] comps2 = jc.getComponents();
                if (comps2 != null) {
                    setForegroundForTextPanes (comps2, color);
                }
            }
        }        
    }    
   
    public void setMainPanelFocusPolicy() {
        // Focus cycles from the target pane to the lookup box to the source pane. The Vector grows
        // past its initial capacity of 2.
        Vector order = new Vector(2);
        order.add(getTargetPane());	
        order.add(getResourceView().getLookUpBox());
        order.add(getSourcePane());
        CTFocusTraversalPolicy newPolicy = new CTFocusTraversalPolicy(order);
        setFocusTraversalPolicy(newPolicy);  
        
        if (AppPreferences.cycleFocusTabKey) {
            setTabAsFocusTraversalKey(getSourcePane(), getTargetPane(), AppPreferences.cycleFocusTabKey);
        } 
    }
     
    public void saveUIState() {
        String s = tview.getCurrentName();
        if (s != null) {
            AppPreferences.activeTab = s;
        } else {
            AppPreferences.activeTab = "";
        }
            
        StringBuilder sb = new StringBuilder();
        Iterator iterator = mainDockNames.iterator();
        while (iterator.hasNext()) {
            // Docked tab names are joined with '|', as in "A|B". The list is cleared afterwards,
            // so it holds names only until the next save.
            String next = iterator.next().toString();
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(next);
        }
        AppPreferences.dockedTabsNames = sb.toString();
        mainDockNames.clear();
        
        String autoDock = getDockName1();
        if (autoDock != null && splitDockOne != null) {
            int o = splitDockOne.getOrientation();
            // Stored as name:orientation, as in "X:1" for a horizontal split, where
            // JSplitPane.HORIZONTAL_SPLIT is 1 and VERTICAL_SPLIT is 0. Without a name or a split
            // pane the value is "".
            AppPreferences.autodockName1 = autoDock + ":" + Integer.toString(o);
        } else {
            AppPreferences.autodockName1 = "";
        }
        
        autoDock = getDockName3();
        if (autoDock != null && splitDockThree != null) {
            int o = splitDockThree.getOrientation();
            AppPreferences.autodockName3 = autoDock + ":" + Integer.toString(o);
        } else {
            AppPreferences.autodockName3 = "";
        }
        
        autoDock = getDockName6();
        if (autoDock != null && splitDockTwo != null) {
            int o = splitDockTwo.getOrientation();
            AppPreferences.autodockName2 = autoDock + ":" + Integer.toString(o);
        } else {
            AppPreferences.autodockName2 = "";
        }
        
        AppPreferences.divider = secondSplitPane.getDividerLocation();
        AppPreferences.divider2 = mainSplitPane.getDividerLocation();
        AppPreferences.editorsDivider = editorsSplitPane.getDividerLocation();
        if (splitDockOne != null) {
            AppPreferences.dock1divider = splitDockOne.getDividerLocation();
        }
        if (splitDockThree != null) {
            AppPreferences.dock3divider = splitDockThree.getDividerLocation();
        }
        if (splitDockTwo != null) {
            AppPreferences.dock6divider = splitDockTwo.getDividerLocation();
        }
        if (dockingButton2 != null) {
            // Each docking button carries its split pane in the "split" client property.
            JSplitPane sp = (JSplitPane)dockingButton2.getClientProperty("split");
            AppPreferences.dock2divider = sp.getDividerLocation();
        }
        if (dockingButton4 != null) {
            JSplitPane sp = (JSplitPane)dockingButton4.getClientProperty("split");
            AppPreferences.dock4divider = sp.getDividerLocation();
        }
        if (dockingButton5 != null) {
            JSplitPane sp = (JSplitPane)dockingButton5.getClientProperty("split");
            AppPreferences.dock5divider = sp.getDividerLocation();
        }

        // The extended state is saved only where the toolkit supports maximizing.
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
            AppPreferences.frameExtendedState = this.getExtendedState();
        }
    }
    
    public void setDashboard(DashboardView dView) {
        // While a dashboard is shown, further calls are ignored.
        if (dashboardView != null) {
            return;
        }
        
        dashboardView = dView;
        
        JPanel mainPanel = getMainPanel();
        Border eborder = BorderFactory.createEmptyBorder(0, 0, 0, 0);
        mainPanel.setBorder(eborder);
        Component[] comps = mainPanel.getComponents();
        for (Component comp : comps) {
            // Only the first split pane found is removed, and it is kept in mainSplitPane for
            // removeDashboard to re-add.
            if (comp instanceof JSplitPane) {
                JSplitPane mainSplit = (JSplitPane)comp;
                mainPanel.remove(mainSplit);     
                break;
            }
        }
        
        mainPanel.add(dView, BorderLayout.CENTER); 
        setDashboardSize();
        validate();
        repaint();
    }

    public DashboardView getDashboardView() {
        return dashboardView;
    }
    
    public void restartDashboard() { 
        // The flags are read before the old view is discarded, so the rebuilt dashboard keeps the
        // same add or replace mode. Requires a dashboard to be present.
        boolean add = dashboardView.isAddingFile();
        boolean replace = dashboardView.isReplacingFile();
        setDropTarget(null);
        // Removes the component at index 1 before the dashboard itself. The removal shifts
        // indices, so the order matters.
        getMainPanel().remove(1);
        getMainPanel().remove(dashboardView); 
        dashboardView = new DashboardView(this, dashboardView.getXliffMenu(), dashboardView.getProjectFile(), add, replace);
        getMainPanel().add(dashboardView, BorderLayout.CENTER); 
        validate();
        repaint();
    }
    
    public void removeDashboard() {
        if (dashboardView != null) {
            JMenuBar mainMenuBar = getMainMenubar();
            mainMenuBar.add(getHelpMenu());
            setJMenuBar(mainMenuBar);
            setDropTarget(null);
            Border eborder = BorderFactory.createEmptyBorder(8, 8, 0, 8);
            getMainPanel().setBorder(eborder); 
            getMainPanel().remove(1);
            getMainPanel().remove(dashboardView); 
            JPanel mainBars = getToolBarsPanel();
            getMainPanel().add(mainBars, BorderLayout.NORTH);   
            // Dashboard geometry is captured before setUISizePositions resizes the frame for the
            // editor layout.
            AppPreferences.dashwidth = getWidth();
            AppPreferences.dashheigth = getHeight();
            AppPreferences.dashposX = getLocation().x;
            AppPreferences.dashposY = getLocation().y;
            getMainPanel().add(mainSplitPane, BorderLayout.CENTER);   
            setUISizePositions();
            validate();
            repaint();
            // Dividers are reset only while launch is true.
            if (launch) {
                resetDividers();
            }
            // Cleared last, so getDashboardView stays non-null during the swap above.
            dashboardView = null;
        }
    } 
}
