/*
 * Builds the project panel: a toolbar with export, position, navigation, documents and filter
 * controls above an HTML grid pane, plus the Project menu, and runs the project lifecycle behind
 * them. Blank projects come from createProject, existing ones from prepareProject, which swaps in
 * a new Project, loads it in a MySwingWorker and then picks the starting view from the file type
 * and stored state. closeProject empties loaded units, resource lists, caches and several static
 * counters and sets the shared project field to null. The menu's new, open, recent and close
 * actions end the workflow and call closeProject before creating or opening the next project.
 * Clicks, selections and links in the grid, and in an optional second grid shown as a tab, become
 * edits, duplicate searches, filter lookups or browsing through the main window.
 */
package translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTMLDocument;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.browser.Browser;
import translator.html.CTHTMLEditorKit;
import translator.tmx.Memory;
import translator.tmx.TMX;
import translator.tmx.TMXUnit;
import translator.ttx.Raw;
import translator.ttx.TTX;
import translator.ui.Colors;
import translator.ui.GridPanel;
import translator.ui.UITools;
import translator.ui.kodo.KodoProgressBarUI;
import translator.xliff.FileBody;
import translator.xliff.XLIFF;
import translator.xliff.XLIFFUnit;
import translator.xliff.XliffFile;

/**
 * Panel placed in the main window that holds the project grid and its toolbar; the Project menu it
 * builds is exposed through getMenu.
 */
public class ProjectView extends GridPanel
{
    /**
     * Currently open project; null after closeProject until newProject, startProject or
     * prepareProject assigns a new one. next, previous, searchCurrentDuplicates and
     * showProjectMessage dereference it without a check, so they need a project to be open.
     */
    private Project project;
    /**
     * Main window; nearly every action reaches the workflow, resource, target, tab and status
     * views through it.
     */
    private MainView topui;
    /**
     * Main grid pane, built once by the constructor and wrapped in a scroll pane that
     * adjustVerticalScrollBar reaches as the pane's grandparent.
     */
    private JTextPane projectTextPane;
    /**
     * Optional second grid; created by setSplitGrid(true) and set back to null when its tab is
     * removed, so the next split builds a fresh one.
     */
    private JTextPane projectTextPane2;
    /**
     * Opaque wrapper around the second grid's scroll pane, created only when AppPreferences.alpha
     * is -1; otherwise the scroll pane goes into the tab directly and this stays null.
     */
    private GridPanel secondGrid;
    private JMenu projectMenu;
    
    Object stag;
    Object ttag;
    
    private JToolBar bar;
    /**
     * Position indicator in the toolbar; resetProgressBar puts it back to 0 before a project is
     * closed, and closeProject clears any indeterminate state left on it.
     */
    private JProgressBar progressBar;
    
    JMenuItem newProjectItem;
    JMenuItem openProjectItem;
    JMenuItem openProjectFolderItem;
    JMenuItem documentsItem;
    JMenuItem exportCurrentDocumentItem;
    JMenuItem saveProjectItem;
    JMenuItem menuItemExit;
    JMenuItem previewItem;
    
    /**
     * Present in the toolbar only while a segments filter is active: setFilterButtonState adds or
     * removes it, and clicking it removes it and clears the filter.
     */
    private JToggleButton filterButton;
                       
    /**
     * Navigation and documents buttons are created in createProjectBar but only added to the
     * toolbar later, by setNavigationButtons and setDocumentsButton.
     */
    JButton buttonFirst;
    JButton buttonLast;
    JButton buttonNext;
    JButton buttonPrevious;
    JButton buttonExport;
    JButton buttonDocs;
    
    /**
     * Kept once created so that adjustVerticalScrollBar(false) removes the same instance it added.
     */
    private AdjustmentListener gridOneAjustmentListener;
    /**
     * When false, the scroll listener pins the first grid's vertical bar to its maximum on every
     * change; when true it leaves scrolling alone.
     */
    private boolean adjustmentType = true;

    /**
     * Picks a background first: with alpha set, the panel is non-opaque and uses tbackground's RGB
     * with that alpha, so tbackground 0x336699 with alpha 128 gives red 0x33, green 0x66, blue
     * 0x99 at alpha 128; otherwise it is opaque and takes pbackground only when that is nonzero.
     */
    public ProjectView(MainView parent)
    {                
        topui=parent;
        if(AppPreferences.alpha !=-1) {
           setOpaque(false);
           setGrid(true);
           setTransparent(true);              
           Color c = new Color(AppPreferences.tbackground);
           Color color = new Color(c.getRed(), c.getGreen(), c.getBlue(), AppPreferences.alpha);
           setBackground(color);
        } else {
            setOpaque(true);
            if(AppPreferences.pbackground !=0)
                setBackground(new Color(AppPreferences.pbackground));
        }
        
        // The layout has to exist before the builders run, since the toolbar is added at NORTH and
        // the grid's scroll pane at CENTER.
        setLayout(new BorderLayout());
        
        // Toolbar first, grid second, menu last; createProjectMenu reads the statistics view and
        // the resource loader's recent project list from the main window.
        createProjectBar();
        createProjectTextPane();
        createProjectMenu();
    }
        
    /**
     * On, the second grid is built once and the main window revalidated so the new tab is laid
     * out; off, the Grid tab is removed and the pane reference dropped. Both paths then add or
     * remove the pinning listener on the first grid and switch the target view's segment status
     * bar to match.
     */
    public void setSplitGrid(boolean set) {
        if(set) {   
            if(projectTextPane2 == null) {
               createProjectTextPane2();
               topui.validate();
            }
        } else {
            topui.getTabView().removeTab("Grid");
            projectTextPane2=null;
        }
        adjustVerticalScrollBar(set);        
        topui.getTargetView().setSegmentStatusBar(set);
    } 
    
    /**
     * true lets the first grid scroll freely while split; false makes the installed listener hold
     * it at the bottom.
     */
    public void setAdjustmentType(boolean multiple) {
        adjustmentType = multiple;        
    }
        
    /**
     * Attaches or detaches the pinning listener on the first grid's vertical scroll bar, found
     * through the viewport-in-scroll-pane structure built in createProjectTextPane.
     */
    private void adjustVerticalScrollBar(boolean adjust) {
        JScrollPane sourceScroll = (JScrollPane)projectTextPane.getParent().getParent();
        if(adjust) {
            if(gridOneAjustmentListener == null) {
               gridOneAjustmentListener = new AdjustmentListener(){
                   @Override
                   public void adjustmentValueChanged(AdjustmentEvent e) {
                       // Acts only while adjustmentType is false; pushing the value back to the
                       // maximum from inside the event keeps the grid at its bottom whatever
                       // scrolling is attempted.
                       if(!adjustmentType)
                           e.getAdjustable().setValue(e.getAdjustable().getMaximum());
                   }
               };               
            }
            sourceScroll.getVerticalScrollBar().addAdjustmentListener(gridOneAjustmentListener); 
        }
        else {
           // With no listener ever built there is nothing to detach, so switching split off first
           // does nothing here.
           if(gridOneAjustmentListener != null)
            sourceScroll.getVerticalScrollBar().removeAdjustmentListener(gridOneAjustmentListener);            
        }
    }
    
    public JProgressBar getProgressBar() {
        return progressBar;
    }
    
    /**
     * Starts a session on a new blank project; with the prompter enabled it refreshes the prompter
     * and reloads text shortcuts, but only when a shortcuts file path is configured and the
     * resource view returns a TextShortcuts object.
     */
    public void startProject() {
        createProject();
        if(AppPreferences.prompter) {
            topui.getSourceView().updatePrompter();
            if(AppPreferences.textShortcutsFile != null && AppPreferences.textShortcutsFile.length() > 0) {
                TextShortcuts ts = topui.getResourceView().getTextShortcuts();
                if(ts != null)
                    ts.loadShortcuts();
            }
        }        
    }
        
