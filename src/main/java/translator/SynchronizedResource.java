/*
 * Pairs two open tabs of the main tabbed pane into one tab named "first - second". The object
 * behind each tab is kept in o1 and o2: a resource, else a memory, else null for a tab named
 * Matchboard. The two windows become the halves of a JSplitPane, or one window is shown alone when
 * only it exists. openResource picks the neighbouring tab or takes explicit indexes, builds the
 * split pane with a resize listener that rebalances dividers through setDividerLocation, and makes
 * this the resource view's default resource. The search, save, navigation and close methods then
 * act on whichever of o1 and o2 are Resource instances, and saves also reach Memory objects.
 * setMainView must be called before openResource, search or closeResource, since they all read
 * topui.
 */
package translator;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import translator.tmx.Memory;
import translator.translatables.TextDocument;
import translator.ui.GridPanel;

/**
 * The contents of two different resources shown simultaneously by either
 * vertical or horizontal split panel.  
 */

public class SynchronizedResource extends DefaultResource {
    /**
     * Main window that supplies the tab view, the resource view and the background colour; it is
     * null until setMainView is called.
     */
    MainView topui;
    /**
     * Object behind the first and second tab; it stays null for a Matchboard tab, so the
     * forwarding methods below act only on the halves that are Resource or Memory instances.
     */
    Object o1=null, o2=null;
    /**
     * Combined title "first - second"; search and closeResource also use it as the key to select
     * and remove this tab.
     */
    String name;
    /**
     * Split pane that holds both windows; it stays null when only one window or none was found,
     * which sends getOrientation and the component getters to their fallbacks.
     */
    JSplitPane mpanel;
    /**
     * These fields are set only when a single window is shown without a split pane, so the getters
     * can still return that window.
     */
    Component comp1,comp2;
        
