package translator;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import translator.ui.GridPanel;

public class MainView extends JFrame {  
    private JMenuBar menuBar;
    private GridPanel mainPanel;
    private JCheckBoxMenuItem editorsOrientationView; 
    private JCheckBoxMenuItem menuEditorsLocation;     
    
    private JMenuItem menuItemMerge;
    
    private JSplitPane mainSplitPane;
    private JSplitPane secondSplitPane;    
    private JSplitPane editorsSplitPane;
    
    private TargetView targetview;
    private SourceView sourceview;
    
    private TabView tview;
    private ProjectView prview;
    
    private boolean fullscreen;
    private JCheckBoxMenuItem placeTabsItem;
    
    int menuHeight;
    Dimension dim;
    Point location;
    
    private static JButton exitFullscreenButton = null;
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
    
}
