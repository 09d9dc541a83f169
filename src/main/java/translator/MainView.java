package translator;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import javafx.application.Platform;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.JTextComponent;
import translator.database.DatabaseView;
import translator.hunspell.HunSpellChecker;
import translator.javafx.FX;
import translator.qa.QAView;
import translator.tmx.MemoryView;
import translator.ui.GridPanel;
import translator.ui.SwitchButton;
import java.awt.BorderLayout;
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
import javax.swing.KeyStroke;
import translator.xliff.XLIFF;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;
import translator.ai.CTLinguist;
import translator.browser.WebPane;
import translator.browser.WebResourceFX;
import java.net.URL;
import javafx.stage.FileChooser;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import translator.ui.HTMLFormat;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import javax.swing.JComponent;
import javax.swing.JProgressBar;
import translator.ui.kodo.KodoProgressBarUI;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import javax.swing.JRootPane;
import javax.swing.Timer;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.border.EmptyBorder;
import translator.ui.GhostGlassPane;
import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import javax.swing.JComboBox;
import javax.swing.border.Border;
import translator.browser.Browser;
import translator.tmx.Memory;
import translator.ui.CTFocusTraversalPolicy;

public class MainView extends JFrame {

    private JMenuBar menuBar;
    private GridPanel mainPanel;
    private JFrame jf;
    private MatchBoard matchBoard;
    private GridPanel toolbars;
    private JToolBar searchBar, searchBar2, indexBar, contextToolBar;
    private JPanel savePanel, pretranslatePanel;
    private JTextComponent focusedTextComp;
    private JMenuItem  menuItemWindowDetached, menuItemMerge;
    private JCheckBoxMenuItem editorsOrientationView, menuEditorsLocation;
    private JCheckBoxMenuItem filterSearch;
    private JCheckBoxMenuItem manageChanges;
    JCheckBoxMenuItem allSegmentsBox;
    JMenuItem menuHideToolBars;
    private JSplitPane mainSplitPane, secondSplitPane, editorsSplitPane;
    JSplitPane splitDockOne, splitDockTwo, splitDockThree;

    private DashboardView dashboardView;
    private TargetView targetview;
    private SourceView sourceview;
    private TabView tview;
    private ResourceView rview;
    private MemoryView mview; // TM
    private DatabaseView dview;
    private ProjectView prview;
    private QAView qaview;
    private TaskView taskview;
    private WorkflowView workflowView;
    private StatisticsView statsView;
    private Segmentation segmentation;
    private TrackingChanges trackingChanges;
    private boolean fullscreen;
    private JCheckBox dockingBox1, dockingBox2, dockingBox3;
    public boolean launch = true;
    public boolean exit = false;
    private Color panelBackgroundColor, panelForegroundColor;
    boolean mainDividerSet = false;
    private ArrayList panels, floatingResources, floatingFrames;
    private JCheckBoxMenuItem clipboard, clipboardSourceSegment, clipboardTargetSegment;

    private HunSpellChecker spellChecker;
    private Frequencer frequencer;
    private JMenu menuEdit, filterMenu, menuWindow, menuHelp;

    private SearchOptions searchOptionsPanel;
    JMenuItem menuItemSearchOptions,
            // lookup menu
            menuItemLookUpAtDefault, menuItemLookUpAtResource, 
            menuItemLookUpAtProjectSource, 
            menuItemLookUpAtProjectTarget, 
            menuItemLookUpAtTMSource, 
            menuItemLookUpAtTMTarget, 
            menuItemLookUpAtDBSource, 
            menuItemLookUpAtDBTarget, 
            menuItemLookUpAtMTService, 
            menuItemLookUpAtGlossaries, 
            menuItemLookUpDesktop, 
	    menuItemLookUpPage, 
            wordSelectionItem, clipboardHistoryItem,    
            // HTML tags
            menuItemBold, menuItemItalic, menuItemUnderline, menuItemSubscript, menuItemSuperscript, menuItemHighlight,
            menuItemtoUpper, menuItemtoLower, menuItemZoomPlus, menuItemZoomMinus,
            // transformations
            removeCharsItem, removeCharsToLeftItem, removeTagsItem, deleteToEndItem, transposeWordsToLeftItem, transposeWordsToRightItem,
            // navigation
            closeTabsItem, closeTabItem, nextTabItem, previousTabItem, focusTabItem, 
	    menuItemFullScreen, 
            targetSegmentsOnly, sourceSegmentsOnly, // menu
            // edit target
            insertNonBreakingSpaceItem, insertNonBreakingHyphenItem, insertSoftReturn, surroundWithCharsItem, surroundWithCharsItem2, surroundWithCharsItem3,
            adjustEndPunctuationItem, adjustStartPunctuationItem,
            cycleFocusItem, requestTargetWindowFocusItem, menuQuickSearch, menuShowInvisibleChars,
            // track changes
            acceptAll, rejectAll, goToCharacterItem;
    private JCheckBoxMenuItem placeTabsItem;
    private JLabel helpLabel;
    private GridPanel helpPanel;
    private JLabel statusLabel, langPairLabel;
    private SwitchButton pauseButton;
    private JButton dockingButton1, dockingButton2, dockingButton3, dockingButton4, dockingButton5, dockingButton6;
    /**
     * The value 3 is only the initial capacity. The list can still grow beyond it.
     */
    private ArrayList mainDockNames = new ArrayList(3);
    private ResourceLoader resourceLoader;
    int menuHeight;
    Dimension dim;
    Point location;