    /**
     * Tears down the open project and resets shared state so the next project starts empty;
     * nothing happens when no project is open. Menu callers end the translation, reset the
     * progress bar and close resources before this, then create or open the next project after it.
     */
    public void closeProject() {
       if(project != null) {          
          // The project is marked closed and the autosave status set to 0 before any units are
          // cleared.
          project.setClosed(true);
          topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(0);
          
          topui.setTitle(AppPreferences.CTTitle);
          project.removeWorkflow();
          project.cancelGluedWorkflows();
                    
          // For XLIFF projects a non-null project list holds several XLIFF objects, and each one's
          // files are emptied and detached; otherwise only the single XLIFF's own files are
          // handled the same way.
          XLIFF xliff = project.getXLIFF();
          if(xliff != null) {
            List projects = project.getProjects();
            if(projects != null) {
               Iterator it = projects.iterator();
               while (it.hasNext()) {
                XLIFF x;
                Object object = it.next();
                if(object instanceof XLIFF) {
                  x=(XLIFF)object;    
                  List files = x.getFiles();
                  Iterator itt = files.iterator();
                  while (itt.hasNext()) {
                     XliffFile file = (XliffFile)itt.next();
                     FileBody body = file.getBody();
                     if(body != null) {
                         // Units are cleared before the file is detached, and the document entry
                         // found under the file's translatable path is removed from the resource
                         // view so the closed document is no longer listed.
                         body.getTransUnits().clear();
                     }
                     x.removeChild(file);
                     String opath = file.getTranslatablePath();
                     if(opath != null) {
                         Translatable tr =topui.getResourceView().getTranslatable(opath);
                         if(tr != null)
                            topui.getResourceView().removeTranslatable(tr);
                     }
                  }
                }
               }
               // The list itself is emptied once every entry has been processed.
               projects.clear();
            } else {            
               List files = xliff.getFiles();
               Iterator it = files.iterator();
               while (it.hasNext()) {
                 XliffFile file = (XliffFile) it.next();
                 FileBody body = file.getBody();
                 if(body != null) {
                     body.getTransUnits().clear();
                 }
                 xliff.removeChild(file);
                 String opath = file.getTranslatablePath();
                 if(opath != null) {
                     Translatable tr =topui.getResourceView().getTranslatable(opath);
                     if(tr != null)
                        topui.getResourceView().removeTranslatable(tr);
                 }
               }
            }
          }
          
          // TTX projects take the same two paths, over Raw files instead of XLIFF files; null
          // entries in a file list are skipped.
          TTX ttx = project.getTTX();
          if(ttx != null) {
            List projects = project.getProjects();
            if(projects != null) {
               Iterator it = projects.iterator();
               while (it.hasNext()) {
                TTX x;
                Object object = it.next();
                if(object instanceof TTX) {
                  x=(TTX)object;    
                  List files = x.getFiles();
                  Iterator itt = files.iterator();
                  while (itt.hasNext()) {
                     Raw file = (Raw)itt.next();
                     if(file != null) {
                      file.getTransUnits().clear();
                      x.removeChild(file);
                     }
                  }
                }
               }
               projects.clear();
            } else {            
               List files = ttx.getFiles();
               Iterator it = files.iterator();
               while (it.hasNext()) {
                  Raw file = (Raw)it.next();
                  if(file != null) {
                    file.getTransUnits().clear();
                    ttx.removeChild(file);
                  }
               }
            }
          }
          
          // Resource and document loader lists are cleared so the next project starts without the
          // previous session's resources.
          topui.getResourceLoader().getResourceLoaderList().clear();
      topui.getResourceLoader().getDocumentLoaderList().clear();
      topui.getMemoryView().close();
          topui.getResourceView().closeOOResource();
          topui.getResourceView().clearMTCache();
          // These static fields outlive the instance, so they are reset here; the two segment
          // flags are read again by prepareProject's external tool check for the next project.
          Project.userProjectName = null;
          Project.hasSDLSourceSegments=false;
          Project.hasSDLTargetSegments=false;
          Project.getProjectMemory().clear();
          project.getTags().clear();
          
          // The static list of locked units is cleared only for external tool XLIFF projects.
          XLIFF xl = project.getXLIFF();          
          if(xl != null && xl.isExternalToolXLIFF) {
              XLIFFUnit.lockedTUs.clear();
          }
          // TMX projects clear their unit list and map, and the target view's delete button, which
          // prepareProject enables for TMX, is disabled again.
          TMX tmx = project.getTMX();
          if(tmx != null) {
              tmx.getTranslationUnits().clear();
              tmx.getTUMap().clearMap();
              topui.getTargetView().useDeleteButton(false);
          }
          
          Abbreviations.resetAbbrievations();          
          // Setting the content type installs an empty document, which clears each grid that
          // exists.
          resetProjectTextPane(); 
          
          project.updateViewMode(AppPreferences.projectView);
          WorkflowManager.workflowStarted=false;
          
          // The image translation interface is cancelled only when the source view is not on
          // screen.
          SourceView sv = topui.getSourceView();
          if(!sv.isShowing())
              topui.cancelImageTranslationInterface();
          
          topui.getTabView().closeAlignmentUI();
          
          MatchBoard mb = topui.getMatchBoard();
          if(mb != null) mb.clearMatchBoard();
          
          Segmentation segmentation = topui.getSegmentation();
          if(segmentation != null) {
            segmentation.setFilterSegmenation(null);
          }
          // The browser's bind script is stopped together with the other session services.
          Browser.stopBindScript();          
          // An indeterminate bar left by a running task is stopped and its text cleared; the bar's
          // value is handled separately by resetProgressBar.
          if(progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
            progressBar.setString(null);
          }          
          topui.togglePauseButton(false);
          
          // prepareProject relabels the export button as finalize for external tool XLIFF; label
          // and tooltip are restored here, the tooltip showing the shortcut bound to key k49.
          buttonExport.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT"));
          buttonExport.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT CURRENT DOCUMENT")+" ("+ Options.getShortcutComboString("k49")+")");
          topui.getMainStatusBar().setText("");
          topui.getLanguagePairLabel().setText("Dashboard");
          // From here project is null, so calls that need a project must wait for newProject or
          // prepareProject.
          project = null;
          
          // Static counters and trial flags are zeroed so unit, file, memory and glossary counts
          // start over with the next project.
          XLIFF.unitCounter = 0;
          XLIFF.fileCounter =0;
          Memory.totalTUsLoaded = 0;
          Memory.trialMessageDisplayed = false;
          GlossaryResource.totalEntriesLoaded = 0;
          GlossaryResource.trialMessageDisplayed = false;
       }
    }
  
    /**
     * Reattaches a detached view first, records the last session's resources list, builds the
     * blank project and refreshes the prompter when it is enabled.
     */
    public void newProject() {
       if(AppPreferences.detached)
           topui.attachView(true); 
              
       topui.getResourceLoader().createLastSessionResourcesList();                            
       createProject();
       if(AppPreferences.prompter) {
           topui.getSourceView().updatePrompter();
       }                
    }
    
