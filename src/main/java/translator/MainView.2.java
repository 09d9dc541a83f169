package translator;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import translator.database.DatabaseView;
import translator.hunspell.HunSpellChecker;
import translator.qa.QAView;
import translator.tmx.MemoryView;
import translator.ui.GridPanel;
import translator.xliff.XLIFF;

public class MainView extends JFrame {
    
    private JMenuBar menuBar;
    private GridPanel mainPanel;
    private MatchBoard matchBoard;
    private GridPanel toolbars;
    private JToolBar searchBar;
    private JToolBar searchBar2;
    private JToolBar indexBar;
    private JToolBar contextToolBar;
    private TargetView targetview;
    private SourceView sourceview;
    private TabView tview;
    private ResourceView rview;
    private MemoryView mview;
    private DatabaseView dview;
    private ProjectView prview;   
    private QAView qaview;
    private TaskView taskview;  
    private WorkflowView workflowView;
    private StatisticsView statsView;
    private Segmentation segmentation;    
    private TrackingChanges trackingChanges;  
    private Color panelBackgroundColor;
    private Color panelForegroundColor;
    private java.util.ArrayList panels;
    private HunSpellChecker spellChecker;
    private Frequencer frequencer;
    private javax.swing.JMenu menuEdit;
    private javax.swing.JMenu filterMenu;
    private javax.swing.JMenu menuWindow;
    private javax.swing.JMenu menuHelp;
    private GridPanel helpPanel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel langPairLabel;  
    
