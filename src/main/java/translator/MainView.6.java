package translator;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.plaf.basic.BasicSplitPaneUI;
import javax.swing.text.JTextComponent;
import translator.database.DatabaseView;
import translator.qa.QAView;
import translator.tmx.MemoryView;
import translator.ui.GridPanel;
import translator.ui.kodo.KodoProgressBarUI;

public class MainView extends javax.swing.JFrame {

    private JMenuBar menuBar;

    private GridPanel mainPanel;

    private JFrame jf;// the externalFrame

    private MatchBoard matchBoard;

    private GridPanel toolbars;

    private JToolBar searchBar;

    private JToolBar searchBar2;

    private JToolBar indexBar;

    private JToolBar contextToolBar;

    private JPanel savePanel;

    private JPanel pretranslatePanel;

    private JTextComponent focusedTextComp;

    private JMenuItem menuItemWindowDetached;

    private JMenuItem menuItemMerge;

    private JSplitPane mainSplitPane;

    private JSplitPane secondSplitPane;

    private JSplitPane editorsSplitPane;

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

    private Color panelBackgroundColor;

    private JMenu menuHelp;

    JCheckBoxMenuItem targetSegmentsOnly;

    private JLabel helpLabel;

    private GridPanel helpPanel;

    private JLabel statusLabel;

    private JLabel langPairLabel;
    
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

}