    /**
     * Lets the user pick a project file or folder and opens it. i picks the start folder: 2 uses
     * the memory directory when set, any other value the project location and then the home
     * folder. In the Swing branch 0, 1 and 2 preselect the first, fourth and third entry of pro;
     * folder only matters in the JavaFX branch.
     */
    public void openProject(int i, boolean folder) {
        // Final because both anonymous Runnables below read it.
        final String dir; 
        if(i==2 && AppPreferences.memoryDirectory != null && AppPreferences.memoryDirectory.length() > 0)  
            dir = AppPreferences.memoryDirectory;
        else {
            if(AppPreferences.projectLocationDir != null && AppPreferences.projectLocationDir.length() > 0)  
                dir = AppPreferences.projectLocationDir;
            else
               dir = System.getProperty("user.home");
        }
        
        // Without JavaFX a Swing chooser that accepts both files and directories is used;
        // otherwise native JavaFX dialogs are shown.
        if(!AppPreferences.isJavaFXReady()) {
            JFileChooser jFileChooser = new JFileChooser();
            jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            String[] pro = {"XLIFF Projects (*.xlf)",
                            "TTX Projects (*.ttx)",
                            "TMX Projects (*.tmx)",
                            "SDLPPX Projects (*.sdlppx)",
                            "TXML Projects (*.txml)"
                            };
            
            FileFilters filters = new FileFilters();            
            if (i == 0) {
                filters.setFileFilters(pro, "XLIFF Projects (*.xlf)", jFileChooser);
            } 
            else if (i == 1) {   
                filters.setFileFilters(pro, "SDLPPX Projects (*.sdlppx)", jFileChooser);
            } 
            else if (i == 2) {   
                filters.setFileFilters(pro, "TMX Projects (*.tmx)", jFileChooser);
            } 
            
            File file = new File(dir);
            // An empty selected file clears any name left from an earlier use before the start
            // folder is set.
            jFileChooser.setSelectedFile(new File(""));
            jFileChooser.setCurrentDirectory(file);
            jFileChooser.setDialogTitle(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN PROJECT"));
            jFileChooser.repaint();
            if (JFileChooser.APPROVE_OPTION == jFileChooser.showOpenDialog(topui)) {
                file = jFileChooser.getSelectedFile();
                String name = file.getName().toLowerCase();
                // The filter is only a preselection, so the choice is checked again: anything that
                // is neither a folder nor one of these twelve extensions is ignored without a
                // message.
                if(file.isDirectory() || (name.endsWith(".xlf") ||
                  name.endsWith(".ttx") || name.endsWith(".tmx") || 
                  name.endsWith(".xliff") || name.endsWith(".sdlxliff") ||
                  name.endsWith(".ctp") || name.endsWith(".sdlppx") ||
                  name.endsWith(".mqxlz") || name.endsWith(".mxliff") ||    
                  name.endsWith(".mqxliff") || name.endsWith(".txml") ||    
                  name.endsWith(".txlf")))
                {
                   final String path = file.getPath();    
                   // The folder is remembered for the next dialog: the memory directory for i 2,
                   // otherwise the project directory, which is the parent for a file and the
                   // folder itself for a folder.
                   if(i==2)
                     AppPreferences.memoryDirectory=file.getParent();
                   else {  
                    if(!file.isDirectory())
                       AppPreferences.projectDirectory=file.getParent();
                    else
                       AppPreferences.projectDirectory=file.getPath(); 
                   }
                   // Any open dashboard is closed before prepareProject starts loading the chosen
                   // path.
                   DashboardView dash = topui.getDashboardView();
                   if(dash != null) {
                       dash.closeDashboard();
                   }
                   prepareProject(path);
                }
            }        
        } else {
            // JavaFX dialogs must be shown on the JavaFX application thread, so they run in
            // Platform.runLater, and the chosen file is handed back to the Swing event thread with
            // invokeLater before any Swing work.
            Platform.runLater(new Runnable() {                
                @Override
                public void run() {
                    try {
                        File file;
                        if(!folder) {
                         FileChooser fileChooser = new FileChooser();
                         // The start folder is applied only if it is a readable directory, as
                         // JavaFX rejects an initial directory that is not one when the dialog
                         // opens.
                         if(dir.length() > 0) {
                             File f = new File(dir);
                             if(f.isDirectory()) {
                                if(f.canRead())
                                    fileChooser.setInitialDirectory(f);
                             }
                         }
                         file = fileChooser.showOpenDialog(null);
                        }
                        else {
                         DirectoryChooser fileChooser = new DirectoryChooser();
                        if(dir.length() > 0) {
                             File f = new File(dir);
                             if(f.isDirectory()) {
                                if(f.canRead())
                                    fileChooser.setInitialDirectory(f);
                             }
                         }
                         file = fileChooser.showDialog(null);
                        }
                        // Both dialogs return null when cancelled, and nothing happens then.
                        if (file != null) {                            
                             SwingUtilities.invokeLater(new Runnable() {
                                 @Override
                                 public void run() {                                     
                                     String name = file.getName().toLowerCase();
                                     if(file.isDirectory() || (name.endsWith(".xlf") ||
                                       name.endsWith(".ttx") || name.endsWith(".tmx") ||
                                       name.endsWith(".xliff") || name.endsWith(".sdlxliff") ||
                                       name.endsWith(".ctp") || name.endsWith(".sdlppx") ||
                                       name.endsWith(".mqxlz") || name.endsWith(".mxliff") ||    
                                       name.endsWith(".mqxliff") || name.endsWith(".txml") ||  
                                       name.endsWith(".txlf"))) 
                                     {
                                        String path = file.getPath();
                                     
                                        if(i==2)
                                          AppPreferences.memoryDirectory=file.getParent();
                                        else {  
                                         if(!file.isDirectory())
                                            AppPreferences.projectDirectory=file.getParent();
                                         else
                                            AppPreferences.projectDirectory=file.getPath();                                     
                                        }
                                        // With a dashboard present it is closed and the path
                                        // loaded directly. Without one, the path is registered
                                        // with the resource loader, its project template loaded
                                        // and closed again if that fails, stored as the current
                                        // project, and newProject is called.
                                        DashboardView dash = topui.getDashboardView();
                                        if(dash != null) {
                                            dash.closeDashboard();
                                            prepareProject(path);
                                        } else {
                                            ResourceLoader rl = topui.getResourceLoader();
                                            rl.addProject(path);                   
                                            boolean success = rl.loadProjectTemplate(path);
                                            if(!success)
                                                rl.closeProjectTemplate();
                                            AppPreferences.currentProject  = path;
                                            newProject();
                                        }
                                     }
                                 }
                             });
                        }           
                    }
                    catch (Exception ex) {
                        // Any exception while choosing is reported as its message in a dialog,
                        // shown on the Swing thread.
                        final String s = ex.getMessage();
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                               JOptionPane.showMessageDialog(topui, s);
                            }
                        });
                    }
                }
            });
        }
    }
    
    /**
     * Asks whether to save before abandoning the project. No project, or a positive autosave
     * status, counts as nothing to save. Yes schedules saveProject(false) for later and falls into
     * the No case, so both return true; Cancel or closing the dialog returns false. An empty name
     * is replaced by a fixed dialog title.
     */
    private boolean okToAbandon() {
        if(project == null)
            return true;
        
        String title = project.getName();
        if(title == null || title.length() == 0)
            title = "CafeTran Espresso";
        
        int i = topui.getWorkflowView().getWorkflowManager().getAutosaveStatus();
        if(i > 0)
            return true;
        
        int value = JOptionPane.showConfirmDialog(topui,
                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE CHANGES IN THE PROJECT?"), 
                          title,
                          JOptionPane.YES_NO_CANCEL_OPTION);
        switch (value) {
            case JOptionPane.YES_OPTION:
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                   public void run() {
                       project.saveProject(false);
                   }
                });
            case JOptionPane.NO_OPTION: 
                return true;
            default: 
                return false;
        }
    }
    
    /**
     * Builds a blank project with no path around a new XLIFF 1.2 root that carries the version
     * attribute, the XLIFF namespace and five extra prefixed namespaces, then calls createFile
     * with false, where the add document action passes true.
     */
    private void createProject() {
        project=new Project(topui, null);        
        String type="version";
        String value="1.2";
        XLIFF xliff = new XLIFF();
        // The add document action accepts new documents only when this flag is set on the
        // project's XLIFF.
        xliff.isCafeTranXLIFF=true;
        xliff.setName("xliff");
        xliff.setAttribute(type, value);
        xliff.setAttribute("xmlns", "urn:oasis:names:tc:xliff:document:1.2");
        xliff.setAttribute("xmlns:ct", "urn:cafetran:ct");
        xliff.setAttribute("xmlns:text", "urn:cafetran:text");
        xliff.setAttribute("xmlns:bill", "urn:cafetran:bill");
        xliff.setAttribute("xmlns:property", "urn:cafetran:property");
        xliff.setAttribute("xmlns:filter", "urn:cafetran:filter");        
        project.setXLIFF(xliff); 
        project.createFile(false); 
    }
    
    public Project getProject() {
        return project;
    }
          
    public JMenu getMenu() {
        return projectMenu;
    }
    
    /**
     * Builds the Project menu once. Labels come from the user locale's bundle, icons are Material
     * Design font icons sized to each item's font, and accelerators come from KeyPreferences keys,
     * left off whenever a key returns null.
     */
    private void createProjectMenu() {
        projectMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT"));
        projectMenu.setName("MenuProject");          
        
        newProjectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEW PROJECT..."));
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOK_PLUS, newProjectItem.getFont().getSize(), newProjectItem.getForeground());
        newProjectItem.setIcon(ficon);        
        newProjectItem.setName("MenuProjectNewProject");  
        KeyStroke ks = KeyPreferences.getKeyStroke("k46");
        
        if(ks != null)
            newProjectItem.setAccelerator(ks);
        
        // After confirmation the order matters: the running translation is ended and the progress
        // bar reset before resources are closed and the project torn down, and only then is a new
        // blank project created.
        newProjectItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
             int PromptResult = JOptionPane.showConfirmDialog (topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE THIS PROJECT?"),
                                                               ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE PROJECT"), JOptionPane.YES_NO_OPTION);
             if(PromptResult == JOptionPane.YES_OPTION) {
               topui.getWorkflowView().getWorkflowManager().endTranslation();
               resetProgressBar();
               topui.getResourceView().closeAll();
               closeProject();
               newProject();
             }
          }
        });
        projectMenu.add(newProjectItem);
        projectMenu.addSeparator();
        openProjectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN PROJECT")+"...");
        ficon = FontIcon.of(MaterialDesign.MDI_BOOK_OPEN_PAGE_VARIANT, openProjectItem.getFont().getSize(), openProjectItem.getForeground());
        openProjectItem.setIcon(ficon);
        openProjectItem.setName("MenuProjectOpenProject");        
        openProjectItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
             // Same confirm and close sequence, ending in the project file dialog.
             int PromptResult = JOptionPane.showConfirmDialog (topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE THIS PROJECT?"),
                                                               ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE PROJECT"), JOptionPane.YES_NO_OPTION);
             if(PromptResult == JOptionPane.YES_OPTION) {
               topui.getWorkflowView().getWorkflowManager().endTranslation();
               resetProgressBar();
               topui.getResourceView().closeAll();
               closeProject();
               openProject(0, false);
             }
          }
        });
        projectMenu.add(openProjectItem);
        
        openProjectFolderItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("OPEN PROJECT FOLDER..."));
        openProjectFolderItem.setName("MenuProjectOpenProject");        
        ks = KeyPreferences.getKeyStroke("k47");
        if(ks != null)
            openProjectFolderItem.setAccelerator(ks);
        // Same sequence again, but openProject receives folder true, so the JavaFX branch shows a
        // directory dialog.
        openProjectFolderItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
             int PromptResult = JOptionPane.showConfirmDialog (topui, ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE THIS PROJECT?"),
                                                               ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE PROJECT"), JOptionPane.YES_NO_OPTION);
             if(PromptResult == JOptionPane.YES_OPTION) {
               topui.getWorkflowView().getWorkflowManager().endTranslation();
               resetProgressBar();
               topui.getResourceView().closeAll();
               closeProject();
               openProject(0, true);
             }
          }
        });
        projectMenu.add(openProjectFolderItem);
        
        // Recent projects come from the resource loader. Missing paths are skipped and not
        // counted, at most 16 items are added, and a separator goes in when count is 6 or 12, that
        // is before the seventh and the thirteenth item.
        JMenu recentProjectsMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("RECENT PROJECTS"));
        recentProjectsMenu.setName("MenuProjectRecentProjects");
        
        projectMenu.add(recentProjectsMenu);        
        List list = topui.getResourceLoader().getLastProjects();
        int count = 0;
        
        for(int i=0; i < list.size();i++) {
          final String p = list.get(i).toString();
          if(p != null && p.length()>0) {            
            File file = new File(p);
            if(file.exists()) {                   
                // A project stored as an .xlf file is listed and tooltipped by its folder, while
                // the click handler still uses the stored path p.
                if(!file.isDirectory()) {
                   String nn = file.getName().toLowerCase();
                   if(nn.endsWith(".xlf"))
                      file = file.getParentFile();
                }
                String n = file.getName();
                JMenuItem item4 = new JMenuItem(n);
                item4.setToolTipText(file.getPath());
                item4.setHorizontalAlignment(SwingConstants.LEFT);
                item4.addActionListener
                (
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // Recent items switch without a confirm dialog: the project is closed,
                            // the project directory remembered, and the path goes through the
                            // resource loader's template loading before newProject runs.
                            topui.getWorkflowView().getWorkflowManager().endTranslation();
                            resetProgressBar();
                            topui.getResourceView().closeAll();
                            closeProject();
                            File file = new File(p);
                            if(!file.isDirectory())
                               AppPreferences.projectDirectory=file.getParent();
                            else
                               AppPreferences.projectDirectory=file.getPath();
                            
                            ResourceLoader rl = topui.getResourceLoader();
                            rl.addProject(p);                   
                            boolean success = rl.loadProjectTemplate(p);
                            if(!success)
                                rl.closeProjectTemplate();
                            AppPreferences.currentProject  = p;
                            newProject();
                        }
                    }
                );        
                if(count > 0 && count % 6 == 0)
                  recentProjectsMenu.addSeparator();              

                recentProjectsMenu.add(item4);
                if(++count == 16) break;
            }
          }        
        }
        
        // Closing leaves a new blank project open rather than none.
        JMenuItem closeProjectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CLOSE PROJECT"));
        closeProjectItem.setName("MenuProjectCloseProject");
        closeProjectItem.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent e)
                      {
                         topui.getWorkflowView().getWorkflowManager().endTranslation();
                         resetProgressBar();
                         topui.getResourceView().closeAll();
                         closeProject();
                         newProject();
                      }
                    });
        projectMenu.add(closeProjectItem);
        
        // Project configuration does nothing without an open project.
        JMenuItem menuFileEdit = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT CONFIGURATION")+"...") 
        {
            @Override
            public void actionPerformed(ActionEvent a) 
            {
                if(project!=null)
                   project.editFile();
            }
        });
        menuFileEdit.setName("MenuProjectConfiguration");
                        
        projectMenu.addSeparator();
        projectMenu.add(menuFileEdit);
        projectMenu.addSeparator();
        // Only projects whose XLIFF has the own-format flag can take new documents; any other
        // project, including one without an XLIFF, gets a message instead.
        JMenuItem newFile = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("ADD DOCUMENT")+"...")
        {
                public void actionPerformed(ActionEvent a) 
                {
                        if(project!=null) { 
                            XLIFF xliff = project.getXLIFF();
                            if(xliff != null && xliff.isCafeTranXLIFF)
                                project.createFile(true); 
                            else
                                JOptionPane.showMessageDialog(topui, "You cannot add documents to projects created in other tools.");
                        }
                }         
        });
        newFile.setName("MenuProjectAddDocument");
        projectMenu.add(newFile); 
        
        // In mode 3 the document is emptied instead of removed: the workflow's source and target
        // are cleared, the current file body cleared and the view refreshed. Other modes end the
        // translation and show the remove dialog.
        JMenuItem removeFile = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REMOVE DOCUMENT")+"..."){
                public void actionPerformed(ActionEvent a) 
                {
                        if(project!=null){
                          if(project.mode != 3) {
                            topui.getWorkflowView().getWorkflowManager().endTranslation();                   
                            project.showRemoveFiles();
                          } else {
                            topui.getWorkflowView().getWorkflowManager().getWorkflow().setSource("", false);
                            topui.getWorkflowView().getWorkflowManager().getWorkflow().setTarget("");
                            project.getXLIFF().getCurrentFile().getBody().clearFile();
                            project.getXLIFF().getView().refreshView();
                          }
                        }
                }         
        });
        removeFile.setName("MenuProjectRemoveDocument");
        projectMenu.add(removeFile);
        
        JMenuItem replaceFile = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("REPLACE DOCUMENT")+"..."){
                public void actionPerformed(ActionEvent a) 
                {
                        if(project!=null){
                           project.replaceFile();
                        }
                }         
        });
        replaceFile.setName("MenuProjectReplaceDocument");
        projectMenu.add(replaceFile);
        
        documentsItem = new JMenuItem(new AbstractAction(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENTS")+"...") {
            public void actionPerformed(ActionEvent a) {
                if(project != null)
                   project.showFiles();
            }
        });
        documentsItem.setName("MenuProjectDocuments");
        ficon = FontIcon.of(MaterialDesign.MDI_FILE_MULTIPLE, documentsItem.getFont().getSize(), documentsItem.getForeground());
        documentsItem.setIcon(ficon);
        ks = KeyPreferences.getKeyStroke("k48");    
        if(ks != null)
            documentsItem.setAccelerator(ks);
        projectMenu.add(documentsItem);
        
        // Preview delegates to the workflow view.
        previewItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIEW CURRENT DOCUMENT"));
        previewItem.setName("MenuTransActionPreviewDocument");        
        ks = KeyPreferences.getKeyStroke("k6");    
        if(ks != null)
            previewItem.setAccelerator(ks);
        previewItem.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    topui.getWorkflowView().preview(); 
                }
            }
        );
        projectMenu.add(previewItem);
        
        projectMenu.addSeparator();
        
        // The statistics view fills this submenu with its own items.
        JMenu menuStats = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("STATISTICS"));
        menuStats.setName("MenuProjectStatistics");
        
        StatisticsView sv = topui.getStatisticsView();
        sv.showStatsMenu(menuStats);
        ficon = FontIcon.of(MaterialDesign.MDI_CHART_BAR, menuStats.getFont().getSize(), menuStats.getForeground());
        menuStats.setIcon(ficon);
        projectMenu.add(menuStats);
        
        projectMenu.addSeparator();
        
        JMenu exportMenu = new JMenu(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT AND EXCHANGE"));
        exportMenu.setName("MenuExport");
        ficon = FontIcon.of(MaterialDesign.MDI_FLAG_CHECKERED, exportMenu.getFont().getSize(), exportMenu.getForeground());
        exportMenu.setIcon(ficon);
        projectMenu.add(exportMenu);
        exportCurrentDocumentItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT CURRENT DOCUMENT"));
        exportCurrentDocumentItem.setName("MenuProjectExportCurrentDocument");        
        ks = KeyPreferences.getKeyStroke("k49");    
        if(ks != null)
            exportCurrentDocumentItem.setAccelerator(ks);
        // In mode 3 export current goes through exportProjectAs(5); other modes export through the
        // workflow view. The toolbar export button makes the same mode check but calls end
        // instead.
        exportCurrentDocumentItem.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                   Project p = getProject();
                   if(p != null && p.mode == 3) {
                      exportProjectAs(5);
                   } else
                      topui.getWorkflowView().export(); 
                }
            }
        );
        exportMenu.add(exportCurrentDocumentItem);
        
        // The with-notes variants below pass true to the same workflow methods.
        JMenuItem endAll = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT ALL DOCUMENTS"));   
        endAll.setName("MenuProjectExportAllDocuments");                
        endAll.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    topui.getWorkflowView().exportAll(false);
                }
            }
        );
        exportMenu.add(endAll);
        exportMenu.addSeparator();
        
        JMenuItem exportWithNotes = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT CURRENT DOCUMENT WITH NOTES"));
        exportWithNotes.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    topui.getWorkflowView().exportWithNotes();
                }
            }
        );
        exportWithNotes.setName("MenuProjectExportCurrentWithNotes");
        exportMenu.add(exportWithNotes);
        
        JMenuItem endAllWithNotes = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT ALL DOCUMENTS WITH NOTES"));   
        endAllWithNotes.setName("MenuProjectExportAllDocumentsWithNotes");
        
        endAllWithNotes.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    topui.getWorkflowView().exportAll(true);
                }
            }
        );
        exportMenu.add(endAllWithNotes);
        JCheckBoxMenuItem notesWithSourcesItem = new JCheckBoxMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("INCLUDE SOURCE SEGMENTS IN NOTES"));
        notesWithSourcesItem.setName("MenuProjectIncludeSourceSegsInNotes");
        // Starts from the stored preference and writes every change straight back to it.
        notesWithSourcesItem.setSelected(AppPreferences.includeSourceinNotes);
        notesWithSourcesItem.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    int state = e.getStateChange();
                    if (state == ItemEvent.SELECTED) {
                        AppPreferences.includeSourceinNotes=true;                        
                    } else {
                        AppPreferences.includeSourceinNotes=false;
                    }
                }
        });
        exportMenu.add(notesWithSourcesItem);
        exportMenu.addSeparator();
        
        JMenuItem exportToExternalView = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT AS BILINGUAL DOCUMENT"));
        exportToExternalView.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    topui.getWorkflowView().exportToExternalView(false);
                }
            }
        );
        exportToExternalView.setName("MenuProjectExportAsBilingual");
        exportMenu.add(exportToExternalView);
        
         JMenuItem exportToExternalViewWithNotes = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT AS BILINGUAL DOCUMENT WITH NOTES"));
         exportToExternalViewWithNotes.addActionListener
         (
             new ActionListener()
             {
                 @Override
                 public void actionPerformed(ActionEvent e)
                 {
                     topui.getWorkflowView().exportToExternalView(true);
                 }
             }
         );
        exportToExternalViewWithNotes.setName("MenuProjectExportAsBilingualWithNotes");
        exportMenu.add(exportToExternalViewWithNotes);
        
        JMenuItem importFromExternalView = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("IMPORT BILINGUAL DOCUMENT"));
        importFromExternalView.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    topui.getWorkflowView().importFromExternalView();
                }
            }
        );
        importFromExternalView.setName("MenuProjectImportBilingualDocument");
        exportMenu.add(importFromExternalView);
        
        exportMenu.addSeparator();
        
        // The conversion items call exportProjectAs with 1 here, 4 for package, 2 for HTML and 3
        // for text; the exported format is decided by the project.
        JMenuItem toTMXMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TO TMX MEMORY")+"...");
        
        toTMXMenu.setName("MenuProjectConvertToTMX");
        toTMXMenu.addActionListener(new ActionListener() {                            
            public void actionPerformed(ActionEvent e) {
                exportProjectAs(1);
            }
        });        
        exportMenu.add(toTMXMenu);
        
        JMenuItem toPackageMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TO PACKAGE")+"...");
        toPackageMenu.setName("MenuProjectConvertToPackage");
        toPackageMenu.addActionListener(new ActionListener() {                            
            public void actionPerformed(ActionEvent e) {
                exportProjectAs(4);
            }
        });        
        exportMenu.add(toPackageMenu);
        
        JMenuItem toHTMLMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TO HTML FILE")+"...");
        toHTMLMenu.setName("MenuProjectConvertToHTML");
        
        toHTMLMenu.addActionListener(new ActionListener() {                            
            public void actionPerformed(ActionEvent e) {
                exportProjectAs(2);
            }
        });        
        exportMenu.add(toHTMLMenu);
        
        JMenuItem toTextMenu = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("TO TEXT FILE")+"...");
        toTextMenu.setName("MenuProjectConvertToText");
        toTextMenu.addActionListener(new ActionListener() {                            
            public void actionPerformed(ActionEvent e) {
                exportProjectAs(3);
            }
        });        
        exportMenu.add(toTextMenu);
        
        projectMenu.addSeparator();
        
        saveProjectItem = new JMenuItem(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SAVE PROJECT"));
        saveProjectItem.setName("MenuProjectSaveProject");
        ks = KeyPreferences.getKeyStroke("k50");
        if(ks != null)
            saveProjectItem.setAccelerator(ks);
        // Saving goes through the resource view rather than the project.
        saveProjectItem.addActionListener(new ActionListener() {                            
            public void actionPerformed(ActionEvent e) {                                
                ResourceView rview = topui.getResourceView();
                rview.save();
            }
        });
        projectMenu.add(saveProjectItem);
        
        // The exit item and its separator are added only when operatingSystem is not 1.
        if(AppPreferences.operatingSystem != 1) {
            projectMenu.addSeparator();
            menuItemExit = new JMenuItem();
            menuItemExit.setName("MenuProjectExit");
            ks = KeyPreferences.getKeyStroke("k51");
            if(ks != null)
                menuItemExit.setAccelerator(ks);
            menuItemExit.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXIT"));
            menuItemExit.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    String[] ObjButtons = {"Exit","Cancel"};
                    // Index 0 is the Exit button; a WINDOW_CLOSING event is dispatched so the main
                    // window's own close handling runs.
                    int PromptResult = JOptionPane.showOptionDialog(topui,
                                      "Are you sure you want to exit CafeTran Espresso?", 
                                      "Confirm exit",JOptionPane.DEFAULT_OPTION, 
                                      JOptionPane.WARNING_MESSAGE,null,ObjButtons,ObjButtons[0]);
                if (PromptResult == 0) { 
                    topui.dispatchEvent(new WindowEvent(topui, WindowEvent.WINDOW_CLOSING));
            }
          }
        });
        projectMenu.add(menuItemExit);
      }
    }

    /**
     * Loads an existing project from path, which may be a file or http URI string, a plain file or
     * a folder. The project field is replaced at once, the grids emptied and the filter reset; the
     * worker then loads the data and sets up the starting view, and a failure only leaves a status
     * bar message.
     */
    public void prepareProject(final String path) {                                                                                       
        project=new Project(topui, path);
        resetProjectTextPane();
        topui.resetSegmentsFilter();
        // The lower-cased copy drives prefix and extension checks, while the original path is used
        // for the URI and File so its case is kept.
        final String lcpath =path.toLowerCase();
        MySwingWorker worker = new MySwingWorker() {
            // Written in construct and read in finished; it stays false when construct returns
            // early.
            boolean success = false;
            JProgressBar pbar = topui.getProjectActionProgressBar();
            @Override
            public Object construct() {                  
                    // The progress bar is switched to indeterminate with a loading text through
                    // invokeLater, since Swing components are updated on the event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                           pbar.setIndeterminate(true);
                           pbar.setStringPainted(true);
                           pbar.setString(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LOADING PROJECT UNITS")+" ...");                                                                                    
                        }
                    });
                    Placeables.loadPlaceables();
                    File file;
                    // Strings starting with http: or file: are parsed as a URI and turned into a
                    // File; a syntax error is logged, reported in a dialog and ends construct with
                    // success still false.
                    if(lcpath.startsWith("http:") || lcpath.startsWith("file:")) {
                        URI uri;
                        try {
                            uri = new URI(path);
                        } catch (URISyntaxException ex) {
                            Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    JOptionPane.showMessageDialog(topui, "Bad URI syntax");
                                }
                            });
                            return null;
                        }
                        file = new File(uri);
                    } else {
                        file = new File(path);
                    }                    
                    // A folder is loaded as a glued project, the two zipped formats each have
                    // their own loader, and every other file goes to loadProject.
                    if(file.isDirectory()) {
                        success = project.loadGlueProject(file);
                    } else {
                        if(lcpath.endsWith(".sdlppx")) {
                            success = project.makeZippedSDLProject(file);
                        } else if(lcpath.endsWith(".ctp") || lcpath.endsWith(".mqxlz")) {
                            success = project.makeZippedCTProject(file);
                        } else
                            success = project.loadProject(file);
                    } 
                    return null;                
            }

            @Override
            public void finished() {                                                        
                // The memory's progress monitor and the action progress bar are removed whether or
                // not loading succeeded.
                Memory proTM = project.getTMXMemory();
                if(proTM != null)
                    proTM.getProgressMonitor().close();
                topui.removeProjectActionProgressBar(pbar);                
                if(success) {
                  // Tracking changes is switched on only when the preference asks for it, the main
                  // window has none yet and the loaded project supports it.
                  if(AppPreferences.trackingChanges && topui.getTrackingChanges() == null) {
                         Project p = topui.getProjectView().getProject();
                         if(p.isTrackingChangesSupported())
                          topui.setTrackingChanges();
                  }
                  // Startup loading is flagged before the file is chosen and translation resources
                  // are loaded at the end of this method.
                  topui.getResourceLoader().setStartupLoading(true);
                  project.chooseFile();
                  project.updateViewMode(AppPreferences.projectView);                  
                  XLIFF xliff = project.getXLIFF();
                  if(xliff != null) {
                    // With several XLIFF documents the title comes from the XLIFF path, or the
                    // project path when that is null, and the documents dialog is shown instead of
                    // opening a segment.
                    if(project.getProjects() != null) {
                       String p = xliff.getPath();
                       if(p == null)
                          p=project.getProjectPath();
                       project.setTitleForFile(p);
                       project.showFiles();
                    }
                    else {
                      // A single XLIFF opens its current file: title, source file references and
                      // skeleton, when there is a current file.
                      XliffFile xfile=xliff.getCurrentFile();
                      if(xfile != null) {   
                          project.setTitleForFile(xfile.getShortName());
                          project.checkSourceFilesReferences();
                          project.openSkeleton(xfile);                       
                      }
                      // The glue mode attribute chooses the start. true restores a glued workflow
                      // at the stored last ID, or shows a message and the documents dialog when no
                      // glued units were found; false resumes the current file at its last ID or
                      // the first unit; a missing or other value falls to the last branch.
                      String gmode = xliff.getGlueMode();
                      if(gmode != null && gmode.equals("true")) {
                          project.setGluedWorkflow(true);
                          String id = xliff.getLastID();
                          if(xliff.getView().getGluedUnits().isEmpty())                          
                          { 
                              JOptionPane.showMessageDialog(topui,
                                                            ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FOUND NO SEGMENTS")
                                                          );
                              xliff.getView().getMenu().showFilesDialog();                                   
                          } else {   
                            if(id != null)
                              project.edit("#"+id);
                            else {
                                project.updateViewMode(AppPreferences.projectView);
                            }
                          }
                      } 
                      else if(gmode != null && gmode.equals("false") && xfile != null) {
                            String id = xfile.getLastID();
                            if(id != null) {
                                project.edit("#"+id);                                
                            } else {
                                topui.getWorkflowView().next(0);
                            }
                      } else {
                        // Without a glue mode, a stored last ID or more than one content file
                        // shows the documents dialog, as does a foreign XLIFF whose file has no
                        // units; mode 2 starts the workflow, mode 3 starts it and jumps to the
                        // file's last ID, and any other mode opens the first unit with next(0).
                        String lastID =  xliff.getLastID();
                        if(lastID != null) {
                            xliff.getView().getMenu().showFilesDialog();         
                        } else {                        
                            List files = xliff.getContentsFiles();
                            if(files != null && files.size() > 1) {            
                              xliff.getView().getMenu().showFilesDialog();                                   
                            } else {
                              if(!xliff.isCafeTranXLIFF && xfile != null && !xfile.hasTranslationUnits()) {
                                  xliff.getView().getMenu().showFilesDialog();
                              } else if(project.mode == 2) {
                                  topui.getWorkflowView().getWorkflowManager().start();
                              } else if(project.mode == 3) {
                                  topui.getWorkflowView().getWorkflowManager().start();
                                  String id = xfile.getLastID();
                                  if(id != null) {
                                    project.edit("#"+id);
                                  }
                              }
                              else {   
                                topui.getWorkflowView().next(0); 
                              }
                            }
                        }
                      }                    
                    }
                    // External tool XLIFF with project.sdlxliffFile set and either segment flag
                    // still false cannot be worked on: a message is shown, the project closed,
                    // resource loading finished and a blank project started, and return skips the
                    // resource loading below. Otherwise the export button becomes a finalize
                    // button.
                    if(xliff.isExternalToolXLIFF) {
                        if(project.sdlxliffFile && (!Project.hasSDLTargetSegments || !Project.hasSDLSourceSegments)) {
                            JOptionPane.showMessageDialog(null,
                                        "The unsegmented SDLXLIFF file is not ready for translation in CafeTran yet.\nPlease pre-translate it against a TM or copy source segments to target segments in its native tool.");                             
                            project.setClosed(true);
                            topui.getWorkflowView().getWorkflowManager().endTranslation();
                            MainClass.getMainView().getProjectView().closeProject();
                            topui.getResourceLoader().finishLoadingResources();
                            MainClass.getMainView().getProjectView().newProject();
                            return;
                        } else {
                            buttonExport.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FINALIZE"));
                            buttonExport.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SET TRANSLATED STATUS FOR SEGMENTS")+" ("+ Options.getShortcutComboString("k49")+")");
                        }
                    }
                  } else {
                    // A TMX project enables the target view's delete button, sets the title, and
                    // shows the documents dialog for several memories or starts the workflow for
                    // one.
                    TMX tmx=project.getTMX();
                    if(tmx != null) {
                      topui.getTargetView().useDeleteButton(true);
                      String p = tmx.getPath();
                      if(p == null)
                          p = project.getProjectPath();
                      project.setTitleForFile(p);
                      if(project.getProjects() != null) {
                          project.showFiles();
                      }
                      else {  
                        
                        topui.getWorkflowView().getWorkflowManager().start();
                      }
                    } else {
                        TTX ttx=project.getTTX();
                        if(ttx != null) { 
                            String p = ttx.getPath();
                            if(p == null)
                              p=project.getProjectPath();
                            project.setTitleForFile(p);
                            // A TTX without a target language opens its file settings; a language
                            // chosen there is copied to every TTX in the project list so they all
                            // share it.
                            String lan = ttx.getTargetLang();
                            if(lan == null || lan.length() == 0) {
                               ttx.getView().editFile();
                               lan = ttx.getTargetLang();
                               if(lan != null && lan.length() > 0) {
                                    List list = project.getProjects();
                                    if(list != null) {
                                      Iterator it = list.iterator();
                                      while (it.hasNext()) {
                                          TTX tt;
                                          Object object = it.next();
                                          if(object instanceof TTX) {
                                              tt = (TTX)object;    
                                              tt.setTargetLang(lan);
                                          }
                                      }
                                    }  
                               }  
                            }
                          if(project.getProjects() != null) {
                              project.showFiles();
                          } 
                        }
                    }
                  }                 
                    // Document notes and translation resources load after this method returns,
                    // through invokeLater, once the starting view above has been set up.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                           topui.getResourceView().openDocumentNote(false);
                           topui.getResourceLoader().loadTranslationResources(project, false);                           
                        }
                    });
                    if(AppPreferences.prompter) {
                       topui.getSourceView().updatePrompter();
                    }
               } else { 
                 // On failure only the status bar changes; the project field keeps the new Project
                 // that failed to load.
                 JLabel statusBar = topui.getMainStatusBar();
                 statusBar.setText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PROJECT FAILED TO LOAD!"));
               }
            }
        };
        worker.start();
    }    
    public JTextPane getProjectPane() {
        return projectTextPane;
    }
    
    public JTextPane getProjectPane2() {
        return projectTextPane2;
    }
    
    public GridPanel getSecondGrid() {
        return secondGrid;
    }
    public JToolBar getToolBar() {
        return bar;
    }
    /**
     * Adds a glossary reference to the first file of the project's XLIFF. Like the methods below,
     * it acts only when the XLIFF is not from an external tool and that file's tool-id starts with
     * the prefix checked here; a change marks the XLIFF unsaved and sets the autosave status to 1.
     */
    void setGlossary(String rhref, String ruid) {
        if(project != null) {
            XLIFF xliff = project.getXLIFF();        
            if(xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if(pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if(val != null && val.startsWith("CafeTran")) {
                        pfile.addGlossary(rhref, ruid);    
                        xliff.saved=false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }
    
    /**
     * Removes the glossary with href rhref under the same guard and marks the project unsaved.
     */
    public void removeGlossary(String rhref) {
        if(project != null) {
            XLIFF xliff = project.getXLIFF();        
            if(xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if(pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if(val != null && val.startsWith("CafeTran")) {
                        pfile.removeGlossary(rhref);    
                        xliff.saved=false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }
    
    /**
     * Stores a reference under the same guard and marks the project unsaved.
     */
    public void setReference(String rhref, String ruid) {
        if(project != null) {
            XLIFF xliff = project.getXLIFF();        
            if(xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if(pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if(val != null && val.startsWith("CafeTran")) {
                        pfile.addReference(rhref, ruid);    
                        xliff.saved=false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }
        
    /**
     * Returns null whenever there is no project or the guard fails, as well as when the file has
     * no such reference.
     */
    public String getReference(String ruid) {
        String ref=null;
        if(project != null) {
            XLIFF xliff = project.getXLIFF();        
            if(xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if(pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if(val != null && val.startsWith("CafeTran")) {
                        ref = pfile.getReference(ruid);    
                    }
                }
            }
        }
        return ref;
    }
    
    /**
     * Removes the reference with href rhref under the same guard.
     */
    public void removeReference(String rhref) {
        if(project != null) {
            XLIFF xliff = project.getXLIFF();        
            if(xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if(pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if(val != null && val.startsWith("CafeTran")) {
                        pfile.removeReference(rhref);    
                        xliff.saved=false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }
    
    /**
     * Same guard, removing the dedicated reference that the called file method handles.
     */
    public void removeLibreOfficeReference() {
        if(project != null) {
            XLIFF xliff = project.getXLIFF();        
            if(xliff != null && !xliff.isExternalToolXLIFF) {
                XliffFile pfile = xliff.getFile(0);
                if(pfile != null) {
                    String val = pfile.getAttribute("tool-id");
                    if(val != null && val.startsWith("CafeTran")) {
                        pfile.removeLibreOfficeReference();    
                        xliff.saved=false;
                        topui.getWorkflowView().getWorkflowManager().setAutoSaveStatus(1);
                    }
                }
            }
        }
    }
            
    /**
     * Setting a content type installs a new document, so this empties each grid that exists.
     */
    public void resetProjectTextPane() {
      if(projectTextPane != null)
         projectTextPane.setContentType("plain/text");
      if(projectTextPane2 != null)
         projectTextPane2.setContentType("plain/text");
    }
    
    /**
     * isShowing is false whenever the buttons are not in a visible toolbar; re-adding a component
     * already in the bar moves it to the end instead of duplicating it, and the bar is then laid
     * out again.
     */
    public void setNavigationButtons() {
        if(!buttonFirst.isShowing()) {
            bar.add(buttonFirst);
            bar.add(buttonPrevious);
            bar.add(buttonNext);
            bar.add(buttonLast);
            bar.revalidate();
            bar.repaint();            
        }
    }
    
    /**
     * Same check-and-add as the navigation buttons, for the documents button alone.
     */
    public void setDocumentsButton() {
        if(!buttonDocs.isShowing()) {
            bar.add(buttonDocs);
            bar.revalidate();
            bar.repaint();            
        }
    }
        
    /**
     * Builds the toolbar: export button, a progress bar 100 pixels wide between two 4 pixel
     * struts, and the navigation, documents and filter buttons, which are created here but added
     * later. Icons are 4 larger than each button's font size.
     */
    private void createProjectBar() {        
        bar = new JToolBar();        
        bar.setFloatable(false);
        // In translucent mode the bar is non-opaque so the panel's alpha background shows through
        // it.
        if ( AppPreferences.alpha != -1 ) {        
            bar.setOpaque(false);
        } else {                    
            bar.setOpaque( true );                                            
        }
        
        bar.setBackground(topui.getMainPanelBackgroundColor());
        
        buttonExport = new JButton(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT"));
        buttonExport.setOpaque(false);
        buttonExport.setForeground( new Color( AppPreferences.toolBarsForeground ) );
        if(AppPreferences.tbackground2 != 0)
           buttonExport.setBackground(topui.getMainPanelBackgroundColor());        
        buttonExport.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize, AppPreferences.borderSize));
        buttonExport.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("EXPORT CURRENT DOCUMENT")+" ("+ Options.getShortcutComboString("k49")+")");
        buttonExport.setName("ExportCurrentDoc");
        FontIcon ficon = FontIcon.of(MaterialDesign.MDI_FLAG_CHECKERED, buttonExport.getFont().getSize() + 4, Colors.getIconsColor());
        buttonExport.setIcon(ficon);        
        buttonExport.addActionListener(new ActionListener() {            
            // Mode 3 exports through exportProjectAs(5); every other mode ends the workflow
            // through the workflow view.
            public void actionPerformed(ActionEvent e) {
               Project p = getProject();
               if(p != null && p.mode == 3) {
                  exportProjectAs(5);
               } else {
                 WorkflowView flow= topui.getWorkflowView();        
                 flow.end();                 
               }
            }
        });
        bar.add(buttonExport);
        progressBar = new JProgressBar();
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        progressBar.setUI(new KodoProgressBarUI());
        progressBar.setBackground(topui.getMainPanelBackgroundColor());
        Color c = new Color(AppPreferences.iconsColor).darker();        
        progressBar.setForeground(c);
        progressBar.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("CURRENT POSITION"));                  
        progressBar.setStringPainted(true);
        Dimension d =progressBar.getPreferredSize();        
        // Only the width is fixed; the height keeps the UI's preferred value.
        progressBar.setPreferredSize(new Dimension(100, d.height));
        bar.add(Box.createHorizontalStrut(4));
        bar.add(progressBar);  
        bar.add(Box.createHorizontalStrut(4));
        buttonFirst = new JButton();
        buttonFirst.setOpaque(false);
        buttonFirst.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonFirst.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("FIRST SEGMENTS"));
        buttonFirst.setName("FirstPage");
        
        ficon = FontIcon.of(MaterialDesign.MDI_PAGE_FIRST, buttonFirst.getFont().getSize() + 4, Colors.getIconsColor());
        buttonFirst.setIcon(ficon); 
            
        buttonFirst.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                // First and last use the workflow manager's review methods, while previous and
                // next page through the project's units.
                topui.getWorkflowView().getWorkflowManager().reviewFirst();
            }
        });
        
        buttonPrevious = new JButton();        
        buttonPrevious.setOpaque(false);
        buttonPrevious.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonPrevious.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("PREVIOUS SEGMENTS"));
        buttonPrevious.setName("PreviousPage");
        ficon = FontIcon.of(MaterialDesign.MDI_CHEVRON_DOUBLE_LEFT, buttonPrevious.getFont().getSize() + 4, Colors.getIconsColor());
        buttonPrevious.setIcon(ficon);  
        
        buttonPrevious.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                previous();
            }
        });
               
        buttonNext = new JButton();      
        buttonNext.setOpaque(false);
        buttonNext.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonNext.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NEXT SEGMENTS"));
        buttonNext.setName("NextPage");
        buttonNext.setHorizontalTextPosition(SwingConstants.LEFT);
        ficon = FontIcon.of(MaterialDesign.MDI_CHEVRON_DOUBLE_RIGHT, buttonNext.getFont().getSize() + 4, Colors.getIconsColor());
        buttonNext.setIcon(ficon);
        buttonNext.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                next();
            }
        });
        
        buttonLast = new JButton();
        buttonLast.setOpaque(false);
        buttonLast.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonLast.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("LAST SEGMENTS"));
        buttonLast.setName("LastPage");
        ficon = FontIcon.of(MaterialDesign.MDI_PAGE_LAST, buttonLast.getFont().getSize() + 4, Colors.getIconsColor());
        buttonLast.setIcon(ficon);
            
        buttonLast.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                topui.getWorkflowView().getWorkflowManager().reviewLast();
            }
        });
        
        buttonDocs = new JButton(); 
        buttonDocs.setOpaque(false);
        buttonDocs.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        buttonDocs.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("DOCUMENTS"));
        buttonDocs.setName("MenuProjectDocuments");
        
        ficon = FontIcon.of(MaterialDesign.MDI_FILE_MULTIPLE, buttonDocs.getFont().getSize() + 4, Colors.getIconsColor());        
        buttonDocs.setIcon(ficon);
        buttonDocs.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                if(project != null)
                  project.showFiles();
            }
        });
        filterButton = new JToggleButton();
        if(AppPreferences.tbackground2 != 0)
           filterButton.setBackground(topui.getMainPanelBackgroundColor());
        
        filterButton.setForeground( new Color( AppPreferences.toolBarsForeground ) );
        filterButton.setFont(filterButton.getFont().deriveFont(  
            Font.BOLD,
            AppPreferences.toolBarButtonsFontSize  
            ));
        filterButton.setOpaque ( false );
        filterButton.setBorder(BorderFactory.createEmptyBorder(AppPreferences.borderSize, AppPreferences.borderSize*2, AppPreferences.borderSize, AppPreferences.borderSize*2));
        filterButton.setSelected(false);
        filterButton.setToolTipText(ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("SEGMENTS FILTER"));
        
        filterButton.setName("SegmentsFilter");
        // The filter icon is drawn in red, not in the configured icon color.
        ficon = FontIcon.of(MaterialDesign.MDI_FILTER, filterButton.getFont().getSize() + 4, Color.RED);        
        filterButton.setIcon(ficon);      
        filterButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The button removes itself at once and the filter is reset last, after the
               // optional Ctrl step below has set the current index.
               bar.remove(filterButton);
               bar.revalidate();
               bar.repaint();
               int mod = e.getModifiers();
               // With Ctrl held, keep the currently checked unit as the current one
               if ((mod & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
                    XLIFF xliff = project.getXLIFF();
                    if(xliff != null) {
                      XLIFFUnit tu=xliff.getWorkflow().getCheckTransUnit();
                      int k = tu.getUnitID();
                      project.setCurrentTUIndexNoFilter(k);                      
                    }
                }
               topui.resetSegmentsFilter();
            }
        });
        add(bar, BorderLayout.NORTH);       
    }
    
    /**
     * Builds the main grid: a read-only JTextPane with the project HTML kit, colored from
     * preferences and wired for links, focus, selection hand-off and unit clicks, then wrapped in
     * a scroll pane added at CENTER. createProjectTextPane2 repeats this setup for the second
     * grid.
     */
    private void createProjectTextPane() {
      projectTextPane = new JTextPane();      
      projectTextPane.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
      // The client property marks the pane as a project grid for code that reads it back from the
      // component.
      projectTextPane.putClientProperty("type", "project");  
      Graphics g = projectTextPane.getGraphics();
      Graphics2D g2d = null;
        if(g instanceof Graphics2D) {
            g2d = (Graphics2D)g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
      
      Color pbackground=null;
      // Custom colors apply when pbackground is nonzero or a background image is set; with a grid
      // or image background the selection color gets alpha 127 so the background stays visible
      // under it. The font is set in every case.
      if(AppPreferences.pbackground !=0 ||
         AppPreferences.pBackgroundIm.length() > 0) {
          pbackground = new Color(AppPreferences.pbackground); 
          Color pforeground = new Color(AppPreferences.pforeground);          
          Color selection = new Color(AppPreferences.selection);          
          if(AppPreferences.backGrid ||
                  AppPreferences.pBackgroundIm.length() > 0)
          selection=topui.toAlphaColor(selection, 127);
          projectTextPane.setCaretColor(pforeground);
          projectTextPane.setBackground(pbackground);
          projectTextPane.setForeground(pforeground);
          projectTextPane.setSelectedTextColor(pforeground);              
          projectTextPane.setSelectionColor(selection);
      }
          projectTextPane.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));
      
      projectTextPane.addHyperlinkListener(new ProjectHyperactive());      
      projectTextPane.addFocusListener(new FocusAdapter() {            
            @Override
            public void focusGained(FocusEvent e) {
                // Records this pane as the main window's focused text component whenever it gains
                // focus.
                topui.setFocusedTextComponent((JTextComponent)e.getComponent());
            }            
      });

      projectTextPane.addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed( MouseEvent evt ) {
             if ( evt.isPopupTrigger() ) {
             }
          }
          
          @Override
          public void mouseReleased( MouseEvent evt ) {
             // On a plain release, not a popup trigger and without the shortcut key, selected text
             // that does not end in a zero-width space is cut at its first newline and passed to
             // the target view; a selection of cat, newline, sat sends just cat.
             if ( ! evt.isPopupTrigger() ) {
                 boolean ctrl = UITools.isShortcutDown(evt);
                 if(!ctrl) {
                 JTextPane pane = (JTextPane)evt.getSource();
                 String sel = pane.getSelectedText(); 
                 if ( sel != null) { 
                     if (!sel.endsWith("\u200b")) { 
                         int i = sel.indexOf('\n');
                         if(i != -1) {
                             sel = sel.substring(0, i);
                         }
                         TargetView pview = topui.getTargetView();
                         pview.grabSelection(sel);
                     }
                 }}
             }
         }
     });

     // A single click looks at the paragraph holding the caret; if it is a p element with an id
     // attribute, that id is acted on later through invokeLater, and the loop stops at the first
     // id found.
     projectTextPane.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent evt) {
                int mod = evt.getModifiersEx();
                int c = evt.getClickCount();
                if(c == 1) { 
                    JTextPane pane = (JTextPane)evt.getSource();
    
                    int pos = pane.getCaretPosition();
    
                    StyledDocument doc = pane.getStyledDocument();
    
                    Element e = doc.getCharacterElement(pos);
                    Element p = e.getParentElement();
                    String pn = p.getName();
                    
                    if ( pn.equals( "p" ) ) {                                               
                        AttributeSet attrs = p.getAttributes();
                        
                        Enumeration en = attrs.getAttributeNames();
                        while ( en.hasMoreElements() ) { 
                            Object o = en.nextElement();                        
                            String id =  o.toString(); 
    
                            if (id.equals("id")) {              
                                final Object v = attrs.getAttribute( o );
                                
                                if(v != null) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(project!=null) {
                                            // Only Ctrl alone counts, as the extended modifiers
                                            // must equal CTRL_DOWN_MASK exactly; it searches
                                            // duplicates of the unit's source text, from the XLIFF
                                            // or from the TMX map's source language. Any other
                                            // click edits the unit through a # plus id link.
                                            if(mod==InputEvent.CTRL_DOWN_MASK) {
                                                ResourceView rv = topui.getResourceView();
                                                XLIFF xliff = project.getXLIFF();
                                                if(xliff != null) {
                                                    XLIFFUnit tu=xliff.getView().getUnitInView(v.toString());
                                                    if(tu != null) {
                                                       String s = tu.getSourceText();
                                                       rv.searchForDuplicateUnits(s);                                                     
                                                    }
                                                } else {
                                                    TMX tmx = project.getTMX();
                                                    if(tmx != null) {
                                                       TMXUnit tu=tmx.getView().getUnitInView(v.toString());
                                                       if(tu != null) {
                                                           TranslationUnitMap map = tmx.getTUMap();
                                                           String lang = map.getSourceLang();
                                                           rv.searchForDuplicateUnits(tu.getSegment(lang));                                                     
                                                       }
                                                    }
                                                }
                                            }
                                            else
                                                project.edit("#"+v);
                                            }
                                        }
                                    });
                                    break;                                                
                                }
                            }                    
                        }
                    }
                }
         }
     });

    projectTextPane.setEditable(false);    
            
    JScrollPane sourceScroll = new JScrollPane(projectTextPane);        
    // The vertical bar is always shown and the horizontal one never.
    sourceScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS); 
    sourceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);         
    if(pbackground != null)
      sourceScroll.setBackground(pbackground);
    sourceScroll.setOpaque(false);
    sourceScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    sourceScroll.setViewportBorder(new EmptyBorder(0,0,0,0));      
    
    // With a grid background both viewport and pane become fully transparent, so whatever is
    // painted behind them shows.
    if(AppPreferences.backGrid)
    {
      sourceScroll.getViewport().setOpaque(false);
      projectTextPane.setBackground(new Color(0,0,0,0));
      projectTextPane.setOpaque(false);    
    }                            
    
    // A background image is used only in opaque mode and when the file exists: the viewport is
    // replaced by a ScrollPaneWatermark holding the pane, and the main window loads the image into
    // it. A bad URL fails before the swap, so the normal viewport stays.
    if(AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
        File file = new File(AppPreferences.pBackgroundIm);
        if(file.exists()) {
          JViewport vp = (JViewport)projectTextPane.getParent();
          JScrollPane scroll = (JScrollPane)vp.getParent();
          ScrollPaneWatermark viewport = new ScrollPaneWatermark();
          try {
              URL url = file.toURI().toURL();
              viewport.setView(projectTextPane);
              viewport.setOpaque(false);
              scroll.setViewport(viewport);
              topui.setBackgroudImage(url, viewport); 
          } catch (MalformedURLException ex) {               
              ex.printStackTrace();
          }
      }
    }    
    add(sourceScroll, BorderLayout.CENTER);
  }
  
  /**
   * Builds the second grid with the same colors, listeners and scroll setup as the first and
   * places it in a tab named Grid.
   */
  private void createProjectTextPane2() {
      projectTextPane2=new JTextPane();
      projectTextPane2.setEditorKitForContentType("text/html", new CTHTMLEditorKit());
      projectTextPane2.putClientProperty("type", "project");  
      Graphics g = projectTextPane2.getGraphics();
      Graphics2D g2d = null;
        if(g instanceof Graphics2D) {
            g2d = (Graphics2D)g;
            g2d.addRenderingHints(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON));
        }
      
      Color pbackground=null;
      if(AppPreferences.pbackground !=0 ||
         AppPreferences.pBackgroundIm.length() > 0) {
          pbackground = new Color(AppPreferences.pbackground); 
          Color pforeground = new Color(AppPreferences.pforeground);          
          Color selection = new Color(AppPreferences.selection);          
          if(AppPreferences.backGrid ||
                  AppPreferences.pBackgroundIm.length() > 0)
          selection=topui.toAlphaColor(selection, 127);
          projectTextPane2.setCaretColor(pforeground);
          projectTextPane2.setBackground(pbackground);
          projectTextPane2.setForeground(pforeground);
          projectTextPane2.setSelectedTextColor(pforeground);              
          projectTextPane2.setSelectionColor(selection);
      }
          projectTextPane2.setFont(new Font(AppPreferences.pfontname, AppPreferences.pfontstyle, AppPreferences.pfontsize));                                                    
      projectTextPane2.addHyperlinkListener(new ProjectHyperactive());      
      projectTextPane2.addFocusListener(new FocusAdapter() {            
            @Override
            public void focusGained(FocusEvent e) {
                topui.setFocusedTextComponent((JTextComponent)e.getComponent());
            }            
      });
                
      projectTextPane2.addMouseListener(new MouseAdapter() {
          @Override
          public void mousePressed( MouseEvent evt ) {
             if ( evt.isPopupTrigger() ) {
             }
          }
          
          @Override
          public void mouseReleased( MouseEvent evt ) {
                if ( ! evt.isPopupTrigger() ) {
                 boolean ctrl = UITools.isShortcutDown(evt);
                 if(!ctrl) {
                 JTextPane pane = (JTextPane)evt.getSource();
                 String sel = pane.getSelectedText();
                 if ( sel != null) {
                     if (!sel.endsWith("\u200b")) { 
                         int i = sel.indexOf('\n');
                         if(i != -1) {
                             sel = sel.substring(0, i);
                         }
                         TargetView pview = topui.getTargetView();
                         pview.grabSelection(sel);
                     }
                 }}
             }
         }
     });

     projectTextPane2.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseClicked(MouseEvent evt) {
                int mod = evt.getModifiersEx();
                int c = evt.getClickCount();
                if(c == 1) { 
                    JTextPane pane = (JTextPane)evt.getSource();
    
                    int pos = pane.getCaretPosition();
    
                    StyledDocument doc = pane.getStyledDocument();
    
                    Element e = doc.getCharacterElement(pos);
                    Element p = e.getParentElement();
                    String pn = p.getName();
                    
                    if ( pn.equals( "p" ) ) {                                               
                        AttributeSet attrs = p.getAttributes();
                        
                        Enumeration en = attrs.getAttributeNames();
                        while ( en.hasMoreElements() ) { 
                            Object o = en.nextElement();                        
                            String id =  o.toString(); 
    
                            if (id.equals("id")) {              
                                final Object v = attrs.getAttribute( o );                                
                                if(v != null) {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                          if(project!=null) {
                                            if(mod==InputEvent.CTRL_DOWN_MASK) {
                                                ResourceView rv = topui.getResourceView();
                                                XLIFF xliff = project.getXLIFF();
                                                if(xliff != null) {
                                                    XLIFFUnit tu=xliff.getView().getUnitInView(v.toString());
                                                    if(tu != null) {
                                                      String s = tu.getSourceText();
                                                      rv.searchForDuplicateUnits(s);                                                     
                                                    }
                                                } else {
                                                    TMX tmx = project.getTMX();
                                                    if(tmx != null) {
                                                      TMXUnit tu=tmx.getView().getUnitInView(v.toString());
                                                      if(tu != null) {
                                                           TranslationUnitMap map = tmx.getTUMap();
                                                           String lang = map.getSourceLang();
                                                           rv.searchForDuplicateUnits(tu.getSegment(lang));                                                     
                                                      }
                                                    }
                                                }
                                            }
                                            else
                                                project.edit("#"+v);
                                          }
                                       }
                                    });
                                    break;                                                
                                }
                            }                    
                        }
                    }
                }
         }
     });
        
    projectTextPane2.setEditable(false);
         
    JScrollPane sourceScroll = new JScrollPane(projectTextPane2);        
    sourceScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS); 
    sourceScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);         
    if(pbackground != null)
      sourceScroll.setBackground(pbackground);
    sourceScroll.setOpaque(false);
    sourceScroll.setBorder(new EmptyBorder(0, 0, 0, 0));
    sourceScroll.setViewportBorder(new EmptyBorder(0,0,0,0));        
    
    if(AppPreferences.backGrid)
    {
        sourceScroll.getViewport().setOpaque(false);
        projectTextPane2.setBackground(new Color(0,0,0,0));
        projectTextPane2.setOpaque(false);    
    }
    if(AppPreferences.alpha == -1 && AppPreferences.pBackgroundIm.length() > 0) {
        File file = new File(AppPreferences.pBackgroundIm);
        if(file.exists()) {
          JViewport vp = (JViewport)projectTextPane2.getParent();
          JScrollPane scroll = (JScrollPane)vp.getParent();
          ScrollPaneWatermark viewport = new ScrollPaneWatermark();
          try {
              URL url = file.toURI().toURL();
              viewport.setView(projectTextPane2);
              viewport.setOpaque(false);
              scroll.setViewport(viewport);
              topui.setBackgroudImage(url, viewport); 
          } catch (MalformedURLException ex) {               
              ex.printStackTrace();
          }
      }
    }    
    //----- add second grid to a new tab    
    if(AppPreferences.alpha != -1) {   
            // In translucent mode the scroll pane goes into the tab directly; otherwise it is
            // wrapped in an opaque GridPanel kept in secondGrid, using pbackground when that is
            // nonzero.
            topui.getTabView().addTab(this, "Grid", sourceScroll);        
    } else {
          secondGrid = new GridPanel();
          secondGrid.setOpaque(true);
          if(AppPreferences.pbackground !=0) 
              secondGrid.setBackground(new Color(AppPreferences.pbackground));        
          secondGrid.setLayout(new BorderLayout());   
          secondGrid.add(sourceScroll, BorderLayout.CENTER); 
          topui.getTabView().addTab(this, "Grid", secondGrid);
    }
  }
  
  /**
   * Target locale of the project, falling back to the JVM default when there is no project or it
   * has no locale.
   */
  public Locale getProjectTargetLocale() {
      Locale loc;
        if(project != null) {
            loc = project.getLocale();        
            if(loc == null)
                loc=Locale.getDefault();
        } else
            loc=Locale.getDefault();
        return loc;
  }
  
  /**
   * Source locale; the default is used only without a project, and a null locale from the project
   * is returned as it is.
   */
  public Locale getProjectLocale() {
        Locale loc;
        if(project != null) {
            loc = project.getSrcLocale();        
        } else
            loc=Locale.getDefault();
        return loc;
  }
  
  /**
   * Deferred to the event thread; the null check runs then, so a project closed in between is
   * skipped.
   */
  public void saveProject() {
      SwingUtilities.invokeLater(new Runnable() {
           @Override
           public void run() {
                if(project != null)
                   project.saveProject(false);
           }
      });
  }
  
  /**
   * Shows a no-project message at once; otherwise exports later on the event thread with the given
   * code, checking project again since it may be closed by then.
   */
  public void exportProjectAs(final int as) {
      if(project == null) {
          JOptionPane.showMessageDialog(topui,
                          ResourceBundle.getBundle("translator/Bundle", AppPreferences.getUserLocale()).getString("NO PROJECT!"));
          return;
      }
      SwingUtilities.invokeLater(new Runnable() {
           @Override
           public void run() {
                if(project != null)
                   project.exportProject(as);
           }
      });
  }
  
  /**
   * Pages forward through the project's units; an open project is required.
   */
  public void next() {
        project.nextTUS();
  }
  
  public void previous() {
        project.previousTUS();
  }

  /**
   * Searches duplicates of the workflow's checked unit, using its source text for XLIFF or its
   * segment in the map's source language for TMX; nothing happens when no unit is checked. An open
   * project is required.
   */
  public void searchCurrentDuplicates() {        
        ResourceView rv = topui.getResourceView();
        XLIFF xliff = project.getXLIFF();
        if(xliff != null) {
            XLIFFUnit tu=xliff.getWorkflow().getCheckTransUnit();
            if(tu != null) {
               String s = tu.getSourceText();
               rv.searchForDuplicateUnits(s);                                                     
            }
        } else {
            TMX tmx = project.getTMX();
            if(tmx != null) {
                TMXUnit tu=tmx.getWorkflow().getCheckTransUnit();
                if(tu != null) {
                TranslationUnitMap map = tmx.getTUMap();
                String lang = map.getSourceLang();
                rv.searchForDuplicateUnits(tu.getSegment(lang));
                }
            }
        }
  }

  /**
   * Passes the search to the project's file search, and does nothing without a project.
   */
  public void searchEntry(String s, String r, int mode) {
        if(project != null)
            project.searchProjectFile(s, r, mode);
  }

  /**
   * Jumps to a 1-based segment number typed by the user: 5 becomes index 4 and link #4, opened
   * when 4 is below the current unit count, while a larger number shows a not-found message.
   * Non-numbers, zero, negatives and no project return false.
   */
  boolean goToTU(String s) {
        int no = -1;
        try { 
            no = Integer.parseInt(s);
        } catch (NumberFormatException ex) {
            return false;
        }
        if (no > 0) {
            no--;
            String s2 = "#"+Integer.toString(no);
            if(project != null) {
                int number = project.getCurrentUnitsNumber();
                if(no < number) {
                    project.edit(s2, no);             
                    return true;
                } else {
                    JOptionPane.showMessageDialog(this, "Segment number "+s+" not found");
                    return false;
                }
            }        
        }
        return false;
  }
      
  /**
   * Filters the grid to a range typed as two numbers around a dash, split at the first dash, so
   * 10-20 gives 10 and 20. Anything else, such as -5 whose left part is empty, returns false; the
   * filter is set before the range is shown.
   */
  boolean viewRange(String s) {
        int i = s.indexOf('-');
        if(i == -1) return false;
        String s1=s.substring(0,i);
        String s2=s.substring(i+1);
        int no1 = -1;
        int no2=-1;
        try { 
            no1 = Integer.parseInt(s1);
        } catch (NumberFormatException ex) {
            return false;
        }
        try { 
            no2 = Integer.parseInt(s2);
        } catch (NumberFormatException ex) {
            return false;
        }
        if(project != null) {
                topui.setSegmentsFilter();
                project.viewRange(no1, no2);
                return true;
        }
        return false;
  }
  
  /**
   * Replaces the whole grid content with the given HTML and returns to the top; any failure is
   * ignored. An open project is required, and its XLIFF view, if any, is told that the view type
   * changed.
   */
  public void showProjectMessage(String mes) {
        HTMLDocument doc = (HTMLDocument)projectTextPane.getDocument();
        try {
            doc.setInnerHTML(doc.getDefaultRootElement(), mes);
            projectTextPane.setCaretPosition(0);
        } catch (Exception e) {   
        }
        XLIFF xlf = project.getXLIFF();
        if(xlf != null) 
            xlf.getView().viewTypeChanged();
            
  }

  /**
   * Puts the bar back to 0 only when it shows a positive value.
   */
  private void resetProgressBar() {    
        int val = progressBar.getValue();
        if(val>0) progressBar.setValue(0);
  }
  
  /**
   * Keeps the filter button's selection and its presence in the toolbar in step with the filter
   * state, touching the bar only when its presence has to change.
   */
  public void setFilterButtonState(boolean state) {
      filterButton.setSelected(state);
      if(state) {
          if(!filterButton.isShowing()) {
            bar.add(filterButton);
            bar.revalidate();
            bar.repaint();
          }
      } else {
          if(filterButton.isShowing()) {
            bar.remove(filterButton);
            bar.revalidate();
            bar.repaint();
          }
      }
  }
  
  /**
   * Toggles clipboard listening and reports the new state in the status bar.
   */
  public void pauseSession() {
      ClipboardHandler ch = topui.getResourceView().getClipboardHandler();
      if(!ch.isPaused()) {
          ch.pause(true);
          topui.getMainStatusBar().setText("Paused listening");
      } else {
          ch.pause(false);
          topui.getMainStatusBar().setText("Listening for the source text...");
      }
  }

  /**
   * Scrolls so the text at document offset dot sits about a third of the view height below the
   * top: with a 600 pixel view and the offset at y 1500, the target rectangle starts at 1300 and
   * is 600 high. It runs later on the event thread, and an invalid offset is logged.
   */
  public void scrollToSegment(final int dot) {     
     SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {  
            try {  
                Rectangle2D r0 = projectTextPane.modelToView2D(dot);
                Rectangle r = projectTextPane.getVisibleRect();
                int w = (int)r.getWidth();
                int h = (int)r.getHeight();
                int x = (int)r.getX();                    int y0 = (int)r0.getY();
                r = new Rectangle(x, y0-(h/3), w, h);
                projectTextPane.scrollRectToVisible(r);
            } catch (BadLocationException ex) { 
                Logger.getLogger(ProjectView.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
     });
  }
  
  /**
   * Deferred so the scroll maximum includes content added before the call.
   */
  public void scrollToBottom() {
        JViewport vp = (JViewport)projectTextPane.getParent();
        final JScrollPane scroll = (JScrollPane)vp.getParent();
        SwingUtilities.invokeLater(new Runnable() {        
        @Override
           public void run() { 
              JScrollBar bar =scroll.getVerticalScrollBar();
              bar.setValue(bar.getMaximum());
           }
       });
  }
     
  // Handles links activated in the project grid
 class ProjectHyperactive implements HyperlinkListener
    {        
        public void hyperlinkUpdate (HyperlinkEvent e)
        {     
          if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {            
            String s = e.getDescription(); 
            if(s.startsWith("filter_mode")) {
                topui.setSegmentsFilter();
                // The mode is the text after the last underscore, so filter_mode_3 gives 3; the
                // filter is set even when the lookup text is empty and nothing is searched.
                String mode = s.substring(s.lastIndexOf('_') + 1);
                int i = Integer.valueOf(mode);
                String string = topui.getResourceView().getLookUpText();
                if(string.length()>0) {
                   int m = topui.getResourceView().getFindMode();
                   topui.getResourceView().setFindMode(i);                   
                   topui.getResourceView().lookUpResource(string, null, null);
                   topui.getResourceView().setFindMode(m);
                }                        
            }
            else if(s.startsWith("#")) {
             SwingUtilities.invokeLater(new Runnable() {
                 @Override
                 public void run() {
                    if(project != null)
                        project.edit(s); 
                }
            });              
          } else if(s.startsWith("$")) {
            // The text after the dollar sign must parse as an integer index.
            String ss = s.substring(1);
            int k = Integer.parseInt(ss);
            project.setCurrentTUIndexNoFilter(k);
            topui.resetSegmentsFilter();
          } 
            else if(s.startsWith("file")) {
                try {               
                    File file = new File(new URI(s));
                    if(file.exists()) {                  
                        topui.getResourceView().viewFile(file);
                    }
                }
              catch (URISyntaxException ex) {
                  Logger.getLogger(XMLElementEditor.class.getName()).log(Level.SEVERE, null, ex);
              } 
            }
            else if(s.startsWith("http")) {
                try {               
                    URI uri = new URI(s);
                    ResourceView.browse(uri);
                }
              catch (URISyntaxException ex) {
                  Logger.getLogger(XMLElementEditor.class.getName()).log(Level.SEVERE, null, ex);
              } 
            } else if(s.startsWith("www")) {                
                String s2="http://"+s;
                try {                    
                    URI uri = new URI(s2);
                    ResourceView.browse(uri);
                }
              catch (URISyntaxException ex) {
                  Logger.getLogger(XMLElementEditor.class.getName()).log(Level.SEVERE, null, ex);
              } 
            }
          }
       }
    }  
 }