    public void initComponents() {
        setTitle(AppPreferences.CTTitle);
        this.setAutoRequestFocus(true);
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        // -1 means choose automatically: screens 1600 px wide or more get set 1 (32 px icons),
        // narrower ones get set 0 (16 px icons). The result is stored back, so it is only chosen
        // once.
        if (AppPreferences.iconsSizeInt == -1) {
            int w = screenSize.width;
            if (w >= 1600)
                AppPreferences.iconsSizeInt = 1;
            else
                AppPreferences.iconsSizeInt = 0;           
        }
        if (AppPreferences.iconsMonochromatic) {
            AppPreferences.iconsSizeDashboard = "32-monochromatic";
            AppPreferences.iconsSizeDialogs = "16-monochromatic";
        }
        if (AppPreferences.iconsSizeInt == 0) {
            if (AppPreferences.iconsMonochromatic == false)
                AppPreferences.iconsSize = "16";
            else
                AppPreferences.iconsSize = "16-monochromatic";
            AppPreferences.borderSize = 6;
        } else {
            if (AppPreferences.iconsMonochromatic == false)
                AppPreferences.iconsSize = "32";
            else
                AppPreferences.iconsSize = "32-monochromatic";
            AppPreferences.borderSize = 4;
        }
        // A value of 0 counts as unset and falls back to toolBarsBackground.
        if (AppPreferences.tbackground != 0)
            panelBackgroundColor = new Color(AppPreferences.tbackground);
        else 
            panelBackgroundColor = new Color(AppPreferences.toolBarsBackground);
        // dark / light theme
        if (AppPreferences.alpha == -1 && AppPreferences.tbackground2 != 0) {
            // Perceived brightness from the RGB channels, weighted 0.299/0.587/0.114. Grey below
            // 186 gets white text, otherwise black. Pure red (255,0,0) gives 76, so white; yellow
            // (255,255,0) gives 225, so black.
            int grey = (int) (panelBackgroundColor.getRed() * 0.299 + panelBackgroundColor.getGreen() * 0.587 + panelBackgroundColor.getBlue() * 0.114);
            panelForegroundColor = (grey < 186) ? Color.WHITE: Color.BLACK;
        } else
            panelForegroundColor = new Color(AppPreferences.tforeground2);     
        // Written back before it is used for iconsColor and for the status and language labels
        // further down; moving it later would leave those with the old value.
        AppPreferences.toolBarsForeground = panelForegroundColor.getRGB();
        if (AppPreferences.iconsColor == -1)
            AppPreferences.iconsColor = AppPreferences.toolBarsForeground;
        // Depends on iconsSize set just above, so this must stay after the size selection.
        File file = new File(AppPreferences.iconsPath + AppPreferences.iconsSize + AppPreferences.fs + "CT32.png");
        if (AppPreferences.operatingSystem != 1 && file.exists()) {
            try {
                BufferedImage image = ImageIO.read(file.toURI().toURL());
                setIconImage(image);                
            }
            catch (MalformedURLException ex) {
                Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                 Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        toolbars = new GridPanel();
        // An alpha other than -1 selects translucent mode: tbackground2 is rebuilt with that
        // alpha, and the panel is made non-opaque so what lies behind it shows through.
        if (AppPreferences.alpha != -1) {
            toolbars.setGrid(true);
            toolbars.setTransparent(true);
            Color c = new Color(AppPreferences.tbackground2);
            Color col = new Color(c.getRed(),c.getGreen(),c.getBlue(),AppPreferences.alpha);
            toolbars.setBackground(col);
            toolbars.setOpaque(false);
        } else {
            if (AppPreferences.tbackground2 != 0) {
                toolbars.setBackground(this.getMainPanelBackgroundColor());
                toolbars.setOpaque(false);
            }
        } 
        toolbars.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        toolbars.setLayout(new BoxLayout(toolbars, BoxLayout.Y_AXIS));
        searchBar = new JToolBar();
        searchBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        searchBar.setLayout(new java.awt.GridLayout(1, 0, 8, 0));
        searchBar.setFloatable(false);
        // Non-opaque in translucent mode so the main panel's background image stays visible.
        if (AppPreferences.alpha != -1)
            searchBar.setOpaque(false); // background image
        else
            searchBar.setOpaque(true); 
        searchBar.setBackground(this.getMainPanelBackgroundColor());
        searchBar.setVisible(!AppPreferences.hideSearchBar);
        searchBar2 = new JToolBar();
        searchBar2.setLayout(new BoxLayout(searchBar2, BoxLayout.X_AXIS));                                  
        searchBar2.setBorder(BorderFactory.createEmptyBorder(5, 1, 5, 1));               
        searchBar2.setFloatable(false);                  
        if (AppPreferences.alpha != -1) // background image
            searchBar2.setOpaque(false); 
        else
            searchBar2.setOpaque(true); 
        searchBar2.setBackground(this.getMainPanelBackgroundColor());
        searchBar2.setVisible(!AppPreferences.hideSearchBar);
        indexBar = new JToolBar();
        indexBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
        indexBar.setLayout(new translator.ui.WrapLayout(0, 2, 2)); 
        indexBar.setFloatable(false);
        if (AppPreferences.alpha != -1) // background image
            indexBar.setOpaque(false);
        else
            indexBar.setOpaque(true);
        indexBar.setBackground(this.getMainPanelBackgroundColor());
        toolbars.add(searchBar);
        toolbars.add(searchBar2);
        contextToolBar = new JToolBar();
        contextToolBar.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        contextToolBar.setFloatable(false);       
        if (AppPreferences.alpha != -1) // background image
            contextToolBar.setOpaque(false);
        else
            contextToolBar.setOpaque(true); 
        if (AppPreferences.tbackground2 != 0)
            contextToolBar.setBackground(this.getMainPanelBackgroundColor());
        // Runs before any item is added to menuBar below.
        setMainMenuBar();
        mainPanel = new GridPanel();
        if (AppPreferences.alpha != -1) {
            mainPanel.setTransparent(true);
            if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    File imFile = new File(AppPreferences.tBackgroundIm);
                    if (imFile.exists())
                        mainPanel.setImage(imFile.toURI().toURL());
                } catch (MalformedURLException ex) {
                     Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                     Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else
                setDesktopBackground(false); 
        }
        mainPanel.setBackground(panelBackgroundColor);
        mainPanel.getActionMap().put("stopTimer", new AbstractAction("stopTimer") {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Stops the workflow timer only in autopilot mode; the manager may be null, which
                // is checked.
                if (AppPreferences.autopilot == true) {
                    WorkflowManager manager = getWorkflowView().getWorkflowManager();
                    if (manager != null)
                        manager.stopTimer();
                }                                    
            }
        });
        // Bound on the main panel for WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so Escape fires while
        // any child has focus.
        mainPanel.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "stopTimer");
        mainPanel.setLayout(new BorderLayout());         
        setContentPane(mainPanel);
        helpPanel = new GridPanel(); 
        // Under GTK the help panel keeps its default opacity and background.
        if (AppPreferences.alpha != -1 && !AppPreferences.linuxGTK) {
            helpPanel.setOpaque(false);
            helpPanel.setGrid(true);
            helpPanel.setTransparent(true);
            Color c = new Color(AppPreferences.tbackground2);
            Color col = new Color(c.getRed(),c.getGreen(),c.getBlue(),AppPreferences.alpha);
            helpPanel.setBackground(col);
        } else if (!AppPreferences.linuxGTK)
                helpPanel.setOpaque(false);
        helpPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
        helpPanel.setLayout(new BoxLayout(helpPanel, BoxLayout.X_AXIS));
        helpPanel.setName("HelpPanel");
        // The views are built after the content pane and menu bar exist, and before their menus
        // are added.
        sourceview = new SourceView(this);
        targetview = new TargetView(this);
        tview = new TabView(this);
        rview = new ResourceView(this);
        mview = new MemoryView(this);
        dview = new DatabaseView(this);
        statsView = new StatisticsView(this);
        prview = new ProjectView(this);
        workflowView = new WorkflowView(this);
        qaview = new QAView(this);
        taskview = new TaskView(this);
        matchBoard = new MatchBoard(this);
        // Menus appear left to right in this order. The optional ones depend on the activeMenu
        // flags, and Help is always added last.
        menuBar.add(prview.getMenu());
        menuBar.add(menuEdit);
        menuBar.add(menuWindow);
        menuBar.add(workflowView.getActionMenu());
        menuBar.add(workflowView.getTranslateMenu());    
        if (AppPreferences.activeMenu1)
            menuBar.add(filterMenu);
        if (AppPreferences.activeMenu2)
            menuBar.add(qaview.getMenu());
        if (AppPreferences.activeMenu3)
            menuBar.add(taskview.getMenu());
        if (AppPreferences.activeMenu4)
            menuBar.add(rview.getLibraryMenu()); 
        if (AppPreferences.activeMenu5)
            menuBar.add(mview.getMenu());
        if (AppPreferences.activeMenu6)
            menuBar.add(rview.getGlossaryMenu());  
        if (AppPreferences.activeMenu7)
            menuBar.add(dview.getMenu());
        menuBar.add(menuHelp);
        // 5 is only the initial capacity. Up to six panels are stored, and on GTK the toolbars and
        // help panel are left out.
        panels = new java.util.ArrayList(5);
        panels.add(sourceview);
        panels.add(targetview);
        panels.add(tview);
        panels.add(prview);
        if (!AppPreferences.linuxGTK) {
            panels.add(toolbars);
            panels.add(helpPanel);
        }
        setTranslationPane();
        mainPanel.add(helpPanel, BorderLayout.SOUTH);
        // Toggled only when the preference does not hide the help bar.
        if (!AppPreferences.hideHelpBar)
            this.toggleHelpBar();
        helpPanel.add(Box.createHorizontalGlue());
        statusLabel = new javax.swing.JLabel("");
        statusLabel.setForeground(new Color(AppPreferences.toolBarsForeground));
        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        helpPanel.add(statusLabel);
        helpPanel.add(Box.createHorizontalStrut(24));
        langPairLabel = new javax.swing.JLabel("");
        langPairLabel.setForeground(new Color(AppPreferences.toolBarsForeground));
        langPairLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        langPairLabel.setText("Dashboard"); // no lang
        helpPanel.add(langPairLabel);
        helpPanel.add(Box.createHorizontalStrut(8));
        // This can only hide the index bar; it never makes it visible.
        if (AppPreferences.hideMatchIndexBar)
            indexBar.setVisible(!AppPreferences.hideMatchIndexBar);
        if (AppPreferences.database != null)
            rview.setDatabase(AppPreferences.database);
        if (AppPreferences.editorAPI == 1)
            rview.setTranslatable(AppPreferences.editorAPI);
        // run() is called directly, so segmentation is created on the current thread before this
        // method continues.
        Runnable segRun = new Runnable() {
            @Override
            public void run() {
                segmentation = new Segmentation(MainView.this, AppPreferences.segmentation);
            }
        }; 
        segRun.run();
        // The spell checker exists only when this preference is 0; otherwise getSpellChecker
        // returns null.
        if (AppPreferences.spellChecker == 0) { 
            spellChecker = new HunSpellChecker();
            spellChecker.setMainView(this);
        }
        // The service is enabled only when the preference exactly equals this name; null is
        // allowed and skipped.
        if (AppPreferences.webServiceProz != null && AppPreferences.webServiceProz.equals("Proz"))
            rview.setProzService(AppPreferences.webServiceProz);
        if (AppPreferences.webServiceTMTown != null && AppPreferences.webServiceTMTown.equals("TMTown"))
            rview.setTMTownService(AppPreferences.webServiceTMTown);
        // The project is started before the frame is shown.
        prview.startProject();
        setVisible(true);      
    }