    /** 
     * Open the selected tab together with its neighbour.
     * The neighbour is the next tab, or the previous one when the selected tab is the last.
     * The result is displayed in one tab named "first - second".
     */
    @Override
    public void openResource() {        
        // The selected tab is the first half; its object is looked up as a resource first, then as
        // a memory.
        TabView tview=topui.getTabView();                        
        o1=tview.getCurrentResource();
        //look for a memory
        if (o1 == null) o1 = tview.getCurrentMemory(); 
        // A tab with neither object is accepted only when it is named Matchboard; any other such
        // tab makes the method return before anything is built.
        if (o1 == null) { //look for a processor
          String n=tview.getCurrentName();
          if (n != null && n.equals("Matchboard"))
            ; 
          else return;
        }          
        JTabbedPane tab=tview.getTabbedPane();
        int i=tab.getSelectedIndex();		                   
        int count=tab.getTabCount();		            		            
        // With fewer than two tabs there is no neighbour to pair with.
        if (count < 2) return;
        Component comp1=tview.getCurrentWindow();
        String name1=tview.getCurrentName();		            
        // Neighbour index: the next tab, or the previous one when the first is the last; e.g. with
        // 4 tabs, index 3 gives j=2 and index 1 gives j=2.
        int j=-1;
        if (i == count-1) j=i-1;
        else j=i+1;		            			            
        // Selecting the neighbour makes the tab view report that tab's resource, window and name
        // through the same getters used above.
        tab.setSelectedIndex(j);
        o2=tview.getCurrentResource();
        //look for a memory
        if (o2 == null) o2 = tview.getCurrentMemory(); 
        if (o2 == null) { //look for a processor
          String n=tview.getCurrentName();
          if (n != null && n.equals("Matchboard"))
            ;
          else return;
        }          
        Component comp2=tview.getCurrentWindow();
        String name2=tview.getCurrentName();		            
        name=name1 + " - " + name2; //saved to draw a resource name in the tab //$NON-NLS-1$		            		            
        // Both windows exist, so they become the two halves of a new split pane.
        if (comp1 != null && comp2 != null) {
            mpanel=new JSplitPane();
            mpanel.setOpaque(false);			            

            // A BasicSplitPaneUI is installed so that its divider can get a matte border of half
            // the divider size on every side; e.g. a dividerSize of 8 gives a 4-pixel border in
            // the main background colour, darkened by 0.9.
            BasicSplitPaneUI ui = new BasicSplitPaneUI();
            mpanel.setUI(ui);
            int k=AppPreferences.dividerSize/2;                	
            ui.getDivider().setBorder(BorderFactory.createMatteBorder(k,k,k,k,GridPanel.darker(topui.getMainPanelBackgroundColor(),0.9)));
            mpanel.setBorder(BorderFactory.createEmptyBorder());            	                
            // When tabsVerticalDivider is false the windows are stacked top and bottom; when it is
            // true they sit side by side.
            if (!AppPreferences.tabsVerticalDivider)                 
                mpanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
            else                 
                mpanel.setOrientation(JSplitPane.HORIZONTAL_SPLIT);	                                
            mpanel.setDividerSize(AppPreferences.dividerSize); 
            // A resize weight of 0.5 shares any extra space evenly between the two halves.
            mpanel.setResizeWeight(0.5);


            mpanel.addContainerListener(new ContainerAdapter() {
                public void componendAdded(ContainerEvent e) {
                    JSplitPane spane=(JSplitPane)e.getComponent();	        		
                    setDividerLocation(spane,2);
                }
            });                
            // Each resize recomputes the dividers, so nested split panes keep their proportions as
            // the window changes size.
            mpanel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    JSplitPane spane=(JSplitPane)e.getComponent();
                    setDividerLocation(spane,2);
                }
            });
            // No tab.remove is needed in this branch, because adding each window to the split pane
            // takes it out of its old parent, the tabbed pane.
            tview.addTab(this,name,mpanel);			                
            mpanel.setTopComponent(comp1);			            	
            mpanel.setBottomComponent(comp2);	
        }
        else if (comp1 != null) { //we choose only one tab
        	// The indexes are removed before addTab runs, so i and j still refer to the original
        	// tabs.
        	tab.remove(j); //close the second tab			            	
        	tview.addTab(this,name,comp1);
            // The window is remembered because there is no split pane to ask for it later.
            this.comp1=comp1;
        }
        else if (comp2 != null) { //second window is chosen only
        	tab.remove(i); //close the first tab	
        	tview.addTab(this,name,comp2);
            this.comp2=comp2;
        }
        else { //no windows
        	// The removal order keeps the indexes valid. When i is the last tab, j is i-1, so
        	// removing i first leaves j in place; otherwise j is i+1 and goes first. E.g. with 3
        	// tabs and i=2, tab 2 is removed, then tab 1.
        	if (i == count-1) {
        		tab.remove(i); //close the first tab
        		tab.remove(j); //close the second tab		            			            		           
        	}
         	else {
         		tab.remove(j); //close the second tab		            		            		
        		tab.remove(i); //close the first tab		            		            			           
        	}	
        	// A tab with no component still registers this object under the combined name.
        	tview.addTab(this,name,null);            
        }
          
        // Making this the resource view's default resource points later commands at this pair
        // rather than at the single tabs.
        ResourceView rview=topui.getResourceView();
        rview.setDefaultResource(this);
        tview.validate();	     
           
    }

    /** 
     * The implementation is similar to the one above and appended with the parameters
     * referring to the actual tab positions in the tabbed pane
     * and the split orientation (-1 to use the preferences). 
     */
    public void openResource(int tab1, int tab2, int orientation) {    
        TabView tview=topui.getTabView();
        JTabbedPane tab=tview.getTabbedPane();
        // Unlike the no-argument form, both tabs are chosen by index and need not be adjacent;
        // tab1 becomes the top or left half.
        tab.setSelectedIndex(tab1);
        o1=tview.getCurrentResource();
        //look for a memory
        if (o1 == null) o1 = tview.getCurrentMemory(); 
        if (o1 == null) { //look for a processor
          String n=tview.getCurrentName();
          if (n != null && n.equals("Matchboard"))
            ; 
          else return;
        }         
        int count=tab.getTabCount();                        
        // The tab count is checked only after tab1 has been selected; with fewer than two tabs
        // there is nothing to pair.
        if (count < 2) return;
        Component comp1=tview.getCurrentWindow();
        String name1=tview.getCurrentName();                                    
        tab.setSelectedIndex(tab2);
        o2=tview.getCurrentResource();
        //look for a memory
        if (o2 == null) o2 = tview.getCurrentMemory(); 
        if (o2 == null) { //look for a processor
          String n=tview.getCurrentName();
          if (n != null && n.equals("Matchboard"))
            ; 
          else return;
        }               
        Component comp2=tview.getCurrentWindow();
        String name2=tview.getCurrentName();                        
        name=name1+" - "+name2;  //$NON-NLS-1$		            		            
        if (comp1 != null && comp2 != null) {
            mpanel=new JSplitPane();		            
            mpanel.setOpaque(false);			            
            BasicSplitPaneUI ui = new BasicSplitPaneUI();
            mpanel.setUI(ui);
            int k=AppPreferences.dividerSize/2;                	
            ui.getDivider().setBorder(BorderFactory.createMatteBorder(k,k,k,k,GridPanel.darker(topui.getMainPanelBackgroundColor(),0.9)));
            mpanel.setBorder(BorderFactory.createEmptyBorder());            	            	
            // A JSplitPane orientation constant is used as given; -1 falls back to the
            // tabsVerticalDivider preference, as in openResource().
            if (orientation != -1)
                mpanel.setOrientation(orientation);
            else {
                if (!AppPreferences.tabsVerticalDivider) 
                    mpanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
                else 
                    mpanel.setOrientation(JSplitPane.HORIZONTAL_SPLIT); 
            }
            mpanel.setDividerSize(AppPreferences.dividerSize); 
            mpanel.setResizeWeight(0.5);

            mpanel.addContainerListener(new ContainerAdapter() {
                public void componendAdded(ContainerEvent e) {
                    JSplitPane spane=(JSplitPane)e.getComponent();	        		
                    setDividerLocation(spane,2);
                }
            });                
            mpanel.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    JSplitPane spane=(JSplitPane)e.getComponent();
                    setDividerLocation(spane,2);
                }
            });
            tview.addTab(this,name,mpanel);			                
            mpanel.setTopComponent(comp1);			            	
            mpanel.setBottomComponent(comp2);	
        }
        else if (comp1 != null) { 
            tab.remove(tab2); //close the second tab
            tview.addTab(this,name,comp1);
            this.comp1=comp1;
        }
        else if (comp2 != null) {
            tab.remove(tab1); //close the first tab
            tview.addTab(this,name,comp2);                    
            this.comp2=comp2;
        }
        else { //no windows
            // The higher index is removed first, so the removal does not shift the lower index.
            if (tab1 > tab2) {
                tab.remove(tab1); //close the first tab
                tab.remove(tab2); //close the second tab
            }
            else {
                tab.remove(tab2); //close the second tab		
                tab.remove(tab1); //close the first tab                    
            }	
            tview.addTab(this,name,null);			            	
        }
          
        ResourceView rview=topui.getResourceView();
        rview.setDefaultResource(this);
        tview.validate();		        
    }
     
    @Override
    public void setMainView(MainView mv) {topui=mv;}

    private void setDivider(Component comp) {
        if (comp instanceof JSplitPane) {
            JSplitPane spane=(JSplitPane)comp;
            spane.setDividerLocation(0.5);
            Component lcomp=spane.getLeftComponent();
            setDivider(lcomp);
            Component rcomp=spane.getRightComponent();
            setDivider(rcomp);
        }
    }		    
   
    ///Advanced calculation of divider localisation
    private int setDividerLocation(JSplitPane spane,int comps) {	
        // Works bottom-up: nested split panes are balanced first and return a window count, and
        // this pane's divider is then set from that count; comps is the count for a pane of two
        // plain windows, and callers pass 2.
        double divloc = 0.5;
        JSplitPane spane2=null,spane3=null;
        Component top=spane.getTopComponent();
        if (top != null && top instanceof JSplitPane)
            spane2=(JSplitPane)top;
        Component bottom=spane.getBottomComponent();
        if (bottom != null && bottom instanceof JSplitPane)
            spane3=(JSplitPane)bottom;   
        int level=comps;
        // Each child is given the starting count level, not the running total, so the two sides
        // are counted independently.
        if (spane2 != null) {		        	
            comps=setDividerLocation(spane2,level);	        	         	
        }
        if (spane3 != null) {		        	
            comps=setDividerLocation(spane3,level);	        	         	
        }
        // When both sides are nested the divider stays in the middle, and the count returned is
        // the bottom child's count plus one.
        if (spane2 != null && spane3 != null) {
            divloc=0.5;	        	
            comps++;
        }
        else if (spane2 != null && spane3 == null) {
            // Only the top side is nested, so the top gets (n-1)/n of the space. E.g. a top child
            // holding two windows returns 2, n becomes 3, and the divider goes to about 0.67.
            comps++;
            divloc=1-(1.0/(double)comps);			        
        }
        else if (spane2 == null && spane3 != null) {
            // Only the bottom side is nested, so the top window gets 1/n of the space, e.g. 1/3
            // when the bottom child holds two windows.
            comps++;
            divloc=1/(double)comps;
         }

        // A proportional divider location has no visible effect until the pane is on screen and
        // sized, which is why the resize listener reapplies it.
        spane.setDividerLocation(divloc);	       				        			       

        return comps;
    }
    
    /**
     * Returns -1 when no split pane exists, the same value that openResource(int,int,int) reads as
     * "use the preferences".
     */
    public int getOrientation() {
        if (mpanel != null) return mpanel.getOrientation();
        else
          return -1;
    }              
               
    //Change orientation of a splitpane and all its children.
    public void changeOrientation(JSplitPane spane) {
       // A null argument starts at this object's own split pane; recursive calls pass the nested
       // panes.
       if (spane == null)
           spane=mpanel;
       // Nested panes are converted depth-first, before their parent; a pane already in the
       // preferred orientation keeps both its orientation and its divider.
       if (spane != null) {	        	
            JSplitPane spane2 = null, spane3 = null;
            Component top=spane.getTopComponent();
            if (top != null && top instanceof JSplitPane) {
                spane2 = (JSplitPane)top;
                changeOrientation(spane2);
            }
            Component bottom=spane.getBottomComponent();
            if (bottom != null && bottom instanceof JSplitPane) {
                spane3 = (JSplitPane)bottom;
                changeOrientation(spane3);
            }
            int i=spane.getOrientation(); 
            if (!AppPreferences.tabsVerticalDivider) {
                if (i != JSplitPane.VERTICAL_SPLIT) {
                    spane.setOrientation(JSplitPane.VERTICAL_SPLIT);			                	
                    // The divider is recomputed from the window counts because its old position
                    // was measured along the other axis.
                    setDividerLocation(spane,2);
                }
            }
            else {
                if (i != JSplitPane.HORIZONTAL_SPLIT) {
                    spane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);	
                    setDividerLocation(spane,2);
                }
            }
       } 
    }	    
    
    /**
     * Without a split pane this returns the single window kept by openResource; it is null when
     * only the other window, or neither, was kept.
     */
    public Component getLeftComponent() {
		if (mpanel != null)
			return mpanel.getLeftComponent();
		else
			return comp1;
	}
    
    /**
     * Mirrors getLeftComponent, using comp2 as the fallback.
     */
    public Component getRightComponent() {
		if (mpanel != null)
			return mpanel.getRightComponent();
		else
			return comp2;
	}
    
    public Object getLeftResource() {return o1;}
    
    public Object getRightResource() {return o2;}
    
    public String getName() {return name;}
    
    /**
     * Invokes a search routine in two objects given the key and the replacement string.
     * Only the objects that are resources are searched.
     * @param key
     * @param replace the replacement string may be null
     */
    @Override
    public void search(String key, String replace) {
        // TextDocument resources are searched only when the find mode is 1; any other Resource is
        // searched whatever the mode, and memories and Matchboard are never searched.
        ResourceView rview=topui.getResourceView();
        int mode=rview.getFindMode();
        if (o1 instanceof Resource) { //resource
            TabView tview=topui.getTabView();
            // When another tab is current, this combined tab is brought forward by name before the
            // first half is searched.
            String n=tview.getCurrentName();
            if (!n.equals(name))
            	tview.selectTab(name); //switch a tab    
            Resource res=(Resource)o1;
            if (res instanceof TextDocument) { 
                if (mode == 1) res.search(key,replace);
            }
            else res.search(key,replace);
        }
        // The second half is searched after the first, with the same tab check and the same rule
        // on the find mode.
        if (o2 instanceof Resource) { //resource
            TabView tview=topui.getTabView();
            String n=tview.getCurrentName();
            if (!n.equals(name))                                             
            	tview.selectTab(name); //switch a tab                         
            Resource res=(Resource)o2;
            if (res instanceof TextDocument) { 
                if (mode == 1) res.search(key,replace);
            }
            else res.search(key,replace);
        } 
    }
    
    @Override
    public void stopSearch() {
        if (o1 instanceof Resource) {//we are dealing with a processor otherwise
            Resource res=(Resource)o1;
            res.stopSearch();	            	
        }
        if (o2 instanceof Resource) {
            Resource res=(Resource)o2;
            res.stopSearch();	            	
        }
    }
    
    @Override
    public void saveAsResource() {
        // Resources use their own save-as; a Memory is saved with saveMemory(true), and that flag
        // is the only difference from saveResource, which passes false.
        if (o1 instanceof Resource) {
        	Resource res=(Resource)o1;
            res.saveAsResource();        
        }
        else if (o1 instanceof Memory) {
        	Memory tmx=(Memory)o1;
            tmx.saveMemory(true);
        }
        if (o2 instanceof Resource) {
        	Resource res=(Resource)o2;
            res.saveAsResource();        
        }
        else if (o2 instanceof Memory) {
        	Memory tmx=(Memory)o2;
            tmx.saveMemory(true);
        }
    }
    
    @Override
    public void saveResource() {
        if (o1 instanceof Resource) {
        	Resource res=(Resource)o1;
            res.saveResource();        
        }
        else if (o1 instanceof Memory) {
        	Memory tmx=(Memory)o1;
            tmx.saveMemory(false);
        }
        if (o2 instanceof Resource) {
        	Resource res=(Resource)o2;
            res.saveResource();        
        }
        else if (o2 instanceof Memory) {
        	Memory tmx=(Memory)o2;
            tmx.saveMemory(false);
        }
    }
    
    @Override
    public void minusResource() {
        // Both Resource halves are stepped together, so this and the plus, next and previous
        // methods move the two resources in parallel; memories are not affected.
        if (o1 instanceof Resource) {
        	Resource res=(Resource)o1;
            res.minusResource();        
        }
       if (o2 instanceof Resource) {
        	Resource res=(Resource)o2;
            res.minusResource();        
        }
    }
         
    @Override
    public void plusResource() {
        if (o1 instanceof Resource) {
        	Resource res=(Resource)o1;
            res.plusResource();        
        }
       if (o2 instanceof Resource) {
        	Resource res=(Resource)o2;
            res.plusResource();        
        }
    }
    
    @Override
    public void nextResource() {
        if (o1 instanceof Resource) {
        	Resource res=(Resource)o1;
            res.nextResource();        
        }
       if (o2 instanceof Resource) {
        	Resource res=(Resource)o2;
            res.nextResource();        
        }
    }
    
    @Override
    public void previousResource() {
        if (o1 instanceof Resource) {
        	Resource res=(Resource)o1;
            res.previousResource();        
        }
       if (o2 instanceof Resource) {
        	Resource res=(Resource)o2;
            res.previousResource();        
        }
    }    
    
    @Override
    public void closeResource() {            
        // Each Resource half is closed before the combined tab is removed by name; memories are
        // not closed here.
        TabView tview=topui.getTabView();
        if (o1 instanceof Resource) {
        	Resource res=(Resource)o1;         
            res.closeResource();
        }
        if (o2 instanceof Resource) {
        	Resource res=(Resource)o2;         
            res.closeResource();
        }
        tview.removeTab(name);	        	
    }      
    
}
