/*
 * Builds the Swing dialogs and context menus through which a translation project's documents and
 * XLIFF file elements are chosen, glued, removed and created, and through which notes, alternative
 * translations, bookmarks and segment flags are edited on a unit. The document-creation methods
 * copy the chosen source into the project directory under a language-suffixed name, attach file
 * elements to the shared XLIFF tree, save the project, and defer segmentation and workflow start
 * to the event thread. The context menu is one lazily created popup. Its items are rebuilt from
 * the object stored in its "type" property each time it opens, and removed when it closes. Glue
 * state, the current file and the workflow live on the project and XLIFF objects, so most handlers
 * end by saving the project or calling edit to reposition the view.
 */
package translator.xliff;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.kordamp.ikonli.materialdesign.MaterialDesign;
import org.kordamp.ikonli.swing.FontIcon;

import translator.AppPreferences;
import translator.DashboardView;
import translator.DefaultXMLElement;
import translator.FormatChooser;
import translator.KeyPreferences;
import translator.MainView;
import translator.MatchBoard;
import translator.NaturalOrderComparator;
import translator.Placeables;
import translator.Project;
import translator.TargetLanguageSelector;
import translator.Translatable;
import translator.TranslatableHandler;
import translator.XMLElement;
import translator.XMLElementEditor;
import translator.ui.GridPanel;
import translator.web.Proz;

/**
 * Holds no document data of its own. Every handler reads and writes the project, the main window
 * and the XLIFF tree, either passed in or captured at construction, so one instance serves all the
 * dialogs and the popup.
 */
public class XliffMenu {
    /**
     * Main window. It owns the dialogs, is the reference for centring most of them, and gives
     * access to the panes, workflow view, resource view and resource loader.
     */
    MainView topui;
    /**
     * Project whose glue flags, mode, document filters and save operations the handlers act on.
     */
    Project project;
    
    /**
     * Created on the first showPopUp and reused afterwards. It holds items only while visible,
     * because the listener added in createPopupMenu removes them all when it closes.
     */
    private JPopupMenu pop;
    /**
     * Set while a document or file dialog that offers the unglue option is being built, and read
     * by that dialog's buttons. It is reset to null once a file or document button is pressed, so
     * a later dialog without the checkbox does not read a stale selection.
     */
    private JCheckBox unglueCheckBox;    

    /**
     * Taken from the project once in the constructor; a later project.setXLIFF call does not
     * change this reference.
     */
    XLIFF xliff;    

    public XliffMenu(MainView topui, Project project) {
        this.topui = topui;
        this.project = project;
        xliff = project.getXLIFF();
    }

    /**
     * Lists the project's documents, each cast to XLIFF, as numbered buttons in a modal dialog.
     * With more than one document it also shows a glue-all button or, when the documents are
     * already superglued, an unglue checkbox that changes what the document buttons do. The call
     * blocks until the dialog is dismissed, because the default modality type is
     * application-modal.
     */
    public void showProjectsDialog(List files){
        final JDialog dialog = new JDialog(topui,
                ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("DOCUMENTS"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        
        JScrollPane scroll = new JScrollPane(panel);        
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        
        // Past 20 entries the viewport is fixed at 800 by 800 pixels and the list scrolls. Up to
        // 20 entries, pack sizes the dialog to its buttons.
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }
        dialog.add(scroll);
        
        // At most one extra control is added: glue-all when the documents are not yet superglued,
        // the unglue checkbox when they are. A single document gets neither.
        if (files.size() > 1 && !project.superglue) {
            JButton menuGlueItem = new JButton(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("GLUE ALL DOCUMENTS VIRTUALLY"));
            menuGlueItem.addActionListener(new ActionListener() {            
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    // The flag is checked again at click time in case it changed after the dialog
                    // was built. The running translation is ended before the superglued workflow
                    // is switched on and next(0) is called on the workflow view.
                    if (!project.superglue) {
                        topui.getWorkflowView().getWorkflowManager().endTranslation();
                        project.setSuperGluedWorkflow(true);
                        topui.getWorkflowView().next(0);
                    }
                }
            });
            menuGlueItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuGlueItem.setFont(menuGlueItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuGlueItem);    
        } else if (files.size() > 1 && project.superglue) {
            unglueCheckBox = new JCheckBox(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("UNGLUE A DOCUMENT"));
            unglueCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
            unglueCheckBox.setFont(unglueCheckBox.getFont().deriveFont(Font.BOLD));
            panel.add(unglueCheckBox);            
        }
        
        int nf = 0;
        for (Iterator i = files.iterator(); i.hasNext(); ) {
            nf++;
            XLIFF pfile = (XLIFF)i.next();
            String p = pfile.getPath();
            String name = p;
            // Strips the folder part for the label. The platform separator is tried first, then
            // "/" and then "\\", so "docs/a.xlf" is labelled "a.xlf" even when its separator is
            // not the platform one. When no separator is found, the whole path is used.
            int fs = name.lastIndexOf(AppPreferences.fs);
            if (fs == -1) {
                fs = name.lastIndexOf("/");
                if (fs == -1) {
                    fs = name.lastIndexOf("\\");
                }
            }
            if (fs != -1) {
                name = name.substring(fs+1);
            }            
            // The label is the 1-based position plus the name, for example "3. a.xlf". The XLIFF
            // itself is stored as the "element" client property, so the action can tell which
            // document was chosen.
            JButton menuFileItem  = new JButton(new AbstractAction(nf+". "+name) {
                public void actionPerformed(ActionEvent a){
                    // The checkbox is read before the field is nulled, so the unglue choice
                    // applies to this click only.
                    boolean unglue = false;
                    if (unglueCheckBox != null && unglueCheckBox.isSelected()) {
                        unglue = true;
                    }
                    unglueCheckBox = null;
                    dialog.setVisible(false);
                    dialog.dispose();
                    JButton menu = (JButton)a.getSource();
                    XLIFF file = (XLIFF)menu.getClientProperty("element");
                    // The chosen document becomes the project's current XLIFF and is marked
                    // unsaved before the view is repositioned.
                    project.setXLIFF(file);
                    file.saved = false;
                    String p = file.getPath();
                    if (p != null) {
                        project.setTitleForFile(p);
                    }    
                    topui.resetSegmentsFilter();
                    // In superglued mode without unglue, the view jumps to the first unit of the
                    // document's first file: a first unit ID of 12 is edited as "#11". If the
                    // document has no files, the ID is -1, or unglue was ticked, the superglued
                    // workflow is switched off instead and the chosen document opens on its own
                    // through next(0).
                    if (project.superglue) {
                        if (!unglue) {
                            List xfiles = file.getFiles();
                            if (xfiles.size() > 0) {
                                XliffFile xfile = (XliffFile)xfiles.get(0);
                                int ftu = xfile.getFirstTUID();
                                if (ftu != -1) {
                                    ftu--;
                                    project.edit("#"+ftu);
                                    return;
                                }
                            } 
                        }
                        project.setSuperGluedWorkflow(false);
                    } else {
                        // Without superglue, the document's stored workflow is set to null before
                        // next(0) is called on the workflow view.
                        file.setWorkflow(null);
                    }    
                    topui.getWorkflowView().next(0);
                }
            });
            
            // The current document is shown in bold red on white so it stands out in the list; the
            // match uses equals on the XLIFF objects.
            XLIFF file = project.getXLIFF();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            menuFileItem.setToolTipText(p);
            panel.add(menuFileItem);            
        }
        
        // esc key
        panel.getActionMap().put("ESC", new AbstractAction("ESC") { public void actionPerformed(ActionEvent evt) { dialog.setVisible(false);dialog.dispose(); } } );
        // Both key bindings use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire while any control
        // inside the panel has focus. Escape hides and disposes the dialog and changes nothing
        // else.
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"ESC");
        // enter key
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            // Enter clicks whichever panel button has focus, running its action just as a mouse
            // click would. Other components, such as the unglue checkbox, are skipped, so Enter
            // does nothing while the checkbox has focus.
            public void actionPerformed(ActionEvent evt) {
                Component[] comps = panel.getComponents();
                for (int i=0; i<comps.length; i++) {
                    Component comp = comps[i];
                    if (comp instanceof JButton) {
                        JButton b = (JButton)comp;
                        if (b.hasFocus()) {
                            b.doClick();
                            return;
                        }
                    }    
                }
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"ENTER");
        
        // The dialog's current traversal key sets are copied into new HashSets and extended with
        // the Down and Up arrows. Arrows then move focus through the buttons while the existing
        // traversal keys keep working.
        Set forwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