    /**
     * Null until setFrequencer is called, and again after closeFrequencer.
     */
    public Frequencer getFrequencer() {
        return frequencer;
    }
    
    /**
     * Each call replaces any earlier instance.
     */
    public void setFrequencer()
    {
        frequencer = new Frequencer(this);
    }
    
    public void closeFrequencer() {
        frequencer = null;      
    }
    
    public HunSpellChecker getSpellChecker() {
        return spellChecker;
    }

    public TrackingChanges getTrackingChanges()
    {
        return trackingChanges;
    }
    
    /**
     * Always creates a new instance. Tracking starts only when a project with an XLIFF document is
     * open; otherwise the instance exists but nothing is tracked.
     */
    public void setTrackingChanges() 
    {
        trackingChanges = new TrackingChanges(this);
        Project p = getProjectView().getProject();
        if (p != null) {
            XLIFF xliff = p.getXLIFF();       
            if (xliff != null)
                trackingChanges.track(AppPreferences.recordChanges);
        }
    }
    
    /**
     * Only drops the reference, after which isRecordingChanges returns false.
     */
    public void closeTrackingChanges()
    {
        trackingChanges = null;     
    }
    
    /**
     * True only when a tracker exists and recording is enabled in preferences.
     */
    public boolean isRecordingChanges()
    {
        if (trackingChanges != null && AppPreferences.recordChanges == true) 
            return true;
        else
            return false;     
    }    
  
    /**
     * Walks the component tree depth first and sets the divider size to 0 on every JSplitPane at
     * any depth, including split panes nested inside other split panes. An empty array does
     * nothing.
     */
    private void setDividerInvisible(java.awt.Component[] comp)
    {
        for (int i = 0; i < comp.length; i++) {
            java.awt.Component component = comp[i];
            if (component instanceof javax.swing.JSplitPane) {
                javax.swing.JSplitPane split = (javax.swing.JSplitPane) component;
                split.setDividerSize(0);
            }
            if (component instanceof java.awt.Container) {
                java.awt.Container cont = (java.awt.Container) component;
                java.awt.Component[] compp = cont.getComponents();
                setDividerInvisible(compp);
            }
        }
    }
}