    public MainView() {

        if (AppPreferences.isJavaFXReady()) {
            FX.initJavaFX();
        }

	// The resource loader is created before initComponents and replaced on each call.
	setResourceLoader();
        
        initComponents();
        // Closing is routed through the listener below instead of letting Swing dispose the frame,
        // so exitApplication always runs before JavaFX and the JVM shut down.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // defining window closing action
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                // The order matters: exitApplication runs first, then the JavaFX platform stops,
                // and only then does the process end with status 0.
                exitApplication();
                Platform.exit();
                System.exit(0);
            }
        });
        
        // The OS name is compared in lower case, so a value such as "Mac OS X" matches.
        if (System.getProperty("os.name").toLowerCase().startsWith("mac os")) {
            registerForMacOSXEvents();
        }

        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // This runs on every loss of frame focus. targetview is used without a null check,
                // so it must be assigned before the frame can first lose focus.
                targetview.setCafeTranTargetTextExternal();
            }
        });

        if (AppPreferences.MTServicesInfoShow) {
            showMTServicesInfo();
            // The flag is cleared right after the dialog, so the notice is not shown again while
            // it stays false.
            AppPreferences.MTServicesInfoShow = false;
        }
    }

    private void showMTServicesInfo() {

        String bodyText1 = "CafeTran Espresso has an option to connect to online "
                + "Machine Translation (MT) services and other Interent resources "
                + "available online. It means that source language segments or "
                + "selected fragments are sent to those services to receive the "
                + "machine translation or search results. The availability and "
                + "quality of the results may depend on various factors such as the "
                + "Internet connection, a language pair or type of the machine "
                + "translation algorithms. The functioning of such external services is "
                + "fully independent from CafeTran's set of features.";
        String bodyText2 = "Also, if you are under any type of non-disclosure agreement "
                + "for the translated documents, or simply do not wish to use any of the "
                + "available Internet MT services or resources, please disable by unchecking, "
                + "the connection options for the Internet services displayed in the \"Other "
                + "resources and services\" and \"Free web resources and images\" panels "
                + "of the Dashboard - the initial screen after the start.";
        String bodyText3 = "Note that CafeTran Espresso Projects, Translation Memory "
                + "and Glossary files are stored wherever you decide to save them. "
                + "They are saved in your computer by default.";

        // The fixed 600px paragraph width makes the long text wrap inside the dialog instead of
        // producing one very wide line.
        String s1 = "<p style='width:600px;'>" + bodyText1 + "</p><br>";
        String s2 = "<p style='width:600px;'>" + bodyText2 + "</p><br>";
        String s3 = "<p style='width:600px;'>" + bodyText3 + "</p>";

       String[] options = new String[] { "Disable Internet MT services", "Okay, I understand"};
        // This returns the index of the chosen option, with 0 meaning "Disable". Closing the
        // dialog returns CLOSED_OPTION (-1), which leaves the online services enabled.
        int i = JOptionPane.showOptionDialog(null, 
                "<html>" + s1 + s2 + s3 + "</html>",
                "Online Machine Translation and Internet resources",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                options,
                options[0]);
       
       if (i == 0) {
           DashboardView dv = getDashboardView();
           // Online services are disabled only when a dashboard view exists. Otherwise the choice
           // has no effect.
           if (dv != null) {
               dv.disableOnlineServices();
           }
       }
    }
    
	public void setResourceLoader() {
		
        resourceLoader = new ResourceLoader(this);
	}

	public ResourceLoader getResourceLoader() {
		return resourceLoader;
	}
	
    void setDefaultDashbordSizePosition() {
        // set default position and size
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        // The frame is inset from the screen size. For example, a 1920x1080 screen gives a
        // 1720x980 frame placed at (100, 0) unless it is maximised.
        Dimension frameSize = new Dimension(screenSize.width - 200, screenSize.height - 100);
        setSize(frameSize);
        if (kit.isFrameStateSupported(MAXIMIZED_BOTH) && AppPreferences.frameExtendedState == MAXIMIZED_BOTH) {
            setExtendedState(MAXIMIZED_BOTH);
        } else {
            setLocation(100, 0);
        }
    }

    void setDashboardSize() {
        // set default position and size
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        // A stored size of -1 means unset and falls back to the full screen size. Stored sizes
        // larger than the screen are clamped below.
        if (AppPreferences.dashwidth == -1) {
            AppPreferences.dashwidth = screenSize.width;
        }
        if (AppPreferences.dashheigth == -1) {
            AppPreferences.dashheigth = screenSize.height;
        }
        Dimension frameSize = new Dimension(AppPreferences.dashwidth, AppPreferences.dashheigth);
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        setSize(frameSize);
        // Only positions beyond the right or bottom edge are reset to (0, 0). Negative coordinates
        // are kept.
        if (AppPreferences.dashposX < screenSize.width && AppPreferences.dashposY < screenSize.height) {
            setLocation(AppPreferences.dashposX, AppPreferences.dashposY);
        } else {
            AppPreferences.dashposX = 0;
            AppPreferences.dashposY = 0;
            setLocation(AppPreferences.dashposX, AppPreferences.dashposY);
        }
    }

    void setUISizePositions() {
        // set default position and size
        Toolkit kit = Toolkit.getDefaultToolkit();
        Dimension screenSize = kit.getScreenSize();
        if (AppPreferences.width == -1) {
            AppPreferences.width = screenSize.width;
        }
        if (AppPreferences.heigth == -1) {
            AppPreferences.heigth = screenSize.height;
        }
        Dimension frameSize = new Dimension(AppPreferences.width, AppPreferences.heigth);
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        setSize(frameSize);
        // window coordinates
        if (kit.isFrameStateSupported(MAXIMIZED_BOTH) && AppPreferences.frameExtendedState == MAXIMIZED_BOTH) {
            setExtendedState(MAXIMIZED_BOTH);
        } else if (AppPreferences.posX < 0 && AppPreferences.posY < 0 && kit.isFrameStateSupported(MAXIMIZED_BOTH)) {
            setExtendedState(MAXIMIZED_BOTH);
        } else {
            setLocation(AppPreferences.posX, AppPreferences.posY);
        }
        // This check runs after the branches above. An off-screen position is reset to (0, 0) and
        // applied even when the frame was just maximised.
        if (AppPreferences.posX >= screenSize.width || AppPreferences.posY >= screenSize.height) {
            AppPreferences.posX = 0;
            AppPreferences.posY = 0;
            setLocation(AppPreferences.posX, AppPreferences.posY);
        }

        // A divider value of -1 means unset. Layout 4 splits by screen height (1080 gives 360);
        // other layouts split by width (1920 gives 640).
        if (AppPreferences.divider != -1) {
            secondSplitPane.setDividerLocation(AppPreferences.divider);
        } else if (AppPreferences.windowsLayout == 4) {
            secondSplitPane.setDividerLocation(screenSize.height / 3);
        } else {
            secondSplitPane.setDividerLocation(screenSize.width / 3);
        }

        setDividerLocation(editorsSplitPane);
        if (AppPreferences.divider2 != -1) {
            mainSplitPane.setDividerLocation(AppPreferences.divider2);
        } else {
            // For a default main divider, a 1080-pixel screen gives 1080 / 2 - 100 = 440.
            mainSplitPane.setDividerLocation(screenSize.height / 2 - 100);
        }
    }

    /**
     * A size of -1 makes setUISizePositions use the full screen size. The position (0, 0) is not
     * negative, so the frame is maximised only if frameExtendedState asks for it. Stored divider
     * positions are kept.
     */
    private void resetLayoutSize() {
        AppPreferences.width = -1;
        AppPreferences.heigth = -1;
        AppPreferences.posX = 0;
        AppPreferences.posY = 0;
        setUISizePositions();
    }

    /*
    Makes every text pane in the container tree opaque.
    */

    private void setLinuxGTKOpacity(Container cont) {

        Component[] comps = cont.getComponents();

        if (comps != null && comps.length > 0) {
            for (int i = 0; i < comps.length; i++) {
                Component comp = comps[i];
                // Recursion stops at a JTextPane, so its own children are not visited.
                if (comp instanceof JTextPane) {
                    JTextPane tc = (JTextPane) comp;
                    tc.setOpaque(true);
                } else if (comp instanceof Container) {
                    Container cont2 = (Container) comp;
                    setLinuxGTKOpacity(cont2);
                }
            }
        }
    }

    /*
    Sets all UI elements in the state they were before CafeTran was closed
     */
    public void setUIState() {

        // Text panes are made opaque only under GTK and only when backGrid is off.
        if (AppPreferences.linuxGTK && !AppPreferences.backGrid) {

            setLinuxGTKOpacity(this);
        }

        // In the detached layout, sizes and dividers are applied before the view is detached.
        if (AppPreferences.detached) {
            setUISizePositions();
            detachViewAtStart();
        }

        getTabView().autoDockAll();
        // A null or empty stored tab leaves the tab selection unchanged.
        if (AppPreferences.activeTab != null && AppPreferences.activeTab.length() > 0) {
            getTabView().selectTab(AppPreferences.activeTab);
        }
        // External editor and clipboard binding happen only on the first call. The external editor
        // takes precedence, so clipboard sensitivity is enabled only when it is off.
        if (launch) {
            if (AppPreferences.bindExternalEditor) {
                getResourceView().bindExternalEditor(true);
            } else if (AppPreferences.clipboard) {
                getResourceView().setClipboardSensitive(true);
            }
        }

        // Later calls still restore layout and tabs but skip the binding above.
        launch = false;
    }  
    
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

    private void menuItemForeground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color foreground;
        if (t != null) {
            // The "type" client property tells which kind of pane holds focus. A null or unknown
            // type falls back to the general foreground pref for the dialog's starting colour.
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("project")) {
                    foreground = new Color(AppPreferences.pforeground);
                } else if (type.equals("langview")) {
                    foreground = new Color(AppPreferences.tforeground);
                } else if (type.equals("langview2")) {
                    foreground = new Color(AppPreferences.tforeground2);
                } else if (type.equals("memory")) {
                    foreground = new Color(AppPreferences.foreground);
                } else {
                    foreground = new Color(AppPreferences.foreground);
                }
            } else {
                foreground = new Color(AppPreferences.foreground);
            }
        } else {
            foreground = new Color(AppPreferences.foreground);
        }
        // Dialog titles come from the translator/Bundle resource bundle in the user's locale. A
        // null result means the user cancelled, and nothing is stored.
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FONT COLOR"),
                foreground);
        if (color != null) {
            JTextComponent tc = getFocusedTextComponent();
            String type = (String) tc.getClientProperty("type");
            if (type != null) {
                // Project and memory panes share one foreground. Both prefs are updated and the
                // HTML styles rebuilt before the panes under this frame are repainted with the
                // colour.
                if (type.equals("project") || type.equals("memory")) {
                    AppPreferences.pforeground = color.getRGB();
                    AppPreferences.foreground = color.getRGB();
                    HTMLFormat.setStyles();
                    Component[] comps = getComponents();
                    setForegroundForTextPanes(comps, color);
                } else if (type.equals("langview") || type.equals("langview2")) {
                    AppPreferences.tforeground = color.getRGB();
                    AppPreferences.tforeground2 = color.getRGB();
                    JTextPane tpane = getSourcePane();
                    tpane.setCaretColor(color);
                    tpane.setForeground(color);
                    // Changing the input attributes colours text typed from now on. The
                    // setCharacterAttributes call below recolours text already present. Passing
                    // false merges the attribute set instead of replacing it, so fonts and other
                    // styling stay.
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);

                    tpane = getTargetPane();
                    tpane.setCaretColor(color);
                    tpane.setForeground(color);
                    attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
            } else {
                // A pane with no type gets the colour directly. Only a JTextPane also has its
                // styled text recoloured, and only the general foreground pref is stored.
                tc.setCaretColor(color);
                tc.setForeground(color);
                if (tc instanceof JTextPane) {
                    JTextPane tpane = (JTextPane) tc;
                    MutableAttributeSet attr = tpane.getInputAttributes();
                    StyleConstants.setForeground(attr, color);
                    StyledDocument doc = tpane.getStyledDocument();
                    doc.setCharacterAttributes(0, doc.getLength(), attr, false);
                }
                AppPreferences.foreground = color.getRGB();
            }
        }
        // A repaint happens even when the dialog was cancelled.
        repaint();
    }

    void menuItemBackgroundIm_actionPerformed(ActionEvent e) {
        JTextComponent tcomp = getFocusedTextComponent();
        if (tcomp != null) {
            // JavaFX dialogs must be shown on the JavaFX application thread, so the chooser is
            // built inside a task posted with Platform.runLater. Without JavaFX the Swing chooser
            // in the else branch is used on the calling thread instead.
            if (AppPreferences.isJavaFXReady()) {

                Runnable chooseBackgroundTask = new Runnable() {

                    @Override
                    public void run() {
                        try {

                            FileChooser fileChooser = new FileChooser();
                            File f = new File(AppPreferences.backgroundPath);
                            // The initial directory is set only when the saved path is a readable
                            // directory. A file path or a missing folder is left out, so the
                            // dialog opens at its default location.
                            if (f.isDirectory() && f.canRead()) {
                                fileChooser.setInitialDirectory(f);
                            }
                            fileChooser.setTitle(ResourceBundle.getBundle("translator/Bundle",
                                    AppPreferences.getUserLocale()).getString("CHOOSE IMAGE FILE"));
                            //Show open file dialog

                            final File file = fileChooser.showOpenDialog(null);

                            if (file != null) {
                                // The selected file comes back on the JavaFX thread, but prefs and
                                // Swing components are only touched on the event dispatch thread,
                                // so the rest of the work is posted back with invokeLater.
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        //everything else in Swing thread,
                                        //get the file
                                        String imPath;
                                        imPath = file.getPath();
                                        HTMLFormat.setStyles();
                                        AppPreferences.tBackgroundIm = imPath;
                                        AppPreferences.tBackgroundIm2 = imPath;
                                        // One image path is stored for the target, second target
                                        // and project prefs, so all views share the same
                                        // background image.
                                        AppPreferences.pBackgroundIm = imPath;
                                        try {
                                            // Going through toURI escapes characters such as
                                            // spaces in the path before the URL is formed.
                                            URL url = (file.toURI()).toURL();

                                            // An alpha of -1 puts the image behind every text pane
                                            // found under this frame. Any other alpha paints it
                                            // once on mainPanel, which the translucent views then
                                            // show through.
                                            if (AppPreferences.alpha == -1) {
                                                Component[] comps = getComponents();
                                                setTextPanesImageBackground(comps, url);
                                            } else {
                                                mainPanel.setImage(url);
                                                mainPanel.repaint();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            // The message is copied into a final local because the anonymous
                            // Runnable can only capture effectively final values. The dialog
                            // itself is raised on the Swing thread, not the JavaFX one.
                            final String s = ex.getMessage();
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(MainView.this, s);
                                }
                            });

                        }
                    }
                };
                Platform.runLater(chooseBackgroundTask);
            } else {
                JFileChooser jch = new JFileChooser(AppPreferences.backgroundPath);
                jch.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                        getString("CHOOSE IMAGE FILE"));
                // Zero is JFileChooser.APPROVE_OPTION. Cancel or an error leaves the prefs
                // untouched.
                if (0 == jch.showOpenDialog(this)) {

                    File file = jch.getSelectedFile();
                    String imPath;
                    imPath = file.getPath();
                    HTMLFormat.setStyles();
                    AppPreferences.tBackgroundIm = imPath;
                    AppPreferences.tBackgroundIm2 = imPath;
                    AppPreferences.pBackgroundIm = imPath;
                    try {
                        URL url = (file.toURI()).toURL();

                        if (AppPreferences.alpha == -1) {
                            Component[] comps = getComponents();
                            setTextPanesImageBackground(comps, url);
                        } else {
                            mainPanel.setImage(url);
                            mainPanel.repaint();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public void setBackgroudImage(URL url, ScrollPaneWatermark vp) {
        // The view's background is made fully transparent so the watermark painted by the viewport
        // is not covered. The image is loaded on its own thread so a large file does not stall the
        // event dispatch thread.
        vp.getView().setBackground(new Color(0, 0, 0, 0));
        new Thread(new BackgroundLoader(vp, url)).start();
    }

    private void menuItemBackground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color background = new Color(AppPreferences.background);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("BACKGROUND COLOR"), background);

        if (color != null) {
            // A pane whose viewport is a ScrollPaneWatermark still shows an image. Swapping in a
            // plain viewport and making the pane opaque removes the image, so the solid colour
            // chosen here becomes visible.
            JViewport vp = (JViewport) t.getParent();
            if (vp instanceof ScrollPaneWatermark) {
                JScrollPane scroll = (JScrollPane) vp.getParent();
                JViewport nvp = new JViewport();
                nvp.setView(t);
                scroll.setViewport(nvp);
                t.setOpaque(true);
            }
            if (!AppPreferences.backGrid) {
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                Component[] comps = getComponents();
                setBackgroundForTextPanes(comps, color);

                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.background);
                    // This keeps the chosen RGB but takes its opacity from the alpha pref. For
                    // example, red 200, green 100, blue 50 with alpha 128 gives a colour about
                    // half see-through.
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    getTabView().setBackground(c2);
                } else {
                    getTabView().setBackground(new Color(AppPreferences.background));
                }
            } else {
                AppPreferences.background = color.getRGB();
                HTMLFormat.setStyles();
                getTabView().setBackground(new Color(AppPreferences.background));
            }

        }
        repaint();
    }

    private void menuItemEditorBackground_actionPerformed(ActionEvent e) {
        JTextComponent t = getFocusedTextComponent();
        Color background;
        if (t != null) {
            String type = (String) t.getClientProperty("type");
            if (type != null) {
                if (type.equals("langview")) {
                    background = new Color(AppPreferences.tbackground);
                } else if (type.equals("langview2")) {
                    background = new Color(AppPreferences.tbackground2);
                } else {
                    background = new Color(AppPreferences.tbackground);
                }
            } else {
                background = new Color(AppPreferences.tbackground);
            }
        } else {
            background = new Color(AppPreferences.tbackground);
        }
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("BACKGROUND COLOR"), background);
        if (color != null) {
            JViewport vp = (JViewport) t.getParent();
            if (vp instanceof ScrollPaneWatermark) {
                JScrollPane scroll = (JScrollPane) vp.getParent();
                JViewport nvp = new JViewport();
                nvp.setView(t);
                scroll.setViewport(nvp);
                t.setOpaque(true);
            }
            // mainPanel takes the new colour whatever backGrid and the pane type are.
            mainPanel.setBackground(color);
            // When backGrid is off, each side is coloured separately and the alpha pref is
            // honoured. When it is on, both prefs take the same colour and the views get it fully
            // opaque.
            if (!AppPreferences.backGrid) {
                String type = (String) t.getClientProperty("type");
                if (type != null) {
                    // A langview2 pane changes only the source side through tbackground2. Every
                    // other type, including a pane with no type, recolours both the target and the
                    // source side.
                    if (type.equals("langview2")) {
                        AppPreferences.tbackground2 = color.getRGB();
                        // With alpha in use, the outer view gets the translucent colour and the
                        // pane inside it gets the opaque one.
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            getSourceView().setBackground(c2);
                            getSourcePane().setBackground(c);
                        } else {
                            getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }
                    } else {
                        AppPreferences.tbackground = color.getRGB();
                        HTMLFormat.setStyles();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            getTargetView().setBackground(c2);
                            getTargetPane().setBackground(c);
                            toolbars.setBackground(c2);
                        } else {
                            getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                        }
                        AppPreferences.tbackground2 = color.getRGB();
                        if (AppPreferences.alpha != -1) {
                            Color c = new Color(AppPreferences.tbackground2);
                            Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                            getSourceView().setBackground(c2);
                            getSourcePane().setBackground(c);
                        } else {
                            getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                        }

                    }
                } else {
                    AppPreferences.tbackground = color.getRGB();
                    HTMLFormat.setStyles();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        getTargetView().setBackground(c2);
                        getTargetPane().setBackground(c);
                        toolbars.setBackground(c2);
                    } else {
                        getTargetPane().setBackground(new Color(AppPreferences.tbackground));
                    }
                    AppPreferences.tbackground2 = color.getRGB();
                    if (AppPreferences.alpha != -1) {
                        Color c = new Color(AppPreferences.tbackground2);
                        Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                        getSourceView().setBackground(c2);
                        getSourcePane().setBackground(c);
                    } else {
                        getSourcePane().setBackground(new Color(AppPreferences.tbackground2));
                    }

                }
            } else {
                AppPreferences.tbackground = color.getRGB();
                AppPreferences.tbackground2 = color.getRGB();
                HTMLFormat.setStyles();
                getSourceView().setBackground(new Color(AppPreferences.tbackground2));
                getTargetView().setBackground(new Color(AppPreferences.tbackground));

            }
        }
        repaint();
    }

    private void menuItemGridBackground_actionPerformed(ActionEvent e) {
        Color background = new Color(AppPreferences.pbackground);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("GRID BACKGROUND"), background);

        if (color != null) {

            if (!AppPreferences.backGrid) {
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();
                // With alpha in use, only the project view is tinted. Its inner panes are left as
                // they are so the translucent view stays visible.
                if (AppPreferences.alpha != -1) {
                    Color c = new Color(AppPreferences.pbackground);
                    Color c2 = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
                    getProjectView().setBackground(c2);
                } else {
                    getProjectView().setBackground(new Color(AppPreferences.pbackground));
                    getProjectView().getProjectPane().setBackground(new Color(AppPreferences.pbackground));
                    // A second project pane may not exist, so it is only recoloured when present.
                    if (getProjectView().getProjectPane2() != null) {
                        getProjectView().getProjectPane2().setBackground(new Color(AppPreferences.pbackground));
                    }
                }
            } else {
                AppPreferences.pbackground = color.getRGB();
                HTMLFormat.setStyles();

                getProjectView().setBackground(new Color(AppPreferences.pbackground));

            }
            // The second grid is recoloured only in the opaque mode (alpha of -1) and only when it
            // exists.
            if (AppPreferences.alpha == -1) {
                GridPanel gp = getProjectView().getSecondGrid();
                if (gp != null) {
                    gp.setBackground(new Color(AppPreferences.pbackground));
                }
            }

        }
        repaint();
    }

    private void menuItemSelection_actionPerformed(ActionEvent e) {
        Color selection = new Color(AppPreferences.selection);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SELECTION COLOR"), selection);
        if (color != null) {
            // The pref is kept for later panes, and only the focused component is updated now.
            AppPreferences.selection = color.getRGB();
            JTextComponent tc = getFocusedTextComponent();
            tc.setSelectionColor(color);
        }
        repaint();
    }

    private void menuItemSegment_actionPerformed(ActionEvent e) {
        Color segment = new Color(AppPreferences.segment);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SEGMENT COLOR"), segment);
        if (color != null) {
            // Only the pref changes here. Segment painting reads it at the next repaint.
            AppPreferences.segment = color.getRGB();
        }
        repaint();
    }

    private void menuItemHighlight_actionPerformed(ActionEvent e) {
        Color highlight = new Color(AppPreferences.highlightColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SEGMENT COLOR"), highlight);
        if (color != null) {
            AppPreferences.highlightColor = color.getRGB();
            // The highlight colour is built into the start mark span, so that span is rebuilt
            // after the pref changes.
            HTMLFormat.setStartMarkSpan();
        }

        repaint();
    }

    private void menuItemPlaceables_actionPerformed(ActionEvent e) {
        Color place = new Color(AppPreferences.placeablesColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("NON-TRANSLATABLE FRAGMENTS COLOR"), place);
        if (color != null) {
            // The placeables colour is read at the next repaint, so nothing else is updated.
            AppPreferences.placeablesColor = color.getRGB();

        }
        repaint();
    }

    public void changeColorForResource(int resource) {

        int oldColor = 0;
        Color c = new Color(oldColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TAG COLOR"), c);
        if (color != null) {
            color.getRGB();
        }
        repaint();
    }

    private void menuItemTag_actionPerformed(ActionEvent e) {
        Color tag = new Color(AppPreferences.tagColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TAG COLOR"), tag);
        if (color != null) {
            // The tag colour is read at the next repaint as well.
            AppPreferences.tagColor = color.getRGB();

        }
        repaint();
    }

    private void menuItemTermMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor2);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TERM MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor2 = color.getRGB();
            HTMLFormat.setStyles();
            // The named style is changed in place, so source text already marked with "Terms"
            // picks up the new background. HTMLFormat.setStyles covers the generated HTML.
            StyleConstants.setBackground(getSourcePane().getStyle("Terms"), color);
        }
        repaint();
    }

    private void menuItemMatchColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColor);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SUBSEGMENT MATCH COLOR"), match);
        if (color != null) {
            AppPreferences.matchColor = color.getRGB();
            HTMLFormat.setStyles();
            // The same in-place change, here for the "Phrases" style on the source pane.
            StyleConstants.setBackground(getSourcePane().getStyle("Phrases"), color);
        }
        repaint();
    }

    private void menuItemMatchFontColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(getSourcePane().getStyle("Phrases"), color);
        }
        repaint();
    }

    private void menuItemMatchFontColor2_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.matchColorFont2);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TERM MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.matchColorFont2 = color.getRGB();
            HTMLFormat.setStyles();
            StyleConstants.setForeground(getSourcePane().getStyle("Terms"), color);
        }
        repaint();

    }

    private void menuItemNoMatchFontColor_actionPerformed(ActionEvent e) {

        Color match = new Color(AppPreferences.noMatchColorFont);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("NO SUBSEGMENT MATCH FONT COLOR"), match);
        if (color != null) {
            AppPreferences.noMatchColorFont = color.getRGB();
            // Only the HTML styles use this colour, so no pane style is touched.
            HTMLFormat.setStyles();

        }
        repaint();
    }

    private void menuItemToolbarsColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.toolBarsBackground);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("TOOLBARS COLOR"), match);
        if (color != null) {
            // The toolbar colour is only stored. It takes effect after a restart, as the message
            // tells the user.
            AppPreferences.toolBarsBackground = color.getRGB();
            JOptionPane.showMessageDialog(this, ResourceBundle.getBundle("translator/Bundle",
                    AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        repaint();
    }

    private void menuItemSearchbarColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.searchBarBackground);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("SEARCHBAR COLOR"), match);
        if (color != null) {
            // The search bar colour is stored for the next start only.
            AppPreferences.searchBarBackground = color.getRGB();
            JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                    getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        repaint();
    }

    private void menuItemDashboardColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.dashboardBackgroundPanels);
        Color color = JColorChooser.showDialog(this,
                ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                getString("DASHBOARD COLOR"), match);
        if (color != null) {
            // The dashboard panel colour is stored for the next start only.
            AppPreferences.dashboardBackgroundPanels = color.getRGB();
            JOptionPane.showMessageDialog(this,
                    ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                    getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        }
        repaint();
    }

    private void menuItemIconsColor_actionPerformed(ActionEvent e) {
        System.out.println(AppPreferences.iconsColor);
        Color match = new Color(AppPreferences.iconsColor);
        Color color = JColorChooser.showDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ICONS COLOR"), match);
        // The chooser returns null on cancel. In that case the stored color stays as it was and no
        // restart notice is shown.
        if (color != null) {
            // getRGB includes the chooser's alpha in the high byte. It is lost when the value is
            // read back through new Color(int), as on the line that builds match.
            AppPreferences.iconsColor = color.getRGB();

            JOptionPane.showMessageDialog(this,
                                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                          getString("RESTART THE PROGRAM TO CHANGE THEME!"));

        }
        // Runs on cancel as well as on a change.
        repaint();
    }

    private void menuItemAddedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingAddColor);
        Color color =
                JColorChooser.showDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADDED TEXT COLOR"),
                                         match);
        if (color != null) {
            AppPreferences.trackingAddColor = color.getRGB();

            JOptionPane.showMessageDialog(this,
                                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                          getString("RESTART THE PROGRAM TO CHANGE THEME!"));

        }
        repaint();
    }

    private void menuItemDeletedTextColor_actionPerformed(ActionEvent e) {
        Color match = new Color(AppPreferences.trackingDeleteColor);
        Color color =
                JColorChooser.showDialog(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DELETED TEXT COLOR"),
                                         match);
        if (color != null) {
            AppPreferences.trackingDeleteColor = color.getRGB();

            JOptionPane.showMessageDialog(this,
                                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).
                                          getString("RESTART THE PROGRAM TO CHANGE THEME!"));

        }
        repaint();
    }

    /**
     * This preset writes the same values as menuItemBrightThemeColor, including the theme name
     * "Bright", except for searchBarBackground. A change to one of the two presets usually has to
     * be repeated in the other.
     */
    private void menuItemCafeTranThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.linkColor = -16777063;
        AppPreferences.selection = -10040065;
        AppPreferences.segment = -3913276;
        AppPreferences.tagColor = -62456;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -32769;
        // Reset to the shared default field rather than a literal, so this follows whatever
        // toolBarsBackgroundDefault holds.
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
        AppPreferences.searchBarBackground = -16747316;

        AppPreferences.backGrid = true;
        // -1 is the alpha value createJSplitPane compares against. The transparent presets store
        // 128 or 200 instead.
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Bright";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemTextureTheme_actionPerformed(ActionEvent e) {
        // All three image paths point to the same defBackground image.
        AppPreferences.pBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm = AppPreferences.defBackground;
        AppPreferences.tBackgroundIm2 = AppPreferences.defBackground;
        int bgColor = -15198184;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = bgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;

        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;

        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;
        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16744916;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -13421773;
        AppPreferences.searchBarBackground = -13421773;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Dark_Image";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -6698587;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * All three image paths are built from backgroundPath, so the image has to exist under that
     * directory.
     */
    private void menuItemTexture2Theme_actionPerformed(ActionEvent e) {

        AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture2.jpg";

        int bgColor = -1;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = bgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;

        AppPreferences.selection = -10040065;
        AppPreferences.linkColor = -16777063;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -10066330;
        AppPreferences.searchBarBackground = -10066330;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "White_Image";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -1;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemDarkThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.pbackground = -15198184;
        AppPreferences.background = -15198184;
        AppPreferences.tbackground = -15198184;
        AppPreferences.tbackground2 = -15198184;

        AppPreferences.foreground = -8153962;
        AppPreferences.pforeground = -8153962;
        AppPreferences.tforeground = -8153962;
        AppPreferences.tforeground2 = -8153962;

        AppPreferences.selection = -16177008;
        AppPreferences.linkColor = -256;
        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16759940;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -12632257;
        AppPreferences.searchBarBackground = -12632257;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Dark";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -16737895;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemDarkTransparentThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        int bgColor = -15461356;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = bgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;

        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;

        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;

        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16759940;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;

        // This is the only preset shown that turns backGrid off together with a non-default alpha.
        AppPreferences.backGrid = false;
        AppPreferences.alpha = 200;
        AppPreferences.theme = "Dark_Transparent_Desktop";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -1;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemImageDarkTransparentThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture.jpg";
        AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture.jpg";
        AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture.jpg";

        // Unlike the other presets, the panel background (pbackground) gets its own color here,
        // separate from the text area backgrounds.
        int bgColor = -16777216;
        int panelBgColor = -12632257;
        AppPreferences.background = bgColor;
        AppPreferences.pbackground = panelBgColor;
        AppPreferences.tbackground = bgColor;
        AppPreferences.tbackground2 = bgColor;
        AppPreferences.foreground = -3355444;
        AppPreferences.pforeground = -3355444;
        AppPreferences.tforeground = -3355444;
        AppPreferences.tforeground2 = -3355444;
        AppPreferences.selection = -16744366;
        AppPreferences.linkColor = -256;

        AppPreferences.reviewColor = -12566464;
        AppPreferences.matchColor = -16759940;
        AppPreferences.matchColor2 = -8892160;
        AppPreferences.matchColorFont = -3355444;
        AppPreferences.matchColorFont2 = -3355444;
        AppPreferences.noMatchColorFont = -26729;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -12632257;
        AppPreferences.searchBarBackground = -12632257;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = 128;
        AppPreferences.theme = "Dark_Transparent";
        AppPreferences.themeDashboard = "Coffeehouse";
        AppPreferences.dashboardBackgroundPanels = -13422030;
        AppPreferences.iconsColor = -16737895;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    private void menuItemBrightThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        AppPreferences.selection = -10040065;
        AppPreferences.linkColor = -16777063;

        AppPreferences.reviewColor = -4144960;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -32769;
        AppPreferences.toolBarsBackground = AppPreferences.toolBarsBackgroundDefault;
        AppPreferences.searchBarBackground = -14126753;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "Bright";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * Apart from the translucent alpha, this preset shares its image path with
     * menuItemTexture2Theme_actionPerformed. It differs from that preset in the theme name, the
     * toolbar colors and the icon color.
     */
    private void menuItemImageWhiteTransparentThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.tBackgroundIm2 = AppPreferences.backgroundPath + "texture2.jpg";
        AppPreferences.background = -1;
        AppPreferences.pbackground = -1;
        AppPreferences.tbackground2 = -1;
        AppPreferences.tbackground = -1;

        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;

        AppPreferences.selection = -10040065;
        AppPreferences.linkColor = -16777063;
        AppPreferences.reviewColor = -4144960;
        AppPreferences.matchColor = -5177397;
        AppPreferences.matchColor2 = -8551;
        AppPreferences.matchColorFont = -16777216;
        AppPreferences.matchColorFont2 = -16777216;
        AppPreferences.noMatchColorFont = -3407872;
        AppPreferences.placeablesColor = -3913276;
        AppPreferences.toolBarsBackground = -4337716;
        AppPreferences.searchBarBackground = -14126753;

        AppPreferences.backGrid = true;
        AppPreferences.alpha = 128;
        AppPreferences.theme = "White_Transparent";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16748193;

        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * The foregrounds are fixed, while the accent set is chosen from the brightness of the current
     * look and feel's toolbar background.
     */
    private void menuItemSystemThemeColor_actionPerformed(ActionEvent e) {
        AppPreferences.pBackgroundIm = "";
        AppPreferences.tBackgroundIm = "";
        AppPreferences.tBackgroundIm2 = "";
        // The System preset stores 0 in the background fields. createJSplitPane treats 0 as "set
        // no background", leaving the look and feel default in place.
        AppPreferences.background = 0;
        AppPreferences.pbackground = 0;
        AppPreferences.tbackground2 = 0;
        AppPreferences.tbackground = 0;
        AppPreferences.foreground = -16777216;
        AppPreferences.pforeground = -16777216;
        AppPreferences.tforeground = -16777216;
        AppPreferences.tforeground2 = -16777216;
        Color color = (Color) UIManager.get("ToolBar.background");
        // perceived brightness of the system toolbar background
        int gray = (int) ((color.getRed() * .299) + (color.getGreen() * .587) + (color.getBlue() * .114));
        // Brightness values below 186 take the dark accent set and the rest take the bright set.
        // Only the accent colors depend on this; the foregrounds above are set the same way for
        // both.
        if (gray < 186) {
            // dark
            AppPreferences.selection = -16744366;
            AppPreferences.linkColor = -256;
            AppPreferences.reviewColor = -12566464;
            AppPreferences.matchColor = -16759940;
            AppPreferences.matchColor2 = -8892160;
            AppPreferences.matchColorFont = -3355444;
            AppPreferences.matchColorFont2 = -3355444;
            AppPreferences.noMatchColorFont = -26729;
            AppPreferences.placeablesColor = -3913276;
        } else {
            // bright
            AppPreferences.selection = -10040065;
            AppPreferences.linkColor = -16777063;
            AppPreferences.reviewColor = -4144960;
            AppPreferences.matchColor = -5177397;
            AppPreferences.matchColor2 = -8551;
            AppPreferences.matchColorFont = -16777216;
            AppPreferences.matchColorFont2 = -16777216;
            AppPreferences.noMatchColorFont = -3407872;
            AppPreferences.placeablesColor = -32769;
        }

        // backGrid is turned off and alpha is kept at the non-translucent marker, so panels follow
        // the system look instead of a grid or a translucent background.
        AppPreferences.backGrid = false;
        AppPreferences.alpha = -1;
        AppPreferences.theme = "System";
        AppPreferences.themeDashboard = "";
        AppPreferences.dashboardBackgroundPanels = -3159872;
        AppPreferences.iconsColor = -16751002;

        // The toolbar color is copied from the current look and feel when this item is chosen, so
        // a later look and feel change does not update it.
        AppPreferences.toolBarsBackground = color.getRGB();
        AppPreferences.searchBarBackground = -16747316;
        JOptionPane.showMessageDialog(this,
                                      ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RESTART THE PROGRAM TO CHANGE THEME!"));
        repaint();
    }

    /**
     * Returns a new color with the same RGB and alpha op, discarding any alpha the input had. op
     * must be within 0 to 255 or the Color constructor throws. The alpha presets 128 and 200 fit,
     * but the marker value -1 does not.
     */
    public Color toAlphaColor(Color color, int op) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        Color acolor = new Color(r, g, b, op);
        return acolor;
    }

    /**
     * target is passed unchanged to FontSelector; this method only builds and places the dialog.
     */
    private void menuItemFont_actionPerformed(ActionEvent e, int target) {
        FontSelector dlg = new FontSelector(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FONT"), target);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocationOnScreen();
        // Centers the dialog over the frame. For a 1000x800 frame at (100, 50) and a 400x300
        // dialog, the result is (300 + 100, 250 + 50) = (400, 300). A dialog larger than the frame
        // gets a negative offset and overhangs it evenly. getLocationOnScreen throws if the frame
        // is not showing.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    private void menuItemSearchOptions_actionPerformed(ActionEvent e) {
        // A dialog that has been disposed is no longer displayable, so it is rebuilt instead of
        // reused. A live dialog keeps its position and only has its search text refreshed before
        // it is shown again.
        if (searchOptionsPanel != null && searchOptionsPanel.isDisplayable()) {
            searchOptionsPanel.setTextForSearch();
            searchOptionsPanel.setVisible(true);
        } else {

            searchOptionsPanel =
                    new SearchOptions(this, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIND AND REPLACE"), false);
            // The saved position is used only when both coordinates are positive. A saved x or y
            // of 0, or a negative one (a screen to the left of or above the primary one), falls
            // back to centering.
            if (AppPreferences.posXFind > 0 && AppPreferences.posYFind > 0) {
                searchOptionsPanel.setLocation(AppPreferences.posXFind, AppPreferences.posYFind);
            } else {
                Dimension dlgSize = searchOptionsPanel.getPreferredSize();
                Dimension frmSize = getSize();
                Point loc = getLocationOnScreen();
                searchOptionsPanel.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
            }
            searchOptionsPanel.setVisible(true);
        }
    }

    public JSplitPane createJSplitPane(Component left, Component right, int orientation) {
        JSplitPane jsplit = new JSplitPane();
        BasicSplitPaneUI ui = new BasicSplitPaneUI();
        // setUI must come before getDivider: the divider is created when the UI is installed, so
        // the UI has to be in place before its border can be removed.
        jsplit.setUI(ui);
        ui.getDivider().setBorder(null);
        if (AppPreferences.alpha != -1) {
            jsplit.setOpaque(false);
        } else {
            jsplit.setOpaque(false);
        }
        // Skipping 0 matters because new Color(int) ignores the alpha byte, so 0 would turn into a
        // fixed opaque color instead of the look and feel default.
        if (AppPreferences.tbackground != 0) {
            jsplit.setBackground(new Color(AppPreferences.tbackground));
        }
        jsplit.setOrientation(orientation);
        jsplit.setBorder(BorderFactory.createEmptyBorder());
        // dividerSize comes from AppPreferences, so every pane built here shares the same divider
        // width.
        jsplit.setDividerSize(AppPreferences.dividerSize);
        // With the no-argument JSplitPane constructor, a null argument leaves the pane's default
        // placeholder component in that slot instead of an empty side.
        if (left != null)
            jsplit.setLeftComponent(left);
        if (right != null)
            jsplit.setRightComponent(right);
        return jsplit;
    }
    
    TransparentBackgroundListener tbl = null;
    
    private JSplitPane createJSplitPaneVisibleDivider(Component left, Component right, int orientation) {
        final JSplitPane jsplit = new JSplitPane();
        // The UI is set explicitly so getDivider() returns a BasicSplitPaneDivider whose border
        // can be changed.
        final BasicSplitPaneUI ui = new BasicSplitPaneUI();
        jsplit.setUI(ui);
        if (AppPreferences.alpha == -1) {
            int k = AppPreferences.dividerSize/2;         
            // Half the divider size on each side, painted in the panel background colour, fills
            // the divider with the panel's colour.
            ui.getDivider().setBorder(BorderFactory
                    .createMatteBorder(k, k, k, k,
                            panelBackgroundColor));
        } else {
            int k = AppPreferences.dividerSize/2; 
            ui.getDivider().setBorder(BorderFactory
                    .createMatteBorder(k, k, k, k, 
                            panelBackgroundColor));
        }
        jsplit.setOpaque(false);
        jsplit.setOrientation(orientation);
        jsplit.setBorder(BorderFactory.createEmptyBorder());
        jsplit.setDividerSize(AppPreferences.dividerSize);
        // Either side may be null and left empty, to be filled later.
        if (left != null) {
            jsplit.setLeftComponent(left);
        }
        if (right != null) {
            jsplit.setRightComponent(right);
        }
        return jsplit;
    }
    
    public void printTextComponent() {
        JTextComponent tc = getCurrentTextPane();
        if (tc == null) {
            return;
        }
        String text = null;
        String s;
        // A selection is printed instead of the whole text when there is one.
        if ((s = tc.getSelectedText()) != null) {
            text = s;
        } else {
            text = tc.getText();
        }
        Font fnt = tc.getFont();
        float size = fnt.getSize2D();
        // The printout uses the pane font two points smaller.
        fnt = fnt.deriveFont(size - 2);

        // A4 in points, 1/72 inch each.
        double A4_WIDTH = 595.275;
        double A4_HEIGTH = 841.889;
        Paper p = new Paper();
        p.setSize(A4_WIDTH, A4_HEIGTH);
        // One inch (72 pt) margins on every side: 595.275 - 144 = 451.275 wide and 841.889 - 144 =
        // 697.889 high.
        p.setImageableArea(72, 72, 451.275, 697.889);

        PrinterJob printerJob = PrinterJob.getPrinterJob();
        PageFormat pf = printerJob.defaultPage();
        pf.setPaper(p);
        pf.setOrientation(PageFormat.PORTRAIT);
        // pageDialog returns the page passed in when the user cancels, so pformat is never null.
        final PageFormat pformat = printerJob.pageDialog(pf);

        printerJob.setPrintable(new PrinterWork(text, fnt), pformat);
        // The job prints only if the user confirms the print dialog; errors go to stderr and are
        // not rethrown.
        boolean doPrint = printerJob.printDialog();
        if (doPrint) {
            try {
                printerJob.print();
            } catch (PrinterException exception) {
                System.err.println("Printing error: " + exception);
            }
        }
    }

    /**
     * Returns null unless the current tab window is a scroll pane.
     */
    public JScrollPane getCurrentScrollPane() {
        TabView tview = getTabView();
        JComponent comp = (JComponent) tview.getCurrentWindow();
        if (comp instanceof JScrollPane) {
            JScrollPane jScrollPane = (JScrollPane)comp;
            comp = (JComponent)jScrollPane.getViewport().getView();
                return jScrollPane;
        }
        return null;
    }

    /**
     * Returns null unless the current tab holds a text component inside a scroll pane.
     */
    private JTextComponent getCurrentTextPane() {
        JComponent comp = (JComponent) tview.getCurrentWindow();
        JTextComponent textPane = null;
        if (comp instanceof JScrollPane) {
            JScrollPane jScrollPane = (JScrollPane) comp;
            comp = (JComponent) jScrollPane.getViewport().getView();
            if (comp instanceof JTextComponent) {
                textPane = (JTextComponent) comp;
            }
        }
        return textPane;
    }

    public JTextComponent getFocusedTextComponent() {
        // Falls back to the target pane while no component has been recorded as focused.
        if (focusedTextComp != null) {
            return focusedTextComp;
        }
        return targetview.getTargetPane();
    }

    public void setFocusedTextComponent(JTextComponent textComp) {
        focusedTextComp = textComp;
    }

    public JMenuBar getMainMenubar() {
        return menuBar;
    }

    /**
     * All project progress bars share one panel. The first bar attaches that panel to the bottom
     * of the project view, and later bars are appended to its single GridLayout row at equal
     * widths.
     */
    public JProgressBar getProjectActionProgressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        progressBar.setUI(new KodoProgressBarUI());
        progressBar.setBackground(getMainPanelBackgroundColor());
        progressBar.setForeground(new Color(160, 0, 0));

        JPanel label = getSaveBar();
        int count = label.getComponentCount();

        if (count == 0) {
            ProjectView pv = getProjectView();
            pv.add(label, BorderLayout.SOUTH);
            pv.validate();
        }
        label.add(progressBar, count);
        label.validate();
        label.repaint();
        return progressBar;
    }

    public void removeProjectActionProgressBar(JProgressBar progressBar) {
        JPanel label = getSaveBar();
        label.remove(progressBar);
        label.validate();
        label.repaint();

        int count = label.getComponentCount();
        // The panel leaves the project view once its last bar is removed, so the next bar
        // re-attaches it.
        if (count == 0) {
            getProjectView().remove(label);
            getProjectView().validate();
            getProjectView().repaint();
        }
    }

    private JPanel getSaveBar() {
        if (savePanel == null) {
            savePanel = new JPanel();
            savePanel.setLayout(new GridLayout());
        }
        return savePanel;
    }

    public JProgressBar getPretranslateProgressBar() {
        JProgressBar progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        progressBar.setUI(new KodoProgressBarUI());
        progressBar.setBackground(getMainPanelBackgroundColor());
        progressBar.setForeground(new Color(160, 0, 0));

        JPanel label = getPretranslateBar();
        int count = label.getComponentCount();

        if (count == 0) {
            TabView pv = getTabView();
            pv.add(label, BorderLayout.SOUTH);
            pv.validate();
        }
        label.add(progressBar, count);
        label.validate();
        label.repaint();
        return progressBar;
    }


    public void removePretranslateProgressBar(JProgressBar progressBar) {
        JPanel label = getPretranslateBar();
        label.remove(progressBar);
        label.validate();
        label.repaint();
        int count = label.getComponentCount();
        if (count == 0) {
            // The pretranslate panel is removed from whatever parent it has now; a null parent
            // means it was already removed.
            Container cont = label.getParent();
            if (cont != null) {
                cont.remove(label);
                cont.validate();
                cont.repaint();
            }
        }
    }

    private JPanel getPretranslateBar() {
        if (pretranslatePanel == null) {
            pretranslatePanel = new JPanel();
            pretranslatePanel.setLayout(new GridLayout());
        }
        return pretranslatePanel;

    }

    public JLabel getHelpBar() {
        return helpLabel;
    }

    public JLabel getMainStatusBar() {
        return statusLabel;
    }

    public JLabel getLanguagePairLabel() {
        return langPairLabel;
    }

    public JToolBar getSearchBar() {
        return searchBar;
    }

    public JToolBar getSearchBar2() {
        return searchBar2;
    }

    public JToolBar getIndexBar() {
        return indexBar;
    }

    public JPanel getMainPanel() {
        return mainPanel;
    }

    public JSplitPane getMainSplitPane() {
        return mainSplitPane;
    }

    public JSplitPane getSecondSplitPane() {
        return secondSplitPane;
    }

    public JSplitPane getEditorsSplitPane() {
        return editorsSplitPane;
    }

    public JPanel getToolBarsPanel() {
        return toolbars;
    }

    public JToolBar getContextToolBar() {
        return contextToolBar;
    }

        public JMenu getHelpMenu() {
        return menuHelp;
    }

    public ResourceView getResourceView() {
        return rview;
    }

    public TabView getTabView() {
        return tview;
    }

    public QAView getQAView() {
        return qaview;
    }

    public TaskView getTaskView() {
        return taskview;
    }
    
    public StatisticsView getStatisticsView() {
        return statsView;
    }

    public SourceView getSourceView() {
        return sourceview;
    }

    public TargetView getTargetView() {
        return targetview;
    }

    public MemoryView getMemoryView() {
        return mview;
    }

    public DatabaseView getDatabaseView() {
        return dview;
    }

    public ProjectView getProjectView() {
        return prview;
    }
    
    public WorkflowView getWorkflowView() {
        return workflowView;
    }

    public Segmentation getSegmentation() {
        return segmentation;
    }

    public void setSegmentation(Segmentation seg) {
        segmentation = seg;
    }

    public JTextPane getSourcePane() {
        return sourceview.getSourceArea();
    }

    public JTextPane getTargetPane() {
        return targetview.getTargetPane();
    }
    
     private void setDividerLocation(JSplitPane jsplit) {
         jsplit.setDividerLocation(0.5);        
    }

    public MatchBoard getMatchBoard() {
        return matchBoard;
    }

    boolean isWindowDetached() {
        if (jf != null) {
            return true;
        } else {
            return false;
        }
    }

    void detachViewAtStart() {
        if (jf != null) //detach is already done
        {
            return;
        }        

        // detachView places both frames by screen size; the saved sizes and positions then replace
        // that placement.
        detachView();
        //set the external frame's size and location
        Dimension extFrameSize = new Dimension(AppPreferences.width2, AppPreferences.heigth2);
        jf.setSize(extFrameSize);
        jf.setLocation(AppPreferences.posX2, AppPreferences.posY2);

        Toolkit kit = Toolkit.getDefaultToolkit(); //get the default Toolkit
        Dimension screenSize = kit.getScreenSize(); //get the screen res
        Dimension frameSize = new Dimension(AppPreferences.width, AppPreferences.heigth);

        // The main frame is clamped to the screen. A saved 2000x1200 on a 1920x1080 screen becomes
        // 1920x1080. The external frame is not clamped.
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        setSize(frameSize); //set frame to the size we want

        setLocation(AppPreferences.posX, AppPreferences.posY);
        requestFocus();
    }

    void detachView() {
        mainPanel.remove(mainSplitPane);

        jf = new JFrame();
        jf.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {

                // A resize stores both size and location; a move stores only the location.
                JFrame c = (JFrame) e.getComponent();
                AppPreferences.width2 = c.getWidth();
                AppPreferences.heigth2 = c.getHeight();
                AppPreferences.posX2 = c.getLocation().x;
                AppPreferences.posY2 = c.getLocation().y;
            }

            @Override
            public void componentMoved(ComponentEvent e) {

                Component c = e.getComponent();
                AppPreferences.posX2 = c.getLocation().x;
                AppPreferences.posY2 = c.getLocation().y;
            }
        });
        
        final GridPanel pane = new GridPanel();
        pane.setGrid(false);
        // The detached pane is only made transparent when AppPreferences.alpha is not -1. A
        // configured image path is loaded first. Otherwise the image already on the main panel is
        // reused, if there is one.
        if (AppPreferences.alpha != -1) {
            pane.setTransparent(true);
             if (AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    pane.setImage(new File(AppPreferences.tBackgroundIm).toURI().toURL());
                } catch (MalformedURLException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            } else {
                BufferedImage im = mainPanel.getImage();
                if (im != null)                    
                    pane.setImage(im);            
            }
        }
        if (AppPreferences.tbackground2 != 0) {    
            pane.setBackground(getMainPanelBackgroundColor());           
        }
        jf.setContentPane(pane);

        jf.getContentPane().setLayout(new BorderLayout());
        jf.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                // Closing the external frame reattaches its contents to the main window instead of
                // discarding them.
                attachView(false);
            }
        });
        jf.addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                if (tbl != null)
                    tbl.refresh = false;                                              
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // On losing focus, the external frame passes the target text to the target view.
                targetview.setCafeTranTargetTextExternal();
            }
        });
        Dimension frmSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        setExtendedState(JFrame.NORMAL);
        // The main frame takes two thirds of the screen width and half its height at the top left.
        // On 1920x1080 this gives 1280x540.
        setSize(new Dimension((frmSize.width * 2) / 3, (frmSize.height * 1) / 2));
        setLocation(0, 0);
               
        // the menu bar goes with the external frame when it holds the target view
        Component bcomp = mainSplitPane.getBottomComponent();
        // The menu bar follows the external frame only when the target view lies inside the bottom
        // component, so editing menus stay with the editor.
        for (Component parent = targetview.getParent(); parent != null; parent = parent.getParent()) {
            if (parent.equals(bcomp)) {
                jf.setJMenuBar(menuBar);
                break;
            }
                    
        }   
        jf.setSize(new Dimension((frmSize.width * 2) / 3, (frmSize.height * 1) / 2));
        // The external frame has the same size and sits against the bottom edge: on 1920x1080 its
        // top is at 1080 - 540 = 540.
        jf.setLocation(0, frmSize.height - (frmSize.height * 1) / 2);

        jf.getContentPane().add(mainSplitPane.getBottomComponent(), BorderLayout.CENTER);
        jf.getContentPane().add(helpPanel, BorderLayout.SOUTH);

        jf.setTitle("CafeTran Resources");
        jf.setVisible(true);
        mainPanel.add(mainSplitPane.getTopComponent(), BorderLayout.CENTER);
        AppPreferences.detached = true;
        menuItemWindowDetached
                .setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ATTACHED WINDOWS"));
        menuItemWindowDetached.setName("MenuViewWindowAttached");
        validate();
        repaint();
        // The divider location is saved after the re-layout so attachView can restore it.
        AppPreferences.divider = secondSplitPane.getDividerLocation();
    }

    void attachView(boolean toDashboard) {

        if (jf == null) //no external frame currently exists
        {
            return;
        }
        JMenuBar mbar = jf.getJMenuBar();
        // A menu bar is taken back only if the external frame had one; otherwise the main frame
        // keeps its own.
        if (mbar != null) {
            setJMenuBar(mbar);
        }
        JPanel contentPane = (JPanel) jf.getContentPane();
        BorderLayout layout = (BorderLayout) contentPane.getLayout();

        // The bottom component is read back from the external frame's CENTER slot, where
        // detachView placed it.
        Component bottom = layout.getLayoutComponent(BorderLayout.CENTER);
        // The top component is taken by position: detachView adds it to mainPanel after the other
        // children, so this relies on it being at index 1.
        Component top = mainPanel.getComponent(1);

        // The external frame is disposed and cleared before the components are re-parented;
        // isWindowDetached and detachViewAtStart treat a null jf as the attached state.
        jf.dispose();
        jf = null;

        mainSplitPane.setTopComponent(top);
        mainSplitPane.setBottomComponent(bottom);

        mainPanel.add(mainSplitPane, BorderLayout.CENTER);
        mainPanel.setBorder(BorderFactory.createEmptyBorder());
        mainPanel.add(helpPanel, BorderLayout.SOUTH);
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(JFrame.MAXIMIZED_BOTH)) {
            setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
        validate();
        repaint();
        // With toDashboard true, the stored size, position, divider and the detached flag and menu
        // label stay as they were.
        if (!toDashboard) {
            AppPreferences.width = -1;
            AppPreferences.heigth = -1;
            AppPreferences.posX = 0;
            AppPreferences.posY = 0;
            setUISizePositions();
            secondSplitPane.setDividerLocation(AppPreferences.divider);
            AppPreferences.detached = false;
            menuItemWindowDetached
                    .setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DETACHED WINDOWS"));
            menuItemWindowDetached.setName("MenuViewWindowDetached");
        }

    }

    void merge() {
        // The action command records the current state: "split" means the editors are already
        // merged, so a repeated call does nothing.
        if (menuItemMerge.getActionCommand().equals("split")) {
            return;
        }
        // The divider moves when the editors split pane is replaced, so its location is saved here
        // and restored after validate().
        int d = secondSplitPane.getDividerLocation();
        JToolBar bar2 = sourceview.getToolBar(); //this toolbar is shared by source and target
        if (AppPreferences.targetToolbarPosition) {
            targetview.add(bar2, BorderLayout.SOUTH);
        } else {
            targetview.add(bar2, BorderLayout.NORTH);
        }
        //now replace the editors split pane with the target view and the common toolbar
        JComponent comp = (JComponent) editorsSplitPane.getParent();
        comp.remove(editorsSplitPane);
        comp.add(targetview);
        validate();
        secondSplitPane.setDividerLocation(d);
        menuItemMerge.setActionCommand("split");
        menuItemMerge.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SHOW SOURCE SEGMENT EDITOR"));
    }

    void split() {
        // "merge" means the editors are already split, so a repeated call does nothing.
        if (menuItemMerge.getActionCommand().equals("merge")) {
            return;
        }
        // Target-only mode is switched off before the source editor comes back; doClick fires the
        // item's listeners as a user click would.
        if (targetSegmentsOnly.isSelected()) {
            targetSegmentsOnly.doClick();
        }
        int d = secondSplitPane.getDividerLocation();
        JToolBar bar2 = sourceview.getToolBar(); //this toolbar is shared by source and target
        //Now move toolbar to its original location        
        targetview.remove(bar2);
        targetview.setBorder(sourceview.getBorder());
        JComponent comp = (JComponent) targetview.getParent();

        //remove the target view from its parent
        comp.remove(targetview);
        // The target view is also removed from secondSplitPane, in case it sits directly in it
        // rather than in comp.
        secondSplitPane.remove(targetview);

        //place the toolbar at its original place at the source view
        if (AppPreferences.sourceToolbarPosition) {
            sourceview.add(bar2, BorderLayout.NORTH);
        } else {
            sourceview.add(bar2, BorderLayout.SOUTH);
        }

        //now put the target view back into the editors split pane
        editorsSplitPane.add(targetview);
        // The editors split pane goes back into the parent that held the merged target view.
        comp.add(editorsSplitPane);
        validate();
        secondSplitPane.setDividerLocation(d);
        // Both editors get half of the editors split pane.
        setDividerLocation(editorsSplitPane);
        menuItemMerge.setActionCommand("merge");
        menuItemMerge.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("MERGE SEGMENT EDITORS"));
    }

    public void setImageTranslationInterface() {
        // Merge first, then switch on target-only mode; cancelImageTranslationInterface undoes
        // both in the reverse order.
        merge();
        if (!targetSegmentsOnly.isSelected()) {
            targetSegmentsOnly.doClick();
        }
    }

    public void cancelImageTranslationInterface() {
        split();
        if (targetSegmentsOnly.isSelected()) {
            targetSegmentsOnly.doClick();
        }
    }

    public void resetTextAreas() {
        JTextPane sarea = sourceview.getSourceArea();
        String s  = (String)sarea.getClientProperty("content");
        Workflow flow = getWorkflowView().getWorkflowManager().getWorkflow();
        // A stored "content" value is handed back to the workflow only if one exists, and it is
        // cleared either way so it is applied at most once.
        if (s != null) {
            if (flow != null)
                flow.setSource(s, false);
            sarea.setCaretPosition(0); 
            sarea.putClientProperty("content", null);
        } 
        JTextPane tarea = targetview.getTargetPane();
        s = (String)tarea.getClientProperty("content");
        if (s != null) {
            if (flow != null)
                flow.setTarget(s);
            tarea.putClientProperty("content", null);
        }
    }    

    public void showOptions(Component parent, int tab) {

        // Declarations
        Dimension dlgSize;
        Dimension frmSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();

        // Code
        final Options dlg = new Options(this, ResourceBundle
                .getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREFERENCES"), tab);

        // Saved dialog sizes are used only when both exceed 200 pixels. Otherwise the dialog is
        // half the screen width and four fifths of its height, so 960x864 on 1920x1080.
        if (AppPreferences.prefWidth > 200 && AppPreferences.prefHeigth > 200) {
            dlg.setPreferredSize(new Dimension(AppPreferences.prefWidth, AppPreferences.prefHeigth));
        } else {
            dlg.setPreferredSize(new Dimension((frmSize.width * 1) / 2, (frmSize.height * 4) / 5));
        }

        // The size is read before pack() and is used to centre the dialog: (1920 - 960) / 2 = 480
        // and (1080 - 864) / 2 = 108.
        dlgSize = dlg.getPreferredSize();
        dlg.pack();

        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.setVisible(true);
    }

    private static JButton exitFullscreenButton = null; // exit full screen mode
    private static boolean mouseNearTop = true;
    private static boolean exitButtonHideTimerFired = false;

    /**
     * Switches the frame between full screen (fs true) and windowed. Leaving full screen restores
     * the size and location saved on the last entry, so a call with false needs an earlier call
     * with true; otherwise dim and location are still null.
     */
    private void setFullScreen(boolean fs) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = env.getScreenDevices();
        
        boolean isFullScreen = false;

        for (int i = 0; i < 1; i++) {
            GraphicsDevice device = devices[i];
            boolean fullScreen = false;
            if (fullScreen) {
                isFullScreen = true;
                dispose();
                setUndecorated(fs);
                setResizable(!fs);
                if(fs){
                    menuHeight = menuBar.getPreferredSize().height;
                    menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 0));
                    menuBar.invalidate();
                    device.setFullScreenWindow(this);
                } else {
                    menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, menuHeight));
                    device.setFullScreenWindow(null);
                    menuBar.invalidate();
                }
                setVisible(true);
            }
        }

        if (isFullScreen) {
            return;
        }

        if(fs){                    
            // Saved only on entry, so the windowed bounds survive the maximized state and can be
            // put back on exit.
            dim = getSize();
            location = getLocationOnScreen();

            // Frame.setUndecorated throws while the frame is displayable, so the frame is disposed
            // first and made displayable again by setVisible(true) further down.
            dispose(); 
            // When the look and feel paints the title bar itself, the frame is already undecorated
            // and the root pane draws the decorations, so its decoration style is switched
            // instead.
            if (!isDefaultLookAndFeelDecorated()) {
                setUndecorated(fs);
            } else { 
                getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            }
        } else {
            dispose();
            if (!isDefaultLookAndFeelDecorated()) {
                setUndecorated(fs);
            } else { 
                getRootPane().setWindowDecorationStyle(JRootPane.FRAME);
            }
        }

        if(fs){
            // The menu bar stays installed but gets a zero preferred height. The old height is
            // kept in menuHeight so leaving full screen can give it back.
            menuHeight = menuBar.getPreferredSize().height;
            menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, 0));
            setExtendedState( Frame.MAXIMIZED_BOTH );
        } else {
            menuBar.setPreferredSize(new Dimension(menuBar.getPreferredSize().width, menuHeight));
            setExtendedState( Frame.NORMAL );
            setSize(dim);
            setLocation(location);
        }              
        menuBar.invalidate();
                
        setResizable(!fs);
        setVisible(true);
        // The exit button is shown on the glass pane so it floats over the content while the menu
        // bar is hidden.
        final JPanel glassPane = (JPanel)getRootPane().getGlassPane();
        boolean justSwitched = false;
        // The button is static and built only once. Its listener, layout and glass-pane placement
        // are set up on that first call only; later calls just show or hide it.
        if(exitFullscreenButton == null){
            float fsize = 16.0F;
            // The label comes from translator/Bundle in the user's locale; the key is the English
            // text itself.
            exitFullscreenButton = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXIT FULL SCREEN (F11)"));       
            exitFullscreenButton.setFont(exitFullscreenButton.getFont().deriveFont(fsize));        
            exitFullscreenButton.setMargin(new Insets(10, 10, 10, 10));
            exitFullscreenButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e){
                    // Clicking flips the field and re-enters this method, so in full screen it
                    // leads back to windowed mode.
                    fullscreen = !fullscreen;
                    setFullScreen(fullscreen);
                }
            });    

            glassPane.setLayout(new FlowLayout()); 
            glassPane.add(exitFullscreenButton);          
        }

        if(fs){
            exitFullscreenButton.setVisible(true);
            justSwitched = true;
            glassPane.setVisible(true);
        } else {
            exitFullscreenButton.setVisible(false);
            // Cleared so the next entry into full screen can arm the hide timer again.
            exitButtonHideTimerFired = false;
        }
        // Hides the whole glass pane, not the button. The button stays visible, so showing the
        // glass pane again brings it back.
        ActionListener taskPerformer = new ActionListener() {                
            @Override
            public void actionPerformed(ActionEvent e) {
                //...Hide the exit button
                glassPane.setVisible(false);
                // Clearing the flag lets the next move into the top strip start another hide
                // cycle.
                exitButtonHideTimerFired = false;
            }
        };
        int hideDelaySeconds = 2;
        // 2 * 1000 = 2000 ms. With no repeats, each start gives one hide, two seconds later.
        final Timer timer = new Timer(hideDelaySeconds * 1000, taskPerformer);
        timer.setRepeats(false);

        if(fs){
            // Moving the mouse into the top 4 pixels (y 0 to 3) shows the glass pane. The flag
            // arms at most one hide timer per showing, so further moves do not push the hide back.
            addMouseMotionListener(new MouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {}

                @Override
                public void mouseMoved(MouseEvent e) {
                    int y = e.getY();
                    if(y < 4){
                        glassPane.setVisible(true);
                    }
                    if(glassPane.isVisible() && !exitButtonHideTimerFired){
                        timer.start();
                        exitButtonHideTimerFired = true;
                    }
                }
            });
        } else if(exitFullscreenButton != null){
            exitFullscreenButton.setVisible(false);          
        }

        // On entry the button shows at once and hides after two seconds unless the mouse goes back
        // to the top edge.
        if(justSwitched){
            timer.start();
            exitButtonHideTimerFired = true;
        }
    }
    
    /**
     * Flips the editors between side by side and stacked. "Vertical" in editorsSplit means
     * HORIZONTAL_SPLIT (a vertical divider), the same mapping setTranslationPane uses.
     */
    public void switchSegmentWindowsOrientation(){
        // -1 makes the resize listener centre the editors divider at 0.5 instead of restoring a
        // dragged position.
        AppPreferences.editorsDivider = -1;
        // In layouts 4 to 6 only the editors pane turns. In the others secondSplitPane turns too,
        // and the editors pane takes the opposite orientation.
        if(AppPreferences.windowsLayout == 4 || AppPreferences.windowsLayout == 5 || AppPreferences.windowsLayout == 6) {
            if(editorsSplitPane != null && editorsSplitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT){
                editorsSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                // The source toolbar is reversed when going side by side with differing toolbar
                // positions, or stacked with equal ones.
                if(AppPreferences.sourceToolbarPosition != AppPreferences.targetToolbarPosition){
                    reverseSourceSegmentToolbar();
                }
                AppPreferences.editorsSplit = "Vertical";
            } else if(editorsSplitPane != null && editorsSplitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT){
                editorsSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                if(AppPreferences.sourceToolbarPosition == AppPreferences.targetToolbarPosition){
                    reverseSourceSegmentToolbar();
                }
                AppPreferences.editorsSplit = "Horizontal";
            }
        } else {
            if(secondSplitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT){
                secondSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                if(editorsSplitPane != null){
                    editorsSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                }
                if(AppPreferences.sourceToolbarPosition != AppPreferences.targetToolbarPosition){
                    reverseSourceSegmentToolbar();
                }
                AppPreferences.editorsSplit = "Vertical";
            } else {
                secondSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
                if(editorsSplitPane != null){
                    editorsSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
                }
                if(AppPreferences.sourceToolbarPosition == AppPreferences.targetToolbarPosition){
                    reverseSourceSegmentToolbar();
                }
                AppPreferences.editorsSplit = "Horizontal";
            }
        }        
        setDividerLocation(secondSplitPane);
        // The layout is validated between the two calls so the editors pane has its new size
        // before its divider is placed.
        validate();
        setDividerLocation(editorsSplitPane);
    }
    
    /**
     * Swaps the two halves of secondSplitPane and toggles editorsLocation between "North" and
     * "South".
     */
    private void switchProjectSegmentsWindows(){
        if(AppPreferences.editorsLocation.equals("South")){
            AppPreferences.editorsLocation = "North";
        } else {
            AppPreferences.editorsLocation = "South";
        }
        Component left = secondSplitPane.getLeftComponent();
        Component rigth = secondSplitPane.getRightComponent();
        
        // Both slots are cleared first, because placing a component already held by the other slot
        // would move it out from under that slot's reference.
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(left);
        secondSplitPane.setLeftComponent(rigth);
        
        setDividerLocation(secondSplitPane);
        setDividerLocation(editorsSplitPane);
        validate();
    }

    //Flip segment windows - source in target and target in source
    private void flipSegmentWindows(){ 
        if(editorsSplitPane != null){     
            Component lcomp = editorsSplitPane.getLeftComponent();
            Component rcomp = editorsSplitPane.getRightComponent();
            editorsSplitPane.setLeftComponent(null);
            editorsSplitPane.setRightComponent(null);
            editorsSplitPane.setLeftComponent(rcomp);     
            editorsSplitPane.setRightComponent(lcomp);   
            setDividerLocation(editorsSplitPane);
            AppPreferences.editorsFlip = !AppPreferences.editorsFlip;
            validate();
        }
    }
    
    /**
     * Rebuilds the nested panes from the preferences. editorsSplitPane holds source and target.
     * secondSplitPane pairs it with tview, or with prview in layout 3. mainSplitPane adds the
     * remaining view. Old panes are emptied first so the views can be re-parented.
     */
    public void setTranslationPane(){
        if(mainSplitPane != null){
            mainSplitPane.setRightComponent(null);
            mainSplitPane.setLeftComponent(null);
        }
        if(secondSplitPane != null){
            secondSplitPane.setRightComponent(null);
            secondSplitPane.setLeftComponent(null);
        }
        
        if(AppPreferences.editorsSplit.equals("Vertical")){
            if(!AppPreferences.editorsFlip){
                editorsSplitPane = createJSplitPane(sourceview, targetview, JSplitPane.HORIZONTAL_SPLIT);
            } else {
                editorsSplitPane = createJSplitPane(targetview, sourceview, JSplitPane.HORIZONTAL_SPLIT);
            }
        } else {
            if(!AppPreferences.editorsFlip){
                editorsSplitPane = createJSplitPane(sourceview, targetview, JSplitPane.VERTICAL_SPLIT);
            } else {
                editorsSplitPane = createJSplitPane(targetview, sourceview, JSplitPane.VERTICAL_SPLIT);
            }
        }

        if(AppPreferences.windowsLayout != 4 && AppPreferences.windowsLayout != 5 && AppPreferences.windowsLayout != 6){
            if(AppPreferences.windowsLayout == 3){
                if(AppPreferences.editorsSplit.equals("Vertical")){
                    if(AppPreferences.editorsLocation.equals("North")){
                        secondSplitPane = createJSplitPane(editorsSplitPane, prview, JSplitPane.VERTICAL_SPLIT);
                    } else {
                        secondSplitPane = createJSplitPane(prview, editorsSplitPane, JSplitPane.VERTICAL_SPLIT);
                    }
                } else {
                    if(AppPreferences.editorsLocation.equals("North")){
                        secondSplitPane = createJSplitPane(editorsSplitPane, prview, JSplitPane.HORIZONTAL_SPLIT);
                    } else {
                        secondSplitPane = createJSplitPane(prview, editorsSplitPane, JSplitPane.HORIZONTAL_SPLIT);
                    }
                }
            } else {
                if(AppPreferences.editorsSplit.equals("Vertical")){
                    if(AppPreferences.editorsLocation.equals("North")){
                        secondSplitPane = createJSplitPane(editorsSplitPane, tview, JSplitPane.VERTICAL_SPLIT);
                    } else {
                        secondSplitPane = createJSplitPane(tview, editorsSplitPane, JSplitPane.VERTICAL_SPLIT);
                    }
                } else {
                    if(AppPreferences.editorsLocation.equals("North")){
                        secondSplitPane = createJSplitPane(editorsSplitPane, tview, JSplitPane.HORIZONTAL_SPLIT);
                    } else {
                        secondSplitPane = createJSplitPane(tview, editorsSplitPane, JSplitPane.HORIZONTAL_SPLIT);
                    }
                }
            }
        } else {
            // In layouts 4 to 6 secondSplitPane is always stacked, and "North" puts tview first,
            // the reverse of the other layouts.
            if(AppPreferences.editorsSplit.equals("Vertical")){
                if(AppPreferences.editorsLocation.equals("North")){
                    secondSplitPane = createJSplitPane(tview, editorsSplitPane, JSplitPane.VERTICAL_SPLIT);
                } else {
                    secondSplitPane = createJSplitPane(editorsSplitPane, tview, JSplitPane.VERTICAL_SPLIT);
                }
            } else {
                if(AppPreferences.editorsLocation.equals("North")){
                    secondSplitPane = createJSplitPane(tview, editorsSplitPane, JSplitPane.VERTICAL_SPLIT);
                } else {
                    secondSplitPane = createJSplitPane(editorsSplitPane, tview, JSplitPane.VERTICAL_SPLIT);
                }                
            }
        }
        
        SplitPaneUI spui = editorsSplitPane.getUI();
        if (spui instanceof BasicSplitPaneUI) {
            ((BasicSplitPaneUI) spui).getDivider().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // A released drag is stored so later resizes keep the user's position.
                    AppPreferences.editorsDivider = editorsSplitPane.getDividerLocation();
                }
            });
        }
        
        editorsSplitPane.addComponentListener(new ComponentAdapter(){
            @Override
            public void componentResized(ComponentEvent e) {
                JSplitPane spane = (JSplitPane) e.getComponent();
                // Stacked editors, or no stored position, always re-centre on resize. Only
                // side-by-side editors restore the dragged pixel location.
                if(AppPreferences.editorsDivider == -1 || spane.getOrientation() != JSplitPane.HORIZONTAL_SPLIT){
                    spane.setDividerLocation(0.5);
                } else {
                    spane.setDividerLocation(AppPreferences.editorsDivider);
                }
            }
        });        
        
        if(AppPreferences.windowsLayout == 1){
            mainSplitPane = createJSplitPane(secondSplitPane, prview, JSplitPane.HORIZONTAL_SPLIT);
        } else if(AppPreferences.windowsLayout == 2){
            mainSplitPane = createJSplitPane(secondSplitPane, prview, JSplitPane.VERTICAL_SPLIT);
        } else if(AppPreferences.windowsLayout == 3){
            mainSplitPane = createJSplitPane(secondSplitPane, tview, JSplitPane.VERTICAL_SPLIT);
        } else if(AppPreferences.windowsLayout == 4){
            mainSplitPane = createJSplitPane(prview, secondSplitPane, JSplitPane.HORIZONTAL_SPLIT);
        } else if(AppPreferences.windowsLayout == 5){
            mainSplitPane = createJSplitPane(prview, secondSplitPane, JSplitPane.VERTICAL_SPLIT);
            // Layouts 5 and 6 clear these button labels; layout 6 also splits the project grid.
            getSourceView().setTextForTranslateButton("");
            getTargetView().setTextForAddButton("");
        } else if(AppPreferences.windowsLayout == 6){
            mainSplitPane = createJSplitPane(prview, secondSplitPane, JSplitPane.VERTICAL_SPLIT);
            getProjectView().setSplitGrid(true);
            getSourceView().setTextForTranslateButton("");
            getTargetView().setTextForAddButton("");
        } else {
            mainSplitPane = createJSplitPane(prview, secondSplitPane, JSplitPane.HORIZONTAL_SPLIT);        
        }
        // A fresh BasicSplitPaneUI is installed so its divider border can be removed. With the
        // empty pane border, the main divider draws no edge.
        BasicSplitPaneUI ui =  new BasicSplitPaneUI();
        mainSplitPane.setUI(ui);
        ui.getDivider().setBorder(null);    
        mainSplitPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));        
        mainPanel.add(mainSplitPane, BorderLayout.CENTER);
    }


    /**
     * Rearranges the existing panes into layout 3: prview beside the editors in secondSplitPane,
     * and tview below in mainSplitPane.
     */
    private void changeLayout1(){
        undockAllTabs();
        
        if(AppPreferences.detached){
            attachView(false);
        }

        prview.setSplitGrid(false);
        
        AppPreferences.dock1divider = -1;
        AppPreferences.dock3divider = -1;
        AppPreferences.dock6divider = -1;
        AppPreferences.tabsVerticalDivider = true;
        AppPreferences.dockingVerticalDivider = true;
        
        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);

        if(AppPreferences.editorsSplit.equals("Vertical")){
            secondSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            if(AppPreferences.editorsLocation.equals("North")){
                secondSplitPane.setRightComponent(prview);
                secondSplitPane.setLeftComponent(editorsSplitPane);
            } else {
                secondSplitPane.setRightComponent(editorsSplitPane);
                secondSplitPane.setLeftComponent(prview);
            }
        } else {
            secondSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            if(AppPreferences.editorsLocation.equals("North")){
                secondSplitPane.setRightComponent(prview);
                secondSplitPane.setLeftComponent(editorsSplitPane);
            } else {
                secondSplitPane.setRightComponent(editorsSplitPane);
                secondSplitPane.setLeftComponent(prview);
            }
        }
        mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        mainSplitPane.setRightComponent(tview);
        mainSplitPane.setLeftComponent(secondSplitPane);     
        
        // Layout 3 is recorded, because it is the value for which setTranslationPane builds this
        // same arrangement.
        AppPreferences.windowsLayout = 3;   
        menuEditorsLocation.setSelected(false);
        // flipSegmentWindows also toggles editorsFlip, so a flipped pair returns to source-first
        // with the flag false.
        if(AppPreferences.editorsFlip){
            flipSegmentWindows();
        }
        editorsOrientationView.setSelected(false);   
        String s = menuItemMerge.getActionCommand();
        if(s.equals("split")){
            split();  
        }

        // Only the third autodock slot is named here; layouts 1 and 2 use the first.
        AppPreferences.autodockName1 = "";
        AppPreferences.autodockName2 = "";
        AppPreferences.autodockName3 = "Matchboard";
        getTabView().autoDockAll();
        if(placeTabsItem.isSelected()){
            placeTabsItem.setSelected(false);
        }

        validate();
        // A proportional divider location has no effect until the pane is sized. The main divider
        // is set after validate, and the inner one is deferred until the pending layout has run.
        // With secondSplitPane 900 px wide, 0.33 puts its divider near 297 px.
        mainSplitPane.setDividerLocation(0.5);
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                secondSplitPane.setDividerLocation(0.33);
            }
        });
    }
    
    /**
     * Rearranges into layout 1: the editors with tview in secondSplitPane, and prview to the right
     * in a side-by-side mainSplitPane.
     */
    private void changeLayout2(){
        undockAllTabs();
        
        if(AppPreferences.detached){
            attachView(false);
        }

        prview.setSplitGrid(false);
        
        AppPreferences.dock1divider = -1;
        AppPreferences.dock3divider = -1;
        AppPreferences.dock6divider = -1;
        AppPreferences.tabsVerticalDivider = false;
        AppPreferences.dockingVerticalDivider = false;
        
        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);

        if(AppPreferences.editorsSplit.equals("Vertical")){
            secondSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            if(AppPreferences.editorsLocation.equals("North")){
                secondSplitPane.setRightComponent(tview);
                secondSplitPane.setLeftComponent(editorsSplitPane);
            } else {
                secondSplitPane.setRightComponent(editorsSplitPane);
                secondSplitPane.setLeftComponent(tview);
            }
        } else {
            secondSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            if(AppPreferences.editorsLocation.equals("North")){
                secondSplitPane.setRightComponent(tview);
                secondSplitPane.setLeftComponent(editorsSplitPane);
            } else {
                secondSplitPane.setRightComponent(editorsSplitPane);
                secondSplitPane.setLeftComponent(tview);
            }
        }
        mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        mainSplitPane.setRightComponent(prview);
        mainSplitPane.setLeftComponent(secondSplitPane);    

        AppPreferences.windowsLayout = 1;     
        menuEditorsLocation.setSelected(false);
        if(AppPreferences.editorsFlip){
            flipSegmentWindows();
        }
        editorsOrientationView.setSelected(false);  
        String s = menuItemMerge.getActionCommand();
        if(s.equals("split")){
            split();  
        }        

        AppPreferences.autodockName1 = "Matchboard";
        AppPreferences.autodockName2 = "";
        AppPreferences.autodockName3 = "";
        getTabView().autoDockAll();
        if(placeTabsItem.isSelected()){
            placeTabsItem.setSelected(false);
        }

        validate();
        // With a 1200 px wide frame, 0.75 leaves about 900 px for the editors and tabs, and 300 px
        // for prview.
        mainSplitPane.setDividerLocation(0.75);
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                secondSplitPane.setDividerLocation(0.5);
            }
        });
    }
    
    /**
     * Rearranges into layout 2: the same secondSplitPane as layout 1, but with prview below in a
     * stacked mainSplitPane.
     */
    private void changeLayout3(){
        undockAllTabs();
        
        if(AppPreferences.detached){
            attachView(false);
        }
        
        prview.setSplitGrid(false);

        AppPreferences.dock1divider = -1;
        AppPreferences.dock3divider = -1;
        AppPreferences.dock6divider = -1;
        AppPreferences.tabsVerticalDivider = false;
        AppPreferences.dockingVerticalDivider = false;        

        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);

        if(AppPreferences.editorsSplit.equals("Vertical")){
            secondSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            if(AppPreferences.editorsLocation.equals("North")){
                secondSplitPane.setRightComponent(tview);
                secondSplitPane.setLeftComponent(editorsSplitPane);
            } else {
                secondSplitPane.setRightComponent(editorsSplitPane);
                secondSplitPane.setLeftComponent(tview);
            }
        } else {
            secondSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
            if(AppPreferences.editorsLocation.equals("North")){
                secondSplitPane.setRightComponent(tview);
                secondSplitPane.setLeftComponent(editorsSplitPane);
            } else {
                secondSplitPane.setRightComponent(editorsSplitPane);
                secondSplitPane.setLeftComponent(tview);
            }
        }
        mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
        mainSplitPane.setRightComponent(prview);
        mainSplitPane.setLeftComponent(secondSplitPane);    
        
        AppPreferences.windowsLayout = 2; 
        menuEditorsLocation.setSelected(false);
        if(AppPreferences.editorsFlip){
            flipSegmentWindows();
        }
        editorsOrientationView.setSelected(false);  
        String s = menuItemMerge.getActionCommand();
        if(s.equals("split")){
            split();  
        }        
        
        AppPreferences.autodockName1 = "Matchboard";
        AppPreferences.autodockName2 = "";
        AppPreferences.autodockName3 = "";
        getTabView().autoDockAll();
        if(placeTabsItem.isSelected()){
            placeTabsItem.setSelected(false);
        }

        validate();
        mainSplitPane.setDividerLocation(0.75);
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                secondSplitPane.setDividerLocation(0.5);
            }
        });
    }
    /**
     * Project view on the left third; tabs and editors stacked on the right, split in half.
     */
    private void changeLayout4() {

        undockAllTabs();
        if (AppPreferences.detached) {
            attachView(false);
        }
        prview.setSplitGrid(false);
        // -1 means no saved divider; later docking then falls back to the proportional defaults.
        AppPreferences.dock1divider = -1;
        AppPreferences.dock3divider = -1;
        AppPreferences.dock6divider = -1;
        AppPreferences.tabsVerticalDivider = false;
        AppPreferences.dockingVerticalDivider = false;

        // Every child is detached first so the assignments below start from empty panes, wherever
        // the previous layout had put tview, prview and editorsSplitPane.
        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);
        secondSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        if (AppPreferences.editorsLocation.equals("North")) {
            secondSplitPane.setRightComponent(editorsSplitPane);
            secondSplitPane.setLeftComponent(tview);

        } else {
            secondSplitPane.setRightComponent(tview);
            secondSplitPane.setLeftComponent(editorsSplitPane);

        }
        mainSplitPane.setOrientation(javax.swing.JSplitPane.HORIZONTAL_SPLIT);

        mainSplitPane.setRightComponent(secondSplitPane);

        mainSplitPane.setLeftComponent(prview);
        menuEditorsLocation.setSelected(false);
        AppPreferences.windowsLayout = 4;
        if (AppPreferences.editorsFlip) {
            flipSegmentWindows();
        }
        editorsOrientationView.setSelected(false);
        String s = menuItemMerge.getActionCommand();
        if (s.equals("split")) {
            split();
        }

        AppPreferences.autodockName1 = "";
        AppPreferences.autodockName2 = "";
        AppPreferences.autodockName3 = "";
        // Uses the same "title:position" form that dockToMainView records in mainDockNames;
        // position 2 is the right-hand dock.
        AppPreferences.dockedTabsNames = "Matchboard:2";
        AppPreferences.matchBoardShortMatchInfo = true;

        getTabView().autoDockAll();
        if (placeTabsItem.isSelected()) {
            placeTabsItem.setSelected(false);
        }
        validate();

        mainSplitPane.setDividerLocation(0.33);
        // setDividerLocation(double) works from the pane's current size, so it is deferred until
        // secondSplitPane has been laid out at the width mainSplitPane now gives it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                secondSplitPane.setDividerLocation(0.5);
            }
        });

    }

    /**
     * Project view on top at 30%; tabs and editors stacked below, split in half; button texts are
     * cleared.
     */
    private void changeLayout5() {

        undockAllTabs();
        if (AppPreferences.detached) {
            attachView(false);
        }
        prview.setSplitGrid(false);
        AppPreferences.dock1divider = -1;
        AppPreferences.dock3divider = -1;
        AppPreferences.dock6divider = -1;
        AppPreferences.tabsVerticalDivider = true;
        AppPreferences.dockingVerticalDivider = false;

        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        secondSplitPane.setRightComponent(null);
        secondSplitPane.setLeftComponent(null);
        secondSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        if (AppPreferences.editorsLocation.equals("North")) {
            secondSplitPane.setRightComponent(editorsSplitPane);
            secondSplitPane.setLeftComponent(tview);

        } else {
            secondSplitPane.setRightComponent(tview);
            secondSplitPane.setLeftComponent(editorsSplitPane);

        }
        mainSplitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        mainSplitPane.setRightComponent(secondSplitPane);

        mainSplitPane.setLeftComponent(prview);
        menuEditorsLocation.setSelected(false);
        AppPreferences.windowsLayout = 5;
        if (AppPreferences.editorsFlip) {
            flipSegmentWindows();
        }
        editorsOrientationView.setSelected(true);
        String s = menuItemMerge.getActionCommand();
        if (s.equals("split")) {
            split();
        }

        AppPreferences.autodockName1 = "";
        AppPreferences.autodockName2 = "";
        AppPreferences.autodockName3 = "";

        getTabView().autoDockAll();
        if (!placeTabsItem.isSelected()) {
            placeTabsItem.setSelected(true);
        }
        getSourceView().setTextForTranslateButton("");
        getTargetView().setTextForAddButton("");
        validate();

        mainSplitPane.setDividerLocation(0.3);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                secondSplitPane.setDividerLocation(0.5);
            }
        });

    }

    /**
     * Layouts 1 and 2 place the dock after the editor area; layout 3 puts it in secondSplitPane
     * and moves the displaced component to mainSplitPane.
     */
    private void changePanoramicLayout(int layout) {
        javax.swing.JComponent vcomp;
        if (splitDockTwo != null) {
            vcomp = splitDockTwo;
        } else {
            vcomp = prview;
        }
        // Layout 3 moved one of secondSplitPane's children into mainSplitPane, so it is put back
        // into its slot here; otherwise clearing mainSplitPane below would drop it.
        if (AppPreferences.windowsLayout == 3) {
            java.awt.Component c = mainSplitPane.getRightComponent();
            if (AppPreferences.editorsLocation.equals("North")) {
                secondSplitPane.setRightComponent(c);
            } else {
                secondSplitPane.setLeftComponent(c);
            }
        }
        mainSplitPane.setRightComponent(null);
        mainSplitPane.setLeftComponent(null);
        // Both panes share one orientation, so the dock is stacked in the same direction as
        // editors and tabs.
        mainSplitPane.setOrientation(secondSplitPane.getOrientation());
        // Layout values other than 1, 2 and 3 leave mainSplitPane empty.
        if (layout == 1) {
            mainSplitPane.setRightComponent(vcomp);
            mainSplitPane.setLeftComponent(secondSplitPane);
            mainSplitPane.setDividerLocation(0.75);

        } else if (layout == 2) {
            mainSplitPane.setRightComponent(vcomp);
            mainSplitPane.setLeftComponent(secondSplitPane);
            mainSplitPane.setDividerLocation(0.7);

        } else if (layout == 3) {
            java.awt.Component comp;
            if (AppPreferences.editorsLocation.equals("North")) {
                comp = secondSplitPane.getRightComponent();
                secondSplitPane.setRightComponent(vcomp);
            } else {
                comp = secondSplitPane.getLeftComponent();
                secondSplitPane.setLeftComponent(vcomp);

            }
            mainSplitPane.setRightComponent(comp);
            mainSplitPane.setLeftComponent(secondSplitPane);
            mainSplitPane.setDividerLocation(0.5);

        }

        validate();


    }

    void synchronizeViews() {

        SynchronizedResource bi = new SynchronizedResource();
        bi.setMainView(this);
        bi.openResource();
    }

    void synchronizeViews(int tab1, int tab2, int orientation) {

        // indexOfTab and callers use -1 for a missing tab; nothing is opened then.
        if (tab1 == -1 || tab2 == -1) {
            return;
        }
        SynchronizedResource bi = new SynchronizedResource();
        bi.setMainView(this);
        bi.openResource(tab1, tab2, orientation);
    }

    void synchronizeViews(String fname1, String fname2) {
        TabView tv = getTabView();
        javax.swing.JTabbedPane tabpane = tv.getTabbedPane();
        int tab1 = tabpane.indexOfTab(fname1);
        int tab2 = tabpane.indexOfTab(fname2);
        if (tab1 == -1 || tab2 == -1) {
            return;
        }
        SynchronizedResource bi = new SynchronizedResource();
        bi.setMainView(this);
        bi.openResource(tab1, tab2, -1);

    }

    public void resetDividers() {
        if (AppPreferences.divider != -1) {
            secondSplitPane.setDividerLocation(AppPreferences.divider);
        }
        if (AppPreferences.divider2 != -1) {
            mainSplitPane.setDividerLocation(AppPreferences.divider2);
        }

    }

    /**
     * k is the tab index; position 1 docks on top, 2 right, 4 left, anything else at the bottom;
     * auto uses the saved dividers when one is stored.
     */
    void dockToMainView(int k, int position, boolean auto) {
        int orientation;
        if (position == 2 || position == 4) {
            orientation = javax.swing.JSplitPane.HORIZONTAL_SPLIT;
        } else {
            orientation = javax.swing.JSplitPane.VERTICAL_SPLIT;
        }

        // Only one dock per slot: dockingButton4 holds the right slot (position 2), dockingButton2
        // the left slot (position 4), and dockingButton5 one shared top/bottom slot.
        if (position == 2 && dockingButton4 != null && orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
            return;
        }
        if (position == 4 && dockingButton2 != null && orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
            return;
        }
        if (dockingButton5 != null && orientation == javax.swing.JSplitPane.VERTICAL_SPLIT) {
            return;
        }
        int loc, loc2;
        // Divider positions are captured before the content pane is rewrapped and restored at the
        // end, because rewrapping changes the sizes the dividers depend on.
        if (auto && AppPreferences.divider != -1) {
            loc = AppPreferences.divider;
            loc2 = AppPreferences.divider2;

        } else {
            loc = secondSplitPane.getDividerLocation();
            loc2 = mainSplitPane.getDividerLocation();

        }
        javax.swing.JTabbedPane tab = getTabView().getTabbedPane();
        java.awt.Component lcomp = tab.getComponentAt(k);
        if (lcomp == null) {
            return;
        }
        javax.swing.Icon icon = tab.getIconAt(k);
        // The tooltip holds the full name, whereas tab titles are cut to 20 characters when the
        // tab is restored on undock.
        String title = tab.getToolTipTextAt(k);
        tab.removeTabAt(k);
        GridPanel panel1 = new GridPanel();
        panel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 0, 0, 1));
        panel1.setName("dockedPanel");
        java.awt.Color borderFontColor;
        // Button text is black only for an exact black foreground, white for every other colour.
        if (AppPreferences.foreground == java.awt.Color.BLACK.getRGB()) {
            borderFontColor = java.awt.Color.BLACK;

        } else {
            borderFontColor = java.awt.Color.WHITE;
        }
        panel1.setGrid(AppPreferences.backGrid);
        boolean transparentPanel = false;
        // alpha -1 means opaque; otherwise the content sits in an inner panel tinted with
        // tbackground2 at that alpha, tracked in panels and removed from it on undock.
        if (AppPreferences.alpha != -1) {
            transparentPanel = true;
            panel1.setTransparent(true);

            if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    java.io.File imFile = new java.io.File(AppPreferences.tBackgroundIm);
                    if (imFile.exists()) {
                        panel1.setImage(imFile.toURI().toURL());
                    }
                } catch (java.net.MalformedURLException ex) {
                    java.util.logging.Logger.getLogger(MainView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                } catch (java.io.IOException ex) {
                    java.util.logging.Logger.getLogger(MainView.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                }
            }
        }
        // A background of 0 is treated as unset.
        if (AppPreferences.backGrid && AppPreferences.background != 0) {
            panel1.setBackground(new java.awt.Color(AppPreferences.background));
        } else {
            panel1.setBackground(getMainPanelBackgroundColor());
        }
        if (!transparentPanel) {
            panel1.setLayout(new java.awt.BorderLayout());
            panel1.add(lcomp, java.awt.BorderLayout.CENTER);
            panel1.validate();

        } else {                  // it is necessary to add a transparent panel
            GridPanel panel2 = new GridPanel();
            panel2.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
            panel2.setOpaque(false);
            panel2.setGrid(true);
            panel2.setTransparent(true);
            java.awt.Color c = new java.awt.Color(AppPreferences.tbackground2);
            java.awt.Color color = new java.awt.Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            panel2.setBackground(color);

            panel2.setLayout(new java.awt.BorderLayout());
            panel2.add(lcomp, java.awt.BorderLayout.CENTER);
            panel2.validate();
            panels.add(panel2);
            panel1.setLayout(new java.awt.BorderLayout());
            panel1.add(panel2, java.awt.BorderLayout.CENTER);
            panel1.validate();

        }

        javax.swing.JSplitPane splitPane;
        double pos;
        if (orientation == javax.swing.JSplitPane.VERTICAL_SPLIT) {
            if (position == 1) {
                // Each dock wraps the current content pane in a new split, so several docks nest
                // inside each other; the undock handler below splices a nested split back out of
                // its parent.
                splitPane = createJSplitPane(panel1, this.getContentPane(), orientation);
                pos = 0.25;

            } else {
                splitPane = createJSplitPane(this.getContentPane(), panel1, orientation);
                pos = 0.75;

            }
        } else {
            if (position == 2) {
                splitPane = createJSplitPane(this.getContentPane(), panel1, orientation);
                pos = 0.75;
            } else {
                splitPane = createJSplitPane(panel1, this.getContentPane(), orientation);
                pos = 0.25;
            }

        }
        splitPane.setBorder(editorsSplitPane.getBorder());
        splitPane.setOpaque(true);
        if (AppPreferences.tbackground2 != 0) {
            splitPane.setBackground(getMainPanelBackgroundColor());
        }
        this.setContentPane(splitPane);
        if (position == 2) {
            // Resize weights keep the docked panel at a fixed width when the window grows.
            splitPane.setResizeWeight(1); // give all extra space to the left of divider
        } else if (position == 4) {
            splitPane.setResizeWeight(0); // give all extra space to the right of divider
        }
        splitPane.addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override
            public void componentResized(java.awt.event.ComponentEvent e) {
                if (AppPreferences.windowsLayout == 6) {
                    getProjectView().scrollToBottom();
                }
            }
        });

        // Key is e.g. "Matchboard:2"; the undock handler removes it with the same title and
        // position.
        mainDockNames.add(title + ':' + position);

        final javax.swing.JButton rem;
        rem = new javax.swing.JButton(title);
        rem.setName(title);
        rem.putClientProperty("split", splitPane);
        rem.putClientProperty("position", position);

        rem.setFont(rem.getFont().deriveFont(java.awt.Font.BOLD));

        rem.setForeground(borderFontColor);
        rem.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        rem.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        rem.setIconTextGap(8);
        rem.setOpaque(false);
        rem.setContentAreaFilled(false);
        rem.setBorder(javax.swing.BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.lightGray));
        rem.setIcon(icon);
        rem.setRolloverEnabled(true);
        org.kordamp.ikonli.swing.FontIcon ficon = org.kordamp.ikonli.swing.FontIcon.of(org.kordamp.ikonli.materialdesign.MaterialDesign.MDI_CLOSE, rem.getFont().getSize(), rem.getForeground());
        rem.setRolloverIcon(ficon);
        rem.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNDOCK") + " " + title);
        rem.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                final javax.swing.JButton rem = (javax.swing.JButton) e.getSource();

                javax.swing.JSplitPane splitPane = (javax.swing.JSplitPane) rem.getClientProperty("split");
                if (splitPane != null) {
                    int divLoc = splitPane.getDividerLocation();
                    int or = splitPane.getOrientation();

                    int loc = secondSplitPane.getDividerLocation();
                    java.awt.Container parent = splitPane.getParent();
                    javax.swing.JComponent comp = (javax.swing.JComponent) splitPane.getRightComponent();
                    String name = comp.getName();
                    javax.swing.JComponent gpanel;
                    javax.swing.JComponent mpanel;
                    // The docked side is recognised by the name set when panel1 was created.
                    if (name != null && name.equals("dockedPanel")) {
                        gpanel = comp;
                        mpanel = (javax.swing.JComponent) splitPane.getLeftComponent();

                    } else {
                        gpanel = (javax.swing.JComponent) splitPane.getLeftComponent();
                        mpanel = comp;

                    }

                    // When this split sits inside another dock's split, mpanel takes its place
                    // there and the parent keeps its divider; otherwise this split was the content
                    // pane itself.
                    if (parent != null && parent instanceof javax.swing.JSplitPane) {
                        javax.swing.JSplitPane spane = (javax.swing.JSplitPane) parent;
                        int div = spane.getDividerLocation();
                        spane.remove(splitPane);
                        spane.validate();

                        // Removing splitPane nulls the slot it held, so the empty side is the one
                        // to refill.
                        if (spane.getLeftComponent() == null) {
                            spane.setLeftComponent(mpanel);
                        } else {
                            spane.setRightComponent(mpanel);
                        }
                        spane.setDividerLocation(div);

                    } else {

                        setContentPane(mpanel);

                    }
                    // Index 0 is the docked content (or its transparent wrapper), because it is
                    // added at CENTER before the undock button is added at NORTH.
                    java.awt.Component tabComp = gpanel.getComponent(0);
                    if (AppPreferences.alpha != -1 && tabComp instanceof GridPanel) { // need to remove panel2' reference
                        GridPanel transPanel = (GridPanel) tabComp;
                        int cc = transPanel.getComponentCount();
                        if (cc > 0) {
                            tabComp = transPanel.getComponent(0);
                            panels.remove(transPanel);
                        }
                    }

                    javax.swing.JTabbedPane tab = getTabView().getTabbedPane();
                    int i = tab.getTabCount();
                    mainDockNames.remove(rem.getName() + ":" + rem.getClientProperty("position"));
                    String title = rem.getName();
                    // A 25-character name is shown as its first 20 characters plus "..."; the full
                    // name stays as the tooltip and the selection key.
                    if (title.length() > 20) {
                        title = title.substring(0, 20) + "...";
                    }

                    tab.insertTab(title,
                            rem.getIcon(),
                            tabComp,
                            rem.getName(),
                            i);
                    if (i == 0) {
                        getTabView().add(tab, java.awt.BorderLayout.CENTER);
                    }
                    getTabView().selectTab(rem.getName());
                    // position is the enclosing method's argument; the slot is freed so it can be
                    // docked again, and its divider is saved for the next dock there.
                    if (or == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
                        if (position == 2) {
                            dockingButton4 = null;
                            AppPreferences.dock4divider = divLoc;

                        } else {
                            dockingButton2 = null;
                            AppPreferences.dock2divider = divLoc;

                        }
                    } else {
                        dockingButton5 = null;
                        AppPreferences.dock5divider = divLoc;

                    }
                    validate();
                    repaint();
                    secondSplitPane.setDividerLocation(loc);

                }
            }
        });

        // Recording the button marks the slot as taken for the checks at the top.
        if (orientation == javax.swing.JSplitPane.HORIZONTAL_SPLIT) {
            if (position == 2) {
                dockingButton4 = rem;
            } else {
                dockingButton2 = rem;
            }
        } else {
            dockingButton5 = rem;
        }

        // Added after the content so the content stays at index 0 for the undock handler.
        panel1.add(rem, java.awt.BorderLayout.NORTH);
        panel1.validate();

        // Layout must be current before the proportional divider locations below are applied.
        validate();
        repaint();
        if (position == 2) {
            if (AppPreferences.dock4divider != -1) {
                splitPane.setDividerLocation(AppPreferences.dock4divider);

            } else {
                splitPane.setDividerLocation(pos);

            }
            // The existing left dock's split is now nested inside the new one at a different
            // width, so its divider is set again from the saved value or 0.25.
            if (dockingButton2 != null) {
                javax.swing.JSplitPane dsplit = (javax.swing.JSplitPane) dockingButton2.getClientProperty("split");
                if (AppPreferences.dock2divider != -1) {
                    dsplit.setDividerLocation(AppPreferences.dock2divider);
                } else {
                    dsplit.setDividerLocation(0.25);

                }
            }

        } else if (position == 4) {
            if (AppPreferences.dock2divider != -1) {
                splitPane.setDividerLocation(AppPreferences.dock2divider);

            } else {
                splitPane.setDividerLocation(pos);

            }
            // Likewise the existing right dock's split is re-sized from its saved divider or 0.75.
            if (dockingButton4 != null) {
                javax.swing.JSplitPane dsplit = (javax.swing.JSplitPane) dockingButton4.getClientProperty("split");
                if (AppPreferences.dock4divider != -1) {
                    dsplit.setDividerLocation(AppPreferences.dock4divider);
                } else {
                    dsplit.setDividerLocation(0.75);

                }
            }

        } else {
            if (AppPreferences.dock5divider != -1) {
                splitPane.setDividerLocation(AppPreferences.dock5divider);

            } else {
                splitPane.setDividerLocation(pos);

            }

        }
        secondSplitPane.setDividerLocation(loc);
        mainSplitPane.setDividerLocation(loc2);
        if (editorsSplitPane != null) {
            editorsSplitPane.setDividerLocation(0.5);
        }
        if (lcomp instanceof javax.swing.JSplitPane) { // reset the docked split view's divider to the middle
            javax.swing.JSplitPane sp = (javax.swing.JSplitPane) lcomp;
            sp.setDividerLocation(0.5);
        }

    }
    
    /**
     * Create the second column
     */
    void dockToSegmentsView(int k, int orientation, boolean auto) {
        
        // Moves tab k of the TabView into a second panel beside the editors. Orientation is -1 or
        // a JSplitPane constant; auto is true when a saved layout is being restored. Only one view
        // per column, so a second call returns without touching the tabs.
        if ( splitDockOne != null )
            return;
         
        if ( ! auto ) {
            // A manual dock forgets the saved position, so the new split starts at the middle.
            AppPreferences.dock1divider = -1;
        }

        int loc;
        int loc2;
        // A saved divider of -1 means none was stored, so the current positions are used.
        if (auto && AppPreferences.divider != -1) {
            loc = AppPreferences.divider;
            loc2 = AppPreferences.divider2;           
        } else {           
            // removing from tab view      
            loc = secondSplitPane.getDividerLocation();
            loc2 = mainSplitPane.getDividerLocation();             
        }        
        
        split();

        // With the preference set, HORIZONTAL_SPLIT puts the panels side by side with a vertical
        // divider bar.
        if ( orientation == -1 ) {
            if ( AppPreferences.dockingVerticalDivider )
                orientation = JSplitPane.HORIZONTAL_SPLIT;
            else
                orientation = JSplitPane.VERTICAL_SPLIT;
        }        

        JTabbedPane tab = getTabView().getTabbedPane();
        // The lines above have already run when this returns null.
        Component lcomp = tab.getComponentAt(k);
        if ( lcomp == null )
            return;
        
        Icon icon = tab.getIconAt(k);
        // The tooltip holds the full name, while the tab title may be cut to 20 characters plus
        // "..." when a view is undocked, so the tooltip is the source for the header text.
        String title = tab.getToolTipTextAt(k);
        tab.removeTabAt(k);
  
        GridPanel panel = new GridPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(1,0,0,1));
        Color borderFontColor;
        // Only an exact opaque black foreground gives black header text; every other value gives
        // white.
        if (AppPreferences.foreground == Color.black.getRGB()) {
            borderFontColor = Color.black;
        } else {
            borderFontColor = Color.white;
        }        

        // An alpha of -1 means opaque. Translucent panels are kept in panels only while docked;
        // the undock handler removes them under the same test.
        if ( AppPreferences.alpha != -1 ) {
            panel.setOpaque(false);
            panel.setGrid(true);
            panel.setTransparent(true);
            Color c = new Color(AppPreferences.background);
            // The background's own alpha is dropped and the preference alpha is used. For example,
            // background 0xFF336699 with alpha 128 gives RGBA (0x33, 0x66, 0x99, 128).
            Color color = new Color(c.getRed(),c.getGreen(),c.getBlue(),AppPreferences.alpha);       
            panel.setBackground(color);
            panels.add(panel);            
        } else {
            panel.setOpaque(true);
            panel.setGrid(AppPreferences.backGrid);
            // A value of 0 means no column colour was set, so the main panel colour is used
            // instead. Each column reads its own key: tbackground here, pbackground for the
            // project column, background for the third.
            if ( AppPreferences.backGrid && AppPreferences.tbackground != 0  )
                panel.setBackground(new Color(AppPreferences.tbackground));
            else           
                panel.setBackground(getMainPanelBackgroundColor());
        }
          
        panel.setLayout(new BorderLayout());
        panel.add(lcomp,BorderLayout.CENTER);

        // Only "South" and "North" are handled; splitDockOne is set only in these two branches,
        // and the lines below use it.
        if ( AppPreferences.editorsLocation.equals("South") ) {
            splitDockOne = createJSplitPane(editorsSplitPane, panel, orientation);
            // The editors border moves to the wrapper; undocking hands it back.
            splitDockOne.setBorder(editorsSplitPane.getBorder());
            editorsSplitPane.setBorder(BorderFactory.createEmptyBorder());
            // replace editors split pane
            if ( secondSplitPane.getRightComponent() == null )
                secondSplitPane.setRightComponent(splitDockOne);
            else
                secondSplitPane.setLeftComponent(splitDockOne);
        } else if ( AppPreferences.editorsLocation.equals("North") ) {
            splitDockOne = createJSplitPane(editorsSplitPane, panel, orientation);
            if ( secondSplitPane.getLeftComponent() == null )
                secondSplitPane.setLeftComponent(splitDockOne);
            else
                secondSplitPane.setRightComponent(splitDockOne);
        }
        
        // here the first load can reset also the previous position
        splitDockOne.putClientProperty("divider", "no");
        // While launch is true, every resize reapplies the saved divider. After that, only the
        // first resize after docking applies it, and the "yes" flag keeps later user drags.
        splitDockOne.addComponentListener(new ComponentAdapter() {           
            @Override
            public void componentResized(ComponentEvent e) {
                JSplitPane spane = (JSplitPane)e.getComponent();
                String div = (String)spane.getClientProperty("divider");
                if (launch || div.equals("no")) {
                    // A value of -1 means no saved position, so the divider goes to the middle.
                    if ( AppPreferences.dock1divider != -1 )
                        spane.setDividerLocation(AppPreferences.dock1divider);
                    else
                        spane.setDividerLocation(0.5);
                    spane.putClientProperty("divider", "yes");
                }
                spane.validate();
                spane.repaint();
            }
        });

        JButton rem = new JButton(title);
        rem.setName(title);
        rem.setFont(rem.getFont().deriveFont(Font.BOLD));
        rem.setForeground(borderFontColor);
        rem.setHorizontalTextPosition(SwingConstants.LEFT);
        rem.setHorizontalAlignment(SwingConstants.RIGHT);
        rem.setIconTextGap(8);
        rem.setOpaque(false);
        rem.setContentAreaFilled(false);
        rem.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        rem.setIcon(icon);
        rem.setRolloverEnabled(true);
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, rem.getFont().getSize(), rem.getForeground());
        rem.setRolloverIcon(ficon);      
        // getString throws MissingResourceException if the UNDOCK key is absent for the locale.
        rem.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNDOCK") + " " + title);
        rem.addActionListener(new ActionListener() {           
            @Override
            public void actionPerformed(ActionEvent e) {               
                // Ignores clicks that arrive after the view is already undocked.
                if ( splitDockOne == null )
                    return;
                // Captured before re-parenting, because removing and adding components moves the
                // divider. It is restored after validate.
                int loc = secondSplitPane.getDividerLocation();
                // removing from second column
                JButton rem = (JButton)e.getSource();
                // click on close
                JComponent rcomp = (JComponent)splitDockOne.getRightComponent();
                // The condition matches the one used when adding, so panels only ever loses what
                // it gained.
                if (AppPreferences.alpha != -1 && rcomp instanceof GridPanel) {
                    panels.remove(rcomp);
                }
                // The docked view is child 0 of the wrapper because it was added before the header
                // button; the button sits at NORTH as child 1.
                Component panel = rcomp.getComponent(0);
                Component lcomp = splitDockOne.getLeftComponent();
                // Removing the wrapper empties its slot, and the editors pane goes back into it.
                secondSplitPane.remove(splitDockOne);
                if ( secondSplitPane.getRightComponent() == null )
                        secondSplitPane.setRightComponent(lcomp);
                    else
                        secondSplitPane.setLeftComponent(lcomp);                        
                // reset columns
                JTabbedPane tab = getTabView().getTabbedPane();
                // Inserting at the tab count appends the view as the last tab.
                int i = tab.getTabCount();
                String title = rem.getName();
                // For example, a 29-character name becomes its first 20 characters plus "...",
                // which is 23 characters. The full name stays as the tab tooltip.
                if ( title.length() > 20 )
                    title = title.substring(0, 20) + "...";

                tab.insertTab(title, rem.getIcon(), panel,  rem.getName(), i);
                // the first is embedded into the view
                if ( i == 0 ) {
                    getTabView().add(tab, BorderLayout.CENTER);
                }
                
                getTabView().selectTab(rem.getName());
                editorsSplitPane.setBorder(splitDockOne.getBorder());
                // Clearing the field marks the column as free, so the dock method can run for it
                // again.
                dockingButton1 = null;
                splitDockOne = null;
                validate();
                repaint();
                secondSplitPane.setDividerLocation(loc);
            }
        });

        dockingButton1 = rem;        
        // Added after the content so the docked view stays child 0, which the undock handler
        // depends on.
        panel.add(rem,BorderLayout.NORTH);

        validate();
        repaint();  
        
        // The outer dividers are restored after layout, because re-parenting moved them.
        secondSplitPane.setDividerLocation(loc);
        mainSplitPane.setDividerLocation(loc2);
        // A docked view that is itself a split pane is centred.
        if ( lcomp instanceof JSplitPane ) {
            JSplitPane sp = (JSplitPane)lcomp;
            sp.setDividerLocation(0.5); 
        }
        // A weight of 1 gives all extra space to the left or top (editors), so the docked panel
        // keeps its size when the frame grows.
        splitDockOne.setResizeWeight(1);      
        // A divider set before the split pane has a size may not hold; the resize listener applies
        // it again once the pane is laid out.
        if ( AppPreferences.dock1divider != -1 ) {
            splitDockOne.setDividerLocation(AppPreferences.dock1divider);
        } else {
            splitDockOne.setDividerLocation(0.5);
        }
    }

    /**
     * Create the project column
     * Take care the project view may be in the tabs view
     */
    void dockToGridView(int k, int orientation, boolean auto) {
        
        // Docks tab k beside the ProjectView; same rules as the second column, using dock6divider.
        if ( splitDockTwo != null )
            return;
         
        if ( ! auto ) {
            AppPreferences.dock6divider = -1;
        }
   
        if ( orientation == -1 ) {
            if ( AppPreferences.dockingVerticalDivider )
                orientation = JSplitPane.HORIZONTAL_SPLIT;
            else
                orientation = JSplitPane.VERTICAL_SPLIT;
        }        
        
        int loc;
        int loc2;
        if (auto && AppPreferences.divider != -1) {
            loc = AppPreferences.divider;
            loc2 = AppPreferences.divider2;
        } else {   
            // removing from tab view      
            loc = secondSplitPane.getDividerLocation();
            loc2 = mainSplitPane.getDividerLocation();             
        }                
        
        JTabbedPane tab = getTabView().getTabbedPane();
        Component lcomp = tab.getComponentAt(k);
        if ( lcomp == null )
            return;
        
        Icon icon = tab.getIconAt(k);
        String title = tab.getToolTipTextAt(k);
        tab.removeTabAt(k);
  
        GridPanel panel = new GridPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(1,0,0,1));
        Color borderFontColor;
        if (AppPreferences.foreground == Color.black.getRGB()) {
            borderFontColor = Color.black;
        } else {
            borderFontColor = Color.white;
        }              
        
        if ( AppPreferences.alpha != -1 ) {
            panel.setOpaque(false);
            panel.setGrid(true);
            panel.setTransparent(true);
            Color c = new Color(AppPreferences.background);
            Color color = new Color(c.getRed(),c.getGreen(),c.getBlue(),AppPreferences.alpha);       
            panel.setBackground(color);
            panels.add(panel);            
        } else {
            panel.setOpaque(true);
            panel.setGrid(AppPreferences.backGrid);
            if ( AppPreferences.backGrid && AppPreferences.pbackground != 0 )
                panel.setBackground(new Color(AppPreferences.pbackground));
            else           
                panel.setBackground(getMainPanelBackgroundColor()); 
        }    

        panel.setLayout(new BorderLayout());
        panel.add(lcomp,BorderLayout.CENTER);        
        
        // ProjectView must be a direct child of a JSplitPane here; splitDockTwo is created only in
        // this branch, and the lines below use it.
        Component comp = prview.getParent();
        if ( comp instanceof JSplitPane ) {
            JSplitPane vparent = (JSplitPane)comp;
            // Read before prview is wrapped, so the code knows which side it occupied in its
            // parent.
            JComponent vcomp = (JComponent)vparent.getLeftComponent();
            splitDockTwo = createJSplitPane(prview, panel, orientation);

            splitDockTwo.putClientProperty("divider", "no");
            // need to check the split pane
            if ( vcomp instanceof ProjectView ) {
                vparent.setLeftComponent(splitDockTwo);
            } else {
                vparent.setRightComponent(splitDockTwo);
            }
        }
        
        splitDockTwo.addComponentListener(new ComponentAdapter() {           
            @Override
            public void componentResized(ComponentEvent e) {
                JSplitPane spane = (JSplitPane)e.getComponent();
                String div = (String)spane.getClientProperty("divider");
                if (launch || div.equals("no")) {
                    if ( AppPreferences.dock6divider != -1 )
                        spane.setDividerLocation(AppPreferences.dock6divider);
                    else
                        spane.setDividerLocation(0.5);
                    spane.putClientProperty("divider", "yes");
                }
                spane.validate();
                spane.repaint();
            }
        });        

        JButton rem = new JButton(title);
        rem.setName(title);
        rem.setFont(rem.getFont().deriveFont(Font.BOLD));
        rem.setForeground(borderFontColor);
        rem.setHorizontalTextPosition(SwingConstants.LEFT);
        rem.setHorizontalAlignment(SwingConstants.RIGHT);
        rem.setIconTextGap(8);
        rem.setOpaque(false);
        rem.setContentAreaFilled(false);
        rem.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        rem.setIcon(icon);
        rem.setRolloverEnabled(true);
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, rem.getFont().getSize(), rem.getForeground());
        rem.setRolloverIcon(ficon);      
        rem.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNDOCK") + " " + title);
        rem.addActionListener(new ActionListener() {           
            @Override
            public void actionPerformed(ActionEvent e) {
                if ( splitDockTwo == null )
                    return;
                // mainSplitPane may be null on undock; loc2 then stays -1 and is not applied.
                int loc = secondSplitPane.getDividerLocation();
                int loc2 = -1;
                if ( mainSplitPane != null )
                    loc2 = mainSplitPane.getDividerLocation();   
                JButton rem = (JButton)e.getSource();
                // click on close
                JSplitPane vparent = (JSplitPane)splitDockTwo.getParent();
                JComponent rcomp = (JComponent)splitDockTwo.getRightComponent();
                if (AppPreferences.alpha != -1 && rcomp instanceof GridPanel) {
                    panels.remove(rcomp);
                }                
                Component panel = rcomp.getComponent(0);
                Component lcomp = splitDockTwo.getLeftComponent();
                vparent.remove(splitDockTwo);
                // The left-over component fills whichever slot the removal emptied.
                if ( vparent.getRightComponent() == null )
                    vparent.setRightComponent(lcomp);
                else if (vparent.getLeftComponent() == null) 
                    vparent.setLeftComponent(lcomp);                              
                // reset columns
                JTabbedPane tab = getTabView().getTabbedPane();
                int i = tab.getTabCount();
                String title = rem.getName();
                if ( title.length() > 20 )
                    title = title.substring(0, 20) + "...";

                tab.insertTab(title, rem.getIcon(), panel,  rem.getName(), i);
                // the first is embedded into the view
                if ( i == 0 ) {
                    getTabView().add(tab, BorderLayout.CENTER);
                }
 
                getTabView().selectTab(rem.getName());
                splitDockTwo = null;
                dockingButton6 = null;                  
                if ( mainSplitPane != null )
                    mainSplitPane.setDividerLocation(loc2); 
                secondSplitPane.setDividerLocation(loc);
                validate();
                repaint();    
            }
        });

        dockingButton6 = rem;        
        panel.add(rem,BorderLayout.NORTH);

        validate();
        repaint();   
        
        secondSplitPane.setDividerLocation(loc);
        mainSplitPane.setDividerLocation(loc2);
        if ( lcomp instanceof JSplitPane ) {
            JSplitPane sp = (JSplitPane)lcomp;
            sp.setDividerLocation(0.5); 
        }    
        // 0.5 splits extra space evenly between the project view and the docked panel.
        splitDockTwo.setResizeWeight(0.5);      
        if ( AppPreferences.dock6divider != -1 ) {
            splitDockTwo.setDividerLocation(AppPreferences.dock6divider);
        } else {
            splitDockTwo.setDividerLocation(0.5);
        }            

    }  

    /**
     * Create the third column
     * Each project may be docked to the third columns
     */
    void dockToTabsView(int k, int orientation, boolean auto) {
        
        // Docks tab k beside the TabView, in a split pane or in the separate frame; it uses
        // dock3divider.
        if ( splitDockThree != null )
            return;
         
        if ( ! auto ) {
            AppPreferences.dock3divider = -1;
        }
   
        if ( orientation == -1 ) {
            if ( AppPreferences.dockingVerticalDivider )
                orientation = JSplitPane.HORIZONTAL_SPLIT;
            else
                orientation = JSplitPane.VERTICAL_SPLIT;
        }        
        
        int loc;
        int loc2;
        if (auto && AppPreferences.divider != -1) {
            loc = AppPreferences.divider;
            loc2 = AppPreferences.divider2;
        } else {   
            // removing from tab view      
            loc = secondSplitPane.getDividerLocation();
            loc2 = mainSplitPane.getDividerLocation();             
        }                
        
        JTabbedPane tab = getTabView().getTabbedPane();
        Component lcomp = tab.getComponentAt(k);
        if ( lcomp == null )
            return;
        
        Icon icon = tab.getIconAt(k);
        String title = tab.getToolTipTextAt(k);
        tab.removeTabAt(k);
  
        GridPanel panel = new GridPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(1,0,0,1));
        Color borderFontColor;
        if (AppPreferences.foreground == Color.black.getRGB()) {
            borderFontColor = Color.black;
        } else {
            borderFontColor = Color.white;
        }         

        if ( AppPreferences.alpha != -1 ) {
            panel.setOpaque(false);
            panel.setGrid(true);
            panel.setTransparent(true);
            Color c = new Color(AppPreferences.background);
            Color color = new Color(c.getRed(),c.getGreen(),c.getBlue(),AppPreferences.alpha);       
            panel.setBackground(color);
            panels.add(panel);            
        } else {
            panel.setOpaque(true);
            panel.setGrid(AppPreferences.backGrid);
            if ( AppPreferences.backGrid && AppPreferences.background != 0 )
                panel.setBackground(new Color(AppPreferences.background));
            else           
                panel.setBackground(getMainPanelBackgroundColor());     
        }
        
        panel.setLayout(new BorderLayout());
        panel.add(lcomp,BorderLayout.CENTER);                

        // With no separate frame, tview sits in a split pane. Otherwise jf's content pane holds
        // the TabView as child 0, and that child is replaced by the wrapper.
        if ( jf == null ) {
            // at least the tab view of projects must exist
            JSplitPane vparent = (JSplitPane)tview.getParent();
            JComponent vcomp = (JComponent)vparent.getLeftComponent(); 
            int i = 0;
            // i == 1 records that the TabView was on the left.
            if ( vcomp instanceof TabView ) { // vs ProjectView
                i = 1;
            }
            splitDockThree = createJSplitPane(tview, panel, orientation);

            // need to check the split pane
            if ( i == 1 ) {
                vparent.setLeftComponent(splitDockThree);
            } else {
                vparent.setRightComponent(splitDockThree);
            }
        } else {
            JComponent vparent = (JComponent)jf.getContentPane();
            vparent.remove(0);    
            splitDockThree = createJSplitPane(tview, panel, orientation);
            vparent.add(splitDockThree,BorderLayout.CENTER);
        }


        JButton rem = new JButton(title);
        rem.setName(title);
        rem.setFont(rem.getFont().deriveFont(Font.BOLD));
        rem.setForeground(borderFontColor);
        rem.setHorizontalTextPosition(SwingConstants.LEFT);
        rem.setHorizontalAlignment(SwingConstants.RIGHT);
        rem.setIconTextGap(8);
        rem.setOpaque(false);
        rem.setContentAreaFilled(false);
        rem.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));
        rem.setIcon(icon);
        rem.setRolloverEnabled(true);
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE, rem.getFont().getSize(), rem.getForeground());
        rem.setRolloverIcon(ficon);      
        rem.setToolTipText(java.util.ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("UNDOCK") + " " + title);
        rem.addActionListener(new ActionListener() {           
            @Override
            public void actionPerformed(ActionEvent e) {
                if ( splitDockThree == null )
                    return;     
                int loc = secondSplitPane.getDividerLocation();
                int loc2 = -1;
                if ( mainSplitPane != null )
                    loc2 = mainSplitPane.getDividerLocation();                  
                JButton rem = (JButton)e.getSource();
                // click on close
                JComponent rcomp = (JComponent)splitDockThree.getRightComponent();
                if (AppPreferences.alpha != -1 && rcomp instanceof GridPanel) {
                    panels.remove(rcomp);
                }                
                Component panel = rcomp.getComponent(0);
                Component lcomp = splitDockThree.getLeftComponent();
                if ( jf == null ) {
                    JSplitPane vparent = (JSplitPane)splitDockThree.getParent();
                    // A wrapper already detached from any parent has nothing to re-parent.
                    if ( vparent != null ) {
                        vparent.remove(splitDockThree);
                        if ( vparent.getRightComponent() == null )
                            vparent.setRightComponent(lcomp);
                        else if (vparent.getLeftComponent() == null)
                            vparent.setLeftComponent(lcomp);
                    }
                } else {
                    // put the tab view back into the frame
                    JComponent vparent = (JComponent)jf.getContentPane();
                    // The frame's content pane gets the TabView back as child 0.
                    vparent.remove(0);
                    vparent.add(getTabView(), BorderLayout.CENTER);
                }
                // reset columns
                JTabbedPane tab = getTabView().getTabbedPane();
                int i = tab.getTabCount();
                String title = rem.getName();
                if ( title.length() > 20 )
                    title = title.substring(0, 20) + "...";

                tab.insertTab(title, rem.getIcon(), panel,  rem.getName(), i);
                // the first is embedded into the view
                if ( i == 0 ) {
                    getTabView().add(tab, BorderLayout.CENTER);
                }
                
                getTabView().selectTab(rem.getName());
                splitDockThree = null;
                dockingButton3 = null;     
                if ( mainSplitPane != null )
                    mainSplitPane.setDividerLocation(loc2);       
                secondSplitPane.setDividerLocation(loc);
                validate();
                repaint();               
            }
        });

        dockingButton3 = rem;        
        panel.add(rem,BorderLayout.NORTH);

        validate();
        repaint();    
        
        mainSplitPane.setDividerLocation(loc2);
        if ( lcomp instanceof JSplitPane ) {
            JSplitPane sp = (JSplitPane)lcomp;
            sp.setDividerLocation(0.5); 
        }            
        splitDockThree.setResizeWeight(0.5);

        if ( AppPreferences.dock3divider != -1 ) {
            splitDockThree.setDividerLocation(AppPreferences.dock3divider);
        } else {
            splitDockThree.setDividerLocation(0.5);
        }        
        
        // Deferred so it runs after the pending layout; loc is assigned once on each path, so the
        // Runnable can capture it as effectively final.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                secondSplitPane.setDividerLocation(loc);
            }
        });
    }

    
    /**
     * The drop point is tested in this order: target pane, source pane, tab pane, project pane.
     * The first area that contains it wins. Nothing happens if no tab is selected (-1) or if no
     * area contains the point.
     */
    public void dropAndDock(GhostGlassPane ghostPane, Point point) {
        Point targetPoint = SwingUtilities.convertPoint(ghostPane, point, getTargetPane());
        Rectangle r1 = getTargetPane().getBounds();
        if (r1.contains(targetPoint)){
            int i = getTabView().getTabbedPane().getSelectedIndex();
            if (i != -1)
                dockToSegmentsView(i, -1, false);
        } else {
            targetPoint = SwingUtilities.convertPoint(ghostPane, point, getSourcePane());
            Rectangle r2 = getSourcePane().getBounds();
            if (r2.contains(targetPoint)){
                int i = getTabView().getTabbedPane().getSelectedIndex();
                if (i != -1)
                    dockToSegmentsView(i, -1, false);
            } else {
                targetPoint = SwingUtilities.convertPoint(ghostPane, point, getTabView().getTabbedPane());
                Rectangle r3 = getTabView().getTabbedPane().getBounds();
                if (r3.contains(targetPoint)){
                    int i = getTabView().getTabbedPane().getSelectedIndex();
                    if (i != -1)
                        dockToTabsView(i, -1, false);
                } else {
                    targetPoint = SwingUtilities.convertPoint(ghostPane, point, getProjectView().getProjectPane());
                    Rectangle r4 = getProjectView().getProjectPane().getBounds();
                    if (r4.contains(targetPoint)){
                        int i = getTabView().getTabbedPane().getSelectedIndex();
                        if (i != -1)
                            dockToGridView(i, -1, false);
                    }
                }
            }
        }
    }

    /**
     * Each existing docking button is clicked in this fixed order, and missing buttons are
     * skipped.
     */
    public void undockAllTabs() {
        if (dockingButton6 != null)
            dockingButton6.doClick();
        if (dockingButton1 != null)
            dockingButton1.doClick();
        if (dockingButton3 != null)
            dockingButton3.doClick();
        if (dockingButton4 != null)
            dockingButton4.doClick();
        if (dockingButton5 != null)
            dockingButton5.doClick();
        if (dockingButton2 != null)
            dockingButton2.doClick();
        
        repaint();        
    }
    
    String getDockName1(){
        if (dockingButton1 != null)
            return dockingButton1.getName();
        else
            return null;
    }
    
    String getDockName2(){
        if (dockingButton2 != null)
            return dockingButton2.getName();
        else
            return null;
    }
    
    String getDockName3(){
        if (dockingButton3 != null)
            return dockingButton3.getName();
        else
            return null;
    }
    
    String getDockName4(){
        if (dockingButton4 != null)
            return dockingButton4.getName();
        else
            return null;
    }
     
    String getDockName5(){
        if (dockingButton5 != null)
            return dockingButton5.getName();
        else
            return null;
    }
     
    String getDockName6(){
        if (dockingButton6 != null)
            return dockingButton6.getName();
        else
            return null;
    }
    
    /**
     * Float the tab component into the frame.
     * 
     * @param k     The index of the tab to float.
     */
    void floatTab(final int k, int[] dim) {
        // Moves tab k into its own frame. The tab's resource is recorded as floating, and the
        // resource pane is cleared. The frame's name and title are the tab's tooltip text, which
        // closeFloatingFrame matches on.
        final TabView tview = getTabView();
        final JTabbedPane jTab = tview.getTabbedPane();
        final Component comp = jTab.getComponentAt(k);
        final Icon icon = jTab.getIconAt(k);
        final String title = jTab.getToolTipTextAt(k);
        
        if (comp instanceof JComponent) {
            JComponent jcomp = (JComponent) comp;
            Object o = jcomp.getClientProperty("resource");
            if (o != null && o instanceof Resource) {
                    Resource res = (Resource)o;
                    if (floatingResources == null) {
                        floatingResources = new ArrayList(2);
                    }
                    floatingResources.add(res);
                    // Clear the resource pane
                    getResourceView().setDefaultResource(null);
            }
        }        
        // Captured before removeTabAt, because after removal index k refers to a different tab or
        // to none.
        String name = jTab.getToolTipTextAt(k);

        jTab.removeTabAt(k);
        final JFrame floatFrame = new JFrame();
        floatFrame.setName(name);
        GridPanel panel = new GridPanel();
        boolean transparentPanel = false;
        // alpha of -1 turns transparency off. Web panes never get the transparent panel.
        if (AppPreferences.alpha != -1 && !(comp instanceof WebPane)) {
            transparentPanel = true;
            panel.setTransparent(true);
            if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
                // A background image is applied only if the file exists. A failure is logged, and
                // the frame still opens.
                try {
                    File imFile = new File(AppPreferences.tBackgroundIm);
                    if(imFile.exists()) {
                        panel.setImage(imFile.toURI().toURL());
                    }
                } catch (MalformedURLException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } 
        if (AppPreferences.tbackground2 != 0) {
            panel.setBackground(getMainPanelBackgroundColor());  
        }
        
        if (!transparentPanel) {
            floatFrame.setContentPane(panel);
            floatFrame.getContentPane().setLayout(new BorderLayout());
            floatFrame.getContentPane().add(comp, BorderLayout.CENTER);
        } else {
            GridPanel panel2 = new GridPanel();
            panel2.setBorder(new EmptyBorder(0,0,0,0));
            panel2.setOpaque(false);
            panel2.setGrid(true);
            panel2.setTransparent(true);

            // Keeps the RGB of tbackground2 and replaces its alpha with the preference. For
            // example, 0xFF8000 with alpha 128 gives (255,128,0,128).
            Color c = new Color(AppPreferences.tbackground2);
            Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
            panel2.setBackground(color); 
           
            panel2.setLayout(new BorderLayout());
            panel2.add(comp, BorderLayout.CENTER);
                      
            // The wrapper is tracked in panels so other code can reach the transparent panels. The
            // close listener removes it again.
            panels.add(panel2);
            
            floatFrame.setContentPane(panel);
            floatFrame.getContentPane().setLayout(new BorderLayout());
            floatFrame.getContentPane().add(panel2, BorderLayout.CENTER);
        }
          
        floatFrame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent evt) {
                if (comp != null && comp instanceof JComponent) {
                    JComponent jcomp = (JComponent) comp;
                    Object o = jcomp.getClientProperty("resource");
                    if (o != null && o instanceof Resource) {
                            Resource res = (Resource)o;
                            if (floatingResources != null) {
                                floatingResources.remove(res);
                            }
                    }
                    
                    // This must run before addTab below. While comp is still inside the floating
                    // frame its parent is the panel2 wrapper. Once the tab is re-added, comp is
                    // reparented and the wrapper can no longer be found.
                    if (AppPreferences.alpha != -1 && !(comp instanceof WebPane)) {
                        Component c = comp.getParent();
                        if (c instanceof GridPanel) {
                            GridPanel transPanel = (GridPanel) c;
                            panels.remove(transPanel);
                        } 
                    }
                }
                
                JTabbedPane jTab = getTabView().getTabbedPane();                
                // The tab returns at the end of the tab pane, not at its old index, and is then
                // selected by title.
                jTab.addTab(title, icon, comp, name);
                getTabView().selectTab(title);
                JFrame frame = (JFrame) evt.getSource();
                if (floatingFrames != null)
                    floatingFrames.remove(frame);
            }
        });
        
        floatFrame.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
            }
        });
        // dim holds x, y, width, height and must have at least four entries. -1 in a pair falls
        // back to the component's current size or the tab pane's screen position.
        // getLocationOnScreen requires the tab pane to be showing.
        if (dim != null) {
            int x = dim[0];
            int y = dim[1];
            int w = dim[2];
            int h = dim[3];
            if (w != -1 && h != -1) 
                floatFrame.setSize(new Dimension(w, h));
            else
                floatFrame.setSize(new Dimension(comp.getWidth(), comp.getHeight()));
            if (x != -1 && y != -1)
                floatFrame.setLocation(x, y);
            else 
                floatFrame.setLocation(jTab.getLocationOnScreen());
        } else { 
            floatFrame.setSize(new Dimension(comp.getWidth(), comp.getHeight()));
            floatFrame.setLocation(jTab.getLocationOnScreen());
        }
        floatFrame.setTitle(title);        
        floatFrame.setVisible(true);
        validate();
        if (floatingFrames == null)
            floatingFrames = new ArrayList(2);
        floatingFrames.add(floatFrame);
    } 
    
    /**
     * Shows comp in a new floating frame named by title. Closing the frame only forgets its
     * resource and frame; nothing is re-docked.
     */
    public void floatComponent(final Component comp, String title, int[] dim) {
        final JFrame floatFrame = new JFrame();
        floatFrame.setName(title);
        GridPanel pane = new GridPanel();
        if (AppPreferences.alpha != -1) {
            pane.setTransparent(true);
            if (AppPreferences.tBackgroundIm != null && AppPreferences.tBackgroundIm.length() > 0) {
                try {
                    File imFile = new File(AppPreferences.tBackgroundIm);
                    if(imFile.exists()) {
                        pane.setImage(imFile.toURI().toURL());
                    }
                } catch (MalformedURLException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MainView.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } 
        if (AppPreferences.tbackground2 != 0) {
            pane.setBackground(getMainPanelBackgroundColor());  
        }
        floatFrame.setContentPane(pane);        
        floatFrame.getContentPane().setLayout(new BorderLayout());
        
        floatFrame.getContentPane().add(comp, BorderLayout.CENTER);
               
        floatFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                if (comp != null && comp instanceof JComponent) {
                    JComponent jcomp = (JComponent) comp;
                    Object o = jcomp.getClientProperty("resource");
                    if (o != null && o instanceof Resource) {
                            Resource res = (Resource)o;
                            if (floatingResources != null) {
                                floatingResources.remove(res);
                            }
                    }
                }
                JFrame frame = (JFrame) evt.getSource();
                if (floatingFrames != null)
                    floatingFrames.remove(frame);
            }
        });
        
        floatFrame.addWindowFocusListener(new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
            }

            public void windowLostFocus(WindowEvent e) {
            }
        });
        if (dim != null) {
            int x = dim[0];
            int y = dim[1];
            int w = dim[2];
            int h = dim[3];
            if (w != -1 && h != -1) 
                floatFrame.setSize(new Dimension(w, h));
            else
                floatFrame.setSize(new Dimension(comp.getWidth(), comp.getHeight()));
            // The x is derived from widths alone, and y is the main window's top. For example, a
            // 900-wide main window and a 600-wide frame give x = 150.
            if (x != -1 && y != -1)
                floatFrame.setLocation(x, y);
            else {
                Dimension frmSize = getSize();        
                Point loc = getLocationOnScreen();
                floatFrame.setLocation((frmSize.width - floatFrame.getSize().width) / 2, loc.y);
            }
        } else { 
            // Without stored bounds the frame is two thirds of the main window's size. For
            // example, 900x600 gives 600x400.
            Dimension frmSize = getSize();        
            Point loc = getLocationOnScreen();
            floatFrame.setSize(new Dimension(frmSize.width * 2 /3, frmSize.height * 2/3));
            floatFrame.setLocation((frmSize.width - floatFrame.getSize().width) / 2, loc.y);
        }
        floatFrame.setTitle(title);     
        floatFrame.setVisible(true);
        validate();
        if (floatingFrames == null)
            floatingFrames = new ArrayList(2);
        floatingFrames.add(floatFrame);
    }
    
    ArrayList getFloatingResources() {
        return floatingResources;
    }
    
    /**
     * Closes the first floating frame whose name equals name. Returns false when the list is null
     * or has no match.
     */
    public boolean closeFloatingFrame(String name) {
        if (floatingFrames != null) {
            Iterator iterator = floatingFrames.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next instanceof JFrame) {
                    JFrame fr = (JFrame) next;
                    String fname = fr.getName();
                    if (fname != null && fname.equals(name)) {
                        // The event names this main window as its source, so the close listener's
                        // own removal finds nothing. The iterator.remove() below is what drops the
                        // frame from the list.
                        fr.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                        iterator.remove();  
                        return true;
                    }
                }
            }
        }
        return false;
    }
    public void closeFloatingFrames() {
        if (floatingFrames != null) {
            // Saves each titled frame's bounds as "title:x,y,w,h", joined by '|'. For example,
            // "A:10,20,400,300|B:0,0,640,480". The field order matches the int[] dim read by
            // floatTab and floatComponent. Frames with a null title are still closed but not
            // recorded.
            StringBuilder sb = new StringBuilder();
            Iterator iterator = floatingFrames.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (next instanceof JFrame) {
                    JFrame fr = (JFrame) next;
                    String title = fr.getTitle();
                    int x = fr.getX();
                    int y = fr.getY();
                    int w = fr.getWidth();
                    int h = fr.getHeight();
                    if (title != null) {
                        if (sb.length() > 0) 
                            sb.append('|');
                        sb.append(title);
                        sb.append(':');
                        sb.append(x);
                        sb.append(',');
                        sb.append(y);
                        sb.append(',');
                        sb.append(w);
                        sb.append(',');
                        sb.append(h);
                    }
                    // As in closeFloatingFrame, the listener cannot remove this frame because the
                    // source is this window. The clear() after the loop empties the list instead.
                    fr.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                }
            }
            AppPreferences.autoFloat = sb.toString();
            floatingFrames.clear();
        }
    }
    
    private void reverseTargetSegmentToolbar() {
        // The preference is flipped first, and the toolbar is placed to match the new value.
        // Adding to a BorderLayout region moves the bar there. The alignment bar always goes to
        // the opposite edge.
        AppPreferences.targetToolbarPosition=!AppPreferences.targetToolbarPosition;

        if (AppPreferences.targetToolbarPosition) {
            targetview.add(targetview.getToolBar(), BorderLayout.NORTH);
            JToolBar abar = getTabView().getAlignmentBar();
            if (abar != null)
                targetview.add(abar, BorderLayout.SOUTH);
        } else {
            targetview.add(targetview.getToolBar(), BorderLayout.SOUTH);
            JToolBar abar = getTabView().getAlignmentBar();
            if (abar != null)
                targetview.add(abar, BorderLayout.NORTH);
        }
        targetview.revalidate();
        targetview.repaint();
    }
    
    private void reverseSourceSegmentToolbar() {
        
        // The preference is flipped first, and the toolbar is placed to match the new value.
        AppPreferences.sourceToolbarPosition=!AppPreferences.sourceToolbarPosition;
        if (AppPreferences.sourceToolbarPosition)
            sourceview.add(sourceview.getToolBar(), BorderLayout.NORTH);
        else
            sourceview.add(sourceview.getToolBar(), BorderLayout.SOUTH);
        sourceview.revalidate();
        sourceview.repaint();
    }
    
    /**
     * -1 means not yet counted.
     */
    private int sourceCharsLength=-1;
    private int targetCharsLength=-1;
   
    void resetCharacterCount() {
        sourceCharsLength=-1;
        targetCharsLength=-1;
        statusLabel.setText("");
    }
   
    /**
     * A single-character change (len 1) only adjusts the target count, and only when a full count
     * is already known. Anything else triggers a full recount of both panes. The work runs later
     * on the event thread, so the pane text already includes the edit.
     */
    void countTagPos(final int len, final boolean removed) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (len==1 && targetCharsLength!=-1) {
                    if (!removed)
                        targetCharsLength++;
                    else
                        targetCharsLength--;
                                        
                } else {
                    String source = getSourcePane().getText();           
                    String target = getTargetPane().getText();
                    sourceCharsLength = XMLHelper.countCharacters(source);
                    targetCharsLength = XMLHelper.countCharacters(target);
                }
                
                // Shows "source:target", for example "120:98". It is blank when neither count is
                // positive.
                if (sourceCharsLength > 0 || targetCharsLength > 0) {  
                    StringBuilder sb = new StringBuilder();
                    sb.append(Integer.toString(sourceCharsLength));
                    sb.append(":");
                    sb.append(Integer.toString(targetCharsLength));
                    statusLabel.setText(sb.toString());
                } else
                    statusLabel.setText("");
            }
        });
    }
    
    public void resetSegmentsFilter() {
        if (filterSearch != null && filterSearch.isSelected())
            filterSearch.setSelected(false);
    }

    /**
     * Unlike resetSegmentsFilter, this and isSegmentsFilterSet require filterSearch to be
     * non-null.
     */
    public void setSegmentsFilter() {
        if (!filterSearch.isSelected())
            filterSearch.setSelected(true);
    }

    public boolean isSegmentsFilterSet() {
        return filterSearch.isSelected();
    }

    
    public JFrame getExtendedFrame() {
        return jf;
    }
    
    /**
     * The boxes are checked in order 1, 2, 3, and the first selected box wins. Its "resource"
     * client property must be a Resource, or the cast fails.
     */
    Resource getActiveResource() {
        if (dockingBox1 != null && dockingBox1.isSelected()) {
            Resource r =(Resource)dockingBox1.getClientProperty("resource");
            return r;
        }
        if (dockingBox2 != null && dockingBox2.isSelected()) {
            Resource r =(Resource)dockingBox2.getClientProperty("resource");
            return r;
        }
        if (dockingBox3 != null && dockingBox3.isSelected()) {
            Resource r =(Resource)dockingBox3.getClientProperty("resource");
            return r;
        }
        return null;
    }
    /**
     * The listener is created lazily and registered once. Removing it clears the field, so the
     * next call creates and registers a new one.
     */
    public TransparentBackgroundListener getTransparentBackgroundListener() {
        if (tbl == null) {
            tbl = new TransparentBackgroundListener(this);
            addWindowFocusListener(tbl);
        }
        return tbl;
    }
    public void removeTransparentBackgroundListener() {        
        if (tbl != null) {
            removeWindowFocusListener(tbl);
            tbl = null;
        }
    }
    /**
     * Walks the component tree recursively. Each JTextPane is assumed to sit in a JViewport inside
     * a JScrollPane; otherwise the casts fail. Its viewport is replaced with a watermark viewport
     * that carries the image.
     */
    private void setTextPanesImageBackground(Component[] comps, URL url) {
            for (int i=0; i<comps.length; i++) {
                Component comp = comps[i];
                if (comp instanceof JComponent) {
                    JComponent jComponent = (JComponent) comp;
                    if (jComponent instanceof JTextPane) {
                        JTextPane tcomp = (JTextPane) jComponent;                        
                        JViewport vp = (JViewport)tcomp.getParent();
                        JScrollPane scroll = (JScrollPane)vp.getParent();
                        ScrollPaneWatermark viewport = new ScrollPaneWatermark();
                        viewport.setView(tcomp);
                        viewport.setOpaque(false);
                        scroll.setViewport(viewport);  
                        setBackgroudImage(url, viewport);                                               
                    } else {
                        Component[] compss = jComponent.getComponents();
                        if (compss != null)
                            setTextPanesImageBackground(compss, url);
                    }
                }
            }
    
    }  
    /**
     * With update set, this window and the extended frame are moved off-screen before the capture,
     * so the screenshot shows only what lies behind them. Both are moved back afterwards.
     */
    public void setDesktopBackground(boolean update) {
        try {
            Robot rbt = new Robot();  
            Toolkit tk = Toolkit.getDefaultToolkit();  
            Dimension d = tk.getScreenSize();  
            if (update) {                
                Point rlocation = null;                 
                Point loc = getLocation();
                setLocation(d.width, d.height);
                JFrame resFrame = getExtendedFrame();                
                if (resFrame != null) {
                    rlocation = resFrame.getLocation();  
                    resFrame.setLocation(d.width, d.height); 
                }  
                try {
                    // Gives the windows time to leave the screen before capturing.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                BufferedImage background = rbt.createScreenCapture(new Rectangle(0, 0, (int)d.getWidth(), (int)d.getHeight()));  
                mainPanel.setImage(background);
                 
                if (resFrame != null) {
                    // The extended frame's content pane must be a GridPanel.
                    GridPanel panel = (GridPanel) resFrame.getContentPane();
                    panel.setImage(background);
                    panel.repaint();
                }
                mainPanel.repaint();                 
                setLocation(loc); 
                if (rlocation != null)
                    resFrame.setLocation(rlocation); 
                getTargetPane().requestFocusInWindow();
            } else {  
                BufferedImage background = rbt.createScreenCapture(new Rectangle(0, 0, (int)d.getWidth(), (int)d.getHeight()));  
                mainPanel.setImage(background);                 
            }
        } catch (Exception ex) {  
            ex.printStackTrace();  
        }         
    }
    public ArrayList getPanels() {
        return panels;
    }
    
    public Color getMainPanelBackgroundColor() {
        return panelBackgroundColor;
    }
    public Color getMainPanelForegroundColor() {
        return panelForegroundColor;
    }
     
    /**
     * Binds plain Tab on each pane to move focus to the other one; Shift+Tab is not touched. With
     * b false, both the key binding and the "tab" action are removed from each pane.
     */
    public void setTabAsFocusTraversalKey(final JTextComponent sp, final JTextComponent tp, boolean b) {
        if (b) {
            InputMap iMap = sp.getInputMap();
            ActionMap aMap = sp.getActionMap();
            String tab = "tab";
            iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tab);
            aMap.put(tab, new AbstractAction() {
                public void actionPerformed(ActionEvent arg0) {
                    tp.requestFocusInWindow();
                    
                }
            });
            
            iMap = tp.getInputMap();
            aMap = tp.getActionMap();
            tab = "tab";
            iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), tab);
            aMap.put(tab, new AbstractAction() {
                public void actionPerformed(ActionEvent arg0) {
                    sp.requestFocusInWindow();
                    
                }
            });
        } else {
            // Remove tab as Focus support
            InputMap iMap = sp.getInputMap();
            ActionMap aMap = sp.getActionMap();
            String tab = "tab";
            iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            aMap.remove(tab);
            iMap = tp.getInputMap();
            aMap = tp.getActionMap();
            tab = "tab";
            iMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            aMap.remove(tab);
         }
    
    }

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
