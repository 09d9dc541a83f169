package translator;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.ResourceBundle;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;
import translator.ui.GridPanel;

public class MainView extends JFrame {

    private JFrame jf;
    private JSplitPane mainSplitPane;
    private JSplitPane secondSplitPane;
    private JSplitPane editorsSplitPane; 
    /**
     * Each of these is non-null exactly while a view is docked in its column.
     */
    JSplitPane splitDockOne;
    JSplitPane splitDockTwo;
    JSplitPane splitDockThree;
    private TabView tview;
    private ProjectView prview;
    private JButton dockingButton1;
    private JButton dockingButton3;
    private JButton dockingButton6;
    /**
     * While true, every resize of a docked split pane reapplies the saved divider.
     */
    public boolean launch = true;
    
    // background panels
    private ArrayList panels;
    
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
                        spane.setDividerLocation((double)0.5);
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
                        spane.setDividerLocation((double)0.5);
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
    
}
