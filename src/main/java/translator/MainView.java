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

 

}