        dialog.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);              
        dialog.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);        
        
        // Centres the dialog over the main window. A window 1000 pixels wide at x 100 with a
        // 400-pixel dialog gives x = (1000 - 400) / 2 + 100 = 400. The preferred size used here is
        // read before pack.
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);        
        
        dialog.pack();
        // Blocks here until a button, Escape or the close box dismisses the dialog.
        dialog.setVisible(true);
    }
    
    /**
     * Same layout and key handling as showProjectsDialog, but each button deletes a document's
     * file from disk after a yes/no confirmation. The glue state is then rebuilt from how many
     * documents and files remain. The list passed in is changed in place, so the caller's document
     * list shrinks with each removal.
     */
    public void showRemoveProjectsDialog(List files){
        final JDialog dialog = new JDialog(topui,
                ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("REMOVE DOCUMENT"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModalityType(Dialog.DEFAULT_MODALITY_TYPE);
        dialog.setResizable(false);
        
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        
        JScrollPane scroll = new JScrollPane(panel);        
        scroll.getVerticalScrollBar().setUnitIncrement(10);        
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }
        dialog.add(scroll);
        
        // Remove-all is offered only with two or more documents; a single document is removed
        // through its own button.
        if (files.size() > 1) {
            JButton menuRemoveAllItem = new JButton(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("REMOVE ALL FILES"));
            menuRemoveAllItem.addActionListener(new ActionListener() {            
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    // The list dialog is already gone when the confirmation appears, and any
                    // answer other than Yes returns without deleting anything.
                    int k = JOptionPane.showConfirmDialog
                        (topui,
                        "This action will delete project files from the project folder. Continue?",
                        "Remove project files?",
                        JOptionPane.YES_NO_OPTION);
                    if (k != JOptionPane.YES_OPTION) {
                        return;
                    }
                    // Each document's file is deleted from disk when it exists. The list is then
                    // cleared, file IDs reset, the current file dropped, the title reset, the
                    // project saved, and createFile(true) opens the dashboard for a new empty
                    // file.
                    for (Iterator i = files.iterator(); i.hasNext(); ) {
                        XLIFF pfile = (XLIFF)i.next();
                        String p = pfile.getPath();
                        File file = new File(p);
                        if (file.exists()) {
                            file.delete();
                        } 
                    }
                    files.clear();
                    project.resetFileIDs();
                    xliff.setCurrentFile(null);
                    topui.getProjectView().resetProjectTextPane();
                    topui.setTitle(AppPreferences.CTTitle);
                    project.saveProject(false);
                    project.createFile(true);
                    if (AppPreferences.prompter) {
                        topui.getSourceView().updatePrompter();
                    }    
                }
            });
            menuRemoveAllItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuRemoveAllItem.setFont(menuRemoveAllItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuRemoveAllItem);    
        }
        
        for (Iterator i = files.iterator(); i.hasNext(); ) {
            XLIFF pfile = (XLIFF)i.next();
            String p = pfile.getPath();
            String name = p;
            int fs = name.lastIndexOf(AppPreferences.fs);
            if (fs == -1) {
                fs = name.lastIndexOf("/");
                if (fs == -1) {
                    fs = name.lastIndexOf("\\");
                }
            }
            if (fs != -1) {
                name = name.substring(fs+1);
            }
            JButton menuFileItem  = new JButton(new AbstractAction(name) {
                public void actionPerformed(ActionEvent a){
                    dialog.setVisible(false);
                    dialog.dispose();
                    int k = JOptionPane.showConfirmDialog
                        (topui,
                        "This action will delete a project file from the project folder. Continue?",
                        "Delete a project file?",
                        JOptionPane.YES_NO_OPTION);
                    if (k != JOptionPane.YES_OPTION) {
                        return;
                    }
                    
                    // The XLIFF to remove comes from the clicked button's client property, not
                    // from the loop variable that built the button.
                    JButton menu = (JButton)a.getSource();
                    XLIFF xfile = (XLIFF)menu.getClientProperty("element");
                    String p = xfile.getPath();
                    if (p != null) {
                        File file = new File(p);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // Order of steps: the document leaves the list and the IDs are reset first.
                    // Next, superglue is switched off, or the document's workflow is cleared when
                    // not superglued. Only then is a new state chosen from what remains.
                    files.remove(xfile);
                    project.resetFileIDs();
                    if (project.superglue) {
                        project.setSuperGluedWorkflow(false);                        
                    } else {
                        xfile.setWorkflow(null);
                    }    
                    // With two or more documents left, superglue is switched back on, editing
                    // resumes at "#0" and the project is saved.
                    if (files.size() > 1) {
                        project.setSuperGluedWorkflow(true);
                        project.edit("#0");
                        project.saveProject(false);
                    } else if (files.size() == 1) {
                        // With one document left, its files decide the state: several files are
                        // glued and edited from "#0", a single file becomes the current file, and
                        // no files resets the project as in remove-all.
                        XLIFF pfile = (XLIFF)files.get(0);
                        List pfiles = pfile.getFiles();
                        if (pfiles.size() > 1) {
                            project.setGluedWorkflow(true);
                            project.edit("#0");
                            project.saveProject(false);
                        } else if (pfiles.size() == 1) {
                            XliffFile pxfile = (XliffFile)pfiles.get(0);
                            xliff.setCurrentFile(pxfile);
                            project.edit("#0");
                            project.saveProject(false);
                        } else {
                            xliff.setCurrentFile(null);
                            topui.getProjectView().resetProjectTextPane();
                            topui.setTitle(AppPreferences.CTTitle);
                            project.saveProject(false);
                            project.createFile(true);
                            if (AppPreferences.prompter) {
                                topui.getSourceView().updatePrompter();
                            }    
                        }
                    } else {
                        // With no documents left, the project is saved and createFile(true) starts
                        // a new empty file; the prompter is updated only when that preference is
                        // on.
                        xliff.setCurrentFile(null);
                        topui.getProjectView().resetProjectTextPane();
                        topui.setTitle(AppPreferences.CTTitle);
                        project.saveProject(false);
                        project.createFile(true);
                        if (AppPreferences.prompter) {
                            topui.getSourceView().updatePrompter();
                        }    
                    }
                }
            });
            
            // Highlighting and the client property work as in showProjectsDialog.
            XLIFF file = project.getXLIFF();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }            
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            menuFileItem.setToolTipText(p);
            // The close icon takes the button's font size and foreground colour after the
            // highlight is applied, so the current document's icon is red too.
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE,menuFileItem.getFont().getSize(),menuFileItem.getForeground());
            menuFileItem.setIcon(ficon);
            panel.add(menuFileItem);         
        }
        
        // esc key
        panel.getActionMap().put("ESC", new AbstractAction("ESC") { public void actionPerformed(ActionEvent evt) { dialog.setVisible(false);dialog.dispose(); } } );
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"ESC");
        
        Set forwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

        dialog.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);              
        dialog.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);        
        
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);        
        
        dialog.pack();
        dialog.setVisible(true);
    }
    
    /**
     * Lists the file elements returned by the captured XLIFF's getContentsFiles, and returns at
     * once when there are none. Choosing a file either jumps within the glued view, or makes that
     * file current. In the second case the running translation is ended, the file is configured
     * first when it has no usable datatype, and its skeleton is opened.
     */
    public void showFilesDialog(){
        final List files = xliff.getContentsFiles();
        if (files == null || files.isEmpty()) {
            return;
        }
        
        final JDialog dialog = new JDialog(topui,
                ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("DOCUMENTS"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        dialog.setResizable(false);
        
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        
        JScrollPane scroll = new JScrollPane(panel);        
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // As in the document dialogs, more than 20 entries fix the viewport at 800 by 800 and the
        // list scrolls.
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }
        dialog.add(scroll);
        
        // Glue-all needs more than one file, a mode other than 2, and glue not yet on. When glue
        // is already on, the unglue checkbox is offered instead.
        if (files.size() > 1 && project.mode != 2 && !project.glue) {
            JButton menuGlueItem = new JButton(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("GLUE ALL DOCUMENTS VIRTUALLY"));
            menuGlueItem.addActionListener(new ActionListener() {            
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    // If gluing produces no glued units, the user is told and this dialog is
                    // opened again through a recursive call. Otherwise editing resumes at the
                    // XLIFF's last ID or, when there is none, the view mode is refreshed.
                    if (!project.glue) {
                        topui.getWorkflowView().getWorkflowManager().endTranslation();
                        project.setGluedWorkflow(true);
                        String id = xliff.getLastID();
                        if (xliff.getView().getGluedUnits().isEmpty()) {
                            JOptionPane.showMessageDialog(topui,
                                    ResourceBundle.getBundle
                                        ("translator/Bundle",AppPreferences.getUserLocale()).
                                        getString("FOUND NO SEGMENTS"));
                            showFilesDialog();
                        } else if (id != null) {
                            project.edit("#"+id);
                        } else {
                            project.updateViewMode(AppPreferences.projectView);
                        }
                    }    
                }
            });
            menuGlueItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuGlueItem.setFont(menuGlueItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuGlueItem);    
        } else if (files.size() > 1 && project.glue) {
            unglueCheckBox = new JCheckBox(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("UNGLUE A DOCUMENT"));
            unglueCheckBox.setHorizontalAlignment(SwingConstants.LEFT);
            unglueCheckBox.setFont(unglueCheckBox.getFont().deriveFont(Font.BOLD));
            panel.add(unglueCheckBox);            
        }        
        
        int nf = 0;
        for (Iterator i = files.iterator(); i.hasNext(); ) {
            nf++;
            XliffFile pfile = (XliffFile)i.next();
            String name = pfile.getShortName();
            String tooltip = pfile.getAttribute("original"); 
            // Numbered label with the file's short name, e.g. "2. intro.html"; the tooltip shows
            // the file's "original" attribute.
            JButton menuFileItem  = new JButton(new AbstractAction(nf+". "+name) {
                public void actionPerformed(ActionEvent a){
                    JButton menu = (JButton)a.getSource();
                    XliffFile file = (XliffFile)menu.getClientProperty("element");
                    boolean unglue = false;
                    if (unglueCheckBox != null && unglueCheckBox.isSelected()) {
                        unglue = true;
                    }                    
                    unglueCheckBox = null;                    
                    dialog.setVisible(false);
                    dialog.dispose();
                    // glued: jump to the first segment of the chosen file
                    if (project.glue && !unglue) {
                        // Same step as in the document dialog: a first unit ID of 7 is edited as
                        // "#6". The segment filter is reset before the jump, and a first unit ID
                        // of -1 falls through to a full file switch.
                        int ftu = file.getFirstTUID();
                        if (ftu != -1) {
                            ftu--;
                            topui.resetSegmentsFilter();
                            xliff.edit("#"+ftu);
                            return;
                        }
                    } 
                    // we are not gluing or jumping to another file
                    topui.getWorkflowView().getWorkflowManager().endTranslation();
                    // A missing, empty or "x-auto" datatype opens the file configuration editor
                    // first, with mode 0 and isNew true. If that editor is cancelled, the method
                    // returns after the running translation was already ended and before the
                    // current file changes.
                    String format = file.getAttribute("datatype");
                    if (format == null || format.length() == 0 || format.equals("x-auto")) {
                        boolean cancel = showXLIFFFile(file, 0, true);
                        if (cancel) {
                            return;
                        }                            
                    }
                    // The chosen file becomes current only after configuration. Glue is then
                    // switched off, or the XLIFF's workflow is cleared when there was no glue.
                    // After that the file's "original" path is stored in AppPreferences.original,
                    // the title is set and the skeleton opened.
                    xliff.setCurrentFile(file);
                    if (project.glue) {
                        project.setGluedWorkflow(false);
                    } else {
                        xliff.setWorkflow(null);
                    }    
                    AppPreferences.original = file.getAttribute("original");
                    project.setTitleForFile(file.getShortName());
                    project.openSkeleton(file);
                    // Editing resumes at the file's stored last ID; when it has none, next(0) is
                    // called on the workflow view.
                    String id = file.getLastID();
                    if (id != null) {
                        project.edit("#"+id);
                    } else {
                        topui.getWorkflowView().next(0);
                    }
                    // Navigation buttons are set up only when the static unit counter exceeds the
                    // configured page size.
                    if (XLIFF.unitCounter > AppPreferences.pagesize) {
                        topui.getProjectView().setNavigationButtons();
                    }                    
                }
            });

            menuFileItem.setToolTipText(tooltip);
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            
            // Highlighting compares against the XLIFF's current file, not the project's current
            // document.
            XliffFile file = xliff.getCurrentFile();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }

            panel.add(menuFileItem);        
        }
        
        // esc key
        panel.getActionMap().put("ESC", new AbstractAction("ESC") { public void actionPerformed(ActionEvent evt) { dialog.setVisible(false);dialog.dispose(); } } );
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"ESC");
        // enter key
        panel.getActionMap().put("ENTER", new AbstractAction("ENTER") {
            public void actionPerformed(ActionEvent evt) {
                Component[] comps = panel.getComponents();
                for (int i=0; i<comps.length; i++) {
                    Component comp = comps[i];
                    if (comp instanceof JButton) {
                        JButton b = (JButton)comp;
                        if (b.hasFocus()) {
                            b.doClick();
                            return;
                        }
                    }    
                }
            }
        });
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),"ENTER");
        
        Set forwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

        dialog.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);              
        dialog.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);        
        
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);        
        
        dialog.pack();
        dialog.setVisible(true);
    }
    
    /**
     * Removes file elements from the captured XLIFF through project.removeFile and
     * project.removeAllFiles. Unlike the document removal dialog it asks for no confirmation, and
     * it does not itself delete anything from disk.
     */
    public void showRemoveFilesDialog(){
        final List files = xliff.getFiles();
        if (files == null || files.isEmpty()) {
            return;
        }
        
        final JDialog dialog = new JDialog(topui,
                ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                getString("REMOVE DOCUMENT"));
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        dialog.setResizable(false);
        
        GridPanel panel = new GridPanel();
        panel.setBorder(new EmptyBorder(new Insets(10, 20, 10, 20)));
        panel.setLayout(new GridLayout(0, 1, 0, 2));
        
        JScrollPane scroll = new JScrollPane(panel);   
        scroll.getVerticalScrollBar().setUnitIncrement(10);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        if (files.size() > 20) {
            scroll.setPreferredSize(new Dimension(800, 800));
        }
        dialog.add(scroll);
        
        // Remove-all needs more than one file and a mode other than 2.
        if (files.size() > 1 && project.mode != 2) {
            JButton menuRemoveAllItem = new JButton(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("REMOVE ALL FILES"));
            menuRemoveAllItem.addActionListener(new ActionListener() {            
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    dialog.dispose();
                    // After removeAllFiles the XLIFF has no current file and the title reverts to
                    // the default. The project is saved, and createFile(true) opens the dashboard
                    // for a fresh file.
                    project.removeAllFiles();
                    xliff.setCurrentFile(null);                    
                    topui.getProjectView().resetProjectTextPane();
                    topui.setTitle(AppPreferences.CTTitle);
                    project.saveProject(false);
                    project.createFile(true);
                    if (AppPreferences.prompter) {
                        topui.getSourceView().updatePrompter();
                    }        
                }
            });
            menuRemoveAllItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuRemoveAllItem.setFont(menuRemoveAllItem.getFont().deriveFont(Font.BOLD));
            panel.add(menuRemoveAllItem);    
        }        
        
        for (Iterator i = files.iterator(); i.hasNext(); ) {
            XliffFile pfile = (XliffFile)i.next();
            String name = pfile.getShortName();
            String tooltip = pfile.getAttribute("original"); 
            JButton menuFileItem  = new JButton(new AbstractAction(name) {
                public void actionPerformed(ActionEvent a){
                    JButton menu = (JButton)a.getSource();
                    XliffFile file = (XliffFile)menu.getClientProperty("element");
                    dialog.setVisible(false);
                    dialog.dispose();
                    // The file list is read again after removal instead of reusing the dialog's
                    // list. Glue is switched off first, so with two or more files left it is
                    // switched on again over the smaller set and editing starts at "#0".
                    project.removeFile(file);
                    if (project.glue) {
                        project.setGluedWorkflow(false);
                    }                    
                    List files = xliff.getFiles();
                    if (files.size() > 1) {
                        project.setGluedWorkflow(true);
                        project.edit("#0");
                        project.saveProject(false);
                    } else if (files.size() == 1) {
                        XliffFile xfile = (XliffFile)files.get(0);
                        xliff.setCurrentFile(xfile);
                        project.edit("#0");
                        project.saveProject(false);
                    } else {
                        xliff.setCurrentFile(null);
                        topui.getProjectView().resetProjectTextPane();
                        topui.setTitle(AppPreferences.CTTitle);
                        project.saveProject(false);
                        project.createFile(true);
                        if (AppPreferences.prompter) {
                            topui.getSourceView().updatePrompter();
                        }        
                    }    
                }
            });
            menuFileItem.setToolTipText(tooltip);
            menuFileItem.setHorizontalAlignment(SwingConstants.LEFT);
            menuFileItem.putClientProperty("element", pfile);
            
            // The icon colour is read before the highlight here, so, unlike the document removal
            // dialog, the current file's icon keeps the default foreground.
            FontIcon ficon = FontIcon.of(MaterialDesign.MDI_CLOSE,menuFileItem.getFont().getSize(),menuFileItem.getForeground());
            menuFileItem.setIcon(ficon);
            
            XliffFile file = xliff.getCurrentFile();
            if (file != null && file.equals(pfile)) {
                menuFileItem.setForeground(Color.RED);
                menuFileItem.setBackground(Color.WHITE);
                menuFileItem.setFont(menuFileItem.getFont().deriveFont(Font.BOLD));
            }            
            
            panel.add(menuFileItem);            
        }
        
        // esc key
        panel.getActionMap().put("ESC", new AbstractAction("ESC") { public void actionPerformed(ActionEvent evt) { dialog.setVisible(false);dialog.dispose(); } } );
        panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"ESC");
        
        Set forwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS);
        Set newForwardKeys = new HashSet(forwardKeys);
        newForwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
        Set backwardKeys = dialog.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS);
        Set newBackwardKeys = new HashSet(backwardKeys);
        newBackwardKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));

        dialog.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, newForwardKeys);              
        dialog.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, newBackwardKeys);        
        
        Dimension dlgSize = dialog.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dialog.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);        
        
        dialog.pack();
        dialog.setVisible(true);
    }    
        
    /**
     * Creates a note on a unit in the comment form of whichever XLIFF dialect flag is set. The
     * flags are checked in the order isTXLIFF, isTXML, isMQXLIFF, then isExternalToolXLIFF without
     * isUnknownXLIFF, and the first match wins. Each path fills in the text from the target pane
     * selection, or else the source selection, or else an empty string.
     */
    public void createNote(Object o) {
        XMLElement top = (XMLElement)o;
        if (xliff.isTXLIFF) {
            XLIFFUnit tu = (XLIFFUnit)top;
            createTXliffComment(tu);
        } else if (xliff.isTXML) {    
            XLIFFUnit tu = (XLIFFUnit)top;
            createWFComment(tu);
        } else if (xliff.isMQXLIFF) {    
            XLIFFUnit tu = (XLIFFUnit)top;
            createMQComment(tu);
        } else if (xliff.isExternalToolXLIFF && !xliff.isUnknownXLIFF) {    
            XLIFFUnit tu = (XLIFFUnit)top;
            if (tu.getNotes().isEmpty()) {
                createSDLComment(tu);
            }
        } else {
            // Fallback for other XLIFF and for binary units: a plain "note" element. It gets a
            // "from" attribute only when a user ID is configured, and is added as a child only
            // when the editor returns status 1.
            DefaultXMLElement note = new DefaultXMLElement();
            String text = null;
            text = topui.getTargetPane().getSelectedText();
            if (text == null) {
                text = topui.getSourcePane().getSelectedText();
                if (text == null) {
                    text = "";
                }
            }
            note.setContent(0, text);                
            note.setName("note");
            if (AppPreferences.userid.length() > 0) {
                note.setAttribute("from", AppPreferences.userid);
            }    
            int i = showXMLElement(note);
            if (i == 1) {
                top.addChild(note);
            }    
        }    
    }

    /**
     * Builds an "mq:comment" with a random UUID id, the user ID or "Me" as creator, a timestamp,
     * and fixed deleted, category and appliesto values. Once accepted, it is added to the unit's
     * "mq:comments" child, which is created on first use and reused afterwards, and also to the
     * unit's notes list.
     */
    private void createMQComment(XLIFFUnit tu) {
        String uuid = UUID.randomUUID().toString();
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }  
        DefaultXMLElement comment = new DefaultXMLElement();
        comment.setName("mq:comment");
        comment.setAttribute("id",uuid);
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("creatoruser", AppPreferences.userid);
        } else {
            comment.setAttribute("creatoruser", "Me");
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("time", date);
        comment.setAttribute("deleted", "false");        
        comment.setAttribute("category", "0");
        comment.setAttribute("appliesto", "Target");
        comment.setContent(0, text); 
                
        int i = showXMLElement(comment);
        if (i == 1) {
            // Only the first "mq:comments" child is used when the unit already has one or more.
            List list = tu.getChildren("mq:comments");
            DefaultXMLElement cmts;
            if (list.isEmpty()) {
                cmts = new DefaultXMLElement();
                cmts.setName("mq:comments");
                tu.addChild(cmts);
            } else {
                cmts = (DefaultXMLElement)list.get(0);
            }
            cmts.addChild(comment);
            // The comment is appended when the notes list has entries. An empty list is replaced
            // by a new one-element list set on the unit, so nothing is added to the list object
            // returned for a unit without notes.
            List comms = tu.getNotes();
            if (!comms.isEmpty()) {
                comms.add(comment);
            } else {
                comms = new ArrayList(1);
                comms.add(comment);
                tu.setNotes(comms);
            }  
        }     
    }    
    
    /**
     * Same shape as createMQComment, but the element is "comment" under a "comments" container. It
     * carries a creationid, a compact timestamp with no date or time separators, and type "text".
     */
    private void createWFComment(XLIFFUnit tu) {
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }    
        DefaultXMLElement comment = new DefaultXMLElement();        
        comment.setName("comment");
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("creationid",AppPreferences.userid);
        } else {
            comment.setAttribute("creationid", "Me");
        }   
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("creationdate", date);
        comment.setAttribute("type", "text");
        comment.setContent(0, text);
        
        int i = showXMLElement(comment);
        if (i == 1) {
            List list = tu.getChildren("comments");
            DefaultXMLElement cmts;
            if (list.isEmpty()) {
                cmts = new DefaultXMLElement();
                cmts.setName("comments");
                tu.addChild(cmts);
            } else {
                cmts = (DefaultXMLElement)list.get(0);
            }
            cmts.addChild(comment);
            List comms = tu.getNotes();
            if (!comms.isEmpty()) {
                comms.add(comment);
            } else {
                comms = new ArrayList(1);
                comms.add(comment);
                tu.setNotes(comms);
            }  
        }    
    }
    
    /**
     * Builds a "gs4tr:note" with snid "0", the user ID or "Me" as from, a timestamp and
     * segment-note-type "translation". Unlike the other dialects it is added straight to the unit,
     * with no container element.
     */
    private void createTXliffComment(XLIFFUnit tu) {
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }    
        DefaultXMLElement comment = new DefaultXMLElement();
        comment.setName("gs4tr:note");
        comment.setAttribute("snid", "0");
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("from", AppPreferences.userid);
        } else {
            comment.setAttribute("from", "Me");
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("timestamp", date);
        comment.setAttribute("segment-note-type", "translation");
        comment.setContent(0, text);
        
        int i = showXMLElement(comment);
        if (i == 1) {
            tu.addChild(comment);
            List comms = tu.getNotes();
            if (!comms.isEmpty()) {
                comms.add(comment);
            } else {
                comms = new ArrayList(1);
                comms.add(comment);
                tu.setNotes(comms);
            }  
        }    
    }    

    /**
     * Stores the comment in a document-level definition and links it to the unit through one UUID.
     * The "Comment" goes into "Comments" inside a "cmt-def" whose id is the UUID, under "cmt-defs"
     * in "doc-info". The unit gets an "mrk" of mtype x-sdl-comment whose sdl:cid holds the same
     * UUID.
     */
    private void createSDLComment(XLIFFUnit tu) {
        List list = xliff.getChildren("doc-info");
        XMLElement docInfo;
        // When the root has no doc-info, one is inserted as the first root child, its xmlns copied
        // from the root's xmlns:sdl declaration or set to a fixed default. This insertion happens
        // before the editor opens and stays even if the comment is cancelled.
        if (list.isEmpty()) {
            docInfo = new DefaultXMLElement();
            docInfo.setName("doc-info");
            String attr = xliff.getAttribute("xmlns:sdl");
            if (attr == null) {
                attr = "http://sdl.com/FileTypes/SdlXliff/1.0";
            }
            docInfo.setAttribute("xmlns", attr);
            List elems = xliff.getChildren();
            elems.add(0, docInfo);
        } else {
            docInfo = (XMLElement)list.get(0);
        }
        String uuid = UUID.randomUUID().toString();
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getSourcePane().getSelectedText();
            if (text == null) {
                text = "";
            }
        }
        DefaultXMLElement comment = new DefaultXMLElement();
        comment.setName("Comment");
        comment.setAttribute("severity","Low");
        if (AppPreferences.userid.length() > 0) {
            comment.setAttribute("user",AppPreferences.userid);
        } else {
            comment.setAttribute("user", "Me");
        }    
        Calendar cal = Calendar.getInstance();
        // This timestamp includes milliseconds and a zone offset (XXX), unlike the patterns the
        // other dialects use.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        String date = sdf.format(cal.getTime()).toString();
        comment.setAttribute("date", date);
        comment.setAttribute("version", "1.0");
        comment.setContent(0, text);
        
        int i = showXMLElement(comment);
        if (i == 1) {
            // The first existing "cmt-defs" under doc-info is reused; one is created only on the
            // first comment in the document.
            List list2 = docInfo.getChildren("cmt-defs");
            DefaultXMLElement cmtDefs;
            if (list2.isEmpty()) {
                cmtDefs = new DefaultXMLElement();
                cmtDefs.setName("cmt-defs");
                docInfo.addChild(cmtDefs);
            } else {
                cmtDefs =(DefaultXMLElement)list2.get(0);
            }    
            
            DefaultXMLElement cmtDef = new DefaultXMLElement();
            cmtDef.setName("cmt-def");
            cmtDef.setAttribute("id",uuid);
            cmtDefs.addChild(cmtDef);
            
            DefaultXMLElement comments = new DefaultXMLElement();
            comments.setName("Comments");
            cmtDef.addChild(comments);
            comments.addChild(comment);
            
            DefaultXMLElement noteMrk = new DefaultXMLElement();
            noteMrk.setName("mrk");
            noteMrk.setAttribute("mtype", "x-sdl-comment");
            noteMrk.setAttribute("sdl:cid", uuid);
            // The unit's notes are replaced, not appended to, by a list holding just this comment;
            // createNote reaches this method only when the unit had no notes.
            List comms = new ArrayList(1);
            comms.add(comment);
            tu.setNotes(comms); 
            tu.setSDLComment(noteMrk);
       }     
    }
    
    /**
     * Offers the target selection, or the whole target text when nothing is selected, in the
     * element editor. On status 1 the edited target is wrapped in a new alt-trans child of the
     * unit; any other status discards it.
     */
    public void createAltTrans(XLIFFUnit tu) {
        DefaultXMLElement target = new DefaultXMLElement();
        String text = null;
        text = topui.getTargetPane().getSelectedText();
        if (text == null) {
            text = topui.getTargetPane().getText();
        }    
        target.setContent(0,text);
        target.setName("target");
        int i = showXMLElement(target);
        if (i == 1) {
            AltTrans alt = new AltTrans();
            alt.setName("alt-trans");
            alt.addChild(target);
            tu.addChild(alt);
        } 
    }
    
    /**
     * Adds to the header a count-group named by the caller, holding three total counts set to "0",
     * one each for the units character, x-character and word.
     */
    public void createFileCount(String name, FileHeader header) {
        CountGroup cgr = new CountGroup();
        cgr.setName("count-group");
        cgr.setAttribute("name", name);
        header.addChild(cgr);
        DefaultXMLElement count = new DefaultXMLElement();
        count.setName("count");
        count.setContent(0, "0");
        count.setAttribute("count-type", "total");
        count.setAttribute("unit", "character");
        cgr.addChild(count);
        count = new DefaultXMLElement();
        count.setName("count");
        count.setContent(0, "0");
        count.setAttribute("count-type", "total");
        count.setAttribute("unit", "x-character");        
        cgr.addChild(count);
        count = new DefaultXMLElement();
        count.setName("count");
        count.setContent(0, "0");
        count.setAttribute("count-type", "total");
        count.setAttribute("unit", "word"); 
        cgr.addChild(count);
    }


    /**
     * Builds a file element for one path found in a source folder. It has the preferred file
     * languages, a datatype chosen from the extension, a creation date, a header whose skeleton
     * reference is the path itself, one Default/Review phase, a tool entry and an empty body. The
     * element is returned unattached; createFilesInDir adds it to the tree.
     */
    public XliffFile createAutoFile(String path){
        XliffFile file = new XliffFile();
        file.setName("file");
        file.setAttribute("original", path);
        file.setAttribute("source-language",AppPreferences.fileSLang);
        file.setAttribute("target-language", AppPreferences.fileTLang);
        // The extension includes the dot and is lower-cased, so "Guide.DOCX" is looked up as
        // ".docx"; a path with no dot gets "x-auto".
        int dot = path.lastIndexOf(".");
        if (dot != -1) {
            String ext = path.substring(dot).toLowerCase();
            String dtype = FormatChooser.getDataTypeForExtension(ext);
            file.setAttribute("datatype", dtype); 
        } else {
            file.setAttribute("datatype", "x-auto");
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        Calendar cal = Calendar.getInstance();
        String date = sdf.format(cal.getTime()).toString();
        file.setAttribute("date", date);            
        file.setAttribute("tool-id", AppPreferences.tool);
        FileHeader header = new FileHeader();
        header.setName("header");
        header.setSkeletonReference(path);
        file.setHeader(header);
        PhaseGroup phasegroup = new PhaseGroup();
        phasegroup.setName("phase-group");
        DefaultXMLElement phase = new DefaultXMLElement();
        phase.setName("phase");
        phase.setAttribute("phase-name", "Default");
        phase.setAttribute("process-name", "Review");
        phasegroup.addChild(phase);
        header.setPhaseGroup(phasegroup);
        DefaultXMLElement tool = new DefaultXMLElement();
        tool.setName("tool");
        tool.setAttribute("tool-id", "CafeTran");
        tool.setAttribute("tool-name", "CafeTran Espresso");
        tool.setAttribute("tool-version", AppPreferences.productID);
        header.addChild(tool);
        FileBody body = new FileBody();
        body.setName("body");
        file.setBody(body);        
        return file;
    }
    
    /**
     * Walks a copied source folder depth-first and adds one file element per accepted file
     * directly to the XLIFF root. It returns how many were added across all subfolders, and
     * createProjectFile treats a count above zero as a folder import that needs its own .xlf path.
     */
    private int createFilesInDir(File dir, LinkedHashMap<String,String> documentFilter){
        int n = 0;
        File[] files = dir.listFiles();
 
        if (files.length > 1) {
            // Arrays.asList is backed by the array, so sorting the list reorders the files array
            // itself and the loop below visits entries in sorted order.
            List list = Arrays.asList(files);
            // Files sort before folders, and two files or two folders are ordered by the inherited
            // comparator on their names. Sorting is skipped for zero or one entry.
            Collections.sort(list, new NaturalOrderComparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    File entry1 = (File)o1;
                    File entry2 = (File)o2;
                    if (entry1.isDirectory() && entry2.isFile()) {
                       return 1; 
                    } else if (entry2.isDirectory() && entry1.isFile()) {
                       return -1;
                    }  
                    String s1 = entry1.getName();
                    String s2 = entry2.getName();
                    return super.compare(s1, s2);
                }
            });
        }      
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String name = file.getName();
    	    // Hidden names, names starting with "~", ".ini" files and blank names are skipped,
    	    // matching the checks in copyDirectory.
    	    if (name.startsWith(".") || name.startsWith("~")) {
                continue;
            }    
            if (name.endsWith(".ini")) {
                continue;
            }    
            if (name.trim().length() == 0) {
                continue;
            }
            if (file.isFile()) {
                // Only files whose name ends in a letter are added: "notes.txt" and "README" are
                // taken, "track.mp3" and "backup.1" are not.
                char last = name.charAt(name.length()-1);
                if (Character.isLetter(last)) {
                    String org = file.getPath();
                    XliffFile xfile = createAutoFile(org);
                    // Every document filter entry becomes an attribute on each generated file
                    // element, in the map's insertion order.
                    if (documentFilter != null) {
                        for (Map.Entry<String, String> entry : documentFilter.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            xfile.setAttribute(key, value);
                        }
                    }    
                    xliff.addChild(xfile);
                    n++;
    		}
            } else if (file.isDirectory()) {
    		// Subfolder counts are added to this folder's count, so the returned total covers the
    		// whole tree.
    		n += createFilesInDir(file,documentFilter);
    	    }
        }
        return n;
    }    
    
    /**
     * Re-imports a document into an existing file element. The source is copied into the
     * replacement folder, or else the project folder, under its language-suffixed name, and the
     * element's original and skeleton are pointed at the copy. In mode 1 outside alignment the
     * document is then segmented again on the event thread.
     */
    public void replaceProjectFile(XliffFile file) {
        String orig = file.getAttribute("original");
        File dir = new File(orig);
        // Only single documents can be replaced; a folder source shows a message and returns with
        // the element unchanged.
        if (dir.isDirectory()) {
            JOptionPane.showMessageDialog(topui, "CafeTran cannot replace a folder: "+orig);
            return;
        }
        
        String projectDirectory = null;
        // fileReplacementDir is a one-shot static filled by replaceFile. It is used once and
        // cleared here, so a later replacement without a new value falls back to the project
        // directory.
        if (XliffFile.fileReplacementDir != null && XliffFile.fileReplacementDir.length() > 0) {
            projectDirectory = XliffFile.fileReplacementDir;
            XliffFile.fileReplacementDir = null;
        } else {
            projectDirectory = AppPreferences.projectDirectory;
        }    
        
        File projectDirectoryFile = new File(projectDirectory);
        if (!projectDirectoryFile.exists()) {
            boolean succ = projectDirectoryFile.mkdirs();
            if (!succ) {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot make Project location directory: "+projectDirectory);
                return;
            }
        }

        // A document counts as bilingual when the filters contain a "filter:ImportTargetColumn"
        // key, whatever its value; with no filters it is monolingual.
        boolean bilingual;
        LinkedHashMap<String,String> docFiltersMap = project.getDocumentFilters();
        if (docFiltersMap != null) {
            if (docFiltersMap.get("filter:ImportTargetColumn") != null) {
                bilingual = true;
            } else {
                bilingual = false;
            }
        } else {
            bilingual = false;
        }
        
        // Copy name: "report.docx" with source language "en" becomes "report_en.docx". A name with
        // no dot gets the language appended without an underscore, so "README" becomes "READMEen".
        String fs = dir.getName();
        String slang = file.getAttribute("source-language");
        int ind = fs.lastIndexOf(".");
        if (ind != -1) {
            String ext = fs.substring(ind);
            fs = (fs.substring(0, ind)+"_"+slang+ext);
        } else {
            fs = fs+slang;
        }    
        fs = projectDirectory+AppPreferences.fs+fs;
        
        String pname = dir.getName();
        int dot = pname.lastIndexOf('.');
        if (dot != -1) {
            pname = pname.substring(0,dot);
        }
        
        // In mode 2 no copy is made and the element keeps its current original path. When the copy
        // fails, the exception message is shown if it has one, and the element is still pointed at
        // the target path.
        if (project.mode != 2) {        
            try {
                FileChannel srcChannel = new FileInputStream(orig).getChannel();
                FileChannel dstChannel = new FileOutputStream(fs).getChannel();
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                srcChannel.close();
                dstChannel.close();
            } catch (IOException e) { 
                String m = e.getMessage();
                if (m != null) {
                    JOptionPane.showMessageDialog(topui, 
                        m, 
                        ResourceBundle.getBundle
                            ("translator/Bundle",AppPreferences.getUserLocale()).
                            getString("FILE CREATION FAILED!"), 
                        JOptionPane.ERROR_MESSAGE);                               
                }    
            }    
                
            orig = fs;
            dir = new File(orig);
            file.setAttribute("original", orig);
        }    

        FileHeader header = file.getHeader();            
        header.setSkeletonReference(orig);
        
        // A format chosen in preferences overrides the element's datatype, and the filter entries
        // are then copied onto the element as attributes.
        if (AppPreferences.format != null) {
            String dtype = FormatChooser.getDataType(AppPreferences.format);
            file.setAttribute("datatype", dtype);
        }
        if (docFiltersMap != null) {
            for (Map.Entry<String, String> entry : docFiltersMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                file.setAttribute(key, value);
            }
        }                    
        project.updateViewMode(AppPreferences.projectView);
        AppPreferences.original = file.getAttribute("original");
        project.openSkeleton(file);
        project.setTitleForFile(file.getShortName());

        // Mode 2 saves right away; the other modes save only after segmentation in the deferred
        // task.
        if (project.mode == 2) {
            project.saveProject(true);
        }
        
        // Runs after the current event finishes, when the skeleton is already open. The bilingual
        // flag selects autoSegmentationBilingualSingleFile over autoSegmentationSingleFile. After
        // saving, the workflow starts and exact matches from the replacement memory are applied.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (project.mode == 1 && !project.align) {
                    TranslatableHandler handler = new TranslatableHandler(topui);
                    if (!bilingual) {
                        handler.autoSegmentationSingleFile(project);
                        project.saveProject(false);
                    } else {
                        handler.autoSegmentationBilingualSingleFile(project);
                        project.saveProject(false);
                    }   
                    topui.getWorkflowView().getWorkflowManager().start();
                    project.setExactMachesFromReplacementMemory();     
                }                        
            }
        });    
    }  
    
    /**
     * Turns a chosen source, whether a single file, a folder or a path that does not exist, into
     * project content. The source is copied into the project directory under a language-suffixed
     * name, file elements are added to the XLIFF tree, and the project is saved under a derived
     * .xlf path where one applies. Segmentation and workflow start are deferred to the event
     * thread. addingDocument marks an addition to an existing project: it turns on the
     * duplicate-name check and skips reloading resources and restarting the workflow.
     */
    public void createProjectFile(XliffFile file, boolean addingDocument) {
        // Placeables are reloaded before any segmentation is scheduled below.
        Placeables.loadPlaceables();

        String orig = file.getAttribute("original");
        File dir = new File(orig);
        String previewDirectory = AppPreferences.projectDirectory+AppPreferences.fs+"preview";
        File projectDirectoryFile = new File(AppPreferences.projectDirectory);
        File previewDirectoryFile = new File(previewDirectory);
        String previewPath = null;
        
        // A folder source is refused when the project directory sits directly inside it or is the
        // folder itself, compared ignoring case; otherwise the copy made below would land inside
        // the folder being copied.
        if (dir.isDirectory()) {
            if (projectDirectoryFile.getParent() != null 
                    && projectDirectoryFile.getParent().equalsIgnoreCase(orig)) {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot create the Project inside the source document folder: "+orig);
                return;
            } else if (AppPreferences.projectDirectory != null 
                    && AppPreferences.projectDirectory.equalsIgnoreCase(orig)) {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot create the Project inside the source document folder: "+orig);
                return;
            }    
        }
        
        // The project directory must exist or be creatable; the preview subfolder is created when
        // missing.
        if (!projectDirectoryFile.exists()) {
            boolean succ = projectDirectoryFile.mkdirs();
            if (!succ) {
                JOptionPane.showMessageDialog(topui, "CafeTran cannot make Project location directory: "+AppPreferences.projectDirectory);
                return;
            }
        }
        if (!previewDirectoryFile.exists()) {
            previewDirectoryFile.mkdir();
        }

        boolean bilingual;
        LinkedHashMap<String,String> docFiltersMap = project.getDocumentFilters();
        if (docFiltersMap != null) {
            if (docFiltersMap.get("filter:ImportTargetColumn") != null) {
                bilingual = true;
            } else {
                bilingual = false;
            }
        } else {
            bilingual = false;
        }
        
        // In alignment mode the file's phase becomes "Alignment". When the aligned document
        // exists, it is copied in with the target language suffix, so "report.docx" with "fr"
        // becomes "report_fr.docx", and recorded as a reference on the element.
        if (project.align) {
            file.setCurrentPhase("Alignment");
            File one = new File(AppPreferences.alignedFile);
            if (one.exists()) {
                String fileTarget = one.getName();
                String tlang = file.getAttribute("target-language");
                int ind = fileTarget.lastIndexOf(".");
                if (ind != -1) {
                    String ext = fileTarget.substring(ind);
                    fileTarget = (fileTarget.substring(0, ind)+"_"+tlang+ext);
                } else {
                    fileTarget = fileTarget+tlang;
                }    
                fileTarget = AppPreferences.projectDirectory+AppPreferences.fs+fileTarget;
                try {
                    copyFile(AppPreferences.alignedFile, fileTarget);
                } catch (IOException e) {
                    String m = e.getMessage();
                    if (m != null) {
                        JOptionPane.showMessageDialog(topui, 
                            m, 
                            ResourceBundle.getBundle
                                ("translator/Bundle",AppPreferences.getUserLocale()).
                                getString("FILE CREATION FAILED!"), 
                            JOptionPane.ERROR_MESSAGE);                                         
                    }    
                }    
                file.addReference(fileTarget,"Aligned document");
            }    
        } 

        String xlfpath = null;
        int n = -1;
        // Three cases follow on the source path: missing, a single file, or a folder. A missing
        // path only sets the .xlf location to the project directory plus the path plus ".xlf",
        // then takes the single-document branch further down because it is not a folder.
        if (!dir.exists()) {// file does not exist, make its translatable path
            xlfpath = AppPreferences.projectDirectory+AppPreferences.fs+orig+".xlf";
        } else if (dir.isFile()) {// single file case
            // Single file: "guide.docx" with source language "en" is copied as "guide_en.docx";
            // without a dot the language is appended directly.
            String name = dir.getName();
            String slang = file.getAttribute("source-language");
            String sourceName = null;
            int ind = name.lastIndexOf(".");
            if (ind != -1) {
                String ext = name.substring(ind);
                sourceName = (name.substring(0, ind)+"_"+slang+ext);
            } else {
                sourceName = name+slang;
            }    
            
            // When adding to an existing project and a project file already has this short name,
            // the copy is prefixed "Copy_", giving for example "Copy_guide_en.docx".
            if (addingDocument) {// check if this filename exists
                List files = project.getProjectFiles();
                if (files != null) {
                    for (Iterator iterator = files.iterator(); iterator.hasNext();) {
                        XliffFile next = (XliffFile)iterator.next();
                        String sn = next.getShortName();
                        if (sn != null && sn.equals(sourceName)) {
                            sourceName = "Copy_"+sourceName;
                            break;
                        }
                    }        
                }    
            }   
            
            String sourcePath = AppPreferences.projectDirectory+AppPreferences.fs+sourceName;
            previewPath = previewDirectory+AppPreferences.fs+name;// preview may not be supported
            String pname = dir.getName();
            int dot = pname.lastIndexOf('.');
            if (dot != -1) {
                pname = pname.substring(0,dot);
            }
            // An .xlf path named after the document, "guide.xlf" for "guide.docx", is set only
            // when the project list is non-null and empty. Otherwise it stays null and the
            // name-based save further down applies.
            List files = project.getProjectFiles();
            if (files != null && files.isEmpty()) {
                xlfpath = AppPreferences.projectDirectory+AppPreferences.fs+pname+".xlf";
            }

            // Outside mode 2 the source and its preview are copied. A failure shows a message, but
            // the element is still pointed at the copy. Pointing dir at the copy also makes the
            // folder test below see the copied file, not the original path.
            if (project.mode != 2) {
                try {
                    copyFile(orig, sourcePath);
                    copyFile(orig, previewPath);
                } catch (IOException e) { 
                    String m = e.getMessage();
                    if (m != null) {
                        JOptionPane.showMessageDialog(topui, 
                            m, 
                            ResourceBundle.getBundle
                                ("translator/Bundle",AppPreferences.getUserLocale()).
                                getString("FILE CREATION FAILED!"), 
                            JOptionPane.ERROR_MESSAGE);                                         
                    }    
                }    

                orig = sourcePath;
                dir = new File(orig);
                file.setAttribute("original", orig);
            }    

            FileHeader header = file.getHeader();            
            header.setSkeletonReference(orig);
            
            if (AppPreferences.format != null) {
                String dtype = FormatChooser.getDataType(AppPreferences.format);
                file.setAttribute("datatype", dtype);
            }
        }
        
        // directory case
        if (dir.isDirectory()) {
            // Folder case: a folder "manual" going from "de" to "fr" is copied to
            // "<project>/manual_de", and an empty "<project>/manual_fr" is created. A name already
            // ending in "_de" is not suffixed again. The copy is skipped when the source copy
            // already exists, and copy errors are only logged.
            String fs = AppPreferences.projectDirectory+AppPreferences.fs+dir.getName();
            String tlang = file.getAttribute("target-language");
            String slang = file.getAttribute("source-language");

            if (!fs.endsWith("_"+slang)) {
                orig = fs+"_"+slang;
            } else {
                orig = fs;
            }    
            
            File sourcedir = new File(orig);
            
            if (!sourcedir.exists()) {
                try {
                    copyDirectory(dir,sourcedir,slang,project.getFilesFilter());
                } catch (IOException ex) {
                    Logger.getLogger(XliffMenu.class.getName()).log(Level.SEVERE, null, ex);
                }
            }   
            file.setAttribute("original", orig);
            
            // Each accepted file in the copied folder becomes its own file element on the root;
            // the element passed in is not added to the tree in this case.
            n = createFilesInDir(sourcedir,docFiltersMap);

            // create the target directory 
            File targetdir = new File(fs+"_"+tlang);
            if (!targetdir.exists()) {
                targetdir.mkdir();
            }    

            // With no accepted file, no .xlf path is derived, so the name-based save below
            // applies.
            if (n > 0) {
                xlfpath = AppPreferences.projectDirectory+AppPreferences.fs+sourcedir.getName()+".xlf";
            }
        } else {
            // Single-document path: filter attributes are set, the element is added to the root,
            // the view mode refreshed and the skeleton opened.
            if (docFiltersMap != null) {
                for (Map.Entry<String, String> entry : docFiltersMap.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    file.setAttribute(key, value);
                }
            }                    
            xliff.addChild(file);
            project.updateViewMode(AppPreferences.projectView);
            AppPreferences.original = file.getAttribute("original");
            project.openSkeleton(file);

            // A preview reference is attached only when editorAPI is 1, a preview copy path
            // exists, its format supports preview and the office mode reads 0.
            if ((AppPreferences.editorAPI == 1)
                    && previewPath != null && FormatChooser.isSupportedPreviewFormat(previewPath)) {
                if (project.getLibreOfficeMode() == 0) {    
                    project.setPreviewReference(previewPath, "LibreOffice");
                    topui.getResourceLoader().loadPreviewPath();
                }        
            }
        }
        
        // With a derived .xlf path the project is registered with the resource loader and saved
        // there. Otherwise it is named after the element's original, and only mode 2 saves now,
        // registering the saved path when it ends in ".xlf".
        if (xlfpath != null) {
            topui.getResourceLoader().addProject(xlfpath);
            project.saveProject(xlfpath);
        } else {
            String name = file.getAttribute("original");
            project.setName(name);
            if (project.mode == 2) {
                project.saveProject(true);
                String path = project.getProjectPath();
                if (path != null && path.endsWith(".xlf")) {
                    topui.getResourceLoader().addProject(path);
                }
            }    
        }

        // Change tracking is set up once, only when the preference is on and the main window has
        // none yet.
        if (AppPreferences.trackingChanges && topui.getTrackingChanges() == null) {
            topui.setTrackingChanges();
        }
        
        // Folder import with at least one file: in mode 1 all files are segmented and saved, then
        // the files dialog opens so a file can be chosen. A new project also loads translation
        // resources and, in mode 1, starts the workflow.
        if (n > 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (project.mode == 1) {
                        TranslatableHandler handler = new TranslatableHandler(topui);
                        handler.autoSegmentation(project);
                        project.saveProject(false);
                    }    
                    showFilesDialog();
                    if (!addingDocument) {
                        topui.getResourceLoader().loadTranslationResources(project, true);
                        if (project.mode == 1) {
                            topui.getWorkflowView().getWorkflowManager().start();
                        }    
                    }    
                }
            });
        } else {
            // individual file or bilingual file
            SwingUtilities.invokeLater(new Runnable() {
                // Single-document import: in mode 1 outside alignment the one file is segmented,
                // bilingual or not, then the project is saved and switched to view mode 1. If the
                // root then has more than one child the files dialog opens; otherwise the title is
                // set to the file's short name.
                @Override
                public void run() {
                    if (project.mode == 1 && !project.align) {
                        TranslatableHandler handler = new TranslatableHandler(topui);
                        if (!bilingual) {
                            handler.autoSegmentationSingleFile(project);
                            project.saveProject(false);
                            project.updateViewMode(1);
                        } else {
                            handler.autoSegmentationBilingualSingleFile(project);
                            project.saveProject(false);
                            project.updateViewMode(1);
                        }   
                    }    
                    if (xliff.getChildren().size() > 1) {
                        showFilesDialog();
                    } else if (file != null) {
                        String t = file.getShortName(); 
                        if (t != null) {
                            project.setTitleForFile(t);
                        }
                    }    
                    if (!addingDocument) {
                        topui.getResourceLoader().loadTranslationResources(project, true);
                        if (project.mode == 1) {
                            topui.getWorkflowView().getWorkflowManager().start();
                        }    
                    }    
                }
            });    
        }

        // Modes 2 and 3 start the workflow here instead of in the deferred task, show their
        // instruction message and clear the match board. Mode 3's message names the Command
        // shortcuts when operatingSystem is 1 and the CTRL shortcuts otherwise.
        if (project.mode == 2) {
            topui.getWorkflowView().getWorkflowManager().start();
            JOptionPane.showMessageDialog(topui,"Translate sentences of the paper or image document. Click the Next button after each sentence.");
            MatchBoard mb = topui.getMatchBoard();
            if (mb != null) {
                mb.clearMatchBoard();
            }    
        } else if (project.mode == 3) {
            topui.getWorkflowView().getWorkflowManager().start();
            String s = "";
            if (AppPreferences.operatingSystem == 1) {
                s = "<html><body style=\"color:#0E6655\">CafeTran is listening to for the text copied via the Command+C shortcut.<br>"+
                            "Use the toggle button to pause listening.<br><br>"+
                            "Translated segments are exported one after the other automatically.<br>"+
                            "Paste them into your application via the Command+V shortcut.<br><br>"+
                            "All the translated text can exported via the Export button.</body></html>";
            } else {
                s = "<html><body style=\"color:#0E6655\">CafeTran is listening to for the text copied via the CTRL+C shortcut.<br>"+
                            "Use the toggle button to pause listening.<br><br>"+
                            "Translated segments are exported one after the other automatically.<br>"+
                            "Paste them into your application via the CTRL+V shortcut.<br><br>"+
                            "All the translated text can exported via the Export button.</body></html>";
            }
            JOptionPane.showMessageDialog(topui,s);
            
            MatchBoard mb = topui.getMatchBoard();
            if (mb != null) {
                mb.clearMatchBoard();
            }    
        }    
    } 

    /**
     * Prepares a file element for re-import. It resets the last ID to "0" and the current unit,
     * drops the element's translatable from the resource view, and records the translatable file's
     * folder in XliffFile.fileReplacementDir for replaceProjectFile before deleting that file.
     * Then it clears the body and opens a dashboard on the element. A file without a body is left
     * untouched.
     */
    public void replaceFile(XliffFile file) {
        FileBody body = file.getBody();
        if (body != null) {
            file.setLastID("0");
            body.setCurrentTU(null);
            String opath = file.getTranslatablePath();
            if (opath != null) {
                Translatable tr = topui.getResourceView().getTranslatable(opath);
                if (tr != null) {
                    topui.getResourceView().removeTranslatable(tr);
                }         
                File doc = new File(opath);
                if (doc.exists()) {
                    XliffFile.fileReplacementDir = doc.getParent();
                    doc.delete();
                }        
            }    
            body.clearFile();
            DashboardView pmview = new DashboardView(topui, this, file, true, true);
            topui.setDashboard(pmview);
        }   
    }
    
    /**
     * Creates an empty file element: original "", datatype "x-auto", the preferred languages, a
     * Default/Review phase, a tool entry and an empty body. It opens a dashboard on the element,
     * passing add through, and does not attach it to the XLIFF tree.
     */
    public void createFile(boolean add){
        XliffFile file = new XliffFile();
        file.setName("file");
        file.setAttribute("original", "");
        file.setAttribute("source-language",AppPreferences.fileSLang);
        file.setAttribute("target-language", AppPreferences.fileTLang);
        file.setAttribute("datatype", "x-auto");

        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        String date = sdf.format(cal.getTime()).toString();
        file.setAttribute("date", date);
        file.setAttribute("tool-id", AppPreferences.tool);
        FileHeader header = new FileHeader();
        header.setName("header");
        file.setHeader(header);
        PhaseGroup phasegroup = new PhaseGroup();
        phasegroup.setName("phase-group");
        DefaultXMLElement phase = new DefaultXMLElement();
        phase.setName("phase");
        phase.setAttribute("phase-name", "Default");
        phase.setAttribute("process-name", "Review");
        phasegroup.addChild(phase);
        header.setPhaseGroup(phasegroup);
        DefaultXMLElement tool = new DefaultXMLElement();
        tool.setName("tool");
        tool.setAttribute("tool-id", "CafeTran");
        tool.setAttribute("tool-name", "CafeTran Espresso");
        tool.setAttribute("tool-version", AppPreferences.productID);
        header.addChild(tool);
        FileBody body = new FileBody();
        body.setName("body");
        file.setBody(body);

        DashboardView pmview = new DashboardView(topui, this, file, add, false);
        topui.setDashboard(pmview);
    }

    /**
     * Opens the file configuration editor centred on the screen rather than the main window, and
     * returns true when it was cancelled; showFilesDialog aborts the file switch on true.
     */
    public boolean showXLIFFFile(XliffFile file, int mode, boolean isNew) {
        XliffFileEditor dlg = new XliffFileEditor(topui, file, mode, isNew,
                ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).
                        getString("PROJECT CONFIGURATION"));
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.setVisible(true);
        return dlg.cancelled;
    }
    
    /**
     * The parameter shadows the xliff field, so the selector works on the XLIFF passed in; the
     * dialog is centred on the screen.
     */
    public void showXLIFF(XLIFF xliff) {
        TargetLanguageSelector dlg = new TargetLanguageSelector(topui,"Select a target language",xliff);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = Toolkit.getDefaultToolkit().getScreenSize();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2, (frmSize.height - dlgSize.height) / 2);
        dlg.setVisible(true);
    }    

    /**
     * Appends a separator and one item per note to a submenu, used for binary unit notes. Choosing
     * an item opens the note in the element editor, and status 0 removes it from the parent
     * element passed to this method. An empty notes list adds nothing, not even the separator.
     */
    public void setNotesMenu(JMenu menu, DefaultXMLElement parent, List notes) {
        if (notes.size() > 0) {
            menu.addSeparator();
            for (Iterator i = notes.iterator(); i.hasNext(); ) {
                DefaultXMLElement c = (DefaultXMLElement)i.next();
                StringBuffer elem = new StringBuffer();
                // Each label is HTML with a body width of 500, so long notes wrap. Newlines in the
                // content become <br>, and a note without content shows its element name instead.
                elem.append("<html><body width="+500+">");
                Object o = c.getContent(0);
                if (o != null) {
                    String con = o.toString();
                    con = con.replaceAll("\n","<br>");
                    elem.append(con);
                } else {
                    elem.append(c.getName());
                }    
                elem.append("</body></html>");
            
                JMenuItem menuNote  = new JMenuItem(new AbstractAction(
                  ResourceBundle.getBundle
                        ("translator/Bundle",AppPreferences.getUserLocale()).
                            getString("NOTE")) {
                    @Override
                    public void actionPerformed(ActionEvent a){
                        JMenuItem menu = (JMenuItem)a.getSource();
                        DefaultXMLElement c = (DefaultXMLElement)menu.getClientProperty("element");
                        if (c != null) {
                            int i = showXMLElement(c);
                            if (i == 0) {
                                parent.removeChild(c);
                            }
                        }    
                    }
                });
                
                menuNote.setText(elem.toString());
                menuNote.putClientProperty("element", c);                
                menu.add(menuNote);
            }    
        }    
    }

    /**
     * Same labels as the submenu version, but the items go into the shared popup and deletion goes
     * through the unit's removeNote.
     */
    public void setNotesMenu(XLIFFUnit tu, List notes) {
        if (notes.size() > 0) {
            for (Iterator i = notes.iterator(); i.hasNext(); ) {
                DefaultXMLElement c = (DefaultXMLElement)i.next();
                StringBuffer elem = new StringBuffer();
                elem.append("<html><body width="+500+">");
                Object o = c.getContent(0);
                if (o != null) {
                    String con = o.toString();
                    con = con.replaceAll("\n","<br>");
                    elem.append(con);
                } else {
                    elem.append(c.getName());
                }    
                elem.append("</body></html>");
            
                JMenuItem menuNote  = new JMenuItem(new AbstractAction(
                  ResourceBundle.getBundle
                        ("translator/Bundle",AppPreferences.getUserLocale()).
                            getString("NOTE")) {
                    @Override
                    public void actionPerformed(ActionEvent a){
                        JMenuItem menu = (JMenuItem)a.getSource();
                        DefaultXMLElement c = (DefaultXMLElement)menu.getClientProperty("element");
                        if (c != null) {
                            int i = showXMLElement(c);
                            if (i == 0) {
                                // For tool-specific XLIFF with a doc-info block, the inline
                                // comment marker is removed along with the note. The workflow's
                                // check is then re-run from the current unit index when that index
                                // is not negative. Without doc-info, or for other XLIFF, only the
                                // note is removed.
                                if (xliff.isExternalToolXLIFF) {
                                    List list = xliff.getChildren("doc-info");
                                    if (!list.isEmpty()) {
                                        XMLElement docInfo = (XMLElement)list.get(0);
                                        tu.removeMrkTagComment(docInfo);
                                        tu.removeNote(c);
                                        int current = xliff.getView().getCurrentTUIndex();
                                        if (current >= 0) {
                                            xliff.getWorkflow().setCheckStart(current);
                                        }
                                        xliff.getWorkflow().checkNextTU();
                                    } else {
                                        tu.removeNote(c);
                                    }
                                } else {
                                    tu.removeNote(c);
                                }
                            }
                        }    
                    }
                });
                
                menuNote.setText(elem.toString());
                menuNote.putClientProperty("element", c);                
                pop.add(menuNote);
            }    
        }
    }    

    
    /**
     * Adds Use, Source, Edit and Remove entries for each alternative translation of the unit to
     * the shared popup. The label of the Use item shows the alternative's target text as HTML.
     */
    public void setAltTransMenu(XLIFFUnit tu, List atrans) {
        if (atrans.size() > 0) {
            int count = 0;
            boolean multi = false;
            if (atrans.size() > 1) {
                multi = true;
            }
            for (Iterator i = atrans.iterator(); i.hasNext(); ) {
                count++;
                JMenu subMenu = null;
                // With two or more alternatives, each gets a submenu "A1", "A2" and so on holding
                // its items; a single alternative puts its items straight into the popup.
                if (multi) {
                    subMenu = new JMenu("A"+count);
                    pop.add(subMenu);
                }    
                AltTrans alt = (AltTrans)i.next();
                StringBuffer elem = new StringBuffer();
                elem.append("<html><body width="+500+">");
                if (alt != null) {
                    XMLElement tut = alt.getTarget();
                    if (tut != null) {
                        String con = alt.getTargetText();
                        elem.append(con);
                    }    
                } else {
                    elem.append(
                       ResourceBundle.getBundle
                            ("translator/Bundle",AppPreferences.getUserLocale()).
                                getString("USE"));
                }   
                elem.append("</body></html>");
            
                JMenuItem menuAltTransUse = new JMenuItem(new AbstractAction(
                  ResourceBundle.getBundle
                      ("translator/Bundle",AppPreferences.getUserLocale()).
                          getString("USE")) {
                    @Override
                    public void actionPerformed(ActionEvent a){
                        JMenuItem item = (JMenuItem)a.getSource();
                        AltTrans alt = (AltTrans)item.getClientProperty("element");
                        if (alt != null) {
                            XMLElement tut = alt.getTarget();                            
                            if (tut != null) {
                                // Use replaces the target pane text with the alternative's text
                                // and removes that alt-trans from the unit, so it is not offered
                                // again.
                                String seg = alt.getTargetText();
                                if (seg != null) {
                                    topui.getTargetPane().setText(seg);
                                    tu.removeChild(alt);
                                }    
                            }    
                        }    
                    }
                });
                menuAltTransUse.putClientProperty("element", alt);
                menuAltTransUse.setText(elem.toString());
                if (subMenu == null) {
                    pop.add(menuAltTransUse);
                } else {
                    subMenu.add(menuAltTransUse);
                }
                
                // The Source item appears only for alternatives that carry a source element, and
                // opens it in the element editor.
                if (alt.getSource() != null) {
                    JMenuItem menuSource = new JMenuItem(new AbstractAction(
                      ResourceBundle.getBundle
                          ("translator/Bundle",AppPreferences.getUserLocale()).
                              getString("SOURCE")) {
                        @Override
                        public void actionPerformed(ActionEvent a){
                            JMenuItem item = (JMenuItem)a.getSource();
                            AltTrans alt = (AltTrans)item.getClientProperty("element");
                            XMLElement tus = alt.getSource();
                            if (tus != null) {
                                showXMLElement(tus);
                            }    
                        }
                    });
                    menuSource.putClientProperty("element", alt);
                    if (subMenu == null) {
                        pop.add(menuSource);
                    } else {
                        subMenu.add(menuSource);
                    }
                }    
                
                JMenuItem menuTarget = new JMenuItem(new AbstractAction(
                  ResourceBundle.getBundle
                      ("translator/Bundle",AppPreferences.getUserLocale()).
                          getString("EDIT")) {
                    @Override
                    public void actionPerformed(ActionEvent a){
                        JMenuItem item = (JMenuItem)a.getSource();
                        AltTrans alt = (AltTrans)item.getClientProperty("element");
                        XMLElement tut = alt.getTarget();
                        if (tut != null) {
                            showXMLElement(tut);
                        }    
                    }
                });
                menuTarget.putClientProperty("element", alt);
                if (subMenu == null) {
                    pop.add(menuTarget);
                } else {
                    subMenu.add(menuTarget);
                }
                
                JMenuItem menuAltTransRemove = new JMenuItem(new AbstractAction(
                  ResourceBundle.getBundle
                      ("translator/Bundle",AppPreferences.getUserLocale()).
                          getString("REMOVE")) {
                    @Override
                    public void actionPerformed(ActionEvent a){
                        JMenuItem item = (JMenuItem)a.getSource();
                        AltTrans alt = (AltTrans)item.getClientProperty("element");
                        if (alt != null) {
                            // Remove drops the alt-trans from the unit without touching the target
                            // pane.
                            tu.removeChild(alt);
                        }    
                    }
                });
                menuAltTransRemove.putClientProperty("element", alt);
                if (subMenu == null) {
                    pop.add(menuAltTransRemove);
                } else {
                    subMenu.add(menuAltTransRemove);
                }
                // Separators go only between alternatives, not after the last.
                if (i.hasNext()) {
                    pop.addSeparator();
                }
            }
        }     
    }

      
    /**
     * Fills the shared popup for one translation unit each time it opens. It adds an ask-question
     * item only when the resource view's question service is connected, then the non-translatable
     * and abbreviation shortcuts, bookmark, new note, existing notes, new and existing alt-trans,
     * and propagation options. The checked and locked toggles are added only when the unit has a
     * target.
     */
    public void showTUPopupMenu(XLIFFUnit tu){
        Proz proz = topui.getResourceView().getProzService();
        if (proz != null && proz.isConnected()) {
            JMenuItem askKudoZMenu  = new JMenuItem(ResourceBundle.getBundle("translator/Bundle",AppPreferences.getUserLocale()).getString("ASK KUDOZ QUESTION"));  
            askKudoZMenu.addActionListener(new ActionListener() {            
                public void actionPerformed(ActionEvent e) {
                    proz.showAskQuestionForm();
                }
            });           
            pop.add(askKudoZMenu);
            pop.addSeparator();                
        }
        
        JMenuItem addPlaceableItem  = new JMenuItem(ResourceBundle.getBundle
            ("translator/Bundle",AppPreferences.getUserLocale()).
            getString("ADD SELECTION TO NON-TRANSLATABLE FRAGMENTS"));
        // Accelerators for the first two items come from the configurable key preferences "k21"
        // and "k91" and are set only when a keystroke is defined. Bookmark, new note and new
        // alt-trans use fixed B, N and T with the platform modifier.
        KeyStroke ks = KeyPreferences.getKeyStroke("k21");
        if (ks != null) {
            addPlaceableItem.setAccelerator(ks);
        }
        addPlaceableItem.addActionListener(new ActionListener() {            
            public void actionPerformed(ActionEvent e) {
                topui.getWorkflowView().addToPlaceables();
            }
        });           
        pop.add(addPlaceableItem);
        
        JMenuItem addAbbreviationItem  = new JMenuItem(ResourceBundle.getBundle
            ("translator/Bundle",AppPreferences.getUserLocale()).
            getString("ADD SELECTION TO ABBREVIATIONS"));
        ks = KeyPreferences.getKeyStroke("k91");
        if (ks != null) {
            addAbbreviationItem.setAccelerator(ks);
        } 
        addAbbreviationItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                topui.getWorkflowView().addAbbreviation();
            }
        });           
        pop.add(addAbbreviationItem);
        
        JMenuItem menuBookmark  = new JMenuItem(new AbstractAction(ResourceBundle.getBundle
            ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("BOOKMARK SEGMENT")) {
            @Override
            public void actionPerformed(ActionEvent a){
                toggleBookmark(tu);
            }
        });
        pop.addSeparator();
        menuBookmark.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, AppPreferences.modifier));
	FontIcon ficon = FontIcon.of(MaterialDesign.MDI_BOOKMARK,menuBookmark.getFont().getSize(),menuBookmark.getForeground());
        menuBookmark.setIcon(ficon);        
        pop.add(menuBookmark);
        
        JMenuItem menuNewNote  = new JMenuItem(new AbstractAction(ResourceBundle.getBundle
                              ("translator/Bundle",AppPreferences.getUserLocale()).
                                  getString("NEW NOTE")) {
            @Override
            public void actionPerformed(ActionEvent a){
                if (tu != null) {
                    createNote(tu);
                }
            }
        });
        menuNewNote.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, AppPreferences.modifier));
        ficon = FontIcon.of(MaterialDesign.MDI_COMMENT,menuNewNote.getFont().getSize(),menuNewNote.getForeground());
        menuNewNote.setIcon(ficon);         
        pop.add(menuNewNote);
	
	// Existing notes are framed by separators and listed only when the unit has any.
	if (tu != null) {
	    List notes = tu.getNotes();
	    if (!notes.isEmpty()) {
		pop.addSeparator();
		setNotesMenu(tu, notes);
		pop.addSeparator();
            }
        }    
        
        JMenuItem menuNewAltTrans  = new JMenuItem(new AbstractAction(ResourceBundle.getBundle
                              ("translator/Bundle",AppPreferences.getUserLocale()).
                                  getString("NEW ALT-TRANS")) {
            @Override
            public void actionPerformed(ActionEvent a){
                createAltTrans(tu);
            }
        });
        menuNewAltTrans.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, AppPreferences.modifier));
        pop.add(menuNewAltTrans);
	
	List atrans = tu.getAltTrans();
	if (!atrans.isEmpty()) {
	    pop.addSeparator();
	    setAltTransMenu(tu, atrans);
        }        
        
        XMLElement target = tu.getTarget();
        if (target != null) {
            int state = tu.getState();
            JCheckBoxMenuItem checked = new JCheckBoxMenuItem(ResourceBundle.getBundle
                    ("translator/Bundle",AppPreferences.getUserLocale()).
                        getString("CHECKED SEGMENT"));
            // State 1 ticks the box; any other state leaves it clear.
            if (state == 1) {
                checked.setSelected(true);
            } else {
                checked.setSelected(false);
            }
            checked.addItemListener(new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Checking writes the confirmed status in the form of the first matching
                    // dialect flag, then sets unit state 1 and the target view state. Clearing
                    // writes the matching unconfirmed value and state 0. Units matching none of
                    // the flags only get the state change.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        if (xliff.isCafeTranXLIFF) {
                            tu.getTarget().setAttribute("state","signed-off");
                        } else if (xliff.isMXLIFF) {
                            tu.setAttribute("m:confirmed","1");
                        } else if (xliff.isMQXLIFF) {
                            tu.setAttribute("mq:status","ManuallyConfirmed");        
                        } else if (xliff.isStudioXLIFF) {
                            tu.setSDLStatus("Translated");
                        } else if (xliff.isExternalToolXLIFF) {
                            tu.getTarget().setAttribute("state","signed-off");
                        }
                        tu.setState(1);
                        topui.getTargetView().setTUState(1);
                    } else {
                        if (xliff.isCafeTranXLIFF) {
                            tu.getTarget().setAttribute("state","new");
                        } else if (xliff.isMXLIFF) {
                            tu.setAttribute("m:confirmed","0");
                        } else if (xliff.isMQXLIFF) {
                            tu.setAttribute("mq:status","NotStarted");        
                        } else if (xliff.isStudioXLIFF) {
                            tu.setSDLStatus("Draft");
                        } else if (xliff.isExternalToolXLIFF) {
                            tu.getTarget().setAttribute("state","new");
                        }
                        tu.setState(0);
                        topui.getTargetView().setTUState(0);
                    }
                }
            });
            pop.addSeparator();
            pop.add(checked);
            
            JCheckBoxMenuItem locked = new JCheckBoxMenuItem(ResourceBundle.getBundle
                    ("translator/Bundle",AppPreferences.getUserLocale()).
                        getString("LOCKED SEGMENT"));
            locked.setSelected(tu.locked);
            locked.addItemListener(new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // Locking calls setLock(true, ...) with the dialect flag that the checked
                    // toggle tests first, and shows target state 2. Unlocking acts only when that
                    // same flag is set; otherwise clearing the box leaves the unit as it is.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        tu.setLock(true,xliff.isCafeTranXLIFF);
                        topui.getTargetView().setTUState(2);                        
                    } else {
                        if (xliff.isCafeTranXLIFF) {
                            tu.setLock(false,xliff.isCafeTranXLIFF);
                            topui.getTargetView().setTUState(tu.getState());
                        }    
                    }    
                }
            });
            pop.add(locked);            
        }    
        
        pop.addSeparator();
        JCheckBoxMenuItem propagateItem = new JCheckBoxMenuItem(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("AUTO-PROPAGATION OF THIS SEGMENT"));
        // Propagation is stored per unit, passing the same dialect flag as locking does.
        propagateItem.setSelected(tu.propagate);
        propagateItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    tu.setPropagation(true,xliff.isCafeTranXLIFF);
                } else {
                    tu.setPropagation(false,xliff.isCafeTranXLIFF);
                }
            }
        });
        pop.add(propagateItem);
        
        JCheckBoxMenuItem propagateForwardOnlyItem = new JCheckBoxMenuItem(ResourceBundle.getBundle
                ("translator/Bundle",AppPreferences.getUserLocale()).
                getString("AUTO-PROPAGATION FORWARD ONLY"));
        propagateForwardOnlyItem.setSelected(AppPreferences.propagateForwardOnly);
        // This toggle changes a global preference, not the unit, so it applies to every segment.
        propagateForwardOnlyItem.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                int state = e.getStateChange();
                if (state == ItemEvent.SELECTED) {
                    AppPreferences.propagateForwardOnly = true;
                } else {
                    AppPreferences.propagateForwardOnly = false;
                }
            }
        });
        pop.add(propagateForwardOnlyItem);
    }

    /**
     * Adds Load, Edit and Notes entries for a binary unit to the given popup. Load ends the
     * running translation, makes the unit the body's current binary unit and refreshes the view;
     * it does nothing when there is no current file or body.
     */
    public void showBUPop(JPopupMenu menu, BinaryUnit bu) {
        JPopupMenu menuBU = menu;
        
        JMenuItem menuBULoad = new JMenuItem(new AbstractAction(
          ResourceBundle.getBundle
              ("translator/Bundle",AppPreferences.getUserLocale()).
                  getString("LOAD")) {
            @Override
            public void actionPerformed(ActionEvent a){
                if (bu != null) {
                    XliffFile file = xliff.getCurrentFile();
                    if (file != null) {
                        FileBody body = file.getBody();
                        if (body != null) {
                            topui.getWorkflowView().getWorkflowManager().endTranslation();
                            body.setCurrentBU(bu);
                            project.updateViewMode(AppPreferences.projectView);
                        }     
                    }     
                }     
            }
        });
        menuBU.add(menuBULoad);

        JMenuItem menuBUEdit = new JMenuItem(new AbstractAction(
          ResourceBundle.getBundle
              ("translator/Bundle",AppPreferences.getUserLocale()).
                  getString("EDIT")) {
            @Override
            public void actionPerformed(ActionEvent a){
                if (bu != null) {
                    // Status 0 from the editor removes the binary unit from the current file's
                    // body and refreshes the view.
                    int i = showXMLElement(bu);
                    if (i == 0) {
                        XliffFile file = xliff.getCurrentFile();
                        if (file != null) {
                            file.getBody().removeBinaryUnit(bu);
                            project.updateViewMode(AppPreferences.projectView);
                        }
                    }    
                }    
            }
        });
        menuBU.add(menuBUEdit);
    
        menuBU.addSeparator();
        JMenu menuNotes = new JMenu(ResourceBundle.getBundle
                              ("translator/Bundle",AppPreferences.getUserLocale()).
                                  getString("NOTES"));
        menuBU.add(menuNotes);
        // The notes submenu is filled when it is selected and emptied when it is deselected, so
        // its items are rebuilt from the unit's notes each time it opens.
        menuNotes.addItemListener(new ItemListener(){
            public void itemStateChanged(ItemEvent e) {
                JMenu menu = (JMenu)e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    JMenuItem menuNewNote  = new JMenuItem(new AbstractAction(ResourceBundle.getBundle
                                          ("translator/Bundle",AppPreferences.getUserLocale()).
                                              getString("NEW NOTE")) {
                        @Override
                        public void actionPerformed(ActionEvent a){
                            if (bu != null) {
                                createNote(bu);
                            }    
                        }
                    });
                    FontIcon ficon = FontIcon.of(MaterialDesign.MDI_COMMENT,menuNewNote.getFont().getSize(),menuNewNote.getForeground());
                    menuNewNote.setIcon(ficon);     
                    menu.add(menuNewNote);
                    
                    if (bu != null) { 
                        List notes = bu.getNotes();
                        setNotesMenu(menu, bu, notes);
                    }     
                 } else if (e.getStateChange() == ItemEvent.DESELECTED) {                           
                    menu.removeAll();    
                 }    
            }
        });
    }    
    
    /**
     * Opens the element editor centred over the main window and returns its status once it is no
     * longer visible. Callers in this class add the element on 1 and remove it on 0.
     */
    public int showXMLElement(XMLElement elem) {
        XMLElementEditor dlg = new XMLElementEditor(topui, elem);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = topui.getSize();
        Point loc = topui.getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
        return dlg.getStatus();
    }

    /**
     * The object is stored on the popup before show so the will-become-visible listener can build
     * matching items. An object that is neither an XLIFFUnit nor a BinaryUnit gives an empty
     * popup.
     */
    public void showPopUp(Component comp, int x, int y, Object o) {
        if (pop == null) {
            createPopupMenu();
        }
        pop.putClientProperty("type", o);
        pop.show(comp, x, y);
    }    

    /**
     * Creates the popup once and attaches the listener that fills it by object type just before it
     * appears.
     */
    private void createPopupMenu() {
        pop = new JPopupMenu();
        pop.addPopupMenuListener(new PopupMenuListener(){
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                Object o = pop.getClientProperty("type");
                if (o instanceof XLIFFUnit) {
                    XLIFFUnit tu = (XLIFFUnit)o;
                    showTUPopupMenu(tu);
                } else if (o instanceof BinaryUnit) {        
                    BinaryUnit bu = (BinaryUnit)o;
                    showBUPop(pop, bu);
                }    
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Clearing on both close and cancel means the next opening starts empty, so items
                // are not duplicated across openings.
                pop.removeAll();
            }
            public void popupMenuCanceled(PopupMenuEvent e) {
                pop.removeAll();
            }
        });
    }
    
    /**
     * Flips the unit's in-memory bookmark. It mirrors the value in a "property:bookmark" attribute
     * only when the root declares the xmlns:property namespace; without that declaration the
     * bookmark is kept in memory only.
     */
    void toggleBookmark(XLIFFUnit tu) {
        if (!tu.bookmark) {
            tu.bookmark = true;
            // save as a xliff attribute
            String s = xliff.getAttribute("xmlns:property");
            if (s != null) {
                tu.setAttribute("property:bookmark", "true");
            }
        } else {
            tu.bookmark = false;
            String s = xliff.getAttribute("xmlns:property");
            if (s != null) {
                HashMap map = tu.getAttributes();
                if (map != null) {
                    map.remove("property:bookmark");
                }
            }    
        }
    }

    /**
     * Recursively copies a folder. It skips the same hidden, "~", ".ini" and blank names as
     * createFilesInDir and appends the language to each copied file name, so "intro.html" with
     * "de" becomes "intro_de.html". Called on a plain file it copies the bytes, and a copy error
     * there is shown in a dialog, not thrown.
     */
    public void copyDirectory(File sourceLocation , File targetLocation, String lang, List fileFilter) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            File[] files = sourceLocation.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String sname = f.getName();
    	        if (sname.startsWith(".") || sname.startsWith("~")) {
                    continue;
                }    
                if (sname.endsWith(".ini")) {
                    continue;
                }    
                if (sname.trim().length() == 0) {
                    continue;
                }    
                
                boolean acceptFile = true;
                // With a non-empty filter list, a name is kept only when it contains one of the
                // entries, ignoring case: filter "doc" keeps "Report.DOCX" and "docs". Folders are
                // filtered too, so a folder matching no entry is skipped with everything in it.
                if (fileFilter != null && fileFilter.size() > 0) {
                    acceptFile = false;
                    for (Iterator it = fileFilter.iterator(); it.hasNext(); ) {
                        String s = it.next().toString();
                        s = s.toLowerCase();
                        String lcn = sname.toLowerCase();
                        if (lcn.indexOf(s) != -1) {
                            acceptFile = true;
                            break;
                        }
                    }    
                }

                if (acceptFile) {
                    if(f.isDirectory()) {
                        // Subfolders keep their own names; only file names get the language
                        // suffix.
                        copyDirectory(f, new File(targetLocation.getPath()+AppPreferences.fs+f.getName()),lang, fileFilter);
                    } else {
                        String tname = null;
                        int ind = sname.lastIndexOf(".");
                        if (ind != -1) {
                            String ext = sname.substring(ind);
                            tname = (sname.substring(0, ind)+"_"+lang+ext);
                        } else {
                            tname = sname+lang;
                        }    
                        // A file is copied by recursing with file paths, which lands in the
                        // byte-copy branch below.
                        copyDirectory(new File(sourceLocation, sname), new File(targetLocation, tname),lang, fileFilter);
                    }
                }    
            }
        } else { 
            try {
                FileChannel srcChannel = new FileInputStream(sourceLocation).getChannel();
                FileChannel dstChannel = new FileOutputStream(targetLocation).getChannel();
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
                srcChannel.close();
                dstChannel.close();
            } catch (IOException e) { 
                String m = e.getMessage();
                if (m != null) {
                    JOptionPane.showMessageDialog(topui, 
                        m, 
                        ResourceBundle.getBundle
                            ("translator/Bundle",AppPreferences.getUserLocale()).
                            getString("FILE CREATION FAILED!"), 
                        JOptionPane.ERROR_MESSAGE);                               
                }
            }
        }
    }

    /**
     * Copies one file's bytes through NIO channels. The target is created or overwritten, and
     * exceptions reach the caller; createProjectFile shows their message in a dialog.
     */
    public void copyFile(String sourceLocation, String targetLocation) throws IOException {
        FileChannel srcChannel = new FileInputStream(sourceLocation).getChannel();
        FileChannel dstChannel = new FileOutputStream(targetLocation).getChannel();
        dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
        srcChannel.close();
        dstChannel.close();
    }
}
