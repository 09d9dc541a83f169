package translator;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;
import translator.browser.WebPane;
import translator.ui.GhostGlassPane;
import translator.ui.GridPanel;

/**
 * The main translator console that extends the JFrame class.
 */
public class MainView extends javax.swing.JFrame {
    private GridPanel mainPanel;
    private JFrame jf;
    private JCheckBoxMenuItem filterSearch;
    private TargetView targetview;
    private SourceView sourceview;
    private JCheckBox dockingBox1;
    private JCheckBox dockingBox2;
    private JCheckBox dockingBox3;
    private JButton dockingButton1;
    private JButton dockingButton2;
    private JButton dockingButton3;
    private JButton dockingButton4;
    private JButton dockingButton5;
    private JButton dockingButton6;
    private Color panelBackgroundColor;
    private Color panelForegroundColor;
    private ArrayList panels;
    private ArrayList floatingResources;
    private ArrayList floatingFrames;
    private JLabel statusLabel;
    Dimension dim;

    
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
            int x = (int) dim[0];
            int y = (int) dim[1];
            int w = (int) dim[2];
            int h = (int) dim[3];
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
            int x = (int) dim[0];
            int y = (int) dim[1];
            int w = (int) dim[2];
            int h = (int) dim[3];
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
    
    TransparentBackgroundListener tbl = null;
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
    
}
